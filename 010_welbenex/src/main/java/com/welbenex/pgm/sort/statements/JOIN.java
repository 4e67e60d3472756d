/*
 * Holds a parsed join: the JOINKEYS description of both inputs, a join type that starts as NONE,
 * and the reformat fields collected in order through addReformatField.
 */
package com.welbenex.pgm.sort.statements;

import com.welbenex.pgm.sort.fields.ReformatField;

import java.util.ArrayList;
import java.util.List;

public class JOIN {
	private JOINKEYS joinkeys = new JOINKEYS();
	private JoinType joinType = JoinType.NONE;
	/**
	 * getReformatFields returns this same list, so changes made through it alter the join
	 * directly.
	 */
	private List<ReformatField> reformatFields = new ArrayList<>();
	
	public JOINKEYS getJoinkeys() {
		return joinkeys;
	}
	public void setJoinkeys(JOINKEYS joinkeys) {
		this.joinkeys = joinkeys;
	}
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
		NONE, 
		F1, 
		F1ONLY, 
		F2,
		F2ONLY, 
		REFORMAT
		;
	}
}
