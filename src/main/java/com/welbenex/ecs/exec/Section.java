package com.welbenex.ecs.exec;

public interface Section {

	/**
	 * The default ignores the bytes, so implementations that need them must override it.
	 */
	default void _loadRawMemory(byte[] loadmem) {
		// Not all implementations require this routine.
	}
}
