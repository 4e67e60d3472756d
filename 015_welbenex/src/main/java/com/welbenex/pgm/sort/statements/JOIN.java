/*
 * Holds one join's settings: its JOINKEYS, the join type and the two SortField values for
 * reformatting the first and second inputs, each read and replaced through its getter and setter
 * without checks.
 */
package com.welbenex.pgm.sort.statements;

import com.welbenex.pgm.sort.fields.SortField;

public class JOIN {

    public enum JoinType {
        NONE,
        F1ONLY,
        F2ONLY,
        REFORMAT
    };

    /**
     * Starts as a new JOINKEYS, so getJoinkeys returns an object even before setJoinkeys is
     * called.
     */
    private JOINKEYS joinkeys = new JOINKEYS();
    private JoinType joinType = JoinType.NONE;

    /**
     * Both reformat fields stay null until set.
     */
    private SortField reformatF1Field;
    private SortField reformatF2Field;

    public JOINKEYS getJoinkeys() {
        return joinkeys;
    }

    public void setJoinkeys(JOINKEYS joinkeys) {
        this.joinkeys = joinkeys;
    }

    public SortField getReformatF1Field() {
        return reformatF1Field;
    }

    public void setReformatF1Field(SortField reformatF1Field) {
        this.reformatF1Field = reformatF1Field;
    }

    public SortField getReformatF2Field() {
        return reformatF2Field;
    }

    public void setReformatF2Field(SortField reformatF2Field) {
        this.reformatF2Field = reformatF2Field;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
    }

}
