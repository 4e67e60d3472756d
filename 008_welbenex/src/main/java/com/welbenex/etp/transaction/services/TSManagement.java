/*
 * Handles temporary-storage queue inquiry and control commands by reading named options from the
 * tags and their values from the parallel retrieve array. Only INQUIRE TSQUEUE and INQUIRE TSQNAME
 * check anything before failing. The first resolves and checks the queue, and both then fail with
 * code 21 for any recognised inquiry option or return quietly when none is given. Every other
 * command throws a TransactionException with code 21 straight away.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

public class TSManagement extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TSManagement {
    @Override
    public void inquireTsQueue(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] retrieve) {
        int index;
        // A negative index means the option is absent; otherwise the same index selects that
        // option's value in retrieve.
        index = tags.indexOf("TSQUEUE");
        if (index >= 0) {
            String qName;
            String sysid;

            qName = ParameterParser.toString(retrieve[index]).trim();

            sysid = null;
            // A SYSID option that resolves to no system fails with code 53 before any queue
            // lookup.
            if (tags.indexOf("SYSID") >= 0) {
                sysid = env.getSysId(sysid);
                if (sysid == null)
                    throw new TransactionException(53);
            }

            String queue;

            queue = env.getBaseSysidName("queue.", sysid, qName);
            // When no name is configured under the "queue." key, the queue falls back to a
            // generated name; for example, qName "ORDERS" becomes "AUTOGEN_ORDERS".
            if (queue == null) {
                queue = "AUTOGEN_" + qName;
            }
            // Both checks use code 44, and the third argument (1 for not existing, 2 for not
            // obtainable) tells the caller which step failed.
            if (!env.exists(queue)) {
                throw new TransactionException(qName, 44, 1);
            }
            if (env.obtainTransactionQueue(queue) == null) {
                throw new TransactionException(qName, 44, 2);
            }

            // The first option present in this fixed order wins, and index is left at its position
            // for the message below. With no option given, the method returns with nothing written
            // to retrieve.
            if ((index = tags.indexOf("FLENGTH")) >= 0) {
            } else if ((index = tags.indexOf("LASTUSEDINT")) >= 0) {
            } else if ((index = tags.indexOf("LOCATION")) >= 0) {
            } else if ((index = tags.indexOf("MAXITEMLEN")) >= 0) {
            } else if ((index = tags.indexOf("MINITEMLEN")) >= 0) {
            } else if ((index = tags.indexOf("NUMITEMS")) >= 0) {
            } else if ((index = tags.indexOf("POOLNAME")) >= 0) {
            } else if ((index = tags.indexOf("RECOVSTATUS")) >= 0) {
            } else if ((index = tags.indexOf("SYSID")) >= 0) {
            } else if ((index = tags.indexOf("TRANSID")) >= 0) {
            } else
                return;

            throw new TransactionException("INQUIRE TSQUEUE '" + tags.getTag(index) + "' not impl", 21, 1);
        }
        // Reached only when TSQUEUE is absent, since the block above always returns or throws.
        throw new TransactionException("INQUIRE TSQUEUE data-value not specified",44,1);
    }

    @Override
    public void setTsQueue(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] retrieve) {
        throw new TransactionException("SET TSQUEUE not impl",21,1);
    }

    @Override
    public void inquireTsQName(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] retrieve) {
        int index;
        // Uses the same option chain as inquireTsQueue but looks up no queue.
        if (tags.indexOf("TSQNAME") < 0)
            throw new TransactionException("INQUIRE TSQNAME data-value not specified", 44, 1);

        if ((index = tags.indexOf("FLENGTH")) >= 0) {
        } else if ((index = tags.indexOf("LASTUSEDINT")) >= 0) {
        } else if ((index = tags.indexOf("LOCATION")) >= 0) {
        } else if ((index = tags.indexOf("MAXITEMLEN")) >= 0) {
        } else if ((index = tags.indexOf("MINITEMLEN")) >= 0) {
        } else if ((index = tags.indexOf("NUMITEMS")) >= 0) {
        } else if ((index = tags.indexOf("POOLNAME")) >= 0) {
        } else if ((index = tags.indexOf("RECOVSTATUS")) >= 0) {
        } else if ((index = tags.indexOf("SYSID")) >= 0) {
        } else if ((index = tags.indexOf("TRANSID")) >= 0) {
        } else
            return;

        throw new TransactionException("INQUIRE TSQNAME '" + tags.getTag(index) + "' not impl", 21, 1);
    }

    @Override
    public void setTSQName(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] retrieve) {
        throw new TransactionException("SET TSQNAME not impl",21,1);
    }

    @Override
    public void inquireTsPool(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] retrieve) {
        throw new TransactionException("INQUIRE TSPOOL not impl",21,1);
    }

    @Override
    public void inquireTsModel(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] retrieve) {
        throw new TransactionException("INQUIRE TSMODEL not impl",21,1);
    }

    @Override
    public void discardTsModel(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] retrieve) {
        throw new TransactionException("DISCARD TSMODEL not impl",21,1);
    }
}
