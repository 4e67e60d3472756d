/*
 * Launches another Java program inside the same JVM. run scans the arguments left to right and
 * sends each one that begins with "/", "-", "--" or "+" to option. The first other non-blank
 * argument is taken as the class to start. Options change shared state before the launch: they
 * redirect or discard the standard streams, set global parameters and switches, or set the timer
 * and beep fields that end reads afterwards. massage normalizes the program name, every later
 * argument passes unchanged to its public main(String[]) through reflection, and begin and end
 * bracket that call.
 */
package com.welbenex.ecs.run;

import com.welbenex.ecs.exec.Beep;
import com.welbenex.ecs.exec.LNF;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Switch;
import com.welbenex.ecs.exec.Version;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Launch another Java program
 */
public class app {

  /**                                                
   * message - report messages
   */
  public void message(String message) {
    System.out.println(message);
  }

  /**   
   * massage - adjust the incoming program name
   */
  protected String massage(String program) {
    // Upper-casing is used only for the suffix test, so ".class", ".CLASS" and ".Class" all match,
    // while the cut keeps the original case; for example "com/x/Foo.class" becomes "com.x.Foo"
    // once both kinds of slash become dots.
    String programCompare = program.toUpperCase();
    if (programCompare.endsWith(".CLASS")) {
      program = program.substring(0, program.length() - 6);
    }
    program = program.replace('/', '.');
    program = program.replace('\\', '.');
    return program;
  }

  /**                                                    
   * Start time, then time taken.
   */
  private long timer = 0L;

  /**
   * Beep when done?
   */
  private boolean beep = false;

  /**
   * discardStream - a print stream that drops everything written to it
   */
  private static PrintStream discardStream() {
    // Every byte goes to an empty write(int), so nothing written is kept; nosysout and nosyserr
    // install this in place of a real stream.
    return new PrintStream(new OutputStream() {
      public void write(int b) {}
    });
  }



  /**
   * option - process an option
   *
   * @return true if the parameter following the option was consumed
   */
  protected boolean option(String option, String param) {
    // Whole-word options are matched first and each returns false because none uses param; the
    // four stream options ignore case, while the rest must match case exactly. Anything unmatched
    // falls to the per-character scan below, and any Throwable from either stage yields false, so
    // the next argument is not consumed.
    try {
      if (option.equalsIgnoreCase("sysout=syserr")) {
        System.setOut(System.err);
        return false;
      } else if (option.equalsIgnoreCase("syserr=sysout")) {
        System.setErr(System.out);
        return false;
      } else if (option.equalsIgnoreCase("nosysout")) {
        System.setOut(discardStream());
        return false;
      } else if (option.equalsIgnoreCase("nosyserr")) {
        System.setErr(discardStream());
        return false;
      }

      else if (option.equals("version")) {
        Version.outputVersion();
        return false;
      }

      else if (option.equals("time")) {
        // A zero timer means timing is off; a repeated time option just restarts the clock.
        timer = System.currentTimeMillis();
        return false;
      }

      else if (option.equals("beep")) {
        beep = true;
        return false;
      }

      else if (option.equals("debug")) {
        RuntimeEnvironment.setGlobalParameter("DEBUGMODE", "true");
        return false;
      }

      else if ((option.equals("error")) || (option.equals("fileopenerrors"))) {
        RuntimeEnvironment.setGlobalParameter("FILEOPENERRORS", "true");
        return false;
      }

      else if ((option.equals("noerror")) || (option.equals("nofileopenerrors"))) {
        RuntimeEnvironment.setGlobalParameter("FILEOPENERRORS", "false");
        return false;
      }

      else if (option.equals("curses")) {
        RuntimeEnvironment.setGlobalParameter("USECURSES", "true");
        return false;
      }

      else if (option.equals("metal")) {
        LNF.setLookAndFeel("metal");
        return false;
      }

      else if (option.equals("motif")) {
        LNF.setLookAndFeel("motif");
        return false;
      }

      else if (option.equals("windows")) {
        LNF.setLookAndFeel("windows");
        return false;
      }

      // Each character of an unmatched option is handled in turn, so "dw" applies both d and w; a
      // branch that returns true ends the scan and tells run to skip param, e.g. "-o out.txt"
      // sends standard output to out.txt without treating out.txt as the program.
      char optionChar = ' ';
      for (int i = 0; i < option.length(); i++) {
        optionChar = option.charAt(i);
        if ((optionChar == 'a') || (optionChar == 'b')) {
          // ignored
        } else if (optionChar == '#') {
          // The inner loop rescans the whole option, so "#ab3" sets switches 0 and 1 from the
          // letters and 2 from '3' ('3' - '1' = 2), skipping '#'; returning true also consumes the
          // following argument.
          char c = ' ';
          for (int j = 0; j < option.length(); j++) {
            c = option.charAt(j);
            if ((c >= 'a') && (c <= 'z')) {
              Switch.setSwitch(c -'a', true);
            } else if ((c >= 'A') && (c <= 'Z')) {
              Switch.setSwitch(c -'A', true);
            } else if ((c >= '1') && (c <= '9')) {
              Switch.setSwitch(c -'1', true);
            }
          }
          return true;
        } else if (optionChar == 'c') {
          // The next argument is consumed as the config value even when it is null.
          if (param != null) {
            RuntimeEnvironment.setGlobalParameter("A-CONFIG", param);
          }
          return true;
        } else if (optionChar == 'd') {
          RuntimeEnvironment.setGlobalParameter("DEBUGMODE", "true");
        } else if ((optionChar == 'e') || (option.equals("ee"))) {
          // The file is truncated (append false) and becomes standard error; a failed open still
          // consumes the argument, while a null param returns nothing and the scan moves on to the
          // next character.
          try {
            if (param != null) {
              FileOutputStream fout = new FileOutputStream(param, false);
              PrintStream pout = new PrintStream(fout);
              System.setErr(pout);
              return true;
            }
          } catch (Throwable e) {
            return true;
          }
        } else if (option.equals("+e")) {
          try {
            if (param != null) {
              // Append mode keeps existing content; this branch is reached from an argument
              // written "+e", which run passes on with its plus sign.
              FileOutputStream fout = new FileOutputStream(param, true);
              PrintStream pout = new PrintStream(fout);
              System.setErr(pout);
              return true;
            }
          } catch (Throwable e) {
            return true;
          }
        } else if (optionChar == 'f') {
          // ignored
        } else if (optionChar == 'h') {
          message("ERROR: Cannot ignore hang-ups (option -h)");
        } else if (optionChar == 'i') {
          try {
            if (param != null) {
              // The named file replaces standard input for the launched program.
              FileInputStream fin = new FileInputStream(param);
              System.setIn(fin);
              return true;
            }
          } catch (Throwable e) {
            return true;
          }
        } else if (option.equals("import")) {
          message("ERROR: option -import not supported");
        } else if (optionChar == 'k') {
          message("ERROR: option -k not supported");
        } else if (optionChar == 'l') {
          // The version and config dump go to standard error, and the scan continues.
          System.err.println(Version.getVersion());
          RuntimeEnvironment.getGlobalRuntimeEnvironment().dumpConfig("SYSERR");
        } else if (optionChar == 'o') {
          try {
            if (param != null) {
              FileOutputStream fout = new FileOutputStream(param, false);
              PrintStream pout = new PrintStream(fout);
              System.setOut(pout);
              return true;
            }
          } catch (Throwable e) {
            return true;
          }
        } else if (option.equals("+o")) {
          try {
            if (param != null) {
              // Same as o but appending, reached from an argument written "+o".
              FileOutputStream fout = new FileOutputStream(param, true);
              PrintStream pout = new PrintStream(fout);
              System.setOut(pout);
              return true;
            }
          } catch (Throwable e) {
            return true;
          }
        } else if (optionChar == 'r') {
          // The next argument is always consumed here, even when it is null.
          RuntimeEnvironment.setGlobalParameter("DEBUGMODE", "true");
          message("ERROR: Cannot take debug commands from " + param + ", not supported (option -r)");
          return true;
        } else if (optionChar == 's') {
          message("ERROR: Cannot ignore shutdown (option -s)");
          return false;
        } else if (optionChar == 't') {
          try {
            if (param != null) {
              FileOutputStream fout = new FileOutputStream(param, false);
              PrintStream pout = new PrintStream(fout);
              // Only standard output is redirected, so the message below is written into the file
              // itself.
              System.setOut(pout);
              message("ERROR: Cannot duplicate sysout to screen and file (option -t)");
              return true;
            }
          } catch (Throwable e) {
            return true;
          }
        } else if (optionChar == 'v') {
          // The process ends at once, so arguments after this option are never processed.
          System.out.println(Version.getVersion());
          System.exit(0);
        } else if (option.equals("vv")) {
          System.out.println(Version.getVersion());
          System.exit(0);
        } else if (optionChar == 'w') {
          RuntimeEnvironment.setGlobalParameter("WARNINGS", "0");
          RuntimeEnvironment.setGlobalParameter("MAKE-ZERO", "0");
        } else if (optionChar == 'x') {
          RuntimeEnvironment.setGlobalParameter("DEBUG30", "1");
        } else if (optionChar == 'y') {
          try {
            if (param != null) {
              // Loading the class runs its static initializers, and failures are ignored; since
              // nothing returns true, run then treats the same class name as the next argument.
              Class.forName(param);
            }
          } catch (Throwable e) {}
        } else if ((optionChar >= '1') && (optionChar <= '8')) {
          // Digits '1' to '8' set switches 0 to 7.
          Switch.setSwitch(optionChar -'1', true);
        }

      }
      return false;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * begin - hook called before the program is invoked
   */
  protected void begin() {
  }

  /**
   * end - clean up and report timing
   */
  protected void end() {
    if (timer > 0L) {
      long timerEnd = System.currentTimeMillis();
      // timer holds the start time and then the duration; for example a start of 1000 and an end
      // of 1250 prints "Elapsed Time: 250ms".
      timer = timerEnd - timer;
      System.out.println("Elapsed Time: " + timer +"ms");
    }

    if (beep) {
      Beep.beep();
    }

  }

  /**
   * run - process options, then invoke the named program's main
   *
   * @param args  arguments
   */
  public void run(String[] args) {
    if (args == null) args = new String[0];
    String next = null;
    for (int i = 0; i < args.length; i++) {
      // Null and all-blank arguments are skipped.
      if (args[i] != null && args[i].trim().length() != 0) {
        next = null;
        // next is null for the last argument; option's true result makes the loop step past it.
        if (i < (args.length - 1)) {
          next = args[i + 1];
        }

        // A "--" argument is left to the branch below, which strips both dashes.
        if ((args[i].startsWith("/")) || (args[i].startsWith("-") && !args[i].startsWith("--"))) {
          // Dropping the single prefix character turns "-o" or "/o" into "o".
          if (option(args[i].substring(1), next)) {
            i++;
          }
        } else if (args[i].startsWith("--")) {
          if (option(args[i].substring(2), next)) {
            i++;
          }
        } else if (args[i].startsWith("+")) {
          // The plus sign is kept, which lets option tell "+o" and "+e" apart from "o" and "e".
          if (option(args[i], next)) {
            i++;
          }
        } else if (args[i].length() > 0) {
          String program = massage(args[i]);
          // Every argument after the program name is copied for the program, so none of them is
          // parsed as an option.
          int length = args.length - i - 1;
          String[] programArgs = new String[length];
          for (int j = 0; j < length; j++) {
            programArgs[j] = args[i + j + 1];
          }

          Class<?> objectClass = null;
          try {
            objectClass = Class.forName(program);
          } catch (Throwable t) {
            message("ERROR: Could not find program '" + program + "'.");
            return;
          }

          Class<?>[] paramClasses = new Class[1];
          paramClasses[0] = String[].class;
          Method m = null;
          try {
            m = objectClass.getMethod("main", paramClasses);
          } catch (Throwable t) {
            message("ERROR: Could not find main entry point for program '" + program + "' (not a program?).");
            return;
          }

          try {
            begin();
            // Method.invoke returns null for a void main, so System.exit runs only when main
            // returns an int, boxed as Integer, and that value becomes the exit status.
            Object result = m.invoke(program, new Object[] {programArgs});
            // end() also runs when main fails; the failure is reported below.
            end();
            if (result instanceof Integer) {
              System.exit(((Integer) result).intValue());
            }

          } catch (Throwable e) {
            // An InvocationTargetException wraps what main threw, so its cause is reported
            // instead.
            message("ERROR: Program '" + program + "' failed: " + ((e instanceof InvocationTargetException) ? e.getCause() : e));
            end();
          }

          // Only one program is launched per run; the loop ends here.
          return;
        }
      }
    }
  }

  /**
   * main - execute this program
   * @param args  command line arguments
   */
  public static void main(String[] args) {
    app program = new app();
    program.run(args);
  }




}
