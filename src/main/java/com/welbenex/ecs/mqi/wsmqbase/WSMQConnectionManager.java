/*
 * Creates connections to IBM MQ through the base Java classes for the shared MQI connection
 * manager. At class load the "mqi2basejava" resource bundle, when present, is merged into the
 * shared configuration properties. The first mqConnect copies those properties into the
 * process-wide MQEnvironment, sets the port and tracing once, and every call then wraps a new or
 * supplied MQQueueManager in a WSMQConnection.
 */
package com.welbenex.ecs.mqi.wsmqbase;

import com.welbenex.ecs.mqi.MQIConnectionManagerAbstract;
import com.welbenex.ecs.mqi.api.MQIConnectOptions;
import com.welbenex.ecs.mqi.api.MQIConnection;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class WSMQConnectionManager extends MQIConnectionManagerAbstract {
	
	/**
	 * Guards the one-time MQEnvironment setup; MQEnvironment is static, so the first connection's
	 * settings apply to every later one.
	 */
	private boolean environmentConfigured = false;
	/**
	 * True only when a numeric trace level was configured; it gates the informational log lines
	 * and is passed to each new connection.
	 */
	private boolean logging = false;
	static {
		loadBundleProperties();
	}

	/**
	 * A missing bundle leaves the shared properties unchanged and returns false; bundle keys
	 * overwrite any equal keys already present.
	 */
	private static boolean loadBundleProperties() {
		Properties props = MQIConnectionManagerAbstract.getConfigProperties();
	    try {
	        ResourceBundle bundle = ResourceBundle.getBundle("mqi2basejava");
	        if (bundle==null) {
	        	return false;
	        }
	        Enumeration<String> e = bundle.getKeys();
	        while (e.hasMoreElements()) {
	        	String key = e.nextElement().toString();
	            String value = bundle.getString(key);
	            props.put(key,value);
	        }
	        return true;
	    } catch( MissingResourceException e ) {
	    	return false;
	    }
	}
	
	private void logException(MQException e) {
		System.err.println("WSMQConnectionManager: ");
		e.printStackTrace(System.err);
	}

	private void logMessage(String s) {
		System.err.println("WSMQConnectionManager: "+s);
	}

	void removeConnection(int h) {
		super.removeConnectionFromCache(h);
	}

	@Override
	protected MQIConnection mqConnect(String queueManagerName, MQIConnectOptions co, Object queueManager, int h) {
			if (!environmentConfigured) {
				environmentConfigured = true;
				MQEnvironment.properties = (Properties) MQIConnectionManagerAbstract.getConfigProperties().clone();
				// Defaults to 1414 when no port is configured. The key is then removed from this
				// copy of the properties; the shared configuration keeps it. A port that is not a
				// number throws NumberFormatException out of this method.
				MQEnvironment.port = MQEnvironment.properties.get("port")==null?1414:Integer.parseInt((String) MQEnvironment.properties.get("port"));
				MQEnvironment.properties.remove("port");
				// A numeric level enables MQ tracing and sends MQ exception logs to standard
				// error; a non-numeric value is ignored, so tracing is then disabled.
				String logOutput = MQIConnectionManagerAbstract.getPropValue("com.welbenex.ecs.mqi.wsmqbase.trace_level");
				if (logOutput!=null) {
					try {
						MQEnvironment.enableTracing(Integer.parseInt(logOutput));
						logging = true;
						MQException.log = new OutputStreamWriter(System.err);
					} catch (NumberFormatException ex) {
					}
				}
				if (!logging ) {
					MQEnvironment.disableTracing();
					MQException.log = null;
				}
		}
		int options = 0;
		if (co!=null) {
			options = co.getOptions();
		}
		if (logging) {
			logMessage("Creating connection for queue manager '"+queueManagerName+"', options="+options+", connection="+queueManager);
		}
        try {
        	// A supplied queue manager is reused as is; only when none is given is a new one
        	// created with the connect options, 0 when none are passed.
        	if (queueManager == null) {
				queueManager = new MQQueueManager(queueManagerName,options);
				if (logging) {
					logMessage("Created MQQueueManager object, connection="+queueManager);
			    }
        	}
			WSMQConnection connection = new WSMQConnection((MQQueueManager) queueManager,h,logging);
			if (logging) {
				logMessage("Returning successfully");
			}
        	return connection;
		} catch (MQException e) {
			// Failures are logged even when logging is off, and their codes go to the manager's
			// response before null is returned.
			logMessage("An exception occurred, e=");
			logException(e);
			response.assign(e.completionCode, e.reasonCode);
			return null;
		}
	}
	
}
