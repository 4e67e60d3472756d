package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolProject;
import com.welbenex.ecd.core.ResourceOptions;

import java.net.URI;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * First page of the new COBOL project wizard: the project name and location (from the
 * workbench page it extends), and the runnable that creates the project with its COBOL folders
 * (COBOL source, copy library, intermediate, resources, working directory, Java source), each
 * recorded as the project property CobolCore reads it from.
 */
public class WizardNewProjectCreationPage extends org.eclipse.ui.dialogs.WizardNewProjectCreationPage {
	/** The folder property keys, in the order the folders are created */
	private static final String[] FOLDER_KEYS = { "cobol_srcfolder_name", "cobol_copyfolder_name", //$NON-NLS-1$ //$NON-NLS-2$
			"cobol_intermediatefolder_name", "cobol_resourcesfolder_name", "cobol_workingdir_name", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"java_srcfolder_name" }; //$NON-NLS-1$

	/**
	 * Set only by the runnable, after all folders exist.
	 */
	private ICobolProject newCobolProject;

	public WizardNewProjectCreationPage(String pageName) {
		super(pageName);
	}

	private IPath folderPath(String key) {
		IProject project = getProjectHandle();
		// The folder name comes from CobolCore for this project and key.
		return project.getFullPath().append(CobolCore.getCobolFolderName(project, key));
	}

	/**
	 * The folders that become Java source folders: the Java source, the intermediate folder (where
	 * the compiler writes the Java of the COBOL programs) and the resources folder.
	 */
	public IPath[] getFolderClasspathEntries() {
		// This order becomes the order of the source entries on the Java classpath.
		return new IPath[] { folderPath("java_srcfolder_name"), folderPath("cobol_intermediatefolder_name"), folderPath("cobol_resourcesfolder_name") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The resources folder (workspace path). */
	public IPath getResourcesFolderPath() {
		return folderPath("cobol_resourcesfolder_name"); //$NON-NLS-1$
	}

	/** The Java output folder (workspace path): the project's bin folder. */
	public IPath getBuildOutputFolderPath() {
		return getProjectHandle().getFullPath().append("bin"); //$NON-NLS-1$
	}

	/** The runtime libraries (relative to the runtime class path variable) the project needs: none are listed by the page. */
	public IPath[] getDependenciesPath() {
		// An empty array means no variable entries are added to the classpath.
		return new IPath[0];
	}

	/** The project created by getRunnable(), or null before it ran. */
	public ICobolProject getNewCobolProject() {
		return newCobolProject;
	}

	/**
	 * Creates and opens the project at the page's location, creates its COBOL folders and
	 * records their names as project properties.
	 */
	public IRunnableWithProgress getRunnable() {
		final IProject project = getProjectHandle();
		// The page state is read now, before the runnable is returned. A null location places the
		// project in the workspace's default location.
		final URI location = useDefaults() ? null : getLocationURI();
		return monitor -> {
			// One unit for each folder plus create and open: 6 + 2 = 8.
			SubMonitor sub = SubMonitor.convert(monitor, FOLDER_KEYS.length + 2);
			try {
				// An existing project is reused rather than recreated.
				if (!project.exists()) {
					IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
					description.setLocationURI(location);
					project.create(description, sub.split(1));
				}
				if (!project.isOpen())
					project.open(sub.split(1));
				for (String key : FOLDER_KEYS) {
					String name = CobolCore.getCobolFolderName(project, key);
					IFolder folder = project.getFolder(name);
					// An existing folder is kept, but its name is still recorded.
					if (!folder.exists())
						folder.create(true, true, sub.split(1));
					ResourceOptions.setPersistentProperty(project, key, name);
				}
				// If any step fails, the project stays unset.
				newCobolProject = () -> project;
			} catch (CoreException e) {
				// Wrapped so the wizard's InvocationTargetException handler shows the error
				// dialog.
				throw new java.lang.reflect.InvocationTargetException(e);
			}
		};
	}
}
