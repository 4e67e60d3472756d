/*
 * Keeps a process-wide registry of user exit programs keyed by entry name, and serves enable,
 * disable, extract and inquire requests against it. Each request reads its options from a
 * tags/values pair, where a tag's index selects its value, and looks up or registers the entry.
 * findAndAdd loads the exit class by reflection and picks a calling style: a String method named
 * by ENTRYNAME, call(parameterList) on a new instance, or main(String). Each registered exit owns
 * global and task work areas sized from GALENGTH and TALENGTH. extractExit hands out the global
 * area, and inquireExitProgram registers unknown entries on demand before calling them.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Exit extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Exit {
	private static final Logger LOG = Logger.getLogger(Exit.class.getName());
	/**
	 * Static counter for generated exit names: each enable without EXIT or PROGRAM takes the next
	 * value, giving EXIT1, EXIT2 and so on.
	 */
	static int num = 1;

	/**
	 * One registered exit: the names it was enabled under, the loaded class, the instance used by
	 * style 2, the resolved method and its two work areas.
	 */
	private class UserExit {
		String  Entry;
		String  EntryName;
		String  Exit;          // Exit Program name
		Class<?> ExitClass;
		Object  ExitObject;
		Method  EntryMethod;   // String entry method or call(parameterList)
		/**
		 * Calling style set by findAndAdd: 1 for the named String method, 2 for
		 * call(parameterList), 3 for main(String); inquireExitProgram switches on it.
		 */
		int     MethodType;
		byte[]  gaBytes;
		byte[]  taBytes;
		public UserExit(String entry,String entryName,String userExit,Class<?> exitClass,Object exitObject,Method entryMethod , int methodType,int gaLength,int taLength){
			Entry       = entry;
			EntryName   = entryName;
			Exit        = userExit;
			ExitClass   = exitClass;
			ExitObject  = exitObject;
			EntryMethod = entryMethod;
			MethodType  = methodType;
			// Both areas start zero-filled at the requested sizes, and a negative size fails here
			// with NegativeArraySizeException.
			gaBytes     = new byte[gaLength];
			taBytes     = new byte[taLength];
		}
		byte[] getGaBytes(){return gaBytes;} // May need synch
		byte[] getTaBytes(){return taBytes;} // May need synch
	}
	/**
	 * Static and created lazily by whichever request arrives first, so every instance of this
	 * service sees the same registrations.
	 */
	static HashMap<String,UserExit> UserExits;

	/**
	 * Loads the class named by program, resolves how to call it, and stores the result under
	 * program; callers check the registry first, so an existing entry is never reloaded here.
	 */
	private void findAndAdd(String userExit,String program,String entryMethodName,int gaLength,int taLength) throws TransactionException {
		int methodType = 0;
		Object exitObject = null;
		Method method = null;
		Class<?> exitClass = null;
		try{
			//
			// Try the program name directly as a class name first
			//
			exitClass = Class.forName(program);
		}catch(ClassNotFoundException x1){
			//
			// Retry with the name normalised to a Java class name
			//
			try{
				// Example: " MY-EXIT " is lowercased, trimmed and has hyphens replaced, giving
				// "my_exit".
				exitClass = Class.forName(program.toLowerCase().trim().replace('-','_'));
			}catch(ClassNotFoundException x2){
				throw new TransactionException("EXIT program '" + program + "' does not exist on classpath",63,8389120);
			} // try
		} // try
			try{
				// With no ENTRYNAME the named-method probe is skipped by raising the same
				// exception a failed lookup would, so control drops to the call(parameterList)
				// probe.
				if (entryMethodName == null) throw new NoSuchMethodException(program);
				// getMethod only finds public methods, inherited ones included.
				method = exitClass.getMethod(entryMethodName,String.class);
				methodType = 1;
			}catch(NoSuchMethodException x2){
				try{
					method = exitClass.getMethod("call",parameterList.class);
					methodType = 2;
					try{
						// Only style 2 gets an instance, built through a public no-argument
						// constructor; styles 1 and 3 keep a null exitObject and are later invoked
						// with a null target, which reflection accepts only for static methods.
						exitObject = exitClass.newInstance();
					}catch(InstantiationException x3){
						throw new TransactionException("EXIT program '" + program + "' does not appropriate ENTRY method '" + entryMethodName + "'",63,8389120);
					}catch(IllegalAccessException x4){
						throw new TransactionException("EXIT program '" + program + "' does not appropriate ENTRY method '" + entryMethodName + "'",63,8389120);
					} // try
				}catch(NoSuchMethodException x3){
					try{
						method = exitClass.getMethod("main",String.class); // Execute link, if possible
						methodType = 3;
					}catch(NoSuchMethodException x4){
						throw new TransactionException("EXIT program '" + program + "' does not appropriate ENTRY method '" + entryMethodName + "'",63,8389120);
					} // try
				} // try
			} // try
		// The registry key and the stored Entry are both the entry string the caller resolved, not
		// the exit name.
		UserExits.put(program,new UserExit(program,entryMethodName,userExit,exitClass,exitObject,method,methodType,gaLength,taLength));
	} // findAndAdd

	/**
	 * Registers one exit, failing if its entry is already registered or if the class cannot be
	 * loaded or offers none of the three calling styles.
	 */
	public void 	enableProgram(
			TransactionEnvironment environment,
			TransactionTags tags,
			Object[] values)
	{
		String entry = null;
		String entryName = null;
		String userExit = null;
		String userProgram = null;
		int gaLength = 0;
		int taLength = 0;
		if (UserExits == null) UserExits = new HashMap<String,UserExit>();

		int userProgramIndex = tags.indexOf("PROGRAM");
		if (userProgramIndex >= 0) {
			// Example: PROGRAM "Abc" looks up environment parameter "program.abc", and if that is
			// set its value replaces "Abc" as the program name.
			userProgram = ParameterParser.toString(values[userProgramIndex]).trim();
			if ((userProgram != null) && !userProgram.isEmpty()) {
				String parameter = environment.getParameter("program."+userProgram.toLowerCase());
				if (parameter != null) userProgram = parameter;
			} // if
		}
		int entryIndex = tags.indexOf("ENTRY");
		if (entryIndex >= 0) {
			entry = ParameterParser.toString(values[entryIndex]).trim();
		} else {
			// With neither ENTRY nor PROGRAM there is nothing to key the exit by, so the request
			// fails.
			if (userProgram == null)
				throw new TransactionException("ENTRY not specified",63,8421376);
			entry = userProgram;
		}

		int entryNameIndex = tags.indexOf("ENTRYNAME");
		if (entryNameIndex >= 0) {
			entryName = ParameterParser.toString(values[entryNameIndex]).trim();
		}

		int userExitIndex = tags.indexOf("EXIT");
		if (userExitIndex >= 0) {
			userExit = ParameterParser.toString(values[userExitIndex]).trim();
		}

		int gaLengthIndex = tags.indexOf("GALENGTH");
		if (gaLengthIndex >= 0) {
			gaLength = ParameterParser.toInt(values[gaLengthIndex]);
		}

		int taLengthIndex = tags.indexOf("TALENGTH");
		if (taLengthIndex >= 0) {
			taLength = ParameterParser.toInt(values[taLengthIndex]);
		}
		// The exit name falls back to the program name, or to a generated EXITn when no PROGRAM
		// was given; it is stored but never used as a lookup key.
		if (userExit == null) {
			if (userProgram == null)
				userExit = "EXIT" + num++;
			else
				userExit = userProgram;
		}
		// Checked before findAndAdd, so a second enable neither reloads the class nor resets the
		// work areas.
		if (UserExits.containsKey(entry))
			throw new TransactionException("EXIT program '" + entry + "' already ENABLED",63,8392704);
		findAndAdd(userExit,entry,entryName,gaLength,taLength);
	} // enableProgram

	/**
	 * Removes one registered entry or, when EXITALL is present, empties the whole registry.
	 */
	public void 	disableProgram(
			TransactionEnvironment environment,
			TransactionTags tags,
			Object[] values)
	{
		String  entry = null;
		String  entryName = null;
		String  userExit = null;
		String  userProgram = null;
		String  exitall = null;
		if (UserExits == null) UserExits = new HashMap<String,UserExit>();

		int userProgramIndex = tags.indexOf("PROGRAM");
		if (userProgramIndex >= 0) {
			userProgram = ParameterParser.toString(values[userProgramIndex]).trim();
			if ((userProgram != null) && !userProgram.isEmpty()) {
				String parameter = environment.getParameter("program."+userProgram.toLowerCase());
				if (parameter != null) userProgram = parameter;
			} // if
		}
		int entryIndex = tags.indexOf("ENTRY");
		if (entryIndex >= 0) {
			entry = ParameterParser.toString(values[entryIndex]).trim();
		} else {
			if (userProgram == null)
				throw new TransactionException("ENTRY not specified",63,8421376);
			entry = userProgram;
		}

		int entryNameIndex = tags.indexOf("ENTRYNAME");
		if (entryNameIndex >= 0) {
			entryName = ParameterParser.toString(values[entryNameIndex]).trim();
		}

		int userExitIndex = tags.indexOf("EXIT");
		if (userExitIndex >= 0) {
			userExit = ParameterParser.toString(values[userExitIndex]).trim();
		}

		int exitallIndex = tags.indexOf("EXITALL");
		if (exitallIndex >= 0) {
			exitall = "EXITALL";
		}
		// With EXITALL the named entry must be registered before everything is cleared; without
		// it, removing an unknown entry simply does nothing.
		if ((exitall != null) && !UserExits.containsKey(entry)){
			throw new TransactionException("EXIT program '" + entry + "' not ENABLED",63,8389120);
		}
		if (exitall != null)
			UserExits.clear();
		else
			UserExits.remove(entry);
	} // disableProgram

	/**
	 * Gives the caller an enabled exit's global work area through GASET and its length through
	 * GALENGTH; an entry that is not registered fails the request.
	 */
	public void 	extractExit(
			TransactionEnvironment environment,
			TransactionTags tags,
			Object[] values)
	{
		String  entry = null;
		String  userProgram = null;
		UserExit userExit;

		if (UserExits == null) UserExits = new HashMap<String,UserExit>();

		int userProgramIndex = tags.indexOf("PROGRAM");
		if (userProgramIndex >= 0) {
			userProgram = ParameterParser.toString(values[userProgramIndex]).trim();
			if ((userProgram != null) && !userProgram.isEmpty()) {
				String parameter = environment.getParameter("program."+userProgram.toLowerCase());
				if (parameter != null) userProgram = parameter;
			} // if
		}
		int entryIndex = tags.indexOf("ENTRY");
		if (entryIndex >= 0) {
			entry = ParameterParser.toString(values[entryIndex]).trim();
		} else {
			if (userProgram == null)
				throw new TransactionException("ENTRY not specified",63,8421376);
			entry = userProgram;
		}
		if (!UserExits.containsKey(entry))
			throw new TransactionException("EXIT program '" + entry + "' not ENABLED",63,8389120);
		userExit = UserExits.get(entry);

		int gaSetIndex = tags.indexOf("GASET");
		if (gaSetIndex >= 0) {
			// IDatatype and byte[] slots are handled directly, and any other value is tried as the
			// PL1 runtime's Pointer, which is loaded by name so that runtime is needed only when
			// such a value arrives.
			if ( (values[gaSetIndex] instanceof IDatatype) || (values[gaSetIndex] instanceof byte[]) ) {
				  // A Variable is based on the exit's global work area; any other slot receives the area itself.
				  if (values[gaSetIndex] instanceof Variable) ((Variable)values[gaSetIndex]).setPointerToBytes(userExit.getGaBytes());
				  else values[gaSetIndex] = userExit.getGaBytes();
			  } else {
				  try {
					  Class<?> clazz = Class.forName("com.welbenex.epli.runtime.Pointer");
					  // A value that is none of the handled types and not a Pointer is left
					  // unchanged.
					  if (clazz.isInstance(values[gaSetIndex])) {
						  Method primaryMethod = values[gaSetIndex].getClass().getMethod("assign", Object.class);
						  primaryMethod.    invoke(values[gaSetIndex], userExit.getGaBytes());
					  }
				  } catch( ClassNotFoundException e ) {
				      LOG.log(Level.WARNING, "PL1 class not found in Exit->extractExit, check classpath for PL1 runtime",e);
				      throw new TransactionException("PL1 class not found in Exit->extractExit, check classpath for PL1 runtime",21);
				  }catch(NoSuchMethodException e){
                      // Each reflection failure is logged and rethrown as a TransactionException
                      // with code 21.
                      LOG.log(Level.WARNING, "PL1 no such method toBytes() in Exit->extractExit", e);
                      throw new TransactionException("PL1 no such method toBytes() in Exit->extractExit",
                              21);
				  }catch(SecurityException e){
                      LOG.log(Level.WARNING, "PL1 security exception in Exit->extractExit", e);
                      throw new TransactionException("PL1 security exception in Exit->extractExit",
                              21);
				  }catch(IllegalAccessException e){
                      LOG.log(Level.WARNING, "PL1 illegal access exception in Exit->extractExit", e);
                      throw new TransactionException("PL1 illegal access exception in Exit->extractExit",
                              21);
				  }catch(IllegalArgumentException e){
                      LOG.log(Level.WARNING, "PL1 illegal argument exception in Exit->extractExit", e);
                      throw new TransactionException("PL1 illegal argument exception in Exit->extractExit",
                              21);
				  }catch(InvocationTargetException e){
                      LOG.log(Level.WARNING, "PL1 invocation target exception in Exit->extractExit", e);
                      throw new TransactionException("PL1 invocation target exception in Exit->extractExit",
                              21);
				  }
			}
		}
		int gaLengthIndex = tags.indexOf("GALENGTH");
		if (gaLengthIndex >= 0) {
			// The length reported is the size fixed at registration: 512 for an exit registered by
			// inquireExitProgram, or for example 100 after an enable with GALENGTH(100).
			if (values[gaLengthIndex] instanceof IDatatype) {
				((IDatatype)values[gaLengthIndex]).fromInt(userExit.getGaBytes().length);
			} else if (values[gaLengthIndex] instanceof Integer) {
				try {
					// A boxed Integer slot is rewritten in place through Integer's private value
					// field, so the caller's own Integer object carries the length; any
					// ReflectiveOperationException is logged and rethrown.
					Field field = Integer.class.getDeclaredField("value");
					field.setAccessible(true);
					field.set(values[gaLengthIndex], userExit.getGaBytes().length);
				} catch( ReflectiveOperationException e) {
				      LOG.log(Level.WARNING, "PL1 reflective operation exception in Exit->extractExit",e);
				      throw new TransactionException("PL1 reflective operation exception in Exit->extractExit",21);
				}
			}
		}
	}

	/**
	 * Reports connect and concurrency status for an exit, naming it through EXITPROGRAM without
	 * the environment parameter lookup the other requests use.
	 */
	public void 	inquireExitProgram(
			TransactionEnvironment environment,
			TransactionTags tags,
			Object[] values)
	{
		String     entry = null;
		String     entryName = null;
		String     userExit = null;
		String     userProgram = null;
		UserExit   userExit_ = null;

		if (UserExits == null) UserExits = new HashMap<String,UserExit>();

		int       concurrentIndex = tags.indexOf("CONCURRENTST");
		int       connectIndex = tags.indexOf("CONNECTST");
		int       userProgramIndex = tags.indexOf("EXITPROGRAM");

		if (userProgramIndex >= 0) {
			userProgram = ParameterParser.toString(values[userProgramIndex]).trim();
		}
		int entryIndex = tags.indexOf("ENTRY");
		if (entryIndex >= 0) {
			entry = ParameterParser.toString(values[entryIndex]).trim();
		} else {
			if (userProgram == null)
				throw new TransactionException("ENTRY not specified",63,8421376);
			entry = userProgram;
		}
		int entryNameIndex = tags.indexOf("ENTRYNAME");
		if (entryNameIndex >= 0) {
			entryName = ParameterParser.toString(values[entryNameIndex]).trim();
		}
		int userExitIndex = tags.indexOf("EXIT");
		if (userExitIndex >= 0) {
			userExit = ParameterParser.toString(values[userExitIndex]).trim();
		}
		// Unknown entries are registered here with 512-byte work areas, so a later enable of the
		// same entry fails as already enabled.
		if (!UserExits.containsKey(entry))
			findAndAdd(userExit,entry,entryName,512,512);
		userExit_ = UserExits.get(entry);
		try {
			// findAndAdd only registers styles 1 to 3, so every registered exit matches one of the
			// cases.
			switch(userExit_.MethodType) {
			case 2:
				Binary binary = new Binary();
				// A fresh four-byte binary field is passed as the single argument, and whatever
				// the exit leaves in it is copied into each requested status slot.
				binary.declare(new UnbufferedMemory(4),0,4,"CT",9,null,null,null,null,0x04400000);
				parameterList plist = new parameterList(new Object[] {binary},new boolean []{true});
				// When both statuses are requested, the exit is called twice with the same
				// parameter list, once for each slot.
				if (connectIndex >= 0) {
					userExit_.EntryMethod.invoke(userExit_.ExitObject,plist);
					((IDatatype)values[connectIndex]).fromInt(binary.toInt()); // Assume 0 means "connected"
				}
				if (concurrentIndex >= 0) {
					userExit_.EntryMethod.invoke(userExit_.ExitObject,plist);
					((IDatatype)values[concurrentIndex]).fromInt(binary.toInt()); // Assume 0 means "concurrent"
				}
				break;
			case 1:
			case 3:
				// If connected, or concurrency status is requested
				// invoke the Program
				if (connectIndex >= 0) {
					// The exit receives the status slot's index as a string and its return value
					// is ignored; each requested slot is then set to 0.
					userExit_.EntryMethod.invoke(null,String.valueOf(connectIndex));
					// If a return value is not provided
					// assume that it refers to 0=="Connected"
					((IDatatype)values[connectIndex]).fromInt(0);
				}
				if (concurrentIndex >= 0) {
					userExit_.EntryMethod.invoke(null,String.valueOf(concurrentIndex));
					// If a return value is not provided
					// assume that it refers to 0=="Concurrent"
					((IDatatype)values[concurrentIndex]).fromInt(0);
				}
				break;
			} // switch
		} catch (IllegalAccessException x3) {
			throw new TransactionException("ENTRY cannot be accessed",63,8421376);
		} catch (IllegalArgumentException x3) {
			throw new TransactionException("ENTRY wrong arguments",63,8421376);
		} catch (InvocationTargetException x3) {
			throw new TransactionException("ENTRY threw an exception",63,8421376);
		} // try
	} // inquire

} // Exit
