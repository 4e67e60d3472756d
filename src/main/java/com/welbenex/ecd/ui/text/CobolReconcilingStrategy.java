package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;

/**
 * Checks the COBOL editor's text as it changes: each COPY member that is found neither beside the
 * file, nor in the project's copy folder, nor in the compiler's copy path (-source:copypath) gets a
 * warning annotation, until the member is found or the statement changes.
 */
public class CobolReconcilingStrategy implements IReconcilingStrategy
{
	private static final String WARNING = "org.eclipse.ui.workbench.texteditor.warning";	//$NON-NLS-1$
	/**
	 * Group 1 is the member name: a letter or digit, then letters, digits, '_' or '-', after an
	 * optional opening quote. (?i) also lets [A-Z] match lower case. For example, 'copy
	 * "cust-rec".' captures cust-rec.
	 */
	private static final Pattern COPY = Pattern.compile("(?i)\\bCOPY\\s+\"?([A-Z0-9][A-Z0-9_-]*)");	//$NON-NLS-1$
	/**
	 * "" comes first, so a file named exactly as the member wins over one with an extension.
	 */
	private static final String[] EXTENSIONS = { "", ".cpy", ".CPY", ".cbl", ".CBL", ".cob" };	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private CobolEditor editor;
	private IDocument document;
	private final List<Annotation> annotations = new ArrayList<Annotation>();

	public void setEditor(CobolEditor editor)
	{
		this.editor = editor;
	}

	public void setDocument(IDocument document)
	{
		this.document = document;
	}

	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion)
	{
		reconcile(subRegion);
	}

	public void reconcile(IRegion partition)
	{
		IFile file = editor == null ? null : editor.getEditorInput().getAdapter(IFile.class);
		IAnnotationModel model = editor == null ? null : editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		if (file == null || model == null || document == null)
			return;
		List<File> dirs = copyDirectories(file);
		Map<Annotation, Position> missing = new HashMap<Annotation, Position>();
		// The partition is ignored. Every line is rescanned, and the result replaces all earlier
		// annotations.
		for (int line = 0; line < document.getNumberOfLines(); line++)
		{
			String text;
			int lineOffset;
			try
			{
				IRegion r = document.getLineInformation(line);
				lineOffset = r.getOffset();
				text = document.get(lineOffset, r.getLength());
			} catch (BadLocationException e)
			{
				// A document that changed mid-scan aborts this pass and leaves the previous
				// annotations in place.
				return;
			}
			// comment lines (indicator '*' or '/') and inline comments ("*>") copy nothing
			if (text.length() > 6 && (text.charAt(6) == '*' || text.charAt(6) == '/'))
				continue;
			if (text.indexOf("*>") >= 0)	//$NON-NLS-1$
				text = text.substring(0, text.indexOf("*>"));	//$NON-NLS-1$
			Matcher m = COPY.matcher(text);
			while (m.find())
			{
				String member = m.group(1);
				// The member is tried as written, then in lower case, in every directory.
				if (found(dirs, member) == null && found(dirs, member.toLowerCase()) == null)
					missing.put(new Annotation(WARNING, false, "COPY member " + member + " not found"), new Position(lineOffset + m.start(1), member.length()));	//$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Old annotations are removed before the new ones go in. The list and the model change
		// together under one lock.
		synchronized (annotations)
		{
			for (Annotation a : annotations)
				model.removeAnnotation(a);
			annotations.clear();
			for (Map.Entry<Annotation, Position> e : missing.entrySet())
			{
				model.addAnnotation(e.getKey(), e.getValue());
				annotations.add(e.getKey());
			}
		}
	}

	/** The file's folder, the project's copy folder and the compiler's copy path. */
	private static List<File> copyDirectories(IFile file)
	{
		List<File> dirs = new ArrayList<File>();
		dirs.add(file.getLocation().toFile().getParentFile());
		IProject project = file.getProject();
		if (CobolCore.getFolderResource(project, CobolCore.getCobolCopyFolder(project)) != null)
			dirs.add(CobolCore.getFolderResource(project, CobolCore.getCobolCopyFolder(project)).getLocation().toFile());
		String options = CompilerOptions.getDefault().getParameters(project, file);
		int at = options.indexOf("-source:copypath");	//$NON-NLS-1$
		if (at >= 0)
		{
			String rest = options.substring(at + "-source:copypath".length()).trim();	//$NON-NLS-1$
			// A quoted value runs to the closing quote, otherwise to the first whitespace. For
			// example, -source:copypath "C:\a;C:\b" gives two directories.
			String paths = rest.startsWith("\"") ? rest.substring(1, Math.max(1, rest.indexOf('"', 1))) : rest.split("\\s+")[0];	//$NON-NLS-1$ //$NON-NLS-2$
			for (String p : paths.split(";"))	//$NON-NLS-1$
				dirs.add(new File(p));
		}
		return dirs;
	}

	/** The COPY member's file, looked for as the compiler does, or null. */
	public static File findCopyMember(IFile file, String member)
	{
		List<File> dirs = copyDirectories(file);
		File f = found(dirs, member);
		return f != null ? f : found(dirs, member.toLowerCase());
	}

	private static File found(List<File> dirs, String member)
	{
		for (File dir : dirs)
		{
			for (String ext : EXTENSIONS)
			{
				if (new File(dir, member + ext).isFile())
					return new File(dir, member + ext);
			}
		}
		return null;
	}
}
