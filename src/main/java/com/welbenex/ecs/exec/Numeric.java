/*
 * Implements a numeric variable whose number lives in the Bignum field value, with constructors
 * from many Java types, in-place and two-operand arithmetic, static ...Giving methods that return
 * new results, comparisons, conversions, moves and table subscripting. Operations that change
 * value then clear the cached numericString, so toNumericString rebuilds its text on the next
 * call. Size errors travel with the data: most operations that meet a flagged operand, or divide
 * or take a remainder by zero, flag the target or return a flagged Numeric instead of computing.
 * The Comp1 and Comp2 overloads work on Java float and double values. numericSubscript climbs the
 * parent chain to place a cloned table element and, when Cache.forbid is set, links that clone to
 * the redefinition it overlays.
 */
package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every constructor here ORs FLAG_NUMERIC into flagBits, so inherited Variable code sees each
 * instance as numeric whichever overload built it.
 */
public class Numeric extends Variable implements Cloneable, comparableByteArray {
	private static final long serialVersionUID = 1L;
	/*
	 * Constructors which set the initial value
	 */
	public Numeric() {
		flagBits |= FLAG_NUMERIC;
		// The shared ZERO, tally and conditionCode fields and the size-error results of the static
		// methods are all built through this constructor.
		value = BignumUtils.newBignum();
	}
	public Numeric(String setPic, String setValue) {
		super(setPic, setValue);
		flagBits |= FLAG_NUMERIC;
		// When setValue is null, no Bignum is assigned here; otherwise a trailing minus is first
		// moved to the front, so "12-" is stored as -12.
		if(setValue != null)
			value = BignumUtils.newBignum(quickNumeric(setValue));
	}
	public Numeric(VarInit pic) {
		super(pic);
		// Marks the VarInit passed in as numeric, so the caller's picture object is changed as a
		// side effect.
		pic.setNumeric(true);
		flagBits |= FLAG_NUMERIC;
		value = BignumUtils.newBignum();
	}
	public Numeric(Bignum other) {
		flagBits |= FLAG_NUMERIC;
		value = BignumUtils.newBignum(other);
	}
	public Numeric(boolean dummy, Bignum other) {
		flagBits |= FLAG_NUMERIC;
		// Stores the given Bignum itself, with no newBignum call; the boolean only selects this
		// overload and is never read. The ...Giving methods pass the results of Bignum add,
		// subtract, multiply, divide and remainder through here.
		value = other;
	}
	public Numeric(String x) {
		flagBits |= FLAG_NUMERIC;
		// Keeps the literal exactly as typed; toCompareString returns it in place of the computed
		// value under RuntimeEnvironment.isIBM when no pointerMemory is attached.
		setOrigNumString(x);
		value = BignumUtils.newBignum(quickNumeric(x));
	}
	public Numeric(Index x) {
		flagBits |= FLAG_NUMERIC;
		value = BignumUtils.newBignum(x.toInt());
	}
	public Numeric(int x) {
		flagBits |= FLAG_NUMERIC;
		value = BignumUtils.newBignum(x);
	}
	public Numeric(boolean x) {
		flagBits |= FLAG_NUMERIC;
		// true becomes 1 and false becomes 0.
		value = BignumUtils.newBignum(x ? 1: 0);
	}
	public Numeric(long x) {
		flagBits |= FLAG_NUMERIC;
		value = BignumUtils.newBignum(x);
	}
	public Numeric(double x) {
		flagBits |= FLAG_NUMERIC;
		value = BignumUtils.newBignum(x);
	}
	public Numeric(char x) {
		flagBits |= FLAG_NUMERIC;
		value = BignumUtils.newBignum(x);
	}
	public Numeric(Numeric other) {
		flagBits |= FLAG_NUMERIC;
		// Takes toModifyBignum rather than toBignum, so a source redefined from a DataPointer
		// contributes its pointer address; the source's size-error flag is carried over too.
		value = other.toModifyBignum();
		if(other.isSizeError())
			setSizeError();
	}
	public int getStorageClass() { return 0; }
	public final boolean isNumericInstance() { return true; }
	// ------------- INITIALIZATION VALUE ---------------
	public Numeric initialValue(int... initValue) {
		// Resets the variable, builds a new VarInit holding the initial digits, installs it as the
		// picture and adds it to the list returned by resetVarInit; returning this lets
		// declarations chain calls.
		reset();
		VarInit pic = new VarInit();
		pic.setInitialValue(initValue);
		setPicture(pic);
		resetVarInit().add(pic);
		return this;
	}
	public Numeric initialValue(long initValue) {
		reset();
		VarInit pic = new VarInit();
		pic.setLongInitialValue(initValue);
		setPicture(pic);
		resetVarInit().add(pic);
		return this;
	}
	public Numeric numDigits(int initValue) {
		// Only takes effect once a VarInit exists; before that the digit count is silently
		// dropped.
		if(varInit != null)
			varInit.numDigits(initValue);
		return this;
	}
	// ------------- ARRAY DECLARATIONS ---------------
	public final NumericSubscript createNumericArray(int totalsize) {
		return createNumericArray(totalsize, false);
	}
	public final NumericSubscript createNumericArray(int totalsize, boolean isIndexedBy) {
		// Only a null from createArraySiz aborts, and dim is computed before that test; on success
		// the new NumericSubscript is registered as this variable's subscript child.
		int siz[] = createArraySiz(totalsize);
		int dim[] = createArrayDim(totalsize, isIndexedBy);
		if(siz == null)
			return null;
		NumericSubscript vs = new NumericSubscript(this, dim, siz);
		setSubscriptChild(vs);
		return vs;
	}
	public final NumericSubscript createNumericArray(int totalsize, NumericSubscript redefinedFrom) {
		return createNumericArray(totalsize, redefinedFrom, false);
	}
	public final NumericSubscript createNumericArray(int totalsize, NumericSubscript redefinedFrom, boolean isIndexedBy) {
		// Create an array in memory which REDEFINES another array (that is from).
		int siz[] = createArraySiz(totalsize);
		int dim[] = createArrayDim(totalsize, isIndexedBy);
		if(siz == null)
			return null;
		// Same as the plain overload except that the array being redefined is handed to the
		// NumericSubscript.
		NumericSubscript vs = new NumericSubscript(this, dim, siz, redefinedFrom);
		setSubscriptChild(vs);
		return vs;
	}
	public final boolean isNumericDisplay() { return true; }
	public final boolean isDefinedNumeric() { return true; }
	protected int getBasicType() { return super.getBasicType(16); }
	/**
	 * Both forms OR in 0x10, the same bit getBasicType() passes as 16, so the reported type
	 * carries it whatever preferred type the caller gives.
	 */
	protected int getBasicType(int preferredType) { return super.getBasicType(preferredType | 0x10); }
	public int getType() { return getBasicType(16); }
	//basic numeric interface support (not always valid conversion)
	public Numeric get(Numeric array[], int key[]) {
		// checkBounds decides; on failure handleBoundsError gets the key as text such as "[3, 0]"
		// and, if it returns, the first element is returned so the caller still receives an
		// object.
		if(checkBounds(key))
			return array[key[0]];
		handleBoundsError(Arrays.toString(key));
		return array[0];
	}
	public Numeric get(Numeric array[][], int key[]) {
		if(checkBounds(key))
			return array[key[0]][key[1]];
		handleBoundsError(Arrays.toString(key));
		return array[0][0];
	}
	public Numeric get(Numeric array[][][], int key[]) {
		if(checkBounds(key))
			return array[key[0]][key[1]][key[2]];
		handleBoundsError(Arrays.toString(key));
		return array[0][0][0];
	}
	public Numeric get(Numeric array[][][][], int key[]) {
		if(checkBounds(key))
			return array[key[0]][key[1]][key[2]][key[3]];
		handleBoundsError(Arrays.toString(key));
		return array[0][0][0][0];
	}
	public Numeric get(Numeric array[][][][][], int key[]) {
		if(checkBounds(key))
			return array[key[0]][key[1]][key[2]][key[3]][key[4]];
		handleBoundsError(Arrays.toString(key));
		return array[0][0][0][0][0];
	}
	public Numeric get(Numeric array[][][][][][], int key[]) {
		if(checkBounds(key))
			return array[key[0]][key[1]][key[2]][key[3]][key[4]][key[5]];
		handleBoundsError(Arrays.toString(key));
		return array[0][0][0][0][0][0];
	}
	public Numeric get(Numeric array[][][][][][][], int key[]) {
		if(checkBounds(key))
			return array[key[0]][key[1]][key[2]][key[3]][key[4]][key[5]][key[6]];
		handleBoundsError(Arrays.toString(key));
		return array[0][0][0][0][0][0][0];
	}
	public Numeric get(Numeric array[][][][][][][][], int key[]) {
		if(checkBounds(key))
			return array[key[0]][key[1]][key[2]][key[3]][key[4]][key[5]][key[6]][key[7]];
		handleBoundsError(Arrays.toString(key));
		return array[0][0][0][0][0][0][0][0];
	}
	public Numeric get(NumericSubscript array, int key[]) {
		if(checkBounds(key))
			return array.get(key);
		handleBoundsError(Arrays.toString(key));
		// A failed bounds check yields the shared ArrayIndexOutOfBoundsVariable.garbage object
		// rather than an element of the subscript.
		return ArrayIndexOutOfBoundsVariable.garbage;
	}
	// ------------- INSTANCE REGISTERS / FIELDS ---------------
	public static boolean onSizeErrorCond = false;
	/**
	 * final fixes only the reference; these objects are ordinary mutable Numerics, so a move or
	 * add on one is seen by every caller that uses it.
	 */
	public static final Numeric conditionCode = new Numeric();
	public static final Numeric tally = new Numeric();
	public static final Numeric ZERO = new Numeric();
	/**
	 * The arithmetic and move methods either change this Bignum in place or replace it, and then
	 * clear numericString.
	 */
	protected Bignum value;
	/**
	 * Padding source for toNationalString, which takes at most 31 characters from it.
	 */
	private static final String spacesString = "                                                                                                ";
	// ------------- METHODS ---------------
	public boolean isZero() {
		try {
			// Any exception from the Bignum, including the NullPointerException of an unset value,
			// makes the variable count as zero.
			return value.isZero();
		} catch(Exception  zeroException) {
			return true;
		}
	}
	public int compareZero() {
		try {
			// Any exception makes the value compare as equal to zero.
			return value.compareZero();
		} catch(Exception e) {
			return 0;
		}
	}
	/**
	 * For a numeric item, comparing with spaces is the same as comparing with zero.
	 */
	public int compareSpaces() { return compareZero(); }
	// NaN, +- Infinity
	public boolean isNaN() { return false; }
	public void setNaN() {}
	public boolean isNegativeInfinity() { return false; }
	public void setNegativeInfinity() {}
	public boolean isPositiveInfinity() { return false; }
	public void setPositiveInfinity() {}
	/**
	 * Built from the two infinity queries, so a subclass that overrides those gets matching
	 * isInfinite and setInfinite; in this class the queries return false and the setters do
	 * nothing.
	 */
	public boolean isInfinite() { return isPositiveInfinity() || isNegativeInfinity(); }
	public void setInfinite() { setPositiveInfinity(); }
	/*
	 * Arithmetic operations
	 */
	//add
	public Numeric add(Numeric other) {
		// A flagged operand marks this variable and leaves value untouched; otherwise value is
		// updated in place.
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		value.adding(other.toBignum());
		numericString = null;
		return this;
	}
	public Numeric add(Bignum other) {
		// No size-error check is possible here because a raw Bignum carries no flag.
		value.adding(other);
		numericString = null;
		return this;
	}
	public Variable add(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		// value is replaced by the Bignum that add returns; this variable's previous number is not
		// read, so the result is other + other2 alone.
		value = (other.toBignum()).add(other2.toBignum());
		numericString = null;
		return this;
	}
	public Variable add(Bignum other, Numeric other2) {
		if(other2.isSizeError()) {
			setSizeError();
			return this;
		}
		value = other.add(other2.toBignum());
		numericString = null;
		return this;
	}
	public Variable add(Numeric other, Bignum other2) {
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().add(other2);
		numericString = null;
		return this;
	}
	public Variable add(Bignum other, Bignum other2) {
		value = other.add(other2);
		numericString = null;
		return this;
	}
	/**
	 * Only a final '-' is moved: "123-" gives "-123", while "-123" and "12-3" come back unchanged.
	 * The text must have at least one character or charAt throws StringIndexOutOfBoundsException.
	 */
	private final String quickNumeric(String numRep) {
		// quick numeric string to numeric string converter: moves a trailing minus sign to the front
		int ix = numRep.length() - 1;
		if(numRep.charAt(ix) != '-') {
			return numRep;
		}
		return "-" + numRep.substring(0, ix);
	}
	/**
	 * Keeps access to the Variable copy, since copy below is overridden to return a Numeric.
	 */
	protected final comparableByteArray copyVariable() { return super.copy(); }
	public comparableByteArray copy() {
		// Goes through the copy constructor, so the result gets its value from toModifyBignum and
		// keeps the size-error flag.
		return new Numeric(this);
	}
	public Numeric add(int x) {
		// Unlike the Numeric overloads, a size error already on this variable blocks the addition
		// and leaves value as it is.
		if(isSizeError())
			return this;
		value.adding(x);
		numericString = null;
		return this;
	}
	public Numeric add(Index x) {
		return add(x.toInt());
	}
	public Numeric add(int x, int y) {
		// x + y is summed as int before being stored, so 2147483647 + 1 wraps to -2147483648; the
		// size-error state is not consulted.
		value.make(x + y);
		numericString = null;
		return this;
	}
	public Numeric add(Index x, int y) {
		return add(x.toInt(), y);
	}
	public Numeric add(int x, Index y) {
		return add(x, y.toInt());
	}
	public Numeric add(Index x, Index y) {
		return add(x.toInt(), y.toInt());
	}
	// static methods
	public static Comp1 addGiving(Comp1 x, Comp1 y) {
		// Comp1 pairs are summed in float and give a Comp1; any pair involving a Comp2 is summed
		// in double and gives a Comp2.
		return new Comp1(x.toFloat() + y.toFloat());
	}
	public static Comp2 addGiving(Comp1 x, Comp2 y) {
		return new Comp2(x.toFloat() + y.toDouble());
	}
	public static Comp2 addGiving(Comp2 x, Comp1 y) {
		return new Comp2(x.toDouble() + y.toFloat());
	}
	public static Comp2 addGiving(Comp2 x, Comp2 y) {
		return new Comp2(x.toDouble() + y.toDouble());
	}
	public static Numeric addGiving(Numeric x, Numeric y) {
		// A size error on either input produces a new Numeric flagged by setNumericSizeError
		// instead of a sum.
		if(x.isSizeError() || y.isSizeError())
			return new Numeric().setNumericSizeError();
		return new Numeric(true, x.toBignum().add(y.toBignum()));
	}
	public static Numeric addGiving(Numeric x, Bignum y) {
		if(x.isSizeError())
			return new Numeric().setNumericSizeError();
		return new Numeric(true, x.toBignum().add(y));
	}
	public static Numeric addGiving(Numeric x, Index y) {
		if(x.isSizeError())
			return new Numeric().setNumericSizeError();
		return new Numeric(true, x.toBignum().add(y.toInt()));
	}
	public static Numeric addGiving(Bignum x, Numeric y) {
		if(y.isSizeError())
			return new Numeric().setNumericSizeError();
		return new Numeric(true, x.add(y.toBignum()));
	}
	public static Numeric addGiving(Bignum x, Bignum y) {
		return new Numeric(true, x.add(y));
	}
	public static Numeric addGiving(Bignum x, Index y) {
		return new Numeric(true, x.add(y.toInt()));
	}
	public static Numeric addGiving(Index x, Numeric y) {
		if(y.isSizeError())
			return new Numeric().setNumericSizeError();
		return new Numeric(true, y.toBignum().add(x.toInt()));
	}
	public static Numeric addGiving(Index x, Bignum y) {
		return new Numeric(true, y.add(x.toInt()));
	}
	public static Numeric addGiving(Index x, Index y) {
		// Sums as int, so it wraps on overflow in the same way as add(int, int), and builds the
		// result through the int constructor.
		return new Numeric(x.toInt() + y.toInt());
	}
	// addRounded
	public Numeric addRounded(Numeric other) {
		// In this class the Rounded variants perform the same steps as the plain operations they
		// mirror.
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		value.adding(other.toBignum());
		numericString = null;
		return this;
	}
	public Numeric addRounded(Bignum other) {
		value.adding(other);
		numericString = null;
		return this;
	}
	public Variable addRounded(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().add(other2.toBignum());
		numericString = null;
		return this;
	}
	public Variable addRounded(Bignum other, Numeric other2) {
		if(other2.isSizeError()) {
			setSizeError();
			return this;
		}
		value = other.add(other2.toBignum());
		numericString = null;
		return this;
	}
	public Variable addRounded(Numeric other, Bignum other2) {
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().add(other2);
		numericString = null;
		return this;
	}
	public Variable addRounded(Bignum other, Bignum other2) {
		value = other.add(other2);
		numericString = null;
		return this;
	}
	//sub
	public Numeric sub(Numeric other) {
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		value.subtracting(other.toBignum());
		numericString = null;
		return this;
	}
	public Numeric sub(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		// The result is other - other2; this variable's previous number is not used.
		value = other.toBignum().subtract(other2.toBignum());
		numericString = null;
		return this;
	}
	// static methods
	public static Comp1 subGiving(Comp1 x, Comp1 y) {
		return new Comp1(x.toFloat() - y.toFloat());
	}
	public static Comp2 subGiving(Comp1 x, Comp2 y) {
		return new Comp2(x.toFloat() - y.toDouble());
	}
	public static Comp2 subGiving(Comp2 x, Comp1 y) {
		return new Comp2(x.toDouble() - y.toFloat());
	}
	public static Comp2 subGiving(Comp2 x, Comp2 y) {
		return new Comp2(x.toDouble() - y.toDouble());
	}
	public static Numeric subGiving(Numeric x, Numeric y) {
		if(x.isSizeError() || y.isSizeError())
			return new Numeric().setNumericSizeError();
		return new Numeric(true, x.toBignum().subtract(y.toBignum()));
	}
	public static Numeric negateGiving(Numeric x) {
		if(x.isSizeError())
			return new Numeric().setNumericSizeError();
		// Returns the new Numeric built by negate, not x.
		return x.negate();
	}
	public Numeric negate() {
		// Wraps the Bignum returned by value.negate() directly, with no newBignum call.
		return new Numeric(true, value.negate());
	}
	// subRounded
	public Numeric subRounded(Numeric other) {
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		value.subtracting(other.toBignum());
		numericString = null;
		return this;
	}
	public Numeric subRounded(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().subtract(other2.toBignum());
		numericString = null;
		return this;
	}
	//mul
	public Numeric mul(Numeric other) {
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		Bignum otherBignum = other.toBignum();
		value.multiplying(otherBignum);
		numericString = null;
		return this;
	}
	public Numeric mul(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().multiply(other2.toBignum());
		numericString = null;
		return this;
	}
	// static methods
	public static Comp1 mulGiving(Comp1 x, Comp1 y) {
		return new Comp1(x.toFloat() * y.toFloat());
	}
	public static Comp2 mulGiving(Comp1 x, Comp2 y) {
		return new Comp2(x.toFloat() * y.toDouble());
	}
	public static Comp2 mulGiving(Comp2 x, Comp1 y) {
		return new Comp2(x.toDouble() * y.toFloat());
	}
	public static Comp2 mulGiving(Comp2 x, Comp2 y) {
		return new Comp2(x.toDouble() * y.toDouble());
	}
	public static Numeric mulGiving(Numeric x, Numeric y) {
		if(x.isSizeError() || y.isSizeError())
			return new Numeric().setNumericSizeError();
		return new Numeric(true, x.toBignum().multiply(y.toBignum()));
	}
	// mulRounded
	public Numeric mulRounded(Numeric other) {
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		Bignum otherBignum = other.toBignum();
		value.multiplying(otherBignum);
		numericString = null;
		return this;
	}
	public Numeric mulRounded(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().multiply(other2.toBignum());
		numericString = null;
		return this;
	}
	//div
	public Numeric div(Numeric other) {
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		Bignum otherBignum = other.toBignum();
		// A zero divisor is reported as a size error before dividing, and value stays unchanged.
		if(otherBignum.isZero()) {
			setSizeError();
			return this;
		}
		value.dividing(otherBignum);
		numericString = null;
		return this;
	}
	public Numeric div(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		// other is the dividend and other2 the divisor; only the divisor is tested for zero.
		Bignum otherBignum = other2.toBignum();
		if(otherBignum.isZero()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().divide(otherBignum);
		numericString = null;
		return this;
	}
	// static methods
	public static Comp1 divGiving(Comp1 x, Comp1 y) {
		float val2 = y.toFloat();
		// A zero divisor returns a new Comp1 of 0.0 marked by setSizeError, so the float division
		// never runs with a zero divisor.
		if(val2 == 0) {
			return (Comp1) new Comp1(0.0f).setSizeError();
		}
		return new Comp1(x.toFloat() / val2);
	}
	public static Comp2 divGiving(Comp1 x, Comp2 y) {
		double val2 = y.toDouble();
		if(val2 == 0) {
			return (Comp2) new Comp2(0.0).setSizeError();
		}
		return new Comp2(x.toFloat() / val2);
	}
	public static Comp2 divGiving(Comp2 x, Comp1 y) {
		float val2 = y.toFloat();
		if(val2 == 0) {
			return (Comp2) new Comp2(0.0).setSizeError();
		}
		return new Comp2(x.toDouble() / val2);
	}
	public static Comp2 divGiving(Comp2 x, Comp2 y) {
		double val2 = y.toDouble();
		if(val2 == 0) {
			return (Comp2) new Comp2(0.0).setSizeError();
		}
		return new Comp2(x.toDouble() / val2);
	}
	public static Numeric divGiving(Numeric x, Numeric y) {
		// Only a zero divisor produces a flagged result here; the inputs' own size-error flags are
		// not examined, unlike addGiving.
		Bignum otherBignum = y.toBignum();
		if(otherBignum.isZero()) {
			return (Numeric)new Numeric().setSizeError();
		}
		return new Numeric(true, x.toBignum().divide(otherBignum));
	}
	// divRounded
	public Numeric divRounded(Numeric other) {
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		Bignum otherBignum = other.toBignum();
		if(otherBignum.isZero()) {
			setSizeError();
			return this;
		}
		value.dividing(otherBignum);
		numericString = null;
		return this;
	}
	public Numeric divRounded(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		Bignum otherBignum = other2.toBignum();
		if(otherBignum.isZero()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().divide(otherBignum);
		numericString = null;
		return this;
	}
	//mod
	public Numeric mod(Numeric other) {
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		Bignum otherBignum = other.toBignum();
		if(otherBignum.isZero()) {
			setSizeError();
			return this;
		}
		// mod and rem call the same remaindering operation, so in this class both give the same
		// result.
		value.remaindering(otherBignum);
		numericString = null;
		return this;
	}
	public Numeric mod(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		Bignum otherBignum = other2.toBignum();
		if(otherBignum.isZero()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().remainder(otherBignum);
		numericString = null;
		return this;
	}
	// static methods
	public static Comp1 modGiving(Comp1 x, Comp1 y) {
		float val2 = y.toFloat();
		if(val2 == 0) {
			return (Comp1) new Comp1(0.0f).setSizeError();
		}
		// Java % on floating values keeps the dividend's sign: -7 % 3 gives -1.0.
		return new Comp1(x.toFloat() % val2);
	}
	public static Comp2 modGiving(Comp1 x, Comp2 y) {
		double val2 = y.toDouble();
		if(val2 == 0) {
			return (Comp2) new Comp2(0.0f).setSizeError();
		}
		return new Comp2(x.toFloat() % val2);
	}
	public static Comp2 modGiving(Comp2 x, Comp1 y) {
		float val2 = y.toFloat();
		if(val2 == 0) {
			return (Comp2) new Comp2(0.0f).setSizeError();
		}
		return new Comp2(x.toDouble() % val2);
	}
	public static Comp2 modGiving(Comp2 x, Comp2 y) {
		double val2 = y.toDouble();
		if(val2 == 0) {
			return (Comp2) new Comp2(0.0f).setSizeError();
		}
		return new Comp2(x.toDouble() % val2);
	}
	public static Numeric modGiving(Numeric x, Numeric y) {
		Bignum otherBignum = y.toBignum();
		if(otherBignum.isZero()) {
			return (Numeric)new Numeric().setSizeError();
		}
		return new Numeric(true, x.toBignum().remainder(otherBignum));
	}
	// rem
	public Numeric rem(Numeric other) {
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		Bignum otherBignum = other.toBignum();
		if(otherBignum.isZero()) {
			setSizeError();
			return this;
		}
		value.remaindering(otherBignum);
		numericString = null;
		return this;
	}
	public Numeric rem(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		Bignum otherBignum = other2.toBignum();
		if(otherBignum.isZero()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().remainder(otherBignum);
		numericString = null;
		return this;
	}
	// static methods
	public static Comp1 remGiving(Comp1 x, Comp1 y) {
		float val2 = y.toFloat();
		if(val2 == 0) {
			return (Comp1) new Comp1(0.0f).setSizeError();
		}
		return new Comp1(x.toFloat() % val2);
	}
	public static Comp2 remGiving(Comp1 x, Comp2 y) {
		double val2 = y.toDouble();
		if(val2 == 0) {
			return (Comp2) new Comp2(0.0f).setSizeError();
		}
		return new Comp2(x.toFloat() % val2);
	}
	public static Comp2 remGiving(Comp2 x, Comp1 y) {
		float val2 = y.toFloat();
		if(val2 == 0) {
			return (Comp2) new Comp2(0.0f).setSizeError();
		}
		return new Comp2(x.toDouble() % val2);
	}
	public static Comp2 remGiving(Comp2 x, Comp2 y) {
		double val2 = y.toDouble();
		if(val2 == 0) {
			return (Comp2) new Comp2(0.0f).setSizeError();
		}
		return new Comp2(x.toDouble() % val2);
	}
	public static Numeric remGiving(Numeric x, Numeric y) {
		Bignum otherBignum = y.toBignum();
		if(otherBignum.isZero()) {
			return (Numeric)new Numeric().setSizeError();
		}
		return new Numeric(true, x.toBignum().remainder(otherBignum));
	}
	// remainder computed from a given quotient: x - quotient * y
	public static Numeric remGiving(Numeric x, Numeric y, Numeric quotient) {
		// Computes x - quotient * y through mulGiving and subGiving: with x = 17, y = 5 and
		// quotient 3 the result is 17 - 15 = 2. The quotient's own size error is caught inside
		// mulGiving.
		if(x.isSizeError() || y.isSizeError()) {
			return new Numeric().setNumericSizeError();
		}
		Bignum otherBignum = y.toBignum();
		if(otherBignum.isZero()) {
			return new Numeric().setNumericSizeError();
		}
		return subGiving(x, mulGiving(quotient, y));
	}
	public static Numeric remGiving(Numeric x, Numeric y, Variable quotient) {
		if(x.isSizeError() || y.isSizeError()) {
			return new Numeric().setNumericSizeError();
		}
		Bignum otherBignum = y.toBignum();
		if(otherBignum.isZero()) {
			return new Numeric().setNumericSizeError();
		}
		// The quotient, of any Variable type, is first wrapped as a Numeric so the Numeric
		// mulGiving overload applies.
		return subGiving(x, mulGiving(new Numeric(quotient.toBignum()), y));
	}
	// pow
	public Numeric pow(Numeric other) {
		// A flagged exponent returns a new flagged Numeric and leaves this variable unchanged and
		// unflagged, whereas the other in-place operations flag this variable.
		if(other.isSizeError()) {
			return new Numeric().setNumericSizeError();
		}
		value.powing(other.toBignum());
		numericString = null;
		return this;
	}
	public Numeric pow(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().pow(other2.toBignum());
		numericString = null;
		return this;
	}
	// static methods
	public static Comp1 powGiving(Comp1 x, Comp1 y) {
		// Every Comp power is computed by Math.pow in double; only the Comp1-with-Comp1 overload
		// returns a Comp1.
		return new Comp1(Math.pow(x.toDouble(), y.toDouble()));
	}
	public static Comp2 powGiving(Comp1 x, Comp2 y) {
		return new Comp2(Math.pow(x.toDouble(), y.toDouble()));
	}
	public static Comp2 powGiving(Comp2 x, Comp1 y) {
		return new Comp2(Math.pow(x.toDouble(), y.toDouble()));
	}
	public static Comp2 powGiving(Comp2 x, Comp2 y) {
		return new Comp2(Math.pow(x.toDouble(), y.toDouble()));
	}
	public static Numeric powGiving(Numeric x, Numeric y) {
		// Computed in double through Math.pow with no size-error checks, so 2 and 10 store 1024.0
		// through the double constructor and large results carry double precision only.
		return new Numeric(Math.pow(x.toDouble(), y.toDouble()));
	}
	// powRounded
	public Numeric powRounded(Numeric other) {
		if(other.isSizeError()) {
			setSizeError();
			return this;
		}
		value.powing(other.toBignum());
		numericString = null;
		return this;
	}
	public Numeric powRounded(Numeric other, Numeric other2) {
		if(other.isSizeError() || other2.isSizeError()) {
			setSizeError();
			return this;
		}
		value = other.toBignum().pow(other2.toBignum());
		numericString = null;
		return this;
	}
	public boolean isBetween(Numeric x, Numeric y) {
		// Inclusive at both ends: true when x <= this <= y.
		return (compare(x) >= 0 && compare(y) <= 0);
	}
	//compare
	void performNumericValidation(Object A) {
		// A is cast to Numeric unconditionally; its content is checked only when its Bignum
		// requests validation and A is a DisplayP, DisplayMVS or PackedDecimalI.
		if(((Numeric)A).value.requiresNumericValidate()) {
			if(A instanceof DisplayP) {
				((DisplayP)A).checkNumericContent();
			} else if(A instanceof DisplayMVS) {
				((DisplayMVS)A).checkNumericContent();
			} else if(A instanceof PackedDecimalI) {
				((PackedDecimalI)A).checkNumericContent();
			}
		}
	}
	/**
	 * 
	 * @param Numeric A to compare
	 * @return negative if this less than A
	 * @return 0 if this equals A
	 * @return >0 if this greater than A
	 */
	public int compare(Numeric A) {
		int rc = 0;
		// Both sides are validated before their Bignums are read. If either reports itself not
		// numeric, the comparison falls back to the String overload on A's text; otherwise the
		// numbers are compared.
		performNumericValidation(this);
		performNumericValidation(A);
		Bignum aValue = toBignum();
		Bignum bValue = A.toBignum();
		if(aValue.isiAmNotNumeric() || bValue.isiAmNotNumeric()) {
			rc = compare(A.toString());
		} else {
			rc = value.compareTo(bValue);
		}
		return rc;
	}
	public int compare(Numeric A, String collatingSequence) {
		int rc = 0;
		toBignum();
		Bignum bValue = A.toBignum();
		// Compares numerically and ignores collatingSequence; no validation and no not-numeric
		// fallback take place here.
		rc = value.compareTo(bValue);
		return rc;
	}
	/**
	 * 
	 * @param int A to compare
	 * @return negative if this less than A
	 * @return 0 if this equals A
	 * @return >0 if this greater than A
	 */
	public int compare(int A, String collatingSequence) {
		int rc = 0;
		// Compares value.intValue() with A and returns exactly -1, 0 or 1; collatingSequence is
		// not used.
		int mine = value.intValue();
		if(mine < A)
			rc = -1;
		else if(mine > A)
			rc = 1;
		return rc;
	}
	public int compare(Variable A) {
		// LOW_VALUES is matched by identity: the result is 0 only when getBytes() equals length()
		// zero bytes, and 1 otherwise.
		if(A == Variable.LOW_VALUES) {
			if(Arrays.equals(getBytes(), new byte[length()]))
				return 0;
			else
				return 1;
		}
		int rc = 0;
		performNumericValidation(this);
		if(A.isTypeNumeric()) {
			performNumericValidation((Numeric) A);
		}
		// Special values use the Variable comparison; numeric-edited items compare numerically
		// with no fallback; anything else uses the text comparison when either side is not
		// numeric, and the Variable comparison otherwise.
		if(A.isSpecial()) {
			rc = super.compare(A);
		} else {
			if(A.isTypeNumericEdited()) {
				toBignum();
				Bignum bValue = A.toBignum();
				rc = value.compareTo(bValue);
			} else {
				Bignum aValue = toBignum();
				Bignum bValue = A.toBignum();
				if(aValue.isiAmNotNumeric() || bValue.isiAmNotNumeric()) {
					rc = compare(A.toString());
				} else {
					rc = super.compare(A);
				}
			}
		}
		return rc;
	}
	public int compare(Comp1 A) {
		// Comp1's compare measures A against this, so its sign is inverted and the result reduced
		// to -1, 0 or 1.
		int rc = A.compare(this);
		// Flip
		if(rc < 0)
			rc = 1;
		else if(rc > 0)
			rc = -1;
		return rc;
	}
	public int compare(Comp2 A) {
		int rc = A.compare(this);
		// Flip
		if(rc < 0)
			rc = 1;
		else if(rc > 0)
			rc = -1;
		return rc;
	}
	// convert
	public char toChar() {
		return (char) (value.intValue());
	}
	public byte toByte() {
		// The narrowing casts keep only the low bits of intValue: 300 becomes (byte) 44.
		return (byte) value.intValue();
	}
	public short toShort() {
		return (short) value.intValue();
	}
	public int toInt() {
		return value.intValue();
	}
	public long toLong() {
		return value.longValue();
	}
	public String toString() {
		return value.toString();
	}
	public int lengthNational() { return getAcceptSize(); }
	public int getAcceptSize() {
		// Fixed at 22 characters here; lengthNational and toNationalString both use this width.
		return 22;
	}
	public String toNationalString() {
		// Pads the display text on the left with spaces up to getAcceptSize(), at most 31 of them:
		// "123" becomes 19 spaces plus "123". Text already that long or longer is returned
		// unchanged.
		String rc = toDisplayString();
		if(rc == null)
			return null;
		int targetSize = getAcceptSize();
		if(targetSize > rc.length()) {
			targetSize = targetSize - rc.length();
			if(targetSize > 31)
				targetSize = 31;
			return spacesString.substring(0, targetSize) + rc;
		}
		return rc;
	}
	public String toNationalString(int targetSize) {
		String rc = toNationalString();
		if(rc == null)
			return rc;
		// A targetSize outside 1..159 returns the padded text as is. A smaller target keeps the
		// rightmost characters, so "  123" with 3 gives "123"; a larger one pads on the left with
		// spaces.
		if(targetSize <= 0 || targetSize > 159)
			return rc;
		int resultSize = rc.length();
		if(targetSize < resultSize) {
			return rc.substring(resultSize - targetSize);
		} else if(targetSize == resultSize) {
			return rc;
		}
		return Variable.all(' ', (targetSize - resultSize)) + rc;
	}
	public Bignum toBignum() {
		// When redefined from a DataPointer the number is that pointer's address in a new Bignum;
		// otherwise the stored Bignum itself is returned, so a caller that changes it changes this
		// variable.
		if(redefinedFrom != null && redefinedFrom instanceof DataPointer)
			return BignumUtils.newBignum(((DataPointer)redefinedFrom).getPointerAddress());	
		return value;
	}
	public Bignum toModifyBignum()  {
		if(redefinedFrom != null && redefinedFrom instanceof DataPointer)
			return BignumUtils.newBignum(((DataPointer)redefinedFrom).getPointerAddress());	
		// Differs from toBignum only in passing value through newBignum; move(Numeric),
		// moveR(Numeric) and the copy constructor take this result as their own value.
		return BignumUtils.newBignum(value);
	}
	public float toFloat() {
		return value.floatValue();
	}
	public double toDouble() {
		return value.doubleValue();
	}
	public boolean toBoolean() {
		return !value.isZero();
	}
	public String toNumericString() {
		// Returns the string cached in numericString when present; with alwaysFlush set the text
		// is rebuilt each time and the cache is left empty.
		if(numericString != null)
			return numericString;
		if(alwaysFlush)
			return value.toString();
		numericString = value.toString();
		return numericString;
	}
	public String toScalelessString() {
		return value.toString();
	}
	public Variable moveZeroes() {
		return move(0);
	}
	public Variable moveAll(char x) {
		// Besides dropping the cached string, clears the valid and dirty flags after the
		// superclass fill; the other move overloads change only value.
		super.moveAll(x);
		numericString = null;
		valid = false;
		dirty = false;
		return this;
	}
	public Variable move(char x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable move(byte x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable move(short x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable move(int x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable move(long x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable move(String x) {
		if(LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finest("param="+x+". getName()="+getName()+". ");
		// The text goes to Bignum.make as is, without the trailing-minus handling that the String
		// constructor applies.
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveNational(String x) {
		if(LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finest("param="+x+". getName()="+getName()+". ");
		return move(x);
	}
	public Variable move(char[] x) {
		// Uses the whole array; the other overloads take a length, or a start position and a
		// length.
		value.make(x, x.length);
		numericString = null;
		return this;
	}
	public Variable move(char[] x, int len) {
		value.make(x, len);
		numericString = null;
		return this;
	}
	public Variable move(char[] x, int startpos, int len) {
		value.make(x, startpos, len);
		numericString = null;
		return this;
	}
	public Variable move(byte[] x) {
		value.make(x, x.length);
		numericString = null;
		return this;
	}
	public Variable move(byte[] x, int len) {
		value.make(x, len);
		numericString = null;
		return this;
	}
	public Variable move(byte[] x, int startpos, int len) {
		value.make(x, startpos, len);
		numericString = null;
		return this;
	}
	public Variable move(Bignum x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable move(float x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable move(double x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable move(Numeric x) {
		// value is replaced by x.toModifyBignum(), so a DataPointer-backed source moves its
		// pointer address; unlike the copy constructor, x's size-error flag is not carried over.
		value = x.toModifyBignum();
		numericString = null;
		return this;
	}
	public Variable move(Variable x) {
		value = x.toModifyBignum();
		numericString = null;
		return this;
	}
	public Variable move(Index x) {
		return move(x.toInt());
	}
	public Variable move(boolean x) {
		return move(x ? 1 : 0);
	}
	public Numeric floor() {
		value.floor();
		numericString = null;
		return this;
	}
	public Numeric ceil() {
		value.ceil();
		numericString = null;
		return this;
	}
	public String toDisplayString() {
		return value.toString();
	}
	protected String massageFloatString(String value) {
		// Rewrites a float's text as an optional '-', digits, one '.' and an optional exponent.
		// The first getDecimal() character becomes '.', only the first 'e' or 'E' is kept, a '-'
		// after it is copied while an earlier '-' only sets the sign, and unmatched characters are
		// dropped. Slot 0 of tmpArray is kept for the '-', so the sign can be added without
		// shifting.
		int n = value.length();
		boolean isNegative = false;
		boolean isDecimalFound = false;
		boolean isDigitFound = false;
		boolean eFound = false;
		char[] tmpArray = new char[n+1];
		int idx = 1;
		tmpArray[0] = '-';
		char decimal = getDecimal();
		for(int i = 0; i < n; i++) {
			char x = value.charAt(i);
			// Traced with ',' as decimal, "-1,5E-3": the first '-' sets isNegative, ',' becomes
			// '.', 'E' becomes 'e', the later '-' is copied, giving "-1.5e-3".
			if((x == 'e' || x == 'E') && eFound == false) {
				eFound = true;
				tmpArray[idx++] = 'e';
			} else if(x == '-') {
				if(eFound) {
					tmpArray[idx++] = '-';
				} else {
					isNegative = true;
				}
			} else if(x == decimal) {
				if(! isDecimalFound) {
					tmpArray[idx++] = '.';
					isDecimalFound = true;
				}
			} else if(x >= '0' && x <= '9') {
				tmpArray[idx++] = x;
				isDigitFound = true;
			} else if( (x & 0x40) == 0x40) {
				isNegative = true;
				x = (char) (x & 0x3f);
				if(x >= '0' && x <= '9') {
					tmpArray[idx++] = x;
					isDigitFound = true;
				}
			}
		}
		// Text with no digit at all, such as "-", gives "0".
		if(! isDigitFound) {
			if(LogSetup.IS_LOGGING_INFO)
				LogSetup.LOGGER.info("massageFloatString(String param) - No digits found in param '" + value + "' 0 returned for value");
			return "0";
		}
		return isNegative ? new String(tmpArray, 0, idx) : new String(tmpArray, 1, idx-1);
	}
	public boolean isFloat() {
		return false;
	}
	/**
	 * Walks arrayChild one nested Object[] per key, using the keys as given with no one-based
	 * adjustment, unlike numericSubscript. It returns null when a level is not an Object[] before
	 * the last key, and the last key selects an element that must be a Numeric.
	 */
	private Numeric numericElement(int[] key) {
		Object tmpa[] = arrayChild;
		Object tmpo;
		int i;
		for(i = 0; (i < (key.length - 1)); i++) {
			tmpo = tmpa[key[i]];
			if(tmpo instanceof Object[]) {
				tmpa = (Object []) tmpo;
			} else {
				return null;
			}
		}
		return (Numeric) tmpa[key[i]]; 
	}
	@Override
	public Numeric numericSubscript(int key[]) {
		try {
			// The element is a clone of this variable at a computed address. Climbing from this
			// variable through its parents, each level that is an array or has maxIndex above 1
			// consumes one key, last key first, and adds subscript times itemSize to the offset.
			// The climb stops once the first key is used.
			Numeric result = (Numeric) clone();
			int dimension = key.length - 1;
			Variable tmpVar = this;
			int offset = pointerAddress;
			Numeric closestNumericRedef = null;
			while(tmpVar != null) {
				if(tmpVar.maxIndex > 1 || tmpVar.isArray()) {
					// Keys are one-based: key 3 at a level with itemSize 10 adds 20 to the offset.
					int dimension_subscript = key[dimension--] - 1;
					// Unbounded levels skip the upper limit; a subscript at or above maxIndex, or
					// below 1, is reported through CobolException.runtimeError and null is
					// returned.
					if(tmpVar.isUnbounded || dimension_subscript < tmpVar.maxIndex) {
						if(dimension_subscript >= 0) {
							offset = offset + (dimension_subscript * tmpVar.itemSize);
							if(dimension < 0) {
								break;
							}
							// only the redefinition below the outermost dimension is kept
							closestNumericRedef = null;
						} else {
							String name = getName();
							if(name != null) {
								name = " on " + name;
							} else {
								name = "";
							}
							CobolException.runtimeError("Illegal Table Subscript " + (dimension_subscript + 1) + " for size " + tmpVar.maxIndex + name);
							return null;
						}
					} else {
						String name = getName();
						if(name != null) {
							name = " on " + name;
						} else {
							name = "";
						}
						CobolException.runtimeError("Illegal Table Subscript " + (dimension_subscript + 1) + " for size " + tmpVar.maxIndex + name);
						return null;
					}
				} else {
					// On levels without a dimension, remembers the first Numeric redefinition met
					// since the last consumed key.
					if(closestNumericRedef == null && tmpVar.redefinedFrom != null && (tmpVar.redefinedFrom instanceof Numeric)) {
						closestNumericRedef = (Numeric) tmpVar.redefinedFrom;
					}
				}
				tmpVar = tmpVar.parent;
			}
			// tmpVar is null here only when the parents ran out before the first key was consumed.
			if(tmpVar == null) {
				String name = getName();
				if(name != null) {
					name = " on " + name;
				} else {
					name = "";
				}
				CobolException.runtimeError("Table Subscript has illegal depth" + name, null);
				return null;
			}
			result.setAddress(offset);
			result.setTableElement();
			// redef handling sets the redef forward reference here for the table element
			if(Cache.forbid) {
				if(arrayChild != null) { 
					//Is a array, not table element, multiples
					result.redefinedFrom = numericElement(key);
				} else if(redefinedFrom != null) {
					result.redefinedFrom = redefinedFrom;
				}
				if(result.redefinedFrom == null) {
					if(closestNumericRedef != null) { 
						//lookup closest redef available, using the same subscript
						if(closestNumericRedef.arrayChild != null) {
							result.redefinedFrom = closestNumericRedef.numericElement(key);
						} else {
							result.redefinedFrom = closestNumericRedef;
						}
						if(result.redefinedFrom != null) {
							if(result.redefinedFrom.redefinedTo == null) {
								result.redefinedFrom.redefinedTo = new ArrayList<>(1);
							}
							result.redefinedFrom.redefinedTo.add(result);
						}
					}
				}
				result.dirty = false;
				result.valid = false;
			}
			return result;
		} catch(Exception e) {}
		return null;
	}
	@Override
	public Numeric numericSubscript(int index) {
		int key[];
		// The fixed-arity overloads pack their indexes in order, first index outermost, since
		// numericSubscript(int[]) consumes them from the last.
		key = new int[1];
		key[0] = index;
		return numericSubscript(key);
	}
	@Override
	public Numeric numericSubscript(int index1, int index2) {
		int key[];
		key = new int[2];
		key[0] = index1;
		key[1] = index2;
		return numericSubscript(key);
	}
	@Override
	public Numeric numericSubscript(int index1, int index2, int index3) {
		int key[];
		key = new int[3];
		key[0] = index1;
		key[1] = index2;
		key[2] = index3;
		return numericSubscript(key);
	}
	@Override
	public Numeric numericSubscript(int index1, int index2, int index3, int index4) {
		int key[];
		key = new int[4];
		key[0] = index1;
		key[1] = index2;
		key[2] = index3;
		key[3] = index4;
		return numericSubscript(key);
	}
	@Override
	public Numeric numericSubscript(int index1, int index2, int index3, int index4, int index5) {
		int key[];
		key = new int[5];
		key[0] = index1;
		key[1] = index2;
		key[2] = index3;
		key[3] = index4;
		key[4] = index5;
		return numericSubscript(key);
	}
	@Override
	public Numeric numericSubscript(int index1, int index2, int index3, int index4, int index5, int index6) {
		int key[];
		key = new int[6];
		key[0] = index1;
		key[1] = index2;
		key[2] = index3;
		key[3] = index4;
		key[4] = index5;
		key[5] = index6;
		return numericSubscript(key);
	}
	@Override
	public Numeric numericSubscript(int index1, int index2, int index3, int index4, int index5, int index6, int index7) {
		int key[];
		key = new int[7];
		key[0] = index1;
		key[1] = index2;
		key[2] = index3;
		key[3] = index4;
		key[4] = index5;
		key[5] = index6;
		key[6] = index7;
		return numericSubscript(key);
	}
	@Override
	public Numeric numericSubscript(int index1, int index2, int index3, int index4, int index5, int index6, int index7, int index8) {
		int key[];
		key = new int[8];
		key[0] = index1;
		key[1] = index2;
		key[2] = index3;
		key[3] = index4;
		key[4] = index5;
		key[5] = index6;
		key[6] = index7;
		key[7] = index8;
		return numericSubscript(key);
	}
	public String toInspectString() { return toDisplayString(); }
	// protected method also used by compare to apply memory charset first and then convert default charset
	protected String toCompareString() {
		String rc;
		// Under RuntimeEnvironment.isIBM, with no pointerMemory and an original literal from the
		// String constructor, that literal is used as written; otherwise the text of value.
		if(RuntimeEnvironment.isIBM && pointerMemory == null && getOrigNumString() != null) {
			rc = getOrigNumString();
		} else {
			rc = value.toString();
		}
		//normalize
		int i = rc.indexOf('.');
		// Everything from the first '.' is dropped: "12.50" becomes "12" and ".5" becomes "0";
		// text without '.' is kept whole.
		if(i > 0) {
			rc = rc.substring(0, i);
		} else if(i == 0) {
			rc = "0";
		}
		if(memoryCharset != null) {
			// Encodes with memoryCharset and decodes those bytes with defaultCharset.
			rc = new String(rc.getBytes(memoryCharset), defaultCharset);
		}
		return rc;
	}
	public Object getObjectParameter() {
		return toBigDecimal();
	}
	public boolean isNullIndicator() {
		// Any value below zero counts as a null indicator; zero and positive values do not.
		return compare(0) < 0;
	}
	/**
	 * Built from toNumericString, so that text must parse as a BigDecimal; the isNullable overload
	 * ignores its flag.
	 */
	public Object getSqlObject() { return new BigDecimal(toNumericString()); }
	public Object getSqlObject(boolean isNullable) { return getSqlObject(); }
	protected int canStore(String value) { return 0; }
	//moveSE
	public Variable moveSE(char x) {
		// For each source type the SE, SER and R variants below store the value as move does;
		// Numeric and Variable sources go through make(toBignum()) into the existing Bignum
		// instead of replacing value as move(Numeric) does.
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSE(byte x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSE(short x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSE(int x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSE(long x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSE(String x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSE(Bignum x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSE(float x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSE(double x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSE(Numeric x) {
		value.make(x.toBignum());
		numericString = null;
		return this;
	}
	public Variable moveSE(Variable x) {
		value.make(x.toBignum());
		numericString = null;
		return this;
	}
	//moveSER
	public Variable moveSER(char x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSER(byte x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSER(short x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSER(int x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSER(long x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSER(String x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSER(Bignum x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSER(float x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSER(double x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveSER(Numeric x) {
		value.make(x.toBignum());
		numericString = null;
		return this;
	}
	public Variable moveSER(Variable x) {
		value.make(x.toBignum());
		numericString = null;
		return this;
	}

	//moveR
	public Variable moveR(Bignum x) {
		value.make(x);
		numericString = null;
		return this;
	}
	public Variable moveR(Numeric x) {
		// This overload, like move(Numeric), replaces value with x.toModifyBignum() instead of
		// calling make.
		value = x.toModifyBignum();
		numericString = null;
		return this;
	}
	/**
	 * The return code is taken from toInt on the current value.
	 */
	int generateReturnCode() { return toInt();	}
	public int getArgumentType() { return 97; }
	public byte[] getArgument() { 
		// Flushes value to storage first so the superclass argument reflects the current number;
		// with ConvertNumericsToInt the argument is instead longValue as 4 native bytes.
		flushToMemory();
		if(ConvertNumericsToInt) {
			return ConvertData.nativeLongToGivenBytes(value.longValue(), 4);
		}
		return super.getArgument();
	}
	public void setArgument(byte[] newData) {
		// Marks dirty without filling, decodes the bytes as a native long into value when
		// ConvertNumericsToInt is set, stores them through the superclass, and then fillFromMemory
		// runs in every case.
		setDirtyNoFill();
		if(ConvertNumericsToInt) {
			value.make(ConvertData.nativeBytesToLong(newData));
		}
		super.setArgument(newData);
		fillFromMemory();
	}
	private String origNumString;
	public String getOrigNumString() {
		return origNumString;
	}
	private void setOrigNumString(String str){
		origNumString = str;
	}
	public void cleanAncestorsContinue() {
		flushToMemory(); 	// Take the content, regardless of if redefined from, and put it to memory.
	}
	public Numeric setOffset(int value) { super.setOffset(value); return this; }
	public Numeric setSize(int value) {
		// Changes only the VarInit's item size; with no VarInit the call does nothing.
		if(varInit != null) {
			varInit.setItemSize(value);
		}
		return this;
	}
	/**
	* Shortcut Methods
	*
	*/
	/**
	 * Compares the numeric variable with a single int.
	 * 
	 * @param integer to compare
	 * @return true if the variable is equal to other integer
	 */
	public boolean equal(int a) {
		// Goes through a temporary Numeric built from the decimal text, so equality is decided by
		// the full compare(Numeric) path, validation and not-numeric fallback included.
		Numeric ia = new Numeric(Integer.toString(a));
		return(compare(ia) == 0);
	}
	/**
	 * Compares the numeric variable with a single index value.
	 * 
	 * @param other index variable
	 * @return true if the variable is equal to the other index variable
	 */
	public boolean equal(Index ac) {
		return(equal(ac.toInt()));
	}
}
