/*
 * Shows a modal table of candidate declaring programs, one row per project, program and path
 * triple, and blocks inside the constructor until a row is picked or the dialog is dismissed.
 * Picking a row stores its three columns in selSrc, selPrg and selPrj and closes the dialog. With
 * the checkbox ticked, it also saves them as a comma-joined workset preference, which
 * CobolCtrlMenu later offers. Column headers sort the rows in place, and Escape closes the dialog
 * with all three fields left empty.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class CobolSrcSelector {

	/**
	 * Built and run entirely within the constructor, and already disposed when the constructor
	 * returns.
	 */
	final Shell SrcSelectShell;
	public String selSrc = "";
	public String selPrj = "";
	public String selPrg = "";
	
	/**
	 * Preference key shared with CobolCtrlMenu; the value is written here as project,program,path.
	 */
	public static String COBOL_DEFN_LOOKUP_WORKSET ="COBOL_DEFN_LOOKUP_WORKSET";

	public CobolSrcSelector(ArrayList<String[]> solist)
	{
		super();
		
		SrcSelectShell = new Shell(Display.getDefault(),SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		int bgColor = SWT.COLOR_WHITE;
		Display display = Display.getDefault();
		Color color = display.getSystemColor(bgColor);
		// Centers the shell's default initial size on the primary monitor; the later
		// setSize(1000,300) keeps this top-left corner.
		Rectangle bounds = display.getPrimaryMonitor().getBounds(); 
		Rectangle rect = SrcSelectShell.getBounds();                 
		int x = bounds.x + (bounds.width - rect.width)/2;          
		int y = bounds.y + (bounds.height - rect.height)/2;       
		SrcSelectShell.setLocation(x, y);
		SrcSelectShell.setBackground(color);
		SrcSelectShell.setText("Declaring Program Selection:");

		final Table prgTable = new Table(SrcSelectShell, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.LEFT | SWT.FULL_SELECTION);
		FormLayout fl=new FormLayout();
		fl.marginWidth=4;
		fl.marginHeight=4;
  		SrcSelectShell.setLayout(fl);
  		
  		SrcSelectShell.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				SrcSelectShell.layout();		
			}
			});
  		
  		final Button bWork = new Button(SrcSelectShell,SWT.CHECK);
  		bWork.setText("[Use as Workset]");
  		bWork.setBackground(color);
  		
  		// The table fills the shell but stops 25 pixels above the bottom, leaving a strip where
  		// the checkbox sits 15 pixels above the bottom edge and 5 pixels from the left.
  		FormData fd=new FormData();
  	    fd.left=new FormAttachment(0,0);
  	    fd.right=new FormAttachment(100,-4);
  	    fd.top=new FormAttachment(0,0);
  	    fd.bottom=new FormAttachment(100,-25);
  	    prgTable.setLayoutData(fd);

  	    fd=new FormData();
  	    fd.left=new FormAttachment(0,5);
  	    fd.top=new FormAttachment(100,-15);
  	    bWork.setLayoutData(fd); 
  	    
  		SrcSelectShell.setSize(1000,300);
  		SrcSelectShell.open();

  	    prgTable.setHeaderVisible(true);
  	    prgTable.setLinesVisible(true);
  	    
  	    // Shared by all three headers. Clicking the current sort column flips the direction, and
  	    // clicking another column makes it the sort column, ascending; the header text picks the
  	    // cell index (Project 0, Program 1, Path 2).
  	    Listener tableListner = new Listener(){
  	    	public void handleEvent(Event e) {  	    		
  	    		TableItem[] items = prgTable.getItems();
  	    		Collator collator = Collator.getInstance(Locale. getDefault());
  	    		TableColumn col = prgTable.getSortColumn();
  	    		TableColumn currCol = (TableColumn) e.widget;
  	    		int dir = prgTable.getSortDirection();
  	    		if(col == currCol)
  	    			dir = dir ==  SWT.UP ? SWT.DOWN : SWT.UP;
  	    		else
  	    		{
  	    			prgTable.setSortColumn(currCol);
  	    			dir = SWT.UP;
  	    		}
  	    		
  	    		String value = currCol.getText();
  	    		int index = 0;
  	    		if(value.equalsIgnoreCase("Project"))	index = 0;
  	    		if(value.equalsIgnoreCase("Program"))	index = 1;
  	    		if(value.equalsIgnoreCase("Path"))		index = 2;  	    		
  	    		
  	    		// Insertion pass: each row i moves to the first earlier position j it should come
  	    		// before. TableItems cannot be moved, so the three texts are copied, the item is
  	    		// disposed, a new item is created at j, and items is fetched again because the
  	    		// indices shifted. Example, ascending on [B, A]: at i=1, A sorts below B at j=0
  	    		// and is recreated at 0, giving [A, B].
  	    		for(int i = 1; i < items.length; i++){
  	    			String v1 = items[i].getText(index);
  	    			for(int j = 0; j < i; j++){
  	    				String v2 = items[j].getText(index);
  	    				if(dir ==  SWT.UP)
  	    				{
  	    					if(collator.compare(v1, v2) < 0){
  	    						String[] values = { items[i].getText(0), items[i].getText(1), items[i].getText(2)};
  	    						items[i].dispose();
  	    						TableItem item = new TableItem(prgTable,SWT.NONE, j);
  	    						item.setText(values);
  	    						items = prgTable.getItems();
  	    						break;
  	    					}
  	    				}
  	    				else
  	    					if(collator.compare(v1, v2) > 0){
	    						String[] values = { items[i].getText(0), items[i].getText(1), items[i].getText(2)};
	    						items[i].dispose();
	    						TableItem item = new TableItem(prgTable,SWT.NONE, j);
	    						item.setText(values);
	    						items = prgTable.getItems();
	    						break;
	    					}
  	    			}
  	    		}
  	    		prgTable.setSortColumn(currCol);
  	    		prgTable.setSortDirection(dir);
  	    	}
  	    };
  	    
  	    TableColumn projCol = new TableColumn(prgTable, SWT.NONE);
  	    projCol.setText("Project");
  	    projCol.setWidth(100);  	    
  	    projCol.addListener(SWT.Selection, tableListner);
  	    // Only the header arrow is set; the rows keep their insertion order until a header is
  	    // clicked.
  	    prgTable.setSortColumn(projCol);
  	    prgTable.setSortDirection(SWT.DOWN);
  	    
  	    TableColumn progCol = new TableColumn(prgTable, SWT.NONE);
  	    progCol.setText("Program");
  	    progCol.setWidth(100);  	    
  	    progCol.addListener(SWT.Selection, tableListner);

  	    TableColumn pathCol = new TableColumn(prgTable, SWT.NONE);
  	    pathCol.setText("Path"); 
  	    pathCol.setWidth(700);  	    
  	    pathCol.addListener(SWT.Selection, tableListner);
  	    
  	    // Each row is inserted at index 0, so the table lists solist in reverse: [a, b, c] shows
  	    // c, b, a. Each array supplies column texts in project, program, path order.
  	    for(int i = 0; i < solist.size(); i++)
  	    {
  	    	TableItem item = new TableItem(prgTable,SWT.NONE, 0);
  	    	item.setText(solist.get(i));
  	    }

  	    SrcSelectShell.addListener (SWT.Traverse, new Listener () {
            @Override
            public void handleEvent (Event event) {
                switch (event.detail) {
                case SWT.TRAVERSE_ESCAPE:
                	// Escape closes without touching selSrc, selPrg or selPrj, so callers see
                	// empty strings.
                	SrcSelectShell.close();
                    event.detail = SWT.TRAVERSE_NONE;
                    event.doit = false;
                    break;
                }
            }
        });

  	    prgTable.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				// SWT.Selection fires on a click or a keyboard move, so any selection change takes
				// that row and closes the dialog at once.
				selSrc = prgTable.getSelection()[0].getText(2);
				selPrg = prgTable.getSelection()[0].getText(1);
				selPrj = prgTable.getSelection()[0].getText(0);  	
				// Saved as project,program,path; CobolCtrlMenu shows the first two parts and
				// returns the whole value through getWorkSet.
				if(bWork.getSelection())
				{
					IPreferenceStore ips = CobolPlugin.getDefault().getPreferenceStore();
					if(ips != null)
						ips.setValue(COBOL_DEFN_LOOKUP_WORKSET, selPrj + "," + selPrg + "," + selSrc);;
				}
				
				SrcSelectShell.close();				
			}
		});
  	    
  	    // Local event loop that keeps the constructor blocked until the shell is disposed, so the
  	    // caller reads the fields only after a choice or dismissal.
  	    while(!SrcSelectShell.isDisposed())
  	    	if (!Display.getDefault().readAndDispatch())
				Display.getDefault().sleep();  	    
	}
}
