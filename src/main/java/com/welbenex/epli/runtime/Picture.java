package com.welbenex.epli.runtime;

/**
 * A PL/I PICTURE value: the picture specification and the character value it holds.
 */
public class Picture {
	private final String picture;
	private final String value;

	public Picture(String picture, String value) {
		this.picture = picture;
		this.value = value;
	}

	/** Storage size: the picture characters, with (n) repetition factors expanded; V takes no storage. */
	public int getSize() {
		// A repetition factor comes before the character it repeats, so "(3)9V99" counts 3 + 2 =
		// 5. A factor at the end of the picture, with no character after it, adds nothing.
		int size = 0;
		for (int i = 0; i < picture.length(); i++) {
			char c = picture.charAt(i);
			int repeat = 1;
			if (c == '(') {
				int close = picture.indexOf(')', i);
				repeat = Integer.parseInt(picture.substring(i + 1, close).trim());
				i = close + 1;
				if (i >= picture.length())
					break;
				c = picture.charAt(i);
			}
			if (c != 'V' && c != 'v')
				size += repeat;
		}
		return size;
	}

	@Override
	public String toString() {
		return value;
	}
}
