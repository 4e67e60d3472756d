package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.text.CobolWordFinder;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * The base of the handlers that work on the COBOL word under the caret of the active COBOL
 * editor: loadWordInfo() finds the editor, its document and the word, which the getters then give.
 */
public abstract class CobolEditorContextBaseHandler extends AbstractHandler
{
	/**
	 * These fields are static, so every handler shares the result of the latest loadWordInfo call.
	 * A call that returns false early leaves them as they were, and a BadLocationException can
	 * leave the word and line from an earlier call next to the new editor, offset and region.
	 */
	private static CobolEditor editorPart;
	private static IDocument document;
	private static IRegion region;
	private static String cobolWord;
	private static int offset;
	private static int line;
	private static String srcPath;

	/**
	 * Finds the COBOL word at the offset of the active COBOL editor (-1: at its selection). False
	 * when no COBOL editor is active or there is no word.
	 */
	public static boolean loadWordInfo(int atOffset)
	{
		IWorkbenchPage page = CobolPlugin.getActivePage();
		IEditorPart editor = page == null ? null : page.getActiveEditor();
		if (!(editor instanceof CobolEditor))
			return false;
		editorPart = (CobolEditor) editor;
		document = editorPart.getDocumentProvider().getDocument(editorPart.getEditorInput());
		// A negative offset means the start of the current selection. The cast expects the editor
		// to give a text selection.
		offset = atOffset >= 0 ? atOffset : ((ITextSelection) editorPart.getSelectionProvider().getSelection()).getOffset();
		region = CobolWordFinder.findCobolWord(document, offset);
		IFile file = editorPart.getEditorInput().getAdapter(IFile.class);
		// The path is empty when the input has no workspace file or the file has no local
		// location.
		srcPath = file == null || file.getLocation() == null ? "" : file.getLocation().toOSString();	//$NON-NLS-1$
		try
		{
			cobolWord = document.get(region.getOffset(), region.getLength());
			line = document.getLineOfOffset(offset);
		} catch (BadLocationException e)
		{
			return false;
		}
		// True only when the found region holds at least one character.
		return !cobolWord.isEmpty();
	}

	public static CobolEditor getEditorPart()
	{
		return editorPart;
	}

	public static IDocument getIDocument()
	{
		return document;
	}

	public static IDocumentPartitioner getIDocumentPartitioner()
	{
		// Needs a document from an earlier loadWordInfo call. Before one succeeds, document is
		// null and this call throws.
		return document.getDocumentPartitioner();
	}

	public static IRegion getIRegion()
	{
		return region;
	}

	public static String getCobolWord()
	{
		return cobolWord;
	}

	public static int getOffset()
	{
		return offset;
	}

	/** The 0-based line of the offset. */
	public static int getLine()
	{
		return line;
	}

	/** The file system path of the editor's file. */
	public static String getSrcPath()
	{
		return srcPath;
	}

	/** True when the word is a COBOL reserved word. */
	public static boolean isReserved()
	{
		return CobolPlugin.isReservedWord(cobolWord);
	}
}
