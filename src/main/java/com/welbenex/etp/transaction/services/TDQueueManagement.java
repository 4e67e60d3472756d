package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;

/**
 * The TDQueueManagement class provides the ETP version of support
 * for TDQueue management.
 */

public class TDQueueManagement extends DefaultTransactionService
        implements com.welbenex.etp.transaction.api.TDQueueManagement {
    
    /**
     * Inquire on the TDQueue
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void inquireTdQueue(com.welbenex.etp.transaction.api.TransactionEnvironment env,
            TransactionTags tags, Object[] params) {

        // ensure TDQUEUE paramter present
        int index = tags.indexOf("TDQUEUE");
        // When TDQUEUE is absent, control drops to the final throw, so a missing name and an
        // unknown queue both use code 44 and differ only by message.
        if (index >= 0) {
            // The queue name is trimmed, so trailing blanks from a fixed-width field do not change
            // the lookup.
            String qname = ParameterParser.toString(params[index]).trim();
            // No sysid is passed, so a transient data queue is always resolved locally.
            String quri = env.getBaseSysidName("queue.", null, qname);
            TransactionQueue transactionQueue = env.obtainTransactionQueue(quri);
            // A queue that cannot be obtained fails with code 44 and the trimmed name as the
            // message.
            if (transactionQueue == null) {
                throw new TransactionException(qname,TransactionException.QIDERR,1);
            }

            // fill in parameters - none supported yet
            if ((index = tags.indexOf("ATIFACILITY")) < 0 &&
                (index = tags.indexOf("ATITERMID")) < 0 &&
                (index = tags.indexOf("ATITRANID")) < 0 &&
                (index = tags.indexOf("ATIUSERID")) < 0 &&
                (index = tags.indexOf("BLOCKFORMAT")) < 0 &&
                (index = tags.indexOf("BLOCKSIZE")) < 0 &&
                (index = tags.indexOf("DATABUFFERS")) < 0 &&
                (index = tags.indexOf("DDNAME")) < 0 &&
                (index = tags.indexOf("DISPOSITION")) < 0 &&
                (index = tags.indexOf("DSNAME")) < 0 &&
                (index = tags.indexOf("EMPTYSTATUS")) < 0 &&
                (index = tags.indexOf("ENABLESTATUS")) < 0 &&
                (index = tags.indexOf("ERROROPTION")) < 0 &&
                (index = tags.indexOf("INDIRECTNAME")) < 0 &&
                (index = tags.indexOf("INDOUBT")) < 0 &&
                (index = tags.indexOf("INDOUBTWAIT")) < 0 &&
                (index = tags.indexOf("OTYPE")) < 0 &&
                (index = tags.indexOf("MEMBER")) < 0 &&
                (index = tags.indexOf("NUMITEMS")) < 0 &&
                (index = tags.indexOf("OPENSTATUS")) < 0 &&
                (index = tags.indexOf("PRINTCONTROL")) < 0 &&
                (index = tags.indexOf("RECORDFORMAT")) < 0 &&
                (index = tags.indexOf("RECORDLENGTH")) < 0 &&
                (index = tags.indexOf("RECOVSTATUS")) < 0 &&
                (index = tags.indexOf("REMOTENAME")) < 0 &&
                (index = tags.indexOf("REMOTESYSTEM")) < 0 &&
                (index = tags.indexOf("REWIND")) < 0 &&
                (index = tags.indexOf("SYSOUTCLASS")) < 0 &&
                (index = tags.indexOf("TRIGGERLEVEL")) < 0 &&
                (index = tags.indexOf("TYPE")) < 0) return;
            // Every listed attribute tag is unsupported: if any is present the call fails with
            // code 21 naming the first one found in list order; if none is present the call only
            // confirms that the queue exists.
            throw new TransactionException("INQUIRE TDQUEUE '" + tags.getTag(index) + "' not impl",TransactionException.ILLOGIC,1);
        }
        throw new TransactionException("INQUIRE TDQUEUE data-value not specified",TransactionException.QIDERR,1);
    }

    /**
     * Set the TDQueue
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void setTdQueue(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags,
            Object[] params) {
        // Every SET call here fails with code 21.
        throw new TransactionException("SET TDQNAME not impl",TransactionException.ILLOGIC,1);
    }

    /**
     * Discard the TDQueue
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void discardTdQueue(com.welbenex.etp.transaction.api.TransactionEnvironment env,
            TransactionTags tags, Object[] params) {
        // Every DISCARD call here fails with code 21.
        throw new TransactionException("DISCARD TDQNAME not impl",TransactionException.ILLOGIC,1);
    }
}
