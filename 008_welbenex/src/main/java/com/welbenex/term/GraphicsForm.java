package com.welbenex.term;

/**
 <p>GraphicsForm is a graphics implementation of the Form class.  It draws all text/field/function keys/status
 elements onto a JPanel object using a fixed font and number of columns by rows.  By using fixed measurement
 for fonts based on a cell unit measure, it gives the appearance of an authentic character-based terminal
 screen.</p>

 @see Form
 */

public class GraphicsForm extends Form implements java.awt.event.ActionListener, java.awt.event.KeyListener {

    /**
     * Background color used by drawFields(Field[]) to mark fields in error
     * and differentiate them from regular fields.
     */
    private static final Color ERROR_BG_COLOR = new Color(255,100,100); // pink

    /**
     * The parent JComponent specified in the constructor.
     */
    private javax.swing.JComponent parent;

    /**
     * The JPanel on which all form elements are drawn.  This container is placed
     * inside two nested JPanels which are then added to the parent component.
     */
    private javax.swing.JPanel container;

    /**
     * The font used when drawing the form elements.
     */
    private java.awt.Font containerFont;

    /**
     * Text whose enhancement is used for the font of fields in error.
     */
    private Text errorEnhancement;

    /**
     * The width of a single character in pixels.
     */
    private int cellWidth = 8;

    /**
     * The height of a single character in pixels.
     */
    private int cellHeight = 12;

    /**
     * The Options menu inserted in the menu bar for the root pane.
     */
    private javax.swing.JMenu optionsMenu;

    /**
     * The last terminating key pressed, guarded by lastKeyLock.
     */
    private KeyValue lastKey;

    /**
     * Used to synchronize waiting for and signalling terminator keys.
     */
    private final Object lastKeyLock = new Object();

    /**
     * The component used to disable key/mouse input for the container.
     */
    private java.awt.Component glassPane;

    /**
     * Creates a GraphicsForm object.
     *
     * @param parent the component to place the form on
     * @param lines the number of lines on the form
     * @param columns the number of columns on the form
     * @see #GraphicsForm(JComponent,java.awt.Font,int,int)
     */
    public GraphicsForm( javax.swing.JComponent parent, int lines, int columns )
    {
        // A null font makes createFormContainer fall back to the parent's graphics font, or to
        // Courier 12 when that is not monospaced.
        this( parent, null, lines, columns);
    }

    /**
     * Creates a GraphicsForm object.
     *
     * @param parent the component to place the form on
     * @param f the font to draw characters with
     * @param lines the number of lines on the form
     * @param columns the number of columns on the form
     * @see #GraphicsForm(JComponent,int,int)
     */
    public GraphicsForm( javax.swing.JComponent parent, java.awt.Font f, int lines, int columns )
    {
        this.parent = parent;
        containerFont = f;
        // Dimension width is columns and height is lines; createFormContainer multiplies each by
        // the cell size to get the pixel size.
        setDisplaySize(new java.awt.Dimension(columns,lines));
    }

    /**
     * Creates the form container, a JPanel set in the parent.
     * @param parent the parent component to create the JPanel inside of
     * @param f the font to use for drawing onthe container
     * @return JPanel null if parent is null, otherwise a JPanel result
     */
    private javax.swing.JPanel createFormContainer( javax.swing.JComponent parent, java.awt.Font f )
    {
        // Without a parent there is no container, and every drawing method then returns early on
        // the null container.
        if (parent == null) return null;

        javax.swing.JPanel container = new javax.swing.JPanel(){
            // Being a focus cycle root keeps Tab traversal among the fields on this panel.
            public boolean isFocusCycleRoot() { return true; }
            public boolean isFocusTraversable() { return false; }
        };

        /*
         * Set the font.  If it's not monospaced, use Courier size 12
         */
        java.awt.Graphics g = parent.getGraphics();
        java.awt.FontMetrics fm;

        if (f == null) {
            // The parent must already be displayable here; getGraphics returns null otherwise and
            // this line would throw.
            f = g.getFont();
        }
        container.setFont(f);
        fm = container.getFontMetrics(f);

        // A proportional font is detected by comparing a wide and a narrow glyph; equal widths are
        // taken as monospaced.
        if (fm.stringWidth("W") != fm.stringWidth("i")) {
            try {
                f = new java.awt.Font("Courier", java.awt.Font.PLAIN, 12);
                container.setFont(f);
                fm = container.getFontMetrics(f);
            } catch (Exception fontSetException) {}
        }

        java.awt.Dimension d = getDisplaySize();
        // Cell width comes from "W" so that, in a monospaced font, every character fits one cell.
        cellWidth = fm.stringWidth("W");
        cellHeight = fm.getHeight();

        // For example 80 columns by 24 lines with 8x12 cells gives a 640x288 pixel panel.
        java.awt.Dimension screenSizeInPixels = new java.awt.Dimension( d.width * cellWidth, d.height * cellHeight );
        container.setPreferredSize(screenSizeInPixels);

        // The nested West and North BorderLayouts keep the panel at its preferred size in the
        // top-left corner instead of being stretched.
        parent.setLayout(new java.awt.BorderLayout(0,0));
        javax.swing.JPanel p = new javax.swing.JPanel();
        p.setLayout(new java.awt.BorderLayout(0,0));
        p.add(container,"West");
        javax.swing.JPanel pp = new javax.swing.JPanel();
        pp.setLayout(new java.awt.BorderLayout(0,0));
        pp.add(p,"North");
        parent.add(pp,"Center");

        // A null layout is required because every element is placed with absolute pixel bounds
        // from getTextBounds.
        container.setLayout(null);
        container.setCursor(java.awt.Cursor.getDefaultCursor());
        return container;
    }

    /**
     * Hides the panel holding the form container.
     * @see #turnOn
     */
    public void turnOff() {
        if ( container == null ) return;
        // The grandparent is the outer panel added to the parent, so hiding it hides the whole
        // form.
        try { container.getParent().getParent().setVisible(false); } catch (Exception turnOffException) {}
    }

    /**
     * Shows the panel holding the form container again.
     * @see #turnOff
     */
    public void turnOn() {
        if ( container == null ) return;
        try { container.getParent().getParent().setVisible(true); } catch (Exception turnOnException) {}
    }

    /**
     * Returns the pixel bounds of a text element based on its cell position
     * and display length.
     *
     * @param textElement a Text object specifying the text object position
     * @return Rectangle the bounds in pixels
     */
    private java.awt.Rectangle getTextBounds( Text textElement )
    {
        java.awt.Rectangle r = new java.awt.Rectangle();
        java.awt.Point location = textElement.getLocation();
        // Cell coordinates become pixels; column 10, line 3 with 8x12 cells starts at (80,36).
        r.x      = location.x * cellWidth;
        r.y      = location.y * cellHeight;
        r.width  = cellWidth  * textElement.getDisplayLength();
        r.height = cellHeight;
        return r;
    }

    /**
     * Returns the proper Font for a text element based on a base font.
     * Blinking and status text get an italic variant, reverse image text a bold
     * variant, and fields in error the font of the error enhancement.
     * @param f the base font
     * @param textElement the Text object specifying the text element
     * @return Font the font to draw the element with
     */
    private java.awt.Font getFont( java.awt.Font f, Text textElement ) { return getFont(f,textElement,false); }
    private java.awt.Font getFont( java.awt.Font f, Text textElement, boolean isStatus )
    {
        // Italic takes precedence over every other enhancement, including the error font.
        if (textElement.isBlink() || isStatus) {
            java.awt.Font result = new java.awt.Font(f.getName(),f.getStyle()|java.awt.Font.ITALIC,f.getSize());
            return result;
        }
        if (textElement instanceof com.welbenex.term.Field) {
            com.welbenex.term.Field fieldElement = (com.welbenex.term.Field)textElement;
            if (fieldElement.isError() && errorEnhancement != null) {
                // The error enhancement is itself a Text, so its font is resolved through the same
                // rules, without the status flag.
                return getFont(f,errorEnhancement);
            }
        } else if (textElement.isReversedImage()) {
            java.awt.Font result = new java.awt.Font(f.getName(),f.getStyle()|java.awt.Font.BOLD,f.getSize());
            return result;
        }
        return f;
    }

    /**
     * Draws a text element in the specified font on the canvas if text != null
     * text data is displayed.
     *
     * @param textElements Text[] the text to draw
     */
    private void drawText( Text[] textElements ){ drawText(textElements, false); }
    private void drawText( Text[] textElements , boolean isStatus)
    {
        if ( container == null || textElements == null ) return;

        int size = textElements.length;
        for (int i=0;i<size; i++)
        {
            Text textElement = textElements[i];
            int len = textElement.getDisplayLength();
            String text = textElement.getDisplayValue();
            // Non-display text is blanked but still padded to its length, so it occupies its
            // cells.
            if (textElement.isNonDisplay()) text = "";

            // Padding in blocks of 30 spaces can overshoot, so the following substring cuts back
            // to the exact display length; a length of 0 leaves the text unpadded.
            if (!isStatus) {
                while(text.length() < len) text += "                              ";
                if ( len > 0 && text.length() > len ) text = text.substring(0,len);
            } else {
                // Status text is trimmed instead of padded, so its width still comes from the
                // display length only.
                text = text.trim();
            }

            try {
                javax.swing.JLabel label = new javax.swing.JLabel(text)
                {
                    public void paintComponent(java.awt.Graphics g)
                    {
                        super.paintComponent(g);
                        // textElement is captured from the loop, which relies on it being
                        // effectively final.
                        if (!textElement.isUnderlined()) return;
                        java.awt.Rectangle r = getBounds();
                        r.x = 0; r.y = 0;
                        // The underline sits two pixels above the label's bottom edge and stops
                        // short of the right edge.
                        int lineOffset = r.y + r.height - 1 - 1;
                        g.drawLine(r.x,lineOffset,r.x+r.width-3-1,lineOffset);
                    }
                };
                if (isStatus) {
                    label.setBorder(javax.swing.BorderFactory.createLoweredBevelBorder());
                    label.setForeground(java.awt.SystemColor.infoText);
                    label.setBackground(java.awt.SystemColor.info);
                    label.setOpaque(true);
                }

                java.awt.Rectangle bounds = getTextBounds(textElement);
                label.setBounds(bounds);
                container.add(label);
                // The font is set after adding the label so it is taken from the container's
                // current font.
                label.setFont(getFont(container.getFont(),textElement,isStatus));
            } catch (Exception labelSetException) {}
        }
    }

    /**
     * Draws each field as a text field (or password field for secure fields)
     * on the container.
     *
     * @param fieldElements Field[] the fields to draw
     */
    private void drawFields( com.welbenex.term.Field[] fieldElements )
    {
        if ( container == null || fieldElements == null ) return;

        com.welbenex.term.Field textElement;
        int size = fieldElements.length;
        for (int i=0;i<size; i++)
        {
            textElement = fieldElements[i];
            int len = textElement.getDisplayLength();
            String text = textElement.getDisplayValue();
            if (textElement.isNonDisplay()) text = "";

            while(text.length() < len) text += "                              ";
            if ( len > 0 && text.length() > len ) text = text.substring(0,len);

            try {
                javax.swing.JTextField field = null;
                if (!textElement.isSecure()) {
                    // The initial value is trimmed, so trailing padding does not become editable
                    // content.
                    field = new javax.swing.JTextField(text.trim()){
                        // Read-only fields are skipped by focus traversal.
                        public boolean isFocusTraversable() { return isEditable(); }
                    };
                } else {
                    field = new javax.swing.JPasswordField(text.trim()){
                        public boolean isFocusTraversable() { return isEditable(); }
                    };
                }
                if (!textElement.isEditable()) field.setEditable(false);

                if (textElement.isError()) {
                    // Error fields prefer the error message as tooltip and fall back to the edit
                    // mask.
                    field.setBackground(ERROR_BG_COLOR);   // ff6464 (pink)
                    field.setForeground(java.awt.Color.white);
                    String errorMessage = textElement.getErrorMessage();
                    if (errorMessage != null) {
                        field.setToolTipText(errorMessage);
                    } else {
                        String editMask = textElement.getEditMask();
                        if (editMask != null) field.setToolTipText(editMask);
                    }
                } else {
                    String editMask = textElement.getEditMask();
                    if (editMask != null) field.setToolTipText(editMask);
                }

                java.awt.Rectangle bounds = getTextBounds(textElement);
                // The text field is widened by one cell on each side to make room for its border;
                // getJTextField still finds it because the original top-left point lies inside
                // these bounds.
                bounds.x -= cellWidth;
                bounds.width += (cellWidth*2);
                field.setBounds(bounds);
                container.add(field);
                field.setFont(getFont(container.getFont(),textElement));
                field.setColumns(textElement.getDisplayLength());
                // The same listener is shared so that ENTER in any field wakes the thread waiting
                // on lastKeyLock.
                field.addKeyListener(this);  // one listener because we need notifyAll for ENTER
            } catch (Exception labelSetException) {}
        }
    }

    /**
     * Returns the trimmed first text plus a space and the trimmed second text,
     * trimmed as a whole.
     * @param text1 the top label text
     * @param text2 the bottom label text
     * @return String the concatenation of text1 and text2
     */
    private String getButtonText( String text1, String text2, int fk )
    {
        // The fk argument is not used.
        text1 = text1.trim();
        text2 = text2.trim();
        String label = ( text1+" "+text2 ).trim();
        return label;
    }

    private String getOptionsMenuText()
    {
        return Utilities.getParameter("OPTIONS_MENU_TEXT");
    }

    /**
     * Draws function key labels as buttons on the form and, unless disabled, adds matching items
     * to an Options menu.  The two text arrays for the keys must have the same number of elements.
     * @param topFKLabels the first text to drow on the buttons
     * @param bottomFKLabels the second text to draw on the buttons
     */
    private void drawFunctionKeys( com.welbenex.term.Text[] topFKLabels, com.welbenex.term.Text[] bottomFKLabels )
    {
        if ( container == null || topFKLabels == null ) return;
        int numLabels = topFKLabels.length;
        if (numLabels == 0) return;

        javax.swing.JRootPane root = container.getRootPane();
        javax.swing.JMenuBar menuBar = null;
        boolean newMenuBarCreated = false;
        // Setting the DISABLE_OPTIONS_MENU parameter to any value suppresses the menu entirely.
        if (root != null && Utilities.getParameter("DISABLE_OPTIONS_MENU")==null) {
            menuBar = root.getJMenuBar();
            if (menuBar == null) {
                menuBar = new javax.swing.JMenuBar();
                newMenuBarCreated = true;
            }
            // now see if options menu is there
            if (optionsMenu == null) {
                String optionsText = getOptionsMenuText();
                char mnemonic = 0;
                if (optionsText == null) {
                    // The ampersand marks the mnemonic character and is removed from the shown
                    // text.
                    optionsText = "&Options";
                }
                int index = optionsText.indexOf('&');
                if (index >= 0) {
                    try {
                        // A trailing ampersand makes charAt throw, which is swallowed and leaves
                        // the text and mnemonic unchanged.
                        mnemonic = optionsText.charAt(index+1);
                        if (index == 0) {
                            optionsText = optionsText.substring(index+1);
                        } else {
                            optionsText = optionsText.substring(0,index) + optionsText.substring(index+1);
                        }
                    } catch (Exception mnemonicGetException) {}
                }
                optionsMenu = new javax.swing.JMenu(optionsText);
                if (mnemonic != 0) optionsMenu.setMnemonic(mnemonic);
                menuBar.add(optionsMenu);
            } else {
                // An existing menu is emptied and refilled so its items match the current keys.
                optionsMenu.removeAll();
            }
        }
        for (int i=0;i<numLabels; i++)
        {
            com.welbenex.term.Text textElement = topFKLabels[i];
            int len = textElement.getDisplayLength();
            String text1 = textElement.getDisplayValue();
            if (textElement.isNonDisplay()) text1 = "";

            while(text1.length() < len) text1 += "                              ";
            if ( len > 0 && text1.length() > len ) text1 = text1.substring(0,len);

            // bottomFKLabels must have at least as many elements as topFKLabels, or this index
            // throws outside the try.
            String text2 = bottomFKLabels[i].getDisplayValue();
            // Visibility of the bottom text follows the top label's non-display flag.
            if (textElement.isNonDisplay()) text2 = "";

            while(text2.length() < len) text2 += "                              ";
            if ( len > 0 && text2.length() > len ) text2 = text2.substring(0,len);

            try {
                String label = getButtonText(text1,text2,i+1);
                final String topText = text1;
                final String bottomText = text2;
                javax.swing.JButton button = new javax.swing.JButton()
                {
                    public void paintComponent(java.awt.Graphics g)
                    {
                        super.paintComponent(g);
                        java.awt.Rectangle r = getBounds();
                        r.x = 0; r.y = 0;
                        // Both lines are drawn over the button face, the second one cell height
                        // below the first.
                        int middle = r.y + r.height/2;
                        int middleDiv4 = middle/4;
                        g.drawString(topText,2,middle-middleDiv4);
                        g.drawString(bottomText,2,middle+cellHeight-middleDiv4-2);
                    }
                };
                // A key with no text in either line becomes a disabled button with no menu item.
                if (label.length()==0) button.setEnabled(false);
                java.awt.Rectangle bounds = getTextBounds(textElement);
                bounds.x = bounds.x-cellWidth/2+1;
                bounds.width = bounds.width + cellWidth-1;
                // Buttons span two lines so that both label lines fit.
                bounds.height *= 2;
                button.setBounds(bounds);
                container.add(button);
                button.setFont(getFont(container.getFont(),textElement));
                button.setDefaultCapable(false);
                // The action command "FKn" is parsed back in actionPerformed to build the F-key
                // code.
                button.setActionCommand("FK"+(i+1));
                button.addActionListener(this);
                button.setToolTipText(label);
                button.addKeyListener(this);  // one listener because we need notifyAll for ENTER

                if (optionsMenu != null && button.isEnabled()) {
                    javax.swing.JMenuItem menuItem = new javax.swing.JMenuItem(label);
                    // Accelerators map button i to F1+i, so the first key is F1.
                    menuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1+i,0));
                    menuItem.setActionCommand(button.getActionCommand());
                    menuItem.addActionListener(this);
                    menuItem.setToolTipText(label);
                    optionsMenu.add(menuItem);
                }
            } catch (Exception buttonSetBoundsException) {}
        }
        if (newMenuBarCreated) {
            // A newly created menu bar changes the window layout, hence the pack or revalidate.
            root.setJMenuBar(menuBar);
            java.awt.Container c = root.getTopLevelAncestor();
            if (c instanceof java.awt.Window) {
                try { ((java.awt.Window)c).pack(); } catch (Exception packException) {}
            } else {
                try { root.revalidate(); } catch (Exception revalidateException) {}
            }
        }
    }

    /**
     * Draws the status message as a highlighted label.
     * @param status the status message to draw
     */
    private void putErrorMessage( com.welbenex.term.Text status )
    {
        drawText( new com.welbenex.term.Text[] { status }, true );
    }

    /**
     * Removes all form element components from the container.
     */
    private void clearForm()
    {
        if ( container == null )  return;
        try { container.removeAll(); } catch (Exception removeAllException) {}
    }

    /**
     * Causes a beep.
     */
    private void beep()
    {
        try { java.awt.Toolkit.getDefaultToolkit().beep(); } catch (Exception beepException) {}
    }

    /**
     * Repaints the canvas's image.
     */
    private void refresh()
    {
        if ( container == null )  return;
        try { container.revalidate(); } catch (Exception revalidateException) {}
        container.repaint();
    }

    /**
     * Returns a JTextField object who's top-left coordinate matches this
     * field's top-left coordinate.
     * @param f the Field to find the JTextField for
     * @return JTextField the text field object whose bounds location matches this field's
     */
    private javax.swing.JTextField getJTextField( com.welbenex.term.Field f )
    {
        if ( f == null ) return null;
        java.awt.Rectangle bounds = getTextBounds(f);
        return getJTextField( bounds.x, bounds.y );
    }

    /**
     * Returns a JTextField object who's top-left coordinate matches this
     * field's top-left coordinate.
     * @param x the x coordinate where the text field object is located
     * @param y the y coordinate where the text field object is located
     * @return JTextField the object whose bounds location matches x and y
     */
    private javax.swing.JTextField getJTextField( int x, int y )
    {
        java.awt.Component c = container.getComponentAt(x,y);
        if ( c instanceof javax.swing.JTextField ) { return (javax.swing.JTextField)c;
        } else { return null; }
    }

    /**
     * Gives keyboard focus to the field at the cursor location.  If no field exists
     * at the cursor location, no changes to the keyboard are made.
     */
    private void placeFocusOnFieldAtCursorPosition() { placeFocusOnFieldAtCursorPosition(false); }
    private void placeFocusOnFieldAtCursorPosition( boolean select )
    {
        java.awt.Point p = getCursorLocation();
        javax.swing.JTextField f = getJTextField(getField(p));
        if ( f == null ) return;
        f.requestFocus();
        if (select) f.selectAll();
    }

    /**
     * Draws the form elements in the following order: function key labels, fields, text, error message.
     * @param lockKeyboard boolean
     * @param beep boolean
     * @param topFKLabels Text[]
     * @param bottomFKLabels Text[]
     * @param errorEnh Text
     */
    public void showForm( boolean lockKeyboard, boolean beep, com.welbenex.term.Text[] topFKLabels,
                          com.welbenex.term.Text[] bottomFKLabels, com.welbenex.term.Text errorEnh )
    {
        // The container is created lazily on first show, once the parent can supply graphics.
        if ( container == null ) container = createFormContainer( parent, containerFont );
        // Input is re-enabled before redrawing; readField sets busy again after a terminator.
        setBusy(false);
        errorEnhancement = errorEnh;
        clearForm();
        // The tree lock keeps components from being laid out or painted while half of them are
        // added.
        synchronized ( container.getTreeLock() ) {
            drawFunctionKeys(topFKLabels,bottomFKLabels);
            drawFields(getFields());
            drawText(getText());
            com.welbenex.term.Text status = getStatus();
            if ( status != null ) putErrorMessage(status);
            refresh();
        }
        // Focus is placed after refresh so the new text fields exist in the container.
        placeFocusOnFieldAtCursorPosition();
        if (beep) beep();
    }

    /**
     * Reads the field at the given index.  If the field is not editable or has no display length,
     * the index of the next field to read is returned (wrapping from -numFields back to -1).
     * Otherwise focus is placed on the field, a terminator key is awaited, the values of all
     * text fields are copied back into their fields and a FieldException carrying the terminator
     * is thrown.
     *
     * @param fieldIndex the index of the field to read
     * @param terminators the keys that will terminate reading
     * @return int the index of the next field to read
     */
    protected int readField( int fieldIndex, Object[] terminators ) throws FieldException
    {
        setBusy(false);
        int numFields = getNumberOfFields();
        com.welbenex.term.Field curField = null;
        if (numFields > 0) curField = getField(fieldIndex);
        KeyValue myTerminator = null;
        if (curField == null) {
            // With no field to read, the call only waits for a function key or ENTER.
            myTerminator = (KeyValue) waitForTerminator( (KeyValue[])terminators );
        } else {
            int displayLen = curField.getDisplayLength();
            if (!curField.isEditable() || displayLen==0) {
                // Field indexes are negative; -1 is the first and -numFields the last, after which
                // it wraps back to -1.
                if (fieldIndex == -numFields) fieldIndex = -1;
                else fieldIndex--;
                return fieldIndex;
            }
            java.awt.Point curLoc = curField.getLocation();
            setCursorLocation( new java.awt.Point( curLoc.x, curLoc.y ) );
            placeFocusOnFieldAtCursorPosition(true);
            synchronized (lastKeyLock) {
                // The wait returns only after a notifyAll from actionPerformed or keyPressed; no
                // loop guards against spurious wakeups.
                try { lastKeyLock.wait(); } catch (Exception waitException) {}
                myTerminator = lastKey;
            }
        }

        // update fields with real content and throw exception
        try {
            // All fields, not just the current one, are copied back and marked dirty.
            int num = -getNumberOfFields();
            for (int i=-1;i>=num;i--) {
                com.welbenex.term.Field f = getField(i);
                javax.swing.JTextField tf = getJTextField(f);
                if (tf != null) {
                    String TOString = null;
                    if (tf instanceof javax.swing.JPasswordField) {
                        char[] chars = ((javax.swing.JPasswordField)tf).getPassword();
                        if (chars != null) TOString = new String(chars);
                    } else {
                        TOString = tf.getText();
                    }
                    if (TOString != null) {
                        f.setValue(TOString);
                        f.setDirty(true);
                    }
                }
            }
        } catch (Exception updateFieldsException) {}

        final KeyValue theTerminator = myTerminator;
        // Input stays blocked until the next showForm or readField call clears busy.
        setBusy(true);
        // Reading always ends by throwing; the caller reads the key from the exception.
        throw new FieldException() {
            public boolean getTerminatorPressed() { return true; }
            public Object getTerminator() { return theTerminator; }
        };
    }

    /**
     * Waits until a terminating key is signalled and then returns it.
     *
     * @param terminators the list of terminators to wait for before returning
     * @return Object the KeyValue of the key that was pressed
     */
    protected Object waitForTerminator( Object[] terminators )
    {
        KeyValue lastKey = null;
        synchronized ( lastKeyLock ) {
            try { lastKeyLock.wait(); } catch (Exception ex) {}
            lastKey = this.lastKey;
        }
        return (Object) lastKey;
    }

    /**
     * Intercepts function key button events to release lastKeyLock.
     */
    public void actionPerformed(java.awt.event.ActionEvent evt)
    {
        if (evt == null) return;
        String command = evt.getActionCommand();
        // Only "FK" followed by a number is handled; other commands and bad numbers are ignored.
        if (command.startsWith("FK") && command.length() > 2) {
            int fk;
            try { fk = Integer.parseInt(command.substring(2)); } catch (NumberFormatException badCommandException) { return; }
            synchronized ( lastKeyLock ) {
                // FK1 maps to VK_F1, FK2 to VK_F1+1, and so on.
                lastKey = new KeyValue(fk + java.awt.event.KeyEvent.VK_F1 - 1,0);
                try { lastKeyLock.notifyAll(); } catch (Exception notifyAllException) {}
            }
        }
    }

    /**
     * Intercepts ENTER key strokes to releae lastKeyLock
     */
    public void keyPressed( java.awt.event.KeyEvent e )
    {
        if (e.getKeyCode()==java.awt.event.KeyEvent.VK_ENTER) {
            synchronized ( lastKeyLock ) {
                // Only ENTER releases the waiter; other keys are left to the focused component.
                lastKey = new KeyValue('\n',java.awt.event.KeyEvent.VK_ENTER,0);
                try { lastKeyLock.notifyAll(); } catch (Exception notifyAllException) {}
            }
        }
    }
    public void keyReleased( java.awt.event.KeyEvent e )
    {
    }
    public void keyTyped( java.awt.event.KeyEvent e )
    {
    }

    /**
     * Blocks or restores user input by showing or hiding a glass pane that consumes
     * key and mouse events, and switches between the wait and default cursors.
     */
    private void setBusy( boolean busy )
    {
        try {
            java.awt.Window w = javax.swing.SwingUtilities.windowForComponent(container);
            // The glass pane listeners are attached once and reused by later calls.
            if (glassPane == null) {
                javax.swing.JRootPane root = container.getRootPane();
                glassPane = root.getGlassPane();
                // The consuming listeners stop key and mouse input from reaching the form while
                // busy.
                glassPane.addKeyListener(
                        new java.awt.event.KeyListener(){
                            public void keyTyped(java.awt.event.KeyEvent e) { e.consume(); }
                            public void keyPressed(java.awt.event.KeyEvent e) { e.consume(); }
                            public void keyReleased(java.awt.event.KeyEvent e) { e.consume(); }
                        } );
                glassPane.addMouseListener(
                        new java.awt.event.MouseListener(){
                            public void mouseClicked(java.awt.event.MouseEvent e) { e.consume(); }
                            public void mousePressed(java.awt.event.MouseEvent e) { e.consume(); }
                            public void mouseReleased(java.awt.event.MouseEvent e) { e.consume(); }
                            public void mouseEntered(java.awt.event.MouseEvent e) { e.consume(); }
                            public void mouseExited(java.awt.event.MouseEvent e) { e.consume(); }
                        } );
            }
            if (busy) {
                w.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                glassPane.setVisible(true);
                glassPane.requestFocus();
                glassPane.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            } else {
                glassPane.setCursor(java.awt.Cursor.getDefaultCursor());
                glassPane.setVisible(false);
                w.requestFocus();
                w.setCursor(java.awt.Cursor.getDefaultCursor());
            }
        } catch ( Exception disableException) { }
    }
}
