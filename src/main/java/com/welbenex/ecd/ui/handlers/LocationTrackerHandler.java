/*
 * Keeps a stack of return locations, each a source path plus line, and jumps back to the newest
 * one. Callers push with addLocationToStack; the command handler opens the top entry's file in the
 * COBOL editor, selects its line and then pops it. The two static lists are shared by every
 * handler instance and must stay the same length, so they are always pushed and popped together.
 * isEnabled keeps the command off while the stack is empty.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.net.URI;
import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class LocationTrackerHandler extends AbstractHandler {
	
    /**
     * Index i of returnSrc pairs with index i of returnLine; the last index is the top of the
     * stack.
     */
    static ArrayList<String> returnSrc  = new ArrayList<>();
	static ArrayList<Integer> returnLine = new ArrayList<>();
    
    /**
     * Adds source info to call stack record
     * 
     * @param inSrc Path to source file
     * @param inLine Line number that user wishes to be returned to
     */
    public static void addLocationToStack(String inSrc, int inLine) {
    	// Both lists grow in the same call, which keeps the pairs aligned.
    	returnSrc.add(inSrc);
    	returnLine.add(inLine);
    }
    
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		// Reads the top entry; this needs a non-empty stack, which isEnabled ensures.
		Path file = new Path(returnSrc.get(returnSrc.size()-1));
        // Gives null when the path lies outside the workspace, which selects the URI branch below.
        IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(file);
        try {
        	IEditorPart editor = null;
            if (ifile != null) {
                editor = IDE.openEditor(page, ifile,
                        "com.welbenex.ecd.ui.coboleditor");
            } else {
                // Files outside the workspace are opened through their local file store URI.
                URI targetWorkspaceURI = EFS.getLocalFileSystem().getStore(file)
                    .toURI();
                editor = IDE.openEditor(page, targetWorkspaceURI,
                        "com.welbenex.ecd.ui.coboleditor", true);
            }
            // This returns before the pop below, so the entry stays on the stack.
            if (editor == null || !(editor instanceof CobolEditor)) {
                MessageDialog.openInformation(null, "Location Tracker",
                        "COBOL Text Editor was not used to open the file:\n"
                                + (ifile != null ? ifile.getFullPath()
                                        .toPortableString() : returnSrc));

                return null;
            }
            
            CobolEditor cobolEditor = (CobolEditor) editor;
            IRegion reg = null;
            try {
                IDocumentProvider provider = cobolEditor.getDocumentProvider();
                IDocument doc = provider.getDocument(cobolEditor
                        .getEditorInput());
                // The stored line is used as a zero-based line index, so 0 selects the first line;
                // an index out of range throws BadLocationException.
                reg = doc.getLineInformation(returnLine.get(returnLine.size()-1)); 
                
                if (reg != null) {
                    cobolEditor.selectAndReveal(reg.getOffset(), reg.getLength());
                } 
            } catch (BadLocationException e1) {
            }
        } catch (PartInitException e1) {
        }        
        
        // Runs even after a caught exception, so a failed jump still drops its entry.
        returnSrc.remove(returnSrc.size()-1);
        returnLine.remove(returnLine.size()-1);
        
        return null;
	}

	@Override
	public boolean isEnabled() {
        if(returnSrc.size() > 0)
            return true;
		return false;
	}
}
