/*
 * Gives structure classes, written as Group subclasses with ordinary fields, reflective behaviour:
 * positional comparison, dotted-name lookup and update, text and byte rendering, byte sizing, and
 * decoding bytes back into the fields. Each walk takes getDeclaredFields of the runtime class, so
 * inherited fields take no part. Each walk skips static and synthetic fields and recurses into
 * fields that hold a Group. The declared-field order therefore fixes both the comparison order and
 * the byte layout, and fromBytes must meet the same non-null fields in the same order that toBytes
 * wrote them. Caught reflection failures are turned into Condition values, and main runs printed
 * self-checks.
 */
package com.welbenex.epli.runtime;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;

import com.welbenex.epli.runtime.Condition.CONDITION;
import com.welbenex.epli.runtime.Condition.MessagesAndCodes;

public class Group {
  /**
   * Receives the value passed to the one-argument constructor; it stays null for groups built with
   * no arguments.
   */
  private ByteBuilder buffer = null;
  
  static {
    // Runs EPLI.CheckLic once, when the class is initialised and before any group exists.
    EPLI.CheckLic();
  }
  
  public Group() {
    
  }
  
  public Group(Object from) {
    buffer = new ByteBuilder();
    buffer.append(from);
  }
  
  // Compares cmp2Value against cmp1Value (note the argument order).
  private static int compareTo(Object cmp2Value, Object cmp1Value) {
    // For like-typed values the result is cmp2Value.compareTo(cmp1Value); a null cmp1Value gives
    // -1 and a null cmp2Value gives 1, and the same reference, or two nulls, gives 0.
    int ret = 0;
    
    if (cmp1Value==cmp2Value) {
      return 0;
    } else if (cmp1Value==null) {
      return -1;
    } else if (cmp2Value==null) {
      return 1;
    } else if (cmp1Value instanceof Group&&cmp2Value instanceof Group) {
      // The receiver is cmp2Value's group, so the nested instance comparison runs with the two
      // sides swapped.
      return ((Group)cmp2Value).compareTo((Group)cmp1Value);
    } else if (cmp1Value instanceof Object[]&&cmp2Value instanceof Object[]) {
      // Arrays, boxed ones such as Integer[] included, are compared element by element up to the
      // shorter length; if all those are equal, the shorter cmp2Value gives -1, e.g. cmp2Value
      // {1,2} against cmp1Value {1,2,3}.
      int upto = Math.min(((Object[])cmp1Value).length, ((Object[])cmp2Value).length);
      for (int i=0; i<upto; i++) {
        ret = compareTo(((Object[])cmp2Value)[i], ((Object[])cmp1Value)[i]);
        if (ret!=0) {
          return ret;
        }
      }
      if (((Object[])cmp2Value).length==((Object[])cmp1Value).length) {
        return 0;
      } else {
        if (((Object[])cmp2Value).length<((Object[])cmp1Value).length) {
          return -1;
        } else {
          return 1;
        }
      }
    } else if (cmp1Value instanceof Integer&&cmp2Value instanceof Integer) {
      return ((Integer)cmp2Value).compareTo((Integer)cmp1Value);
    } else if (cmp1Value instanceof String&&cmp2Value instanceof String) {
      return ((String)cmp2Value).compareTo((String)cmp1Value);
    } else if (cmp1Value instanceof Short&&cmp2Value instanceof Short) {
      return ((Short)cmp2Value).compareTo((Short)cmp1Value);
    } else if (cmp1Value instanceof Byte&&cmp2Value instanceof Byte) {
      return ((Byte)cmp2Value).compareTo((Byte)cmp1Value);
    } else if (cmp1Value instanceof Long&&cmp2Value instanceof Long) {
      return ((Long)cmp2Value).compareTo((Long)cmp1Value);
    } else if (cmp1Value instanceof Double&&cmp2Value instanceof Double) {
      return ((Double)cmp2Value).compareTo((Double)cmp1Value);
    } else if (cmp1Value instanceof Float&&cmp2Value instanceof Float) {
      return ((Float)cmp2Value).compareTo((Float)cmp1Value);
    } else if (cmp1Value instanceof FixedBin&&cmp2Value instanceof FixedBin) {
      return ((FixedBin)cmp2Value).compareTo((FixedBin)cmp1Value);
    } else if (cmp1Value instanceof BigDecimal&&cmp2Value instanceof BigDecimal) {
      return ((BigDecimal)cmp2Value).compareTo((BigDecimal)cmp1Value);
    } else if (cmp1Value instanceof BigInteger&&cmp2Value instanceof BigInteger) {
      return ((BigInteger)cmp2Value).compareTo((BigInteger)cmp1Value);
    } else {
      // There is no cross-type comparison, so an Integer against a Long, or any type not listed,
      // raises GRPMISMATCH.
      throw new Condition(CONDITION.ERROR, MessagesAndCodes.GRPMISMATCH, "");
    }
  }
  
  /**
   * Fields are paired by position, not by name, so a field of one class is compared with whatever
   * field sits at the same index in the other; the first unequal pair decides.
   */
  public int compareTo(Group anotherGroup) {
    int ret = 0;
    
    Field[] cmp1Fields = this.getClass().getDeclaredFields();
    Field[] cmp2Fields = anotherGroup.getClass().getDeclaredFields();
    
    int upto = Math.min(cmp1Fields.length, cmp2Fields.length);
    for (int i=0; i<upto; i++) {
      Field workingCmp1 = cmp1Fields[i];
      Field workingCmp2 = cmp2Fields[i];
      workingCmp1.setAccessible(true);
      workingCmp2.setAccessible(true);
      // A pair is compared only when both fields are instance fields and not synthetic, which
      // keeps out constants and the hidden reference an inner class holds to its enclosing object.
      // If either side is excluded, the pair is passed over.
      if ((!workingCmp1.isSynthetic()&&(workingCmp1.getModifiers() & Modifier.STATIC)!=Modifier.STATIC)&&(!workingCmp2.isSynthetic()&&(workingCmp2.getModifiers() & Modifier.STATIC)!=Modifier.STATIC)) {
        try {
          Object cmp1Value = workingCmp1.get(this);
          Object cmp2Value = workingCmp2.get(anotherGroup);
          
          // A null member on this side only gives -1, and a null member on the other side only
          // gives 1; two null members count as equal.
          if ((cmp1Value==null||cmp2Value==null)) {
            if (cmp1Value==null&&cmp2Value==null) {
              continue;
            } else if (cmp1Value==null) {
              return -1;
            } else if (cmp2Value==null) {
              return 1;
            }
          }
          // The other group's value goes first, so with this member 6 and the other 5 the helper
          // compares Integer 5 to 6 and returns -1.
          ret = compareTo(cmp2Value, cmp1Value);
          if (ret==0) {
            continue;
          } else {
            return ret;
          }
        } catch (IllegalArgumentException e) {
          throw new Condition(CONDITION.CONVERSION, MessagesAndCodes.GRPMISMATCH, e.toString());
        } catch (IllegalAccessException e) {
          throw new Condition(CONDITION.ERROR, MessagesAndCodes.GRPMISMATCH, e.toString());
        }
      }
    }
    // Reached only when every compared pair was equal. The raw declared-field counts, static and
    // synthetic fields included, then decide: an other group with fewer fields gives -1, and one
    // with more gives 1.
    if (cmp1Fields.length==cmp2Fields.length) {
      return 0;
    } else {
      if (cmp2Fields.length<cmp1Fields.length) {
        return -1;
      } else {
        return 1;
      }
    }
  }
  
  /**
   * Resolves a dotted path one segment at a time. Underscores are removed from each segment, which
   * is then matched case-insensitively against field names cut after their last '$'. On main's
   * Grp1, "grp2.g2_f1" matches grp2, recurses with "g2_f1", matches g2f1 as "g2f1", and returns
   * {3.0, that Field, the Grp2 object}.
   */
  public Object[] findElement(String fullName) {
    int posn = fullName.indexOf('.');
    String thisName = null;
    if (posn>0) {
      thisName = fullName.substring(0, posn).replace("_", "");
      fullName = fullName.substring(posn+1);
    } else {
      thisName = fullName.replace("_", "");
      fullName = null;
    }
    
    Field[] thisFields = this.getClass().getDeclaredFields();
    for (int i=0; i<thisFields.length; i++) {
      Field workingField = thisFields[i];
      workingField.setAccessible(true);
      String thisClassName = workingField.getName();
      posn = thisClassName.lastIndexOf('$');
      if (posn>0) {
        thisClassName = thisClassName.substring(posn+1);
      }
      if (!workingField.isSynthetic()&&thisName.equalsIgnoreCase(thisClassName)&&(workingField.getModifiers() & Modifier.STATIC)!=Modifier.STATIC) {
        try {
          Object workingValue = workingField.get(this);
          // A matching field that holds null is skipped, so the search goes on and ends in
          // NOTFOUND if nothing else matches.
          if (workingValue==null) {
            continue;
          }
          if (workingValue instanceof Group) {
            if (fullName==null) {
              // Paths must end on a leaf value; naming a nested group as the last segment raises
              // NOTELEMENT.
              throw new Condition(CONDITION.NAME, MessagesAndCodes.NOTELEMENT, null, thisName, fullName);
            } else {
              return ((Group)workingValue).findElement(fullName);
            }
          } else 
          if (fullName==null) {
            return new Object[] {workingValue, workingField, this};
          } else {
            // A leaf value cannot be followed by further segments, so this case raises NOTGROUP.
            throw new Condition(CONDITION.NAME, MessagesAndCodes.NOTGROUP, null, thisName, fullName);
          }
        } catch (IllegalArgumentException e) {
          throw new Condition(CONDITION.CONVERSION, MessagesAndCodes.GRPMISMATCH, e.toString());
        } catch (IllegalAccessException f) {
          throw new Condition(CONDITION.ERROR, MessagesAndCodes.GRPMISMATCH, f.toString());
        }
      }
    }
    throw new Condition(CONDITION.NAME, MessagesAndCodes.NOTFOUND, null, thisName);
  }
  
  /**
   * Meant for the Field returned by findElement, and called on the group in that result's third
   * slot, because the write targets this. A field argument that is not a Field is ignored.
   */
  public void setElement(Object field, Object element, Object value) {
    if (field instanceof Field) {
      Field fld = (Field)field;
      try {
        // The new value must have exactly the class of the element it replaces, e.g. a Double for
        // g2f1; a null element or value throws NullPointerException at getClass.
        EPLI.Assert(element.getClass()==value.getClass());
        fld.set(this, value);
      } catch (IllegalArgumentException e) {
        throw new Condition(CONDITION.CONVERSION, MessagesAndCodes.GRPMISMATCH, e.toString());
      } catch (IllegalAccessException f) {
        throw new Condition(CONDITION.ERROR, MessagesAndCodes.GRPMISMATCH, f.toString());
      }
    }
  }
  
  /**
   * This overloads rather than overrides Object.equals, so it applies only when the argument's
   * static type is Group.
   */
  public boolean equals(Group anotherGroup) {
    return compareTo(anotherGroup)==0;
  }
  
  @Override
  public String toString() {
    // Concatenates leaf values with no separators, recursing into groups and listing array
    // elements one after another. With fields returned in declaration order, a fresh Grp1 gives
    // "1", "2", then Grp2's "3.0" and "4", then "5", "6" and "7", i.e. "123.04567".
    StringBuilder ret = new StringBuilder();
    Field[] thisFields = this.getClass().getDeclaredFields();
    for (int i=0; i<thisFields.length; i++) {
      Field workingField = thisFields[i];
      workingField.setAccessible(true);
      if (!workingField.isSynthetic()&&(workingField.getModifiers() & Modifier.STATIC)!=Modifier.STATIC) {
        try {
          Object workingValue = workingField.get(this);
          if (workingValue!=null) {
            if (workingValue instanceof Group) {
              ret.append(((Group)workingValue).toString());
            } else if (workingValue instanceof Object[]) {
              for (int j=0; j<((Object[])workingValue).length; j++) {
                ret.append(((Object[])workingValue)[j]);
              }
            } else {
              ret.append(workingValue.toString());
            }
          }
        } catch (IllegalArgumentException e) {
          throw new Condition(CONDITION.CONVERSION, MessagesAndCodes.GRPMISMATCH, e.toString());
        } catch (IllegalAccessException e) {
          throw new Condition(CONDITION.ERROR, MessagesAndCodes.GRPMISMATCH, e.toString());
        }
      }
    }
    return ret.toString();
  }
  
  /**
   * Writes fields back to back with no separators or lengths between them. Nested groups recurse,
   * ByteBuilder fields contribute their bytes, array elements are appended one by one, and other
   * values go to append as objects.
   */
  public byte[] toBytes() {
    ByteBuilder ret = new ByteBuilder();
    Field[] thisFields = this.getClass().getDeclaredFields();
    for (int i=0; i<thisFields.length; i++) {
      Field workingField = thisFields[i];
      workingField.setAccessible(true);
      if (!workingField.isSynthetic()&&(workingField.getModifiers() & Modifier.STATIC)!=Modifier.STATIC) {
        try {
          Object workingValue = workingField.get(this);
          if (workingValue!=null) {
            if (workingValue instanceof Group) {
              ret.append(((Group)workingValue).toBytes());
            } else if (workingValue instanceof ByteBuilder) {
              ret.append(((ByteBuilder)workingValue).toBytes());
            } else if (workingValue instanceof Object[]) {
              for (int j=0; j<((Object[])workingValue).length; j++) {
                ret.append(((Object[])workingValue)[j]);
              }
            } else if (workingValue instanceof String) {
              String workingString = (String)workingValue;
              boolean varying = false;
              int len = 0;
              String pic = null;
              // When both CHAR and BIT are present, the one met last in getAnnotations sets len.
              for (Annotation anno: workingField.getAnnotations()) {
                if (anno instanceof CHAR) {
                  len = ((CHAR)anno).value();
                } else if (anno instanceof BIT) {
                  len = ((BIT)anno).value();
                } else if (anno instanceof VARY) {
                  varying = true;
                } else if (anno instanceof PIC) {
                  pic = ((PIC)anno).value();
                }
              }
              // A positive annotated length goes to the two-argument append; an unannotated string
              // is appended as it stands.
              if (len>0) {
                ret.append(workingString, len);
              } else {
                ret.append(workingString);
              }
            } else {
              ret.append(workingValue);
            }
          }
        } catch (IllegalArgumentException e) {
          throw new Condition(CONDITION.CONVERSION, MessagesAndCodes.GRPMISMATCH, e.toString());
        } catch (IllegalAccessException e) {
          throw new Condition(CONDITION.ERROR, MessagesAndCodes.GRPMISMATCH, e.toString());
        }
      }
    }
    return ret.toBytes();
  }
  
  public byte[] toByteArray() {
    return toBytes();
  }
  
  /** Storage size of the structure: the same byte count as length(). */
  public int getSize() {
    return length();
  }

  /**
   * Adds a fixed width per boxed type (Integer 4, Short 2, Float 4, Double 8), the character count
   * of a String, and the recursive sum for nested groups. For main's Grp2 holding 3.0 and "4" that
   * gives 8 + 1 = 9. Null fields add nothing.
   */
  public int length() {
    int ret = 0;
    Field[] thisFields = this.getClass().getDeclaredFields();
    for (int i=0; i<thisFields.length; i++) {
      Field workingField = thisFields[i];
      workingField.setAccessible(true);
      if (!workingField.isSynthetic()&&(workingField.getModifiers() & Modifier.STATIC)!=Modifier.STATIC) {
        try {
          Object workingValue = workingField.get(this);
          if (workingValue!=null) {
            if (workingValue instanceof Group) {
              ret += ((Group)workingValue).length();
            } else if (workingValue instanceof Integer) {
              ret += 4;
            } else if (workingValue instanceof Short) {
              ret += 2;
            } else if (workingValue instanceof String) {
              ret += ((String)workingValue).length();
            } else if (workingValue instanceof Float) {
              ret += 4;
            } else if (workingValue instanceof Double) {
              ret += 8;
            } else {
              // Every other non-null type, arrays and Long included, raises the ASSERT condition
              // instead of being counted.
              throw new Condition(CONDITION.CONVERSION, MessagesAndCodes.ASSERT, "unknown type");
            }
          }
        } catch (IllegalArgumentException e) {
          throw new Condition(CONDITION.CONVERSION, MessagesAndCodes.GRPMISMATCH, e.toString());
        } catch (IllegalAccessException e) {
          throw new Condition(CONDITION.ERROR, MessagesAndCodes.GRPMISMATCH, e.toString());
        }
      }
    }
    return ret;
  }

  /**
   * Decodes into this group's existing fields in place, taking bytes in the same field order that
   * toBytes writes them.
   */
  public void fromBytes(byte[] bytes) {
    ByteBuilder buffer = new ByteBuilder(bytes);
    fromBytesInternal(buffer);
  }

  /**
   * One buffer is shared through the whole recursion, so each read starts where the previous field
   * or nested group stopped.
   */
  private void fromBytesInternal(ByteBuilder buffer) {
    Field[] thisFields = this.getClass().getDeclaredFields();
    for (int i=0; i<thisFields.length; i++) {
      Field workingField = thisFields[i];
      workingField.setAccessible(true);
      if (!workingField.isSynthetic()&&(workingField.getModifiers() & Modifier.STATIC)!=Modifier.STATIC) {
        try {
          Object workingValue = workingField.get(this);
          // The field's current value chooses the reader, so a field must already hold a value of
          // the right type. A null field stays null and takes no bytes.
          if (workingValue!=null) {
            if (workingValue instanceof Group) {
              ((Group)workingValue).fromBytesInternal(buffer);
            } else if (workingValue instanceof Integer) {
              workingField.set(this, buffer.nextInteger());
            } else if (workingValue instanceof Short) {
              workingField.set(this, buffer.nextShort());
            } else if (workingValue instanceof String) {
              String workingString = (String)workingValue;
              boolean varying = false;
              int len = 0;
              String pic = null;
              for (Annotation anno: workingField.getAnnotations()) {
                if (anno instanceof CHAR) {
                  len = ((CHAR)anno).value();
                } else if (anno instanceof BIT) {
                  len = ((BIT)anno).value();
                } else if (anno instanceof VARY) {
                  varying = true;
                } else if (anno instanceof PIC) {
                  pic = ((PIC)anno).value();
                }
              }
              // A string needs a positive CHAR or BIT length to know how many bytes to read;
              // without one, the ASSERT condition is raised.
              if (len>0) {
                workingField.set(this, buffer.nextString(len));
              } else {
                throw new Condition(CONDITION.CONVERSION, MessagesAndCodes.ASSERT, "unknown type");
              }
            } else if (workingValue instanceof Float) {
              workingField.set(this, buffer.nextFloat());
            } else if (workingValue instanceof Double) {
              workingField.set(this, buffer.nextDouble());
            } else {
              // Arrays, ByteBuilder fields and any other type cannot be decoded here and raise the
              // ASSERT condition.
              throw new Condition(CONDITION.CONVERSION, MessagesAndCodes.ASSERT, "unknown type");
            }
          }
        } catch (IllegalArgumentException e) {
          throw new Condition(CONDITION.CONVERSION, MessagesAndCodes.GRPMISMATCH, e.toString());
        } catch (IllegalAccessException e) {
          throw new Condition(CONDITION.ERROR, MessagesAndCodes.GRPMISMATCH, e.toString());
        }
      }
    }
  }
  
  /**
   * Prints PASS or FAIL for copying with EPLI.ByValue, for sharing with EPLI.ByAddress, and for
   * equals and compareTo on the resulting groups.
   */
  public static void main(String[] args) {
    System.out.println("Elastic PL/I Group (structure) unit tests");
    // Grp2 is an inner class of Grp1, so it carries a hidden reference to its Grp1 object; this
    // exercises the skipping of synthetic fields in every walk.
    class Grp1 extends Group{
      Integer g1f1 = 1;
      String g1f2 = "2";
      
      class Grp2 extends Group{
        Double g2f1 = 3.0;
        String g2f2 = "4";
      }
      Grp2 grp2 = new Grp2();
      
      Integer[] g1f3 = {5, 6, 7};
    }
    Grp1 grp1 = new Grp1();
    
    class Grp3 extends Group{
      Integer g3f1 = 5;
      String g3f2 = "6";
      
      class Grp4 extends Group{
        Double g4f1 = 7.0;
        String g4f2 = "8";
      }
      Grp4 grp4 = new Grp4();
      
      Integer[] g3f3 = {9, 10, 11};
    }
    Grp3 grp3 = new Grp3();
    
    // The checks expect ByValue to copy grp3's members into grp1 by position, down into the nested
    // group and each array element, even though the field names differ.
    EPLI.ByValue(grp1, grp3);
    if (grp1.g1f1==5&&
        grp1.g1f2.equals("6")&&
        grp1.grp2.g2f1==7.0&&
        grp1.grp2.g2f2.equals("8")&&
        grp1.g1f3[0]==9&&
        grp1.g1f3[1]==10&&
        grp1.g1f3[2]==11
        ) {
      System.out.println("  PASS: group ByValue");
    } else {
      System.out.println("  FAIL: group ByValue");
    }
    
    // Changing grp1 and then finding grp3 untouched shows that the copy shares no array or nested
    // group with grp3.
    grp1.g1f1++;
    grp1.g1f2 = grp1.g1f2+"b";
    grp1.grp2.g2f1++;
    grp1.grp2.g2f2 = grp1.grp2.g2f2+"b";
    grp1.g1f3[0]++;
    grp1.g1f3[1]++;
    grp1.g1f3[2]++;
    if (grp1.g1f1==6&&
        grp1.g1f2.equals("6b")&&
        grp1.grp2.g2f1==8.0&&
        grp1.grp2.g2f2.equals("8b")&&
        grp1.g1f3[0]==10&&
        grp1.g1f3[1]==11&&
        grp1.g1f3[2]==12&&
        grp3.g3f1==5&&
        grp3.g3f2.equals("6")&&
        grp3.grp4.g4f1==7.0&&
        grp3.grp4.g4f2.equals("8")&&
        grp3.g3f3[0]==9&&
        grp3.g3f3[1]==10&&
        grp3.g3f3[2]==11
        ) {
      System.out.println("  PASS: group independence");
    } else {
      System.out.println("  FAIL: group independence");
    }
    
    if (!grp1.equals(grp3)) {
      System.out.println("  PASS: group independence");
    } else {
      System.out.println("  FAIL: group independence");
    }
    // With g1f1 now 6 and g3f1 still 5, the first pair decides: the helper gets 5 and 6 and
    // returns -1.
    if (grp1.compareTo(grp3)<0) {
      System.out.println("  PASS: group independence");
    } else {
      System.out.println("  FAIL: group independence");
    }
    
    grp1 = new Grp1();
    grp3 = new Grp3();
    // The checks expect grp3 to take on grp1's values, and the increments made through grp3 below
    // to be seen through grp1 as well.
    EPLI.ByAddress(grp3, grp1);
    try {
      if (grp1.g1f1==1&&
          grp1.g1f2.equals("2")&&
          grp1.grp2.g2f1==3.0&&
          grp1.grp2.g2f2.equals("4")&&
          grp1.g1f3[0]==5&&
          grp1.g1f3[1]==6&&
          grp1.g1f3[2]==7&&
          grp3.g3f1==1&&
          grp3.g3f2.equals("2")&&
          grp3.grp4.g4f1==3.0&&
          grp3.grp4.g4f2.equals("4")&&
          grp3.g3f3[0]==5&&
          grp3.g3f3[1]==6&&
          grp3.g3f3[2]==7
          ) {
        System.out.println("  PASS: group ByAddress");
      } else {
        System.out.println("  FAIL: group ByAddress");
      }
      grp3.g3f1++;
      grp3.g3f2 = grp3.g3f2+"c";
      grp3.grp4.g4f1++;
      grp3.grp4.g4f2 = grp3.grp4.g4f2+"c";
      grp3.g3f3[0]++;
      grp3.g3f3[1]++;
      grp3.g3f3[2]++;
    } finally {
      // The finally block makes sure this second ByAddress call runs before the final checks, even
      // if a check throws.
      EPLI.ByAddress(grp1, grp3);
    }
    
    // On both groups, every member is expected one step past its starting value, with "c" appended
    // to the strings.
    if (grp1.g1f1==2&&
        grp1.g1f2.equals("2c")&&
        grp1.grp2.g2f1==4.0&&
        grp1.grp2.g2f2.equals("4c")&&
        grp1.g1f3[0]==6&&
        grp1.g1f3[1]==7&&
        grp1.g1f3[2]==8&&
        grp3.g3f1==2&&
        grp3.g3f2.equals("2c")&&
        grp3.grp4.g4f1==4.0&&
        grp3.grp4.g4f2.equals("4c")&&
        grp3.g3f3[0]==6&&
        grp3.g3f3[1]==7&&
        grp3.g3f3[2]==8
        ) {
      System.out.println("  PASS: group dependence");
    } else {
      System.out.println("  FAIL: group dependence");
    }
    
    // With equal values on both sides and four declared fields in each class, every pair compares
    // equal and the counts match, so both tests expect 0.
    if (grp1.equals(grp3)) {
      System.out.println("  PASS: group dependence");
    } else {
      System.out.println("  FAIL: group dependence");
    }
    if (grp1.compareTo(grp3)==0) {
      System.out.println("  PASS: group dependence");
    } else {
      System.out.println("  FAIL: group dependence");
    }
  } 
}
