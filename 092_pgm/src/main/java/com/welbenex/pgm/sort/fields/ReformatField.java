/*
 * Sort field tagged with a FieldType, F1 or F2; the no-argument constructor leaves the tag null.
 */
package com.welbenex.pgm.sort.fields;

public class ReformatField extends SortField {
    
    public FieldType fieldType;
    
    public ReformatField() {}
    
    public ReformatField(FieldType fieldType) {
        this.fieldType = fieldType;
    }
    
    public static enum FieldType {
        F1, F2;
    }
    
}
