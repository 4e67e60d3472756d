/*
 * Gives each thread its own SmartHeap, built on first use from the class named by the
 * SMART_HEAP_IMPL global parameter, or SmartHeapVectorOptimized when that parameter is blank or a
 * caught load error occurs. release and cleanup drop only the calling thread's instance, so that
 * thread's next get builds a new one.
 */
package com.welbenex.ecs.exec.smartheap;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.RuntimeEnvironment;

public class SmartHeapManager {

	private static final ThreadLocal<SmartHeap> SH = new ThreadLocal<SmartHeap>() {

		@Override
		protected SmartHeap initialValue() {
			return createNewInstance();
		}

	};

	private static SmartHeap createNewInstance() {
		SmartHeap instance = null;

		String smartHeapClassName = RuntimeEnvironment.getGlobalParameter("SMART_HEAP_IMPL");

		if(smartHeapClassName != null && !smartHeapClassName.trim().equals("")) {
			Class<?> smartHeapClass = null;
			try {
				smartHeapClass = Class.forName(smartHeapClassName);
				instance = (SmartHeap) smartHeapClass.newInstance();
			} catch (LinkageError | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				LogSetup.LOGGER.warning("Cannot create SmartHeap Implementation for " + smartHeapClassName
						+ ". Error: " + e.getMessage());
			}
		}

		if(instance == null) {
			//use default
			instance = new SmartHeapVectorOptimized();
		}

		return instance;
	}

	public static synchronized SmartHeap get() {
		return SH.get();
	}

	/**
	 * The lock only serializes against get; ThreadLocal state is per thread anyway.
	 */
	public static synchronized void release() {
		SH.remove();
	}

	public static void cleanup() {
		SH.remove();
	}
}
