/*
 * Holds the ordered list of into-parameters for a query, where list position i receives column
 * i+1, and copies rows into them. validateResults handles a singleton fetch: the caller must
 * already have moved the cursor onto the row, and a second row is an error. validateArrayRowSet
 * advances the cursor itself and fills array hosts row by row. Truncation flags from each column
 * are OR-ed together and mapped to SQL states.
 */
package com.welbenex.ecs.exec;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ResultSetIntoParameters {
	List<ResultSetIntoParameter> parameters = new ArrayList<ResultSetIntoParameter>();
	List<ResultSetIntoParameters> arrayResultSet = null;
	SqlHostArray sqlHostArray = null;

	public ResultSetIntoParameters() {
	}

	public void add(ResultSetIntoParameter rsip) {
		parameters.add(rsip);
	}

	/**
	 * Collects nested parameter sets in a separate list that is created on first use; the methods
	 * here do not read it.
	 */
	public void add(ResultSetIntoParameters rsips) {
		if (arrayResultSet == null) {
			arrayResultSet = new ArrayList<ResultSetIntoParameters>();
		}
		arrayResultSet.add(rsips);
	}

	public List<ResultSetIntoParameter> getParameters() {
		return parameters;
	}

	public int validateArrayRowSet(ResultSet resultSet, Variable[] _1stArray) throws SQLException {
		boolean hasNextRow = false;
		int result = 0;

		sqlHostArray = new SqlHostArray(_1stArray);

		// next() is called in the loop condition. If the host array asks to continue after next()
		// reports no row, the fetch fails with 02000. Only the last row's flags are returned.
		while (sqlHostArray.iteratorLessThanMax() && sqlHostArray.continueArrayProcessing((hasNextRow = resultSet.next()))) {
			if (!hasNextRow) {
				throw new SQLException("Elastic COBOL SQL: 02000.C4: No next row in result-set", "02000", 2);
			}

			result = validateResults(resultSet, true);
		}

		return result;
	}

	public int validateResults(ResultSet _resultSet) throws SQLException {
		int result = 0;

		result = validateResults(_resultSet, false);

		// A second row after a singleton fetch raises 21000 with code -811.
		if (_resultSet.next()) {
			throw new SQLException("Elastic COBOL SQL: 21000: Unexpected next row in ResultSet", "21000", -811);
		}

		return result;
	}

	/**
	 * isArray does not change the behavior here. Example: flags 20 (bit 16 set) give 22001, and
	 * flags 2 or 3 give the 01004 warning.
	 */
	public int validateResults(ResultSet _resultSet, boolean isArray) throws SQLException {

		int rightTruncation = 0;
		int paramIdx = 1;
		for (ResultSetIntoParameter rsip : parameters) {
			rightTruncation |= validateVariable(rsip, _resultSet, paramIdx);
			paramIdx++;
		}

		if (rightTruncation >= 4) {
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

	private int validateVariable(ResultSetIntoParameter rsip, ResultSet resultSet, int paramIdx) throws SQLException {
		int objTrunc = 0;

		int rightTruncation = 0;

		if (rsip.hostObject == null) {
			Object _sqlObject = null;
			_sqlObject = resultSet.getObject(paramIdx);
			rightTruncation |= objTrunc = rsip.hostVar.setSqlTrimObject(rsip.sqltype, _sqlObject, rsip.indicator, rsip.rightTruncation, rsip.isOracle);
			// The indicator gets 0 for a value, the column display size if the value was truncated
			// (flags of 2 or more), and -1 for SQL NULL.
			if (rsip.indicator != null) {
				if (_sqlObject != null) {
					rsip.indicator.move(0);
					if (rightTruncation >= 2) {
						rsip.indicator.move(resultSet.getMetaData().getColumnDisplaySize(paramIdx));
					}
				} else {
					rsip.indicator.move(-1);
				}
			} else {
				// Without an indicator, an overflow that lacks bit 16 gets bit 32, so 4 becomes 36
				// and validateResults reports 22003 instead of 01515.
				if (objTrunc >= 4) {
					if ((objTrunc & 16) != 16) {
						rightTruncation |= 32;
					}
				}
			}
		}

		return rightTruncation;
	}
}
