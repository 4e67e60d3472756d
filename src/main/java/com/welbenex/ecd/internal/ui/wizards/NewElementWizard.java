package com.welbenex.ecd.internal.ui.wizards;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

import com.welbenex.ecd.internal.ui.CobolPlugin;

/**
 * Base of the new-element wizards: keeps the workbench and selection the wizard was started
 * with, and shows the created resources (selected in the navigator).
 */
public abstract class NewElementWizard extends Wizard implements INewWizard {
	private IWorkbench fWorkbench;
	private IStructuredSelection fSelection;

	public NewElementWizard() {
		// The wizard container then shows a progress bar for run operations such as the project
		// creation.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Called by the workbench before the pages are created.
	 */
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		fWorkbench = workbench;
		fSelection = currentSelection;
	}

	public IStructuredSelection getSelection() {
		return fSelection;
	}

	public IWorkbench getWorkbench() {
		return fWorkbench;
	}

	/** Selects and reveals the resource in the active window's views. */
	protected void selectAndReveal(IResource newResource) {
		// The resource is revealed in the window active at that moment.
		BasicNewResourceWizard.selectAndReveal(newResource, CobolPlugin.getActiveWorkbenchWindow());
	}

}
