package com.welbenex.etp.transaction.services;

/**
 * A resource held by ENQ: its name, the task that holds it and how many times that task has
 * enqueued it. Each DEQ undoes one ENQ; the resource is free once all are undone.
 */
public class TaskControlResource {

	private final String name;
	private final int taskNumber;
	private int count;

	/**
	 * The resource as first enqueued by the task.
	 */
	public TaskControlResource(String name, int taskNumber) {
		this.name = name;
		this.taskNumber = taskNumber;
		this.count = 1;
	}

	public String getName() {
		return name;
	}

	public int getTaskNumber() {
		return taskNumber;
	}

	/**
	 * One more ENQ of the resource by its task.
	 */
	public synchronized void enq() {
		count++;
	}

	/**
	 * One DEQ; true when that was the last one and the resource is to be released.
	 */
	public synchronized boolean deq() {
		// An extra DEQ with no ENQ outstanding keeps the count at zero instead of going negative,
		// and it still reports the resource as free.
		if (count > 0) {
			count--;
		}
		return count == 0;
	}
}
