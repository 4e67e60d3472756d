/*
 * Holds a decimal number as an unscaled integer plus place, the count of digits right of the
 * point, keeping the unscaled value in longValPrivate while sigDigits is under 19 and in the
 * BigInteger intVal otherwise. Text and record bytes enter through the convert overloads, which
 * strip blanks, sign marks and over-punched digits and then fill the value, place and sigDigits;
 * the make overloads clear those fields and reuse the same parsing or copying. Arithmetic,
 * comparison and point-moving methods take a long path when digit counts show the result cannot
 * overflow, and otherwise switch to BigInteger; plain forms return a new instance, while the -ing
 * and -With forms overwrite this one through make. toString renders the value and stores it in
 * cachedString, which value-changing methods such as make and scaleUp reset to null. Rounding and
 * truncation methods fit the value to a count of total digits and decimal places and return true
 * to signal a size error.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.exception.EcSizeExponentiation;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Custom implementation of Bignum.
 *
 */
public final class BignumCustom
  extends Bignum
  implements Serializable
{
  private static final long serialVersionUID = 1l;

/**
 * Length of the scratch buffer longToString uses while the static block fills cachedLongString;
 * four characters fit the widest entry, "-100".
 */
private static final int INTERNAL_CACHED_LONG_LENGTH = 4;

  private BigInteger intVal; // null while the value fits in longValPrivate

  /**
   * Number of decimal places: the number equals the unscaled value divided by 10^place, so
   * unscaled 12345 with place 2 is 123.45. add(long) and adding(long) also handle a negative
   * place, where the unscaled value is multiplied by 10^-place instead.
   */
  private int place;

  /**
   * Unscaled value while sigDigits is under 19; once sigDigits reaches 19 the sigDigits tests in
   * signum, toString and the arithmetic read intVal instead.
   */
  private long longValPrivate;
  /**
   * Text produced by toString, or null when it must be rendered again; the copy constructor and
   * make(Bignum) carry it over from the source.
   */
  private String cachedString;
  /**
   * Count of decimal digits in the unscaled value, without the sign, and the switch between
   * representations: under 19 means the long holds the value, 19 or more means intVal does. It is
   * recounted by determinePlace in most paths but stored as given by the three-argument long
   * constructor, make(long, int, int) and setSigDigits.
   */
  private int sigDigits;

  /*
   * Applies truncation, without honoring scale
   */
  @Override
  public void truncateBinary( int itemSize, boolean signed)
  {
    // Bits are cut from a long, so a BigInteger value is first collapsed with longValue(), which
    // keeps only its low 64 bits, and sigDigits and the cached text are refreshed to match.
    if( isIntVal())
    {
      // adjust to best representation
      this.longValPrivate = this.intVal.longValue();
      this.intVal = null;
      // determinePlace(long) also sets place to 0 when the collapsed value is zero.
      this.sigDigits = this.determinePlace( this.longValPrivate);
      this.cachedString = null;
    }
    // Kept so the digit count and cached text are rebuilt only when the masking below changed the
    // value.
    long oldLongVal = this.longValPrivate;

    // For a signed field the top bit of the low itemSize bytes is the sign: when it is set, every
    // higher bit is set too, extending the sign; otherwise the value is masked to the bits below
    // the sign bit. With itemSize 1, 255 (0xFF) has bit 0x80 set and becomes -1, while 300 (0x12C)
    // has it clear and becomes 0x2C, that is 44. An itemSize outside 1..7, including 8, matches no
    // case and leaves the long as it is.
    if( signed)
    {
      // Preserve the sign bit
      switch( itemSize)
      {
      case 1:
        if( (this.longValPrivate & 0x80) == 0x80)
        {
          this.longValPrivate = this.longValPrivate | 0xFFFFFFFFFFFFFF80L;
        }
        else
        {
          this.longValPrivate = this.longValPrivate & 0x7f;
        }
        break;
      case 2:
        if( (this.longValPrivate & 0x8000) == 0x8000)
        {
          this.longValPrivate = this.longValPrivate | 0xFFFFFFFFFFFF8000L;
        }
        else
        {
          this.longValPrivate = this.longValPrivate & 0x7fff;
        }
        break;
      case 3:
        if( (this.longValPrivate & 0x800000) == 0x800000)
        {
          this.longValPrivate = this.longValPrivate | 0xFFFFFFFFFF800000L;
        }
        else
        {
          this.longValPrivate = this.longValPrivate & 0x7fffff;
        }
        break;
      case 4:
        if( (this.longValPrivate & 0x80000000L) == 0x80000000L)
        {
          this.longValPrivate = this.longValPrivate | 0xFFFFFFFF80000000L;
        }
        else
        {
          this.longValPrivate = this.longValPrivate & 0x7fffffff;
        }
        break;
      case 5:
        if( (this.longValPrivate & 0x8000000000L) == 0x8000000000L)
        {
          this.longValPrivate = this.longValPrivate | 0xFFFFFF8000000000L;
        }
        else
        {
          this.longValPrivate = this.longValPrivate & 0x7fffffffffL;
        }
        break;
      case 6:
        if( (this.longValPrivate & 0x800000000000L) == 0x800000000000L)
        {
          this.longValPrivate = this.longValPrivate | 0xFFFF800000000000L;
        }
        else
        {
          this.longValPrivate = this.longValPrivate & 0x7fffffffffffL;
        }
        break;
      case 7:
        if( ((this.longValPrivate & 0x80000000000000L) == 0x80000000000000L))
        {
          this.longValPrivate = this.longValPrivate | 0xFF80000000000000L;
        }
        else
        {
          this.longValPrivate = this.longValPrivate & 0x7fffffffffffffL;
        }
        break;
      }
    }
    else
    {
      // For an unsigned field only the low itemSize bytes are kept, so with itemSize 2 the value
      // -1 becomes 0xFFFF, that is 65535; an itemSize outside 1..7 leaves the value unchanged.
      switch( itemSize)
      {
      case 1:
        this.longValPrivate = this.longValPrivate & 0xFF;
        break;
      case 2:
        this.longValPrivate = this.longValPrivate & 0xFFFF;
        break;
      case 3:
        this.longValPrivate = this.longValPrivate & 0xFFFFFF;
        break;
      case 4:
        this.longValPrivate = this.longValPrivate & 0xFFFFFFFFL;
        break;
      case 5:
        this.longValPrivate = this.longValPrivate & 0xFFFFFFFFFFL;
        break;
      case 6:
        this.longValPrivate = this.longValPrivate & 0xFFFFFFFFFFFFL;
        break;
      case 7:
        this.longValPrivate = this.longValPrivate & 0xFFFFFFFFFFFFFFL;
        break;
      }
    }
    if( this.longValPrivate != oldLongVal)
    {
      this.cachedString = null;
      this.sigDigits = this.determinePlace( this.longValPrivate);
    }
  }

  /*
   * Signals whether this instance is contained within an intVal member.
   * Instances are stored in this.longVal when having fewer than 19 digits
   */
  private boolean isIntVal()
  {
    return this.sigDigits >= 19;
  }

  @Override
  public String toDebugString()
  {
    return "(intVal=" + this.intVal + ", place=" + this.place + ", longVal=" + this.longValPrivate
        + ", cachedString=" + this.cachedString + ", sigDigits=" + this.sigDigits + ")";
  }

  /**
   * BigInteger powers 10^0 through 10^18, used by the powerten helpers for exponents below 19 so
   * common scalings avoid BigInteger.pow.
   */
  static private final BigInteger POWERTEN[] = new BigInteger[19];
  /**
   * The same powers as longs. 10^18 is the largest power of ten a long can hold, since
   * Long.MAX_VALUE is about 9.22 × 10^18, so every index into this table must be 0..18; callers
   * test digit counts or place differences before indexing it.
   */
  public static final long LTEN[] = new long[19];
  private static final BigInteger BIZERO = BigInteger.valueOf(0);
  private static final BigInteger BIONE = BigInteger.valueOf(1);
  private static final BigInteger BIFIVE = BigInteger.valueOf(5);
  private static final BigInteger BITWO = BigInteger.valueOf(2);
  private static final BigInteger BITEN = BigInteger.valueOf(10);
  /**
   * Shared constants: compareZero compares against ZERO and toLongAtPlace builds powers from TEN.
   */
  public static final Bignum ZERO = new BignumCustom(0);
  public static final Bignum ONE = new BignumCustom(1);
  public static final Bignum TEN = new BignumCustom(10);
  /**
   * Text for the integers -100..100 at place 0, filled once by the static block; entry i holds the
   * text of i - 100, so toString can return it without formatting.
   */
  static private String[] cachedLongString;

  /**
   * Per-instance scratch buffer for toString, created on first use and replaced when a longer
   * rendering needs more room.
   */
  private char[] bufArray;

  /**
   * Bounds of plus and minus (10^18 − 1), the values with at most 18 digits; a BigInteger between
   * them can move into the long representation, as the rounding and truncation methods do before
   * recursing.
   */
  static private final BigInteger intVal_MAXIMUM = BigInteger.valueOf( 999999999999999999L);
  static private final BigInteger intVal_MINIMUM = BigInteger.valueOf( -999999999999999999L);
  static {
    POWERTEN[0] = BigInteger.valueOf(1);
    POWERTEN[1] = BigInteger.valueOf(10);
    POWERTEN[2] = BigInteger.valueOf(100);
    POWERTEN[3] = BigInteger.valueOf(1000);
    POWERTEN[4] = BigInteger.valueOf(10000);
    POWERTEN[5] = BigInteger.valueOf(100000);
    POWERTEN[6] = BigInteger.valueOf(1000000);
    POWERTEN[7] = BigInteger.valueOf(10000000);
    POWERTEN[8] = BigInteger.valueOf(100000000);
    POWERTEN[9] = BigInteger.valueOf(1000000000);
    POWERTEN[10] = BigInteger.valueOf(10000000000l);
    POWERTEN[11] = BigInteger.valueOf(100000000000l);
    POWERTEN[12] = BigInteger.valueOf(1000000000000l);
    POWERTEN[13] = BigInteger.valueOf(10000000000000l);
    POWERTEN[14] = BigInteger.valueOf(100000000000000L);
    POWERTEN[15] = BigInteger.valueOf(1000000000000000L);
    POWERTEN[16] = BigInteger.valueOf(10000000000000000L);
    POWERTEN[17] = BigInteger.valueOf(100000000000000000L);
    POWERTEN[18] = BigInteger.valueOf(1000000000000000000L);

    LTEN[0] = 1;
    LTEN[1] = 10;
    LTEN[2] = 100;
    LTEN[3] = 1000;
    LTEN[4] = 10000;
    LTEN[5] = 100000;
    LTEN[6] = 1000000;
    LTEN[7] = 10000000;
    LTEN[8] = 100000000;
    LTEN[9] = 1000000000;
    LTEN[10] = 10000000000l;
    LTEN[11] = 100000000000l;
    LTEN[12] = 1000000000000l;
    LTEN[13] = 10000000000000l;
    LTEN[14] = 100000000000000L;
    LTEN[15] = 1000000000000000L;
    LTEN[16] = 10000000000000000L;
    LTEN[17] = 100000000000000000L;
    LTEN[18] = 1000000000000000000L;

    // the integers -100..100 are rendered once up front
    cachedLongString = new String[ 201];

    // Four characters are enough because the loop only renders -100..100, and longToString writes
    // from the end of the buffer.
    char bufArray[] = new char[ INTERNAL_CACHED_LONG_LENGTH];
    for( int i = 0; i < 201; i++)
    {
      // i runs 0..200, so entry 100 is "0", entry 0 is "-100" and entry 200 is "100".
      cachedLongString[i] = longToString( i - 100, bufArray);
    }
  }

  /**
   * Parses digits that may contain a single decimal point into a long,
   * ignoring the point.  A leading '-' makes the result negative.
   */
  static private long parseDotLong(byte[] s, int i, int len)
  {
    // Digits are accumulated into a negative total, in the way Long.parseLong does, because a long
    // reaches one step further below zero than above; the sign is flipped at the end unless the
    // input began with '-'. For "-12.5" the total goes -1, -12, skips the point and reaches -125,
    // which is returned as is, while "12.5" yields 125. The first character after an optional '-'
    // may be the point, which is skipped before the first digit is read.
    int offset = i;
    long result = 0;
    boolean negative = false;
    int max = offset + len;

    if (s[i] == (byte)'-') {
      negative = true;
      ++i;
    }
    if( i < max) {
      if( s[i] == (byte)'.')
        i++;
      result = -(s[i++] - '0');
    }

    while (i < max)
    {
      // Accumulate digits
      if( s[i] != (byte)'.') {
        result *= 10;
        result -= s[i++] - '0';
      }
      else {
        i++;
      }
    }

    return (negative)? result : -result;
  }

  /**
   * Parses digits into a long.  A leading or trailing '-' or an over-punched
   * digit (p..y) makes the result negative; other characters are skipped.
   */
  static private long parseLong(byte[] s, int i, int len) {
    // Works like parseDotLong but also reads a trailing '-', turns an over-punched p..y into 0..9
    // while marking the number negative, and skips any other byte such as a blank, '+' or '.';
    // "12r" gives -122 and "1 2" gives 12. len must be at least 1 because both s[i] and s[max-1]
    // are read.
    long result = 0;
    boolean negative = false;

    int max = i + len;

    if (s[i] == (byte)'-') {
      negative = true;
      ++i;
    }
    // A trailing sign is removed by shortening max, so the digit loop never sees it.
    if (s[max-1] == (byte)'-') {
      negative = true;
      --max;
    }
    while (i < max)
    {
      switch (s[i])
      {
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        result *= 10;
        result -= s[i++] - '0';
        break;
      case 'p': // 0
      case 'q': // 1
      case 'r': // 2
      case 's': // 3
      case 't': // 4
      case 'u': // 5
      case 'v': // 6
      case 'w': // 7
      case 'x': // 8
      case 'y': // 9
        negative = true;
        result *= 10;
        result -= s[i++] - 'p'; // negative over-punch to digit value
        break;
      default:
        i++;
      }
    }

    return (negative)? result : -result;
  }

  /**
   * Create a bignum from its decimal text.
   *
   * @param text
   */
  public BignumCustom( String text)
  {
    // Each char is narrowed to its low 8 bits, so the text is expected to hold single-byte
    // characters such as digits, signs, '.' and 'E'; convert then decides place and
    // representation, e.g. "123.45" gives unscaled 12345 at place 2.
    int l = text.length();
    byte [] b = new byte [ l];
    for( int i = 0; i < l; i++) {
      b[i] = (byte)text.charAt(i);
    }
    convert( b, 0, l);
  }

  /**
   * Create a bignum from an external data format that may have whitespace and/or a minus sign -- before and/or after numeric part.
   * <p>
   * Leading zeros are skipped; +, -, CR and DB are recognized as signs.
   */
  public BignumCustom( String text, char decimalPoint)
  {
    // Works in three passes: skip leading blanks and zeros and read a leading sign (+, -, CR or
    // DB); if none was found, skip trailing blanks and read a trailing sign; then copy the digits,
    // any '+', '-', 'e' or 'E', and the first decimal point into a byte buffer, prefixed with '-'
    // when negative, and hand it to convert. For "  -0012.50" the start lands on '1' and convert
    // receives "-12.50".
    int start = 0;
    int finish = text.length() -1;
    char c = 0;

    boolean signFound = false;
    boolean negative = false;
    // Blanks and zeros continue the loop; any other character ends it after the switch, since the
    // closing break leaves the while. After a sign, the zeros that follow it are skipped as well.
    while( start <= finish)
    {
      c = text.charAt(start);
      switch( c)
      {
      case ' ':
      case '0':
        start++;
        continue;
      case '+':
        signFound = true;
        start++;
        for( ; start <= finish && text.charAt(start) == '0'; start++)
        { }
        break;
      case '-':
        signFound = true;
        negative = true;
        start++;
        for( ; start <= finish && text.charAt(start) == '0'; start++)
        { }
        break;
      case 'C' :
      case 'c' :
        // The two-letter sign is taken only when start + 1 < finish, so at least one character
        // must follow it; for "CR5" start is 0 and finish 2, so it applies and start moves to the
        // '5'. A lone C or D falls through to the copy loop, which drops it.
        if( start +1 < finish) {
          c = text.charAt(start+ 1);
          if( c == 'R' || c == 'r')
          {
            signFound = true;
            negative = true;
            start += 2;
            for( ; start <= finish && text.charAt(start) == '0'; start++) {
            }
          }
        }
        break;
      case 'D' :
      case 'd' :
        if( start +1 < finish) {
          c = text.charAt(start+ 1);
          if( c == 'B' || c == 'b')
          {
            signFound = true;
            negative = true;
            start += 2;
            for( ; start <= finish && text.charAt(start) == '0'; start++) {
            }
          }
        }
        break;
      default:
        break;
      }
      break;
    }

    // With no leading sign, the end is scanned backward: blanks are dropped, then one trailing +,
    // -, DB or CR is consumed. For "125- " finish moves off the blank, reads the '-', and stops on
    // the '5'.
    if( !signFound) {
      while( finish > start) {
        c = text.charAt(finish);
        switch( c)
        {
        case ' ':
          finish--;
          continue;
        case '+':
          signFound = true;
          finish --;
          break;
        case '-':
          signFound = true;
          negative = true;
          finish --;
          break;
        case 'B' :
        case 'b' :
          if( finish -1 > start) {
            c = text.charAt(finish-1);
            if( c == 'D' || c == 'd')
            {
              signFound = true;
              negative = true;
              finish -= 2;
            }
          }
          break;
        case 'R' :
        case 'r' :
          if( finish -1 > start) {
            c = text.charAt(finish-1);
            if( c == 'C' || c == 'c')
            {
              signFound = true;
              negative = true;
              finish -= 2;
            }
          }
          break;
        default:
          break;
        }
        break;
      }
    }

    // finish becomes an exclusive end index for the copy loop.
    finish++;
    // Sized for every remaining character plus the '-' prefix; characters the filter drops leave
    // the tail unused, and only the first length bytes are passed to convert.
    byte [] val = new byte [finish - start + ((negative) ? 1:0)];

    int length = 0;
    if( negative) {
      val[length++] = '-';
    }

    // Only the first decimal point is kept, whether it is the given decimalPoint or '.', so
    // "1.2.3" reaches convert as "1.23". Signs and exponent letters are kept so convert can read
    // forms such as "1.5E3".
    boolean canAcceptDecimalPoint = true;
    for( ;start < finish; start++) {
      c = text.charAt(start);
      switch( c) {
      case '-':
      case '+':
      case 'e':
      case 'E':
      case '0' :
      case '1' :
      case '2' :
      case '3' :
      case '4' :
      case '5' :
      case '6' :
      case '7' :
      case '8' :
      case '9' :
      {
        val[length++] = (byte)c;
      }
      break;
      default:
        if( canAcceptDecimalPoint)
        {
          if( c == decimalPoint || c == '.') {
            val[length++] = (byte)c;
            canAcceptDecimalPoint = false;
          }
        }
      }
    }

    convert( val, 0, length);
  }

  /**
   * Create a bignum from characters in an external data format.
   *
   * @param val
   * @param decimalPoint
   */
  public BignumCustom( char [] val, char decimalPoint)
  {
    // The chars are wrapped in a String so they take the same sign and point handling as the
    // (String, char) constructor.
    this( new String( val), decimalPoint);
  }


  public BignumCustom( char [] val, int length)
  {
    byte [] b = new byte [ length];
    for( int i = 0; i < length; i++) {
      b[i] = (byte)val[i];
    }
    convert( b, 0, length);
  }

  public BignumCustom( byte [] val, int length)
  {
    // convert receives the caller's array itself: it may rewrite an over-punched byte to a plain
    // digit while parsing and writes it back at the end.
    convert( val, 0, length);
  }

  public BignumCustom( char [] val, int offset, int length)
  {
    byte [] b = new byte [ length];
    for( int i = 0; i < length; i++) {
      b[i] = (byte)val[i + offset];
    }
    convert( b, 0, length);
  }

  public BignumCustom( byte [] val, int offset, int length)
  {
    convert( val, offset, length);
  }

  public BignumCustom( byte [] val, int offset, int length, int newPlace)
  {
    // The place found while parsing is replaced by newPlace, so digits "12345" with newPlace 2
    // represent 123.45; the unscaled value and digit count stay as parsed.
    this( val, offset, length);
    if( this.place != newPlace) {
      place = newPlace;
    }
  }

  public BignumCustom( byte [] val, int offset, int length, int newPlace, int opt_scale)
  {
    // scaleBy then multiplies the unscaled value by 10^opt_scale while leaving place alone.
    this( val, offset, length, newPlace);
    this.scaleBy( opt_scale);
  }

  public BignumCustom( byte [] val, int offset, int length, int newPlace, int opt_scale, InternalRep rep)
  {
    // Decodes the record bytes according to rep first, then applies place and scale in the same
    // order as the five-argument byte constructor.
    convert( val, offset, length, rep);
    if( this.place != newPlace) {
      place = newPlace;
    }
    this.scaleBy( opt_scale);
  }

  public BignumCustom( Memory m, int offset, int length, int newPlace, int opt_scale, InternalRep rep)
  {
    // Same steps as the byte-array form, with the bytes read from m.
    convert( m, offset, length, rep);
    if( this.place != newPlace) {
      place = newPlace;
    }
    this.scaleBy( opt_scale);
  }

  public BignumCustom( Memory m, int offset, int length, int newPlace, int opt_scale, InternalRep rep, byte signPos)
  {
    this( m, offset, length, newPlace,  opt_scale, rep);
    // The sign position is stored once conversion and scaling have finished.
    this.setSignPosition( signPos);
  }

  @Override
  public void scaleBy( int pow)
  {
    // Multiplies the unscaled value by 10^pow without changing place, so the number itself grows:
    // 123 at place 0 scaled by 2 becomes 12300. The long is used while sigDigits + pow stays under
    // 19, and pow must not be negative for LTEN; otherwise the value moves to intVal and sigDigits
    // rises by pow.
    if( sigDigits + pow < 19)
    {
      longValPrivate = longValPrivate * LTEN[pow];
    }
    else
    {
      if( intVal == null) {
        // The BigInteger is built from the long's decimal text when the value was still held as a
        // long.
        intVal = new BigInteger( "" + longValPrivate);
      }
      intVal = intVal.multiply( powerten( pow));
      sigDigits = sigDigits + pow;
    }
    cachedString = null;
  }

  /**
   * Parses the decimal text in val, which may carry signs, over-punched digits,
   * a decimal point and an exponent.
   */
  @Override
  public void convert( byte [] val, int offset, int length)
  {
    // Parsing runs in stages: strip leading and trailing non-digits while noting signs and
    // over-punched digits, treat an empty result or a lone '.' as zero, locate the decimal point
    // and an exponent, choose long or BigInteger by digit count, then apply the sign and exponent.
    // sigDigits is added to rather than assigned, so it must be 0 on entry, as in a new instance
    // or after make clears the fields.
    boolean negate = false;
    int replaceSign = -1;
    // The leading scan advances offset past blanks, signs, zeros and other non-digits and stops at
    // the first digit 1..9 or at a '.'; a '-' or an over-punched p..y byte marks the number
    // negative. For "  -00125" offset ends on '1' with negate set; a 'p' is rewritten to '0' and
    // then skipped like any zero.
    for( ; length > 0 && val[offset] != '.'; offset++, length--) {
      if( val[offset] >= 'p' && val[offset] <= 'y') {
        negate = true;
        val[offset] = (byte)((val[offset] - 'p') + '0');
        replaceSign = offset;
      }
      if( val[offset] > '0' && val[offset] <= '9') {
        break;
      }
      if( val[offset] == '-') {
        negate = true;
      }
    }

    // The trailing scan shortens length until it reaches a digit, a '.' or an over-punched digit;
    // a trailing '-' sets negate and other trailing bytes such as blanks are cut. "125-" becomes
    // "125" with negate set, and "12r" keeps its length with the 'r' rewritten to '2'.
    for( ; length > 0; length--) {
      int offsetPlusLength = offset + length - 1;
      if( val[offsetPlusLength] == '.') {
        break;
      }

      if( val[offsetPlusLength] >= 'p' && val[offsetPlusLength] <= 'y') {
        negate = true;
        val[offsetPlusLength] = (byte)((val[offsetPlusLength] - 'p') + '0');
        replaceSign = offsetPlusLength;
        break;
      }
      if( val[offsetPlusLength] >= '0' && val[offsetPlusLength] <= '9') {
        break;
      }
      if( val[offsetPlusLength] == '-') {
        negate = true;
      }
    }

    // Nothing but signs, blanks and zeros, or just a point, means zero; && binds tighter than ||,
    // so the second test is a length of 1 holding '.'.
    if( length == 0 || length == 1 && val[offset] == '.') {
      cachedString = "0";
      longValPrivate = 0;
      intVal = null;
      return;
    }

    int pointPos = -1;
    int expPos = -1;

    // Scan ahead to determine
    for( int i = 0; i < length; i++) {
      if( val[offset+ i] == '.') {
        pointPos = i;
      }
      if( val[offset+ i] == 'E' || val[offset+ i] == 'e') {
        expPos = i;
        break;
      }
    }

    int exponent = 0;
    // Exponent digits after the letter are read with an optional sign, and any other byte throws
    // EcSizeExponentiation. sigDigits grows by the exponent's magnitude and length is cut back to
    // the mantissa; for "1.5E3" the exponent is 3, length becomes 3 and the mantissa "1.5" is
    // parsed next.
    if( expPos != -1) {
      int expsign = 1;
      for( int i = expPos + 1; i < length; i++) {
        switch(val[offset+ i])
        {
        case '1' :
        case '2' :
        case '3' :
        case '4' :
        case '5' :
        case '6' :
        case '7' :
        case '8' :
        case '9' :
        case '0' :
          exponent = (exponent * 10) + (val[offset + i] - '0');
          break;
        case '-' :
          expsign = -1;
          break;
        case '+' :
          break;
        default:
          String str = new String( val);
          throw new EcSizeExponentiation( "Invalid exponent literal " + str);
        }
      }

      sigDigits = sigDigits + exponent;
      exponent = exponent * expsign;

      length = expPos;
      // The signed exponent must lie in -79..75; values outside raise EcSizeExponentiation
      // carrying the whole buffer as text.
      if( exponent > 75
          || exponent < -79) {
        String str = new String( val);
        throw new EcSizeExponentiation( "Exponent out of range " + str);
      }
    }

    // No point: every remaining byte counts as a digit, and fewer than 19 digits are read into the
    // long by parseLong.
    if( pointPos == -1) {
      sigDigits = sigDigits + length;
      if( sigDigits < 19) {
        this.longValPrivate = parseLong( val, offset, length);
      }
      else {
        this.intVal = new BigInteger(this.cachedString= StringOf( val, offset, length));
      }
    }
    else if( pointPos == length - 1) {
      sigDigits = sigDigits + (length - 1);
      if( sigDigits < 19) {
        this.longValPrivate = parseLong( val, offset, length-1);
      }
      else {
        this.intVal = new BigInteger(this.cachedString= StringOf( val, offset, length -1));
      }
    }
    else if( pointPos == length - 1) {
      if( length == 1 && val[offset + 0] == '.') {
        cachedString = "0";
      }
      else {
        sigDigits = sigDigits + (length - 1);
        if( sigDigits < 19) {
          this.longValPrivate = parseLong( val, offset, length-1);
        }
        else {
          this.intVal = new BigInteger(this.cachedString= StringOf( val, offset, length -1));
        }
      }
    }
    else {
      // A point inside the text: the digit count excludes the point.
      sigDigits = sigDigits + (length- 1);
      // A leading point, as in ".25", gives place 2 and parses the digits after it.
      if( pointPos == 0) {
        this.place = length - 1;
        if( sigDigits < 19) {
          this.longValPrivate = parseLong(val, offset + 1, length-1);
        }
        else {
          this.intVal = new BigInteger(StringOf( val, offset + 1, length -1));
        }
      }
      else if( sigDigits < 19) {
        this.place = (length - (pointPos+1));
        this.longValPrivate = parseDotLong(val, offset, length);
      }
      else {
        // For 19 or more digits the integer part is scaled by 10^place and the fraction added, so
        // integer part 12 and fraction 345 would give 12 × 1000 + 345 = 12345 at place 3.
        this.cachedString = StringOf( val, offset, length);
        String fracString = this.cachedString.substring( pointPos+1);
        this.place = fracString.length();
        BigInteger fraction = new BigInteger(fracString);

        this.intVal = powerten( new BigInteger( this.cachedString.substring( 0, pointPos)),
                place)
            .add( fraction);
      }
    }

    // The sign is applied after parsing because the leading scan moved offset past any leading
    // '-', leaving unsigned digits for the parsers.
    if( negate) {
      if( this.intVal == null) {
        this.longValPrivate *= -1;
      }
      else {
        this.intVal = this.intVal.negate();
      }
    }

    // A positive exponent: scaleUp multiplies by 10^exponent and raises place, and the subtraction
    // restores place, so the number itself grows. For "1.5E3" the mantissa 15 at place 1 becomes
    // 15000 at place 1, that is 1500.0.
    if( exponent > 0) {
      scaleUp( exponent);
      place = place - exponent;
    }
    else if( exponent < 0) {
      // A negative exponent only adds places: "15E-2" keeps unscaled 15 and gets place 2, that is
      // 0.15.
      place = place + (-exponent);
      sigDigits = sigDigits + (-exponent);
    }
    // Branches above may have stored parsing text in cachedString; it is cleared so toString
    // renders the final value.
    this.cachedString = null;

    // restore the over-punched sign character in the caller's buffer
    if( replaceSign >= 0) {
      val[replaceSign] = (byte)((val[replaceSign] - '0') + 'p');
    }
  }

  /**
   * re/make a bignum from a character array
   * @param val
   * @param length
   */
  @Override
  public void make( char [] val, int length)
  {
    // Every field is cleared before convert because convert adds to sigDigits and only writes the
    // fields its branch needs; a leftover intVal, place or cached text would otherwise mix with
    // the new value.
    this.intVal = null;
    this.place = 0;
    this.longValPrivate = 0;
    this.cachedString = null;
    this.sigDigits = 0;
    byte [] b = new byte [ length];
    for( int i = 0; i < length; i++) {
      b[i] = (byte)val[i];
    }
    convert( b, 0, length);
  }

  /**
   * re/make a bignum from a character array
   * @param val
   * @param offset
   * @param length
   */
  @Override
  public void make( char [] val, int offset, int length)
  {
    // Copies length chars starting at offset, narrowing each to a byte, after the same reset.
    this.intVal = null;
    this.place = 0;
    this.longValPrivate = 0;
    this.cachedString = null;
    this.sigDigits = 0;
    byte [] b = new byte [ length];
    for( int i = 0; i < length; i++) {
      b[i] = (byte)val[offset + i];
    }
    convert( b, 0, length);
  }

  /**
   * re/make a bignum from a byte array
   * @param val
   * @param offset
   * @param length
   */
  @Override
  public void make( byte [] val, int offset, int length)
  {
    this.intVal = null;
    this.place = 0;
    this.longValPrivate = 0;
    this.cachedString = null;
    this.sigDigits = 0;
    convert( val, offset,  length);
  }

  /**
   * Maps each byte to the char with the same unsigned value; the & 0xff keeps a byte of 0x80 or
   * above from sign-extending into a char near 0xFFFF.
   */
  static private String StringOf( byte [] source, int offset, int length) {
      char [] dest = new char[length];
      for( int i = 0; i < length; i++) {
        dest[i] = (char)(source[offset++] & 0xff);
      }
      return new String(dest);
  }

  /**
   * re/make a bignum from a byte array
   * @param val
   * @param length
   */
  @Override
  public void make( byte [] val, int length)
  {
    this.intVal = null;
    this.place = 0;
    this.longValPrivate = 0;
    this.cachedString = null;
    this.sigDigits = 0;
    convert( val, 0, length);
  }

  /**
   * re/make a bignum from a string decimal fraction
   * @param val
   */
  @Override
  final public void make( String val)
  {
    this.intVal = null;
    this.place = 0;
    this.longValPrivate = 0;
    this.cachedString = null;
    this.sigDigits = 0;
    int length = val.length();
    byte [] b = new byte [ length];
    for( int i = 0; i < length; i++) {
      b[i] = (byte)val.charAt(i);
    }
    convert( b, 0, length);
  }

  /**
   * Re/make a bignum from an external data format that may have whitespace and/or a minus sign -- before and/or after numeric part.
   * <p>
   * When the decimal point is not '.', the roles of '.' and ',' are swapped first.
   */
  @Override
  final public void make( String text, char decimalPoint)
  {
    // With another decimal point, '.' and ',' swap roles through a '^' placeholder, so "1.234,5"
    // with ',' becomes "1,234.5"; from here '.' is the only point.
    if( decimalPoint != '.') {
      text = text.replace('.', '^');
      text = text.replace(',', '.');
      text = text.replace('^', ',');
    }

    decimalPoint = '.';

    int start = 0;
    int finish = text.length() -1;
    char c = 0;

    boolean signFound = false;
    boolean negative = false;
    while( start <= finish) {
      c = text.charAt(start);
      switch( c) {
      case ' ':
      case '0':
        start++;
        continue;
      case '+':
        signFound = true;
        start++;
        for( ; start <= finish && text.charAt(start) == '0'; start++)
        { }
        break;
      case '-':
        signFound = true;
        negative = true;
        start++;
        for( ; start <= finish && text.charAt(start) == '0'; start++)
        { }
        break;
      case 'C' :
      case 'c' :
        if( start +1 < finish) {
          c = text.charAt(start+ 1);
          if( c == 'R' || c == 'r')
          {
            signFound = true;
            negative = true;
            start += 2;
            for( ; start <= finish && text.charAt(start) == '0'; start++) {
            }
          }
        }
        break;
      case 'D' :
      case 'd' :
        if( start +1 < finish) {
          c = text.charAt(start+ 1);
          if( c == 'B' || c == 'b')
          {
            signFound = true;
            negative = true;
            start += 2;
            for( ; start <= finish && text.charAt(start) == '0'; start++) {
            }
          }
        }
        break;
      default:
        break;
      }
      break;
    }

    if( !signFound) {
      while( finish > start) {
        c = text.charAt(finish);
        switch( c) {
        case ' ':
          finish--;
          continue;
        case '+':
          signFound = true;
          finish --;
          break;
        case '-':
          signFound = true;
          negative = true;
          finish --;
          break;
        case 'B' :
        case 'b' :
          if( finish -1 > start) {
            c = text.charAt(finish-1);
            if( c == 'D' || c == 'd')
            {
              signFound = true;
              negative = true;
              finish -= 2;
            }
          }
          break;
        case 'R' :
        case 'r' :
          if( finish -1 > start) {
            c = text.charAt(finish-1);
            if( c == 'C' || c == 'c')
            {
              signFound = true;
              negative = true;
              finish -= 2;
            }
          }
          break;
        default:
          break;
        }
        break;
      }
    }

    // finish becomes exclusive, and the buffer leaves room for a '-' prefix.
    finish++;
    byte [] val = new byte [finish - start + ((negative) ? 1:0)];

    int length = 0;
    if( negative) {
      val[length++] = '-';
    }

    boolean canAcceptDecimalPoint = true;
    for( ;start < finish; start++) {
      c = text.charAt(start);
      switch( c) {
      // Unlike the (String, char) constructor, only digits and the first point are copied, so
      // grouping commas, inner signs and exponent letters are dropped: "1,234.5" reaches convert
      // as "1234.5".
      case '0' : val[length++] = (byte)c; break;
      case '1' : val[length++] = (byte)c; break;
      case '2' : val[length++] = (byte)c; break;
      case '3' : val[length++] = (byte)c; break;
      case '4' : val[length++] = (byte)c; break;
      case '5' : val[length++] = (byte)c; break;
      case '6' : val[length++] = (byte)c; break;
      case '7' : val[length++] = (byte)c; break;
      case '8' : val[length++] = (byte)c; break;
      case '9' : val[length++] = (byte)c; break;
      default:
        if( canAcceptDecimalPoint) {
          if( c == decimalPoint || c == '.') {
            val[length++] = (byte)c;
            canAcceptDecimalPoint = false;
          }
        }
      }
    }
    // The fields are cleared here, after the scan, because convert accumulates into sigDigits.
    this.intVal = null;
    this.place = 0;
    this.longValPrivate = 0;
    this.cachedString = null;
    this.sigDigits = 0;
    convert( val, 0, length);
  }

  /**
   * Multiplies the unscaled value by ten to the given power and raises the place to match.
   * @param places
   */
  @Override
  public void scaleUp(int places) {
    // The long path needs places > 0 and sigDigits + places of at most 18, so the product still
    // fits: 5 digits scaled by 3 gives 8 digits. Otherwise the value is multiplied as a
    // BigInteger, recounted, and moved back to the long if it has under 19 digits. A negative
    // places reaches BigInteger.pow, which throws ArithmeticException.
    if( places > 0 && sigDigits < 19 - places) {
      longValPrivate *= LTEN[places];
    }
    else {
      if( intVal == null) {
        intVal = BigInteger.valueOf( longValPrivate);
        longValPrivate = 0;
      }
      intVal = intVal.multiply(BITEN.pow(places));
      sigDigits = determinePlace( intVal);
      if( sigDigits < 19) {
        longValPrivate = intVal.longValue();
        intVal = null;
      }
    }
    // Raising place by the same count keeps the number itself unchanged: 1.5 (15 at place 1)
    // scaled up by 2 is 1500 at place 3, still 1.500.
    place += places;
    cachedString = null;
  }

  /**
   * Counts the digits of the value, ignoring the sign.
   * @param intVal
   */
  private int determinePlace( BigInteger intVal)
  {
    // Counts characters of the decimal text and drops one for a minus sign, so a zero BigInteger
    // counts as 1 digit, unlike determinePlace(long), which returns 0 for zero.
    String str = intVal.toString();

    int sig = str.length();
    if( str.charAt( 0) == '-')
      sig--;
    return sig;
  }

  /**
   * Create bignum from a double.  The constructor creates a bignum representing exactly
   * the double.
   *
   * @param val
   */
  public BignumCustom( double val) {
    // Decodes the IEEE 754 bits: the 11-bit exponent field, and a 52-bit fraction that gains the
    // implicit leading bit 2^52 for normal numbers or is doubled for subnormal ones, so the value
    // is mantissa × 2^(exponent − 1075).
    long valBits = Double.doubleToLongBits( val);

    int exponent = (int)(valBits >> 52 & 0x7ffL);
        long mantissa = exponent == 0 ? (valBits & 0xfffffffffffffL) << 1 :
                            (valBits & 0xfffffffffffffL) | 0x10000000000000L;
        // Both +0.0 and -0.0 have a zero mantissa and give zero.
        if (mantissa == 0) {
          longValPrivate = 0;
          sigDigits = 0;
          return;
        }

        int sign = ((valBits >> 63) == 0 ? 1 : -1);
        exponent -= 1075;
        // Trailing zero bits are moved into the exponent so the mantissa is odd, keeping the
        // decimal expansion as short as possible; 0.5 has exponent field 1022 and mantissa 2^52,
        // which reduces to mantissa 1 and exponent -1.
        while ((mantissa & 1) == 0) { //  i.e., Even
          mantissa >>= 1;
          exponent++;
        }

        intVal = BigInteger.valueOf( sign * mantissa);

        // mantissa × 2^-e equals mantissa × 5^e / 10^e, so a negative exponent becomes a
        // multiplication by 5^e with place e: 0.5 gives 1 × 5 = 5 at place 1. A positive exponent
        // multiplies by 2^e and keeps place 0.
        if( exponent < 0) {
          intVal = intVal.multiply(BIFIVE.pow(-exponent));
          place = -exponent;
        }
        else if( exponent > 0) {
          intVal = intVal.multiply(BITWO.pow(exponent));
        }

        this.sigDigits = this.determinePlace( intVal);

        // Values with under 19 digits move to the long; longer exact expansions stay in intVal.
        if( this.sigDigits < 19) {
          this.longValPrivate = this.intVal.longValue();
          this.intVal = null;
          this.cachedString = null;
        }
  }

  /**
   * Register a double into the bignum.  The bignum represents exactly
   * the double.
   *
   * @param val
   */
  @Override
  public final void make( double val) {
    // Same decoding as the double constructor; place, the long and the cache are reset first
    // because only some branches below write them.
    this.place = 0;
    this.longValPrivate = 0;
    cachedString = null;
    long valBits = Double.doubleToLongBits( val);

    int exponent = (int)(valBits >> 52 & 0x7ffL);
        long mantissa = (exponent == 0) ? (valBits & 0xfffffffffffffL) << 1 :
                            (valBits & 0xfffffffffffffL) | 0x10000000000000L;


        if (mantissa == 0) {
          intVal = null;
          sigDigits = 0;
          return;
        }

        int sign = (valBits >> 63) == 0 ? 1 : -1;
        exponent -= 1075;
        while ((mantissa & 1) == 0) {
          mantissa >>= 1;
          exponent++;
        }

        intVal = BigInteger.valueOf( sign * mantissa);

      if( exponent < 0) {
        intVal = intVal.multiply(BIFIVE.pow(-exponent));
          place = -exponent;
        }
        else if( exponent > 0) {
          intVal = intVal.multiply(BITWO.pow(exponent));
        }

        this.sigDigits = this.determinePlace( intVal);

        if( this.sigDigits < 19) {
          this.longValPrivate = this.intVal.longValue();
          this.intVal = null;
          this.cachedString = null;
        }
  }

  /**
   * create a bignum from the integer parameter
   * @param val
   */
  public BignumCustom( BigInteger val)
  {
    // A null argument is read as zero.
    if( val == null) {
      val = BIZERO;
    }
    this.intVal = val;

    this.sigDigits = this.determinePlace( intVal);

    // Values with under 19 digits move into the long and intVal is set back to null.
    if( this.sigDigits < 19) {
      this.longValPrivate = this.intVal.longValue();
      this.intVal = null;
      this.cachedString = null;
    }
  }

  /**
   * re/make a bignum from a integer parameter
   * @param val
   */
  public final void make( BigInteger val)
  {
    if( val == null) {
      val = BIZERO;
    }
    this.place = 0;
    this.longValPrivate = 0L;
    this.cachedString = null;

    this.intVal = val;
    this.sigDigits = this.determinePlace( intVal);

    if( this.sigDigits < 19) {
      this.longValPrivate = this.intVal.longValue();
      this.intVal = null;
      this.cachedString = null;
    }
  }


  /**
   * create a bignum from the unscaled integer parameter and its place
   * @param val
   * @param place
   */
  public BignumCustom( BigInteger val, int place)
  {
    if( val == null) {
      val = BIZERO;
    }
    // This shortcut compares references, so it catches the BIZERO instance substituted for null; a
    // zero BigInteger that is a different object takes the general path and ends as long 0 with
    // sigDigits 1.
    if( val == BIZERO)
    {
      this.longValPrivate = 0L;
      place = 0;
      this.sigDigits = 0;
      this.intVal = null;
      return;
    }

    this.intVal = val;
    this.place = place;
    this.sigDigits = this.determinePlace( intVal);

    if( this.sigDigits < 19) {
      this.longValPrivate = this.intVal.longValue();
      this.intVal = null;
      this.cachedString = null;
    }
  }

  /**
   * re/make a bignum from the unscaled integer parameter and its place
   * @param val
   * @param place
   */
  public final void make( BigInteger val, int place)
  {
    if( val == null) {
      val = BIZERO;
    }
    // Same reference test as the constructor; here the fields are reset explicitly because this
    // instance may hold an earlier value.
    if( val == BIZERO)
    {
      this.longValPrivate = 0L;
      this.place = 0;
      this.cachedString = null;
      this.sigDigits = 0;
      this.intVal = null;
      return;
    }

    this.longValPrivate = 0L;
    this.cachedString = null;

    this.intVal = val;
    this.place = place;
    this.sigDigits = this.determinePlace( intVal);

    if( this.sigDigits < 19) {
      this.longValPrivate = this.intVal.longValue();
      this.intVal = null;
      this.cachedString = null;
    }
  }
  /**
   * Create a bignum that represents an integer internally.
   * @param val
   */
  public BignumCustom( long val)
  {
    // determinePlace(long) also zeroes place when val is zero, which here matches the default.
    longValPrivate = val;
    sigDigits = determinePlace( val);
  }

  /**
   * Set a bignum that represents an integer internally.
   * @param val
   */
  @Override
  public final void make( long val)
  {
    this.intVal = null;
    this.cachedString = null;
    this.place = 0;

    longValPrivate = val;
    sigDigits = determinePlace( val);
  }

  /**
   * Create a bignum that represents an integer internally.
   * @param val
   * @param newPlace
   */
  public BignumCustom( long val, int newPlace)
  {
    longValPrivate = val;
    this.place = newPlace;
    // The digit count is taken after place is set, and determinePlace resets place to 0 when val
    // is zero, so a zero built here always has place 0.
    sigDigits = determinePlace( val);
  }

  /**
   * re/make a bignum that represents an integer internally.
   * @param val
   * @param newPlace
   */
  @Override
  public final void make( long val, int newPlace)
  {
    this.intVal = null;
    this.cachedString = null;
    this.place = newPlace;

    longValPrivate = val;
    // As in the constructor, a zero val ends with place 0 whatever newPlace was, since
    // determinePlace runs after the assignment.
    sigDigits = determinePlace( val);
  }

  /**
   * Create a bignum that represents an integer internally.
   * @param val
   * @param newPlace
   * @param newSigDigits
   */
  public BignumCustom( long val, int newPlace, int newSigDigits)
  {
    // newSigDigits is stored without recounting; it chooses the representation, so the caller
    // passes the digit count of val, which must be under 19 for the long to be read.
    this.longValPrivate = val;
    this.place = newPlace;
    this.sigDigits = newSigDigits;
  }

  /**
   * re/make a bignum that represents an integer internally.
   * @param val
   * @param newPlace
   * @param newSigDigits
   */
  @Override
  public final void make( long val, int newPlace, int newSigDigits)
  {
    this.intVal = null;
    this.cachedString = null;
    this.place = newPlace;

    this.longValPrivate = val;
    this.sigDigits = newSigDigits;
  }


  /**
   * Creates a zero bignum.
   */
  public BignumCustom() {
    // All numeric fields keep their zero defaults; only the cached text is set.
    cachedString = "0";
  }

  /**
   * create a bignum that represents an integer internally.
   * @param val
   */
  public BignumCustom( int val)
  {
    longValPrivate = val;
    sigDigits = determinePlace( longValPrivate);
  }

  /**
   * re/make a bignum that represents an integer internally.
   * @param val
   */
  @Override
  public final void make( int val)
  {
    this.intVal = null;
    this.cachedString = null;
    this.place = 0;

    longValPrivate = val;
    sigDigits = determinePlace( longValPrivate);
  }

  /**
   * create a bignum that represents an integer internally.
   * @param val
   * @param newPlace
   */
  public BignumCustom( int val, int newPlace)
  {
    longValPrivate = val;
    place = newPlace;
    sigDigits = determinePlace( longValPrivate);
  }

  /**
   * re/make a bignum that represents an integer internally.
   * @param val
   * @param newPlace
   */
  @Override
  public final void make( int val, int newPlace)
  {
    this.intVal = null;
    this.cachedString = null;
    this.place = newPlace;

    longValPrivate = val;
    sigDigits = determinePlace( longValPrivate);
  }

  static public Bignum valueOf( long val, int place)
  {
    // Both valueOf forms go through the BigInteger constructors, so the representation is chosen
    // by digit count.
    return new BignumCustom( BigInteger.valueOf( val), place);
  }

  static public Bignum valueOf(long val)
  {
    return new BignumCustom( BigInteger.valueOf( val));
  }

  @Override
  final public Bignum add( Bignum val)
  {
      // deltaPlace is the absolute difference in places. The long path requires both digit counts
      // plus deltaPlace to stay under 19, which bounds the aligned operands and their sum within a
      // long, and deltaPlace under 19 for LTEN.
      int deltaPlace = (place > val.getPlace()) ? place - val.getPlace() : val.getPlace() - place;
      if( sigDigits + val.getSigDigits() + deltaPlace < 19 && deltaPlace < 19){
      // do with longs
      if( place == val.getPlace()) {
        return new BignumCustom(getLongValue() + val.getLongValue(), place);
      }
      else if( place < val.getPlace()) {
        // The operand with fewer places is scaled up by 10^deltaPlace and the result takes the
        // larger place: 12.5 (125 at place 1) plus 3.25 (325 at place 2) gives 325 + 1250 = 1575
        // at place 2, that is 15.75.
        return new BignumCustom(val.getLongValue() + powerten( getLongValue(), deltaPlace), val.getPlace());
      }
      else {
        return new BignumCustom(longValPrivate + powerten( val.getLongValue(), deltaPlace), place);
      }
    }

    // For BigInteger arithmetic each long-held operand gets its intVal built from its long; this
    // also stores into the argument through fromBigIntegerValue, while sigDigits on both sides
    // stays as it was.
    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);

    if( val.bigIntegerValue() == null)
      val.fromBigIntegerValue( BigInteger.valueOf(val.getLongValue()));

    if( place == val.getPlace()) {
      // The result goes through the BigInteger constructor, which moves it back to a long when it
      // has under 19 digits.
      return new BignumCustom (bigIntegerValue().add( val.bigIntegerValue()), place);
    }
    else if( place < val.getPlace()) {
      return new BignumCustom( powerten( bigIntegerValue(), deltaPlace).add( val.bigIntegerValue()), val.getPlace());
    }
    else {
      return new BignumCustom( intVal.add( powerten( val.bigIntegerValue(), deltaPlace)), place);
    }
  }

  @Override
  final public Bignum add( long valLong)
  {
      // The long path needs this value under 18 digits. At place 0 the long is added directly; at
      // a negative place this value is scaled by 10^-place and the result has place 0; at a
      // positive place valLong is scaled by 10^place, so 1.25 (125 at place 2) plus 3 is 125 + 300
      // = 425 at place 2, that is 4.25.
      if( sigDigits < 18){
        // do with longs
        if( place == 0) {
          return new BignumCustom(getLongValue() + valLong);
        }
        else if( place < 0) {
          return new BignumCustom(valLong + powerten( getLongValue(), -place));
        }
        else {
          return new BignumCustom(longValPrivate + powerten( valLong, place), place);
        }
      }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);

    BigInteger valBig = BigInteger.valueOf( valLong);

    if( place == 0) {
      return new BignumCustom (bigIntegerValue().add( valBig));
    }
    else if( place < 0) {
      return new BignumCustom( powerten( bigIntegerValue(), -place).add( valBig));
    }
    else {
      return new BignumCustom( bigIntegerValue().add( powerten( valBig, place)), place);
    }
  }

  @Override
  final public void adding( Bignum val)
  {
      // Same alignment and limits as add(Bignum); the result replaces this value through make,
      // which also clears intVal and the cached text.
      int deltaPlace = (place > val.getPlace()) ? place - val.getPlace() : val.getPlace() - place;
      if( sigDigits + val.getSigDigits() + deltaPlace < 19 && deltaPlace < 19){
      // do with longs
      if( place == val.getPlace())
        make(longValPrivate + val.getLongValue(), place);
      else if( place < val.getPlace())
        make(val.getLongValue() + powerten( longValPrivate, deltaPlace), val.getPlace());
      else
        make(longValPrivate + powerten( val.getLongValue(), deltaPlace), place);
      return;
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);
    if( val.bigIntegerValue() == null)
      val.fromBigIntegerValue( BigInteger.valueOf(val.getLongValue()));

    if( place == val.getPlace())
      make (intVal.add( val.bigIntegerValue()), place);
    else if( place < val.getPlace())
      make( powerten( intVal, deltaPlace).add( val.bigIntegerValue()), val.getPlace());
    else
      make( intVal.add( powerten( val.bigIntegerValue(), deltaPlace)), place);
  }

  @Override
  final public void adding( long ival)
  {
      // Same cases as add(long), written into this instance through make.
      if( sigDigits < 18){
    // do with longs
        if( place == 0) {
      make(getLongValue() + ival);
    }
        else if( place < 0) {
          make(ival + powerten( getLongValue(), 0 - place));
    }
    else
      make(longValPrivate + powerten( ival, place - 0), place);
      return;
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);
    BigInteger ivalBig = BigInteger.valueOf( ival);

    if( place == 0) {
      make (intVal.add( ivalBig));
    }
    else if( place < 0) {
      make( powerten( intVal, 0 - place).add( ivalBig));
    }
    else
      make( intVal.add( powerten( ivalBig, place)), place);
  }

  @Override
  final public Bignum subtract( Bignum val)
  {
      // The operand with fewer places is scaled before subtracting: 1.5 (15 at place 1) minus 0.25
      // (25 at place 2) is 150 − 25 = 125 at place 2, that is 1.25.
      int deltaPlace = (place > val.getPlace()) ? place - val.getPlace() : val.getPlace() - place;
      if( sigDigits + val.getSigDigits() + deltaPlace < 19 && deltaPlace < 19){
      // do with longs
      if( place == val.getPlace())
        return new BignumCustom(longValPrivate - val.getLongValue(), place);
      else if( place < val.getPlace())
        return new BignumCustom(powerten( longValPrivate, deltaPlace) - val.getLongValue(), val.getPlace());
      else
        return new BignumCustom(longValPrivate - powerten( val.getLongValue(), deltaPlace), place);
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);
    if( val.bigIntegerValue() == null)
      val.fromBigIntegerValue( BigInteger.valueOf(val.getLongValue()));

    if( place == val.getPlace())
      return new BignumCustom( intVal.subtract( val.bigIntegerValue()), place);
    else if( place < val.getPlace())
      return new BignumCustom( powerten( intVal, deltaPlace).subtract( val.bigIntegerValue()), val.getPlace());
    else
      return new BignumCustom( intVal.subtract( powerten( val.bigIntegerValue(), deltaPlace)), place);
  }

  @Override
  final public void subtracting( Bignum val)
  {
      // Same alignment as subtract(Bignum), with the difference written into this instance.
      int deltaPlace = (place > val.getPlace()) ? place - val.getPlace() : val.getPlace() - place;
      if( sigDigits + val.getSigDigits() + deltaPlace < 19 && deltaPlace < 19){
    // do with longs
        if( place == val.getPlace())
      make(longValPrivate - val.getLongValue(), place);
        else if( place < val.getPlace())
          make(powerten( longValPrivate, deltaPlace) - val.getLongValue(), val.getPlace());
    else
      make(longValPrivate - powerten( val.getLongValue(), deltaPlace), place);
      return;
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);
    if( val.bigIntegerValue() == null)
      val.fromBigIntegerValue( BigInteger.valueOf(val.getLongValue()));

    if( place == val.getPlace())
      make( intVal.subtract( val.bigIntegerValue()), place);
    else if( place < val.getPlace())
      make( powerten( intVal, deltaPlace).subtract( val.bigIntegerValue()), val.getPlace());
    else
      make( intVal.subtract( powerten( val.bigIntegerValue(), deltaPlace)), place);
  }

  @Override
  final public Bignum multiply( Bignum val)
  {
      // A product has at most as many digits as the two counts together, so under 18 it fits a
      // long; places add, so 1.5 × 2.25 is 15 × 225 = 3375 at place 3, that is 3.375.
      if( sigDigits + val.getSigDigits() < 18){
      return new BignumCustom(longValPrivate * val.getLongValue(), place + val.getPlace());
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);
    if( val.bigIntegerValue() == null)
      val.fromBigIntegerValue( BigInteger.valueOf(val.getLongValue()));

    return new BignumCustom( intVal.multiply( val.bigIntegerValue()), place + val.getPlace());
  }

  @Override
  final public void multiplying( Bignum val)
  {
      if( sigDigits + val.getSigDigits() < 18){
      make(longValPrivate * val.getLongValue(), place + val.getPlace());
      return;
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);
    if( val.bigIntegerValue() == null)
      val.fromBigIntegerValue( BigInteger.valueOf(val.getLongValue()));

    make(intVal.multiply(val.bigIntegerValue()), place + val.getPlace());
  }

  @Override
  final public Bignum multiply( long val)
  {
    // The long factor's digit count comes from determinePlace(long); place is unchanged since the
    // factor is an integer.
    int valSigDigits = determinePlace( val);
    if( sigDigits + valSigDigits < 18){
      return new BignumCustom(longValPrivate * val, place);
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);

    return new BignumCustom( intVal.multiply( BigInteger.valueOf( val)), place);
  }

  @Override
  final public void multiplying( long val)
  {
    int valSigDigits = determinePlace( val);
    if( sigDigits + valSigDigits < 18){
      make(longValPrivate * val, place);
      return;
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);

    make(intVal.multiply(BigInteger.valueOf( val)), place);
  }

  /**
   * Removes trailing zeros from the long value, lowering the place to match.
   */
  @Override
  public Bignum trimToSize()
  {
    // Only long values are trimmed; a BigInteger value is returned untouched.
    if( this.sigDigits > 18) {
      return this;
    }
    // Zero gets place 0 and no digits.
    if( this.longValPrivate == 0l) {
      this.sigDigits = 0;
      this.place = 0;
      return this;
    }

    // Trailing zeros are removed four, then two, then one at a time, each step only while place
    // stays at least 0 afterwards, so integer digits are never dropped: 1234500 at place 5 loses
    // two zeros and becomes 12345 at place 3, that is 12.345.
    while( this.longValPrivate % 10000l == 0l && this.place > 4) {
      this.longValPrivate = this.longValPrivate / 10000l;
      this.sigDigits = this.sigDigits - 4;
      this.place = this.place - 4;
    }

    while( this.longValPrivate % 100l == 0l && this.place > 2) {
      this.longValPrivate = this.longValPrivate / 100l;
      this.sigDigits = this.sigDigits - 2;
      this.place =  this.place - 2;
    }

    while( this.longValPrivate % 10l == 0l && this.place > 0) {
      this.longValPrivate = this.longValPrivate / 10l;
      this.sigDigits = this.sigDigits - 1;
      this.place =  this.place - 1;
    }
    return this;
  }

  @Override
  final public Bignum divide( Bignum val)
  {
     // maxDigits is the larger digit count of the two operands and helps select between long and
     // BigInteger division below.
     int maxDigits;
     if( this.sigDigits > val.getSigDigits()) {
       maxDigits = this.sigDigits;
     }
     else {
       maxDigits = val.getSigDigits();
     }

     // quotientPlace is the number of decimals given to the quotient: enough to fill 18 digits
     // from this value's count, raised to this value's place if that is larger, otherwise to the
     // divisor's place if that is larger, and never below 5.
     int quotientPlace = 18 - this.sigDigits + this.place - val.getPlace();
      if( this.place > quotientPlace) {
        quotientPlace = this.place;
      }
      else if( val.getPlace() > quotientPlace) {
        quotientPlace = val.getPlace();
      }
      if( quotientPlace < 5) {
        quotientPlace = 5;
      }
      // Since (a / 10^pa) / (b / 10^pb) = (a / b) × 10^(pb − pa), multiplying the dividend's
      // unscaled value by 10^placeAdjust before integer division gives a quotient with
      // quotientPlace decimals; a negative adjustment is clamped to 0. For 1 / 3 at place 0,
      // quotientPlace and placeAdjust are 17, so 10^17 / 3 = 33333333333333333 at place 17.
      int placeAdjust = quotientPlace + val.getPlace() - place;
      if( placeAdjust < 0) {
        placeAdjust = 0;
      }

      Bignum quotient;

      // Integer division truncates toward zero in every branch, and a zero divisor throws
      // ArithmeticException. The long branch runs when neither side holds an intVal, both counts
      // are under 19 and the scaled dividend stays under 19 digits; the other branches build
      // BigIntegers from whichever side is held as a long.
      if( this.intVal == null) {
        if( val.bigIntegerValue() == null) {
        if( maxDigits < 19){
            if( placeAdjust + sigDigits < 19) {
              quotient = new BignumCustom (longValPrivate * LTEN[placeAdjust] / val.getLongValue(), quotientPlace);
      }
            else {
              quotient = new BignumCustom( BigInteger.valueOf(longValPrivate)
                  .multiply(BITEN.pow(placeAdjust))
                  .divide( BigInteger.valueOf( val.getLongValue())), quotientPlace);
      }
        }
        else {
            BigInteger dividend = BigInteger.valueOf( longValPrivate);
            if( placeAdjust < 19) {
              dividend = dividend.multiply( POWERTEN[placeAdjust]);
        }
        else
              dividend = dividend.multiply(BITEN.pow(placeAdjust));
            BigInteger divisor = BigInteger.valueOf( val.getLongValue());
            quotient = new BignumCustom( dividend.divide( divisor), quotientPlace);
      }
    }
    else {
          BigInteger dividend = BigInteger.valueOf(longValPrivate)
                .multiply(BITEN.pow(placeAdjust));
            quotient = new BignumCustom( dividend.divide( val.bigIntegerValue()), quotientPlace);
      }
    }
      else {
        if( val.bigIntegerValue() == null) {
          BigInteger divisor = BigInteger.valueOf( val.getLongValue());
          quotient = new BignumCustom( intVal.multiply( BITEN.pow( placeAdjust)).divide( divisor), quotientPlace);
    }
        else
          quotient = new BignumCustom( intVal.multiply( BITEN.pow( placeAdjust)).divide( val.bigIntegerValue()), quotientPlace);
      }
      // Trailing zeros from the fixed scale are trimmed: 10 / 4 yields 25000000000000000 at place
      // 16, which trims to 25 at place 1, that is 2.5.
      quotient.trimToSize();
      return quotient;
    }

  @Override
  final public void dividing( Bignum val)
  {
    // The quotient is computed as a new instance and then copied into this one.
    make( divide( val));
  }

  /**
   * Compare number against another number
   * <p>
   * When the places differ, an aligned copy of one of the numbers is compared.
   */
  @Override
  final public int compareTo(Bignum val)
  {
    // Equal places with both values held as longs compare the longs directly.
    if( place == val.getPlace()) {
          if( sigDigits < 19 && val.getSigDigits() < 19) {
            if( getLongValue() < val.getLongValue()) {
              return -1;
      }
            if( getLongValue() > val.getLongValue()) {
        return 1;
      }
            return 0;
          }
    }

    // Otherwise, when both values still fit a long after scaling by deltaPlace, signs are compared
    // first and only same-signed values are aligned: 1.5 against 1.25 scales 15 to 150 at place 2
    // and finds 150 > 125, so 1 is returned.
    int deltaPlace = (place > val.getPlace()) ? place - val.getPlace() : val.getPlace() - place;
    if( sigDigits + deltaPlace < 19 && val.getSigDigits() + deltaPlace < 19){
      // do with longs

      int sigDiff = this.signum() - val.signum();
      if (sigDiff != 0)
        return sigDiff > 0 ? 1 : -1;

      if( place < val.getPlace()) {
        Bignum copy = new BignumCustom( powerten( getLongValue(), deltaPlace), val.getPlace());
        if( copy.getLongValue() < val.getLongValue())
          return -1;
        if( copy.getLongValue() > val.getLongValue())
          return 1;
    }
      else {
        val = new BignumCustom( powerten( val.getLongValue(), deltaPlace), place);
        if( getLongValue() < val.getLongValue())
          return -1;
        if( getLongValue() > val.getLongValue())
          return 1;
      }
      return 0;
  }

    // The BigInteger comparison fills intVal on both operands from their longs, as the arithmetic
    // does, and returns early when the signs differ.
    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);
    if( val.bigIntegerValue() == null)
      val.fromBigIntegerValue( BigInteger.valueOf(val.getLongValue()));

    int sigDiff = this.signum() - val.signum();
    if (sigDiff != 0)
      return sigDiff > 0 ? 1 : -1;

    Bignum left = this;
    Bignum right = val;
    // The side with fewer places is scaled by 10^deltaPlace; the new instance may move itself back
    // to a long, so its intVal is refilled before the BigIntegers are compared.
    if( left.getPlace() < right.getPlace()) {
      left = new BignumCustom( powerten( left.bigIntegerValue(), deltaPlace), right.getPlace());
      if( left.bigIntegerValue() == null)
        left.fromBigIntegerValue( BigInteger.valueOf(left.getLongValue()));
    }
    else if( left.getPlace() > right.getPlace()) {
      right = new BignumCustom( powerten( right.bigIntegerValue(), deltaPlace), place);
      if( right.bigIntegerValue() == null)
        right.fromBigIntegerValue( BigInteger.valueOf(right.getLongValue()));

    }
    return left.bigIntegerValue().compareTo( right.bigIntegerValue());
  }

  /**
   * Returns a copy with the decimal point moved n places to the left.
   */
  @Override
  final public Bignum movePointLeft( int n)
  {
    // Moving left raises place and keeps the unscaled value: 123.45 (12345 at place 2) moved left
    // by 2 is 12345 at place 4, that is 1.2345. A negative n is handed to movePointRight, and n of
    // 0 returns a copy.
    if( sigDigits < 19){
      if( n == 0)
        return new BignumCustom( this);
      else
        return (n > 0) ? new BignumCustom( longValPrivate, place + n) : movePointRight( -n);
    }

    return (n >= 0) ? new BignumCustom( intVal, place + n) : movePointRight( -n);
  }

  @Override
  final public void movingPointLeft( int n)
  {
    if( sigDigits < 19){
      if( n == 0)
        return;
      else if( n > 0)
        make(longValPrivate, place + n);
      else
        movingPointRight( -n);
      return;
    }

    if( n >= 0)
      make( intVal, place + n);
    else
      movingPointRight( -n);
  }

  @Override
  final public Bignum movePointRight( int n) {
    // When place covers n, place is lowered; otherwise place goes to 0 and the remaining n − place
    // places become a multiplication, so 1.25 (125 at place 2) moved right by 3 is 1250 at place
    // 0.
    if( sigDigits < 19){
      if( n == 0)
        return new BignumCustom(this);
      else if( place >= n)
        return new BignumCustom( longValPrivate, place - n);
      else
        return new BignumCustom( powerten( BigInteger.valueOf( longValPrivate), n - place));
    }

    return place >= n ? new BignumCustom( intVal, place - n)
                          : new BignumCustom( powerten( intVal, n - place));
  }

  @Override
  final public void movingPointRight( int n) {
    if( sigDigits < 19){
    if( n == 0)
      return ;
    else if( place >= n)
      make(longValPrivate, place - n);
    else
      make(powerten( BigInteger.valueOf( longValPrivate), n - place));
      return;
    }

    if( place >= n)
      make( intVal, place - n);
    else
      make( powerten( intVal, n - place));
  }

  @Override
  final public void movingPoint( int n, int place) {
    // The place parameter hides the field, so every new place below is computed from the argument
    // rather than from this value's current place. With a positive place argument, a positive n
    // sets place + n and a negative n moves right by its magnitude from that place; with a place
    // argument of 0 or less, n moves the point right from that place as movingPointRight does.
    if( place > 0) {
      if( sigDigits < 19){
        if( n == 0)
          return ;
        else if( n > 0)
          make(longValPrivate, place + n);
    else {
      n = -n;
      if( place >= n)
        make(longValPrivate, place - n);
      else
        make(powerten( BigInteger.valueOf( longValPrivate), n - place));
      }
        return;
      }

      if( n >= 0)
        make(intVal, place + n);
      else {
        n = -n;
        if( place >= n)
          make(intVal, place - n);
        else
          make(powerten( intVal, n - place));
      }
      return;
    }
    if( sigDigits < 19){
      if( n == 0)
        return ;
      else if( place >= n)
        make(longValPrivate, place - n);
      else
        make(powerten( BigInteger.valueOf( longValPrivate), n - place));
      return;
    }

    if( place >= n)
      make( intVal, place - n);
    else
      make( powerten( intVal, n - place));
  }

  @Override
  final public Bignum abs() {
    // A non-negative value returns this instance itself rather than a copy.
    return signum() < 0 ? negate() :
                          this;
  }

  @Override
  final public Bignum negate()
  {
    if( sigDigits < 19)
        return new BignumCustom(-longValPrivate, place);

    return new BignumCustom( intVal.negate(), place);
  }

  @Override
  final public void negating()
  {
    if( sigDigits < 19)
      make( -longValPrivate, place);
    else
      make( intVal.negate(), place);
  }

  @Override
  final public int signum() {
    if( sigDigits < 19){
        if( longValPrivate > 0)
          return 1;
        if( longValPrivate < 0)
          return -1;
        return 0;
      }
    return intVal.signum();
  }

  @Override
  final public void makeUnsigned() {
    // The long path flips the sign in place and clears the cache; a BigInteger value is replaced
    // by its negation through make.
    if( sigDigits < 19){
      if( longValPrivate >= 0)
          return;
      longValPrivate = -longValPrivate;
      cachedString = null;
      return;
    }
    if( intVal.signum() < 0)
      make( intVal.negate(), place);
  }

  @Override
  final public boolean makeUnsignedCheck() {
    // Like makeUnsigned, but returns true only when the value was negative and its sign was
    // removed.
    if( sigDigits < 19){
      if( longValPrivate >= 0)
        return false;
      longValPrivate = -longValPrivate;
      cachedString = null;
      return true;
    }
    if( intVal.signum() < 0) {
      make( intVal.negate(), place);
      return true;
    }
    return false;
  }

  @Override
  final public boolean isNegative() {
    if( sigDigits < 19){
      return longValPrivate < 0L;
    }
    return intVal.signum() < 0;
  }

  @Override
  final public boolean isPositive() {
    if( sigDigits < 19){
      return longValPrivate > 0L;
    }
    return intVal.signum() > 0;
  }

  @Override
  final public boolean isZero() {
    if( sigDigits < 19){
      return longValPrivate == 0L;
    }
    return intVal.signum() == 0;
  }

  @Override
  final public boolean equals(Object obj) {
    if( !(obj instanceof Bignum)) {
      return false;
    }
    Bignum bignumParam = (Bignum)obj;

    // An instance with intVal set never equals one without it, since the null tests must match on
    // both sides. Equality then needs the same place and unscaled value, so 1.5 (15 at place 1) is
    // not equal to 1.50 (150 at place 2) although compareTo returns 0.
    if( (intVal == null) != (bignumParam.bigIntegerValue() == null)) {
      return false;
    }

    if( sigDigits < 19) {
      return place == bignumParam.getPlace() && longValPrivate == bignumParam.getLongValue();
    }
    return place == bignumParam.getPlace() && intVal.equals(bignumParam.bigIntegerValue());
  }

  @Override
  final public Bignum min(Bignum val) {
    return compareTo(val) < 0 ? this :
                                   val;
  }

  @Override
  final public Bignum max(Bignum val) {
    return compareTo(val) > 0 ? this :
                                   val;
  }

  @Override
  final public int hashCode() {
    // The long hash ignores place and the BigInteger hash adds it; both stay consistent with
    // equals, which requires equal places.
    if( sigDigits < 19) {
      return Long.hashCode( longValPrivate);
    }
    return intVal.hashCode() + place;
  }

  /**
   * Writes digits from the end of bufArray toward its start, working on a negative magnitude so
   * each digit is -(i % 10); -42 yields '2', '4' and then '-'. The buffer has
   * INTERNAL_CACHED_LONG_LENGTH characters, so it serves only the -100..100 range the static block
   * passes.
   */
  private static String longToString( long i, char [] bufArray) {
    int bufArrayCounter= INTERNAL_CACHED_LONG_LENGTH;

    boolean negative = i < 0;

    if( negative)
    {
      while( i <= -10l) {
        bufArrayCounter--;
        bufArray[ bufArrayCounter] = (char)(48 + (-(i % 10l)));
        i = i / 10l;
      }
      bufArrayCounter--;
      bufArray[ bufArrayCounter] = (char)(48 + (-i));
      bufArrayCounter--;
      bufArray[ bufArrayCounter] = '-';
      return new String( bufArray, bufArrayCounter, INTERNAL_CACHED_LONG_LENGTH - bufArrayCounter);
    }
    i = -i;
    while( i <= -10l) {
      bufArrayCounter--;
      bufArray[ bufArrayCounter] = (char)(48 + (-(i % 10l)));
      i = i / 10l;
    }
    bufArrayCounter--;
    bufArray[ bufArrayCounter] = (char)(48 + (-i));
    return  new String( bufArray, bufArrayCounter, INTERNAL_CACHED_LONG_LENGTH - bufArrayCounter);
  }

  /**
   * Convert to a String object that uses the decimal digits.
   */
  @Override
  final public String toString()
  {
    // A cached rendering is returned without looking at the fields, so any change to the value has
    // to set cachedString back to null.
    if( cachedString != null) {
      return cachedString;
    }
    if( sigDigits < 19){
      if( place == 0) {
        // Small integers at place 0 reuse the shared strings built in the static block.
        if( longValPrivate >= -100 && longValPrivate <= 100) {
          return cachedString = cachedLongString[ (int)longValPrivate + 100];
        }
        long i = longValPrivate;
        if( this.bufArray == null) {
          // 23 characters hold any long at place 0: up to 19 digits plus a sign.
          this.bufArray = new char[ 23];
        }
        int bufArrayCounter= this.bufArray.length;

        if( i >= 0) {
          while( i >= 10l) {
            this.bufArray[ --bufArrayCounter] = (char)(48 + (i % 10l));
            i = i / 10l;
          }
          this.bufArray[ --bufArrayCounter] = (char)(48 + i);
        }
        else {
          i = -i;
          while( i >= 10l) {
            this.bufArray[ --bufArrayCounter] = (char)(48 + (i % 10l));
            i = i / 10l;
          }
          this.bufArray[ --bufArrayCounter] = (char)(48 + i);
          this.bufArray[ --bufArrayCounter] = '-';
        }
        return cachedString = new String( bufArray, bufArrayCounter, bufArray.length - bufArrayCounter);
      }

      // With a fractional part, the buffer needs sigDigits + place + 3 characters: the digits, any
      // leading zeros, the point, a leading '0' and a sign.
      long i = longValPrivate;
      if( this.bufArray == null || sigDigits + place + 3 > bufArray.length) {
        this.bufArray = new char[ sigDigits + place + 3];
      }
      int bufArrayCounter= bufArray.length;

      // placeInsertion counts down once per digit written from the right, and the point goes in
      // when it reaches 0, after place fraction digits: 12345 at place 2 writes 5, 4, '.', 3, 2,
      // 1, read as "123.45".
      int placeInsertion = place;
      if( i >= 0) {
        while( i >= 10l) {
          if( placeInsertion == 0) {
            this.bufArray[ --bufArrayCounter] = '.';
          }
          placeInsertion--;
          this.bufArray[ --bufArrayCounter] = (char)(48 + (i % 10l));
          i = i / 10l;
        }
        if( placeInsertion == 0) {
          this.bufArray[ --bufArrayCounter] = '.';
        }
        placeInsertion--;
        this.bufArray[ --bufArrayCounter] = (char)(48 + i);

        // When the digits run out before the point, zeros are padded and the point is placed ahead
        // of one more zero: 5 at place 3 renders "0.005".
        while( placeInsertion >= 0) {
          if( placeInsertion == 0) {
            this.bufArray[ --bufArrayCounter] = '.';
          }
          placeInsertion--;
          this.bufArray[ --bufArrayCounter] = '0';
        }

        return cachedString = new String( bufArray, bufArrayCounter, bufArray.length - bufArrayCounter);
      }

      // A negative long is written the same way from its magnitude and then prefixed with '-'.
      i = -i;
      while( i >= 10l) {
        if( placeInsertion == 0) {
          this.bufArray[ --bufArrayCounter] = '.';
        }
        placeInsertion--;
        this.bufArray[ --bufArrayCounter] = (char)(48 + (i % 10l));
        i = i / 10l;
      }
      if( placeInsertion == 0) {
        this.bufArray[ --bufArrayCounter] = '.';
      }
      placeInsertion--;
      this.bufArray[ --bufArrayCounter] = (char)(48 + i);

      while( placeInsertion >= 0) {
        if( placeInsertion == 0) {
          this.bufArray[ --bufArrayCounter] = '.';
        }
        placeInsertion--;
        this.bufArray[ --bufArrayCounter] = '0';
      }
      this.bufArray[ --bufArrayCounter] = '-';
      return cachedString = new String( bufArray, bufArrayCounter, bufArray.length - bufArrayCounter);
    }

    // BigInteger values at place 0 use BigInteger's own decimal text.
    if( place == 0) {
      return cachedString = intVal.toString();
    }

    if( this.intVal == null) {
      this.intVal = BIZERO;
    }
    String intString = intVal.abs().toString();
    int signum = signum();
    int intStringLength = intString.length();
    // insertionPoint is the count of integer digits: the point is inserted inside the digits when
    // it is positive, "0." is prefixed when it is 0, and when it is negative that many zeros
    // follow "0.", so "12345" at place 7 becomes "0.0012345".
    int insertionPoint = intStringLength - place;
    if( insertionPoint == 0)
      // prefix "0."
      return cachedString = (signum<0 ? "-0." : "0.") + intString;
    if( insertionPoint > 0) {
      StringBuilder buf = new StringBuilder( intString);
      buf.insert( insertionPoint, '.');
      if( signum<0)
        buf.insert( 0, '-');
      return cachedString = buf.toString();
    }

    // insertionPoint < 0
    StringBuilder buf = new StringBuilder( 3 - insertionPoint + intString.length());
    buf.append(signum<0 ? "-0." : "0.");
    for( int i = 0; i < -insertionPoint; i++) {
      buf.append( '0');
    }
    buf.append( intString);
    return cachedString = buf.toString();
  }

  public final boolean hasCachedString() { return cachedString != null;}

  /**
   * Convert to an integral BigInteger (non-fractional).
   * @return
   */
  final public BigInteger toBigInteger() {
    // Long division truncates toward zero, so -1.75 (-175 at place 2) gives -1; place must be
    // 0..18 for LTEN.
    if( sigDigits < 19) {
      return BigInteger.valueOf( longValPrivate / LTEN[place]);
    }

    return place == 0 ? intVal : intVal.divide( BITEN.pow( place));
  }

  /**
   * convert to decimal byte (character);  truncate fraction
   * @return the integer part as a byte value
   */
  @Override
  final public byte byteValue() {
    // The narrowing casts keep only the low bits of the integer part, so 300 at place 0 becomes
    // the byte 44.
    return sigDigits < 19 ? (byte)(longValPrivate / LTEN[place])
                              : (byte)this.toBigInteger().intValue();
  }

  /**
   * truncate fraction
   * @return the integer part as a short value
   */
  @Override
  final public short shortValue() {
    return sigDigits < 19 ? (short)(longValPrivate / LTEN[place])
                              : this.toBigInteger().shortValue();
  }

  /**
   * truncate fraction
   * @return the integer part as an int value
   */
  @Override
  final public int intValue() {
    return sigDigits < 19 ? (int)(longValPrivate / LTEN[place])
                              : this.toBigInteger().intValue();
  }

  /**
   * truncate fraction
   * @return the integer part as a long value
   */
  @Override
  final public long longValue() {
    return sigDigits < 19 ? longValPrivate / LTEN[place]
                              : this.toBigInteger().longValue();
  }

  /**
   * Convert to a long with potentially large precision.
   * @return this value as a long
   */
  @Override
  final public long getLong() {
    // Returns the unscaled value, ignoring place, so 1.25 gives 125; for a BigInteger value
    // longValue keeps only the low 64 bits.
    if( sigDigits < 19) {
      return longValPrivate;
    }

    return intVal.longValue();
  }

  @Override
  final public boolean fitsInLong() {
    return sigDigits < 19;
  }

  /**
   * Convert to a long with potentially large precision.
   * @return this value as a long scaled to varPlace
   */
  @Override
  final public long getLong(int varPlace) {
    // When varPlace exceeds place the unscaled value is divided by 10^(varPlace − place),
    // otherwise multiplied by 10^(place − varPlace): 12345 at place 2 gives 1234 for varPlace 3
    // and 1234500 for varPlace 0. The difference must be under 19 for LTEN.
    if( sigDigits < 19) {
      if( varPlace == this.place)
        return longValPrivate;
      if( varPlace > this.place)
        return longValPrivate / LTEN[varPlace - this.place];
      return longValPrivate * LTEN[this.place - varPlace];
    }

    long result = intVal.longValue();
    if( varPlace == this.place)
      return result;
    if( varPlace > this.place)
      return result / LTEN[ varPlace - this.place];
    return result * LTEN[ this.place - varPlace];
  }

  @Override
  public final long getLong( int varPlace, int varScale) {
    // Works like getLong(int) with varPlace + varScale taking the role of the target place.
    int varPlaceAndScale = varPlace + varScale;
    if( sigDigits < 19) {
      if( varPlaceAndScale == this.place)
        return longValPrivate;
      if( varPlaceAndScale > this.place)
        return longValPrivate / LTEN[varPlaceAndScale - this.place];
      return longValPrivate * LTEN[this.place - varPlaceAndScale];
    }

    long result = intVal.longValue();
    if( varPlaceAndScale == this.place)
      return result;
    if( varPlaceAndScale > this.place)
      return result / LTEN[ varPlaceAndScale - this.place];
    return result * LTEN[ this.place - varPlaceAndScale];
  }

  @Override
  public final void setLong( long param)
  {
    // Only the long and intVal change; sigDigits, place and cachedString are left as they were, so
    // the caller keeps them consistent with param.
    this.longValPrivate = param;
    this.intVal = null;
  }

  /**
   * @return the value as a float
   */
  @Override
  final public float floatValue() {
    // Both floatValue and doubleValue parse the rendered text, so the result is the nearest float
    // or double to that text.
    return Float.valueOf( toString());
  }

  /**
   * @return the value as a double
   */
  @Override
  final public double doubleValue() {
    return Double.valueOf( toString());
  }

  @Override
  final public float toFloat()
  {
    return floatValue();
  }

  @Override
  final public double toDouble()
   {
    return doubleValue();
   }

  /**
   * Exponents under 19 use the POWERTEN table and larger ones BigInteger.pow; the exponent must be
   * 0 or more.
   */
  static private BigInteger powerten( BigInteger a, int b)
  {
    return (b < 19) ? a.multiply(POWERTEN[b])
                                  : a.multiply(BITEN.pow(b));
  }

  static private BigInteger powerten( int b)
  {
    return (b < 19) ? POWERTEN[b]
                                  : BITEN.pow(b);
  }

  /**
   * No overflow test is made here; callers check digit counts first, and the exponent must be
   * 0..18 for LTEN.
   */
  static private long powerten( long a, int b)
  {
    return a * LTEN[b];
  }

  @Override
  public final long toLongAtPlace( int desiredPlace) {
    // Returns the unscaled value this number would have at desiredPlace decimals, truncating
    // dropped digits: 1.25 (125 at place 2) gives 12500 for desiredPlace 4 and 12 for desiredPlace
    // 1.
    if( sigDigits < 19){
      if( desiredPlace == this.place)
        return this.longValPrivate;
      if( desiredPlace > this.place) {
        desiredPlace = desiredPlace - this.place;
        // desiredPlace now holds the difference from place; the long multiply is used while the
        // result keeps under 19 digits.
        if( this.sigDigits + desiredPlace < 19) {
          return this.longValPrivate * LTEN[desiredPlace];
        }
        // desiredPlace + place is the requested place again, so this takes the integer part of the
        // number times 10^requested through Bignum arithmetic.
        return this.multiply( TEN.pow(desiredPlace + this.place)).longValue();
      }
      if( this.place - desiredPlace < 19) {
        return this.longValPrivate / LTEN[this.place - desiredPlace];
      }
      // A drop of 19 or more places needs a BigInteger power, since LTEN ends at 10^18.
      return BigInteger.valueOf( this.longValPrivate).divide( powerten( this.place - desiredPlace)).longValue();
    }

    // For BigInteger values the integer part of the number times 10^desiredPlace is taken the same
    // way.
    return this.multiply( TEN.pow( desiredPlace)).longValue();
  }

  @Override
  final public Bignum remainder(Bignum x) {
    // Works on integer parts only: longValue drops fractions first, so 7.9 % 2.5 is 7 % 2 = 1 at
    // place 0, and a divisor whose integer part is zero throws ArithmeticException.
    return (new BignumCustom( longValue() % x.longValue()));
  }

  @Override
  final public void remaindering( Bignum x) {
    make( longValue() % x.longValue());
  }

  @Override
  final public Bignum [] integerDivide(Bignum x) {
    Bignum [] result = new Bignum[2];
    // Both entries come from the integer parts, quotient first and remainder second, each at place
    // 0.
    result[0] = new BignumCustom( longValue() / x.longValue());
    result[1] = new BignumCustom( longValue() % x.longValue());
    return result;
  }

  @Override
  final public Bignum pow( int value) {
    // A non-negative exponent is computed exactly with BigDecimal and read back through its plain
    // text, so 1.5^2 becomes "2.25" with place 2. A negative exponent uses Math.pow, and the
    // double constructor keeps that double's exact binary value.
    if( value >= 0) {
      return new BignumCustom(decimalValue().pow(value).toPlainString());
    }
    return new BignumCustom(Math.pow(doubleValue(), value));
  }

  @Override
  final public Bignum pow(Bignum value) {
    try {
      // intValueExact throws ArithmeticException when the exponent has a fraction or lies outside
      // int range, which sends it to the double path; negative integers go there too.
      int intExp = value.decimalValue().intValueExact();
      if( intExp >= 0) {
        return new BignumCustom( decimalValue().pow(intExp).toPlainString());
      }
    }
    catch( ArithmeticException e) {
      // not an integral exponent; handled with doubles below
    }
    // String.valueOf may give scientific text such as "1.0E-5", which convert reads through its
    // exponent handling; the result is the decimal text of the double rather than its exact binary
    // value.
    return new BignumCustom( String.valueOf( Math.pow(doubleValue(), value.doubleValue())));
  }

  @Override
  final public void powing( Bignum value) {
    // Same choice as pow(Bignum); make(String) clears the fields before parsing.
    try {
      int intExp = value.decimalValue().intValueExact();
      if( intExp >= 0) {
        make( decimalValue().pow(intExp).toPlainString());
        return;
      }
    }
    catch( ArithmeticException e) {
      // not an integral exponent; handled with doubles below
    }
    make( String.valueOf( Math.pow(doubleValue(), value.doubleValue())));
  }

  @Override
  final public Bignum pow(double value) {
    return new BignumCustom(Math.pow(doubleValue(),value));
  }

  /**
   * create a bignum from the other parameter (a duplicate)
   * @param value
   */
  public BignumCustom( Bignum value)
  {
    // Shares the source's BigInteger and cached String; both types are immutable, so later changes
    // to either instance do not reach the other.
    this.intVal = value.bigIntegerValue();
    this.place = value.getPlace();
    this.longValPrivate = value.getLongValue();
    this.sigDigits = value.getSigDigits();
    this.cachedString = value.getCachedString();
  }

  /**
   * re/make a bignum from the other parameter (a duplicate)
   * @param value
   */
  @Override
  public final void make( Bignum value)
  {
    this.intVal = value.bigIntegerValue();
    this.place = value.getPlace();
    this.longValPrivate = value.getLongValue();
    this.sigDigits = value.getSigDigits();
    this.cachedString = value.getCachedString();
  }

  /**
   * @return the value of scale in the number
   */
  @Override
  final public int getScale() {return place;}

  /**
   * @return the value of sigDigits, used to separate the long value from the intVal member
   */
  @Override
  final public int getSigDigits() {return sigDigits;}

  /**
   * set the value of sigDigits, used to separate the long value from the intVal member
   * @param sig
   */
  @Override
  final public void setSigDigits(int sig) {this.sigDigits = sig;}

  /**
   * identical for properly-implemented bignum
   * @return the number
   */
  @Override
  final public String toNumericString() {
    return this.toString();
  }

  /**
   * Rounds to the given total digits and decimal places; on a size error the value is kept.
   * @return true on a size error
   * @param totalDigits
   * @param decimalPlaces
   */
  @Override
  final public boolean roundPreserve(int totalDigits, int decimalPlaces) {
    // A zero digit count is treated as zero and left as it is.
    if( sigDigits == 0)
      return false;

    if( sigDigits < 19){
      // Same place: nothing changes, and a size error is reported when there are more digits than
      // totalDigits.
      if( decimalPlaces == place) {
        if( sigDigits > totalDigits) {
          cachedString = null;
          return true;
        }
        return false;
      }
      else if( decimalPlaces > place) {
        // More places: the widened digit count must fit both totalDigits and 18, so 12.5 (125 at
        // place 1) with 5 digits and 2 places becomes 1250 at place 2. When it does not fit,
        // sigDigits is taken back down and the value is kept.
        int modify = decimalPlaces - place;
        sigDigits = sigDigits + modify;
        if( sigDigits <= totalDigits && sigDigits <= 18) {
          longValPrivate = longValPrivate * LTEN[modify];
          place = decimalPlaces;
          cachedString = null;
          return false;
        }
        if( sigDigits <= modify) {
          sigDigits = 0;
        }
        else {
          sigDigits = sigDigits - modify;
        }
        cachedString = null;
        return true;
  }
      else {
        // Fewer places: the count after dropping modify digits is checked first, so a size error
        // restores sigDigits and leaves the value untouched.
        int modify = place - decimalPlaces;

        if( sigDigits <= modify) {
          sigDigits = 0;
        }
        else {
          sigDigits = sigDigits - modify;
        }
        if( sigDigits > totalDigits) {
          sigDigits += modify;
          return true;
        }

        place = decimalPlaces;
        // The sign is saved because the quotient can reach 0: -0.5 to 0 places gives 0, which the
        // >= 0 test rounds up to 1, and this flag turns it back into -1.
        boolean isNegativeVal = longValPrivate < 0;
        // Dividing by 10^(modify − 1) leaves the first dropped digit last, and it decides rounding
        // half away from zero: 1.2345 to 2 places reads 1234, digit 4, and gives 123; 1.235 reads
        // digit 5 and gives 124; -1.235 gives -124.
        longValPrivate = longValPrivate / LTEN[modify-1];

        int mod = (int)(longValPrivate % 10l);
        if( mod < 5 && mod > -5) {
          longValPrivate = longValPrivate / 10;
          cachedString = null;
          return sigDigits > totalDigits;
        }
        longValPrivate = longValPrivate / 10;
        if( longValPrivate >= 0) {
          longValPrivate = longValPrivate + 1l;
        }
        else {
          longValPrivate = longValPrivate - 1l;
        }
        // Rounding up can add a digit, so the count is taken again: 9.99 (999 at place 2) to one
        // place becomes 100 at place 1, three digits.
        sigDigits = determinePlace( longValPrivate);
        if( isNegativeVal && longValPrivate > 0L) {
          longValPrivate = -longValPrivate;
        }
        cachedString = null;
        return sigDigits > totalDigits;
      }
    }

    // For a BigInteger value the original is saved so a size error can put it back.
    BigInteger preserveInt = intVal;
    int preserveScale = place;

    // A value within 18 digits moves to the long and the long rules above apply.
    if( intVal.compareTo( intVal_MINIMUM) >= 0 && intVal.compareTo( intVal_MAXIMUM) <= 0) {
      this.longValPrivate = this.intVal.longValue();
      this.sigDigits = determinePlace( longValPrivate);
      intVal = null;
      cachedString = null;
      return roundPreserve( totalDigits, decimalPlaces);
    }

    boolean sizeError = false;
    // Otherwise the BigInteger is rescaled: widening multiplies, and narrowing divides by
    // 10^(modify − 1) and splits off the last digit with divideAndRemainder, whose quotient
    // truncates toward zero and whose remainder keeps the dividend's sign, hence the abs before
    // comparing with five.
    if( decimalPlaces > place) {
      intVal = powerten( intVal, decimalPlaces - place);
      place = decimalPlaces;
    }
    else if( place > decimalPlaces) {
      int modify = place - decimalPlaces;
      if( modify > 1) {
        intVal = intVal.divide( powerten( modify - 1));
      }
      BigInteger[] result = intVal.divideAndRemainder( BITEN);
      intVal = result[0];
      result[1] = result[1].abs();
      if( result[1].compareTo( BIFIVE) >= 0) {
        intVal = intVal.signum() >= 0 ? intVal.add(BIONE) : intVal.subtract(BIONE);
      }
      place = decimalPlaces;
    }

    // If the rescaled value fits 18 digits, the long rules check totalDigits and a size error
    // restores the saved value; otherwise the saved value is restored and a size error returned.
    if( intVal.compareTo( intVal_MINIMUM) >= 0 && intVal.compareTo( intVal_MAXIMUM) <= 0) {
      this.longValPrivate = this.intVal.longValue();
      this.intVal = null;
      this.sigDigits = determinePlace( longValPrivate);
      cachedString = null;
      sizeError |= roundPreserve( totalDigits, decimalPlaces);
      if( sizeError) {
        this.intVal = preserveInt;
        this.place = preserveScale;
        this.sigDigits = determinePlace( preserveInt);
      }
      return sizeError;
    }

    cachedString = null;
    intVal = preserveInt;
    place = preserveScale;
    return true;
  }

  @Override
  final public boolean truncatePreserve(int totalDigits, int decimalPlaces) {
    // Same structure as roundPreserve, but dropped digits are cut rather than rounded: 1.239 to 2
    // places becomes 1.23 and -1.239 becomes -1.23, because long division truncates toward zero.
    if( sigDigits == 0) {
      return false;
    }

    if( sigDigits < 19){
      if( decimalPlaces == place) {
        if( sigDigits > totalDigits) {
          cachedString = null;
          return true;
        }
        return false;
      }
      else if( decimalPlaces > place) {
        int modify = decimalPlaces - place;
        sigDigits = sigDigits + modify;
        if( sigDigits <= totalDigits && sigDigits <= 18) {
          longValPrivate = longValPrivate * LTEN[modify];
          place = decimalPlaces;
          cachedString = null;
          return false;
        }
        if( sigDigits <= modify) {
          sigDigits = 0;
        }
        else {
          sigDigits = sigDigits - modify;
        }
        cachedString = null;
        return true;
      }

      int modify = place - decimalPlaces;

      if( sigDigits <= modify) {
        sigDigits = 0;
      }
      else {
        sigDigits = sigDigits - modify;
      }
      if( sigDigits > totalDigits) {
        sigDigits += modify;
        return true;
      }
      place = decimalPlaces;
      longValPrivate = longValPrivate / LTEN[modify];
      cachedString = null;
      return false;
    }

    BigInteger preserveInt = intVal;
    int preserveScale = place;

    if( intVal.compareTo( intVal_MINIMUM) >= 0 && intVal.compareTo( intVal_MAXIMUM) <= 0) {
      this.longValPrivate = this.intVal.longValue();
      this.sigDigits = determinePlace( longValPrivate);
      this.intVal = null;
      this.cachedString = null;
      return truncatePreserve( totalDigits, decimalPlaces);
    }

    boolean sizeError = false;
    if( decimalPlaces > place) {
      intVal = powerten( intVal, decimalPlaces - place);
      place = decimalPlaces;
    }
    else if( place > decimalPlaces) {
    // BigInteger.divide truncates toward zero in the same way.
    intVal = intVal.divide( powerten( place - decimalPlaces));
    place = decimalPlaces;
    }

    if( intVal.compareTo( intVal_MINIMUM) >= 0 && intVal.compareTo( intVal_MAXIMUM) <= 0) {
      this.longValPrivate = this.intVal.longValue();
      this.intVal = null;
      this.sigDigits = determinePlace( longValPrivate);
      cachedString = null;
      sizeError |= truncatePreserve( totalDigits, decimalPlaces);
      if( sizeError) {
        this.intVal = preserveInt;
        this.place = preserveScale;
      }
      return sizeError;
    }

    cachedString = null;
    this.intVal = preserveInt;
    this.place = preserveScale;
    return true;
  }

  /**
   * Truncates to the given total digits and decimal places, without rounding.
   *
   * @param totalDigits
   * @param decimalPlaces
   * @return signal a size error
   */
  @Override
  final public boolean truncatePreserveOnFalse(int totalDigits, int decimalPlaces) {
    // On a size error the value is left as it was; otherwise it is rescaled, and unlike the
    // preserve methods a widening past 18 digits moves the value into intVal.
    if( sigDigits == 0) {
      return false;
    }

    // Equal places need no rescaling in either representation; only the digit count is checked.
    if( decimalPlaces == place) {
      return sigDigits > totalDigits;
    }

    if( sigDigits < 19){
      if( decimalPlaces > place) {
        int modify = decimalPlaces - place;
        sigDigits = sigDigits + modify;
        if( sigDigits > totalDigits) {
          sigDigits = sigDigits - modify;
          return true;
        }
        // A widened value of 19 or more digits is built in intVal as 10^modify times the long.
        if( sigDigits > 18) {
          intVal = BITEN.pow(modify).multiply( BigInteger.valueOf(longValPrivate));
          longValPrivate = 0;
        }
        else {
          longValPrivate = longValPrivate * LTEN[modify];
        }
        place = decimalPlaces;
        cachedString = null;
        return false;
      }

      // Narrowing by modify places truncates toward zero, after the count check.
      int modify = place - decimalPlaces;

      if( sigDigits <= modify) {
        sigDigits = 0;
      }
      else {
        sigDigits = sigDigits - modify;
      }
      if( sigDigits > totalDigits) {
        return true;
      }
      if( sigDigits <0 ) {
        longValPrivate = 0;
        place = 0;
        sigDigits = 0;
        intVal = null;
      }
      else {
        place = decimalPlaces;
      longValPrivate = longValPrivate / LTEN[modify];
    }
  }
     else if( decimalPlaces > place) {
      // BigInteger widening: the same count check, then a multiplication by 10^modify.
      int modify = decimalPlaces - place;
        sigDigits = sigDigits + modify;
        if( sigDigits > totalDigits) {
          sigDigits = sigDigits - modify;
          return true;
        }
      intVal = intVal.multiply(BITEN.pow(modify));
        place = decimalPlaces;
    }
      else  {
        // BigInteger narrowing divides by 10^modify, and a result within 18 digits moves back to
        // the long.
        int modify = place - decimalPlaces;

        if( sigDigits <= modify) {
          sigDigits = 0;
        }
        else {
          sigDigits = sigDigits - modify;
        }
      if( sigDigits > totalDigits) {
        return true;
      }
      if( sigDigits <0 ) {
        longValPrivate = 0;
        place = 0;
        sigDigits = 0;
        intVal = null;
      }
      else {
        place = decimalPlaces;
      intVal = intVal.divide(BITEN.pow(modify));
    }
      if( intVal != null && intVal.compareTo(intVal_MINIMUM) >= 0 && intVal.compareTo(intVal_MAXIMUM) <= 0) {
        this.longValPrivate = this.intVal.longValue();
        this.sigDigits = determinePlace(longValPrivate);
        this.intVal = null;
      }
    }

    cachedString = null;
    return false;
  }

  /**
   * Rounds to the given total digits and decimal places; high-order digits beyond totalDigits are dropped.
   * @return true on a size error
   * @param totalDigits
   * @param decimalPlaces
   */
  @Override
  final public boolean round(int totalDigits, int decimalPlaces) {
    // Unlike roundPreserve, digits above totalDigits are cut off with a remainder by
    // 10^totalDigits, and the size error is returned with the cut value in place: 12345 to 3
    // digits and 0 places becomes 345.
    if( sigDigits == 0)
      return false;

    if( sigDigits < 19){
    if( decimalPlaces == place) {
      if( sigDigits > totalDigits) {
        longValPrivate = longValPrivate % LTEN[totalDigits];
        sigDigits = totalDigits;
        cachedString = null;
        return true;
      }
      return false;
    }

    // Widening first cuts the value to 18 − modify digits when the count would pass 18, so the
    // multiply fits; 1.5 to 2 digits and 2 places becomes 150 and then 50, that is 0.50, with a
    // size error.
    if( decimalPlaces > place) {
      int modify = decimalPlaces - place;
      sigDigits = sigDigits + modify;

      boolean sizeError = false;
      if( sigDigits > 18) {
        longValPrivate = longValPrivate % LTEN[18 - modify];
        sigDigits = 18;
        sizeError = true;
      }
        longValPrivate = longValPrivate * LTEN[modify];
      place = decimalPlaces;
      cachedString = null;

      if( sigDigits > totalDigits) {
        longValPrivate = longValPrivate % LTEN[totalDigits];
        sigDigits = totalDigits;
        sizeError = true;
      }
      return sizeError;
    }

    // Narrowing rounds half away from zero as roundPreserve does, then applies the same high-order
    // cut.
    int modify = place - decimalPlaces;

    if( sigDigits <= modify) {
      sigDigits = 0;
    }
    else {
      sigDigits = sigDigits - modify;
    }
    place = decimalPlaces;
    longValPrivate = longValPrivate / LTEN[modify-1];
    int mod = (int)(longValPrivate % 10);
    if( mod < 5 && mod > -5) {
      longValPrivate = longValPrivate / 10;
      cachedString = null;
      if( sigDigits > totalDigits) {
        longValPrivate = longValPrivate % LTEN[totalDigits];
        sigDigits = totalDigits;
        return true;
      }
      return false;
    }
    longValPrivate = longValPrivate / 10;
    if( longValPrivate >= 0) {
      longValPrivate = longValPrivate + 1l;
    }
    else {
      longValPrivate = longValPrivate - 1l;
    }
    sigDigits = determinePlace( longValPrivate);
    cachedString = null;
    if( sigDigits > totalDigits) {
      longValPrivate = longValPrivate % LTEN[totalDigits];
      sigDigits = totalDigits;
      return true;
    }
    return false;
  }

    // For a BigInteger value the rescaling and rounding match roundPreserve.
    BigInteger preserveInt = intVal;
    int preserveScale = place;

    if( intVal.compareTo( intVal_MINIMUM) >= 0 && intVal.compareTo( intVal_MAXIMUM) <= 0) {
      this.longValPrivate = this.intVal.longValue();
      this.sigDigits = determinePlace( longValPrivate);
      intVal = null;
      cachedString = null;
      return round( totalDigits, decimalPlaces);
    }

    boolean sizeError = false;
    if( decimalPlaces > place) {
      intVal = powerten( intVal, decimalPlaces - place);
      place = decimalPlaces;
    }
    else if( place > decimalPlaces) {
      int modify = place - decimalPlaces;
    if( modify > 1) {
      intVal = intVal.divide( powerten( modify - 1));
    }
    BigInteger[] result = intVal.divideAndRemainder( BITEN);
    intVal = result[0];
    result[1] = result[1].abs();
    if( result[1].compareTo( BIFIVE) >= 0) {
      if( intVal.signum() >= 0) {
        intVal = intVal.add(BIONE);
      }
      else {
        intVal = intVal.subtract(BIONE);
      }
    }
    place = decimalPlaces;
  }

    if( intVal.compareTo( intVal_MINIMUM) >= 0 && intVal.compareTo( intVal_MAXIMUM) <= 0) {
      this.longValPrivate = this.intVal.longValue();
     this.intVal = null;
      this.sigDigits = determinePlace( longValPrivate);
      cachedString = null;
      sizeError |= round( totalDigits, decimalPlaces);
      if( sizeError) {
        this.intVal = preserveInt;
        this.place = preserveScale;
      }
      return sizeError;
    }

    cachedString = null;
    // A value still too long keeps only its low totalDigits digits, moving to the long when
    // totalDigits is under 19, and reports a size error.
    if( totalDigits < 19) {
      this.longValPrivate = this.intVal.remainder( powerten( totalDigits)).longValue();
      this.intVal = null;
    }
    else {
      intVal = intVal.remainder( powerten( totalDigits));
    }
    sigDigits = totalDigits;
    return true;
  }

  /**
   * truncates to the given total digits and decimal places
   * @return true on a size error
   */
  @Override
  final public boolean truncate(int totalDigits, int decimalPlaces) {

    if( sigDigits == 0) {
      return false;
    }

    // Cleared up front because every remaining branch may change the value.
    cachedString = null;

    // *****************************************************************************
    // BigInteger value
    // *****************************************************************************
    if( sigDigits >= 19
        && intVal != null)
    {

      if( this.intVal == null) {
        this.intVal = BigInteger.valueOf( this.longValPrivate);
        this.longValPrivate = 0;
      }
      else if( this.intVal.compareTo( intVal_MINIMUM) >= 0 && this.intVal.compareTo( intVal_MAXIMUM) <= 0
          && totalDigits < 19 && (sigDigits)+decimalPlaces-place < 19) {

        // A value within 18 digits, whose target also fits, moves to the long and is handled by
        // the long rules.
        this.longValPrivate = this.intVal.longValue();
        this.sigDigits = determinePlace( this.longValPrivate);
        this.intVal = null;

        return truncate( totalDigits, decimalPlaces);
      }

      // The BigInteger is rescaled to decimalPlaces, truncating toward zero when places are
      // dropped.
      if( decimalPlaces > place) {
        intVal = powerten( intVal, decimalPlaces - place);
        place = decimalPlaces;
      }
      else if( place > decimalPlaces) {
      intVal = intVal.divide( powerten( place - decimalPlaces));
      place = decimalPlaces;
      }

      if( intVal.compareTo( intVal_MINIMUM) >= 0 && intVal.compareTo( intVal_MAXIMUM) <= 0
          && totalDigits < 19 && (sigDigits)+decimalPlaces-place < 19) {
        this.longValPrivate = this.intVal.longValue();
        this.intVal = null;
        this.sigDigits = determinePlace( this.longValPrivate);

        return truncate( totalDigits, decimalPlaces);
      }
      // Only the low totalDigits digits are kept, and a size error is reported when digits are
      // dropped.
      boolean sizeError = determinePlace( intVal) > totalDigits;
      // remainder keeps the low totalDigits digits and the original sign.
      this.intVal = this.intVal.remainder( powerten( totalDigits));

      this.sigDigits = determinePlace( intVal);
      // A result under 19 digits moves back to the long.
      if( sigDigits < 19) {
        longValPrivate = this.intVal.longValue();
        this.intVal = null;
      }
      return sizeError;
    }

    // *****************************************************************************
    // long value
    // *****************************************************************************

    if( decimalPlaces == place) {
      // Same place: excess high-order digits are cut with a remainder, so 12345 to 3 digits
      // becomes 345 with a size error.
      if( sigDigits <= totalDigits) {
        return false;
      }
      longValPrivate = longValPrivate % LTEN[totalDigits];
      sigDigits = totalDigits;
      return true;
    }

    // Widening: as in round, a value that would pass 18 digits is cut to 18 − modify digits first.
    if( decimalPlaces > place) {
      int modify = decimalPlaces - place;
      sigDigits = sigDigits + modify;
      boolean sizeError = false;
      if( sigDigits > 18) {
        sizeError = true;
        longValPrivate = longValPrivate % LTEN[18 - modify];
        sigDigits = 18;
      }
      longValPrivate = longValPrivate * LTEN[modify];
      place = decimalPlaces;
        if( sigDigits > totalDigits) {
        longValPrivate = longValPrivate % LTEN[totalDigits];
        sigDigits = totalDigits;
        sizeError = true;
      }
      return sizeError;
    }

    // Narrowing truncates toward zero, then cuts high-order digits: 123.456 (123456 at place 3) to
    // 4 digits and 1 place becomes 1234 at place 1, that is 123.4; to 3 digits it becomes 234,
    // that is 23.4, with a size error.
    int modify = place - decimalPlaces;
    if( sigDigits <= modify) {
      sigDigits = 0;
    }
    else {
      sigDigits = sigDigits - modify;
    }
    place = decimalPlaces;
    longValPrivate = longValPrivate / LTEN[modify];
    if( sigDigits > totalDigits) {
      longValPrivate = longValPrivate % LTEN[totalDigits];
      sigDigits = totalDigits;
      return true;
    }
    return false;
  }

  /**
   * Counts the decimal digits of temp, at most 18; a zero value also resets the place.
   */
  private final int determinePlace( long temp)
  {
    // Works on the magnitude of temp.
    if( temp < 0) {
      temp = -temp;
    }
    // Nested comparisons against powers of ten form a binary search: 123456 is under 10^9, not
    // under 10^4, under 10^7, not under 10^5 and under 10^6, so 6 is returned.
    if( temp < 1000000000) {
      if( temp < 10000) {
          if( temp < 100) {
          if( temp == 0L) {
              place = 0;
              return 0;
            }
            return (temp < 10l) ? 1 : 2;
        }
        else {
            return (temp < 1000l) ? 3 : 4;
        }
      }
        else if( temp < 10000000) {
            if( temp < 100000l)
            return 5;
            else
            return (temp < 1000000l) ? 6 : 7;
        }
        else {
            if( temp < 10000000)
            return 7;
            else
            return (temp < 100000000l) ? 8 : 9;
        }
    }
      else if( temp < 100000000000000l) {
          if( temp < 1000000000000l) {
              if( temp < 10000000000l)
                  return 10;
              else
                  return (temp < 100000000000l) ? 11 : 12;
          }
            else {
                return (temp < 10000000000000l) ? 13 : 14;
            }
        }
      else {
          if( temp < 10000000000000000l) {
              return (temp < 1000000000000000l) ? 15 : 16;
          }
            else {
                return (temp < 100000000000000000l) ? 17 : 18;
            }
        }
    }

  // *********************************************************************************************
  //
  // PERFORMANCE VERSIONS CHANGE THE CONTENTS OF THE ITEM!
  //
  // *********************************************************************************************

  /*
   * In-place addition
   */
  @Override
  public final Bignum addingWith( Bignum val)
  {
    // do with longs
    if( sigDigits + val.getSigDigits() < 18 && place - val.getPlace() < 19){
      // Same arithmetic as adding(Bignum), returning this for chaining; the long test here uses
      // digit counts under 18 and the signed place difference.
      if( place == val.getPlace())
        make(longValPrivate + val.getLongValue(), place);
      else if( place < val.getPlace())
        make(val.getLongValue() + powerten( longValPrivate, val.getPlace() - place), val.getPlace());
    else
      make(longValPrivate + powerten( val.getLongValue(), place - val.getPlace()), place);
        return this;
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);
    if( val.bigIntegerValue() == null)
      val.fromBigIntegerValue( BigInteger.valueOf(val.getLongValue()));

    if( place == val.getPlace())
      make (intVal.add( val.bigIntegerValue()), place);
    else if( place < val.getPlace())
      make( powerten( intVal, val.getPlace() - place).add( val.bigIntegerValue()), val.getPlace());
    else
      make( intVal.add( powerten( val.bigIntegerValue(), place - val.getPlace())), place);
    return this;
  }

  /*
   * In-place addition of a long
   */
  @Override
  public final Bignum addingWith( long ival)
  {
    // Same cases as adding(long), returning this.
    if( sigDigits < 18){

      if( place == 0)
        make(getLongValue() + ival);
      else if( place < 0)
        make(ival + powerten( getLongValue(), 0 - place));
      else
        make(longValPrivate + powerten( ival, place - 0), place);
        return this;
    }

    if( intVal == null) {
      intVal = BigInteger.valueOf( longValPrivate);
    }
    BigInteger ivalBig = BigInteger.valueOf( ival);

    if( place == 0)
      make (intVal.add( ivalBig));
    else if( place < 0)
      make( powerten( intVal, 0 - place).add( ivalBig));
    else
      make( intVal.add( powerten( ivalBig, place)), place);
    return this;
  }

  /*
   * In-place subtraction
   */
  @Override
  public final Bignum subtractingWith( Bignum val)
  {
    // Same arithmetic as subtracting(Bignum), returning this.
    if( sigDigits + val.getSigDigits() < 18 && place - val.getPlace() < 19){
    // do with longs
      if( place == val.getPlace())
        make(longValPrivate - val.getLongValue(), place);
      else if( place < val.getPlace())
        make(powerten( longValPrivate, val.getPlace() - place) - val.getLongValue(), val.getPlace());
    else
      make(longValPrivate - powerten( val.getLongValue(), place - val.getPlace()), place);
      return this;
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);
    if( val.bigIntegerValue() == null)
      val.fromBigIntegerValue( BigInteger.valueOf(val.getLongValue()));

    if( place == val.getPlace())
      make (intVal.subtract( val.bigIntegerValue()), place);
    else if( place < val.getPlace())
      make( powerten( intVal, val.getPlace() - place).subtract( val.bigIntegerValue()), val.getPlace());
    else
      make( intVal.subtract( powerten( val.bigIntegerValue(), place - val.getPlace())), place);
    return this;
  }

  /*
   * In-place multiplication
   */
  @Override
  public final Bignum multiplyingWith( Bignum val)
  {
      // Same arithmetic as multiplying(Bignum), returning this.
      if( sigDigits + val.getSigDigits() < 18){
      make(longValPrivate * val.getLongValue(), place + val.getPlace());
      return this;
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);
    if( val.bigIntegerValue() == null)
      val.fromBigIntegerValue( BigInteger.valueOf(val.getLongValue()));

    make(intVal.multiply(val.bigIntegerValue()), place + val.getPlace());
    return this;
  }

  /*
   * In-place multiplication
   */
  @Override
  public final Bignum multiplyingWith( long val)
  {
    // Same arithmetic as multiplying(long), returning this.
    int valSigDigits = determinePlace( val);

    if( sigDigits + valSigDigits < 18){
      make(longValPrivate * val, place);
      return this;
    }

    if( intVal == null)
      intVal = BigInteger.valueOf( longValPrivate);

    make(intVal.multiply(BigInteger.valueOf( val)), place);
    return this;
  }

  /*
   * In-place division
   */
  @Override
  public final Bignum dividingWith( Bignum val)
  {
    // The long path tries for an exact quotient: the dividend is scaled to 18 digits and divided,
    // and only a zero remainder keeps this result. A zero long divisor skips this path, and the
    // BigInteger division below then throws ArithmeticException.
    long valLongVal = val.getLongValue();
    if( sigDigits < 19 && val.getSigDigits() < 19 && valLongVal != 0) {
      long scaledLong = longValPrivate;
      int scaledPlace = place;
      int placeUp = 18 - sigDigits;

        // placeUp = 18 − sigDigits fills the long to 18 digits without overflow: 1 becomes 10^17
        // at place 17.
        scaledLong *= LTEN[placeUp];
        scaledPlace += placeUp;

        // exact quotients are kept in the long representation
        long remainder = scaledLong % valLongVal;
        // An exact quotient takes place scaledPlace minus the divisor's place and is trimmed: 1 /
        // 4 gives 25 × 10^15 at place 17, trimmed to 25 at place 2, that is 0.25. A remainder, as
        // for 1 / 3, falls through to the BigInteger division.
        if( remainder == 0) {
          longValPrivate = scaledLong / valLongVal;
          place = scaledPlace - val.getPlace();
          sigDigits = determinePlace( longValPrivate);
          cachedString = null;

          this.trimToSize();
          return this;
          }
        }

      if( intVal == null)
        intVal = BigInteger.valueOf( longValPrivate);
      if( val.bigIntegerValue() == null)
        val.fromBigIntegerValue( BigInteger.valueOf(val.getLongValue()));

      // The quotient is given 18 decimals: the dividend is aligned to place 18 plus the divisor's
      // place, because the integer quotient of values at places pa and pb has place pa − pb. For 1
      // / 3 the dividend 1 becomes 10^18 and the quotient is 333333333333333333 at place 18.
      int effective_place = 18 + val.getPlace();
      if( effective_place == place) {
        make( intVal.divide( val.bigIntegerValue()), 18);
      return this;
      }
      else if( effective_place > place) {
      // The new instance may move itself to a long, so its intVal is refilled before dividing.
      Bignum dividend = new BignumCustom( powerten( intVal, effective_place - place),
                                          effective_place);

        if( dividend.bigIntegerValue() == null)
          dividend.fromBigIntegerValue( BigInteger.valueOf(dividend.getLongValue()));
        dividend.fromBigIntegerValue( dividend.bigIntegerValue().divide( val.bigIntegerValue()));
        // place 18 and sigDigits 19 are set directly so make(Bignum) copies a state that reads
        // from intVal, even when the quotient has fewer digits.
        dividend.setPlace(18);
        dividend.setSigDigits(19);
        make( dividend);
        return this;
      }

      // When this value already has more places than 18 plus the divisor's, the divisor is scaled
      // up instead, multiplied by 10^(place − 18 − the divisor's place), and the quotient again
      // has place 18. The divisor object is reused to hold that quotient.
      int divisorPlace = place - 18;
      Bignum divisor = new BignumCustom( powerten( val.bigIntegerValue(), divisorPlace - val.getPlace()),
                                         divisorPlace);

      if( divisor.bigIntegerValue() == null)
        divisor.fromBigIntegerValue( BigInteger.valueOf(divisor.getLongValue()));
      divisor.fromBigIntegerValue( intVal.divide( divisor.bigIntegerValue()));
      divisor.setPlace(18);
      divisor.setSigDigits(19);
      make( divisor);
    return this;
  }

  /*
   * In-place negation
   */
  @Override
  public final Bignum negatingWith()
  {
    if( sigDigits < 19)
      make( -longValPrivate, place);
    else
      make( intVal.negate(), place);
    return this;
  }

  /*
   * In-place power
   */
  @Override
  public final Bignum powingWith( Bignum value)
  {
    try {
      int intExp = value.decimalValue().intValueExact();
      if( intExp >= 0) {
        make( decimalValue().pow(intExp).toPlainString());
        return this;
      }
    }
    catch( ArithmeticException e) {
      // not an integral exponent; handled with doubles below
    }
    // Non-integral or negative exponents go through make(double), which keeps the exact binary
    // value of the Math.pow result, whereas powing parses its decimal text.
    make( Math.pow(doubleValue(), value.doubleValue()));
    return this;
  }

  /**
   * rebuild numeric value from the external display character format
   */
  @Override
  public void convert( byte[] b, int offs, int len, InternalRep rep)
  {
    // handle implicit sign
    boolean negate = false;

    // Each input byte is decoded into bb at the same index, a sign carried by a zone or over-punch
    // is noted, and the resulting text goes through convert(String), which also reads a sign
    // written as text. Bytes that match no rule are copied unchanged.
    byte[] bb = new byte[len];

    switch( rep) {
      case DisplayP: // negative digits over-punched as p..y
        // p..y map to 0..9 and mark the number negative, wherever they appear.
        for( int i = 0; i < len; i++) {
          byte ch = b[i+offs];
          if( ch >= 'p' && ch <= 'y') {
            bb[i] = (byte)((ch - 'p') + '0');
            negate = true;
          }
          else
            bb[i] = ch;
        }
        break;

      case DisplayA: // ASCII string
          // 'A'..'I' map to 1..9 as positive digits and 'J'..'R' to 1..9 as negative ones; the
          // brace bytes stand for zero as the comments state.
          for( int i = 0; i < len; i++) {
            byte ch = b[i+offs];
          if( ch == '{') {
              // explicitly positive zero
            bb[i] = '0';
          }
          else if( ch >= 'A' && ch <= 'I') {
              // positive
            bb[i] = (byte)((ch - 'A') + '1');
        }
          else if( ch == '}') {
            // negative zero
            bb[i] = '0';
            negate = true;
          }
          else if( ch >= 'J' && ch <= 'R') {
              // negative
              bb[i] = (byte)((ch - 'J') + '1');
                  negate = true;
          }
          else
          bb[i] = ch;
        }

        break;

      case DisplayH:
        // The same four-way split as DisplayA with the byte values written in hex: one byte for
        // positive zero, a run of nine for positive 1..9, one for negative zero and a run of nine
        // for negative 1..9.
        for( int i = 0; i < len; i++) {
        byte ch = b[i+offs];
        if( ch == (byte)0x7B) {
                  // explicitly positive zero
          bb[i] = (byte)'0';
              }
        else if( ch >= (byte)0x41 && ch <= (byte)0x49) {
          // positive
          bb[i] = (byte)((ch - (byte)0x41) + (byte)'1');
        }
        else if( ch == (byte)0x7D) {
                  // negative zero
          bb[i] = (byte)'0';
                  negate = true;
        }
        else if( ch >= (byte)0x4A && ch <= (byte)0x52) {
                  // negative
          bb[i] = (byte)((ch - (byte)0x4A) + '1');
                  negate = true;
              }
        else
        bb[i] = ch;
    }

      break;

      case DisplayMVS: // EBCDIC zoned digits
      // Within each range the digit is the offset from the range's first byte, e.g. ch − 0xF0; the
      // 0xD0 range also marks the number negative.
      for( int i = 0; i < len; i++) {
        byte ch = b[i+offs];
        if( ch >= (byte)0xF0 && ch <= (byte)0xF9) {
          // unsigned
          bb[i] = (byte)(ch - (byte)0xF0 + (byte)'0');
        }
        else if( ch >= (byte)0xC0 && ch <= (byte)0xC9) {
          // positive
          bb[i] = (byte)(ch - (byte)0xC0 + (byte)'0');
        }
        else if( ch >= (byte)0xD0 && ch <= (byte)0xD9) {
          // negative
          bb[i] = (byte)(ch - (byte)0xD0 + (byte)'0');
            negate = true;
          }
        else
          bb[i] = ch;
        }
      break;
    }

    try {
      // ISO-8859-1 maps each byte to the char of the same value, so bytes pass through unchanged;
      // every Java platform must support that charset, so the fallback to the default charset is
      // not expected to run.
      convert( new String( bb, "iso-8859-1"));
    } catch (UnsupportedEncodingException e) {
      convert( new String( bb));
    }

    // The zone or over-punch sign is applied after parsing.
    if( negate)
    {
      if( this.intVal == null) {
        this.longValPrivate *= -1;
      }
      else {
        this.intVal = this.intVal.negate();
      }
    }
  }

  /**
   * Strips one textual sign mark and parses through convert(byte[], int, int); on a
   * NumberFormatException it marks the value not numeric and retries with only sign, point and
   * digit characters, falling back to zero.
   */
  private void convert( String val)
  {
    // A trailing 'B' is read as "DB" and a trailing 'R' as "CR", both negative; each cuts two
    // characters. A leading '+' becomes '0' so it parses as a digit.
    boolean altered = true;
    boolean negate = false;
    // trim removes leading and trailing characters up to U+0020, including zero bytes left in
    // unused slots of a decoded buffer.
    StringBuilder sb = new StringBuilder( val.trim());

    int lastPosn = sb.length() -1;
    if( lastPosn >= 0) {
      char firstch = sb.charAt( 0);
      char lastch = sb.charAt( lastPosn);
      if( lastch == 'B' && lastPosn != 0)
      {
        negate = true;
        // setLength(lastPosn − 1) drops the last two characters, so "125CR" and "125DB" both
        // become "125". The lastPosn != 0 test keeps a lone "B" or "R" as text.
        sb.setLength( lastPosn - 1);
      }
      else if( lastch == 'R' && lastPosn != 0)
      {
        negate = true;
        sb.setLength( lastPosn - 1);
      }
      else if( firstch == '+')
      {
        // A leading '+' becomes a leading zero, so the length stays the same and convert skips it.
        sb.setCharAt(0, '0');
      }
      else if( lastch == '+')
      {
        sb.setLength( lastPosn);
      }
      else if( lastch == '-')
      {
        sb.setLength( lastPosn);
        negate = true;
      }
      else {
        altered = false;
      }
    }

    try {
      if( altered) {
        val = sb.toString();
      }
      // getBytes uses the platform default charset, and val.length() is passed as the byte count.
      convert( val.getBytes(), 0, val.length());
      // A successful parse clears the not-numeric flag.
      this.setiAmNotNumeric( false);
    }

    catch( NumberFormatException e) {

      // Try to pick up bad data that can be saved
      this.setiAmNotNumeric( true);

      // keep only sign, point and digit characters
      StringBuilder eSb = new StringBuilder();

      // The cleaned copy turns leading and trailing blanks into zeros, then keeps only '-', '.'
      // and digits, with ',' turned into '.' when the global decimal point is ','. For "12 3A" the
      // inner blank and the 'A' are dropped, giving "123".
      boolean changeDP = Memory.getGlobalDecimal() == ',';
      char[] chArray = val.toCharArray();
      for( int i = 0; i < chArray.length; i++)
      {
        if( chArray[i] == ' ')
        {
          chArray[i] = '0';
        }
        else
          break;
      }
      for( int i = chArray.length -1; i >= 0; i--)
      {
        if( chArray[i] == ' ')
        {
          chArray[i] = '0';
        }
        else
          break;
      }
      val = String.valueOf( chArray);
      for( int i = 0; i < val.length(); i++)
      {
        char ch = val.charAt( i);
        if( ch == '-' || ch == '.' || (ch >= '0' && ch <= '9'))
          eSb.append(ch);
        else if( ch == ',' && changeDP)
        {
          eSb.append('.');
        }
      }

      try {
        String val2 = eSb.toString();
        convert( val2.getBytes(), 0, val2.length());
      }

      // Set zero on any exception that falls here
      catch( NumberFormatException f) {
        // If the cleaned text still fails, both fields are set to zero.
        this.longValPrivate = 0;
        this.intVal = BIZERO;
      }
    }

    // negate records only the textual suffix sign found above; a '-' kept inside the text was
    // handled by convert.
    if( negate)
    {
      if( this.intVal == null) {
        this.longValPrivate *= -1;
      }
      else {
        this.intVal = this.intVal.negate();
      }
    }
  }

  @Override
  public void convert( Memory m, int offs, int len, InternalRep rep)
  {
    // Same decoding as the byte-array overload, reading through m.getByte, except that the
    // DisplayMVS case honours a separate sign byte and turns unmatched bytes into blanks.
    boolean negate = false;
    byte[] bb = new byte[len];

    switch( rep) {
      case DisplayP: // negative digits over-punched as p..y
        for( int i = 0; i < len; i++) {
          byte ch = m.getByte(i+offs);
          if( ch >= 'p' && ch <= 'y') {
            bb[i] = (byte)((ch - 'p') + '0');
            negate = true;
          }
          else
            bb[i] = ch;
        }
        break;

      case DisplayA: // ASCII string
        for( int i = 0; i < len; i++) {
          byte ch = m.getByte(i+offs);
          if( ch == '{') {
            // explicitly positive zero
            bb[i] = '0';
          }
          else if( ch >= 'A' && ch <= 'I') {
            // positive
            bb[i] = (byte)((ch - 'A') + '1');
          }
          else if( ch == '}') {
            // negative zero
            bb[i] = '0';
            negate = true;
          }
          else if( ch >= 'J' && ch <= 'R') {
            // negative
            bb[i] = (byte)((ch - 'J') + '1');
            negate = true;
          }
          else
            bb[i] = ch;
        }

        break;

      case DisplayH:
        for( int i = 0; i < len; i++) {
          byte ch = m.getByte(i+offs);
          if( ch == (byte)0x7B) {
            // explicitly positive zero
            bb[i] = (byte)'0';
          }
          else if( ch >= (byte)0x41 && ch <= (byte)0x49) {
            // positive
            bb[i] = (byte)((ch - (byte)0x41) + (byte)'1');
          }
          else if( ch == (byte)0x7D) {
            // negative zero
            bb[i] = (byte)'0';
            negate = true;
          }
          else if( ch >= (byte)0x4A && ch <= (byte)0x52) {
            // negative
            bb[i] = (byte)((ch - (byte)0x4A) + '1');
            negate = true;
          }
          else
            bb[i] = ch;
        }

        break;

      case DisplayMVS: // EBCDIC zoned digits
        {
        int i = 0;
        // Sign position 4 means a separate leading sign byte: it is tested for the minus value and
        // decoding starts at index 1, leaving bb[0] as a zero byte that trim later removes.
        if( this.getSignPosition() == 4)
        {
          // separate leading sign byte; 0x60 is the EBCDIC minus
          if( (byte)0x60 == m.getByte( offs))
          {
            negate = true;
          }
          i = 1;
        }
        // Sign position 5 means a separate trailing sign byte: len is shortened so the loop stops
        // before it, and the unused last slot of bb stays a zero byte.
        if( this.getSignPosition() == 5)
        {
          // separate trailing sign byte
          if( (byte)0x60 == m.getByte( offs + len - 1))
          {
            negate = true;
          }
          len--;
        }
        for( ; i < len; i++) {
          byte ch = m.getByte( i + offs);
          if( ch >= (byte)0xF0 && ch <= (byte)0xF9) {
            // unsigned
            bb[i] = (byte)(ch - (byte)0xF0 + (byte)'0');
        }
          else if( ch >= (byte)0xC0 && ch <= (byte)0xC9) {
            // positive
            bb[i] = (byte)(ch - (byte)0xC0 + (byte)'0');
          }
          else if( ch >= (byte)0xD0 && ch <= (byte)0xD9) {
            // negative
            bb[i] = (byte)(ch - (byte)0xD0 + (byte)'0');
            negate = true;
      }
      else
            bb[i] = ' ';
    }
      break;
    }
    }

    try {
      convert( new String( bb, "iso-8859-1"));
    } catch (UnsupportedEncodingException e) {
      convert( new String( bb));
  }

    if( negate)
    {
      if( this.intVal == null) {
        this.longValPrivate *= -1;
      }
      else {
        this.intVal = this.intVal.negate();
      }
    }
  }

  @Override
  public String toEngineeringString() { return null; }

  @Override
  public BigDecimal decimalValue()
  {
    // Chooses by whether intVal is set rather than by sigDigits; both give unscaled × 10^-place
    // exactly, so 12345 at place 2 becomes 123.45.
    if( intVal != null) {
      return new BigDecimal(intVal, place);
    }
    return BigDecimal.valueOf( this.longValPrivate, place);
  }

  /**
   * Returns null while the value is held only as a long, which is why the arithmetic tests for
   * null and fills the field first.
   */
  @Override
  public BigInteger bigIntegerValue() { return this.intVal; }

  /**
   * Sets intVal only; sigDigits and the long are left alone, so the representation readers choose
   * does not change.
   */
  @Override
  public void fromBigIntegerValue( BigInteger value) { intVal = value; }

  @Override
  public int getPlace() { return this.place; }

  @Override
  public void setPlace( int p) { this.place = p; }

    @Override
    public long getLongValue() { return this.longValPrivate; }

  @Override
  public String getCachedString() { return this.cachedString; }

  @Override
  public void floor() {}

  @Override
  public void ceil() {}

  @Override
  public int compareZero() {
    return this.compareTo( BignumCustom.ZERO);
  }
}
