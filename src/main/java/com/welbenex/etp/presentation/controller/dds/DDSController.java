package com.welbenex.etp.presentation.controller.dds;

import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.controller.dds.file.DDSFile;
import com.welbenex.etp.presentation.controller.dds.file.DDSStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DDSController {

	/**
	 * Status codes returned by the DDS operations.
	 ***************************************************************************/
	public final static int ERROR_OK = 0;

	//The subfile has reached its maximum number of records
	public final static int WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED = 1;

	//The maximum number of records in the subfile was exceeded
	public final static int WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW = 2;

	//Miscellaneous error
	public final static int ERROR_MISC = 0x80000000;

	//Record to read does not exist in the subfile
	public final static int ERROR_READ_SUBFILE_RECORD_DOES_NOT_EXIST = 0x80000001;

	//No next changed record exists in the subfile
	public final static int ERROR_READ_NEXT_SUBFILE_RECORD_DOES_NOT_EXIST = 0x80000002;

	//Record to write already exists and is active in the subfile
	public final static int ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS = 0x80000003;

	//Record to rewrite does not exist or is not active in the subfile
	public final static int ERROR_REWRITE_SUBFILE_RECORD_DOES_NOT_EXIST = 0x80000004;

	/**
	 * Terminator codes returned by a device read.
	 ***************************************************************************/
	//Unknown or not applicable
	public final static int TERMINATOR_NONE = 0;

	//Other terminator
	public final static int TERMINATOR_OTHER = 0;

	//The beginning of the function key (command attention) range
	public final static int TERMINATOR_FK_BEGIN = 1;

	//The end of the function key (command attention) range
	public final static int TERMINATOR_FK_END = 24;

	//User pressed the CLEAR key
	public final static int TERMINATOR_CLEAR = 25;
	public final static int TERMINATOR_HELP = 26;
	public final static int TERMINATOR_HOME = 27;
	public final static int TERMINATOR_PAGEUP = 28;
	public final static int TERMINATOR_PAGEDOWN = 29;
	public final static int TERMINATOR_PRINT = 30;
	public final static int TERMINATOR_MNUCNL = 31;
	public final static int TERMINATOR_ENTER = 32;

	private static char zeroChar;

	private static char decimalSep;

	//Initial DDS status code is set to ERROR_OK
	private final DDSStatus ddsStatus = new DDSStatus(ERROR_OK);

	//The display size condition name
	private String displaySizeConditionName = "*DS3";

	//The display size 24 or 27 line attribute
	private int displayRows = 24;

	//The display size 80 or 132 column attribute
	private int displayColumns = 80;

	//The filename of the DDS
	private String filename;

	//The DDS simple textfile filename if loaded in that manner
	private String ddsFilename;

	//The formFile object
	private DDSFile formFile;

	//The FormSetBundleInfo object
	private FormSetBundleInfo formSetBundleInfo;

	//The form set for this session
	private FormSetInfo formSetInfo;

	//The DisplayFileObject
	private DisplayFileObject displayFileObject;

	//This is the job date, default to job date of today
	private Date jobDate = new Date();

	//File open state
	private boolean isOpen;

	//Are we tracing? True if and only if the isTrace variable is true
	private boolean isTrace;

	//The current active records managed by the presentation layer
	private ActiveRecordTable activeRecordTable = new ActiveRecordTable();

	//The current active subfile records managed by the presentation layer
	private List<SubfileActiveRecordTable> subfileTableList;

	//The previous read status
	private int lastReadResult = TERMINATOR_NONE;

	//Was the last ddsReadRecord a read, or another type of operation?
	private boolean lastWasARead;

	//Was the last record changed?
	private boolean lastRecordReadChanged;

	//Was the last read record active?
	private boolean lastRecordReadActive;

	//The last subfile record read
	private long lastSubfileRecordRead = -1l;

	//The subfile control record used for scrolling the subfile on page up/page down
	private String subfileScrollControlRecord;

	//The cursor
	private int cursorx;
	private int cursory;

	/**
	 * Construct a DDSController object without tracing.
	 *
	 * @param formPresenter The form presenter
	 * @param filename The filename for this controller
	 * @param zeroCharacter the zero symbol zeroChar='0' or 'O'
	 * @param decimalSeparator the decimal separator character
	 */
	public DDSController(FormPresenter formPresenter, String filename, char zeroCharacter, char decimalSeparator) throws IOException {
		this(formPresenter, filename, zeroCharacter, decimalSeparator, false);
	}

	/**
	 * Construct a DDSController object with the tracing flag set according to the parameters.
	 *
	 * @param formPresenter The form presenter
	 * @param filename The filename for this controller
	 * @param zeroCharacter the zero symbol zeroChar='0' or 'O'
	 * @param decimalSeparator the decimal separator character
	 * @param isTrace Are we tracing?
	 */
	public DDSController(FormPresenter formPresenter, String filename, char zeroCharacter, char decimalSeparator, boolean isTrace) throws IOException {
		//If tracing, output a trace message
		if (isTrace) {
			trace("Initializing, filename='" + filename
				+ "', zero character='" + zeroCharacter
				+ "', decimal separator character='" + decimalSeparator + "'");
		}

		//Save parameters
		this.filename = filename;
		this.isTrace = isTrace;
		// These are static, so every controller shares the zero and decimal characters of the one
		// created last.
		zeroChar = zeroCharacter;
		decimalSep = decimalSeparator;

		// A failure while loading leaves isOpen false; the exception is traced and rethrown.
		try {
			//Strip the 12 character prefix from the filename
			ddsFilename = getFilename().substring(12);

			//Check to see if the filename ends with _SI or -SI and strip it off so the filename is just the program name
			int len = ddsFilename.length();
			// A trailing -SI or _SI is removed, e.g. "PAYROLL_SI" becomes "PAYROLL"; names of 3
			// characters or fewer are left as they are.
			if (len > 3) {
				char ch = ddsFilename.charAt(len - 3);
				if (ch == '-' || ch == '_') {
					if (ddsFilename.toUpperCase().endsWith("SI")) {
						//Take the base filename
						ddsFilename = ddsFilename.substring(0, len - 3);
					}
				}
			}

			FormSetBundleInfoProducer formSetBundleInfoProducer = formPresenter.getFormProducer().getFormSetBundleInfoProducer();
			//We attempt to open legacy DDS files first; if that fails,
			// read the FormSetBundleInfo through the producer instead
			try {
				if (isTrace()) {
					trace("Attempting to open legacy DDS form file named '"
						+ ddsFilename + "'...");
				}

				formFile = new DDSFile(ddsFilename, isTrace);

				//Get the FormSetBundleInfo as a by-product of loading forms file
				formSetBundleInfo = formFile.getFormSetBundleInfo(formSetBundleInfoProducer);
			} catch (IOException e) {
				if (isTrace())
					trace("Could not open legacy DDS form file, attempting to open new form file...");

				try {
					formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(filename);
				} catch (IOException e0) {
					//Nothing
				}

				if (formSetBundleInfo == null) {
					throw new IOException("Could not open formsfile '" + filename + "'");
				}
			}

			if (isTrace()) {
				trace("FormSetBundleInfo obtained, now loading FormSetInfo...");
			}

			//Now load the default FormSetInfo, use filename as formSetId
			// in this context
			String formSetId = filename;
			// Forms come from the legacy file when it opened, otherwise from the bundle.
			if (formFile == null) {
				formSetInfo = formSetBundleInfo.getFormSetInfo(formSetId);
			} else {
				formSetInfo = formFile.getFormSetInfo(formSetBundleInfo, formSetId);
			}

			if (formSetInfo == null) {
				throw new IOException("Could not open forms set for '" + formSetId + "'");
			}

			if (isTrace()) {
				trace("Done, now creating DisplayMapObject from FormSetBundleInfo...");
			}

			//Restructure the format information set for this form into
			// a format suitable for use within the emulator
			displayFileObject = DisplayFileObject.createDisplayFileObject(formSetInfo);

			//Load default display size attributes
			DisplaySize displaySize = displayFileObject.getDisplaySizeAttributes();
			// Without display size attributes no display mode condition is used and the 24x80
			// defaults stay.
			if (displaySize == null) {
				displaySizeConditionName = null;
			} else {
				displaySizeConditionName = displaySize.getPrimaryConditionName();
				if (displaySize.isPrimaryDisplaySize24x80()) {
					displayRows = 24;
					displayColumns = 80;
				} else {
					// Any size other than the primary 24x80 is taken as 27x132.
					displayRows = 27;
					displayColumns = 132;
				}
			}

			if (isTrace()) {
				trace("Done");
			}

			//File open state
			isOpen = true;
		} catch (IOException e) {
			if (isTrace) {
				trace(e);
			}
			throw e;
		}
	}

	/**
	 * This method outputs an Exception object debugging message to System.out and
	 * includes a stack trace.
	 *
	 * @param e The exception
	 */
    private static final void trace(Exception e) {
        //Output the exception stack trace
    	trace("An exception occurred, e=");
        e.printStackTrace(System.out);
    }

    /**
     * This method outputs a debugging message to System.out.
     *
     * @param s The message to output.
     */
    private static final void trace(String s) {
        //Output a simple debugging message
        System.out.println("DDSController: " + s);
    }

    /**
     * This method determines whether two integer ranges overlap.
     *
     * @param startLine1 The starting line of range 1, inclusive
     * @param endLine1 The ending line of range 1, inclusive
     * @param startLine2 The starting line of range 2, inclusive
     * @param endLine2 The ending line of range 2, inclusive
     * @return True if and only if the two ranges overlap, otherwise false
     */
    private static boolean overlaps(int startLine1, int endLine1, int startLine2, int endLine2) {
    	// Two inclusive ranges overlap when either one starts inside the other: 3-5 and 5-8
    	// overlap, 3-5 and 6-8 do not.
    	if ((startLine1 >= startLine2) && (startLine1 <= endLine2)) {
    		return true;
    	}

    	if ((startLine2 >= startLine1) && (startLine2 <= endLine1)) {
    		return true;
    	}

    	return false;
    }

    /**
     * Get the number of lines a subfile occupies: the number of lines a subfile requires in order
     * to write all subfile records.
     *
     * @param table The SubfileActiveRecordTable to test
     * @param displayColumns The number of display columns
     * @return The number of lines a subfile occupies or 0 if error
     */
    private static int getLinesOccupied(SubfileActiveRecordTable table, int displayColumns) {
    	//The result
    	int linesOccupied = 0;

    	//Get all the records of this subfile
    	List<ActiveRecord> recordsInChronologicalOrder = table.getRecords();

    	//Reality test
    	if (recordsInChronologicalOrder != null) {

    		//Do reality test
    		if (recordsInChronologicalOrder.size() > 0) {

    			//Is the subfile page size equal to the subfile size?
    			int subfilePage = table.getSubfilePage();
    			int subfileSize = table.getSubfileSize();
    			// When page size equals subfile size the subfile is not paged and every record is
    			// on screen, so each record's own height is summed.
    			if (subfilePage == subfileSize) {
    				//YES: Add up the lines of every record
    				for (int i = 0; i < recordsInChronologicalOrder.size(); i++) {
    					ActiveRecord cur = recordsInChronologicalOrder.get(i);
    					linesOccupied += getSubfileLinesOccupied(cur.getDisplayRecordObject(), cur.getSubfileIndicators(), cur.getSubfileDisplayMode(), displayColumns);
    				}
    			} else {
    				//NO: Then only the first record is considered since every record has the same layout
    				// size (assumed)
	                ActiveRecord cur = recordsInChronologicalOrder.get(0);
	                // When the page is smaller than the whole subfile, only a page of records is
	                // on screen, so the height is the first record's line count times the page
	                // size; 2 lines per record with a page of 8 gives 16.
	                linesOccupied = getSubfileLinesOccupied(cur.getDisplayRecordObject(), cur.getSubfileIndicators(), cur.getSubfileDisplayMode(), displayColumns) * subfilePage;
    			}
    		}
    	}

    	//Return the lines occupied value
    	return linesOccupied;
    }

	/**
	 * This method returns the number of lines a subfile record
	 * will occupy for the particular indicators and display mode.
	 *
	 * @param displayRecordObject The DisplayRecordObject to test
	 * @param subfileIndicators The on/off indicator table
	 * @param subfileDisplayMode The display mode
	 * @param displayColumns The number of display columns
	 * @return The number of lines this record will occupy or 0 if error
	 */
	private static int getSubfileLinesOccupied(DisplayRecordObject displayRecordObject, boolean[] subfileIndicators, String subfileDisplayMode, int displayColumns) {
		int[] linesOccupiedArray = getLinesOccupied(displayRecordObject, subfileIndicators, subfileDisplayMode, displayColumns);
		if (linesOccupiedArray != null) {
			// Both ends are inclusive, so a record spanning lines 5 through 7 occupies 7 - 5 + 1 =
			// 3 lines. A record with no qualifying fields yields {0, 0} and counts as 1 line.
			return linesOccupiedArray[1] - linesOccupiedArray[0] + 1;
		}
		return 0;
	}

	/**
	 * This method returns the starting line and ending line for this record
	 * based on the display mode and whether the indicators that condition
	 * a property are on or off.
	 *
	 * @param displayRecordObject The DisplayRecordObject
	 * @param indicators The on/off indicator table
	 * @param displayMode The display mode
	 * @param displayColumns The number of display columns
	 * @return The array with the starting line and ending line for this record
	 */
	private static int[] getLinesOccupied(DisplayRecordObject displayRecordObject, boolean[] indicators, String displayMode, int displayColumns) {
		int max = 0;
		// Sentinel larger than any screen line; if no field qualifies, min stays above max and is
		// pulled down to max below, so the result is never an inverted range.
		int min = 3000;
		DisplayFieldObject[] displayFieldObjects = displayRecordObject.getFields();
		int size = displayFieldObjects.length;
		for (int i = 0; i < size; i++) {
			DisplayFieldObject displayFieldObject = displayFieldObjects[i];

			//Get the conditioning tokens
			int[] tokens = DDSStatement.getConditioningAsIntTokens(displayFieldObject.getConditioningString());
			if (ConditionedProperty.meetsCondition(tokens, indicators, displayMode)) {
				//Condition was met, get the line
				int line = displayFieldObject.getLine();

				//Only fields with a line position count
				if (line >= 0) {
					int column = displayFieldObject.getColumn();
					int length = displayFieldObject.getLength();

					//The last line the field reaches when it wraps past the display width
					int row = line + (column + length) / displayColumns;

					//Is there a new max?
					if (max < row) {
						max = row;
					}

					//Is there a new min?
					if (min > line) {
						min = line;
					}
				}
			}
		}

		//Min line cannot be greater than max line
		if (min > max) {
			min = max;
		}

		//Return results
		return new int[] { min, max };
	}

	private SubfileActiveRecordTable getSubfileActiveRecordTable(String recordName) {
		return getSubfileActiveRecordTable(recordName, -1, -1, false);
	}

	private SubfileActiveRecordTable getSubfileActiveRecordTable(String recordName, int subfilePage, int subfileSize, boolean createIfNoneExists) {
		if (recordName == null) {
			return null;
		}

		// Without createIfNoneExists, a missing list or name returns null and nothing is created.
		if (subfileTableList == null) {
			if (! createIfNoneExists) {
				return null;
			}

			subfileTableList = new ArrayList<SubfileActiveRecordTable>();
		}

		for (int i = 0; i < subfileTableList.size(); i++) {
			SubfileActiveRecordTable table = subfileTableList.get(i);
			// Subfile table names are matched ignoring case.
			if (recordName.equalsIgnoreCase(table.getName())) {
				return table;
			}
		}

		if (! createIfNoneExists) {
			return null;
		}

		SubfileActiveRecordTable table = new SubfileActiveRecordTable(recordName, subfilePage, subfileSize);
		subfileTableList.add(table);
		return table;
	}

	private int addRecordToSubfileTable(SubfileActiveRecordTable table, ActiveRecord r, boolean allowRewrite) {
		List<ActiveRecord> recordsInChronologicalOrder = table.getRecords();
		int recSize = recordsInChronologicalOrder.size();
		long recNum = r.getSubfileRecordNumber();
		for (int i = 0; i < recSize; i++) {
			ActiveRecord cur = recordsInChronologicalOrder.get(i);
			long curRecNum = cur.getSubfileRecordNumber();
			// The list is kept sorted by subfile record number; this skips records with lower
			// numbers until the insertion point is found.
			if (recNum > curRecNum) {
				continue;
			}

			if (recNum < curRecNum) {
				// A lower number than the current entry means no record with this number exists,
				// so inserting here keeps the ascending order.
				recordsInChronologicalOrder.add(i, r);
				return ERROR_OK;
			}

			// Same record number: an active record is refused unless a rewrite is allowed, while
			// an inactive one is replaced in place.
			if (! allowRewrite) {
				if (cur.getSubfileActive()) {
					return ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS;
				}
			}

			recordsInChronologicalOrder.remove(i);
			recordsInChronologicalOrder.add(i, r);
			return ERROR_OK;
		}

		// The new number is higher than every existing one, so it goes at the end; only this path
		// can grow the list past the subfile size.
		recordsInChronologicalOrder.add(r);
		recSize = recordsInChronologicalOrder.size();
		int subfileSize = table.getSubfileSize();
		int subfilePage = table.getSubfilePage();
		// The size warnings apply only to non-paged subfiles where page size equals subfile size;
		// a paged subfile may keep growing with no warning.
		if (recSize == subfileSize) {
			//Has the subfile size been reached? Only reported when the subfile
			// size equals the page size
			if (subfileSize == subfilePage) {
				return WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED;
			}
		} else if (recSize > subfileSize) {
			//Detected an overflow condition
			if (subfileSize == subfilePage) {
				//The maximum subfile record count was exceeded
				return WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW;
			}
		}

		//Return status code
		return ERROR_OK;
	}

	/**
	 * Update the active records on the current subfile page.
	 *
	 * @param subfileTable The subfile table to work with
	 * @param startingRecordNumber We are starting at this subfile record number and
	 * advancing up to subfilePage elements
	 * @return True if successful, otherwise false
	 */
	private boolean initializeAndUpdateSubfileTable(SubfileActiveRecordTable subfileTable, int startingRecordNumber) {
		List<ActiveRecord> recordsInChronologicalOrder = subfileTable.getRecords();
		if (recordsInChronologicalOrder == null || recordsInChronologicalOrder.size() == 0) {
			//No records in this subfile
			return false;
		}

		//Get the list index that corresponds to the starting record number (list indexes start at 0)
		int vectorIndex = startingRecordNumber - 1;
		if (vectorIndex < 0) {
			vectorIndex = 0;
		}

		//Display up to a page of records starting from vectorIndex, fewer if the end of the records is reached
		int recSize = recordsInChronologicalOrder.size();
		int subfilePage = subfileTable.getSubfilePage();
		int numRecords = subfilePage;
		int lastIndex = vectorIndex + numRecords - 1;
		// Clamps the page to the records that exist: with 25 records, a page of 10 and a start
		// index of 20, only indexes 20 to 24 are used, so numRecords becomes 5.
		if (lastIndex >= recSize) {
			lastIndex = recSize - 1;
			numRecords = lastIndex - vectorIndex + 1;
		}

		//The logical line number of the top of the visible subfile page
		int startLine = 1;

		//This is the current top record of the subfile page
		subfileTable.setCurrentVisibleTopRecord(vectorIndex);

		//This is the new startLine (top of subfile page line number)
		subfileTable.setCurrentStartLine(startLine);

		//Now scroll through the subfile page and update the record
		ActiveRecord activeRecord = null;
		for (int i = 0; i < numRecords; i++) {
			activeRecord = recordsInChronologicalOrder.get(vectorIndex++);

			//Update the starting line and ending line to reflect the subfile page offset
			int start = activeRecord.getStartLine();
			int end = activeRecord.getEndLine();
			// Shifts the record so it starts on the current page line while keeping its height: a
			// record on lines 3 to 4 placed at line 7 becomes 7 to 8.
			int diff = startLine - start;
			activeRecord.setVariableStartingLineNumber(true);
			activeRecord.setStartLine(startLine);
			activeRecord.setEndLine(end + diff);

			//Initialize and update the current active record
			activeRecord.initializeAndUpdate(activeRecord.getSubfileIndicators(),
					activeRecord.getSubfileDisplayMode(), getDisplayColumns(),
					false, false, activeRecord.getSubfileData(),
					activeRecord.getSubfileDataOffset(), activeRecord.getSubfileDataLength(),
					true, zeroChar, decimalSep);

			//Advance by the number of lines this subfile record occupies on the screen
			startLine += getSubfileLinesOccupied(activeRecord.getDisplayRecordObject(), activeRecord.getSubfileIndicators(), activeRecord.getSubfileDisplayMode(), displayColumns);
		}

		return true;
	}

	private void removeSubfileActiveRecordTable(String recordName) {
		if (recordName != null && subfileTableList != null) {
			for (int i = 0; i < subfileTableList.size(); i++) {
				SubfileActiveRecordTable table = subfileTableList.get(i);
				if (recordName.equalsIgnoreCase(table.getName())) {
					// Only the first table with a matching name is removed.
					subfileTableList.remove(i);
					return;
				}
			}
			return;
		}
	}

	private long getLastSubfileRecordRead() {
		return lastSubfileRecordRead;
	}

	private void setLastSubfileRecordRead(long val) {
		lastSubfileRecordRead = val;
	}

	/**
	 * Page up the subfile, clear the current subfile page and display the new page.
	 *
	 * @param subfileTable The subfile table to work with
	 * @param sflrolval If >= 0, then page up sflrolval subfile records, otherwise page up
	 * the subfilePage page records
	 * @return True if successful, otherwise false
	 */
	private boolean pageUpAndDisplay(SubfileActiveRecordTable subfileTable, int sflrolval) {
		return pageAndDisplay(subfileTable, true, sflrolval);
	}

	/**
	 * Page down the subfile, clear the current subfile page and display the new page.
	 *
	 * @param subfileTable The subfile table to work with
	 * @param sflrolval If >= 0, then page down sflrolval subfile records, otherwise page down
	 * the subfilePage page records
	 * @return True if successful, otherwise false
	 */
	private boolean pageDownAndDisplay(SubfileActiveRecordTable subfileTable, int sflrolval) {
		return pageAndDisplay(subfileTable, false, sflrolval);
	}

	/**
	 * Page up or page down the subfile, clear the current subfile page and display the new page.
	 *
	 * @param subfileTable The subfile table to work with
	 * @param pageUp If pageUp is true, then page up, otherwise page down
	 * @param sflrolval If >= 0, then page by sflrolval subfile records, otherwise page by
	 * the subfilePage page records
	 * @return True if successful, otherwise false
	 */
	private boolean pageAndDisplay(SubfileActiveRecordTable subfileTable, boolean pageUp, int sflrolval) {
		//Get the pageable status
		List<ActiveRecord> recordsInChronologicalOrder = subfileTable.getRecords();
		if (recordsInChronologicalOrder == null || ! subfileTable.isPageable()) {
			return false;
		}

		int subfilePage = subfileTable.getSubfilePage();
		// A negative roll value means scrolling by a whole page.
		if (sflrolval < 0) {
			//There is no roll value, so the record number for paging is just the subfile page
			sflrolval = subfilePage;
		}

		//The starting subfile page record for display
		int startRecord = subfileTable.getCurrentVisibleTopRecord();

		//Page up or page down or do nothing and return false if we are
		// out of range for the paging operation
		if (pageUp) {
			//We cannot page up if the startRecord is already at zero
			if (startRecord == 0) {
				return false;
			}
			startRecord -= sflrolval;
			//Assure it is not negative
			if (startRecord < 0) {
				// A partial page up stops at the first record instead of going to a negative
				// index.
				startRecord = 0;
			}
		} else {
			//Do not page past the end of the records
			startRecord += sflrolval;
			// A page down that would start past the last record is refused and the current page
			// stays.
			if (startRecord >= recordsInChronologicalOrder.size()) {
				return false;
			}
		}

		//Clear the current subfile page's active fields
		clearSubfileDisplay(subfileTable);

		//Update the current subfile record structures and display them for the current subfile page
		boolean flag = initializeAndUpdateSubfileTable(subfileTable, startRecord + 1);
		device_write();
		return flag;
	}

	/**
	 * Clear the active fields of the current subfile page.
	 *
	 * @param subfileTable The subfile table to work with
	 */
	private void clearSubfileDisplay(SubfileActiveRecordTable subfileTable) {
		//Get the record index for the current subfile page
		int recordIndex = subfileTable.getCurrentVisibleTopRecord();
		if (recordIndex < 0) {
			return;
		}

		//Get the records
		List<ActiveRecord> recordsInChronologicalOrder = subfileTable.getRecords();
		if (recordsInChronologicalOrder == null) {
			return;
		}

		//Up to a page of records starting from recordIndex, fewer if the end of the records is reached
		int recSize = recordsInChronologicalOrder.size();
		int subfilePage = subfileTable.getSubfilePage();
		int numRecords = subfilePage;
		// Same page clamping as when the page is displayed, so exactly the fields that were laid
		// out are released.
		int lastIndex = recordIndex + numRecords - 1;
		if (lastIndex >= recSize) {
			lastIndex = recSize - 1;
			numRecords = lastIndex - recordIndex + 1;
		}

		for (int i = 0; i < numRecords; i++) {
			ActiveRecord r = recordsInChronologicalOrder.get(recordIndex++);

			//Clear the current active record
			r.deallocateAllActiveFields();
		}
	}

	/**
	 * Set the screen cursor from a subfile.
	 *
	 * @param subfileTable The current subfile table
	 * @param subfileRecordNumber The subfile record number (1..)
	 */
	private void setSubfileCursor(SubfileActiveRecordTable subfileTable, int subfileRecordNumber) {
		//Convert to a 0-based index
		subfileRecordNumber--;

		//Get the record index for the current subfile page
		int recordIndex = subfileTable.getCurrentVisibleTopRecord();
		if (recordIndex < 0) {
			return;
		}

		//Get the records
		List<ActiveRecord> recordsInChronologicalOrder = subfileTable.getRecords();
		if (recordsInChronologicalOrder == null) {
			return;
		}

		//Up to a page of records starting from recordIndex, fewer if the end of the records is reached
		int recSize = recordsInChronologicalOrder.size();
		int numRecords = subfileTable.getSubfilePage();
		int lastIndex = recordIndex + numRecords - 1;
		if (lastIndex >= recSize) {
			lastIndex = recSize - 1;
			numRecords = lastIndex - recordIndex + 1;
		}

		//Is the subfileRecordNumber on the visible page?
		if ((subfileRecordNumber < recordIndex) || (subfileRecordNumber > lastIndex)) {
			return;
		}

		//Get the active record
		ActiveRecord r = recordsInChronologicalOrder.get(subfileRecordNumber);
		if (r != null) {
			setSubfileCursor(r);
		}
	}

	/**
	 * Set the screen cursor from an active record
	 *
	 * @param activeRecord The ActiveRecord instance
	 * @return True if the cursor was set, otherwise false
	 */
	private boolean setSubfileCursor(ActiveRecord activeRecord) {
    	List<DisplayFieldObject> displayFieldObjects = activeRecord.getDisplayFieldObjects();
    	HashMap<DisplayFieldObject, ActiveField> activeFields = activeRecord.getActiveFields();
    	int curCount = 0;
    	while (displayFieldObjects != null && (curCount < displayFieldObjects.size())) {
    		//Get the current DisplayFieldObject
    		Object o = displayFieldObjects.get(curCount++);
    		if (o == null) {
    			break;
    		}
    		ActiveField activeField = activeFields.get(o);
    		String name = activeField.getName();
    		char usage = activeField.getUsage();
    		// A constant is a field with blank usage and no name; it is never a cursor target.
    		boolean isConstantField = ((usage == ' ') && ((name == null) || (name.trim().length() == 0)));
    		// In a subfile record, named fields with usage O, P or blank are handled like input
    		// fields, besides fields that are input capable.
    		boolean subfileInput = (! isConstantField) && ((usage == 'O') || (usage == 'P') || (usage == ' '));

    		//Position the cursor at the first input capable field in this active record
        	if (activeField.isInputCapable() || subfileInput) {
        		//Set the cursor position to the current field
        		setCursorLocation(activeField.getLine() - 1, activeField.getColumn() - 1);
        		return true;
        	}
    	}
    	return false;
	}

	/**
	 * Update a visible subfile record with screen field data off the interactive device.
	 *
	 * @param activeRecord The ActiveRecord object
	 * @return Returns DDS status
	 */
	private int readVisibleSubfileRecord(ActiveRecord activeRecord) {
		//The SFLNXTCHG should update the record changed status as well
		if (activeRecord.getSubfileNextChanged()) {
			activeRecord.setRecordChanged(true);
		}

		//Save existing pointers
		byte[] savedData = activeRecord.getData();
		int savedDataOffset = activeRecord.getDataOffset();
		int savedDataLen = activeRecord.getDataLength();

		//Get the internal read indicators array
		boolean[] sfl_readIndicators = activeRecord.getSubfileReadIndicators();

		//Get the internal read storage for buffers
		byte[] sfl_readBytes = activeRecord.getSubfileReadData();
		int sfl_readByteOffset = activeRecord.getSubfileReadDataOffset();
		int sfl_readByteLen = activeRecord.getSubfileReadDataLength();

		//Initialize objects
		if (sfl_readBytes != null) {
			//We just clear the sfl_readIndicators array
			for (int i = 0; i< 100; i++) {
				sfl_readIndicators[i] = false;
			}
		} else {
			//Default buffer size when there is no saved data
			int len = 512;
			if (savedData != null) {
				len = savedData.length;
			}

			//The indicators
			sfl_readIndicators = new boolean[100];


			//The data and its buffer indexes
			sfl_readBytes = new byte[len];
			sfl_readByteOffset = 0;
			sfl_readByteLen = len;

			//Now set the read buffers
			activeRecord.setSubfileReadIndicators(sfl_readIndicators);
			activeRecord.setSubfileReadData(sfl_readBytes, sfl_readByteOffset, sfl_readByteLen);
		}

		//Get the list of active fields for this record
		activeRecord.setDataPointer(sfl_readBytes, sfl_readByteOffset, sfl_readByteLen);
		HashMap<DisplayFieldObject, ActiveField> activeFields = activeRecord.getActiveFields();
		List<DisplayFieldObject> displayFieldObjects = activeRecord.getDisplayFieldObjects();

    	int curCount = 0;
    	while (curCount < displayFieldObjects.size()) {
    		//Get the current DisplayFieldObject
    		Object o = displayFieldObjects.get(curCount++);
    		if (o == null) {
    			break;
    		}
    		ActiveField activeField = activeFields.get(o);

    		//Named output fields of a subfile record are treated as input, too
    		String name = activeField.getName();
    		char usage = activeField.getUsage();
    		boolean isConstantField = ((usage == ' ') && ((name == null) || (name.trim().length() == 0)));
    		boolean subfileInput = (! isConstantField) && ((usage == 'O') || (usage == 'P') || (usage == ' '));
        	if (activeField.isInputCapable() || subfileInput) {
        		//Changed flag
        		boolean changed = false;

        		int line = activeField.getLine();
        		int column = activeField.getColumn();
        		int change = activeField.getChangeIndicator();

        		//Was the field changed on the screen?
        		if (getFieldChanged(line, column)) {
        			//Set the changed flag
        			changed = true;

        			//Set the changed indicator, if supplied
        			if (change > 0) {
        				sfl_readIndicators[change] = true;
        			}
        		}

        		//Set the blanks indicator value, if supplied
        		int blanks = activeField.getBlanksIndicator();
        		if ((blanks > 0) && getFieldIsBlanks(line, column)) {
        			sfl_readIndicators[blanks] = true;
        		}

        		//Get the display buffer value for this field
        		String fieldValue = getFieldValue(line, column);
        		if (fieldValue != null) {
        			activeField.setValue(fieldValue);
        		}

        		//If field changed, then set the record changed status
        		if (changed) {
        			activeRecord.setRecordChanged(true);

        			//Copy the changed field from the read buffer into the subfile data
        			if (usage != 'I') {
            			int input_offset = activeField.getInputBufferOffset();
            			int output_offset = activeField.getOutputBufferOffset();

        				try {
                			System.arraycopy(activeRecord.getData(), activeRecord.getDataOffset() + input_offset, activeRecord.getSubfileData(), activeRecord.getSubfileDataOffset() + output_offset, activeField.getLength());
        				} catch (Exception e) { }
        			}
        		}
        	}
        }

    	//Restore saved pointers
    	activeRecord.setDataPointer(savedData, savedDataOffset, savedDataLen);

    	//Return error condition
    	return ERROR_OK;
	}

	/**
	 * Read the visible subfile page of the supplied subfile table
	 * and update the records with screen data off the interactive device.
	 *
	 * @param subfileTable The subfile table to work with
	 * @return Returns DDS status
	 */
	private int readVisibleSubfileRecords(SubfileActiveRecordTable subfileTable) {
		//Get the visible active subfile records
		int vectorIndex = subfileTable.getCurrentVisibleTopRecord();
		if (vectorIndex < 0) {
			return ERROR_OK;
		}

		//Get the records
		List<ActiveRecord> recordsInChronologicalOrder = subfileTable.getRecords();

		//Up to a page of records starting from vectorIndex, fewer if the end of the records is reached
		int recSize = recordsInChronologicalOrder.size();
		int subfilePage = subfileTable.getSubfilePage();
		int numRecords = subfilePage;
		int lastIndex = vectorIndex + numRecords - 1;
		if (lastIndex >= recSize) {
			lastIndex = recSize - 1;
			numRecords = lastIndex - vectorIndex + 1;
		}

		for (int i = 0; i < numRecords; i++) {
			ActiveRecord r = recordsInChronologicalOrder.get(vectorIndex++);

			//Get the active record
			if (r == null) {
				return ERROR_MISC;
			}

			//Read the visible subfile record
			if (readVisibleSubfileRecord(r) < ERROR_OK) {
				return ERROR_MISC;
			}
		}

		return ERROR_OK;
	}

	/**
	 * Get the relative record number of the subfile record the cursor is on.
	 *
	 * @param subfileTable The subfile table
	 * @param cursorx The cursor horizontal, not used here
	 * @param cursory The cursor vertical
	 * @param displayColumns Horizontal size of display device, not used here
	 * @return A subfile relative record number (1..) or 0 if the cursor is not on a subfile record
	 */
	private int getSubfileRelativeRecordNumber(SubfileActiveRecordTable subfileTable, int cursorx, int cursory, int displayColumns) {
		//Assume cursory is 0..
		cursory++;

		//Get the records
		List<ActiveRecord> recordsInChronologicalOrder = subfileTable.getRecords();

		//Reality test
		int size = recordsInChronologicalOrder.size();
		if (size > 0) {
			//Is the subfile page size equal to the subfile size?
			int subfilePage = subfileTable.getSubfilePage();
			int subfileSize = subfileTable.getSubfileSize();
			if (subfilePage == subfileSize) {
				//YES: Check every record
				for (int i = 0; i < recordsInChronologicalOrder.size(); i++) {
					//Get the current active record
					ActiveRecord cur = recordsInChronologicalOrder.get(i);
					if (cur != null) {
						//Only consider active records
						if (cur.getSubfileActive()) {
							if ((cursory >= cur.getStartLine()) && (cursory <= cur.getEndLine())) {
								//Return the subfile relative record number
								return i + 1;
							}
						}
					}
				}
			} else {
				//NO: Then only check the visible subfile records
				int recordIndex = subfileTable.getCurrentVisibleTopRecord();
				if (recordIndex >= 0) {
					//Up to a page of records starting from recordIndex, fewer if the end of the records is reached
					int recSize = recordsInChronologicalOrder.size();
					// In a paged subfile only records on the visible page can be under the cursor.
					int numRecords = subfilePage;
					int lastIndex = recordIndex + numRecords - 1;
					if (lastIndex >= recSize) {
						lastIndex = recSize - 1;
						numRecords = lastIndex - recordIndex + 1;
					}

					//Loop through the records
					for (int i = 0; i < numRecords; i++) {
						//Get the current active record
						ActiveRecord cur = recordsInChronologicalOrder.get(recordIndex++);
						if (cur != null) {
							//Only consider active records
							if (cur.getSubfileActive()) {
								int curStartLine = cur.getStartLine();
								if (cursory >= curStartLine) {
									int curEndLine = cur.getEndLine();
									if (cursory <= curEndLine) {
										//Return the subfile relative record number
										return recordIndex;
									}
								}
							}
						}
					}
				}
			}
		}

		//Could not find the subfile relative record
		return 0;
	}

	/**
	 * Get a DisplayRecordObject from the forms file based on the
	 * record format.
	 *
	 * @param formatName The format name
	 * @return The DisplayRecordObject or null if error
	 */
	private DisplayRecordObject loadDisplayRecordObject(String formatName) {
		FormInfo ddsForm = null;
		if (formFile == null) {
			ddsForm = formSetInfo.getFormInfo(formatName);
		} else {
			ddsForm = formFile.getFormInfo(formSetBundleInfo, formSetInfo, formatName);
		}

		if (ddsForm == null) {
			return null;
		}

		//Get the DisplayRecordObject from the provided FormInfo object
		return DisplayRecordObject.createDisplayRecordObject(displayFileObject, ddsForm);
	}

	/**
	 * NOT IMPLEMENTED, always returns false.
	 */
	private boolean getFieldChanged(int line, int column) {
		//Make 0-based
		line--;
		column--;
		if (line < 0 || line >= 27 || column < 0 || column >= 132) {
			return false;
		}
		return false;
	}

	/**
	 * NOT IMPLEMENTED, always returns false.
	 */
	private boolean getFieldIsBlanks(int line, int column) {
		//Make 0-based
		line--;
		column--;
		if (line < 0 || line >= 27 || column < 0 || column >= 132) {
			return false;
		}
		return false;
	}

	/**
	 * This method resolves the field name for the given screen position.
	 *
	 * NOT IMPLEMENTED, always returns null.
	 */
	private String getFieldName(int line, int column) {
		//Make 0-based
		line--;
		column--;
		if (line < 0 || line >= 27 || column < 0 || column >= 132) {
			return null;
		}
		return null;
	}

	/**
	 * This method returns the default value for the field at the given screen position.
	 *
	 * NOT IMPLEMENTED, always returns null.
	 */
	private String getDefaultFieldValue(int line, int column) {
		//Make 0-based
		line--;
		column--;
		if (line < 0 || line >= 27 || column < 0 || column >= 132) {
			return null;
		}
		return null;
	}

	/**
	 * This method resolves the field value for the given screen position.
	 *
	 * NOT IMPLEMENTED, always returns null.
	 */
	private String getFieldValue(int line, int column) {
		//Make 0-based
		line--;
		column--;
		if (line < 0 || line >= 27 || column < 0 || column >= 132) {
			return null;
		}
		return null;
	}

	private void handleReturnCursorLocation(ActiveRecord activeRecord, String[] rtncsrloc, int cursory, int cursorx) {
		//Handles the RTNCSRLOC forms (&REC &FLD &POS), (*RECNAME &REC &FLD &POS) and (*MOUSE &ROW &COL ...)
		DisplayRecordObject displayRecordObject = activeRecord.getDisplayRecordObject();

		try {
			String type = rtncsrloc[0];
			if (type != null && type.length() > 1) {
				char ch1 = type.charAt(0);
				char ch2 = type.charAt(1);

				// An & first entry is the (&REC &FLD &POS) form; a *R first entry is (*RECNAME
				// &REC &FLD &POS), whose field names start one entry later. Any other * entry is
				// the (*MOUSE ...) form.
				if (ch1 == '&' || (ch1 == '*' && ch2 == 'R')) {
		    		//Skip the leading *R... entry if present
		    		int start = 0;
		    		if (ch1 != '&') {
		    			start = 1;
		    		}

		    		//Get the current record name
		    		String recName = displayRecordObject.getName();

		    		//Get the current field name
		    		String fieldName = getFieldName(cursory, cursorx);

		    		//Initialize containers
		    		ActiveField rec = null;
		    		ActiveField cursorField = null;
		    		ActiveField pField = null;

			    	//Set the record name if requested
					String recField = rtncsrloc[start];
					if (recField != null && recField.length() > 1 && recField.charAt(0) == '&') {
						//It is a &name structure
						rec = activeRecord.getActiveFieldNamed(recField.substring(1));

						//If we found it, then set it
						if (rec != null) {
    			    		//Pad and truncate to 10 characters
							String rName = recName + "          ";
							rName = rName.substring(0, 10);

			    			//Set in the record field
							rec.setValue(rName);
						}
					}

	    			//Set the field name of current field
					String cursorFieldName = rtncsrloc[start + 1];
					if (cursorFieldName != null && cursorFieldName.length() > 1 && cursorFieldName.charAt(0) == '&') {
						//It is a &name structure
						cursorField = activeRecord.getActiveFieldNamed(cursorFieldName.substring(1));

						//If we found it, then set it
						if (cursorField != null) {
		    	    		//Pad and truncate to 10 characters
							String fName = fieldName + "          ";
							fName = fName.substring(0, 10);

			    			//Set in the cursor field
							cursorField.setValue(fName);
						}
					}

	    			//Set the position within the field if requested: cursorx - field start column + 1
					if (rtncsrloc.length > start + 1) {
						String posField = rtncsrloc[start + 2];
						if (posField != null && posField.length() > 1 && posField.charAt(0) == '&') {
							//It is a &name structure
							pField = activeRecord.getActiveFieldNamed(posField.substring(1));

							//If we found it, then set it
							if (pField != null) {
								//Get the active field
								ActiveField f = activeRecord.getActiveFieldNamed(fieldName);

								//If we found it, then set it
								if (f != null) {
									// The 1-based position of the cursor within the field: cursor
									// column 15 in a field starting at column 12 gives 4, stored
									// as "0004".
									int pos = cursorx - f.getColumn() + 1;
									String cursorPos = "0000" + pos;
									// Left-pads to exactly four digits by keeping the last four
									// characters.
									cursorPos = cursorPos.substring(cursorPos.length() - 4);

									//Set 4 digit field
									pField.setValue(cursorPos);
								}
							}
						}
					}
				} else if (ch1 == '*') {
					String rowField = rtncsrloc[1];
					if (rowField != null && rowField.length() > 1 && rowField.charAt(0) == '&') {
						//It is a &name structure
						ActiveField row = activeRecord.getActiveFieldNamed(rowField.substring(1));

						//If we found it, then set it
						if (row != null) {
							// Row and column are 1-based and kept to their last three digits, e.g.
							// row 7 becomes "007".
							String cursorLine = "000" + cursory;

							//3 digits
							cursorLine = cursorLine.substring(cursorLine.length() - 3);

							//Set in the cursor field
							row.setValue(cursorLine);
						}
					}
					String columnField = rtncsrloc[2];
					if (columnField != null && columnField.length() > 1 && columnField.charAt(0) == '&') {
						//It is a &name structure
						ActiveField col = activeRecord.getActiveFieldNamed(columnField.substring(1));

						//If we found it, then set it
						if (col != null) {
							String cursorCol = "000" + cursorx;

							//3 digits
							cursorCol = cursorCol.substring(cursorCol.length() - 3);

							//Set in the cursor field
							col.setValue(cursorCol);
						}
					}
					if (rtncsrloc.length > 3) {
						rowField = rtncsrloc[3];
						if (rowField != null && rowField.length() > 1 && rowField.charAt(0) == '&') {
							//It is a &name structure
							ActiveField row = activeRecord.getActiveFieldNamed(rowField.substring(1));

							//If we found it, then set it
							if (row != null) {
								//position = 0
								String cursorLine = "000";

								//3 digits
								cursorLine = cursorLine.substring(cursorLine.length() - 3);

								//Set in the cursor field
								row.setValue(cursorLine);
							}
						}
						if (rtncsrloc.length > 4) {
							columnField = rtncsrloc[4];
							if (columnField != null && columnField.length() > 1 && columnField.charAt(0) == '&') {
								//It is a &name structure
								ActiveField col = activeRecord.getActiveFieldNamed(columnField.substring(1));

								//If we found it, then set it
								if (col != null) {
									//position = 0
									String cursorCol = "000";

									//3 digits
									cursorCol = cursorCol.substring(cursorCol.length() - 3);

									//Set in the cursor field
									col.setValue(cursorCol);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			//Quietly ignore
		}
	}

	private boolean setCursorLocation(ActiveRecord activeRecord) {
    	String lineField = activeRecord.getLineField();
    	String columnField = activeRecord.getColumnField();
    	if (lineField != null && columnField != null) {
    		ActiveField lineAF = activeRecord.getActiveFieldNamed(lineField);
    		if (lineAF == null) {
    			return false;
    		}
    		ActiveField columnAF = activeRecord.getActiveFieldNamed(columnField);
    		if (columnAF == null) {
    			return false;
    		}
    		int line = lineAF.getIntValue();
    		int column = columnAF.getIntValue();

    		//Set the cursor (0-based)
    		setCursorLocation(line - 1, column - 1);
    		return true;
    	}
    	return false;
	}

	/**
	 * This method does nothing.
	 */
	private void unlockKeyboard() {
	}

	/**
	 * Read from the interactive device and return the terminator code.
	 * Currently no device is attached, so this always returns -1.
	 *
	 * @param retlcksts Retain lock status?
	 * @return Returns the terminator code
	 */
	private int device_read(boolean retlcksts) {
		//Trace
		if (isTrace()) {
			trace("Reading from device, retain lock status setting =" + retlcksts);
		}

		// -1 is outside every terminator range, so it counts as neither a function key nor a
		// command attention key.
		int result = -1;

		//Trace
		if (isTrace()) {
			trace("Returning termination result: " + result);
		}

		//Return the termination code
		return result;
	}

	private boolean device_write() {
		return false;
	}

	private void device_clear() {
		// After a clear the next readRecord has to read from the device again instead of reusing
		// the last result.
		setLastWasARead(false);

		//Move the cursor to the home position
		setCursorLocation(0, 0);
	}

	/**
	 * This method does nothing.
	 */
	private void clear(ActiveField activeField) {
	}

	/**
	 * Clear all of the active records in the active record table belonging to this display file.
	 *
	 * @return True if success, otherwise false
	 */
    private boolean clear() {
    	//Get All the records in screen order and chronological order
		List<ActiveRecord> recordsInScreenOrder = activeRecordTable.getRecordsInScreenOrder();
		List<ActiveRecord> recordsInChronologicalOrder = activeRecordTable.getRecordsInChronologicalOrder();
		if (recordsInScreenOrder != null) {
			if (recordsInScreenOrder.size() > 0) {
				//Go through the list of records in screen order and remove all of them
				for (int i = 0; i < recordsInScreenOrder.size(); i++) {
					//Clear the current active record
					ActiveRecord ar = recordsInScreenOrder.get(i);
					// A subfile control record owns its subfile table, so the table is emptied and
					// dropped together with the record.
					String recName = ar.getDisplayRecordObject().getSubfileControlRecord();
					if (recName != null) {
						//Has subfile control record
						SubfileActiveRecordTable subfileTable = getSubfileActiveRecordTable(recName);
						if (subfileTable != null) {
							//Clear the subfile table, then remove it
							subfileTable.clearRecords();
							removeSubfileActiveRecordTable(recName);
						}
					}
					ar.deallocateAllActiveFields();
				}

				//Clear the record lists
				recordsInScreenOrder.clear();
				// Both lists hold the same records, so both are cleared to stay in step.
				recordsInChronologicalOrder.clear();

				//Set the dirty bit so the table is flushed
				activeRecordTable.setDirty(true);
			}
		}

		//Set the cursor to the HOME position (0,0)
		device_clear();

		//Return success
		return true;
    }

	/**
	 * Clear the active records for this display file, from startLine to endLine.
	 *
	 * @param startLine The starting line, inclusive
	 * @param endLine The ending line, inclusive
	 * @return True if success, otherwise false
	 */
    private boolean clear(int startLine, int endLine) {
    	//Get All the records in screen order and chronological order
		List<ActiveRecord> recordsInScreenOrder = activeRecordTable.getRecordsInScreenOrder();
		List<ActiveRecord> recordsInChronologicalOrder = activeRecordTable.getRecordsInChronologicalOrder();
		int size = recordsInScreenOrder.size();
		if (size > 0) {
			//Go through the list of records in screen order and remove the overlapping ones
			int count = 0;
			// The index only advances when a record is kept, because removing a record shifts the
			// next one into the current position.
			while (count < recordsInScreenOrder.size()) {
				//Get the current active record
				ActiveRecord ar = recordsInScreenOrder.get(count);

				if (overlaps(ar.getStartLine(), ar.getEndLine(), startLine, endLine)) {
					String recName = ar.getDisplayRecordObject().getSubfileControlRecord();
					if (recName != null) {
						//Has subfile control record
						SubfileActiveRecordTable subfileTable = getSubfileActiveRecordTable(recName);
						if (subfileTable != null) {
							//Clear the subfile table, then remove it
							subfileTable.clearRecords();
							removeSubfileActiveRecordTable(recName);
						}
					}

					//Clear the current active record
					clear(ar, startLine, endLine);

					//Set the dirty bit so the table is flushed
					activeRecordTable.setDirty(true);

					//Remove the active record
					recordsInScreenOrder.remove(count);
					// The record is removed from the chronological list by identity, since its
					// position there differs from the screen order.
					recordsInChronologicalOrder.remove(ar);
				} else {
					//Leave records that do not overlap
					count++;
				}
			}

			//Return success
			return true;
		}

		//Return success
		return true;
    }

	/**
	 * Clear the active records for this display file, from startLine to the end.
	 *
	 * @param startLine The starting line, inclusive
	 * @return True if success, otherwise false
	 */
    private boolean clearToEnd(int startLine) {
    	//Get All the records in screen order, chronological order
		List<ActiveRecord> recordsInScreenOrder = activeRecordTable.getRecordsInScreenOrder();
		List<ActiveRecord> recordsInChronologicalOrder = activeRecordTable.getRecordsInChronologicalOrder();
		if (recordsInScreenOrder != null) {
			if (recordsInScreenOrder.size() > 0) {
				//Go through the list of records in screen order and remove those from startLine on
				int count = 0;
				boolean firstRecordFound = false;
				while (count < recordsInScreenOrder.size()) {
					//Get the current active record
					ActiveRecord ar = recordsInScreenOrder.get(count);

					//Determine the first record we will remove
					if (! firstRecordFound) {
						// Records are in screen order, so once one record reaches startLine, every
						// later record is removed as well.
						firstRecordFound = (ar.getEndLine() >= startLine);
					}

					if (firstRecordFound) {
						String recName = ar.getDisplayRecordObject().getSubfileControlRecord();
						if (recName != null) {
							//Has subfile control record
							SubfileActiveRecordTable subfileTable = getSubfileActiveRecordTable(recName);
							if (subfileTable != null) {
								//Clear the subfile table, then remove it
								subfileTable.clearRecords();
								removeSubfileActiveRecordTable(recName);
							}
						}

						//Clear the current active record
						clearToEnd(ar, startLine);

						//Set the dirty bit so the table is flushed
						activeRecordTable.setDirty(true);

						//Remove the active record
						recordsInScreenOrder.remove(count);
						recordsInChronologicalOrder.remove(ar);
					} else {
						//Go to next position
						count++;
					}
				}
			}

			//Return success
			return true;
		}

		//Return success
		return true;
    }

	/**
	 * Clear the fields of an active record from startLine to the end.
	 *
	 * @param activeRecord The ActiveRecord object to clear
	 * @param startLine The starting line, inclusive
	 */
    private void clearToEnd(ActiveRecord activeRecord, int startLine) {
    	//Get the current active record's fields
    	HashMap<DisplayFieldObject, ActiveField> activeFields = activeRecord.getActiveFields();
    	List<DisplayFieldObject> displayFieldObjects = activeRecord.getDisplayFieldObjects();
    	Iterator<ActiveField> elems = activeFields.values().iterator();

    	//Go through each field and clear those from startLine on
    	while (elems.hasNext()) {
    		//Get the current active field
    		ActiveField activeField = elems.next();
    		if (activeField != null) {
    			int line = activeField.getLine();
    			if (line >= startLine) {
        			//Clear the current active Field
        			clear(activeField);
				}
    		}
    	}

    	//Clear the active fields
    	activeFields.clear();
    	displayFieldObjects.clear();
    }


	/**
	 * Clear the fields of an active record for lines between startLine and endLine.
	 *
	 * @param activeRecord The ActiveRecord object to clear
	 * @param startLine The starting line, inclusive
	 * @param endLine The ending line, inclusive
	 */
    private void clear(ActiveRecord activeRecord, int startLine, int endLine) {
    	//Get the current active record's fields
    	HashMap<DisplayFieldObject, ActiveField> activeFields = activeRecord.getActiveFields();
    	List<DisplayFieldObject> displayFieldObjects = activeRecord.getDisplayFieldObjects();
    	Iterator<ActiveField> elems = activeFields.values().iterator();

    	//Go through each field and clear those within the line range
    	while (elems.hasNext()) {
    		//Get the current active field
    		ActiveField activeField = elems.next();
    		if (activeField != null) {
    			int line = activeField.getLine();
    			if (line >= startLine && line <= endLine) {
        			//Clear the current active Field
        			clear(activeField);
				}
    		}
    	}

    	//Clear the active fields
    	activeFields.clear();
    	displayFieldObjects.clear();
    }

	/**
	 * Get the last was a read flag.
	 *
	 * @return The lastWasARead flag
	 */
	private boolean getLastWasARead() {
		return lastWasARead;
	}

    /**
     * Set the last was a read flag.
     *
     * @param flag The new lastWasARead flag
     */
    private void setLastWasARead(boolean flag) {
    	lastWasARead = flag;
    }

	/**
	 * Get the last record read changed flag.
	 *
	 * @return The lastRecordReadChanged flag
	 */
	private boolean getLastRecordReadChanged() {
		return lastRecordReadChanged;
	}

    /**
     * Set the last record read changed flag.
     *
     * @param flag The new lastRecordReadChanged flag
     */
    private void setLastRecordReadChanged(boolean flag) {
    	lastRecordReadChanged = flag;
    }

	/**
	 * Get the last record read active flag.
	 *
	 * @return The lastRecordReadActive flag
	 */
	private boolean getLastRecordReadActive() {
		return lastRecordReadActive;
	}

    /**
     * Set the last record read active flag.
     *
     * @param flag The new lastRecordReadActive flag
     */
    private void setLastRecordReadActive(boolean flag) {
    	lastRecordReadActive = flag;
    }

	private String getSubfileScrollControlRecord() {
		return subfileScrollControlRecord;
	}

	private void setSubfileScrollControlRecord(String name) {
		subfileScrollControlRecord = name;
	}

	private void setKeyPressedString(String val) {
	}

    private int getDisplayLines() {
    	return displayRows;
    }

    private int getDisplayColumns() {
    	return displayColumns;
    }

    private int getCursorX() {
    	return cursorx;
    }

    private int getCursorY() {
    	return cursory;
    }

    private void setCursorLocation(int line, int column) {
    	cursorx = column;
    	cursory = line;
    }

    /**
     * Returns true if and only if we are tracing with debugging messages.
     *
     * @return True if tracing, otherwise false
     */
    public boolean isTrace() {
        return isTrace;
    }

    /**
     * Get the filename.
     *
     * @return The DDS filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Returns the job date -- the date the job is running on.
	 *
	 * @return The job date
	 */
	public Date getJobDate() {
		return jobDate;
	}

	/**
	 * If needed, write the screen, then read in indicators and record data.
	 *
	 * @param format The format name of the record to read
	 * @param indicators The indicators to write to the DDS or read from the DDS
	 * @param data The input/output buffer
	 * @param dataOffset The offset in to the input/output buffer
	 * @param len The length of the input/output buffer from the offset
	 * @return Returns true if successful, otherwise false
	 */
	public boolean readRecord(String format, boolean[] indicators, byte[] data, int dataOffset, int len) {
		if (isTrace()) {
			trace("Called readRecord, format='" + format + "'");
		}

		//No errors yet
		ddsStatus.updateStatus(ERROR_OK);

		//Reset the subfile scroll control record
		setSubfileScrollControlRecord(null);

		//Need to write the screen?
		if (activeRecordTable.isDirty()) {
			if (isTrace()) {
				trace("The active record table has dirty bit set, sending to the display device...");
			}
			//Take care of dirty bit first
			activeRecordTable.setDirty(false);
			setLastWasARead(false);
			device_write();
		}

		//Find the active record
		ActiveRecord activeRecord = activeRecordTable.getActiveRecord(format);
		if (activeRecord == null) {
			if (isTrace()) {
				trace("Could not find the record with format name='"
					+ format + "', returning with error");
			}
			ddsStatus.updateStatus(ERROR_MISC);
			return false;
		}
		DisplayRecordObject displayRecordObject = activeRecord.getDisplayRecordObject();
		if (displayRecordObject.getSubfileControlRecord() != null) {
			setSubfileScrollControlRecord(format);
		}

		//Retain lock status on the read?
		boolean retainLockStatus = activeRecord.getRetainLockStatus();

		//Get the subfile control field if supplied
		String sflcsrfield = null;

		//Get the relative subfile record number
		int sflrelrec = -1;

		//Terminator result
		int result;

		//Get the cursor position right now and pick up the terminator (the result)
		if (! getLastWasARead()) {
			if (isTrace()) {
				trace("The last action was not a read, we need to read from the screen device...");
			}
			//Handle special keys such as HELP and subfile paging before returning
			while (true) {
				//Perform the read operation
				result = device_read(retainLockStatus);

				//HELP pressed without HLPRTN and without a help key indicator
				if (result == TERMINATOR_HELP) {
					if (! activeRecord.getReturnOnHelp()) {
						if (activeRecord.getHelpKeyIndicator() < 0) {
							if (isTrace()) {
								trace("The user pressed the help key");
							}
							if (result >= TERMINATOR_FK_BEGIN && result <= TERMINATOR_FK_END) {
								if (activeRecord.getHelpCommandKey()) {
									if (activeRecord.isFunctionKeyTerminator(result)) {
										if (isTrace()) {
											trace("Help command key terminator was pressed...");
										}
									} else {
										//Do not break out of the read loop
										continue;
									}
								} else {
									//Do not break out of the read loop
									continue;
								}
							} else {
								//Do not break out of the read loop
								continue;
							}
						}
					}
				}

				//Page up or page down that is not a terminator scrolls the subfile
				boolean subfilePageUp = (result == TERMINATOR_PAGEUP && (! activeRecord.getPageUpKeyIsTerminator()));
				boolean subfilePageDown = (result == TERMINATOR_PAGEDOWN && (! activeRecord.getPageDownKeyIsTerminator()));
				// Page keys only scroll when the record does not name them as terminators;
				// otherwise they come back to the caller.
				if (subfilePageUp || subfilePageDown) {
					if (isTrace()) {
						trace("Page up or page down was pressed, page up="
							+ subfilePageUp + ", page down=" + subfilePageDown);
					}
					DisplayRecordObject subfileControlDisplayRecordObject = null;
					String subfileControlName = getSubfileScrollControlRecord();
					if (subfileControlName != null) {
						ActiveRecord subfileControlActiveRecord = activeRecordTable.getActiveRecord(subfileControlName);
						if (subfileControlActiveRecord != null) {
							subfileControlDisplayRecordObject = subfileControlActiveRecord.getDisplayRecordObject();
						}
					}

					//Reality test
					if (subfileControlDisplayRecordObject != null) {
						//Get the subfile record name
						String recName = subfileControlDisplayRecordObject.getSubfileControlRecord();

						//Get the subfile table that corresponds to the format (record name)
						SubfileActiveRecordTable subfileTable = getSubfileActiveRecordTable(recName);

						//Reality test
						if (subfileTable != null) {
							if (isTrace()) {
								trace("Found subfile control record for scrolling...");
							}

							//Read the subfile records (fill in data from the screen)
							int readResult = readVisibleSubfileRecords(subfileTable);

							//Did it succeed?
							if (readResult == ERROR_OK) {
								if (isTrace()) {
									trace("Scrolling subfile records...");
								}

								//Scroll the records by a page
								if (subfilePageUp) {
									pageUpAndDisplay(subfileTable, -1);
								} else {
									pageDownAndDisplay(subfileTable, -1);
								}

								//Continue to next iteration
								continue;
							}
						}
					}
				}

				break;
			}

			//Update subfile table
			String recName = displayRecordObject.getSubfileControlRecord();
			if (recName != null) {
				if (isTrace()) {
					trace("Active record has a subfile control record named '" + recName + "'");
				}
				//Handle subfile control cursor
				SubfileActiveRecordTable subfileTable = getSubfileActiveRecordTable(recName);
				if (subfileTable != null) {
					if (isTrace()) {
						trace("Updating subfile records in subfile active record table");
					}

					//Read the subfile records (fill in data from the screen)
					readVisibleSubfileRecords(subfileTable);

					//Get the SFLCSRRRN field if supplied
					sflcsrfield = displayRecordObject.getSubfileReturnCursorRelativeRecordNumber();
					if (sflcsrfield != null) {
						// The SFLCSRRRN entry must be an &name reference; the & is stripped to get
						// the field name, and any other form turns the keyword off.
						if (sflcsrfield.length() > 1 && sflcsrfield.charAt(0) == '&') {
							sflcsrfield = sflcsrfield.substring(1);
							sflrelrec = getSubfileRelativeRecordNumber(subfileTable, getCursorX(), getCursorY(), getDisplayColumns());
						} else {
							sflcsrfield = null;
						}
						if (isTrace()) {
							trace("SFLCSRRRN keyword set, sflrelrec='" + sflrelrec + "', sflcsrfield='" + sflcsrfield + "'");
						}
					}
				}
			}

			//At this point, we have no errors, so set the last was a read variable to true
			setLastWasARead(true);
			lastReadResult = result;
		} else {
			//We can grab the last read result
			result = lastReadResult;
			if (isTrace()) {
				trace("The last action was a read, its termination result was: " + result);
			}
		}

		//We must assure the correct record pointer is assigned for subsequent commands
		activeRecord.setDataPointer(data, dataOffset, len);

		//Turn off the indicators named by SETOFF on the record
		for (int i = 0; i < 100; i++) {
				if (displayRecordObject.getSetOffIndicator(i)) {
					indicators[i] = false;
				}
		}

		//Is the terminator a command attention key (no input data returned)?
		boolean isCA = false;
		// Command attention keys return no input data, so further down such fields take their
		// default values instead of screen values.
		if ((result >= TERMINATOR_FK_BEGIN) && (result <= TERMINATOR_FK_END)) {
			//CA (command attention) key with a function number from FK_BEGIN to FK_END
			int fk = (result - TERMINATOR_FK_BEGIN) + 1;
			// Function key n maps to bit n-1 of the command-attention mask, so F1 tests 1 << 0 and
			// F24 tests 1 << 23; fk is result itself because TERMINATOR_FK_BEGIN is 1.
			isCA = activeRecord.isCommandAttentionTerminator(1 << (fk - 1));
		} else {
			// HELP, HOME, CLEAR and PRINT always count as command attention keys.
			switch (result) {
				case TERMINATOR_HELP:
				case TERMINATOR_HOME:
				case TERMINATOR_CLEAR:
				case TERMINATOR_PRINT:
					isCA = true;
					break;
				default:
					break;
			}
		}

		//Loop through each input capable field and set the changed and blanks indicators and the field values
    	HashMap<DisplayFieldObject, ActiveField> activeFields = activeRecord.getActiveFields();
    	List<DisplayFieldObject> displayFieldObjects = activeRecord.getDisplayFieldObjects();
    	int curCount = 0;
    	while (displayFieldObjects != null && (curCount < displayFieldObjects.size())) {
    		//Get the current DisplayFieldObject
    		Object o = displayFieldObjects.get(curCount++);
    		if (o == null) {
    			break;
    		}
    		ActiveField activeField = activeFields.get(o);

    		//Is this an input capable field?
        	if (activeField.isInputCapable()) {
        		//Changed flag
        		boolean changed = false;

        		int line = activeField.getLine();
        		int column = activeField.getColumn();
        		int change = activeField.getChangeIndicator();

        		//Was the field changed on the screen?
        		if (getFieldChanged(line, column)) {
        			//Set the changed flag
        			changed = true;

        			//Set the changed indicator, if supplied
        			if (change > 0) {
        				indicators[change] = true;
        			}
        		}

        		//Set the blanks indicator value, if supplied
        		int blanks = activeField.getBlanksIndicator();
        		if ((blanks > 0) && getFieldIsBlanks(line, column)) {
        			indicators[blanks] = true;
        		}

        		//Command attention keys use the default value instead of the screen value
        		if (! isCA) {
            		//Get the display buffer value for this field
            		String fieldValue = getFieldValue(line, column);
            		if (fieldValue != null) {
            			activeField.setValue(fieldValue);
            		}
				} else {
            		//Get the default value
            		String fieldValue = getDefaultFieldValue(line, column);
            		if (fieldValue != null) {
            			activeField.setValue(fieldValue);
            		}
				}

        		//If field changed, then set the record changed status
        		if (changed) {
        			activeRecord.setRecordChanged(true);
        		}
        	}
        }

        //Set the valid command key indicators, if supplied
		boolean validCommandKey = false;

		//Default key pressed string
    	String keyPressedString = "99";

		if (result > TERMINATOR_NONE) {
			int responseIndic = -1;
			// Terminators 1 to 24 are function keys; the key-pressed string is the key number,
			// e.g. F3 gives "3".
			if (result <= 24) {
				//Function key
				validCommandKey = true;
	            responseIndic = activeRecord.getFunctionKeyIndicator(result);
	            keyPressedString = "" + result;
			} else {
				//Other terminators
				switch (result) {
					case TERMINATOR_CLEAR:
						validCommandKey = true;
						responseIndic = activeRecord.getClearKeyIndicator();
						keyPressedString = "94";
						break;
					case TERMINATOR_HELP:
						validCommandKey = true;
						responseIndic = activeRecord.getHelpKeyIndicator();
						keyPressedString = "93";
						break;
					case TERMINATOR_HOME:
						validCommandKey = true;
						responseIndic = activeRecord.getHomeKeyIndicator();
						keyPressedString = "95";
						break;
					case TERMINATOR_PAGEUP:
						validCommandKey = true;
						responseIndic = activeRecord.getPageUpKeyIndicator();
						keyPressedString = "91";
						break;
					case TERMINATOR_PAGEDOWN:
						validCommandKey = true;
						responseIndic = activeRecord.getPageDownKeyIndicator();
						keyPressedString = "90";
						break;
					case TERMINATOR_PRINT:
						validCommandKey = true;
						responseIndic = activeRecord.getPrintKeyIndicator();
						keyPressedString = "92";
						break;
					case TERMINATOR_MNUCNL:
						// MNUCNL sets its indicator but is not a valid command key and leaves the
						// key-pressed string at "99".
						responseIndic = activeRecord.getMenuCancelIndicator();
						break;
					case TERMINATOR_ENTER:
						keyPressedString = "00";
						break;
					default:
						break;
				}
			}

            //Set the response indicator for the key, if any
            if (responseIndic > 0) {
            	if (isTrace) {
            		trace("Setting response indicator: " + responseIndic);
            	}
                indicators[responseIndic] = true;
            }

            //Handle the Return on HELP key command
            if (result == TERMINATOR_HELP) {
                responseIndic = activeRecord.getHelpReturnIndicator();
                if (responseIndic > 0) {
                	if (isTrace) {
                		trace("Setting response indicator for HELP terminator: " + " " + responseIndic);
                	}
                    indicators[responseIndic] = true;
                }
            }

	        //Handle the indicator for all valid command keys
	        if (validCommandKey) {
	            responseIndic = activeRecord.getNotifyOnValidCommandKeyIndicator();
	            if (responseIndic > 0) {
	            	if (isTrace) {
	            		trace("Setting response indicator for notify on valid command key:  " + responseIndic);
	            	}
	                indicators[responseIndic] = true;
	            }
	        }
		}

		//Handle RTNCSRLOC with 1-based cursor coordinates
		int cursorx = getCursorX() + 1;
		int cursory = getCursorY() + 1;
		if (isTrace()) {
			trace("cursorx=" + cursorx + ", cursory=" + cursory);
		}
    	String[] rtncsrloc = displayRecordObject.getReturnCursorLocation();
    	if (rtncsrloc != null) {
    		if (isTrace()) {
    			trace("RTNCSRLOC keyword set");
    		}
    		handleReturnCursorLocation(activeRecord, rtncsrloc, cursory, cursorx);
    	}

        //Unlock the keyboard after the read if UNLOCK was specified
        boolean unlockAfterRead = activeRecord.getUnlockErase() || activeRecord.getUnlockMDTOFF();

        //Unlock the keyboard?
        if (unlockAfterRead) {
        	if (isTrace()) {
        		trace("Unlock after read attribute was set, unlocking keyboard");
        	}
        	unlockKeyboard();
        }

        //Set the KeyPressedValue variable to the result
        setKeyPressedString(keyPressedString);

        //Store the subfile relative record number of the cursor in the SFLCSRRRN field
        if (sflrelrec > 0 && sflcsrfield != null) {
        	if (isTrace()) {
        		trace("Updating active record field with subfile relative record number...");
        	}
        	activeRecord.setSubfileRelativeRecordNumberInField(sflcsrfield, sflrelrec);
        }

        //Was the record changed?
        boolean activeRecordChanged = activeRecord.getRecordChanged();
        setLastRecordReadChanged(activeRecordChanged);

        //The record just read is active
        setLastRecordReadActive(true);

    	if (isTrace()) {
    		trace("Returning from readRecord with no error (activeRecordChanged=" + activeRecordChanged + ")");
    	}
    	ddsStatus.updateStatus(ERROR_OK);
		return true;
	}

	/**
	 * Write a record format to the screen.
	 *
	 * @param format The format name of the record to write
	 * @param indicators The indicators to write to the DDS or read from the DDS
	 * @param startingAtLine Set to line position to start writing, 1..
	 * @param data The input/output buffer
	 * @param dataOffset The offset in to the input/output buffer
	 * @param len The length of the input/output buffer from the offset
	 * @return Returns true if successful, otherwise false
	 */
	public boolean writeRecord(String format, boolean[] indicators, int startingAtLine, byte[] data, int dataOffset, int len) {
		if (isTrace()) {
			trace("Called writeRecord, format='" + format + "'");
		}

		//Our conditional display mode
		String displayMode = displaySizeConditionName;

		//Get the forms file record
		DisplayRecordObject displayRecordObject = loadDisplayRecordObject(format);
		if (displayRecordObject == null) {
			if (isTrace()) {
				trace("Could not load the record with format name='"
					+ format + "', returning with error");
			}
			ddsStatus.updateStatus(ERROR_MISC);
			return false;
		}

		//Update the display mode; a change of display mode clears the screen
    	ConditionedProperty[] properties = displayRecordObject.getDisplayMode(indicators, displayMode);
    	if (properties != null) {
    		String temp = (String) properties[0].getFirstProperty();
    		// A different display size clears every active record, because the screen is laid out
    		// again at the new size.
    		if (temp != null && ! temp.equalsIgnoreCase(displayMode)) {
    			displayMode = temp;
    	    	displaySizeConditionName = displayMode;
    	    	clear();
    	    }
    	}
    	if (isTrace()) {
    		trace("displayMode='" + displayMode
    			+ "', displaySizeConditionName='" + displaySizeConditionName + "'");
    	}

		//Starting line
		int startLine =  displayRecordObject.getStartingLineNumber();
		int linesOccupied = 0;

		//Is it a subfile control record?
		SubfileActiveRecordTable subfileTable = null;
		boolean sfldsp = false;
		String subfileControl = displayRecordObject.getSubfileControlRecord();
		if (subfileControl != null) {
			if (isTrace()) {
				trace("This record is a subfile control record, the subfile record format = '" + subfileControl + "'");
			}

			//Should SFLDSP be checked?
			boolean checkSFLDSP = false;

			//Get the corresponding subfile table
			subfileTable = getSubfileActiveRecordTable(subfileControl);
			if (subfileTable == null
				&& (displayRecordObject.getSubfileInitialize(indicators, displayMode) != null || displayRecordObject.getSubfileClear(indicators, displayMode) != null)) {
				subfileTable = getSubfileActiveRecordTable(subfileControl, displayRecordObject.getSubfilePage(), displayRecordObject.getSubfileSize(), true);
			}
			if (subfileTable == null) {
				if (isTrace()) {
					trace("Could not retrieve subfile table for record, returning with error");
				}
				ddsStatus.updateStatus(ERROR_MISC);
				return false;
			}

			//SFLINZ
			properties = displayRecordObject.getSubfileInitialize(indicators, displayMode);
			if (properties != null) {
				boolean sflrna = displayRecordObject.getSubfileRecordsNotActive();
				if (isTrace()) {
					trace("Subfile initialize keyword encountered" + ", SFLRNA=" + sflrna);
				}
				subfileTable.clearRecords();
				int result = 0;

			    //Write each record of the subfile
				int subfileSize = displayRecordObject.getSubfileSize();
				// SFLINZ fills records 1 to subfileSize with empty data and fresh indicators; a
				// warning that the size was reached is still a success.
				for (int i = 1; i <= subfileSize; i++) {
			    	writeSubfileRecord(subfileControl, new boolean[100], i, null, 0, 0, sflrna);
			        // writeSubfileRecord reports its outcome through ddsStatus, so the status is
			        // read back after each call.
			        result = ddsStatus.getStatusCode();

			    	//Was the result successful, or the max records reached warning?
			    	if (result != ERROR_OK && result != WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED) {
			    		return false;
			    	}
				}
				checkSFLDSP = true;
			} else {
				//SFLDLT
				properties = displayRecordObject.getSubfileDelete(indicators, displayMode);
				if (properties != null) {
					if (isTrace()) {
						trace("Subfile delete keyword encountered");
					}
					subfileTable.clearRecords();
					// SFLDLT drops the subfile table itself, so later subfile calls on that format
					// find no table.
					removeSubfileActiveRecordTable(subfileControl);
				} else {
					//SFLCLR
					properties = displayRecordObject.getSubfileClear(indicators, displayMode);
					if (properties != null) {
						if (isTrace()) {
							trace("Subfile clear keyword encountered");
						}
						subfileTable.clearRecords();
					} else {
						checkSFLDSP = true;
					}
				}
			}

			int result = 0;

			//SFLDSPCTL and SFLDSP
			boolean sfldspctl = (displayRecordObject.getSubfileDisplayControl(indicators, displayMode) != null);
			sfldsp = (checkSFLDSP && (displayRecordObject.getSubfileDisplay(indicators, displayMode) != null));
			// Without SFLDSPCTL and SFLDSP the control record changes the subfile but writes
			// nothing to the screen.
			if ((! sfldspctl) && (! sfldsp)) {
				ddsStatus.updateStatus(result);
				boolean returnValue = (result == ERROR_OK || result == WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED || result == WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW);
				if (isTrace())
					trace("Returning " + (returnValue ? "successful" : "unsuccessful"));
				return returnValue;
			}

			//Trace
			if (isTrace()) {
				trace("SFLDSPCTL=" + sfldspctl + ", SFLDSP=" + sfldsp);
			}

			//Specify the starting line number
			startLine = displayRecordObject.getStartingLineNumber();
			// A starting line of -2 means the caller supplies the line; 0 or below from the caller
			// becomes line 1.
			if (startLine == -2) {
				//The starting line is supplied by the caller
				startLine = startingAtLine;
				if (startLine <= 0) {
					startLine = 1;
				}
			}

			//Get the lines occupied
			int[] linesOccupiedArray = getLinesOccupied(displayRecordObject, indicators, displayMode, getDisplayColumns());
			linesOccupied = 0;
			if (linesOccupiedArray != null) {
				// With no fixed starting line, the record starts at its first field line.
				if (startLine <= 0) {
					startLine = linesOccupiedArray[0];
				}
				linesOccupied = linesOccupiedArray[1] - linesOccupiedArray[0] + 1;
			}

			//Get the number of lines occupied by the subfile records
			int subfileLinesOccupied = getLinesOccupied(subfileTable, getDisplayColumns());
			// The control record covers at least as many lines as its subfile so overlap checks
			// include the subfile area.
			if (subfileLinesOccupied > linesOccupied) {
				linesOccupied = subfileLinesOccupied;
			}

			// With SFLDSP but no SFLDSPCTL only the subfile is shown; the control record is not
			// added to the screen.
			if (! sfldspctl) {
				ddsStatus.updateStatus(result);
				boolean returnValue = (result == ERROR_OK || result == WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED || result == WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW);
				if (isTrace())
					trace("Returning " + (returnValue ? "successful" : "unsuccessful"));
				return returnValue;
			}

			if (isTrace()) {
				trace("Has SFLDSPCTL keyword, writing control record...");
			}
		} else {
			//Specify the starting line number
			startLine = displayRecordObject.getStartingLineNumber();
			if (startLine == -2) {
				//The starting line is supplied by the caller
				startLine = startingAtLine;
				if (startLine <= 0) {
					startLine = 1;
				}
			}

			//Get the lines occupied
			int[] linesOccupiedArray = getLinesOccupied(displayRecordObject, indicators, displayMode, getDisplayColumns());
			linesOccupied = 0;
			if (linesOccupiedArray != null) {
				if (startLine <= 0) {
					startLine = linesOccupiedArray[0];
				}
				linesOccupied = linesOccupiedArray[1] - linesOccupiedArray[0] + 1;
			}
		}

		//If the line occupied count=0, then set the startLine to line 0
		if (linesOccupied == 0) {
			startLine = 0;
		}

		//Fix any negatives on the startline
		if (startLine < 0) {
			startLine = 0;
		}

		if (isTrace()) {
			trace("startLine=" + startLine + ", linesOccupied=" + linesOccupied);
		}

		//Active records
		List<ActiveRecord> recordsInScreenOrder = activeRecordTable.getRecordsInScreenOrder();
		List<ActiveRecord> recordsInChronologicalOrder = activeRecordTable.getRecordsInChronologicalOrder();

		//Is this a force flush after write action or an invite?
		boolean forceFlush = false;
		boolean invite = false;

		//Active flags
		int index = -1;
		boolean isOverlay = false;
		boolean clrl = false;
		boolean clrlno = false;
		boolean clrlend = false;
		boolean clrlall = false;
		boolean putovr = false;

		//Get the clear lines number
		int clrlnumber = -1;

		//FRCDTA
		properties = displayRecordObject.getForceFlushAfterWrite(indicators, displayMode);
    	if (properties != null) {
    		forceFlush = true;
    	}

		//INVITE
		properties = displayRecordObject.getInvite(indicators, displayMode);
    	if (properties != null) {
    		invite = true;
    	}

    	//OVERLAY
		properties = displayRecordObject.getOverlay(indicators, displayMode);
    	if (properties != null) {
    		isOverlay = true;
    	}

    	//PUTOVR
		properties = displayRecordObject.getPutWithExplicitOverride(indicators, displayMode);
    	if (properties != null) {
    		putovr = true;
    	}

    	if (isTrace()) {
    		trace("FRCDTA=" + forceFlush + ", INVITE=" + invite +
    			", OVERLAY=" + isOverlay + ", PUTOVR=" + putovr);
    	}

    	//CLRL
    	String clrlattr = displayRecordObject.getClearLinesAttribute();
    	if (clrlattr != null) {
    		clrl = true;
    		if ("*NO".equalsIgnoreCase(clrlattr)) {
    			clrlno = true;
    		} else if ("*END".equalsIgnoreCase(clrlattr)) {
    			clrlend = true;
    		} else {
        		// CLRL values other than *NO, *END and *ALL set clrl without any of these modes.
        		if ("*ALL".equalsIgnoreCase(clrlattr)) {
        			clrlall = true;
        		}
        	}
    	} else {
        	clrlnumber = displayRecordObject.getClearLinesNumber();
        	// Without a CLRL attribute, a positive line count clears that many lines from the
        	// start line.
        	clrl = (clrlnumber > 0);
    	}

    	//The CLRL keyword and PUTOVR operations are overlays, too
    	if (! isOverlay) {
    		// PUTOVR and CLRL keep the existing screen, so they are handled as overlays.
    		isOverlay = (putovr || clrl);
    	}

    	if (isTrace()) {
    		trace("FRCDTA=" + forceFlush + ", INVITE=" + invite +
    			", OVERLAY=" + isOverlay + ", PUTOVR=" + putovr +
    			", CLRL=" + clrl + (clrl ? " (attr=" + clrlattr + ", number=" + clrlnumber + ")" : "") + ", isOverlay? " + isOverlay);
    	}

    	int sameRecordIndex = -1;
		int count = 0;
		// Inclusive end: a record starting at line 5 that occupies 3 lines ends at line 7.
		int endLine = startLine + linesOccupied - 1;
		String name = displayRecordObject.getName();
		if (! isOverlay && recordsInChronologicalOrder != null) {
			//Rewriting the last written record with ERRMSG active is treated as an overlay
			int lastIndex = recordsInChronologicalOrder.size() - 1;
			if (lastIndex >= 0) {
				ActiveRecord lastActive = recordsInChronologicalOrder.get(lastIndex);
				// Writing the same record again while its ERRMSG is active keeps the screen, as an
				// overlay would.
				if (name.equalsIgnoreCase(lastActive.getName())) {
					isOverlay = lastActive.checkForERRMSG(indicators, displayMode);
					if (isOverlay) {
						if (isTrace()) {
							trace("Found ERRMSG in last active record, forcing isOverlay to true");
						}
					}
				}
			}
		}
		List<String> eraseList = null;
		// ERASE applies only to overlays; a non-overlay write removes every record anyway.
		if (isOverlay) {
			//ERASE
			properties = displayRecordObject.getEraseRecordsFromDisplay(indicators, displayMode);
	    	if (properties != null) {
	    		String[] recNames = null;
	    			recNames = (String[]) properties[0].getProperty(0);
	    			if (recNames != null) {
	    	    		eraseList = new ArrayList<String>();
	    		    	for (int i = 0; i < recNames.length; i++) {
	    		    		String recName = recNames[i];
			                eraseList.add(recName);
	    		    		if (isTrace()) {
	    		    			trace("Adding record '" + recName + "' to ERASE list");
	    		    		}
	    		    	}
	    			}
	    	}
		}
		if (isTrace()) {
			trace("Looping through records in active record table...");
		}
		ActiveRecord activeRecord = null;
    	boolean firstRecordFound = false;
		while (recordsInScreenOrder != null && (count < recordsInScreenOrder.size())) {
			//Get the current ActiveRecord
			ActiveRecord curActiveRecord = recordsInScreenOrder.get(count);
			String arName = curActiveRecord.getName();
			int arEnd = curActiveRecord.getEndLine();
			int arStart = curActiveRecord.getStartLine();

			if (isTrace()) {
				trace("Active record " + count + "='" + arName + "', startLine=" + arStart + ", endLine=" + arEnd);
			}

			// A non-overlay write removes every active record; CLRL removes records by its mode,
			// and CLRL(*NO) removes none here.
			if ((clrl && (! clrlno)) || (! isOverlay)) {
				if (clrlall || (! isOverlay)) {
					if (isTrace()) {
						trace("Performing CLRL(*ALL), removing active record '" + arName + "'");
					}
					//Has subfile control record
					String recName = curActiveRecord.getDisplayRecordObject().getSubfileControlRecord();
					if (recName != null) {
						//Get the subfile
						SubfileActiveRecordTable curSubfileTable = getSubfileActiveRecordTable(recName);
						if (curSubfileTable != null) {
							//Clear the subfile table, then remove it
							curSubfileTable.clearRecords();
							removeSubfileActiveRecordTable(recName);
						}
					}

					//Clear the current active record
					curActiveRecord.deallocateAllActiveFields();

					//Remove this active record
					recordsInScreenOrder.remove(count);
					recordsInChronologicalOrder.remove(curActiveRecord);
					continue;
				} else if (clrlnumber > 0) {
					// CLRL(n) clears n lines from the start line: 3 lines from line 10 cover lines
					// 10 to 12.
					int endL = startLine + clrlnumber - 1;
					if (overlaps(arStart, arEnd, startLine, endL)) {
						if (isTrace()) {
							trace("Performing CLRL(" + clrlnumber + "), removing active record '" + arName + "'");
						}
						//Has subfile control record
						String recName = curActiveRecord.getDisplayRecordObject().getSubfileControlRecord();
						if (recName != null) {
							//Get the subfile
							SubfileActiveRecordTable curSubfileTable = getSubfileActiveRecordTable(recName);
							if (curSubfileTable != null) {
								//Clear the subfile table, then remove it
								curSubfileTable.clearRecords();
								removeSubfileActiveRecordTable(recName);
							}
						}

						//Clear the current active record
						clear(curActiveRecord, startLine, endL);

						//Remove this active record
						recordsInScreenOrder.remove(count);
						recordsInChronologicalOrder.remove(curActiveRecord);
						continue;
					}
				} else if (clrlend) {
					//Determine the first record we will remove
					if (! firstRecordFound) {
						// Records are in screen order, so from the first one reaching startLine
						// on, all are removed.
						firstRecordFound = (curActiveRecord.getEndLine() >= startLine);
					}

					if (firstRecordFound) {
						if (isTrace()) {
							trace("Performing CLRL(*END), removing active record '" + arName + "'");
						}
						//Has subfile control record
						String recName = curActiveRecord.getDisplayRecordObject().getSubfileControlRecord();
						if (recName != null) {
							//Get the subfile
							SubfileActiveRecordTable curSubfileTable = getSubfileActiveRecordTable(recName);
							if (curSubfileTable != null) {
								//Clear the subfile table, then remove it
								curSubfileTable.clearRecords();
								removeSubfileActiveRecordTable(recName);
							}
						}

						//Clear the current active record
						clearToEnd(curActiveRecord, startLine);

						//Remove this active record
						recordsInScreenOrder.remove(count);
						recordsInChronologicalOrder.remove(curActiveRecord);
						continue;
					}
				}
			}

			//Are we erasing?
			if (eraseList != null && eraseList.contains(arName)) {
				if (isTrace()) {
					trace("Performing ERASE on record '" + arName + "'");
				}
				//Has subfile control record
				String recName = curActiveRecord.getDisplayRecordObject().getSubfileControlRecord();
				if (recName != null) {
					//Get the subfile
					SubfileActiveRecordTable curSubfileTable = getSubfileActiveRecordTable(recName);
					if (curSubfileTable != null) {
						//Clear the subfile table, then remove it
						curSubfileTable.clearRecords();
						removeSubfileActiveRecordTable(recName);
					}
				}

				//Clear the current active record
				curActiveRecord.deallocateAllActiveFields();

				//Remove this active record
				recordsInScreenOrder.remove(count);
				recordsInChronologicalOrder.remove(curActiveRecord);

				continue;
			}

			//Is there an overlap with the visible records?
			if (startLine > arEnd) {
				count++;
				index = count;
				if (isTrace()) {
					trace("The record to be written does not overlap record '" + arName + "'");
				}
			} else if (endLine < arStart) {
				count++;
				if (isTrace()) {
					trace("The record to be written does not overlap record '" + arName + "'");
				}
			} else {
				//There is an overlap
				if (isTrace()) {
					trace("The record to be written overlaps active record '" + arName + "'");
				}

				//Set the index
				index = count;

				//Is this the same record and the same starting line number, and an overlay?
				boolean sameRecord = name.equalsIgnoreCase(arName);
				// The same format at the same start line is updated in place instead of being
				// replaced.
				if (sameRecord && isOverlay && startLine == arStart) {
					activeRecord = curActiveRecord;
					sameRecordIndex = index;
					//Go to next position
					count++;
					if (isTrace()) {
						trace("The record to be overlayed is the same record as '" + arName + "' and is in the same screen position");
					}
					continue;
				}

				//Clear the overlapped record unless CLRL(*NO)
				if (! clrlno) {
					// A record whose CLRL left no input fields only loses the fields in the
					// written lines; otherwise all its fields are released.
					if (curActiveRecord.getHasCLRLAndNoInputCapableFields()) {
						if (isTrace()) {
							trace("Active record '" + arName + "' has CLRL and no input capable fields, clearing...");
						}
						//Has subfile control record
						String recName = curActiveRecord.getDisplayRecordObject().getSubfileControlRecord();
						if (recName != null) {
							//Get the subfile
							SubfileActiveRecordTable curSubfileTable = getSubfileActiveRecordTable(recName);
							if (curSubfileTable != null) {
								//Clear the subfile table, then remove it
								curSubfileTable.clearRecords();
								removeSubfileActiveRecordTable(recName);
							}
						}

						//Clear the fields within the lines of the record being written
						clear(curActiveRecord, startLine, endLine);
					} else {
						if (isTrace()) {
							trace("Active record '" + arName + "' has CLRL and input capable fields, clearing...");
						}
						//Has subfile control record
						String recName = curActiveRecord.getDisplayRecordObject().getSubfileControlRecord();
						if (recName != null) {
							//Get the subfile
							SubfileActiveRecordTable curSubfileTable = getSubfileActiveRecordTable(recName);
							if (curSubfileTable != null) {
								//Clear the subfile table, then remove it
								curSubfileTable.clearRecords();
								removeSubfileActiveRecordTable(recName);
							}
						}

						//Clear the current active record
						curActiveRecord.deallocateAllActiveFields();
					}
					// Replacing an overlapped record moves the cursor to home.
					setCursorLocation(0, 0);
				}

				if (isTrace()) {
					trace("Removing record '" + arName + "' from active record table");
				}

				//Remove this active record
				recordsInScreenOrder.remove(count);
				recordsInChronologicalOrder.remove(curActiveRecord);
			}
		}

		//Add a new record unless the same record is being overlaid in place
		if (index < 0 || sameRecordIndex < 0) {
			if (isTrace()) {
				trace("Adding record '" + format + "' to active record table");
			}

			//If this is not an overlay, or CLRL(*ALL), clear the screen device
			if ((! isOverlay) || (clrl && clrlall)) {
				if (isTrace()) {
					trace("Clearing screen device");
				}
				device_clear();
			}

			//Create a new ActiveRecord with the indicators, the starting line and the ending line
			activeRecord = new ActiveRecord(displayFileObject, displayRecordObject, indicators, startLine, endLine);

			//Add to the active record table
			if (index >= 0 && index < recordsInScreenOrder.size()) {
				recordsInScreenOrder.add(index, activeRecord);
			} else {
				recordsInScreenOrder.add(activeRecord);
			}
			recordsInChronologicalOrder.add(activeRecord);
		}

		if (activeRecord != null) {
			properties = displayRecordObject.getRemoveExistingWindowsBeforeDisplay(indicators, displayMode);
			boolean rmvwdw = (properties != null);

			//Handle ERASEINP and MDTOFF on the other records for overlays
			if (isOverlay) {
				boolean eraseinp_mdton = false;
				String eraseinp = null;
				boolean mdtoffunpr = false;
				String mdtoff = null;

				//ERASEINP: *MDTON or *ALL
				properties = displayRecordObject.getEraseInputFieldsFromDisplay(indicators, displayMode);
				if (properties != null) {
					eraseinp = null;
					try {
						eraseinp = (String) properties[0].getProperty(0);
					} catch (Exception e) {
						// Quietly ignore
					}
					// Without a value, or with *MDTON, ERASEINP erases only modified input fields;
					// any other value erases them all.
					if (eraseinp == null || "*MDTON".equalsIgnoreCase(eraseinp)) {
						eraseinp_mdton = true;
					}
				}
				//MDTOFF: *UNPR or *ALL
				properties = displayRecordObject.getModifiedDataTagsOffForInputFieldsOnDisplay(indicators, displayMode);
				if (properties != null) {
					mdtoff = null;
					try {
						mdtoff = (String) properties[0].getProperty(0);
					} catch (Exception e) {
						// Quietly ignore
					}
					// Without a value, or with *UNPR, MDTOFF applies to unprotected fields only.
					if (mdtoff == null || "*UNPR".equalsIgnoreCase(mdtoff)) {
						mdtoffunpr = true;
					}
				}

				//Any processing necessary?
				if (eraseinp != null || eraseinp_mdton || mdtoff != null || mdtoffunpr || rmvwdw) {
					//Loop through all other ActiveRecord instances in the active record table
					for (int i = 0; i < recordsInChronologicalOrder.size(); i++) {
						//Get the current active record
						ActiveRecord ar = recordsInChronologicalOrder.get(i);

						//Skip the record being written
						if (ar != activeRecord) {
							if (eraseinp != null || eraseinp_mdton) {
								if (isTrace()) {
									trace("ERASEINP specified, erasing unprotected input fields from record '" + ar.getName() + "'");
								}

								//Erase the input-capable field content
								ar.eraseUnprotectedInputCapableFields(eraseinp_mdton);
							}

							if (mdtoff != null || mdtoffunpr) {
								if (isTrace()) {
									trace("MDTOFF specified, turning off MDT for unprotected input fields in record '" + ar.getName() + "'");
								}

								//Turn MDT off, don't modify the input-capable field content
								ar.turnOffMDTForInputCapableFields(mdtoffunpr);
							}
						}
					}
				}
			}

			// An in-place update tells initializeAndUpdate it is rewriting an existing record.
			boolean rewriting = (sameRecordIndex >= 0);
			activeRecord.initializeAndUpdate(indicators, displayMode, getDisplayColumns(), rewriting, putovr, data, dataOffset, len, false, zeroChar, decimalSep);

			//Set the cursor from the record's cursor location fields, if any
			setCursorLocation(activeRecord);

			// The flag marks a CLRL record without input fields so a later overlapping write only
			// clears the overlapped lines.
			if (clrl && (! activeRecord.getRecordContainsInputCapableFields())) {
				activeRecord.setHasCLRLAndNoInputCapableFields(true);
			}
		}

		// Without FRCDTA or INVITE the screen is only marked dirty and goes out on the next read.
		if (! forceFlush && ! invite) {
			//Set the dirty bit
			if (isTrace()) {
				trace("Setting active record table dirty bit");
			}
			activeRecordTable.setDirty(true);
		} else {
			//Force the screen to flush
			if (isTrace()) {
				trace("Forcing a flush to the screen device, forceFlush="
					+ forceFlush + ", invite=" + invite);
			}
			activeRecordTable.setDirty(false);
			// After a forced flush the next read has to read the device.
			setLastWasARead(false);
			device_write();
		}

		//Display the subfile?
		if (sfldsp) {
			if (isTrace()) {
				trace("Has SFLDSP keyword, displaying subfile...");
			}
			//Get the subfile record number field
			int subfileRecordNumber = 1;
			boolean cursor = false;
			boolean top = false;

			//Does it have a subfile record number field?
			DisplayFieldObject[] fields = displayRecordObject.getFields();
			if (fields != null) {
				for (int i = 0; i < fields.length; i++) {
					//Get the field
					DisplayFieldObject curField = fields[i];
					if (curField.getIsSubfileRecordNumberField()) {
						//Get the subfile cursor or top specification
						cursor = curField.getSubfileRecordNumberIsCursor();
						top = curField.getSubfileRecordNumberIsTop();

						//Current subfile record number, this number is 1-based
						subfileRecordNumber = ActiveField.getIntegerFieldValue(curField, data, dataOffset, len);
						if (isTrace()) {
							trace("Subfile record number field value=" + subfileRecordNumber + ", is cursor? " + cursor + ", is top? " + top);
						}
						break;
					}
				}
			}

			//The starting subfile page record for display
			int startRecord = subfileRecordNumber;

			//The page size for this subfile
			int subfilePage = subfileTable.getSubfilePage();

			//Unless the record is to be shown at the top, start at the beginning of its page (1-based)
			if (! top) {
				// When the record is not to be shown at the top, display starts at the first
				// record of its page.
				if (subfilePage != 0) {
					// Rounds the record number down to the first record of its page: with a page
					// of 10, record 23 gives 10 * ((23 - 1) / 10) + 1 = 21, and record 10 gives 1.
					// A page of 0 leaves the start at the record itself and avoids a division by
					// zero.
					startRecord = subfilePage * ((subfileRecordNumber - 1) / subfilePage) + 1;
				}
			}
			if (isTrace()) {
				trace("Start record=" + startRecord);
			}

			//Update the current subfile record structures and display them for the current subfile page
			initializeAndUpdateSubfileTable(subfileTable, startRecord);

			//Set the cursor on the subfile record if requested
			if (cursor) {
				// The cursor is put on the first input field of the given record, if that record
				// is on the visible page.
				setSubfileCursor(subfileTable, subfileRecordNumber);
			}
		}

		//There was no error, return true
		ddsStatus.updateStatus(ERROR_OK);
		if (isTrace()) {
			trace("Returning successful");
		}
		return true;
	}

	public boolean readSubfileRecord(String format, boolean[] indicators, long recordNumber, byte[] data, int dataOffset, int len, boolean readNextModified) {
		if (isTrace()) {
			trace("Called readSubfileRecord, format=" + format + ", is readNextModified? " + readNextModified);
		}

		//Get the subfile table for the format
		SubfileActiveRecordTable subfileTable = getSubfileActiveRecordTable(format);

		if (subfileTable == null) {
			if (isTrace()) {
				trace("Unable to obtain subfile table for format, returning with error");
			}
			ddsStatus.updateStatus(ERROR_MISC);
			return false;
		}

		int result = 0;
		// Records are looked up by subfile record number; a missing number stops the search.
		ActiveRecord ar = subfileTable.getRecord(recordNumber);
		while (true) {
			if (ar == null) {
				//Record number is not in range, return error
				if (readNextModified) {
					result = ERROR_READ_NEXT_SUBFILE_RECORD_DOES_NOT_EXIST;
				} else {
					result = ERROR_READ_SUBFILE_RECORD_DOES_NOT_EXIST;
				}
				break;
			}
			result = ar.readSubfile(indicators, data, dataOffset, len);
			// For read-next-changed, records are read in order from the given number until a
			// changed one is found or the numbers run out.
			if (readNextModified && result >= 0) {
				if (ar.getRecordChanged()) {
					//Found the next changed record
					break;
				}
				recordNumber++;
				ar = subfileTable.getRecord(recordNumber);
				continue;
			}
			break;
		}
		// The last-read state is only updated when a record was actually read without error.
		if (ar != null && result == ERROR_OK) {
			setLastRecordReadActive(ar.getSubfileActive());
			setLastRecordReadChanged(ar.getRecordChanged());
			setLastSubfileRecordRead(recordNumber);
		}

		//Update the status and return success or failure
		ddsStatus.updateStatus(result);
		boolean returnValue = (result == ERROR_OK || result == WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED || result == WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW);
		if (isTrace()) {
			trace("Returning " + (returnValue ? "successful" : "unsuccessful"));
		}
		return returnValue;
	}

	public boolean writeSubfileRecord(String format, boolean[] indicators, long recordNumber, byte[] data, int dataOffset, int len) {
		return writeSubfileRecord(format, indicators, recordNumber, data, dataOffset, len, false);
	}

	public boolean writeSubfileRecord(String format, boolean[] indicators, long recordNumber, byte[] data, int dataOffset, int len, boolean sflrna) {
		if (isTrace()) {
			trace("Called writeSubfileRecord, format=" + format + ", sflrna?" + sflrna);
		}

		DisplayRecordObject displayRecordObject = loadDisplayRecordObject(format);
		if (displayRecordObject == null) {
			if (isTrace()) {
				trace("Could not load the record with format name='"
					+ format + "', returning with error");
			}
			ddsStatus.updateStatus(ERROR_MISC);
			return false;
		}

		//Does this record have the SFL keyword?
		if (! displayRecordObject.getSubfileRecord()) {
			if (isTrace()) {
				trace("The record is not a subfile record, returning with error.");
			}
			ddsStatus.updateStatus(ERROR_MISC);
			return false;
		}

		//Get the control record for subfilePage and subfileSize. If no control record, then the subfile page and size are -1
		DisplayRecordObject controlRecordObject = loadDisplayRecordObject(displayRecordObject.getSubfileControlRecord());
		int subfilePage = -1;
		int subfileSize = -1;
		if (controlRecordObject != null) {
			subfilePage = controlRecordObject.getSubfilePage();
			subfileSize = controlRecordObject.getSubfileSize();
		}

		// The table is created on the first write to a subfile and reused by name, ignoring case,
		// afterwards.
		SubfileActiveRecordTable subfileTable = getSubfileActiveRecordTable(displayRecordObject.getName(), subfilePage, subfileSize, true);
		if (subfileTable == null) {
			if (isTrace()) {
				trace("Could not find the subfile table associated with the record format");
			}
			ddsStatus.updateStatus(ERROR_MISC);
			return false;
		}

		//Starting line
		String displayMode = displaySizeConditionName;
		int startLine = displayRecordObject.getStartingLineNumber();
		// A caller-supplied start line (-2) becomes line 1 for a subfile record; the real line is
		// set when the page is displayed.
		if (startLine == -2) {
			startLine = 1;
		}

		//Get the lines occupied
		int[] linesOccupiedArray = getLinesOccupied(displayRecordObject, indicators, displayMode, getDisplayColumns());
		int linesOccupied = 0;

		//Set the default value to the starting line
		int endLine = startLine;
		if (linesOccupiedArray != null) {
			if (startLine <= 0) {
				startLine = 1;
			}
			endLine = linesOccupiedArray[1];
			linesOccupied = linesOccupiedArray[1] - linesOccupiedArray[0] + 1;
		}

		//If the line occupied count=0, then set the startLine to line 0
		if (linesOccupied == 0) {
			startLine = 0;
		}

		//Fix any negatives on the startline
		if (startLine < 0) {
			startLine = 0;
		}

		//Fix any negatives on the endline
		if (endLine < 0) {
			endLine = startLine;
		}

		//Create a new ActiveRecord with the indicators, the starting line and the ending line
		ActiveRecord activeRecord = new ActiveRecord(displayFileObject, displayRecordObject, indicators, startLine, endLine);
		activeRecord.setSubfileInformation(recordNumber, indicators, displayMode, data, dataOffset, len, sflrna);
		int result = addRecordToSubfileTable(subfileTable, activeRecord, false);
		// Writing over an active record number fails; an inactive record with that number is
		// replaced.
		if (result == ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS) {
			ddsStatus.updateStatus(result);
			return false;
		}
		subfileTable.setDirty(true);

		//Status code?
		ddsStatus.updateStatus(result);
		boolean returnValue = (result == ERROR_OK || result == WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED || result == WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW);
		if (isTrace()) {
			trace("Returning " + (returnValue ? "successful" : "unsuccessful"));
		}
		return returnValue;
	}

	public boolean rewriteSubfileRecord(String format, boolean[] indicators, long recordNumber, byte[] data, int dataOffset, int len) {
		if (isTrace()) {
			trace("Called rewriteSubfileRecord, format=" + format + ", recordNumber=" + recordNumber);
		}

		//Get the subfile table for the format
		SubfileActiveRecordTable subfileTable = getSubfileActiveRecordTable(format);

		if (subfileTable == null) {
			if (isTrace()) {
				trace("Unable to obtain subfile table for format, returning with error");
			}
			ddsStatus.updateStatus(ERROR_MISC);
			return false;
		}

		int result = ERROR_OK;

		//Is the old record there and active to replace?
		ActiveRecord ar = subfileTable.getRecord(recordNumber);
		// Only an active record can be rewritten; its new data and indicators replace the old ones
		// in the same list slot.
		if (ar != null && ar.getSubfileActive()) {
			String displayMode = displaySizeConditionName;
			ar.setSubfileInformation(recordNumber, indicators, displayMode, data, dataOffset, len, false);
			subfileTable.setDirty(true);
		} else {
			result = ERROR_REWRITE_SUBFILE_RECORD_DOES_NOT_EXIST;
		}

		//Update the status and return success or failure
		ddsStatus.updateStatus(result);
		boolean returnValue = (result == ERROR_OK || result == WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED || result == WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW);
		if (isTrace()) {
			trace("Returning " + (returnValue ? "successful" : "unsuccessful"));
		}
		return returnValue;
	}

	/**
	 * Scrolling is not supported; always returns false.
	 */
	public boolean scroll(int from, int to, boolean dirUp, int count) {
		return false;
	}

	/**
	 * This method closes the current DDS file, freeing all resources associated with it.
	 *
	 * @return True of success, otherwise false
	 */
	public boolean close() {
		//Already closed?
		if (! isOpen) {
			return true;
		}

		//Close the forms file
		if (formFile != null) {
			formFile.close();
		}

		//Mark file as closed
		isOpen = false;

		return true;
	}

	/**
	 * Get a copy of the DDSStatus structure that has DDS status and status string.
	 *
	 * @return The DDSStatus structure
	 */
	public DDSStatus getDDSStatus() {
		// A copy is returned so callers cannot change the controller's status.
		return (DDSStatus) ddsStatus.clone();
	}
}
