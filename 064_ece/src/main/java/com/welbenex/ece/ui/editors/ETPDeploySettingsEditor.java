/*
 * Provides a two-page workspace editor for deploy-settings property files: a generated property
 * form and a read-only text view of the same file. init picks batch or online mode from the file
 * extension and loads a single PreferenceStore from the edited file. createPages builds the form
 * page, which edits that store, and then the text page. A listener on the store rebuilds the whole
 * text document after every change. Saving writes only the text editor's document, so the form's
 * values reach disk through that rebuilt text. The editor also serves as the form page's
 * preference-page container, and it closes itself when its project closes.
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
import java.net.URL;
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

/**
 * The editor is handed to the property page as its IPreferencePageContainer, but its update
 * callbacks below do nothing, so the page's button, message and title updates have no visible
 * effect.
 */
public class ETPDeploySettingsEditor extends MultiPageEditorPart implements IPreferencePageContainer, IResourceChangeListener {
	private static final String		ERROR_CREATING_NESTED_TEXT_EDITOR = "createEditorPage.error.creatingNestedTextEditor";
	private static final String		ERROR_CREATING_NESTED_PROPERTY_EDITOR = "createEditorPage.error.creatingNestedPropertyEditor";
	private static final String		ERROR_INVALID_INPUT = "init.error.invalidInput";
	private static final String		LABEL_PROPERTIES = "createGenericPropertyEditorPage.label.properties";

	private static final String		BATCH_PROPERTY_DEFINITIONS_FILENAME = "batch_deploy";
	private static final String		ONLINE_PROPERTY_DEFINITIONS_FILENAME = "etp_deploy";
	private static final String		BATCH_HEADER_INFO = "#Heirloom Computing, Inc. - Deploy settings";
	private static final String		ONLINE_HEADER_INFO = "#Heirloom Computing, Inc. - Elastic Transaction Platform deploy settings";
	private static final String		ETP_EDITOR_TITLE = "Elastic Transaction Platform Deploy Settings Editor";
	private static final String		BATCH_EDITOR_TITLE = "Elastic COBOL Deploy Settings Editor";
	
	/**
	 * Starts at 0 and is replaced by the index addPage returns in createTextEditorPage. That index
	 * is 1 when the property page was added first and 0 if building that page failed.
	 */
	private int						TEXT_EDITOR_PAGE = 0;

	private GenericPropertyEditorPage	genericPropertyEditorPage;

	/**
	 * This single store is shared by init (which loads it from the edited file), the property page
	 * (which edits it) and the text-page listener (which renders it). It must be loaded before
	 * createPages runs.
	 */
	private PreferenceStore			preferenceStore = new PreferenceStore();
	/**
	 * Set once in init from the file extension. It selects the part title, the definition file
	 * names and the header line written into the text.
	 */
	private boolean					isBatch = true;	// default is batch

	/**
	 * Creates the deploy settings editor and listens for project close.
	 */
	public ETPDeploySettingsEditor() {
		super();
		// Only PRE_CLOSE events are requested, so resourceChanged sees nothing but project-close
		// events.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.PRE_CLOSE);
	}
	
	public void dispose() {
		// Removing the listener stops the workspace from calling back into a disposed editor after
		// it closes.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
	}

	private ResourceBundle getPropertyDefinitionsResourceBundle() {
	    String location = null;
	    try {
	    	// Resolves the root of this plugin's bundle to a local file URL. Any failure leaves
	    	// location null, and the method then returns null; the next two methods repeat these
	    	// steps.
	    	URL url = UIPlugin.getDefault().getBundle().getEntry("/");
	    	URL fileUrl = FileLocator.resolve(url);
	    	url = FileLocator.toFileURL(fileUrl);
	    	location = url.getFile();
	    } catch (Exception e) 
	    {}
	    if (location == null) {
	        return null;
	    }
	    try {
	        // Looks up the base name batch_deploy or etp_deploy for the default locale through a
	        // DynamicClassLoader given the property_definitions directory. Any Throwable,
	        // including a missing bundle, yields null.
	        return ResourceBundle.getBundle(isBatch ? BATCH_PROPERTY_DEFINITIONS_FILENAME : ONLINE_PROPERTY_DEFINITIONS_FILENAME, Locale.getDefault() ,new DynamicClassLoader(getClass().getClassLoader(), new File(location + File.separator + "property_definitions")));
	    }
	    catch(Throwable e) {
	        return null;
	    }
    }
	
	private File getPropertyDefinitionsXMLFile() {
	    String location = null;
	    try {
	    	URL url = UIPlugin.getDefault().getBundle().getEntry("/");
	    	URL fileUrl = FileLocator.resolve(url);
	    	url = FileLocator.toFileURL(fileUrl);
	    	location = url.getFile();
	    } catch (Exception e) 
	    {}
	    if (location == null) {
	        return null;
	    }
	    // For example, in online mode this gives <root>/property_definitions/etp_deploy.xml.
	    // Whether the file exists is not checked here.
	    return new File(location + File.separator + "property_definitions" + File.separator + (isBatch ? BATCH_PROPERTY_DEFINITIONS_FILENAME : ONLINE_PROPERTY_DEFINITIONS_FILENAME) + ".xml");
	}

	private File[] getImageFiles() {
		String location = null;
		try {
			URL url = UIPlugin.getDefault().getBundle().getEntry("/");
			URL fileUrl = FileLocator.resolve(url);
			url = FileLocator.toFileURL(fileUrl);
			location = url.getFile();
		} catch (Exception e)
		{}
		if (location == null) {
			return null;
		}

		File imagesPath = new File(location + File.separator + "property_definitions");
		String[] imageFileNames = imagesPath.list(new FilenameFilter() {

			// Extensions are compared exactly, so case matters: "logo.png" is kept and "LOGO.PNG"
			// is rejected.
			private final List<String> types = Arrays.asList(new String[] { "jpeg", "jpg", "gif", "png", "ico", "bmp" });

			public boolean accept(File dir, String name) {
				if (name == null) {
					return false;
				}
				// Only the text after the last dot counts: "a.tar.gz" yields "gz" and is rejected,
				// and a name with no dot is rejected.
				int extIndex = name.lastIndexOf('.');
				if (extIndex < 0) {
					return false;
				}
				String ext = name.substring(extIndex+1);
				if (types.contains(ext)) {
					return true;
				}
				return false;
			}
		});
		// File.list returns null when the directory is missing or cannot be read, and the method
		// then returns null.
		if (imageFileNames != null) {
			File[] images = new File[imageFileNames.length];
			try {
				for (int i=0, len = imageFileNames.length; i < len; i++) {
					images[i] = new File(imagesPath, imageFileNames[i]);
				}
			} catch (Exception e) {
				return null;
			}
			return images;
		} else {
			return null;
		}
	}

	/**
	 * Creates page 0 of the multi-page editor, which is the generic property editor.
	 */
	private void createGenericPropertyEditorPage() {
		try {
			Composite innerPanel = new Composite(getContainer(), 0);
			
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			layout.marginWidth = 1;
			layout.marginHeight = 1;
			innerPanel.setLayout(layout);
			innerPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
	
			try {
				// If the definitions file is absent, FileInputStream throws an IOException. That
				// exception is logged and turned into the PartInitException handled below.
				FileInputStream xmlInputStream = new FileInputStream(getPropertyDefinitionsXMLFile());
				ResourceBundle resourceBundle = getPropertyDefinitionsResourceBundle();
				File[] imageFiles = getImageFiles();
				// The cast holds because init rejects any input that is not an IFileEditorInput.
				IProject containingProject = ((IFileEditorInput)getEditorInput()).getFile().getProject();
				genericPropertyEditorPage = new GenericPropertyEditorPage(containingProject, xmlInputStream, resourceBundle, imageFiles) {
					// The file is saved only after the base page accepts the values. Saving writes
					// the text page's document, which the store listener has already regenerated.
					public boolean performOk() {
						if (!super.performOk()) {
							return false;
						}
						doSave(new NullProgressMonitor());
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
				genericPropertyEditorPage.setContainer(this);
				genericPropertyEditorPage.setPreferenceStore(getPreferenceStore());
				genericPropertyEditorPage.createControl(innerPanel);
				genericPropertyEditorPage.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
				// addPage returns 0 here because this is the first page added.
				setPageText(addPage(innerPanel), ETPDeploySettingsEditorMessages.getString(LABEL_PROPERTIES));
			}
			catch(IOException e) {
				UIPlugin.log(e);
				throw new PartInitException(
						ETPDeploySettingsEditorMessages.getString(
								ERROR_CREATING_NESTED_PROPERTY_EDITOR),
								e);
			}
		}
		catch (PartInitException e) {
			// A failure here shows an error dialog but does not stop createPages, so the text page
			// is still created.
			UIPlugin.log(e);
			ErrorDialog.openError(
				getSite().getShell(),
				ETPDeploySettingsEditorMessages.getString(
					ERROR_CREATING_NESTED_PROPERTY_EDITOR),
				null,
				e.getStatus());
		}
	}

	/**
	 * Creates the text editor page of the multi-page editor.
	 */
	private void createTextEditorPage() {
		try {
			// The text page is read-only. Settings change only through the property page, whose
			// store changes regenerate this text.
			class MyTextEditor extends TextEditor {
				public boolean isEditable() {
					return false;
				}
			}
			final MyTextEditor textEditor = new MyTextEditor();
			// Every change to any preference rewrites the whole document: the header line, a
			// timestamp comment, then name=value lines.
			preferenceStore.addPropertyChangeListener(new IPropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					try {
						if (isBatch) {
							pw.println(BATCH_HEADER_INFO);
						} else {
							pw.println(ONLINE_HEADER_INFO);
						}
						pw.println("#"+new Date().toString());
						PreferenceStore ps = preferenceStore;
						String[] preferenceNames = ps.preferenceNames();
						if (preferenceNames != null) {
							// Sorting keeps the lines in the same order on every rewrite.
							Arrays.sort(preferenceNames);
							for (String preferenceName : preferenceNames) {
								String passedValue = ps.getString(preferenceName);
								if (passedValue != null) {
									// add backslashes before all back slashes and colons
									if (!passedValue.equals(ps.getDefaultString(preferenceName))){
										pw.println(preferenceName + "=" + ps.getString(preferenceName).replace("\\", "\\\\").replace(":", "\\:"));
									}
								}
							}
						}
						// The document is the one the text editor holds for this input. Setting it
						// changes that editor's content, which doSave later writes to the file.
						IDocument document = textEditor.getDocumentProvider().getDocument(getEditorInput());
						String newText = sw.toString();
						if (newText == null) {
							newText = "";
						}
						document.set(newText);
					}
					finally {
						try {
							pw.close();
						}
						catch (Exception e) {
							// ignore
						}
						try {
							sw.close();
						}
						catch (Exception e) {
							// ignore
						}
					}
				}
			});
			// The returned index is stored so that doSave, doSaveAs and gotoMarker address this
			// page.
			TEXT_EDITOR_PAGE = addPage(textEditor, getEditorInput());
			setPageText(TEXT_EDITOR_PAGE, textEditor.getTitle());
		}
		catch (PartInitException e) {
			UIPlugin.log(e);
			ErrorDialog.openError(
				getSite().getShell(),
				ETPDeploySettingsEditorMessages.getString(
					ERROR_CREATING_NESTED_TEXT_EDITOR),
				null,
				e.getStatus());
		}
	}
	/**
	 * Creates the pages of the multi-page editor.
	 */
	protected void createPages() {
		// The property page is created first and so gets index 0; the text page follows.
		createGenericPropertyEditorPage();
		createTextEditorPage();
	}

	/**
	 * Saves the contents of the text editor page.
	 */
	public void doSave(IProgressMonitor monitor) {
		// Only the text editor's document is saved. The property page's values are included
		// because the store listener has already rendered them into that document.
		getEditor(TEXT_EDITOR_PAGE).doSave(monitor);
	}

	public void doSaveAs() {
		IEditorPart editor = getEditor(TEXT_EDITOR_PAGE);
		editor.doSaveAs();
		setPageText(TEXT_EDITOR_PAGE, editor.getTitle());
		// After Save As, the page label and this editor's input follow the text editor's new file.
		setInput(editor.getEditorInput());
	}

	public void gotoMarker(IMarker marker) {
		// Markers are shown in the text page, so that page is activated first.
		setActivePage(TEXT_EDITOR_PAGE);
		IDE.gotoMarker(getEditor(TEXT_EDITOR_PAGE), marker);
	}
	/**
	 * Checks that the input is an instance of <code>IFileEditorInput</code>
	 * and loads the settings from it.
	 */
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		// Inputs that are not workspace files are rejected before any state changes.
		if (!(editorInput instanceof IFileEditorInput)) {
			throw new PartInitException(ERROR_INVALID_INPUT);
		}
		IFile file = ((IFile) Platform.getAdapterManager().getAdapter(editorInput, IFile.class));
		// The extension is matched case-insensitively, so "x.ETP_DEPLOY_SETTINGS" selects online
		// mode. Any other extension keeps batch mode.
		if (file.getFileExtension().toLowerCase().equals("etp_deploy_settings")) {
			isBatch = false;
		}

		if (isBatch) {
			setPartName(BATCH_EDITOR_TITLE);
		} else {
			setPartName(ETP_EDITOR_TITLE);
		}
		
		// The store is bound to the file's OS path and loaded now, so the pages created in
		// createPages start from the file's current values.
		preferenceStore.setFilename(((IFileEditorInput)editorInput)	.getFile().getLocation().toOSString());
		try {
			preferenceStore.load();
		}
		catch (IOException e) {
			throw new PartInitException(e.toString());
		}
		// super.init runs last, after the input has been validated and the store loaded.
		super.init(site, editorInput);
	}

	public boolean isSaveAsAllowed() {
		return true;
	}
	
	/**
	 * This and the other container callbacks below are left empty.
	 */
	@Override
	public void updateButtons() {
		
	}

	@Override
	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}

	@Override
	public void updateMessage() {
	}

	@Override
	public void updateTitle() {
	}

	/**
	 * Closes this editor when its project is closed.
	 */
	public void resourceChanged(final IResourceChangeEvent event){
		// For a PRE_CLOSE event, getResource returns the project that is closing.
		IResource deltaResource = event.getResource();
		switch(event.getType()) {
			case IResourceChangeEvent.PRE_CLOSE:
				final IFileEditorInput editorInput = (IFileEditorInput)getEditorInput();
				final IWorkbenchPage page = getSite().getPage();
				final IProject project = editorInput.getFile().getProject();
				// Only a close of the project that owns this file closes the editor. The editor
				// closes without a save prompt, so unsaved changes are dropped; it closes on the UI
				// thread, as the event may come on another thread.
				if(project.equals(deltaResource)){
					getSite().getShell().getDisplay().asyncExec(new Runnable(){
						public void run(){
							page.closeEditor(page.findEditor(editorInput),false);
						}
					});
				}
				break;
		}
	}
	
}
