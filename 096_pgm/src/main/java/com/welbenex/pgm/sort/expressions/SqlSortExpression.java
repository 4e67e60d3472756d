/*
 * Builds SQL text fragments for a sort job from its parsed conditions: a WHERE clause from the
 * include conditions, plus comma-prefixed extra columns for include conditions and sum fields. The
 * WHERE clause refers to columns named wherefield1, wherefield2 and so on. This is the same
 * numbering from 1 that generateIncludeFields passes to each include condition.
 */
package com.welbenex.pgm.sort.expressions;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.sort.collating.Codepage;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.conditions.SortCondition;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.fields.SumField;
import com.welbenex.pgm.sort.utils.Options;

import java.nio.charset.Charset;
import java.util.List;

public class SqlSortExpression {
	
	/**
	 * Matched case-insensitively as a substring of the sql.file.driver system property to decide
	 * whether collation clauses are added.
	 */
	private static final String MS_SQL_DRIVER = "microsoft";
	
	public List<SortCondition> sortConditions;
	public List<IncludeCondition> includeConditions;
	public List<SumField> sumFields;
	public Options options;
	public List<String> inrecFields;
	public String databaseName;
	public Charset charset;
	/**
	 * When true, rows matching the conditions are kept; when false, the whole condition is wrapped
	 * in NOT ( ... ) so that matching rows are left out.
	 */
	public boolean isFilterInclude;
	
	/**
	 * Each condition appends its opening brackets, then "wherefieldN", its sign, the value and any
	 * collation, then its closing brackets and its joining operator. Brackets and operators are
	 * taken from each expression as parsed. An absent or empty list gives "", with no WHERE at
	 * all.
	 */
	public String generateWhereClause() {
		if (includeConditions==null || includeConditions.isEmpty())
			return "";
		StringBuffer sb = new StringBuffer("WHERE ");
		if (!isFilterInclude) {
			sb.append("NOT ( ");
		}
		int index = 1;
		for (IncludeCondition include : includeConditions) {
			ComplexExpression expr = include.expression;
			int numBrackets = expr.numOpeningBrackets;
			if (expr.numOpeningBrackets > 0) {
				sb.append(" ");
				while (numBrackets-- > 0)
					sb.append("(");
			}
			String comparisonValue = getComparisonValue(expr.comparisonValue, expr);
			String sign = include.expression.comparrisonOP.getSign();
	 		// N follows list position, so the third condition always compares wherefield3.
	 		sb.append(" wherefield" + index + sign + comparisonValue + addCollationOnCondition(expr) +  " ");
			numBrackets = expr.numClosingBrackets;
			while (numBrackets-- > 0)
				sb.append(")");
			if (expr.numClosingBrackets > 0) {
				sb.append(" ");
			}
			if (expr.conditionOP != null) {
				sb.append(expr.conditionOP.toString());
			}
			index++;
		}
		if (!isFilterInclude) {
			sb.append(")");
		}
		return sb.toString();
		
	}
	
	/**
	 * Adds a collation only for CH and AQ fields on a Microsoft driver, so that character
	 * comparisons follow the configured EBCDIC codepage. Code page 037 is used unless 277 is
	 * configured.
	 */
	private String addCollationOnCondition(ComplexExpression expr) {
		String driver = System.getProperty("sql.file.driver");
		if (! (expr.format==ExpressionFormat.CH || expr.format==ExpressionFormat.AQ))
			return "";
		if (driver==null || !driver.toLowerCase().contains(MS_SQL_DRIVER))
			return "";
		Codepage codepage = EBPConfig.getEBCDICCodepage();
		switch (codepage) {
			case CODEPAGE_277:
				return " COLLATE SQL_EBCDIC277_CP1_CS_AS";
			case CODEPAGE_037:
			default:
				return " COLLATE SQL_EBCDIC037_CP1_CS_AS";
		}
		
	}

	public String generateIncludeFields() {
		if (this.includeConditions == null || this.includeConditions.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		int index = 1;
		for (IncludeCondition includeConditions : this.includeConditions) {
			sb.append(",");
			sb.append(includeConditions.generateSQLStatement(index));
			sb.append(System.lineSeparator());
			index++;
		}
		return sb.toString();
	}

	/**
	 * Every sum field gets its 1-based position as its index. With three fields, the loop writes
	 * indexes 1 and 2, and the last field is written with 3. Each fragment starts with a comma, so
	 * it can follow an existing column list.
	 */
	public String generateSumFields() {
		if (sumFields == null || sumFields.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int index = 1; index <= sumFields.size() - 1; index++) {
			SumField sumField = sumFields.get(index - 1);
			sb.append(",");
			sb.append(sumField.generateSQLStatement(index, sortConditions));
			sb.append(System.lineSeparator());
		}
		// For last sum field
		SumField sumField = sumFields.get(sumFields.size() - 1);
		sb.append(",");
		sb.append(sumField.generateSQLStatement(sumFields.size(), sortConditions));
		sb.append(System.lineSeparator());
		return sb.toString();
	}
	
	/**
	 * Character values are quoted, with each single quote doubled, so O'NEIL becomes 'O''NEIL'. A
	 * null value becomes the quoted text 'null'. Other formats are inserted unchanged.
	 */
	private String getComparisonValue(String comparisonValue, ComplexExpression expr) {
		if (expr.format == ExpressionFormat.CH || expr.format == ExpressionFormat.AQ)
			return "'" + String.valueOf(comparisonValue).replace("'", "''") + "'";
		else
			return comparisonValue;
	}

}
