/*
 * Reads the attributes of a form set's document element into typed fields and exposes them through
 * getters. Instances come only from createDisplayMapSetObject, which builds an empty object and
 * runs initialize. initialize first registers the new object on the FormSetInfo through
 * setControllerSpecificObject, then reads each attribute. Plain strings such as base, fldsep and
 * ldc are kept as given, most other values go through conversion helpers inherited from
 * DisplayObject, and a few (partn, storage, suffix) are handled inline.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

public class DisplayMapSetObject extends DisplayObject {
	private FormSetBundleInfo		formSetBundleInfo;
	private FormSetInfo				formSetInfo;
	private	String					name;
	private String					baseName;
	private int						color;
	private int						ctrl;
	private boolean					cursloc;
	private int						data;
	private int						dsatts;
	private int						dsect;
	private int						extatt;
	private String					fldsep;
	private int						fold;
	private int						hilight;
	private int[]					htab;
	private int						lang;
	private String					ldc;
	private int						mapatts;
	private int						mode;
	private boolean					obfmt;
	private int						outline;
	private String					partn;
	private boolean					partnActivate;
	private int						ps;
	private boolean					sosi;
	private boolean					storage;
	private int						suffix;
	private int						term;
	private boolean					tioapfx;
	/**
	 * Starts as true to match the default passed to getBoolean for "transp" below, while the other
	 * booleans keep Java's default of false.
	 */
	private boolean					transp			= true;
	private boolean					trigraph;
	private int						type;
	private int						validn;
	private int[]					vtab;

	private DisplayMapSetObject() {
	}

	/**
	 * Runs once, right after construction; formSetInfo is used before any check, so it must not be
	 * null. The object is registered on formSetInfo before any attribute is read.
	 */
	private boolean initialize(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo) {
		this.formSetBundleInfo = formSetBundleInfo;
		this.formSetInfo = formSetInfo;
		formSetInfo.setControllerSpecificObject(this);
		PropertyElementNode propertyElementNode = formSetInfo.getDocumentElement();
		name = propertyElementNode.getAttribute("name");
		// A blank or whitespace-only name becomes null, so callers see null for both a missing and
		// a blank name.
		if (name != null && name.trim().length() == 0)
			name = null;
		baseName = propertyElementNode.getAttribute("base");
		color = getCOLOR(propertyElementNode.getAttribute("color"));
		ctrl = getCTRL(propertyElementNode.getAttribute("ctrl"));
		cursloc = getBoolean(propertyElementNode.getAttribute("cursloc"), false);
		data = getDATA(propertyElementNode.getAttribute("data"));
		dsatts = getATTS(propertyElementNode.getAttribute("dsatts"));
		dsect = getDSECT(propertyElementNode.getAttribute("dsect"));
		extatt = getEXTATT(propertyElementNode.getAttribute("extatt"));
		fldsep = propertyElementNode.getAttribute("fldsep");
		fold = getFOLD(propertyElementNode.getAttribute("fold"));
		hilight = getHILIGHT(propertyElementNode.getAttribute("hilight"));
		htab = getTAB(propertyElementNode.getAttribute("htab"));
		lang = getLANG(propertyElementNode.getAttribute("lang"));
		ldc = propertyElementNode.getAttribute("ldc");
		mapatts = getATTS(propertyElementNode.getAttribute("mapatts"));
		mode = getMODE(propertyElementNode.getAttribute("mode"));
		obfmt = getBoolean(propertyElementNode.getAttribute("obfmt"), false);
		outline = getOUTLINE(propertyElementNode.getAttribute("outline"));
		String partnValue = propertyElementNode.getAttribute("partn");
		// When partn is absent, partn stays null and partnActivate stays false. partnActivate is a
		// case-sensitive substring test, so "P1,ACTIVATE" gives true and "activate" gives false.
		if (partnValue != null) {
			partn = getPARTN(partnValue);
			partnActivate = (partnValue.indexOf("ACTIVATE") >= 0 ? true : false);
		}
		ps = getPS(propertyElementNode.getAttribute("ps"));
		sosi = getBoolean(propertyElementNode.getAttribute("sosi"), false);
		// True only for "AUTO" in any letter case; any other value, or none, leaves storage false.
		if ("AUTO".equalsIgnoreCase(propertyElementNode.getAttribute("storage")))
			storage = true;
		String suffixString = propertyElementNode.getAttribute("suffix");
		// Only the first character is kept, masked to its low eight bits, so "X1" gives 88; an
		// absent or empty suffix leaves 0.
		if (suffixString != null && suffixString.length() > 0)
			suffix = suffixString.charAt(0) & 0xff;
		term = getTERM(propertyElementNode.getAttribute("term"));
		tioapfx = getBoolean(propertyElementNode.getAttribute("tioapfx"), false);
		transp = getBoolean(propertyElementNode.getAttribute("transp"), true);
		trigraph = getBoolean(propertyElementNode.getAttribute("trigraph"), false);
		type = getTYPE(propertyElementNode.getAttribute("type"));
		validn = getVALIDN(propertyElementNode.getAttribute("validn"));
		vtab = getTAB(propertyElementNode.getAttribute("vtab"));
		return true;
	}

	public FormSetBundleInfo getFormSetBundleInfo() {
		return formSetBundleInfo;
	}

	public FormSetInfo getFormSetInfo() {
		return formSetInfo;
	}

	public String getName() {
		return name;
	}
	
	public String getBaseName() {
		return baseName;
	}

	public int getColor() {
		return color;
	}

	public int getControl() {
		return ctrl;
	}

	public boolean isCursorLocation() {
		return cursloc;
	}

	public int getDataFormat() {
		return data;
	}

	public int getDataStructureAttributes() {
		return dsatts;
	}

	/**
	 * True only when getDSECT produced 1 for the "dsect" attribute.
	 */
	public boolean isDataSectionADSL() {
		return dsect == 1;
	}

	public int getExtendedAttributes() {
		return extatt;
	}

	public String getFieldSeparator() {
		return fldsep;
	}

	/**
	 * True only when getFOLD produced 1 for the "fold" attribute.
	 */
	public boolean isFoldUpper() {
		return fold == 1;
	}

	public int getHighlight() {
		return hilight;
	}

	/**
	 * Returns the array held by this object, so a caller that changes its elements changes them
	 * here too; getVerticalTabs behaves the same way.
	 */
	public int[] getHorizontalTabs() {
		return htab;
	}

	public int getLanguage() {
		return lang;
	}

	public String getLDC() {
		return ldc;
	}

	public int getMapAttributes() {
		return mapatts;
	}

	public int getMode() {
		return mode;
	}

	public boolean isOutboardFormatting() {
		return obfmt;
	}

	public int getOutline() {
		return outline;
	}

	public String getPartitionName() {
		return partn;
	}
	
	public boolean isPartitionActivate() {
		return partnActivate;
	}

	public int getProgrammedSymbolSet() {
		return ps;
	}

	public boolean isSOSI() {
		return sosi;
	}

	public boolean isAutoStorage() {
		return storage;
	}

	public int getSuffix() {
		return suffix;
	}

	public int getTerm() {
		return term;
	}

	public boolean isTIOAPrefix() {
		return tioapfx;
	}

	public boolean isTransparent() {
		return transp;
	}

	public boolean isTrigraph() {
		return trigraph;
	}

	public int getType() {
		return type;
	}

	public int getValidation() {
		return validn;
	}

	public int[] getVerticalTabs() {
		return vtab;
	}

	/**
	 * Returns null if initialize reports failure, otherwise the populated object that is now also
	 * registered on formSetInfo.
	 */
	public final static DisplayMapSetObject createDisplayMapSetObject(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo) {
		DisplayMapSetObject displayMapSetObject = new DisplayMapSetObject();
		if (!displayMapSetObject.initialize(formSetBundleInfo, formSetInfo))
			return null;
		return displayMapSetObject;
	}
}
