package com.welbenex.ecs.exec;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Abstract numeric item; subclasses give the storage format through the abstract methods below,
 * while this class owns the cache protocol, the digit-fitting rules and the arithmetic.
 */
public abstract class BignumType extends Numeric implements Cloneable, comparableByteArray {

	static final long serialVersionUID = 1L;

	@Override
	public Object clone() {
		// The copy gets its own empty safeValue, so a size-error restore on one object never reads
		// a scratch value that the other object saved.
		BignumType copy = (BignumType) super.clone();
		copy.safeValue = BignumUtils.newBignum();
		return copy;
	}

	/**
	 * Unlike clone, this builds the copy through copyVariable and also gives it a separate Bignum
	 * holding the same number, so later in-place arithmetic on either object leaves the other
	 * unchanged.
	 */
	@Override
	public comparableByteArray copy() {
		BignumType copy = (BignumType) super.copyVariable();
		copy.value = BignumUtils.newBignum(value);
		copy.safeValue = BignumUtils.newBignum();
		return copy;
	}

	abstract public String getClassName();
	abstract public String getUsage();
	abstract public Numeric odoNumeric();
	abstract public String toNumericString();
	abstract public String toInspectString();
	abstract public int getAcceptSize();
	/**
	 * Subclasses compute storeSize here; it stays -1 until they set it.
	 */
	abstract public void calcStoreSize();
	/**
	 * Decodes this item's bytes into value straight away; the cache methods below decide when that
	 * is needed.
	 */
	abstract public void fillFromMemoryNow();
	/**
	 * Encodes value into this item's bytes straight away; truncateToMemory and the other store
	 * routines call it when Cache.standard is set.
	 */
	abstract public void flushToMemoryNow();

	// Misc instance variables

	transient protected Bignum  safeValue  = BignumUtils.newBignum();
	/**
	 * Total digit count used as the limit by every truncate and round call; -1 means not yet
	 * computed, and getNumericInfo reads that as 0.
	 */
	protected       int         storeSize  = -1;
	/**
	 * Null until isDisplayCompareNumeric first reads the global parameter, then holds the cached
	 * answer for this instance.
	 */
	protected       Boolean     displayCompareNumeric = null;

	// Constructors

	/**
	 * Instantiate a numeric object backed by a Bignum value.
	 * @param setPic    picture specification
	 * @param setValue  character string to be used as initial value
	 */
	public BignumType(String setPic, String setValue)
	{
		super(setPic, setValue);
	}

	public BignumType()
	{
		super();
	}

	public BignumType(long value)
	{
		super(value);
	}

	public BignumType(VarInit varinit)
	{
		super(varinit);
	}

	@Override public Numeric negate()
	{
		// Loads the bytes first so the negation uses what is in memory, not a stale cached value.
		updateFromMemory(false);
		return new Numeric(value.negate());
	}

	@Override public boolean isZero()
	{
		updateFromMemory(false);
		return value.isZero();
	}

	@Override public int compareZero()
	{
		updateFromMemory(false);
		return value.compareZero();
	}

	@Override public int getStoreSize()
	{
		return storeSize;
	}
    @Override
	public void setStoreSize(int storeSize)
	{
		this.storeSize = storeSize;
	}

	/**
	 * Returns the same field as getStoreSize.
	 */
	public int getNumberOfDigits() {
		return storeSize;
	}

	@Override public int getNumericInfo()
	{
		// Packs the digit count into the low 8 bits and place into the bits above; for example
		// storeSize 7 and place 2 give 7 + (2 << 8) = 519.
		int numDigits = storeSize;
		if (numDigits < 0)
			numDigits = 0;
		return numDigits + (((int)place)<<8);
	}

	@Override
	protected int canStore(String stringValue)
	{
		// Returns 0 when the text fits, 4 when decimals would be lost and 8 when the integer
		// digits overflow; for storeSize 5, place 2, "-012.340" becomes "12.34", giving 2 whole
		// and 2 decimal digits, which fits, while "123456" has 6 whole digits against a limit of 3
		// and returns 8.
		stringValue = stringValue.trim();
		int end = stringValue.length();
		int start = 0;

		// Skip leading sign characters
		while (start < end && (stringValue.charAt(start) == '-' || stringValue.charAt(start) == '+')) {
			start += 1;
        }
		stringValue = stringValue.substring(start, end);
		// end is the last character index here; it becomes an exclusive bound at the increment
		// below.
		end = stringValue.length() - 1;

		// Trailing zeros are dropped only when there is a decimal point, because without one they
		// are integer digits that count toward overflow.
		if (stringValue.indexOf('.') != -1)
			while (end >= 0 && stringValue.charAt(end) == '0')   //	Trim trailing zeros
				end--;
		end++;

		// Leading zeros do not take up digit positions; a text of only zeros ends up empty and
		// therefore fits.
		for (start = 0; start < end && stringValue.charAt(start) == '0'; start++);
		stringValue = stringValue.substring(start, end);

		int index = stringValue.indexOf('.');
		int length = stringValue.length();
		if (index >= 0)
		{
	    	// Digits after the point are compared with place, digits before it with the storeSize
	    	// - place integer positions.
	    	int foundPlaces   = length - index - 1;
			int foundWhole    = length - foundPlaces - 1;
			if (foundWhole > storeSize - place)
				return 8;
			if (foundPlaces > place)
				return 4;                          //  Incompatible - Truncated, lost fraction
		}
		else if (length > storeSize - place)
			return 8;                              //  Incompatible - Overflow


		return 0;
	}

	protected void truncate()
	{
		// Clears the cached string form so the next string request rebuilds it from the new value.
		numericString = null;
		// With no positive scale the value is cut directly to storeSize digits and place decimals,
		// and no size error is raised.
		if (scale <= 0)
		{
			value.truncate(storeSize, place);

			// Under Cache.forbid the truncated value is marked valid and dirty so a later flush
			// writes it to memory.
			if (Cache.forbid)
			{
				valid   = true;
				dirty   = true;
			}
			return;
		}

	    // With a positive scale the point is shifted by scale before cutting and restored
	    // afterwards by movingPoint; for place 4 and scale 2 the value moves right 2 places and is
	    // cut with bufferPlace 2.
	    byte   bufferPlace =         place;

		if (place > 0)
		{
		    value.movingPointRight(scale);
		    bufferPlace -= scale;
		}
		else
		    value.movingPointLeft(scale);

		value.truncate(storeSize, bufferPlace);

		value.movingPoint(scale, bufferPlace);
		if (Cache.forbid)
		{
			valid   = true;
			dirty   = true;
		}
	}

	protected void truncateSE()
	{
		numericString = null;
		if (scale <= 0)
		{
			if (value.truncatePreserveOnFalse(storeSize, place))
			{
				setSizeError();
				value.make(safeValue);
			}
			else if (Cache.forbid)
			{
				valid   = true;
				dirty   = true;
			}
			return;
		}

	    byte   bufferPlace =         place;

		if (bufferPlace > 0)
		{
		    value.movingPointRight(scale);
		    bufferPlace -= scale;
		}
		else
		    value.movingPointLeft(scale);

		if (value.truncatePreserveOnFalse(storeSize, bufferPlace))
		{
			setSizeError();
			value.make(safeValue);
		}
		else
		{
			// Only reached when the cut succeeded; the point goes back the opposite way to the
			// shift above, chosen by the sign of bufferPlace.
			if (bufferPlace > 0)
			    value.movingPointLeft(scale);
			else
			    value.movingPointRight(scale);

			if (Cache.forbid)
			{
				valid   = true;
				dirty   = true;
		    }
		}
	}

	protected void roundSE()
	{
		numericString = null;
		if (scale <= 0)
		{
			if (value.roundPreserve(storeSize, place))
			{
				setSizeError();
				value.make(safeValue);
			}
			else if (Cache.forbid)
			{
				valid   = true;
				dirty   = true;
			}
			return;
		}

	    byte   bufferPlace =         place;

		if (bufferPlace > 0)
		{
		    value.movingPointRight(scale);
		    bufferPlace -= scale;
		}
		else
		    value.movingPointLeft(scale);

		// The rounding happens at bufferPlace decimals on the shifted value, so digits hidden by
		// the scale take part in the rounding.
		if (value.roundPreserve(storeSize, bufferPlace))
		{
			setSizeError();
			value.make(safeValue);
		}
		else
		{
			if (bufferPlace > 0)
			    value.movingPointLeft(scale);
			else
			    value.movingPointRight(scale);

			if (Cache.forbid)
			{
				valid   = true;
				dirty   = true;
		    }
		}
	}

	protected void truncateToMemory()
	{
		numericString = null;
		if (scale <= 0)
		{
			value.truncate(storeSize, place);

			// An item with no sign position cannot hold a negative value, so the sign is stripped
			// after cutting.
			if (signPosition == 0)
				value.makeUnsigned();
		}
		else
		{
		    byte   bufferPlace =         place;

			if (place > 0)
			{
			    value.movingPointRight(scale);
			    bufferPlace -= scale;
			}
			else
			    value.movingPointLeft(scale);

			value.truncate(storeSize, bufferPlace);

			value.movingPoint(scale, bufferPlace);

			if (signPosition == 0)
				value.makeUnsigned();
		}
		// Cache.standard writes through at once; any other mode only marks the value valid and
		// dirty and calls cleanAncestors.
		if (Cache.standard)
		{
			flushToMemoryNow();
		}
		else
		{
			valid   = true;
			dirty   = true;
			cleanAncestors();
		}

		// OCCURS DEPENDING ON
		if ((flagBits & 0x10000) != 0)
			odoslide();
	}

	protected void truncateSEToMemory()
	{
		numericString = null;
		if (scale <= 0)
		{
			if (value.truncatePreserveOnFalse(storeSize, place))
			{
				setSizeError();

				// In order: an IBM run with onSizeErrorCond keeps the old value; RoundOverflow on
				// a Binary item rounds to fit; RoundOverflow or TruncateDecimal keeps the cut
				// value; otherwise the old value is restored.
				if (RuntimeEnvironment.isIBM && onSizeErrorCond)
				{
					value.make(safeValue);
				}
				else if (Variable.RoundOverflow && getUsage().equals("Binary"))
				{
					value.round(storeSize, place);
				}
				else if (Variable.RoundOverflow || Variable.TruncateDecimal)
					value.truncate(storeSize, place);
				else
					value.make(safeValue);
			}
			else if (signPosition == 0)
				value.makeUnsigned();
		}
		else
		{
		    byte   bufferPlace =         place;

			if (bufferPlace > 0)
			{
			    value.movingPointRight(scale);
			    bufferPlace -= scale;
			}
			else
			    value.movingPointLeft(scale);

			// With a positive scale an overflow always restores safeValue, whatever the
			// environment flags.
			if (value.truncatePreserveOnFalse(storeSize, bufferPlace))
			{
				setSizeError();
				value.make(safeValue);
			}
			else
			{
				if (bufferPlace > 0)
				    value.movingPointLeft(scale);
				else
				    value.movingPointRight(scale);

				if (signPosition == 0)
					value.makeUnsigned();
			}
		}
		if (Cache.standard)
		{
			flushToMemoryNow();
		}
		else
		{
		    valid   = true;
			dirty   = true;
			cleanAncestors();
		}

		if ((flagBits & 0x10000) != 0)
			odoslide();

		// onSizeErrorCond is cleared after each store here, so it only affects the operation that
		// set it.
		onSizeErrorCond = false;
	}

	protected void roundSEToMemory()
	{
		numericString = null;
		if (scale <= 0)
		{
			if (value.roundPreserve(storeSize, place))
			{
				setSizeError();
				value.make(safeValue);
			}
			else if (signPosition == 0)
				value.makeUnsigned();
		}
		else
		{
		    byte   bufferPlace =         place;

			if (bufferPlace > 0)
			{
			    value.movingPointRight(scale);
			    bufferPlace -= scale;
			}
			else
			    value.movingPointLeft(scale);

			// As in truncateSEToMemory, the point is shifted by scale first so rounding sees the
			// right number of decimals.
			if (value.roundPreserve(storeSize, bufferPlace))
			{
				setSizeError();
				value.make(safeValue);
			}
			else
			{
				if (bufferPlace > 0)
				    value.movingPointLeft(scale);
				else
				    value.movingPointRight(scale);

				if (signPosition == 0)
					value.makeUnsigned();
			}
		}
		if (Cache.standard)
		{
			flushToMemoryNow();
		}
		else
		{
		    valid   = true;
			dirty   = true;
			cleanAncestors();
		}

		if ((flagBits & 0x10000) != 0)
			odoslide();
	}

	protected void roundToMemory()
	{
		numericString = null;
		if (scale <= 0)
		{
			// With RoundOverflow, a Binary item rounds at 29 digits and is then cut to fit its
			// byte length by truncateBinary, passing whether it is signed; other items round at 18
			// digits and are then cut to storeSize; without RoundOverflow the value is rounded
			// straight to storeSize.
			if (Variable.RoundOverflow && getUsage().equals("Binary"))
			{
				value.round(29, place);
				value.truncateBinary(this.length(), signPosition != 0);
			}
			else if (Variable.RoundOverflow)
			{
				value.round(18, place);
				value.truncate(storeSize, place);
			}
			else
				value.round(storeSize, place);

			if (signPosition == 0)
				value.makeUnsigned();
		}
		else
		{
		    byte   bufferPlace =         place;

			if (bufferPlace > 0)
			{
			    value.movingPointRight(scale);
			    bufferPlace -= scale;
			}
			else
			    value.movingPointLeft(scale);

			if (Variable.RoundOverflow && getUsage().equals("Binary"))
			{
				value.round(29, bufferPlace);
				value.truncateBinary(this.length(), signPosition != 0);
			}
			else if (Variable.RoundOverflow)
			{
				value.round(18, bufferPlace);
				value.truncate(storeSize, bufferPlace);
			}
			else
				value.round(storeSize, bufferPlace);

			// The point is moved back by scale in the opposite direction to the shift above.
			if (bufferPlace > 0)
			    value.movingPointLeft(scale);
			else
			    value.movingPointRight(scale);

			if (signPosition == 0)
				value.makeUnsigned();
		}
		if (Cache.standard)
		{
			flushToMemoryNow();
		}
		else
		{
		    valid   = true;
			dirty   = true;
			cleanAncestors();
		}

		if ((flagBits & 0x10000) != 0)
			odoslide();
	}

	protected void validateTruncateSEToMemory()
	{
		numericString = null;
		if (scale <= 0)
		{
			if (value.truncatePreserveOnFalse(storeSize, place))
			{
				setSizeError();
			}
			else
			{
			    // valid and dirty are set only when the cut succeeded and are set again in the
			    // non-standard branch below.
			    valid   = true;
				dirty   = true;

				if (signPosition == 0)
					value.makeUnsigned();
			}
		}
		else
		{
		    byte   bufferPlace =         place;

			if (bufferPlace > 0)
			{
			    value.movingPointRight(scale);
			    bufferPlace -= scale;
			}
			else
			    value.movingPointLeft(scale);

			if (value.truncatePreserveOnFalse(storeSize, bufferPlace))
			{
				setSizeError();
			}
			else
			{
			    valid   = true;
				dirty   = true;

				if (bufferPlace > 0)
				    value.movingPointLeft(scale);
				else
				    value.movingPointRight(scale);

				if (signPosition == 0)
					value.makeUnsigned();
			}
		}

		// This write-through or marking happens even after a size error, so whatever is in value
		// reaches memory or is marked dirty.
		if (Cache.standard)
		{
			flushToMemoryNow();
		}
		else
		{
		    valid   = true;
			dirty   = true;
			cleanAncestors();
		}

		if ((flagBits & 0x10000) != 0)
			odoslide();
	}

	@Override public final void fillFromMemory()
	{
		if (Cache.standard)
		{
			// With alwaysFlush set nothing is read here.
			if (alwaysFlush)
				return;
			if (notify != null)
				notify.flushToMemory();
			else if (pointerMemory != null)
				pointerMemory.flushToMemory(this, true);
			fillFromMemoryNow();
		}
		else if (Cache.forbid && !valid)
		{
			if (redefinedFrom != null)
			{
				// The ModifyOnce counter is bumped once per refill, even when both redefinedFrom
				// and redefinedTo are present (see the check further down).
				ModifyOnce.set(ModifyOnce.get().longValue() + 1L);
				// Items that share these bytes are written out first if dirty, or have their
				// children cleaned otherwise, so the decode below reads current bytes.
				if (redefinedFrom.dirty)
				{
					redefinedFrom.flushDirtyToMemory();
				}
				else
					redefinedFrom.cleanChildren(true);
			}
			if (redefinedTo != null)
			{
				if (redefinedFrom == null)
					ModifyOnce.set(ModifyOnce.get().longValue() + 1L);
				for (Variable tmp : redefinedTo)
				{
					if (tmp.dirty)
					{
						tmp.flushDirtyToMemory();
					}
					else
						tmp.cleanChildren(true);
				}
			}
			// The read happens last, after every overlapping item has been flushed or cleaned;
			// reordering these steps would decode bytes that a dirty neighbour has not yet
			// written.
			cleanChildren(true);
			fillFromMemoryNow();
			valid = true;
			dirty = false;
		}
	}

	@Override public final void flushDirtyToMemory()
	{
		if (Cache.standard)
		{
			numericString = null;
			if (alwaysFlush)
				return;
			dirty = false;
			flushToMemoryNow();
		}
		else if (Cache.forbid)
		{
			// Under Cache.forbid, a dirty but not valid value is written without clearing dirty; a
			// clean value only triggers cleaning of children and ancestors; a dirty valid value is
			// written and marked clean.
			if (dirty && !valid)
			{
				flushToMemoryNow();
			}
			else if (!dirty)
			{
				cleanChildren(true);
				cleanAncestors();
			}
			else
			{
				flushToMemoryNow();
				dirty = false;
			}
		}
	}

	@Override public final void flushToMemory()
	{
		if (Cache.standard)
		{
			numericString = null;
			if (alwaysFlush)
				return;
			if (!dirty)
			{
				if (notify != null)
					notify.flushToMemory();
				else if (pointerMemory != null)
					pointerMemory.flushToMemory(this, false);
				return;
			}
			dirty = false;
			flushToMemoryNow();
		}
		else if (dirty && !valid)
		{
			flushToMemoryNow();
			dirty   = false;
			valid   = true;
		}
		else if (!dirty)
		{
			// Clearing valid makes the next read decode the bytes again instead of trusting value.
			valid = false;
			cleanAncestors();
		}
		else
		{
			flushToMemoryNow();
			dirty = false;
		}
	}

	@Override public final void updateFromMemory(boolean andMarkDirty)
	{
		if (Cache.standard)
		{
			if (alwaysFlush)
			{
				if ((andMarkDirty == true && !dirty) || ((andMarkDirty == false) && !valid))
					fillFromMemoryNow();
				return;
			}
			if (andMarkDirty)
				setDirty();
			else
				setValid();
		}
		else if (Cache.forbid && !valid)
		{
			// Under Cache.forbid the refill runs whatever andMarkDirty was and always ends with
			// dirty false; unlike fillFromMemory it also cleans ancestors first and always bumps
			// ModifyOnce.
			ModifyOnce.set(ModifyOnce.get().longValue() + 1L);
			cleanAncestors();
			if (redefinedFrom != null)
			{
				if (redefinedFrom.dirty)
				{
					redefinedFrom.flushDirtyToMemory();
				}
				else
					redefinedFrom.cleanChildren(true);
			}
			if (redefinedTo != null)
				for (Variable tmp : redefinedTo)
				{
					if (tmp.dirty)
					{
						tmp.flushDirtyToMemory();
					}
					else
						tmp.cleanChildren(true);
				}
			cleanChildren(true);
			fillFromMemoryNow();
			valid   = true;
			dirty   = false;
		}
	}

	public final void updateToMemory()
	{
		// Drops the sign for an unsigned item; the cached string is cleared only when
		// makeUnsignedCheck returns true.
		if (signPosition == 0 && value.makeUnsignedCheck())
		{
			numericString = null;
		}
		if (Cache.standard)
			flushToMemoryNow();
		else
		{
			valid   = true;
			dirty   = true;
		}
	}

	//-------------------------------------------------------------------------------------
	//
	//	CALC METHODS
	//
	//-------------------------------------------------------------------------------------

	@Override public final Numeric add(int param)
	{
		// Common pattern for in-place arithmetic: load the bytes and mark dirty, save the current
		// value in safeValue, change value in place, then let truncateSEToMemory fit it and
		// restore safeValue on overflow.
		updateFromMemory(true);

		safeValue.make(value);
		value.adding(param);
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric add(Numeric param)
	{
		// A size error already on the operand passes to this item without changing its value.
		if (param.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		param.updateFromMemory(true);
		updateFromMemory(true);

		safeValue.make(value);
		// toBignum returns the value field itself, so adding an item to itself needs a copy first;
		// x = 5 added to x gives 10 because the operand is read before value changes.
		if (this == param)
		{
			Bignum tmp = BignumUtils.newBignum(param.toBignum());
			value.adding(tmp);
		}
		else
			value.adding(param.toBignum());
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric add(Bignum param)
	{
		updateFromMemory(true);

		safeValue.make(value);
		value.adding(param);
		truncateSEToMemory();

		return this;
	}

	@Override public final Variable add(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		// Two-operand form: the old value is not an operand, so the item is only marked dirty, and
		// value is replaced by a new Bignum holding param1 + param2 instead of changing in place.
		if (!dirty)
			setDirty();
		safeValue.make(value);
        // Both operands are read before value is reassigned, so passing this as either operand is
        // fine.
        value = param1.toBignum().add(param2.toBignum());
		truncateSEToMemory();

		return this;
	}

	@Override public final Variable add(Bignum param1, Numeric param2)
	{
		if (param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		if (!dirty)
			setDirty();
		safeValue.make(value);
	    value = param1.add(param2.toBignum());
		truncateSEToMemory();

		return this;
	}

	@Override public final Variable add(Numeric param1, Bignum param2)
	{
		if (param1.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		if (!dirty)
			setDirty();
		safeValue.make(value);
		value = param1.toBignum().add(param2);
		truncateSEToMemory();

		return this;
	}

	@Override public final Variable add(Bignum param1, Bignum param2)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value = param1.add(param2);
		truncateSEToMemory();

		return this;
	}

	//
	//  R O U N D E D   M E T H O D S
	//
	@Override public final Numeric addRounded(Numeric param)
	{
		// Rounded forms follow the same steps as the truncating ones but end with roundSEToMemory,
		// which rounds at place decimals before checking the fit.
		if (param.isSizeError())
		{
			setSizeError();
			return this;
		}

		updateFromMemory(true);
		safeValue.make(value);
		value.adding(param.toBignum());
		roundSEToMemory();

		return this;
	}

	@Override public final Numeric addRounded(Bignum param)
	{
		updateFromMemory(true);
		safeValue.make(value);
		value.adding(param);
		roundSEToMemory();

		return this;
	}

	@Override public final Variable addRounded(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		if (!dirty)
			setDirty();
		safeValue.make(value);
		value = param1.toBignum().add(param2.toBignum());
		roundSEToMemory();

		return this;
	}

	@Override public final Variable addRounded(Bignum param1, Numeric param2)
	{
		if (param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		if (!dirty)
			setDirty();
		safeValue.make(value);
		value  = param1.add(param2.toBignum());
		roundSEToMemory();

		return this;
	}

	@Override public final Variable addRounded(Numeric param1, Bignum param2)
	{
		if (param1.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		if (!dirty)
			setDirty();
		safeValue.make(value);
		value = param1.toBignum().add(param2);
		roundSEToMemory();

		return this;
	}

	@Override public final Variable addRounded(Bignum param1, Bignum param2)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value = param1.add(param2);
		roundSEToMemory();

		return this;
	}

	@Override public final Numeric sub(Numeric param)
	{
		if (param.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		updateFromMemory(true);
		safeValue.make(value);

		// Same copy as in add: subtracting an item from itself must read the operand before value
		// changes in place.
		if (this == param)
		{
			Bignum tmp = BignumUtils.newBignum(param.toBignum());
			value.subtracting(tmp);
		}
		else
			value.subtracting(param.toBignum());
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric sub(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		if (!dirty)
			setDirty();
		safeValue.make(value);
		// subtract returns a new Bignum, so neither operand is changed.
		value  = param1.toBignum().subtract(param2.toBignum());
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric subRounded(Numeric param)
	{
		if (param.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		updateFromMemory(true);

		safeValue.make(value);
		value.subtracting(param.toBignum());
		roundSEToMemory();

		return this;
	}

	@Override public final Numeric subRounded(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		if (!dirty)
			setDirty();
		safeValue.make(value);
		value = param1.toBignum().subtract(param2.toBignum());
		roundSEToMemory();

		return this;
	}

	@Override public final Numeric mul(Numeric param)
	{
		if (param.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		updateFromMemory(true);
		safeValue.make(value);
		// Multiplies in place; the result may have more decimals than place, and
		// truncateSEToMemory cuts them.
		Bignum paramValue = param.toBignum();
		value.multiplying(paramValue);
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric mul(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		if (!dirty)
			setDirty();
		safeValue.make(value);
		value = param1.toBignum().multiply(param2.toBignum());
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric mulRounded(Numeric param)
	{
		if (param.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		updateFromMemory(true);

		safeValue.make(value);
		Bignum paramValue = param.toBignum();
		value.multiplying(paramValue);
		roundSEToMemory();

		return this;
	}

	@Override public final Numeric mulRounded(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		if (!dirty)
			setDirty();
		safeValue.make(value);
		value  = param1.toBignum().multiply(param2.toBignum());
		roundSEToMemory();

		return this;
	}

	@Override public final Numeric div(Numeric param)
	{
		if (param.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		Bignum paramBignum = param.toBignum();
		// A zero divisor is a size error, checked before anything is loaded or saved, so the item
		// keeps its value.
		if (paramBignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		updateFromMemory(true);
		safeValue.make(value);
		value.dividing(paramBignum);
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric div(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		Bignum param2Bignum = param2.toBignum();
		if (param2Bignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value = param1.toBignum().divide(param2Bignum);
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric divRounded(Numeric param)
	{
		if (param.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		Bignum paramBignum = param.toBignum();
		if (paramBignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		updateFromMemory(true);

		safeValue.make(value);
		value.dividing(paramBignum);
		roundSEToMemory();

		return this;
	}

	@Override public final Numeric divRounded(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		Bignum param2Bignum = param2.toBignum();
		if (param2Bignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value = param1.toBignum().divide(param2Bignum);
		roundSEToMemory();

		return this;
	}

	final public Numeric idiv(Numeric param)
	{
		if (param.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		Bignum paramBignum = param.toBignum();
		if (paramBignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		updateFromMemory(true);
		safeValue.make(value);
		// Keeps only the first element of the array integerDivide returns, then fits it like any
		// other result.
		value = value.integerDivide(paramBignum)[0];
		truncateSEToMemory();

		return this;
	}

	final public Numeric idiv(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		// Here safeValue is filled before the zero-divisor check; on a zero divisor it returns
		// with value unchanged.
		safeValue.make(value);
		Bignum param2Bignum = param2.toBignum();
		if (param2Bignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		if (!dirty)
			setDirty();
		value = param1.toBignum().integerDivide(param2Bignum)[0];
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric mod(Numeric param)
	{
		if (param.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		Bignum paramBignum = param.toBignum();
		if (paramBignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		updateFromMemory(true);
		safeValue.make(value);
		// The remainder replaces value in place and is fitted like any other result.
		value.remaindering(paramBignum);
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric mod(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		Bignum param2Bignum = param2.toBignum();
		if (param2Bignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value = param1.toBignum().remainder(param2Bignum);
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric pow(Numeric param)
	{
		if (param.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		Bignum paramBignum = param.toBignum();
		// Zero raised to the power zero is treated as a size error and leaves value unchanged.
		if (value.isZero() && paramBignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		updateFromMemory(true);
		safeValue.make(value);
		value.powing(paramBignum);
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric pow(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		Bignum param1Bignum = param1.toBignum();
		Bignum param2Bignum = param2.toBignum();
		// Same zero-to-the-zero rule for the two-operand form, checked on both operand values
		// before this item is marked dirty.
		if (param1Bignum.isZero() && param2Bignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value  = param1Bignum.pow(param2Bignum);
		truncateSEToMemory();

		return this;
	}

	@Override public final Numeric powRounded(Numeric param)
	{
		if (param.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		Bignum paramBignum = param.toBignum();
		if (value.isZero() && paramBignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		updateFromMemory(true);
		safeValue.make(value);
		value.powing(paramBignum);
		roundSEToMemory();

		return this;
	}

	@Override public final Numeric powRounded(Numeric param1, Numeric param2)
	{
		if (param1.isSizeError() || param2.isSizeError())
		{
			numericString = null;
			setSizeError();
			return this;
		}

		Bignum param1Bignum = param1.toBignum();
		Bignum param2Bignum = param2.toBignum();
		if (param1Bignum.isZero() && param2Bignum.isZero())
		{
			numericString = null;
			setSizeError();
			return this;
		}
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value  = param1Bignum.pow(param2Bignum);
		roundSEToMemory();

		return this;
	}

	@Override
	void performNumericValidation(Object obj)
	{
		// Runs the content check only for DisplayP, DisplayMVS and PackedDecimalI operands, and
		// only when their value reports requiresNumericValidate; other types pass unchecked.
		if (((Numeric)obj).value.requiresNumericValidate())
			if (obj instanceof DisplayP)
				((DisplayP)obj).checkNumericContent();
			else
			if (obj instanceof DisplayMVS)
				((DisplayMVS)obj).checkNumericContent();
			else
				if (obj instanceof PackedDecimalI)
					((PackedDecimalI)obj).checkNumericContent();
	}
	/**
	 * Twenty-byte scratch area used by compare: the temporary packed copy of this item goes at
	 * offset 0, the parameter's at offset 10.
	 */
	final Memory _tempmemory = new UnbufferedMemory(20, "tempMemory");

	@Override final public int compare(Numeric param)
	{
		// Both operands are validated before their values are read, so invalid digit content is
		// flagged before the comparison chooses a path.
		performNumericValidation(this);
		performNumericValidation(param);

		Bignum thisBignum = toBignum();
		Bignum paramBignum = param.toBignum();
		// The special cases apply only when an operand is not numeric: on IBM they try several
		// fallbacks, elsewhere they go straight to a string comparison.
		if (RuntimeEnvironment.isIBM)
		{
			if ((thisBignum.isiAmNotNumeric() || paramBignum.isiAmNotNumeric()))
			{
				// High values sort above everything else: equal only if both sides are high
				// values, otherwise the side holding them is greater.
				if (param.isHighValues())
					return this.isHighValues() ? 0 : -1;
				else
				if (this.isHighValues())
					return param.isHighValues() ? 0 : 1;
				else if (getUsage().equals("PackedDecimalI") && param.getUsage().equals("PackedDecimalI"))
				{
					return this.compare(param.toString());
				}
				else if (isDisplayCompareNumeric() && (getUsage().startsWith("Display") || param.getUsage().startsWith("Display")))
				{
					// With the display.compare.numeric parameter on and a Display operand, the
					// comparison uses the decimal values despite the non-numeric flag.
					return thisBignum.decimalValue().compareTo(paramBignum.decimalValue());
				}
				else if ((param.getName().equals("ZEROS")||(param.getUsage().equals("Display")&&param.getName().isEmpty())) && this.signPosition==0)
				{
					// Builds itemSize '0' characters, for example "0000" for a 4-byte item,
					// re-encoded through memoryCharset so it matches how this item's bytes read as
					// text.
					String ZeroStr = new String(new char[this.itemSize]).replace('\0', '0');
					if (memoryCharset != null)
						ZeroStr = new String(ZeroStr.getBytes(memoryCharset),defaultCharset);
					return this.compare(ZeroStr);
				}

				PackedDecimalI op1 = null;
				PackedDecimalI op2 = null;
				if (this.getUsage().equals("PackedDecimalI") && !thisBignum.isiAmNotNumeric())
					op1 = (PackedDecimalI)this;
				else if (this.getUsage().equals("DisplayP") || this.getUsage().equals("DisplayMVS"))
				{
					// A zoned operand is packed into a temporary PackedDecimalI in _tempmemory,
					// sized itemSize/2+1 bytes, so the two sides can be compared as numbers.
					op1 = new PackedDecimalI();
					op1.declare(_tempmemory, 0, this.itemSize/2+1, "op1", picLength, toNumericValueString(), null, null, null, this.flagBits, this.getPlace(), this.getScale());
				}
				if (param.getUsage().equals("PackedDecimalI") && ! paramBignum.isiAmNotNumeric())
					op2 = (PackedDecimalI)param;
				else if (param.getUsage().equals("DisplayP") || param.getUsage().equals("DisplayMVS") || param.getUsage().equals("Display"))
				{
					op2 = new PackedDecimalI();
					op2.declare(_tempmemory, 10, param.itemSize/2+1, "op2", param.picLength, param.toNumericValueString(), null, null, null, param.flagBits, param.getPlace(), param.getScale());
				}
				// If either side could not be turned into a packed value, the comparison falls
				// back to comparing against the parameter's string.
				if (op1 != null && op2 != null)
					return op1.toBignum().compareTo(op2.toBignum());

				return this.compare(param.toString());
			}
		}
		else if (thisBignum.isiAmNotNumeric() || paramBignum.isiAmNotNumeric())
		{
			return this.compare(param.toString());
		}

		Bignum leftValue;
		// When this item overlays a DataPointer, its numeric value is the pointer address, not the
		// decoded digits.
		if (redefinedFrom != null && (redefinedFrom instanceof DataPointer))
			leftValue = BignumUtils.newBignum(((DataPointer)redefinedFrom).getPointerAddress());
		else
			leftValue = value;

		return leftValue.compareTo(paramBignum);
	}

	@Override public final int compare(Numeric param, String alphabet)
	{
		// The alphabet is ignored; delegates to compare(Numeric)
		return compare(param);
	}

	@Override public final int compare(Index i)
	{
		// The result is -1, 0 or 1 from comparing intValue of this item with the index's int
		// value.
		updateFromMemory(false);
		int valueInt = value.intValue();
		int indexInt = i.toInt();
		if (valueInt < indexInt)
		{
			return -1;
		}
		else if (valueInt > indexInt)
		{
			return 1;
		}
		else
			return 0;
	}

	public boolean equal(Numeric param)
	{
		return compare(param) == 0;
	}

	@Override public final char toChar()
	{
		updateFromMemory(false);
		// The narrowing casts here and below keep only the low bits of intValue; for example 300
		// as a byte is 44.
		return (char)value.intValue();
	}

	@Override public final byte toByte()
	{
		updateFromMemory(false);
		return (byte)value.intValue();
	}

	@Override public final short toShort()
	{
		updateFromMemory(false);
		return ((short)value.intValue());
	}

	@Override
	public final int toInt()
	{
		updateFromMemory(false);
		return value.intValue();
	}

	@Override public final long toLong()
	{
		updateFromMemory(false);
		return value.longValue();
	}

	@Override public final String toString()
	{
		return getString();
	}

	/**
	 * Returns the value field itself, not a copy, so callers that change the result also change
	 * this item; toModifyBignum returns a copy.
	 */
	@Override public final Bignum toBignum()
	{
		// An overlaid DataPointer supplies a fresh Bignum of its pointer address, and in that case
		// memory is not read at all.
		if (redefinedFrom != null && (redefinedFrom instanceof DataPointer))
			return BignumUtils.newBignum(((DataPointer)redefinedFrom).getPointerAddress());
		updateFromMemory(false);
		return value;
	}

	@Override public final Bignum toModifyBignum()
	{
		// Unlike toBignum, this loads from memory before the DataPointer check, and always hands
		// back a new Bignum that can be changed freely.
		updateFromMemory(false);
		if (redefinedFrom != null && (redefinedFrom instanceof DataPointer))
			return BignumUtils.newBignum(((DataPointer)redefinedFrom).getPointerAddress());
		return BignumUtils.newBignum(value);
	}

	@Override public final float toFloat()
	{
		updateFromMemory(false);
		return value.floatValue();
	}

	@Override public final double toDouble()
	{
		updateFromMemory(false);
		return value.doubleValue();
	}

	@Override public final boolean toBoolean()
	{
		updateFromMemory(false);
		// Any nonzero value reads as true.
		return value.isZero() ? false : true;
	}

	@Override public final BigInteger toBigInteger()
	{
		updateFromMemory(false);
		return value.bigIntegerValue();
	}

	//-------------------------------------------------------------------------------------
	//
	//	MOVE METHODS {ODOSLIDE and TRUNCATETOMEMORY}
	//
	//-------------------------------------------------------------------------------------

	@Override public final Variable move(char param)
	{
		// Move pattern: a dirty item reuses its Bignum through make; a clean one is marked dirty
		// without a fill, since the old bytes are about to be overwritten, and gets a new Bignum
		// before truncateToMemory fits and stores it.
		if (dirty)
			value.make(param);
		else
		{
		    setDirtyNoFill();
			value = BignumUtils.newBignum(param);
		}
		truncateToMemory();
		return this;
	}

	@Override public final Variable move(byte param)
	{
		if (dirty)
			value.make(param);
		else
		{
		    setDirtyNoFill();
			value = BignumUtils.newBignum(param);
		}
		truncateToMemory();
		return this;
	}

	@Override public final Variable move(short param)
	{
		if (dirty)
			value.make(param);
		else
		{
		    setDirtyNoFill();
			value = BignumUtils.newBignum(param);
		}
		truncateToMemory();
		return this;
	}

	@Override public final Variable move(int param)
	{
		// The int form also passes the number to the item's handle, if there is one, before
		// storing it.
		Handle hndl = getHandle();
		if (hndl != null)
			hndl.set(param);
		if (dirty)
			value.make(param);
		else
		{
		    setDirtyNoFill();
			value = BignumUtils.newBignum(param);
		}
		truncateToMemory();
		return this;
	}

	@Override public final Variable move(long param)
	{
		if (dirty)
			value.make(param);
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param);
		}
		truncateToMemory();
		return this;
	}

	@Override public final Variable move(String param)
	{
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finest("move(String): Hi. param="+param+". this.toDebugString2()="+this.toDebugString2()+". QualifiedCobolName="+this.getQualifiedCobolName());
		// Strings are parsed with '.' as the decimal point; in the clean-item branch, a result
		// flagged not numeric leaves the item not dirty before the store runs.
		if (dirty)
			value.make(param, '.');
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param, '.');
			if (value.isiAmNotNumeric())
				dirty = false;
		}
		truncateToMemory();
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finest("move(String): Bye. param="+param+". this.toDebugString2()="+this.toDebugString2()+". QualifiedCobolName="+this.getQualifiedCobolName());
		return this;
	}

	@Override public Variable move(char[] param)
	{
		if (dirty)
			value.make(param, param.length);
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param, param.length);
			if (value.isiAmNotNumeric())
				dirty = false;
		}
		truncateToMemory();
		return this;
	}

	@Override public Variable move(char[] param, int length)
	{
		if (dirty)
			value.make(param, length);
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param, length);
			if (value.isiAmNotNumeric())
				dirty = false;
		}
		truncateToMemory();
		return this;
	}

	@Override public Variable move(char[] param, int offset, int length)
	{
		if (dirty)
			value.make(param, offset, length);
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param, offset, length);
			if (value.isiAmNotNumeric())
				dirty = false;
		}
		truncateToMemory();
		return this;
	}

	@Override public Variable move(byte[] param)
	{
		if (dirty)
			value.make(param, param.length);
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param, param.length);
			if (value.isiAmNotNumeric())
				dirty = false;
		}
		truncateToMemory();
		return this;
	}

	@Override public Variable move(byte[] param, int length)
	{
		if (dirty)
			value.make(param, length);
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param, length);
			if (value.isiAmNotNumeric())
				dirty = false;
		}
		truncateToMemory();
		return this;
	}

	@Override public Variable move(byte[] param, int offset, int length)
	{
		if (dirty)
			value.make(param, offset, length);
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param, offset, length);
			if (value.isiAmNotNumeric())
				dirty = false;
		}
		truncateToMemory();
		return this;
	}

	@Override public final Variable move(Bignum param)
	{
		if (dirty)
			value.make(param);
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param);
		}
		truncateToMemory();
		return this;
	}

	/**
	 * Same as move(Bignum) but stores through roundToMemory, so extra decimals are rounded rather
	 * than cut.
	 */
	@Override public final Variable moveR(Bignum param)
	{
		if (dirty)
			value.make(param);
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param);
		}
		roundToMemory();
		return this;
	}

	@Override public final Variable move(float param)
	{
		if (dirty)
			value.make(param);
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param);
		}
		truncateToMemory();
		return this;
	}

	@Override public final Variable move(double param)
	{
		if (dirty)
			value.make(param);
		else
		{
			setDirtyNoFill();
			value = BignumUtils.newBignum(param);
		}
		truncateToMemory();
		return this;
	}

	// Zoned decimal to zoned decimal move of non-numeric content, written byte by byte into memory
	private void ibmZonedDecAlphaMove(String param) {
		// Writes the parameter's characters byte by byte, right-aligned in this item's memory; len
		// is this item's length as limited by the top of memory, and load is how many characters
		// do not fit.
		int address = pointerAddress,
				len = this.length(this.pointerMemory.getTopOfMemory()-address),
				paramLength = param.length(),
				load = paramLength - len;
			byte[] asBytes = param.getBytes(defaultCharset),
					ebcdicBytes;
			// Each default-charset byte except -1 is replaced by the memory-charset byte at the
			// same index.
			if (memoryCharset!=null) {
				ebcdicBytes = param.getBytes(memoryCharset);
				for (int j = 0; j < asBytes.length; j++) {
					if (asBytes[j] != -1)
						asBytes[j] = ebcdicBytes[j];
				}
			}
			// In the IBM ASCII mode this replaces the bytes built above: they are encoded in
			// Cp1047, the last byte is changed, then decoded and re-encoded in the platform
			// default charset.
			if (RuntimeEnvironment.isIBMASC) {
				asBytes = param.getBytes(Charset.forName("Cp1047"));
				// force the zone nibble of the last byte to F
				asBytes[paramLength - 1] |= 0xF0;
				try {
					String str = new String(asBytes,"Cp1047");
					asBytes = str.getBytes();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			}

			// For example, with len 5 the parameter "ABC" gives load -2, so two '0' bytes are
			// written and then A, B and C, while a 7-character parameter gives load 2 and its
			// first two characters are skipped.
			if (load > 0) {
				// String too long: keep the rightmost bytes
				for (int i = load; i < paramLength; i++) 
					this.pointerMemory.setByte(address++,asBytes[i]);								
			} else if (load < 0) {
				// String too short: pad with leading '0'
				for  (int i = - load; i > 0; i--)
						this.pointerMemory.setByte(address++,(byte)0x30); // '0'
				for (int i = 0; i < paramLength; i++) 
					this.pointerMemory.setByte(address++,asBytes[i]);								
			} else {
				// Just copy
				for (int i = 0; i < paramLength; i++) 
					this.pointerMemory.setByte(address++,asBytes[i]);								
			}

	}

	private boolean isUseElementalMove(Variable param) {
		// True when the source is a group item, is flagged for a group move, or has a nested-class
		// sibling with children; such sources are copied as bytes or text, not as numbers.
		return param.getChild() != null || param.isGroupMove() 
				|| ( param.getSibling() != null && isNestedClassVariable(param.getSibling())
						&& param.getSibling().getChild() != null );
	}

	@Override public final Variable move(Numeric param)
	{
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finest("0: Numeric. Input param.toDebugString2()="+param.toDebugString2()+". ");
		// The handle is copied from the source before any value is moved.
		if (handle != null)
		{
			Handle copy = param.getHandle();
			if (copy != null)
				handle.set(copy);
		}
		if (isUseElementalMove(param)) {
			// Under Cache.forbid the source is flushed first so the byte-level move reads its
			// current bytes.
			if (Cache.forbid)
				param.flushDirtyToMemory();
			this.move((Variable)param);
		} else {
			setDirtyNoFill();

			performNumericValidation(param);

			if (RuntimeEnvironment.isIBMASC && param.isHighValues()) {
				// High values from the source fill this item from its rightmost byte leftward, one
				// HIGH byte per source byte, then '0' bytes; for length 5 and a 3-byte source,
				// bytes 4 to 2 get HIGH and bytes 1 and 0 get 0x30. These branches write memory
				// directly and leave value untouched.
				int address = pointerAddress+length()-1;
				for (int i = param.length()-1; (i>=0 && address>=pointerAddress); i--) 
					this.pointerMemory.setByte(address--,(byte)Memory.HIGH);
				while (address>=pointerAddress) 
					this.pointerMemory.setByte(address--,(byte)0x30); // '0'
			} else if (RuntimeEnvironment.isIBMASC && (this instanceof PackedDecimalI)==false && param.isLowValues()) {
				int address = pointerAddress+length()-1;
				// Last byte gets a zero digit, then low values, then '0' fill
				if (this.getUsage().equals("Binary")) {
			    	this.pointerMemory.setByte(address--,(byte)0); // 'x00'
				}
				else {
					this.pointerMemory.setByte(address--,(byte)0x30); // 'x30'
				}
				for (int i = param.length()-2; (i>=0 && address>=pointerAddress); i--) 
					this.pointerMemory.setByte(address--,(byte)Memory.LOW);
				while (address>=pointerAddress) 
					this.pointerMemory.setByte(address--,(byte)0x30); // '0'
			} else
			if (RuntimeEnvironment.isIBM && param.value.isiAmNotNumeric() &&
					((param instanceof DisplayP && this instanceof DisplayP) ||
							(param instanceof DisplayMVS && this instanceof DisplayMVS))) {
				ibmZonedDecAlphaMove(param.toString());								
			} else {
				// toModifyBignum gives a copy, so later in-place changes to this item do not
				// change the source's value.
				value = param.toModifyBignum();
				truncateToMemory();
			}
		}
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finest("Numeric: last(ie, after MOVE): toDebugString2()="+this.toDebugString2()+". ");
		// Logs a warning when the whole-number part stored here differs from the source's long
		// value, naming both items.
		if (LogSetup.IS_LOGGING_INFO && value.toLongAtPlace(0) != param.toLong())
			LogSetup.LOGGER.warning("NUMERIC TRUNCATION at: MOVE " + ("".equals(param.getName())?param.toNumericString():param.getName())
					+ " TO " + this.getName() + ". From field = " + param.toNumericString()
					+ ". After MOVE, " + this.getName() + "=" + value.toNumericString()
					+ ". MOVE "+("".equals(param.getName())?param.toNumericString():param.getQualifiedCobolName())
					+" TO "+this.getQualifiedCobolName()+".");
		return this;
	}

	@Override
	public Variable move(Variable param) {
		if (handle != null)
		{
			Handle copy = param.getHandle();
			if (copy != null)
				handle.set(copy);
		}
		setDirtyNoFill();
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finest("move(Variable): param: QualifiedCobolName="+param.getQualifiedCobolName()
					+". toString()="+param.toString()
					+". toDisplayString()="+param.toDisplayString()
					+". toInspectString()="+param.toInspectString()
					+". toCompareString()="+param.toCompareString()
					+". toNumericString()="+param.toNumericString()
					+". this.QualifiedCobolName="+this.getQualifiedCobolName()
					+".");
		// A group-like source with no picture and no reference modification is copied as text, cut
		// or padded with spaces to itemSize; for itemSize 6, "AB" becomes "AB    ".
		if (param.isNotRefmodVar() && param.picLength == 0
				&& isUseElementalMove(param)) {
			String paramString = param.toString();
			int paramStringLength = paramString.length();
			if (paramStringLength == this.itemSize)
				this.setString(paramString);
			else if (paramStringLength > this.itemSize)
				this.setString(paramString.substring(0, this.itemSize));
			else
				this.setString(paramString + all(' ', this.itemSize-paramStringLength));
			// The text went through setString, so value is marked neither dirty nor valid and the
			// next read decodes the new bytes.
			dirty = false;
			valid = false;
			if (Cache.forbid)
				valid = false;
			dirty = false;
		} else {
			String paramString;
			if (param.isSpecial())
			{
				// Figurative sources supply characters shaped for this item, parsed with '.' as
				// the decimal point.
				char[] paramaryChar = param.specialCharArray(this);
				value = BignumUtils.newBignum(paramaryChar, '.');
				if (value.isiAmNotNumeric())
					dirty = false;

			}
			else
			{
				paramString = param.toNumericString();
				// For IBM sources with place > 0 and the flag pattern tested here, a string with
				// no decimal character gets this item's decimal inserted before the last place
				// digits, for example "12345" with place 2 becomes "123.45"; a leading '-' is
				// dropped when flag bits 0x600000 are clear.
				if (param.place > 0 && RuntimeEnvironment.isIBM && (param.flagBits&0x3c000000)==0x0c000000)
				{
					char decimal = this.getDecimal();
					if (paramString.indexOf(decimal) == -1)
					{
						String whole = paramString.substring(0, paramString.length()-place);
						paramString = whole + decimal + paramString.substring(whole.length());
						if (paramString.charAt(0) == '-' && (param.flagBits&0x600000) == 0)
							paramString = paramString.substring(1);
					}
				}
				value = BignumUtils.newBignum(paramString, '.');
				if (value.isiAmNotNumeric())
					dirty = false;
			}
			truncateToMemory();
		}
		return this;
	}

	//-------------------------------------------------------------------------------------
	//
	//	MOVE SIZE ERROR METHODS
	//
	//-------------------------------------------------------------------------------------

	@Override public final Variable moveSE(char param)
	{
		// Size-error moves mark the item dirty, save the old value in safeValue and set value in
		// place, so truncateSEToMemory can restore it when the new value does not fit.
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		truncateSEToMemory();

		return this;
	}
	@Override public final Variable moveSE(byte param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		truncateSEToMemory();

		return this;
	}
	@Override public final Variable moveSE(short param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		truncateSEToMemory();

		return this;
	}
	@Override public final Variable moveSE(int param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		truncateSEToMemory();

		return this;
	}
	@Override public final Variable moveSE(long param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		truncateSEToMemory();

		return this;
	}
	@Override public final Variable moveSE(String param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		// The String form parses with this item's decimal character, while moveSER(String) uses
		// '.'.
		value.make(param, this.getDecimal());
		truncateSEToMemory();

		return this;
	}
	@Override public Variable moveSE(Bignum param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		truncateSEToMemory();

		return this;
	}
	@Override public final Variable moveSE(float param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		truncateSEToMemory();

		return this;
	}
	@Override public final Variable moveSE(double param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		truncateSEToMemory();

		return this;
	}

	@Override public final Variable moveSE(Numeric param)
	{
		// A size error on the source passes to this item and nothing is moved.
		if (param.isSizeError())
		{
			setSizeError();
			return this;
		}

		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param.toBignum());
		truncateSEToMemory();
		return this;
	}

	@Override public final Variable moveSE(Variable param)
	{
		// The source is flushed first so its string form reflects its current value; the move then
		// goes through moveSE(String).
		param.flushToMemory();

		if (param.isSizeError())
		{
			setSizeError();
			return this;
		}

		moveSE(param.toString());
		return this;
	}

	//-------------------------------------------------------------------------------------
	//
	//	MOVE SIZE ERROR ROUNDED METHODS
	//
	//-------------------------------------------------------------------------------------

	@Override public final Variable moveSER(char param)
	{
		// Rounded size-error moves follow the same steps as moveSE but store through
		// roundSEToMemory.
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		roundSEToMemory();

		return this;
	}
	@Override public final Variable moveSER(byte param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		roundSEToMemory();

		return this;
	}
	@Override public final Variable moveSER(short param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		roundSEToMemory();

		return this;
	}
	@Override public final Variable moveSER(int param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		roundSEToMemory();

		return this;
	}
	@Override public final Variable moveSER(long param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		roundSEToMemory();

		return this;
	}

	@Override public final Variable moveSER(String param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param, '.');
		roundSEToMemory();

		return this;
	}

	@Override public final Variable moveSER(Bignum param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		roundSEToMemory();

		return this;
	}

	@Override public final Variable moveSER(float param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		roundSEToMemory();

		return this;
	}

	@Override public final Variable moveSER(double param)
	{
		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param);
		roundSEToMemory();

		return this;
	}

	@Override public final Variable moveR(Numeric param)
	{
		if (param.isSizeError())
		{
			setSizeError();
			return this;
		}

		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param.toBignum());
		roundToMemory();

		return this;
	}

	@Override public final Variable moveSER(Numeric param)
	{
		if (param.isSizeError())
		{
			setSizeError();
			return this;
		}


		if (!dirty)
			setDirty();
		safeValue.make(value);
		value.make(param.toBignum());
		roundSEToMemory();
		return this;
	}

	@Override public final Variable moveSER(Variable param)
	{
		// Flushes the source, passes on its size error if it has one, then moves its string form
		// through moveSER(String).
		param.flushToMemory();

		if (param.isSizeError())
		{
			setSizeError();
			return this;
		}

		moveSER(param.toString());

		return this;
	}

	public final Bignum getValue()
	{
		// Returns the internal Bignum without loading from memory, so it may not reflect bytes
		// written elsewhere.
		return value;
	}

	@Override
	public final String toScalelessString()
	{
		updateFromMemory(false);
		// Without a positive scale the plain value text is returned; otherwise a copy has its
		// point shifted by scale, right when place > 0 and left otherwise, leaving value itself
		// unchanged.
		if (scale <= 0)
		{
			return value.toString();
		}
		Bignum descaledValue = BignumUtils.newBignum(value);
		if (place > 0)
		{
			descaledValue.movingPointRight(scale);
		}
		else
			descaledValue.movingPointLeft(scale);

		return descaledValue.toString();
	}

	@Override
	protected final String  toCompareString()
	{
		// Loads and validates first; non-numeric content is compared through its display form,
		// numeric content through its value text.
		updateFromMemory(false);
		performNumericValidation(this);
		String valueString;
		if (value.isiAmNotNumeric())
			valueString = toDisplayString();
		else
			valueString = value.toString();
		// Only the integer part is kept: "12.50" gives "12", and a text starting with the point
		// such as ".5" gives "0".
		int i = valueString.indexOf('.');

		if (i > 0)
			valueString = valueString.substring(0, i);
		else if (i == 0)
		{
			valueString = "0";
		}

		// Re-encoding through memoryCharset makes the text match how this item's bytes read in the
		// default charset.
		if (memoryCharset != null)
			valueString = new String(valueString.getBytes(memoryCharset),defaultCharset);
		return valueString; 
	}

	@Override
	public String toDisplayString()
	{
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finest("0: dirty="+dirty
					+". value="+value
					+". this.getName()="+this.getName()
					+". picLength="+this.picLength
					+". place="+this.place
					+". picArray="+Arrays.toString(this.getPictureArray())
					+". ");
		updateFromMemory(false);
		// Builds the digits-only display form: exactly place decimals, no point, zero padding to
		// picLength, and a sign placed by signPosition.
		String s = value.toString();

		if (s == null || s.length() == 0)
		{
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.finest("1: s==null: dirty="+dirty
						+". value="+value
						+". this.getName()="+this.getName()
						+". picLength="+this.picLength
						+". place="+this.place
						+". picArray="+Arrays.toString(this.getPictureArray())
						+". ");
			// An empty value text gives picLength zeros.
			return new String(new char[picLength]).replace('\0','0');
		}
		boolean negative = (s.charAt(0) == '-');
		if (negative)
			s = s.substring(1);
		// For example "-3.5" with place 2, picLength 5 and signPosition 3 becomes "3.50", then
		// "350", then "00350-".
		int right = place >= 0 ? place: 0, dot = -1, foundPlaces;
		if (right > 0)
		{
			dot    = s.indexOf('.');
			// When no digit comes before a point (indexOf below 1), a point and place zeros are
			// appended.
			if (dot < 1)
			{
				s = s + "." + new String(new char[right]).replace('\0', '0');
			}
			else
			{
				foundPlaces = s.length() - dot - 1;
				if (foundPlaces != right)
				{
					// Missing decimals are padded with zeros, and extra decimals are cut rather
					// than rounded, so "1.2345" with place 2 becomes "1.23".
					if (foundPlaces < place)
						s = s + new String(new char[right - foundPlaces]).replace('\0', '0');
					else
						s = s.substring(0, s.length() - (foundPlaces - right));
				}
			}

		}
		s = s.replace(".", "");
		// Zero padding is capped at 32 characters, and text longer than picLength gets none.
		int deficit = picLength - s.length();
		if (deficit < 0)
			deficit = 0;
		else if (deficit > 32)
			deficit = 32;

		char signChar = negative == true ? '-' : '+';
		// signPosition 2 or 4 puts the sign first, 3 or 5 puts it last, and any other value gives
		// no sign character.
		if (signPosition == 2 || signPosition == 4)
			return signChar + new String(new char[deficit]).replace('\0','0') + s;
		else if (signPosition == 3 || signPosition == 5)
			return new String(new char[deficit]).replace('\0','0') + s + signChar;
		else
			return new String(new char[deficit]).replace('\0','0') + s;
	}

	public ZonedDescription getZonedDescriptionInstance()
	{
		// Returns null here; overriding subclasses can return a description so isNumeric checks
		// their content.
		return null;
	}

	@Override
	public boolean isNumeric()
	{
		ZonedDescription z;
		// With no zoned description the content counts as numeric without any check.
		if ((z = this.getZonedDescriptionInstance()) == null)
			return true;
		return isNumeric(z);
	}

	@Override
	public void initData() {
		// Sets every byte of this item's length, starting at pointerAddress, to 0.
		this.pointerMemory.set(pointerAddress, this.length(), (byte)0);
	}
	protected Boolean isDisplayCompareNumeric() {
		// Read once per instance and then cached; only a value equal to "true" ignoring case turns
		// it on, and a missing parameter gives false.
		if (displayCompareNumeric==null) {
			String val = RuntimeEnvironment.getGlobalParameter("display.compare.numeric");
			if ("true".equalsIgnoreCase(val)) displayCompareNumeric=true;
			else displayCompareNumeric=false;
		}
		return displayCompareNumeric;
	}
}
