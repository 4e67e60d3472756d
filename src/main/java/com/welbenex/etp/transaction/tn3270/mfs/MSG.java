package com.welbenex.etp.transaction.tn3270.mfs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A message description (MFS MSG): the fields, in order, that a message between the terminal and
 * the transaction carries. Output messages are read from a transaction's answer; input messages
 * are filled from the screen.
 */
public class MSG {

	public enum Type {
		input, output
	}

	private final String name;
	private final Type type;
	/**
	 * Field order is byte order: read takes the fields from the buffer in this list's order, so
	 * the order of addField calls fixes the message layout.
	 */
	private List<MField> fields = new ArrayList<MField>();
	private boolean graphic;

	public MSG(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	/**
	 * On an input message the current GRAPHIC setting is applied as the field is added, and
	 * setGraphic applies it to fields added earlier, so the order of the two calls does not
	 * matter.
	 */
	public void addField(MField field) {
		if (type == Type.input) {
			field.setUppercase(graphic);
		}
		fields.add(field);
	}

	public List<MField> getMFields() {
		return fields;
	}

	/**
	 * Returns the first field with this label, or null when none has it; a null label throws
	 * NullPointerException.
	 */
	public MField getMField(String label) {
		for (MField field : fields) {
			if (label.equals(field.getLabel())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The text of the first field (for an input message, the transaction code and its data); empty
	 * when the message has no field.
	 */
	public String getContentOfFirstField() {
		return fields.isEmpty() ? "" : fields.get(0).getStringValue();
	}

	/**
	 * Takes each field's bytes, field after field, from the buffer; a field that the buffer no
	 * longer covers is padded with zero bytes.
	 */
	public void read(ByteBuffer buffer) {
		for (MField field : fields) {
			byte[] data = new byte[field.getLength()];
			// For example, a 5-byte field with 3 bytes left gets those 3 then 2 zero bytes, and
			// every later field is all zeros.
			buffer.get(data, 0, Math.min(data.length, buffer.remaining()));
			field.setMessage(data);
		}
	}

	/**
	 * MFS SEG GRAPHIC: on an input message, YES translates the fields to upper case.
	 */
	public void setGraphic(boolean graphic) {
		this.graphic = graphic;
		if (type == Type.input) {
			for (MField field : fields) {
				field.setUppercase(graphic);
			}
		}
	}

	/**
	 * Each field is cloned into the copy's own list; a field that cannot be cloned raises
	 * IllegalStateException.
	 */
	MSG copy() {
		MSG copy = new MSG(name, type);
		copy.graphic = graphic;
		for (MField field : fields) {
			try {
				copy.fields.add((MField) field.clone());
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
		return copy;
	}
}
