/*
 * Gathers the string names used by the bms controller: element and attribute names in lowercase,
 * and key symbols prefixed DFH_. There is no behaviour here, only public static final String
 * fields. Java inlines such compile-time constants into the classes that use them, so a changed
 * value takes effect elsewhere only after those classes are recompiled.
 */
package com.welbenex.etp.presentation.controller.bms;

/**
 * Holds only static members, so there is no need to create an instance.
 */
public class BMSControllerConstants {
	
	// Form Definition Elements
	public static final String ELEMENT_FORMSETBUNDLE = "formsetbundle";
	/**
	 * Element names come in plural and singular pairs, such as forms and form; formsetbundle is
	 * the only one without a pair.
	 */
	public static final String ELEMENT_FORMSETS = "formsets";
	public static final String ELEMENT_FORMSET = "formset";
	public static final String ELEMENT_FORMS = "forms";
	public static final String ELEMENT_FORM = "form";
	public static final String ELEMENT_FIELDS = "fields";
	public static final String ELEMENT_FIELD = "field";
	
	/**
	 * Partition names follow the same plural and singular pattern as the form names.
	 */
	public static final String ELEMENT_PARTITIONSET = "partitionset";
	public static final String ELEMENT_PARTITIONS = "partitions";
	public static final String ELEMENT_PARTITION = "partition";
	
	// Form Definition attributes
	public static final String ATTR_ID = "id";
	/**
	 * After id and name, the attribute values are mostly in alphabetical order; nmask after fmask
	 * and htmlinput before htab are the exceptions.
	 */
	public static final String ATTR_NAME = "name";
	public static final String ATTR_ALTSCRN = "altscrn";
	public static final String ATTR_ATTRB = "attrb";
	public static final String ATTR_BASE = "base";
	public static final String ATTR_BUFSZE = "bufsze";
	public static final String ATTR_CASE = "case";
	public static final String ATTR_CHARSZE = "charsze";
	public static final String ATTR_COLOR = "color";
	public static final String ATTR_COLUMN = "column";
	public static final String ATTR_CTRL = "ctrl";
	public static final String ATTR_CURSLOC = "cursloc";
	public static final String ATTR_DATA = "data";
	public static final String ATTR_DSATTS = "dsatts";
	public static final String ATTR_DSECT = "dsect";
	public static final String ATTR_EVENT = "event";
	public static final String ATTR_EXTATT = "extatt";
	/**
	 * Has the same text as ELEMENT_FIELDS, but the two are separate constants, so changing one
	 * does not change the other.
	 */
	public static final String ATTR_FIELDS = "fields";
	public static final String ATTR_FLDSEP = "fldsep";
	/**
	 * fmask and nmask differ only in their first letter, so take care to pick the right one.
	 */
	public static final String ATTR_FMASK = "fmask";
	public static final String ATTR_NMASK = "nmask";
	public static final String ATTR_FOLD = "fold";
	public static final String ATTR_GINIT = "ginit";
	public static final String ATTR_GRPNAME = "grpname";
	public static final String ATTR_HEADER = "header";
	public static final String ATTR_HILIGHT = "hilight";
	public static final String ATTR_HTMLINPUT = "htmlinput";
	public static final String ATTR_HTAB = "htab";
	public static final String ATTR_INITIAL = "initial";
	public static final String ATTR_JUSTIFY = "justify";
	public static final String ATTR_LANG = "lang";
	public static final String ATTR_LDC = "ldc";
	public static final String ATTR_LENGTH = "length";
	public static final String ATTR_LINE = "line";
	public static final String ATTR_MAPATTS = "mapatts";
	public static final String ATTR_MAPSFX = "mapsfx";
	public static final String ATTR_MODE = "mode";
	public static final String ATTR_OBFMT = "obfmt";
	public static final String ATTR_OCCURS = "occurs";
	public static final String ATTR_OUTLINE = "outline";
	public static final String ATTR_PARTN = "partn";
	public static final String ATTR_PICIN = "picin";
	public static final String ATTR_PICOUT = "picout";
	public static final String ATTR_POS = "pos";
	public static final String ATTR_PS = "ps";
	public static final String ATTR_SIZE = "size";
	public static final String ATTR_SOSI = "sosi";
	public static final String ATTR_STORAGE = "storage";
	public static final String ATTR_SUFFIX = "suffix";
	public static final String ATTR_TERM = "term";
	public static final String ATTR_TIOAPFX = "tioapfx";
	public static final String ATTR_TRAILER = "trailer";
	public static final String ATTR_TRANSP = "transp";
	public static final String ATTR_TRIGRAPH = "trigraph";
	/**
	 * The value type is also a common word, so search for the constant name rather than the text
	 * when tracing where it is used.
	 */
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_VALIDN = "validn";
	public static final String ATTR_VIEWPOS = "viewpos";
	public static final String ATTR_VIEWSZE = "viewsze";
	public static final String ATTR_VTAB = "vtab";
	public static final String ATTR_XINIT = "xinit";

	
	// Application commands
	public static final String SYMBOL_DFH_CURSOR = "DFH_CURSOR"; // user is moving cursor
	/**
	 * Every DFH_ symbol is uppercase, while the element and attribute names are lowercase; keep
	 * new symbols in the same case.
	 */
	public static final String SYMBOL_DFH_ACTION_URL = "DFH_ACTION_URL";
	/**
	 * The value holds no key number, so the number of the PF key is not part of this constant.
	 */
	public static final String SYMBOL_DFH_PF = "DFH_PF";	// send command to b.e. for PF n
	public static final String SYMBOL_DFH_PA1 = "DFH_PA1"; // send command to b.e. for PA1
	public static final String SYMBOL_DFH_PA2 = "DFH_PA2"; // send command to b.e. for PA2
	public static final String SYMBOL_DFH_PA3 = "DFH_PA3"; // send command to b.e. for PA3
	public static final String SYMBOL_DFH_CLEAR = "DFH_CLEAR"; // send command to b.e. for Clear Key
	public static final String SYMBOL_DFH_ENTER = "DFH_ENTER"; // send command to b.e. for ENTER Key	
}
