package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;

/**
 * The TSManagement class provides the ETP version of support
 * for TS management.
 */

public class TSManagement extends DefaultTransactionService
        implements com.welbenex.etp.transaction.api.TSManagement {
    
    /**
     * Inquire on the TSQueue.
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void inquireTsQueue(com.welbenex.etp.transaction.api.TransactionEnvironment env,
            TransactionTags tags, Object[] params) {
        // make sure TSQUEUE parm present
        int index = tags.indexOf("TSQUEUE");
        // Without TSQUEUE, control drops to the final throw with code 44, the same code used for a
        // queue that does not exist.
        if (index >= 0) {
            String qname = ParameterParser.toString(params[index]).trim();
            
            // determine if SYSID specified
            String sysId = null;
            // index is reused here, so after this point it no longer points at TSQUEUE; qname has
            // already been read.
            if ((index = tags.indexOf("SYSID")) >= 0) {
                sysId = env.getSysId(ParameterParser.toString(params[index]).trim());
                // A SYSID that getSysId cannot map fails with code 53 before any queue lookup.
                if (sysId == null) {
                    throw new TransactionException(TransactionException.SYSIDERR);
                }
            }
            
            // obtain queue
            String quri = env.getBaseSysidName("queue.", sysId, qname);
            // When no base name can be built, the lookup falls back to an "AUTOGEN_" prefix; for
            // example, qname "ABC" becomes "AUTOGEN_ABC".
            if (quri == null) quri = "AUTOGEN_" + qname;
            // Existence is checked before obtaining, so a missing queue gives reason 1 and a queue
            // that exists but cannot be obtained gives reason 2, both under code 44.
            if (!env.exists(quri)) {
                throw new TransactionException(qname,TransactionException.QIDERR,1);
            }
            TransactionQueue transactionQueue = env.obtainTransactionQueue(quri);
            if (transactionQueue == null) {
                throw new TransactionException(qname,TransactionException.QIDERR,2);
            }

            // fill in parameters - none supported yet
            if ((index = tags.indexOf("FLENGTH")) < 0 &&
                (index = tags.indexOf("LASTUSEDINT")) < 0 &&
                (index = tags.indexOf("LOCATION")) < 0 &&
                (index = tags.indexOf("MAXITEMLEN")) < 0 &&
                (index = tags.indexOf("MINITEMLEN")) < 0 &&
                (index = tags.indexOf("NUMITEMS")) < 0 &&
                (index = tags.indexOf("POOLNAME")) < 0 &&
                (index = tags.indexOf("RECOVSTATUS")) < 0 &&
                (index = tags.indexOf("SYSID")) < 0 &&
                (index = tags.indexOf("TRANSID")) < 0) return;
            // SYSID appears in this list, so a request that supplies SYSID always reaches this
            // throw once the queue is found, even though SYSID was used above to select the queue.
            throw new TransactionException("INQUIRE TSQUEUE '" + tags.getTag(index) + "' not impl",TransactionException.ILLOGIC,1);
        }
        // The single message covers every case in which TSQUEUE was not supplied.
        throw new TransactionException("INQUIRE TSQUEUE data-value not specified",TransactionException.QIDERR,1);
    }


    /**
     * Set the TSQueue
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void setTsQueue(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags,
            Object[] params) {
        throw new TransactionException("SET TSQUEUE not impl",TransactionException.ILLOGIC,1);
    }

    /**
     * Inquire on the TSQName
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void inquireTsQName(com.welbenex.etp.transaction.api.TransactionEnvironment env,
            TransactionTags tags, Object[] params) {
        // make sure TSQNAME param present
        int index = tags.indexOf("TSQNAME");
        // Only the presence of TSQNAME is checked; its value is never read and no queue lookup is
        // made.
        if (index < 0) {
            throw new TransactionException("INQUIRE TSQNAME data-value not specified",TransactionException.QIDERR,1);
        }
        
        // process what parms may exist - none supported yet
        if ((index = tags.indexOf("FLENGTH")) < 0 &&
            (index = tags.indexOf("LASTUSEDINT")) < 0 &&
            (index = tags.indexOf("LOCATION")) < 0 &&
            (index = tags.indexOf("MAXITEMLEN")) < 0 &&
            (index = tags.indexOf("MINITEMLEN")) < 0 &&
            (index = tags.indexOf("NUMITEMS")) < 0 &&
            (index = tags.indexOf("POOLNAME")) < 0 &&
            (index = tags.indexOf("RECOVSTATUS")) < 0 &&
            (index = tags.indexOf("SYSID")) < 0 &&
            (index = tags.indexOf("TRANSID")) < 0) return;
        // As in the TSQUEUE inquiry, the first listed tag present in list order is the one named
        // in the message, with code 21.
        throw new TransactionException("INQUIRE TSQNAME '" + tags.getTag(index) + "' not impl",TransactionException.ILLOGIC,1);
    }

    /**
     * Set the TSQName
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void setTSQName(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags,
            Object[] params) {
        throw new TransactionException("SET TSQNAME not impl",TransactionException.ILLOGIC,1);
    }

    /**
     * Inquire on the TSPool
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void inquireTsPool(com.welbenex.etp.transaction.api.TransactionEnvironment env,
            TransactionTags tags, Object[] params) {
        throw new TransactionException("INQUIRE TSPOOL not impl",TransactionException.ILLOGIC,1);
    }

    /**
     * Inquire on the TSModel
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void inquireTsModel(com.welbenex.etp.transaction.api.TransactionEnvironment env,
            TransactionTags tags, Object[] params) {
        throw new TransactionException("INQUIRE TSMODEL not impl",TransactionException.ILLOGIC,1);
    }

    /**
     * Discard the TSModel
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void discardTsModel(com.welbenex.etp.transaction.api.TransactionEnvironment env,
            TransactionTags tags, Object[] params) {
        throw new TransactionException("DISCARD TSMODEL not impl",TransactionException.ILLOGIC,1);
    }
}
