package com.welbenex.epli.runtime;

/**
 * Pointer wraps a java object reference.
 * Accessing or freeing a null reference raises the ERROR condition.
 */
public class Pointer<T>
{
  /**
   * A null ref means the pointer was never assigned or has been freed; every access through ref()
   * checks for this.
   */
  T ref;
 
  public Pointer() {
      ref=null;
    };
    /**
     * Pointer(<Object> - create a Pointer to <Object>
     * @param ref
     */
    public Pointer( T ref ) {
        this.ref = ref;
    }
    
    /**
     * True when the pointer was never assigned or has been freed (ref() would raise ERROR).
     */
    public boolean isNull() {
      return ref == null;
    }

    /**
     * Pointer.ref() allowing explicit cast in java
     * @return the referenced object
     */
    public T ref() {
      // A null reference raises the PL/I ERROR condition (NULLPOINTER) instead of a Java
      // NullPointerException.
      if( ref == null ) throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
      return ref;
    }
    
    /**
     * Pointer.ref(String check) checking the referenced class name ends with check
     * @param check
     * @return the referenced object
     */
    public T ref(final String check) {
      if( ref == null) throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
      // The check is a suffix match on the fully qualified class name: "Integer" accepts
      // java.lang.Integer but also java.util.concurrent.atomic.AtomicInteger.
      if( !ref.getClass().getName().endsWith(check)) throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.WRONGPOINTER, null, ref.getClass().getName(), check);
      return ref;
    }
 
    /**
     * Pointer.Assign(<Object>) -  Assign a Pointer to Object
     */
    public Pointer<T> assign(T ref) {
        this.ref = ref;
        return this;
    }

    /**
     * Pointer.Assign(<Object>) -  Assign a Pointer to Object
     */
    public Pointer<T> assign(T ref, final Area inArea) {
        // inArea is ignored here; only the reference is stored.
        this.ref = ref;
        return this;
    }

    
    /**
     * Pointer<T>.free() -  Free a Pointer to Object
     */
    public void free() {
        // Freeing twice raises NULLPOINTERFREE, while free(false) on a freed pointer raises
        // NULLPOINTER instead.
        if( ref == null ) throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTERFREE);
        ref = null;
    } 
    /**
     * Pointer<T>.free(<boolean>) -  Free a Pointer to Object
     * @param boolean allowfreed - no condition if already freed
     */
    public void free(final boolean allowFreed ) {
        // With allowFreed set to true this never throws, so it can be used for a possibly repeated
        // free.
        if( !allowFreed && ref == null ) throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
        ref = null;
    }
    
    /**
     * Expected run: 22 and 44 print, then access after free, the double free and
     * genptr.ref("Double") each raise a Condition that is caught and printed.
     */
    public static void main(final String[] args)
    {
      System.out.println("Elastic PL/I POINTER datatype unit test");
      
      Pointer<Integer> intptr = new Pointer<Integer>();
      Pointer<Object> genptr = new Pointer<Object>();
      intptr.assign(new Integer(22));
      System.out.println("Pointer<Integer> intptr.ref()="+intptr.ref());
      genptr.assign(new Integer(44));
      System.out.println("Pointer<Object> genptr.ref()="+genptr.ref());
      System.out.println("Pointer<Object> intptr.free().");
      intptr.free();
      try {
        System.out.print("Pointer<Integer> intptr.ref() after free=");
        System.out.println(intptr.ref());
      }
      catch( Condition c) {
        System.out.println("Access to Freed Pointer caused Condition: "+c.getMessage());
      }
      try {
        System.out.println("Pointer<Integer> intptr.free().");
        intptr.free();
      }
      catch( Condition c) {
        System.out.println("Double free of Pointer caused Condition:"+c.getMessage());
      }

      try {
        System.out.print("Pointer<Integer> genptr.ref(Integer)=");
        System.out.println(genptr.ref("Integer"));
        System.out.print("Pointer<Integer> genptr.ref(Double).");
        System.out.println(genptr.ref("Double"));
      }
      catch( Condition c) {
        System.out.println("Invalid class reference caused Condition:"+c.getMessage());
      }
      
      
    }
}
