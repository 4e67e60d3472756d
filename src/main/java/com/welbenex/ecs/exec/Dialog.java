package com.welbenex.ecs.exec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The runtime's questions to the operator (error handling, STOP literal). Without a window
 * system they are asked on the console: the text is written to standard output and the answer
 * read from standard input.
 */
public final class Dialog {
    /**
     * A single reader serves every prompt, so input buffered during one prompt is still there for
     * the next.
     */
    private static final BufferedReader IN = new BufferedReader(new InputStreamReader(System.in));

    private Dialog() {
    }

    public static void showInformationDialog(String title, String text) {
        System.out.println(title == null ? text : title + ": " + text);
    }

    /** Asks for a line of at most length characters; null at the end of input. */
    public static String showInputDialog(String title, String message, int length, boolean modal) {
        String answer = singleLineOfTextInput((title == null ? "" : title + ": ") + message + " ");
        // End of input or a read error yields null, which is returned unchanged.
        if (answer != null && answer.length() > length)
            answer = answer.substring(0, length);
        return answer;
    }

    /** False only for an answer starting with N. */
    public static boolean showYesNoDialog(String title, String message) {
        String answer = singleLineOfTextInput((title == null ? "" : title + ": ") + message + " (Y/N) ");
        // End of input, a blank line and Y all count as yes. Case and leading blanks are ignored.
        return answer == null || !answer.trim().toUpperCase().startsWith("N");
    }

    public static String singleLineOfTextInput(String prompt) {
        System.out.print(prompt);
        // The prompt has no line break, so it is flushed before the read blocks.
        System.out.flush();
        try {
            return IN.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
