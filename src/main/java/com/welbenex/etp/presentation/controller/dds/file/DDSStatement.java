/*
 * Turns fixed-column DDS source text into a list of statements, each holding one keyword, its
 * parameter tokens and the conditioning that applies to it. parseDDSLinesIntoDDSStatements reads
 * physical lines with readLine and collects the conditioning columns and the keyword columns,
 * joining continuation lines that end in '+' or '-'. separateDDSStatements and getToken then split
 * the joined keyword text into alternating keyword and "(...)" lines. The parser pairs those lines
 * into statement strings and builds one DDSStatement for each, whose constructor looks the keyword
 * up in the sorted allKeywords array and tokenizes both the parameters and the conditioning. The
 * static lineSep is shared by every step, both to split input lines and to join the intermediate
 * text.
 */
package com.welbenex.etp.presentation.controller.dds.file;

import java.util.ArrayList;
import java.util.List;

public class DDSStatement {
	
	/**
	 * Separator used both to split the input into lines in readLine and to join the keyword and
	 * parameter lines built by separateDDSStatements and the parser. It starts as "\n" and is
	 * replaced with the platform value when the class loads.
	 */
	private static String lineSep = "\n";
	
	static	{

		try
		{
			// Reading a system property may throw, for example a SecurityException; the catch
			// keeps "\n" so that class loading still succeeds.
			lineSep = System.getProperty("line.separator");
		}
		catch (Exception e)
		{
			lineSep = "\n";
		}

	}


	private static final int OFFSET                               = -1;
	/**
	 * Column constants are zero-based indexes into one source line, with both ends included.
	 * Conditioning runs from 6 to 15, which is exactly ten characters; getConditioningFromLine and
	 * getConditioningAsIntTokens rely on that fixed width.
	 */
	private static final int CONDITIONING_COLUMN_START            = 6;
	private static final int CONDITIONING_COLUMN_END              = 15;
	/**
	 * A single column; isFieldLine treats K, O, S, J or H here as marking a field or record line.
	 */
	private static final int NAME_TYPE_COLUMN                     = 16;
	/**
	 * The name columns (18 to 27) and the location columns (38 to 43) are read by getName and
	 * getLocation. Text in either one makes isFieldLine return true.
	 */
	private static final int NAME_COLUMN_START                    = 18;
	private static final int NAME_COLUMN_END                      = 27;
	private static final int LOCATION_COLUMN_START                = 38;
	private static final int LOCATION_COLUMN_END                  = 43;
	/**
	 * The keyword area runs from 44 to 79, so a line must be longer than 44 characters to carry
	 * any keyword text.
	 */
	private static final int KEYWORD_ENTRIES_COLUMN_START         = 44;
	private static final int KEYWORD_ENTRIES_COLUMN_END           = 79;
	
	/**
	 * Conditioning token codes built by getConditioningAsIntTokens. An indicator n read from two
	 * digits (0 to 99) is stored as INDIC_START + n, and the four markers use 100 to 103, just
	 * above that range.
	 */
	public static final int INDIC_START        = 0;
	public static final int COND_AND           = INDIC_START + 100;
	public static final int COND_OR            = INDIC_START + 101;
	public static final int COND_NAME          = INDIC_START + 102;
	public static final int INDIC_NOT          = INDIC_START + 103;
	
	/**
	 * Keyword index constants, numbered in the same alphabetical order as allKeywords, ALARM at 0
	 * through WRDWRAP at 231. This lets them be compared with getKeywordIndex results.
	 */
	public static final int ALARM              = 0;
	public static final int ALIAS              = 1;
	public static final int ALTHELP            = 2;
	public static final int ALTNAME            = 3;
	public static final int ALTPAGEDWN         = 4;
	public static final int ALTPAGEUP          = 5;
	public static final int ALWGPH             = 6;
	public static final int ALWROL             = 7;
	public static final int ASSUME             = 8;
	public static final int AUTO               = 9;
	public static final int BLANKS             = 10;
	public static final int BLINK              = 11;
	public static final int BLKFOLD            = 12;
	public static final int CA01               = 13;
	public static final int CA02               = 14;
	public static final int CA03               = 15;
	public static final int CA04               = 16;
	public static final int CA05               = 17;
	public static final int CA06               = 18;
	public static final int CA07               = 19;
	public static final int CA08               = 20;
	public static final int CA09               = 21;
	public static final int CA10               = 22;
	public static final int CA11               = 23;
	public static final int CA12               = 24;
	public static final int CA13               = 25;
	public static final int CA14               = 26;
	public static final int CA15               = 27;
	public static final int CA16               = 28;
	public static final int CA17               = 29;
	public static final int CA18               = 30;
	public static final int CA19               = 31;
	public static final int CA20               = 32;
	public static final int CA21               = 33;
	public static final int CA22               = 34;
	public static final int CA23               = 35;
	public static final int CA24               = 36;
	public static final int CCSID              = 37;
	public static final int CF01               = 38;
	public static final int CF02               = 39;
	public static final int CF03               = 40;
	public static final int CF04               = 41;
	public static final int CF05               = 42;
	public static final int CF06               = 43;
	public static final int CF07               = 44;
	public static final int CF08               = 45;
	public static final int CF09               = 46;
	public static final int CF10               = 47;
	public static final int CF11               = 48;
	public static final int CF12               = 49;
	public static final int CF13               = 50;
	public static final int CF14               = 51;
	public static final int CF15               = 52;
	public static final int CF16               = 53;
	public static final int CF17               = 54;
	public static final int CF18               = 55;
	public static final int CF19               = 56;
	public static final int CF20               = 57;
	public static final int CF21               = 58;
	public static final int CF22               = 59;
	public static final int CF23               = 60;
	public static final int CF24               = 61;
	public static final int CHANGE             = 62;
	public static final int CHCACCEL           = 63;
	public static final int CHCAVAIL           = 64;
	public static final int CHCCTL             = 65;
	public static final int CHCSLT             = 66;
	public static final int CHCUNAVAIL         = 67;
	public static final int CHECK              = 68;
	public static final int CHGINPDFT          = 69;
	public static final int CHKMSGID           = 70;
	public static final int CHOICE             = 71;
	public static final int CHRID              = 72;
	public static final int CLEAR              = 73;
	public static final int CLRL               = 74;
	public static final int CMP                = 75;
	public static final int CNTFLD             = 76;
	public static final int COLOR              = 77;
	public static final int COMP               = 78;
	public static final int CSRINPONLY         = 79;
	public static final int CSRLOC             = 80;
	public static final int DATE               = 81;
	public static final int DATFMT             = 82;
	public static final int DATSEP             = 83;
	public static final int DFT                = 84;
	public static final int DFTVAL             = 85;
	public static final int DLTCHK             = 86;
	public static final int DLTEDT             = 87;
	public static final int DSPATR             = 88;
	public static final int DSPMOD             = 89;
	public static final int DSPRL              = 90;
	public static final int DSPSIZ             = 91;
	public static final int DUP                = 92;
	public static final int EDTCDE             = 93;
	public static final int EDTMSK             = 94;
	public static final int EDTWRD             = 95;
	public static final int ENTFLDATR          = 96;
	public static final int ERASE              = 97;
	public static final int ERASEINP           = 98;
	public static final int ERRMSG             = 99;
	public static final int ERRMSGID           = 100;
	public static final int ERRSFL             = 101;
	public static final int FLDCSRPRG          = 102;
	public static final int FLTFIXDEC          = 103;
	public static final int FLTPCN             = 104;
	public static final int FRCDTA             = 105;
	public static final int GETRETAIN          = 106;
	public static final int GRDATR             = 107;
	public static final int GRDBOX             = 108;
	public static final int GRDCLR             = 109;
	public static final int GRDLIN             = 110;
	public static final int GRDRCD             = 111;
	public static final int HELP               = 112;
	public static final int HLPARA             = 113;
	public static final int HLPBDY             = 114;
	public static final int HLPCLR             = 115;
	public static final int HLPCMDKEY          = 116;
	public static final int HLPDOC             = 117;
	public static final int HLPEXCLD           = 118;
	public static final int HLPFULL            = 119;
	public static final int HLPID              = 120;
	public static final int HLPPNLGRP          = 121;
	public static final int HLPRCD             = 122;
	public static final int HLPRTN             = 123;
	public static final int HLPSCHIDX          = 124;
	public static final int HLPSEQ             = 125;
	public static final int HLPSHELF           = 126;
	public static final int HLPTITLE           = 127;
	public static final int HOME               = 128;
	public static final int HTML               = 129;
	public static final int INDARA             = 130;
	public static final int INDTXT             = 131;
	public static final int INVITE             = 132;
	public static final int INZINP             = 133;
	public static final int INZRCD             = 134;
	public static final int KEEP               = 135;
	public static final int LOCK               = 136;
	public static final int LOGINP             = 137;
	public static final int LOGOUT             = 138;
	public static final int LOWER              = 139;
	public static final int MAPVAL             = 140;
	public static final int MDTOFF             = 141;
	public static final int MLTCHCFLD          = 142;
	public static final int MNUBAR             = 143;
	public static final int MNUBARCHC          = 144;
	public static final int MNUBARDSP          = 145;
	public static final int MNUBARSEP          = 146;
	public static final int MNUBARSW           = 147;
	public static final int MNUCNL             = 148;
	public static final int MOUBTN             = 149;
	public static final int MSGALARM           = 150;
	public static final int MSGCON             = 151;
	public static final int MSGID              = 152;
	public static final int MSGLOC             = 153;
	public static final int NOCCSID            = 154;
	public static final int OPENPRT            = 155;
	public static final int OVERLAY            = 156;
	public static final int OVRATR             = 157;
	public static final int OVRDTA             = 158;
	public static final int PAGEDOWN           = 159;
	public static final int PAGEUP             = 160;
	public static final int PASSRCD            = 161;
	public static final int PRINT              = 162;
	public static final int PROTECT            = 163;
	public static final int PSHBTNCHC          = 164;
	public static final int PSHBTNFLD          = 165;
	public static final int PULLDOWN           = 166;
	public static final int PUTOVR             = 167;
	public static final int PUTRETAIN          = 168;
	public static final int RANGE              = 169;
	public static final int REF                = 170;
	public static final int REFFLD             = 171;
	public static final int RETCMDKEY          = 172;
	public static final int RETKEY             = 173;
	public static final int RETLCKSTS          = 174;
	public static final int RMVWDW             = 175;
	public static final int ROLLDOWN           = 176;
	public static final int ROLLUP             = 177;
	public static final int RTNCSRLOC          = 178;
	public static final int RTNDTA             = 179;
	public static final int SETOF              = 180;
	public static final int SETOFF             = 181;
	public static final int SFL                = 182;
	public static final int SFLCHCCTL          = 183;
	public static final int SFLCLR             = 184;
	public static final int SFLCSRPRG          = 185;
	public static final int SFLCSRRRN          = 186;
	public static final int SFLCTL             = 187;
	public static final int SFLDLT             = 188;
	public static final int SFLDROP            = 189;
	public static final int SFLDSP             = 190;
	public static final int SFLDSPCTL          = 191;
	public static final int SFLEND             = 192;
	public static final int SFLENTER           = 193;
	public static final int SFLFOLD            = 194;
	public static final int SFLINZ             = 195;
	public static final int SFLLIN             = 196;
	public static final int SFLMLTCHC          = 197;
	public static final int SFLMODE            = 198;
	public static final int SFLMSG             = 199;
	public static final int SFLMSGID           = 200;
	public static final int SFLMSGKEY          = 201;
	public static final int SFLMSGRCD          = 202;
	public static final int SFLNXTCHG          = 203;
	public static final int SFLPAG             = 204;
	public static final int SFLPGMQ            = 205;
	public static final int SFLRCDNBR          = 206;
	public static final int SFLRNA             = 207;
	public static final int SFLROLVAL          = 208;
	public static final int SFLRTNSEL          = 209;
	public static final int SFLSCROLL          = 210;
	public static final int SFLSIZ             = 211;
	public static final int SFLSNGCHC          = 212;
	public static final int SLNO               = 213;
	public static final int SNGCHCFLD          = 214;
	public static final int SYSNAME            = 215;
	public static final int TEXT               = 216;
	public static final int TIME               = 217;
	public static final int TIMFMT             = 218;
	public static final int TIMSEP             = 219;
	public static final int UNLOCK             = 220;
	public static final int USER               = 221;
	public static final int USRDFN             = 222;
	public static final int USRDSPMGT          = 223;
	public static final int USRRSTDSP          = 224;
	public static final int VALNUM             = 225;
	public static final int VALUES             = 226;
	public static final int VLDCMDKEY          = 227;
	public static final int WDWBORDER          = 228;
	public static final int WDWTITLE           = 229;
	public static final int WINDOW             = 230;
	public static final int WRDWRAP            = 231;
	
	/**
	 * Keyword names grouped for the file level. Several names, such as AUTO, ALWGPH and CHECK,
	 * also appear in recordLevelKeywords, so one keyword can belong to more than one level.
	 */
	public static final String fileLevelKeywords[] = {
		"ALTHELP",
		"ALTPAGEDWN",
		"ALTPAGEUP",
		"ALWGPH",
		"AUTO",
		"CA01",
		"CA02",
		"CA03",
		"CA04",
		"CA05",
		"CA06",
		"CA07",
		"CA08",
		"CA09",
		"CA10",
		"CA11",
		"CA12",
		"CA13",
		"CA14",
		"CA15",
		"CA16",
		"CA17",
		"CA18",
		"CA19",
		"CA20",
		"CA21",
		"CA22",
		"CA23",
		"CA24",
		"CF01",
		"CF02",
		"CF03",
		"CF04",
		"CF05",
		"CF06",
		"CF07",
		"CF08",
		"CF09",
		"CF10",
		"CF11",
		"CF12",
		"CF13",
		"CF14",
		"CF15",
		"CF16",
		"CF17",
		"CF18",
		"CF19",
		"CF20",
		"CF21",
		"CF22",
		"CF23",
		"CF24",
		"CHECK",
		"CHGINPDFT",
		"CLEAR",
		"CSRINPONLY",
		"DSPRL",
		"DSPSIZ",
		"ENTFLDATR",
		"ERRSFL",
		"HELP",
		"HLPDOC",
		"HLPFULL",
		"HLPPNLGRP",
		"HLPRCD",
		"HLPRTN",
		"HLPSCHIDX",
		"HLPSHELF",
		"HLPTITLE",
		"HOME",
		"INDARA",
		"INDTXT",
		"INVITE",
		"LOWER",
		"MNUBARSW",
		"MNUCNL",
		"MOUBTN",
		"MSGALARM",
		"MSGLOC",
		"OPENPRT",
		"PAGEDOWN",
		"PAGEUP",
		"PASSRCD",
		"PRINT",
		"REF",
		"ROLLDOWN",
		"ROLLUP",
		"USRDSPMGT",
		"VALNUM",
		"VLDCMDKEY",
		"WDWBORDER",
		"WRDWRAP",
	} ;

	/**
	 * Keyword names grouped for the record level, in alphabetical order; they overlap with the
	 * file-level and field-level lists.
	 */
	public static final String recordLevelKeywords[] = {
		"ALARM",
		"ALTNAME",
		"ALWGPH",
		"ALWROL",
		"ASSUME",
		"AUTO",
		"BLINK",
		"CA01",
		"CA02",
		"CA03",
		"CA04",
		"CA05",
		"CA06",
		"CA07",
		"CA08",
		"CA09",
		"CA10",
		"CA11",
		"CA12",
		"CA13",
		"CA14",
		"CA15",
		"CA16",
		"CA17",
		"CA18",
		"CA19",
		"CA20",
		"CA21",
		"CA22",
		"CA23",
		"CA24",
		"CF01",
		"CF02",
		"CF03",
		"CF04",
		"CF05",
		"CF06",
		"CF07",
		"CF08",
		"CF09",
		"CF10",
		"CF11",
		"CF12",
		"CF13",
		"CF14",
		"CF15",
		"CF16",
		"CF17",
		"CF18",
		"CF19",
		"CF20",
		"CF21",
		"CF22",
		"CF23",
		"CF24",
		"CHANGE",
		"CHECK",
		"CHGINPDFT",
		"CLEAR",
		"CLRL",
		"CSRINPONLY",
		"CSRLOC",
		"DSPMOD",
		"ENTFLDATR",
		"ERASE",
		"ERASEINP",
		"FRCDTA",
		"GETRETAIN",
		"HELP",
		"HLPCLR",
		"HLPCMDKEY",
		"HLPRTN",
		"HLPSEQ",
		"HLPTITLE",
		"HOME",
		"INDTXT",
		"INVITE",
		"INZINP",
		"INZRCD",
		"KEEP",
		"LOCK",
		"LOGINP",
		"LOGOUT",
		"LOWER",
		"MDTOFF",
		"MNUBAR",
		"MNUBARDSP",
		"MNUBARSW",
		"MNUCNL",
		"MOUBTN",
		"MSGALARM",
		"OVERLAY",
		"OVRATR",
		"OVRDTA",
		"PAGEDOWN",
		"PAGEUP",
		"PRINT",
		"PROTECT",
		"PULLDOWN",
		"PUTOVR",
		"PUTRETAIN",
		"RETCMDKEY",
		"RETKEY",
		"RETLCKSTS",
		"RMVWDW",
		"ROLLDOWN",
		"ROLLUP",
		"RTNCSRLOC",
		"RTNDTA",
		"SETOF",
		"SETOFF",
		"SFL",
		"SFLCLR",
		"SFLCSRRRN",
		"SFLCTL",
		"SFLDLT",
		"SFLDROP",
		"SFLDSP",
		"SFLDSPCTL",
		"SFLEND",
		"SFLENTER",
		"SFLFOLD",
		"SFLINZ",
		"SFLLIN",
		"SFLMLTCHC",
		"SFLMODE",
		"SFLMSG",
		"SFLMSGID",
		"SFLMSGRCD",
		"SFLNXTCHG",
		"SFLPAG",
		"SFLRNA",
		"SFLRTNSEL",
		"SFLSIZ",
		"SFLSNGCHC",
		"SLNO",
		"TEXT",
		"UNLOCK",
		"USRDFN",
		"USRRSTDSP",
		"VALNUM",
		"VLDCMDKEY",
		"WDWBORDER",
		"WDWTITLE",
		"WINDOW",
		"WRDWRAP",		
	} ;
	

	/**
	 * Keyword names grouped for the field level; AUTO, CHECK, LOWER, VALNUM and WRDWRAP also
	 * appear in the file-level list.
	 */
	public static final String fieldLevelKeywords[] = {
	"ALIAS",
	"AUTO",
	"BLANKS",
	"BLKFOLD",
	"CHANGE",
	"CHCACCEL",
	"CHCAVAIL",
	"CHCCTL",
	"CHCSLT",
	"CHCUNAVAIL",
	"CHECK",
	"CHGINPDFT",
	"CHKMSGID",
	"CHOICE",
	"CHRID",
	"CMP",
	"CNTFLD",
	"COLOR",
	"COMP",
	"DATE",
	"DATFMT",
	"DATSEP",
	"DFT",
	"DFTVAL",
	"DLTCHK",
	"DLTEDT",
	"DSPATR",
	"DUP",
	"EDTCDE",
	"EDTMSK",
	"EDTWRD",
	"ENTFLDATR",
	"ERRMSG",
	"ERRMSGID",
	"FLDCSRPRG",
	"FLTFIXDEC",
	"FLTPCN",
	"HLPID",
	"HTML",
	"INDTXT",
	"LOWER",
	"MAPVAL",
	"MLTCHCFLD",
	"MNUBARCHC",
	"MNUBARSEP",
	"MSGCON",
	"MSGID",
	"NOCCSID",
	"OVRATR",
	"OVRDTA",
	"PSHBTNCHC",
	"PSHBTNFLD",
	"PUTRETAIN",
	"RANGE",
	"REFFLD",
	"SFLCHCCTL",
	"SFLCSRPRG",
	"SFLMSGKEY",
	"SFLPGMQ",
	"SFLRCDNBR",
	"SFLROLVAL",
	"SFLSCROLL",
	"SNGCHCFLD",
	"SYSNAME",
	"TEXT",
	"TIME",
	"TIMFMT",
	"TIMSEP",
	"USER",
	"VALNUM",
	"VALUES",
	"WRDWRAP",		
	} ;

	/**
	 * The three help keywords in this list also appear in fileLevelKeywords.
	 */
	public static final String helpLevelKeywords[] = {
	"HLPDOC",
	"HLPPNLGRP",
	"HLPRCD",
	} ;
	
	/**
	 * Keyword names grouped as constant keywords; none of them appears in the file-level list.
	 */
	public static final String constantKeywords[] = {
	"CCSID",
	"GRDATR",
	"GRDBOX",
	"GRDCLR",
	"GRDLIN",
	"GRDRCD",
	} ;
	

	/**
	 * Master keyword table, searched by binarySearch. It must stay sorted ascending by
	 * String.compareTo, which makes the lookup case-sensitive. Inserting an entry shifts every
	 * later index, so the int constants above must be renumbered to match.
	 */
	public static final String allKeywords[] = {
		"ALARM",
		"ALIAS",
		"ALTHELP",
		"ALTNAME",
		"ALTPAGEDWN",
		"ALTPAGEUP",
		"ALWGPH",
		"ALWROL",
		"ASSUME",
		"AUTO",
		"BLANKS",
		"BLINK",
		"BLKFOLD",
		"CA01",
		"CA02",
		"CA03",
		"CA04",
		"CA05",
		"CA06",
		"CA07",
		"CA08",
		"CA09",
		"CA10",
		"CA11",
		"CA12",
		"CA13",
		"CA14",
		"CA15",
		"CA16",
		"CA17",
		"CA18",
		"CA19",
		"CA20",
		"CA21",
		"CA22",
		"CA23",
		"CA24",
		"CCSID",
		"CF01",
		"CF02",
		"CF03",
		"CF04",
		"CF05",
		"CF06",
		"CF07",
		"CF08",
		"CF09",
		"CF10",
		"CF11",
		"CF12",
		"CF13",
		"CF14",
		"CF15",
		"CF16",
		"CF17",
		"CF18",
		"CF19",
		"CF20",
		"CF21",
		"CF22",
		"CF23",
		"CF24",
		"CHANGE",
		"CHCACCEL",
		"CHCAVAIL",
		"CHCCTL",
		"CHCSLT",
		"CHCUNAVAIL",
		"CHECK",
		"CHGINPDFT",
		"CHKMSGID",
		"CHOICE",
		"CHRID",
		"CLEAR",
		"CLRL",
		"CMP",
		"CNTFLD",
		"COLOR",
		"COMP",
		"CSRINPONLY",
		"CSRLOC",
		"DATE",
		"DATFMT",
		"DATSEP",
		"DFT",
		"DFTVAL",
		"DLTCHK",
		"DLTEDT",
		"DSPATR",
		"DSPMOD",
		"DSPRL",
		"DSPSIZ",
		"DUP",
		"EDTCDE",
		"EDTMSK",
		"EDTWRD",
		"ENTFLDATR",
		"ERASE",
		"ERASEINP",
		"ERRMSG",
		"ERRMSGID",
		"ERRSFL",
		"FLDCSRPRG",
		"FLTFIXDEC",
		"FLTPCN",
		"FRCDTA",
		"GETRETAIN",
		"GRDATR",
		"GRDBOX",
		"GRDCLR",
		"GRDLIN",
		"GRDRCD",
		"HELP",
		"HLPARA",
		"HLPBDY",
		"HLPCLR",
		"HLPCMDKEY",
		"HLPDOC",
		"HLPEXCLD",
		"HLPFULL",
		"HLPID",
		"HLPPNLGRP",
		"HLPRCD",
		"HLPRTN",
		"HLPSCHIDX",
		"HLPSEQ",
		"HLPSHELF",
		"HLPTITLE",
		"HOME",
		"HTML",
		"INDARA",
		"INDTXT",
		"INVITE",
		"INZINP",
		"INZRCD",
		"KEEP",
		"LOCK",
		"LOGINP",
		"LOGOUT",
		"LOWER",
		"MAPVAL",
		"MDTOFF",
		"MLTCHCFLD",
		"MNUBAR",
		"MNUBARCHC",
		"MNUBARDSP",
		"MNUBARSEP",
		"MNUBARSW",
		"MNUCNL",
		"MOUBTN",
		"MSGALARM",
		"MSGCON",
		"MSGID",
		"MSGLOC",
		"NOCCSID",
		"OPENPRT",
		"OVERLAY",
		"OVRATR",
		"OVRDTA",
		"PAGEDOWN",
		"PAGEUP",
		"PASSRCD",
		"PRINT",
		"PROTECT",
		"PSHBTNCHC",
		"PSHBTNFLD",
		"PULLDOWN",
		"PUTOVR",
		"PUTRETAIN",
		"RANGE",
		"REF",
		"REFFLD",
		"RETCMDKEY",
		"RETKEY",
		"RETLCKSTS",
		"RMVWDW",
		"ROLLDOWN",
		"ROLLUP",
		"RTNCSRLOC",
		"RTNDTA",
		"SETOF",
		"SETOFF",
		"SFL",
		"SFLCHCCTL",
		"SFLCLR",
		"SFLCSRPRG",
		"SFLCSRRRN",
		"SFLCTL",
		"SFLDLT",
		"SFLDROP",
		"SFLDSP",
		"SFLDSPCTL",
		"SFLEND",
		"SFLENTER",
		"SFLFOLD",
		"SFLINZ",
		"SFLLIN",
		"SFLMLTCHC",
		"SFLMODE",
		"SFLMSG",
		"SFLMSGID",
		"SFLMSGKEY",
		"SFLMSGRCD",
		"SFLNXTCHG",
		"SFLPAG",
		"SFLPGMQ",
		"SFLRCDNBR",
		"SFLRNA",
		"SFLROLVAL",
		"SFLRTNSEL",
		"SFLSCROLL",
		"SFLSIZ",
		"SFLSNGCHC",
		"SLNO",
		"SNGCHCFLD",
		"SYSNAME",
		"TEXT",
		"TIME",
		"TIMFMT",
		"TIMSEP",
		"UNLOCK",
		"USER",
		"USRDFN",
		"USRDSPMGT",
		"USRRSTDSP",
		"VALNUM",
		"VALUES",
		"VLDCMDKEY",
		"WDWBORDER",
		"WDWTITLE",
		"WINDOW",
		"WRDWRAP",		
	};

	/**
	 * Raw conditioning text passed in by the parser. It is a run of ten-character chunks, or ""
	 * when no chunk had text.
	 */
	private String conditioning = null;
	/**
	 * Stays -1 when the keyword is not found in allKeywords.
	 */
	private int keywordIndex = -1;
	/**
	 * Stays 0 when the statement has no usable parenthesized parameter list.
	 */
	private int numParams = 0;
	/**
	 * Null when there is no parenthesized parameter list or it is empty.
	 */
	private List<String> paramsAsStringTokens = null;
	/**
	 * Null when the conditioning is blank or does not fit the expected chunk layout.
	 */
	private int[] conditioningAsIntTokens = null;


	/**
	 * The statement text is the keyword, then lineSep, then optionally the "(...)" parameter line.
	 * The boolean result of parseStatementString is ignored, so an unknown keyword still yields an
	 * object whose keywordIndex is -1.
	 */
	DDSStatement(String conditioning, String statement, boolean trace) {

		this.conditioning = conditioning;
		parseStatementString(statement);
		conditioningAsIntTokens = getConditioningAsIntTokens(conditioning);
	}

	/**
	 * Appends the next non-empty line found at or after filePointer to result and returns the
	 * position just past that line's separator. It returns -1 when nothing is left. Example: with
	 * "AB\n\nCD" and "\n" as separator, successive calls give "AB" returning 3, then "CD"
	 * returning 6, then -1.
	 */
	private static int readLine(StringBuffer result, int filePointer, String lines)
	{

		if (result == null)
			return -1;

		if (filePointer < 0 || lines == null || filePointer >= lines.length())
			return -1;

		try
		{
			String text = null;

			int count = 0;
			String curData = null;
			int index = 0;

			for (;;)
			{
				if (filePointer < lines.length())
				{
					curData = lines.substring(filePointer);
					index = curData.indexOf(lineSep);
					count = lineSep.length();
				}
				else
					return -1;

				// The last line has no trailing separator, so the rest of the text is taken.
				// Returning lines.length() makes the next call return -1.
				if (index < 0)
				{
					filePointer = lines.length();
					text = curData;
					break;
				}

				// A separator at the current position is an empty line. It is skipped, so empty
				// lines never reach the caller.
				if (index == 0)
				{
					filePointer = filePointer + count;
					continue;
				}

				filePointer = filePointer + index + count;
				text = curData.substring(0, index);
				break;
			}

			result.append(text);

		}
		catch (Exception e)
		{
			return -1;
		}

		return filePointer;
	}

	/**
	 * Removes the leading characters at or below a space, which covers tabs and control
	 * characters. The same instance is returned when nothing was removed.
	 */
	private static String leftTrim(String text)
	{
		if (text == null)
			return null;

		int st = 0;
		final int len = text.length();

		while ((st < len) && (text.charAt(st) <= ' '))
		{
			st++;
		}

		if (st > 0)
			return text.substring(st, len);
		return text;
	}


	/**
	 * Mirrors leftTrim for the end of the text; st stays 0, so only len moves.
	 */
	private static String rightTrim(String text)
	{

		if (text == null)
			return null;

		int st = 0;
		int len = text.length();
		final int count = len;

		while ((st < len) && (text.charAt(len - 1) <= ' '))
		{
			len--;
		}

		if (len < count)
			return text.substring(st, len);
		return text;
	}

	// Remove all double apostrophes not residing at beginning or end
	//

	private static String removeDoubleApostrophes(String text)
	{

		if (text == null)
			return null;

		// Copies the text while dropping each apostrophe that directly follows one that was just
		// kept. Example: 'A''B' becomes 'A'B', which trimApostrophes then turns into A'B.
		int index = -1;

		int lastIndex = 0;
		int textLen = text.length();
		StringBuffer newText = new StringBuffer(textLen);

		for (;;)
		{
			index = text.indexOf('\'', lastIndex);

			if (index < 0)
			{
				newText.append(text.substring(lastIndex));
				break;
			}

			// Another apostrophe at lastIndex means it follows the one just appended, so it is
			// skipped instead of copied. The check against 0 keeps an opening apostrophe at the
			// very start.
			if (index == lastIndex && index != 0)
			{
				lastIndex = index + 1;
				if (lastIndex < textLen)
					continue;
				break;
			}

			if (index + 1 == textLen)
			{
				newText.append(text.substring(lastIndex));
				break;
			}

			newText.append(text.substring(lastIndex, index + 1));

			lastIndex = index + 1;
		}

		return newText.toString();
	}

	/**
	 * Reads one token from text, starting at filePointer after skipping spaces, and appends it to
	 * result. It returns the index just past the token, or -1 when only spaces remain or a quote
	 * or parenthesis is never closed. A token is one of three kinds: a quoted literal, a
	 * parenthesized group, or a bare word.
	 */
	private static int getToken(StringBuffer result, int filePointer, String text)
	{

		if (result == null || text == null)
			return -1;

		int tlen = text.length();
		int begin = filePointer;

		while (begin < tlen && text.charAt(begin) == ' ')
		{
			begin++;
		}

		if (begin >= tlen)
			return -1;

		int end = begin + 1;

		String token = "";
		int index1 = -1;
		int index2 = -1;
		char ch = text.charAt(begin);
		// A quoted literal runs to the closing apostrophe. A doubled apostrophe inside it is
		// stepped over, so 'A''B' stays one token.
		if (ch == '\'')
		{
			for (;;)
			{

				index1 = text.indexOf('\'', end);
				if (index1 < 0)
					return -1;

				end = index1;

				if (text.length() > end + 1)
				{
					if (text.charAt(end + 1) == '\'')
					{
						end = end + 2;
						continue;
					}

					token = token + text.substring(begin, end + 1);
					break;
				}

				token = token + text.substring(begin);
				break;
			}

		}
		else if (ch == '(')
		{
			// A parenthesized group ends at its matching ')'. Example: for "(A (B) C)", the '(' at
			// index 3 comes before the ')' at 5, so the search restarts at 6 and the group ends at
			// the ')' at 8.
			while (true)
			{
				index1 = text.indexOf(')', end);
				if (index1 < 0)
					return -1;

				index2 = text.indexOf('(', end);
				if (index2 >= 0 && index2 < index1)
				{
					end = index1 + 1;
					continue;
				}

				end = index1;

				if (text.length() > end + 1)
					token = text.substring(begin, end + 1);
				else
					token = text.substring(begin);

				break;
			}

		}
		else
		{

			// A bare word ends at the next space, or just before a '(' that comes first. So
			// VALUES('A' 'B') gives the token VALUES, and the next call starts at the '('.
			index1 = text.indexOf(' ', end);
			index2 = text.indexOf('(', end);

			if (index2 < 0 || (index1 >= 0 && index2 >= index1))
			{

				if (index1 < 0)
				{
					token = text.substring(begin);
					end = end + token.length();
				}
				else
				{
					end = index1;
					token = text.substring(begin, end);
				}

			}
			else
			{

				end = index2 - 1;
				token = text.substring(begin, end + 1);
			}

		}

		result.append(token);
		// For every token kind, end is the last character consumed, so the next scan starts just
		// past the token.
		begin = end + 1;

		return begin;
	}

	/**
	 * Rewrites the joined keyword area as one token per line, each followed by lineSep. Example:
	 * 'Name:' COLOR(BLU) becomes DFT, ('Name:'), COLOR and (BLU) on four lines. Empty input gives
	 * "", and null gives null.
	 */
	private static String separateDDSStatements(String entries)
	{

		if (entries == null)
			return null;

		String statement = null;

		String token = null;
		int index = 0;
		StringBuffer result = new StringBuffer(entries.length());
		index = 0;
		statement = "";

		for (;;)
		{

			index = getToken(result, index, entries);

			if (index < 0)
				break;

			token = result.toString();

			result.setLength(0);

			// A bare quoted literal has no keyword. It is turned into a DFT keyword with the
			// literal as its parameter, so the pairing loop in the parser can treat it like any
			// other keyword.
			if (token != null && token.length() > 0 && token.charAt(0) == '\'')
			{
				statement = statement + "DFT" + lineSep;
				statement = statement + "(" + token + ")" + lineSep;
			}
			else
			{
				statement = statement + token + lineSep;
			}

		}

		return statement;
	}

	/**
	 * Strips one enclosing pair of apostrophes: 'ABC' becomes ABC, while ABC or 'ABC comes back
	 * unchanged.
	 */
	private static String trimApostrophes(String text)
	{

		if (text == null)
			return null;

		int len = text.length();
		if (len > 0 && text.charAt(0) != '\'')
			return text;

		if (len > 1 && text.charAt(len - 1) != '\'')
			return text;

		return text.substring(1, len - 1);
	}

	/**
	 * Returns the ten conditioning columns of a line, or "" when they are blank or the line ends
	 * before column 6. A short line is padded to ten characters, so callers always receive whole
	 * chunks.
	 */
	private static String getConditioningFromLine(String curLine)
	{

		String conditioning = "";

		// Concatenate the conditioning columns as the conditioning is
		// spread across multiple lines
		//

		if (curLine.length() > CONDITIONING_COLUMN_END + 1)
		{
			String tempCond = curLine.substring(CONDITIONING_COLUMN_START, CONDITIONING_COLUMN_END + 1);
			if (tempCond != null && tempCond.trim().length() > 0)
				conditioning = conditioning + tempCond;
		}
		else if (curLine.length() > CONDITIONING_COLUMN_START)
		{
			String tempCond = curLine.substring(CONDITIONING_COLUMN_START);
			if (tempCond != null && tempCond.trim().length() > 0)
			{
				// The padding has more than ten spaces, so substring(0, 10) cannot run past the
				// end.
				tempCond = tempCond + "            ";
				conditioning = conditioning + tempCond.substring(0, 10);
			}
		}

		return conditioning;

	}

	/**
	 * Parses "(...)" into a list of parameter tokens, reading each one with getToken. It returns
	 * null for null, blank, or non-parenthesized text, and for "()". If the first token cannot be
	 * read, for example because of an unclosed quote, it returns an empty list.
	 */
	private static List<String> getParametersAsTokens(String parameterString)
	{

		if (parameterString == null)
			return null;

		parameterString = parameterString.trim();
		int len = parameterString.length();

		if (len == 0)
			return null;

		// The whole trimmed text must be wrapped in parentheses. The trim also removes the
		// trailing separator that parseStatementString leaves on the parameter part.
		if (len < 2 || parameterString.charAt(0) != '(' || parameterString.charAt(len - 1) != ')')
			return null;

		parameterString = parameterString.substring(1, len - 1).trim();
		if (parameterString.length() == 0)
			return null;

		List<String> paramsAsStringTokens = new ArrayList<String>();
		StringBuffer result = new StringBuffer(len);
		String token = null;
		int index = 0;

		for (;;)
		{

			index = getToken(result, index, parameterString);

			if (index < 0)
				break;

			token = result.toString();
			// Order matters here: doubled apostrophes are collapsed before the enclosing pair is
			// removed. Example: 'A''B' becomes 'A'B' and then A'B.
			token = removeDoubleApostrophes(token);
			token = trimApostrophes(token);
			result.setLength(0);
			paramsAsStringTokens.add(token);
		}

		return paramsAsStringTokens;
	}

	/**
	 * Decides whether a line starts a new entry instead of continuing the previous one. It does so
	 * when the name-type column holds K, O, S, J or H, or when that column is blank but the name
	 * or location columns contain text.
	 */
	private static boolean isFieldLine(String text)
	{

		if (text == null)
			return false;

		if (text.length() <= NAME_TYPE_COLUMN)
			return false;

		char ch = Character.toUpperCase(text.charAt(NAME_TYPE_COLUMN));

		// The comparison ignores case because of toUpperCase. Any other non-blank character in
		// this column rules the line out before the name and location are checked.
		if (ch == 'K' || ch == 'O' || ch == 'S' || ch == 'J' || ch == 'H')
			return true;

		if (ch != ' ')
			return false;

		String name = getName(text);

		if (name != null && name.trim().length() > 0)
			return true;

		String location = getLocation(text);

		if (location != null && location.trim().length() > 0)
			return true;

		return false;
	}

	/**
	 * Returns columns 18 to 27, cut short if the line ends earlier. It returns null when the line
	 * does not reach column 18. getLocation below does the same for columns 38 to 43.
	 */
	private static String getName(String record)
	{

		if (record != null)
		{
			if (record.length() > NAME_COLUMN_START)
			{
				String name = null;
				if (record.length() <= NAME_COLUMN_END + 1)
					name = record.substring(NAME_COLUMN_START);
				else
					name = record.substring(NAME_COLUMN_START, NAME_COLUMN_END + 1);
				return name;
			}
		}
		return null;
	}

	private static String getLocation(String record)
	{

		if (record != null)
		{
			if (record.length() > LOCATION_COLUMN_START)
			{
				String location = null;
				if (record.length() <= LOCATION_COLUMN_END + 1)
					location = record.substring(LOCATION_COLUMN_START);
				else
					location = record.substring(LOCATION_COLUMN_START, LOCATION_COLUMN_END + 1);
				return location;
			}
		}
		return null;
	}

	// A binary recursive search.
	//

	private static int binarySearch(String text, String[] array, int left, int right)
	{

		// Returns the first index in array[left..right] whose entry is not less than text, or
		// array.length when text sorts after every entry. On an exact match it keeps searching to
		// the left, which yields the leftmost position. Callers must check that the entry at the
		// returned index actually equals text.
		int compareResult = 0;
		int middle = 0;

		// Guards the case where right starts at array.length, so that array[middle] is never read
		// past the end.
		if (left == array.length)
			return left;

		if (right < left)
			return left;

		// Integer divide by 2
		//

		middle = (right + left) >> 1;
		// Negating compareTo makes a negative result mean that the middle entry sorts after text,
		// so the search continues in the left half.
		compareResult = -array[middle].compareTo(text);

		if (compareResult == 0)
		{
			if (left == middle)
				return left;
			return binarySearch(text, array, left, middle - 1);
		}

		if (compareResult < 0)
			return binarySearch(text, array, left, middle - 1);

		return binarySearch(text, array, middle + 1, right);
	}


	// The allKeywords array must be arranged alphabetically in ascending order.
	//

	private static int searchAllKeywords(String keyword)
	{

		int rc = -1;

		// right starts at allKeywords.length instead of length - 1; the left == array.length guard
		// in binarySearch keeps this in bounds. The equals check turns the insertion point
		// returned for an unknown name into -1.
		rc = binarySearch(keyword, allKeywords, 0, allKeywords.length);

		if (rc >= 0 && allKeywords[rc].equals(keyword))
			return rc;

		return -1;
	}


	/**
	 * Main entry point; it returns null when the input is null or produces no statements. Each
	 * pass of the outer loop gathers one logical entry from physical lines, then splits it into
	 * keyword statements that all share that entry's conditioning.
	 */
	static DDSStatement[] parseDDSLinesIntoDDSStatements(String linesToParse, boolean isTrace)
	{

		if (linesToParse == null)
			return null;

		String lines = linesToParse;

		int filePointer = 0;

		ArrayList<DDSStatement> list = new ArrayList<DDSStatement>();

		boolean finished = false;

		StringBuffer result = new StringBuffer(lines.length());

		while (!finished)
		{
			// ch holds the last character of the entry gathered so far. It is reset for each entry
			// so that continuation handling does not leak from one entry to the next.
			String conditioning = "";
			String keywordEntries = "";
			String curLine = null;
			String text = null;
			char ch = ' ';

			for (;;)
			{
				// Reaching the end sets finished, and the text gathered for this entry is
				// discarded. Examples are a last line that ends in '+', or trailing lines that
				// carry only conditioning.
				filePointer = readLine(result, filePointer, lines);
				if (filePointer < 0)
				{
					finished = true;
					break;
				}

				curLine = result.toString();
				result.setLength(0);


				// Concatenate the conditioning columns as the conditioning is
				// spread across multiple lines
				//
				conditioning = conditioning + getConditioningFromLine(curLine);

				// Lines with no keyword area still add their conditioning chunk above. So several
				// conditioning-only lines build up one longer conditioning string for the next
				// keyword line.
				if (curLine.length() <= KEYWORD_ENTRIES_COLUMN_START)
					continue;

				// If a line has a valid field, location or a defined name, we
				// assume that it is not a continuation line and start over with
				// a fresh conditioning taken from this line alone.
				//

				if (isFieldLine(curLine))
					conditioning = getConditioningFromLine(curLine);


				// Concatenate all the DDS keyword entries to check if we need
				// a continuation line.
				//

				if (curLine.length() > KEYWORD_ENTRIES_COLUMN_END + 1)
				{
					text = rightTrim(curLine.substring(KEYWORD_ENTRIES_COLUMN_START, KEYWORD_ENTRIES_COLUMN_END + 1));

					// After a line ending in '-', the next line's leading blanks are kept. After
					// '+', or for a first line, they are trimmed.
					if (ch != '-')
					{
						text = leftTrim(text);
					}

					keywordEntries = keywordEntries + text;
				}
				else
				{
					text = rightTrim(curLine.substring(KEYWORD_ENTRIES_COLUMN_START));

					if (ch != '-')
					{
						text = leftTrim(text);
					}

					keywordEntries = keywordEntries + text;
				}

				// A line whose keyword area is blank adds nothing, and reading continues with
				// conditioning still accumulating.
				if (keywordEntries.length() == 0)
					continue;

				// The last character decides continuation: '+' or '-' means the entry goes on, and
				// anything else ends it.
				ch = keywordEntries.charAt(keywordEntries.length() - 1);

				if (ch != '+' && ch != '-')
					break;

				// Remove the plus (+) or minus (-) sign at the end of the
				// keywordEntries and then loop back to pick up a continuation
				// line.
				//

				keywordEntries = keywordEntries.substring(0, keywordEntries.length() - 1);
			}

			// An entry cut short by the end of input is not turned into statements.
			if (finished)
				break;

			// Separate internal DDS statements embedded with a space separator.

			String substatements = separateDDSStatements(keywordEntries);

			if (substatements == null)
				continue;

			// The outer position and text are saved, so that readLine can be reused over the
			// substatement text and the outer loop can resume afterwards.
			int filePointerSave = filePointer;
			String linesSave = lines;

			filePointer = 0;
			lines = substatements;

			String curStatement = "";
			boolean lastWasAKeyword = false;

			for (;;)
			{
				filePointer = readLine(result, filePointer, lines);

				// readLine returns a value above 0 after any successful read, so 0 or less means
				// the substatements are used up.
				if (filePointer <= 0)
					break;

				String temp = result.toString();
				result.setLength(0);

				if (temp == null || temp.length() == 0) // Could happen if the line
					break;                            // is all spaces.

				// A parameter line completes the pending keyword. Example: the lines COLOR, (BLU),
				// BLINK give the statement "COLOR (BLU)" here, and BLINK is emitted after the
				// loop.
				if (temp.charAt(0) == '(')
				{
					curStatement = curStatement + temp + lineSep;
					list.add(new DDSStatement(conditioning, curStatement, isTrace));
					lastWasAKeyword = false;
					curStatement = "";
					continue;
				}

				// A keyword that directly follows another keyword means the previous keyword had
				// no parameters, so it is emitted on its own first.
				if (lastWasAKeyword)
				{
					list.add(new DDSStatement(conditioning, curStatement, isTrace));
					curStatement = temp + lineSep;
					continue;
				}

				curStatement = temp + lineSep;
				lastWasAKeyword = true;
			}

			// Emits a final keyword that had no parameter line after it.
			if (curStatement != null && curStatement.length() > 0)
				list.add(new DDSStatement(conditioning, curStatement, isTrace));

			// Restores the outer position, so the next entry is read from the original source
			// text.
			filePointer = filePointerSave;
			lines = linesSave;
		}

		int size = list.size();

		if (size == 0)
			return null;

		DDSStatement[] myArray = new DDSStatement[size];
		list.toArray(myArray);
		return myArray;
	}

	/**
	 * Always returns true. When there is no parameter list, numParams keeps its initial 0 and
	 * paramsAsStringTokens is null.
	 */
	private boolean parseParameterStringAsStringTokens(String parameterString)
	{

		paramsAsStringTokens = DDSStatement.getParametersAsTokens(parameterString);

		if (paramsAsStringTokens == null)
			return true;

		numParams = paramsAsStringTokens.size();

		return true;
	}

	private boolean parseStatementString(String statement)
	{

		String keyword = null;
		String parameterString = null;

		if (statement == null)
			return false;

		// Splits the statement at the first separator: the keyword comes before it, and the
		// parameter text after it. Example: "DSPATR" + lineSep + "(HI)" + lineSep gives DSPATR and
		// "(HI)" followed by the separator, which getParametersAsTokens trims.
		int index = statement.indexOf(lineSep);

		if (index >= 0)
		{
			keyword = statement.substring(0, index);
			try
			{
				parameterString = statement.substring(index + 1);
			}
			catch (Exception e)
			{
				parameterString = null;
			}
		}
		else
		{
			keyword = statement;
			parameterString = null;
		}


		// The lookup is case-sensitive. If the keyword is unknown, its parameters are left
		// unparsed.
		keywordIndex = searchAllKeywords(keyword);
		if (keywordIndex < 0)
			return false;

		return parseParameterStringAsStringTokens(parameterString);
	}

	/**
	 * Exact, case-sensitive lookup in allKeywords; it returns -1 for an unknown name.
	 */
	public static int getKeywordIndex(String keyword)
	{

		return searchAllKeywords(keyword);
	}

	/**
	 * Array form of getParametersAsTokens. It returns null both when there is no parameter list
	 * and when no token could be read from it.
	 */
	public static String[] parseStringIntoTokens(String parameterString)
	{

		List<String> paramsAsStringTokens = DDSStatement.getParametersAsTokens(parameterString);
		if (paramsAsStringTokens == null)
			return null;

		int size = paramsAsStringTokens.size();

		if (size == 0)
			return null;

		String[] result = new String[size];
		paramsAsStringTokens.toArray(result);
		return result;
	}

	/**
	 * Converts conditioning made of ten-character chunks into a flat token array. Each chunk gives
	 * an AND or OR marker, followed by up to three indicators, each optionally preceded by
	 * INDIC_NOT. Example: " N25 30   " gives [100, 103, 25, 30], and a following chunk "O40
	 * " appends [101, 40]. It returns null for blank input or for any chunk that does not fit this
	 * layout.
	 */
	public static int[] getConditioningAsIntTokens(String conditioning)
	{

		if (conditioning == null)
			return null;

		if (conditioning.trim().length() == 0)
			return null;

		// Break up the conditioning into individual indicators and parameters
		// stored as a flat array.
		//

		int count = 0;
		char ch = ' ';
		// The buffer holds 255 tokens. One chunk gives at most eleven: the marker, N, COND_NAME,
		// the first name character, and seven more.
		int[] tempCond = new int[255];
		String indicatorString = null;
		int index = 0;

		while (index < conditioning.length())
		{

			// Whole blank chunks are skipped. A blank tail shorter than a full chunk ends the
			// scan.
			if (index + 10 >= conditioning.length())
			{
				if (conditioning.substring(index).trim().length() == 0)
					break;
			}
			else
			{
				if (conditioning.substring(index, index + 10).trim().length() == 0)
				{
					index = index + 10;
					continue;
				}
			}

			ch = conditioning.charAt(index);

			// Column 0 of a chunk must be blank, A or O. Anything else makes the whole result
			// null.
			if (ch == ' ' || ch == 'A')
			{
				tempCond[count++] = DDSStatement.COND_AND;
			}
			else if (ch == 'O')
			{
				tempCond[count++] = DDSStatement.COND_OR;
			}
			else
			{
				return null;
			}

			index = index + 1;

			// Each of the three slots is a flag column followed by two indicator columns. A blank
			// pair skips the slot, and a flag other than N adds nothing.
			for (int i = 0; i < 3; i++)
			{
				ch = conditioning.charAt(index++);

				// The following code handles a conditioning substring with a
				// length less than 2.

				if (index + 2 >= conditioning.length())
					indicatorString = conditioning.substring(index);
				else
					indicatorString = conditioning.substring(index, index + 2);

				if (indicatorString.trim().length() == 0)
				{
					index = index + 2;
					continue;
				}

				if (ch == 'N')
				{
					tempCond[count++] = DDSStatement.INDIC_NOT;
				}

				if (i == 0)
				{
					ch = conditioning.charAt(index);

					// If the first byte after an 'N' is not a numeral, we assume that
					// a named condition is coded.
					//

					if (ch != ' ' && !Character.isDigit(ch))
					{
						// In the first slot, a non-digit after the flag is read as a name.
						// COND_NAME is stored, then the char codes of chunk columns 2 to 9, and
						// the remaining slots are skipped because the name fills the chunk.
						index = index + 1;
						tempCond[count++] = DDSStatement.COND_NAME;
						tempCond[count++] = ch;

						for (int j = 0; j < 7; j++)
						{
							tempCond[count++] = conditioning.charAt(index);
							index = index + 1;
						}

						break;
					}
				}

				int indicator = -1;

				try
				{
					// Both columns must be digits. A value such as " 5" or "5 " fails to parse and
					// makes the whole result null.
					indicator = Integer.parseInt(indicatorString);
				}
				catch (Exception e)
				{
					return null;
				}

				tempCond[count++] = DDSStatement.INDIC_START + indicator;
				index = index + 2;
			}
		}


		if (count == 0)
			return null;

		int[] conditioningAsIntTokens = new int[count];
		System.arraycopy(tempCond, 0, conditioningAsIntTokens, 0, count);

		return conditioningAsIntTokens;
	}


	/**
	 * Returns the raw conditioning given to the constructor; for parsed statements this is "" when
	 * there is no conditioning.
	 */
	public String getConditioningString()
	{

		return conditioning;
	}


	/**
	 * Indexes allKeywords with keywordIndex, so it requires a statement whose keyword was found,
	 * that is, keywordIndex >= 0.
	 */
	public String getKeywordString()
	{

		return allKeywords[keywordIndex];
	}

	public int getKeywordIndex()
	{

		return keywordIndex;
	}

	public int getNumberOfParameters()
	{

		return numParams;
	}


	/**
	 * Returns the list held by this statement, so any change a caller makes to it is seen by this
	 * statement too. It is null when there are no parameters.
	 */
	public List<String> getParametersAsStringTokens()
	{

		return paramsAsStringTokens;
	}


	/**
	 * Holds the tokens computed once in the constructor; it is null when the conditioning was
	 * blank or malformed.
	 */
	public int[] getConditioningAsIntTokens()
	{

		return conditioningAsIntTokens;
	}
}
