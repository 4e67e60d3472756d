/*
 * Holds one displayed element: its name, COBOL flags, array dimension, index values and a start
 * and end position, and converts it to and from one text line. serialize writes 18 comma-separated
 * fields, then "::", then the comma-joined indexes; deserialize reads that layout back into the
 * fields and returns the data type held in field 8.
 */
package com.welbenex.ecd.debug.ui.views;

import java.util.ArrayList;

public class ElementInfo {
	static public String dataPointerId = "DataPointer";
	public String name;
	public Object varData;
	public int dim = 0;
	public ArrayList<Integer> idxVal;
	public long lastUpdate = 0;
	public boolean isInit;
	public boolean isCobol;
	public boolean isVariable;
	public boolean isGroup;
	public boolean isOccurs;
	public boolean isEdit;
	public boolean isIndexed;
	public boolean is88;
	public boolean isCluster;
	public int start;
	public int end;
	public boolean isFileHeader;
	public String fileName = "";
	public int occursVal = 0;
	public boolean isFile;

	public ElementInfo() {
		idxVal = new ArrayList<Integer>();
		name = "";
	}
	
	public ElementInfo(Object data) {
		varData = data;
		idxVal = new ArrayList<Integer>();
		name = "";
	}

	/**
	 * Copies only name, data, dimension, indexes and file name; every flag, position and occursVal
	 * keeps its default.
	 */
	public ElementInfo(ElementInfo ei) {
		name = ei.name;
		varData = ei.varData;
		dim = ei.dim;
		idxVal = ElementInfo.cloneObject(ei.idxVal);
		fileName = ei.fileName;
	}
	
	/**
	 * The list is new but its Integer elements are shared, so adding indexes to the copy leaves
	 * the original list unchanged.
	 */
	public static ArrayList<Integer> cloneObject (ArrayList<Integer> arg) {
		return (ArrayList<Integer>) arg.clone();
	}
	
	/**
	 * Builds a fresh element with the same flags, positions and a cloned index list, resetting
	 * lastUpdate to 0; isFile is not carried over.
	 */
	public ElementInfo returnMonitor() {
		ElementInfo ei = new ElementInfo();
		ei.isInit = isInit;
		ei.isCobol = isCobol;
		ei.isVariable = isVariable;
		ei.isGroup = isGroup;
		ei.isOccurs = isOccurs;
		ei.isEdit = isEdit;
		ei.isIndexed = isIndexed;
		ei.name = name;
		ei.varData = varData;
		ei.dim = dim;
		ei.idxVal = cloneObject(idxVal);
		ei.lastUpdate = 0;
		ei.isCluster = isCluster;
		ei.start = start;
		ei.end = end;
		ei.isFileHeader = isFileHeader;
		ei.fileName = fileName;
		ei.occursVal = occursVal;
		ei.is88 = is88;
		return ei;
	}
	
	public String deserialize(String parsingStr) {
		String retStr = "";
		String[] retArr;
		// The input must contain "::"; otherwise indexOf gives -1 and substring throws.
		String infoStr = parsingStr.substring(0, parsingStr.indexOf("::"));
		String idxStr = parsingStr.substring(parsingStr.indexOf("::") + 2);
		retArr = infoStr.split(",");
		// Any other count, for example when a name or file name contains a comma, leaves the
		// element unchanged and returns an empty string.
		if (retArr.length != 18) {
			return retStr;
		}
		isInit = Boolean.parseBoolean(retArr[0]);
		isCobol = Boolean.parseBoolean(retArr[1]);
		isVariable = Boolean.parseBoolean(retArr[2]);
		isGroup = Boolean.parseBoolean(retArr[3]);
		isOccurs = Boolean.parseBoolean(retArr[4]);
		isEdit = Boolean.parseBoolean(retArr[5]);
		isIndexed = Boolean.parseBoolean(retArr[6]);
		name = retArr[7];
		dim = Integer.parseInt(retArr[9]);
		lastUpdate = Long.parseLong(retArr[10]);
		isCluster = Boolean.parseBoolean(retArr[11]);
		start = Integer.parseInt(retArr[12]);
		end = Integer.parseInt(retArr[13]);
		isFileHeader = Boolean.parseBoolean(retArr[14]);
		fileName = retArr[15];
		occursVal = Integer.parseInt(retArr[16]);
		is88 = Boolean.parseBoolean(retArr[17]);
		if (idxStr.length() > 0) {
			String[] idxArr = idxStr.split(",");
			for (int i = 0; i < idxArr.length; i++) {
				// Indexes are appended to idxVal, so deserializing into an element that already
				// has indexes adds to them.
				idxVal.add(Integer.parseInt(idxArr[i]));
			}
		}
		retStr = retArr[8];
		return retStr;
	}
	
	/**
	 * Example: name A, data type X, indexes [1,2] and default values give
	 * false,false,false,false,false,false,false,A,X,0,0,false,0,0,false,,0,false::1,2, with
	 * lastUpdate always written as 0.
	 */
	public String serialize(String dataType) {
		String retStr = "";
		String serIndex = "";
		retStr = isInit + "," 
				+ isCobol + "," 
				+ isVariable + "," 
				+ isGroup + "," 
				+ isOccurs + "," 
				+ isEdit + "," 
				+ isIndexed + "," 
				+ name + "," 
				+ dataType + "," 
				+ dim + "," 
				+ 0 + "," 
				+ isCluster + "," 
				+ start + "," 
				+ end + "," 
				+ isFileHeader + "," 
				+ fileName + "," 
				+ occursVal + "," 
				+ is88;
		for (int i = 0; i < idxVal.size(); i++) {
			if (i != 0) serIndex += ",";
			serIndex += idxVal.get(i);
		}
		retStr += "::" + serIndex;
		return retStr;
	}
}
