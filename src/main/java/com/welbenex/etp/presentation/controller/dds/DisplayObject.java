/*
 * Records display-file keywords, each with its indicator condition, and later picks the ones that
 * apply for a given set of indicators. `initialize` is called once per keyword. It checks what
 * kind of object `this` is (a `DisplayFileObject`, `DisplayRecordObject` or `DisplayFieldObject`)
 * and tries several switch blocks in order. A match stores a `ConditionedProperty` in a map keyed
 * by keyword name. `getConditionedProperties` later merges the entries that pass `meetsCondition`
 * across field, record and file objects. The static converters turn keyword parameter words into
 * OR-ed bit masks. The response and option indicator lists are created on first use and never hold
 * duplicates.
 */
package com.welbenex.etp.presentation.controller.dds;

import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared base for file, record and field display objects: holds their keyword properties and the
 * indicator numbers they collect.
 */
abstract class DisplayObject {
    /**
     * Keyword name to every entry stored for that keyword, in the order `initialize` added them.
     * It stays null until the first keyword is stored, so `getProperties` can return null and
     * callers must check for it.
     */
    private HashMap<String, List<ConditionedProperty>> conditionedProperties = null;
    /**
     * Response indicator numbers, created on first add, with no duplicates. Inside this class it
     * is filled only for SFLMSG, SFLMSGID, DUP, ERRMSG and ERRMSGID when the parsed number is from
     * 1 to 99.
     */
    private List<Integer> responseIndicators;
    /**
     * Option indicator numbers, created on first add and kept without duplicates; only the two
     * `addOptionIndicator` methods write to it.
     */
    private List<Integer> optionIndicators;

    /**
     * Appends rather than replaces, so one keyword given several times with different conditions
     * keeps every entry, and `getConditionedProperties` can then return more than one for the same
     * name.
     */
    private void addConditionedProperty(String property, ConditionedProperty value) {
        List<ConditionedProperty> list = null;
        // A map just created here is empty, so the lookup is skipped and `list` stays null, which
        // forces a new list below.
        if(conditionedProperties == null) {
            conditionedProperties = new HashMap<String, List<ConditionedProperty>> ();
        }
        else {
            list = conditionedProperties.get(property);
        }

        if(list == null) {
            list = new ArrayList<ConditionedProperty>();
            conditionedProperties.put(property, list);
        }
        list.add(value);
    }

    /**
     * Gathers the entries for one keyword whose condition holds for the given indicators and
     * display mode. Field entries come first, then record entries, then file entries. A record or
     * file entry is skipped when an equal one (by the list's `contains`, that is `equals`) is
     * already collected. For example, one passing field entry plus two passing record entries, one
     * equal to the field entry, gives an array of two. Any of the three objects may be null.
     */
    protected static ConditionedProperty[] getConditionedProperties(String property, boolean[] indicators, String displayMode, DisplayFileObject displayFileObject, DisplayRecordObject displayRecordObject, DisplayFieldObject displayFieldObject) {
        List<?> fieldList = null;
        List<?> recordList = null;
		List<?> fileList = null;
        
    	ArrayList<ConditionedProperty> temp = new ArrayList<ConditionedProperty>();
        if(displayFieldObject != null && displayFieldObject.getProperties() != null) { //add field level constants
            // The map stores `ConditionedProperty` lists, so the cast of each element below holds.
            // A keyword absent at a level yields null and that level adds nothing.
            fieldList  = (List<?>)displayFieldObject.getProperties().get(property);
            if(fieldList != null) {
            	int size = fieldList.size();
                for(int i = 0; i < size; i++) {
                	ConditionedProperty p = (ConditionedProperty)fieldList.get(i);
                	if(p.meetsCondition(indicators, displayMode)) temp.add(p);
                }
            }
        }
        if(displayRecordObject != null && displayRecordObject.getProperties() != null) { //add record level constants, not overridden by field level constants
        	recordList = (List<?>)displayRecordObject.getProperties().get(property);
            if(recordList != null) {
            	int size = recordList.size();
                for(int i = 0; i < size; i++) {
                	ConditionedProperty p = (ConditionedProperty)recordList.get(i);
                	if(p.meetsCondition(indicators, displayMode) && !temp.contains(p)) temp.add(p);
                }
            }
        }
        if(displayFileObject != null && displayFileObject.getProperties() != null) { //add file level constants, not overridden by record or field level constants
        	fileList = (List<?>)displayFileObject.getProperties().get(property);
            if(fileList != null) {
            	int size = fileList.size();
                for(int i = 0; i < size; i++) {
                	ConditionedProperty p = (ConditionedProperty)fileList.get(i);
                	if(p.meetsCondition(indicators, displayMode) && !temp.contains(p)) temp.add(p);
                }
            }
        }
        // When nothing passes, callers get null rather than an empty array and must test for it.
        if(temp.size() == 0) return null;
        ConditionedProperty[] returnArray = new ConditionedProperty[temp.size()];
        temp.toArray(returnArray);
        return returnArray;
    }

    // collects the indicator numbers referenced by a condition array
    protected static List<Integer> getOptionIndicators(int[] condition) {
    	// A null condition yields null, not an empty list, so callers must tell "no condition"
    	// apart from "condition without indicators".
    	if(condition == null) return null;
    	ArrayList<Integer> list = new ArrayList<Integer>();
    	int count = 0;
    	// Walks the encoded condition. 100 and 101 are single-entry separators and are skipped.
    	// Inside a group, at most three indicator numbers are read. 103 is a one-entry prefix that
    	// is consumed before the number it precedes. 102 starts a block that is skipped as nine
    	// entries in all. Only values from 0 to 99 are collected. For example, {5, 103, 7, 100,
    	// 12} gives [5, 7, 12].
    	while(count < condition.length) {
    		int cond = condition[count];
    		// Separator entries are consumed one at a time by the outer loop. This happens both
    		// here and when the inner loop stops in front of one, as seen at the break below.
    		if(cond == 100 || cond == 101) {
    			count++;
    			continue;
    		}
    		// Negative values and values above 103 are stepped over singly and never start a
    		// group.
    		if(cond < 0 || cond > 103) {
    			count++;
    			continue;
    		}
    		// A group ends after three numbers even if more follow, but the outer loop starts a
    		// new group at once. So {1, 2, 3, 4} reads 1, 2, 3 in the first group and 4 in a
    		// second, giving [1, 2, 3, 4].
    		for(int z = 0; z < 3; z++) {
	    		// A 103 as the last entry pushes `count` to the array length, and the loops end
	    		// without reading further.
	    		if(cond == 103) {
	    			count++;
	    			if(count < condition.length) cond = condition[count];
	    			else break;
	    		}
	    		if(cond == 102) {
	    			// Skips the 102 entry and the eight name characters that follow it as one unit.
	    			count += 9;
	    			break;
	    		}
				// Leaves `count` on the value 100 or above, so the outer loop sees that value next
				// and handles it as a separator or skips it.
				if(cond < 0 || cond >= 100) break;
				int indic = cond;
				list.add(new Integer(indic));
    			count++;
	    		if(count < condition.length) cond = condition[count];
    			else break;
    		}
    	}
    	return list;
    }
    
    /**
     * Same as the two-argument form starting at the first parameter.
     */
    static int convertCheckParams(String[] params) {
    	return convertCheckParams(params, 0);
    }
    
    /**
     * ORs one bit per recognised word, ignoring case and unknown words, from `index` to the end.
     * For example, {"ME", "rb"} gives 0x2 | 0x1000 = 0x1002. A null array or an index at or past
     * the end gives 0, and a negative index throws `ArrayIndexOutOfBoundsException`.
     */
    static int convertCheckParams(String[] params, int index) {
        int check = 0;
    	if(params == null) return check;
        for(int i = index; i < params.length; i++) {
            String param = params[i];
            if("AB".equalsIgnoreCase(param)) check |= 0x1;
            else if("ME".equalsIgnoreCase(param)) check |= 0x2;
            else if("MF".equalsIgnoreCase(param)) check |= 0x4;
            else if("M10".equalsIgnoreCase(param)) check |= 0x8;
            else if("M10F".equalsIgnoreCase(param)) check |= 0x10;
            else if("M11".equalsIgnoreCase(param)) check |= 0x20;
            else if("M11F".equalsIgnoreCase(param)) check |= 0x40;
            else if("VN".equalsIgnoreCase(param)) check |= 0x80;
            else if("VNE".equalsIgnoreCase(param)) check |= 0x100;
            else if("ER".equalsIgnoreCase(param)) check |= 0x200;
            else if("FE".equalsIgnoreCase(param)) check |= 0x400;
            else if("LC".equalsIgnoreCase(param)) check |= 0x800;
            else if("RB".equalsIgnoreCase(param)) check |= 0x1000;
            else if("RZ".equalsIgnoreCase(param)) check |= 0x2000;
            else if("RL".equalsIgnoreCase(param)) check |= 0x4000;
            else if("RLTB".equalsIgnoreCase(param)) check |= 0x8000;
        }
        return check;
    }

    /**
     * Same as the two-argument form starting at the first parameter.
     */
    static int convertDisplayAttributes(String[] params) {
    	return convertDisplayAttributes(params, 0);
    }
    
    /**
     * ORs the attribute bits of each recognised word, ignoring case and unknown words. ND adds
     * 0x7, which already holds the RI, HI and UL bits (0x1, 0x2, 0x4). So {"HI", "UL"} gives 0x6,
     * while {"ND", "HI"} gives 0x7. A null array gives 0.
     */
    static int convertDisplayAttributes(String[] params, int index) {
    	int dspatr = 0;
    	if(params == null) return dspatr;
        for(int i = index; i < params.length; i++) {
            String param = params[i];
            if("BL".equalsIgnoreCase(param)) dspatr |= 0x8;
            else if("CS".equalsIgnoreCase(param)) dspatr |= 0x10;
            else if("HI".equalsIgnoreCase(param)) dspatr |= 0x2;
            else if("ND".equalsIgnoreCase(param)) dspatr |= 0x7;
            else if("PC".equalsIgnoreCase(param)) dspatr |= 0x800;
            else if("RI".equalsIgnoreCase(param)) dspatr |= 0x1;
            else if("UL".equalsIgnoreCase(param)) dspatr |= 0x4;
            else if("MDT".equalsIgnoreCase(param)) dspatr |= 0x100;
            else if("OID".equalsIgnoreCase(param)) dspatr |= 0x200;
            else if("PR".equalsIgnoreCase(param)) dspatr |= 0x80;
            else if("SP".equalsIgnoreCase(param)) dspatr |= 0x400;
        }
    	return dspatr;
    }
    
    /**
     * Same as the two-argument form starting at the first parameter.
     */
    static int convertColorParams(String[] params) {
    	return convertColorParams(params, 0);
    }
    
    /**
     * ORs the value of each recognised colour word. GRN adds 0, so GRN alone gives the same result
     * as no or unknown colours. Values can overlap: {"RED", "BLU"} gives 0x8 | 0x1a = 0x1a, the
     * same as BLU alone.
     */
    static int convertColorParams(String[] params, int index) {
    	int color = 0;
    	if(params == null) return color;
        for(int i = index; i < params.length; i++) {
            String param = params[i];
            if("BLU".equalsIgnoreCase(param)) color |= 0x1a;
            else if("GRN".equalsIgnoreCase(param)) color |= 0;
            else if("PNK".equalsIgnoreCase(param)) color |= 0x18;
            else if("RED".equalsIgnoreCase(param)) color |= 0x8;
            else if("TRQ".equalsIgnoreCase(param)) color |= 0x10;
            else if("YLW".equalsIgnoreCase(param)) color |= 0x12;
            else if("WHT".equalsIgnoreCase(param)) color |= 0x2;
        }
        return color;
    }
    
    /*
     *  The boolean return flag must be checked for a value of false.  If it is, then 
     *  an invalid keyword has come into the system.
     *  Within each switch the cases fall through to the following case when the
     *  number of parameters does not match.
     */
	protected boolean initialize(int keywordIndex, int[] condition, int numParams, List<String> params) {
    	// Every object but a `DisplayFileObject` takes these three flag keywords here. A record
    	// reaches this block before the record block below and returns true here when the keyword
    	// has no parameters.
    	if(!(this instanceof DisplayFileObject) ) {
    		switch (keywordIndex) {
				case DDSStatement.OVRATR:
					if(numParams == 0) {
						addConditionedProperty("OVRATR", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.OVRDTA:
					if(numParams == 0) {
						addConditionedProperty("OVRDTA", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.PUTRETAIN:
					if(numParams == 0) {
						addConditionedProperty("PUTRETAIN", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
					// A wrong parameter count falls through to here and leaves this switch, so the
					// later blocks still get the keyword.
					break;
				default:
					break;
    		}
    	}
    	// File and field objects take the help keywords; a record goes to the record-only block in
    	// the else branch.
    	if(!(this instanceof DisplayRecordObject) ) {
    		switch (keywordIndex) {
				case DDSStatement.HLPDOC:
					if(numParams == 3) {
						addConditionedProperty("HLPDOC", new ConditionedProperty(condition, 
								params.get(0), 
								params.get(1), 
								params.get(2)));
						return true;
					}
				// HLPPNLGRP shares the body below and is stored under the key "HLPRCD", so a
				// lookup by "HLPPNLGRP" finds nothing.
				case DDSStatement.HLPPNLGRP:
				case DDSStatement.HLPRCD:
					if(numParams == 1) {
						addConditionedProperty("HLPRCD", new ConditionedProperty(condition, 
								params.get(0), 
								null));
						return true;
					}
					if(numParams == 2) {
						addConditionedProperty("HLPRCD", new ConditionedProperty(condition, 
								params.get(0), 
								params.get(1)));
						return true;
					}
					break;
				default:
					break;
    		}
    	}
    	else {
    		// Record-level keywords; a keyword reached with a parameter count its case rejects
    		// falls into the cases after it until one accepts or the break is reached.
    		switch (keywordIndex) {
				case DDSStatement.ALARM:
					if(numParams == 0) {
						addConditionedProperty("ALARM", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.BLINK:
					if(numParams == 0) {
						addConditionedProperty("BLINK", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.CSRLOC:
					if(numParams == 2) {
						String lineField = params.get(0);
						String columnField = params.get(1);
						addConditionedProperty("CSRLOC", new ConditionedProperty(condition, lineField, columnField));
						return true;
					}
				case DDSStatement.DSPMOD:
					if(numParams == 1) {
						addConditionedProperty("DSPMOD", new ConditionedProperty(condition, params.get(0)));
						return true;
					}
				case DDSStatement.ERASE:
					// Takes all parameters as record names; the array is sized from `numParams`,
					// so that count must match the list's size for `toArray` to fill it.
					if(numParams > 0) {
						String recordNames[] = new String[numParams];
						params.toArray(recordNames);
						addConditionedProperty("ERASE", new ConditionedProperty(condition, recordNames));
						return true;
					}
				case DDSStatement.ERASEINP:
					if(numParams == 0) {
						// With no parameter, the stored value is null.
						addConditionedProperty("ERASEINP", new ConditionedProperty(condition, null));
						return true;
					}
					if(numParams == 1) {
						addConditionedProperty("ERASEINP", new ConditionedProperty(condition, params.get(0)));
						return true;
					}
				case DDSStatement.FRCDTA:
					if(numParams == 0) {
						addConditionedProperty("FRCDTA", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.HLPCLR:
					if(numParams == 0) {
						addConditionedProperty("HLPCLR", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.INZINP:
					if(numParams == 0) {
						addConditionedProperty("INZINP", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.LOCK:
					if(numParams == 0) {
						addConditionedProperty("LOCK", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.LOGOUT:
					if(numParams == 0) {
						addConditionedProperty("LOGOUT", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.MDTOFF:
					if(numParams == 0) {
						// With no parameter, "*UNPR" is stored as the default value.
						addConditionedProperty("MDTOFF", new ConditionedProperty(condition, "*UNPR"));
						return true;
					}
					else if(numParams == 1) {
						addConditionedProperty("MDTOFF", new ConditionedProperty(condition, params.get(0)));
						return true;
					}
				case DDSStatement.MNUBARDSP:
					if(numParams == 0) {
						// A single parameter goes to the third value and two fill the first two,
						// so the position of a given parameter depends on how many there are.
						addConditionedProperty("MNUBARDSP", new ConditionedProperty(condition, null, null, null));
						return true;
					}
					else if(numParams == 1) {
						addConditionedProperty("MNUBARDSP", new ConditionedProperty(condition, null, null, params.get(0)));
						return true;
					}
					else if(numParams == 2) {
						addConditionedProperty("MNUBARDSP", 
								new ConditionedProperty(condition, params.get(0), params.get(1), null));
						return true;
					}
					else if(numParams == 3) {
						addConditionedProperty("MNUBARDSP",
								new ConditionedProperty(condition, params.get(0), params.get(1), params.get(2)));
						return true;
					}
				case DDSStatement.OVERLAY:
					if(numParams == 0) {
						addConditionedProperty("OVERLAY", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.PROTECT:
					if(numParams == 0) {
						addConditionedProperty("PROTECT", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.PUTOVR:
					if(numParams == 0) {
						addConditionedProperty("PUTOVR", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.RETLCKSTS:
					if(numParams == 0) {
						addConditionedProperty("RETLCKSTS", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.RMVWDW:
					if(numParams == 0) {
						addConditionedProperty("RMVWDW", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.SFLCLR:
					if(numParams == 0) {
						addConditionedProperty("SFLCLR", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.SFLDLT:
					if(numParams == 0) {
						addConditionedProperty("SFLDLT", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.SFLDROP:
					if(numParams == 1) {
						int fk = -1;
						try {
							// Drops the first two characters and parses the rest, e.g. "CA05"
							// gives 5. A short, null or non-numeric parameter leaves -1, and the
							// keyword is still stored and accepted.
							fk = Integer.parseInt(params.get(0).substring(2));
						}
						catch(Exception e) {}
						addConditionedProperty("SFLDROP", new ConditionedProperty(condition, new Integer(fk)));
						return true;
					}
				case DDSStatement.SFLDSP:
					if(numParams == 0) {
						addConditionedProperty("SFLDSP", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.SFLDSPCTL:
					if(numParams == 0) {
						addConditionedProperty("SFLDSPCTL", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.SFLEND:
					if(numParams == 0) {
						// With no parameters, "*PLUS" is stored as the first value.
						addConditionedProperty("SFLEND", new ConditionedProperty(condition, "*PLUS", null));
						return true;
					}
					else if(numParams == 1) {
						addConditionedProperty("SFLEND", new ConditionedProperty(condition, params.get(0), null));
						return true;
					}
					else if(numParams == 2) {
						addConditionedProperty("SFLEND", new ConditionedProperty(condition, params.get(0), params.get(1)));
						return true;
					}
				case DDSStatement.SFLFOLD:
					if(numParams == 1) {
						int fk = -1;
						try {
							// Parsed the same way as SFLDROP, e.g. "CF12" gives 12, falling back
							// to -1.
							fk = Integer.parseInt(params.get(0).substring(2));
						}
						catch(Exception e) {}
						addConditionedProperty("SFLFOLD", new ConditionedProperty(condition, new Integer(fk)));
						return true;
					}
				case DDSStatement.SFLINZ:
					if(numParams == 0) {
						addConditionedProperty("SFLINZ", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.SFLMSG:
					if(numParams == 1) {
						// With one parameter there is no response indicator, so -1 is stored as
						// the indicator value.
						addConditionedProperty("SFLMSG", new ConditionedProperty(condition, new Integer(-1), params.get(0)));
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(1));
						}
						catch(Exception e) {}
						// Only 1 to 99 is registered, but whatever was parsed, including -1 on
						// failure, is stored in the entry.
						if(respIndic > 0 && respIndic < 100) addResponseIndicator(respIndic);
						addConditionedProperty("SFLMSG", new ConditionedProperty(condition, new Integer(respIndic), params.get(0)));
						return true;
					}
				case DDSStatement.SFLMSGID:
					if(numParams == 2) {
						addConditionedProperty("SFLMSGID", new ConditionedProperty(condition, new Integer(-1), 
								params.get(0), 
								params.get(1), null));
						return true;
					}
					else if(numParams == 3) {
						// With three parameters the third is either a text starting with '&',
						// stored as the fourth value with indicator -1, or a response indicator.
						// For example, "25" stores 25, registers it and leaves the fourth value
						// null.
						boolean isRespIndic = true;
						String thirdParam = params.get(2);
						if(thirdParam != null && thirdParam.length() > 0) {
							if(thirdParam.charAt(0) == '&') isRespIndic = false;
						}
						if(!isRespIndic) {
							addConditionedProperty("SFLMSGID", new ConditionedProperty(condition, new Integer(-1), 
									params.get(0), 
									params.get(1),  
									thirdParam));
						}
						else {
							int respIndic = -1;
							try {
								respIndic = Integer.parseInt(thirdParam);
							}
							catch(Exception e) {}
							if(respIndic > 0 && respIndic < 100) addResponseIndicator(respIndic);
							addConditionedProperty("SFLMSGID", new ConditionedProperty(condition, new Integer(respIndic), 
									params.get(0), 
									params.get(1),  
									null));
						}
						return true;
					}
					else if(numParams == 4) {
						// With four parameters the third is the indicator and the fourth is stored
						// as the last value.
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(2));
						}
						catch(Exception e) {}
						if(respIndic > 0 && respIndic < 100) addResponseIndicator(respIndic);
						addConditionedProperty("SFLMSGID", new ConditionedProperty(condition, new Integer(respIndic), 
								params.get(0), 
								params.get(1),  
								params.get(3)));
						return true;
					}
				case DDSStatement.SFLNXTCHG:
					if(numParams == 0) {
						addConditionedProperty("SFLNXTCHG", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.USRRSTDSP:
					if(numParams == 0) {
						addConditionedProperty("USRRSTDSP", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.WDWTITLE:
					// Takes zero to five parameters; with none, the stored options array is null
					// rather than empty.
					if(numParams >= 0 && numParams < 6) {
						String options[] = null;
						if(numParams > 0) {
							options = new String[numParams];
							params.toArray(options);
						}
						addConditionedProperty("WDWTITLE", new ConditionedProperty(condition, options));
						return true;
					}
				case DDSStatement.OVRATR:
					if(numParams == 0) {
						addConditionedProperty("OVRATR", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.OVRDTA:
					if(numParams == 0) {
						addConditionedProperty("OVRDTA", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
				case DDSStatement.PUTRETAIN:
					if(numParams == 0) {
						addConditionedProperty("PUTRETAIN", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
					// All record-level cases end here when their counts fail, leaving the switch
					// for the later blocks.
					break;
                default:
                    break;
			}
    	}
    	// Files and records take the command-key and window keywords; fields take the choice and
    	// display keywords in the else branch.
    	if(!(this instanceof DisplayFieldObject)) {
    		switch(keywordIndex) {
	    		case DDSStatement.CA01:
	    		case DDSStatement.CA02:
	    		case DDSStatement.CA03:
	    		case DDSStatement.CA04:
	    		case DDSStatement.CA05:
	    		case DDSStatement.CA06:
	    		case DDSStatement.CA07:
	    		case DDSStatement.CA08:
	    		case DDSStatement.CA09:
	    		case DDSStatement.CA10:
	    		case DDSStatement.CA11:
	    		case DDSStatement.CA12:
	    		case DDSStatement.CA13:
	    		case DDSStatement.CA14:
	    		case DDSStatement.CA15:
	    		case DDSStatement.CA16:
	    		case DDSStatement.CA17:
	    		case DDSStatement.CA18:
	    		case DDSStatement.CA19:
	    		case DDSStatement.CA20:
	    		case DDSStatement.CA21:
	    		case DDSStatement.CA22:
	    		case DDSStatement.CA23:
	    		case DDSStatement.CA24:
					if(numParams == 0) {
						// Turns the keyword constant into a key number, e.g. CA03 gives 3 and the
						// key "CA3" without a leading zero. This holds only if the constants run
						// consecutively from CA01.
						int fk = keywordIndex - DDSStatement.CA01 + 1;
						addConditionedProperty("CA" + fk, new ConditionedProperty(condition, new Integer(-1), null));
						return true;
					}
					else if(numParams == 1) {
						int respIndic = -1;
						try {
							// The parsed indicator is stored in the entry but, unlike the message
							// keywords, is not added to `responseIndicators`.
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						int fk = keywordIndex - DDSStatement.CA01 + 1;
						addConditionedProperty("CA" + fk, new ConditionedProperty(condition, new Integer(respIndic), null));
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						int fk = keywordIndex - DDSStatement.CA01 + 1;
						addConditionedProperty("CA" + fk, new ConditionedProperty(condition, new Integer(respIndic), params.get(1)));
						return true;
					}
	    		case DDSStatement.CF01:
	    		case DDSStatement.CF02:
	    		case DDSStatement.CF03:
	    		case DDSStatement.CF04:
	    		case DDSStatement.CF05:
	    		case DDSStatement.CF06:
	    		case DDSStatement.CF07:
	    		case DDSStatement.CF08:
	    		case DDSStatement.CF09:
	    		case DDSStatement.CF10:
	    		case DDSStatement.CF11:
	    		case DDSStatement.CF12:
	    		case DDSStatement.CF13:
	    		case DDSStatement.CF14:
	    		case DDSStatement.CF15:
	    		case DDSStatement.CF16:
	    		case DDSStatement.CF17:
	    		case DDSStatement.CF18:
	    		case DDSStatement.CF19:
	    		case DDSStatement.CF20:
	    		case DDSStatement.CF21:
	    		case DDSStatement.CF22:
	    		case DDSStatement.CF23:
	    		case DDSStatement.CF24:
					if(numParams == 0) {
						// Same numbering as the CA keys, e.g. CF12 gives the key "CF12" and CF01
						// gives "CF1".
						int fk = keywordIndex - DDSStatement.CF01 + 1;
						addConditionedProperty("CF" + fk, new ConditionedProperty(condition, new Integer(-1), null));
						return true;
					}
					else if(numParams == 1) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						int fk = keywordIndex - DDSStatement.CF01 + 1;
						addConditionedProperty("CF" + fk, new ConditionedProperty(condition, new Integer(respIndic), null));
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						int fk = keywordIndex - DDSStatement.CF01 + 1;
						addConditionedProperty("CF" + fk, new ConditionedProperty(condition, new Integer(respIndic), params.get(1)));
						return true;
					}
	    		case DDSStatement.CLEAR:
					if(numParams == 0) {
						addConditionedProperty("CLEAR", new ConditionedProperty(condition, new Integer(-1), null));
						return true;
					}
					else if(numParams == 1) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("CLEAR", new ConditionedProperty(condition, new Integer(respIndic), null));
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("CLEAR", new ConditionedProperty(condition, new Integer(respIndic), params.get(1)));
						return true;
					}
	    		case DDSStatement.CSRINPONLY:
					if(numParams == 0) {
						addConditionedProperty("CSRINPONLY", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
	    		case DDSStatement.HELP:
					if(numParams == 0) {
						addConditionedProperty("HELP", new ConditionedProperty(condition, new Integer(-1), null));
						return true;
					}
					else if(numParams == 1) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("HELP", new ConditionedProperty(condition, new Integer(respIndic), null));
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("HELP", new ConditionedProperty(condition, new Integer(respIndic), params.get(1)));
						return true;
					}
	    		case DDSStatement.HLPRTN:
					if(numParams == 0) {
						addConditionedProperty("HLPRTN", new ConditionedProperty(condition, new Integer(-1), null));
						return true;
					}
					else if(numParams == 1) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("HLPRTN", new ConditionedProperty(condition, new Integer(respIndic), null));
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("HLPRTN", new ConditionedProperty(condition, new Integer(respIndic), params.get(1)));
						return true;
					}
	    		case DDSStatement.HOME:
					if(numParams == 0) {
						addConditionedProperty("HOME", new ConditionedProperty(condition, new Integer(-1), null));
						return true;
					}
					else if(numParams == 1) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("HOME", new ConditionedProperty(condition, new Integer(respIndic), null));
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("HOME", new ConditionedProperty(condition, new Integer(respIndic), params.get(1)));
						return true;
					}
	    		case DDSStatement.INVITE:
					if(numParams == 0) {
						addConditionedProperty("INVITE", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
	    		case DDSStatement.MNUBARSW:
					if(numParams == 0) {
						// With no parameter, 10 is stored; with one, the digits after the first
						// two characters are used, e.g. "CF05" gives 5, keeping 10 if parsing
						// fails.
						addConditionedProperty("MNUBARSW", new ConditionedProperty(condition, new Integer(10)));
						return true;
					}
					else if(numParams == 1) {
						int fk = 10;
						try {
							fk = Integer.parseInt(params.get(0).substring(2));
						}
						catch(Exception e) {}
						addConditionedProperty("MNUBARSW", new ConditionedProperty(condition, new Integer(fk)));
						return true;
					}
	    		case DDSStatement.MNUCNL:
					if(numParams == 0) {
						// The key number defaults to 12 and the indicator to -1; the first
						// parameter is parsed like MNUBARSW's, the second as the indicator.
						addConditionedProperty("MNUCNL", new ConditionedProperty(condition, new Integer(12), new Integer(-1)));
						return true;
					}
					else if(numParams == 1) {
						int fk = 12;
						try {
							fk = Integer.parseInt(params.get(0).substring(2));
						}
						catch(Exception e) {}
						addConditionedProperty("MNUCNL", new ConditionedProperty(condition, new Integer(fk), new Integer(-1)));
						return true;
					}
					else if(numParams == 2) {
						int fk = 12;
						try {
							fk = Integer.parseInt(params.get(0).substring(2));
						}
						catch(Exception e) {}
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(1));
						}
						catch(Exception e) {}
						addConditionedProperty("MNUCNL", new ConditionedProperty(condition, new Integer(fk), new Integer(respIndic)));
						return true;
					}
	    		case DDSStatement.MSGALARM:
					if(numParams == 0) {
						addConditionedProperty("MSGALARM", new ConditionedProperty(condition, new Boolean(true)));
						return true;
					}
	    		case DDSStatement.PAGEDOWN:
					if(numParams == 0) {
						addConditionedProperty("PAGEDOWN", new ConditionedProperty(condition, new Integer(-1), null));
						return true;
					}
					else if(numParams == 1) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("PAGEDOWN", new ConditionedProperty(condition, new Integer(respIndic), null));
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("PAGEDOWN", new ConditionedProperty(condition, new Integer(respIndic), params.get(1)));
						return true;
					}
	    		case DDSStatement.PAGEUP:
					if(numParams == 0) {
						addConditionedProperty("PAGEUP", new ConditionedProperty(condition, new Integer(-1), null));
						return true;
					}
					else if(numParams == 1) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("PAGEUP", new ConditionedProperty(condition, new Integer(respIndic), null));
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("PAGEUP", new ConditionedProperty(condition, new Integer(respIndic), params.get(1)));
						return true;
					}
	    		case DDSStatement.PRINT:
					if(numParams == 0) {
						addConditionedProperty("PRINT", new ConditionedProperty(condition, new Integer(-1), null, null));
						return true;
					}
					else if(numParams == 1) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						// A parameter that does not parse to a positive number is kept as a name
						// in the second value with indicator -1. For example, "30" stores
						// indicator 30, while "PRTPGM" stores -1 and that name.
						if(respIndic <= 0) {
							//parameter may be the print program name
							addConditionedProperty("PRINT", new ConditionedProperty(condition, new Integer(-1), params.get(0), null));
						}
						else {
							addConditionedProperty("PRINT", new ConditionedProperty(condition, new Integer(respIndic), null, null));
						}
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						// With two parameters the second goes to the third value slot, leaving the
						// second slot null.
						addConditionedProperty("PRINT", new ConditionedProperty(condition, new Integer(respIndic), null, params.get(1)));
						return true;
					}
	        	case DDSStatement.ROLLDOWN:
					if(numParams == 0) {
						// ROLLDOWN is stored under "PAGEUP", and ROLLUP below under "PAGEDOWN". A
						// lookup by those names therefore finds both spellings, and none is kept
						// under "ROLLDOWN" or "ROLLUP".
						addConditionedProperty("PAGEUP", new ConditionedProperty(condition, new Integer(-1), null));
						return true;
					}
					else if(numParams == 1) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("PAGEUP", new ConditionedProperty(condition, new Integer(respIndic), null));
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("PAGEUP", new ConditionedProperty(condition, new Integer(respIndic), params.get(1)));
						return true;
					}
	        	case DDSStatement.ROLLUP:
					if(numParams == 0) {
						addConditionedProperty("PAGEDOWN", new ConditionedProperty(condition, new Integer(-1), null));
						return true;
					}
					else if(numParams == 1) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("PAGEDOWN", new ConditionedProperty(condition, new Integer(respIndic), null));
						return true;
					}
					else if(numParams == 2) {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(params.get(0));
						}
						catch(Exception e) {}
						addConditionedProperty("PAGEDOWN", new ConditionedProperty(condition, new Integer(respIndic), params.get(1)));
						return true;
					}
	    		case DDSStatement.WDWBORDER:
					// Takes one to three parameters as an array; zero or more than three fall
					// through to the break.
					if(numParams > 0 && numParams < 4) {
						String p[] = new String[numParams];
						params.toArray(p);
						addConditionedProperty("WDWBORDER", new ConditionedProperty(condition, p));
						return true;
					}
					break;
	    		default:
	    			break;
    		}
    	}
    	else {
    		// Field-level keywords, with the same fall-through between cases when a count is
    		// rejected.
    		switch(keywordIndex) {
    		case DDSStatement.CHCAVAIL:
				// Each of the three choice attribute keywords takes one or two parameters as an
				// array.
				if(numParams > 0 && numParams < 3) {
					String attributes[] = new String[numParams];
					params.toArray(attributes);
					addConditionedProperty("CHCAVAIL", new ConditionedProperty(condition, attributes));
					return true;
				}
    		case DDSStatement.CHCSLT:
				if(numParams > 0 && numParams < 3) {
					String attributes[] = new String[numParams];
					params.toArray(attributes);
					addConditionedProperty("CHCSLT", new ConditionedProperty(condition, attributes));
					return true;
				}
    		case DDSStatement.CHCUNAVAIL:
				if(numParams > 0 && numParams < 3) {
					String attributes[] = new String[numParams];
					params.toArray(attributes);
					addConditionedProperty("CHCUNAVAIL", new ConditionedProperty(condition, attributes));
					return true;
				}
    		case DDSStatement.CHOICE:
				if(numParams == 2) {
					int choiceNumber = -1;
					try {
						choiceNumber = Integer.parseInt(params.get(0));
					}
					catch(Exception e) {}
					addConditionedProperty("CHOICE", new ConditionedProperty(
						condition, 
						new Integer(choiceNumber), 
						params.get(1), 
						new Boolean(false)));
					return true;
				}
				else if(numParams == 3) {
					int choiceNumber = -1;
					try {
						choiceNumber = Integer.parseInt(params.get(0));
					}
					catch(Exception e) {}
					String thirdParam = params.get(2);
					boolean spaceBefore = false;
					// Only "*SPACEB", in any case, sets the flag; any other third parameter is
					// ignored and not stored.
					if("*SPACEB".equalsIgnoreCase(thirdParam)) spaceBefore = true;
					addConditionedProperty("CHOICE", new ConditionedProperty(
							condition, 
							new Integer(choiceNumber),
							params.get(1), 
							new Boolean(spaceBefore)));
					return true;
				}
    		case DDSStatement.COLOR:
				if(numParams == 1) {
					// A single colour word becomes a mask, e.g. "RED" gives 0x8; an unknown word
					// gives 0.
					int colorInt = DisplayObject.convertColorParams(new String[] {params.get(0)});
					addConditionedProperty("COLOR", new ConditionedProperty(condition, new Integer(colorInt)));
					return true;
				}
    		case DDSStatement.DFTVAL:
				if(numParams == 1) {
					addConditionedProperty("DFTVAL", new ConditionedProperty(condition, params.get(0)));
					return true;
				}
    		case DDSStatement.DSPATR:
	        	if(numParams > 0) {
					String attributes[] = new String[numParams];
					params.toArray(attributes);
					if(attributes != null && attributes.length > 0) {
						String attr = attributes[0];
						// A first attribute starting with '&' is stored as that string, and any
						// further attributes are not stored. Otherwise all attributes become one
						// mask, e.g. {"HI", "RI"} gives 0x3.
						if(attr.length() > 0 && attr.charAt(0) == '&') {
							addConditionedProperty("DSPATR", new ConditionedProperty(condition, attr));
						}
						else {
							int dspatr = DisplayObject.convertDisplayAttributes(attributes);
							addConditionedProperty("DSPATR", new ConditionedProperty(condition, new Integer(dspatr)));
						}
					}
					else {
						int dspatr = DisplayObject.convertDisplayAttributes(attributes);
						addConditionedProperty("DSPATR", new ConditionedProperty(condition, new Integer(dspatr)));
					}
					return true;
	        	}
    		case DDSStatement.DUP:
				if(numParams == 0) {
					addConditionedProperty("DUP", new ConditionedProperty(condition, new Integer(-1), null));
					return true;
				}
				else if(numParams == 1) {
					int respIndic = -1;
					try {
						respIndic = Integer.parseInt(params.get(0));
					}
					catch(Exception e) {}
					// Only indicators from 1 to 99 are registered; the parsed value is stored
					// either way.
					if(respIndic > 0 && respIndic < 100) addResponseIndicator(respIndic);
					addConditionedProperty("DUP", new ConditionedProperty(condition, new Integer(respIndic), null));
					return true;
				}
				else if(numParams == 2) {
					int respIndic = -1;
					try {
						respIndic = Integer.parseInt(params.get(0));
					}
					catch(Exception e) {}
					if(respIndic > 0 && respIndic < 100) addResponseIndicator(respIndic);
					addConditionedProperty("DUP", new ConditionedProperty(condition, new Integer(respIndic), params.get(1)));
					return true;
				}
    		case DDSStatement.ERRMSG:
				if(numParams == 1) {
					// Same layout as SFLMSG: text first, optional response indicator second.
					addConditionedProperty("ERRMSG", new ConditionedProperty(condition, new Integer(-1), params.get(0)));
					return true;
				}
				else if(numParams == 2) {
					int respIndic = -1;
					try {
						respIndic = Integer.parseInt(params.get(1));
					}
					catch(Exception e) {}
					if(respIndic > 0 && respIndic < 100) addResponseIndicator(respIndic);
					addConditionedProperty("ERRMSG", new ConditionedProperty(condition, new Integer(respIndic), params.get(0)));
					return true;
				}
    		case DDSStatement.ERRMSGID:
				if(numParams == 2) {
					addConditionedProperty("ERRMSGID", new ConditionedProperty(condition, new Integer(-1), 
							params.get(0), 
							params.get(1), null));
					return true;
				}
				else if(numParams == 3) {
					// Same three-parameter rule as SFLMSGID: a leading '&' marks a stored text,
					// otherwise the value is parsed as a response indicator.
					boolean isRespIndic = true;
					String thirdParam = params.get(2);
					if(thirdParam != null && thirdParam.length() > 0) {
						if(thirdParam.charAt(0) == '&') isRespIndic = false;
					}
					if(!isRespIndic) {
						addConditionedProperty("ERRMSGID", new ConditionedProperty(condition, 
								new Integer(-1), 
								params.get(0), 
								params.get(1),  
								thirdParam));
					}
					else {
						int respIndic = -1;
						try {
							respIndic = Integer.parseInt(thirdParam);
						}
						catch(Exception e) {}
						if(respIndic > 0 && respIndic < 100) addResponseIndicator(respIndic);
						addConditionedProperty("ERRMSGID", new ConditionedProperty(condition, 
								new Integer(respIndic), 
								params.get(0), 
								params.get(1),  
								null));
					}
					return true;
				}
				else if(numParams == 4) {
					int respIndic = -1;
					try {
						respIndic = Integer.parseInt(params.get(2));
					}
					catch(Exception e) {}
					if(respIndic > 0 && respIndic < 100) addResponseIndicator(respIndic);
					addConditionedProperty("ERRMSGID", new ConditionedProperty(condition, 
							new Integer(respIndic), 
							params.get(0), 
							params.get(1),  
							params.get(3)));
					return true;
				}
    	    case DDSStatement.MNUBARCHC:
				// The first parameter is parsed as the choice number, -1 if it is not numeric. The
				// fourth value is null with three parameters.
				if(numParams == 3) {
					int choiceNumber = -1;
					try {
						choiceNumber = Integer.parseInt(params.get(0));
					}
					catch(Exception e) {}
					addConditionedProperty("MNUBARCHC", new ConditionedProperty(
						condition, 
						new Integer(choiceNumber), 
						params.get(1), 
						params.get(2),
						null));
					return true;
				}
				else if(numParams == 4) {
					int choiceNumber = -1;
					try {
						choiceNumber = Integer.parseInt(params.get(0));
					}
					catch(Exception e) {}
					addConditionedProperty("MNUBARCHC", new ConditionedProperty(
						condition, 
						new Integer(choiceNumber), 
						params.get(1), 
						params.get(2),
						params.get(3)));
					return true;
				}
    	    case DDSStatement.MNUBARSEP:
	        	if(numParams > 0) {
					String attributes[] = new String[numParams];
					params.toArray(attributes);
					addConditionedProperty("MNUBARSEP", new ConditionedProperty(condition, attributes));
					return true;
	        	}
    	    case DDSStatement.MSGCON:
				if(numParams == 3) {
					int length = -1;
					try {
						length = Integer.parseInt(params.get(0));
					}
					catch(Exception e) {}
					addConditionedProperty("MSGCON", new ConditionedProperty(
						condition, 
						new Integer(length), 
						params.get(1), 
						params.get(2)));
					return true;
				}
    	    case DDSStatement.MSGID:
				if(numParams == 1) {
					// With one parameter all three values are null. With two, they fill the last
					// two slots, and with three, all slots in order.
					addConditionedProperty("MSGID", new ConditionedProperty(
						condition, 
						null, 
						null, 
						null));
					return true;
				}
				else if(numParams == 2) {
					addConditionedProperty("MSGID", new ConditionedProperty(
						condition, 
						null, 
						params.get(0), 
						params.get(1)));
					return true;
				}
				else if(numParams == 3) {
					addConditionedProperty("MSGID", new ConditionedProperty(
						condition, 
						params.get(0), 
						params.get(1), 
						params.get(2)));
					return true;
				}
    	    case DDSStatement.PSHBTNCHC:
				if(numParams == 2) {
					int choiceNumber = -1;
					try {
						choiceNumber = Integer.parseInt(params.get(0));
					}
					catch(Exception e) {}
					addConditionedProperty("PSHBTNCHC", new ConditionedProperty(
						condition, 
						new Integer(choiceNumber), 
						params.get(1),
						null,
						new Boolean(false)));
					return true;
				}
				else if(numParams == 3) {
					int choiceNumber = -1;
					try {
						choiceNumber = Integer.parseInt(params.get(0));
					}
					catch(Exception e) {}
					String thirdParam = params.get(2);
					// A third parameter of "*SPACEB" sets the flag and leaves the third slot null;
					// any other text is stored there with the flag false.
					if("*SPACEB".equalsIgnoreCase(thirdParam)) {
						addConditionedProperty("PSHBTNCHC", new ConditionedProperty(
								condition, 
								new Integer(choiceNumber), 
								params.get(1),
								null,
								new Boolean(true)));
					}
					else {
						addConditionedProperty("PSHBTNCHC", new ConditionedProperty(
								condition, 
								new Integer(choiceNumber), 
								params.get(1),
								thirdParam,
								new Boolean(false)));
					}
					return true;
				}
				else if(numParams == 4) {
					int choiceNumber = -1;
					try {
						choiceNumber = Integer.parseInt(params.get(0));
					}
					catch(Exception e) {}
					// With four parameters the flag is stored as true and the fourth parameter is
					// not kept.
					addConditionedProperty("PSHBTNCHC", new ConditionedProperty(
						condition, 
						new Integer(choiceNumber), 
						params.get(1),
						params.get(2),
						new Boolean(true)));
					return true;
				}
	        case DDSStatement.HLPBDY:
                if(numParams == 0) {
                    addConditionedProperty("HLPBDY", new ConditionedProperty(condition, new Boolean(true)));
                    return true;
                }
	        case DDSStatement.HLPEXCLD:
				if(numParams == 0) {
					addConditionedProperty("HLPEXCLD", new ConditionedProperty(condition, new Boolean(true)));
					return true;
				}
                // Field keywords with rejected counts end here and go on to the shared switch
                // below.
                break;
	        default:
	        	break;
    		}
    	}
		// Keywords every object type accepts; it is reached only when no block above returned.
		switch (keywordIndex) {
			case DDSStatement.AUTO:
				// AUTO is stored as a CHECK mask: RA maps to ER, RAB to RB and RAZ to RZ. For
				// example, AUTO(RA RAZ) gives 0x200 | 0x2000 = 0x2200.
				if(numParams == 1) {
					String p = params.get(0);
					if("RA".equalsIgnoreCase(p)) {
						int check = DisplayObject.convertCheckParams(new String[] {"ER"});
						addConditionedProperty("CHECK", new ConditionedProperty(condition, new Integer(check)));
						return true;
					}
					else if("RAB".equalsIgnoreCase(p)) {
						int check = DisplayObject.convertCheckParams(new String[] {"RB"});
						addConditionedProperty("CHECK", new ConditionedProperty(condition, new Integer(check)));
						return true;
					}
					else if("RAZ".equalsIgnoreCase(p)) {
						int check = DisplayObject.convertCheckParams(new String[] {"RZ"});
						addConditionedProperty("CHECK", new ConditionedProperty(condition, new Integer(check)));
						return true;
					}
				}
				else if(numParams == 2) {
					String p = params.get(0);
					// A two-parameter AUTO whose first word is not RA rejects the keyword at once,
					// without trying the cases below.
					if(!"RA".equalsIgnoreCase(p)) return false;
					p = params.get(1);
					if("RAB".equalsIgnoreCase(p)) {
						int check = DisplayObject.convertCheckParams(new String[] {"ER", "RB"});
						addConditionedProperty("CHECK", new ConditionedProperty(condition, new Integer(check)));
						return true;
					}
					else if("RAZ".equalsIgnoreCase(p)) {
						int check = DisplayObject.convertCheckParams(new String[] {"ER", "RZ"});
						addConditionedProperty("CHECK", new ConditionedProperty(condition, new Integer(check)));
						return true;
					}
				}
			case DDSStatement.CHECK:
				// All parameters are OR-ed into one check mask stored under "CHECK", the same key
				// AUTO and LOWER use.
				if(numParams > 0) {
					String p[] = new String[numParams];
					params.toArray(p);
					int check = DisplayObject.convertCheckParams(p);
					addConditionedProperty("CHECK", new ConditionedProperty(condition, new Integer(check)));
					return true;
				}
			case DDSStatement.ENTFLDATR:
				// Takes zero to three parameters. Unlike WDWTITLE, zero parameters store an empty
				// array, not null.
				String p[] = null;
				if(numParams >= 0 && numParams < 4) {
					p = new String[numParams];
					if(numParams > 0) params.toArray(p);
					addConditionedProperty("ENTFLDATR", new ConditionedProperty(condition, p));
					return true;
				}
			case DDSStatement.LOWER:
				if(numParams == 0) {
					int check = DisplayObject.convertCheckParams(new String[] {"LC"});
					// Stores the LC bit, 0x800, under "CHECK" with a null condition instead of the
					// `condition` passed in.
					addConditionedProperty("CHECK", new ConditionedProperty(null, new Integer(check)));
					return true;
				}
				break;
            default:
                break;
		}
		// Reached when no block matched both the keyword and its parameter count; callers treat
		// false as an invalid keyword.
		return false;
	}
    
    /**
     * Returns the map itself, so changes a caller makes to it are seen by later lookups; it is
     * null before any keyword is stored.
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
     * Creates the list on first use and ignores a number already present, so repeated keywords
     * register an indicator once.
     */
    protected void addResponseIndicator(int indic) {
        if(responseIndicators == null) {
            responseIndicators = new ArrayList<Integer>();
        }
        Integer myInt = new Integer(indic);
        if(responseIndicators.contains(myInt)) return;
        responseIndicators.add(myInt);
    }
    
    protected void addResponseIndicators(List<Integer> list) {
    	// A null list adds nothing and does not create the field.
    	if(list == null) return;
        // Elements are appended in list order, skipping any already present. An exception while
        // copying is swallowed, and the numbers added before it stay.
        try {
			if(responseIndicators == null) {
			    responseIndicators = new ArrayList<Integer>();
			}
			for(int i = 0; i < list.size(); i++) {
				Integer myInt = list.get(i);
				if(!responseIndicators.contains(myInt)) {
					responseIndicators.add(myInt);
				}
			}
        }
        catch(Exception e) {}
    }
    
    /**
     * Same rule as `addResponseIndicator`, applied to the option list.
     */
    protected void addOptionIndicator(int indic) {
    	if(optionIndicators == null) {
    		optionIndicators = new ArrayList<Integer>();
    	}
        Integer myInt = new Integer(indic);
        if(optionIndicators.contains(myInt)) return;
        optionIndicators.add(myInt);
    }
    
    protected void addOptionIndicators(List<Integer> list) {
    	// Merges like `addResponseIndicators`, with the same null and exception handling, into the
    	// option list.
    	if(list == null) return;
        try {
			if(optionIndicators == null) {
			    optionIndicators = new ArrayList<Integer>();
			}
			for(int i = 0; i < list.size(); i++) {
				Integer myInt = list.get(i);
				if(!optionIndicators.contains(myInt)) {
					optionIndicators.add(myInt);
				}
			}
        }
        catch(Exception e) {}
    }

}
