/*
 * Records what one configured key does during ACCEPT. Each factory fills one field and leaves the
 * other two at their unused markers: 0 for edit and -1 for termination and exception. isEdit,
 * isTerminating and isException test for those markers. The isEditX methods compare the edit code
 * with the EDIT_ constants, which KeyStroke reaches through setting words such as LEFT or NEXT.
 */
package com.welbenex.ecs.exec;

/**
 * What a configured key does during ACCEPT: an edit action (move, delete, insert ...), ending the
 * field with a termination value, or raising an exception value.
 */
public class KeyStrokeAction {
    /**
     * Codes start at 1 because an edit value of 0 means the action is not an edit.
     */
    public static final int EDIT_LEFT = 1, EDIT_RIGHT = 2, EDIT_UP = 3, EDIT_DOWN = 4, EDIT_HOME = 5, EDIT_END = 6,
            EDIT_BACKSPACE = 7, EDIT_DELETE = 8, EDIT_TOGGLE_INSERT = 9, EDIT_NEXT_FIELD = 10,
            EDIT_PREVIOUS_FIELD = 11, EDIT_FIRST_FIELD = 12, EDIT_LAST_FIELD = 13;

    /**
     * One of the EDIT_ codes, or 0 when the key ends the field or raises an exception.
     */
    private final int edit;
    /**
     * The value the field ends with, or -1 when the key does not end it.
     */
    private final int termination;
    /**
     * The exception value raised, or -1 when the key raises none.
     */
    private final int exception;

    private KeyStrokeAction(int edit, int termination, int exception) {
        this.edit = edit;
        this.termination = termination;
        this.exception = exception;
    }

    public static KeyStrokeAction edit(int action) {
        return new KeyStrokeAction(action, -1, -1);
    }

    public static KeyStrokeAction terminate(int value) {
        return new KeyStrokeAction(0, value, -1);
    }

    public static KeyStrokeAction exception(int value) {
        return new KeyStrokeAction(0, -1, value);
    }

    public boolean isEdit() {
        return edit != 0;
    }

    public boolean isTerminating() {
        // Zero is a valid termination value, so the unused marker is -1 and the test is >= 0
        // rather than != 0.
        return termination >= 0;
    }

    public int getTermination() {
        return termination;
    }

    public boolean isException() {
        return exception >= 0;
    }

    public int getException() {
        return exception;
    }

    public boolean isEditLeft() {
        return edit == EDIT_LEFT;
    }

    public boolean isEditRight() {
        return edit == EDIT_RIGHT;
    }

    public boolean isEditUp() {
        return edit == EDIT_UP;
    }

    public boolean isEditDown() {
        return edit == EDIT_DOWN;
    }

    public boolean isEditHome() {
        return edit == EDIT_HOME;
    }

    public boolean isEditEnd() {
        return edit == EDIT_END;
    }

    public boolean isEditBackspace() {
        return edit == EDIT_BACKSPACE;
    }

    public boolean isEditDelete() {
        return edit == EDIT_DELETE;
    }

    public boolean isEditToggleInsert() {
        return edit == EDIT_TOGGLE_INSERT;
    }

    public boolean isEditMoveToNextField() {
        return edit == EDIT_NEXT_FIELD;
    }

    public boolean isEditMoveToPreviousField() {
        return edit == EDIT_PREVIOUS_FIELD;
    }

    public boolean isEditMoveToFirstField() {
        return edit == EDIT_FIRST_FIELD;
    }

    public boolean isEditMoveToLastField() {
        return edit == EDIT_LAST_FIELD;
    }
}
