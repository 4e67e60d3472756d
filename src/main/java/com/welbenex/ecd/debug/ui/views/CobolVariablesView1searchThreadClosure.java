/*
 * Performs one name search for the variables view. The search text is created as a string in the
 * target, _debug_getCobolNames is invoked there on the current frame's top variable, and at most
 * resultsLimit of the returned names go into vlist, followed by a load-more marker when some were
 * left out. findTree is then refilled from vlist, and locbutton and addButton are enabled together
 * only when the tree is non-empty. The CobolVariablesSearchThread and its view carry all inputs
 * and outputs, and the widget calls tie run to the display thread.
 */
package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.internal.debug.core.model.CDIVariable;

import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIArrayValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeItem;

// Fetches the COBOL names matching the search text and fills the results tree
class CobolVariablesView1searchThreadClosure implements Runnable {
	final CobolVariablesSearchThread searchThread;

	CobolVariablesView1searchThreadClosure(CobolVariablesSearchThread sThread) {
		searchThread = sThread;
	}

	@Override
	public void run() {
		try {
			// RUN JDI COMMAND TO GET SEARCH DATA
			Object varValue = searchThread.view.currStackFrame.getTopVariable().getValue();
			IJavaObject jObjMainWS = (IJavaObject) varValue;
			// Create the search string in the target
			IJavaValue[] args = new IJavaValue[1];
			IJavaValue ijValue = searchThread.view.currDebugTarget.newValue(searchThread.srch);
			args[0] = ijValue;
			// Ask the program for the matching COBOL names
			JDIArrayValue retArray = (JDIArrayValue)searchThread.view.currDebugTarget.sendMessageIDE(CobolVariablesView.viewTitle, searchThread.view.currStackFrame, jObjMainWS, 
					"_debug_getCobolNames", "(Ljava/lang/String;)[Ljava/lang/Object;", args);
			searchThread.srchNamevals = retArray.getValues();
			// APPLY RESULTS LIMIT
			searchThread.view.resultsCntr = 0;
			searchThread.vlist.clear();
			// resultsCntr ends as min(resultsLimit, names returned); for 200 names and a limit of
			// 100 it is 100, so 100 < 200 adds the marker.
			for (int i = 0; i < searchThread.view.resultsLimit; i++) {
				if (i < searchThread.srchNamevals.length) {
					// Stopping here leaves the tree and buttons in their state from before this
					// search.
					if (searchThread.kill) {
						return;
					}
					searchThread.vlist.add(searchThread.srchNamevals[i].getValueString());
					searchThread.view.resultsCntr++;
				} else {
					break;
				}
			}
			if (searchThread.view.resultsCntr < searchThread.srchNamevals.length) {
				searchThread.vlist.add(CobolVariablesView.loadMoreResults);
			}
		} catch (DebugException e1) {
			e1.printStackTrace();
		}
		// UPDATE THE RESULTS VIEW
		searchThread.findTree.setRedraw(false);
		searchThread.findTree.removeAll();
		// Both buttons are disabled while the tree is empty so neither acts on a stale selection.
		searchThread.locbutton.setEnabled(false);
		searchThread.addButton.setEnabled(false);
		for (String name: searchThread.vlist) {
			new TreeItem(searchThread.findTree, SWT.NONE).setText(name);
			// Items already added stay, and the selection logic below still runs on them.
			if (searchThread.kill) {
				break;
			}
		}
		searchThread.findTree.setRedraw(true);
		if (searchThread.findTree.getItemCount() > 0) {
			searchThread.findTree.select(searchThread.findTree.getItem(0));
			searchThread.locbutton.setEnabled(true);
			searchThread.addButton.setEnabled(true);
		} else {
			searchThread.locbutton.setEnabled(false);
			searchThread.addButton.setEnabled(false);
		}
	}
}
