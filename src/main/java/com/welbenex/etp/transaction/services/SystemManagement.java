/*
 * Answers INQUIRE SYSTEM requests by writing fixed values into some output parameters and refusing
 * the rest. The tags list and the params array are read in parallel: the position of a tag name in
 * tags is the index of its target object in params. inquireSystem first requires the SYSTEM tag,
 * then writes constant text into the CICSSTATUS and SHUTSTATUS targets if those tags are present.
 * It then throws UNIMPLEMENTED when any listed option it cannot answer was requested. setSystem
 * always throws.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * The SystemManagement class provides the ETP version of support
 * for system management.
 */

public class SystemManagement extends DefaultTransactionService 
        implements com.welbenex.etp.transaction.api.SystemManagement {
    
    /**
     * Inquire on the system
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void inquireSystem(com.welbenex.etp.transaction.api.TransactionEnvironment env,
            TransactionTags tags, Object[] params) {
        // These hold the text written to each target and stay null when the matching tag is
        // absent; the env argument is never read.
        String Status = null;
        String ShutStatus = null;

        // ensure format is correct
        int index = tags.indexOf("SYSTEM");
        // The check runs before any target is written, so a request without SYSTEM leaves every
        // parameter untouched.
        if (index < 0) {
            throw new TransactionException("INQUIRE SYSTEM data-value not specified",TransactionException.ILLOGIC,1);
        }

        // fill in certain parameters
        int StatusIdx = tags.indexOf("CICSSTATUS");
        // The cast needs the object at this index to implement IDatatype, or a ClassCastException
        // escapes instead of a TransactionException.
        if (StatusIdx >= 0) {
            // This is a fixed constant, not a value looked up at run time, so every caller gets
            // the same status text.
            Status = "181";
            ((IDatatype)params[StatusIdx]).fromText(Status);
        }
        int ShutStatusIdx = tags.indexOf("SHUTSTATUS");
        // Written before the unsupported-option check below, so these values are already in place
        // even when that check throws.
        if (ShutStatusIdx >= 0) {
            ShutStatus = "1";
            ((IDatatype)params[ShutStatusIdx]).fromText(ShutStatus);
        }

        // deal with any parameters not processed above
        if ((index = tags.indexOf("APIST")) < 0 &&
            (index = tags.indexOf("ACTOPENTCBS")) < 0 &&
            (index = tags.indexOf("AKP")) < 0 &&
            (index = tags.indexOf("CDSASIZE")) < 0 &&
            (index = tags.indexOf("CICSSYS")) < 0 &&
            (index = tags.indexOf("CICSTSLEVEL")) < 0 &&
            (index = tags.indexOf("CMDPROTECT")) < 0 &&
            (index = tags.indexOf("COLDSTATUS")) < 0 &&
            (index = tags.indexOf("DB2CONN")) < 0 &&
            (index = tags.indexOf("DEBUGTOOL")) < 0 &&
            (index = tags.indexOf("DFLTUSER")) < 0 &&
            (index = tags.indexOf("DSALIMIT")) < 0 &&
            (index = tags.indexOf("DSRTPROGRAM")) < 0 &&
            (index = tags.indexOf("DTRPROGRAM")) < 0 &&
            (index = tags.indexOf("DUMPING")) < 0 &&
            (index = tags.indexOf("ECDSASIZE")) < 0 &&
            (index = tags.indexOf("EDSALIMIT")) < 0 &&
            (index = tags.indexOf("ERDSASIZE")) < 0 &&
            (index = tags.indexOf("ESDSASIZE")) < 0 &&
            (index = tags.indexOf("EUDSASIZE")) < 0 &&
            (index = tags.indexOf("FORCEQR")) < 0 &&
            (index = tags.indexOf("GMMTEXT")) < 0 &&
            (index = tags.indexOf("GMMLENGTH")) < 0 &&
            (index = tags.indexOf("GMMTRANID")) < 0 &&
            (index = tags.indexOf("INITSTATUS")) < 0 &&
            (index = tags.indexOf("JOBNAME")) < 0 &&
            (index = tags.indexOf("LOGDEFER")) < 0 &&
            (index = tags.indexOf("UDSASIZE")) < 0 &&
            (index = tags.indexOf("MAXOPENTCBS")) < 0 &&
            (index = tags.indexOf("MAXTASKS")) < 0 &&
            (index = tags.indexOf("MROBATCH")) < 0 &&
            (index = tags.indexOf("OPREL")) < 0 &&
            (index = tags.indexOf("OPSYS")) < 0 &&
            (index = tags.indexOf("OSLEVEL")) < 0 &&
            (index = tags.indexOf("PROGAUTOCTLG")) < 0 &&
            (index = tags.indexOf("PROGAUTOEXIT")) < 0 &&
            (index = tags.indexOf("PROGAUTOINST")) < 0 &&
            (index = tags.indexOf("PRTYAGING")) < 0 &&
            (index = tags.indexOf("RDSASIZE")) < 0 &&
            (index = tags.indexOf("REENTPROTECT")) < 0 &&
            (index = tags.indexOf("RELEASE")) < 0 &&
            (index = tags.indexOf("RLSSTATUS")) < 0 &&
            (index = tags.indexOf("RUNAWAY")) < 0 &&
            (index = tags.indexOf("SCANDELAY")) < 0 &&
            (index = tags.indexOf("SDSASIZE")) < 0 &&
            (index = tags.indexOf("SDTRAN")) < 0 &&
            (index = tags.indexOf("SECURITYMGR")) < 0 &&
            (index = tags.indexOf("SOSSTATUS")) < 0 &&
            (index = tags.indexOf("STARTUP")) < 0 &&
            (index = tags.indexOf("STARTUPDATE")) < 0 &&
            (index = tags.indexOf("STOREPROTECT")) < 0 &&
            (index = tags.indexOf("TIME")) < 0 &&
            (index = tags.indexOf("TRANISOLATE")) < 0 &&
            (index = tags.indexOf("XRFSTATUS")) < 0)
            return;
        // Because the chain short-circuits, index holds the position of the first listed tag found
        // in list order. For example, with both TIME and APIST requested, the message names APIST.
        // Tags outside this list, other than the three handled above, pass silently.
        throw new TransactionException("INQUIRE SYSTEM '" + tags.getTag(index) + "' not impl",TransactionException.UNIMPLEMENTED,1);
    }

    /**
     * Set the system
     * @param env The transaction environment
     * @param tags The list of tags
     * @param params The list of parameters
     */
    @Override
    public void setSystem(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags,
            Object[] params) {
        // Fails on every call with UNIMPLEMENTED, whatever tags or params are given, and writes
        // nothing into params.
        throw new TransactionException("SET SYSTEM not impl",TransactionException.UNIMPLEMENTED,1);
    }
}
