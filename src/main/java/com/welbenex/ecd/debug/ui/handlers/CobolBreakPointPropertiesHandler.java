/*
 * Opens the properties dialog for a COBOL breakpoint chosen either from a structured selection or
 * from the COBOL editor's vertical ruler. isEnabled does the choosing and stores the result in
 * breakpt, and execute reads that field, so execute depends on isEnabled having run first for the
 * current context. When the selection is not structured, isEnabled caches the active editor and
 * its ruler info. determineBreakpoint then walks the registered breakpoints for this debug model
 * and asks breakpointAtRulerLine whether each line breakpoint's marker sits on the last clicked
 * ruler line.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.actions.CobolBreakpointPropertiesDialog;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;

public class CobolBreakPointPropertiesHandler extends AbstractHandler {
	/**
	 * Set only in the non-structured branch of isEnabled and read by breakpointAtRulerLine and
	 * getAnnotationModel.
	 */
	private CobolEditor editorPart;
	private IVerticalRulerInfo vrulerInfo;
	/**
	 * Written by isEnabled and consumed by execute. It keeps its previous value when a structured
	 * selection holds no COBOL breakpoint.
	 */
	private IBreakpoint breakpt;
	
	/*
	 * @see AbstractHandler#execute(ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The breakpoint is cast to ICobolBreakpoint, which isEnabled checked before returning
		// true. The handler result is always null.
		Dialog d = new CobolBreakpointPropertiesDialog(CobolPlugin.getActiveWorkbenchWindow().getShell(), (ICobolBreakpoint)breakpt);
		d.open();		
		return null;
	}
	
	/*
	 * @see IHandler#isEnabled()
	 */
	public boolean isEnabled() {
		ISelection selection= CobolPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();
		if (selection instanceof IStructuredSelection) {
			Object[] elems = ((IStructuredSelection)selection).toArray();
			// The first ICobolBreakpoint in the selection wins. If there is none, the method falls
			// through and returns false.
			for (int i=0; i<elems.length; i++) {
				Object elem = elems[i];
				if (elem instanceof ICobolBreakpoint) {
					breakpt = (IBreakpoint)elem;
					return true;
				}
			}
		} else {
			// For a non-structured selection, such as text in an editor, the active editor is cast
			// to CobolEditor and the ruler adapter is cached for breakpointAtRulerLine.
			IEditorPart editorPart_ = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			editorPart = (CobolEditor)editorPart_;
			vrulerInfo = editorPart.getAdapter(IVerticalRulerInfo.class);
			breakpt = determineBreakpoint();
			return (breakpt != null && breakpt instanceof ICobolBreakpoint);
		}
		return false;
	}
	
	/**
	 * Returns the existing breakpoint that applies to this ruler
	 * click or <code>null</code> if none.
	 */
	protected IBreakpoint determineBreakpoint() {
		IBreakpointManager breakpointManager= DebugPlugin.getDefault().getBreakpointManager();
		// Only breakpoints registered under this plug-in's debug model id are checked, and only
		// line breakpoints are tested. A CoreException on one breakpoint is logged and the scan
		// moves on to the next.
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
					// Both line numbers are zero-based document lines. The marker's position comes
					// from the annotation model, so it tracks edits made in the editor.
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
					// An offset outside the document is logged and the method returns false.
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
		// Only an AbstractMarkerAnnotationModel can map a marker to a position. Any other model
		// type yields null, which makes breakpointAtRulerLine return false.
		IAnnotationModel model = editorPart_.getDocumentProvider().getAnnotationModel(editorPart_.getEditorInput());
		if (model instanceof AbstractMarkerAnnotationModel) {
			return (AbstractMarkerAnnotationModel)model;
		}
		return null;
	}
}
