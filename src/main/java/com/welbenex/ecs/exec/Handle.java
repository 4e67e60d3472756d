package com.welbenex.ecs.exec;

import com.welbenex.ecs.jfc.LComponent;
import com.welbenex.ecs.jfc.LMenu;
import com.welbenex.ecs.jfc.LWindow;
import com.welbenex.ecs.util.Utils;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Handle is a type of data that can be analogous to any number of different
 * windowing system handles.
 */
public class Handle {

  /**
   * Control type codes taken by the constructors and getComponent(int). Codes 1 to 16 form the
   * base set, 1000 and up the extended controls, and 2000 and up the generic AWT, Swing and L
   * component kinds. Any code not listed falls back to LLabel.
   */
  public static final int CTL_LABEL = 1;
  public static final int CTL_ENTRY_FIELD = 2;
  public static final int CTL_PUSH_BUTTON = 3;
  public static final int CTL_CHECK_BOX = 4;
  public static final int CTL_RADIO_BUTTON = 5;
  public static final int CTL_SCROLL_BAR = 6;
  public static final int CTL_LIST_BOX = 7;
  public static final int CTL_COMBO_BOX = 8;
  public static final int CTL_FRAME = 9;
  public static final int CTL_TAB = 10;
  public static final int CTL_BAR = 11;
  public static final int CTL_GRID = 12;
  public static final int CTL_BITMAP = 13;
  public static final int CTL_TREE_VIEW = 14;
  public static final int CTL_WEB_BROWSER = 15;
  public static final int CTL_ACTIVE_X = 16;
  public static final int CTL_SLIDER = 1000;
  public static final int CTL_TOOLBAR = 1001;
  public static final int CTL_MESSAGE_BOX = 1002;
  public static final int CTL_WINDOW = 1003;
  public static final int CTL_STATUS_BAR = 1004;
  public static final int CTL_SPINNER = 1005;
  public static final int CTL_BITMAP_ICON = 1006;
  public static final int CTL_PAGER = 1007;
  public static final int CTL_MENU = 1008;
  public static final int CTL_MASTER_WINDOW = 1009;
  public static final int CTL_PROGRESS_BAR = 1010;
  public static final int CTL_COMPONENT = 2000;
  public static final int CTL_CONTAINER = 2001;
  public static final int CTL_JCOMPONENT = 2002;
  public static final int CTL_JCONTAINER = 2003;
  public static final int CTL_LCOMPONENT = 2004;
  public static final int CTL_LCONTAINER = 2005;
  public static final int CTL_CALENDAR = 2006;
  public static final int CTL_CALENDAR_FIELD = 2007;

  /* Exception Helps : ***************************************************** */

  public static final String ITEM_HELP = "ItemHelp";
  public static final String HELP_CURSOR = "HelpCursor";
  public static final String CUT_SELECTION = "CutSelection";
  public static final String COPY_SELECTION = "CopySelection";
  public static final String PASTE_SELECTION = "PasteSelection";
  public static final String DELETE_SELECTION = "DeleteSelection";
  public static final String UNDO = "Undo";

  /* CTL_WINDOW window title styles */

  public static final int WINDOW_TITLE_DEFAULT = -1;
  /**
   * Vertical and horizontal title styles share the values 0 and 1, so a style value means nothing
   * without knowing which axis it is for.
   */
  public static final int WINDOW_TITLE_TOP = 0;
  public static final int WINDOW_TITLE_BOTTOM = 1;

  public static final int WINDOW_TITLE_LEFT = 0;
  public static final int WINDOW_TITLE_CENTER = 1;
  public static final int WINDOW_TITLE_RIGHT = 2;

  /* Here are the standard undefined handle objects : ********************** */

  public static final int CTL_FIXED_FONT = -1;
  public static final int CTL_DEFAULT_FONT = -2;
  public static final int CTL_TRADITIONAL_FONT = -3;
  public static final int CTL_LARGE_FONT = -4;
  public static final int CTL_MEDIUM_FONT = -5;
  public static final int CTL_SMALL_FONT = -6;

  /* default values */

  public static final int DEFAULT_EXCEPTION_VALUE = -32767;

  /* Menu Help Bar values */

  public static int exceptionValueItemHelp = DEFAULT_EXCEPTION_VALUE;
  public static int exceptionValueHelpCursor = DEFAULT_EXCEPTION_VALUE;

  public static int exceptionValueCutSelection = DEFAULT_EXCEPTION_VALUE;

  public static int exceptionValueCopySelection = DEFAULT_EXCEPTION_VALUE;

  public static int exceptionValuePasteSelection = DEFAULT_EXCEPTION_VALUE;

  public static int exceptionValueDeleteSelection = DEFAULT_EXCEPTION_VALUE;

  public static int exceptionValueUndo = DEFAULT_EXCEPTION_VALUE;

  /**
   * Registry indexed by handle number. Slots 0 and 1 are always null: 0 means "not yet assigned"
   * and 1 is HANDLE_NULL, so real handles start at 2.
   */
  private static final Vector<Handle> handles = new Vector<Handle>();
  /**
   * Numbers released by destroy(). getHandleNumber takes them from the end, so the most recently
   * freed number is reused first.
   */
  private static final Vector<Integer> freeHandles = new Vector<Integer>();

  private static Properties printProps;
  private static AcceptEvent acceptObject;
  private static Component fontComponent;

  /**
   * Fallback cell size in pixels, used when the fixed font metrics cannot be measured in
   * setupDefaultFonts.
   */
  public static int FIXED_FONT_WIDTH = 8;
  public static int FIXED_FONT_HEIGHT = 12;

  /**
   * Cache of resolved classes keyed by name, so repeated creation of the same control skips
   * Class.forName.
   */
  private static Hashtable<String,Class<?>> forNameTable
      = new Hashtable<String,Class<?>>();

  public static Font FIXED_FONT;
  public static Font TRADITIONAL_FONT;

  public static Font DEFAULT_FONT;

  public static Font LARGE_FONT;
  public static Font MEDIUM_FONT;
  public static Font SMALL_FONT;

  public static Handle FIXED_FONT_HANDLE;
  public static Handle TRADITIONAL_FONT_HANDLE;

  public static Handle DEFAULT_FONT_HANDLE;

  public static Handle LARGE_FONT_HANDLE;
  public static Handle MEDIUM_FONT_HANDLE;
  public static Handle SMALL_FONT_HANDLE;

  public static FontMetrics FIXED_FONT_METRICS;

  public static FontMetrics TRADITIONAL_FONT_METRICS;
  public static FontMetrics DEFAULT_FONT_METRICS;

  public static FontMetrics LARGE_FONT_METRICS;
  public static FontMetrics MEDIUM_FONT_METRICS;
  public static FontMetrics SMALL_FONT_METRICS;

  /**
   * Handle number reserved for the null handle; isNull treats it as null even when an object is
   * attached.
   */
  private static final int HANDLE_NULL = 1;
  private String className;
  private int handleNumber;
  private Object handleObject;
  private Component handleComponent;
  private IO io;
  private static final Semaphore acceptSemaphore = new Semaphore();

  static {
    // Reserve slots 0 and 1 so that handles.size() starts at 2 and allocation never hands out a
    // reserved number.
    handles.addElement(null);
    handles.addElement(null);

    // Font setup runs here, before NULL below is assigned, because static initialisers run in text
    // order. Any failure is swallowed so that class loading still succeeds; the font fields then
    // stay null.
    try {
      setupDefaultFonts();
    }
    catch (Throwable throwable) {}
  }

  /**
   * Determine if the handle is instantiated.
   * 
   * @return true if the handle is instantiated.
   */
  public boolean isInstantiated() {
    return handleObject != null;
  }

  /**
   * Return a String representation of a Handle.
   * 
   * @return the String representation
   */
  public String toString() {
    // 0 is an unallocated number and 1 the reserved null number; any other value is a registry
    // index.
    switch (handleNumber) {
    case 0:
      return "Handle unassigned-value [handleObject=" + handleObject + ", IO="
             + io + "]";
    case 1:
      return "Handle null [handleObject=" + handleObject + ", IO=" + io + "]";
    default:
      return "Handle #" + handleNumber + " [handleObject=" + handleObject
             + ", IO=" + io + "]";
    }
  }

  /**
   * Reset handles during reset initialization.
   */
  static void resetHandles() {
    // Everything from slot 2 up is torn down without returning numbers to the free list, because
    // the list is cleared anyway. The registry is then rebuilt with the two reserved null slots.
    synchronized (handles) {
      int i;
      int size = handles.size();
      Handle h = null;

      // A null slot left by an earlier destroy throws on dereference; that is caught so the loop
      // continues.
      for (i = 2; i < size; ++i) {
        try {
          h = handles.elementAt(i);
          h.destroyWithoutTracking();
        }
        catch (Throwable e) {}
      }

      handles.removeAllElements();
      handles.addElement(null);
      handles.addElement(null);
      freeHandles.removeAllElements();
    }
  }

  /**
   * The boolean only selects this overload. The handle gets the reserved null number and no
   * object.
   */
  private Handle(boolean b) {
    handleNumber = HANDLE_NULL;
  }

  /**
   * Global NULL handle
   */
  public static final Handle NULL = new Handle(false);

  /**
   * No-arg constructor.
   */
  public Handle() {
    super();
  }

  /**
   * Constructor based on type.
   * 
   * @param type the type
   */
  public Handle(int type) {
    this(type, false);
  }

  /**
   * Constructor based on type and whether instantiation is achieved immediately
   * or not.
   * 
   * @param type the type
   * @param immediate instantiate if true
   */
  public Handle(int type, boolean immediate) {
    // Exactly one of the two is set by the switch: a class name for controls, or an existing Font
    // for the font codes.
    Object handleObj = null;
    String handleComp = null;

    switch (type) {
    case CTL_LABEL:
      handleComp = "com.welbenex.ecs.jfc.LLabel";
      break;

    case CTL_ENTRY_FIELD:
      handleComp = "com.welbenex.ecs.jfc.LEntryField";
      break;

    case CTL_PUSH_BUTTON:
      handleComp = "com.welbenex.ecs.jfc.LPushButton";
      break;

    case CTL_CHECK_BOX:
      handleComp = "com.welbenex.ecs.jfc.LCheckBox";
      break;

    case CTL_RADIO_BUTTON:
      handleComp = "com.welbenex.ecs.jfc.LRadioButton";
      break;

    case CTL_SCROLL_BAR:
      handleComp = "com.welbenex.ecs.jfc.LScrollBar";
      break;

    case CTL_LIST_BOX:
      handleComp = "com.welbenex.ecs.jfc.LListBox";
      break;

    case CTL_COMBO_BOX:
      handleComp = "com.welbenex.ecs.jfc.LComboBox";
      break;

    case CTL_FRAME:
      handleComp = "com.welbenex.ecs.jfc.LFrame";
      break;

    case CTL_MASTER_WINDOW:
      handleComp = "com.welbenex.ecs.jfc.LMasterWindow";
      break;

    case CTL_TAB:
      handleComp = "com.welbenex.ecs.jfc.LTabControl";
      break;

    case CTL_BAR:
      handleComp = "com.welbenex.ecs.jfc.LBar";
      break;

    case CTL_GRID:
      handleComp = "com.welbenex.ecs.jfc.LGrid";
      break;

    case CTL_BITMAP:
      handleComp = "com.welbenex.ecs.jfc.LBitmap";
      break;

    case CTL_TREE_VIEW:
      handleComp = "com.welbenex.ecs.jfc.LTreeView";
      break;

    case CTL_WEB_BROWSER:
      handleComp = "com.welbenex.ecs.jfc.LWebBrowser";
      break;

    case CTL_SLIDER:
      handleComp = "com.welbenex.ecs.jfc.LSlider";
      break;

    case CTL_TOOLBAR:
      handleComp = "com.welbenex.ecs.jfc.LToolBar";
      break;

    case CTL_MESSAGE_BOX:
      handleComp = "com.welbenex.ecs.jfc.LMessageBox";
      break;

    case CTL_WINDOW:
      handleComp = "com.welbenex.ecs.jfc.LWindow";
      break;

    case CTL_STATUS_BAR:
      handleComp = "com.welbenex.ecs.jfc.LStatusBar";
      break;

    case CTL_SPINNER:
      handleComp = "com.welbenex.ecs.jfc.LSpinner";
      break;

    case CTL_PAGER:
      handleComp = "com.welbenex.ecs.jfc.LPager";
      break;

    case CTL_PROGRESS_BAR:
      handleComp = "com.welbenex.ecs.jfc.LProgressBar";
      break;

    case CTL_MENU:
      handleComp = "com.welbenex.ecs.jfc.LMenu";
      break;

    case CTL_COMPONENT:
      handleComp = "java.awt.Component";
      break;

    case CTL_CONTAINER:
      handleComp = "java.awt.Container";
      break;

    case CTL_JCOMPONENT:
      handleComp = "javax.swing.JComponent";
      break;

    case CTL_JCONTAINER:
      handleComp = "javax.swing.JContainer";
      break;

    case CTL_LCOMPONENT:
      handleComp = "com.welbenex.ecs.jfc.LComponent";
      break;

    case CTL_LCONTAINER:
      handleComp = "com.welbenex.ecs.jfc.LContainer";
      break;

    case CTL_CALENDAR:
      handleComp = "com.welbenex.ecs.jfc.LCalendar";
      break;

    case CTL_CALENDAR_FIELD:
      handleComp = "com.welbenex.ecs.jfc.LCalendarField";
      break;

    case CTL_FIXED_FONT:
      handleObj = FIXED_FONT;
      break;

    case CTL_DEFAULT_FONT:
      handleObj = DEFAULT_FONT;
      break;

    case CTL_TRADITIONAL_FONT:
      handleObj = TRADITIONAL_FONT;
      break;

    case CTL_LARGE_FONT:
      handleObj = LARGE_FONT;
      break;

    case CTL_MEDIUM_FONT:
      handleObj = MEDIUM_FONT;
      break;

    case CTL_SMALL_FONT:
      handleObj = SMALL_FONT;
      break;

    default:
      handleComp = "com.welbenex.ecs.jfc.LLabel";
    }

    // When the immediate instantiation succeeds, handleComp is cleared so the object is stored
    // below. If it fails, the class name is kept and creation is deferred to getComponent.
    if (immediate) {
      try {
        handleObj = forName(handleComp).newInstance();
        handleComp = null;
        handleComponent = (Component) handleObj;

        // Point the handle and the LComponent to each other
        ((LComponent) handleComponent).setHandle(this);
      }
      catch (Throwable throwable) {}
    }

    // Control types keep only the class name here and create the object lazily. Font types store
    // the Font, and the cast to Component then fails and is ignored.
    if (handleComp != null) {
      className = handleComp;
    }
    else {
      handleObject = handleObj;
      try {
        handleComponent = (Component) handleObj;
      }
      catch (Exception e) {}
    }
  }

  /**
   * Constructor to create a Handle based on a class name of a LComponent
   * object, but defer the L object's actual instantiation.
   * 
   * @param classname the name of the class to instantiate
   */
  public Handle(String classname) {
    super();
    className = classname;
  }

  /**
   * Constructor to associate the backing object with a Handle.
   * 
   * @param handleObj the backing object
   */
  public Handle(Object handleObj) {
    super();
    handleObject = handleObj;
    // The cast succeeds only for Components. For any other object, handleComponent stays null and
    // only getObject sees it.
    try {
      handleComponent = (Component) handleObj;
    }
    catch (Exception e) {}
  }

  /**
   * Constructor to associate the ThreadQueue backing object with a Handle.
   * 
   * @param handleObj the ThreadQueue backing object
   */
  public Handle(ThreadQueue handleObj) {
    super();
    handleObject = handleObj;
  }

  /**
   * Constructor to associate the Component backing object with a Handle.
   * 
   * @param handleObj the Component backing object
   */
  public Handle(Component handleObj) {
    super();
    handleObject = handleObj;
    handleComponent = handleObj;
  }

  /**
   * Constructor to associate the LComponent backing object with a Handle.
   * 
   * @param handleObj the LComponent backing object
   */
  public Handle(LComponent handleObj) {
    super();
    handleObject = handleObj;
    handleComponent = handleObj;

    // Point the handle and the LComponent to each other
    handleObj.setHandle(this);
  }

  /**
   * Constructor to associate the LWindow backing object with a Handle.
   * 
   * @param handleObj the LWindow backing object
   */
  public Handle(LWindow handleObj) {
    super();
    handleObject = handleObj;
    handleComponent = handleObj;

    // Point the handle and the LWindow to each other
    handleObj.setHandle(this);
  }

  /**
   * The cache is not synchronised beyond what Hashtable itself gives. Two threads may both resolve
   * the same name, which only repeats the lookup.
   */
  private static Class<?> forName(String className) throws
      ClassNotFoundException {
    Class<?> clas = null;
    clas = (Class<?>) forNameTable.get(className);
    if (clas == null) {
      clas = Class.forName(className);
      forNameTable.put(className, clas);
    }
    return clas;
  }

  /**
   * Truncate a string to at most the given length.
   * 
   * @param in the string, may be null
   * @param length the maximum length
   * 
   * @return the truncated string, or "" for null
   */
  public static String limit(String in, int length) {
    // A null string yields an empty string. A negative length makes substring throw.
    if (in == null) {
      return "";
    }
    if (in.length() <= length) {
      return in;
    }
    return in.substring(0, length);
  }

  /**
   * Set the exception value for the named menu help action.
   * 
   * @param exceptionValue the exception value
   * @param identifier the action identifier
   */
  public static void setExceptionValue(int exceptionValue, String identifier) {
    // An unknown or null identifier is ignored without error.
    if (identifier == null) {
      return;
    }
    if (identifier.equals(ITEM_HELP)) {
      exceptionValueItemHelp = exceptionValue;
    }
    else if (identifier.equals(HELP_CURSOR)) {
      exceptionValueHelpCursor = exceptionValue;
    }
    else if (identifier.equals(CUT_SELECTION)) {
      exceptionValueCutSelection = exceptionValue;
    }

    else if (identifier.equals(COPY_SELECTION)) {
      exceptionValueCopySelection = exceptionValue;
    }

    else if (identifier.equals(PASTE_SELECTION)) {
      exceptionValuePasteSelection = exceptionValue;
    }
    else if (identifier.equals(DELETE_SELECTION)) {
      exceptionValueDeleteSelection = exceptionValue;
    }

    else if (identifier.equals(UNDO)) {
      exceptionValueUndo = exceptionValue;
    }
  }

  /**
   * Return the Layout Manager associated with the specified class.
   * 
   * @param lm the name of the class to instantiate
   * @return the Layout Manager object.
   */
  public static Object getLayoutManager(String lm) {
    // "null", "none" and blank all mean no layout manager. A null argument, an unloadable class,
    // or a class that is not a LayoutManager also yields null, through the catch.
    try {
      lm = lm.trim();
      if (lm.equalsIgnoreCase("null")) {
        return null;
      }
      if (lm.equalsIgnoreCase("none")) {
        return null;
      }
      if (lm.equalsIgnoreCase("")) {
        return null;
      }
      Class<?> clas = Class.forName(lm);
      Object lmobj = clas.newInstance();
      return (LayoutManager) lmobj;
    }
    catch (Throwable t) {
      return null;
    }
  }

  /**
   * Return the associated AWT Component of a specific type.
   * 
   * @param control the type of AWT control to return
   * @return the AWT Component
   */
  public static Component getComponent(int control) {
    String s = null;

    // Same mapping as the constructor, except that the font codes leave s null, so no Component is
    // returned for them.
    switch (control) {
    case CTL_LABEL:
      s = "com.welbenex.ecs.jfc.LLabel";
      break;

    case CTL_ENTRY_FIELD:
      s = "com.welbenex.ecs.jfc.LEntryField";
      break;

    case CTL_PUSH_BUTTON:
      s = "com.welbenex.ecs.jfc.LPushButton";
      break;

    case CTL_CHECK_BOX:
      s = "com.welbenex.ecs.jfc.LCheckBox";
      break;

    case CTL_RADIO_BUTTON:
      s = "com.welbenex.ecs.jfc.LRadioButton";
      break;

    case CTL_SCROLL_BAR:
      s = "com.welbenex.ecs.jfc.LScrollBar";
      break;

    case CTL_LIST_BOX:
      s = "com.welbenex.ecs.jfc.LListBox";
      break;

    case CTL_COMBO_BOX:
      s = "com.welbenex.ecs.jfc.LComboBox";
      break;

    case CTL_FRAME:
      s = "com.welbenex.ecs.jfc.LFrame";
      break;

    case CTL_MASTER_WINDOW:
      s = "com.welbenex.ecs.jfc.LMasterWindow";
      break;

    case CTL_TAB:
      s = "com.welbenex.ecs.jfc.LTabControl";
      break;

    case CTL_BAR:
      s = "com.welbenex.ecs.jfc.LBar";
      break;

    case CTL_GRID:
      s = "com.welbenex.ecs.jfc.LGrid";
      break;

    case CTL_BITMAP:
      s = "com.welbenex.ecs.jfc.LBitmap";
      break;

    case CTL_TREE_VIEW:
      s = "com.welbenex.ecs.jfc.LTreeView";
      break;

    case CTL_WEB_BROWSER:
      s = "com.welbenex.ecs.jfc.LWebBrowser";
      break;

    case CTL_SLIDER:
      s = "com.welbenex.ecs.jfc.LSlider";
      break;

    case CTL_TOOLBAR:
      s = "com.welbenex.ecs.jfc.LToolBar";
      break;

    case CTL_MESSAGE_BOX:
      s = "com.welbenex.ecs.jfc.LMessageBox";
      break;

    case CTL_WINDOW:
      s = "com.welbenex.ecs.jfc.LWindow";
      break;

    case CTL_STATUS_BAR:
      s = "com.welbenex.ecs.jfc.LStatusBar";
      break;

    case CTL_SPINNER:
      s = "com.welbenex.ecs.jfc.LSpinner";
      break;

    case CTL_PAGER:
      s = "com.welbenex.ecs.jfc.LPager";
      break;

    case CTL_PROGRESS_BAR:
      s = "com.welbenex.ecs.jfc.LProgressBar";
      break;

    case CTL_MENU:
      s = "com.welbenex.ecs.jfc.LMenu";
      break;

    case CTL_COMPONENT:
      s = "java.awt.Component";
      break;

    case CTL_CONTAINER:
      s = "java.awt.Container";
      break;

    case CTL_JCOMPONENT:
      s = "javax.swing.JComponent";
      break;

    case CTL_JCONTAINER:
      s = "javax.swing.JContainer";
      break;

    case CTL_LCOMPONENT:
      s = "com.welbenex.ecs.jfc.LComponent";
      break;

    case CTL_LCONTAINER:
      s = "com.welbenex.ecs.jfc.LContainer";
      break;

    case CTL_CALENDAR:
      s = "com.welbenex.ecs.jfc.LCalendar";
      break;

    case CTL_CALENDAR_FIELD:
      s = "com.welbenex.ecs.jfc.LCalendarField";
      break;

    case CTL_FIXED_FONT:
      break;

    case CTL_DEFAULT_FONT:
      break;

    case CTL_TRADITIONAL_FONT:
      break;

    case CTL_LARGE_FONT:
      break;

    case CTL_MEDIUM_FONT:
      break;

    case CTL_SMALL_FONT:
      break;

    default:
      s = "com.welbenex.ecs.jfc.LLabel";
    }

    try {
      if (s == null) {
        return null;
      }
      return (Component) forName(s).newInstance();
    }
    catch (Throwable t) {
      return null;
    }
  }

  /**
   * Sets the window for this handle
   * 
   * @param r the handle of the window
   */
  public void setWindow(Handle r) {
    try {
      // Any failure, including a null argument or a component that is not a TermComponent, is
      // ignored.
      getTermComponent().setWindow(r.getComponent());
    }
    catch (Throwable t) {}
  }

  /**
   * Sets the window for this handle
   * 
   * @param r the window component
   */
  public void setWindow(Component r) {
    try {
      getTermComponent().setWindow(r);
    }
    catch (Throwable t) {}
  }

  /**
   * returns the window handle for this handle
   * 
   * @return Handle the window handle
   */
  public Handle getWindowHandle() {
    // Falls back to the shared NULL handle rather than null when the component is missing or of
    // the wrong kind.
    try {
      return getTermComponent().getWindowHandle();
    }
    catch (Throwable t) {
      return Handle.NULL;
    }
  }

  /**
   * Get the Id of the current control.
   * 
   * @return the Id
   */
  public int getId() {
    try {
      return getTermComponent().getId();
    }
    catch (Throwable t) {
      return 0;
    }
  }

  /**
   * Get whether a special display or not
   * 
   * @return true if this is a special display
   */
  public boolean isSpecialDisplay() {
    try {
      return getTermComponent().isSpecialDisplay();
    }
    catch (Throwable t) {
      return false;
    }
  }

  /**
   * Get whether acceptable or not
   * 
   * @return the result
   */
  public boolean isAcceptable() {
    try {
      return getTermComponent().isAcceptable();
    }
    catch (Throwable t) {
      return false;
    }
  }

  /**
   * Perform an Event procedure related to events such as pushbuttons,
   * comboboxes, etc.
   */
  public void eventProcedure() {
    // Unlike the guarded accessors above, these delegates throw if the handle has no
    // TermComponent.
    getTermComponent().eventProcedure();
  }

  /**
   * Perform a Before procedure related to events such as screen displays.
   */
  public void beforeProcedure() {
    getTermComponent().beforeProcedure();
  }

  /**
   * Perform an After procedure related to events such as screen displays.
   */
  public void afterProcedure() {
    getTermComponent().afterProcedure();
  }

  /**
   * Perform an Exception procedure related to events such as keyboard
   * exception key actions.
   */
  public void exceptionProcedure() {
    getTermComponent().exceptionProcedure();
  }

  /**
   * Determine if this handle has an Event procedure.
   * 
   * @return true if there is an event procedure.
   */
  public boolean hasEventProcedure() {
    return getTermComponent().hasEventProcedure();
  }

  /**
   * Determine if this handle has a Before procedure.
   * 
   * @return true if there is a before procedure.
   */
  public boolean hasBeforeProcedure() {
    return getTermComponent().hasBeforeProcedure();
  }

  /**
   * Determine if this handle has an After procedure.
   * 
   * @return true if there is an after procedure.
   */
  public boolean hasAfterProcedure() {
    return getTermComponent().hasAfterProcedure();
  }

  /**
   * Determine if this handle has an Exception procedure.
   * 
   * @return true if there is an exception procedure.
   */
  public boolean hasExceptionProcedure() {
    return getTermComponent().hasExceptionProcedure();
  }

  /**
   * sets the menu for this handle
   * 
   * @param h the handle of the menu
   */
  public void setMenu(Handle h) {
    // getComponent may create the component. The menu is attached only when this is an LWindow and
    // the argument is an LMenu; otherwise nothing happens.
    Component w = this.getComponent();
    Component m = h.getComponent();

    try {
      if (m instanceof LMenu && w instanceof LWindow) {
        ((LWindow) w).setMenuBar(h, (LMenu) m);
      }
    }
    catch (Throwable t) {}
  }

  /**
   * Gets the menu for this handle
   * 
   * @return JComponent the menu control
   */
  public JComponent getMenu() {
    Component w = this.getComponent();

    try {
      if (!(w instanceof LWindow)) {
        return null;
      }
      return (JComponent) ((LWindow) w).getMenuBar();
    }
    catch (Throwable t) {
      return null;
    }
  }

  /**
   * Gets the menu handle for this window
   * 
   * @return Handle the menu handle
   */
  public Handle getMenuHandle() {
    Component w = this.getComponent();

    try {
      if (!(w instanceof LWindow)) {
        return null;
      }
      return ((LWindow) w).getMenuHandle();
    }
    catch (Throwable e) {
      return null;
    }
  }

  /**
   * Display a window title.
   * 
   * @param title the title
   * @param vstyle the vertical style enum (0=top)
   * @param hstyle the horizontal style enum (0=left)
   * @return true if displayUponTitle was not supported
   */
  public boolean displayUponWindowTitle(String title, int vstyle, int hstyle) {
    // vstyle and hstyle are not used; only the title text is applied. The return value is
    // inverted: false means the title was set.
    try {
      getTermComponent().setTitle(title);
      return false;
    }
    catch (Exception ex) {
      return true;
    }
  }

  /**
   * Display a global window title
   * 
   * @param title the title text
   * @param vstyle the vertical style (0=top)
   * @param hstyle the horizontal style (0=left)
   */
  public static void displayUponGlobalWindowTitle(String title,
                                                  int vstyle,
                                                  int hstyle) {
    try {
      Handle maw = Utilities.getMainWindowHandle();

      maw.displayUponWindowTitle(title, vstyle, hstyle);
    }

    catch (Exception e) {}
  }

  /**
   * Set the associated IO object for this handle.
   * 
   * @param ioObject the IO object
   */
  public void setIO(IO ioObject) {
    // This early return stops the recursion when getIO calls setIO with the IO it has just stored.
    if (io == ioObject) {
      return;
    }
    io = ioObject;
    try {
      getTermComponent().setIO(ioObject);
    }
    catch (Throwable t) {}
  }

  /**
   * Return IO object associated with this handle.
   * 
   * @return the IO object
   */
  public IO getIO() {

    // If an IO object already exists, it is returned here.

    if (io != null) {
      return io;
    }

    // A control of the toolbar type allocates and registers its own IO.

    try {
      // Only toolbars allocate their own IO. The currently registered window is set around
      // allocation and always cleared afterwards, even when allocation fails.
      boolean h = getTermComponent().getControlType() == CTL_TOOLBAR;

      if (h) {
        IO.setCurrentlyRegisteredWindow(this);
        try {
          io = IO.allocateIO(this);
        }
        catch (Throwable t) {}
        if (io != null) {
          io.setIOHandle(this);

          // set into the handle.
          this.setIO(io);

          // display to the screen within this thread.
          io.display(this);
        }
        IO.setCurrentlyRegisteredWindow(null);
      }
    }
    catch (Throwable t) {}

    // There is no IO associated with this control type.
    // Queue back up the Component parent tree until IO
    // is found.  This is because sometimes we could be
    // within an embedded component such as a panel or a tab.
    // This will only return NULL if the IO itself is NULL
    // when it finds the topmost Component parent.

    if (io == null) {
      Component c = this.getComponent();
      // Walk upward until a parent's handle yields an IO. Parents that are not LComponents, or
      // have no handle, throw and are skipped. This requires getComponent to be non-null, or the
      // walk itself throws.
      while (c.getParent() != null) {
        c = c.getParent();
        try {
          io = ((LComponent) c).getHandle().getIO();
          if (io != null) {
            return io;
          }
        }
        catch (Throwable t) {}
      }
    }
    return io;
  }

  /**
   * add this control to the window
   * 
   * @param r the handle of component to add
   * @param x the x screen location
   * @param y the y screen location
   * @param xpixels true if x location is in pixels
   * @param ypixels true if y location is in pixels
   */
  public void add(Handle r, float x, float y, boolean xpixels, boolean ypixels) {
    this.add(r.getComponent(), x, y, xpixels, ypixels);
  }

  /**
   * add this control to the window.
   * 
   * @param w the Component to add
   * @param x the x screen location
   * @param y the y screen location
   * @param xpixels true if x location is in pixels
   * @param ypixels true if y location is in pixels
   */
  public void add(Component w, float x, float y, boolean xpixels, boolean ypixels) {
    try {
      if (w instanceof LComponent) {
        LComponent tw = (LComponent) w;
        // A negative coordinate leaves that axis where it is. Pixel values are truncated to int;
        // cell values keep their fraction.
        if (x >= 0) {
          if (xpixels) {
            tw.setColumnPixels((int) x);
          }
          else {
            tw.setColumn(x);
          }
        }
        if (y >= 0) {
          if (ypixels) {
            tw.setLinePixels((int) y);
          }
          else {
            tw.setLine(y);
          }
        }
      }
    }
    catch (Throwable t) {}

    try {
      // This handle must wrap a Container. If it does not, the child's position may already be set
      // but it is not added.
      Container me = (Container) handleComponent;
      me.add(w);
      me.validate();
    }
    catch (Throwable t) {}
  }

  /**
   * Return the handle associated with the Handle number.
   * 
   * @param i the number of the Handle whose object is returned
   * @return the handle associated with the handle number
   */
  public static Handle getHandle(int i) {
    try {
      // Out-of-range numbers return null. Freed slots also hold null.
      return handles.elementAt(i);
    }
    catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Return the handle associated with the line and column in string
   * format.
   * 
   * @param s the combined line, column string representation.
   * 
   * @return the handle corresponds to the line, column location
   */
  public static Handle getHandleAt(String s) {
    try {
      if (s == null || s.length() <= 0) {
        return null;
      }

      int lineLocation = 0, columnLocation = 0, half = 0;

      // The string is split in half, line first. For example, "0512" gives line 5 and column 12;
      // "12345" gives "12" and "345". A half that does not parse stays 0.
      half = s.length() / 2;

      String s1 = "";
      String s2 = "";

      try {
        s1 = s.substring(0, half);
        lineLocation = ConvertData.parseInt(s1);
      }
      catch (Exception e) {}

      try {
        s2 = s.substring(half);
        columnLocation = ConvertData.parseInt(s2);
      }
      catch (Exception e) {}

      return getHandleAt(lineLocation, columnLocation);
    }
    catch (Throwable t) {
      return Handle.NULL;
    }
  }

  /**
   * Return the handle associated with the line and column in string format.
   * 
   * @param s the combined line, column string representation.
   * @return the handle corresponds to the line, column location
   */
  public static Handle getHandleAtPixels(String s) {
    try {
      if (s == null || s.length() <= 0) {
        return null;
      }

      int lineLocation = 0, columnLocation = 0, half = 0;

      half = s.length() / 2;

      String s1 = "";
      String s2 = "";

      try {
        s1 = s.substring(0, half);
        lineLocation = ConvertData.parseInt(s1);
      }
      catch (Exception e) {}

      try {
        s2 = s.substring(half);
        columnLocation = ConvertData.parseInt(s2);
      }
      catch (Exception e) {}

      return getHandleAtPixels(lineLocation, columnLocation);
    }
    catch (Throwable t) {
      return Handle.NULL;
    }
  }

  /**
   * Return the handle associated with the line and column location
   * 
   * @param i the combined line, column location.
   * 
   * @return the handle corresponds to the line, column location
   */
  public static Handle getHandleAt(int i) {
    try {
      int line, column;

      line = 0;
      column = 0;

      // The digit count selects the split. For example, 1234 gives line 1 and column 234, 345
      // gives line 3 and column 45, and 57 gives line 5 and column 7. Columns of 10 or more
      // therefore need a line of at least 1 in the wider forms.
      if (i > 999) {
        line = i / 1000;
        column = i % 1000;
      }
      else if (i > 99) {
        line = i / 100;
        column = i % 100;
      }
      else {
        line = i / 10;
        column = i % 10;
      }
      return getHandleAt(line, column);
    }
    catch (Throwable t) {
      return Handle.NULL;
    }
  }

  /**
   * Return the handle associated with the line and column location.
   * 
   * @param i the line, column location.
   * 
   * @return the handle corresponds to the line, column location
   */
  public static Handle getHandleAtPixels(int i) {
    try {
      int line, column;

      line = 0;
      column = 0;

      if (i > 999) {
        line = i / 1000;
        column = i % 1000;
      }
      else if (i > 99) {
        line = i / 100;
        column = i % 100;
      }
      else {
        line = i / 10;
        column = i % 10;
      }
      return getHandleAtPixels(line, column);
    }
    catch (Throwable t) {
      return Handle.NULL;
    }
  }

  /**
   * Return the handle associated with the number Of Lines, numberOfColumns
   * in cells of the current window.
   * 
   * @param numberOfLines the Line
   * @param numberOfColumns the Column
   * 
   * @return the handle corresponds to the line, column location
   */
  public static Handle getHandleAt(double numberOfLines, double numberOfColumns) {
    try {
      IO io;
      io = IO.getCurrentIONoCreate();
      if (io == null) {
        return Handle.NULL;
      }

      Handle r = io.getIOHandle();
      if (r == null) {
        return Handle.NULL;
      }

      Component w = r.getComponent();

      TermComponent wi;

      wi = (TermComponent) w;

      // Cell counts are scaled to pixels by the current window's cell size. For example, line 3
      // with a cell height of 12 gives y = 36.
      numberOfLines = numberOfLines * wi.getCellHeight();
      numberOfColumns = numberOfColumns * wi.getCellWidth();

      // Only direct children of the master window are searched; the location is truncated to whole
      // pixels.
      try {
        Container master = (Container) ((LWindow) w).getMasterWindow();

        Component[] list = master.getComponents();
        return getHandleAt((int) (numberOfLines), (int) (numberOfColumns), list);
      }
      catch (Throwable t) {}
      return Handle.NULL;
    }
    catch (Throwable t) {
      return Handle.NULL;
    }
  }

  /**
   * Return the handle associated with the line, column location. Uses Java Swing
   * coordinates.
   * 
   * @param numberOfLines the Line
   * @param numberOfColumns the Column
   * 
   * @return the handle corresponds to the line, column location
   */
  public static Handle getHandleAtPixels(double numberOfLines, double numberOfColumns) {
    try {
      IO io;
      io = IO.getCurrentIONoCreate();
      if (io == null) {
        return Handle.NULL;
      }

      Handle r = io.getIOHandle();
      if (r == null) {
        return Handle.NULL;
      }

      Component w = r.getComponent();

      try {
        Container master = (Container) ((LWindow) w).getMasterWindow();

        Component[] list = master.getComponents();
        return getHandleAt((int) (numberOfLines), (int) (numberOfColumns), list);
      }
      catch (Throwable t) {}
      return Handle.NULL;
    }
    catch (Throwable t) {
      return Handle.NULL;
    }
  }

  /**
   * Return the handle associated with the line, column location. Line (Y)
   * coordinate is considered to be in pixels, column in cells. Uses Java
   * Swing coordinate system.
   * 
   * @param numberOfLines the Line
   * @param numberOfColumns the Column
   * 
   * @return the handle corresponds to the line, column location
   */
  public static Handle getHandleAtPixelsCells(double numberOfLines,
                                              double numberOfColumns) {
    try {
      IO io;
      io = IO.getCurrentIONoCreate();
      if (io == null) {
        return Handle.NULL;
      }

      Handle r = io.getIOHandle();
      if (r == null) {
        return Handle.NULL;
      }

      Component w = r.getComponent();

      TermComponent wi;

      wi = (TermComponent) w;

      // Only the column is scaled here; the line is already in pixels.
      numberOfColumns = numberOfColumns * wi.getCellWidth();

      try {
        Container master = (Container) ((LWindow) w).getMasterWindow();

        Component[] list = master.getComponents();
        return getHandleAt((int) (numberOfLines), (int) (numberOfColumns), list);
      }
      catch (Throwable t) {}
      return Handle.NULL;
    }
    catch (Throwable t) {
      return Handle.NULL;
    }
  }

  /**
   * Return the handle associated with the line, column location.
   * 
   * Line (Y) coordinate is considered to be in cells, column in pixels.
   * 
   * Uses Java Swing coordinate system.
   * 
   * @param numberOfLines the Line
   * @param numberOfColumns the Column
   * 
   * @return the handle corresponds to the line, column location
   */
  public static Handle getHandleAtCellsPixels(double numberOfLines,
                                              double numberOfColumns) {
    try {
      IO io;
      io = IO.getCurrentIONoCreate();
      if (io == null) {
        return Handle.NULL;
      }

      Handle r = io.getIOHandle();
      if (r == null) {
        return Handle.NULL;
      }

      Component w = r.getComponent();

      TermComponent wi;

      wi = (TermComponent) w;

      // Only the line is scaled here; the column is already in pixels.
      numberOfLines = numberOfLines * wi.getCellHeight();

      try {
        Container master = (Container) ((LWindow) w).getMasterWindow();

        Component[] list = master.getComponents();
        return getHandleAt((int) (numberOfLines), (int) (numberOfColumns), list);
      }
      catch (Throwable t) {}
      return Handle.NULL;
    }
    catch (Throwable t) {
      return Handle.NULL;
    }
  }

  /**
   * Convenience code to return handle within the array of Components, all of
   * which do not have to be of the same type. An exact location match wins;
   * otherwise the nearest component is taken.
   * 
   * @param line the row
   * @param column the column
   * @param list the Component list
   * 
   * @return the handle associated with the line, column
   */
  public static Handle getHandleAt(int line, int column, Component[] list) {
    try {
      if (list == null) {
        return Handle.NULL;
      }
      int len = list.length;

      int x;
      Component c = null;
      Component be = null;
      // An exact top-left match wins and ends the search at the first such component.
      for (x = 0; x < len; x++) {
        c = list[x];
        Point p = c.getLocation();
        if (p.x == column && p.y == line) {
          be = c;
          break;
        }
      }

      int dx = 0;
      int dy = 0;
      int sum = 0;
      // A nearest match must have a squared distance below 800, that is, be within about 28
      // pixels. For example, dx = 20 and dy = 20 gives exactly 800 and is rejected, so a click too
      // far from any control yields NULL.
      int bs = 800;

      if (be == null) {
        for (x = 0; x < len; x++) {
          c = list[x];
          Point p = c.getLocation();
          dx = p.x - column;
          dy = p.y - line;
          sum = (dx * dx) + (dy * dy);
          if (sum < bs) {
            be = c;
            bs = sum;
          }
        }
      }
      if (be == null) {
        return Handle.NULL;
      }

      // The chosen component must be a TermComponent; otherwise the cast fails and NULL is
      // returned.
      return ((TermComponent) (be)).getHandle();
    }
    catch (Throwable t) {
      return Handle.NULL;
    }
  }

  /**
   * Has no effect.
   * 
   * @param v1 the variable name
   * @param v2 the new value
   */
  public static void setEnvironment(String v1, String v2) {
  }

  /**
   * For Swing objects, set the actual Swing object into a handle.
   * 
   * @param w the awt Object
   */
  public void set(Object w) {
    handleObject = w;
    try {
      handleComponent = (Component) w;
    }
    catch (Exception e) {}
  }

  /**
   * Is the handle NULL?
   * 
   * @return true if the handle is NULL
   */
  public boolean isNull() {
    // A handle with an object but the reserved number 1 still counts as null.
    return (handleObject == null || handleNumber == HANDLE_NULL);
  }

  /**
   * Add a handle to the free handles list.
   * 
   * @param i the handle id
   */
  public static void addFreeHandle(int i) {
    synchronized (freeHandles) {
      freeHandles.addElement(i);
    }
  }

  /**
   * private method used internally to Handle class
   * 
   * @return int the free handle, or -1 if there is none
   */
  private static int getFreeHandle() {
    // Callers must hold the handles lock. Numbers are popped from the end of the list.
    try {
      int i = freeHandles.size() - 1;

      if (i < 0) {
        return -1;
      }
      int fh = freeHandles.elementAt(i).intValue();
      freeHandles.removeElementAt(i);
      return fh;
    }
    catch (RuntimeException e) {
      return -1;
    }
  }

  /**
   * Destroy all the controls on the current window
   */
  public static void destroyAll() {
    try {
      IO io;
      io = IO.getCurrentIONoCreate();
      if (io == null) {
        return;
      }

      Handle r = io.getIOHandle();

      destroyAll(r);

    }
    catch (Throwable t) {}
  }

  /**
   * Destroy all the controls on the designated window
   * 
   * @param r the window handle
   */
  public static void destroyAll(Handle r) {
    try {
      if (r == null) {
        return;
      }

      Component w = r.getComponent();

      // Note: still need to search into nested controls

      Container master = (Container) ((LWindow) w).getMasterWindow();
      Component[] list = master.getComponents();
      int len = list.length;

      // Destruction runs under the AWT tree lock so the child list is not changed by layout while
      // handles are torn down. Only direct children of the master window are reached.
      synchronized (master.getTreeLock()) {
        for (int i = 0; i < len; i++) {
          try {
            ((TermComponent) list[i]).getHandle().destroy();
          }
          catch (Throwable t) {}
        }
      }
    }
    catch (Throwable t) {}
  }

  /**
   * Copy the internal information of another handle into this one.
   * 
   * @param r the Handle to be copied into this instance
   */
  public void set(Handle r) {
    if (r == null) {
      return;
    }
    // This copies references, so both handles then share the same object, component and number.
    handleObject = r.handleObject;
    handleComponent = r.handleComponent;
    handleNumber = r.handleNumber;
    io = r.io;
    className = r.className;
  }

  /**
   * Copy the internal handle information related to the given handle number.
   * 
   * @param i the number of the handle
   */
  public void set(int i) {
    set(getHandle(i));
  }

  /**
   * Destroy the handle related to the handle number.
   * 
   * @param handleNumber the number of the handle to be destroyed.
   */
  public static void destroy(int handleNumber) {
    try {
      // Numbers 0 and 1 are reserved and are never destroyed by number.
      if (handleNumber >= 2) {
        Handle.getHandle(handleNumber).destroy();
      }
    }
    catch (Throwable t) {}
  }

  /**
   * Destroy the handle related.
   */
  public void destroy() {
    try {
      if (handleNumber >= 2) {
        synchronized (handles) {
          // The slot is read before teardown so that the ownership check below sees the
          // registration as it was.
          Object oldObjectAtHandle = handles.elementAt(handleNumber);
          destroyWithoutTracking();
          // Another handle may already hold this handle number; only clear
          // the slot and return the number to the free list if this
          // handle is the one registered at that position.
          if (oldObjectAtHandle == this) {
            handles.setElementAt(null, handleNumber);
            // Mark this handle number as free so that it can be reused
            // later by another handle.
            Handle.addFreeHandle(handleNumber);
          }
        }
      }
      else {
        destroyWithoutTracking();
      }
    }
    catch (RuntimeException e) {}
  }

  /**
   * Destroy the handle without freeing the handle number so that future
   * allocations create a new handle number.
   */
  public void destroyWithoutTracking() {
    try {
      // A handle that wraps a Thread has the thread stopped and no component teardown. The cast
      // fails for other objects, and that goes to the outer catch, so the references below are not
      // cleared then.
      Thread destroyThread = this.getThread();
      if (destroyThread != null) {
        try {
          destroyThread.stop();
        }
        catch (Throwable t) {}
      }
      else if (handleComponent != null) {
        try {
          // Hide first, then let the control release its own resources, dispose a top-level
          // window, and finally detach it from its parent. Each step is guarded so one failure
          // does not skip the rest.
          handleComponent.setVisible(false);
        }
        catch (Throwable t) {}
        try {
          this.getTermComponent().destroy();
        }
        catch (Throwable t) {}
        try {
          if (handleComponent instanceof java.awt.Window) {
            ((java.awt.Window) handleComponent).dispose();
          }
        }
        catch (Throwable t) {}
        Container parent = handleComponent.getParent();
        if (parent != null) {
          parent.remove(handleComponent);
        }
      }

      handleObject = null;
      handleComponent = null;
    }
    catch (RuntimeException e) {}
  }

  /**
   * Destroy the designated screen via the screenName variable object.
   * 
   * @param screenName the variable whose display object is to be destroyed.
   */
  public static void destroyScreen(Variable screenName) {
    if (screenName == null) {
      return;
    }
    Handle h = screenName.getHandle();
    // On the event thread the tree is changed directly. Elsewhere the AWT tree lock of an already
    // created component is held, and if none exists nothing is destroyed at all.
    if (SwingUtilities.isEventDispatchThread()) {
      if (h != null) {
        h.hide();
      }
      // The parent is hidden before its children are destroyed and is itself destroyed last.
      screenName = screenName.getChild();
      destroyScreenSiblings(screenName);
      if (h != null) {
        h.destroy();
      }
    }
    else {
      Component firstComponent = findFirstExistingComponent(screenName);
      if (firstComponent != null) {
        // obtain the AWT tree lock of the window.        
        Object treeLock = firstComponent.getTreeLock();
        // Now, synchronize on this object.
        synchronized (treeLock) {
          // processing     
          if (h != null) {
            h.hide();
          }
          screenName = screenName.getChild();
          destroyScreenSiblings(screenName);
          if (h != null) {
            h.destroy();
          }
        }
      }
    }
  }

  /**
   * Destroy the designated screen and its siblings and children.
   * 
   * @param screenName the variable whose display object is to be destroyed.
   */
  public static void destroyScreenSiblings(Variable screenName) {
    if (screenName == null) {
      return;
    }
    Variable v = null;
    do {
      Handle h = screenName.getHandle();
      if (h != null) {
        h.hide();
      }
      // Children are handled depth-first. The sibling is read before destroy, so the chain can
      // still be followed after this node is torn down.
      v = screenName.getChild();
      if (v != null) {
        destroyScreenSiblings(v);
      }
      screenName = screenName.getSibling();
      if (h != null) {
        h.destroy();
      }
    }
    while (screenName != null);
  }

  /**
   * Hide the designated screen via the screenName variable object.
   * 
   * @param screenName the variable whose display object is to be hidden.
   */
  public static void hideScreen(Variable screenName) {
    if (screenName == null) {
      return;
    }
    Handle h = screenName.getHandle();
    if (SwingUtilities.isEventDispatchThread()) {
      if (h != null) {
        h.hide();
      }
      screenName = screenName.getChild();
      hideScreenSiblings(screenName);
    }
    else {
      Component firstComponent = findFirstExistingComponent(screenName);
      if (firstComponent != null) {
        // obtain the AWT tree lock of the window.        
        Object treeLock = firstComponent.getTreeLock();
        // Now, synchronize on this object.
        synchronized (treeLock) {  
          // processing     
          if (h != null) {
            h.hide();
          }
          screenName = screenName.getChild();
          hideScreenSiblings(screenName);
        }
      }
    }
  }

  /**
   * Hide the designated screen and its siblings and children.
   * 
   * @param screenName the variable whose display object is to be hidden.
   */
  public static void hideScreenSiblings(Variable screenName) {
    if (screenName == null) {
      return;
    }
    Variable v = null;
    do {
      Handle h = screenName.getHandle();
      if (h != null) {
        h.hide();
      }
      v = screenName.getChild();
      if (v != null) {
        hideScreenSiblings(v);
      }
      screenName = screenName.getSibling();
    }
    while (screenName != null);
  }

  /**
   * Find the first component on a screen.
   * 
   * @param screenName the variable whose screen the search is made
   * 
   * @return the first component
   */
  private static Component findFirstComponent(Variable screenName) {
    if (screenName == null) {
      return null;
    }
    Handle h = null;
    Component c = null;
    // Creates components on demand through getComponent. Search order is the node, then its
    // children, then its next sibling.
    while (screenName != null) {
      h = screenName.getHandle();
      if (h != null) {
        c = h.getComponent();
        if (c != null) {
          return c;
        }
      }
      c = findFirstComponent(screenName.getChild());
      if (c != null) {
        return c;
      }
      screenName = screenName.getSibling();
    }
    return null;
  }

  /**
   * Find the first component that exists on a screen.
   * 
   * @param screenName the variable whose screen the search is made
   * 
   * @return the first component
   */
  private static Component findFirstExistingComponent(Variable screenName) {
    if (screenName == null) {
      return null;
    }
    Handle h = null;
    Component c = null;
    // Like findFirstComponent, but never creates a component, so locating a lock does not build
    // the screen.
    while (screenName != null) {
      h = screenName.getHandle();
      if (h != null) {
        c = h.getExistingComponent();
        if (c != null) {
          return c;
        }
      }
      c = findFirstExistingComponent(screenName.getChild());
      if (c != null) {
        return c;
      }
      screenName = screenName.getSibling();
    }
    return null;
  }

  /**
   * Print the designated screen via the screenName variable object.
   * 
   * @param screenName the variable whose display object is to be printed.
   * 
   * @return true if the screen was printed
   */
  public static boolean printScreen(Variable screenName) {
    if (screenName == null) {
      return false;
    }
    Component c = null;
    Handle h = screenName.getHandle();
    // A screen with its own component is printed directly. Otherwise the first component found is
    // climbed to its top-level ancestor, so the whole window is printed.
    if (h != null) {
      c = h.getComponent();
      if (c != null) {
        return print(c);
      }
    }
    c = findFirstComponent(screenName);

    if (c != null) {
      Component parent = null;
      do {
        parent = c.getParent();
        if (parent != null) {
          c = parent;
        }
      }
      while (parent != null);
    }
    return print(c);
  }

  /**
   * Show the designated screen via the screenName variable object.
   * 
   * @param screenName the variable whose display object is to be shown.
   */
  public static void showScreen(Variable screenName) {
    if (screenName == null) {
      return;
    }
    Handle h = screenName.getHandle();
    if (SwingUtilities.isEventDispatchThread()) {
      // Children are shown before the parent, so the parent appears with its contents already
      // visible.
      screenName = screenName.getChild();
      showScreenSiblings(screenName);
      if (h != null) {
        h.show();
      }
    }
    else {
      Component firstComponent = findFirstExistingComponent(screenName);
      if (firstComponent != null) {
        // obtain the AWT tree lock of the window.        
        Object treeLock = firstComponent.getTreeLock();
        // Now, synchronize on this object.
        synchronized (treeLock) {
          screenName = screenName.getChild();
          showScreenSiblings(screenName);
          if (h != null) {
            h.show();
          }
        }
      }
    }
  }

  /**
   * Show the designated screen and its siblings and children.
   * 
   * @param screenName the variable whose display object is to be shown.
   */
  public static void showScreenSiblings(Variable screenName) {
    if (screenName == null) {
      return;
    }
    Variable v = null;
    do {
      Handle h = screenName.getHandle();
      // Children are shown before this node, and the sibling is read before show.
      v = screenName.getChild();
      if (v != null) {
        showScreenSiblings(v);
      }
      screenName = screenName.getSibling();
      if (h != null) {
        h.show();
      }
    }
    while (screenName != null);
  }

  /**
   * Find and check the handle number or allocate one if none is assigned yet.
   * 
   * @return the handle number
   */
  public int getHandleNumber() {
    // The number is allocated lazily and then fixed. A freed number is reused before the registry
    // grows; for example, after 5 is freed, the next new handle gets 5, not size().
    if (handleNumber != 0) {
      return handleNumber;
    }
    synchronized (handles) {
      int freeHandle = getFreeHandle();
      if (freeHandle >= 0) {
        handleNumber = freeHandle;
        handles.setElementAt(this, handleNumber);
      }
      else {
        handleNumber = handles.size();
        handles.addElement(this);
      }
    }
    return handleNumber;
  }

  /**
   * Get the internal awt object held by this Handle. If there is none, create
   * one using the class name.
   * 
   * @return the Object underlying this Handle
   */
  public Object getObject() {
    if (handleObject != null) {
      return handleObject;
    }
    // Creates from the class name without linking the handle or window. Use getComponent when the
    // object must be a wired LComponent.
    try {
      if (className != null) {
        handleObject = forName(className).newInstance();
      }
    }
    catch (Throwable t) {}
    return handleObject;
  }

  /**
   * Returns the component of this handle as a container.
   * 
   * @return the container
   */
  public Container getContainer() {
    try {
      return (Container) getComponent();
    }
    catch (Throwable t) {
      return null;
    }
  }

  /**
   * Method getComponentNoCreate returns the Component without creating it.
   * 
   * @return Component
   */
  public Component getComponentNoCreate() {
    if (handleComponent != null) {
      return handleComponent;
    }
    // A stored non-Component object yields null rather than an exception.
    if (handleObject != null) {
      try {
        return (Component) handleObject;
      }
      catch (Throwable t) {
        return null;
      }
    }
    return null;
  }

  /**
   * Method getExistingComponent returns the Component without creating it.
   * 
   * @return Component
   */
  private Component getExistingComponent() {
    if (handleComponent != null) {
      return handleComponent;
    }
    if (handleObject != null) {
      try {
        return (Component) handleObject;
      }
      catch (Throwable t) {
        return null;
      }
    }
    return null;
  }

  /**
   * Get the internal awt Component of this Handle. If there is none, create one
   * using the class name.
   * 
   * @return the Component underlying the handle
   */
  public Component getComponent() {
    if (handleComponent != null) {
      return handleComponent;
    }
    if (handleObject != null) {
      try {
        return (Component) handleObject;
      }
      catch (Throwable t) {
        return null;
      }
    }
    if (className == null) {
      return null;
    }
    // The new object must be an LComponent: it is told its handle and then its window. If either
    // step throws, the created object may still be returned.
    try {
      if (className != null) {
        handleObject = forName(className).newInstance();
        handleComponent = (Component) handleObject;

        // Point the handle and the LComponent to each other
        ((LComponent) handleComponent).setHandle(this);

        // Tell the LComponent that it is now part of this window
        ((LComponent) handleComponent).setWindow();

      }
    }
    catch (Throwable t) {}
    return handleComponent;
  }

  /**
   * Gets the value from the TermComponent associated with this handle.
   * 
   * @return String the value
   */
  public String getValue() {
    return getTermComponent().getValue();
  }

  /**
   * Get the internal TermComponent of this Handle without creating it.
   * 
   * @return the TermComponent underlying the handle
   */
  public TermComponent getTermComponent() {
    // handleComponent is never created here, so this is null before getComponent. Many delegates
    // in this class then throw a NullPointerException.
    try {
      return (TermComponent) handleComponent;
    }
    catch (Throwable t) {
      return null;
    }
  }

  /**
   * Display or show the GUI object underlying this Handle.
   */
  public void show() {
    try {
      getComponent().setVisible(true);
    }
    catch (Throwable t) {}
  }

  /**
   * Print the current component.
   * 
   * @param c the component
   * 
   * @return true if the component was printed
   */
  public static final boolean print(Component c) {
    if (c == null) {
      return false;
    }
    Frame f = null;
    boolean status = false;
    Component c1 = c;

    // The nearest enclosing Frame is the parent for the print dialog. A temporary Frame is created
    // when there is none and disposed afterwards.
    while (c1 != null) {
      if (c1 instanceof java.awt.Frame) {
        break;
      }
      c1 = c1.getParent();
    }
    f = (Frame) c1;

    boolean newFrame = false;

    if (f == null) {
      // not contained in an existing
      // frame.  So create one.
      f = new Frame();
      newFrame = true;
    }

    try {
      if (f != null) {
        try {
          Toolkit t = c.getToolkit();
          // The properties object is created once and reused, so choices from the print dialog
          // carry over to later jobs.
          if (printProps == null) {
            printProps = new Properties();
          }
          PrintJob job = t.getPrintJob(f, "Print", printProps);

          // A null job means the dialog was cancelled; throwing leaves status false.
          if (job == null) {
            throw (new Exception("Canceled"));
          }

          Graphics page = job.getGraphics();
          Dimension size = c.getSize();
          Dimension pageSize = job.getPageDimension();

          // Centre the component on the page. For example, a page 612 wide with a component 400
          // wide gives an x offset of 106.
          page.translate((pageSize.width - size.width) / 2,
                         (pageSize.height - size.height) / 2);

          page.setClip(0, 0, size.width, size.height);

          if (c instanceof Container) {
            ((Container) c).printComponents(page);
          }
          else {
            c.print(page);
          }
          page.dispose();
          job.end();
          status = true;
        }
        catch (Throwable e) {}
      }
    }
    catch (Exception e) {}

    if (newFrame) {
      try {
        f.dispose();
      }
      catch (Exception ee) {}
    }
    return status;
  }

  /**
   * Print the GUI object underlying this Handle.
   */
  public void print() {
    try {
      Component c = getComponent();

      if (c != null) {
        GuiSystem.print(c);
      }
    }
    catch (Throwable t) {}
  }

  /**
   * Hide the GUI object underlying this Handle.
   */
  public void hide() {
    try {
      // Never creates a component only to hide it.
      Component c = getExistingComponent();
      if (c != null) {
        c.setVisible(false);
      }
    }
    catch (Throwable t) {}
  }

  /**
   * Get the thread associated with this handle
   * 
   * @return the thread
   */
  public Thread getThread() {
    try {
      // The cast throws ClassCastException for non-thread objects, so this returns null only when
      // no object is held.
      return (Thread) handleObject;
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Get the Thread Queue associated with this handle
   * 
   * @return the ThreadQueue
   */
  public ThreadQueue getThreadQueue() {
    try {
      return (ThreadQueue) handleObject;
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Get the Font associated with a Handle number
   * 
   * @param i the handle number
   * @return the associated Font
   */
  public static Font getFont(int i) {
    try {
      return getHandle(i).getFont();
    }
    catch (Throwable t) {
      return null;
    }
  }

  /**
   * Get the Font associated with the Handle
   * 
   * @return the associated Font
   */
  public Font getFont() {
    try {
      Object o = getObject();
      if (o instanceof java.awt.Font) {
        return (java.awt.Font) o;
      }
      // Neither a Font nor a Component, such as a thread queue, yields null.
      if (o instanceof java.awt.Component == false) {
        return null;
      }
      return ((Component) o).getFont();
    }
    catch (Throwable t) {
      return null;
    }
  }

  /**
   * Set the Font associated with the Handle
   * 
   * @param font the font to be assigned
   */
  public void setFont(Font font) {
    try {
      // This may create the component. A font is stored in place of an object only when no
      // component exists and no class name could make one.
      Component c = getComponent();
      if (c != null) {
        c.setFont(font);
      }
      else if (className == null) {
        handleObject = font;
        handleComponent = null;
      }
    }
    catch (Throwable t) {}
  }

  /**
   * Returns the component to a state that enables it to receive and handle keys
   * from the keyboard.
   * 
   * @return the Handle
   */
  public Handle requestFocus() {
    try {
      // Focus is requested first. The cast to Window then fails for ordinary controls, and that is
      // caught, so only windows are brought to the front.
      getComponent().requestFocus();
      ((Window) getComponent()).toFront();
    }
    catch (Throwable e) {}
    return this;
  }

  /**
   * Is this a handle that cannot tab between control objects?
   * 
   * @return true if it is the no tab type
   */
  public boolean isHandleNoTab() {
    return getTermComponent().isHandleNoTab();
  }

  /**
   * Add the listeners to an object.
   */
  public void addListeners() {
    getTermComponent().addListeners();
  }

  /**
   * Remove the listeners from an object.
   */
  public void removeListeners() {
    getTermComponent().removeListeners();
  }

  /**
   * Obtain the semaphore upon which the thread waits for a termination event.
   * 
   * @return the accept semaphore
   */
  public static Semaphore getAcceptSemaphore() {
    return acceptSemaphore;
  }

  /**
   * Signal the semaphore upon which the thread waits for a termination event.
   * 
   * @param signalEvent event that is used to signal the termination semaphore
   */
  public static void signalAccept(AcceptEvent signalEvent) {
    // record the event and release the waiting thread atomically.
    synchronized (acceptSemaphore) {
      // The event is stored and the semaphore released under one lock, so a waiter woken by
      // release sees this event rather than an earlier one.
      setAcceptObject(signalEvent);
      acceptSemaphore.release();
    }
  }

  /**
   * Signal the semaphore upon which the thread waits for a termination event.
   * No AcceptEvent is specified.
   */
  public static void signalAccept() {
    signalAccept(null);
  }

  /**
   * Obtain the object that signalled the termination semaphore.
   * 
   * @return the object
   */
  public static final AcceptEvent getAcceptObject() {
    return acceptObject;
  }

  /**
   * Set the object that signalled the termination semaphore.
   * 
   * @param o the object that signalled the termination semaphore
   */
  public static final void setAcceptObject(AcceptEvent o) {
    acceptObject = o;
  }

  /**
   * Accept will cause this handle to cooperate in the processing of the Accept
   * statement.
   * 
   * @return returns the current AcceptEvent
   */
  public AcceptEvent accept() {
    // -1 is passed as the wait time for an accept without TIMED.
    return accept(-1L);
  }

  /**
   * Accept will cause this handle to cooperate in the processing of the Accept
   * statement. For a TIMED accept, time represents the maximum number of
   * milliseconds the Accept will wait while processing an event.
   * 
   * @param time the time in milliseconds to wait for an event
   * 
   * @return returns the current AcceptEvent
   */
  public AcceptEvent accept(long time) {
    try {
      return ((TermComponent) getComponent()).accept(time);
    }
    catch (Throwable t) {
      return null;
    }
  }

  /**
   * Accept will cause this handle to cooperate in the processing of the Accept
   * statement. This method is the same as the AcceptEvent accept method except
   * that it does not request focus.
   * 
   * @param time the time in milliseconds to wait for an event
   * 
   * @return returns the current AcceptEvent
   */
  public AcceptEvent acceptWithoutRequestingFocus(long time) {
    try {
      return ((TermComponent) getComponent()).acceptWithoutRequestingFocus(time);
    }
    catch (Throwable t) {
      return null;
    }
  }

  /**
   * Method display.
   * 
   * @return this Handle
   */
  public Handle display() {
    return this;
  }

  /**
   * Setup of the default fonts
   */
  static void setupDefaultFonts() {
    String fixedFontName;
    String traditionalFontName;
    String largeFontName;
    String mediumFontName;
    String smallFontName;
    String defaultFontName;

    fixedFontName = RuntimeEnvironment.getGlobalParameter("FIXED-FONT");

    traditionalFontName = RuntimeEnvironment.getGlobalParameter(
        "TRADITIONAL-FONT");

    largeFontName = RuntimeEnvironment.getGlobalParameter("LARGE-FONT");

    mediumFontName = RuntimeEnvironment.getGlobalParameter("MEDIUM-FONT");

    smallFontName = RuntimeEnvironment.getGlobalParameter("SMALL-FONT");

    defaultFontName = RuntimeEnvironment.getGlobalParameter("DEFAULT-FONT");

    // Each unset parameter gets a built-in default. Font.decode accepts the "name-style-size"
    // form, for example "SansSerif-bold-12".
    if (fixedFontName == null) {
      fixedFontName = "Courier-14";
    }
    if (traditionalFontName == null) {
      traditionalFontName = "SansSerif-12";
    }
    if (largeFontName == null) {
      largeFontName = "SansSerif-bold-12";
    }
    if (mediumFontName == null) {
      mediumFontName = "SansSerif-bold-12";
    }
    if (smallFontName == null) {
      smallFontName = "Serif-12";
    }

    // DEFAULT-FONT may name one of the other standard fonts by keyword, ignoring case; any other
    // value is used as a font description. Unset, it falls back to the medium font.
    if (defaultFontName != null) {
      if (defaultFontName.equalsIgnoreCase("FIXED")) {
        defaultFontName = fixedFontName;
      }
      else if (defaultFontName.equalsIgnoreCase("TRADITIONAL")) {
        defaultFontName = traditionalFontName;
      }
      else if (defaultFontName.equalsIgnoreCase("LARGE")) {
        defaultFontName = largeFontName;
      }
      else if (defaultFontName.equalsIgnoreCase("MEDIUM")) {
        defaultFontName = mediumFontName;
      }
      else if (defaultFontName.equalsIgnoreCase("SMALL")) {
        defaultFontName = smallFontName;
      }
    }
    if (defaultFontName == null) {
      defaultFontName = mediumFontName;
    }

    FIXED_FONT = Font.decode(fixedFontName);
    FIXED_FONT_HANDLE = new Handle(FIXED_FONT);
    try {
      // Cell width is the width of '0' and cell height is the point size. If measurement fails,
      // the 8 by 12 defaults stay.
      FontMetrics fm = Utils.getFontMetrics(FIXED_FONT);
      FIXED_FONT_WIDTH = fm.charWidth('0');
      FIXED_FONT_HEIGHT = FIXED_FONT.getSize();
    }
    catch (Exception e) {}

    TRADITIONAL_FONT = Font.decode(traditionalFontName);
    TRADITIONAL_FONT_HANDLE = new Handle(TRADITIONAL_FONT);

    LARGE_FONT = Font.decode(largeFontName);
    LARGE_FONT_HANDLE = new Handle(LARGE_FONT);

    MEDIUM_FONT = Font.decode(mediumFontName);
    MEDIUM_FONT_HANDLE = new Handle(MEDIUM_FONT);

    SMALL_FONT = Font.decode(smallFontName);
    SMALL_FONT_HANDLE = new Handle(SMALL_FONT);

    DEFAULT_FONT = Font.decode(defaultFontName);
    DEFAULT_FONT_HANDLE = new Handle(DEFAULT_FONT);

    // Metrics are measured on one shared off-screen Canvas, so no visible component is needed.
    Component c = getFontComponent();

    FIXED_FONT_METRICS = c.getFontMetrics(FIXED_FONT);

    TRADITIONAL_FONT_METRICS = c.getFontMetrics(TRADITIONAL_FONT);

    DEFAULT_FONT_METRICS = c.getFontMetrics(DEFAULT_FONT);

    LARGE_FONT_METRICS = c.getFontMetrics(LARGE_FONT);

    MEDIUM_FONT_METRICS = c.getFontMetrics(MEDIUM_FONT);

    SMALL_FONT_METRICS = c.getFontMetrics(SMALL_FONT);
  }

  /**
   * Return a handle for the named font, looked up as a system property or
   * else decoded from the name.
   * 
   * @param name the font name
   * 
   * @return a handle holding the font
   */
  public static Handle getFontObject(String name) {
    // Font.getFont treats the name as a system property key. Only when no such property holds a
    // font is the name decoded as a font description.
    Font f = Font.getFont(name);
    if (f == null) {
      f = Font.decode(name);
    }
    return new Handle(f);
  }

  /**
   * Return the font component object.
   * 
   * @return the object
   */
  public static Component getFontComponent() {
    // Created lazily and kept for all metric requests. If creation fails, callers get null and
    // must check for it.
    if (fontComponent == null) {
      try {
        fontComponent = new java.awt.Canvas();
      }
      catch (Throwable ex) {}
    }
    return fontComponent;
  }

  /**
   * Get the font.
   * 
   * @param name the name
   * @param attributes the style attributes
   * @param pointSize the point size
   * 
   * @return the font
   */
  public static java.awt.Font getFont(String name,
                                      int attributes,
                                      int pointSize) {
    Font f = new Font(name, attributes, pointSize);
    Component c = getFontComponent();
    if (c != null) {
      // The metrics are requested for the new font but the result is not kept.
      c.getFontMetrics(f);
    }
    return f;
  }

  /**
   * Decode the Font.
   * 
   * @param name the font description
   * 
   * @return the decoded font
   */
  public static java.awt.Font decodeFont(String name) {
    Font f = Font.decode(name);
    Component c = getFontComponent();
    if (c != null) {
      c.getFontMetrics(f);
    }
    return f;
  }

  /**
   * Standard font handle chosen by the first letter of a keyword.
   * 
   * @param s standard font keyword.
   * 
   * @return the handle of the standard font.
   */
  public static Handle getStandardObject(String s) {
    // Null and empty keywords give the fixed font. Only the first letter counts, ignoring case, so
    // "Large" and "L" are the same. Unknown letters give the default font.
    if (s == null) {
      return FIXED_FONT_HANDLE;
    }

    char c = 'F';
    if (s.length() > 0) {
      c = Character.toUpperCase(s.charAt(0));
    }

    switch (c) {
    case 'D':
      return DEFAULT_FONT_HANDLE;
    case 'F':
      return FIXED_FONT_HANDLE;
    case 'L':
      return LARGE_FONT_HANDLE;
    case 'M':
      return MEDIUM_FONT_HANDLE;
    case 'S':
      return SMALL_FONT_HANDLE;
    case 'T':
      return TRADITIONAL_FONT_HANDLE;
    default:
      return DEFAULT_FONT_HANDLE;
    }
  }

  /**
   * Get the width of the fixed font to use when converting from character cell
   * measurements to pixels.
   * 
   * @return the width in pixels
   */
  public static int getFixedFontWidth() {
    return FIXED_FONT_WIDTH;
  }

  /**
   * Get the height of the fixed font to use when converting from character cell
   * measurements to pixels.
   * 
   * @return the height in pixels
   */
  public static int getFixedFontHeight() {
    return FIXED_FONT_HEIGHT;
  }

}
