/*
 * Dispatches item-help and help-cursor requests from a component to whatever help handler is
 * available. On first use, init reads the "HELP-PROGRAM" global parameter, loads that class and
 * keeps it in one of two static fields. If it is an ICallTarget, it is called with the component's
 * help details; if it is a Runnable, it is just run. Otherwise a dialog shows the component's help
 * string, if it has one.
 */
package com.welbenex.ecs.jfc;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.RuntimeEnvironment;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Server-side hooks and support for
 * server-side program help.
 */
public class HelpSystem
{
  public static final int ITEM_HELP = 0;
  public static final int HELP_CURSOR = 1;

  // if there is a global parameter named "HELP-PROGRAM" then it is considered
  // to be the name of the help system class
  // if this is defined, create an instance of this object and call it with all
  // needed parameters

  private static boolean initialized = false;
  private static ICallTarget helpProgram = null;
  private static Runnable helpProgramRunnable = null;

  private static void init()
  {
    if (initialized)
      return;

    // Set before loading, so a failed load is not retried; later requests then fall back to the
    // dialog.
    initialized = true;

    try
    {
      String helpProgramName = RuntimeEnvironment.getGlobalParameter("HELP-PROGRAM");

      if (helpProgramName != null)
      {
        // Turns a path into a class name, e.g. "com/x/Help.class" becomes "com.x.Help".
        helpProgramName = helpProgramName.replace(File.separatorChar, '.');
        helpProgramName = helpProgramName.replace('/', '.');
        if (helpProgramName.endsWith(".class"))
          helpProgramName = helpProgramName.substring(0, helpProgramName.length() - 6);
        else if (helpProgramName.endsWith(".java"))
          helpProgramName = helpProgramName.substring(0, helpProgramName.length() - 5);

        // Needs a public no-argument constructor; any failure is swallowed and leaves both handler
        // fields null.
        Object helpProgramObject = Class.forName(helpProgramName).newInstance();

        if (helpProgramObject != null)
        {
          // ICallTarget is checked first, so an object that is both is called rather than run.
          if (helpProgramObject instanceof ICallTarget)
            helpProgram = (ICallTarget) helpProgramObject;
          else if (helpProgramObject instanceof Runnable)
            helpProgramRunnable = (Runnable) helpProgramObject;
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  public static void itemHelp(AcceptEvent helpEvent, LComponent source)
  {
    help(helpEvent, source, ITEM_HELP);
  }

  public static void helpCursor(AcceptEvent helpEvent, LComponent source)
  {
    help(helpEvent, source, HELP_CURSOR);
  }

  private static void help(AcceptEvent helpEvent, LComponent source, int type)
  {
    try
    {
      init();

      if (helpProgram != null)
      {
        String helpString = source.getHelpString();

        // Order: help id, request type, source, help string, event.
        Object[] param = new Object[5];
        param[0] = source.getHelpId();
        param[1] = type;
        param[2] = source;
        // A missing help string is passed as a single space rather than null.
        param[3] = helpString != null ? helpString : " ";
        param[4] = helpEvent;

        helpProgram.call(null, param);
      }
      else if (helpProgramRunnable != null)
        helpProgramRunnable.run();
      else
      {
        String helpString = null;

        if (source != null)
        {
          helpString = source.getHelpString();

          // No dialog appears when the component has no help string.
          if (helpString != null)
          {
            int messageType = JOptionPane.INFORMATION_MESSAGE;
            String typeString;

            if (type == ITEM_HELP)
              typeString = "Item Help";
            else
              typeString = "Help Cursor";

            JOptionPane.showMessageDialog(source, helpString, typeString, messageType, null);
          }
        }
      }
    }
    catch (Throwable e)
    {
    }
  }
}
