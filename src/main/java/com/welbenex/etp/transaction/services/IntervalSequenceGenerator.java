package com.welbenex.etp.transaction.services;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Interval control sequence generator used for tracking sequence-number of any
 * given interval control request across the JVM.
 */
final public class IntervalSequenceGenerator {

    /**
     * Starts at 0 and is shared across the JVM; getAndIncrement gives each caller a distinct value
     * even under concurrency.
     */
    private static final AtomicLong sequence = new AtomicLong(0L);

    private IntervalSequenceGenerator() {
        ; // utility class
    }

    public static long generate() {
        return sequence.getAndIncrement();
    }

}
