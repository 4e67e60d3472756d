/*
 * Declares a remote interface with three link overloads that each take a harness name, a transid
 * and a forceSync flag. They differ in whether they carry a CommArea, a CommArea plus a
 * CommChannel, or a CommStructure. Six no-argument lifecycle methods follow.
 */
package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;
import com.welbenex.etp.transaction.link.CommStructure;

import javax.ejb.EJBException;

public interface LinkDispatcherRemote 
{

    /**
     * Only this overload takes a CommChannel alongside the CommArea.
     */
    public abstract CommArea link
    (
        String harnessName, 
        String transid,
        CommArea commArea, 
        CommChannel commChannel,
        boolean forceSync
    );

    public abstract CommArea link
    (
        String harnessName, 
        String transid,
        CommArea commArea, 
        boolean forceSync
    );

    /**
     * Returns a CommStructure rather than a CommArea, matching the type it is given.
     */
    public abstract CommStructure link
    (
        String harnessName, 
        String transid,
        CommStructure commStructure, 
        boolean forceSync
    )
     ;

    /**
     * Unlike the link overloads, each lifecycle method declares EJBException.
     */
    public abstract void prepare()
         throws EJBException;

    public abstract void abort()
         throws EJBException;

    public abstract void commit()
         throws EJBException;

    public abstract void end()
         throws EJBException;

    public abstract void rollback()
         throws EJBException;

    public abstract void abend()
         throws EJBException;
    
}
