package com.welbenex.ecs.jfc;

/**
 * One line of a wrapped label: its text and its width in pixels.
 */
class TextAndWidth {
    private final String text;
    /**
     * Both fields are final, so a line's text and width never change after construction.
     */
    private final int width;

    TextAndWidth(String text, int width) {
        this.text = text;
        this.width = width;
    }

    String getText() {
        return text;
    }

    int getWidth() {
        return width;
    }
}
