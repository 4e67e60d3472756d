package com.welbenex.ecs.exec;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The GRID (TABLE, SPREADSHEET) node of a window tree: a table in a scroll pane. The node's
 * properties and events come first, as for the other nodes; a COLUMNS child with elementary
 * children gives the column headings; every other child group is a row whose elementary children
 * are its cells, one row per occurrence when the group occurs.
 */
final class SynkronixGuiGrid {
    private SynkronixGuiGrid() {
    }

    static void grid(Variable t, SynkronixGuiImpl context) {
        if (t == null)
            return;
        JTable table;
        DefaultTableModel model;
        if (t.getGuiObject() == null) {
            model = new DefaultTableModel();
            table = new JTable(model);
            context.add(new JScrollPane(table), context);
            // The node keeps the JTable itself, not the scroll pane, so a refresh can cast it
            // back.
            t.setGuiObject(table);
        } else if (!context.rebuild) {
            return;
        } else {
            table = (JTable) t.getGuiObject();
            model = (DefaultTableModel) table.getModel();
            // A refresh empties the rows first, so only the data read below remains.
            model.setRowCount(0);
        }

        Variable parent = t;
        Variable eventtype = null;
        Variable eventarg = null;
        int eventlistens = 0;
        Vector<String> headings = new Vector<>();
        Vector<Vector<String>> rows = new Vector<>();

        for (t = t.getChild(); t != null; t = t.getSibling()) {
            // Properties may sit between rows; a null return means no children remain.
            t = SynkronixGuiImpl.buildComponentProperties((Component) table, t);
            if (t == null)
                break;
            int e = SynkronixGuiImpl.buildEvent(t);
            String hyphen = t.getHyphenName();
            if (e != -1)
                eventlistens |= e;
            else if (hyphen.equals(SynkronixGuiImpl.EVENTTYPE))
                eventtype = t;
            else if (hyphen.equals(SynkronixGuiImpl.EVENTARG))
                eventarg = t;
            else if (hyphen.equals("COLUMNS"))
                headings.addAll(cells(t));
            else if (t.occurs() != 1) {
                // Each occurrence is read under the shared syncObject lock and its subscript
                // released before the next; an occurs count of 0 adds no rows.
                for (int i = 1; i <= t.occurs(); i++) {
                    synchronized (SynkronixGuiImpl.syncObject) {
                        Variable row = t.subscript(i);
                        rows.add(cells(row));
                        row.releaseSubscript();
                    }
                }
            } else
                rows.add(cells(t));
        }

        int columns = headings.size();
        for (Vector<String> row : rows)
            columns = Math.max(columns, row.size());
        // Extra columns without a heading get letters that wrap after Z, so the 27th column is
        // headed A again.
        for (int c = headings.size(); c < columns; c++)
            headings.add(String.valueOf((char) ('A' + c % 26)));
        // DefaultTableModel pads rows shorter than the heading count with empty cells.
        model.setDataVector(rows, headings);
        // The viewport allows one row height per data row, and at least one row.
        table.setPreferredScrollableViewportSize(
                new Dimension(table.getPreferredSize().width, table.getRowHeight() * Math.max(1, rows.size())));
        SynkronixGuiImpl.mapEventVariable(table, parent, eventlistens, eventtype, eventarg);
        table.setVisible(true);
    }

    /** The texts of a group's elementary items, or of an elementary item itself. */
    private static Vector<String> cells(Variable group) {
        Vector<String> cells = new Vector<>();
        Variable c = group.getChild();
        // An item without children yields a single cell of its own trimmed text.
        if (c == null)
            cells.add(group.toString().trim());
        for (; c != null; c = c.getSibling())
            cells.add(c.toString().trim());
        return cells;
    }
}
