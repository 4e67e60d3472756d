package com.welbenex.jcl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of JCL symbols (SET, PROC and EXEC parameters, step results): each node has a name and a
 * string, integer or boolean value, and links to the next node. The first node with a name wins,
 * so a list built by prepending lets later definitions override earlier ones.
 */
public class NameValue implements Iterable<NameValue> {

    private enum Type { NONE, STRING, INTEGER, BOOLEAN }

    /** &NAME, optionally closed by a period that the substitution removes. */
    private static final Pattern SYMBOL = Pattern.compile("&([A-Za-z$#@][A-Za-z0-9$#@_]*)(\\.?)");

    public String name;
    public String stringValue;
    public int intValue;
    public boolean boolValue;
    private Type type = Type.NONE;
    private NameValue next;

    public NameValue(String name) {
        this.name = name;
    }

    /** Copies one node (not the rest of its list). */
    public NameValue(NameValue cpy) {
        this.name = cpy.name;
        this.stringValue = cpy.stringValue;
        this.intValue = cpy.intValue;
        this.boolValue = cpy.boolValue;
        this.type = cpy.type;
    }

    public NameValue set(String value) {
        stringValue = value;
        type = Type.STRING;
        return this;
    }

    public NameValue set(int value) {
        intValue = value;
        type = Type.INTEGER;
        return this;
    }

    public NameValue set(boolean value) {
        boolValue = value;
        type = Type.BOOLEAN;
        return this;
    }

    public boolean isString() {
        return type == Type.STRING;
    }

    public boolean isInteger() {
        return type == Type.INTEGER;
    }

    public boolean isBoolean() {
        return type == Type.BOOLEAN;
    }

    public NameValue next() {
        return next;
    }

    /** Puts this list in front of rest and returns the head (this). */
    public NameValue add(NameValue rest) {
        // rest goes after the last node, so names already in this list are found before those in
        // rest.
        return append(rest);
    }

    /** Puts more at the end of this list and returns the head (this). */
    public NameValue append(NameValue more) {
        // more is linked, not copied, so later changes to its nodes show through this list.
        last().next = more;
        return this;
    }

    private NameValue last() {
        NameValue nv = this;
        while (nv.next != null)
            nv = nv.next;
        return nv;
    }

    public NameValue duplicate() {
        // Every node is copied, so the copy can be changed without touching this list.
        NameValue head = new NameValue(this);
        NameValue tail = head;
        for (NameValue nv = next; nv != null; nv = nv.next) {
            tail.next = new NameValue(nv);
            tail = tail.next;
        }
        return head;
    }

    /** The first node of this list with the name (ignoring case), or null. */
    public NameValue get(String lookFor) {
        if (lookFor == null)
            return null;
        // A leading & is dropped, so get("&A") and get("A") find the same node.
        if (lookFor.startsWith("&"))
            lookFor = lookFor.substring(1);
        for (NameValue nv = this; nv != null; nv = nv.next)
            if (lookFor.equalsIgnoreCase(nv.name))
                return nv;
        return null;
    }

    /** The value of this node as text, with the symbols of symbols substituted. */
    public String evaluate(NameValue symbols) {
        switch (type) {
            case INTEGER:
                // Only string values get substitution. Integers and booleans print as they are.
                return Integer.toString(intValue);
            case BOOLEAN:
                return boolValue ? "TRUE" : "FALSE";
            case STRING:
                return symbols == null ? stringValue : symbols.replace(stringValue);
            default:
                return "";
        }
    }

    /**
     * Substitutes every &NAME of this list in text (a period right after the name is removed with
     * it); names this list does not hold stay as written. Null gives null.
     */
    public String replace(String text) {
        return replace(text, 0);
    }

    /**
     * String values are substituted again inside, up to 20 levels. Past that the raw value is
     * copied, so A=&B with B=&A ends instead of recursing forever.
     */
    private String replace(String text, int depth) {
        if (text == null || text.indexOf('&') < 0)
            return text;
        StringBuilder out = new StringBuilder();
        int from = 0;
        // The group after the name takes one optional period: with HLQ=PROD, &HLQ..DATA becomes
        // PROD.DATA.
        Matcher m = SYMBOL.matcher(text);
        while (m.find(from)) {
            // "&&NAME" is a temporary dataset name, not a symbol
            if (m.start() > 0 && text.charAt(m.start() - 1) == '&') {
                // The whole &&NAME, and a period right after it, is copied unchanged.
                out.append(text, from, m.end());
                from = m.end();
                continue;
            }
            // A name defined with no value set is written back as it was.
            NameValue found = get(m.group(1));
            out.append(text, from, m.start());
            if (found == null || found.type == Type.NONE)
                out.append(m.group());
            else if (found.isString() && depth < 20)
                out.append(replace(found.stringValue, depth + 1));
            else
                out.append(found.evaluate(null));
            from = m.end();
        }
        out.append(text.substring(from));
        return out.toString();
    }

    /** Substitutes the symbols of this list in the string value of item. */
    public void replace(NameValue item) {
        if (item != null && item.isString())
            item.stringValue = replace(item.stringValue);
    }

    /** A copy of a list of qualified names (OUTPUT=*.STEP.NAME) with the symbols substituted. */
    public LinkedList<String[]> replace(LinkedList<String[]> names) {
        if (names == null)
            return null;
        LinkedList<String[]> out = new LinkedList<>();
        // New arrays are built, so the list passed in keeps its unsubstituted names.
        for (String[] qualified : names) {
            String[] copy = new String[qualified.length];
            for (int i = 0; i < qualified.length; i++)
                copy[i] = replace(qualified[i]);
            out.add(copy);
        }
        return out;
    }

    @Override
    public Iterator<NameValue> iterator() {
        return new Iterator<NameValue>() {
            // Iteration starts at this node, not at any earlier head.
            private NameValue at = NameValue.this;

            @Override
            public boolean hasNext() {
                return at != null;
            }

            @Override
            public NameValue next() {
                if (at == null)
                    throw new NoSuchElementException();
                NameValue nv = at;
                at = at.next;
                return nv;
            }
        };
    }

    @Override
    public String toString() {
        // Printed without substitution.
        return name + "=" + evaluate(null);
    }
}
