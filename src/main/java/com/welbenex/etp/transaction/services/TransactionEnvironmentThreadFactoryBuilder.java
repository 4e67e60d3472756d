/*
 * Wraps the JDK default thread factory so each new thread keeps its default settings but is
 * renamed to the prefix, a dash and a running count, e.g. TransactionEnvironment-Thread-1.
 */
package com.welbenex.etp.transaction.services;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the thread factory of the transaction environment's scheduler: threads as
 * {@link Executors#defaultThreadFactory()} makes them, named "&lt;prefix&gt;-&lt;n&gt;".
 */
public class TransactionEnvironmentThreadFactoryBuilder {

	private String namePrefix = "TransactionEnvironment-Thread";

	public TransactionEnvironmentThreadFactoryBuilder setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
		return this;
	}

	public ThreadFactory build() {
		// Captured now, so a later setNamePrefix leaves factories already built unchanged; each
		// built factory also gets its own counter.
		final String prefix = namePrefix;
		final ThreadFactory base = Executors.defaultThreadFactory();
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = base.newThread(r);
				t.setName(prefix + "-" + count.incrementAndGet());
				return t;
			}
		};
	}
}
