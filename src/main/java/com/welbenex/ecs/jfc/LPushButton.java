package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Icon;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * The ECS interactive button for Swing.
 */
public final class LPushButton extends LComponent
  implements ActionListener, FocusListener, KeyListener
{
  /**
   * Height and size adjustment used for text buttons; bitmap styles use 8 instead.
   */
  final private static int DEFAULT_ADJUST_SIZE = 2;
  
  private LButtonDirect button;
  private Border defaultButtonBorder;
  private Border defaultBorder;
  /**
   * Holds the line adjustment worked out for text mode, so it can be put back when the bitmap or
   * flat style is cleared.
   */
  private int backup_lines = 2;
  
  /**
   * Constructs an ECS pushbutton.
   */
  public LPushButton()
  {
    super();
    setLayout(new BorderLayout());
    this.adjustSize = DEFAULT_ADJUST_SIZE;
    button = new LButtonDirect();
    // Starts as not default-capable; setStyle and notifyRootPaneIfDefaultButton decide later
    // whether it may become the root pane default.
    button.setDefaultCapable(false);
    add("Center", button);
    // The borders are captured at construction so flat-style changes can restore them.
    defaultBorder = getBorder();
    defaultButtonBorder = button.getBorder();
    lines = 1.0d;
    size = 8.0d;
  }
  
  /**
   * Processes an keystrokes.
   *
   * @param event the keystroke event.
   */
  public void keyPressed(KeyEvent event)
  {
  }

  /**
   * Processes an keystrokes.
   *
   * @param event the keystroke event.
   */
  public void keyReleased(KeyEvent event)
  {
    if(event != null) {
      // Enter and Space are passed over here, since the button itself fires an action for them,
      // and that action is handled in actionPerformed.
      if(event.getKeyCode() == KeyEvent.VK_ENTER || event.getKeyCode() == KeyEvent.VK_SPACE) return;
    }
    processKey(this, event);
  }
  
  /**
   * Processes an keystrokes.
   *
   * @param event the keystroke event.
   */
  public void keyTyped(KeyEvent event)
  {
  }
  
  public void addConstantListeners()
  {
    try {
      button.addFocusListener(this);
      button.addActionListener(this);
      button.addKeyListener(this);
    } catch(Throwable t) {
    }
  }
  
  public void removeConstantListeners()
  {
    try {
      button.removeFocusListener(this);
      button.removeActionListener(this);
      button.removeKeyListener(this);
    } catch(Throwable t) {
    }
  }
  
  /**
   * Processes action events.
   *
   * @param event the event
   */
  public void actionPerformed(ActionEvent event)
  {
    // An exception value takes priority over a termination value; with neither set, an ordinary
    // accept event with code 4 is sent.
    if(exceptionValue != 0) {
      processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.EXCEPTION, exceptionValue, event));
    } else if(terminationValue != 0) {
      processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.TERMINATION, terminationValue, event));
    } else {
      processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 4, event));
    }
  }
  
  /**
   * Processes gotten focus events.
   *
   * @param event the focus event.
   */
  public void focusGained(FocusEvent event)
  {
    if(!isSelfAct()) {
      if(processGotoEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 3, event))) return;
    }
  }
  
  /**
   * Processes lost focus events.
   *
   * @param event the focus event.
   */
  public void focusLost(FocusEvent event)
  {
    // Temporary focus loss, such as to a popup or another window, does not trigger the accept
    // logic.
    if(event.isTemporary()) return;
    // When the accept handler returns true, focus is taken back to this component.
    if(processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16391, event))) {
      requestFocus();
      return;
    }
  }
  
  /**
   * This method overrides its superclass method to ensure that a
   * button can be the default button of a root pane.
   */
  public void addNotify() 
  {
    super.addNotify();
    // Listeners are added when the component joins a hierarchy and removed in removeNotify, so a
    // component that is added again does not get duplicate listeners.
    addConstantListeners();
    notifyRootPaneIfDefaultButton();
  }
  
  /**
   * Ensures that a button can be the default button of a root pane.
   */
  public void notifyRootPaneIfDefaultButton() 
  {
    boolean isDefault;
    
    JRootPane rootPane;
    
    isDefault = isDefaultButton();
    // Returns early unless the default style is set; then makes the inner button the root pane
    // default, but only if it is default-capable.
    if(!isDefault) return;
    if(!button.isDefaultCapable()) return;
    rootPane = SwingUtilities.getRootPane(this);
    if(rootPane != null) 
      rootPane.setDefaultButton(button);
  }
  
  /**
   * This method overrides its superclass method to remove
   * the listeners from the button.
   */
  public void removeNotify() 
  {
    removeConstantListeners();
    super.removeNotify();
  }
  
  /**
   * Returns true if the component manages focus within itself.
   *
   * @return true if the component manages focus within itself
   */
  public boolean isManagingFocus()
  {
    return(true);
  }
  
  /**
   * Requests focus on a child component.
   */
  public void requestChildFocus()
  {
    button.requestFocus();
  }
  
  /**
   * Returns true if the component has focus on a child component.
   *
   * @return true if the component has focus on a child
   */
  public boolean hasFocusChild()
  {
    return(hasFocus() || button.hasFocus());
  }

  /**
   * Returns the default height for an object.
   * Buttons use a special algorithm to allow the height
   * to grow if either a bitmap style is being used,
   * or if the user has increased the font.
   * 
   * @param f the font
   * @return the default height, in pixels
   */
  protected int getDefaultUnitHeight(Font f)
  {
    int y;

    if(isBitmap())
      return(super.getDefaultUnitHeight(f));
    y = getDefaultHeight(f);
    // Half the default height becomes the line adjustment, e.g. 24 pixels gives 12, and it is kept
    // in backup_lines to restore later.
    backup_lines = adjustLines = y / 2;  
    return(y);
  }
        
  /**
   * Returns the default height for an object.
   * Buttons use a special algorithm to allow the height
   * to grow if either a bitmap style is being used,
   * or if the user has increased the font.
   * 
   * @param f the font
   * @param fm the font metrics
   * @return the default height, in pixels
   */
  protected int getDefaultUnitHeight(Font f, FontMetrics fm)
  {
    int y;

    if(isBitmap())
      return(super.getDefaultUnitHeight(f, fm));
    y = getDefaultHeight(f, fm);
    backup_lines = adjustLines = y / 2;  
    return(y);
  }
  
  /**
   * Returns the control type.
   * 
   * @return the control type
   */
  public int getControlType()
  {
    // Control type code 3 marks this as a push button for callers that use getControlType.
    return(3);
  }
            
  /**
   * Sets the visible title of the field.
   * It is the same as the title, but
   * without any keystroke definitions.
   * 
   * @param theTitle the title
   */
  public void setCleanTitle(String theTitle)
  {
    super.setCleanTitle(theTitle);
    // A bitmap button keeps its text empty; the title still goes into the tooltip, which clearing
    // the bitmap style copies back as the text.
    if(!isBitmap()) button.setText(theTitle);
    if(theTitle != null) {
      setToolTipText(theTitle.trim());
      button.setToolTipText(theTitle.trim());
    } else {
      setToolTipText(theTitle);
      button.setToolTipText(theTitle);
    }
  }
  
  /**
   * Sets the keystroke on a button.
   * @param theChar object's keystroke character
   */
  public void setKey(char theChar)
  {
    button.setMnemonic(theChar);
  }
  
  /**
   * Returns true if the button is a default button.
   * 
   * @return true, if the button is a default button.
   */
  public boolean isDefaultButton()
  {
    return(isStyle(1));
  }
  
  /**
   * Returns 1 if the button is a default button.
   * 
   * @return 1, if the button is a default button.
   */
  public int getDefaultButton()
  {
    return(isDefaultButton() ? 1 : 0);
  }
  
  /**
   * Makes the button a default button.
   */
  public void setDefaultButton()
  {
    setStyleOn(1);
  }
  
  /**
   * Makes the button a default button.
   */
  public void setDefaultButton(boolean state)
  {
    setStyle(1, state);
  }
  
  /**
   * Returns true if the button is an escape button.
   * 
   * @return true, if the button is an escape button.
   */
  public boolean isEscapeButton()
  {
    return(isStyle(2));
  }
  
  /**
   * Returns 1 if the button is an escape button.
   * 
   * @return 1, if the button is an escape button.
   */
  public int getEscapeButton()
  {
    return(isEscapeButton() ? 1 : 0);
  }
  
  /**
   * Makes the button an escape button.
   */
  public void setEscapeButton()
  {
    setStyleOn(2);
  }
  
  /**
   * Makes the button an escape button.
   */
  public void setEscapeButton(boolean state)
  {
    setStyle(2, state);
  }
  
  /**
   * Returns true if the button is an ok button.
   * 
   * @return true, if the button is an ok button.
   */
  public boolean isOkButton()
  {
    return(isStyle(4));
  }
  
  /**
   * Returns 1 if the button is an ok button.
   * 
   * @return 1, if the button is an ok button.
   */
  public int getOkButton()
  {
    return(isOkButton() ? 1 : 0);
  }
  
  /**
   * Makes the button an ok button.
   */
  public void setOkButton()
  {
    setStyleOn(4);
  }
  
  /**
   * Makes the button an ok button.
   */
  public void setOkButton(boolean state)
  {
    setStyle(4, state);
  }
  
  /**
   * Returns true if the button is an cancel button.
   * 
   * @return true, if the button is an cancel button.
   */
  public boolean isCancelButton()
  {
    return(isStyle(8));
  }
  
  /**
   * Returns 1 if the button is an cancel button.
   * 
   * @return 1, if the button is an cancel button.
   */
  public int getCancelButton()
  {
    return(isCancelButton() ? 1 : 0);
  }
  
  /**
   * Makes the button an cancel button.
   */
  public void setCancelButton()
  {
    setStyleOn(8);
  }
  
  /**
   * Makes the button an cancel button.
   */
  public void setCancelButton(boolean state)
  {
    setStyle(8, state);
  }
  
  /**
   * Returns true if the button should not set as default.
   * 
   * @return true, if the button has the no auto default style.
   */
  public boolean isNoAutoDefault()
  {
    return(isStyle(16));
  }
  
  /**
   * Returns 1 if the button should not set as default.
   * 
   * @return 1, if the button has the no auto default style.
   */
  public int getNoAutoDefault()
  {
    return(isNoAutoDefault() ? 1 : 0);
  }
  
  /**
   * Indicate that the button is not to be a default button.
   */
  public void setNoAutoDefault()
  {
    setStyleOn(16);
  }
  
  /**
   * Indicate that the button is not to be a default button.
   */
  public void setNoAutoDefault(boolean state)
  {
    setStyle(16, state);
  }
  
  /**
   * Returns true if the button shows a bitmap.
   * 
   * @return true, if the button has the bitmap style.
   */
  public boolean isBitmap()
  {
    return(isStyle(32768));
  }
  
  /**
   * Returns 1 if the button shows a bitmap.
   * 
   * @return 1, if the button has the bitmap style.
   */
  public int getBitmap()
  {
    return(isBitmap() ? 1 : 0);
  }
  
  /**
   * Makes the button show a bitmap.
   */
  public void setBitmap()
  {
    setStyleOn(32768);
  }
  
  /**
   * Sets whether the button shows a bitmap.
   */
  public void setBitmap(boolean state)
  {
    setStyle(32768, state);
  }
  
  /**
   * Returns true if the button is square.
   * 
   * @return true, if the button has the square style.
   */
  public boolean isSquare()
  {
    return(isStyle(16384));
  }
  
  /**
   * Returns 1 if the button is square.
   * 
   * @return 1, if the button has the square style.
   */
  public int getSquare()
  {
    return(isSquare() ? 1 : 0);
  }
  
  /**
   * Makes the button square.
   */
  public void setSquare()
  {
    setStyleOn(16384);
  }
  
  /**
   * Sets whether the button is square.
   */
  public void setSquare(boolean state)
  {
    setStyle(16384, state);
  }
  
  /**
   * Returns true if the button is framed.
   * 
   * @return true, if the button has the framed style.
   */
  public boolean isFramed()
  {
    return(isStyle(8192));
  }
  
  /**
   * Returns 1 if the button is framed.
   * 
   * @return 1, if the button has the framed style.
   */
  public int getFramed()
  {
    return(isFramed() ? 1 : 0);
  }
  
  /**
   * Makes the button framed.
   */
  public void setFramed()
  {
    setStyleOn(8192);
  }
  
  /**
   * Sets whether the button is framed.
   */
  public void setFramed(boolean state)
  {
    setStyle(8192, state);
  }
  
  /**
   * Returns true if the button is unframed.
   * 
   * @return true, if the button has the unframed style.
   */
  public boolean isUnframed()
  {
    return(isStyle(4096));
  }
  
  /**
   * Returns 1 if the button is unframed.
   * 
   * @return 1, if the button has the unframed style.
   */
  public int getUnframed()
  {
    return(isUnframed() ? 1 : 0);
  }
  
  /**
   * Makes the button unframed.
   */
  public void setUnframed()
  {
    setStyleOn(4096);
  }
  
  /**
   * Sets whether the button is unframed.
   */
  public void setUnframed(boolean state)
  {
    setStyle(4096, state);
  }
  
  /**
   * Returns true if the button is flat.
   * 
   * @return true, if the button has the flat style.
   */
  public boolean isFlat()
  {
    return(isStyle(2048));
  }
  
  /**
   * Returns 1 if the button is flat.
   * 
   * @return 1, if the button has the flat style.
   */
  public int getFlat()
  {
    return(isFlat() ? 1 : 0);
  }
  
  /**
   * Makes the button flat.
   */
  public void setFlat()
  {
    setStyleOn(2048);
  }
  
  /**
   * Sets whether the button is flat.
   */
  public void setFlat(boolean state)
  {
    setStyle(2048, state);
  }
  
  /**
   * {@inheritDoc}
   */
  protected boolean isHeightInPixels()
  {
    return(isBitmap());
  }
  
  /**
   * {@inheritDoc}
   */
  protected boolean isWidthInPixels()
  {
    return(isBitmap());
  }
  
  /**
   * Sets style specific information.
   * 
   * @param newStyle the new style
   */
  public void setStyle(int newStyle)
  {
    boolean setup_bitmap;
    boolean clear_bitmap;
    boolean defaultCapable;
    int theStyleChanges;
    
    // Compute and cleanup style interactions...
    theStyleChanges = style ^ newStyle;
    if((theStyleChanges & 4) == 4
    && (newStyle & 4) == 4) {
      // Turning on OK also sets the default bit and makes 13, the Enter key code, the termination
      // value.
      if(title == null) setTitle(ResourceManager.get("component.push-button.ok", "&OK"));
      theStyleChanges |= 1;
      newStyle |= 1;
      setTerminationValue(13);
      setExceptionValue(0);
    } else if((theStyleChanges & 8) == 8
    && (newStyle & 8) == 8) {
      // Turning on Cancel also sets the escape bit with Escape as the exception value; the else-if
      // chain means OK wins if both are turned on at once.
      if(title == null) setTitle(ResourceManager.get("component.push-button.cancel", "&Cancel"));
      setExceptionValue(KeyEvent.VK_ESCAPE);
      setTerminationValue(0);
      newStyle |= 2;
      theStyleChanges |= 2;
    } else if((theStyleChanges & 2) == 2
    && (newStyle & 2) == 2) {
      setExceptionValue(KeyEvent.VK_ESCAPE);
      setTerminationValue(0);
    }
    
    // Both branches are the same: any change to the flat bit restores the saved borders and resets
    // the adjustments to match the bitmap state.
    if((theStyleChanges & 2048) == 2048) {
      if((newStyle & 2048) == 2048) {
        setBorder(defaultBorder);
        button.setBorder(defaultButtonBorder);
        if((newStyle & 32768) != 0) {
          adjustLines = 8;
          adjustSize = 8;
        } else {
          adjustLines = backup_lines;
          adjustSize = DEFAULT_ADJUST_SIZE;
        }
      } else {
        setBorder(defaultBorder);
        button.setBorder(defaultButtonBorder);
        if((newStyle & 32768) != 0) {
          adjustLines = 8;
          adjustSize = 8;
        } else {
          adjustLines = backup_lines;
          adjustSize = DEFAULT_ADJUST_SIZE;
        }
      }
    }
    
    defaultCapable = true;
    if((theStyleChanges & 16) == 16) {
      // Default-capable is the opposite of the no-auto-default bit (16), and is true when that
      // bit does not change.
      defaultCapable = (newStyle & 16) != 16;
      button.setDefaultCapable(defaultCapable);
    }
    
    if((theStyleChanges & 1) == 1
    && (newStyle & 1) == 1) {
      // Turning on the default bit also asks the root pane to use the inner button, if the button
      // is in one yet; otherwise addNotify handles it later.
      button.setDefaultCapable(defaultCapable);
      JRootPane rootPane;
      rootPane = button.getRootPane();
      if(rootPane != null) rootPane.setDefaultButton(button);
    }
    
    setup_bitmap = false;
    clear_bitmap = false;
    if((theStyleChanges & 32768) == 32768) {
      if((newStyle & 32768) == 32768) {
        setup_bitmap = true;
        // A bitmap style with no bitmap gets the default bitmap handle, so there is something to
        // draw.
        if(bitmapHandle == 0) setBitmapHandle(LBitmap.getDefaultBitmapHandle());
      } else {
        clear_bitmap = true;
      }
    }
    
    // The superclass stores the style first, so the bitmap steps below see isBitmap() as already
    // changed.
    super.setStyle(newStyle);
    
    if(setup_bitmap) {
      adjustLines = 8;
      adjustSize = 8;
      // Bitmap buttons are sized in pixels (see isHeightInPixels), so the default sizes are
      // replaced only while the user has not set their own.
      if(usingDefaultLines) lines = 15.0d;
      if(usingDefaultSize) size = 16.0d;
      recalculateSizes();
      button.setMargin(new Insets(4, 4, 4, 4));
      button.setText(null);
      recreateBitmap();
    } else if(clear_bitmap) {
      adjustLines = backup_lines;
      adjustSize = DEFAULT_ADJUST_SIZE;
      recalculateSizes();
      button.setMargin(new Insets(2, 2, 2, 2));
      button.setIcon(null);
      // Clearing the bitmap style gives back the text from the tooltip, which setCleanTitle keeps
      // equal to the trimmed title.
      button.setText(button.getToolTipText());
    }
    
    revalidateAndDisplay();
  }
  
  /**
   * Sets type specific information for the button.
   *
   * @param selector the selector
   * @param value the value
   */
  public void setProperty(int selector, Object value)
  {
    switch(selector) {
      case 3:
        // Selector 3 is the bitmap number and 4 the bitmap handle; other selectors go to the
        // superclass.
        setBitmapNumber(getInt(value));
        break;
      case 4:
        setBitmapHandle((Handle)value);
        break;
      default:
        super.setProperty(selector, value);
    }
  }
  
  /**
   * Returns type specific information for the button.
   *
   * @param selector the property to read
   * @return the property
   */
  public String getProperty(int selector)
  {
    switch(selector) {
      case 3:
        return(String.valueOf(getBitmapNumber()));
      case 4:
        return(String.valueOf(getBitmapHandle()));
      default:
        return(super.getProperty(selector));
    }
  }
  
  /**
   * Sets the number of columns for the field. This overrides
   * the superclass method to allow setting bitmap button sizes.
   *
   * @param width the new number of columns
   */
  public void setColumns(double width)
  {
    super.setColumns(width);
    recreateBitmap();
  }
  
  /**
   * Sets the number of columns for the field. This overrides
   * the superclass method to allow setting bitmap button sizes.
   *
   * @param width the new number of columns, in pixels
   */
  public void setColumnsPixels(int width)
  {
    super.setColumnsPixels(width);
    recreateBitmap();
  }
  
  private int bitmapNumber = 1;
  private int bitmapHandle;
  
  /**
   * Guards against re-entry, because setBitmap, setLines and setColumns inside recreateBitmap call
   * back into recreateBitmap.
   */
  private boolean recreating;
  public LBitmap bitmapComponent;
  public Icon bitmapIcon;
  
  /**
   * Sets the number of the bitmap to use.
   *
   * @param newBitmapNumber the bitmap number
   */
  public void setBitmapNumber(int newBitmapNumber)
  {
    bitmapNumber = newBitmapNumber;
    recreateBitmap();
  }
  
  private void recreateBitmap()
  {
    if(!isBitmap()) return;
    if(bitmapComponent == null) return;
    // Locks on this, so a recreation running at the same time returns at once instead of waiting.
    synchronized(this) {
      if(recreating) return;
      recreating = true;
      try {
        if(usingDefaultLines) lines = 15.0d;
        if(usingDefaultSize) size = 16.0d;
        adjustLines = 8;
        adjustSize = 8;
        // The icon size comes from size truncated to whole pixels, e.g. 16.0 gives 16.
        bitmapIcon = new LBitmapIcon(bitmapComponent, bitmapNumber, (int)size);
        button.setIcon(bitmapIcon);
        setBitmap();
        setLines(lines);
        setColumns(size);
      } catch(Throwable t) {
      }
      recreating = false;
    }
  }
  
  /**
   * Returns the number of the bitmap to use.
   */
  public int getBitmapNumber()
  {
    return(bitmapNumber);
  }
  
  /**
   * Sets the value of a bitmap in this push button.
   *
   * @param value the value of the bitmap
   */
  public void setBitmapValue(String value)
  {
    boolean create;
    String tempValue;
    
    try {
      create = true;
      if(bitmapComponent != null) {
        tempValue = bitmapComponent.getValue();
        // Builds a new bitmap only when the value differs from the current one, so repeated calls
        // do not reload it.
        if(tempValue != null && tempValue.equals(value)) create = false;
      }
      if(create) setBitmapValue(new LBitmap(value));
    } catch(Throwable t) {
    }
  }
  
  /**
   * Sets the bitmap component reference.
   *
   * @param newBitmapComponent the bitmap component
   */
  public void setBitmapValue(LBitmap newBitmapComponent)
  {
    Handle h;
    
    // The same component passed again does nothing, so no new handle is registered for it.
    if(bitmapComponent != newBitmapComponent) {
      bitmapComponent = newBitmapComponent;
      h = new Handle(bitmapComponent);
      bitmapHandle = h.getHandleNumber();
      setBitmap();
      recreateBitmap();
    }
  }
  
  /**
   * Sets the handle for the bitmap information.
   *
   * @param newBitmapHandle the handle to the bitmap icon
   */
  public void setBitmapHandle(int newBitmapHandle)
  {
    // Returns early for an unchanged handle number, which also stops setStyle from looping when it
    // sets the default handle.
    if(newBitmapHandle == bitmapHandle) return;
    try {
      bitmapHandle = newBitmapHandle;
      setBitmapHandle(Handle.getHandle(newBitmapHandle));
    } catch(Throwable t) {
    }
  }
  
  /**
   * Sets the handle for the bitmap information.
   *
   * @param newBitmapHandle the handle to the bitmap icon
   */
  public void setBitmapHandle(Handle newBitmapHandle)
  {
    try {
      // A null handle clears both the number and the component; recreateBitmap then returns early
      // because there is no component.
      if(newBitmapHandle == null) {
        bitmapHandle = 0;
        bitmapComponent = null;
      } else {
        bitmapHandle = newBitmapHandle.getHandleNumber();
        bitmapComponent = (LBitmap)newBitmapHandle.getComponent();
      }
    } catch(Throwable t) {
    }
    setBitmap();
    recreateBitmap();
  }
  
  /**
   * Returns the handle for the bitmap.
   *
   * @return the bitmap handle
   */
  public int getBitmapHandle()
  {
    return(bitmapHandle);
  }
  
  /**
   * Returns the preferred size for the push button.
   *
   * @return the preferred size
   */
  public Dimension getPreferredSize() 
  { 
    // Sizes come from the inner button, which fills the centre of the layout.
    return(button.getPreferredSize());
  }
  
  /**
   * Returns the minimum size for the push button.
   *
   * @return the minimum size
   */
  public Dimension getMinimumSize() 
  { 
    return(button.getMinimumSize());
  }
  
  /**
   * Returns the maximum size for the push button.
   *
   * @return the maximum size
   */
  public Dimension getMaximumSize() 
  { 
    return(button.getMaximumSize());
  }
  
  /**
   * Sets the preferred size for the push button.
   *
   * @param dim the preferred size
   */
  public void setPreferredSize(Dimension dim) 
  { 
    button.setPreferredSize(dim);
    super.setPreferredSize(dim);
  }
  
  /**
   * Sets the minimum size for the push button.
   *
   * @param dim the minimum size
   */
  public void setMinimumSize(Dimension dim) 
  { 
    button.setMinimumSize(dim);
    super.setMinimumSize(dim);
  }
  
  /**
   * Sets the maximum size for the push button.
   *
   * @param dim the maximum size
   */
  public void setMaximumSize(Dimension dim) 
  { 
    button.setMaximumSize(dim);
    super.setMaximumSize(dim);
  }
  
  /**
   * Sets the background color.
   *
   * @param c the background color
   */
  public void setBackground(Color c)
  { 
    // Colours are applied only when COMPATIBILITY is 1 or less; otherwise the call is ignored and
    // the look-and-feel colours stay.
    if(COMPATIBILITY <= 1) {
      button.setBackground(c);
      super.setBackground(c);
    }
  }
  
  /**
   * Sets the foreground color.
   *
   * @param c the foreground color
   */
  public void setForeground(Color c)
  { 
    if(COMPATIBILITY <= 1) {
      button.setForeground(c);
      super.setForeground(c);
    }
  }
  
  /**
   * Sets the opaque flag.
   *
   * @param state the opaque state
   */
  public void setOpaque(boolean state)
  { 
    button.setOpaque(state);
    super.setOpaque(state);
  }
  
  /**
   * Sets the font
   *
   * @param f the font to set
   */
  public void setFont(Font f)
  {
    super.setFont(f);
    button.setFont(f);
  }
  
  /**
   * Sets the enabled state
   *
   * @param state the state to set
   */
  public void setEnabled(boolean state)
  {
    // State is pushed to the inner button first, since it is the part the user clicks.
    button.setEnabled(state);
    super.setEnabled(state);
  }
}
