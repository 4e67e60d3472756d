package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

/**
 * Matches strings against SQL LIKE patterns, or passes the match to a pluggable RegularExpression
 * class.
 */
public class RegEx {

	/**
	 * LIKE
	 * @param thisDatatype
	 * @param likeString
	 * @param regexStyle
	 * @param escape
	 * @return true if the value matches the pattern
	 */
	public static boolean like(IDatatype thisDatatype, String likeString, String regexStyle, String escape) {
		return like(thisDatatype.toText(), likeString, regexStyle, escape);
	}

	/**
	 * LIKE
	 * @param thisString
	 * @param likeString
	 * @param regexStyle
	 * @param escape
	 * @return true if the string matches the pattern
	 */
    public static boolean like(String thisString, String likeString, String regexStyle, String escape) {
        // "SQL" selects the built-in matcher below, just as a null style does.
        if (regexStyle != null && regexStyle.equalsIgnoreCase("SQL")) {
            regexStyle = null;
        }

        if (regexStyle != null) {
            // Load the correct regex engine class
            try {
	            RegularExpression re;
	            // A name with a dot is taken as a full class name; otherwise the upper-cased style
	            // is added to the RegularExpression class name.
	            if (regexStyle.indexOf('.') >= 0) {
		   	      re = (RegularExpression)Class.forName(regexStyle).newInstance();
	            } else {
		   	      re = (RegularExpression)Class.forName("com.welbenex.ecs.exec.RegularExpression"+regexStyle.toUpperCase()).newInstance();
	            }
                return re.like (thisString, likeString, escape);
            } catch (Exception e) {

            }
            // A class that cannot be loaded or created makes the match false rather than raising
            // an error.
            return false;
        }

        int thisStringLength = thisString.length();
        int likeStringLength = likeString.length();

        boolean hasEscape = false;
        char escapeChar = '\0';
        // Only the first character of escape is used; null or empty turns escaping off.
        if (escape != null && escape.length() > 0) {
            hasEscape = true;
            escapeChar = escape.charAt(0);
        }

        int reader = 0;
        char pattern = '\0';
        boolean foundPattern = false;

        // The loop moves through the subject string; the reader moves through the pattern and must
        // reach its end exactly.
        for (int i = 0; i < thisStringLength; i++ ) {
            // See the pattern
            if (reader >= likeStringLength) return false;
            pattern = likeString.charAt(reader);

            switch (pattern) {
                case '%':
                    // "%" tries each later copy of the next pattern character, matching the rest
                    // of the pattern from there, so "a%b" matches "abxb". A trailing "%" matches
                    // the rest.
                    // Each "_" among the "%" takes one character, as "%_" matches like "_%".
                    int skip = 0;
                    while (++reader < likeStringLength && (likeString.charAt(reader) == '%' || likeString.charAt(reader) == '_')) {
                        if (likeString.charAt(reader) == '_') skip++;
                    }
                    i += skip;
                    if (i > thisStringLength) return false;
                    if (reader < likeStringLength) {
                        int rest = reader;
                        pattern = likeString.charAt(reader);
                        if (hasEscape && pattern == escapeChar) {
                            if (++reader >= likeStringLength) return false;
                            pattern = likeString.charAt(reader);
                        }
                        foundPattern = false;
                        for (; i < thisStringLength; i++ ) {
                            if (thisString.charAt(i) == pattern && like(thisString.substring(i), likeString.substring(rest), null, escape)) {
                                foundPattern = true;
                                break;
                            }
                        }
                        return foundPattern;
                    } else {
                        return true;
                    }
                // "_" matches any single character.
                case '_':
                    break;
                default:
                    // The escaped character must match literally; a pattern ending in the escape
                    // character never matches.
                    if (hasEscape && pattern == escapeChar) {
                        // Skip the escape pattern
                        ++reader;
                        if (i >= thisStringLength || reader >= likeStringLength) return false;
                        pattern = likeString.charAt(reader);
                        if (pattern != thisString.charAt(i)) return false;
                    }
                    if (pattern != thisString.charAt(i)) return false;
                    break;
            }
            ++reader;
        }

        // With an empty subject the loop never runs, so only an empty pattern or one made only of
        // "%" matches.
        while (reader < likeStringLength && likeString.charAt(reader) == '%') reader++;
        if (reader == likeStringLength) return true;
        return false;
    }

    /**
     * LIKE
     * @param thisDatatype
     * @param likeString
     * @param regexStyle
     * @return true if the value matches the pattern
     */
    public static boolean like(IDatatype thisDatatype, String likeString, String regexStyle) {
        return like(thisDatatype.toText(), likeString, regexStyle);
    }

    /**
     * LIKE
     * @param thisString
     * @param likeString
     * @param regexStyle
     * @return true if the string matches the pattern
     */
    public static boolean like(String thisString, String likeString, String regexStyle) {
        return like(thisString, likeString, regexStyle, null);
    }

    /**
     * LIKE
     * @param thisDatatype
     * @param likeString
     * @return true if the value matches the pattern
     */
    public static boolean like(IDatatype thisDatatype, String likeString) {
        return like(thisDatatype.toText(), likeString);
    }

    /**
     * LIKE
     * @param thisString
     * @param likeString
     * @return true if the string matches the pattern
     */
    public static boolean like(String thisString, String likeString) {
        return like(thisString, likeString, null, null);
    }

}
