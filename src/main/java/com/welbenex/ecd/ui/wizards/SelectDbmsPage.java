/*
 * Builds the first wizard page, where the user checks one target DBMS from a list and sets options
 * that are pushed into a shared IGenerateHandler as each control changes. createControl fills a
 * check-list table from the content list, checks its first row and reports it to the handler, then
 * adds a VARCHAR option for every handler, a materialized-view option only for
 * GenerateVDBViewHandler and a key-column option only for GenerateDDLHandler, plus a table-name
 * override read back through getTableName. enableNext, set by the key-column option, decides
 * whether Next is offered and whether this page's completeness depends on the wizard's second
 * page.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.ui.handlers.GenerateDDLHandler;
import com.welbenex.ecd.ui.handlers.GenerateVDBViewHandler;
import com.welbenex.ecd.ui.handlers.IGenerateHandler;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * A page that allows the user to select the specific DBMS that the output
 * will be generated for.
 */
public class SelectDbmsPage extends WizardPage {
	
	private Button button;
	private Button matButton; // for setGenerateMaterialized() .. only be instantiated for GenerateVDBViewHandler class
	private Button keyButton;
	private CheckboxTableViewer checkboxTableViewer;
	private Table ckbTable;
	/**
	 * True only while key-column selection is on; read by canFlipToNextPage and isPageComplete.
	 */
	private boolean enableNext;
	private List<String> content;
	private List<String> selected;
	/**
	 * Row currently treated as the single checked DBMS, or null after the user unchecks it; the
	 * selection listener uses it to keep at most one row checked.
	 */
	private TableItem checkedItem = null;
	private IGenerateHandler handler;//related handler class instance: GenerateVDBViewHandler vs. GenerateDDLHandler 
		
	private Text txtTblNameTextbox; /** override table name text box **/
	
	/**
	 * Stores the handler and the DBMS names; no widgets exist until createControl runs.
	 */
	public SelectDbmsPage(String pageName, final IGenerateHandler handler, List<String> content) {
		super(pageName);
		setTitle(pageName);
		setHandler(handler);
		setContent(content);
	}

	@Override
	public void createControl(Composite parent) {	
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(6, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		checkboxTableViewer = CheckboxTableViewer.newCheckList(container, SWT.FULL_SELECTION|SWT.BORDER);
		checkboxTableViewer.getTable().setLinesVisible(true);
		setCkbTable(checkboxTableViewer.getTable());
		checkboxTableViewer.setContentProvider(new ArrayContentProvider());
		// Shows each element's toString in every column with no image, and keeps no listeners.
		checkboxTableViewer.setLabelProvider(new ITableLabelProvider(){

			@Override
			public void removeListener(ILabelProviderListener arg0) {	}

			@Override
			public boolean isLabelProperty(Object arg0, String arg1) {
				return false;
			}

			@Override
			public void dispose() {	}

			@Override
			public void addListener(ILabelProviderListener arg0) {	}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				return element.toString();
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
		checkboxTableViewer.setInput(getContent().toArray());
		
		//Set default value
		checkedItem = checkboxTableViewer.getTable().getItem(0);
		// Item 0 is read above, so content must hold at least one name; the first entry becomes
		// the default DBMS and is sent to the handler straight away.
		checkedItem.setChecked(true);
		handler.setDbms(checkedItem.getText());
		
		/* Add DBMS item selection event handler */
		getCkbTable().addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				// Emulates single selection: a toggled check box first unchecks the previous row.
				// Checking a new row makes it current and sends its text to the handler; clicking
				// the current row leaves nothing checked and checkedItem null, with the handler's
				// DBMS unchanged. For example, with the first row checked, checking a row whose
				// text is mysql unchecks the first row, passes mysql to setDbms and disables the
				// materialized-view box if it exists.
				if (event.detail == SWT.CHECK) {// a check box was toggled
					if(checkedItem!=null){
						checkedItem.setChecked(false);						
					}
					if(checkedItem!=(TableItem)event.item){
						checkedItem = (TableItem)event.item;
						handler.setDbms(checkedItem.getText());
						// For MySQL and MSSQL_SERVER, disable materialized view
						if(checkedItem.getText().equalsIgnoreCase("mysql")||checkedItem.getText().equalsIgnoreCase("mssql_server")) {
							if(matButton != null) matButton.setEnabled(false);
						} else {
							if(matButton != null) matButton.setEnabled(true);
						}
					} else {
						checkedItem = null;						
					}
				}
			}
		});
		button = new Button(container, SWT.CHECK);
		button.setText("Use VARCHAR for CHAR(PIC X)");
		GridData gl = new GridData(SWT.FILL, SWT.FILL, true, false);
		gl.horizontalSpan= 6;
		button.setLayoutData(gl);
		button.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Selection fires after the check box toggles, for mouse and keyboard alike, so
                // getSelection holds the new state, which the handler receives.
                if(!button.getSelection()) {
                    handler.setUseVarchar(false);
                } else {
                    handler.setUseVarchar(true);
                }
            }
        });
		// The materialized-view box is created only for this handler type, which is why the table
		// listener checks matButton for null.
		if (handler instanceof GenerateVDBViewHandler) {
			matButton = new Button(container, SWT.CHECK);
			matButton.setText("Generate materialized view");
			GridData gMatl = new GridData(SWT.FILL, SWT.FILL, true, false);
			gMatl.horizontalSpan= 6;
			matButton.setLayoutData(gMatl);
			// Reads the new state in the same way as the VARCHAR box.
			matButton.addListener(SWT.Selection, new Listener() {
	            public void handleEvent(Event event) {
	                if(!matButton.getSelection()) {
	                    ((GenerateVDBViewHandler)handler).setGenerateMaterialized(false);
	                } else {
	                    ((GenerateVDBViewHandler)handler).setGenerateMaterialized(true);
	                }
	            }
	        });
		}
		if (handler instanceof GenerateDDLHandler) {
			keyButton = new Button(container, SWT.CHECK);
			keyButton.setText("Select key columns");
			GridData gMatl = new GridData(SWT.FILL, SWT.FILL, true, false);
			gMatl.horizontalSpan= 6;
			keyButton.setLayoutData(gMatl);
			keyButton.addListener(SWT.Selection, new Listener() {
	            public void handleEvent(Event event) {
	                // The box is now unchecked, so key selection is being turned off. With no
	                // second page needed, this page is complete and Finish is allowed. Turning it
	                // on requires page two, and updateButtons refreshes Next and Finish.
	                if(!keyButton.getSelection()) {
	                    ((GenerateDDLHandler)handler).setSelectingKeyColumns(false);
	                    enableNext = false;
	                    setPageComplete(true);
	                    getWizard().getContainer().updateButtons();
	                } else {
	                    ((GenerateDDLHandler)handler).setSelectingKeyColumns(true);
	                    enableNext = true;
	                    setPageComplete(false);
	                    getWizard().getContainer().updateButtons();
	                }
	            }
	        });
		}

		// The label takes one of the six grid columns and the text box spans the other five,
		// keeping both on one row.
		Label lblTblName = new Label(container, SWT.NONE);
		lblTblName.setText("Override XFD Table Name: "); 
		txtTblNameTextbox = new Text(container, SWT.SINGLE|SWT.BORDER);
		txtTblNameTextbox.setToolTipText("Key in table name to use instead of name taken from $XFD");
		
		GridData tnGd = new GridData(SWT.FILL, SWT.FILL, true, false);
		tnGd.horizontalSpan = 5;
		txtTblNameTextbox.setLayoutData(tnGd);
		
		setControl(container);
	}
	
	/**
	 * Always returns the wizard's second page, so the wizard must hold at least two pages; whether
	 * Next can be used is decided by canFlipToNextPage.
	 */
	@Override
	public IWizardPage getNextPage() {
		return getWizard().getPages()[1];
	}
	
	@Override
	public boolean canFlipToNextPage() {
	      return enableNext;
	}

	/**
	 * The result is computed from enableNext and page two rather than from the value given to
	 * setPageComplete: without key selection the page is always complete, and with it completion
	 * follows page two. For example, with the key box checked and page two incomplete, this
	 * returns false.
	 */
	@Override
	public boolean isPageComplete() {
		IWizardPage[] pages= getWizard().getPages();
		if (!enableNext) {
			return true;
		} else if (enableNext && pages[1].isPageComplete()){ 
			return true;
		} else {
			return false;
		}
	}

	public List<String> getContent() {
		return content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}

	public TableItem getCheckedItem() {
		return checkedItem;
	}

	private Table getCkbTable() {
		return ckbTable;
	}

	private void setCkbTable(Table ckbTable) {
		this.ckbTable = ckbTable;
	}

	public IGenerateHandler getHandler() {
		return handler;
	}

	public void setHandler(IGenerateHandler handler) {
		this.handler = handler;
	}

	public List<String> getSelected() {
		return selected;
	}

	public void setSelected(List<String> selected) {
		this.selected = selected;
	}

	private Text getTxtTblNameTextbox() {
		return txtTblNameTextbox;
	}

	private void setTxtTblNameTextbox(Text txtTblNameTextbox) {
		this.txtTblNameTextbox = txtTblNameTextbox;
	}
	/**
	 * Returns the trimmed override text, or null when the box is blank or has not yet been built
	 * by createControl.
	 */
	public String getTableName(){
		String s = null;
		if (getTxtTblNameTextbox() != null) {
			s = getTxtTblNameTextbox().getText().trim();
			if (s.length()>0) {
				return s;
			}
		}
		return null;
	}

}
