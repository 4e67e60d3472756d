/*
 * Builds a three-tab preference page on the plugin's preference store: a format tab and a keyword
 * tab, each handled by its own page object, and between them a colour tab. The colour tab's list
 * shows three fixed colour entries and then the keyword class names. Selecting an item loads its
 * colour and enabled flag; picking a colour or changing the check writes into the store at once,
 * under the item's key plus "_rgb" or "_enabled". performOk applies the two sub-pages and reloads
 * the colours, and performDefaults resets the listed items' keys and the sub-pages.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.text.CobolTextTools;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The COBOL editor preference page: the source formats (FormatPage), the colours of the text, the
 * comments, the literals and each keyword class, and the keyword classes with their keywords
 * (KeywordPage). The names of the keyword classes are kept '|'-separated under
 * "CobolEditorPreferencePage.keyword_class_names", in the order of the keyword_class_N keys.
 */
public class HighlightPage extends PreferencePage implements IWorkbenchPreferencePage
{
	private static final String NAMES = CobolTextTools.PREFIX + "keyword_class_names";	//$NON-NLS-1$
	/** The colours that are not keyword classes: preference name and colour manager key */
	private static final String[] FIXED = { "cbl_default", "cbl_comment", "cbl_string" };	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private FormatPage formatPage;
	private KeywordPage keywordPage;
	private List highlightList;
	private ColorSelector colorSelector;
	private Button enabledButton;

	public void init(IWorkbench workbench)
	{
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
		// Called only so the shared text tools are created on first use; the result is not kept.
		CobolPlugin.getDefault().getCobolTextTools();
	}

	public static String[] getKeywordClasses(IPreferenceStore store)
	{
		// An empty value gives an empty array, not split's single empty element; e.g.
		// "Verbs|Types" gives two classes.
		return store.getString(NAMES).isEmpty() ? new String[0] : store.getString(NAMES).split("\\|");	//$NON-NLS-1$
	}

	public static String[] getDefaultKeywordClasses(IPreferenceStore store)
	{
		return store.getDefaultString(NAMES).isEmpty() ? new String[0] : store.getDefaultString(NAMES).split("\\|");	//$NON-NLS-1$
	}

	public static void setKeywordClasses(IPreferenceStore store, String[] names)
	{
		// Inverse of getKeywordClasses only as long as no name contains '|', which would be read
		// back as two names.
		store.setValue(NAMES, String.join("|", names));	//$NON-NLS-1$
	}

	protected Control createContents(Composite parent)
	{
		IPreferenceStore store = getPreferenceStore();
		TabFolder folder = new TabFolder(parent, SWT.NONE);
		formatPage = new FormatPage(store);
		TabItem format = new TabItem(folder, SWT.NONE);
		format.setText(CobolPlugin.getResourceString(FormatPage.TITLE));
		format.setControl(formatPage.getControl(folder));

		Composite colors = new Composite(folder, SWT.NONE);
		colors.setLayout(new GridLayout(2, false));
		highlightList = new List(colors, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		// The list spans three rows of the first column; the colour selector and the check box sit
		// beside it in the second.
		highlightList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		colorSelector = new ColorSelector(colors);
		enabledButton = new Button(colors, SWT.CHECK);
		enabledButton.setText(CobolPlugin.getResourceString("HighlightPage.enabled"));	//$NON-NLS-1$
		highlightList.addListener(SWT.Selection, e -> showSelected());
		colorSelector.addListener(e -> {
			// The colour is written to the store as soon as it is picked, for fixed and keyword
			// entries alike, not only on OK.
			if (highlightList.getSelectionIndex() >= 0)
				PreferenceConverter.setValue(store, key(highlightList.getSelectionIndex()) + "_rgb", colorSelector.getColorValue());	//$NON-NLS-1$
		});
		enabledButton.addListener(SWT.Selection, e -> {
			// Only keyword classes have an enabled flag, so for the three fixed entries the check
			// box change is ignored.
			if (highlightList.getSelectionIndex() >= FIXED.length)
				store.setValue(key(highlightList.getSelectionIndex()) + "_enabled", enabledButton.getSelection());	//$NON-NLS-1$
		});
		TabItem highlight = new TabItem(folder, SWT.NONE);
		highlight.setText(CobolPlugin.getResourceString("HighlightPage.title"));	//$NON-NLS-1$
		highlight.setControl(colors);
		// Fills the list now that it exists; before this point updateKeywordValues would return at
		// once because highlightList is still null.
		updateKeywordValues();

		keywordPage = new KeywordPage(store, this);
		TabItem keywords = new TabItem(folder, SWT.NONE);
		keywords.setText(CobolPlugin.getResourceString(KeywordPage.TITLE));
		keywords.setControl(keywordPage.getControl(folder));
		return folder;
	}

	/** The preference key of the list item: a fixed colour or a keyword class. */
	private String key(int item)
	{
		// Item 3 is the first keyword class: items 0 to 2 map to PREFIX plus a fixed name, and
		// item 4 maps to the value stored under keyword_class_1, i.e. the class's key, not the
		// name of that setting.
		return item < FIXED.length ? CobolTextTools.PREFIX + FIXED[item] : getPreferenceStore().getString(CobolTextTools.PREFIX + "keyword_class_" + (item - FIXED.length));	//$NON-NLS-1$
	}

	private void showSelected()
	{
		int i = highlightList.getSelectionIndex();
		if (i < 0)
			return;
		colorSelector.setColorValue(PreferenceConverter.getColor(getPreferenceStore(), key(i) + "_rgb"));	//$NON-NLS-1$
		enabledButton.setEnabled(i >= FIXED.length);
		// Fixed entries show checked but disabled, since they are always drawn.
		enabledButton.setSelection(i < FIXED.length || getPreferenceStore().getBoolean(key(i) + "_enabled"));	//$NON-NLS-1$
	}

	/** Lists the fixed colours and the keyword classes again, after the classes changed. */
	public void updateKeywordValues()
	{
		if (highlightList == null || highlightList.isDisposed())
			return;
		highlightList.removeAll();
		for (String f : FIXED)
			highlightList.add(CobolPlugin.getResourceString("HighlightPage." + f));	//$NON-NLS-1$
		for (String name : getKeywordClasses(getPreferenceStore()))
			highlightList.add(name);
		// Selecting item 0 and showing it keeps the selector and the check box in step with a real
		// item after the list is rebuilt.
		highlightList.select(0);
		showSelected();
	}

	public boolean performOk()
	{
		formatPage.performApply();
		keywordPage.performApply();
		// Runs after the sub-pages have applied, so the reloaded colours include what they wrote.
		CobolPlugin.getDefault().getCobolTextTools().loadColors();
		return super.performOk();
	}

	protected void performDefaults()
	{
		IPreferenceStore store = getPreferenceStore();
		// Resets the "_rgb" and "_enabled" keys of every listed item, the fixed ones included,
		// while key() still reads the current class keys, before keywordPage resets the classes
		// themselves.
		for (int i = 0; i < highlightList.getItemCount(); i++)
		{
			store.setToDefault(key(i) + "_rgb");	//$NON-NLS-1$
			store.setToDefault(key(i) + "_enabled");	//$NON-NLS-1$
		}
		formatPage.performDefaults();
		keywordPage.performDefaults();
		// Shows the reset values of the item still selected.
		showSelected();
		super.performDefaults();
	}
}
