/*
 * Builds the second export page. Its controls are a combo of the Java application run
 * configurations behind a leading "(no main class)" entry, option checkboxes initialised from the
 * package, a checkable tree of runtime elements, a licence path, and cloud-deploy host and port
 * fields. One update listener writes the whole page state into the shared ArchivePackage on every
 * selection or text change, and once at creation. Runtime elements restored from dialog settings
 * are seeded into the package before the tree is filled. setVisible later rebuilds the tree from
 * the package each time the page is shown, and finish stores the chosen element ids back for the
 * next export.
 */
package com.welbenex.ecd.internal.ui.wizards;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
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
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The second page of the COBOL export wizard: the run configuration whose main class starts the
 * archive, the runtime elements that go into it, the stubs, the licence file and a deploy to a
 * cloud instance.
 */
public class WizardCobolResourceExportPage2 extends WizardPage implements ICobolResourceWizardPage
{
	/**
	 * Dialog-settings key for the array of chosen runtime element ids, each of the form
	 * "category.sub".
	 */
	private static final String STORE_ELEMENTS = "runtimeElements";	//$NON-NLS-1$

	private final ArchivePackage pkg;
	/**
	 * Parallel to the combo entries shifted by one, because combo index 0 is the "(no main class)"
	 * placeholder.
	 */
	private final List<ILaunchConfiguration> configs = new ArrayList<ILaunchConfiguration>();
	private Combo configCombo;
	private Tree elementsTree;

	public WizardCobolResourceExportPage2(ArchivePackage pkg)
	{
		super("WizardCobolResourceExportPage2");	//$NON-NLS-1$
		this.pkg = pkg;
		setTitle("COBOL Project Archive Options");	//$NON-NLS-1$
		setDescription("Choose the program that starts the archive and what goes into it");	//$NON-NLS-1$
	}

	public void createControl(Composite parent)
	{
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(3, false));
		IDialogSettings settings = getDialogSettings();
		// The restored ids are copied into an ArrayList because update may add to this same list,
		// and Arrays.asList returns a fixed-size list that throws on add.
		if (settings != null && settings.getArray(STORE_ELEMENTS) != null)
			pkg.setSelectedRuntimeElements(new ArrayList<String>(java.util.Arrays.asList(settings.getArray(STORE_ELEMENTS))));
		new Label(c, SWT.NONE).setText("Run configuration:");	//$NON-NLS-1$
		configCombo = new Combo(c, SWT.READ_ONLY);
		configCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		configCombo.add("(no main class)");	//$NON-NLS-1$
		configCombo.select(0);
		try
		{
			// Only configurations of the Java application launch type are listed, in the order the
			// launch manager returns them.
			for (ILaunchConfiguration lc : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(
					DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION)))
			{
				configs.add(lc);
				configCombo.add(lc.getName());
			}
		} catch (CoreException e)
		{
			setErrorMessage(e.getMessage());
		}
		final Button copyJars = check(c, "Copy the libraries beside the archive", pkg.getCopyJarDependencies());	//$NON-NLS-1$
		final Button script = check(c, "Generate start scripts", pkg.getGenerateScriptStub());	//$NON-NLS-1$
		final Button html = check(c, "Generate an HTML page", pkg.getGenerateHtmlStub());	//$NON-NLS-1$
		final Button plugin = check(c, "The HTML page uses the Java plug-in", pkg.getHtmlStubUsesJavaPlugin());	//$NON-NLS-1$
		final Button runtime = check(c, "Put the runtime elements below into the archive", pkg.getIncludeRuntimeElementsInArchive());	//$NON-NLS-1$
		elementsTree = new Tree(c, SWT.BORDER | SWT.CHECK);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd.heightHint = 120;
		elementsTree.setLayoutData(gd);
		new Label(c, SWT.NONE).setText("Licence file:");	//$NON-NLS-1$
		final Text licence = new Text(c, SWT.BORDER);
		licence.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browse = new Button(c, SWT.PUSH);
		browse.setText("Browse...");	//$NON-NLS-1$
		browse.addListener(SWT.Selection, e -> {
			String f = new FileDialog(getShell(), SWT.OPEN).open();
			if (f != null)
				licence.setText(f);
		});
		// Cloud deploy always starts unchecked and is not read from the package.
		final Button cloud = check(c, "Deploy to a cloud instance", false);	//$NON-NLS-1$
		new Label(c, SWT.NONE).setText("Instance host:");	//$NON-NLS-1$
		final Text dns = new Text(c, SWT.BORDER);
		dns.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(c, SWT.NONE).setText("Instance port:");	//$NON-NLS-1$
		final Text port = new Text(c, SWT.BORDER);
		port.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		org.eclipse.swt.widgets.Listener update = e -> {
			// Subtracting one maps the combo index to configs. The placeholder gives -1 and no
			// selection gives -2; both choose no configuration, no main class and an empty
			// run-config name.
			int i = configCombo.getSelectionIndex() - 1;
			pkg.setLaunchConfiguration(i < 0 ? null : configs.get(i));
			pkg.setMainClass(i < 0 ? null : mainClass(configs.get(i)));
			pkg.setRunConfig(i < 0 ? "" : configs.get(i).getName());	//$NON-NLS-1$
			pkg.setCopyJarDependencies(copyJars.getSelection());
			pkg.setGenerateScriptStub(script.getSelection());
			pkg.setGenerateHtmlStub(html.getSelection());
			pkg.setHtmlStubUsesJavaPlugin(plugin.getSelection());
			pkg.setIncludeRuntimeElementsInArchive(runtime.getSelection());
			// While the tree has no items (before the page is first shown), the restored list is
			// kept as is and the loop adds nothing. For example, a restored ["a.b"] stays ["a.b"].
			// Once items exist, the list is rebuilt from the checked leaves only.
			List<String> selected = elementsTree.getItemCount() == 0 && pkg.getSelectedRuntimeElements() != null ? pkg.getSelectedRuntimeElements() : new ArrayList<String>();
			for (TreeItem category : elementsTree.getItems())
			{
				for (TreeItem element : category.getItems())
				{
					if (element.getChecked())
						selected.add((String) element.getData());
				}
			}
			// After this line the selection is never null, which finish relies on.
			pkg.setSelectedRuntimeElements(selected);
			pkg.setLicenseLocation(licence.getText().trim().isEmpty() ? null : new Path(licence.getText().trim()));
			pkg.cloudDeploy = cloud.getSelection();
			pkg.cloudDeployDNS = dns.getText().trim();
			pkg.cloudDeployPort = port.getText().trim();
			// The page is complete only without an error message, and, when cloud deploy is
			// checked, with a non-empty host; the port may be blank.
			setErrorMessage(pkg.isMainClassValid(null) ? null : "The run configuration's main class has no main method");	//$NON-NLS-1$
			setPageComplete(getErrorMessage() == null && (!pkg.cloudDeploy || !pkg.cloudDeployDNS.isEmpty()));
		};
		// In a tree with SWT.CHECK, toggling an item's box also fires a Selection event, so
		// checking or unchecking elements reruns update.
		for (org.eclipse.swt.widgets.Control w : new org.eclipse.swt.widgets.Control[] { configCombo, copyJars, script, html, plugin, runtime, cloud, elementsTree })
			w.addListener(SWT.Selection, update);
		for (Text t : new Text[] { licence, dns, port })
			t.addListener(SWT.Modify, update);
		update.handleEvent(null);
		setControl(c);
	}

	/** Lists the runtime elements of the runtime libraries on the chosen projects' build paths. */
	public void setVisible(boolean visible)
	{
		if (visible && pkg.getArchiveResources() != null)
		{
			// The tree is cleared and refilled on every showing, so the elements follow whatever
			// projects were last chosen on the first page.
			elementsTree.removeAll();
			String[] categories = pkg.getAllCategories();
			for (String category : categories == null ? new String[0] : categories)
			{
				TreeItem ci = new TreeItem(elementsTree, SWT.NONE);
				ci.setText(pkg.getShortDescription(category));
				String[] subcategories = pkg.getAllSubcategories(category);
				for (String sub : subcategories == null ? new String[0] : subcategories)
				{
					TreeItem si = new TreeItem(ci, SWT.NONE);
					// The id joins category and subcategory with a dot; for example, category "x"
					// and subcategory "y" give "x.y", the same form stored in settings.
					si.setText(pkg.getShortDescription(category + "." + sub));	//$NON-NLS-1$
					si.setData(category + "." + sub);	//$NON-NLS-1$
					// The check state comes from the package's selection, so choices survive both
					// the rebuild and a restart through the restored settings.
					si.setChecked(pkg.getSelectedRuntimeElements() != null && pkg.getSelectedRuntimeElements().contains(category + "." + sub));	//$NON-NLS-1$
				}
				ci.setExpanded(true);
			}
		}
		super.setVisible(visible);
	}

	/**
	 * Adds a checkbox on a row of its own, spanning all three grid columns.
	 */
	private static Button check(Composite c, String text, boolean selected)
	{
		Button b = new Button(c, SWT.CHECK);
		b.setText(text);
		b.setSelection(selected);
		b.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		return b;
	}

	/** The main class that the Java application run configuration starts, or null. */
	private static IType mainClass(ILaunchConfiguration lc)
	{
		try
		{
			// Missing attributes default to an empty string. Any CoreException or runtime failure,
			// such as one from an unusable project name, yields null, as does findType when the
			// type is not found.
			String projectName = lc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");	//$NON-NLS-1$
			IProject project = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			IJavaProject jp = JavaCore.create(project);
			return jp.findType(lc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ""));	//$NON-NLS-1$
		} catch (CoreException | RuntimeException e)
		{
			return null;
		}
	}

	/** Keeps the chosen runtime elements for the next export. */
	public void finish()
	{
		// Relies on update having set a non-null selection, so createControl must have run first.
		IDialogSettings settings = getWizard().getDialogSettings();
		if (settings != null)
			settings.put(STORE_ELEMENTS, pkg.getSelectedRuntimeElements().toArray(new String[0]));
	}
}
