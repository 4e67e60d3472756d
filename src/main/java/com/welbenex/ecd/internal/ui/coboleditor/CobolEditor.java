package com.welbenex.ecd.internal.ui.coboleditor;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;
import com.welbenex.ecd.ui.text.CobolReconcilingStrategy;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;
import com.welbenex.ecd.ui.text.CobolTextTools;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * The COBOL source editor (id com.welbenex.ecd.ui.coboleditor): a text editor on the COBOL source
 * viewer (column ruler, source areas of the format) and its configuration (colouring, content
 * assist, hovers, reconciler), whose document provider shows the file's markers as COBOL marker
 * annotations, with the ruler context menu "#CobolRulerContext" that the breakpoint commands
 * contribute to; it activates the key binding context com.welbenex.ecd.ui.cobolEditorScope.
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
		// The provider, ruler menu id and configuration are set in the constructor because the
		// text editor reads them when its part control is created.
		setDocumentProvider(new CobolDocumentProvider());
		setRulerContextMenuId(RULER_CONTEXT_MENU_ID);
		setSourceViewerConfiguration(new CobolSourceViewerConfiguration(CobolPlugin.getDefault().getCobolTextTools(), this));
	}

	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles)
	{
		ISourceViewer viewer = new CobolSourceViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);
		// Called for its side effect: it creates this viewer's decoration support, which the
		// editor installs afterwards.
		getSourceViewerDecorationSupport(viewer);
		return viewer;
	}

	/**
	 * The viewer finds the format of the document when it is set (the default format "Automatic");
	 * another default format of the preference page is set on it here.
	 */
	public void createPartControl(Composite parent)
	{
		super.createPartControl(parent);
		// A stored 0 means Automatic and keeps the format found on setDocument; 1, 2 or 3 forces
		// fixed, free or variable.
		int format = CobolPlugin.getDefault().getPreferenceStore().getInt(CobolTextTools.PREFIX + "defaultEditorFormat");	//$NON-NLS-1$
		if (format != 0)
		{
			// The cast holds because createSourceViewer always makes a CobolSourceViewer.
			CobolSourceViewer viewer = (CobolSourceViewer) getSourceViewer();
			viewer.setFormat(format);
			// setFormat alone only changes the area columns, so the text is partitioned and
			// coloured again here.
			viewer.resetPresentation();
		}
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
		// Inputs that do not adapt to a workspace file give null and skip the lookup.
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
