/*
 * Runs a modal SWT dialog that returns a folder name, which the user types into a field, picks
 * with the native directory browser, or chooses from an optional list of preset entries. Callers
 * may call setDefaultSelections before open, and then the entry field is a combo whose display
 * texts map by index to substitute values. open builds the shell, wires one shared listener to the
 * Browse, OK and Cancel buttons, and spins the event loop until the shell is disposed. It then
 * returns whatever the listener stored in result. Button and message texts come from the plug-in
 * resource bundle under keys with the DirectoryDialog prefix.
 */
package com.welbenex.ecd.internal.ui.dialogs;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Provides a dialog for obtaining the name of a folder, either typed in,
 * browsed for, or picked from a list of default selections.
 * 
 */

public class DirectoryDialog extends Dialog {

    /**
     * Key prefix for the resource strings below; each key is looked up through
     * CobolPlugin.getResourceString when the dialog is built.
     */
    private static final String PREFIX = "DirectoryDialog";
    private static final String CHOOSE_FOLDER_DIALOG_MSG = PREFIX + ".choose_folder_dialog_msg";

    private static final String BROWSE_BUTTON_LABEL = PREFIX + ".browse_button_label";
    private static final String BROWSE_BUTTON_TOOLTIP = PREFIX + ".browse_button_tooltip";
    private static final String OK_BUTTON_LABEL = PREFIX + ".ok_button_label";
    private static final String CANCEL_BUTTON_LABEL = PREFIX + ".cancel_button_label";

    /**
     * Value handed back by open: the field text, a preset value, or null after Cancel or after the
     * window is closed without OK.
     */
    private Object result;
    /**
     * Parallel lists: the text at index i is shown in the combo, and the value at the same index
     * is returned when that exact text is confirmed. A null text list selects a plain Text field
     * instead of a combo.
     */
    private Vector<String> defaultSelectionsText, defaultSelectionsValues;
    /**
     * Either a Text or a Combo, depending on whether a default text list was set; it is reset to
     * null after the event loop ends.
     */
    private Control textField;

    /**
     * Constructs a directory dialog using the parent shell and a style value
     * describing its behavior and appearance.
     */
    public DirectoryDialog(Shell parent, int style) {
        super(parent, style);
    }

    /**
     * Constructs a directory dialog using the parent shell.
     */
    public DirectoryDialog(Shell parent) {
        this(parent, SWT.PRIMARY_MODAL);
    }

    /**
     * Sets the selection entries for the combo box.
     * 
     * @param text
     *            - text displayed for selection
     * @param values
     *            - values that substitute for text if selected
     */
    public void setDefaultSelections(Vector<String> text, Vector<String> values) {
        // The vectors are stored as given and read only during open, so they must be set before
        // open is called. The values list needs at least as many entries as the text list, because
        // the index of a matched text is used to read it.
        defaultSelectionsText = text;
        defaultSelectionsValues = values;
    }

    /**
     * Opens the native folder chooser with the resource-bundle message and returns the chosen
     * path, or null when the user cancels or the path is blank after trimming.
     */
    private String chooseSystemDirectory(Shell parent) {
        org.eclipse.swt.widgets.DirectoryDialog fd = null;
        fd = new org.eclipse.swt.widgets.DirectoryDialog(parent, SWT.APPLICATION_MODAL);

        fd.setMessage(CobolPlugin.getResourceString(CHOOSE_FOLDER_DIALOG_MSG));

        String selectedDirectory = fd.open();
        if ((selectedDirectory == null) || (selectedDirectory.trim().length() == 0))
            return null;
        return selectedDirectory;
    }

    /**
     * Places the shell so that its centre meets the parent's centre. For an 800x600 parent at
     * (100, 50) and a 400x140 dialog, the location is (100 + 400 - 200, 50 + 300 - 70) = (300,
     * 280).
     */
    private void centerWindow(Shell shell, Shell parent) {
        Point shellSize = parent.getSize();
        int shellWidth = shellSize.x / 2;
        int shellHeight = shellSize.y / 2;
        Point dlgSize = shell.getSize();
        int dlgWidth = dlgSize.x / 2;
        int dlgHeight = dlgSize.y / 2;
        Point p = parent.getLocation();
        shell.setLocation(p.x + (shellWidth - dlgWidth), p.y + (shellHeight - dlgHeight));
    }

    /**
     * Makes this dialog visible.
     * 
     * @return object - the entered folder name or the value of the chosen
     *         default selection, or null if cancelled
     */
    public Object open() {

        final Shell parent = getParent();
        // Application-modal and resizable; the new shell is owned by the parent shell.
        final Shell dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
        // The size must be set before centring, because centerWindow reads the shell's current
        // size.
        dialogShell.setSize(400, 140);
        // To center this on the parent shell.
        centerWindow(dialogShell, parent);
        dialogShell.setText(getText());

        GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 1;
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 10;
        dialogShell.setLayout(gridLayout);
        GridData shellGridData = new GridData();
        shellGridData.verticalAlignment = GridData.FILL;
        shellGridData.horizontalAlignment = GridData.FILL;
        dialogShell.setLayoutData(shellGridData);

        // First row: the entry field and the Browse button sit side by side in a two-column grid
        // with no margins of its own.
        Composite composite1 = new Composite(dialogShell, SWT.NONE);
        GridLayout composite1GridLayout = new GridLayout();
        composite1GridLayout.numColumns = 2;
        composite1GridLayout.horizontalSpacing = 10;
        composite1GridLayout.marginWidth = 0;
        composite1GridLayout.marginHeight = 0;
        composite1.setLayout(composite1GridLayout);

        GridData composite1GridData = new GridData();
        composite1GridData.verticalAlignment = GridData.CENTER;
        composite1GridData.horizontalAlignment = GridData.FILL;
        composite1.setLayoutData(composite1GridData);

        // With no default text list the field is a free-form Text. Otherwise an editable drop-down
        // Combo lets the user either type a path or pick a preset label.
        if (defaultSelectionsText == null) {
            textField = new Text(composite1, SWT.BORDER | SWT.SINGLE);
        }
        else {
            textField = new Combo(composite1, SWT.BORDER | SWT.DROP_DOWN);
            String[] selections = new String[defaultSelectionsText.size()];
            ((Combo) textField).setItems(defaultSelectionsText.toArray(selections));
        }
        // Preferred size with no width or height hint. A field wider than 100 pixels widens the
        // dialog to 500 pixels so that the field and the button both fit.
        Point size = textField.computeSize(-1, -1);
        if (size.x > 100) {
            dialogShell.setSize(500, 140);
        }
        GridData textFieldLayoutData = new GridData();
        textFieldLayoutData.grabExcessHorizontalSpace = true;

        textFieldLayoutData.verticalAlignment = GridData.CENTER;
        textFieldLayoutData.horizontalAlignment = GridData.FILL;
        textField.setLayoutData(textFieldLayoutData);

        // The Browse button keeps its natural width and does not grab extra space, so the entry
        // field absorbs any added width.
        final Button browseButton = new Button(composite1, SWT.PUSH);
        browseButton.setText(CobolPlugin.getResourceString(BROWSE_BUTTON_LABEL));
        browseButton.setToolTipText(CobolPlugin.getResourceString(BROWSE_BUTTON_TOOLTIP));
        GridData browseButtonGridData = new GridData();
        browseButtonGridData.grabExcessHorizontalSpace = false;
        browseButtonGridData.verticalAlignment = GridData.CENTER;
        browseButtonGridData.horizontalAlignment = GridData.BEGINNING;
        browseButton.setLayoutData(browseButtonGridData);

        // Second row: an expanding empty composite on the left pushes the OK and Cancel pair
        // toward the right edge.
        Composite buttonComposite = new Composite(dialogShell, SWT.NONE);
        GridLayout buttonCompositeLayout = new GridLayout();
        buttonCompositeLayout.numColumns = 2;
        buttonCompositeLayout.marginWidth = 0;
        buttonCompositeLayout.marginHeight = 0;
        buttonComposite.setLayout(buttonCompositeLayout);
        GridData buttonCompositeGridData = new GridData();
        buttonCompositeGridData.grabExcessHorizontalSpace = true;
        buttonCompositeGridData.verticalAlignment = GridData.FILL;
        buttonCompositeGridData.horizontalAlignment = GridData.FILL;
        buttonComposite.setLayoutData(buttonCompositeGridData);

        Composite spaceComposite = new Composite(buttonComposite, SWT.NONE);

        GridData spaceCompositeGridData = new GridData();
        spaceCompositeGridData.grabExcessHorizontalSpace = true;
        spaceCompositeGridData.verticalAlignment = GridData.CENTER;
        spaceCompositeGridData.horizontalAlignment = GridData.FILL;
        spaceComposite.setLayoutData(spaceCompositeGridData);

        // Nested two-column grid that holds the OK and Cancel buttons eight pixels apart, each
        // filling its cell.
        Composite buttons2Composite = new Composite(buttonComposite, SWT.NONE);
        GridLayout buttons2CompositeLayout = new GridLayout();
        buttons2CompositeLayout.numColumns = 2;
        buttons2CompositeLayout.horizontalSpacing = 8;
        buttons2CompositeLayout.marginWidth = 0;
        buttons2CompositeLayout.marginHeight = 0;
        buttons2Composite.setLayout(buttons2CompositeLayout);
        GridData buttons2CompositeGridData = new GridData();
        buttons2CompositeGridData.grabExcessHorizontalSpace = true;
        buttons2CompositeGridData.verticalAlignment = GridData.CENTER;
        buttons2CompositeGridData.horizontalAlignment = GridData.FILL;
        buttons2Composite.setLayoutData(buttons2CompositeGridData);

        final Button okButton = new Button(buttons2Composite, SWT.PUSH);
        okButton.setText(CobolPlugin.getResourceString(OK_BUTTON_LABEL));
        GridData okButtonGridData = new GridData();
        okButtonGridData.grabExcessHorizontalSpace = true;
        okButtonGridData.verticalAlignment = GridData.CENTER;
        okButtonGridData.horizontalAlignment = GridData.FILL;
        okButton.setLayoutData(okButtonGridData);

        final Button cancelButton = new Button(buttons2Composite, SWT.PUSH);
        cancelButton.setText(CobolPlugin.getResourceString(CANCEL_BUTTON_LABEL));
        GridData cancelButtonGridData = new GridData();
        cancelButtonGridData.grabExcessHorizontalSpace = true;
        cancelButtonGridData.verticalAlignment = GridData.CENTER;
        cancelButtonGridData.horizontalAlignment = GridData.FILL;
        cancelButton.setLayoutData(cancelButtonGridData);

        // One listener serves all three buttons and branches on the event's source widget.
        SelectionListener submitListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent se) {
                Widget source = se.widget;

                if (source == browseButton) {
                    // A cancelled or blank browse leaves the field unchanged. Otherwise the chosen
                    // path replaces the text in either kind of field.
                    String selectedDirectory = chooseSystemDirectory(browseButton.getShell());
                    if ((selectedDirectory == null) || (selectedDirectory.trim().length() == 0))
                    {
                        return;
                    }
                    if (textField instanceof Text) {
                        ((Text) textField).setText(selectedDirectory);
                    }
                    else {
                        ((Combo) textField).setText(selectedDirectory);
                    }
                }
                else if (source == okButton) {
                    // The dispose checks guard against a second OK event arriving after the shell
                    // is already gone.
                    if ((dialogShell != null) && !dialogShell.isDisposed()) {
                        if ((textField != null) && !textField.isDisposed()) {
                            if (textField instanceof Text) {
                                // A Text field returns its contents verbatim, including an empty
                                // string.
                                result = ((Text) textField).getText();
                            }
                            else {
                                String text = ((Combo) textField).getText();
                                // Typed text that exactly matches a preset label is replaced by
                                // the value at the same index, and any other text is returned as
                                // is. With texts ["Workspace"] and values ["/ws"], choosing
                                // Workspace returns "/ws", while a hand-typed "/tmp" returns
                                // "/tmp".
                                int index = defaultSelectionsText.indexOf(text);
                                if (index < 0) {
                                    result = text;
                                }
                                else {
                                    result = defaultSelectionsValues.elementAt(index);
                                }
                            }
                        }
                        // Listeners are detached before disposal, and disposing the shell is what
                        // ends the event loop in open.
                        browseButton.removeSelectionListener(this);
                        okButton.removeSelectionListener(this);
                        cancelButton.removeSelectionListener(this);
                        dialogShell.dispose();
                    }
                }
                else if (source == cancelButton) {
                    // Cancel clears result so that open returns null.
                    result = null;
                    if ((dialogShell != null) && !dialogShell.isDisposed()) {
                        browseButton.removeSelectionListener(this);
                        okButton.removeSelectionListener(this);
                        cancelButton.removeSelectionListener(this);
                        dialogShell.dispose();
                    }
                }
            }
        };

        browseButton.addSelectionListener(submitListener);
        okButton.addSelectionListener(submitListener);
        cancelButton.addSelectionListener(submitListener);

        // Cleared before the loop so that closing the window through its title bar, which no
        // listener handles, also yields null, and no value from an earlier open is returned.
        result = null;

        dialogShell.open();

        // Local event loop: open blocks here until the shell is disposed by OK, by Cancel or by
        // closing the window.
        Display d = parent.getDisplay();
        while (!dialogShell.isDisposed()) {
            if (!d.readAndDispatch()) d.sleep();
        }
        // Drops the reference to the disposed widget once the dialog has finished.
        textField = null;
        return result;
    }
}
