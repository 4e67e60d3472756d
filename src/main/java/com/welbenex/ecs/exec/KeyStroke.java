package com.welbenex.ecs.exec;

import com.welbenex.term.KeyValue;

import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The keys the runtime configuration assigns to ACCEPT actions (KEYSTROKE, KEYBOARD and
 * MENU-ITEM settings). A setting reads "Edit=Left 37", "Terminate=13 10" or "Exception=27 27":
 * the action, then the key codes it applies to. Keys without a setting keep their default
 * behaviour (getKeyStrokeAction gives null).
 */
public final class KeyStroke {
    private static final Map<Integer, KeyStrokeAction> ACTIONS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> EDITS = Map.ofEntries(Map.entry("LEFT", KeyStrokeAction.EDIT_LEFT),
            Map.entry("RIGHT", KeyStrokeAction.EDIT_RIGHT), Map.entry("UP", KeyStrokeAction.EDIT_UP),
            Map.entry("DOWN", KeyStrokeAction.EDIT_DOWN), Map.entry("HOME", KeyStrokeAction.EDIT_HOME),
            Map.entry("END", KeyStrokeAction.EDIT_END), Map.entry("BACKSPACE", KeyStrokeAction.EDIT_BACKSPACE),
            Map.entry("DELETE", KeyStrokeAction.EDIT_DELETE), Map.entry("INSERT", KeyStrokeAction.EDIT_TOGGLE_INSERT),
            Map.entry("NEXT", KeyStrokeAction.EDIT_NEXT_FIELD), Map.entry("PREVIOUS", KeyStrokeAction.EDIT_PREVIOUS_FIELD),
            Map.entry("FIRST", KeyStrokeAction.EDIT_FIRST_FIELD), Map.entry("LAST", KeyStrokeAction.EDIT_LAST_FIELD));

    private KeyStroke() {
    }

    public static KeyStrokeAction getKeyStrokeAction(KeyEvent evt) {
        // KeyEvent and KeyValue codes share one table.
        return evt == null ? null : ACTIONS.get(evt.getKeyCode());
    }

    public static KeyStrokeAction getKeyStrokeAction(KeyValue kv) {
        return kv == null ? null : ACTIONS.get(kv.getKeyCode());
    }

    /** A KEYSTROKE setting: action=value followed by the key codes. */
    public static void setKeyStroke(String setting) {
        if (setting == null)
            return;
        // "Terminate=13 10" splits into "Terminate=13" and "10", mapping key 10 to terminate(13).
        String[] words = setting.trim().split("\\s+");
        // Needs an action word with '=' and at least one key code.
        if (words.length < 2 || words[0].indexOf('=') < 0)
            return;
        String kind = words[0].substring(0, words[0].indexOf('=')).toUpperCase();
        String value = words[0].substring(words[0].indexOf('=') + 1).toUpperCase();
        KeyStrokeAction action;
        try {
            // Kinds match by prefix and values are upper-cased, so "Edit=Left" and "EDITING=LEFT"
            // both give EDIT_LEFT. An unknown edit name ends in the final else and changes
            // nothing.
            if (kind.startsWith("EDIT") && EDITS.containsKey(value))
                action = KeyStrokeAction.edit(EDITS.get(value));
            else if (kind.startsWith("TERM"))
                action = KeyStrokeAction.terminate(Integer.parseInt(value));
            else if (kind.startsWith("EXC"))
                action = KeyStrokeAction.exception(Integer.parseInt(value));
            else
                return;
            // Codes are parsed and stored one at a time, so in "Edit=Left 37 x 39" key 37 stays
            // mapped while x and 39 are dropped. A later setting for the same code replaces the
            // earlier one.
            for (int i = 1; i < words.length; i++)
                ACTIONS.put(Integer.parseInt(words[i]), action);
        } catch (NumberFormatException e) {
            // a setting that names no key code is ignored
        }
    }

    /** KEYBOARD setting: same form as KEYSTROKE. */
    public static void setKeyboard(String setting) {
        setKeyStroke(setting);
    }

    /** MENU-ITEM setting: same form as KEYSTROKE. */
    public static void setMenuItem(String setting) {
        setKeyStroke(setting);
    }
}
