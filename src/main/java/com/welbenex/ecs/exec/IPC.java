package com.welbenex.ecs.exec;

/**
 * Static methods for making calls between independently compiled programs in
 * the same execution unit.  Corresponds to ANSI '85 programming
 * language.
 * <p>
 * <table width=100% cellspacing=0 cellpadding=2><tr><td class="PL"><span class="PrgLng"><dfn>ANSI '85 Programming Language Concepts & Conventions</dfn></span></td></tr></table>
 * <p>
 *
 */
@SuppressWarnings("unused")
public class IPC 
  {
    
    /**
     * Parameter style: by reference.
     */
    public final static IPC byRef      = new IPC(true,-1);
    
    /**
     * Parameter style: by content.
     */
    public final static IPC byContent  = new IPC(true,-2);
    
    /**
     * Parameter style: by value.
     */
    public final static IPC byValue    = new IPC(true,-3);
    
    /**
     * Optlink - parameters get passed right to left in stack.
     */
    public final static int PARAMS_RIGHT_TO_LEFT = 0;
    /**
     * Each option pair shares one bit: the zero member is the default and the nonzero member marks
     * the alternative, so options combine with bitwise OR.
     */
    public final static int PARAMS_LEFT_TO_RIGHT = 1;
    
    /**
     * Optlink - parameters removed from stack by caller.
     */
    public final static int PARAMS_REMOVED_FROM_STACK_BY_CALLER = 0;
    public final static int PARAMS_REMOVED_FROM_STACK_BY_CALLED = 2;
    
    /**
     * Optlink - updates return-code on exit.
     */
    public final static int RETURN_CODE_UPDATED_ON_EXIT     = 0;
    public final static int RETURN_CODE_NOT_UPDATED_ON_EXIT = 4;

    /**
     * Optlink - normal linking.
     */
    public final static int NORMAL_LINKING_BEHAVIOR = 0;
    public final static int CALL_RESOLVED_AT_LINK_TIME = 8;
    
    /**
     * OS/2 optlink calling convention.
     */
    public final static int OS2_OPTLINK = 16;
    
    /**
     * Call is thunked to 16 bit.
     */
    public final static int THUNKED_TO_16_BIT = 32;

    /**
     * Optlink - use stdcall standard (DLL only).
     */
    public final static int NT_STDCALL = 64;
    
    /**
     * Optlink - unsafe calling convention; shares its value with DISALLOW_NATIVE.
     */
    public final static int CC_UNSAFE = (128);
    
    /**
     * Program not allowed to call native subroutine.
     */
    public final static int DISALLOW_NATIVE = 128;

    /**
     * Program not allowed to call program.
     */
    public final static int DISALLOW_PROGRAM = 256;
    
    /**
     * Program not allowed to invoke java method.
     */
    public final static int DISALLOW_JAVA = 512;
    
    /**
     * Program not allowed to invoke cobol method.
     */
    public final static int DISALLOW_COBOL = 1024;
    
    /**
     * Program not allowed to invoke obsolete cobol method.
     */
    public final static int DISALLOW_OLD_COBOL = 2048;
    
    /**
     * Program not allowed to invoke intrinsic subroutine.
     */
    public final static int DISALLOW_INTRINSIC = 4096;
    
    /**
     * Program not allowed to invoke internal procedure.
     */
    public final static int DISALLOW_INTERNAL = 8192;
    
    /**
     * Program not allowed to invoke cross-compiled method.
     */
    public final static int DISALLOW_TRANSLATION = 16384; 
    
    /**
     * Thread option flag.
     */
    public final static int THREAD = 32768;
    
    /**
     * Session option flag.
     */
    public final static int SESSION = 65536;
    
    /**
     * Event option flag.
     */
    public final static int EVENT = 131072;

    // 
    // PUBLIC PARAMETER TYPES
    //
    
    public final static int BYTE    = 0;
    public final static int SHORT   = 1;
    public final static int INT     = 2;
    public final static int LONG    = 3;
    public final static int FLOAT   = 4;
    public final static int DOUBLE  = 5;
    public final static int BOOLEAN = 6;
    public final static int STRING  = 7;
    public final static int OBJECT  = 8;
    /**
     * PARAM_STYLE is used only by the private constructor for the three parameter-style markers.
     */
    public final static int PARAM_STYLE = 9;

    //
    // PRIVATE FIELDS
    //
    
    private int type = BYTE;
    /**
     * valueInt holds BYTE, SHORT, INT and BOOLEAN values, with booleans as 1 or 0; valueLong holds
     * LONG only; valueDouble holds FLOAT and DOUBLE; valueObject holds STRING and OBJECT. Only the
     * field matching type is meaningful.
     */
    private int     valueInt;
    private long    valueLong;
    private double  valueDouble;
    private Object  valueObject;
        
    /**
     * The boolean only gives this constructor a signature distinct from the public IPC(int); it
     * stores a PARAM_STYLE marker whose negative code sits in valueInt.
     */
    private IPC ( boolean internal, int paramStyle )
      {
        // Every accessor falls to its default branch for PARAM_STYLE, returning 0, false or null,
        // so byRef, byContent and byValue can be told apart only by identity.
        type = PARAM_STYLE;
        valueInt = paramStyle;
      }

    //
    // CONSTRUCTOR METHODS
    //

    public IPC ( byte value )
      {
        type = BYTE;
        valueInt = value;
      }

    //
    // ACCESS METHODS
    //

    @SuppressWarnings("fallthrough")
    public byte toByte()
     {
        switch(type)
         {
            case BYTE:
            
            case SHORT:
            
            case INT:
               // Narrowing keeps the low eight bits, so a stored 300 comes back as 44 and 200 as
               // -56.
               return (byte) (valueInt);
            
            case LONG:
               return (byte) (valueLong);
            
            case FLOAT:
            case DOUBLE:
               // The double is first truncated toward zero to an int, then narrowed to a byte, so
               // 3.9 gives 3 and 300.7 gives 44.
               return (byte) (valueDouble);
            
            case BOOLEAN:
               return (byte) valueInt;
            
            case STRING:
               // A null String throws NullPointerException at trim(); non-numeric text, or text
               // outside int range, throws NumberFormatException before the narrowing cast.
               return (byte) Integer.parseInt(((String)valueObject).trim());
            
            case OBJECT:
               // A null object becomes the text "null", which parseInt rejects with
               // NumberFormatException.
               return (byte) Integer.parseInt(String.valueOf(valueObject).trim());
            
            default:
               return (byte) 0;
         }
      }

    //
    // CONSTRUCTOR METHODS
    //

    public IPC ( short value )
      {
        // These literal type codes must match SHORT through BOOLEAN; renumbering the constants
        // without changing these lines would make the accessors read the wrong field.
        type = 1;
        valueInt = (int) value;
      }

    //
    // ACCESS METHODS
    //

    @SuppressWarnings("fallthrough")
    public short toShort()
      {
        switch(type)
          {
            case BYTE:
            case SHORT:
            case INT:
                // Narrowing keeps the low sixteen bits, so 70000 comes back as 4464.
                return (short) (valueInt);
            case LONG:
                return (short) (valueLong);
            case FLOAT:
            case DOUBLE:
                return (short) (valueDouble);
            case BOOLEAN:
                return (short) (valueInt);
            case STRING:
                return (short) (Integer.parseInt(((String)valueObject).trim()));
            case OBJECT:
                return (short)(Integer.parseInt(String.valueOf(valueObject).trim()));
            default:
                return (short) 0;
          }
      }
    
    //
    // CONSTRUCTOR METHODS
    //

    public IPC ( int value )
      {
        type = 2;
        valueInt = value;
      }

    //
    // ACCESS METHODS
    //

    @SuppressWarnings("fallthrough")
    public int toInt()
      {
        switch(type)
          {
            case BYTE:
            case SHORT:
            case INT:
                return valueInt;
            case LONG:
                // A long outside int range keeps its low 32 bits, so 4294967297 returns 1.
                return (int) (valueLong);
            case FLOAT:
            case DOUBLE:
                // Conversion truncates toward zero and clamps to the int range; NaN gives 0.
                return (int) (valueDouble);
            case BOOLEAN:
                return valueInt;
            case STRING:
                return Integer.parseInt(((String)valueObject).trim());
            case OBJECT:
                return Integer.parseInt(String.valueOf(valueObject).trim());
            default:
                return 0;
          }
      }
    
     //
     // CONSTRUCTOR METHODS
     //

     public IPC ( long value )
       {
         type = 3;
         valueLong = value;
       }

     //
     // ACCESS METHODS
     //

     @SuppressWarnings("fallthrough")
     public long toLong()
       {
         switch(type)
           {
             case BYTE:
             case SHORT:
             case INT:
                 return (long) (valueInt);
             case LONG:
                 return valueLong;
             case FLOAT:
             case DOUBLE:
                 return (long) (valueDouble);
             case BOOLEAN:
                 return (long) (valueInt);
             case STRING:
                 // Long.parseLong accepts the full long range here, unlike the int parsing in the
                 // narrower accessors.
                 return Long.parseLong(((String)valueObject).trim());
             case OBJECT:
                 return Long.parseLong(String.valueOf(valueObject).trim());
             default:
                 return 0;
           }
       }
    
     //
     // CONSTRUCTOR METHODS
     //

     public IPC ( float value )
       {
         type = 4;
         valueDouble = (double) value;
       }

     //
     // ACCESS METHODS
     //

     @SuppressWarnings("fallthrough")
     public float toFloat()
       {
         switch(type)
           {
             case BYTE:
             case SHORT:
             case INT:
                 return (float) (valueInt);
             case LONG:
                 return (float) (valueLong);
             case FLOAT:
             case DOUBLE:
                 return (float) (valueDouble);
             case BOOLEAN:
                 return (float) (valueInt);
             case STRING:
                 // Non-numeric text throws NumberFormatException.
                 return Float.valueOf(((String)valueObject).trim());
             case OBJECT:
                 return Float.valueOf(String.valueOf(valueObject).trim());
             default:
                 return 0.0f;
           }
       }
    
     //
     // CONSTRUCTOR METHODS
     //

     public IPC ( double value )
       {
         type = 5;
         valueDouble = value;
       }

     //
     // ACCESS METHODS
     //

     @SuppressWarnings("fallthrough")
     public double toDouble()
       {
         switch(type)
           {
             case BYTE:
             case SHORT:
             case INT:
                 return (double) (valueInt);
             case LONG:
                 return (double) (valueLong);
             case FLOAT:
             case DOUBLE:
                 return valueDouble;
             case BOOLEAN:
                 return (double) (valueInt);
             case STRING:
                 return Double.valueOf(((String)valueObject).trim());
             case OBJECT:
                 return Double.valueOf(String.valueOf(valueObject).trim());
             default:
                 return 0.0;
           }
       }

     //
     // CONSTRUCTOR METHODS
     //

     public IPC ( boolean value )
       {
         type = 6;
         valueInt = value ? 1 : 0;
       }

     //
     // ACCESS METHODS
     //

     @SuppressWarnings("fallthrough")
     public boolean toBoolean()
       {
         switch(type)
           {
             case BYTE:
             case SHORT:
             case INT:
                 return valueInt != 0;
             case LONG:
                 return valueLong != 0;
             case FLOAT:
             case DOUBLE:
                 return valueDouble != 0; 
             case BOOLEAN:
                 return valueInt != 0;
             case STRING:
             case OBJECT:
                 // STRING and OBJECT share this path. String.valueOf turns null into "null", whose
                 // leading 'N' gives false rather than an exception.
                 String s = String.valueOf(valueObject).trim();
                 if   ( s.length() == 0 ) return false;
                 char c = s.charAt(0);
                 // Only the first non-blank character counts, case-insensitively: "yes", "True"
                 // and "10" are true; "no", "0" and "" are false.
                 switch  ( Character.toUpperCase(c) )
                   {
                     case 'Y':
                     case 'T':
                     case '1':
                       return true;
                     default:
                       return false;
                    }
             default:
                return false;
           }
       }
     
    //
    // CONSTRUCTOR METHODS
    //

     public IPC ( String value )
       {
         // A bare null argument resolves to this constructor rather than IPC(Object), because
         // String is the more specific type.
         type = STRING;
         valueObject = value;
       }

    //
    // ACCESS METHODS
    //

    public String toString()
     {
        switch(type)
         {
            case BYTE:
            case SHORT:
            case INT:
               return String.valueOf(valueInt);
            case LONG:
               return String.valueOf(valueLong);
            case FLOAT:
            case DOUBLE:
               return String.valueOf(valueDouble);
            case BOOLEAN:
               // Booleans print as upper-case TRUE or FALSE, which toBoolean reads back correctly
               // through their first letter.
               return valueInt != 0 ? "TRUE" : "FALSE";
            case STRING:
            case OBJECT:
               return String.valueOf(valueObject);
            default:
               // Only a PARAM_STYLE marker reaches here, so the style constants print as null.
               return null;
         }
     }
    
     //
     // CONSTRUCTOR METHODS
     //

     public IPC ( Object value )
       {
         type = OBJECT;
         valueObject = value;
       }

     //
     // ACCESS METHODS
     //

     public Object toObject()
        {
           switch(type)
            {
               case BYTE:
                  // Each primitive is boxed into its own wrapper type. A SHORT gives a Short, and
                  // a FLOAT gives a Float narrowed back from the stored double.
                  return (byte) valueInt;
               case SHORT:
                  return (short) valueInt;
               case INT:
                  return valueInt;
               case LONG:
                  return valueLong;
               case FLOAT:
                  return (float) valueDouble;
               case DOUBLE:
                  return valueDouble;
               case BOOLEAN:
                  return valueInt != 0;
               case STRING:
                  // A STRING holding null comes back as the text "null", whereas an OBJECT holding
                  // null returns null itself.
                  return String.valueOf(valueObject);
               case OBJECT:
                  return valueObject;
               default:
                  return null;
            }
        }

    /**
     * Makes a call from Java resolving the program name at run-time.
     *
     * @param   programId           Program-id.
     * @param   callingConvention   Calling conventions.
     */
    
    public static Object call ( java.lang.String programId, int callingConvention )
      {
        // Every call overload funnels into the six-argument form with absent pieces passed as
        // null, so they all throw the same RuntimeException.
        return call( programId, null, callingConvention, (Object[]) null, null );
      }

    /**
     * Makes a call from Java resolving the program name at run-time.
     *
     * @param   programId           Program-id.
     * @param   callingConvention   Calling conventions.
     * @param   params              List of parameters.
     */

    public static Object call ( java.lang.String programId, int callingConvention, Object[] params )
      {
        return call( programId, null, callingConvention, params, null );
      }

    /**
     * Makes a call from Java resolving the program name at run-time.
     *
     * @param   programId           Program-id.
     * @param   callingConvention   Calling conventions.
     * @param   params              List of parameters.
     * @param   givingResult        Receiver of the giving result.
     */

    public static Object call ( java.lang.String programId,
                                int               callingConvention,
                                Object[]          params,
                                Object            givingResult
                              )
      {
        return call( programId, null, callingConvention, params, givingResult );
      }

    /**
     * Makes a call from Java resolving the program name at run-time.
     *
     * @param   programId           Program-id.
     * @param   session             Session Object if not running in the default session.
     * @param   callingConvention   Calling conventions.
     */

    public static Object call ( java.lang.String programId,
                                Object            session,
                                int               callingConvention
                              )
      {
        return call( programId, session, callingConvention, (Object[]) null, null );
      }

    /**
     * Makes a call from Java resolving the program name at run-time.
     *
     * @param   programId           Program-id.
     * @param   session             Session Object if not running in the default session.
     * @param   callingConvention   Calling conventions.
     * @param   params              List of parameters.
     */

    public static Object call ( java.lang.String programId,
                                Object            session,
                                int               callingConvention,
                                Object[]          params
                              )
      {
        return call( programId, session, callingConvention, params, null );
      }

    /**
     * Makes a call from Java resolving the program name at run-time.
     * This call style is not supported in this release and always throws.
     *
     * @param   programId           Program-id.
     * @param   session             Session Object if not running in the default session.
     * @param   callingConvention   Calling conventions.
     * @param   params              List of parameters.
     * @param   givingResult        Receiver of the giving result.
     */

    public static Object call ( java.lang.String programId,
                                Object            session,
                                int               callingConvention,
                                Object[]          params,
                                Object            givingResult
                              )
      {
        // Callers must expect an unchecked RuntimeException carrying this message; no program is
        // looked up or run.
        String errmsg = "IPC call style not supported in this release." ;
        throw new RuntimeException(errmsg);
      }

    /**
     * Makes a call from Java to cancel an alternate entry point.
     *
     * @param   programId           Program-id.
     */

    public static void cancel ( java.lang.String programId )
      {
    	// Passes -1 as the calling convention; the two-argument form takes no action with either
    	// argument.
    	IPC.cancel(programId, -1);
      }
    
    /**
     * Makes a call from Java to cancel program or alternate entry point.
     * Does nothing in this release.
     *
     * @param   programId           Program-id.
     * @param   callingConvention   Calling conventions.
     */

    public static void cancel ( java.lang.String programId, int callingConvention )
      {
      }
  }
