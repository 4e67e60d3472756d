/*
 * Exception that reports a terminal attention key by its AID character. The constructor turns the
 * character into a label through map and passes "AKEY", that label, 1024 and the character to
 * TransactionException. toString, getMessage, getExceptionId and getExceptionText all return that
 * same label. Every instance is flagged to be ignored by default, carries no dump and reports zero
 * for both response codes, while isAnyKey sorts the key into PA, PF and CLEAR or not.
 */
package com.welbenex.etp.transaction.exception;

public class AIDException extends TransactionException {

    /**
     * The AID (Attention Identifier) value.
     */
    public static final char AID_ENTER = (char)0x7d;        // '}'
    /**
     * PF1 to PF9 use consecutive codes, but PF10 to PF12, PF13 to PF21 and PF22 to PF24 sit in
     * separate runs, so a PF number cannot be turned into its code by arithmetic.
     */
    public static final char AID_PF1   = (char)0xf1;        // 'ñ'
    public static final char AID_PF2   = (char)0xf2;        // 'ò'
    public static final char AID_PF3   = (char)0xf3;        // 'ó'
    public static final char AID_PF4   = (char)0xf4;        // 'ô'
    public static final char AID_PF5   = (char)0xf5;        // 'õ'
    public static final char AID_PF6   = (char)0xf6;        // 'ö'
    public static final char AID_PF7   = (char)0xf7;        // '÷'
    public static final char AID_PF8   = (char)0xf8;        // 'ø'
    public static final char AID_PF9   = (char)0xf9;        // 'ù'
    public static final char AID_PF10  = (char)0x7a;        // 'z'
    public static final char AID_PF11  = (char)0x7b;        // '{'
    public static final char AID_PF12  = (char)0x7c;        // '|'
    public static final char AID_PF13  = (char)0xc1;        // 'Á'
    public static final char AID_PF14  = (char)0xc2;        // 'Â'
    public static final char AID_PF15  = (char)0xc3;        // 'Ã'
    public static final char AID_PF16  = (char)0xc4;        // 'Ä'
    public static final char AID_PF17  = (char)0xc5;        // 'Å'
    public static final char AID_PF18  = (char)0xc6;        // 'Æ'
    public static final char AID_PF19  = (char)0xc7;        // 'Ç'
    public static final char AID_PF20  = (char)0xc8;        // 'È'
    public static final char AID_PF21  = (char)0xc9;        // 'É'
    public static final char AID_PF22  = (char)0x4a;        //  'J'
    public static final char AID_PF23  = (char)0x4b;        //  'K'
    public static final char AID_PF24  = (char)0x4c;        // 'L'
    public static final char AID_CLEAR = (char)0x6d;        // 'm'
    public static final char AID_PA1   = (char)0x6c;        // 'l'
    public static final char AID_PA2   = (char)0x6e;        // 'n'
    public static final char AID_PA3   = (char)0x6b;        // 'k'
    /**
     * The zero character has its own label, *NULL, rather than *UNKNOWNKEY.
     */
    public static final char AID_NULL  = (char)0;
    
    
    /**
     * These extra keys get labels in map but isAnyKey returns false for them.
     */
    public static final char AID_CLRP = (char)0x6A;        // 'j' CLEAR PARTITION
    public static final char AID_PEN = (char)0x7E;        // '~' LIGHT PEN
    public static final char AID_OPID = (char)0xE6;        // 'æ'
    public static final char AID_MSRE = (char)0xE7;        // 'ç'
    public static final char AID_STRF = (char)0x88;
    public static final char AID_TRIG = (char)0x7F;
    

 
    /**
     * The AID (Attention Identifier) value for this exception event.
     */
    private char aidValue;

    /**
     * The raw character is kept so getAidValue can return it even when its label is *UNKNOWNKEY.
     */
    public AIDException(char aidValue) {
        // map is static and needs only the argument, so it can run in the super call before the
        // field is set.
        super("AKEY", map(aidValue), 1024, aidValue);
        this.aidValue = aidValue;
    }

    /**
     * Each constant maps to an asterisk-prefixed name; for example (char)0x7a gives *PF10, and any
     * character outside the constants gives *UNKNOWNKEY. The case values must stay distinct, since
     * a duplicate would not compile.
     */
    private static String map(char aidValue) {
        switch (aidValue) {
        case AID_ENTER:
            return "*ENTER";
        case AID_CLEAR:
            return "*CLEAR";
        case AID_PA1:
            return "*PA1";
        case AID_PA2:
            return "*PA2";
        case AID_PA3:
            return "*PA3";
        case AID_PF1:
            return "*PF1";
        case AID_PF2:
            return "*PF2";
        case AID_PF3:
            return "*PF3";
        case AID_PF4:
            return "*PF4";
        case AID_PF5:
            return "*PF5";
        case AID_PF6:
            return "*PF6";
        case AID_PF7:
            return "*PF7";
        case AID_PF8:
            return "*PF8";
        case AID_PF9:
            return "*PF9";
        case AID_PF10:
            return "*PF10";
        case AID_PF11:
            return "*PF11";
        case AID_PF12:
            return "*PF12";
        case AID_PF13:
            return "*PF13";
        case AID_PF14:
            return "*PF14";
        case AID_PF15:
            return "*PF15";
        case AID_PF16:
            return "*PF16";
        case AID_PF17:
            return "*PF17";
        case AID_PF18:
            return "*PF18";
        case AID_PF19:
            return "*PF19";
        case AID_PF20:
            return "*PF20";
        case AID_PF21:
            return "*PF21";
        case AID_PF22:
            return "*PF22";
        case AID_PF23:
            return "*PF23";
        case AID_PF24:
            return "*PF24";
        case AID_CLRP:
            return "*CLRPARTN";
        case AID_PEN:
            return "*LIGHTPEN";            
        case AID_OPID:
            return "*OPERID";            
        case AID_MSRE:
            return "*MSRE";            
        case AID_STRF:
            return "*STRF";            
        case AID_TRIG:
            return "*TRIGGER";

        case AID_NULL:
            return "*NULL";            
        default:
            return "*UNKNOWNKEY";
        }
    }

    /**
     * Returns the AID value for this exception event.
     * @return returns the AID value for this exception event
     */
    public char getAidValue() {
        return this.aidValue;
    }

    @Override
    public String toString() {
        // The label is recomputed from aidValue on each call, so all four text accessors always
        // agree with the stored key.
        return map(this.aidValue);
    }

    @Override
    public String getMessage(){
        return this.toString();
    }

    @Override
    public String getExceptionId() {
        return this.toString();
    }
    @Override
    public String getExceptionText() {
        return this.toString();
    }

	@Override
	public boolean isIgnoreByDefault() {
		// Fixed for every key: ignored by default and never dumped.
		return true;
	}

	@Override
	public boolean hasDump() {
		return false;
	}
	
	/**
	 * Tells whether the AID is a PA key, a PF key or CLEAR (ENTER is not included).
	 * @return true for PA, PF and CLEAR keys
	 */
	public boolean isAnyKey() {
		// ENTER, NULL and the extra keys such as light pen or trigger fall to default; for example
		// AID_PA2 returns true and AID_ENTER returns false.
		switch(this.aidValue) {
			case AID_CLEAR:
			case AID_PA1:
			case AID_PA2:
			case AID_PA3:
			case AID_PF1:
			case AID_PF2:
			case AID_PF3:
			case AID_PF4:
			case AID_PF5:
			case AID_PF6:
			case AID_PF7:
			case AID_PF8:
			case AID_PF9:
			case AID_PF10:
			case AID_PF11:
			case AID_PF12:
			case AID_PF13:
			case AID_PF14:
			case AID_PF15:
			case AID_PF16:
			case AID_PF17:
			case AID_PF18:
			case AID_PF19:
			case AID_PF20:
			case AID_PF21:
			case AID_PF22:
			case AID_PF23:
			case AID_PF24:
				return true; 
			default:
				return false;
		}
	}

	@Override
	public int getResponseCode() {
		// Both response codes are zero for every key, whatever arguments the constructor passed to
		// super.
		return 0;
	}

	@Override
	public int getResponseCode2() {
		return 0;
	}
	
	
}
