package com.welbenex.etp.transaction.tn3270.mfs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A screen format (MFS FMT): the device fields of one 24 by 80 screen, the cursor and the input
 * and output messages that belong to it. Row and column of a field are those of its attribute
 * byte; the data follows it.
 */
public class Format implements Cloneable {

	/** The device field that shows the system messages (MFS convention). */
	public static final String SYSMSG = "SYSMSG";

	private static final int COLUMNS = 80;

	private final String name;
	private List<DField> fields = new ArrayList<DField>();
	private List<MSG> messages = new ArrayList<MSG>();
	/**
	 * Row 1 column 2: the data position after an attribute byte in column 1.
	 */
	private CursorPosition cursor = CursorPosition.fromFMT(1, 2);
	private boolean demoMode;
	private byte key;

	public Format(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addField(DField field) {
		fields.add(field);
	}

	/** A line of text only shown, with no message field behind it. */
	public void addTextField(DField field) {
		addField(field);
	}

	public void addMessage(MSG msg) {
		messages.add(msg);
	}

	/**
	 * The cursor at the data of the field whose attribute byte is at row and column (as the
	 * fields give their positions); the name of the field that would receive the cursor position
	 * (MFS DPAGE CURSOR=((row,column,name))) is not kept.
	 */
	public void setCursor(String fieldName, int row, int column) {
		// column + 1 because the data follows the attribute byte; fieldName is not used.
		setCursor(CursorPosition.fromFMT(row, column + 1));
	}

	public void setCursor(CursorPosition cursor) {
		this.cursor = cursor;
	}

	public CursorPosition getCursorPosition() {
		return cursor;
	}

	public Iterator<DField> getDFields() {
		return fields.iterator();
	}

	DField getDField(String fieldName) {
		for (DField field : fields) {
			// Unnamed fields such as literals never match; with a name defined twice the first
			// field wins.
			if (field.hasName() && fieldName.equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The field whose data starts at the position (the buffer address of a field that the
	 * terminal sends back), else the field whose data covers it.
	 */
	public DField getFieldAt(int row, int column) {
		// Zero-based. A field's data starts one after its attribute byte: attribute at row 2
		// column 10 gives data start 80 + 10 = 90.
		int address = (row - 1) * COLUMNS + column - 1;
		DField covering = null;
		for (DField field : fields) {
			int start = (field.getRow() - 1) * COLUMNS + field.getColumn();
			// An exact start anywhere in the list wins over an earlier field that only covers the
			// position.
			if (start == address) {
				return field;
			}
			if (covering == null && address > start && address < start + field.getLength()) {
				covering = field;
			}
		}
		return covering;
	}

	public DField getFieldSysMsg() {
		return getDField(SYSMSG);
	}

	public MSG getInputMsg() {
		for (MSG msg : messages) {
			if (msg.getType() == MSG.Type.input) {
				return msg;
			}
		}
		return null;
	}

	public MSG getOutputMsg() {
		// The first output message only; a format with several needs getOutputMsg(String).
		for (MSG msg : messages) {
			if (msg.getType() == MSG.Type.output) {
				return msg;
			}
		}
		return null;
	}

	public MSG getOutputMsg(String msgName) {
		for (MSG msg : messages) {
			if (msg.getType() == MSG.Type.output && msg.getName().equals(msgName)) {
				return msg;
			}
		}
		return null;
	}

	List<MSG> getMessages() {
		return messages;
	}

	public boolean isDemoMode() {
		return demoMode;
	}

	public void setDemoMode(boolean demoMode) {
		this.demoMode = demoMode;
	}

	/** Fills every empty field with placeholder characters. */
	public void fill() {
		for (DField field : fields) {
			field.fill();
		}
	}

	/** The attention key (AID) of the last input from the terminal. */
	public void setKey(byte key) {
		// Only stored; nothing in this class reads it.
		this.key = key;
	}

	/**
	 * A copy with its own fields and messages, so that each terminal session fills its own.
	 */
	public Format copy() {
		try {
			// The shallow clone carries name, cursor, demo mode and key; CursorPosition has only
			// final fields, so both formats may share it.
			Format copy = (Format) super.clone();
			// Fields and messages are cloned so that filling or clearing them in one session never
			// reaches the stored format.
			copy.fields = new ArrayList<DField>();
			for (DField field : fields) {
				copy.fields.add(field.clone());
			}
			copy.messages = new ArrayList<MSG>();
			for (MSG msg : messages) {
				copy.messages.add(msg.copy());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
