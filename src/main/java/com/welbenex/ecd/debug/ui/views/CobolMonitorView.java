package com.welbenex.ecd.debug.ui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * COBOL Monitor view: COBOL data names found in the program and added to the monitor are read
 * again each time the thread stops; a value that changed since the stop before is shown in red.
 */
public class CobolMonitorView extends CobolDebugView {
	public static final String ID = "com.welbenex.ecd.debug.ui.views.CobolMonitorView"; //$NON-NLS-1$
	static final String viewTitle = "COBOL Monitor"; //$NON-NLS-1$

	private CobolMonitorSearchThread searchThread;
	private Button addButton;
	private Table monitorTable;

	@Override
	String getViewTitle() {
		return viewTitle;
	}

	@Override
	void createContents(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		createSearch(parent, this::search);
		addButton = new Button(parent, SWT.PUSH);
		addButton.setText("Monitor"); //$NON-NLS-1$
		addButton.setEnabled(false);
		// add() ignores a null name, so pressing Monitor with nothing selected does nothing.
		addButton.addListener(SWT.Selection, e -> add(selectedName()));
		// Double-click or Enter on a result pages in more names from the last search; before the
		// first search nothing happens.
		findTree.addListener(SWT.DefaultSelection, e -> {
			if (searchThread != null) {
				loadMore(searchThread.srchNamevals);
			}
		});
		monitorTable = createValueTable(parent);
	}

	/** Runs a search from the search text on; the search before is killed. */
	private void search() {
		if (searchThread != null) {
			// The old search is killed before the canRead check, so it stops even when no new
			// search can start.
			searchThread.kill = true;
		}
		if (!canRead()) {
			return;
		}
		searchThread = new CobolMonitorSearchThread(this, searchText.getText().trim(), findTree, addButton);
		searchThread.start();
	}

	private void add(String name) {
		if (name != null) {
			ElementInfo info = new ElementInfo();
			info.name = name;
			info.isCobol = true;
			info.varData = getCobolValue(name);
			TableItem item = new TableItem(monitorTable, SWT.NONE);
			item.setData(info);
			// varData keeps the value read here; later stops compare against it.
			item.setText(new String[] { name, (String) info.varData });
		}
	}

	/** Reads the monitored names again and marks the values that changed. */
	@Override
	void frameChanged() {
		if (!canRead()) {
			return;
		}
		// A system color is owned by the display and must not be disposed.
		Color changed = monitorTable.getDisplay().getSystemColor(SWT.COLOR_RED);
		for (TableItem item : monitorTable.getItems()) {
			ElementInfo info = (ElementInfo) item.getData();
			String value = getCobolValue(info.name);
			// varData changes only when the value differs, so a row is red only for the stop where
			// its value changed.
			boolean change = !value.equals(info.varData);
			if (change) {
				info.varData = value;
				info.lastUpdate = System.currentTimeMillis();
			}
			item.setText(1, value);
			// A null foreground restores the default color, clearing the red from the stop before.
			item.setForeground(change ? changed : null);
		}
	}
}
