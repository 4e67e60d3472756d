package com.welbenex.etp.transaction.services;

/**
 * Maps between Java encoding names and CCSIDs.
 */
public class CodePage
{
	/**
	 * Column indexes into each CODE_PAGES row: the Java name is at index 0 and the CCSID is at
	 * index 1.
	 */
	private static final int JAVA = 0;
	private static final int CCSID = 1;
	/**
	 * Table to look-up the Java code page string (e.g "Cp1047") from a CCSID string (e.g "1047").
	 */
	private static final String[][] CODE_PAGES = {
			{ "8859_1", "819" }, // Latin-1
			{ "8859_2", "912" }, // Latin-2
			{ "8859_3", "913" }, // Latin-3
			{ "8859_4", "914" }, // Latin-4
			{ "8859_5", "915" }, // Latin/Cyrillic
			{ "8859_6", "1089" }, // Latin/Arabic
			{ "8859_7", "813" }, // Latin/Greek
			{ "8859_8", "916" }, // Latin/Hebrew
			{ "8859_9", "920" }, // Latin-5
			{ "Cp037", "037" }, // US/Canada EBCDIC
			{ "Cp273", "273" }, // Germany EBCDIC
			{ "Cp277", "277" }, // Norway EBCDIC
			{ "Cp278", "278" }, // Finland EBCDIC
			{ "Cp280", "280" }, // Italy EBCDIC
			{ "Cp284", "284" }, // Spain EBCDIC
			{ "Cp285", "285" }, // UK EBCDIC
			{ "Cp297", "297" }, // France EBCDIC
			{ "Cp420", "420" }, // Arabic
			{ "Cp424", "424" }, // Hebrew
			{ "Cp437", "437" }, // PC Code Page 437
			{ "Cp500", "500" }, // International EBCDIC
			{ "Cp737", "737" }, // PC Code Page 737
			{ "Cp775", "775" }, // PC Code Page 775
			{ "Cp838", "838" }, // Thailand
			{ "Cp850", "850" }, // PC Code Page 850
			{ "Cp852", "852" }, // PC Code Page 852
			{ "Cp855", "855" }, // PC Code Page 855
			{ "Cp856", "856" }, // Hebrew PC
			{ "Cp857", "857" }, // PC Code Page 857
			{ "Cp860", "860" }, // PC Code Page 860
			{ "Cp861", "861" }, // PC Code Page 861
			{ "Cp862", "862" }, // PC Code Page 862
			{ "Cp863", "863" }, // PC Code Page 863
			{ "Cp864", "864" }, // PC Code Page 864
			{ "Cp865", "865" }, // PC Code Page 865
			{ "Cp866", "866" }, // PC Code Page 866
			{ "Cp868", "868" }, // PC Code Page 868
			{ "Cp869", "869" }, // PC Code Page 869
			{ "Cp870", "870" }, // Europe EBCDIC
			{ "Cp871", "871" }, // Iceland EBCDIC
			{ "Cp874", "874" }, // PC Thailand
			{ "Cp875", "875" }, // Greek EBCDIC
			{ "Cp918", "918" }, // Pakistan EBCDIC
			{ "Cp921", "921" }, // Latvia, Lithuania
			{ "Cp922", "922" }, // Estonia
			{ "Cp930", "930" }, // Japan Katakana EBCDIC
			{ "Cp933", "933" }, // Korea EBCDIC
			{ "Cp935", "935" }, // PRC Simplified Chinese EBCDIC
			{ "Cp937", "937" }, // Taiwan Traditional Chinese EBCDIC
			{ "Cp939", "939" }, // Japan Latin EBCDIC
			{ "Cp942", "942" }, // Japanese PC
			{ "Cp948", "948" }, // Taiwan PC
			{ "Cp949", "949" }, // Korea
			{ "Cp950", "950" }, // Taiwan PC
			{ "Cp964", "964" }, // Taiwan PC
			{ "Cp970", "970" }, // Korea PC
			{ "Cp1006", "1006" }, // Arabic PC Code Page 1006
			{ "Cp1025", "1025" }, // Cyrillic EBCDIC
			{ "Cp1026", "1026" }, // Latin-5 EBCDIC
			{ "Cp1046", "1046" }, // PC Arabic Latin
			{ "Cp1097", "1097" }, // Iran Farsi
			{ "Cp1098", "1098" }, // Iran Arabic
			{ "Cp1112", "1112" }, // Latvia
			{ "Cp1122", "1122" }, // Estonia
			{ "Cp1123", "1123" }, // Ukraine
			{ "Cp1124", "1124" }, // Ukraine
			{ "Cp1250", "1250" }, // Windows Eastern European
			{ "Cp1251", "1251" }, // Windows Cyrillic
			{ "Cp1252", "1252" }, // Windows Western European
			{ "Cp1253", "1253" }, // Windows Greek
			{ "Cp1254", "1254" }, // Windows Turkish
			{ "Cp1255", "1255" }, // Windows Hebrew
			{ "Cp1256", "1256" }, // Windows Arabic
			{ "Cp1257", "1257" }, // Windows Baltic
			{ "Cp1258", "1258" }, // Windows Vietnamese
			{ "Cp1381", "1381" }, // PRC EUC
			{ "Cp1383", "1383" }, // China EUC
			{ "Cp33722", "33722" }, // Japanese EUC
			{ "JIS", "5052" }, // ISO 2022 JIS
			{ "JIS0208", "5052" }, // JIS
			{ "EUCJIS", "33722" }, // EUC JIS
			{ "SJIS", "932" }, // Shift-JIS
			{ "Big5", "950" }, // BIG5
			{ "CNS11643", "964" }, // EUC Traditional Chinese
			{ "GB2312", "1381" }, // EUC Simplified Chinese
			{ "KSC5601", "949" }, // Korean
			{ "MS874", "874" }, // Thailand Windows
			{ "K018_R", "Cyrillic" }, // KOI8-R
			{ "UTF8", "1208" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "Unicode", "13488" }, // UCS-2
	};

	/**
	 * Maps a CCSID to the corresponding Java encoding.
	 * 
	 * @param ccsid the CCSID as a string in decimal format
	 * @return the Java encoding, or provided CCSID, if the CCSID could not be mapped.
	 */
	public static final String getJavaCodePage(final String ccsid)
	{
		// A null CCSID maps to null rather than to a default encoding.
		if (ccsid == null)
			return (null);
		// This is a linear scan in table order, so when a CCSID appears in more than one row, the
		// earlier row wins. For example, "950" returns "Cp950" and never "Big5". Likewise "5052"
		// returns "JIS", "33722" returns "Cp33722" and "1381" returns "Cp1381". Later rows that
		// share a CCSID are unreachable through this lookup. Reordering the table changes the
		// result for these CCSIDs.
		final int jsonLength = CODE_PAGES.length;
		for (int i = 0; i < jsonLength; i++)
		{
			// Matching is an exact string compare. "037" matches but "37" does not, so callers
			// must pass the CCSID with the same leading zeros as the table.
			if (ccsid.equals(CODE_PAGES[i][CCSID]))
				return (CODE_PAGES[i][JAVA]);
		}
		// Unknown CCSIDs are returned unchanged, so the result may be the CCSID itself rather than
		// a Java encoding name. Callers cannot tell the two apart from the return value alone.
		return (ccsid);
	}
}
