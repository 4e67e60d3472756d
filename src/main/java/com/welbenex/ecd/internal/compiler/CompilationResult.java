package com.welbenex.ecd.internal.compiler;

import com.welbenex.ecd.core.CobolCore;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The outcome of compiling one COBOL source (unit unitNumber of maxUnits): its problems, the Java
 * files generated from it and the files it depends on. refreshMarkers() shows the problems as
 * problem markers of the source.
 */
public class CompilationResult
{
	private final IResource file;
	private final int unitNumber;
	private final int maxUnits;
	private final List<IProblem> problems = new ArrayList<IProblem>();
	private final List<String> javaFiles = new ArrayList<String>();
	private String[] fileDependencies;

	public CompilationResult(IResource file, int unitNumber, int maxUnits)
	{
		this.file = file;
		this.unitNumber = unitNumber;
		this.maxUnits = maxUnits;
	}

	/**
	 * Appends every entry, duplicates included; calling twice records the problems twice. A null
	 * array throws NullPointerException.
	 */
	public void record(IProblem[] newProblems)
	{
		for (IProblem p : newProblems)
			problems.add(p);
	}

	/** Records the Java files generated from the source. */
	public void record(String[] generated)
	{
		// Appends, so calling twice lists the files twice.
		for (String f : generated)
			javaFiles.add(f);
	}

	public void setFileDependencies(String[] fileDependencies)
	{
		// The array is stored as given, not copied.
		this.fileDependencies = fileDependencies;
	}

	public int getProblemCount()
	{
		return problems.size();
	}

	/**
	 * Warnings alone give false.
	 */
	public boolean hasErrors()
	{
		for (IProblem p : problems)
		{
			if (p.isError())
				return true;
		}
		return false;
	}

	/** Replaces the source's problem markers by markers of the recorded problems. */
	public void refreshMarkers()
	{
		// For a null or missing file nothing happens, and any old markers stay.
		if (file == null || !file.exists())
			return;
		// Old markers go first, so calling this again does not double them.
		deleteMarkers(file);
		for (IProblem p : problems)
		{
			// Each marker has its own try, so one failing problem does not stop the rest.
			try
			{
				IMarker marker = file.createMarker(IMarker.PROBLEM);
				marker.setAttribute(IMarker.MESSAGE, p.getID() + " " + p.getMessage());	//$NON-NLS-1$
				marker.setAttribute(IMarker.SEVERITY, p.isError() ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING);
				// A line number of zero or less adds no line attribute, so the marker belongs to
				// the file as a whole.
				if (p.getSourceLineNumber() > 0)
					marker.setAttribute(IMarker.LINE_NUMBER, p.getSourceLineNumber());
			} catch (CoreException e)
			{
				CobolCore.log(e);
			}
		}
	}

	/** Removes the problem markers of the resource. */
	public static void deleteMarkers(IResource resource)
	{
		try
		{
			// DEPTH_ZERO with subtypes included removes this resource's problem markers of any
			// subtype; markers of a folder's children stay.
			if (resource.exists())
				resource.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		} catch (CoreException e)
		{
			CobolCore.log(e);
		}
	}

	public String toString()
	{
		return "CompilationResult " + unitNumber + "/" + maxUnits + " " + file + ": " + problems;	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
