/*
 * Runs an MPE intrinsic written in Java on behalf of a COBOL CALL. When the class loads, it reads
 * the trace switch and the default jar name from global runtime parameters, once. The constructor
 * finds the intrinsic in one of three places: a named jar, a shared and cached IntrinsicFile, or
 * the default jar. It tries the name as given, then in lower case, then in upper case. callGiving
 * converts each argument that is not omitted to the intrinsic's declared parameter class, invokes
 * the intrinsic, copies by-reference values back, and wraps the return value in a COBOL data type;
 * any Throwable there ends in a null result.
 */
package com.welbenex.ecs.exec;

import com.hp.mpe.IntrinsicFile;

import java.util.Hashtable;

/**
 * Emulate the execution of MPE intrinsic calls that have
 * been written in Java.
 */

public class MPEIntrinsic implements ICallableProgramGiving {
  /**
   * Shared by all instances and keyed by module name, so each non-jar module is opened once per
   * class load; it is created on first use and the shown code never removes entries.
   */
  private static Hashtable<String, IntrinsicFile> intrinsicFiles=null;
  /**
   * Used only when no module name is given; a non-null INTRINSICSJAR parameter replaces it.
   */
  private static String defaultJar = "sysintr.jar";
  private static boolean traceMode = false;

  static {
    // Runs once at class load, so a later change to either parameter has no effect on this class.
    setupIntrinsics();
  }

  private com.hp.mpe.Intrinsic intrinsic;
  private String name;

  private static void setupIntrinsics(){
    // Setup environment
    String value = null;
    try {
      // Any failure here is ignored and leaves tracing off.
      traceMode = RuntimeEnvironment.isGlobalParameter("MPETRACE");
    }catch (Throwable e){
    }

    try {
      // A null value or a failure keeps the built-in jar name.
      value = RuntimeEnvironment.getGlobalParameter("INTRINSICSJAR");
      if (value!=null) defaultJar = value;
    }catch (Throwable e){
    }
  }

  private String convertName(String n){
    // Every apostrophe becomes 't'; for example "A'B" becomes "AtB", and lookups use that form.
    return(n.replace('\'', 't'));
  }

  /**
   * Constructor.
   * @param name String
   */
  public MPEIntrinsic(String name) {
    this(name, null);
  }

  /**
   * Constructor.
   * @param name String
   * @param moduleName String
   */
  public MPEIntrinsic(String name, String moduleName) {
    // The field keeps the caller's unconverted name for trace output; the converted local copy is
    // used for every lookup.
    this.name = name;
    IntrinsicFile ifile = null;

    name = convertName(name);

    // Try the name as given, then lower case, then upper case
    for (int i=0; i<3; i++){
      // At most three attempts; for example "Print" is tried, then "print", then "PRINT", stopping
      // at the first non-null result.
      try{
        if (moduleName!=null){
          // Jar modules are loaded directly on each attempt and are not cached.
          if (moduleName.endsWith(".jar")){
            intrinsic = com.hp.mpe.Intrinsic.loadFromJar(moduleName, name);
          }else{
            if (intrinsicFiles!=null)
              ifile = intrinsicFiles.get(moduleName);
            if (ifile==null){
              // If open throws, the put below is skipped, so nothing is cached, and the catch
              // treats it like any other failed attempt.
              ifile = new IntrinsicFile(moduleName);
              if (ifile!=null) {
                ifile.open();
                if (intrinsicFiles==null) intrinsicFiles = new Hashtable<String, IntrinsicFile>();
                intrinsicFiles.put(moduleName, ifile);
              }
            }
            if (ifile!=null)
              intrinsic = ifile.loadDefinition(name);
          }
        }else{
          intrinsic = com.hp.mpe.Intrinsic.loadFromJar(defaultJar, name);
        }
      }catch (Throwable e){
      }
      // A load failure and a null result both lead to the next name form.
      if (intrinsic!=null) break;

      switch (i){
        case 0:
          name = name.toLowerCase();
          break;
        case 1:
          name = name.toUpperCase();
          break;
      }

    }
    // If all three attempts fail, intrinsic stays null and every call returns Numeric 0.
    if (intrinsic!=null) intrinsic.setTrace(traceMode);
  }

  /**
   * callGiving
   * @param p parameterList
   * @return Object
   */
  public Object callGiving(parameterList p) {
    try{
      // Arguments are neither read nor written back when no intrinsic was found.
      if (intrinsic==null) return (new Numeric(0));

      if (traceMode) System.out.println("");
      if (traceMode) System.out.println("Elastic COBOL MPE Intrinsic Call: '"+name+"'");

      // Setup the parameters
      if (traceMode) {
        if (p != null)
          System.out.println(" Elastic COBOL: "+p.size()+" parameters.");
        else
          System.out.println(" Elastic COBOL: no parameters");
      }

      if(p != null) {
        for(int i=0;i<p.size();i++) {
          // Omitted arguments are not passed to the intrinsic at all.
          if(p.isOmitted(i)) continue;

          // The declared class picks the parameterList getter that converts the COBOL argument.
          // Classes are compared by identity with the constants at the end of the class, so an
          // unlisted class leaves that parameter unset.
          Class c = intrinsic.getParameterClass(i);
          if (traceMode) System.out.println(" Elastic COBOL: IN param expected: "+c);
          if (c==shortClass) {
            short s = p.getShort(i);
            if (traceMode) System.out.println(" Elastic COBOL: IN param short '"+s+"'");
            intrinsic.setParameter(i, s);
          }else if (c==characterClass) {
            char ch = p.getChar(i);
            if (traceMode) System.out.println(" Elastic COBOL: IN param char '"+(int)ch+"'");
            intrinsic.setParameter(i, ch);
          }else if (c==booleanClass) {
            boolean bl = p.getBoolean(i);
            if (traceMode) System.out.println(" Elastic COBOL: IN param boolean '"+bl+"'");
            intrinsic.setParameter(i, bl);
          }else if (c==integerClass) {
            int in = p.getInt(i);
            if (traceMode) System.out.println(" Elastic COBOL: IN param int '"+in+"'");
            intrinsic.setParameter(i, in);
          }else if (c==floatClass) {
            float f = p.getFloat(i);
            if (traceMode) System.out.println(" Elastic COBOL: IN param float '"+f+"'");
            intrinsic.setParameter(i, f);
          }else  if (c==doubleClass) {
            double d = p.getDouble(i);
            if (traceMode) System.out.println(" Elastic COBOL: IN param double '"+d+"'");
            intrinsic.setParameter(i, d);
          }else if (c==longClass) {
            long lg = p.getLong(i);
            if (traceMode) System.out.println(" Elastic COBOL: IN param long '"+lg+"'");
            intrinsic.setParameter(i, lg);
          }else if (c==voidClass) {
            // We are done
          }else  if (c==bytesClass) {
            // The trace line prints the array's identity, not its contents.
            byte b[] = p.getArgument(i);
            if (traceMode) System.out.println(" Elastic COBOL: IN param bytes '"+b+"'");
            intrinsic.setParameter(i, b);
          }
        }
      }

      // Invoke
      Object o = intrinsic.invoke();

      // Result time
      if(p != null) {
        if (traceMode) System.out.println(" Elastic COBOL: Intrinsic Finished, result="+o);
        for(int i=0;i<p.size();i++) {
          try {
            // Only by-reference arguments are copied back. Each one has its own try, so a failing
            // cast skips only that argument.
            if(!p.isByReference(i)){
              continue;
            }
            // Extract return value
            if (traceMode) System.out.println(" Elastic COBOL: OUT convention="+intrinsic.getParameter(i).getHowPassed());

            Object r = intrinsic.getParameter(i).getParmValue();
            Class c = intrinsic.getParameterClass(i);
            if (traceMode) System.out.println(" Elastic COBOL: OUT class="+c+", data='"+r+"'");
            if (c==shortClass) {
              // The unboxing casts assume the value matches the declared class; a mismatch throws
              // and is ignored by the catch below.
              short s = (Short) r;
              if (traceMode) System.out.println(" Elastic COBOL: OUT param short="+s);
              p.setParameter(i, s);
            }else if (c==characterClass) {
              char ch = (Character) r;
              if (traceMode) System.out.println(" Elastic COBOL: OUT param char="+(int)ch);
              p.setParameter(i, ch);
            }else if (c==booleanClass) {
              boolean bl = (Boolean) r;
              if (traceMode) System.out.println(" Elastic COBOL: OUT param boolean="+bl);
              p.setParameter(i, bl);
            }else if (c==integerClass) {
              int in = (Integer) r;
              if (traceMode) System.out.println(" Elastic COBOL: OUT param int="+in);
              p.setParameter(i, in);
            }else if (c==floatClass) {
              float f = (Float) r;
              if (traceMode) System.out.println(" Elastic COBOL: OUT param float="+f);
              p.setParameter(i, f);
            }else  if (c==doubleClass) {
              double d = (Double) r;
              if (traceMode) System.out.println(" Elastic COBOL: OUT param double="+d);
              p.setParameter(i, d);
            }else if (c==longClass) {
              long lg = (Long) r;
              if (traceMode) System.out.println(" Elastic COBOL: OUT param long="+lg);
              p.setParameter(i, lg);
            }else if (c==voidClass) {
              // We are done
            }else  if (c==bytesClass) {
              byte b[] = (byte[]) r;
              if (traceMode) System.out.println(" Elastic COBOL: OUT param bytes='"+new String(b)+"'");
              // Byte arrays are written back with setArgumentValue rather than setParameter.
              p.setArgumentValue(i, b);
            }
          }catch (Throwable e){
          }
        }
      }
      // This runs after the copy-back, so output arguments are updated even when the result is
      // null.
      if (o==null) return (new Numeric(0));
      Class c = intrinsic.getReturnClass();
      if (traceMode) System.out.println(" Elastic COBOL: return type class="+c);
      if (traceMode&&o!=null) System.out.println(" Elastic COBOL: invokeResult.getClass()="+o.getClass());

      // short and int become Numeric, boolean becomes 1 or 0, char becomes a one-character
      // Variable, float becomes Comp1, double becomes Comp2, long is returned as a plain Long, and
      // byte[] becomes a String decoded with the platform default charset.
      if (c==null) {
        return (new Numeric(0));
      }else if (c==shortClass) {
        return (new Numeric(((Short)o).shortValue()));
      }else if (c==characterClass) {
        return (new Variable(String.valueOf(((Character)o).charValue())));
      }else if (c==booleanClass) {
        return (new Numeric(((Boolean)o).booleanValue()?1:0));
      }else if (c==integerClass) {
        return (new Numeric(((Integer)o).intValue()));
      }else if (c==floatClass) {
        return (new Comp1(((Float)o).floatValue()));
      }else  if (c==doubleClass) {
        return (new Comp2(((Double)o).doubleValue()));
      }else if (c==longClass) {
        return (Long.valueOf(((Long)o).longValue()));
      }else if (c==voidClass) {
        return (new Numeric(0));
      }else  if (c==bytesClass) {
        return (new String((byte[])o));
      }
    }catch (Throwable e){
    }
    // Reached after any Throwable, or when the return class matches none of the cases above.
    return (null);
  }

  /**
   * callGiving
   * @return Object
   */
  public Object callGiving(){
    // With a null list, no arguments are set or copied back.
    return callGiving(null);
  }

  /**
   * call
   */
  public void call()
  {    callGiving(null);  }

  /**
   * call
   * @param p parameterList
   */
  public void call(parameterList p)
  {    callGiving(p);  }

  /**
   * cancel
   */
  public void cancel()
  { }

  /**
   * RedirectCall
   * @return String
   */
  public String redirectCall()
  { return null; }

  /**
   * These are initialized after the static block, because that block comes first in the source;
   * code run from setupIntrinsics must not read them.
   */
  private static final Class characterClass = Character.class;
  private static final Class booleanClass = Boolean.class;
  private static final Class shortClass = Short.class;
  private static final Class integerClass = Integer.class;
  private static final Class longClass = Long.class;
  private static final Class floatClass = Float.class;
  private static final Class doubleClass = Double.class;
  private static final Class voidClass = Void.class;
  private static final Class bytesClass = byte[].class;


}
