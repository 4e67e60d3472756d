package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.text.CobolColorManager;
import com.welbenex.ecd.ui.text.CobolTextTools;

import java.util.Arrays;
import java.util.Vector;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Preference-page section for editing keyword classes and their keywords. Changes stay in memory
 * until performApply writes them to the store; performDefaults reloads the defaults. keys[],
 * keywords[][] and the entries of keywordClassList share one index per class.
 */
public class KeywordPage {

	private static final String		PREF_NAME				= "KeywordPage";							//$NON-NLS-1$
	public static final String		TITLE					= PREF_NAME + ".title";						//$NON-NLS-1$
	public static final String		KEYWORD_CLASS			= PREF_NAME + ".keyword_class";				//$NON-NLS-1$
	public static final String		ADD_CLASS				= PREF_NAME + ".add_keyword_class";			//$NON-NLS-1$
	public static final String		REMOVE_CLASS			= PREF_NAME + ".remove_keyword_class";		//$NON-NLS-1$
	public static final String		RENAME_CLASS			= PREF_NAME + ".rename_keyword_class";		//$NON-NLS-1$
	public static final String		KEYWORDS				= PREF_NAME + ".keywords";					//$NON-NLS-1$
	public static final String		ADD						= PREF_NAME + ".add";						//$NON-NLS-1$
	public static final String		REMOVE					= PREF_NAME + ".remove";					//$NON-NLS-1$
	public static final String		MOVE					= PREF_NAME + ".move";						//$NON-NLS-1$
	public static final String		ADD_KEYWORD				= PREF_NAME + ".add_keyword";				//$NON-NLS-1$
	public static final String		MOVE_KEYWORDS			= PREF_NAME + ".move_keywords";				//$NON-NLS-1$
	public static final String		KEYWORD_TO_ADD			= PREF_NAME + ".keyword_to_add";			//$NON-NLS-1$
	public static final String		DESTINATION				= PREF_NAME + ".destination";				//$NON-NLS-1$
	public static final String		REMOVE_DIALOG_TITLE		= PREF_NAME + ".dialog.remove.title";		//$NON-NLS-1$
	public static final String		REMOVE_DIALOG_MESSAGE	= PREF_NAME + ".dialog.remove.message";		//$NON-NLS-1$
	public static final String		ADD_EXISTS_DIALOG_TITLE		= PREF_NAME + ".dialog.add_exists.title";		//$NON-NLS-1$
	public static final String		ADD_EXISTS_DIALOG_MESSAGE	= PREF_NAME + ".dialog.add_exists.message";		//$NON-NLS-1$
	public static final String		MOVE_DIALOG_TITLE		= PREF_NAME + ".dialog.move.title";			//$NON-NLS-1$
	public static final String		MOVE_DIALOG_MESSAGE		= PREF_NAME + ".dialog.move.message";		//$NON-NLS-1$
	public static final String		ADD_CLASS_DIALOG_TITLE		= PREF_NAME + ".dialog.add_class.title";	//$NON-NLS-1$
	public static final String		ADD_CLASS_DIALOG_MESSAGE	= PREF_NAME + ".dialog.add_class.message";	//$NON-NLS-1$
	public static final String		REMOVE_CLASS_DIALOG_TITLE		= PREF_NAME + ".dialog.remove_class.title";		//$NON-NLS-1$
	public static final String		REMOVE_CLASS_DIALOG_MESSAGE	= PREF_NAME + ".dialog.remove_class.message";	//$NON-NLS-1$
	public static final String		RENAME_CLASS_DIALOG_TITLE		= PREF_NAME + ".dialog.rename_class.title";		//$NON-NLS-1$
	public static final String		RENAME_CLASS_DIALOG_MESSAGE	= PREF_NAME + ".dialog.rename_class.message";	//$NON-NLS-1$

	private static final int		LIST_WIDTH				= 180;
	private static final int		LIST_HEIGHT				= 60;
	private static final int		BUTTON_WIDTH			= 80;
	private static final int		LABEL_WIDTH				= 80;
	private static final int		FIELD_WIDTH				= 140;
	
	private IPreferenceStore		store					= null;		// The preference store.
	private HighlightPage			highlightPage			= null;		// The Highlight Page.

	private Composite				mainPanel				= null;		// Top level panel.

	private org.eclipse.swt.widgets.List keywordClassList	= null;		// List of keyword classes.

	private Combo					keywordClassDestCombo	= null;		// List of destination keyword classes.
	private SelectionAdapter		listListener 			= null;		// Keyword class list listener.
	private org.eclipse.swt.widgets.List keywordsList		= null;		// List of keywords.
	private Text					addKeywordField			= null;		// The add keyword field.

	private int						numKeywordClasses		= 0;		// Number of class bundles.
	private int						currentKeywordClass		= 0;		// The current keyword class.
	/**
	 * Per-class cache that runs parallel to keys[]. A null entry has not been loaded yet, and
	 * getKeywords fills it from the store on first use.
	 */
	private String					keywords[][]			= null;		// Keyword values.
	private String					keys[]					= null;		// Name of  keywords classes.
	/**
	 * removeKeyVector and removeKeyIndexVector are parallel: element n of each describes the same
	 * queued removal. Any insert or delete must touch both at the same position, or performApply
	 * pairs a key with the wrong index.
	 */
	private Vector<String>					removeKeyVector			= null;		// Vector of keys to remove.
	private Vector<Integer>					removeKeyIndexVector	= null;		// Vector of indices for keys to remove.

    /**
     * Reads only the class count and the key names here. Keyword arrays start null and load lazily
     * through getKeywords.
     */
    public KeywordPage(IPreferenceStore store, HighlightPage highlightPage) {
    	
    	super();
    	this.store = store;
    	this.highlightPage = highlightPage;
		numKeywordClasses = store.getInt("CobolEditorPreferencePage.num_keyword_classes");
		keywords = new String[numKeywordClasses][];
		keys = new String[numKeywordClasses];
		for (int i = 0; i < numKeywordClasses; ++i) {
			keys[i] = store.getString("CobolEditorPreferencePage.keyword_class_" + i);
		}
    }

	/**
	 * Replaces the in-memory classes with the store defaults. Every default key is dropped from
	 * the pending-removal queue, so a later apply does not blank a class that has just been
	 * restored.
	 */
	private void setKeywordsToDefaults() {
		
		numKeywordClasses = store.getDefaultInt("CobolEditorPreferencePage.num_keyword_classes");
		keywords = new String[numKeywordClasses][];

		// Get a reference to the keyword scanner, so we can get the keywords
		CobolTextTools cobolTextTools = CobolPlugin.getDefault().getCobolTextTools();
		
		keys = new String[numKeywordClasses];
		for (int i = 0; i < numKeywordClasses; ++i) {
			String key = store.getDefaultString("CobolEditorPreferencePage.keyword_class_" + i);
			keys[i] = key;
			// The queue exists only after a class has been removed or renamed. The second vector
			// is cleared at the same position so the pair stays aligned.
			if (removeKeyVector != null) {
				int keyIndex = removeKeyVector.indexOf(key);
				if (keyIndex >= 0) {
					removeKeyVector.removeElementAt(keyIndex);
					removeKeyIndexVector.removeElementAt(keyIndex);
				}
			}
			keywords[i] = cobolTextTools.getDefaultKeywordsFromPreferenceStore(store, key);
		}
		
	}
	
	/**
	 * Does nothing until the controls exist. The selection index is clamped to 0 when the default
	 * set has fewer classes than the current index.
	 */
	void performDefaults() {
		
		if (keywordsList == null || keywordsList.isDisposed()) {
			return;
		}

		// Temporarily remove the keyword class list listener.
		keywordClassList.removeSelectionListener(listListener);
		
		setKeywordsToDefaults();
		
		// Update the widgets.
		try {
			// The class listener is detached before the arrays and list are rebuilt, so it cannot
			// react while keys[] and the list items are out of step. It is re-added at the end.
			keywordClassList.setItems(HighlightPage.getDefaultKeywordClasses(store));
		} catch (Exception e) {
		}
		
		// For example, if index 5 was selected and the defaults hold 4 classes, the selection
		// falls back to class 0.
		if (currentKeywordClass >= numKeywordClasses) {
			currentKeywordClass = 0;
		}
		
		try {
			keywordClassList.select(currentKeywordClass);
			keywordClassList.showSelection();
		} catch (Exception e) {
		}
		
		String keywords[] = getKeywords(currentKeywordClass);
		if (keywords != null) {
			keywordsList.setItems(keywords);
		} else {
			keywordsList.removeAll();
		}
		
		try {
			keywordClassDestCombo.setItems(keywordClassList.getItems());
			keywordClassDestCombo.select(0);
		} catch (Exception e) {
		}

		// Restore the keyword class list listener.
		keywordClassList.addSelectionListener(listListener);
		
	}
	
	/**
	 * Writes the in-memory state to the store. Queued removals are processed first and the
	 * surviving classes are written afterwards. A key that is both queued and still present is
	 * skipped by the removals, so its keywords and color are kept.
	 */
	void performApply() {

		if (keywordClassList == null || keywordClassList.isDisposed()) {
			return;
		}
		
		// Get a reference to the CobolTextTools, so we can set the keywords.
		CobolTextTools cobolTextTools = CobolPlugin.getDefault().getCobolTextTools();
		
		// Get a reference to the manager, so we can set the keyword class colors.
		CobolColorManager colorManager = (CobolColorManager) cobolTextTools.getColorManager();
		
		// Delete old keys.
		if (removeKeyVector != null) {
			// Each queued key gone from keys[] gets a single empty keyword and a black color. Only
			// indices at or past the current class count also lose their enabled flag and
			// color-manager slot.
			int removeKeyVectorSize = removeKeyVector.size();
			for (int i = 0; i < removeKeyVectorSize; i++) {
				String key = removeKeyVector.elementAt(i);
				int keyIndex = removeKeyIndexVector.elementAt(i).intValue();
				// A renamed class keeps its key, so a key still in keys[] is not removed.
				if (Arrays.asList(keys).contains(key)) {
					continue;
				}
				
				// Remove the keywords.
				cobolTextTools.setKeywordsToPreferenceStore(store, key, new String[] {""});

				// Remove the color preference.
				RGB defaultRGB = new RGB(0, 0, 0);
				try {
					store.setValue(key + "_rgb", StringConverter.asString(defaultRGB));
				} catch (Exception e) {
				}
				
				// Disable the color preference for custom keywords.
				if (keyIndex >= numKeywordClasses) {
					// A removed index below numKeywordClasses is now occupied by another class,
					// and that class's slot is rewritten in the loop below.
					store.setValue(key + "_enabled", false);
					try {
						colorManager.put("cbl_kywrds_" + keyIndex, defaultRGB);
					} catch (Exception e) {
					}
				}
			}
			removeKeyVector = null;
			removeKeyIndexVector = null;
		}
		
		// Set the number of keyword classes.
		store.setValue("CobolEditorPreferencePage.num_keyword_classes", numKeywordClasses);

		// Class positions are rewritten from 0. The store therefore always holds exactly
		// numKeywordClasses consecutive keyword_class_N entries.
		for (int i = 0; i < numKeywordClasses; ++i) {
			// Make sure the keyword key is in the preference store.  This may be a custom keyword.
			String key = keys[i];
			store.setValue("CobolEditorPreferencePage.keyword_class_" + i, key);
			
			// Set the keywords.
			String keywords[] = getKeywords(i);
			if (keywords == null) {
				// An unloadable class is stored as one empty keyword rather than skipped, so its
				// key still exists in the store.
				keywords = new String[] {""};
			}
			cobolTextTools.setKeywordsToPreferenceStore(store, key, keywords);
			
			// Enable the color preferences.  This is a null operation for default keywords.
			RGB rgb = null;
			// A failed or missing color read leaves rgb null, which is handled below.
			try {
				rgb = PreferenceConverter.getColor(store, key + "_rgb");
			} catch (Exception e) {
			}
			
			// Should only happen for new custom keyword classes.
			if (rgb == null) {
				// Classes with no stored color start black and enabled.
				rgb = new RGB(0, 0, 0);
				try {
					store.setValue(key + "_rgb", StringConverter.asString(rgb));
					store.setValue(key + "_enabled", true);
				} catch (Exception e) {
				}
			}
			try {
				// Color-manager entries are keyed by position, cbl_kywrds_0, cbl_kywrds_1, and so
				// on. They follow the order of keys[], not the key names.
				colorManager.put("cbl_kywrds_" + i, rgb);
			} catch (Exception e) {
			}
		}
		
		// Set the keyword class names.
		HighlightPage.setKeywordClasses(store, keywordClassList.getItems());

		// Synchronize when a new keyword class may be added or deleted.
		if (highlightPage != null) {
			highlightPage.updateKeywordValues();
		}
		
	}
	
	/**
	 * Runs from the main panel's dispose listener. Afterwards the disposal checks in
	 * performDefaults and performApply make them return early.
	 */
	private void dispose() {
		
		store = null;
		highlightPage = null;
		mainPanel = null;
		keywordClassDestCombo = null;
		keywordsList = null;
		addKeywordField = null;
		keywords = null;
		keys = null;
		removeKeyVector = null;
		removeKeyIndexVector = null;
		
	}
	
	/**
	 * Copies the visible keyword list back into the cache for class i. It must be called after
	 * each edit of keywordsList, or the edit is lost when another class is selected.
	 */
	private void setKeywordsToList(int i) {
		
		if (keywordsList == null) {
			return;
		}
		keywords[i] = keywordsList.getItems();
		
	}
	
	/**
	 * Appends the keywords not already present in class i, then sorts. For example, {"ADD","MOVE"}
	 * plus {"MOVE","ZERO"} becomes {"ADD","MOVE","ZERO"}. A null or empty input leaves the class
	 * untouched.
	 */
	private void addKeywords(int i, String addNewKeywords[]) {
		
		if (addNewKeywords == null || addNewKeywords.length == 0) {
			return;
		}
		
		// Makes sure keywords[i] is loaded before it is read directly.
		getKeywords(i);
		String oldKeywords[] = keywords[i];
		
		// Add the keywords to the end of the array.
		int oldKeywordsLength = 0;
		if (oldKeywords != null) {
			oldKeywordsLength = oldKeywords.length;
		}
		Vector<String> keywordsVector = new Vector<String>();
		for (int j = 0; j < oldKeywordsLength; ++j) {
			keywordsVector.addElement(oldKeywords[j]);
		}
		for (String newKeyword : addNewKeywords) {
			if (!keywordsVector.contains(newKeyword)) {
				keywordsVector.addElement(newKeyword);
			}
		}
		String newKeywords[] = new String[keywordsVector.size()];
		keywordsVector.copyInto(newKeywords);

		// Sort the keywords and save.
		newKeywords = CobolTextTools.sort(newKeywords);
		keywords[i] = newKeywords;
		
	}
	
	/**
	 * Returns the cached keywords for class i, loading them from the store on first use. Any
	 * exception, including an index outside keys[] such as 0 when there are no classes, yields
	 * null. Callers treat null as an empty list.
	 */
	private String[] getKeywords(int i) {

		try {
			String keywords[] = this.keywords[i];
			if (keywords != null) {
				return keywords;
			}
	
			CobolTextTools cobolTextTools = CobolPlugin.getDefault().getCobolTextTools();
			
			final String key = keys[i];
			this.keywords[i] = cobolTextTools.getKeywordsFromPreferenceStore(store, key);
			return this.keywords[i];
		} catch (Exception e) {
			return null;
		}
		
	}
	
	protected void checkParent(Control control, Composite parent) {
		
		Assert.isTrue(control.getParent() == parent, "Different parents");
		
	}
	
	/**
	 * Maps a display name to a key suffix: the name is lowercased, and every character other than
	 * a-z or 0-9 becomes '_'. For example, "My Class!" becomes "my_class_". Different names can
	 * therefore map to the same key, such as "A B" and "a-b".
	 */
	private String getValidBundleName(String name) {
		
		if (name == null) {
			return "";
		}
		String lowerCaseName = name.toLowerCase();
		StringBuffer validName = new StringBuffer();
		for (int i = 0; i < lowerCaseName.length(); ++i) {
			char c = lowerCaseName.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
				validName.append(c);
			} else {
				validName.append('_');
			}
		}
		return validName.toString();
		
	}
	
	/**
	 * Builds the controls once. Later calls return the same panel, and the assertion requires the
	 * same parent.
	 */
	Control getControl(Composite parent) {
		
		if (mainPanel != null) {
			checkParent(mainPanel, parent);
			return mainPanel;
		}
		
		mainPanel = new Composite(parent, SWT.NONE);
		GridLayout gLayout = new GridLayout();
		gLayout.numColumns = 1;
		gLayout.marginWidth = 20;
		gLayout.marginHeight = 5;
		mainPanel.setLayout(gLayout);
		
		// Create the Keyword Class Group.
		Group keywordClassGroup = new Group(mainPanel, SWT.NONE);
		keywordClassGroup.setText(CobolPlugin.getResourceString(KEYWORD_CLASS) + ":");
		GridLayout keywordClassLayout = new GridLayout();
		keywordClassLayout.numColumns = 2;
		keywordClassGroup.setLayout(keywordClassLayout);
		
		// Create the keyword class list.
		currentKeywordClass = 0;
        // A single-selection list, so getSelectionIndex identifies the one class the keyword
        // controls act on.
        keywordClassList = new org.eclipse.swt.widgets.List(keywordClassGroup, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.widthHint = LIST_WIDTH;
        gridData.heightHint = LIST_HEIGHT;
        keywordClassList.setLayoutData(gridData);
        // These items also fill the destination combo below, so both start in the same order as
        // keys[].
        String items[] = HighlightPage.getKeywordClasses(store);
        if (items != null) {
        	keywordClassList.setItems(items);
        } else {
        	keywordClassList.removeAll();
        }
		try {
			keywordClassList.setSelection(0);
			keywordClassList.showSelection();
		} catch (Exception e) {
		}
		
		// Create the keyword class Add, Remove, Rename buttons.
        Composite keywordClassButtonPanel = new Composite(keywordClassGroup, SWT.NONE);
        GridLayout keywordClassButtonPanelLayout = new GridLayout();
        keywordClassButtonPanelLayout.numColumns = 1;
        keywordClassButtonPanelLayout.marginHeight = 0;
        keywordClassButtonPanelLayout.marginWidth = 0;
        keywordClassButtonPanel.setLayout(keywordClassButtonPanelLayout);
        gridData = new GridData();
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.widthHint = BUTTON_WIDTH;
        keywordClassButtonPanel.setLayoutData(gridData);
        final Button addClassButton = new Button(keywordClassButtonPanel, SWT.PUSH);
        addClassButton.setText(CobolPlugin.getResourceString(ADD_CLASS));
        addClassButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
            	
            	if (event == null) {
            		return;
            	}
            	
            	// Verify that the list exists.
            	if (keywordClassList == null || keywordClassList.isDisposed()) {
            		return;
            	}
            	
    			// Display the dialog to get the new keyword class.
            	String dialogTitle = CobolPlugin.getResourceString(ADD_CLASS_DIALOG_TITLE);
            	if (dialogTitle != null) {
            		dialogTitle = dialogTitle.trim();
            	}
            	String dialogMessage = CobolPlugin.getResourceString(ADD_CLASS_DIALOG_MESSAGE);
            	if (dialogMessage == null) {
            		return;
            	}
            	dialogMessage = dialogMessage.trim();
				InputDialog dlg = new InputDialog(addClassButton.getShell(), dialogTitle, dialogMessage, "", null);
				if (dlg.open() == SWT.CANCEL) {
					return;
				}
				String nameString = dlg.getValue();
				if (nameString == null) {
					return;
				}
				nameString = nameString.trim();
				if (nameString.length() == 0) {
					return;
				}
				
				// Turn off the listener.
				keywordClassList.removeSelectionListener(listListener);
	
				// Add the new keyword class.
				int oldCount = numKeywordClasses;
				// The new class is appended at index oldCount. The keywords cache keeps the
				// unapplied keywords of the other classes, and the new entry is null, so the new
				// class loads from the store on its first getKeywords call.
				numKeywordClasses++;
				keywords = Arrays.copyOf(keywords, numKeywordClasses);
				String newKeys[] = new String[numKeywordClasses];
				if (numKeywordClasses > 1) {
					System.arraycopy(keys, 0, newKeys, 0, oldCount);
				}
				keys = newKeys;
				// Custom classes are stored under this prefix plus the sanitized name, so the name
				// shown in the list can differ from the key.
				keys[oldCount] = "CobolEditorPreferencePage.custom_keywords_" + getValidBundleName(nameString);
				
				// Remove the key string from the delete key vector.
				if (removeKeyVector != null) {
					// Re-adding a name that was removed earlier cancels its queued removal.
					// Otherwise apply would blank the key that was just recreated.
					int keyIndex = removeKeyVector.indexOf(keys[oldCount]);
					if (keyIndex >= 0) {
						removeKeyVector.removeElementAt(keyIndex);
						removeKeyIndexVector.removeElementAt(keyIndex);
					}
				}
				
				// Update the index.
				currentKeywordClass = oldCount;
				
				// Update the key list.
				try {
					keywordClassList.add(nameString);
					keywordClassList.select(oldCount);
					keywordClassList.showSelection();
				} catch (Exception e) {
				}
				
				// Update the edit fields.
				String items[] = getKeywords(currentKeywordClass);
				if (items != null) {
					keywordsList.setItems(items);
				} else {
					keywordsList.removeAll();
				}
				try {
					keywordClassDestCombo.setItems(keywordClassList.getItems());
					keywordClassDestCombo.select(0);
				} catch (Exception e) {
				}
				
				// Turn the listener back on
				keywordClassList.addSelectionListener(listListener);
			}
        });
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.widthHint = BUTTON_WIDTH;
        addClassButton.setLayoutData(gridData);
        final Button removeClassButton = new Button(keywordClassButtonPanel, SWT.PUSH);
        removeClassButton.setText(CobolPlugin.getResourceString(REMOVE_CLASS));
        removeClassButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {

            	if (event == null) {
            		return;
            	}
            	
            	// Verify that there are keyword classes to remove.
            	if (numKeywordClasses <= 0) {
            		return;
            	}
            	
            	// Verify that the list exists.
            	if (keywordClassList == null || keywordClassList.isDisposed()) {
            		return;
            	}
            	
            	// Display the dialog to continue with the removal of the list item.
            	String dialogTitle = CobolPlugin.getResourceString(REMOVE_CLASS_DIALOG_TITLE);
            	if (dialogTitle != null) {
            		dialogTitle = dialogTitle.trim();
            	}
            	String dialogMessage = CobolPlugin.getResourceString(REMOVE_CLASS_DIALOG_MESSAGE);
            	if (dialogMessage == null) {
            		return;
            	}
            	dialogMessage = dialogMessage.trim();
				if (MessageDialog.openQuestion(removeClassButton.getShell(), dialogTitle, dialogMessage) == false) {
					return;
				}
				
				// Update the index.
				int selectionIndex = keywordClassList.getSelectionIndex();
				// Nothing is removed when no class is selected. The confirmation dialog has
				// already been answered at this point.
				if (selectionIndex < 0) {
					return;
				}
				
				// Turn off the listener.
				keywordClassList.removeSelectionListener(listListener);
				
				// Add the keyword class to the vector of keys to delete.
				String removeKey = keys[selectionIndex];
				if (removeKeyVector == null) {
					removeKeyVector = new Vector<String>();
					removeKeyIndexVector = new Vector<Integer>();
				}
				removeKeyVector.addElement(removeKey);
				removeKeyIndexVector.addElement(selectionIndex);
				
				// Remove the keyword class.
				numKeywordClasses--;
				// numKeywordClasses is already decremented, so the copy loop runs count + 1 times
				// over the old array. For example, removing index 1 of 4 gives old keys 0, 2 and
				// 3, with their unapplied keywords.
				String newKeywords[][] = new String[numKeywordClasses][];
				String newKeys[] = new String[numKeywordClasses];
				int newKeysIndex = 0;
				for (int i = 0; i < numKeywordClasses + 1; ++i) {
					if (i == selectionIndex) {
						continue;
					}
					newKeywords[newKeysIndex] = keywords[i];
					newKeys[newKeysIndex++] = keys[i];
				}
				keywords = newKeywords;
				keys = newKeys;
				
				// Update the key list.
				keywordClassList.remove(selectionIndex);
				// After a removal the selection always returns to class 0, and currentKeywordClass
				// is reset to match.
				try {
					keywordClassList.setSelection(0);
					keywordClassList.showSelection();
				} catch (Exception e) {
				}

				// Update the edit fields.
				currentKeywordClass = 0;
				
				String items[] = getKeywords(currentKeywordClass);
				if (items != null) {
					keywordsList.setItems(items);
				} else {
					keywordsList.removeAll();
				}
				
				try {
					keywordClassDestCombo.setItems(keywordClassList.getItems());
					keywordClassDestCombo.select(0);
				} catch (Exception e) {
				}

				// Turn the listener back on
				keywordClassList.addSelectionListener(listListener);
				
			}
        });
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.widthHint = BUTTON_WIDTH;
        removeClassButton.setLayoutData(gridData);
        Button renameClassButton = new Button(keywordClassButtonPanel, SWT.PUSH);
        renameClassButton.setText(CobolPlugin.getResourceString(RENAME_CLASS) + "...");
        renameClassButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
            	
            	if (event == null) {
            		return;
            	}
            	
            	// Verify that the list exists.
            	if (keywordClassList == null || keywordClassList.isDisposed()) {
            		return;
            	}
            	
            	// Display the dialog to rename the keyword class.
            	String dialogTitle = CobolPlugin.getResourceString(RENAME_CLASS_DIALOG_TITLE);
            	if (dialogTitle != null) {
            		dialogTitle = dialogTitle.trim();
            	}
            	String dialogMessage = CobolPlugin.getResourceString(RENAME_CLASS_DIALOG_MESSAGE);
            	if (dialogMessage == null) {
            		return;
            	}
            	dialogMessage = dialogMessage.trim();
            	String selection[] = keywordClassList.getSelection();
            	if (selection == null || selection.length < 1) {
            		return;
            	}
            	InputDialog dlg = new InputDialog(renameClassButton.getShell(), dialogTitle, dialogMessage, selection[0], null);
				if (dlg.open() == SWT.CANCEL) {
					return;
				}
				String nameString = dlg.getValue();
				if (nameString == null) {
					return;
				}
				nameString = nameString.trim();
				if (nameString.length() == 0) {
					return;
				}
				// Renaming that changes only letter case is ignored.
				if (selection[0].equalsIgnoreCase(nameString)) {
					return;
				}
				
				// Turn off the listener.
				keywordClassList.removeSelectionListener(listListener);
	
				// Add the keyword class to the vector of keys to delete.
				int selectionIndex = keywordClassList.getSelectionIndex();
				// A rename queues the old key for removal but leaves keys[selectionIndex]
				// unchanged. Only the list label changes, and because apply skips a queued key
				// that is still in keys[], that key keeps its keywords and color.
				String removeKey = keys[selectionIndex];
				if (removeKeyVector == null) {
					removeKeyVector = new Vector<String>();
					removeKeyIndexVector = new Vector<Integer>();
				}
				removeKeyVector.addElement(removeKey);
				removeKeyIndexVector.addElement(selectionIndex);
				
				// Update the key list.
				try {
					keywordClassList.remove(selectionIndex);
					keywordClassList.add(nameString, selectionIndex);
					keywordClassList.select(selectionIndex);
					keywordClassList.showSelection();
				} catch (Exception e) {
				}
				
				// Update the edit fields.
				try {
					keywordClassDestCombo.setItems(keywordClassList.getItems());
					keywordClassDestCombo.select(0);
				} catch (Exception e) {
				}
				
				// Turn the listener back on
				keywordClassList.addSelectionListener(listListener);
			}
        });
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.widthHint = BUTTON_WIDTH;
        renameClassButton.setLayoutData(gridData);

        // Create the layout for the keyword class group.
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		keywordClassGroup.setLayoutData(gridData);

		// Create the Keywords Group.
		Group keywordGroup = new Group(mainPanel, SWT.NONE);
		keywordGroup.setText(CobolPlugin.getResourceString(KEYWORDS) + ":");
		GridLayout keywordGroupLayout = new GridLayout();
		keywordGroupLayout.numColumns = 2;
		keywordGroup.setLayout(keywordGroupLayout);

		// Create the keywords list.
        keywordsList = new org.eclipse.swt.widgets.List(keywordGroup, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
        gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.widthHint = LIST_WIDTH;
        gridData.heightHint = LIST_HEIGHT;
        keywordsList.setLayoutData(gridData);
        String keywordItems[] = getKeywords(0);
        if (keywordItems != null) {
        	keywordsList.setItems(keywordItems);
        } else {
        	keywordsList.removeAll();
        }
		try {
			keywordsList.setSelection(0);
			keywordsList.showSelection();
		} catch (Exception e) {
		}
		
		// Create the Remove button.
		Button removeButton = new Button(keywordGroup, SWT.PUSH);
		removeButton.setText(CobolPlugin.getResourceString(REMOVE));
		removeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
            	
            	if (event == null) {
            		return;
            	}
            	
            	// Verify that the list exists.
            	if (keywordsList == null || keywordsList.isDisposed()) {
            		return;
            	}
            	
            	// Get the selection list.  Do nothing if nothing selected.
            	int selectionIndices[] = keywordsList.getSelectionIndices();
            	if (selectionIndices == null) {
            		return;
            	}
            	
            	if (selectionIndices.length > 0) {
            		
            		// Display the dialog to continue with the removal of the list item.
                	String dialogTitle = CobolPlugin.getResourceString(REMOVE_DIALOG_TITLE);
                	if (dialogTitle != null) {
                		dialogTitle = dialogTitle.trim();
                	}
                	String dialogMessage = CobolPlugin.getResourceString(REMOVE_DIALOG_MESSAGE);
                	if (dialogMessage == null) {
                		return;
                	}
                	dialogMessage = dialogMessage.trim();
    				if (MessageDialog.openQuestion(removeButton.getShell(), dialogTitle, dialogMessage) == false) {
    					return;
    				}

    				// Removal first changes only the widget. The cache is then refreshed from it,
    				// because the cache is what apply persists.
    				keywordsList.remove(selectionIndices);

    				// Update the Keywords list for safety.
    				setKeywordsToList(currentKeywordClass);
    				
    			}
            	
			}
		});
        gridData = new GridData();
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.widthHint = BUTTON_WIDTH;
        removeButton.setLayoutData(gridData);

        // Create the layout for the keywords group.
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		keywordGroup.setLayoutData(gridData);
		
		// Create the Add Keyword Group.
		Group addGroup = new Group(mainPanel, SWT.NONE);
		addGroup.setText(CobolPlugin.getResourceString(ADD_KEYWORD) + ":");
		GridLayout addGroupLayout = new GridLayout();
		addGroupLayout.numColumns = 3;
		addGroup.setLayout(addGroupLayout);
		
		// Create the add keyword label.
		Label keywordToAddLabel = new Label(addGroup, SWT.LEFT);
		keywordToAddLabel.setText(CobolPlugin.getResourceString(KEYWORD_TO_ADD) + ":");
		gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.widthHint = LABEL_WIDTH;
		keywordToAddLabel.setLayoutData(gridData);

		// Create the add keywords field.
		addKeywordField = new Text(addGroup, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.widthHint = FIELD_WIDTH;
		addKeywordField.setLayoutData(gridData);
		
		// Create the Add button.
		Button addButton = new Button(addGroup, SWT.PUSH);
		addButton.setText(CobolPlugin.getResourceString(ADD));
		addButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
            	
            	if (event == null) {
            		return;
            	}
            	
            	// Verify that there are keyword classes to add to.
            	if (numKeywordClasses <= 0) {
            		return;
            	}
            	
            	// Verify that the list exists.
            	if (keywordsList == null || keywordsList.isDisposed()) {
            		return;
            	}
            	
            	// Verify that the keyword text field exists.
            	if (addKeywordField == null || addKeywordField.isDisposed()) {
            		return;
            	}
            	
            	// Get the keyword string.  Convert to upper case, and strip leading and trailing spaces.
            	// Do nothing if no name is entered.
            	String addKeywordString = addKeywordField.getText();
            	if (addKeywordString == null) {
            		return;
            	}
            	// Keywords are stored uppercase. The duplicate check below therefore compares
            	// against the uppercased form.
            	addKeywordString = addKeywordString.trim().toUpperCase();
            	if (addKeywordString.length() == 0) {
            		return;
            	}
            	
            	// Do nothing if already on the list.
            	if (keywordsList.indexOf(addKeywordString) >= 0) {
            		
            		// Display the dialog to alert the user that the entry already exists.
                	String dialogTitle = CobolPlugin.getResourceString(ADD_EXISTS_DIALOG_TITLE);
                	if (dialogTitle != null) {
                		dialogTitle = dialogTitle.trim();
                	}
                	String dialogMessage = CobolPlugin.getResourceString(ADD_EXISTS_DIALOG_MESSAGE);
                	if (dialogMessage == null) {
                		return;
                	}
                	dialogMessage = dialogMessage.trim();
    				MessageDialog.openInformation(addButton.getShell(), dialogTitle, dialogMessage);
    				return;
            	}
            	
            	// The duplicate check uses the visible list, which shows currentKeywordClass. The
            	// add targets that same class.
            	int selectionIndex = currentKeywordClass;
            	
            	// Add the name to the list and to the names array for safety.
            	keywordsList.add(addKeywordString);
            	// The list is synced into the cache, sorted, shown again and synced a second time,
            	// so the cache and the widget hold the same sorted order.
            	setKeywordsToList(selectionIndex);
            	
            	// Give user feedback.
            	String sortedKeywords[] = keywords[selectionIndex];
            	if (sortedKeywords == null) {
            		return;
            	}
            	sortedKeywords = CobolTextTools.sort(sortedKeywords);
            	keywordsList.setItems(sortedKeywords);
            	setKeywordsToList(selectionIndex);
            	int index = keywordsList.indexOf(addKeywordString);
            	if (index >= 0) {
            		keywordsList.setSelection(index);
            		keywordsList.showSelection();
            	}
            	// The field keeps the uppercased text so the stored form is visible.
            	addKeywordField.setText(addKeywordString);
            	
			}
        });
        gridData = new GridData();
        gridData.verticalAlignment = GridData.CENTER;
        gridData.horizontalAlignment = GridData.END;
        gridData.widthHint = BUTTON_WIDTH;
        addButton.setLayoutData(gridData);

        // Create the layout for the add keyword group.
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		addGroup.setLayoutData(gridData);
        
		
		// Create the Move Keywords Group.
		Group moveGroup = new Group(mainPanel, SWT.NONE);
		moveGroup.setText(CobolPlugin.getResourceString(MOVE_KEYWORDS) + ":");
		GridLayout moveGroupLayout = new GridLayout();
		moveGroupLayout.numColumns = 3;
		moveGroup.setLayout(moveGroupLayout);
		
		// Create the destination label.
		Label destinationLabel = new Label(moveGroup, SWT.LEFT);
		destinationLabel.setText(CobolPlugin.getResourceString(DESTINATION) + ":");
		gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.widthHint = LABEL_WIDTH;
		destinationLabel.setLayoutData(gridData);
		
		// Create the keywords destination combo.
		keywordClassDestCombo = new Combo(moveGroup, SWT.READ_ONLY | SWT.DROP_DOWN);
		// If getKeywordClasses returned null, the combo receives null here, unlike the keyword
		// class list above, which calls removeAll.
		keywordClassDestCombo.setItems(items);
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.widthHint = FIELD_WIDTH;
		keywordClassDestCombo.setLayoutData(gridData);
		keywordClassDestCombo.select(0);
		
		// Create the Move button.
		Button moveButton = new Button(moveGroup, SWT.PUSH);
		moveButton.setText(CobolPlugin.getResourceString(MOVE));
		moveButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
            	
            	if (event == null) {
            		return;
            	}
            	
            	// Verify that there are keyword classes to move to.
            	if (numKeywordClasses <= 0) {
            		return;
            	}
            	
            	// Verify that the keywords list exists.
            	if (keywordsList == null || keywordsList.isDisposed()) {
            		return;
            	}
            	
            	// Verify that the destination combo exists.
            	if (keywordClassDestCombo == null || keywordClassDestCombo.isDisposed()) {
            		return;
            	}
            	
            	// Either do nothing if the source and destination are equal
            	// or get the source and destination index.
            	int sourceIndex = currentKeywordClass;
            	// The combo indices match keys[] because every change to the class list also
            	// reloads the combo from its items.
            	int destinationIndex = keywordClassDestCombo.getSelectionIndex();
            	if (sourceIndex == destinationIndex) {
            		return;
            	}
            	
            	// Get the selection list.  Do nothing if nothing selected.
            	int selectionIndices[] = keywordsList.getSelectionIndices();
            	if (selectionIndices == null) {
            		return;
            	}
            	// The selected strings are captured before removal, since indices are invalid
            	// afterwards. The source cache is updated before the destination so each change is
            	// persisted.
            	if (selectionIndices.length > 0) {
            		
            		// Display the dialog to continue with the move.
                	String dialogTitle = CobolPlugin.getResourceString(MOVE_DIALOG_TITLE);
                	if (dialogTitle != null) {
                		dialogTitle = dialogTitle.trim();
                	}
                	String dialogMessage = CobolPlugin.getResourceString(MOVE_DIALOG_MESSAGE);
                	if (dialogMessage == null) {
                		return;
                	}
                	dialogMessage = dialogMessage.trim();
    				if (MessageDialog.openQuestion(moveButton.getShell(), dialogTitle, dialogMessage) == false) {
    					return;
    				}
    				
    				// Copy the selected items to a temporary list.
    				String movedKeywordsList[] = keywordsList.getSelection();
    				
    				// Remove the selected items from the keywords list.
    				keywordsList.remove(selectionIndices);
    				
    				// Update the keywords list for the source.
    				setKeywordsToList(sourceIndex);
    				
    				// Add the keywords to the destination list.
    				addKeywords(destinationIndex, movedKeywordsList);
            	}
            	
			}
		});
        gridData = new GridData();
        gridData.verticalAlignment = GridData.CENTER;
        gridData.horizontalAlignment = GridData.END;
        gridData.widthHint = BUTTON_WIDTH;
        moveButton.setLayoutData(gridData);

        // Create the layout for the move keywords group.
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		moveGroup.setLayoutData(gridData);
		
        // Clears the references when the page is torn down. The dispose methods above then see
        // null or disposed widgets and return early.
        mainPanel.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				
				dispose();
				
			}

        });

        // Detaches the selection listener and clears the list reference when the class list is
        // disposed.
        keywordClassList.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				
				if (listListener != null && keywordClassList != null && !keywordClassList.isDisposed()) {
					keywordClassList.removeSelectionListener(listListener);
				}
				listListener = null;
				keywordClassList = null;
				
			}

        });

        // Created last and attached after the list is filled, so the initial setSelection(0) and
        // the setup code never run it.
        listListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
            	
            	if (event == null) {
            		return;
            	}
            	
            	// This is the only place a user selection changes currentKeywordClass. The other
            	// handlers set it directly while the listener is detached.
            	currentKeywordClass = keywordClassList.getSelectionIndex();
            	
            	// Update the edit fields.
            	String items[] = getKeywords(currentKeywordClass);
            	if (items != null) {
            		keywordsList.setItems(items);
            	} else {
            		keywordsList.removeAll();
            	}
            }
        };
        keywordClassList.addSelectionListener(listListener);

        return mainPanel;

	}
	
}
