/*
 * Renders a terminal character stream into an in-memory character grid, with a matching grid of
 * per-cell enhancement codes. parse walks the input one character at a time. Printable characters
 * go through rawWrite at the cursor, control characters move the cursor or close the current
 * enhancement, and ESC sequences are decoded in place, with many of them dispatched to small
 * handler methods. The cursor, margins, tab stops, current enhancement and character set are
 * instance state that parse resets at its start. validateCursor keeps the cursor inside the
 * margins and the grid before every write. After parse, the two grids are read through the getters
 * or the string dumps.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

/**
 * A single instance holds the state of one parse at a time, and each new parse replaces both
 * grids.
 */
public class VPlusScreen {

    /**
     * Rows of displayed characters, indexed [row][column]; each parse allocates it as rows by
     * columns and fills it with spaces.
     */
    private char[][] screen;
    /**
     * Same shape as screen; each cell holds the value enh had when that cell was last written,
     * with 0 meaning none and FIELD and SECURE ORed in as bits.
     */
    private char[][] enhancement;
    /**
     * Shared row of 256 spaces copied into each screen row, so parse supports at most 256 columns;
     * a wider grid makes System.arraycopy throw.
     */
    private static char[] blanks = new char[256];
    /**
     * One flag per column; parse sets a stop at every fourth column starting at 0, and
     * clearAllMargins uses its length as the column count.
     */
    private boolean[] tabstop;

    /**
     * Character being examined by parse; the ignoreFieldBrackets handling of ']' replaces it with
     * a space before it is written.
     */
    private char currentChar;
    /**
     * Enhancement given to characters as they are written: the character read after ESC & d,
     * possibly with FIELD and SECURE ORed in, or END_ENH while an enhancement is being closed.
     */
    private char enh = (char)0;
    /**
     * In parse this is the one control code below 32 that starts a sequence instead of being
     * handled as a control.
     */
    private char ESC = (char)27;

    /**
     * A non-zero value makes parse write spaces in place of printable characters; ESC ) sets it,
     * and SI, CR, LF and line wraps clear it.
     */
    private int characterSet = 0;

    /**
     * Bit ORed into enh and into enhancement cells to mark characters inside an unprotected field;
     * toEnhanceString shows such cells as '_'.
     */
    public static final int FIELD = 128;
    /**
     * Bit ORed into enh when the display enhancement sequence carries s or S.
     */
    public static final int SECURE = 16;
    public static final int HALF_BRIGHT = 72;
    public static final int UNDERLINE = 68;
    public static final int INVERSE = 66;
    public static final int BLINKING = 65;
    /**
     * Value written into the cursor cell to close an enhancement, on CR, LF or VT, or on ESC & d
     * followed by the character with this code.
     */
    public static final int END_ENH = 64;

    /**
     * Returns the array this object holds, not a copy; the next parse replaces it rather than
     * reusing it, and it is null before the first parse.
     */
    public char[][] getScreenData() {
        return screen;
    }

    /**
     * Returns the live enhancement grid, aligned cell for cell with getScreenData.
     */
    public char[][] getScreenEnhancements() {
        return enhancement;
    }

    /**
     * Cursor column; it can fall below leftMargin or rise above rightMargin between steps, because
     * only validateCursor brings it back.
     */
    private int x = 0;
    /**
     * Cursor row; LF, VT and cursor addressing can push it past the grid, and validateCursor then
     * clamps it to the last row.
     */
    private int y = 0;
    /**
     * Position in the input string; escape handlers advance it themselves and leave it on the last
     * character they consumed, and the loop in parse then steps past that.
     */
    private int index = 0;
    /**
     * Column that wraps and clamps return to; ESC 4 sets it to the cursor column.
     */
    private int leftMargin = 0;
    /**
     * Last usable column; writing past it wraps to leftMargin on the next row. parse resets it to
     * columns - 1, so this initial value only holds before the first parse.
     */
    private int rightMargin = 79;

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer(2000);
        for(int row = 0; row < screen.length; row++) {
            for(int col = 0; col < screen[row].length; col++) {
                result.append(screen[row][col]);
            }
            result.append('\n');
        }
        return result.toString();
    }

    /**
     * Dumps the enhancement grid one row per line; cells with the FIELD bit show as '_', and other
     * cells show their raw value, which is the NUL character where no enhancement was set.
     */
    public String toEnhanceString() {
        StringBuffer result = new StringBuffer(2000);
        for(int row = 0; row < screen.length; row++) {
            for(int col = 0; col < enhancement[row].length; col++) {
                char enhanceChar = enhancement[row][col];
                if((enhanceChar & FIELD) !=0) enhanceChar = '_';
                result.append(enhanceChar);
            }
            result.append('\n');
        }
        return result.toString();
    }

    /**
     * Parses an 80-column, 25-row screen and keeps field brackets as written.
     */
    public void parse(String data) {
        parse(data,80,25);
    }

    public void parse(String data, int columns, int rows) {
        parse(data,columns,rows,false);
    }

    /**
     * Shared by CR, LF and line wraps, so every new line starts in the normal character set.
     */
    private void implicitNewline() {
        characterSet = 0;
    }

    /**
     * Builds both grids from data. It expects every escape sequence to be complete, because the
     * handlers read ahead with charAt and throw StringIndexOutOfBoundsException past the end of
     * the string. With ignoreFieldBrackets set, a '[' just before a field start and a ']' just
     * after a field cell are turned into spaces.
     */
    public void parse(String data, int columns, int rows, boolean ignoreFieldBrackets) {


        // Neither grid is cleared between calls, but reallocating here, together with resetting
        // the cursor, enh and characterSet below, means no state from a previous screen survives.
        screen = new char[rows][columns];
        enhancement = new char[rows][columns];

        // A fresh tab row for each parse, so stops set by ESC 1 in an earlier parse are gone.
        tabstop = new boolean[columns];

        // Fills each row with spaces; the enhancement cells stay 0.
        for(int rfill = 0; rfill < rows; rfill++) {
            System.arraycopy(blanks,0,screen[rfill],0,columns);
        }

        leftMargin = 0;
        rightMargin = columns - 1;
        x = 0;
        y = 0;
        enh = (char)0;
        characterSet = 0;
        // No unprotected field is open at the start of a screen.
        unprotectedX = -1;
        unprotectedY = -1;

        // Default tab stops fall at columns 0, 4, 8 and so on, for example 0 to 76 for 80 columns.
        for(int tabber = 0; tabber < columns; tabber+=4) {
            tabstop[tabber] = true;
        }

        // Parse through the string...

        index = 0;

        // Each pass handles one character or one whole escape sequence, then steps index once at
        // the bottom.
        while(index < data.length()) {
            currentChar = data.charAt(index);

            // Control characters other than ESC; NUL and any control code not tested below are
            // skipped.
            if(currentChar < 32 && currentChar != ESC) {
                if(currentChar != 0) {
                    if(currentChar == '\r') {
                        // An open enhancement is closed by writing END_ENH into the cell under the
                        // cursor, after which the cursor is put back so the marker does not move
                        // it. If the cursor is at or past rightMargin, no marker is written and
                        // enh stays END_ENH.
                        if(enh != 0) {
                            enh = END_ENH;
                            if(x < rightMargin) {
                                int oldX = x;
                                int oldY = y;
                                validateCursor();
                                enhancement[y][x] = enh;
                                x = oldX;
                                y = oldY;
                                enh = 0;
                            }
                        }
                        implicitNewline();
                        // Carriage return only moves the column; a following LF advances the row.
                        x = leftMargin;
                    } else if (currentChar == '\n') {
                        // Line feed closes an open enhancement the same way, but leaves the column
                        // where it is.
                        if(enh != 0) {
                            enh = END_ENH;
                            if(x < rightMargin) {
                                int oldX = x;
                                int oldY = y;
                                validateCursor();
                                enhancement[y][x] = enh;
                                x = oldX;
                                y = oldY;
                                enh = 0;
                            }
                        }
                        implicitNewline();
                        // The row is not range-checked here, so a line feed past the last row is
                        // only clamped on the next write to the grid.
                        y++;
                    } else if (currentChar == '\b') {
                        // Backspace is not bounded here; a negative column is raised to leftMargin
                        // by the next validateCursor.
                        x--;
                    } else if (currentChar == '\t') {
                        horizontalTab();
                    } else if (currentChar == 0xB) {
                        // Vertical tab closes an open enhancement like LF and moves down a row,
                        // but leaves the character set unchanged.
                        if(enh != 0) {
                            enh = END_ENH;
                            if(x < rightMargin) {
                                int oldX = x;
                                int oldY = y;
                                validateCursor();
                                enhancement[y][x] = enh;
                                x = oldX;
                                y = oldY;
                                enh = 0;
                            }
                        }
                        y++;
                    } else if(currentChar == 0xF) {
                        // SI
                        characterSet = 0;
                    }
                }
            } else if (currentChar >= 127) {
                // DEL moves back one column; every other character from 127 up is dropped and
                // never reaches the grid.
                if(currentChar == 127) {
                    x--;
                }
            } else if(currentChar != ESC) {

                // With ignoreFieldBrackets, a ']' whose left neighbour carries FIELD is written as
                // a blank and ends the enhancement, so it and the text after it carry no
                // enhancement.
                if(ignoreFieldBrackets) {
                    if(currentChar == ']') {
                        if(x > 1) {
                            if((enhancement[y][x-1] & FIELD) == FIELD) {
                                currentChar = ' ';
                                enh = 0;
                            }
                        }
                    }
                }

                // A non-zero character set blanks the cell but still advances the cursor, so
                // column positions are kept.
                if(characterSet == 0) {
                    rawWrite(currentChar);
                } else {
                    rawWrite(' ');
                }
            } else {
                // Handle escape sequences.
                index++;
                // The character after ESC selects the sequence; the handlers below consume any
                // further characters themselves.
                currentChar = data.charAt(index);
                switch(currentChar) {
                    case '&':
                        // Handle a parameterized option.
                        // Get the next character to determine what to do.
                        index++;
                        currentChar = data.charAt(index);
                        switch(currentChar) {
                            case 'f':
                                // Override function key.
                                index++;
                                // The function key layout read here is: attribute character, 'a',
                                // key character, 'k', label length digits, 'd', string length
                                // digits, 'L', then the label and the string. For ESC & f 0 a 1 k
                                // 5 d 3 L, attrib is '0', key is '1', labelLength is 5 and
                                // stringLength is 3.
                                char attrib = data.charAt(index);
                                index++;
                                currentChar = data.charAt(index);
                                if (currentChar == 'a') {
                                    index++;
                                    char key = data.charAt(index);
                                    index++;
                                    currentChar = data.charAt(index);
                                    if (currentChar == 'k') {
                                        try {
                                            StringBuffer labelLengthString = new StringBuffer();
                                            StringBuffer stringLengthString = new StringBuffer();
                                            int labelStringMode = 0;
                                            // Digits before 'd' build the label length and digits
                                            // after it build the string length; other characters
                                            // are skipped until 'L'.
                                            while (currentChar != 'L') {
                                                index++;
                                                currentChar = data.charAt(index);
                                                if ((currentChar >= '0') && (currentChar <= '9')) {
                                                    if(labelStringMode==0) {
                                                        labelLengthString.append(currentChar);
                                                    } else {
                                                        stringLengthString.append(currentChar);
                                                    }
                                                } else if (currentChar == 'd') {
                                                    labelStringMode = 1;
                                                }
                                            }
                                            // If either length has no digits, parseInt throws and
                                            // the empty catch swallows it, so parsing resumes
                                            // after the last character read.
                                            int labelLength = Integer.parseInt(labelLengthString.toString().trim());
                                            int stringLength = Integer.parseInt(stringLengthString.toString().trim());

                                            StringBuffer labelString = new StringBuffer();
                                            StringBuffer stringString = new StringBuffer();

                                            // Consumes exactly labelLength and then stringLength
                                            // characters, so control characters inside them are
                                            // not interpreted.
                                            for (int i = 0; i < labelLength; i++) {
                                                index++;
                                                currentChar = data.charAt(index);
                                                labelString.append(currentChar);
                                            }

                                            for (int i = 0; i < stringLength; i++) {
                                                index++;
                                                currentChar = data.charAt(index);
                                                stringString.append(currentChar);
                                            }

                                            setFunctionKey(attrib, key, labelString.toString(), stringString.toString());

                                        } catch (Exception e) {
                                        }
                                    } else {
                                        // Failed to override a function key.
                                    }
                                } else {
                                    // Failed to override a function key.
                                }
                                break;
                            case 'd':
                                // Display enhancement.
                                index++;
                                currentChar = data.charAt(index);
                                boolean addsecure = false;
                                // The field bit is taken from the raw character after 'd', before
                                // any 's' is skipped, so it is set only when that character itself
                                // has the FIELD bit.
                                boolean isfield = (currentChar & FIELD) != 0;
                                // A leading 's' marks the enhancement secure and the character
                                // after it is used as the code; a bare 'S' means secure with no
                                // visual enhancement, so enh ends up as SECURE alone.
                                if (currentChar == 's') {
                                    addsecure = true;
                                    index++;
                                    currentChar = data.charAt(index);
                                }
                                if (currentChar == 'S') {
                                    addsecure = true;
                                    enh = 0;
                                } else {
                                    // Any other character becomes the enhancement code as it
                                    // stands.
                                    enh = currentChar;
                                }
                                // Closing an enhancement marks the cursor cell without moving the
                                // cursor; unlike the CR and LF paths, enh stays END_ENH
                                // afterwards, so later characters are written with it.
                                if (enh == END_ENH) {
                                    int oldX = x;
                                    int oldY = y;
                                    if (x < rightMargin) {
                                        validateCursor();
                                        enhancement[y][x] = enh;
                                    }
                                    x = oldX;
                                    y = oldY;
                                }
                                if (isfield) {
                                    enh |= FIELD;
                                }
                                if (addsecure) {
                                    enh |= SECURE;
                                }
                                break;
                            case 'q':
                                // Various and sundry queries and permissions
                                index++;
                                currentChar = data.charAt(index);
                                // Permission sequences are skipped up to their terminating capital
                                // letter, which the step at the end of the main loop then passes.
                                if ((currentChar >= '4') && (currentChar <= '7')) {
                                    // Permissions.
                                    do {
                                        index++;
                                        currentChar = data.charAt(index);
                                    } while(!((currentChar >= 'A') && (currentChar<= 'Z')));
                                } else if (currentChar == '8') {
                                    index++;
                                    currentChar = data.charAt(index);
                                    if (currentChar == 't') {
                                        index++;
                                        currentChar = data.charAt(index);
                                        if (currentChar == 'e') {
                                            index++;
                                            currentChar = data.charAt(index);
                                            if (currentChar == '0') {
                                                index++;
                                                currentChar = data.charAt(index);
                                                if (currentChar == '{') {
                                                    index++;
                                                    currentChar = data.charAt(index);
                                                    index++;
                                                    currentChar = data.charAt(index);
                                                    switch (currentChar) {
                                                        case 'J':
                                                        case 'D':
                                                        case 'Q':
                                                            break;
                                                        default:
                                                            while ((currentChar >= '0') && (currentChar <= '9')) {
                                                                index++;
                                                                currentChar = data.charAt(index);
                                                            }
                                                            break;
                                                    }
                                                }
                                            } else if (currentChar == '1') {
                                                index++;
                                                currentChar = data.charAt(index);
                                                if (currentChar == '{') {
                                                    index++;
                                                    currentChar = data.charAt(index);
                                                    index++;
                                                    currentChar = data.charAt(index);
                                                    switch (currentChar) {
                                                        case 'U':
                                                        case 'L':
                                                        case 'R':
                                                        case 'T':
                                                            break;
                                                        default:
                                                            while ((currentChar >= '0') && (currentChar <= '9')) {
                                                                index++;
                                                                currentChar = data.charAt(index);
                                                            }
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Some unknown security permission query.
                                    while ((currentChar == 't') || ((currentChar >= '0') && (currentChar <= '9'))) {
                                        index++;
                                        currentChar = data.charAt(index);
                                    }
                                    if (currentChar == 'L') {
                                    }
                                }
                                break;
                            case 'k': // Softkey label broadcast
                                // followed by 2 characters of status.
                                index++;
                                currentChar = data.charAt(index);
                                index++;
                                currentChar = data.charAt(index);
                                switch (currentChar) {
                                    case 'A':
                                    case 'B':
                                    case 'C':
                                    case 'D':
                                    case 'I':
                                    case 'L':
                                    case 'M':
                                    case 'P':
                                    case 'Q':
                                    case 'R':
                                        break;
                                    default:
                                        StringBuffer skipped = new StringBuffer();
                                        while ((currentChar >= '0') && (currentChar <= '9')) {
                                            skipped.append(currentChar);
                                            index++;
                                            currentChar = data.charAt(index);
                                        }
                                        if ((currentChar == 'X') || (currentChar == 'Y') || (currentChar == 'Z')) {
                                        }
                                        break;
                                }
                                break;
                            case 'a':
                                // Cursor address - absolute or relative
                                boolean relative = false;
                                boolean subtractColumn = false;
                                boolean subtractRow = false;
                                boolean valid = true;
                                boolean rowFirst = false;
                                int phase = 0;
                                int col = 0;
                                int row = 0;
                                int digit = 0;

                                // Digits before 'c' build the column and digits after it build the
                                // row; digits before 'r' build the row instead. The first other
                                // character ends the scan and selects the action.
                                do {
                                    index++;
                                    currentChar = data.charAt(index);
                                    // A sign makes the address relative to the current cursor; '-'
                                    // negates whichever coordinate is being built at that point.
                                    if (currentChar == '+') {
                                        relative = true;
                                    } else if (currentChar == '-') {
                                        relative = true;
                                        if (phase == 0) {
                                            subtractColumn = true;
                                        } else {
                                            subtractRow = true;
                                        }
                                    } else if ((currentChar >= '0') && (currentChar <= '9')) {
                                        digit = currentChar - '0';
                                        if (phase == 0) {
                                            col *= 10;
                                            col += digit;
                                        } else {
                                            row *= 10;
                                            row += digit;
                                        }
                                    } else if (currentChar == 'c') {
                                        phase = 1;
                                    } else if (currentChar == 'r') {
                                        // A row given first is moved out of col. phase stays 0, so
                                        // digits after 'r' build the column: for ESC & a 10 r 5 C
                                        // the result is row 10, column 5.
                                        row = col;
                                        col = 0;
                                        subtractRow = subtractColumn;
                                        subtractColumn = false;
                                        rowFirst = true;
                                    } else {
                                        // The terminating character leaves the loop with
                                        // currentChar still holding it, and the checks below use
                                        // it.
                                        valid = false;
                                    }
                                } while (valid);

                                if (subtractColumn) {
                                    col = -col;
                                }
                                if (subtractRow) {
                                    row = -row;
                                }
                                // Example: with the cursor at column 20, row 3, ESC & a + 5 c - 1
                                // R gives col 25 and row 2.
                                if (relative) {
                                    col += x;
                                    row += y;
                                }

                                // 'Y' and 'R' set both coordinates and 'C' sets only the column,
                                // or both when the row came first; the result is not clamped
                                // until the next write or cursor check.
                                if (currentChar == 'Y') {
                                    x = col;
                                    y = row;
                                } else if (currentChar == 'R') {
                                    x = col;
                                    y = row;
                                } else if (currentChar == 'C') {
                                    x = col;
                                    if (rowFirst) {
                                        y = row;
                                    }
                                }
                                break;
                            case 's':
                                // Skip the option and its argument.
                                index++;
                                currentChar = data.charAt(index);
                                index++;
                                currentChar = data.charAt(index);
                                break;
                            case 'w':
                                // Read formatted text
                                do {
                                    // Skips everything up to the next 'F'.
                                    index++;
                                    currentChar = data.charAt(index);
                                } while(currentChar != 'F');
                                break;
                            default:
                                break;
                        }
                        break;
                    case ')':
                        // Select character set.
                        index++;
                        currentChar = data.charAt(index);
                        // The selector is offset by 64, so ESC ) @ gives 0 and restores normal
                        // output, while ESC ) B gives 2 and makes parse write spaces.
                        setCharacterSet(currentChar - 64);
                        break;
                    case '0':
                        // Move the contents of memory to memory.
                        copyMemToDest();
                        break;
                    case '1':
                        // Set a Tab.
                        setTab();
                        break;
                    case '2':
                        // Clear a Tab.
                        clearTab();
                        break;
                    case '3':
                        // Clear all Tabs.
                        clearAllTabs();
                        break;
                    case '4':
                        // Set Left Margin.
                        setLeftMargin();
                        break;
                    case '5':
                        // Set Right Margin.
                        setRightMargin();
                        break;
                    case '6':
                        // Define an Alphabetic Only Field.
                        defineAlphabeticOnlyField();
                        break;
                    case '7':
                        // Define a Numeric Only Field.
                        defineNumericOnlyField();
                        break;
                    case '8':
                        // Define an Unrestricted Field.
                        defineUnrestrictedField();
                        break;
                    case '9':
                        // Clear All Margins.
                        clearAllMargins();
                        break;
                    case '@':
                        // Delay for 1 second.
                        delayOneSecond();
                        break;
                    case 'A':
                        // Cursor up.
                        cursorUp();
                        break;
                    case 'B':
                        // Cursor down.
                        cursorDown();
                        break;
                    case 'C':
                        // Cursor right.
                        cursorRight();
                        break;
                    case 'D':
                        // Cursor left.
                        cursorLeft();
                        break;
                    case 'E':
                        hardReset();
                        break;
                    case 'F':
                        cursorHomeDown();
                        break;
                    case 'G':
                        // Move Cursor to Left Margin.
                        moveCursorToLeftMargin();
                        break;
                    case 'H':
                        cursorHomeUp();
                        break;
                    case 'I':
                        // Horizontal Tab.
                        horizontalTab();
                        break;
                    case 'J':
                        // Clear Display from the Cursor to the End of Memory.
                        clearDisplayFromCursorToEndOfMemory();
                        break;
                    case 'K':
                        // Clear a line from the cursor to the end of the line.
                        clearLineFromCursorToEndOfLine();
                        break;
                    case 'L':
                        // Insert a line.
                        insertLine();
                        break;
                    case 'M':
                        // Delete a line.
                        deleteLine();
                        break;
                    case 'P':
                        // Delete a character.
                        deleteCharacter();
                        break;
                    case 'Q':
                        // Start Insert Character Mode.
                        startInsertCharacterMode();
                        break;
                    case 'R':
                        // End Insert Character Mode.
                        endInsertCharacterMode();
                        break;
                    case 'S':
                        rollUp();
                        break;
                    case 'T':
                        rollDown();
                        break;
                    case 'U':
                        // Next page.
                        nextPage();
                        break;
                    case 'V':
                        // Previous page.
                        previousPage();
                        break;
                    case 'W':
                        // Format Mode On (enables viewing of hidden fields and start/end field characters).
                        formatModeOn();
                        break;
                    case 'X':
                        // Format Mode Off.
                        formatModeOff();
                        break;
                    case 'Y':
                        // Display Functions Mode On (enables viewing of OTCs).
                        displayFunctionsModeOn();
                        break;
                    case 'Z':
                        // Display Functions Mode Off.
                        displayFunctionsModeOff();
                        break;
                    case '[':
                        // With ignoreFieldBrackets, a '[' written just before the field start is
                        // blanked and its enhancement cleared before the field opens.
                        if(ignoreFieldBrackets) {
                            if(x > 1) {
                                if(screen[y][x-1] == '[') {
                                    screen[y][x-1] = ' ';
                                    enhancement[y][x-1] = 0;
                                }
                            }
                        }
                        startUnprotectedField();
                        break;
                    case ']':
                        endUnprotectedField();
                        break;
                    case '^':
                        primaryTerminalStatusRequest();
                        break;
                    case '_':
                        writeNonDisplayingTerminator();
                        break;
                    case '`':
                        senseCursorPositionRelative();
                        break;
                    case 'a':
                        senseCursorPositionAbsolute();
                        break;
                    case 'b':
                        unlockKeyboard();
                        break;
                    case 'c':
                        lockKeyboard();
                        break;
                    case 'd':
                        transmitBlockOfTextToComputer();
                        break;
                    case 'f':
                        modemDisconnect();
                        break;
                    case 'g':
                        softReset();
                        break;
                    case 'h':
                        cursorHomeUp();
                        break;
                    case 'i':
                        backtab();
                        break;
                    case 'j':
                        beginUserKeyDefinitionMode();
                        break;
                    case 'k':
                        endUserKeyDefinitionMode();
                        break;
                    case 'l':
                        beginMemoryLockMode();
                        break;
                    case 'm':
                        endMemoryLockMode();
                        break;
                    case 'p':
                        // F1.
                        functionKey1();
                        break;
                    case 'q':
                        // F2.
                        functionKey2();
                        break;
                    case 'r':
                        // F3.
                        functionKey3();
                        break;
                    case 's':
                        // F4.
                        functionKey4();
                        break;
                    case 't':
                        // F5.
                        functionKey5();
                        break;
                    case 'u':
                        // F6.
                        functionKey6();
                        break;
                    case 'v':
                        // F7.
                        functionKey7();
                        break;
                    case 'w':
                        // F8.
                        functionKey8();
                        break;
                    case 'x':
                        initiateDatacommSelfTest();
                        break;
                    case 'z':
                        initiateTerminalSelfTest();
                        break;
                    case '{':
                        startTransmitOnlyField();
                        break;
                    case '}':
                        eraseNonDisplayingTerminator();
                        break;
                    case '~':
                        secondaryTerminalStatusRequest();
                        break;
                    // An unrecognised sequence letter consumes only itself.
                    default:
                        break;
                }
            }
            // Steps past the character just handled; every branch above relies on this to leave
            // index on its last consumed character.
            index++;
        }
    }

    /**
     * Clamps before writing so that an out-of-range cursor lands inside the grid, then clamps
     * again after advancing so that a write at rightMargin wraps at once. On the last row the wrap
     * is clamped back to that row, so further text overwrites it from leftMargin.
     */
    private void rawWrite(char ch) {
        validateCursor();
        screen[y][x] = ch;
        enhancement[y][x] = enh;
        x++;
        validateCursor();
    }

    /**
     * Writes each character in turn, with the same wrapping as single writes.
     */
    private void rawWrite(String s) {
        for(int i = 0; i < s.length(); i++) {
            this.rawWrite(s.charAt(i));
        }
    }

    /**
     * Clamps the column into the margins and the row into the grid. A cursor past the right margin
     * wraps to the next line, and rows beyond the grid are clamped to the last row.
     */
    private void validateCursor() {
        if(x < leftMargin) {
            x = leftMargin;
        }
        // A wrap also resets the character set, as a newline does.
        if(x > rightMargin) {
            x = leftMargin;
            y++;
            implicitNewline();
        }
        if(y < 0) {
            y = 0;
        }
        if(y >= screen.length) {
            y = screen.length - 1;
        }
    }

    /**
     * Indexes by the raw cursor column, so it assumes x lies within 0 to columns - 1.
     */
    private void setTab() {
        tabstop[x] = true;
    }

    private void clearTab() {
        tabstop[x] = false;
    }

    private void clearAllTabs() {
        for(int i = 0; i < tabstop.length; i++) {
            tabstop[i] = false;
        }
    }

    /**
     * The new margin takes effect from the next validateCursor on.
     */
    private void setLeftMargin() {
        leftMargin = x;
    }

    private void setRightMargin() {
        rightMargin = x;
    }

    private void delayOneSecond() {
        // does nothing.
    }

    /**
     * Moves up one row, stopping at row 0.
     */
    private void cursorUp() {
        y--;
        validateCursor();
    }

    /**
     * Moves down one row, stopping at the last row.
     */
    private void cursorDown() {
        y++;
        validateCursor();
    }

    /**
     * Moves left, stopping at leftMargin rather than wrapping back.
     */
    private void cursorLeft() {
        x--;
        validateCursor();
    }

    /**
     * Moves right; past rightMargin this wraps to leftMargin on the next row.
     */
    private void cursorRight() {
        x++;
        validateCursor();
    }

    /**
     * Moves to the first tab stop after the cursor. If the stop found lies at or past the
     * right margin, the cursor wraps to the next line.
     */
    private void horizontalTab() {
        // Stops are searched across the whole grid width, not only up to rightMargin, and if none
        // lies after x the column stays put. With the default stops and x = 5, x becomes 8.
        for(int tabcheck = x + 1; tabcheck < screen[0].length; tabcheck++) {
            if(tabstop[tabcheck]) {
                x = tabcheck;
                break;
            }
        }
        // If ESC 5 has set rightMargin to 40 and x is 38, the stop at 40 is reached and, being at
        // the margin, wraps the cursor to leftMargin on the next row.
        if(x >= rightMargin) {
            x = leftMargin;
            y++;
            implicitNewline();
        }
        validateCursor();
    }

    private void functionKey1() {
        // does nothing so far...
    }

    private void functionKey2() {
        // does nothing so far...
    }

    private void functionKey3() {
        // does nothing so far...
    }

    private void functionKey4() {
        // does nothing so far...
    }

    private void functionKey5() {
        // does nothing so far...
    }

    private void functionKey6() {
        // does nothing so far...
    }

    private void functionKey7() {
        // does nothing so far...
    }

    private void functionKey8() {
        // does nothing so far...
    }

    private void moveCursorToLeftMargin() {
        x = leftMargin;
    }

    private void initiateDatacommSelfTest() {
        // does nothing so far...
    }

    private void initiateTerminalSelfTest() {
        // does nothing so far...
    }

    private void unlockKeyboard() {

    }

    private void lockKeyboard() {

    }

    private void copyMemToDest() {

    }

    private void defineAlphabeticOnlyField() {

    }

    private void defineNumericOnlyField() {

    }

    private void defineUnrestrictedField() {

    }

    private void clearAllMargins() {
        // Resets the right margin to the last column of the grid passed to parse.
        leftMargin = 0;
        rightMargin = tabstop.length - 1;
    }

    private void hardReset() {

    }

    private void softReset() {

    }

    private void cursorHomeDown() {

    }

    private void cursorHomeUp() {

    }

    private void clearDisplayFromCursorToEndOfMemory() {

    }

    private void clearLineFromCursorToEndOfLine() {

    }

    private void insertLine() {

    }

    private void deleteLine() {

    }

    private void deleteCharacter() {

    }

    private void startInsertCharacterMode() {

    }

    private void endInsertCharacterMode() {

    }

    private void rollUp() {

    }

    private void rollDown() {

    }

    private void nextPage() {

    }

    private void previousPage() {

    }

    private void formatModeOn() {

    }

    private void formatModeOff() {

    }

    private void displayFunctionsModeOn() {

    }

    private void displayFunctionsModeOff() {

    }


    static {
        // Fills the shared blank row once, when the class loads; parse copies from it into every
        // screen row.
        for(int i = 0; i < 256; i++) {
            blanks[i] = ' ';
        }
    }

    /**
     * Cell where the open unprotected field began; both values are -1 when no field is open.
     */
    private int unprotectedX = -1;
    private int unprotectedY = -1;

    /**
     * Records the start cell and adds FIELD to enh, so the characters written until the field ends
     * carry the bit.
     */
    private void startUnprotectedField() {
        unprotectedX = x;
        unprotectedY = y;
        enh |= FIELD;
    }

    /**
     * Marks FIELD on every cell of the rectangle from the start cell to the cursor, both corners
     * included, then drops FIELD from enh and closes the field. A field opened at column 10, row 2
     * and ended at column 14, row 2 marks columns 10 to 14 of row 2; across rows, the same columns
     * are marked on each row. With no open field, only enh changes.
     */
    private void endUnprotectedField() {
        if(unprotectedX >= 0) {
            if(unprotectedY >= 0) {
                for(int cx = unprotectedX; cx <= x; cx++) {
                    for(int cy = unprotectedY; cy <= y; cy++) {
                        enhancement[cy][cx] |= FIELD;
                    }
                }
            }
        }
        enh &= (~FIELD);
        unprotectedX = -1;
        unprotectedY = -1;
    }

    private void primaryTerminalStatusRequest() {

    }

    private void writeNonDisplayingTerminator() {

    }

    private void senseCursorPositionRelative() {

    }

    private void senseCursorPositionAbsolute() {

    }

    private void transmitBlockOfTextToComputer() {

    }

    private void modemDisconnect() {

    }

    private void backtab() {

    }
    private void beginUserKeyDefinitionMode() {

    }

    private void endUserKeyDefinitionMode() {

    }

    private void beginMemoryLockMode() {

    }

    private void endMemoryLockMode() {

    }

    private void startTransmitOnlyField() {

    }

    private void eraseNonDisplayingTerminator() {

    }

    private void secondaryTerminalStatusRequest() {

    }

    /**
     * Stores the selector as given; any non-zero value blanks printable output in parse.
     */
    private void setCharacterSet(int characterSet) {
        this.characterSet = characterSet;
    }

    private void setFunctionKey(char attrib, char key, String labelString, String stringString) {

    }

}
