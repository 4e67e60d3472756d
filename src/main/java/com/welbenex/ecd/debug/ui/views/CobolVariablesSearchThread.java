package com.welbenex.ecd.debug.ui.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

/**
 * One search of the COBOL Variables view: asks the program for the COBOL names from the search
 * text on and lists them in the view's tree (CobolVariablesView1searchThreadClosure, on the UI
 * thread). A newer search kills the one before.
 */
class CobolVariablesSearchThread extends Thread {
	final CobolVariablesView view;
	final String srch;
	final Tree findTree;
	final Button addButton;
	final Button locbutton;
	/** All names found; the view shows resultsLimit of them at a time */
	IJavaValue[] srchNamevals;
	final List<String> vlist = new ArrayList<String>();
	/**
	 * Volatile, because the view sets kill on the UI thread and run() reads it on this thread.
	 */
	volatile boolean kill;

	CobolVariablesSearchThread(CobolVariablesView view, String srch, Tree findTree, Button addButton, Button locbutton) {
		super("COBOL variables search"); //$NON-NLS-1$
		this.view = view;
		this.srch = srch;
		this.findTree = findTree;
		this.addButton = addButton;
		this.locbutton = locbutton;
	}

	@Override
	public void run() {
		Display display = findTree.getDisplay();
		// A search that was replaced before this thread got to run posts nothing.
		if (!kill && !display.isDisposed()) {
			// syncExec blocks until the closure has run, so the call into the target runs on the
			// UI thread.
			display.syncExec(() -> {
				// The view may close between posting and running; a disposed tree must not be
				// touched.
				if (!findTree.isDisposed()) {
					new CobolVariablesView1searchThreadClosure(this).run();
				}
			});
		}
	}
}
