package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import com.welbenex.ecs.exec.Handle;

import org.junit.jupiter.api.Test;

/** A menu bar built, changed and refilled through the menu properties, as a program does. */
class LMenuTest {
    @Test
    void endMenuClosesANestedMenuAndItemsCanBeDeletedAndRefilled() {
        LMenu menu = new LMenu();
        menu.setProperty(LMenu.MNP_BEGIN_MENU, "File");
        menu.setProperty(LMenu.MNP_ITEM_TO_ADD, "Open");
        menu.setProperty(LMenu.MNP_BEGIN_MENU, "Recent");
        menu.setProperty(LMenu.MNP_ITEM_TO_ADD, "One");
        menu.setProperty(LMenu.MNP_END_MENU, "");
        menu.setProperty(LMenu.MNP_ITEM_TO_ADD, "Close");
        menu.setProperty(LMenu.MNP_END_MENU, "");
        JMenuBar bar = menu.getJMenuBar();
        JMenu file = bar.getMenu(0);
        // ending a menu adds no item, and the next item goes to the menu that holds it
        assertEquals(1, bar.getMenuCount());
        assertEquals(3, file.getItemCount());
        assertEquals(1, ((JMenu) file.getItem(1)).getItemCount());
        assertEquals("Close", file.getItem(2).getText());

        // an item inside a drop-down menu is deleted
        menu.setProperty(LMenu.MNP_ITEM_TO_DELETE, "Open");
        assertEquals(2, file.getItemCount());
        assertEquals("Recent", file.getItem(0).getText());

        // a reset menu bar shows the items it is refilled with
        menu.setProperty(LMenu.MNP_RESET_MENU, 1);
        menu.setProperty(LMenu.MNP_BEGIN_MENU, "Edit");
        assertEquals(1, bar.getMenuCount());
        assertTrue(bar.isVisible());
    }

    @Test
    void aSubmenuAddedByHandleToAnEmptyMenuIsKept() {
        Handle subHandle = new Handle(Handle.CTL_MENU, true);
        ((LMenu) subHandle.getComponent()).setProperty(LMenu.MNP_ITEM_TO_ADD, "Copy");
        LMenu menu = new LMenu();
        menu.setItemToAdd("Edit", 0, subHandle.getHandleNumber());
        JMenuBar bar = menu.getJMenuBar();
        assertEquals(1, bar.getMenuCount());
        assertEquals("Edit", bar.getMenu(0).getText());
        assertEquals("Copy", bar.getMenu(0).getItem(0).getText());
    }

    @Test
    void aDoubledAmpersandIsNoMnemonicMarker() {
        LMenu menu = new LMenu();
        menu.setProperty(LMenu.MNP_BEGIN_MENU, "R&&D");
        menu.setProperty(LMenu.MNP_ITEM_TO_ADD, "Salt&&");
        JMenu rd = menu.getJMenuBar().getMenu(0);
        assertEquals("R&&D", rd.getText());
        assertEquals(0, rd.getMnemonic());
        assertEquals("Salt&&", rd.getItem(0).getText());
    }
}
