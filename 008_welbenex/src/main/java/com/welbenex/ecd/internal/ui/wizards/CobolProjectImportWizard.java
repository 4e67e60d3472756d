/*
 * Imports existing projects into the workspace through the standard Eclipse project import page,
 * then carries over compiler and runtime settings chosen on a second page. On finish, the settings
 * page is verified and the projects are created. Then, for each project mapped to a settings
 * directory, the wizard swaps that directory's properties.index files into the project's workspace
 * metadata. It reads option values through ResourceOptions, restores the original index files and
 * writes the values back as persistent properties. Projects whose values were all written are
 * collected, and if the user agrees they are rebuilt one at a time under a progress dialog.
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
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

public class CobolProjectImportWizard extends Wizard
  implements IImportWizard
{
  private static final String EXTERNAL_PROJECT_SECTION = "ExternalProjectImportWizard";
  /**
   * Created in addPages; performCancel and performFinish dereference it, so they rely on addPages
   * having run.
   */
  private WizardProjectsImportPage mainPage;
  /**
   * Set by init and passed to the import page in addPages, so init has to be called first.
   */
  private IStructuredSelection currentSelection = null;

  private String initialPath = null;
  /**
   * Supplies the project-name to settings-directory map read by copyProjectSettings and the check
   * made first in performFinish.
   */
  CobolProjectSettingsPage settingsPage;

  public CobolProjectImportWizard() {
    this(null);
  }

  /**
   * initialPath is handed to the import page as given; the no-argument constructor passes null.
   */
  public CobolProjectImportWizard(String initialPath) {
    this.initialPath = initialPath;
    setNeedsProgressMonitor(true);
    IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
    IDialogSettings section = workbenchSettings.getSection("ExternalProjectImportWizard");
    // Reuses the stored section or creates it on first use, so setDialogSettings never receives
    // null.
    if (section == null) section = workbenchSettings.addNewSection("ExternalProjectImportWizard");
    setDialogSettings(section);
  }

  public void addPages()
  {
    super.addPages();
    // The import page is added first, so it opens the wizard and the settings page follows it.
    this.mainPage = new WizardProjectsImportPage("wizardExternalProjectsPage", this.initialPath, this.currentSelection);

    addPage(this.mainPage);
    this.mainPage.getProjectRecords();
    this.settingsPage = new CobolProjectSettingsPage("CobolProjectSettingsPage");

    addPage(this.settingsPage);
  }

  public void init(IWorkbench workbench, IStructuredSelection selection) {
    setWindowTitle(DataTransferMessages.DataTransfer_importTitle);
    setDefaultPageImageDescriptor(IDEWorkbenchPlugin.getIDEImageDescriptor("wizban/importproj_wiz.png"));

    this.currentSelection = selection;
  }

  /**
   * Lets the import page cancel its own work; returning true always lets the wizard close.
   */
  public boolean performCancel() {
    this.mainPage.performCancel();
    return true;
  }

  /**
   * Each map entry pairs a project name with a directory holding properties.index and
   * f9/properties.index. Only projects that have the COBOL nature, exist and are open are
   * processed. A failure on one project shows a dialog and the loop moves on to the next entry.
   */
  void copyProjectSettings()
  {
    String compilerPrefix = CompilerOptions.getDefault().getResourceOptionType();
    String execPrefix = ExecutionOptions.getDefault().getResourceOptionType();
    // Per-project metadata root; for a workspace at /ws and project P, the entry's index directory
    // becomes /ws/.metadata/.plugins/org.eclipse.core.resources/.projects/P/.indexes.
    String indexRoot = URIUtil.toPath(ResourcesPlugin.getWorkspace().getRoot().getLocationURI()).toOSString() + File.separatorChar + ".metadata" + File.separatorChar + ".plugins" + File.separatorChar + "org.eclipse.core.resources" + File.separatorChar + ".projects" + File.separatorChar;

    Map<String, String> compilerOpts = new HashMap<>();
    Map<String, String> runOpts = new HashMap<>();
    // Keys are {option, value} arrays, which compare by identity, so every put adds a new entry
    // and nothing is overwritten; all three maps are cleared per project.
    Map<String[], IResource> fileOpts = new HashMap<>();

    // Holds only projects whose collected values were all written back without error.
    List<IProject> rebuildProjects = new ArrayList<>();

    for (Map.Entry entry : this.settingsPage.getProjectSettingsMap().entrySet())
    {
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject((String)entry.getKey());
      try {
        // hasNature throws CoreException for a missing or closed project; that lands in the outer
        // catch and the loop continues with the next entry.
        if ((project.hasNature("com.welbenex.ecd.core.cobolnature")) && (project.exists()) && (project.isOpen())) {
          String pref = indexRoot + (String)entry.getKey() + File.separatorChar + ".indexes";
          // rename is the workspace index, newFile its hold name while set aside, and copySrc the
          // imported index; the 2-suffixed trio is the same under f9.
          File rename = new File(pref + File.separatorChar + "properties.index");
          File newFile = new File(pref + File.separatorChar + "_hold");
          File copySrc = new File((String)entry.getValue() + File.separatorChar + "properties.index");
          File rename2 = new File(pref + File.separatorChar + "f9" + File.separatorChar + "properties.index");
          File newFile2 = new File(pref + File.separatorChar + "f9" + File.separatorChar + "_hold");
          File copySrc2 = new File((String)entry.getValue() + File.separatorChar + "f9" + File.separatorChar + "properties.index");

          compilerOpts.clear();
          runOpts.clear();
          fileOpts.clear();
          int timeout = 0;

          // Polls every 500 ms until both workspace index files exist. After 11 polls (about 5.5
          // s) the user is asked: Yes resets the counter for another round, and No sets timeout to
          // -1 so the project is skipped.
          while ((!rename.exists()) || (!rename2.exists())) {
            timeout++;
            Thread.sleep(500L);
            if (timeout > 10) {
              if (!MessageDialog.openQuestion(null, "Copy Project Compiler/Runtime Settings", "The process is waiting on internal project files to be created.\nClick [Yes] to continue waiting or [No] to abandon the attempt to copy Compiler/Runtime Settings for project -" + (String)entry.getKey())) {
                timeout = -1;
                break;
              }

              timeout = 0;
            }
          }
          if (timeout >= 0) {
            // The project-level pair is required, while the f9 pair is optional; it only sets
            // srcFolder, and srcFolder gates every per-file step below.
            if ((rename.exists()) && (copySrc.exists())) {
              project.refreshLocal(2, null);
              IFolder srcFolder = null;
              if ((rename2.exists()) && (copySrc2.exists())) {
                srcFolder = project.getFolder(CobolCore.getCobolFolderName(project, "cobol_srcfolder_name"));
              }
              // Swap the imported properties index in, read the settings through it,
              // then restore the original index and write the settings back.
              try
              {
                // renameTo returns false on failure rather than throwing, so the result is checked and
                // the project is skipped with the original indexes left in place.
                if (!rename.renameTo(newFile)) {
                  MessageDialog.openInformation(null, "Copy Project Settings:", "Unable to set aside settings file for project:" + (String)entry.getKey());
                  continue;
                }
                // If the second rename fails, the first file is moved back before skipping, so the
                // workspace index is not left half swapped.
                if ((srcFolder != null) && (!rename2.renameTo(newFile2))) {
                  newFile.renameTo(rename);
                  MessageDialog.openInformation(null, "Copy Project Settings:", "Unable to set aside settings file for project:" + (String)entry.getKey());
                  continue;
                }
              } catch (SecurityException se) {
                ECErrorDialog.openError("Copy Project Settings:", (String)entry.getKey(), se);
                continue;
              }

              try
              {
                // Files.copy without options fails if the target exists; the renames just above
                // cleared both targets.
                Files.copy(copySrc.toPath(), rename.toPath());
                if (srcFolder != null) {
                  Files.copy(copySrc2.toPath(), rename2.toPath());
                }

                // While the imported files sit in place, ResourceOptions reads come from them.
                // Keys take the form prefix.category.option.value, e.g. prefix x, category c,
                // option o gives x.c.o.value. A null value means unset and is not collected.
                for (String prim : ExecutionOptions.getDefault().getCategories())
                {
                  for (String sec : ExecutionOptions.getDefault().getOptions(prim)) {
                    String opt = execPrefix + "." + prim + "." + sec + ".value";
                    String value = ResourceOptions.getPersistentProperty(project, opt);

                    if (value != null) {
                      runOpts.put(opt, value);
                    }
                  }
                }

                for (String prim : CompilerOptions.getDefault().getCategories())
                {
                  for (String sec : CompilerOptions.getDefault().getOptions(prim)) {
                    String opt = compilerPrefix + "." + prim + "." + sec + ".value";
                    String value = ResourceOptions.getPersistentProperty(project, opt);

                    if (value != null) {
                      compilerOpts.put(opt, value);
                    }
                    // Per-file values are read for each IFile directly in srcFolder; members()
                    // does not descend into subfolders, and the folder is listed again for every
                    // option.
                    if (srcFolder != null) {
                      for (IResource resource : srcFolder.members())
                        if ((resource instanceof IFile)) {
                          String fileValue = ResourceOptions.getPersistentProperty(resource, opt);

                          if (fileValue != null)
                            fileOpts.put(new String[] { opt, fileValue }, resource);
                        }
                    }
                  }
                }
                // The .additional keys lie outside the category lists and are read on their own;
                // files additionally carry .use_global.
                String opt = compilerPrefix + ".additional";
                String value = ResourceOptions.getPersistentProperty(project, opt);

                if (value != null) {
                  compilerOpts.put(opt, value);
                }
                opt = execPrefix + ".additional";
                value = ResourceOptions.getPersistentProperty(project, opt);

                if (value != null) {
                  runOpts.put(opt, value);
                }
                if (srcFolder != null) {
                  for (IResource resource : srcFolder.members())
                    if ((resource instanceof IFile)) {
                      opt = compilerPrefix + ".additional";
                      String fileValue = ResourceOptions.getPersistentProperty(resource, opt);

                      if (fileValue != null) {
                        fileOpts.put(new String[] { opt, fileValue }, resource);
                      }

                      opt = compilerPrefix + ".use_global";
                      fileValue = ResourceOptions.getPersistentProperty(resource, opt);

                      if (fileValue != null)
                        fileOpts.put(new String[] { opt, fileValue }, resource);
                    }
                }
              }
              catch (IOException | CoreException ex)
              {
                // On a copy or read failure the copied files are deleted, the held originals
                // renamed back, and the project refreshed. It is then skipped without writing any
                // collected values.
                ECErrorDialog.openError("Copy Project Settings", (String)entry.getKey(), ex);
                rename.delete();
                if (srcFolder != null)
                  rename2.delete();
                try
                {
                  newFile.renameTo(rename);
                  if (srcFolder != null)
                    newFile2.renameTo(rename2);
                } catch (SecurityException se) {
                  ECErrorDialog.openError("Copy Project Settings:", (String)entry.getKey(), se);
                }

                project.refreshLocal(2, null);

                continue;
              }

              // The copied indexes are removed and the originals restored before writing, so the
              // values go into the project's own workspace index.
              rename.delete();
              if (srcFolder != null) {
                rename2.delete();
              }
              // Tracks the entry being written so the CoreException dialog can name the one that
              // failed.
              String exception = "";
              try {
                newFile.renameTo(rename);
                if (srcFolder != null)
                  newFile2.renameTo(rename2);
                // Writes compiler, per-file, then runtime values; a CoreException stops the
                // remaining writes and keeps the project out of the rebuild list.
                for (Map.Entry<String, String> opt : compilerOpts.entrySet()) {
                  exception = opt.getKey() + ":" + opt.getValue();
                  ResourceOptions.setPersistentProperty(project, opt.getKey(), opt.getValue());
                }
                for (Map.Entry<String[], IResource> opt : fileOpts.entrySet()) {
                  exception = opt.getKey() + ":" + opt.getValue();
                  ResourceOptions.setPersistentProperty(opt.getValue(), opt.getKey()[0], opt.getKey()[1]);
                }
                for (Map.Entry<String, String> opt : runOpts.entrySet()) {
                  exception = opt.getKey() + ":" + opt.getValue();
                  ResourceOptions.setPersistentProperty(project, opt.getKey(), opt.getValue());
                }

                rebuildProjects.add(project);
              }
              catch (SecurityException se)
              {
                ECErrorDialog.openError("Copy Project Settings:", (String)entry.getKey(), se);
              } catch (CoreException ce) {
                ECErrorDialog.openError("Write Project Settings:" + (String)entry.getKey(), exception, ce);
              }
            }
            else {
              MessageDialog.openInformation(null, "Copy Project Settings:", "Missing settings file for imported project:" + (String)entry.getKey());
            }
          }
        }
      }
      catch (CoreException ce) {
        ECErrorDialog.openError("Copy Project Settings", "Copy Settings", ce);
      } catch (InterruptedException ie) {
        ECErrorDialog.openError("Copy Project Settings", "Copy Settings", ie);
      }
    }
    if (rebuildProjects.size() > 0) {
      // One question covers every collected project; on Yes each is built in turn.
      boolean go = MessageDialog.openQuestion(null, "Imported Project/s Build", "Rebuild project/s with imported compiler settings?");

      if (go)
        for (IProject proj : rebuildProjects)
          doBuild(proj);
    }
  }

  /**
   * Runs the build on the UI thread (fork false) with cancel enabled. A CoreException is logged
   * and wrapped so it reaches the error dialog, and a cancel is ignored.
   */
  private void doBuild(final IProject proj)
  {
    ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
    try
    {
      dialog.run(false, true, new IRunnableWithProgress()
      {
        public void run(IProgressMonitor monitor) throws InvocationTargetException
        {
          try {
            proj.build(6, monitor);
          }
          catch (CoreException ex) {
            CobolPlugin.log(ex);
            throw new InvocationTargetException(ex);
          }
        }
      });
    }
    catch (InterruptedException localInterruptedException)
    {
    }
    catch (InvocationTargetException e) {
      ECErrorDialog.openError("Build Project:", proj.toString(), e);
    }
  }

  public boolean performFinish()
  {
    // Returning false keeps the wizard open. Projects are created before settings are copied
    // because the copy looks them up and waits for their workspace index files. The result
    // reflects createProjects only; settings problems appear as dialogs.
    if (!this.settingsPage.verifyWkSp2Proj())
      return false;
    boolean reportInfo = this.mainPage.createProjects();
    copyProjectSettings();

    return reportInfo;
  }
}
