/*
 * Exports COBOL resources to an archive through two pages that share one ArchivePackage,
 * optionally followed by a cloud deploy. init fixes the selection, falling back to the active
 * editor's input when it is empty, and creates the package. addPages hands both the selection and
 * the package to the pages, so init must run first. performFinish runs the export and then the
 * deploy in the wizard container, saves the run configuration, and lets each page implementing
 * ICobolResourceWizardPage finish.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.util.ExceptionHandler;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;

public class CobolExportWizard extends Wizard
  implements IExportWizard
{
  private static final String PGM = "CobolExportWizard";
  private static final String PAGE_ID = "CobolExportWizard";
  private static final String TITLE = "CobolExportWizard.title";
  private static final String ARCHIVE_EXPORT_ERROR_TITLE = "CobolExportWizard.archive_export_error.title";
  private static final String ARCHIVE_EXPORT_ERROR_MSG = "CobolExportWizard.archive_export_error.msg";
  private static final String ARCHIVE_EXPORT_PROBLEMS_TITLE = "CobolExportWizard.archive_export_problems.title";
  /**
   * True when no section existed at construction; in that case no dialog settings are set until
   * performFinish adds a section.
   */
  private boolean fHasNewDialogSettings;
  private IStructuredSelection initialSelection;
  private ArchivePackage fArchivePackage;

  public CobolExportWizard()
  {
    if (CobolCore.debugMode)
    {
      CobolCore.debug("CobolExportWizard.CobolExportWizard() constructor: ");
    }
    IDialogSettings section = CobolPlugin.getDefault().getDialogSettings().getSection("CobolExportWizard");
    if (section == null)
      this.fHasNewDialogSettings = true;
    else
    {
      this.fHasNewDialogSettings = false;
      setDialogSettings(section);
    }
  }

  public void addPages()
  {
    super.addPages();

    addPage(new WizardCobolResourceExportPage1(this.fArchivePackage, this.initialSelection));
    addPage(new WizardCobolResourceExportPage2(this.fArchivePackage));
  }

  public void init(IWorkbench workbench, IStructuredSelection currentSelection)
  {
    if (CobolCore.debugMode)
    {
      CobolCore.debug("CobolExportWizard.init(IWorkbench workbench,IStructuredSelection currentSelection): ");
    }

    this.initialSelection = currentSelection;

    // An empty selection falls back to the active editor's input. Any exception, such as when no
    // editor is active, is swallowed and the selection stays empty.
    if (this.initialSelection.isEmpty())
    {
      IWorkbenchPage activePage = CobolPlugin.getActivePage();
      if (activePage != null)
        try {
          IEditorInput editorInput = activePage.getActiveEditor().getEditorInput();
          if (editorInput != null)
            this.initialSelection = new StructuredSelection(editorInput);
        }
        catch (Exception localException)
        {
        }
    }
    setWindowTitle(CobolPlugin.getResourceString("CobolExportWizard.title"));

    setDefaultPageImageDescriptor(CobolPluginImages.DESC_EXPORT_WIZ);

    // Created here rather than in the constructor; addPages and both operations share this one
    // instance.
    this.fArchivePackage = new ArchivePackage();

    setNeedsProgressMonitor(true);
  }

  public boolean performFinish()
  {
    if (CobolCore.debugMode)
    {
      CobolCore.debug("CobolExportWizard.performFinish(): ");
    }

    ArchiveExportOperation op = new ArchiveExportOperation(this.fArchivePackage, getShell());

    // Deploy runs only after the export succeeded and only when cloudDeploy is set; either failure
    // keeps the wizard open.
    if (!executeExportOperation(op))
      return false;
    if (this.fArchivePackage.cloudDeploy) {
      if (!executeDeployOperation(new CloudDeployOperation(this.fArchivePackage)))
      {
        return false;
      }

    }

    IDialogSettings dialogSettings = getDialogSettings();

    if (dialogSettings != null) {
      // Keyed by the text before the first colon plus _expWzd, e.g. run config Prod:app is stored
      // as Prod:app under Prod_expWzd; with no colon the whole string is used.
      dialogSettings.put(this.fArchivePackage.getRunConfig().split(":")[0] + "_expWzd", this.fArchivePackage.getRunConfig());
    }

    // With the flag set no section was given to the wizard, so getDialogSettings above returned
    // null and the put was skipped; a new section is created and set here.
    if (this.fHasNewDialogSettings) {
      IDialogSettings d = CobolPlugin.getDefault().getDialogSettings();
      d.getSection("CobolExportWizard");
      setDialogSettings(d.addNewSection("CobolExportWizard"));
    }
    // Pages run their finish step only after the export, and any deploy, succeeded.
    IWizardPage[] ps = getPages();
    for (int i = 0; i < getPageCount(); i++) {
      IWizardPage p = ps[i];
      if ((p instanceof ICobolResourceWizardPage)) {
        ((ICobolResourceWizardPage)p).finish();
      }
    }
    return true;
  }

  /**
   * Runs forked and cancelable. A cancel returns false, and an InvocationTargetException with a
   * null target falls through to true.
   */
  protected boolean executeDeployOperation(CloudDeployOperation op)
  {
    try
    {
      getContainer().run(true, true, op);
    } catch (InterruptedException e) {
      return false;
    } catch (InvocationTargetException e) {
      Throwable realException = e.getTargetException();
      if (realException != null) {
        ExceptionHandler.handleException(e, getShell(), "Cloud Deploy Operation", "Cloud Deploy Error");

        return false;
      }

    }

    return true;
  }

  protected boolean executeExportOperation(ArchiveExportOperation op)
  {
    if (CobolCore.debugMode)
    {
      CobolCore.debug("CobolExportWizard.executeExportOperation(ArchiveExportOperation op): ");
    }

    try
    {
      getContainer().run(true, true, op);
    } catch (InterruptedException e) {
      return false;
    } catch (InvocationTargetException e) {
      Throwable realException = e.getTargetException();
      if (realException != null) {
        ExceptionHandler.handleException(e, getShell(), CobolPlugin.getResourceString("CobolExportWizard.archive_export_error.title"), CobolPlugin.getResourceString("CobolExportWizard.archive_export_error.msg"));

        return false;
      }

    }

    // Status is checked only when the operation ran without an exception. A non-OK status is
    // shown, and the wizard still finishes unless the status matches severity mask 4.
    IStatus status = op.getStatus();
    if (!(status.isOK())) {
      ErrorDialog.openError(getShell(), CobolPlugin.getResourceString("CobolExportWizard.archive_export_problems.title"), null, status);

      return !(status.matches(4));
    }

    return true;
  }
}
