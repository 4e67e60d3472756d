/*
 * Holds one join's settings: its JOINKEYS, a JoinType, and an ordered list of ReformatField
 * entries, each of which can be tagged F1 or F2.
 */
package com.welbenex.pgm.sort.statements;

import com.welbenex.pgm.sort.fields.ReformatField;

import java.util.ArrayList;
import java.util.List;

public class JOIN {

    private JOINKEYS joinkeys = new JOINKEYS();
    /**
     * Stays NONE until setJoinType is called.
     */
    private JoinType joinType = JoinType.NONE;
    private List<ReformatField> reformatFields = new ArrayList<ReformatField>();
    
    public JOINKEYS getJoinkeys() {
        return joinkeys;
    }

    /**
     * Replaces the JOINKEYS made at construction; null is not rejected.
     */
    public void setJoinkeys(JOINKEYS joinkeys) {
        this.joinkeys = joinkeys;
    }

    /**
     * Returns the live list, so changes by callers show up here.
     */
    public List<ReformatField> getReformatFields() {
        return reformatFields;
    }
    
    public void addReformatField(ReformatField reformatField) {
        reformatFields.add(reformatField);
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
    }

    public static enum JoinType {
        NONE, F1ONLY, F2ONLY, REFORMAT;
    }

}
