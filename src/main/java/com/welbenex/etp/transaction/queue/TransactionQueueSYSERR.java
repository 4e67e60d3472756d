/*
 * After the base commit, each queued element is printed to standard error in index order, one line
 * per element.
 */
package com.welbenex.etp.transaction.queue;

public class TransactionQueueSYSERR extends TransactionQueueBase 
{
	@Override
	public void commit() 
	{
		super.commit();
		synchronized (elements) {
			final int size = elements.size();
			for (int i = 0; i < size; i++) {
				Object element = elements.elementAt(i);
				commit(element);
			}
		}
	}

	private void commit(Object element) 
	{
    // String.valueOf prints a null element as "null" rather than throwing.
    System.err.println(String.valueOf(element));
	}
}
