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
import java.util.List;

/**
 * The controller for a DDS display file and its screen device.
 */
public class DDSController {

    // Error codes
    public static final int ERROR_OK = 0;
    public static final int WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED = 1;
    public static final int WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW = 2;
    /**
     * Error codes have the sign bit set, so every ERROR_* value except ERROR_OK is a negative int
     * and the warnings are positive. Callers such as readVisibleSubfileRecords test for failure
     * with "< 0", so any new error code must keep the top bit set.
     */
    public static final int ERROR_MISC = 0x80000000;
    public static final int ERROR_READ_SUBFILE_RECORD_DOES_NOT_EXIST = 0x80000001;
    public static final int ERROR_READ_NEXT_SUBFILE_RECORD_DOES_NOT_EXIST = 0x80000002;
    public static final int ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS = 0x80000003;
    public static final int ERROR_REWRITE_SUBFILE_RECORD_DOES_NOT_EXIST = 0x80000004;

    // Termination results
    public static final int TERMINATOR_NONE = 0;
    public static final int TERMINATOR_OTHER = 0;
    public static final int TERMINATOR_FK_BEGIN = 1;
    public static final int TERMINATOR_FK_END = 24;
    public static final int TERMINATOR_CLEAR = 25;
    public static final int TERMINATOR_HELP = 26;
    public static final int TERMINATOR_HOME = 27;
    public static final int TERMINATOR_PAGEUP = 28;
    public static final int TERMINATOR_PAGEDOWN = 29;
    public static final int TERMINATOR_PRINT = 30;
    public static final int TERMINATOR_MNUCNL = 31;
    public static final int TERMINATOR_ENTER = 32;


    // ---------------------------------------------------------------- fields

    // Define the "zeroChar" and "decimalSep" locale values, which are shared by all controllers
    private static char zeroChar;
    private static char decimalSep;

    // Define DDS-controller state data
    private final DDSStatus ddsStatus = new DDSStatus(0);

    // Define display attributes.  The default is 24 x 80
    private String displaySizeConditionName = "*DS3";
    private int displayRows = 24;
    private int displayColumns = 80;

    // Define the DDS form filename we are running at the moment
    private String filename;

    // Define the DDS source name, which is the filename without its path prefix and without a "-SI" or "_SI" suffix
    private String ddsFilename;

    // The legacy DDS form file, if one could be opened
    private DDSFile formFile;

    // Define our current form set bundle information
    private FormSetBundleInfo formSetBundleInfo;

    // Define our current form set info
    private FormSetInfo formSetInfo;

    // Define the objects we need to represent the entire DDS form set in DisplayRecordObjects
    private DisplayFileObject displayFileObject;

    // Define the job date
    private Date jobDate = new Date();

    // Define if we have opened the DDS file
    private boolean isOpen;

    // Define if we are in trace mode
    private boolean isTrace;

    // Define our currently displayed records
    private ActiveRecordTable activeRecordTable = new ActiveRecordTable();

    // Define the subfile list that we manage
    private List<SubfileActiveRecordTable> subfileTableList;

    // Define the last termination result
    private int lastReadResult = 0;

    // Define if the last action was a read
    private boolean lastWasARead = false;

    // Define if the last record read changed
    private boolean lastRecordReadChanged = false;

    // Define if the last record read had an active subfile
    private boolean lastRecordReadActive = false;

    // Define the last subfile record read
    private long lastSubfileRecordRead = -1;

    // Define the subfile control record used for scrolling
    private String subfileScrollControlRecord;

    // Define our current cursor location
    private int cursorx;
    private int cursory;


    // ---------------------------------------------------------------- methods

    /**
     * Constructor.
     *
     * @param formPresenter  the form presenter we are operating under, cannot be null
     * @param filename       the name of the forms file to manage, cannot be null
     * @param zeroChar       the zero character to use
     * @param decimalSep     the decimal separator character to use
     * @throws IOException declared for reading the forms file
     */
    public DDSController (FormPresenter formPresenter, String filename, char zeroChar, char decimalSep)
        throws IOException {
        this(formPresenter, filename, zeroChar, decimalSep, false);
    }

    /**
     * Constructor.
     *
     * @param formPresenter  the form presenter we are operating under, cannot be null
     * @param filename       the name of the forms file to manage, cannot be null
     * @param zeroChar       the zero character to use
     * @param decimalSep     the decimal separator character to use
     * @param isTrace        if trace mode should be enabled
     * @throws IOException declared for reading the forms file
     */
    public DDSController (FormPresenter formPresenter, String filename, char zeroChar, char decimalSep, boolean isTrace)
        throws IOException {
        super();
        if (isTrace) {
            trace("Initializing, filename='"+filename+"', zero character='"+zeroChar+"', decimal separator character='"+decimalSep+"'");
        }

        // Keep our information
        this.filename = filename;
        this.isTrace = isTrace;

        // Save the various character info in static fields of this class
        DDSController.zeroChar = zeroChar;
        DDSController.decimalSep = decimalSep;

        // Create the associated DDS-source name
        try {

            // Get the DDS form set name by skipping the 12-character path prefix
            ddsFilename = getFilename().substring(12);
            int l = ddsFilename.length();
            if (l > 3) {
                char c = ddsFilename.charAt(l-3);
                if (c == '-' || c == '_') {
                    if (ddsFilename.toUpperCase().endsWith("SI")) {
                        ddsFilename = ddsFilename.substring(0, l-3);
                    }
                }
            }

            // Retrieve the FormSetBundleInfoProducer
            FormSetBundleInfoProducer p = formPresenter.getFormProducer().getFormSetBundleInfoProducer();

            // First, try to read the bundle from a legacy DDS form file
            try {
                if (isTrace()) {
                    trace("Attempting to open legacy DDS form file named '" + ddsFilename + "'...");
                }
                // A successful legacy open leaves formFile non-null. Later form lookups go through
                // formFile whenever it is set.
                formFile = new DDSFile(ddsFilename, isTrace);
                formSetBundleInfo = formFile.getFormSetBundleInfo(p);
            } catch (IOException e) {

                // If that failed then try to read it as a new form file
                if (isTrace()) {
                    trace("Could not open legacy DDS form file, attempting to open new form file...");
                }
                try {
                    formSetBundleInfo = p.readFormSetBundleInfo(filename);
                } catch (IOException ignore) { }

                // If no form set bundle information could be read either, then fail
                if (formSetBundleInfo == null) {
                    throw new IOException("Could not open formsfile '"+filename+"'");
                }
            }

            // Now we want to read the FormSetInfo that is referenced by this bundle
            if (isTrace()) {
                trace("FormSetBundleInfo obtained, now loading FormSetInfo...");
            }
            String formSetName = filename;
            if (formFile == null) {
                formSetInfo = formSetBundleInfo.getFormSetInfo(formSetName);
            }
            else {
                formSetInfo = formFile.getFormSetInfo(formSetBundleInfo, formSetName);
            }

            // If we didn't find a form set named as specified in the bundle, then throw an exception to indicate this.
            if (formSetInfo == null) {
                throw new IOException("Could not open forms set for '" + formSetName + "'");
            }
            if (isTrace()) {
                trace("Done, now creating DisplayMapObject from FormSetBundleInfo...");
            }

            // We should now have our formSetInfo, create our DisplayFileObject
            displayFileObject = DisplayFileObject.createDisplayFileObject(formSetInfo);

            // Set the display size conditioning that is to be used with records that we encounter
            DisplaySize dss = displayFileObject.getDisplaySizeAttributes();
            if (dss == null) {
                displaySizeConditionName = null;
            }
            else {

                // Get the primary display size name
                displaySizeConditionName = dss.getPrimaryConditionName();

                // Select the dimensions of the primary display size
                if (dss.isPrimaryDisplaySize24x80()) {
                    displayRows = 24;
                    displayColumns = 80;
                }
                else {
                    displayRows = 27;
                    displayColumns = 132;
                }
            }
            if (isTrace()) {
                trace("Done");
            }

            // We opened the file
            isOpen = true;
        } catch (IOException e) {
            if (isTrace) {
                trace(e);
            }
            throw e;
        }
    }

    private static final void trace (Exception e) {
        trace("An exception occurred, e=");
        e.printStackTrace(System.out);
    }

    private static final void trace (String msg) {
        System.out.println("DDSController: "+msg);
    }

    private static boolean overlaps (int start1, int end1, int start2, int end2) {
        // Both ranges are inclusive, so 3..5 and 5..8 overlap on line 5.
        if (start1 >= start2 && start1 <= end2) {
            return true;
        }
        if (start2 >= start1 && start2 <= end1) {
            return true;
        }
        return false;
    }

    private static int getLinesOccupied (SubfileActiveRecordTable sart, int screenColumns) {
        int lines = 0;
        List records = sart.getRecords();
        if (records != null && records.size() > 0) {
            int sflpag = sart.getSubfilePage();
            int i;
            int sfspag = sart.getSubfileSize();
            int rc = 0;
            // When page equals size, all records are displayed together, so their individual
            // heights are summed.
            if (sflpag == sfspag) {
                for (i=0; i<records.size();) {
                    ActiveRecord r = (ActiveRecord)records.get(i++);
                    lines += getSubfileLinesOccupied(r.getDisplayRecordObject(),
                                                     r.getSubfileIndicators(),
                                                     r.getSubfileDisplayMode(),
                                                     screenColumns);
                }
            }
            else {
                ActiveRecord r = (ActiveRecord)records.get(0);
                rc = getSubfileLinesOccupied(r.getDisplayRecordObject(),
                                             r.getSubfileIndicators(),
                                             r.getSubfileDisplayMode(),
                                             screenColumns);
                // Otherwise every record is assumed to be as tall as the first, and one page holds
                // sflpag of them. Three lines per record and a page of 5 give 15 lines.
                lines = rc*sflpag;
            }
        }
        return lines;
    }

    private static int getSubfileLinesOccupied (DisplayRecordObject dro,
                                                boolean[] indicators,
                                                String displaySizeCondition,
                                                int screenColumns) {
        int lines = 0;
        int[] llinfo = getLinesOccupied(dro, indicators, displaySizeCondition, screenColumns);
        if (llinfo != null) {
            // The range is inclusive, so {0,0} from a record with no qualifying fields still
            // counts as one line.
            lines = 1+llinfo[1]-llinfo[0];
        }
        return lines;
    }

    private static int[] getLinesOccupied (DisplayRecordObject dro,
                                           boolean[] indicators,
                                           String displaySizeCondition,
                                           int screenColumns) {
        // 3000 is a sentinel above any real line number. If no field qualifies, sl stays above el
        // and is clamped below to 0, so the result is {0,0} rather than null.
        int sl = 3000;
        int el = 0;
        DisplayFieldObject[] fields = dro.getFields();
        for (DisplayFieldObject dfo : fields) {
            int ct[] = DDSStatement.getConditioningAsIntTokens(dfo.getConditioningString());
            if (ConditionedProperty.meetsCondition(ct, indicators, displaySizeCondition)) {
                int line = dfo.getLine();
                if (line >= 0) {
                    // The end line counts how many screen widths the field spills over. A field on
                    // line 5 at column 75 with length 10 on an 80-column screen ends on line
                    // 5+85/80 = 6.
                    int eln = line+(dfo.getColumn()+dfo.getLength())/screenColumns;
                    if (el < eln) {
                        el = eln;
                    }
                    if (sl > line) {
                        sl = line;
                    }
                }
            }
        }
        if (sl > el) {
            sl = el;
        }
        return new int[]{sl, el};
    }

    private SubfileActiveRecordTable getSubfileActiveRecordTable (String formatName) {
        return getSubfileActiveRecordTable(formatName, -1, -1, false);
    }

    private SubfileActiveRecordTable getSubfileActiveRecordTable (String formatName,
                                                                  int subfilePage,
                                                                  int subfileSize,
                                                                  boolean createIfNeeded) {
        // If a null name was passed, then simply return
        if (formatName == null) {
            return null;
        }

        // If there are no current subfiles, then create the list if we are to create a table
        if (subfileTableList == null) {
            if (createIfNeeded) {
                subfileTableList = new ArrayList<>();
            }
            else {
                return null;
            }
        }

        // See if we currently have a subfile table with the specified name, if yes, return it
        for (int i = 0; i< subfileTableList.size(); i++) {
            SubfileActiveRecordTable sart = (SubfileActiveRecordTable)subfileTableList.get(i);
            if (formatName.equalsIgnoreCase(sart.getName())) {
                return sart;
            }
        }

        // We did not have the table that we searched for.  If we are not to create a table then simply return
        // null at this point.
        if (! createIfNeeded) {
            return null;
        }

        // We were asked to create a new subfile table with the specified format name
        SubfileActiveRecordTable sart = new SubfileActiveRecordTable(formatName, subfilePage, subfileSize);
        subfileTableList.add(sart);

        // Return the one we created
        return sart;
    }

    private int addRecordToSubfileTable (SubfileActiveRecordTable sart,
                                         ActiveRecord ar,
                                         boolean isOverwrite) {
        List items = sart.getRecords();
        int sfspag;
        int sfspagReal;
        int numActive = items.size();
        long idx = ar.getSubfileRecordNumber();
        // Records are kept sorted by subfile record number. A new number is inserted before the
        // first larger one, and an equal number replaces the existing entry only when overwriting
        // or when that entry is inactive.
        for (int i=0; i<numActive; ) {
            ActiveRecord cur = (ActiveRecord)items.get(i);
            long curNdx = cur.getSubfileRecordNumber();
            if (idx > curNdx) {
                i++;
                continue;
            }
            if (idx < curNdx) {
                items.add(i, ar);
            }
            else {
                if (isOverwrite || ! cur.getSubfileActive()) {
                    items.remove(i);
                    items.add(i, ar);
                }
                else {
                    // A record number that is already active cannot be written again without the
                    // overwrite flag.
                    return DDSController.ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS;
                }
            }
            return ERROR_OK;
        }
        // Reaching here means the new number is larger than all existing ones, so it is appended.
        items.add(ar);
        numActive = items.size();
        sfspag = sart.getSubfileSize();
        sfspagReal = sart.getSubfilePage();
        // The full and overflow warnings are only reported when the page size equals the subfile
        // size. For example, with size 10 and page 10, the 10th write warns "reached" and the 11th
        // warns "overflow".
        if (numActive == sfspag) {
            if (sfspag == sfspagReal) {
                return DDSController.WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED;
            }
        }
        else if (numActive > sfspag) {
            if (sfspag == sfspagReal) {
                return DDSController.WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW;
            }
        }
        return ERROR_OK;
    }

    private boolean initializeAndUpdateSubfileTable (SubfileActiveRecordTable sart, int sfrn) {
        int idx;
        int sul;
        List items = sart.getRecords();
        if (items == null || items.size() == 0) {
            return false;
        }
        // sfrn is 1-based, and a value of 0 or less starts at the first record.
        int start = sfrn-1;
        if (start < 0) {
            start = 0;
        }
        int numActive = items.size();
        int sflpag = sart.getSubfilePage();
        // Clamp the page so it does not run past the list end. Starting at 8 with a page of 5 and
        // 10 records, 8+4 >= 10, so only 2 records are shown.
        if (start+sflpag-1 >= numActive) {
            sflpag = (numActive-1)-start+1;
        }
        sul = 1;
        sart.setCurrentVisibleTopRecord(start);
        sart.setCurrentStartLine(sul);
        ActiveRecord ar = null;
        // Restack the visible records from line 1 downward. Each record keeps its own height: the
        // end line moves by the same shift as the start line.
        for (idx=0; idx<sflpag; idx++) {
            ar = (ActiveRecord)items.get(start++);
            int ln = ar.getStartLine();
            int ox = ar.getEndLine();
            int shift = sul-ln;
            ar.setVariableStartingLineNumber(true);
            ar.setStartLine(sul);
            ar.setEndLine(ox+shift);
            ar.initializeAndUpdate(ar.getSubfileIndicators(),
                                   ar.getSubfileDisplayMode(),
                                   getDisplayColumns(),
                                   false,
                                   false,
                                   ar.getSubfileData(),
                                   ar.getSubfileDataOffset(),
                                   ar.getSubfileDataLength(),
                                   true,
                                   zeroChar,
                                   decimalSep);
            // The next record starts directly below the lines this one occupied.
            sul += getSubfileLinesOccupied(ar.getDisplayRecordObject(),
                                           ar.getSubfileIndicators(),
                                           ar.getSubfileDisplayMode(),
                                           displayColumns);
        }
        return true;
    }

    private void removeSubfileActiveRecordTable (String formatName) {
        if (formatName == null || subfileTableList == null) {
            return;
        }
        for (int i=0; i<subfileTableList.size(); i++) {
            SubfileActiveRecordTable sart = (SubfileActiveRecordTable)subfileTableList.get(i);
            if (formatName.equalsIgnoreCase(sart.getName())) {
                subfileTableList.remove(i);
                return;
            }
        }
    }

    private long getLastSubfileRecordRead () {
        return lastSubfileRecordRead;
    }

    private void setLastSubfileRecordRead (long lastSubfileRecordRead) {
        this.lastSubfileRecordRead = lastSubfileRecordRead;
    }

    private boolean pageUpAndDisplay(SubfileActiveRecordTable sart, int lines) {
        return pageAndDisplay(sart, true, lines);
    }

    private boolean pageDownAndDisplay(SubfileActiveRecordTable sart, int lines) {
        return pageAndDisplay(sart, false, lines);
    }

    private boolean pageAndDisplay(SubfileActiveRecordTable sart, boolean pageUp, int lines) {
        List items = sart.getRecords();
        if (items != null && sart.isPageable()) {
            int sflpag = sart.getSubfilePage();
            if (lines < 0) {
                lines = sflpag;
            }
            int current = sart.getCurrentVisibleTopRecord();
            int idx;
            if (pageUp) {
                if (current == 0)
                    return false;
                idx = current-lines;
                if (idx < 0)
                    idx = 0;
            }
            else {
                idx = current+lines;
                // Paging down past the last record is refused, and nothing is redrawn.
                if (idx >= items.size())
                    return false;
            }
            // Deallocate the fields of the currently visible page before the new page is laid out
            // over the same lines.
            clearSubfileDisplay(sart);
            // initializeAndUpdateSubfileTable expects a 1-based record number, while idx is
            // 0-based.
            boolean rc = initializeAndUpdateSubfileTable(sart, idx+1);
            device_write();
            return rc;
        }
        else {
            return false;
        }
    }

    private void clearSubfileDisplay (SubfileActiveRecordTable sart) {
        int start = sart.getCurrentVisibleTopRecord();
        if (start < 0) {
            return;
        }
        List items = sart.getRecords();
        if (items == null) {
            return;
        }
        int numActive = items.size();
        int sflpag = sart.getSubfilePage();
        if (start+sflpag-1 >= numActive) {
            sflpag = (numActive-1)-start+1;
        }
        int idx;
        for (idx=0; idx<sflpag; idx++) {
            ActiveRecord ar = (ActiveRecord)items.get(start++);
            ar.deallocateAllActiveFields();
        }
    }

    private void setSubfileCursor (SubfileActiveRecordTable sart, int sfrn) {
        // Convert the 1-based subfile record number to a list index.
        sfrn--;
        int start = sart.getCurrentVisibleTopRecord();
        if (start < 0) {
            return;
        }
        List items = sart.getRecords();
        if (items == null) {
            return;
        }
        int numActive = items.size();
        int last = start+sart.getSubfilePage()-1;
        if (last >= numActive) {
            last = (numActive-1);
        }
        // The cursor is placed only on a record that lies on the currently visible page.
        if (sfrn < start || sfrn > last) {
            return;
        }
        ActiveRecord ar = (ActiveRecord)items.get(sfrn);
        if (ar != null) {
            setSubfileCursor(ar);
        }
    }

    private boolean setSubfileCursor (ActiveRecord ar) {
        List dfos = ar.getDisplayFieldObjects();
        HashMap map = ar.getActiveFields();
        int idx = 0;
        while (dfos != null && idx<dfos.size()) {
            Object name = dfos.get(idx++);
            if (name == null) {
                break;
            }
            ActiveField af = (ActiveField)map.get(name);
            String afName = af.getName();
            char afUsage = af.getUsage();

            // Fields with usage 'O', 'P' or unspecified qualify too, unless they are unnamed with unspecified usage
            boolean hasText = !(afUsage == ' ' && (afName == null || afName.trim().length() == 0));
            boolean include = afUsage == 'O'
                              || afUsage == 'P'
                              || afUsage == ' ';
            include = hasText && include;
            if (af.isInputCapable() || include) {
                // Field positions are 1-based, while the stored cursor location is 0-based.
                int line = af.getLine()-1;
                int column = af.getColumn()-1;
                setCursorLocation(line, column);
                return true;
            }
        }
        return false;
    }

    private int readVisibleSubfileRecord (ActiveRecord ar) {
        if (ar.getSubfileNextChanged()) {
            ar.setRecordChanged(true);
        }

        // Remember the subfile data and indicators
        byte[] subfileData = ar.getData();
        int subfileDataOffset = ar.getDataOffset();
        int subfileDataLength = ar.getDataLength();

        // Get indicators and data for READ, allocating them if need be
        boolean[] readIndicators = ar.getSubfileReadIndicators();
        byte[] readData = ar.getSubfileReadData();
        int readDataOffset = ar.getSubfileReadDataOffset();
        int readDataLength = ar.getSubfileReadDataLength();
        // Read buffers are allocated once per record and reused. On reuse, all 100 read indicators
        // are reset first.
        if (readData != null) {
            for (int i=0; i<100; i++) {
                readIndicators[i] = false;
            }
        }
        else {
            // Without a prior read buffer, size it like the record's data buffer, or use 512 bytes
            // when the record has no data.
            int len = 512;
            if (subfileData != null) {
                len = subfileData.length;
            }
            readIndicators = new boolean[100];
            readData = new byte[len];
            readDataOffset = 0;
            readDataLength = len;
            ar.setSubfileReadIndicators(readIndicators);
            ar.setSubfileReadData(readData, readDataOffset, readDataLength);
        }

        // Point this record object to the read data
        ar.setDataPointer(readData, readDataOffset, readDataLength);

        // Loop over all input-capable and qualifying output fields in the current format
        HashMap map = ar.getActiveFields();
        List dfos = ar.getDisplayFieldObjects();
        int idx = 0;
        while (idx<dfos.size()) {
            Object name = dfos.get(idx++);
            if (name == null) {
                break;
            }
            ActiveField af = (ActiveField)map.get(name);
            String afName = af.getName();
            char afUsage = af.getUsage();
            boolean hasText = !(afUsage == ' ' && (afName == null || afName.trim().length() == 0));
            boolean include = afUsage == 'O'
                              || afUsage == 'P'
                              || afUsage == ' ';
            include = hasText && include;
            if (! af.isInputCapable() && ! include) {
                continue;
            }

            // Determine if this field changed.  If yes, then assign the data to the READ buffer
            int line;
            int column;
            boolean fldChanged = false;
            line = af.getLine();
            column = af.getColumn();
            int indicator = af.getChangeIndicator();
            if (getFieldChanged(line, column)) {
                fldChanged = true;
                if (indicator > 0) {
                    // The indicator number indexes a 100-element array, so change and blanks
                    // indicators must be below 100.
                    readIndicators[indicator] = true;
                }
            }
            indicator = af.getBlanksIndicator();
            if (indicator > 0 && getFieldIsBlanks(line, column)) {
                readIndicators[indicator] = true;
            }
            String newValue = getFieldValue(line, column);
            if (newValue != null) {
                af.setValue(newValue);
            }
            if (fldChanged) {
                ar.setRecordChanged(true);
                if (afUsage != 'I') {
                    int fieldOffset = af.getInputBufferOffset();
                    int readOffset = af.getOutputBufferOffset();
                    try {
                        // Copy changed output-capable field bytes into the subfile data. A copy
                        // that falls outside either buffer throws, is ignored, and leaves the
                        // target unchanged.
                        System.arraycopy(ar.getData(),
                                         ar.getDataOffset()+fieldOffset,
                                         ar.getSubfileData(),
                                         ar.getSubfileDataOffset()+readOffset,
                                         af.getLength());
                    }
                    catch (Exception ignore) {
                    }
                }
            }
        }

        // Reset the data that we are to work with
        ar.setDataPointer(subfileData, subfileDataOffset, subfileDataLength);

        // All done
        return ERROR_OK;
    }

    private int readVisibleSubfileRecords (SubfileActiveRecordTable sart) {
        int start = sart.getCurrentVisibleTopRecord();
        if (start < 0) {
            return ERROR_OK;
        }
        List items = sart.getRecords();
        int numActive = items.size();
        int sflpag = sart.getSubfilePage();
        if (start+sflpag-1 >= numActive) {
            sflpag = (numActive-1)-start+1;
        }
        for (int idx=0; idx<sflpag; idx++) {
            ActiveRecord ar = (ActiveRecord)items.get(start++);
            if (ar == null) {
                return ERROR_MISC;
            }
            // A negative result is an ERROR_* code (see the sign-bit note on the constants).
            if (readVisibleSubfileRecord(ar) < 0) {
                return ERROR_MISC;
            }
        }
        return ERROR_OK;
    }

    /**
     * Return the 1-based relative record number of the active subfile record at the given screen row.
     *
     * @param sart           the subfile active record table
     * @param column         the 0-based cursor column
     * @param row            the 0-based cursor row
     * @param screenColumns  the number of screen columns
     * @return the relative record number, 0 if there is no active subfile record at the row
     */
    private int getSubfileRelativeRecordNumber (SubfileActiveRecordTable sart, int column, int row, int screenColumns) {
        // Convert the 0-based cursor row to the 1-based line numbering that active records use.
        row++;
        List items = sart.getRecords();
        if (items.size() > 0) {
            int sflpag = sart.getSubfilePage();
            if (sflpag == sart.getSubfileSize()) {
                for (int idx=0; idx<items.size(); idx++) {
                    ActiveRecord ar = (ActiveRecord)items.get(idx);
                    if (ar != null && ar.getSubfileActive() && row >= ar.getStartLine() && row <= ar.getEndLine()) {
                        // When page size equals subfile size every record is on screen at once, so
                        // the list index plus one is the relative record number.
                        return idx+1;
                    }
                }
            }
            else {
                int start = sart.getCurrentVisibleTopRecord();
                if (start < 0) {
                    return 0;
                }
                int numActive = items.size();
                int count = sflpag;
                if (start+count-1 >= numActive) {
                    count = (numActive-1)-start+1;
                }
                for (int idx=0; idx<count; idx++) {
                    ActiveRecord ar = (ActiveRecord)items.get(start++);
                    if (ar != null && ar.getSubfileActive() && row >= ar.getStartLine() && row <= ar.getEndLine()) {
                        // start was already advanced past the record just fetched, so it now
                        // equals that record's 1-based number. For example, with a top of 10 and a
                        // hit at idx 2, items[12] was read and 13 is returned.
                        return start;
                    }
                }
            }
        }
        return 0;
    }

    private DisplayRecordObject loadDisplayRecordObject (String formatName) {
        FormInfo formInfo = null;
        if (formFile == null) {
            formInfo = formSetInfo.getFormInfo(formatName);
        }
        else {
            formInfo = formFile.getFormInfo(formSetBundleInfo, formSetInfo, formatName);
        }
        if (formInfo == null) {
            return null;
        }
        return DisplayRecordObject.createDisplayRecordObject(displayFileObject, formInfo);
    }

    // Retrieve field information from the current screen device input image (1-based line and column)
    private boolean getFieldChanged (int line, int column) {
        line--;
        column--;
        if (line >= 0 && line < 27 && column >= 0 && column < 132) {
            return false;
        }
        return false;
    }

    private boolean getFieldIsBlanks (int line, int column) {
        line--;
        column--;
        if (line >= 0 && line < 27 && column >= 0 && column < 132) {
            return false;
        }
        return false;
    }

    private String getFieldName (int line, int column) {
        line--;
        column--;
        if (line >= 0 && line < 27 && column >= 0 && column < 132) {
            return null;
        }
        return null;
    }

    private String getDefaultFieldValue (int line, int column) {
        line--;
        column--;
        if (line >= 0 && line < 27 && column >= 0 && column < 132) {
            return null;
        }
        return null;
    }

    private String getFieldValue (int line, int column) {
        line--;
        column--;
        if (line >= 0 && line < 27 && column >= 0 && column < 132) {
            return null;
        }
        return null;
    }

    private void handleReturnCursorLocation(ActiveRecord ar, String[] fields, int line, int column) {
        int argNdx = 0;
        DisplayRecordObject dro = ar.getDisplayRecordObject();
        try {
            char initial1 = '(';
            String item1 = fields[0];
            if (item1 != null && item1.length() > 1) {
                initial1 = item1.charAt(0);
                char initial2 = item1.charAt(1);
                // "&name" forms start the argument list at index 0. A "*R..." keyword occupies
                // index 0, so its field arguments start at index 1.
                if (initial1 == '&' || (initial1 == '*' && initial2 == 'R')) {
                    if (initial1 != '&') {
                        argNdx = 1;
                    }
                    String recFormatName = dro.getName();
                    String fldName = getFieldName(line, column);

                    // Load recFormatName into the first argument if it is a field
                    item1 = fields[argNdx];
                    if (item1 != null && item1.length() > 1) {
                        if (item1.charAt(0) == '&') {
                            ActiveField af = ar.getActiveFieldNamed(item1.substring(1));
                            if (af != null) {
                                // Record and field names are space-padded or truncated to exactly
                                // 10 characters. A null field name yields "null" padded to 10
                                // characters.
                                String s = recFormatName+"          ";
                                s = s.substring(0,10);
                                af.setValue(s);
                            }
                        }
                    }

                    // Load fldName into the second argument if it is a field
                    item1 = fields[argNdx+1];
                    if (item1 != null && item1.length() > 1) {
                        if (item1.charAt(0) == '&') {
                            ActiveField af = ar.getActiveFieldNamed(item1.substring(1));
                            if (af != null) {
                                String s = fldName+"          ";
                                s = s.substring(0,10);
                                af.setValue(s);
                            }
                        }
                    }

                    // Load the character offset from the field into the third argument if it is a field
                    if (fields.length > argNdx+1) {
                        item1 = fields[argNdx+2];
                        if (item1 != null && item1.length() > 1) {
                            if (item1.charAt(0) == '&') {
                                ActiveField af = ar.getActiveFieldNamed(item1.substring(1));
                                if (af != null) {
                                    ActiveField fld = ar.getActiveFieldNamed(fldName);
                                    if (fld != null) {
                                        int offset = (column-fld.getColumn())+1;
                                        // The offset is zero-padded to 4 digits. For example, an
                                        // offset of 7 becomes "0007", and values over 9999 keep
                                        // only their last 4 digits.
                                        String s = "0000"+offset;
                                        s = s.substring(s.length()-4);
                                        af.setValue(s);
                                    }
                                }
                            }
                        }
                    }
                }
                else if (initial1 == '*') {
                    // Load the line into the first argument after the keyword value if it is a field
                    item1 = fields[1];
                    if (item1 != null && item1.length() > 1) {
                        if (item1.charAt(0) == '&') {
                            ActiveField af = ar.getActiveFieldNamed(item1.substring(1));
                            if (af != null) {
                                // Line and column are written as 3-digit zero-padded values. For
                                // example, line 5 becomes "005".
                                String s = "000"+line;
                                s = s.substring(s.length()-3);
                                af.setValue(s);
                            }
                        }
                    }

                    // Load the column into the second argument if it is a field
                    item1 = fields[2];
                    if (item1 != null && item1.length() > 1) {
                        if (item1.charAt(0) == '&') {
                            ActiveField af = ar.getActiveFieldNamed(item1.substring(1));
                            if (af != null) {
                                String s = "000"+column;
                                s = s.substring(s.length()-3);
                                af.setValue(s);
                            }
                        }
                    }

                    // Load zeros into the third argument if it is a field
                    if (fields.length > 3) {
                        item1 = fields[3];
                        if (item1 != null && item1.length() > 1) {
                            if (item1.charAt(0) == '&') {
                                ActiveField af = ar.getActiveFieldNamed(item1.substring(1));
                                if (af != null) {
                                    String s = "000";
                                    s = s.substring(s.length()-3);
                                    af.setValue(s);
                                }
                            }
                        }

                        // Load zeros into the fourth argument if it is a field
                        if (fields.length > 4) {
                            item1 = fields[4];
                            if (item1 != null && item1.length() > 1) {
                                if (item1.charAt(0) == '&') {
                                    ActiveField af = ar.getActiveFieldNamed(item1.substring(1));
                                    if (af != null) {
                                        String s = "000";
                                        s = s.substring(s.length()-3);
                                        af.setValue(s);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { }
    }

    private boolean setCursorLocation (ActiveRecord ar) {
        String lineFldName = ar.getLineField();
        String columnFldName = ar.getColumnField();
        if (lineFldName != null && columnFldName != null) {
            ActiveField lineFld = ar.getActiveFieldNamed(lineFldName);
            if (lineFld == null) {
                return false;
            }
            ActiveField columnFld = ar.getActiveFieldNamed(columnFldName);
            if (columnFld == null) {
                return false;
            }
            setCursorLocation(lineFld.getIntValue()-1, columnFld.getIntValue()-1);
            return true;
        }
        return false;
    }

    private void unlockKeyboard() {
    }

    /**
     * Perform a device read.
     *
     * @param retainLockStatus  true if we are to retain the current lock status, false otherwise
     * @return the termination result, -1 if there is none
     */
    private int device_read(boolean retainLockStatus) {
        if (isTrace()) {
            trace("Reading from device, retain lock status setting ="+retainLockStatus);
        }
        int terminationResult = -1;

        // Return the termination key
        if (isTrace()) {
            trace("Returning termination result: "+terminationResult);
        }
        return terminationResult;
    }

    /**
     * Perform a device write.
     *
     * @return false always
     */
    private boolean device_write() {
        return false;
    }

    /**
     * Perform a device clear.
     */
    private void device_clear () {
        setLastWasARead(false);
        setCursorLocation(0, 0);
    }

    private void clear(ActiveField af) {
    }

    /**
     * Clear all screen contents for this job.
     *
     * @return true always
     */
    private boolean clear() {

        // Obtain the active record list, if no active records, simply clear the device
        List activeRecords = activeRecordTable.getRecordsInScreenOrder();
        List activeRecordsChrono = activeRecordTable.getRecordsInChronologicalOrder();
        if (activeRecords == null || activeRecords.size() <= 0) {
            device_clear();
            return true;
        }
        // Deallocate all fields of all records, and then remove the record association
        for (int i = 0; i< activeRecords.size(); ) {
            ActiveRecord ar = (ActiveRecord)activeRecords.get(i++);

            // If this is a subfile control, then remove the subfile information
            DisplayRecordObject dro = ar.getDisplayRecordObject();
            String sfl = dro.getSubfileControlRecord();
            if (sfl != null) {
                SubfileActiveRecordTable sart = getSubfileActiveRecordTable(sfl);
                if (sart != null) {
                    sart.clearRecords();
                    removeSubfileActiveRecordTable(sfl);
                }
            }
            ar.deallocateAllActiveFields();
        }

        // We had active records and those records are being removed, so mark the table dirty
        activeRecords.clear();
        activeRecordsChrono.clear();
        activeRecordTable.setDirty(true);
        device_clear();
        return true;
    }

    /**
     * Clear screen contents for this job for the specified lines.
     *
     * @param startLine  the starting screen line (1-based)
     * @param endLine    the ending screen line (1-based)
     * @return true always
     */
    private boolean clear(int startLine, int endLine) {

        // Obtain the active record list, if no active records, simply return
        List activeRecords = activeRecordTable.getRecordsInScreenOrder();
        List activeRecordsChrono = activeRecordTable.getRecordsInChronologicalOrder();
        if (activeRecords.size() <= 0) {
            return true;
        }
        // Clear the fields off the screen for each record that overlaps the given line range
        for (int i = 0; i< activeRecords.size(); ) {
            // i advances only when a record is kept, because a removal shifts the next record into
            // slot i.
            ActiveRecord ar = (ActiveRecord)activeRecords.get(i);

            // If the record overlaps, then clear the relevant fields
            if (overlaps(ar.getStartLine(), ar.getEndLine(), startLine, endLine)) {

                // If this is a subfile control, then remove the subfile information
                DisplayRecordObject dro = ar.getDisplayRecordObject();
                String sfl = dro.getSubfileControlRecord();
                if (sfl != null) {
                    SubfileActiveRecordTable sart = getSubfileActiveRecordTable(sfl);
                    if (sart != null) {
                        sart.clearRecords();
                        removeSubfileActiveRecordTable(sfl);
                    }
                }
                clear(ar, startLine, endLine);
                activeRecords.remove(i);
                activeRecordsChrono.remove(ar);
                activeRecordTable.setDirty(true);
            }
            else {
                i++;
            }
        }
        return true;
    }

    /**
     * Clear screen contents from the specified line to the end of the screen.
     *
     * @param startLine the starting screen line (1-based)
     * @return true always
     */
    private boolean clearToEnd(int startLine) {

        // Obtain the active record list, if no active records, simply return
        List activeRecords = activeRecordTable.getRecordsInScreenOrder();
        List activeRecordsChrono = activeRecordTable.getRecordsInChronologicalOrder();
        if (activeRecords != null && activeRecords.size() > 0) {

            // Clear the fields off the screen for each record from the given line on
            for (int i = 0, started = 0; i < activeRecords.size(); ) {
                ActiveRecord ar = (ActiveRecord) activeRecords.get(i);

                // Start clearing when we get to the record that meets the end line condition for the first time
                if (started == 0 && ar.getEndLine() >= startLine) {
                    started = 1;
                }

                // If we have started clearing, then remove the current record
                if (started != 0) {

                    // If this is a subfile control, then remove the subfile information
                    DisplayRecordObject dro = ar.getDisplayRecordObject();
                    String sfl = dro.getSubfileControlRecord();
                    if (sfl != null) {
                        SubfileActiveRecordTable sart = getSubfileActiveRecordTable(sfl);
                        if (sart != null) {
                            sart.clearRecords();
                            removeSubfileActiveRecordTable(sfl);
                        }
                    }
                    clearToEnd(ar, startLine);
                    activeRecords.remove(i);
                    activeRecordsChrono.remove(ar);
                    activeRecordTable.setDirty(true);
                }
                // Otherwise, skip it
                else {
                    i++;
                }
            }
        }
        return true;
    }

    /**
     * Clear screen contents from the specified line to the end of the screen for the single record.
     *
     * @param ar        the active record to clear
     * @param startLine the starting screen line (1-based)
     */
    private void clearToEnd(ActiveRecord ar, int startLine) {
        HashMap activeFields = ar.getActiveFields();
        List displayFields = ar.getDisplayFieldObjects();
        // Clear all active fields at or below the given starting line number
        for (Object item : activeFields.values()) {
            ActiveField af = (ActiveField) item;
            if (af != null) {
                if (af.getLine() >= startLine) {
                    clear(af);
                }
            }
        }
        activeFields.clear();
        displayFields.clear();
    }

    /**
     * Clear screen contents of the single record for the specified lines.
     *
     * @param ar        the active record to clear
     * @param startLine the starting screen line (1-based)
     * @param endLine   the ending screen line (1-based)
     */
    private void clear(ActiveRecord ar, int startLine, int endLine) {
        HashMap activeFields = ar.getActiveFields();
        List displayFields = ar.getDisplayFieldObjects();
        // Clear all active fields that are on the given lines, inclusive
        for (Object item : activeFields.values()) {
            ActiveField af = (ActiveField) item;
            if (af != null) {
                int line = af.getLine();
                if (line >= startLine && line <= endLine) {
                    clear(af);
                }
            }
        }
        activeFields.clear();
        displayFields.clear();
    }

    /**
     * Return when the last action was a read.
     *
     * @return true if the last action was a read, false otherwise
     */
    private boolean getLastWasARead() {
        return lastWasARead;
    }

    /**
     * Set when the last action was a read.
     *
     * @param lastWasARead  true if the last action was a read, false otherwise
     */
    private void setLastWasARead (boolean lastWasARead) {
        this.lastWasARead = lastWasARead;
    }

    /**
     * Return if the last record read had been changed.
     *
     * @return true if the last record read had been changed, false otherwise
     */
    private boolean getLastRecordReadChanged () {
        return lastRecordReadChanged;
    }

    /**
     * Set if the last record read has been changed.
     *
     * @param lastRecordReadChanged  true if the last record read had been changed, false otherwise
     */
    private void setLastRecordReadChanged (boolean lastRecordReadChanged) {
        this.lastRecordReadChanged = lastRecordReadChanged;
    }

    /**
     * Return if the last record read had an active subfile.
     *
     * @return true if the last record read had an active subfile, false otherwise
     */
    private boolean getLastRecordReadActive () {
        return lastRecordReadActive;
    }

    /**
     * Set if the last record read had an active subfile.
     *
     * @param lastRecordReadActive  true if the last record read had an active subfile, false otherwise
     */
    private void setLastRecordReadActive (boolean lastRecordReadActive) {
        this.lastRecordReadActive = lastRecordReadActive;
    }

    /**
     * Return the subfile scroll control record for the last input read.
     *
     * @return the subfile scroll control record for the last input read
     */
    private String getSubfileScrollControlRecord() {
        return subfileScrollControlRecord;
    }

    /**
     * Set the subfile scroll control record for the last input read.
     *
     * @param subfileControlRecordName  the subfile scroll control record for the last input read
     */
    private void setSubfileScrollControlRecord (String subfileControlRecordName) {
        subfileScrollControlRecord = subfileControlRecordName;
    }

    // ---- DEVICE API -------------------------------------------------------

    /**
     * Set the string for the key that was pressed.
     *
     * @param termKey  the key string
     */
    private void setKeyPressedString (String termKey) {

    }

    /**
     * Return the number of display lines.
     *
     * @return the number of display lines
     */
    private int getDisplayLines() {
        return displayRows;
    }

    /**
     * Return the number of display columns.
     *
     * @return the number of display columns
     */
    private int getDisplayColumns() {
        return displayColumns;
    }

    /**
     * Return the cursor x location for this job.
     *
     * @return the cursor x location for this job
     */
    private int getCursorX() {
        return cursorx;
    }

    /**
     * Return the cursor y location for this job.
     *
     * @return the cursor y location for this job
     */
    private int getCursorY() {
        return cursory;
    }

    /**
     * Set the cursor y/x location for future reads.
     *
     * @param y  the y cursor location
     * @param x  the x cursor location
     */
    private void setCursorLocation(int y, int x) {
        cursorx = x;
        cursory = y;
    }

    // ---- DEVICE API -------------------------------------------------------

    /**
     * Return if this DDS controller is in trace mode.
     *
     * @return true if this DDS controller is in trace mode, false otherwise
     */
    public boolean isTrace() {
        return isTrace;
    }

    /**
     * Return the filename of the forms file.
     *
     * @return the filename of the forms file
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Return the job date.
     *
     * @return the job date
     */
    public Date getJobDate() {
        return jobDate;
    }

    public boolean readRecord (String formatName,
                               boolean[] indicators,
                               byte[] data,
                               int offset,
                               int len) {
        if (isTrace()) {
            trace("Called readRecord, format='" + formatName + "'");
        }
        ddsStatus.updateStatus(ERROR_OK);
        setSubfileScrollControlRecord(null);

        // If the active record table is dirty, we need to send it to the device before attempting
        // to fetch input from the user
        if (activeRecordTable.isDirty()) {
            if (isTrace()) {
                trace("The active record table has dirty bit set, sending to the display device...");
            }
            // Pending output is sent before input is taken, so the user sees every record written
            // since the last flush.
            activeRecordTable.setDirty(false);
            setLastWasARead(false);
            device_write();
        }

        // Find the active record in our screen device
        ActiveRecord ar = activeRecordTable.getActiveRecord(formatName);
        if (ar == null) {
            if (isTrace()) {
                trace("Could not find the record with format name='" + formatName + "', returning with error");
            }
            ddsStatus.updateStatus(ERROR_MISC);
            return false;
        }
        DisplayRecordObject dro = ar.getDisplayRecordObject();
        if (dro.getSubfileControlRecord() != null) {
            setSubfileScrollControlRecord(formatName);
        }
        boolean isRetainLock = ar.getRetainLockStatus();
        int terminationResult = 0;
        String keyString = "99";
        String subfileReturnCursorFieldName = null;
        int subfileReturnCursorFieldValue = -1;

        // If the last action was not a read, then read from the terminal
        if ( ! getLastWasARead()) {
            if (isTrace()) {
                trace("The last action was not a read, we need to read from the screen device...");
            }
            for (;;) {

                // Perform the device read operation
                terminationResult = device_read(isRetainLock);
                // The help key is consumed here and the read repeats, unless the record returns on
                // help or has a help indicator.
                if (terminationResult == TERMINATOR_HELP && ! ar.getReturnOnHelp() && ar.getHelpKeyIndicator() < 0) {
                    if (isTrace()) {
                        trace("The user pressed the help key");
                    }
                    if (terminationResult >= TERMINATOR_FK_BEGIN && terminationResult <= TERMINATOR_FK_END && ar.getHelpCommandKey()) {
                        if (ar.isFunctionKeyTerminator(terminationResult)) {
                            if (isTrace()) {
                                trace("Help command key terminator was pressed...");
                            }
                            break;
                        }
                    }
                    continue;
                }

                // If a page up or page down key was pressed, then perform a subfile scroll
                boolean isPageUp = terminationResult == TERMINATOR_PAGEUP && ! ar.getPageUpKeyIsTerminator();
                boolean isPageDown = terminationResult == TERMINATOR_PAGEDOWN && ! ar.getPageDownKeyIsTerminator();
                if (isPageUp || isPageDown) {
                    if (isTrace()) {
                        trace("Page up or page down was pressed, page up="+isPageUp+", page down="+isPageDown);
                    }

                    // Now, obtain the current subfile control information
                    String sflName = getSubfileScrollControlRecord();
                    DisplayRecordObject sflDro  = null;
                    if (sflName != null) {
                        ActiveRecord sfl = activeRecordTable.getActiveRecord(sflName);
                        if (sfl != null) {
                            sflDro = sfl.getDisplayRecordObject();
                        }
                    }

                    // If we have a subfile control record, then read the visible records, scroll and read again
                    if (sflDro != null) {
                        SubfileActiveRecordTable sart = getSubfileActiveRecordTable(sflDro.getSubfileControlRecord());
                        if (sart != null) {
                            if (isTrace()) {
                                trace("Found subfile control record for scrolling...");
                            }
                            int rc = readVisibleSubfileRecords(sart);
                            if (rc == ERROR_OK) {
                                if (isTrace()) {
                                    trace("Scrolling subfile records...");
                                }

                                // Scroll, and continue attempting a read
                                if (isPageUp) {
                                    pageUpAndDisplay(sart, -1);
                                }
                                else {
                                    pageDownAndDisplay(sart, -1);
                                }
                                // After scrolling, the device is read again. Page keys that are
                                // not declared terminators never reach the program.
                                continue;
                            }
                        }
                    }
                }

                // We will now break out of the read loop!
                break;
            }

            // See if there are any records with subfiles.  If yes, handle them
            String sflName = dro.getSubfileControlRecord();
            if (sflName != null) {
                if (isTrace()) {
                    trace("Active record has a subfile control record named '"+sflName+"'");
                }
                SubfileActiveRecordTable sart = getSubfileActiveRecordTable(sflName);
                if (sart != null) {
                    if (isTrace()) {
                        trace("Updating subfile records in subfile active record table");
                    }
                    readVisibleSubfileRecords(sart);

                    // Handle SFLCSRRRN keyword if present
                    String fm = dro.getSubfileReturnCursorRelativeRecordNumber();
                    if (fm != null) {
                        if (fm.length() > 1 && fm.charAt(0) == '&') {
                            subfileReturnCursorFieldName = fm.substring(1);
                            subfileReturnCursorFieldValue = getSubfileRelativeRecordNumber(sart,
                                                                                           getCursorX(),
                                                                                           getCursorY(),
                                                                                           getDisplayColumns());
                        }
                        if (isTrace()) {
                            trace("SFLCSRRRN keyword set, sflrelrec='"+subfileReturnCursorFieldValue
                                      +"', sflcsrfield='"+subfileReturnCursorFieldName+"'");
                        }
                    }
                }
            }

            // Don't read anymore until we get some output!
            setLastWasARead(true);
            lastReadResult = terminationResult;
        }
        else {

            // Use the last termination key for the current processing
            terminationResult = lastReadResult;
            if (isTrace()) {
                trace("The last action was a read, its termination result was: "+terminationResult);
            }
        }

        // We are going to process the record.  Attach the correct data and wipe out any set off indicators.
        ar.setDataPointer(data, offset, len);
        // Only indicators that the format declares as set-off are reset. All other caller
        // indicators keep their values.
        for (int i = 0; i< 100; i++) {
            if (dro.getSetOffIndicator(i)) {
                indicators[i] = false;
            }
        }

        // Determine if the termination key means that default values are to be used
        boolean isTerminal = false;
        int fieldIndicator;
        if (terminationResult >= TERMINATOR_FK_BEGIN && terminationResult <= TERMINATOR_FK_END) {
            // Function key N maps to bit N-1 of the command-attention mask. For example, F3 gives
            // 1<<2 = 4 and F24 gives 1<<23.
            isTerminal = ar.isCommandAttentionTerminator( (1<<(terminationResult-1)) );
        }
        else {
            switch (terminationResult) {
                case TERMINATOR_CLEAR:
                case TERMINATOR_PRINT:
                case TERMINATOR_HELP:
                case TERMINATOR_HOME:
                    isTerminal = true;
                    break;
                default:
                    break;
            }
        }
        List displayFields = ar.getDisplayFieldObjects();
        HashMap activeFields = ar.getActiveFields();
        int idx = 0;
        while (displayFields != null && idx<displayFields.size()) {
            Object name = displayFields.get(idx++);
            if (name == null) {
                break;
            }
            ActiveField af = (ActiveField)activeFields.get(name);
            if (af.isInputCapable()) {
                int line;
                int column;
                boolean fldChanged = false;
                line = af.getLine();
                column = af.getColumn();
                fieldIndicator = af.getChangeIndicator();
                if (getFieldChanged(line, column)) {
                    fldChanged = true;
                    if (fieldIndicator > 0) {
                        indicators[fieldIndicator] = true;
                    }
                }
                fieldIndicator = af.getBlanksIndicator();
                if (fieldIndicator > 0 && getFieldIsBlanks(line, column)) {
                    indicators[fieldIndicator] = true;
                }
                // Command-attention keys and CLEAR/PRINT/HELP/HOME return default field values
                // instead of typed input.
                if ( ! isTerminal) {
                    String newValue = getFieldValue(line, column);
                    if (newValue != null) {
                        af.setValue(newValue);
                    }
                }
                else {
                    String defValue = getDefaultFieldValue(line, column);
                    if (defValue != null) {
                        af.setValue(defValue);
                    }
                }
                if (fldChanged) {
                    ar.setRecordChanged(true);
                }
            }
        }

        // Turn on the response indicators for the termination key
        boolean isCommandKey = false;
        if (terminationResult > TERMINATOR_NONE) {
            fieldIndicator = -1;
            if (terminationResult <= TERMINATOR_FK_END) {
                isCommandKey = true;
                fieldIndicator = ar.getFunctionKeyIndicator(terminationResult);
                // The key string for F1 through F24 is the key number. For example, F12 gives
                // "12". Named keys use fixed two-digit codes, and ENTER gives "00".
                keyString = String.valueOf(terminationResult);
            }
            else {
                switch (terminationResult) {
                    case TERMINATOR_CLEAR:
                        isCommandKey = true;
                        fieldIndicator = ar.getClearKeyIndicator();
                        keyString = "94";
                        break;
                    case TERMINATOR_HELP:
                        isCommandKey = true;
                        fieldIndicator = ar.getHelpKeyIndicator();
                        keyString = "93";
                        break;
                    case TERMINATOR_HOME:
                        isCommandKey = true;
                        fieldIndicator = ar.getHomeKeyIndicator();
                        keyString = "95";
                        break;
                    case TERMINATOR_PAGEUP:
                        isCommandKey = true;
                        fieldIndicator = ar.getPageUpKeyIndicator();
                        keyString = "91";
                        break;
                    case TERMINATOR_PAGEDOWN:
                        isCommandKey = true;
                        fieldIndicator = ar.getPageDownKeyIndicator();
                        keyString = "90";
                        break;
                    case TERMINATOR_PRINT:
                        isCommandKey = true;
                        fieldIndicator = ar.getPrintKeyIndicator();
                        keyString = "92";
                        break;
                    case TERMINATOR_MNUCNL:
                        fieldIndicator = ar.getMenuCancelIndicator();
                        break;
                    case TERMINATOR_ENTER:
                        keyString = "00";
                        break;
                    default:
                        break;
                }
            }
            if (fieldIndicator > 0) {
                if (isTrace) {
                    trace("Setting response indicator: "+fieldIndicator);
                }
                indicators[fieldIndicator] = true;
            }
            if (terminationResult == TERMINATOR_HELP) {
                fieldIndicator = ar.getHelpReturnIndicator();
                if (fieldIndicator > 0) {
                    if (isTrace) {
                        trace("Setting response indicator for HELP terminator:  "+fieldIndicator);
                    }
                    indicators[fieldIndicator] = true;
                }
            }
            if (isCommandKey) {
                fieldIndicator = ar.getNotifyOnValidCommandKeyIndicator();
                if (fieldIndicator > 0) {
                    if (isTrace) {
                        trace("Setting response indicator for notify on valid command key:  "+fieldIndicator);
                    }
                    indicators[fieldIndicator] = true;
                }
            }
        }

        // Perform any RTNCSRLOC handling if needed
        int x = getCursorX()+1;
        // The cursor is stored 0-based. RTNCSRLOC values are reported 1-based.
        int y = getCursorY()+1;
        if (isTrace()) {
            trace("cursorx="+x+", cursory="+y);
        }
        String[] fields = dro.getReturnCursorLocation();
        if (fields != null) {
            if (isTrace()) {
                trace("RTNCSRLOC keyword set");
            }
            handleReturnCursorLocation(ar, fields, y, x);
        }

        // Unlock the screen as specified
        if (ar.getUnlockErase() || ar.getUnlockMDTOFF()) {
            if (isTrace()) {
                trace("Unlock after read attribute was set, unlocking keyboard");
            }
            unlockKeyboard();
        }

        // Make the key string available
        setKeyPressedString(keyString);

        // If we are to update the subfile relative record number in a field, then do that now
        if (subfileReturnCursorFieldValue > 0 && subfileReturnCursorFieldName != null) {
            if (isTrace()) {
                trace("Updating active record field with subfile relative record number...");
            }
            ar.setSubfileRelativeRecordNumberInField(subfileReturnCursorFieldName, subfileReturnCursorFieldValue);
        }

        // See if the user has modified the record
        boolean activeRecordChanged = ar.getRecordChanged();
        setLastRecordReadChanged(activeRecordChanged);
        setLastRecordReadActive(true);
        if (isTrace()) {
            trace("Returning from readRecord with no error (activeRecordChanged="+activeRecordChanged+")");
        }
        ddsStatus.updateStatus(ERROR_OK);
        return true;
    }

    /**
     * Write a DDS record to the screen device.
     *
     * @param formatName    the format name of the record being written
     * @param indicators    the indicators to use
     * @param startingLine  the 1-based starting line number for the output
     * @param data          the data buffer to use
     * @param offset        the offset within the data buffer to start reading data
     * @param len           the length of data to write
     * @return true if the write was successful, false otherwise
     */
    public boolean writeRecord (String formatName,
                                boolean[] indicators,
                                int startingLine,
                                byte[] data,
                                int offset,
                                int len) {
        if (isTrace()) {
            trace("Called writeRecord, format='" + formatName + "'");
        }
        String displayMode = displaySizeConditionName;

        // Find the current format by the given formatName
        DisplayRecordObject dro = loadDisplayRecordObject(formatName);
        if (dro == null) {
            if (isTrace()) {
                trace("Could not load the record with format name='" + formatName + "', returning with error");
            }
            ddsStatus.updateStatus(ERROR_MISC);
            return false;
        }

        // See if there is an active change for display size
        ConditionedProperty[] cps = dro.getDisplayMode(indicators, displayMode);
        if (cps != null) {
            String displayModeCandidate = (String)cps[0].getFirstProperty();
            // A change of display size clears the whole screen first, because records laid out for
            // the old size cannot stay.
            if (displayModeCandidate != null && ! displayModeCandidate.equalsIgnoreCase(displayMode)) {
                displayMode = displayModeCandidate;
                displaySizeConditionName = displayMode;
                clear();
            }
        }
        if (isTrace()) {
            trace("displayMode='" + displayMode + "', displaySizeConditionName='" + displaySizeConditionName + "'");
        }

        // Perform subfile control record processing
        int startLine = dro.getStartingLineNumber();
        int linesOccupied;
        SubfileActiveRecordTable subfileTable = null;
        boolean isSFLDSP = false;
        String sflRecordName = dro.getSubfileControlRecord();
        if (sflRecordName != null) {
            if (isTrace()) {
                trace("This record is a subfile control record, the subfile record format = '" + sflRecordName + "'");
            }
            boolean doDisplay = false;
            subfileTable = getSubfileActiveRecordTable(sflRecordName);
            if (subfileTable == null
                && (dro.getSubfileInitialize(indicators, displayMode) != null || dro.getSubfileClear(indicators, displayMode) != null)) {
                subfileTable = getSubfileActiveRecordTable(sflRecordName, dro.getSubfilePage(), dro.getSubfileSize(), true);
            }
            if (subfileTable == null) {
                if (isTrace()) {
                    trace("Could not retrieve subfile table for record, returning with error");
                }
                ddsStatus.updateStatus(ERROR_MISC);
                return false;
            }
            if (dro.getSubfileInitialize(indicators, displayMode) != null) {
                boolean isSFLRNA = dro.getSubfileRecordsNotActive();
                if (isTrace()) {
                    trace("Subfile initialize keyword encountered, SFLRNA=" + isSFLRNA);
                }
                subfileTable.clearRecords();

                // Fill the subfile with empty records
                int sflsiz = dro.getSubfileSize();
                // Subfile initialize pre-fills every record number up to the subfile size with
                // empty records. Any write status other than OK or "max reached" aborts the
                // control record write.
                for (int sfrn = 1; sfrn <= sflsiz; sfrn++) {
                    writeSubfileRecord(sflRecordName, new boolean[100], sfrn, null, 0, 0, isSFLRNA);
                    int rc = ddsStatus.getStatusCode();
                    if (rc != ERROR_OK && rc != WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED) {
                        return false;
                    }
                }
                doDisplay = true;
            }
            else if (dro.getSubfileDelete(indicators, displayMode) != null) {
                if (isTrace()) {
                    trace("Subfile delete keyword encountered");
                }
                subfileTable.clearRecords();
                removeSubfileActiveRecordTable(sflRecordName);
            }
            else if (dro.getSubfileClear(indicators, displayMode) != null) {
                if (isTrace()) {
                    trace("Subfile clear keyword encountered");
                }
                subfileTable.clearRecords();
            }
            else {
                doDisplay = true;
            }
            boolean isSFLDSPCTL = dro.getSubfileDisplayControl(indicators, displayMode) != null;
            isSFLDSP = doDisplay && dro.getSubfileDisplay(indicators, displayMode) != null;
            // If neither the control record nor the subfile is to be displayed, nothing is drawn.
            if (! isSFLDSPCTL && ! isSFLDSP) {
                ddsStatus.updateStatus(ERROR_OK);
                if (isTrace()) {
                    trace("Returning successful");
                }
                return true;
            }
            if (isTrace()) {
                trace("SFLDSPCTL=" + isSFLDSPCTL + ", SFLDSP=" + isSFLDSP);
            }

            // A starting line of -2 means that the caller supplies the starting line
            startLine = dro.getStartingLineNumber();
            // A starting line of -2 means the caller supplies it. A non-positive caller value
            // becomes line 1.
            if (startLine == -2) {
                startLine = startingLine;
                if (startLine <= 0) {
                    startLine = 1;
                }
            }
            int ll[] = getLinesOccupied(dro, indicators, displayMode, getDisplayColumns());
            linesOccupied = 0;
            if (ll != null) {
                if (startLine <= 0) {
                    startLine = ll[0];
                }
                linesOccupied = 1+ll[1]-ll[0];
            }
            // The control record reserves at least as many lines as its subfile occupies.
            int subfileLines = getLinesOccupied(subfileTable, getDisplayColumns());
            if (subfileLines > linesOccupied) {
                linesOccupied = subfileLines;
            }
            if (! isSFLDSPCTL) {
                ddsStatus.updateStatus(ERROR_OK);
                if (isTrace()) {
                    trace("Returning successful");
                }
                return true;
            }
            if (isTrace()) {
                trace("Has SFLDSPCTL keyword, writing control record...");
            }
        }
        else {

            // A starting line of -2 means that the caller supplies the starting line
            startLine = dro.getStartingLineNumber();
            if (startLine == -2) {
                startLine = startingLine;
                if (startLine <= 0) {
                    startLine = 1;
                }
            }
            int ll[] = getLinesOccupied(dro, indicators, displayMode, getDisplayColumns());
            linesOccupied = 0;
            if (ll != null) {
                if (startLine <= 0) {
                    startLine = ll[0];
                }
                linesOccupied = 1+ll[1]-ll[0];
            }
        }

        // If there is no content at this point in time, then the starting line number is 0
        if (linesOccupied == 0) {
            startLine = 0;
        }

        // Final sanity check for starting line
        if (startLine < 0) {
            startLine = 0;
        }
        if (isTrace()) {
            trace("startLine="+startLine+", linesOccupied="+linesOccupied);
        }

        // Remove all conflicting records from the screen
        List activeRecords = activeRecordTable.getRecordsInScreenOrder();
        List activeRecordsChrono = activeRecordTable.getRecordsInChronologicalOrder();
        boolean forceWrite = false;
        cps = dro.getForceFlushAfterWrite(indicators, displayMode);
        if (cps != null) {
            forceWrite = true;
        }
        boolean doInvite = false;
        cps = dro.getInvite(indicators, displayMode);
        if (cps != null) {
            doInvite = true;
        }
        int overlayInsert = -1;
        boolean doOverlay = false;
        boolean doClear = false;
        boolean doClearEnd = false;
        boolean doClearAll = false;
        boolean isCLRLINES;
        int CLRLINES = -1;
        cps = dro.getOverlay(indicators, displayMode);
        if (cps != null) {
            doOverlay = true;
        }
        boolean doUnsolicited = dro.getPutWithExplicitOverride(indicators, displayMode) != null;
        if (isTrace()) {
            trace("FRCDTA="+forceWrite+", INVITE="+doInvite+", OVERLAY="+doOverlay+", PUTOVR="+doUnsolicited);
        }
        String clearLines = dro.getClearLinesAttribute();
        if (clearLines != null) {
            isCLRLINES = true;
            if ("*NO".equalsIgnoreCase(clearLines)) {
                doClear = true;
            }
            else if ("*END".equalsIgnoreCase(clearLines)) {
                doClearEnd = true;
            }
            else if ("*ALL".equalsIgnoreCase(clearLines)) {
                doClearAll = true;
            }
        }
        else {
            CLRLINES = dro.getClearLinesNumber();
            isCLRLINES = CLRLINES > 0;
        }

        // Override with PUTOVR if necessary
        if (! doOverlay && doUnsolicited) {
            doOverlay = true;
        }

        // Do CLRLINES override if necessary
        if (! doOverlay && isCLRLINES) {
            doOverlay = true;
        }
        if (isTrace()) {
            trace("FRCDTA="+forceWrite+", INVITE="+doInvite+", OVERLAY="+doOverlay+", PUTOVR="+doUnsolicited+", CLRL="+isCLRLINES+(isCLRLINES?" (attr="+clearLines+", number="+CLRLINES+")":"")+", isOverlay? "+doOverlay);
        }
        int deIdx = -1;
        int counter = 0;

        // Establish the last line for the new record being displayed
        int lastLine = startLine+linesOccupied-1;

        // Establish the record name of the record to be displayed
        String newName = dro.getName();

        // Check for an overlay due to an ERRMSG if necessary
        if ( ! doOverlay && activeRecordsChrono != null) {
            // Rewriting the most recent record when it carries an active ERRMSG overlays it
            // instead of clearing the screen.
            int lastIdx = activeRecordsChrono.size()-1;
            if (lastIdx >= 0) {
                ActiveRecord lastAR = (ActiveRecord)activeRecordsChrono.get(lastIdx);
                if (newName.equalsIgnoreCase(lastAR.getName())) {
                    doOverlay = lastAR.checkForERRMSG(indicators, displayMode);
                    if (doOverlay && isTrace()) {
                        trace("Found ERRMSG in last active record, forcing isOverlay to true");
                    }
                }
            }
        }

        // Determine the records to be erased if we are overlaying records, if so then add them to eraseList
        List eraseList = null;
        if (doOverlay) {
            cps = dro.getEraseRecordsFromDisplay(indicators, displayMode);
            if (cps != null) {
                String[] items = (String[])cps[0].getProperty(0);
                if (items != null) {
                    eraseList = new ArrayList();
                    for (int i=0; i<items.length; i++) {
                        String recordName = items[i];
                        eraseList.add(recordName);
                        if (isTrace()) {
                            trace("Adding record '"+recordName+"' to ERASE list");
                        }
                    }
                }
            }
        }

        // Look through records sorted by screen position
        if (isTrace()) {
            trace("Looping through records in active record table...");
        }
        ActiveRecord displayedAR = null;
        boolean isClearing = false;
        while (activeRecords != null && counter<activeRecords.size()) {
            ActiveRecord ar = (ActiveRecord)activeRecords.get(counter);
            String oldName = ar.getName();
            int el = ar.getEndLine();
            int sl = ar.getStartLine();
            if (isTrace()) {
                trace("Active record "+counter+"='"+oldName+"', startLine="+sl+", endLine="+el);
            }

            // CLRL handling, but only if *NO was not specified as the attribute.  Without an overlay, all records go.
            if ((isCLRLINES && ! doClear) || ! doOverlay) {
                if (doClearAll || ! doOverlay) {
                    if (isTrace()) {
                        trace("Performing CLRL(*ALL), removing active record '"+oldName+"'");
                    }
                    String sfl = ar.getDisplayRecordObject().getSubfileControlRecord();
                    if (sfl != null) {
                        SubfileActiveRecordTable sart = getSubfileActiveRecordTable(sfl);
                        if (sart != null) {
                            sart.clearRecords();
                            removeSubfileActiveRecordTable(sfl);
                        }
                    }
                    ar.deallocateAllActiveFields();
                    activeRecords.remove(counter);
                    activeRecordsChrono.remove(ar);
                    continue;
                }
                if (CLRLINES > 0) {
                    // CLRL(n) clears n lines from the start line. Start 5 with n 3 clears lines 5
                    // through 7.
                    int clearEnd = startLine+CLRLINES-1;
                    if (overlaps(sl, el, startLine, clearEnd)) {
                        if (isTrace()) {
                            trace("Performing CLRL("+CLRLINES+"), removing active record '"+oldName+"'");
                        }
                        String sfl = ar.getDisplayRecordObject().getSubfileControlRecord();
                        if (sfl != null) {
                            SubfileActiveRecordTable sart = getSubfileActiveRecordTable(sfl);
                            if (sart != null) {
                                sart.clearRecords();
                                removeSubfileActiveRecordTable(sfl);
                            }
                        }
                        clear(ar, startLine, clearEnd);
                        activeRecords.remove(counter);
                        activeRecordsChrono.remove(ar);
                        continue;
                    }
                }
                else if (doClearEnd) {
                    if (! isClearing && ar.getEndLine() >= startLine) {
                        isClearing = true;
                    }
                    if (isClearing) {
                        if (isTrace()) {
                            trace("Performing CLRL(*END), removing active record '"+oldName+"'");
                        }
                        String sfl = ar.getDisplayRecordObject().getSubfileControlRecord();
                        if (sfl != null) {
                            SubfileActiveRecordTable sart = getSubfileActiveRecordTable(sfl);
                            if (sart != null) {
                                sart.clearRecords();
                                removeSubfileActiveRecordTable(sfl);
                            }
                        }
                        clearToEnd(ar, startLine);
                        activeRecords.remove(counter);
                        activeRecordsChrono.remove(ar);
                        continue;
                    }
                }
            }

            // Remove all records that are to be wiped out via the ERASE keyword
            if (eraseList != null && eraseList.contains(oldName)) {
                if (isTrace()) {
                    trace("Performing ERASE on record '"+oldName+"'");
                }
                DisplayRecordObject ardri = ar.getDisplayRecordObject();
                String sfl = ardri.getSubfileControlRecord();
                if (sfl != null) {
                    SubfileActiveRecordTable sart = getSubfileActiveRecordTable(sfl);
                    if (sart != null) {
                        sart.clearRecords();
                        removeSubfileActiveRecordTable(sfl);
                    }
                }
                ar.deallocateAllActiveFields();
                activeRecords.remove(counter);
                activeRecordsChrono.remove(ar);
                continue;
            }

            // If no conflict exists, then try the next record
            if (startLine > el) {
                counter++;
                overlayInsert = counter;
                if (isTrace()) {
                    trace("The record to be written does not overlap record '"+oldName+"'");
                }
                continue;
            }
            if (lastLine < sl) {
                counter++;
                if (isTrace()) {
                    trace("The record to be written does not overlap record '"+oldName+"'");
                }
                continue;
            }
            if (isTrace()) {
                trace("The record to be written overlaps active record '"+oldName+"'");
            }

            // See if the new record should overlay a previous instance of the same record but only if the new
            // record occupies the same screen space as before.  If yes, then this is the exact same record that
            // we can replace
            overlayInsert = counter;
            // The same format at the same start line under overlay is updated in place rather than
            // removed and recreated.
            if (newName.equalsIgnoreCase(oldName) && doOverlay && startLine == sl) {
                displayedAR = ar;
                deIdx = overlayInsert;
                counter++;
                if (isTrace()) {
                    trace("The record to be overlayed is the same record as '"+oldName+"' and is in the same screen position");
                }
                continue;
            }

            // Unless CLRL(*NO) was specified, clear the overlapped record
            if (! doClear) {
                // A CLRL record without input fields loses only the overlapped lines. Any other
                // overlapped record loses all its fields.
                if (ar.getHasCLRLAndNoInputCapableFields()) {
                    if (isTrace()) {
                        trace("Active record '"+oldName+"' has CLRL and no input capable fields, clearing...");
                    }
                    DisplayRecordObject ardro = ar.getDisplayRecordObject();
                    String sfl = ardro.getSubfileControlRecord();
                    if (sfl != null) {
                        SubfileActiveRecordTable sart = getSubfileActiveRecordTable(sfl);
                        if (sart != null) {
                            sart.clearRecords();
                            removeSubfileActiveRecordTable(sfl);
                        }
                    }
                    clear(ar, startLine, lastLine);
                }
                else {
                    if (isTrace()) {
                        trace("Active record '"+oldName+"' has CLRL and input capable fields, clearing...");
                    }
                    DisplayRecordObject ardri = ar.getDisplayRecordObject();
                    String sfl = ardri.getSubfileControlRecord();
                    if (sfl != null) {
                        SubfileActiveRecordTable sart = getSubfileActiveRecordTable(sfl);
                        if (sart != null) {
                            sart.clearRecords();
                            removeSubfileActiveRecordTable(sfl);
                        }
                    }
                    ar.deallocateAllActiveFields();
                }
                setCursorLocation(0, 0);
            }

            // Remove the old record
            if (isTrace()) {
                trace("Removing record '"+oldName+"' from active record table");
            }
            activeRecords.remove(counter);
            activeRecordsChrono.remove(ar);
        }

        // This record should be displayed because it did not overlay some other record
        if (overlayInsert < 0 || deIdx < 0) {
            if (isTrace()) {
                trace("Adding record '"+formatName+"' to active record table");
            }

            // Add a new record, and do a full screen clear if necessary
            if (! doOverlay || (isCLRLINES && doClearAll)) {
                if (isTrace()) {
                    trace("Clearing screen device");
                }
                device_clear();
            }
            displayedAR = new ActiveRecord(displayFileObject, dro, indicators, startLine, lastLine);
            // Insert at the computed screen position, or append when it lies past the end.
            if (overlayInsert >= 0 && overlayInsert < activeRecords.size()) {
                activeRecords.add(overlayInsert, displayedAR);
            }
            else {
                activeRecords.add(displayedAR);
            }
            activeRecordsChrono.add(displayedAR);
        }

        if (displayedAR != null) {
            boolean removeWindows = dro.getRemoveExistingWindowsBeforeDisplay(indicators, displayMode) != null;

            // Erase input fields and turn off MDTs in other records if necessary
            if (doOverlay) {
                boolean eraseinpSwitch = false;
                String _ERASEINPARG = null;
                boolean fieldUnprSwitch = false;
                String _FIELDUNPRARG = null;

                // Determine what input fields will be erased from other records, if any
                cps = dro.getEraseInputFieldsFromDisplay(indicators, displayMode);
                if (cps != null) {
                    try {
                        _ERASEINPARG = (String)cps[0].getProperty(0);
                    }
                    catch (Exception ignore) { }
                    // ERASEINP with no argument or *MDTON erases only modified fields. Other
                    // arguments still trigger erasing with the switch off.
                    if (_ERASEINPARG == null || "*MDTON".equalsIgnoreCase(_ERASEINPARG)) {
                        eraseinpSwitch = true;
                    }
                }

                // Turn off MDTs if necessary
                cps = dro.getModifiedDataTagsOffForInputFieldsOnDisplay(indicators, displayMode);
                if (cps != null) {
                    try {
                        _FIELDUNPRARG = (String)cps[0].getProperty(0);
                    }
                    catch (Exception ignore) { }
                    if (_FIELDUNPRARG == null || "*UNPR".equalsIgnoreCase(_FIELDUNPRARG)) {
                        fieldUnprSwitch = true;
                    }
                }
                if (_ERASEINPARG != null || eraseinpSwitch || _FIELDUNPRARG != null || fieldUnprSwitch || removeWindows) {
                    for (int i = 0; i<activeRecordsChrono.size(); i++) {
                        ActiveRecord r = (ActiveRecord)activeRecordsChrono.get(i);
                        // Erase and MDT-off handling applies only to the other records, never to
                        // the one just written.
                        if (r == displayedAR) {
                            continue;
                        }
                        if (_ERASEINPARG != null || eraseinpSwitch) {
                            if (isTrace()) {
                                trace("ERASEINP specified, erasing unprotected input fields from record '"+r.getName()+"'");
                            }
                            r.eraseUnprotectedInputCapableFields(eraseinpSwitch);
                        }
                        if (_FIELDUNPRARG != null || fieldUnprSwitch) {
                            if (isTrace()) {
                                trace("MDTOFF specified, turning off MDT for unprotected input fields in record '"+r.getName()+"'");
                            }
                            r.turnOffMDTForInputCapableFields(fieldUnprSwitch);
                        }
                    }
                }
            }
            displayedAR.initializeAndUpdate(indicators,
                                            displayMode,
                                            getDisplayColumns(),
                                            deIdx >= 0,
                                            doUnsolicited,
                                            data,
                                            offset,
                                            len,
                                            false,
                                            zeroChar,
                                            decimalSep);
            setCursorLocation(displayedAR);

            // Remember a CLRL record without input-capable fields so that it is cleared when overlapped later
            if (isCLRLINES && ! displayedAR.getRecordContainsInputCapableFields()) {
                displayedAR.setHasCLRLAndNoInputCapableFields(true);
            }
        }

        // Force a write to the device if requested, otherwise mark the table dirty
        if (! forceWrite && ! doInvite) {
            if (isTrace()) {
                trace("Setting active record table dirty bit");
            }
            activeRecordTable.setDirty(true);
        }
        else {
            if (isTrace()) {
                trace("Forcing a flush to the screen device, forceFlush="+forceWrite+", invite="+doInvite);
            }
            activeRecordTable.setDirty(false);
            setLastWasARead(false);
            device_write();
        }

        // Handle any subfile support for this record if necessary
        if (isSFLDSP) {
            if (isTrace()) {
                trace("Has SFLDSP keyword, displaying subfile...");
            }

            // See which subfile record number we should display
            int sfrn = 1;
            boolean isCursor = false;
            boolean isTop = false;
            DisplayFieldObject[] dfos = dro.getFields();
            if (dfos != null) {
                for (int i = 0; i<dfos.length; i++) {
                    DisplayFieldObject f = dfos[i];
                    if (f.getIsSubfileRecordNumberField()) {
                        isCursor = f.getSubfileRecordNumberIsCursor();
                        isTop = f.getSubfileRecordNumberIsTop();
                        sfrn = ActiveField.getIntegerFieldValue(f, data, offset, len);
                        if (isTrace()) {
                            trace("Subfile record number field value="+sfrn+", is cursor? "+isCursor+", is top? "+isTop);
                        }
                        break;
                    }
                }
            }

            // Set the subfile record number to display as the top record
            int top = sfrn;
            int sflpag = subfileTable.getSubfilePage();
            if (! isTop && sflpag != 0) {
                // Without a top-record field, round the record number down to the first record of
                // its page. With sfrn=23 and sflpag=10 this gives ((22/10)*10)+1 = 21. A page size
                // of 0 is skipped so the division cannot fail.
                top = (((sfrn-1)/sflpag)*sflpag)+1;
            }
            if (isTrace()) {
                trace("Start record="+top);
            }

            // Initialize and update the screen
            initializeAndUpdateSubfileTable(subfileTable, top);
            if (isCursor) {
                setSubfileCursor(subfileTable, sfrn);
            }
        }
        ddsStatus.updateStatus(ERROR_OK);
        if (isTrace()) {
            trace("Returning successful");
        }
        return true;
    }

    /**
     * Read a subfile record from the screen device.
     *
     * @param formatName        the format name of the record being read
     * @param indicators        the indicators to use
     * @param recordNumber      the 1-based record number to read from the subfile
     * @param data              the data buffer to use
     * @param offset            the offset within the data buffer to start reading data
     * @param len               the length of data to read
     * @param isReadNextChanged true if this call should retrieve the *next* changed subfile record, false otherwise
     * @return true if the read was successful
     */
    public boolean readSubfileRecord (String formatName,
                                      boolean[] indicators,
                                      long recordNumber,
                                      byte[] data,
                                      int offset,
                                      int len,
                                      boolean isReadNextChanged) {
        if (isTrace()) {
            trace("Called readSubfileRecord, format="+formatName+", is readNextModified? "+isReadNextChanged);
        }

        // Load the corresponding subfile active record table
        SubfileActiveRecordTable sart = getSubfileActiveRecordTable(formatName);
        if (sart == null) {
            if (isTrace()) {
                trace("Unable to obtain subfile table for format, returning with error");
            }
            ddsStatus.updateStatus(ERROR_MISC);
            return false;
        }
        int rc = 0;
        ActiveRecord ar;
        for (;;) {
            ar = sart.getRecord(recordNumber);
            if (ar == null) {
                if (isReadNextChanged) {
                    rc = DDSController.ERROR_READ_NEXT_SUBFILE_RECORD_DOES_NOT_EXIST;
                }
                else {
                    rc = DDSController.ERROR_READ_SUBFILE_RECORD_DOES_NOT_EXIST;
                }
                break;
            }
            rc = ar.readSubfile(indicators, data, offset, len);
            // In read-next-changed mode, the loop steps through record numbers until a changed
            // record, an error, or the end of the subfile is found.
            if (! isReadNextChanged || rc < 0 || ar.getRecordChanged()) {
                break;
            }
            recordNumber++;
        }
        if (ar != null && rc == ERROR_OK) {
            setLastRecordReadActive(ar.getSubfileActive());
            setLastRecordReadChanged(ar.getRecordChanged());
            // The record number saved is the one actually read, which may be past the requested
            // number.
            setLastSubfileRecordRead(recordNumber);
        }
        ddsStatus.updateStatus(rc);
        boolean isSuccess = rc == ERROR_OK
                            || rc == WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED
                            || rc == WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW;
        if (isTrace()) {
            trace("Returning "+(isSuccess?"successful":"unsuccessful"));
        }
        return isSuccess;
    }

    /**
     * Write a subfile record to the screen device.
     *
     * @param formatName   the format name of the record being written
     * @param indicators   the indicators to use
     * @param recordNumber the 1-based record number to use in the subfile
     * @param data         the data buffer to use
     * @param offset       the offset within the data buffer to start reading data
     * @param len          the length of data to write
     * @return true if the write was successful (either without error, without error but because the subfile has reached its maximum, or without error but because the subfile has overflown), false otherwise
     */
    public boolean writeSubfileRecord (String formatName,
                                       boolean[] indicators,
                                       long recordNumber,
                                       byte[] data,
                                       int offset,
                                       int len) {
        return writeSubfileRecord(formatName, indicators, recordNumber, data, offset, len, false);
    }

    /**
     * Write a subfile record to the screen device.
     *
     * @param formatName                the format name of the record being written
     * @param indicators                the indicators to use
     * @param recordNumber              the 1-based record number to use in the subfile
     * @param data                      the data buffer to use
     * @param offset                    the offset within the data buffer to start reading data
     * @param len                       the length of data to write
     * @param doSubfileRecordsNotActive true if the subfile record should not be active, false otherwise
     * @return true if the write was successful (either without error, without error but because the subfile has reached its maximum, or without error but because the subfile has overflown), false otherwise
     */
    public boolean writeSubfileRecord (String formatName,
                                       boolean[] indicators,
                                       long recordNumber,
                                       byte[] data,
                                       int offset,
                                       int len,
                                       boolean doSubfileRecordsNotActive) {
        if (isTrace()) {
            trace("Called writeSubfileRecord, format="+formatName+", sflrna?"+doSubfileRecordsNotActive);
        }
        // Find the current format by the given formatName
        DisplayRecordObject dro = loadDisplayRecordObject(formatName);
        if (dro == null) {
            if (isTrace()) {
                trace("Could not load the record with format name='" + formatName + "', returning with error");
            }
            ddsStatus.updateStatus(ERROR_MISC);
            return false;
        }
        if ( ! dro.getSubfileRecord()) {
            if (isTrace()) {
                trace("The record is not a subfile record, returning with error.");
            }
            ddsStatus.updateStatus(ERROR_MISC);
            return false;
        }

        // Obtain the control record object if possible
        DisplayRecordObject control = loadDisplayRecordObject(dro.getSubfileControlRecord());
        int sflpag = -1;
        int sfspag = -1;
        if (control != null) {
            sflpag = control.getSubfilePage();
            sfspag = control.getSubfileSize();
        }

        // Obtain the subfile table, and if necessary, create it
        SubfileActiveRecordTable sart = getSubfileActiveRecordTable(dro.getName(), sflpag, sfspag, true);
        if (sart == null) {
            if (isTrace()) {
                trace("Could not find the subfile table associated with the record format");
            }
            ddsStatus.updateStatus(ERROR_MISC);
            return false;
        }
        String displaySizeCondition = displaySizeConditionName;

        // Determine the lines occupied by the record
        int startLine = dro.getStartingLineNumber();
        // Subfile records ignore a caller-supplied starting line, and -2 becomes line 1.
        // initializeAndUpdateSubfileTable repositions them when displayed.
        if (startLine == -2) {
            startLine = 1;
        }
        int ll[] = getLinesOccupied(dro, indicators, displaySizeCondition, getDisplayColumns());
        int linesOccupied = 0;
        int lastLine = startLine;
        if (ll != null) {
            if (startLine <= 0) {
                startLine = 1;
            }
            lastLine = ll[1];
            linesOccupied = 1+ll[1]-ll[0];
        }
        if (linesOccupied == 0) {
            startLine = 0;
        }
        if (startLine < 0) {
            startLine = 0;
        }
        if (lastLine < 0) {
            lastLine = startLine;
        }
        ActiveRecord ar = new ActiveRecord(displayFileObject, dro, indicators, startLine, lastLine);
        ar.setSubfileInformation(recordNumber, indicators, displaySizeCondition, data, offset, len, doSubfileRecordsNotActive);
        int rc = addRecordToSubfileTable(sart, ar, false);
        if (rc == ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS) {
            ddsStatus.updateStatus(rc);
            return false;
        }
        sart.setDirty(true);
        ddsStatus.updateStatus(rc);
        boolean isSuccess = rc == ERROR_OK
                            || rc == WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED
                            || rc == WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW;
        if (isTrace()) {
            trace("Returning "+(isSuccess?"successful":"unsuccessful"));
        }
        return isSuccess;
    }

    /**
     * Rewrite a subfile record to the screen device.
     *
     * @param formatName   the format name of the record being written
     * @param indicators   the indicators to use
     * @param recordNumber the 1-based record number to use in the subfile
     * @param data         the data buffer to use
     * @param offset       the offset within the data buffer to start reading data
     * @param len          the length of data to write
     * @return true if the rewrite was successful, false if the existing record to rewrite does not exist
     */
    public boolean rewriteSubfileRecord (String formatName,
                                         boolean[] indicators,
                                         long recordNumber,
                                         byte[] data,
                                         int offset,
                                         int len) {
        if (isTrace()) {
            trace("Called rewriteSubfileRecord, format="+formatName+", recordNumber="+recordNumber);
        }
        // Load the subfile that is associated with the form record
        SubfileActiveRecordTable sart = getSubfileActiveRecordTable(formatName);
        if (sart == null) {
            if (isTrace()) {
                trace("Unable to obtain subfile table for format, returning with error");
            }
            ddsStatus.updateStatus(ERROR_MISC);
            return false;
        }
        int rc = ERROR_OK;

        // Obtain the active record for the record number given
        ActiveRecord ar = sart.getRecord(recordNumber);
        // Only an existing, active record can be rewritten. Records created inactive by subfile
        // initialize cannot be rewritten.
        if (ar == null || ar.getSubfileActive() == false) {
            rc = ERROR_REWRITE_SUBFILE_RECORD_DOES_NOT_EXIST;
        }
        else {
            ar.setSubfileInformation(recordNumber, indicators, displaySizeConditionName, data, offset, len, false);
            sart.setDirty(true);
        }
        ddsStatus.updateStatus(rc);
        boolean isSuccess = rc == ERROR_OK
                            || rc == WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED
                            || rc == WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW;
        if (isTrace()) {
            trace("Returning "+(isSuccess?"successful":"unsuccessful"));
        }
        return isSuccess;
    }

    /**
     * Perform a window scroll operation.
     *
     * @param startingLine  the starting line for the scroll region
     * @param endingLine    the ending line for the scroll region
     * @param isForward     true if this scroll is to be done forward, false otherwise
     * @param lineCount     the number of lines to scroll
     * @return false always
     */
    public boolean scroll (int startingLine,
                           int endingLine,
                           boolean isForward,
                           int lineCount) {
        return false;
    }

    /**
     * Close the DDS file.
     *
     * @return true always
     */
    public boolean close() {

        // If we are not open then simply return
        if ( ! isOpen) {
            return true;
        }

        if (formFile != null) {
            formFile.close();
        }

        // Mark this object closed
        isOpen = false;

        // closed
        return true;
    }

    /**
     * Return a copy of the current error status.
     *
     * @return the current error status
     */
    public DDSStatus getDDSStatus() {
        // A clone is returned so callers cannot change the controller's status.
        return (DDSStatus)ddsStatus.clone();
    }
}
