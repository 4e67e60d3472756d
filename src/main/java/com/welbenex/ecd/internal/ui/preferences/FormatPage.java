/*
 * Builds and runs a preference panel that edits the start and end columns of five COBOL line areas
 * for each of three formats, plus the index of the default editor format. Edits go into the cache
 * columnValues[format][0 = start, 1 = end][area], which starts empty and fills from the preference
 * store on first read. When the user changes the selected area or format, a listener first saves
 * the From/To fields into the previous slot, then shows the new slot. performApply writes the
 * whole cache to the store, and performDefaults reloads it from the store's defaults. Both return
 * early until getControl has built the widgets, and again once those widgets are disposed.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.text.CobolTextTools;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/*******************************************************************************
 * COBOL Editor Preferences Pages
 *  
 ******************************************************************************/

class FormatPage {
    /**
     * Prefix for the public keys below; they are resource keys passed to
     * CobolPlugin.getResourceString or getStringArrayFromResource for labels and combo items, not
     * preference keys.
     */
    private static final String PREF_NAME = "FormatPage";
	public static final String TITLE = PREF_NAME + ".title";
	public static final String DEFAULT_FORMAT = PREF_NAME + ".default_format";
	public static final String FORMAT_SELECTION = PREF_NAME + ".format_selection";
	public static final String SETTINGS = PREF_NAME + ".settings";
	public static final String FORMAT = PREF_NAME + ".format";
	public static final String SETTINGS_FORMAT_SELECTION = PREF_NAME + ".settings_format_selection";
    public static final String AREA = PREF_NAME + ".area";
    public static final String SEQUENCE_AREA = PREF_NAME + ".sequence_area";
    public static final String INDICATOR_AREA = PREF_NAME + ".indicator_area";
    public static final String AREA_A = PREF_NAME + ".area_a";
    public static final String AREA_B = PREF_NAME + ".area_b";
    public static final String IDENTIFICATION_AREA = PREF_NAME + ".identification_area";
    public static final String COLUMNS = PREF_NAME + ".columns";
	public static final String FROM = PREF_NAME + ".from";
	public static final String TO = PREF_NAME + ".to";
    /**
     * Size hints in pixels, used as GridData widthHint/heightHint.
     */
    private static final int LABEL_WIDTH = 100;
    private static final int FIELD_WIDTH = 40;
    private static final int FORMAT_WIDTH = 100;
    private static final int LIST_WIDTH = 120;
    private static final int LIST_HEIGHT = 130;
	
	/**
	 * Start-column preference keys for the fixed format, ordered sequence, indicator, A, B,
	 * identification; this order matches getAreas, so a list index picks the key at the same
	 * index.
	 */
	private static final String[] areaStartFixedPreferenceKeys = {
		"CobolEditorPreferencePage.fixed_seqAreaStart",
		"CobolEditorPreferencePage.fixed_indAreaStart",
		"CobolEditorPreferencePage.fixed_areaAStart",
		"CobolEditorPreferencePage.fixed_areaBStart",
		"CobolEditorPreferencePage.fixed_idAreaStart"
	};
	private static final String[] areaEndFixedPreferenceKeys = {
		"CobolEditorPreferencePage.fixed_seqAreaEnd",
		"CobolEditorPreferencePage.fixed_indAreaEnd",
		"CobolEditorPreferencePage.fixed_areaAEnd",
		"CobolEditorPreferencePage.fixed_areaBEnd",
		"CobolEditorPreferencePage.fixed_idAreaEnd"
	};
	private static final String[] areaStartFreePreferenceKeys = {
			"CobolEditorPreferencePage.free_seqAreaStart",
			"CobolEditorPreferencePage.free_indAreaStart",
			"CobolEditorPreferencePage.free_areaAStart",
			"CobolEditorPreferencePage.free_areaBStart",
			"CobolEditorPreferencePage.free_idAreaStart"
	};
	private static final String[] areaEndFreePreferenceKeys = {
			"CobolEditorPreferencePage.free_seqAreaEnd",
			"CobolEditorPreferencePage.free_indAreaEnd",
			"CobolEditorPreferencePage.free_areaAEnd",
			"CobolEditorPreferencePage.free_areaBEnd",
			"CobolEditorPreferencePage.free_idAreaEnd"
	};
	private static final String[] areaStartVariablePreferenceKeys = {
			"CobolEditorPreferencePage.var_seqAreaStart",
			"CobolEditorPreferencePage.var_indAreaStart",
			"CobolEditorPreferencePage.var_areaAStart",
			"CobolEditorPreferencePage.var_areaBStart",
			"CobolEditorPreferencePage.var_idAreaStart"
	};
	private static final String[] areaEndVariablePreferenceKeys = {
			"CobolEditorPreferencePage.var_seqAreaEnd",
			"CobolEditorPreferencePage.var_indAreaEnd",
			"CobolEditorPreferencePage.var_areaAEnd",
			"CobolEditorPreferencePage.var_areaBEnd",
			"CobolEditorPreferencePage.var_idAreaEnd"
	};
	/**
	 * Lookup table indexed [format][0 = start, 1 = end][area]; format 0 is fixed, 1 free and 2
	 * variable, as assigned in the initializer below.
	 */
	private static final String[][][] areaPreferenceKeys = new String[3][2][5];
	{
		// Instance initializer, so it runs on every construction and points the rows at the key
		// arrays above, replacing the inner arrays allocated on the declaration.
		areaPreferenceKeys[0][0] = areaStartFixedPreferenceKeys;
		areaPreferenceKeys[0][1] = areaEndFixedPreferenceKeys;
		areaPreferenceKeys[1][0] = areaStartFreePreferenceKeys;
		areaPreferenceKeys[1][1] = areaEndFreePreferenceKeys;
		areaPreferenceKeys[2][0] = areaStartVariablePreferenceKeys;
		areaPreferenceKeys[2][1] = areaEndVariablePreferenceKeys;
	}
	/**
	 * Store that supplies current and default column values and receives them on apply.
	 */
	private IPreferenceStore store;
	private Composite mainPanel;
	private Combo defaultFormatCombo;
	private Combo formatCombo;
	private List areaList;
	/**
	 * Kept in fields so the code can detach and reattach them around programmatic selection
	 * changes, and remove them on dispose.
	 */
	private SelectionAdapter listListener = null;
	private SelectionAdapter formatListener = null;
	private Text fromField;
	private Text toField;
	/**
	 * Cache of edited values, same shape as areaPreferenceKeys; a null entry means not yet read
	 * from the store.
	 */
	private final Integer[][][] columnValues = new Integer[3][2][5];
	/**
	 * Indices of the area and format whose values the From/To fields show right now; the listeners
	 * save the fields into this slot before switching.
	 */
	private int currentAreaSelection = 0;
	private int currentFormatSelection = 0;
	
	FormatPage(IPreferenceStore store) {
		this.store = store;
	}
	
    /**
     * Returns localized area names in the same order as the preference key arrays.
     */
    public static String[] getAreas(IPreferenceStore store) {
    	return new String[] {
    		CobolPlugin.getResourceString(SEQUENCE_AREA),
    	    CobolPlugin.getResourceString(INDICATOR_AREA),
    	    CobolPlugin.getResourceString(AREA_A),
    	    CobolPlugin.getResourceString(AREA_B),
    	    CobolPlugin.getResourceString(IDENTIFICATION_AREA),
    	};
    }
	
	/**
	 * Returns {from, to} for one slot, or null if format is outside 0..2 or area outside 0..4.
	 * Null cache entries are read with store.getInt, which yields 0 for a missing key. For
	 * example, an empty cache and a stored start of 7 give from = 7, and 7 is cached.
	 */
	private int[] getColumnValues(int format, int area ) {
		int[] retval;
		
		if ((format < 0) || (format > 2)) {
			return null;
		}
		if ((area < 0) || (area > 4)) {
			return null;
		}
		Integer startObj = columnValues[format][0][area];
		Integer endObj = columnValues[format][1][area];
		int fromValue;
		int toValue;
		boolean startDefault = false;
		boolean endDefault = false;
		if (startObj == null) {
			fromValue = store.getInt(areaPreferenceKeys[format][0][area]);
			startDefault = true;
		}
		else {
			fromValue = startObj;
		}
		if (endObj == null) {
			toValue = store.getInt(areaPreferenceKeys[format][1][area]);
			endDefault = true;
		}
		else {
			toValue = endObj;
		}
		// A negative value becomes 0 and is marked, so the clamped 0 replaces the cached negative;
		// a cached -3 thus becomes 0 both in the result and in the cache.
		if (fromValue < 0) {
			fromValue = 0;
			startDefault = true;
		}
		if (toValue < 0) {
			toValue = 0;
			endDefault = true;
		}
		// Writes back only values that came from the store or were clamped; a cached non-negative
		// value is left as it is.
		if (startDefault) {
			columnValues[format][0][area] = fromValue;
		}
		if (endDefault) {
			columnValues[format][1][area] = toValue;
		}
		retval = new int[] {fromValue, toValue};
		return retval;
	}
	
	/**
	 * Shows the slot's values in the From/To fields; does nothing for out-of-range indices such as
	 * the -1 that getSelectionIndex returns with no selection, or when the fields are gone.
	 */
	private void updateColumnFields(int format, int area) {
        if ((format < 0) || (format > 2)) {
        	return;
        }
        if ((area < 0) || (area > 4)) {
        	return;
        }
		if ((fromField == null) || (fromField.isDisposed())) {
			return;
		}
		if ((toField == null) || (toField.isDisposed())) {
			return;
		}
		int[] vals = getColumnValues(format, area);
		if (vals == null) {
			return;
		}
		fromField.setText("" + vals[0]);
		toField.setText("" + vals[1]);
	}
	
	/**
	 * Parses the From/To fields into the given slot, normalizes that slot, shows the result, then
	 * pushes the following areas of the same format so they do not overlap it.
	 */
	private void updateValuesFromColumnFields(int format, int area) {
	    if ((format < 0) || (format > 2)) {
        	return;
        }
        if ((area < 0) || (area > 4)) {
        	return;
        }
		if ((fromField == null) || (fromField.isDisposed())) {
			return;
		}
		if ((toField == null) || (toField.isDisposed())) {
			return;
		}
		try {
			// Integer.valueOf throws NumberFormatException on empty or non-numeric text; the catch
			// leaves the cached value, which may still be null.
			columnValues[format][0][area] = Integer.valueOf(fromField.getText());
		}
		catch (Exception e) {
			// Ignore exceptions here.. If it happens the value just isn't changed
		}
		try {
			columnValues[format][1][area] = Integer.valueOf(toField.getText());
		}
		catch (Exception e) {
			// Ignore exceptions here.. If it happens the value just isn't changed
		}
		// A slot with no cached value and unparsable text ends up 0.
		Integer startObj = columnValues[format][0][area];
		if (startObj == null) {
			startObj = 0;
			columnValues[format][0][area] = startObj;
		}
		Integer endObj = columnValues[format][1][area];
		if (endObj == null) {
			endObj = 0;
			columnValues[format][1][area] = endObj;
		}
		int fromValue = startObj;
		int toValue = endObj;
		// An end above 0 but below the start is raised to the start, for example 10..4 becomes
		// 10..10; an end of 0 is kept even when the start is higher. This check runs before
		// negatives are clamped, so -5..3 stays 0..3.
		if ((toValue > 0) && (toValue < fromValue)) {
			toValue = fromValue;
			columnValues[format][1][area] = toValue;
		}
		if (fromValue < 0) {
			fromValue = 0;
			columnValues[format][0][area] = fromValue;
		}
		if (toValue < 0) {
			toValue = 0;
			columnValues[format][1][area] = toValue;
		}
		// Rewrites the fields so the user sees the normalized numbers rather than the raw text.
		fromField.setText("" + fromValue);
		toField.setText("" + toValue);
		// Cascade through the later areas; getColumnValues loads any untouched area from the store
		// first.
		int previousEnd = toValue;
		for (int i = area + 1; i < 5; i++) {
			int[] vals = getColumnValues(format, i);
			if (vals == null) {
				return;
			}
			int fromVal = vals[0];
			int toVal = vals[1];
			// A positive start at or before the previous end moves to just after it. Example: Area
			// A saved as 8..12 and Area B cached as 12..72 gives Area B 13..72. A start of 0 is
			// left alone.
			if ((fromVal > 0) && (fromVal <= previousEnd)) {
				fromVal = previousEnd + 1;
				columnValues[format][0][i] = fromVal;
			}
			if ((toVal > 0) && (toVal < fromVal)) {
				toVal = fromVal;
				columnValues[format][1][i] = toVal;
			}
			if (fromVal < 0) {
				fromVal = 0;
				columnValues[format][0][i] = fromVal;
			}
			if (toVal < 0) {
				toVal = 0;
				columnValues[format][1][i] = toVal;
			}
			// The chain uses this area's end; if it is 0, no later area is pushed, because a
			// positive start is never <= 0.
			previousEnd = toVal;
		}
	}
	
	/**
	 * Resets the page to the store's defaults in the cache and widgets only; nothing is written to
	 * the store until performApply.
	 */
	void performDefaults() {
        if ((formatCombo == null) || (formatCombo.isDisposed())) { 
        	return;
        }
        if ((areaList == null) || (areaList.isDisposed())) { 
        	return;
        }
        // Handlers are detached for the duration so neither runs against the half-reset state;
        // they are reattached at the end.
        areaList.removeSelectionListener(listListener);
        formatCombo.removeSelectionListener(formatListener);
        int formatSelection = store.getDefaultInt("CobolEditorPreferencePage.defaultEditorFormat");
        defaultFormatCombo.select(formatSelection);
        // Overwrites all 30 cache entries (3 formats, start and end, 5 areas) with store defaults,
        // discarding unapplied edits.
        for (int i = 0; i < 3; i++) {
        	for (int j = 0; j < 2; j++) {
	        	for (int k = 0; k < 5; k++) {
	        		columnValues[i][j][k] = store.getDefaultInt(areaPreferenceKeys[i][j][k]);
	        	}
        	}
        }
        // Back to the first format and area, matching the selections made just below, so the next
        // switch saves into the right slot.
        currentAreaSelection = 0;
        currentFormatSelection = 0;
        // Exceptions from selecting or scrolling are swallowed; the fields are refreshed
        // regardless.
        try {
        	areaList.select(currentAreaSelection);
        	areaList.showSelection();
        }
        catch (Exception e) {
        	
        }
        try {
        	formatCombo.select(currentFormatSelection);
        }
        catch (Exception e) {
        	
        }
        updateColumnFields(currentFormatSelection, currentAreaSelection);
        areaList.addSelectionListener(listListener);
        formatCombo.addSelectionListener(formatListener);
	}
	
	/**
	 * Saves the default-format index, then all 15 start/end pairs. Slots never edited are read
	 * from the store by getColumnValues and written back, with negatives clamped to 0.
	 */
	void performApply() {
        if ((formatCombo == null) || (formatCombo.isDisposed())) { 
        	return;
        }
        if ((areaList == null) || (areaList.isDisposed())) { 
        	return;
        }
        areaList.removeSelectionListener(listListener);
        formatCombo.removeSelectionListener(formatListener);
        store.setValue("CobolEditorPreferencePage.defaultEditorFormat", defaultFormatCombo.getSelectionIndex());
        // Flushes the fields into the current slot first; otherwise edits made since the last area
        // or format switch would not reach the store.
        updateValuesFromColumnFields(currentFormatSelection, currentAreaSelection);
        for (int i = 0; i < 3; i++) {
	       	for (int k = 0; k < 5; k++) {
	       		int[] vals = getColumnValues(i, k);
	       		if (vals == null) {
	       			continue;
	       		}
	       		store.setValue(areaPreferenceKeys[i][0][k], vals[0]);
	       		store.setValue(areaPreferenceKeys[i][1][k], vals[1]);
	       	}
       	}
        areaList.addSelectionListener(listListener);
        formatCombo.addSelectionListener(formatListener);
	}

	/**
	 * Runs when mainPanel is disposed; clearing mainPanel makes the next getControl build a new
	 * panel. areaList and formatCombo are cleared by their own dispose listeners.
	 */
	private void dispose() {
		mainPanel = null;
		defaultFormatCombo = null;
		fromField = null;
		toField = null;
	}
	
	/**
	 * Eclipse Assert.isTrue throws an AssertionFailedException when the panel is reused under a
	 * different parent.
	 */
	protected void checkParent(Control control, Composite parent) {
		Assert.isTrue(control.getParent() == parent, "Different parents");
	}
	
	/**
	 * Builds the panel once and returns it on later calls, provided the parent is the same. The
	 * fields are filled before the listeners are attached, and the dispose listeners clear the
	 * references that performApply and performDefaults check.
	 */
	Control getControl(Composite parent) {
		if (mainPanel != null) {
			checkParent(mainPanel, parent);
			return mainPanel;
		}
		// Text tools used only to read the combo item arrays from resources.
		CobolTextTools ctt = CobolPlugin.getDefault().getCobolTextTools();
		mainPanel = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 20;
		gridLayout.verticalSpacing = 10;
		mainPanel.setLayout(gridLayout);
		
		/* The default format needs to appear first since it applies to all editors */
		Composite defaultFormatPanel = new Composite(mainPanel, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 20;
		defaultFormatPanel.setLayout(gridLayout);
		Label defaultFormatLabel = new Label(defaultFormatPanel, SWT.LEFT);
		defaultFormatLabel.setText(CobolPlugin.getResourceString(DEFAULT_FORMAT) + ":");
		GridData gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.widthHint = LABEL_WIDTH;
		defaultFormatLabel.setLayoutData(gridData);
		// Item order must follow the index stored under defaultEditorFormat, since only the index
		// is saved.
		String[] formatItems = ctt.getStringArrayFromResource(FORMAT_SELECTION, false, false);
		defaultFormatCombo = new Combo(defaultFormatPanel, SWT.DROP_DOWN | SWT.READ_ONLY);
		defaultFormatCombo.setItems(formatItems);
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.widthHint = FORMAT_WIDTH;
		defaultFormatCombo.setLayoutData(gridData);
        // Shows the current stored value, not the default.
        int selection = store.getInt("CobolEditorPreferencePage.defaultEditorFormat");
        defaultFormatCombo.select(selection);
		
		Group settingsGroup = new Group(mainPanel, SWT.NONE);
		settingsGroup.setText(CobolPlugin.getResourceString(SETTINGS) + ":");
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		settingsGroup.setLayout(gridLayout);
		
		Composite adjustPanel = new Composite(settingsGroup, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 5;
		gridLayout.marginHeight = 5;
		gridLayout.horizontalSpacing = 20;
		adjustPanel.setLayout(gridLayout);
		Label formatLabel = new Label(adjustPanel, SWT.LEFT);
		formatLabel.setText(CobolPlugin.getResourceString(FORMAT) + ":");
		gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.BEGINNING;
		formatLabel.setLayoutData(gridData);
		// The index of this combo's items is used directly as the first cache index, 0..2.
		formatItems = ctt.getStringArrayFromResource(SETTINGS_FORMAT_SELECTION, false, false);
		formatCombo = new Combo(adjustPanel, SWT.DROP_DOWN | SWT.READ_ONLY);
		formatCombo.setItems(formatItems);
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.widthHint = FORMAT_WIDTH;
		formatCombo.setLayoutData(gridData);
        // Starts on format 0, matching currentFormatSelection set below.
        formatCombo.select(0);
		gridData = new GridData();
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalAlignment = SWT.FILL;
		settingsGroup.setLayoutData(gridData);
		
		Composite columnRangePanel = new Composite(settingsGroup, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 5;
		gridLayout.marginHeight = 5;
		gridLayout.horizontalSpacing = 5;
		columnRangePanel.setLayout(gridLayout);
		
		Group areaGroup = new Group(columnRangePanel, SWT.NONE);
		areaGroup.setText(CobolPlugin.getResourceString(AREA));
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		areaGroup.setLayout(gridLayout);
		gridData = new GridData();
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalAlignment = SWT.FILL;
		areaGroup.setLayoutData(gridData);
		
		areaList = new List(areaGroup, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.widthHint = LIST_WIDTH;
		gridData.heightHint = LIST_HEIGHT;
		areaList.setLayoutData(gridData);
		// Five items; the list index is used directly as the area index into the cache.
		String[] areas = getAreas(store);
		areaList.setItems(areas);
		// Selects the first area; any exception is swallowed so building continues.
		try {
			areaList.setSelection(0);
			areaList.showSelection();
        }
        catch (Exception e) {
        	
        }
		
		Group columnGroup = new Group(columnRangePanel, SWT.NONE);
		columnGroup.setText(CobolPlugin.getResourceString(COLUMNS));
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 4;
		gridLayout.marginHeight = 4;
		gridLayout.horizontalSpacing = 8;
		columnGroup.setLayout(gridLayout);
		Composite columnPanel = new Composite(columnGroup, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 4;
		columnPanel.setLayout(gridLayout);
		Label colLabel = new Label(columnPanel, SWT.LEFT);
		colLabel.setText(CobolPlugin.getResourceString(FROM) + ":");
		gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.BEGINNING;
		colLabel.setLayoutData(gridData);
		fromField = new Text(columnPanel, SWT.BORDER | SWT.SINGLE);
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.widthHint = FIELD_WIDTH;
		fromField.setLayoutData(gridData);
		gridData = new GridData();
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalAlignment = SWT.FILL;
		columnPanel.setLayoutData(gridData);
		columnPanel = new Composite(columnGroup, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 4;
		columnPanel.setLayout(gridLayout);
		colLabel = new Label(columnPanel, SWT.LEFT);
		colLabel.setText(CobolPlugin.getResourceString(TO) + ":");
		gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.BEGINNING;
		colLabel.setLayoutData(gridData);
		toField = new Text(columnPanel, SWT.BORDER | SWT.SINGLE);
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.BEGINNING;
		gridData.widthHint = FIELD_WIDTH;
		toField.setLayoutData(gridData);
		gridData = new GridData();
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalAlignment = SWT.FILL;
		columnPanel.setLayoutData(gridData);
		
		gridData = new GridData();
		gridData.verticalAlignment = SWT.BEGINNING;
		gridData.horizontalAlignment = SWT.FILL;
		columnGroup.setLayoutData(gridData);
		gridData = new GridData();
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalAlignment = SWT.FILL;
		columnRangePanel.setLayoutData(gridData);
        // Current indices match the initial selections before the fields are filled from slot
        // [0][*][0]; From stays enabled because area 0 is shown.
        currentAreaSelection = 0;
        currentFormatSelection = 0;
		updateColumnFields(currentFormatSelection, currentAreaSelection);
		
		// On an area change, saves the fields into the area shown until now, using the format now
		// selected, then shows the new area. Example: going from Indicator to Area A stores the
		// Indicator pair, cascades it over A, B and identification, then shows A's adjusted
		// values.
		listListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (event == null) {
					return;
				}
		        if ((formatCombo == null) || (formatCombo.isDisposed())) { 
		        	return;
		        }
		        if ((areaList == null) || (areaList.isDisposed())) { 
		        	return;
		        }
		        // Format handler detached while this one runs, reattached at the end.
		        formatCombo.removeSelectionListener(formatListener);
				int newFormatSelection = formatCombo.getSelectionIndex();
				int newAreaSelection = areaList.getSelectionIndex();
				updateValuesFromColumnFields(newFormatSelection, currentAreaSelection);
				currentAreaSelection = newAreaSelection;
				updateColumnFields(newFormatSelection, newAreaSelection);
				// From is editable only for the first area; later starts are driven by the cascade
				// from the previous end.
				if (newAreaSelection > 0) {
					fromField.setEnabled(false);
				}
				else {
					fromField.setEnabled(true);
				}
				formatCombo.addSelectionListener(formatListener);
			}
		};
		areaList.addSelectionListener(listListener);
		// On a format change, saves the fields into the format shown until now for the selected
		// area, then shows the same area under the new format. The From field's enabled state is
		// left as it was, since the area does not change.
		formatListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (event == null) {
					return;
				}
		        if ((formatCombo == null) || (formatCombo.isDisposed())) { 
		        	return;
		        }
		        if ((areaList == null) || (areaList.isDisposed())) { 
		        	return;
		        }
		        // Area handler detached while this one runs, reattached at the end.
		        areaList.removeSelectionListener(listListener);
				int newFormatSelection = formatCombo.getSelectionIndex();
				int newAreaSelection = areaList.getSelectionIndex();
				updateValuesFromColumnFields(currentFormatSelection, newAreaSelection);
				currentFormatSelection = newFormatSelection;
				updateColumnFields(newFormatSelection, newAreaSelection);
				areaList.addSelectionListener(listListener);
			}
		};
		formatCombo.addSelectionListener(formatListener);
		// Clears the area list and its handler on disposal, so performApply and performDefaults
		// return early from then on.
		areaList.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if ((listListener != null) && (areaList != null) && (!areaList.isDisposed())) {
					areaList.removeSelectionListener(listListener);
					listListener = null;
					areaList = null;
				}
			}
		});
		// Same cleanup for the format combo and its handler.
		formatCombo.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if ((formatListener != null) && (formatCombo != null) && (!formatCombo.isDisposed())) {
					formatCombo.removeSelectionListener(formatListener);
					formatListener = null;
					formatCombo = null;
				}
			}
		});
		// Panel disposal resets the references through dispose().
		mainPanel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});
		
		return mainPanel;
	}
}
