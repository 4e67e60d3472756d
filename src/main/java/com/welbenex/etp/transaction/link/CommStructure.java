/*
 * Pairs a CommArea with a CommChannel so both travel as one serializable value through the
 * CommStructure link call; either may stay null.
 */
package com.welbenex.etp.transaction.link;

import java.io.Serializable;

public class CommStructure implements Serializable{

	private static final long serialVersionUID = -9186185208700506591L;

	private CommArea commArea;
	private CommChannel commChannel;
	
	public CommArea getCommArea() {
		return commArea;
	}
	
	public void setCommArea(CommArea commArea) {
		this.commArea = commArea;
	}
	
	public CommChannel getCommChannel() {
		return commChannel;
	}
	
	public void setCommChannel(CommChannel commChannel) {
		this.commChannel = commChannel;
	}
}
