/*
 * Classifies runtime Java values into the constants of this enum and translates each constant to a
 * Java type name, a Java class and a byte count. typeof is the entry point. It tests the value's
 * class in a fixed order and returns the first match, and lengthof and sizeof switch on that
 * result to compute sizes. typeofbase applies the same classification to the value a Pointer
 * refers to. javatypenameof and eplitypeof convert between constants and source-level type names,
 * but several constants share one name, so a round trip does not always return the starting
 * constant.
 */
package com.welbenex.epli.runtime;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;
import java.util.Stack;

public enum EPLITYPES {
	// BINARY INTEGER TYPES
	FIXEDBIN07, 
	FIXEDBIN15,
	FIXEDBIN31,
	FIXEDBIN63,
	// BINARY ARBITRARY LENGTH INTEGER TYPES
	FIXEDBINn,	// Backed by a BigInteger, unlimited precision
	FIXEDBINpq,	// Backed by a FixedBin, precision p and scale s
	// BINARY FLOATING POINT TYPES
	FLOATBIN32,
	FLOATBIN64,
	// DECIMAL (PACKED NUMERIC) TYPES
	FIXEDDEC,
	FLOATDEC,
	// ALL COMPLEX NUMBER TYPES
	COMPLEX,
	// BIT TYPES
	BIT1,	// Boolean
	BITn,	// BitSet of fixed sized
	BITVAR,	// BitSet of variable size
	// CHARACTER TYPES
	CHAR,	// String of fixed sized
	CHARVAR,	// String of variable size
	PICTURE,
	// POINTER TYPES
	POINTER,
	// RESOURCE TYPES
	AREA,
	OFFSET,
	CONDITION,
	ORDINAL,
	ORDINALCONSTANT,
	FILESTREAM,
	FILERECORD,
	FILE,
	// GROUP
	GROUP,
	// ARRAY
	ARRAY,
	// POINTER SUBTYPES
	ARGUMENT,
	BASED,
	CONTROLLED,
	// BUFFER TYPES
	BUFFER,	// byte[]
	// OTHER NOT SUPPORTED COMPILER TYPES
	OTHER;
	
  // Return EPLI boxed (java native) representation
  public static EPLITYPES typeof(Object x) {
    // Tests run top to bottom and the first match wins; boxed integers map by width, e.g. an
    // Integer gives FIXEDBIN31 and a Byte FIXEDBIN07. A null x fails every instanceof test and
    // then throws NullPointerException at the getClass call further down.
    if (x instanceof Long) {
      return FIXEDBIN63;
    } else if (x instanceof Integer) {
      return FIXEDBIN31;
    } else if (x instanceof Short) {
      return FIXEDBIN15;
    } else if (x instanceof Byte) {
      return FIXEDBIN07;
    } else if (x instanceof Double) {
      return FLOATBIN64;
    } else if (x instanceof Float) {
      return FLOATBIN32;
    } else if (x instanceof FixedBin) {
      return FIXEDBINpq;
    } else if (x instanceof BigDecimal) {
      return FIXEDDEC;
    } else if (x instanceof BigInteger) {
      return FIXEDBINn;
    } else if (x instanceof Complex) {
      return COMPLEX;
    } else if (x instanceof Boolean) {
      return BIT1;
    } else if (x instanceof BitSet) {
      // Looks for a VARY annotation among the fields declared by the value's runtime class, so
      // java.util.BitSet itself gives BITn and only a subclass declaring a VARY-annotated field
      // gives BITVAR.
      Field[] fields = x.getClass().getDeclaredFields();
      for (Field f : fields) {
        VARY fieldAnnotation = f.getAnnotation(VARY.class);
        if (fieldAnnotation != null) {
          return BITVAR;
        }
      }
      return BITn;
    } else if (x instanceof byte[]) {
      return BUFFER;
    } else if (x instanceof String) {
      // The VARY search inspects the fields declared by the value's class; because String is final
      // that class is always java.lang.String, not the field or variable that holds the value.
      Field[] fields = x.getClass().getDeclaredFields();
      for (Field f : fields) {
        VARY fieldAnnotation = f.getAnnotation(VARY.class);
        if (fieldAnnotation != null) {
          return CHARVAR;
        }
      }
      return CHAR;
    } else if (x instanceof Picture) {
      return PICTURE;
    } else if (x instanceof Pointer && !(x instanceof Offset)) {
      return POINTER;
    } else if (x instanceof Area) {
      return AREA;
    } else if (x instanceof Offset) {
      return OFFSET;
    } else if (x instanceof Condition) {
    	return CONDITION;
    } else if (x instanceof PLIStream) {
    	return FILESTREAM;
    } else if (x instanceof PLIRecord) {
    	return FILERECORD;
    } else if (x instanceof PLIFile) {
    	return FILE;
    } else if (x instanceof Group) {
      return GROUP;
    } else if (x instanceof Array) {
      return ARRAY;
    } else if (x.getClass().isEnum()) {
      return ORDINAL;
    } else if (x.getClass().isEnum()) {
      return ORDINALCONSTANT;
    } else {
      return OTHER;
    }
  }

  public static EPLITYPES typeofbase(Pointer<?> x) {
	// Returns null, not OTHER, when the pointer is null, reports isNull, or refers to nothing; the
	// short-circuit order keeps isNull and ref from being called on a null pointer.
	if ((x == null) || x.isNull() || (x.ref() == null)) {
		return null;
	}
	Object ref = x.ref();
    return typeof(ref);
  }
  
  // Return JAVA boxed (java native) representation
  public String javatypenameof() {
    // Gives the source-level Java type name for each constant; BITn and BITVAR share one name, as
    // do CHAR and CHARVAR, and ORDINAL, ORDINALCONSTANT and OTHER give a fixed placeholder string
    // that eplitypeof maps back to OTHER.
    switch (this) {
      case AREA:
        return "Area";
      case ARRAY:
        return "Array<?>";
      case BIT1:
        return "Boolean";
      case BITVAR:
        return "java.util.BitSet";
      case BITn:
        return "java.util.BitSet";
      case BUFFER:
        return "byte[]";
      case CHAR:
        return "String";
      case CHARVAR:
        return "String";
      case COMPLEX:
        return "Complex";
      case CONDITION:
        return "Condition";
      case FILE:
    	return "PLIFile";
      case FILERECORD:
    	return "PLIRecord";
      case FILESTREAM:
    	return "PLIStream";
      case FIXEDBIN07:
        return "Byte";
      case FIXEDBIN15:
        return "Short";
      case FIXEDBIN31:
        return "Integer";
      case FIXEDBIN63:
        return "Long";
      case FIXEDBINn:
        return "java.math.BigInteger";
      case FIXEDBINpq:
        return "FixedBin";
      case FIXEDDEC:
        return "java.math.BigDecimal";
      case FLOATBIN32:
        return "Float";
      case FLOATBIN64:
        return "Double";
      case FLOATDEC:
        return "java.math.BigDecimal";
      case GROUP:
        return "Group";
      case OFFSET:
        return "Offset";
      case ORDINAL:
        return ".getClass().getCannonicalName()";
      case ORDINALCONSTANT:
        return ".getClass().getCannonicalName()";
      case OTHER:
        return ".getClass().getCannonicalName()";
      case PICTURE:
        return "Picture";
      case POINTER:
        return "Pointer<?>";
      case ARGUMENT:
        return "Pointer<?>";
      case BASED:
        return "Pointer<?>";
      case CONTROLLED:
        return "java.util.Stack<?>";
      default:
        return ".getClass().getCannonicalName()";
    }
  }
  
  public static EPLITYPES eplitypeof(String javatypename) {
    // Reverses javatypenameof only where a name is unique: "java.util.BitSet" yields BITn,
    // "String" CHAR, "java.math.BigDecimal" FIXEDDEC and "Pointer<?>" POINTER, so BITVAR, CHARVAR,
    // FLOATDEC, ARGUMENT and BASED do not survive a round trip. Matching is exact and
    // case-sensitive, so an unlisted name such as "int" or "Array" gives OTHER, and a null name
    // throws NullPointerException in the string switch.
    switch (javatypename) {
	  case "Area":
	    return AREA;
	  case "Array<?>":
	    return ARRAY;
	  case "Boolean":
	    return BIT1;
	  case "java.util.BitSet":
	    return BITn; // TODO -- can't tell if variable or not
	  case "byte[]":
	    return BUFFER;
	  case "String":
	    return CHAR; // TODO -- can't tell if variable or not
      case "Complex":
	    return COMPLEX;
	  case "Condition":
	    return CONDITION;
	  case "PLIFile":
	    return FILE;
	  case "PLIRecord":
	    return FILERECORD;
	  case "PLIStream":
	    return FILESTREAM;
	  case "Byte":
	    return FIXEDBIN07;
	  case "Short":
	    return FIXEDBIN15;
	  case "Integer":
	    return FIXEDBIN31;
	  case "Long":
	    return FIXEDBIN63;
	  case "java.math.BigInteger":
	    return FIXEDBINn;
	  case "FixedBin":
	    return FIXEDBINpq;
	  case "java.math.BigDecimal":
	    return FIXEDDEC;
	  case "Float":
	    return FLOATBIN32;
	  case "Double":
	    return FLOATBIN64;
	  case "Group":
	    return GROUP;
	  case "Offset":
	    return OFFSET;
	  case ".getClass().getCannonicalName()":
		return OTHER;
		case "Picture":
	    return PICTURE;
	  case "Pointer<?>":
	    return POINTER;
	  case "java.util.Stack<?>":
		return CONTROLLED;
      default:
        return OTHER;
    }
  }
  
  // Short hand way to get the storage length of scalars
  public static int lengthof(Object value) {
	// Handling null first gives 0 and keeps typeof from reaching its getClass call on null.
	if (value == null) {
		return 0;
	}
    // Fixed-width scalars return constant byte counts, e.g. a Long gives 8 and a Complex 16;
    // areas, arrays, groups and pictures delegate to their own getLength or getSize.
    switch (typeof(value)) {
      case AREA:
        return ((Area) value).getLength();
      case ARRAY:
        return ((Array<?>) value).getSize();
      case BIT1:
        return 1;
      case BITVAR:
        return (((BitSet) value).length() + 7) / 8; // TODO -- This only works for fixed length bitsets
      case BITn:
    	// Rounds the bit count up to whole bytes; BitSet.length() is the highest set bit plus one,
    	// so bits 0 to 9 set give (10 + 7) / 8 = 2, and an empty BitSet gives 0.
    	return (((BitSet) value).length() + 7) / 8;
      case BUFFER:
      	return ((byte[]) value).length; // TODO -- This only works for fixed length buffers
      case CHAR:
    	// Counts UTF-16 chars rather than encoded bytes, so "ABC" gives 3.
    	return ((String) value).length();
      case CHARVAR:
    	return ((String) value).length();
      case COMPLEX:
    	return 16;
      case CONDITION:
    	// Condition and file handles count as zero bytes in this measure.
    	return 0;
      case FILE:
      	return 0;
      case FILERECORD:
      	return 0;
      case FILESTREAM:
      	return 0;
      case FIXEDBIN07:
    	return 1;
      case FIXEDBIN15:
    	return 2;
      case FIXEDBIN31:
    	return 4;
      case FIXEDBIN63:
    	return 8;
      case FIXEDBINn:
    	// Uses the two's-complement byte array, which holds a sign bit: 255 gives 2 bytes, while
    	// 127 and 0 each give 1.
    	return ((BigInteger) value).toByteArray().length;
      case FIXEDBINpq:
    	return (((FixedBin) value).getSize());
      case FIXEDDEC:
        // Measures the value by appending it to a fresh ByteBuilder and reading how many bytes
        // that builder then holds, so the result follows ByteBuilder's encoding of the BigDecimal.
        ByteBuilder bb = new ByteBuilder();
        bb.append(value);
        return bb.getSize();
      case FLOATBIN32:
    	return 4;
      case FLOATBIN64:
    	return 8;
      case FLOATDEC:
        ByteBuilder bb1 = new ByteBuilder();
        bb1.append(value);
        return bb1.getSize();
      case GROUP:
        return ((Group) value).getSize();
      case OFFSET:
        return 4;
      case ORDINAL:
    	return 1;
      case ORDINALCONSTANT:
    	return 1;
      case OTHER:
    	return 0;
      case PICTURE:
        return ((Picture) value).getSize();
      case POINTER:
        return 4; // TODO: account for the area offset ALSO could have been a BASED pointer at first?
      case ARGUMENT:
        return 4;
      case BASED:
        return 4;
      case CONTROLLED:
    	return 0;
      default:
        return 0;
    }
  }
  
  // Short hand way to get the size allocated of scalars
  public static int sizeof(Object value) {
	// Same switch as lengthof except for AREA, which reports getSize here instead of getLength;
	// every other case, including the null guard, returns the same number.
	if (value == null) {
		return 0;
	}
    switch (typeof(value)) {
      case AREA:
        return ((Area) value).getSize();
      case ARRAY:
        return ((Array<?>) value).getSize();
      case BIT1:
        return 1;
      case BITVAR:
        return (((BitSet) value).length() + 7) / 8; // TODO -- This only works for fixed length bitsets
      case BITn:
        return (((BitSet) value).length() + 7) / 8;
      case BUFFER:
        return ((byte[]) value).length; // TODO -- This only works for fixed length buffers
      case CHAR:
        return ((String) value).length();
      case CHARVAR:
        return ((String) value).length();
      case COMPLEX:
        return 16;
      case CONDITION:
        return 0;
      case FILE:
        return 0;
      case FILERECORD:
        return 0;
      case FILESTREAM:
        return 0;
      case FIXEDBIN07:
        return 1;
      case FIXEDBIN15:
        return 2;
      case FIXEDBIN31:
        return 4;
      case FIXEDBIN63:
        return 8;
      case FIXEDBINn:
        return ((BigInteger) value).toByteArray().length;
      case FIXEDBINpq:
        return (((FixedBin) value).getSize());
      case FIXEDDEC:
        ByteBuilder bb = new ByteBuilder();
        bb.append(value);
        return bb.getSize();
      case FLOATBIN32:
        return 4;
      case FLOATBIN64:
        return 8;
      case FLOATDEC:
        ByteBuilder bb1 = new ByteBuilder();
        bb1.append(value);
        return bb1.getSize();
      case GROUP:
        return ((Group) value).getSize();
      case OFFSET:
        return 4;
      case ORDINAL:
        return 1;
      case ORDINALCONSTANT:
        return 1;
      case OTHER:
        return 0;
      case PICTURE:
        return ((Picture) value).getSize();
      case POINTER:
        return 4; // TODO: account for the area offset ALSO could have been a BASED pointer at first?
      case ARGUMENT:
        return 4;
      case BASED:
        return 4;
      case CONTROLLED:
        return 0;
      default:
        return 0;
    }
  }
  
  // return Class for this enum type
  public Class<?> classof() {
    // Maps each constant to the class that holds its value; BitSet, String, BigDecimal and Pointer
    // each back more than one constant, and ORDINAL, ORDINALCONSTANT and OTHER give null, so
    // callers must check the result before using it.
    switch (this) {
      case AREA:
    	return Area.class;
      case ARRAY:
      	return Array.class;
      case BIT1:
        return Boolean.class;
      case BITVAR:
        return BitSet.class;
      case BITn:
    	return BitSet.class;
      case BUFFER:
        return byte[].class;
      case CHAR:
      	return String.class; // TODO Test VARYING
      case CHARVAR:
      	return String.class;
      case COMPLEX:
    	return Complex.class;
      case CONDITION:
      	return Condition.class;
      case FILE:
      	return PLIFile.class;
      case FILERECORD:
      	return PLIRecord.class;
      case FILESTREAM:
      	return PLIStream.class;
      case FIXEDBIN07:
      	return Byte.class;
      case FIXEDBIN15:
      	return Short.class;
      case FIXEDBIN31:
      	return Integer.class;
      case FIXEDBIN63:
      	return Long.class;
      case FIXEDBINn:
      	return BigInteger.class;
      case FIXEDBINpq:
      	return FixedBin.class;
      case FIXEDDEC:
      	return BigDecimal.class;
      case FLOATBIN32:
        return Float.class;
      case FLOATBIN64:
      	return Double.class;
      case FLOATDEC:
      	return BigDecimal.class;
      case GROUP:
      	return Group.class;
      case OFFSET:
      	return Offset.class;
      case ORDINAL:
      	return null; // TODO: Extend Ordinal / BACKED BY ENUMS
      case ORDINALCONSTANT:
    	return null; // TODO: Extend Ordinal / BACKED BY ENUMS
      case OTHER:
      	return null;
      case PICTURE:
      	return Picture.class;
      case POINTER:
      	return Pointer.class;
      case ARGUMENT:
      	return Pointer.class;
      case BASED:
      	return Pointer.class;
      case CONTROLLED:
    	return Stack.class;
      default:
      	return null;
    }
  }
  
  public static void main(String[] args) {
    // Demonstration entry point that prints typeofbase for a null argument, a Pointer built with
    // no argument and a Pointer built from a long literal; string concatenation prints a null
    // result as "null".
    Pointer<Short> ptrShort = new Pointer<Short>();
    Pointer<Long> ptrLong = new Pointer<Long>(123_456_789_012_345_678L);
    System.out.println("EPLITYPES of null:" + EPLITYPES.typeofbase(null));
    System.out.println("EPLITYPES of a null Pointer<Short>:" + EPLITYPES.typeofbase(ptrShort));
    System.out.println("EPLITYPES of Pointer<Long>:" + EPLITYPES.typeofbase(ptrLong));
  }
  
}
