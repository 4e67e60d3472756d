/*
 * Shows a check tree of the running (not terminated) COBOL debug targets with their threads, and
 * writes the checked thread of each target back to the breakpoint as its thread filter. The
 * FieldEditor base calls doFillIntoGrid from createControl, so the tree is built and checked from
 * the breakpoint's current filters there and not in doLoad. checkStateChanged keeps at most one
 * checked thread per target and gray-checks that target. doStore asks the content provider for the
 * targets again, then sets or removes one filter for each of them.
 */
package com.welbenex.ecd.internal.debug.ui.actions;

import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolThread;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The thread filters of a COBOL breakpoint: the running COBOL debug targets with their threads;
 * a checked thread is the one thread of its target that the breakpoint stops in. Stored when the
 * page is accepted.
 */
public class ThreadFilterViewer extends FieldEditor {

	private final ICobolBreakpoint fBreakpoint;
	private Label fLabel;
	private CheckboxTreeViewer fViewer;
	private IDebugModelPresentation fPresentation;

	public ThreadFilterViewer(Composite parent, ICobolBreakpoint breakpoint) {
		// Must be set before createControl, because doFillIntoGrid runs inside it and reads this
		// breakpoint's filters.
		fBreakpoint = breakpoint;
		createControl(parent);
	}

	/**
	 * The label and the tree each fill a whole row, so both span every column of the grid.
	 */
	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) fLabel.getLayoutData()).horizontalSpan = numColumns;
		((GridData) fViewer.getControl().getLayoutData()).horizontalSpan = numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		fLabel = new Label(parent, SWT.NONE);
		fLabel.setText(ActionMessages.getString("ThreadFilterViewer.Restrict_to_Selected_Thread(s)__1")); //$NON-NLS-1$
		fLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, numColumns, 1));
		fPresentation = DebugUITools.newDebugModelPresentation();
		fViewer = new CheckboxTreeViewer(parent, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, numColumns, 1);
		gd.heightHint = 100;
		fViewer.getControl().setLayoutData(gd);
		fViewer.setLabelProvider(fPresentation);
		fViewer.setContentProvider(new ITreeContentProvider() {
			// Ignores the input and asks the launch manager on each call, so doFillIntoGrid and
			// doStore, which both call it with null, see the targets running at that moment.
			@Override
			public Object[] getElements(Object input) {
				List<ICobolDebugTarget> targets = new ArrayList<ICobolDebugTarget>();
				for (IDebugTarget t : DebugPlugin.getDefault().getLaunchManager().getDebugTargets()) {
					if (t instanceof ICobolDebugTarget && !t.isTerminated()) {
						targets.add((ICobolDebugTarget) t);
					}
				}
				return targets.toArray();
			}

			@Override
			public Object[] getChildren(Object parent) {
				return parent instanceof ICobolDebugTarget ? threads((ICobolDebugTarget) parent) : new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return element instanceof IThread ? ((IThread) element).getDebugTarget() : null;
			}

			@Override
			public boolean hasChildren(Object element) {
				// Every target counts as expandable, even one whose threads can't be read; threads
				// are leaves.
				return element instanceof ICobolDebugTarget;
			}
		});
		fViewer.addCheckStateListener(this::checkStateChanged);
		// The presentation belongs to this editor alone, so it is disposed together with the
		// tree's control.
		fViewer.getControl().addDisposeListener(e -> fPresentation.dispose());
		fViewer.setInput(DebugPlugin.getDefault().getLaunchManager());
		fViewer.expandAll();
		// Checks each target's current filter thread and gray-checks the target, the same state
		// checkStateChanged produces; the cast relies on getElements returning only targets.
		for (Object t : ((ITreeContentProvider) fViewer.getContentProvider()).getElements(null)) {
			try {
				ICobolThread filter = fBreakpoint.getThreadFilter((ICobolDebugTarget) t);
				if (filter != null) {
					fViewer.setChecked(filter, true);
					fViewer.setGrayChecked(t, true);
				}
			}
			catch (CoreException e) {
				// A failure for one target is logged and the loop goes on with the next one.
				CDIDebugUIPlugin.log(e);
			}
		}
	}

	/**
	 * A target whose threads can't be read counts as having none, for the tree, the check handler
	 * and doStore alike.
	 */
	private static Object[] threads(ICobolDebugTarget target) {
		try {
			return target.getThreads();
		}
		catch (DebugException e) {
			return new Object[0];
		}
	}

	/** A checked thread is the only checked thread of its target, and its target shows it grayed. */
	private void checkStateChanged(CheckStateChangedEvent event) {
		Object element = event.getElement();
		// Clicking a target always clears it and unchecks all its threads, so a target is never
		// checked on its own; doStore then removes its filter.
		if (element instanceof ICobolDebugTarget) {
			fViewer.setGrayChecked(element, false);
			for (Object t : threads((ICobolDebugTarget) element)) {
				fViewer.setChecked(t, false);
			}
		}
		else if (element instanceof IThread) {
			IDebugTarget target = ((IThread) element).getDebugTarget();
			boolean checked = event.getChecked();
			// Example: a target with threads A and B, A checked; checking B sets A false and B
			// true and gray-checks the target, while unchecking B clears both threads and the
			// target.
			for (Object t : threads((ICobolDebugTarget) target)) {
				fViewer.setChecked(t, checked && t == element);
			}
			fViewer.setGrayChecked(target, checked);
		}
	}

	/**
	 * The values live on the breakpoint, not in the preference store, and are loaded in
	 * doFillIntoGrid, so load and load-default do nothing.
	 */
	@Override
	protected void doLoad() {
	}

	@Override
	protected void doLoadDefault() {
	}

	@Override
	protected void doStore() {
		for (Object t : ((ITreeContentProvider) fViewer.getContentProvider()).getElements(null)) {
			ICobolDebugTarget target = (ICobolDebugTarget) t;
			try {
				ICobolThread checked = null;
				for (Object th : threads(target)) {
					// If several threads were checked, the last one in thread order would win;
					// only an ICobolThread can become a filter.
					if (fViewer.getChecked(th) && th instanceof ICobolThread) {
						checked = (ICobolThread) th;
					}
				}
				if (checked != null) {
					fBreakpoint.setThreadFilter(checked);
				}
				else {
					// No checked thread means the target gets no filter, so its existing one is
					// dropped.
					fBreakpoint.removeThreadFilter(target);
				}
			}
			catch (CoreException e) {
				CDIDebugUIPlugin.log(e);
			}
		}
	}

	@Override
	public int getNumberOfControls() {
		// Reports one column; the label and the tree each take a full row instead of sharing one.
		return 1;
	}
}
