/*
 * DISPLAY-MVS numeric storage: one digit per byte, with an optional sign that is either embedded
 * in the leading or trailing digit or held in a separate leading or trailing byte. A static
 * initializer builds digit-to-byte tables from three ten-character digit strings.
 * fillFromMemoryNow reads the bytes into the Bignum `value`, optionally checking them with
 * checkNumericContent. flushToMemoryNow writes `value` back right to left in the layout chosen by
 * `signPosition` (0 unsigned, 2 or 3 embedded leading or trailing, 4 or 5 separate leading or
 * trailing). The `dirty` flag and the cached `numericString` sit between these conversions and the
 * string accessors.
 */
package com.welbenex.ecs.exec;

public class DisplayMVS
extends BignumType
implements Cloneable, comparableByteArray
{

  // Serializable support
  private static final long serialVersionUID = 1L;

  @Override
  final public String getClassName () {
    return "com.welbenex.ecs.exec.DisplayMVS";
  }
  @Override
  final public String getUsage () { return "DisplayMVS"; }

  /**
   * Cached result of displayInternal(). It stays null until the first call and never changes
   * afterwards, so later edits to the global parameter have no effect.
   */
  static private Boolean displayInternal = null;

  /**
   * True only when the global parameter "display.0" starts with 'i' or 'I'. A missing value, an
   * empty value or any other first letter gives false.
   */
  static private boolean displayInternal() {
    if(displayInternal != null)
      return displayInternal;
    String displaytype = RuntimeEnvironment.getGlobalParameter("display.0");
    if (displaytype != null) {
      if (displaytype.length()>0) {
        switch(displaytype.charAt(0)) {
        case 'e':
        case 'E':
          displayInternal = false;
          break;
        case 'i':
        case 'I':
          displayInternal = true;
          break;
        default:
          displayInternal = false;
          break;
        }
      }
      else {
        displayInternal = false;
      }
    }
    else {
      displayInternal = false;
    }
    return displayInternal.booleanValue();
  }

  final static public byte
     EP0 = (byte) 192,
     EP1 = (byte) 193,
     EP2 = (byte) 194,
     EP3 = (byte) 195,
     EP4 = (byte) 196,
     EP5 = (byte) 197,
     EP6 = (byte) 198,
     EP7 = (byte) 199,
     EP8 = (byte) 200,
     EP9 = (byte) 201,
     EU0 = (byte) 240,
     EU1 = (byte) 241,
     EU2 = (byte) 242,
     EU3 = (byte) 243,
     EU4 = (byte) 244,
     EU5 = (byte) 245,
     EU6 = (byte) 246,
     EU7 = (byte) 247,
     EU8 = (byte) 248,
     EU9 = (byte) 249,
     EN0 = (byte) 208,
     EN1 = (byte) 209,
     EN2 = (byte) 210,
     EN3 = (byte) 211,
     EN4 = (byte) 212,
     EN5 = (byte) 213,
     EN6 = (byte) 214,
     EN7 = (byte) 215,
     EN8 = (byte) 216,
     EN9 = (byte) 217;
  
  /**
   * Each string holds ten characters indexed by digit value, so charAt(d) is the stored form of
   * digit d.
   */
  final static public String
     positiveDigits = "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9",
     unsignedDigits = "\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9",
     negativeDigits = "\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9",
     packedSigns    = "";

  final static public char
     positiveChar = 'N', // EBCDIC '+'
     negativeChar = '`'; // EBCDIC '-'
  final static public char
     decimalChar = 'K' ; // EBCDIC '.'
  final static public byte
     positiveByte = 78, // EBCDIC '+'
     negativeByte = 96; // EBCDIC '-'
  final static public byte
     decimalByte = 'K' ; // EBCDIC '.'

  /**
   * Digit-indexed copies of the digit strings, filled by setDatatype. flushToMemoryNow writes
   * digit d as positiveByteArray[d], unsignedByteArray[d] or negativeByteArray[d].
   */
  final static public char[]
     positiveArray = new char[10],
     unsignedArray = new char[10],
     negativeArray = new char[10];
  final static public byte[]
     positiveByteArray = new byte[10],
     unsignedByteArray = new byte[10],
     negativeByteArray = new byte[10];
  /**
   * Reverse tables indexed by a stored character, giving the ASCII digit '0'..'9'. indexPositive
   * covers both the positive and the unsigned digit sets.
   */
  final static private char[]
     indexPositive = new char[256],
     indexNegative = new char[256];

  static private ZonedDescription zonedDescription;

  static {
    setDatatype();
  }

  /**
   * Runs once from the static initializer, so the arrays are filled before any instance can use
   * them. Casting each char to byte keeps its low eight bits.
   */
  static private void setDatatype() {
    int i;
    int length = positiveDigits.length();
    for(i=0;i<length;i++) {
      indexPositive[positiveDigits.charAt(i)] = (char)(i+'0');
      positiveArray[i] = positiveDigits.charAt(i);
      positiveByteArray[i] = (byte)positiveDigits.charAt(i);
    }
    length = unsignedDigits.length();
    for(i=0;i<length;i++) {
      indexPositive[unsignedDigits.charAt(i)] = (char)(i+'0');
      unsignedArray[i] = unsignedDigits.charAt(i);
      unsignedByteArray[i] = (byte)unsignedDigits.charAt(i);
    }
    length = negativeDigits.length();
    for(i=0;i<length;i++) {
      indexNegative[negativeDigits.charAt(i)] = (char)(i+'0');
      negativeArray[i] = negativeDigits.charAt(i);
      negativeByteArray[i] = (byte)negativeDigits.charAt(i);
    }
  }

  /**
   * Builds a single anonymous description on first call and returns that same instance afterwards.
   * It reports this class's static digit strings, sign characters and decimal character.
   */
  final static public ZonedDescription getZonedDescription() {
    if (zonedDescription != null) return zonedDescription;
    zonedDescription = new ZonedDescription() {
      @Override
      public String getPositiveDigits() { return DisplayMVS.positiveDigits; }
      @Override
      public String getUnsignedDigits() { return DisplayMVS.unsignedDigits; }
      @Override
      public String getNegativeDigits() { return DisplayMVS.negativeDigits; }
      @Override
      public String getPackedSigns() { return DisplayMVS.packedSigns; }
      @Override
      public char getPositiveChar() { return DisplayMVS.positiveChar; }
      @Override
      public char getNegativeChar() { return DisplayMVS.negativeChar; }
      @Override
      public char getDecimalChar() { return DisplayMVS.decimalChar; }
    };
    return zonedDescription;
  }

  @Override
  public ZonedDescription getZonedDescriptionInstance() { return getZonedDescription(); }

  @Override
  final public Numeric odoNumeric() {
    // On a variable-length table, the parent takes the size itemSize * occurs(). Each ancestor
    // above the parent then grows by that change, multiplied by every maxIndex met on the way up.
    // For example, itemSize 4 with occurs() 3 gives 12; a parent of 20 shrinks by 8, and a
    // grandparent with maxIndex 2 shrinks by 16.
    Variable odo = findOdo();
    if(odo != null) {
      int newSize = odo.itemSize * odo.occurs();
      int difference = newSize - odo.parent.itemSize;
      odo.parent.itemSize = newSize;
      for(odo = odo.parent.parent; odo != null; odo = odo.parent) {
        difference *= odo.maxIndex;
        odo.itemSize += difference;
      }
    }
    return this;
  }

  public DisplayMVS() {}
  public DisplayMVS(String setPic, String setValue) {
    super(setPic, setValue);
    calcStoreSize();
  }

  /**
   * Allocates private memory of exactly itemSize bytes at address 0, so the field does not overlay
   * any other storage.
   */
  public DisplayMVS(int itemSize, byte place, byte scale, byte signPosition) {
    this.itemSize = itemSize;
    this.place = place;
    this.scale = scale;
    picLength = itemSize;
    this.signPosition = signPosition;
    pointerMemory = new Memory(itemSize);
    pointerAddress = 0;
    calcStoreSize();
  }

  public DisplayMVS(int param) { this((long)param); }

  /**
   * 18 digits, no decimal places, sign embedded in the trailing digit. calcStoreSize runs before
   * move so the store size is set when the value is written.
   */
  public DisplayMVS(long param) {
    itemSize = 18;
    place = 0;
    maxIndex = 1;
    pointerMemory = new Memory(itemSize);
    pointerAddress = 0;
    signPosition = 3;
    picLength = itemSize;
    calcStoreSize();
    move(param);
  }

  /**
   * 18 digits with 9 decimal places, so fractional literals keep their digits.
   */
  public DisplayMVS(String param) {
    itemSize = 18;
    place = 9;
    pointerMemory = new Memory(itemSize);
    pointerAddress = 0;
    signPosition = 3;
    picLength = itemSize;

    // accept decimal point override
    char decimalPoint = getDecimal();
    // When the runtime decimal character is not '.', the first '.' in the literal is replaced by
    // it, e.g. "1.5" becomes "1,5" when getDecimal() returns ','. All three branches give the same
    // result as the general substring splice.
    if (decimalPoint != '.') {
      int dot = param.indexOf('.');
      if (dot >= 0) {
        if (dot == 0) {
          param = decimalPoint + param.substring(1);
        }
        else if (dot == param.length() - 1) {
          param = param.substring(0, param.length() - 1) + decimalPoint;
        }
        else {
          param = param.substring(0, dot) + decimalPoint + param.substring(dot + 1);
        }
      }
    }
    // end decimal point override

    calcStoreSize();
    move(param);
  }

  public DisplayMVS(VarInit pic) {
    super(pic);
  }

  @Override
  public int getUsageNumber() { return 0; }

  @Override
  final public Variable move(Variable param) {
    // move any numeric to this, expanding or contracting the data as required

    if (param.isSpecial()
    ||(param.flagBits & 0x4000000) == 0x4000000)
      return super.move(param);

    int paramLength, sourceAddress, destAddress;
    byte[] source = null;
    byte zeroByte = EU0;
    paramLength = param.length();
    sourceAddress = param.pointerAddress;
    destAddress = pointerAddress;

    // first get a copy of the value because it may be in the
    // same location as this, and we will have to overwrite it
    source = param.getMemory().getBytes( sourceAddress, paramLength );
    // Forces the high four bits of the last byte on, so an embedded sign nibble there becomes the
    // unsigned zone, e.g. 0xC5 becomes 0xF5.
    source[source.length-1] |= 240; // to get rid of invalid sign

    if (paramLength == length()) {
      pointerMemory.copy(source, 0, destAddress, length());
    } else if (paramLength < length()) {
      // read up to this.length bytes from the source byte array and
      // write it to the destination memory, padding to the left
      // with zeroes
      int slack = length() - paramLength;
      // Shorter source is right-aligned: with paramLength 3 and length() 5, slack is 2. The bytes
      // land at offsets 2..4, and offsets 0 and 1 are then filled with the unsigned zero byte.
      pointerMemory.copy(source, 0, destAddress + slack, paramLength);
      // now complete the leading slack with zeroes
      for (int i=0; i<slack; ++i) {
        pointerMemory.setByte(destAddress++, zeroByte);
      }
    } else {
      // source is longer: on IBM a source with children is copied whole,
      // otherwise truncate on the left
      if (RuntimeEnvironment.isIBM
          && param instanceof Variable
          && param.getChild() != null) {
        // Copies all paramLength bytes starting at this field's address, even though that is more
        // than length().
        pointerMemory.copy(source, 0, destAddress, paramLength);
      } else {
        // Keeps the rightmost length() bytes of the source, dropping the high-order digits.
        pointerMemory.copy(source, 0 + paramLength - length(), destAddress, length());
      }
    }

    return this;
  }

  @Override
  final public void fillFromMemoryNow() {
    // copy from data to the intermediate value

    try {
      // Clearing the cache makes the next toNumericString rebuild from the freshly read value.
      numericString = null; // force rebuild
      int address = pointerAddress;

      value = BignumUtils.newBignum(pointerMemory, address, length(), place, scale, Bignum.InternalRep.DisplayMVS, signPosition);

      if (value.requiresNumericValidate()) {
        checkNumericContent();
      }
      // A failed numeric check leaves dirty false, so the next string access reads memory again.
      if (value.isiAmNotNumeric()) { // numeric check failed
        dirty = false;
      }
    } catch (Exception e) {
      CobolException.runtimeError( "Error in DISPLAY-MVS retrieval of "
                                 + getQualifiedCobolName(), e );
    }
  }

  final public boolean checkNumericContent() {
    // Clears the request flag first so the scan is not repeated on later reads.
    value.setNumericValidate(false);
    try {
      // first check for numeric content - fail in case of bad signed numeric
      int offset = pointerAddress;
      for (int i=0; i<itemSize; ++i) {
        int b = pointerMemory.getByte(offset++) & 0xff;
        // sign embedded in the leading (2) or trailing (3) digit
        if (i == 0 && signPosition == 2 || i == itemSize-1 && signPosition == 3) {
          if (positiveDigits.indexOf(b) == -1
          &&  negativeDigits.indexOf(b) == -1) {
            value.setiAmNotNumeric(true);
            return false;
          }
        // separate leading (4) or trailing (5) sign
        } else if (i == 0 && signPosition == 4 || i == itemSize-1 && signPosition == 5) {
          if (b != positiveByte && b != negativeByte) {
            value.setiAmNotNumeric(true);
            return false;
          }
        } else {
          if (unsignedDigits.indexOf(b) == -1) {
            value.setiAmNotNumeric(true);
            return false;
          }
        }
      }
      // Reached only when every byte passed its check. The first bad byte returns false at once.
      value.setiAmNotNumeric(false);
    } catch (Exception e) {
      CobolException.runtimeError( "Error in amINumeric check of "
                                 + getQualifiedCobolName(), e );
    }
    return true;
  }

  @Override
  final public void flushToMemoryNow() {
    // copy from the internal value to the data

    try {
      // Fast path for values that fit in a long: digits are peeled off with %10 and /10 from the
      // rightmost byte leftwards, and any digits beyond the field's width are dropped.
      if (value.fitsInLong()) {
        int bignumPlace;
        // A field with scale but no decimal places converts with its scale as the digit count;
        // otherwise place is used.
        if (scale>0 && place==0) bignumPlace=scale;
        else bignumPlace=place;
        long result = value.getLong(bignumPlace);

        int beginAddress = pointerAddress,
          endAddress = beginAddress + length(pointerMemory.getTopOfMemory()-beginAddress);
        boolean negative = false;
        // Only the magnitude is written; the sign is carried by the chosen sign byte or digit.
        if (result<0) { negative = true; result = -result; }

        switch (signPosition) {
          case 0: // unsigned
          while(endAddress>beginAddress) {
            pointerMemory.setByte(--endAddress, unsignedByteArray[(int)(result%10)]);
            result = result/10;
          }
          break;

          case 2: // sign embedded in leading digit
          // The first byte is skipped here and written last, using the signed form of the highest
          // remaining digit.
          beginAddress++;
          while(endAddress>beginAddress) {
            pointerMemory.setByte(--endAddress, unsignedByteArray[(int)(result%10)]);
            result = result/10;
          }
          pointerMemory.setByte(--beginAddress,
            negative ? negativeByteArray[(int)(result%10)]
                     : positiveByteArray[(int)(result%10)]
          );
          break;

          case 3: // sign embedded in trailing digit
          // For -57 in three bytes, the last byte becomes negativeByteArray[7], then the loop
          // writes 5 and 0.
          pointerMemory.setByte(--endAddress,
            negative ? negativeByteArray[(int)(result%10)]
                     : positiveByteArray[(int)(result%10)]
          );
          result = result/10;
          while(endAddress>beginAddress) {
            pointerMemory.setByte(--endAddress, unsignedByteArray[(int)(result%10)]);
            result = result/10;
          }
          break;

          case 4: // separate leading sign
          pointerMemory.setByte(beginAddress++, negative ? negativeByte : positiveByte);
          while(endAddress>beginAddress) {
            pointerMemory.setByte(--endAddress, unsignedByteArray[(int)(result%10)]);
            result = result/10;
          }
          break;

          case 5: // separate trailing sign
          pointerMemory.setByte(--endAddress, negative ? negativeByte : positiveByte);
          while(endAddress>beginAddress) {
            pointerMemory.setByte(--endAddress, unsignedByteArray[(int)(result%10)]);
            result = result/10;
          }
          break;
        }

      } else {
        // Slow path: digits come from the decimal string of the value, with the sign and point
        // removed, and are read from the right. Zeros are written once the string runs out.
        int beginAddress = pointerAddress;
        String str = value.toString();
        boolean negative = (str.charAt(0) == '-');
        if (negative) str = str.substring(1);

        // strip decimal point
        int len = str.length();
        int l;
        // Scans from the right for '.'; l ends at -1 when there is none. For example, "12.50"
        // becomes "1250" with len 4, and ".5" becomes "5".
        for (l = len-1; l>= 0 && str.charAt(l) != '.'; --l) ;
        if (l > 0) {
          str = str.substring(0,l) + str.substring(l+1);
          len -= 1;
        } else if (l == 0) {
          str = str.substring(1);
          len -= 1;
        }

        int endAddress = beginAddress + length(pointerMemory.getTopOfMemory()-beginAddress);

        switch (signPosition) {
          case 0: // unsigned
          while(endAddress>beginAddress) {
            pointerMemory.setByte(--endAddress,
              unsignedByteArray[len>0?(str.charAt(--len)-'0'):0]);
          }
          break;

          case 2: // sign embedded in leading digit
          beginAddress++;
          while(endAddress>beginAddress) {
            pointerMemory.setByte(--endAddress,
              unsignedByteArray[len>0?(str.charAt(--len)-'0'):0]);
          }
          // Only one branch of the conditional is evaluated, so len is decremented once for the
          // sign digit.
          pointerMemory.setByte(--beginAddress,
            negative ? negativeByteArray[len>0?(str.charAt(--len)-'0'):0]
                     : positiveByteArray[len>0?(str.charAt(--len)-'0'):0]);
          break;

          case 3: // sign embedded in trailing digit
          pointerMemory.setByte(--endAddress,
            negative ? negativeByteArray[len>0?(str.charAt(--len)-'0'):0]
                     : positiveByteArray[len>0?(str.charAt(--len)-'0'):0]);
          while(endAddress>beginAddress) {
            pointerMemory.setByte(--endAddress,
              unsignedByteArray[len>0?(str.charAt(--len)-'0'):0]);
          }
          break;

          case 4: // separate leading sign
          pointerMemory.setByte(beginAddress++, negative ? negativeByte : positiveByte);
          while(endAddress>beginAddress) {
            pointerMemory.setByte(--endAddress,
              unsignedByteArray[len>0?(str.charAt(--len)-'0'):0]);
          }
          break;

          case 5: // separate trailing sign
          pointerMemory.setByte(--endAddress, negative ? negativeByte : positiveByte);
          while(endAddress>beginAddress) {
            pointerMemory.setByte(--endAddress,
              unsignedByteArray[len>0?(str.charAt(--len)-'0'):0]);
          }
          break;
        }
      }
    } catch(Exception e) {
      CobolException.runtimeError("Error in DISPLAY-MVS retrieval of " + getQualifiedCobolName(), e);
    }
  }

  // Digits zero-padded to the field's digit count, with a leading '-' when negative
  @Override
  final public String toNumericString() {
    // Reloads from memory first when the value may be out of date. A cached string is returned
    // only after that.
    if (!dirty) updateFromMemory(false);
    if (numericString != null) return numericString;

    // The separate sign byte is not a digit, so it is excluded from the padded width.
    final int desiredLength = length() - ((signPosition==4||signPosition==5)?1:0);
    String result = value.toString();
    if (result.charAt(0)=='-') {
      int length;
      // For length() 5 with a separate trailing sign, desiredLength is 4. Then "-37" gives
      // insertLength 2 and the result "-0037", while "37" gives "0037".
      final int insertLength = (length=desiredLength+1)-result.length();
      if (insertLength>0) {
        length = result.length();
        char[] resultBuffer = new char[desiredLength+1];
        resultBuffer[0] = '-';
        for (int i = 1; i<=insertLength; ++i) {
          resultBuffer[i] = '0';
        }
        result.getChars(1, length, resultBuffer, insertLength+1);
        // With alwaysFlush set, the padded string is returned without being cached.
        if (alwaysFlush) return new String(resultBuffer);
        return numericString = new String(resultBuffer);
      }
    } else {
      int insertLength = desiredLength - result.length();
      if (insertLength>0) {
        int length = result.length();
        char[] resultBuffer = new char[desiredLength];
        for (int i = 0; i<insertLength; ++i) {
          resultBuffer[i] = '0';
        }
        result.getChars(0, length, resultBuffer, insertLength);
        if (alwaysFlush) return new String(resultBuffer);
        return numericString = new String(resultBuffer);
      }
    }
    numericString = result;
    return result;
  }

  // Use the internal format if the display.0 parameter starts with 'i'
  @Override
  final public String toDisplayString() {
    // Unsigned or separately signed whole numbers use toString. Fields with decimal places or an
    // embedded sign use the superclass display.
    if (displayInternal()) return toString();

    // Whole numbers that are unsigned or have a separate sign use the
    // internal representation directly.
    if (place > 0
    ||  signPosition != 0
     && signPosition != 4
     && signPosition != 5)
      return super.toDisplayString();

    return toString(); // neither embedded sign, nor decimal point, to worry about
  }

  @Override
  final public String toInspectString() {
    if (!dirty) updateFromMemory(false);
    return value.toString();
  }

  @Override
  final public int getAcceptSize() {
    // One extra character for an embedded sign and one for a decimal point. For example, length 5,
    // signPosition 3 and place 2 give 7.
    int result = length();
    if (signPosition == 2
    ||  signPosition == 3) ++result;
    if (place > 0) ++result;
    return result;
  }

  @Override
  final public void calcStoreSize() {
    // The separate sign byte holds no digit, so it is left out of the store size.
    if(signPosition==4
    || signPosition==5)
      storeSize = length()-1;
    else
      storeSize = length();
  }

  @Override
  public int getArgumentType() {
    // Codes per sign layout. The default branch also covers signPosition 3 and any value not
    // listed.
    switch(signPosition) {
    case 0: // unsigned
      return 1;
    case 4: // separate leading sign
      return 4;
    case 5: // separate trailing sign
      return 2;
    case 2: // sign embedded in leading digit
      return 5;
    case 3: // sign embedded in trailing digit
    default:
      return 3;
    }
  }

  @Override
  public int relativeKeyLength() { return length(); }

  @Override
  public int getType() { return getBasicType(784); }

  @Override
  public void initData() {
    // Every byte is set to '0' first; the sign position is then overwritten according to its
    // layout, and unsigned fields keep all zeros.
    for (int i=0; i<length(); ++i) {
      setChar(i, '0');
    }
    switch (signPosition) {
    case 2:
      setChar( 0, '{');
      break;
    case 3:
      setChar( length()-1, '{');
      break;
    case 4:
      setChar( 0, '+');
      break;
    case 5:
      setChar( length()-1, '+');
      break;
    }
  }

}
