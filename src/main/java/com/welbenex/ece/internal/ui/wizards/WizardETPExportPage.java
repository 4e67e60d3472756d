/*
 * Export wizard page that lists the open workspace projects with the ETP nature, restores the last
 * archive path and deploy.properties choice from the dialog settings, and writes the widget values
 * into the shared ArchivePackage. One listener recomputes the package fields and the page state on
 * any change, so the package follows the widgets. The externalize dialog sets the deploy fields
 * separately, and finish() stores the path and the encoded deploy choice for the next run.
 */
package com.welbenex.ece.internal.ui.wizards;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The page of the ETP export wizard: the ETP project, the archive (.war or .ear), its options,
 * where deploy.properties is kept, and a deploy to a cloud instance. The choices go into the
 * archive package and, on finish, into the wizard's dialog settings.
 */
public class WizardETPExportPage extends WizardPage
{
	private static final String STORE_ARCHIVE = "archive";	//$NON-NLS-1$
	/**
	 * Keys of the wizard's dialog settings; finish() writes them and createControl reads them
	 * back.
	 */
	private static final String STORE_DEPLOY_PROP = "deployProperties";	//$NON-NLS-1$

	private final ArchivePackage pkg;
	private final IStructuredSelection selection;
	/**
	 * Parallel to the combo items: the item at index i is projects.get(i), which the update
	 * listener relies on.
	 */
	private final List<IProject> projects = new ArrayList<IProject>();
	private Combo projectCombo;
	private Text archiveText;
	/**
	 * Encoded deploy.properties choice handed to DeployPropLocDialog.open: "0" until the dialog is
	 * accepted, then 1:server:copy:module:appName:location|wildFlyHome.
	 */
	private String deployPropSetting = "0";	//$NON-NLS-1$

	public WizardETPExportPage(ArchivePackage pkg, IStructuredSelection selection)
	{
		super("WizardETPExportPage");	//$NON-NLS-1$
		this.pkg = pkg;
		this.selection = selection;
		setTitle("ETP Application Export");	//$NON-NLS-1$
		setDescription("Export an ETP project as a web application archive (.war) or enterprise archive (.ear)");	//$NON-NLS-1$
	}

	public void createControl(Composite parent)
	{
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(3, false));
		new Label(c, SWT.NONE).setText("ETP project:");	//$NON-NLS-1$
		projectCombo = new Combo(c, SWT.READ_ONLY);
		projectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		IProject selected = null;
		// The first selected element, adapted to a resource, preselects its project when that
		// project is offered.
		if (selection != null && selection.getFirstElement() instanceof IAdaptable)
		{
			IResource r = ((IAdaptable) selection.getFirstElement()).getAdapter(IResource.class);
			selected = r == null ? null : r.getProject();
		}
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
		{
			try
			{
				// Closed projects are skipped because their natures cannot be queried.
				if (p.isOpen() && p.hasNature("com.welbenex.ece.core.etpnature"))	//$NON-NLS-1$
				{
					projects.add(p);
					projectCombo.add(p.getName());
					if (p.equals(selected))
						projectCombo.select(projects.size() - 1);
				}
			} catch (CoreException e)
			{
				// a project whose natures cannot be read is not offered
			}
		}
		// Without a matching selection the first ETP project is chosen, so a non-empty list never
		// leaves the combo unselected.
		if (projectCombo.getSelectionIndex() < 0 && !projects.isEmpty())
			projectCombo.select(0);

		new Label(c, SWT.NONE).setText("Archive file:");	//$NON-NLS-1$
		archiveText = new Text(c, SWT.BORDER);
		archiveText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		IDialogSettings settings = getDialogSettings();
		if (settings != null && settings.get(STORE_ARCHIVE) != null)
			archiveText.setText(settings.get(STORE_ARCHIVE));
		if (settings != null && settings.get(STORE_DEPLOY_PROP) != null)
			deployPropSetting = settings.get(STORE_DEPLOY_PROP);
		Button browse = new Button(c, SWT.PUSH);
		browse.setText("Browse...");	//$NON-NLS-1$
		browse.addListener(SWT.Selection, e -> {
			FileDialog d = new FileDialog(getShell(), SWT.SAVE);
			d.setFilterExtensions(new String[] { "*.war", "*.ear" });	//$NON-NLS-1$ //$NON-NLS-2$
			String f = d.open();
			if (f != null)
				archiveText.setText(f);
		});

		final Button compress = check(c, "Compress the contents of the archive", true);	//$NON-NLS-1$
		final Button overwrite = check(c, "Overwrite an existing archive without warning", false);	//$NON-NLS-1$
		final Button smap = check(c, "Include the COBOL line maps (.smap)", false);	//$NON-NLS-1$
		final Button deployProps = new Button(c, SWT.PUSH);
		deployProps.setText("Externalize deploy.properties...");	//$NON-NLS-1$
		deployProps.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		deployProps.addListener(SWT.Selection, e -> {
			DeployPropLocDialog d = new DeployPropLocDialog(getShell(), SWT.NONE);
			if (d.open(deployPropSetting))
			{
				// Location mode 1 marks deploy.properties as kept outside the archive; the update
				// listener never touches these fields, so they survive later widget changes.
				pkg.setDeployLocation(1);
				pkg.setDeployPropServer(d.getServerName());
				pkg.setDeployPropLoc(d.getFileLocation());
				pkg.setDeployPropWildFly(d.getWildFlyHome());
				pkg.setDeployPropAppName(d.getAppName());
				pkg.setCopyDeployProp(d.isCopyFile());
				pkg.setCreateWildFlyModuleXml(d.createWildFlyModuleXml());
				deployPropSetting = "1:" + d.getServerName() + ":" + d.isCopyFile() + ":" + d.createWildFlyModuleXml() + ":"	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ d.getAppName() + ":" + d.getFileLocation() + "|" + d.getWildFlyHome();	//$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		final Button cloud = check(c, "Deploy to a cloud instance", false);	//$NON-NLS-1$
		new Label(c, SWT.NONE).setText("Instance host:");	//$NON-NLS-1$
		final Text dns = new Text(c, SWT.BORDER);
		dns.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(c, SWT.NONE).setText("Instance port:");	//$NON-NLS-1$
		final Text port = new Text(c, SWT.BORDER);
		port.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Rewrites the package fields from the widgets on each event, including fixed log levels
		// (info off, warnings and errors on), so no field lags behind its widget.
		org.eclipse.swt.widgets.Listener update = e -> {
			int i = projectCombo.getSelectionIndex();
			pkg.setArchiveETPProject(i < 0 ? null : projects.get(i));
			String a = archiveText.getText().trim();
			pkg.setArchiveLocation(a.isEmpty() ? null : new Path(a));
			pkg.setCompressArchive(compress.getSelection());
			pkg.setOverwriteExistingArchiveWithoutWarning(overwrite.getSelection());
			pkg.setIncludeSmap(smap.getSelection());
			pkg.setLogInfo(false);
			pkg.setLogWarnings(true);
			pkg.setLogErrors(true);
			pkg.cloudDeploy = cloud.getSelection();
			pkg.cloudDeployDNS = dns.getText().trim();
			pkg.cloudDeployPort = port.getText().trim();
			String ext = pkg.getArchiveLocation() == null ? null : pkg.getArchiveLocation().getFileExtension();
			// An empty path gives no message; otherwise only the war or ear extensions pass, so
			// out.zip, or a path with no extension (ext null), shows the error.
			setErrorMessage(a.isEmpty() || "war".equals(ext) || "ear".equals(ext) ? null : "The archive must be a .war or .ear file");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Completion also needs a host when the cloud deploy is checked; the port may stay
			// empty.
			setPageComplete(pkg.isValid() && getErrorMessage() == null && (!pkg.cloudDeploy || !pkg.cloudDeployDNS.isEmpty()));
		};
		// The combo and check boxes fire Selection, the text fields Modify; the deploy.properties
		// button is left out because it sets its own fields.
		for (org.eclipse.swt.widgets.Control w : new org.eclipse.swt.widgets.Control[] { projectCombo, compress, overwrite, smap, cloud })
			w.addListener(SWT.Selection, update);
		for (Text t : new Text[] { archiveText, dns, port })
			t.addListener(SWT.Modify, update);
		// Runs once with a null event, which the listener never reads, so the package and page
		// state match the initial widgets.
		update.handleEvent(null);
		setControl(c);
	}

	/**
	 * Creates a check box spanning all three grid columns, with its initial state.
	 */
	private static Button check(Composite c, String text, boolean selected)
	{
		Button b = new Button(c, SWT.CHECK);
		b.setText(text);
		b.setSelection(selected);
		b.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		return b;
	}

	/** Keeps the archive file and the deploy.properties choice for the next export. */
	public void finish()
	{
		// The path is stored trimmed, as the listener reads it; nothing is stored when there are
		// no dialog settings.
		IDialogSettings settings = getWizard().getDialogSettings();
		if (settings != null)
		{
			settings.put(STORE_ARCHIVE, archiveText.getText().trim());
			settings.put(STORE_DEPLOY_PROP, deployPropSetting);
		}
	}
}
