/*
 * Exposes Java programs as RMI services. main reads each argument not starting with "-" as
 * [bind=]program[:method[:signature]], builds an rmi object for it and rebinds it under the bind
 * name. It repeats the whole pass until at least one binding succeeds, and between failed passes
 * it can start a registry class in process. The constructor loads and instantiates the program and
 * picks the method to call. When no method is named, that is callGiving(parameterList) or
 * call(boolean[], Object[]); otherwise it is found by name or by signature codes. Remote callers
 * reach the program through call, which adapts the incoming Serializable array to that method.
 */
package com.welbenex.ecs.run;

import com.welbenex.ecs.api.ICallRemoteTarget;
import com.welbenex.ecs.exec.Dialog;
import com.welbenex.ecs.exec.parameterList;

import java.awt.Toolkit;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;

/**
 * Binds programs as remotely callable RMI services
 */
public class rmi extends UnicastRemoteObject implements ICallRemoteTarget {

  /**
   * default server to run if no running server is found
   */
  public static final String DEFAULT_REGISTRY_SERVER = "sun.rmi.registry.RegistryImpl";

  /**
   * server to run instead of default
   */
  public static String registryServer = DEFAULT_REGISTRY_SERVER;

  /**
   * number of milliseconds to wait after starting the server
   */
  public static int WAIT_SERVER_MILLISECONDS = 2000;

  /**
   * Class object for boolean[]
   */
  private static Class<?> booleanArrayClass = null;

  /**
   * Whether starting a registry server has already been attempted
   */
  private static boolean serverAttempted = true;


  /**
   * Resolve the boolean[] class
   */
  static {
    try {
      // "[Z" is the JVM name of boolean[], needed to look up call(boolean[], Object[]).
      booleanArrayClass = Class.forName("[Z");
    } catch (Throwable t) {}

    // The flag starts true, so attemptServerConnection does nothing until main clears it after a
    // "run" reply.
    serverAttempted = true;
  }

  /**
   * usage
   */
  private static void usage() {
    System.out.println(rmi.class.getName() +" Copyright (C) 2010-2025 Example Software.  All Rights Reserved.");
    System.out.println("");
    System.out.println("Usage:");
    System.out.println("");

    System.out.println("<java> " + rmi.class.getName() +
      " [bind=]program_id[:method[:signature]] ...");

    System.out.println("");

    System.out.println("program_id: The program_id or class_name is the program to run.");
    System.out.println("bind      : The externally bound name");
    System.out.println("method    : Alternative method name to invoke");
    System.out.println("signature : Signature of method using the following codes:");
    System.out.println("            B=byte, C=char, D=double, F=float, I=int, J=long,");
    System.out.println("            S=short, Z=boolean, Lclassname;");
    System.out.println("");

    System.out.println("Note: The rmiregistry service must be running before running this.");
    System.out.println("");
  }

  /**
   * main - execute this program
   * @param args  command line arguments
   */
  public static void main(String[] args) {

    // Usage is printed when there are no arguments or only "-?".
    if ((args == null) || (args.length == 0) ||
      ((args.length == 1) && ("-?".equals(args[0])))) {     
      usage();
      return;
    }

    // Initialize the AWT toolkit
    Toolkit.getDefaultToolkit();

    int counter = 0;
    do {
      // counter is reset on each pass, so the loop ends only after a pass that binds at least one
      // service.
      counter = 0;
      System.out.println("Attempting to bind server listeners:");
      for (int i = 0; i < args.length; i++) {
        try {
          if (args[i] != null) {
            // Arguments beginning with "-" are skipped.
            if (!args[i].startsWith("-")) {
              args[i] = args[i].trim();

              // Parse the incoming id to extract bind name and method name

              String name = args[i];
              String methodName = null;
              // The method part is split at the first colon before the bind name is taken, so an
              // '=' in a signature is left alone; "calc=com.x.Calc:add:(II)" gives method
              // "add:(II)", bind name "calc" and program "com.x.Calc". Without '=' the bind name
              // is the program name.
              int colonIndex = name.indexOf(':');
              if (colonIndex >= 0) {
                methodName = name.substring(colonIndex + 1);
                name = name.substring(0, colonIndex);
              }

              int equalsIndex = name.indexOf('=');
              String bindName = name;
              if (equalsIndex >= 0) {
                bindName = name.substring(0, equalsIndex);
                name = name.substring(equalsIndex + 1);
              }

              // Create a reference to the incoming program

              System.out.println("Creating reference to '" + args[i] + "'...");
              rmi interceptor = new rmi(bindName, name, methodName);

              System.out.println("Binding '" + bindName + "'...");
              // rebind replaces any existing binding of that name; an exception here or in the
              // constructor is caught below, printed, and leaves that argument uncounted.
              Naming.rebind(bindName, interceptor);
              System.out.println("Bound.");

              counter++;
            }
          }

        } catch (Throwable t) {
          System.out.println("ERROR: " + t);
        }
      }

      System.out.println("");
      if (counter == 1) {
        System.out.println(counter + " Service Started.");
      } else {
        System.out.println(counter + " Services Started.");
      }

      System.out.println("");

      // attemptServerConnection returns false before any reset and after an attempt has run, so
      // this help follows every pass that bound nothing.
      if ((counter == 0) && !attemptServerConnection()) {
        // The registry path is java.home plus bin/rmiregistry, with a placeholder used when the
        // property is absent.
        String rmiregistry = System.getProperty("java.home");
        if (rmiregistry != null) {
          if (!rmiregistry.endsWith(File.separator)) {
            rmiregistry += File.separator;
          }
          rmiregistry += "bin" + File.separator + "rmiregistry";
        }

        if (rmiregistry == null) {
          rmiregistry = "<jdk>" +  File.separator + "bin" +
            File.separator + "rmiregistry";
        }

        System.out.println("Check that the rmiregistry is started using " + rmiregistry);
        System.out.println("then try again.  The rmiregistry must have percobo.jar in its CLASSPATH.");
        System.out.println("");
        // "q" or "Q" exits; "run <class>" records the class and starts it; any other reply,
        // including an empty one, retries every binding.
        String s = Dialog.singleLineOfTextInput("Press Enter to continue, 'run class' for registry server, or Q to Quit: ");
        if (s != null) {
          s = s.trim();
          if (s.startsWith("q") || s.startsWith("Q")) {
            System.exit(0);
          } else if (s.startsWith("run ")) {
            s = s.substring(4).trim();
            registryServer = s;

            // Reset so the chosen registry server is started

            serverAttempted = false;
            // The flag was cleared just before this call so that one attempt can go ahead;
            // registryServer keeps the chosen class.
            attemptServerConnection();
            s = DEFAULT_REGISTRY_SERVER;
          }
        }
      }

    } while (counter == 0);
  }

  /**
   * attemptServerConnection - start the registry server in process, once
   */
  private static boolean attemptServerConnection() {
    // The flag is set before the attempt, so a class that fails to load is not tried again.
    if (!serverAttempted) {
      serverAttempted = true;
      try {
        Class<?> c = Class.forName(registryServer);
        Method m = c.getMethod("main", String[].class);
        if (m == null) {
          return false;
        }

        // Run the registry's main on its own thread

        new Thread() {
          public void run() {
            try {
              System.out.println("Invoking main rmiregistry...");
              // A null receiver works only for a static main; any exception is printed. Running on
              // its own thread lets this method return while the registry keeps running.
              m.invoke(null, new Object[] { new String[0] });
              System.out.println("Invoked.");
            } catch (Throwable t) {
              t.printStackTrace(System.out);
            }
          }
        }.start();

        // Wait for it to start

        try {
          // Give it time to settle
          System.out.println("Waiting " + (WAIT_SERVER_MILLISECONDS / 1000.0)
          +" seconds for rmi registry server to start.");
          // A fixed wait with no check on the registry, so true only means the attempt was
          // started.
          Thread.sleep(WAIT_SERVER_MILLISECONDS);
          System.out.println("Wait complete.");
          System.out.println("");
        } catch (Throwable t) {}
        return true;
      } catch (Throwable t) {
        return false;
      }
    }
    return false;
  }

  /**
   * Externally bound name
   */
  private String bindName;

  /**
   * Program instance
   */
  private Object program;


  /**
   * Program class
   */
  private Class<?> programClass;

  /**
   * Method called
   */
  private Method invocationMethod;

  /**
   * Is this a ParameterList call?
   */
  private boolean parameterListCall;

  /**
   * Is this a Callable call?
   */
  private boolean callableCall;

  /**
   * rmi
   *
   * @param bindName  externally bound name for this program
   * @param programName  program to launch
   * @param methodName  method to invoke, optionally followed by ':' and a signature
   * @exception Throwable if thrown while creating
   */
  public rmi(String bindName, String programName, String methodName) throws java.lang.Throwable {
    super();

    // Slashes and the platform file separator both become dots.
    programName = programName.replace('/', '.');
    programName = programName.replace(File.separatorChar, '.');

    // Only a lowercase ".class" suffix is removed here.
    if (programName.endsWith(".class")) {
      programName = programName.substring(0, programName.length() - 6);
    }

    this.bindName = bindName;

    programClass = Class.forName(programName);
    // This needs an accessible no-argument constructor; the single instance serves every remote
    // call.
    program = programClass.newInstance();

    if (methodName == null) {
      try {
        // getMethod throws rather than returning null when the method is absent, so the catch
        // leaves invocationMethod null and the fallback below is tried.
        invocationMethod = programClass.getMethod("callGiving", new Class[] {parameterList.class});
        if (invocationMethod != null) {
          parameterListCall = true;
        }
      } catch (Throwable t) {}

      if (invocationMethod == null) {
        try {
          // If neither entry exists, invocationMethod stays null and call reports no such method.
          invocationMethod = programClass.getMethod("call", new Class[] {booleanArrayClass, Object[].class});
          if (invocationMethod != null) {
            callableCall = true;
          }
        } catch (Throwable t) {}
      }

    } else {
      int colonIndex = methodName.indexOf(':');
      if (colonIndex >= 0) {
        String signature = methodName.substring(colonIndex + 1);
        methodName = methodName.substring(0, colonIndex);
        signature = signature.trim();
        methodName = methodName.trim();

        // The signature might be enclosed in parens and/or have a return type after them

        if (signature.startsWith("(")) {
          // Only the text inside the parentheses is kept, so "(ILjava.lang.String;)V" becomes
          // "ILjava.lang.String;".
          int index = signature.indexOf(')');
          if (index >= 0) {
            signature = signature.substring(1, index);
          } else {
            signature = signature.substring(1);
          }
        }

        // Count out how many there are

        int count = 0;
        // The first pass only sizes the array and must skip the same characters as the second:
        // "ILjava.lang.String;Z" counts 3, because i jumps to the ';' and so the letters of
        // "String" are not read as codes. An L with no ';' ends the scan uncounted.
        int signatureLength = signature.length();
        for (int i = 0; i < signatureLength; i++) {
          switch (signature.charAt(i)) {
            case 'B':
            case 'C':
            case 'D':
            case 'F':
            case 'I':
            case 'J':
            case 'S':
            case 'Z':
              count++;
              break;

            case 'L':
              i = signature.indexOf(';', i + 1);
              if (i < 0) {
                i = signatureLength;
              } else {
                count++;
              }
              break;

            default:
              break;
          }
        }

        Class<?>[] params = new Class[count];
        count = 0;

        for (int i = 0; i < signatureLength; i++) {
          switch (signature.charAt(i)) {
            case 'B': params[count++] = Byte.TYPE; break;
            case 'C': params[count++] = Character.TYPE; break;
            case 'D': params[count++] = Double.TYPE; break;
            case 'F': params[count++] = Float.TYPE; break;
            case 'I': params[count++] = Integer.TYPE; break;
            case 'J': params[count++] = Long.TYPE; break;
            case 'S': params[count++] = Short.TYPE; break;
            case 'Z': params[count++] = Boolean.TYPE; break;
            case 'L':
              int semicolon = signature.indexOf(';', i + 1);
              if (semicolon >= 0) {
                String className = signature.substring(i + 1, semicolon);
                // A class that cannot be loaded throws out of the constructor, so main prints the
                // error and skips this argument.
                params[count++] = Class.forName(className);
                i = semicolon;
              } else {
                i = signatureLength;
              }
              break;

            default:
              break;
          }
        }

        // getMethod needs an exact public match for the decoded parameter types.
        invocationMethod = programClass.getMethod(methodName, params);
      } else {
        Method methods[] = programClass.getMethods();
        int methodsLength = methods.length;
        // Without a signature the last public method with that name wins; with overloads the
        // choice depends on the order of getMethods, which is not specified.
        for (int i = 0; i < methodsLength; i++) {
          if (methods[i].getName().equals(methodName)) {
            invocationMethod = methods[i];
          }
        }
      }
    }
  }

  /**
   * @exception Exception if thrown while invoking the bound method
   */
  public synchronized Serializable call(Serializable[] params) throws java.lang.Exception {
    // synchronized lets only one remote call at a time run on this object and its single program
    // instance.
    if (invocationMethod == null) {
      System.out.println("ERROR: Cannot invoke service '" + bindName + "': no such method");
      return null;
    }

    System.out.println("Invoking bound service '" + bindName + "'");

    Object result = null;
    if (parameterListCall) {
      // The whole array is wrapped as one parameterList argument.
      result = invocationMethod.invoke(program, new Object[] { new parameterList(params) });
    } else if (callableCall) {
      // The boolean[] argument is passed as null, with the array as the Object[] argument.
      result = invocationMethod.invoke(program, new Object[] { null, params });
    } else {
      // Otherwise the array elements are the method's own arguments, so their count and types must
      // match.
      result = invocationMethod.invoke(program, (Object[]) params);
    }
    try {
      // A result that is not Serializable throws ClassCastException, which is caught, and null is
      // returned.
      return (Serializable) result;
    } catch (Throwable t) {}
    return null;
  }
}
