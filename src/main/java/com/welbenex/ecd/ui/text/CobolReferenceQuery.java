package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.core.CobolCore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

/**
 * Finds the references of a COBOL word (a data name, paragraph, section or program name, case
 * ignored) in the COBOL files of a project. A match in a program's source is shown under that
 * program; one in a copy file under each program known to copy it, else under the copy file's own
 * name.
 */
public class CobolReferenceQuery implements ISearchQuery
{
	private final IProject project;
	private final String word;
	private final CobolReferenceResults result = new CobolReferenceResults(this);

	public CobolReferenceQuery(IProject project, String word)
	{
		this.project = project;
		this.word = word;
	}

	public String getWord()
	{
		return word;
	}

	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException
	{
		// A rerun starts from an empty result.
		result.removeAll();
		final List<IFile> files = new ArrayList<IFile>();
		try
		{
			project.accept(r -> {
				if (CobolCore.isCobolFile(r))
					files.add((IFile) r);
				// Returning true descends into every folder.
				return true;
			});
			ProjectElement projectElement = new ProjectElement(project.getName());
			Path sourceFolder = new Path(CobolCore.getCobolSourceFolder(project));
			monitor.beginTask(getLabel(), files.size());
			for (IFile file : files)
			{
				if (monitor.isCanceled())
					throw new OperationCanceledException();
				List<String> programs = new ArrayList<String>();
				// A file under the source folder is searched as its own program. Any other file is
				// a copy file, shown under each program that copies it, or under its own name when
				// users is null.
				IResource[] users = sourceFolder.isPrefixOf(file.getFullPath()) ? null : CobolCore.getProjectInfo(project).getCopyfileSources(file);
				for (IResource user : users == null ? new IResource[] { file } : users)
				{
					// Null entries are skipped, so a copy file whose users are all null is not
					// searched.
					if (user != null)
						programs.add(user.getFullPath().removeFileExtension().lastSegment());
				}
				// The file is read once per program, so a copy file copied by two programs shows
				// its lines under both.
				for (String program : programs)
					search(file, new FileElement(new ProgramElement(projectElement, program), file.getLocation().toOSString()));
				monitor.worked(1);
			}
		} catch (Exception e)
		{
			return new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, String.valueOf(e.getMessage()), e);
		} finally
		{
			monitor.done();
		}
		return Status.OK_STATUS;
	}

	/** Adds a match for each occurrence of the word, as a whole COBOL word, in the file's lines. */
	private void search(IFile file, FileElement fileElement) throws Exception
	{
		try (BufferedReader r = new BufferedReader(new InputStreamReader(file.getContents(), file.getCharset())))
		{
			// Line numbers are 1-based, matching showMatch, which reads document line lineNo-1.
			int lineNo = 0;
			for (String line; (line = r.readLine()) != null;)
			{
				lineNo++;
				LineElement lineElement = null;
				String upper = line.toUpperCase();
				// Both sides are upper-cased, so case is ignored. Stepping on from at + 1 also
				// finds overlapping hits.
				for (int at = upper.indexOf(word.toUpperCase()); at >= 0; at = upper.indexOf(word.toUpperCase(), at + 1))
				{
					int end = at + word.length();
					if ((at > 0 && CobolWordFinder.isCobolWordPart(line.charAt(at - 1))) || (end < line.length() && CobolWordFinder.isCobolWordPart(line.charAt(end))))
						continue;
					// One LineElement per line is shared by all its matches, so the line appears
					// once with several highlights.
					if (lineElement == null)
						lineElement = new LineElement(fileElement, lineNo, line);
					result.addMatch(new CobolReferenceMatch(lineElement, at, word.length()));
				}
			}
		}
	}

	public String getLabel()
	{
		return "COBOL references of '" + word + "' in " + project.getName();	//$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean canRerun()
	{
		return true;
	}

	public boolean canRunInBackground()
	{
		return true;
	}

	public ISearchResult getSearchResult()
	{
		return result;
	}
}
