package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.VariableList;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

/**
 * VDB drives READ NEXT and READ PREVIOUS through readState over a three-slot window: record0 is
 * the previous record, record1 the current one and record2 the next. primeKey and altKey fields
 * with the same suffix travel with record1 and record2 and must be shifted together with them.
 */
public class VDB {
	/* Database connection information */
	private Vector<SqlColumn> columns = null;
	public Connection conn = null;

	/* Depending on Variable needs to be set, null if it's not used */
	public Variable dependingOn = null;

	/*
	 * Information/process/control
	 */
	private int currentKeyNumber = -1;
	public Variable[] keyArray = new Variable[256]; // KeyArray with regard to how we retrieve values from the DB
	public boolean[] isKeyDuplicates = new boolean[256]; // whether each key allows duplicates
	public boolean resultSetInvalidated = false; // when set, a READ NEXT from OPEN keeps the current key value

	private String compactCompositeKeyName = ""; // set by getIdxName when a single key matches an existing column
	private byte[] record0 = null; // last record
	private byte[] record1 = null;
	private byte[] record2 = null; // next record
	private Object primeKey1 = null;
	private Object primeKey2 = null;
	/**
	 * This is the key given to START, held as a byte array or an Integer. It is restored into
	 * keyArray before every repositioning after the window runs out.
	 */
	private Object originalKey = null;
	private Object altKey1 = null;
	private Object altKey2 = null;
	/**
	 * This is the two-letter START comparison ("EQ", "GE", "GT", "LE", "LT"). It must be non-null
	 * whenever a branch compares it.
	 */
	private String operator = null;
	public READSTATE readState = READSTATE.CLOSED;

	public FILETYPE fileType = FILETYPE.UNKNOWN;

	/**
	 * getPrevData implements the READ PREV part of the state machine. Returns null when a record is available.
	 * @throws SQLException
	 */
	private Integer getPrevData() throws SQLException {
		Integer ret = null;
		int fs;

		switch (readState) {
			case START_ASC:
				ret = null;
				readState = READSTATE.ERROR;
				assertVDB(false,
					"START_ASC state is entered into by VDBIndexedFile.start() before we know which direction from READ NEXT");
				break;

			case AFTER_START_ASC:
				if (operator.equals("GE") || operator.equals("EQ")) {
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					fs = startNextPrev(keyArray[currentKeyNumber], -1);
					if (fs <= -10) {
						ret = fs;
						break; // Error or no record found
					}

					fs = advanceAndRetrieveData(true);
					// This test also accepts -10, so the state moves to READPREV_DESC even when no
					// record was found. Only codes below -10 leave AFTER_START_ASC in place.
					if (fs >= -10) {
						readState = READSTATE.READPREV_DESC;
					}
					ret = fs;
					break;
				} else if (operator.equals("GT")) {
					if (record1 == null) // No current record
					{
						setIOStatus(-10);
						ret = -10;
						readState = READSTATE.ENDFILE;
						break;

					}

					/* Reset the current position back to the current record's key */
					if (currentKeyNumber > 0) {
						// Alternate keys (currentKeyNumber > 0) are always cast as byte arrays.
						// Only the prime key may be an Integer.
						keyArray[currentKeyNumber].fromByteArray((byte[]) altKey1);
					} else if (primeKey1 instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) primeKey1);
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) primeKey1);
					}
					fs = startNextPrev(keyArray[currentKeyNumber], -1);

					if (fs <= -10) {
						ret = fs;
						break; // Error or no record found
					}

					fs = advanceAndRetrieveData(true);
					if (fs >= -10) {
						readState = READSTATE.READPREV_DESC;
					}
					ret = fs;
					break;
				}
				// For any other operator no record is fetched here, and ret stays null.
				readState = READSTATE.READNEXT_ASC;
				break;

			case START_DESC:
				ret = null;
				readState = READSTATE.ERROR;
				assertVDB(false,
					"START_DESC state is entered into by VDBIndexedFile.start() before we know which direction from READ NEXT");
				break;

			case AFTER_START_DESC:
				readState = READSTATE.READPREV_DESC;
				break;

			case OPEN:
				/* fill the keyArray values with low values */
				currentKeyNumber = 0;
				// This always overwrites the prime key with low values. Unlike getNextData,
				// resultSetInvalidated is not consulted.
				keyArray[currentKeyNumber].moveLowValues();

				fs = startNextPrev(keyArray[currentKeyNumber], 1);
				// fs values of -1 and -2 are accepted, and anything lower aborts the read.
				if (fs < -2) {
					ret = fs;
					break;
				}

				fs = advanceAndRetrieveData(true);
				if (fs >= -2) {
					readState = READSTATE.READNEXT_ASC;
				} else {
					readState = READSTATE.ERROR;
				}
				ret = fs;
				break;

			case READNEXT_ASC:
				/* Backtrack 2 records */
				retrieveOneRecord(false, WhichRecord.CURRENT);
				retrieveOneRecord(false, WhichRecord.CURRENT);
				// If record1 is still null after stepping back twice, the window ran off its
				// start. Reading resumes from the original START key.
				if (record1 == null) {
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					fs = startNextPrev(keyArray[currentKeyNumber], -2);
					if (fs < -2) {
						ret = fs;
						break;
					}

					final boolean retrieveDataResult = retrieveOneRecord(true, WhichRecord.CURRENT);
					if (!retrieveDataResult) {
						setIOStatus(-10);
						ret = -10;
						readState = READSTATE.ENDFILE;
						break;
					}

					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READPREV_DESC;
				} else {
					retrieveOneRecord(false, WhichRecord.NEXT);
					readState = READSTATE.READPREV_ASC;
				}
				// The previous slot no longer matches the cursor after a change of direction, so
				// it is cleared.
				record0 = null;
				ret = null;
				break;

			case READNEXT_DESC:
				retrieveOneRecord(false, WhichRecord.CURRENT);
				if (record1 != null) {
					retrieveOneRecord(false, WhichRecord.NEXT);
					readState = READSTATE.READPREV_DESC;
					ret = null;
					break;
				} else {
					record2 = null;
					primeKey2 = null;
					altKey2 = null;
					/* Reset the current position */
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					// LE resumes with -2 and LT with -1. Any other operator is a state error, and
					// fs = -90 forces the ERROR state below.
					if (operator.equals("LE")) {
						fs = startNextPrev(keyArray[currentKeyNumber], -2);
					} else if (operator.equals("LT")) {
						fs = startNextPrev(keyArray[currentKeyNumber], -1);
					} else {
						assertVDB(false, "something wrong with our state machine " + operator);
						fs = -90;
					}
					if (fs < -2) {
						setIOStatus(fs);
						readState = READSTATE.ERROR;
						ret = fs;
						break;
					}

					if (retrieveOneRecord(true, WhichRecord.CURRENT)) {
						retrieveOneRecord(true, WhichRecord.NEXT);
						ret = null;
						readState = READSTATE.READNEXT_DESC;
						break;
					}
					ret = null;
					readState = READSTATE.ENDFILE;
					break;
				}

			// The shift order matters: record0 must take record1 before record1 is overwritten by
			// record2. A null record1 after the shift means the window has run out.
			case READPREV_ASC:
				record0 = record1;
				record1 = record2;
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) {
					retrieveOneRecord(false, WhichRecord.NEXT);
					readState = READSTATE.READPREV_ASC;
					ret = null;
					break;
				} else {
					/* Reset the current position */
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					// GE resumes with -2 and GT with -1. Any other operator forces the ERROR
					// state.
					if (operator.equals("GE")) {
						fs = startNextPrev(keyArray[currentKeyNumber], -2);
					} else if (operator.equals("GT")) {
						fs = startNextPrev(keyArray[currentKeyNumber], -1);
					} else {
						assertVDB(false, "something wrong with our state machine" + operator);
						fs = -90;
					}
					if (fs < -2) {
						setIOStatus(fs);
						readState = READSTATE.ERROR;
						ret = fs;
						break;
					}

					final boolean retrieveDataResult = retrieveOneRecord(true, WhichRecord.CURRENT);
					if (retrieveDataResult) {
						retrieveOneRecord(true, WhichRecord.NEXT);
						ret = null;
						readState = READSTATE.READPREV_DESC;
						break;
					} else {
						ret = null;
						readState = READSTATE.ENDFILE;
						break;
					}
				}

			// When this window runs out, the state goes straight to ENDFILE without repositioning.
			case READPREV_DESC:
				record0 = record1;
				record1 = record2;
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) {
					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READPREV_DESC;
					ret = null;
					break;
				} else {
					ret = null;
					readState = READSTATE.ENDFILE;
					break;
				}

			case READRAND:
				assertVDB(false, "READRAND should always be called with getNext==true " + readState);
				break;

			// ENDFILE persists, so every later read keeps returning -10.
			case ENDFILE:
				setIOStatus(-10);
				ret = -10;
				readState = READSTATE.ENDFILE;
				break;

			// A read on a closed file moves to ERROR, so later reads return -90, not -42.
			case CLOSED:
				setIOStatus(-42);
				ret = -42;
				readState = READSTATE.ERROR;
				warning("advanceAndRetrieveData", "invalid operation, file already closed");
				break;

			// ERROR persists, and every further read returns -90.
			case ERROR:
				setIOStatus(-90);
				ret = -90;
				readState = READSTATE.ERROR;
				break;

			default:
				assertVDB(false, "other states are unexpected " + readState);
				ret = -90;
				break;
		}

		return ret;
	}

	/**
	 * getNextData implements the READ NEXT part of the state machine. Returns null when a record is available.
	 * @throws SQLException
	 */
	private Integer getNextData() throws java.sql.SQLException {
		Integer ret = null;
		int fs;

		switch (readState) {
			case START_ASC:
				prepareStartForAsc();
				break;

			case AFTER_START_ASC:
				readState = READSTATE.READNEXT_ASC;
				ret = null;
				break;

			case START_DESC:
				prepareStartForDesc();
				break;

			case AFTER_START_DESC:
				if (operator.equals("LE") || operator.equals("EQ")) {
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key

					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					fs = startNextPrev(keyArray[currentKeyNumber], 1);
					if (fs <= -10) {
						ret = fs;
						break; // Error or no record found
					}

					fs = advanceAndRetrieveData(true);
					if (fs >= -10) {
						readState = READSTATE.READNEXT_ASC;
					}
					ret = null;
					break;
				} else if (operator.equals("LT")) {
					if (record1 == null) {
						setIOStatus(-10);
						ret = -10;
						readState = READSTATE.ENDFILE;
						break;
					}

					/* Position on the current record's key */
					if (currentKeyNumber > 0) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) altKey1);
					} else if (primeKey1 instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) primeKey1);
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) primeKey1);
					}
					fs = startNextPrev(keyArray[currentKeyNumber], 1);
					if (fs <= -10) {
						ret = fs;
						break; // Error or no record found
					}

					fs = advanceAndRetrieveData(true);
					if (fs >= -10) {
						readState = READSTATE.READNEXT_ASC;
					}
					ret = null;
					break;
				}
				readState = READSTATE.READNEXT_DESC;
				ret = null;
				break;

			case OPEN: // Open, but not after start; a READ NEXT may be the first operation
				currentKeyNumber = 0;

				// The flag keeps a key value already placed in keyArray[0], so READ NEXT resumes
				// from it. The flag holds for one read only and is cleared here.
				if (!resultSetInvalidated)
					keyArray[currentKeyNumber].moveLowValues();
				else
					resultSetInvalidated = false;

				/* Get the first record */
				fs = startNextPrev(keyArray[currentKeyNumber], 1);
				if (fs < -2) {
					ret = fs;
					break;
				}

				fs = advanceAndRetrieveData(true);
				if (fs >= -2) {
					readState = READSTATE.READNEXT_ASC;
				} else {
					readState = READSTATE.ERROR;
				}
				ret = fs;
				break;

			case READNEXT_ASC:
				record0 = record1;
				record1 = record2;
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) {
					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READNEXT_ASC;
					ret = null;
					break;
				} else {
					record2 = null;
					primeKey2 = null;
					altKey2 = null;
					readState = READSTATE.ENDFILE;
					ret = null;
					break;
				}

			case READNEXT_DESC:
				record0 = record1;
				record1 = record2;
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) // read next again
				{
					retrieveOneRecord(false, WhichRecord.NEXT);
					readState = READSTATE.READNEXT_DESC;
					ret = null;
					break;
				} else {
					record2 = null;
					primeKey2 = null;
					altKey2 = null;

					/* Reset the current position */

					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else if (originalKey instanceof Integer) {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					if (operator.equals("LE")) {
						fs = startNextPrev(keyArray[currentKeyNumber], -2);
					} else if (operator.equals("LT")) {
						fs = startNextPrev(keyArray[currentKeyNumber], -1);
					} else {
						assertVDB(false, "something wrong with our state machine " + operator);
						fs = -90;
					}

					if (fs < -2) {
						setIOStatus(fs);
						readState = READSTATE.ERROR;
						ret = fs;
						break;
					}

					if (retrieveOneRecord(true, WhichRecord.CURRENT)) {
						retrieveOneRecord(true, WhichRecord.NEXT);
						ret = null;
						readState = READSTATE.READNEXT_DESC;
						break;
					} else {
						readState = READSTATE.ENDFILE;
						ret = null;
						break;
					}
				}

			case READPREV_ASC:
				/*
				 * Backtrack 2 records and read next, to switch from a series of read previouses to a read next.
				 */
				retrieveOneRecord(true, WhichRecord.CURRENT);
				retrieveOneRecord(true, WhichRecord.CURRENT);
				if (record1 == null) {
					/* If it's empty, restore the original position */
					if (originalKey instanceof byte[])
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					else
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);

					fs = startNextPrev(keyArray[currentKeyNumber], 2);
					if (fs < -2) {
						ret = fs;
						break;
					}

					if (!retrieveOneRecord(true, WhichRecord.CURRENT)) {
						setIOStatus(-10);
						ret = -10;
						readState = READSTATE.ENDFILE;
						break;
					}
					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READNEXT_ASC;
					ret = null;
				} else {
					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READNEXT_ASC;
					ret = null;
				}

				/* Set record0 to the special value NULL, to take the first branch next time */
				record0 = null;
				ret = null;
				break;

			case READPREV_DESC:
				record0 = record1; // move current one down one
				record1 = record2; // move next one down to current
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) // if current is not endfile, then aquire the next one
				{
					retrieveOneRecord(false, WhichRecord.NEXT);
					readState = READSTATE.READPREV_DESC;
					ret = null;
					break;
				} else {
					/* Reset the original key */
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}

					if (operator.equals("LE")) {
						fs = startNextPrev(keyArray[currentKeyNumber], 2);
					} else if (operator.equals("LT")) {
						fs = startNextPrev(keyArray[currentKeyNumber], 1);
					} else {
						assertVDB(false, "something wrong with our state machine" + operator);
						fs = -90;
					}
					if (fs < -2) {
						setIOStatus(fs);
						readState = READSTATE.ERROR;
						ret = fs;
						break;
					}

					if (retrieveOneRecord(true, WhichRecord.CURRENT)) {
						/* Update our buffer array */
						retrieveOneRecord(true, WhichRecord.NEXT);
						readState = READSTATE.READPREV_DESC;
						ret = null;
						break;
					} else {
						readState = READSTATE.ENDFILE;
						ret = null;
						break;
					}
				}

			// After a random read, READ NEXT continues as ascending reads from the record that was
			// read.
			case READRAND:
				record0 = record1; // move current one down one
				record1 = record2; // move next one down to current
				primeKey1 = primeKey2;
				altKey1 = altKey2;
				if (record1 != null) // if current is not endfile, then aquire the next one
				{
					retrieveOneRecord(true, WhichRecord.NEXT);
					readState = READSTATE.READNEXT_ASC;
					ret = null;
					break;
				} else {
					record2 = null;
					primeKey2 = null;
					altKey2 = null;

					/* Reset the current position */
					if (originalKey instanceof byte[]) {
						keyArray[currentKeyNumber].fromByteArray((byte[]) originalKey); // Restore the original key
					} else if (originalKey instanceof Integer) {
						keyArray[currentKeyNumber].fromInt((Integer) originalKey);
					}
					/* record0 is kept across the repositioning */
					byte[] tmp = record0;
					// EQ and LE resume with 2 and LT with 1. Any other operator yields -10 with no
					// query, which is below -2, so the state becomes ERROR with status -10.
					if (operator.equals("EQ") || operator.equals("LE")) {
						fs = startNextPrev(keyArray[currentKeyNumber], 2);
					} else if (operator.equals("LT")) {
						fs = startNextPrev(keyArray[currentKeyNumber], 1);
					} else
						fs = -10;
					record0 = tmp;
					if (fs < -2) {
						setIOStatus(fs);
						readState = READSTATE.ERROR;
						ret = fs;
						break;
					}

					if (retrieveOneRecord(true, WhichRecord.CURRENT)) {
						/* Read another to update our buffer array */
						retrieveOneRecord(true, WhichRecord.NEXT);
						readState = READSTATE.READNEXT_ASC;
						ret = null;
						break;
					} else {
						readState = READSTATE.ENDFILE;
						ret = null;
						break;
					}
				}

			case ENDFILE:
				setIOStatus(-10);
				ret = -10;
				readState = READSTATE.ENDFILE;
				break;

			case CLOSED:
				setIOStatus(-42);
				ret = -42;
				readState = READSTATE.ERROR;
				warning("advanceAndRetrieveData", "invalid operation, file already closed");
				break;

			case ERROR:
				setIOStatus(-90);
				ret = -90;
				readState = READSTATE.ERROR;
				break;

			default:
				assertVDB(false, " other states are unexpected " + readState.toString());
				ret = -90;
				break;
		}
		return ret;
	}

	/**
	 * This fills the window at the START position. For EQ on a key without duplicates only one
	 * record can match, so the next slot is not fetched. record0 is cleared because nothing
	 * precedes the START position.
	 */
	private void prepareStartForAsc() throws SQLException {
		if (retrieveOneRecord(true, WhichRecord.CURRENT))
		{
			if (!operator.equals("EQ") || isKeyDuplicates[currentKeyNumber])
			{
				/* Move forward to the second record */
				retrieveOneRecord(true, WhichRecord.NEXT);
			}
		}
		record0 = null;
		readState = READSTATE.AFTER_START_ASC;
	}

	/**
	 * This follows the same rule as prepareStartForAsc, but leaves the state at AFTER_START_DESC.
	 */
	private void prepareStartForDesc() throws SQLException {
		if (retrieveOneRecord(true, WhichRecord.CURRENT)) {
			if (!operator.equals("EQ") || isKeyDuplicates[currentKeyNumber])
			{
				/* Move forward to the second record */
				retrieveOneRecord(true, WhichRecord.NEXT);
			}
		}
		record0 = null;
		readState = READSTATE.AFTER_START_DESC;
	}

	/**
	 * Negative codes are the less-than family and positive codes the greater-than family, with
	 * strict comparisons at magnitude 2. LS and GR map like LT and GT, LK gives 3, and an unknown
	 * operator gives -90.
	 */
	private int evaluateConstantForOperator(String operatorForNextPrev) {
		if (operatorForNextPrev.equals("LE")) {
			return -1;
		} else if (operatorForNextPrev.equals("LT")) {
			return -2;
		} else if (operatorForNextPrev.equals("LS")) {
			return -2;
		} else if (operatorForNextPrev.equals("LE")) {
			return -1;
		} else if (operatorForNextPrev.equals("EQ")) {
			return 0;
		} else if (operatorForNextPrev.equals("GE")) {
			return 1;
		} else if (operatorForNextPrev.equals("GR")) {
			return 2;
		} else if (operatorForNextPrev.equals("GT")) {
			return 2;
		} else if (operatorForNextPrev.equals("LK")) {
			return 3;
		} else {
			assertVDB(false, "something wrong with our state machine " + operatorForNextPrev);
			return -90;
		}
	}

	/**
	 * For a composite key, the first getMinimumSize bytes of each component are concatenated. For
	 * example, components of minimum size 4 and 6 give a 10-byte array with the second component
	 * at offset 4.
	 */
	private byte[] getKeyData(Variable key) {
		if (key instanceof VariableList) {
			Variable[] keyList = ((VariableList) key).getList();
			int len = 0;
			for (Variable aKeyComponent : keyList) {
				len += aKeyComponent.getMinimumSize();
			}
			byte[] ret = new byte[len];
			len = 0;
			for (Variable aKeyComponent : keyList) {
				System.arraycopy(aKeyComponent.toByteArray(), 0, ret, len, aKeyComponent.getMinimumSize());
				len += aKeyComponent.getMinimumSize();
			}
			return ret;
		} else {
			// A single key no wider than its minimum size is returned whole. A wider one is cut to
			// its minimum size.
			if (key.getSize() <= key.getMinimumSize())
				return key.toByteArray();
			byte[] ret = new byte[key.getMinimumSize()];
			System.arraycopy(key.toByteArray(), 0, ret, 0, ret.length);
			return ret;
		}
	}

	/**
	 * Each component is copied from its record position for length() bytes. A record shorter than
	 * position plus length makes System.arraycopy throw IndexOutOfBoundsException.
	 */
	private void extractRecordIntoKey(Variable key, byte[] record) {
		if (key instanceof VariableList) {
			Variable[] keyList = ((VariableList) key).getList();
			for (Variable aKeyComponent : keyList) {
				byte[] ret = new byte[aKeyComponent.length()];
				System.arraycopy(record, aKeyComponent.getRecordPosition(), ret, 0, aKeyComponent.length());
				aKeyComponent.fromByteArray(ret);
			}
		} else {
			byte[] ret = new byte[key.length()];
			System.arraycopy(record, key.getRecordPosition(), ret, 0, key.length());
			key.fromByteArray(ret);
		}
	}

	/**
	 * updateDeclaredKeys sets the relative key from the current record's prime key, and copies the current
	 * record's key fields into the given external key variable.
	 */
	public void updateDeclaredKeys(Variable externalKey) {
		switch (fileType) {
			case INDEXED:
				break;
			case RELATIVE:
				// For relative files the current prime key must be an Integer record number.
				keyArray[0].fromInt((Integer) primeKey1);
				break;
			case SEQUENTIAL:
				break;
			default:
				assertVDB(false, "unknonw filetype " + fileType);
				break;
		}
		// The copy is skipped when externalKey is null or is the very key variable being driven.
		if (!(externalKey == null || externalKey == keyArray[currentKeyNumber]))
			extractRecordIntoKey(externalKey, record1);
	}

	/**
	 * updateIntoVarAndLen - writes the current record to the variable and its length to the depending on variable
	 */
	public void updateIntoVarAndLen(Variable intoVar) {
		// record1 must be non-null here, since its length is read below.
		intoVar.fromByteArray(record1);

		if (dependingOn != null) {
			// The depending-on variable receives the record's byte length.
			dependingOn.fromInt(record1.length);
		}
	}

	/**
	 * getIdxName returns the column name for the index used to access that key: a matching "ci_" or "idx" column
	 * if there is one, otherwise a name built from the key's position and size.
	 */
	public String getIdxName(Variable recordKey) {
		// The name is reset so that a match from an earlier call does not carry over.
		compactCompositeKeyName = ""; // reset state between calls
		if (recordKey != null) {
			Variable[] list = null;
			String name = "idx";

			if (recordKey instanceof VariableList) {
				list = ((VariableList) recordKey).getList();
				for (Variable aKeyPiece : list) {
					// A length above 3 means a piece was already appended after "idx". For pieces
					// at position 0 with size 4 and position 10 with size 6, the result is
					// "idx0_4__10_6".
					if (name.length() > 3)
						name += "__";
					name += aKeyPiece.getRecordPosition() + "_" + aKeyPiece.getSize();
				}
			} else {
				// Columns are searched only when both a connection and a column list exist. "ci_"
				// columns take priority over "idx" columns. Prefixes match case-insensitively, and
				// offset and length must both equal the key's.
				if (conn != null && columns != null) {
					for (SqlColumn sqlcol : columns) {
						if (sqlcol.getName().toLowerCase().startsWith("ci_")
								&& (sqlcol.getOffset(0) == recordKey.getRecordPosition()
										&& sqlcol.getLength() == recordKey.getSize())) {
							// This keeps the built name, for example "idx0_4", while returning the
							// column's own name.
							compactCompositeKeyName = name += recordKey.getRecordPosition() + "_" + recordKey.getSize();
							return sqlcol.getName();
						}
					}
					for (SqlColumn sqlcol : columns) {
						if (sqlcol.getName().toLowerCase().startsWith("idx")
								&& (sqlcol.getOffset(0) == recordKey.getRecordPosition()
										&& sqlcol.getLength() == recordKey.getSize())) {
							compactCompositeKeyName = name += recordKey.getRecordPosition() + "_" + recordKey.getSize();
							return sqlcol.getName();
						}
					}
				}
				// This is the fallback when no column matches. A key at position 12 with size 8
				// gives "idx12_8".
				name += recordKey.getRecordPosition() + "_" + recordKey.getSize();
			}
			return name;
		}
		// A null key has no index name.
		return null;
	}
}
