/*
 * A command-line tool that connects through JDBC using the sql.url, sql.user and sql.password
 * system properties and an optional sql.driver class. It then describes the parameters and result
 * columns of one SQL statement, or of one stored procedure, given as the program arguments. Output
 * is a series of colon-separated records (PARM, RESULT, RESULTSETS) followed by a MESSAGE line
 * carrying a code, a state and a text. The exit status is 0 on success and 1 when the URL is
 * missing or an SQLException occurs.
 */
package com.welbenex.ecs.sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class execJDBC
{
    /**
     * Indexed by the JDBC parameter or procedure column mode value: 0 unknown, 1 in, 2 in-out,
     * 3 result (printed as in-out), 4 out, 5 return (printed as out).
     */
    private static String[] MODE = new String[DatabaseMetaData.procedureColumnReturn + 1];
    public static void main(String[] args)
    {
        String url =System.getProperty("sql.url");
        String user = System.getProperty("sql.user");
        String password = System.getProperty("sql.password");
        String driver = System.getProperty("sql.driver");
        
        // The mode labels are filled before any metadata lookup indexes into the array.
        MODE[1] = "IN";
        MODE[4] = "OUT";
        MODE[2] = "INOUT";
        MODE[0] = "UNKN";
        MODE[DatabaseMetaData.procedureColumnResult] = "INOUT";
        MODE[DatabaseMetaData.procedureColumnReturn] = "OUT";
        
        if(url == null)
        {
            System.out.println("MESSAGE:-1:0:Specify -Dsql.url=jdbc:driver-name://host-name:port-number/db-name VM parameter.");
            System.exit(1);
            return;
        }
        String sql= "";
        // The words are joined with single spaces and a trailing space: "select", "*", "from", "t"
        // becomes "select * from t ".
        for (String arg: args)
          sql=sql+arg+" ";
        Connection conn = null;
        try {
            // A driver class that fails to load is reported, but the connection is still
            // attempted.
            if(driver != null)
            {
                try {
                    Class.forName(driver);
                } catch (ClassNotFoundException e) {
                    System.out.println("MESSAGE:-1:0:Class not found on CLASSPATH - " + e.getMessage()+":");
                }
            }
            conn = DriverManager.getConnection(url, user, password);
            
            PreparedStatement ps;
            // For ":storedproc:LIB.PROC" the joined text is ":storedproc:LIB.PROC ", so splitting
            // on ":" puts "LIB.PROC " at index 2, giving schema "LIB" and name "PROC "; the
            // trailing space is trimmed later.
            if(sql.toLowerCase().startsWith(":storedproc:"))
            {
                String storedProcFullName = sql.split(":")[2];
                String[] spTokens = storedProcFullName.split("[.]");
                String schema = spTokens[0];
                String psName = spTokens[1];
                processStoredProc(conn, schema, psName);
            }
            else
            { 
                // Text that starts with "call", in any case, is prepared as a callable statement;
                // everything else is prepared as a plain statement.
                if(sql.toLowerCase().startsWith("call"))
                {
                    ps = conn.prepareCall(sql);
                }
                else
                {
                    ps = conn.prepareStatement(sql);
                }
                processStatement(ps);
            }
            System.out.println("MESSAGE:0:0:OK:");
        }
        catch (SQLException e) {
            System.out.println("MESSAGE:"+e.getErrorCode()+":"+e.getSQLState()+":"+e.getMessage()+":");
            System.exit(1);
        }
        System.exit(0);
    }
    private static void processStatement(PreparedStatement ps) throws SQLException
    {
        // Prints one PARM line per parameter, with the JDBC type code, the upper-cased type name
        // and the mode label; null metadata skips this section.
        ParameterMetaData pmd = ps.getParameterMetaData();
        if(pmd != null)
        {
            int cnt = pmd.getParameterCount();
            for(int i=1; i<=cnt; ++i)
            {
                System.out.println("PARM:"+i+":"+pmd.getParameterType(i)+":"+pmd.getParameterTypeName(i).toUpperCase()+":"
                        +MODE[pmd.getParameterMode(i)]+":");
            }
        }
        // Every result column is labelled INOUT, whatever it is; null metadata, as a driver may
        // give for a statement without results, skips this section.
        ResultSetMetaData rmd = ps.getMetaData();
        if(rmd != null)
        {
            int cnt = rmd.getColumnCount();
            for(int i=1; i<=cnt; ++i)
            {
                System.out.println("RESULT:"+i+":"+rmd.getColumnType(i)+":"+rmd.getColumnTypeName(i).toUpperCase()+":"
                        +MODE[2]+":");
            }
        }
    }
    
    /**
     * Looks for the IBM DB2 JCC metadata class through reflection, so the tool runs without that
     * driver. Any reflection failure, including a missing class, falls back to the standard
     * procedure-column lookup.
     */
    private static void processStoredProc(Connection conn, String schema, String storedProcName) throws SQLException{
        DatabaseMetaData db2p = conn.getMetaData();
        String nullStr = null;
        String schemaPattern = schema.trim();
        String storedProcNamePattern = "%";
        try {
            if(Class.forName("com.ibm.db2.jcc.DB2DatabaseMetaData").isInstance(db2p))
            {
                Class<?> klazz = Class.forName("com.ibm.db2.jcc.DB2DatabaseMetaData");
                Method getDBProcedures = klazz.getMethod("getDBProcedures", new Class[]{String.class, String.class, String.class, String.class});
                // Column 6 of the first procedure row is printed later as RESULTSETS; it stays "0"
                // when the procedure is not found.
                ResultSet rset = (ResultSet) getDBProcedures.invoke(db2p, nullStr, schema, "%", storedProcName.trim());
                String resultSetsReturned = "0";
                if (rset.next())
                    resultSetsReturned = rset.getString(6);
                Method getDBProcedureColumns = klazz.getMethod("getDBProcedureColumns", new Class[]{String.class, String.class, String.class, String.class, String.class});
                // Each procedure column becomes a PARM line, numbered from 1. Only this path
                // prints a RESULTSETS line.
                rset = (ResultSet) getDBProcedureColumns.invoke(db2p, nullStr, schemaPattern, "%", storedProcName.trim(), "%");

                int i = 1;
                while (rset.next()) {
                    System.out.print("PARM:"+i+":"+rset.getInt("DATA_TYPE")+":"+rset.getString("TYPE_NAME")+":"
                            +MODE[rset.getShort("COLUMN_TYPE")]+":");
                    System.out.print('\n');
                    i++;
                }
                System.out.println("RESULTSETS:"+resultSetsReturned );
            }
            else
            {
                // Fetches the columns of every procedure in the schema for the connection's
                // catalog, then keeps only the rows whose name matches, ignoring case.
                ResultSet rs = db2p.getProcedureColumns(conn.getCatalog(), schemaPattern, storedProcNamePattern, "%");
                int i = 1;
                while (rs.next()) {
                    if (rs.getString("PROCEDURE_NAME").equalsIgnoreCase(storedProcName.trim())) {
                        System.out.print("PARM:"+i+":"+rs.getInt("DATA_TYPE")+":"+rs.getString("TYPE_NAME")+":"
                                +MODE[rs.getShort("COLUMN_TYPE")]+":");
                        System.out.print('\n');
                        i++;
                    }
                    // The counter grows only for matched rows, so printed numbers start at 1.
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException  | InvocationTargetException e) {
        	// Repeats the standard lookup, so the output matches the non-DB2 branch when
        	// reflection fails.
        	ResultSet rs = db2p.getProcedureColumns(conn.getCatalog(), schemaPattern, storedProcNamePattern, "%");
        	int i = 1;

            while (rs.next()) {
                if (rs.getString("PROCEDURE_NAME").equalsIgnoreCase(storedProcName.trim())) {
                    System.out.print("PARM:"+i+":"+rs.getInt("DATA_TYPE")+":"+rs.getString("TYPE_NAME")+":"
                            +MODE[rs.getShort("COLUMN_TYPE")]+":");
                    System.out.print('\n');
                    i++;
                }
                
            }
        }
    }
}
