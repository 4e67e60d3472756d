package com.welbenex.pgm.sort.fields;

/**
 * Field that specifies to only include certain fields from the output record
 */
public class ReformatField extends SortField
{
    /**
     * Tells which of the F1 or F2 fields this reformat entry takes.
     */
    public FieldType fieldType;

    public boolean isPairedIndicator;

    /**
     * Type of Field values.
     */
    public enum FieldType
    {
        F1,
        F2
    }

    public ReformatField()
    {
    }

    /**
     * A typed field always starts with the paired indicator off.
     */
    public ReformatField( FieldType fieldType )
    {
        this.fieldType = fieldType;
        this.isPairedIndicator = false;
    }
}
