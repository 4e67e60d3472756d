package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.services.DefaultTransactionService;

import java.io.Serializable;

/**
 * A queue
 */
public class TransactionQueue extends DefaultTransactionService implements Serializable
{
	/**
	 * The base class keeps no elements, so every operation here reports nothing: enq returns -1,
	 * deq returns null and size returns 0.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @param item
	 * @return position of queue
	 */
	public int enq(Object item) {
		return -1;
	}
	
	/**
	 * 	Rewrites TS queue element in place.
	 * 
	 * @param position	The queue element
	 * @param item	What the element should contain
	 * @return	position of queue
	 */
	public int rewrite(int position, Object item) {
		return -1;
	}

	/**
	 * 	Dequeues a queue element.
	 * @param suspend
	 * @return The queue element
	 */
	public Object deq(boolean suspend) {
		return null;
	}

	/**
	 * 	Browses a queue element.
	 * @param suspend
	 * @return
	 */
	public Object browse(boolean suspend) {
		return null;
	}

	/**
	 * Implements READQ for a specific element
	 * @param suspend
	 * @param item Which element to read
	 * @return the element
	 */
	public Object browse(boolean suspend, int item) {
		return null;
	}
	
	/**
	 * Deletes an entire queue
	 * @param suspend
	 */
	public void delete(boolean suspend) {
	
	}

	/**
	 * @return The number of element in the queue
	 */
	public int size() {
		return 0;
	}
	
	/**
	 * @return true if the queue is empty
	 */
	public boolean isEmpty() {
		return (size() == 0);
	}

	public void close() {
		
	}
	
	public void open() {

	}

	/**
	 * String.valueOf never returns null, so the null check below is never true. The bytes use the
	 * platform default charset.
	 */
	public byte[] convertToBytes(Object data)
	{
		if (data == null)
		{
			return null;
		}
		else if (data instanceof byte[])
		{
			return (byte[]) data;
		}
		else
		{
			String dataString = String.valueOf(data);
			if (dataString == null)
			{
				return null;
			}
			else
			{
				return dataString.getBytes();
			}
		}
	}
	/**
	 * Byte arrays are decoded with the platform default charset; any other object is turned into
	 * text with String.valueOf.
	 */
	public String convertToString(Object data)
	{
		if (data == null)
		{
			return null;
		}
		else if (data instanceof byte[])
		{
			return new String((byte[]) data);
		}
		else
		{
			return String.valueOf(data);
		}
	}
}
