package com.welbenex.ecs.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One item of a {@link BatchTree}: text per column, a check mark, its data object and named data,
 * and the items below it. A new item is added as the last child of its parent.
 */
public class BatchTreeItem {
    private final BatchTreeItem parent;
    private final List<BatchTreeItem> items = new ArrayList<>();
    private final String[] text;
    private boolean checked;
    private Object data;
    private final Map<String, Object> namedData = new HashMap<>();

    /**
     * Appends this item as the last top-level item. Its column count is fixed from the tree at
     * this point.
     */
    public BatchTreeItem(BatchTree tree) {
        parent = null;
        text = new String[tree.getColumns()];
        tree.items.add(this);
    }

    /**
     * A child takes its parent's column count, so every item under one root has the same number of
     * columns.
     */
    public BatchTreeItem(BatchTreeItem parentItem) {
        parent = parentItem;
        text = new String[parentItem.text.length];
        parentItem.items.add(this);
    }

    public String getText() {
        return getText(0);
    }

    public String getText(int column) {
        // A column past the end, or one never set, reads as "". A negative column throws.
        return column < text.length && text[column] != null ? text[column] : "";
    }

    public void setText(String value) {
        setText(0, value);
    }

    public void setText(int column, String value) {
        // A column past the end is ignored without error.
        if (column < text.length)
            text[column] = value;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Named data is kept apart from the single object held by getData().
     */
    public Object getData(String key) {
        return namedData.get(key);
    }

    public void setData(String key, Object value) {
        namedData.put(key, value);
    }

    /** The item above, or null for a top-level item. */
    public BatchTreeItem getParentItem() {
        return parent;
    }

    public BatchTreeItem[] getItems() {
        return items.toArray(new BatchTreeItem[0]);
    }

    public BatchTreeItem getItem(int index) {
        return items.get(index);
    }

    public int getItemCount() {
        return items.size();
    }
}
