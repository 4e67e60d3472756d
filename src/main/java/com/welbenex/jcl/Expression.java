/*
 * Parses the text of a JCL condition into a tree of Expression nodes and evaluates that tree
 * against a NameValue chain of return codes and symbols. The text constructor splits the text into
 * tokens. A recursive descent (parseOr, parseAnd, parseNot, parseRelation, parsePrimary) then
 * moves one shared cursor and builds AND, OR, NOT and RELATION nodes over two kinds of leaf: NAME
 * leaves (RC, ABEND, ABENDCC, RUN, possibly qualified) and VALUE leaves (numbers and words).
 * evaluate walks the tree, and relations compare the leaf texts that term returns. The source text
 * is kept so that repr and the XMLDoc constructor can rebuild the same expression.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.XMLDoc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A condition of an IF card (or of a job group WHEN/ERROR): relational tests of return codes,
 * ABEND, ABENDCC and RUN keywords, joined by NOT, AND and OR. Keywords may be qualified by a step
 * (and proc step) name: STEP1.RC, STEP1.PS1.ABEND. Names are looked up in the variables given to
 * evaluate: "RC", "STEP1.RC", "ABEND", "STEP1.RUN" ... (the qualified forms as
 * step.procstep.KEYWORD).
 */
public class Expression {

    public enum RelationalOperator { EQ, NE, GT, GE, LT, LE }

    public enum SpecialNames { RC, ABEND, ABENDCC, RUN }

    /**
     * AND and OR nodes use both children, NOT uses only leftExpr, and RELATION uses both children
     * plus relation. NAME leaves use specialName and qualifier, and VALUE leaves use value.
     */
    private enum Kind { AND, OR, NOT, RELATION, NAME, VALUE }

    /**
     * Each match is one token, and the leading \s* swallows the blanks before it. The
     * two-character operators come before the one-character class so that >= is not read as >
     * followed by =. Dots are allowed in names, so STEP1.PS1.RC is a single token.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(¬=|!=|\\^=|>=|<=|¬>|¬<|[()=<>¬!^&|]|[A-Za-z0-9$#@_.]+)");

    private Kind kind;
    public Expression leftExpr;
    public Expression rightExpr;
    public RelationalOperator relation;
    public SpecialNames specialName;
    /**
     * The text before the last dot of a NAME token, such as STEP1.PS1 for STEP1.PS1.RC; null when
     * the keyword stands alone.
     */
    private String qualifier;
    private String value;
    /**
     * The trimmed condition text that repr writes. copyFrom leaves it untouched, so each
     * constructor sets it itself after copying.
     */
    private String source;

    /** An expression that is always true (a job group ERROR with no condition). */
    public Expression() {
        this.kind = Kind.VALUE;
        this.value = "TRUE";
        this.source = "";
    }

    public Expression(String text) {
        List<String> tokens = tokenize(text);
        // A one-element array, so every parse method can advance the same cursor.
        int[] at = {0};
        Expression e = parseOr(tokens, at);
        // Tokens left over after a complete parse, as in RC > 4 4, make the whole text invalid.
        if (at[0] != tokens.size())
            throw new IllegalArgumentException("Invalid expression: " + text);
        copyFrom(e);
        this.source = text.trim();
    }

    /** Reads the form written by repr(). */
    public Expression(XMLDoc xmlDoc) {
        this();
        // Only a text tag is used; other tags are skipped. A blank or missing text keeps the TRUE
        // leaf set up by this() and leaves the source empty.
        while (xmlDoc != null && xmlDoc.hasNext()) {
            String tag = xmlDoc.nextTag();
            if (tag == null)
                break;
            if (tag.equals("text")) {
                String text = xmlDoc.nextString();
                if (text != null && !text.isBlank())
                    copyFrom(new Expression(text));
                this.source = text == null ? "" : text.trim();
            }
        }
    }

    private Expression(Kind kind, Expression left, Expression right) {
        this.kind = kind;
        this.leftExpr = left;
        this.rightExpr = right;
    }

    private void copyFrom(Expression e) {
        kind = e.kind;
        leftExpr = e.leftExpr;
        rightExpr = e.rightExpr;
        relation = e.relation;
        specialName = e.specialName;
        qualifier = e.qualifier;
        value = e.value;
    }

    public String repr() {
        // Escapes &, < and > so that the condition text can sit inside the element; RC > 4 is
        // written as <text>RC &gt; 4</text>.
        return "<text>" + source.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</text>";
    }

    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        int from = 0;
        while (from < text.length()) {
            if (text.substring(from).isBlank())
                break;
            // A token must start exactly where the previous one ended. find may skip ahead, so a
            // later start means a character that no alternative matches, such as %, and the text
            // is rejected. Trailing blanks end the loop without adding a token.
            if (!m.find(from) || m.start() != from)
                throw new IllegalArgumentException("Invalid expression: " + text);
            tokens.add(m.group(1));
            from = m.end();
        }
        return tokens;
    }

    private static String peek(List<String> t, int[] at) {
        // Tokens are compared in upper case, so and, Rc and ne work like AND, RC and NE. null
        // marks the end of the tokens.
        return at[0] < t.size() ? t.get(at[0]).toUpperCase() : null;
    }

    /**
     * OR binds loosest, then AND, then NOT, then a single relation. For NOT STEP1.RC = 0 OR RC > 4
     * the tree is OR(NOT(STEP1.RC EQ 0), RC GT 4). Chains group to the left, so A | B | C becomes
     * (A | B) | C.
     */
    private static Expression parseOr(List<String> t, int[] at) {
        Expression left = parseAnd(t, at);
        while ("|".equals(peek(t, at)) || "OR".equals(peek(t, at))) {
            at[0]++;
            left = new Expression(Kind.OR, left, parseAnd(t, at));
        }
        return left;
    }

    private static Expression parseAnd(List<String> t, int[] at) {
        Expression left = parseNot(t, at);
        while ("&".equals(peek(t, at)) || "AND".equals(peek(t, at))) {
            at[0]++;
            left = new Expression(Kind.AND, left, parseNot(t, at));
        }
        return left;
    }

    private static Expression parseNot(List<String> t, int[] at) {
        String p = peek(t, at);
        // NOT covers only the relation that follows it, not the AND or OR after it; repeated NOTs
        // nest.
        if ("¬".equals(p) || "!".equals(p) || "^".equals(p) || "NOT".equals(p)) {
            at[0]++;
            return new Expression(Kind.NOT, parseNot(t, at), null);
        }
        return parseRelation(t, at);
    }

    private static Expression parseRelation(List<String> t, int[] at) {
        Expression left = parsePrimary(t, at);
        RelationalOperator op = relop(peek(t, at));
        // Without an operator the primary stands alone, as a bare STEP1.ABEND does. A second
        // operator after a relation is left over and fails the leftover-token check.
        if (op == null)
            return left;
        at[0]++;
        Expression e = new Expression(Kind.RELATION, left, parsePrimary(t, at));
        e.relation = op;
        return e;
    }

    private static RelationalOperator relop(String p) {
        if (p == null)
            return null;
        switch (p) {
            case "=": case "EQ": return RelationalOperator.EQ;
            case "¬=": case "!=": case "^=": case "NE": return RelationalOperator.NE;
            // ¬< and NL give GE, while > and GT give GT.
            case ">": case "GT": case "¬<": case "NL": return p.equals(">") || p.equals("GT") ? RelationalOperator.GT : RelationalOperator.GE;
            case ">=": case "GE": return RelationalOperator.GE;
            case "<": case "LT": return RelationalOperator.LT;
            case "<=": case "LE": case "¬>": case "NG": return RelationalOperator.LE;
            default: return null;
        }
    }

    private static Expression parsePrimary(List<String> t, int[] at) {
        String p = peek(t, at);
        if (p == null)
            throw new IllegalArgumentException("Incomplete expression");
        at[0]++;
        if (p.equals("(")) {
            // A parenthesised group starts again at the loosest level, so in (A | B) & C the OR
            // stays inside the AND.
            Expression e = parseOr(t, at);
            if (!")".equals(peek(t, at)))
                throw new IllegalArgumentException("Missing ) in expression");
            at[0]++;
            return e;
        }
        Expression e = new Expression(Kind.NAME, null, null);
        int dot = p.lastIndexOf('.');
        // The keyword is the part after the last dot: STEP1.PS1.ABENDCC gives ABENDCC qualified by
        // STEP1.PS1.
        String keyword = dot < 0 ? p : p.substring(dot + 1);
        for (SpecialNames sn : SpecialNames.values())
            if (sn.name().equals(keyword)) {
                e.specialName = sn;
                e.qualifier = dot < 0 ? null : p.substring(0, dot);
                return e;
            }
        // A term that is not a keyword must be a plain word or number with no dot, so STEP1.FOO is
        // rejected.
        if (!p.matches("[A-Z0-9$#@_]+"))
            throw new IllegalArgumentException("Invalid term in expression: " + p);
        e.kind = Kind.VALUE;
        e.value = p;
        return e;
    }

    private NameValue lookup(NameValue localVars) {
        if (localVars == null)
            return null;
        // The key is qualifier.KEYWORD, for example STEP1.PS1.RC, or the bare keyword, for example
        // RC.
        String key = (qualifier == null ? "" : qualifier + ".") + specialName.name();
        return localVars.get(key);
    }

    /** The value of a term as text, null when it is unknown (a step that has not run). */
    private String term(NameValue localVars) {
        if (kind == Kind.VALUE) {
            NameValue symbol = localVars == null ? null : localVars.get(value);
            // A word that names a variable takes that variable's value, so a symbol can stand on
            // either side of a relation. An all-digit value stays literal even when a variable has
            // that name.
            return symbol != null && !value.matches("[0-9]+") ? symbol.evaluate(localVars) : value;
        }
        if (kind == Kind.NAME) {
            NameValue v = lookup(localVars);
            return v == null ? null : v.evaluate(localVars);
        }
        // A node that is not a leaf gives TRUE or FALSE, so it can still be compared.
        return evaluate(localVars) ? "TRUE" : "FALSE";
    }

    private static int compare(String a, String b) {
        try {
            // Both sides are compared as ints when both parse, so 10 is greater than 9. Otherwise
            // they are compared as text ignoring case, where 10 sorts before 9.
            return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    public boolean evaluate(NameValue localVars) {
        switch (kind) {
            case AND:
                return leftExpr.evaluate(localVars) && rightExpr.evaluate(localVars);
            case OR:
                return leftExpr.evaluate(localVars) || rightExpr.evaluate(localVars);
            case NOT:
                return !leftExpr.evaluate(localVars);
            case RELATION: {
                String a = leftExpr.term(localVars);
                String b = rightExpr.term(localVars);
                // If either side has no value, such as the RC of a step that has not run, every
                // relation is false, NE included.
                if (a == null || b == null)
                    return false;
                int c = compare(a, b);
                switch (relation) {
                    case EQ: return c == 0;
                    case NE: return c != 0;
                    case GT: return c > 0;
                    case GE: return c >= 0;
                    case LT: return c < 0;
                    default: return c <= 0;
                }
            }
            case NAME: {
                NameValue v = lookup(localVars);
                if (v == null)
                    return false;
                // A bare keyword is true when its boolean is true, its integer is non-zero, or its
                // text is non-empty and not FALSE.
                if (v.isBoolean())
                    return v.boolValue;
                if (v.isInteger())
                    return v.intValue != 0;
                return v.stringValue != null && !v.stringValue.isEmpty() && !"FALSE".equalsIgnoreCase(v.stringValue);
            }
            default: {
                // A VALUE leaf is true unless its text, after any symbol lookup, is FALSE or 0.
                // The TRUE leaf of the no-argument constructor takes this branch.
                String v = term(localVars);
                return !"FALSE".equalsIgnoreCase(v) && !"0".equals(v);
            }
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            // AND and OR nodes are parenthesised, and relations print their operator by enum name,
            // so RC > 4 prints as RC GT 4.
            case AND: return "(" + leftExpr + " & " + rightExpr + ")";
            case OR: return "(" + leftExpr + " | " + rightExpr + ")";
            case NOT: return "¬" + leftExpr;
            case RELATION: return leftExpr + " " + relation + " " + rightExpr;
            case NAME: return (qualifier == null ? "" : qualifier + ".") + specialName;
            default: return value;
        }
    }
}
