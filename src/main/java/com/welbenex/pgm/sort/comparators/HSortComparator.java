package com.welbenex.pgm.sort.comparators;

import com.welbenex.pgm.sort.fields.SortField;

import java.nio.charset.Charset;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Comparator for sorting records based on multiple sort fields.
 * Supports different sort directions and field types through a chain of FieldComparators.
 */
public class HSortComparator implements Comparator<byte[]> {
    // List of fields to sort by
    private final List<SortField> sortFields;
    // List of collation keys for culturally-aware comparisons
    private final List<Map<String, CollationKey>> collationKeys;
    // Character set for string conversion
    private final Charset charset;
    // Chain of comparators for different field types
    private final List<FieldComparator> comparators;

    /**
     * Comparator without sort fields: every record compares equal, so the input order is kept
     * (used where records are only filtered, not sorted).
     */
    public HSortComparator() {
        this(new ArrayList<>(), new ArrayList<>(), null, new ArrayList<>());
    }

    /**
     * Constructor for HSortComparator.
     *
     * @param sortFields The list of fields to sort by
     * @param comparators The list of field comparators for each sort field
     * @param charset The character set for string conversion
     * @param collationKeys The collation keys for culturally-aware comparisons
     */
    public HSortComparator(List<SortField> sortFields, List<FieldComparator> comparators, Charset charset, List<Map<String, CollationKey>> collationKeys) {
        this.sortFields = sortFields;
        this.charset = charset;
        this.comparators = comparators;
        this.collationKeys = collationKeys;

    }

    /**
     * Compares two records based on the configured sort fields.
     * This method iterates through each sort field and uses the appropriate
     * comparator to compare the corresponding fields in the records.
     *
     * @param rec1 First record to compare
     * @param rec2 Second record to compare
     * @return negative integer if rec1 < rec2, zero if equal, positive integer if rec1 > rec2
     */
    @Override
    public int compare(byte[] rec1, byte[] rec2) {
        int result = 0;
        int i = 0;
        for (SortField sortField : sortFields) {
            // SortField.start is 1-based: start 5, length 3 copies bytes at indexes 4 to 6.
            // copyOfRange zero-pads past the record end and throws if the start is beyond it.
            byte[] field1 = Arrays.copyOfRange(rec1, sortField.start - 1, sortField.start + sortField.length - 1);
            byte[] field2 = Arrays.copyOfRange(rec2, sortField.start - 1, sortField.start + sortField.length - 1);
            // comparators and collationKeys are indexed in step with sortFields, so all three
            // lists must have the same order and length.
            FieldComparator comparator = comparators.get(i);

            result = comparator.compareFields(field1, field2, charset, collationKeys.get(i), sortField.format);
            if (result != 0) {
                // Descending order negates only the first differing field, so later fields are
                // never reached and each field keeps its own direction.
                return sortField.isAscending ? result : -result;
            }
            i++;
        }
        // Returns 0 when every field is equal, or when there are no sort fields.
        return result;
    }
}
