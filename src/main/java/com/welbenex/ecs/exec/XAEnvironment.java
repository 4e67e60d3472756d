package com.welbenex.ecs.exec;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.Configuration;
import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.ResourceLoader;
import bitronix.tm.resource.jdbc.PoolingDataSource;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.NotSupportedException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * XAEnvironment sets up the transaction manager and its XA data sources
 * and gives access to their connections.
 */
public class XAEnvironment {

	/**
	 * Context, loader and manager are static, so one setup serves the whole process.
	 */
	private static javax.naming.Context ctx = null;
	private static ResourceLoader rloader;

	private static BitronixTransactionManager btm = null;

	/**
	 * Hook for external initialization; does nothing.
	 */
	static public void init() {
	}

	/**
	 * Sets up the transaction manager from a resource file and returns a JNDI context that
	 * resolves its data sources.
	 */
	static public javax.naming.Context initExternal(String configFileName, String serverName) throws NamingException {

		Hashtable<Object, Object> env = new Hashtable<Object, Object>();
		env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "bitronix.tm.jndi.BitronixInitialContextFactory");

		// Configuration is set before the resource loader and manager are fetched.
		Configuration conf = TransactionManagerServices.getConfiguration();
		// With no server name, the configured id (bitronix.tm.serverId) stays, else the manager's
		// default (the local IP address), so the id is the same from run to run.
		conf.setServerId(serverName != null ? serverName : conf.getServerId()); 
		conf.setDisableJmx(true);
		conf.setResourceConfigurationFilename(configFileName);
		
		rloader = TransactionManagerServices.getResourceLoader();
		
		// Resources that fail to load are reported but do not stop setup.
		int failedToLoadCnt = rloader.init();
		if (failedToLoadCnt > 0) {
			System.err.println("failed to load " + failedToLoadCnt + " resources");
		}
		ctx = new InitialContext(env);
		btm = TransactionManagerServices.getTransactionManager();

		return ctx;
	}

	public static void closeXADataSources() {
		// Requires initExternal to have run first, since rloader is only set there.
		Map<?, ?> rmap = rloader.getResources();

		for (Object obj : rmap.values()) {
			if (obj instanceof PoolingDataSource) {
				((PoolingDataSource) obj).close();
			}
		}
	}
	
	/**
	 * @return a connection for each pooling data source, keyed by resource name
	 */
	public static Map<String, Object> getConnections() throws SQLException {
		Map<String, Object> connectionMap = new HashMap<>();
		
		Map<?, ?> rmap = rloader.getResources();

		// Only pooling data sources under String keys get a connection; other entries are skipped.
		for (Map.Entry<?, ?> entry : rmap.entrySet()) {
			Object objVal = entry.getValue();
			Object objKey = entry.getKey();
			if (objVal instanceof PoolingDataSource && objKey instanceof String) {
				Object conn = ((PoolingDataSource) objVal).getConnection();
				connectionMap.put((String) objKey, conn);
			}
		}
		
		return connectionMap;
	}

	/**
	 * @param name JNDI name of the data source
	 * @return a connection, or null if the name is not a pooling data source
	 */
	public static Connection getConnection(String name) throws SQLException {
		Object obj = null;
		try {
			// Lookup failures are printed and fall through to a null return.
			obj = ctx.lookup(name);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (obj instanceof PoolingDataSource) {
			return ((PoolingDataSource) obj).getConnection();
		}
		return null;
	}

	public static void begin() throws NotSupportedException, SystemException {
	}

	public static void commit() throws SecurityException, IllegalStateException, RollbackException,
			HeuristicMixedException, HeuristicRollbackException, SystemException, NotSupportedException {
	}

	public static void rollback() throws IllegalStateException, SecurityException, SystemException,
			NotSupportedException {
	}

	public static void shutdown() throws SecurityException, IllegalStateException, RollbackException,
			HeuristicMixedException, HeuristicRollbackException, SystemException {
	}

	/**
	 * Determine if a transaction manager has been set up
	 * 
	 * @return true if a transaction manager exists
	 */
	public static boolean isTransactionManaged() {
			// True only after initExternal has fetched the manager.
			return (btm != null);
	}

}
