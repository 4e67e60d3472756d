package com.welbenex.etp.transaction.link;

import java.io.Serializable;

/**
 * A named container of a channel: its name and its data.
 */
public class CommContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private byte[] contents;

	/**
	 * The name is set on creation; contents stay null until setContents is called.
	 */
	public CommContainer(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getContents() {
		return contents;
	}

	public void setContents(byte[] contents) {
		this.contents = contents;
	}
}
