/*
 * Enforces an entry field's input rules and draws its text. Every insert and replace by the user
 * passes through the document filter FieldFilter, which runs accept to drop, convert or cut the
 * characters and can then move the focus on. setText raises programText so the program's own text
 * bypasses those rules, and it clears typed, which user edits set and the focus-lost handler reads
 * to decide whether to apply automatic decimals. updateUI installs a UI whose views are rebuilt on
 * each wrap change: unwrapped text gets FieldView, which shifts lines for the alignment and draws
 * the password character. The getForeground and getBackground overrides produce inverse and
 * blinking text.
 */
package com.welbenex.ecs.jfc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.WrappedPlainView;

/**
 * The text area of an entry field. Besides a JTextArea it keeps the field's input rules: at most
 * dataBufferLength characters, digits only, upper or lower case, a mask (<code>#</code> a digit,
 * <code>A</code> a letter, <code>X</code> any character, any other character itself), returns and
 * tabs kept or not, AUTO (a full field moves the focus on) and automatic decimals, which apply to
 * what the user types and not to the text the program sets; and its looks:
 * a password character shown for each character, blinking, underlined or inverse text, the text
 * aligned left, right or centered. A required field keeps the focus while it is empty.
 */
public class SJTextArea extends JTextArea {
    private static final long serialVersionUID = 1L;

    private boolean selectOnFocus;
    private boolean includeTabs = true;
    private boolean includeReturn = true;
    private boolean numericsOnly;
    private boolean forceUppercase;
    private boolean forceLowercase;
    private boolean auto;
    private boolean required;
    private boolean inverse;
    private boolean underline;
    private boolean blinkHidden;
    /**
     * Below zero means no length limit: accept cuts text only when this is zero or more, and AUTO
     * acts only when it is above zero.
     */
    private int dataBufferLength = -1;
    /**
     * The number of digits that applyAutoDecimal puts after the point; zero or less turns
     * automatic decimals off.
     */
    private int autoDecimal;
    private int minimumValue;
    private int maximumValue;
    /**
     * Zero means no password character, and the views then draw the real text.
     */
    private char passwordChar;
    private int horizontalAlignment = SwingConstants.LEFT;
    private String mask;
    private Timer blinkTimer;
    /** While the program sets the text: the input rules are for what the user types. */
    private boolean programText;
    /** Whether the user has changed the text since the program last set it. */
    private boolean typed;

    public SJTextArea() {
        ((AbstractDocument) getDocument()).setDocumentFilter(new FieldFilter());
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Temporary focus changes, such as a switch to another window, leave the selection
                // as it is.
                if (selectOnFocus && !e.isTemporary())
                    selectAll();
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Only text the user changed gets automatic decimals; applyAutoDecimal's own
                // setText clears typed, so a later focus loss does not apply them a second time.
                if (!e.isTemporary() && typed)
                    applyAutoDecimal();
            }
        });
        setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent input) {
                // An input verifier that returns false keeps the focus in the field; text made
                // only of spaces counts as empty.
                return !required || getText().trim().length() > 0;
            }
        });
    }

    @Override
    public void updateUI() {
        setUI(new BasicTextAreaUI() {
            @Override
            public View create(Element elem) {
                // Wrapped fields use the stock WrappedPlainView, so alignment and the password
                // character show only when line wrap is off.
                return getLineWrap() ? new WrappedPlainView(elem, getWrapStyleWord()) : new FieldView(elem);
            }
        });
    }

    // ------------- input rules -------------
    /** Whether text may go in at offs (the length, the mask), converted to the field's case. */
    private String accept(int offs, int removed, String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder();
        int pos = offs;
        for (char c : text.toCharArray()) {
            if (c == '\n' && !includeReturn)
                continue;
            if (c == '\t' && !includeTabs)
                continue;
            // Signs, points and commas are kept at any position; their order and count are not
            // checked.
            if (numericsOnly && !(Character.isDigit(c) || c == '-' || c == '+' || c == '.' || c == ','))
                continue;
            // The mask position starts at offs and advances only for characters that are kept, and
            // typing past the mask's end drops the rest. With mask "##-##", typing "1234" at
            // offset 0 gives "12-4": the literal '-' replaces the typed '3'.
            if (mask != null && !mask.isEmpty()) {
                if (pos >= mask.length())
                    break;
                char m = mask.charAt(pos);
                if ((m == '#' && !Character.isDigit(c)) || (m == 'A' && !Character.isLetter(c)))
                    continue;
                if (m != '#' && m != 'A' && m != 'X')
                    c = m;
            }
            // When both case flags are set, upper case wins.
            if (forceUppercase)
                c = Character.toUpperCase(c);
            else if (forceLowercase)
                c = Character.toLowerCase(c);
            sb.append(c);
            pos++;
        }
        if (dataBufferLength >= 0) {
            // The removed characters count as freed room. With a limit of 5 and a document of 4
            // characters, replacing 1 character leaves room for 5 - (4 - 1) = 2. A document
            // already past the limit gets a negative room, so nothing is inserted.
            int room = dataBufferLength - (getDocument().getLength() - removed);
            if (sb.length() > room)
                sb.setLength(Math.max(0, room));
        }
        return sb.toString();
    }

    private final class FieldFilter extends DocumentFilter {
        @Override
        public void insertString(FilterBypass fb, int offs, String text, AttributeSet a) throws BadLocationException {
            // Inserts go through replace, so both follow the same rules and both set typed.
            replace(fb, offs, 0, text, a);
        }

        @Override
        public void remove(FilterBypass fb, int offs, int length) throws BadLocationException {
            // Deletions by the user mark the text as changed; no rule limits what may be removed.
            typed |= !programText;
            super.remove(fb, offs, length);
        }

        @Override
        public void replace(FilterBypass fb, int offs, int length, String text, AttributeSet a)
                throws BadLocationException {
            // Program text is inserted unchanged and does not set typed.
            if (programText) {
                super.replace(fb, offs, length, text, a);
                return;
            }
            typed = true;
            String s = accept(offs, length, text);
            super.replace(fb, offs, length, s, a);
            // AUTO moves the focus only when this edit added characters, filled the field to its
            // limit and the field has the focus.
            if (auto && dataBufferLength > 0 && s != null && s.length() > 0
                    && fb.getDocument().getLength() >= dataBufferLength && hasFocus())
                transferFocus();
        }
    }

    /** The text that the program shows: the input rules do not apply to it. */
    @Override
    public void setText(String t) {
        typed = false;
        // The flag is raised only for the duration of super.setText, and the finally block lowers
        // it even when the call throws.
        programText = true;
        try {
            super.setText(t);
        } finally {
            programText = false;
        }
    }

    /** With automatic decimals, digits typed without a decimal point get one before the last autoDecimal of them. */
    private void applyAutoDecimal() {
        String t = getText().trim();
        // Only a plain integer with an optional sign is changed. With autoDecimal 2, "12345"
        // becomes "123.45".
        if (autoDecimal <= 0 || t.isEmpty() || t.indexOf('.') >= 0 || !t.matches("[-+]?\\d+"))
            return;
        String sign = Character.isDigit(t.charAt(0)) ? "" : t.substring(0, 1);
        String digits = sign.isEmpty() ? t : t.substring(1);
        // Zeros are added until at least one digit stays before the point: "-5" becomes "-005",
        // which gives "-0.05".
        while (digits.length() <= autoDecimal)
            digits = "0" + digits;
        int cut = digits.length() - autoDecimal;
        setText(sign + digits.substring(0, cut) + "." + digits.substring(cut));
    }

    /** Removes the selected text, or the character at the caret when nothing is selected. */
    public void delete() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        // When the caret is at the end and nothing is selected, end stays equal to start and
        // nothing is removed.
        if (start == end)
            end = Math.min(start + 1, getDocument().getLength());
        if (end > start)
            replaceRange("", start, end);
    }

    public void setSelectOnFocus(boolean state) {
        selectOnFocus = state;
    }

    public void setIncludeTabs(boolean state) {
        includeTabs = state;
    }

    public void setIncludeReturn(boolean state) {
        includeReturn = state;
    }

    public boolean isIncludeReturn() {
        return includeReturn;
    }

    public void setNumericsOnly(boolean state) {
        numericsOnly = state;
    }

    public void setForceUppercase(boolean state) {
        forceUppercase = state;
    }

    public void setForceLowercase(boolean state) {
        forceLowercase = state;
    }

    public void setAuto(boolean state) {
        auto = state;
    }

    public void setRequired(boolean state) {
        required = state;
    }

    public boolean getRequired() {
        return required;
    }

    public void setMask(String s) {
        mask = s;
    }

    public String getMask() {
        return mask;
    }

    public void setDataBufferLength(int length) {
        dataBufferLength = length;
    }

    public int getDataBufferLength() {
        return dataBufferLength;
    }

    public void setAutoDecimal(int digits) {
        autoDecimal = digits;
    }

    public int getAutoDecimal() {
        return autoDecimal;
    }

    public void setMinimumValue(int value) {
        minimumValue = value;
    }

    public void setMaximumValue(int value) {
        maximumValue = value;
    }

    public void setWordWrap(boolean state) {
        // Both flags are set before the line wrap, so the view built by updateUI already has the
        // word-wrap setting.
        setWrapStyleWord(state);
        setLineWrap(state);
    }

    @Override
    public void setLineWrap(boolean wrap) {
        super.setLineWrap(wrap);
        // Rebuilding the UI makes its create method pick WrappedPlainView or FieldView for the new
        // wrap setting.
        updateUI();
    }

    // ------------- looks -------------
    public void setPasswordChar(char c) {
        passwordChar = c;
        repaint();
    }

    public void setHorizontalAlignment(int alignment) {
        horizontalAlignment = alignment;
        repaint();
    }

    public void setInverse(boolean state) {
        inverse = state;
        repaint();
    }

    public boolean getInverse() {
        return inverse;
    }

    @Override
    public Color getForeground() {
        // While blinking hides the text, it is drawn in the same color as the background, taking
        // inverse into account.
        if (blinkHidden)
            return inverse ? super.getForeground() : super.getBackground();
        return inverse ? super.getBackground() : super.getForeground();
    }

    @Override
    public Color getBackground() {
        // Inverse swaps the two colors, and getForeground swaps them too, so the text stays in
        // contrast with its background.
        return inverse ? super.getForeground() : super.getBackground();
    }

    public void setUnderline(boolean state) {
        underline = state;
        // Setting the font again makes setFont derive it with the new underline value.
        setFont(getFont());
    }

    public boolean getUnderline() {
        return underline;
    }

    @Override
    public void setFont(Font f) {
        if (f != null) {
            // Every font set on the field gets the underline attribute here, including fonts that
            // Swing sets while installing the UI.
            f = f.deriveFont(Map.of(TextAttribute.UNDERLINE, underline ? TextAttribute.UNDERLINE_ON : -1));
        }
        super.setFont(f);
    }

    public void setBlinking(boolean state) {
        if (state && blinkTimer == null) {
            // The Swing timer fires every 500 ms on the event thread, switching the text between
            // shown and hidden.
            blinkTimer = new Timer(500, e -> {
                blinkHidden = !blinkHidden;
                repaint();
            });
            blinkTimer.start();
        } else if (!state && blinkTimer != null) {
            blinkTimer.stop();
            blinkTimer = null;
            // Stopping clears the hidden state, so the text is not left invisible.
            blinkHidden = false;
            repaint();
        }
    }

    public boolean getBlinking() {
        return blinkTimer != null;
    }

    /**
     * The view of an unwrapped field: its lines moved right or to the middle by the alignment,
     * and each character drawn as the password character when one is set.
     */
    private final class FieldView extends PlainView {
        FieldView(Element elem) {
            super(elem);
        }

        private Shape shift(Shape a) {
            // A null shape or a left or leading alignment is drawn unshifted.
            if (a == null || horizontalAlignment == SwingConstants.LEFT || horizontalAlignment == SwingConstants.LEADING)
                return a;
            Rectangle r = a.getBounds();
            int free = r.width - (int) getPreferredSpan(X_AXIS);
            if (free <= 0)
                return a;
            // The shift uses the text's preferred width. For a width of 100 and text 60 wide, the
            // text moves 20 when centered and 40 when aligned right.
            r.x += horizontalAlignment == SwingConstants.CENTER ? free / 2 : free;
            return r;
        }

        private int echoWidth() {
            return getFontMetrics(getFont()).charWidth(passwordChar);
        }

        @Override
        public float getPreferredSpan(int axis) {
            if (axis == X_AXIS && passwordChar != 0) {
                Element root = getElement();
                int longest = 0;
                for (int i = 0; i < root.getElementCount(); i++) {
                    Element line = root.getElement(i);
                    // Each line element ends with a newline, which is not counted, so the widest
                    // line is found in characters.
                    longest = Math.max(longest, line.getEndOffset() - line.getStartOffset() - 1);
                }
                // With a password character, the width is the longest line's character count times
                // the width of that character, plus one.
                return longest * echoWidth() + 1;
            }
            return super.getPreferredSpan(axis);
        }

        @Override
        public void paint(Graphics g, Shape a) {
            super.paint(g, shift(a));
        }

        @Override
        protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
            if (passwordChar == 0)
                return super.drawUnselectedText(g, x, y, p0, p1);
            g.setColor(getForeground());
            return echo(g, x, y, p1 - p0);
        }

        @Override
        protected float drawSelectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
            if (passwordChar == 0)
                return super.drawSelectedText(g, x, y, p0, p1);
            g.setColor(getSelectedTextColor());
            return echo(g, x, y, p1 - p0);
        }

        private float echo(Graphics2D g, float x, float y, int n) {
            String s = String.valueOf(passwordChar).repeat(Math.max(0, n));
            g.drawString(s, x, y);
            // The returned end is n password characters wide, to match getPreferredSpan and
            // modelToView.
            return x + n * echoWidth();
        }

        @Override
        public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
            a = shift(a);
            if (passwordChar == 0)
                return super.modelToView(pos, a, b);
            Rectangle r = super.modelToView(pos, a, b).getBounds();
            Element root = getElement();
            Element line = root.getElement(root.getElementIndex(pos));
            // The caret lies at its column times the password character's width, because the
            // echoed text is not as wide as the real text.
            r.x = a.getBounds().x + (pos - line.getStartOffset()) * echoWidth();
            return r;
        }

        @Override
        public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
            a = shift(a);
            if (passwordChar == 0)
                return super.viewToModel(x, y, a, bias);
            // The base view, asked at the left edge, finds the line under y; the column then comes
            // from x. With an echo width of 8 and x 20 past the edge, 2.5 rounds to column 3.
            int pos = super.viewToModel(a.getBounds().x, y, a, bias);
            Element root = getElement();
            Element line = root.getElement(root.getElementIndex(pos));
            // The divisor is at least 1, so a password character of zero width causes no division
            // by zero.
            int column = Math.round((x - a.getBounds().x) / Math.max(1, echoWidth()));
            // The result is kept between the line's start and the position just before its
            // newline.
            return Math.max(line.getStartOffset(), Math.min(line.getEndOffset() - 1, line.getStartOffset() + column));
        }
    }
}
