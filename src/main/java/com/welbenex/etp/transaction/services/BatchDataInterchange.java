package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * The BatchDataInterchange class is an extension of the DefaultTransactionService
 * that provides Batch Data Interchange services to execute CICS transactions.
 * <p>
 * The commands are as follows:
 * <p>
 * ABORT - Abort a Transmission Session<br>
 * ADD - Send Batch Data Interchange Data Record for Inclusion (Deck/Message Mode)<br>
 * END - Indicate Completion of Batch Data Interchange Data Transfer (Message Mode)<br>
 * ERASE - Send Batch Data Interchange Data Deletion Request (T1 Mode Only)<br>
 * NOTE - Send Batch Data Interchange Read Status Request (T2 Mode Only)<br>
 * QUERY - Send Batch Data Interchange Request<br>
 * RECEIVE - Receive Batch Data Interchange Data/Responses<br>
 * REPLACE - Send Batch Data Interchange Data Record for Inclusion (T2 Mode Only)<br>
 * SEND - Send Batch Data Interchange Data Block (Page Mode)<br>
 * WAIT - Wait for Completion of T1-Mode Data Deletion Transfers or Add Transfers<br>
 * <p>
 * For the generic support, the services are available as follows:
 * <p>
 * ABORT
 * <code>
 * "TRANSACTION ABORT"
 * </code>
 * ADD
 * <code>
 * "TRANSACTION ADD DESTID('myId') VOLUME('myVolume') FROM(byte[]) LENGTH(int) DEFRESP
 * NOWAIT RIDFLD(bytes[])"
 * "TRANSACTION ADD DESTID('myId') VOLUME('myVolume') FROM(byte[]) LENGTH(int) DEFRESP
 * NOWAIT RIDFLD(int) RRN NUMREC(int)"
 * </code>
 * END
 * <code>
 * "TRANSACTION END"
 * </code>
 * ERASE
 * <code>
 * "TRANSACTION ERASE DESTID('myId') VOLUME('myVolumeId') KEYLENGTH(int) KEYNUMBER(int)
 * DEFRESP NOWAIT FROM(bytes[]) LENGTH(int)"
 * "TRANSACTION ERASE DESTID('myId') VOLUME('myVolumeId') DEFRESP NOWAIT FROM(bytes[])
 * LENGTH(int) RIDFLD(int) RRN NUMREC(int)"
 * </code>
 * NOTE
 * <code>
 * "TRANSACTION NOTE DESTID('myIdx') VOLUME('myVolumeId') RIDFLD(int)"
 * </code>
 * QUERY
 * <code>
 * "TRANSACTION QUERY DESTID('myId') VOLUME('myVolumeId')"
 * </code>
 * RECEIVE
 * <code>
 * "TRANSACTION RECEIVE LENGTH(int) INTO(variable)"
 * "TRANSACTION RECEIVE LENGTH(int) SET(bytes[])"
 * </code>
 * REPLACE
 * <code>
 * "TRANSACTION REPLACE DESTID('myId') VOLUME('myVolumeId') FROM(bytes[]) LENGTH(int)
 * DEFRESP KEYLENGTH(int) KEYNUMBER(int) NOWAIT RIDFLD(bytes[])"
 * "TRANSACTION REPLACE DESTID('myId') VOLUME('myVolumeId') FROM(bytes[]) LENGTH(int)
 * DEFRESP NOWAIT RIDFLD(int) RRN NUMREC(int)"
 * </code>
 * SEND
 * <code>
 * "TRANSACTION SEND CONSOLE|PRINT|CARD|WPMEDIA1|WPMEDIA2|WPMEDIA3|WPMEDIA4
 * SUBADDR(int) FROM(bytes[]) LENGTH(int) DEFRESP NOWAIT"
 * "TRANSACTION SEND DESTID('myId') VOLUME('myVolumeId') FROM(bytes[]) LENGTH(int) DEFRESP
 * NOWAIT"
 * </code>
 * WAIT
 * <code>
 * "TRANSACTION WAIT CONSOLE|PRINT|CARD|WPMEDIA1|WPMEDIA2|WPMEDIA3|WPMEDIA4
 * SUBADDR(int)"
 * "TRANSACTION WAIT DESTID('myId') VOLUME('myVolumeId')"
 * </code>
 * <p>
 * Each public command method reads its tags and parameters and then calls the
 * protected method of the same name, which by default throws an unsupported
 * TransactionException. Subclasses provide the functionality by overriding the
 * protected methods.
 */
public class BatchDataInterchange extends DefaultTransactionService implements
		com.welbenex.etp.transaction.api.BatchDataInterchange {
	/**
	 * Shared by every command on this instance. Each command overwrites it only when it sees
	 * DESTID or one of the special destination tags; otherwise the value from an earlier command
	 * stays in place and is passed on and returned by getDestinationId.
	 */
	private String destid = null;

	/**
	 * Perform an EXEC BDI ABORT
	 * <p>
	 * Reads the tags and parameters and calls the protected abort method.
	 */
	@Override
	public void abort(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {

		// first read tags and parameters

		boolean specialFilename = false;

		// An explicit DESTID takes precedence over the special destination tags; SUBADDR and those
		// tags are only examined when DESTID is absent.
		int index = tags.indexOf("DESTID");
		int subaddr = 0;

		if (index >= 0) {
			// DESTID is present
			destid = ParameterParser.toString(params[index]);

			index = tags.indexOf("DESTIDLENG");

			if (index >= 0) {
				// DESTIDLENG is present
				int length = ParameterParser.toInt(params[index]);
				// DESTIDLENG can only shorten the name. A negative length or one at or beyond the
				// string length leaves it unchanged, e.g. "ABCDEFGH" with 4 gives "ABCD" and with
				// 12 stays "ABCDEFGH".
				if (length >= 0 && length < destid.length()) {
					// adjust the destid
					destid = destid.substring(0, length);
				}
			}
		} else {
			index = tags.indexOf("SUBADDR");

			if (index >= 0) {
				// subaddr stays 0 when SUBADDR is absent.
				subaddr = ParameterParser.toInt(params[index]);
			}

			// Checked in this fixed order, so if several special tags are present the first match
			// wins (CONSOLE before PRINT before CARD, and so on). If none matches, specialFilename
			// stays false and destid keeps its earlier value.
			if (tags.contains("CONSOLE")) {
				destid = "CONSOLE";
				specialFilename = true;
			} else if (tags.contains("PRINT")) {
				destid = "PRINT";
				specialFilename = true;
			} else if (tags.contains("CARD")) {
				destid = "CARD";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA1")) {
				destid = "WPMEDIA1";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA2")) {
				destid = "WPMEDIA2";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA3")) {
				destid = "WPMEDIA3";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA4")) {
				destid = "WPMEDIA4";
				specialFilename = true;
			}
		}

		String volume = null;

		index = tags.indexOf("VOLUME");

		if (index >= 0) {
			// VOLUME is present
			volume = ParameterParser.toString(params[index]);

			index = tags.indexOf("VOLUMELENG");
			if (index >= 0) {
				// VOLUMELENG is present
				int length = ParameterParser.toInt(params[index]);
				// VOLUMELENG follows the same rule as DESTIDLENG: it only truncates, and a
				// negative or too-large length is ignored. Volume stays null when VOLUME is
				// absent.
				if (length >= 0 && length < volume.length()) {
					// adjust the volume
					volume = volume.substring(0, length);
				}
			}
		}

		// now call the default method.
		abort(env, volume, destid, subaddr, specialFilename);
	}

	/**
	 * Perform an EXEC BDI ADD
	 * <p>
	 * Reads the tags and parameters and calls the protected add method for
	 * either a key or a relative record number.
	 */
	@Override
	public void add(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {

		// first read tags and parameters

		int index = tags.indexOf("DESTID");

		// DESTID is optional here; without it, the destid left by an earlier command is passed on.
		if (index >= 0) {
			// DESTID is present
			destid = ParameterParser.toString(params[index]);

			index = tags.indexOf("DESTIDLENG");

			if (index >= 0) {
				// DESTIDLENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < destid.length()) {
					// adjust the destid
					destid = destid.substring(0, length);
				}
			}
		}

		String volume = null;

		index = tags.indexOf("VOLUME");

		if (index >= 0) {
			// VOLUME is present
			volume = ParameterParser.toString(params[index]);

			index = tags.indexOf("VOLUMELENG");
			if (index >= 0) {
				// VOLUMELENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < volume.length()) {
					// adjust the volume
					volume = volume.substring(0, length);
				}
			}
		}

		byte[] data = null;

		index = tags.indexOf("FROM");

		if (index >= 0) {
			// DATA is present
			data = ParameterParser.toByteArray(params[index]);

			index = tags.indexOf("LENGTH");
			if (index >= 0) {
				// LENGTH is present
				// now check for proper length
				int length = ParameterParser.toInt(params[index]);
				// LENGTH resizes FROM in both directions. With 10 bytes of data, LENGTH(4) keeps
				// the first 4 bytes, while LENGTH(16) copies all 10 and leaves 6 trailing zero
				// bytes. A negative LENGTH is ignored, and data stays null when FROM is absent.
				if (length != data.length && length >= 0) {
					// need to adjust the return
					byte[] result = new byte[length];
					if (length < data.length) {
						System.arraycopy(data, 0, result, 0, length);
					} else {
						System.arraycopy(data, 0, result, 0, data.length);
					}
					data = result;
				}
			}
		}

		// DEFRESP is present if true
		boolean defresp = tags.contains("DEFRESP");

		// NOWAIT is present if true
		boolean nowait = tags.contains("NOWAIT");

		index = tags.indexOf("RIDFLD");

		if (index >= 0) {
			// RRN decides how RIDFLD is read: as an int record number when present, otherwise as a
			// byte-array key.
			if (tags.contains("RRN")) {
				// int key
				int recordNumber = ParameterParser.toInt(params[index]);

				// numrec is 0 when NUMREC is not given.
				int numrec = 0;

				index = tags.indexOf("NUMREC");
				if (index >= 0) {
					numrec = ParameterParser.toInt(params[index]);
				}
				// now call the default method.
				add(env, volume, destid, data, defresp, nowait, recordNumber,
						numrec);
			} else {
				// byte[] key
				byte[] key = ParameterParser.toByteArray(params[index]);

				// now call the default method.
				add(env, volume, destid, data, defresp, nowait, key);
			}
		} else {
			// no key
			// now call the default method.
			add(env, volume, destid, data, defresp, nowait, null);
		}
	}

	/**
	 * Perform an EXEC BDI END
	 * <p>
	 * Reads the tags and parameters and calls the protected end method.
	 */
	@Override
	public void end(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {

		// first read tags and parameters

		boolean specialFilename = false;

		int index = tags.indexOf("DESTID");
		int subaddr = 0;

		if (index >= 0) {
			// DESTID is present
			destid = ParameterParser.toString(params[index]);

			index = tags.indexOf("DESTIDLENG");

			if (index >= 0) {
				// DESTIDLENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < destid.length()) {
					// adjust the destid
					destid = destid.substring(0, length);
				}
			}
		} else {
			index = tags.indexOf("SUBADDR");

			if (index >= 0) {
				subaddr = ParameterParser.toInt(params[index]);
			}

			if (tags.contains("CONSOLE")) {
				destid = "CONSOLE";
				specialFilename = true;
			} else if (tags.contains("PRINT")) {
				destid = "PRINT";
				specialFilename = true;
			} else if (tags.contains("CARD")) {
				destid = "CARD";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA1")) {
				destid = "WPMEDIA1";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA2")) {
				destid = "WPMEDIA2";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA3")) {
				destid = "WPMEDIA3";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA4")) {
				destid = "WPMEDIA4";
				specialFilename = true;
			}
		}

		String volume = null;

		index = tags.indexOf("VOLUME");

		if (index >= 0) {
			// VOLUME is present
			volume = ParameterParser.toString(params[index]);

			index = tags.indexOf("VOLUMELENG");
			if (index >= 0) {
				// VOLUMELENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < volume.length()) {
					// adjust the volume
					volume = volume.substring(0, length);
				}
			}
		}

		// now call the default method.
		end(env, volume, destid, subaddr, specialFilename);
	}

	/**
	 * Perform an EXEC BDI ERASE
	 * <p>
	 * Reads the tags and parameters and calls the protected erase method for
	 * either a key or a relative record number.
	 */
	@Override
	public void erase(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {

		// first read tags and parameters

		int index = tags.indexOf("DESTID");

		if (index >= 0) {
			// DESTID is present
			destid = ParameterParser.toString(params[index]);

			index = tags.indexOf("DESTIDLENG");

			if (index >= 0) {
				// DESTIDLENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < destid.length()) {
					// adjust the destid
					destid = destid.substring(0, length);
				}
			}
		}

		String volume = null;

		index = tags.indexOf("VOLUME");

		if (index >= 0) {
			// VOLUME is present
			volume = ParameterParser.toString(params[index]);

			index = tags.indexOf("VOLUMELENG");
			if (index >= 0) {
				// VOLUMELENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < volume.length()) {
					// adjust the volume
					volume = volume.substring(0, length);
				}
			}
		}

		byte[] data = null;

		index = tags.indexOf("FROM");

		if (index >= 0) {
			// DATA is present
			data = ParameterParser.toByteArray(params[index]);

			index = tags.indexOf("LENGTH");
			if (index >= 0) {
				// LENGTH is present
				// now check for proper length
				int length = ParameterParser.toInt(params[index]);
				// Same resize rule as in add: shorter truncates, longer zero-pads, negative is
				// ignored.
				if (length != data.length && length >= 0) {
					// need to adjust the return
					byte[] result = new byte[length];
					if (length < data.length) {
						System.arraycopy(data, 0, result, 0, length);
					} else {
						System.arraycopy(data, 0, result, 0, data.length);
					}
					data = result;
				}
			}
		}

		// DEFRESP is present if true
		boolean defresp = tags.contains("DEFRESP");

		// NOWAIT is present if true
		boolean nowait = tags.contains("NOWAIT");

		index = tags.indexOf("RIDFLD");

		if (index >= 0) {
			if (tags.contains("RRN")) {
				// int key
				int recordNumber = ParameterParser.toInt(params[index]);

				int numrec = 0;

				index = tags.indexOf("NUMREC");
				if (index >= 0) {
					numrec = ParameterParser.toInt(params[index]);
				}
				// now call the default method.
				erase(env, volume, destid, data, defresp, nowait, recordNumber,
						numrec);
			} else {
				// byte[] key
				byte[] key = ParameterParser.toByteArray(params[index]);

				// keyNumber defaults to 1 when a byte key is given without KEYNUMBER; the
				// no-RIDFLD path below passes 0 instead.
				int keyNumber = 1;

				index = tags.indexOf("KEYLENGTH");
				if (index >= 0) {
					int keyLength = ParameterParser.toInt(params[index]);
					// KEYLENGTH resizes the key in both directions. A 6-byte key with KEYLENGTH(4)
					// keeps its first 4 bytes, and with KEYLENGTH(8) it gets 2 trailing zero
					// bytes. A negative KEYLENGTH is ignored.
					if (keyLength != key.length && keyLength >= 0) {
						// need to adjust the return
						byte[] result = new byte[keyLength];
						if (keyLength > key.length) {
							System.arraycopy(key, 0, result, 0, key.length);
						} else {
							System.arraycopy(key, 0, result, 0, keyLength);
						}
						key = result;
					}
				}

				index = tags.indexOf("KEYNUMBER");
				if (index >= 0) {
					keyNumber = ParameterParser.toInt(params[index]);
				}

				// now call the default method.
				erase(env, volume, destid, data, defresp, nowait, key,
						keyNumber);
			}
		} else {
			// no key
			// now call the default method.
			erase(env, volume, destid, data, defresp, nowait, null, 0);
		}
	}

	/**
	 * Perform an EXEC BDI NOTE
	 * <p>
	 * Reads the tags and parameters and calls the protected note method.
	 */
	@Override
	public void note(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {

		// first read tags and parameters

		int index = tags.indexOf("DESTID");

		if (index >= 0) {
			// DESTID is present
			destid = ParameterParser.toString(params[index]);

			index = tags.indexOf("DESTIDLENG");

			if (index >= 0) {
				// DESTIDLENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < destid.length()) {
					// adjust the destid
					destid = destid.substring(0, length);
				}
			}
		}

		String volume = null;

		index = tags.indexOf("VOLUME");

		if (index >= 0) {
			// VOLUME is present
			volume = ParameterParser.toString(params[index]);

			index = tags.indexOf("VOLUMELENG");
			if (index >= 0) {
				// VOLUMELENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < volume.length()) {
					// adjust the volume
					volume = volume.substring(0, length);
				}
			}
		}

		byte[] data = null;

		index = tags.indexOf("FROM");

		if (index >= 0) {
			// DATA is present
			data = ParameterParser.toByteArray(params[index]);

			index = tags.indexOf("LENGTH");
			if (index >= 0) {
				// LENGTH is present
				// now check for proper length
				int length = ParameterParser.toInt(params[index]);
				if (length != data.length && length >= 0) {
					// need to adjust the return
					byte[] result = new byte[length];
					if (length < data.length) {
						System.arraycopy(data, 0, result, 0, length);
					} else {
						System.arraycopy(data, 0, result, 0, data.length);
					}
					data = result;
				}
			}
		}

		// key required
		index = tags.indexOf("RIDFLD");

		// RIDFLD is always read as an int record number here. Without it, the protected note is
		// still called, with record number 0.
		if (index >= 0) {
			// int key
			int recordNumber = ParameterParser.toInt(params[index]);

			// now call the default method.
			note(env, volume, destid, recordNumber);
		} else {
			// invalid, key required
			// now call the default method anyway.
			note(env, volume, destid, 0);
		}
	}

	/**
	 * Perform an EXEC BDI QUERY
	 * <p>
	 * Reads the tags and parameters and calls the protected query method.
	 */
	@Override
	public void query(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {

		// first read tags and parameters

		int index = tags.indexOf("DESTID");

		if (index >= 0) {
			// DESTID is present
			destid = ParameterParser.toString(params[index]);

			index = tags.indexOf("DESTIDLENG");

			if (index >= 0) {
				// DESTIDLENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < destid.length()) {
					// adjust the destid
					destid = destid.substring(0, length);
				}
			}
		}

		String volume = null;

		index = tags.indexOf("VOLUME");

		if (index >= 0) {
			// VOLUME is present
			volume = ParameterParser.toString(params[index]);

			index = tags.indexOf("VOLUMELENG");
			if (index >= 0) {
				// VOLUMELENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < volume.length()) {
					// adjust the volume
					volume = volume.substring(0, length);
				}
			}
		}

		// now call the default method.
		query(env, volume, destid);
	}

	/**
	 * Perform an EXEC BDI RECEIVE
	 * <p>
	 * Calls the protected receive method and stores the data in the INTO or
	 * SET parameter, updating LENGTH with the resulting data length.
	 */
	@Override
	public void receive(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {

		// first read tags and parameters

		int maxLength = -1;

		// maxLength stays -1 when LENGTH is absent, which disables truncation below.
		int lengthIndex = tags.indexOf("LENGTH");
		if (lengthIndex >= 0) {
			maxLength = ParameterParser.toInt(params[lengthIndex]);
		}

		// The protected receive may return null. That is turned into an empty array, so the INTO
		// copy and the LENGTH update always have an array to work with.
		byte[] data = receive(env);

		if (data == null) {
			data = new byte[0];
		}

		int index = tags.indexOf("INTO");

		boolean lengthError = false;

		if (index >= 0) {
			// if truncating, do that here
			if (maxLength >= 0 && maxLength < data.length) {
				lengthError = true;

				// create a truncated array
				byte[] result = new byte[maxLength];
				// copy the contents
				System.arraycopy(data, 0, result, 0, maxLength);
				// update the data
				data = result;
			}

			((IDatatype) params[index]).fromByteArray(data);
		} else {
			// SET replaces the parameter with the whole received array, without applying maxLength
			// and without raising a length error.
			index = tags.indexOf("SET");

			if (index >= 0) {
				// hand the data back through the parameter array
				params[index] = data;
			}
		}

		// LENGTH is written back with the delivered length, after any truncation, so in the
		// example above it becomes 80 and not 100.
		if (lengthIndex >= 0) {
			((IDatatype) params[lengthIndex]).fromInt(data.length);
		}

		// Thrown only after INTO and LENGTH have been updated, so the caller still receives the
		// truncated data along with the error.
		if (lengthError) {
			// length error
			throw new TransactionException(TransactionException.LENGERR);
		}
	}

	/**
	 * Perform an EXEC BDI REPLACE
	 * <p>
	 * Reads the tags and parameters and calls the protected replace method for
	 * either a key or a relative record number.
	 */
	@Override
	public void replace(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {

		// first read tags and parameters

		int index = tags.indexOf("DESTID");

		if (index >= 0) {
			// DESTID is present
			destid = ParameterParser.toString(params[index]);

			index = tags.indexOf("DESTIDLENG");

			if (index >= 0) {
				// DESTIDLENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < destid.length()) {
					// adjust the destid
					destid = destid.substring(0, length);
				}
			}
		}

		String volume = null;

		index = tags.indexOf("VOLUME");

		if (index >= 0) {
			// VOLUME is present
			volume = ParameterParser.toString(params[index]);

			index = tags.indexOf("VOLUMELENG");
			if (index >= 0) {
				// VOLUMELENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < volume.length()) {
					// adjust the volume
					volume = volume.substring(0, length);
				}
			}
		}

		byte[] data = null;

		index = tags.indexOf("FROM");

		if (index >= 0) {
			// DATA is present
			data = ParameterParser.toByteArray(params[index]);

			index = tags.indexOf("LENGTH");
			if (index >= 0) {
				// LENGTH is present
				// now check for proper length
				int length = ParameterParser.toInt(params[index]);
				if (length != data.length && length >= 0) {
					// need to adjust the return
					byte[] result = new byte[length];
					if (length < data.length) {
						System.arraycopy(data, 0, result, 0, length);
					} else {
						System.arraycopy(data, 0, result, 0, data.length);
					}
					data = result;
				}
			}
		}

		// DEFRESP is present if true
		boolean defresp = tags.contains("DEFRESP");

		// NOWAIT is present if true
		boolean nowait = tags.contains("NOWAIT");

		index = tags.indexOf("RIDFLD");

		if (index >= 0) {
			// Same RRN rule as in add.
			if (tags.contains("RRN")) {
				// int key
				int recordNumber = ParameterParser.toInt(params[index]);

				int numrec = 0;

				index = tags.indexOf("NUMREC");
				if (index >= 0) {
					numrec = ParameterParser.toInt(params[index]);
				}
				// now call the default method.
				replace(env, volume, destid, data, defresp, nowait,
						recordNumber, numrec);
			} else {
				// byte[] key
				byte[] key = ParameterParser.toByteArray(params[index]);

				// Same default as in erase: 1 when a byte key is given without KEYNUMBER.
				int keyNumber = 1;

				index = tags.indexOf("KEYLENGTH");
				if (index >= 0) {
					int keyLength = ParameterParser.toInt(params[index]);
					// Same two-way key resize as in erase.
					if (keyLength != key.length && keyLength >= 0) {
						// need to adjust the return
						byte[] result = new byte[keyLength];
						if (keyLength > key.length) {
							System.arraycopy(key, 0, result, 0, key.length);
						} else {
							System.arraycopy(key, 0, result, 0, keyLength);
						}
						key = result;
					}
				}

				index = tags.indexOf("KEYNUMBER");
				if (index >= 0) {
					keyNumber = ParameterParser.toInt(params[index]);
				}

				// now call the default method.
				replace(env, volume, destid, data, defresp, nowait, key,
						keyNumber);
			}
		} else {
			// no key
			// now call the default method.
			replace(env, volume, destid, data, defresp, nowait, null, 0);
		}
	}

	/**
	 * Perform an EXEC BDI SEND
	 * <p>
	 * Reads the tags and parameters and calls the protected send method.
	 */
	@Override
	public void send(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {

		// first read tags and parameters

		boolean specialFilename = false;

		// Destination resolution matches abort: DESTID wins, and otherwise SUBADDR and the first
		// matching special tag are used.
		int index = tags.indexOf("DESTID");
		int subaddr = 0;

		if (index >= 0) {
			// DESTID is present
			destid = ParameterParser.toString(params[index]);

			index = tags.indexOf("DESTIDLENG");

			if (index >= 0) {
				// DESTIDLENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < destid.length()) {
					// adjust the destid
					destid = destid.substring(0, length);
				}
			}
		} else {
			index = tags.indexOf("SUBADDR");

			if (index >= 0) {
				subaddr = ParameterParser.toInt(params[index]);
			}

			if (tags.contains("CONSOLE")) {
				destid = "CONSOLE";
				specialFilename = true;
			} else if (tags.contains("PRINT")) {
				destid = "PRINT";
				specialFilename = true;
			} else if (tags.contains("CARD")) {
				destid = "CARD";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA1")) {
				destid = "WPMEDIA1";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA2")) {
				destid = "WPMEDIA2";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA3")) {
				destid = "WPMEDIA3";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA4")) {
				destid = "WPMEDIA4";
				specialFilename = true;
			}
		}

		String volume = null;

		index = tags.indexOf("VOLUME");

		if (index >= 0) {
			// VOLUME is present
			volume = ParameterParser.toString(params[index]);

			index = tags.indexOf("VOLUMELENG");
			if (index >= 0) {
				// VOLUMELENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < volume.length()) {
					// adjust the volume
					volume = volume.substring(0, length);
				}
			}
		}

		byte[] data = null;

		index = tags.indexOf("FROM");

		if (index >= 0) {
			// DATA is present
			data = ParameterParser.toByteArray(params[index]);

			index = tags.indexOf("LENGTH");
			if (index >= 0) {
				// LENGTH is present
				// now check for proper length
				int length = ParameterParser.toInt(params[index]);
				// Same FROM/LENGTH resize rule as in add.
				if (length != data.length && length >= 0) {
					// need to adjust the return
					byte[] result = new byte[length];
					if (length < data.length) {
						System.arraycopy(data, 0, result, 0, length);
					} else {
						System.arraycopy(data, 0, result, 0, data.length);
					}
					data = result;
				}
			}
		}

		// DEFRESP is present if true
		boolean defresp = tags.contains("DEFRESP");

		// NOWAIT is present if true
		boolean nowait = tags.contains("NOWAIT");

		// now call the default method.
		send(env, volume, destid, subaddr, specialFilename, data, defresp,
				nowait);

	}

	/**
	 * Perform an EXEC BDI WAIT
	 * <p>
	 * Reads the tags and parameters and calls the protected wait method.
	 */
	@Override
	public void wait(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			TransactionTags tags, Object[] params) {

		// first read tags and parameters

		boolean specialFilename = false;

		// Destination resolution matches abort and send.
		int index = tags.indexOf("DESTID");
		int subaddr = 0;

		if (index >= 0) {
			// DESTID is present
			destid = ParameterParser.toString(params[index]);

			index = tags.indexOf("DESTIDLENG");

			if (index >= 0) {
				// DESTIDLENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < destid.length()) {
					// adjust the destid
					destid = destid.substring(0, length);
				}
			}
		} else {
			index = tags.indexOf("SUBADDR");

			if (index >= 0) {
				subaddr = ParameterParser.toInt(params[index]);
			}

			if (tags.contains("CONSOLE")) {
				destid = "CONSOLE";
				specialFilename = true;
			} else if (tags.contains("PRINT")) {
				destid = "PRINT";
				specialFilename = true;
			} else if (tags.contains("CARD")) {
				destid = "CARD";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA1")) {
				destid = "WPMEDIA1";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA2")) {
				destid = "WPMEDIA2";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA3")) {
				destid = "WPMEDIA3";
				specialFilename = true;
			} else if (tags.contains("WPMEDIA4")) {
				destid = "WPMEDIA4";
				specialFilename = true;
			}
		}

		String volume = null;

		index = tags.indexOf("VOLUME");

		if (index >= 0) {
			// VOLUME is present
			volume = ParameterParser.toString(params[index]);

			index = tags.indexOf("VOLUMELENG");
			if (index >= 0) {
				// VOLUMELENG is present
				int length = ParameterParser.toInt(params[index]);
				if (length >= 0 && length < volume.length()) {
					// adjust the volume
					volume = volume.substring(0, length);
				}
			}
		}

		// now call the default method.
		wait(env, volume, destid, subaddr, specialFilename);
	}

	// Default implementations, which throw an unsupported error; subclasses
	// override these to provide the functionality

	/**
	 * Abort a Transmission Session
	 */
	protected void abort(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId, int subAddr,
			boolean specialDestinationId) {

		// Default for every protected operation: each one throws until a subclass overrides it.
		// The public method has already parsed and normalized all arguments before this call.
		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Send Batch Data Interchange Data Record for Inclusion (Deck/Message Mode)
	 * by key
	 */
	protected void add(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId, byte[] data,
			boolean definiteResponse, boolean noWait, byte[] key) {

		// Receives a null key when the command has no RIDFLD.
		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Send Batch Data Interchange Data Record for Inclusion (Deck/Message Mode)
	 * by relative record number
	 */
	protected void add(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId, byte[] data,
			boolean definiteResponse, boolean noWait, int recordNumber,
			int numberOfRecords) {

		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Indicate Completion of Batch Data Interchange Data Transfer (Message Mode)
	 */
	protected void end(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId, int subAddr,
			boolean specialDestinationId) {

		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Send Batch Data Interchange Data Deletion Request (T1 Mode Only)
	 *
	 * <p>
	 * Callers should use the full set of options and let the callee resolve what
	 * is specified and what is not. This version includes key-specific items.
	 */
	protected void erase(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId, byte[] data,
			boolean definiteResponse, boolean noWait, byte[] key, int keyNumber) {

		// key may be null with keyNumber 0 when the command has no RIDFLD.
		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Send Batch Data Interchange Data Deletion Request (T1 Mode Only)
	 *
	 * <p>
	 * Callers should use the full set of options and let the callee resolve what
	 * is specified and what is not. This version includes record-number-specific
	 * items.
	 */
	protected void erase(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId, byte[] data,
			boolean definiteResponse, boolean noWait, int recordNumber,
			int numberOfRecords) {

		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Send Batch Data Interchange Read Status Request (T2 Mode Only)
	 */
	protected void note(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId, int recordNumber) {

		// recordNumber is 0 when the command has no RIDFLD.
		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Send Batch Data Interchange Request
	 */
	protected void query(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId) {

		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Receive Batch Data Interchange Data/Responses
	 *
	 * @return data byte array or 'null' if none
	 */
	protected byte[] receive(
			com.welbenex.etp.transaction.api.TransactionEnvironment env) {

		// An override may return null to signal no data; the public receive treats this as an
		// empty array.
		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Send Batch Data Interchange Data Record for Inclusion (T2 Mode Only)
	 * by key
	 */
	protected void replace(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId, byte[] data,
			boolean definiteResponse, boolean noWait, byte[] key, int keyNumber) {

		// key may be null with keyNumber 0 when the command has no RIDFLD.
		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Send Batch Data Interchange Data Record for Inclusion (T2 Mode Only)
	 * by relative record number
	 */
	protected void replace(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId, byte[] data,
			boolean definiteResponse, boolean noWait, int recordNumber,
			int numberOfRecords) {

		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Send Batch Data Interchange Data Block (Page Mode)
	 *
	 * <p>
	 * This send accommodates both named and special destinations.
	 */
	protected void send(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId, int subAddr,
			boolean specialDestinationId, byte[] data,
			boolean definiteResponse, boolean noWait) {

		// When specialDestinationId is true, destinationId is one of the special tag names and
		// subAddr comes from SUBADDR. Otherwise subAddr is 0.
		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Wait for Completion of T1-Mode Data Deletion Transfers or Add Transfers
	 */
	protected void wait(
			com.welbenex.etp.transaction.api.TransactionEnvironment env,
			String volume, String destinationId, int subAddr,
			boolean specialDestinationId) {

		throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);

	}

	/**
	 * Returns the destination recorded by the most recent command that set one, which may not be
	 * the command just executed, and null if none has.
	 */
	@Override
	public String getDestinationId() {
		return destid;
	}
}
