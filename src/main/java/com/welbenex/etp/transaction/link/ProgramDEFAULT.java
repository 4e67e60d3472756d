package com.welbenex.etp.transaction.link;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Program linker for the generic behavior based on the
 * "program." and an optional dispatcher.
 * 
 * @see com.welbenex.etp.transaction.link.ProgramManager
 */
public class ProgramDEFAULT extends Program {

	// The Class to be loaded.
	private Class<?> programClass;

	// Fully qualified class name.
	private String name;
	
	/**
	 * Creates the Linkable from programClass, which initializeProgram must already have resolved;
	 * every failure surfaces as a TransactionException.
	 */
	private void loadProgram() {
		
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("programName=" + programName + ". name=" + name);
		}
		

		try {
			// A null class means initializeProgram never resolved one, so no instance can be made.
			if (programClass == null) {				
				throw new TransactionException("Program '" + programName + "', No Such Class", TransactionException.INVREQ, 16);
			}
			
			// Get the Linkable instance from the loaded class.
			linkable = (Linkable)programClass.newInstance();
			
			// newInstance either returns an object or throws, so this check only guards against a
			// null from an unusual class loader path.
			if (linkable == null) {
				throw new TransactionException("Program '" + programName + "', No Such Instance", TransactionException.INVREQ, 16);
			}
		} catch (InstantiationException e) {
			throw  new TransactionException(e, "Program '" + programName + "', Class '" + name + "'", TransactionException.PGMIDERR, 2);		
		} catch (IllegalAccessException e) {
			throw  new TransactionException(e, "Program '" + programName + "', Class '" + name + "'", TransactionException.NOTAUTH, 101);
		} catch (SecurityException e) {
			throw  new TransactionException(e, "Program '" + programName + "', Class '" + name + "'", TransactionException.NOTAUTH, 101);
		}
	}
	
	/**
	 * Find the class data and instantiate (create an instance of) it.  
	 * Note, the attached "program." is ignored.  The optional dispatcher 
	 * component follows the colon.
	 * 
	 * @see com.welbenex.etp.transaction.link.Program#initializeProgram()
	 */
	@Override
	protected void initializeProgram() {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("uri=" + uri);
		}
		
		// Without a colon the whole URI is taken as the class name; with one, everything after the
		// first colon is used, so "x:a.B" loads "a.B".
		name = uri;
		int index = uri.indexOf(':');
		if (index >= 0) {
			// Extract the dispatcher class name.
			name = uri.substring(index + 1);
		}
		
		// Load the class.
		try {
    		// Tries the manager's loader first and falls back to the thread context loader, so
    		// classes visible only to the calling application can still be found. Passing false
    		// defers static initialization until newInstance.
    		programClass = Class.forName(name, false, classLoader);
    	} catch (ClassNotFoundException cnfe1) {
    		try {
        		programClass = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        	} catch (ClassNotFoundException cnfe) {
        		throw new TransactionException(cnfe, "Program '" + programName + "', Class '" + name + "'", TransactionException.PGMIDERR, 3);
        	}   		
    	}

		// Instantiates right away so a class that cannot be created fails at initialization rather
		// than on the first link.
		loadProgram();
	}
	
	@Override
	protected byte[] doLink(final CommArea commArea, final CommChannel commChannel, final boolean syncOnReturn) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("0: syncOnReturn=" + syncOnReturn);
		}
		
		// A null linkable here means the last link ran with reinit set and dropped the instance,
		// so a fresh one is made.
		if (linkable == null) {
			loadProgram();
		}
		
		// programToLink keeps this call's instance even after linkable is cleared below.
		programToLink = linkable;
		
		// Don't re-use this program.
		if (reinit == true) {
			// Clearing linkable forces the next doLink to create a new instance instead of reusing
			// one that may hold state.
			linkable = null;
		}
		
		transactionEnvironment.setCommArea(commArea);
		
		// Trace the environment and the sorted system properties.
		if (LogSetup.IS_LOGGING) {
			// The TreeSet sorts the properties by key so the trace is stable; it also collapses
			// duplicate key=value strings.
			SortedSet<String> sorted = new TreeSet<String>();
			Properties prop = System.getProperties();
			Enumeration<?> enumer = prop.keys();
			while (enumer.hasMoreElements()) {
				String key = (String)enumer.nextElement();
				String value = prop.getProperty(key);
				sorted.add(key + "=" + value);				
			}
			Iterator<String> sortedIt = sorted.iterator();
			StringBuilder builder = new StringBuilder();
			while (sortedIt.hasNext()) {
				builder.append(sortedIt.next()).append("\n");
			}
			
			LogSetup.LOGGER.finest("1: environment=" + environment + ". environment.getClass().getName()=" + environment.getClass().getName() + 
					". environment.getAllEnvironmentKeyValuePairs()=" + environment.getAllEnvironmentKeyValuePairs() + "\nSystem.getProperties()=" + builder + "\n-----------------------------------------------");
		}		

		// The commarea and channel are set before link so the program sees them through
		// transactionEnvironment.
		transactionEnvironment.setChannel(commChannel);
		
		// Execute the program
		programToLink.link(transactionEnvironment, commArea, facility, environment);
		
		// Always explicitly return null.
		return null;
	}
}
