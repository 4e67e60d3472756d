package com.welbenex.ecd.internal.debug.ui.display;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IHyperlink2;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * A Hyperlink for the COBOL console. This hyperlink is used to jump back to a
 * source-line that we logged to the console.
 */
public class CobolConsoleHyperLink implements IHyperlink2 {

	/*
	 * We need a file-context, we're going to grab it from the console. We don't
	 * store state as that might shift as the console scrolls.
	 */
    private TextConsole fConsole;
    
    /**
	 * Constructor CobolConsoleHyperLink.
	 * 
	 * @param console the console this link belongs to
	 */
    public CobolConsoleHyperLink(TextConsole console) 
    {
    	fConsole = console;
	}
    
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.console.IHyperlink#linkEntered()
	 */
	public void linkEntered() 
	{
		// Empty
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.console.IHyperlink#linkExited()
	 */
	public void linkExited() 
	{
		// Empty
	}

	public void linkActivated() 
	{
		// Empty
	}
	
	/*
	 * (non-Javadoc)
	 * Opens the source file named in the link text and selects the referenced line.
	 * 
	 * @see org.eclipse.ui.console.IHyperlink2#linkActivated(org.eclipse.swt.widgets.Event)
	 */
	public void linkActivated(Event event) 
	{
		// The link text is recomputed on every activation from the console document, so a scrolled
		// or trimmed console still yields the current line.
		String linkText = getLinkText();
		// The text after the first three characters is split on "::"; index 1 must hold a 1-based
		// line number and index 2 a file-system location, otherwise the array access below throws.
		String[] srcSegs = linkText.split("::");
		IWorkbenchPage page= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		Path path= new Path(srcSegs[2]);
		// Returns null when the location lies outside every workspace project; that case falls
		// back to opening the file directly from the local file system.
		IFile file= ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
		try {
			IEditorPart part;
			if (file != null)
			{
				part = IDE.openEditor(page, file, "com.welbenex.ecd.ui.coboleditor");
			} else
			{
				part = IDE.openEditor(page, EFS.getLocalFileSystem().getStore(path).toURI(), "com.welbenex.ecd.ui.coboleditor", true);
			}
			if (part == null)
			{	// Not open.
				return;
			}
			if (part instanceof ITextEditor) {
				ITextEditor editor= (ITextEditor) part;
				IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
				if (document != null)
				{
					IRegion region = null;
					// Console line numbers are 1-based and document lines 0-based, so line 12 in
					// the link selects document line 11. A non-numeric value or a line past the
					// end is caught below and only printed.
					region = document.getLineInformation(Integer.valueOf(srcSegs[1])-1);
					if (region != null)
					{
						editor.selectAndReveal(region.getOffset(), region.getLength());
					}
				}
			
			}
		} catch (PartInitException e)
		{
			e.printStackTrace();
		} catch (NumberFormatException e) 
		{
			e.printStackTrace();
		} catch (BadLocationException e)
		{
			e.printStackTrace();
		}
	}

	protected TextConsole getConsole()
	{
		return fConsole;
	}
	
	protected String getLinkText() 
	{
		try {
			// get link text
			IDocument document= getConsole().getDocument();
			// The console region of this link gives only its offset; the whole console line
			// containing that offset is read, not just the link span.
			IRegion r= getConsole().getRegion(this);
			IRegion line= document.getLineInformation(document.getLineOfOffset(r.getOffset()));
			String linkText= document.get(line.getOffset(), line.getLength());
			
			// Drops the first three characters of the line, so a line shorter than three
			// characters throws StringIndexOutOfBoundsException, which is not caught here.
			return linkText.substring(3);
		} catch (BadLocationException x) {
			// fall through and return an empty link text
		}	
		
		// An empty result makes the split in linkActivated yield one segment, so indexing segment
		// 2 there fails.
		return "";
	}
}
