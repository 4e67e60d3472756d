package com.welbenex.ecd.debug.ui.views;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * COBOL Context view: the data of the program in the selected COBOL frame by section (working
 * storage, local storage, linkage, file, screen and shared storage), each level-01 item with its
 * value. A section is read from the program when it is opened and again each time the thread stops.
 */
public class CobolContextView extends CobolDebugView {
	public static final String ID = "com.welbenex.ecd.debug.ui.views.CobolContextView"; //$NON-NLS-1$
	static final String viewTitle = "COBOL Context"; //$NON-NLS-1$

	/** The sections as the runtime's _debug_getCobolSection01s names them */
	static final String[] SECTIONS = { "Working-Storage Variables", "Local Storage Variables", "Linkage Variables", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"File Section", "Screen Section", "Shared-Storage Variables" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private Tree contextTree;

	@Override
	String getViewTitle() {
		return viewTitle;
	}

	@Override
	void createContents(Composite parent) {
		parent.setLayout(new FillLayout());
		contextTree = new Tree(parent, SWT.BORDER | SWT.FULL_SELECTION);
		contextTree.setHeaderVisible(true);
		TreeColumn name = new TreeColumn(contextTree, SWT.NONE);
		name.setText("Name"); //$NON-NLS-1$
		name.setWidth(250);
		TreeColumn value = new TreeColumn(contextTree, SWT.NONE);
		value.setText("Value"); //$NON-NLS-1$
		value.setWidth(300);
		for (String section : SECTIONS) {
			TreeItem item = new TreeItem(contextTree, SWT.NONE);
			item.setText(section);
			// This empty child only gives the section an expand arrow; readSection replaces it
			// when the section is opened.
			new TreeItem(item, SWT.NONE);
		}
		// A section's data is read from the program only when that section is expanded.
		contextTree.addListener(SWT.Expand, e -> readSection((TreeItem) e.item));
	}

	@Override
	void frameChanged() {
		for (TreeItem section : contextTree.getItems()) {
			// Open sections are read again. Closed ones are reset to a placeholder, so the next
			// expand reads fresh values.
			if (section.getExpanded()) {
				readSection(section);
			}
			else {
				section.removeAll();
				new TreeItem(section, SWT.NONE);
			}
		}
	}

	/** Lists the level-01 items of the section ("Wrk$NAME" keys) with their values. */
	private void readSection(TreeItem section) {
		// If the program cannot be read, the section is left with no children.
		section.removeAll();
		try {
			IJavaObject program = canRead() ? getProgram() : null;
			if (program == null) {
				return;
			}
			IJavaValue[] names = section01s(program, section.getText(), 0);
			IJavaValue[] items = section01s(program, section.getText(), 1);
			// Keys and items are paired by index; if the two arrays differ in length, only the
			// shorter count is shown.
			for (int i = 0; i < names.length && i < items.length; i++) {
				String key = names[i].getValueString();
				TreeItem item = new TreeItem(section, SWT.NONE);
				// The key "Wrk$NAME" shows as "NAME". A key with no '$' gives indexOf -1, so the
				// whole key is shown.
				item.setText(new String[] { key.substring(key.indexOf('$') + 1), valueText(items[i]) });
			}
		}
		catch (DebugException e) {
			// A read failure appears as a row under the section instead of propagating.
			new TreeItem(section, SWT.NONE).setText(e.getMessage());
		}
	}

	/** The keys (type 0) or the data items (type 1) of a section. */
	private IJavaValue[] section01s(IJavaObject program, String section, int type) throws DebugException {
		IJavaValue result = currDebugTarget.sendMessageIDE(viewTitle, currStackFrame, program, _debug_getCobolSection01s_Method,
				_debug_getCobolSection01s_Sign, new IJavaValue[] { currDebugTarget.newValue(section), currDebugTarget.newValue(type) });
		// A result that is not an array, null included, is treated as an empty section.
		return result instanceof IJavaArray ? ((IJavaArray) result).getValues() : new IJavaValue[0];
	}
}
