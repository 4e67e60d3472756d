package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.Variable;

import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JRootPane;

import org.junit.jupiter.api.Test;

/**
 * The ACCEPT of a screen's controls as a compiled program runs it (as GUIDEMO), without a display:
 * the controls' own key and click handling ends it.
 */
class LComponentAcceptTest {
    @Test
    void requiredFieldKeepsItsAcceptAndAClickBetweenAcceptsEndsTheNext() {
        // The entry field's value is moved into this twenty-character item when an ACCEPT ends
        // with it.
        Variable item = new Variable(20);
        Handle nameHandle = new Handle(Handle.CTL_ENTRY_FIELD, true);
        LEntryField name = (LEntryField) nameHandle.getComponent();
        name.setRequired(true);
        name.setUsing(item);
        // The listeners are added only after the field is made required and given its item.
        nameHandle.addListeners();
        Handle okHandle = new Handle(Handle.CTL_PUSH_BUTTON, true);
        LPushButton ok = (LPushButton) okHandle.getComponent();
        // A click on OK ends an ACCEPT with termination value 100.
        ok.setTerminationValue(100);
        okHandle.addListeners();

        // Enter in the empty REQUIRED field, typed before its ACCEPT runs: the ACCEPT does not end
        name.keyReleased(new KeyEvent(name, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        // The Enter came before the ACCEPT and the field is still empty, so it does not end it and
        // accept(300) times out.
        assertTrue(name.accept(300).isTimeout());

        // the name typed, then a click on OK and the focus coming to OK after it, while no ACCEPT runs:
        // they end the next two ACCEPTs in turn, the name in its item
        name.setSelectionText("Alice");
        ((AbstractButton) ok.getComponent(0)).doClick(0);
        // Both the click and the focus event arrive while no ACCEPT runs. They are kept and end
        // the next ACCEPTs one each, in order.
        ok.focusGained(new FocusEvent(ok, FocusEvent.FOCUS_GAINED));
        // The click ends this ACCEPT with OK's value 100, and the typed text has been moved into
        // the item.
        AcceptEvent e = name.accept(5000);
        assertEquals(100, e.getTerminationValue());
        assertEquals("Alice", item.toString().trim());
        // The focus event ends the second ACCEPT, with event type 3 and not a termination value.
        assertEquals(3, name.accept(5000).getEventType());
    }

    @Test
    void aButtonStyledDefaultBeforeItIsShownBecomesTheWindowsDefaultButton() {
        LPushButton ok = new LPushButton();
        ok.setDefaultButton();
        JRootPane root = new JRootPane();
        root.getContentPane().add(ok);
        // The root pane is found only once the button is inside it, so the default style set
        // earlier takes effect here.
        ok.notifyRootPaneIfDefaultButton();
        // The wrapped JButton, not the LPushButton, is what the root pane holds as its default.
        assertSame(ok.getComponent(0), root.getDefaultButton());
    }

    @Test
    void theNoAutoDefaultStyleMakesTheButtonNotDefaultCapable() {
        LPushButton cancel = new LPushButton();
        cancel.setNoAutoDefault();
        // The style works on the wrapped JButton itself.
        assertFalse(((JButton) cancel.getComponent(0)).isDefaultCapable());
    }
}
