package com.welbenex.ecs.jfc;

import java.awt.GridLayout;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A pager beside a paged list box: buttons for the first page, a page up, a line up, a line down,
 * a page down and the last page, each told to the listeners (the list box).
 */
public class LPager extends LComponent {
    private static final long serialVersionUID = 1L;
    /**
     * A copy-on-write list lets a listener add or remove itself while a click is being sent,
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<PageListener> listeners = new CopyOnWriteArrayList<>();

    public LPager() {
        // One column of six equal rows, one per button, in the order added below.
        setLayout(new GridLayout(6, 1));
        add(button(SwingConstants.NORTH, "First page", PageListener::pageFirst));
        add(button(SwingConstants.NORTH, "Page up", PageListener::pageIncrease));
        add(button(SwingConstants.NORTH, "Line up", PageListener::spinnerIncrease));
        add(button(SwingConstants.SOUTH, "Line down", PageListener::spinnerDecrease));
        add(button(SwingConstants.SOUTH, "Page down", PageListener::pageDecrease));
        add(button(SwingConstants.SOUTH, "Last page", PageListener::pageLast));
    }

    private JButton button(int direction, String tip, Consumer<PageListener> action) {
        JButton b = new BasicArrowButton(direction);
        b.setToolTipText(tip);
        // Clicking a paging button leaves keyboard focus where it was, normally the list box.
        b.setFocusable(false);
        b.addActionListener(e -> listeners.forEach(action));
        return b;
    }

    public void addPageListener(PageListener l) {
        // The same listener added twice is still told only once per click.
        listeners.addIfAbsent(l);
    }

    public void removePageListener(PageListener l) {
        listeners.remove(l);
    }
}
