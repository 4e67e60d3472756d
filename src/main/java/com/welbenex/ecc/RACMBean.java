package com.welbenex.ecc;

/**
 * Management interface for RAC.
 */
public interface RACMBean {
    /**
     * RAC forwards the name to its lookup and does nothing while RAC is off.
     */
    public void evictUser(String name);
}
