/*
 * Implements transient-data queue commands. delete, read and write each look up their options in
 * tags and take the matching values from params at the same index. Each then calls a protected
 * helper that works on the queue itself. The helpers resolve the queue name, optionally qualified
 * by a system id, to a queue URI through the environment and obtain the TransactionQueue for it,
 * failing with QIDERR if either step yields null. A request with neither QUEUE nor QNAME does
 * nothing.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.QueueMessage;
import com.welbenex.etp.transaction.queue.TransactionQueue;

public class TransientDataControl
extends DefaultTransactionService
implements com.welbenex.etp.transaction.api.TransientDataControl
{

	@Override
	public void delete(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params)
	{
		int index = tags.indexOf("QUEUE");
		// QUEUE wins when both are given; QNAME is read only when QUEUE is absent.
		if (index<0) index = tags.indexOf("QNAME");
		if (index >= 0)
		{
			String queue = ParameterParser.toString(params[index]).trim();
			String sysId = null;
			index = tags.indexOf("SYSID");
			if (index >= 0)
			{
				// An unresolvable SYSID fails with SYSIDERR before any queue is touched; without
				// SYSID the helper gets null.
				sysId = env.getSysId(ParameterParser.toString(params[index]));
				if (sysId==null) throw new TransactionException(TransactionException.SYSIDERR);
			}
			delete(env, sysId, queue);
		} // QUEUE parameter specified.
	}

	@Override
	public void read(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params)
	{
		int index = tags.indexOf("QUEUE");
		if (index < 0) index = tags.indexOf("QNAME");
		if (index >= 0)
		{
			String qname = ParameterParser.toString(params[index]).trim();
			IDatatype into = null;
			int intoIndex = tags.indexOf("INTO");
			if (intoIndex >= 0) into = (IDatatype)params[intoIndex];
			int length = -1;
			// LENGTH must lie from 0 up to INTO's length, otherwise LENGERR is thrown. It caps the
			// bytes copied and, after the read, is overwritten with the full record size.
			int lengthIndex = tags.indexOf("LENGTH");
			if (lengthIndex >= 0) {
				length = ParameterParser.toInt(params[lengthIndex]);
				if (length < 0) throw new TransactionException("LENGTH < 0", TransactionException.LENGERR);
				if ((into != null) && (length>into.getLength()))
					throw new TransactionException("LENGTH > LENGTH OF INTO", TransactionException.LENGERR);
			} else if (into != null)
				length = into.getLength();
			String sysId = null;
			index = tags.indexOf("SYSID");
			if (index >= 0)
			{
				sysId = env.getSysId(ParameterParser.toString(params[index]));
				if (sysId==null)
					throw new TransactionException(TransactionException.SYSIDERR);
			}
			boolean noSuspend = tags.contains("NOSUSPEND");
			byte[] res = read(env, sysId, qname, noSuspend);
			if (into != null)
			{
				// E.g. INTO of 80 bytes with LENGTH 50: a 120-byte record fills INTO from its
				// first 50 bytes and LENGTH becomes 120, while a 30-byte record is passed whole
				// and LENGTH becomes 30.
				if ((length >= 0) && (length < res.length))
					into.fromByteArray(res,0,length);
				else
					into.fromByteArray(res);
			}
			else
			{
				index = tags.indexOf("SET");
				// Without INTO the record array itself replaces the SET entry of params.
				if (index >= 0) params[index] = res;
			}
			if (lengthIndex >= 0)
			{
				((IDatatype)params[lengthIndex]).fromInt(res.length);
			}
		}
	}

	@Override
	public void write(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params)
	{
		int index = tags.indexOf("QUEUE");
		if (index < 0) index = tags.indexOf("QNAME");
		if (index >= 0)
		{
			String qname = ParameterParser.toString(params[index]).trim();
			String sysId = null;
			index = tags.indexOf("SYSID");
			if (index >= 0)
			{
				sysId = env.getSysId(ParameterParser.toString(params[index]));
				if (sysId==null)
					throw new TransactionException(TransactionException.SYSIDERR);
			}
			byte[] from = null;
			int length = -1;
			index = tags.indexOf("FROM");
			if (index >= 0)
			{
				// Only an IDatatype supplies a length here. A byte array or other object leaves
				// length at -1, and other objects become bytes in the platform default charset.
				if (params[index] instanceof IDatatype)
				{
					from = ((IDatatype)params[index]).toByteArray();
					length = ((IDatatype)params[index]).getLength();
				}
				else if (params[index] instanceof byte[]) from = (byte[])params[index];
				else from = String.valueOf(params[index]).getBytes();
			}
			index = tags.indexOf("LENGTH");
			if (index >= 0) length = ParameterParser.toInt(params[index]);
			// A missing FROM with no LENGTH leaves from null here, and an empty record is queued.
			if ((length < 0) && (from != null)) length = from.length;
			write(env, sysId, qname, from, length);
		}
	}

	protected byte[] read(com.welbenex.etp.transaction.api.TransactionEnvironment env, String sysId, String qname, boolean noSuspend)
	{
		// The last argument of the QIDERR exception tells the failures apart: 1 when name
		// resolution returns null, 2 when no queue is obtained.
		String quri = env.getBaseSysidName("queue.", sysId, qname);
		if (quri==null)
			throw new TransactionException(qname, TransactionException.QIDERR, 1);
		TransactionQueue q = env.obtainTransactionQueue(quri);
		if (q==null)
			throw new TransactionException(qname, TransactionException.QIDERR, 2);
		Object o = null;
		// noSuspend is passed to deq; a null result becomes QZERO.
		o = q.deq(noSuspend);
		if (o == null)
			throw new TransactionException(qname, TransactionException.QZERO);
		byte[] dat = q.convertToBytes(o);
		return(dat);
	}

	protected void write(com.welbenex.etp.transaction.api.TransactionEnvironment env, String sysId, String qname, byte[] fromData, int length)
	{
		String quri = env.getBaseSysidName("queue.", sysId, qname);
		if (quri==null)
			throw new TransactionException(qname, TransactionException.QIDERR, 1);
		TransactionQueue q = env.obtainTransactionQueue(quri);
		if (q==null)
			throw new TransactionException(qname, TransactionException.QIDERR, 2);

		QueueMessage qm = null;
		if (fromData != null)
		{
			if (length >= 0)
			{
				// E.g. with 10 data bytes, length 4 queues the first 4 and length 16 queues all 10
				// plus 6 zero bytes; a length of 10, or one below 0, keeps the array.
				if (length < fromData.length)
				{	// Extract relevant bytes
					byte[] ba = new byte[length];
					System.arraycopy(fromData, 0, ba, 0, length);
					fromData = ba;
				}
				else if (length > fromData.length)
				{	// Expand array, padded with default / low values (0 bytes).
					byte[] ba = new byte[length];
					System.arraycopy(fromData, 0, ba, 0, fromData.length);
					fromData = ba;
				}
			}
			// Use fromData as is!
			qm = new QueueMessage(fromData);
		}
		else
		{
			qm = new QueueMessage(new byte[0]);
		}
		q.enq(qm);
	}

	protected void delete(com.welbenex.etp.transaction.api.TransactionEnvironment env, String sysId, String qname)
	{
		String quri = env.getBaseSysidName("queue.", sysId, qname);
		if (quri==null)
			throw new TransactionException(qname, TransactionException.QIDERR, 1);
		TransactionQueue q = env.obtainTransactionQueue(quri);
		if (q==null)
			throw new TransactionException(qname, TransactionException.QIDERR, 2);
		q.delete(true);
	}

}
