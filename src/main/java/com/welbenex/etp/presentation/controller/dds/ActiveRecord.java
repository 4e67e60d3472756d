package com.welbenex.etp.presentation.controller.dds;

import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *  A class that represents an active (i.e. possibly modifiable by the controller)
 *  display record object being controlled by the controller.
 *
 */
class ActiveRecord {

	/*
	 * Private fields / properties
	 */
	// The associated display file record
	private DisplayFileObject displayFileObject;
	private DisplayRecordObject displayRecordObject;
	private boolean isVarSLNO;
	// These values represent the overall output lines and columns for this record.
	// They are used to determine cursor placement between records.
	// Do not confuse with the SFLLIN/SFLPAG lines and columns (where stuff
	// actually gets displayed.)
	private int startLine = -1;
	private int endLine = -1;
	private boolean recordContainsInputCapableFields;
	// A reference to the current data buffer and offset that the field is mapped
	// to.
	private byte[] curData = null;
	private int curDataOffset = 0;
	private int curDataLen = 0;
	// The SFLNXTCHG ("next changed") flag being set or not
	private boolean sflnxtchg;
	private boolean recordHasChanged;
	// The state of the menu bar in this record
	private boolean displayMenuBar;
	// The protect state
	private boolean protect;

	// Whether to unlock MDT's and the alarm after an output operation
	private boolean unlockErase;
	private boolean unlockMDTOFF;
	private boolean retlcksts;
	private boolean msgalarm;

	// The associated indicator numbers
	private int fkIndicator[] = new int[25];
	private int clearKeyIndicator = -1;
	private int helpKeyIndicator = -1;
	private boolean returnOnHelp;
	private int helpReturnIndicator = -1;
	private int homeKeyIndicator = -1;
	private int menuCancelIndicator = -1;
	private int pageUpKeyIndicator = -1;
	private int pageDownKeyIndicator = -1;
	private int printKeyIndicator = -1;
	private String printKeyFilename;
	private String[] wdwborder;
	private String[] wdwtitle;

	// The list of "active fields" in this record
	private HashMap<DisplayFieldObject, ActiveField> activeFields = new HashMap<DisplayFieldObject, ActiveField>();
	private List<DisplayFieldObject> displayFieldObjects = new ArrayList<DisplayFieldObject>();

	private boolean hasCLRLAndNoInputCapableFields;
	private boolean hlpclr;
	private boolean hasHelpSpecifications;
	// The record number associated with this record (if it's part of a subfile)
	private long sfl_recordNumber = -1;
	private boolean sfl_isActive; // false when the subfile records are not active (SFLRNA)

	private boolean[] sfl_indicators;
	private String sfl_displayMode;
	private byte[] sfl_bytes;
	private int sfl_byteOffset = -1;
	private int sfl_byteLen = -1;
	// Input/capable data for this record in a Subfile
	private boolean[] sfl_readIndicators;
	private byte[] sfl_readBytes;
	private int sfl_readByteOffset = -1;
	private int sfl_readByteLen = -1;

	// Key terminator masks for each subrecord in a subfile
	private int fkTerminators;
	private int caTerminators;
	@SuppressWarnings("unused")
	private int cfTerminators;
	private boolean clearKeyIsTerminator;
	private boolean helpKeyIsTerminator;
	private boolean homeKeyIsTerminator;
	private boolean pageUpKeyIsTerminator;
	private boolean pageDownKeyIsTerminator;
	private boolean printKeyIsTerminator;

	// Fields that control the cursor location
	private String lineField;
	private String columnField;

	
	/**
	 * The indicators argument is not used here. Per-indicator state is set later by
	 * initializeAndUpdate.
	 */
	ActiveRecord(DisplayFileObject displayFileObject,
			DisplayRecordObject displayRecordObject, boolean[] indicators,
			int startLine, int endLine) {
		super();
		this.displayFileObject = displayFileObject;
		this.displayRecordObject = displayRecordObject;
		// A starting line number of -2 marks a variable starting line number
		this.isVarSLNO = displayRecordObject.getStartingLineNumber() == -2;
		this.startLine = startLine;
		this.endLine = endLine;
	}
	
	/**
	 * Rebuilds all indicator-dependent record state, then repositions and refreshes the fields.
	 * Indicator and terminator values from an earlier call are kept only when the record retains
	 * command or function keys.
	 */
	void initializeAndUpdate(boolean[] indicators,String displayMode,int displayColumns,boolean rewriting,boolean isPUTOVR,
			byte[] data,int dataOffset,int dataLen,boolean subfileRecord,char zeroChar,char decimalSep) {
		setRecordChanged(false);
		// Record-level attributes need to be applied when loading the new record!
		DisplayRecordObject displayRecordObjectRef = getDisplayRecordObject();
		ConditionedProperty[] attr;
		// Subfile Next Changed indicator
		attr = displayRecordObjectRef.getSubfileNextChanged(indicators,
				displayMode);
		setSubfileNextChanged(attr != null);

		// Retain command key indicators
		boolean retcmdkey = displayRecordObjectRef.getRetainCommandKeys();
		if (!retcmdkey) {
			// Command key terminator indicators
			int caFK = 0;
			int cfFK = 0;
			int mask = 0x0001;
			// Keys 1 to 24 map to bits 0 to 23 of the masks; for example, key 3 sets mask 0x0004.
			// The mask shifts on every pass, matched or not, so bit positions stay tied to key
			// numbers.
			for (int fk = 1; fk < 25; fk++) {
				attr = displayRecordObjectRef.getNotifyOnCommandAttentionKey(
						indicators, fk, displayMode);
				// A command-attention binding takes precedence; the function-key form is checked
				// only when no attention form is active, so a key never sets both masks.
				if (attr != null) {
					caFK |= mask;
				} else {
					attr = displayRecordObjectRef
							.getNotifyOnCommandFunctionKey(indicators, fk,
									displayMode);
					if (attr != null)
						cfFK |= mask;
				}
				mask <<= 1;
				// attr now holds whichever binding matched, or null. A key with no active binding
				// has its indicator reset to -1 so that an indicator from an earlier record is not
				// kept.
				if (attr != null) {
					Object obj = attr[0].getProperty(0);
					Integer myInt = (Integer) obj;
					if (myInt != null) {
						int val = myInt.intValue();
						setFunctionKeyIndicator(fk,val);
					}
				} else {
					setFunctionKeyIndicator(fk,-1);
				}
			}
			// Subfile records take indicator numbers but never replace the terminator masks of the
			// record that controls the screen.
			if (!subfileRecord) {
				setFunctionKeyTerminators(caFK,cfFK);
			}
		}

		// Retain function key indicators
		boolean retkey = displayRecordObjectRef.getRetainFunctionKeys();
		if (!retkey) {
			// Clear, Help and Home key indicators
			int val = -1;
			attr = displayRecordObjectRef.getNotifyOnClearKey(indicators,
					displayMode);
			if (!subfileRecord) {
				setClearKeyIsTerminator(attr != null);
			}
			if (attr != null) {
				Object obj = attr[0].getProperty(0);
				Integer myInt = (Integer) obj;
				if (myInt != null) {
					val = myInt.intValue();
				}
			}
			setClearKeyIndicator(val);
			val = -1;
			attr = displayRecordObjectRef.getNotifyOnHelpKey(indicators,
					displayMode);
			if (!subfileRecord) {
				setHelpKeyIsTerminator(attr != null);
			}
			if (attr != null) {
				Object obj = attr[0].getProperty(0);
				Integer myInt = (Integer) obj;
				if (myInt != null) {
					val = myInt.intValue();
				}
			}
			setHelpKeyIndicator(val);
			val = -1;
			attr = displayRecordObjectRef
					.getHelpReturn(indicators, displayMode);
			setReturnOnHelp(attr != null);
			if (attr != null) {
				Object obj = attr[0].getProperty(0);
				Integer myInt = (Integer) obj;
				if (myInt != null) {
					val = myInt.intValue();
				}
			}
			setHelpReturnIndicator(val);
			val = -1;
			attr = displayRecordObjectRef.getNotifyOnHomeKey(indicators,
					displayMode);
			if (!subfileRecord) {
				setHomeKeyIsTerminator(attr != null);
			}
			if (attr != null) {
				Object obj = attr[0].getProperty(0);
				Integer myInt = (Integer) obj;
				if (myInt != null) {
					val = myInt.intValue();
				}
			}
			setHomeKeyIndicator(val);

		}
		// Menu bar related indicators
		attr = displayRecordObjectRef
				.getSwitchToMenuBarKey(indicators,displayMode);
		int mnucnlindic = -1;
		attr = displayRecordObjectRef.getMenuCancelKey(indicators,displayMode);
		if (attr != null) {
			Object obj = attr[0].getProperty(1);
			Integer indicator = (Integer) obj;
			if (indicator != null) {
				mnucnlindic = indicator.intValue();
			}
		}
		setMenuCancelIndicator(mnucnlindic);
		// Message alarm indicator
		attr = displayRecordObjectRef.getEnableMessageAlarm(indicators,
				displayMode);
		setMessageAlarm(attr != null);
		if (!retkey) {
			// PageUp, PageDown, and Print key indicators
			int val = -1;
			attr = displayRecordObjectRef.getNotifyOnPageUpKey(indicators,
					displayMode);
			if (!subfileRecord) {
				setPageUpKeyIsTerminator(attr != null);
			}
			if (attr != null) {
				Object obj = attr[0].getProperty(0);
				Integer myInt = (Integer) obj;
				if (myInt != null) {
					val = myInt.intValue();
				}
			}
			setPageUpKeyIndicator(val);
			val = -1;
			attr = displayRecordObjectRef.getNotifyOnPageDownKey(indicators,
					displayMode);
			if (!subfileRecord) {
				setPageDownKeyIsTerminator(attr != null);
			}
			if (attr != null) {
				Object obj = attr[0].getProperty(0);
				Integer myInt = (Integer) obj;
				if (myInt != null) {
					val = myInt.intValue();
				}
			}
			setPageDownKeyIndicator(val);
			val = -1;
			String fname = null;
			boolean isPrintTerminator = false;
			attr = displayRecordObjectRef.getNotifyOnPrintKey(indicators,
					displayMode);
			if (attr != null) {
				Object obj = attr[0].getProperty(0);
				Integer myInt = (Integer) obj;
				if (myInt != null) {
					val = myInt.intValue();
				}
				// A positive response indicator makes the print key a terminator. A value starting
				// with '*' in the filename slot also makes it one, and clears the filename.
				isPrintTerminator = val > 0;
				// Check for "filename" / override behavior
				fname = (String) attr[0].getProperty(1);
				if (fname != null) {
					if (fname.length() > 0 && fname.charAt(0) == '*') {
						fname = null;
						isPrintTerminator = true;
					}
				} else {
					// With no filename and no positive indicator, printing goes to the default
					// print file.
					if (val <= 0) {
						fname = "QSYSPRT"; // Default
					}
				}
			}
			// The print terminator flag and filename are record-wide, so subfile records leave
			// them unchanged. The indicator is still stored for every record.
			if (!subfileRecord) {
				setPrintKeyIsTerminator(isPrintTerminator);
				setPrintKeyFilename(fname);
			}
			setPrintKeyIndicator(val);
		}
		// Alarm
		attr = displayRecordObjectRef
				.getEnableAlarm(indicators,	displayMode);
		// Cursor blinking
		attr = displayRecordObjectRef
				.getCursorBlink(indicators, displayMode);
		// Fields that control the cursor location
		String lineField = null;
		String columnField = null;
		attr = displayRecordObjectRef.getCursorLocationUsingFields(indicators,
				displayMode);
		if (attr != null) {
			// Cast failures are swallowed, so a malformed property leaves the affected name null
			// instead of stopping the update.
			try {
				lineField = (String) attr[0].getProperty(0);
				columnField = (String) attr[0].getProperty(1);
			} catch (Exception e) {
			}
			setColumnField(columnField);
			setLineField(lineField);
		}
		// Help active
		attr = displayRecordObjectRef.getClearActiveHelpSpecificationsList(
				indicators, displayMode);
		setClearActiveHelpSpecifications(attr != null);
		// Keyboard lock
		attr = displayRecordObjectRef.getKeepKeyboardLockedAfterOutput(
				indicators, displayMode);
		// Menu bar display
		String menuBarRecord = null;
		String choiceField = null;
		String pullDownInput = null;
		attr = displayRecordObjectRef.getMenuBarDisplay(indicators, displayMode);
		if (attr != null) {
			try {
				menuBarRecord = (String) attr[0].getProperty(0);
				choiceField = (String) attr[0].getProperty(1);
				pullDownInput = (String) attr[0].getProperty(2);
			} catch (Exception e) {
			}
		}
		setDisplayMenuBar(attr != null);
		// Protected for output
		attr = displayRecordObjectRef.getProtect(indicators, displayMode);
		setProtect(attr != null);
		// Retain locks
		attr = displayRecordObjectRef.getRetainLockStatus(indicators,
				displayMode);
		setRetainLockStatus(attr != null);
		String[] unlock = displayRecordObjectRef.getUnlockAfterInput();
		boolean unlockErase = false;
		boolean unlockMDTOFF = false;
		if (unlock != null) {
			// Must be either *ERASE, *MDTOFF, or *ERASE,*MDTOFF
			if (unlock.length == 1) {
				String val = unlock[0];
				if ("*ERASE".equalsIgnoreCase(val)) {
					unlockErase = true;
				} else {
					// Just turn off MDT bits
					unlockMDTOFF = true;
				}
			} else if (unlock.length == 2) {
				unlockMDTOFF = true;
				unlockErase = true;
			}
		}
		// GETRETAIN turns an erase-only unlock into an MDT reset before the state is stored
		boolean getretain = displayRecordObjectRef.getGetRetain();
		if (getretain && (unlockErase && !unlockMDTOFF)) {
			unlockErase = false;
			unlockMDTOFF = true;
		}
		setUnlock(unlockErase,unlockMDTOFF);
		// Window-specific information

		attr = displayRecordObjectRef.getWindowBorderAttributes(indicators,
				displayMode);
		if (attr != null) {
			String[] wdwborder = null;
			try {
				wdwborder = (String[]) attr[0].getProperty(0);
			} catch (Exception e) {

			}
			setWindowBorder(wdwborder);
		} else {
			setWindowBorder(null);
		}
		attr = displayRecordObjectRef.getWindowTitle(indicators, displayMode);
		if (attr != null) {
			String[] wdwtitle = null;
			try {
				wdwtitle = (String[]) attr[0].getProperty(0);
			} catch (Exception e) {

			}
			setWindowTitle(wdwtitle);
		} else {
			setWindowTitle(null);
		}
		// Now update each of the fields
		DisplayFieldObject[] displayFieldObjects = displayRecordObjectRef
				.getFields();
		if (displayFieldObjects != null) {
			// Field positions are resolved in declaration order. Each relative field is placed
			// from the line of the previous active field and from the column just past its end.
			int curLine = getStartLine();
			int curColumn = 0;
			for (int i = 0; i < displayFieldObjects.length; i++) {
				DisplayFieldObject displayFieldObject = displayFieldObjects[i];
				String name = displayFieldObject.getName();
				int[] condition = DDSStatement
						.getConditioningAsIntTokens(displayFieldObject
								.getConditioningString());
				boolean doIt = ConditionedProperty.meetsCondition(condition,
						indicators, displayMode);
				// Fields whose conditioning is not met are removed, so lookups by name or position
				// never find them.
				if (!doIt) {
					deallocateActiveField(displayFieldObject);
				} else {
					// Unless rewriting, each field is dropped and re-created so that it starts
					// with fresh state. When rewriting, an existing active field is reused.
					if (!rewriting) {
						deallocateActiveField(displayFieldObject);
					}
					ActiveField activeField = allocateActiveField(name,
							displayFieldObject, zeroChar, decimalSep);
					activeField.initializeAndUpdate(indicators, displayMode,
							displayColumns, rewriting, isPUTOVR);
					// Update the field's position in the record
					int myLine = displayFieldObject.getLine();
					// A negative line means the field is on the current line. A relative line is
					// an offset from the current line. An absolute line under a variable starting
					// line is shifted so that line 1 is the record's start line. For example, with
					// startLine 5, line 3 becomes 7.
					if (myLine < 0) {
						myLine = curLine;
					} else if (!displayFieldObject.isLineAbsolute()) {
						myLine = curLine + myLine;
					} else if (isVariableStartingLineNumber()) {
						myLine += getStartLine() - 1;
					}
					int myColumn = displayFieldObject.getColumn();
					// A relative column is an offset from the end of the previous field. For
					// example, if the previous field is at column 10 and has length 5, a relative
					// column of 2 gives column 17.
					if (myColumn < 0) {
						myColumn = curColumn;
					} else if (!displayFieldObject.isColumnAbsolute()) {
						myColumn = curColumn + myColumn;
					}
					activeField.setLine(myLine);
					activeField.setColumn(myColumn);
					// Prepare for the next field in sequence
					curLine = myLine;
					curColumn = myColumn + activeField.getLength();
				}
			}
		}
		// INITINP (Initialize with Input Buffer)
		ConditionedProperty[] initInput = displayRecordObjectRef
				.getInitializeInput(indicators, displayMode);
		if (initInput != null) {
			initializeInputFields();
		}
		// Only records that are not menu bars, pull-downs or windows
		// take their values from the data buffer
		if (isDefaultType()) {
			// Map the incoming data to the output buffer (for fields mapped
			// there)
			setDataPointer(data,dataOffset,dataLen);
			// Now do a final loop on all ACTIVE fields to update their values
			// from the buffer.
			if (displayFieldObjects != null) {
				HashMap<DisplayFieldObject, ActiveField> activeFields = getActiveFields();
				byte[] curData = getData();
				int curDataOffset = getDataOffset();
				int curDataLen = getDataLength();
				int fieldsLen = displayFieldObjects.length;
				for (int i = 0; i < fieldsLen; i++) {
					DisplayFieldObject displayFieldObject = displayFieldObjects[i];
					ActiveField activeField = activeFields
							.get(displayFieldObject);
					// If the data pointer is null, buffer values are skipped and fields keep
					// whatever initialization gave them.
					if (activeField != null && curData != null) {
						if (activeField.hasOutputBufferAllocation()) {
							activeField.updateValueFromBytes(curData,
									curDataOffset,curDataLen);
						}
					}
				}
			}
		}
	}

	/**
	 * @return the displayRecordObject
	 */
	DisplayRecordObject getDisplayRecordObject() {
		return displayRecordObject;
	}

	/**
	 * @return the name
	 */
	String getName() {
		return displayRecordObject.getName();
	}

	/**
	 * @return the startLine
	 */
	int getStartLine() {
		return startLine;
	}

	/**
	 * @param value the startLine to set
	 */
	void setStartLine(int value) {
		this.startLine = value;
	}

	/**
	 * @return the endLine
	 */
	int getEndLine() {
		return endLine;
	}

	/**
	 * @param value the endLine to set
	 */
	void setEndLine(int value) {
		this.endLine = value;
	}

	/**
	 * @return the recordContainsInputCapableFields
	 */
	boolean getRecordContainsInputCapableFields() {
		return recordContainsInputCapableFields;
	}

	/**
	 * @param flag the recordContainsInputCapableFields to set
	 */
	void setRecordContainsInputCapableFields(boolean flag) {
		this.recordContainsInputCapableFields = flag;
	}

	/**
	 * @return the hasCLRLAndNoInputCapableFields
	 */
	boolean getHasCLRLAndNoInputCapableFields() {
		return hasCLRLAndNoInputCapableFields;
	}

	/**
	 * @param flag the hasCLRLAndNoInputCapableFields to set
	 */
	void setHasCLRLAndNoInputCapableFields(boolean flag) {
		this.hasCLRLAndNoInputCapableFields = flag;
	}

	/**
	 * @return the hasHelpSpecifications
	 */
	boolean getHasHelpSpecifications() {
		return hasHelpSpecifications;
	}

	/**
	 * @param flag the hasHelpSpecifications to set
	 */
	void setHasHelpSpecifications(boolean flag) {
		this.hasHelpSpecifications = flag;
	}

	/**
	 * @return sfl_recordNumber 
	 */
	long getSubfileRecordNumber() {
		return sfl_recordNumber;
	}

	/**
	 * @return sfl_isActive
	 */
	boolean getSubfileActive() {
		return sfl_isActive;
	}
	
	/**
	 * @param flag the sfl_isActive to set
	 */
	void setSubfileActive(boolean flag) {
		this.sfl_isActive = flag;
	}
		
	/**
	 * @return the recordHasChanged
	 */
	boolean getRecordChanged() {
		return recordHasChanged;
	}

	/**
	 * @param flag the recordHasChanged to set
	 */
	void setRecordChanged(boolean flag) {
		this.recordHasChanged = flag;
	}

	boolean getSubfileNextChanged() {
		return sflnxtchg;
	}
	
	void setSubfileNextChanged(boolean flag) {
		sflnxtchg = flag;
	}
	
	/**
	 * @return the isVarSLNO
	 */
	boolean isVariableStartingLineNumber() {
		return isVarSLNO;
	}

	/**
	 * @param flag the isVarSLNO to set
	 */
	void setVariableStartingLineNumber(boolean flag) {
		this.isVarSLNO = flag;
	}
	
	/**
	 * @return the displayMenuBar
	 */
	boolean getDisplayMenuBar() {
		return displayMenuBar;
	}
	
	/**
	 * @param flag a true/false value to indicate whether to display the menu bar
	 */
	void setDisplayMenuBar(boolean flag) {
		this.displayMenuBar = flag;
	}
	
	void setDisplayMenuBar(String menuBarRecord,String choiceField,String pullDownInput) {
		setDisplayMenuBar(true);
	}
	
	/**
	 * @return the protect
	 */
	boolean getProtect() {
		return protect;
	}

	/**
	 * @param protect the protect to set
	 */
	void setProtect(boolean protect) {
		this.protect = protect;
	}

	boolean getUnlockErase() {
		return unlockErase;
	}
	
	boolean getUnlockMDTOFF() {
		return unlockMDTOFF;
	}
	
	void setUnlock(boolean unlockErase,boolean unlockMDTOFF) {
		this.unlockErase = unlockErase;
		this.unlockMDTOFF = unlockMDTOFF;
	}

	boolean getRetainLockStatus() {
		return retlcksts;
	}
	
	void setRetainLockStatus(boolean flag) {
		this.retlcksts = flag;
	}
	
	boolean getMessageAlarm() {
		return msgalarm;
	}
	
	void setMessageAlarm(boolean flag) {
		this.msgalarm = flag;
	}
	
	int getNotifyOnValidCommandKeyIndicator() {
		return displayRecordObject.getNotifyOnValidCommandKey();
	}
	
	int getFunctionKeyIndicator(int fk) {
		return fkIndicator[fk];
	}

	/**
	 * Valid key numbers run from 1 to 24. Index 0 is never written by the key loop.
	 */
	void setFunctionKeyIndicator(int fk,int val) {
		fkIndicator[fk] = val;
	}
	
	int getClearKeyIndicator() {
		return clearKeyIndicator;
	}

	void setClearKeyIndicator(int val) {
		this.clearKeyIndicator = val;
	}

	int getHelpKeyIndicator() {
		return helpKeyIndicator;
	}

	void setHelpKeyIndicator(int val) {
		this.helpKeyIndicator = val;
	}

	boolean getReturnOnHelp() {
		return returnOnHelp;
	}
	
	void setReturnOnHelp(boolean flag) {
		this.returnOnHelp = flag;
	}
	
	int getHelpReturnIndicator() {
		return helpReturnIndicator;
	}
	
	void setHelpReturnIndicator(int val) {
		this.helpReturnIndicator = val;
	}
	
	int getHomeKeyIndicator() {
		return homeKeyIndicator;
	}

	void setHomeKeyIndicator(int val) {
		this.homeKeyIndicator = val;
	}
	
	int getMenuCancelIndicator() {
		return menuCancelIndicator;
	}

	void setMenuCancelIndicator(int val) {
		this.menuCancelIndicator = val;
	}

	int getPageUpKeyIndicator() {
		return pageUpKeyIndicator;
	}

	void setPageUpKeyIndicator(int val) {
		this.pageUpKeyIndicator = val;
	}

	int getPageDownKeyIndicator() {
		return pageDownKeyIndicator;
	}

	void setPageDownKeyIndicator(int val) {
		this.pageDownKeyIndicator = val;
	}

	int getPrintKeyIndicator() {
		return printKeyIndicator;
	}

	void setPrintKeyIndicator(int val) {
		this.printKeyIndicator = val;
	}
	
	String getPrintKeyFilename() {
		return printKeyFilename;
	}
	void setPrintKeyFilename(String val) {
		this.printKeyFilename = val;
	}

	
	String[] getWindowBorder() {
		return wdwborder;
	}
	
	void setWindowBorder(String[] wdwborder) {
		this.wdwborder = wdwborder;
	}
	
	String[] getWindowTitle() {
		return wdwtitle;
	}
	
	void setWindowTitle(String[] wdwtitle) {
		this.wdwtitle = wdwtitle;
	}	
	
	boolean getClearActiveHelpSpecifications() {
		return hlpclr;
	}
	
	void setClearActiveHelpSpecifications(boolean flag) {
		this.hlpclr = flag;
	}
	
	boolean getHelpCommandKey() {
			return displayRecordObject.getReturnControlOnCommandKeyOnHelpRecord();
	}
	
	String getHelpSequencingGroupName() {
		return displayRecordObject.getHelpSequencingGroupName();
	}
	
	int getHelpSequencingNumber() {
		return displayRecordObject.getHelpSequencingNumber();
	}
	
	boolean isDefaultType() {
		return !isMenuBar() && getPulldown() == null && getWindow() == null;
	}
	
	boolean isMenuBar() {
		return displayRecordObject.getMenuBar();
	}
	
	String getPulldown() {
		return displayRecordObject.getPullDownMenuForMenuBar();
	}
	
	String[] getWindow() {
		return displayRecordObject.getWindow();
	}
	
	HashMap<DisplayFieldObject,ActiveField> getActiveFields() {
		return activeFields;
	}
	
	List<DisplayFieldObject> getDisplayFieldObjects() {
		return displayFieldObjects;
	}
	
	boolean[] getSubfileIndicators() {
		return sfl_indicators;
	}
	
	String getSubfileDisplayMode() {
		return sfl_displayMode;
	}
	
	byte[] getSubfileData() {
		return sfl_bytes;
	}
	
	int getSubfileDataOffset() {
		return sfl_byteOffset;
	}

	int getSubfileDataLength() {
		return sfl_byteLen;
	}

	void setSubfileData(byte[] bytes,int offset,int len) {
		sfl_bytes = bytes;
		sfl_byteOffset = offset;
		sfl_byteLen = len;
	}
	/**
	 * @return the sfl_readIndicators
	 */
	boolean[] getSubfileReadIndicators() {
		return sfl_readIndicators;
	}

	/**
	 * @param value the sfl_readIndicators to set
	 */
	void setSubfileReadIndicators(boolean[] value) {
		this.sfl_readIndicators = value;
	}

	/**
	 * @return the sfl_readBytes
	 */
	byte[] getSubfileReadData() {
		return sfl_readBytes;
	}

	int getSubfileReadDataOffset() {
		return sfl_readByteOffset;
	}

	int getSubfileReadDataLength() {
		return sfl_readByteLen;
	}

	/**
	 * @param bytes the sfl_readBytes to set
	 * @param offset the offset of the data within the bytes
	 * @param len the length of the data
	 */
	void setSubfileReadData(byte[] bytes,int offset,int len) {
		sfl_readBytes = bytes;
		sfl_readByteOffset = offset;
		sfl_readByteLen = len;
	}
	
	byte[] getData() {
		return curData;
	}
	
	int getDataOffset() {
		return curDataOffset;
	}
	
	int getDataLength() {
		return curDataLen;
	}
	
	void setDataPointer(byte[] bytes,int offset,int len) {
		curData = bytes;
		curDataOffset = offset;
		curDataLen = len;
	}
	
	/**
	 * A null field name, or a name with no active field, leaves every field unchanged. The number
	 * is stored as its decimal text.
	 */
	void setSubfileRelativeRecordNumberInField(String fieldName,int relativeRecordNumber) {
		if(fieldName == null){
			return;
	}
		ActiveField af = getActiveFieldNamed(fieldName);
		if (af != null) {
			String val = "" + relativeRecordNumber;
			af.setValue(val);
		}
	}
	
	/**
	 * Stores everything needed to re-display or read this subfile record later. Null data clears
	 * the stored bytes but leaves the previous read buffer in place.
	 */
	void setSubfileInformation(long recordNumber,boolean[] indicators,String displayMode,
			byte[] data,int dataOffset,int dataLen,boolean sflrna) {
		
		// SFLRNA given as true marks the subfile record as not active.
		sfl_isActive = sflrna == false;
		sfl_recordNumber = recordNumber;
		sfl_indicators = indicators;
		sfl_displayMode = displayMode;
		if (data == null) {
			sfl_bytes = null;
			sfl_byteOffset = -1;
			sfl_byteLen = -1;
		} else {
			// The whole incoming array is copied, so later changes to the caller's buffer do not
			// affect the stored subfile record. The offset and length still refer to positions
			// within that copy.
			int len = data.length;
			sfl_bytes = new byte[len];
			System.arraycopy(data,0,sfl_bytes,0,len);
			sfl_byteOffset = dataOffset;
			sfl_byteLen = dataLen;
			// Peek through the fields and put the input fields into the
			// sfl_readBytes portion
			// so the controller can read them.
			sfl_readIndicators = new boolean[100]; // Always 99 indicators
			// The read buffer starts at offset 0 and has the same size as the full data array.
			// Input positions are therefore absolute within it.
			sfl_readBytes = new byte[len];
			sfl_readByteOffset = 0;
			sfl_readByteLen = len;

			DisplayFieldObject[] fields = getDisplayRecordObject().getFields();
			if (fields != null) {
				for (int i = 0; i < fields.length; i++) {
					DisplayFieldObject field = fields[i];
					String name = field.getName();
					char usage = field.getUsage();
					// A field with blank usage and no name is a constant, so it has no input slot.
					boolean isConstantField = (usage == ' '
							&& (name == null || name.trim().length() == 0));
					boolean subfileInput = !isConstantField
							&& (usage == 'O'
									|| usage == 'P'
									|| usage == ' ');
					// Each input-capable field is copied from its output position to its input
					// position so that a later read returns what was written. Copy failures from
					// positions out of range are ignored for that field.
					if (usage == 'B'
							|| usage == 'H'
							|| subfileInput) {
						int input_offset = field.getInputBufferOffset();
						int output_offset = field.getOutputBufferOffset();
						try {
							System.arraycopy(sfl_bytes,sfl_byteOffset
												+ output_offset,sfl_readBytes,
												sfl_readByteOffset
														+ input_offset,
												field.getLength());
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 on success. Any copy failure, including reading before subfile data was set,
	 * returns Integer.MIN_VALUE, and the caller's buffers may then be partly written.
	 */
	int readSubfile(boolean[] indicators,byte[] data,int dataOffset,int dataLen) {
		try {
			// The caller's indicator array must hold at least 100 entries.
			System.arraycopy(sfl_readIndicators,0,indicators,0,
					100);
			int len = dataLen;
			if (dataLen > sfl_readByteLen) {
				len = sfl_readByteLen;
			}
			System.arraycopy(sfl_readBytes,sfl_readByteOffset,data,dataOffset,
					len);
		} catch (Exception e) {
			return Integer.MIN_VALUE;
		}
		return 0;
	}

	/**
	 * Returns true as soon as any field has an active error message or message ID under the given
	 * indicators and display mode.
	 */
	boolean checkForERRMSG(boolean[] indicators, String displayMode) {
		DisplayRecordObject r = getDisplayRecordObject();
		DisplayFieldObject[] fields = r.getFields();
		if (fields != null) {
			for (int i=0; i < fields.length; i++) {
				DisplayFieldObject field = fields[i];
				if (field.getErrorMessage(indicators, displayMode) != null) {
					return true;
				}
				if (field.getErrorMessageID(indicators, displayMode) != null) {
					return true;
				}
			}
		}
		return false;
	}	
	
	void initializeInputFields() {
		// Placeholder for later
	}

	void turnOffMDTForInputCapableFields(boolean onlyUnprotected) {
		// Placeholder
	}

	void eraseUnprotectedInputCapableFields(boolean onlyMDTON) {
		// Placeholder
	}

	// Utility methods

	ActiveField getActiveFieldNamed(String name) {
		if (name == null) {
			return null;
		}
		Iterator<ActiveField> elems = activeFields.values().iterator();
		while (elems.hasNext()) {
			ActiveField af = elems.next();
			if (af != null && name.equalsIgnoreCase(af.getName())) {
				return af;
			}
		}
		return null;
	}
	
	/**
	 * Column ranges are half-open. A field at column 10 with length 5 covers columns 10 through
	 * 14.
	 */
	ActiveField getActiveFieldAt(int line,int column) {
		Iterator<ActiveField> elems = activeFields.values().iterator();
		while (elems.hasNext()) {
			ActiveField af = elems.next();
			if (af != null && line == af.getLine() && column >= af.getColumn() && column < af.getColumn() + af.getLength()) {
				return af;
			}
		}
		return null;
	}
	
	/**
	 * These wrappers pick the direction: 1 keeps help areas the cursor is not past, -1 keeps those
	 * it is past, and 0 keeps all of them.
	 */
	boolean getListOfCurrentHelpRecordsStartingAt(List<String[]> list,
			int line, int column) {
		return getListOfCurrentHelpRecords(list, 1, line, column);
	}

	boolean getListOfCurrentHelpRecordsEndingBefore(List<String[]> list,
			int line, int column) {
		return getListOfCurrentHelpRecords(list, -1, line, column);
	}

	boolean getListOfCurrentHelpRecords(List<String[]> list) {
		return getListOfCurrentHelpRecords(list, 0, -1, -1);
	}

	/**
	 * Returns false right away unless the record was marked as having help specifications.
	 */
	boolean isCursorInActiveHelpArea(int line, int column) {
		if (!getHasHelpSpecifications()) {
			return false;
		}
		// The list is walked instead of the map so that help areas are checked in field allocation
		// order.
		for (int i = 0; i < displayFieldObjects.size(); i++) {
			Object o = displayFieldObjects.get(i);
			ActiveField af = activeFields.get(o);
			if (af != null) {
				char spec = af.getSpecification();
				if (spec == 'H') {
					//  This is a help specification
					if (af.isCursorInActiveHelpArea(line, column)) {
						//  This is in the active help area of the current field
						return true;
					}
				}
			}
		}
		return false;
	}	
	
	/**
	 * Each entry added to the list is a pair made of the help record name and its file name. Help
	 * areas without a record are skipped. A help boundary stops the walk and returns true.
	 * Otherwise the result is false, even when entries were added.
	 */
	private boolean getListOfCurrentHelpRecords(List<String[]> list,
			int dir, int line, int column) {
		// A null list, or a record with no help specifications, adds nothing.
		if (list == null || !getHasHelpSpecifications()) {
			return false;
		}
		for (int i = 0; i < displayFieldObjects.size(); i++) {
			Object o = displayFieldObjects.get(i);
			ActiveField af = activeFields.get(o);
			if (af != null) {
				char spec = af.getSpecification();
				if (spec == 'H') {
					//  This is a help specification
					if (dir < 0) {
						//  First let's take care of the "ending before" case
						if (!af.isCursorAfterActiveHelpArea(line, column)) {
							continue;
						}
					} else if (dir > 0) {
						//  This is the "starting at" case
						if (af.isCursorAfterActiveHelpArea(line, column)) {
							continue;
						}
					}
					//  If we get here, include this record
					String record = af.getHelpRecord();
					if (record != null) {
						String recordFilename = af.getHelpRecordFilename();
						String[] myArray = new String[2];
						myArray[0] = record;
						myArray[1] = recordFilename;
						list.add(myArray);
						if (af.getHelpBoundary()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}	
	
	/**
	 * Returns the active field for the given display field, allocating and
	 * registering a new one if none exists yet.
	 * @return the active field for the display field
	 */
	ActiveField allocateActiveField(String name,
			DisplayFieldObject displayFieldObject,
			char zeroChar,char decimalSep) {
		// The map and the ordered list are kept in step. A field is appended to the list only on
		// first allocation, so repeated calls do not create duplicates.
		ActiveField activeField = activeFields.get(displayFieldObject);
		if (activeField == null) {
			activeField = new ActiveField(name,this,displayFieldObject,zeroChar,decimalSep);
			activeFields.put(displayFieldObject,activeField);
			displayFieldObjects.add(displayFieldObject);
		}
		return activeField;
	}
	
	/**
	 * Removing a field from both collections keeps the map and the list consistent. Removing a
	 * field that is not present does nothing.
	 */
	void deallocateActiveField(DisplayFieldObject displayFieldObject) {
		activeFields.remove(displayFieldObject);
		displayFieldObjects.remove(displayFieldObject);
	}
	
	void deallocateAllActiveFields() {
		activeFields.clear();
		displayFieldObjects.clear();
	}
	
	boolean isCommandAttentionTerminator(int val){
		// Returns true only when every bit in val is set in the command-attention mask.
		return (caTerminators&val) == val;
	}
	
	boolean isFunctionKeyTerminator(int key) {
		// Key numbers are 1-based, so key 1 tests bit 0 and key 24 tests bit 23. Alternate help,
		// page-up and page-down keys count as terminators only when the matching key was flagged
		// as one.
		if ((fkTerminators & (1 << (key - 1))) > 0) {
			return true;
		}
		// Alternate keys are looked up on the display file, so they apply to every record of that
		// file.
		if (key == displayFileObject.getAltHelp() && helpKeyIsTerminator ||
				key == displayFileObject.getAltPageUp() && pageUpKeyIsTerminator ||
				key == displayFileObject.getAltPageDown() && pageDownKeyIsTerminator) {
			return true;
		}
		return false;
	}
	
	void setFunctionKeyTerminators(int commandAttentionBitVector,int commandFunctionBitVector) {
		caTerminators = commandAttentionBitVector;
		cfTerminators = commandFunctionBitVector;
		// Also calculate the complete key terminator bit vector
		fkTerminators = caTerminators | cfTerminators;
	}

	boolean getClearKeyIsTerminator() {
		return clearKeyIsTerminator;
	}
	
	void setClearKeyIsTerminator(boolean flag) {
		this.clearKeyIsTerminator = flag;
	}
	
	boolean getHelpKeyIsTerminator() {
		return helpKeyIsTerminator;
	}

	void setHelpKeyIsTerminator(boolean flag) {
		this.helpKeyIsTerminator = flag;
	}

	boolean getHomeKeyIsTerminator() {
		return homeKeyIsTerminator;
	}
	
	void setHomeKeyIsTerminator(boolean flag) {
		this.homeKeyIsTerminator = flag;
	}
	
	boolean getPageUpKeyIsTerminator() {
		return pageUpKeyIsTerminator;	
	}
	
	void setPageUpKeyIsTerminator(boolean flag) {
		this.pageUpKeyIsTerminator = flag;
	}
	
	boolean getPageDownKeyIsTerminator() {
		return pageDownKeyIsTerminator;
	}

	void setPageDownKeyIsTerminator(boolean flag) {
		this.pageDownKeyIsTerminator = flag;
	}
	
	boolean getPrintKeyIsTerminator() {
		return printKeyIsTerminator;
	}


	void setPrintKeyIsTerminator(boolean flag) {
		this.printKeyIsTerminator = flag;
	}
	
	/**
	 * @return the columnField
	 */
	String getColumnField() {
		return columnField;
	}

	/**
	 * @param value the columnField to set
	 */
	void setColumnField(String value) {
		this.columnField = value;
	}


	/**
	 * @return the lineField
	 */
	String getLineField() {
		return lineField;
	}

	/**
	 * @param value the lineField to set
	 */
	void setLineField(String value) {
		this.lineField = value;
	}


}
