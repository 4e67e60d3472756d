package com.welbenex.ecs.jfc;

/**
 * Receives the presses of a pager's buttons (LPager): one line or one page up or down, the first
 * or the last page.
 */
public interface PageListener extends SpinnerListener {
    /**
     * Page moves only; the one-line moves come through the SpinnerListener methods.
     */
    void pageIncrease();

    void pageDecrease();

    void pageFirst();

    void pageLast();
}
