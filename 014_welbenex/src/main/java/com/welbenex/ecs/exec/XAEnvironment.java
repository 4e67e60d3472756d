/*
 * Holds one Bitronix JTA transaction manager and its pooled JDBC data sources in static fields,
 * and hands out connections and transaction control through them. initExternal must run first: it
 * sets the shared configuration, loads resources from the given file, opens a JNDI context and
 * fetches the manager, filling the fields that the other methods read. Connections come either by
 * JNDI name or all at once keyed by resource name. begin, commit and rollback act on the manager's
 * current transaction, and closeXADataSources and shutdown release the pools and the manager.
 */
package com.welbenex.ecs.exec;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.Configuration;
import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.ResourceLoader;
import bitronix.tm.resource.jdbc.PoolingDataSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

public class XAEnvironment
{
    /**
     * Only initExternal sets these; any method that uses them before it runs throws
     * NullPointerException.
     */
    private static Context ctx;
    private static ResourceLoader rloader;
    private static BitronixTransactionManager btm;
    
    public static void init()
    {

    }
    
    public static Context initExternal(String configFileName, String serverName) throws NamingException
    {
        Hashtable<Object, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "bitronix.tm.jndi.BitronixInitialContextFactory");

        Configuration conf = TransactionManagerServices.getConfiguration();
        // Without a server name, the configured id (bitronix.tm.serverId) stays, else the
        // manager's default (the local IP address), so the id is the same from run to run.
        conf.setServerId(serverName != null ? serverName : conf.getServerId());
        // The configuration is changed before the resource loader and manager are fetched below,
        // so they start with these settings.
        conf.setDisableJmx(true);

        conf.setResourceConfigurationFilename(configFileName);

        rloader = TransactionManagerServices.getResourceLoader();

        // init returns the number of resources that failed to load; failures are only printed, so
        // the context may lack some names.
        int failedToLoadCnt = rloader.init();

        if (failedToLoadCnt > 0)
            System.err.println("failed to load " + failedToLoadCnt + " resources");

        // The factory set in env resolves lookups against the Bitronix resource registry, which
        // getConnection relies on.
        ctx = new InitialContext(env);
        btm = TransactionManagerServices.getTransactionManager();

        return ctx;
    }

    public static void closeXADataSources()
    {
        Map<?, ?> rmap = rloader.getResources();
        
        for (Object obj : rmap.values())
        {
            if (obj instanceof PoolingDataSource)
                ((PoolingDataSource) obj).close();
        }
    }

    /**
     * Opens a new connection for each pooled data source with a String key, so the caller owns
     * every returned connection and must close it.
     */
    public static Map<String, Object> getConnections() throws SQLException
    {
    	 Map<String, Object> connectionMap = new HashMap<String, Object>();
    	 
    	Map<?,?> rmap = rloader.getResources();
         for (Map.Entry<?,?> entry : rmap.entrySet()) {
             Object objVal = entry.getValue();
             Object objKey = entry.getKey();
             if(objVal instanceof PoolingDataSource && objKey instanceof String) {
            	 java.sql.Connection conn = ((PoolingDataSource) objVal).getConnection();
            	 connectionMap.put((String)objKey, conn);
             }
        }
         
         return connectionMap; 
    }
    
    /**
     * A failed lookup is printed and gives null, as does a name bound to anything other than a
     * PoolingDataSource.
     */
    public static java.sql.Connection getConnection(String name) throws SQLException
    {
        Object obj = null;
        
        try
        {
            obj = ctx.lookup(name);
        } catch (NamingException e)
        {
            e.printStackTrace();
        }
        
        if (obj instanceof PoolingDataSource)
            return ((PoolingDataSource) obj).getConnection();
        
        return null;
    }

    public static void begin() throws NotSupportedException, SystemException
    {
        btm.begin();
    }
    
    public static void commit() throws SecurityException, IllegalStateException, RollbackException, 
                                        HeuristicMixedException, HeuristicRollbackException, SystemException
    {
        btm.commit();
    }
    
    public static void rollback() throws IllegalStateException, SecurityException, SystemException
    {
        btm.rollback();
    }
    
    public static void shutdown()
    {
        btm.shutdown();
    }

    /**
     * True once initExternal has fetched the manager; shutdown does not clear the field, so it
     * stays true afterwards.
     */
    public static boolean isTransactionManaged() {
        return btm != null;
    }

}
