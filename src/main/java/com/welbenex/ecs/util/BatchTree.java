package com.welbenex.ecs.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree of record layouts that the data tools (Transform, HCdiff, CBL_TRANSFORM) build from an
 * XFD without a screen: top-level items are layouts, their children the groups and fields.
 */
public class BatchTree {
    /**
     * Package-visible so a new top-level item can append itself. Items are kept in creation order.
     */
    final List<BatchTreeItem> items = new ArrayList<>();
    private final int columns;

    /** @param columns the number of text columns each item has */
    public BatchTree(int columns) {
        this.columns = columns;
    }

    int getColumns() {
        return columns;
    }

    /**
     * Returns a new array, so changing it does not change the tree.
     */
    public BatchTreeItem[] getItems() {
        return items.toArray(new BatchTreeItem[0]);
    }

    public BatchTreeItem getItem(int index) {
        return items.get(index);
    }

    public int getItemCount() {
        return items.size();
    }

    /** Removes every item. */
    public void clear() {
        items.clear();
    }
}
