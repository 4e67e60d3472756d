/*
 * Builds an AWT frame that serves as a message, input or progress dialog and reports which button
 * closed it. The constructors only store the title, text, letter code and status-bar values; the
 * panels, buttons, text component, text field and status bar are built in addNotify. A button
 * click or closing the window hides and disposes the frame and calls setResult. setResult wakes
 * any thread blocked in getResult or getResultChar, which return a button index or its letter.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.util.Utils;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/*
 * A frame used as a message, input or status dialog.
 */
public class PopupDialog extends Frame {
	/**
	 * One letter per character, read by addButtons: most letters add a button, 'I' adds a text
	 * field and '*' masks it.
	 */
	private String type;
	/**
	 * Built in addNotify as a read-only TextArea or a Label and null until then; the text updates
	 * act on it only when it is a TextArea or TextField.
	 */
	private Component ta;
	private Panel bp;
	private String info;
	private boolean hasField = false; // InputBox
	private boolean isSecure = false; // InputBox
	private boolean hasStatusBar = false; // used as a status window
	private float statusBarVal = 0f;
	private int statusBarBegin = 0;
	private int statusBarEnd = 100;
	private Button[] buttonArray;
	private TextField textField;
	/**
	 * Width of the input field in columns.
	 */
	private int textFieldColumns = 8;

	public PopupDialog(String title, String info, String type) {
		super(title);
		this.info = info;
		this.type = type;
		addWindowListener(new windowAdapter());
	}
	public PopupDialog(String title, String info, String type, int textFieldColumns) {
		this(title, info, type);
		this.textFieldColumns = textFieldColumns;
		addWindowListener(new windowAdapter());
	}

	public PopupDialog(String title, String info) {
		super(title);
		this.info = info;
		type = "O";
		addWindowListener(new windowAdapter());
	}

	// for status windows with a maximum and minumum status bar value
	public PopupDialog(String title, String info, String type, float val, int begin, int end) {
		// updateStatusBar returns at once here because statusBar is only created in addNotify,
		// which applies these stored values.
		this(title, info, type);
		hasStatusBar = true;
		statusBarVal = val;
		statusBarBegin = begin;
		statusBarEnd = end;
		updateStatusBar();
		addWindowListener(new windowAdapter());
	}

	public void updateDialog(String title, String text) {
		super.setTitle(title);
		if(ta != null && ta instanceof TextArea) ((TextArea) ta).setText(text);
		else if(ta != null && ta instanceof TextField) ((TextField) ta).setText(text);
	}

	public void updateDialog(String title, String text, float val, int begin, int end) {
		super.setTitle(title);
		if(ta != null && ta instanceof TextArea) ((TextArea) ta).setText(text);
		else if(ta != null && ta instanceof TextField) ((TextField) ta).setText(text);
		if(!hasStatusBar) return;
		statusBarVal = val;
		statusBarBegin = begin;
		statusBarEnd = end;
		updateStatusBar();
	}

	private void updateStatusBar() {
		// Null until addNotify creates the bar; earlier calls just leave the values in the fields.
		if(statusBar == null) return;
		statusBar.update(statusBarVal, statusBarBegin, statusBarEnd);
	}

	public final void setInfo(String text) {
		if(ta != null && ta instanceof TextArea) ((TextArea) ta).setText(text);
		else if(ta != null && ta instanceof TextField) ((TextField) ta).setText(text);
	}

	/**
	 * Each button is added to bp, so this must run after addNotify creates it. Buttons keep the
	 * order of their letters, and letters outside the switch add nothing. A null or blank code
	 * leaves buttonArray null.
	 */
	public final void addButtons(String typ) {
		// The letters are matched as given, so upper- and lower-case letters pick different
		// buttons.
		String type = typ;
		String s;
		Button myButton;
		Vector<Button> buttonVector = null;
		buttonArray = null;
		if(type == null) return;
		if(type.trim().length() == 0) return;
		for(int i = 0; i < type.length(); i++) {
			s = null;
			switch(type.charAt(i)) {
			case 'A':
				s = ResourceManager.get("dialog.apply", "Apply");
				break;
			case 'B':
				s = ResourceManager.get("dialog.break", "Break");
				break;
			case 'C':
				s = ResourceManager.get("dialog.cancel", "Cancel");
				break;
			case 'c':
				s = ResourceManager.get("dialog.close", "Close");
				break;
			case 'F':
				s = ResourceManager.get("dialog.finish", "Finish");
				break;
			case 'H':
				s = ResourceManager.get("dialog.help", "Help");
				break;
			case 'I':
				hasField = true;
				break;
			case 'N':
				s = ResourceManager.get("dialog.no", "No");
				break;
			case 'O':
				s = ResourceManager.get("dialog.ok", "OK");
				break;
			case 'o':
				s = ResourceManager.get("dialog.open", "Open");
				break;
			case 'b':
				s = ResourceManager.get("dialog.browse", "Browse...");
				break;
			case 'R':
				s = ResourceManager.get("dialog.retry", "Retry");
				break;
			case 'S':
				s = ResourceManager.get("dialog.stop", "Stop");
				break;
			case 'X':
				s = ResourceManager.get("dialog.exit", "Exit");
				break;
			case 'Y':
				s = ResourceManager.get("dialog.yes", "Yes");
				break;
			case '<':
				s = ResourceManager.get("dialog.back", "< Back");
				break;
			case '>':
				s = ResourceManager.get("dialog.next", "Next >");
				break;
			case '*':
				isSecure = true;
				break;
			} // end of switch
			if(s != null) {
				myButton = new Button() {
					@Override
					public Dimension getPreferredSize()
					{
						return new Dimension(65, 20); // fixed button size
					}
				};
				myButton.setLabel(s);
				bp.add(myButton);
				if(buttonVector == null) buttonVector = new Vector<>();
				buttonVector.addElement(myButton);
				myButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
						dispose();
						result = -1;
						// The result is the button's position among the buttons, not its letter's
						// position in type; with "ION" the OK button gives 0 but 'O' is at index
						// 1, so getResultChar maps the index back through the button letters.
						for(int i = 0; i < buttonArray.length; i++) {
							if(e.getSource() == buttonArray[i]) {
								result = i;
								break;
							}
						}
						if(result == -1 && hasField && type != null) {
							int index = type.indexOf('I');
							if(index >= 0) result = index;
						}
						setResult(result);
					}
				});
			}
		} // end of for
		if(buttonVector != null) {
			int size = buttonVector.size();
			if(size > 0) {
				buttonArray = new Button[size];
				buttonVector.copyInto(buttonArray);
			}
		}
	}

	private boolean centered;

	public void setCentered(boolean state) { centered = state; }

	@Override
	public final void addNotify() {
		super.addNotify();
		setBackground(SystemColor.control);
		setForeground(SystemColor.controlText);
		setLayout(new BorderLayout());
		Panel textPanel = new Panel();
		textPanel.setLayout(new BorderLayout());
		add("South", bp = new Panel());
		bp.setLayout(new FlowLayout(FlowLayout.RIGHT));
		// Runs before the text layout because it sets hasField and isSecure from the letters,
		// which the code below reads.
		addButtons(type);
		String lineSep = "\n";
		try { lineSep = System.getProperty("line.separator"); }
		catch(Throwable t) { /* ignored */ }
		// Text of 50 or more characters, or text containing the platform line separator, goes into
		// a read-only 6-row by 50-column TextArea; shorter text becomes a centered Label.
		if(info != null && (info.length() > 49 || info.indexOf(lineSep) >= 0)) {
			TextArea a = new TextArea(6, 50);
			a.setEditable(false);
			a.setText(info);
			ta = a;
		} else if(info != null) {
			Label l = new Label();
			// Each pass adds 25 spaces to each side. "Done" becomes 54 characters, so begin is 27
			// - 25 = 2 and end is 52, which keeps 23 spaces on either side. Text beside an input
			// field is not padded.
			if(!hasField && info != null && info.length() < 50) {
				while(info.length() < 50)
					info = "                         " + info + "                         ";
				if(info.length() > 50) {
					// padded past 50 characters, keep the middle 50
					int begin = info.length() / 2 - 25;
					if(begin < 0) begin = 0;
					int end = begin + 50;
					if(end > info.length()) end = info.length();
					info = info.substring(begin, end);
				}
			}
			l.setText(info);
			l.setAlignment(Label.CENTER);
			ta = l;
		} else {
			// Reached only when info is null, so the padding test fails and the label is given
			// null text.
			Label l = new Label();
			if(!hasField && info != null && info.length() < 50) {
				while(info.length() < 50)
					info = "                         " + info + "                         ";
				if(info.length() > 50) {
					// padded past 50 characters, keep the middle 50
					int begin = info.length() / 2 - 25;
					if(begin < 0) begin = 0;
					int end = begin + 50;
					if(end > info.length()) end = info.length();
					info = info.substring(begin, end);
				}
			}
			l.setText(info);
			l.setAlignment(Label.CENTER);
			ta = l;
		}
		if(!hasField) textPanel.add("Center", ta);
		else textPanel.add("West", ta); // input fields: label on the left, field in the center
		add("Center", textPanel);
		ta.setVisible(true);
		if(hasField) {
			textPanel.add("Center", textField = new TextField(textFieldColumns));
			if(isSecure) textField.setEchoChar('*');
		}
		// Empty 20-pixel panels above the text, and below it unless a status bar takes that slot,
		// give the dialog fixed vertical margins.
		Panel filler = new Panel() {
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				return new Dimension(d.width, 20); // fixed height of 20 pixels
			}
		};
		textPanel.add("North", filler);
		if(hasStatusBar) {
			textPanel.add("South", statusBar = new CustomStatusBar());
			updateStatusBar();
		} else {
			filler = new Panel() {
				@Override
				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					return new Dimension(d.width, 20); // fixed height of 20 pixels
				}
			};
			textPanel.add("South", filler);
		}
		bp.setVisible(true);
		pack();
		// widen the dialog so that the title fits, with 120 pixels to spare
		Dimension ourSize = getSize();
		String title = getTitle();
		if(title != null && title.trim().length() > 0) {
			try {
				FontMetrics fm = Utils.getFontMetrics(this.getFont());
				int titleBarWidth = fm.stringWidth(title) + 120;
				if(ourSize.width < titleBarWidth) ourSize.width = titleBarWidth;
				setSize(ourSize);
			} catch(Throwable t) { /* ignored */ }
		}
		// Centering uses the size after the title widening; otherwise Tiler chooses the position.
		if(centered) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((screenSize.width - ourSize.width)/2, (screenSize.height - ourSize.height)/2);
		} else {
			setLocation(Tiler.getNextLocation(ourSize.width, ourSize.height));
		}
		// The field requests focus, each button passes focus on, and the field requests it again,
		// so the field's request is the last one made.
		if(hasField) { // implied below: if(textField != null)
			textField.requestFocus();
			if(buttonArray != null)
				for(int i = 0; i < buttonArray.length; i++)
					if(buttonArray[i] != null) buttonArray[i].transferFocus();
			textField.requestFocus();
		}
	}

	@Override
	public Component getFocusOwner()
	{
		return super.getFocusOwner();
	}

	@Override
	public boolean isFocusTraversable()
	{
		return false;
	}

	/**
	 * hasResult is never cleared, so after the first setResult every getResult returns at once
	 * with the latest value.
	 */
	int result = -1;
	private boolean hasResult = false;
	final synchronized void setResult(int result) { this.result = result; hasResult = true; notify(); }
	final synchronized void setResult(char result) {
		// Turns a letter into a button index. Closing a "YNC" dialog sends 'C', stored as 2; with
		// type "O" there is no Cancel, and -1 is stored. A null type makes the lookup throw, which
		// also gives -1.
		try { this.result = buttonIndexOf(result); } catch(Exception e) { this.result = -1; }
		hasResult = true;
		notify();
	}
	/**
	 * Blocks until setResult has been called, returning at once if it already was; an
	 * interrupt gives -1.
	 */
	final synchronized int getResult() { try { while(!hasResult) wait(); } catch(InterruptedException e) { return -1; } return result; }
	final synchronized char getResultChar() {
		// An index of -1, or one past the last button, maps back to 'C', as does an interrupt.
		try { while(!hasResult) wait(); } catch(InterruptedException e) { return 'C'; }
		try { return buttonLetter(result); } catch(Exception e) { return 'C'; }
	}

	/**
	 * Letters that create buttons; 'I' and '*' are absent, so they do not count toward button
	 * indexes.
	 */
	private static final String BUTTON_LETTERS = "ABCcFHNOobRSXY<>";

	/**
	 * With type "I*YN", 'N' skips 'I' and '*', counts 'Y' as 0 and returns 1; a letter without a
	 * button gives -1.
	 */
	private int buttonIndexOf(char letter) {
		int n = 0;
		for(int i = 0; i < type.length(); i++) {
			char c = type.charAt(i);
			if(BUTTON_LETTERS.indexOf(c) < 0) continue;
			if(c == letter) return n;
			n++;
		}
		return -1;
	}

	private char buttonLetter(int index) {
		int n = 0;
		for(int i = 0; i < type.length(); i++) {
			char c = type.charAt(i);
			// n++ compares before incrementing, so index 0 matches the first button letter.
			if(BUTTON_LETTERS.indexOf(c) >= 0 && n++ == index) return c;
		}
		return 'C';
	}

	public final String getResultFieldString() {
		if(!hasField) return null;
		// The catch covers a textField that addNotify has not yet built, returning null.
		try {
			return textField.getText();
		} catch(Throwable t) {
			return null;
		}
	}

	private CustomStatusBar statusBar;
	class CustomStatusBar extends Panel {
		private float val;
		private int begin;
		private int end;

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(400, 40);
		}

		public void update(float val, int begin, int end) {
			this.val = val;
			this.begin = begin;
			this.end = end;
			repaint();
		}

		@Override
		public void paint(Graphics g) {
			// Fills one block per whole unit reached. At the preferred width of 400, 390 pixels
			// lie inside the 5-pixel insets. With begin 0, end 100 and val 25.5, each unit is 3.9
			// pixels and blocks are round(2.9) = 3 wide with a gap. That draws 25 blocks, and the
			// label reads 25%.
			Dimension d = getSize();
			int inset = 5;
			int width = d.width - (inset*2);
			float max = end - begin;
			float index = val - begin;
			FontMetrics fm = g.getFontMetrics(g.getFont());
			g.setColor(Color.black);
			g.drawRect(inset - 1, 0,
					width + 1,
					d.height/2);
			g.setColor(Color.blue);
			float offset = inset;
			float unit = width / max;
			int barWidth = Math.round(unit -1);
			int barHeight = d.height/2 - 1;
			for(int i = 1; i <= index; i++) {
				g.fillRect((int) Math.ceil(offset), 1, barWidth, barHeight);
				offset += unit;
			}
			// draw the percentage centered over the bar
			int percentComplete = (int) ((index / max) * 100f);
			String s = percentComplete + "%";
			int StringPixelWidth = fm.stringWidth(s);
			int x = (d.width - 10 - StringPixelWidth) / 2;
			int y = (d.height)/2 - fm.getAscent()/2;
			// drop the 'shadow'
			g.setColor(Color.black);
			g.drawString(s, x+2, y+1);
			g.setColor(Color.white);
			g.drawString(s, x  , y );
			g.drawString(s, x+1, y );
		}
	}

	/**
	 * Closing the window counts as Cancel: 'C' becomes the Cancel button's index, or -1 when there
	 * is none, and getResultChar reports 'C' either way.
	 */
	class windowAdapter extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			setVisible(false);
			dispose();
			setResult('C');
		}
	}
}
