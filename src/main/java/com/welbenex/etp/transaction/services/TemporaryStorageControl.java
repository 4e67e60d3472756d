/*
 * Carries out temporary storage queue commands (write, read, delete) on TransactionQueue objects
 * obtained from the transaction environment. Each public command reads its options from
 * tag-indexed parameters: the queue name from QUEUE or QNAME and an optional SYSID, which the
 * environment resolves or else SYSIDERR is raised. It then picks a queue URI from the
 * environment's "queue." mappings, falling back to the "default" mapping and then to "AUTOGEN_"
 * plus the name. Protected helpers perform the queue calls and turn 1-based item numbers into
 * 0-based ones. Reading a queue that does not exist raises QIDERR, except for one transaction and
 * queue pair that is first filled with BMS map names.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.TransactionQueue;
import com.welbenex.etp.transaction.utils.ClassPathUtils;

import java.util.SortedSet;

public class TemporaryStorageControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.TemporaryStorageControl {
	public TemporaryStorageControl() {
	}
	
	/**
	 * Does nothing when neither queue tag is present. The name is only trimmed here; the helper
	 * replaces disallowed characters.
	 */
	public void delete(TransactionEnvironment transactionEnvironment,TransactionTags transactionTags, Object[] transactionParameters) {
		int index = transactionTags.indexOf("QUEUE");
		if (index<0) {
			index = transactionTags.indexOf("QNAME");
		}
		if (index>=0) {
			String queue = ParameterParser.toString(transactionParameters[index]).trim();
			String sysId = null;
			index = transactionTags.indexOf("SYSID");
			if (index>=0) {
				sysId = transactionEnvironment.getSysId(ParameterParser.toString(transactionParameters[index]).trim());
				if (sysId==null) {
					throw new TransactionException(TransactionException.SYSIDERR);
				}
			}
			this.delete(transactionEnvironment, sysId, queue);
		}
	}

	/**
	 * The length limit is the LENGTH value, else the INTO field's length, else -1 for no limit. An
	 * item number is used only when NEXT is absent; -1 means browse the next item.
	 */
	public void read(TransactionEnvironment transactionEnvironment,TransactionTags transactionTags, Object[] transactionParameters) {
		int index = transactionTags.indexOf("QUEUE");
		if (index<0) {
			index = transactionTags.indexOf("QNAME");
		}
		if (index>=0) {
			String qname = fixQueueName(ParameterParser.toString(transactionParameters[index]).trim());
			String sysId = null;
			index = transactionTags.indexOf("SYSID");
			if (index>=0) {
				sysId = transactionEnvironment.getSysId(ParameterParser.toString(transactionParameters[index]).trim());
				if (sysId==null) {
					throw new TransactionException(TransactionException.SYSIDERR);
				}
			}
			IDatatype into = null;
			int intoIndex = transactionTags.indexOf("INTO");
			if (intoIndex>=0) {
				into = (IDatatype)transactionParameters[intoIndex];
			}
			int length = -1;
			int lengthIndex = transactionTags.indexOf("LENGTH");
			if (lengthIndex>=0) {
				length = ParameterParser.toInt(transactionParameters[lengthIndex]);
			} else if (into!=null) {
				length = into.getLength();
			}
			int itemNumber = -1;
			int itemIndex = transactionTags.indexOf("ITEM");
			if (!transactionTags.contains("NEXT") && itemIndex>=0) {
				itemNumber = ParameterParser.toInt(transactionParameters[itemIndex]);
			}
			// Read tries the plain name, then "default", then AUTOGEN_; unlike write it does not
			// try the .main or .auxiliary names.
			String quri = transactionEnvironment.getBaseSysidName("queue.", sysId, qname);
			if (quri==null) {
				quri = transactionEnvironment.getBaseSysidName("queue.", sysId, "default");
			}
			if (quri==null) {
				quri = "AUTOGEN_"+qname;
			}
			if (!transactionEnvironment.exists(quri)) {
				// The CMAP transaction gets its CMAPTSQ filled with the list of BMS maps
				if ("cmap".equalsIgnoreCase(transactionEnvironment.getTransactionId()) && "CMAPTSQ".equalsIgnoreCase(qname)) {
					// Builds a 29-byte work record: an 8-byte queue name at offset 0, a 2-byte
					// length at 8, a 2-byte item at 10 and 17 bytes of data at 12, all under
					// TS-DATA. Each map name, in sorted order, is written through write as item 1,
					// 2 and so on. Each slot of rtn must line up with the position of its tag in
					// TAGS: FROM is data, ITEM is item, LENGTH is len, QUEUE is queueName, and TS
					// and WRITEQ are null.
					TransactionTags TAGS = TransactionTags.valueOf(new String[]{"EIBRSRCE","FROM","ITEM","LENGTH","QUEUE","TS","WRITEQ"});
					SortedSet<String> vals = ClassPathUtils.getBMSMapList();
					Memory memory = new UnbufferedMemory(140,"cmaptsq.wrk");
					Variable eibrsrce = new Variable();
					Binary item = new Binary();
					Binary len = new Binary();
					Variable queueName = new Variable();
					Variable data = new Variable();
					Variable tsData = new Variable();
					queueName.declare(memory, 0, 8, "TS-QUEUE-NAME", null, "CMAPTSQ", tsData, null, len, 0);
					len.declare(memory, 8, 2, "TS-QUEUE-LEN", 4, null, tsData, null, item, 71303168);
					item.declare(memory, 10, 2, "TS-QUEUE-ITEM", 4, null, tsData, null, data, 71303168);
					data.declare(memory, 12, 17, "TS-QUEUE-DATA", null, null, tsData, null, null, 0);
					tsData.declare(memory, 0, 29, "TS-DATA", null, null, null, queueName, null, 0);
					int i = 0;
					for(String s : vals) {
						len.fromInt(s.length());
						i++;
						item.fromInt(i);
						data.fromText(s);
						Object[] rtn = new Object[7];
						rtn[0] = eibrsrce;
						rtn[1] = data;
						rtn[2] = item;
						rtn[3] = len;
						rtn[4] = queueName;
						rtn[5] = null;
						rtn[6] = null;
						this.write(transactionEnvironment, TAGS, rtn);
					}
				} else {
					throw new TransactionException(qname, TransactionException.QIDERR, 1);
				}
			}
			TransactionQueue transactionQueue = transactionEnvironment.obtainTransactionQueue(quri);
			if (transactionQueue==null) {
				throw new TransactionException(qname, TransactionException.QIDERR, 2);
			}
			// Reads always pass noSuspend as true.
			boolean noSuspend = true;
			byte[] readData = this.read(transactionQueue,noSuspend,itemNumber);
			// With INTO, an item longer than the limit is truncated to the limit. Without INTO,
			// SET gets the data: a DataPointer is pointed at a new Variable holding the bytes, and
			// a Variable is rebased onto them. Any other SET target raises INVREQ. With neither
			// tag, the data read is not stored.
			if (into!=null) {
				if (length>=0 && length<readData.length) {
					into.fromByteArray(readData, 0, length);
				} else {
					into.fromByteArray(readData);
				}
			} else {
				index = transactionTags.indexOf("SET");
				if (index>=0) {
					if (transactionParameters[index] instanceof DataPointer) {
						Variable tmp = new Variable(readData);
						((DataPointer)transactionParameters[index]).setPointerToAddress(tmp);
					} else if (transactionParameters[index] instanceof Variable) {
						((Variable)transactionParameters[index]).rebasePointerToSharedBytes(readData);
					} else {
						throw new TransactionException("SET must reference a POINTER", TransactionException.INVREQ);
					}
				}
			}
			// NUMITEMS receives the queue size, and LENGTH receives the item's real length even
			// when that length exceeds the caller's limit.
			index = transactionTags.indexOf("NUMITEMS");
			if (index>=0 && ParameterParser.isModifiable(transactionParameters[index])) {
				((IDatatype)transactionParameters[index]).fromInt(transactionQueue.size());
			}
			if (lengthIndex>=0 && ParameterParser.isModifiable(transactionParameters[lengthIndex])) {
				((IDatatype)transactionParameters[lengthIndex]).fromInt(readData.length);
			}
			// LENGERR comes only after all outputs are set. For example, with LENGTH 10 and a
			// 25-byte item, INTO holds 10 bytes, LENGTH becomes 25, and then the exception is
			// thrown.
			if (intoIndex>=0 && length>=0 && length<readData.length) {
				throw new TransactionException("Actual length read greater than specified length", TransactionException.LENGERR);
			}
		}
	}

	/**
	 * Replaces each character other than letters, digits, $, _ and @ with a hyphen, so "MY Q#1"
	 * becomes "MY-Q-1".
	 */
	private String fixQueueName(String queueName) {
		queueName = queueName.replaceAll("[^a-zA-Z0-9$_@]", "-");
		return queueName;
	}
	/**
	 * An explicit LENGTH must lie in 1 to 32763, or LENGERR is raised.
	 */
	public void write(TransactionEnvironment transactionEnvironment,TransactionTags transactionTags, Object[] transactionParameters) {
		int index = transactionTags.indexOf("QUEUE");
		if (index<0) {
			index = transactionTags.indexOf("QNAME");
		}
		if (index>=0) {
			String qname = fixQueueName(ParameterParser.toString(transactionParameters[index]).trim());
			String sysId = null;
			index = transactionTags.indexOf("SYSID");
			if (index>=0) {
				sysId = transactionEnvironment.getSysId(ParameterParser.toString(transactionParameters[index]).trim());
				if (sysId==null) {
					throw new TransactionException(TransactionException.SYSIDERR);
				}
			}
			byte[] fromData = null;
			int length = -1;
			index = transactionTags.indexOf("LENGTH");
			if (index>=0) {
				length = ParameterParser.toInt(transactionParameters[index]);
				if (length<=0 || length>32763) {
					throw new TransactionException("Length not in [1,32763]", TransactionException.LENGERR);
				}
			}
			// An IDatatype FROM copies exactly LENGTH bytes when LENGTH is given; otherwise it
			// takes its full bytes and its declared length. A byte array is used as it is. Any
			// other value is converted with String.valueOf and encoded in the default charset.
			index = transactionTags.indexOf("FROM");
			if (index>=0) {
				if (transactionParameters[index] instanceof IDatatype) {
					if (length!=-1) {
						fromData = new byte[length];
						((IDatatype)transactionParameters[index]).toByteArray(fromData,0,length);
					} else {
						fromData = ((IDatatype)transactionParameters[index]).toByteArray();
						length = ((IDatatype)transactionParameters[index]).getLength();
					}
				} else if (transactionParameters[index] instanceof byte[]){
					fromData = (byte[])transactionParameters[index];
				} else {
					fromData = String.valueOf(transactionParameters[index]).getBytes();
				}
			}
			// Without LENGTH the data's own size must lie in 1 to 32763. The data is then
			// truncated or zero-padded to the length; a length of 5 with 3 bytes gives those 3
			// bytes followed by two zero bytes.
			if (fromData!=null) {
				if (length<0) {
					length = fromData.length;
					if (length<=0 || length>32763) {
						throw new TransactionException("Length not in [1,32763]", TransactionException.LENGERR);
					}
				}
				if (length<fromData.length) {
					byte[] result = new byte[length];
					System.arraycopy(fromData, 0, result, 0, length);
					fromData = result;
				} else if (length>fromData.length) {
					byte[] result = new byte[length];
					System.arraycopy(fromData, 0, result, 0, fromData.length);
					fromData = result;
				}
			}
			// ITEM together with REWRITE names the 1-based item to replace. ITEM without REWRITE
			// is only an output.
			boolean noSuspend = transactionTags.contains("NOSUSPEND");
			int itemIndex = transactionTags.indexOf("ITEM");
			int itemNumber = -1;
			boolean rewrite = false;
			if (itemIndex>=0) {
				rewrite = transactionTags.contains("REWRITE");
				if (rewrite) {
					itemNumber = ParameterParser.toInt(transactionParameters[itemIndex]);
				}
			}
			// Resolution tries name.main when MAIN is given and name.auxiliary otherwise, then the
			// plain name, then "default", then AUTOGEN_.
			String quri = null;
			if (transactionTags.contains("MAIN")) {
				quri = transactionEnvironment.getBaseSysidName("queue.", sysId, qname+".main");
			} else {
				quri = transactionEnvironment.getBaseSysidName("queue.", sysId, qname+".auxiliary");
			}
			if (quri==null) {
				quri = transactionEnvironment.getBaseSysidName("queue.", sysId, qname);
			}
			if (quri==null) {
				quri = transactionEnvironment.getBaseSysidName("queue.", sysId, "default");
			}
			if (quri==null) {
				quri = "AUTOGEN_"+qname;
			}
			TransactionQueue transactionQueue = transactionEnvironment.obtainTransactionQueue(quri);
			if (transactionQueue==null) {
				throw new TransactionException(qname, TransactionException.QIDERR, 2);
			}
			int itemWritten = -1;
			// A negative result under NOSUSPEND raises NOSPACE. ITEM then receives the queue's
			// returned value plus one, so a return of 0 is reported as item 1.
			itemWritten = this.write(transactionQueue, itemNumber, fromData, noSuspend);
			if (itemWritten<0 && noSuspend) {
				throw new TransactionException(TransactionException.NOSPACE);
			}
			index = transactionTags.indexOf("NUMITEMS");
			if (index>=0 && ParameterParser.isModifiable(transactionParameters[index])) {
				((IDatatype)transactionParameters[index]).fromInt(transactionQueue.size());
			}
			if (!rewrite && itemIndex>=0 && ParameterParser.isModifiable(transactionParameters[itemIndex])) {
				((IDatatype)transactionParameters[itemIndex]).fromInt(itemWritten+1);
			}
		}
	}
	
	/**
	 * A positive item number browses position itemNumber-1; any other value browses the next item.
	 * A null result raises ITEMERR, with a message naming either the item or NEXT.
	 */
	protected byte[] read(TransactionQueue transactionQueue,boolean noSuspend,int itemNumber) {
		Object queuedObject = null;
		if (itemNumber>0) {
			queuedObject = transactionQueue.browse(noSuspend, itemNumber-1);
		} else {
			queuedObject = transactionQueue.browse(noSuspend);
		}
		if (queuedObject==null) {
			throw new TransactionException((itemNumber>0?"Item number "+itemNumber+" cannot be found in temporary storage queue. ":"NEXT item cannot be found in temporary storage queue. "), TransactionException.ITEMERR);
		}
		return transactionQueue.convertToBytes(queuedObject);
	}
	/**
	 * A positive item number rewrites position itemNumber-1, and any other value enqueues. The
	 * queue's result is returned unchanged.
	 */
	protected int write(TransactionQueue transactionQueue,int itemNumber,byte[] data,boolean noSuspend) {
		int numItems;
		if (itemNumber>0) {
			numItems = transactionQueue.rewrite(itemNumber-1,data);
		} else {
			numItems = transactionQueue.enq(data);
		}
		return numItems;
	}

	/**
	 * Delete goes through the queue's own entry, then the default mapping, then an AUTOGEN_ name.
	 */
	protected void delete(TransactionEnvironment transactionEnvironment,String sysId, String qname) {
		// The name is cleaned here because the public delete passes only the trimmed raw name.
		qname = this.fixQueueName(qname);
		String quri = null;
		quri = transactionEnvironment.getBaseSysidName("queue.", sysId, qname);
		if (quri==null) {
			quri = transactionEnvironment.getBaseSysidName("queue.", sysId, "default");
		}
		if (quri==null) {
			quri = "AUTOGEN_"+qname;
		}
		// Unlike read, no existence check is made before the queue is obtained; a null queue
		// raises QIDERR with subcode 2.
		TransactionQueue transactionQueue = transactionEnvironment.obtainTransactionQueue(quri);
		if (transactionQueue==null) {
			throw new TransactionException(qname, TransactionException.QIDERR, 2);
		}
		transactionQueue.delete(false);
	}

}
