/*
 * Maps tagged transaction calls onto a counter backend held in counterService, which is built in
 * initialize. Each public handler finds its name under the COUNTER or DCOUNTER tag and reads
 * optional POOL, bound, increment and flag tags by position from params. It then forwards them
 * through a protected passthrough method, and results go back into the IDatatype parameter at the
 * matching tag's index. initialize must run before any handler, because every passthrough
 * dereferences counterService. The Counter and DCounter handler sets reach the same backend
 * methods and differ only in the name tag and in the default maximum used when defining.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;

import javax.naming.Context;

public class Counter extends DefaultTransactionService implements
		com.welbenex.etp.transaction.api.Counter {

	/**
	 * Assigned only in initialize, where each call replaces it with a new CounterJNDI; every
	 * passthrough below dereferences it.
	 */
	private CounterJNDI counterService;

	/**
	 * Holds the empty string until initialize replaces it with the trimmed "counter.prefix"
	 * parameter; it is handed to CounterJNDI and printed by dump.
	 */
	private String prefix = "";

	// ====================================================================================================
	// Utilities
	// ====================================================================================================
	private String getPool(TransactionEnvironment env, String pool) {
		// Handlers call this only when a POOL tag exists, so a null pool here only comes from
		// ParameterParser and is passed on unchanged.
		if (pool == null) return (null);
		// Normalizes the pool before the redirect lookup, so " Orders " becomes "orders" and the
		// parameter consulted is "pool.orders".
		pool = pool.trim().toLowerCase();
		String redirectPool = env.getParameter("pool." + pool);
		// A redirect target is returned as configured, without trimming or lower-casing; an empty
		// redirect value falls back to the normalized name.
		if (redirectPool != null && redirectPool.length() > 0) return (redirectPool);
		return (pool);
	}
	
	// ====================================================================================================
	// Counter Service
	// ====================================================================================================
	public void defineCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");
		// Without a COUNTER tag the call does nothing and reports nothing back.
		int index = tags.indexOf("COUNTER");
		if (index >= 0) {
			// The counter name is only trimmed, so unlike the pool its case is kept.
			String counter = ParameterParser.toString(params[index]).trim();
			// Stays null when no POOL tag is given, and null is what the backend then receives.
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			long minimum = 0;
			// Default upper bound is Long.MAX_VALUE minus one.
			long maximum = 9223372036854775806L;
			index = tags.indexOf("MINIMUM");
			if (index >= 0) minimum = ParameterParser
					.toLong(params[index]);
			index = tags.indexOf("MAXIMUM");
			if (index >= 0) maximum = ParameterParser
					.toLong(params[index]);
			// The start value defaults to the minimum, so MINIMUM=5 alone defines a counter at 5;
			// a VALUE tag is passed through without any range check here.
			long value = minimum;
			index = tags.indexOf("VALUE");
			if (index >= 0) value = ParameterParser.toLong(params[index]);
			defineCounter(pool, counter, value, minimum, maximum);
		}
	}

	public void getCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");
		int index = tags.indexOf("COUNTER");
		if (index >= 0) {
			String counter = ParameterParser.toString(params[index]).trim();
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			// Without an INCREMENT tag the step is 1 and reduce stays false even if a REDUCE tag
			// is present.
			long increment = 1;
			boolean reduce = false;
			index = tags.indexOf("INCREMENT");
			if (index >= 0) {
				increment = ParameterParser
						.toLong(params[index]);
				reduce = tags.contains("REDUCE");
			}
			// WRAP and REDUCE are presence flags; their params entries are never read.
			boolean wrap = tags.contains("WRAP");
			// Default comparison window runs from Long.MIN_VALUE to Long.MAX_VALUE minus one, so
			// with no COMPAREMIN or COMPAREMAX tag every stored value falls inside it.
			long compareMin = Long.MIN_VALUE;
			long compareMax = 9223372036854775806L;
			index = tags.indexOf("COMPAREMIN");
			if (index >= 0) compareMin = ParameterParser
					.toLong(params[index]);
			index = tags.indexOf("COMPAREMAX");
			if (index >= 0) compareMax = ParameterParser
					.toLong(params[index]);
			// The VALUE index is looked up before the backend call, but the counter is advanced
			// whether or not VALUE is present; without it the result is dropped.
			index = tags.indexOf("VALUE");
			long value = getCounter(pool, counter, increment, reduce, wrap,
					compareMin, compareMax);
			// The VALUE parameter must be an IDatatype; any other type makes this cast throw after
			// the counter has already moved.
			if (index >= 0) ((IDatatype) params[index]).fromLong(value);
		}
	}

	public void updateCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		int index = tags.indexOf("COUNTER");
		if (index >= 0) {
			String counter = ParameterParser.toString(params[index]).trim();
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			long compareMin = Long.MIN_VALUE;
			long compareMax = 9223372036854775806L;
			index = tags.indexOf("COMPAREMIN");
			if (index >= 0) compareMin = ParameterParser
					.toLong(params[index]);
			index = tags.indexOf("COMPAREMAX");
			if (index >= 0) compareMax = ParameterParser
					.toLong(params[index]);
			// The new value defaults to compareMin, which is itself Long.MIN_VALUE when neither
			// COMPAREMIN nor VALUE is tagged.
			long value = compareMin;
			index = tags.indexOf("VALUE");
			if (index >= 0) value = ParameterParser.toLong(params[index]);
			// Both compare bounds are forwarded alongside the value, so the backend receives the
			// same window that getCounter uses.
			updateCounter(pool, counter, value, compareMin, compareMax);
		}
	}

	public void deleteCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		int index = tags.indexOf("COUNTER");
		if (index >= 0) {
			String counter = ParameterParser.toString(params[index]).trim();
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			// OVERRIDE is a presence flag passed straight to the backend delete.
			boolean override = tags.contains("OVERRIDE");
			deleteCounter(pool, counter, override);
		}
	}

	public void rewindCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		int index = tags.indexOf("COUNTER");
		if (index >= 0) {
			String counter = ParameterParser.toString(params[index]).trim();
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			// Defaults to a step of 1 when no INCREMENT tag is given.
			long increment = 1;
			index = tags.indexOf("INCREMENT");
			if (index >= 0) increment = ParameterParser
					.toLong(params[index]);
			rewindCounter(pool, counter, increment);
		}
	}

	public void queryCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		int index = tags.indexOf("COUNTER");
		if (index >= 0) {
			String counter = ParameterParser.toString(params[index]).trim();
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			// Each requested field costs its own backend call, so VALUE, MINIMUM and MAXIMUM are
			// fetched one after another rather than in a single read.
			index = tags.indexOf("VALUE");
			if (index >= 0) ((IDatatype) params[index])
					.fromLong(getValue(pool, counter));
			index = tags.indexOf("MINIMUM");
			if (index >= 0) ((IDatatype) params[index])
					.fromLong(getMinimum(pool, counter));
			index = tags.indexOf("MAXIMUM");
			if (index >= 0) ((IDatatype) params[index])
					.fromLong(getMaximum(pool, counter));
		}
	}

	// ====================================================================================================
	// DCounter Service
	// ====================================================================================================
	public void defineDCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		// DCOUNTER names land in the same backend and pools as COUNTER names, so the same name
		// under either tag refers to the same counter.
		int index = tags.indexOf("DCOUNTER");
		if (index >= 0) {
			String counter = ParameterParser.toString(params[index]).trim();
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			long minimum = 0;
			// Unlike the COUNTER define, the default upper bound here is Integer.MAX_VALUE,
			// 2147483647, widened to long.
			long maximum = Integer.MAX_VALUE;
			index = tags.indexOf("MINIMUM");
			if (index >= 0) minimum = ParameterParser
					.toLong(params[index]);
			index = tags.indexOf("MAXIMUM");
			if (index >= 0) maximum = ParameterParser
					.toLong(params[index]);
			// As with COUNTER, the start value falls back to the minimum when VALUE is absent.
			long value = minimum;
			index = tags.indexOf("VALUE");
			if (index >= 0) value = ParameterParser.toLong(params[index]);
			defineCounter(pool, counter, value, minimum, maximum);
		}
	}

	public void getDCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		int index = tags.indexOf("DCOUNTER");
		if (index >= 0) {
			String counter = ParameterParser.toString(params[index]).trim();
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			long increment = 1;
			boolean reduce = false;
			index = tags.indexOf("INCREMENT");
			if (index >= 0) {
				increment = ParameterParser
						.toLong(params[index]);
				// REDUCE is read only when INCREMENT is tagged, matching getCounter.
				reduce = tags.contains("REDUCE");
			}
			boolean wrap = tags.contains("WRAP");
			long compareMin = Long.MIN_VALUE;
			long compareMax = 9223372036854775806L;
			index = tags.indexOf("COMPAREMIN");
			if (index >= 0) compareMin = ParameterParser
					.toLong(params[index]);
			index = tags.indexOf("COMPAREMAX");
			if (index >= 0) compareMax = ParameterParser
					.toLong(params[index]);
			// The counter advances even without a VALUE tag; only the write-back is skipped.
			index = tags.indexOf("VALUE");
			long value = getCounter(pool, counter, increment, reduce, wrap,
					compareMin, compareMax);
			// Requires an IDatatype at the VALUE position, as in getCounter.
			if (index >= 0) ((IDatatype) params[index]).fromLong(value);
		}
	}

	public void updateDCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		int index = tags.indexOf("DCOUNTER");
		if (index >= 0) {
			String counter = ParameterParser.toString(params[index]).trim();
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			long compareMin = Long.MIN_VALUE;
			long compareMax = 9223372036854775806L;
			index = tags.indexOf("COMPAREMIN");
			if (index >= 0) compareMin = ParameterParser
					.toLong(params[index]);
			index = tags.indexOf("COMPAREMAX");
			if (index >= 0) compareMax = ParameterParser
					.toLong(params[index]);
			// Defaults to compareMin, so an untagged call passes Long.MIN_VALUE.
			long value = compareMin;
			index = tags.indexOf("VALUE");
			if (index >= 0) value = ParameterParser.toLong(params[index]);
			updateCounter(pool, counter, value, compareMin, compareMax);
		}
	}

	public void deleteDCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		int index = tags.indexOf("DCOUNTER");
		if (index >= 0) {
			String counter = ParameterParser.toString(params[index]).trim();
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			// OVERRIDE is a presence flag, as in deleteCounter.
			boolean override = tags.contains("OVERRIDE");
			deleteCounter(pool, counter, override);
		}
	}

	public void rewindDCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		int index = tags.indexOf("DCOUNTER");
		if (index >= 0) {
			String counter = ParameterParser.toString(params[index]).trim();
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			long increment = 1;
			index = tags.indexOf("INCREMENT");
			if (index >= 0) increment = ParameterParser
					.toLong(params[index]);
			// Uses the same backend rewind as COUNTER names, with a default step of 1.
			rewindCounter(pool, counter, increment);
		}
	}

	public void queryDCounter(TransactionEnvironment env,
			TransactionTags tags, Object[] params) {
		int index = tags.indexOf("DCOUNTER");
		if (index >= 0) {
			String counter = ParameterParser.toString(params[index]).trim();
			String pool = null;
			index = tags.indexOf("POOL");
			if (index >= 0) {
				pool = ParameterParser.toString(params[index]).trim();
				pool = getPool(env, pool);
			}
			// Three separate backend reads, one per requested tag.
			index = tags.indexOf("VALUE");
			if (index >= 0) ((IDatatype) params[index])
					.fromLong(getValue(pool, counter));
			index = tags.indexOf("MINIMUM");
			if (index >= 0) ((IDatatype) params[index])
					.fromLong(getMinimum(pool, counter));
			index = tags.indexOf("MAXIMUM");
			if (index >= 0) ((IDatatype) params[index])
					.fromLong(getMaximum(pool, counter));
		}
	}

	// ====================================================================================================
	// Boot Strap
	// ====================================================================================================
	public void initialize(TransactionEnvironment env) {
		if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("Hello");
		// Reads the prefix from the environment, so " my app " becomes "my_app"; a missing
		// parameter gives the empty string.
		prefix = env.getParameter("counter.prefix");
		if (prefix == null) prefix = "";
		else prefix = prefix.trim().replace(' ', '_');
		// The naming context is fetched with a null argument and handed to the backend together
		// with the prefix.
		Context ctx = env.getNamingContext(null);
		// Creating the backend here is what makes every handler usable; calling initialize again
		// discards the previous instance.
		counterService = new CounterJNDI(ctx, prefix);
	}

	// ====================================================================================================
	// Passthru to Services
	// ====================================================================================================
	protected long getValue(String pool, String name) {
		// The protected methods below are the only places counterService is called, so a subclass
		// can override them to change every handler's behaviour at once.
		return (counterService.getValue(pool, name));
	}

	protected long getMinimum(String pool, String name) {
		return (counterService.getMinimum(pool, name));
	}

	protected long getMaximum(String pool, String name) {
		return (counterService.getMaximum(pool, name));
	}

	protected void defineCounter(String pool, String counter, long value,
			long min, long max) {
		counterService.defineCounter(pool, counter, value, min, max);
	}

	/**
	 * Returns the backend's result unchanged; the handlers decide whether it is written back.
	 */
	protected long getCounter(String pool, String counter, long increment,
			boolean reduce, boolean wrap, long compareMin, long compareMax) {
		return (counterService.getCounter(pool, counter, increment, reduce, wrap, compareMin,
				compareMax));
	}

	protected void updateCounter(String pool, String counter, long value,
			long compareMin, long compareMax) {
		counterService.updateCounter(pool, counter, value, compareMin, compareMax);
	}

	protected void rewindCounter(String pool, String counter, long increment) {
		counterService.rewindCounter(pool, counter, increment);
	}

	protected void deleteCounter(String pool, String counter, boolean override) {
		counterService.deleteCounter(pool, counter, override);
	}

	public void dump(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// Parent state is dumped first, then this service's backend and prefix under the class
		// name as module.
		super.dump(env, tags, params);
		String module = this.getClass().getName();
		env.dump(module, "COUNTER SERVICE: " + counterService);
		env.dump(module, "COUNTER PREFIX: " + prefix);
	}
}
