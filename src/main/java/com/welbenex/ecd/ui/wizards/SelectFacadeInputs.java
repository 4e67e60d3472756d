/*
 * Lets the user pick variables from a source list into an ordered selected list, then reads that
 * selection back through getSelected. The constructor stores the shared content map, and
 * createControl fills the source list from its "varsMap" entry via getItemContent, so content must
 * be set before the control is built. Four transfer buttons move entries between the two SWT
 * lists, setting the page-complete flag when entries are added and clearing it once the selected
 * list is empty. Two reorder buttons shift selected rows within the selected list, and the order
 * left there is the order getSelected returns.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.util.SWTResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
import org.eclipse.swt.widgets.List;

public class SelectFacadeInputs extends WizardPage {
    /**
     * Shared wizard data; only its "varsMap" entry is read here, and it must be non-null by the
     * time createControl runs because getItemContent dereferences it.
     */
    private Map<String, Object> content;
    /**
     * Held as a field, unlike the source list, because getSelected reads it after createControl;
     * it stays null until createControl has run.
     */
    private List listSelected;

    public SelectFacadeInputs(Map<String, Object> c ) {
        super("selectFacadeInputs");
        setContent(c);
        // The page stays incomplete until a transfer button puts entries into the selected list.
        setPageComplete(false);
        setTitle(CobolPlugin.getResourceString("SelectFacadeInputs.title"));
        setDescription(CobolPlugin.getResourceString("SelectFacadeInputs.desc"));
    }

    @Override
    public void createControl(Composite parent) {
        final Composite container = new Composite(parent, SWT.NONE);

        // One row of six blank labels acts as a spacer; the next row holds source list, gap,
        // transfer group, gap, selected list and reorder group.
        GridLayout gl_container = new GridLayout(6, false);
        container.setLayout(gl_container);

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        // Source variables list
        final List listSource = new List(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gd_listSource = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_listSource.heightHint = 278;
        gd_listSource.widthHint = 202;
        listSource.setLayoutData(gd_listSource);
        // Items come from getItemContent, so every "wrk." entry precedes every "lnk." entry.
        listSource.setItems(getItemContent().toArray(new String[]{}));

        new Label(container, SWT.NONE);

        Group group_1 = new Group(container, SWT.NONE);
        GridData gd_group_1 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd_group_1.heightHint = 150;
        group_1.setLayoutData(gd_group_1);

        final String osFont = ".SF NS Text";
        // The groups have no layout, so each button is placed by fixed pixel bounds, stacked 34
        // pixels apart.
        Button btAll = new Button(group_1, SWT.NONE);
        btAll.setFont(SWTResourceManager.getFont(osFont, 11, SWT.BOLD));
        btAll.setBounds(0, 10, 94, 28);
        btAll.setText(">>");

        Button btSelect = new Button(group_1, SWT.NONE);
        btSelect.setFont(SWTResourceManager.getFont(osFont, 11, SWT.BOLD));
        btSelect.setText(">");
        btSelect.setBounds(0, 44, 94, 28);

        Button btDeselect = new Button(group_1, SWT.NONE);
        btDeselect.setFont(SWTResourceManager.getFont(osFont, 11, SWT.BOLD));
        btDeselect.setText("<");
        btDeselect.setBounds(0, 78, 94, 28);

        Button btDeselectAll = new Button(group_1, SWT.NONE);
        btDeselectAll.setFont(SWTResourceManager.getFont(osFont, 11, SWT.BOLD));
        btDeselectAll.setText("<<");
        btDeselectAll.setBounds(0, 112, 94, 28);

        new Label(container, SWT.NONE);

        //Selected variables list
        listSelected = new List(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gd_listSelected = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_listSelected.heightHint = 278;
        gd_listSelected.widthHint = 202;
        listSelected.setLayoutData(gd_listSelected);

        Group group = new Group(container, SWT.NONE);
        GridData gd_group = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd_group.heightHint = 78;
        gd_group.widthHint = 52;
        group.setLayoutData(gd_group);

        Button btUp = new Button(group, SWT.NONE);
        btUp.setFont(SWTResourceManager.getFont(osFont, 16, SWT.NORMAL));
        btUp.setText("^");
        btUp.setBounds(10, 10, 35, 30);

        Button btnDown = new Button(group, SWT.NONE);
        btnDown.setFont(SWTResourceManager.getFont(osFont, 11, SWT.BOLD));
        btnDown.setText("v");
        btnDown.setBounds(10, 44, 35, 30);

        // All
        btAll.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Selecting everything first lets the same index-based copy and remove used by the
                // single-select button move the whole list.
                listSource.selectAll();
                int[] indices = listSource.getSelectionIndices();
                for (int index : indices) {
                    listSelected.add(listSource.getItem(index));
                }
                // Removal waits until the copy loop ends because removing earlier would shift the
                // indices still to be read; copied entries are appended to the end of the selected
                // list.
                listSource.remove(indices);
                setPageComplete(true);
                // updateButtons makes the wizard container re-read the page-complete flag so the
                // Next and Finish buttons follow the change.
                getWizard().getContainer().updateButtons();
            }
        });

        // Deselect all
        btDeselectAll.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                listSelected.selectAll();
                int[] indices = listSelected.getSelectionIndices();
                for (int index : indices) {
                    listSource.add(listSelected.getItem(index));
                }
                listSelected.remove(indices);
                // An emptied selected list leaves nothing to pass on, so the page goes back to
                // incomplete.
                setPageComplete(false);
                getWizard().getContainer().updateButtons();
            }
        });

        // Select
        btSelect.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                int[] indices = listSource.getSelectionIndices();
                for (int index : indices) {
                    listSelected.add(listSource.getItem(index));
                }
                listSource.remove(indices);
                setPageComplete(true);
                getWizard().getContainer().updateButtons();
            }
        });

        // Deselect
        btDeselect.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Returned entries are appended to the end of the source list, not put back at
                // their former position.
                int[] indices = listSelected.getSelectionIndices();
                for (int index : indices) {
                    listSource.add(listSelected.getItem(index));
                }
                listSelected.remove(indices);
                // Removing only some entries keeps the page complete; it goes incomplete once no
                // entry is left.
                if (listSelected.getItemCount() == 0) {
                    setPageComplete(false);
                    getWizard().getContainer().updateButtons();
                }
            }
        });

        // Move up
        btUp.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // When the indices arrive in ascending order, a block of adjacent selected rows
                // moves up as a unit: rows 1 and 2 of A,B,C,D swap in turn to give B,C,A,D with
                // rows 0 and 1 selected.
                int[] indices = listSelected.getSelectionIndices();
                // A selected row 0 cannot move and gets no slot, so the last slot keeps its
                // default 0 and row 0 stays selected.
                int[] selectFrom = new int[listSelected.getSelectionCount()];
                int k = 0;
                for (int i : indices) {
                    if (i > 0) {
                        String temp = listSelected.getItem(i - 1);
                        selectFrom[k++] = i - 1;
                        listSelected.setItem(i - 1, listSelected.getItem(i));
                        listSelected.setItem(i, new String(temp));
                    }
                }
                // Selecting the moved rows at their new positions lets repeated clicks keep moving
                // the same entries.
                listSelected.setSelection(selectFrom);
            }
        });

        // Move down
        btnDown.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                int[] indices = listSelected.getSelectionIndices();
                int[] selectFrom = new int[listSelected.getSelectionCount()];
                int cnt = listSelected.getItemCount();
                // Fills selectFrom from the end because the loop runs in reverse. The last row
                // cannot move and stays selected.
                int k = listSelected.getSelectionCount() - 1;
                java.util.List<Integer> rList = new ArrayList<>();
                for (int i : indices) {
                    rList.add(i);
                }
                // Working from the bottom lets a block move down as a unit: rows 1 and 2 of
                // A,B,C,D become A,D,B,C with rows 2 and 3 selected.
                rList.sort(Collections.reverseOrder());
                for (int i : rList) {
                    if (i < cnt - 1) {
                        String temp = listSelected.getItem(i + 1);
                        selectFrom[k--] = i + 1;
                        listSelected.setItem(i + 1, listSelected.getItem(i));
                        listSelected.setItem(i, new String(temp));
                    } else {
                        selectFrom[k--] = i;
                    }
                }
                listSelected.setSelection(selectFrom);
            }
        });

        setControl(container);
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    @SuppressWarnings("unchecked")
    public java.util.List<String> getItemContent() {
        // A missing or non-Map "varsMap" falls back to an empty map, so both lookups yield null
        // and the result is empty.
        Object oVM = getContent().get("varsMap");
        Map<String, Object> mVM = new HashMap<>();
        if (oVM instanceof Map<?, ?>) {
            mVM = (Map<String, Object>)oVM;
        }
        Object wrkMap = mVM.get("wrk");
        Object lnkMap = mVM.get("lnk");
        // Sizes are read first only to presize the result; a "wrk" or "lnk" value that is not a
        // List counts as zero and contributes nothing.
        int wlen = 0;
        int llen = 0;
        if (wrkMap instanceof java.util.List<?>) {
            wlen = ((java.util.List<?>)wrkMap).size();
        }
        if (lnkMap instanceof java.util.List<?>) {
            llen = ((java.util.List<?>)lnkMap).size();
        }
        java.util.List<String> vars = new ArrayList<>(wlen + llen);
        // For example wrk [A, B] and lnk [C] give "wrk.A", "wrk.B", "lnk.C"; each element is cast
        // to String, so a non-String element throws ClassCastException.
        if (wrkMap instanceof java.util.List<?>) {
            for (Object c : ((java.util.List<?>)wrkMap)) {
                vars.add("wrk." + (String)c);
            }
        }
        if (lnkMap instanceof java.util.List<?>) {
            for (Object c : ((java.util.List<?>)lnkMap)) {
                vars.add("lnk." + (String)c);
            }
        }
        return vars;
    }

    public java.util.List<String> getSelected() {
        // Arrays.asList yields a fixed-size list in the selected list's display order, so callers
        // cannot add or remove entries; calling before createControl fails because listSelected is
        // still null.
        return Arrays.asList(getListSelected().getItems());
    }

    List getListSelected() {
        return listSelected;
    }
}
