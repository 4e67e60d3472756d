/*
 * Edits a properties-format deploy settings file through two pages: a form built from property
 * definitions shipped in the plugin, and a read-only text view of the file. init loads the file
 * into a PreferenceStore, and it checks the project nature to choose between two sets of
 * definitions, header lines and titles. The form page edits that store. Each store change rebuilds
 * the text page's document from the store, and saving always writes that document through the text
 * editor. init must run before createPages, because page creation reads isBatch and the loaded
 * store.
 */
package com.welbenex.ece.ui.editors;

import com.welbenex.ecd.core.DynamicClassLoader;
import com.welbenex.ecd.ui.GenericPropertyEditorPage;
import com.welbenex.ece.ui.UIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.MultiPageEditorPart;

public class ETPDeploySettingsEditor extends MultiPageEditorPart implements IPreferencePageContainer,IResourceChangeListener {
	/**
	 * Keys resolved through ETPDeploySettingsEditorMessages for page labels and error dialogs.
	 */
	private static final String ERROR_CREATING_NESTED_TEXT_EDITOR = "createEditorPage.error.creatingNestedTextEditor"; //$NON-NLS-1$
	private static final String ERROR_CREATING_NESTED_PROPERTY_EDITOR = "createEditorPage.error.creatingNestedPropertyEditor"; //$NON-NLS-1$
	private static final String ERROR_INVALID_INPUT = "init.error.invalidInput"; //$NON-NLS-1$
	private static final String LABEL_PROPERTIES = "createGenericPropertyEditorPage.label.properties"; //$NON-NLS-1$
	/**
	 * Base names used both for the resource bundle and for the matching .xml file in the plugin's
	 * property_definitions directory; isBatch picks one.
	 */
	private static final String BATCH_PROPERTY_DEFINITIONS_FILENAME = "batch_deploy"; //$NON-NLS-1$
	private static final String ONLINE_PROPERTY_DEFINITIONS_FILENAME = "etp_deploy"; //$NON-NLS-1$
	/**
	 * The first line of the generated text, chosen by isBatch like the definition names.
	 */
	private static final String BATCH_HEADER_INFO = "#Example Corp - Deploy settings"; //$NON-NLS-1$
	private static final String ONLINE_HEADER_INFO = "#Example Corp - Elastic Transaction Platform deploy settings"; //$NON-NLS-1$
	private static final String ETP_EDITOR_TITLE = "Elastic Transaction Platform Deploy Settings Editor";
	private static final String BATCH_EDITOR_TITLE = "Elastic COBOL Deploy Settings Editor";
	
	/**
	 * Index of the text editor page, set by createTextEditorPage from addPage. The form page is
	 * added first, so this is normally 1, but it is 0 when the form page fails to build and is
	 * never added.
	 */
	private int TEXT_EDITOR_PAGE = 0;
	
	private GenericPropertyEditorPage genericPropertyEditorPage;
	/**
	 * Holds the settings loaded from the edited file in init. It is shared by the form page
	 * (through getPreferenceStore) and by the listener that regenerates the text page.
	 */
	private PreferenceStore preferenceStore = new PreferenceStore();
	/**
	 * Stays true unless init finds the project has the checked nature; a CoreException during that
	 * check also clears it.
	 */
	private boolean isBatch = true;
	
	
	public ETPDeploySettingsEditor() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this,
				IResourceChangeEvent.PRE_CLOSE );
	}
	
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
	}
	
	private ResourceBundle getPropertyDefinitionsResourceBundle() {
		// Locate the plugin's installation directory
		String workingDirectory;
		try {
			// Resolves the plugin's root entry to a local file URL so the definitions can be read
			// from disk; any failure yields null.
			workingDirectory = FileLocator.toFileURL(FileLocator.resolve(
				UIPlugin.getDefault().getBundle().getEntry("/"))).getFile();
		}
		catch(Exception x) {
			workingDirectory = null;
		}
		if(workingDirectory == null)
			return null;
		try {
			// Loads the bundle for the default locale through a DynamicClassLoader rooted at
			// property_definitions. Any Throwable, including a missing bundle, gives null rather
			// than failing the page.
			ResourceBundle rb = ResourceBundle.getBundle(
					isBatch?BATCH_PROPERTY_DEFINITIONS_FILENAME:ONLINE_PROPERTY_DEFINITIONS_FILENAME,
					Locale.getDefault(),
					new DynamicClassLoader(getClass().getClassLoader(),new File(workingDirectory+File.separator+"property_definitions"))); //$NON-NLS-1$
			return rb;
		}
		catch(Throwable x) {
			return (null);
		}
	}
	
	private File getPropertyDefinitionsXMLFile() {
		File f;
		String workingDirectory;
		try {
			workingDirectory = FileLocator.toFileURL(FileLocator.resolve(
				UIPlugin.getDefault().getBundle().getEntry("/"))).getFile();
		}
		catch(Exception x) {
			workingDirectory = null;
		}
		if(workingDirectory == null)
			return null;
		// Only builds the path; the file is not checked here, so a missing file surfaces as an
		// IOException when the form page opens it.
		f = new File(workingDirectory+File.separator+"property_definitions"+File.separator+
			(isBatch?BATCH_PROPERTY_DEFINITIONS_FILENAME:ONLINE_PROPERTY_DEFINITIONS_FILENAME)+".xml"); //$NON-NLS-1$
		return f;
	}
	
	private File[] getImageFiles() {
		// Locate the plugin's installation directory
		String workingDirectory;
		try {
			workingDirectory = FileLocator.toFileURL(FileLocator.resolve(
				UIPlugin.getDefault().getBundle().getEntry("/"))).getFile();
		}
		catch(Exception x) {
			workingDirectory = null;
		}
		if(workingDirectory == null)
			return null;
		File editorsRootDirectory = new File(workingDirectory+File.separator+"property_definitions");
		String[] files = editorsRootDirectory.list(new FilenameFilter() {
			private final List<String> types = Arrays.asList(new String[] { "jpeg", "jpg", "gif", "png", "ico", "bmp" });

			// Matches the text after the last dot exactly, so "a.b.png" is accepted while
			// "logo.PNG" and names with no dot are rejected.
			public boolean accept(File directory, String filename) {
				if (filename == null)
					return false;
				int i = filename.lastIndexOf('.');
				if (i < 0)
					return false;
				String extension = filename.substring(i + 1);
				if (types.contains(extension))
					return true;
				return false;
			}
		});
		// File.list returns null when the directory is missing or cannot be read, and this method
		// then returns null too.
		if (files != null) {
			File[] imageFiles = new File[files.length];
			for (int i = 0; i < imageFiles.length; i++)
				try {
					imageFiles[i] = new File(editorsRootDirectory, files[i]);
				}
				catch (Exception x) {
					return null;
				}
			return (imageFiles);
		}
		else
			return (null);
	}
	
	/**
	 * Creates the generic property editor page.
	 */
	private void createGenericPropertyEditorPage() {
		try {
			Composite composite = new Composite(getContainer(), SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 1;
			gridLayout.marginWidth = 1;
			gridLayout.marginHeight = 1;
			composite.setLayout(gridLayout);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			try {
				// The stream, bundle, images and project are all gathered before the page is
				// built. A missing definitions file throws FileNotFoundException, an IOException,
				// which is rethrown as a PartInitException and shown in an error dialog.
				FileInputStream inputstream = new FileInputStream(getPropertyDefinitionsXMLFile());
				ResourceBundle rb = getPropertyDefinitionsResourceBundle();
				File[] images = getImageFiles();
				IProject project = ((IFileEditorInput) getEditorInput()).getFile().getProject();

				// Overrides the page so that OK, after the page's own OK succeeds, saves the whole
				// editor through doSave; defaults resets and property changes are each followed by
				// the page's matching perform-OK helper.
				genericPropertyEditorPage = new GenericPropertyEditorPage(project,inputstream,rb,images) {
					public boolean performOk() {
						if (!super.performOk()) {
							return false;
						}
						ETPDeploySettingsEditor.this.doSave(new NullProgressMonitor());
						return true;
					}
					
					public void performDefaults() {
						super.performDefaults();
						super.performOkAfterPerformDefaults();
					}
					
					public void propertyChange(PropertyChangeEvent event) {
						super.propertyChange(event);
						super.performOkAfterPropertyChangeEvent(event);
					}
				};
				// The page gets this editor as its container and the store loaded in init before
				// its controls are created.
				genericPropertyEditorPage.setContainer(this);
				genericPropertyEditorPage.setPreferenceStore(getPreferenceStore());
				genericPropertyEditorPage.createControl(composite);
				genericPropertyEditorPage.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
				setPageText(addPage(composite), ETPDeploySettingsEditorMessages.getString(LABEL_PROPERTIES));
			}
			catch (IOException x) {
				UIPlugin.log(x);
				throw new PartInitException(ETPDeploySettingsEditorMessages.getString(ERROR_CREATING_NESTED_PROPERTY_EDITOR), x);
			}
		}
		catch (PartInitException e) {
			UIPlugin.log(e);
			ErrorDialog.openError(getSite().getShell(),
					ETPDeploySettingsEditorMessages.getString(ERROR_CREATING_NESTED_PROPERTY_EDITOR), null, e.getStatus());
		}
	}

	/**
	 * Creates the text editor page.
	 */
	private void createTextEditorPage() {
		try {
			class MyTextEditor extends TextEditor {
				/**
				 * The text page is read-only because its whole contents are rewritten from the
				 * store on every change.
				 */
				public boolean isEditable() {
					return false;
				}
			};
			final MyTextEditor textEditor = new MyTextEditor();
			// Regenerates the full document on every store change: the header, a comment with the
			// current date, then each property in sorted name order whose value differs from its
			// default.
			preferenceStore.addPropertyChangeListener(new IPropertyChangeListener()
			{
				public void propertyChange(org.eclipse.jface.util.PropertyChangeEvent event)
				{
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					try
					{
						// Print file information
						if (isBatch) {
							printWriter.println(BATCH_HEADER_INFO);
						} else {
							printWriter.println(ONLINE_HEADER_INFO);
						}
						printWriter.println("#"+new Date().toString()); //$NON-NLS-1$
						
						// Print properties
						PreferenceStore preferenceStore = ETPDeploySettingsEditor.this.preferenceStore;
						String[] properties = preferenceStore.preferenceNames();
						if (properties != null) {
							// Sorting keeps the output order stable, so repeated edits only change
							// lines whose values changed, apart from the date line.
							Arrays.sort(properties);
							for (int i = 0; i < properties.length; i++)
							{
								String propertyName = properties[i];
								String propertyValue = preferenceStore.getString(propertyName);
								String defaultValue = preferenceStore.getDefaultString(propertyName);
								// Print property only it is specified and differs from its default value
								if (propertyValue != null && !propertyValue.equals(defaultValue))
								{
									// Backslashes are doubled before colons are escaped. For
									// example, "C:\dir" becomes "C:\\dir" and then "C\:\\dir". In
									// the other order, the backslash added before the colon would
									// be doubled too, giving "C\\:\\dir".
									printWriter.println(propertyName+"="+preferenceStore.getString(propertyName).replace("\\", "\\\\").replace(":", "\\:"));
								}
							}
						}

						// Populate document
						IDocument document = textEditor.getDocumentProvider().getDocument(getEditorInput());
						String contents = stringWriter.toString();
						if (contents == null) {
							contents = ""; //$NON-NLS-1$
						}
						document.set(contents);
					}
					finally
					{
						try
						{
							printWriter.close();
						}
						catch (Exception x)
						{
						}
						try
						{
							stringWriter.close();
						}
						catch (Exception x)
						{
						}
					}
					return;
				}
			});
			// The text editor gets the same file input as this editor, so its document is the
			// edited file.
			TEXT_EDITOR_PAGE = addPage(textEditor, getEditorInput());
			setPageText(TEXT_EDITOR_PAGE, textEditor.getTitle());
		}
		catch (PartInitException e) {
			UIPlugin.log(e);
			ErrorDialog.openError(getSite().getShell(),
					ETPDeploySettingsEditorMessages.getString(ERROR_CREATING_NESTED_TEXT_EDITOR), null, e.getStatus());
		}
	}
	/**
	 * Creates the pages of the multi-page editor.
	 */
	protected void createPages() {
		// The form page is created first, so it is the first tab and the text page normally gets
		// index 1.
		createGenericPropertyEditorPage();
		createTextEditorPage();
	}

	/**
	 * Saves the multi-page editor's document through the text editor page.
	 */
	public void doSave(IProgressMonitor monitor) {
		// Every save goes through the text page, including the save the form page's OK triggers.
		getEditor(TEXT_EDITOR_PAGE).doSave(monitor);
	}

	/**
	 * Saves the text editor page under a new name and updates the page text and input.
	 */
	public void doSaveAs() {
		IEditorPart editor = getEditor(TEXT_EDITOR_PAGE);
		// After the text page saves under a new name, its tab label and this editor's input follow
		// the new file.
		editor.doSaveAs();
		setPageText(TEXT_EDITOR_PAGE, editor.getTitle());
		setInput(editor.getEditorInput());
	}

	/**
	 * Shows the text editor page and moves to the given marker.
	 */
	public void gotoMarker(IMarker marker) {
		// Markers refer to text positions, so the text page is shown before moving to the marker.
		setActivePage(TEXT_EDITOR_PAGE);
		IDE.gotoMarker(getEditor(TEXT_EDITOR_PAGE), marker);
	}

	/**
	 * Initializes the editor part with a site and input.
	 */
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		// Only file inputs are accepted because the project, the nature check and the filesystem
		// path all come from the IFile.
		if (!(editorInput instanceof IFileEditorInput)) {
			throw new PartInitException(ERROR_INVALID_INPUT);
		}
		IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;
		IFile file = Platform.getAdapterManager().getAdapter(editorInput, IFile.class);
		try {
			// isBatch must be settled here, before createPages reads it to pick definitions and
			// header text.
			if(file.getProject().hasNature("com.welbenex.ece.core.etpnature")) {
				isBatch = false;
			}
		} catch (CoreException e) {
			isBatch = false;
			e.printStackTrace();
		}
		
		if(isBatch) {
			setPartName(BATCH_EDITOR_TITLE);
		}
		else {
			setPartName(ETP_EDITOR_TITLE);
		}
		
		// The store reads and writes the file at its local filesystem path; a load failure stops
		// the editor from opening.
		preferenceStore.setFilename((fileEditorInput).getFile().getLocation().toOSString());
		try {
			preferenceStore.load();
		} catch (IOException x) {
			throw new PartInitException(x.toString());
		}
		// The parent init runs last, after the input has been checked and the store loaded.
		super.init(site, editorInput);
	}

	/**
	 * Returns whether the "save as" operation is supported by this editor.
	 */
	public boolean isSaveAsAllowed() {
		return(true);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferencePageContainer#updateButtons()
	 */
	public void updateButtons() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferencePageContainer#getPreferenceStore()
	 */
	public IPreferenceStore getPreferenceStore() {
		return(preferenceStore);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferencePageContainer#updateMessage()
	 */
	public void updateMessage() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferencePageContainer#updateTitle()
	 */
	public void updateTitle() {
	}
	
	public void resourceChanged(IResourceChangeEvent event) {
		// For PRE_CLOSE events the resource is the project being closed.
		IResource resource = event.getResource();
		switch (event.getType()) {
		case IResourceChangeEvent.PRE_CLOSE:
			// init accepts only IFileEditorInput, so this cast holds once the editor is
			// initialized.
			IFileEditorInput editorInput = (IFileEditorInput) getEditorInput();
			IWorkbenchPage page = getSite().getPage();
			// When the project that owns the edited file is about to close, the editor closes
			// without saving, on the UI thread, as the event may come on another thread. The
			// listener is registered for PRE_CLOSE only, in the constructor, and is removed in
			// dispose.
			if (editorInput.getFile().getProject().equals(resource)) {
				getSite().getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						page.closeEditor(page.findEditor(editorInput), false);
					}
				});
			}
			break;
		default:
			break;
		}
	}
}
