package com.welbenex.etp.transaction.journal;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import java.util.Hashtable;

public class Queue extends JournalProtocol
{
	public static final byte USER   = 0;
	public static final byte SYSTEM = 1;
	
	private TransactionQueue transactionQueue;
	private String           queueReference;
	private TransactionEnvironment         env;

	public Queue() { super(); }

	private void open () {
		// Open the Queue and access to it
		if (this.transactionQueue != null) return;

		String qname = "queue."+this.queueReference;
		String quri  = env.getParameter(qname);
		if (quri == null) throw new TransactionException(TransactionException.QIDERR);
		this.transactionQueue = env.obtainTransactionQueue(quri);
	}

	public void waitJournal (TransactionEnvironment env, int reqid) {
		super.waitJournal(env, reqid);

		if (this.transactionQueue == null) return;
		
		this.transactionQueue.commit();
   }

	public int writeJournal (TransactionEnvironment env, String jtypeid, byte[] userData, byte[] userPrefix, boolean wait, boolean noSuspend) {
		this.open();
		
		Hashtable<String,Object> message = new Hashtable<String,Object>();
		
		if (jtypeid == null) jtypeid = "\u0000\u0000";
		else
		if (jtypeid.length() == 1) jtypeid = jtypeid + "\u0000";
		else
		if (jtypeid.length() > 2) jtypeid = "\u0000\u0000";
		message.put("TYPEID", jtypeid);
		
		int taskNumber = 0;
		
		try {
			BridgeFacility facility = env.getPrincipalFacility();
			try {
				taskNumber = facility.getCurrentTaskInformation().getTaskNumber();
				message.put("TASKNUMBER", new Integer(taskNumber));
			}
			catch (Exception ignore) { }
			try {
				message.put("TRANSACTIONID", facility.getCurrentTaskInformation().getTransactionId());
			}
			catch (Exception ignore) { }
			try {
				message.put("TERMINALID", facility.getCurrentTaskInformation().getTerminalId());
			}
			catch (Exception ignore) { }
		}
		catch (Throwable ignore) { }
		
		if (userPrefix != null) message.put("USERPREFIX", userPrefix);
		if (userData != null) message.put("USERDATA", userData);
		message.put("SOURCE", "USER");
		
		int reqid = ++this.reqid;
		message.put("ID", new Integer(reqid));

		this.transactionQueue.enq(message);
		
		if (wait) this.waitJournal(env, reqid);
		return reqid;
	}

	public void setReference (String ref) {
		this.queueReference = ref;
	}

	public void initialize (TransactionEnvironment env) {
		this.env = env;
	}
	
	public void service (TransactionEnvironment env, TransactionTags tags, Object[] call) {
		if (tags.contains("RESTART")) this.restart();
	}
	
	public void prepare () throws TransactionException { }
	
	public void abort () throws TransactionException { }
	
	public void commit () throws TransactionException { }
	
	public void rollback () throws TransactionException { }
	
	public void end () { this.transactionQueue=null; }
	
	public void abend () { this.transactionQueue=null; }
	
	private void restart () {
		if (this.transactionQueue != null) this.transactionQueue.commit();
		this.transactionQueue = null;
		this.open();
	}

	public void dump (TransactionEnvironment env, TransactionTags tags, Object[] call) {
		String module = this.getClass().getName();
		
		env.dump(module, "Service Active");
		env.dump(module, "ReqId   : "+this.reqid);
		env.dump(module, "QueueRef: "+this.queueReference);
		env.dump(module, "TrnQueue: "+this.transactionQueue);
	}

}
