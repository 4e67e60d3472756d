package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.QueueMessage;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import java.util.Hashtable;

/**
 * CICS Emulation class that handles spool commands. SPOOLCLOSE, SPOOLOPEN,
 * SPOOLREAD and SPOOLWRITE all are handled natively by this class. Extended
 * spooling commands allocate an application defined spool file and attach it to
 * an associated configured queue configured by spool parameters.
 */
public class Spool extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Spool {

	/**
	 * Live spool files keyed by token. An entry lives from allocation until close() removes it; a
	 * file whose open step throws stays registered because allocation happens first.
	 */
	private final Hashtable<String, SpoolFile> spoolfiles = new Hashtable<>();
	/**
	 * Next token number. Never reused or reset, so each instance hands out "0", "1", "2" and so
	 * on; the increment itself is not synchronized.
	 */
	private int token = 0;

	/**
	 * Allocate a spool file for subsequent writing or reading from it.
	 * 
	 * @param env The active environment.
	 * @return A handle to the allocated spool file.
	 */
	public SpoolFile allocateSpoolFile(TransactionEnvironment env) {
		// Default record length of 32760, the same upper bound that open() enforces on
		// RECORDLENGTH and LINELENGTH.
		return allocateSpoolFile(env, 32760);
	}

	/**
	 * Allocate a spool file for subsequent writing or reading from it.
	 * 
	 * @param env          The active environment.
	 * @param recordLength The length of the records in the spool file.
	 * @return A handle to the allocated spool file.
	 */
	public SpoolFile allocateSpoolFile(TransactionEnvironment env, int recordLength) {
		String tokenString = String.valueOf(token++);
		SpoolFile spoolFile = new SpoolFile(env, tokenString, recordLength);
		// Keys are trimmed here and on every lookup, so a token handed back padded with blanks
		// (for example "3   ") still resolves to the same file.
		spoolfiles.put(tokenString.trim(), spoolFile);
		return spoolFile;
	}

	/**
	 * Allocate a spool file for subsequent writing or reading from it.
	 * 
	 * @param env          The active environment.
	 * @param recordLength The length of the records in the spool file.
	 * @param destination  The report destination.
	 * @param jobName      The report job name.
	 * @param fclass       The report class.
	 * @param fno          The report forms.
	 * @return A handle to the allocated spool file.
	 */
	public SpoolFile allocateSpoolFile(TransactionEnvironment env, int recordLength, String destination, String jobName,
			String fclass, String fno) {
		String tokenString = String.valueOf(token++);
		SpoolFile spoolFile = new SpoolFile(env, tokenString, recordLength, destination, jobName, fclass, fno);
		spoolfiles.put(tokenString.trim(), spoolFile);
		return spoolFile;
	}

	/**
	 * Retrieve the associate spool file for a token.
	 * 
	 * @param token A spool file token.
	 * @return The spool file associated with the token.
	 */
	public SpoolFile getSpoolFile(String token) {
		// A null token (no TOKEN tag on the command) fails here with a NullPointerException, not
		// the 0x50 "Unknown spool" error.
		SpoolFile file = spoolfiles.get(token.trim());
		if (file == null)
			throw new TransactionException("Unknown spool '" + token + "'", TransactionException.NOSPOOL, 0x04);
		return file;
	}

	/**
	 * Deallocates and releases a spool file for a given token.
	 * 
	 * @param token A spool file token.
	 */
	public void deallocateSpoolFile(String token) {
		// Removing an unknown token is silently ignored.
		spoolfiles.remove(token.trim());
	}

	@Override
	public void close(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		String token = null;
		int index = tags.indexOf("TOKEN");
		if (index >= 0)
			token = ParameterParser.toString(params[index]);
		// Close type defaults to 2, the same as DELETE; only KEEP selects 0.
		int type = 2;
		if (tags.contains("KEEP"))
			type = 0;
		else if (tags.contains("DELETE"))
			type = 2;
		// The file is closed first and only then removed from the table, so a close that throws
		// leaves the token registered.
		close(env, token, type);
	}

	@Override
	public void open(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		String userId = null; // The userid.
		char klass = 'A'; // The class (a single character).
		int tokenIndex = tags.indexOf("TOKEN");
		int index = tags.indexOf("USERID");
		// The task's user id is the default; an explicit USERID overrides it, and REPORT falls
		// back to "DEFUSER" only when the task has none.
		userId = env.getPrincipalFacility().getCurrentTaskInformation().getUserId();
		if (index >= 0) {
			userId = ParameterParser.toString(params[index]).trim();
		} else if (userId == null) {
			if (!tags.contains("REPORT")) {
				String reason = "USERID not specified";
				throw new TransactionException(reason, TransactionException.INVREQ, 0x10);
			} else {
				userId = "DEFUSER";
			}
		}
		index = tags.indexOf("CLASS");
		if (index >= 0) {
			if (params[index] == null) {
				String reason = "CLASS not specified";
				throw new TransactionException(reason, TransactionException.ILLOGIC, 0x03);
			}
			// For non-REPORT opens only the first character of CLASS is used; REPORT additionally
			// stores the whole string as the report class.
			klass = ParameterParser.toChar(params[index]);
		}
		String tokid = null; // Return the token identifier.
		// Carriage-control flags: MCC gives 2, ASA gives 1, NOCC or none gives 0. When several are
		// present MCC wins, then ASA.
		int type = 0;
		if (tags.contains("MCC"))
			type = 2;
		else if (tags.contains("ASA"))
			type = 1;
		else if (tags.contains("NOCC"))
			type = 0;
		// Invoke the service according to the specified operation.
		boolean output = tags.contains("OUTPUT");
		if (output) {
			if (tags.contains("OUTDESCR"))
				throw new TransactionException("OUTDESCR not supported", TransactionException.UNSUPPORTED_OPTION);
			String node = null; // The target system (a character string).
			index = tags.indexOf("NODE");
			if (index < 0) {
				String reason = "NODE not specified";
				throw new TransactionException(reason, TransactionException.INVREQ, 0x14);
			} else
				node = ParameterParser.toString(params[index]);
			int recordLength = 32760;
			// PUNCH lowers the default to 80, but an explicit RECORDLENGTH still overrides it.
			if (tags.contains("PUNCH"))
				recordLength = 80;
			index = tags.indexOf("RECORDLENGTH");
			if (index >= 0) {
				recordLength = ParameterParser.toInt(params[index]);
				if (recordLength < 0 || recordLength > 32760) {
					String reason = "RECORDLENGTH not in [0,32760]";
					throw new TransactionException(reason, TransactionException.LENGERR, recordLength);
				}
			}
			// 0x20 is ORed into the carriage-control type for every OUTPUT open. openJCL does the
			// same; REPORT opens do not.
			tokid = openOutput(env, klass, userId, node, type | 0x20, recordLength);
		} else {
			if (tags.contains("INPUT")) {
				tokid = openInput(env, klass, userId);
			} else {
				if (tags.contains("REPORT")) {
					int lineLength = 32760;
					index = tags.indexOf("LINELENGTH");
					if (index >= 0) {
						lineLength = ParameterParser.toInt(params[index]);
						if (lineLength < 0 || lineLength > 32760) {
							String reason = "LINELENGTH not in [0,32760]";
							throw new TransactionException(reason, TransactionException.LENGERR, lineLength);
						}
					}
					// REPORT is treated as a tag with a value, which becomes the job name.
					String lstJobName = ParameterParser.toString(params[tags.indexOf("REPORT")]);
					String dest = null;
					if (tags.contains("DESTINATION"))
						dest = ParameterParser.toString(params[tags.indexOf("DESTINATION")]);
					String lstClass = null;
					if (tags.contains("CLASS"))
						lstClass = ParameterParser.toString(params[tags.indexOf("CLASS")]);
					String lstFno = null;
					if (tags.contains("FORMS"))
						lstFno = ParameterParser.toString(params[tags.indexOf("FORMS")]);
					// LINELENGTH sets the record length for REPORT opens, and the queue is the
					// fixed "SPOOL:SPOOL" rather than one looked up from spool parameters.
					SpoolFile spoolFile = allocateSpoolFile(env, lineLength, dest, lstJobName, lstClass, lstFno);
					if (tags.contains("JCL")) {
						spoolFile.type = "JOB";
					}
					tokid = openOutput(spoolFile, klass, userId, null, type, lineLength, "SPOOL:SPOOL");
				} else {
					String reason = "SPOOLOPEN neither INPUT nor OUTPUT";
					throw new TransactionException(reason, TransactionException.INVREQ, 0x24);
				}
			}
		}

		// Return the token if requested to do so.

		if (tokenIndex >= 0) {
			// A single blank is returned when no token was produced, so the TOKEN target is always
			// written.
			if (tokid == null)
				tokid = " ";
			((IDatatype) params[tokenIndex]).fromText(tokid);
		}
	}

	@Override
	public void read(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		String token = null;
		int index = tags.indexOf("TOKEN");
		if (index >= 0)
			token = ParameterParser.toString(params[index]);
		byte[] data = read(env, token);
		if (data == null)
			data = new byte[0];
		// TOFLENGTH reports the length of the record before any MAXFLENGTH truncation, so the
		// caller can detect that data was lost.
		int originalLength = data.length;
		index = tags.indexOf("MAXFLENGTH");
		if (index >= 0) {
			int maxLength = ParameterParser.toInt(params[index]);
			// Only truncates; a record shorter than MAXFLENGTH is passed through unpadded. A
			// negative MAXFLENGTH disables truncation.
			if (data.length != maxLength && maxLength >= 0 && data.length > maxLength) {
				byte[] result = new byte[maxLength];
				System.arraycopy(data, 0, result, 0, maxLength);
				data = result;
			}
		}
		index = tags.indexOf("INTO");
		if (index >= 0) {
			((IDatatype) params[index]).fromByteArray(data);
		} else {
			index = tags.indexOf("SET");
			if (index >= 0) {
				// SET replaces the parameter slot with the byte array itself rather than filling a
				// caller-supplied area.
				params[index] = data;
			} else
				throw new TransactionException("Neitehr INTO nor SET is specified", TransactionException.INVREQ, 0x18);
		}

		index = tags.indexOf("TOFLENGTH");
		if (index >= 0)
			((IDatatype) params[index]).fromInt(originalLength);
	}

	@Override
	public void write(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		String token = null;
		int index = tags.indexOf("TOKEN");
		if (index >= 0)
			token = ParameterParser.toString(params[index]);
		byte[] data = null; // The data; attempt to handle null FROM parameter
		index = tags.indexOf("FROM");
		if (index >= 0)
			data = ParameterParser.toByteArray(params[index]);
		if (data == null) {
			String reason = "FROM not specified";
			throw new TransactionException(reason, TransactionException.INVREQ, 0x1C);
		}
		index = tags.indexOf("FLENGTH");
		if (index >= 0) {
			int length = ParameterParser.toInt(params[index]);
			// FLENGTH pads with zero bytes or truncates: a 3-byte FROM with FLENGTH 5 becomes 5
			// bytes whose last two are zero.
			if (length >= 0 && length != data.length) {
				// The data is padded or truncated to the specified length.
				byte[] result = new byte[length];
				if (length > data.length)
					System.arraycopy(data, 0, result, 0, data.length);
				else
					System.arraycopy(data, 0, result, 0, length);
				data = result;
			}
			// The limit used by SpoolFile.write is only set when FLENGTH is given. Until then the
			// opened record length is the limit.
			getSpoolFile(token).maxBufferLength = length;
		}
		boolean page = tags.contains("PAGE");
		write(env, token, data, page);
	}

	@Override
	public void openReport(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		open(env, tags, params);
	}

	@Override
	public void openJCL(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		// JCL is always routed through user "INTRDR" with default class 'V' and 80-byte records,
		// so the queue comes from the spool.INTRDR... parameters.
		String userId = "INTRDR";
		char klass = 'V';

		int tokenIndex = tags.indexOf("TOKEN");

		int index = tags.indexOf("CLASS");
		if (index >= 0) {
			if (params[index] == null) {
				String reason = "CLASS not specified";
				throw new TransactionException(reason, TransactionException.ILLOGIC, 0x03);
			}
			klass = ParameterParser.toChar(params[index]);
		}
		String tokid = null; // Return the token identifier.
		int type = 0;

		int recordLength = 80;
		tokid = openOutput(env, klass, userId, null, type | 0x20, recordLength);

		if (tokenIndex >= 0) {
			if (tokid == null)
				tokid = " ";
			((IDatatype) params[tokenIndex]).fromText(tokid);
		}
	}

	@Override
	public void openResume(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		throw new TransactionException("SPOOLOPEN RESUME", TransactionException.UNSUPPORTED_COMMAND);
	}

	@Override
	public void openSCS(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		throw new TransactionException("SPOOLOPEN SCS", TransactionException.UNSUPPORTED_COMMAND);
	}

	@Override
	public void openT3270(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		throw new TransactionException("SPOOLOPEN T3270", TransactionException.UNSUPPORTED_COMMAND);
	}

	@Override
	public void writeReport(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		write(env, tags, params);
	}

	@Override
	public void writeMapName(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		throw new TransactionException("SPOOLWRITE MAPNAME", TransactionException.UNSUPPORTED_COMMAND);
	}

	@Override
	public void closeReport(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		close(env, tags, params);
	}

	protected String openInput(TransactionEnvironment env, char klass, String userId) {
		SpoolFile spoolFile = allocateSpoolFile(env);
		spoolFile.openInput(klass, userId);
		return spoolFile.getToken();
	}

	protected String openOutput(TransactionEnvironment env, char klass, String userId, String node, int type,
			int recordLength) {
		SpoolFile spoolFile = allocateSpoolFile(env, recordLength);
		spoolFile.openOutput(klass, userId, node, type, recordLength);
		return spoolFile.getToken();
	}

	protected String openOutput(SpoolFile spoolFile, char klass, String userId, String node, int type,
			int recordLength, String quri) {
		spoolFile.openOutput(klass, userId, node, type, recordLength, quri);
		return spoolFile.getToken();
	}

	protected void close(TransactionEnvironment env, String token, int type) {
		getSpoolFile(token).close(type);
		deallocateSpoolFile(token);
	}

	protected byte[] read(TransactionEnvironment env, String token) {
		return getSpoolFile(token).read();
	}

	protected void write(TransactionEnvironment env, String token, byte[] data, boolean page) {
		getSpoolFile(token).write(data, page);
	}

	/**
	 * <p>
	 * The <code>SpoolFile</code> class contains all of the properties necessary for
	 * both reading and writing spooled data.
	 * </p>
	 * 
	 */
	public static class SpoolFile {
		private String token;
		private TransactionEnvironment env;
		private TransactionQueue transactionQueue;
		private int recordLength;
		/**
		 * Upper bound checked by write(), set only through the FLENGTH path of Spool.write.
		 */
		private int maxBufferLength;
		private boolean openedForOutput;
		public String destination;
		public String lstjobName;
		public String lstclass;
		public String lstfno;

		/**
		 * Sent as the TYPE property on every message; open() switches it to "JOB" when the JCL tag
		 * is given.
		 */
		public String type = "SPOOL";

		/**
		 * Allocate a new spool file associated with an environment and using the
		 * default record length.
		 * 
		 * @param env   The active environment.
		 * @param token The value of the spool file's associated token.
		 */
		public SpoolFile(TransactionEnvironment env, String token) {
			this(env, token, 32760);
		}

		public SpoolFile(TransactionEnvironment env, String token, int recordLength, String destination,
				String lstjobName, String lstclass, String lstfno) {
			this(env, token, recordLength);
			this.destination = destination;
			this.lstjobName = lstjobName;
			this.lstclass = lstclass;
			this.lstfno = lstfno;
		}

		/**
		 * Allocate a new spool file associated with an environment and using the
		 * specified record length.
		 * 
		 * @param env          The active environment.
		 * @param token        The value of the spool file's associated token.
		 * @param recordLength The record length.
		 */
		public SpoolFile(TransactionEnvironment env, String token, int recordLength) {
			this.env = env;
			this.token = token;
			this.recordLength = recordLength;
		}

		/**
		 * Retrieve the maximum record length for the spool file.
		 * 
		 * @return The maximum record length.
		 */
		public int getMaximumRecordLength() {
			return recordLength;
		}

		/**
		 * Retrieve the token for the spool file.
		 * 
		 * @return The token for the spool file.
		 */
		public String getToken() {
			return token;
		}

		/**
		 * Open the associated spool file for input.
		 * 
		 * @param klass  The class of the spool file.
		 * @param userId The associated user ID for the spool file.
		 */
		public void openInput(char klass, String userId) {
			// Queue lookup falls back from most to least specific: spool.user.class, then the same
			// with the user lowercased, then spool.user, spool.lowercased user, and finally plain
			// "spool". For user "BOB" and class 'A' the first key tried is "spool.BOB.A".
			openedForOutput = false;
			if (klass == 0)
				klass = 'A';
			if (userId != null)
				userId = userId.trim();
			else
				userId = "";
			Object quri = null;
			String main = "spool." + userId + "." + klass;
			quri = env.getParameter(main);
			if (quri == null)
				quri = env.getParameter("spool." + userId.toLowerCase() + "." + klass);
			if (quri == null)
				quri = env.getParameter("spool." + userId);
			if (quri == null)
				quri = env.getParameter("spool." + userId.toLowerCase());
			if (quri == null)
				quri = env.getParameter("spool");
			if (quri == null)
				throw new TransactionException(main, TransactionException.NOTFND, 0x04);
			else
				transactionQueue = env.obtainTransactionQueue(String.valueOf(quri));
		}

		/**
		 * Open the associated spool file for output.
		 * 
		 * @param klass        The class of the spool file.
		 * @param userId       The associated user ID for the spool file.
		 * @param node         The associated node for the spool file.
		 * @param type         Open the spool file with type flags.
		 * @param recordLength The record length for the spool file.
		 * @param quri         The URI of the queue to write to.
		 */
		public void openOutput(char klass, String userId, String node, int type, int recordLength, String quri) {
			openedForOutput = true;
			this.recordLength = recordLength;
			// Used by REPORT opens. The queue URI is fixed by the caller, so no parameter lookup
			// takes place.
			if (quri == null)
				throw new TransactionException(TransactionException.NOTFND, 0x04);
			else
				transactionQueue = env.obtainTransactionQueue(String.valueOf(quri));
		}

		/**
		 * Open the associated spool file for output.
		 * 
		 * @param klass        The class of the spool file.
		 * @param userId       The associated user ID for the spool file.
		 * @param node         The associated node for the spool file, e.g. appendix
		 *                     "spool.user.class.node".
		 * @param type         Open the spool file with type flags.
		 * @param recordLength The record length for the spool file.
		 */
		public void openOutput(char klass, String userId, String node, int type, int recordLength) {
			openedForOutput = true;
			if (klass == 0)
				klass = 'A';
			if (userId != null)
				userId = userId.trim();
			else
				userId = "";
			if (node != null)
				node = node.trim();
			else
				node = "";
			this.recordLength = recordLength;
			Object quri = null;
			// Same search order as openInput, with a leading node-qualified key: for user "BOB",
			// class 'A' and node "N1" the first key tried is "spool.BOB.A.N1". Only that first key
			// uses the node.
			String main = "spool." + userId + "." + klass + "." + node;
			quri = env.getParameter(main);
			if (quri == null)
				quri = env.getParameter("spool." + userId + "." + klass);
			if (quri == null)
				quri = env.getParameter("spool." + userId.toLowerCase() + "." + klass);
			if (quri == null)
				quri = env.getParameter("spool." + userId);
			if (quri == null)
				quri = env.getParameter("spool." + userId.toLowerCase());
			if (quri == null)
				quri = env.getParameter("spool");
			if (quri == null)
				throw new TransactionException(main, TransactionException.NOTFND, 0x04);
			else
				transactionQueue = env.obtainTransactionQueue(String.valueOf(quri));
		}

		/**
		 * Close the associated spool file.
		 * 
		 * @param type Close the spool file with type flags.
		 */
		public void close(int type) {
			// The queue reference is not cleared here, and the close type is not used.
			if (transactionQueue != null) {
				transactionQueue.close();
			} else
				throw new TransactionException("Spool not open", TransactionException.NOTOPEN, 0x08);
		}

		/**
		 * Read a record associated with the buffered spool file.
		 * 
		 * @return The record read.
		 */
		public byte[] read() {
			if (transactionQueue == null)
				throw new TransactionException("Spool not open", TransactionException.NOTOPEN, 0x08);
			else if (openedForOutput)
				throw new TransactionException("Spool opened for output", TransactionException.NOTOPEN, 0x0c);
			byte[] result = null;
			// Queue dequeue is called with true; an empty result is reported as condition 0x14.
			Object queuedObject = transactionQueue.deq(true);
			if (queuedObject == null) {
				throw new TransactionException(TransactionException.ENDFILE);
			} else {
				result = transactionQueue.convertToBytes(queuedObject);
			}
			return result;
		}

		/**
		 * Write a new record to the buffered spool file.
		 * 
		 * @param data The data (record) to write.
		 * @param page Whether a page break was requested.
		 */
		public void write(byte[] data, boolean page) {
			if (transactionQueue == null)
				throw new TransactionException("Spool not open", TransactionException.NOTOPEN, 0x08);
			else if (!openedForOutput)
				throw new TransactionException("Spool opened for input", TransactionException.NOTOPEN, 0x10);
			QueueMessage queueMessage = null;
			if (data != null) {
				// Rejects empty records and records longer than maxBufferLength, or recordLength while
				// no buffer length is set. The error's second value is how far the record exceeds
				// recordLength, floored at 0.
				if (data.length < 1 || data.length > (maxBufferLength > 0 ? maxBufferLength : recordLength)) {
					int diff = data.length - recordLength;
					if (diff < 0)
						diff = 0;
					throw new TransactionException("FLENGTH invalid for spool file's opened record length", TransactionException.LENGERR, diff);
				}
				queueMessage = new QueueMessage(data);
				queueMessage.setLineLength(recordLength);
			} else
				queueMessage = new QueueMessage(new byte[0]);

			addSpoolFileProperties(queueMessage);

			transactionQueue.enq(queueMessage);
		}

		private void addSpoolFileProperties(QueueMessage msg) {
			if (destination != null && !destination.trim().isEmpty()) {
				msg.setProperty("DEST", destination.trim());
			}
			if (lstjobName != null && !lstjobName.trim().isEmpty()) {
				msg.setProperty("JNM", lstjobName.trim());
			}
			if (lstclass != null && !lstclass.trim().isEmpty()) {
				msg.setProperty("CLASS", lstclass.trim());
			}
			if (lstfno != null && !lstfno.trim().isEmpty()) {
				msg.setProperty("FNO", lstfno.trim());
			}
			msg.setProperty("TYPE", type);
		}
	}
}
