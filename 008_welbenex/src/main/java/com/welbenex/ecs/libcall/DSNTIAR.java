/*
 * Formats the contents of an SQLCA structure into readable error text for a calling program.
 * call(param) takes the message field (an item whose name contains sqlerrmc) or the SQLCODE from
 * the first parameter and writes the text into the second parameter. When that target is a group
 * of two children, it fills a length field and either one text field or a table of fixed-width
 * lines, wrapped word by word. For any other target, convert() lays the SQLCA out in a fixed
 * 348-byte structure and moves a single "SQLCODE: n " prefix plus the message into it. The
 * callGiving overloads wrap call, and extractSQLCODEFromException is a separate helper for
 * exception text.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.exec.ICallableProgramGiving;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.PackedDecimalP;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.VariableSubscript;
import com.welbenex.ecs.exec.parameterList;

import java.sql.SQLException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DSNTIAR implements ICallableProgramGiving {
	public Object callGiving(){
		// The no-argument form does no formatting and returns 1.
		return new Numeric(1);
	}
    /**
     * Captures the text after "SQLCODE:" and any whitespace: zero or more minus signs followed by
     * digits, so "SQLCODE: -803" yields "-803".
     */
    public static final Pattern SQL_CODE_PATTERN = Pattern.compile("SQLCODE:\\s*(-*\\d+)");

    /**
     * Extracts the SQL code from a SQLException message. The SQL code can be
     * found at the string "SQLCODE: nnnn" where nnnn is an integer value. The SQL code
     * can be clearly distinguished from the error message text. The SQL code
     * may be returned as a positive or negative integer value. Handling of
     * negative code values are up to the caller of this routine.
     * @param sqlException
     * @return the SQLCODE digits as text, or null if none is found
     */
    public String extractSQLCODEFromException(SQLException sqlException) {
        try {
            // A null message makes matcher throw, and the catch below turns that into null like
            // any other failure; find takes the first match anywhere in the text.
            Matcher m = SQL_CODE_PATTERN.matcher(sqlException.getMessage());
            if (m.find() == false) {
                return null;
            }
            return m.group(1);
        } catch (Exception e) {
            return null;
        }
    }
	public void call(){
	}
	public Object callGiving(parameterList param){
		// The formatted text reaches the caller only through the parameters; the returned Numeric
		// comes from the no-argument constructor.
		call(param);
		return new Numeric();
	}
	/**
	 * Builds a new SQLCA layout over its own 348-byte memory and copies the caller's structure
	 * into it, so the items scanned afterwards carry the fixed names below whatever names the
	 * caller used. Each declare takes the byte offset and length first. Groups are declared after
	 * their children and link to their first child, while each child links to its next sibling.
	 */
	private Variable convert(Variable SQLCACopy){
		Memory _memory = new UnbufferedMemory(348, "sqlcaa.Wrk");
		PackedDecimalP sql_init_flag = new PackedDecimalP();
		Variable sqlcaid_OF_sqlca = new Variable();
		PackedDecimalP sqlcabc_OF_sqlca = new PackedDecimalP();
		PackedDecimalP sqlcode_OF_sqlca = new PackedDecimalP();
		PackedDecimalP sqlerrml_OF_sqlerrm_OF_sqlca = new PackedDecimalP();
		Variable sqlerrmc_OF_sqlerrm_OF_sqlca = new Variable();
		Variable sqlerrm_OF_sqlca = new Variable();
		Variable sqlerrp_OF_sqlca = new Variable();
		PackedDecimalP sqlerrd_OF_sqlca = new PackedDecimalP();
		Variable sqlwarn0_OF_sqlwarn_OF_sqlca = new Variable();
		Variable sqlwarn1_OF_sqlwarn_OF_sqlca = new Variable();
		Variable sqlwarn2_OF_sqlwarn_OF_sqlca = new Variable();
		Variable sqlwarn3_OF_sqlwarn_OF_sqlca = new Variable();
		Variable sqlwarn4_OF_sqlwarn_OF_sqlca = new Variable();
		Variable sqlwarn5_OF_sqlwarn_OF_sqlca = new Variable();
		Variable sqlwarn6_OF_sqlwarn_OF_sqlca = new Variable();
		Variable sqlwarn7_OF_sqlwarn_OF_sqlca = new Variable();
		Variable sqlwarn_OF_sqlca = new Variable();
		Variable sqlwarn8_OF_sqlext_OF_sqlca = new Variable();
		Variable sqlwarn9_OF_sqlext_OF_sqlca = new Variable();
		Variable sqlwarna_OF_sqlext_OF_sqlca = new Variable();
		Variable sqlstate_OF_sqlext_OF_sqlca = new Variable();
		Variable sqlext_OF_sqlca = new Variable();
		Variable sqlca = new Variable();
		// Offsets are cumulative: sqlcaid 3+8 = 11, sqlcabc 11+5 = 16, sqlcode 16+5 = 21, sqlerrm
		// 21+273 = 294, sqlerrp 294+8 = 302. The three-byte item at offset 0 lies before the sqlca
		// group, which starts at 3.
		sql_init_flag.declare(_memory, 0, 3, "EXEC", 4, "0", null, null, sqlca, 71303168);
		//Level5
		sqlcaid_OF_sqlca.declare(_memory, 3, 8, "sqlcaid", null, "SQLCA", sqlca, null, sqlcabc_OF_sqlca, 0);
		//Level5
		sqlcabc_OF_sqlca.declare(_memory, 11, 5, "sqlcabc", 9, "136",sqlca, null, sqlcode_OF_sqlca, 71303168);
		//Level5
		sqlcode_OF_sqlca.declare(_memory, 16, 5, "sqlcode", 9, null, sqlca,null, sqlerrm_OF_sqlca, 71303168);
			//Level10
			sqlerrml_OF_sqlerrm_OF_sqlca.declare(_memory, 21, 3, "sqlerrml", 4, null, sqlerrm_OF_sqlca, null, sqlerrmc_OF_sqlerrm_OF_sqlca, 71303168);
			//Level10
			sqlerrmc_OF_sqlerrm_OF_sqlca.declare(_memory, 24, 270, "sqlerrmc",null, null, sqlerrm_OF_sqlca, null, null, 0);
		// The 273-byte group covers sqlerrml (3 bytes at 21) and sqlerrmc (270 bytes at 24): 3 +
		// 270 = 273.
		sqlerrm_OF_sqlca.declare(_memory, 21, 273, "sqlerrm", null, null, sqlca, sqlerrml_OF_sqlerrm_OF_sqlca, sqlerrp_OF_sqlca, 8192);
		//Level5
		sqlerrp_OF_sqlca.declare(_memory, 294, 8, "sqlerrp", null, "ECOB4000",sqlca, null, sqlerrd_OF_sqlca, 0);
		//Level5
		sqlerrd_OF_sqlca.declare(_memory, 302, 5, "sqlerrd", 9, null, sqlca, null, sqlwarn_OF_sqlca, 71303168, 1, 6, null);
			//Level10
			sqlwarn0_OF_sqlwarn_OF_sqlca.declare(_memory, 332, 1, "sqlwarn0",null, " ", sqlwarn_OF_sqlca, null, sqlwarn1_OF_sqlwarn_OF_sqlca, 0);
			//Level10
			sqlwarn1_OF_sqlwarn_OF_sqlca.declare(_memory, 333, 1, "sqlwarn1",null, " ", sqlwarn_OF_sqlca, null, sqlwarn2_OF_sqlwarn_OF_sqlca, 0);
			//Level10
			sqlwarn2_OF_sqlwarn_OF_sqlca.declare(_memory, 334, 1, "sqlwarn2",null, " ", sqlwarn_OF_sqlca, null, sqlwarn3_OF_sqlwarn_OF_sqlca, 0);
			//Level10
			sqlwarn3_OF_sqlwarn_OF_sqlca.declare(_memory, 335, 1, "sqlwarn3",null, " ", sqlwarn_OF_sqlca, null, sqlwarn4_OF_sqlwarn_OF_sqlca, 0);
			//Level10
			sqlwarn4_OF_sqlwarn_OF_sqlca.declare(_memory, 336, 1, "sqlwarn4",null, " ", sqlwarn_OF_sqlca, null, sqlwarn5_OF_sqlwarn_OF_sqlca, 0);
			//Level10
			sqlwarn5_OF_sqlwarn_OF_sqlca.declare(_memory, 337, 1, "sqlwarn5",null, " ", sqlwarn_OF_sqlca, null, sqlwarn6_OF_sqlwarn_OF_sqlca, 0);
			//Level10
			sqlwarn6_OF_sqlwarn_OF_sqlca.declare(_memory, 338, 1, "sqlwarn6",null, " ", sqlwarn_OF_sqlca, null, sqlwarn7_OF_sqlwarn_OF_sqlca, 0);
			//Level10
			sqlwarn7_OF_sqlwarn_OF_sqlca.declare(_memory, 339, 1, "sqlwarn7",null, " ", sqlwarn_OF_sqlca, null, null, 0);
		sqlwarn_OF_sqlca.declare(_memory, 332, 8, "sqlwarn", null, null, sqlca, sqlwarn0_OF_sqlwarn_OF_sqlca, sqlext_OF_sqlca, 0);
		//Level10
		sqlwarn8_OF_sqlext_OF_sqlca.declare(_memory, 340, 1, "sqlwarn8",null, " ", sqlext_OF_sqlca, null, sqlwarn9_OF_sqlext_OF_sqlca, 0);
		//Level10
		sqlwarn9_OF_sqlext_OF_sqlca.declare(_memory, 341, 1, "sqlwarn9",null, " ", sqlext_OF_sqlca, null, sqlwarna_OF_sqlext_OF_sqlca, 0);
		//Level10
		sqlwarna_OF_sqlext_OF_sqlca.declare(_memory, 342, 1, "sqlwarna",null, " ", sqlext_OF_sqlca, null, sqlstate_OF_sqlext_OF_sqlca, 0);
		//Level10
		sqlstate_OF_sqlext_OF_sqlca.declare(_memory, 343, 5, "sqlstate",null, " ", sqlext_OF_sqlca, null, null, 0);
	sqlext_OF_sqlca.declare(_memory, 340, 8, "sqlext", null, null, sqlca, sqlwarn8_OF_sqlext_OF_sqlca, null, 0);
	// The group spans bytes 3 to 348 (3 + 345), so it ends exactly at the size of the memory
	// block; the move below fills it from the caller's SQLCA.
	sqlca.declare(_memory, 3, 345, "sqlca", null, null, null, sqlcaid_OF_sqlca, null, 0);
	sqlca.move(SQLCACopy);
	return sqlca;
	}
	public void call(parameterList param){
		// With fewer than three parameters, nothing is written.
		if (param == null || param.getLength() < 3) {
			return;
		}
		Variable sqlcaVar = param.getVariable(0);
		Variable errmsgVar = param.getVariable(1);
		Variable maxlenVar = param.getVariable(2);

		// This is the requested line width; when the target is a table, it is replaced below by
		// the real width of the first output line.
		int lineLen = maxlenVar.toInt();
		String errmsg = null;
		// The first item whose name contains sqlerrmc sets the text and ends the scan. An sqlcode
		// item seen earlier only sets a fallback "SQLCODE: n" text, and with neither item the
		// message stays null.
		for (Variable e : sqlcaVar.getElementaryItems()) {
			if (e.getName().toLowerCase().contains("sqlerrmc")) {
				errmsg = e.toDisplayString();
				break;
			} else if (e.getName().toLowerCase().contains("sqlcode")) {
				errmsg = "SQLCODE: " + e.toDisplayString();
			}
		}
		// A two-child target is read as a length field followed by a text field, fetched by index
		// 1 and 2; any other shape takes the convert path at the end.
		if (errmsgVar.getChildrenCount() == 2) {
			Variable lenVar = errmsgVar.getChild(1);
			Variable msgVar = errmsgVar.getChild(2);
			int totMaxLen = msgVar.toInt();
			if (totMaxLen > errmsgVar.getLength()) {
				totMaxLen = errmsgVar.getLength();
			}
			// A text field with more than one occurrence is filled as a table of lines. Its
			// elements may come back as Variables or as subscripts, which are resolved one by one.
			if (msgVar.getMaxIndex() > 1) {
				Variable[] lines = null;
				Object[] objArray = msgVar.getElements();
				if (objArray instanceof Variable[]) {
					lines = (Variable[]) objArray;
				} else if (objArray instanceof VariableSubscript[]) {
					lines = new Variable[objArray.length];
					for (int i = 0; i < objArray.length; i++) {
						if (objArray[i] != null) {
							lines[i] = ((VariableSubscript) objArray[i]).get(i);
						}
					}
				}

				// Lines are written from index 1 upward and index 0 is never filled, so a table
				// with fewer than two elements gets length 0 and no text.
				if (lines.length >= 2) {     //If we do not have at least 2 elements in errmsg, there is no message line
					if (lineLen != lines[1].getLength()) {
						lineLen = lines[1].getLength();
					}
				} else {
					lenVar.fromInt(0);
					return;
				}

				// When there is neither a message nor a code, the fixed notice goes into the first
				// line and the length is set to its character count.
				if (errmsg == null) {
					String theMsg = "You do not have a properly structured SQLCA";
					lines[1].move(theMsg);
					lenVar.fromInt(theMsg.length());
					return;
				}
				// Split the message into lines
				int lineno = 1;
				int actualLen = 0;
				String linebuf = "";
				// Words come from splitting on single spaces; once every table line is used, the
				// remaining words are dropped.
				for (String word : errmsg.split(" ")) {
					if (lineno >= lines.length) {
						break;
					}
					// A word longer than a line is cut so the current line is filled exactly to
					// lineLen, and its tail starts the next line.
					if (word.length() > lineLen) {
						int chop = lineLen - linebuf.length();
						linebuf = linebuf + word.substring(0, chop);
						lines[lineno++].move(linebuf);
						actualLen += lineLen;
						if (lineno >= lines.length) {
							break;
						}
						linebuf = word.substring(chop);
					}
					// The +1 reserves the joining space. When the word does not fit, the current
					// line is flushed and the word opens the next one.
					if (linebuf.length() + word.length() + 1 > lineLen) {
						lines[lineno++].move(linebuf);
						linebuf = word;
						actualLen += lineLen;
					} else if (linebuf.length() == 0) {
						linebuf = linebuf + word;
					} else {
						linebuf = linebuf + " " + word;
					}
				}
				// Flushes the last partial line if a table line is still free.
				if (lineno < lines.length && linebuf.length() > 0) {
					lines[lineno++].move(linebuf);
					linebuf = "";
					actualLen += lineLen;
				}
				lenVar.fromInt(actualLen);
				return;
			}
			// For a single text field, the fallback notice or the whole unwrapped text is moved
			// in, and the length is its character count rather than the field size.
			if (errmsg == null) {
				String theMsg = "You do not have a properly structured SQLCA";
				msgVar.move(theMsg);
				lenVar.fromInt(theMsg.length());
				return;
			}
			lenVar.fromInt(errmsg.length());
			msgVar.move(errmsg);
			return;
		}
		// The caller's first parameter is copied into the standard layout, so the scan below can
		// match the fixed item names.
		sqlcaVar = this.convert(param.getVariable(0));
		errmsg = null ;
		String errorCode = null;
		// Unlike the first scan, this one does not stop early: the last matching sqlerrmc and
		// sqlcode items win, and both can be found together.
		for (Variable e : sqlcaVar.getElementaryItems()) {
			if (e.getName().toLowerCase().contains("sqlerrmc")) {
				errmsg = e.toDisplayString();
			}
			if (e.getName().toLowerCase().contains("sqlcode")) {
				errorCode = "SQLCODE: "  + e.toDisplayString() + " ";
			}
		}
		// The result is "SQLCODE: n " followed by the message. With no code, a single space
		// precedes the message; with no message, only the code part remains.
		errmsgVar.move(Objects.toString(errorCode, " ") + Objects.toString(errmsg, ""));
	}
	public void cancel()
	{
		return;
	}
	public String redirectCall()
	{
		return null;
	}
}
