/*
 * Prints values to a replaceable static stream, each followed by a space, either bare or as
 * NAME=value, and ends a line only when exhibitOutput is called with true. The changed variants
 * first compare the current text with the text last recorded for the same key in one static table
 * shared by all callers. They print only on first sight or when that text differs; Variable
 * objects are compared by toDisplayString and other objects by toString. All state is static, so a
 * stream set through setPrintStream applies to every later call.
 */
package com.welbenex.ecs.exec;

import java.io.PrintStream;
import java.util.Hashtable;

public class Exhibit {
	
	private static PrintStream out = System.out;
	/**
	 * Keyed by the object itself, so Variable equality and hashCode decide identity; an entry is
	 * removed only when a Variable's display string becomes null.
	 */
	private static Hashtable<Object, String> exhibitedValues = new Hashtable<Object, String>();
	
	/**
	 * Returns null when the Variable has no name; otherwise it upper-cases the name and turns
	 * underscores into hyphens, so ws_count prints as WS-COUNT.
	 */
	private static String getName(Variable v) {
		String name = v.getName();
		if (name == null) {
			return name;
		}
		return name.toUpperCase().replace('_', '-');
	}
	
	private static void setExhibitedValue(Variable v, String currentValue) {
		exhibitedValues.put(v, currentValue);
	}
	
	/**
	 * Returns true on first sight and on any change, storing the new text; a null display string
	 * after a non-null one counts as a change and clears the stored text.
	 */
	private static boolean isExhibitedValueChanged(Variable v) {
		if (v == null) { return false; }
		String currentValue = v.toDisplayString();
		String oldValue = exhibitedValues.get(v);
		if (currentValue == null) {
			if (oldValue == null) {
				return false;
			}
			exhibitedValues.remove(v);
			return true;
		}
		if (oldValue == null) {
			setExhibitedValue(v, currentValue);
			return true;
		}
		boolean result = !oldValue.equals(currentValue);
		if (result) {
			setExhibitedValue(v, currentValue);
		}
		return result;
	}
	
	// for non-variable Objects
	private static void setExhibitedValue(Object v, String currentValue) {
		exhibitedValues.put(v, currentValue);
	}
	
	/**
	 * Makes the same comparison as the Variable overload but on toString, and is chosen only when
	 * the argument's static type is not Variable.
	 */
	private static boolean isExhibitedValueChanged(Object v) {
		if (v == null) { return false; }
		String currentValue = v.toString();
		String oldValue = exhibitedValues.get(v);
		if (currentValue == null) {
			if (oldValue == null) {
				return false;
			}
			setExhibitedValue(v, currentValue);
			return true;
		}
		if (oldValue == null) {
			setExhibitedValue(v, currentValue);
			return true;
		}
		boolean result = !oldValue.equals(currentValue);
		if (result) {
			setExhibitedValue(v, currentValue);
		}
		return result;
	}

	public static void setPrintStream(PrintStream stream) {
		out = stream;
	}

	/**
	 * A null v makes getName throw, which is caught here, so the call returns false without
	 * printing.
	 */
	public static boolean exhibitNamed(Variable v) {
		try {
			return exhibitNamed(getName(v), v);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns true even when v is null, in which case nothing is printed.
	 */
	public static boolean exhibitNamed(String name, Variable v) {
		if (v != null) {
			out.print(name + "=" + v.toDisplayString() + " ");
		}
		return true;
	}

	public static boolean exhibitNamed(Object v) {
		try {
			return exhibitNamed(v.getClass().getName(), v);
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean exhibitNamed(String name, Object v) {
		if (v != null) {
			out.print(name + "=" + v + " ");
		}
		return true;
	}

	/**
	 * Both changed checks record the new text before printing, so a second call with an unchanged
	 * value prints nothing and returns false.
	 */
	public static boolean exhibitChangedNamed(Variable v) {
		if ((v != null) && isExhibitedValueChanged(v)) {
			return exhibitNamed(v);
		}
		return false;
	}
	
	public static boolean exhibitChangedNamed(String name, Variable v) {
		if ((v != null) && isExhibitedValueChanged(v)) {
			return exhibitNamed(name, v);
		}
		return false;
	}

	public static boolean exhibitChangedNamed(Object v) {
		if ((v != null) && isExhibitedValueChanged(v)) {
			return exhibitNamed(v);
		}
		return false;
	}
	
	public static boolean exhibitChangedNamed(String name, Object v) {
		if ((v != null) && isExhibitedValueChanged(v)) {
			return exhibitNamed(name, v);
		}
		return false;
	}

	public static boolean exhibitChanged(Variable v) {
		if ((v != null) && isExhibitedValueChanged(v)) {
			return exhibit(v);
		}
		return false;
	}
	
	public static boolean exhibitChanged(Object v) {
		if ((v != null) && isExhibitedValueChanged(v)) {
			return exhibit(v);
		}
		return false;
	}
	
	public static boolean exhibit(Variable v) {
		if (v != null) {
			out.print(v.toDisplayString() + " ");
			return true;
		}
		return false;
	}
	
	public static boolean exhibit(Object v) {
		if (v != null) {
			out.print(v + " ");
			return true;
		}
		return false;
	}
	
	public static boolean exhibit(String s) {
		if (s != null) {
			out.print(s + " ");
			return true;
		}
		return false;
	}
	
	/**
	 * Passing false does nothing; callers must pass true to finish the line that the exhibit calls
	 * left open.
	 */
	public static void exhibitOutput(boolean outputNewline) {
		if (outputNewline) {out.println("");};
	}
	
}
