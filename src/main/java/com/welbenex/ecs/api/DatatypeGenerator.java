/*
 * Builds a runtime Variable for a datatype from a packed int type code and optionally binds it to
 * a byte array. Every create overload fills in defaults and ends in the seven-argument form. That
 * form reads the class bits to choose a family and a default length, and the variant bits to
 * choose the concrete subclass. It then normalizes offset, length and the decimal parameters,
 * allocates memory if none was supplied, and passes everything to dynamicType. setMemory later
 * repoints an existing Variable at another buffer and offset without rebuilding it.
 */
package com.welbenex.ecs.api;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.BinaryRev;
import com.welbenex.ecs.exec.Comp1;
import com.welbenex.ecs.exec.Comp1MVS;
import com.welbenex.ecs.exec.Comp1R;
import com.welbenex.ecs.exec.Comp2;
import com.welbenex.ecs.exec.Comp2MVS;
import com.welbenex.ecs.exec.Comp2R;
import com.welbenex.ecs.exec.CompD;
import com.welbenex.ecs.exec.CompD2;
import com.welbenex.ecs.exec.DisplayA;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayMVS;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.PackedDecimal6;
import com.welbenex.ecs.exec.PackedDecimalA;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.ecs.exec.PackedDecimalP;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;

public class DatatypeGenerator {

   public static final int TYPE_INVALID = -1;

   /**
    * Type codes pack several fields into one int: sign in bits 0-2, justification in bit 3, class
    * in bits 4-6, variant in bits 7-9, and a redefines flag in bit 12.
    */
   public static final int TYPE_SIGN_MASK = 0x00000007;
   public static final int TYPE_JUST_MASK = 0x00000008;
   /**
    * The numeric bit is also the low bit of the class field, so the zoned, binary, packed decimal
    * and float classes (0x10, 0x30, 0x50, 0x70) all carry it, while text, group and table (0x00,
    * 0x20, 0x40) do not.
    */
   public static final int TYPE_NUMERIC_MASK = 0x00000010;
   public static final int TYPE_CLASS_MASK = 0x00000070;
   public static final int TYPE_VARIANT_MASK = 0x00000380;
   public static final int TYPE_SIGN_NONE = 0x00000000;
   public static final int TYPE_SIGN_LEAD = 0x00000001;
   public static final int TYPE_SIGN_TRAIL = 0x00000002;
   public static final int TYPE_SIGN_LEAD_SEP = 0x00000003;
   public static final int TYPE_SIGN_TRAIL_SEP = 0x00000004;

   public static final int TYPE_JUST_LEFT = 0x00000000;
   public static final int TYPE_JUST_RIGHT = 0x00000008;

   public static final int TYPE_NUMERIC = 0x00000010;
   public static final int TYPE_NON_NUMERIC = 0x00000000;

   public static final int TYPE_CLASS_ZONED = 0x00000010;
   public static final int TYPE_CLASS_BINARY = 0x00000030;
   public static final int TYPE_CLASS_PACKED_DECIMAL = 0x00000050;
   public static final int TYPE_CLASS_FLOAT = 0x00000070;
   public static final int TYPE_CLASS_TEXT = 0x00000000;
   public static final int TYPE_CLASS_GROUP = 0x00000020;
   public static final int TYPE_CLASS_TABLE = 0x00000040;

   public static final int TYPE_VARIANT_0 = 0x00000000;
   public static final int TYPE_VARIANT_1 = 0x00000080;
   public static final int TYPE_VARIANT_2 = 0x00000100;
   public static final int TYPE_VARIANT_3 = 0x00000180;
   public static final int TYPE_VARIANT_4 = 0x00000200;
   public static final int TYPE_VARIANT_5 = 0x00000280;
   public static final int TYPE_VARIANT_6 = 0x00000300;
   public static final int TYPE_VARIANT_7 = 0x00000380;

   public static final int TYPE_REDEFINES = 0x00001000;

   public static IDatatype create(int type) {
      // A length of -1 in these delegating overloads means no length was given, so the main create
      // picks the default for the class.
      return create(type, null, 0, -1, 0, 0);
   }

   public static IDatatype create(int type, byte[] memory) {
      return create(type, memory, 0, -1, 0, 0);
   }

   public static IDatatype create(int type, byte[] memory, int offset) {
      return create(type, memory, offset, -1, 0, 0);
   }

   public static IDatatype create(int type, byte[] memory, int offset, int length) {
      return create(type, memory, offset, length, 0, 0);
   }

   public static IDatatype create(int type, byte[] memory, int offset, int length, int decimalPositions) {
      return create(type, memory, offset, length, decimalPositions, 0);
   }

   public static IDatatype create(int type, byte[] memory, int offset, int length, int decimalPositions, int scale) {
      return create(type, memory, offset, length, decimalPositions, scale, 0);
   }

   public static IDatatype create(int type, byte[] memory, int offset, int length, int decimalPositions, int scale, int pictureLen) {

      // A negative code, such as TYPE_INVALID, yields null before any object or memory is created.
      if (type < 0) return null;

      Variable result = null;
      // Example: type 0xD0 masks to class 0x50 and variant 0x80, which selects PackedDecimalA with
      // a default length of 4.
      int typeClass = type & TYPE_CLASS_MASK; 
      int typeVariant = type & TYPE_VARIANT_MASK; 

      switch (typeClass) {
      case TYPE_CLASS_ZONED:

         if (length < 0) {
            length = 18;
         }

         switch (typeVariant) {
         case TYPE_VARIANT_0:
            result = new DisplayP();
            break;
         case TYPE_VARIANT_1:
            result = new DisplayA();
            break;
         case TYPE_VARIANT_3:
            result = new DisplayH();
            break;
         case TYPE_VARIANT_5:
            result = new CompD();
            break;
         case TYPE_VARIANT_6:
            result = new DisplayMVS();
            break;
         case TYPE_VARIANT_7:
            result = new CompD2();
            break;
         }
         break;

      case TYPE_CLASS_PACKED_DECIMAL:

         if (length < 0) {
            length = 4;
         }

         switch (typeVariant) {
         case TYPE_VARIANT_0:
            result = new PackedDecimalP();
            break;
         case TYPE_VARIANT_1:
            result = new PackedDecimalA();
            break;
         case TYPE_VARIANT_3:
            result = new PackedDecimalI();
            break;
         case TYPE_VARIANT_5:
            result = new PackedDecimal6();
            break;
         }
         break;

      case TYPE_CLASS_FLOAT:
         if (length < 0) {
            length = 8;
         }

         // Float length picks the precision: 4 bytes selects the Comp1 family, while 8 or any
         // other length is forced to 8 and selects the Comp2 family; for example, length 6 becomes
         // 8, and variant 0 then gives Comp2.
         switch (length) {
         case 4:
            switch (typeVariant) {
            case TYPE_VARIANT_0:
               result = new Comp1();
               break;
            case TYPE_VARIANT_1:
               result = new Comp1R();
               break;
            case TYPE_VARIANT_6:
               result = new Comp1MVS();
               break;
            }
            break;
         case 8:
         default:
            length = 8;
            switch (typeVariant) {
            case TYPE_VARIANT_0:
               result = new Comp2();
               break;
            case TYPE_VARIANT_1:
               result = new Comp2R();
               break;
            case TYPE_VARIANT_6:
               result = new Comp2MVS();
               break;
            }
            break;
         }
         break;

      case TYPE_CLASS_BINARY:

         if (length < 0) {
            length = 4;
         }

         switch (typeVariant) {
         case TYPE_VARIANT_0:
            result = new Binary();
            break;
         case TYPE_VARIANT_1:
            result = new BinaryRev();
            break;
         }
         break;
      // Group, table and text all use the plain Variable class with a default length of 1; they
      // differ only in the type code later passed to dynamicType.
      case TYPE_CLASS_GROUP:
         if (length < 0) {
            length = 1;
         }
         result = new Variable();
         break;
      case TYPE_CLASS_TABLE:
         if (length < 0) {
            length = 1;
         }
         result = new Variable();
         break;
      case TYPE_CLASS_TEXT:
         if (length < 0) {
            length = 1;
         }
         result = new Variable();
         break;
      }
      
      if (offset < 0) {
         offset = 0;
      }

      // Catches a length that is still negative after the class switch, which happens for class
      // bits with no case of their own, such as 0x60.
      if (length < 0) {
         length = 1;         
      }
      //fix things up
      if (memory == null){
         //cap the size of newly allocated memory
         if(length>0x7ffF) length=0X7ffF;
         // The cap applies only to a freshly allocated buffer; a caller's buffer keeps the
         // requested length. The array spans offset + length bytes so the field fits at its
         // offset, e.g. length 10 at offset 4 allocates 14 bytes.
         memory = new byte[length + offset];
      }
      // Negative scale, decimal positions and picture length are treated as zero rather than
      // rejected.
      if (scale < 0) scale = 0;
      if (decimalPositions < 0) decimalPositions = 0;
      if (pictureLen < 0) pictureLen = 0;

      // The IS_LOGGING check avoids building the long concatenated message when logging is off.
      if (LogSetup.IS_LOGGING)
         LogSetup.LOGGER.finer("parms int, byte[], int, int, int, int, int: Before calling variable.dynamicType(): . type=" + type + ". length=" + length + ". decimalPositions=" + decimalPositions + ". scale=" + scale + ". pictureLength=" + pictureLen + ". ");
      // dynamicType receives the full type code, so the sign, justification and redefines bits,
      // which create itself never inspects, reach the Variable here.
      result.dynamicType(type, memory, offset, length, decimalPositions, scale, pictureLen);

      return result;
   }

   /**
    * Acts only on Variable instances; any other IDatatype is left untouched. A new
    * UnbufferedMemory wrapper is made only when isSetTo reports that the current memory is not
    * already over data. Repeated calls with the same array therefore only move the address, which
    * is set on every call.
    */
   public static void setMemory(IDatatype datatypeColumn, byte[] data, int offset) {
      Variable variable;
         if(datatypeColumn instanceof Variable){
             variable = (Variable) datatypeColumn;
            if (!variable.getMemory().isSetTo(data)) {
                variable.setMemory(new UnbufferedMemory(data));
            }
            variable.setAddress(offset);
         }
   }
}
