/*
 * Implements named-resource enqueue and dequeue for a transaction, making tasks take turns through
 * a map shared through the environment. ENQ and DEQ first turn the RESOURCE value into a key
 * string, then choose a lifetime and call the protected enq and deq hooks, which route to the
 * JNDI-named variants. A granted name is written to env.getAppResourceQueues() under prefix +
 * "etp_resource_" + key and recorded in one of two per-instance tables chosen by lifetime. commit
 * and rollback release the unit-of-work names, and end and abend release both tables. initialize
 * must run first because it sets the task number, the prefix and the environment that the release
 * path uses.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.xml.bind.DatatypeConverter;

public class TaskControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TaskControl {

    private Context ctx;
    /**
     * Transaction number taken at initialize; a held resource is enqueued again or released only
     * when its recorded number matches this.
     */
    private int taskNumber;
    /**
     * Prepended to every shared-map key so that different configurations keep separate names; it
     * stays empty until initialize sets it.
     */
    private String prefix;
    private com.welbenex.etp.transaction.api.TransactionEnvironment tranenv;

    private boolean logging = false;

    public TaskControl() {
        super();
        this.prefix = "";
    }

    /**
     * The key must be built exactly as in enq so that the same RESOURCE and LENGTH reach the same
     * shared entry.
     */
    @Override
    public void deq(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] retrieve) {
        int i;
        String res = null;
        // Without RESOURCE the request does nothing.
        i = tags.indexOf("RESOURCE");
        if (i >= 0) {
            if (retrieve[i] instanceof IDatatype) {
                // A data item is keyed by the hex of its bytes, so the key is twice LENGTH
                // characters long. For example, 3 bytes with LENGTH 5 become 6 hex digits plus 4
                // more for two SPACE_BYTE pad bytes.
                byte buff[] = ((IDatatype) retrieve[i]).toByteArray();
                int j = tags.indexOf("LENGTH");
                if (j >= 0) {
                    int len = ParameterParser.toInt(retrieve[j]);
                    // LENGTH outside 1 to 255 fails with LENGERR, carrying the length as text.
                    if (len < 1 || len > 255) {
                        throw new TransactionException(String.valueOf(len), TransactionException.LENGERR, 1);
                    }
                    if (len < 0 || len == buff.length)
                        res = DatatypeConverter.printHexBinary(buff);
                    else if (len < buff.length)
                        res = DatatypeConverter.printHexBinary(Arrays.copyOfRange(buff, 0, len));
                    else {
                        byte[] spaces = null;
                        if (buff.length < len)
                            spaces = new byte[len - buff.length];
                        if (spaces != null)
                            Arrays.fill(spaces, Variable.SPACE_BYTE);
                        res = DatatypeConverter.printHexBinary(buff) + DatatypeConverter.printHexBinary(spaces);
                    }
                } else
                    res = DatatypeConverter.printHexBinary(buff);
            } else {
                // Plain values are cut or padded to LENGTH. For example, "ABC" with LENGTH 20
                // grows to 19 and then 35 characters in steps of 16 spaces, and is then cut to 20.
                res = ParameterParser.toString(retrieve[i]);
                int j = tags.indexOf("LENGTH");
                if (j >= 0) {
                    int len = ParameterParser.toInt(retrieve[j]);
                    if (len < 1 || len > 255) {
                        throw new TransactionException(String.valueOf(len), TransactionException.LENGERR, 1);
                    }
                    if (len < 0 || len == res.length())
                        ;
                    else if (len < res.length()) {
                        res = res.substring(0,len);
                    } else {
                        while (res.length() < len)
                            res = res + "                ";
                        res = res.substring(0,len);
                    }
                }
            }
            // lifetime: 246 = unit of work, 233 = task
            int type = 246;
            // UOW, LUW and TASK are checked in that order before MAXLIFETIME; with none of them
            // the unit-of-work lifetime stays.
            if (tags.contains("UOW"))
                type = 246;
            else if (tags.contains("LUW"))
                type = 246;
            else if (tags.contains("TASK"))
                type = 233;
            else {
                i = tags.indexOf("MAXLIFETIME");
                if (i >= 0) {
                    type = ParameterParser.toInt(retrieve[i]);
                }
            }

            // Any other MAXLIFETIME value fails with INVREQ and resp2 2.
            switch (type) {
                case 233:
                case 246:
                    // Passing true selects the unit-of-work table, and false selects the task
                    // table.
                    deq(env, res, type == 246);
                    return;

                default:
                    break;
            }
            throw new TransactionException(String.valueOf(type), TransactionException.INVREQ, 2);
        }
    }

    @Override
    public void enq(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] retrieve) {
        int i;
        String res = null;
        i = tags.indexOf("RESOURCE");
        if (i >= 0) {
            if (retrieve[i] instanceof IDatatype) {
                byte buff[] = ((IDatatype) retrieve[i]).toByteArray();
                int j = tags.indexOf("LENGTH");
                if (j >= 0) {
                    int len = ParameterParser.toInt(retrieve[j]);
                    if (len < 1 || len > 255) {
                        throw new TransactionException(String.valueOf(len), TransactionException.LENGERR, 1);
                    }
                    if (len < 0 || len == buff.length)
                        res = DatatypeConverter.printHexBinary(buff);
                    else if (len < buff.length)
                        res = DatatypeConverter.printHexBinary(Arrays.copyOfRange(buff, 0, len));
                    else {
                        byte[] spaces = null;
                        if (buff.length < len)
                            spaces = new byte[len - buff.length];
                        if (spaces != null)
                            Arrays.fill(spaces, Variable.SPACE_BYTE);
                        res = DatatypeConverter.printHexBinary(buff) + DatatypeConverter.printHexBinary(spaces);
                    }
                } else
                    res = DatatypeConverter.printHexBinary(buff);
            } else {
                res = ParameterParser.toString(retrieve[i]);
                int j = tags.indexOf("LENGTH");
                if (j >= 0) {
                    int len = ParameterParser.toInt(retrieve[j]);
                    if (len < 1 || len > 255) {
                        throw new TransactionException(String.valueOf(len), TransactionException.LENGERR, 1);
                    }
                    if (len < 0 || len == res.length())
                        ;
                    else if (len < res.length()) {
                        res = res.substring(0,len);
                    } else {
                        while (res.length() < len)
                            res = res + "                ";
                        res = res.substring(0,len);
                    }
                }
            }

            // NOSUSPEND later forces the retry count to 0, so only one attempt is made.
            boolean nosuspend = tags.contains("NOSUSPEND");
            // lifetime: 246 = unit of work, 233 = task
            int type = 246;
            if (tags.contains("UOW"))
                type = 246;
            else if (tags.contains("LUW"))
                type = 246;
            else if (tags.contains("TASK"))
                type = 233;
            else {
                i = tags.indexOf("MAXLIFETIME");
                if (i >= 0) {
                    type = ParameterParser.toInt(retrieve[i]);
                }
            }

            switch (type) {
                case 233:
                case 246:
                    // A retry of -1 means wait until the name is free, and the WAIT option keeps
                    // that value. RETRYINTERVAL is the pause between attempts in milliseconds,
                    // with a default of 1000.
                    int retry = -1;
                    long interval = 1000L;

                    i = tags.indexOf("RETRIES");
                    if (i >= 0)
                        retry = ParameterParser.toInt(retrieve[i]);
                    else if (tags.indexOf("WAIT") >= 0)
                        retry = -1;

                    i = tags.indexOf("RETRYINTERVAL");
                    if (i >= 0)
                        interval = ParameterParser.toLong(retrieve[i]);
                    enq(env, res, type == 246, nosuspend, retry, interval);
                    return;

                default:
                    break;
            }
            throw new TransactionException(String.valueOf(type), TransactionException.INVREQ, 2);
        }
    }

    @Override
    public void suspend(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] retrieve) {
        // Only yields the thread; no resource state changes.
        Thread.yield();
    }

    /**
     * Overridable hooks; the default versions delegate to the shared-map implementation below.
     */
    protected void enq(com.welbenex.etp.transaction.api.TransactionEnvironment env, String res, boolean luw, boolean nosuspend, int retry, long interval) {
        enqJNDI(env, res, luw, nosuspend, retry, interval);
    }

    protected void deq(com.welbenex.etp.transaction.api.TransactionEnvironment env, String res, boolean luw) {
        deqJNDI(env, res, luw);
    }

    protected void deqUnitOfWork() {
        deqUnitOfWorkJNDI();
    }

    protected void deqAll() {
        deqAllJNDI();
    }

    private void enqJNDI(com.welbenex.etp.transaction.api.TransactionEnvironment env, String res, boolean luw, boolean nosuspend, int retry, long interval) {
        boolean b = false;
        TaskControlResource uow = null;
        if (luw)
            uow = uowResources.get(res);
        else
            uow = taskResources.get(res);

        // A name already in this instance's table is not claimed again. A matching task number
        // calls enq on the record, and either way the shared map is left untouched.
        if (uow != null) {
            if (uow.getTaskNumber() == this.taskNumber)
                uow.enq();
            return;
        }

        String jndi = this.prefix + "etp_resource_" + res;
        uow = new TaskControlResource(res, taskNumber);

        int retryCount = 0;
        if (nosuspend)
            retry = 0;
        // A count of 3 gives three attempts with two sleeps, since no sleep follows the last
        // failure. A count of 0 gives one attempt; if it fails, retry drops to -1 and ENQBUSY is
        // thrown.
        if (retry >= 0) {
            do {
                // The check and the put are a single call, so only one task testing at the same
                // moment can see the name free.
                Integer task = new Integer(env.getTransactionNumber());
                // The stored value is the environment's transaction number, which records which
                // task holds the name.
                if (env.getAppResourceQueues().putIfAbsent(jndi, task) == null) {
                    b = true;
                    if (logging) {
                        System.out.println("TaskControl::enq::" + jndi + " retries=" + retry);
                        System.out.println("TaskControl::task::" + task);
                    }
                } else {
                    retry--;
                    if (retry > 0)
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException ignore) {}
                }
            } while (!b && retry > 0);
        } else {
            // Keeps trying until the name is free, sleeping interval milliseconds between
            // attempts; an interrupt is ignored and the loop continues.
            do {
                Integer task = new Integer(env.getTransactionNumber());
                if (env.getAppResourceQueues().putIfAbsent(jndi, task) == null) {
                    b = true;
                    if (logging) {
                        System.out.println("TaskControl::enq::" + jndi);
                        System.out.println("TaskControl::task::" + task);
                    }
                } else
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException ignore) {}
            } while (!b);
        }
        // The local table is written only after the shared claim succeeds, so the release paths
        // remove only names this instance added.
        if (b) {
            if (luw)
                uowResources.put(res, uow);
            else
                taskResources.put(res, uow);
        } else
            throw new TransactionException("JNDI name '" + jndi + "' already exists.", TransactionException.ENQBUSY);
    }

    private void deqJNDI(com.welbenex.etp.transaction.api.TransactionEnvironment env, String res, boolean luw) {
        TaskControlResource uow = null;
        if (luw)
            uow = uowResources.get(res);
        else
            uow = taskResources.get(res);
        if (uow != null) {
            if (uow.getTaskNumber() == this.taskNumber) {
                // The shared entry is removed only when the record's deq returns true; otherwise
                // the name stays held.
                if (uow.deq()) {
                    final String jndi = this.prefix + "etp_resource_" + res;
                    if (luw)
                        uowResources.remove(res);
                    else
                        taskResources.remove(res);
                    try {
                        if (logging) {
                            System.out.println("TaskControl::deq::" + jndi);
                        }
                        // A NullPointerException from this removal is ignored, so the local record
                        // is still dropped.
                        env.getAppResourceQueues().remove(jndi);
                    } catch (NullPointerException ignore) {
                    }
                }
            }
        }
    }

    private void deqUnitOfWorkJNDI() {
        deq(uowResources);
        // The table is cleared after its names are removed, so a later release does not remove
        // them again.
        uowResources.clear();
    }

    private void deqAllJNDI() {
        deq(uowResources);
        uowResources.clear();

        deq(taskResources);
        taskResources.clear();
    }

    /**
     * Keys are raw resource names, so the prefix is added again to reach the shared key. This uses
     * tranenv, so initialize must have run.
     */
    private void deq(Hashtable<String, TaskControlResource> res) {
        String jndi;
        Enumeration<String> en = res.keys();
        while (en.hasMoreElements()) {
            jndi = en.nextElement();
            jndi = this.prefix + "etp_resource_" + jndi;
            try {
                if (logging) {
                    System.out.println("TaskControl::deq::" + jndi);
                }
                this.tranenv.getAppResourceQueues().remove(jndi);
            } catch (NullPointerException ignore) {
            }
        }
    }


    @Override
    public void initialize(com.welbenex.etp.transaction.api.TransactionEnvironment env) {
        this.tranenv = env;
        this.ctx = env.getNamingContext(null);
        this.taskNumber = env.getTransactionNumber();
        // The prefix is trimmed and its spaces become underscores; for example, " my app " becomes
        // "my_app".
        this.prefix = env.getParameter("resource.prefix");
        if (this.prefix == null) {
            this.prefix = "";
        } else {
            this.prefix = this.prefix.trim().replace(' ', '_');
        }
        // Any value of the parameter, even an empty one, turns on console logging.
        this.logging = env.getParameter("logtaskcontrol") != null;
    }

    @Override
    public void commit() throws TransactionException {
        // Only unit-of-work names are released here; names held with task lifetime stay held until
        // end or abend.
        deqUnitOfWork();
    }

    @Override
    public void rollback() throws TransactionException {
        deqUnitOfWork();
    }

    @Override
    public void end() {
        // Releases names of both lifetimes.
        deqAll();
    }

    @Override
    public void abend() {
        deqAll();
    }

    /**
     * Per-instance records keyed by the raw resource name, one table for each lifetime; Hashtable
     * methods are synchronized.
     */
    private final Hashtable<String, TaskControlResource> taskResources = new Hashtable<>();
    private final Hashtable<String, TaskControlResource> uowResources = new Hashtable<>();
}
