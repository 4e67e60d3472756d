package com.welbenex.ecs.jfc;

/**
 * Receives the presses of a spinner's up and down arrows (LSpinner).
 */
public interface SpinnerListener {
    /**
     * Called for the up arrow; spinnerDecrease is the matching down-arrow call.
     */
    void spinnerIncrease();

    void spinnerDecrease();
}
