/*
 * Holds the settings of one join statement: its keys, its join type and an ordered list of
 * reformat fields, which start empty, with the type set to NONE.
 */
package com.welbenex.pgm.sort.statements;

import com.welbenex.pgm.sort.fields.ReformatField;

import java.util.ArrayList;
import java.util.List;

public class JOIN {
	private JOINKEYS joinkeys;
	private JoinType joinType;
	private List<ReformatField> reformatFields;
	
	public JOIN() {
		joinkeys = new JOINKEYS();
		joinType = JoinType.NONE;
		reformatFields = new ArrayList<>();
	}
	
	public JOINKEYS getJoinkeys() {
		return joinkeys;
	}
	public void setJoinkeys(JOINKEYS joinkeys) {
		this.joinkeys = joinkeys;
	}
	
	public List<ReformatField> getReformatFields() {
		return reformatFields;
	}
	
	/**
	 * Fields are appended in call order and duplicates are kept; getReformatFields returns this
	 * same list, not a copy.
	 */
	public void addReformatField(ReformatField reformatField) {
		reformatFields.add(reformatField);
	}
	
	public JoinType getJoinType() {
		return joinType;
	}
	
	public void setJoinType(JoinType joinType) {
		this.joinType = joinType;
	}

	public enum JoinType { NONE, F1, F1ONLY, F2, F2ONLY, F1F2, ONLY, REFORMAT }
	
}
