/*
 * Shows a wizard page that lists the projects checked on the preceding project-import page and
 * lets the user attach a workspace directory to each one, from which compiler and runtime settings
 * are to be taken. Each time the page is shown or hidden, setVisible rebuilds the two-column table
 * from that previous page. The mouse handler opens an in-cell editor with browse and clear buttons
 * on the location column, and the two buttons above the table fill or blank that column for every
 * row. verifyWkSp2Proj then turns each filled row into a settings path, checks that it exists, and
 * records it in the map that getProjectSettingsMap hands out.
 */
package com.welbenex.ecd.ui.wizards;

import java.io.File;
import java.util.HashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.wizards.datatransfer.WizardProjectsImportPage;
import org.eclipse.ui.internal.wizards.datatransfer.WizardProjectsImportPage.ProjectRecord;

public class CobolProjectSettingsPage extends WizardPage {

	static String TITLE = "Import Elastic COBOL Compiler/Runtime Settings";
	static String DESC = "Select workspace location/s to import Elastic COBOL Compiler/Runtime settings"
			+ "for Project/s";
	/**
	 * Column 0 holds the project name and column 1 the chosen workspace location; an empty column
	 * 1 means no settings are imported for that project.
	 */
	private Table importTable;
	private Text importFolderText;
	/**
	 * Set when an in-cell editor opens so that another click on the location column does not stack
	 * a second editor; the mouse handler clears it when a tested cell misses the click.
	 */
	private boolean editActive;
	/**
	 * Holds the current in-cell editor's text, browse and clear buttons; disposing it closes the
	 * editor.
	 */
	private Composite editorComposite;
	private WizardProjectsImportPage projectsImportPage;
	Label importFolderLabel;
	Button useImportFolderBttn;
	/**
	 * Maps project name to the verified settings directory path, and is filled only by
	 * verifyWkSp2Proj.
	 */
	HashMap<String,String> projSettingsMaps=new HashMap<String,String>();
	public CobolProjectSettingsPage(String pageName ) {
		super(pageName);		
		this.setTitle(TITLE);
		this.setDescription(DESC);
		projSettingsMaps.clear();
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Label lblType = new Label(container, SWT.WRAP);
		GridData gd_lblType = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
		gd_lblType.widthHint = 427;
		gd_lblType.heightHint = 46;
		lblType.setLayoutData(gd_lblType);
		lblType.setText("To import Elastic COBOL Compiler/Runtime settings for a project,"
				+ "use the table below to specify the WorkSpace location from where the settings should be copied. Leave blank for projects which do not require settings to be imported.");
		
		
		importFolderLabel = new Label(container, SWT.NONE);
		importFolderLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		importFolderLabel.setText("Project/s Import folder:");
		importFolderText = new Text(container, SWT.WRAP);
		// Read-only: its value is set only by setVisible, when projects are imported from a
		// directory.
		importFolderText.setEditable(false);
		GridData gd_importFolderText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_importFolderText.heightHint = 38;
		importFolderText.setLayoutData(gd_importFolderText);
		
		useImportFolderBttn = new Button(container, SWT.NONE);
		useImportFolderBttn.setToolTipText("Set WorkSpace location to the import folder for all projects");
		useImportFolderBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		useImportFolderBttn.setText("Use import folder as WorkSpace location for all project/s ");
		useImportFolderBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copies the import folder into column 1 of every row, overwriting any location
				// already chosen.
				TableItem[] items=importTable.getItems();
				for(TableItem Item:items){
					Item.setText(1, importFolderText.getText());
				}
			}
		});
		
		Button clearBttn = new Button(container, SWT.NONE);
		clearBttn.setText("Clear All");
		clearBttn.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		clearBttn.setToolTipText("Clear All WorkSpace locations");
		clearBttn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] items=importTable.getItems();
				for(TableItem Item:items){
					Item.setText(1, "");
				}
			}
		});
		
		importTable = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
		importTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		importTable.setHeaderVisible(true);
		importTable.setLinesVisible(true);
		
		TableColumn projTableColumn = new TableColumn(importTable, SWT.NONE);
		projTableColumn.setWidth(100);
		projTableColumn.setText("Project");
		
		TableColumn pathTableColumn = new TableColumn(importTable, SWT.NONE);
		pathTableColumn.setToolTipText("Import COBOL Settings from ");
		pathTableColumn.setWidth(536);
		pathTableColumn.setText("WorkSpace Location");
		
		// One editor is shared by all rows; setEditor attaches it to whichever cell was clicked.
		final TableEditor editor = new TableEditor(importTable);
		editor.horizontalAlignment=SWT.LEFT;
		editor.grabHorizontal=true;		
			
		importTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				
				// Only the primary mouse button opens or closes the editor.
				if (event.button != 1) return;
				Rectangle clientArea = importTable.getClientArea ();
				Point pt = new Point (event.x, event.y);
				// Scans rows from the first visible one downward, testing each cell's bounds
				// against the click point.
				int index = importTable.getTopIndex ();
				while (index < importTable.getItemCount ()) {
					boolean visible=false;
					final TableItem item = importTable.getItem(index);
					
					for (int i= 0; i < importTable.getColumnCount(); i++) {
						Rectangle rect =item.getBounds(i);
						
						if (rect.contains(pt)) {
							// only the workspace location column gets an inline editor
							if(i==1){
								// An editor is already open, so the click is ignored.
								if(editActive) return;
								editActive=true;
								editorComposite=new Composite(importTable,	SWT.NONE);
								GridLayout gl=new GridLayout(3,false);
								gl.marginWidth=0;
								gl.marginHeight=0;
								gl.horizontalSpacing=0;
								editorComposite.setLayout(gl);
								GridData gd=new GridData(SWT.LEFT, SWT.CENTER,true,true, 1, 1);
								
								
								editorComposite.setLayoutData(gd);
								
								final Text editorText = new Text(editorComposite,SWT.NONE);

								editorText.setText(item.getText(1));
								
								// The text only displays the current location; changes come
								// through the browse and clear buttons.
								editorText.setEnabled(false);
								GridData gd0=new GridData(SWT.LEFT,SWT.FILL,true,true,1,1);
								editorText.setLayoutData(gd0);
								
								final Button browseBttn=new Button(editorComposite, SWT.NONE);
								browseBttn.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true, 1, 1));
								browseBttn.setText("...");
								browseBttn.setToolTipText("Browse for WorkSpace Locations");
								final Button delBttn=new Button(editorComposite, SWT.NONE);
								delBttn.setText("Clear");
								GridData gd1=new GridData( SWT.RIGHT, SWT.FILL,false,true, 1, 1);
								gd1.heightHint=16;
								delBttn.setLayoutData(gd1);
								delBttn.setToolTipText("Clear WorkSpace location");	
								
						
								Listener EditorFocusLoss=new Listener(){

									@Override
									public void handleEvent(Event e) {
										switch(e.type){
									
										case SWT.FocusOut:

											// The editor stays open while the pointer rests on its
											// own buttons or composite, so clicking between them
											// does not close it; otherwise losing focus closes it
											// and leaves the row unchanged.
											if(e.display.getCursorControl()!=null&&(e.display.getCursorControl().equals(delBttn)||e.display.getCursorControl().equals(browseBttn)||e.display.getCursorControl().equals(editorComposite))) return;
											editorComposite.dispose();
											break;
										case SWT.Traverse:
											switch(e.detail){
											case SWT.TRAVERSE_ESCAPE:
												editorComposite.dispose();
												// Cancelling the traversal keeps Escape from being
												// handled further by the dialog, so it closes only
												// the in-cell editor.
												e.doit=false;
												return;
												
											// Shift+Tab from the browse button, the first control,
											// leaves the editor, so the editor is closed; from the
											// clear button it stays inside.
											case SWT.TRAVERSE_TAB_PREVIOUS:
												if(e.display.getFocusControl().equals(browseBttn))
													editorComposite.dispose();	
									
												
													return;
											// Tab from the clear button, the last control,
											// likewise leaves the editor and closes it.
											case SWT.TRAVERSE_TAB_NEXT:
												if(e.display.getFocusControl().equals(delBttn))
													editorComposite.dispose();	
												
											
										}
									}
								}};
								
								browseBttn.addListener(SWT.FocusOut, EditorFocusLoss);
								browseBttn.addListener(SWT.Traverse, EditorFocusLoss);
								delBttn.addListener(SWT.FocusOut, EditorFocusLoss);
								delBttn.addListener(SWT.Traverse, EditorFocusLoss);		
								delBttn.addSelectionListener(new SelectionAdapter(){
									public void widgetSelected(SelectionEvent e){
										// An empty location is skipped by verifyWkSp2Proj, so
										// clearing means no import for this project.
										item.setText(1,"");
										editorComposite.dispose();
									}
								});
								browseBttn.addSelectionListener(new SelectionAdapter(){							
									public void widgetSelected(SelectionEvent e){
									
									DirectoryDialog dirDialog=new DirectoryDialog(Display.getCurrent().getActiveShell(),SWT.OPEN);
									dirDialog.setText("Select WorkSpace location");
									dirDialog.setFilterPath(null);
									String path=dirDialog.open();
									// A cancelled dialog returns null, so the row keeps its old
									// location; the editor closes either way.
									if(path!=null&&!path.isEmpty())
										item.setText(1, path);
									editorComposite.dispose();
									}
								});
								// Focus starts on the browse button so that its FocusOut can close
								// the editor when the user clicks away.
								browseBttn.setFocus();
							editor.setEditor(editorComposite, item, i);								
							}
							// Any click inside a cell ends the scan, whether or not it opened an
							// editor.
							return;
						}
						
						// Each cell that misses the point closes any open editor, so clicking
						// another location cell first closes the old editor and can then open a
						// new one.
						if (editActive) {
							editActive=false;
							editorComposite.dispose();
						}
						// Rows are tested until one lies wholly outside the visible client area,
						// since no later row can have been clicked.
						if (!visible && rect.intersects (clientArea)) {
							visible = true;
						}	
					}
					if (!visible) return;
					index++;
				}
			}
		});
		
		setControl(container);
	}
	
	@Override
	public void setVisible(boolean visible) {
		// The rows are rebuilt on every call, both when showing and when hiding, so locations
		// entered earlier are discarded.
		importTable.removeAll();
		// The previous page is cast to the project-import page; each checked project becomes a row
		// with an empty location.
		projectsImportPage=(WizardProjectsImportPage)this.getPreviousPage();
		Object[] selectedProjArray=projectsImportPage.getProjectsList().getCheckedElements();
		for(Object Project :selectedProjArray){
			TableItem item = new TableItem(importTable, SWT.NONE);
			item.setText(((ProjectRecord)Project).getProjectName());
		}
		// The import-folder controls appear only when the previous page imports from a directory.
		if (projectsImportPage.getProjectFromDirectoryRadio().getSelection()) {
			importFolderLabel.setVisible(true);
			importFolderText.setVisible(true);
			useImportFolderBttn.setVisible(true);
			// Keeps the text of the first checked project's label between its first '(' and its
			// last separator; a label such as "proj (/home/ws/proj)" with a '/' separator yields
			// "/home/ws".
			String projectName=((ProjectRecord)selectedProjArray[0]).getProjectLabel();
			String parentDirName=projectName.substring(projectName.indexOf('(')+1,projectName.lastIndexOf(File.separator));
			importFolderText.setText(parentDirName);
		}
		else{
			importFolderLabel.setVisible(false);
			importFolderText.setVisible(false);
			useImportFolderBttn.setVisible(false);
		}
		super.setVisible(visible);
	}
	
	/**
	 * Returns false at the first filled row whose workspace has no settings directory for that
	 * project, after telling the user and selecting that row; rows with an empty location are
	 * skipped. The map is cleared first, so after a failure it holds only the rows checked before
	 * the failing one.
	 */
	public boolean verifyWkSp2Proj(){
		projSettingsMaps.clear();
		boolean rtnValue=true;
		for (TableItem Item:importTable.getItems()){
			if(!Item.getText(1).isEmpty()){
				// Builds
				// location/.metadata/.plugins/org.eclipse.core.resources/.projects/project/.indexes;
				// for location /ws and project p with a '/' separator, this gives
				// /ws/.metadata/.plugins/org.eclipse.core.resources/.projects/p/.indexes.
				StringBuffer buff=new StringBuffer();
				buff.append(Item.getText(1));
				buff.append(File.separatorChar);
				buff.append(".metadata");
				buff.append(File.separatorChar);
				buff.append(".plugins");
				buff.append(File.separatorChar);
				buff.append("org.eclipse.core.resources");
				buff.append(File.separatorChar);
				buff.append(".projects");
				buff.append(File.separatorChar);
				buff.append(Item.getText(0));
				buff.append(File.separatorChar);
				buff.append(".indexes");			
				File projSettingFile =new File(buff.toString());
				
				if(!projSettingFile.isDirectory()){
					MessageDialog.openInformation(null, "Project Settings LookUp",
							"Project ["+Item.getText(0)+"] does not belong to the workspace at location:\n"+Item.getText(1));
					importTable.showItem(Item);
					importTable.setSelection(Item);
					rtnValue=false;
					break;
				}
				else{
					projSettingsMaps.put(Item.getText(0), buff.toString());
				}
			}			
			
		}
		
		return rtnValue;
	}
	
	/**
	 * Returns the page's own map, so a later verifyWkSp2Proj call changes what callers already
	 * hold.
	 */
	public HashMap<String,String> getProjectSettingsMap(){
		return projSettingsMaps;
	}
	
}
