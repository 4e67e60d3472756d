/*
 * Asks whether pending record edits should be saved and returns the answer as a bit set.
 * open(allowCancel) builds the shell, runs a local event loop until a button closes it, and
 * returns result. Each button ORs in YES, NO or CANCEL, and AUTO stays set if the auto-save box
 * was checked when the button was pressed. Callers test the answer with masks, for example
 * (open(true) & YES) != 0.
 */
package com.welbenex.ecd.internal.ui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether to save record changes.
 */
public class SaveRecDialog extends Dialog {

    /**
     * Distinct single-bit flags, so one answer can be combined with AUTO: YES | AUTO = 0x01 | 0x08
     * = 0x09.
     */
    public static int YES = 0x01;
    public static int NO = 0x02;
    public static int CANCEL = 0x04;
    public static int AUTO = 0x08;

    /**
     * Bit set built up by the handlers; it starts at 0 for a new dialog.
     */
    protected int result;
    protected Shell DlgShell;

    /**
     * Create the dialog.
     * 
     * @param parent
     *            - parent shell
     * @param style
     *            - dialog style
     */
    public SaveRecDialog(Shell parent, int style) {
        super(parent, style);
        setText("SWT Dialog");
    }

    /**
     * Open the dialog.
     * 
     * @param allowCancel
     *            - if true, present Cancel button
     * @return - dialog result
     */
    public int open(boolean allowCancel) {
        // Contents are created for each call, and the loop returns once a button handler closes
        // the shell.
        createContents(allowCancel);
        DlgShell.open();
        DlgShell.layout();
        Display display = getParent().getDisplay();
        while (!DlgShell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    /**
     * Create contents of the dialog.
     * 
     * @param allowCancel
     *            - allow a cancel operation
     */
    private void createContents(boolean allowCancel) {
        DlgShell = new Shell(getParent(), SWT.BORDER | SWT.TITLE | SWT.RESIZE);
        DlgShell.setSize(334, 169);
        DlgShell.setText("Common Record Editor");
        DlgShell.setLayout(new GridLayout(1, false));

        new Label(DlgShell, SWT.NONE);

        Label lblSaveRecordChanges = new Label(DlgShell, SWT.NONE);
        // The prompt mentions Cancel only when the Cancel button will be shown.
        if (allowCancel) {
            lblSaveRecordChanges.setText("Save record changes? Select Cancel to continue editing.");
        }
        else {
            lblSaveRecordChanges.setText("Save record changes?");
        }
        new Label(DlgShell, SWT.NONE);

        final Button btnAutoSave = new Button(DlgShell, SWT.CHECK);
        btnAutoSave.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Toggling sets or clears only the AUTO bit and leaves every other bit untouched:
                // checking the box turns 0 into 0x08, and unchecking it turns 0x08 back into 0.
                if (btnAutoSave.getSelection()) {
                    result = result | AUTO;
                }
                else {
                    result = result & (~AUTO);
                }
            }
        });

        btnAutoSave.setText("Auto save edits for current file");

        Composite composite = new Composite(DlgShell, SWT.NONE);
        // Eight-column row: four empty labels pad the left side, then come Yes, No, one more
        // spacer label and Cancel.
        composite.setLayout(new GridLayout(8, false));
        GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        gd_composite.heightHint = 36;
        gd_composite.widthHint = 65;
        composite.setLayoutData(gd_composite);

        new Label(composite, SWT.NONE);

        new Label(composite, SWT.NONE);

        new Label(composite, SWT.NONE);

        new Label(composite, SWT.NONE);

        Button yesButton = new Button(composite, SWT.NONE);

        yesButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Yes ORs in its bit rather than assigning it, so an AUTO bit set earlier
                // survives: with the box checked the result is 0x08 | 0x01 = 0x09.
                result = result | YES;
                DlgShell.close();
            }
        });
        yesButton.setText("Yes");

        Button noButton = new Button(composite, SWT.NONE);

        noButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // No, like Yes, keeps any AUTO bit: with the box checked the result is 0x0A.
                result = result | NO;
                DlgShell.close();
            }
        });
        noButton.setText("No");

        new Label(composite, SWT.NONE);

        Button cancelButton = new Button(composite, SWT.NONE);
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                result = result | CANCEL;
                DlgShell.close();
            }
        });
        cancelButton.setText("Cancel");
        // Without cancel the button is hidden rather than removed, so it still occupies its grid
        // cell and the row layout stays the same.
        if (!allowCancel) {
            cancelButton.setVisible(false);
        }

        // Centering the shell on the active shell, or on the parent shell if none is active
        Shell activeShell = Display.getCurrent().getActiveShell();
        // Centring example: for a 1000x800 active shell at (0, 0) and this 334x169 shell, x =
        // (1000 - 334) / 2 = 333 and y = (800 - 169) / 2 = 315.
        Rectangle projectionParentScreenBounds = (activeShell != null ? activeShell : getParent()).getBounds();
        Rectangle shellBounds = DlgShell.getBounds();

        int x = projectionParentScreenBounds.x +
                (projectionParentScreenBounds.width - shellBounds.width) / 2;
        int y = projectionParentScreenBounds.y +
                (projectionParentScreenBounds.height - shellBounds.height) / 2;

        DlgShell.setLocation(new Point(x, y));

    }

}
