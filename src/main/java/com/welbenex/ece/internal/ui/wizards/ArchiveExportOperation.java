package com.welbenex.ece.internal.ui.wizards;

import com.welbenex.ece.ui.UIPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarOutputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Writes the ETP project of the archive package as a web application archive: the project's web
 * content folder ("WebContent", if any) at the root, its built classes under WEB-INF/classes, the
 * jar files of its build path that lie in the workspace under WEB-INF/lib, and its deploy settings
 * (deploy.properties, else project.etp_deploy_settings) as WEB-INF/classes/deploy.properties
 * unless they are kept outside the archive. An .ear archive holds that web archive and its
 * META-INF/application.xml. A cloud deploy gets its own copy of the web archive.
 */
public class ArchiveExportOperation implements IRunnableWithProgress
{
	private final ArchivePackage pkg;
	private final Shell shell;
	/**
	 * Replaced at the start of each run, so getStatus reports only the latest export.
	 */
	private MultiStatus status = new MultiStatus(UIPlugin.getPluginId(), 0, "ETP archive export", null);	//$NON-NLS-1$

	public ArchiveExportOperation(ArchivePackage pkg, Shell shell)
	{
		this.pkg = pkg;
		this.shell = shell;
	}

	public IStatus getStatus()
	{
		return status;
	}

	/**
	 * A message is kept only when the package's log flag for its severity is on.
	 */
	private void add(int severity, String message, Throwable t)
	{
		if ((severity == IStatus.INFO && pkg.getLogInfo()) || (severity == IStatus.WARNING && pkg.getLogWarnings())
				|| (severity == IStatus.ERROR && pkg.getLogErrors()))
			status.add(new Status(severity, UIPlugin.getPluginId(), 0, message, t));
	}

	/**
	 * Throws InterruptedException, writing nothing, when the package is incomplete or the user
	 * refuses the location. I/O and workspace failures are recorded as errors and rethrown
	 * wrapped.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		status = new MultiStatus(UIPlugin.getPluginId(), 0, "ETP archive export", null);	//$NON-NLS-1$
		if (!pkg.isValid() || !pkg.canCreateArchive(shell))
			throw new InterruptedException();
		IProject project = pkg.getArchiveETPProject();
		File archive = pkg.getArchiveLocation().toFile();
		String app = project.getName();
		monitor.beginTask("Exporting " + app, IProgressMonitor.UNKNOWN);	//$NON-NLS-1$
		try
		{
			// For an .ear, the web archive goes to a temporary file that is embedded and then
			// deleted; otherwise it is written straight to the target. The extension test is case
			// sensitive, so "app.EAR" is written as a plain web archive.
			File war = pkg.generateEAR() ? File.createTempFile(app, ".war") : archive;	//$NON-NLS-1$
			writeWar(project, war, monitor);
			if (pkg.generateEAR())
			{
				try (JarOutputStream ear = com.welbenex.ecd.internal.ui.wizards.ArchiveExportOperation.open(archive, pkg.getCompressArchive()))
				{
					com.welbenex.ecd.internal.ui.wizards.ArchiveExportOperation.entry(ear, app + ".war", Files.newInputStream(war.toPath()));	//$NON-NLS-1$
					// The web archive name and the context root both come from the project name:
					// project "shop" gives shop.war at context root shop.
					com.welbenex.ecd.internal.ui.wizards.ArchiveExportOperation.entry(ear, "META-INF/application.xml", new java.io.ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"	//$NON-NLS-1$ //$NON-NLS-2$
							+ "<application xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"7\">\n <display-name>" + app	//$NON-NLS-1$
							+ "</display-name>\n <module><web><web-uri>" + app + ".war</web-uri><context-root>" + app	//$NON-NLS-1$ //$NON-NLS-2$
							+ "</context-root></web></module>\n</application>\n").getBytes("UTF-8")));	//$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// The copy is taken before the temporary web archive is deleted; for a .war export it
			// copies the target archive itself.
			if (pkg.cloudDeploy)
			{
				File copy = File.createTempFile(app, ".war");	//$NON-NLS-1$
				Files.copy(war.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				pkg.cloudDeployWarLocation = copy.getPath();
			}
			if (war != archive)
				war.delete();
			externalizeDeployProperties(project, app);
			add(IStatus.INFO, "Exported " + archive, null);	//$NON-NLS-1$
		} catch (IOException | CoreException e)
		{
			add(IStatus.ERROR, e.getMessage(), e);
			throw new InvocationTargetException(e);
		} finally
		{
			monitor.done();
		}
	}

	private void writeWar(IProject project, File war, IProgressMonitor monitor) throws IOException, CoreException
	{
		// Entry names written so far. A library or deploy.properties entry whose name is already
		// present is skipped, so the earlier source wins.
		Set<String> names = new HashSet<String>();
		try (JarOutputStream out = com.welbenex.ecd.internal.ui.wizards.ArchiveExportOperation.open(war, pkg.getCompressArchive()))
		{
			IResource web = project.findMember("WebContent");	//$NON-NLS-1$
			if (web instanceof IContainer)
				com.welbenex.ecd.internal.ui.wizards.ArchiveExportOperation.addTree(out, (IContainer) web, "", names, this::included, monitor);	//$NON-NLS-1$
			IJavaProject jp = JavaCore.create(project);
			IResource classes = project.getWorkspace().getRoot().findMember(jp.getOutputLocation());
			if (classes instanceof IContainer)
				com.welbenex.ecd.internal.ui.wizards.ArchiveExportOperation.addTree(out, (IContainer) classes, "WEB-INF/classes/", names, this::included, monitor);	//$NON-NLS-1$
			for (IClasspathEntry e : jp.getResolvedClasspath(true))
			{
				// Only library entries that resolve to a file in the workspace are packed; jars
				// outside the workspace yield null and are left out. Of two jars with the same
				// file name, only the first is kept.
				IResource lib = e.getEntryKind() == IClasspathEntry.CPE_LIBRARY ? project.getWorkspace().getRoot().findMember(e.getPath()) : null;
				if (lib instanceof IFile && names.add("WEB-INF/lib/" + lib.getName()))	//$NON-NLS-1$
					com.welbenex.ecd.internal.ui.wizards.ArchiveExportOperation.entry(out, "WEB-INF/lib/" + lib.getName(), ((IFile) lib).getContents());	//$NON-NLS-1$
			}
			IResource deploy = deploySettings(project);
			if (deploy == null)
				add(IStatus.WARNING, project.getName() + " has no deploy.properties", null);	//$NON-NLS-1$
			else if (pkg.deployPropLoc() != 1 && names.add("WEB-INF/classes/deploy.properties"))	//$NON-NLS-1$
				com.welbenex.ecd.internal.ui.wizards.ArchiveExportOperation.entry(out, "WEB-INF/classes/deploy.properties", ((IFile) deploy).getContents());	//$NON-NLS-1$
		}
	}

	private static IResource deploySettings(IProject project)
	{
		IResource deploy = project.findMember("deploy.properties");	//$NON-NLS-1$
		return deploy instanceof IFile ? deploy : project.findMember("project.etp_deploy_settings");	//$NON-NLS-1$
	}

	/**
	 * With the deploy settings kept outside the archive: copies them to their location when asked,
	 * and for WildFly writes the module (modules/&lt;app&gt;/main/module.xml of the WildFly home) that
	 * puts that location on the application's class path.
	 */
	private void externalizeDeployProperties(IProject project, String app) throws IOException, CoreException
	{
		if (pkg.deployPropLoc() != 1 || pkg.getDeployPropLoc() == null)
			return;
		File dir = new File(pkg.getDeployPropLoc());
		IResource deploy = deploySettings(project);
		if (pkg.getCopyDeployProp() && deploy instanceof IFile)
		{
			dir.mkdirs();
			try (InputStream in = ((IFile) deploy).getContents())
			{
				Files.copy(in, new File(dir, "deploy.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);	//$NON-NLS-1$
			}
			add(IStatus.INFO, "deploy.properties copied to " + dir, null);	//$NON-NLS-1$
		}
		if (ArchivePackage.WIFLDFLY_SERVER.equals(pkg.getDeployPropServer()) && pkg.createWildFlyModuleXml() && pkg.getDeployPropWildFly() != null)
		{
			// With no application name the project name is used: project "shop" gives
			// modules/shop/main/module.xml.
			String module = pkg.getDeployPropAppName() == null || pkg.getDeployPropAppName().isEmpty() ? app : pkg.getDeployPropAppName();
			File moduleDir = new File(pkg.getDeployPropWildFly(), "modules" + File.separator + module + File.separator + "main");	//$NON-NLS-1$ //$NON-NLS-2$
			moduleDir.mkdirs();
			// The resource root is the absolute settings directory, written whether or not the
			// settings were copied there.
			Files.write(new File(moduleDir, "module.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"	//$NON-NLS-1$ //$NON-NLS-2$
					+ "<module xmlns=\"urn:jboss:module:1.1\" name=\"" + module + "\">\n <resources>\n  <resource-root path=\""	//$NON-NLS-1$ //$NON-NLS-2$
					+ dir.getAbsolutePath() + "\"/>\n </resources>\n</module>\n").getBytes("UTF-8"));	//$NON-NLS-1$ //$NON-NLS-2$
			add(IStatus.INFO, "WildFly module " + module + " written", null);	//$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The files of the archive: all but the source maps (.smap), unless they are to be included. */
	private boolean included(String name)
	{
		// The suffix test is case sensitive; e.g. "Foo.class.smap" is left out unless smap files
		// are included.
		return pkg.getIncludeSmap() || !name.endsWith(".smap");	//$NON-NLS-1$
	}

}
