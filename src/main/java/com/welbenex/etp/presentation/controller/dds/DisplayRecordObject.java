package com.welbenex.etp.presentation.controller.dds;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;
import com.welbenex.etp.presentation.api.model.PropertyNodeList;
import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

import java.util.ArrayList;
import java.util.List;

/*
  This class defines the metadata for a display file record format. Once
  populated at creation time, an object of this type should be immutable.
*/
class DisplayRecordObject extends DisplayObject {

	//
	// Domain attributes
	//

	// The parent DisplayFileObject instance
	private DisplayFileObject displayFileObject;

	// The name of the display record format.
	private String name;

	//
	// Record-level keywords
	//

	// Property initialized by ALTNAME keyword.
	private String alternateRecordName;
	// Property initialized by ALWROL keyword.
	private boolean allowRoll;
	// Property initialized by ASSUME keyword.
	private boolean assumeRecordIsOnDisplay;
	// Property initialized by CLRL keyword (numeric parameter).
	private int clearLines = -1;
	// Property initialized by CLRL keyword (parameter starting with '*').
	private String clearLinesAttribute;
	// Property initialized by GETRETAIN keyword.
	private boolean getRetain;
	// Property initialized by HLPCMDKEY keyword.
	private boolean returnControlOnCommandKeyOnHelpRecord;
	// Property initialized by HLPSEQ keyword (parameter 1).
	private String helpSequencingGroupName;
	// Property initialized by HLPSEQ keyword (parameter 2).
	private int helpSequencingNumber = -1;
	// Property initialized by INZRCD keyword.
	private boolean initializeRecord;
	// Property initialized by KEEP keyword.
	private boolean keepDisplayAfterClose;
	// Property initialized by LOGINPUT keyword.
	private boolean logInput;
	// Property initialized by MNUBAR keyword.
	private boolean menuBarHasSeparator;
	/**
	 * Set together with menuBarHasSeparator by MNUBAR. It stays true whenever the keyword is
	 * present, whatever its parameter.
	 */
	private boolean menuBar;
	// Property initialized by PULLDOWN keyword.
	private String pullDownMenuForMenuBar;
	// Property initialized by RTNCMDKEY keyword.
	private boolean retainCommandKeys;
	// Property initialized by RTNFUNKEY keyword.
	private boolean retainFunctionKeys;
	// Property initialized by RTNCSRLOC keyword.
	private String[] returnCursorLocation;
	// Property initialized by RTNDTA keyword.
	private boolean returnData;
	// Property initialized by SETOF keyword.
	private boolean[] setOffIndicator = new boolean[100];
	// Property initialized by SETOF keyword (parameter 2).
	private String[] setOffIndicatorText = new String[100];
	// Property initialized by SFL keyword.
	private boolean subfileRecord;
	// Property initialized by SFLCSRRRN keyword.
	private String subfileReturnCursorRelativeRecordNumber;
	// Property initialized by SFLCTL keyword.
	private String subfileControlRecord;
	// Property initialized by SFLROLLUP keyword.
	private int subfileUseEnterAsPageUp = -1;
	// Property initialized by SFLLIN keyword.
	private int subfileLine = -1;
	// Property initialized by SFLMLTCHC keyword.
	private String[] subfileMultipleChoiceSelectionList;
	// Property initialized by SFLMODE keyword.
    private String subfileGetMode;
	// Property initialized by SFLMSGRCD keyword.
	private int subfileMessageRecord = -1;
	// Property initialized by SFLPAG keyword.
	private int subfilePage = -1;
	// Property initialized by SFLRCDACK keyword.
	private boolean subfileRecordsNotActive;
	// Property initialized by SFLRTNSEL keyword.
	private boolean subfileReturnSelectedChoices;
	// Property initialized by SFLSIZ keyword (numeric parameter).
	private int subfileSize = -1;
	// Property initialized by SFLSIZ keyword (field name parameter).
	private String subfileSizeField;
	// Property initialized by SFLSNGCHC keyword.
	private String[] subfileSingleChoiceSelectionList;
	// Property initialized by SLNO keyword.
	private int startingLineNumber = -1;
	// Property initialized by UNLOCK keyword.
	private String[] unlockAfterInput;
	// Property initialized by USRRCD keyword.
	private boolean userDefinedRecord;

	// Property initialized from WDW keyword.
	private String[] window;

	// Property initialized by CHANGE keyword (parameter 1).
	private int change = -1;
	// Property initialized by CHANGE keyword (parameter 2).
	private String changeText;
	// Property initialized by TEXT keyword.
	private String textDescription;
	// Property initialized by HLPTITLE keyword.
	private boolean setHelpTitle;
	/**
	 * Read only when setHelpTitle is true; otherwise getHelpTitle defers to the display file.
	 */
	private String helpTitle;
	// Property initialized by VLDCMDKEY keyword.
	private boolean notifyOnValidCommandKeySet;
	/**
	 * Read only when notifyOnValidCommandKeySet is true; otherwise the getters defer to the
	 * display file.
	 */
	private int notifyOnValidCommandKey = -1;
	private String notifyOnValidCommandKeyText;
	// Property initialized by CHKVLDDDF keyword.
	private boolean changeInputDefaultsSet;
	/**
	 * Read only when changeInputDefaultsSet is true; otherwise the getter defers to the display
	 * file.
	 */
	private String[] changeInputDefaults;
	// Property initialized by one or more DESCRIBE keywords.
	private boolean[] descriptiveTextSet = new boolean[100];
	/**
	 * Indexed by response indicator 0..99, paired slot for slot with descriptiveTextSet.
	 */
	private String[] descriptiveText = new String[100];
	// Property initialized by the validate numeric keyword.
	private boolean setValidateNumeric;
	/**
	 * Read only when setValidateNumeric is true; otherwise the getter defers to the display file.
	 */
	private boolean validateNumeric;
	// Property initialized by WRDWRAP keyword.
	private boolean setWordWrap;
	/**
	 * Read only when setWordWrap is true; otherwise the getter defers to the display file.
	 */
	private boolean wordWrap;

	// The set of fields found in this record format.
	private List<DisplayFieldObject> displayFieldObjects;

	/**
	 * Running totals used by addField; once all fields are added they equal the record's input and
	 * output buffer lengths.
	 */
	private int inputOffset;
	private int outputOffset;

	// Constructor
	private DisplayRecordObject(DisplayFileObject fileObj) {
		super();
		inputOffset = 0;
		outputOffset = 0;
		displayFieldObjects = new ArrayList<DisplayFieldObject>();
		displayFileObject = fileObj;
	}

	/*
	  Loads the domain attributes of this object with values taken from the
	  DOM tree elements that represent this display record format. This method
	  takes the DOM tree root element as a parameter, then iterates over the
	  descendant elements that represent record-level keywords and assigns
	  their values to the object's properties. Field-level keywords within this
	  record format are processed by the individual DisplayFieldObject
	  instances created for each corresponding DOM element.

	  Returns true if the keyword properties were initialized properly;
	  returns false as soon as a keyword has an incorrect number of parameters.
	 */
	private boolean initialize(PropertyElementNode recordElement) {
		name = recordElement.getAttribute("name");
		//
		// Process the keywords for this display record format.
		//
		PropertyNodeList keywordElements =
				recordElement.getElementsByTagName("keyword");
		if (keywordElements != null) {
			PropertyElementNode keywordElement;
			String keywordString;
			String[] params;
			int index;
			String conditions;
			int count = 0;
			while(count < keywordElements.getLength()) {
				keywordElement = (PropertyElementNode)keywordElements.item(count);
				count++;
				keywordString = keywordElement.getAttribute("name");
				conditions = keywordElement.getAttribute("conditions");
				PropertyNodeList paramElements =
						keywordElement.getElementsByTagName("param");
				// numParams is the raw count of param elements, not the size of paramsList; every
				// arity check below relies on the two being equal.
				int numParams = paramElements.getLength();
				List<String> paramsList = new ArrayList<String>();
				for (int i = 0; i < numParams; i++) {
					PropertyElementNode paramElement =
							(PropertyElementNode)paramElements.item(i);
					index = paramElement.getIntAttribute("id", 0);
					if (index > 0) {
						String param = paramElement.getAttribute("value");
						// paramsList.add(index - 1, ...) inserts at that position, so "id" values
						// must arrive in order 1, 2, 3 with no gaps. An out-of-order or skipped id
						// throws IndexOutOfBoundsException. Params whose id is missing or zero are
						// dropped, yet numParams still counts them, so a later get() can run past
						// the list.
						paramsList.add(index - 1, param);
					}
				}
				int keywordIndex = DDSStatement.getKeywordIndex(keywordString);
				int[] condition = DDSStatement.getConditioningAsIntTokens(conditions);
                // The superclass handles keywords it knows and returns true for them; only
                // keywords it does not consume reach this switch. Unknown keyword indexes fall to
                // default and are ignored rather than rejected.
                if(!super.initialize(keywordIndex, condition, numParams, paramsList)){
					// The case labels are the DDSStatement keyword constants, the indexes that
					// DDSStatement.getKeywordIndex returns.
					switch(keywordIndex) {
						case DDSStatement.ALTNAME:
							// Alternate record display file name: ALTNAME
							if (numParams == 1) {
								alternateRecordName = paramsList.get(0);
							}
							else {
								return false;
							}
							break;
						case DDSStatement.ALWROL:
							// Allow roll: ALWROL
							if (numParams == 0) {
								allowRoll = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.ASSUME:
							// Assume record is on display: ASSUME
							if (numParams == 0) {
								assumeRecordIsOnDisplay = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.CHANGE:
							// Change response indicator: CHANGE
							if (numParams == 1) {
								int respIndic = -1;
								try {
									respIndic = Integer.parseInt(paramsList.get(0));
                                } catch (Exception ignored) {
								}
								if (respIndic > 0 && respIndic < 100) {
									addResponseIndicator(respIndic);
								}
								// A non-numeric or out-of-range indicator is still stored, as -1
								// or as the parsed value, but only values 1..99 are registered
								// through addResponseIndicator.
								change = respIndic;
								changeText = null;
							}
							else if (numParams == 2) {
								int respIndic = -1;
								try {
									respIndic = Integer.parseInt(paramsList.get(0));
                                } catch (Exception ignored) {
								}
								if (respIndic > 0 && respIndic < 100) {
									addResponseIndicator(respIndic);
								}
								change = respIndic;
								changeText = paramsList.get(1);
							}
							else {
								return false;
							}
							break;
						case DDSStatement.CHGINPDFT:
							// Change input defaults: CHKVLDDDF
							params = null;
							// numParams is never negative, so CHKVLDDDF always stores an array, an
							// empty one when it has no params. The "set" flag is what separates a
							// record override from inheriting the file-level value.
							if (numParams >= 0) {
								params = new String[numParams];
								if (numParams > 0) {
									paramsList.toArray(params);
								}
							}
							changeInputDefaultsSet = true;
							changeInputDefaults = params;
							break;
						case DDSStatement.CLRL:
							// Clear lines number: CLRL
							if (numParams == 1) {
								String p = paramsList.get(0);
								// A leading '*' marks a special value kept as text, with
								// clearLines reset to -1. Otherwise the number is parsed, and a
								// parse failure leaves -1 with no attribute.
								if (p != null && p.length() > 0 && p.charAt(0) == '*') {
									clearLines = -1;
									clearLinesAttribute = p;
								}
								else {
									int numLines = -1;
									try {
										numLines = Integer.parseInt(paramsList.get(0));
                                    } catch (Exception ignored) {
									}
									clearLines = numLines;
									clearLinesAttribute = null;
								}
							}
							else {
								return false;
							}
							break;
						case DDSStatement.INDTXT:
							// Response indicator description: DESCRIBE
							if (numParams == 2) {
								int respIndic = -1;
								try {
									respIndic = Integer.parseInt(paramsList.get(0));
                                } catch (Exception ignored) {
								}
								if (respIndic > 0 && respIndic < 100) {
									addResponseIndicator(respIndic);
								}
								try {
									// An indicator outside 0..99, including the -1 left by a bad
									// number, throws here and is silently dropped by the catch, so
									// a bad DESCRIBE changes nothing.
									descriptiveTextSet[respIndic] = true;
									descriptiveText[respIndic] = paramsList.get(1);
                                } catch (Exception ignored) {
								}
							}
							else {
								return false;
							}
							break;
						case DDSStatement.GETRETAIN:
							// Retrieve retained output: GETRETAIN
							if (numParams == 0) {
								getRetain = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.HLPCMDKEY:
							// Command key in help record: HLPCMDKEY
							if (numParams == 0) {
								returnControlOnCommandKeyOnHelpRecord = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.HLPSEQ:
							// Help sequence: HLPSEQ
							if (numParams == 2) {
								int seqNumber = -1;
								try {
									seqNumber = Integer.parseInt(paramsList.get(1));
                                } catch (Exception ignored) {
								}
								helpSequencingGroupName = paramsList.get(0);
								helpSequencingNumber = seqNumber;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.HLPTITLE:
							// Help title: HLPTITLE()
							if (numParams == 1) {
								setHelpTitle = true;
								helpTitle = paramsList.get(0);
							}
							else {
								return false;
							}
							break;
						case DDSStatement.INZRCD:
							// Initialize record: INZRCD
							if (numParams == 0) {
								initializeRecord = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.KEEP:
							// Keep record on display: KEEP
							if (numParams == 0) {
								keepDisplayAfterClose = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.LOGINP:
							// Log input: LOGINPUT
							if (numParams == 0) {
								logInput = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.MNUBAR:
							// Menu bar: MNUBAR
							if (numParams == 0) {
								menuBarHasSeparator = true;
								menuBar = true;
							}
							else if (numParams == 1) {
								boolean flag = true;
								try {
									// A single parameter beginning with "*S" keeps the separator;
									// any other text turns it off. The catch keeps the default of
									// true if the parameter is null.
									flag = paramsList.get(0).startsWith("*S");
                                } catch (Exception ignored) {
								}
								menuBarHasSeparator = flag;
								menuBar = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.PULLDOWN:
							// Pull down menu to be displayed in the menu bar:
							// PULLDOWN()
							if (numParams == 0) {
								// There is no way to indicate value of parameter. Use
								// default value.
								pullDownMenuForMenuBar = "*SLTIND";
								// The second assignment overrides the first, so with no parameter
								// the stored value is always "*NORSTCSR".
								pullDownMenuForMenuBar = "*NORSTCSR";
							}
							else if (numParams == 1) {
								String p = paramsList.get(0);
								pullDownMenuForMenuBar = p;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.RETCMDKEY:
							// Retain command keys: RTNCMDKEY
							if (numParams == 0) {
								retainCommandKeys = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.RETKEY:
							// Retain function keys: RTNFUNKEY
							if (numParams == 0) {
								retainFunctionKeys = true;
							}
							else {
								return false;
							}
							break;
						// Return cursor location: RTNCSRLOC. It takes two to five parameters; any
						// other count fails initialization.
						case DDSStatement.RTNCSRLOC:
							if (numParams > 1 && numParams < 6) {
								params = new String[numParams];
								paramsList.toArray(params);
								returnCursorLocation = params;
							} else {
								return false;
							}
							break;
						// Return data: RTNDTA. It takes no parameters.
						case DDSStatement.RTNDTA:
							if (numParams == 0) {
								returnData = true;
							} else {
								return false;
							}
							break;
						// Both keyword indexes map to SETOF and share this handling.
						case DDSStatement.SETOF:
						case DDSStatement.SETOFF:
							// Set off indicator: SETOF
							if (numParams == 1) {
								int respIndic = -1;
								try {
									respIndic = Integer.parseInt(paramsList.get(0));
                                } catch (Exception ignored) {
								}
								if (respIndic > 0 && respIndic < 100) {
									addResponseIndicator(respIndic);
								}
								// respIndic stays -1 when the parameter is not an integer, and
								// then nothing is stored, as for any value outside 0..99. Values
								// 1..99 are also registered as response indicators, while 0 is
								// stored here without being registered.
								if (respIndic >= 0 && respIndic < 100) {
									setOffIndicator[respIndic] = true;
									setOffIndicatorText[respIndic] = null;
								}
							}
							else if (numParams == 2) {
								int respIndic = -1;
								try {
									respIndic = Integer.parseInt(paramsList.get(0));
                                } catch (Exception ignored) {
								}
								if (respIndic > 0 && respIndic < 100) {
									addResponseIndicator(respIndic);
								}
								if (respIndic >= 0 && respIndic < 100) {
									setOffIndicator[respIndic] = true;
									setOffIndicatorText[respIndic] = paramsList.get(1);
								}
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFL:
							// Subfile: SFL
							if (numParams == 0) {
								subfileRecord = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFLCSRRRN:
							// Subfile return cursor relative record number: SFLCSRRRN
							if (numParams == 1) {
								subfileReturnCursorRelativeRecordNumber = paramsList.get(0);
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFLCTL:
							// Subfile control: SFLCTL
							if (numParams == 1) {
								subfileControlRecord = paramsList.get(0);
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFLENTER:
							// Subfile use enter as page up: SFLROLLUP
							if (numParams == 1) {
								int fk = -1;
								try {
									// The first two characters are skipped before parsing, so
									// "CA07" gives 7. A shorter or non-numeric value, or a null
									// parameter, leaves -1.
									fk = Integer.parseInt(paramsList.get(0).substring(2));
                                } catch (Exception ignored) {
								}
								subfileUseEnterAsPageUp = fk;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFLLIN:
							// Subfile line: SFLLIN
							if (numParams == 1) {
								// The fallback is 1, unlike the -1 used by other numeric keywords,
								// so an unparsable SFLLIN value behaves like one line.
								int numSpaces = 1;
								try {
									numSpaces = Integer.parseInt(paramsList.get(0));
                                } catch (Exception ignored) {
								}
								subfileLine = numSpaces;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFLMLTCHC:
							// Subfile multiple choice selection: SFLMLTCHC
							if (numParams >= 0 && numParams < 4) {
								params = null;
								if (numParams > 0) {
									params = new String[numParams];
									paramsList.toArray(params);
								}
								subfileMultipleChoiceSelectionList = params;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFLMODE:
							// Subfile retrieve mode: SFLMODE
							if (numParams == 1) {
								subfileGetMode = paramsList.get(0);
							} else {
								return false;
							}
							break;
						case DDSStatement.SFLMSGRCD:
							// Subfile message subfile record: SFLMSGRCD
							if (numParams == 1) {
								int line = -1;
								try {
									line = Integer.parseInt(paramsList.get(0));
                                } catch (Exception ignored) {
								}
								subfileMessageRecord = line;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFLPAG:
							// Subfile page: SFLPAG
							if (numParams == 1) {
								int numRecords = -1;
								try {
									numRecords = Integer.parseInt(paramsList.get(0));
                                } catch (Exception ignored) {
								}
								subfilePage = numRecords;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFLRNA:
							// Subfile records are/are not active: SFLRCDACK
							if (numParams == 0) {
								subfileRecordsNotActive = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFLRTNSEL:
							// Subfile indicate whether to return selected choices instead
							// of subfile fields.
							if (numParams == 0) {
								subfileReturnSelectedChoices = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFLSIZ:
							// Subfile size: SFLSIZ
							if (numParams == 1) {
								String firstParam = paramsList.get(0);
								boolean isField = false;
								// A leading '&' names a field that holds the size, which makes
								// subfileSize -1. Otherwise the value is parsed as a literal
								// count, with -1 on failure.
								if (firstParam != null && firstParam.length() > 0 &&
										firstParam.charAt(0) == '&') {
									isField = true;
								}
								if (isField) {
									subfileSize = -1;
									subfileSizeField = firstParam;
								}
								else {
									int numRecords = -1;
									try {
										numRecords = Integer.parseInt(paramsList.get(0));
                                    } catch (Exception ignored) {
									}
									subfileSize = numRecords;
									subfileSizeField = null;
								}
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SFLSNGCHC:
							// Subfile single choice selection: SFLSNGCHC
							if (numParams >= 0 && numParams < 4) {
								params = null;
								if (numParams > 0) {
									params = new String[numParams];
									paramsList.toArray(params);
								}
								subfileSingleChoiceSelectionList = params;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.SLNO:
							// Starting line number: SLNO
							if (numParams == 1) {
								String firstParam = paramsList.get(0);
								if (firstParam != null &&
										firstParam.length() > 0 &&
										firstParam.charAt(0) == '*') {
									// -2 marks a special '*' value, -1 marks an unparsable number,
									// and zero or more is the parsed line.
									startingLineNumber = -2;
								}
								else {
									int n = -1;
									try {
										n = Integer.parseInt(paramsList.get(0));
                                    } catch (Exception ignored) {
									}
									startingLineNumber = n;
								}
							}
							else {
								return false;
							}
							break;
						case DDSStatement.TEXT:
							// Text description: TEXT
							if (numParams == 1) {
								textDescription = paramsList.get(0);
							}
							else {
								return false;
							}
							break;
						case DDSStatement.UNLOCK:
							// Unlock keyboard after input received: UNLOCK
							if (numParams >= 0 && numParams < 3) {
								params = null;
								if (numParams > 0) {
									params = new String[numParams];
									paramsList.toArray(params);
								}
								// A bare UNLOCK is stored as the single value "*ERASE", so callers
								// never see null once the keyword is present.
								if (numParams == 0) {
									params = new String[]{"*ERASE"};
								}
								unlockAfterInput = params;
							} else {
								return false;
							}
							break;
						case DDSStatement.USRDFN:
							// User defined record: USRRCD
							if (numParams == 0) {
								userDefinedRecord = true;
							} else {
								return false;
							}
							break;
						case DDSStatement.VALNUM:
							// Validate numeric fields
							if (numParams == 0) {
								setValidateNumeric = true;
								validateNumeric = true;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.VLDCMDKEY:
							// Command key validation: VLDCMDKEY
							if (numParams == 1) {
								int respIndic = -1;
								try {
									respIndic = Integer.parseInt(paramsList.get(0));
                                } catch (Exception ignored) {
								}
								if (respIndic > 0 && respIndic < 100) {
									addResponseIndicator(respIndic);
								}
								notifyOnValidCommandKeySet = true;
								notifyOnValidCommandKey = respIndic;
								notifyOnValidCommandKeyText = null;
							}
							else if (numParams == 2) {
								int respIndic = -1;
								try {
									respIndic = Integer.parseInt(paramsList.get(0));
                                } catch (Exception ignored) {
								}
								if (respIndic > 0 && respIndic < 100) {
									addResponseIndicator(respIndic);
								}
								notifyOnValidCommandKeySet = true;
								notifyOnValidCommandKey = respIndic;
								notifyOnValidCommandKeyText = paramsList.get(1);
							}
							else {
								return false;
							}
							break;
						case DDSStatement.WINDOW:
							// Window params: WDW
							if (numParams >= 0 && numParams < 6) {
								params = null;
								if (numParams > 0) {
									params = new String[numParams];
									paramsList.toArray(params);
								}
								window = params;
							}
							else {
								return false;
							}
							break;
						case DDSStatement.WRDWRAP:
							// Word wrap value on field records: WRDWRAP
							if (numParams == 0) {
								setWordWrap = true;
								wordWrap = true;
							}
							else {
								return false;
							}
							break;
						default:
							break;
					}
				}
			}
		}
		//
		// Process the fields for this display record format.
		//
		PropertyElementNode fieldsElement =
				recordElement.getElementByTagName("fields");
		PropertyNodeList fieldsList = fieldsElement.getChildNodes();
		int numFields = fieldsList.getLength();
		PropertyElementNode fieldElement;
		DisplayFieldObject displayFieldObject;
		for (int i = 0; i < numFields; i++) {
			// Every child of "fields" is cast to PropertyElementNode, so non-element children
			// (such as text) are not tolerated here.
			fieldElement = (PropertyElementNode)fieldsList.item(i);
			displayFieldObject =
					DisplayFieldObject.createDisplayFieldObject(displayFileObject,
							this,
							fieldElement);
			addField(displayFieldObject);
		}
		return true;
	}

	// Adds the passed field object to the collection of fields and assigns
	// its input and output buffer offsets.
	private void addField(DisplayFieldObject field) {
		// Adds a field to the list.
		String name = field.getName();
		char usage = field.getUsage();
		boolean inputCapable = usage == 'I' || usage == 'B' ||
				usage == 'H';
		boolean isInputOnly = usage == 'I';
		// A field with blank usage and no name (null or all blanks) is treated as a constant: it
		// never gets an output offset, and in a subfile record it never gets an input offset
		// either.
		boolean isConstantField = usage == ' ' && (name == null || name.trim().length() == 0);
		// In a subfile record, named output-only fields ('O', 'P' or blank usage) also get space
		// in the input buffer, so a subfile record's input buffer is larger than the input-capable
		// fields alone would need.
		boolean subfileInput = getSubfileRecord() && !isConstantField &&
				(usage == 'O' || usage == 'P' || usage == ' ');
		boolean isMessageIDField = field.getMessageID(null, null) != null;
		// Example: fields of length 5 ('B'), 3 ('O') and 4 ('I') in a non-subfile record get input
		// offsets 0 and 5 and output offsets 0 and 5, ending with inputOffset 9 and outputOffset
		// 8.
		if (inputCapable || subfileInput) {
			field.setInputBufferOffset(inputOffset);
			inputOffset += field.getLength();
		}
		// Input-only fields, constants and fields that carry a message ID take no room in the
		// output buffer. A field can therefore hold an input offset, an output offset, both or
		// neither.
		if (!isInputOnly && !isConstantField && !isMessageIDField) {
			field.setOutputBufferOffset(outputOffset);
			outputOffset += field.getLength();
		}
		displayFieldObjects.add(field);
	}

	//
	// Getters
	//
	String getName() {
		return name;
	}
	ConditionedProperty[] getEnableAlarm(boolean[] indicators, String displayMode) {
		return getConditionedProperties("ALARM", indicators, displayMode, null, this, null);
	}

	String getAlternateRecordName() {
		return alternateRecordName;
	}
	boolean getAllowRoll() {
		return allowRoll;
	}
	boolean getAssumeRecordIsOnDisplay() {
		return assumeRecordIsOnDisplay;
	}
	ConditionedProperty[] getCursorBlink(boolean[] indicators, String displayMode) {
		return getConditionedProperties("BLINK", indicators, displayMode, null, this, null);
	}
	int getClearLinesNumber() {
		return clearLines;
	}
	String getClearLinesAttribute() {
		return clearLinesAttribute;
	}
	ConditionedProperty[] getCursorLocationUsingFields(boolean[] indicators, String displayMode) {
		return getConditionedProperties("CSRLOC", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getDisplayMode(boolean[] indicators, String displayMode) {
		return getConditionedProperties("DSPMOD", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getEraseRecordsFromDisplay(boolean[] indicators, String displayMode) {
		return getConditionedProperties("ERASE", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getEraseInputFieldsFromDisplay(boolean[] indicators, String displayMode) {
		return getConditionedProperties("ERASEINP", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getForceFlushAfterWrite(boolean[] indicators, String displayMode) {
		return getConditionedProperties("FRCDTA", indicators, displayMode, null, this, null);
	}
	boolean getGetRetain() {
		return getRetain;
	}
	ConditionedProperty[] getClearActiveHelpSpecificationsList(boolean[] indicators, String displayMode) {
		return getConditionedProperties("HLPCLR", indicators, displayMode, null, this, null);
	}
	boolean getReturnControlOnCommandKeyOnHelpRecord() {
		return returnControlOnCommandKeyOnHelpRecord;
	}
	String getHelpSequencingGroupName() {
		return helpSequencingGroupName;
	}
	int getHelpSequencingNumber() {
		return helpSequencingNumber;
	}
	ConditionedProperty[] getInitializeInput(boolean[] indicators, String displayMode) {
		return getConditionedProperties("INZINP", indicators, displayMode, null, this, null);
	}
	boolean getInitializeRecord() {
		return initializeRecord;
	}
	boolean getKeepDisplayAfterClose() {
		return keepDisplayAfterClose;
	}
	ConditionedProperty[] getKeepKeyboardLockedAfterOutput(boolean[] indicators, String displayMode) {
		return getConditionedProperties("LOCK", indicators, displayMode, null, this, null);
	}
	boolean getLogInput() {
		return logInput;
	}


	ConditionedProperty[] getLogOutput(boolean[] indicators, String displayMode) {
		return getConditionedProperties("LOGOUT", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getModifiedDataTagsOffForInputFieldsOnDisplay(boolean[] indicators, String displayMode) {
		return getConditionedProperties("MDTOFF", indicators, displayMode, null, this, null);
	}
	boolean getMenuBarHasSeparator() {
		return menuBarHasSeparator;
	}
	boolean getMenuBar() {
		return menuBar;
	}
	ConditionedProperty[] getMenuBarDisplay(boolean[] indicators, String displayMode) {
		return getConditionedProperties("MNUBARDSP", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getOverlay(boolean[] indicators, String displayMode) {
		return getConditionedProperties("OVERLAY", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getProtect(boolean[] indicators, String displayMode) {
		return getConditionedProperties("PROTECT", indicators, displayMode, null, this, null);
	}
	String getPullDownMenuForMenuBar() {
		return pullDownMenuForMenuBar;
	}
	ConditionedProperty[] getPutWithExplicitOverride(boolean[] indicators, String displayMode) {
		return getConditionedProperties("PUTOVR", indicators, displayMode, null, this, null);
	}
	boolean getRetainCommandKeys() {
		return retainCommandKeys;
	}
	boolean getRetainFunctionKeys() {
		return retainFunctionKeys;
	}
	ConditionedProperty[] getRetainLockStatus(boolean[] indicators, String displayMode) {
		return getConditionedProperties("RETLCKSTS", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getRemoveExistingWindowsBeforeDisplay(boolean[] indicators, String displayMode) {
		return getConditionedProperties("RMVWDW", indicators, displayMode, null, this, null);
	}
	String[] getReturnCursorLocation() {
		return returnCursorLocation;
	}

	boolean   getReturnData() {
		return returnData;
	}

	/**
	 * There is no bounds check here; the caller must pass 0..99.
	 */
	boolean getSetOffIndicator(int responseIndicator) {
		return setOffIndicator[responseIndicator];
	}
	String getSetOffIndicatorText(int responseIndicator) {
		return setOffIndicatorText[responseIndicator];
	}
	boolean getSubfileRecord() {
		return subfileRecord;
	}
	ConditionedProperty[] getSubfileClear(boolean[] indicators, String displayMode) {
		return getConditionedProperties("SFLCLR", indicators, displayMode, null, this, null);
	}
	String getSubfileReturnCursorRelativeRecordNumber() {
		return subfileReturnCursorRelativeRecordNumber;
	}
	String getSubfileControlRecord() {
		return subfileControlRecord;
	}
	ConditionedProperty[] getSubfileDelete(boolean[] indicators, String displayMode) {
		return getConditionedProperties("SFLDLT", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getSubfileDrop(boolean[] indicators, String displayMode) {
		return getConditionedProperties("SFLDROP", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getSubfileDisplay(boolean[] indicators, String displayMode) {
		return getConditionedProperties("SFLDSP", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getSubfileDisplayControl(boolean[] indicators, String displayMode) {
		return getConditionedProperties("SFLDSPCTL", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getSubfileEnd(boolean[] indicators, String displayMode) {
		return getConditionedProperties("SFLEND", indicators, displayMode, null, this, null);
	}
	int getSubfileUseEnterAsPageUp() {
		return subfileUseEnterAsPageUp;
	}
	ConditionedProperty[] getSubfileFoldKey(boolean[] indicators, String displayMode) {
		return getConditionedProperties("SFLFOLD", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getSubfileInitialize(boolean[] indicators, String displayMode) {
		return getConditionedProperties("SFLINZ", indicators, displayMode, null, this, null);
	}
	int getSubfileLine() {
		return subfileLine;
	}
	String[] getSubfileMultipleChoiceSelectionList() {
		return subfileMultipleChoiceSelectionList;
	}

	String getSubfileGetMode() {
		return subfileGetMode;
	}

	ConditionedProperty[] getSubfileMessage(boolean[] indicators, String displayMode) {
		return getConditionedProperties("SFLMSG", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getSubfileMessageID(boolean[] indicators, String displayMode) {
		return getConditionedProperties("SFLMSGID", indicators, displayMode, null, this, null);
	}
	int getSubfileMessageRecord() {
		return subfileMessageRecord;
	}
	ConditionedProperty[] getSubfileNextChanged(boolean[] indicators, String displayMode) {
		return getConditionedProperties("SFLNXTCHG", indicators, displayMode, null, this, null);
	}
	int getSubfilePage() {
		return subfilePage;
	}
	boolean getSubfileRecordsNotActive() {
		return subfileRecordsNotActive;
	}
	boolean getSubfileReturnSelectedChoices() {
		return subfileReturnSelectedChoices;
	}
	int getSubfileSize() {
		return subfileSize;
	}
	String getSubfileSizeField() {
		return subfileSizeField;
	}
	String[] getSubfileSingleChoiceSelectionList() {
		return subfileSingleChoiceSelectionList;
	}
	int getStartingLineNumber() {
		return startingLineNumber;
	}
	String[] getUnlockAfterInput() {
		return unlockAfterInput;
	}
	boolean getUserDefinedRecord() {
		return userDefinedRecord;
	}
	ConditionedProperty[] getUserRestoreDisplay(boolean[] indicators, String displayMode) {
		return getConditionedProperties("USRRSTDSP", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getWindowTitle(boolean[] indicators, String displayMode) {
		return getConditionedProperties("WDWTITLE", indicators, displayMode, null, this, null);
	}
	String[] getWindow() {
		return window;
	}
	int getChange() {
		return change;
	}
	String getChangeText() {
		return changeText;
	}
	ConditionedProperty[] getOverrideAttribute(boolean[] indicators, String displayMode) {
		return getConditionedProperties("OVRATR", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getOverrideData(boolean[] indicators, String displayMode) {
		return getConditionedProperties("OVRDTA", indicators, displayMode, null, this, null);
	}
	ConditionedProperty[] getPutRetain(boolean[] indicators, String displayMode) {
		return getConditionedProperties("PUTRETAIN", indicators, displayMode, null, this, null);
	}
	String getTextDescription() {
		return textDescription;
	}
	/**
	 * The key number is appended as given, so 7 looks up "CA7", not "CA07".
	 */
	ConditionedProperty[] getNotifyOnCommandAttentionKey(boolean[] indicators, int fk, String displayMode) {
		// Unlike the record-only getters above, these pass the parent file object, which
		// presumably lets file-level keywords apply; the lookup itself lives in the superclass.
		return getConditionedProperties("CA" + fk, indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getNotifyOnCommandFunctionKey(boolean[] indicators, int fk, String displayMode) {
		return getConditionedProperties("CF" + fk, indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getNotifyOnClearKey(boolean[] indicators, String displayMode) {
		return getConditionedProperties("CLEAR", indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getCursorMovementToInputFieldsOnly(boolean[] indicators, String displayMode) {
		return getConditionedProperties("CSRINPONLY", indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getNotifyOnHelpKey(boolean[] indicators, String displayMode) {
		return getConditionedProperties("HELP", indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getHelpReturn(boolean[] indicators, String displayMode) {
		return getConditionedProperties("HLPRTN", indicators, displayMode, displayFileObject, this, null);
	}
	/**
	 * Inheritance: the record value wins when the record set it; otherwise the parent display file
	 * answers. The other "set"-flag getters below follow the same rule.
	 */
	String getHelpTitle() {
		if (setHelpTitle) {
			return helpTitle;
		}
		else {
			return displayFileObject.getHelpTitle();
		}
	}
	ConditionedProperty[] getNotifyOnHomeKey(boolean[] indicators, String displayMode) {
		return getConditionedProperties("HOME", indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getInvite(boolean[] indicators, String displayMode) {
		return getConditionedProperties("INVITE", indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getSwitchToMenuBarKey(boolean[] indicators, String displayMode) {
		return getConditionedProperties("MNUBARSW", indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getMenuCancelKey(boolean[] indicators, String displayMode) {
		return getConditionedProperties("MNUCNL", indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getEnableMessageAlarm(boolean[] indicators, String displayMode) {
		return getConditionedProperties("MSGALARM", indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getNotifyOnPageDownKey(boolean[] indicators, String displayMode) {
		return getConditionedProperties("PAGEDOWN", indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getNotifyOnPageUpKey(boolean[] indicators, String displayMode) {
		return getConditionedProperties("PAGEUP", indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getNotifyOnPrintKey(boolean[] indicators, String displayMode) {
		return getConditionedProperties("PRINT", indicators, displayMode, displayFileObject, this, null);
	}
	int getNotifyOnValidCommandKey() {
		if (notifyOnValidCommandKeySet) {
			return notifyOnValidCommandKey;
		}
		else {
			return displayFileObject.getNotifyOnValidCommandKey();
		}
	}
	String getNotifyOnValidCommandKeyText() {
		if (notifyOnValidCommandKeySet) {
			return notifyOnValidCommandKeyText;
		}
		else {
			return displayFileObject.getNotifyOnValidCommandKeyText();
		}
	}
	ConditionedProperty[] getWindowBorderAttributes(boolean[] indicators, String displayMode) {
		return getConditionedProperties("WDWBORDER", indicators, displayMode, displayFileObject, this, null);
	}
	ConditionedProperty[] getCheckValidation(boolean[] indicators, String displayMode) {
		return getConditionedProperties("CHECK", indicators, displayMode, displayFileObject, this, null);
	}
	String[] getChangeInputDefaults() {
		if (changeInputDefaultsSet) {
			return changeInputDefaults;
		}
		else {
			return displayFileObject.getChangeInputDefaults();
		}
	}
	ConditionedProperty[] getEntryFieldAttributes(boolean[] indicators, String displayMode) {
		return getConditionedProperties("ENTFLDATR", indicators, displayMode, displayFileObject, this, null);
	}

	/**
	 * Indexes outside 0..99 throw inside the try and return null instead of propagating, and so
	 * does a failure in the file-level lookup.
	 */
	String getDescriptiveTextForIndicator(int responseIndicator) {
		try {
			if (descriptiveTextSet[responseIndicator]) {
				return descriptiveText[responseIndicator];
			}
			else {
				return displayFileObject.getDescriptiveTextForIndicator(responseIndicator);
			}
		}
		catch (Exception exc) {
			return null;
		}
	}
	boolean getValidateNumeric() {
		if (setValidateNumeric) {
			return validateNumeric;
		}
		else {
			return displayFileObject.getValidateNumeric();
		}
	}
	boolean getWordWrap() {
		if (setWordWrap) {
			return wordWrap;
		}
		else {
			return displayFileObject.getWordWrap();
		}
	}

	/**
	 * Returns a new array each time, in the order the fields were added, which is also the buffer
	 * offset order.
	 */
	DisplayFieldObject[] getFields() {
		DisplayFieldObject[] result = new DisplayFieldObject[displayFieldObjects.size()];
		displayFieldObjects.toArray(result);
		return result;
	}

	//
	// Static methods
	//

	/*
	  Creates an instance of type DisplayRecordObject, uses the document
	  element of the passed form info to set property values, then returns
	  the instance.

	  Returns null if the record keywords could not be initialized.
	 */
	static final DisplayRecordObject createDisplayRecordObject(DisplayFileObject displayFileObject, FormInfo formInfo) {
		// The record name and all keyword values are read only from the form's document element;
		// the parent display file is passed through to each field object.
		DisplayRecordObject object = new DisplayRecordObject(displayFileObject);
		// A wrong parameter count on any record keyword discards the whole object, and fields are
		// never built in that case.
		if (!object.initialize(formInfo.getDocumentElement())) {
			return null;
		}
		return object;
	}
}
