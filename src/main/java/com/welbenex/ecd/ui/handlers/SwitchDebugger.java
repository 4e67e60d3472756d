/*
 * Switches a launch between the Java debug target and a COBOL debug target that wraps it.
 * isEnabled reads the first selected element from the context saved by setEnabled. When that
 * element is a Launch holding either kind of target, isEnabled records the launch, relabels the
 * menu item captured by updateElement, and sets the direction for the next execute. Switching to
 * Java hides the three COBOL views, records in static flags which ones were open, and asks the
 * COBOL target to switch. Switching back builds a new CDIDebugTarget around the Java target and
 * reopens the recorded views, so execute depends on isEnabled having run first.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class SwitchDebugger extends AbstractHandler implements IElementUpdater {

    IEvaluationContext appContext;
	Launch currentLaunch;
	/**
	 * Static, so the element most recently passed to updateElement by any instance is the one
	 * relabelled in isEnabled.
	 */
	private static UIElement uiElement;
	boolean switchToCOBOLDebug = false;
	/**
	 * These flags are static so the recorded view choices outlast a single handler instance
	 * between a switch to Java and the switch back.
	 */
	static boolean showContext = false;
	static boolean showVariables = false;
	static boolean showMonitor = false;
	
	@Override
    public void setEnabled(Object evaluationContext) {
        if (evaluationContext instanceof IEvaluationContext) {
            appContext = (IEvaluationContext)evaluationContext;
        }
        super.setEnabled(evaluationContext);
    }

    public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		if (switchToCOBOLDebug) {
			/*
			 * Hide the Debug view while the debug target is replaced; it is shown again below.
			 */
			IViewPart debugView = page.findView("org.eclipse.debug.ui.DebugView");
			if (debugView != null)
			{
				page.hideView(debugView);	
			}	

			/*
			 * Replace the standard Java debug target with the COBOL debug target.
			 */			
			JDIDebugTarget dt = (JDIDebugTarget)currentLaunch.getDebugTarget();
			// The Java target is detached from the launch manager's listeners and from the launch
			// before the COBOL target is built around it.
			DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(dt);
			currentLaunch.removeDebugTarget(dt);
			CDIDebugTarget cdt = new CDIDebugTarget(dt, true, false);
			cdt.setStepFiltersEnabled(true);
			cdt.setStepThruFilters(true);
			
			/*
			 * Show the COBOL views that were visible before switching to the Java debugger.
			 */
			try {
				// Only views that were open before the last switch to Java are reopened; all three
				// flags are false if none were.
				if (showContext) {
					page.showView("com.welbenex.ecd.debug.ui.views.CobolContextView");
				}
				if (showVariables) {
					page.showView("com.welbenex.ecd.debug.ui.views.CobolVariablesView");
				}
				if (showMonitor) {
					page.showView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
				}
				if (debugView != null)
				{
					page.showView("org.eclipse.debug.ui.DebugView");	
				}	
			} catch (PartInitException e) {
				e.printStackTrace();
			}			
		}
		else {
			// Hide the COBOL views, remembering which ones were visible.
			CDIDebugTarget cdt = (CDIDebugTarget)currentLaunch.getDebugTarget();
			// The flags are reset first, so a view closed since the last switch is not reopened
			// later.
			showContext = showVariables = showMonitor = false;
			IViewPart cobolContextView = page.findView("com.welbenex.ecd.debug.ui.views.CobolContextView");
			if (cobolContextView != null)
			{
			    showContext = true;
				page.hideView(cobolContextView);	
			}	
			cobolContextView = page.findView("com.welbenex.ecd.debug.ui.views.CobolVariablesView");
			if (cobolContextView != null)
			{
			    showVariables = true;
				page.hideView(cobolContextView);	
			}	
			cobolContextView = page.findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
			if (cobolContextView != null)
			{
			    showMonitor = true;
				page.hideView(cobolContextView);	
			}	
			// This handler only deals with the views; the COBOL target itself performs the switch
			// to Java.
			cdt.switchDebugger();
		}

		return null;
	}

	@Override
	public boolean isEnabled() {
		// This assumes setEnabled has already stored a context whose selection variable is a
		// structured selection.
		IStructuredSelection selection = (IStructuredSelection)appContext.getVariable("selection");
		Object variableObj = selection.getFirstElement();
		if (variableObj instanceof Launch && (((Launch)variableObj).getDebugTarget() instanceof CDIDebugTarget
				|| ((Launch)variableObj).getDebugTarget() instanceof JDIDebugTarget)) {
			currentLaunch = (Launch)variableObj;
			IDebugTarget dt = ((Launch)variableObj).getDebugTarget();
			if (dt instanceof CDIDebugTarget) {
				// COBOL debugger active - show option to switch to Java debugger
				uiElement.setText("Switch to Java Debugger");
				// switchToCOBOLDebug carries the direction to the next execute: false means switch
				// to Java, and true means switch to COBOL.
				switchToCOBOLDebug = false;
			}
			else {
				// Java debugger active - show option to switch to COBOL debugger
				uiElement.setText("Switch to COBOL Debugger");
				switchToCOBOLDebug = true;
			}
			return true;			
		}		
		return false;
	}

    @SuppressWarnings("rawtypes")
    @Override
    public void updateElement(UIElement element, Map parameters) {
        uiElement = element;
    }


}
