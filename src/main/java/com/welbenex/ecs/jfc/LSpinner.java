package com.welbenex.ecs.jfc;

import java.awt.GridLayout;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A spinner: an up and a down arrow, one above the other, that tell their listeners (an entry
 * field) to increase or decrease the value.
 */
public class LSpinner extends LComponent {
    private static final long serialVersionUID = 1L;
    /**
     * A copy-on-write list lets a listener add or remove listeners while a click is being
     * dispatched. The dispatch in progress still iterates the old snapshot.
     */
    private final CopyOnWriteArrayList<SpinnerListener> listeners = new CopyOnWriteArrayList<>();

    public LSpinner() {
        setLayout(new GridLayout(2, 1));
        JButton up = new BasicArrowButton(SwingConstants.NORTH);
        JButton down = new BasicArrowButton(SwingConstants.SOUTH);
        // Non-focusable arrows leave keyboard focus where it was, for example in the entry field,
        // when clicked.
        up.setFocusable(false);
        down.setFocusable(false);
        up.addActionListener(e -> listeners.forEach(SpinnerListener::spinnerIncrease));
        down.addActionListener(e -> listeners.forEach(SpinnerListener::spinnerDecrease));
        add(up);
        add(down);
    }

    public void addSpinnerListener(SpinnerListener l) {
        // Registering the same listener twice still gives one callback per click.
        listeners.addIfAbsent(l);
    }

    public void removeSpinnerListener(SpinnerListener l) {
        listeners.remove(l);
    }
}
