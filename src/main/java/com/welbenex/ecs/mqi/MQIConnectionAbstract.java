package com.welbenex.ecs.mqi;

import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIResponse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * Shared part of the connection implementations: the response of the last call and the table
 * of objects opened on the connection, by object handle.
 */
public abstract class MQIConnectionAbstract implements MQIConnection {

	/**
	 * There is one response object per connection, and every call overwrites it. Read it straight
	 * after the call it belongs to.
	 */
	protected final MQIResponse response = new MQIResponse(0, 0);

	/**
	 * A Hashtable locks each single operation. The cast in getListOfOpenedEntities relies on this
	 * field being a Hashtable.
	 */
	private final Map<Integer, Object> opened = new Hashtable<Integer, Object>();

	private int lastHandle = 0;

	/** Records a failed call (completion code 2) with the reason. */
	protected void assignResponseReason(int reason) {
		response.assign(2, reason);
	}

	/** The next object handle (1, 2, ...), skipping handles still in use. */
	protected synchronized int nextObjectHandle() {
		do {
			// Wraps from Integer.MAX_VALUE back to 1, so 0 and negative handles are never
			// returned.
			lastHandle = (lastHandle == Integer.MAX_VALUE) ? 1 : lastHandle + 1;
		} while (opened.containsKey(lastHandle));
		return lastHandle;
	}

	/**
	 * Open handles come from the same sequence as object handles.
	 */
	protected int nextOpenHandle() {
		return nextObjectHandle();
	}

	protected void addToOpened(int handle, Object entity) {
		opened.put(handle, entity);
	}

	protected Object getOpenedEntity(int handle) {
		return opened.get(handle);
	}

	/** Removes an object from the opened table (the name is the one the subclasses call). */
	protected void remoteFromOpened(int handle) {
		opened.remove(handle);
	}

	@SuppressWarnings("unchecked")
	protected Enumeration<Object> getListOfOpenedEntities() {
		return ((Hashtable<Integer, Object>) opened).elements();
	}
}
