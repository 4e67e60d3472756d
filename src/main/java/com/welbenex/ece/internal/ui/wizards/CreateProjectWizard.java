package com.welbenex.ece.internal.ui.wizards;

import com.welbenex.ece.internal.ui.ETPPluginImages;
import com.welbenex.ece.internal.ui.util.ExceptionHandler;
import com.welbenex.ece.ui.UIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Wizard for creating and initializing an ETP project.
 * 
 */
public class CreateProjectWizard extends NewElementWizard implements IExecutableExtension {
	
	// internationalization
	private static final String PREFIX = "CreateProjectWizard"; //$NON-NLS-1$
	/**
	 * Key suffixes that are appended to PREFIX or PAGE_NAME to form resource bundle keys.
	 */
	private static final String TITLE = ".title"; //$NON-NLS-1$
	private static final String DESCRIPTION = ".description"; //$NON-NLS-1$
	private static final String MESSAGE = ".message"; //$NON-NLS-1$
	
	private static final String WIZARD_TITLE = PREFIX + TITLE;

	private static final String PREFIX_OP_ERROR = PREFIX + ".op_error"; //$NON-NLS-1$
	
	private static final String WZ_TITLE = PREFIX + ".MainPage" + TITLE; //$NON-NLS-1$
	private static final String WZ_DESC = PREFIX + ".MainPage" + DESCRIPTION; //$NON-NLS-1$
	private static final String INITIALIZING_PROJECT_SETTINGS = PREFIX + ".initializing_project_settings"; //$NON-NLS-1$

	
	private static final String PAGE_NAME = "CreateProjectWizardPage"; //$NON-NLS-1$ 

	private static final String PROJECT_ALREADY_EXISTS = PAGE_NAME + ".project_exists"; //$NON-NLS-1$
	private static final String CREATING_FROM_TEMPLATE_MSG = PAGE_NAME + ".creating_from_template_msg"; //$NON-NLS-1$

	private static final String TEMPLATE_DIR = "project_templates" + File.separator + "default"; //$NON-NLS-1$ //$NON-NLS-2$
	
	private WizardNewProjectCreationPage fMainPage;
	
	private String pluginDir;

	/**
	 * Constructor
	 */
	public CreateProjectWizard() {
		super();
		setDefaultPageImageDescriptor(ETPPluginImages.DESC_NEWETPPRJ_WIZ);
		setDialogSettings(UIPlugin.getDefault().getDialogSettings());
		setWindowTitle(UIPlugin.getResourceString(WIZARD_TITLE));
	}
	/**
	 * Returns the path of the default project template directory
	 * inside the plugin directory.
	 */
	private String getTemplateLocation(){
		// The plugin directory is looked up once and cached for the life of the wizard.
		if(pluginDir==null){
			pluginDir = UIPlugin.getDefault().getPluginDir();
		}

		return pluginDir+File.separator+TEMPLATE_DIR;
	}
	/**
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	public void addPages() {
		super.addPages();
		fMainPage= new WizardNewProjectCreationPage("id"); //$NON-NLS-1$
		fMainPage.setTitle(UIPlugin.getResourceString(WZ_TITLE));
		fMainPage.setDescription(UIPlugin.getResourceString(WZ_DESC));
		addPage(fMainPage);
	}
	
	/** 
	 * Sets the initialization data for the wizard. 
	 */
	public void setInitializationData(IConfigurationElement cfig,String propertyName,Object data) throws CoreException {
	}
	
	/**
	 * Adds a new <b>nature</b> to an existing project, placing it first
	 * 	in the list of natures.
	 */
	private void addNatureToProject(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
	
		// The nature is inserted at index 0 so it becomes the project's primary nature. For
		// example, ["a","b"] becomes [natureId,"a","b"]. Duplicates are not checked here; the
		// caller checks hasNature first.
		IProjectDescription description = project.getDescription();
		
		String[] natureIds = description.getNatureIds();
		int natureSize = 0;
		if (natureIds != null) {
			natureSize = natureIds.length;
		}
		String[] newNatureIds = new String[natureSize + 1];
		if (natureSize > 0) {
			/* copy old natures */
			System.arraycopy(natureIds, 0, newNatureIds, 1, natureSize);
		}
		newNatureIds[0] = natureId;
		description.setNatureIds(newNatureIds);
		
		project.setDescription(description, monitor);
	}
	
	/** 
	 * Copy all files recursively from source to destination, skipping CVS
	 * directories. Copy errors are ignored.
	 */
	private void recursiveCopy( File sourceLocation, File targetLocation, boolean overwrite, IProgressMonitor monitor)
	{
		
		if (!sourceLocation.exists())
		{
			// Nothing to copy
			return;
		}
		
		// Progress shows each target name as it is visited, including directories and skipped
		// files.
		if( monitor != null ) monitor.subTask( UIPlugin.getResourceString(CREATING_FROM_TEMPLATE_MSG) + ": " + targetLocation.getName());
				
		if (sourceLocation.isDirectory())
		{
			String name = sourceLocation.getName();
							
			if ("CVS".equalsIgnoreCase(name)) {//$NON-NLS-1$
				return; // If the directory is CVS skip it recursively
			}
			String[] children = sourceLocation.list();
			if (children != null) {
				for (int i=0; i<children.length; i++)
				{
					if (!targetLocation.exists())
					{
						
						// mkdirs is tried a second time because a directory created concurrently
						// makes the first call return false. If both calls fail, the rest of this
						// subtree is not copied and no error is reported.
						if (!targetLocation.mkdirs() && !targetLocation.mkdirs() )
						{
							// If we cant make the needed directory return
							return;
						}
					}
					else if (!targetLocation.isDirectory())
					{
						// If the target isn't a directory, return
						return;
					}
					
					recursiveCopy(new File(sourceLocation, children[i]), new File(targetLocation, children[i]), overwrite, monitor);
				}
			}
			return;
		}

		// Keep an existing target unless overwriting is requested.
		if( targetLocation.exists() && (targetLocation.isDirectory() || !overwrite) ) return;
		
		
		FileOutputStream out = null;
		BufferedInputStream in = null;
		try
		{
			out = new FileOutputStream(targetLocation);
			byte buff[] = new byte[32768];
			in = new BufferedInputStream(new FileInputStream(sourceLocation), buff.length);
			int count;
			// read returns -1 at end of stream, so any count greater than zero is written out. The
			// buffer is 32 KB and is reused for each read.
			while ((count = in.read(buff, 0, buff.length)) > 0)
			{
				out.write(buff, 0, count);
			}
		}
		catch (Exception e)
		{
			// ignored
		}
		// The streams are closed separately so that a failure closing one does not stop the other
		// from being closed.
		try
		{
			if (in != null)
			{
				in.close();
			}
		} catch (Exception e ) {
			// ignored
		}
		
		try
		{
			if (out != null)
			{
				out.close();
			}
		} catch (Exception e ) {
			// ignored
		}
	}
	
	/** 
	 * This method is called when user presses Finish-Button after entering information 
	 * 	for the wizard pages.
	 * This creates a project with the name	specified by the MainPage, and adds specified 
	 * 	nature, then selects that project on the project explorer.
	 */
	public boolean performFinish() {
		try {
			IRunnableWithProgress op= new IRunnableWithProgress() {
				public void run(IProgressMonitor inner) throws InvocationTargetException, InterruptedException {
					// Some containers pass a null monitor, so a no-op monitor is used instead.
					if (inner == null) inner = new NullProgressMonitor();
					inner.beginTask(UIPlugin.getResourceString(INITIALIZING_PROJECT_SETTINGS),-1);
					IWorkspace ws = ResourcesPlugin.getWorkspace();
					IProject newProjectHandle = fMainPage.getProjectHandle();
					try { 
						if (newProjectHandle.exists()) { 
							throw new RuntimeException(UIPlugin.getResourceString(PROJECT_ALREADY_EXISTS));
						}
						 //project does not exist, so create the project.
						IProjectDescription desc = ws.newProjectDescription(newProjectHandle.getName());
						IPath locationPath = fMainPage.getLocationPath();
						// A location equal to the workspace root is cleared to null, so the
						// project uses the default location instead of an explicit one.
						if (Platform.getLocation().equals(locationPath)) {
							locationPath = null;
						}
						desc.setLocation(locationPath);
						newProjectHandle.create(desc, new SubProgressMonitor(inner,1));
						
						
						// Copy the contents from an ETP project default to the new folder
						File source = new File(getTemplateLocation());
						File target = newProjectHandle.getLocation().toFile();
						// Passing false keeps any files already in the project folder, for example
						// when the project is created over an existing directory.
						recursiveCopy(source,target,false, inner);

						try {
							// The template files are copied outside the workspace API, so a
							// refresh is needed before findMember below can see them. Depth one
							// only refreshes top-level members.
							newProjectHandle.refreshLocal(IResource.DEPTH_ONE, inner);
						}
						catch( CoreException ce ) {
							UIPlugin.log(ce);
						}
						if (!newProjectHandle.isOpen()) {
							newProjectHandle.open(new SubProgressMonitor(inner,1)); //open with inner monitor
						}
					}
					catch(Exception ue) {
						// Any failure in this block, including the project already existing,
						// reaches performFinish as an InvocationTargetException and is shown in
						// the error dialog.
						throw new InvocationTargetException(ue); 
					}
					
					// Adding nature.
					try {
						if (!newProjectHandle.hasNature("com.welbenex.ece.core.etpnature")){ //$NON-NLS-1$
							addNatureToProject(newProjectHandle, "com.welbenex.ece.core.etpnature", inner); //$NON-NLS-1$
						}
					} 
					catch (CoreException e) {
						// If adding the nature fails, it is only logged; the project still exists
						// without the nature.
						UIPlugin.log(e);
					}
					
					selectAndReveal(newProjectHandle);
										
		
					// Same preference order as the deploy operation: deploy.properties first, then
					// project.etp_deploy_settings.
					IResource res = newProjectHandle.findMember("deploy.properties"); //$NON-NLS-1$
					if (res==null){
						res = newProjectHandle.findMember("project.etp_deploy_settings"); //$NON-NLS-1$
					}
					if (res!=null){
						selectAndReveal(res);
						// Open the deploy settings file
						openResource(res);
					}
					inner.done(); //done with inner progressmonitor
				}
				
			};
			WorkspaceModifyDelegatingOperation delegatingOperation = new WorkspaceModifyDelegatingOperation(op);
			// The first argument, false, runs the operation in the UI thread, so selectAndReveal
			// and openResource can touch widgets directly. The second argument, true, lets the
			// user cancel.
			getContainer().run(false, true, delegatingOperation);
		}
		catch (InvocationTargetException e) {
			String title = UIPlugin.getResourceString(PREFIX_OP_ERROR + TITLE); //$NON-NLS-1$
			String message = UIPlugin.getResourceString(PREFIX_OP_ERROR + MESSAGE); //$NON-NLS-1$
			ExceptionHandler.handleException(e, getShell(), title, message);
			return false;
		} catch (InterruptedException e) {
			// Cancelling keeps the wizard open, and any project that was already created is not
			// removed.
			return false;
		}
		return true;
	}

}
