package com.welbenex.ecs.exec;

import java.util.Vector;

/**
 * Cobol "dispatch" processor
 *
 */
public class Dispatcher implements Runnable {

    /**
     * These are parallel queues: entry i of each forms one request, and the two are always added
     * and removed together.
     */
    private final Vector<ICobolInterface> queuePrograms = new Vector<ICobolInterface>();
    private final Vector<Integer> queueTargets = new Vector<Integer>();
    private int queueSize;
    private Thread thread;

    public Dispatcher() {
    	this(10);
    }

    public Dispatcher(int queueSize) {
    	this.queueSize = queueSize;
    }

    private boolean initializeThreading() {
        if (thread != null) return true;
        try {
            thread = new ThreadQueue(this);
            try {
            	// If setDaemon fails, the thread still starts.
            	thread.setDaemon(true);
            } catch (Throwable t) {
            	// Intentionally Do Nothing
            }
            thread.start();
            return true;
        } catch (Throwable t) {
        	// Reset to null so that a later dispatch tries again.
        	thread = null;
        	return false;
        }
    }

    public void dispatch(ICobolInterface program, int target) {
    	dispatch(program, target, queueSize);
    }

    public void dispatch(ICobolInterface program, int target, int type) {
    	dispatch(program, Integer.valueOf(target), type);
    }

    public void dispatch(ICobolInterface program, Integer target) {
    	dispatch(program, target, queueSize);
    }

    public void dispatch(ICobolInterface program, Integer target, int type) {
    	switch(type){
    	// -1 runs the target at once on the caller's thread, bypassing the queue.
    	case -1:
    		try {
    			int t = (int)target;
    			program.perform(t, t);
    		}
    		// If an exception is thrown, it is ignored.
    		catch (Throwable t) {}
    		return;
    	default:
    		if (type <= 0) type = 10;
    		// The worker thread could not be started.
    		if (!initializeThreading()) return;
    		// type is the maximum queue length, so extra requests are dropped silently. 10000 or
    		// more means no limit.
    		if ((type < 10000) && (queuePrograms.size() >= type)) return;
    		// The target goes in first, so it exists by the time the worker sees the program.
    		synchronized (queuePrograms) {
    			queueTargets.addElement(target);
    			queuePrograms.addElement(program);
    			queuePrograms.notifyAll();
    		}
    	}
    }

    public void run() {
        while (true) {
        	try {
        		ICobolInterface prog;
        		Integer ta;
        		synchronized (queuePrograms) {
        			while (queuePrograms.size() == 0) queuePrograms.wait();
        			prog = queuePrograms.elementAt(0);
        			ta = queueTargets.elementAt(0); 

        			queuePrograms.removeElementAt(0);
        			queueTargets.removeElementAt(0);
        		}
        		try {
        			int t = ta;
        			// perform runs outside the lock, so new requests can be queued while it runs.
        			prog.perform(t, t);
        		}
        		// If an exception is thrown, it is ignored.
        		catch (Throwable t) {/*ignore*/}
        	}
        	catch (Exception e) {
        		// Ignore errors and wait for another entry
        	}
        }
    }
}
