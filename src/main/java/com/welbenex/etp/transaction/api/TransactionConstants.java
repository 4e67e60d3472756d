/*
 * Defines integer and byte codes that other code passes around and compares by value. There is a
 * long table of named status and option codes, a supplementary facility table, bit-packed option
 * words for spool open and close, and small ordinal sets for trace levels, read modes, key kinds
 * and comparisons. Nothing here holds state or runs. Several names share one value and the tables
 * overlap, so a number only means something together with the field or parameter it was read from.
 * Spool options join a low-bit choice and higher single-bit flags with OR, and AND with a mask
 * splits them apart again.
 */
package com.welbenex.etp.transaction.api;

/**
 * Every field of an interface is implicitly public, static and final, and each one here is a
 * compile-time constant. A class that compiles against a name copies its number into its own
 * bytecode, so a changed value only reaches callers that are recompiled. An implementing class can
 * use the names unqualified, and a clash with its own fields must then be settled by qualifying
 * them.
 */
public interface TransactionConstants {

    /**
     * The values in the main table rise down the list but leave gaps, for example 28 between SHARE
     * and RECOVERABLE and 50 to 51 between NOEXCTL and ALTERABLE. A loop over a numeric range
     * would therefore meet integers that match no name, and so would a check that assumes every
     * integer in range is valid.
     */
    int ZERO =  0;
    /**
     * IGNORE and NOTAPPLIC both equal 1, and ZERO equals 0. A switch cannot list two of these
     * names as separate case labels, because a duplicate case value is a compile error. A lookup
     * from number back to name also has two answers for 1.
     */
    int IGNORE =  1;
    int NOTAPPLIC =  1;
    int BDAM =  2;
    int VSAM =  3;
    int REMOTE =  4;
    int ESDS =  5;
    int KSDS =  6;
    int RRDS =  7;
    int KEYED =  8;
    int NOTKEYED =  9;
    int BASE =  10;
    int PATH =  11;
    int FIXED =  12;
    int VARIABLE =  13;
    int UNDEFINED =  14;
    int NOTSUPPORTED =  15;
    int BLOCKED =  16;
    int UNBLOCKED =  17;
    int OPEN =  18;
    int CLOSED =  19;
    int OPENING =  20;
    int CLOSING =  21;
    int CLOSEREQUEST =  22;
    int ENABLED =  23;
    int DISABLED =  24;
    int DISABLING =  25;
    int OLD =  26;
    int SHARE =  27;
    int RECOVERABLE =  29;
    int NOTRECOVABLE =  30;
    int EMPTYREQ =  31;
    int NOEMPTYREQ =  32;
    int UNENABLED =  33;
    int UNENABLING =  34;
    int READABLE =  35;
    int NOTREADABLE =  36;
    int UPDATABLE =  37;
    int NOTUPDATABLE =  38;
    int BROWSABLE =  39;
    int NOTBROWSABLE =  40;
    int ADDABLE =  41;
    int NOTADDABLE =  42;
    int DELETABLE =  43;
    int NOTDELETABLE =  44;
    int HEX =  45;
    int DEC =  46;
    int BLK =  47;
    int EXCTL =  48;
    int NOEXCTL =  49;
    int ALTERABLE =  52;
    int NOTALTERABLE =  53;
    int LOG =  54;
    int NOLOG =  55;
    int CTRLABLE =  56;
    int NOTCTRLABLE =  57;
    int VTAM =  60;
    int BSAM =  61;
    int BTAM =  62;
    int BGAM =  63;
    int TCAM =  64;
    int TCAMSNA =  65;
    int CONSOLE =  66;
    int CREATE =  67;
    int NOCREATE =  68;
    int ACQUIRED =  69;
    int RELEASED =  70;
    int ACQUIRING =  71;
    int COLDACQ =  72;
    int INSERVICE =  73;
    int OUTSERVICE =  74;
    int ATI =  75;
    int NOATI =  76;
    int TTI =  77;
    int NOTTI =  78;
    int PAGEABLE =  79;
    int AUTOPAGEABLE =  80;
    int ALLOCATED =  81;
    int CONFFREE =  82;
    int CONFRECEIVE =  83;
    int CONFSEND =  84;
    int FREE =  85;
    int PENDFREE =  86;
    int PENDRECEIVE =  87;
    int RECEIVE =  88;
    int ROLLBACK =  89;
    int SEND =  90;
    int SYNCFREE =  91;
    int SYNCRECEIVE =  92;
    int SYNCSEND =  93;
    int FREEING =  94;
    int AVAILABLE =  95;
    int OBTAINING =  96;
    int NOTTABLE =  100;
    int CICSTABLE =  101;
    int USERTABLE =  102;
    int REMTABLE =  103;
    int PRIMARY =  110;
    int TAKEOVER =  111;
    int IRC =  121;
    int INDIRECT =  122;
    int XM =  123;
    int APPC =  124;
    int LU61 =  125;
    int PENDING =  126;
    int NOTPENDING =  127;
    int XOK =  143;
    int XNOTDONE =  144;
    int C =  149;
    int ASSEMBLER =  150;
    int COBOL =  151;
    int PLI =  152;
    /**
     * PL1 repeats the value of PLI, 152. Either spelling stores the same number, so code that
     * reads the value back cannot tell which name was used.
     */
    int PL1 =  152;
    int PROGRAM =  154;
    int MAP =  155;
    /**
     * MAPSET repeats MAP at 155. The supplementary facility table further down also gives T3284L
     * the value 155, so a bare 155 only makes sense with its context.
     */
    int MAPSET =  155;
    int PARTITIONSET =  156;
    int ANY =  158;
    int BELOW =  159;
    int PURGEABLE =  160;
    int NOTPURGEABLE =  161;
    int OLDCOPY =  162;
    int HOLD =  163;
    int NOHOLD =  164;
    int LPA =  165;
    int NOTLPA =  166;
    int NEWCOPY =  167;
    int PHASEIN =  168;
    int ALLCONN =  169;
    int AUTOCONN =  170;
    int NONAUTOCONN =  171;
    int GOINGOUT =  172;
    int SHARED =  173;
    int PRIVATE =  174;
    int SPRSTRACE =  175;
    int STANTRACE =  176;
    int SPECTRACE =  177;
    int DYNAMIC =  178;
    int STATIC =  179;
    int STARTUP =  180;
    int ACTIVE =  181;
    int FIRSTQUIESCE =  182;
    int FINALQUIESCE =  183;
    int SYSDUMP =  184;
    int NOSYSDUMP =  185;
    int TRANDUMP =  186;
    int NOTRANDUMP =  187;
    int SWITCH =  188;
    int BACKOUT =  192;
    int EXTSECURITY =  194;
    int NOSECURITY =  196;
    int SECURE =  194;
    int NOSECURE =  196;
    int ALTERNATE =  197;
    int DEFAULT =  198;
    int OFF =  200;
    int ON =  201;
    int RESSECNO =  202;
    int RESSECINT =  203;
    int RESSECYES =  204;
    int CMDSECNO =  205;
    int CMDSECYES =  207;
    int COMMIT =  208;
    int READBACK =  209;
    int EMPTY =  210;
    int NOTEMPTY =  211;
    int FULL =  212;
    int TERMINAL =  213;
    int NOTERMINAL =  214;
    int PHYSICAL =  215;
    int LOGICAL =  216;
    int EXTRA =  221;
    int INTRA =  222;
    int NOCTL =  223;
    int ASACTL =  224;
    int SWITCHING =  225;
    int INPUT =  226;
    int OUTPUT =  227;
    int DISPATCHABLE =  228;
    int RUNNING =  229;
    int SUSPENDED =  231;
    int TASK =  233;
    int TERM =  234;
    int DEST =  235;
    int PURGE =  236;
    int FORCEPURGE =  237;
    int MCHCTL =  241;
    int PRESETSEC =  242;
    int NOPRESETSEC =  243;
    int SIGNEDON =  244;
    int SIGNEDOFF =  245;
    int UOW =  246;
    /**
     * LUW shares 246 with UOW. Both names therefore land in the same branch of any comparison or
     * switch.
     */
    int LUW =  246;
    int AUXILIARY =  247;
    int MAIN =  248;
    int TAPE1 =  250;
    int TAPE2 =  251;
    int DISK1 =  252;
    int DISK2 =  253;
    int DISK2PAUSE =  254;
    int SMF =  255;
    int OPENOUTPUT =  257;
    int READY =  258;
    int NOTREADY =  259;
    int CURRENT =  260;
    int CLOSELEAVE =  261;
    int AUTOARCH =  262;
    int NOAUTOARCH =  263;
    int REVERTED =  264;
    int ADVANCE =  265;
    int COLDSTART =  266;
    int WARMSTART =  267;
    int EMERGENCY =  268;
    int LOGTERM =  269;
    int FINPUT =  270;
    int FOUTPUT =  271;
    int FOPEN =  272;
    int FCLOSE =  273;
    int OK =  274;
    int NOWRITE =  275;
    /**
     * READONLY is 275, the same as NOWRITE. A test for one of them also matches the other.
     */
    int READONLY =  275;
    int REMOVE =  276;
    int RECOVERED =  277;
    int NOSWITCH =  285;
    int SWITCHNEXT =  286;
    int SWITCHALL =  287;
    int SHUTDOWN =  288;
    int NOSHUTDOWN =  289;
    int RESET =  290;
    int ADD =  291;
    int DELETE =  292;
    int INTSTART =  310;
    int INTSTOP =  311;
    int AUXSTART =  312;
    int AUXPAUSE =  313;
    int AUXSTOP =  314;
    int GTFSTART =  317;
    int GTFSTOP =  318;
    int SYSTEMON =  319;
    int SYSTEMOFF =  320;
    int USERON =  321;
    int USEROFF =  322;
    int SINGLEON =  323;
    int SINGLEOFF =  324;
    int PERF =  330;
    int NOPERF =  331;
    int EXCEPT =  332;
    int NOEXCEPT =  333;
    int EVENT =  334;
    int NOEVENT =  335;
    int WAIT =  340;
    int NOWAIT =  341;
    int FORCE =  342;
    int IMMCLOSE =  350;
    int FORCECLOSE =  351;
    int IMMCLOSING =  352;
    int FORCECLOSING =  353;
    int FWDRECOVABLE =  354;
    int UNDETERMINED =  355;
    int NORMALBKOUT =  356;
    int FAILEDBKOUT =  357;
    int FAILINGBKOUT =  358;
    int INVALID =  359;
    int VALID =  360;
    int NOTFWDRCVBLE =  361;
    int EXITTRACE =  362;
    int NOEXITTRACE =  363;
    int ZCPTRACE =  364;
    int NOZCPTRACE =  365;
    int TCEXITALL =  366;
    int TCEXITSYSTEM =  367;
    int TCEXITNONE =  368;
    int TCEXITALLOFF =  369;
    int CEDF =  370;
    /**
     * MODEL shares 370 with CEDF, and SURROGATE, two lines down, shares 371 with NOCEDF. These are
     * pairs whose names are not alike, so the field that holds the value decides which reading
     * applies.
     */
    int MODEL =  370;
    int NOCEDF =  371;
    int SURROGATE =  371;
    int SESSION =  372;
    int APPCSINGLE =  373;
    int APPCPARALLEL =  374;
    int COBOLII =  375;
    int NOTINIT =  376;
    int LE370 =  377;
    int INACTIVE =  378;
    int CICSDATAKEY =  379;
    int USERDATAKEY =  380;
    int CICSEXECKEY =  381;
    int USEREXECKEY =  382;
    int DPLSUBSET =  383;
    int FULLAPI =  384;
    int FMHPARM =  385;
    int NOFMHPARM =  386;
    int OBOPERID =  387;
    int NOOBOPERID =  388;
    int APLKYBD =  391;
    int NOAPLKYBD =  392;
    int APLTEXT =  393;
    int NOAPLTEXT =  394;
    int AUDALARM =  395;
    int NOAUDALARM =  396;
    int BACKTRANS =  397;
    int NOBACKTRANS =  398;
    int COLOR =  399;
    int NOCOLOR =  400;
    int COPY =  401;
    int NOCOPY =  402;
    int DUALCASE =  403;
    int NODUALCASE =  404;
    int EXTENDEDDS =  405;
    int NOEXTENDEDDS =  406;
    int FORMFEED =  407;
    int NOFORMFEED =  408;
    int HFORM =  409;
    int NOHFORM =  410;
    int VFORM =  411;
    int NOVFORM =  412;
    int HILIGHT =  413;
    int NOHILIGHT =  414;
    int KATAKANA =  415;
    int NOKATAKANA =  416;
    int LIGHTPEN =  417;
    int NOLIGHTPEN =  418;
    int MSRCONTROL =  419;
    int NOMSRCONTROL =  420;
    int OBFORMAT =  421;
    int NOOBFORMAT =  422;
    int OUTLINE =  423;
    int NOOUTLINE =  424;
    int PARTITIONS =  425;
    int NOPARTITIONS =  426;
    int PRINTADAPT =  427;
    int NOPRINTADAPT =  428;
    int PROGSYMBOL =  429;
    int NOPROGSYMBOL =  430;
    int ALLQUERY =  431;
    int NOQUERY =  432;
    int COLDQUERY =  433;
    int SOSI =  434;
    int NOSOSI =  435;
    int TEXTKYBD =  436;
    int NOTEXTKYBD =  437;
    int TEXTPRINT =  438;
    int NOTEXTPRINT =  439;
    int VALIDATION =  440;
    int NOVALIDATION =  441;
    int RELREQ =  442;
    int NORELREQ =  443;
    int DISCREQ =  444;
    int NODISCREQ =  445;
    int ALTPRTCOPY =  446;
    int NOALTPRTCOPY =  447;
    int PRTCOPY =  448;
    int NOPRTCOPY =  449;
    int UCTRAN =  450;
    int NOUCTRAN =  451;
    int TRANIDONLY =  452;
    int NEWSESSION =  485;
    int OLDSESSION =  486;
    int NOSTSN =  487;
    int STSNSET =  488;
    int STSNTEST =  489;
    int EB =  490;
    int CD =  491;
    int MORE =  492;
    int LIC =  493;
    int RU =  494;
    int NOTCDEB =  495;
    int NONE =  496;
    int DEFRESP1 =  497;
    int DEFRESP2 =  498;
    int DEFRESP3 =  499;
    int NOALARM =  500;
    int ALARM =  501;
    int FMH =  502;
    int NOFMH =  503;
    int PROTECTED =  504;
    int UNPROTECTED =  505;
    int MDT =  506;
    int NOMDT =  507;
    int DATA =  508;
    int STSN =  509;
    int BEGINSESSION =  510;
    int TIMEOUT =  511;
    int INSTALLFAIL =  512;
    int DISCARDFAIL =  513;
    int SETFAIL =  514;
    int ACQFAIL =  515;
    int SESSIONLOST =  516;
    int SESSIONFAIL =  517;
    int CONVIDLE =  518;
    int ADDFAIL =  519;
    int DELETEFAIL =  520;
    int UNSOLDATA =  521;
    int NORMALRESP =  522;
    int EXCEPTRESP =  523;
    int ATTENTION =  524;
    int LUSTAT =  525;
    int CANCEL =  526;
    int RTR =  527;
    int DEFRESP1OR2 =  528;
    int POSITIVE =  529;
    int NEGATIVE =  530;
    int NOMSGJRNL =  531;
    int INOUT =  532;
    int T3278M2 =  533;
    int T3278M3 =  534;
    int T3278M4 =  535;
    int T3278M5 =  536;
    int T3279M2 =  537;
    int T3279M3 =  538;
    int T3279M4 =  539;
    int T3279M5 =  540;
    int LUP =  541;
    int FORMATTED =  542;
    int DATASTREAM =  543;
    int LOSE =  544;
    int WIN =  545;
    int NOTINBOUND =  546;
    int INBOUND =  547;
    int RELEASING =  549;
    int INSTALLED =  550;
    int NOTINSTALLED =  551;
    int TPS55M2 =  552;
    int TPS55M3 =  553;
    int TPS55M4 =  554;
    int TPS55M5 =  555;
    int NOCONV =  556;
    int PENDSTSN =  557;
    int PENDBEGIN =  558;
    int APPLICATION =  559;
    int PENDDATA =  560;
    int PENDSTART =  561;
    int PENDRELEASE =  562;
    int RELEASE =  563;
    int PENDUNSOL =  564;
    int PENDPASS =  565;
    int CONVERSE =  600;
    int NOCONVERSE =  601;
    int SYNCPOINT =  602;
    int NOSYNCPOINT =  603;
    int GMT =  604;
    int LOCAL =  605;
    int FORMATEDF =  606;
    int NOFORMATEDF =  607;
    int NOTASKSTART =  608;
    int STARTED =  609;
    int STOPPED =  610;
    int TASKSTART =  611;
    int BUSY =  612;
    int NOTBUSY =  613;
    int SCS =  614;
    int DS3270 =  615;
    int ASCII7 =  616;
    int ASCII8 =  617;
    int AUTOSTART =  618;
    int INDOUBT =  620;
    int INFLIGHT =  621;
    int WAITFORGET =  622;
    int CONTROLSHUT =  623;
    int CANCELLED =  624;
    int FIRSTINIT =  625;
    int SECONDINIT =  626;
    int THIRDINIT =  627;
    int INITCOMPLETE =  628;
    int STANDBY =  629;
    int AUTOACTIVE =  630;
    int AUTOINACTIVE =  631;
    int CTLGALL =  632;
    int CTLGMODIFY =  633;
    int CTLGNONE =  634;
    int START =  635;
    int POST =  636;
    int DELAY =  637;
    int ROUTE =  638;
    int CLEAR =  640;
    int NOCLEAR =  641;
    int USER =  642;
    int SYSTEM =  643;
    int SHUTENABLED =  644;
    int SHUTDISABLED =  645;
    int EXCI =  650;
    int GENERIC =  651;
    int SPECIFIC =  652;
    int SYSCONNECT =  653;
    int NOSYSCONNECT =  654;
    int FORCECANCEL =  655;
    int NOISOLATE =  657;
    int ISOLATE =  658;
    int NOTDEFINED =  659;
    int CICS =  660;
    int NONCICS =  661;
    int SUBSPACE =  663;
    int BASESPACE =  664;
    int XCF =  665;
    int REQUIRED =  666;
    int NOTREQUIRED =  667;
    int SOS =  668;
    int NOTSOS =  669;
    int REGISTERED =  670;
    int UNREGISTERED =  671;
    int UNAVAILABLE =  672;
    int CMDPROT =  673;
    int NOCMDPROT =  674;
    int RELATED =  675;
    int REGERROR =  677;
    int DEREGISTERED =  678;
    int DEREGERROR =  679;
    int REENTPROT =  680;
    int NOREENTPROT =  681;
    int SOSBELOW =  682;
    int SOSABOVE =  683;
    int DAE =  684;
    int NODAE =  685;
    int CONNECTED =  690;
    int NOTCONNECTED =  691;
    int SPI =  693;
    int NOSPI =  694;
    int NORECOVDATA =  700;
    int RECOVDATA =  701;
    int RESYNC =  702;
    int UNCONNECTED =  703;
    int IMMQUIESCED =  706;
    int QUIESCED =  707;
    int QUIESCING =  708;
    int UNQUIESCED =  709;
    int NOLOSTLOCKS =  710;
    int NORETAINED =  711;
    int RECOVERLOCKS =  712;
    int REMLOSTLOCKS =  713;
    int RESETLOCKS =  714;
    int RETAINED =  715;
    int RETRY =  716;
    int RLS =  720;
    int NOTRLS =  721;
    int UNCOMMITTED =  722;
    int CONSISTENT =  723;
    int REPEATABLE =  724;
    int RLSACTIVE =  730;
    int RLSINACTIVE =  731;
    int VRRDS =  732;
    int REMSESSION =  740;
    int EXECENQ =  751;
    int EXECENQADDR =  752;
    int OWNER =  753;
    int WAITER =  754;
    int CONNECTION =  755;
    int DATASET =  756;
    int HEURCOMMIT =  757;
    int HEURBACKOUT =  758;
    int RLSSERVER =  761;
    int SHUNTED =  762;
    int WAITCOMMIT =  763;
    int WAITING =  765;
    int WAITRMI =  766;
    int TDQ =  767;
    int TSQ =  768;
    int COORDINATOR =  770;
    int RMI =  771;
    int STARTING =  772;
    int SUBORDINATE =  773;
    int NRS =  774;
    int MVS =  780;
    int DUMMY =  781;
    int FAILED =  782;
    int FLUSH =  783;
    int NOSYSLOG =  784;
    int SYSLOG =  785;
    int COLD =  788;
    int INITIAL =  789;
    int ENDAFFINITY =  790;
    int CACHE =  791;
    int COMMITFAIL =  792;
    int DATASETFULL =  793;
    int DEADLOCK =  794;
    int DELEXITERROR =  795;
    int INDEXRECFULL =  796;
    int IOERROR =  797;
    int OPENERROR =  798;
    int RLSGONE =  799;
    int BACKUPNONBWO =  800;
    int SKIP =  810;
    int REWIND =  811;
    /**
     * LEAVE is 811, the same as REWIND. REREAD follows at 812, so these three names cover only two
     * distinct numbers.
     */
    int LEAVE =  811;
    int REREAD =  812;
    int MOD =  813;
    int QUEUE =  814;
    int REJECT =  815;
    int IGNORERR =  816;
    int UNATTEMPTED =  820;
    int RRCOMMITFAIL =  830;
    int RRINDOUBT =  831;
    int LCKSTRUCFULL =  832;
    int CFTABLE =  833;
    int LOAD =  834;
    int NOLOAD =  835;
    int CONTENTION =  836;
    int LOCKING =  837;
    int ABEND =  900;
    int CGROUP =  902;
    int CONNECT =  903;
    int CONNECTING =  904;
    int CSIGN =  905;
    int CTERM =  906;
    int CTX =  907;
    int COPID =  908;
    int CUSERID =  909;
    int DISCONNING =  910;
    int EQUAL =  911;
    int EXIT =  912;
    int GROUP =  913;
    int HIGH =  914;
    int LOW =  915;
    int NOCONNECT =  916;
    int NOEXIT =  917;
    int NORELEASE =  918;
    int NOROLLBACK =  919;
    int NOTWAIT =  920;
    int N906D =  921;
    int POOL =  922;
    int REBUILD =  923;
    int RECONNECT =  924;
    int SIGN =  925;
    int SQLCODE =  926;
    int TWAIT =  927;
    int TXID =  928;
    int TX =  929;
    int USERID =  930;
    int N906 =  931;
    int TPOOL =  932;
    int OPID =  933;
    int NOTFIRED =  1000;
    int FIRED =  1001;
    int ACTIVITY =  1002;
    int COMPOSITE =  1003;
    int TIMER =  1004;
    int AND =  1005;
    int OR =  1006;
    int PROCESS =  1010;
    int NOUSER =  1011;
    int EVENTFAIL =  1012;
    int FORCED =  1013;
    int INCOMPLETE =  1014;
    int UNEXPECTED =  1015;
    int NORMAL =  1016;
    int EXPIRED =  1017;
    int UNEXPIRED =  1018;
    int NOTDYNAMIC =  1021;
    int NOTROUTABLE =  1022;
    int ROUTABLE =  1023;
    int DORMANT =  1024;
    int CANCELLING =  1025;
    int COMPLETE =  1026;
    int NOTSUSPENDED =  1027;
    int SSL =  1030;
    int NOSSL =  1031;
    int CLIENTAUTH =  1032;
    int HTTPYES =  1033;
    int HTTPNO =  1034;
    int APPEND =  1036;
    int NOAPPEND =  1037;
    int BINARY =  1038;
    int EBCDIC =  1039;
    int QUASIRENT =  1050;
    int THREADSAFE =  1051;
    int BASEAPI =  1052;
    int OPENAPI =  1053;
    int NOFORCE =  1054;
    int CKOPEN =  1055;
    int UKOPEN =  1056;
    int QR =  1057;
    int INTERNAL =  1058;
    int NOAUTO =  1071;
    int PROGAUTO =  1072;
    int FULLAUTO =  1073;
    int JVM =  1080;
    int NOJVM =  1081;
    int DEBUG =  1082;
    int NODEBUG =  1083;
    int NONLE370 =  1084;
    /**
     * HTTP at 2000 and NONHTTP at 2001 are the highest values in the main table. A check on the
     * upper bound of main-table codes has to allow up to 2001.
     */
    int HTTP =  2000;
    int NONHTTP =  2001;

    /* Supplementary FACILITY equates */

    int T7770 =  1;
    /**
     * The supplementary facility values, which start with T7770 above, restart at 1 and overlap
     * the main table. For example, T7770 equals IGNORE at 1 and T3284L equals MAP at 155. A
     * facility value must therefore never be matched against main-table names. Within this group
     * the values rise without repeats, but they leave wide gaps, such as 80 to 128.
     */
    int SYSTEM7 =  2;
    int TCONSOLE =  8;
    int SEQDISK =  18;
    int MAGTAPE =  20;
    int CDRDLPRT =  24;
    int HARDCOPY =  32;
    int TWX3335 =  33;
    int TELETYPE =  34;
    int T1050 =  36;
    int T2740 =  40;
    int T2741COR =  42;
    int T2741BCD =  43;
    int VIDEOTERM =  64;
    int T2260L =  65;
    int T2260R =  72;
    int T1053 =  74;
    int T2265 =  76;
    int TTCAM =  80;
    int BISYNCH =  128;
    int T2770 =  130;
    int T2780 =  132;
    int T3780 =  133;
    int T2980 =  134;
    int T3735 =  136;
    int T3740 =  137;
    int T3600BI =  138;
    int T3277R =  145;
    int T3275R =  146;
    int T3284R =  147;
    int T3286R =  148;
    int T3277L =  153;
    int T3284L =  155;
    int T3286L =  156;
    int BIPROG =  160;
    int SYSTEM3 =  161;
    int SYS370 =  164;
    int SYS7BSCA =  166;
    int SDLC =  176;
    int T3601 =  177;
    int T3614 =  178;
    int T3790 =  180;
    int T3790UP =  181;
    int T3790SCSP =  182;
    int T3650PIPE =  184;
    int T3653HOST =  185;
    int T3650ATT =  186;
    int T3650USER =  187;
    int CONTNLU =  189;
    int INTACTLU =  190;
    int BATCHLU =  191;
    int LUTYPE6 =  192;
    int LUTYPE4 =  193;
    int RESSYS =  208;
    int ISCMMCONV =  209;
    int LUCMODGRP =  210;
    int LUCSESS =  211;


    /* SPOOL OPEN OPTIONS */

    /***** Job characteristics (bits 0 to 2): *****/
    /**
     * No control character in output
     */
    int SPOOL_OPEN_NOCC = 0;
    /**
     * ASA standard print control characters in output
     */
    int SPOOL_OPEN_ASA = 1;
    /**
     * IBM modified ASA characters in output
     */
    int SPOOL_OPEN_MCC = 2;
    /**
     * Control characters are recorded in the JCL. Allows reading of JCL
     */
    int SPOOL_OPEN_JCL = 3;
    /**
     * SNA SCS control characters - only the end of page indicator is permitted.
     * Lines beyond the end of page will be discarded. The PRESET SECURITY value
     * used is the default (unless SIGNON has been issued)
     */
    int SPOOL_OPEN_SCS = 4;
    /**
     * SNA 3270 data stream - only the end of page indicator is permitted.
     * Lines beyond the end of page will be discarded. The PRESET SECURITY value
     * used is the default (unless SIGNON has been issued)
     */
    int SPOOL_OPEN_T3270 = 5;
    /**
     * SNA MAP DATA control characters - only the end of page indicator is permitted.
     * Lines beyond the end of page will be discarded. The PRESET SECURITY value
     * used is the default (unless SIGNON has been issued)
     */
    int SPOOL_OPEN_MAP = 6;
    /**
     * Host transparent text, using VTAM SNABTAM access method, Lines beyond the end of page
     * will be discarded. The PRESET SECURITY value used is the default (unless the transaction
     * has issued a SIGNON or RACE). This attribute is only valid for sequential access.
     */
    int SPOOL_OPEN_ESC = 7;

    /**
     * The job characteristic takes values 0 to 7 in bits 0 to 2. This mask is 7, so options &
     * SPOOL_OPEN_MASK recovers it. Every request flag below is a single bit from 1 << 4 (16) to 1
     * << 10 (1024), so no flag touches the masked bits, and no constant uses bit 3. For example,
     * SPOOL_OPEN_ASA | SPOOL_OPEN_OUTPUT is 1 | 32 = 33, and 33 & 7 gives 1, which is ASA.
     * SPOOL_OPEN_DEFAULT is 0, so an options word of 0 reads as NOCC with no request flags.
     */
    int SPOOL_OPEN_MASK = 7;

    /**
     * In all cases dynamic allocation is indicated.
     */
    int SPOOL_OPEN_DEFAULT = 0;
    /***** Request type (bits 4 to 7, bits set singly): *****/
    /**
     * Open for read
     */
    int SPOOL_OPEN_INPUT = 1 << 4;
    /**
     * Open for write - use SCS format
     */
    int SPOOL_OPEN_OUTPUT = 1 << 5;
    /**
     * System spool records, this request only applicable in an APPC environment
     */
    int SPOOL_OPEN_REPORT = 1 << 6;
    /**
     * System spool records, this request only applicable in an APPC environment
     */
    int SPOOL_OPEN_LOG = 1 << 7;
    /**
     * Request system to number each page of output, this request only applicable in a APPC environment
     */
    int SPOOL_OPEN_NUMBER_HEAD = 1 << 8;
    /**
     * Request system to append end-of-page number to output, this request only applicable in a APPC environment
     */
    int SPOOL_OPEN_NUMBER_FOOT = 1 << 9;
    /**
     * Request system to prepend date and time to output, this request only applicable in a APPC environment
     */
    int SPOOL_OPEN_DATETIME = 1 << 10;

    /* SPOOL CLOSE OPTIONS */
    /***** Output disposition (bits 0 and 1): *****/
    /**
     * Hold for printing
     */
    int SPOOL_CLOSE_HOLD_FOR_PRINTING = 3;
    /**
     * Delete after printing
     */
    int SPOOL_CLOSE_DELETE_AFTER_PRINTING = 2;
    /**
     * Delete after printing
     */
    int SPOOL_CLOSE_D = 2;
    /**
     * Hold for printing
     */
    int SPOOL_CLOSE_H = 3;
    /**
     * Delete after reading
     */
    int SPOOL_CLOSE_K = 0;
    /**
     * Leave for reading
     */
    int SPOOL_CLOSE_L = 1;

    /**
     * The default disposition is 2, the same as SPOOL_CLOSE_D and
     * SPOOL_CLOSE_DELETE_AFTER_PRINTING. The disposition sits in bits 0 and 1, with values 0 to 3.
     * No mask constant exists for it, so options & 3 extracts it. The REPORT and LOG flags are 64
     * and 128 and lie clear of those bits. For example, SPOOL_CLOSE_H | SPOOL_CLOSE_LOG is 3 | 128
     * = 131, and 131 & 3 gives back 3. OR-ing two dispositions together merges their bits, so only
     * one should be set.
     */
    int SPOOL_CLOSE_DEFAULT = 2;

    /***** Request type (bits 6 and 7, bits set singly): *****/
    /**
     * Report
     */
    int SPOOL_CLOSE_REPORT = 1 << 6;
    /**
     * Log
     */
    int SPOOL_CLOSE_LOG = 1 << 7;


    /**
     * The trace values 0 to 3 are consecutive ordinals, not bit flags. TRACE_SINGLE is 0 and would
     * vanish under OR, so one variable holds exactly one of them.
     */
    int TRACE_SINGLE = 0;
    int TRACE_USER = 1;
    int TRACE_EI = 2;
    int TRACE_SYSTEM = 3;


    /**
     * Each FCI flag from FCI_TERMINAL (0x01) to FCI_AID (0x10) is a single distinct bit, so flags
     * combine with OR and are tested with AND. In Java, OR on two bytes yields an int, so the
     * result needs a (byte) cast before it goes back into a byte. FCI_NONE, with no bits set, is
     * the empty combination.
     */
    byte FCI_NONE = 0x00;
    byte FCI_TERMINAL = 0x01;
    byte FCI_KCP_MACRO = 0x02;
    byte FCI_INTERVAL_CONTROL = 0x04;
    byte FCI_DESTINATION_CONTROL = 0x08;
    byte FCI_AID = 0x10;
    /**
     * As a byte, -32 has the bit pattern 1110 0000, which covers bits 5 to 7 and none of the
     * single-bit flags above. The literal 0xE0 is 224, which does not fit in a byte, so the value
     * is written as a cast of -32. When flags & FCI_RESERVED is tested against 0, sign extension
     * on promotion to int gives the same answer as the unsigned byte would.
     */
    byte FCI_RESERVED = (byte) -32;


    /**
     * The read modes run from 1 to 4, so an int field left at Java's default of 0 matches none of
     * them.
     */
    int READ_MODE_UNCOMMITTED = 1;
    int READ_MODE_CONSISTENT = 2;
    int READ_MODE_REPEATABLE = 3;
    int READ_MODE_UPDATE = 4;

    /**
     * READ_MODE_UNSPECIFIED equals READ_MODE_UNCOMMITTED at 1. A caller that passes "unspecified"
     * gets exactly the same handling as an explicit uncommitted read.
     */
    int READ_MODE_UNSPECIFIED = 1;

    /**
     * The key kinds are 1 to 4, and KEY_UNSPECIFIED is 0, distinct from all of them. An int field
     * that was never assigned therefore already reads as unspecified.
     */
    int KEY_RELATIVE_BYTE_ADDRESS = 1;
    int KEY_RELATIVE_RECORD_NUMBER = 2;
    int KEY_DEBLOCK_BY_KEY = 3;
    int KEY_DEBLOCK_BY_RECORD = 4;
    int KEY_UNSPECIFIED = 0;

    /**
     * The comparison codes are symmetric around COMPARE_EQ. The sign gives the direction, and the
     * magnitude 2 marks a strict comparison. Negating a code gives the code for the operands
     * swapped: -COMPARE_LT is 2, which is COMPARE_GT, and -COMPARE_LE is 1, which is COMPARE_GE.
     * Integer.signum would turn LT and LE into the same -1 and lose the strictness.
     */
    int COMPARE_LT = -2;
    int COMPARE_LE = -1;
    int COMPARE_EQ = 0;
    int COMPARE_GE = 1;
    int COMPARE_GT = 2;


}
