/*
 * Toggles runtime tracing of a suspended COBOL program from the debugger. isEnabled keeps the
 * selected CDIStackFrame when its thread is suspended, not stepping, and able to receive IDE
 * messages. It then sets the outputTrace command's toggle state from the launch configuration's
 * trace attribute, which defaults to true. execute flips the command state, saves the new value in
 * the launch configuration, and sends setTraceSwitch with that value to the frame's top-level
 * COBOL variable through sendMessageIDE, relying on isEnabled having stored currentframe.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;

public class ToggleTraceHandler extends AbstractHandler implements ICobolRuntime {
	IEvaluationContext appContext;
	CDIStackFrame currentframe;
    
	@Override
    public void setEnabled(Object evaluationContext) {
        if (evaluationContext instanceof IEvaluationContext) {
            appContext = (IEvaluationContext)evaluationContext;
        }
        super.setEnabled(evaluationContext);
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // toggleCommandState returns the state from before the toggle, so the new trace value is
        // its negation: if tracing was on (true), false is saved and sent.
        final boolean trace_state_current = HandlerUtil.toggleCommandState(event.getCommand());
		CDIVariable topLevel = (CDIVariable)(Object)currentframe.getTopVariable();
		
		try {
            // 0. Save the current trace value in launch configuration - use to set UI and persist trace output setting
            ILaunchConfigurationWorkingCopy lcwc = currentframe.getCDIDebugTarget().getLaunch().getLaunchConfiguration().getWorkingCopy();
            // The saved attribute is what isEnabled reads back to set the toggle state, and it
            // persists with the launch configuration.
            lcwc.setAttribute("trace", !trace_state_current);
            lcwc.doSave();
		    
            // 1. Obtain the value of the top level COBOL variable that receives the trace switch
            IJavaObject v = (IJavaObject)topLevel.getValue();
		
			// 2. Send command to runtime
            IJavaValue newtraceSwitch = currentframe.getCDIDebugTarget().newValue(! trace_state_current);

			CDIDebugTarget dt = currentframe.getCDIDebugTarget();
            // Invokes setTraceSwitch with signature (Z)V, which takes one boolean argument and
            // returns void, on the object of the top-level variable.
            dt.sendMessageIDE("Toggle Trace", currentframe, v, "setTraceSwitch", "(Z)V", new IJavaValue[] {newtraceSwitch});
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return null;
	}
			
	@Override
	public boolean isEnabled() {
		// This default is used when reading the trace attribute fails.
		boolean traceStatus = true;
		IStructuredSelection selection = (IStructuredSelection)appContext.getVariable("selection");
		Object variableObj = selection.getFirstElement();
		if (variableObj instanceof CDIStackFrame) {
			currentframe = (CDIStackFrame)variableObj;
			boolean stepping = currentframe.getCobolThread().isStepping();
			if (stepping)
				return false;
			boolean isSuspended = currentframe.getCobolThread().isSuspended();
			if (!isSuspended) {
				return false;
			}
            boolean canEnable = currentframe.getCDIDebugTarget().canIDESendMessage();
            if (!canEnable)
                return false;
            try {
                traceStatus = currentframe.getDebugTarget().getLaunch().getLaunchConfiguration().getAttribute("trace", true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
            Command command = service.getCommand("com.welbenex.ecd.ui.commands.outputTrace");
            // Pushes the saved setting onto the command's toggle state, so the toggle shown in the
            // UI matches the launch configuration.
            command.getState("org.eclipse.ui.commands.toggleState").setValue(traceStatus);

			return true;			
		}		
		return false;
	}
}
