package com.welbenex.ecs.exec;

/**
 * A packed decimal number whose nibbles are always stored high nibble first,
 * using 0x0f for a positive sign and 0x0d for a negative sign.
 */
public class PackedDecimal6 extends PackedDecimal implements java.lang.Cloneable, comparableByteArray
  {
  @Override
  public final String getClassName()
    {
    return "com.welbenex.ecs.exec.PackedDecimal6";
    }

  @Override
  public final String getUsage()
    {
    return "PackedDecimal6";
    }

  public PackedDecimal6()
    {
    }

  public PackedDecimal6(VarInit pic)
    {
    super(pic);
    }

  @Override
  protected final void calcPadding()
    {
    if ((picLength & 1) == 1)
      {
      if (signPosition == 0)
        {
        usePadding = true;
        }
      }
    else
      {
      if (signPosition != 0)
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
  public final void flushToMemoryNow()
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
          storeValue = value.movePointRight(scale);
          place -= scale;
          }
        else
          {
          storeValue = value.movePointLeft(scale);
          }
        }
      boolean negative = false;
      String absbuffer = storeValue.toString();
      int length = absbuffer.length();
      // Strips a leading "0." or "-0." and the minus sign, which is kept in negative.
      if (length > 2 && absbuffer.startsWith("0."))
        {
        absbuffer = absbuffer.substring(1);
        length--;
        }
      else if (length > 1 && absbuffer.charAt(0) == '-')
        {
        negative = true;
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
      // First string index to emit; a negative value yields leading zeros.
      int load = decimal - (rightMost - place);

      boolean leading = signPosition == 2 || signPosition == 4;
      boolean trailing = signPosition == 3 || signPosition == 5;

      if (leading)
        {
        byteLow = negative ? charToNibble('-') : charToNibble('+');
        storingNibble = true;
        }
      // Unlike the parent class, padding here never depends on padLeft, so the pad nibble always
      // comes first.
      if (usePadding)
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
          // Nibbles are always packed with the first nibble high, regardless of hilorev.
          pointerMemory.setByte(pointerAddress + store, (byte)((byteLow << 4) | byteHigh));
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
          pointerMemory.setByte(pointerAddress + store, (byte)((byteLow << 4) | byteHigh));
          store++;
          }
        storingNibble = !storingNibble;
        load++;
        }

      // An odd nibble count means the last byte still needs its second nibble.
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
        pointerMemory.setByte(pointerAddress + store, (byte)((byteLow << 4) | byteHigh));
        }
      else if (trailing)
        {
        byteLow = negative ? charToNibble('-') : charToNibble('+');
        byteHigh = (byte)0x0e;
        pointerMemory.setByte(pointerAddress + store, (byte)(byteHigh | (byteLow << 4)));
        }
      // Restores the place that was lowered for scaled values.
      place = bufferPlace;
      }
    catch(Exception e)
      {
      CobolException.runtimeError("Error in PACKED-DECIMAL-6 storage of " + getQualifiedCobolName(), e);
      }
    }

  @Override
  protected byte charToNibble(char c)
    {
    // Writes '+' as 0x0f and '-' as 0x0d; other characters become 0x0e.
    switch(c)
      {
      case '0': return (byte)0;
      case '1': return (byte)1;
      case '2': return (byte)2;
      case '3': return (byte)3;
      case '4': return (byte)4;
      case '5': return (byte)5;
      case '6': return (byte)6;
      case '7': return (byte)7;
      case '8': return (byte)8;
      case '9': return (byte)9;
      case '+': return (byte)0x0f;
      case '-': return (byte)0x0d;
      default:
        return (byte)0x0e;
      }
    }

  // this will return data errors as spaces.
  @Override
  protected char nibbleToChar(byte b)
    {
    // Nibble 0x0c still reads as '+', though the write side stores 0x0f for a plus sign.
    switch(b)
      {
      case 0: return '0';
      case 1: return '1';
      case 2: return '2';
      case 3: return '3';
      case 4: return '4';
      case 5: return '5';
      case 6: return '6';
      case 7: return '7';
      case 8: return '8';
      case 9: return '9';
      case 0x0b: return PD_NUMPROCB2;
      case 0x0c: return '+';
      case 0x0d: return '-';
      case 0x0f: return '+';
      default:
        return ' ';
      }
    }

  //
  // Take it out of memory and store it as a bignum
  //
  @Override
  public final void fillFromMemoryNow()
    {
    try
      {
      byte temporaryPlace = place; // Internal numeric decimal place
      if (scale > 0 && place > 0)
        {
        temporaryPlace -= scale;
        }

      boolean negative = false;

      // This is the returned number string with optional decimal.
      boolean decimalFound = false;
      boolean digitFound = false;
      // local variables
      int load = 0; // The load pointer
      byte pendingNibble = (byte)0;
      int decimal = picLength - temporaryPlace; // fetch pointer to implied decimal point
      // The pad nibble always leads, so the implied point moves one place right.
      if (usePadding)
        {
        decimal++;
        }
      // Uses itemSize where the parent class uses length().
      int itemSizeTimes2 = itemSize * 2;

      int resultCounter = 0;
      if (fillArray == null)
        {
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
          // First nibble from the high half, matching how flushToMemoryNow packs.
          pendingNibble = (byte)(nibble & 0x0f);
          nibble = (byte)((nibble >> 4) & 0x0f);
          }
        else // isOddLoop
          {
          nibble = pendingNibble;
          }
        if (isSignNegative(nibble))
          {
          negative = true;
          }
        else if (nibble == 0x0e && !decimalFound && usePadding)
          {
          decimal++;
          }
        if (resultCounter - 1 == decimal)
          {
          decimalFound = true;
          fillArray[resultCounter++] = '.';
          }
        if (nibble >= 0 && nibble <= 9)
          {
          fillArray[resultCounter++] = (char)(nibble + '0');
          digitFound = true;
          }
        }
      // A point is always appended, so the text passed to newBignum has one.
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
      numericString = null;

      // Compensate decimal position for place.
      if (scale > 0)
        {
        value.movingPoint(scale, temporaryPlace);
        }
      }
    catch(Exception e)
      {
      CobolException.runtimeError("Error in PACKED-DECIMAL-6 retrieval of " + getQualifiedCobolName(), e);
      }
    }

  @Override
  public int getArgumentType()
    {
    return 10;
    }

  @Override
  public int getType()
    {
    return getBasicType(720);
    }

  @Override
  public void initData()
    {
    // The end is taken before super.initData runs; the sign byte is then set on top of its output.
    int end = pointerAddress + length();

    super.initData();

    // Now set the sign byte up the right way.
    if (signPosition == 3 || signPosition == 5)
      {
      pointerMemory.setByte(end - 1, (byte)0x0c);
      }
    else if (signPosition == 2 || signPosition == 4)
      {
      pointerMemory.setByte(pointerAddress, (byte)0x0c);
      }
    else if (signPosition == 0)
      {
      // Unsigned fields end in a 0x0f nibble, matching flushToMemoryNow.
      pointerMemory.setByte(end - 1, (byte)0x0f);
      }
    }
  }
