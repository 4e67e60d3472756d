/*
 * Shows a modal list of workspace projects that carry either of two project natures and reports
 * whether the user picked one. open builds a fresh shell through createContents and runs the event
 * loop until OK, Cancel or a double-click closes it. getSelectedProject then returns the path text
 * of the last selected list entry, which is meaningful only when open returned true.
 */
package com.welbenex.ecd.internal.ui.dialogs;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for selecting an Elastic COBOL project from the workspace.
 */
public class ProjectSelectionDialog extends Dialog {

    /**
     * Set by the OK, Cancel and double-click handlers; it stays false when the shell is closed any
     * other way.
     */
    protected boolean result;
    protected Shell shlSelectElasticCobol;

    /**
     * Workspace path text of the selected project exactly as shown in the list. It is updated on
     * every selection change, set to an empty string when nothing is selected, and null before any
     * selection.
     */
    protected String selectedProject;

    public String getSelectedProject() {
        return selectedProject;
    }

    /**
     * Create the dialog.
     * 
     * @param parent
     *            - parent shell
     * @param style
     *            - dialog style
     */
    public ProjectSelectionDialog(Shell parent, int style) {
        super(parent, style);
        setText("Elastic COBOL Project Selection");
    }

    /**
     * Open the dialog.
     * 
     * @return true if a project was chosen, false if cancelled
     */
    public boolean open() {
        // The shell is rebuilt on every call, so each open lists the projects that exist at that
        // moment.
        createContents();
        shlSelectElasticCobol.open();
        shlSelectElasticCobol.layout();
        Display display = getParent().getDisplay();
        while (!shlSelectElasticCobol.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    /**
     * Create contents of the dialog.
     */
    private void createContents() {
        shlSelectElasticCobol = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.TITLE);
        shlSelectElasticCobol.setSize(450, 286);
        shlSelectElasticCobol.setText("Select a Elastic COBOL Project");
        // Centering the shell on the active shell, or on the parent shell when none is active
        Shell activeShell = Display.getCurrent().getActiveShell();
        // Centring example: for a 1000x800 active shell at (0, 0) and this 450x286 shell, x =
        // (1000 - 450) / 2 = 275 and y = (800 - 286) / 2 = 257.
        Rectangle projectionParentScreenBounds = (activeShell != null ? activeShell : getParent()).getBounds();
        Rectangle shellBounds = shlSelectElasticCobol.getBounds();

        int x = projectionParentScreenBounds.x +
                (projectionParentScreenBounds.width - shellBounds.width) / 2;
        int y = projectionParentScreenBounds.y +
                (projectionParentScreenBounds.height - shellBounds.height) / 2;

        shlSelectElasticCobol.setLocation(new Point(x, y));

        // Three-column grid: the list spans all three columns, three empty labels form a spacer
        // row, and the button row spans all three and is aligned right.
        GridLayout gl_shlSelectElasticCobol = new GridLayout(3, false);
        gl_shlSelectElasticCobol.verticalSpacing = 0;
        gl_shlSelectElasticCobol.marginWidth = 0;
        gl_shlSelectElasticCobol.horizontalSpacing = 0;
        gl_shlSelectElasticCobol.marginHeight = 0;
        shlSelectElasticCobol.setLayout(gl_shlSelectElasticCobol);

        final List selList = new List(shlSelectElasticCobol, SWT.BORDER | SWT.SINGLE);

        GridData gd_selList = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
        gd_selList.widthHint = 443;
        selList.setLayoutData(gd_selList);

        new Label(shlSelectElasticCobol, SWT.NONE);

        new Label(shlSelectElasticCobol, SWT.NONE);

        new Label(shlSelectElasticCobol, SWT.NONE);

        Composite composite = new Composite(shlSelectElasticCobol, SWT.NONE);
        composite.setLayout(new RowLayout(SWT.HORIZONTAL));
        composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 3, 1));

        final Button btnOk = new Button(composite, SWT.NONE);
        // OK starts disabled and is enabled only by the list's selection handler once an entry is
        // selected.
        btnOk.setEnabled(false);
        btnOk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                result = true;
                shlSelectElasticCobol.close();
            }
        });
        btnOk.setText("OK");

        Button cancelButton = new Button(composite, SWT.NONE);

        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                result = false;
                shlSelectElasticCobol.close();
            }
        });
        cancelButton.setText("Cancel");

        selList.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Nothing to do here
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // In a single-selection list an index of -1 means nothing is selected. The project
                // is then cleared and OK is disabled again.
                if (selList.getSelectionIndex() != -1) {
                    btnOk.setEnabled(true);
                    selectedProject = selList.getSelection()[0];
                }
                else {
                    btnOk.setEnabled(false);
                    selectedProject = "";
                }
            }
        });

        selList.addMouseListener(new MouseListener() {

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // A double-click on a selected entry accepts it like OK. The project name is not
                // read again here but comes from selectedProject as last set by the selection
                // handler.
                if (selList.getSelectionIndex() != -1) {
                    result = true;
                    shlSelectElasticCobol.close();
                }
            }

            @Override
            public void mouseDown(MouseEvent e) {
                // Nothing to do
            }

            @Override
            public void mouseUp(MouseEvent e) {
                // Nothing to do
            }

        });

        // Only projects that report one of the two nature IDs are listed. A project whose nature
        // check throws CoreException is silently skipped.
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (IProject project : projects) {
            try {

                if (project.hasNature("com.welbenex.ece.core.etpnature") ||
                        project.hasNature("com.welbenex.ecd.core.cobolnature")) {
                    // Entries use the OS-specific form of the project's full workspace path, which
                    // is what getSelectedProject later returns.
                    selList.add(project.getFullPath().toOSString());
                }
            }
            catch (CoreException e) {
                // NOOP
            }
        }

    }
}
