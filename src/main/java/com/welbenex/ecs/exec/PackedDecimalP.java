package com.welbenex.ecs.exec;

/**
 * This class represents packed-decimal (COMP-3) numeric data in an
 *  ECS emulated storage.
*/
public class PackedDecimalP extends BignumType
        implements Cloneable, comparableByteArray {
 
	private static final long serialVersionUID = 1L;

	/**
     * @return the class name of this BigMath implementation.
     */
    @Override
    public String getClassName() { return "com.welbenex.ecs.exec.PackedDecimalP"; }

    /**
     * @return the usage numeric description.
     */
    @Override
    public String getUsage() { return "PackedDecimalP"; }

    /**
     * @return the addressable class, value string, or bytes.
     */
    @Override
    public int getStorageClass() { return 3; }
    
    //-----------------------
    // instance data
    //-----------------------
    /**
     * true to leave sign nibble zero value and storeSize remains
     * picLength + 1 bytes.
     */
    protected boolean usePadding = false;

    /** temporary memory for moving field values to memory */
    protected transient char[] fillArray;
    
    static private boolean displayInternal = false;
    static {
    	String displaytype=RuntimeEnvironment.getGlobalParameter("display.3");
    	if ((displaytype!=null) && (displaytype.length()>0)) {
    	      switch (displaytype.charAt(0)) {
              case 'I': case 'i':
              	displayInternal=true;
                  break;
    	      }
    	    }
    }

    public final comparableByteArray copy() {
        PackedDecimalP copy = (PackedDecimalP)super.copy();
        copy.fillArray = null;
        return copy;
    }

    /**
     * Resizes the OCCURS DEPENDING ON group and its parents.
     * @return this variable
     */
    public final Numeric odoNumeric() {
    	Variable odo = findOdo();
    	if (odo!=null) {
            int newSize = odo.itemSize * odo.occurs();
            odo = odo.getParent(); // odo is 1 variable so get group parent
            int difference = newSize - odo.itemSize;
            odo.itemSize = newSize;
            odo=odo.getParent();
            while (odo != null) {            //update parent and lineage
                difference *= odo.maxIndex;  //to consider multiplicities
                odo.itemSize += difference;
                odo=odo.getParent(); //next parent up the tree
            }
    	}
        return this;
    }
    
    // Default Constructor
    public PackedDecimalP () {
    }

    /**
     * Constructor storage object with initialization for 
     * a temporal data object created on a global static thread.
     * @param pic
     */
    public PackedDecimalP(VarInit pic) {
        super(pic);
    }

    /**
     * @return the COBOL USAGE number 4
     */
    public int getUsageNumber() { return 4; }
    
    /**
     * True to enable using the last byte sign nibble
     *  to enable using a digit nibble.
     */
    protected void calcPadding()   {
        // Packed storage holds two digit nibbles per byte with one nibble reserved for the sign,
        // so odd digit counts fill the bytes exactly when signed. Padding is set when a leftover
        // nibble stays unused: unsigned with an odd count, or signed with an even count.
        if ((picLength&1)==1) { //odd picLengths
            if (signPosition==0) usePadding=true;
        }
        else { //even picLengths
            if (signPosition!=0) usePadding=true;
        }
    }
    
    /**
     * Update memory with this variable value.
     * This method is NOT synchronized and timing is not so important.
     */
    public void flushToMemoryNow() {
        try {
            String absbuffer;
            byte bufferPlace=place;
            Bignum storeValue=value;
            
            // Scaled values keep the decimal point away from where storage expects it, so the
            // value is shifted by scale before the digits are laid out. The original place is
            // restored at the end of the method.
            if (scale>0) { //toString does not show position of decimal point
                if (place>0) {
                    storeValue = value.movePointRight(scale); //already applied
                    place-=scale;
                }
                else { //all but most significant nibble are leading zeros.
                    storeValue = value.movePointLeft(scale); //align decimal in storage
                }
            }

            boolean negative = false;
            absbuffer = storeValue.toString(); //BigDecimal.toString is not zoned
            int length = absbuffer.length();
            // A leading "0." or "-0." is stripped so its zero is not taken as an integer digit;
            // for example "-0.5" becomes ".5" with negative set.
            if (length > 2 && absbuffer.startsWith("0.")) {
                absbuffer=absbuffer.substring(1); //drop 0
                length--;
            } else if (length > 1 && absbuffer.charAt(0) == '-') {
                negative = true;
                if (length > 3 && absbuffer.startsWith("-0.")) {
                    absbuffer = absbuffer.substring(2); //drop -0
                    length-=2;
                } else {
                    absbuffer = absbuffer.substring(1); //drop -
                    length--;
                }
            }
            
            // 0xE is the default nibble for both halves; it is also the code charToNibble returns
            // for any character that is not a digit or a sign.
            byte byteLow  = (byte)0xE;
            byte byteHigh = (byte)0xE;
            int store=0;
            boolean storingNibble=false;
            int decimal = absbuffer.indexOf('.');
            if (decimal<0) decimal=length;
            int rightMost = picLength;
            // The load index lines the rightmost stored digit up with the decimal point. For
            // example, picLength 5, place 2 and "123.45" give decimal 3 and load 0, so every digit
            // is read; a shorter integer part gives a negative load, which stores leading zeros.
            int load = decimal-(rightMost-place);
            boolean leading = ((signPosition==2)||(signPosition==4));
            boolean trailing = ((signPosition==3)||(signPosition==5));
            char c;
            
            // A leading sign takes the first nibble, which shifts every digit by one nibble within
            // the bytes.
            if (leading) {
                byteLow=charToNibble(c= negative? '-':'+');
                storingNibble=true;
            }
            for(int i=0; i < picLength; i++ ) {
                if (load>=0) {
                    // When load reaches the '.' it steps past it, so the fraction digits follow
                    // the integer digits without a gap.
                    if (load==decimal) load++; //skip decimal point char
                    if (load>=length) {
                        c='0'; //storing standardized length value for packed source
                    }
                    else
                        c=absbuffer.charAt(load);
                }
                else c='0'; //storing standardized length value for packed source
                // Nibbles go low first and then high, and a byte is written only once both halves
                // are set.
                if (!storingNibble) byteLow=charToNibble(c);
                else {
                    byteHigh=charToNibble(c);
                    pointerMemory.setByte(pointerAddress+store, (byte)((byteHigh<<4)|(int)byteLow));
                    store++;
                }
                storingNibble=!storingNibble;
                load++;
            }           

            // When a nibble is still pending, the sign or filler goes in the high half. An
            // unsigned field gets 0xF here and a leading-sign field gets 0xE filler.
            if (storingNibble) { //has leading nibble ready to store
                if (trailing) {
                    byteHigh=negative? charToNibble('-'): charToNibble('+');
                }
                else {
                     byteHigh=(signPosition==0)? (byte)0xF: (byte)0xE;
                }
                pointerMemory.setByte(pointerAddress+store, (byte)((byteHigh<<4)|(int)byteLow));
            }
            else {
                // Every nibble pair was written, so a trailing sign needs its own extra byte, with
                // 0xE in the unused high half.
                if ((signPosition==3)||(signPosition==5)) { //store on my own
                    byteLow = negative? charToNibble('-'): charToNibble('+');
                    byteHigh = (byte)0xE;
                    pointerMemory.setByte(pointerAddress+store,(byte)((byteHigh<<4)|(int)byteLow));
                }
            }

            // Restores place, which may have been lowered for scaled values at the top of the
            // method.
            place=bufferPlace;
            
        }
        catch (Exception e) {
            CobolException.runtimeError("Error in PACKED-DECIMAL-P storage of " + getQualifiedCobolName(), e);
        }

    }
    
    /**
     * Maps digits to their nibble values, '+' to 0xC and '-' to 0xD; any other character maps to
     * 0xE, which is ignored as a non-digit when the field is read back.
     */
    private final byte charToNibble(final char c) {
        switch (c) {
        case '0':
            return 0x0;
        case '1':
            return 0x1;
        case '2':
            return 0x2;
        case '3':
            return 0x3;
        case '4':
            return 0x4;
        case '5':
            return 0x5;
        case '6':
            return 0x6;
        case '7':
            return 0x7;
        case '8':
            return 0x8;
        case '9':
            return 0x9;
        case '+':
            return 0xC;
        case '-':
            return 0xD;
        default:
            return 0xE;
        }
     }
        
    /**
     * Retrieve memory into this variable value.
     * This method is NOT synchronized and timing is not so important.
     */
    public void fillFromMemoryNow() {
        try {
            byte temporaryPlace = place;
            // This mirrors the place adjustment in flushToMemoryNow so the decimal position lines
            // up with the stored nibbles.
            if ((scale > 0) && (place > 0))
                temporaryPlace -= scale;

            int itemSizeTimes2 = length() * 2;
            boolean negative = false;
            boolean decimalFound = false;
            boolean digitFound = false;
            byte b;  // saves from fetching element twice into memory
            int load = 0;
            byte b1 = (byte) 0;
            int decimal = picLength - temporaryPlace;
            int resultCounter = 0;

            // The buffer is reused between calls while its size still matches. The four spare
            // slots hold the sign or placeholder at index 0, the decimal point, and slack.
            if (fillArray == null || fillArray.length != itemSizeTimes2+4) //equal when storesize = picLength + zero padaroo
                fillArray = new char[itemSizeTimes2 + 4]; // have the extra in case of odd picLength?

            //starting with an int results in alpha move being treatned as int instead of char.
            //if we failed to recognize a char, the default to alpha alignment will be to the left
            //and we will use zero as the default fixed length value. 
            fillArray[resultCounter++] = '0';   //start with ASCII 

            for (int i = 0; i < itemSizeTimes2; i++) {
                // Each byte is read once, on even i, and its high nibble is kept in b1 for the
                // following odd step. That means the low nibble is consumed before the high
                // nibble.
                if ((i & 0x01)==0x00) { //only read every other nibble
                    b=pointerMemory.getByte(pointerAddress+load);
                    load++;
                    if (numericValdityChecking) {
                        // Sign bytes are checked against the zoned description's packed sign set
                        // only when validity checking is on. In an EBP environment the context
                        // abends with code 199 before the runtime error is raised.
                        if (i==0 && (signPosition==2||signPosition==4)) {
                            if (DisplayP.getZonedDescription().getPackedSigns().indexOf(b&0xFF)<0) {
                                if (RuntimeEnvironment.isEBPEnv())
                                    Context.exitAbendActiveContext(199);    //data exception
                                CobolException.runtimeError("Data Exception: COMP-3 element '" +
                                        getQualifiedCobolName().toUpperCase() + "' does not have a valid leading sign: " + toHexString());
                            }
                        }
                        else if (i==itemSizeTimes2-2 && (signPosition==3||signPosition==5)) {
                            if (DisplayP.getZonedDescription().getPackedSigns().indexOf(b&0xFF)<0) {
                                if (RuntimeEnvironment.isEBPEnv())
                                    Context.exitAbendActiveContext(199);    //data exception
                                CobolException.runtimeError("Data Exception: COMP-3 element '" +
                                        getQualifiedCobolName().toUpperCase() + "' does not have a valid trailing sign: "+toHexString());
                            }
                        }
                    }
                    b1 = (byte) ((b >> 4) & 0x0F);
                    b = (byte) (b & 0x0F);
                }
                else
                    b=b1;
                
                // The sign nibble is checked on every nibble, so any negative sign nibble anywhere
                // makes the result negative.
                if (isSignNegative(b))
                    negative = true;
                else if (b == 14 && !decimalFound) {
                    // A 0xE filler nibble seen before the decimal point moves the decimal position
                    // one place right, so the padding is not counted as a digit place.
                    if (usePadding)
                        decimal++; //ignore padding leading zero
                }

                // resultCounter-1 is the number of digits emitted so far, because slot 0 holds the
                // sign placeholder.
                if ((resultCounter - 1) == decimal) { //add decimal point char
                    decimalFound = true;
                    fillArray[resultCounter++] = '.';   //ASCII
                }
                
                if (b >= 0 && b <= 9) { //all other nibble values are ignored
                    fillArray[resultCounter++] = (char) (b + '0');  //ASCII nibble value
                    digitFound = true;
                }
            } //continue through nibbles

            // Add decimal with no fraction
            if (!decimalFound)
                fillArray[resultCounter++] = '.';   //ASCII decimal point
            if (negative)
                fillArray[0] = '-'; //ASCII negative
            
            // A field with no digit nibbles at all gets a default Bignum that is flagged
            // not-numeric, rather than zero.
            if (!digitFound) { //no digit set to 0
                if (LogSetup.IS_LOGGING_INFO) {
                    LogSetup.LOGGER.info("No digit found in move to numeric string using 0");
                }
                value = BignumUtils.newBignum();
                value.setiAmNotNumeric(true);
                dirty = false;
            }
            else {
                value = BignumUtils.newBignum(fillArray, resultCounter);
            }
            numericString=null; //do not save value as string when storage is changing
            
            // Unscaled values are truncated to the stored size, and unsigned fields drop their
            // sign; scaled values instead have their point moved by scale.
            if (scale <= 0) {
                //after moving in string value, then truncate value.
                value.truncate(storeSize, place);
                if (signPosition == 0) value.makeUnsigned();
            }

            if (scale > 0)
                value.movingPoint(scale, temporaryPlace);
        }
        catch (Exception e) {
            CobolException.runtimeError("Error in PACKED-DECIMAL-P retrieval of " + getQualifiedCobolName(), e);
        }

    }
    
    /**
     * @return the numeric string representation of value
     */
    final public String toNumericString() {
        // A value that is not dirty is refreshed from memory first, so the cached string reflects
        // storage.
        if (!dirty) {
            updateFromMemory(false);
        }
        if (numericString!= null) return numericString;
        // With alwaysFlush the string is not cached, because storage may change behind it.
        if (alwaysFlush) return value.toString();
        numericString= value.toString(); //for toNumericString == toDisplayString 
        return numericString;
    }

    /**
     * @return true - if this storage is composed of alphabetic, or numeric 
     * USAGE DISPLAY characters
     */
    final public boolean isAlphabetic()   { 
        return false;
    }    
    
    /**
     * @return true - if this storage is composed of uppercase alphabetic,
     *  or space nibble values
     */
    final public boolean isAlphabeticUpper()  {
        return false;
    }       
    
    /**
     * @return true - if this storage is composed of lowercase alphabetic,
     *  or space nibble values
     */
    final public boolean isAlphabeticLower()  {
        return false;
    }   
    
    /**
     * @return true - if this storage holds valid packed digits and sign.
     */
    public boolean isNumeric(ZonedDescription zonedDescription) {
        boolean signLeading =false;
        boolean signTrailing =false;
        int l=length();
        // Storage is flushed first so that memory reflects the current value before it is
        // inspected.
        flushToMemory(); //this is needed here when a compute's target was <ODO>
        switch (signPosition) {
        case 0:
            break;
        case 3: case  5:
            signTrailing =true;
            break;
        case 2: case  4:
            signLeading =true;
            break;
        }
        for (int i=0;i<l;i++) {
            char c=pointerMemory.getChar(pointerAddress+i);
            if (signLeading && i==0) {
                if (!isSignValid(c)) {
                    return false;
                }
                // Only the digit half of the leading sign byte is kept, so the range check below
                // sees just that digit nibble.
                c=(char)(c&240); 
            }
            else {
                if (i==l-1) {
                    if (signTrailing) {
                        if (isSignValid(c>>4)) return true;
                        return false;
                    }
                    else if (!signLeading) {
                        // With no sign position, the last byte's high nibble may be a sign; a
                        // valid sign there ends the check as numeric, except for a one-byte field.
                        if ((c&240)>=0xA0 && !isSignValid(c>>4)) return false;
                        if (i!=0) return true;  //does not permit sign byte return if all-zeros as this is probably un-initialized childdata
                    }
                }
            }
            // Any nibble above 9 outside the sign slots makes the field non-numeric.
            if (((c&240) > 0x90) || ((c&15) > 0x9)) {
               return false;
            }
        }
        return true;
    }
        
    /**
     * Displays value as a zoned string
     * @return the zoned string of value
     */
    final public String toDisplayString() {
        // The display.3 global parameter starting with 'I' or 'i' selects internal display instead
        // of zoned display.
        if (displayInternal) //user has chosen to display internal number rather than zoned
            return toString();
        else
            return super.toDisplayString();
    }
        
    /**
     * Debug method to display value as a zoned string
     * @return the debug zoned string of value
     */
    final public String toInspectString() {
        return toDisplayString();
    }    

    /**
     * @return the accept buffer length in bytes
     */
    @Override
    final public int getAcceptSize() { return length()*2; } // no acceptable character in nibble form

    /**
     * @see Variable
     */
    final public void calcStoreSize(){
        // storeSize is the picture length itself, not a byte count.
        storeSize=picLength;
    }
        
    /**
     * @see Variable
     */
    @Override
    public int getArgumentType(){ 
        if (signPosition == 0) return 8; 
        else return 9; 
    }

    /**
     * for internal construction
     */
    @Override
    public String getCompactPicture() {
        // Recovers the digit count from the byte length: two nibbles per byte, minus the padding
        // nibble and the fraction digits; signed fields also drop the sign nibble.
        int digits=length()*2;
        if(usePadding) digits--;
        digits-=place;
        
        if(signPosition == 0) {
            if (place>0)
                return "9("+digits+")V9("+place+")";
            else
                return "9("+digits+")";
        }
        else {
            digits--;
            if (place>0)
                return "S9("+(digits)+")V9("+place+")";
            else
                return "S9("+(digits)+")";
        }
    }

    /**
     * @return the internal type number.
     */
    public int getType() { return getBasicType(80); } // 80: Packed Decimal

    /**
     * Assigns default values and sets unspecified properties of this variable.
     */
    public void initData() {
        // e is one past the last byte, so e - 1 is the trailing byte and pointerAddress is the
        // leading byte.
        int e = pointerAddress + length();

        super.initData();

        // After the base initialisation the sign nibble is set: 0xF trailing for unsigned fields,
        // and 0xC (positive) for leading or trailing signed fields.
        switch (signPosition) {
        case 0:
            pointerMemory.setByte(e - 1, (byte)0xF0);
            break;
        case 2:
        case 4:
            pointerMemory.setByte(pointerAddress, (byte)0x0C);
            break;
        case 3:
        case 5:
            pointerMemory.setByte(e - 1, (byte)0xC0);
            break;
        }

    }
    
    public int getStorageSize(int itemSize){
        // For example, an item size of 3 gives 5.
        return itemSize*2 - 1; //headline size - not initialized until after some of this
    }
}
