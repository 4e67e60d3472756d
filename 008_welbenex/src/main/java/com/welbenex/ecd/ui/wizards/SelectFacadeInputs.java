/*
 * Builds a wizard page with two side-by-side lists. The left list holds variable names read from
 * the "wrk" and "lnk" lists under the "varsMap" key of the content map, and buttons move names to
 * the right list and reorder them there. createControl must run before getSelected, because it
 * fills the left list through getItemContent and creates listSelected. getItemContent also sets
 * isCobolView and fills cobol2JavaMap, and getSelected reads both. When "cobolView" is present,
 * names are shown in COBOL style and translated back to prefixed Java names on the way out;
 * otherwise the prefixed names are shown and returned as they are.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.util.SWTResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

@SuppressWarnings("unchecked")
public class SelectFacadeInputs  extends WizardPage {
	
	/**
	 * Shared wizard data; getItemContent reads "varsMap" and "cobolView" from it, so it must be
	 * non-null before createControl runs.
	 */
	private Map<String, Object> content;
	/**
	 * Right-hand list of chosen names; it stays null until createControl builds it, so getSelected
	 * cannot be used before then.
	 */
	private org.eclipse.swt.widgets.List listSelected;
	/**
	 * Maps each displayed COBOL-style name to its prefixed Java name; it is filled only in COBOL
	 * view and created lazily by its getter.
	 */
	private Map<String, String> cobol2JavaMap;
	/**
	 * Set as a side effect of getItemContent and read later by getSelected to decide whether names
	 * must be translated back.
	 */
	private boolean isCobolView = false;

	public SelectFacadeInputs(Map<String, Object> content) {
		super("selectFacadeInputs");
		setContent(content);
		// The page starts incomplete, so the wizard cannot move on until something has been added.
		setPageComplete(false);
		setTitle(CobolPlugin.getResourceString("SelectFacadeInputs.title")); 
		setDescription(CobolPlugin.getResourceString("SelectFacadeInputs.desc")); 
	}
	
	public void createControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout(6, false);
		container.setLayout(layout);
		
		// The grid has six columns, and these six empty labels fill the first row as spacing. The
		// next row then holds the source list, a spacer, the button group, a spacer, the selected
		// list and the reorder group.
		new Label(container, SWT.NONE);
		
		new Label(container, SWT.NONE);
		
		new Label(container, SWT.NONE);
		
		new Label(container, SWT.NONE);
		
		new Label(container, SWT.NONE);
		
		new Label(container, SWT.NONE);
		
		final org.eclipse.swt.widgets.List listSource = new org.eclipse.swt.widgets.List(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData shellData = new GridData( SWT.LEFT, SWT.CENTER, false, false,1,1 );
		shellData.heightHint = 278;
		shellData.widthHint = 202;
		listSource.setLayoutData(shellData);
		// Fills the source list from getItemContent, which also sets isCobolView and fills
		// cobol2JavaMap as it goes.
		listSource.setItems(this.getItemContent().toArray(new String[0]));

		
		new Label(container, SWT.NONE);
		
		Group compositeMoveButton = new Group(container, SWT.NONE);
		GridData gd_compositeMoveButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_compositeMoveButton.heightHint = 150;
		compositeMoveButton.setLayoutData(gd_compositeMoveButton);
		
		// No layout is set on the group, so these buttons are placed by the absolute bounds below,
		// stacked 34 pixels apart.
		Button btnAddAll = new Button(compositeMoveButton, SWT.NONE);
		String fontName = ".SF NS Text";
		btnAddAll.setFont(SWTResourceManager.getFont(fontName, 11, SWT.BOLD));
		btnAddAll.setBounds(0, 10, 94, 28);
		btnAddAll.setText(">>");

		Button btnAdd = new Button(compositeMoveButton, SWT.NONE);
		btnAdd.setFont(SWTResourceManager.getFont(fontName, 11, SWT.BOLD));
		btnAdd.setText(">");
		btnAdd.setBounds(0, 44, 94, 28);

		Button btnRemove = new Button(compositeMoveButton, SWT.NONE);
		btnRemove.setFont(SWTResourceManager.getFont(fontName, 11, SWT.BOLD));
		btnRemove.setText("<");
		btnRemove.setBounds(0, 78, 94, 28);
		
		Button btnRemoveAll = new Button(compositeMoveButton, SWT.NONE);
		btnRemoveAll.setFont(SWTResourceManager.getFont(fontName, 11, SWT.BOLD));
		btnRemoveAll.setText("<<");
		btnRemoveAll.setBounds(0, 112, 94, 28);
				
		new Label(container, SWT.NONE);
		
		listSelected = new org.eclipse.swt.widgets.List(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData shellData2 = new GridData( SWT.LEFT, SWT.CENTER, false, false,1,1 );
		shellData2.heightHint = 278;
		shellData2.widthHint = 202;
		listSelected.setLayoutData(shellData2);
		
		Group compositeMoveButtonRaw = new Group(container, SWT.NONE);
		GridData gd_compositeMoveButtonRaw = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_compositeMoveButtonRaw.heightHint = 78;
		gd_compositeMoveButtonRaw.widthHint = 52;
		compositeMoveButtonRaw.setLayoutData(gd_compositeMoveButtonRaw);
		
		Button btnMoveUp = new Button(compositeMoveButtonRaw, SWT.NONE);
		btnMoveUp.setFont(SWTResourceManager.getFont(fontName, 16, SWT.NORMAL));
		btnMoveUp.setText("^");
		btnMoveUp.setBounds(10, 10, 35, 30);
		
		Button btnMoveDown = new Button(compositeMoveButtonRaw, SWT.NONE);
		btnMoveDown.setFont(SWTResourceManager.getFont(fontName, 11, SWT.BOLD));
		btnMoveDown.setText("v");
		btnMoveDown.setBounds(10, 44, 35, 30);
		
		// Listeners
		btnAddAll.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				listSource.selectAll();			
				// Every item is read by index before any removal, because removing items shifts
				// the later indices; the items are appended to the end of the selected list.
				int[] selected = listSource.getSelectionIndices();
				for(int i:selected)
					listSelected.add(listSource.getItem(i));
				listSource.remove(selected);	
				// Adding marks the page complete, and updateButtons makes the wizard refresh its
				// button states to match.
				setPageComplete(true);
				getWizard().getContainer().updateButtons();

			}
		});


		btnAdd.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				int[] selected = listSource.getSelectionIndices();
				for(int i:selected)
					listSelected.add(listSource.getItem(i));
				listSource.remove(selected);
				setPageComplete(true);
				getWizard().getContainer().updateButtons();
			}
		});
		
		btnRemoveAll.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				listSelected.selectAll();			
				int[] selected = listSelected.getSelectionIndices();
				for(int i:selected) 
					listSource.add(listSelected.getItem(i));
				listSelected.remove(selected);	
				// Emptying the selected list always makes the page incomplete again.
				setPageComplete(false);
				getWizard().getContainer().updateButtons();
			}
		});
		
		btnRemove.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				int[] selected = listSelected.getSelectionIndices();
				for(int i:selected) 
					listSource.add(listSelected.getItem(i));
				listSelected.remove(selected);	
				// The page turns incomplete only when the last item leaves the right list; a
				// partial removal keeps it complete.
				if(listSelected.getItemCount() == 0) {
					setPageComplete(false);
					getWizard().getContainer().updateButtons();
				}
				
			}
		});
		
		btnMoveUp.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Swaps each selected item with the one above it, and an item already at index 0
				// stays put. With indices in increasing order, a block selected at 2 and 3 ends at
				// 1 and 2, and the item that was at 1 drops to 3.
				int[] selected = listSelected.getSelectionIndices();
				int[] newIndex = new int[listSelected.getSelectionCount()];
				int ni = 0;
				for(int i:selected) {
					if(i > 0) {
						String temp = listSelected.getItem(i - 1);
						newIndex[ni++] = i-1;
						listSelected.setItem(i - 1, listSelected.getItem(i));
						listSelected.setItem(i, new String(temp));
					}
				}
				// Reselects the moved items at their new positions, so repeated clicks keep moving
				// the same block.
				listSelected.setSelection(newIndex);
			}
		});
		
		btnMoveDown.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				int[] selected = listSelected.getSelectionIndices();
				int[] newIndex = new int[listSelected.getSelectionCount()];
				int itemCount = listSelected.getItemCount();
				// ni starts at the last slot and counts down, so the descending loop writes the
				// new indices in ascending order. With four items and 1 and 2 selected, 2 swaps
				// with 3 and stores 3 in slot 1; then 1 swaps with 2 and stores 2 in slot 0,
				// leaving the selection at 2 and 3.
				int ni = listSelected.getSelectionCount() - 1;
				List<Integer> list = new ArrayList<Integer>();
				for (int index : selected) {
				    list.add(index);
				}
				// move from the bottom up so that swaps do not overlap
				list.sort(Collections.reverseOrder());
				for(int i:list) {
					// The bottom item cannot move lower and is left in place.
					if(i < itemCount - 1) {
						String temp = listSelected.getItem(i + 1);
						newIndex[ni--] = i+1;
						listSelected.setItem(i + 1, listSelected.getItem(i));
						listSelected.setItem(i, new String(temp));
					}
				}
				listSelected.setSelection(newIndex);
			}
		});

		this.setControl(container);
	}
	
	/**
	 * @return the content
	 */
	public Map<String, Object> getContent() {
		return content;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(Map<String, Object> content) {
		this.content = content;
	}

	
	/**
	 * Builds the source entries, "wrk" names first and then "lnk" names, each only if its value is
	 * a List. A missing or non-Map "varsMap" falls back to an empty map, which gives an empty
	 * result.
	 */
	public List<String> getItemContent() {
		Object on = getContent().get("varsMap");
		Map<String, Object> varsMap = new HashMap<>();
		if (on instanceof Map<?, ?>) {
			varsMap = (Map<String, Object>) on;
		}
		Object w = varsMap.get("wrk");
		Object l = varsMap.get("lnk");
		int size = 0;
		if (w instanceof List<?>)
			size += ((List<String>)w).size();
		if (l instanceof List<?>)
			size += ((List<String>)l).size();
		List<String> workView = new ArrayList<>(size);
		// Any non-null "cobolView" value turns COBOL view on, and the flag is recomputed on every
		// call.
		isCobolView = (getContent().get("cobolView") != null); 
		if (isCobolView) {
			// show COBOL style names and remember the Java name behind each
			if (w instanceof List<?>)
				for (String s : (List<String>)w) {
					// Converts a Java name to COBOL form, so "cust_name_OF_rec" becomes "CUST-NAME
					// OF REC". "_OF_" must be replaced before the underscore pass, or it would
					// turn into "-OF-".
					String adaptedS = s.replaceAll("_OF_", " OF ").replaceAll("_", "-").toUpperCase();
					workView.add(adaptedS);
					// The key is the displayed text; if two Java names give the same COBOL text,
					// the later entry replaces the earlier one.
					getCobol2JavaMap().put(adaptedS, "wrk." + s);
				}
			if (l instanceof List<?>)
				for (String s : (List<String>)l) {
					String adaptedS = s.replaceAll("_OF_", " OF ").replaceAll("_", "-").toUpperCase();
					workView.add(adaptedS);
					getCobol2JavaMap().put(adaptedS, "lnk." + s);
				}
		} else {
			if (w instanceof List<?>)
				for (String s : (List<String>)w)
					workView.add("wrk." + s);
			if (l instanceof List<?>)
				for (String s : (List<String>)l)
					workView.add("lnk." + s);
		}
		return workView;
	}
	

	/**
	 * Returns the right list's items top to bottom in their current order. In COBOL view, each
	 * item is looked up in cobol2JavaMap to give back its "wrk." or "lnk." prefixed name.
	 */
	public List<String> getSelected() {
		// Arrays.asList wraps the item array in a fixed-size list, so in non-COBOL view the caller
		// gets a list it cannot grow or shrink.
		List<String> l = Arrays.asList(getListSelected().getItems());
		if (isCobolView) {
			List<String> n = new ArrayList<>(l.size());
			for (String s : l)
				n.add(getCobol2JavaMap().get(s));
			return n;
		} else
			return l;
	}
	
	org.eclipse.swt.widgets.List getListSelected() {
		return listSelected;
	}

	/**
	 * @return the cobol2JavaMap
	 */
	public Map<String, String> getCobol2JavaMap() {
		// Created on first use, so getItemContent can add entries without the constructor
		// preparing the map.
		if (cobol2JavaMap == null)
			setCobol2JavaMap(new HashMap<>());
		return cobol2JavaMap;
	}

	/**
	 * @param cobol2JavaMap the cobol2JavaMap to set
	 */
	public void setCobol2JavaMap(Map<String, String> cobol2JavaMap) {
		this.cobol2JavaMap = cobol2JavaMap;
	}

}
