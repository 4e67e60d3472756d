/*
 * Loads key/value settings from the welbenex_mqi resource bundle into a shared static Properties
 * object, then reflectively instantiates the connection manager class named there as a single
 * instance. Subclasses supply the actual connect step through the abstract four-argument
 * mqConnect. The public mqConnect overloads reset a shared response, reserve a new integer handle,
 * call that step and cache each non-null connection under its handle, where getExistingConnection
 * finds it later.
 */
package com.welbenex.ecs.mqi;

import com.welbenex.ecs.mqi.api.MQIConnectOptions;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.welbenex.ecs.mqi.api.MQIConnectionManager;
import com.welbenex.ecs.mqi.api.MQIResponse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
* MQIConnectionManagerAbstract defines the common services for the connection manager implementation classes
*/

public abstract class MQIConnectionManagerAbstract implements MQIConnectionManager
{

	public static final String MQI_PROPERTIES_FILE="welbenex_mqi";
    /**
     * Declared before instanceConnectionManager on purpose, because static fields initialise in
     * textual order; moved below it, init would write into a still-null field.
     */
    private final static Properties configProperties = new Properties();
	
	/**
	 * Built once during class initialisation; stays null when the class cannot be loaded or
	 * instantiated, so getInstance can return null.
	 */
	private static final MQIConnectionManager instanceConnectionManager = initConnectionManager();

	/**
	* The connections created so far, keyed by their connection handle.
	* The getExistingConnection method looks connections up in this cache.
	*/
	private final Map <Integer, MQIConnection>existingConnectionsCache=new Hashtable<Integer, MQIConnection>();
	
	/**
	 * The constructor sets this to -1 so that the first handle nextHandle returns is 0.
	 */
	private int connectionHandle=0;
	private boolean logging = false;
	/**
	 * Shared by every connect call on this manager; each public mqConnect resets it to (0,0)
	 * before doing anything else.
	 */
	protected final MQIResponse response=new MQIResponse(0,0);

	
	public MQIConnectionManagerAbstract()
	{
		super();
		connectionHandle=-1;
	}
	
	
	private final static boolean init()
	{
		try
		{
			ResourceBundle resourcebundle = ResourceBundle.getBundle(MQI_PROPERTIES_FILE);
			if(resourcebundle!=null)
			{
				Enumeration<String> enumeration = resourcebundle.getKeys();
				while(enumeration.hasMoreElements())
				{
					// Every key in the bundle is copied as a String, so getPropValue's cast always
					// succeeds for bundle values.
					String propKey = enumeration.nextElement().toString();
					String propVal = resourcebundle.getString(propKey);
					configProperties.put(propKey,propVal);
				}
				if(getPropValueBoolean("com.welbenex.ecs.mqi.api.MQIConnectionManager.trace"))
				{
					logError("Found configuration properties file '"+MQI_PROPERTIES_FILE+"':");
					logError(""+configProperties);
				}
				
				
			}
			else
			{
				logError("Could not find configuration properties file '"+MQI_PROPERTIES_FILE+".The propeties are not loaded");
			}
			
			return true;
		
		}
		catch(MissingResourceException e)
		{
			logError("Could not find configuration properties file '"+MQI_PROPERTIES_FILE+".The propeties are not loaded");
			return false;
		}
	}

	/**
	 * Only initConnectionManager sets the flag, and only on the instance it creates, so managers
	 * constructed directly never log.
	 */
	private final boolean isLogging()
	{
		return this.logging;
	}

	private static void logException(Throwable throwable)
	{
		System.err.println("ConnectionManager: ");
		throwable.printStackTrace(System.err);
	}

	private static void logError(String s)
	{
		System.err.println("ConnectionManager: " + s);
	}
	
	private static MQIConnectionManager initConnectionManager()
	{
		init();
		
		String conManagerClassName=getPropValue("com.welbenex.ecs.mqi.api.MQIConnectionManager");
		if(conManagerClassName==null)
		{
			conManagerClassName="com.welbenex.ecs.mqi.jms.JMSConnectionManager";
		}
		
		boolean doLog=getPropValueBoolean("com.welbenex.ecs.mqi.api.MQIConnectionManager.trace");
		if(doLog) logError("Attempting to initialize connection manager implementation '"+conManagerClassName+"'");
		
		try 
		{
			// The cast is unchecked; a class that is not an MQIConnectionManager fails with
			// ClassCastException when newInstance's result is assigned, and the Throwable catch
			// turns that into a null instance.
			@SuppressWarnings("unchecked")
			Class<MQIConnectionManager> conManagerClass=(Class<MQIConnectionManager>) Class.forName(conManagerClassName);
			if(conManagerClass==null)
			{
				return null;
			}
			
			MQIConnectionManager conManagerInstance=conManagerClass.newInstance();			
			// The logging field is private to this class, so only instances of this abstract class
			// can receive the trace setting.
			if(MQIConnectionManagerAbstract.class.isInstance(conManagerInstance))
			{
				((MQIConnectionManagerAbstract)conManagerInstance).logging=doLog;
			}
			
			return conManagerInstance;
		} 
		catch (Throwable throwable) 
		{
			if(doLog)
			{
				logError("An exception occurred, e=");
				logException(throwable);
			}
			return null;
		}
	}

	
	public static String getQueueManager()
	{
		return getPropValue("queueManager");
	}

	protected static String getPropValue(String key) 
	{
		return (String) configProperties.get(key);
	}

	
	/**
	* Determines if the property name given has a true or false value, judged by the length of the trimmed value:
	* 1 char: y or t; 2 chars: anything but no; 3 chars: yes; 4 chars: true; 5 chars: anything but false
	* (case independent). Missing, empty and all other values result in false.
	*/
	protected static boolean getPropValueBoolean(String key) 
	{
		String value=getPropValue(key);
		if(value==null || value.length()==0) return false;
		// Trimming happens after the empty check, so an all-blank value such as "  " trims to
		// length 0, hits no case and gives false; "on" or "ok" (length 2) give true, while "off"
		// (length 3) gives false.
		value=value.trim();
		int length=value.length();
		switch(length)
		{
			case 1:
			{
				char firstChar=Character.toUpperCase(value.charAt(0));
				return firstChar=='Y' || firstChar=='T';
			}
			case 2:
			{
				return !"no".equalsIgnoreCase(value);
			}
			case 3:
			{
				return "yes".equalsIgnoreCase(value);
			}
			case 4:
			{
				return "true".equalsIgnoreCase(value);
			}
			case 5:
			{
				return !"false".equalsIgnoreCase(value);
			}
		}
		return false;
	}

	
	/**
	 * Hands out the shared static object itself, so changes made through it are seen by every
	 * later getPropValue call.
	 */
	protected static Properties getConfigProperties() 
	{
		return configProperties;
	}

	private void setReasonCode(int reasonCode)
	{
		response.assign(2,reasonCode);
	}

	private void addConnectionToCache(int handle,MQIConnection connection)
	{
		existingConnectionsCache.put(handle, connection);
	}
	
	private MQIConnection retrieveExistingConnectionFromCache(int handle)
	{
		return existingConnectionsCache.get(handle);
	}

	/**
	 * Wraps before overflow: from Integer.MAX_VALUE - 1 it returns MAX_VALUE, and the next call
	 * resets to -1 and returns 0. A reused handle still in the cache has its entry replaced by the
	 * new connection.
	 */
	private int nextHandle()
	{
		if(connectionHandle>Integer.MAX_VALUE-1) connectionHandle=-1;
		return ++connectionHandle;
	}
	
	private MQIConnection createConnection(String queueManagerName,MQIConnectOptions connectOptions,Object connectionParameter)
	{
		// The handle is reserved before the subclass connects, so a failed connect still uses up a
		// number.
		int conHandle=nextHandle();
		MQIConnection connection=mqConnect(queueManagerName,connectOptions,connectionParameter,conHandle);
		// A null from the subclass is not cached; the reason code stays whatever the subclass set
		// on response.
		if(connection==null)
		{
			if(isLogging())
			{
				MQIConnectionManagerAbstract.logError("Unable to create MQIConnection object");
			}
			return null;
		}
		else
		{
			addConnectionToCache(conHandle,connection);
			if(isLogging())
			{
				MQIConnectionManagerAbstract.logError("Returning MQIConnection object: "+connection);
			}
			return connection;
		}
	}
	
	/**
	 * Lets subclasses drop a handle when they close a connection; getExistingConnection returns
	 * null for it afterwards.
	 */
	protected void removeConnectionFromCache(int handle)
	{
		existingConnectionsCache.remove(Integer.valueOf(handle));
	}

	/**
	* Creates a MQIConnection instance from a connection parameter
	*/
	public MQIConnection mqConnect(Object connectionParameter)
	{
		response.assign(0, 0);
		
		if(isLogging())
		{
			MQIConnectionManagerAbstract.logError("Called mqConnect("+connectionParameter+")");
		}
			
		if(connectionParameter==null)
		{
			if(isLogging())
			{
				MQIConnectionManagerAbstract.logError("Connection parameter passed is null, returning MQRC_ADAPTER_CONN_LOAD_ERROR");
			}
			// MQRC_ADAPTER_CONN_LOAD_ERROR
			setReasonCode(2129);
			return null;
		}
		try
		{
			return createConnection(null,null,connectionParameter);
		}
		catch(Throwable throwable)
		{
			if(isLogging())
			{
				MQIConnectionManagerAbstract.logError("An exception occurred, e=");
				MQIConnectionManagerAbstract.logException(throwable);
			}
			response.assign(2, 2273);
			return null;
		}
	}
	
	abstract protected MQIConnection mqConnect(String queueManagerName, MQIConnectOptions connectOptions,Object connectionParameter,int conHandle);

	/**
	* Creates a MQIConnection instance for the named queue manager
	*/
	public MQIConnection mqConnect(String queueManagerName, MQIConnectOptions connectOptions)
	{
		response.assign(0, 0);
		if(isLogging())
		{
			MQIConnectionManagerAbstract.logError("Called mqConnect("+queueManagerName+", connectionOptions)");
		}
		if(queueManagerName!=null)
		{
			// Handles NUL-padded names: "QM1\0\0" becomes "QM1", and a name made only of NULs or
			// spaces becomes null.
			queueManagerName=queueManagerName.replace('\0',' ').trim();
			if(queueManagerName.trim().length()==0) queueManagerName=null;
		}
		
		try
		{
			return createConnection(queueManagerName,connectOptions,null);
		}
		catch(Throwable throwable)
		{
			if(isLogging())
			{
				MQIConnectionManagerAbstract.logError("An exception occurred, e=");
				MQIConnectionManagerAbstract.logException(throwable);
			}
			response.assign(2, 2273);
			return null;
		}
	}
		
	public MQIConnection getExistingConnection(int handle)
	{
		return retrieveExistingConnectionFromCache(handle);
	}
	
	public MQIResponse getResponse()
	{
		// Returns a copy, so callers cannot change the manager's shared response; they see the
		// result of the most recent connect call.
		return (MQIResponse) response.clone();
	}

	public static MQIConnectionManager getInstance() 
	{
		return instanceConnectionManager;
	}
	
	
}
