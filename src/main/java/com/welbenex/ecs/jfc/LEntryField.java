package com.welbenex.ecs.jfc;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.util.String2;
import com.welbenex.ecs.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Defines a LEntryField object, an entry field backed by a text area in a
 * scroll pane, with an optional spinner or file browse button.
 * Only fonts with all the needed glyphs can show the data.
 */
public final class LEntryField extends LComponent implements SpinnerListener, FocusListener, KeyListener, ActionListener {
        private static final String PGM = "LEntryField";
/**
 * Create an entry field, supporting characters from any language.
 */
        public LEntryField() {
                super();
                textArea = new SJTextArea();
                spinnerControl = new LSpinner();
                spinnerControl.setVisible(false);
                scrollPane = new JScrollPane(textArea);
        
                // The blue background is set only on the outer panel, which does not pass it to
                // the text area.
                super.setBackground(Color.blue);
                originalBorder = scrollPane.getBorder();
                textArea.setSelectOnFocus(true);
                textArea.setBorder(null);
                textArea.setWrapStyleWord(false);
                textArea.setLineWrap(false);
                textArea.setIncludeTabs(false);
                // Returns are not kept in the stored text unless the use-return style turns them
                // on.
                setIncludeReturn(false);
                
                setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
                setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);

                setLayout(new BorderLayout());
                add(scrollPane, BorderLayout.CENTER);
                add(spinnerControl, BorderLayout.EAST);
                // One line by default, so addNotify applies the single-line character limit.
                lines = 1.0;
        }
/**
 * Call this setter to make the data associated with this field blink.
 */
        public void setBlinking() {
                setBlinking(true);
        }
/**
 * Call this setter with a boolean parameter as the state of whether this
 * field blinks.
 * @param state boolean state of whether this field blinks
 */
        public void setBlinking(boolean state) {
                textArea.setBlinking(state);
        }
/**
 * Call this getter, which returns an integer boolean 0 or 1 as whether this
 * field blinks.
 * @return int boolean 0 or 1 whether this field blinks
 */
        public int getBlinking() {
                return (textArea.getBlinking() ? 1 : 0);
        }
/**
 * Call this setter to make the data associated with this field underlined.
 */
        public void setUnderline() {
                setUnderline(true);
        }
/**
 * Call this setter with a boolean parameter as the state of whether this
 * field is underlined.
 * @param state boolean state of whether this field is underlined
 */
        public void setUnderline(boolean state) {
                textArea.setUnderline(state);
        }
/**
 * Call this getter, which returns an integer boolean 0 or 1 as whether this
 * field is underlined.
 * @return int boolean 0 or 1 whether this field is underlined
 */
        public int getUnderline() {
                return (textArea.getUnderline() ? 1 : 0);
        }
/**
 * Right-justifies the data in this field.
 */
        public void setJustified() {
                setJustified(true);
        }
/**
 * Right-justifies the data when true, left-justifies it when false.
 * @param state boolean state of whether to right align the data
 */
        public void setJustified(boolean state) {
                if (state) {
                        setRight();
                } else {
                        setLeft();
                }
        }
/**
 * This getter returns an integer boolean 0 or 1 whether the data is
 * right justified in the field.
 * @return integer boolean whether the data is right justified in the field
 */
        public int getJustified() {
                return (isRight() ? 1 : 0);
        }
/**
 * This setter turns on blanking out the field when the data is only zeros,
 * decimal points, spaces and minus signs.
 */
        public void setBlankWhenZero() {
                blankWhenZero = true;
        }
/**
 * This setter configures whether to blank out the field when the data is only
 * zeros, decimal points, spaces and minus signs.
 * @param state boolean for whether to blank out an entire field as needed.
 */
        public void setBlankWhenZero(boolean state) {
                blankWhenZero = state;
        }
/**
 * This getter returns an integer boolean 0 or 1 whether this field
 * blanks out zero data.
 * @return int boolean 0 or 1 whether this field blanks out zero data
 */
        public int getBlankWhenZero() {
                return (blankWhenZero ? 1 : 0);
        }
        
        public void keyPressed(KeyEvent event) {
        }
        public void keyReleased(KeyEvent event) {
                int keyCode = event.getKeyCode();
        
                // Navigation keys never raise key events; up and down pass only in multiline
                // fields, Enter only with no modifiers when returns are embedded, and Tab only
                // when tabs are embedded.
                if (keyCode == KeyEvent.VK_LEFT)
                        return;
                if (keyCode == KeyEvent.VK_RIGHT)
                        return;
                if (keyCode == KeyEvent.VK_HOME)
                        return;
                if (keyCode == KeyEvent.VK_END)
                        return;
                if (event.getModifiers() == 0 && isUseReturn() && keyCode == KeyEvent.VK_ENTER)
                        return;

                if (event.isControlDown()) {
                        if (keyCode == KeyEvent.VK_HOME)
                                return;
                        if (keyCode == KeyEvent.VK_END)
                                return;
                }
                
                if (isMultiline()) {
                        if (keyCode == KeyEvent.VK_UP)
                                return;
                        if (keyCode == KeyEvent.VK_DOWN)
                                return;
                }
                
                if (isUseTab() && keyCode == KeyEvent.VK_TAB)
                        return;
                
                processKey(this, event);
        }
        public void keyTyped(KeyEvent event) {
                if (event == null)
                        return;
                int code = event.getKeyCode();
                // Typed events normally carry VK_UNDEFINED, so the char is checked for Tab in that
                // case; the key-code branch covers events that do carry a code.
                if (code != KeyEvent.VK_UNDEFINED) {
                        if (!isUseTab() && code == KeyEvent.VK_TAB)
                                return;
                        else if (code == KeyEvent.VK_UP)
                                return;
                        else if (code == KeyEvent.VK_DOWN)
                                return;
                        else if (code == KeyEvent.VK_HOME && event.isControlDown())
                                return;
                        else if (code == KeyEvent.VK_END && event.isControlDown())
                                return;
                } else {
                        char c = event.getKeyChar();
                        if (!isUseTab() && c == KeyEvent.VK_TAB)
                                return;
                }
                
                if (isNotifyChange()) {
                        // The caret position is sent 1-based.
                        if (processAcceptEvent(new AcceptEvent(getHandle(),
                                AcceptEvent.EVENT, 4100, event, textArea.getCaretPosition() + 1)))
                                return;
                }
        }
/**
 * Internal use only.
 * Used in avoiding focusing on this component when it is not on screen.
 */
        public void addConstantListeners() {
                try {
                        synchronized(textArea) {
                                textArea.addFocusListener(this);
                                focusListenersAdded = true;
                                spinnerControl.addSpinnerListener(this);
                                textArea.addKeyListener(this);
                        }
                } catch (Throwable t) {
                        if (LogSetup.IS_LOGGING_INFO) {
                                LogSetup.LOGGER.info("catch(Throwable t). ");
                                t.printStackTrace();
                        }
                }
        }
/**
 * Internal use only.
 * Used in avoiding focusing on this component when it is not on screen.
 */
        public void removeConstantListeners() {
                try {
                        synchronized(textArea) {
                                focusListenersAdded = false;
                                textArea.removeFocusListener(this);
                                spinnerControl.removeSpinnerListener(this);
                                textArea.removeKeyListener(this);
                        }
                } catch (Throwable t) {
                        if (LogSetup.IS_LOGGING_INFO) {
                                LogSetup.LOGGER.info("catch(Throwable t). ");
                                t.printStackTrace();
                        }
                }
        }
        public void focusGained(FocusEvent event) {
                // Temporary focus changes, such as to a menu or another window, raise no events.
                if (event.isTemporary())
                        return;
                // Focus gained only through the field's own action raises no goto event.
                if (!isSelfAct() && processGotoEvent(new AcceptEvent(getHandle(),
                        AcceptEvent.EVENT, 3, event)))
                        return;
        }
        public void focusLost(FocusEvent event) {
                if (event.isTemporary())
                        return;
                
                // When the accept event is consumed, focus is pulled back to the field and the
                // data is not reformatted.
                if (processAcceptEvent(new AcceptEvent(getHandle(),
                        AcceptEvent.EVENT, 16391, event))) {
                        requestFocus();
                        return;
                }
                
                reformatData();
        }

        /**
         * Internal use only.
         */
        private boolean notified = false;
        
        public void addNotify() {
                synchronized(textArea) {
                        // A repeat addNotify first undoes the earlier one, so listeners are never
                        // added twice.
                        if (notified)
                                removeNotify();
                        else
                                notified = true;
                        super.addNotify();
                        // Single-line fields with no explicit maximum get a character limit of the
                        // field size rounded up, e.g. size 7.5 gives 8; setMaxText sets
                        // maxTextIsSet so a later call never overrides it.
                        if (lines <= 1.0) {
                                if (!maxTextIsSet)
                                        setMaxText((int) Math.ceil(size));
                        }
                        // Listeners are attached only while the field is displayed and removed in
                        // removeNotify.
                        addConstantListeners();
                }
        }
        public void removeNotify() {
                synchronized(textArea) {
                        if (notified) {
                                removeConstantListeners();
                                super.removeNotify();
                                notified = false;
                        }
                }
        }
        public boolean isManagingFocus() {
                return true;
        }
        public void requestChildFocus() {
                synchronized(textArea) {
                        // The field's own focus listener is taken off during the request so moving
                        // focus to the text area does not raise a goto event; it is put back right
                        // after.
                        if (focusListenersAdded) {
                                textArea.removeFocusListener(this);
                                textArea.requestFocus();
                                textArea.addFocusListener(this);
                        } else
                                textArea.requestFocus();
                }
        }
        public boolean hasFocusChild() {
                return hasFocus() || textArea.hasFocus();
        }
        
        protected int getDefaultUnitHeight(Font f) {
                final int defaultHeight = getDefaultHeight(f);
                adjustLines = defaultHeight / 2;
                return defaultHeight;
        }
        protected int getDefaultUnitHeight(Font f, FontMetrics fm) {
                final int defaultHeight = getDefaultHeight(f, fm);
                adjustLines = defaultHeight / 2;
                return defaultHeight;
        }
        public int getControlType() {
                return 2;
        }
        /**
         * Links this field to a Variable. A Numeric Variable also
         * makes this field numeric.
         * @param v The Variable linked to this field
         */
        public void setUsing(Variable v) {
                if (v instanceof Numeric) {
                        setNumeric();
                }
                super.setUsing(v);
        }
        /**
         * Defines which <b>Variable</b> drives this object.
         * A Numeric Variable also makes this field numeric.
         */
        public void setTo(Variable v) {
                if (v instanceof Numeric) {
                        setNumeric();
                }
                super.setTo(v);
        }
/**
 * Configures whether to keep a return character in the underlying storage
 * when a user types the return character itself.
 * @param state whether this entry field should embed the return character,
 * ASCII 10, even if displayed as the next row.
 */
        public void setIncludeReturn(boolean state) {
                textArea.setIncludeReturn(state);
        }
/**
 * Returns a boolean value whether the underlying storage keeps the return
 * character when a user types it.
 * @return boolean value whether this entry field embeds the return character,
 * ASCII 10, even if displayed as the next row.
 */
        public boolean isIncludeReturn() {
                return textArea.isIncludeReturn();
        }
/**
 * Configures whether long lines wrap onto the next row.
 * The default is off.
 * @param state whether long lines wrap onto the next row
 */
        public void setLineWrap(boolean state) {
                textArea.setLineWrap(state);
        }
/**
 * Returns a boolean value whether long lines wrap onto the next row.
 * @return boolean whether long lines wrap onto the next row
 */
        public boolean isLineWrap() {
                return getLineWrap();
        }
/**
 * Returns a boolean value whether long lines wrap onto the next row.
 * @return boolean whether long lines wrap onto the next row
 */
        public boolean getLineWrap() {
                return textArea.getLineWrap();
        }
        /**
         * Sets the focus accelerator character for this GUI field
         * for fast moving to this field via the Alt plus this char.
         */
        public void setKey(char c) {
                textArea.setFocusAccelerator(c);
        }
/**
 * This setter configures the tool tip text of this field.
 * @param s tool tip text for this field
 */
        public void setCleanTitle(String s) {
                textArea.setToolTipText(s);
                scrollPane.setToolTipText(s);
        }
/**
 * Sets the vertical scroll bar policy of the scroll pane, using the
 * <b>VERTICAL_SCROLLBAR_*</b> constants.
 * @param value vertical scroll bar policy
 */
        public void setVerticalScrollBarPolicy(int value) {
                scrollPane.setVerticalScrollBarPolicy(value);
        }
/**
 * Returns the vertical scroll bar policy of the scroll pane.
 * @return int vertical scroll bar policy
 */
        public int getVerticalScrollBarPolicy() {
                return scrollPane.getVerticalScrollBarPolicy();
        }
/**
 * Sets the horizontal scroll bar policy of the scroll pane, using the
 * <b>HORIZONTAL_SCROLLBAR_*</b> constants.
 * @param value horizontal scroll bar policy
 */
        public void setHorizontalScrollBarPolicy(int value) {
                scrollPane.setHorizontalScrollBarPolicy(value);
        }
/**
 * Returns the horizontal scroll bar policy of the scroll pane.
 * @return int horizontal scroll bar policy
 */
        public int getHorizontalScrollBarPolicy() {
                return scrollPane.getHorizontalScrollBarPolicy();
        }
        /**
         * Internal use only.
         */
        protected void updateValue() {
                final String func = "LEntryField.updateValue(): ";
                // Without multiple values the single-value update of the superclass applies; with
                // them, each text line is parsed back into its own IDatatype.
                if (multipleValues == null) {
                        super.updateValue();
                        return;
                }
                final String text = textArea.getText();
                if (LogSetup.IS_LOGGING)
                        LogSetup.LOGGER.finer(func + "text=" + text + ".");
                
                final int length = multipleValues.length;
                // Slot 0 is never shown or updated; values start at index 1, so an array of one
                // element or none has nothing to update.
                if (length <= 1) {
                        return;
                }
                if (multipleValues[1] instanceof IDatatype) {
                        int index = -1;
                        int start = index;
                        IDatatype indi = null;
                        int i;
                        // Line i-1 of the text feeds multipleValues[i]; the loop stops after the
                        // last line that has no trailing newline, e.g. "A\nB" fills slots 1 and 2
                        // and stops.
                        for (i=1; i < length; i++) {
                                try {
                                        start = index + 1;
                                        index = text.indexOf('\n', start);
                                        indi = (IDatatype) multipleValues[i];
                                        String part = null;
                                        if (index >= 0) {
                                                part = text.substring(start, index);
                                        } else {
                                                part = text.substring(start);
                                        }
                                        indi.fromText(part);
                                } catch (Exception individualLineException) {
                                        if (LogSetup.IS_LOGGING_INFO) {
                                                LogSetup.LOGGER.info("catch(Exception individualLineException). ");
                                                individualLineException.printStackTrace();
                                        }
                                }
                                if (index < 0)
                                        break;
                        }
                        // Clearing starts at i + 1, skipping slot i; when the loop runs off the
                        // end, i equals length and nothing is cleared.
                        int clear = i + 1;
                        for (; clear < length; clear++) {
                                indi = (IDatatype) multipleValues[clear];
                                // Slots with no matching line are reset to a single space rather
                                // than left stale.
                                indi.fromText(" ");
                        }
                }
        }
/**
 * Sets the multiple values for this field.
 */
        public void setMultipleValues(String[] data) {
                setValue(data);
        }
/**
 * Sets the multiple values for this field.
 */
        public void setMultipleValues(Object[] data) {
                setValue(data);
        }
/**
 * Sets the multiple values for this field.
 */
        public void setMultipleValues(IDatatype[] data) {
                setValue(data);
        }
        /**
         * Shows the values from index 1 on, one per line, and keeps them
         * for later updates.
         * @param multipleValues Object array of values to show
         */
        public void setValue(Object[] multipleValues) {
                final String func = ".setValue(Object[] multipleValues): ";
                if (LogSetup.IS_LOGGING)
                        LogSetup.LOGGER.finer(func + "Object[]=" + multipleValues + ".");
                
                if (multipleValues == null)
                        return;
                
                this.multipleValues = multipleValues;
                
                final int length = multipleValues.length;
                StringBuffer result = new StringBuffer();
                String value;
                
                // Index 0 is skipped to match updateValue and getValue, which read lines back from
                // index 1; every value, null or not, ends with a newline so line positions stay
                // aligned.
                for (int i=1; i<length; i++) {
                        if (multipleValues[i] != null) {
                                value = String.valueOf(multipleValues[i]).trim();
                                result.append(value).append('\n');
                        } else
                                result.append('\n');
                }
                
                // The trailing newline is removed by the trim in setCleanValue.
                setCleanValue(result.toString());
        }
        /**
         * Shows the values from index 1 on, one per line, and keeps them
         * for later updates.
         * @param multipleValues Variable array of values to show
         */
        public void setValue(Variable[] multipleValues) {
                final String func = ".setValue(Variable[] multipleValues): ";
                if (LogSetup.IS_LOGGING)
                        LogSetup.LOGGER.finer(func + "Variable[]=" + multipleValues + ".");
                
                if (multipleValues == null)
                        return;
                
                this.multipleValues = multipleValues;
                
                final int length = multipleValues.length;
                StringBuffer result = new StringBuffer();
                String value;
                
                for (int i=1; i<length; i++) {
                        if (multipleValues[i] != null) {
                                value = multipleValues[i].toText().trim();
                                result.append(value).append('\n');
                        } else
                                result.append('\n');
                }
                
                setCleanValue(result.toString());
        }
        /**
         * Shows the values from index 1 on, one per line, and keeps them
         * for later updates.
         * @param multipleValues the IDatatype values to show
         */
        public void setValue(IDatatype[] multipleValues) {
                final String func = ".setValue(IDatatype[] multipleValues): ";
                if (LogSetup.IS_LOGGING)
                        LogSetup.LOGGER.finer(func + "IDatatype[]=" + multipleValues + ".");
                
                if (multipleValues == null)
                        return;
                
                this.multipleValues = multipleValues;
                
                final int length = multipleValues.length;
                StringBuffer result = new StringBuffer();
                String value;
                
                for (int i=1; i<length; i++) {
                        if (multipleValues[i] != null) {
                                value = multipleValues[i].toText().trim();
                                result.append(value).append('\n');
                        } else
                                result.append('\n');
                }
                
                setCleanValue(result.toString());
        }
/**
 * Sets the value for this field, dispatching on the type of the value.
 * @param value the value or array of values to set
 */
        public void setValue(Object value) {
                final String func = ".setValue(Object value): ";
                if (LogSetup.IS_LOGGING)
                        LogSetup.LOGGER.finer(func + "Object value=" + value + ".");
                
                // String[] is a subtype of Object[], so the Object[] branch catches string arrays
                // first and the String[] branch below is never taken.
                if (value instanceof Object[]) {
                        setValue((Object[]) value);
                } else if (value instanceof IDatatype[]) {
                        setValue((IDatatype[]) value);
                } else if (value instanceof String[]) {
                        setValue((String[]) value);
                } else
                        setValue(String.valueOf(value));
        }
/**
 * Sets the text value of this field, edited through the Picture if one is set.
 * @param value String value to set
 */
        public void setValue( String value ) {
                final String func = ".setValue(String value): ";
                // A single value drops any multiple values, so getValue and updateValue fall back
                // to plain text.
                multipleValues = null;
                String value2 = null;
                Variable picVariable = null;
                if (getPicture() == null) {
                        value2 = value;
                } else {
                        // With a Picture, the value is edited through a Variable so the field
                        // shows the edited form and picks up numeric-edited and comma-decimal
                        // settings from it.
                        picVariable = new Variable(getPicture(), value, true);
                        value2 = picVariable.toText();
                        if (picVariable.isTypeNumericEdited()) {
                                setNumericEdited(true);
                        }
                        if (picVariable.getDecimal() == ',') {
                                setDecimalIsComma(true);
                        }
                }
                if (value2 != null) {
                        // valueLength is what determineDefaultSize uses as the field size when
                        // none was given, so it is measured on the edited text, not the raw value.
                        valueLength = value2.length();
                }
                if (LogSetup.IS_LOGGING)
                        LogSetup.LOGGER.finer(func +
                                "Value to be displayed. value=" + value +
                                ". value2=" + String2.makeDisplayable(value2) +
                                ". getPicture()=" + getPicture() +
                                ". picVariable=" +
                                (picVariable == null ? "NULL" : String2.makeDisplayable(picVariable.toDebugString2())));
                String cleanValue = setCleanValue(value2);
                super.setValue(cleanValue);
        }
        /**
         * Trims the value, blanks it when blank-when-zero applies,
         * and shows it.
         * @param value text to show
         * @return the text shown
         */
        public String setCleanValue(String value) {
                final String func = ".setCleanValue(String value): ";
                if (LogSetup.IS_LOGGING)
                        LogSetup.LOGGER.finer(func + "Trim blanks for display. value=" + value + ".");
                // A null value throws here; callers pass only non-null text except
                // setValue(String) with no Picture and a null value.
                value = value.trim();
                if (blankWhenZero) {
                        boolean blank = true;
                        char c = '0';
                        int i=0;
                        for (; i<value.length(); i++) {
                                c = value.charAt(i);
                                // Any character other than 0, '.', space or '-' keeps the value,
                                // so "-0.00" blanks out but "0,00" does not; an empty value stays
                                // empty.
                                if (c != '0' && c != '.' && c != ' ' && c != '-') {
                                        blank = false;
                                        break;
                                }
                        }
                        if (blank) {
                                value = "";
                        }
                }
                textArea.setText(value);
                return value;
        }
        /**
         * Reapplies trimming and blank-when-zero to the current text.
         */
        public void reformatData() {
                final String value = textArea.getText();
                setCleanValue(value);
        }
/**
 * Returns the current text in the field.
 * <p>
 * When multiple Variable values are set, each line of the text is moved
 * into its Variable and <b>null</b> is returned.
 * </p>
 * 
 * @return String of the field text, or null after updating multiple Variables
 */
        public String getValue() {
                final String func = ".getValue(): ";
                final String text = textArea.getText();
                if (LogSetup.IS_LOGGING)
                        LogSetup.LOGGER.finer(func + "text=" + text + ". locale=" + textArea.getLocale());
                
                if (multipleValues == null) {
                        return text;
                }
                final int length = multipleValues.length;
                if (length <= 1) {
                        return text;
                }
                // Only Variable arrays are written back here, with moveNational per line;
                // IDatatype arrays return the text unchanged and are updated through updateValue.
                if (multipleValues[1] instanceof Variable) {
                        int index = -1;
                        int start = index;
                        Variable indi = null;
                        boolean done = false;
                        // As in updateValue, once the last line has been moved, the remaining
                        // Variables are set to blanks.
                        for (int i=1; i < length; i++) {
                                try {
                                        if (done) {
                                                ((Variable) multipleValues[i]).moveNational(" ");
                                                continue;
                                        }
                                        start = index + 1;
                                        index = text.indexOf('\n', start);
                                        indi = (Variable) multipleValues[i];
                                        if (index >= 0) {
                                                indi.moveNational(text.substring(start, index));
                                        } else {
                                                indi.moveNational(text.substring(start));
                                        }
                                } catch (Exception individualLineException) {
                                        if (LogSetup.IS_LOGGING_INFO) {
                                                LogSetup.LOGGER.info("catch(Exception individualLineException). ");
                                                individualLineException.printStackTrace();
                                        }
                                }
                                if (index < 0)
                                        done = true;
                        }
                        // Null signals to the caller that the text was split into the Variables
                        // rather than returned.
                        return null;
                }
                return text;
        }

        private static boolean EF_UPPER_WIDE = true;
        private static int EF_WIDE_SIZE = 5;
        private static int FONT_WIDE_SIZE_ADJUST = 4;
        static {
                reconfigureEnvironment();
        }
        /**
         * Each parameter is read in its own try so a bad value keeps that setting's current value
         * without affecting the others.
         */
        public static void reconfigureEnvironment() {
                try {
                        final String S = getParameter("EF-UPPER-WIDE");
                        // Only the first character decides; other text must parse as an integer,
                        // and a non-zero number turns the setting on while zero leaves it as it
                        // was.
                        if (S != null && S.length() > 0) {
                                switch (S.charAt(0)) {
                                case '1':
                                case 't':
                                case 'T':
                                case 'y':
                                case 'Y':
                                        EF_UPPER_WIDE = true;
                                        break;
                                case '0':
                                case 'f':
                                case 'F':
                                case 'n':
                                case 'N':
                                        EF_UPPER_WIDE = false;
                                        break;
                                default:
                                        if (Integer.parseInt(S.trim()) != 0) {
                                                EF_UPPER_WIDE = true;
                                        }
                                }
                        }
                } catch (Exception e) {
                        if (LogSetup.IS_LOGGING_INFO) {
                                LogSetup.LOGGER.info("catch(Exception e) 1st. ");
                                e.printStackTrace();
                        }
                }
                try {
                        String S = getParameter("EF-WIDE-SIZE");
                        if (S != null) {
                                EF_WIDE_SIZE = Integer.parseInt(S.trim());
                        }
                } catch (Exception e) {
                        if (LogSetup.IS_LOGGING_INFO) {
                                LogSetup.LOGGER.info("catch(Exception e) 2nd. ");
                                e.printStackTrace();
                        }
                }
                try {
                        String S = getParameter("FONT-WIDE-SIZE-ADJUST");
                        if (S != null) {
                                FONT_WIDE_SIZE_ADJUST = Integer.parseInt(S.trim());
                        }
                } catch (Exception e) {
                        if (LogSetup.IS_LOGGING_INFO) {
                                LogSetup.LOGGER.info("catch(Exception e) 3rd. ");
                                e.printStackTrace();
                        }
                }
        }
/**
 * Returns the width for fields in pixels.
 * <p>
 * Upper case fields (unless turned off by $EF-UPPER-WIDE) and fields whose
 * size is at most EF_WIDE_SIZE ($EF-WIDE-SIZE) use the wide character width
 * plus FONT_WIDE_SIZE_ADJUST ($FONT-WIDE-SIZE-ADJUST).
 * </p>
 */
        public int getUnitWidth() {
                // Upper-case and short fields use the wide character width plus the adjustment,
                // e.g. a wide width of 9 with the default adjustment 4 gives 13 pixels per
                // character.
                if (EF_UPPER_WIDE && isUpper()) {
                        return wideWidth + FONT_WIDE_SIZE_ADJUST;
                }
                if (size <= EF_WIDE_SIZE) {
                        return wideWidth + FONT_WIDE_SIZE_ADJUST;
                }
                return super.getUnitWidth();
        }
        
        protected void initializeUnits(Font f) {
                super.initializeUnits(f);
                minimumWidth = maxWidthChar;
        }
        
        public void recalculateSizes() {
                super.recalculateSizes();
                scrollPane.revalidate();
        }
        
        /**
         * An explicit size wins; otherwise the length of the last shown value is used, and an
         * empty value falls back to 8 characters.
         */
        public void determineDefaultSize() {
                if (size > 0.0)
                        return;
                
                if (size <= 0.0) {
                        size = valueLength;
                        if (size > 0.0) {
                                recalculateSizes();
                                return;
                        }
                }
                
                if (size <= 0.0) {
                        size = 8;
                }
                recalculateSizes();
        }
        public void setMask(String s) {
                textArea.setMask(s);
        }
        public String getMask() {
                return textArea.getMask();
        }
        
/**
 * Returns whether the data in the field is currently flagged left justified.
 */
        public boolean isLeft() {
                return isStyle(1);
        }
        /**
         * Returns 1 if the data in the field is currently flagged left justified, else 0.
         */
        public int getLeft() {
                return (isLeft() ? 1 : 0);
        }
/**
 * Set to show the data left justified.
 */
        public void setLeft() {
                setStyleOn(1, 6);
        }
/**
 * Called with a true parameter to set to show the data left justified.
 * Called with a false parameter, the setter removes the left justification.
 * @see #setRight()
 */
        public void setLeft(boolean state) {
                setStyle(1, state, 6);
        }
        /**
         * Returns whether the data in the field is currently flagged right justified.
         */
        public boolean isRight() {
                return isStyle(2);
        }
        /**
         * Returns 1 if the data in the field is currently flagged right justified, else 0.
         */
        public int getRight() {
                return (isRight() ? 1 : 0);
        }
        /**
         * Flags the data to be shown right justified,
         * aligned with the right side of its field.
         */
        public void setRight() {
                setStyleOn(2, 5);
        }
        /**
         * Flags the data to be shown right justified or not,
         * aligned with the right side of its field.
         * 
         * @param state defines whether the data should be shown right adjusted.
         */
        public void setRight(boolean state) {
                setStyle(2, state, 5);
        }
/**
 * Returns a boolean value whether the field shows data centered.
 */
        public boolean isCenter() {
                return isStyle(4);
        }
/**
 * Returns an integer boolean 0 or 1 whether the field shows
 * data centered.
 */
        public int getCenter() {
                return (isCenter() ? 1 : 0);
        }
        /**
         * Call this setter to show data centered.
         */
        public void setCenter() {
                setStyleOn(4, 3);
        }
        /**
         * Configure whether data is centered.
         */
        public void setCenter( boolean state ) {
                setStyle(4, state, 3);
        }
/**
 * Returns a boolean value whether the field has a box around it
 */
        public boolean isBox() {
                return isStyle(8);
        }
/**
 * Returns an integer boolean 0 or 1 whether the field has a box around it
 */
        public int getBox() {
                return (isBox() ? 1 : 0);
        }
/**
 * Call this setter to turn on a box around the field.
 */
        public void setBox() {
                setStyleOn(8, 16);
        }
        /**
         * Configures whether the field has a box around it.
         */
        public void setBox( boolean state ) {
                setStyle(8, state, 16);
        }
/**
 * Returns a boolean value of whether this field will draw no box
 * around itself.
 */
        public boolean isNoBox() {
                return isStyle(16);
        }
/**
 * Returns an integer boolean 0 or 1 of whether this field will draw no box
 * around itself.
 */
        public int getNoBox() {
                return (isNoBox() ? 1 : 0);
        }
/**
 * Call this setter to draw no border around the field.
 */
        public void setNoBox() {
                setStyleOn(16, 8);
        }
/**
 * Configures whether the field draws no border around itself.
 */
        public void setNoBox(boolean state) {
                setStyle(16, state, 8);
        }
        /**
         * Returns whether this field operates as multiline.
         */
        public boolean isMultiline() {
                return isStyle(32);
        }
        /**
         * Return an integer boolean 0 or 1 whether this
         * field operates as multiline.
         */
        public int getMultiline() {
                return (isMultiline() ? 1 : 0);
        }
        /**
         * Call this setter for a field to operate as multiline.
         */
        public void setMultiline() {
                setStyleOn(32);
        }
        /**
         * Call this setter for a field to operate as multiline or not as multiline
         * based upon its boolean value parameter where true turns on, false turns off.
         */
        public void setMultiline(boolean state) {
                setStyle(32, state);
        }
/**
 * Returns whether this field operates as multiline with vertical scrolling.
 */
        public boolean isVscroll() {
                return isStyle(96);
        }
        /**
         * Returns an integer boolean 0 or 1 whether this
         * field operates as multiline with vertical scrolling.
         */
        public int getVscroll() {
                return (isVscroll() ? 1 : 0);
        }
/**
 * Call this setter for a field to operate as multiline
 * with vertical scrolling.
 */
        public void setVscroll() {
                setStyleOn(96);
        }
        /**
         * Call this setter for a field to operate as multiline with vertical
         * scrolling or not
         * based upon its boolean value parameter where true turns on, false turns off.
         */
        public void setVscroll(boolean state) {
                setStyle(96, state);
        }
        
/**
 * Returns whether this field operates as multiline with a vertical scroll bar.
 */
        public boolean isVscrollBar() {
                return isStyle(224);
        }
/**
 * Returns an integer boolean 0 or 1 whether this
 * field operates as multiline with a vertical scroll bar.
 */
        public int getVscrollBar() {
                return (isVscrollBar() ? 1 : 0);
        }
/**
 * Call this setter for a field to operate as multiline with a vertical scroll bar.
 */
        public void setVscrollBar() {
                setStyleOn(224);
        }
        /**
         * Call this setter for a field to operate as multiline with a vertical
         * scroll bar or not based upon its boolean value parameter
         * where true turns on, false turns off.
         */
        public void setVscrollBar(boolean state) {
                setStyle(224, state);
        }
/**
 * Returns a boolean value whether this
 * field will embed the new line character where needed.
 */
        public boolean isUseReturn() {
                return isStyle(256);
        }
/**
 * Returns an integer boolean 0 or 1 whether this
 * field will embed the new line character where needed.
 */
        public int getUseReturn() {
                return (isUseReturn() ? 1 : 0);
        }
/**
 * Call this setter to embed the new line character where needed.
 */
        public void setUseReturn() {
                setStyleOn(256);
        }
        /**
         * Called with a boolean parameter, this setter
         * sets whether to set the use of embedded new line characters to that boolean.
         */
        public void setUseReturn(boolean state) {
                setStyle(256, state);
        }
/**
 * Return a boolean value whether this
 * field will embed the tab character.
 */
        public boolean isUseTab() {
                return isStyle(512);
        }
/**
 * Return an integer boolean 0 or 1 whether this
 * field will embed the tab character.
 */
        public int getUseTab() {
                return (isUseTab() ? 1 : 0);
        }
/**
 * Call this setter for a field to embed the tab character.
 */
        public void setUseTab() {
                setStyleOn(512);
        }
        /**
         * Call this setter for a field to embed the tab char or not
         * based upon its boolean value parameter where true turns on, false turns off.
         */
        public void setUseTab(boolean state) {
                setStyle(512, state);
        }
/**
 * Return a boolean value whether this
 * field forces its text to upper case.
 */
        public boolean isUpper() {
                return isStyle(1024);
        }
/**
 * Return an integer boolean 0 or 1 whether this
 * field forces its text to upper case.
 */
        public int getUpper() {
                return (isUpper() ? 1 : 0);
        }
/**
 * Force all text in the field to upper case.
 */
        public void setUpper() {
                setStyleOn(1024);
        }
        /**
         * Called with a boolean parameter, this setter
         * sets whether to force all text in the field
         * to upper case.
         */
        public void setUpper(boolean state) {
                setStyle(1024, state);
        }
/**
 * Return a boolean value whether this
 * field forces its text to lower case.
 */
        public boolean isLower() {
                return isStyle(2048);
        }
/**
 * Return an integer boolean 0 or 1 whether this
 * field forces its text to lower case.
 */
        public int getLower() {
                return (isLower() ? 1 : 0);
        }
/**
 * Force all text in the field to lower case.
 */
        public void setLower() {
                setStyleOn(2048);
        }
        /**
         * Called with a boolean parameter, this setter
         * sets whether to force all text in the field
         * to lower case.
         */
        public void setLower(boolean state) {
                setStyle(2048, state);
        }
/**
 * Return a boolean value whether this
 * field will not select text upon getting focus.
 */
        public boolean isNoAutosel() {
                return isStyle(4096);
        }
/**
 * Return an integer boolean 0 or 1 whether this
 * field will not select text upon getting focus.
 */
        public int getNoAutosel() {
                return (isNoAutosel() ? 1 : 0);
        }
        /**
         * Force no auto selection upon focus of text in this entry field.
         */
        public void setNoAutosel() {
                setStyleOn(4096);
        }
        /**
         * Called with a boolean parameter, this setter
         * sets whether to not automatically select text
         * in the field when it gets focus.
         */
        public void setNoAutosel(boolean state) {
                setStyle(4096, state);
        }
/**
 * Returns a boolean value whether this field is read-only.
 */
        public boolean isReadOnly() {
                return isStyle(8192);
        }
/**
 * Returns an integer boolean 0 or 1 whether this field is read-only.
 */
        public int getReadOnly() {
                return (isReadOnly() ? 1 : 0);
        }
/**
 * Returns a boolean value whether this field is not read-only.
 */
        public boolean isEditable() {
                return !isReadOnly();
        }
        /**
         * Returns true if the field is not read-only, enabled and visible.
         */
        public boolean isAcceptable() {
                return !isReadOnly() && isEnabled() && isVisible();
        }
        /**
         * Makes this field read-only.
         */
        public void setReadOnly() {
                setStyleOn(8192);
        }
        /**
         * Makes this field readonly if its boolean parameter is true,
         * and removing readonly from the setting if the parameter is false.
         */
        public void setReadOnly(boolean state) {
                setStyle(8192, state);
        }
/**
 * Returns a boolean value whether the field terminates automatically
 * (the <b>AUTO</b> style).
 */
        public boolean isAutoterminate() {
                return isStyle(16384);
        }
/**
 * Returns an integer boolean 0 or 1 whether the field terminates automatically
 * (the <b>AUTO</b> style).
 */
        public int getAutoterminate() {
                return (isAutoterminate() ? 1 : 0);
        }
        /**
         * Turns on the <b>AUTO</b> style so the field terminates automatically.
         */
        public void setAutoterminate() {
                setStyleOn(16384);
        }
        /**
         * Sets whether the field terminates automatically (the <b>AUTO</b> style).
         * 
         * @param state boolean value of whether the field terminates automatically
         */
        public void setAutoterminate(boolean state) {
                setStyle(16384, state);
        }
        /**
         * Returns whether the <b>AUTO</b> style is on.
         */
        public boolean isAuto() {
                return isStyle(16384);
        }
        /**
         * Returns an integer boolean 0 or 1 whether the <b>AUTO</b> style is on.
         */
        public int getAuto() {
                return (isAuto() ? 1 : 0);
        }
        /**
         * Turns on the <b>AUTO</b> style.
         */
        public void setAuto() {
                setStyleOn(16384);
        }
        /**
         * Sets whether the <b>AUTO</b> style is on.
         */
        public void setAuto(boolean state) {
                setStyle(16384, state);
        }
/**
 * Returns whether an accept event is sent for each character typed
 * into the field.
 */
        public boolean isNotifyChange() {
                return isStyle(32768);
        }
/**
 * Returns an integer boolean 0 or 1 whether an accept event is sent for
 * each character typed into the field.
 */
        public int getNotifyChange() {
                return (isNotifyChange() ? 1 : 0);
        }
        /**
         * Call this setter to send an accept event for each character typed
         * into the field.
         */
        public void setNotifyChange() {
                setStyleOn(32768);
        }
        /**
         * Sets whether an accept event is sent for each character typed
         * into the field.
         * 
         * @param state boolean whether this entry field notifies per character typed
         */
        public void setNotifyChange(boolean state) {
                setStyle(32768, state);
        }
        /**
         * Sets the field to be required.
         */
        public void setRequired() {
                setRequired(true);
        }
        /**
         * Sets the field to be required or not.
         * @param state Boolean whether this field must have data to validate.
         */
        public void setRequired(boolean state) {
                textArea.setRequired(state);
        }
        /**
         * Returns an integer boolean 0 or 1 whether this field is required.
         */
        public int getRequired() {
                return (textArea.getRequired() ? 1 : 0);
        }
        /**
         * A required field lets its ACCEPT end only when it holds text (the text area's verifier).
         */
        protected boolean isInputComplete() {
                return textArea.getInputVerifier().verify(textArea);
        }
        /**
         * Call this setter to show this field in inverse video.
         */
        
        public void setReverse() {
                setReverse(true);
        }
        /**
         * Call this setter to show this field in inverse video or not
         * based on its boolean value parameter.
         * 
         * @param state boolean toggle for whether to show this field in inverse video
         */
        public void setReverse( boolean state ) {
                textArea.setInverse(state);
        }
        /**
         * Returns 1 or 0 for whether to show this entry field in inverse video.
         */
        public int getReverse() {
                return (textArea.getInverse() ? 1 : 0);
        }
        /**
         * Call this setter to word wrap the field.
         */
        public void setWordWrap() {
                setWordWrap(true);
        }
        /**
         * Sets whether long lines wrap at word boundaries.
         * 
         * @param state Boolean value whether to wrap words to different lines.
         */
        public void setWordWrap( boolean state ) {
                try {
                        textArea.setWordWrap(state);
                } catch (Exception e) {
                        if (LogSetup.IS_LOGGING_INFO) {
                                LogSetup.LOGGER.info("catch(Exception e). ");
                                e.printStackTrace();
                        }
                }
        }
        /**
         * Returns an integer boolean 0 or 1 if word wrapping is <b>on</b>.
         */
        public int getWordWrap() {
                try {
                        boolean wordWrap = (textArea.getLineWrap() && textArea.getWrapStyleWord());
                        return (wordWrap ? 1 : 0);
                } catch (Exception e) {
                        if (LogSetup.IS_LOGGING_INFO) {
                                LogSetup.LOGGER.info("catch(Exception e). ");
                                e.printStackTrace();
                        }
                        return 0;
                }
        }
/**
 * Return whether this is a secure field, showing a symbol for each
 * character entered instead of the characters themselves.
 */
        public boolean isSecure() {
                return isStyle(65536);
        }
/**
 * Return an integer boolean 0 or 1 whether this is a secure field.
 */
        public int getSecure() {
                return (isSecure() ? 1 : 0);
        }
/**
 * Call this setter to set this entry field as a secure field, showing
 * a symbol for each character entered instead of the characters themselves.
 */
        public void setSecure() {
                setStyleOn(65536);
        }
        /**
         * Set this entry field as a secure field (or not) through its boolean parameter.
         */
        public void setSecure( boolean state ) {
                setStyle(65536, state);
        }
/**
 * Return whether this is a numeric-only field.
 */
        public boolean isNumeric() {
                return isStyle(131072);
        }
/**
 * Return an integer boolean 0 or 1 whether this is a numeric-only field.
 */
        public int getNumeric() {
                return (isNumeric() ? 1 : 0);
        }
/**
 * Sets this to be a numeric-only field.
 */
        public void setNumeric() {
                setStyleOn(131072);
        }
/**
 * Configures whether this is a numeric-only field.
 */
        public void setNumeric( boolean state ) {
                setStyle(131072, state);
        }
/**
 * Return whether this field shows a spinner control.
 */
        public boolean isSpinner() {
                return isStyle(262144);
        }
/**
 * Return an integer boolean 0 or 1 whether this field shows a spinner control.
 */
        public int getSpinner() {
                return (isSpinner() ? 1 : 0);
        }
        /**
         * Shows a spinner control beside the field.
         */
        public void setSpinner() {
                setStyleOn(262144);
        }
        /**
         * Sets whether a spinner control shows beside the field.
         * 
         * @param state boolean for whether the spinner shows
         */
        public void setSpinner( boolean state ) {
                setStyle(262144, state);
        }
/**
 * Return whether the spinner changes the numeric value in the field itself.
 */
        public boolean isAutoSpin() {
                return isStyle(262208);
        }
/**
 * Return an integer boolean 0 or 1 whether the spinner changes the numeric
 * value in the field itself.
 */
        public int getAutoSpin() {
                return (isAutoSpin() ? 1 : 0);
        }
        /**
         * Shows a spinner that changes the numeric value in the field itself.
         */
        public void setAutoSpin() {
                setStyleOn(262208);
        }
        /**
         * Sets whether a spinner changes the numeric value in the field itself.
         * 
         * @param state boolean for whether the spinner changes the value
         */
        public void setAutoSpin( boolean state ) {
                setStyle(262208, state);
        }
        
        private char getSecureChar() {
                final String temp = getParameter("SECURE-CHAR");
                if (temp != null && temp.length() >= 1)
                        return temp.charAt(0);
                else
                        return '*';
        }

        /**
         * Internally sets the style of the field and propagates the result into
         * the graphic component.
         * @param mask int styles to set
         */
        public void setStyle(int mask) {
                // Bits of change are the styles that differ between the current style and the new
                // mask, so each block below touches the text area only for styles that actually
                // flip; super.setStyle(mask) runs last, so style still holds the old value while
                // change is computed.
                int change = style ^ mask;
                if ((change & 0x40000) == 0x40000) {
                        spinnerControl.setVisible((mask & 0x40000) == 0x40000);
                }
                // Autospin needs both the spinner bit 0x40000 and the 0x40 bit, matching
                // setAutoSpin's 262208 (0x40040); the spinner alone leaves autospin false, so
                // spinning only fires accept events.
                autospin = (mask & 0x40040) == 0x40040;
                // Alignment is recomputed when any of the left, right or center bits change;
                // center wins over right, and anything else falls back to left.
                if ((change & 7) != 0) {
                        if ((mask & 4) == 4) {
                                setHorizontalAlignment(SwingConstants.CENTER);
                        } else if ((mask & 2) == 2) {
                                setHorizontalAlignment(SwingConstants.RIGHT);
                        } else {
                                setHorizontalAlignment(SwingConstants.LEFT);
                        }
                }
                // A lowered bevel for the 0x2000000 bit takes precedence over no box (0x10); with
                // neither, the border saved in the constructor is put back, so originalBorder must
                // be captured before any style is applied.
                if ((change & 0x2000018) != 0) {
                        if ((mask & 0x2000000) == 0x2000000) {
                                scrollPane.setBorder(new BevelBorder(BevelBorder.LOWERED));
                        } else if ((mask & 0x10) == 0x10) {
                                scrollPane.setBorder(null);
                        } else {
                                scrollPane.setBorder(originalBorder);
                        }
                }
                if ((change & 0x20000) != 0) {
                        textArea.setNumericsOnly((mask & 0x20000) == 0x20000);
                }
                if ((change & 0x10000) != 0) {
                        // A zero password char turns masking off; the mask char comes from the
                        // SECURE-CHAR parameter, defaulting to '*'.
                        textArea.setPasswordChar((mask & 0x10000) == 0x10000 ?
                                getSecureChar() : 0);
                }
                if ((change & 0x2000) != 0) {
                        // Editable is the inverse of the read-only bit.
                        textArea.setEditable((mask & 0x2000) != 0x2000);
                }
                if ((change & 0x400) != 0) {
                        textArea.setForceUppercase((mask & 0x400) == 0x400);
                }
                if ((change & 0x800) != 0) {
                        textArea.setForceLowercase((mask & 0x800) == 0x800);
                }
                // A spinner always suppresses the vertical scroll bar, and then the vscroll bits
                // are not examined at all, so multiline is not forced in that case.
                if ((mask & 0x40000) != 0) {
                        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
                } else if ((change & 0x400c0) != 0) {
                        if ((mask & 0x80) == 0x80) {
                                setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
                        } else {
                                setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
                        }
                        // vertical scrolling implies multiline
                        if (((change & 0x40) != 0) ||
                                ((change & 0x80) != 0)) {
                                if ((style & 0x20) == 0) {
                                        style |= 0x20;
                                        change ^= 0x20;
                                }
                        }
                }
                if ((change & 0x4000) == 0x4000) {
                        boolean state = ((mask & 0x4000) == 0x4000);
                        textArea.setAuto(state);
                }
                if ((change & 0x1000) == 0x1000) {
                        // Select-on-focus is the inverse of the no-autosel bit.
                        textArea.setSelectOnFocus((mask & 0x1000) != 0x1000);
                }
                if ((change & 0x20) == 0x20) {
                        textArea.setLineWrap((mask & 0x20) == 0x20);
                }
                if ((change & 0x200) == 0x200) {
                        textArea.setIncludeTabs((mask & 0x200) == 0x200);
                }
                if ((change & 0x100) == 0x100) {
                        setIncludeReturn((mask & 0x100) == 0x100);
                }
                // The stored style is updated after the component is adjusted; if the multiline
                // bit was forced into style above, super.setStyle(mask) may overwrite it with the
                // mask.
                super.setStyle(mask);
                revalidateAndDisplay();
        }
/**
 * Sets the number of lines for a field.
 * Setting 2 or more lines also makes the field multiline.
 */
        public void setLines(double value) {
                super.setLines(value);
                // Two or more lines only ever turn multiline on; fewer lines do not turn it off.
                if (value >= 2.0)
                        setMultiline();
        }
        /**
         * Used for <b>Property</b> constants to set or alter
         * in the field its <b>Object</b> property as the <b>int</b>
         * <b>Property</b> constant alias and value.
         */
        public void setProperty(int number, Object property) {
                switch (number) {
                case 5:
                        setMinVal(getInt(property));
                        break;
                case 6:
                        setMaxVal(getInt(property));
                        break;
                case 3:
                        setMaxText(getInt(property));
                        break;
                case 4:
                        setMaxLines(getInt(property));
                        break;
                case 7:
                        setAutoDecimal(getInt(property));
                        break;
                case 8:
                        setCursorRow(getInt(property));
                        break;
                case 4100:
                        setCursorCol(getInt(property));
                        break;
                case 4096:
                        setCursorPosition(getInt(property));
                        break;
                case 4098:
                        setAction(getInt(property));
                        break;
                case 4099:
                	setSelectionText(getString(property));
                	break;
                default:
                        super.setProperty(number, property);
                        break;
                }
        }
        /**
         * Used for <b>Property</b> constants to retrieve
         * the <b>Object</b> property or "attribute" of the field
         * based on the <b>int</b> <b>Property</b> constant alias and value.
         */
        public String getProperty(int number) {
                switch (number) {
                case 5:
                        return String.valueOf(getMinVal());
                case 6:
                        return String.valueOf(getMaxVal());
                case 3:
                        return String.valueOf(getMaxText());
                case 4:
                        return String.valueOf(getMaxLines());
                case 7:
                        return String.valueOf(getAutoDecimal());
                case 8:
                        return String.valueOf(getCursorRow());
                case 4100:
                        return String.valueOf(getCursorCol());
                case 4096:
                        return String.valueOf(getCursorPosition());
                case 4098:
                        return String.valueOf(getAction());
                case 4099:
                	return getSelectionText();
                default:
                        return super.getProperty(number);
                }
        }
        
        public void setEnabled(boolean state) {
                textArea.setEnabled(state);
                super.setEnabled(state);
        }
        
        private int minimumValue = 0;
        private int maximumValue = 0;
/**
 * Sets the minimum value.
 * It is enforced by the spinner when autospin is used.
 * @param value minimum value
 */
        public void setMinVal(int value) {
                minimumValue = value;
                textArea.setMinimumValue(value);
        }
/**
 * Gets the minimum value.
 * @return int minimum value
 */
        public int getMinVal() {
                return minimumValue;
        }
/**
 * Sets the maximum value.
 * It is enforced by the spinner when autospin is used.
 * @param value maximum value
 */
        public void setMaxVal(int value) {
                maximumValue = value;
                textArea.setMaximumValue(value);
        }
/**
 * Gets the maximum value.
 * @return int maximum value
 */
        public int getMaxVal() {
                return maximumValue;
        }
        /**
         * Internal use only.
         */
        public void spinnerIncrease() {
                // A consumed accept event stops the spinner; otherwise the value changes only
                // under autospin.
                if (listenersAdded && processAcceptEvent(new AcceptEvent(getHandle(),
                        AcceptEvent.EVENT, 16416, null))) {
                        return;
                }
                if (autospin) {
                        try {
                                String s = textArea.getText();
                                if (s != null) {
                                        s = s.trim();
                                        // Non-numeric text throws and is logged, leaving the text
                                        // unchanged.
                                        int value = Integer.parseInt(s);
                                        value++;
                                        // Equal minimum and maximum, including the default 0 and
                                        // 0, mean no limit; otherwise the new value is clamped,
                                        // e.g. min 1, max 5, text 5 stays 5.
                                        if (minimumValue != maximumValue) {
                                                if (value > maximumValue)
                                                        value = maximumValue;
                                                else if (value < minimumValue)
                                                        value = minimumValue;
                                        }
                                        textArea.setText(String.valueOf(value));
                                }
                        } catch (Exception e) {
                                if (LogSetup.IS_LOGGING_INFO) {
                                        LogSetup.LOGGER.info("catch(Exception e). ");
                                        e.printStackTrace();
                                }
                        }
                }
        }
        /**
         * Internal use only.
         */
        public void spinnerDecrease() {
                if (listenersAdded && processAcceptEvent(new AcceptEvent(getHandle(),
                        AcceptEvent.EVENT, 16417, null))) {
                        return;
                }
                if (autospin) {
                        try {
                                String s = textArea.getText();
                                if (s != null) {
                                        s = s.trim();
                                        // Same rules as spinnerIncrease, stepping down; e.g. min
                                        // 1, max 5, text 1 stays 1.
                                        int value = Integer.parseInt(s);
                                        value--;
                                        if (minimumValue != maximumValue) {
                                                if (value > maximumValue)
                                                        value = maximumValue;
                                                else if (value < minimumValue)
                                                        value = minimumValue;
                                        }
                                        textArea.setText(String.valueOf(value));
                                }
                        } catch (Exception e) {
                                if (LogSetup.IS_LOGGING_INFO) {
                                        LogSetup.LOGGER.info("catch(Exception e). ");
                                        e.printStackTrace();
                                }
                        }
                }
        }
        
        private boolean maxTextIsSet;
/**
 * Sets the maximum number of characters
 * @param value maximum number of characters
 */
        public void setMaxText(int value) {
                maxTextIsSet = true;
                setMaxTextInternal(value);
        }
        /**
         * Zero or a negative limit is stored as -1.
         */
        private void setMaxTextInternal(int value) {
                if (value > 0) {
                        textArea.setDataBufferLength(value);
                } else {
                        textArea.setDataBufferLength(-1);
                }
        }
/**
 * Gets the maximum number of characters
 * @return int maximum number of characters
 */
        public int getMaxText() {
                return textArea.getDataBufferLength();
        }
        
        private int maxLines;
/**
 * Sets the maximum number of lines
 * @param value maximum number of lines
 */
        public void setMaxLines(int value) {
                maxLines = value;
        }
/**
 * Gets the maximum number of lines
 * @return int maximum number of lines
 */
        public int getMaxLines() {
                return maxLines;
        }
/**
 * Sets the row of the current cursor, starting the row at 0.
 * @param value row of the current cursor, starting the row at 0
 */
        public void setCursorRow(int value) {
                try {
                        int cursor = textArea.getCaretPosition();
                        // Row and column come from treating the caret as if every row were exactly
                        // size characters wide, e.g. size 10, caret 23 gives row 2, column 3
                        // (0-based); a size under 1 makes the int division throw, which is caught
                        // and logged.
                        int row = cursor / (int) size;
                        int col = cursor - row * (int) size;
                        
                        row = value;
                        
                        // The column inside the row is kept while the row is replaced, e.g. size
                        // 10, caret 23, row 0 gives caret 3; a caret beyond the text makes
                        // setCaretPosition throw and the caret is left unchanged.
                        cursor = row * (int) size + col;
                        textArea.setCaretPosition(cursor);
                } catch (Exception e) {
                        if (LogSetup.IS_LOGGING_INFO) {
                                LogSetup.LOGGER.info("catch(Exception e). ");
                                e.printStackTrace();
                        }
                }
        }
/**
 * Gets the row of the current cursor, computed from the field size.
 * @return int row of the current cursor, starting at 0
 */
        public int getCursorRow() {
                try {
                        int cursor = textArea.getCaretPosition();
                        return cursor / (int) size;
                } catch (Exception e) {
                        if (LogSetup.IS_LOGGING_INFO) {
                                LogSetup.LOGGER.info("catch(Exception e). ");
                                e.printStackTrace();
                        }
                        return 0;
                }
        }
/**
 * Sets the column of the current cursor, starting the column at 1.
 * @param value column of the current cursor, starting the column at 1
 */
        public void setCursorCol(int value) {
                try {
                        int cursor = textArea.getCaretPosition();
                        int row = cursor / (int) size;
                        int col = cursor - row * (int) size;
                        
                        // Columns are 1-based to callers but 0-based inside the computation, so
                        // column 1 maps to the row's first character.
                        col = value - 1;
                        
                        cursor = row * (int) size + col;
                        textArea.setCaretPosition(cursor);
                } catch (Exception e) {
                        if (LogSetup.IS_LOGGING_INFO) {
                                LogSetup.LOGGER.info("catch(Exception e). ");
                                e.printStackTrace();
                        }
                }
        }
/**
 * Gets the column of the current cursor, computed from the field size.
 * @return int column of the current cursor, starting at 1
 */
        public int getCursorCol() {
                try {
                        int cursor = textArea.getCaretPosition();
                        int row = cursor / (int) size;
                        int col = cursor - row * (int) size;
                        // Returns 0 only when the computation fails; a valid caret always yields
                        // at least 1.
                        return (col + 1);
                } catch (Exception e) {
                        if (LogSetup.IS_LOGGING_INFO) {
                                LogSetup.LOGGER.info("catch(Exception e). ");
                                e.printStackTrace();
                        }
                        return 0;
                }
        }
/**
 * Sets the cursor position for an entry field
 * @param value cursor position
 */
        public void setCursorPosition(int value) {
                textArea.setCaretPosition(value);
        }
/**
 * Gets the cursor position of the entry field.
 * @return int cursor position
 */
        public int getCursorPosition() {
                return textArea.getCaretPosition();
        }
        
        private int lastAction;
/**
 * Sets the EF Action
 * @param value EF Action
 * <p>One of:
 * <ul>
 * <li> 1 cut
 * <li> 2 copy
 * <li> 3 paste
 * <li> 4 delete
 * <li> 5 undo
 * <li> 6 select
 * </ul>
 */
        public void setAction(int value) {
                lastAction = value;
                switch (value) {
                case 1: doCut(); break;
                case 2: doCopy(); break;
                case 3: doPaste(); break;
                case 4: doDelete(); break;
                case 5: doUndo(); break;
                case 6: doSelect(); break;
                }
        }
/**
 * Gets the prior EF Action
 * @return int the last EF Action set
 * <p>One of:
 * <ul>
 * <li> 1 cut
 * <li> 2 copy
 * <li> 3 paste
 * <li> 4 delete
 * <li> 5 undo
 * <li> 6 select
 * </ul>
 */
        public int getAction() {
                return lastAction;
        }
        
/**
 * Cut the selected portion of text into the clip board
 */
        public void doCut() {
                textArea.cut();
        }
/**
 * Copy the selected portion of text into the clip board
 */
        public void doCopy() {
                textArea.copy();
        }
/**
 * Paste from the clip board at the cursor, replacing any selected text
 */
        public void doPaste() {
                textArea.paste();
        }
/**
 * Remove the selected portion of text or the greater at the cursor portion of text
 */
        public void doDelete() {
                textArea.delete();
        }
        
/**
 * Undo is not supported; this does nothing.
 */
        public void doUndo() {
        }
        
/**
 * Select all of the EF text
 */
        public void doSelect() {
                textArea.selectAll();
        }
        
/**
 * Turns on the <b>AUTO</b> style and sets the number of automatic
 * decimal places.
 * @param value number of digits to place after the decimal
 */
        public void setAutoDecimal(int value) {
                // Setting automatic decimals always also turns on the AUTO style.
                setStyleOn(16384);
                textArea.setAutoDecimal(value);
        }
/**
 * Gets the number of automatic decimal places.
 * @return int number of digits after the decimal
 */
        public int getAutoDecimal() {
                return textArea.getAutoDecimal();
        }
/**
 * <p>Return the length of the selected text last read or set.</p>
 * The value is never negative.
 * 
 * @return int length of selected text.
 */
        public int getLength() {
                // A negative selectionLength marks a limit set through setLength rather than a
                // length read through getSelectionText, so the sign is dropped for callers.
                return (selectionLength >= 0) ? selectionLength : -selectionLength;
        }
        /**
         * Sets the length limiting the next text inserted by
         * <b>setSelectionText</b>.
         * 
         * @param length length of selected text.
         */
        public void setLength(int length) {
                // Stored negated so setSelectionText can tell a caller-set limit from a length
                // remembered by getSelectionText; setLength(0) stores 0 and so sets no limit.
                selectionLength = -length;
        }
        
        private int selectionLength;
/**
 * <p>Replaces the currently selected text, or inserts at the cursor,
 * with the given text.</p>
 * <b>Note:</b>A length set by <b>setLength</b> cuts the text to that length.
 * 
 * @param text String representation of text to put at the cursor.<br />
 */
        public void setSelectionText(String text) {
                if (text == null) {
                	text = "";
                }
                // Only a limit from setLength cuts the text; a text shorter than the limit makes
                // substring throw, and the full text is then inserted unchanged.
                if (selectionLength < 0) {
                	String substring = text;
                	try {
                		substring = text.substring(0, -selectionLength);
                	} catch ( Exception e) {
                		if (LogSetup.IS_LOGGING_INFO) {
                			LogSetup.LOGGER.info("catch(Exception e). ");
                			e.printStackTrace();
                		}
                	}
                	textArea.replaceSelection(substring);            		
                } else {
                	textArea.replaceSelection(text);
                }
        }
/**
 * <p>Retrieve the currently selected text in the EF and remember its length.</p>
 * 
 * @return String text selected on the field.<br />
 */
        public String getSelectionText() {
                String text = textArea.getSelectedText();
                // Remembering a non-negative length clears any limit set by setLength, and a null
                // selection records 0.
                selectionLength = (text == null) ? 0 : text.length();
        	return text;
        }
        
        public Dimension getPreferredSize() {
                return textArea.getPreferredSize();
        }
        
        public Dimension getMinimumSize() {
                return textArea.getMinimumSize();
        }
        
        public Dimension getMaximumSize() {
                return textArea.getMaximumSize();
        }
        
        public void setBackground(Color c) {
                textArea.setBackground(c);
                super.setBackground(c);
        }
        public void setForeground(Color c) {
                textArea.setForeground(c);
                super.setForeground(c);
        }
        
        private int horizontalAlignment = SwingConstants.LEFT;
/**
 * Sets the horizontal alignment
 * @param value horizontal alignment, one of the <b>SwingConstants</b>
 * alignment values
 */
        public void setHorizontalAlignment(int value) {
                horizontalAlignment = value;
                textArea.setHorizontalAlignment(value);
        }
/**
 * Gets the horizontal alignment
 * @return horizontal alignment
 */
        public int getHorizontalAlignment() {
                return horizontalAlignment;
        }
        
        public void setOpaque(boolean state) {
                textArea.setOpaque(state);
                super.setOpaque(state);
        }
        public void setFont(Font f) {
                super.setFont(f);
                textArea.setFont(f);
        }
        
        public static Dimension getDefaultCellSize() {
                return getDefaultCellSize(Handle.DEFAULT_FONT);
        }
        public static Dimension getDefaultCellSize(int h) {
                return getDefaultCellSize(Handle.getHandle(h));
        }
        public static Dimension getDefaultCellSize(Handle h) {
                return getDefaultCellSize(h.getFont());
        }
        public static Dimension getDefaultCellSize(Font f) {
                final FontMetrics fm = Utils.getFontMetrics(f);
                // Cell height is 1.5 font lines, truncated, e.g. a 13-pixel line gives 19; width
                // is the width of the digit '0'.
                final int size = (int) (fm.getHeight() * 1.5);
                final int width = fm.charWidth('0');
                return new Dimension(width, size);
        }
        
        private LSpinner spinnerControl;
        
        private SJTextArea textArea;
        
        private JScrollPane scrollPane;
        private Border originalBorder;
        
        private Object[] multipleValues;
        private int valueLength;
        private boolean autospin;
        
        private boolean blankWhenZero;
        private boolean focusListenersAdded;
        
        private JFileChooser jFileChooser;
        
        private JButton browseButton;
        
        private String browseText = getResource("component.entry-field.browse", "Browse...");
        /**
         * The first call to any file-dialog setter creates the chooser and permanently replaces
         * the spinner with a browse button in the east slot.
         */
        private JFileChooser getJFileChooser() {
                if (jFileChooser == null) {
                        jFileChooser = new JFileChooser();
                        jFileChooser.setMultiSelectionEnabled(false);
                        browseButton = new JButton(browseText);
                        try {
                                spinnerControl.setVisible(false);
                                remove(spinnerControl);
                        } catch (Exception e) {
                                if (LogSetup.IS_LOGGING_INFO) {
                                        LogSetup.LOGGER.info("catch(Exception e). ");
                                        e.printStackTrace();
                                }
                        }
                        browseButton.setVisible(true);
                        browseButton.addActionListener(this);
                        add(browseButton, BorderLayout.EAST);
                        repaint();
                }
                return jFileChooser;
        }
        public void actionPerformed(ActionEvent event) {
                if ((browseButton != null) && event.getSource() == browseButton) {
                        browseOpen();
                }
        }
        private void browseOpen() {
                int result = JFileChooser.CANCEL_OPTION;
                // Only open and save dialogs are shown; any other dialog type leaves the result as
                // cancel and shows nothing.
                switch (getJFileChooser().getDialogType()) {
                case JFileChooser.OPEN_DIALOG:
                        result = getJFileChooser().showOpenDialog(LEntryField.this);
                        break;
                case JFileChooser.SAVE_DIALOG:
                        result = getJFileChooser().showSaveDialog(LEntryField.this);
                        break;
                }
                switch (result) {
                case JFileChooser.APPROVE_OPTION:
                        File f = getJFileChooser().getSelectedFile();
                        if (f != null) {
                                setCleanValue(f.toString());
                        }
                        break;
                default:
                        break;
                }
        }
        public void setOpenDialog() {
                getJFileChooser().setDialogType(JFileChooser.OPEN_DIALOG);
        }
        public void setSaveDialog() {
                getJFileChooser().setDialogType(JFileChooser.SAVE_DIALOG);
        }
        public void setFilenameField() {
                getJFileChooser().setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
        public void setDirectoryField() {
                getJFileChooser().setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        public void setFilenameAndDirectoryField() {
                getJFileChooser().setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }
        public void setCurrentDirectory(String dirname) {
                getJFileChooser().setCurrentDirectory(new File(dirname));
        }
        public String getCurrentDirectory() {
                return getJFileChooser().getCurrentDirectory().toString();
        }
        public void setApproveButtonText(String text) {
                getJFileChooser().setApproveButtonText(text); 
        }
        public String getApproveButtonText() {
                return getJFileChooser().getApproveButtonText();
        }
        public void setApproveButtonMnemonic(String mnemonic) {
                char c = 0;
                if (mnemonic != null ) {
                        mnemonic = mnemonic.trim();
                        if (mnemonic.length() > 0) {
                                c = mnemonic.charAt(0);
                        }
                }
                // A null, blank or empty mnemonic leaves the current mnemonic unchanged.
                if (c != 0){
                        getJFileChooser().setApproveButtonMnemonic(c);
                }
        }
        public String getApproveButtonMnemonic() {
                return String.valueOf((char) getJFileChooser().getApproveButtonMnemonic());
        }
        public void setApproveButtonToolTipText(String text) {
                getJFileChooser().setApproveButtonToolTipText(text);
        }
        public String getApproveButtonToolTipText(){
                return getJFileChooser().getApproveButtonToolTipText();
        }
        public void setDialogTitle(String title) {
                getJFileChooser().setDialogTitle(title);
        }
        public String getDialogTitle() {
                return getJFileChooser().getDialogTitle();
        }
        /**
         * The text is stored even when no button exists yet, so a later button is created with it.
         */
        public void setBrowseText(String browseText) {
                if (browseButton != null) {
                        browseButton.setText(browseText);
                }
                this.browseText = browseText;
        }
        public String getBrowseText() {
                if (browseButton != null) {
                        return browseButton.getText();
                } else {
                        return browseText;
                }
        }
}
