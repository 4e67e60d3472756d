package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Writes the COBOL programs of the archive package as a Java archive: the built classes of the
 * selected projects (under WEB-INF/classes in a .war), the selected runtime elements of the
 * runtime libraries when they go into the archive (the others, and the projects' other libraries,
 * are copied beside it and named in the manifest's Class-Path, or go to WEB-INF/lib in a .war), the
 * licence file, a Main-Class from the chosen main class, and the start script and HTML page stubs.
 */
public class ArchiveExportOperation implements IRunnableWithProgress
{
	private final ArchivePackage pkg;
	private final Shell shell;
	/**
	 * Created anew by each run, so it holds only that run's warnings and errors. It is null before
	 * the first run.
	 */
	private MultiStatus status;

	public ArchiveExportOperation(ArchivePackage pkg, Shell shell)
	{
		this.pkg = pkg;
		this.shell = shell;
	}

	public IStatus getStatus()
	{
		return status;
	}

	private void add(int severity, String message, Throwable t)
	{
		// Only warnings and errors that the package asks to log are kept. Other severities are
		// dropped.
		if ((severity == IStatus.WARNING && pkg.getLogWarnings()) || (severity == IStatus.ERROR && pkg.getLogErrors()))
			status.add(new Status(severity, CobolCore.getPluginId(), 0, message, t));
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		status = new MultiStatus(CobolCore.getPluginId(), 0, "COBOL archive export", null);	//$NON-NLS-1$
		// The export is cancelled when the package is invalid or the user refuses to overwrite or
		// to create the directory. The status exists by then but stays empty.
		if (!pkg.isValid() || !pkg.canCreateArchive(shell))
			throw new InterruptedException();
		File archive = pkg.getArchiveLocation().toFile();
		boolean war = pkg.isWARFile();
		// In a .war, the classes, the merged library entries and the licence go under
		// WEB-INF/classes/.
		String classes = war ? "WEB-INF/classes/" : "";	//$NON-NLS-1$ //$NON-NLS-2$
		monitor.beginTask("Exporting " + archive.getName(), IProgressMonitor.UNKNOWN);	//$NON-NLS-1$
		try
		{
			List<IPath> runtimeLibraries = pkg.getRuntimeElementLibraries() == null ? new ArrayList<IPath>() : Arrays.asList(pkg.getRuntimeElementLibraries());
			List<IPath> inArchive = new ArrayList<IPath>();
			// Runtime libraries are merged only when the option is on and at least one element is
			// selected.
			if (pkg.getIncludeRuntimeElementsInArchive() && pkg.getSelectedRuntimeElements() != null && !pkg.getSelectedRuntimeElements().isEmpty())
				inArchive.addAll(Arrays.asList(pkg.getSelectedRuntimeElementLibraries()));
			List<IPath> beside = new ArrayList<IPath>();
			for (IPath lib : pkg.getArchiveResourcesProjectLibraries())
			{
				// A library that is not merged is copied only when dependencies are copied or the
				// archive is a .war. Otherwise it is left out, and the manifest does not name it.
				if (!inArchive.contains(lib) && (pkg.getCopyJarDependencies() || war))
					beside.add(lib);
			}
			// Runtime libraries come after project libraries, and each library is listed once.
			for (IPath lib : runtimeLibraries)
			{
				if (!inArchive.contains(lib) && !beside.contains(lib) && (pkg.getCopyJarDependencies() || war))
					beside.add(lib);
			}

			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");	//$NON-NLS-1$
			// An empty name means there is no main class, so no Main-Class is written.
			if (!pkg.getMainClassName().isEmpty())
				manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, pkg.getMainClassName());
			if (!war && !beside.isEmpty())
			{
				StringBuilder cp = new StringBuilder();
				// Only file names are listed, since the libraries are copied into the archive's
				// directory. For example, "a.jar b.jar".
				for (IPath lib : beside)
					cp.append(cp.length() == 0 ? "" : " ").append(lib.lastSegment());	//$NON-NLS-1$ //$NON-NLS-2$
				manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, cp.toString());
			}

			// Entry names already written. The first writer of a name wins. A later project file
			// is skipped silently, and a later library entry is skipped with a warning.
			Set<String> names = new HashSet<String>();
			try (JarOutputStream out = open(archive, manifest, pkg.getCompressArchive()))
			{
				for (IProject project : projects())
				{
					IJavaProject jp = JavaCore.create(project);
					// A project that has not been built has no output folder, which gives a
					// warning rather than an error.
					IResource output = project.getWorkspace().getRoot().findMember(jp.getOutputLocation());
					if (output instanceof IContainer)
						addTree(out, (IContainer) output, classes, names, n -> true, monitor);
					else
						add(IStatus.WARNING, project.getName() + " has not been built", null);	//$NON-NLS-1$
				}
				List<String> selected = pkg.getSelectedRuntimeElements() == null ? new ArrayList<String>() : pkg.getSelectedRuntimeElements();
				for (IPath lib : inArchive)
				{
					try (ZipFile zip = new ZipFile(lib.toFile()))
					{
						for (ZipEntry e : java.util.Collections.list(zip.entries()))
						{
							// META-INF entries are skipped so that a library's manifest does not
							// collide with the one the stream has already written.
							if (e.isDirectory() || e.getName().startsWith("META-INF/") || pkg.isExcluded(lib, selected, new Path(e.getName())))	//$NON-NLS-1$
								continue;
							if (names.add(classes + e.getName()))
								entry(out, classes + e.getName(), zip.getInputStream(e));
							else
								add(IStatus.WARNING, "Duplicate entry " + e.getName() + " of " + lib.lastSegment() + " left out", null);	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}
				}
				if (war)
				{
					// entry closes each library stream after copying it.
					for (IPath lib : beside)
						entry(out, "WEB-INF/lib/" + lib.lastSegment(), Files.newInputStream(lib.toFile().toPath()));	//$NON-NLS-1$
				}
				File licence = pkg.getLicenseLocation() == null ? null : pkg.getLicenseLocation().toFile();
				// A missing licence file is skipped without a warning.
				if (licence != null && licence.isFile())
					entry(out, classes + licence.getName(), Files.newInputStream(licence.toPath()));
			}
			// The jar is closed by now, so the copies and stubs below follow a complete archive.
			File dir = archive.getAbsoluteFile().getParentFile();
			if (!war)
			{
				for (IPath lib : beside)
					Files.copy(lib.toFile().toPath(), new File(dir, lib.lastSegment()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// For example, "app.jar" gives the base "app", which names the stubs.
			String base = archive.getName().substring(0, archive.getName().lastIndexOf('.'));
			// The stubs start the archive with java -jar, so they are written only for a plain jar
			// with a main class.
			if (pkg.getGenerateScriptStub() && !war && !pkg.getMainClassName().isEmpty())
			{
				File sh = new File(dir, base + ".sh");	//$NON-NLS-1$
				// The script first changes to its own directory, so the jar name and the manifest
				// Class-Path resolve beside it. "$@" passes the arguments on.
				Files.write(sh.toPath(), ("#!/bin/sh\ncd \"$(dirname \"$0\")\"\nexec java -jar " + archive.getName() + " \"$@\"\n").getBytes());	//$NON-NLS-1$ //$NON-NLS-2$
				sh.setExecutable(true);
				// The batch file does the same with %~dp0 and %*, using CRLF line endings.
				Files.write(new File(dir, base + ".bat").toPath(), ("@echo off\r\ncd /d \"%~dp0\"\r\njava -jar " + archive.getName() + " %*\r\n").getBytes());	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			if (pkg.getGenerateHtmlStub() && !war && !pkg.getMainClassName().isEmpty())
			{
				String tag = pkg.getHtmlStubUsesJavaPlugin()
						? "<object type=\"application/x-java-applet\" width=\"800\" height=\"600\">\n <param name=\"code\" value=\"" + pkg.getMainClassName() + "\">\n <param name=\"archive\" value=\"" + archive.getName() + "\">\n</object>"	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						: "<applet code=\"" + pkg.getMainClassName() + "\" archive=\"" + archive.getName() + "\" width=\"800\" height=\"600\"></applet>";	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Files.write(new File(dir, base + ".html").toPath(), ("<html>\n<head><title>" + base + "</title></head>\n<body>\n" + tag + "\n</body>\n</html>\n").getBytes());	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		} catch (IOException | CoreException e)
		{
			// The error is recorded and then wrapped, so the caller's runnable context reports it.
			// ExceptionHandler can unwrap it again.
			add(IStatus.ERROR, e.getMessage(), e);
			throw new InvocationTargetException(e);
		} finally
		{
			monitor.done();
		}
	}

	/** The projects of the archive resources, each once. */
	private List<IProject> projects()
	{
		// A list keeps the projects in the order they are first met.
		List<IProject> projects = new ArrayList<IProject>();
		for (IResource r : pkg.getArchiveResources())
		{
			if (!projects.contains(r.getProject()))
				projects.add(r.getProject());
		}
		return projects;
	}

	/** A jar file (with the manifest unless it is null), deflated or only stored. */
	public static JarOutputStream open(File file, Manifest manifest, boolean compress) throws IOException
	{
		// Given a manifest, JarOutputStream writes it as the first entry.
		JarOutputStream out = manifest == null ? new JarOutputStream(new FileOutputStream(file)) : new JarOutputStream(new FileOutputStream(file), manifest);
		out.setLevel(compress ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);
		return out;
	}

	/** A jar file without a manifest, deflated or only stored. */
	public static JarOutputStream open(File file, boolean compress) throws IOException
	{
		return open(file, null, compress);
	}

	/**
	 * Adds the files of the folder and its subfolders under the prefix, those the include test
	 * accepts (by entry name) and whose name is not in names yet; names gets the names added.
	 */
	public static void addTree(JarOutputStream out, IContainer folder, String prefix, Set<String> names, Predicate<String> include, IProgressMonitor monitor) throws IOException, CoreException
	{
		for (IResource r : folder.members())
		{
			// The include test sees the full entry name with its prefix, for example
			// "WEB-INF/classes/a/B.class".
			String name = prefix + r.getName();
			// Folders are not written as entries, only their files.
			if (r instanceof IContainer)
				addTree(out, (IContainer) r, name + "/", names, include, monitor);	//$NON-NLS-1$
			else if (include.test(name) && names.add(name))
			{
				monitor.subTask(name);
				entry(out, name, ((IFile) r).getContents());
			}
		}
	}

	/** Adds an entry with what the stream holds, and closes the stream. */
	public static void entry(JarOutputStream out, String name, InputStream in) throws IOException
	{
		try (InputStream i = in)
		{
			// The try closes the input even when writing the entry fails.
			out.putNextEntry(new ZipEntry(name));
			i.transferTo(out);
			out.closeEntry();
		}
	}
}
