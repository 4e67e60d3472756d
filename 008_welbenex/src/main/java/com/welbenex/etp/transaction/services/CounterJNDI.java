package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.Serializable;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The CounterJNDI class provides access to persistent counters kept in a
 * JNDI context. Counters are defined in groups referred to as a
 * <code>pool</code>. A pool is useful for the scoping or managing some group
 * or set of counter objects. Counters are named objects that have three
 * values associated with them.<br>
 * <br>
 * The first value is the current counter value. The other two values are
 * defined when a counter is first created.
 * These are minimum and maximum values that can be used as independent range
 * constraints. If a counter grows beyond the maximum value, it can be
 * explicitly rewound or the counter can be implicitly circular based on the
 * wrap attribute.<br>
 * This class is not thread-safe.
 */
public class CounterJNDI {
	/**
	 * The pool name to be used if one is not explicitly specified in a
	 * request.
	 */
	public static final String DEFAULT_POOL_NAME = "________"; // Must not be
																// empty
	public static final String COUNTER_RESOURCE = "etp_counter_";

	private Context context = null;
	private String counterPrefix = "";

	/**
	 * Constructor used when counter objects are directly managed. No prefix
	 * is prepended.
	 * 
	 * @param context
	 *            The JNDI context in which to create the counter objects.
	 */
	public CounterJNDI(Context context) {
		// The one-argument form is the two-argument form with an empty prefix.
		this(context, "");
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("Constructor(Context). ");
		}
	}

	/**
	 * Constructor taking a counter prefix.
	 * 
	 * @param context
	 *            The JNDI context in which to create the counter objects.
	 * 
	 * @param counterPrefix
	 *            The counter prefix, prepended to the counter JNDI names.
	 */
	public CounterJNDI(Context context, String counterPrefix) {

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("Constructor(Context,counterPrefix): "
			+ "counterPrefix=" + counterPrefix + ". ");
		}
		// All counters and locks are bound in this one context. It is stored unchecked.
		this.context = context;
		this.counterPrefix = counterPrefix;
	}

	/**
	 * Gets the JNDI name to bind to JNDI tree.
	 * 
	 * @param poolName
	 *            The parsed name of the pool in which the counter is
	 *            located. Cannot be null: default used instead.
	 * @param name
	 *            The parsed name of the counter.
	 * 
	 * @return The name to be used to bind the counter object.
	 */
	private String getName(String poolName, String name) {

		if (poolName == null) {
			poolName = DEFAULT_POOL_NAME;
		}
		if (name == null) {
			name = "";
		}
		// Names are trimmed and inner spaces become underscores. Pool "my pool" with counter " c1
		// " maps to "etp_counter_my_pool_c1", and a null pool uses DEFAULT_POOL_NAME.
		String resourceName = (poolName.trim() + "_" + name.trim());
		resourceName = resourceName.replace(' ', '_');
		return counterPrefix + COUNTER_RESOURCE + resourceName;
	}


	/**
	 * Gets the JNDI name of the lock object of a counter.
	 * 
	 * @param poolName
	 *            The parsed name of the pool in which the counter is
	 *            located. Cannot be null: default used instead.
	 * @param name
	 *            The parsed name of the counter.
	 * 
	 * @return The name to be used to bind the lock object.
	 */
	private String getLockName(String poolName, String name) {
		// The lock lives under its own name next to the counter, e.g. "etp_counter_P_c_lock".
		return getName(poolName, name) + "_lock";
	}


	/**
	 * Verifies that no counter object exists in the given pool with the
	 * given name.
	 * 
	 * @param poolName
	 *            The parsed name of the pool in which the counter is
	 *            located. Cannot be null: default used instead.
	 * @param name
	 *            The parsed name of the counter.
	 * 
	 * @throws TransactionException
	 *             Thrown if an object exists with this name in the given pool
	 */
	private void verifyNoCounterObject(String poolName, String name) {

		String jndiName = getName(poolName, name);
		Object counterObject = null;
		try {
			counterObject = context.lookup(jndiName);
			if (counterObject == null) {
				throw new TransactionException("Counter '" + name
				+ "' in pool '" + poolName + "' already defined",
				16, 202);
			}
		} catch (Exception exception) {
			throw new TransactionException(exception, "Counter '" + name
			+ "' in pool '" + poolName + "' already defined",
			16, 202);
		}
	}


	/**
	 * This method is used to get a counter object with the given pool and
	 * name.
	 * 
	 * @param poolName
	 *            The parsed name of the pool in which the counter is
	 *            located. Cannot be null.
	 * @param name
	 *            The parsed name of the counter.
	 * 
	 * @return The counter object requested.
	 * 
	 * @throws TransactionException
	 *             Thrown if no counter object is found with the given name
	 *             and pool, or if the expected object type is not found.
	 */
	private CounterObject getCounterObject(String poolName, String name) {

		String jndiName = getName(poolName, name);
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("pool=" + poolName + ". " + "name="
			+ name + ". " + "jndiName=" + jndiName + ". ");
		}
		Object counterObject = null;
		try {
			counterObject = context.lookup(jndiName);
			// A null lookup result is treated the same as a missing name (201).
			if (counterObject == null) {
				throw new TransactionException("Unknown counter '" + name
				+ "' in pool '" + poolName + "'",
				16, 201);
			}
		} catch (Exception exception) {
			throw new TransactionException(exception, "Unknown counter '"
			+ name + "' in pool '" + poolName + "'",
			16, 201);
		}
		try {
			// A bound object of another type causes a ClassCastException, which is reported as
			// 301.
			return (CounterObject) counterObject;
		} catch (Exception exception) {
			throw new TransactionException(exception, "Counter '" + name
			+ "' in pool '" + poolName + "' is unknown type",
			16, 301);
		}
	}


	/**
	 * Gets the counter object for a caller that holds the counter's lock. When the counter
	 * cannot be read the lock is released before the error is passed on.
	 * 
	 * @param poolName
	 *            The parsed name of the pool in which the counter is
	 *            located. Cannot be null.
	 * @param name
	 *            The parsed name of the counter.
	 * 
	 * @return The counter object requested.
	 */
	private CounterObject getLockedCounterObject(String poolName, String name) {

		try {
			return getCounterObject(poolName, name);
		} catch (TransactionException exception) {
			releaseLock(poolName, name);
			throw exception;
		}
	}


	/**
	 * Gets the value of the counter.
	 * 
	 * @param poolName
	 *            Remaining others are required parameters.
	 * {@link getCounter(String, String, long, boolean, boolean, long, long)}
	 * 
	 * @return The current counter value.
	 */
	public long getValue(String poolName, String name) {

		CounterObject counterObject = getCounterObject(poolName, name);
		return counterObject.getValue();
	}


	/**
	 * Gets the minimum of the counter.
	 * 
	 * @param poolName
	 *            Remaining others are required parameters.
	 * {@link getCounter(String, String, long, boolean, boolean, long, long)}
	 * 
	 * @return The minimum counter value.
	 */
	public long getMinimum(String poolName, String name) {

		CounterObject counterObject = getCounterObject(poolName, name);
		return counterObject.getMin();
	}


	/**
	 * Gets the max of the counter.
	 * 
	 * @param poolName
	 *            Remaining others are required parameters.
	 * {@link getCounter(String, String, long, boolean, boolean, long, long)}
	 * 
	 * @return The maximum counter value.
	 */
	public long getMaximum(String poolName, String name) {

		CounterObject counterObject = getCounterObject(poolName, name);
		return counterObject.getMax();
	}


	/**
	 * Binds the counter lock object. While another caller holds the lock the bind is tried
	 * again, up to 25 times.
	 * 
	 * @param poolName
	 *            Remaining others are required parameters.
	 * {@link getCounter(String, String, long, boolean, boolean, long, long)}
	 * 
	 * @return true for obtained
	 */
	private boolean obtainLock(String poolName, String name) {

		// Create lock object.
		String jndiName = getLockName(poolName, name);
		for (int count = 25; count > 0; count--) {
			try {
				// The lock entry holds the bind time in milliseconds.
				context.bind(jndiName, new Long(System.currentTimeMillis()));
				return true;
			} catch (NamingException exception) {
				// Lock held by another caller; try again.
			}
			Thread.yield();
		}
		return false;
	}


	/**
	 * Unlocks by removing the lock object from JNDI.
	 * 
	 * @param poolName
	 *            Remaining others are required parameters.
	 * {@link getCounter(String, String, long, boolean, boolean, long, long)}
	 * 
	 * @return true for released
	 */
	private boolean releaseLock(String poolName, String counterName) {

		String jndiName = getLockName(poolName, counterName);
		try {
			context.unbind(jndiName);
			return true;
		} catch (NamingException exception) {
			return false;
		}
	}


	/**
	 * Defines a new counter.
	 * 
	 * @param poolName
	 *            Remaining others are required parameters.
	 * {@link getCounter(String, String, long, boolean, boolean, long, long)}
	 */
	public void defineCounter(String poolName, String counterName,
	long value, long min, long max) {

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("pool=" + poolName + ". "
			+ "counter=" + counterName + ". " + "value=" + value
			+ ". " + "min=" + min + ". " + "max=" + max + ". ");
		}
		if (obtainLock(poolName, counterName)) {
			String jndiName = getName(poolName, counterName);
			try {
				// bind, unlike rebind, fails if the name is already bound, which is reported as
				// 202.
				context.bind(jndiName, generateCounterObject(value, min, max));
			} catch (NamingException exception) {
				throw new TransactionException(exception, "Counter '"
				+ counterName + "' in pool '" + poolName
				+ "' already defined",
				16, 202);
			} finally {
				// Free counter lock
				if (!releaseLock(poolName, counterName)) {
					throw new TransactionException("Counter '"
					+ counterName + "' in pool '" + poolName
					+ "' could not release lock",
					16, 301);
				}
			}
		} else
			throw new TransactionException("Counter '" + counterName
			+ "' in pool '" + poolName + "' could not obtain lock",
			16, 301);
	}


	/**
	 * This method is used to get the next counter value.
	 * 
	 * @param poolName
	 *            The phraseType of the pool within which the counter is to
	 *            reside. Cannot be null.
	 * @param counterName
	 *            The phraseType of the counter. Cannot be null.
	 * @param incrementBy
	 *            Number by which the counter is to be incremented (if this
	 *            is negative, the counter is decremented).
	 * @param reduce
	 *            true indicates that, once the limit is passed, the increment
	 *            is replaced by the distance to the maximum (at least 1),
	 *            so the counter stops at its maximum instead of wrapping.
	 * @param wrap
	 *            true indicates the range of the counter is to be wrapped
	 *            or circular; the counter goes back to its minimum value plus
	 *            the increment.
	 * @param compareMin
	 *            Specifies minimum comparison.
	 * @param compareMax
	 *            Specifies maximum comparison.
	 * 
	 * @return The value of the counter before it was incremented.
	 */
	public long getCounter(String poolName, String counterName,
	long incrementBy, boolean reduce, boolean wrap, long compareMin,
	long compareMax) {

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("pool=" + poolName + ". "
			+ "counter=" + counterName + ". " + "increment="
			+ incrementBy + ". " + "reduce=" + reduce + ". "
			+ "wrap=" + wrap + ". " + "compareMin" + compareMin
			+ ". " + "compareMax=" + compareMax + ". ");
		}
		if (obtainLock(poolName, counterName)) {
			CounterObject counterObject = getLockedCounterObject(poolName,
			counterName);
			long value = counterObject.getValue();
			long newValue = value + incrementBy;
			long max = counterObject.getMax();
			// (newValue < value) != (incrementBy < 0) catches long overflow either way; a negative
			// increment that counts down does not take the limit path. With value 9, max 10 and
			// increment 5, newValue 14 exceeds max.
			if ((newValue > max) || ((newValue < value) != (incrementBy < 0))) {
				if (reduce) {

					// With reduce, the increment becomes the remaining distance to max, but at
					// least 1. Value 9 with max 10 gives 1, and value 12 with max 10 also gives 1.
					long maxIncrement = max - value;
					if (maxIncrement < 0L) {
						// Already beyond the maximum
						maxIncrement = 1L;
					}
					incrementBy = maxIncrement;
					newValue = value + maxIncrement;
				}
				if (!reduce && !wrap) {
					// The lock entry is removed before throwing, so later calls on this counter
					// can still bind it.
					releaseLock(poolName, counterName);
					throw new TransactionException("Counter '"
					+ counterName + "' in pool '" + poolName
					+ "' is at limit, but wrap not specified",
					72, 101);
				}
				// Wrapping restarts at min plus the increment, not at min. With min 0 and
				// increment 5 the new value is 5.
				if (!reduce) {
					newValue = counterObject.getMin() + incrementBy;
				}
			}
			// This checks the stored value from before the update, not newValue.
			try {
				validateValue(counterObject, compareMin, compareMax);
			} catch (TransactionException exception) {
				releaseLock(poolName, counterName);
				throw exception;
			}
			counterObject.setValue(newValue);
			// The write result is kept until after the lock is released, so a failed rebind never
			// leaves the lock entry bound.
			boolean written = setValue(poolName, counterName, counterObject);
			// Free counter lock
			if (!releaseLock(poolName, counterName)) {
				throw new TransactionException("Counter '" + counterName
				+ "' in pool '" + poolName
				+ "' could not release lock",
				16, 301);
			}
			if (!written) {
				throw new TransactionException("Counter '" + counterName
				+ "' in pool '" + poolName
				+ "' could not bind new value",
				16, 301);
			}
			// Callers receive the value before the increment.
			return value;
		} else
			throw new TransactionException("Counter '" + counterName
			+ "' in pool '" + poolName + "' could not obtain lock",
			16, 301);
	}
	
	private boolean setValue(String poolName, String counterName, CounterObject object) {

		String jndiName = getName(poolName, counterName);
		try {
			context.rebind(jndiName, object);
		} catch (NamingException e) {
			return false;
		}
		return true;
	}


	/**
	 * Verifies a counter vaue agains the provided comparison values.
	 * 
	 * @param counterObject
	 *            The counter object to check.
	 * @param compareMin
	 *            The minimum comparison value.
	 * @param compareMax
	 *            The maximum comparison value.
	 * 
	 * @throws TransactionException
	 *             Thrown if the counte value is outside the compariosn
	 *             extent.
	 */
	private void validateValue(CounterObject counterObject,
	long compareMin, long compareMax) {

		long value = counterObject.getValue();
		String messageText;
		if (compareMin > compareMax) {
			// Validation range wrapped.
			if ((value > compareMax) && (value < compareMin)) {

				if (value > compareMax) {
					messageText = "Counter value greater than maximum comparison";
				} else if (value < compareMin) {
					messageText = "Counter value less than minimum comparison";
				} else {
					// No message triggered
					return;
				}
				throw new TransactionException(messageText,
				72, 103);
			}
		} else {
			// Validation range not wrapped.
			if (value > compareMax) {
				messageText = "Counter value greater than maximum comparison";
			} else if (value < compareMin) {
				messageText = "Counter value less than minimum comparison";
			} else {
				// No message triggered
				return;
			}
			throw new TransactionException(messageText,
			72, 103);
		}
	}


	/**
	 * This method is used to replace the value of a counter.
	 * 
	 * @param poolName
	 *            The phraseType of the pool within which the counter is to
	 *            reside. Cannot be null.
	 * @param counterName
	 *            The phraseType of the counter. Cannot be null.
	 * @param value
	 *            Number specifies the new value.
	 * @param compareMin
	 *            Specifies minimum comparison.
	 * @param compareMax
	 *            Specifies maximum comparison.
	 */
	public void updateCounter(String poolName, String counterName,
	long value, long compareMin, long compareMax) {

		if (obtainLock(poolName, counterName)) {
			CounterObject counterObject = getLockedCounterObject(poolName,
			counterName);
			try {
				validateValue(counterObject, compareMin, compareMax);
			} catch (TransactionException exception) {
				releaseLock(poolName, counterName);
				throw exception;
			}
			counterObject.setValue(value);
			boolean written = setValue(poolName, counterName, counterObject);
			// Free counter lock
			if (!releaseLock(poolName, counterName)) {
				throw new TransactionException("Counter '" + counterName
				+ "' in pool '" + poolName
				+ "' could not release lock",
				16, 301);
			}
			if (!written) {
				throw new TransactionException("Counter '" + counterName
				+ "' in pool '" + poolName
				+ "' could not be rebound",
				16, 301);
			}
		} else
			throw new TransactionException("Counter '" + counterName
			+ "' in pool '" + poolName + "' could not obtain lock",
			16, 301);
	}


	/**
	 * Rewinds a counter.
	 * 
	 * @param poolName
	 *            Remaining others are required parameters.
	 * {@link getCounter(String, String, long, boolean, boolean, long, long)}
	 */
	public void rewindCounter(String poolName, String counterName,
	long incrementBy) {

		if (obtainLock(poolName, counterName)) {
			CounterObject counterObject = getLockedCounterObject(poolName,
			counterName);
			long value = counterObject.getValue();
			long newValue = value + incrementBy;
			long max = counterObject.getMax();
			// Rewind is refused unless the next step would hit the limit, using the same test as
			// getCounter. Value 10, max 10 and increment 1 gives 11, which allows it.
			if ((newValue <= max) && (newValue >= value)) {
				releaseLock(poolName, counterName);
				throw new TransactionException("Rewind suppressed, "
				+ "not at limit", 72, 102);
			}
			// Rewind resets to min itself, unlike wrapping, which lands on min plus the increment.
			counterObject.setValue(counterObject.getMin());
			setValue(poolName, counterName, counterObject);
			// Free counter lock
			if (!releaseLock(poolName, counterName)) {
				throw new TransactionException("Rewind suppressed, "
				+ "could not unlock",
				16, 301);
			}
		} else
			throw new TransactionException("Rewind suppressed, "
			+ "could not lock",
			16, 301);
	}


	/**
	 * Deletes an existing counter.
	 * 
	 * @param poolName
	 *            Remaining others are required parameters.
	 * {@link getCounter(String, String, long, boolean, boolean, long, long)}
	 */
	public void deleteCounter(String poolName, String counterName,
	boolean force) {

		String jndiName = getName(poolName, counterName);
		if (obtainLock(poolName, counterName)) {
			try {
				// The counter is unbound before its lock. With force, a failed unlock falls
				// through to the cleanup below instead of throwing.
				context.unbind(jndiName);
				if (releaseLock(poolName, counterName)) {
					return;
				}
				if (!force) {
					throw new TransactionException("Delete suppressed, could not unlock",
					16, 301);
				}
			} catch (NamingException exception1) {
				// Even when unbinding fails, the lock is released first, so the thrown code tells
				// which step failed: 301 means the unlock also failed, and 102 means only the
				// unbind failed.
				if (!releaseLock(poolName, counterName))  {
					throw new TransactionException("Delete suppressed, "
					+ "could not unbind, count not unlock",
					16, 301);
				}
					throw new TransactionException("Delete suppressed, could not unbind",
					72, 102);
			}
		} else if (!force) {
			throw new TransactionException("Delete suppressed, could not lock",
			16, 301);
		}
		// Immediate delete requested after failure
		if (force) {
			String lockName = getLockName(poolName, counterName);
			try {
				context.unbind(jndiName);
			} catch (NamingException e2) {
				// We've done it all.
			}
			try {
				context.unbind(lockName);
			} catch (NamingException e2) {
				// We've done it all.
			}
		}
	}


	/**
	 * Persistent instance of a physical counter and its values. 
	 */
	static public class CounterObject implements Serializable {

		/**
		 * Serial version ID.
		 */
		private static final long serialVersionUID = 1L;

		// Current value of the counter.
		private long value;

		// The minimum value the counter can contain before it is reset.
		private final long min;

		// The maximum value the cunter can contain before it is reset.
		private final long max;


		@Override
		public String toString() {
			return new StringBuffer(32)
				.append(value)
				.append(" MIN(")
				.append(min)
				.append(") MAX(")
				.append(max)
				.append(")")
				.toString();
		}


		/**
		 * Instatiates a counter object.
		 * 
		 * @param value
		 *            Initial value
		 * @param min
		 *            Minimum value
		 * @param max
		 *            Maximum value.
		 * 
		 */
		public CounterObject(long value, long min, long max) {

			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("Constructor. Hello. ");
			}
			// Validate the paramaters.
			if (value < min) {
				throw new TransactionException("Value less than minimum",
				16, 406);
			}
			// A value one past the end is allowed, e.g. min 1, max 10, value 11. This is the state
			// a counter is in after stepping beyond max.
			if (value > max && value - 1L > max) {
				throw new TransactionException("Value greater than maximum+1",
				16, 406);
			}
			// The value checks come first, so when max is less than min a value error may be
			// reported instead of 407.
			if (max < min) {
				throw new TransactionException("Maximum less than minimum",
				16, 407);
			}
			this.value = value;
			this.min = min;
			this.max = max;
		}


		/**
		 * Gets the counter value.
		 * 
		 * @return The current value.
		 */
		public long getValue() {
			return value;
		}


		/**
		 * Gets the counter minimum.
		 * 
		 * @return The minimum value.
		 */
		public long getMin() {
			return min;
		}


		/**
		 * Gets the counter maximum.
		 * 
		 * @return The maximum value.
		 */
		public long getMax() {
			return max;
		}


		/**
		 * Sets the value of the counter. This is to be used carefully.
		 * 
		 * @param value
		 *            The new value
		 */
		public void setValue(long value) {
			this.value = value;
		}
	}


	/**
	 * Generates a counter object.
	 * 
	 * @param initValue
	 *            The initialization value.
	 * @param min
	 *            The minimum value.
	 * @param max
	 *            The maximum value.
	 * 
	 * @return A counter object that matches the parameters.
	 */
	private CounterObject generateCounterObject(long initValue, long min,
	long max) {
		return new CounterObject(initValue, min, max);
	}

}
