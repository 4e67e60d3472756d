/*
 * Translates between four ways of naming a language held side by side in one table: a
 * one-character suffix, a three-letter code, a locale name such as en_US, and a readable
 * description. Each public method scans the table top to bottom and matches the input against two
 * columns. It returns another column from the first row that matches and has a non-null value
 * there. Input that matches nothing comes back unchanged, and null input returns null.
 */
package com.welbenex.etp.transaction.services;

public class NationalLanguage {
	/**
	 * Column indexes into each LOCALES row, shared by all four lookup methods.
	 */
	private static final int SUFFIX = 0;
	private static final int IBM = 1;
	private static final int ISO = 2;
	private static final int DESCRIPTION = 5;
	
	
	/**
	 * Each row holds suffix, three-letter code, locale name, character-set name, a numeric code
	 * and description, in that order. Suffixes run A to Z, then 1 to 9, then null; a null suffix
	 * never equals a string, so those rows are found only by code or locale name. Row order
	 * settles duplicates: locale names sh and sr each appear in two rows, and the earlier row wins
	 * whenever its target column is non-null.
	 */
	private static final String[][] LOCALES = {
		{"A","ENG","en_GB","iso-8859-1","819","UK English"},
		{"B","PTB","pt_BR","iso-8859-1","819","Brazillian Portuguese"},
		{"C","CHS","zh","gb2312","1381","Simplified Chinese"},
		{"D","DAN","da","iso-8859-1","819","Danish"},
		{"E","ENU","en_US","iso-8859-1","819","US English"},
		{"F","FRA","fr","iso-8859-1","819","French"},
		{"G","DEU","de","iso-8859-1","819","German"},
		{"H","KOR","ko","euc-kr","970","Korean"},
		{"I","ITA","it","iso-8859-1","819","Italian"},
		{"J","ISL","is","iso-8859-1","1149","Icelandic"},
		{"K","JPN","ja","euc-jp","5050","Japanese"},
		{"L","BGR","bg","windows-1251","1251","Bulgarian"},
		{"M","MKD","mk","windows-1257","1257","Macedonian"},
		{"N","NOR","no","iso-8859-1","819","Norwegian"},
		{"O","ELL","el","iso-8859-7","813","Greek"},
		{"P","PTG","pt","iso-8859-1","819","Portuguese"},
		{"Q","ARA","ar","iso-8859-6","1089","Arabic"},
		{"R","RUS","ru","windows-1251","1251","Russian"},
		{"S","ESP","es","iso-8859-1","819","Spanish"},
		{"T","CHT","zh_TW","big5","950","Traditional Chinese"},
		{"U","UKR","uk","windows-1251","1251","Ukrainian"},
		{"V","SVE","sv","iso-8859-1","819","Swedish"},
		{"W","FIN","fi","iso-8859-1","819","Finnish"},
		{"X","HEB","he","iso-8859-8","916","Hebrew"},
		{"Y","SHC","sh","iso-8859-2","912","Serbo-Croation (Cyrillic)"},
		{"Z","THA","th","iso-8559-11","838","Thai"},
		
		{"1","BEL","be","windows-1251","1251","Byellorussian"},
		{"2","CSY","cs","iso-8859-2","912","Czech"},
		{"3","HRV","hr","iso-8859-2","912","Croation"},
		{"4","HUN","hu","iso-8859-2","912","Hungarian"},
		{"5","PLK","pl","iso-8859-2","912","Polish"},
		{"6","ROM","ro","iso-8859-2","912","Romanian"},
		{"7","SHL","sh","iso-8859-1","819","Serbo-Croation (Latin)"},
		{"8","TRK","tr","iso-8859-9","920","Turkish"},
		{"9","NLD","nl","iso-8859-1","819","Dutch"},
	
		{null,"AFR","af","iso-8859-1","819","Afrikanns"},
		{null,"CAT","ca","iso-8859-1","819","Catalan"},
		{null,"DES","de_CH","iso-8859-1","819","Swiss German"},
		{null,"ENA","en_AU","iso-8859-1","819","Australian English"},
		{null,"ENP","en","iso-8859-1","819","English Upper Case"},
		{null,"FRB","fr_BE","iso-8859-1","819","Beligian French"},
		{null,"FRC","fr_CA","iso-8859-1","819","Canadian French"},
		{null,"FRS","fr_CH","iso-8859-1","819","Swiss French"},
		{null,"GAE","ga","iso-8859-1","819","Irish Gaelic"},
		{null,"ITS","it_CH","iso-8859-1","819","Swiss Italian"},
		{null,"NLB","nl_BE","iso-8859-1","819","Belgian Dutch - Flemish"},
		{null,"NON","nn","iso-8859-1","819","Norwegian - Nynorsk"},
		{null,"RMS","rm","iso-8859-1","819","Rhaeto - Romanic"},
		{null,"SKY","sk","iso-8859-2","912","Slovakian"},
		{null,"SLO","sl","iso-8859-2","912","Slovenian"},
		{null,"SRL","sr","windows-1250","1250","Serbian (Latin)"},
		{null,"SRB","sr","windows-1251","1251","Serbian (Cyrillic)"},
		{null,"SQI","sq","iso-8859-1","819","Albanian"},
		{null,"URD","ur","windows-1256","1256","Urdu"}
	};

	
	
	/**
	 * Maps a suffix or three-letter code to its locale name, e.g. "E" or "ENU" both give "en_US";
	 * "xx" matches no row and is returned as is.
	 */
	public static String iso(String locale) {
		if (locale == null) {
			return null;
		}
		String result = locale;
		int length = LOCALES.length;
		int i;
		for (i = 0; i < length; i++) {
			if (locale.equals(LOCALES[i][SUFFIX])) {
				result = LOCALES[i][ISO];
				// Breaking only on a non-null value lets a row with an empty target column fall
				// through to later rows.
				if (result != null) {
					break;
				}
			}
			if (locale.equals(LOCALES[i][IBM])) {
				result = LOCALES[i][ISO];
				if (result != null) {
					break;
				}
			}	
		}
		return (result != null ? result : locale);	
	}
	
	
	/**
	 * Maps a locale name or suffix to the three-letter code, e.g. "pt_BR" or "B" give "PTB", and
	 * "sh" gives "SHC" because the Cyrillic row comes before the Latin one.
	 */
	public static String transaction(String locale) {
		if (locale == null) {
			return null;
		}
		String result = locale;
		int length = LOCALES.length;
		int i;
		for (i = 0; i < length; i++) {
			if (locale.equals(LOCALES[i][ISO])) {
				result = LOCALES[i][IBM];
				if (result != null) {
					break;
				}
			}
			if (locale.equals(LOCALES[i][SUFFIX])) {
				result = LOCALES[i][IBM];
				if (result != null) {
					break;
				}
			}	
		}
		return (result != null ? result : locale);
	}

	
	/**
	 * Maps a locale name or three-letter code to the one-character suffix. For a row with a null
	 * suffix, such as "AFR", result becomes null and the loop runs on, and the final check then
	 * returns the input itself, so "AFR" gives "AFR".
	 */
	public static String suffix(String locale) {
		if (locale == null) {
			return null;
		}
		String result = locale;
		int length = LOCALES.length;
		int i;
		for (i = 0; i < length; i++) {
			if (locale.equals(LOCALES[i][ISO])) {
				result = LOCALES[i][SUFFIX];
				if (result != null) {
					break;
				}
			}
			if (locale.equals(LOCALES[i][IBM])) {
				result = LOCALES[i][SUFFIX];
				if (result != null) {
					break;
				}
			}	
		}
		return (result != null ? result : locale);
	}
	
	
	/**
	 * Maps a locale name or three-letter code to the description, e.g. "fr_CA" or "FRC" give
	 * "Canadian French"; a suffix such as "F" is not matched and comes back as "F".
	 */
	public static String description(String locale) {
		if (locale == null) {
			return null;
		}
		String result = locale;
		int length = LOCALES.length;
		int i;
		for (i = 0; i < length; i++) {
			if (locale.equals(LOCALES[i][ISO])) {
				result = LOCALES[i][DESCRIPTION];
				if (result != null) {
					break;
				}
			}
			if (locale.equals(LOCALES[i][IBM])) {
				result = LOCALES[i][DESCRIPTION];
				if (result != null) {
					break;
				}
			}	
		}
		return (result != null ? result : locale);
	}

}
