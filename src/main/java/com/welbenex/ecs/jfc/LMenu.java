/*
 * Builds a Swing menu tree (a menu bar, popup or menu) from a sequence of builder calls, and turns
 * item selections into variable moves and accept events for the runtime. Three fields hold the
 * builder state: menuRoot is the root container, parentItem is where new items go, and currentItem
 * is the item most setters act on. setBeginMenu and setEndMenu move parentItem down and up the
 * tree. Items are registered in menuHashtable under their label (with the mnemonic marker removed)
 * and under their integer id, so later calls such as setItem, check, enable and setItemToDelete
 * can find them. Per-item behaviour is kept as "lmenu.*" client properties on each item and read
 * back in actionPerformed, while a static counter shared by every instance suppresses that
 * handling while it is above zero.
 */
package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.Variable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * L-form Menu Component
 *
 */
public final class LMenu extends LComponent implements ActionListener {
    /** Property name used to indicate menu has an action listener. */
    public static final String PROP_MENU_LISTENER = "lmenu.listener";

    /** Bit mask value for checkable. */
    public static final int MNS_CHECKABLE = 0x0001;
    /** Bit mask value for radioable. */
    public static final int MNS_RADIOABLE = 0x0002;
    /** Bit mask value for active. */
    public static final int MNS_ACTIVE = 0x0004;
    /** Bit mask value for checked. */
    public static final int MNS_CHECKED = 0x0005; // active | checkable
    /** Bit mask value for radioed. */
    public static final int MNS_RADIOED = 0x0006; // active | radioable
    /** Bit mask value for notify. */
    public static final int MNS_NOTIFY = 0x0020;

    /** Property key for the beginning of a menu. */
    public static final int MNP_BEGIN_MENU = 5;
    /** Property key for the ending of a menu. */
    public static final int MNP_END_MENU = 6;
    /** Property key for an item to be added. */
    public static final int MNP_ITEM_TO_ADD = 7;
    /** Property key for an item to be deleted. */
    public static final int MNP_ITEM_TO_DELETE = 8;
    /** Property key for the current item. */
    public static final int MNP_ITEM = 9;
    /** Property key for a separator. */
    public static final int MNP_SEPARATOR = 10;
    /** Property key for a parent item. */
    public static final int MNP_PARENT = 11;
    /** Property key for a reset menu. */
    public static final int MNP_RESET_MENU = 14;
    /** Property key for an accelerator key. */
    public static final int MNP_ACCELERATOR = 15;

    /**
     * Lock for the static blockingCount. Because both are static, blocking one LMenu stops action
     * handling in every LMenu instance.
     */
    private static final Object blockingObject = new Object();
    /** The blocking count. */
    private static int blockingCount = 0;

    /**
     * The item that most setters act on: the last one created by addMenu or addMenuItem, the one
     * chosen by setItem, or the source of the last action. It is null after setResetMenu, and
     * setItem falls back to menuRoot when a lookup fails.
     */
    private JComponent currentItem;
    /**
     * Container that new items are added to. addMenu and addMenuItem attach items only when this
     * is a JMenuBar or a JMenu; ensureMenu resets it to menuRoot when it is null.
     */
    private JComponent parentItem;
    /**
     * Root container. ensureMenu creates it lazily as a JMenuBar, setJMenuBar, setJPopupMenu and
     * setJMenu replace it, and the getJ* conversions swap it for a container of another kind.
     */
    private JComponent menuRoot;
    /**
     * Maps label strings and decimal id strings to item components. It is created lazily by
     * getMenuHashtable and may be the same instance as a submenu LMenu's table after
     * setItemToAdd(String,int,int) merges them.
     */
    private Hashtable<Object, Object> menuHashtable;

    /** True if menu bar is preferred. */
    private boolean menuBarPreferred = true;
    /** True if should create morphable. */
    private boolean createMorphable;

    /**
     * Creates an LMenu object.
     */
    public LMenu() {
        lines = 0.0;
        size = 0.0;

        // Initialize automatic style flags
        setReverseOrder(false);
    }

    public boolean isSpecialDisplay() {
        return true;
    }

    public boolean isAcceptable() {
        return true;
    }

    public int getControlType() {
        return 1008;
    }

    /**
     * Computes the current item's value the same way actionPerformed does, but moves no data and
     * fires no events. Check and radio items first give "1" or "0". A value stored under lmenu.r.t
     * or lmenu.r.f (chosen by state), or else lmenu.r, replaces that, and failing those the id
     * replaces it. Example: a checked checkbox item with lmenu.r.t = "YES" returns "YES";
     * unchecked, with no r properties and id 12, it returns "12", not "0". currentItem must not be
     * null.
     */
    public String getValue() {
        // State defaults to true, so plain items, and morphable items not in checkbox mode, use
        // the ".t" variants of the properties.
        boolean state = true;
        String currentValue = null;
        try {
            // A morphable item yields a state only while it is in checkbox mode; any cast failure
            // is swallowed by the catch below, and state keeps its last value.
            if (currentItem instanceof MorphableMenuItem) {
                MorphableMenuItem item = (MorphableMenuItem) currentItem;
                if (item.isCheckBox()) {
                    state = ((JCheckBoxMenuItem) currentItem).getState();
                    currentValue = state ? "1" : "0";
                }
            } else if (currentItem instanceof JCheckBoxMenuItem) {
                state = ((JCheckBoxMenuItem) currentItem).getState();
                currentValue = state ? "1" : "0";
            } else if (currentItem instanceof JRadioButtonMenuItem) {
                state = ((JRadioButtonMenuItem) currentItem).isSelected();
                currentValue = state ? "1" : "0";
            }
        } catch (Exception e) {
        }

        // The state-specific return value wins over the general lmenu.r value, which is only
        // consulted when the state-specific one is absent.
        Object checkValue = null;
        if (state) {
            checkValue = currentItem.getClientProperty("lmenu.r.t");
        } else {
            checkValue = currentItem.getClientProperty("lmenu.r.f");
        }
        if (checkValue == null) {
            checkValue = currentItem.getClientProperty("lmenu.r");
        }
        if (checkValue != null) {
            currentValue = String.valueOf(checkValue);
        } else {
            try {
                // A non-Integer id makes the cast throw, and the catch leaves currentValue as it
                // was.
                Integer id = (Integer) currentItem.getClientProperty("lmenu.id");
                if (id != null) {
                    currentValue = String.valueOf(id.intValue());
                }
            } catch (Throwable e) {
            }
            if (currentValue == null) {
                // Last resort is the item's label text; this cast requires currentItem to be an
                // AbstractButton.
                currentValue = ((AbstractButton) currentItem).getText();
            }
        }
        return currentValue;
    }

    /**
     * Handle events
     *
     * @param event The ActionEvent.
     */
    public void actionPerformed(ActionEvent event) {

        // While the shared blocking count is positive every selection is ignored, including the
        // variable moves below.
        if (isBlocked()) {
            return;
        }

        // usingId records that the value came from lmenu.id; it selects which event sequence runs
        // at the end of this method.
        boolean usingId = false;
        int idValue = 0;
        // we have a menu item
        currentItem = (JComponent) event.getSource();

        if (event != null) {
            // Moving value data

            String currentValue = null;
            boolean state = true;

            // Same value derivation as getValue; the only difference is that idValue and usingId
            // are recorded when the id supplies the value.
            try {
                if (currentItem instanceof MorphableMenuItem) {
                    MorphableMenuItem item = (MorphableMenuItem) currentItem;
                    if (item.isCheckBox()) {
                        state = ((JCheckBoxMenuItem) currentItem).getState();
                        currentValue = state ? "1" : "0";
                    }
                } else if (currentItem instanceof JCheckBoxMenuItem) {
                    state = ((JCheckBoxMenuItem) currentItem).getState();
                    currentValue = state ? "1" : "0";
                } else if (currentItem instanceof JRadioButtonMenuItem) {
                    state = ((JRadioButtonMenuItem) currentItem).isSelected();
                    currentValue = state ? "1" : "0";
                }
            } catch (Exception e) {
            }

            Object checkValue = null;
            if (state) {
                checkValue = currentItem.getClientProperty("lmenu.r.t");
            } else {
                checkValue = currentItem.getClientProperty("lmenu.r.f");
            }
            if (checkValue == null) {
                checkValue = currentItem.getClientProperty("lmenu.r");
            }
            if (checkValue != null) {
                currentValue = String.valueOf(checkValue);
            } else {
                try {
                    Integer id = (Integer) currentItem.getClientProperty("lmenu.id");
                    if (id != null) {
                        idValue = id.intValue();
                        currentValue = String.valueOf(idValue);
                        usingId = true;
                    }
                } catch (Throwable e) {
                }
                if (currentValue == null) {
                    currentValue = ((AbstractButton) currentItem).getText();
                }
            }

            Object value;

            // Three variable moves happen in a fixed order: the general lmenu.u target, then the
            // state-specific lmenu.u.t or lmenu.u.f target, then the component-wide toVariable.
            // All of them run before the exception and termination checks, so variables are
            // updated even when the selection ends the accept.
            value = currentItem.getClientProperty("lmenu.u");
            if (value != null) {
                ((Variable) value).moveNational(currentValue); // this causes the data movement
            }

            if (state) {
                value = currentItem.getClientProperty("lmenu.u.t");
                if (value != null) {
                    ((Variable) value).moveNational(currentValue); // this causes the data movement
                }
            } else {
                value = currentItem.getClientProperty("lmenu.u.f");
                if (value != null) {
                    ((Variable) value).moveNational(currentValue); // this causes the data movement
                }
            }

            if (toVariable != null) {
                toVariable.moveNational(currentValue); // this causes the data movement
            }

            int intValue;
            Handle thisHandle;

            // See if there was an exception
            value = currentItem.getClientProperty("lmenu.e");
            // Key events are checked in precedence order: lmenu.e, lmenu.t, then the
            // state-specific e/t pair. The first one present fires processAcceptKey and returns,
            // so at most one key event results. Example: an item with lmenu.t = 27 and lmenu.e.t =
            // 5, when checked, raises only TERMINATION 27.
            if (value != null) {
                intValue = ((Integer) value).intValue();
                processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.EXCEPTION, intValue, event));
                return;
            }

            // See if there was a termination
            value = currentItem.getClientProperty("lmenu.t");
            if (value != null) {
                intValue = ((Integer) value).intValue();
                processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.TERMINATION, intValue, event));
                return;
            }

            // See if there was a true exception/termination
            if (state) {
                value = currentItem.getClientProperty("lmenu.e.t");
                if (value != null) {
                    intValue = ((Integer) value).intValue();
                    processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.EXCEPTION, intValue, event));
                    return;
                }

                // See if there was a true termination
                value = currentItem.getClientProperty("lmenu.t.t");
                if (value != null) {
                    intValue = ((Integer) value).intValue();
                    processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.TERMINATION, intValue, event));
                    return;
                }
            }
            // See if there was a false exception/termination
            else {
                value = currentItem.getClientProperty("lmenu.e.f");
                if (value != null) {
                    intValue = ((Integer) value).intValue();
                    processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.EXCEPTION, intValue, event));
                    return;
                }

                // See if there was a false termination
                value = currentItem.getClientProperty("lmenu.t.f");
                if (value != null) {
                    intValue = ((Integer) value).intValue();
                    processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.TERMINATION, intValue, event));
                    return;
                }
            }

            // menu events
            // send a normal value event for the general menu object
            thisHandle = getHandle();
            // With an id, up to three events are tried in order: the 0x4000 + 13 event carrying
            // the id, then event 4 if the notify style is set, then an EXCEPTION with the id as
            // its value. A true result from processAcceptEvent stops the sequence. Without an id,
            // only the notify event can be sent.
            if (usingId) {

                // Send the ID event first, passing the item's integer ID.
                if (processAcceptEvent(new AcceptEvent(thisHandle, AcceptEvent.EVENT, 0x4000 + 13, event, 0, idValue))) {
                    return;
                }

                // notify event
                if (isNotify() && processAcceptEvent(new AcceptEvent(thisHandle, AcceptEvent.EVENT, 4, event))) {
                    return;
                }

                // Reached only when neither earlier event returned true; the item's id itself
                // becomes the exception value.
                if (processAcceptEvent(new AcceptEvent(thisHandle, AcceptEvent.EXCEPTION, idValue, event))) {
                    return;
                }

            } else {

                // notify event
                if (isNotify() && processAcceptEvent(new AcceptEvent(thisHandle, AcceptEvent.EVENT, 4, event))) {
                    return;
                }

            }

        }
    }

    /**
     * Returns true if menu should fire notify event.
     *
     * @return boolean
     */
    public boolean isNotify() {
        // The notify style bit (0x0020) decides whether actionPerformed sends event 4 after a
        // selection.
        return isStyle(MNS_NOTIFY);
    }

    /**
     * Returns notify as integer.
     *
     * @return int
     */
    public int getNotify() {
        return (isNotify() ? 1 : 0);
    }

    /**
     * Sets menu to fire notify event.
     */
    public void setNotify() {
        setStyleOn(MNS_NOTIFY);
    }

    /**
     * Sets menu to fire notify event.
     *
     * @param state The state.
     */
    public void setNotify(boolean state) {
        setStyle(MNS_NOTIFY, state);
    }

    /**
     * Returns true if menu is checkable.
     *
     * @return boolean
     */
    public boolean isCheckable() {
        // The checkable and radioable styles choose the class of the next item that addMenuItem
        // creates, and addMenuItem clears both again afterwards.
        return isStyle(MNS_CHECKABLE);
    }

    /**
     * Returns checkable as integer.
     *
     * @return int
     */
    public int getCheckable() {
        return (isCheckable() ? 1 : 0);
    }

    /**
     * Sets menu to be checkable.
     */
    public void setCheckable() {
        setStyleOn(MNS_CHECKABLE, MNS_RADIOABLE);
    }

    /**
     * Sets menu to be checkable.
     *
     * @param state The state.
     */
    public void setCheckable(boolean state) {
        setStyle(MNS_CHECKABLE, state, MNS_RADIOABLE);
    }

    /**
     * Returns true if menu is radioable.
     *
     * @return boolean
     */
    public boolean isRadioable() {
        return isStyle(MNS_RADIOABLE);
    }

    /**
     * Returns radioable as integer.
     *
     * @return int
     */
    public int getRadioable() {
        return (isRadioable() ? 1 : 0);
    }

    /**
     * Sets menu to be radioable.
     */
    public void setRadioable() {
        setStyleOn(MNS_RADIOABLE, MNS_CHECKABLE);
    }

    /**
     * Sets menu to be radioable.
     *
     * @param state The state.
     */
    public void setRadioable(boolean state) {
        setStyle(MNS_RADIOABLE, state, MNS_CHECKABLE);
    }

    /**
     * Returns true if menu is active.
     *
     * @return boolean
     */
    public boolean isActive() {
        // The active bit is what the setStyle override copies into the current item's checked or
        // selected state.
        return isStyle(MNS_ACTIVE);
    }

    /**
     * Returns active as integer.
     *
     * @return int
     */
    public int getActive() {
        return (isActive() ? 1 : 0);
    }

    /**
     * Sets menu to be active.
     */
    public void setActive() {
        setStyleOn(MNS_ACTIVE);
    }

    /**
     * Sets menu to be active.
     *
     * @param state The state.
     */
    public void setActive(boolean state) {
        setStyle(MNS_ACTIVE, state);
    }

    /**
     * Returns true if menu is not active.
     *
     * @return boolean
     */
    public boolean isInactive() {
        // Inactive is simply the active bit being clear; isUnchecked and isUnradioed test the same
        // bit.
        return !isStyle(MNS_ACTIVE);
    }

    /**
     * Returns inactive as integer.
     *
     * @return int
     */
    public int getInactive() {
        return (isInactive() ? 1 : 0);
    }

    /**
     * Unsets the active style.
     */
    public void setInactive() {
        setStyleOff(MNS_ACTIVE);
    }

    /**
     * Sets the inactive style.
     *
     * @param state The state.
     */
    public void setInactive(boolean state) {
        setStyle(MNS_ACTIVE, !state);
    }

    /**
     * Returns true if menu is not active.
     *
     * @return boolean
     */
    public boolean isUnchecked() {
        // Same test as isInactive: unchecked means the MNS_ACTIVE bit is clear.
        return !isStyle(MNS_ACTIVE);
    }

    /**
     * Returns unchecked as integer.
     *
     * @return int
     */
    public int getUnchecked() {
        return (isUnchecked() ? 1 : 0);
    }

    /**
     * Unsets the active style.
     */
    public void setUnchecked() {
        setStyleOff(MNS_ACTIVE);
    }

    /**
     * Sets the unchecked style.
     *
     * @param state The state.
     */
    public void setUnchecked(boolean state) {
        setStyle(MNS_ACTIVE, !state);
    }

    /**
     * Returns true if menu is not active.
     *
     * @return boolean
     */
    public boolean isUnradioed() {
        // Same test as isInactive: unradioed means the MNS_ACTIVE bit is clear.
        return !isStyle(MNS_ACTIVE);
    }

    /**
     * Returns unradioed as integer.
     *
     * @return int
     */
    public int getUnradioed() {
        return (isUnradioed() ? 1 : 0);
    }

    /**
     * Unsets the active style.
     */
    public void setUnradioed() {
        setStyleOff(MNS_ACTIVE);
    }

    /**
     * Sets the unradioed style.
     *
     * @param state The state.
     */
    public void setUnradioed(boolean state) {
        setStyle(MNS_ACTIVE, !state);
    }

    /**
     * Returns true if is checked.
     *
     * @return boolean
     */
    public boolean isChecked() {
        // MNS_CHECKED combines the active and checkable bits; how a multi-bit mask is matched is
        // up to the superclass isStyle.
        return isStyle(MNS_CHECKED);
    }

    /**
     * Returns checked as integer.
     *
     * @return int
     */
    public int getChecked() {
        return (isChecked() ? 1 : 0);
    }

    /**
     * Sets item to be checked.
     */
    public void setChecked() {
        setStyleOn(MNS_CHECKED, MNS_RADIOABLE);
    }

    /**
     * Sets item to be checked.
     *
     * @param state The state.
     */
    public void setChecked(boolean state) {
        setStyle(MNS_CHECKED, state, MNS_RADIOABLE);
    }

    /**
     * Returns true if radioed is enabled.
     *
     * @return boolean
     */
    public boolean isRadioed() {
        // MNS_RADIOED combines the active and radioable bits, in the same way as MNS_CHECKED.
        return isStyle(MNS_RADIOED);
    }

    /**
     * Returns radioed value in integer form.
     *
     * @return int
     */
    public int getRadioed() {
        return (isRadioed() ? 1 : 0);
    }

    /**
     * Sets the radioed style.
     */
    public void setRadioed() {
        setStyleOn(MNS_RADIOED, MNS_CHECKABLE);
    }

    /**
     * Sets the radioed style.
     *
     * @param state The state.
     */
    public void setRadioed(boolean state) {
        setStyle(MNS_RADIOED, state, MNS_CHECKABLE);
    }

    /**
     * Reads the static counter, so the answer is the same for every LMenu instance.
     */
    public boolean isBlocked() {
        return blockingCount > 0;
    }

    public int getBlocked() {
        return isBlocked() ? 1 : 0;
    }

    public static int getBlockingCount() {
        return blockingCount;
    }

    /**
     * Overwrites the counter with any value. isBlocked treats zero or below as unblocked.
     */
    public static void setBlockingCount(int value) {
        synchronized (blockingObject) {
            blockingCount = value;
        }
    }

    /**
     * Requires menuRoot to exist already; only ensureMenu, the setJ* methods and the getJ*
     * conversions create it.
     */
    public void enableMenus() {
        menuRoot.setEnabled(true);
    }

    public void disableMenus() {
        menuRoot.setEnabled(false);
    }

    public void setBlocked() {
        setBlocked(true);
    }

    /**
     * Counting block: each true adds one, and each false removes one but never goes below zero.
     * Example: two blocks and one unblock leave the count at 1, so menus stay blocked until a
     * second unblock.
     */
    public void setBlocked(boolean state) {
        synchronized (blockingObject) {
            if (state) {
                // setBlockingCount locks blockingObject again while this thread already holds it;
                // Java monitors are reentrant, so this does not deadlock.
                setBlockingCount(blockingCount + 1);
            } else {
                if (blockingCount > 0) {
                    setBlockingCount(blockingCount - 1);
                }
            }
        }
    }

    /**
     * Static form of setBlocked(boolean) with the same counting rules, for callers that have no
     * instance.
     */
    public static void setBlocking(boolean state) {
        synchronized (blockingObject) {
            if (state) {
                setBlockingCount(blockingCount + 1);
            } else {
                if (blockingCount > 0) {
                    setBlockingCount(blockingCount - 1);
                }
            }
        }
    }

    /**
     * Returns false whatever the root kind; isJPopupMenu reports whether the root is a popup.
     */
    public boolean isPopup() {
        // TODO: Fix menu popup
        return false;
    }

    public int getPopup() {
        return isPopup() ? 1 : 0;
    }

    /**
     * XOR of the old style and the new mask gives the bits that change. Only when the active bit
     * flips is the new value pushed into the current item's Swing state. Example: style 0x0001
     * with mask 0x0005 gives change 0x0004, so active is true and a checkbox item becomes checked.
     * The superclass then stores the mask.
     */
    public void setStyle(int mask) {
        // check for active changability
        int change = style ^ mask;
        if ((change & MNS_ACTIVE) == MNS_ACTIVE) {
            // Active is taken from the new mask, not the old style, so the item ends up matching
            // the style being set.
            boolean active = (mask & MNS_ACTIVE) == MNS_ACTIVE;
            if (currentItem != null) {

                if (currentItem instanceof MorphableMenuItem) {
                    MorphableMenuItem item = (MorphableMenuItem) currentItem;
                    if (item.isCheckBox()) {
                        ((JCheckBoxMenuItem) currentItem).setState(active);
                    }
                } else if (currentItem instanceof JCheckBoxMenuItem) {
                    ((JCheckBoxMenuItem) currentItem).setState(active);
                } else if (currentItem instanceof JRadioButtonMenuItem) {
                    ((JRadioButtonMenuItem) currentItem).setSelected(active);
                }
            }
        }

        super.setStyle(mask);
    }

    /**
     * Maps numeric property keys to builder calls, converting the value with the inherited
     * getString or getInt. Keys not listed here go to the superclass.
     */
    public void setProperty(int number, Object property) {
        switch (number) {
        // MNP_END_MENU only ends the current menu; its property value is not used.
        case MNP_BEGIN_MENU:
            setBeginMenu(getString(property));
            break;
        case MNP_END_MENU:
            setEndMenu();
            break;
        case MNP_ITEM_TO_ADD:
            setItemToAdd(getString(property));
            break;
        case MNP_ITEM_TO_DELETE:
            setItemToDelete(getString(property));
            break;
        case MNP_ITEM:
            setItem(getString(property));
            break;
        case MNP_SEPARATOR:
            setSeparator();
            break;
        case MNP_PARENT:
            setParentItem(getString(property));
            break;
        case MNP_RESET_MENU:
            setResetMenu(getInt(property));
            break;
        case MNP_ACCELERATOR:
            setAccelerator(getString(property));
            break;
        default:
            super.setProperty(number, property);
            break;
        }
    }

    public String getProperty(int number) {
        switch (number) {
        default:
            return super.getProperty(number);
        }
    }

    /**
     * Dumps the tree from the root with an indent of one space per level; this needs menuRoot to
     * be set.
     */
    public String toString() {
        String result = "\nLMenu Hierarchy:\n";
        result = result + getChildStrings(1, menuRoot);
        return result;
    }

    /**
     * For a JMenu, getMenuComponents is used because Swing keeps a menu's items in its popup menu,
     * not among the JMenu's own children.
     */
    private Component[] getComponentsOf(Component c) {
        if (c instanceof JMenu) {
            return ((JMenu) c).getMenuComponents();
        }

        if (c instanceof Container) {
            return ((Container) c).getComponents();
        }

        return null;
    }

    /**
     * Indents with counter spaces. A Container prints its child count and recurses one level
     * deeper, while any other component prints its own text. Because every Swing component is a
     * Container, leaf items print "(0 children)" rather than their text.
     */
    private String getChildStrings(int counter, Component c) {
        char[] result = new char[counter];
        for (int i = 0; i < counter; i++) {
            result[i] = ' ';
        }
        String textResult = (new String(result)) + c + "\n";
        if (c instanceof Container) {
            Component[] comps = getComponentsOf(c);
            textResult = (new String(result)) + "(" + comps.length + " children)";
            for (int i = 0; i < comps.length; i++) {
                if (comps[i] != null) {
                    textResult = textResult + getChildStrings(counter + 1, comps[i]);
                }
            }
        }
        return textResult;
    }

    /**
     * Sets the component visible state.
     *
     * @param state The state.
     */
    public void setVisible(boolean state) {
        // Visibility and enabled state act on the current item, not on the whole menu. ensureMenu
        // runs first so the root exists even before any item has been added.
        ensureMenu();
        if (currentItem != null) {
            currentItem.setVisible(state);
        }
    }

    public boolean isVisible() {
        ensureMenu();
        // With no current item, the LMenu's own inherited visibility is reported instead.
        return (currentItem != null ? currentItem.isVisible() : super.isVisible());
    }

    public void setEnabled(boolean state) {
        ensureMenu();
        if (currentItem != null) {
            currentItem.setEnabled(state);
        }
    }

    public boolean isEnabled() {
        ensureMenu();
        return (currentItem != null ? currentItem.isEnabled() : super.isEnabled());
    }

    /**
     * The superclass is destroyed first, then the menu root is torn down, which also sends the
     * removal event.
     */
    public void destroy() {
        super.destroy();
        removeExistingMenu();
    }

    /**
     * Sends event 16399 with this handle's number, hides the root and drops the reference. Items
     * stay in menuHashtable, so findItem can still return them.
     */
    private void removeExistingMenu() {
        if (menuRoot != null) {
            processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16399, null, 0, getHandle().getHandleNumber()));

            menuRoot.setVisible(false);

            menuRoot = null;
        }
    }

    /**
     * Replaces the root with an empty JMenuBar. currentItem and parentItem are left as they were
     * and may still refer to the old tree.
     */
    public void setJMenuBar() {
        removeExistingMenu();
        menuRoot = new JMenuBar();
    }

    public void setJPopupMenu() {
        removeExistingMenu();
        menuRoot = new JPopupMenu();
    }

    public void setJMenu() {
        removeExistingMenu();
        menuRoot = new JMenu();
    }

    /**
     * The preference is only stored here; within this class it is read by isPreferMenuBar and
     * isPreferPopup.
     */
    public void setPreferMenuBar() {
        menuBarPreferred = true;
    }

    public void setPreferPopup() {
        menuBarPreferred = false;
    }

    public boolean isPreferMenuBar() {
        return menuBarPreferred;
    }

    public boolean isPreferPopup() {
        return !menuBarPreferred;
    }

    /**
     * The removal event fires only when the pane actually has a bar, and the bar is detached
     * afterwards.
     */
    private void removeMenuBar(JRootPane rootPane) {
        if (rootPane == null) {
            return;
        }
        if (rootPane.getJMenuBar() != null) {
            processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16399, null, 0, getHandle().getHandleNumber()));
            rootPane.setJMenuBar(null);
        }
    }

    /**
     * Installs the menu as the pane's bar. A null pane returns null, and a missing root clears the
     * pane's bar. Event 16398 is sent first, and a true result vetoes the installation. A JMenuBar
     * root is installed as is; any other root is converted with plain items wrapped in menus and
     * separators dropped. The window is packed and the bar returned, or null on any failure.
     */
    public JMenuBar setJMenuBarOn(JRootPane rootPane) {
        if (rootPane == null) {
            return null;
        }

        // Without a root container there is no menu bar to show
        if (menuRoot == null) {
            removeMenuBar(rootPane);
            return null;
        }
        // Handlers run during this event can change the menu, which is why the root is checked
        // again afterwards.
        if (processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16398, null, 0, getHandle().getHandleNumber()))) {
            return null;
        }

        // Double check what we have as our root Component still. Event processing
        // could have removed it.
        if (menuRoot == null) {
            removeMenuBar(rootPane);
            return null;
        }

        try {
            if (menuRoot instanceof JMenuBar) {
                rootPane.setJMenuBar((JMenuBar) menuRoot);
                try {
                    // Packing lets the window resize for the bar. If the pane is not yet in a
                    // window, windowForComponent returns null and the catch absorbs the resulting
                    // failure.
                    Window w = SwingUtilities.windowForComponent(rootPane);
                    w.pack();
                } catch (Throwable e) {
                }
                return (JMenuBar) menuRoot;
            }

            // The new bar is placed on the pane before it is filled; its children are added below.
            JMenuBar transform = new JMenuBar();
            rootPane.setJMenuBar(transform);

            // Children are gathered before removeAll empties the old root, so they can then be
            // added to the new bar.
            Component[] components = getComponentsOf(menuRoot);
            menuRoot.removeAll();

            for (int i = 0; i < components.length; i++) {
                try {
                    if (components[i] instanceof JMenuItem) {
                        try {
                            JMenuItem itemToAdd = (JMenuItem) components[i];
                            if (itemToAdd instanceof JMenu) {
                                transform.add((JMenu) itemToAdd);
                            } else {
                                // Create a menu for this item
                                JMenu defaultMenu = new JMenu("Menu");
                                // Each non-menu item gets its own wrapper menu. Example: a popup
                                // root holding "Open", a separator and "Save" becomes a bar with
                                // two menus, both titled "Menu", holding Open and Save.
                                defaultMenu.add(itemToAdd);
                                transform.add(defaultMenu);
                            }
                        } catch (Throwable e) {
                        }
                    } else if (components[i] instanceof JSeparator) {

                        // Separators are not carried over to the menu bar

                    }
                } catch (Throwable e) {
                }
            }

            // The converted bar becomes the root, and the old container is no longer referenced.
            menuRoot = transform;

            try {
                Window w = SwingUtilities.windowForComponent(rootPane);
                w.pack();
            } catch (Throwable e) {
            }
            return (JMenuBar) menuRoot;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Same conversion as setJMenuBarOn, but without installing the bar, sending events or packing.
     * A missing root simply becomes an empty bar.
     */
    public JMenuBar getJMenuBar() {
        if (menuRoot == null) {
            menuRoot = new JMenuBar();
            return (JMenuBar) menuRoot;
        }

        try {
            if (menuRoot instanceof JMenuBar) {
                return (JMenuBar) menuRoot;
            }

            JMenuBar transform = new JMenuBar();

            // For a JMenu root this returns the items held in its popup, via getComponentsOf.
            Component[] components = getComponentsOf(menuRoot);
            menuRoot.removeAll();

            // TODO: We could flatten out the JMenu items as submenus of the JMenu bar
            for (int i = 0; i < components.length; i++) {
                try {
                    if (components[i] instanceof JMenuItem) {
                        try {
                            JMenuItem itemToAdd = (JMenuItem) components[i];
                            if (itemToAdd instanceof JMenu) {
                                transform.add((JMenu) itemToAdd);
                            } else {
                                // Create a menu for this item
                                JMenu defaultMenu = new JMenu("Menu");
                                defaultMenu.add(itemToAdd);
                                transform.add(defaultMenu);
                            }
                        } catch (Throwable e) {
                        }
                    } else if (components[i] instanceof JSeparator) {

                        // Separators are not carried over to the menu bar

                    }
                } catch (Throwable e) {
                }
            }

            menuRoot = transform;
            return (JMenuBar) menuRoot;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Converts the root to a popup, moving items and separators across in order; any other kind of
     * child is dropped. From a JMenuBar root, each JMenu becomes an entry of the popup, since
     * JMenu is a JMenuItem.
     */
    public JPopupMenu getJPopupMenu() {
        if (menuRoot == null) {
            menuRoot = new JPopupMenu();
            return (JPopupMenu) menuRoot;
        }

        try {
            if (menuRoot instanceof JPopupMenu) {
                return (JPopupMenu) menuRoot;
            }

            JPopupMenu transform = new JPopupMenu();

            // Children are collected before the old root is emptied.
            Component[] components = getComponentsOf(menuRoot);
            menuRoot.removeAll();

            for (int i = 0; i < components.length; i++) {
                try {
                    if (components[i] instanceof JMenuItem) {
                        try {
                            JMenuItem itemToAdd = (JMenuItem) components[i];
                            transform.add(itemToAdd);
                        } catch (Throwable e) {
                        }
                    } else if (components[i] instanceof JSeparator) {
                        transform.add(components[i]);
                    }
                } catch (Throwable e) {
                }
            }
            menuRoot = transform;
            return (JPopupMenu) menuRoot;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Converts the root to a JMenu with the same rules as getJPopupMenu. setItemToAdd calls this
     * on a submenu LMenu so that its root can be nested.
     */
    public JMenu getJMenu() {
        if (menuRoot == null) {
            menuRoot = new JMenu();
            return (JMenu) menuRoot;
        }

        try {
            if (menuRoot instanceof JMenu) {
                return (JMenu) menuRoot;
            }

            // Fully qualified, but this is the same JMenu class that is imported.
            javax.swing.JMenu transform = new JMenu();

            Component[] components = getComponentsOf(menuRoot);
            menuRoot.removeAll();

            for (int i = 0; i < components.length; i++) {
                try {
                    if (components[i] instanceof JMenuItem) {
                        try {
                            JMenuItem itemToAdd = (JMenuItem) components[i];
                            transform.add(itemToAdd);
                        } catch (Throwable e) {
                        }
                    } else if (components[i] instanceof JSeparator) {
                        transform.add(components[i]);
                    }
                } catch (Throwable e) {
                }
            }
            menuRoot = transform;
            return (JMenu) menuRoot;
        } catch (Throwable e) {
        }
        return null;
    }

    public boolean isJMenuBar() {
        return menuRoot instanceof JMenuBar;
    }

    public boolean isJPopupMenu() {
        return menuRoot instanceof JPopupMenu;
    }

    public boolean isJMenu() {
        return menuRoot instanceof JMenu;
    }

    /**
     * Supplies a JMenuBar root when none exists, and points parentItem at the root when it is
     * null, so builder calls work before any explicit setup.
     */
    private void ensureMenu() {
        if (menuRoot == null) {
            menuRoot = new JMenuBar();
        }

        if (parentItem == null) {
            parentItem = menuRoot;
        }
    }

    /**
     * The first '&' marks the mnemonic and is removed from the label. A leading "&&" skips to the
     * next '&'. Example: "&File" gives the text "File" with mnemonic 'F'. "Save && Exit" finds no
     * later '&', so the text keeps both ampersands and gets no mnemonic.
     */
    public void setBeginMenu(String value) {

        if (value == null)
            value = "";

        char keyLetter = (char) 0;

        int index = value.indexOf('&');
        if (index >= 0) {
            try {
                // When '&' is the last character, charAt throws; the catch keeps index unchanged.
                if (value.charAt(index + 1) == '&') {
                    index = value.indexOf('&', index + 2);
                }
            } catch (Exception e) {
            }
            if (index >= 0) {
                String left = "";
                String right = "";
                if (index > 0) {
                    left = value.substring(0, index);
                }
                if (index < (value.length() - 1)) {
                    right = value.substring(index + 1);
                }
                value = left + right;
                keyLetter = right.charAt(0);
            }
        }

        // addMenu leaves the new JMenu in currentItem, and the next line makes it the parent, so
        // following items nest inside it until setEndMenu.
        addMenu(value, keyLetter);

        // Following items are added to the new menu
        parentItem = currentItem;
    }

    /**
     * Moves parentItem up one level. A nested JMenu's Swing parent is the enclosing menu's popup,
     * and getInvoker maps that popup back to its JMenu. Example: with parentItem "Recent" inside
     * "File", the parent becomes File; for a top-level "File" it becomes the bar root. A popup
     * that is itself the root is kept as the parent.
     */
    public void setEndMenu() {

        if (parentItem != null) {
            Container parent = parentItem.getParent();
            if (parent instanceof JPopupMenu && parent != menuRoot) {
                parent = (Container) ((JPopupMenu) parent).getInvoker();
            }
            parentItem = (JComponent) parent;
        }

        // A null parent, at the top or after a failed lookup, falls back to the root.
        if (parentItem == null) {
            parentItem = menuRoot;
        }
    }

    /**
     * Adds one item per array element, starting at index 1, so element 0 is not added.
     */
    public void setItemToAdd(Object[] values, int position, int submenu) {
        for (int i = 1; i < values.length; i++) {
            setItemToAdd(String.valueOf(values[i]), position, submenu);
        }
    }

    /**
     * With submenu 0 this adds a plain item. Otherwise the LMenu behind that handle number is
     * converted to a JMenu and nested under parentItem with the given label. Its lookup table is
     * merged into this one and then shared, so its items can be found here. Any failure, such as
     * an unknown handle or a non-LMenu component, is swallowed, and steps already done remain.
     */
    public void setItemToAdd(String value, int position, int submenu) {
        try {
            if (submenu == 0) {
                setItemToAdd(value, position);
            } else {
                // Add the menu of the LMenu behind the submenu handle as a sub menu.
                Handle h = Handle.getHandle(submenu);
                Component c = h.getComponent();
                LMenu lmenu = (LMenu) c;

                // Merge the hashtables in the case that the menu will be refilled

                Hashtable<Object, Object> currentHashtable = getMenuHashtable();
                // Copying is skipped when the two LMenus already share one table.
                if (lmenu.menuHashtable != null && lmenu.menuHashtable != currentHashtable) {
                    Enumeration<Object> e = lmenu.menuHashtable.keys();
                    while (e.hasMoreElements()) {
                        Object key = e.nextElement();
                        currentHashtable.put(key, lmenu.menuHashtable.get(key));
                    }
                }
                // Share the merged hashtable with the submenu
                lmenu.menuHashtable = menuHashtable;

                // getJMenu converts the other LMenu's own root in place, so that LMenu now also
                // has a JMenu root.
                JMenu jmenu = lmenu.getJMenu();
                currentItem = jmenu;

                // With no root yet, a fresh empty JMenu becomes the root, and the submenu just
                // converted is added to it.
                if (menuRoot == null) {
                    JMenu menu = new JMenu();
                    menuRoot = menu;
                }

                if (parentItem == null) {
                    parentItem = menuRoot;
                }

                if (value == null) {
                    value = "";
                }

                char keyLetter = (char) 0;

                // Same mnemonic parsing as setBeginMenu.
                int index = value.indexOf('&');
                if (index >= 0) {
                    try {
                        if (value.charAt(index + 1) == '&') {
                            index = value.indexOf('&', index + 2);
                        }
                    } catch (Exception e) {
                    }
                    if (index >= 0) {
                        String left = "";
                        String right = "";
                        if (index > 0) {
                            left = value.substring(0, index);
                        }
                        if (index < (value.length() - 1)) {
                            right = value.substring(index + 1);
                        }
                        value = left + right;
                        keyLetter = right.charAt(0);
                    }
                }

                jmenu.setText(value);
                if (keyLetter != (char) 0) {
                    jmenu.setMnemonic(keyLetter);
                }

                // The submenu is attached only when the parent is a bar or a menu.
                if (parentItem instanceof JMenuBar) {
                    ((JMenuBar) parentItem).add(currentItem);
                } else if (parentItem instanceof JMenu) {
                    ((JMenu) parentItem).add(currentItem);
                }
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Delegates to setItemToAdd(String); the position argument is not passed on.
     */
    public void setItemToAdd(String value, int position) {
        setItemToAdd(value);
    }

    /**
     * Strips the mnemonic marker with the same rules as setBeginMenu, then creates the item.
     * Unlike setBeginMenu, parentItem is left unchanged.
     */
    public void setItemToAdd(String value) {
        if (value == null)
            value = "";

        char keyLetter = (char) 0;

        int index = value.indexOf('&');
        if (index >= 0) {
            try {
                if (value.charAt(index + 1) == '&') {
                    index = value.indexOf('&', index + 2);
                }
            } catch (Exception e) {
            }
            if (index >= 0) {
                String left = "";
                String right = "";
                if (index > 0) {
                    left = value.substring(0, index);
                }
                if (index < (value.length() - 1)) {
                    right = value.substring(index + 1);
                }
                value = left + right;
                keyLetter = right.charAt(0);
            }
        }

        addMenuItem(value, keyLetter);
    }

    /**
     * Creates a JMenu under the current parent. Afterwards the checkable and radioable styles are
     * cleared so they do not carry over to later items.
     */
    private void addMenu(String value, char keyLetter) {
        ensureMenu();

        currentItem = new JMenu(value);

        if (parentItem instanceof JMenuBar) {
            ((JMenuBar) parentItem).add(currentItem);
        } else if (parentItem instanceof JMenu) {
            ((JMenu) parentItem).add(currentItem);
        }

        if (keyLetter != (char) 0) {
            try {
                ((AbstractButton) currentItem).setMnemonic(keyLetter);
            } catch (Throwable e) {
            }
        }

        setCheckable(false);
        setRadioable(false);

        // The registered key is the label without the '&'. A second item with the same label
        // replaces the earlier entry in the table.
        putHashtable(value, currentItem);
    }

    // If set, then override the normal checkable/radioable attribute settings
    // to produce a menu item which can be either. This is for a single menu
    // item which can change between checkable, radioable and normal menu item
    // styles.
    public void setCreateMorphable(boolean state) {
        createMorphable = state;
    }

    /**
     * The item class is chosen in order: a bar parent gets a JMenu, since bars hold menus; then
     * morphable, then checkbox, then radio, then a plain item. Example: setCheckable(true)
     * followed by setItemToAdd("Bold") creates a JCheckBoxMenuItem, and because the styles are
     * reset below, the next item is plain.
     */
    private void addMenuItem(String value, char keyLetter) {
        ensureMenu();

        if (parentItem instanceof JMenuBar) {
            currentItem = new JMenu(value);
        } else if (createMorphable) {
            currentItem = new MorphableMenuItem(value);
        } else {
            if (isCheckable()) {
                currentItem = new JCheckBoxMenuItem(value);
            } else if (isRadioable()) {
                currentItem = new JRadioButtonMenuItem(value);
            } else {
                currentItem = new JMenuItem(value);
            }
        }

        if (parentItem instanceof JMenuBar) {
            ((JMenuBar) parentItem).add(currentItem);
        } else if (parentItem instanceof JMenu) {
            ((JMenu) parentItem).add(currentItem);
        }

        if (keyLetter != (char) 0) {
            try {
                ((AbstractButton) currentItem).setMnemonic(keyLetter);
            } catch (Throwable e) {
            }
        }

        // The one-shot style flags are cleared so that they apply to a single item only.
        setCheckable(false);
        setRadioable(false);
        setCreateMorphable(false);

        putHashtable(value, currentItem);
    }

    public void setHelpMenu() {
        setHelpMenu(true);
    }

    /**
     * Takes effect only when the current item is a JMenu and the root is a JMenuBar; any failure
     * is swallowed.
     */
    public void setHelpMenu(boolean state) {
        try {
            if (state && currentItem instanceof JMenu) {

                ((JMenuBar) menuRoot).setHelpMenu((JMenu) currentItem);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns false on any failure, including a root that is not a JMenuBar.
     */
    public boolean isHelpMenu() {
        try {
            if (currentItem != ((JMenuBar) menuRoot).getHelpMenu()) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    public int getHelpMenu() {
        return isHelpMenu() ? 1 : 0;
    }

    /**
     * Removes the item from its Swing parent but leaves its table entry, so setItem can still find
     * it. An unknown label makes both attempts throw, both are caught, and nothing happens.
     */
    public void setItemToDelete(String value) {
        JComponent itemToDelete = findItem(value);
        try {
            itemToDelete.getParent().remove(itemToDelete);
        } catch (Exception e) {
            try {
                ((JMenuBar) itemToDelete.getParent()).remove(itemToDelete);
            } catch (Exception e1) {
            }
        }
    }

    public void setItem(int value) {
        setItem(String.valueOf(value));
    }

    /**
     * Looks up by label or decimal id. When nothing is found, the root becomes current, so later
     * setters act on the whole root.
     */
    public void setItem(String value) {

        currentItem = findItem(value);
        if (currentItem == null) {
            currentItem = menuRoot;
        }
    }

    /**
     * Returns "" when there is no current item or when it is not a JMenuItem, such as a bar root.
     */
    public String getItem() {
        try {
            if (currentItem == null) {
                return ("");
            }
            return ((JMenuItem) currentItem).getText();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A separator is added only when the parent is a JMenu; on a bar or popup parent the cast
     * fails and nothing is added.
     */
    public void setSeparator() {
        try {
            ensureMenu();
            ((JMenu) parentItem).addSeparator();
        } catch (Throwable e) {
        }
    }

    public void setKey(char c) {
        if (currentItem != null) {
            ((AbstractButton) currentItem).setMnemonic(c);
        }
    }

    /**
     * Normalises the text before parsing it with KeyStroke.getKeyStroke: "ctrl " becomes "control
     * " and '-' becomes a space. If parsing fails, it retries with the last character upper-cased.
     * Example: "ctrl s" becomes "control s", which does not parse, and then "control S", which
     * does. If both fail, a null accelerator is set.
     */
    public void setAccelerator(String value) {
        if (currentItem != null && value != null) {
            value = value.trim();
            try {
                if (value.startsWith("ctrl ")) {
                    value = "control " + value.substring(5);
                }
            } catch (Exception e) {
            }
            value = value.replace('-', ' ');

            KeyStroke keyStroke = KeyStroke.getKeyStroke(value);
            if (keyStroke == null) {
                // Retry with the key character in upper case
                try {
                    value = value.substring(0, value.length() - 1) + value.substring(value.length() - 1).toUpperCase();
                    keyStroke = KeyStroke.getKeyStroke(value);
                } catch (Exception e) {
                }
            }

            ((JMenuItem) currentItem).setAccelerator(keyStroke);
        }
    }

    /**
     * An unknown label sets null, and ensureMenu in the next add then resets the parent to the
     * root.
     */
    public void setParentItem(String value) {
        parentItem = findItem(value);
    }

    /**
     * Selects the item by id, then applies the check state; setActive runs twice, once inside
     * setAcuCheck and again here.
     */
    public void check(int value, boolean state) {
        try {
            setItem(value);
            setAcuCheck(state);
            setActive(state);
        } catch (Throwable e) {
        }
    }

    /**
     * Sets the active style for the current item. A morphable item is also switched into checkbox
     * mode and selected directly.
     */
    public void setAcuCheck(boolean state) {
        if (currentItem != null) {

            try {
                setActive(state);

                if (currentItem instanceof MorphableMenuItem) {
                    MorphableMenuItem m = (MorphableMenuItem) currentItem;
                    m.setCheckBox(true);
                    m.setSelected(state);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Unlike check(int, boolean), this does not switch a morphable item into checkbox mode.
     */
    public void check(String value, boolean state) {
        try {
            setItem(value);
            setActive(state);
        } catch (Throwable e) {
        }
    }

    /**
     * An unknown id makes the root current, so the whole root is enabled or disabled.
     */
    public void enable(int value, boolean state) {
        try {
            setItem(value);
            currentItem.setEnabled(state);
        } catch (Throwable e) {
        }
    }

    public void enable(String value, boolean state) {
        try {
            setItem(value);
            currentItem.setEnabled(state);
        } catch (Throwable e) {
        }
    }

    /**
     * Synchronized lazy creation, so concurrent first calls get the same table.
     */
    private synchronized Hashtable<Object, Object> getMenuHashtable() {
        if (menuHashtable == null) {
            menuHashtable = new Hashtable<Object, Object>();
        }
        return menuHashtable;
    }

    private JComponent findItem(int key) {
        return findItem(String.valueOf(key));
    }

    /**
     * Tries the exact key first, then the key with its first '&' removed. Example: "&Open" finds
     * the item registered as "Open". A null key makes Hashtable throw, and the catch returns null.
     */
    private JComponent findItem(String key) {
        try {
            Object value = getMenuHashtable().get(key);
            if (value == null) {
                // Retry without the mnemonic marker
                int index = key.indexOf('&');
                if (index >= 0) {
                    String left;
                    if (index > 0) {
                        left = key.substring(0, index);
                    } else {
                        left = "";
                    }
                    String right;
                    if (index < (key.length() - 1)) {
                        right = key.substring(index + 1);
                    } else {
                        right = "";
                    }
                    value = getMenuHashtable().get(left + right);
                }
            }
            return (JComponent) value;
        } catch (Exception e) {
        }
        return null;
    }

    private void putHashtable(String key, Object value) {
        getMenuHashtable().put(key, value);
    }

    private void putHashtable(int key, Object value) {
        putHashtable(String.valueOf(key), value);
    }

    /**
     * These setters attach this listener to the current item first, then store the value under a
     * client property that actionPerformed reads. The Variable forms set the move targets lmenu.u,
     * lmenu.u.t and lmenu.u.f.
     */
    public void setNotifyValue(com.welbenex.ecs.exec.Variable value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.u", value);
        }
    }

    public void setNotifyTrueValue(com.welbenex.ecs.exec.Variable value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.u.t", value);
        }
    }

    public void setNotifyFalseValue(com.welbenex.ecs.exec.Variable value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.u.f", value);
        }
    }

    /**
     * The String forms store a fixed return value that replaces the computed one: lmenu.r in
     * general, or lmenu.r.t or lmenu.r.f by state.
     */
    public void setNotifyValue(String value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.r", value);
        }
    }

    public void setNotifyTrueValue(String value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.r.t", value);
        }
    }

    public void setNotifyFalseValue(String value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.r.f", value);
        }
    }

    /**
     * Termination codes are stored as Integers, since actionPerformed casts them back to Integer.
     */
    public void setTerminationValue(int value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.t", Integer.valueOf(value));
        }
    }

    public void setTerminationTrueValue(int value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.t.t", Integer.valueOf(value));
        }
    }

    public void setTerminationFalseValue(int value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.t.f", Integer.valueOf(value));
        }
    }

    /**
     * The exception codes lmenu.e, lmenu.e.t and lmenu.e.f are checked before the termination
     * codes in actionPerformed.
     */
    public void setExceptionValue(int value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.e", Integer.valueOf(value));
        }
    }

    public void setExceptionTrueValue(int value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.e.t", Integer.valueOf(value));
        }
    }

    public void setExceptionFalseValue(int value) {
        listenToCurrent();
        if (currentItem != null) {
            currentItem.putClientProperty("lmenu.e.f", Integer.valueOf(value));
        }
    }

    /**
     * Returns the current item's id when it has one, and otherwise the component's inherited id.
     */
    public int getId() {
        if (currentItem != null) {
            try {
                Integer id = (Integer) currentItem.getClientProperty("lmenu.id");
                if (id != null)
                    return id.intValue();
            } catch (Throwable e) {
            }
        }
        return super.getId();
    }

    /**
     * Stores the id on the item, registers it under its decimal string so setItem(int) can find
     * it, and attaches the listener. The superclass id is set even when there is no current item.
     */
    public void setId(int value) {
        if (currentItem != null) {
            try {
                currentItem.putClientProperty("lmenu.id", Integer.valueOf(value));
            } catch (Throwable e) {
            }

            // Allow the item to be looked up by its integer ID
            putHashtable(value, currentItem);

            listenToCurrent();
        }
        super.setId(value);
    }

    /**
     * The marker property makes sure each item gets this listener only once. For a non-button such
     * as a bar root, the cast fails after the marker is already set.
     */
    private void listenToCurrent() {
        if (currentItem == null) {
            return;
        }
        if (currentItem.getClientProperty(PROP_MENU_LISTENER) != null) {
            return;
        }
        currentItem.putClientProperty(PROP_MENU_LISTENER, PROP_MENU_LISTENER);
        try {
            ((AbstractButton) currentItem).addActionListener(this);
        } catch (Exception e) {
        }
    }

    /**
     * A zero value is ignored. Any other value empties the root, leaving only a popup root hidden,
     * but keeps the root and the lookup table, so findItem can still return removed items.
     */
    public void setResetMenu(int value) {
        // Zero is a no-op, so reset happens only on a nonzero request.
        if (value == 0) {
            return;
        }

        // remove all contents of this menu
        try {
            // The root is hidden while it is emptied. A missing root makes this throw, the catch
            // absorbs it, and the fields below are still reset.
            menuRoot.setVisible(false);
            menuRoot.removeAll();
            if (!(menuRoot instanceof JPopupMenu)) {
                menuRoot.setVisible(true);
            }
        } catch (Throwable e) {
        }

        // With both cleared, the next add goes through ensureMenu, which makes the root the parent
        // again.
        parentItem = null;
        currentItem = null;
    }

}
