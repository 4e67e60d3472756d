/*
 * Wraps a Swing JScrollBar in an LComponent panel with an etched border and turns its adjustments,
 * focus changes and key releases into AcceptEvent objects passed to the inherited process methods.
 * The inner scroll bar carries the listeners, which addNotify attaches and removeNotify detaches.
 * Style bit 1 switches the orientation, and style bit 2 reports values while the thumb is dragged.
 * Properties 1 to 3 map to the minimum, maximum and page size. Size, colors, font and enabled
 * state are forwarded to the inner scroll bar.
 */
package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JScrollBar;
import javax.swing.border.EtchedBorder;

public final class LScrollBar extends LComponent implements FocusListener, AdjustmentListener, KeyListener {

	/**
	 * Created vertical; setStyle switches its orientation when style bit 1 changes.
	 */
	private JScrollBar scrollbar;
	/**
	 * Kept apart so getPageSize returns the value last passed in, even if the scroll bar's model
	 * clamps its visible amount to fit the range.
	 */
	private int pageSize;

	public LScrollBar() {
		setBorder(new EtchedBorder(EtchedBorder.LOWERED));

		scrollbar = new JScrollBar(JScrollBar.VERTICAL);
		setLayout(new BorderLayout());
		add(scrollbar, BorderLayout.CENTER);

		// The smaller preferred dimension plus 4 becomes both minimums; for example, a preferred
		// size of 17 by 48 gives 21 by 21.
		Dimension d = scrollbar.getPreferredSize();
		int min = Math.min(d.width, d.height);
		minimumWidth = min + 4;
		minimumHeight = min + 4;

		lines = 1;
		size = 1;
	}



	public void keyPressed(KeyEvent event) {

	}



	public void keyReleased(KeyEvent event) {
		// plain arrow keys are left to the scroll bar itself
		if (event.getModifiers() == 0) {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.VK_UP) {
				return;
			}
			if (keyCode == KeyEvent.VK_DOWN) {
				return;
			}
			if (keyCode == KeyEvent.VK_LEFT) {
				return;
			}
			if (keyCode == KeyEvent.VK_RIGHT) {
				return;
			}
		}

		// Any other key, or an arrow pressed with a modifier held, goes to processKey.
		processKey(this, event);
	}



	public void keyTyped(KeyEvent event) {

	}



	public void adjustmentValueChanged(AdjustmentEvent event) {
		updateValue();
		// exceptionValue is checked before terminationValue; if either is nonzero, the change goes
		// to processAcceptKey and no per-type event is sent.
		if (exceptionValue != 0) {
			processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.EXCEPTION, exceptionValue, event));
		} else if (terminationValue != 0) {
			processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.TERMINATION, terminationValue, event));
		} else {
			// Each adjustment type has its own event code, and every case reports the new value
			// plus one, so a value of 0 is sent as 1.
			switch (event.getAdjustmentType()) {
				case AdjustmentEvent.UNIT_INCREMENT:
					processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16385, event, 0, event.getValue() + 1));
					break;
				case AdjustmentEvent.UNIT_DECREMENT:
					processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16386, event, 0, event.getValue() + 1));
					break;
				case AdjustmentEvent.BLOCK_INCREMENT:
					processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16387, event, 0, event.getValue() + 1));
					break;
				case AdjustmentEvent.BLOCK_DECREMENT:
					processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16388, event, 0, event.getValue() + 1));
					break;
				case AdjustmentEvent.TRACK:
					// While the thumb is being dragged, a change is reported only when the
					// track-thumb style is on; once adjusting stops, the change is reported under
					// a separate code.
					if (scrollbar.getValueIsAdjusting()) {
						if (isTrackThumb()) {
							processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16390, event, 0, event.getValue() + 1));
						}
					} else {
						processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16389, event, 0, event.getValue() + 1));
					}
					break;
			}
		}
	}



	public void focusGained(FocusEvent event) {
		// Focus is reported through processGotoEvent only when isSelfAct is false.
		if (!isSelfAct()) {
			if (processGotoEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 3, event))) {
				return;
			}
		}
	}



	public void focusLost(FocusEvent event) {
		// Temporary losses, such as a switch to another window, are ignored, so only a permanent
		// focus change is reported.
		if (event.isTemporary()) {
			return;
		}
		// If processAcceptEvent returns true, focus is pulled back to this component.
		if (processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16391, event))) {
			requestFocus();
			return;
		}
	}



	public void addConstantListeners() {
		// Failures are swallowed so that addNotify and removeNotify always finish.
		try {
			scrollbar.addFocusListener(this);
			scrollbar.addAdjustmentListener(this);
			scrollbar.addKeyListener(this);
		} catch (Throwable e) {

		}
	}



	public void removeConstantListeners() {
		try {
			scrollbar.removeFocusListener(this);
			scrollbar.removeAdjustmentListener(this);
			scrollbar.removeKeyListener(this);
		} catch (Throwable e) {

		}
	}



	public void addNotify() {
		// The listeners are added after the peer exists and removed before it is torn down, so
		// each add and remove pair leaves no listener registered twice when the component is added
		// again.
		super.addNotify();
		addConstantListeners();
	}



	public void removeNotify() {
		removeConstantListeners();
		super.removeNotify();
	}



	public boolean isManagingFocus() {
		return true;
	}



	public void requestChildFocus() {
		// Focus goes to the inner scroll bar because that is where the focus and key listeners
		// are.
		scrollbar.requestFocus();
	}



	public boolean hasFocusChild() {
		return hasFocus() || scrollbar.hasFocus();
	}



	public int getControlType() {
		return 6;
	}



	public JScrollBar getJScrollBar() {
		return scrollbar;
	}



	public int getUnitWidth() {
		return getCellWidth();
	}



	public int getUnitHeight() {
		return getCellHeight();
	}



	public void setCleanTitle(String title) {
		scrollbar.setToolTipText(title);
	}



	public void setValue(String value) {
		// Leading and trailing spaces are trimmed, so " 42 " sets 42; text that is not a number
		// makes parseInt throw.
		setValue(Integer.parseInt(value.trim()));
	}



	public void setValue(int value) {
		// The scroll bar's model clamps the value to the range from the minimum to the maximum
		// minus the visible amount.
		scrollbar.setValue(value);
	}



	public String getValue() {
		return String.valueOf(scrollbar.getValue());
	}



	public void setMinVal(int value) {
		scrollbar.setMinimum(value);
	}



	public void setMaxVal(int value) {
		scrollbar.setMaximum(value);
	}



	public int getMinVal() {
		return scrollbar.getMinimum();
	}



	public int getMaxVal() {
		return scrollbar.getMaximum();
	}



	public void setPageSize(int value) {
		pageSize = value;
		scrollbar.setVisibleAmount(pageSize);
	}



	public int getPageSize() {
		return pageSize;
	}



	public boolean isHorizontal() {
		return isStyle(1);
	}



	public int getHorizontal() {
		return isHorizontal() ? 1 : 0;
	}



	public void setHorizontal() {
		setStyleOn(1);
	}



	public void setHorizontal(boolean state) {
		setStyle(1, state);
	}



	public boolean isTrackThumb() {
		return isStyle(2);
	}



	public int getTrackThumb() {
		return isTrackThumb() ? 1 : 0;
	}



	public void setTrackThumb() {
		setStyleOn(2);
	}



	public void setTrackThumb(boolean state) {
		setStyle(2, state);
	}



	public void setStyle(int mask) {
		// XOR marks the bits that differ from the current style. For example, style 2 with mask 3
		// gives a change of 1, and the mask has bit 1 set, so the bar turns horizontal.
		int change = style ^ mask;

		// style bit 1 selects the horizontal orientation
		if ((change & 1) == 1) {
			if (((mask & 1) == 1)) {
				scrollbar.setOrientation(JScrollBar.HORIZONTAL);
			} else {
				scrollbar.setOrientation(JScrollBar.VERTICAL);
			}
		}

		super.setStyle(mask);
	}



	public void setProperty(int number, Object property) {
		// Numbers other than 1, 2 and 3 fall through to the superclass.
		switch (number) {
			case 1:
				setMinVal(getInt(property));
				break;
			case 2:
				setMaxVal(getInt(property));
				break;
			case 3:
				setPageSize(getInt(property));
				break;
			default:
				super.setProperty(number, property);
		}
	}



	public String getProperty(int number) {
		switch (number) {
			case 1:
				return String.valueOf(getMinVal());
			case 2:
				return String.valueOf(getMaxVal());
			case 3:
				return String.valueOf(getPageSize());
			default:
				return super.getProperty(number);
		}
	}



	public Dimension getPreferredSize() {
		// Sizes come from the inner scroll bar alone, without the etched border's insets.
		return scrollbar.getPreferredSize();
	}



	public Dimension getMinimumSize() {
		return scrollbar.getMinimumSize();
	}



	public Dimension getMaximumSize() {
		return scrollbar.getMaximumSize();
	}



	public void setBackground(Color color) {
		// Each setting is applied to both the inner scroll bar and this panel so the two stay
		// matched.
		scrollbar.setBackground(color);
		super.setBackground(color);
	}



	public void setForeground(Color color) {
		scrollbar.setForeground(color);
		super.setForeground(color);
	}



	public void setOpaque(boolean state) {
		scrollbar.setOpaque(state);
		super.setOpaque(state);
	}



	public void setFont(Font font) {
		scrollbar.setFont(font);
		super.setFont(font);
	}



	public void setEnabled(boolean state) {
		scrollbar.setEnabled(state);
		super.setEnabled(state);
	}
}
