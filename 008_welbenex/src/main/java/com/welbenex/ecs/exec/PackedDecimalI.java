/*
 * Stores a numeric field as packed decimal bytes in pointerMemory at pointerAddress.
 * flushToMemoryNow turns the Bignum in value into digit nibbles plus a sign nibble, and
 * fillFromMemoryNow reads those nibbles back into a new Bignum. Both directions share one layout,
 * fixed by picLength, place, scale, signPosition, itemSize and the usePadding flag that
 * calcPadding derives from picLength. signPosition 2 or 4 puts the sign in the first byte's high
 * nibble; any other value puts it in the last byte's low nibble, as 15 when signPosition is 0 and
 * as 12 or 13 otherwise. checkNumericContent and isNumeric validate the stored bytes, and initData
 * writes a zero with the matching sign.
 */
package com.welbenex.ecs.exec;

/**
 * COMP-3 (packed decimal) storage.
 **/

public final class PackedDecimalI extends PackedDecimal implements Cloneable
                                                               ,comparableByteArray
                                                               {
   /**
    * Value of the "DT" global parameter.
    */
   private static String DataType = null;

   // Initialize data
   static {
      // Read once when the class is loaded, so later changes to the "DT" global parameter are not
      // seen by this class.
      DataType = RuntimeEnvironment.getGlobalParameter("DT");
   }
    
   /**
    * Get class name.
    * @return java type Name
    */
   public final @Override String getClassName() {
      return "com.welbenex.ecs.exec.PackedDecimalI";
   }

    /**
    * Usage string.
    * @return the usage string
    */
   public final @Override String getUsage() {
      return "PackedDecimalI";
    }

  /**
    * Calculate padding, if appropriate.
    */
    protected void calcPadding() {
        // A packed item holds its digit nibbles plus one sign nibble in whole bytes, so an even
        // digit count needs one extra leading zero nibble. Example: picLength 4 gives 4 digits
        // plus the sign, 5 nibbles, padded to 6, which is 3 bytes.
        usePadding = (picLength & 1) == 0;
    }

   /**
    * Writes value into itemSize bytes starting at pointerAddress. The Bignum becomes a string with
    * its sign removed, and load indexes the character that feeds the next nibble. A negative load
    * emits leading zeros, load equal to decimal skips the point, and load past the end emits
    * trailing zeros. Any exception is reported through CobolException.runtimeError naming the
    * field.
    */
   public final @Override void flushToMemoryNow() {
      try {

         // Get local handles on the data
         byte temporaryPlace = place;
         Bignum storeValue = value;

         // If we have an unchanging scale lets take care of it in advance.
         if (scale > 0) {
            // With positive scale and place, the value is shifted right by scale and scale is
            // taken off the local place only. Otherwise it is shifted left by scale and place is
            // left as is. The place field itself never changes here.
            if (temporaryPlace > 0) {
               storeValue = value.movePointRight(scale);
               temporaryPlace -= scale;
            }
            else storeValue = value.movePointLeft(scale);
         }
         boolean negative = false;
         String absbuffer = storeValue.toString();
         int length = absbuffer.length();
         // Reduces the string to unsigned digits and a point. "0.5" becomes ".5". "-0.5" also
         // becomes ".5", with negative set. Any other leading '-' is dropped with negative set.
         // length is kept equal to the reduced string's length.
         if ( (length > 2) && absbuffer.startsWith("0.") ) {
            absbuffer = absbuffer.substring(1) ; negative = false; length--;
         }
         else {
            if ( (length > 1) && absbuffer.charAt(0) == '-' ) {
               negative = true;
               if ( (length > 3) && absbuffer.startsWith("-0.") ) {
               absbuffer = absbuffer.substring(2) ;
                  length -= 2;
               }
               else { absbuffer = absbuffer.substring(1) ; length--; }
            }
         }

         // Determine where the decimal point is by locating the decimal point. If not found this is equal to the length. 
         int byteLow = 14;
         int byteHigh = 14;
         int decimal = absbuffer.indexOf('.');
         // With no point in the string, every character is an integer digit, so the point position
         // is taken as one past the end.
         if (decimal < 0) decimal = length;
         // Load the beginning point.
         int load = decimal - ( picLength - temporaryPlace);
         int offset = pointerAddress;
         // Leading sign: the sign goes in the high nibble of the first byte, 12 for positive and
         // 13 for negative.
         if ( signPosition == 2 || signPosition == 4) {
            int signNibble = 12;
            if (negative) signNibble = 13;
            // Leading sign
            if (usePadding) {
               // With padding, the first byte is the sign nibble followed by the padding zero, and
               // no character is consumed, so load is not advanced.
               byteLow = signNibble;
               byteHigh = 0;
               pointerMemory.setByte(offset++, (byte) (byteLow << 4 | byteHigh));
            }
            else {
               // Without padding, the sign shares the first byte with the first digit in its low
               // nibble.
               byteLow = signNibble;
               if (load >= 0) {
                  // Skipping the '.' keeps every nibble on a digit. Since load only moves forward
                  // one step per check, it can equal decimal at most once.
                  if (load == decimal) load++;
                  if (load >= length) { byteHigh = 0; } else
                  {
                     // Digits map to their own nibble value. A stray '-' or '+' becomes 13 or 12,
                     // and any other character becomes 14. The same mapping is repeated for every
                     // nibble below.
                     switch (absbuffer.charAt(load)) {
                        case '0' : byteHigh = 0; break;
                        case '1' : byteHigh = 1; break;
                        case '2' : byteHigh = 2; break;
                        case '3' : byteHigh = 3; break;
                        case '4' : byteHigh = 4; break;
                        case '5' : byteHigh = 5; break;
                        case '6' : byteHigh = 6; break;
                        case '7' : byteHigh = 7; break;
                        case '8' : byteHigh = 8; break;
                        case '9' : byteHigh = 9; break;
                        case '-' : byteHigh = 13; break;
                        case '+' : byteHigh = 12; break;
                        default  : byteHigh = 14; break;
                     }
                  }
               }
               else byteHigh = 0;
               // load advances even when a zero was emitted for a negative position, so the number
               // of leading zeros equals minus the starting load.
               load++;
               pointerMemory.setByte(offset++, (byte) (byteLow << 4 | byteHigh));
            }
            // Now put out the interior digits.
            for (int i = 1; i < itemSize; i++) {
               // Each remaining byte takes two consecutive characters. The first goes in the high
               // nibble, held in byteLow, and the next in the low nibble, held in byteHigh.
               if (load >= 0) {
	          if (load == decimal) load++;
                  if (load >= length) { byteLow = 0; } else
                  {
                     switch (absbuffer.charAt(load)) {
                        case '0' : byteLow = 0; break;
                        case '1' : byteLow = 1; break;
                        case '2' : byteLow = 2; break;
                        case '3' : byteLow = 3; break;
                        case '4' : byteLow = 4; break;
                        case '5' : byteLow = 5; break;
                        case '6' : byteLow = 6; break;
                        case '7' : byteLow = 7; break;
                        case '8' : byteLow = 8; break;
                        case '9' : byteLow = 9; break;
                        case '-' : byteLow = 13; break;
                        case '+' : byteLow = 12; break;
                        default  : byteLow = 14; break;
                     }
                  }
               }
               else byteLow = 0;
	       load++;
		
               if (load >= 0) {
                  if (load == decimal) load++;
                  if (load >= length) { byteHigh = 0; } else
                  {
                     switch (absbuffer.charAt(load)) {
                        case '0' : byteHigh = 0; break;
                        case '1' : byteHigh = 1; break;
                        case '2' : byteHigh = 2; break;
                        case '3' : byteHigh = 3; break;
                        case '4' : byteHigh = 4; break;
                        case '5' : byteHigh = 5; break;
                        case '6' : byteHigh = 6; break;
                        case '7' : byteHigh = 7; break;
                        case '8' : byteHigh = 8; break;
                        case '9' : byteHigh = 9; break;
                        case '-' : byteHigh = 13; break;
                        case '+' : byteHigh = 12; break;
                        default  : byteHigh = 14; break;
                     }
                  }
               }
               else byteHigh = 0;
               load++;

               // byteLow is shifted into the upper four bits, so the earlier character of the pair
               // lands in the high nibble.
               pointerMemory.setByte(offset++, (byte) (byteLow << 4 | byteHigh));
            }
         }
         else {
            // Trailing or low order sign.
            int signNibble = 15;
            // signPosition 0 writes 15 whatever the value's sign. Any other trailing position
            // writes 12 for positive and 13 for negative.
            if (signPosition != 0) {
               signNibble = 12;
               if (negative) signNibble = 13;
            }
            int i = 0;
            // With padding, the first byte starts with a zero nibble and holds only one digit. i
            // then starts at 1, so the loop below fills one byte fewer.
            if (usePadding) {
               byteLow = 0;
               if (load >= 0) {
                  if (load == decimal) load++;
                  if (load >= length) { byteHigh = 0; }
                  else {
                     switch (absbuffer.charAt(load)) {
                        case '0' : byteHigh = 0; break;
                        case '1' : byteHigh = 1; break;
                        case '2' : byteHigh = 2; break;
                        case '3' : byteHigh = 3; break;
                        case '4' : byteHigh = 4; break;
                        case '5' : byteHigh = 5; break;
                        case '6' : byteHigh = 6; break;
                        case '7' : byteHigh = 7; break;
                        case '8' : byteHigh = 8; break;
                        case '9' : byteHigh = 9; break;
                        case '-' : byteHigh = 13; break;
                        case '+' : byteHigh = 12; break;
                        default  : byteHigh = 14; break;
                     }
                  }
               }
               else byteHigh = 0;
               load++;
               pointerMemory.setByte(offset++, (byte) (byteLow << 4 | byteHigh));
               i++;
            }
            // This is the count of bytes before the sign byte. With itemSize 1 and no padding, the
            // loop runs zero times and only the final byte is written.
            final int itemSizeMinus1 = itemSize - 1;
            for (; i < itemSizeMinus1; i++) {
               if (load >= 0) {
                  if (load == decimal) load++;
                  if (load >= length) { byteLow = 0; } else
                  {
                     switch (absbuffer.charAt(load)) {
                        case '0' : byteLow = 0; break;
                        case '1' : byteLow = 1; break;
                        case '2' : byteLow = 2; break;
                        case '3' : byteLow = 3; break;
                        case '4' : byteLow = 4; break;
                        case '5' : byteLow = 5; break;
                        case '6' : byteLow = 6; break;
                        case '7' : byteLow = 7; break;
                        case '8' : byteLow = 8; break;
                        case '9' : byteLow = 9; break;
                        case '-' : byteLow = 13; break;
                        case '+' : byteLow = 12; break;
                        default  : byteLow = 14; break;
                     }
                  }
               }
               else byteLow = 0;
               load++;

               if (load >= 0) {
                  if (load == decimal) load++;
                  if (load >= length) { byteHigh = 0; } else {
                     switch (absbuffer.charAt(load)) {
                        case '0' : byteHigh = 0; break;
                        case '1' : byteHigh = 1; break;
                        case '2' : byteHigh = 2; break;
                        case '3' : byteHigh = 3; break;
                        case '4' : byteHigh = 4; break;
                        case '5' : byteHigh = 5; break;
                        case '6' : byteHigh = 6; break;
                        case '7' : byteHigh = 7; break;
                        case '8' : byteHigh = 8; break;
                        case '9' : byteHigh = 9; break;
                        case '-' : byteHigh = 13; break;
                        case '+' : byteHigh = 12; break;
                        default  : byteHigh = 14; break;
                     }
                  }
               }
               else byteHigh = 0;
               load++;

               pointerMemory.setByte(offset++, (byte) (byteLow << 4 | byteHigh));
            }

            // Do the last one outside the loop so that the sign can be added.
            if (load >= 0) {
               if (load == decimal) load++;
               if (load >= length) { byteLow = 0; } else
               {
                  switch (absbuffer.charAt(load)) {
                     case '0' : byteLow = 0; break;
                     case '1' : byteLow = 1; break;
                     case '2' : byteLow = 2; break;
                     case '3' : byteLow = 3; break;
                     case '4' : byteLow = 4; break;
                     case '5' : byteLow = 5; break;
                     case '6' : byteLow = 6; break;
                     case '7' : byteLow = 7; break;
                     case '8' : byteLow = 8; break;
                     case '9' : byteLow = 9; break;
                     case '-' : byteLow = 13; break;
                     case '+' : byteLow = 12; break;
                     default  : byteLow = 14; break;
                  }
               }
            }
            else byteLow = 0;
            load++;

            // Example: picLength 5, place 2, signPosition 3, itemSize 3 and -12.34 yield bytes
            // 0x01 0x23 0x4D.
            byteHigh = signNibble;
            pointerMemory.setByte(offset++, (byte) (byteLow << 4 | byteHigh));
         }
      }
      catch (Exception e) {
         // Any exception during packing becomes a COBOL runtime error carrying the qualified field
         // name and the cause.
         CobolException.runtimeError("Error in PACKED-DECIMAL-I storage of " + getQualifiedCobolName(), e);
      }
   }

   /**
    * Rebuilds value from the itemSize bytes at pointerAddress. It writes a sign character, the
    * digit nibbles and one '.' into fillArray, then parses that prefix as a Bignum. Both branches
    * run the same scan, except that a positive scale narrows the place used for the point and
    * repositions the point afterwards.
    */
   public final @Override void fillFromMemoryNow() {
      try {
         int offset = pointerAddress;
         numericString = null;
         boolean digitFound = false;
         if (scale <= 0) {
            // Determine where the decimal point is.
            int decimal = picLength - place;
            // decimal is the number of digit nibbles before the point. The padding zero nibble
            // counts as one, hence the increment. Sign nibbles never count, because they don't
            // advance resultCounter.
            if (usePadding) decimal++;
            // Allocated once and reused: two characters per byte, plus slot 0 for the sign, one
            // slot for the point and spare room.
            if (fillArray == null) fillArray = new char[(itemSize << 1) + 4];
            int resultCounter = 1;
            // Slot 0 holds '0' unless a nibble of 13 or 11 replaces it, so the parsed text starts
            // with either a sign or a leading zero that doesn't change the value.
            fillArray[0] = '0';
            for (int i = 0; i < itemSize; i++) {
               // Get a byte and unpack it.
               final int b = pointerMemory.getByte(offset++) & 0x000000ff;
               // When checking is on, the whole sign byte must appear in the packed sign list from
               // DisplayP's zoned description. For a leading sign that is the first byte, and for
               // signPosition 3 or 5 it is the last byte. If the byte is missing,
               // Context.exitAbendActiveContext(199) is called when RuntimeEnvironment.isEBPEnv()
               // holds, and then a data exception showing the hex bytes is raised.
               if (numericValdityChecking) {
                  if (i == 0 && (signPosition == 2 || signPosition == 4)) {
                     if (DisplayP.getZonedDescription().getPackedSigns().indexOf(b) < 0) {
			if (RuntimeEnvironment.isEBPEnv())
			Context.exitAbendActiveContext(199);
			CobolException.runtimeError("Data Exception: COMP-3 element '" + getQualifiedCobolName().toUpperCase()
				+ "' does not have a valid leading sign: " + toHexString());
		     }
                  }
                  else {
                     if (i == itemSize - 1) {
                        if (signPosition == 3 || signPosition == 5) {
                            if (DisplayP.getZonedDescription().getPackedSigns().indexOf(b) < 0) {
				if (RuntimeEnvironment.isEBPEnv())
				Context.exitAbendActiveContext(199);
				CobolException.runtimeError("Data Exception: COMP-3 element '" + getQualifiedCobolName().toUpperCase()
					+ "' does not have a valid trailing sign: " + toHexString());
			    }
                        }
                     }
                  }
               }                                        
               // resultCounter - 1 counts the characters written after slot 0, so the point goes
               // in once decimal digits are out. After that the count exceeds decimal, so no
               // second point can appear.
               if (resultCounter - 1 == decimal) fillArray[resultCounter++] = '.';
               // Nibbles 0-9 append a digit, 13 sets slot 0 to '-', and 11 sets it to
               // PD_NUMPROCB2. 12, 15 and the other values add nothing. A sign nibble found in any
               // position changes slot 0.
               switch ((b >> 4) & 0xf) {
                  case 0: fillArray[resultCounter++] = '0'; digitFound = true; break;
                  case 1: fillArray[resultCounter++] = '1'; digitFound = true; break;
                  case 2: fillArray[resultCounter++] = '2'; digitFound = true; break;
                  case 3: fillArray[resultCounter++] = '3'; digitFound = true; break;
                  case 4: fillArray[resultCounter++] = '4'; digitFound = true; break;
                  case 5: fillArray[resultCounter++] = '5'; digitFound = true; break;
                  case 6: fillArray[resultCounter++] = '6'; digitFound = true; break;
                  case 7: fillArray[resultCounter++] = '7'; digitFound = true; break;
                  case 8: fillArray[resultCounter++] = '8'; digitFound = true; break;
                  case 9: fillArray[resultCounter++] = '9'; digitFound = true; break;
                  case 11: fillArray[0] = PD_NUMPROCB2; break;
                  case 13: fillArray[0] = '-'; break;
                  case 15: case 12: default: break;
               }

               // Example: picLength 5, place 2 and bytes 0x01 0x23 0x4D give decimal 3, then
               // fillArray "-012.34" with resultCounter 7.
               if (resultCounter - 1 == decimal) fillArray[resultCounter++] = '.';
               switch (b & 0xf) {
                  case 0: fillArray[resultCounter++] = '0'; digitFound = true; break;
                  case 1: fillArray[resultCounter++] = '1'; digitFound = true; break;
                  case 2: fillArray[resultCounter++] = '2'; digitFound = true; break;
                  case 3: fillArray[resultCounter++] = '3'; digitFound = true; break;
                  case 4: fillArray[resultCounter++] = '4'; digitFound = true; break;
                  case 5: fillArray[resultCounter++] = '5'; digitFound = true; break;
                  case 6: fillArray[resultCounter++] = '6'; digitFound = true; break;
                  case 7: fillArray[resultCounter++] = '7'; digitFound = true; break;
                  case 8: fillArray[resultCounter++] = '8'; digitFound = true; break;
                  case 9: fillArray[resultCounter++] = '9'; digitFound = true; break;
                  case 11: fillArray[0] = PD_NUMPROCB2; break;
                  case 13: fillArray[0] = '-'; break;
                  case 15: case 12: default: break;
               }
            }

            // Now change into a bignum with some implied decimal place.
            if (!digitFound) {
               if (LogSetup.IS_LOGGING_INFO) {
                  LogSetup.LOGGER.info("No digit found in move to numeric string using 0");
               }
               value = new Bignum();
               value.setiAmNotNumeric(true);
               dirty = false;
            }
            else value = new Bignum(fillArray, resultCounter);
         }
         else {
            byte temporaryPlace = place;
            // Mirrors flushToMemoryNow: a positive place is cut by scale before the point position
            // is derived. After parsing, scale and this place go to Bignum.movingPoint to set the
            // final point.
            if (place > 0) temporaryPlace -= scale;
            // Determine where the decimal point is.
            int decimal = picLength - temporaryPlace;
            if (usePadding) decimal++;
            if (fillArray == null) fillArray = new char[(itemSize << 1) + 4];
            int resultCounter = 1;
            fillArray[0] = '0';
            for (int i = 0; i < itemSize; i++) {
               // Get a byte and unpack it.
               final int b = pointerMemory.getByte(offset++) & 0x000000ff;
               // The sign-byte checks, point insertion and nibble decoding here repeat the branch
               // above line for line.
               if (numericValdityChecking) {
                  if (i == 0 && (signPosition == 2 || signPosition == 4)) {
                     if (DisplayP.getZonedDescription().getPackedSigns().indexOf(b) < 0) {
			if (RuntimeEnvironment.isEBPEnv())
			Context.exitAbendActiveContext(199);
			CobolException.runtimeError("Data Exception: COMP-3 element '" + getQualifiedCobolName().toUpperCase()
				+ "' does not have a valid leading sign: " + toHexString());
		     }
                  }
                  else {
                     if (i == itemSize - 1) {
                        if (signPosition == 3 || signPosition == 5) {
                            if (DisplayP.getZonedDescription().getPackedSigns().indexOf(b) < 0) {
				if (RuntimeEnvironment.isEBPEnv())
				Context.exitAbendActiveContext(199);
				CobolException.runtimeError("Data Exception: COMP-3 element '" + getQualifiedCobolName().toUpperCase()
					+ "' does not have a valid trailing sign: " + toHexString());
			    }
                        }
                     }
                  }
               }                                        
               if (resultCounter - 1 == decimal) fillArray[resultCounter++] = '.';
               switch ((b >> 4) & 0xf) {
                  case 0: fillArray[resultCounter++] = '0'; digitFound = true; break;
                  case 1: fillArray[resultCounter++] = '1'; digitFound = true; break;
                  case 2: fillArray[resultCounter++] = '2'; digitFound = true; break;
                  case 3: fillArray[resultCounter++] = '3'; digitFound = true; break;
                  case 4: fillArray[resultCounter++] = '4'; digitFound = true; break;
                  case 5: fillArray[resultCounter++] = '5'; digitFound = true; break;
                  case 6: fillArray[resultCounter++] = '6'; digitFound = true; break;
                  case 7: fillArray[resultCounter++] = '7'; digitFound = true; break;
                  case 8: fillArray[resultCounter++] = '8'; digitFound = true; break;
                  case 9: fillArray[resultCounter++] = '9'; digitFound = true; break;
                  case 11: fillArray[0] = PD_NUMPROCB2; break;
                  case 13: fillArray[0] = '-'; break;
                  case 15: case 12: default: break;
               }

               if (resultCounter - 1 == decimal) fillArray[resultCounter++] = '.';
               switch (b & 0xf) {
                  case 0: fillArray[resultCounter++] = '0'; digitFound = true; break;
                  case 1: fillArray[resultCounter++] = '1'; digitFound = true; break;
                  case 2: fillArray[resultCounter++] = '2'; digitFound = true; break;
                  case 3: fillArray[resultCounter++] = '3'; digitFound = true; break;
                  case 4: fillArray[resultCounter++] = '4'; digitFound = true; break;
                  case 5: fillArray[resultCounter++] = '5'; digitFound = true; break;
                  case 6: fillArray[resultCounter++] = '6'; digitFound = true; break;
                  case 7: fillArray[resultCounter++] = '7'; digitFound = true; break;
                  case 8: fillArray[resultCounter++] = '8'; digitFound = true; break;
                  case 9: fillArray[resultCounter++] = '9'; digitFound = true; break;
                  case 11: fillArray[0] = PD_NUMPROCB2; break;
                  case 13: fillArray[0] = '-'; break;
                  case 15: case 12: default: break;
               }
            }

            // Now change into a bignum with some implied decimal place.
            if (!digitFound) {
               if (LogSetup.IS_LOGGING_INFO) {
                  LogSetup.LOGGER.info("No digit found in move to numeric string using 0");
               }
               value = new Bignum();
               value.setiAmNotNumeric(true);
               dirty = false;
            }
            else value = new Bignum(fillArray, resultCounter);

            // Now put the decimal point in the right place.
            value.movingPoint(scale, temporaryPlace);
         }
      }
      catch (Exception e) {
         // Any exception while unpacking is reported as a runtime error naming the field.
         CobolException.runtimeError("Error in PACKED-DECIMAL-I retrieval of " + getQualifiedCobolName(), e);
      }
   }

   /**
    * Validates the raw bytes nibble by nibble without building a value. The verdict is recorded in
    * value's not-numeric flag, and the method returns true only when every nibble passes. The
    * validate request on value is cleared before scanning.
    */
   public final boolean checkNumericContent() {
      value.setNumericValidate(false);
      try {
         int offset = pointerAddress;
         numericString = null;
         boolean lowNibbleSign = false;
         boolean highNibbleSign = false;
         for (int i = 0; i < itemSize; i++) {
            // Get a byte and unpack it.
            highNibbleSign = false;
            lowNibbleSign = false;
            final int b = pointerMemory.getByte(offset++) & 0x000000ff;
            // Sign nibbles are checked with isSignedValid in signed positions and with
            // isSignUnsigned for signPosition 0, and are marked so the digit switches below skip
            // them. Every other nibble must be 0-9, and the first failure returns false at once.
            if (i == 0 && (signPosition == 2 || signPosition == 4)) {
               highNibbleSign = true;
               if (!isSignedValid((b >> 4) & 0xf)) {
                  value.setiAmNotNumeric(true);
                  return false;
               }
            }
            else {
               if (i == itemSize - 1) {
                  // Last position
                  if (signPosition == 0){
                     lowNibbleSign = true;
                     if (!isSignUnsigned(b & 0xf)) {
                        value.setiAmNotNumeric(true);
                        return false;
                     }
                  }
                  else {
                     // With a signPosition other than 0, 2, 3, 4 or 5, no nibble is treated as a
                     // sign, so the last low nibble must also be a digit.
                     if (signPosition == 3 || signPosition == 5) {
                        lowNibbleSign = true;
                        if (!isSignedValid(b & 0xf)) {
                           value.setiAmNotNumeric(true);
                           return false;
                        }
                     }
                  }
               }
            }
            if (!highNibbleSign) {
               switch ((b >> 4) & 0xf) {
                  case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: break;
                  default: value.setiAmNotNumeric(true); return false;
               }
            }
            if (!lowNibbleSign) {
               switch (b & 0xf) {
                  case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: break;
                  default: value.setiAmNotNumeric(true); return false;
               }
            }
         }
         value.setiAmNotNumeric(false);
	 return true;
      }
      catch (Exception e) {
         // An exception is reported as a runtime error; if that call returns, the method falls
         // through to return false.
         CobolException.runtimeError("Error in PACKED-DECIMAL-I CheckNumericContent " + getQualifiedCobolName(),
                                     e);
      }
      return false;
   }

   public @Override int getType() {
      // The type code is whatever getBasicType yields for the constant 464.
      return getBasicType(464);
   }

   /**
    * Decides whether the stored bytes form a valid packed number for this field's sign layout,
    * reading one byte per position with getChar over length(). flushToMemory is called first, so
    * the scan sees the bytes after any write that call makes.
    */
   public @Override boolean isNumeric(final ZonedDescription zonedDescription) {
            
      final int l = length();
      boolean signLeading = false;
      boolean signTrailing = false;
      this.flushToMemory();
           
      switch (signPosition) {
         case 2:
         case 4:
            signLeading = true;
            break;
         case 3:
         case 5:
            signTrailing = true;
            break;
         default:
            break;
      }
            
      for (int i = 0; i < l; i++) {

         char c    = pointerMemory.getChar(pointerAddress + i);
                        
         if (signLeading && i == 0) {
            // The high nibble is sign-checked and then masked off, so the digit test at the end of
            // the loop only sees the low nibble of a leading sign byte.
            if (!isSignedValid(c >> 4)) return false;
            c &= 0x0f;
         }
         else if (i == l - 1) {
                // For a trailing sign, the last byte must pass isSignedValid. The full nibble scan
                // then runs if value asks for validation, and its not-numeric flag decides the
                // answer.
                if (signTrailing) {
                    if (!isSignedValid(c)) return false;
                            
                    if (value.requiresNumericValidate()) checkNumericContent();
                    
                    if (value.isiAmNotNumeric()) return false;
                    
                    return true;
                }
                else if (!signLeading) {
                    // On an IBM runtime every last byte must pass isSignUnsigned. Elsewhere only a
                    // low nibble of 10 or more is checked, so a last byte ending in a digit is
                    // accepted.
                    if (RuntimeEnvironment.isIBM) {
                        if (!isSignUnsigned(c)) return false;
                    }
                    else {
                        final int cLS = c & 0xf;
                        if (cLS >= 10) {
                            if (!isSignUnsigned(c)) return false;
                        }
                    }
                    
                    // For items longer than one byte this returns true without reaching the digit
                    // test below. A one-byte item falls through to it.
                    if (i != 0) return true;
                }
            }
            
            // 144 is 0x90, so the first part rejects a high nibble above 9 and the second part a
            // low nibble above 9.
            if ((c & 0xf0) > 144 || (c & 0xf) > 9) return false;
      }

      return true;
   }

   public @Override void initData() {
      // e is the address just past the item. It is computed from length() before the base class
      // initializes the storage.
      final int e = pointerAddress + length();
      super.initData();
                
      // The sign byte is then set so the field holds a valid zero: 0x0C as the last byte for a
      // trailing sign, 0xC0 as the first byte for a leading sign, and 0x0F as the last byte when
      // unsigned. These match the nibbles flushToMemoryNow writes for positive and unsigned
      // values. Any other signPosition keeps the base initialization.
      if (signPosition == 3 || signPosition == 5) {
         pointerMemory.setByte(e - 1, (byte)12);
      }
      else if (signPosition == 2 || signPosition == 4) {
         pointerMemory.setByte(pointerAddress, (byte)(12 << 4));
      }
      else if (signPosition == 0) {
         pointerMemory.setByte(e - 1, (byte)15);
      }
   }

   public @Override Variable moveSE(final Bignum bignum) {
      return super.moveSE(bignum);
   }

   public @Override PackedDecimalI setOffset(final int intOffset) {
      // Returns this typed as PackedDecimalI, so chained setup calls keep the subclass type.
      super.setOffset(intOffset);
      return this;
   }
   
   public @Override PackedDecimalI flags(final int intFlags) {
      // Same covariant return as setOffset, for chaining.
      super.flags(intFlags);
      return this;
   }
}
