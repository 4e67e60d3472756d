package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.Codepage;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;

import jakarta.xml.bind.DatatypeConverter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class VDB {
	public static String PGM = "VDB";
	private int BuffSize = -1 ;
	private boolean supportsSavepoints = false;
	private boolean supportsReleaseSavepoints = false;

	private Vector<SqlColumn> columns = null;
	private String sqlTableName = null;
	public Connection conn = null;
	public Variable fileStatus = null;
	public Variable dependingOn = null;
	public Variable[] keyArray = new Variable[256];

	private int batchInsertedRows;
	private PreparedStatement batchPreparedStmt = null;
	private PreparedStatement rewritePreparedStmt = null;
	private PreparedStatement deletePreparedStmt = null;
		
	public static boolean LOGVDB = false;
	private static boolean DISABLE_SQLCURSORS;
	private static int BATCH_UPDATE_THRESHOLD;

	private ResultSet resultSet = null;
	private byte[] record1 = null ;
	private byte[] record2 = null ;
	private Object primeKey1 = null ;
	public String primaryKeyColumn = null ;
	private long buffering = 1;
	private int rewriteBuffer = 0;
	private int deleteBuffer = 0;

	public ACCESSMODE accessMode = ACCESSMODE.UNKNOWN;
	public DBMS dbms = DBMS.UNKNOWN;
	public READSTATE readState = READSTATE.CLOSED;
	public FILETYPE fileType = FILETYPE.UNKNOWN;
	private boolean isDisableCursorCompatible;

	/**
	 * Binds parameter 1 to the whole record, truncated to dependingOn bytes when set. INDEXED
	 * files then bind parameters 2..columns.size() to key columns, and RELATIVE files bind
	 * parameter 2 to the record number from keyArray[0].
	 */
	public PreparedStatement fillStatementParameterValues(String operation, int mode, Variable fromVar) throws SQLException {
		String func = " ."+ "fillStatementParameterValues()"+" ";

		String keyName = "data";
		PreparedStatement pStmt = procurePreparedStatement(keyName, operation, mode);

		byte[] data;
		if (dependingOn == null) {
			data = fromVar.toByteArray();
		}
		else {
			data = fromVar.toByteArray(dependingOn.toInt()); 
		}

		pStmt.setBytes(1, data);
		
		if (LOGVDB) {
			String colName = "";
			if (columns.size() > 0) {
				colName = (columns.get(0) == null ? "" : columns.get(0).getName());
			}		
			System.out.println("Column: " + colName);
			System.out.println(PGM + " ."+ "fillStatementParameterValues()"+
					" : pStmt.setBytes(1, <hex representation of byte array next line>)");
			System.out.println(DatatypeConverter.printHexBinary(data));		  
		}
					
		switch (fileType) {
		case INDEXED:
			// Each key column is built from one or more record components, in component order,
			// into a buffer of the column's length.
			for (int i=1; i< columns.size(); i++) { // The first column is a blob with the entire record. The other columns only contain the keys.
				SqlColumn col = columns.get(i);

				byte[] dat = new byte[col.getLength()];

				//fill the data item
				int runningOffset = 0;
				if (col.getName().toLowerCase().startsWith("ci_")) {
					List<Integer> keys = new ArrayList<>();

					if (col.getName().toLowerCase().startsWith("ci_n"))
						keys = getKeyTypes(col.getName(), col.getName().toLowerCase().endsWith(primaryKeyColumn.toLowerCase()));

					for (int j=0; j<col.getComponentCount(); j++) {

						// Components are packed back to back into dat. A component that would
						// overrun dat or the record either throws, or stops the loop and leaves
						// the rest of dat as zero bytes.
						if (col.getLength(j) > dat.length-runningOffset
								|| col.getLength(j)+col.getOffset(j) > data.length) {

							if (ThrowExceptions(null)) {
								closeResultSet();
								LogAndThrowException("VDB: Column mismatch '"+col.getName()+"' with original file definition. " +
										"Has a COBOL record element length changed since the file/table was created?",true)	;
							}
							break;
						}

						// Positions listed in keys are the non-text ('n') parts, copied as raw
						// bytes. With a plain "ci_" name, keys stays empty and every component is
						// re-encoded.
						if (!keys.isEmpty() && keys.contains(j)) {
							//Do not convert to EBCDIC
							System.arraycopy(data, col.getOffset(j), dat, runningOffset, col.getLength(j));
						} else {
							// The whole record is decoded as ISO-8859-1, which maps every byte to
							// one char, so each char index equals the byte offset. Re-encoding
							// keeps component offsets aligned only while the target encoding is
							// one byte per char.
							String colKeyValue = new String(data, StandardCharsets.ISO_8859_1);
							String encoding = "Cp277";

							if (Variable.getByteEncoding()!=null) {
								encoding = Variable.getByteEncoding();
							}

							try {
								System.arraycopy(colKeyValue.getBytes(encoding), col.getOffset(j), dat, runningOffset, col.getLength(j));
							} catch (UnsupportedEncodingException e) {
								// The failure is only logged, so this component's bytes in dat
								// stay zero and the row is still bound.
								String why = e.getMessage();
								if (LogSetup.IS_LOGGING) {
									LogSetup.LOGGER.fine(PGM + " ."+ "fillStatementParameterValues()"+
											" UnsupportedEncodingException="+why);
								}
								else if (LOGVDB) {
									System.out.println(PGM + " ."+ "fillStatementParameterValues()"+
											" UnsupportedEncodingException="+why);						
								}
							}
						}
						runningOffset += col.getLength(j);
					}
				} else {
					for (int j=0; j<col.getComponentCount(); j++) {

						if (col.getLength(j) > dat.length-runningOffset
								|| col.getLength(j)+col.getOffset(j) > data.length) {

							if (ThrowExceptions(null)) {
								closeResultSet();
								LogAndThrowException("VDB: Column mismatch '"+col.getName()+"' with original file definition. " +
										"Has a COBOL record element length changed since the file/table was created?",true)	;
							}
							break;
						}
						System.arraycopy(data, col.getOffset(j), dat, runningOffset, col.getLength(j));
						runningOffset += col.getLength(j);
					}
				}

				pStmt.setBytes(i+1, dat);
								
				if (LOGVDB) {
				  System.out.println("Column: " + col.getName());
				  System.out.println(PGM + " ."+ "fillStatementParameterValues()"+
				      			" : pStmt.setBytes("+(i+1)+",<hex representation of byte array next line>)");
				  System.out.println(DatatypeConverter.printHexBinary(dat));		  
				}			
			}
			break;

		case RELATIVE:
			// keyArray[0] holds the relative record number.
			pStmt.setInt(2, keyArray[0].toInt());
			break;

		case SEQUENTIAL:
			break;

		default:
			assertVDB(false,"unknown filetype "+fileType);

		}

		return pStmt;	
	}

	/**
	 * @return boolean
	 */
	public boolean isMSSQLEBCDIC() {
		String property = System.getProperty("sql.file.useMSSQLcollateEbcdic");
		// Boolean.valueOf returns false for a missing property.
		return Boolean.valueOf(property);
	}

	/**
	 * @return String
	 */
	public String getMSSQLCodepageCollation() {
		String property = System.getProperty("sql.file.ebcdicCodepage");

		Codepage codepage = Codepage.parseCodepage(property);

		// Codepage 277 selects its own collation; every other value falls back to the 037
		// collation. The spaces let the result be concatenated into SQL text.
		switch (codepage) {
		case CODEPAGE_277:
			return " SQL_EBCDIC277_2_CP1_CS_AS ";
		default:
			return " SQL_EBCDIC037_CP1_CS_AS ";
		}
	}

	/**
	 * To know if the column with EBCDIC binary values is used,
	 * from the 'sql.file.useEbcdicBinaryColumn' system property
	 * @return boolean
	 */
	public boolean isEbcdicBinaryColumn() {
		String property = System.getProperty("sql.file.useEbcdicBinaryColumn");
		return Boolean.valueOf(property);
	}
	
	/**
	 * Get the positions of the non-text ('n') key parts from the 'OUTFILE-PRIMARY-TYPES' or
	 * 'OUTFILE-ALTKEY-TYPES' system property, or else from the key name
	 * @param keyName
	 * @param isPrimaryKey 
	 * @return list of key part positions
	 */
	private List<Integer> getKeyTypes(String keyName, boolean isPrimaryKey) {
		String keyTypes = null;
		List<Integer> keyIndexes = new ArrayList<>();
		
		if (isPrimaryKey)
			keyTypes = System.getProperty("OUTFILE-PRIMARY-TYPES");
		else {
			keyTypes = System.getProperty("OUTFILE-ALTKEY-TYPES");
		}
		
		if (keyTypes != null) {
			// Brackets and whitespace are removed before splitting. For example, "[t, n, n]" gives
			// t, n, n, which gives positions [1, 2].
			String[] keyTypesArray = keyTypes.replaceAll("[\\[\\]]", "")
						.replaceAll("\\s","")
						.split(",");
			
			for (int index = 0; index < keyTypesArray.length; index++) {				
				if (keyTypesArray[index].equals("n"))
					keyIndexes.add(index);
			}
			
		} else
			keyIndexes = getKeyTypesFromColumnName(keyName);
		
		return keyIndexes;
	}
	
	/** Get the key numbers from 'ci_n'
	 * @param columnName
	 * @return list of key part positions
	 */
	private List<Integer> getKeyTypesFromColumnName(String columnName) {
		
		if (columnName.toLowerCase().startsWith("ci_n")) {
			int startIndex = 4;
			// Every character between "ci_n" and "_idx" is one key position, so only positions 0-9
			// can be expressed. For example, "ci_n02_idx1" gives "02", which gives [0, 2].
			String indexes = columnName.substring(startIndex, (columnName.toLowerCase().indexOf("_idx")));
			List<String> keyIndexes = Arrays.<String> asList(indexes.split("(?<=.)"));

			return keyIndexes.stream()
					.map(Integer::parseInt)
					.collect(Collectors.toList());
		}

		return new ArrayList<>();
	}
		
	/**
	 * Generate an EBCDIC keyname with key positons as prefix
	 * @param keyName
	 * @param isPrimaryKey
	 * @return keyName String
	 */
	public String generateEbcdicIndexKeyName(String keyName, boolean isPrimaryKey) {
		List<Integer> keyNonTextTypes = getKeyTypes(keyName, isPrimaryKey);
	
		if (keyNonTextTypes.size() > 0) {
			String prefixType = keyNonTextTypes.
									stream()
									.map(String::valueOf)
									.collect(Collectors.joining(""));
			// The positions are written as digits with no separator. For example, [0, 2] with key
			// "k" gives "ci_n02_k". getKeyTypesFromColumnName reads these digits back.
			return "ci_n"+prefixType+"_"+keyName;
		}

		return "ci_"+keyName;
	}
	/**
	 * @return boolean
	 */
	public boolean isBatchInsertMode() {
		String property = System.getProperty("sql.file.useBatchInsert");
		return Boolean.valueOf(property);
	}

	/**
	 * @return int batch size, 0 when not set
	 */
	public int getBatchInsertSize() {
		String property = System.getProperty("sql.file.useBatchInsert.batchSize");

		if (property != null && !property.isEmpty()) {
			// A non-numeric value throws NumberFormatException.
			return Integer.valueOf(property);
		}

		return 0;
	}

	/**
	 * @param string sqlState
	 * @return boolean
	 */
	private boolean isDupKey(String sqlState) {

		if (sqlState == null)
			return false;

		return (sqlState.equals("23505") 		// PostgreSQL
				|| sqlState.equals("23000"));	// MSSQL Server
	}

	/** *****SQL PERFORMING METHODS******
	 * @param Variable (record)
	 * @return boolean: failure true
	 */
	public boolean insert(Variable fromVar)
	{
		String func = "write()" + ": ";

		// Process pending batched deletes before writing
		if (BATCH_UPDATE_THRESHOLD > 0 && deletePreparedStmt!=null
				&& deleteBuffer > 0) {
			boolean errorOccurred = processDeleteWhenOperChanged();
			if (errorOccurred) {
				throw new IllegalStateException("While in batch update mode, unprocessed delete batch failed when op mode changed to write ops before processing deletes");
			}
		}

		if (dependingOn == null) {
			record1 = fromVar.toByteArray();
		}
		else {
			record1 = fromVar.toByteArray(dependingOn.toInt());
		}

		if (fileType != FILETYPE.SEQUENTIAL) {
			primeKey1 = getKeyData(keyArray[0]);	     
		}
		
		readState = READSTATE.WRITE;

		// Batch mode
		boolean isBatchMode = isBatchInsertMode();
		int batchSize = getBatchInsertSize();
		int numOfRowsInserted = 0;
		Savepoint mark = null;

		try {
			PreparedStatement prepStmt = fillStatementParameterValues("WRITE", 0, fromVar);

			if (!isBatchMode && BuffSize > 0 && supportsSavepoints) {
				// The savepoint lets a duplicate-key failure roll back only this row and still
				// commit the rows buffered before it.
				mark = conn.setSavepoint("mark");
			}

			if (isBatchMode) {         
				if (batchPreparedStmt==null) {
					batchPreparedStmt = prepStmt;
				}
				else if (batchPreparedStmt!=prepStmt) {
					throw new IllegalStateException("While in batching mode, different prepared statement instances encountered which is a signal of issue");
				}

				prepStmt.addBatch();

				// Assuming 1 row always updated for an insert 
				numOfRowsInserted = 1;

				batchInsertedRows++;
				// batchSize is the divisor here, so batch mode needs a positive
				// sql.file.useBatchInsert.batchSize. Rows are sent only on every batchSize-th
				// insert. Any remainder stays queued in batchPreparedStmt.
				if (batchInsertedRows % batchSize == 0) {
					// Go ahead and insert a batch
					int[] executeBatchResult = prepStmt.executeBatch();

					for(int res : executeBatchResult) {
						if(res != 1) {							
							throw new SQLException("At least one of the inserts in the batch updated more than 1 record, which is not expected");
						}
					}

					conn.commit();
				}
			} else {
				numOfRowsInserted = prepStmt.executeUpdate();	
			}

			if (!isBatchMode && BuffSize > 0 && supportsReleaseSavepoints) {
				conn.releaseSavepoint(mark);
			}
			// buffering++ yields its old value. Starting from 1 with BuffSize 100, the commit
			// happens on the 100th, 200th, ... write.
			if (!isBatchMode && BuffSize > 0 && (buffering++ % BuffSize)==0 && !conn.getAutoCommit()) {
				conn.commit();
			}
		}
		catch (SQLException e) {
			if (!isDupKey(e.getSQLState())) {
				closeResultSet();
				if (System.getProperty("TRANSFORM_MODE", "0").equalsIgnoreCase("1")) {
					setIOStatus(-90);
					System.setProperty("TRANSFORM_MODE_ERR", "[ERROR] "+PGM + func + ": Cannot write data into '"
							+ getFilteredFilename() + "' (table name " + sqlTableName + ")" +" because " + e.getMessage() + "SQLState : "+e.getSQLState());
					return true;
				} else {
				LogAndThrowException(PGM + func + ": Cannot write data into '"+getFilteredFilename()+"' (table name " + sqlTableName + ")" +
						" because " + e.getMessage() +  "SQLState : "+e.getSQLState(), true);
			}
			}
			else {
				if (System.getProperty("TRANSFORM_MODE", "0").equalsIgnoreCase("1")) {
					closeResultSet();
					setIOStatus(-90);
					System.setProperty("TRANSFORM_MODE_ERR", "[ERROR] "+PGM + func + ": Duplicate key on WRITE occurred on '"
							+ getFilteredFilename() + "' (table name " + sqlTableName + ")"
							+ " but subsequent commit failed with \n" 
							+ e.getMessage()
							+ "\nSQLState : "+e.getSQLState());
					return true;
				} else {
				try {
					if (BuffSize>0 && !conn.getAutoCommit() && buffering > 1) {
						if (supportsSavepoints && mark!=null) {
							conn.rollback(mark);
						}
						conn.commit();
					}
					// Resetting to 0 makes the next buffered write commit at once, because 0 %
					// BuffSize is 0.
					buffering = 0;
				}
				catch (SQLException e1) {
					closeResultSet();
					LogAndThrowException(PGM + func + ": Duplicate key on WRITE occurred on '"+getFilteredFilename()+"' (table name " + sqlTableName + ")" +
							" but subsequent commit failed with " + e.getMessage() + "SQLState : "+e.getSQLState(), true);	
				}
			}
		}
		}

		// A duplicate key handled above leaves this at 0, so it ends with status -22.
		if (numOfRowsInserted==0) {
			setIOStatus(-22);
			return true;
		}
		else if(numOfRowsInserted>1) {
			setIOStatus(-90);
			Logit("file status="
					+ (fileStatus == null ? "ERROR OTHER" : fileStatus.toText())
					+ ". More than 1 record written. "+ numOfRowsInserted +" records were written. ", "write()" + ": ");
			return true;
		}

		setIOStatus(0);
		return false;

	}


	/**
	 * @param fromVar Variable (record)
	 * @return boolean: returns true if an error occurs
	 */

	public boolean update(Variable fromVar)
	{

		String func = "rewrite()" + ": ";

		int numOfRowsUpdated = 0;

		byte[] data;
		if (dependingOn == null) {
			data = fromVar.toByteArray();
		}
		else {
			data = fromVar.toByteArray(dependingOn.toInt()); 
		}

		// Update file cursors only work for records provided from SQL database.
		// Test for record1!=null required - update file cursors can only rewrite records previously read.
		// Further constraint: Records are returned from SEQUENTIAL or DYNAMIC access modes only. 
		// Note: Use the record key to test for record change. The other columns are unknown.
		// Not used for DB2 or Oracle.

		boolean isDisableCursorsLocal = isDisableCursorCompatible && DISABLE_SQLCURSORS;

		// The cursor path needs a live result set. In DYNAMIC mode the new record must also keep
		// key 0 of the record last read (record1). Otherwise the UPDATE statement below is used.
		if (!isDisableCursorsLocal &&
				resultSet != null && dbms != DBMS.ORACLE && dbms != DBMS.DB2 && (
						accessMode == ACCESSMODE.SEQUENTIAL || (accessMode == ACCESSMODE.DYNAMIC && 
						(record1==null || isKeyInRecordEqual(0, data, record1)
								))))
		{

			if (record1==null ||
					!(	readState == READSTATE.READNEXT_DESC || readState == READSTATE.READNEXT_ASC
					||  readState == READSTATE.READPREV_DESC || readState == READSTATE.READPREV_ASC || readState == READSTATE.READRAND
					||  readState == READSTATE.WRITE
					))
			{
				setIOStatus(-43);
				Logit("file status="
						+ (fileStatus == null ? "ERROR_LOGIC_REWRITE_NOT_AFTER_READ" : fileStatus.toText())
						+ ". Record cannot be rewritten. Previous access to file (sql table) must be successful 'READ'."
						, "rewrite()" + ": ");
				readState = READSTATE.ERROR;
				return true;
			}

			if (readState != READSTATE.WRITE) {

				try {

					// record2 decides whether the cursor steps back one row or jumps to the first
					// or last row to reach the row just returned.
					if (record2!=null) {
						if (readState == READSTATE.READNEXT_ASC || readState == READSTATE.READPREV_DESC || readState == READSTATE.READRAND) {
							resultSet.previous();
						}
						else {
							resultSet.next();
						}
					}
					else if (readState == READSTATE.READNEXT_ASC || readState == READSTATE.READPREV_DESC || readState == READSTATE.READRAND) {
						resultSet.last();
					}
					else {
						resultSet.first();
					}

					resultSet.updateBytes(1, data);
					switch (fileType) {
					case INDEXED:
						for (int i=1; i< columns.size(); i++) {

							SqlColumn col = columns.get(i);
							byte[] dat = new byte[col.getLength()];

							//fill the data item
							int runningOffset = 0;
							for (int j=0; j<col.getComponentCount(); j++) {
								// Unlike insert, only the column name is used for the raw
								// positions here; the OUTFILE-*-TYPES properties are not read.
								if (col.getName().toLowerCase().startsWith("ci_n")) {
									List<Integer> keys = getKeyTypesFromColumnName(col.getName());

									if (!keys.isEmpty() && keys.contains(j)) {
										//Do not convert to EBCDIC
										System.arraycopy(data, col.getOffset(j), dat, runningOffset, col.getLength(j));	
									} else {
										try {
											String colKeyValue = new String(data, StandardCharsets.ISO_8859_1);
											String encoding = "Cp277";

											if (Variable.getByteEncoding()!=null) {
												encoding = Variable.getByteEncoding();
											}

											System.arraycopy(colKeyValue.getBytes(encoding), col.getOffset(j), dat, runningOffset, col.getLength(j));
										} catch (UnsupportedEncodingException e) {
											LogAndThrowException(PGM + func + ": Unsupported Encoding for '"+col.getName()+"' (table name " + sqlTableName + ")" +
													" because " + e.getMessage() +  "SQLState : "+e.getMessage(), true);
										}
									}
								} else if (col.getName().toLowerCase().startsWith("ci_")) {
									try {
										String colKeyValue = new String(data, StandardCharsets.ISO_8859_1);
										String encoding = "Cp277";

										if (Variable.getByteEncoding()!=null) {
											encoding = Variable.getByteEncoding();
										}

										System.arraycopy(colKeyValue.getBytes(encoding), col.getOffset(j), dat, runningOffset, col.getLength(j));
									} catch (UnsupportedEncodingException e) {
										LogAndThrowException(PGM + func + ": Unsupported Encoding for '"+col.getName()+"' (table name " + sqlTableName + ")" +
												" because " + e.getMessage() +  "SQLState : "+e.getMessage(), true);
									}
								} else {
									System.arraycopy(data, col.getOffset(j), dat, runningOffset, col.getLength(j));	
								}

								runningOffset += col.getLength(j);
							}

							resultSet.updateBytes(i+1, dat);													
						}
						break;

					case RELATIVE:
					case SEQUENTIAL:
						break;

					default:
						assertVDB(false,"unknown Filetype "+fileType);
						return true;
					}

					// After updating, the cursor is moved back so the next sequential read
					// continues from the same point.
					resultSet.updateRow();
					// Move the cursor on after the row update
					if (record2!=null) {
						if (readState == READSTATE.READNEXT_ASC || readState == READSTATE.READPREV_DESC || readState == READSTATE.READRAND) {
							resultSet.next();
						}
						else {
							resultSet.previous();
						}
					}
					else {
						resultSet.next();
					}
					numOfRowsUpdated = 1;
				}
				catch (SQLFeatureNotSupportedException e) { 	// Try the PreparedStatement. Has no cursor.
					numOfRowsUpdated = 0;
				}
				catch (SQLException e) {
					closeResultSet();
					setIOStatus(-23);
					Logit("file status="
							+ (fileStatus == null ? "ERROR_INVALID_KEY_RANDOM_RECORD_MISSING" : fileStatus.toText())
							+ ". Record cannot be rewritten. " + e.getMessage()
							, "rewrite()" + ": ");
					readState = READSTATE.ERROR;
					return true;
				}
			}
		}

		if (numOfRowsUpdated==0) 
		{	// Try the SQL UPDATE operation.
			try {
				PreparedStatement prepStmt = fillStatementParameterValues("REWRITE", 0, fromVar);
				// Set the key 0 as the last parameter.
				String keyName = getIdxName(keyArray[0]);
				if (doesEbcdicColumnExist(keyName)) {
					if (keyName.toLowerCase().startsWith("ci_")) {
						String colKeyValue = new String(getKeyData(keyArray[0]), StandardCharsets.ISO_8859_1);
						byte[] originalKeyEbcdic = colKeyValue.getBytes(Charset.forName("Cp277"));						
						// Parameters 1..columns.size() are the record and key columns, so the old
						// key goes in the next slot, columns.size()+1. In this branch it is always
						// encoded with Cp277.
						prepStmt.setBytes(columns.size()+1, originalKeyEbcdic);												
					} else {
						prepStmt.setBytes(columns.size()+1, getKeyData(keyArray[0]));
					}
				} else {					
					prepStmt.setBytes(columns.size()+1, getKeyData(keyArray[0]));
				}
				if (isDisableCursorsLocal && BATCH_UPDATE_THRESHOLD > 0) {
					if (rewritePreparedStmt==null) {
						rewritePreparedStmt = prepStmt;
					} else if (rewritePreparedStmt != prepStmt) {
						throw new IllegalStateException(
								"While in rewrite batching mode, different prepared statement instances encountered which is a signal of issue"
								);
					}
					prepStmt.addBatch();
					// Assuming 1 row always updated for an update
					numOfRowsUpdated = 1;
					rewriteBuffer++;
					// Until the batch is flushed, every rewrite is reported as done. At the flush,
					// the total must equal the threshold. For example, with 50 queued and 49 hits,
					// the current record is reported missing.
					if (rewriteBuffer >= BATCH_UPDATE_THRESHOLD) {
						int[] rowsUpdated = prepStmt.executeBatch();
						int totRowsUpdated = IntStream.of(rowsUpdated).sum();
						conn.commit();
						rewriteBuffer = 0; // Reset
						
						if (totRowsUpdated == BATCH_UPDATE_THRESHOLD) {
							numOfRowsUpdated = 1;
						} else {																					
							numOfRowsUpdated = 0;
						}						
					}
				} else {
					numOfRowsUpdated = prepStmt.executeUpdate();
					// A commit also happens when one UPDATE touched more than BuffSize rows. The
					// extra rows are then added to the counter.
					if (BuffSize>0 && ((buffering++ % BuffSize)==0 || numOfRowsUpdated>BuffSize)) {
						if (!conn.getAutoCommit()) {
							conn.commit();
							buffering += numOfRowsUpdated - 1;
						}
					}
				}
			} catch (SQLException e) {
				closeResultSet();
				LogAndThrowException(PGM + func + ": Cannot retrieve data into variable for '"+getFilteredFilename()+"' " +
						"Because: " + e.getMessage(), true);			
			}

		}

		if (numOfRowsUpdated==0) {
			setIOStatus(-23);
			Logit("file status="
					+ (fileStatus == null ? "ERROR_INVALID_KEY_RANDOM_RECORD_MISSING" : fileStatus.toText())
					+ ". No record rewritten because no record is found. "
					, "rewrite()" + ": ");
			warning("update", "invalid key, random record missing");
			return true;
		}

		setIOStatus(0);
		return false;
	}
}
