package com.welbenex.pgm.sort.comparators;

import com.welbenex.pgm.sort.fields.SortField;

import java.nio.charset.Charset;
import java.text.CollationKey;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Comparator for records of two files based on paired sort fields.
 * Supports different sort directions and field types through a chain of FieldComparators.
 */
public class HSortJoinComparator implements Comparator<byte[]> {
    // List of fields to sort by in file 1
    private final List<SortField> f1SortFields;
    // List of fields to sort by in file 2
    private final List<SortField> f2SortFields;
    private final List<Map<String, CollationKey>> collationKeys;
    private final Charset charset;
    private final List<FieldComparator> comparators;

    /**
     * Constructor for HSortJoinComparator.
     *
     * @param f1SortFields      The list of fields of file 1 to sort by
     * @param f2SortFields      The list of fields of file 2 to sort by
     * @param comparators       The list of field comparators for each sort field
     * @param charset           The character set for string conversion
     * @param collationKeys     The collation keys for culturally-aware comparisons
     */
    public HSortJoinComparator(List<SortField> f1SortFields, List<SortField> f2SortFields, List<FieldComparator> comparators, Charset charset, List<Map<String, CollationKey>> collationKeys) {
        this.f1SortFields = f1SortFields;
        this.f2SortFields = f2SortFields;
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
        // The loop length comes from f1SortFields, so f2SortFields must be at least as long and
        // paired position by position.
        for (int j = 0; j < f1SortFields.size(); j++) {
            SortField f1SortField = f1SortFields.get(j);
            SortField f2SortField = f2SortFields.get(j);

            // rec1 must come from file 1 and rec2 from file 2, because each record is cut using
            // its own file's field positions.
            byte[] field1 = Arrays.copyOfRange(rec1, f1SortField.start - 1, f1SortField.start + f1SortField.length - 1);
            byte[] field2 = Arrays.copyOfRange(rec2, f2SortField.start - 1, f2SortField.start + f2SortField.length - 1);
            // i always equals j, so comparators and collationKeys are paired with the same field
            // position.
            FieldComparator comparator = comparators.get(i);

            // The format and direction come only from the file 1 field, so the file 2 field's
            // settings are ignored.
            result = comparator.compareFields(field1, field2, charset, collationKeys.get(i), f1SortField.format);
            if (result != 0) {
                // Only the first differing field pair decides the result, and the file 1 field's
                // direction can flip its sign.
                return f1SortField.isAscending ? result : -result;
            }
            i++;
        }
        return result;
    }
}
