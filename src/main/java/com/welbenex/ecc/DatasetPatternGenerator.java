package com.welbenex.ecc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Generates dataset name patterns with wildcards (*).
 *
 * Supports two modes:
 * - Full-length: only wildcard combinations over all parts of the dataset name
 * - Prefix: additionally, shorter prefixes of the dataset name that end in a wildcard
 *
 * Patterns are generated in order from most specific to most flexible,
 * using combination generation to cover all meaningful wildcard positions.
 *
 * Note: Patterns must use periods (.) as the separator to match mainframe semantics.
 */
public class DatasetPatternGenerator {
    private final String wildcardChar;
    private final boolean includePrefixPatterns;

    /**
     * Constructs a DatasetPatternGenerator with the specified wildcard character,
     * including prefix patterns.
     *
     * @param wildcardChar The wildcard character to use (e.g., "*")
     */
    public DatasetPatternGenerator(String wildcardChar) {
        this(wildcardChar, true);
    }

    /**
     * Constructs a DatasetPatternGenerator with the specified wildcard character and mode.
     *
     * @param wildcardChar The wildcard character to use (e.g., "*")
     * @param includePrefixPatterns If true, also generate prefix patterns ending in a wildcard.
     *                             If false, only generate full-length combinations.
     */
    public DatasetPatternGenerator(String wildcardChar, boolean includePrefixPatterns) {
        this.wildcardChar = wildcardChar;
    	this.includePrefixPatterns = includePrefixPatterns;
    }

    /**
     * Generates all possible dataset patterns for the given dataset name.
     * Full-length patterns come first, then prefixes from longest to shortest;
     * within each length, patterns are ordered by number of wildcards (fewest first).
     *
     * With includePrefixPatterns=false:
     *   Generates only full-length wildcard combinations
     *
     * With includePrefixPatterns=true:
     *   Also generates prefix patterns whose last position is a wildcard
     *
     * The pattern consisting only of wildcards is never generated.
     *
     * Note: Patterns must use periods (.) as the separator to match mainframe semantics.
     *
     * @param datasetName The dataset name using periods as separators (e.g., "PROD.AB.CLKJ.BC")
     * @return A list of dataset patterns with wildcards, ordered from most specific to most flexible
     * @throws IllegalArgumentException if datasetName is null or empty
     */
    public List<String> generatePatterns(String datasetName) {
        if (datasetName == null || datasetName.isEmpty()) {
            throw new IllegalArgumentException("Dataset name cannot be null or empty");
        }

        // split takes a regular expression, so the period is escaped. Trailing empty parts are
        // dropped, so "A.B." gives two parts, while "A..B" gives three with an empty middle part.
        String[] parts = datasetName.split("\\.");
        // Every mask below is an int bounded by 1 << nbrParts, so names must have fewer than 31
        // parts; from 31 parts on, the bound is no longer 2^nbrParts.
        int nbrParts = parts.length;

        // Map keyed by "<number of parts>_<number of wildcards>", sorted by number of parts
        // descending, then by number of wildcards ascending
        Map<String, List<String>> dsMap = new TreeMap<>(
            new Comparator<String>() {
                // Keys with equal part and wildcard counts compare as 0, so they share one list
                // and keep their insertion order, which is mask order.
                @Override
                public int compare(String str1, String str2) {
                    String[] tokens1 = str1.split("_");
                    String[] tokens2 = str2.split("_");
                    final int key1_1 = Integer.parseInt(tokens1[0]);
                    final int key1_2 = Integer.parseInt(tokens2[0]);
                    int num1 = Integer.parseInt(tokens1[1]);
                    int num2 = Integer.parseInt(tokens2[1]);

                    if (key1_1 != key1_2) {
                        // Subtraction is used for ordering here because both counts are small
                        // non-negative ints.
                        return key1_2 - key1_1;
                    }
                    return num1 - num2;
                }
            }
        );

        // Generate combinations for mixed-position patterns (e.g., PROD.*.XYZ.*)
        // Iterate through all bitmasks: each bit represents whether a position has a wildcard
        for (int mask = 0; mask < (1 << nbrParts); mask++) {
            StringBuilder pattern = new StringBuilder();
            int wildcardCount = 0;

            for (int i = 0; i < nbrParts; i++) {
                if (i > 0) pattern.append(".");

                // Check if this position should have a wildcard
                if ((mask & (1 << i)) != 0) {
                    pattern.append(wildcardChar);
                    wildcardCount++;
                } else {
                    pattern.append(parts[i]);
                }
            }

            String patternStr = pattern.toString();

            // Skip the pattern with all wildcards
            if (wildcardCount == nbrParts) continue;

            // For "A.B", mask 0 adds "A.B" under key "2_0", and masks 1 and 2 add "*.B" and "A.*"
            // under "2_1". Mask 3 is the all-wildcard pattern and was skipped above.
            dsMap
                .computeIfAbsent(
                    "" + nbrParts +  "_" +  wildcardCount, k -> new ArrayList<>()
                )
                .add( patternStr);
        }

        // Add prefix-level patterns if enabled: shorter prefixes of the name ending in a wildcard,
        // e.g. PROD.*, PROD.AB.*, *.AB.*
        if ( includePrefixPatterns ) {

            // Lengths run from 1 to nbrParts - 1, since the full length was covered above. Length
            // 1 adds nothing, because its only wildcard-ending form is the lone wildcard.
            for (int prefix_length = 1; prefix_length < nbrParts; prefix_length++) {

                // Only masks with the top bit set qualify, and the all-ones mask is then skipped,
                // leaving 2^(prefix_length-1) - 1 patterns. For "A.B.C", length 2 yields only
                // "A.*".
                for (int mask = 0; mask < (1 << prefix_length); mask++) {
                    StringBuilder pattern = new StringBuilder();
                    int wildcardCount = 0;
                    boolean lastPositionHasWildcard = false;

                    // Each position can be either wildcard or literal (based on bitmask)
                    for (int i = 0; i < prefix_length; i++) {
                        if (i > 0) pattern.append(".");

                        // Check if this position should have a wildcard
                        if ((mask & (1 << i)) != 0) {
                            pattern.append(wildcardChar);
                            wildcardCount++;
                            if (i == prefix_length - 1) {
                                lastPositionHasWildcard = true;
                            }
                        } else {
                            pattern.append(parts[i]);
                        }
                    }

                    // Only add patterns where the last position has a wildcard
                    if (lastPositionHasWildcard) {
                        String patternStr = pattern.toString();

                        // Skip the prefix consisting only of wildcards
                        if (wildcardCount == prefix_length) continue;

                        dsMap
                            .computeIfAbsent(
                                "" + prefix_length + "_" + wildcardCount, k -> new ArrayList<>()
                            )
                            .add(patternStr);
                    }
                }
            }
        }

        // Iterating the TreeMap gives the longest patterns first and, within a length, the fewest
        // wildcards first.
        List<String> patternsList = new ArrayList<>();
         for (  Map.Entry<String, List<String>> entry : dsMap.entrySet()  ) {
             patternsList.addAll( entry.getValue() );
         }

        return patternsList;
    }

    /**
     * Returns the estimated number of combination patterns generated for a dataset with the given
     * number of parts and mode.
     *
     * This excludes the all-wildcard pattern (*.*...* etc.), which is never generated.
     *
     * @param numParts The number of parts in the dataset name (e.g., 5 for "PROD.AB.CA.S1.END")
     * @param prefixPatterns If false, count only full-length combinations.
     *                       If true, also count prefix-level patterns.
     * @return The number of generated patterns (excluding the full-wildcard pattern)
     */
    public static int estimatePatternCount(int numParts, boolean prefixPatterns) {
        // The count assumes numParts parts after splitting. For 3 parts this gives 7 full-length
        // patterns, plus 0 + 1 prefix patterns when prefixes are on, 8 in total.
        if (numParts <= 0) {
            return 0;
        }

        // Mixed wildcard combinations: 2^numParts patterns total, but exclude the one with all wildcards
        int mixedWildcardCount = (1 << numParts) - 1;

        if (!prefixPatterns) {
        	// full-length mode only includes mixed combinations
        	return mixedWildcardCount;
        }

       	// For prefix lengths 1 to numParts-1, prefix_length=k has 2^(k-1) patterns
       	// whose last position is a wildcard, minus the one with all wildcards
        int prefixPatternCount = 0;
        for (int k = 1; k < numParts; k++) {
        	// k = 1 contributes 0, because its single qualifying pattern is the lone wildcard.
        	int count_k = (1 << (k - 1)) - 1;
        	prefixPatternCount += count_k;
        }

        return mixedWildcardCount + prefixPatternCount;
    }

}
