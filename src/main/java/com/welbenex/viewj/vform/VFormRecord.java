package com.welbenex.viewj.vform;

/**
 * Base of the VForm file records: holds the raw bytes of one record, which the subclasses
 * decode by their layout.
 */
public class VFormRecord
{
	protected byte[] bytes; // raw data of the entire record

	public VFormRecord() {}

	public VFormRecord(byte[] bytes)
	{
		this();
		// This dispatches to a subclass override before the subclass's field initializers have
		// run.
		setRecordBytes(bytes);
	}

	/** Keeps the caller's array as is, without copying. */
	public void setRecordBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
}
