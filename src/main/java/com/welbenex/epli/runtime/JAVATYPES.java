/*
 * Classifies runtime Java values into constants that each carry a boxed type name, an optional
 * primitive name and a Class, and converts those constants to EPLITYPES categories. typeof tests
 * the value's class in a fixed order, typeofbase does the same for a Pointer's referent, and
 * eplitypeof gives the matching EPLITYPES constant. The class tests follow EPLITYPES.typeof but
 * have no Condition or file branches.
 */
package com.welbenex.epli.runtime;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;

public enum JAVATYPES {
  AREA("Area", null, Area.class),
  // ARRAY
  ARRAY("Array", null, Array.class),
  BIGDECIMAL("java.math.BigDecimal", null, BigDecimal.class),
  BIGINTEGER("java.math.BigInteger", null, BigInteger.class),
  // BIT TYPES
  BITSET("java.util.BitSet", null, BitSet.class),
  BOOLEAN("Boolean", "boolean", Boolean.class),
  BYTE("Byte", "byte", Byte.class),
  BYTES("Byte[]", "byte[]", Byte[].class),
  COMPLEX("Complex", null, Complex.class), // there is no java Primitive 16 byte type
  // double PRIMITIVE
  DOUBLE("Double", "double", Double.class),
  ENUM("Enum", "enum", Enum.class),
  FIXEDBIN("FixedBin", null, FixedBin.class),
  // BINARY FLOATING POINT TYPES
  FLOAT("Float", "float", Float.class),
  // GROUP
  GROUP("Group", null, Group.class),
  // int PRIMITIVE
  INTEGER("Integer", "int", Integer.class),
  // long PRIMITIVE
  LONG("Long", "long", Long.class),
  OFFSET("Offset", null, Offset.class),
  /**
   * OTHER carries null in all three slots, so boxedName, unboxedName and klass all return null for
   * it.
   */
  OTHER(null, null, null),
  PICTURE("Picture", null, Picture.class),
  POINTER("Pointer", null, Pointer.class),
  // short PRIMITIVE
  SHORT("Short", "short", Short.class),
  STRING("String", "String", String.class),
  /**
   * STRING and STRINGFIXED hold identical names and class, so only typeof's VARY check tells them
   * apart; eplitypeof sends STRING to CHARVAR and STRINGFIXED to CHAR.
   */
  STRINGFIXED("String", "String", String.class);  // Differentiate VAR and non-VAR
  
  private String boxedName;
  /**
   * Null for types without a primitive form, e.g. Complex or BigDecimal.
   */
  private String unboxedName;
  private Class<?> klass;
  
  JAVATYPES(String boxedName, String unboxedName, Class<?> klass) {
    this.boxedName = boxedName;
    this.unboxedName = unboxedName;
    this.klass = klass;
  }
  
  public String boxedName() { return boxedName; }
  public String unboxedName() { return unboxedName; }
  public Class<?> klass() { return klass; }
  
  public static JAVATYPES typeof(Object x) {
    // First match wins, as in EPLITYPES.typeof; a value whose class matches none of the listed
    // types gives ENUM if that class is an enum, otherwise OTHER. A null x throws
    // NullPointerException at getClass.
    if (x instanceof Long) {
      return LONG;
    } else if (x instanceof Integer) {
      return INTEGER;
    } else if (x instanceof Short) {
      return SHORT;
    } else if (x instanceof Byte) {
      return BYTE;
    } else if (x instanceof Double) {
      return DOUBLE;
    } else if (x instanceof Float) {
      return FLOAT;
    } else if (x instanceof FixedBin) {
      return FIXEDBIN;
    } else if (x instanceof BigDecimal) {
      return BIGDECIMAL;
    } else if (x instanceof BigInteger) {
      return BIGINTEGER;
    } else if (x instanceof Complex) {
      return COMPLEX;
    } else if (x instanceof Boolean) {
      return BOOLEAN;
    } else if (x instanceof BitSet) {
      return BITSET;
    } else if (x instanceof byte[]) {
      return BYTES;
    } else if (x instanceof String) {
      // Same VARY search as EPLITYPES.typeof: a match gives STRING, otherwise STRINGFIXED.
      Field[] fields = x.getClass().getDeclaredFields();
      for (Field f : fields) {
        VARY fieldAnnotation = f.getAnnotation(VARY.class);
        if (fieldAnnotation != null) {
          return STRING;
        }
      }
      return STRINGFIXED;
    } else if (x instanceof Picture) {
      return PICTURE;
    } else if (x instanceof Pointer && !(x instanceof Offset)) {
      return POINTER;
    } else if (x instanceof Area) {
      return AREA;
    } else if (x instanceof Offset) {
      return OFFSET;
    } else if (x instanceof Group) {
      return GROUP;
    } else if (x instanceof Array) {
      return ARRAY;
    } else if (x.getClass().isEnum()) {
      return ENUM;
    } else {
      return OTHER;
    }
  }

  public static JAVATYPES typeofbase(Pointer<?> x) {
	// A null pointer, a pointer reporting isNull, or a missing referent each give null instead of
	// OTHER.
	if ((x == null) || x.isNull() || (x.ref() == null)) {
		return null;
	}
	Object ref = x.ref();
    return typeof(ref);
  }
    
  public EPLITYPES eplitypeof() {
	    // Applied to the result of typeof this turns a value into an EPLITYPES constant, e.g. a
	    // Short yields SHORT and then FIXEDBIN15.
	    switch (this) {
	      case AREA:
	    	return EPLITYPES.AREA;
	      case ARRAY:
	    	return EPLITYPES.ARRAY;
	      case BIGDECIMAL:
		    return EPLITYPES.FIXEDDEC; // TODO -- what if the decimal is a float ?
	      case BIGINTEGER:
		    return EPLITYPES.FIXEDBINn;
	      case BITSET:
	        return EPLITYPES.BITn; // TODO -- what if the bitset is variable length
	      case BOOLEAN:
	        return EPLITYPES.BIT1;
	      case BYTE:
	    	return EPLITYPES.FIXEDBIN07;
	      case BYTES:
	    	return EPLITYPES.BUFFER;
	      case COMPLEX:
	    	return EPLITYPES.COMPLEX;
	      case DOUBLE:
	      	return EPLITYPES.FLOATBIN64;
	      case ENUM:
	      	return EPLITYPES.ORDINAL; // TODO -- What if the enum is an ordinal constant
	      case FIXEDBIN:
		    return EPLITYPES.FIXEDBINpq;
	      case FLOAT:
		    return EPLITYPES.FLOATBIN32;
	      case GROUP:
	      	return EPLITYPES.GROUP;
	      case INTEGER:
	      	return EPLITYPES.FIXEDBIN31;
	      case LONG:
	      	return EPLITYPES.FIXEDBIN63;
	      case OFFSET:
	      	return EPLITYPES.OFFSET;
	      case OTHER:
	      	return EPLITYPES.OTHER;
	      case PICTURE:
	      	return EPLITYPES.PICTURE;
	      case POINTER:
	        return EPLITYPES.POINTER;
	      case SHORT:
		    return EPLITYPES.FIXEDBIN15;
	      case STRING:
		    return EPLITYPES.CHARVAR; // TODO -- what if the String is not var ?
	      case STRINGFIXED:
		    return EPLITYPES.CHAR;
	      default:
	      	return null;
	    }
	  }
  
  public static void main(String[] args) {
    // Same demonstration as EPLITYPES.main, printing JAVATYPES results.
    Pointer<Short> ptrShort = new Pointer<Short>();
    Pointer<Long> ptrLong = new Pointer<Long>(123_456_789_012_345_678L);
    System.out.println("JAVATYPES of null:" + JAVATYPES.typeofbase(null));
    System.out.println("JAVATYPES of a null Pointer<Short>:" + JAVATYPES.typeofbase(ptrShort));
    System.out.println("JAVATYPES of Pointer<Long>:" + JAVATYPES.typeofbase(ptrLong));
  }
  
}
