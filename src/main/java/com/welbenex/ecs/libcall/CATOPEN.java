package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CATOPEN library routine call target class: opens a message catalog and returns its catalog
 * index (0 when it fails), which CATREAD passes to read messages.
 * <p>
 * Arguments: 0 the catalog file name; 1 the status array (status word, then a zero word).
 * The catalog is a message catalog source: "$SET n" starts message set n, a line starting with
 * "$" and a blank is a comment, and "msgnum text" is a message; a message line ending with "%"
 * continues on the next line. In the text, "!" is replaced by the next substitution value and
 * "!n" (n = 1..5) by value n.
 * </p>
 */
public class CATOPEN implements ICallTarget {
	/** Open successful. */
	public static final int STATUS_SUCCESS = 0;

	/** The catalog file could not be opened or read. */
	public static final int STATUS_OPEN_FAILED = 2;

	/**
	 * Open catalogs by index. The map is static, so every CATOPEN instance and CATREAD share it,
	 * and a ConcurrentHashMap lets calls on different threads open catalogs at the same time.
	 */
	private static final Map<Integer, Catalog> catalogs = new ConcurrentHashMap<Integer, Catalog>();
	/**
	 * incrementAndGet runs before the index is used, so the first catalog gets 1 and 0 stays free
	 * to mean a failed open.
	 */
	private static final AtomicInteger lastIndex = new AtomicInteger(0);

	/** The messages of one message set, by message number. */
	public static class Messages {
		private final Map<Integer, String> messages = new TreeMap<Integer, String>();

		/**
		 * The message text with its substitution values filled in (a missing value gives an empty
		 * string), or null when the set has no such message.
		 */
		public String getMessage(int msgnum, String[] subvars) {
			String text = messages.get(msgnum);
			if (text == null)
				return null;
			StringBuilder sb = new StringBuilder();
			// next counts only the bare "!" markers, and "!n" never moves it. For example, "!2
			// then !" gives value 1 and then value 0.
			int next = 0;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c != '!') {
					sb.append(c);
					continue;
				}
				int n;
				if (i + 1 < text.length() && text.charAt(i + 1) >= '1' && text.charAt(i + 1) <= '5') {
					// The digit '1' maps to index 0. A "!" followed by any other character uses
					// only the "!" and takes the next value in sequence.
					n = text.charAt(++i) - '1';
				} else {
					n = next++;
				}
				if (subvars != null && n < subvars.length && subvars[n] != null)
					sb.append(subvars[n]);
			}
			return sb.toString();
		}
	}

	/** An open message catalog: its message sets, by set number. */
	public static class Catalog {
		private final Map<Integer, Messages> sets = new TreeMap<Integer, Messages>();

		public Messages getMessages(int setnum) {
			return sets.get(setnum);
		}

		static Catalog load(String fileName) throws IOException {
			Catalog catalog = new Catalog();
			Messages current = null;
			try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
				String line;
				StringBuilder pending = null;
				int pendingNum = 0;
				while ((line = in.readLine()) != null) {
					// A continuation line is appended untrimmed, before the "$" checks run, so a
					// continuation line that starts with "$SET" stays message text.
					if (pending != null) {
						pending.append(line);
					} else if (line.startsWith("$SET") || line.startsWith("$set")) {
						// A "$SET" line with no number throws NumberFormatException. call catches
						// it and reports the open as failed.
						int setnum = Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
						current = catalog.sets.computeIfAbsent(setnum, k -> new Messages());
						continue;
					} else if (line.startsWith("$") || line.trim().isEmpty() || current == null) {
						continue;
					} else {
						String trimmed = line.trim();
						int sp = 0;
						while (sp < trimmed.length() && Character.isDigit(trimmed.charAt(sp)))
							sp++;
						if (sp == 0)
							continue;
						pendingNum = Integer.parseInt(trimmed.substring(0, sp));
						// One separator character after the number is dropped, so "10 Hello"
						// stores "Hello" under 10. A line holding only "10" stores an empty
						// message.
						pending = new StringBuilder(sp < trimmed.length() ? trimmed.substring(sp + 1) : "");
					}
					if (pending.length() > 0 && pending.charAt(pending.length() - 1) == '%') {
						pending.setLength(pending.length() - 1);
						continue;
					}
					current.messages.put(pendingNum, pending.toString());
					pending = null;
				}
				// A file that ends on a "%" continuation still stores the message collected so
				// far.
				if (pending != null && current != null)
					current.messages.put(pendingNum, pending.toString());
			}
			return catalog;
		}
	}

	/** The catalog opened under the index, or null. */
	public static Catalog getCatalog(int catindex) {
		return catalogs.get(catindex);
	}

	/**
	 * Call routine.
	 * @param isOutput	true if arguments are output arguments.
	 * @param args		null if invoked with no arguments.
	 * @return	Integer object: the catalog index, 0 when the open failed.
	 * @throws Throwable	if an error is encountered.
	 */
	public Object call(boolean[] isOutput, Object[] args) throws Throwable {
		int catindex = 0;
		int status = STATUS_OPEN_FAILED;
		if (args != null && args.length >= 1 && args[0] != null) {
			// args[0] must be an IDatatype. Anything from the first NUL character onward is cut
			// from the name.
			String fileName = ((IDatatype) args[0]).toText().trim();
			int nul = fileName.indexOf((char) 0);
			if (nul >= 0)
				fileName = fileName.substring(0, nul).trim();
			try {
				Catalog catalog = Catalog.load(fileName);
				// The index is taken only after the load succeeds, so a failed open uses up no
				// index.
				catindex = lastIndex.incrementAndGet();
				catalogs.put(catindex, catalog);
				status = STATUS_SUCCESS;
			} catch (IOException | RuntimeException e) {
				status = STATUS_OPEN_FAILED;
			}
		}
		if (args != null && args.length >= 2 && args[1] != null) {
			Object[] statusElems = ((IDatatype) args[1]).getElements();
			if (statusElems != null) {
				// If element 0 is null, the status word and the zero word are written to elements
				// 1 and 2 instead of 0 and 1.
				int ix = (statusElems[0] == null) ? 1 : 0;
				((IDatatype) statusElems[ix]).fromInt(status);
				((IDatatype) statusElems[ix + 1]).fromInt(0);
			}
		}
		return Integer.valueOf(catindex);
	}
}
