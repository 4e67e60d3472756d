/*
 * Vector-backed queue with a simple transaction snapshot: enq appends, deq removes from the front,
 * browse reads without removing through a cursor, and rewrite replaces an existing slot. commit
 * copies the element list and the browse cursor into a rollback snapshot, and rollback restores
 * both from it, so changes since the last commit can be undone; abend and delete drop the list and
 * the snapshot. A null element list means the queue does not exist yet: browse reports this as a
 * TransactionException, while deq and size treat it as empty.
 */
package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Vector;

/**
 * A queue
 */
public class TransactionQueueBase extends TransactionQueue
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until the first enq, or a rewrite at position 0; it is protected so subclasses
	 * can reach it.
	 */
	protected Vector<Object> elements;
	/**
	 * Snapshot taken by commit; the clone is shallow, so the element objects are shared with
	 * elements.
	 */
	private Vector<Object> rollback;

	/**
	 * Zero-based index of the next element that browse(boolean) returns; commit saves it in
	 * browseRollback.
	 */
	private int browse = 0;
	private int browseRollback = 0;

	public void delete(boolean suspend)
	{
		elements = null;
		rollback = null;
		browse = 0;
	}


	// Debug routine.
	public String toString()
	{
		return "[TransactionQueue: elements=" + elements + ", rollback=" + rollback + ", browse=" + browse + ", browseRollback=" + browseRollback + "]";
	}

	// Transaction Service interface methods.
	//
	public void abend()
	{
		elements = null;
		rollback = null;
		browse = 0;
	}

	public void end()
	{
		commit();
	}

	public void commit()
	{
		if (elements != null)
		{
			// The clone keeps later enq, deq and rewrite calls on elements from changing the
			// snapshot.
			rollback = (Vector<Object>) elements.clone();
		}
		else
		{
			rollback = null;
		}
		browseRollback = browse;
	}

	/**
	 * elements is assigned a copy of the snapshot, so later changes before the next commit
	 * leave the snapshot as it was.
	 */
	public void rollback()
	{
		elements = (rollback != null) ? (Vector<Object>) rollback.clone() : null;
		browse = browseRollback;
	}

	public int enq(Object item)
	{
		if (elements == null)
		{
			elements = new Vector<Object>();
		}
		// The returned index is the item's zero-based position, e.g. 0 for the first item
		// enqueued.
		int index = elements.size();
		elements.addElement(item);
		return index;
	}

	public int rewrite(int position, Object item)
	{
		if (position < 0)
		{
			// Error messages give one-based item numbers, position + 1.
			throw new TransactionException("Cannot rewrite " + (position + 1) + " which is not present", TransactionException.ITEMERR, position);
		}
		if (elements == null)
		{
			if (position > 0)
			{
				throw new TransactionException("Cannot rewrite " + (position + 1) + " which is not present", TransactionException.ITEMERR, position);			
			}
			else
			{
				elements = new Vector<Object>();
			}
		}
		int size = elements.size();
		// Position 0 on an empty queue first grows it to one null slot, so rewrite can create the
		// first element; any other position must already exist. Example: with size 3, positions 0
		// to 2 are accepted and 3 throws ITEMERR.
		if (position == 0 && size == 0)
		{
			size = 1;
			elements.setSize(1);
		}
		if (position >= size)
		{
			throw new TransactionException("Cannot rewrite " + (position + 1) + " which is not present", TransactionException.ITEMERR, position);			
		}
		elements.setElementAt(item, position);
		return position;
	}

	public Object deq(boolean suspend)
	{
		if (elements == null)
		{
			return null;
		}
		else
		{
			if (elements.size() > 0)
			{
				Object item = elements.firstElement();
				elements.removeElementAt(0);
				return item;
			}
			else
			{
				return null;
			}
		}

	}

	public Object browse(boolean suspend)
	{
		if (elements == null)
		{
			throw new TransactionException("Cannot find temporary storage queue.  Queue must exist prior to READQ. ", TransactionException.QIDERR);
		}
		else
		{
			if (browse < elements.size() && browse >= 0)
			{
				// The post-increment moves the cursor, so repeated calls walk the queue in order
				// and return null once past the end.
				return elements.elementAt(browse++);
			}
			else
			{
				return null;
			}
		}
	}

	public Object browse(boolean suspend, int item)
	{
		if (elements == null)
		{
			throw new TransactionException("Cannot find temporary storage queue.  Queue must exist prior to READQ. ", TransactionException.QIDERR);
		}
		else
		{
			if (item < elements.size() && item >= 0)
			{
				// Moves the cursor past item, so the next browse(boolean) continues at item + 1.
				browse = item + 1;
				return elements.elementAt(item);
			}
			else
			{
				return null;
			}
		}
	}
	
	public int size()
	{ 
		return (elements != null)	? elements.size()	: 0;
	}

	public boolean isEmpty()
	{
		return size() == 0;
	}
	
}
