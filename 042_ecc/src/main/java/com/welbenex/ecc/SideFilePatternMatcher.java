package com.welbenex.ecc;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class SideFilePatternMatcher {

    public static class PatternEntry {
        public final String prefix;
        public final Pattern regex;
        public final String cn;
        public final String racfPattern;
        public final String comment;

        public PatternEntry(String prefix, String regexStr, String cn, String racfPattern, String comment) {
            this.prefix = prefix;
            // An empty or absent regex is stored as null. Regex mode rejects such entries at load
            // time, so a null regex is only possible for files loaded in custom mode.
            this.regex = regexStr != null && !regexStr.isEmpty() ? Pattern.compile(regexStr) : null;
            this.cn = cn;
            this.racfPattern = racfPattern;
            this.comment = comment != null && !comment.isEmpty() ? comment : null;
        }

        @Override
        public String toString() {
            if (comment != null) {
                return String.format("PatternEntry{prefix='%s', racf='%s', cn='%s', comment='%s'}",
                        prefix, racfPattern, cn, comment);
            }
            return String.format("PatternEntry{prefix='%s', racf='%s', cn='%s'}",
                    prefix, racfPattern, cn);
        }
    }

    private static List<PatternEntry> patterns = null;
    private static boolean useRegex = false;

    /**
     * Load JSON side file containing pattern mappings
     *
     * @param sideFilePath Path to JSON file
     * @param useRegexMode true to use regex matching, false for custom matching
     * @throws IOException if file cannot be read
     */
    public static void loadSideFile(String sideFilePath, boolean useRegexMode) throws IOException {
        // Bytes are decoded with the platform default charset.
        String jsonContent = new String(Files.readAllBytes(Paths.get(sideFilePath)));

        try (JsonReader reader = Json.createReader(new StringReader(jsonContent))) {
            JsonArray mappingsArray = reader.readArray();

            // The list and the mode are replaced together, so a reload switches both the patterns
            // and the matching mode.
            List<PatternEntry> newPatterns = new ArrayList<>();

            for (int i = 0; i < mappingsArray.size(); i++) {
                JsonObject obj = mappingsArray.getJsonObject(i);

                // getString without a default throws if the key is absent or not a string, so
                // prefix and cn are required in every entry.
                String prefix = obj.getString("prefix");
                String regex = obj.getString("regex", "");
                String cn = obj.getString("cn");
                // A missing racfPattern falls back to the CN, so in custom mode the CN itself is
                // used as the wildcard pattern.
                String racfPattern = obj.getString("racfPattern", cn);  // Default to CN
                String comment = obj.getString("comment", "");

                // Validate required fields
                if (useRegexMode && (regex == null || regex.isEmpty())) {
                    // Regex mode needs a regex in every entry. One missing regex fails the whole
                    // load with the entry's CN in the message.
                    throw new IOException("Regex mode enabled but pattern entry missing regex field: " + cn);
                }

                newPatterns.add(new PatternEntry(prefix, regex, cn, racfPattern, comment));
            }

            // Sort by longest prefix first
            Collections.sort(newPatterns, new Comparator<PatternEntry>() {
                @Override
                public int compare(PatternEntry p1, PatternEntry p2) {
                    // Longest prefix sorts first, so a first-match lookup prefers the most
                    // specific prefix. Collections.sort is stable, so entries with equal prefix
                    // lengths keep their order from the file.
                    return Integer.compare(p2.prefix.length(), p1.prefix.length());
                }
            });

            patterns = newPatterns;
            useRegex = useRegexMode;

            String mode = useRegexMode ? "regex" : "custom";
            System.out.println("Loaded " + patterns.size() + " pattern(s) from side file (" + mode + " mode)");
        }
    }

    /**
     * Load JSON side file containing pattern mappings (defaults to custom mode)
     */
    public static void loadSideFile(String sideFilePath) throws IOException {
        loadSideFile(sideFilePath, false);
    }

    /**
     * Custom wildcard matching
     * * matches zero or more characters (but not past a dot)
     * ** matches any characters including dots
     * % matches exactly one character (not a dot)
     */
    private static boolean customMatch(String str, String pattern) {
        int sPos = 0;
        int pPos = 0;

        while (pPos < pattern.length()) {
            // Handle "**" wildcard (matches any characters including dots)
            if (pPos < pattern.length() - 1 && pattern.charAt(pPos) == '*' && pattern.charAt(pPos + 1) == '*') {
                pPos += 2;  // Skip the ** in pattern

                // ** at end of pattern matches everything
                if (pPos >= pattern.length()) {
                    return true;
                }

                // Try matching rest of pattern at each remaining position in string
                String rest = pattern.substring(pPos);
                String strRest = str.substring(sPos);

                // Pattern after ** starts with a dot
                if (rest.startsWith(".")) {
                    // Every split point is tried, including the empty remainder. This lets
                    // "A.**.B" match "A.X.Y.B" by letting ** swallow "X.Y".
                    for (int trySPos = 0; trySPos <= strRest.length(); trySPos++) {
                        if (customMatch(strRest.substring(trySPos), rest)) {
                            return true;
                        }
                    }
                    return false;
                }

                // Standard backtracking for other cases
                for (int trySPos = 0; trySPos <= strRest.length(); trySPos++) {
                    if (customMatch(strRest.substring(trySPos), rest)) {
                        return true;
                    }
                }
                return false;
            }

            // Handle "%" wildcard (each % matches exactly one character, but no dots)
            if (pattern.charAt(pPos) == '%') {
                // Count consecutive %s
                int count = 0;
                while (pPos < pattern.length() && pattern.charAt(pPos) == '%') {
                    count++;
                    pPos++;
                }

                // Must match exactly one character per %
                if (sPos + count > str.length()) {
                    return false;
                }

                // Check each character: must not be a dot
                for (int i = 0; i < count; i++) {
                    if (str.charAt(sPos + i) == '.') {
                        return false;  // Don't match dots
                    }
                }

                sPos += count;
                continue;
            }

            // Handle "*" wildcard (matches zero or more characters, but not dots)
            if (pattern.charAt(pPos) == '*') {
                pPos++;

                // If * is at end, match rest of string up to next dot or end
                if (pPos >= pattern.length()) {
                    // A trailing * stops at the next dot rather than the end of the string. The
                    // final length check then fails, so "A.*" matches "A.B" but not "A.B.C".
                    while (sPos < str.length() && str.charAt(sPos) != '.') {
                        sPos++;
                    }
                    continue;
                }

                // Get the character after *
                char nextPatternChar = pattern.charAt(pPos);

                // If * is followed by a literal dot, handle specially
                if (nextPatternChar == '.') {
                    // Just match zero or more characters up to the next dot or end
                    while (sPos < str.length() && str.charAt(sPos) != '.') {
                        sPos++;
                    }
                    continue;
                }

                // For other cases, do normal backtracking but don't cross dots
                while (sPos < str.length()) {
                    // Can't cross a dot
                    if (str.charAt(sPos) == '.') {
                        break;
                    }

                    // Only positions holding the pattern's next character (any position when it is
                    // %) are tried as the start of the rest. The scan ends at the first dot,
                    // because * may not span qualifiers.
                    if (nextPatternChar == '%' || str.charAt(sPos) == nextPatternChar) {
                        if (customMatch(str.substring(sPos), pattern.substring(pPos))) {
                            return true;
                        }
                    }
                    sPos++;
                }

                // No split inside the current qualifier worked, so the pattern cannot match.
                return false;
            }

            // Regular character matching
            if (sPos < str.length() && pattern.charAt(pPos) == str.charAt(sPos)) {
                pPos++;
                sPos++;
                continue;
            }

            return false;
        }

        // Reaching the end of the pattern is only a match when the string is used up too. For
        // example, "AB" against "ABC" fails.
        return sPos == str.length();
    }
    /**
     * Find matching CN from JSON side file for given dataset name
     * Patterns are tried longest prefix first
     *
     * @param datasetName Dataset name to match
     * @param returnAllMatches true to return all CN matches, false to return the first match only
     * @return List of matching CN values (empty if no match)
     */
    public static List<String> findMatchingPattern(String datasetName, boolean returnAllMatches) {
        // Lookups before any load, or after clear(), fail instead of returning an empty list.
        if (patterns == null) {
            throw new IllegalStateException("Side file not loaded. Call loadSideFile() first.");
        }

        List<String> matchingCNs = new ArrayList<>();
        String dsUpper = datasetName.toUpperCase();

        for (PatternEntry entry : patterns) {
            // Check prefix first (fast rejection)
            if (!dsUpper.startsWith(entry.prefix.toUpperCase())) {
                continue;
            }

            // Match using regex or custom mode
            boolean matches = false;
            if (useRegex) {
                // matches() must cover the whole uppercased name; a match on only part of the name
                // does not count.
                if (entry.regex != null && entry.regex.matcher(dsUpper).matches()) {
                    matches = true;
                }
            } else {
                // Custom matching using RACF pattern
                if (customMatch(dsUpper, entry.racfPattern.toUpperCase())) {
                    matches = true;
                }
            }

            if (matches) {
                // CNs are collected in sorted pattern order, longest prefix first.
                matchingCNs.add(entry.cn);
                if (!returnAllMatches) {
                    break;  // Return first match only
                }
            }
        }

        return matchingCNs;
    }

    /**
     * Find matching CN from JSON side file for given dataset name (first match only)
     */
    public static List<String> findMatchingPattern(String datasetName) {
        return findMatchingPattern(datasetName, false);
    }

    /**
     * Backward-compatible method name
     * @deprecated Use findMatchingPattern() instead
     */
    @Deprecated
    public static List<String> findMatchingPatterns(String datasetName, boolean returnAllMatches) {
        return findMatchingPattern(datasetName, returnAllMatches);
    }

    /**
     * Backward-compatible method for single CN return
     * @deprecated Use findMatchingPattern() instead
     */
    @Deprecated
    public static String findFirstMatchingPattern(String datasetName) {
        List<String> matches = findMatchingPattern(datasetName, false);
        // Returns null when nothing matches, not an empty string.
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Get all matching patterns (with full metadata)
     */
    public static List<PatternEntry> findMatchingPatternsDetailed(String datasetName) {
        if (patterns == null) {
            throw new IllegalStateException("Side file not loaded. Call loadSideFile() first.");
        }

        // All matching entries are returned in sorted order, with no first-match cutoff, and each
        // keeps its full metadata.
        List<PatternEntry> matchingPatterns = new ArrayList<>();
        String dsUpper = datasetName.toUpperCase();

        for (PatternEntry entry : patterns) {
            if (!dsUpper.startsWith(entry.prefix.toUpperCase())) {
                continue;
            }

            boolean matches = false;
            if (useRegex) {
                if (entry.regex != null && entry.regex.matcher(dsUpper).matches()) {
                    matches = true;
                }
            } else {
                if (customMatch(dsUpper, entry.racfPattern.toUpperCase())) {
                    matches = true;
                }
            }

            if (matches) {
                matchingPatterns.add(entry);
            }
        }

        return matchingPatterns;
    }

    /**
     * Check if side file is loaded
     */
    public static boolean isLoaded() {
        return patterns != null;
    }

    /**
     * Get count of loaded patterns
     */
    public static int getPatternCount() {
        return patterns == null ? 0 : patterns.size();
    }

    /**
     * Clear loaded patterns
     */
    public static void clear() {
        // Only the patterns are dropped; the regex flag keeps its last value until the next load.
        patterns = null;
    }

    /**
     * Check if regex mode is enabled
     */
    public static boolean isUsingRegex() {
        return useRegex;
    }
}
