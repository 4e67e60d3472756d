package com.welbenex.ecs.api;

import com.welbenex.ecs.ezasoket.EzasoketContext;

/**
 * What a library call (ICallTarget2) may ask of the calling program's environment: the condition
 * code, the socket context, JMS and JDBC connections, EXTERNAL items, modules, objects kept in the
 * transaction environment, and whether it runs under a transaction monitor.
 */
public interface IProgramEnvironment {
    /**
     * setCC and getCC write and read the condition code of the calling program.
     */
    void setCC(int value);

    EzasoketContext getEzasoketContext();

    boolean isExecutingInTransactionEnvironment();

    Object getJMSConnection(String name);

    /**
     * Registering a JMS or JDBC connection may throw; the getters look it up by the same name.
     */
    void setJMSConnection(String name, Object con) throws Exception;

    int getCC();

    /** An EXTERNAL item or file of the run unit by name. */
    Object getExternal(String name);

    /** Objects kept for the program in its transaction environment. */
    Object get(Object key);

    Object put(Object key, Object value);

    Object remove(Object key);

    Object getJDBCConnection(String name);

    void setJDBCConnection(String name, Object con) throws Exception;

    IModule getModule(String moduleName);
}
