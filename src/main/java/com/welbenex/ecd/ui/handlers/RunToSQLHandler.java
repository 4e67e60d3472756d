/*
 * A debugger command that sets a temporary method-entry breakpoint on _debug_SQL_break in
 * com.welbenex.ecs.exec.CobolBase, tagged with the SQL-break attribute. It hands the breakpoint to
 * the current frame's Java debug target and then resumes the frame, so execution stops when that
 * method is entered. The command is enabled only while the debug context is a CDIStackFrame and
 * the active editor is a CobolEditor.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaMethodEntryBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.ui.PlatformUI;

public class RunToSQLHandler extends AbstractHandler implements ICobolRuntime {
	
    int cobolLineNumber = 0;
    IResource cobolFile = null;
    
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

        IAdaptable adaptable = DebugUITools.getDebugContext();

        ICobolStackFrame jstack = null;
        if (adaptable != null) {
        	jstack = adaptable.getAdapter(ICobolStackFrame.class);
        }

        if (adaptable != null && jstack != null) {
        	Map<String,Object> breakpointAttribs = new HashMap<>();
        	// The attribute's value is its own key; its presence on the breakpoint is what marks
        	// it.
        	breakpointAttribs.put(ICobolBreakpoint.ATTR_SQL_BREAK, ICobolBreakpoint.ATTR_SQL_BREAK);
	    	IJavaMethodEntryBreakpoint bkpt = null;
			try {
				// The arguments after the signature are: line number 0, start and end characters
				// -1, hit count 0, and register false, so the breakpoint is not added to the
				// breakpoint manager.
				bkpt = JDIDebugModel.createMethodEntryBreakpoint(
						ResourcesPlugin.getWorkspace().getRoot(), "com.welbenex.ecs.exec.CobolBase", 
						"_debug_SQL_break", "()V", 0, -1, -1, 0, false, breakpointAttribs);
				bkpt.setPersisted(false); // do not persist this breakpoint
				// Because the breakpoint was not registered, the target is told about it directly,
				// which installs it only in this debug session before the frame resumes.
				jstack.getJavaStackFrame().getDebugTarget().breakpointAdded(bkpt);
				jstack.resume();
			} catch (CoreException e) {
	            e.printStackTrace();
			}
        }
		return null;
	}
	
	@Override
	public boolean isEnabled() {
		IAdaptable adaptable = DebugUITools.getDebugContext();
		if (adaptable != null) {
			if ( !(adaptable instanceof CDIStackFrame) ) {
				return false;
			}
		} else {
			return false;
		}
		// The command also requires a CobolEditor to be the active editor.
		if (!(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor() instanceof CobolEditor)) {
			return false;
		}

		return true;
	}
}
