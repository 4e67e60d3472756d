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
 * Helper class that finds and caches transactions and programs.
 */
public class ProgramManager
{
	/**
	 * The logger is named for the whole package tree rather than this class, so its level follows
	 * that parent logger.
	 */
	private static Logger logger = Logger.getLogger("com.welbenex");

	/**
	 * The value of strict is resolved once from condition.pgmiderr and kept for the life of this
	 * manager. Later changes to that parameter have no effect.
	 */
	private static final int STRICT_UNKNOWN = 0;

	private static final int STRICT_TRUE = 1;

	private static final int STRICT_FALSE = 2;

	private int strict = STRICT_UNKNOWN;

	/**
	 * Programs are cached under their lowercase key. A program on another system is cached under
	 * "sysid.key". A local program may be cached under both keys, so both map to one instance.
	 */
	private final HashMap<String, Program> map = new HashMap<String, Program>();

	private final ClassLoader classLoader;

	/**
	 * Constructor
	 */
	public ProgramManager()
	{
		classLoader = ProgramManager.class.getClassLoader();
		RuntimeEnvironment.readDeployProperties(this);
	}

	/**
	 * Clears the program cache.
	 */
	public void reset()
	{
		map.clear();
	}

	/**
	 * Remove a program from the ProgramManager cache.
	 * @param programName name of the program to remove from the cache.
	 */
	public void remove(String programName)
	{
		map.remove(programName);
	}
	/**
	 * Get a Program.
	 * @param uri program URI, optionally prefixed with a protocol
	 * @param sysid system id of the program
	 * @param local true=local, false=not local
	 * @return Program object or null
	 */
	private Program getProgram(String uri, String sysid, boolean local)
	{
		if (LogSetup.IS_LOGGING)
		{
			logger.finer("parms: uri,sysid,isLocal. uri="+uri+". sysid="+sysid+". local="+local);
		}
		String protocol = null;

		if (uri == null) { return null; }
		
		int i = uri.indexOf(':');

		// A colon at index 0 or 1 is not treated as a protocol separator, so a prefix needs at
		// least two characters. An unknown prefix such as "FOO:x" throws when class ProgramFOO is
		// not found, and a REMOTE prefix falls through to the sysid check.
		if (i>=2)
		{
			protocol = uri.substring(0, i).toUpperCase();
			
			if (protocol != null && !(protocol.equals("REMOTE")))
			{
				Class<?> c = null;
					
				try
				{
					c = Class.forName("com.welbenex.etp.transaction.link.Program"+protocol, false, classLoader);
						
					try
					{
						return (Program) c.newInstance();
					}
					catch (InstantiationException e)
					{
						throw new TransactionException(e, "Instantiating program protocol linker", 27, 3);
					}
					catch (IllegalAccessException e)
					{
						throw new TransactionException(e, "Accessing program protocol linker", 27, 3);
					}
				}
				catch (ClassNotFoundException e)
				{
					throw new TransactionException(e, "Finding class for program protocol linker", 27, 3);
				}
			}
		}
		
		// Whitespace is trimmed from the sysid. An empty sysid, or a program marked local, gets
		// the default linker.
		if (sysid != null && sysid.length() > 0 && ! local)
		{
			// This is a program running on a REMOTE system.
			return new ProgramREMOTE(sysid.trim());
		}
		else
		{
			// This is a program running on THIS system.
			return new ProgramDEFAULT();
		}
	}

	/**
	 * Gets a program, caching it in this program manager.
	 * @param localTranCode String tranCode, may be null
	 * @param programName String programName
	 * @param environment TransactionEnvironment the TransactionEnvironment
	 * @return Program an active and well defined program.
	 */
	public Program getProgram(String localTranCode, String programName, TransactionEnvironment environment)
	{
		if (LogSetup.IS_LOGGING)
		{
			logger.finer("parms: transId,programName,env. transId="+localTranCode+". programName="+programName+".");
		}
		return getProgram(localTranCode, programName, null, environment);
	}
	
	/**
	 * Gets a program, caching it in this program manager.
	 * @param localTranCode String tranCode, may be null
	 * @param programName String program name
	 * @param sysId String sysId optional 
	 * @param environment TransactionEnvironment the TransactionEnvironment
	 * @return Program an active and well defined program.
	 */
	public Program getProgram(String localTranCode, String programName, String sysId, TransactionEnvironment environment)
	{
		if (LogSetup.IS_LOGGING)
		{
			logger.finer("parms: transId,programName,sysid,env. transId="+localTranCode+". programName="+programName+". sysid="+sysId+".");
		}
		if (programName ==null)
		{
			throw new TransactionException("Could not find program '"+programName+"'.", 27, 1);		
		}

		// The key is trimmed and lowercased, so "PAY01 " and "pay01" resolve to the same
		// definition and cache entry.
		String key = programName.trim().toLowerCase();
		String uri = null;
		String sysid2;
		
		if (sysId == null)
		{
			sysId = environment.getParameter("program."+key+".sysid");
		}
		
		if (LogSetup.IS_LOGGING)
		{
			logger.finer("sysid=env.getParameter('program."+key+".sysid) = "+sysId);
		}
			
		sysid2 = null;
		BridgeFacility principalFacility = environment.getPrincipalFacility();
		if (principalFacility!=null)
		{
			TaskInfo task = principalFacility.getCurrentTaskInformation();
			if (task!=null)
			{
				sysid2 = task.getSystemId();
				if (sysid2!=null)
				{
					sysid2 = sysid2.trim().toLowerCase();
				}
				
				String username = task.getUserId();
				// Authorization is checked before the cache lookup, so a cached program is still
				// checked for each caller. It is skipped when there is no principal facility or
				// task information.
				if (SecurityJAAS.OurRAC != null && ! SecurityJAAS.OurRAC.Authorize(username,null,4,key,"execute"))
				{
					throw new TransactionException("User '"+username+"' not authorized to access program '"+key+"'.", 70, 101);
					
				}
			}
		}
		if (sysId != null)
		{
			sysId = sysId.trim().toLowerCase();
		}

		String lookupKey;
		boolean local = false;
		
		// With no sysid given or configured, the program counts as local and takes the current
		// task's system id. A sysid equal to the current task's also counts as local.
		if (sysId == null)
		{
			lookupKey = key;
			sysId = sysid2;
			local = true;
		}
		else if (sysId.equals(sysid2))
		{
			lookupKey = key;
			local = true;
		}
		else
		{
			lookupKey = sysId+"."+key;
		}
		
		Program programReturned = null;
		// The transaction code is looked up in this order: the caller's value, then the
		// environment's transaction id, then program.<lookupKey>.transid, then, for a local
		// program only, program.<key>.transid.
		if (localTranCode == null)
		{
			//Get internal transaction id if exists
			localTranCode = environment.getTransactionId();
			if (localTranCode == null)
			{
				localTranCode = environment.getParameter("program."+lookupKey+".transid");				
				if (localTranCode == null && local)
				{
					localTranCode = environment.getParameter("program."+key+".transid");
				}
			}
		}
		programReturned = map.get(lookupKey);
		
		if (programReturned != null)
		{
			return programReturned;
		}
		
		// Next try the program definition.
		uri = environment.getParameter("program."+lookupKey);
		// A local program falls back from the sysid-qualified definition to the plain one.
		if (uri == null && local)
		{
			uri = environment.getParameter("program."+key);
		}
		
		if (uri == null)
		{
			// Without a definition, the program name is used as the class name unless the
			// pgmiderr condition asks for strict checking.
			if ( strict == STRICT_UNKNOWN )
			{
				String pi = environment.getParameter("condition.pgmiderr");
				if (pi != null && pi.length() > 0)
				{
					// Only the first character is read. "0" or a value starting with f, F, l, L, n
					// or N turns strict checking off. Any other non-empty value turns it on, and
					// an empty or missing value turns it off.
					switch (pi.charAt(0))
					{
						case '0':
							strict = STRICT_FALSE;
							break;

						case 'f':
						case 'F':
						case 'l':
						case 'L':
						case 'n':
						case 'N':
							strict = STRICT_FALSE;
							break;

						default:
							strict = STRICT_TRUE;
							break;
					}
				}
				else
				{
					strict = STRICT_FALSE;
				}
			}
			
			if (strict == STRICT_FALSE)
			{
				// In non-strict mode the key becomes the class name with hyphens replaced by
				// underscores, so "pay-01" becomes "pay_01". In strict mode uri stays null, the
				// private getProgram returns null, and an exception is thrown.
				uri = key;
				if (uri != null)
				{
					uri = uri.replace('-','_');
				}
			}
		}
		
		Program program = getProgram (uri, sysId, local);
		if (program == null)
		{
			throw new TransactionException("Could not find program '"+key+"', URI='"+uri+"', SYSID='"+sysId+"'.", 27, 1);		
		}
		// The program is cached before it is initialized. If initialize throws, the uninitialized
		// instance stays in the cache.
		map.put(lookupKey, program);
		if (local)
		{
			map.put(key, program);
		}
		
		program.initialize(localTranCode, key, uri, environment);
		
		String valueAsString = environment.getParameter("program."+key+".dump");
		if (valueAsString != null)
		{
			valueAsString = valueAsString.trim();
			if (valueAsString.length() > 0)
			{
				// Dumping can only be turned off here, by a value starting with 0, F or N in
				// either case. Any other value leaves the program's own setting.
				switch (valueAsString.charAt(0))
				{
					case '0':
					case 'F':
					case 'f':
					case 'N':
					case 'n':
						program.setDump(false);
						break;
					default:
						break;
				}
			}
		}
		return program;
	}

	/**
	 * Gets a program, caching it in this program manager.
	 * @param localTranCode String tranCode, may be null
	 * @param programName String programName
	 * @param environment Environment the Environment
	 * @param facility BridgeFacility facility
	 * @param initialContext Context the bridgeInitialContext
	 * @param userTransaction UserTransaction the userTransaction
	 * @return Program an active and well defined program.
	 */
	public Program getProgram(String localTranCode, String programName, Environment environment, BridgeFacility facility, Context initialContext, UserTransaction userTransaction)
	{
		if (LogSetup.IS_LOGGING)
		{
			logger.finer("parms: trans Id,programName,env,facility,initialContext,UserTransaction. transactionId="+localTranCode+". programName="+programName+".");
		}
		if (programName ==null)
		{
			throw new TransactionException("Could not find program '"+programName+"'.", 27, 1);		
		}
		String key = programName.toLowerCase().trim();
		Program program = map.get(key);
		
		if (program == null)
		{
			// If no program found look in the definition.
			String uri = (String) environment.get("program."+key);
			String sysid = (String) environment.get("program."+key+".sysid");
			
			// The program counts as local exactly when no sysid is defined for it.
			program = getProgram(uri, sysid, sysid==null);
			if (program == null)
			{
				throw new TransactionException("Could not find program '"+key+"'.", 27, 1);		
			}

			BridgeFacility task = facility;
			// Unlike the TransactionEnvironment variant, this one requires a non-null facility
			// with task information, and it authorizes only on a cache miss.
			String username = task.getCurrentTaskInformation().getUserId();
			if (SecurityJAAS.OurRAC != null)
			{
				if (!SecurityJAAS.OurRAC.Authorize(username,null,4,key,"execute"))
				{
					throw new TransactionException("User '"+username+"' not authorized to access program '"+key+"'.", 70, 101);
				}
			}

			// The program is defined with its own transaction id
			String transid = (String) environment.get("program."+key+".transid");
			if (transid != null)
			{
				localTranCode = transid;

				transid = (String) environment.get("transaction."+localTranCode);
				if (transid != null)
				{
					// When the program has its own transid and that transid is defined as a
					// transaction, the cache key and initialize use the transaction's definition
					// instead of the program key. A later lookup by the program key then misses
					// the cache.
					key = transid;
				}
			}

			map.put(key,program);

			program.initialize(localTranCode, key, uri, environment, facility, initialContext, userTransaction, (String) environment.get("program."+key+".initparam"));
			
			String pvalue = (String) environment.get("program."+key+".dump");
			if (pvalue != null)
			{
				pvalue = pvalue.trim();
				if (pvalue.length() > 0)
				{
					switch (pvalue.charAt(0))
					{
						case '0':
						case 'F':
						case 'f':
						case 'N':
						case 'n':
							program.setDump(false);
							break;
						default:
							break;
					}
				}
			}
			
		}
		else
		{
			// A cached program is cleansed and given the caller's transaction id, which may be
			// null.
			program.cleanse();
			program.getTransactionEnvironment().setTransactionId(localTranCode);
		}

		return program;
	}

	/**
	 * Gets the program of a transaction.
	 * @param transactionName String transaction name.
	 * @param environment TransactionEnvironment the TransactionEnvironment.
	 * @return Program an active and well defined program.
	 */
	public Program getTransaction(String transactionName, TransactionEnvironment environment)
	{
		if (transactionName ==null)
		{
			throw new TransactionException("Could not find transaction'"+transactionName+"'.", 27, 1);		
		}
		String key = transactionName.toLowerCase().trim();
		// A transaction must be defined. Its value is passed as the program name to getProgram.
		String uri = environment.getParameter("transaction."+key);

		if (uri == null)
		{
			throw new TransactionException("Could not find transaction '"+key+"'.", 27, 1);		
		}

		// authorize access to the specified transaction, using the global security handler
		BridgeFacility task = environment.getPrincipalFacility();
		if (task!=null)
		{
			TaskInfo taskInfo = task.getCurrentTaskInformation();
			if (taskInfo!=null)
			{
				String username = taskInfo.getUserId();
				if (SecurityJAAS.OurRAC != null)
				{
					// Transactions are authorized with resource type 3, and programs with resource
					// type 4.
					if (!SecurityJAAS.OurRAC.Authorize(username,null,3,key,"execute"))
					{
						throw new NotAuthorizedException("User '"+username+"' not authorized to access transaction '"+key+"'.", 101, username, task.getCurrentTaskInformation().getApplId(), task.getCurrentTaskInformation().getTerminalId(), key, environment.getCurrentProgramName());
					}
				}
			}
		}
		return getProgram(key, uri, environment);
	}

	/**
	 * Gets the program of a transaction.
	 * @param transactionName String transaction name.
	 * @param sysId Optional system id
	 * @param environment TransactionEnvironment the TransactionEnvironment.
	 * @return Program an active and well defined program.
	 */
	public Program getTransaction(String transactionName, String sysId, TransactionEnvironment environment)
	{
		if (transactionName ==null)
		{
			throw new TransactionException("Could not find transaction'"+transactionName+"'.", 27, 1);		
		}
		String key = transactionName.toLowerCase().trim();
		String uri = environment.getParameter("transaction."+key);

		if (uri == null)
		{
			throw new TransactionException("Could not find transaction '"+key+"'.", 27, 1);		
		}

		// authorize access to the specified transaction, using the global security handler
		BridgeFacility task = environment.getPrincipalFacility();
		if (task!=null)
		{
			TaskInfo taskInfo = task.getCurrentTaskInformation();
			if (taskInfo!=null)
			{
				String username = taskInfo.getUserId();
				if (SecurityJAAS.OurRAC != null)
				{
					if (!SecurityJAAS.OurRAC.Authorize(username,null,3,key,"execute"))
					{
						throw new NotAuthorizedException("User '"+username+"' not authorized to access transaction '"+key+"'.", 101, username, task.getCurrentTaskInformation().getApplId(), task.getCurrentTaskInformation().getTerminalId(), key, environment.getCurrentProgramName());
					}
				}
			}
		}
		return getProgram(key, uri, sysId, environment);
	}
	
	/**
	 * Gets the program of a transaction.
	 * @param transactionName String transaction name.
	 * @param environment Environment the Environment.
	 * @param facility BridgeFacility facility
	 * @param initialContext Context the bridgeInitialContext
	 * @param userTransaction UserTransaction the userTransaction
	 * @return Program an active and well defined program.
	 */
	public Program getTransaction(String transactionName, Environment environment, BridgeFacility facility, Context initialContext, UserTransaction userTransaction)
	{
		if (transactionName ==null)
		{
			throw new TransactionException("Could not find transaction'"+transactionName+"'.", 27, 1);		
		}
		String key = transactionName.toLowerCase().trim();
		String uri = (String) environment.get("transaction."+key);

		if (uri == null)
		{
			throw new TransactionException("Could not find transaction '"+key+"'.", 27, 1);		
		}

		// authorize access to the specified transaction, using the global security handler
		BridgeFacility task = facility;
		String username = task.getCurrentTaskInformation().getUserId();
		if (SecurityJAAS.OurRAC != null)
		{
			if (!SecurityJAAS.OurRAC.Authorize(username,null,3,key,"execute"))
			{
				throw new TransactionException("User '"+username+"' not authorized to access transaction '"+key+"'.", 70, 101);
			}
		}
		return getProgram(key, uri, environment, facility, initialContext, userTransaction);
	}
	
	/**
	 * Executes prepare on all managed programs.
	 */
	public void prepare()
	{
		// Only managed programs take part in prepare, commit, rollback, abort, end and abend. A
		// program cached under two keys appears twice in the values and is called twice.
		Iterator<Program> itr = map.values().iterator();
		Program p;

		while (itr.hasNext())
		{
			p = itr.next();
			if (p.isManaged())
			{
				p.prepare();
			}
		}
	}

	/**
	 * Executes abort on all managed programs.
	 */
	public void abort()
	{
		Iterator<Program> itr = map.values().iterator();
		Program p;

		while (itr.hasNext())
		{
			p = itr.next();
			if (p.isManaged())
			{
				p.abort();
			}
		}
	}

	/**
	 * Executes commit on all managed programs.
	 */
	public void commit()
	{
		Iterator<Program> itr = map.values().iterator();
		Program p;

		while (itr.hasNext())
		{
			p = itr.next();
			if (p.isManaged())
			{
				p.commit();
			}
		}
	}

	/**
	 * Executes rollback on all managed programs.
	 */
	public void rollback()
	{
		Iterator<Program> itr = map.values().iterator();
		Program p;

		while (itr.hasNext())
		{
			p = itr.next();
			if (p.isManaged())
			{
				p.rollback();
			}
		}
	}
	
	/**
	 * Executes end on all managed programs.
	 */
	public void end()
	{
		Iterator<Program> itr = map.values().iterator();
		Program p;

		while (itr.hasNext())
		{
			p = itr.next();
			if (p.isManaged())
			{
				p.end();
			}
		}
	}
	
	/**
	 * Executes abend on all managed programs.
	 */
	public void abend()
	{
		Iterator<Program> itr = map.values().iterator();
		Program p;

		while (itr.hasNext())
		{
			p = itr.next();
			if (p.isManaged())
			{
				p.abend();
			}
		}
	}
	
	/**
	 * Dumps all programs in the program manager.
	 */
	public void dump(TransactionEnvironment environment)
	{
		Iterator<Program> itr = map.values().iterator();
		Program p;

		while (itr.hasNext())
		{
			p = itr.next();
			// Every cached program is dumped, managed or not.
			p.dump(environment);
		}
	}
}
