package com.welbenex.ecs.exec;

import java.util.Arrays;

/**
 * A PackedDecimal is a nibble based, binary coded decimal number
 * with an optional sign nibble, either after the number or before the number.
 * The nibble order, left padding and unsigned storage are chosen with setDatatype().
 */
public class PackedDecimal extends BignumType implements java.lang.Cloneable, comparableByteArray
  {
  private static final long serialVersionUID = 1L;
  
  private static boolean displayInternal = false;
  static
    {
    String displaytype = RuntimeEnvironment.getGlobalParameter("display.3");
    if (displaytype != null && displaytype.length() > 0)
      {
      switch(displaytype.charAt(0))
        {
        case 'I': case 'i':
          displayInternal = true;
          break;
        }
      }
    }

  private static boolean hilorev = false;
  private static boolean padLeft = false;
  private static boolean storeUnsigned = false;

  /**
   * Indexed by the low byte of a char; every entry not set below holds nibble 14.
   */
  private static final byte[] CHAR_TO_NIBBLE_LOOKUP;
  /**
   * Only nibbles 0-9, 11, 12 and 13 get a character; the rest stay as the zero char.
   */
  private static final char[] NIBBLE_TO_CHAR_LOOKUP;

  static
    {
    // Runs before the tables are built, so the default nibble order and padding hold before any
    // other setDatatype call.
    setDatatype(0);
    CHAR_TO_NIBBLE_LOOKUP = new byte[256];
    NIBBLE_TO_CHAR_LOOKUP = new char[16];
    // Anything that is not a digit or a sign maps to the 0x0e nibble.
    Arrays.fill(CHAR_TO_NIBBLE_LOOKUP, (byte)14);
    for (int i = 0; i <= 9; i++)
      {
      CHAR_TO_NIBBLE_LOOKUP['0' + i] = (byte)i;
      }
    CHAR_TO_NIBBLE_LOOKUP['+'] = 12;
    CHAR_TO_NIBBLE_LOOKUP['-'] = 13;
    for (int i = 0; i <= 9; i++)
      {
      NIBBLE_TO_CHAR_LOOKUP[i] = (char)('0' + i);
      }
    NIBBLE_TO_CHAR_LOOKUP[12] = '+';
    NIBBLE_TO_CHAR_LOOKUP[13] = '-';
    // Nibble 11 reads back as PD_NUMPROCB2, with no matching entry in the char-to-nibble table.
    NIBBLE_TO_CHAR_LOOKUP[11] = PD_NUMPROCB2;
    }

  protected boolean usePadding;
  protected transient char[] fillArray;

  @Override
  public String getClassName()
    {
    return "com.welbenex.ecs.exec.PackedDecimal";
    }

  @Override
  public String getUsage()
    {
    return "PackedDecimal";
    }

  @Override
  public int getStorageClass()
    {
    return 3;
    }

  // Chooses the nibble order, left padding and unsigned storage.
  public static void setDatatype(int i)
    {
    // Cases 1, 3 and 4 set the same flags; unknown values leave the current settings untouched.
    // These flags are static, so a change affects every PackedDecimal.
    switch(i)
      {
      case 0:
        hilorev = false;
        padLeft = false;
        storeUnsigned = false;
        break;
      case 1:
        hilorev = true;
        padLeft = true;
        storeUnsigned = true;
        break;
      case 2:
        hilorev = true;
        padLeft = true;
        storeUnsigned = false;
        break;
      case 3:
        hilorev = true;
        padLeft = true;
        storeUnsigned = true;
        break;
      case 4:
        hilorev = true;
        padLeft = true;
        storeUnsigned = true;
        break;
      default:
        break;
        }
    }

  @Override
  public final comparableByteArray copy()
    {
    // The fill buffer is dropped so the copy allocates its own and never writes into the
    // original's.
    PackedDecimal copy = (PackedDecimal)super.copy();
    copy.fillArray = null;
    return copy;
    }

  @Override
  public final Numeric odoNumeric()
    {
    // Resize the group holding the odo and grow each enclosing group by the change.
    Variable odo = findOdo();
    if (odo != null)
      {
      // New size of the repeating table is one item times the current occurs count, for example 4
      // bytes times 3 occurrences gives 12.
      int newSize = odo.itemSize * odo.occurs();
      odo = odo.parent;
      int difference = newSize - odo.itemSize;
      odo.itemSize = newSize;

      for (odo = odo.parent; odo != null; odo = odo.parent)
        {
        // Each enclosing level repeats the change maxIndex times, so the growth is multiplied on
        // the way up before it is added.
        difference *= odo.maxIndex;
        odo.itemSize += difference;
        }
      }
    return this;
    }

  public PackedDecimal()
    {
    }

  public PackedDecimal(VarInit pic)
    {
    super(pic);
    }

  @Override
  public int getUsageNumber()
    {
    return 4;
    }

  public int getStorageSize(int iSize)
    {
    // Digits from a byte count: 3 bytes hold 5 digits, leaving one nibble for the sign.
    return iSize * 2 - 1;
    }

  @Override
  protected void calcPadding()
    {
    // We just check to see if final length is odd
    if ((picLength & 1) == 1)
      {
      if (storeUnsigned)
        {
        usePadding = false;
        }
      else
        {
        // Because storeUnsigned is false on this branch, this reduces to signPosition == 0.
        if (signPosition == 0 && (!storeUnsigned || signPosition != 0))
          {
          usePadding = true;
          }
        }
      }
    else
      {
      // An even digit count plus a sign or unsigned layout leaves an odd nibble count, so one pad
      // nibble is needed.
      if (storeUnsigned || signPosition != 0)
        {
        usePadding = true;
        }
      }
    }

  //
  // Put the BIGNUM into memory based on the method
  // indicated by the properties.
  //
  @Override
  public void flushToMemoryNow()
    {
    try
      {
      // Our job here is to turn a BigNum into a nibble encoded number on-the-fly.
      byte bufferPlace = place;
      Bignum storeValue = value; // Internal numeric value

      if (scale > 0)
       {
       if (place > 0)
         {
         // With a scale the stored digits are the value shifted by scale places; place is lowered
         // to match for this flush only.
         storeValue = value.movePointRight(scale);
         place -= scale;
         }
       else storeValue = value.movePointLeft(scale);
       }
      boolean negative = false;

      String absbuffer = storeValue.toString();
      int length = absbuffer.length();
      // A leading "0." loses its zero so the digits start at the point, e.g. "0.25" becomes ".25".
      if (length > 2 && absbuffer.startsWith("0."))
        {
        absbuffer = absbuffer.substring(1);
        length--;
        }
      else if (length > 1 && absbuffer.charAt(0) == '-')
        {
        negative = true;
        // "-0.5" becomes ".5" and "-12" becomes "12"; the sign is kept in negative.
        if (length > 3 && absbuffer.startsWith("-0."))
          {
          absbuffer = absbuffer.substring(2);
          length -= 2;
          }
        else
          {
          absbuffer = absbuffer.substring(1);
          length--;
          }
        }

      // Here we take the absolute value of the number, and store it
      // one nibble at a time.
      byte byteLow = 14;
      byte byteHigh = 14;
      int store = 0; // this is going to be the position in the field.
      boolean storingNibble = false; // accumlates two nibbles here.

      int decimal = absbuffer.indexOf('.'); // absbuffer[decimal] is the decimal point.
      if (decimal < 0)
        {
        decimal = length; // if we didnt find it, set it to length or after.
        }
      int rightMost = picLength;
      // Index of the first character to emit: with digits "123.45", picLength 7 and place 2,
      // decimal is 3 and load starts at -2, giving two leading zeros.
      int load = decimal - (rightMost - place);

      // Positions 2 and 4 put the sign nibble first, 3 and 5 put it last, and 0 means unsigned.
      boolean leading = signPosition == 2 || signPosition == 4;
      boolean trailing = signPosition == 3 || signPosition == 5;

      if (leading)
        {
        // A leading sign fills the first nibble, so the next nibble completes the first byte.
        byteLow = negative ? charToNibble('-') : charToNibble('+');
        storingNibble = true;
        }
      if (usePadding && padLeft)
        {
        // Pad with a leading zero nibble.
        if (!storingNibble)
          {
          byteLow = 0; // Not a sign position, so we pad it.
          }
        else
          {
          // keep going so we can pick up the next nibble to combine.
          byteHigh = 0;
          // hilorev puts the first nibble in the high half of the byte; otherwise it goes in the
          // low half.
          if (hilorev)
            {
            pointerMemory.setByte(pointerAddress + store, (byte)((byteLow << 4) | byteHigh));
            }
          else
            {
            pointerMemory.setByte(pointerAddress + store, (byte)((byteHigh << 4) | byteLow));
            }
          store++;
          }
        storingNibble = !storingNibble;
        }

      // The number should have a good character for each digit. Now order it.
      for (int i = 0; i < picLength; i++)
        {
        char ch;
        if (load >= 0)
          {
          // The point is skipped only once; digits past the end of the string read as '0'.
          if (load == decimal)
            {
            load++;// Skip this character if it is a decimal point.
            }
          ch = (load >= length) ? '0' : absbuffer.charAt(load);
          }
        else
          {
          ch = '0';
          }
        if (!storingNibble)
          {
          byteLow = charToNibble(ch);
          }
        else
          {
          // keep going so we can pick up the next nibble to combine.
          byteHigh = charToNibble(ch);
          if (hilorev)
            {
            pointerMemory.setByte(pointerAddress + store, (byte)((byteLow << 4) | byteHigh));
            }
          else
            {
            pointerMemory.setByte(pointerAddress + store, (byte)((byteHigh << 4) | byteLow));
            }
          store++;
          }
        storingNibble = !storingNibble;
        load++;
        }

      // An odd number of nibbles so far means the last byte still needs a second nibble: the
      // trailing sign, 0x0f when unsigned, or 0x0e otherwise.
      if (storingNibble)
        {
        if (trailing)
          {
          byteHigh = negative ? charToNibble('-') : charToNibble('+');
          }
        else
          {
          byteHigh = (signPosition == 0) ? (byte)0x0f : (byte)0x0e;
          }
        if (hilorev)
          {
          pointerMemory.setByte(pointerAddress + store, (byte)((byteLow << 4) | byteHigh));
          }
        else
          {
          pointerMemory.setByte(pointerAddress + store, (byte)((byteHigh << 4) | byteLow));
          }
        }
      else if (signPosition == 3 || signPosition == 5)
        {
        byteLow = negative ? charToNibble('-') : charToNibble('+');
        byteHigh = (byte)0x0e;
        if (hilorev)
          {
          pointerMemory.setByte(pointerAddress + store, (byte)(byteHigh | (byteLow << 4)));
          }
        else
          {
          pointerMemory.setByte(pointerAddress + store, (byte)(byteLow | (byteHigh << 4)));
          }
        }
      // Restores the place that was lowered for scaled values.
      place = bufferPlace;
      }
    catch(Exception e)
      {
      CobolException.runtimeError("Error in PACKED-DECIMAL storage of " + getQualifiedCobolName(), e);
      }
    }

  protected byte charToNibble(char c)
    {
    // Only the low 8 bits of the char are used, so characters above 255 alias onto the table.
    return CHAR_TO_NIBBLE_LOOKUP[c & 0xff];
    }

  protected char nibbleToChar(byte b)
    {
    return NIBBLE_TO_CHAR_LOOKUP[b & 0x0f];
    }

  //
  // Take it out of memory and store it as a bignum
  //
  @Override
  public void fillFromMemoryNow()
    {
    try
      {
      byte temporaryPlace = place; // Internal numeric decimal place
      // Reading mirrors the write: the implied point moves by scale when place is positive.
      if (scale > 0 && place > 0)
        {
        temporaryPlace -= scale;
        }

      int itemSizeTimes2 = length() * 2;
      boolean negative = false;

      // This is the returned number string with optional decimal.
      boolean decimalFound = false;
      boolean digitFound = false;
      // local variables
      int load = 0; // The load pointer
      byte pendingNibble = (byte)0;
      // Index in fillArray, not counting its leading '0', after which the '.' is inserted. A left
      // pad nibble moves it one step right.
      int decimal = picLength - temporaryPlace; // fetch pointer to implied decimal point
      if (usePadding && padLeft)
        {
        decimal++;
        }

      int resultCounter = 0;
      if (fillArray == null)
        {
        // Sized for every nibble plus the leading zero, the point and slack; kept across calls
        // until copy or reset clears it.
        fillArray = new char[itemSizeTimes2 + 4];
        }

      // Always insert leading zero for BigNum
      fillArray[resultCounter++] = '0';

      for (int i = 0; i < itemSizeTimes2; i++)
        {
        byte nibble;

        if ((i & 1) == 0)
          {
          // Get a new byte
          nibble = pointerMemory.getByte(pointerAddress + load);
          load++;
          if (hilorev)
            {
            pendingNibble = (byte)(nibble & 0x0f);
            nibble = (byte)((nibble >> 4) & 0x0f);
            }
          else
            {
            pendingNibble = (byte)((nibble >> 4) & 0x0f);
            nibble = (byte)(nibble & 0x0f);
            }
          }
        else // isOddLoop
          {
          nibble = pendingNibble;
          }

        if (isSignNegative((char)nibble))
          {
          negative = true;
          }
        else if (nibble == 0x0e && !storeUnsigned && !decimalFound && usePadding)
          {
          decimal++;
          }
        if (resultCounter - 1 == decimal)
          {
          decimalFound = true;
          fillArray[resultCounter++] = '.';
          }
        // Only nibbles 0-9 become digits; sign and filler nibbles are dropped.
        if (nibble >= 0 && nibble <= 9)
          {
          fillArray[resultCounter++] = (char)(nibble + '0');
          digitFound = true;
          }
        }

      // A point is always appended, so the text passed to newBignum always contains one, e.g.
      // "0123.".
      if (!decimalFound)
        {
        fillArray[resultCounter++] = '.';
        }

      // The leading zero becomes the minus sign.
      if (negative)
        {
        fillArray[0] = '-';
        }

      // If we found no reconizable value data, use 0
      if (!digitFound)
        {
        if (LogSetup.IS_LOGGING_INFO)
          {
          LogSetup.LOGGER.info("No digit found in move to numeric string using 0");
          }
        // A zero marked as not numeric.
        value = BignumUtils.newBignum();
        value.setiAmNotNumeric(true);
        dirty = false;
        }
      else
        {
        // Make a new BigNum.
        value = BignumUtils.newBignum(fillArray, resultCounter);
        }
      // Clears the cached string so toNumericString builds it again from the new value.
      numericString = null;

      // Compensate decimal position for place.
      if (scale > 0)
        {
        value.movingPoint(scale, temporaryPlace);
        }
      }
    catch(Exception e)
      {
      CobolException.runtimeError("Error in PACKED-DECIMAL retrieval of " + getQualifiedCobolName(), e);
      }
    }

  @Override
  public final String toNumericString()
    {
    // Ensure that we have both forms available.
    // By doing this here we don't have to check ever in the caller,
    if (!dirty)
      {
      updateFromMemory(false);
      }
    if (numericString != null)
      {
      return numericString;
      }
    // If we are flushing to memory with every operation, dont make the string.
    if (alwaysFlush)
      {
      return value.toString();
      }
    return numericString = value.toString();
    }

  public final String toNumericString(int picLength2, boolean justify)
    {
    int picLength3;
    if (justify)
      {
      // When justify is set the width is capped at picLength.
      picLength3 = picLength2 > picLength ? picLength : picLength2;
      }
    else
      {
      picLength3 = picLength2;
      }
    if (!dirty)
      {
      updateFromMemory(false);
      }
    // Positions 4 and 5 take one fewer digit in the width.
    if (signPosition == 4
        || signPosition == 5)
      {
      picLength3--;
      }
    String result = value.toString();
    if (result.charAt(0) == '-')
      {
      // The minus sign takes one extra slot, so zeros go between it and the digits: "-5" at width
      // 3 becomes "-005".
      picLength3++; // For the leading minus sign.
      int insertLength = picLength3 - (result.length());
      if (insertLength > 0)
        {
        char[] result2 = new char[picLength3];
        result2[0] = '-';
        int length = result.length();
        for (int i = 1; i <= insertLength; i++)
          {
          result2[i] = '0';
          }
        result.getChars(1, length, result2, insertLength + 1);
        if (alwaysFlush)
          {
          return new String(result2);
          }
        result = new String(result2);
        }
      }
    else
      {
      // The result is left-padded with zeros to the width and never cut when already longer.
      int insertLength = picLength3 - (result.length());
      if (insertLength > 0)
        {
        int length = result.length();
        char[] result2 = new char[picLength3];
        for (int i = 0; i < insertLength; i++)
          {
          result2[i] = '0';
          }
        result.getChars(0, length, result2, insertLength);
        if (alwaysFlush)
          {
          return new String(result2);
          }
        result = new String(result2);
        }
      }
    return result;
    }

  @Override
  public final String toDisplayString()
    {
    // If we are doing a display of just the internalrep.
    if (displayInternal)
      {
      return toString();
      }
    else
      {
      return super.toDisplayString();
      }
    }

  @Override
  public final String toInspectString()
    {
    return toDisplayString();
    }

  @Override
  public final int getAcceptSize()
    {
    return length() * 2;
    }

  @Override
  public final void calcStoreSize()
    {
    storeSize = picLength;
    }

  @Override
  public int getArgumentType()
    {
    return (signPosition == 0) ? 8 : 9;
    }

  /**
   * Builds a compact picture from the storage size and decimal place.
   */
  @Override
  public String getCompactPicture()
    {
    // Two digits per byte, less a pad nibble, less the fraction digits; a signed field gives one
    // more nibble to the sign.
    int digits = length() * 2;
    if (usePadding)
      {
      digits--;
      }
    digits -= place;

    if (signPosition == 0)
      {
      return place > 0 ? "9(" + digits + ")V9(" + place + ")" : "9(" + digits + ")";
      }
    digits--;
    return place > 0 ? "S9(" + digits + ")V9(" + place + ")" : "S9(" + digits + ")";
    }

  /*
   * Return the CobolType of the variable.
   */
  @Override
  public int getType()
    {
    return getBasicType(80);
    }

  @Override
  public boolean isNumeric(ZonedDescription zone)
    {
    boolean signLeading = false;
    int len = length();
    // Memory is brought up to date before its raw bytes are checked.
    flushToMemory();

    /// get the sign to the correct form (raw) for deciphering
    switch(signPosition)
      {
      case 2:
      case 4:
        signLeading = true;
        break;
      default:
        break;
      }

    for (int i = 0; i < len; i++)
      {
      char ch = pointerMemory.getChar(pointerAddress + i);
      // A byte is valid only when its two-digit hex form parses as decimal, meaning both nibbles
      // are 0-9.
      String hex = String.format("%02x", ch & 0xffff);
      try
        {
        Integer.parseInt(hex);
        }
      catch(NumberFormatException e)
        {
        // The sign nibble may be invalid only in the first byte for a leading sign, or in the last
        // byte otherwise.
        if (signLeading && i == 0)
          {
          if (isSignValid((ch & 0xf0) >> 4))
            {
            continue;
            }
          else
            {
            return false;
            }
          }
        else if (!signLeading && i == (len - 1))
          {
          if (isSignValid(ch & 0xf))
            {
            continue;
            }
          else
            {
            return false;
            }
          }
        else
          {
          return false;
          }
        }
      }
    return true;
    }

  @Override
  public void initData()
    {
    // The end is taken before super.initData runs, and the sign byte is then set on top of what
    // that wrote.
    int end = pointerAddress + length();

    super.initData();

    // Now set the sign byte up the right way.
    if (signPosition == 3 || signPosition == 5)
      {
      pointerMemory.setByte(end - 1, (byte) (0x40 | 0x80));
      }
    else if (signPosition == 2 || signPosition == 4)
      {
      pointerMemory.setByte(pointerAddress, (byte) (0x40 | 0x80));
      }
    else if (signPosition == 0)
      {
      pointerMemory.setByte(end - 1, (byte)0xf0);
      }
    }

  @Override
  public Variable reset()
    {
    // Drops the fill buffer so it is made again, sized for the current length.
    this.fillArray = null;
    return super.reset();
    }
  }
