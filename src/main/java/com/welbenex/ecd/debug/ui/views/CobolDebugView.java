package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextService;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;

/**
 * What the COBOL debug views share: they follow the COBOL frame selected in the Debug view
 * (currStackFrame, currDebugTarget), refresh when its thread suspends, and read the program's data
 * by calling the COBOL runtime's debug methods on the program object in the frame's thread.
 */
abstract class CobolDebugView extends ViewPart implements IDebugContextListener, IDebugEventSetListener, ICobolRuntime {

	/** The entry after the shown search results that shows the next ones */
	static final String loadMoreResults = "<more...>"; //$NON-NLS-1$

	/** The number of search results shown at a time */
	int resultsLimit = 100;
	/** The number of search results shown */
	int resultsCntr;
	/**
	 * Both are null when the Debug view's context is not a COBOL frame. currDebugTarget is null
	 * exactly when currStackFrame is.
	 */
	CDIStackFrame currStackFrame;
	CDIDebugTarget currDebugTarget;

	/** The search text and the tree of the COBOL names found */
	Text searchText;
	Tree findTree;

	/** Creates the view's controls. */
	abstract void createContents(Composite parent);

	/** Shows the data of the current frame (on the UI thread); currStackFrame may be null. */
	abstract void frameChanged();

	/** Title of the calls the view makes to the program */
	abstract String getViewTitle();

	@Override
	public void createPartControl(Composite parent) {
		// The controls exist before the listeners are added and before setFrame, because
		// frameChanged uses them.
		createContents(parent);
		IDebugContextService service = DebugUITools.getDebugContextManager().getContextService(getSite().getWorkbenchWindow());
		service.addDebugContextListener(this);
		DebugPlugin.getDefault().addDebugEventListener(this);
		// This shows the frame already selected when the view opens, instead of waiting for the
		// next context change.
		setFrame(service.getActiveContext());
	}

	@Override
	public void dispose() {
		// Both listeners must be removed here, or the debug plugin and context service would keep
		// calling a disposed view.
		DebugUITools.getDebugContextManager().getContextService(getSite().getWorkbenchWindow()).removeDebugContextListener(this);
		DebugPlugin.getDefault().removeDebugEventListener(this);
		super.dispose();
	}

	@Override
	public void debugContextChanged(DebugContextEvent event) {
		// Only activation changes the frame; other context event flags are ignored.
		if ((event.getFlags() & DebugContextEvent.ACTIVATED) != 0) {
			setFrame(event.getContext());
		}
	}

	private void setFrame(ISelection context) {
		// Only the first selected element counts. Anything that does not adapt to CDIStackFrame
		// clears the frame.
		Object element = context instanceof IStructuredSelection ? ((IStructuredSelection) context).getFirstElement() : null;
		CDIStackFrame frame = element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(CDIStackFrame.class) : null;
		currStackFrame = frame;
		currDebugTarget = frame == null ? null : frame.getCDIDebugTarget();
		frameChanged();
	}

	/** When the thread of the current frame suspends again, the view shows the new values. */
	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		// The frame is read once, so every event in the batch is compared against the same frame
		// even if setFrame runs meanwhile.
		CDIStackFrame frame = currStackFrame;
		for (DebugEvent event : events) {
			// Debug events arrive off the UI thread, so the refresh is queued with asyncExec. Each
			// matching event in a batch queues its own refresh.
			if (frame != null && event.getKind() == DebugEvent.SUSPEND && event.getSource() == frame.getThread()) {
				Display.getDefault().asyncExec(() -> {
					// This checks only findTree. Views that never create the search row, where
					// findTree is null, always refresh.
					if (!findTreeDisposed()) {
						frameChanged();
					}
				});
			}
		}
	}

	private boolean findTreeDisposed() {
		return findTree != null && findTree.isDisposed();
	}

	/** Whether the view has a suspended COBOL frame to read from. */
	boolean canRead() {
		// currDebugTarget needs no separate null check, since setFrame sets it together with
		// currStackFrame.
		return currStackFrame != null && currStackFrame.isSuspended() && currDebugTarget.canIDESendMessage();
	}

	/** The program object of the current frame, or null. */
	IJavaObject getProgram() throws DebugException {
		CDIVariable top = currStackFrame.getTopVariable();
		// A frame without a top variable gives null, which callers treat as nothing to read.
		return top == null ? null : (IJavaObject) top.getValue();
	}

	/** The text of a COBOL data item (the runtime's toText), or of another value. */
	String valueText(IJavaValue value) throws DebugException {
		if (value == null || value.isNull()) {
			return ""; //$NON-NLS-1$
		}
		// Objects other than Strings are rendered by the runtime's toText inside the target. If
		// that returns null, the value's own string is used.
		if (value instanceof IJavaObject && !"java.lang.String".equals(value.getJavaType().getName())) { //$NON-NLS-1$
			IJavaValue text = currDebugTarget.sendMessageIDE(getViewTitle(), currStackFrame, (IJavaObject) value, toText_Method, toText_Sign, null);
			if (text != null) {
				return text.getValueString();
			}
		}
		return value.getValueString();
	}

	/** The value of a COBOL data name in the current frame, "" when it cannot be read. */
	String getCobolValue(String name) {
		try {
			IJavaObject program = canRead() ? getProgram() : null;
			if (program == null) {
				return ""; //$NON-NLS-1$
			}
			IJavaValue value = currDebugTarget.sendMessageIDE(getViewTitle(), currStackFrame, program, _debug_getCobolHoverVariable_Method,
					_debug_getCobolHoverVariable_Sign, new IJavaValue[] { currDebugTarget.newValue(name), currDebugTarget.newValue("") }); //$NON-NLS-1$
			return valueText(value);
		}
		catch (DebugException e) {
			// The error message is returned in place of the value, so it appears where the value
			// would be.
			return e.getMessage();
		}
	}

	/** The search row: the text, a Find button that runs the search, and the tree of names found. */
	void createSearch(Composite parent, Runnable search) {
		Composite row = new Composite(parent, SWT.NONE);
		row.setLayout(new GridLayout(2, false));
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		searchText = new Text(row, SWT.BORDER | SWT.SEARCH);
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Pressing Enter in the search text runs the same search as the Find button.
		searchText.addListener(SWT.DefaultSelection, e -> search.run());
		Button find = new Button(row, SWT.PUSH);
		find.setText("Find"); //$NON-NLS-1$
		find.addListener(SWT.Selection, e -> search.run());
		findTree = new Tree(parent, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 120;
		findTree.setLayoutData(gd);
	}

	/** A table of COBOL names and their values; Delete removes the selected rows. */
	Table createValueTable(Composite parent) {
		Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new TableColumn(table, SWT.NONE).setText("Name"); //$NON-NLS-1$
		new TableColumn(table, SWT.NONE).setText("Value"); //$NON-NLS-1$
		table.getColumn(0).setWidth(200);
		table.getColumn(1).setWidth(300);
		table.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.DEL) {
				// Delete only removes rows from the table; nothing in the program changes.
				table.remove(table.getSelectionIndices());
			}
		});
		return table;
	}

	/** Adds the next search results in place of the load-more entry. */
	void loadMore(IJavaValue[] names) {
		TreeItem[] items = findTree.getItems();
		// This does nothing unless the last row is the load-more entry, for example before any
		// search or once all names are shown.
		if (names == null || items.length == 0 || !loadMoreResults.equals(items[items.length - 1].getText())) {
			return;
		}
		// The load-more entry is removed first, so the new names follow the ones already listed.
		items[items.length - 1].dispose();
		try {
			// With 250 names, resultsCntr 100 and limit 100, end is 200, so names 100 to 199 are
			// added. The next call stops at 250.
			int end = Math.min(names.length, resultsCntr + resultsLimit);
			for (; resultsCntr < end; resultsCntr++) {
				new TreeItem(findTree, SWT.NONE).setText(names[resultsCntr].getValueString());
			}
		}
		catch (DebugException e) {
			// the thread has run on: the search is to be made again
		}
		// If reading stopped early, resultsCntr is still below names.length, so the load-more
		// entry comes back.
		if (resultsCntr < names.length) {
			new TreeItem(findTree, SWT.NONE).setText(loadMoreResults);
		}
	}

	/** The COBOL name selected in the search results, or null. */
	String selectedName() {
		TreeItem[] sel = findTree.getSelection();
		// The load-more entry is not a COBOL name, so selecting it gives null.
		return sel.length == 0 || loadMoreResults.equals(sel[0].getText()) ? null : sel[0].getText();
	}

	@Override
	public void setFocus() {
		if (searchText != null) {
			searchText.setFocus();
		}
	}
}
