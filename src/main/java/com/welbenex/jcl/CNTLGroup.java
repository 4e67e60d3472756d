/*
 * Holds a label and an ordered list of text lines built from an IfThenElseCard; the copy
 * constructor gives the copy its own list, and both setters ignore null.
 */
package com.welbenex.jcl;

import java.util.LinkedList;

public class CNTLGroup extends Statement {
	public String    cntlLabel;
	public LinkedList<String> cntlData;
	
	public CNTLGroup(IfThenElseCard in) {
		super( in );
		cntlLabel = "";
		cntlData  = new LinkedList<String>();
	}
	
	public CNTLGroup(CNTLGroup cpy) {
		super( cpy );
		cntlLabel = cpy.cntlLabel;
		cntlData  = new LinkedList<String>();
		for(String s: cpy.cntlData) {
			cntlData.add(s);
		}
	}
	
	public void setCNTLLabel(String item) {
	    if (item == null) {
	        return;
	    }
		cntlLabel = item;
	}
	
	public void setCNTLData(String item) {
	    if (item == null) {
	        return;
	    }
		cntlData.add( item );
	}
}
