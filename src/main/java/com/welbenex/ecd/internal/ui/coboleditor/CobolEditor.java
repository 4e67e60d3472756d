package com.welbenex.ecd.internal.ui.coboleditor;

import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;
import com.welbenex.ecd.ui.text.CobolReconcilingStrategy;

import org.eclipse.ui.editors.text.TextEditor;

/**
 * The COBOL source editor (id com.welbenex.ecd.ui.coboleditor): a text editor whose document
 * provider shows the file's markers as COBOL marker annotations, with the ruler context menu
 * "#CobolRulerContext" that the breakpoint commands contribute to; it activates the key binding
 * context com.welbenex.ecd.ui.cobolEditorScope.
 */
public class CobolEditor extends TextEditor
{
	public static final String EDITOR_ID = "com.welbenex.ecd.ui.coboleditor";	//$NON-NLS-1$
	public static final String RULER_CONTEXT_MENU_ID = "#CobolRulerContext";	//$NON-NLS-1$
	/** The key binding context of the editor (the location tracker's and find references' keys) */
	public static final String SCOPE_ID = "com.welbenex.ecd.ui.cobolEditorScope";	//$NON-NLS-1$

	/** The content assist processor of the editor's viewer (the hover asks it for variables) */
	private CobolCompletionProcessor completionProcessor;

	public CobolEditor()
	{
		super();
		setDocumentProvider(new CobolDocumentProvider());
		setRulerContextMenuId(RULER_CONTEXT_MENU_ID);
	}

	public CobolCompletionProcessor getCompletionProcessor()
	{
		return completionProcessor;
	}

	public void setCompletionProcessor(CobolCompletionProcessor completionProcessor)
	{
		this.completionProcessor = completionProcessor;
	}

	/** The file system path of the COPY member's file, or null when it is not found. */
	public String checkCopyFile(String member)
	{
		org.eclipse.core.resources.IFile file = getEditorInput().getAdapter(org.eclipse.core.resources.IFile.class);
		java.io.File f = file == null ? null : CobolReconcilingStrategy.findCopyMember(file, member);
		return f == null ? null : f.getAbsolutePath();
	}

	/** Activates the COBOL editor's key binding context while the editor is active. */
	protected void initializeKeyBindingScopes()
	{
		setKeyBindingScopes(new String[] { SCOPE_ID });
	}
}
