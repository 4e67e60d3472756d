package com.welbenex.etp.transaction.bridge;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Standard implementation for task information available from the bridge 
 * facility.  
 * 
 * Default implements the following:
 *  - number generation using JNDI mechanism
 *  - task information.
 *  - task retrieve data info.
 * <p>
 *   
 * 
 */
public class DefaultTaskInfo implements TaskInfo
{
    private String           applId;
    private String           sysId;
    private String           termId;
    private String           userId;
    private String           transId;
    private String           qName;
    private String           startCode;
    private int              taskNumber;
    private Calendar         taskStartTime;
    private byte []          termCode;
    private String           bridgeMonitorTransactionId;
    private boolean        isTerminalInitiatedTask;
    private boolean        isConversationInitiatedTask;
    private List<TaskRetrieveData> taskRetrieveData = new ArrayList<TaskRetrieveData>();
    /**
     * The lock belongs to each instance, so adds and retrieves on separate instances do not
     * block each other, and a notify wakes only a waiter on the same instance.
     */
    private final Object objectLock = new Object();
    
    /**
     * Masking keeps task numbers within 0 to 0x3FFFFFFF; for example 0x3FFFFFFF + 1 wraps to 0.
     * The backup flag bit 0x40000000 lies outside the mask, so backup numbers never clash with
     * JNDI numbers.
     */
    public static final int TASK_NUMBER_MASK = 0x3FFFFFFF;
    public static final int BACKUP_TASK_NUMBER_FLAG = 0x40000000;
    /**
     * This counter is static and is changed under the class lock, so concurrent backup numbering
     * does not repeat values.
     */
    private static int backupTaskNumber = 0;

    /**
     * Creates a DefaultTaskInfo.
     */
    public DefaultTaskInfo()
    {
    }

    /**
     * @see com.welbenex.etp.transaction.bridge.TaskInfo#isTerminalInitiatedTask()
     */
    public boolean isTerminalInitiatedTask()
    {
        return isTerminalInitiatedTask;
    }

    /**
     * Sets the terminal-initiated task state.
     * @param value
     */
    public void setTerminalInitiatedTask(boolean value)
    {
        // if set to true, also set isConversationInitiatedTask to false
        isTerminalInitiatedTask = value;
        if (value)
        {
            isConversationInitiatedTask = false;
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
     * Sets the conversation-initiated task state.
     * @param value
     */
    public void setConversationInitiatedTask(boolean value)
    {
        // if set to true, also set isTerminalInitiatedTask to false
        isConversationInitiatedTask = value;
        if (value)
        {
            isTerminalInitiatedTask = false;
        }
    }

    /**
     * Return the queue name which was active to the previous or starting transaction.
     * @return the queue name which was active to the previous or starting transaction.
     */
    public String getQueueName()
    {
        return qName;
    }

    /**
     * Sets the queue name to use.
     * @param value
     */
    public void setQueueName(String value)
    {
        this.qName = value;
    }

    /**
     * Return the starting code from the prior task connected under this bridge activity,
     * or the starting code of this activity if not the active task.
     * 
     * @return the starting code from the prior task connected under this bridge activity,
     * or the starting code of this activity if not the active task.
     */
    public String getStartCode()
    {
        return startCode;
    }

    /**
     * Sets the starting code.
     * @param value
     */
    public void setStartCode(String value)
    {
        this.startCode = value;
    }

    /**
     * This method will return the taskNumber of the current task. This task
     * number is a sequence number generated using JNDI.
     * We support only positive numbers, in the range [0...0x3FFFFFFF].
     * If no number can be obtained through JNDI, a backup number
     * flagged with BACKUP_TASK_NUMBER_FLAG is used.
     * 
     * @return the taskNumber of the current task.
     */
    public int getTaskNumber()
    {
        return taskNumber;
    }

    /**
     * Sets the task number.
     * @param value
     */
    public void setTaskNumber(int value)
    {
        this.taskNumber = value;
    }

    /**
     * This method will take a JNDI context and a task number 
     * unique key, and will generate a task number which fits 
     * the parameters of the interface definition.
     * @param context
     * @param taskNumKey
     */
    public void initializeTaskNumberUsingJNDI(Context context, String taskNumKey)
    {
        // The lock entry's name is the key with "_lock" added, so tasks that use the same
        // taskNumKey share one lock.
        String taskNumLockKey = taskNumKey + "_lock";
        // Gives at most 25 attempts to get the lock, yielding after each failure, before falling
        // back to the backup number.
        int cycles = 25;
        while (cycles > 0)
        {
            try
            {
                // step 1 -- get a writelock on the task number using JNDI bind
                // we will bind our reference into the context and then remove it
                // afterwards to release the write lock.
                context.bind(taskNumLockKey, "*");

                // step 2 -- try to get the old task number (lookup)
                try
                {
                    // bind is an atomic operation. Once we hit this point
                    // we have the lock.
                    Integer taskNumObject = (Integer)context.lookup(taskNumKey);

                    // if we could find one, then were are good, otherwise we
                    // better increment it to 1.
                    if (taskNumObject != null)
                    {
                        // Increments and then masks, so after 0x3FFFFFFF the next number is 0.
                        taskNumber = ((taskNumObject.intValue() + 1) & TASK_NUMBER_MASK);
                    }
                    else
                    {
                        taskNumber = 1;
                    }

                    // step 3 -- store this task number back (rebind)
                    context.rebind(taskNumKey, new Integer(taskNumber) );
                }
                catch (NamingException namingE)
                {
                    // the thing isn't bound yet, lets load it in,
                    // set the task number to 1.

                    taskNumber = 1;
                    // If this bind fails, the NamingException reaches the outer catch after the
                    // finally has unbound the lock, and that counts as a failed cycle.
                    context.bind(taskNumKey, new Integer(taskNumber));
                }
                finally
                {
                    // step 4, unbind the write lock so someone else can get it...
                    context.unbind(taskNumLockKey);
                }
                // Reached only when the lock entry was bound and released without an exception
                // escaping.
                return;
            }
            catch (NamingException namingE)
            {
                // lock not obtained, make another cycle
                --cycles;
                // yield our time slice to give someone else a chance
                Thread.yield();
            }
            catch (UnsupportedOperationException uoe)
            {
                // JNDI is not supported
                break;
            }
        }

        // The backup path is reached after 25 failed cycles or when JNDI throws
        // UnsupportedOperationException. For example, the first backup number is 0x40000000 | 1 =
        // 0x40000001.
        synchronized (DefaultTaskInfo.class)
        {
            backupTaskNumber++;
            backupTaskNumber = backupTaskNumber & TASK_NUMBER_MASK;
            taskNumber = (BACKUP_TASK_NUMBER_FLAG | backupTaskNumber);
        }
    }
    
    /**
     * Return the time that the current task was started.
     * 
     * @return the time that the current task was started.
     */
    public Calendar getTaskStartTime()
    {
        return taskStartTime;
    }

    /**
     * Sets the taskStartTime.
     * @param value The taskStartTime to set.
     */
    public void setTaskStartTime(Calendar value)
    {
        this.taskStartTime = value;
    }

    /**
     * @return the termCode
     */
    public byte [] getTermCode()
    {
        return termCode;
    }

    /**
     * @param value the termCode to set
     */
    public void setTermCode(byte [] value)
    {
        this.termCode = value;
    }

    /**
     * This method will return the transaction ID under which the system monitor
     * system is running.
     * 
     * @return the bridgeMonitorTransactionId
     */
    public String getBridgeMonitorTransactionId()
    {
        return bridgeMonitorTransactionId;
    }

    /**
     * @param value the bridgeMonitorTransactionId to set
     */
    public void setBridgeMonitorTransactionId(String value)
    {
        this.bridgeMonitorTransactionId = value;
    }

    /**
     * Returns the applId which was given on the activity.
     * @return the applId
     */
    public String getApplId()
    {
        return applId;
    }
    
    /**
     * Sets the applId.
     * @param value the applId to set
     */
    public void setApplId(String value)
    {
        this.applId = value;
    }
    
    /**
     * Returns the sysId which was given on the activity.
     * @return the sysId
     */
    public String getSystemId()
    {
        return sysId;
    }
    
    /**
     * Sets the sysId.
     * @param value the sysId to set
     */
    public void setSystemId(String value)
    {
        this.sysId = value;
    }
    
    /**
     * Returns the terminal id which was given on the last bridge facility command,
     * or the terminal id given on the last activity.
     * @return the TermId
     */
    public String getTerminalId()
    {
        return termId;
    }
    
    /**
     * Sets the TermId.
     * @param value the TermId to set
     */
    public void setTerminalId(String value)
    {
        this.termId = value;
    }
    
    /**
     * Returns the transId which was given on the activity.
     * @return the transId
     */
    public String getTransactionId()
    {
        return transId;
    }
    
    /**
     * Sets the transId.
     * @param value the transId to set
     */
    public void setTransactionId(String value)
    {
        this.transId = value;
    }
    
    /**
     * Returns the userId which was given on the activity.
     * @return the userId
     */
    public String getUserId()
    {
        return userId;
    }
    
    /**
     * Sets the userId.
     * @param value the userId to set
     */
    public void setUserId(String value)
    {
        this.userId = value;
    }
    
    /**
     * Adds Task Retrieve Data.
     * @param retrieveData
     */
    public void addTaskRetrieveData(TaskRetrieveData [] retrieveData)
    {
        if (retrieveData == null)
        {
            return;
        }

        int len = retrieveData.length;
        for (int i = 0; i < len; ++i)
        {
            addTaskRetrieveData(retrieveData[i]);
        }
    }
    
    /**
     * Adds Task Retrieve Data.
     * @param retrieveData 
     */
    public void addTaskRetrieveData(List<TaskRetrieveData> retrieveData)
    {
        if (retrieveData == null)
        {
            return;
        }
        
        for (TaskRetrieveData t : retrieveData) {
            addTaskRetrieveData(t);
        }
    }

    /**
     * Adds Task Retrieve Data.
     * @param retrieveData
     */
    public void addTaskRetrieveData(TaskRetrieveData retrieveData)
    {
        // The notify wakes one thread blocked in retrieve, and entries are handed out in the order
        // they were added.
        synchronized(objectLock)
        {
            taskRetrieveData.add(retrieveData);
            objectLock.notify();
        }
    }

    /**
     * Returns Task Retrieve Data.
     * @param wait -- true if desired to wait.
     * @return TaskRetrieveData
     */
    public TaskRetrieveData retrieve(boolean wait)
    {
        synchronized(objectLock)
        {
            // Waits only once, for at most 10 seconds. A spurious wakeup, an interrupt or a notify
            // whose entry another thread took first all lead to a null return.
            if (taskRetrieveData.isEmpty() && wait)
            {
                try
                {
                    // wait up to 10 seconds for a notification.
                    objectLock.wait(10 * 1000); 
                    
                }
                catch (InterruptedException e)
                {
                    //NOP
                }
            }
            
            if (taskRetrieveData.isEmpty())
            {
                return null;
            }

            TaskRetrieveData trd = taskRetrieveData.get(0);
            // Removes from the head of the list, so retrieval is first in, first out.
            taskRetrieveData.remove(0);
            return trd;
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass objectLock and wake no
     * waiters.
     */
    public List<TaskRetrieveData> getTaskRetrieveData()
    {
        return taskRetrieveData;
    }
}
