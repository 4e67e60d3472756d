/*
 * Builds the first export page. It offers every open Java-nature project in the workspace,
 * pre-checks the projects of the resources in the wizard's starting selection, and pre-fills the
 * archive path remembered from the last export. One listener copies the state of every control
 * into the shared ArchivePackage: the checked projects, the archive path (null when blank), and
 * the compression and overwrite flags. It runs on each change and once after the controls exist,
 * and the page is complete only when at least one project is checked and a path is given. finish()
 * writes the trimmed path back to the dialog settings so that the next export starts with it.
 */
package com.welbenex.ecd.internal.ui.wizards;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The first page of the COBOL export wizard: the projects whose programs go into the archive and
 * the archive file (.jar or .war) with its compression and overwrite choices.
 */
public class WizardCobolResourceExportPage1 extends WizardPage implements ICobolResourceWizardPage
{
	/**
	 * Dialog-settings key under which the archive path is kept between exports.
	 */
	private static final String STORE_ARCHIVE = "archive";	//$NON-NLS-1$

	private final ArchivePackage pkg;
	private final IStructuredSelection selection;
	private Text archiveText;

	public WizardCobolResourceExportPage1(ArchivePackage pkg, IStructuredSelection selection)
	{
		super("WizardCobolResourceExportPage1");	//$NON-NLS-1$
		this.pkg = pkg;
		this.selection = selection;
		setTitle("COBOL Project Archive");	//$NON-NLS-1$
		setDescription("Select the projects to export and the archive (.jar, or .war for a web application)");	//$NON-NLS-1$
	}

	public void createControl(Composite parent)
	{
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(3, false));
		final CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(c, SWT.BORDER);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element)
			{
				return ((IProject) element).getName();
			}
		});
		List<IProject> projects = new ArrayList<IProject>();
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
		{
			// hasNature throws for a project whose description cannot be read, so such a project
			// is skipped rather than failing the whole page.
			try
			{
				if (p.isOpen() && p.hasNature(JavaCore.NATURE_ID))
					projects.add(p);
			} catch (CoreException e)
			{
				// a project whose natures cannot be read is not offered
			}
		}
		viewer.setInput(projects.toArray());
		// Each selected element that adapts to a resource checks its project; setChecked does
		// nothing for a project that is not in the list, such as a closed or non-Java one.
		if (selection != null)
		{
			for (Object o : selection.toArray())
			{
				IResource r = o instanceof IAdaptable ? ((IAdaptable) o).getAdapter(IResource.class) : null;
				if (r != null)
					viewer.setChecked(r.getProject(), true);
			}
		}

		new Label(c, SWT.NONE).setText("Archive file:");	//$NON-NLS-1$
		archiveText = new Text(c, SWT.BORDER);
		archiveText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		IDialogSettings settings = getDialogSettings();
		if (settings != null && settings.get(STORE_ARCHIVE) != null)
			archiveText.setText(settings.get(STORE_ARCHIVE));
		Button browse = new Button(c, SWT.PUSH);
		browse.setText("Browse...");	//$NON-NLS-1$
		browse.addListener(SWT.Selection, e -> {
			FileDialog d = new FileDialog(getShell(), SWT.SAVE);
			d.setFilterExtensions(new String[] { "*.jar", "*.war" });	//$NON-NLS-1$ //$NON-NLS-2$
			String f = d.open();
			if (f != null)
				archiveText.setText(f);
		});
		final Button compress = new Button(c, SWT.CHECK);
		compress.setText("Compress the contents of the archive");	//$NON-NLS-1$
		// Compression starts on for every new page and is not restored from settings.
		compress.setSelection(true);
		compress.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		final Button overwrite = new Button(c, SWT.CHECK);
		overwrite.setText("Overwrite an existing archive without warning");	//$NON-NLS-1$
		overwrite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

		// One handler serves every control: it rebuilds the whole package state from all widgets
		// rather than from the event, so it ignores its argument and may be called with null.
		org.eclipse.swt.widgets.Listener update = e -> {
			Object[] checked = viewer.getCheckedElements();
			IResource[] resources = new IResource[checked.length];
			// The copy into an IResource array works because the viewer's input holds only
			// IProject elements.
			System.arraycopy(checked, 0, resources, 0, checked.length);
			pkg.setArchiveResources(resources);
			String a = archiveText.getText().trim();
			// A blank path becomes null, which keeps the page incomplete in the completion test
			// below.
			pkg.setArchiveLocation(a.isEmpty() ? null : new Path(a));
			pkg.setCompressArchive(compress.getSelection());
			pkg.setOverwriteExistingArchiveWithoutWarning(overwrite.getSelection());
			setPageComplete(resources.length > 0 && pkg.getArchiveLocation() != null);
		};
		// Check-state changes come from the viewer, not as SWT events, so they reach the shared
		// handler with a null event.
		viewer.addCheckStateListener(e -> update.handleEvent(null));
		archiveText.addListener(SWT.Modify, update);
		compress.addListener(SWT.Selection, update);
		overwrite.addListener(SWT.Selection, update);
		// The first run makes the package match the pre-checked projects and the restored path,
		// and sets the page's completeness before the user touches anything.
		update.handleEvent(null);
		setControl(c);
	}

	public void finish()
	{
		// archiveText must exist, so createControl has to have run before finish.
		IDialogSettings settings = getWizard().getDialogSettings();
		if (settings != null)
			settings.put(STORE_ARCHIVE, archiveText.getText().trim());
	}
}
