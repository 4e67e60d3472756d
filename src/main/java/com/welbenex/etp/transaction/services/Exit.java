/*
 * Keeps one registry of user exit classes, shared by every instance and loaded by reflection, and
 * lets transactions enable, disable, extract from and inquire about them. enableProgram and
 * inquireExitProgram resolve a class and its entry method through findAndAdd, then store a
 * UserExit under the entry class name in the static UserExits map. Each public method creates that
 * map on first use. disableProgram removes one entry or clears the map, and extractExit only
 * checks that an entry is registered. Inputs come from params at the positions tags.indexOf
 * reports for names such as ENTRY and PROGRAM, and outputs are written back into the same
 * positions.
 */
package com.welbenex.etp.transaction.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class Exit extends com.welbenex.etp.transaction.services.DefaultTransactionService implements com.welbenex.etp.transaction.api.Exit
{
      /*
        	Entry method can be an 'Exit' method
        	public void ENTRY(String parms) - 1
        	
        	Entry method can be a generic 'Call' method
        	public void ENTRY(parameterList parms) - 2
        	
        	else use main
        	public void main(String args[]) - 3
 		*/
	private class UserExit
	{
		/**
		 * Class name exactly as passed to findAndAdd, which is also the map key; it can differ
		 * from the name the class was loaded under after the lowercase retry.
		 */
		String entry;
		/**
		 * Requested entry method name, kept even when the lookup fell back to call or main, so it
		 * need not name the method held in entryMethod.
		 */
		String entryName;
		/**
		 * Exit name taken from the EXIT tag, else the program name, else a generated EXITn; null
		 * when inquireExitProgram registers without an EXIT tag.
		 */
		String exit;
		Class<?> exitClass;
		/**
		 * Set only for type 2, whose call method needs an instance; types 1 and 3 are invoked with
		 * a null target, so their methods must be static.
		 */
		Object exitObject;
		Method entryMethod;
		
		// if this is 'Exit' ordinary entry point or generic 'Call' interface or main
		int methodType;
		
		public UserExit(String entry
						,String entryName
						,String exit
						,Class<?> exitClass
						,Object exitObject
						,Method entryMethod
						,int methodType)
		{
			this.entry = entry;
			this.entryName = entryName;
			this.exit = exit;
			this.exitClass = exitClass;
			this.exitObject = exitObject;
			this.entryMethod = entryMethod;
			this.methodType = methodType;
		}
	}
	
	/**
	 * Used only when enableProgram has neither EXIT nor PROGRAM, giving EXIT1, then EXIT2; it is
	 * incremented before the duplicate check, so a rejected enable still uses a number.
	 */
	static int num = 1;  // counter for generated exit names
	/**
	 * Stays null until a public method creates it; findAndAdd puts into it directly and relies on
	 * that having happened.
	 */
	static HashMap<String, UserExit> UserExits;
	
	/**
	 * Resolves className to a class and a public entry method, stores the result (replacing any
	 * entry under the same key), and throws TransactionException when either cannot be found.
	 */
	private void findAndAdd(String exitName, String className, String methodName) throws com.welbenex.etp.transaction.exception.TransactionException
	{
		int methodType = 0;
		Class<?> exitClass = null;
		Object exitObject = null;
		Method entryMethod = null;
		
		// First, find the exit
		try 
		{
			exitClass = Class.forName(className);
		} 
		catch (ClassNotFoundException e) 
		{
			try
			{
				// Example: "PAY-EXIT" is retried as "pay_exit", but the map key stays "PAY-EXIT".
				exitClass = Class.forName(className.toLowerCase().replace('-', '_'));
			}
			catch(ClassNotFoundException f)
			{
				throw new com.welbenex.etp.transaction.exception.TransactionException("EXIT program '"+className+"' does not exist on classpath", 63, 0x800200);
			}	
		}
			// The entry method search runs for a class found under either name.
			try 
			{
				// Lookup order is methodName(String) as type 1, then call(parameterList) as type
				// 2, then main(String[]) as type 3.
				if (methodName == null)
					throw new NoSuchMethodException(className);
				// getMethod sees only public methods, inherited ones included, so a non-public
				// method of this name falls through to the call lookup.
				entryMethod = exitClass.getMethod(methodName, new Class<?>[] {String.class});
				methodType = 1;
			} 
			catch (NoSuchMethodException f) 
			{
				try 
				{
					entryMethod = exitClass.getMethod("call", new Class<?>[] { com.welbenex.ecs.exec.parameterList.class });
					methodType = 2;
					try 
					{
						// An instantiation or access failure here ends registration with a
						// TransactionException, leaving nothing stored.
						exitObject = exitClass.newInstance();
					} 
					catch (InstantiationException g) 
					{
						throw new com.welbenex.etp.transaction.exception.TransactionException("EXIT program '"+className+"' does not appropriate ENTRY method '"+methodName+"'", 63, 0x800200);
					} 
					catch (IllegalAccessException h) 
					{
						throw new com.welbenex.etp.transaction.exception.TransactionException("EXIT program '"+className+"' does not appropriate ENTRY method '"+methodName+"'", 63, 0x800200);
					}
					
				} 
				catch (NoSuchMethodException i) 
				{
					try
					{
						// main is the last resort; if all three lookups fail, nothing is stored.
						entryMethod = exitClass.getMethod("main", new Class<?>[]{ String[].class });
						methodType = 3;
					}
					catch(NoSuchMethodException j)
					{
						throw new com.welbenex.etp.transaction.exception.TransactionException("EXIT program '"+className+"' does not appropriate ENTRY method '"+methodName+"'", 63, 0x800200);
					}
				}
			}
		UserExits.put(className, new UserExit(className, methodName, exitName, exitClass, exitObject, entryMethod, methodType));
	}
	
	// The tag's position as the argument: a String, or for main (type 3) a String array.
	private static Object entryArg(UserExit ue, int pos)
	{
		// Example: position 3 becomes "3" for a type 1 method and new String[]{"3"} for main.
		String arg = String.valueOf(pos);
		return ue.methodType == 3 ? new String[] { arg } : arg;
	}
	
	@Override
	public void enableProgram(com.welbenex.etp.transaction.api.TransactionEnvironment env, com.welbenex.etp.transaction.api.TransactionTags tags, Object[] params)
	{
		int index;
		String entry = null, entryName = null;
		String exitName = null, program = null;
		
		if (UserExits == null)
			UserExits = new HashMap<String, Exit.UserExit>();
		
		index = tags.indexOf("PROGRAM");
		if (index >= 0)
			program = ParameterParser.toString(params[index]);
		index = tags.indexOf("ENTRY");
		if (index >= 0)
			entry = ParameterParser.toString(params[index]);
		else
		{
			// Without ENTRY, PROGRAM names the class; with neither tag, the call fails before
			// anything is registered.
			if(program == null)
				throw new com.welbenex.etp.transaction.exception.TransactionException("ENTRY not specified", 63, 0x808000);
			entry = program;
		}
		index = tags.indexOf("ENTRYNAME");
		if (index >= 0)
			entryName = ParameterParser.toString(params[index]);
		index = tags.indexOf("EXIT");
		if (index >= 0)
			exitName = ParameterParser.toString(params[index]);
		index = tags.indexOf("PROGRAM");
		if (index >= 0)
			program = ParameterParser.toString(params[index]);
		// Example: with no EXIT and PROGRAM "PAYX" the name is "PAYX"; with neither, the first
		// such call yields "EXIT1".
		if(exitName == null)
		{
			if(program == null)
				exitName = "EXIT"+(num++);
			else
				exitName = program;
		}

		// Duplicates are detected by class name, not exit name, so one class cannot be enabled
		// twice under different exit names.
		if(UserExits.containsKey(entry))
            throw new com.welbenex.etp.transaction.exception.TransactionException("EXIT program '"+entry+"' already ENABLED", 63, 0x801000);
		
		findAndAdd(exitName, entry, entryName);
	}
	
	@Override
	public void disableProgram(com.welbenex.etp.transaction.api.TransactionEnvironment env, com.welbenex.etp.transaction.api.TransactionTags tags, Object[] params)
	{
		int index;
		String entry = null, entryName = null;
		String exitName = null, exitAll = null, program = null;
		
		if (UserExits == null)
			UserExits = new HashMap<>();
		
		index = tags.indexOf("PROGRAM");
		if (index >= 0)
			program = ParameterParser.toString(params[index]);
		index = tags.indexOf("ENTRY");
		if (index >= 0)
			entry = ParameterParser.toString(params[index]);
		else
		{
			if(program == null)
				throw new com.welbenex.etp.transaction.exception.TransactionException("ENTRY not specified", 63, 0x808000);
			entry = program;
		}
		index = tags.indexOf("ENTRYNAME");
		if (index >= 0)
			entryName = ParameterParser.toString(params[index]);
		index = tags.indexOf("EXIT");
		if (index >= 0)
			exitName = ParameterParser.toString(params[index]);
		index = tags.indexOf("EXITALL");
		if (index >= 0)
			exitAll = ParameterParser.toString(params[index]);

		// With EXITALL present, the named entry must still be registered, although the whole map
		// is then cleared.
		if(exitAll != null && !UserExits.containsKey(entry))
            throw new com.welbenex.etp.transaction.exception.TransactionException("EXIT program '"+entry+"' not ENABLED", 63, 0x800200);
		
		// Without EXITALL, removing an unregistered entry is a silent no-op.
		if(exitAll != null)
			UserExits.clear();
		else
			UserExits.remove(entry);
	}
	
	/**
	 * Only validates that the entry is registered; GASET and GALENGTH, when present, always
	 * receive 0.
	 */
	@Override
	public void extractExit(com.welbenex.etp.transaction.api.TransactionEnvironment env, com.welbenex.etp.transaction.api.TransactionTags tags, Object[] params)
	{
		int index;
		String entry = null;
		String program = null;
		
		if (UserExits == null)
			UserExits = new HashMap<>();
		
		index = tags.indexOf("PROGRAM");
		if (index >= 0)
			program = ParameterParser.toString(params[index]);
		index = tags.indexOf("ENTRY");
		if (index >= 0)
			entry = ParameterParser.toString(params[index]);
		else
		{
			if(program == null)
				throw new com.welbenex.etp.transaction.exception.TransactionException("ENTRY not specified", 63, 0x808000);
			entry = program;
		}
		if(!UserExits.containsKey(entry))
            throw new com.welbenex.etp.transaction.exception.TransactionException("EXIT program '"+entry+"' not ENABLED", 63, 0x800200);
		
		index = tags.indexOf("GASET");
		if (index >= 0)
			((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);
		index = tags.indexOf("GALENGTH");
		if (index >= 0)
			((com.welbenex.ecs.api.IDatatype) params[index]).fromInt(0);
	}
	
	@Override
	public void inquireExitProgram(com.welbenex.etp.transaction.api.TransactionEnvironment env, com.welbenex.etp.transaction.api.TransactionTags tags, Object[] params)
	{
		int index;
		String entry = null;
		String entryName = null;
		String exitName = null;
		String exitProgram = null;
		
		if (UserExits == null)
			UserExits = new HashMap<>();
		
		// Positions of the two output tags, or -1 when absent, in which case that invocation is
		// skipped.
		int concurrentTst = tags.indexOf("CONCURRENTST");
		int connectTst = tags.indexOf("CONNECTST");
		index = tags.indexOf("EXITPROGRAM");
		if (index >= 0)
			exitProgram = ParameterParser.toString(params[index]);
		index = tags.indexOf("ENTRY");
		if (index >= 0)
			entry = ParameterParser.toString(params[index]);
		else
		{
			if(exitProgram == null)
				throw new com.welbenex.etp.transaction.exception.TransactionException("ENTRY not specified", 63, 0x808000);
			entry = exitProgram;
		}
		index = tags.indexOf("ENTRYNAME");
		if (index >= 0)
			entryName = ParameterParser.toString(params[index]);
		index = tags.indexOf("EXIT");
		if (index >= 0)
			exitName = ParameterParser.toString(params[index]);
			
		// An unregistered entry is loaded and registered here, so an inquiry can enable an exit as
		// a side effect; a lookup failure throws before any invocation.
		if(!UserExits.containsKey(entry))
			findAndAdd(exitName, entry, entryName);
		
		UserExit ue = UserExits.get(entry);
		
		try
		{
			// findAndAdd stores only types 1, 2 or 3, so the default branch is not reached through
			// it.
			switch(ue.methodType)
			{
				case 1:
				case 3:
					// Types 1 and 3 receive the tag's position, not its value, and the output is
					// set to 0 whatever the method did.
					if (connectTst >= 0)
					{
						ue.entryMethod.invoke(null, entryArg(ue, connectTst));
						((com.welbenex.ecs.api.IDatatype) params[connectTst]).fromInt(0);
					}
					if (concurrentTst >= 0)
					{
						ue.entryMethod.invoke(null, entryArg(ue, concurrentTst));
						((com.welbenex.ecs.api.IDatatype) params[concurrentTst]).fromInt(0);
					}
					break;
				case 2:
					// Declares a 4-byte binary field named CT over fresh memory, for the exit's
					// call method to fill.
					com.welbenex.ecs.exec.Binary ct = new com.welbenex.ecs.exec.Binary();
					ct.declare(new com.welbenex.ecs.exec.UnbufferedMemory(4), 0, 4, 
							   "CT", 9,
							   null, null, null, null,
							   71303168);

					// Both calls share this list and CT, so the CONCURRENTST call starts with
					// whatever the CONNECTST call left in CT.
					com.welbenex.ecs.exec.parameterList pl = new com.welbenex.ecs.exec.parameterList(new Object[]{ ct }, new boolean[]{ true });
					if (connectTst >= 0)
					{
						// Example: if call stores 5 into CT, the CONNECTST output becomes 5.
						ue.entryMethod.invoke(ue.exitObject, pl);
						((com.welbenex.ecs.api.IDatatype) params[connectTst]).fromInt(ct.toInt());
					}
					if (concurrentTst >= 0)
					{
						ue.entryMethod.invoke(ue.exitObject, pl);
						((com.welbenex.ecs.api.IDatatype) params[concurrentTst]).fromInt(ct.toInt());
					}
					break;
				default:
					break;
			}
		} 
		catch (IllegalAccessException e) 
		{
            // Each reflection failure kind maps to a TransactionException with its own fixed
            // message.
            throw new com.welbenex.etp.transaction.exception.TransactionException("ENTRY cannot be accessed", 63, 0x808000);
		} 
		catch (IllegalArgumentException e) 
		{
            throw new com.welbenex.etp.transaction.exception.TransactionException("ENTRY wrong arguments", 63, 0x808000);
		} 
		catch (InvocationTargetException e) 
		{
            throw new com.welbenex.etp.transaction.exception.TransactionException("ENTRY threw an exception", 63, 0x808000);
		} 
	}
}
