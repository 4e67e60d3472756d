package com.welbenex.etp.transaction.link;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This is a program instance that uses default mechanisms to link to 
 * the facilities program interface. This class loads the Linkable 
 * implementation class through the program ClassLoader, falling back 
 * to the thread context ClassLoader.
 * <p>
 * This component only performs link calls.
 */
public class ProgramDEFAULT extends Program
{

	/**
	 * Program class, so we can auto instantiate it
	 */
	private Class<?> programClass;

	private String name;

	/**
	 * Constructor. Always call the initialize methods after construction.
	 */
	public ProgramDEFAULT()
	{
	}

    /**
     * Creates a fresh Linkable from the class resolved in initializeProgram. It is called again
     * from doLink whenever linkable was cleared for reinitialization, so each such link gets a new
     * instance.
     */
    private void loadProgram(){
		if (LogSetup.IS_LOGGING)
		{
			LogSetup.LOGGER.finer("programName="+programName+". name="+name);
		}
		try
		{
			if (programClass == null)
			{
				// The class is null only if initializeProgram was never run or never finished,
				// since it either sets the class or throws.
				throw new TransactionException("Program '"+programName+"', No Such Class", 16, 16);
			}
			linkable = (Linkable) programClass.newInstance();
			if (linkable == null)
			{
				throw new TransactionException("Program '"+programName+"', No Such Instance", 16, 16);
			}
		}
		catch (InstantiationException e)
		{
			throw new TransactionException(e, "Program '"+programName+"', Class '"+name+"'", 27, 2);
		}
		catch (IllegalAccessException e)
		{
			throw new TransactionException(e, "Program '"+programName+"', Class '"+name+"'", 70, 101);
		}
		catch (SecurityException e)
		{
			throw new TransactionException(e, "Program '"+programName+"', Class '"+name+"'", 70, 101);
		}
    }
	/**
	 * Program initialization method. Resolves the program class from the URI and instantiates it.
	 */
	@Override
	protected void initializeProgram()
	{
		if (LogSetup.IS_LOGGING)
		{
			LogSetup.LOGGER.finer("uri="+uri);
		}
		// The class name is the part of the URI after the first colon, or the whole URI when there
		// is none. For example "DEFAULT:com.x.Pay" gives "com.x.Pay".
		name = uri;
		int i = uri.indexOf(':');
		if (i >= 0)
		{
			name = uri.substring(i+1);
		}
		try
		{
			// Passing false defers static initialization of the class until newInstance in
			// loadProgram runs.
			programClass = Class.forName(name, false, classLoader);
		}
		catch (ClassNotFoundException e)
		{
			try
			{
				// Only a class that the program ClassLoader cannot find is looked up through the
				// thread context ClassLoader.
				programClass = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
			}
			catch (ClassNotFoundException e1)
			{
				throw new TransactionException(e1, "Program '"+programName+"', Class '"+name+"'", 27, 3);
			}
		}
		loadProgram();
	}

	

	/**
	 * Do the program linkage
	 */
	@Override
	protected byte[] doLink(CommArea commArea, CommChannel channel, boolean syncOnReturn)
	{
		if (LogSetup.IS_LOGGING)
		{
			LogSetup.LOGGER.finer("0: syncOnReturn="+syncOnReturn);
		}
		if (linkable == null)
		{
			loadProgram();
		} 
		// The instance is kept in programToLink before linkable may be cleared, so this link still
		// runs against it.
		programToLink = linkable;
		// A program that must be reinitialized gets a new instance on the next link.
		if (reinit)
		{
			linkable = null;
		}
		
		// The comm area and the channel are set on the shared transaction environment before link
		// is called, because the program reads them from there.
		transactionEnvironment.setCommArea(commArea);
		if (LogSetup.IS_LOGGING)
		{
			// A sorted set lists the system properties in key order, which makes the finest-level
			// dump easier to compare between runs.
			SortedSet<String> set = new TreeSet<String>();
			Properties props = System.getProperties();
			for (Enumeration<Object> e = props.keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				String value = props.getProperty(key);
				set.add(key + "=" + value);
			}
			Iterator<String> itr = set.iterator();
			StringBuilder sb = new StringBuilder();
			while (itr.hasNext())
			{
				String out = itr.next();
				sb.append(out).append("\n");
			}
			LogSetup.LOGGER.finest("1: environment="+environment+". environment.getClass().getName()="+environment.getClass().getName()+". environment.getAllEnvironmentKeyValuePairs()="+environment.getAllEnvironmentKeyValuePairs()+"\nSystem.getProperties()="+sb+"\n-----------------------------------------------");
		}
		transactionEnvironment.setChannel(channel);
		
		programToLink.link(transactionEnvironment, commArea, facility, environment);
		return null;
	}
}
