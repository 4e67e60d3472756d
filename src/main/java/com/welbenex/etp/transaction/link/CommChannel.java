/*
 * Holds CommContainer objects keyed by container name under a channel name. The map is created
 * lazily by put or iterator; get, remove and empty treat a missing map as empty. The readOnly flag
 * only blocks put: remove and empty still change the map.
 */
package com.welbenex.etp.transaction.link;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class CommChannel implements Serializable {
	private static final long serialVersionUID = -3198651021352143232L;

	String name;
	HashMap<String, CommContainer> containers;
	boolean readOnly;

	protected CommChannel() {
	}
	
	public CommChannel(String name) {
		this.name = name;
		this.readOnly = false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void setReadOnly(boolean isReadOnly) {
		this.readOnly  = isReadOnly;
	}
	
	/**
	 * A container whose name is already present replaces the earlier one; with readOnly set, the
	 * call does nothing beyond creating the map.
	 */
	public void put(CommContainer commContainer) {
		if (containers == null)
			containers = new HashMap<String,CommContainer>();
		if (! readOnly)
			containers.put(commContainer.getName(),commContainer);
	}
	
	public CommContainer get(String containerName) {
		if (containers == null)
			return null;
		else
			return containers.get(containerName);
	}
	
	public CommContainer remove(String containerName) {
		if (containers == null)
			return null;
		return containers.remove(containerName);
	}
	
	public void empty() {
		if (containers == null)
			return;
		containers.clear();
	}
	
	/**
	 * Iterates the live key set, so changing the map during iteration makes HashMap's iterator
	 * fail.
	 */
	public Iterator<String> iterator() {
		if (containers == null)
			containers = new HashMap<String,CommContainer>();
		return containers.keySet().iterator();
	}
}
