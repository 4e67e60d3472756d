package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.debug.core.CDIDebugModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * COBOL Variables view: finds the COBOL data names of the program in the selected COBOL frame,
 * shows the values of the names added from the results (read again each time the thread stops),
 * and locates a name's definition in the COBOL source.
 */
public class CobolVariablesView extends CobolDebugView {
	public static final String ID = "com.welbenex.ecd.debug.ui.views.CobolVariablesView"; //$NON-NLS-1$
	static final String viewTitle = "COBOL Variables"; //$NON-NLS-1$

	private CobolVariablesSearchThread searchThread;
	private Button addButton;
	private Button locbutton;
	private Table valueTable;

	@Override
	String getViewTitle() {
		return viewTitle;
	}

	@Override
	void createContents(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		createSearch(parent, this::search);
		Composite buttons = new Composite(parent, SWT.NONE);
		// Two equal-width columns hold Add and Locate side by side.
		buttons.setLayout(new GridLayout(2, true));
		addButton = new Button(buttons, SWT.PUSH);
		addButton.setText("Add"); //$NON-NLS-1$
		addButton.setEnabled(false);
		addButton.addListener(SWT.Selection, e -> add(selectedName()));
		locbutton = new Button(buttons, SWT.PUSH);
		locbutton.setText("Locate"); //$NON-NLS-1$
		locbutton.setEnabled(false);
		locbutton.addListener(SWT.Selection, e -> locate(selectedName()));
		// Double-click or Enter on a result pages in more names; nothing happens before the first
		// search.
		findTree.addListener(SWT.DefaultSelection, e -> {
			if (searchThread != null) {
				loadMore(searchThread.srchNamevals);
			}
		});
		valueTable = createValueTable(parent);
	}

	/** Runs a search from the search text on; the search before is killed. */
	private void search() {
		if (searchThread != null) {
			// The old search is killed even when canRead fails and no new one starts.
			searchThread.kill = true;
		}
		if (!canRead()) {
			return;
		}
		searchThread = new CobolVariablesSearchThread(this, searchText.getText().trim(), findTree, addButton, locbutton);
		searchThread.start();
	}

	private void add(String name) {
		if (name != null) {
			TableItem item = new TableItem(valueTable, SWT.NONE);
			item.setText(new String[] { name, getCobolValue(name) });
		}
	}

	@Override
	void frameChanged() {
		// The items carry no data, so the name is read back from column 0; each value is replaced
		// with no change marking.
		for (TableItem item : valueTable.getItems()) {
			item.setText(1, getCobolValue(item.getText(0)));
		}
	}

	/**
	 * Opens the COBOL source of the frame on the definition of the name: the first line with a
	 * level number and the name (its first part when it is qualified, "_" read as "-").
	 */
	private void locate(String name) {
		if (name == null || currStackFrame == null) {
			return;
		}
		// Only a workspace file can be opened in an editor; any other source gives no result.
		IResource resource = CDIDebugModel.getSourceResource(currStackFrame);
		if (!(resource instanceof IFile)) {
			return;
		}
		// For example, "CUST_NAME_OF_CUST_REC" becomes "CUST-NAME"; the split ignores case.
		String item = name.split("(?i)_OF_")[0].replace('_', '-'); //$NON-NLS-1$
		// Matches, ignoring case, a line such as "000100 05 CUST-NAME PIC X." with up to seven
		// leading characters, a one- or two-digit level and then the name. The trailing space or
		// period keeps CUST-NAME from matching CUST-NAME-2.
		Pattern definition = Pattern.compile("(?im)^.{0,7}\\s*\\d{1,2}\\s+(" + Pattern.quote(item) + ")[\\s.]"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			IEditorPart part = IDE.openEditor(getSite().getPage(), (IFile) resource);
			if (part instanceof ITextEditor) {
				ITextEditor editor = (ITextEditor) part;
				IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
				// The whole document is searched and only the first match is used.
				Matcher m = definition.matcher(doc.get());
				if (m.find()) {
					// The selection covers the name alone, from its start in group 1.
					editor.selectAndReveal(m.start(1), item.length());
				}
			}
		}
		catch (PartInitException e) {
			// the source cannot be opened
		}
	}
}
