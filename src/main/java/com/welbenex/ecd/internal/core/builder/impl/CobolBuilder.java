package com.welbenex.ecd.internal.core.builder.impl;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.ResourceOptions;
import com.welbenex.ecd.internal.compiler.CompilationResult;
import com.welbenex.ecd.internal.compiler.Compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.FileInfoMatcherDescription;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * The builder of the COBOL nature (id com.welbenex.ecd.core.cobolbuilder, ahead of the Java
 * builder): compiles the COBOL sources of the project's COBOL source folder into Java with the
 * compiler (a full build compiles all of them, an incremental build the changed ones and those
 * that copy a changed copy file, or only the files a user asked to build) and shows the
 * compiler's diagnostics as problem markers.
 */
public class CobolBuilder extends IncrementalProjectBuilder
{
	public static final String BUILDER_ID = CobolCore.PLUGIN_ID + ".cobolbuilder";	//$NON-NLS-1$

	/** The files a user asked to build (Build Program); an incremental build compiles only these. */
	private static final Set<IResource> buildOnDemand = Collections.synchronizedSet(new LinkedHashSet<IResource>());

	/** File name patterns of the compiled programs' files, when the full build sets build filters */
	private static final StringBuffer intermediateInc = new StringBuffer();
	/**
	 * The same for the build output folder.
	 */
	private static final StringBuffer exeInc = new StringBuffer();
	/**
	 * Static, so it is shared by the builds of all projects.
	 */
	private static boolean createBuildFilters;

	public static void addToBuildOnDemand(IResource resource)
	{
		buildOnDemand.add(resource);
	}

	public static void clearBuildOnDemand()
	{
		buildOnDemand.clear();
	}

	public static StringBuffer getIntermediateInc()
	{
		return intermediateInc;
	}

	public static StringBuffer getExeInc()
	{
		return exeInc;
	}

	/**
	 * True while a full build of a project whose property "create_build_filters" is "true" runs:
	 * the intermediate and output folders then show only the files of the programs it compiled.
	 */
	public static boolean isCreateBuildFilters()
	{
		return createBuildFilters;
	}

	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException
	{
		final IProject project = getProject();
		final IPath sourceFolder = new Path(CobolCore.getCobolSourceFolder(project));
		final List<IResource> sources = new ArrayList<IResource>();
		// A synchronized set must be locked by hand while it is iterated. Requests for other
		// projects stay in the set, and a full build uses none of them.
		synchronized (buildOnDemand)
		{
			for (IResource r : buildOnDemand)
			{
				if (kind != FULL_BUILD && r.getProject().equals(project))
					sources.add(r);
			}
		}
		IResourceDelta delta = kind == FULL_BUILD ? null : getDelta(project);
		// With no on-demand files and no delta (a full build, or no earlier build state for
		// getDelta to compare with), every COBOL file in the source folder is compiled.
		if (sources.isEmpty() && delta == null)
		{
			IResource folder = CobolCore.getFolderResource(project, sourceFolder);
			if (folder instanceof IContainer)
			{
				folder.accept(r -> {
					if (CobolCore.isCobolFile(r))
						sources.add(r);
					// Returning true also visits the members of subfolders.
					return true;
				});
			}
		} else if (sources.isEmpty())
		{
			final CobolProjectInfo info = CobolCore.getProjectInfo(project);
			delta.accept(d -> {
				IResource r = d.getResource();
				// Removed files are skipped. A changed COBOL file outside the source folder is a
				// copy file, so the sources that copy it are compiled instead, each once.
				if (d.getKind() != IResourceDelta.REMOVED && CobolCore.isCobolFile(r))
				{
					if (sourceFolder.isPrefixOf(r.getFullPath()))
						sources.add(r);
					else if (info.getCopyfileSources(r) != null)
						for (IResource s : info.getCopyfileSources(r))
						{
							if (s != null && s.exists() && !sources.contains(s))
								sources.add(s);
						}
				}
				return true;
			});
		}
		// With nothing to compile, markers, tables and filters are left as they are.
		if (sources.isEmpty())
			return null;
		createBuildFilters = kind == FULL_BUILD && "true".equals(ResourceOptions.getPersistentProperty(project, "create_build_filters"));	//$NON-NLS-1$ //$NON-NLS-2$
		// The patterns are emptied so they hold only the programs of this build.
		intermediateInc.setLength(0);
		exeInc.setLength(0);
		monitor.beginTask("Compiling COBOL sources", sources.size());	//$NON-NLS-1$
		CompilationResult[] results = new Compiler(project).compile(sources.toArray(new IResource[sources.size()]));
		for (CompilationResult result : results)
		{
			// A source with no result keeps its old markers.
			if (result != null)
				result.refreshMarkers();
		}
		CobolCore.getProjectInfo(project).saveTables();
		if (createBuildFilters)
		{
			setFilter(CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project)), intermediateInc, monitor);
			setFilter(CobolCore.getFolderResource(project, CobolCore.getBuildOutputFolder(project)), exeInc, monitor);
			createBuildFilters = false;
		}
		monitor.done();
		return null;
	}

	/** Lets the folder show only the files whose names match the pattern. */
	private static void setFilter(IResource folder, StringBuffer pattern, IProgressMonitor monitor) throws CoreException
	{
		// No filter is created when no program added a pattern.
		if (folder instanceof IContainer && pattern.length() > 0)
			((IContainer) folder).createFilter(IResourceFilterDescription.INCLUDE_ONLY | IResourceFilterDescription.FILES,
					new FileInfoMatcherDescription("org.eclipse.core.resources.regexFilterMatcher", pattern.toString()),	//$NON-NLS-1$
					IResource.BACKGROUND_REFRESH, monitor);
	}
}
