package com.welbenex.ecs.exec;

import com.welbenex.ecs.util.Utils;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageObserver;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Instances carry the build context (target container, layout, constraint and rebuild flag). Every
 * builder, mapping table and the event dispatcher is static, so a single set of tables serves all
 * windows built in the process.
 */
class SynkronixGuiImpl implements Cloneable {
  /**
   * One bit per event kind, so several event-name children can be ORed into a single mask per
   * component. handleEvent tests the window, key, mouse, focus and list bits against the matching
   * event id before starting a handler. The scroll and action bits are recorded but never tested
   * there.
   */
  private static final int EVENTME = 0x1;
  private static final int EVENTMX = 0x2;
  private static final int EVENTMM = 0x4;
  private static final int EVENTMG = 0x8;
  private static final int EVENTMD = 0x10;
  private static final int EVENTMU = 0x20;
  private static final int EVENTKP = 0x40;
  private static final int EVENTKR = 0x80;
  private static final int EVENTFG = 0x100;
  private static final int EVENTFL = 0x200;
  private static final int EVENTWX = 0x400;
  private static final int EVENTWE = 0x800;
  private static final int EVENTWI = 0x1000;
  private static final int EVENTWD = 0x2000;
  private static final int EVENTSU = 0x4000;
  private static final int EVENTSD = 0x8000;
  private static final int EVENTSP = 0x10000;
  private static final int EVENTSN = 0x20000;
  private static final int EVENTSA = 0x40000;
  private static final int EVENTLS = 0x80000;
  private static final int EVENTLD = 0x100000;
  private static final int EVENTAE = 0x200000;

  /**
   * Hyphen names that mark the child nodes receiving the two-letter event type code and the event
   * argument string. The builders set these nodes aside instead of building them as widgets.
   */
  public static final String EVENTTYPE = "EVENTTYPE";
  public static final String EVENTARG = "EVENTARG";

  /**
   * A context made here has no container, layout or constraint and has rebuild true. updateInner
   * makes one when it is called with a null context.
   */
  public SynkronixGuiImpl() {}

  /**
   * Maps a component, menu item or checkbox group to the node that declared it. handleEvent uses
   * it to find the node for each event target.
   */
  private static Hashtable<Object, Variable> eventMapper     = new Hashtable<Object, Variable>();
  /**
   * Maps a declaring node to the program whose handler paragraph runs for that node. It is filled
   * only by mapVariableToProgram and is keyed by node, so removeEventTarget does not touch it.
   */
  private static Hashtable<Variable, ICobolInterface> programMapper = new Hashtable<Variable, ICobolInterface>();
  /**
   * Event mask for each registered component, as ORed by the builders from buildEvent results; the
   * value 0 means no event children were declared.
   */
  private static Hashtable<Object, Integer> eventTypeMapper = new Hashtable<Object, Integer>();
  /**
   * Per component, the node that receives the two-letter type code (for example "MD" or "KP")
   * before a handler runs.
   */
  private static Hashtable<Object, Variable> eventTypeVarMapper = new Hashtable<Object, Variable>();
  /**
   * Per component, the node that receives the key or mouse argument string built in handleEvent.
   */
  private static Hashtable<Object, Variable> eventArgVarMapper = new Hashtable<Object, Variable>();

  /**
   * Drops a component from the four component-keyed tables once its node's GUI object is cleared,
   * so handleEvent stops routing events for it. A null argument is ignored.
   */
  private static final void removeEventTarget(Object o) {
    if (o != null) {
      eventMapper.remove(o);
      eventTypeMapper.remove(o);
      eventTypeVarMapper.remove(o);
      eventArgVarMapper.remove(o);
    }
  }

  /**
   * Looks up the declaring node for an event target. Returns null for a null argument or an
   * unregistered target, and handleEvent then reports the event as not handled.
   */
  public static final Variable findEventVariable(Object o) {
    if (o == null) {
      return null;
    } else {
      Object result = eventMapper.get(o);
      return (result != null) ? (Variable) result : null;
    }
  }

  /**
   * A result of 0 means either that the target was never registered or that it was registered
   * without event children. In both cases no mask bit matches.
   */
  public static final int findEventType(Object o) {
    if (o == null) {
      return 0;
    } else {
      Object result = eventTypeMapper.get(o);
      return (result != null) ? ((Integer) result).intValue() : 0;
    }
  }

  /**
   * Returns null for a null or unregistered target, so handleEvent skips writing a type code.
   */
  public static final Variable findEventTypeVar(Object o) {
    if (o == null) {
      return null;
    } else {
      Object result = eventTypeVarMapper.get(o);
      return (result != null) ? (Variable) result : null;
    }
  }

  /**
   * Returns null when the component declared no EVENTARG child, so handleEvent builds no argument
   * string for it.
   */
  public static final Variable findEventArgVar(Object o) {
    if (o == null) {
      return null;
    } else {
      Object result = eventArgVarMapper.get(o);
      return (result != null) ? (Variable) result : null;
    }
  }

  /**
   * Maps each event-name child such as "EVENTMD" to its mask. The group names map to the OR of
   * their members so one child can enable a whole family.
   */
  private static Hashtable<String, Integer> eventByName = new Hashtable<String, Integer>();

  private static void initializeEventByName() {
    eventByName.put("EVENTME", new Integer(EVENTME));
    eventByName.put("EVENTMX", new Integer(EVENTMX));
    eventByName.put("EVENTMM", new Integer(EVENTMM));
    eventByName.put("EVENTMG", new Integer(EVENTMG));
    eventByName.put("EVENTMD", new Integer(EVENTMD));
    eventByName.put("EVENTMU", new Integer(EVENTMU));
    // The mouse group: 0x1 | 0x2 | 0x4 | 0x8 | 0x10 | 0x20 = 0x3F.
    eventByName.put("EVENTM",
      new Integer(
         EVENTME |
         EVENTMX |
         EVENTMM |
         EVENTMG |
         EVENTMD |
         EVENTMU
         ));
    eventByName.put("EVENTKP", new Integer(EVENTKP));
    eventByName.put("EVENTKR", new Integer(EVENTKR));
    // The key group: 0x40 | 0x80 = 0xC0.
    eventByName.put("EVENTK",
      new Integer(
         EVENTKP |
         EVENTKR
         ));
    eventByName.put("EVENTFG", new Integer(EVENTFG));
    eventByName.put("EVENTFL", new Integer(EVENTFL));
    // The focus group: 0x100 | 0x200 = 0x300.
    eventByName.put("EVENTF", 
      new Integer(
         EVENTFG |
         EVENTFL
         ));
    eventByName.put("EVENTWX", new Integer(EVENTWX));
    eventByName.put("EVENTWE", new Integer(EVENTWE));
    eventByName.put("EVENTWI", new Integer(EVENTWI));
    eventByName.put("EVENTWD", new Integer(EVENTWD));
    // The window group: 0x400 | 0x800 | 0x1000 | 0x2000 = 0x3C00.
    eventByName.put("EVENTW",
      new Integer(
         EVENTWX |
         EVENTWE |
         EVENTWI |
         EVENTWD
         ));
    eventByName.put("EVENTSU", new Integer(EVENTSU));
    eventByName.put("EVENTSD", new Integer(EVENTSD));
    eventByName.put("EVENTSP", new Integer(EVENTSP));
    eventByName.put("EVENTSN", new Integer(EVENTSN));
    eventByName.put("EVENTSA", new Integer(EVENTSA));
    // The scroll group: 0x4000 through 0x40000 ORed = 0x7C000.
    eventByName.put("EVENTS", 
      new Integer(
         EVENTSU |
         EVENTSD |
         EVENTSP |
         EVENTSN |
         EVENTSA
         ));
    eventByName.put("EVENTLS", new Integer(EVENTLS));
    eventByName.put("EVENTLD", new Integer(EVENTLD));
    // The list group: 0x80000 | 0x100000 = 0x180000.
    eventByName.put("EVENTL", 
      new Integer(
         EVENTLS |
         EVENTLD
         ));
    eventByName.put("EVENTAE", new Integer(EVENTAE));
    // The action group has a single member, so EVENTA and EVENTAE give the same mask.
    eventByName.put("EVENTA",  new Integer(EVENTAE));
  }

  static { initializeEventByName(); }

  /**
   * Applies a run of property nodes, starting at node and following siblings, to component t. It
   * returns the first sibling whose name it does not recognise, or null at the end of the list.
   * Builders then offer that node to buildEvent and call back in after each event child, so
   * properties may be interleaved with event names. The X/Y and WIDTH/HEIGHT pairs start at -1 on
   * every call, so both members of a pair must fall in the same uninterrupted run for the location
   * or size to be set.
   */
  public static final Variable buildComponentProperties(Component t, Variable node) {
      int x = -1;
      int y = -1;
      int width = -1;
      int height = -1;

      while (node != null) {
        String hyphen = node.getHyphenName();

        // Both color properties share one parser; stringParam remembers which one was seen,
        // because hyphen is reused for the child names.
        if (hyphen.equals("FOREGROUND") || hyphen.equals("BACKGROUND")) {
          String stringParam = hyphen;
          Variable temp = node.getChild();
          int red = -1;
          int green = -1;
          int blue = -1;
          float hue = (float) -1.0;
          float saturation = (float) -1.0;
          float brightness = (float) -1.0;

          while (temp != null) {
            // Child names are uppercased and may carry an AWT prefix, so "awtRed" and "RED" both
            // set the red component.
            hyphen = temp.getName().toUpperCase();

            if (hyphen.startsWith("AWT")) {
              hyphen = hyphen.substring(3);
            }

            if (hyphen.equals("RED")) {
              red = temp.toInt();
            } else if (hyphen.equals("GREEN")) {
              green = temp.toInt();
            } else if (hyphen.equals("BLUE")) {
              blue = temp.toInt();
            } else if (hyphen.equals("HUE")) {
              hue = temp.toFloat();
            } else if (hyphen.equals("SATURATION")) {
              saturation = temp.toFloat();
            } else if (hyphen.equals("BRIGHTNESS")) {
              brightness = temp.toFloat();
            }

            temp = temp.getSibling();
          }

          Color setColor = null;

          // A RED child selects the RGB form; otherwise a HUE child selects HSB; otherwise the
          // node's own trimmed, uppercased text is looked up in ColorProvider, with gray when no
          // color comes back.
          if (red >= 0) {
            setColor = new Color(red, green, blue);
          } else if (hue >= 0.0) {
            setColor = Color.getHSBColor(hue, saturation, brightness);
          } else {
            String parm = node.toString().trim().toUpperCase();
            setColor = ColorProvider.getColor(parm);

            if (setColor == null) {
              setColor = Color.gray;
            }
          }

          // The Color is stored on the node so that the bean paths in update and bean can hand it
          // to a setter that takes an object argument.
          node.setGuiObject(setColor);

          if (stringParam.equals("FOREGROUND")) {
            t.setForeground(setColor);
          } else {
            t.setBackground(setColor);
          }
        } else if (hyphen.equals("FONT")) {
          // The family name comes from the node's own text and the default size is 12 points.
          // ITALIC, BOLD and letters in a STYLE child add style bits, and SIZE replaces the point
          // size.
          String familyName = node.toString().trim();
          Variable temp = node.getChild();
          int point = 12;    // default point size 12
          int weight = Font.PLAIN;
          Font setFont = null;
          int fontMetric = -1;
          FontMetrics fm = null;

          while (temp != null) {
            hyphen = temp.getHyphenName();

            if (hyphen.equals("ITALIC")) {
              weight |= Font.ITALIC;
            } else if (hyphen.equals("BOLD")) {
              weight |= Font.BOLD;
            } else if (hyphen.equals("SIZE")) {
              point = temp.toInt();
            } else if (hyphen.equals("STYLE")) {
              // The STYLE letters are read from the STYLE child's own text.
              String stringParam = temp.toString().toUpperCase();

              if (stringParam.indexOf('I') >= 0)
                weight |= Font.ITALIC;

              if (stringParam.indexOf('B') >= 0)
                weight |= Font.BOLD;

              stringParam = null;
            }

            // A metric child gets the measured value written into it with move; the codes 1 to 7
            // pick which FontMetrics value is used.
            if (hyphen.equals("LEADING")) {
              fontMetric = 1;
            } else if (hyphen.equals("ASCENT")) {
              fontMetric = 2;
            } else if (hyphen.equals("MAXASCENT")) {
              fontMetric = 3;
            } else if (hyphen.equals("DESCENT")) {
              fontMetric = 4;
            } else if (hyphen.equals("MAXDESCENT")) {
              fontMetric = 5;
            } else if (hyphen.equals("HEIGHT")) {
              fontMetric = 6;
            } else if (hyphen.equals("MAXADVANCE")) {
              fontMetric = 7;
            }

            // The font and its metrics are built once, at the first metric child, from the style
            // and size seen so far. setFont is then not rebuilt, so for children SIZE 14, HEIGHT,
            // BOLD the applied font is plain 14 point. Style and size children must come before
            // any metric child.
            if (fontMetric >= 0 && fm == null) {
              setFont = new Font(familyName, weight, point);
              fm = Utils.getFontMetrics(setFont);
            }

            switch (fontMetric) {
              case 1:
                temp.move(fm.getLeading());

                break;

              case 2:
                temp.move(fm.getAscent());

                break;

              case 3:
                temp.move(fm.getMaxAscent());

                break;

              case 4:
                temp.move(fm.getDescent());

                break;

              case 5:
                temp.move(fm.getMaxDescent());

                break;

              case 6:
                temp.move(fm.getHeight());

                break;

              case 7:
                temp.move(fm.getMaxAdvance());

                break;
            }

            // Resetting the code stops the next child from being measured unless it is also a
            // metric name.
            fontMetric = -1;
            temp = temp.getSibling();
          }

          // With no metric children the font is built here, after every style and size child has
          // been read.
          if (setFont == null) {
            setFont = new Font(familyName, weight, point);
          }

          t.setFont(setFont);
          // Like the colors, the Font is stored on the node for later bean setters.
          node.setGuiObject(setFont);
        } else if (hyphen.equals("CURSOR")) {
          try {
            // Cursor codes are read only from a two-character, non-numeric node. Any error while
            // reading or applying the code is swallowed.
            if (node.length() == 2 && !(node instanceof Numeric)) {
              // The code is trimmed after taking two characters, so "N " gives the single-letter
              // north form. An unlisted code leaves setCursor null, and that null is passed on.
              String parm = node.toString().toUpperCase().substring(0, 2).trim();
              Cursor setCursor = null;

              if (parm.equals("DE")) {
                setCursor = new Cursor(Cursor.DEFAULT_CURSOR);
              } else if (parm.equals("CR")) {
                setCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
              } else if (parm.equals("TE")) {
                setCursor = new Cursor(Cursor.TEXT_CURSOR);
              } else if (parm.equals("WA")) {
                setCursor = new Cursor(Cursor.WAIT_CURSOR);
              } else if (parm.equals("HA")) {
                setCursor = new Cursor(Cursor.HAND_CURSOR);
              } else if (parm.equals("MO")) {
                setCursor = new Cursor(Cursor.MOVE_CURSOR);
              } else if (parm.equals("N") || parm.equals("NO")) { 
                setCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
              } else if (parm.equals("S") || parm.equals("SO")) { 
                setCursor = new Cursor(Cursor.S_RESIZE_CURSOR);
              } else if (parm.equals("E") || parm.equals("EA")) { 
                setCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
              } else if (parm.equals("W") || parm.equals("WE")) { 
                setCursor = new Cursor(Cursor.W_RESIZE_CURSOR);
              } else if (parm.equals("NE")) { 
                setCursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
              } else if (parm.equals("NW")) { 
                setCursor = new Cursor(Cursor.NW_RESIZE_CURSOR);
              } else if (parm.equals("SE")) { 
                setCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
              } else if (parm.equals("SW")) { 
                setCursor = new Cursor(Cursor.SW_RESIZE_CURSOR);
              }

              t.setCursor(setCursor);
              node.setGuiObject(setCursor);
            }
          } catch (Throwable ie) {}
        } else if (hyphen.equals("X")) {
          // The location is set only once both coordinates have been read as non-negative numbers
          // in this run. For X 10 then Y 20, nothing happens at X, and setLocation(10, 20) runs at
          // Y.
          if (node instanceof Numeric) {
            x = node.toInt();

            if (y >= 0 && x >= 0) {
              try {
                // A failing call is retried once, and a second failure is ignored.
                t.setLocation(x, y);
              } catch (Throwable ie) {
                try {
                  t.setLocation(x, y);
                } catch (Throwable ie1) {}
              }
            }
          }
        } else if (hyphen.equals("Y")) {
          // Same rule as X: setLocation runs here only if a non-negative X came earlier in the
          // same run.
          if (node instanceof Numeric) {
            y = node.toInt();

            if (x >= 0 && y >= 0) {
              try {
                t.setLocation(x, y);
              } catch (Throwable ie) {
                try {
                  t.setLocation(x, y);
                } catch (Throwable ie1) {}
              }
            }
          }
        } else if (hyphen.equals("WIDTH")) {
          // Size follows the same pairing rule as location: WIDTH 200 then HEIGHT 100 calls
          // setSize(200, 100) when HEIGHT is read.
          if (node instanceof Numeric) {
            width = node.toInt();

            if (height >= 0 && width >= 0) {
              try {
                t.setSize(width, height);
              } catch (Throwable ie) {
                try {
                  t.setSize(width, height);
                } catch (Throwable ie1) {}
              }
            }
          }
        } else if (hyphen.equals("HEIGHT")) {
          if (node instanceof Numeric) {
            height = node.toInt();

            if (height >= 0 && width >= 0) {
              try {
                t.setSize(width, height);
              } catch (Throwable ie) {
                try {
                  t.setSize(width, height);
                } catch (Throwable ie1) {}
              }
            }
          }
        } else if (hyphen.equals("VISIBLE")) {
          // Only one-character nodes are read as a flag, through toBoolean; longer nodes are
          // skipped without error.
          if (node.length() == 1) {
            try {
              t.setVisible(node.toBoolean());
            } catch (Throwable ie) {
              try {
                t.setVisible(node.toBoolean());
              } catch (Throwable ie1) {}
            }
          }
        } else if (hyphen.equals("ENABLED")) {
          // Same one-character rule as VISIBLE.
          if (node.length() == 1) {
            try {
              t.setEnabled(node.toBoolean());
            } catch (Throwable ie) {
              try {
                t.setEnabled(node.toBoolean());
              } catch (Throwable ie1) {}
            }
          }
        } else if (hyphen.equals("NAME")) {
          // The trimmed node text becomes the component name; for an ImageComponent this triggers
          // an image load, because that class overrides setName.
          try {
            t.setName(node.toString().trim());
          } catch (Throwable ie) {}
        } else {
          // The first unrecognised name ends the run, and that node is returned to the caller
          // unconsumed.
          break;
        }

        node = node.getSibling();
      }

      return node;
  }

  /**
   * Returns the mask for an event-name node, or -1 for null and for any other name. The builders'
   * inner loops rely on -1 to stop; for example "EVENTK" gives 0xC0, and "BUTTON" gives -1.
   */
  public static final int buildEvent(Variable node) {
    if (node == null) {
      return -1;
    }

    String hyphen = node.getHyphenName();
    Integer result = eventByName.get(hyphen);

    return (result != null) ? result.intValue() : -1;
  }

  /**
   * Registers a component for event routing. The node, type node and argument node are stored only
   * when non-null, so re-registering with nulls keeps earlier entries. The mask is always
   * overwritten, even with 0. A null component is ignored.
   */
  public static final void mapEventVariable(Object o, Variable v, int e,
                                            Variable t, Variable a) {
    if (o != null) {
      if (v != null) {
        eventMapper.put(o, v);
      }

      eventTypeMapper.put(o, e);

      if (t != null) {
        eventTypeVarMapper.put(o, t);
      }

      if (a != null) {
        eventArgVarMapper.put(o, a);
      }
    }
  }

  /**
   * Registers with mask 0 and no type or argument nodes; used for menu items and checkbox groups,
   * whose action events run a handler without a mask bit.
   */
  public static final void mapEventVariable(Object o, Variable v) {
    mapEventVariable(o, v, 0, null, null);
  }

  /**
   * Binds a node to the program that runs its handler paragraphs. A null node or program leaves
   * the table unchanged.
   */
  public static final void mapVariableToProgram(Variable v, ICobolInterface i) {
    if (v != null && i != null) {
      programMapper.put(v, i);
    }
  }

  /**
   * Returns null when the node has no bound program; startThread then returns at once, so the
   * event still counts as handled but nothing runs.
   */
  public static final ICobolInterface findVariableProgram(Variable v) {
    Object result = programMapper.get(v);
    ICobolInterface retVal = null;

    if (result != null) {
      retVal = (ICobolInterface) result;
    }

    return retVal;
  }

  /**
   * Zero-pads a value to exactly four characters by keeping the last four of "0000" plus the
   * number. For example, 42 becomes "000042" and then "0042"; 12345 becomes "2345".
   */
  public static final String format(int i, int s) {
    String retVal = "";

    if (i < 0) {
      retVal = "-0000" + -i;
    } else {
      retVal = "0000" + i;
    }

    retVal = retVal.substring(retVal.length() - 4);

    return retVal;
  }

  /**
   * Runs a handler paragraph on a fresh program instance rather than the registered one. The order
   * is: create the instance, derive a thread context from the registered program's public _context
   * field, call setup on the new instance, move the event state across, set the entry paragraph,
   * then start the context's thread queue. Every exception is swallowed, so a failed start is
   * silent.
   */
  private static void startThread(ICobolInterface program, int entryParagraph) {
    if (program == null) {
      return;
    }

    try {
      Class<? extends ICobolInterface> c = program.getClass();
      // The program class must have a public no-argument constructor; otherwise the instantiation
      // exceptions below end the call.
      Object instance = c.newInstance();

      try {
        Field _contextField = c.getField("_context");
        // The context is read from the registered program object, not from the new instance, so
        // the thread starts from the state of the program that owns the GUI.
        Context _context = (Context) _contextField.get(program);
        // With no existing context, the Context constructor is given the null value; otherwise the
        // existing context creates the derived one from itself.
        Context _threadContext = (_context == null)
          ? new Context(_context)
          : _context.create(_context);

        _threadContext.defaultThread();

        Method setupMethod = c.getMethod("setup", new Class[] { Context.class });

        // setup must run before moveEvent and setEntryParagraph, so the new instance is
        // initialised with the thread context before the event state and start paragraph are
        // placed in it.
        setupMethod.invoke(instance, new Object[] { _threadContext });
        _threadContext.moveEvent(_context);
        _threadContext.setEntryParagraph(entryParagraph);
        _threadContext.getAssociatedThreadQueue().start();
      } catch (UnwindException _unwindException) {
      } catch (Exception ie) {
      }
    } catch (InstantiationException ie) {
    } catch (IllegalAccessException iae) {
    }
  }

  /**
   * Central dispatcher called by FrameComponent and AppletComponent before their own handling. It
   * returns false when the target is not registered, which lets the component's default handling
   * run. It returns true when it copied a value or started a handler, and the caller then skips
   * its own dispatch.
   */
  public static final boolean handleEvent(Event evt) {
    Variable v = findEventVariable(evt.target);

    if (v != null) {
      String type = null;
      String param = null;
      boolean retVal = false;
      // types and eventTypeInt both hold the registered mask; the list cases test the first, and
      // every other case tests the second.
      int types = findEventType(evt.target);
      Variable eventType = findEventTypeVar(evt.target);
      Variable eventArg = findEventArgVar(evt.target);
      int eventTypeInt = findEventType(evt.target);
      ICobolInterface program = findVariableProgram(v);
      // A handler value of 0 means no paragraph is set; most cases start a thread only when it is
      // non-zero and the matching mask bit is set.
      int handler = v.getEventHandler();

      switch (evt.id) {
        // Window cases store the two-letter code even when no handler runs. The target here is the
        // FrameComponent, because its WindowListener methods build these events with itself as
        // target.
        case Event.WINDOW_DESTROY:
          type = "WX";

          if (eventType != null) {
            eventType.move(type);
          }

          if (handler != 0 && (eventTypeInt & EVENTWX) != 0) {
            startThread(program, handler);
            retVal = true;
          }

          break;

        case Event.WINDOW_EXPOSE:
          type = "WE";

          if (eventType != null) {
            eventType.move(type);
          }

          if (handler != 0 && (eventTypeInt & EVENTWE) != 0) {
            startThread(program, handler);
            retVal = true;
          }

          break;

        case Event.WINDOW_ICONIFY:
          type = "WI";

          if (eventType != null) {
            eventType.move(type);
          }

          if (handler != 0 && (eventTypeInt & EVENTWI) != 0) {
            startThread(program, handler);
            retVal = true;
          }

          break;

        case Event.WINDOW_DEICONIFY:
          type = "WD";

          if (eventType != null) {
            eventType.move(type);
          }

          if (handler != 0 && (eventTypeInt & EVENTWD) != 0) {
            startThread(program, handler);
            retVal = true;
          }

          break;

        case Event.KEY_ACTION:
        // Press and action keys set "KP" and fall through; release keys enter below with type
        // still null and get "KR".
        case Event.KEY_PRESS:
          type = "KP";

        case Event.KEY_ACTION_RELEASE:
        case Event.KEY_RELEASE:
          if (type == null) {
            type = "KR";
          }

          // The argument and type nodes are written only when a handler exists, unlike the window
          // cases.
          if (handler != 0) {
            boolean kshift = (evt.modifiers & Event.SHIFT_MASK) != 0;
            boolean kalt   = (evt.modifiers & Event.ALT_MASK) != 0;
            boolean kctrl  = (evt.modifiers & Event.CTRL_MASK) != 0;
            boolean kmeta  = (evt.modifiers & Event.META_MASK) != 0;

            // The argument is a two-character key code followed by four flag columns for Alt,
            // Ctrl, Meta and Shift, each a letter or a space. Ctrl+Shift+F1 gives "F! C S", and a
            // plain 'a' gives "a" followed by five spaces.
            if (eventArg != null) {
              switch (evt.key) {
                case Event.DOWN:
                  param = "CD";

                  break;

                case Event.UP:
                  param = "CU";

                  break;

                case Event.RIGHT:
                  param = "CR";

                  break;

                case Event.LEFT:
                  param = "CL";

                  break;

                case Event.BACK_SPACE:
                  param = "BS";

                  break;

                case Event.TAB:
                  param = "TB";

                  break;

                case Event.DELETE:
                  param = "DL";

                  break;

                case Event.ESCAPE:
                  param = "ES";

                  break;

                case Event.PGUP:
                  param = "PU";

                  break;

                case Event.PRINT_SCREEN:
                  param = "PS";

                  break;

                case Event.END:
                  param = "EN";

                  break;

                case Event.INSERT:
                  param = "IN";

                  break;

                case Event.PGDN:
                  param = "PD";

                  break;

                case Event.HOME:
                  param = "HM";

                  break;

                case Event.NUM_LOCK:
                  param = "NL";

                  break;

                case Event.SCROLL_LOCK:
                  param = "SL";

                  break;

                case Event.CAPS_LOCK:
                  param = "CL";

                  break;

                case Event.PAUSE:
                  param = "PA";

                  break;

                case Event.ENTER:
                  param = "EN";

                  break;

                case Event.F1:

                  // Shift turns F1 to F9 into the shifted digit-row symbols "F!" to "F(".
                  if (kshift) {
                    param = "F!";
                  } else {
                    param = "F1";
                  }

                  break;

                case Event.F2:

                  if (kshift) {
                    param = "F@";
                  } else {
                    param = "F2";
                  }

                  break;

                case Event.F3:

                  if (kshift) {
                    param = "F#";
                  } else {
                    param = "F3";
                  }

                  break;

                case Event.F4:

                  if (kshift) {
                    param = "F$";
                  } else {
                    param = "F4";
                  }

                  break;

                case Event.F5:

                  if (kshift) {
                    param = "F%";
                  } else {
                    param = "F5";
                  }

                  break;

                case Event.F6:

                  if (kshift) {
                    param = "F^";
                  } else {
                    param = "F6";
                  }

                  break;

                case Event.F7:

                  if (kshift) {
                    param = "F&";
                  } else {
                    param = "F7";
                  }

                  break;

                case Event.F8:

                  if (kshift) {
                    param = "F*";
                  } else {
                    param = "F8";
                  }

                  break;

                case Event.F9:

                  if (kshift) {
                    param = "F(";
                  } else {
                    param = "F9";
                  }

                  break;

                case Event.F10:

                  if (kshift) {
                    param = "F)";
                  } else {
                    // F10 uses "0", and F11 and F12 use "-" and "=", so each code stays two
                    // characters; with Shift these become ")", "_" and "+".
                    param = "F0";
                  }

                  break;

                case Event.F11:

                  if (kshift) {
                    param = "F_";
                  } else {
                    param = "F-";
                  }

                  break;

                case Event.F12:

                  if (kshift) {
                    param = "F+";
                  } else {
                    param = "F=";
                  }

                  break;

                default:
                  // Any other key is its character plus a space, keeping the code two characters
                  // wide.
                  param = ((char) evt.key) + " ";

                  break;
              }

              if (kalt) {
                param += "A";
              } else {
                param += " ";
              }

              if (kctrl) {
                param += "C";
              } else {
                param += " ";
              }

              if (kmeta) {
                param += "M";
              } else {
                param += " ";
              }

              if (kshift) {
                param += "S";
              } else {
                param += " ";
              }

              eventArg.move(param);
            }

            if (eventType != null) {
              eventType.move(type);
            }

            // Only the bit for the actual direction starts the handler; a component declaring only
            // EVENTKR still gets the type and argument written on a press, but no thread starts.
            if ((eventTypeInt & EVENTKP) != 0 &&
                (evt.id == Event.KEY_PRESS || evt.id == Event.KEY_ACTION)) {
              startThread(program, handler);
              retVal = true;
            } else if ((eventTypeInt & EVENTKR) != 0 &&
                       (evt.id == Event.KEY_RELEASE || evt.id == Event.KEY_ACTION_RELEASE)) {
              startThread(program, handler);
              retVal = true;
            }
          }

          break;

        // The mouse cases fall through in sequence, and each sets the type only if an earlier case
        // did not, so every id gets its own code.
        case Event.MOUSE_ENTER:
          type = "ME";

        case Event.MOUSE_EXIT:
          if (type == null) {
            type = "MX";
          }

        case Event.MOUSE_MOVE:
          if (type == null) {
            type = "MM";
          }

        case Event.MOUSE_DRAG:
          if (type == null) {
            type = "MG";
          }

        case Event.MOUSE_DOWN:
          if (type == null) {
            type = "MD";
          }

        case Event.MOUSE_UP:
          if (type == null) {
            type = "MU";
          }

          if (handler != 0) {
            if (eventArg != null) {
              // The argument is the click count, then "M" for Alt or a space, "R" for Meta or a
              // space, then x and y as four digits each. One click at (12, 345) gives "1
              // 00120345".
              param = evt.clickCount + "";

              if ((evt.modifiers & Event.ALT_MASK) != 0) {
                param += "M";
              } else {
                param += " ";
              }

              if ((evt.modifiers & Event.META_MASK) != 0) {
                param += "R";
              } else {
                param += " ";
              }

              param += format(evt.x, 4);
              param += format(evt.y, 4);

              eventArg.move(param);
            }

            if (eventType != null) {
              eventType.move(type);
            }

            // Exactly one branch can match, because each pairs a mask bit with its own event id.
            if ((eventTypeInt & EVENTME) != 0 &&
                evt.id == Event.MOUSE_ENTER) {
              startThread(program, handler);
              retVal = true;
            } else if ((eventTypeInt & EVENTMX) != 0 &&
                       evt.id == Event.MOUSE_EXIT) {
              startThread(program, handler);
              retVal = true;
            } else if ((eventTypeInt & EVENTMM) != 0 &&
                       evt.id == Event.MOUSE_MOVE) {
              startThread(program, handler);
              retVal = true;
            } else if ((eventTypeInt & EVENTMG) != 0 &&
                       evt.id == Event.MOUSE_DRAG) {
              startThread(program, handler);
              retVal = true;
            } else if ((eventTypeInt & EVENTMD) != 0 &&
                       evt.id == Event.MOUSE_DOWN) {
              startThread(program, handler);
              retVal = true;
            } else if ((eventTypeInt & EVENTMU) != 0 &&
                       evt.id == Event.MOUSE_UP) {
              startThread(program, handler);
              retVal = true;
            }
          }

          break;

        // Scroll cases also fall through to set one code. The node receives the scrollbar's
        // current value, and the handler runs whenever one is set, because the scroll mask bits
        // are not tested.
        case Event.SCROLL_LINE_UP:
          type = "SU";

        case Event.SCROLL_LINE_DOWN:
          if (type == null) {
            type = "SD";
          }

        case Event.SCROLL_PAGE_UP:
          if (type == null) {
            type = "SP";
          }

        case Event.SCROLL_PAGE_DOWN:
          if (type == null) {
            type = "SN";
          }

        case Event.SCROLL_ABSOLUTE:
          if (type == null) {
            type = "SA";
          }

          if (eventType != null) {
            eventType.move(type);
          }

          // The cast assumes scroll events come only from a Scrollbar target.
          v.move(((Scrollbar) evt.target).getValue());

          if (handler != 0) {
            startThread(program, handler);
            retVal = true;
          }

          break;

        // evt.arg holds the zero-based index of the selected row, and the node gets the one-based
        // position: index 2 is stored as 3. The event is reported handled even without a handler.
        case Event.LIST_SELECT:
          type = "LS";

          if (eventType != null) {
            eventType.move(type);
          }

          if (evt.target instanceof List) {
            Integer index = (Integer) evt.arg;
            int position = index.intValue() + 1;

            v.move(position);
            retVal = true;
          }

          if (handler != 0 && (types & EVENTLS) != 0) {
            startThread(program, handler);
            retVal = true;
          }

          break;

        // This case is entered directly, so type is always null here and becomes "LD"; deselect
        // does not change the node's value.
        case Event.LIST_DESELECT:
          if (type == null) {
            type = "LD";
          }

          if (eventType != null) {
            eventType.move(type);
          }

          if (handler != 0 && (types & EVENTLD) != 0) {
            startThread(program, handler);
            retVal = true;
          }

          break;

        case Event.GOT_FOCUS:
          type = "FG";

          // A mapped text field selects all its text on focus so typing replaces it; this happens
          // whether or not a handler exists.
          if (evt.target instanceof TextFieldComponent) {
            ((TextFieldComponent) evt.target).selectAll();

            retVal = true;
          }
          // With a handler, the event is reported handled even when the FG bit is clear and no
          // thread starts.
          if (handler != 0) {
            if (eventType != null) {
              eventType.move(type);
            }

            if ((eventTypeInt & EVENTFG) != 0) {
              startThread(program, handler);
            }

            retVal = true;
          }

          break;

        case Event.LOST_FOCUS:
          type = "FL";

          if (eventType != null) {
            eventType.move(type);
          }

          // On focus loss the field text is moved into the node and then written back from the
          // node, so the field shows the text as the node stores it.
          if (evt.target instanceof TextFieldComponent) {
            v.move(((TextFieldComponent) evt.target).getText());
            ((TextFieldComponent) evt.target).setText(v.toString());
            ((TextFieldComponent) evt.target).setVisible(true);

            retVal = true;
          }

          if (evt.target instanceof TextArea) {
            v.move(((TextArea) evt.target).getText());
            ((TextArea) evt.target).setText(v.toString());
            ((TextArea) evt.target).setVisible(true);

            retVal = true;
          }

          if (handler != 0 && (eventTypeInt & EVENTFL) != 0) {
            startThread(program, handler);
            retVal = true;
          }

          break;

        // Action events copy the widget's value into the node before the handler runs. The handler
        // starts whenever one is set, because the A bit is not tested.
        case Event.ACTION_EVENT:
          type = "AE";

          if (eventType != null) {
            eventType.move(type);
          }

          if (evt.target instanceof TextFieldComponent) {
            v.move(((TextFieldComponent) evt.target).getText());
            ((TextFieldComponent) evt.target).setText(v.toString());
            ((TextFieldComponent) evt.target).setVisible(true);

            retVal = true;
          }

          if (evt.target instanceof TextArea) {
            v.move(((TextArea) evt.target).getText());
            ((TextArea) evt.target).setText(v.toString());
            ((TextArea) evt.target).setVisible(true);

            retVal = true;
          }

          if (evt.target instanceof Choice) {
            String text = (String) evt.arg;
            Choice tempc = (Choice) evt.target;

            // Searches the items for the one that is the same String object as evt.arg and stores
            // its one-based position.
            for (int i =0; i < tempc.getItemCount(); i++) {
              if (tempc.getItem(i) == text) {
                v.move(i + 1);
              }
            }

            retVal = true;
          }

          if (evt.target instanceof List) {
            String text = (String) evt.arg;
            List templ = (List) evt.target;

            for (int i =0; i < templ.getItemCount(); i++) {
              if (templ.getItem(i) == text) {
                v.move(i + 1);
              }
            }

            retVal = true;
          }

          // A checkbox moves its boolean state into the node.
          if (evt.target instanceof Checkbox) {
            v.move(((Checkbox) evt.target).getState());
            retVal = true;
          }

          if (handler != 0) {
            startThread(program, handler);
            retVal = true;
          }

          break;
      }

      return retVal;
    }

    return false;
  }

  /**
   * The build context. The four container fields choose where getContainer adds children;
   * layoutContext and constraint drive add; cgContext holds the group made for a CHECKBOXGROUP
   * node.
   */
  private CheckboxGroup cgContext   = null;
  private FrameComponent frameContext = null;
  private Panel panelContext   = null;
  private Container beanContext     = null;
  private Window windowContext  = null;
  private LayoutManager layoutContext = null;
  private String constraint         = null;
  /**
   * True only on a context made by the constructor; clones start false and updateInner clears it
   * after each sibling. Builders skip a node whose component already exists unless this is true,
   * so only the first node handled with a fresh context is refreshed.
   */
  public  boolean rebuild           = true;

  @Override
  public final String toString() {
    // Reports only the rebuild flag.
    return "rebuild="+rebuild;
  }

  @Override
  public final Object clone() {
    // A shallow copy: the clone shares the container, layout and group objects, so setting a field
    // on the clone does not affect this context. rebuild is forced false so nested builders leave
    // existing components alone.
    SynkronixGuiImpl result = new SynkronixGuiImpl();

    result.cgContext = cgContext;
    result.frameContext = frameContext;
    result.panelContext = panelContext;
    result.beanContext = beanContext;
    result.layoutContext = layoutContext;
    result.windowContext = windowContext;
    result.constraint = constraint;
    result.rebuild = false;
    return result;
  }

  public final SynkronixGuiImpl guiclone() {
    // Typed shortcut for clone, used wherever a nested container or layout needs its own context.
    return (SynkronixGuiImpl)clone();
  }

  /**
   * Picks the add target by fixed priority: bean, then panel, then window, then frame. A PANEL
   * inside a FRAME therefore receives its children even though the clone still holds the frame.
   * Returns null when none is set.
   */
  public final Container getContainer() {
    Container retVal = null;

    if (beanContext != null) {
      retVal = beanContext;
    } else if (panelContext != null) {
      retVal = panelContext;
    } else if (windowContext != null) {
      retVal = windowContext;
    } else if (frameContext != null) {
      retVal = frameContext;
    }

    return retVal;
  }

  /**
   * Walks from v up through its parents to the first node whose GUI object is a Container. Layout
   * nodes store their LayoutManager on themselves first, so for a FLOW node under a PANEL the
   * search passes the FLOW node and returns the Panel.
   */
  public final Container getContainer(Variable v) {
    Variable current = v;
    Container retVal = null;

    while (current != null) {
      Object o = current.getGuiObject();

      if (o != null && o instanceof Container) {
        retVal = (Container) o;
        break;
      }

      current = current.getParent();
    }

    return retVal;
  }

  /**
   * Reads two characters at n as a two-digit number, taking each as its code minus that of '0'.
   * "12" gives 12; any result below 0 becomes 0 and any above 99 becomes 99.
   */
  private final int extract(String s, int n) {
    char ch1 = s.charAt(n);
    char ch2 = s.charAt(n + 1);

    int i1 = ch1 - 48;
    int i2 = ch2 - 48;
    int nn = i1 * 10 + i2;

    if (nn < 0) {
      nn = 0;
    }

    if (nn > 99) {
      nn = 99;
    }

    return nn;
  }

  /**
   * Adds c to the container chosen by newcontext, using its layout and constraint. The builders
   * always call context.add(target, context), so the receiver and the argument are the same
   * context.
   */
  public final void add(Component c, SynkronixGuiImpl newcontext) {
    String constraint = newcontext.constraint;
    int cl = 0;

    if (constraint != null) {
      cl = constraint.length();
    }

    // A one-letter constraint with a BorderLayout picks the region N, S, E or W; any other letter,
    // including C, places the component in the center.
    if (cl == 1 && (newcontext.layoutContext instanceof BorderLayout)) {
      constraint = constraint.toUpperCase();

      char ch1 = constraint.charAt(0);

      switch(ch1) {
        case 'N':
          newcontext.getContainer().add("North", c);

          break;

        case 'S':
          newcontext.getContainer().add("South", c);

          break;

        case 'E':
          newcontext.getContainer().add("East", c);

          break;

        case 'W':
          newcontext.getContainer().add("West", c);

          break;

        default:
        case 'C':
          newcontext.getContainer().add("Center", c);

          break;
      }
    } else if (cl >= 4 && (newcontext.layoutContext instanceof GridBagLayout)) {
      // A grid-bag constraint of four or more characters is padded with zeros to eleven: four
      // two-digit fields (gridx, gridy, gridwidth, gridheight), a fill letter, and a one- or
      // two-letter anchor. "01020301BNE" gives x 1, y 2, width 3, height 1, fill BOTH and anchor
      // NORTHEAST. "0000" leaves fill and anchor at the GridBagConstraints defaults.
      constraint += "00000000000";
      constraint = constraint.substring(0, 11);

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.gridx = extract(constraint, 0);
      gbc.gridy = extract(constraint, 2);
      gbc.gridwidth = extract(constraint, 4);
      gbc.gridheight = extract(constraint, 6);
      // Equal weights let every cell share extra space, since the constraint string has no weight
      // fields.
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;

      char fill = Character.toUpperCase(constraint.charAt(8));

      if (fill == 'N') {
        gbc.fill = GridBagConstraints.NONE;
      } else if (fill == 'B') {
        gbc.fill = GridBagConstraints.BOTH;
      } else if (fill == 'H') {
        gbc.fill = GridBagConstraints.HORIZONTAL;
      } else if (fill == 'V') {
        gbc.fill = GridBagConstraints.VERTICAL;
      }

      String anchor = constraint.substring(9, 11).toLowerCase();

      // A one-letter anchor may be written as "n " or "n0"; the second character is dropped so it
      // matches the single-letter cases.
      if (anchor.charAt(1) == ' ' || anchor.charAt(1) == '0') {
        anchor = anchor.substring(0, 1);
      }

      if (anchor.equals("c")) { gbc.anchor = GridBagConstraints.CENTER;     } else
      if (anchor.equals("n")) { gbc.anchor = GridBagConstraints.NORTH;      } else
      if (anchor.equals("s")) { gbc.anchor = GridBagConstraints.SOUTH;      } else
      if (anchor.equals("e")) { gbc.anchor = GridBagConstraints.EAST;       } else
      if (anchor.equals("w")) { gbc.anchor = GridBagConstraints.WEST;       } else
      if (anchor.equals("ne")) { gbc.anchor = GridBagConstraints.NORTHEAST; } else
      if (anchor.equals("nw")) { gbc.anchor = GridBagConstraints.NORTHWEST; } else
      if (anchor.equals("se")) { gbc.anchor = GridBagConstraints.SOUTHEAST; } else
      if (anchor.equals("sw")) { gbc.anchor = GridBagConstraints.SOUTHWEST; }

      ((GridBagLayout) newcontext.layoutContext).setConstraints(c, gbc);
      // This adds to the receiver's container, which is the same object as newcontext in every
      // builder call.
      getContainer().add(c);
    } else {
      if (newcontext != null) {
        // Every other case, including a constraint under a FlowLayout or a null layout, is a plain
        // add with no constraint.
        Container container = newcontext.getContainer();
        container.add(c);
      }
    }
  }

  public static final void show(Variable node) {
    // Screen nodes bypass AWT and are handed to Handle.showScreen.
    if (node.isScreen()) {
      showScreen(node);
      return;
    }

    Object o = node.getGuiObject();

    // With no GUI object yet, the node is built through update. o is not read again afterwards, so
    // the block below acts only on a component that existed before the call.
    if (o == null) {
      update(node);
    }

    if (o != null && o instanceof Component) {
      Component c = (Component) o;

      if (c != null) {
        c.setVisible(true);
      }

      // Windows are packed after being shown so they take their preferred size.
      if (c instanceof Window) {
        ((Window) c).pack();
      }
    }
  }

  /**
   * Hiding a Window disposes it, and hiding an AppletComponent removes it from its parent. For
   * both, the GUI objects and event entries of the whole subtree are cleared, so the next show or
   * update rebuilds them. Other components are only made invisible and keep their objects.
   */
  public static final synchronized void hide(Variable node) {
    Object o = node.getGuiObject();

    if (o != null && o instanceof Component) {
      Component c = (Component) o;

      if (c != null) {
        c.setVisible(false);
      }

      if (c instanceof Window) {
        ((Window) c).dispose();
        clearGuiObject(node.getChild());
        node.setGuiObject(null);
      }

      if (c instanceof AppletComponent) {
        Container parent = ((AppletComponent) c).getParent();
        parent.remove((AppletComponent) c);
        clearGuiObject(node.getChild());
        node.setGuiObject(null);
      }
    }
  }

  /**
   * Clears GUI objects depth first: each node's children first, then the node itself, then on
   * through its siblings. Callers pass a first child, so the whole subtree below a parent is
   * cleared. Each removed object is also dropped from the event tables.
   */
  public static final void clearGuiObject(Variable node) {
    while (node != null) {
      if (node.getChild() != null) {
        clearGuiObject(node.getChild());
      }

      Object o = node.getGuiObject();

      node.setGuiObject(null);

      if (o != null) {
        removeEventTarget(o);
      }

      node = node.getSibling();
    }
  }

  public static final void print(Variable v) {
    // Screen nodes are printed by Handle.printScreen instead.
    if (v.isScreen()) {
      printScreen(v);
      return;
    }

    Frame f = null;
    boolean newFrame = false;

    try {
      Variable nodef = v;

      // The nearest Frame among the node and its parents owns the print dialog; without one a
      // temporary Frame is made here and disposed at the end.
      while (nodef != null && !(nodef.getGuiObject() instanceof Frame)) {
        nodef = nodef.getParent();
      }

      if (nodef != null) {
        f = (Frame) nodef.getGuiObject();
      } else {
        f = new Frame();
        newFrame = true;
      }

      Component cnode = (Component) v.getGuiObject();

      if (f != null) {
        try {
          Toolkit t = cnode.getToolkit();
          PrintJob job = null;

          // The same Properties object is passed on every call, so any settings the print job
          // stores there carry over to the next print.
          if (printProps == null) {
            printProps = new Properties();
          }

          job = t.getPrintJob(f, "Print Graphics", printProps);

          if (job == null) {
            // A null job means the print dialog produced no job; the exception leaves the inner
            // try and is caught there, so nothing is printed.
            throw new Exception("Canceled");
          } else {
            Graphics page = job.getGraphics();

            Dimension size = cnode.getSize();
            Dimension pageSize = job.getPageDimension();

            // Centres the component on the page: a 400 by 300 component on a 612 by 792 page is
            // translated by (106, 246).
            page.translate((pageSize.width - size.width)/2,
                           (pageSize.height - size.height)/2);

            // The clip keeps drawing inside the component's own area after the translation.
            page.setClip(0, 0, size.width, size.height);

            // A container prints its children through printComponents; any other component prints
            // itself.
            if (cnode instanceof Container) {
              ((Container) cnode).printComponents(page);
            } else {
              cnode.print(page);
            }

            page.dispose();
            job.end();
          }
        } catch (Throwable t) {}
      }
    } catch (Exception e) {
    }

    if (newFrame) {
      f.dispose();
    }
  }

  /**
   * Failures in screen printing are ignored.
   */
  public static void printScreen(Variable v) {
    try {
      Handle.printScreen(v);
    } catch (Throwable t) {}
  }

  /**
   * Failures in screen display are ignored.
   */
  public static void showScreen(Variable v) {
    try {
      Handle.showScreen(v);
    } catch (Throwable t) {}
  }

  /**
   * Created on the first print and kept for later prints.
   */
  private static Properties printProps = null;

  /**
   * Builds with quietShow true, so new frames are laid out but not shown, and exceptions are
   * swallowed.
   */
  public static final void updateQuiet(Variable node) {
    try {
      update(node, null, true);
    } catch (Exception ie) {}
  }

  /**
   * Refreshes one node. A node whose parent's name starts with BEAN, ignoring case, has its value
   * written to the matching bean property and returns. Any other node gets a full build starting
   * at the node, with a fresh context whose rebuild is true.
   */
  public static final void update(Variable node) {
    node.flushToMemory();

    Variable parent = node.getParent();

    if (parent != null) {
      String parentName = parent.getName();

      if (parentName != null && 
          parentName.toUpperCase().indexOf("BEAN") == 0) {
        Object o = parent.getGuiObject();

        if (o != null && o instanceof Component) {
          Component target = (Component) o;

          if (target != null) {
            try {
              BeanInfo beanInfo = Introspector.getBeanInfo(target.getClass(), null);
              Method propertyMethodWrite = null;
              String propertyName = node.getName();

              // The property name is cut at the first '_' and then at the first '-', so
              // "background_2" and "background-x" both look up "background".
              int cut = propertyName.indexOf('_');

              if (cut >= 0) {
                propertyName = propertyName.substring(0, cut);
              }

              cut = propertyName.indexOf('-');

              if (cut >= 0) {
                propertyName = propertyName.substring(0, cut);
              }

              PropertyDescriptor possiblePropertyDescriptor = 
                getPropertyDescriptor(beanInfo, propertyName);

              if (possiblePropertyDescriptor != null) {
                propertyMethodWrite = possiblePropertyDescriptor.getWriteMethod();

                if (propertyMethodWrite != null) {
                  // Only single-argument setters are used. The node is converted to the setter's
                  // primitive or String type; any other type receives the node's GUI object, such
                  // as a Color or Font stored by buildComponentProperties. Setter failures are
                  // ignored.
                  Class[] parameters = propertyMethodWrite.getParameterTypes();

                  if (parameters.length == 1) {
                    Class param = parameters[0];

                    try {
                      if (param == boolean.class) {
                        propertyMethodWrite.invoke(target, new Object[] { 
                          Boolean.valueOf(node.toBoolean()) });
                      } else if (param == byte.class) {
                        propertyMethodWrite.invoke(target, new Object[] { 
                          Byte.valueOf(node.toByte()) });
                      } else if (param == short.class) {
                        propertyMethodWrite.invoke(target, new Object[] { 
                          Short.valueOf(node.toShort()) });
                      } else if (param == int.class) {
                        propertyMethodWrite.invoke(target, new Object[] { 
                          Integer.valueOf(node.toInt()) });
                      } else if (param == long.class) {
                        propertyMethodWrite.invoke(target, new Object[] { 
                          Long.valueOf(node.toLong()) });
                      } else if (param == char.class) {
                        propertyMethodWrite.invoke(target, new Object[] { 
                          Character.valueOf(node.toChar()) });
                      } else if (param == float.class) {
                        propertyMethodWrite.invoke(target, new Object[] { 
                          Float.valueOf(node.toFloat()) });
                      } else if (param == double.class) {
                        propertyMethodWrite.invoke(target, new Object[] { 
                          Double.valueOf(node.toDouble()) });
                      } else if (param == java.lang.String.class) {
                        propertyMethodWrite.invoke(target, 
                          new Object[] { String.valueOf(node.toString().trim()) });
                      } else if (node.getGuiObject() != null) {
                        propertyMethodWrite.invoke(target, new Object[] { node.getGuiObject() });
                      }
                    } catch (Throwable t) {
                    }
                  }
                }
              }
            } catch (Exception e) { }

            // The bean path returns here without rebuilding the component tree, even when no
            // property matched.
            return;
          }
        }
      }
    }

    // Before each full rebuild through this entry, Shutdown.exitWhenFinished is called with false;
    // the build then starts with a null context and showing enabled.
    Shutdown.exitWhenFinished(false);
    update(node, null, false);
  }

  /**
   * Every update overload and updateInner is synchronized on the class, so one build runs at a
   * time; the nested calls from builders re-enter the same lock.
   */
  public static final synchronized void update(Variable node, SynkronixGuiImpl context) {
    update(node, context, false);
  }

  public static final synchronized void update(Variable node, SynkronixGuiImpl context, boolean quietShow) {
    updateInner(node, context, quietShow);
  }

  /**
   * Finds the first MENU node among node and its siblings and builds its menu bar onto fc. Only
   * the first MENU is used. The frame is validated before and packed after, so the menu bar's
   * height is included in its size.
   */
  public static final synchronized void updateMenu(FrameComponent fc, Variable node, SynkronixGuiImpl context) {
    while (node != null) {
      if (node.getHyphenName().equals("MENU")) {
        fc.validate();
        menu(fc, node, context);
        fc.pack();

        break;
      }

      node = node.getSibling();
    }
  }

  public static final synchronized void updateInner(Variable node, SynkronixGuiImpl context,
                                    boolean quietShow) {
    // A null context becomes a fresh one with rebuild true, so top-level calls refresh the first
    // node even when its component exists.
    if (context == null) {
      context = new SynkronixGuiImpl();
    }

    while (node != null) {
      String name = "";

      // A name lookup failure leaves an empty name, so the node falls to the last branch and only
      // its children are visited.
      try {
        name = node.getHyphenName();
      } catch (Exception ie) {
        name = "";
      }

      // An AWT prefix is optional: "AWTBUTTON" and "BUTTON" are built alike.
      if (name.startsWith("AWT")) {
        name = name.substring(3);
      }

      if (name.equals("BEAN")) {
        bean(node, context, quietShow);
      } else if (name.equals("APPLET")) {
        Container c = applet(node, context, quietShow);

        // Only a FrameComponent gets a menu bar; an applet placed in the page panel returns an
        // AppletComponent and its MENU node is not built.
        if (c != null && c instanceof FrameComponent) {
          FrameComponent thisFrame = (FrameComponent) c;

          if (thisFrame != null) {
            updateMenu(thisFrame, node.getChild(), context);
          }
        }
      } else if (name.equals("CHOICE")) {
        choice(node, context);
      } else if (name.equals("LIST")) {
        list(node, context);
      } else if (name.equals("CHECKBOX")) {
        checkbox(node, context);
      } else if (name.equals("MENU")) {
        // MENU nodes are built by updateMenu after their frame exists, not in this pass.
        ;                                     // skip in subsequent pass
      } else if (name.equals("HSCROLLBAR")) {
        hscrollbar(node, context);
      } else if (name.equals("VSCROLLBAR")) {
        vscrollbar(node, context);
      } else if (name.equals("BUTTON")) {
        button(node, context);
      } else if (name.equals("CANVAS")) {
        canvas(node, context);
      } else if (name.equals("TEXTFIELD")) {
        textfield(node, context);
      } else if (name.equals("TEXTAREA")) {
        textarea(node, context);
      } else if (name.equals("IMAGE")) {
        image(node, context);
      } else if (name.equals("TEXTLABEL")) {
        label(node, context);
      } else if (name.equals("GRID") || name.equals("TABLE") || 
                 name.equals("SPREADSHEET")) {
        // Grid, table and spreadsheet nodes are built by SynkronixGuiGrid.
        SynkronixGuiGrid.grid(node, context);
      } else if (name.equals("PANEL")) {
        panel(node, context);
      } else if (name.equals("FRAME")) {
        FrameComponent thisFrame = frame(node, context, quietShow);

        if (thisFrame != null) {
          updateMenu(thisFrame, node.getChild(), context);
        }
      } else if (name.equals("WINDOW")) {
        window(node, context);
      } else if (name.equals("DIALOG")) {
        dialog(node, context);
      } else if (name.equals("FLOW")) {
        // Layout nodes store their new manager on themselves before the container search, so
        // getContainer(node) climbs past them. The manager is applied to that container, and the
        // children are built under a clone so add uses it.
        SynkronixGuiImpl cloned = context.guiclone();

        node.setGuiObject(cloned.layoutContext = new FlowLayout());
        cloned.getContainer(node).setLayout((FlowLayout) cloned.layoutContext);
        update(node.getChild(), cloned);
      } else if (name.equals("BORDER")) {
        // A BORDER node without children is skipped, and a failing setLayout is ignored before the
        // children are built.
        Variable thechild = node.getChild();

        if (thechild != null) {
          SynkronixGuiImpl cloned = context.guiclone();

          node.setGuiObject(cloned.layoutContext = new BorderLayout());
          Container container = cloned.getContainer(node);

          if (container != null) {
            try {
              container.setLayout((BorderLayout) cloned.layoutContext);
            } catch (Throwable t) {}

            update(thechild, cloned);
          }
        }
      } else if (name.equals("GRIDLAYOUT")) {
        try {
          SynkronixGuiImpl cloned = context.guiclone();

          // The grid is fixed at 10 rows by 10 columns; any failure in this branch is swallowed.
          node.setGuiObject(cloned.layoutContext = new GridLayout(10, 10));
          cloned.getContainer(node).setLayout((GridLayout) cloned.layoutContext);
          update(node.getChild(), cloned);
        } catch (Throwable t) {}
      } else if (name.equals("CARD")) {
        SynkronixGuiImpl cloned = context.guiclone();

        node.setGuiObject(cloned.layoutContext = new CardLayout());
        cloned.getContainer(node).setLayout((CardLayout) cloned.layoutContext);
        update(node.getChild(), cloned);
      } else if (name.equals("GRIDBAG")) {
        SynkronixGuiImpl cloned = context.guiclone();

        node.setGuiObject(cloned.layoutContext = new GridBagLayout());
        cloned.getContainer(node).setLayout((GridBagLayout) cloned.layoutContext);
        update(node.getChild(), cloned);
      } else if (name.equals("LAYOUT")) {
        SynkronixGuiImpl cloned = context.guiclone();

        try {
          // The node's text names a LayoutManager class that is created with its no-argument
          // constructor. If that fails, the container gets a null layout and the children are
          // still built, so they keep the X/Y/WIDTH/HEIGHT bounds set by buildComponentProperties.
          node.setGuiObject(cloned.layoutContext =
            (LayoutManager) Class.forName(node.toString().trim()).newInstance());
          cloned.getContainer(node).setLayout(cloned.layoutContext);
          update(node.getChild(), cloned);
        } catch (Exception e) {
          try {
            cloned.layoutContext = null;
            cloned.getContainer(node).setLayout(cloned.layoutContext);
            update(node.getChild(), cloned);
          } catch (Exception ie) {}
        }
      } else if (name.equals("CONSTRAINT")) {
        SynkronixGuiImpl cloned = context.guiclone();

        // The node's text becomes the constraint for its children, for example "N" under BORDER or
        // an eleven-character grid-bag string under GRIDBAG.
        cloned.constraint = node.toString();
        update(node.getChild(), cloned);
      } else if (name.equals("NORTH") || name.equals("UP")) {
        // Region nodes and their synonyms set the one-letter BorderLayout constraint that add
        // reads.
        SynkronixGuiImpl cloned = context.guiclone();

        cloned.constraint = "N";
        update(node.getChild(), cloned);
      } else if (name.equals("SOUTH") || name.equals("DOWN")) {
        SynkronixGuiImpl cloned = context.guiclone();

        cloned.constraint = "S";
        update(node.getChild(), cloned);
      } else if (name.equals("EAST") || name.equals("RIGHT")) {
        SynkronixGuiImpl cloned = context.guiclone();

        cloned.constraint = "E";
        update(node.getChild(), cloned);
      } else if (name.equals("WEST") || name.equals("LEFT")) {
        SynkronixGuiImpl cloned = context.guiclone();

        cloned.constraint = "W";
        update(node.getChild(), cloned);
      } else if (name.equals("CENTER") || name.equals("MIDDLE")) {
        SynkronixGuiImpl cloned = context.guiclone();

        cloned.constraint = "C";
        update(node.getChild(), cloned);
      } else if (name.equals("CHECKBOXGROUP")) {
        SynkronixGuiImpl cloned = context.guiclone();

        // The group is registered with mask 0 so that it maps back to its node.
        node.setGuiObject(cloned.cgContext = new CheckboxGroup());
        mapEventVariable(cloned.cgContext, node, 0, null, null);
        update(node.getChild(), cloned);
      } else {
        // Any other name is treated as a grouping node: its children are built with the same
        // context, and a node without children is skipped.
        if (node.getChild() != null) {
          update(node.getChild(), context);
        }
      }

      node = node.getSibling();
      // After the first sibling the shared context no longer forces refreshes, so later siblings
      // whose components already exist are returned from early.
      context.rebuild = false;
    }
  }

  /**
   * Shows the builder pattern shared by the widget builders below. First visit: create the
   * component, add it through the context, and store it on the node. Later visits: return at once
   * unless rebuild is true, otherwise reuse the component. Then walk the children, and finally
   * register the component, its mask and its type and argument nodes for handleEvent.
   */
  public static final void canvas(Variable t, SynkronixGuiImpl context) {
    boolean newitem = false;
    Canvas target = null;

    if (t.getGuiObject() == null) {
      target = new Canvas();
      newitem = true;
      context.add(target, context);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (Canvas) t.getGuiObject();
    }

    Variable parent = t;                                     // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    // The outer loop alternates a property run with the event names that follow it, then deals
    // with one other child, and stops when the children run out.
    while (true) {
      while (true) {
        // buildComponentProperties consumes properties and returns the next node; each event name
        // found there is ORed into the mask and skipped, and the properties after it are applied
        // on the next pass.
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else {
          // Any other child is built with this same context, so a nested widget is added to the
          // canvas's container rather than to the canvas.
          update(t, context);
        }

        t = t.getSibling();
      }

      if (t != null) {
      } else {
        break;
      }
    }

    // The node itself, not a child, is registered, so values from events such as text or list
    // positions are written into this node.
    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      // Only a newly created component is made visible, so a reused one keeps the visibility set
      // by a VISIBLE property.
      target.setVisible(true);
    }
  }

  /*
   * Use the beanInfo object to find a specific property by
   * the propertyName argument.
   */

  private static PropertyDescriptor getPropertyDescriptor(BeanInfo beanInfo,
                                                          String propertyName) {

    /*
     * Returns a PropertyDescriptor object.
     */

    PropertyDescriptor[] propertyDescriptor =
    beanInfo.getPropertyDescriptors();

    // Matches the exact, case-sensitive property name and returns the first match, or null when
    // the bean has none.
    for (int i = 0; i < propertyDescriptor.length; i++) {
      if (propertyDescriptor[i].getName().equals(propertyName)) {
        return propertyDescriptor[i];
      }
    }

    return null;
  }

  /**
   * Creates or refreshes a JavaBeans component named by the node's text and ties its properties to
   * the node's children. A child whose name, cut at '_' or '-', matches a bean property is written
   * to it when the child has an initial value, and then the bean's current value is read back into
   * it. Remaining children are built inside the bean when it is a Container.
   */
  public static final void bean(Variable t, SynkronixGuiImpl context, boolean quietShow) {
    Component target = null;
    BeanInfo beanInfo = null;
    boolean newitem = false;

    if (t.getGuiObject() == null) {
      // The bean is loaded with the running applet's class loader when there is one, and with this
      // class's loader otherwise.
      Applet applet = Utilities.getApplet();

      try {
        if (applet == null) {
          target = (Component) Beans.instantiate(SynkronixGuiImpl.class.getClassLoader(),
                       t.toString().trim());
        } else {
          target = (Component) Beans.instantiate(applet.getClass().getClassLoader(),
                       t.toString().trim());
        }
      } catch (Throwable ie) {
        // If instantiation fails, the node keeps no GUI object and the method returns, so a later
        // update tries again.
        target = null;

        return;
      }

      newitem = true;

      // A Frame bean is a top-level window and is not added to the current container.
      if (!(target instanceof Frame)) {
        context.add(target, context);
      }

      t.setGuiObject(target);

      // try to set the properties
      try {
        beanInfo = Introspector.getBeanInfo(target.getClass(), null);

        Variable possibleProperty = t.getChild();

        while (possibleProperty != null) {
          Method propertyMethodRead = null;
          Method propertyMethodWrite = null;
          String propertyName = possibleProperty.getName();

          int cut = propertyName.indexOf('_');

          if (cut >= 0) {
            propertyName = propertyName.substring(0, cut);
          }

          cut = propertyName.indexOf('-');

          if (cut >= 0) {
            propertyName = propertyName.substring(0, cut);
          }

          PropertyDescriptor possiblePropertyDescriptor = getPropertyDescriptor(beanInfo,
                                                                                propertyName);

          if (possiblePropertyDescriptor != null) {
            // attempt to set the passed in value
            if (possibleProperty.hasInitialValue()) {
              // Only children with an initial value are written, so a child used just to receive a
              // property value is left out of the set step.
              propertyMethodWrite = possiblePropertyDescriptor.getWriteMethod();

              if (propertyMethodWrite != null) {
                Class[] parameters = propertyMethodWrite.getParameterTypes();

                if (parameters.length == 1) {
                  Class param = parameters[0];

                  try {
                    if (param == boolean.class) {
                      propertyMethodWrite.invoke(target, new Object[] { 
                        Boolean.valueOf(possibleProperty.toBoolean()) });
                    } else if (param == byte.class) {
                      propertyMethodWrite.invoke(target, new Object[] { 
                         Byte.valueOf(possibleProperty.toByte()) });
                    } else if (param == short.class) {
                      propertyMethodWrite.invoke(target, new Object[] { 
                         Short.valueOf(possibleProperty.toShort()) });
                    } else if (param == int.class) {
                      propertyMethodWrite.invoke(target, new Object[] { 
                         Integer.valueOf(possibleProperty.toInt()) });
                    } else if (param == long.class) {
                      propertyMethodWrite.invoke(target, new Object[] { 
                         Long.valueOf(possibleProperty.toLong()) });
                    } else if (param == char.class) {
                      propertyMethodWrite.invoke(target, new Object[] { 
                         Character.valueOf(possibleProperty.toChar()) });
                    } else if (param == float.class) {
                      propertyMethodWrite.invoke(target, new Object[] { 
                         Float.valueOf(possibleProperty.toFloat()) });
                    } else if (param == double.class) {
                      propertyMethodWrite.invoke(target, new Object[] { 
                         Double.valueOf(possibleProperty.toDouble()) });
                    } else if (param == java.lang.String.class) {
                      propertyMethodWrite.invoke(target, 
                        new Object[] { String.valueOf(possibleProperty.toString().trim()) });
                    } else if (possibleProperty.getGuiObject() != null) {
                      propertyMethodWrite.invoke(target, 
                        new Object[] { possibleProperty.getGuiObject() });
                    }
                  } catch (Throwable t2) {
                  }
                }
              }
            }

            // attempt to get and set the value
            propertyMethodRead = possiblePropertyDescriptor.getReadMethod();

            // The getter is read after any set, so the child text and GUI object hold the value
            // the bean actually reports, not the value that was sent.
            if (propertyMethodRead != null) {
              Class[] parameters = propertyMethodRead.getParameterTypes();
              Object[] args = new Object[parameters.length];

              if (parameters.length == 0) {
                try {
                  Object o = propertyMethodRead.invoke(target, args);

                  if (o != null) {
                    possibleProperty.move(o.toString());
                  }

                  possibleProperty.setGuiObject(o);
                } catch (Exception e) {}
              }
            }
          }

          possibleProperty = possibleProperty.getSibling();
        }
      } catch (Exception e) { }
    } else {
      target = (Component) t.getGuiObject();

      // An existing Frame bean is packed on every pass, even when the rebuild check below then
      // returns.
      if (target instanceof Frame) {
        ((Frame) target).pack();
      }

      if (!context.rebuild) {
        return;
      }

      // try to get the properties
      try {
        // On a refresh the properties are only read back into the children; nothing is written to
        // the bean.
        beanInfo = Introspector.getBeanInfo(target.getClass(), null);

        Variable possibleProperty = t.getChild();

        while (possibleProperty != null) {
          Method propertyMethodRead = null;
          String propertyName = possibleProperty.getName();

          int cut = propertyName.indexOf('_');

          if (cut >= 0) {
            propertyName = propertyName.substring(0, cut);
          }

          cut = propertyName.indexOf('-');

          if (cut >= 0) {
            propertyName = propertyName.substring(0, cut);
          }

          PropertyDescriptor possiblePropertyDescriptor = getPropertyDescriptor(beanInfo,
                                                                                propertyName);

          if (possiblePropertyDescriptor != null) {
            propertyMethodRead = possiblePropertyDescriptor.getReadMethod();

            if (propertyMethodRead != null) {
              Class[] parameters = propertyMethodRead.getParameterTypes();
              Object[] args = new Object[parameters.length];

              if (parameters.length == 0) {
                try {
                  Object o = propertyMethodRead.invoke(target, args);

                  if (o != null) {
                    possibleProperty.move(o.toString());
                  }

                  possibleProperty.setGuiObject(o);
                } catch (Exception e) {}
              }
            }
          }

          possibleProperty = possibleProperty.getSibling();
        }
      } catch (Exception e) {}

      target.repaint();
    }

    SynkronixGuiImpl cloned = null;

    // Children of a container bean are added to its content pane when the bean's class has a
    // public getContentPane method, and to the bean itself otherwise.
    if (target instanceof Container) {
      cloned = context.guiclone();

      boolean jframe = false;

      try {
        // getMethod throws when the method is missing; the catch leaves jframe false and the
        // fallback below is used.
        Method m = target.getClass().getMethod("getContentPane");

        if (m != null) {
          Object[] passObject = new Object[0];
          cloned.beanContext = (Container) m.invoke(target, passObject);

          jframe = true;
        }
      } catch (Throwable tmp) {}

      if (!jframe) {
        cloned.beanContext = (Container) target;
      }
    }

    Variable parent = t;                                     // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        // A bean that is not a Container leaves cloned null, and the update below then builds
        // nested children with a fresh context.
        t = buildComponentProperties(target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else {
          // update walks t and every sibling after it, so t is set to null to stop this loop from
          // visiting those siblings a second time.
          update(t, cloned);

          t = null;
        }

        if (t != null) {
          t = t.getSibling();
        }
      }

      if (t != null) {
      } else {
        break;
      }
    }

    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      if (target instanceof Frame) {
        target.invalidate();

        try {
          ((Frame) target).pack();
        } catch (Throwable t2) {}
      }

      // quietShow keeps only new Frame beans hidden; other new beans are always made visible.
      if (!quietShow || !(target instanceof Frame)) {
        target.setVisible(true);
      }

      // A new Applet bean is started after it is shown.
      if (target instanceof Applet) {
        ((Applet) target).start();
      }
    }
  }

  /**
   * Same pattern as canvas. The label is rewritten from the node's trimmed text on every build and
   * refresh.
   */
  public static final void button(Variable t, SynkronixGuiImpl context) {
    boolean newitem = false;
    Button target = null;

    if (t.getGuiObject() == null) {
      target = new Button();
      newitem = true;

      context.add(target, context);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (Button) t.getGuiObject();
    }

    target.setLabel(t.toString().trim());

    Variable parent = t;                                    // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else {
          update(t, context);
        }

        t = t.getSibling();
      }

      if (t != null) {
      } else {
        break;
      }
    }

    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      target.setVisible(true);
    }
  }

  /**
   * Same pattern as canvas. The text is the node's untrimmed text, and an ALIGNMENT child is
   * handled here.
   */
  public static final void label(Variable t, SynkronixGuiImpl context) {
    boolean newitem = false;
    Label target = null;

    if (t.getGuiObject() == null) {
      target = new Label();
      newitem = true;

      context.add(target, context);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (Label) t.getGuiObject();
    }

    target.setText(t.toString());

    Variable parent = t;                                    // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else if (hyphen.equals("ALIGNMENT")) {
          // Only the first letter counts: L or W aligns left, R or E right, C or M center, and any
          // other letter leaves the alignment unchanged.
          char c = Character.toUpperCase(t.toString().charAt(0));

          if (c == 'L' || c == 'W') {
            target.setAlignment(Label.LEFT);
          } else if (c == 'R' || c == 'E') {
            target.setAlignment(Label.RIGHT);
          } else if (c == 'C' || c == 'M') {
            target.setAlignment(Label.CENTER);
          }
        } else {
          update(t, context);
        }

        t = t.getSibling();
      }

      if (t != null) {
      } else {
        break;
      }
    }

    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      target.setVisible(true);
    }
  }

  /**
   * Canvas that draws one image scaled to its own stored width and height; its name doubles as the
   * image file name. The width and height fields start at 1, so until set the preferred size is 1
   * by 1.
   */
  private static class ImageComponent extends Canvas implements ImageObserver {
    private int width  = 1;
    private int height = 1;
    private Image img  = null;


    public ImageComponent() {}

    public ImageComponent(int w, int h) {
      width = w;
      height = h;
    }

    public ImageComponent(String filename, int w, int h) {
      width = w;
      height = h;
      setName(filename);
    }

    /**
     * Changes the drawing and preferred size without calling setSize on the component, so the
     * layout learns of it only when it asks for the preferred size again.
     */
    public void setWidth(int w) {
      width = w;
    }

    public void setHeight(int h) {
      height = h;
    }

    /**
     * Returns the stored width, which setSize keeps equal to the size passed in.
     */
    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    /**
     * Keeps the stored dimensions in step with the component size, so paint scales to the new
     * bounds.
     */
    public void setSize(int w, int h) {
      width = w;
      height = h;

      super.setSize(w, h);
    }

    private String filename = "unknown.jpg";

    /**
     * Returns the image file name, not a component name; "unknown.jpg" until setName is called.
     */
    public String getName() {
      return filename;
    }

    /**
     * Setting the name loads the image from MediaImage, with this component as the observer.
     * addNotify runs first so the component has its native peer when the load starts.
     */
    public void setName(String filename) {
      this.filename = filename;

      try {
        addNotify();
      } catch (Throwable t) {}

      img = MediaImage.getImage(filename, this);

      repaint();
    }

    @Override
    public void paint(Graphics g) {
      try {
        if (img != null) {
          // The image is scaled to the stored size; drawing errors are ignored.
          g.drawImage(img, 0, 0, width, height, this);
        }
      } catch (Throwable t) {}
    }

    // Repaints once the image is fully loaded.
    public boolean imageUpdate(Image img, int info, int x, int y, int width, int height) {
      // Once all the bits are loaded the component repaints, and returning false tells the image
      // producer no more updates are wanted.
      if ((info&ImageObserver.ALLBITS) != 0) {
        repaint();
        return false;
      }
      return true;
    }

    /**
     * Preferred, minimum and maximum sizes are all the stored size, so layouts that honour them
     * keep the image at exactly that size.
     */
    public Dimension preferredSize() {
      return new Dimension(width, height);
    }

    public Dimension minimumSize() {
      return preferredSize();
    }

    public Dimension getMinimumSize() {
      return preferredSize();
    }

    public Dimension getMaximumSize() {
      return preferredSize();
    }
  }

  public static final void image(Variable t, SynkronixGuiImpl context) {
    boolean newitem = false;
    ImageComponent target = null;

    if (t.getGuiObject() == null) {
      target = new ImageComponent();
      newitem = true;

      context.add(target, context);

      try {
        // addNotify after adding gives the canvas a peer before setName starts the image load
        // below.
        target.addNotify();
      } catch (Throwable tmp) {}

      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (ImageComponent) t.getGuiObject();
    }

    String name = "DefaultImage.jpg";

    try {
      // The node's text names the image, with "DefaultImage.jpg" if reading it throws. The image
      // is reloaded on every build and refresh.
      name = t.toString();
    } catch (Exception ie) {}

    target.setName(name);

    Variable parent = t;                                     // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else {
          update(t, context);
        }

        t = t.getSibling();
      }

      if (t != null) {
      } else {
        break;
      }
    }

    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      target.setVisible(true);
    }
  }

  /**
   * Same pattern as canvas. The text is reset from the node on every build and refresh, and
   * EDITABLE, ROWS and COLUMNS children are applied here.
   */
  public static final void textarea(Variable t, SynkronixGuiImpl context) {
    boolean newitem = false;
    TextArea target = null;

    if (t.getGuiObject() == null) {
      target = new TextArea();
      newitem = true;

      context.add(target, context);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (TextArea) t.getGuiObject();
    }

    target.setText(t.toString());

    Variable parent = t;                                     // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else if (hyphen.equals("EDITABLE")) {
          target.setEditable(t.toBoolean());
        } else if (hyphen.equals("ROWS")) {
          try {
            target.setRows(t.toInt());
          } catch (Throwable ie) {}
        } else if (hyphen.equals("COLUMNS")) {
          try {
            target.setColumns(t.toInt());
          } catch (Throwable ie) {}
        } else {
          update(t, context);
        }

        t = t.getSibling();
      }

      if (t != null) {
      } else {
        break;
      }
    }

    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      target.setVisible(true);
    }
  }

  /**
   * Text field with four input modes. It moves focus on by itself once typing overflows the column
   * count, and hands the overflowing key to the next field that gains focus. It also uppercases
   * letters, and beeps when it loses focus while empty.
   */
  private static class TextFieldComponent extends TextField {

    /**
     * Shared by every field: priorEvent holds the key event that overflowed one field until
     * another field takes it on GOT_FOCUS.
     */
    private static final Object lockObject = new Object();
    private static Event priorEvent = null;
    /**
     * length and oldLength are the text lengths seen at this and the previous key event; next is
     * set when the text has grown past the column count.
     */
    private int  length                = 0;
    private int  oldLength             = 0;
    private boolean next               = false;
    private int  columns               = 0;
    /**
     * Save-key, column-delimited and required modes start on and uppercase starts off, so a new
     * field is not standard until setMode clears them.
     */
    private boolean MODE_SAVE_KEY        = true;
    private boolean MODE_COLUMN_DELIMITED  = true;
    private boolean MODE_REQUIRED        = true;
    private boolean MODE_UPPERCASE       = false;
    private String mode                = null;

    /**
     * True only when all four modes are off; the overflow and pending-key behaviours are skipped
     * in that case.
     */
    private boolean isStandard() {
      return !MODE_SAVE_KEY && !MODE_COLUMN_DELIMITED &&
             !MODE_REQUIRED && !MODE_UPPERCASE;
    }

    @Override
    public boolean isFocusTraversable() {
      // Read-only fields are skipped during focus traversal.
      return isEditable();
    }

    /**
     * Uppercase letters turn a mode on and lowercase letters turn it off. A lowercase letter is
     * tested after its uppercase one, so it wins when both appear. "sC" turns save-key off and
     * column-delimited on, and leaves the other two modes as they were.
     */
    public void setMode(String mode) {
      this.mode = mode;

      if (mode != null) {
        if (mode.indexOf('S') >= 0) {
          MODE_SAVE_KEY = true;
        }

        if (mode.indexOf('s') >= 0) {
          MODE_SAVE_KEY = false;
        }

        if (mode.indexOf('C') >= 0) {
          MODE_COLUMN_DELIMITED = true;
        }

        if (mode.indexOf('c') >= 0) {
          MODE_COLUMN_DELIMITED = false;
        }

        if (mode.indexOf('R') >= 0) {
          MODE_REQUIRED = true;
        }

        if (mode.indexOf('r') >= 0) {
          MODE_REQUIRED = false;
        }

        if (mode.indexOf('U') >= 0) {
          MODE_UPPERCASE = true;
        }

        if (mode.indexOf('u') >= 0) {
          MODE_UPPERCASE = false;
        }
      }
    }

    public String getMode() {
      return mode;
    }

    public TextFieldComponent() {}

    public TextFieldComponent(int cols) {
      // The column count used for overflow and preferred width is taken from the constructor
      // argument, or from the initial text's length.
      super(cols);
      columns = cols;
      oldLength = cols;
    }

    public TextFieldComponent(String l) {
      super(l);
      columns = l.length();
      oldLength = l.length();
    }

    public TextFieldComponent(String l, int cols) {
      super(l, cols);
      columns = cols;
      oldLength = l.length();
    }

    // Override the getPreferredSize to reflect the max platform
    // font width

    @Override
    public synchronized Dimension getPreferredSize() {
      // The width per character is the font's maximum advance, raised to at least the width of 'W'
      // and capped at that width plus 1. A maximum advance of 14 with 'W' 9 wide gives 10 per
      // column, so 8 columns give 10 * 8 + 2 = 82 pixels.
      Dimension d = super.getPreferredSize();

      if (columns > 0) {
        FontMetrics fm = Utils.getFontMetrics(getFont());
        int widthOfFont = fm.getMaxAdvance();
        int widthOfW    = fm.charWidth('W');

        if (widthOfW > widthOfFont) {
          widthOfFont = widthOfW;
        }

        if (widthOfFont > widthOfW + 1) {
          widthOfFont = widthOfW + 1;
        }

        d = new Dimension(widthOfFont*columns+2, d.height);
      }

      return d;
    }

    @Override
    public boolean handleEvent(Event evt) {
      // With every mode off the field behaves as a plain TextField.
      if (!(MODE_SAVE_KEY || MODE_COLUMN_DELIMITED ||
            MODE_REQUIRED || MODE_UPPERCASE)) {
        return super.handleEvent(evt);
      }

      try {
        Event myEvent = null;

        // In uppercase mode, lowercase letters are changed in the event itself before anything
        // else reads it.
        if (MODE_UPPERCASE && evt.key >= 'a' && evt.key <= 'z') {
          evt.key = Character.toUpperCase((char) evt.key);
        }

        if (evt.id == java.awt.Event.LOST_FOCUS) {
          String text = getText();

          // A field that loses focus while empty or blank beeps; the focus change itself still
          // goes ahead.
          if (text == null || text.trim().equals("")) {
            Toolkit.getDefaultToolkit().beep();
          }
        }

        // A pending key is claimed under the lock and cleared, so only one field takes it.
        // Focus-loss events leave it in place for the field about to gain focus.
        if (priorEvent != null && evt.id != java.awt.Event.LOST_FOCUS) {
          synchronized(lockObject) {
            myEvent = priorEvent;

            priorEvent = null;
          }
        }

        boolean cache = false;

        // If a key is pending when focus arrives, a control or function key selects all the text
        // so the next key replaces it.
        if (evt.id == java.awt.Event.GOT_FOCUS) {
          if (myEvent != null) {
            // Process can use the succeeding key for a new focus, simply
            // set the old key as the text of the new field, select all
            // if control keys are to infer.

            // The switch effectively filters out all chars we has no
            // reason to process

            if (myEvent != null) {
              switch (myEvent.key) {
                   case Event.BACK_SPACE        :
                   case Event.TAB               :
                   case Event.ENTER             :
                   case Event.ESCAPE            :
                   case Event.DELETE            :
                   case Event.LEFT              :
                   case Event.RIGHT             :
                   case Event.INSERT            :
                   case Event.F1                :
                   case Event.F2                :
                   case Event.F3                :
                   case Event.F4                :
                   case Event.F5                :
                   case Event.F6                :
                   case Event.F7                :
                   case Event.F8                :
                   case Event.F9                :
                   case Event.F10               :
                   case Event.F11               :
                   case Event.F12               :
                   case Event.CAPS_LOCK         :
                   case Event.NUM_LOCK          :
                   case Event.PRINT_SCREEN      : {
                          if (!isStandard()) {
                            selectAll();
                          }

                          break;
                        }

                   // A printable pending key becomes the whole text with the caret after it, so
                   // typing continues in the second column. Returning true consumes the focus
                   // event.
                   default                      : {
                          if (!isStandard()) {
                            // Treat char as column 1 on next pass
                            setText("" + (char) myEvent.key);
                            select(0, 0);
                            setCaretPosition(1);
                          }

                          return true;
                        }
              }
            }
          }
        }

        // Events other than key events go to normal handling.
        if (evt.id != java.awt.Event.KEY_RELEASE &&
            evt.id != java.awt.Event.KEY_ACTION_RELEASE &&
            evt.id != java.awt.Event.KEY_ACTION &&
            evt.id != java.awt.Event.KEY_PRESS) {
          boolean result = super.handleEvent(evt);

          if (cache && !isStandard()) {
            select(0, 0);
            setCaretPosition(1);
          }

          return result;
        }

        boolean result = true;

        // Editing, cursor, function and lock keys are always passed to normal handling, so they
        // never count as overflow.
        switch (evt.key) {
          case Event.BACK_SPACE:
          case Event.TAB:
          case Event.ENTER:
          case Event.ESCAPE:
          case Event.DELETE:
          case Event.LEFT:
          case Event.RIGHT:
          case Event.INSERT:
          case Event.F1:
          case Event.F2:
          case Event.F3:
          case Event.F4:
          case Event.F5:
          case Event.F6:
          case Event.F7:
          case Event.F8:
          case Event.F9:
          case Event.F10:
          case Event.F11:
          case Event.F12:
          case Event.CAPS_LOCK:
          case Event.NUM_LOCK:
          case Event.PRINT_SCREEN:
            result = super.handleEvent(evt);

            break;

          default:

            String text = getText();

            // Overflow needs the text to have grown since the previous key event and to be longer
            // than the column count. For 3 columns the check fires at the first key event that
            // sees four characters.
            oldLength = length;
            length    = text.length();

            if (text != null && oldLength < length) {
              synchronized(lockObject) {
                if (text.length() > columns && MODE_COLUMN_DELIMITED) {
                  next = true;
                }
              }
            }

            // Once overflow is flagged the key is not passed to the TextField, so it is not typed
            // into this field.
            if (!next) {
              result = super.handleEvent(evt);
            }
        }

        // On overflow, focus moves to the next component and, in save-key mode, the key is kept
        // for the field that gains focus. Returning false leaves the event unconsumed.
        if (next && MODE_COLUMN_DELIMITED) {
          next = false;

          try {
            transferFocus();
          } catch (Throwable t) {}

          if (MODE_SAVE_KEY) {
            priorEvent = evt;
          }

          return false;
        }

        return result;
      } catch (Exception ie) {
        // Any exception consumes the event so it does not reach normal handling.
        return true;
      }
    }
  }

  public static final void textfield(Variable t, SynkronixGuiImpl context) {
    boolean newitem = false;
    TextFieldComponent target = null;

    if (t.getGuiObject() == null) {
      int defaultColumns = 1;

      if (t != null) {
        defaultColumns = t.toString().length();
      }

      if (defaultColumns < 0) {
        defaultColumns = 1;    // make sure at least 1
      }

      // The column count is the length of the node's untrimmed text, so a ten-character node gives
      // a ten-column field whose typing moves on after the tenth character.
      target = new TextFieldComponent(t.toString().length());

      newitem = true;

      context.add(target, context);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (TextFieldComponent) t.getGuiObject();
    }

    // The field shows the node's text trimmed, while the column count above comes from its full
    // length.
    target.setText(t.toString().trim());

    Variable parent = t;                                     // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else if (hyphen.equals("COLUMNS")) {
          try {
            target.setColumns(t.toInt());
          } catch (Throwable ie) {}
        } else if (hyphen.equals("ECHOCHAR")) {
          target.setEchoChar(t.toChar());
        } else if (hyphen.equals("EDITABLE")) {
          target.setEditable(t.toBoolean());
        } else if (hyphen.equals("MODE")) {
          // MODE letters are passed to setMode; see that method for the letter rules.
          target.setMode(t.toString());
        } else {
          update(t, context);
        }

        t = t.getSibling();
      }

      if (t != null) {
      } else {
        break;
      }
    }

    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      target.setVisible(true);
    }
  }

  /**
   * Same pattern as canvas, but item children become Choice entries. On refresh all entries are
   * removed first so they are not added twice.
   */
  public static final void choice(Variable t, SynkronixGuiImpl context) {
    boolean newitem = false;
    Choice target = null;

    if (t.getGuiObject() == null) {
      target = new Choice();
      newitem = true;

      context.add(target, context);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (Choice) t.getGuiObject();
      target.removeAll();
    }

    Variable parent = t;                                    // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    Variable oldNode = t;
    boolean children = false;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      // A child that has its own children is a group whose members each become items; oldNode
      // keeps the group so the walk resumes at its next sibling.
      oldNode = t;
      children = false;

      if (t != null && t.getChild() != null) {
        t = t.getChild();
        children = true;
      }

      do {
        if (t != null) {
          String hyphen = t.getHyphenName();

          if (hyphen.equals(EVENTTYPE)) {
            eventtype = t;
          } else if (hyphen.equals(EVENTARG)) {
            eventarg = t;
          } else {
            // A child that occurs more than once gives one item per occurrence, using subscripts 1
            // to occurs().
            if (t.occurs() != 1) {
              for (int i = 1; i <= t.occurs(); i++) {
                target.addItem(t.subscript(i).toString());
              }
            } else {
              target.addItem(t.toString());
            }
          }

          t = t.getSibling();
        }
      } while (children && t != null);

      t = oldNode;

      if (t != null) {
        t = t.getSibling();
      }

      if (t != null) {
      } else {
        break;
      }
    }

    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      target.setVisible(true);
    }
  }
  
  /**
   * Lock held while list entries are read and added, shared by every list built here.
   */
  static Object syncObject = new Object();

  /**
   * Like choice, but for a List; a MULTIPLE child switches multiple selection. Unlike the other
   * builders, the loop stops when no child is left, so a node without children adds no items.
   */
  public static final void list(Variable t, SynkronixGuiImpl context) {
    if (t == null) {
      return;
    }

    boolean newitem = false;
    List target = null;

    if (t.getGuiObject() == null) {
      target = new List();
      newitem = true;

      context.add(target, context);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (List) t.getGuiObject();
      target.removeAll();
    }

    Variable parent = t;                                    // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    Variable oldNode = t;
    boolean children = false;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (t != null) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      oldNode = t;
      children = false;

      if (t != null && t.getChild() != null) {
        t = t.getChild();
        children = true;
      }

      do {
        if (t != null) {
          String hyphen = t.getHyphenName();

          if (hyphen.equals(EVENTTYPE)) {
            eventtype = t;
          } else if (hyphen.equals(EVENTARG)) {
            eventarg = t;
          } else if (hyphen.equals("MULTIPLE")) {
            target.setMultipleMode(t.toBoolean());
          } else {
            if (t.occurs() != 1) {

              // Hold the lock while each entry is added to the list.

              for (int i = 1; i <= t.occurs(); i++) {
                // For each occurrence, the subscripted element is read, added, then released
                // inside the lock; a failure skips only that entry.
                synchronized(syncObject) {
                  try {
                    Variable vnext = t.subscript(i);

                    if (vnext != null) {
                      String addition = vnext.toString();
                      target.add(addition);
                      vnext.releaseSubscript();
                    }
                  } catch (Throwable ie) {}
                }
              }
            } else {
              synchronized(syncObject) {
                try {
                  target.add(t.toString());
                } catch (Throwable ie) {}
              }
            }
          }

          t = t.getSibling();
        }
      } while (children && t != null);

      t = oldNode;

      if (t != null) {
        t = t.getSibling();
      }
    }

    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);
    // The list is made visible on every build and refresh, not only when it is new.
    target.setVisible(true);

    if (newitem) {
      target.setVisible(true);
    }
  }

  /**
   * Same pattern as canvas. The state is taken from the node's boolean value, and a TEXTLABEL
   * child sets the box's label.
   */
  public static final void checkbox(Variable t, SynkronixGuiImpl context) {
    boolean newitem = false;
    Checkbox target = null;

    if (t.getGuiObject() == null) {
      target = new Checkbox();
      newitem = true;

      context.add(target, context);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (Checkbox) t.getGuiObject();
    }

    target.setState(t.toBoolean());

    Variable parent = t;                                     // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else if (hyphen.equals("TEXTLABEL")) {
          target.setLabel(t.toString().trim());
        } else {
          update(t, context);
        }

        t = t.getSibling();
      }

      if (t != null) {
      } else {
        break;
      }
    }

    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      target.setVisible(true);
    }
  }

  /**
   * Same pattern as canvas, for a horizontal scrollbar; MIN and MAX children set its range.
   */
  public static final void hscrollbar(Variable t, SynkronixGuiImpl context) {
    boolean newitem = false;
    Scrollbar target = null;

    if (t.getGuiObject() == null) {
      target = new Scrollbar(Scrollbar.HORIZONTAL);
      newitem = true;

      context.add(target, context);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (Scrollbar) t.getGuiObject();
    }

    Variable parent = t;                                    // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else if (hyphen.equals("MIN")) {
          try {
            target.setMinimum(t.toInt());
          } catch (Throwable ie) {}
        } else if (hyphen.equals("MAX")) {
          try {
            target.setMaximum(t.toInt());
          } catch (Throwable ie) {}
        } else {
          update(t, context);
        }

        t = t.getSibling();
      }

      if (t != null) {
      } else {
        break;
      }
    }

    // The value is set after the children, so MIN and MAX are in place first; setting it before
    // could bound it to the previous range.
    target.setValue(parent.toInt());
    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      target.setVisible(true);
    }
  }

   /**
    * Same as hscrollbar for a vertical scrollbar, including setting the value after MIN and MAX.
    */
   public static final void vscrollbar(Variable t, SynkronixGuiImpl context) {

    boolean newitem = false;
    Scrollbar target = null;

    if (t.getGuiObject() == null) {
      target = new Scrollbar(Scrollbar.VERTICAL);
      newitem = true;

      context.add(target, context);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (Scrollbar) t.getGuiObject();
    }

    Variable parent = t;                                    // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else if (hyphen.equals("MIN")) {
          try {
            target.setMinimum(t.toInt());
          } catch (Throwable ie) {}
        } else if (hyphen.equals("MAX")) {
          try {
            target.setMaximum(t.toInt());
          } catch (Throwable ie) {}
        } else {
          update(t, context);
        }

        t = t.getSibling();
      }

      if (t != null) {
      } else {
        break;
      }
    }

    target.setValue(parent.toInt());
    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      target.setVisible(true);
    }
  }

  /**
   * Builds an applet node as a panel that fills the page's track panel when running as an applet
   * with that panel still empty, and as a FrameComponent otherwise. It returns the container
   * built, or null if finishing fails. Children other than MENU are built into it with a cloned
   * context.
   */
  public static final Container applet(Variable t, SynkronixGuiImpl context, boolean quietShow) {
    Variable node = t;
    FrameComponent target = null;
    AppletComponent targetpanel = null;
    Container appletPanel = Utilities.getTrackPanel();

    if (t.getGuiObject() == null) {
      String title = null;

      if (node != null) {
        try {
          title = node.toString();
        } catch (Exception ie) {
          title = "Default Frame Exception";
        }
      }

      // A title longer than 80 characters keeps everything from index 20 and gains "...", so a
      // 100-character title becomes 80 characters plus the ellipsis.
      if (title.length() > 80) {
        title = title.substring(20) + "...";
      }

      if (appletPanel != null && Utilities.isApplet()) {
        int number;

        try {
          number = appletPanel.getComponentCount();
        } catch (Exception ie) {
          number = appletPanel.getComponentCount();
        }

        // Only the first applet node takes the empty track panel; later ones open separate frames.
        if (number == 0) {
          targetpanel = new AppletComponent();
          appletPanel.setLayout(new BorderLayout());
          appletPanel.add((Component) targetpanel, BorderLayout.CENTER);
          appletPanel.invalidate();
          t.setGuiObject(targetpanel);
        } else {
          target = new FrameComponent(title);
          target.toFront();
        }
      } else {
        target = new FrameComponent(title);
        target.toFront();
      }

      if (target != null) {
        // The small initial size is replaced when the frame is packed at the end.
        target.setSize(10, 10);
        t.setGuiObject(target);
      }
    } else {
      Object o = t.getGuiObject();

      // On refresh, the stored object's type decides whether the frame or the panel path is used.
      if (o instanceof Frame) {
        target = (FrameComponent) o;
      } else if (o instanceof Panel) {
        targetpanel = (AppletComponent) o;
      }

      if (!context.rebuild) {
        if (target != null) {
          return (Container) target;
        }

        return (Container) targetpanel;
      }
    }

    try {
      if (target != null) {
        // addNotify gives the container its peer before children are added, and any failure is
        // ignored.
        target.addNotify();
      }

      if (targetpanel != null) {
        try {
          targetpanel.addNotify();
        } catch (Exception ie) {}
      }
    } catch (Exception ie) {}

    // establish a new context
    SynkronixGuiImpl cloned = context.guiclone();

    // The clone directs children into the frame, or into the applet panel, since getContainer
    // prefers a panel over a frame.
    if (target != null) {
      cloned.frameContext = target;
    }

    if (targetpanel != null) {
      cloned.panelContext = targetpanel;
    }

    Variable parent = t;                                     // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        if (target != null) {
          t = buildComponentProperties((Component) target, t);
        } else {
          t = buildComponentProperties((Component) targetpanel, t);
        }

        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else {
          if (hyphen.equals("MENU")) {
            ;                       // skip in subsequent pass
          } else {
            update(t, cloned);
          }
        }

        t = t.getSibling();
      }

      // The method finishes only when the children run out: it registers events, lays out, shows
      // the frame unless quiet, and returns.
      if (t == null) {
        if (target != null) {
          mapEventVariable((Object) target, parent, eventlistens, eventtype,
                           eventarg);
        } else {
          mapEventVariable((Object) targetpanel, parent, eventlistens,
                           eventtype, eventarg);
        }

        try {
          if (target != null) {
            try {
               target.invalidate();
               target.addNotify();
               try { target.pack(); } catch (Throwable ttt) {}
            } catch (Exception ttt) {}

            try {
              if (!quietShow) {
                target.setVisible(true);
              }

              return (Container) target;
            } catch (Exception ttt) { return (Container) target; }
          } else {
            // The applet panel is always shown, and the track panel is validated and repainted so
            // the new panel appears in the page.
            targetpanel.invalidate();
            try { targetpanel.addNotify(); } catch (Exception iiioee) {}
            targetpanel.setVisible(true);
            appletPanel.validate();
            appletPanel.repaint();

            return (Container) targetpanel;
          }
        } catch (Throwable t5) {
          return null;
        }
      }
    }
  }

  /**
   * Same pattern as canvas. Children are built into the panel through a clone whose panelContext
   * outranks any enclosing frame or window.
   */
  public static final void panel(Variable t, SynkronixGuiImpl context) {
    boolean newitem = false;
    Panel target = null;

    if (t.getGuiObject() == null) {
      target = new Panel();
      newitem = true;

      context.add(target, context);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (Panel) t.getGuiObject();
    }

    // establish a new context
    SynkronixGuiImpl cloned = context.guiclone();

    cloned.panelContext = target;

    Variable parent = t;                                     // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else {
          update(t, cloned);
        }

        t = t.getSibling();
      }

      if (t != null) {
      } else {
        break;
      }
    }

    mapEventVariable((Object) target, parent, eventlistens, eventtype, eventarg);

    if (newitem) {
      target.setVisible(true);
    }
  }

  /**
   * Builds a top-level FrameComponent titled from the node's text. It returns the existing frame
   * without rebuilding when rebuild is false. Children other than MENU are built with a cloned
   * context; updateInner adds the menu bar afterwards.
   */
  public static final FrameComponent frame(Variable t, SynkronixGuiImpl context, boolean quietShow) {
    Variable node = t;
    FrameComponent target = null;

    if (t.getGuiObject() == null) {
      String title = null;

      if (node != null) {
        try {
          title = node.toString();
        } catch (Exception ie) {
          title = "Default Frame Exception";
        }
      }

      if (title.length() > 80) {
        // A title over 80 characters drops its first 20 characters; unlike applet, no ellipsis is
        // added.
        title = title.substring(20);
      }

      target = new FrameComponent(title);
      target.toFront();
      target.setSize(10, 10);
      t.setGuiObject(target);
    } else {
      target = (FrameComponent) t.getGuiObject();

      if (!context.rebuild) {
        return target;
      }
    }

    try {
      target.addNotify();
    } catch (Exception ttt) {}

    // establish a new context
    SynkronixGuiImpl cloned = context.guiclone();

    // The clone's frameContext sends the frame's children into this frame, and window and dialog
    // nodes among them use it as owner.
    cloned.frameContext = target;

    Variable parent = t;                                     // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else {
          if (hyphen.equals("MENU")) {
            ;                       // skip in subsequent pass
          } else {
            update(t, cloned);
          }
        }

        t = t.getSibling();
      }

      if (t == null) {
        mapEventVariable((Object) target, parent, eventlistens, eventtype,
                         eventarg);

        try {
          target.invalidate();
          try { target.addNotify(); } catch (Exception tttx) {}
          try { target.pack();      } catch (Throwable ttt) {}

          // quietShow builds and packs the frame but leaves it hidden, as updateQuiet needs.
          if (!quietShow) {
            target.setVisible(true);
          }

          return target;
        } catch (Throwable t5) {
          return null;
        }
      }
    }
  }

  public static final void window(Variable t, SynkronixGuiImpl context) {
    Window target = null;

    if (t.getGuiObject() == null) {
      // A window is owned by the enclosing frame context; it is packed but never shown here.
      target = new Window(context.frameContext);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (Window) t.getGuiObject();
    }

    // establish a new context
    SynkronixGuiImpl cloned = context.guiclone();

    // getContainer prefers the window over the frame, so children go into the window.
    cloned.windowContext = target;

    Variable parent = t;                                     // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else {
          update(t, cloned);
        }

        t = t.getSibling();
      }

      if (t == null) {
        mapEventVariable((Object) target, parent, eventlistens, eventtype,
                         eventarg);

        try {
          target.invalidate();
          target.pack();
        } catch (Throwable t5) {}

        return;
      }
    }
  }

  public static final void dialog(Variable t, SynkronixGuiImpl context) {
    java.awt.Dialog target = null;

    if (t.getGuiObject() == null) {
      // A dialog is owned by the enclosing frame, starts non-modal, and is packed but not shown
      // here.
      target = new java.awt.Dialog(context.frameContext, false);
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (java.awt.Dialog) t.getGuiObject();
    }

    // establish a new context
    SynkronixGuiImpl cloned = context.guiclone();

    cloned.windowContext = target;

    Variable parent = t;                                     // save as parent
    Variable eventtype = null;
    Variable eventarg = null;
    int eventlistens = 0;
    int temp = 0;

    t = t.getChild();

    while (true) {
      while (true) {
        t = buildComponentProperties((Component) target, t);
        temp = buildEvent(t);

        if (temp == -1) {
          break;
        } else {
          eventlistens |= temp;

          t = t.getSibling();
        }
      }

      if (t != null) {
        String hyphen = t.getHyphenName();

        if (hyphen.equals(EVENTTYPE)) {
          eventtype = t;
        } else if (hyphen.equals(EVENTARG)) {
          eventarg = t;
        } else if (hyphen.equals("MODAL")) {
          try {
            target.setModal(t.toBoolean());
          } catch (Throwable ie) {}
        } else {
          update(t, cloned);
        }

        t = t.getSibling();
      }

      if (t == null) {
        mapEventVariable((Object) target, parent, eventlistens, eventtype,
                         eventarg);

        try {
          target.invalidate();
          target.pack();
        } catch (Throwable t5) {}

        return;
      }
    }
  }

  /**
   * Builds a MenuBar from a MENU node. Each child becomes a Menu labelled by its trimmed text, and
   * each member of a group child becomes a menu item. A member's own group children may give a
   * MENUSHORTCUT key code or a CHECKBOX state. The bar is set on fc, or on the context's frame
   * when fc is null.
   */
  public static final void menu(FrameComponent fc, Variable t, SynkronixGuiImpl context) {
    MenuBar target = null;

    if (t.getGuiObject() == null) {
      target = new MenuBar();
      t.setGuiObject(target);
    } else if (!context.rebuild) {
      return;
    } else {
      target = (MenuBar) t.getGuiObject();
    }

    Variable parentp = t;
    Variable specialp = null;

    // The outer loop body runs once and always reaches the return at its end.
    while (true) {
      int shortcut = -1;
      int checkbox = 0;
      boolean checkboxstate = false;

      if (parentp.getChild() != null) {
        parentp = parentp.getChild();

        Menu menutop = null;

        while (true) {
          menutop = new Menu(parentp.toString().trim());

          if (parentp.isGroup()) {
            specialp = parentp.getChild();

            while (true) {
              // The shortcut and checkbox settings come from a member's own children; they are
              // reset after every item so they apply to one item only.
              if (specialp.isGroup()) {
                for (Variable vv = specialp.getChild(); vv != null;
                     vv = vv.getSibling()) {
                  String name = vv.getHyphenName();

                  if (name.equals("MENUSHORTCUT")) {
                    shortcut = vv.toInt();
                  } else if (name.equals("CHECKBOX")) {
                    checkboxstate = vv.toBoolean();
                    checkbox = 1;
                  }
                }
              }

              if (checkbox == 0) {
                MenuItem mi = new MenuItem(specialp.toString().trim());

                try {
                  if (shortcut != -1) {
                    mi.setShortcut(new MenuShortcut(shortcut));
                  }
                } catch (Throwable t5) {}

                menutop.add(mi);
                // Items are registered with mask 0; their action events still run the node's
                // handler, because handleEvent's action case ignores the mask.
                mapEventVariable((Object) mi, specialp);
              } else {
                CheckboxMenuItem cbmi =
                  new CheckboxMenuItem(specialp.toString().trim(), checkboxstate);

                try {
                  if (shortcut != -1) {
                    cbmi.setShortcut(new MenuShortcut(shortcut));
                  }
                } catch (Throwable t5) {}

                menutop.add(cbmi);
                mapEventVariable((Object) cbmi, specialp);
              }

              specialp = specialp.getSibling();
              shortcut = -1;
              checkbox = 0;

              if (specialp != null) {
              } else {
                break;
              }
            }
          }

          target.add(menutop);

          parentp = parentp.getSibling();

          if (parentp != null) {
          } else {
            break;
          }
        }

        if (fc == null) {
          fc = context.frameContext;
        }

        // Without a frame the bar is built but attached nowhere.
        if (fc != null) {
          fc.setMenuBar(target);
        }
      }

      return;
    }
  }

  /**
   * Frame that tiles itself on first show or resize, forwards events to the static handleEvent
   * before its own dispatch, and turns window-listener callbacks into old-style window events. It
   * can also run a program paragraph on each paint and draws registered images over its contents.
   */
  private static class FrameComponent extends Frame implements WindowListener {
    private Variable graphics = null;
    private ICobolInterface program = null;
    private int paragraph = -1;
    private Vector<Image> images = new Vector<Image>();
    private Vector<Rectangle> rectangles = new Vector<Rectangle>();

    /**
     * Set once the frame has been placed by Tiler, so later shows and resizes keep the frame where
     * it is.
     */
    private boolean tiled = false;

    @Override
    public void setVisible(boolean state) {
      // Only the first show, or the first resize, asks Tiler for a location, using the size at
      // that moment; hiding never moves the frame.
      if (state) {
        if (!tiled) {
          Dimension d = getSize();
          setLocation(Tiler.getNextLocation(d.width, d.height));
          tiled = true;
        }
      }

      super.setVisible(state);
    }

    @Override
    public void setSize(int width, int height) {
      // applet and frame call setSize(10, 10) right after construction, so placement usually
      // happens here, with the size the frame had before that call.
      if (!tiled) {
        Dimension d = getSize();
        setLocation(Tiler.getNextLocation(d.width, d.height));
        tiled = true;
      }

      super.setSize(width, height);
    }

    /**
     * addNotify gives the frame its peer before the window listener and icon are set.
     */
    public FrameComponent() {
      addNotify();
      addWindowListener(this);
      Image iconImage = Utilities.getIconImage();

      if (iconImage != null) {
        setIconImage(iconImage);
      }
    }

    public FrameComponent(String title) {
      setTitle(title);
      addNotify();
      addWindowListener(this);

      Image iconImage = Utilities.getIconImage();

      if (iconImage != null) {
        setIconImage(iconImage);
      }
    }

    /**
     * With a graphics node, program and paragraph, each paint hands the Graphics to the node and
     * runs that paragraph to draw.
     */
    public FrameComponent(String title, Variable graphics, ICobolInterface program,
                          int paragraph) {
      setTitle(title);
      addNotify();
      this.graphics = graphics;
      this.program = program;
      this.paragraph = paragraph;
      addWindowListener(this);

      Image iconImage = Utilities.getIconImage();

      if (iconImage != null) {
        setIconImage(iconImage);
      }
    }

    @Override
    public boolean handleEvent(Event evt) {
      // The static dispatcher goes first; only events it does not report handled reach the
      // old-style per-kind methods and then the Frame's default handling.
      if (SynkronixGuiImpl.handleEvent(evt)) {
        return true;
      }

      boolean retVal = false;

      switch (evt.id) {
        case Event.KEY_ACTION:
        case Event.KEY_PRESS: {
                 retVal = keyDown(evt, evt.key); break;
               }

        case Event.KEY_ACTION_RELEASE:
        case Event.KEY_RELEASE: {
                                  retVal = keyUp(evt, evt.key); break;
                                }

        case Event.MOUSE_DOWN: {
                                 retVal = mouseDown(evt, evt.x, evt.y); break;
                               }

        case Event.MOUSE_UP: {
                               retVal = mouseUp(evt, evt.x, evt.y); break;
                             }

        case Event.MOUSE_MOVE: {
                                 retVal = mouseMove(evt, evt.x, evt.y); break;
                               }

        case Event.MOUSE_ENTER: {
                                  retVal = mouseEnter(evt, evt.x, evt.y); break;
                                }

        case Event.MOUSE_EXIT: {
                                 retVal = mouseExit(evt, evt.x, evt.y); break;
                               }

        case Event.MOUSE_DRAG: {
                                 retVal = mouseDrag(evt, evt.x, evt.y); break;
                               }

        case Event.ACTION_EVENT: {
                                   retVal = action(evt, evt.target); break;
                                 }

        case Event.GOT_FOCUS: {
                                   retVal = gotFocus(evt, evt.target); break;
                                 }

        case Event.LOST_FOCUS: {
                                 retVal = lostFocus(evt, evt.target); break;
                               }

        default:
      }

      return (retVal) ? retVal : super.handleEvent(evt);
    }

    @Override
    public void paint(Graphics g) {
      super.paint(g);

      // The paint Graphics is stored on the node before the paragraph runs, so the paragraph can
      // draw through it; any failure in the paragraph is ignored.
      if (graphics != null) {
        graphics.setGuiObject(g);

        if (paragraph != -1) {
          try {
            program.run(-1, paragraph);
          } catch (Throwable t) {}
        }
      }

      drawImages(g);
    }

    public boolean imageUpdate(Image img, int info, int x, int y, int width, int height) {
      // Repaints once an image is fully loaded and then stops further updates.
      if ((info&ImageObserver.ALLBITS) != 0) {
        repaint();

        return false;
      }

      return true;
    }

    /**
     * Images and their rectangles are kept in parallel vectors at the same index; registering adds
     * one entry to each.
     */
    public synchronized void registerImage(Image img, Rectangle r) {
      images.addElement(img);
      rectangles.addElement(r);
    }

    public synchronized void unregisterImage(Image img) {
      // Removes every matching image together with its rectangle, so the two vectors stay aligned.
      for (int i = 0; i < images.size(); i++) {
        Image myi = images.elementAt(i);

        if (myi == img) {
          images.removeElementAt(i);
          rectangles.removeElementAt(i);
        }
      }
    }

    public synchronized void drawImages(Graphics g) {
      for (int i = 0; i < images.size(); i++) {
        Image myi = images.elementAt(i);
        Rectangle r = rectangles.elementAt(i);
        int x = r.x;
        int y = r.y;
        int w = r.width;
        int h = r.height;

        // A negative width or height in the rectangle draws the image at its natural size;
        // otherwise it is scaled into the rectangle.
        if (w >= 0 && h >= 0) {
          g.drawImage(myi, x, y, w, h, this);
        } else {
          g.drawImage(myi, x, y, this);
        }
      }
    }

    // WindowListener methods
    public void windowActivated(WindowEvent e) {}

    public void windowClosed(WindowEvent e) {}

    /**
     * Closing, iconify, deiconify and open become WINDOW_DESTROY, WINDOW_ICONIFY, WINDOW_DEICONIFY
     * and WINDOW_EXPOSE events targeted at this frame, so they reach the static handleEvent
     * through the frame's own registration.
     */
    public void windowClosing(WindowEvent e) {
      handleEvent(new Event((Object) this, Event.WINDOW_DESTROY,
                              e.getWindow()));
    }

    public void windowDeactivated(WindowEvent e) {}

    public void windowDeiconified(WindowEvent e) {
      handleEvent(new Event((Object) this, Event.WINDOW_DEICONIFY,
                              e.getWindow()));
    }

    public void windowIconified(WindowEvent e) {
      handleEvent(new Event((Object) this, Event.WINDOW_ICONIFY,
                              e.getWindow()));
    }

    public void windowOpened(WindowEvent e) {
      handleEvent(new Event((Object) this, Event.WINDOW_EXPOSE,
                              e.getWindow()));
    }
  }

  /**
   * Panel used when an applet node is shown inside the page. It routes events the same way as
   * FrameComponent and draws registered images, but runs no paint paragraph and has no window
   * events.
   */
  private static class AppletComponent extends Panel {
    private Vector<Image> images = new Vector<Image>();
    private Vector<Rectangle> rectangles = new Vector<Rectangle>();

    public AppletComponent() {}

    /**
     * The title is accepted but not used, since a panel has no title bar.
     */
    public AppletComponent(String title) {}

    @Override
    public boolean handleEvent(Event evt) {
      // As in FrameComponent, the static dispatcher gets the first chance at every event.
      if (SynkronixGuiImpl.handleEvent(evt)) {
        return true;
      }

      boolean retVal = false;

      switch (evt.id) {
        case Event.KEY_ACTION:
        case Event.KEY_PRESS: {
                 retVal = keyDown(evt, evt.key); break;
               }

        case Event.KEY_ACTION_RELEASE:
        case Event.KEY_RELEASE: {
                                  retVal = keyUp(evt, evt.key); break;
                                }

        case Event.MOUSE_DOWN: {
                                 retVal = mouseDown(evt, evt.x, evt.y); break;
                               }

        case Event.MOUSE_UP: {
                               retVal = mouseUp(evt, evt.x, evt.y); break;
                             }

        case Event.MOUSE_MOVE: {
                                 retVal = mouseMove(evt, evt.x, evt.y); break;
                               }

        case Event.MOUSE_ENTER: {
                                  retVal = mouseEnter(evt, evt.x, evt.y); break;
                                }

        case Event.MOUSE_EXIT: {
                                 retVal = mouseExit(evt, evt.x, evt.y); break;
                               }

        case Event.MOUSE_DRAG: {
                                 retVal = mouseDrag(evt, evt.x, evt.y); break;
                               }

        case Event.ACTION_EVENT: {
                                   retVal = action(evt, evt.target); break;
                                 }

        case Event.GOT_FOCUS: {
                                   retVal = gotFocus(evt, evt.target); break;
                                 }

        case Event.LOST_FOCUS: {
                                 retVal = lostFocus(evt, evt.target); break;
                               }

        default:
      }

      return (retVal) ? retVal : super.handleEvent(evt);
    }

    @Override
    public void paint(Graphics g) {
      super.paint(g);
      // Registered images are drawn after the panel and its children paint.
      drawImages(g);
    }

    public boolean imageUpdate(Image img, int info, int x, int y, int width, int height) {
      if ((info&ImageObserver.ALLBITS) != 0) {
        repaint();

        return false;
      }

      return true;
    }

    /**
     * Same parallel-vector rule as in FrameComponent.
     */
    public synchronized void registerImage(Image img, Rectangle r) {
      images.addElement(img);
      rectangles.addElement(r);
    }

    public synchronized void unregisterImage(Image img) {
      for (int i = 0; i < images.size(); i++) {
        Image myi = images.elementAt(i);

        if (myi == img) {
          images.removeElementAt(i);
          rectangles.removeElementAt(i);
        }
      }
    }

    public synchronized void drawImages(Graphics g) {
      for (int i = 0; i < images.size(); i++) {
        Image myi = images.elementAt(i);
        Rectangle r = rectangles.elementAt(i);
        int x = r.x;
        int y = r.y;
        int w = r.width;
        int h = r.height;

        // A negative width or height draws at natural size, as in FrameComponent.
        if (w >= 0 && h >= 0) {
          g.drawImage(myi, x, y, w, h, this);
        } else {
          g.drawImage(myi, x, y, this);
        }
      }
    }
  }
}
