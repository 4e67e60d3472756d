/*
 * Translates journal commands, given as a tag list with a parallel parameter array, into calls on
 * a journal protocol handler. Each public entry point finds an option's position with tags.indexOf
 * and reads the value at that same index in params, converting it through ParameterParser.
 * Numbered journals are turned into names by journalName, and journal and waitJournal forward to
 * their numbered variants. Every path ends in the protected waitJournal or writeJournal helper,
 * which looks up a handler from the environment and raises response code 43 when the lookup fails
 * or finds nothing. Writes return a request id, which is stored back into the caller's REQID
 * parameter.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.journal.JournalProtocol;

/**
 * JOURNAL service.  Implements all <b>EXEC CICS</b> journal commands.
 */
public class Journal extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Journal {

    /* (non-Javadoc)
     * @see com.welbenex.etp.transaction.api.Journal#journal(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
     */
    @Override
    public void journal(TransactionEnvironment env, TransactionTags tags, Object[] params) {
    	// Process alias of JOURNAL(JOURNALNUM)
       	writeJournalNum(env, tags, params);
    }
    
    /* (non-Javadoc)
     * @see com.welbenex.etp.transaction.api.Journal#waitJournal(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
     */
    @Override
    public void waitJournal(TransactionEnvironment env, TransactionTags tags, Object[] params) {
    	// Process alias of WAITJOURNAL(WAITJOURNALNUM)
    	waitJournalNum(env, tags, params);
    }

    /* (non-Javadoc)
     * @see com.welbenex.etp.transaction.api.Journal#waitJournalName(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
     */
    @Override
    public void waitJournalName(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        // When a tag is absent, jname stays null and reqid stays 0, and these defaults go straight
        // to the wait helper.
        String jname = null;
        int reqid = 0;
        
        // Parse parameters
        int idx = tags.indexOf("JOURNALNAME");
        if (idx >= 0) {
        	// Tags and params are parallel, so a tag's position in tags is also the slot of its
        	// value in params.
        	jname = ParameterParser.toString(params[idx]);
        }
        idx = tags.indexOf("REQID");
        if (idx >= 0) {
        	reqid = ParameterParser.toInt(params[idx]);
        }
    	
        // Execute command
    	waitJournal(env, jname, reqid);
    }

    /* (non-Javadoc)
     * @see com.welbenex.etp.transaction.api.Journal#waitJournalNum(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
     */
    @Override
    public void waitJournalNum(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        String jname = null;
        int reqid = 0;
        
        // Parse parameters
        int idx = tags.indexOf("JOURNALNUM");
        // JFILEID is read only when the JOURNALNUM tag is present but its value is null. If
        // JOURNALNUM is absent, jname stays null.
        if (idx >= 0) {
        	if (params[idx] != null) {
        		// Worked example: a value of 3 gives "DFHJ03", while a value of 150 gives null.
        		jname = journalName(ParameterParser.toInt(params[idx]));
        	}
        	else {
                int fileIdx = tags.indexOf("JFILEID");
                if (fileIdx >= 0) {
                    jname = journalName(ParameterParser.toInt(params[fileIdx]));
                }        		
        	}
        }
        idx = tags.indexOf("REQID");
        if (idx >= 0) {
        	reqid = ParameterParser.toInt(params[idx]);
        }
    	
        // Execute command
    	waitJournal(env, jname, reqid);
    }

    /* (non-Javadoc)
     * @see com.welbenex.etp.transaction.api.Journal#writeJournalName(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
     */
    @Override
    public void writeJournalName(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        String jname = null;
        String jtypeid = null;
        byte[] from = null;
        byte[] prefix = null;

        // Parse parameters
        boolean wait = tags.contains("WAIT");
        boolean nosuspend = tags.contains("NOSUSPEND");
        
        int idx = tags.indexOf("JOURNALNAME");
        if (idx >= 0) {
        	jname = ParameterParser.toString(params[idx]);
        }
        idx = tags.indexOf("JTYPEID");
        if (idx >= 0) {
        	// The value is trimmed so that trailing blanks in a fixed-width field do not become
        	// part of the type id.
        	jtypeid = ParameterParser.toString(params[idx]).trim();
        }
        idx = tags.indexOf("FROM");
        if (idx >= 0) {
        	from = ParameterParser.toByteArray(params[idx]);
        	if (from != null) {
        		// FLENGTH takes precedence over LENGTH. If neither tag is present, the FROM data
        		// passes at its own size.
        		int ff = tags.indexOf("FLENGTH");
        		if (ff < 0) {
        			ff = tags.indexOf("LENGTH");
        		}
        		if (ff >= 0) {
        			int len = ParameterParser.toInt(params[ff]);
        			// The data is resized to the requested length. For example, a 10-byte buffer
        			// with length 4 keeps its first 4 bytes. With length 12, it becomes 12 bytes
        			// whose last two are zero, because new Java arrays are zero-filled.
        			if (len < from.length) {
        				byte[] newfrom = new byte[len];
        				System.arraycopy(from, 0, newfrom, 0, len);
        				from = newfrom;
        			}
        			else if (len > from.length) {
        				byte[] newfrom = new byte[len];
        				System.arraycopy(from, 0, newfrom, 0, from.length);
        				from = newfrom;
        			}
        		}
        	}
        }
        idx = tags.indexOf("PREFIX");
        if (idx >= 0) {
        	prefix = ParameterParser.toByteArray(params[idx]);
        	// PFXLEN is applied only when FROM data was parsed. Otherwise the prefix passes at
        	// whatever length toByteArray returned.
        	if (from != null) {
        		int ff = tags.indexOf("PFXLEN");
        		if (ff >= 0) {
        			int len = ParameterParser.toInt(params[ff]);
        			if (len < prefix.length) {
        				byte[] newpfx = new byte[len];
        				System.arraycopy(prefix, 0, newpfx, 0, len);
        				prefix = newpfx;
        			}
        			else if (len > prefix.length) {
        				byte[] newpfx = new byte[len];
        				System.arraycopy(prefix, 0, newpfx, 0, prefix.length);
        				prefix = newpfx;
        			}
        		}
        	}
        }
        else {
        	// With no PREFIX tag, a fixed three-byte prefix is supplied, so the write helper gets
        	// a non-null prefix on this path.
        	prefix = new byte[] { 'E', 'T', 'P' };
        }
    	
        // Execute command
        int reqid = writeJournal(env, jname, jtypeid, from, prefix, wait, nosuspend);
        
        // REQID is an output here: the id returned by the write is stored into the caller's
        // parameter object, which must be an IDatatype or the cast fails.
        idx = tags.indexOf("REQID");
        if (idx >= 0) {
        	((IDatatype)params[idx]).fromInt(reqid);
        }
    }

    /* (non-Javadoc)
     * @see com.welbenex.etp.transaction.api.Journal#writeJournalNum(com.welbenex.etp.transaction.api.TransactionEnvironment, com.welbenex.etp.transaction.api.TransactionTags, java.lang.Object[])
     */
    @Override
    public void writeJournalNum(TransactionEnvironment env, TransactionTags tags, Object[] params) {
        String jname = null;
        String jtypeid = null;
        byte[] from = null;
        byte[] prefix = null;

        // Parse parameters
        boolean wait = tags.contains("WAIT");
        boolean nosuspend = tags.contains("NOSUSPEND");
        
        // This uses the same JOURNALNUM-then-JFILEID fallback as waitJournalNum, and journalName
        // maps the number to a name.
        int idx = tags.indexOf("JOURNALNUM");
        if (idx >= 0) {
        	if (params[idx] != null) {
        		jname = journalName(ParameterParser.toInt(params[idx]));
        	}
        	else {
                int fileIdx = tags.indexOf("JFILEID");
                if (fileIdx >= 0) {
                    jname = journalName(ParameterParser.toInt(params[fileIdx]));
                }        		
        	}
        }
        idx = tags.indexOf("JTYPEID");
        if (idx >= 0) {
        	jtypeid = ParameterParser.toString(params[idx]).trim();
        }
        // FROM and PREFIX are sized exactly as in writeJournalName: FLENGTH before LENGTH, and
        // PFXLEN only when FROM was parsed.
        idx = tags.indexOf("FROM");
        if (idx >= 0) {
        	from = ParameterParser.toByteArray(params[idx]);
        	if (from != null) {
        		int ff = tags.indexOf("FLENGTH");
        		if (ff < 0) {
        			ff = tags.indexOf("LENGTH");
        		}
        		if (ff >= 0) {
        			int len = ParameterParser.toInt(params[ff]);
        			if (len < from.length) {
        				byte[] newfrom = new byte[len];
        				System.arraycopy(from, 0, newfrom, 0, len);
        				from = newfrom;
        			}
        			else if (len > from.length) {
        				byte[] newfrom = new byte[len];
        				System.arraycopy(from, 0, newfrom, 0, from.length);
        				from = newfrom;
        			}
        		}
        	}
        }
        idx = tags.indexOf("PREFIX");
        if (idx >= 0) {
        	prefix = ParameterParser.toByteArray(params[idx]);
        	if (from != null) {
        		int ff = tags.indexOf("PFXLEN");
        		if (ff >= 0) {
        			int len = ParameterParser.toInt(params[ff]);
        			if (len < prefix.length) {
        				byte[] newpfx = new byte[len];
        				System.arraycopy(prefix, 0, newpfx, 0, len);
        				prefix = newpfx;
        			}
        			else if (len > prefix.length) {
        				byte[] newpfx = new byte[len];
        				System.arraycopy(prefix, 0, newpfx, 0, prefix.length);
        				prefix = newpfx;
        			}
        		}
        	}
        }
    	
        // Execute command
        int reqid = writeJournal(env, jname, jtypeid, from, prefix, wait, nosuspend);
        
        // The request id from writeJournal is written back the same way as in writeJournalName.
        idx = tags.indexOf("REQID");
        if (idx >= 0) {
        	((IDatatype)params[idx]).fromInt(reqid);
        }
    }

    // Returns alias string for integer journal name.
    private String journalName(int i) {
        // Single digits are zero-padded to two places, so 7 becomes "DFHJ07". Numbers 10 to 99 are
        // appended as is, so 42 becomes "DFHJ42". Any other number, including a negative one,
        // yields null.
        if (i >=0 && i <= 9) {
        	return "DFHJ0" + i;
        }
        if (i >= 10 && i <= 99) {
        	return "DFHJ" + i;
        }
        return null;
    }
    
    // Waits on a request of the named journal; unknown journals raise response code 43.
    protected void waitJournal(TransactionEnvironment env, String name, int reqid) {
        JournalProtocol jnl = null;

        // Get a wrapped handler for the requested journal
        try {
        	// The handler is looked up under the protocol "journal" and the given name. A handler
        	// that is not a JournalProtocol throws ClassCastException here, which is then wrapped
        	// with code 43.
        	jnl = (JournalProtocol)env.getProtocolHandler("journal", name);
        }
        catch (Exception e) {
            throw new TransactionException(e, 43);
        }
        // A null result is also reported as code 43, so callers see a single code for any journal
        // that cannot be resolved.
        if (jnl == null) {
            throw new TransactionException(43);
        }
        
        // reqid is passed through unchanged, so it is 0 when the command had no REQID.
        jnl.waitJournal(env, reqid);
    }

    // Writes a record to the named journal and returns its request id; unknown journals raise response code 43.
    protected int writeJournal(TransactionEnvironment env, String name, String type, byte[] from, byte[] prefix, boolean wait, boolean nosuspend) {
        JournalProtocol jnl = null;

        // Get a wrapped handler for the requested journal
        try {
        	// Any Throwable from the lookup or the cast is wrapped with response code 43 and the
        	// original as its cause.
        	jnl = (JournalProtocol)env.getProtocolHandler("journal", name);
        }
        catch (Throwable t) {
            throw new TransactionException(t, 43);
        }
        if (jnl == null) {
            // As in waitJournal, a missing handler is reported with the same code 43 as a failed
            // lookup.
            throw new TransactionException(43);
        }
        
        // The handler's return value becomes the request id that the public write methods store
        // into REQID.
        return jnl.writeJournal(env, type, from, prefix, wait, nosuspend);
    }
}
