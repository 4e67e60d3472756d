/*
 * Wizard that creates a project with a COBOL nature and Java build settings through two pages, a
 * project-creation page and a Java capability page. setupJavaPage builds the Java page's classpath
 * and output folder from the first page's folders and dependencies. It runs each time the Java
 * page becomes visible, and again at finish if that page is not showing. finish runs the first
 * page's runnable to create the project, then the Java page's runnable, then updates the
 * perspective and adds the COBOL nature if it is absent, all inside one workspace operation.
 * Errors from that operation are reported in a dialog and keep the wizard open.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolProject;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.util.ExceptionHandler;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.preferences.NewJavaProjectPreferencePage;
import org.eclipse.jdt.ui.wizards.JavaCapabilityConfigurationPage;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * The class representing the Create a new ECD Project Wizard extension
 */
public class CreateProjectWizard extends NewElementWizard implements
		IExecutableExtension {

	private static final String PGM = "CreateProjectWizard";
	private static final String PREFIX = PGM;
	private static final String TITLE = ".title";
	private static final String DESCRIPTION = ".description";
	private static final String MESSAGE = ".message";
	/**
	 * Resource keys are built by concatenation; for example, WZ_TITLE is
	 * CreateProjectWizard.MainPage.title.
	 */
	private static final String WIZARD_TITLE = PREFIX + TITLE;	
	private static final String PREFIX_OP_ERROR = PREFIX + ".op_error";
	private static final String WZ_TITLE = PREFIX + ".MainPage" + TITLE; 
	private static final String WZ_DESC = PREFIX + ".MainPage" + DESCRIPTION;
  private static final String INITIALIZING_PROJECT_SETTINGS = "CreateProjectWizard.initializing_project_settings";

	private WizardNewProjectCreationPage fMainPage;
	/**
	 * Points at the same page object as fMainPage once addPages has run.
	 */
	private WizardNewProjectCreationPage fCobolPage;
	private JavaCapabilityConfigurationPage fJavaPage;
	/**
	 * Set by the platform through setInitializationData and passed to updatePerspective in finish.
	 */
	private IConfigurationElement fConfigElement;
	/**
	 * True while the Java page is set up for its current showing; cleared when the page hides, so
	 * performFinish sets it up again.
	 */
	private boolean userWentToJavaPage = false;

	/**
	 * Default ctor
	 */
	public CreateProjectWizard() {
		setDefaultPageImageDescriptor(CobolPluginImages.DESC_NEWCBLPRJ_WIZ);
		setDialogSettings(CobolPlugin.getDefault().getDialogSettings());
		setWindowTitle(CobolPlugin.getResourceString(WIZARD_TITLE));
	}

	/* 
	 * Overrides method from org.eclipse.jface.wizard.Wizard
	 */
	public void addPages() {
		super.addPages();
		fMainPage = new WizardNewProjectCreationPage("id");
		fMainPage.setTitle(CobolPlugin.getResourceString(WZ_TITLE));
		fMainPage.setDescription(CobolPlugin.getResourceString(WZ_DESC));
		addPage(fMainPage);

		// Use WizardNewProjectCreationPage as the first page.
		fCobolPage = fMainPage;

		// The anonymous subclass recomputes the Java settings each time the page is shown, so
		// edits made on the first page after going back are picked up.
		fJavaPage = new JavaCapabilityConfigurationPage() {
			public void setVisible(boolean visible) {
				if (visible) 
					setupJavaPage();
				else
					userWentToJavaPage = false;
				super.setVisible(visible);
			}
		};
		addPage(fJavaPage);
	}

	/*
	 * Sets up the JavaCapabilityConfigurationPage
	 */
	private void setupJavaPage() {
		if (CobolCore.debugMode) CobolCore.debug(PGM + ".setupJavaPage(): ");

		userWentToJavaPage = true;
		// Only a handle over the not-yet-created project; the Java page applies its settings when
		// its runnable runs in finish.
		IJavaProject javaProject = JavaCore.create(fMainPage.getProjectHandle());

		IPath outputLocation = null;
		IClasspathEntry[] entries = null;

		IPath[] folderPaths = fCobolPage.getFolderClasspathEntries();
		IPath[] dependentPaths = fCobolPage.getDependenciesPath();
		int folderNumber = 0;
		if (folderPaths != null) folderNumber = folderPaths.length;
		int pathNumber = 0;
		if (dependentPaths != null) pathNumber = dependentPaths.length;
		int totalSize = folderNumber + pathNumber;			
		// Entries are laid out as source folders first, then variable entries for dependencies,
		// then JRE entries; for example, 2 folders and 1 dependency fill indices 0 to 2 before the
		// JRE entries are appended. With no folders and no dependencies, entries stays null and no
		// JRE entries are added.
		if (totalSize > 0) {
			entries = new IClasspathEntry[totalSize];
			for (int i = 0; i < folderNumber; i++) {
				// A folder whose last segment matches the resources folder's gets ecobol.dir as an
				// exclusion pattern.
				if (folderPaths[i].lastSegment().equals(
						fCobolPage.getResourcesFolderPath().lastSegment())) {
					entries[i] = JavaCore.newSourceEntry(folderPaths[i],
							new IPath[] { new Path("ecobol.dir") });
				} else {
					entries[i] = JavaCore.newSourceEntry(folderPaths[i]);
				}
			}
			for (int i = folderNumber; i < totalSize; i++) {
				IPath dependentPath = dependentPaths[i - folderNumber];
				// Each dependency path is resolved under the ELASTIC_COBOL_CORE classpath
				// variable, with no source attachment.
				entries[i] = JavaCore.newVariableEntry(new Path(
						"ELASTIC_COBOL_CORE/")
						.append(dependentPath), null, null);
			}
			IClasspathEntry[] jreEntries = NewJavaProjectPreferencePage
					.getDefaultJRELibrary();

			IClasspathEntry[] allEntries = new IClasspathEntry[entries.length
					+ jreEntries.length];
			System.arraycopy(entries, 0, allEntries, 0, entries.length);
			System.arraycopy(jreEntries, 0, allEntries, entries.length,
					jreEntries.length);
			entries = allEntries;
		}

		outputLocation = fCobolPage.getBuildOutputFolderPath();
		fJavaPage.init(javaProject, outputLocation, entries, false);
	}

	private void addNatureToProject(
		IProject project,
		String natureId,
		IProgressMonitor monitor)
		throws CoreException {

		// Prepends the nature so it comes first in the list; for example, [a, b] becomes
		// [natureId, a, b]. There is no duplicate check here, and the caller tests hasNature
		// first.
		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		int prevNatureSize = 0;
		if (natures != null)
			prevNatureSize = natures.length;
		String[] newNatures = new String[prevNatureSize + 1];
		if (prevNatureSize > 0)
			System.arraycopy(natures, 0, newNatures, 1, prevNatureSize);
		newNatures[0] = natureId;
		description.setNatureIds(newNatures);
		project.setDescription(description, monitor);
	}
	
	/*
	 * Finish processing performed within the progressmonitor
	 */	
	private void finish() 
	throws InvocationTargetException, InterruptedException{
		
		IRunnableWithProgress op = new IRunnableWithProgress() {
			
			public void run(IProgressMonitor monitor)
				throws InvocationTargetException ,InterruptedException {
				
				monitor.beginTask(CobolPlugin.getResourceString(INITIALIZING_PROJECT_SETTINGS), IProgressMonitor.UNKNOWN);
						
				// Order matters: the first page's runnable creates the project, which
				// getNewCobolProject and the Java page's runnable then use.
				fCobolPage.getRunnable().run(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN)); 
  			ICobolProject cPrj = fCobolPage.getNewCobolProject();
				fJavaPage.getRunnable().run(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				BasicNewProjectResourceWizard.updatePerspective(fConfigElement);
				IProject prj = cPrj.getProject();
				// A nature failure is only logged, so the project is still created and the wizard
				// finishes.
				try {
					if (!prj
						.hasNature("com.welbenex.ecd.core.cobolnature")){
						addNatureToProject(prj, "com.welbenex.ecd.core.cobolnature", null);
					}
				} catch (CoreException e) {
					CobolPlugin.log(e);
				}
				monitor.done();
				selectAndReveal(prj);
			}
		};
		
		WorkspaceModifyDelegatingOperation runnable = new WorkspaceModifyDelegatingOperation(op);
		// With fork false the operation runs in the UI thread; with cancelable true the user can
		// cancel, which surfaces as InterruptedException.
		getContainer().run(false, true, runnable);
			
	}

	/*
	 * Overrides method from org.eclipse.jface.wizard.Wizard
	 */
	public boolean performFinish() {
		// Covers a finish pressed while the Java page is not showing, so the Java page's runnable
		// still has classpath data.
		if (!userWentToJavaPage) setupJavaPage();

		try {
			finish();
		} catch (InvocationTargetException ex) {
			String title = CobolPlugin.getResourceString("CreateProjectWizard.op_error.title");
			String message = CobolPlugin.getResourceString("CreateProjectWizard.op_error.message");
			ExceptionHandler.handleException(ex, getShell(), title, message);
			return false;
		} catch (InterruptedException e) {
			// A cancellation shows no message, and returning false keeps the wizard open.
			return false;
		}
		return true;
	}

	/* 
	 * Overrides method from org.eclipse.core.runtime.IExecutableExtension
	 */
	public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) {
		fConfigElement = cfig;
	}
}
