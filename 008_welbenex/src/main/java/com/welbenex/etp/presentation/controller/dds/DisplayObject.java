/*
 * Collects keyword properties for one display-file object, each guarded by an indicator condition,
 * and works out which of them apply at run time. initialize turns one parsed keyword, given as an
 * opcode, its condition indicators and its argument strings, into a ConditionedProperty filed
 * under the keyword's name in a map the instance owns. It also records response indicators that
 * some keywords name. Which opcodes are accepted depends on whether the instance is a
 * DisplayFileObject, DisplayRecordObject or DisplayFieldObject. getConditionedProperties later
 * reads the maps of a field, its record and its file, in that order, and keeps the entries whose
 * conditions hold, while the static convert methods fold keyword lists into the bit masks stored
 * for CHECK, DSPATR and COLOR.
 */
package com.welbenex.etp.presentation.controller.dds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared base of the file, record and field levels. All of its state starts out null and is built
 * lazily, either by initialize or by the add methods, so callers must handle a null map or list
 * when nothing has been added.
 */
abstract class DisplayObject {

	/**
	 * Maps a keyword name to every property recorded for it, in insertion order. A keyword given
	 * several times with different conditions therefore yields several candidates, which
	 * getConditionedProperties filters later. Stays null until the first addConditionedProperty
	 * call.
	 */
	private HashMap<String, List<ConditionedProperty>> conditionedProperties = null;
	/**
	 * Distinct indicator numbers, kept in first-seen order and null until the first add.
	 * initialize fills it with numbers from 1 to 99 that it parses out of the DUP, ERRMSG,
	 * ERRMSGID, SFLMSG and SFLMSGID arguments.
	 */
	private List<Integer> responseIndicators;

	/**
	 * Distinct option indicator numbers, null until addOptionIndicator or addOptionIndicators
	 * first runs; no other shown code writes it.
	 */
	private List<Integer> optionIndicators;

	/**
	 * Appends cp to the list for propertyName, creating the map and the list on first use. Each
	 * call adds one more entry, even when an equal property is already listed.
	 */
	private void addConditionedProperty(String propertyName, ConditionedProperty cp) {
		List<ConditionedProperty> arrcp = null;
		// A newly created map is empty, so the lookup is skipped and arrcp stays null, which leads
		// to a fresh list below.
		if (conditionedProperties == null) {
			conditionedProperties = new HashMap<String, List<ConditionedProperty>> ();
		}
		else {
			arrcp = conditionedProperties.get(propertyName);
		}
		if (arrcp == null) {
			arrcp = new ArrayList<ConditionedProperty> ();
			conditionedProperties.put(propertyName, arrcp);
		}
		arrcp.add(cp);
	}

	/**
	 * Gathers the properties named propertyName that are active for the given indicator states and
	 * cursor field. Field-level entries come first, then record-level, then file-level, so callers
	 * that take the first element get the most specific match. Any of the three objects may be
	 * null and is then skipped. For example, if the field holds A and the record holds A again
	 * plus B, and all three are met, the result is [A, B].
	 */
	protected static ConditionedProperty[] getConditionedProperties(String propertyName, boolean[] indic, String cursorField, DisplayFileObject dfo, DisplayRecordObject dro, DisplayFieldObject dfro) {
		List<ConditionedProperty> alcp2 = null;
		List<ConditionedProperty> alcp = null;
		List<ConditionedProperty> alcp1 = null;
		List<ConditionedProperty> target = new ArrayList<ConditionedProperty> ();
		int size;
		int i;
		ConditionedProperty cp;
		if ((dfro != null) && (dfro.getProperties() != null)) {
			// getProperties() may return null for an object that never received a property; such
			// a level is skipped.
			alcp = (List<ConditionedProperty>)dfro.getProperties().get(propertyName);
			if (alcp != null) {
				size = alcp.size();
				for (i = 0; i < size; i++) {
					cp = (ConditionedProperty)alcp.get(i);
					// Only entries whose condition evaluates true for indic and cursorField are
					// kept; the others are dropped at every level.
					if (cp.meetsCondition(indic, cursorField)) {
						target.add(cp);
					}
				}
			}
		}
		if ((dro != null) && (dro.getProperties() != null)) {
			alcp1 = (List<ConditionedProperty>)dro.getProperties().get(propertyName);
			if (alcp1 != null) {
				size = alcp1.size();
				for (i = 0; i < size; i++) {
					cp = (ConditionedProperty)alcp1.get(i);
					if (cp.meetsCondition(indic, cursorField)) {
						// Record-level entries that are already in the result, by equals, are not
						// added a second time; the file-level loop below applies the same check.
						if (!target.contains(cp)) {
							target.add(cp);
						}
					}
				}
			}
		}
		if ((dfo != null) && (dfo.getProperties() != null)) {
			alcp2 = (List<ConditionedProperty>)dfo.getProperties().get(propertyName);
			if (alcp2 != null) {
				size = alcp2.size();
				for (i = 0; i < size; i++) {
					cp = (ConditionedProperty)alcp2.get(i);
					if (cp.meetsCondition(indic, cursorField)) {
						if (!target.contains(cp)) {
							target.add(cp);
						}
					}
				}
			}
		}
		// An empty result comes back as null rather than as an empty array, so every caller must
		// check for null.
		if (target.size() == 0) {
			return null;
		}
		ConditionedProperty[] elements = new ConditionedProperty[target.size()];
		target.toArray(elements);
		return elements;
	}

	/**
	 * Pulls the comparison values out of an encoded control array and returns them in the order
	 * they are met, duplicates included. A null array gives null and an array with no usable
	 * values gives an empty list. The result is not stored; it reaches optionIndicators only
	 * through addOptionIndicators. For example, {5, BOOLEAN_AND, 7} gives [5, 7]: 5 is taken, 100
	 * stops the inner run, the outer loop skips 100, and then 7 is taken.
	 */
	protected static List<Integer> getOptionIndicators(int[] control) {
		if (control == null) {
			return null;
		}
		final int COMPARISON_OP = 0;
		final int BOOLEAN_AND = 100;
		final int BOOLEAN_OR = 101;
		final int NEGATION = 102;
		final int BLANK_WHEN_ZERO = 103;
		int column = 0;
		int val = 0;
		ArrayList<Integer> opt = new ArrayList<Integer> ();
		// The index is advanced inside the body, by one for each value consumed or by eight for a
		// NEGATION block.
		for (int i = 0; i < control.length; ) {
			val = control[i];
			// AND and OR markers only separate runs, so they are consumed on their own.
			if (val == BOOLEAN_AND || val == BOOLEAN_OR) {
				i++;
				continue;
			}
			// Values outside 0 to BLANK_WHEN_ZERO are stepped over without being recorded.
			if ((val < 0) || (val > BLANK_WHEN_ZERO)) {
				i++;
				continue;
			}
			// Reads at most three values in a row before control goes back to the outer loop,
			// which carries on from the current index.
			for (int j = 0; j < 3; j++) {

				// A BLANK_WHEN_ZERO marker is consumed and the value after it is examined instead;
				// at the end of the array the run simply stops.
				if (val == BLANK_WHEN_ZERO) {
					i++;
					if (i >= control.length) {
						break;
					}
					val = control[i];
				}

				// NEGATION starts an eight-position block, itself included, which is skipped as a
				// whole and yields no values.
				if (val == NEGATION) {
					i = i + 8;
					break;
				}

				// Any other operator ends the run without advancing the index, so the outer loop
				// sees the same value and consumes or skips it there.
				if ((val < 0) || (val >= 100)) {
					break;
				}
				// With COMPARISON_OP at 0, the recorded value equals the control value itself; for
				// example, 12 records 12.
				column = val - COMPARISON_OP;
				opt.add(new Integer(column));
				i++;
				if (i >= control.length) {
					break;
				}
				val = control[i];
			}
		}
		return opt;
	}

	/**
	 * Same as the two-argument form, scanning from the first element.
	 */
	static int convertCheckParams(String[] value) {
		return convertCheckParams(value, 0);
	}

	/**
	 * ORs one bit for each recognised keyword from startIndex onward, ignoring case. Unknown words
	 * and null elements add nothing, a null array gives 0, and a startIndex at or past the end
	 * gives 0. A negative startIndex throws ArrayIndexOutOfBoundsException. For example, {"ME",
	 * "LC"} gives 2 | 2048 = 2050.
	 */
	static int convertCheckParams(String[] value, int startIndex) {
		int checkParams = 0;
		if (value == null) {
			return checkParams;
		}
		for (int i = startIndex; i < value.length; i++) {
			if ("AB".equalsIgnoreCase(value[i])) {
				checkParams |= 1;
			}
			else if ("ME".equalsIgnoreCase(value[i])) {
				checkParams |= 2;
			}
			else if ("MF".equalsIgnoreCase(value[i])) {
				checkParams |= 4;
			}
			else if ("M10".equalsIgnoreCase(value[i])) {
				checkParams |= 8;
			}
			else if ("M10F".equalsIgnoreCase(value[i])) {
				checkParams |= 16;
			}
			else if ("M11".equalsIgnoreCase(value[i])) {
				checkParams |= 32;
			}
			else if ("M11F".equalsIgnoreCase(value[i])) {
				checkParams |= 64;
			}
			else if ("VN".equalsIgnoreCase(value[i])) {
				checkParams |= 128;
			}
			else if ("VNE".equalsIgnoreCase(value[i])) {
				checkParams |= 256;
			}
			else if ("ER".equalsIgnoreCase(value[i])) {
				checkParams |= 512;
			}
			else if ("FE".equalsIgnoreCase(value[i])) {
				checkParams |= 1024;
			}
			else if ("LC".equalsIgnoreCase(value[i])) {
				checkParams |= 2048;
			}
			else if ("RB".equalsIgnoreCase(value[i])) {
				checkParams |= 4096;
			}
			else if ("RZ".equalsIgnoreCase(value[i])) {
				checkParams |= 8192;
			}
			else if ("RL".equalsIgnoreCase(value[i])) {
				checkParams |= 16384;
			}
			else if ("RLTB".equalsIgnoreCase(value[i])) {
				checkParams |= 32768;
			}
		}
		return checkParams;
	}

	/**
	 * Same as the two-argument form, scanning from the first element.
	 */
	static int convertDisplayAttributes(String[] value) {
		return convertDisplayAttributes(value, 0);
	}

	/**
	 * Builds the display attribute mask by ORing a value for each recognised keyword, ignoring
	 * case, from startIndex onward. Unknown words are skipped and a null array gives 0. For
	 * example, {"HI", "UL"} gives 2 | 4 = 6.
	 */
	static int convertDisplayAttributes(String[] value, int startIndex) {
		int dspAttr = 0;
		if (value == null) {
			return dspAttr;
		}
		for (int i = startIndex; i < value.length; i++) {
			if ("BL".equalsIgnoreCase(value[i])) {
				dspAttr |= 8;
			}
			else if ("CS".equalsIgnoreCase(value[i])) {
				dspAttr |= 16;
			}
			else if ("HI".equalsIgnoreCase(value[i])) {
				dspAttr |= 2;
			}
			else if ("ND".equalsIgnoreCase(value[i])) {
				// ND contributes 7, which covers the RI, HI and UL bits together, so any mask that
				// contains ND has all three of those low bits set.
				dspAttr |= 7;
			}
			else if ("PC".equalsIgnoreCase(value[i])) {
				dspAttr |= 2048;
			}
			else if ("RI".equalsIgnoreCase(value[i])) {
				dspAttr |= 1;
			}
			else if ("UL".equalsIgnoreCase(value[i])) {
				dspAttr |= 4;
			}
			else if ("MDT".equalsIgnoreCase(value[i])) {
				dspAttr |= 256;
			}
			else if ("OID".equalsIgnoreCase(value[i])) {
				dspAttr |= 512;
			}
			else if ("PR".equalsIgnoreCase(value[i])) {
				dspAttr |= 128;
			}
			else if ("SP".equalsIgnoreCase(value[i])) {
				dspAttr |= 1024;
			}
		}
		return dspAttr;
	}

	/**
	 * Same as the two-argument form, scanning from the first element.
	 */
	static int convertColorParams(String[] value) {
		return convertColorParams(value, 0);
	}

	/**
	 * ORs the constant for each recognised colour name, ignoring case. GRN is 0, so it yields the
	 * same mask as an empty or unrecognised list. The constants share bits, YLW being TRQ | WHT,
	 * so ORing several names merges them; for example, {"TRQ", "WHT"} gives 18, the same as
	 * {"YLW"}. initialize passes a single name, such as {"RED"}, which gives 8.
	 */
	static int convertColorParams(String[] value, int startIndex) {
		final int GRN = 0;
		final int WHT = 2;
		final int RED = 8;
		final int TRQ = 16;
		final int YLW = 18;
		final int PNK = 24;
		final int BLU = 26;
		int color = 0;
		if (value == null) {
			return color;
		}
		for (int i = startIndex; i < value.length; i++) {
			if ("BLU".equalsIgnoreCase(value[i])) {
				color |= BLU;
			}
			else if ("GRN".equalsIgnoreCase(value[i])) {
				color |= GRN;
			}
			else if ("PNK".equalsIgnoreCase(value[i])) {
				color |= PNK;
			}
			else if ("RED".equalsIgnoreCase(value[i])) {
				color |= RED;
			}
			else if ("TRQ".equalsIgnoreCase(value[i])) {
				color |= TRQ;
			}
			else if ("YLW".equalsIgnoreCase(value[i])) {
				color |= YLW;
			}
			else if ("WHT".equalsIgnoreCase(value[i])) {
				color |= WHT;
			}
		}
		return color;
	}


	/**
	 * Records one keyword on this object and returns true if it was accepted, or false if nothing
	 * matched. The switches run in a fixed order: record or field level, then file or field, then
	 * record only, then file or record, then field only, and finally a switch for every level.
	 * argCount must equal args.size(), because the code indexes args by position and List.toArray
	 * fills the given array only when the list fits in it. Opcodes from 1 to 99 parsed from some
	 * arguments are also added to responseIndicators.
	 */
	protected boolean initialize(int opCode, int[] indic, int argCount, List<String> args) {
		// Within each switch below, a case whose argument count does not match
		// falls through into the cases that follow it.
		if (!(this instanceof DisplayFileObject)) {
			// For a record, opcodes 157, 158 and 168 with no arguments are recorded here and
			// return before the record-only switch below.
			switch (opCode) {
			case 157:
				if (argCount == 0) {
					addConditionedProperty("OVRATR", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 158:
				if (argCount == 0) {
					addConditionedProperty("OVRDTA", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 168:
				if (argCount == 0) {
					addConditionedProperty("PUTRETAIN", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			}
		}
		if (!(this instanceof DisplayRecordObject)) {
			switch (opCode) {
			case 117:
				if (argCount == 3) {
					// The three arguments are stored in the order they were given.
					addConditionedProperty("HLPDOC", new ConditionedProperty(indic, args.get(0), args.get(1), args.get(2)));
					return true;
				}
			// Opcodes 121 and 122 both record HLPRCD; with a single argument the second value is
			// null.
			case 121:
			case 122:
				if (argCount == 1) {
					addConditionedProperty("HLPRCD", new ConditionedProperty(indic, args.get(0), null));
					return true;
				}
				if (argCount == 2) {
					addConditionedProperty("HLPRCD", new ConditionedProperty(indic, args.get(0), args.get(1)));
					return true;
				}
			}
		}
		else {
			// Record-level keywords. Most of them take no arguments and store Boolean true as
			// their value.
			switch (opCode) {
			case 0:
				if (argCount == 0) {
					addConditionedProperty("ALARM", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 11:
				if (argCount == 0) {
					addConditionedProperty("BLINK", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 80:
				if (argCount == 2) {
					String row = args.get(0);
					String column = args.get(1);
					addConditionedProperty("CSRLOC", new ConditionedProperty(indic, row, column));
					return true;
				}
			case 89:
				if (argCount == 1) {
					addConditionedProperty("DSPMOD", new ConditionedProperty(indic, args.get(0)));
					return true;
				}
			case 97:
				// Every argument is handed over as one array, whatever the count, as long as there
				// is at least one.
				if (argCount > 0) {
					String[] args1 = new String[argCount];
					args.toArray(args1);
					addConditionedProperty("ERASE", new ConditionedProperty(indic, args1));
					return true;
				}
			case 98:
				if (argCount == 0) {
					// With no argument, ERASEINP stores a null value instead of a string.
					addConditionedProperty("ERASEINP", new ConditionedProperty(indic, null));
					return true;
				}
				else if (argCount == 1) {
					addConditionedProperty("ERASEINP", new ConditionedProperty(indic, args.get(0)));
					return true;
				}
			case 105:
				if (argCount == 0) {
					addConditionedProperty("FRCDTA", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 115:
				if (argCount == 0) {
					addConditionedProperty("HLPCLR", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 133:
				if (argCount == 0) {
					addConditionedProperty("INZINP", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 136:
				if (argCount == 0) {
					addConditionedProperty("LOCK", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 138:
				if (argCount == 0) {
					addConditionedProperty("LOGOUT", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 141:
				if (argCount == 0) {
					// With no argument, MDTOFF defaults to "*UNPR".
					addConditionedProperty("MDTOFF", new ConditionedProperty(indic, "*UNPR"));
					return true;
				}
				if (argCount == 1) {
					addConditionedProperty("MDTOFF", new ConditionedProperty(indic, args.get(0)));
					return true;
				}
			case 145:
				if (argCount == 0) {
					// The argument count decides which of the three slots are filled: one argument
					// goes to the third slot, two go to the first two, three fill all of them, and
					// none leaves every slot null.
					addConditionedProperty("MNUBARDSP", new ConditionedProperty(indic, null, null, null));
					return true;
				}
				if (argCount == 1) {
					addConditionedProperty("MNUBARDSP", new ConditionedProperty(indic, null, null, args.get(0)));
					return true;
				}
				else if (argCount == 2) {
					addConditionedProperty("MNUBARDSP", new ConditionedProperty(indic, args.get(0), args.get(1), null));
					return true;
				}
				else if (argCount == 3) {
					addConditionedProperty("MNUBARDSP", new ConditionedProperty(indic, args.get(0), args.get(1), args.get(2)));
					return true;
				}
			case 156:
				if (argCount == 0) {
					addConditionedProperty("OVERLAY", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 163:
				if (argCount == 0) {
					addConditionedProperty("PROTECT", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 167:
				if (argCount == 0) {
					addConditionedProperty("PUTOVR", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 174:
				if (argCount == 0) {
					addConditionedProperty("RETLCKSTS", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 175:
				if (argCount == 0) {
					addConditionedProperty("RMVWDW", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 184:
				if (argCount == 0) {
					addConditionedProperty("SFLCLR", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 188:
				if (argCount == 0) {
					addConditionedProperty("SFLDLT", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 189:
				if (argCount == 1) {
					// The first two characters are dropped before parsing, so an argument ending
					// in "08" gives 8. An argument that is null, shorter than two characters or
					// not numeric makes the parse throw, and the catch leaves -1.
					int num = -1;
					try {
						num = Integer.parseInt(args.get(0).substring(2));
					}
					catch (Exception e) {}
					addConditionedProperty("SFLDROP", new ConditionedProperty(indic, new Integer(num)));
					return true;
				}
			case 190:
				if (argCount == 0) {
					addConditionedProperty("SFLDSP", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 191:
				if (argCount == 0) {
					addConditionedProperty("SFLDSPCTL", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 192:
				if (argCount == 0) {
					// With no argument, SFLEND defaults to "*PLUS" and stores no second value.
					addConditionedProperty("SFLEND", new ConditionedProperty(indic, "*PLUS", null));
					return true;
				}
				else if (argCount == 1) {
					addConditionedProperty("SFLEND", new ConditionedProperty(indic, args.get(0), null));
					return true;
				}
				else if (argCount == 2) {
					addConditionedProperty("SFLEND", new ConditionedProperty(indic, args.get(0), args.get(1)));
					return true;
				}
			case 194:
				if (argCount == 1) {
					String ln = args.get(0);
					int num = -1;
					try {
						num = Integer.parseInt(ln.substring(2));
					}
					catch (Exception e) {}
					addConditionedProperty("SFLFOLD", new ConditionedProperty(indic, new Integer(num)));
					return true;
				}
			case 195:
				if (argCount == 0) {
					addConditionedProperty("SFLINZ", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 199:
				if (argCount == 1) {
					// A message alone gets indicator -1. With a second argument, that argument is
					// parsed as the indicator instead.
					addConditionedProperty("SFLMSG", new ConditionedProperty(indic, new Integer(-1), args.get(0)));
					return true;
				}
				else if (argCount == 2) {
					int num = -1;
					try {
						num = Integer.parseInt(args.get(1));
					}
					catch (Exception e) {}
					// Only numbers from 1 to 99 are registered as response indicators. A failed
					// parse keeps -1 and still records the message.
					if ((num > 0) && (num < 100)) {
						addResponseIndicator(num);
					}
					addConditionedProperty("SFLMSG", new ConditionedProperty(indic, new Integer(num), args.get(0)));
					return true;
				}
			case 200:
				if (argCount == 2) {
					addConditionedProperty("SFLMSGID", new ConditionedProperty(indic, new Integer(-1), args.get(0), args.get(1), null));
					return true;
				}
				else if (argCount == 3) {
					// A third argument starting with '&' is stored as the last string with
					// indicator -1. Any other third argument is parsed as the indicator, so "25"
					// becomes indicator 25 and the last string stays null.
					String mI = args.get(2);
					boolean isMII = true;
					if ((mI != null) && (mI.length() > 0) && (mI.charAt(0) == '&')) {
						isMII = false;
					}
					if (!isMII) {
						addConditionedProperty("SFLMSGID", new ConditionedProperty(indic, new Integer(-1), args.get(0), args.get(1), mI));
					}
					else {
						int num = -1;
						try {
							num = Integer.parseInt(mI);
						}
						catch (Exception e) {}
						if ((num > 0) && (num < 100)) {
							addResponseIndicator(num);
						}
						addConditionedProperty("SFLMSGID", new ConditionedProperty(indic, new Integer(num), args.get(0), args.get(1), null));
					}
					return true;
				}
				else if (argCount == 4) {
					// With four arguments, the third is always the indicator and the fourth is the
					// stored string.
					int num = -1;
					try {
						num = Integer.parseInt(args.get(2));
					}
					catch (Exception e) {}
					if ((num > 0) && (num < 100)) {
						addResponseIndicator(num);
					}
					addConditionedProperty("SFLMSGID", new ConditionedProperty(indic, new Integer(num), args.get(0), args.get(1), args.get(3)));
					return true;
				}
			case 203:
				if (argCount == 0) {
					addConditionedProperty("SFLNXTCHG", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 224:
				if (argCount == 0) {
					addConditionedProperty("USRRSTDSP", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 229:
				// Accepts from zero to five arguments. With none, the value array is null rather
				// than empty.
				if ((argCount >= 0) && (argCount < 6)) {
					String[] args1 = null;
					if (argCount > 0) {
						args1 = new String[argCount];
						args.toArray(args1);
					}
					addConditionedProperty("WDWTITLE", new ConditionedProperty(indic, args1));
					return true;
				}
			case 157:
				if (argCount == 0) {
					addConditionedProperty("OVRATR", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 158:
				if (argCount == 0) {
					addConditionedProperty("OVRDTA", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 168:
				if (argCount == 0) {
					addConditionedProperty("PUTRETAIN", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			}
		}
		// Keywords for the file and record levels: command keys, paging, help, menu bar and window
		// border.
		if (!(this instanceof DisplayFieldObject)) {
			switch (opCode) {
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
				if (argCount == 0) {
					// The name comes from the opcode offset, so 13 gives CA1, 15 gives CA3 and 36
					// gives CA24.
					addConditionedProperty("CA" + (opCode - 13 + 1), new ConditionedProperty(indic, new Integer(-1), null));
					return true;
				}
				if (argCount == 1) {
					// The first argument is parsed as the indicator, and a missing or non-numeric
					// one stays -1. Unlike DUP, these key keywords do not add it to
					// responseIndicators.
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("CA" + (opCode - 13 + 1), new ConditionedProperty(indic, new Integer(pkey), null));
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("CA" + (opCode - 13 + 1), new ConditionedProperty(indic, new Integer(pkey), args.get(1)));
					return true;
				}
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
				if (argCount == 0) {
					// The name comes from the opcode offset, so 38 gives CF1 and 61 gives CF24.
					addConditionedProperty("CF" + (opCode - 38 + 1), new ConditionedProperty(indic, new Integer(-1), null));
					return true;
				}
				if (argCount == 1) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("CF" + (opCode - 38 + 1), new ConditionedProperty(indic, new Integer(pkey), null));
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("CF" + (opCode - 38 + 1), new ConditionedProperty(indic, new Integer(pkey), args.get(1)));
					return true;
				}
			case 73:
				if (argCount == 0) {
					addConditionedProperty("CLEAR", new ConditionedProperty(indic, new Integer(-1), null));
					return true;
				}
				if (argCount == 1) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("CLEAR", new ConditionedProperty(indic, new Integer(pkey), null));
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("CLEAR", new ConditionedProperty(indic, new Integer(pkey), args.get(1)));
					return true;
				}
			case 79:
				if (argCount == 0) {
					addConditionedProperty("CSRINPONLY", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 112:
				if (argCount == 0) {
					addConditionedProperty("HELP", new ConditionedProperty(indic, new Integer(-1), null));
					return true;
				}
				if (argCount == 1) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("HELP", new ConditionedProperty(indic, new Integer(pkey), null));
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("HELP", new ConditionedProperty(indic, new Integer(pkey), args.get(1)));
					return true;
				}
			case 123:
				if (argCount == 0) {
					addConditionedProperty("HLPRTN", new ConditionedProperty(indic, new Integer(-1), null));
					return true;
				}
				if (argCount == 1) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("HLPRTN", new ConditionedProperty(indic, new Integer(pkey), null));
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("HLPRTN", new ConditionedProperty(indic, new Integer(pkey), args.get(1)));
					return true;
				}
			case 128:
				if (argCount == 0) {
					addConditionedProperty("HOME", new ConditionedProperty(indic, new Integer(-1), null));
					return true;
				}
				if (argCount == 1) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("HOME", new ConditionedProperty(indic, new Integer(pkey), null));
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("HOME", new ConditionedProperty(indic, new Integer(pkey), args.get(1)));
					return true;
				}
			case 132:
				if (argCount == 0) {
					addConditionedProperty("INVITE", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 147:
				if (argCount == 0) {
					// With no argument the value defaults to 10; an argument has its first two
					// characters dropped before parsing, as with SFLDROP.
					addConditionedProperty("MNUBARSW", new ConditionedProperty(indic, new Integer(10)));
					return true;
				}
				else if (argCount == 1) {
					String ln = args.get(0);
					int num = 10;
					try {
						num = Integer.parseInt(ln.substring(2));
					}
					catch (Exception e) {}
					addConditionedProperty("MNUBARSW", new ConditionedProperty(indic, new Integer(num)));
					return true;
				}
			case 148:
				if (argCount == 0) {
					// The key defaults to 12 and the indicator to -1. The key argument has its
					// first two characters dropped before parsing, while the indicator argument is
					// parsed whole.
					addConditionedProperty("MNUCNL", new ConditionedProperty(indic, new Integer(12), new Integer(-1)));
					return true;
				}
				if (argCount == 1) {
					int pkey = 12;
					try {
						pkey = Integer.parseInt(args.get(0).substring(2));
					}
					catch (Exception e) {}
					addConditionedProperty("MNUCNL", new ConditionedProperty(indic, new Integer(pkey), new Integer(-1)));
					return true;
				}
				if (argCount == 2) {
					int pkey = 12;
					try {
						pkey = Integer.parseInt(args.get(0).substring(2));
					}
					catch (Exception e) {}
					int mkey = -1;
					try {
						mkey = Integer.parseInt(args.get(1));
					}
					catch (Exception e) {}
					addConditionedProperty("MNUCNL", new ConditionedProperty(indic, new Integer(pkey), new Integer(mkey)));
					return true;
				}
			case 150:
				if (argCount == 0) {
					addConditionedProperty("MSGALARM", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 159:
				if (argCount == 0) {
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(indic, new Integer(-1), null));
					return true;
				}
				if (argCount == 1) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(indic, new Integer(pkey), null));
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(indic, new Integer(pkey), args.get(1)));
					return true;
				}
			case 160:
				if (argCount == 0) {
					addConditionedProperty("PAGEUP", new ConditionedProperty(indic, new Integer(-1), null));
					return true;
				}
				if (argCount == 1) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("PAGEUP", new ConditionedProperty(indic, new Integer(pkey), null));
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("PAGEUP", new ConditionedProperty(indic, new Integer(pkey), args.get(1)));
					return true;
				}
			case 162:
				if (argCount == 0) {
					addConditionedProperty("PRINT", new ConditionedProperty(indic, new Integer(-1), null, null));
					return true;
				}
				if (argCount == 1) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					// A single argument that parses to a positive number is stored as the
					// indicator. Otherwise, including for non-numeric text, which parses to -1,
					// the argument is kept as text in the second slot with indicator -1.
					if (pkey <= 0) {
						addConditionedProperty("PRINT", new ConditionedProperty(indic, new Integer(-1), args.get(0), null));
					}
					else {
						addConditionedProperty("PRINT", new ConditionedProperty(indic, new Integer(pkey), null, null));
					}
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					// With two arguments, the second goes into the third slot and the second slot
					// stays null.
					addConditionedProperty("PRINT", new ConditionedProperty(indic, new Integer(pkey), null, args.get(1)));
					return true;
				}
			case 176:
				if (argCount == 0) {
					// Opcode 176 is stored under the PAGEUP name, with the same shapes as opcode
					// 160.
					addConditionedProperty("PAGEUP", new ConditionedProperty(indic, new Integer(-1), null));
					return true;
				}
				if (argCount == 1) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("PAGEUP", new ConditionedProperty(indic, new Integer(pkey), null));
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("PAGEUP", new ConditionedProperty(indic, new Integer(pkey), args.get(1)));
					return true;
				}
			case 177:
				if (argCount == 0) {
					// Opcode 177 is stored under the PAGEDOWN name, with the same shapes as opcode
					// 159.
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(indic, new Integer(-1), null));
					return true;
				}
				if (argCount == 1) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(indic, new Integer(pkey), null));
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("PAGEDOWN", new ConditionedProperty(indic, new Integer(pkey), args.get(1)));
					return true;
				}
			case 228:
				// Accepts one to three arguments, stored as an array.
				if ((argCount > 0) && (argCount < 4)) {
					String[] args1 = new String[argCount];
					args.toArray(args1);
					addConditionedProperty("WDWBORDER", new ConditionedProperty(indic, args1));
					return true;
				}
			}
		}
		else {
			// Field-level keywords: choices, colours, attributes, messages and duplication.
			switch (opCode) {
			case 64:
				// CHCAVAIL, CHCSLT and CHCUNAVAIL each accept one or two arguments, stored as an
				// array.
				if ((argCount > 0) && (argCount < 3)) {
					String[] args1 = new String[argCount];
					args.toArray(args1);
					addConditionedProperty("CHCAVAIL", new ConditionedProperty(indic, args1));
					return true;
				}
			case 66:
				if ((argCount > 0) && (argCount < 3)) {
					String[] args1 = new String[argCount];
					args.toArray(args1);
					addConditionedProperty("CHCSLT", new ConditionedProperty(indic, args1));
					return true;
				}
			case 67:
				if ((argCount > 0) && (argCount < 3)) {
					String[] args1 = new String[argCount];
					args.toArray(args1);
					addConditionedProperty("CHCUNAVAIL", new ConditionedProperty(indic, args1));
					return true;
				}
			case 71:
				if (argCount == 2) {
					int c = -1;
					try {
						c = (int)Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					// The first argument is the choice number, which is -1 when it is not numeric,
					// and the flag is false.
					addConditionedProperty("CHOICE", new ConditionedProperty(indic, new Integer(c), args.get(1), new Boolean(false)));
					return true;
				}
				else if (argCount == 3) {
					int c = -1;
					try {
						c = (int)Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					String b = args.get(2);
					boolean b1 = false;
					// The flag is set only when the third argument is "*SPACEB", ignoring case;
					// any other text is dropped.
					if ("*SPACEB".equalsIgnoreCase(b)) {
						b1 = true;
					}
					addConditionedProperty("CHOICE", new ConditionedProperty(indic, new Integer(c), args.get(1), new Boolean(b1)));
					return true;
				}
			case 77:
				if (argCount == 1) {
					String[] temp = new String[] { args.get(0) };
					// The single colour name is turned into its mask, so "PNK" gives 24.
					int color = convertColorParams(temp);
					addConditionedProperty("COLOR", new ConditionedProperty(indic, new Integer(color)));
					return true;
				}
			case 85:
				if (argCount == 1) {
					addConditionedProperty("DFTVAL", new ConditionedProperty(indic, args.get(0)));
					return true;
				}
			case 88:
				if (argCount > 0) {
					String[] args1 = new String[argCount];
					args.toArray(args1);
					if ((args1 != null) && (args1.length > 0)) {
						String attr = args1[0];
						// A first argument beginning with '&' names the field that supplies the
						// attribute, so it is kept as the string, not as a bit mask.
						if ((attr.length() > 0) && (attr.charAt(0) == '&')) {
							addConditionedProperty("DSPATR", new ConditionedProperty(indic, attr));
						}
						else {
							// All arguments, the first one included, are folded into one mask; for
							// example, {"HI", "RI"} gives 3. The first argument is read with
							// length(), so it must not be null.
							int dspAttr = convertDisplayAttributes(args1);
							addConditionedProperty("DSPATR", new ConditionedProperty(indic, new Integer(dspAttr)));
						}
					}
					else {
						int dspAttr = convertDisplayAttributes(args1);
						addConditionedProperty("DSPATR", new ConditionedProperty(indic, new Integer(dspAttr)));
					}
					return true;
				}
			case 92:
				if (argCount == 0) {
					addConditionedProperty("DUP", new ConditionedProperty(indic, new Integer(-1), null));
					return true;
				}
				if (argCount == 1) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					// A DUP indicator from 1 to 99 is also registered as a response indicator.
					if ((pkey > 0) && (pkey < 100)) {
						addResponseIndicator(pkey);
					}
					addConditionedProperty("DUP", new ConditionedProperty(indic, new Integer(pkey), null));
					return true;
				}
				if (argCount == 2) {
					int pkey = -1;
					try {
						pkey = Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					if ((pkey > 0) && (pkey < 100)) {
						addResponseIndicator(pkey);
					}
					addConditionedProperty("DUP", new ConditionedProperty(indic, new Integer(pkey), args.get(1)));
					return true;
				}
			case 99:
				if (argCount == 1) {
					// Follows the same argument shapes and indicator rules as SFLMSG above.
					addConditionedProperty("ERRMSG", new ConditionedProperty(indic, new Integer(-1), args.get(0)));
					return true;
				}
				else if (argCount == 2) {
					int num = -1;
					try {
						num = Integer.parseInt(args.get(1));
					}
					catch (Exception e) {}
					if ((num > 0) && (num < 100)) {
						addResponseIndicator(num);
					}
					addConditionedProperty("ERRMSG", new ConditionedProperty(indic, new Integer(num), args.get(0)));
					return true;
				}
			case 100:
				if (argCount == 2) {
					addConditionedProperty("ERRMSGID", new ConditionedProperty(indic, new Integer(-1), args.get(0), args.get(1), null));
					return true;
				}
				else if (argCount == 3) {
					String mI = args.get(2);
					boolean isMII = true;
					// Follows the same '&' test and argument shapes as SFLMSGID above.
					if ((mI != null) && (mI.length() > 0) && (mI.charAt(0) == '&')) {
						isMII = false;
					}
					if (!isMII) {
						addConditionedProperty("ERRMSGID", new ConditionedProperty(indic, new Integer(-1), args.get(0), args.get(1), mI));
					}
					else {
						int num = -1;
						try {
							num = Integer.parseInt(mI);
						}
						catch (Exception e) {}
						if ((num > 0) && (num < 100)) {
							addResponseIndicator(num);
						}
						addConditionedProperty("ERRMSGID", new ConditionedProperty(indic, new Integer(num), args.get(0), args.get(1), null));
					}
					return true;
				}
				else if (argCount == 4) {
					int num = -1;
					try {
						num = Integer.parseInt(args.get(2));
					}
					catch (Exception e) {}
					if ((num > 0) && (num < 100)) {
						addResponseIndicator(num);
					}
					addConditionedProperty("ERRMSGID", new ConditionedProperty(indic, new Integer(num), args.get(0), args.get(1), args.get(3)));
					return true;
				}
			case 144:
				if (argCount == 3) {
					int c = -1;
					try {
						c = (int)Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					// The first argument is the choice number, which stays -1 if it is not
					// numeric. The fourth slot is filled only when four arguments are given.
					addConditionedProperty("MNUBARCHC", new ConditionedProperty(indic, new Integer(c), args.get(1), args.get(2), null));
					return true;
				}
				else if (argCount == 4) {
					int c = -1;
					try {
						c = (int)Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("MNUBARCHC", new ConditionedProperty(indic, new Integer(c), args.get(1), args.get(2), args.get(3)));
					return true;
				}
			case 146:
				if (argCount > 0) {
					String[] args1 = new String[argCount];
					args.toArray(args1);
					// Every argument is stored as one array.
					addConditionedProperty("MNUBARSEP", new ConditionedProperty(indic, args1));
					return true;
				}
			case 151:
				if (argCount == 3) {
					int c = -1;
					try {
						c = (int)Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					addConditionedProperty("MSGCON", new ConditionedProperty(indic, new Integer(c), args.get(1), args.get(2)));
					return true;
				}
			case 152:
				if (argCount == 1) {
					// With one argument, all three slots are null and the argument itself is not
					// kept. With two arguments, they fill the last two slots.
					addConditionedProperty("MSGID", new ConditionedProperty(indic, null, null, null));
					return true;
				}
				else if (argCount == 2) {
					addConditionedProperty("MSGID", new ConditionedProperty(indic, null, args.get(0), args.get(1)));
					return true;
				}
				else if (argCount == 3) {
					addConditionedProperty("MSGID", new ConditionedProperty(indic, args.get(0), args.get(1), args.get(2)));
					return true;
				}
			case 164:
				if (argCount == 2) {
					int c = -1;
					try {
						c = (int)Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					// With two arguments, the third slot is null and the flag is false.
					addConditionedProperty("PSHBTNCHC", new ConditionedProperty(indic, new Integer(c), args.get(1), null, new Boolean(false)));
					return true;
				}
				else if (argCount == 3) {
					int c = -1;
					try {
						c = (int)Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					String b = args.get(2);
					// A third argument of "*SPACEB" sets the flag. Any other third argument is
					// stored in the third slot, with the flag false.
					if ("*SPACEB".equalsIgnoreCase(b)) {
						addConditionedProperty("PSHBTNCHC", new ConditionedProperty(indic, new Integer(c), args.get(1), null, new Boolean(true)));
					}
					else {
						addConditionedProperty("PSHBTNCHC", new ConditionedProperty(indic, new Integer(c), args.get(1), b, new Boolean(false)));
					}
					return true;
				}
				else if (argCount == 4) {
					int c = -1;
					try {
						c = (int)Integer.parseInt(args.get(0));
					}
					catch (Exception e) {}
					// With four arguments the flag is true and the fourth argument is not read.
					addConditionedProperty("PSHBTNCHC", new ConditionedProperty(indic, new Integer(c), args.get(1), args.get(2), new Boolean(true)));
					return true;
				}
			case 114:
				if (argCount == 0) {
					addConditionedProperty("HLPBDY", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			case 118:
				if (argCount == 0) {
					addConditionedProperty("HLPEXCLD", new ConditionedProperty(indic, new Boolean(true)));
					return true;
				}
			}
		}
		// Keywords accepted at every level
		switch (opCode) {
		// Keywords accepted at every level.
		case 9:
			if (argCount == 1) {
				String param = args.get(0);
				if ("RA".equalsIgnoreCase(param)) {
					// Each form maps to one check bit: RA gives ER, which is 512, RAB gives RB,
					// which is 4096, and RAZ gives RZ, which is 8192.
					int c = convertCheckParams(new String[] { "ER" });
					addConditionedProperty("CHECK", new ConditionedProperty(indic, new Integer(c)));
					return true;
				}
				if ("RAB".equalsIgnoreCase(param)) {
					int c = convertCheckParams(new String[] { "RB" });
					addConditionedProperty("CHECK", new ConditionedProperty(indic, new Integer(c)));
					return true;
				}
				if ("RAZ".equalsIgnoreCase(param)) {
					int c = convertCheckParams(new String[] { "RZ" });
					addConditionedProperty("CHECK", new ConditionedProperty(indic, new Integer(c)));
					return true;
				}
			}
			else if (argCount == 2) {
				String param = args.get(0);
				// A two-argument form whose first argument is not RA returns false at once,
				// without reaching the cases below.
				if (!"RA".equalsIgnoreCase(param)) {
					return false;
				}
				param = args.get(1);
				if ("RAB".equalsIgnoreCase(param)) {
					int c = convertCheckParams(new String[] { "RA", "RB" });
					addConditionedProperty("CHECK", new ConditionedProperty(indic, new Integer(c)));
					return true;
				}
				if ("RAZ".equalsIgnoreCase(param)) {
					int c = convertCheckParams(new String[] { "RA", "RZ" });
					addConditionedProperty("CHECK", new ConditionedProperty(indic, new Integer(c)));
					return true;
				}
			}
		// Each argument is converted through convertCheckParams, and words it does not know add no
		// bit, so a list of only unknown words stores 0. Case 9 also falls through to here when
		// its one or two arguments match none of its forms.
		case 68:
			if (argCount > 0) {
				String[] temp = new String[argCount];
				args.toArray(temp);
				int c = convertCheckParams(temp);
				addConditionedProperty("CHECK", new ConditionedProperty(indic, new Integer(c)));
				return true;
			}
		case 96:
			if ((argCount >= 0) && (argCount < 4)) {
				// Accepts up to three arguments. With none, an empty array is stored rather than
				// null.
				String[] temp = new String[argCount];
				if (argCount > 0) {
					args.toArray(temp);
				}
				addConditionedProperty("ENTFLDATR", new ConditionedProperty(indic, temp));
				return true;
			}
		case 139:
			if (argCount == 0) {
				int c = convertCheckParams(new String[] { "LC" });
				// Stores the LC check bit, 2048, and passes null instead of indic as the
				// condition.
				addConditionedProperty("CHECK", new ConditionedProperty(null, new Integer(c)));
				return true;
			}
		}
		// Reached when no switch accepted the opcode and argument count pair.
		return false;
	}

	/**
	 * Returns the map itself, not a copy, so changes made through it alter this object. It is null
	 * until a property is added.
	 */
	protected HashMap<String, List<ConditionedProperty>> getProperties() {
		return conditionedProperties;
	}

	protected List<Integer> getResponseIndicators() {
		return responseIndicators;
	}

	protected List<Integer> getOptionIndicators() {
		return optionIndicators;
	}

	/**
	 * Adds c once. A repeated number is ignored, so insertion order reflects first use.
	 */
	protected void addResponseIndicator(int c) {
		if (responseIndicators == null) {
			responseIndicators = new ArrayList<Integer> ();
		}
		Integer i = new Integer(c);
		if (responseIndicators.contains(i)) {
			return;
		}
		responseIndicators.add(i);
	}

	/**
	 * Merges the numbers in order, skipping those already present, and ignores a null list. An
	 * exception partway through is swallowed and leaves the entries added so far.
	 */
	protected void addResponseIndicators(List<Integer> indics) {
		if (indics == null) {
			return;
		}
		Integer it;
		try {
			if (responseIndicators == null) {
				responseIndicators = new ArrayList<Integer> ();
			}
			for (int i = 0; i < indics.size(); i++) {
				it = indics.get(i);
				if (!responseIndicators.contains(it)) {
					responseIndicators.add(it);
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Adds c once. A repeated number is ignored, and the list is created on the first call.
	 */
	protected void addOptionIndicator(int c) {
		if (optionIndicators == null) {
			optionIndicators = new ArrayList<Integer> ();
		}
		Integer i = new Integer(c);
		if (optionIndicators.contains(i)) {
			return;
		}
		optionIndicators.add(i);
	}

	/**
	 * Merges option numbers in order, for example a list returned by the static
	 * getOptionIndicators, skipping duplicates and ignoring null. Any exception is swallowed and
	 * the entries added before it stay.
	 */
	protected void addOptionIndicators(List<Integer> indics) {
		if (indics == null) {
			return;
		}
		Integer it;
		try {
			if (optionIndicators == null) {
				optionIndicators = new ArrayList<Integer> ();
			}
			for (int i = 0; i < indics.size(); i++) {
				it = indics.get(i);
				if (!optionIndicators.contains(it)) {
					optionIndicators.add(it);
				}
			}
		}
		catch (Exception e) {}
	}

}
