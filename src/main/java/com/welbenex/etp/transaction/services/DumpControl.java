/*
 * Writes a dump through the environment in this order: a header line, optional DUMPCODE and DUMPID
 * lines, a blank line, and optional FROM bytes. It ends with either all tags and parameters or,
 * when COMPLETE is present, a call with nulls. dumpCommand hands off to dumpTransaction, and
 * performDump does nothing.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionTags;

public class DumpControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.DumpControl {

	public DumpControl() {
	}

	public void dumpCommand(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		dumpTransaction(env, tags, params);
	}

	public void dumpTransaction(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		int index;

		env.dump("DUMP (Elastic Transaction Platform)");

		index = tags.indexOf("DUMPCODE");
		if (index >= 0) {
			String dumpCode = ParameterParser.toString(params[index]);
			env.dump("DUMPCODE: " + dumpCode);
		}

		index = tags.indexOf("DUMPID");
		if (index >= 0) {
			String dumpCode = ParameterParser.toString(params[index]);
			env.dump("DUMPID: " + dumpCode);
		}

		env.dump("");

		index = tags.indexOf("FROM");
		if (index >= 0) {
			byte[] data = ParameterParser.toByteArray(params[index]);
			// LENGTH wins when both it and FLENGTH are present.
			index = tags.indexOf("LENGTH");
			if (index < 0)
				index = tags.indexOf("FLENGTH");
			if (index >= 0) {
				int length = ParameterParser.toInt(params[index]);
				// A negative length, or one equal to the data size, dumps the data unchanged.
				if (length < 0 || length == data.length)
					/* not bad */ ;
				else {
					// For example, with 4 bytes of data, a length of 6 gives those 4 bytes plus
					// two zero bytes, and a length of 2 gives the first two bytes.
					byte[] copy = new byte[length];
					if (length > data.length)
						System.arraycopy(data, 0, copy, 0, data.length);
					else
						System.arraycopy(data, 0, copy, 0, length);
					data = copy;
				}
			}
			env.dump(data);
		}

		if (tags.contains("COMPLETE"))
			env.dump((TransactionTags)null, (Object[])null);
		else
			env.dump(tags, params);
	}

	public void performDump(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// No-op
	}

}
