/*
 * A Memory variant whose constructors each forward to the matching superclass constructor and then
 * set the inherited alwaysFlush flag. Its variable notification hooks are final no-ops, and it can
 * snapshot and restore its backing byte array.
 */
package com.welbenex.ecs.exec;

public class UnbufferedMemory extends Memory {
	public UnbufferedMemory() {
		super();
		alwaysFlush = true;
	}

	public UnbufferedMemory(int setAvailableMemory) {
		// Passes an empty name array, so no data section names are given.
		super(setAvailableMemory, new String[0]);
		alwaysFlush = true;
	}

	public UnbufferedMemory(int setAvailableMemory, String ... dataSectionName) {
		super(setAvailableMemory,dataSectionName);
		alwaysFlush = true;
	}

	public UnbufferedMemory(int setAvailableMemory, String dataSectionName) {
		super(setAvailableMemory,dataSectionName);
		alwaysFlush = true;
	}

	public UnbufferedMemory(byte[] data) {
		super(data);
		alwaysFlush = true;
	}

	public UnbufferedMemory(boolean decimalIsComma) {
		super(decimalIsComma);
		alwaysFlush = true;
	}

	public UnbufferedMemory(int setAvailableMemory, boolean decimalIsComma) {
		super(setAvailableMemory, decimalIsComma);
		alwaysFlush = true;
	}

	public UnbufferedMemory(int setAvailableMemory, String programName, boolean decimalIsComma) {
		super(setAvailableMemory, programName, decimalIsComma);
		alwaysFlush = true;
	}

	public UnbufferedMemory(byte[] data, boolean decimalIsComma) {
		super(data, decimalIsComma);
		alwaysFlush = true;
	}

	
	/* this variety of Memory object always flushes (alwaysFlush is true),
	 * so the next three notification methods do nothing
	 *	*/
	
	@Override
	public final void removeNotify(Variable v) {
		return;
	}

	@Override
	public final void addNotifyChildren(Variable v) {
		return;
	}

	@Override
	public final void addNotify(Variable v) {
		return;
	}

	
	@Override
	public String toString() {
		// The identity hash tells apart instances that share a program name.
		if( programName != null )
			return "UnbufferedMemory ("+programName+": "+System.identityHashCode(this)+")";
		else
			return "UnbufferedMemory ("+System.identityHashCode(this)+")";
	}

	/**
	 * Returns this with the narrower type, so calls can be chained.
	 */
	@Override
	public UnbufferedMemory setODOSlideMode() {
		odoSlideMode = true;
		return this;
	}
	public UnbufferedMemory setODOSlideMode(boolean isOdoSlide) {
		odoSlideMode = isOdoSlide;
		return this;
	}
	
	public byte[] getByteArrayForCache() {
		// The clone is a separate array, so later writes to memory leave the snapshot unchanged.
		return memory.clone();
	}
	
	public void restoreFromCache(byte[] cached) {
		// A null or oversized array is silently ignored; a shorter one overwrites only a prefix,
		// e.g. 10 cached bytes into 100 leave bytes 10 to 99 as they were.
		if( cached != null && cached.length <= memory.length ) {
			System.arraycopy(cached, 0, memory, 0, cached.length);
		}
	}

}
