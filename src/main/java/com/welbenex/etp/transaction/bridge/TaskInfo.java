package com.welbenex.etp.transaction.bridge;

import java.util.Calendar;

/**
 * Information about a bridge monitored task.
 */
public interface TaskInfo {
    /**
     * Indicates if the transaction was started by receipt of a transaction
     * initiation message from the terminal.
     */
    public abstract boolean isTerminalInitiatedTask();

    /**
     * Indicates if the transaction was started due to a request from the host
     * for a particular transaction.
     */
    public abstract boolean isConversationInitiatedTask();

    /**
     * Returns the queue name for this bridge TaskInfo.
     */
    public abstract String getQueueName();

    /**
     * The accessors below describe the running bridge task; the interface states no rule for null
     * or empty values.
     */
    public abstract String getStartCode();

    public abstract int getTaskNumber();

    public abstract Calendar getTaskStartTime();

    public byte[] getTermCode();

    public String getBridgeMonitorTransactionId();

    public String getApplId();

    public String getSystemId();

    public String getTerminalId();

    public String getTransactionId();

    public String getUserId();

    /**
     * Retrieve the data passed to this task.
     * 
     * @return the retrieved data.
     */
    public TaskRetrieveData retrieve(boolean fmh);
}
