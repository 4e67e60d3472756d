package com.welbenex.etp.transaction.link;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.TaskInfo;
import com.welbenex.etp.transaction.exception.NotAuthorizedException;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.security.SecurityJAAS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.transaction.UserTransaction;

/**
 * Create and manages the program linkers used in commarea/system
 * program linkage.  Each instance manages its own related set of 
 * programs.
 * 
 * This is where the application Programs are found via URI and Protocol
 * 
 * @see com.welbenex.etp.transaction.link.Program
 */
public class ProgramManager {

	// Log for issues.
	private static Logger logger = Logger.getLogger("com.welbenex");

	// Undetermined strict setting.
    private static final int STRICT_UNKNOWN = 0;
    
    // Set to strict program ID checking.
    private static final int STRICT_TRUE = 1;
    
    // Set to lenient.
    private static final int STRICT_FALSE = 2;

    //define the strict program setting.
    private int strict = STRICT_UNKNOWN;
    
	// The map of Programs
	private final HashMap<String, Program> map = new HashMap<String, Program>();

	// The Class loader.
	private final ClassLoader classLoader = ProgramManager.class.getClassLoader();
		
	/**
	 * Reads the deploy properties for this manager.
	 */
	public ProgramManager() {
      // Deploy properties are applied to this instance when it is constructed, before any program
      // is looked up.
      RuntimeEnvironment.readDeployProperties(this);
	}
	/**
	 * Remove all saved Program references.
	 */
	public void reset() {
		// Only the cached references are dropped; no managed Program is ended or rolled back here.
		map.clear();
	}
	
	/**
	 * Remove Programs
	 * 
	 * @param programName
	 *            the name
	 */
	public void remove(final String programName) {
		// The key must match the map key as stored. Names are lowercased on entry and remote
		// programs are keyed "sysid.name", so a bare remove will not reach those entries.
		map.remove(programName);
	}
	
	/**
	 * Picks the linker class from the URI scheme, or from the SYSID when there is no scheme or the
	 * scheme is "remote". Returns null only for a null URI.
	 */
	private Program getProgram(final String uri, final String sysid, final boolean local) {
		if (LogSetup.IS_LOGGING) {
			logger.finer("parms: uri,sysid,isLocal. uri=" + uri + ". sysid=" + sysid + ". local=" + local);
		}
		
		if (uri == null) {
			return null;
		}
		
		Program program = null;
		
		// Separate the protocol from the remainder of the URI.
		String protocole = null;
		
		int index = uri.indexOf(':');
		// A colon must be at index 2 or later to count as a protocol, so one-letter prefixes such
		// as "c:..." are not read as one. For "local:EJB", the protocol is "LOCAL".
		if (index >= 2) {
			// The protocole is defined by '<protocole>:'
			protocole = uri.substring(0, index).toUpperCase();
		}
		
		// Without a protocole, or for "remote", the linker is chosen below from the SYSID.
		if (protocole != null && !protocole.equals("REMOTE")) {
    		// Construct the class name from the protocol to be linked.  
    		Class<?> protocoleClass = null;
    		try {
    			// The linker class name is formed from the uppercased scheme: "local:" maps to
    			// ProgramLOCAL and "http:" to ProgramHTTP. An unknown scheme fails with a
    			// ClassNotFoundException.
    			protocoleClass = Class.forName("com.welbenex.etp.transaction.link.Program" + protocole, false, classLoader);
    			
    			// Instantiate (create) the linker for the existing URI link protocole to the new program.
    			try {
    				program = (Program)protocoleClass.newInstance();
    			} catch (InstantiationException e) {
    				throw new TransactionException(e, "Instantiating program protocol linker", TransactionException.PGMIDERR, 3);
    			} catch (IllegalAccessException e) {
    				throw new TransactionException(e, "Accessing program protocol linker", TransactionException.PGMIDERR, 3);
    			}
    		} catch (ClassNotFoundException e) {
    			throw new TransactionException(e, "Finding class for program protocol linker", TransactionException.PGMIDERR, 3);
    		}			
		}
		
		// Reached when there is no protocol or the protocol is "remote". A blank SYSID, or the
		// local flag, selects ProgramDEFAULT; otherwise the trimmed SYSID goes to ProgramREMOTE.
		if (program == null) {
    		// No protocole specified -- default to "remote" for a separate system 
    		// specified.
    		if (sysid == null || sysid.length() <= 0 || local) {
    			// ... or default to local.
    			program = new ProgramDEFAULT();
    		} else {
    			program = new ProgramREMOTE(sysid.trim());
    		}			
		}
		
		return program;
		
	}
	
	/**
	 * @see com.welbenex.etp.transaction.link.ProgramManager#getProgram(String, String, String, TransactionEnvironment)
	 */
	public Program getProgram(final String transId, final String programName, final TransactionEnvironment environment) {
		if (LogSetup.IS_LOGGING) {
			logger.finer("parms: transId,programName,env. transId=" + transId + ". programName=" + programName + ".");
		}

		// Passing a null sysid makes the four-argument overload look up "program.<name>.sysid".
		return getProgram(transId, programName, null, environment);
	}
	
	/**
	 * Returns the Program for the name, creating and initializing it on first use.
	 * @param programNameInput the program name
	 */
	public Program getProgram(final String transId, final String programNameInput,
			final String sysidInput, final TransactionEnvironment env) {
		if (LogSetup.IS_LOGGING) {
			logger.finer("parms: transId,programName,sysid,env. transId=" + transId + ". programName=" + programNameInput + ". sysid=" + sysidInput + ".");
		}

		// Fails early on a null name; the message then reads 'null'.
		if (programNameInput == null) {
			throw new TransactionException("Could not find program '" + programNameInput + "'.", TransactionException.PGMIDERR, 1);
		}
		
		// Normalize the programName and the SYSID.
        final String programName = programNameInput.trim().toLowerCase();
        String sysid = sysidInput;

        // An explicit SYSID argument overrides the "program.<name>.sysid" parameter.
        if (sysid == null) {
    		sysid = env.getParameter("program." + programName + ".sysid");
		}
		if (LogSetup.IS_LOGGING) {
			logger.finer("sysid=env.getParameter('program." + programName + ".sysid) = " + sysid);
		}
		
        // Get the System Id (SYSID) for the current transaction environment.
        String currentSystemId = null;
        BridgeFacility facility = env.getPrincipalFacility();
        
        if (facility != null) {
        	TaskInfo taskInfo = facility.getCurrentTaskInformation();
        	
        	if (taskInfo != null) {
        		// Get the current system ID.
        		currentSystemId = taskInfo.getSystemId();
        		if (currentSystemId != null) {
        			currentSystemId = currentSystemId.trim().toLowerCase();
        		}

        		final String userId = taskInfo.getUserId();
        		// Authorization is skipped entirely when no OurRAC is installed or when there is
        		// no task information.
        		if (SecurityJAAS.OurRAC != null && !SecurityJAAS.OurRAC.Authorize(userId, null, 4, programName, "execute")) {
        			// The user is not allowed to execute this program.
        			throw new TransactionException("User '" + userId + "' not authorized to access program '" + programName + "'.", TransactionException.NOTAUTH, 101);
        		}
        	}
        }
        
        // Normalize the SYSID.
		if (sysid != null) {
			sysid = sysid.trim().toLowerCase();			
		}
		
		String fullName;
        boolean local = false;
        // A null sysid, or one equal to the current system, both count as local. Only a foreign
        // SYSID produces a qualified key, for example "sysb.pay01".
        if (sysid == null) {
        	// The sysid is unspecified and therefore this is the local sysid.
			fullName = programName;
			sysid = currentSystemId;
			local = true;			
		} else {
			if (sysid.equals(currentSystemId)) {
				// The name is specified but this is really for this system.
				fullName = programName;
				local = true;
			} else {
				// This program must exist on a remote system.  Build the generated name.
				fullName = sysid + '.' + programName;				
			}
		}

		Program program = null;
		
		// Get the transaction Id from the environment if not specified.
		String transaction = transId;
		// The transaction id is taken from the argument, then the environment, then
		// "program.<fullName>.transid", and for local programs also from "program.<name>.transid".
		if (transaction == null) {
			// Get the transaction Id associated with the current transaction.
			transaction = env.getTransactionId();
			
			if (transaction == null) {
				// Use the program's transid parameter; for a local program also the one without SYSID.
				transaction = env.getParameter("program." + fullName + ".transid");
				if (transaction == null) {
					if (local) {
						transaction = env.getParameter("program." + programName + ".transid");
					}
				}
			}
		}
		
		// Reuse a program already created under this name.
		program = map.get(fullName);		
		// A cached Program is returned before the URI lookup, strict check, initialize and dump
		// settings, so parameter changes after first use are ignored until reset or remove.
		if (program != null) {
			return program;
		} 

		// Find the "program.*" URI, either with the SYSID prefix or, for a local program, without it.
        String uri = env.getParameter("program." + fullName);
        // A local program may also be configured without the SYSID prefix.
        if (uri == null && local) {
        	uri = env.getParameter("program." + programName);
        }
        
        // The strict setting is resolved once per manager from "condition.pgmiderr" and then
        // cached. Empty, or a value starting with F, L, N or 0 in either case, means lenient;
        // anything else is strict.
        if (uri == null) {
    		if (strict == STRICT_UNKNOWN) {
    			final String isStrict = env.getParameter("condition.pgmiderr");
    			if (isStrict == null || isStrict.length() <= 0) {
    				strict = STRICT_FALSE;
    			} else {
    				switch (isStrict.charAt(0)) {
    				case 'F':
    				case 'L':
    				case 'f':
    				case 'l':
    				case 'n':
    				case 'N':
    				case '0':
    					strict = STRICT_FALSE;
    					break;
    				default:
    					strict = STRICT_TRUE;
    				}
    			}
    		}
    		
    		// In lenient mode the program name itself becomes the URI, with '-' turned into '_',
    		// so "pay-01" loads class "pay_01". In strict mode uri stays null, getProgram returns
    		// null, and the lookup fails.
    		if (strict == STRICT_FALSE) {
        		uri = programName;
        		if (uri != null) {
        			uri = uri.replace('-', '_');        			
        		}     			
    		}
        }
        
        // When the local flag is set, ProgramDEFAULT is used even if a SYSID is present.
        program = getProgram(uri, sysid, local);
		
		if (program == null) {
			throw new TransactionException("Could not find program '" + programName + "'" + ", URI='" + uri + "', SYSID='" + sysid + "'.", TransactionException.PGMIDERR, 1);						
		}

		// Place into the map based on the fully-qualified name.
		map.put(fullName, program);

		// Place into the map based on the program name where the program is local not remote.
		if (local) {
			// Local programs are cached under both keys. This is identical to fullName here, so it
			// is effectively a single entry.
			map.put(programName, program);
		}

		// The program is cached before initialize, so if initialize throws, a half-initialized
		// program stays in the map.
		program.initialize(transaction, programName, uri, env);

		// interogate the parameter setting
        String dumpParam = env.getParameter("program." + programName + ".dump");

		// Only a leading F, N or 0 (any case) turns dumping off. Other values leave the Program's
		// default in place.
		if (dumpParam != null) {
			dumpParam = dumpParam.trim();
			if (dumpParam.length() > 0) {
				switch (dumpParam.charAt(0)) {
				case 'F':
				case 'N':
				case 'f':
				case 'n':
				case '0':
					program.setDump(false);
					break;
				}
			}
		}
		return program;
	}
	

	/**
	 * @see com.welbenex.etp.transaction.link.ProgramManager#getProgram(String,String,TransactionEnvironment)
	 */
	public Program getProgram(final String tid, final String programName, final Environment environment,
			                                             final BridgeFacility facility, final Context initialContext,
			                                             final UserTransaction userTransaction) {
		if (LogSetup.IS_LOGGING) {
			logger.finer("parms: trans Id,programName,env,facility,initialContext,UserTransaction. transactionId=" + tid + ". programName=" + programName + ".");
		}
		
		if (programName == null) {
			throw new TransactionException("Could not find program '" + programName + "'.", TransactionException.PGMIDERR, 1);
		}
		
		String transactionId = tid;
        String pgmName = programName.toLowerCase().trim();
        
		Program program = map.get(pgmName);
		// A cached program is cleansed and given this call's transaction id instead of being
		// reinitialized.
		if (program != null) {
			final String userId = facility.getCurrentTaskInformation().getUserId();
			if (SecurityJAAS.OurRAC != null && !SecurityJAAS.OurRAC.Authorize(userId, null, 4, pgmName, "execute")) {
				throw new TransactionException("User '" + userId + "' not authorized to access program '" + pgmName + "'.", TransactionException.NOTAUTH, 101);
			}
			program.cleanse();
			program.getTransactionEnvironment().setTransactionId(transactionId);
		} else {
            final String uri = (String)environment.get("program." + pgmName);
            final String sysid = (String)environment.get("program." + pgmName + ".sysid");
            // A null SYSID means local. Unlike the other overload, there is no strict fallback: a
            // missing URI fails immediately.
            program = getProgram(uri, sysid, (sysid == null));
            
			if (program == null) {
				throw new TransactionException("Could not find program '" + pgmName + "'.", TransactionException.PGMIDERR, 1);
			}
			
			// This requires a non-null facility with task information, unlike the
			// TransactionEnvironment overload.
			final String userId = facility.getCurrentTaskInformation().getUserId();
			if (SecurityJAAS.OurRAC != null && !SecurityJAAS.OurRAC.Authorize(userId, null, 4, pgmName, "execute")) {
				throw new TransactionException("User '" + userId + "' not authorized to access program '" + pgmName + "'.", TransactionException.NOTAUTH, 101);
			}

            final String transidParam = (String)environment.get("program." + pgmName + ".transid");
			if (transidParam != null) {
				transactionId = transidParam;
				// Use the program configured for that transaction, when there is one.
				final String trannameParam = (String)environment.get("transaction." + transactionId);
				// When "transaction.<id>" is configured, its value replaces the name used as the
				// map key and for initialize, so the entry may be cached under a different name
				// than the one looked up.
				if (trannameParam != null) {
					pgmName = trannameParam;
				}
			}
			
			map.put(pgmName, program);

            final String initParam = (String)environment.get("program." + pgmName + ".initparam");
			program.initialize(transactionId, pgmName, uri, environment, facility, initialContext, userTransaction, initParam);
            
            final String dumpParam = (String)environment.get("program." + pgmName + ".dump");
			if (dumpParam != null) {
				String trimmedDumpParam = dumpParam.trim();
				if (trimmedDumpParam.length() > 0) {
					switch (trimmedDumpParam.charAt(0)) {
					case 'F':
					case 'N':
					case 'f':
					case 'n':
					case '0':
						program.setDump(false);
						break;
					}
				}
			}
		}
		
		return program;
	}

	public Program getTransaction(final String transid, final TransactionEnvironment environment) {
		if (transid == null) {
			// The transaction must map to a program through "transaction.<id>", where the id is
			// lowercased and trimmed. Access is checked with resource type 3, while programs use
			// 4.
			throw new TransactionException("Could not find transaction'" + transid + "'.", TransactionException.PGMIDERR, 1);
		}
		
		final String transactionId = transid.toLowerCase().trim();
		
		final String programName = environment.getParameter("transaction." + transactionId);
		
		if (programName == null) {
			throw new TransactionException("Could not find transaction '" + transactionId + "'.", TransactionException.PGMIDERR, 1);
		}

		BridgeFacility facility = environment.getPrincipalFacility();
        if (facility != null) {
        	TaskInfo taskInfo = facility.getCurrentTaskInformation();
        	
        	if (taskInfo != null) {
        		final String userId = taskInfo.getUserId();
        		if (SecurityJAAS.OurRAC != null && !SecurityJAAS.OurRAC.Authorize(userId, null, 3, transactionId, "execute")) {
        			// The user is not allowed to execute this transaction.
        			throw new NotAuthorizedException("User '" + userId + "' not authorized to access transaction '" + transactionId + "'.", 101,
        					userId, facility.getCurrentTaskInformation().getApplId(), facility.getCurrentTaskInformation().getTerminalId(), transactionId, environment.getCurrentProgramName());
        		}
        	}
        }
		
		// The program check in getProgram runs as well, so both the transaction and the program
		// must be authorized.
		return getProgram(transactionId, programName, environment);
	}

	public Program getTransaction(final String transid, final String sysId, final TransactionEnvironment environment) {
		if (transid == null) {
			throw new TransactionException("Could not find transaction'" + transid + "'.", TransactionException.PGMIDERR, 1);
		}
		
		final String transactionId = transid.toLowerCase().trim();
		
		final String programName = environment.getParameter("transaction." + transactionId);
		
		if (programName == null) {
			throw new TransactionException("Could not find transaction '" + transactionId + "'.", TransactionException.PGMIDERR, 1);
		}

		BridgeFacility facility = environment.getPrincipalFacility();
        if (facility != null) {
        	TaskInfo taskInfo = facility.getCurrentTaskInformation();
        	
        	if (taskInfo != null) {
        		final String userId = taskInfo.getUserId();
        		if (SecurityJAAS.OurRAC != null && !SecurityJAAS.OurRAC.Authorize(userId, null, 3, transactionId, "execute")) {
        			// The user is not allowed to execute this transaction.
        			throw new NotAuthorizedException("User '" + userId + "' not authorized to access transaction '" + transactionId + "'.", 101,
        					userId, facility.getCurrentTaskInformation().getApplId(), facility.getCurrentTaskInformation().getTerminalId(), transactionId, environment.getCurrentProgramName());
        		}
        	}
        }
		
		// Same as the two-argument form, but with an explicit SYSID that overrides
		// "program.<name>.sysid".
		return getProgram(transactionId, programName, sysId, environment);
	}

	public Program getTransaction(final String tranId, final Environment environment,
			final BridgeFacility facility, final Context initialContext, final UserTransaction userTransaction) {
		if (tranId == null) {
			throw new TransactionException("Could not find transaction'" + tranId + "'.", TransactionException.PGMIDERR, 1);
		}
		
		final String transactionId = tranId.toLowerCase().trim();
		
		final String programName = (String)environment.get("transaction." + transactionId);
		
		if (programName == null) {
			throw new TransactionException("Could not find transaction '" + transactionId + "'.", TransactionException.PGMIDERR, 1);
		}
		
		// This requires a non-null facility and task information; a denial raises
		// TransactionException rather than NotAuthorizedException.
		final String userId = facility.getCurrentTaskInformation().getUserId();
		if (SecurityJAAS.OurRAC != null && !SecurityJAAS.OurRAC.Authorize(userId, null, 3, transactionId, "execute")) {
			throw new TransactionException("User '" + userId + "' not authorized to access transaction '" + transactionId + "'.", TransactionException.NOTAUTH, 101);
		}
		
		return getProgram(transactionId, programName, environment, facility, initialContext, userTransaction);
	}

    /**
     * Call the prepare method of all Program instances.
     */
    public void prepare() {
        // Iterate through the list of programs and prepare the managed programs.
		final Iterator<?> iterator = map.values().iterator();
		// Programs cached under two keys appear twice in values(), so each lifecycle call below
		// can reach the same instance twice.
		while (iterator.hasNext()) {
			final Object value = iterator.next();
			final Program program = (Program)value;
			
			// Unmanaged programs are left out of every lifecycle call below.
			if (program.isManaged()) {
				 program.prepare();
			}
		}    	
    }
    
    /**
     * Call the abort method of all Program instances.
     */
    public void abort() {
        // Iterate through the list of programs and abort the managed programs.
		final Iterator<?> iterator = map.values().iterator();
		while (iterator.hasNext()) {
			final Object value = iterator.next();
			final Program program = (Program)value;
			
			if (program.isManaged()) {
				 program.abort();
			}
		}    	
    }
    
    /**
     * Call the commit method of all Program instances.
     */
    public void commit() {
        // Iterate through the list of programs and commit the managed programs.
		final Iterator<?> iterator = map.values().iterator();
		while (iterator.hasNext()) {
			final Object value = iterator.next();
			final Program program = (Program)value;
			
			if (program.isManaged()) {
				 program.commit();
			}
		}    	
    }
    
    /**
     * Call the rollback method of all Program instances.
     */
    public void rollback() {
        // Iterate through the list of programs and roll back the managed programs.
		final Iterator<?> iterator = map.values().iterator();
		while (iterator.hasNext()) {
			final Object value = iterator.next();
			final Program program = (Program)value;
			if (program.isManaged()) {
				 program.rollback();
			}
		}    	
    }
    
    /**
     * Call the end method of all Program instances.
     */
    public void end() {
        // Iterate through the list of programs and end the managed programs.
		final Iterator<?> iterator = map.values().iterator();
		while (iterator.hasNext()) {
			final Object value = iterator.next();
			final Program program = (Program)value;
			if (program.isManaged()) {
				 program.end();
			}
		}    	
    }
    
    /**
     * Call the abend method of all Program instances.
     */
    public void abend() {
        // Iterate through the list of programs and abend the managed programs.
		final Iterator<?> iterator = map.values().iterator();
		while (iterator.hasNext()) {
			final Object value = iterator.next();
			final Program program = (Program)value;
			if (program.isManaged()) {
				 program.abend();
			}
		}    	
    }

	/**
	 * Request all Program instances to dump.
	 * 
	 * @see com.welbenex.etp.transaction.link.Program#dump(TransactionEnvironment)
	 */
	public void dump(final TransactionEnvironment environment) {
        // Iterate through the list of programs and dump each of them.
		final Iterator<?> iterator = map.values().iterator();
		while (iterator.hasNext()) {
			final Object value = iterator.next();
			final Program program = (Program)value;
			// Dump is sent to every cached program, managed or not.
			program.dump(environment);
		} 
	}
	

}
