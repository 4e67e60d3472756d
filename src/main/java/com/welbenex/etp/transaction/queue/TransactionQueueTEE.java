package com.welbenex.etp.transaction.queue;

import com.welbenex.etp.transaction.api.TransactionEnvironment;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Queue implementation that fans-out to a number of other queues.
 */
public class TransactionQueueTEE extends TransactionQueueBase 
{
	private TransactionEnvironment env;
	private Vector<TransactionQueue> queues = new Vector<TransactionQueue>();
	private String queueList;
	
	public TransactionQueueTEE(String queueList, TransactionEnvironment env)
	{
		this.env = env;
		this.queueList = queueList;
		// Queues are resolved once at construction; open() adds them again on each later call.
		open();
	}
	
	@Override
	public void open()
	{
	  if (queueList != null) {
	    // Each name in the list, split on tabs, newlines, commas, semicolons or ampersands, is
	    // read as parameter "queue.<name>".
	    StringTokenizer st = new StringTokenizer(queueList, "\t\n\r,;&");
	    String qname = null;
	    while (st.hasMoreTokens()) {
	      qname = "queue."+st.nextToken();
	      // A queue that cannot be resolved is skipped silently, so the tee runs with whatever
	      // queues opened.
	      try {
			String uri = env.getParameter(qname);
			TransactionQueue q = env.obtainTransactionQueue(uri);
			queues.addElement(q);
		  } catch (Throwable e) {
		    // We cannot access the queue...
		  }
	    }
	  }
	}
	
	@Override
	public Object deq(boolean noSuspend)
	{
		// Items still held locally are returned before any target queue is asked.
		Object result = super.deq(noSuspend);
		if (result != null) {
			return result;
		}
		RuntimeException rethrowException = null;
		synchronized (queues) {
			int qSize = queues.size();
			for (int j = 0; j < qSize; j++) {
				try {
    				result = queues.elementAt(j).deq(noSuspend);
    				if (result != null) {
    					return result;
    				}
				} catch (RuntimeException e) {
					// Only the first failure is kept, and it is thrown only when no queue returns
					// an item.
					if (rethrowException == null) {
						rethrowException = e;
					}
				}
			}
		}
		// No items found... let's rethrow any exception...
		if (rethrowException != null) {
			throw rethrowException;
		}
		return null;
	}
	
	@Override
	public Object browse(boolean noSuspend)
	{
		Object result = super.browse(noSuspend);
		if (result != null) {
			return result;
		}
		RuntimeException rethrowException = null;
		synchronized (queues) {
			int qSize = queues.size();
			for (int j = 0; j < qSize; j++) {
				try {
    				result = queues.elementAt(j).browse(noSuspend);
    				if (result != null) {
    					return result;
    				}
				} catch (RuntimeException e) {
					if (rethrowException == null) {
						rethrowException = e;
					}
				}
			}
		}
		// No items found... let's rethrow any exception...
		if (rethrowException != null) {
			throw rethrowException;
		}
		return null;
	}	
	
	@Override
	public Object browse(boolean noSuspend, int itemNumber)
	{
		Object result = super.browse(noSuspend,itemNumber);
		if (result != null) {
			return result;
		}
		RuntimeException rethrowException = null;
		synchronized (queues) {
			int qSize = queues.size();
			for (int j = 0; j < qSize; j++) {
				try {
    				// Each target is asked for the item at itemNumber.
    				result = queues.elementAt(j).browse(noSuspend, itemNumber);
    				if (result != null) {
    					return result;
    				}
				} catch (RuntimeException e) {
					if (rethrowException == null) {
						rethrowException = e;
					}
				}
			}
		}
		// No items found... let's rethrow any exception...
		if (rethrowException != null) {
			throw rethrowException;
		}
		return null;
	}	
	
	@Override
	public void prepare() 
	{
		super.prepare();
		// Each element goes to every target in order, and a failing enq on one target does not
		// stop the others.
		if ( elements == null) return;
		synchronized (queues) {
			// Send all received traffic to all of the queues.
			int qSize = queues.size();
			int size = elements.size();
			for (int i = 0; i < size; i++) {
				Object element = elements.elementAt(i);
				for (int j=0; j<qSize; j++) {
					try {
						queues.elementAt(j).enq(element);
					} catch (Throwable e) { 
						// something wrong with enq...but, how do we know this was not "ok"???
					}
				}
			}
			// Local elements are cleared after the fan-out, so they are never delivered twice,
			// even to a target whose enq failed.
			elements.clear();
			// Then ask each queue to "prepare".
			for (int j=0; j<qSize; j++) {
				// Target prepare runs only after all elements are enqueued; an exception here
				// propagates and skips the remaining targets.
				queues.elementAt(j).prepare();
			}
		}
	}
}
