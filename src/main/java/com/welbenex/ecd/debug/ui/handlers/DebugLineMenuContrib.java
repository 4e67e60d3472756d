/*
 * Builds a dynamic menu with one item per suspended thread of each CDIDebugTarget known to the
 * launch manager, showing that thread's top stack frame. Each item stores its frame under the
 * "Stack" data key. A single shared listener reads that key back when the item is selected, makes
 * sure the Debug view is open, clears its tree selection and selects the frame. Because the
 * contribution is dynamic, fill runs again and rebuilds the items whenever the menu is shown.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class DebugLineMenuContrib extends ContributionItem {

	/**
	 * One static listener is shared by every item, and it identifies the frame only through the
	 * item's "Stack" data.
	 */
	static SelectionAdapter menuSelectListener =
    new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        IViewPart vp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("org.eclipse.debug.ui.DebugView");
        if (vp == null) {
          try {
            // If the Debug view is not open it is shown. A PartInitException is printed and the
            // selection is abandoned.
            vp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.debug.ui.DebugView");
          } catch (PartInitException ex) {
            ex.printStackTrace();
            return;
          }
        }
        MenuItem item = ((MenuItem)e.widget);
        Object o = item.getData("Stack");
        
        AbstractDebugView view = vp.getAdapter(AbstractDebugView.class);
        
        Tree tree = (Tree)view.getViewer().getControl();
        // Deselecting the tree first leaves only the chosen frame selected after setSelection.
        tree.deselectAll();
        
        vp.getViewSite().getSelectionProvider().setSelection(new StructuredSelection(o));
  
      }
    };


	/**
	 * Every item is inserted at the same index, so each new item pushes the earlier ones down.
	 * Frames from targets A then B appear with B's item above A's.
	 */
	public void fill(Menu menu, int index){
		IDebugTarget[] drsessions = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
		
		for (int i = 0; i < drsessions.length; i++) {
			IDebugTarget session = drsessions[i];
			if (session instanceof CDIDebugTarget) {
				CDIDebugTarget tgt = (CDIDebugTarget)session;
				IThread [] t = tgt.getThreads();
				for (int j = 0; j < t.length; j++) {
					if (t[j] instanceof CDIThread) {
					  // Only suspended CDIThreads contribute. A DebugException from
					  // getTopStackFrame is printed and that thread is skipped.
					  if (t[j].isSuspended()) {
						  try {
							IStackFrame frame = ((CDIThread)t[j]).getTopStackFrame(); 
							if (frame instanceof CDIStackFrame) {
								MenuItem mi = new MenuItem(menu, SWT.NONE ,index);
								StringBuffer menuitem = new StringBuffer();
								menuitem.append("[");
								menuitem.append(tgt.getName());
								menuitem.append("] {");
								menuitem.append(((CDIThread)t[j]).getName());
								menuitem.append("} ");
								menuitem.append(frame.getName());
								menuitem.append("[");
								menuitem.append(frame.getLineNumber());
								menuitem.append("]");
								
								mi.setText(menuitem.toString());
								
								mi.setData("Stack", frame);
								mi.addSelectionListener(menuSelectListener);
							}
						} catch (DebugException e) {
							e.printStackTrace();
						}
					  }
					}
				}
			}
		}
		
	}

	/**
	 * Returning true makes the menu call fill again each time it is shown, so the list reflects
	 * the current suspended threads.
	 */
	public boolean isDynamic () {
		return true;
	}
}
