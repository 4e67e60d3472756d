/*
 * Associates each constant with a single character, exposed through the public final field.
 */
package com.welbenex.pgm.sort.reports;

/**
 * Control character enum.
 */
public enum ControlCharacter
{
    ONE('1'),
    HYPHEN('-'),
    ZERO('0'),
    BLANK(' ');

    public final char character;

    ControlCharacter(char character) {
        this.character = character;
    }
}
