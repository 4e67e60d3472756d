/*
 * Builds a descriptor of query columns from JDBC metadata, and optionally from the current row's
 * values, then copies it into a data group reached through IDatatype. populateFromSqlda reads the
 * allocated entry count from an existing group. populateFromRsmd or populateFromRs fill the sqlvar
 * list, and populateIntoSqlda then writes the column count and each entry back into the group. The
 * private enum turns each column's JDBC type, nullability, precision and scale into a type code
 * and a length.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlDataArea {
	
	/**
	 * Upper bound on the sqlvar entries built by populate; columns beyond it are counted in sqld
	 * but get no entry.
	 */
	public static Short SQLVAR_MAX_SIZE = 750;
	/**
	 * Column names longer than this are cut to their first 30 characters; for example, a
	 * 40-character name is stored with length 30.
	 */
	public static Integer SQLVAR_DATA_MAX_LENGTH = 30;
	
	private String sqldaid = "SQLDA   ";
	private Long sqldabc;
	/**
	 * sqln is the count read from element 2 of the group; sqld is the number of result columns.
	 */
	private Short sqln;
	private Short sqld;
	
	List<SqlDataAreaSqlVar> sqlvar = new ArrayList<SqlDataAreaSqlVar>();

	public SqlDataArea() {
		
	}
	
	public SqlDataArea(IDatatype sqlda) throws Exception {
		populateFromSqlda(sqlda);
	}
	
	/**
	 * Expects element 3 of the group to be the count field and element 4 the sqlvar table, and
	 * reaches the per-field tables through the children of table entry 1. Each table needs at
	 * least sqlvar.size()+1 entries, because slot i receives list entry i-1 and slot 0 is never
	 * written.
	 */
	public void populateIntoSqlda(IDatatype sqlda) throws SQLException {
		IDatatype sqldField = (IDatatype)sqlda.getElements()[3];
		sqldField.fromShort(sqld);
		IDatatype sqlvarField = (IDatatype)sqlda.getElements()[4];
		IDatatype[] sqlvarTable = (IDatatype[]) sqlvarField.getElements();
		IDatatype sqltypeField = (IDatatype)((Variable) sqlvarTable[1]).getChild(1);
		IDatatype[] sqltypeTable = (IDatatype[]) sqltypeField.getElements();
		
		IDatatype sqllenField = (IDatatype)((Variable) sqlvarTable[1]).getChild(2);
		IDatatype[] sqllenTable = (IDatatype[]) sqllenField.getElements();

		IDatatype sqldataField = (IDatatype)((Variable) sqlvarTable[1]).getChild(3);
		DataPointer[] sqldataTable = (DataPointer[]) sqldataField.getElements();

		IDatatype sqlindField = (IDatatype)((Variable) sqlvarTable[1]).getChild(4);
		DataPointer[] sqlindTable = (DataPointer[]) sqlindField.getElements();

		IDatatype sqlnameField = (IDatatype)((Variable) sqlvarTable[1]).getChild(5);
		IDatatype[] sqlnameTable = (IDatatype[])sqlnameField.getElements();

		IDatatype sqlnameLenField = (IDatatype)((Variable) sqlnameTable[1]).getChild(1);
		IDatatype[] sqlnameLenTable = (IDatatype[]) sqlnameLenField.getElements();

		IDatatype sqlnameDataField = (IDatatype)((Variable) sqlnameTable[1]).getChild(2);
		IDatatype[] sqlnameDataTable = (IDatatype[]) sqlnameDataField.getElements();

		// table entries are 1-based
		int i = 0;
		for(SqlDataAreaSqlVar elmnt : sqlvar) {
			i++;
			sqltypeTable[i].fromInt(elmnt.getSqltype());
			sqllenTable[i].fromInt(elmnt.getSqllen());
			// A null data or indicator array, as from a metadata-only run or an SQL NULL value,
			// leaves the existing pointer unchanged.
			if (null != elmnt.getSqldata()) {
				sqldataTable[i].setPointerToBytes(elmnt.getSqldata());
			}
			if (null != elmnt.getSqlind()) {
				sqlindTable[i].setPointerToBytes(elmnt.getSqlind());
			}
			sqlnameLenTable[i].fromInt(elmnt.getSqlname().getLength());
			sqlnameDataTable[i].fromText(elmnt.getSqlname().getData());
		}
	}
	
	/**
	 * Walks the group's elements by position: only element 2 is read, into sqln, while sqldabc and
	 * sqld are reset to zero; a sixth element makes it throw an SQLException with state 07000.
	 */
	public void populateFromSqlda(IDatatype sqlda) throws Exception {
		for(int i = 0; i < sqlda.getElements().length; i++) {
			switch(i) {
			case 0:
				break;
			case 1:
				setSqldabc(0L);
				break;
			case 2:
				short sqln = ((IDatatype)sqlda.getElements()[i]).toShort();
				setSqln(sqln);
				break;
			case 3:
				setSqld((short)0);
				break;
			case 4:
				// Assume the sqlvar field follows so we don't have to do anything here.
				break;
			default:
				throw new SQLException("Elastic COBOL SQL: 07000.R1:SQLDA group item layout is invalid.  Too many child items for SQLDA.","07000");
			}
		}
		
	}

	public void populateFromRsmd(ResultSetMetaData rsmd) throws SQLException {
		populate(rsmd, null);
	}

	public void populateFromRs(ResultSet rs) throws SQLException {
		populate(rs.getMetaData(), rs);
	}

	/**
	 * With rs null, only metadata is recorded; with a result set, the current row's values are
	 * also stored as the bytes of their string form, with a zero (not null) halfword indicator. A
	 * SQL NULL value leaves sqldata and sqlind unset.
	 */
	private void populate(ResultSetMetaData rsmd, ResultSet rs) throws SQLException {
		// sqld holds the full column count even when the loop stops at SQLVAR_MAX_SIZE, so 800
		// columns give sqld 800 but only 750 entries. Entries are appended, so calling populate
		// twice on one object leaves both sets in the list.
		sqld = (short)rsmd.getColumnCount();
		for (int i = 1; i <= rsmd.getColumnCount() && i <= SQLVAR_MAX_SIZE; i++) {
			SqlDataAreaSqlVar sqlvarNew = new SqlDataAreaSqlVar();
			SqlDataAreaSqlType sqltypeResolver = SqlDataAreaSqlType.valueFromJdbctype(rsmd.getColumnType(i), rsmd.getColumnTypeName(i));
			sqlvarNew.setSqltype(sqltypeResolver.specificSqltype(rsmd.isNullable(i)));
			sqlvarNew.setSqllen(sqltypeResolver.computeSqllen(rsmd.getPrecision(i),rsmd.getScale(i)));
			if (null != rs && null != rs.getObject(i)) {
				// getBytes uses the platform default charset, so the stored bytes depend on the
				// JVM's encoding.
				sqlvarNew.setSqldata(rs.getObject(i).toString().getBytes());
				sqlvarNew.setSqlind(new byte[2]);
			}
			String sqlnameHold = rsmd.getColumnName(i);
			int lengthOfsqlname = (sqlnameHold.length() <= SQLVAR_DATA_MAX_LENGTH?sqlnameHold.length():SQLVAR_DATA_MAX_LENGTH);
			sqlvarNew.getSqlname().setLength(lengthOfsqlname);
			sqlvarNew.getSqlname().setData(sqlnameHold.substring(0, lengthOfsqlname));
			getSqlvar().add(sqlvarNew);
		}
	}

	public String getSqldaid() {
		return sqldaid;
	}

	public void setSqldaid(String sqldaid) {
		this.sqldaid = sqldaid;
	}

	public Long getSqldabc() {
		return sqldabc;
	}

	public void setSqldabc(Long sqldabc) {
		this.sqldabc = sqldabc;
	}

	public Short getSqln() {
		return sqln;
	}

	public void setSqln(Short sqln) {
		this.sqln = sqln;
	}

	public Short getSqld() {
		return sqld;
	}

	public void setSqld(Short sqld) {
		this.sqld = sqld;
	}

	public List<SqlDataAreaSqlVar> getSqlvar() {
		return sqlvar;
	}

	public void setSqlvar(List<SqlDataAreaSqlVar> sqlvar) {
		this.sqlvar = sqlvar;
	}

	private class SqlDataAreaSqlName {
		private Integer length;
		private String data;
		
		public Integer getLength() {
			return length;
		}
		public void setLength(Integer length) {
			this.length = length;
		}
		public String getData() {
			return data;
		}
		public void setData(String data) {
			this.data = data;
		}
	}
	
	private class SqlDataAreaSqlVar {
		private Integer sqltype;
		private Integer sqllen;
		private byte[] sqldata;
		private byte[] sqlind;
		SqlDataAreaSqlName sqlname;
		
		public SqlDataAreaSqlVar() {
			sqlname = new SqlDataAreaSqlName();
		}
		public Integer getSqltype() {
			return sqltype;
		}
		public void setSqltype(Integer sqltype) {
			this.sqltype = sqltype;
		}
		public Integer getSqllen() {
			return sqllen;
		}
		public void setSqllen(Integer sqllen) {
			this.sqllen = sqllen;
		}
		public byte[] getSqldata() {
			return sqldata;
		}
		public void setSqldata(byte[] sqldata) {
			this.sqldata = sqldata;
		}
		public byte[] getSqlind() {
			return sqlind;
		}
		public void setSqlind(byte[] sqlind) {
			this.sqlind = sqlind;
		}
		public SqlDataAreaSqlName getSqlname() {
			return sqlname;
		}
		public void setSqlname(SqlDataAreaSqlName sqlname) {
			this.sqlname = sqlname;
		}

	}
	
	/**
	 * Each constant carries a JDBC type number, a fixed length (negative when the length comes
	 * from the column's precision) and two type codes: the first for columns that do not allow
	 * nulls, the second for nullable ones.
	 */
	private enum SqlDataAreaSqlType {
	    SQLTYPE_ARRAY(2003, -1, 998, 999),
	    SQLTYPE_DATALINK(70, -1, 998, 999),
	    SQLTYPE_JAVA_OBJECT(2000, -1, 998, 999),
	    SQLTYPE_NULL(0, -1, 998, 999),
	    SQLTYPE_OTHER(1111, -1, 998, 999),
	    SQLTYPE_REF(2006, -1, 998, 999),
	    SQLTYPE_DISTINCT(2001, -1, 998, 999),
	    SQLTYPE_STRUCT(2002, -1, 998, 999),
	    SQLTYPE_BIGINT(-5, 8, 492, 493),
	    SQLTYPE_BLOB(2004, 0, 404, 405),
	    SQLTYPE_DATE(91, 10, 384, 385),
	    SQLTYPE_DOUBLE(8, 8, 480, 481),
	    SQLTYPE_INTEGER(4, 4, 496, 497),
	    SQLTYPE_ROWID(-8, 40, 904, 905),
	    SQLTYPE_XML(2009, 0, 988, 989),
	    SQLTYPE_TIME(92, 8, 388, 389),
	    SQLTYPE_TIMESTAMP(93, -1, 392, 393),
	    SQLTYPE_LONGVARGRAPHIC(1111, -1, 472, 473),
	    SQLTYPE_LONGNVARCHAR(-16, -1, 456, 457),
	    SQLTYPE_LONGVARCHAR(-1, -1, 456, 457),
	    SQLTYPE_CHAR(1, -1, 452, 453),
	    SQLTYPE_NCHAR(-15, -1, 452, 453),
	    SQLTYPE_BINARY(-2, -1, 452, 453),
	    SQLTYPE_CLOB(2005, 0, 408, 409),
	    SQLTYPE_NCLOB(2011, 0, 408, 409),
	    SQLTYPE_NUMERIC(2, -1, 484, 485),
	    SQLTYPE_DECIMAL(3, -1, 484, 485),
	    SQLTYPE_REAL(7, 4, 480, 481),
	    SQLTYPE_FLOATT(6, 4, 480, 481),
	    SQLTYPE_TINYINT(-6, 2, 500, 501),
	    SQLTYPE_BIT(-7, 2, 500, 501),
	    SQLTYPE_SMALLINT(5, 2, 500, 501),
	    SQLTYPE_BOOLEAN(16, 2, 500, 501),
	    SQLTYPE_LONGVARBINARY(-4, -1, 448, 449),
	    SQLTYPE_VARBINARY(-3, -1, 448, 449),
	    SQLTYPE_NVARCHAR(-9, -1, 448, 449),
	    SQLTYPE_VARCHAR(12, -1, 448, 449);

	    private final Integer jdbcType;
	    private final Integer sqllen;
	    private final List<Integer> sqltype;
	    
	    private SqlDataAreaSqlType( int t, int sqllen, Integer ... sqltypeA) {
	        this.jdbcType = t;
	        this.sqllen = sqllen;
	        this.sqltype = Arrays.asList(sqltypeA);
	    }
	    
	    /**
	     * Returns the first constant in declaration order whose JDBC type matches. So 1111
	     * resolves to SQLTYPE_OTHER, and SQLTYPE_LONGVARGRAPHIC is reached only through the
	     * type-12 check with the name VARCHARGRAPHIC; unmatched types also fall back to
	     * SQLTYPE_OTHER.
	     */
	    public static SqlDataAreaSqlType valueFromJdbctype(final int columnType, final String columnTypeName) {
	    	if (columnType == 12 && columnTypeName.equalsIgnoreCase("VARCHARGRAPHIC")) {
		        return SQLTYPE_LONGVARGRAPHIC;
	    	}
	    	
	    	for( SqlDataAreaSqlType v : SqlDataAreaSqlType.values()) {
		        if( v.getJdbcType().equals(columnType)) {
		            return v;
		        }
	    	}
	    	return SQLTYPE_OTHER;
	    }
	    
	    public Integer getJdbcType() { return jdbcType; }
	    public Integer computeSqllen(int colPrecision, int colScale) {
	    	Integer retVal;
	    	// Fixed lengths are returned as declared, for example 4 for INTEGER and 0 for BLOB or
	    	// CLOB; only constants with a negative length compute one here.
	    	if (sqllen < 0) {
		    	switch (jdbcType) { 
		    	case 2:
		    	case 3:
		    		// precision in the high byte, scale in the low byte
		    		byte precision = (byte)colPrecision; 
		    		byte scale = (byte)colScale;
		    		// Each value is cast to a byte first; precision 7 and scale 2 give (7 << 8) |
		    		// 2 = 1794.
		    		retVal = (precision << 8) | scale;
		    		break;
		    	case -9:
		    	case -15:
		    	case -16:
		    		// The -9, -15 and -16 constants (NVARCHAR, NCHAR, LONGNVARCHAR) double the
		    		// precision, so precision 10 gives 20.
		    		retVal = colPrecision*2;
		    		break;
		    	default:
		    		// Other computed types, such as VARCHAR or TIMESTAMP, use the precision as is.
		    		retVal = colPrecision;
		    	}
	    	} else {
	    		retVal = sqllen;
	    	}
	    	return retVal;
	    	}
	    public List<Integer> getSqltype() { return sqltype; }
	    
	    /**
	     * Only a column reported as nullable gets the second code; not-null, unknown or any other
	     * value gets the first, so a nullable INTEGER yields 497 and a NOT NULL one yields 496.
	     */
	    public Integer specificSqltype(int nullability) {
	    	Integer result;
	    	switch(nullability) {
	    	case DatabaseMetaData.attributeNoNulls:
	    		result = getSqltype().get(0);
	    		break;
	    	case DatabaseMetaData.attributeNullable:
	    		result = getSqltype().get(1);
	    		break;
	    	case DatabaseMetaData.attributeNullableUnknown:
	    	default:
	    		result = getSqltype().get(0);
	    	}
	    	return result;
	    }
	}
}
