/*
 * Imports existing projects into the workspace through the standard projects-import page. It then
 * copies compiler and runtime option settings from a chosen directory into each imported COBOL
 * project. performFinish checks the settings page, creates the projects through the main page,
 * then runs copyProjectSettings. For each project, that method briefly swaps the source index
 * files into the project's workspace metadata and reads the option properties while the copies are
 * in place. It then restores the original files and writes the gathered values back as persistent
 * properties. Projects written without error can then get a full rebuild.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.core.ExecutionOptions;
import com.welbenex.ecd.core.ResourceOptions;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.ui.wizards.CobolProjectSettingsPage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.wizards.datatransfer.DataTransferMessages;
import org.eclipse.ui.internal.wizards.datatransfer.WizardProjectsImportPage;

public class CobolProjectImportWizard extends Wizard implements IImportWizard {

	/**
	 * Name of the section in the IDE plugin's dialog settings where the import page keeps its
	 * state. The constructor creates the section on first use.
	 */
	private static final String EXTERNAL_PROJECT_SECTION = "ExternalProjectImportWizard";// $NON-NLS-1$

	private WizardProjectsImportPage mainPage;

	// Remember the selection during initialization for populating the default container.
	private IStructuredSelection currentSelection = null;

	// The path to initialize fields with
	private String initialPath = null;

	/**
	 * Package-private so code in this package can reach it. It supplies the map of project names
	 * to settings directories and the check that performFinish makes before anything is created.
	 */
	CobolProjectSettingsPage settingsPage;

	/**
	 * Creates a wizard for importing projects into the workspace from an external location.
	 */
	public CobolProjectImportWizard() {
		// A null initial path means the import page opens with no preset location.
		this(null);
	}

	public CobolProjectImportWizard(String initialPath) {
		this.initialPath = initialPath;
		setNeedsProgressMonitor(true);
		// The wizard reuses an existing section in the IDE plugin's settings, or adds one, so
		// values saved by the import page carry over between runs.
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings wizardSettings = workbenchSettings.getSection(EXTERNAL_PROJECT_SECTION);
		if (wizardSettings == null) {
			wizardSettings = workbenchSettings.addNewSection(EXTERNAL_PROJECT_SECTION);
		}
		setDialogSettings(wizardSettings);
	}

	/*
	 * @see IWizard#addPages
	 */
	@Override
	public void addPages() {
		super.addPages();

		// Passes the selection stored by init, so init has to run before addPages for the page to
		// see it; otherwise null is passed.
		this.mainPage = new WizardProjectsImportPage("wizardExternalProjectsPage", this.initialPath, this.currentSelection);//$NON-NLS-1$
		this.addPage(this.mainPage);
		mainPage.getProjectRecords();
		this.settingsPage = new CobolProjectSettingsPage("CobolProjectSettingsPage");
		addPage(settingsPage);
	}

	/*
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		this.setWindowTitle(DataTransferMessages.DataTransfer_importTitle);
		this.setDefaultPageImageDescriptor(IDEWorkbenchPlugin.getIDEImageDescriptor("wizban/importproj_wiz.png"));//$NON-NLS-1$
		this.currentSelection = currentSelection;
	}

	@Override
	public boolean performCancel() {
		// Lets the import page stop its own work, then always returns true so the wizard closes.
		this.mainPage.performCancel();
		return true;
	}

	void copyProjectSettings() {
		String compOType = CompilerOptions.getDefault().getResourceOptionType();
		String execOType = ExecutionOptions.getDefault().getResourceOptionType();
		// Workspace metadata folder that holds per-project resource data. For root /ws and project
		// P, the index path built below is
		// /ws/.metadata/.plugins/org.eclipse.core.resources/.projects/P/.indexes/properties.index.
		String sInst = URIUtil.toPath(ResourcesPlugin.getWorkspace().getRoot().getLocationURI()).toOSString() + File.separatorChar + ".metadata" + File.separatorChar
				+ ".plugins" + File.separatorChar + "org.eclipse.core.resources" + File.separatorChar + ".projects" + File.separatorChar;
		Map<String, String> cProps = new HashMap<String, String>();
		Map<String, String> eProps = new HashMap<String, String>();
		// Keys are arrays, which hash by identity, so every put adds a new entry even for a
		// repeated property and value. In effect this is a list of property/value pairs per file.
		Map<String[], IResource> frProps = new HashMap<String[], IResource>();

		ArrayList<IProject> buildProj = new ArrayList<IProject>();

		// Each key is a project name and each value is a directory holding a properties.index and,
		// optionally, an f9 subfolder with its own properties.index.
		for (Map.Entry<String, String> em : this.settingsPage.getProjectSettingsMap().entrySet()) {
			IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(em.getKey());
			try {
				if (p.hasNature("com.welbenex.ecd.core.cobolnature") && p.exists() && p.isOpen()) {
					String pst = sInst + em.getKey() + File.separatorChar + ".indexes";
					File pIndexF = new File(pst + File.separatorChar + "properties.index");
					File pIndexB = new File(pst + File.separatorChar + "_hold");
					File sIndexF = new File(em.getValue() + File.separatorChar + "properties.index");
					File pF9IndexF = new File(pst + File.separatorChar + "f9" + File.separatorChar + "properties.index");
					File pF9IndexB = new File(pst + File.separatorChar + "f9" + File.separatorChar + "_hold");
					File sF9IndexF = new File(em.getValue() + File.separatorChar + "f9" + File.separatorChar + "properties.index");
					// The maps are reused across loop passes, so they are cleared to keep one
					// project's values from being written to the next.
					cProps.clear();
					eProps.clear();
					frProps.clear();

					// wait until the project's index files have been created
					int ct = 0;
					// Polls every 500 ms. ct runs 1 to 10 and retries; at 11, about 5.5 seconds
					// in, the user is asked. Yes resets the count, and No sets ct to -1 to skip
					// this project.
					while (!pIndexF.exists() || !pF9IndexF.exists()) {
						ct++;
						Thread.sleep(500l);
						if (ct <= 10) {
							continue;// try again
						}
						boolean tryagn = MessageDialog.openQuestion(null, "Copy Project Compiler/Runtime Settings",
								"The process is waiting on internal project files to be created.\nClick [Yes] to continue waiting or [No] to abandon the attempt to copy Compiler/Runtime Settings for project -"
										+ em.getKey());

						if (tryagn) {
							ct = 0;
							continue;
						} else {
							ct = -1;
							break;
						}
					}

					if (ct >= 0) {

						// Both the project's own index and the source index must exist; otherwise
						// only an informational message is shown.
						if (pIndexF.exists() && sIndexF.exists()) {
							// Depth 2 is a full-depth refresh, so the source folder's members are
							// visible to the workspace before they are scanned below.
							p.refreshLocal(2, null);
							IFolder srcf = null;
							// The per-file index is swapped only when both copies exist. A
							// non-null srcf signals that per-file settings are handled in every
							// later step.
							if (pF9IndexF.exists() && sF9IndexF.exists()) {
								srcf = p.getFolder(CobolCore.getCobolFolderName(p, "cobol_srcfolder_name"));
							}

							// Move the original files out of the way
							try {
								// The originals are renamed to _hold so the copy below has a free
								// target. If the second rename fails, the first is undone so the
								// project is not left without its index.
								if (!pIndexF.renameTo(pIndexB)) {
									MessageDialog.openError(null, "Copy Project Settings:", "Unable to move the settings file for project:" + em.getKey());
									continue;
								}
								if (srcf != null && !pF9IndexF.renameTo(pF9IndexB)) {
									pIndexB.renameTo(pIndexF);
									MessageDialog.openError(null, "Copy Project Settings:", "Unable to move the settings file for project:" + em.getKey());
									continue;
								}
							} catch (SecurityException e) {
								ECErrorDialog.openError("Copy Project Settings:", em.getKey(), e);
								continue;
							}

							try {

								// Files.copy without options fails if the target exists, which the
								// renames above prevent. Any IOException goes to the restore path
								// further down.
								java.nio.file.Files.copy(sIndexF.toPath(), pIndexF.toPath());
								if (srcf != null) {
									java.nio.file.Files.copy(sF9IndexF.toPath(), pF9IndexF.toPath());
								}
								// get execution options from workspace project
								for (String s : ExecutionOptions.getDefault().getCategories()) {
									String[] opts = ExecutionOptions.getDefault().getOptions(s);
									for (String o : opts) {
										// Key form is type.category.option.value; for type X,
										// category c and option o this gives X.c.o.value. Only
										// options with a non-null value are kept.
										String prop = execOType + "." + s + "." + o + ".value";
										String optvalv = ResourceOptions.getPersistentProperty(p, prop);
										if (optvalv != null) {
											eProps.put(prop, optvalv);
										}
									}
								}

								// get compiler options from workspace project
								for (String s : CompilerOptions.getDefault().getCategories()) {
									String[] opts = CompilerOptions.getDefault().getOptions(s);
									for (String o : opts) {
										String prop = compOType + "." + s + "." + o + ".value";
										String oval = ResourceOptions.getPersistentProperty(p, prop);
										if (oval != null) {
											cProps.put(prop, oval);
										}
										if (srcf != null) {
											// members lists only the folder's direct children, so
											// only files at the top level of the source folder get
											// per-file values.
											for (IResource r : srcf.members()) {
												if (r instanceof IFile) {
													oval = ResourceOptions.getPersistentProperty(r, prop);
													if (oval != null) {
														frProps.put(new String[]{prop, oval}, r);
													}
												}
											}
										}
									}
								}
								// Get the additional project compiler/execution settings
								String prop = compOType + ".additional";
								String oval = ResourceOptions.getPersistentProperty(p, prop);
								if (oval != null) {
									cProps.put(prop, oval);
								}

								prop = execOType + ".additional";
								oval = ResourceOptions.getPersistentProperty(p, prop);
								if (oval != null) {
									eProps.put(prop, oval);
								}
								// Get the file additional compiler settings
								if (srcf != null) {
									for (IResource r : srcf.members()) {
										if (r instanceof IFile) {
											prop = compOType + ".additional";
											oval = ResourceOptions.getPersistentProperty(r, prop);
											if (oval != null) {
												frProps.put(new String[]{prop, oval}, r);
											}
											prop = compOType + ".use_global"; //$NON-NLS-1$
											oval = ResourceOptions.getPersistentProperty(r, prop);
											if (oval != null) {
												frProps.put(new String[]{prop, oval}, r);
											}
										}
									}
								}

								// Replace the copied index files with the _hold copies
								pIndexF.delete();
								if (srcf != null) {
									pF9IndexF.delete();
								}
								// oval now holds the last key:value being written, so the
								// CoreException dialog can report the property that failed.
								oval = "";
								try {
									// The originals are restored before writing, so the gathered
									// values go into the project's own property store rather than
									// the copied one.
									pIndexB.renameTo(pIndexF);
									if (srcf != null) {
										pF9IndexB.renameTo(pF9IndexF);
									}
									for (Map.Entry<String, String> em2 : cProps.entrySet()) {
										oval = em2.getKey() + ":" + em2.getValue();
										ResourceOptions.setPersistentProperty(p, em2.getKey(), em2.getValue());
									}
									for (Map.Entry<String[], IResource> em2 : frProps.entrySet()) {
										oval = em2.getKey() + ":" + em2.getValue();
										ResourceOptions.setPersistentProperty(em2.getValue(), em2.getKey()[0], em2.getKey()[1]);
									}
									for (Map.Entry<String, String> em2 : eProps.entrySet()) {
										oval = em2.getKey() + ":" + em2.getValue();
										ResourceOptions.setPersistentProperty(p, em2.getKey(), em2.getValue());
									}
									// Only projects whose every property was written are offered
									// for rebuild.
									buildProj.add(p);
								} catch (SecurityException e) {
									ECErrorDialog.openError("Copy Project Settings:", em.getKey(), e);
									continue;
								} catch (CoreException e) {
									ECErrorDialog.openError("Write Project Settings:" + em.getKey(), oval, e);
									continue;
								}

							} catch (IOException | CoreException e1) {
								ECErrorDialog.openError("Copy Project Settings", em.getKey(), e1);
								// copy failed, try to restore
								pIndexF.delete();
								if (srcf != null) {
									pF9IndexF.delete();
								}
								try {
									pIndexB.renameTo(pIndexF);
									if (srcf != null) {
										pF9IndexB.renameTo(pF9IndexF);
									}
								} catch (SecurityException e) {
									ECErrorDialog.openError("Copy Project Settings:", em.getKey(), e);
								}
								p.refreshLocal(2, null);
								continue;
							}
						} else {
							MessageDialog.openInformation(null, "Copy Project Settings:", "Missing settings file for imported project:" + em.getKey());
						}
					}
				}
			} catch (CoreException e2) {
				// Errors are reported per project, and the loop carries on with the next entry.
				ECErrorDialog.openError("Copy Project Settings", "Copy Settings", e2);
			} catch (InterruptedException e2) {
				ECErrorDialog.openError("Copy Project Settings", "Copy Settings", e2);
			}
		}
		if (buildProj.size() > 0) {
			// One question covers all successfully updated projects; each one then gets its own
			// build dialog.
			boolean build = MessageDialog.openQuestion(null, "Imported Project/s Build", "Rebuild project/s with imported compiler settings?");
			if (build) {
				for (IProject p : buildProj) {
					doBuild(p);
				}
			}
		}
	}

	private void doBuild(IProject proj) {
		// Display.getCurrent is non-null only on the UI thread, so this method must run there.
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
		IRunnableWithProgress runnable;
		runnable = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					proj.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
				} catch (CoreException e) {
					CobolPlugin.log(e);
					throw new InvocationTargetException(e);
				}

			}
		};
		try {
			// fork false runs the build on the UI thread and cancelable true allows cancelling. A
			// cancel arrives as InterruptedException and is ignored, while a build CoreException
			// is logged, wrapped and then shown.
			progressDialog.run(false, true, runnable);
		} catch (InterruptedException e1) {
			// operation cancelled
		} catch (InvocationTargetException e) {
			ECErrorDialog.openError("Build Project:", proj.toString(), e);
			// operation failed
		}
	}

	@Override
	public boolean performFinish() {
		// Returning false keeps the wizard open. Projects are created before settings are copied
		// because the copy needs them to exist. The result reflects only project creation, not the
		// copy.
		if (!this.settingsPage.verifyWkSp2Proj()) {
			return false;
		}
		boolean res = this.mainPage.createProjects();
		this.copyProjectSettings();
		return res;
	}

}
