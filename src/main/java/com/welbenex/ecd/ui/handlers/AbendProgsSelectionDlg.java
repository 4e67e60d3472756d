/*
 * Shows a modal, resizable checklist of strings with every box ticked at the start, and hands back
 * the ticked strings once the user confirms. The constructor builds the shell and all widgets, and
 * open() then runs the event loop until the shell is disposed. OK copies the ticked labels into
 * selectedItems in item order and closes only if at least one is ticked. Cancel and Escape set
 * cancelled so that open() returns null. Select All and Deselect All act on the same checkboxes
 * array, whose indexes line up with those of items.
 */
package com.welbenex.ecd.ui.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AbendProgsSelectionDlg {
    private Shell shell;
    private Button[] checkboxes;
    private ArrayList<String> items;
    private List<String> selectedItems = new ArrayList<>();
    private boolean cancelled = false;
    int prgCnt = 0;

    /**
     * items must be non-null because createContents sizes the checkbox array from it; a null title
     * falls back to a fixed caption.
     */
    public AbendProgsSelectionDlg(Shell parent, ArrayList<String> items, String title) {
        this.items = items;
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
        shell.setText(title != null ? title : "Select Items");
        shell.setLayout(new GridLayout(1, false));

        // The size is set before positioning because the centering below reads shell.getSize().
        shell.setSize(350, 450);

        if(parent != null) {
            // Centers the dialog over the parent: with the parent at x=100 and 800 wide and the
            // dialog 350 wide, x = 100 + (800-350)/2 = 325; a parent smaller than the dialog gives
            // an offset to the left of or above it.
            shell.setLocation(parent.getLocation().x + (parent.getSize().x - shell.getSize().x)/2,
                    parent.getLocation().y + (parent.getSize().y - shell.getSize().y)/2);
        }
		
        createContents();
    }

    private void createContents() {
        ScrolledComposite scrollComposite = new ScrolledComposite(shell, SWT.BORDER | SWT.V_SCROLL);
        scrollComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        scrollComposite.setExpandHorizontal(true);
        scrollComposite.setExpandVertical(true);

        Composite checkboxComposite = new Composite(scrollComposite, SWT.NONE);
        checkboxComposite.setLayout(new GridLayout(1, false));

        // checkboxes[i] always matches items.get(i); collectSelectedItems and setInitialSelections
        // rely on this index pairing.
        checkboxes = new Button[items.size()];
        for (int i = 0; i < items.size(); i++) {
            checkboxes[i] = new Button(checkboxComposite, SWT.CHECK);
            checkboxes[i].setText(items.get(i));
            checkboxes[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));            checkboxes[i].setSelection(true); // Set all checkboxes to selected by default
        }

        scrollComposite.setContent(checkboxComposite);
        // The minimum size is the checkbox column's natural size, so the vertical scroll bar
        // appears once the shell is shorter than the full list.
        scrollComposite.setMinSize(checkboxComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        
        // Holds Select All and, through its later creation, Deselect All; the two-column
        // equal-width grid puts them side by side in creation order.
        Composite leftButtonComposite = new Composite(shell, SWT.NONE);
        leftButtonComposite.setLayout(new GridLayout(2, true));
        leftButtonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        Button selectAllButton = new Button(leftButtonComposite, SWT.PUSH);
        selectAllButton.setText("Select All");
        selectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        Label separator = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        Composite buttonComposite = new Composite(shell, SWT.NONE);
        buttonComposite.setLayout(new GridLayout(2, true));
        buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        
        Button okButton = new Button(buttonComposite, SWT.PUSH);
        okButton.setText("OK");
        okButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                collectSelectedItems();
                // With nothing ticked the dialog stays open and selectedItems stays empty until a
                // later OK press.
                if(selectedItems.size() == 0) {
                    MessageDialog.openInformation(shell, "AbendAnalyser", "You need to select a program to load");
                    return;
                }
                shell.close();
            }
        });
        
        Button rightButton = new Button(leftButtonComposite, SWT.PUSH);
        rightButton.setText("Deselect All");
        rightButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Add action for the right button to deselect all checkboxes
        rightButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                for (Button checkbox : checkboxes) {
                    checkbox.setSelection(false);
                }
            }
        });

        selectAllButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	for (Button checkbox : checkboxes) {
            		checkbox.setSelection(true);
            	}
	        }
        });

        Button cancelButton = new Button(buttonComposite, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                cancelled = true;
                shell.close();
            }
        });
        
        // Enter presses OK, so the empty-selection check also applies to the keyboard.
        shell.setDefaultButton(okButton);
        // Escape is handled like Cancel; the flag must be set before close() because open() reads
        // it as soon as the shell is disposed.
        shell.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_ESCAPE) {
                cancelled = true;
                shell.close();
            }
        });
        
    }

    /**
     * Clears first so that repeated OK presses do not pile up duplicates.
     */
    private void collectSelectedItems() {
        selectedItems.clear();
        for (int i = 0; i < checkboxes.length; i++) {
            if (checkboxes[i].getSelection()) {
                selectedItems.add(items.get(i));
            }
        }
    }

    /**
     * Blocks the caller until the shell is disposed and returns a copy of the selection. Closing
     * through the title bar leaves cancelled false, so the result is whatever the last OK press
     * collected, possibly an empty list.
     */
    public List<String> open() {
        shell.open();
        Display display = shell.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return cancelled ? null : new ArrayList<>(selectedItems);
    }
    /**
     * Takes effect only if called before open(), since open() blocks; names are matched with
     * equals against the first equal item, names not in items are ignored, and boxes are only
     * ticked, never cleared.
     */
    public void setInitialSelections(String[] selectedItems) {
        if (selectedItems == null) {
            return;
        }

        for (String item : selectedItems) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(item)) {
                    checkboxes[i].setSelection(true);
                    break;
                }
            }
        }
    }
}
