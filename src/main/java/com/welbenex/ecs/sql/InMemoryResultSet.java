/*
 * Copies every row of an open JDBC ResultSet into memory when it is constructed, so the rows can
 * be read without the source. Rows are kept as Object arrays in a list. A cursor that starts
 * before the first row is moved forward by next(), and the getters read the current row by 1-based
 * column number. Moving past the last row closes the set and drops the copied data.
 */
package com.welbenex.ecs.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class InMemoryResultSet extends AbstractResultSet {
	boolean open;
	int row;
	int rows;
	int columns;
	ArrayList<Object[]> data;
	/**
	 * Reads the source to its end but does not close it; a closed source fails with state UNKN and
	 * code -20000.
	 */
	public InMemoryResultSet (ResultSet rs) throws SQLException {
		if (rs.isClosed()) throw new java.sql.SQLException("ResultSet is not Open","UNKN",-20000);
		ResultSetMetaData rmd=rs.getMetaData();
		columns=rmd.getColumnCount();
		open=true;
		rows=0;
		data=new ArrayList<>();
		while (rs.next()) {
			Object[] tuple=new Object[columns];
			for (int i=0; i<columns; i++) tuple[i]=rs.getObject(i+1);
			data.add(tuple);
			rows++;
			}
		// Starts before the first row, so the first next() lands on index 0.
		row=-1;
	}
	/**
	 * With two rows, successive calls return true, true, then false; the third call sets row to 2,
	 * which is at least rows, so the set closes.
	 */
	public boolean next() throws SQLException {
		if (row>rows) throw new java.sql.SQLException("No Next Row","UNKN",-20000);
		row++;
		if (row>=rows) {
			open=false;
			data=null;
			}
		return open;
		}
	public void close() throws SQLException {
		data=null;
		open=false;
		}
	public boolean isClosed() throws SQLException {
		return !open;
		}
	/**
	 * Reports a 1-based position, so it is 0 before the first next().
	 */
	public int getRow() throws SQLException {
		return row+1;
		}
	public Object getObject(int columnIdx) throws SQLException {
		if (!open) throw new java.sql.SQLException("ResultSet is not Open","UNKN",-20000);
		// Reading before the first next() closes the set before it throws.
		if (row<0) {
			close();
			throw new java.sql.SQLException("Must start with a next()","UNKN",-20000);
			}
		// Column numbers are 1-based, so column 1 maps to array slot 0.
		if (columnIdx>columns) throw new java.sql.SQLException("Not that many columns","UNKN",-20000);
		return data.get(row)[columnIdx-1];
		}
	public String getString(int columnIdx) throws SQLException {
		if (!open) throw new java.sql.SQLException("ResultSet is not Open","UNKN",-20000);
		if (row<0) {
			close();
			throw new java.sql.SQLException("Must start with a next()","UNKN",-20000);
			}
		if (columnIdx>columns) throw new java.sql.SQLException("Not that many columns","UNKN",-20000);
		Object value=data.get(row)[columnIdx-1];
		return value==null? null : value.toString();
		}
	public byte[] getBytes(int columnIdx) throws SQLException {
		if (!open) throw new java.sql.SQLException("ResultSet is not Open","UNKN",-20000);
		if (row<0) {
			close();
			throw new java.sql.SQLException("Must start with a next()","UNKN",-20000);
			}
		if (columnIdx>columns) throw new java.sql.SQLException("Not that many columns","UNKN",-20000);
		Object obj=data.get(row)[columnIdx-1];
		if (obj==null) return null;
		if (obj instanceof byte[]) return (byte[])obj;
		else return obj.toString().getBytes();
		}
	}
