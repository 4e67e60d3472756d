package com.welbenex.term;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
*       Subclass of <code>Form</code> that implements a virtual form on
*       a graphics canvas.  Any character-based layout is supported.
*       Function keys are drawn as buttons, labelled from the given
*       function key label lines, and replicated to an options menu.
*/

public class GraphicsForm extends Form implements ActionListener, KeyListener {

	// Parent of this canvas.

	private JComponent parent;

	// Container for this canvas.

	private JPanel container;

	// Optional font to use for all text elements on the canvas.

	private java.awt.Font containerFont;

	// Optional enhancement for field elements that are in error.

	private Text errorEnhancement;

	// Width and height in pixels of a single character cell in this canvas.

	private int cellWidth = 8, cellHeight = 12;

	// Default background color for data fields in error....

	private static final Color ERROR_BG_COLOR = new Color(255, 100, 100);
	
	// Options menu for this form.
	
	private JMenu optionsMenu;
	
	// The last key pressed while a field was displayed.
	
	private KeyValue lastKey;
	
	// Object for controlling access to the last key pressed.
	
	private final Object lastKeyLock = new Object();
	
	// Glass pane for blocking user input while the form is busy.
	
	private Component glassPane;
	
	/**
	*       Constructs a new <code>GraphicsForm</code> using the given
	*       canvas dimensions.
	*
	*       @param parent A pre-sized <code>JComponent</code> to use for
	*       the canvas.
	*
	*       @param height The height of the canvas in rows.
	*
	*       @param width The width of the canvas in columns.
	*/

	public GraphicsForm (JComponent parent, int height, int width) {
		this(parent, null, height, width);
	}
	
	/**
	*       Constructs a new <code>GraphicsForm</code> with a font
	*       specifier, using the given canvas dimensions.
	*
	*       @param parent A pre-sized <code>JComponent</code> to use for
	*       the canvas.
	*
	*       @param containerFont An optional <code>Font</code> to be used
	*       for the entire canvas.
	*
	*       @param height The height of the canvas in rows.
	*
	*       @param width The width of the canvas in columns.
	*/

	public GraphicsForm (JComponent parent, Font containerFont, int height,
		int width) {

		// Construct the required base class.

		super();
		
		this.parent = parent;
		this.containerFont = containerFont;
		setDisplaySize(new Dimension(width, height));

	}

	private JPanel createFormContainer (JComponent parent, Font compFont) {

		// Bail if no container given....

		if (parent == null) return (null);

		// Create the Swing container to hold the components that
		// comprise this form.

		JPanel container = new JPanel() {
			// Focus cycles within this panel, so Tab moves only between the form's own components.
			public boolean isFocusCycleRoot () {
				return (true);
			}
			public boolean isFocusTraversable () {
				return (false);
			}
                    };

		// Set the desired font on the new container.

		Graphics pg = parent.getGraphics();
		// Needs the parent to be displayable, since getGraphics returns null before that and the
		// font lookup would then fail.
		if (compFont == null) compFont = pg.getFont();
		container.setFont(compFont);

		// Compute character metrics for the form.

		FontMetrics fm = container.getFontMetrics(compFont);

		// Force a regular, fixed-width font if possible.

		if (fm.stringWidth("W") != fm.stringWidth("i")) {
			try {
				compFont = new Font("Courier", Font.PLAIN, 12);
				container.setFont(compFont);
				fm = container.getFontMetrics(compFont);
			} catch (Exception ignore) {}
		}

		// Set the size (in pixels) of the container.

		Dimension displaySize = getDisplaySize();
		// One character cell is the width of "W" by the font's line height. For example, an 80x24
		// form with 8x12 cells asks for 640x288 pixels.
		cellWidth = fm.stringWidth("W");
		cellHeight = fm.getHeight();
		container.setPreferredSize(new Dimension(
			displaySize.width * cellWidth,
			displaySize.height * cellHeight));

		// Set the layout manager on the passed parent.

		parent.setLayout(new BorderLayout(0, 0));

		// Create panels to hold the terminal window based on the
		// requested size. 

		JPanel screenPanel = new JPanel();
		screenPanel.setLayout(new BorderLayout(0, 0));
		// WEST inside NORTH keeps the canvas at its preferred size in the top-left corner instead
		// of stretching it to fill the parent.
		screenPanel.add(container, BorderLayout.WEST);
		JPanel insetPanel = new JPanel();
		insetPanel.setLayout(new BorderLayout(0, 0));
		insetPanel.add(screenPanel, BorderLayout.NORTH);
		parent.add(insetPanel, BorderLayout.CENTER);

		// Set up the container for free-form layout.

		container.setLayout(null);
		container.setCursor(Cursor.getDefaultCursor());

		return (container);

	}

	/**
	*       Turns off the display of this form.
	*/

	public void turnOff () {
		if (container != null) {
			try {
				// Hides or shows insetPanel, the grandparent built in createFormContainer
				// (container, then screenPanel, then insetPanel).
				container.getParent().getParent().setVisible(false);
			} catch (Exception ignore) {}
		}
	}
	
	/**
	*       Turns on the display of this form.
	*/

	public void turnOn () {
		if (container != null) {
			try {
				container.getParent().getParent().setVisible(true);
			} catch (Exception ignore) {}
		}
	}
	
	private Rectangle getTextBounds (Text text) {

		// Allocate a rectangle for the given text.

		Rectangle r = new Rectangle();

		// Compute its starting pixel coordinates.

		Point location = text.getLocation();
		// Converts a cell position into pixels. For example, column 10 and row 3 with 8x12 cells
		// gives (80, 36).
		r.x = location.x * cellWidth;
		r.y = location.y * cellHeight;

		// Compute its size, based on the given display length.

		r.width = cellWidth * text.getDisplayLength();
		r.height = cellHeight;

		// Return the result.

		return (r);

	}

	private Font getFont (Font font, Text text) {
		return (getFont(font, text, false));
	}

	private Font getFont (Font font, Text text, boolean force) {

		// Enhance the given font based on specific element requirements. 

		if (text.isBlink() || force) {
			return (new Font(
				font.getName(),
				font.getStyle() | Font.ITALIC,
				font.getSize()));
		} else if (text instanceof Field) {
			Field field = (Field)text;
			// A field in error takes the style of errorEnhancement, as if it were that Text, but
			// only when an enhancement was given.
			if (field.isError() && errorEnhancement != null) {
				return (getFont(font, errorEnhancement));
			} else {
				return (font);
			}
		} else {
			// Reverse image is shown as bold, for plain text only; fields never get this branch.
			if (text.isReversedImage() || force) {
				return (new Font(
					font.getName(),
					font.getStyle() | Font.BOLD,
					font.getSize()));
			} else {
				return (font);
			}
		}
	}

	private void drawText (Text[] text) {
		drawText(text, false);
	}
	
	private void drawText (Text[] text, boolean validate) {

		// Bail if nothing to do....

		if (container == null || text == null) return;

		// Otherwise, loop through and display each specification.

		for (int i = 0; i < text.length; i++) {

			// Get this text element into a convenient local.

			final Text textElement = text[i];

			// Generate display text, respecting non-display matter.

			int max = textElement.getDisplayLength();
			String value = textElement.getDisplayValue();
			if (textElement.isNonDisplay() || value == null) value = "";

			// If not a validation message, pad the message to a full
			// length.

			if (!validate) {
				// Pads with blocks of 30 spaces and then cuts the result to exactly max. A max of
				// 0 leaves the value as it is.
				while (value.length() < max) {
					value += "                              ";
				}
				if (max > 0 && value.length() > max) {
					value = value.substring(0, max);
				}
			} else {
				value = value.trim();
			}

			// Create a label for this text.

			try {
				JLabel label = new JLabel(value) {
					public void paintComponent (Graphics g) {

						// Render the label normally.

						super.paintComponent(g);

						// Intercept underline requests.

						if (!textElement.isUnderlined()) return;

						// Get the inset bounds of the label.

						Rectangle r = getBounds();
						// Moves to the label's own coordinates so the underline is drawn inside it
						// rather than at its position on the parent.
						r.x = 0; r.y = 0;

						// Draw a line underneath, inset slightly.

						int y = r.y + r.height - 2;
						g.drawLine(
							r.x, y,
							r.x + r.width - 4,
							y);

					}
				};

				// If a validation error, dress it up special.

				if (validate) {
					label.setBorder(BorderFactory.
						createLoweredBevelBorder());
					label.setForeground(SystemColor.infoText);
					label.setBackground(SystemColor.info);
					label.setOpaque(true);
				}

				// Place the label in its specified location.

				label.setBounds(getTextBounds(textElement));
				container.add(label);

				// Enhance the label font if needed.

				label.setFont(getFont(container.getFont(),
					textElement, validate));

			} catch (Exception ignore) {}

		}
	}

	private void drawFields (Field[] fields) {

		// Bail if nothing to do....

		if (container == null || fields == null) return;

		// Otherwise, loop through and display each specification.

		for (int i = 0; i < fields.length; i++) {

			// Get a convenient reference to this field.

			Field field = fields[i];

			// Generate display/entry text, respecting non-display matter.

			int max = field.getDisplayLength();
			String value = field.getDisplayValue();
			if (field.isNonDisplay() || value == null) value = "";

			// Pad the message to full length.

			while (value.length() < max) {
				value += "                              ";
			}
			if (max > 0 && value.length() > max) {
				value = value.substring(0, max);
			}

			// Create the text box for this text.

			try {
				JTextField label = null;
				if (!field.isSecure()) {
					label = new JTextField(value.trim()) {
						public boolean isFocusTraversable () {
							return (isEditable());
						}
					};
				} else {
					label = new JPasswordField(value.trim()) {
						public boolean isFocusTraversable () {
							return (isEditable());
						}
					};
				}
				if (!field.isEditable()) label.setEditable(false);

				// If field data in error, set here....

				if (field.isError()) {
					label.setBackground(ERROR_BG_COLOR);
					label.setForeground(Color.white);

					// Set up tool tip as the message if provided
					// or editing mask otherwise.

					String toolTipText = field.getErrorMessage();
					if (toolTipText != null) {
						label.setToolTipText(toolTipText);
					} else {
						toolTipText = field.getEditMask();
						if (toolTipText != null) {
							label.setToolTipText(toolTipText);
						}
					}
				}
				else {

					// Set up tool tip as the editing mask.

					String toolTipText = field.getEditMask();
					if (toolTipText != null) {
						label.setToolTipText(toolTipText);
					}

				}

				// Set up bounds and place the field.

				Rectangle r = getTextBounds(field);
				// The text box is widened by one cell on each side, so that its border and insets
				// do not clip the field's characters.
				r.x -= cellWidth; r.width += cellWidth * 2;
				label.setBounds(r);
				container.add(label);

				// Set the font on the field.

				label.setFont(getFont(container.getFont(), field));

				// Ensure display and input length match.

				label.setColumns(field.getDisplayLength());

				// Listen for key events.

				label.addKeyListener(this);
				
			} catch (Exception ignore) {}

		}
	}

	private String getButtonText (String topText, String bottomText, int i) {
		return ((topText.trim() + " " + bottomText.trim()).trim()); 
	}
	
	private String getOptionsMenuText () {
		return (Utilities.getParameter("OPTIONS_MENU_TEXT"));
	}
	
	private void drawFunctionKeys (Text[] topText, Text[] bottomText) {

		// Bail if no function keys to draw.

		if (container == null || topText == null) return;
		int count = topText.length;
		if (count == 0) return;

		JRootPane rootPane = container.getRootPane();
		JMenuBar menuBar = null;
		boolean allocatedMenuBar = false;
		if (rootPane != null && Utilities.
			getParameter("DISABLE_OPTIONS_MENU") == null) {

			// Get the menu bar, if any.

			menuBar = rootPane.getJMenuBar();
			if (menuBar == null) {
				menuBar = new JMenuBar();
				allocatedMenuBar = true;
			}

			// If we don't already have a options menu, create one
			// and add to the menu bar.

			if (optionsMenu == null) {
				String optionsMenuText = getOptionsMenuText();
				// A '&' marks the next character as the menu mnemonic and is removed from the
				// title. For example, "&Options" gives "Options" with mnemonic 'O'. A trailing '&'
				// throws and is ignored.
				char mnemonic = '\0';
				if (optionsMenuText == null) {
					optionsMenuText = "&Options";
				}
				int mnemonicIndex = optionsMenuText.indexOf('&');
				if (mnemonicIndex >= 0) {
					try {
						mnemonic = optionsMenuText.
							charAt(mnemonicIndex + 1);
						if (mnemonicIndex == 0) {
							optionsMenuText = optionsMenuText.
								substring(mnemonicIndex + 1);
						} else {
							optionsMenuText = 
								optionsMenuText.
								substring(0, mnemonicIndex) +
								optionsMenuText.
								substring(mnemonicIndex + 1);
						}
					} catch (Exception ignore) {}
				}
				optionsMenu = new JMenu(optionsMenuText);
				if (mnemonic != '\0') {
					optionsMenu.setMnemonic(mnemonic);
				}
				menuBar.add(optionsMenu);
			} else {
				// On redraws the existing menu is kept and only emptied, so its items never pile
				// up across showForm calls.
				optionsMenu.removeAll();
			}
		}

		// Loop through, construct and display the buttons.

		for (int i = 0; i < count; i++) {

			// Create text for the top of the button, respecting
			// non-display matter.

			Text textElement = topText[i];
			int max = textElement.getDisplayLength();
			String topValue = textElement.getDisplayValue();
			if (textElement.isNonDisplay() || topValue == null) topValue = "";

			// Pad the message to full length.

			while (topValue.length() < max) {
				topValue += "                              ";
			}
			if (max > 0 && topValue.length() > max) {
				topValue = topValue.substring(0, max);
			}

			// Create text for the bottom of the button, respecting
			// non-display matter.

			String bottomValue = bottomText[i].getDisplayValue();
			if (textElement.isNonDisplay() || bottomValue == null) bottomValue = "";

			// Pad the message to full length.

			while (bottomValue.length() < max) {
				bottomValue += "                              ";
			}
			if (max > 0 && bottomValue.length() > max) {
				bottomValue = bottomValue.substring(0, max);
			}

			// Create a button for this function key.  The top and
			// bottom text strings define the label for the button.

			try {

				// Regurgitate the top and bottom strings as the
				// button tool tip.

				String toolTip = getButtonText(
					topValue, bottomValue, i + 1);

				// Create the button.

				final String topText1 = topValue;
				final String bottomText1 = bottomValue;
				JButton button = new JButton() {
					public void paintComponent (Graphics g) {

						// Render the background normally.

						super.paintComponent(g);

						// Get button bounds.

						Rectangle r = getBounds();
						r.x = 0; r.y = 0;
						int midY = r.y + r.height / 2;
						// Two text lines are centred around the middle of a two-row button. For
						// example, a height of 24 gives midY 12 and offset 3, so the baselines are
						// at 9 and 12 + cellHeight - 5.
						int offset = midY / 4;

						// Paint the top and bottom keys.

						g.drawString(topText1, 2,
							midY - offset);
						g.drawString(bottomText1, 2,
							midY + cellHeight - offset - 2);

					}
				};
				// A key whose top and bottom labels are both blank is disabled and is not added to
				// the options menu.
				if (toolTip.length() == 0) {
					button.setEnabled(false);
				}

				// Place the button at its location, two rows high.

				Rectangle r = getTextBounds(textElement);
				r.x = r.x - (cellWidth / 2) + 1;
				r.width = r.width + cellWidth - 1;
				r.height *= 2;
				button.setBounds(r);
				container.add(button);

				// Set the font on the button.

				button.setFont(getFont(container.getFont(),
					textElement));

				// Never act as the default button.
				
				button.setDefaultCapable(false);

				// Trap the click.

				button.setActionCommand("FK" + (i + 1));
				button.addActionListener(this);
				button.setToolTipText(toolTip);
                                
				// And listen for keys pressed while the button
				// has the focus.
                                
				button.addKeyListener(this);
				
				// Replicate this function key to the options menu.
				
				if (optionsMenu != null && button.isEnabled()) {
					JMenuItem menuItem = new JMenuItem(toolTip);
					KeyStroke accelerator =
						KeyStroke.getKeyStroke(
						KeyEvent.VK_F1 + i, 0);
					menuItem.setAccelerator(accelerator);
					menuItem.setActionCommand(
						button.getActionCommand());
					menuItem.addActionListener(this);
					menuItem.setToolTipText(toolTip);
					optionsMenu.add(menuItem);
				}

			} catch (Exception ignore) {}

		}
		
		// If we created a menu bar, install it and adjust
		// the form accordingly.
		
		if (allocatedMenuBar) {
			rootPane.setJMenuBar(menuBar);
			Container topContainer = rootPane.getTopLevelAncestor();
			// Packing the window leaves room for the new menu bar; embedded root panes are only
			// revalidated.
			if (topContainer instanceof Window) {
				try {
					((Window)topContainer).pack();
				} catch (Exception ignore) {}
			} else {
				try {
					rootPane.revalidate();
				} catch (Exception ignore) {}
			}
		}
	}

	private void putErrorMessage (Text statusLine) {
		drawText(new Text[] {statusLine}, true);
	}

	private void clearForm () {

		// Clear the canvas and all attached items.

		if (container == null) return;
		try {
			container.removeAll();
		} catch (Exception ignore) {}
	}

	private void beep () {
		try {
			Toolkit.getDefaultToolkit().beep();
		} catch (Exception ignore) {}
	}

	private void refresh () {
		if (container == null) return;
		try {
			container.revalidate();
		} catch (Exception ignore) {}
		container.repaint();
	}

        private JTextField getJTextField (Field field) {

		// Bail if no field.

		if (field == null) return (null);

		// Return the Swing component for the given field.

		Rectangle r = getTextBounds(field);
		// Finds the component by the field's top-left pixel; this works because drawFields puts
		// each text box over that point.
		return (getJTextField(r.x, r.y));

        }

        private JTextField getJTextField (int x, int y) {

		// Grab the JTextField component at the given location.

		Component c = container.getComponentAt(x, y);
		if (c instanceof JTextField) {
			return ((JTextField)c);
		} else {
			return (null);
		}

        }

	private void placeFocusOnFieldAtCursorPosition () {
		
		// Place focus on current field, no text select.
		
		placeFocusOnFieldAtCursorPosition(false);
		
	}
	
        private void placeFocusOnFieldAtCursorPosition (boolean selectText) {

		// Get the JTextField for the currently positioned field.

                JTextField field = getJTextField(
			getField(getCursorLocation()));
		if (field == null) return;

		// Place the focus on it, and select the text if desired.

                field.requestFocus();
		if (selectText) field.selectAll();

        }

	/**
	*       Overrides the <code>Form.showForm</code> method to process
	*       the existing form, and support validation errors.
	*
	*       @param printerOn Ignored.
	*
	*       @param soundAlarm <code>true</code> to sound the bell after
	*       the form is displayed.
	*
	*       @param outLines An array of <code>Text</code> specifications
	*       for the top line of the function key labels, or
	*       <code>null</code> for no function keys.
	*
	*       @param inLines An array of <code>Text</code> specifications
	*       for the bottom line of the function key labels.
	*
	*       @param errorEnhancement A <code>Text</code> specification to
	*       use for any fields in error, or <code>null</code> to use the
	*       default font.
	*/

	public void showForm (boolean printerOn, boolean soundAlarm,
		Text[] outLines, Text[] inLines, Text errorEnhancement) {

		// Set up.

		if (container == null) {
			// The Swing container is built lazily on the first show, once the parent can supply
			// Graphics and font metrics.
			container = createFormContainer(parent, containerFont);
		}
		setBusy(false);

		// Set up the optional error enhancement.

		this.errorEnhancement = errorEnhancement;

		// Clear the current form, and write the standard areas.

		clearForm();
		// Components are added while holding the AWT tree lock, so layout and painting do not see
		// a half-built form.
		synchronized(container.getTreeLock()) {
			drawFunctionKeys(outLines, inLines);
			// Drawing order decides overlap: buttons, then fields, then text, with the status
			// message added last.
			drawFields(getFields());
			drawText(getText());

			// If an error message to display, do it here.

			Text statusLine = getStatus();
			if (statusLine != null) {
				putErrorMessage(statusLine);
			}

			// Refresh the canvas.

			refresh();
		}
		
		// Place the focus on the field at the cursor position, if any.

		placeFocusOnFieldAtCursorPosition();

		// Sound the "bell" if indicated.

		if (soundAlarm) beep();

	}

	protected int readField (int lastBufferAddress, Object[] terminators)
		throws FieldException {

		// Set up.
		
		setBusy(false);
		final int numberOfFields = getNumberOfFields();
		// Fields are addressed by negative numbers, -1 for the first down to -numberOfFields for
		// the last; with no fields the key wait below runs instead of a field lookup.
		final Field currentField = (numberOfFields > 0) ?
			getField(lastBufferAddress) : null;
		KeyValue terminatorKeyValue = null;
			
		// Handle the easy case of no fields defined; just get the
		// specified terminator.

		if (currentField == null) {
			terminatorKeyValue = (KeyValue)waitForTerminator(terminators);
		} else {
		
			// Handle the easy cases of a protected field or a field
			// with no length by moving on to the next field.

			int fieldLen = currentField.getDisplayLength();
			if (!currentField.isEditable() || fieldLen == 0) {
				// Skipping a protected or zero-length field moves to the next lower number, and
				// past the last field (-numberOfFields) wraps back to -1. For example, with 3
				// fields, -3 becomes -1.
				if (lastBufferAddress == -numberOfFields) {
					lastBufferAddress = -1;
				} else {
					lastBufferAddress--;
				}
				return (lastBufferAddress);
			}

			// Place the cursor at the beginning of the field.

			Point offset = currentField.getLocation();
			setCursorLocation(new Point(offset.x, offset.y));

			// Position the cursor visually on the field, with
			// text highlighted.
			
			placeFocusOnFieldAtCursorPosition(true);
			
			// Wait for a key to be pressed, and grab that key
			// for processing.

			synchronized(lastKeyLock) {
				// Blocks the calling thread until actionPerformed or keyPressed stores a key in
				// lastKey and calls notifyAll. This must not run on the Swing event thread, or no
				// key event could ever be delivered to wake it.
				try {
					lastKeyLock.wait();
				} catch (Exception ignore) {}
				// Read inside the same lock that the key handlers hold while writing, so the value
				// seen is the one whose notify woke this wait.
				terminatorKeyValue = lastKey;
			}
			
		}
		
		// Gather the final values of all fields.
		
		try {
			int lowestFieldNumber = -getNumberOfFields();
			// Copies every field's on-screen text back into its Field, not just the current one,
			// so edits made in any box are kept when the form exits.
			for (int i = -1; i >= lowestFieldNumber; i--) {
				Field field = getField(i);
				javax.swing.JTextField textField = getJTextField(field);
				// A field with no matching Swing component at its top-left pixel is left
				// unchanged.
				if (textField == null) continue;
				String p = null;
				if (textField instanceof JPasswordField) {
					char[] password = ((JPasswordField)textField).
						getPassword();
					if (password != null) {
						// JPasswordField text is read through getPassword because its getText is
						// deprecated; the char array is turned into the stored value.
						p = new String(password);
					}
				} else {
					p = textField.getText();
				}
				if (p != null) {
					field.setValue(p);
					field.setDirty(true);
				}
			}
		} catch (Exception ignore) {}
		
		// Exit the form.
		
		final KeyValue theTerminator = terminatorKeyValue;
		// The form is marked busy before leaving, so input is blocked by the glass pane until the
		// next showForm or readField clears it.
		setBusy(true);
		// readField never returns normally once a key has been awaited; it always ends by throwing
		// a FieldException that carries the terminator key.
		throw (new FieldException() {
			public boolean getTerminatorPressed () {
				return (true);
			}
			public Object getTerminator () {
				return (theTerminator);
			}
		});

	}

	protected Object waitForTerminator (Object[] terminators) {

		// Simply wait for one of the terminator keys to be pressed.

		synchronized(lastKeyLock) {
			try {
				// Any key event wakes this wait; the terminators array is not compared, so the
				// first Enter or function key ends it.
				lastKeyLock.wait();
			} catch (Exception ignore) {}
			return (lastKey);
		}

	}

	/**
	*	Processes function keys.
	*/

	public void actionPerformed (ActionEvent event) {
		
		// Ensure we have an event.
		
		if (event == null) return;
		String eventName = event.getActionCommand();
		
		// Process F1-F12.

		if (eventName.startsWith("FK")) {
			if (eventName.length() > 2) {
				int fk;
				try {
					fk = Integer.parseInt(eventName.substring(2));
				} catch (NumberFormatException e) {
					// Used if the text after "FK" is not a number; it takes the single character
					// after "FK" as a digit, since 48 is the character code of '0'.
					fk = eventName.charAt(2) - 48;
				}
				synchronized(lastKeyLock) {
					lastKey =
						new KeyValue(KeyEvent.VK_F1 + fk - 1, 0);
					try {
						lastKeyLock.notifyAll();
					} catch (Exception ignore) {}
				}
			}
		}
		
	}
	
	/**
	*	Sends Enter to read field processing.
	*/

	public void keyPressed (KeyEvent e) {
		int keyCode = e.getKeyCode();
		// Only Enter ends field input from the keyboard; other keys are left to the focused
		// component.
		if (keyCode == KeyEvent.VK_ENTER) {
			synchronized(lastKeyLock) {
				lastKey =
					new KeyValue('\n',
					KeyEvent.VK_ENTER, 0);
				try {
					lastKeyLock.notifyAll();
				} catch (Exception ignore) {}
			}
		}
	}

	/**
	*	Ignored.
	*/

	public void keyReleased (KeyEvent e) {}
	
	/**
	*	Ignored.
	*/
	
	public void keyTyped (KeyEvent e) {}
	
	private void setBusy (boolean busy) {
		try {

			// Get the top-level container's window.

			Window topLevel = SwingUtilities.
				windowForComponent(container);

			// Create the glass pane if needed.

			if (glassPane == null) {
				// The root pane's glass pane consumes all key and mouse events, so while it is
				// visible input cannot reach the form. The listeners are added only once.
				glassPane =
					container.getRootPane().getGlassPane();
				glassPane.addKeyListener(new KeyListener() {
					public void keyTyped (KeyEvent e) {
						e.consume();
					}
					public void keyPressed (KeyEvent e) {
						e.consume();
					}
					public void keyReleased (KeyEvent e) {
						e.consume();
					}
				});
				glassPane.addMouseListener(new MouseListener() {
					public void mouseClicked (MouseEvent e) {
						e.consume();
					}
					public void mousePressed (MouseEvent e) {
						e.consume();
					}
					public void mouseReleased (MouseEvent e) {
						e.consume();
					}
					public void mouseEntered (MouseEvent e) {
						e.consume();
					}
					public void mouseExited (MouseEvent e) {
						e.consume();
					}
				});
			}
			if (busy) {
			
				// Set "busy" state.
			
				topLevel.setCursor(Cursor.
					getPredefinedCursor(Cursor.WAIT_CURSOR));
				glassPane.setVisible(true);
				glassPane.requestFocus();
				glassPane.setCursor(Cursor.
					getPredefinedCursor(Cursor.WAIT_CURSOR));
					
			} else {
				
				// Set "not busy".
				
				glassPane.setCursor(Cursor.getDefaultCursor());
				glassPane.setVisible(false);
				// Focus goes back to the window; showForm and readField then move it to the
				// current field.
				topLevel.requestFocus();
				topLevel.setCursor(Cursor.getDefaultCursor());
			}
		} catch (Exception e) {}
	}
	
}
