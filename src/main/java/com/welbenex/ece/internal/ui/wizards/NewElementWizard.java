package com.welbenex.ece.internal.ui.wizards;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

import com.welbenex.ece.ui.UIPlugin;

/**
 * Base of the new-element wizards: keeps the workbench and selection the wizard was started
 * with, and shows the created resources (selected in the navigator, files opened in an editor).
 */
public abstract class NewElementWizard extends Wizard implements INewWizard {
	private IWorkbench fWorkbench;
	private IStructuredSelection fSelection;

	public NewElementWizard() {
		// Makes the wizard dialog reserve a progress area for operations run through its
		// container.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Only stores the values; getWorkbench and getSelection return null until init has run.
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
		BasicNewResourceWizard.selectAndReveal(newResource, UIPlugin.getActiveWorkbenchWindow());
	}

	/** Opens the file in its editor (later, on the UI thread), logging a failure. */
	protected void openResource(final IResource resource) {
		// Non-file resources, and calls made while no page is active, return without opening
		// anything.
		if (resource.getType() != IResource.FILE)
			return;
		final IWorkbenchPage activePage = UIPlugin.getActivePage();
		if (activePage == null)
			return;
		// The display is read now, while the wizard shell exists; the editor opens later, when the
		// UI loop runs the runnable.
		final Display display = getShell().getDisplay();
		display.asyncExec(() -> {
			try {
				IDE.openEditor(activePage, (IFile) resource, true);
			} catch (PartInitException e) {
				UIPlugin.log(e);
			}
		});
	}
}
