/*
 * Runs the workbench export wizard that turns a selection into an archive and can then deploy it
 * to a cloud target. init records the selection, or the active editor's input when the selection
 * is empty, and creates the ArchivePackage. addPages hands both to a WizardETPExportPage, so init
 * has to run first. performFinish runs the export operation, then the deploy operation if the
 * package asks for it, then saves dialog settings and lets each page finish.
 */
package com.welbenex.ece.internal.ui.wizards;

import com.welbenex.ece.internal.ui.ETPPluginImages;
import com.welbenex.ece.internal.ui.util.ExceptionHandler;
import com.welbenex.ece.ui.UIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Main ETP Export wizard (File->Export).
 */
public class ETPExportWizard extends Wizard implements IExportWizard 
{
	private final static String PAGE_ID = "ETPExportWizard";	//$NON-NLS-1$
	private final static String TITLE = "ETPExportWizard.title";	//$NON-NLS-1$

	private final static String ARCHIVE_EXPORT_ERROR_TITLE = PAGE_ID + ".archive_export_error.title";	//$NON-NLS-1$
	private final static String ARCHIVE_EXPORT_ERROR_MSG = PAGE_ID + ".archive_export_error.msg";	//$NON-NLS-1$
	private final static String ARCHIVE_EXPORT_PROBLEMS_TITLE = PAGE_ID + ".archive_export_problems.title";	//$NON-NLS-1$
	private final static String ARCHIVE_EXPORT_FINISHED_TITLE = PAGE_ID + ".archive_export_finished.title";	//$NON-NLS-1$
	private final static String ARCHIVE_EXPORT_FINISHED_MSG = PAGE_ID + ".archive_export_finished.msg";	//$NON-NLS-1$
	/**
	 * True when no stored settings section existed at construction, so performFinish must create
	 * one.
	 */
	private boolean fHasNewDialogSettings;

	private IStructuredSelection initialSelection;
	private ArchivePackage fArchivePackage;

	/**
	 * Default constructor; reuses the stored dialog settings section if one exists.
	 */
	public ETPExportWizard() 
	{
		IDialogSettings workbenchSettings = UIPlugin.getDefault().getDialogSettings();

		IDialogSettings section = workbenchSettings.getSection(PAGE_ID);
        if (section == null)
        {
            fHasNewDialogSettings = true;
        }
        else
        {
            fHasNewDialogSettings = false;
            setDialogSettings(section);
        }
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() 
	{
		super.addPages();
		// Gets the package and selection set in init; before init both are still null.
		addPage( new WizardETPExportPage(fArchivePackage, initialSelection) );
	}

	/**
	 * 
	 * @see org.eclipse.ui.IExportWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) 
	{
		this.initialSelection = selection;

		if( initialSelection.isEmpty() )
		{
			IWorkbenchPage activePage = UIPlugin.getActivePage();
			if( activePage != null )
			{
				// getActiveEditor returns null when no editor is open, so getEditorInput then
				// throws, and the catch leaves the empty selection unchanged.
				try 
				{
					IEditorPart part = activePage.getActiveEditor();
					IEditorInput editorInput = part.getEditorInput(); 
					if( editorInput != null ) 
					{
						this.initialSelection = new StructuredSelection( editorInput );
					}
				}
				catch( Exception ex ) 
				{
					// Don't care,just don't assign any initial selections
				}
			}
		}

		this.setWindowTitle( UIPlugin.getResourceString(TITLE) );
		this.setDefaultPageImageDescriptor( ETPPluginImages.DESC_EXPORT_WIZ );

		// Create initial archive package that pages can manipulate
		fArchivePackage = new ArchivePackage();

		// Needed because both operations run through getContainer().run, which reports progress to
		// this monitor.
		this.setNeedsProgressMonitor(true);	// For now, always show the progress monitor!
	}

	/*
	 * @see IWizard#performFinish()
	 */
	public boolean performFinish() 
	{
		// Returning false keeps the wizard open, so a failed or cancelled export skips the deploy
		// step and the settings save.
		if( !executeExportOperation(new ArchiveExportOperation(fArchivePackage,getShell())) )
		{
			return false;
		}
		if (fArchivePackage.cloudDeploy) {
			if(!executeDeployOperation(new CloudETPDeployOperation(fArchivePackage, "geronimo"))) {
				return false;
			}
		}

		// The section is created only on the first successful finish; later wizards find it in the
		// constructor and reuse it.
		if (fHasNewDialogSettings) {
			IDialogSettings workbenchSettings = UIPlugin.getDefault().getDialogSettings();
			workbenchSettings.getSection(PAGE_ID);
            IDialogSettings section = workbenchSettings.addNewSection(PAGE_ID);
            setDialogSettings(section);
        }

		// Finalize the completion of all pages properly
		IWizardPage[] pages = this.getPages(); 
		for(int i = 0; i < this.getPageCount(); i++ )
		{
			// The cast holds only while every page added in addPages is a WizardETPExportPage.
			WizardETPExportPage page = (WizardETPExportPage)pages[i];
			page.finish();
		}

		return true;
	}

	/**
	 * Run the cloud deploy operation; returns false if it was cancelled or failed.
	 * @param op
	 * @return
	 */
	protected boolean executeDeployOperation(CloudETPDeployOperation op) 
	{
		try 
		{
			// Runs forked and cancelable; a cancel shows up as InterruptedException and makes this
			// method return false.
			getContainer().run(true,true,op);
		} catch(InterruptedException e) 
		{
			return false;
		} catch(InvocationTargetException e)
		{
			Throwable realException = e.getTargetException();
			// With no target exception the catch falls through, and the method returns true as if
			// the deploy succeeded.
			if( realException != null ) 
			{
				ExceptionHandler.handleException(e, getShell(), "Cloud Deploy Operation", "Cloud Deploy Error");
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Execute the archive export JAR operation and handle the status
	 * @param op
	 * @return
	 */
	protected boolean executeExportOperation(ArchiveExportOperation op) 
	{
		String errorMessage = null;
		// Execute the archive export operation and display pre-emptive errors 
		try 
		{
			getContainer().run(true,true,op);
		} 
		catch(InterruptedException e) 
		{
			return false;
		} 
		catch(InvocationTargetException e) 
		{
			Throwable realException = e.getTargetException();
			// Because && binds before ||, the exception dialog appears when a target exception
			// exists and the operation has no status, or when its status is OK. A non-OK status
			// keeps only the message for the problems dialog below.
			if( realException != null && op.getStatus() == null || op.getStatus().isOK() )
			{
				ExceptionHandler.handleException(e, getShell(), UIPlugin.getResourceString(ARCHIVE_EXPORT_ERROR_TITLE),UIPlugin.getResourceString(ARCHIVE_EXPORT_ERROR_MSG));
				return false;
			} 
			else 
			{
				errorMessage = e.getMessage();
			}
		} 
		
		// Check for all opearation errors and warnings and act accordingly
		IStatus operationStatus = op.getStatus();
		// Warnings and errors both open the problems dialog, but only ERROR severity stops the
		// finish; a status with only warnings still returns true.
		if( !operationStatus.isOK() ) 
		{
			ErrorDialog.openError(getShell(), UIPlugin.getResourceString(ARCHIVE_EXPORT_PROBLEMS_TITLE), errorMessage,operationStatus);      
			if( operationStatus.matches(IStatus.ERROR) ) 
			{
				return false;
			}
		} 
		
		return true;
	}

}
