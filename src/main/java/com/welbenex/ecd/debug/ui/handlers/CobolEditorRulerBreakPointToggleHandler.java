/*
 * Enables or disables the COBOL line breakpoint on the editor ruler line that was last clicked,
 * and labels the menu entry with the action a click would perform. isEnabled finds the breakpoint
 * from the active COBOL editor's ruler info and stores it in breakpt, and execute flips that
 * breakpoint's enabled state. The menu element arrives through updateElement and is kept in
 * uiElement, so the label changes only after the framework has supplied it. determineBreakpoint
 * and breakpointAtRulerLine match breakpoint markers to the ruler line.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;

public class CobolEditorRulerBreakPointToggleHandler extends AbstractHandler implements IElementUpdater {
	/**
	 * The menu element whose text isEnabled rewrites. It is null until updateElement is first
	 * called.
	 */
	private UIElement uiElement;
	private CobolEditor editorPart;
	private IVerticalRulerInfo vrulerInfo;
	/**
	 * Set by isEnabled and flipped by execute, so execute relies on a preceding isEnabled call
	 * that returned true.
	 */
	private IBreakpoint breakpt;
	
	/*
	 * @see AbstractHandler#execute(ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			// If reading or setting the enabled state throws a CoreException, an error dialog
			// shows the exception's status on the editor's shell.
			breakpt.setEnabled(!breakpt.isEnabled());
		} catch (CoreException e) {
			ErrorDialog.openError(editorPart.getEditorSite().getShell(), 
					LocaleMessages.CobolEditorRulerBreakPointToggleHandler_Toggle_Breakpoints, 
					LocaleMessages.CobolEditorRulerBreakPointToggleHandler_Breakpoint_Exceptions, 
					e.getStatus());
		}
		return null;
	}
	
	/*
	 * @see IHandler#isEnabled()
	 */
	public boolean isEnabled() {
		if (uiElement != null) {
			// The label is reset to the enable text first, so it falls back to that text when no
			// breakpoint is found at the ruler line.
			uiElement.setText(LocaleMessages.CobolEditorRulerBreakPointToggleHandler_Enable_Breakpoint);
		}
		IEditorPart editorPart_ = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		editorPart = (CobolEditor)editorPart_;
		vrulerInfo = editorPart.getAdapter(IVerticalRulerInfo.class);
		breakpt = determineBreakpoint();
		if (breakpt != null) {
			try {
				// The label names the opposite of the current state. An enabled breakpoint shows
				// the disable text, and a disabled one shows the enable text.
				if (breakpt.isEnabled()) {
					if (uiElement != null) {
						uiElement.setText(LocaleMessages.CobolEditorRulerBreakPointToggleHandler_DisableBreakpoint);
					}
				} else {
					if (uiElement != null) {
						uiElement.setText(LocaleMessages.CobolEditorRulerBreakPointToggleHandler_Enable_Breakpoint);
					}
				}
			} catch (CoreException e) {
				// A breakpoint whose state cannot be read is logged, and the command is reported
				// as disabled.
				CDIDebugUIPlugin.log(e);
				return false;
			}
			return true;
		}
		return false;
	}
	
	public void updateElement(UIElement element, Map parameters) {
		// uiElement is only set here; isEnabled skips setting the label while it is still null.
		uiElement = element;
	}
		
	/**
	 * Returns the existing breakpoint that applies to this ruler
	 * click or <code>null</code> if none.
	 */
	protected IBreakpoint determineBreakpoint() {
		IBreakpointManager breakpointManager= DebugPlugin.getDefault().getBreakpointManager();
		// Registered breakpoints for this debug model id are scanned in order. The first line
		// breakpoint whose marker is on the clicked ruler line is returned, and per-breakpoint
		// CoreExceptions are logged and skipped.
		IBreakpoint[] breakpoints= breakpointManager.getBreakpoints(CDIDebugPlugin.getUniqueIdentifier());
		for (int i= 0; i < breakpoints.length; i++) {
			IBreakpoint breakpoint= breakpoints[i];
			if (breakpoint instanceof ICobolLineBreakpoint) {
				ICobolLineBreakpoint lineBreakpoint= (ICobolLineBreakpoint) breakpoint;
				try {
					if (breakpointAtRulerLine(lineBreakpoint)) {
						return breakpoint;
					}
				} catch (CoreException e) {
					CDIDebugUIPlugin.log(e);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns whether the given line breakpoint's marker includes the
	 * ruler's line of activity. That is - whether it is "at" the ruler's 
	 * line of activity
	 * 
	 * @param breakpoint ICobolLineBreakpoint
	 * @return boolean 
	 * @exception CoreException if accessing the breakpoint's marker fails.
	 */
	protected boolean breakpointAtRulerLine(ICobolLineBreakpoint breakpoint) throws CoreException {
		AbstractMarkerAnnotationModel model = getAnnotationModel(editorPart);
		if (model != null) {
			Position p = model.getMarkerPosition(breakpoint.getMarker());
			if (p != null) {
				IDocument doc = editorPart.getDocumentProvider().getDocument(editorPart.getEditorInput());
				try {
					// The marker line and the ruler's last mouse line are both zero-based, so they
					// are compared directly.
					int markerLine= doc.getLineOfOffset(p.getOffset());
					int rulerLine= vrulerInfo.getLineOfLastMouseButtonActivity();
					if (rulerLine != markerLine) {
						return false;
					}
					if (editorPart.isDirty()) {
						return (breakpoint.getLineNumber() == markerLine + 1);
					}
					return true;
				} catch (BadLocationException ble) {
					// A bad offset is logged and falls through to false.
					CDIDebugUIPlugin.log(ble);
				}
			}
		}
		return false;
	}	

	/**
	 * Returns the annotation model for the given editor's input.
	 */
	protected AbstractMarkerAnnotationModel getAnnotationModel(CobolEditor editorPart_) {
		// A model of any other type returns null, which makes breakpointAtRulerLine report no
		// match.
		IAnnotationModel model = editorPart_.getDocumentProvider().getAnnotationModel(editorPart_.getEditorInput());
		if (model instanceof AbstractMarkerAnnotationModel) {
			return (AbstractMarkerAnnotationModel)model;
		}
		return null;
	}
}
