/*
 * Shows eight font settings as leaves under two parent nodes in a tree, and lets the user preview
 * and change each one before saving it to the plugin preference store. Each leaf keeps its font as
 * a "name::height::style" string in its item data. loadFontsTable fills the leaves from the
 * store's current or default values. Selecting a leaf parses that string into the shared fontInfo
 * array, a preview font and a description, and the Edit button seeds a FontDialog from fontInfo.
 * The chosen font is written back into the leaf and the selection handler is run again. performOk
 * copies every leaf's string into the store by matching its text, and initDefaults sets per-OS
 * defaults.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CobolIDEFontsPrefPage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Prefix for every key below, so the monitor view key is
	 * "CobolIDEFontsPrefPage.MonitorViewFont"; changing it changes which stored values are found.
	 */
	public static final String	PREF_NAME="CobolIDEFontsPrefPage"; //$NON-NLS-1$
	
	// Preferred font entry strings
	public static final String  MONITORVIEW_PREFERENCE=PREF_NAME + ".MonitorViewFont"; //$NON-NLS-1$ 
	public static final String  CONTEXTVIEW_PREFERENCE=PREF_NAME + ".ContextViewFont"; //$NON-NLS-1$ 
	public static final String  VARIABLEVIEW_PREFERENCE=PREF_NAME + ".VariableViewFont"; //$NON-NLS-1$
	public static final String  RECEDITOR_MAIN_PREFERENCE=PREF_NAME + ".RecEditorMainFont"; //$NON-NLS-1$ 
	public static final String  RECEDITOR_HEX_PREFERENCE=PREF_NAME + ".RecEditorHexFont"; //$NON-NLS-1$
	public static final String  RECEDITOR_DEC_PREFERENCE=PREF_NAME + ".RecEditorDecFont"; //$NON-NLS-1$
	public static final String  RECEDITOR_CHARSET_PREFERENCE=PREF_NAME + ".RecEditorCharSetFont"; //$NON-NLS-1$
	public static final String  EBPVIEW_PREFERENCE=PREF_NAME + ".EBPViewFont"; //$NON-NLS-1$ 
	public static final String	EBPVIEWCOLS_PREFERENCE=PREF_NAME + ".EBPViewCols"; //$NON-NLS-1$

	/**
	 * Font strings are "name::height::style", where style holds the SWT style bits (0 normal, 1
	 * bold, 2 italic, 3 both); the selection handler splits them on "::".
	 */
	public static final String  CobolDefaultFontCourier12="Courier::12::0"; //$NON-NLS-1$
	public static final String  CobolDefaultFontCourier10="Courier::10::0"; //$NON-NLS-1$
	public static final String  CobolDefaultFontCourier8="Courier::8::0"; //$NON-NLS-1$
	
   /**
    * These display texts also act as keys: performOk and the selection handler identify each leaf
    * by comparing its text with these strings.
    */
   private static String variableView= "COBOL Variable View"; //$NON-NLS-1$
   private static String contextView= "COBOL Context View"; //$NON-NLS-1$
   private static String monitorView= "COBOL Monitor View"; //$NON-NLS-1$
   private static String ebpView= "EBP Server View"; //$NON-NLS-1$
   private static String recEditorMainTbl= "Main Table"; //$NON-NLS-1$
   private static String recEditorHexTbl= "Hex Table"; //$NON-NLS-1$
   private static String recEditorDecTbl="Decimal Table"; //$NON-NLS-1$
   private static String recEditorCharTbl="Charset Table"; //$NON-NLS-1$
   /**
    * Sample sentence shown in the preview label with the selected font.
    */
   private static String cowOnFox="The slow fat cow sat on the quick brown fox"; //$NON-NLS-1$
   
	Label previewLabel;
	Label descLabel;
	Button editBttn;
	Tree fontsTree;
	
	/**
	 * Parent nodes for the view and record editor leaves; each loadFontsTable call creates them
	 * anew, and performOk reads their children.
	 */
	TreeItem _viewItem;
	TreeItem _recItem;

	/**
	 * Last parsed [name, height, style] from the selection handler, read by the Edit button; it is
	 * null until a leaf with data is first selected and keeps that value while other nodes are
	 * selected.
	 */
	String fontInfo[];

	/**
	 * Font created by this page and currently set on the preview label.
	 */
	private Font previewFont;

	public CobolIDEFontsPrefPage() {
		// The store must be set before createContents, because loadFontsTable reads it through
		// getPreferenceStore.
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
	}

	@Override
	public void dispose() {
		super.dispose();
		// The preview font was created by this page, so the page disposes it here.
		if (previewFont != null) {
			previewFont.dispose();
			previewFont = null;
		}
	}
	
	/*
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {		
	}

	/*
	 * @see PreferencePage#performDefaults()
	 */
    @Override
	protected void performDefaults() {
        super.performDefaults();
        // Refills the tree from the store defaults only; nothing is written to the store until
        // performOk.
        loadFontsTable(true);
    }
	
	/*
	 * @see PreferencePage#performOk()
	 */
	public boolean performOk() {
		IPreferenceStore store = getPreferenceStore();
		// Children are matched by text, not by position, so their order in the tree does not
		// matter here.
		TreeItem[] items = _viewItem.getItems();
	   for(TreeItem item: items) {			
			if(item.getText().equals(variableView))
				store.setValue(VARIABLEVIEW_PREFERENCE, (String)item.getData());
			if(item.getText().equals(contextView))
				store.setValue(CONTEXTVIEW_PREFERENCE, (String)item.getData());
			if(item.getText().equals(monitorView))
				store.setValue(MONITORVIEW_PREFERENCE, (String)item.getData());
			if(item.getText().equals(ebpView))
				store.setValue(EBPVIEW_PREFERENCE, (String)item.getData());
	   }
		// Record editor leaves are saved the same way as the view leaves above.
		items = _recItem.getItems();
	   for(TreeItem item: items) {			
			if(item.getText().equals(recEditorMainTbl))
				store.setValue(RECEDITOR_MAIN_PREFERENCE, (String)item.getData());
			if(item.getText().equals(recEditorHexTbl))
				store.setValue(RECEDITOR_HEX_PREFERENCE, (String)item.getData());
			if(item.getText().equals(recEditorDecTbl))
				store.setValue(RECEDITOR_DEC_PREFERENCE, (String)item.getData());
			if(item.getText().equals(recEditorCharTbl))
				store.setValue(RECEDITOR_CHARSET_PREFERENCE, (String)item.getData());
	   }
		return true;
	}	
	
	public static void initDefaults(IPreferenceStore store) {
		// os.name is lower-cased before the prefix test, so "Mac OS X" matches. On each platform
		// the main record table gets one size larger than the rest: 12 against 10 on Mac, 10
		// against 8 elsewhere.
		if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
            store.setDefault(MONITORVIEW_PREFERENCE, CobolDefaultFontCourier10);
            store.setDefault(CONTEXTVIEW_PREFERENCE, CobolDefaultFontCourier10);
            store.setDefault(VARIABLEVIEW_PREFERENCE, CobolDefaultFontCourier10);
            store.setDefault(EBPVIEW_PREFERENCE, CobolDefaultFontCourier10);
            store.setDefault(RECEDITOR_MAIN_PREFERENCE, CobolDefaultFontCourier12);

            store.setDefault(RECEDITOR_HEX_PREFERENCE, CobolDefaultFontCourier10);
            store.setDefault(RECEDITOR_DEC_PREFERENCE, CobolDefaultFontCourier10);
            store.setDefault(RECEDITOR_CHARSET_PREFERENCE, CobolDefaultFontCourier10);
		} else {
		    store.setDefault(MONITORVIEW_PREFERENCE, CobolDefaultFontCourier8);
            store.setDefault(CONTEXTVIEW_PREFERENCE, CobolDefaultFontCourier8);
            store.setDefault(VARIABLEVIEW_PREFERENCE, CobolDefaultFontCourier8);
            store.setDefault(EBPVIEW_PREFERENCE, CobolDefaultFontCourier8);

            store.setDefault(RECEDITOR_MAIN_PREFERENCE, CobolDefaultFontCourier10);
            store.setDefault(RECEDITOR_HEX_PREFERENCE, CobolDefaultFontCourier8);
            store.setDefault(RECEDITOR_DEC_PREFERENCE, CobolDefaultFontCourier8);
            store.setDefault(RECEDITOR_CHARSET_PREFERENCE, CobolDefaultFontCourier8);
		}
}

	/**
	 * Builds the page as a fonts group with the tree and Edit button, a description group and a
	 * preview group, then fills the tree and attaches the handlers.
	 */
	protected Control createContents(Composite parent) {				
		// Main composite
		Composite c1 = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		c1.setLayout(gridLayout);
		
		Group patternsGroup = new Group(c1, SWT.NONE);
		patternsGroup.setText(("Fonts:")); //$NON-NLS-1$
		patternsGroup.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd.heightHint = 263;
		gd.widthHint = 436;
		patternsGroup.setLayoutData(gd);

		// Tree
      fontsTree = new Tree(patternsGroup, SWT.BORDER | SWT.FULL_SELECTION);
      fontsTree.setLinesVisible(true);
		fontsTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	
		// Set the width of the tree column
		TreeColumn treeColumn = new TreeColumn(fontsTree, SWT.NONE);
		// A fixed column width is set so the item text has room in the single-column tree.
		treeColumn.setWidth(376);

		// Edit Button
		editBttn = new Button(patternsGroup, SWT.NONE);
		editBttn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		editBttn.setText(("Edit...")); //$NON-NLS-1$
		
		// Description group
		Group descGroup = new Group(c1, SWT.NONE);
		descGroup.setLayout(new GridLayout(1, false));
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 418;
		gd.heightHint = 79;
		descGroup.setLayoutData(gd);
		descGroup.setText(("Description:")); //$NON-NLS-1$
		descLabel = new Label(descGroup, SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd.heightHint = 32;
		gd.widthHint = 412;
		descLabel.setLayoutData(gd);
		
		// Preview group
		Group previewGroup = new Group(c1, SWT.NONE);
		previewGroup.setLayout(new GridLayout(1, false));
		gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gd.widthHint = 418;
		gd.heightHint = 66;
		previewGroup.setLayoutData(gd);
		previewGroup.setText(("Preview:")); //$NON-NLS-1$
		previewLabel = new Label(previewGroup, SWT.WRAP);
		GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		previewLabel.setLayoutData(gridData2);
		previewLabel.setText(cowOnFox);
		// Must run after descLabel, previewLabel and editBttn exist, because loadFontsTable clears
		// the labels and disables the button.
		loadFontsTable(false);
		fontsTree.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {		
					// Clears the previous description and preview and enables Edit; the final else
					// branch disables it again for parent nodes.
					descLabel.setText(""); //$NON-NLS-1$
					previewLabel.setText(""); //$NON-NLS-1$
					editBttn.setEnabled(true);
							
					String treeItemName = ((TreeItem)e.item).getText();
					
					String descText="";
					
					if(treeItemName.equals(variableView))
						descText = "Text font used when displaying text in the COBOL variables view "; //$NON-NLS-1$
					else if(treeItemName.equals(contextView))
						descText = "Text font used when displaying text in the COBOL context view "; //$NON-NLS-1$
					else if(treeItemName.equals(monitorView))
						descText = "Text font used when displaying text in the COBOL monitor view "; //$NON-NLS-1$
					else if(treeItemName.equals(ebpView))
						descText = "Text font used when displaying text in the EBP Server view "; //$NON-NLS-1$
					else if(treeItemName.equals(recEditorMainTbl))
						descText = "Text font used when displaying text in the main table of the COBOL record editor"; //$NON-NLS-1$
					else if(treeItemName.equals(recEditorHexTbl))
						descText = "Text font used when displaying text in the hex table of the COBOL record editor"; //$NON-NLS-1$
					else if(treeItemName.equals(recEditorDecTbl))
						descText = "Text font used when displaying text in the decimal table of the COBOL record editor"; //$NON-NLS-1$
					else if(treeItemName.equals(recEditorCharTbl))
						descText = "Text font used when displaying text in the charset table of the COBOL record editor"; //$NON-NLS-1$
					else {
						// The "Views" and "Common Record Editor" parent nodes match none of the
						// names, so they get no description or preview and Edit stays disabled.
						editBttn.setEnabled(false);
						return;
					}

					// A leaf without data keeps Edit enabled with blank labels, and fontInfo keeps
					// the values from the previous selection.
					if(((TreeItem)e.item).getData() == null)
						return;

					String entry = (String)(((TreeItem) e.item).getData());
			      // For example, "Courier::10::0" gives ["Courier", "10", "0"], a 10-point normal
			      // Courier font. A string with fewer than three parts or a non-numeric height or
			      // style throws here.
			      fontInfo = entry.split("::"); //$NON-NLS-1$
					Font f = new Font(Display.getCurrent(), fontInfo[0], Integer.valueOf(fontInfo[1]),  Integer.valueOf(fontInfo[2]));

					previewLabel.setText(cowOnFox);
					previewLabel.setFont(f);
					// The new font is set on the label before the old one is disposed, so the
					// label never holds a disposed font.
					if (previewFont != null)
						previewFont.dispose();
					previewFont = f;

					// Style values other than 1, 2 or 3 are shown as "None".
					String style="None"; //$NON-NLS-1$
					if(fontInfo[2].equals("1")) //$NON-NLS-1$
						style = "Bold"; //$NON-NLS-1$
					if(fontInfo[2].equals("2")) //$NON-NLS-1$
						style = "Italic"; //$NON-NLS-1$
					if(fontInfo[2].equals("3")) //$NON-NLS-1$
						style = "Bold, Italic"; //$NON-NLS-1$

					// For example, this appends "[Courier, Height=10, Style=None]" on a new line.
					descText +="\n[" + fontInfo[0] +", Height=" + fontInfo[1] + ", Style=" + style +"] "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					
					descLabel.setText(descText);
				}

				public void widgetDefaultSelected(SelectionEvent e) {					
				}
			}
		);

		// Bind the edit button
		editBttn.addListener(SWT.MouseDown, new Listener() {
				public void handleEvent(Event event) {
					FontDialog dialog = new FontDialog(Display.getCurrent().getActiveShell(), SWT.NONE);
					dialog.setText("Font Selection:- [Color Selection Ignored]"); //$NON-NLS-1$
					// Only the font data returned by the dialog is used; the colour is set but
					// never read back.
					dialog.setRGB(new RGB(0, 0, 0));
					FontData fontD = null;
					// Without a parsed fontInfo, the dialog opens without a preselected font.
					if(fontInfo != null) {
				      fontD = new FontData(fontInfo[0], Integer.valueOf(fontInfo[1]),  Integer.valueOf(fontInfo[2]));	
						dialog.setFontList(new FontData[]{fontD});
					}
					
					fontD = dialog.open();
					// Cancelling the dialog returns null, and the tree is left unchanged.
					if (fontD == null) {
						return;
					}

					// A leaf is selected here, because Edit is enabled only by the selection
					// handler.
					TreeItem item = (fontsTree.getSelection())[0];

			      // Courier 12 bold, for example, is stored as "Courier::12::1". Only the tree
			      // item changes; the store is updated in performOk.
			      item.setData(fontD.getName() + "::" + fontD.getHeight() + "::" + fontD.getStyle());  //$NON-NLS-1$ //$NON-NLS-2$

			      fontsTree.deselectAll();
			      fontsTree.select(item);

					// Re-run the selection handler so the preview and description are refreshed
					final Event selectEvent = new Event(); 
					selectEvent.item = item;					
			      // The handler reads e.item, so setting item on the event is required for it to
			      // reparse the new string, refresh fontInfo and rebuild the preview font.
			      fontsTree.notifyListeners(SWT.Selection, selectEvent);
				}
			});
		
		return null;
	}

	/**
	 * Rebuilds the whole tree, taking each leaf's string from getDefaultString when loadDefault is
	 * true and from getString otherwise.
	 */
	private void loadFontsTable(boolean loadDefault) {
		// Redraw is suspended so the tree does not repaint after each item is added.
		fontsTree.setRedraw(false);
		
		IPreferenceStore store = getPreferenceStore();

		fontsTree.deselectAll();
		// removeAll disposes the old items, so _viewItem and _recItem are replaced below and any
		// earlier selection is lost.
		fontsTree.removeAll();
		
		descLabel.setText(""); //$NON-NLS-1$
		previewLabel.setText(""); //$NON-NLS-1$
		// Edit stays disabled until a leaf is selected again.
		editBttn.setEnabled(false);

		_viewItem = new TreeItem(fontsTree, SWT.NONE);
		_viewItem.setText("Views"); //$NON-NLS-1$

		TreeItem item = new TreeItem(_viewItem, SWT.NONE);
		item.setText(variableView);
		if(loadDefault)
			item.setData(store.getDefaultString(VARIABLEVIEW_PREFERENCE));
		else
			item.setData(store.getString(VARIABLEVIEW_PREFERENCE));
		
		item = new TreeItem(_viewItem, SWT.NONE);
		item.setText(contextView);
		if(loadDefault)
			item.setData(store.getDefaultString(CONTEXTVIEW_PREFERENCE));
		else
			item.setData(store.getString(CONTEXTVIEW_PREFERENCE));
		
		item = new TreeItem(_viewItem, SWT.NONE);
		item.setText(monitorView);
		if(loadDefault)
			item.setData(store.getDefaultString(MONITORVIEW_PREFERENCE));
		else
			item.setData(store.getString(MONITORVIEW_PREFERENCE));

		item = new TreeItem(_viewItem, SWT.NONE);
		item.setText(ebpView);
		if(loadDefault)
			item.setData(store.getDefaultString(EBPVIEW_PREFERENCE));
		else
			item.setData(store.getString(EBPVIEW_PREFERENCE));
		
		_recItem = new TreeItem(fontsTree, SWT.NONE);
		_recItem.setText("Common Record Editor"); //$NON-NLS-1$

		item = new TreeItem(_recItem, SWT.NONE);
		item.setText(recEditorMainTbl);
		if(loadDefault)
			item.setData(store.getDefaultString(RECEDITOR_MAIN_PREFERENCE));
		else
			item.setData(store.getString(RECEDITOR_MAIN_PREFERENCE));

		item = new TreeItem(_recItem, SWT.NONE);
		item.setText(recEditorHexTbl);
		if(loadDefault)
			item.setData(store.getDefaultString(RECEDITOR_HEX_PREFERENCE));
		else
			item.setData(store.getString(RECEDITOR_HEX_PREFERENCE));

		item = new TreeItem(_recItem, SWT.NONE);
		item.setText(recEditorDecTbl);
		if(loadDefault)
			item.setData(store.getDefaultString(RECEDITOR_DEC_PREFERENCE));
		else		
			item.setData(store.getString(RECEDITOR_DEC_PREFERENCE));

		item = new TreeItem(_recItem, SWT.NONE);
		item.setText(recEditorCharTbl);
		if(loadDefault)
			item.setData(store.getDefaultString(RECEDITOR_CHARSET_PREFERENCE));
		else		
			item.setData(store.getString(RECEDITOR_CHARSET_PREFERENCE));

		// Both parents are expanded so every leaf is visible without clicking.
		_viewItem.setExpanded(true);
		_recItem.setExpanded(true);
		fontsTree.setRedraw(true);
	}

}
