package com.welbenex.etp.transaction.bridge;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Implementation of the information for the currently executing task.
 */
public class DefaultTaskInfo 
	implements TaskInfo
{
	private String sysId;
	private String applId;
	private String termId;
	private String userId;
	private String transId;
	private String qName;
	private String startCode;
	private int taskNumber;
	private java.util.Calendar taskStartTime;
	private byte[] termCode;
	private String bridgeMonitorTransactionId;
	private boolean isTerminalInitiatedTask;
	private boolean isConversationInitiatedTask;
	/**
	 * Entries are consumed in FIFO order by retrieve, which always takes index 0 and removes it.
	 */
	private List<TaskRetrieveData> taskRetrieveData = new ArrayList<TaskRetrieveData>();
	/**
	 * Static, so every DefaultTaskInfo instance shares one monitor; a notify from any instance's
	 * add can wake a waiter in any other instance's retrieve.
	 */
	private static final Object objectLock = new Object();
	
	
	/**
	 * @see com.welbenex.etp.transaction.bridge.TaskInfo#isTerminalInitiatedTask()
	 */
	public boolean isTerminalInitiatedTask()
	{
		return isTerminalInitiatedTask;
	}

	/**
	 * Set whether this task is a terminal initiated task
	 * or not.. If this is set to true the isConversationInitiatedTask
	 * attribute will be set to false.
	 *  
	 * @param isTerminalInitiatedTask if true then this task was terminal
	 * 	initiated, if false it may or may not be terminal initiated.
	 */
	public void setTerminalInitiatedTask(boolean isTerminalInitiatedTask)
	{
		// Setting one initiation flag true clears the other, so both are never true at once;
		// setting either to false leaves the other unchanged.
		this.isTerminalInitiatedTask = isTerminalInitiatedTask;
		if (isTerminalInitiatedTask == true) {
			this.isConversationInitiatedTask = false;	
		}		
	}

	/**
	 * @see com.welbenex.etp.transaction.bridge.TaskInfo#isConversationInitiatedTask()
	 */
	public boolean isConversationInitiatedTask()
	{
		return isConversationInitiatedTask;
	}

	/**
	 * @see #setTerminalInitiatedTask(boolean)
	 * @param isConversationInitiatedTask sets the conversation initiated
	 * 	tasks attribute
	 */
	public void setConversationInitiatedTask(boolean isConversationInitiatedTask)
	{
		this.isConversationInitiatedTask = isConversationInitiatedTask;
		if (isConversationInitiatedTask == true) {
			this.isTerminalInitiatedTask = false;
		}		
	}

	/**
	 * @see com.welbenex.etp.transaction.bridge.TaskInfo#getQueueName()
	 */
	public String getQueueName()
	{
		return qName;
	}

	/**
	 * Sets the name of the queue (or converser) of this task.
	 * 
	 * @param qName - the queue (converser) name
	 */
	public void setQueueName(String qName)
	{
		this.qName = qName;
	}

	/**
	 * @see com.welbenex.etp.transaction.bridge.TaskInfo#getStartCode()
	 */
	public String getStartCode()
	{
		return startCode;
	}

	/**
	 * Sets the start code extracted while starting this task.
	 * 
	 * @param startCode - the start code associated with this task
	 */
	public void setStartCode(String startCode)
	{
		this.startCode = startCode;
	}

	/**
	 * @see com.welbenex.etp.transaction.bridge.TaskInfo#getTaskNumber()
	 */
	public int getTaskNumber()
	{
		return taskNumber;
	}

	public void setTaskNumber(int taskNumber)
	{
		this.taskNumber = taskNumber;
	}

	/**
	 * Keeps task numbers within 30 bits, so a counter incremented past 0x3FFFFFFF wraps to 0
	 * rather than going negative.
	 */
	public static final int TASK_NUMBER_MASK = 0x3FFFFFFF;    // 30 bits
	/**
	 * Set only on numbers taken from the local fallback counter, so they can never equal a
	 * JNDI-assigned number, which is masked to 30 bits.
	 */
	public static final int BACKUP_TASK_NUMBER_FLAG = 0x40000000; //bit 30 set = 1
	
	/**
	 * Assigns the task number from a counter kept in the JNDI naming context.
	 * A lock entry named after the counter is bound before the counter is read
	 * and incremented, and unbound afterwards; obtaining the lock is tried up
	 * to 25 times. The incremented counter is masked with TASK_NUMBER_MASK.
	 *
	 * If the context does not support binding, or the lock could not be
	 * obtained, a local counter is used instead and the task number is
	 * flagged with BACKUP_TASK_NUMBER_FLAG.
	 *  
	 * @param resourceContext the Resource context in which to store the counter
	 * @param resourceName the reference name associated with the counter
	 */
	public void initializeTaskNumberUsingJNDI(Context resourceContext, String resourceName) {
		// Number of attempts to bind the lock entry before falling back to the local counter.
		int counter = 25;
		String resourceLockName = resourceName+"_lock";
		boolean retry = true;
		while (counter > 0 && retry)
		{
			try
			{
				// bind fails with a NamingException if the lock name is already bound, which makes
				// this entry act as a mutual-exclusion lock across users of the same context.
				resourceContext.bind(resourceLockName, "*");
				try
				{
					Integer myResource = (Integer)resourceContext.lookup(resourceName);
					if (myResource!=null) {
						// For example, a stored 0x3FFFFFFF becomes 0x40000000, and masking gives
						// 0.
						taskNumber = (myResource.intValue()+1)&TASK_NUMBER_MASK;
					} else {
						taskNumber = 1;
					}
					resourceContext.rebind(resourceName, Integer.valueOf(taskNumber));
				}
				catch (NamingException ne)
				{
					// A failed lookup is taken to mean the counter does not exist yet, so it is
					// created starting at 1.
					taskNumber = 1;
					resourceContext.bind(resourceName, Integer.valueOf(taskNumber));
				}
				finally {
					// Runs even when the inner bind throws, so the lock is released before that
					// exception reaches the outer catch and a retry.
					resourceContext.unbind(resourceLockName);
				}
				// Returns once the lock was held, even if the counter update itself threw, so the
				// fallback below is reached only by using up the retries or by an unsupported
				// context.
				return;
			}
			catch (NamingException e) {
				// Lock held by another party (or a naming failure in the counter update): use up
				// one attempt and yield before trying again.
				counter--;
				Thread.yield();
			}
			catch (UnsupportedOperationException e) {
				//backing store or context may not support binding, use fixed fall back
				retry = false;
			}
		}
		// Static and not synchronized, so concurrent fallbacks can produce duplicate numbers. For
		// example, backupTaskNumber 4 becomes 5 and taskNumber becomes 0x40000005.
		backupTaskNumber = (backupTaskNumber+1)&TASK_NUMBER_MASK;
		taskNumber = BACKUP_TASK_NUMBER_FLAG|backupTaskNumber;
	}
	private static int backupTaskNumber = 0;
	
	/**
	 * @see com.welbenex.etp.transaction.bridge.TaskInfo#getTaskStartTime()
	 */	
	public Calendar getTaskStartTime() {
		return taskStartTime;
	}

	/**
	 * Sets the task start time - which is an internal Bridge structure.
	 * The time may be constructed using the Calendar.getInstance() 
	 * method.
	 * 
	 * @see java.util.Calendar
	 * 
	 * @param taskStartTime
	 */
	public void setTaskStartTime(Calendar taskStartTime) {
		this.taskStartTime = taskStartTime;
	}
	
	/**
	 * @see com.welbenex.etp.transaction.bridge.TaskInfo#getTermCode()
	 */
	public byte[] getTermCode() {
		return termCode;
	}

	/**
	 * Sets the 'terminal code' for this task, which is an internal Bridge
	 * structure.
	 * 
	 * @param termCode
	 */
	public void setTermCode(byte[] termCode) {
		this.termCode = termCode;
	}
	

	
	/**
	 * @see com.welbenex.etp.transaction.bridge.TaskInfo#getBridgeMonitorTransactionId()
	 */	
	public String getBridgeMonitorTransactionId()
	{
		return bridgeMonitorTransactionId;
	}

	/**
	 * Sets the 'bridge monitor transaction id' for this task, which is an internal Bridge
	 * structure.
	 * 
	 * @param bridgeMonitorTransactionId
	 */
	public void setBridgeMonitorTransactionId(String bridgeMonitorTransactionId)
	{
		this.bridgeMonitorTransactionId = bridgeMonitorTransactionId;
	}

	/**
	 * @return the applId
	 */
	public String getApplId() {
		return applId;
	}

	/**
	 * @param applId the applId to set
	 */
	public void setApplId(String applId) {
		this.applId = applId;
	}

	/**
	 * @return the sysId
	 */
	public String getSystemId() {
		return sysId;
	}

	/**
	 * @param sysId the sysId to set
	 */
	public void setSystemId(String sysId) {
		this.sysId = sysId;
	}

	/**
	 * @return the terminalId
	 */
	public String getTerminalId() {
		return termId;
	}

	/**
	 * @param termId the termId to set
	 */
	public void setTerminalId(String termId) {
		this.termId = termId;
	}

	/**
	 * @return the transId
	 */
	public String getTransactionId() {
		return transId;
	}

	/**
	 * @param transId the transId to set
	 */
	public void setTransactionId(String transId) {
		this.transId = transId;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	
	public void addTaskRetrieveData(TaskRetrieveData [] data2Add)
	{
		// A null array is ignored; null elements inside it are added as entries.
		if (data2Add==null) return;
		
		for (TaskRetrieveData data:data2Add) {
			addTaskRetrieveData(data);
		}
	}
	
	public void addTaskRetrieveData(List<TaskRetrieveData> data2Add)
	{
		if (data2Add==null) return;
		
		for (TaskRetrieveData data:data2Add) {
			addTaskRetrieveData(data);
		}
	}
	/**
	 * Adds additional task data to this task retrieve data list.
	 * 
	 * @param data the new task data to add
	 */
	public void addTaskRetrieveData(TaskRetrieveData data)
	{
		synchronized(objectLock) {
			taskRetrieveData.add(data);
			// Wakes one thread waiting in retrieve on the shared lock.
			objectLock.notify();
		}
	}

	/**
	 * @see com.welbenex.etp.transaction.bridge.TaskInfo#retrieve(boolean)
	 */
	public TaskRetrieveData retrieve(boolean wait)
	{
		TaskRetrieveData rv = null;
		synchronized(objectLock) {
			if (taskRetrieveData.isEmpty()) {
				if (wait) {
					try {
						// Waits up to 10 seconds; an interrupt or a notify ends the wait early.
						// The list is checked again afterwards, so null is returned if it is still
						// empty.
						objectLock.wait(10000L);
					} catch (InterruptedException e) {
						//Nothing
					}
				}
			}
			if (!(taskRetrieveData.isEmpty())) {
				rv = taskRetrieveData.get(0);
				taskRetrieveData.remove(0);
			}
		}
		return rv;
	}

	/**
	 * @return the taskRetrieveData
	 */
	public List<TaskRetrieveData> getTaskRetrieveData() {
		// Returns the live list, so callers can change it without holding objectLock.
		return taskRetrieveData;
	}	
}
