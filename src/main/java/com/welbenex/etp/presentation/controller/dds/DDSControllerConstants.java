package com.welbenex.etp.presentation.controller.dds;

/**
 * A class containing XML element and attribute constants used in the DDS property tree.
 */
@SuppressWarnings({ "UnusedDeclaration" })
public class DDSControllerConstants
{
	//
	// Public XML element and attribute names.
	//

	/** XML element name for the form set bundle. */
	public static final String ELEMENT_FORMSETBUNDLE = "formsetbundle";
	/** XML element name for the form set list. */
	public static final String ELEMENT_FORMSETS = "formsets";
	/** XML element name for the form set. */
	public static final String ELEMENT_FORMSET = "formset";
	/** XML element name for the form list. */
	public static final String ELEMENT_FORMS = "forms";
	/** XML element name for the form. */
	public static final String ELEMENT_FORM = "form";
	/** XML element name for the form field list. */
	public static final String ELEMENT_FIELDS = "fields";
	/** XML element name for the form field. */
	public static final String ELEMENT_FIELD = "field";
	/** XML element name for the keyword list. */
	public static final String ELEMENT_KEYWORDS = "keywords";
	/** XML element name for the keyword. */
	public static final String ELEMENT_KEYWORD = "keyword";
	/** XML element name for the parameter field. */
	public static final String ELEMENT_PARAM = "param";
	/** XML attribute name for the ID field. */
	public static final String ATTR_ID = "id";
	/** XML attribute name for the name field. */
	public static final String ATTR_NAME = "name";
	/** XML attribute name for the value field. */
	public static final String ATTR_VALUE = "value";
	/** XML attribute name for the conditions field. */
	public static final String ATTR_CONDITIONS = "conditions";
	/** XML attribute name for the specification field. */
	public static final String ATTR_SPECIFICATION = "specification";
	/** XML attribute name for the reference field. */
	public static final String ATTR_REFERENCE = "reference";
	/** XML attribute name for the length field. */
	public static final String ATTR_LENGTH = "length";
	/** XML attribute name for the datatype field. */
	public static final String ATTR_DATATYPE = "datatype";
	/** XML attribute name for the decimal places field. */
	public static final String ATTR_DECIMALPLACES = "decimalplaces";
	/** XML attribute name for the usage field. */
	public static final String ATTR_USAGE = "usage";
	/** XML attribute name for the line field. */
	public static final String ATTR_LINE = "line";
	/** XML attribute name for the column field. */
	public static final String ATTR_COLUMN = "column";
}
