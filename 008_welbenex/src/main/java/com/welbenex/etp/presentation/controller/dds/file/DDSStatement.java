package com.welbenex.etp.presentation.controller.dds.file;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a DDS statement parsed from a DDS source file. A
 * statement is either a keyword statement or continuation of a keyword statement
 * due to a DDS "+" or "-" continuation.
 */
public class DDSStatement {
	/**
	 * lineSep splits the source into lines and also joins the intermediate statement strings.
	 * Source lines are found only where this exact separator occurs.
	 */
	private static String lineSep = "\n";
	static {
		try {
			// System.getProperty throws SecurityException when a security manager denies access;
			// in that case "\n" is kept.
			lineSep = System.getProperty("line.separator");
		} catch (Exception e) {
			lineSep = "\n";
		}
	}

	// 1234567890123456789012345678901234567890123456789012345678901234567890123456789|
	// Dc-----------------------------Location In-----------------------------------|
	// LSFRTqRwNN-NNNNNN-NNNNNNNNNNNNN--F-------------------------------------------|
	// CNN0I---------------KEYWORDS-------------------------------------------------|
	private static final int OFFSET = -1;
	/**
	 * The column constants are zero-based string indexes, while DDS columns are one-based. Indexes
	 * 6-15 are columns 7-16 (conditioning, ten characters), 16 is column 17, 18-27 are columns
	 * 19-28, 38-43 are columns 39-44, and 44-79 are columns 45-80.
	 */
	private static final int CONDITIONING_COLUMN_START = 6;
	private static final int CONDITIONING_COLUMN_END = 15;
	private static final int NAME_TYPE_COLUMN = 16;
	private static final int NAME_COLUMN_START = 18;
	private static final int NAME_COLUMN_END = 27;
	private static final int LOCATION_COLUMN_START = 38;
	private static final int LOCATION_COLUMN_END = 43;
	private static final int KEYWORD_ENTRIES_COLUMN_START = 44;
	private static final int KEYWORD_ENTRIES_COLUMN_END = 79;

	/**
	 * An indicator is stored as INDIC_START plus its number, so 01-99 becomes 1..99. The markers
	 * at 100-103 stay outside that range.
	 */
	public static final int INDIC_START = 0;
	public static final int COND_AND = INDIC_START + 100;
	public static final int COND_OR = INDIC_START + 101;
	public static final int COND_NAME = INDIC_START + 102;
	public static final int INDIC_NOT = INDIC_START + 103;

	/**
	 * These constants are positions in allKeywords and must stay in the same order as that array.
	 * For example, CCSID = CA24 + 1 = 37, which is the index of "CCSID". allKeywords must also
	 * stay sorted by String.compareTo, because searchAllKeywords does a binary search on it.
	 */
	public static final int ALARM = 0;
	public static final int ALIAS = ALARM + 1;
	public static final int ALTHELP = ALIAS + 1;
	public static final int ALTNAME = ALTHELP + 1;
	public static final int ALTPAGEDWN = ALTNAME + 1;
	public static final int ALTPAGEUP = ALTPAGEDWN + 1;
	public static final int ALWGPH = ALTPAGEUP + 1;
	public static final int ALWROL = ALWGPH + 1;
	public static final int ASSUME = ALWROL + 1;
	public static final int AUTO = ASSUME + 1;
	public static final int BLANKS = AUTO + 1;
	public static final int BLINK = BLANKS + 1;
	public static final int BLKFOLD = BLINK + 1;
	public static final int CA01 = BLKFOLD + 1;
	public static final int CA02 = CA01 + 1;
	public static final int CA03 = CA02 + 1;
	public static final int CA04 = CA03 + 1;
	public static final int CA05 = CA04 + 1;
	public static final int CA06 = CA05 + 1;
	public static final int CA07 = CA06 + 1;
	public static final int CA08 = CA07 + 1;
	public static final int CA09 = CA08 + 1;
	public static final int CA10 = CA09 + 1;
	public static final int CA11 = CA10 + 1;
	public static final int CA12 = CA11 + 1;
	public static final int CA13 = CA12 + 1;
	public static final int CA14 = CA13 + 1;
	public static final int CA15 = CA14 + 1;
	public static final int CA16 = CA15 + 1;
	public static final int CA17 = CA16 + 1;
	public static final int CA18 = CA17 + 1;
	public static final int CA19 = CA18 + 1;
	public static final int CA20 = CA19 + 1;
	public static final int CA21 = CA20 + 1;
	public static final int CA22 = CA21 + 1;
	public static final int CA23 = CA22 + 1;
	public static final int CA24 = CA23 + 1;
	public static final int CCSID = CA24 + 1;
	public static final int CF01 = CCSID + 1;
	public static final int CF02 = CF01 + 1;
	public static final int CF03 = CF02 + 1;
	public static final int CF04 = CF03 + 1;
	public static final int CF05 = CF04 + 1;
	public static final int CF06 = CF05 + 1;
	public static final int CF07 = CF06 + 1;
	public static final int CF08 = CF07 + 1;
	public static final int CF09 = CF08 + 1;
	public static final int CF10 = CF09 + 1;
	public static final int CF11 = CF10 + 1;
	public static final int CF12 = CF11 + 1;
	public static final int CF13 = CF12 + 1;
	public static final int CF14 = CF13 + 1;
	public static final int CF15 = CF14 + 1;
	public static final int CF16 = CF15 + 1;
	public static final int CF17 = CF16 + 1;
	public static final int CF18 = CF17 + 1;
	public static final int CF19 = CF18 + 1;
	public static final int CF20 = CF19 + 1;
	public static final int CF21 = CF20 + 1;
	public static final int CF22 = CF21 + 1;
	public static final int CF23 = CF22 + 1;
	public static final int CF24 = CF23 + 1;
	public static final int CHANGE = CF24 + 1;
	public static final int CHCACCEL = CHANGE + 1;
	public static final int CHCAVAIL = CHCACCEL + 1;
	public static final int CHCCTL = CHCAVAIL + 1;
	public static final int CHCSLT = CHCCTL + 1;
	public static final int CHCUNAVAIL = CHCSLT + 1;
	public static final int CHECK = CHCUNAVAIL + 1;
	public static final int CHGINPDFT = CHECK + 1;
	public static final int CHKMSGID = CHGINPDFT + 1;
	public static final int CHOICE = CHKMSGID + 1;
	public static final int CHRID = CHOICE + 1;
	public static final int CLEAR = CHRID + 1;
	public static final int CLRL = CLEAR + 1;
	public static final int CMP = CLRL + 1;
	public static final int CNTFLD = CMP + 1;
	public static final int COLOR = CNTFLD + 1;
	public static final int COMP = COLOR + 1;
	public static final int CSRINPONLY = COMP + 1;
	public static final int CSRLOC = CSRINPONLY + 1;
	public static final int DATE = CSRLOC + 1;
	public static final int DATFMT = DATE + 1;
	public static final int DATSEP = DATFMT + 1;
	public static final int DFT = DATSEP + 1;
	public static final int DFTVAL = DFT + 1;
	public static final int DLTCHK = DFTVAL + 1;
	public static final int DLTEDT = DLTCHK + 1;
	public static final int DSPATR = DLTEDT + 1;
	public static final int DSPMOD = DSPATR + 1;
	public static final int DSPRL = DSPMOD + 1;
	public static final int DSPSIZ = DSPRL + 1;
	public static final int DUP = DSPSIZ + 1;
	public static final int EDTCDE = DUP + 1;
	public static final int EDTMSK = EDTCDE + 1;
	public static final int EDTWRD = EDTMSK + 1;
	public static final int ENTFLDATR = EDTWRD + 1;
	public static final int ERASE = ENTFLDATR + 1;
	public static final int ERASEINP = ERASE + 1;
	public static final int ERRMSG = ERASEINP + 1;
	public static final int ERRMSGID = ERRMSG + 1;
	public static final int ERRSFL = ERRMSGID + 1;
	public static final int FLDCSRPRG = ERRSFL + 1;
	public static final int FLTFIXDEC = FLDCSRPRG + 1;
	public static final int FLTPCN = FLTFIXDEC + 1;
	public static final int FRCDTA = FLTPCN + 1;
	public static final int GETRETAIN = FRCDTA + 1;
	public static final int GRDATR = GETRETAIN + 1;
	public static final int GRDBOX = GRDATR + 1;
	public static final int GRDCLR = GRDBOX + 1;
	public static final int GRDLIN = GRDCLR + 1;
	public static final int GRDRCD = GRDLIN + 1;
	public static final int HELP = GRDRCD + 1;
	public static final int HLPARA = HELP + 1;
	public static final int HLPBDY = HLPARA + 1;
	public static final int HLPCLR = HLPBDY + 1;
	public static final int HLPCMDKEY = HLPCLR + 1;
	public static final int HLPDOC = HLPCMDKEY + 1;
	public static final int HLPEXCLD = HLPDOC + 1;
	public static final int HLPFULL = HLPEXCLD + 1;
	public static final int HLPID = HLPFULL + 1;
	public static final int HLPPNLGRP = HLPID + 1;
	public static final int HLPRCD = HLPPNLGRP + 1;
	public static final int HLPRTN = HLPRCD + 1;
	public static final int HLPSCHIDX = HLPRTN + 1;
	public static final int HLPSEQ = HLPSCHIDX + 1;
	public static final int HLPSHELF = HLPSEQ + 1;
	public static final int HLPTITLE = HLPSHELF + 1;
	public static final int HOME = HLPTITLE + 1;
	public static final int HTML = HOME + 1;
	public static final int INDARA = HTML + 1;
	public static final int INDTXT = INDARA + 1;
	public static final int INVITE = INDTXT + 1;
	public static final int INZINP = INVITE + 1;
	public static final int INZRCD = INZINP + 1;
	public static final int KEEP = INZRCD + 1;
	public static final int LOCK = KEEP + 1;
	public static final int LOGINP = LOCK + 1;
	public static final int LOGOUT = LOGINP + 1;
	public static final int LOWER = LOGOUT + 1;
	public static final int MAPVAL = LOWER + 1;
	public static final int MDTOFF = MAPVAL + 1;
	public static final int MLTCHCFLD = MDTOFF + 1;
	public static final int MNUBAR = MLTCHCFLD + 1;
	public static final int MNUBARCHC = MNUBAR + 1;
	public static final int MNUBARDSP = MNUBARCHC + 1;
	public static final int MNUBARSEP = MNUBARDSP + 1;
	public static final int MNUBARSW = MNUBARSEP + 1;
	public static final int MNUCNL = MNUBARSW + 1;
	public static final int MOUBTN = MNUCNL + 1;
	public static final int MSGALARM = MOUBTN + 1;
	public static final int MSGCON = MSGALARM + 1;
	public static final int MSGID = MSGCON + 1;
	public static final int MSGLOC = MSGID + 1;
	public static final int NOCCSID = MSGLOC + 1;
	public static final int OPENPRT = NOCCSID + 1;
	public static final int OVERLAY = OPENPRT + 1;
	public static final int OVRATR = OVERLAY + 1;
	public static final int OVRDTA = OVRATR + 1;
	public static final int PAGEDOWN = OVRDTA + 1;
	public static final int PAGEUP = PAGEDOWN + 1;
	public static final int PASSRCD = PAGEUP + 1;
	public static final int PRINT = PASSRCD + 1;
	public static final int PROTECT = PRINT + 1;
	public static final int PSHBTNCHC = PROTECT + 1;
	public static final int PSHBTNFLD = PSHBTNCHC + 1;
	public static final int PULLDOWN = PSHBTNFLD + 1;
	public static final int PUTOVR = PULLDOWN + 1;
	public static final int PUTRETAIN = PUTOVR + 1;
	public static final int RANGE = PUTRETAIN + 1;
	public static final int REF = RANGE + 1;
	public static final int REFFLD = REF + 1;
	public static final int RETCMDKEY = REFFLD + 1;
	public static final int RETKEY = RETCMDKEY + 1;
	public static final int RETLCKSTS = RETKEY + 1;
	public static final int RMVWDW = RETLCKSTS + 1;
	public static final int ROLLDOWN = RMVWDW + 1;
	public static final int ROLLUP = ROLLDOWN + 1;
	public static final int RTNCSRLOC = ROLLUP + 1;
	public static final int RTNDTA = RTNCSRLOC + 1;
	public static final int SETOF = RTNDTA + 1;
	public static final int SETOFF = SETOF + 1;
	public static final int SFL = SETOFF + 1;
	public static final int SFLCHCCTL = SFL + 1;
	public static final int SFLCLR = SFLCHCCTL + 1;
	public static final int SFLCSRPRG = SFLCLR + 1;
	public static final int SFLCSRRRN = SFLCSRPRG + 1;
	public static final int SFLCTL = SFLCSRRRN + 1;
	public static final int SFLDLT = SFLCTL + 1;
	public static final int SFLDROP = SFLDLT + 1;
	public static final int SFLDSP = SFLDROP + 1;
	public static final int SFLDSPCTL = SFLDSP + 1;
	public static final int SFLEND = SFLDSPCTL + 1;
	public static final int SFLENTER = SFLEND + 1;
	public static final int SFLFOLD = SFLENTER + 1;
	public static final int SFLINZ = SFLFOLD + 1;
	public static final int SFLLIN = SFLINZ + 1;
	public static final int SFLMLTCHC = SFLLIN + 1;
	public static final int SFLMODE = SFLMLTCHC + 1;
	public static final int SFLMSG = SFLMODE + 1;
	public static final int SFLMSGID = SFLMSG + 1;
	public static final int SFLMSGKEY = SFLMSGID + 1;
	public static final int SFLMSGRCD = SFLMSGKEY + 1;
	public static final int SFLNXTCHG = SFLMSGRCD + 1;
	public static final int SFLPAG = SFLNXTCHG + 1;
	public static final int SFLPGMQ = SFLPAG + 1;
	public static final int SFLRCDNBR = SFLPGMQ + 1;
	public static final int SFLRNA = SFLRCDNBR + 1;
	public static final int SFLROLVAL = SFLRNA + 1;
	public static final int SFLRTNSEL = SFLROLVAL + 1;
	public static final int SFLSCROLL = SFLRTNSEL + 1;
	public static final int SFLSIZ = SFLSCROLL + 1;
	public static final int SFLSNGCHC = SFLSIZ + 1;
	public static final int SLNO = SFLSNGCHC + 1;
	public static final int SNGCHCFLD = SLNO + 1;
	public static final int SYSNAME = SNGCHCFLD + 1;
	public static final int TEXT = SYSNAME + 1;
	public static final int TIME = TEXT + 1;
	public static final int TIMFMT = TIME + 1;
	public static final int TIMSEP = TIMFMT + 1;
	public static final int UNLOCK = TIMSEP + 1;
	public static final int USER = UNLOCK + 1;
	public static final int USRDFN = USER + 1;
	public static final int USRDSPMGT = USRDFN + 1;
	public static final int USRRSTDSP = USRDSPMGT + 1;
	public static final int VALNUM = USRRSTDSP + 1;
	public static final int VALUES = VALNUM + 1;
	public static final int VLDCMDKEY = VALUES + 1;
	public static final int WDWBORDER = VLDCMDKEY + 1;
	public static final int WDWTITLE = WDWBORDER + 1;
	public static final int WINDOW = WDWTITLE + 1;
	public static final int WRDWRAP = WINDOW + 1;

	/**
	 * DDS File Level Keywords
	 */
	public static final String[] fileLevelKeywords = { "ALTHELP", "ALTPAGEDWN", "ALTPAGEUP", "ALWGPH", "AUTO", "CA01",
			"CA02", "CA03", "CA04", "CA05", "CA06", "CA07", "CA08", "CA09", "CA10", "CA11", "CA12", "CA13", "CA14",
			"CA15", "CA16", "CA17", "CA18", "CA19", "CA20", "CA21", "CA22", "CA23", "CA24", "CF01", "CF02", "CF03",
			"CF04", "CF05", "CF06", "CF07", "CF08", "CF09", "CF10", "CF11", "CF12", "CF13", "CF14", "CF15", "CF16",
			"CF17", "CF18", "CF19", "CF20", "CF21", "CF22", "CF23", "CF24", "CHECK", "CHGINPDFT", "CLEAR", "CSRINPONLY",
			"DSPRL", "DSPSIZ", "ENTFLDATR", "ERRSFL", "HELP", "HLPDOC", "HLPFULL", "HLPPNLGRP", "HLPRCD", "HLPRTN",
			"HLPSCHIDX", "HLPSHELF", "HLPTITLE", "HOME", "INDARA", "INDTXT", "INVITE", "LOWER", "MNUBARSW", "MNUCNL",
			"MOUBTN", "MSGALARM", "MSGLOC", "OPENPRT", "PAGEDOWN", "PAGEUP", "PASSRCD", "PRINT", "REF", "ROLLDOWN",
			"ROLLUP", "USRDSPMGT", "VALNUM", "VLDCMDKEY", "WDWBORDER", "WRDWRAP" };

	/**
	 * DDS Record Level Keywords
	 */
	public static final String[] recordLevelKeywords = { "ALARM", "ALTNAME", "ALWGPH", "ALWROL", "ASSUME", "AUTO",
			"BLINK", "CA01", "CA02", "CA03", "CA04", "CA05", "CA06", "CA07", "CA08", "CA09", "CA10", "CA11", "CA12",
			"CA13", "CA14", "CA15", "CA16", "CA17", "CA18", "CA19", "CA20", "CA21", "CA22", "CA23", "CA24", "CF01",
			"CF02", "CF03", "CF04", "CF05", "CF06", "CF07", "CF08", "CF09", "CF10", "CF11", "CF12", "CF13", "CF14",
			"CF15", "CF16", "CF17", "CF18", "CF19", "CF20", "CF21", "CF22", "CF23", "CF24", "CHANGE", "CHECK",
			"CHGINPDFT", "CLEAR", "CLRL", "CSRINPONLY", "CSRLOC", "DSPMOD", "ENTFLDATR", "ERASE", "ERASEINP", "FRCDTA",
			"GETRETAIN", "HELP", "HLPCLR", "HLPCMDKEY", "HLPRTN", "HLPSEQ", "HLPTITLE", "HOME", "INDTXT", "INVITE",
			"INZINP", "INZRCD", "KEEP", "LOCK", "LOGINP", "LOGOUT", "LOWER", "MDTOFF", "MNUBAR", "MNUBARDSP",
			"MNUBARSW", "MNUCNL", "MOUBTN", "MSGALARM", "OVERLAY", "OVRATR", "OVRDTA", "PAGEDOWN", "PAGEUP", "PRINT",
			"PROTECT", "PULLDOWN", "PUTOVR", "PUTRETAIN", "RETCMDKEY", "RETKEY", "RETLCKSTS", "RMVWDW", "ROLLDOWN",
			"ROLLUP", "RTNCSRLOC", "RTNDTA", "SETOF", "SETOFF", "SFL", "SFLCLR", "SFLCSRRRN", "SFLCTL", "SFLDLT",
			"SFLDROP", "SFLDSP", "SFLDSPCTL", "SFLEND", "SFLENTER", "SFLFOLD", "SFLINZ", "SFLLIN", "SFLMLTCHC",
			"SFLMODE", "SFLMSG", "SFLMSGID", "SFLMSGRCD", "SFLNXTCHG", "SFLPAG", "SFLRNA", "SFLRTNSEL", "SFLSIZ",
			"SFLSNGCHC", "SLNO", "TEXT", "UNLOCK", "USRDFN", "USRRSTDSP", "VALNUM", "VLDCMDKEY", "WDWBORDER",
			"WDWTITLE", "WINDOW", "WRDWRAP" };

	/**
	 * DDS Field Level Keywords
	 */
	public static final String[] fieldLevelKeywords = { "ALIAS", "AUTO", "BLANKS", "BLKFOLD", "CHANGE", "CHCACCEL",
			"CHCAVAIL", "CHCCTL", "CHCSLT", "CHCUNAVAIL", "CHECK", "CHGINPDFT", "CHKMSGID", "CHOICE", "CHRID", "CMP",
			"CNTFLD", "COLOR", "COMP", "DATE", "DATFMT", "DATSEP", "DFT", "DFTVAL", "DLTCHK", "DLTEDT", "DSPATR", "DUP",
			"EDTCDE", "EDTMSK", "EDTWRD", "ENTFLDATR", "ERRMSG", "ERRMSGID", "FLDCSRPRG", "FLTFIXDEC", "FLTPCN",
			"HLPID", "HTML", "INDTXT", "LOWER", "MAPVAL", "MLTCHCFLD", "MNUBARCHC", "MNUBARSEP", "MSGCON", "MSGID",
			"NOCCSID", "OVRATR", "OVRDTA", "PSHBTNCHC", "PSHBTNFLD", "PUTRETAIN", "RANGE", "REFFLD", "SFLCHCCTL",
			"SFLCSRPRG", "SFLMSGKEY", "SFLPGMQ", "SFLRCDNBR", "SFLROLVAL", "SFLSCROLL", "SNGCHCFLD", "SYSNAME", "TEXT",
			"TIME", "TIMFMT", "TIMSEP", "USER", "VALNUM", "VALUES", "WRDWRAP" };

	/**
	 * DDS Help Panel Group Keywords
	 */
	public static final String[] helpLevelKeywords = { "HLPDOC", "HLPPNLGRP", "HLPRCD" };

	/**
	 * DDS Constant Definition Keywords
	 */
	public static final String[] constantKeywords = { "CCSID", "GRDATR", "GRDBOX", "GRDCLR", "GRDLIN", "GRDRCD" };

	/**
	 * All DDS Keywords
	 */
	public static final String[] allKeywords = { "ALARM", "ALIAS", "ALTHELP", "ALTNAME", "ALTPAGEDWN", "ALTPAGEUP",
			"ALWGPH", "ALWROL", "ASSUME", "AUTO", "BLANKS", "BLINK", "BLKFOLD", "CA01", "CA02", "CA03", "CA04", "CA05",
			"CA06", "CA07", "CA08", "CA09", "CA10", "CA11", "CA12", "CA13", "CA14", "CA15", "CA16", "CA17", "CA18",
			"CA19", "CA20", "CA21", "CA22", "CA23", "CA24", "CCSID", "CF01", "CF02", "CF03", "CF04", "CF05", "CF06",
			"CF07", "CF08", "CF09", "CF10", "CF11", "CF12", "CF13", "CF14", "CF15", "CF16", "CF17", "CF18", "CF19",
			"CF20", "CF21", "CF22", "CF23", "CF24", "CHANGE", "CHCACCEL", "CHCAVAIL", "CHCCTL", "CHCSLT",
			"CHCUNAVAIL", "CHECK", "CHGINPDFT", "CHKMSGID", "CHOICE", "CHRID", "CLEAR", "CLRL", "CMP", "CNTFLD",
			"COLOR", "COMP", "CSRINPONLY", "CSRLOC", "DATE", "DATFMT", "DATSEP", "DFT", "DFTVAL", "DLTCHK", "DLTEDT",
			"DSPATR", "DSPMOD", "DSPRL", "DSPSIZ", "DUP", "EDTCDE", "EDTMSK", "EDTWRD", "ENTFLDATR", "ERASE", "ERASEINP",
			"ERRMSG", "ERRMSGID", "ERRSFL", "FLDCSRPRG", "FLTFIXDEC", "FLTPCN", "FRCDTA", "GETRETAIN", "GRDATR",
			"GRDBOX", "GRDCLR", "GRDLIN", "GRDRCD", "HELP", "HLPARA", "HLPBDY", "HLPCLR", "HLPCMDKEY", "HLPDOC",
			"HLPEXCLD", "HLPFULL", "HLPID", "HLPPNLGRP", "HLPRCD", "HLPRTN", "HLPSCHIDX", "HLPSEQ", "HLPSHELF",
			"HLPTITLE", "HOME", "HTML", "INDARA", "INDTXT", "INVITE", "INZINP", "INZRCD", "KEEP", "LOCK", "LOGINP",
			"LOGOUT", "LOWER", "MAPVAL", "MDTOFF", "MLTCHCFLD", "MNUBAR", "MNUBARCHC", "MNUBARDSP", "MNUBARSEP",
			"MNUBARSW", "MNUCNL", "MOUBTN", "MSGALARM", "MSGCON", "MSGID", "MSGLOC", "NOCCSID", "OPENPRT", "OVERLAY",
			"OVRATR", "OVRDTA", "PAGEDOWN", "PAGEUP", "PASSRCD", "PRINT", "PROTECT", "PSHBTNCHC", "PSHBTNFLD", "PULLDOWN",
			"PUTOVR", "PUTRETAIN", "RANGE", "REF", "REFFLD", "RETCMDKEY", "RETKEY", "RETLCKSTS", "RMVWDW", "ROLLDOWN",
			"ROLLUP", "RTNCSRLOC", "RTNDTA", "SETOF", "SETOFF", "SFL", "SFLCHCCTL", "SFLCLR", "SFLCSRPRG", "SFLCSRRRN",
			"SFLCTL", "SFLDLT", "SFLDROP", "SFLDSP", "SFLDSPCTL", "SFLEND", "SFLENTER", "SFLFOLD", "SFLINZ", "SFLLIN",
			"SFLMLTCHC", "SFLMODE", "SFLMSG", "SFLMSGID", "SFLMSGKEY", "SFLMSGRCD", "SFLNXTCHG", "SFLPAG", "SFLPGMQ",
			"SFLRCDNBR", "SFLRNA", "SFLROLVAL", "SFLRTNSEL", "SFLSCROLL", "SFLSIZ", "SFLSNGCHC", "SLNO", "SNGCHCFLD",
			"SYSNAME", "TEXT", "TIME", "TIMFMT", "TIMSEP", "UNLOCK", "USER", "USRDFN", "USRDSPMGT", "USRRSTDSP",
			"VALNUM", "VALUES", "VLDCMDKEY", "WDWBORDER", "WDWTITLE", "WINDOW", "WRDWRAP" };

	private String conditioning = null;
	private int keywordIndex = -1;
	private int numParams = 0;
	private List<String> paramsAsStringTokens = null;

	private int[] conditioningAsIntTokens = null;

	/**
	 * Read a single line terminated by the line separator string from the input
	 * string starting at the input 'curPos'.
	 * 
	 * @param result the line read as a string (without the line separator
	 *               terminator).
	 * @param curPos the position in the string where to start looking for a line
	 *               separator and line end. For the first line, this would be
	 *               zero.
	 * @param input  the input source string.
	 * @return the position in the string that is the starting position for the
	 *         next line or -1 if there is no line left in the string or there are
	 *         errors.
	 */
	private static int readLine(StringBuffer result, int curPos, String input) {
		// result is appended to and never cleared here, so callers reset it between calls.
		if (result == null) {
			return -1;
		}

		if (curPos < 0) {
			return -1;
		}

		if (input == null) {
			return -1;
		}

		if (curPos >= input.length()) {
			return -1;
		}

		try {
			int lineEnd = -1;
			int lsLength = -1;
			String stringToCheck = null;
			while (curPos < input.length()) {
				stringToCheck = input.substring(curPos);
				lineEnd = stringToCheck.indexOf(lineSep);
				lsLength = lineSep.length();
				// For a last line with no separator, the rest of the input is returned and the
				// next position is input.length(), so the following call returns -1.
				if (lineEnd < 0) {
					int nextReadPos = input.length();
					result.append(stringToCheck);
					return nextReadPos;
				} else if (lineEnd == 0) {
					// Blank line.
					curPos += (lineEnd + lsLength);
					// Zero-length lines are skipped, so a non-negative return always comes with a
					// non-empty line. A line made only of blanks is not skipped.
					continue;
				} else {
					// Non-blank line.
					int nextPos = curPos + (lineEnd + lsLength);
					result.append(stringToCheck.substring(0, lineEnd));
					return nextPos;
				}
			}
		} catch (Exception e) {

		}
		// This is reached when only separators remain after curPos.
		return -1;
	}

	/**
	 * Left trim the input string removing all characters less than or equal to
	 * ' ' from its left side.
	 * 
	 * @param stringToTrim the input string to trim.
	 * @return the left trimmed string or the unmodified input string if there were
	 *         errors.
	 */
	private static String leftTrim(String stringToTrim) {
		if (stringToTrim == null) {
			return null;
		}

		int i = 0;
		int length = stringToTrim.length();
		for (i = 0; i < length; i++) {
			char curChar = stringToTrim.charAt(i);
			// Any character at or below ' ' counts as blank, including tab, CR and other control
			// characters.
			if (curChar > ' ') {
				break;
			}
		}
		if (i > 0) {
			String trimmedString = stringToTrim.substring(i, length);
			return (trimmedString);
		}

		return stringToTrim;
	}

	/**
	 * Right trim the input string removing all characters less than or equal to
	 * ' ' from its right side.
	 * 
	 * @param stringToTrim the input string to trim.
	 * @return the right trimmed string or the unmodified input string if there were
	 *         errors.
	 */
	private static String rightTrim(String stringToTrim) {
		if (stringToTrim == null) {
			return null;
		}

		int i = 0;
		int length = stringToTrim.length();
		int lengthEnd = length;
		// i stays 0 and only length shrinks, so an all-blank string becomes "".
		for (i = 0; i < length;) {
			char curChar = stringToTrim.charAt(length - 1);
			if (curChar > ' ') {
				break;
			}
			length--;
		}
		if (length < lengthEnd) {
			String trimmedString = stringToTrim.substring(i, length);
			return (trimmedString);
		}

		return stringToTrim;
	}

	/**
	 * Replace all occurrences of double apostrophes ('') with single apostrophes
	 * ('); careful of leading and trailing apostrophes.
	 * 
	 * @param srcString the source string containing the double apostrophes to be
	 *                  removed.
	 * @return the modified string or null if there were errors.
	 */
	private static String removeDoubleApostrophes(String srcString) {
		if (srcString == null) {
			return null;
		}

		// Example: 'IT''S' becomes 'IT'S'. The surrounding apostrophes are kept here and left for
		// trimApostrophes.
		int stPos = 0;
		boolean found = false;
		int srcLength = srcString.length();
		StringBuffer nbuf = new StringBuffer(srcLength);
		do {
			int spPos = -1;
			spPos = srcString.indexOf('\'', stPos); // Find the next
													// apostrophe

			if (spPos < 0) {
				// No new apostrophe found
				nbuf.append(srcString.substring(stPos));
				found = true;
				break;
			} else {
				// stPos points just after an apostrophe that was copied. Finding another
				// apostrophe right there means a doubled pair, so the second one is skipped. The
				// spPos != 0 test keeps a leading apostrophe from being taken as the second half
				// of a pair.
				if (spPos == stPos && spPos != 0) {
					// Since this apostrophe is at the same location as the
					// previous apostrophe, then use the following condition to
					// find a single apostrophe instead of two apostrophes.
					spPos++;
					stPos = spPos;
					if (spPos < srcLength) {
						continue;
					}
					break;
				}

				if (spPos + 1 == srcLength) {
					// This is the last apostrophe ending with a single
					// apostrophe.
					nbuf.append(srcString.substring(stPos));
					found = true;
					break;
				} else {
					// We see two apostrophes.
					nbuf.append(srcString.substring(stPos, spPos + 1));
					stPos = spPos + 1;
				}
			}
		} while (found == false);

		return nbuf.toString();
	}

	/**
	 * Break an input string into a token made of either a single word with no
	 * parenthesis, a parenthesis enclosed string with no embedded parenthesis, or
	 * an apostrophe enclosed string where double apostrophes are valid character
	 * (not quote) bracketings. All leading spaces ahead of the token are dropped.
	 * 
	 * @param rtnToken the returned token.
	 * @param startPos the starting point in the input string where to find the
	 *                 token.
	 * @param inString the input string.
	 * @return the starting point position for the next token in the input string
	 *         that was passed to this method. If there are errors or there are no
	 *         more tokens, then return -1. No string tokenizer is used here.
	 */
	private static int getToken(StringBuffer rtnToken, int startPos, String inString) {
		if (rtnToken == null) {
			return -1;
		}

		if (inString == null) {
			return -1;
		}

		int length = inString.length();
		int locPos = startPos;
		// Only the space character separates tokens; a tab is part of a token.
		while (true) {
			if (locPos >= length) {
				return -1;
			} else if (inString.charAt(locPos) != ' ') {
				break;
			} else {
				locPos++;
			}
		}

		startPos = locPos; // The token starts at the first non-space character.
		locPos++; // Set to next location.

		String token = "";
		char curChar = inString.charAt(startPos);
		// A quoted token ends at the first apostrophe not followed by another one. An inner '' is
		// kept, and the token includes both surrounding apostrophes. An unterminated quote returns
		// -1, the same as the end of input.
		if (curChar == '\'') {
			int ret = -1;
			while (true) {
				ret = inString.indexOf('\'', locPos);
				if (ret < 0) {
					return -1;
				}

				if (inString.length() > ret + 1) {
					if (inString.charAt(ret + 1) == '\'') {
						locPos = ret + 2;
					} else {
						break;
					}
				} else {
					break;
				}
			}

			locPos = ret;
			token = token + inString.substring(startPos, ret + 1);
		} else if (curChar == '(') {
			int ret = -1;
			while (true) {
				ret = inString.indexOf(')', locPos);
				if (ret < 0) {
					return -1;
				} else if (inString.indexOf('(', locPos) >= 0 && inString.indexOf('(', locPos) < ret) {
					locPos = ret + 1;
				} else {
					break;
				}
			}

			locPos = ret;
			if (inString.length() > locPos + 1) {
				token = inString.substring(startPos, locPos + 1);
			} else {
				token = inString.substring(startPos);
			}
		} else {
			int spPos = inString.indexOf(' ', locPos);
			int stPos = inString.indexOf('(', locPos);
			// A word directly followed by '(' ends before it. "COLOR(RED)" yields "COLOR", and the
			// next call yields "(RED)".
			if (stPos >= 0 && ((spPos < 0) || (stPos < spPos))) {
				locPos = stPos - 1;
				token = inString.substring(startPos, locPos + 1);
			} else if (spPos < 0) {
				token = inString.substring(startPos);
				locPos += token.length();
			} else {
				locPos = spPos;
				token = inString.substring(startPos, locPos);
			}
		}

		rtnToken.append(token);

		// This moves past the token's last character, or past the space after a word. For a word
		// that ends the string it goes past the end, so the next call returns -1.
		locPos++;

		return locPos;
	}

	/**
	 * Separate DDS statements into seperate lines terminated by the line separator
	 * string. An apostrophe enclosed token is written as a DFT keyword line
	 * followed by the token in parentheses.
	 * 
	 * @param inBlob - a string of statements containing SFLMSG and possible DFT.
	 * @return - the separated string.
	 */
	private static String separateDDSStatements(String inBlob) {
		if (inBlob == null) {
			return null;
		}

		int startPos = 0;
		int length = inBlob.length();
		StringBuffer rtnToken = new StringBuffer(length);

		String outBlob = "";

		do {
			startPos = getToken(rtnToken, startPos, inBlob);
			if (startPos < 0) {
				break;
			}

			String keyword = rtnToken.toString();
			rtnToken.setLength(0);
			// A quoted constant such as 'Total' becomes the two lines DFT and ('Total'), so it is
			// parsed the same way as DFT('Total').
			if (keyword != null && keyword.length() > 0 && keyword.charAt(0) == '\'') {
				String dftKeyword = outBlob + "DFT" + lineSep;
				outBlob = dftKeyword + "(" + keyword + ")" + lineSep;
			} else {
				outBlob = outBlob + keyword + lineSep;
			}
		} while (true);

		return outBlob;
	}

	/**
	 * Trim apostrophes surrounding a string.
	 * 
	 * @param inString - the string to be trimmed.
	 * @return the trimmed string without any surrounding apostrophes or the
	 *         unchanged string if there were errors.
	 */
	private static String trimApostrophes(String inString) {
		if (inString == null) {
			return null;
		}

		int length = inString.length();
		// Only a string that both starts and ends with an apostrophe is shortened; a value such as
		// 'A is returned unchanged.
		if (length > 0 && inString.charAt(0) != '\'') {
			return inString;
		} else if (length > 1 && inString.charAt(length - 1) != '\'') {
			return inString;
		}

		return inString.substring(1, length - 1);
	}

	/**
	 * Get a conditioning string from a DDS source line. This string is used to
	 * determine which records are included in an I/O format based on DDS record
	 * conditioning. All conditioning strings for a single field to be accumulated
	 * into one line.
	 * 
	 * @param curLine - the current source line.
	 * @return the conditioning string. It is never null but "".
	 */
	private static String getConditioningFromLine(String curLine) {
		String ret = "";
		// A line of six characters or fewer has no conditioning columns and contributes nothing.
		if (curLine.length() > NAME_TYPE_COLUMN) {
			String condString = curLine.substring(CONDITIONING_COLUMN_START, NAME_TYPE_COLUMN);
			if (condString != null && condString.trim().length() > 0) {
				ret = ret + condString;
			}
		} else if (curLine.length() > CONDITIONING_COLUMN_START) {
			// A short line is padded with blanks to the full ten columns, so every non-blank
			// contribution is exactly ten characters wide. getConditioningAsIntTokens reads the
			// string in ten-character entries.
			String condString = curLine.substring(CONDITIONING_COLUMN_START);
			if (condString != null && condString.trim().length() > 0) {
				String condStringPadded = condString + "            ";
				condString = condStringPadded.substring(0, CONDITIONING_COLUMN_END - CONDITIONING_COLUMN_START + 1);
				ret = ret + condString;
			}
		}

		return ret;
	}

	/**
	 * Get a list of string tokens for each input parameter in a DDS statement,
	 * with double apostrophes reduced and surrounding apostrophes removed.
	 * 
	 * @param parms - the input DDS statement parameters string, "(p1 p2 .. pn)".
	 * @return non-null parm list or null if error.
	 */
	private static List<String> getParametersAsTokens(String parms) {
		// The result is null for anything not wrapped in parentheses and for "()". It is an empty
		// list when the first token cannot be read, such as with an unterminated quote.
		if (parms == null) {
			return null;
		}

		// Trim the input string
		String lclStri = parms.trim();
		int length = lclStri.length();
		if (length == 0) {
			return null;
		} else if (length < 2) {
			return null;
		} else if (lclStri.charAt(0) != '(') {
			return null;
		} else if (lclStri.charAt(length - 1) != ')') {
			return null;
		}

		// Remove the leading and trailing parentheses and extra spaces
		// of the current string.
		String inLcl = lclStri.substring(1, length - 1).trim();
		if (inLcl.length() == 0) {
			return null;
		}

		List<String> v = new ArrayList<String>();
		int startPos = 0;
		StringBuffer rtnToken = new StringBuffer(length);
		do {
			startPos = getToken(rtnToken, startPos, inLcl);
			if (startPos < 0) {
				return v;
			}

			String keyword = rtnToken.toString();
			// The order matters: doubled apostrophes are reduced before the surrounding ones are
			// removed. "'IT''S'" becomes "'IT'S'" and then "IT'S".
			keyword = removeDoubleApostrophes(keyword);
			keyword = trimApostrophes(keyword);
			rtnToken.setLength(0);
			v.add(keyword);
		} while (true);
	}

	/**
	 * Analyze the input DDS source statement line to determine whether it is a
	 * field definition line.
	 * 
	 * @param curLine when a field, there should be a field name starting in
	 *                column 19 or a location in columns 39-44, and a field type of
	 *                {blank, K, O, S, J, or H} in column 17. If the line is not a
	 *                field, then there is no field type in column 17.
	 * @return true if it is a field line; false, otherwise.
	 */
	private static boolean isFieldLine(String curLine) {
		if (curLine == null) {
			return false;
		}

		if (curLine.length() <= NAME_TYPE_COLUMN) {
			return false;
		}

		char fieldType = Character.toUpperCase(curLine.charAt(NAME_TYPE_COLUMN));
		// A field type in column 17 is enough to make the line a field. Any other non-blank
		// character in that column makes it a non-field.
		if (fieldType == 'K' || fieldType == 'O' || fieldType == 'S' || fieldType == 'J' || fieldType == 'H') {
			return true;
		} else if (fieldType != ' ') {
			return false;
		}

		// With a blank type, a name in columns 19-28 or a location in columns 39-44 marks the line
		// as a field.
		String nameString = getName(curLine);
		if (nameString != null && nameString.trim().length() > 0) {
			return true;
		}

		String locationString = getLocation(curLine);
		if (locationString != null && locationString.trim().length() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Get name contained within the name columns 19 to 28 of an input field line.
	 * 
	 * @param curLine the DDS source line.
	 * @return the name in the DDS source line or null if error.
	 */
	private static String getName(String curLine) {
		if (curLine == null) {
			return null;
		} else if (curLine.length() <= NAME_COLUMN_START) {
			return null;
		}

		String ret = null;
		if (curLine.length() <= NAME_COLUMN_END + 1) {
			ret = curLine.substring(NAME_COLUMN_START);
		} else {
			ret = curLine.substring(NAME_COLUMN_START, NAME_COLUMN_END + 1);
		}

		return ret;
	}

	/**
	 * Get location contained within the columns 39 to 44 of an input field line.
	 * 
	 * @param curLine the DDS source line.
	 * @return the location in the DDS source line or null if error.
	 */
	private static String getLocation(String curLine) {
		if (curLine == null) {
			return null;
		} else if (curLine.length() <= LOCATION_COLUMN_START) {
			return null;
		}

		String ret = null;
		if (curLine.length() <= LOCATION_COLUMN_END + 1) {
			ret = curLine.substring(LOCATION_COLUMN_START);
		} else {
			ret = curLine.substring(LOCATION_COLUMN_START, LOCATION_COLUMN_END + 1);
		}

		return ret;
	}

	/**
	 * Perform a recursive binary search for the search string in a sorted string
	 * list.
	 * 
	 * @param skey       the key being searched in the search list.
	 * @param sortedList the list being searched for the key.
	 * @param low        start of the search range.
	 * @param high       end of the search range.
	 * @return the insertion or match position of the key in the search list.
	 */
	private static int binarySearch(String skey, String[] sortedList, int low, int high) {
		int middle;

		// The search is called with high equal to the list length, so this guard keeps middle
		// below the length.
		if (low == sortedList.length) {
			return low;
		} else if (high < low) {
			return low;
		}

		middle = (low + high) >> 1;
		int cmp = sortedList[middle].compareTo(skey);
		// After negating, cmp has the sign of skey compared with the middle entry: a negative
		// value means skey sorts before it.
		cmp = -cmp;
		// On a match the search keeps going left, so the lowest matching index is returned.
		if (cmp == 0) {
			// Found the desired match.
			if (low == middle) {
				return low;
			} else {
				return binarySearch(skey, sortedList, low, middle - 1);
			}
		} else if (cmp < 0) {
			return binarySearch(skey, sortedList, low, middle - 1);
		} else {
			return binarySearch(skey, sortedList, middle + 1, high);
		}
	}

	/**
	 * Search for a keyword in the master list of DDS keywords.
	 * 
	 * @param text the text to search for.
	 * @return -1 if not found or the index of the keyword in the master list.
	 */
	private static int searchAllKeywords(String text) {
		// The lookup is exact and case-sensitive. text must not be null, because String.compareTo
		// throws on null.
		int insPos = binarySearch(text, allKeywords, 0, allKeywords.length);
		if (insPos < 0 || insPos >= allKeywords.length) {
			return -1;
		} else if (allKeywords[insPos].equals(text)) {
			return insPos;
		} else {
			return -1;
		}
	}

	/**
	 * Parse DDS lines into DDS statements where each statement represents a DDS
	 * keyword with possible parameters. Where the DDS statement comes from a field
	 * line and the field uses parameters, the parse will make the statement based
	 * on all parameters starting from a line where the parameter list starts to
	 * where it finishes.
	 * 
	 * @param inBlob the entire file input as a string containing the standard
	 *               dds/400 statement lines.
	 * @return the extracted array of DDS statements or null if error.
	 */
	static DDSStatement[] parseDDSLinesIntoDDSStatements(String inBlob, boolean fixed) {
		if (inBlob == null) {
			return null;
		}

		String lclStr = inBlob;
		int curPos = 0;
		List<DDSStatement> v = new ArrayList<DDSStatement>();
		boolean noLinesLeft = false;
		StringBuffer curResult = new StringBuffer(lclStr.length());
		String stmtString = null;
		String paramBuffer = null;

		do {
			String conditioning = "";
			paramBuffer = "";
			char paramContinue = ' ';
			do {
				curPos = readLine(curResult, curPos, lclStr);
				if (curPos < 0) {
					noLinesLeft = true;
					break;
				}

				String programSource = curResult.toString();
				curResult.setLength(0);
				// Conditioning is collected from every line, including lines with no keyword text,
				// so conditioning-only lines apply to the next keyword line. Each line adds either
				// nothing or exactly ten characters.
				conditioning = conditioning + getConditioningFromLine(programSource);

				// A line that ends at or before column 44 has no keyword area and only contributes
				// conditioning.
				if (programSource.length() <= KEYWORD_ENTRIES_COLUMN_START) {
					continue;
				}

				// Drop the conditioning accumulated before a field line.
				if (isFieldLine(programSource)) {
					// This also discards the field line's own conditioning, which was added just
					// above.
					conditioning = "";
				}
				if (programSource.length() > KEYWORD_ENTRIES_COLUMN_END + 1) {
					String token = rightTrim(
							programSource.substring(KEYWORD_ENTRIES_COLUMN_START, KEYWORD_ENTRIES_COLUMN_END + 1));
					// After a '-' continuation the leading blanks of the next line are kept, so
					// the text goes on from column 45. After '+', or on an entry's first line,
					// they are dropped and the text goes on from the first non-blank character.
					if (paramContinue != '-') {
						token = leftTrim(token);
					}
					paramBuffer = paramBuffer + token;
				} else {
					String token = rightTrim(programSource.substring(KEYWORD_ENTRIES_COLUMN_START));
					if (paramContinue != '-') {
						token = leftTrim(token);
					}
					paramBuffer = paramBuffer + token;
				}

				// A line whose keyword area is blank does not end the entry, and reading goes on.
				if (paramBuffer.length() == 0) {
					continue;
				} else {
					// The continuation mark is the last character of the whole buffer after right
					// trimming. Any entry text ending in '+' or '-' is taken as continued, and
					// that character is removed.
					paramContinue = paramBuffer.charAt(paramBuffer.length() - 1);
					if (paramContinue == '+' || paramContinue == '-') {
						paramBuffer = paramBuffer.substring(0, paramBuffer.length() - 1);
						continue;
					} else {
						break;
					}
				}
			} while (true);

			// Reaching the end of input here ends the parse, and the pending buffer is discarded.
			// An entry whose last line still ends in '+' or '-', and any conditioning read after
			// the last complete entry, produce no statement.
			if (noLinesLeft) {
				break;
			}

			String inParamBuffer = separateDDSStatements(paramBuffer);
			if (inParamBuffer == null) {
				continue;
			}

			// lclStr and curPos are pointed at the separated buffer so readLine can be reused on
			// it. Both are restored after the inner loop, and the outer read must resume exactly
			// at lsinOld, or lines of the source would be skipped or read twice.
			int lsinOld = curPos;
			curPos = 0;
			final String wrkLclStr = lclStr;
			lclStr = inParamBuffer;
			String srcLine = "";
			boolean startNewStatement = false;
			// The separated buffer is read again line by line to pair each keyword with the
			// parameter line that follows it. For "DSPATR(HI) BLINK" the lines are DSPATR, (HI)
			// and BLINK, which give the statements "DSPATR" + lineSep + "(HI)" + lineSep and
			// "BLINK" + lineSep. Every statement built from one entry gets the same conditioning
			// string.
			do {
				curPos = readLine(curResult, curPos, lclStr);
				if (curPos <= 0) {
					break;
				}

				String newString = curResult.toString();
				curResult.setLength(0);
				if (newString == null || newString.length() == 0) {
					break;
				} else if (newString.charAt(0) == '(') {
					srcLine = srcLine + newString + lineSep;
					stmtString = srcLine;
					v.add(new DDSStatement(conditioning, stmtString, fixed));
					srcLine = "";
					startNewStatement = false;
					continue;
				} else if (startNewStatement) {
					DDSStatement ddsStatement = new DDSStatement(conditioning, srcLine, fixed);
					v.add(ddsStatement);
					srcLine = newString + lineSep;
					continue;
				} else {
					startNewStatement = true;
					srcLine = newString + lineSep;
				}
			} while (true);

			// The last keyword of an entry has no following line to trigger its emission, so it is
			// emitted here.
			if (srcLine != null && srcLine.length() > 0) {
				DDSStatement ddsStatement = new DDSStatement(conditioning, srcLine, fixed);
				v.add(ddsStatement);
			}

			curPos = lsinOld;
			lclStr = wrkLclStr;
		} while (true);

		int numStatements = v.size();
		// The result is null rather than an empty array when no statement was produced.
		if (numStatements == 0) {
			return null;
		}
		DDSStatement[] stmts = new DDSStatement[numStatements];
		v.toArray(stmts);
		return stmts;
	}

	/**
	 * Parse the parameter portion of a DDS statement into string tokens.
	 * 
	 * @param parameterString - the parameter portion of the DDS statement. It must
	 *                        be an open parentheses, followed by one or more
	 *                        parameters (generically separated with one or more
	 *                        blanks), followed with a closing parentheses.
	 * @return always true.
	 */
	private boolean parseParameterStringAsStringTokens(String parameterString) {
		// With no parameters, paramsAsStringTokens stays null and numParams stays 0.
		paramsAsStringTokens = getParametersAsTokens(parameterString);
		if (paramsAsStringTokens == null) {
			// No paramaters found
			return true;
		}
		numParams = paramsAsStringTokens.size();

		return true;
	}

	/**
	 * Parse the input DDS statement separating its keyword and arguments.
	 * 
	 * @param ddsStatement the input statement string to be parsed. The DDS
	 *                     statement has the form: DDSKEYWORD'\n'(arg0 arg1 ..
	 *                     argn)'\n' where each arg has the form 'a' (i.e. if it
	 *                     has spaces or parentheses in which case, they are broken
	 *                     up into a token vector) or it has internal simple
	 *                     parameter values like parm(42.41 'CTL I' 3).
	 * @return true if successful; otherwise, false.
	 */
	private boolean parseStatementString(String ddsStatement) {
		if (ddsStatement == null) {
			return false;
		}

		int ls = ddsStatement.indexOf(lineSep);
		String parameterString = null;
		String ddsKeywordString = null;
		if (ls >= 0) {
			ddsKeywordString = ddsStatement.substring(0, ls);

			try {
				// The parameter part keeps its trailing separator, and with a two-character
				// separator also a leading remnant of it. The trim in getParametersAsTokens
				// removes both.
				parameterString = ddsStatement.substring(ls + 1);
			} catch (Exception e) {
				parameterString = null;
			}
		} else {
			ddsKeywordString = ddsStatement;
		}

		// An unknown keyword leaves keywordIndex at -1 and the parameters unparsed. The
		// constructor ignores the false result, so such statements still appear in the parsed
		// list.
		keywordIndex = searchAllKeywords(ddsKeywordString);
		if (keywordIndex < 0) {
			return false;
		} else if (parseParameterStringAsStringTokens(parameterString) == false) {
			return false;
		}

		return true;
	}

	/**
	 * Get the index of a keyword in the master list of DDS keywords.
	 * 
	 * @param keyword - the keyword for which an index is desired.
	 * @return -1 if not found or the index of the keyword in the master list.
	 */
	public static int getKeywordIndex(String keyword) {
		return searchAllKeywords(keyword);
	}

	/**
	 * Parse a string of space separated parameters in parentheses into an array of
	 * string tokens.
	 * 
	 * @param inString - the string of parameters to break into tokens. As an
	 *                 example, a well formed "(3 'AB CD' 4)" would render an array
	 *                 with three entries of {"3", "AB CD", "4"}.
	 * @return the tokens or null if there are none.
	 */
	public static String[] parseStringIntoTokens(String inString) {
		List<String> v = getParametersAsTokens(inString);
		int numElements = v == null ? 0 : v.size();
		if (numElements == 0) {
			return null;
		}

		String[] ret = new String[numElements];
		v.toArray(ret);
		return ret;
	}

	/**
	 * Break the input conditioning string into individual integer conditioning
	 * tokens. Each 10-character conditioning entry starts with COND_AND (blank or
	 * 'A') or COND_OR ('O'), followed by up to three indicators. Each indicator is
	 * optionally preceded by INDIC_NOT and stored as INDIC_START plus the
	 * indicator number. A non-numeric first indicator is a conditioning name and
	 * is stored as COND_NAME followed by the eight characters of the name.
	 * 
	 * @param conditioningString - the input conditioning string in the format
	 *                           described above.
	 * @return the parsed conditioning tokens or null if errors.
	 */
	public static int[] getConditioningAsIntTokens(String conditioningString) {
		if (conditioningString == null) {
			return null;
		} else if (conditioningString.trim().length() == 0) {
			return null;
		}

		int i = 0;
		int MAX_STRING_LENGTH = 255;
		// One ten-character entry yields at most 11 tokens: AND/OR, NOT, COND_NAME and eight name
		// characters. The array holds 255 tokens in all.
		int[] cINTokens = new int[MAX_STRING_LENGTH];

		for (int curPos = 0; curPos < conditioningString.length();) {
			// Exit if there are no indicators left.
			if (curPos + 10 >= conditioningString.length()) {
				String temp1 = conditioningString.substring(curPos);
				if (temp1.trim().length() == 0) {
					// No indicators left.
					break;
				}
			} else {
				String temp1 = conditioningString.substring(curPos, curPos + 10);
				if (temp1.trim().length() == 0) {
					// Skip any further indicator string spaces.
					curPos += 10;
					continue;
				}
			}

			// Each entry starts with a blank or 'A' for AND, or 'O' for OR.
			char curChar = conditioningString.charAt(curPos);
			if (curChar == ' ' || curChar == 'A') {
				cINTokens[i++] = COND_AND;
			} else if (curChar == 'O') {
				cINTokens[i++] = COND_OR;
			} else {
				// Bad indicator string format.
				return null;
			}
			curPos++;

			// Process the indicators.
			for (int k = 0; k < 3; k++) {
				char indChar = conditioningString.charAt(curPos);
				curPos++;

				// Skip an empty indicator slot.
				String temp1 = null;
				// Near the end of the string the slot is read from whatever characters remain.
				if (curPos + 2 >= conditioningString.length()) {
					temp1 = conditioningString.substring(curPos);
				} else {
					temp1 = conditioningString.substring(curPos, curPos + 2);
				}
				if (temp1.trim().length() == 0) {
					curPos += 2;
					continue;
				}

				if (indChar == 'N') {
					cINTokens[i++] = INDIC_NOT;
				}

				// Only the first slot can hold a name. The name fills offsets 2-9 of the entry, so
				// after it curPos is at the start of the next entry.
				if (k == 0) {
					// Check for a conditioning name.
					curChar = conditioningString.charAt(curPos);
					if (curChar != ' ' && false == Character.isDigit(curChar)) {
						// A conditioning name: store its first character and
						// the seven characters that follow it.
						curPos++;
						cINTokens[i++] = COND_NAME;
						cINTokens[i++] = curChar;
						for (int z = 0; z < 7;) {
							cINTokens[i++] = conditioningString.charAt(curPos);
							curPos++;
							z++;
						}

						// We are done processing this indicator.
						break;
					}
				}

				int ind = -1;
				try {
					// The two characters must parse as an integer. A blank beside a single digit
					// fails, and the whole result becomes null.
					ind = Integer.parseInt(temp1);
				} catch (Exception e) {
					// Bad indicator string format.
					return null;
				}

				cINTokens[i++] = INDIC_START + ind;
				curPos += 2;
			}
		}

		if (i == 0) {
			return null;
		}

		int[] cITokens = new int[i];
		System.arraycopy(cINTokens, 0, cITokens, 0, i);
		return cITokens;
	}

	/**
	 * Get the conditioning string of the DDS statement.
	 * 
	 * @return the conditioning string.
	 */
	public String getConditioningString() {
		return (conditioning);
	}

	/**
	 * Get a representation of the keyword extracted from a DDS statement.
	 * 
	 * @return the keyword string.
	 */
	public String getKeywordString() {
		// This is valid only when getKeywordIndex() is not negative; -1 would index outside
		// allKeywords.
		return (allKeywords[keywordIndex]);
	}

	/**
	 * Get the keyword index into the array of all possible keywords.
	 * 
	 * @return the keyword array index.
	 */
	public int getKeywordIndex() {
		return keywordIndex;
	}

	/**
	 * Get the number of parameters in a parsed DDS statement.
	 * 
	 * @return the number of parameters.
	 */
	public int getNumberOfParameters() {
		return numParams;
	}

	/**
	 * Get the list of parameters in a parsed DDS statement all as string tokens.
	 * 
	 * @return the list of string parameter tokens.
	 */
	public List<String> getParametersAsStringTokens() {
		return paramsAsStringTokens;
	}

	/**
	 * Get the integer conditioning tokens for a DDS source line. See
	 * getConditioningAsIntTokens for more details.
	 * 
	 * @return the integer conditioning tokens or null if errors.
	 */
	public int[] getConditioningAsIntTokens() {
		return conditioningAsIntTokens;
	}

	/**
	 * Construct a DDS statement object.
	 * 
	 * @param conditioning the conditioning string of the statement.
	 * @param ddsStatement the input statement string to be parsed. The DDS
	 *                     statement has the form: DDSKEYWORD'\n'(arg0 arg1 ..
	 *                     argn)'\n' where each arg has the form 'a' (i.e. if it
	 *                     has spaces or parentheses in which case, they are broken
	 *                     up into a token vector) or it has internal simple
	 *                     parameter values like parm(42.41 'CTL I' 3).
	 * @param fixed        currently unused.
	 */
	DDSStatement(String conditioning, String ddsStatement, boolean fixed) {
		super();
		this.conditioning = conditioning;
		// The parse result is not checked. An unknown keyword still yields an object, with
		// keywordIndex set to -1.
		this.parseStatementString(ddsStatement);
		// This is null when the conditioning is blank or badly formed.
		this.conditioningAsIntTokens = DDSStatement.getConditioningAsIntTokens(conditioning);
	}
}
