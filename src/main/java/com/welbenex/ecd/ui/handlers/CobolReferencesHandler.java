package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.ui.text.CobolReferenceQuery;
import com.welbenex.ecd.ui.text.CobolWordFinder;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Find References: searches the project of the COBOL file in the editor for the selected word, or
 * the word at the caret, and shows the matches on the COBOL references result page.
 */
public class CobolReferencesHandler extends AbstractHandler
{
	/**
	 * Always returns null. No search runs when the editor is not a text editor, the input has no
	 * file, or no word is found.
	 */
	public Object execute(ExecutionEvent event)
	{
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (!(editor instanceof ITextEditor))
			return null;
		IFile file = editor.getEditorInput().getAdapter(IFile.class);
		ITextSelection selection = (ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection();
		IDocument doc = ((ITextEditor) editor).getDocumentProvider().getDocument(editor.getEditorInput());
		// The selection is trimmed, so a selection of only whitespace falls back to the word at
		// the caret.
		String word = selection.getText() == null ? "" : selection.getText().trim();	//$NON-NLS-1$
		try
		{
			if (word.isEmpty())
			{
				// The word is looked up at the start offset of the selection.
				IRegion r = CobolWordFinder.findCobolWord(doc, selection.getOffset());
				word = doc.get(r.getOffset(), r.getLength());
			}
		} catch (BadLocationException e)
		{
			return null;
		}
		if (file != null && !word.isEmpty())
			NewSearchUI.runQueryInBackground(new CobolReferenceQuery(file.getProject(), word));
		return null;
	}
}
