/*
 * Runs a modal dialog in which the user builds a record key as an ordered list of
 * "[offset:length]" byte ranges. Source fields fill the left tree as a flat list, either from the
 * owning view's XFD tree or from the group and column elements of a chosen XML file. ">>" copies
 * only the bracketed range of each selected field into the right tree. There, rows can also be
 * typed in through a small inline editor, reordered, deleted and, for alternate keys, checked. The
 * constructor builds and fills everything, then OpenDialog blocks until OK or Cancel closes the
 * shell; getSelection and getDupsAllowed carry results only after it returns true.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPluginImages;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KeyBuilder {

	Shell keyBuilderShell;
	RecordEditorView _view;
	Tree XFDTree;
	Button okBttn;
	/**
	 * Set true by OK and false by Cancel; OpenDialog returns it once the shell is gone.
	 */
	boolean result = false;
	boolean _isPrimary = false;
	boolean _isComposite = false;
	/**
	 * Filled by OK with one entry per right-hand row in display order; non-primary entries get a
	 * leading Y or N from the row's checked state, e.g. "Y[0:8]".
	 */
	ArrayList<String> resultList = new ArrayList<String>();
	/**
	 * Created only in composite mode, so it may be read only when _isComposite is true.
	 */
	Button compDupBttn;
	/**
	 * Y or N from the composite checkbox, set only when OK is pressed in composite mode; otherwise
	 * it stays null.
	 */
	String compDupsAllowed;
	Tree fieldsTree;
	/**
	 * Looked up through Display.getCurrent() when the class loads, so the class must first be used
	 * on the UI thread, where a current display exists.
	 */
	static Color colorwidgetBackground = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
	static Color colorWhite = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	
	/**
	 * Pumps UI events until the shell is disposed, which happens when OK or Cancel closes it, then
	 * reports which button ended the dialog. Call it once, after the constructor.
	 */
	public boolean OpenDialog(){		
        keyBuilderShell.open();
        keyBuilderShell.layout();
        while (!keyBuilderShell.isDisposed()) {
            if (!Display.getDefault().readAndDispatch()) {
                Display.getDefault().sleep();
            }
        }
        return result;
    }
	
	/**
	 * Builds the whole dialog and preloads the left tree from the view. isPrimary gives a plain
	 * right tree, isComposite adds an Allow Duplicates checkbox, and otherwise each row gets its
	 * own checkbox. The current display needs an active shell, which serves as parent and as the
	 * frame for centering.
	 */
	public KeyBuilder(final RecordEditorView view, boolean isPrimary, boolean isComposite){
		this._view = view;
		this._isPrimary = isPrimary;
		this._isComposite = isComposite;
		keyBuilderShell = new Shell (Display.getCurrent().getActiveShell(), SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		keyBuilderShell.setLayout(new GridLayout(4, false));
		keyBuilderShell.setSize(790, 365);
		keyBuilderShell.setText("Key Builder");
		
		/**To display the key builder dialog at center of parent shell*/
		Rectangle parent = Display.getCurrent().getActiveShell().getBounds();
		Rectangle child = keyBuilderShell.getBounds();
		// Centres over the parent, e.g. parent x 100, width 1000 and dialog width 790 give 100 +
		// 105 = 205.
		int childX = parent.x + (parent.width - child.width)/2;
		int childY = parent.y + (parent.height - child.height)/2;
		keyBuilderShell.setLocation(new Point(childX,childY));
		
		// Widgets fill the 4-column grid in creation order; empty labels hold cells so each
		// control lands in its intended column.
		new Label(keyBuilderShell, SWT.NONE).setText("XFD Fields List:-[Offset:Length]");
		new Label(keyBuilderShell, SWT.NONE);
		
		//Displaying selected field 
		Composite comp = new Composite(keyBuilderShell, SWT.NONE);
		comp.setLayout(new RowLayout(SWT.HORIZONTAL));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		Label lbl = new Label(comp, SWT.NONE);
		// A fixed 60-pixel empty label that spaces the composite checkbox away from the heading.
		new Label(comp, SWT.NONE).setLayoutData(new RowData(60, -1));
		
		if(_isPrimary)
			lbl.setText("Primary Fields:-[Offset:Length]");
		else if(_isComposite) {
			lbl.setText("Composite Alternate Fields:-[Offset:Length]");
			compDupBttn = new Button(comp, SWT.CHECK);
			compDupBttn.setText("Allow Duplicates");
		}
		else
			lbl.setText("Alternate Fields:-[Allow Duplicates]  [Offset:Length]");
		
		// Fills the fourth cell of the first grid row, so row two starts with the left tree, then
		// >>, the right tree and move-up.
		new Label(keyBuilderShell, SWT.NONE);
		XFDTree = new Tree(keyBuilderShell, SWT.BORDER | SWT.MULTI);		
		XFDTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		
		Button addBttn = new Button(keyBuilderShell, SWT.NONE);
		addBttn.setToolTipText("Add selected fields");
		addBttn.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
		addBttn.setText(">>");
		
		// Only alternate mode, neither primary nor composite, gets checkboxes, whose state becomes
		// the Y/N prefix on OK.
		if(_isPrimary || _isComposite)
			fieldsTree = new Tree(keyBuilderShell, SWT.BORDER | SWT.MULTI);
		else
			fieldsTree = new Tree(keyBuilderShell, SWT.BORDER | SWT.MULTI | SWT.CHECK);

		fieldsTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		
		Menu treeMenu = new Menu(fieldsTree);
		fieldsTree.setMenu(treeMenu);

		MenuItem addMenuItem = new MenuItem(treeMenu, SWT.NONE);
		addMenuItem.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With exactly one row selected, the new row goes just after it, e.g. a selection
				// at index 2 inserts at 3; with none or several selected, it is appended at the
				// end.
				if(fieldsTree.getSelectionCount() == 0 || fieldsTree.getSelectionCount() > 1){
					addCustomField(-1);
					return;
				}
				
				addCustomField(fieldsTree.indexOf(fieldsTree.getSelection()[0]) + 1);
			}
		});		
		addMenuItem.setText("Add Custom Field...");
		
		MenuItem delMenuItem = new MenuItem (treeMenu, SWT.NONE);
		delMenuItem.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent e) {
				if(fieldsTree.getSelectionCount() == 0)
					return;

				TreeItem[] selectedItems = fieldsTree.getSelection();
				
				for(TreeItem item : selectedItems){
					item.dispose();
				}
				
				// After the selected rows are disposed, OK stays enabled only while at least one
				// row remains.
				fieldsTree.deselectAll();
				if(fieldsTree.getItemCount() == 0)
					okBttn.setEnabled(false);
				else
					okBttn.setEnabled(true);
			}
		});
		delMenuItem.setText("Delete");
		
		// The check and uncheck entries are added for composite and alternate keys, not for
		// primary keys.
		if(!_isPrimary){
			MenuItem checkMenuItem = new MenuItem (treeMenu, SWT.NONE);
			checkMenuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					for(TreeItem item : fieldsTree.getItems()){
						item.setChecked(true);
					}
				}
			});
			checkMenuItem.setText("Check all");
			
			MenuItem uncheckMenuItem = new MenuItem (treeMenu, SWT.NONE);
			uncheckMenuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					for(TreeItem item : fieldsTree.getItems()){
						item.setChecked(false);
					}
				}
			});
			uncheckMenuItem.setText("Uncheck all");
		}

		final Button upBttn = new  Button(keyBuilderShell, SWT.NONE);
		upBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(fieldsTree.getSelection().length > 0){
					// Selection indices are gathered and sorted because getSelection order need
					// not match row order; the ends of the sorted array bound the block.
					int[] _selIntArr = new int[fieldsTree.getSelectionCount()];
					int i = 0;
					for(TreeItem _treeItem : fieldsTree.getSelection()){
						_selIntArr[i] = fieldsTree.indexOf(_treeItem);
						i++;
					}

					Arrays.sort(_selIntArr);

					int _seltree_topindx = _selIntArr[0];
					int _seltree_bottomindx = _selIntArr[_selIntArr.length-1];

					// Moves a contiguous selection up by taking the row just above it and
					// reinserting it after the bottom of the selection. E.g. rows 2..4 selected:
					// row 1's text goes to index 5, then row 1 is disposed, so the selection ends
					// at 1..3. The text and the checked state are copied. A selection already
					// at the top does nothing.
					if(_seltree_topindx !=0){
						TreeItem _selTItem = fieldsTree.getItem(_seltree_topindx - 1);
						TreeItem _nTItem = new TreeItem(fieldsTree, 0, _seltree_bottomindx + 1);
						_nTItem.setText(_selTItem.getText());
						_nTItem.setChecked(_selTItem.getChecked());
						_selTItem.dispose();
					}
				}
			}
		});
				
		upBttn.setToolTipText("Move Item Up");
		upBttn.setImage(CobolPluginImages.MOVEUP.createImage());
		upBttn.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, true, 1, 1));
		
		
		addBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				if(XFDTree.getSelectionCount() == 0)
					return;
				
				int indxBegin, indxEnd;
				// Copies the text from the last '[' to the last ']' inclusive, e.g. "CUST-ID[0:8]"
				// appends "[0:8]". Names without both brackets are skipped, and repeats are not
				// filtered.
				for(TreeItem node : XFDTree.getSelection()){
					if((indxBegin = node.getText().lastIndexOf('[')) != -1){ 
						if((indxEnd = node.getText().lastIndexOf(']')) != -1){
							new TreeItem(fieldsTree, 0).setText(node.getText().substring(indxBegin, indxEnd+1));
						}
					}
				}
				if(XFDTree.getSelectionCount() > 0)
					okBttn.setEnabled(true);				
			}
		});
		
		
		Button addButton = new  Button(keyBuilderShell, SWT.NONE);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// addCustomField returns as soon as the editor opens, so this check sees the
				// selection from before the edit; pressing Enter in the editor enables OK itself.
				addCustomField(-1);
				if(fieldsTree.getSelectionCount() > 0)
					okBttn.setEnabled(true);
			}
		});
		addButton.setToolTipText("Add Custom Field...");
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		addButton.setImage(CobolPluginImages.ADD.createImage());
		
		Composite comp1 = new Composite(keyBuilderShell, SWT.NONE);
		RowLayout rowlt = new RowLayout(SWT.VERTICAL); 
		// Zero margins stack move-down and remove flush in the fourth column of the third grid
		// row.
		rowlt.marginTop = 0; rowlt.marginRight = 0; rowlt.marginLeft = 0; rowlt.marginBottom = 0;
		comp1.setLayout(rowlt);
		comp1.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		
		final Button downBttn = new  Button(comp1, SWT.NONE);
		downBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(fieldsTree.getSelection().length > 0){

					// Same index gathering as move up; the sorted ends bound the block.
					int[] _selIntArr = new int[fieldsTree.getSelectionCount()];
					int i = 0;
					for(TreeItem _treeItem : fieldsTree.getSelection()){
						_selIntArr[i] = fieldsTree.indexOf(_treeItem);
						i++;
					}

					Arrays.sort(_selIntArr);

					int _seltree_topindx = _selIntArr[0];
					int _seltree_bottomindx = _selIntArr[_selIntArr.length-1];

					// Mirror of move up: the row just below the selection is reinserted at the
					// selection's top index and then disposed. Its text and checked state are
					// carried. A selection already at the bottom does nothing.
					if(_seltree_bottomindx !=fieldsTree.getItemCount()-1){
						TreeItem _selTItem = fieldsTree.getItem(_seltree_bottomindx + 1);
						TreeItem _nTItem = new TreeItem(fieldsTree, 0, _seltree_topindx);
						_nTItem.setText(_selTItem.getText());
						_nTItem.setChecked(_selTItem.getChecked());
						_selTItem.dispose();
					}
				}
			}
		});
		
		downBttn.setImage(CobolPluginImages.MOVEDOWN.createImage());
		downBttn.setToolTipText("Move Item Down");
		
		// An empty label that leaves a gap between move-down and remove.
		new Label(comp1, SWT.NONE).setText("");
		Button delButton = new  Button(comp1, SWT.NONE);
		delButton.setImage(CobolPluginImages.SQLCONN_DEL.createImage());
		delButton.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent e) {
				if(fieldsTree.getSelectionCount() == 0)
					return;

				TreeItem[] selectedItems = fieldsTree.getSelection();
				
				for(TreeItem item : selectedItems){
					item.dispose();
				}
				
				fieldsTree.deselectAll();
				if(fieldsTree.getItemCount() == 0)
					okBttn.setEnabled(false);
				else
					okBttn.setEnabled(true);
			}
		});
		
		delButton.setToolTipText("Remove");
		
		fieldsTree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Move up and down stay enabled only for one contiguous block: sorted indices
				// 1,2,4 fail at 4 != 2+1 and disable both, while 1,2,3 keep them on. The moves
				// depend on this, since they carry one neighbour across the whole span.
				upBttn.setEnabled(true);
				downBttn.setEnabled(true);
				if(fieldsTree.getSelectionCount() == 0)
					return;
				int[] _selIntArr = new int[fieldsTree.getSelectionCount()];
				int i = 0;
				for(TreeItem _treeItem : fieldsTree.getSelection()){
					_selIntArr[i] = fieldsTree.indexOf(_treeItem);					
					i++;
				}

				Arrays.sort(_selIntArr);
				
				for(int indx =_selIntArr.length-1;indx>0; indx--) {
					if(indx!=0){
						if(_selIntArr[indx]!=_selIntArr[indx-1]+1){
							upBttn.setEnabled(false);
							downBttn.setEnabled(false);
							break;
						}
					}
				}
			}
		});
		
		//Input file Xfd
		Composite comp2 = new Composite(keyBuilderShell, SWT.NONE);
		comp2.setLayout(new RowLayout(SWT.HORIZONTAL));
		comp2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Button loadXFD = new Button(comp2, SWT.NONE);
		loadXFD.setToolTipText("Load XFD info of input file");
		loadXFD.setText("Load Input XFD");
		loadXFD.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Cleared first because loadInputXFD only appends.
				XFDTree.removeAll();
				loadInputXFD();
			}
		});
	
		//Browse button and listener action to open file dialog
		Button browseBttn = new Button(comp2, SWT.NONE);
		browseBttn.setToolTipText("Browse and load XFD file");
		browseBttn.setText("Browse...");
		browseBttn.addListener (SWT.MouseDown, new Listener () {
			public void handleEvent (Event e) {
				FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
		        fd.setText("Select XFD xml File");
		        fd.setFilterPath(null);
		        String[] filterExt = { "*.xml"};
		        fd.setFilterExtensions(filterExt);
		        String selected = fd.open();
		        // A cancelled file dialog returns null, and the left tree is cleared only after a
		        // file is chosen, so cancelling keeps the current list.
		        if(selected == null || selected.isEmpty())return;
		        XFDTree.removeAll();
				try {
					File file = new File(selected);
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();	
					// Do not resolve external entities from the chosen file
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(file);
					doc.getDocumentElement().normalize();
					Node firstNode;
					// Starting at the document's first child lets processChildNodes walk the
					// top-level siblings and everything beneath them.
					firstNode = doc.getFirstChild();
					processChildNodes(firstNode);
				} catch (Exception ex) {			
					// A parse or I/O failure is only printed, leaving the left tree with whatever
					// was added before the failure.
					ex.printStackTrace();
				}
			}
		});
		
		new Label(keyBuilderShell, SWT.NONE);
		
		Composite comp3 = new Composite(keyBuilderShell, SWT.NONE);
		comp3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		comp3.setLayout(new RowLayout(SWT.HORIZONTAL));
		Button cancelButton = new  Button(comp3, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				result = false;
				// Closing the active shell disposes it; when that shell is this dialog, the loop
				// in OpenDialog ends.
				Display.getDefault().getActiveShell().close();  
			}
		});
		cancelButton.setText("Cancel");
						
		okBttn = new  Button(comp3, SWT.NONE);
		okBttn.setText("OK");
		// OK starts disabled. It turns on when a row reaches the right tree through >> or the
		// editor, and turns off when deletion empties the tree.
		okBttn.setEnabled(false);
		okBttn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				result = true;
				// Entries follow right-tree order, so the move buttons set the order of the key
				// fields.
				for(TreeItem treeItem : fieldsTree.getItems()){
					if(isPrimary)
						resultList.add(treeItem.getText());
					else
						resultList.add((treeItem.getChecked()? "Y":"N") + treeItem.getText());
				}
				
				if(_isComposite)
					compDupsAllowed = (compDupBttn.getSelection() ? "Y":"N");	
				
				Display.getDefault().getActiveShell().close();
			}
		});
		
		new Label(keyBuilderShell, SWT.NONE);
		
		// Preloads the left tree from the view; Load Input XFD repeats this after clearing.
		loadInputXFD();		
	}
	
	public ArrayList<String> getSelection(){
		return this.resultList;
	}
	
	public String getDupsAllowed(){
		return compDupsAllowed;
	}
	
	private void loadInputXFD(){
		// Flattens the view's XFD tree depth-first. A bracketed parent is listed before its
		// children, each row is appended at the end, and items without both brackets are skipped
		// but still searched.
		for(TreeItem parentNode : _view.getXFDTree().getItems()){
			if(parentNode.getText().lastIndexOf('[') != -1){
				if(parentNode.getText().lastIndexOf(']') != -1){
					new TreeItem(XFDTree, 0).setText(parentNode.getText(0));
				}
			}
			if(parentNode.getItemCount() > 0)
				getChildItems(parentNode);
		}
	}
	
	/**
	 * Recursive step of loadInputXFD, applying the same bracket filter one level down.
	 */
	private void getChildItems(TreeItem parentNode){
		for(TreeItem childNode : parentNode.getItems()){
			if(childNode.getText().lastIndexOf('[') != -1){
				if(childNode.getText().lastIndexOf(']') != -1){
					new TreeItem(XFDTree, 0).setText(childNode.getText(0));
				}
			}
			if(childNode.getItemCount() > 0)
				getChildItems(childNode);
		}
	}
	
	/**
	 * Walks a sibling chain and, depth-first, each node's children. Every group or column element
	 * adds a row "name[offset:length]", e.g. name CUST, offset 0 and length 8 give "CUST[0:8]".
	 * Other nodes are not listed, but their children are still visited.
	 */
	void processChildNodes(Node node) {
		
		for (; node != null; node = node.getNextSibling()) {
			if(node.getNodeName().equals("group") || node.getNodeName().equals("column")){
					new TreeItem(XFDTree, 0).setText(((Element) node).getAttribute("name") + "[" + ((Element) node).getAttribute("offset") + ":" + ((Element) node).getAttribute("length") + "]");
			}
			if (node.hasChildNodes()) {
				Node firstNode;
				firstNode = node.getFirstChild();
				processChildNodes(firstNode);
			}				
		}
	}	
	
	/**
	 * Inserts a placeholder row at idx, or at the end when idx is -1, and opens a small borderless
	 * shell over it with digit-only Offset and Length fields. The method returns as soon as the
	 * editor opens; the traverse listener then rewrites the row on Enter or disposes it on Esc.
	 */
	private void addCustomField(int idx){
		final TreeItem itm;
		if(idx == -1)
			itm = new TreeItem(fieldsTree, 0);
		else
			itm = new TreeItem(fieldsTree, 0, idx);
		itm.setText("[0:1]");
		fieldsTree.showItem(itm);
		// The index is taken after showItem has scrolled, so the row's bounds below match what is
		// on screen.
		final int indx = fieldsTree.indexOf(itm);
		
		final Shell cellEditorShell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL);
		cellEditorShell.setBackground(colorwidgetBackground);
        cellEditorShell.setSize(300,18);
        Rectangle bounds = fieldsTree.getBounds();
        Point _loc = fieldsTree.toDisplay(bounds.x,bounds.y);
        // toDisplay of the tree's bounds minus those bounds gives the tree's top-left corner in
        // display coordinates; adding the row's y places the editor over the new row.
        _loc.x -= bounds.x;
        _loc.y -= bounds.y;
        _loc.y += fieldsTree.getItem(indx).getBounds().y;
        cellEditorShell.setLocation(_loc);
        GridLayout gridLayout = new GridLayout(5, false);
        gridLayout.verticalSpacing = 0;gridLayout.marginWidth = 0;gridLayout.marginHeight = 0;
        cellEditorShell.setLayout(gridLayout);
        
        Label label1 = new Label(cellEditorShell, SWT.NONE);
        label1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label1.setBackground(colorwidgetBackground);
        label1.setText("Offset:");
        
        // Accept only digits in the offset and length fields
        final Listener eventKeyEvent = new Listener() {

			// Rejects any typed or pasted text that contains a non-digit, dropping the whole
			// insertion. Deletions carry empty text and pass, so a field can be emptied.
			public void handleEvent(Event e) {
				String text = e.text;
				char[] chars = new char[text.length()];
				text.getChars(0, chars.length, chars, 0);
				boolean invalid = false;

				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						invalid = true;
						break;
					}
				}
				if (invalid) {
					e.doit = false;
					return;
				}
			}
        };
        
        final Text text1 = new Text(cellEditorShell, SWT.NONE);
		text1.setBackground(colorWhite);
		text1.setText("0");
		// Preselecting the default value lets the first keystroke replace it.
		text1.selectAll();
		GridData _gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		_gd.widthHint = 30;
		text1.setLayoutData(_gd);
		text1.addListener(SWT.Verify, eventKeyEvent);
		
        Label label2 = new Label(cellEditorShell, SWT.NONE);
        label2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label2.setBackground(colorwidgetBackground);
        label2.setText("Length:");
        
        final Text text2 = new Text(cellEditorShell, SWT.NONE);
		text2.setBackground(colorWhite);
		text2.setText("1");
		text2.selectAll();
		_gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		_gd.widthHint = 30;
		text2.setLayoutData(_gd);
		text2.addListener(SWT.Verify, eventKeyEvent);
		
		Label label3 = new Label(cellEditorShell, SWT.NONE);
        label3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        label3.setBackground(colorwidgetBackground);
        label3.setText(" ( <Esc>-Cancel / <Enter>-OK )");
        
		TraverseListener traverseListener = new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Esc removes the placeholder row entirely, so a cancelled edit leaves no trace in
				// the right tree.
				if(e.detail == SWT.TRAVERSE_ESCAPE){
					itm.dispose();
					cellEditorShell.close();
				}
				else if(e.detail == SWT.TRAVERSE_RETURN){
					// With offset 12 and length 4, Enter writes "[12:4]"; an emptied field gives
					// e.g. "[:4]". The row is then selected, so the check below enables OK.
					itm.setText("["+text1.getText()+":"+text2.getText()+"]");
					fieldsTree.showItem(itm);
					fieldsTree.setSelection(itm);
					cellEditorShell.close();
				}
				// Runs for every traversal, so Tab or other keys leave the editor open but can
				// still enable OK when rows are already selected.
				if(fieldsTree.getSelectionCount() > 0)
					okBttn.setEnabled(true);
			}
		};
		
		text1.addTraverseListener(traverseListener);
		text2.addTraverseListener(traverseListener);
        cellEditorShell.open();
	}
}
