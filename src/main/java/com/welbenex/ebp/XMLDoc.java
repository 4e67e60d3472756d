package com.welbenex.ebp;

import java.util.Date;

/**
 * A forward-only reader of the simple XML that the object store holds (see the repr() methods):
 * elements that contain either text or further elements, no attributes. nextTag() steps into the
 * next element; nextString() (and the typed variants) reads its text and steps out of it;
 * nextXMLDoc() gives a reader over its content and steps past it.
 */
public class XMLDoc {

	private final String text;
	private int pos = 0;
	/** The element nextTag() last stepped into, whose content starts at pos. */
	private String currentTag = null;

	public XMLDoc(String text) {
		this.text = text == null ? "" : text;
	}

	/** The position of the next start tag from pos, or -1. Closing tags and text are passed over. */
	private int nextStart() {
		int i = pos;
		while (true) {
			i = text.indexOf('<', i);
			// A '<' as the last character cannot start a tag, so the search ends there.
			if (i < 0 || i + 1 >= text.length())
				return -1;
			char c = text.charAt(i + 1);
			// Skips closing tags, processing instructions, comments and declarations.
			if (c != '/' && c != '?' && c != '!')
				return i;
			i++;
		}
	}

	/** Is there another element ahead? */
	public boolean hasNext() {
		return nextStart() >= 0;
	}

	public boolean moreTags() {
		return hasNext();
	}

	/** Steps into the next element and gives its name, null if there is none. */
	public String nextTag() {
		int start = nextStart();
		if (start < 0)
			return null;
		int end = text.indexOf('>', start);
		if (end < 0)
			return null;
		String tag = text.substring(start + 1, end).trim();
		boolean empty = tag.endsWith("/");
		if (empty)
			tag = tag.substring(0, tag.length() - 1).trim();
		// Only the name is kept. Anything after the first blank is dropped.
		int blank = tag.indexOf(' ');
		if (blank > 0)
			tag = tag.substring(0, blank);
		pos = end + 1;
		// A self-closing tag has no content. With currentTag null, the next read gives an empty
		// string and leaves pos where it is.
		currentTag = empty ? null : tag;
		return tag;
	}

	/** The end of the current element's content (its matching closing tag), or the end of the text. */
	private int contentEnd() {
		if (currentTag == null)
			return pos;
		// Same-named nested elements are counted so that the matching close tag is found. Only an
		// open tag written exactly as "<name>" is counted.
		String open = "<" + currentTag + ">";
		String close = "</" + currentTag + ">";
		int depth = 1;
		int i = pos;
		while (true) {
			int c = text.indexOf(close, i);
			if (c < 0)
				return text.length();
			int o = text.indexOf(open, i);
			if (o >= 0 && o < c) {
				depth++;
				i = o + open.length();
			} else {
				depth--;
				if (depth == 0)
					return c;
				i = c + close.length();
			}
		}
	}

	private void stepOut(int end) {
		if (currentTag != null && end < text.length())
			pos = end + currentTag.length() + 3;
		else
			pos = end;
		currentTag = null;
	}

	/** The text of the current element (entities resolved); steps out of it. */
	public String nextString() {
		int end = contentEnd();
		String s = text.substring(Math.min(pos, end), end);
		stepOut(end);
		return unescape(s);
	}

	/** A reader over the content of the current element; steps past it. */
	public XMLDoc nextXMLDoc() {
		int end = contentEnd();
		XMLDoc inner = new XMLDoc(text.substring(Math.min(pos, end), end));
		stepOut(end);
		return inner;
	}

	/** null when empty or not a number. */
	public Integer nextInteger() {
		String s = nextString().trim();
		try {
			// The text "null" also reads as null.
			return s.isEmpty() || s.equals("null") ? null : Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public boolean nextBoolean() {
		String s = nextString().trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
	}

	/** The first character, a blank when empty. */
	public char nextChar() {
		String s = nextString();
		return s.isEmpty() ? ' ' : s.charAt(0);
	}

	/** A timestamp of EBP.getTimestamp, null when empty or not one. */
	public Date nextTimestamp() {
		return EBP.parseTimestamp(nextString());
	}

	static String unescape(String s) {
		if (s.indexOf('&') < 0)
			return s;
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
