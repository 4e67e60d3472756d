package com.welbenex.etp.transaction.api;

import java.util.Arrays;

/**
 * The option names of one command (for example {"FROM", "ITEM", "QUEUE", "TS", "WRITEQ"}). The
 * values of the command travel in an Object[] whose positions match the tag positions, so
 * {@link #indexOf(String)} gives the slot of an option's value.
 */
public final class TransactionTags {

	private final String[] tags;

	private TransactionTags(String[] tags) {
		this.tags = tags;
	}

	/**
	 * The tags of a command, in the order of its value array.
	 */
	public static TransactionTags valueOf(String[] tags) {
		// The array is cloned, so later changes by the caller cannot shift any slot. A null array
		// becomes an empty list, where every lookup gives -1.
		return new TransactionTags(tags == null ? new String[0] : tags.clone());
	}

	/**
	 * Position of the option, or -1 when the command does not carry it.
	 */
	public int indexOf(String tag) {
		for (int i = 0; i < tags.length; i++) {
			// Null entries are skipped and never match, even when the tag asked for is null.
			if (tags[i] != null && tags[i].equals(tag)) {
				return i;
			}
		}
		return -1;
	}

	public boolean contains(String tag) {
		return indexOf(tag) >= 0;
	}

	public String getTag(int index) {
		// An index outside 0 to getLength() - 1 throws ArrayIndexOutOfBoundsException.
		return tags[index];
	}

	public int getLength() {
		return tags.length;
	}

	@Override
	public String toString() {
		return Arrays.toString(tags);
	}
}
