package com.welbenex.ecs.util;

/**
 * Text helpers for log lines.
 */
public final class String2 {
    private String2() {
    }

    /**
     * The text with each character that cannot be shown (control characters, DEL, NUL) written as
     * <code>\xNN</code>; null stays null.
     */
    public static String makeDisplayable(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // This covers 0x00 to 0x1F and 0x7F, so a tab becomes \x09. Characters above 0x7F are
            // kept.
            if (c < ' ' || c == 0x7f)
                sb.append(String.format("\\x%02X", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
