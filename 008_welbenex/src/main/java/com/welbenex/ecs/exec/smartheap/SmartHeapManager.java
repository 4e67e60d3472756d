/*
 * Hands each thread its own SmartHeap, created lazily on that thread's first get() and discarded
 * by release(), so the next get() on that thread builds a fresh one. The implementation class is
 * read from the global SMART_HEAP_IMPL parameter and instantiated reflectively; a missing or blank
 * value, or a failure to load or instantiate the class, falls back to SmartHeapVectorOptimized.
 */
package com.welbenex.ecs.exec.smartheap;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.RuntimeEnvironment;

public class SmartHeapManager {

    private static final ThreadLocal<SmartHeap> SH =
            new ThreadLocal<SmartHeap>() {
                @Override protected SmartHeap initialValue() {
                    return createNewInstance();
                }
            };

    private static SmartHeap createNewInstance() {
        SmartHeap instance = null;
        String smartHeapClassName = RuntimeEnvironment.getGlobalParameter("SMART_HEAP_IMPL");
        if (smartHeapClassName != null && ! smartHeapClassName.trim().equals("")) {
            try {
                Class<?> smartHeapClass = Class.forName(smartHeapClassName);
                // The named class needs an accessible no-argument constructor for this call to
                // succeed.
                instance = (SmartHeap) smartHeapClass.newInstance();
            }
            catch (ClassNotFoundException | InstantiationException | IllegalAccessException | LinkageError e) {
                e.printStackTrace();
                LogSetup.LOGGER.warning("Cannot create SmartHeap Implementation for " + smartHeapClassName + ". Error: " + e.getMessage());
            }
        }

        if (instance == null) {
            instance = new SmartHeapVectorOptimized();
        }
        return instance;
    }

    public static synchronized SmartHeap get() { return SH.get(); }
    public static synchronized void release() { SH.remove(); }
}
