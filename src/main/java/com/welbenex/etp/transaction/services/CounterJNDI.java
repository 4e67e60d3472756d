/*
 * Keeps named numeric counters as CounterObject values bound in a JNDI naming context, under names
 * built from an optional prefix, a pool and a counter name. Each change (define,
 * get-and-increment, update, rewind, delete) first binds a separate lock name, which fails while
 * another caller holds it. It then looks up, changes and rebinds the counter, and tries to unbind
 * the lock on each exit path. getCounter returns the value before its increment, and when that
 * increment would pass the maximum it reduces, wraps or refuses. The plain getters read the bound
 * object without taking the lock.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.Serializable;

import javax.naming.Context;
import javax.naming.NamingException;

public class CounterJNDI {

	public static final String  DEFAULT_POOL_NAME 	= "________";	// eight underscores
	/**
	 * Fixed part of each binding name, placed between the instance prefix and the pool name.
	 */
	public static final String  COUNTER_RESOURCE 	= "etp_counter_";
	
	
	/**
	 * Value bound under a counter's name. min and max are fixed at construction, while value is
	 * replaced through setValue with no range check, so callers keep it in range themselves.
	 */
	public static class CounterObject implements Serializable {
		

		private static final long serialVersionUID = 1L;
		private long	value;
		private final long	min;
		private final long	max;
				
				
		public String toString() {
			StringBuffer result = new StringBuffer(32)
				.append(value)
				.append(" MIN(")
				.append(min)
				.append(") MAX(")
				.append(max)
				.append(")")
				;
			return result.toString();
		}

		
		/**
		 * Accepts a value up to one above max: with min 1 and max 100, value 101 is accepted,
		 * while 102 and 0 fail with code 406. A max below min reaches code 407 only when the value
		 * checks pass first; for min 10 and max 5, value 10 already fails as 406.
		 */
		public CounterObject(long value, long min, long max) {
			
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Constructor. Hello. ");

			if (value < min)
				throw new TransactionException("Value less than minimum", TransactionException.INVREQ, 406);		// 0x0196
			if (value > max && value - 1 > max)
				throw new TransactionException("Value greater than maximum+1", TransactionException.INVREQ, 406);		// 0x0196
			if (max < min)
				throw new TransactionException("Maximum less than minimum", TransactionException.INVREQ, 407);		// 0x0197
			
			this.value = value;
			this.min = min;
			this.max = max;
			
		}
		

		public long getValue() {
			return value;
		}
		

		public long getMin() {
			return min;
		}

		
		public long getMax() {
			return max;
		}

		
		public void setValue(long value) {
			this.value = value;
		}

		
	}
	
	/**
	 * Naming context that holds both counters and their lock names; every lookup, bind and unbind
	 * goes through it.
	 */
	private Context		context;
	/**
	 * Prepended unchanged to every counter and lock name; the one-argument constructor sets it to
	 * the empty string.
	 */
	private String		counterPrefix;
	

	public CounterJNDI( javax.naming.Context context ) {
		
		this( context, "");
		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Constructor(Context). ");

	}
	

	public CounterJNDI( javax.naming.Context context, String counterPrefix ) {
		
		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Constructor(Context,counterPrefix): counterPrefix=" + counterPrefix + ". ");

		this.context = context;
		this.counterPrefix = counterPrefix;

	}
	

	/**
	 * Builds the binding name from prefix, pool and counter with spaces made underscores. For
	 * example, with no counter prefix, pool "A B" and counter "x" give "etp_counter_A_B_x", and
	 * with counter prefix "T1" they give "T1etp_counter_A_B_x". A null pool uses
	 * DEFAULT_POOL_NAME and a null counter is treated as empty.
	 */
	private String getName( String pool, String counter ) {
		
		if (pool == null) pool = DEFAULT_POOL_NAME;
		if (counter == null) counter = "";
		
		String name = pool.trim() + '_' + counter.trim();
		name = name.replace(' ', '_');
		return counterPrefix + COUNTER_RESOURCE + name;
		
	}


	/**
	 * Lock name is the counter name plus "_lock", e.g. "etp_counter_A_B_x_lock", so each counter
	 * has its own lock.
	 */
	private String getLockName( String pool, String counter ) {
		
		return this.getName(pool, counter) + "_lock";
		
	}
	

	private void verifyNoCounterObject( String pool, String name ) {
		
		String jndiName = getName(pool, name);

		Object o = null;

		try {

			o = this.context.lookup(jndiName);
			if (o == null) {
				throw new TransactionException("Counter '" + name + "' in pool '" + pool + "' already defined", TransactionException.INVREQ, 202);
			}

			return;
		
		} catch (Exception ex) {
			
			throw new TransactionException(ex, "Counter '" + name + "' in pool '" + pool + "' already defined", TransactionException.INVREQ, 202);
		
		}

		
	}


	/**
	 * Fails with code 201 when the lookup throws or yields null, and with 301 when the bound
	 * object is not a CounterObject, because the cast then throws ClassCastException.
	 */
	private CounterObject getCounterObject( String pool, String name ) {
		
		String jndiName = getName(pool, name);
		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("pool=" + pool + ". name=" + name + ". jndiName=" + jndiName + ". ");

		Object o = null;

		try {

			o = this.context.lookup(jndiName);
			if (o == null) {
				throw new TransactionException("Unknown counter '" + name + "' in pool '" + pool + "'", TransactionException.INVREQ, 201);
			}
		
		} catch (Exception ex) {
			
			throw new TransactionException(ex, "Unknown counter '" + name + "' in pool '" + pool + "'", TransactionException.INVREQ, 201);
		
		}

		CounterObject result = null;
		try {
			
			result = (CounterObject) o;
			return result;
		
		} catch (Exception ex) {
			
			throw new TransactionException(ex, "Counter '" + name + "' in pool '" + pool + "' is unknown type", TransactionException.INVREQ, 301);
		
		}

	}


	/**
	 * getCounterObject for a caller that holds the counter's lock; when the counter cannot be
	 * read the lock is released before the error is passed on.
	 */
	private CounterObject getLockedCounterObject( String pool, String name ) {
		
		try {
			return getCounterObject(pool, name);
		} catch (TransactionException ex) {
			releaseLock(pool, name);
			throw ex;
		}

	}

	
	/**
	 * The three getters read without taking the lock, so a concurrent getCounter may change the
	 * value right after it is read.
	 */
	public long getValue( String pool, String name ) {
		

		CounterObject counterObject = getCounterObject(pool, name);
		return counterObject.getValue();
	}
	

	public long getMinimum( String pool, String name ) {
		

		CounterObject counterObject = getCounterObject(pool, name);
		return counterObject.getMin();
	}
	

	public long getMaximum( String pool, String name ) {
		

		CounterObject counterObject = getCounterObject(pool, name);
		return counterObject.getMax();
	}


	/**
	 * Binds a timestamp under the lock name. While another caller holds the lock the bind is
	 * tried again, up to MAX_TRIES times; false when the lock could not be bound.
	 */
	private boolean obtainLock( String pool, String name ) {
		
		final int MAX_TRIES = 25;

		String jndiName = getLockName(pool, name);

		
		int retries = MAX_TRIES;
		while (retries > 0) {
			
			try {
				// bind, unlike rebind, fails with a NamingException when the name is already
				// bound, which is what makes the lock name act as a mutex; the stored time is not
				// read anywhere in this class.
				this.context.bind(jndiName, new Long(System.currentTimeMillis()));
				return true;
			} catch (NamingException ex) {
				// the lock is held by another caller
			}
			retries--;
			// Yields between tries instead of sleeping, so the 25 tries are not spaced by any
			// fixed wait.
			Thread.yield();

		}
		
		return false;
	}

	
	/**
	 * Returns false instead of throwing so that each caller decides whether a failed release is an
	 * error.
	 */
	private boolean releaseLock( String pool, String name ) {
		
		String jndiName = getLockName(pool, name);
		
		try {
			
			this.context.unbind(jndiName);
			return true;
		
		} catch (javax.naming.NamingException ex) {
			
			return false;
		}

	}


	/**
	 * Creates a counter under the lock. bind is used so that an existing counter with the same
	 * name fails with code 202 instead of being replaced.
	 */
	public void defineCounter( String pool, String counter, long value, long min, long max ) {
		

		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("pool=" + pool + ". counter=" + counter + ". value=" + value + ". min=" + min + ". max=" + max
				 + ". ");
		
		if (!obtainLock(pool, counter)) {
			throw new TransactionException("Counter '" + counter + "' in pool '" + pool + "' could not obtain lock", TransactionException.INVREQ, 301);
		}
		
		String jndiName = getName(pool, counter);

		try {
			
			// generateCounterObject may throw its range errors here; those are not
			// NamingExceptions and pass straight through, but the finally block still releases the
			// lock.
			this.context.bind(jndiName, generateCounterObject(value, min, max));

		} catch (javax.naming.NamingException ex) {
			
			throw new TransactionException(ex, "Counter '" + counter + "' in pool '" + pool + "' already defined", TransactionException.INVREQ, 202);
		
		} finally {
		
			// An exception thrown here replaces any exception already propagating from the try
			// block.
			if (!releaseLock(pool, counter)) {
				throw new TransactionException("Counter '" + counter + "' in pool '" + pool + "' could not release lock", TransactionException.INVREQ, 301);
			}
		
		}

	}

	
	/**
	 * Returns the counter's value before adding increment and stores the new value. reduce clamps
	 * an overflowing result to max, wrap restarts from min, and with neither it fails with
	 * SUPPRESSED code 101; reduce wins when both are set.
	 */
	public long getCounter( String pool, String counter, long increment, boolean reduce, boolean wrap, long compareMin, long compareMax) {

		
		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("pool=" + pool + ". counter=" + counter + ". increment=" + increment + ". reduce=" + reduce + ". wrap=" + wrap + ". compareMin" + compareMin + ". compareMax=" + compareMax + ". ");
		
		if (!obtainLock(pool, counter)) {
			throw new TransactionException("Counter '" + counter + "' in pool '" + pool + "' could not obtain lock", TransactionException.INVREQ, 301);
		}
		
		// Perform the action
		CounterObject counterObject = getLockedCounterObject(pool, counter);
		long currentValue = counterObject.getValue();		// value before the increment is returned
		long resultValue = currentValue + increment;

		long maximum = counterObject.getMax();
		// The second test catches long overflow. For example, a current value near Long.MAX_VALUE
		// plus a positive increment wraps to negative, which is below currentValue. A negative
		// increment counts down, and only overflows when the result lands above currentValue.
		if (resultValue > maximum || (resultValue < currentValue) != (increment < 0)) {
			
			// Overflow ...
			if (reduce) {
				
				// Reduced to fit exactly
				increment = maximum - currentValue;
				// Example: current 95, max 100 and increment 10 give increment 5 and result 100.
				// When current already exceeds max, which the constructor allows for max+1, the
				// difference is negative and increment becomes 1.
				if (increment < 0) {
					increment = 1;
				}
				resultValue = currentValue + increment;
				
			} 
			
			if (!reduce && !wrap) {
				
				// No wrap, error
				releaseLock(pool, counter);
				throw new TransactionException("Counter '" + counter + "' in pool '" + pool + "' is at limit, but wrap not specified", TransactionException.SUPPRESSED, 101);		// 0x0048 0x0065
			
			}
			
			// Wrap allowed
			if (!reduce) {
				// Wrap keeps the full increment from min: with min 1, current 98, max 100 and
				// increment 5, the stored value becomes 6 while 98 is returned.
				resultValue = counterObject.getMin() + increment;
			}
			
		}

		
		// Perform any necessary tests
		try {
			// Checks the value read before the increment, not resultValue; on failure the lock is
			// released before rethrowing.
			validateValue(counterObject, compareMin, compareMax);
		} catch (TransactionException ex) {
			releaseLock(pool, counter);
			throw ex;
		}
		
		
		// Actually update the value
		counterObject.setValue( resultValue);
		// The change is stored by rebinding the whole object; the lock is released before success
		// is checked, so a failed rebind still frees it.
		boolean success = setValue(pool, counter, counterObject);
		
		if (!releaseLock(pool, counter)) {
			throw new TransactionException("Counter '" + counter + "' in pool '" + pool + "' could not release lock", TransactionException.INVREQ, 301);
		}
		
		if (success) {
			return currentValue;
		}

		throw new TransactionException("Counter '" + counter + "' in pool '" + pool + "' could not bind new value", TransactionException.INVREQ, 301);
		
	}

	
	private boolean setValue( String pool, String counter, CounterObject counterObject ) {
		
		String jndiName = getName(pool, counter);

		try {
			
			this.context.rebind(jndiName, counterObject);
			return true;
		} catch (javax.naming.NamingException ex) {
			return false;
		}

	}
	

	/**
	 * Rejects the counter's current value when it lies outside the comparison range. When
	 * compareMin exceeds compareMax the range wraps: with compareMin 90 and compareMax 10, values
	 * 5 and 95 pass and 50 fails with 103 as greater than maximum. With 10 and 20, 25 fails as
	 * greater and 5 as less.
	 */
	private void validateValue(CounterObject counterObject, long compareMin, long compareMax) {
	    
		long currentValue = counterObject.getValue();
		
		if (compareMin > compareMax) {
			
			if (currentValue > compareMax && currentValue < compareMin) {
				if (currentValue > compareMax) {
					throw new TransactionException( "Counter value greater than maximum comparison", TransactionException.SUPPRESSED, 103);
				}
				if (currentValue < compareMin) {
					throw new TransactionException( "Counter value less than minimum comparison", TransactionException.SUPPRESSED, 103);
				}
			}
		    
		} else {
		    
			if (currentValue > compareMax) {
				throw new TransactionException( "Counter value greater than maximum comparison", TransactionException.SUPPRESSED, 103);
			}
			if (currentValue < compareMin) {
				throw new TransactionException( "Counter value less than minimum comparison", TransactionException.SUPPRESSED, 103);
			}
		}
	}

	
	/**
	 * Replaces the value with the given one after validating the current value; the new value is
	 * not checked against min or max.
	 */
	public void updateCounter( String pool, String counter, long value, long compareMin, long compareMax) {
		
		if (!obtainLock(pool, counter)) {
			throw new TransactionException("Counter '" + counter + "' in pool '" + pool + "' could not obtain lock", TransactionException.INVREQ, 301);
		}
		
		CounterObject counterObject = getLockedCounterObject(pool, counter);
		
		// Perform any necessary tests
		try {
			validateValue(counterObject, compareMin, compareMax);
		} catch (TransactionException ex) {
			releaseLock(pool, counter);
			throw ex;
		}
		
		counterObject.setValue(value);
		
		boolean success = setValue(pool, counter, counterObject);
		
		if (!releaseLock(pool, counter)) {
			throw new TransactionException("Counter '" + counter + "' in pool '" + pool + "' could not release lock", TransactionException.INVREQ, 301);
		}
		
		if (success) return;

		throw new TransactionException("Counter '" + counter + "' in pool '" + pool + "' could not be rebound", TransactionException.INVREQ, 301);

	}
	

	/**
	 * Resets the counter to min only when adding increment would pass max or overflow, otherwise
	 * fails with SUPPRESSED code 102. With current 98 and max 100, increment 5 gives 103 and
	 * rewinds, while increment 2 gives 100 and is refused; a negative increment makes the sum fall
	 * below the current value and so rewinds.
	 */
	public void rewindCounter( String pool, String counter, long increment) {
		
		
		if (!obtainLock(pool, counter)) {
			throw new TransactionException("Rewind suppressed, could not lock", TransactionException.INVREQ, 301);
		}

		CounterObject counterObject = getLockedCounterObject(pool, counter);
		long currentValue = counterObject.getValue();
		long overflowValue = currentValue + increment;
		
		if (overflowValue <= counterObject.getMax()) {
			if (overflowValue >= currentValue) {
				releaseLock(pool, counter);
				throw new TransactionException("Rewind suppressed, not at limit", TransactionException.SUPPRESSED, 102);
			}
		}

		counterObject.setValue(counterObject.getMin());
		setValue(pool, counter, counterObject);
		
		if (!releaseLock(pool, counter)) {
			throw new TransactionException("Rewind suppressed, could not unlock", TransactionException.INVREQ, 301);
		}

	}

	
	/**
	 * Without override each failure throws. With override failures are ignored and, unless both
	 * the unbind and the release succeeded, the counter and lock names are then unbound directly,
	 * even when the lock could not be obtained.
	 */
	public void deleteCounter( String pool, String counter, boolean override ) {
		
		String jndiName = getName(pool, counter);

		if (obtainLock(pool, counter)) {

			try {
				this.context.unbind(jndiName);
				if (releaseLock(pool, counter)) {
					return;
				}
				if (!override) {
					throw new TransactionException("Delete suppressed, could not unlock", TransactionException.INVREQ, 301);
				}
			} catch (NamingException ex) {
				if (!releaseLock(pool, counter) && !override) {
					throw new TransactionException("Delete suppressed, could not unbind, count not unlock", TransactionException.INVREQ, 301);
				}
				if (!override) {
					throw new TransactionException("Delete suppressed, could not unbind", TransactionException.SUPPRESSED, 102);
				}
			}

		} else if (!override) {
			throw new TransactionException("Delete suppressed, could not lock", TransactionException.INVREQ, 301);
		}

		if (override) {
			
			// Forcibly remove the counter and its lock
			String lockName = getLockName(pool, counter);
			try {
				this.context.unbind(jndiName);
			} catch (NamingException ex) {
			}

			try {
				this.context.unbind(lockName);
			} catch (NamingException ex) {
			}
			
		}

	}
	
	
	private CounterObject generateCounterObject( long value, long min, long max ) {		
		
		return new CounterObject( value, min, max );
		
	}

		
}
