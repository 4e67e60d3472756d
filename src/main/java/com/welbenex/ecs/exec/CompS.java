/*
 * Represents a COBOL numeric item that is held as a Bignum and stored in memory as a signed 16-bit
 * short, limited to -32768..32767. flushToMemoryNow writes the value as a short, and
 * fillFromMemoryNow reads it back and drops the cached numeric string. toNumericString and
 * getArgument reload from memory first whenever the variable is not dirty. truncate clamps
 * out-of-range values to the bounds, while truncateSE and roundSE set a size error and restore
 * safeValue.
 */
package com.welbenex.ecs.exec;

/**
 * CobolVariable: COMP-S
 */
public class CompS extends BignumType implements Cloneable, comparableByteArray
{
	//
	// Display option taken from the global "display.s" parameter
	//
	private static boolean displayInternal = false;
	static
	{
		String displaytype = RuntimeEnvironment.getGlobalParameter("display.s");
		if (displaytype != null && displaytype.length() > 0)
		{
			//
			// A global configuration item is available
			//
			displaytype = displaytype.toUpperCase();
			if (displaytype.charAt(0) == 'I')
			{
				displayInternal = true;
			}
		}
	}
	/**
	 * Bounds of a signed 16-bit short, shared by truncate, truncateSE and roundSE.
	 */
	private static final Bignum LOWEST = BignumUtils.newBignum(-32768);
	private static final Bignum HIGHEST = BignumUtils.newBignum(32767);

	/* (non-Javadoc)
	 * @see cobolreloaded.CobolVariable#getClassName()
	 */
	public final String getClassName()
	{
		return "com.welbenex.ecs.exec.CompS";
	}

	/* (non-Javadoc)
	 * @see com.welbenex.ecs.exec.CobolVariable#getUsage()
	 */
	public final String getUsage()
	{
		return "CompS";
	}
	

	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#getStorageClass()
	 */
	public int getStorageClass()
	{
		return 4;
	}

	public final Numeric odoNumeric()
	{
		Variable odo;
		int newSize;
		int difference;
		odo = findOdo();
		if (odo != null)
		{
			// The group's new size is the item size times its current occurs count. For example,
			// itemSize 2 and occurs 3 gives 6; if the parent's itemSize was 4, the difference is
			// 2, and a grandparent with maxIndex 5 then grows by 10.
			newSize = odo.itemSize * odo.occurs();
			odo = odo.parent;
			difference = newSize - odo.itemSize;
			odo.itemSize = newSize;
			// start with the first boss
			odo = odo.parent;
			while (odo != null)
			{
				// The difference is multiplied cumulatively, so each ancestor's growth includes
				// the maxIndex factors of all descendants below it.
				difference *= odo.maxIndex;
				odo.itemSize += difference;
				odo = odo.parent;
			}
		}
		return this;
	}

    public CompS()
    {
        super();
        // Two bytes, matching the short read and written by fillFromMemoryNow and
        // flushToMemoryNow.
        itemSize = 2;
    }
    
	/**
	 * The standard constructor to create a basic COMP-S COBOL variable
	 * @param pic
	 */
	public CompS(VarInit pic)
	{
		super(pic);
	}


	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#getUsageNumber()
	 */
	public int getUsageNumber()
	{
		return 34;
	}

	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#flushToMemoryNow()
	 */
	public final void flushToMemoryNow()
	{
		try
		{
			Bignum storeValue;

			storeValue = value;
			long temp = storeValue.longValue();
			// The cast keeps only the low 16 bits of the long.
			pointerMemory.setShort(pointerAddress, (short)temp);
		}
		catch(Exception e)
		{
			CobolException.runtimeError("Error in COMP-S storage of " + getQualifiedCobolName(), e);
		}
	}


	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#fillFromMemoryNow()
	 */
	public final void fillFromMemoryNow()
	{
		try
		{
            value = BignumUtils.newBignum(pointerMemory.getShort(pointerAddress));
            // Cleared so that the next toNumericString call rebuilds the string from the reloaded
            // value.
            numericString = null;
		}
		catch(Exception e)
		{
			CobolException.runtimeError("Error in COMP-S retrieval of " + getQualifiedCobolName(), e);
		}
	}

	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#toNumericString()
	 */
	public final String toNumericString()
	{
		// When the variable is not dirty, memory holds the current value, so it is reloaded before
		// the string is built.
		if(!dirty)
		{
			updateFromMemory(false);
		}
		if (numericString != null)
		{
			return numericString;
		}

		// With alwaysFlush set, the string is built on every call and never cached.
		if (alwaysFlush)
		{
			return value.toString();
		}
		/*
		 * No cached string yet. Create and cache the real string
		 */
		return numericString = value.toString();
	}


	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#isAlphabetic()
	 */
	public final boolean isAlphabetic()
	{
		return false;
	}


	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#isAlphabeticUpper()
	 */
	public final boolean isAlphabeticUpper()
	{
		return false;
	}


	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#isAlphabeticLower()
	 */
	public final boolean isAlphabeticLower()
	{
		return false;
	}


	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#isNumeric()
	 */
	public boolean isNumeric(ZonedDescription description)
	{
		return(true);
	}


	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#toDisplayString()
	 */
	public final String toDisplayString()
	{
		if (displayInternal)
		{
			return(this.toString());
		}

		return super.toDisplayString();
	}


	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#toInspectString()
	 */
	public final String toInspectString()
	{
		return(this.toDisplayString());
	}


	/* (non-Javadoc)
	 * @see cobolreloaded.Variable#getAcceptSize()
	 */
	public final int getAcceptSize()
	{
		// Five digits cover the largest magnitude, 32768; one more position is added when
		// signPosition is nonzero.
		int result = 5;
		if (signPosition != 0)
		{
			result = result + 1;
		}
		return(result);
	}


	/* (non-Javadoc)
	 * @see cobolreloaded.BignumType#calcStoreSize()
	 */
	public final void calcStoreSize()
	{
		storeSize = 5;
	}

	/* (non-Javadoc)
	 * @see cobolreloaded.BignumType#truncate()
	 */
	protected void truncate()
	{
		// Clamps to the nearest bound, so 40000 becomes 32767 and -40000 becomes -32768.
		if (value.compareTo(HIGHEST) > 0)
		{
			value = BignumUtils.newBignum(HIGHEST);
			return;
		}

		if (value.compareTo(LOWEST) < 0)
		{
			value = BignumUtils.newBignum(LOWEST);
			return;
		}
		return;
	}


	/* (non-Javadoc)
	 * @see cobolreloaded.BignumType#truncateSE()
	 */
	protected void truncateSE()
	{
		// Unlike truncate, this does not clamp: it flags the size error and restores safeValue.
		if (value.compareTo(HIGHEST) > 0)
		{
			this.setSizeError();
			value.make(safeValue);
			return;
		}

		if (value.compareTo(LOWEST) < 0)
		{
			this.setSizeError();
			value.make(safeValue);
			return;
		}
		return;
	}

	/* (non-Javadoc)
	 * @see cobolreloaded.BignumType#roundSE()
	 */
	protected void roundSE()
	{
		// Applies the same range check and size-error handling as truncateSE.
		if (value.compareTo(HIGHEST) > 0)
		{
			this.setSizeError();
			value.make(safeValue);
			return;
		}

		if (value.compareTo(LOWEST) < 0)
		{
			this.setSizeError();
			value.make(safeValue);
			return;
		}
		return;
	}


	/* (non-Javadoc)
	 * @see com.welbenex.ecs.exec.CobolVariable#getArgumentType()
	 */
	public int getArgumentType()
	{
		// 12 is returned for an unsigned item and 11 for a signed one.
		return(signPosition == 0 ? 12 : 11);
	}

	/* (non-Javadoc)
	 * @see com.welbenex.ecs.exec.CobolVariable#getArgument()
	 */
	public byte[] getArgument()
	{
		if(!dirty)
		{
			updateFromMemory(false);
		}
		// The value is reloaded from memory if needed, then encoded as native bytes of length().
		return(ConvertData.nativeLongToGivenBytes(value.longValue(), length()));
	}

    /* (non-Javadoc)
     * @see com.welbenex.ecs.exec.converters.ToFromObjects#getObjectParameter()
     */
    public Object getObjectParameter()
    {
        return(Short.valueOf(toShort()));
    }

	/* (non-Javadoc)
	 * @see com.welbenex.ecs.exec.CobolVariable#setArgument()
	 */
	public void setArgument(byte[] data)
	{
		// Marks the variable dirty before the value is replaced; updateToMemory then pushes the
		// new value to storage.
		setDirtyNoFill();
		value.make(ConvertData.nativeBytesToLong(data));
		updateToMemory();
	}

    public int getType()
    {
        return(getBasicType(304));
    }
}
