package com.welbenex.ecc;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class for loading and matching program name patterns from ECC side files.
 * This class parses side files and provides pattern matching functionality using either:
 * 1. Java regex
 * 2. Custom matching algorithm
 *
 * The custom algorithm uses pre-computed RACF patterns:
 * - '%' matches a single character (any character)
 * - '*.' matches any leading portion of program name (greedy match up to '.')
 * - '*' followed by literal matches any leading portion ending at that literal
 * - '**' at end matches all remaining characters
 * - '%' cannot match '.'
 */
public class SideFilePatternMatcher {

    /**
     * Represents a single pattern entry from the side file
     */
    public static class PatternEntry {
        public final String prefix;
        public final Pattern regex;
        public final String cn;
        public final String racfPattern;
        public final String comment;

        public PatternEntry(String prefix, String regex, String cn, String racfPattern, String comment) {
            this.prefix = prefix;
            this.regex = (regex != null && !regex.isEmpty()) ? Pattern.compile(regex) : null;
            this.cn = cn;
            this.racfPattern = racfPattern;
            this.comment = (comment != null && !comment.isEmpty()) ? comment : null;
        }

        @Override
        public String toString() {
            if (comment != null) {
                return String.format("PatternEntry{prefix='%s', racf='%s', cn='%s', comment='%s'}",
                    prefix, racfPattern, cn, comment);
            }
            return String.format("PatternEntry{prefix='%s', racf='%s', cn='%s'}", prefix, racfPattern, cn);
        }
    }

    /**
     * Loaded pattern entries from the side file
     */
    private static List<PatternEntry> patterns = null;

    /**
     * Whether to use regex matching (true) or custom matching (false)
     */
    private static boolean useRegex = false;

    /**
     * Whether to use RACF profile sorting (true) or prefix-length sorting (false)
     * RACF sorting provides most-specific-match-first semantics
     */
    private static boolean useRacfSorting = false;

    /**
     * Load and parse a side file
     *
     * @param sideFilePath Path to the side file (JSON format)
     * @param useRegex If true, use regex patterns; if false, use custom matching on the RACF patterns
     * @throws IOException if the file cannot be read or parsed
     */
    public static void loadSideFile(String sideFilePath, boolean useRegex) throws IOException {
        // The file is decoded with the platform default charset.
        String content = new String(Files.readAllBytes(Paths.get(sideFilePath)));
        JsonReader reader = Json.createReader(new StringReader(content));
        JsonArray sideFileArray = reader.readArray();
        reader.close();

        // The previous pattern list is replaced only after the file has been read and parsed, so a
        // read or JSON failure leaves the old patterns in place.
        List<PatternEntry> loaded = new ArrayList<>();

        for (int i = 0; i < sideFileArray.size(); i++) {
            JsonObject obj = sideFileArray.getJsonObject(i);

            String prefix = obj.getString("prefix");
            String regex = obj.getString("regex", "");
            String cn = obj.getString("cn");
            // When racfPattern is absent the CN itself is used as the custom-matching pattern.
            String racfPattern = obj.getString("racfPattern", cn);
            String comment = obj.getString("comment", "");

            // Validate that if using regex, we have regex pattern
            if (useRegex && (regex == null || regex.isEmpty())) {
                throw new IOException("Regex mode enabled but pattern entry missing regex field: " + cn);
            }

            loaded.add(new PatternEntry(prefix, regex, cn, racfPattern, comment));
        }

        patterns = loaded;
        SideFilePatternMatcher.useRegex = useRegex;

        // Sort patterns based on matching strategy
        // - RACF sorting: most specific RACF profile first (literals > % > * > **)
        // - Prefix-length: longest prefix first
        if (useRacfSorting) {
            // Sort order matters because first-match lookups return the first matching entry in
            // this order.
            Collections.sort(patterns, new RacfPatternComparator());
        } else {
            // Collections.sort is stable, so entries with equal prefix lengths keep their file
            // order.
            Collections.sort(patterns, new PrefixLengthComparator());
        }

        String matchMode = useRegex ? "regex" : "custom";
        String sortMode = useRacfSorting ? "RACF" : "prefix-length";
        System.out.println("Loaded " + patterns.size() + " pattern(s) from side file (" + matchMode + " matching, " + sortMode + " sorting)");
    }

    /**
     * Load and parse a side file with default custom matching
     *
     * @param sideFilePath Path to the side file
     * @throws IOException if the file cannot be read or parsed
     */
    public static void loadSideFile(String sideFilePath) throws IOException {
        loadSideFile(sideFilePath, false);
    }

    /**
     * Custom wildcard matching algorithm implementing RACF profile matching semantics.
     * Uses simple recursive matching directly on RACF character patterns.
     *
     * Pattern matching rules:
     * - '%' matches a single character other than '.'
     * - '*' matches any sequence of characters within one qualifier (it does not cross '.')
     * - '**' matches any sequence of characters, including '.'
     * - Literal characters must match exactly (case-sensitive)
     * - Pattern must match entire string (no prefix matching)
     *
     * Examples:
     * - "TS%D" matches "TSAD" (% matches one char, TS and D are literals)
     * - "TSQ*" matches "TSQA" (* matches any sequence: "A")
     * - "TS**" matches "TSQA" (** matches any sequence: "QA")
     * - "*RAC" matches "PRAC" (* matches "P")
     * - "*.**" matches "CPLT.ORBE.PRAC" (* matches "CPLT", ** matches "ORBE.PRAC")
     *
     * @param programName The program name to match against (case-sensitive)
     * @param pattern The RACF pattern to match
     * @return true if the program name matches the pattern
     */
    private static boolean customMatch(String programName, String pattern) {
        return matchRecursive(programName, 0, pattern, 0);
    }

    /**
     * Recursive helper for pattern matching.
     *
     * @param name The program name being matched
     * @param nameIdx Current position in program name
     * @param pattern The pattern being matched
     * @param patIdx Current position in pattern
     * @return true if remaining name matches remaining pattern
     */
    private static boolean matchRecursive(String name, int nameIdx, String pattern, int patIdx) {
        // Pattern exhausted: match only if the name is exhausted too
        if (patIdx >= pattern.length()) {
            // Running out of pattern succeeds only when the name is used up too, so "TSQ" does not
            // match "TSQA".
            return nameIdx >= name.length();
        }

        // Check for ** (match any remaining)
        if (patIdx < pattern.length() - 1 &&
            pattern.charAt(patIdx) == '*' &&
            pattern.charAt(patIdx + 1) == '*') {
            // Both stars are consumed together here, so the single-star branch below never sees
            // the first star of a "**".
            patIdx += 2;
            // ** at end means match everything
            if (patIdx >= pattern.length()) {
                // A trailing "**" accepts any remainder, including further '.' qualifiers and the
                // empty string.
                return true;
            }
            // Otherwise try matching at each position
            for (int i = nameIdx; i <= name.length(); i++) {
                if (matchRecursive(name, i, pattern, patIdx)) {
                    return true;
                }
            }
            return false;
        }

        char patChar = pattern.charAt(patIdx);

        if (patChar == '%') {
            // % matches exactly one character, but never '.'
            if (nameIdx >= name.length() || name.charAt(nameIdx) == '.') {
                return false;
            }
            return matchRecursive(name, nameIdx + 1, pattern, patIdx + 1);

        } else if (patChar == '*') {
            // * matches zero or more characters (except '.' by default in RACF)
            patIdx++;
            // A trailing single '*' only reaches the end of the current qualifier; if a '.'
            // remains the match fails, so "CP*" does not match "CP.X".
            if (patIdx >= pattern.length()) {
                // * at end: match to end of name portion (not into next qualifier)
                while (nameIdx < name.length() && name.charAt(nameIdx) != '.') {
                    nameIdx++;
                }
                return nameIdx >= name.length();
            }

            // Get the next literal character to match
            char nextPatChar = pattern.charAt(patIdx);
            // When '*' is followed by '.', the current qualifier is consumed without backtracking;
            // "*.**" on "CPLT.ORBE.PRAC" skips "CPLT" and then matches ".**".
            if (nextPatChar == '.') {
                // Special case: * followed by . means match one segment
                while (nameIdx < name.length() && name.charAt(nameIdx) != '.') {
                    nameIdx++;
                }
                return matchRecursive(name, nameIdx, pattern, patIdx);
            }

            // Try matching * against increasing portions until we find the literal
            while (nameIdx < name.length() && name.charAt(nameIdx) != '.') {
                if (nextPatChar == '%' || name.charAt(nameIdx) == nextPatChar) {
                    if (matchRecursive(name, nameIdx, pattern, patIdx)) {
                        return true;
                    }
                }
                nameIdx++;
            }
            // Reaching '.' or the end without a successful try means the star cannot match within
            // this qualifier.
            return false;

        } else {
            // Literal character
            if (nameIdx >= name.length()) {
                return false;
            }
            // The comparison is case-sensitive; callers upper-case both sides before matching.
            if (pattern.charAt(patIdx) != name.charAt(nameIdx)) {
                return false;
            }
            return matchRecursive(name, nameIdx + 1, pattern, patIdx + 1);
        }
    }

    /**
     * Find the matching CN for a given program name based on side file patterns.
     * Returns ALL matching CNs in the current sort order of the patterns, or just the first match.
     * Returns empty list if no pattern matches.
     *
     * @param programName The program name to match
     * @param returnAll If true, return all matches; if false, return only the first match
     * @return List of matching CNs
     */
    public static List<String> findMatchingPattern(String programName, boolean returnAll) {
        // Lookups before any load, or after clear(), are rejected rather than returning an empty
        // list.
        if (patterns == null) {
            throw new IllegalStateException("Side file not loaded. Call loadSideFile() first.");
        }

        List<String> matches = new ArrayList<>();
        // Names and patterns are upper-cased, so matching is case-insensitive overall, even though
        // customMatch itself is case-sensitive.
        String upperProgramName = programName.toUpperCase();

        // Find all matches
        for (PatternEntry pattern : patterns) {
            // First check if program name starts with this prefix
            if (upperProgramName.startsWith(pattern.prefix.toUpperCase())) {
                // Then check if it matches the full pattern (regex or custom)
                boolean matches_pattern = false;

                if (useRegex) {
                    // An entry without a compiled regex never matches in regex mode.
                    matches_pattern = pattern.regex != null && pattern.regex.matcher(upperProgramName).matches();
                } else {
                    matches_pattern = customMatch(upperProgramName, pattern.racfPattern.toUpperCase());
                }

                if (matches_pattern) {
                    matches.add(pattern.cn);
                    // When only the first match is wanted, the scan stops here, so the result has
                    // at most one CN.
                    if (!returnAll) {
                        // Return first match only
                        break;
                    }
                }
            }
        }

        return matches;
    }

    /**
     * Find the matching CN for a given program name based on side file patterns.
     * Returns the FIRST match.
     *
     * @param programName The program name to match
     * @return List containing the first matching CN, or empty list if no match
     */
    public static List<String> findMatchingPattern(String programName) {
        return findMatchingPattern(programName, false);
    }

    /**
     * @deprecated Use findMatchingPattern() instead
     */
    @Deprecated
    public static List<String> findMatchingPatterns(String programName, boolean returnAll) {
        return findMatchingPattern(programName, returnAll);
    }

    /**
     * @deprecated Use findMatchingPattern() instead
     */
    @Deprecated
    public static String findFirstMatchingPattern(String programName) {
        List<String> matches = findMatchingPattern(programName, false);
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Find all matching pattern entries (with metadata) for a given program name.
     * Returns patterns in the current sort order.
     *
     * @param programName The program name to match
     * @return List of matching PatternEntry objects containing CN, prefix, and metadata
     */
    public static List<PatternEntry> findMatchingPatternsDetailed(String programName) {
        if (patterns == null) {
            throw new IllegalStateException("Side file not loaded. Call loadSideFile() first.");
        }

        List<PatternEntry> matches = new ArrayList<>();
        String upperProgramName = programName.toUpperCase();

        for (PatternEntry pattern : patterns) {
            if (upperProgramName.startsWith(pattern.prefix.toUpperCase())) {
                boolean matches_pattern = false;

                if (useRegex) {
                    matches_pattern = pattern.regex != null && pattern.regex.matcher(upperProgramName).matches();
                } else {
                    matches_pattern = customMatch(upperProgramName, pattern.racfPattern.toUpperCase());
                }

                if (matches_pattern) {
                    matches.add(pattern);
                }
            }
        }

        return matches;
    }

    /**
     * Check if patterns have been loaded
     */
    public static boolean isLoaded() {
        return patterns != null;
    }

    /**
     * Get the number of patterns loaded
     */
    public static int getPatternCount() {
        return patterns == null ? 0 : patterns.size();
    }

    /**
     * Clear loaded patterns
     */
    public static void clear() {
        patterns = null;
    }

    /**
     * Check if currently using regex matching
     */
    public static boolean isUsingRegex() {
        return useRegex;
    }

    /**
     * Check if currently using RACF profile sorting.
     *
     * @return true if using RACF sorting, false if using prefix-length sorting
     */
    public static boolean isUsingRacfSorting() {
        return useRacfSorting;
    }

    /**
     * Set whether to use RACF profile sorting or prefix-length sorting.
     * If patterns are already loaded, they will be re-sorted.
     *
     * RACF sorting provides "most specific profile first" semantics:
     * - Literal characters match before wildcards
     * - % matches a single character (partial specificity)
     * - * matches multiple characters followed by more (partial specificity)
     * - ** matches everything remaining (least specific)
     *
     * Prefix-length sorting (default):
     * - Longest prefix matches first
     *
     * @param useRacfSorting true to use RACF sorting, false for prefix-length sorting
     */
    public static void setUseRacfSorting(boolean useRacfSorting) {
        // Re-sorting happens only on an actual change of mode, and an empty or missing list is
        // left untouched.
        if (SideFilePatternMatcher.useRacfSorting != useRacfSorting) {
            SideFilePatternMatcher.useRacfSorting = useRacfSorting;

            // Re-sort existing patterns if already loaded
            if (patterns != null && !patterns.isEmpty()) {
                if (useRacfSorting) {
                    Collections.sort(patterns, new RacfPatternComparator());
                } else {
                    Collections.sort(patterns, new PrefixLengthComparator());
                }
                String sortMode = useRacfSorting ? "RACF" : "prefix-length";
                System.out.println("Re-sorted " + patterns.size() + " pattern(s) using " + sortMode + " algorithm");
            }
        }
    }

    /**
     * Sort a list of PatternEntry objects using RACF profile sorting.
     * Can be used to sort any list of patterns independently of the main patterns list.
     *
     * @param entries List of PatternEntry objects to sort
     * @return The same list (sorted in place)
     */
    public static List<PatternEntry> sortByRacfPriority(List<PatternEntry> entries) {
        // A null or single-entry list is returned as is.
        if (entries != null && entries.size() > 1) {
            Collections.sort(entries, new RacfPatternComparator());
        }
        return entries;
    }

    /**
     * Comparator that implements RACF profile matching precedence rules.
     * More specific (literal) profiles sort BEFORE wildcard profiles.
     *
     * RACF precedence rules (most specific first):
     * 1. Literal characters are most specific
     * 2. % (single char wildcard) is more specific than * (multi-char wildcard)
     * 3. a single * is more specific than **
     * 4. Otherwise equal characters move the comparison on to the next position
     *
     * Examples:
     * - "TSAMD" before "TS*D" before "TS*"
     * - "TSQA" before "TSQ*" before "TS%D" before "TS**"
     * - "PRAC" before "*RAC" before "*"
     * - "CPPRAC" before "*.**" (literal before trailing ** match)
     */
    private static class RacfPatternComparator implements Comparator<PatternEntry> {
        @Override
        public int compare(PatternEntry p1, PatternEntry p2) {
            String pat1 = p1.racfPattern.toUpperCase();
            String pat2 = p2.racfPattern.toUpperCase();

            // Character-by-character comparison from the beginning
            int minLen = Math.min(pat1.length(), pat2.length());
            for (int i = 0; i < minLen; i++) {
                char c1 = pat1.charAt(i);
                char c2 = pat2.charAt(i);

                // Two stars at the same position: a single * beats **
                if (c1 == '*' && c2 == '*') {
                    boolean d1 = i + 1 < pat1.length() && pat1.charAt(i + 1) == '*';
                    boolean d2 = i + 1 < pat2.length() && pat2.charAt(i + 1) == '*';
                    if (d1 != d2) return d1 ? 1 : -1;
                }

                // If characters differ, apply precedence rules
                if (c1 != c2) {
                    // Determine wildcard status
                    boolean c1IsWildcard = (c1 == '%' || c1 == '*');
                    boolean c2IsWildcard = (c2 == '%' || c2 == '*');

                    // Literal beats wildcard immediately
                    if (!c1IsWildcard && c2IsWildcard) return -1;
                    if (c1IsWildcard && !c2IsWildcard) return 1;

                    // Literal vs literal - ASCII order
                    if (!c1IsWildcard || !c2IsWildcard) {
                        // Two differing literals fall back to character order, so any ordering
                        // among literal patterns is alphabetical rather than by specificity.
                        return Character.compare(c1, c2);
                    }

                    // Both are wildcards - check whether each one is a **
                    boolean c1IsDoubleStar = c1 == '*' && i + 1 < pat1.length() && pat1.charAt(i + 1) == '*';
                    boolean c2IsDoubleStar = c2 == '*' && i + 1 < pat2.length() && pat2.charAt(i + 1) == '*';

                    // % beats * (more specific)
                    if (c1 == '%' && c2 == '*') return -1;
                    if (c1 == '*' && c2 == '%') return 1;

                    // single * beats **
                    if (c1 == '*' && !c1IsDoubleStar && c2IsDoubleStar) {
                        return -1;
                    }
                    // Equal wildcards, or two stars of the same kind, do not decide the order, and
                    // the comparison moves on.
                    if (c1IsDoubleStar && c2 == '*' && !c2IsDoubleStar) {
                        return 1;
                    }

                    // Otherwise wildcards are equivalent at this position
                    // Continue to next character
                }
            }

            // All characters match up to minimum length
            // Longer pattern with same prefix is more specific
            return Integer.compare(pat2.length(), pat1.length());
        }
    }

    /**
     * Comparator that sorts patterns by prefix length (longest first).
     * This is the default sorting algorithm.
     */
    private static class PrefixLengthComparator implements Comparator<PatternEntry> {
        @Override
        public int compare(PatternEntry p1, PatternEntry p2) {
            // Sort by prefix length descending (longest first)
            return Integer.compare(p2.prefix.length(), p1.prefix.length());
        }
    }
}
