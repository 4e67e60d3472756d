/*
 * String constants shared by name, held in an interface so each is implicitly public, static and
 * final. The ELEMENT_ names come mostly as plural and singular pairs, such as formsets and
 * formset, and are all lowercase like the ATTR_ names. The SYMBOL_ and FIELD_ values are uppercase
 * keys, several of them prefixes to which a name is appended before use.
 */
package com.welbenex.etp.presentation.controller.vplus;

public interface VPlusControllerConstants {
	/**
	 * Only formsetbundle has no singular partner; each other element name pairs a plural container
	 * with its singular entry.
	 */
	public static final String ELEMENT_FORMSETBUNDLE = "formsetbundle";
	public static final String ELEMENT_SAVEFIELDS = "savefields";
	public static final String ELEMENT_SAVEFIELD = "savefield";
	public static final String ELEMENT_PFKEYS = "pfkeys";
	public static final String ELEMENT_PFKEY = "pfkey";
	public static final String ELEMENT_FORMSETS = "formsets";
	public static final String ELEMENT_FORMSET = "formset";
	public static final String ELEMENT_FORMS = "forms";
	public static final String ELEMENT_FORM = "form";
	public static final String ELEMENT_MESSAGES = "messages";
	public static final String ELEMENT_MESSAGE = "message";
	public static final String ELEMENT_LABELS = "labels";
	public static final String ELEMENT_LABEL = "label";
	public static final String ELEMENT_FIELDS = "fields";
	public static final String ELEMENT_FIELD = "field";
	
	
	/**
	 * Attribute names are plain lowercase words with no separators, so largestdatabufferlen is
	 * written exactly as one token.
	 */
	public static final String ATTR_LANGID = "langid";
	public static final String ATTR_ID = "id";
	public static final String ATTR_VERSION = "version";
	public static final String ATTR_WINDOWENH = "windowenh";
	public static final String ATTR_ERRORENH = "errorenh";
	public static final String ATTR_NUMFORMS = "numforms";
	public static final String ATTR_LARGESTDATABUFFERLEN = "largestdatabufferlen";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_DATATYPE = "datatype";
	public static final String ATTR_DECIMALPLACES = "decimalplaces";
	public static final String ATTR_EDITFLAGS = "editflags";
	public static final String ATTR_BUFFERPOS = "bufferpos";
	public static final String ATTR_BUFFERLEN = "bufferlen";
	public static final String ATTR_TOPTEXT = "toptext";
	public static final String ATTR_BOTTOMTEXT = "bottomtext";
	public static final String ATTR_COLORPAIR = "colorpair";
	public static final String ATTR_LINES = "lines";
	public static final String ATTR_MAXFIELDNUM = "maxfieldnum";
	public static final String ATTR_NUMFIELDS = "numfields";
	public static final String ATTR_CODEBYTES = "codebytes";
	public static final String ATTR_INITOFFSET = "initoffset";
	public static final String ATTR_FIELDOFFSET = "fieldoffset";
	public static final String ATTR_FINISHOFFSET = "finishoffset";
	public static final String ATTR_NEXTFORMNAME = "nextformname";
	public static final String ATTR_REPEATCODE = "repeatcode";
	public static final String ATTR_FREEZECODE = "freezecode";
	public static final String ATTR_STATUSLINE = "statusline";
	public static final String ATTR_ENH = "enh";
	public static final String ATTR_ORDER = "order";
	public static final String ATTR_DISPLAYLEN = "displaylen";
	public static final String ATTR_BRACKETS = "brackets";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_SECURITYENH = "securityenh";
	public static final String ATTR_COLOR = "color";
	public static final String ATTR_COLUMN = "column";
	public static final String ATTR_ROW = "row";
	/**
	 * For a key named F1 this gives TOP_FK_TEXT_F1, and the next prefix gives BOTTOM_FK_TEXT_F1.
	 */
	public static final String SYMBOL_PREFIX_TOP_FK_TEXT = "TOP_FK_TEXT_"; // Append n where n = name of fk
	public static final String SYMBOL_PREFIX_BOTTOM_FK_TEXT = "BOTTOM_FK_TEXT_"; // Append n where n = name of fk
	public static final String SYMBOL_STATUS_MSG = "STATUS_MSG";
	public static final String SYMBOL_STATUS_ENH = "STATUS_ENH";
	public static final String SYMBOL_ERROR_ENH = "ERROR_ENH";
	/**
	 * Same value as FIELD_CURSOR_POS below, so a map keyed by these strings holds one entry for
	 * both constants.
	 */
	public static final String SYMBOL_CURSOR_POS = "CURSOR_POS";
	public static final String SYMBOL_DISABLE_KEYBOARD = "DISABLE_KEYBOARD";
	public static final String SYMBOL_PREFIX_FIELD_MDT = "FIELD_MDT_";// Append field name
	/**
	 * FIELD_ERROR_ is also the start of FIELD_ERROR_CODE_ and FIELD_ERROR_MSG_, so a startsWith
	 * test on it matches all three; test the longer prefixes first.
	 */
	public static final String SYMBOL_PREFIX_FIELD_ERROR = "FIELD_ERROR_";// Append field name
	public static final String SYMBOL_PREFIX_FIELD_ERROR_CODE = "FIELD_ERROR_CODE_";// Append field name
	public static final String SYMBOL_PREFIX_FIELD_ERROR_MSG = "FIELD_ERROR_MSG_";// Append field name
	/**
	 * LAST_KEY is the only FIELD_ value that is neither a prefix nor shared with a SYMBOL_
	 * constant.
	 */
	public static final String FIELD_LAST_KEY = "LAST_KEY";
	public static final String FIELD_CURSOR_POS = "CURSOR_POS";
	/**
	 * For a field CUSTNO this yields MDT_CUSTNO, while SYMBOL_PREFIX_FIELD_MDT yields
	 * FIELD_MDT_CUSTNO, so the two keys never collide.
	 */
	public static final String FIELD_PREFIX_MDT = "MDT_";// append field name
}
