package com.welbenex.ecs.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * A B-tree over the nodes of an indexed file ({@link bTreeNode}), for {@link BTreeHandler}. Every
 * entry of a node is a key with one child: in a leaf the child is the location of the data
 * record, above the leaves it is the location of a node and the key is the highest key below it
 * (the last entry of a node covers every greater key too). Equal keys stay in the order they were
 * added. Nodes are read from the file when a search starts at the root and written back (with
 * {@link bTreeNode#setNode()}) as soon as they change; a node that a split leaves full is split
 * on the way down, and a node that a delete leaves empty is taken out of its parent.
 * <p>
 * The cursor is the path from the root to an entry of a leaf; it may also stand before the first
 * entry (isAtBeginning) or after the last one (isAtEnd).
 */
public class bTree {
    private Object rootLocation;
    private final bTreeNode template;
    private final boolean allowsDuplicates;
    /** The nodes from the root down to the cursor's leaf, and the entry index in each. */
    private final List<bTreeNode> path = new ArrayList<>();
    private final List<Integer> indices = new ArrayList<>();
    private boolean atBeginning;
    private boolean atEnd = true;
    private long splits;

    public bTree(bTreeNode root, int type, boolean allowsDuplicates, boolean readOnlyCaching) {
        this.template = root;
        this.allowsDuplicates = allowsDuplicates;
        root.setRoot(true);
        rootLocation = root.getLocation();
    }

    public void setRootLocation(Object rootLocation) {
        this.rootLocation = rootLocation;
    }

    public Object getRootLocation() {
        return rootLocation;
    }

    private bTreeNode root() {
        bTreeNode root = template.getNode(rootLocation);
        root.setRoot(true);
        return root;
    }

    public long getHeight() {
        return root().getHeight();
    }

    public void flushCache() {
    }

    public long getNumberOfSplits() {
        return splits;
    }

    public long getNumberOfRedistributes() {
        return 0;
    }

    // ------------- the cursor -------------
    private bTreeNode leaf() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private int index() {
        return indices.get(indices.size() - 1);
    }

    private boolean onEntry() {
        return !atBeginning && !atEnd && leaf() != null && index() < leaf().getNumberOfKeys();
    }

    /** Index of the cursor's entry in its leaf, -1 when it is on none. */
    public int getCursorPosition() {
        return onEntry() ? index() : -1;
    }

    public boolean isAtEnd() {
        return atEnd;
    }

    /** At the end, or on a key other than key. */
    public boolean isAtEnd(comparableByteArray key) {
        comparableByteArray current = getCurrentKey();
        return current == null || bTreeNode.compareBytes(current.toByteArray(), 0, current.length(),
                key.toByteArray(), 0, key.length(), true) != 0;
    }

    public boolean isAtBeginning() {
        return atBeginning;
    }

    public comparableByteArray getCurrentKey() {
        return onEntry() ? leaf().getKey(index()) : null;
    }

    public Object getCurrentNodeDataLocation() {
        return onEntry() ? leaf().getChild(index()) : null;
    }

    public boolean setCurrentNodeDataLocation(Object location) {
        if (!onEntry() || !leaf().setChild(index(), location))
            return false;
        leaf().setNode();
        return true;
    }

    public Object getData() {
        return onEntry() ? leaf().getData(index()) : null;
    }

    public Object getData(comparableByteArray key) {
        return seekToKey(key) ? getData() : null;
    }

    /** Moves to the next entry and gives its data (null at the end). */
    public Object getNextData() {
        return seekToNext() ? getData() : null;
    }

    /** Goes down from node to the first or last entry of the leftmost or rightmost leaf. */
    private void descend(bTreeNode node, boolean first) {
        while (true) {
            int n = node.getNumberOfKeys();
            int i = first ? 0 : Math.max(n - 1, 0);
            path.add(node);
            indices.add(i);
            if (node.isLeaf() || n == 0)
                return;
            node = node.getNode(node.getChild(i));
        }
    }

    private void clear() {
        path.clear();
        indices.clear();
        atBeginning = false;
        atEnd = false;
    }

    public void seekToBeginning() {
        clear();
        descend(root(), true);
        atEnd = leaf().getNumberOfKeys() == 0;
    }

    public void seekToEnd() {
        clear();
        descend(root(), false);
        indices.set(indices.size() - 1, leaf().getNumberOfKeys());
        atEnd = true;
    }

    /**
     * Puts the cursor on the first entry whose key is key (compared over the shorter length, so a
     * shorter key finds the first entry that it begins), or else on the first greater one.
     */
    public boolean seekToKey(comparableByteArray key) {
        clear();
        byte[] k = key.toByteArray();
        bTreeNode node = root();
        while (true) {
            int n = node.getNumberOfKeys();
            node.findKey(k, 0, k.length);
            int i = node.getCurrentIndex();
            path.add(node);
            if (node.isLeaf() || n == 0) {
                indices.add(i);
                break;
            }
            if (i >= n)
                i = n - 1;
            indices.add(i);
            node = node.getNode(node.getChild(i));
        }
        if (index() >= leaf().getNumberOfKeys() && !nextLeaf()) {
            atEnd = true;
            return false;
        }
        return leaf().compareKey(index(), k, 0, k.length, true) == 0;
    }

    /** Moves to the first entry of the next leaf; false (the cursor unchanged) when there is none. */
    private boolean nextLeaf() {
        for (int level = path.size() - 2; level >= 0; level--) {
            bTreeNode node = path.get(level);
            int i = indices.get(level) + 1;
            if (i < node.getNumberOfKeys()) {
                truncate(level);
                indices.set(level, i);
                descend(node.getNode(node.getChild(i)), true);
                if (leaf().getNumberOfKeys() > 0)
                    return true;
            }
        }
        return false;
    }

    /** Moves to the last entry of the previous leaf; false (the cursor unchanged) when there is none. */
    private boolean previousLeaf() {
        for (int level = path.size() - 2; level >= 0; level--) {
            bTreeNode node = path.get(level);
            int i = indices.get(level) - 1;
            if (i >= 0) {
                truncate(level);
                indices.set(level, i);
                descend(node.getNode(node.getChild(i)), false);
                if (leaf().getNumberOfKeys() > 0)
                    return true;
            }
        }
        return false;
    }

    private void truncate(int level) {
        while (path.size() > level + 1) {
            path.remove(path.size() - 1);
            indices.remove(indices.size() - 1);
        }
    }

    public boolean seekToNext() {
        if (leaf() == null || atEnd)
            return false;
        if (atBeginning) {
            seekToBeginning();
            return !atEnd;
        }
        int i = index() + 1;
        if (i < leaf().getNumberOfKeys()) {
            indices.set(indices.size() - 1, i);
            return true;
        }
        if (nextLeaf())
            return true;
        indices.set(indices.size() - 1, leaf().getNumberOfKeys());
        atEnd = true;
        return false;
    }

    public boolean seekToPrevious() {
        if (leaf() == null || atBeginning)
            return false;
        if (atEnd && leaf().getNumberOfKeys() > 0 && index() >= leaf().getNumberOfKeys()) {
            atEnd = false;
            indices.set(indices.size() - 1, leaf().getNumberOfKeys() - 1);
            return true;
        }
        atEnd = false;
        int i = index() - 1;
        if (i >= 0) {
            indices.set(indices.size() - 1, i);
            return true;
        }
        if (previousLeaf())
            return true;
        atBeginning = true;
        return false;
    }

    /** Moves past every entry whose key is key; gives the number of entries passed. */
    public long seekToNextNonDuplicateKey(comparableByteArray key) {
        long passed = 0;
        while (onEntry() && !isAtEnd(key)) {
            passed++;
            seekToNext();
        }
        return passed;
    }

    /** What look finds, with the cursor put back where it was. */
    private <T> T peek(Supplier<T> look) {
        List<bTreeNode> p = new ArrayList<>(path);
        List<Integer> x = new ArrayList<>(indices);
        boolean beginning = atBeginning, end = atEnd;
        try {
            return look.get();
        } finally {
            path.clear();
            path.addAll(p);
            indices.clear();
            indices.addAll(x);
            atBeginning = beginning;
            atEnd = end;
        }
    }

    /** Whether the entry after the cursor has the cursor's key. */
    public boolean isNextKeyDuplicate() {
        comparableByteArray key = getCurrentKey();
        return key != null && peek(() -> seekToNext() && leaf().compareKey(key, index(), false) == 0);
    }

    public boolean isNextAtEnd() {
        return onEntry() ? peek(() -> !seekToNext()) : atEnd;
    }

    public boolean isPreviousAtBeginning() {
        return onEntry() ? peek(() -> !seekToPrevious()) : atBeginning;
    }

    // ------------- changes -------------
    /** The first entry whose key is greater than k (so that k goes after its equals), n when none. */
    private static int after(bTreeNode node, byte[] k) {
        int n = node.getNumberOfKeys();
        int i = 0;
        while (i < n && node.compareKey(i, k, 0, k.length, false) >= 0)
            i++;
        return i;
    }

    /** Splits the full child at entry i of parent: its lower half becomes a new node before it. */
    private void split(bTreeNode parent, int i, bTreeNode child) {
        bTreeNode left = child.newInstance();
        left.setHeight(child.getHeight());
        left.setLeaf(child.isLeaf());
        left.moveFrom(child, child.getNumberOfKeys() / 2);
        left.setNode();
        child.setNode();
        parent.addKey(left, left.getNumberOfKeys() - 1, i);
        parent.setChild(i, left.getLocation());
        parent.setNode();
        splits++;
    }

    /** Adds key with the location of its data (after the keys equal to it). */
    public boolean addKey(comparableByteArray key, Object location) {
        byte[] k = key.toByteArray();
        bTreeNode node = root();
        if (!node.getCanHoldKeys(1)) {
            bTreeNode top = node.newInstance();
            top.setHeight(node.getHeight() + 1);
            top.setLeaf(false);
            top.addKey(node, node.getNumberOfKeys() - 1, 0);
            top.setChild(0, node.getLocation());
            node.setRoot(false);
            top.setRoot(true);
            top.setNode();
            node.setNode();
            rootLocation = top.getLocation();
            split(top, 0, node);
            node = top;
        }
        while (!node.isLeaf()) {
            int n = node.getNumberOfKeys();
            int i = after(node, k);
            if (i == n) {
                i = n - 1;
                node.setKey(i, k, 0, k.length);
                node.setNode();
            }
            bTreeNode child = node.getNode(node.getChild(i));
            if (!child.getCanHoldKeys(1)) {
                split(node, i, child);
                if (node.compareKey(i, k, 0, k.length, false) >= 0)
                    i++;
                child = node.getNode(node.getChild(i));
            }
            node = child;
        }
        if (!node.addKey(key, location, after(node, k), 0))
            return false;
        node.setNode();
        clear();
        atEnd = true;
        return true;
    }

    /** As addKey: the cursor's callers place it where key belongs. */
    public boolean addKeyAtCursor(comparableByteArray key, Object location, long duplicateCount) {
        return addKey(key, location);
    }

    /** Removes the cursor's entry; a leaf (or node above) left empty leaves its parent. */
    public boolean deleteCurrentKey() {
        if (!onEntry())
            return false;
        int level = path.size() - 1;
        bTreeNode node = path.get(level);
        node.deleteKey(indices.get(level));
        while (node.getNumberOfKeys() == 0 && level > 0) {
            node.setRoot(false);
            node.setNode();
            level--;
            node = path.get(level);
            node.deleteKey(indices.get(level));
        }
        if (node.getNumberOfKeys() == 0 && level == 0) {
            node.setLeaf(true);
            node.setHeight(0);
        }
        node.setNode();
        clear();
        atEnd = true;
        return true;
    }

    /** Writes the tree's nodes, level by level, to the log (for tracing). */
    public void outputTree() {
        List<bTreeNode> level = new ArrayList<>();
        level.add(root());
        while (!level.isEmpty()) {
            List<bTreeNode> next = new ArrayList<>();
            for (bTreeNode node : level) {
                if (LogSetup.IS_LOGGING)
                    LogSetup.LOGGER.info(node.toString());
                if (!node.isLeaf())
                    for (int i = 0; i < node.getNumberOfKeys(); i++)
                        next.add(node.getNode(node.getChild(i)));
            }
            level = next;
        }
    }
}
