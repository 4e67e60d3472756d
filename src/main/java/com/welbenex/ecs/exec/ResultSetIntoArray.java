/*
 * Copies the current result-set row into array host variables, one column per parameter, and turns
 * the truncation flags returned by setSqlTrimObject into SQLExceptions. The parameter list comes
 * from addResultSetIntoParameters and must be set before validateArrayResults. In optimized mode
 * the host array from set is also needed.
 */
package com.welbenex.ecs.exec;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ResultSetIntoArray {
	ResultSetIntoParameters rsiaps = null;
	SqlHostArray sqlHostArray = null;
	boolean isOptimized = false;
	
	public boolean isOptimized() {
		return isOptimized;
	}
	
	public void setOptimized(boolean isOptimized) {
		this.isOptimized = isOptimized;
	}
	
	public void addResultSetIntoParameters(ResultSetIntoParameters _rsiaps) {
		rsiaps = _rsiaps;
	}
	
	public ResultSetIntoParameters getResultSetIntoParameters() {
		return rsiaps;
	}
	
	public void set(SqlHostArray _sqlHostArray) {
		sqlHostArray = _sqlHostArray;
	}
	
	public SqlHostArray getSqlHostArray() {
		return sqlHostArray;
	}

	public int validateArrayResults(ResultSet _resultSet, int rowIndex) throws SQLException {
		int rightTruncation = 0;
		// The column index advances even for null list entries, so list position i always reads
		// column i+1.
		int paramIdx = 1;
		List<ResultSetIntoParameter> rsip =rsiaps.getParameters();
		for (int i=0; i<rsip.size(); i++) {
			if (rsip.get(i) !=null) {
				rightTruncation |= validateArrayVariable(rsip.get(i), rowIndex,  _resultSet, paramIdx);
			}
			paramIdx++;
		}
		if (rightTruncation >= 2) {
			throw new SQLException("Elastic COBOL SQL: 01004.C6: Data Truncation", "01004");
		}
		
		return rightTruncation;
	}
	
	private int validateArrayVariable(ResultSetIntoParameter rsip, int rowIndex, ResultSet resultSet, int paramIdx) throws SQLException {
		int objTrunc = 0;

		int rightTruncation = 0;

		// Parameters that have a hostObject are skipped and report no flags.
		if (rsip.hostObject == null) {
			Variable hostVar[] = rsip.getHostObjectArray();
			// Optimized mode picks the target element through the parameter's subscript at the
			// host array's current iterator index. Otherwise element rowIndex+1 is used, so row 0
			// fills element 1.
			if (isOptimized)
				objTrunc = rsip.getSubscript().get(sqlHostArray.getIteratorIndex()).setSqlTrimObject(rsip.sqltype, resultSet.getObject(paramIdx), rsip.indicator,
						rsip.rightTruncation, rsip.isOracle);
			else 
				objTrunc = hostVar[rowIndex +1].setSqlTrimObject(rsip.sqltype, resultSet.getObject(paramIdx), rsip.indicator,
						rsip.rightTruncation, rsip.isOracle);
			
		}

		rightTruncation |= objTrunc;

		// Flags of 4 or more raise 22001 when bit 16 is set, else 22003 when bit 32 is set, else
		// 01515. Without the truncation option, a value such as 4 falls through to the 01004
		// warning below.
		if (rsip.isRightTruncation() && rightTruncation >= 4) {
			if ((rightTruncation & 16) == 16) {
				throw new SQLException("Elastic COBOL SQL: 22001.C6: Data Truncation", "22001");
			}
			if ((rightTruncation & 32) == 32) {
				throw new SQLException("Elastic COBOL SQL: 22003.C6: A numeric value is out of range.", "22003");
			}

			throw new SQLException("Elastic COBOL SQL: 22003.C6: A numeric value is out of range.", "01515"); // TRUNCATION
		}
		if (rightTruncation >= 2) {
			throw new SQLException("Elastic COBOL SQL: 01004.C6: Data Truncation", "01004");
		}
		return rightTruncation;
	}
}
