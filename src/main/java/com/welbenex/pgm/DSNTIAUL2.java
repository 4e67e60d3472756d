/*
 * Runs as a standalone unload step: main reads control statements from the file in the sysin
 * property or from standard input, joins them into one string and splits it at semicolons. INSERT,
 * UPDATE, DELETE and COMMIT statements run on the static connection, and every other statement is
 * run as a query whose rows are encoded column by column into a buffer, then appended to the
 * output file. A two-byte length prefix or trailing padding is added depending on the path prefix
 * and on the record length stored in the file's DCB. The program-interface methods do nothing; all
 * the work happens in main.
 */
package com.welbenex.pgm;

import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.ICobolProgram;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs the SQL statements from SYSIN in order. Each query is unloaded as fixed or variable-length
 * records into the file named by its sysrecNN property (sysrec00 for the first query, sysrec01 for
 * the second, ...), or by sysrec00 when that property is not set.
 */
public class DSNTIAUL2 implements ICobolProgram {
  private static final long serialVersionUID = 1L;
  private static final byte SPACEBYTE = 0x20; // ASCII space
  /**
   * Program id handed to Context in setup.
   */
  public static final String _programId = "dsntiaul";
  private boolean debugOn = false;

  /**
   * Matches a 26-character timestamp string whose six fraction digits may end in spaces, as
   * outPadding expects.
   */
  private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}[ -]\\d{2}[:.]\\d{2}[:.]\\d{2}\\.[0-9 ]{6}$");
  private static final Pattern DECIMAL_PATTERN = Pattern.compile("^\\d+[.]\\d+$");
  /**
   * Shared by every statement that main runs.
   */
  public static Connection conn = null;

  public static void main(String[] args) {
    // The TOLWARN(QUIET) argument stops SQL warnings from being printed after DML and COMMIT
    // statements.
    boolean sqlWarnQuiet = false;
    if (args != null) {
      for (int i = 0; i < args.length; i++) {
        if (args[i].equals("TOLWARN(QUIET)")){
          sqlWarnQuiet = true;
        }
      }
    }
    boolean isPlatinum = false;
    DSNTIAUL2 programInstance = null;
    try {
      programInstance = new DSNTIAUL2();

      // Context must be initialised before setup and before any statement runs.
      Context.initializeApplication(programInstance, args);
      programInstance.setup(null);

      System.out.println("1 DSNT490I DATA UNLOAD PROGRAM STARTED");
      System.out.println("0 DSNT505I DSNTIAUL OPTIONS USED \"SQL\"");

      List<String> sysinList = null;
      String sysin = System.getProperty("sysin");
      if (sysin != null) {
        InputStream sysinInputStream = new FileInputStream(sysin);
        sysinList = programInstance.inputStreamToList(sysinInputStream);
      }
      else sysinList = programInstance.inputStreamToList(System.in);

      // The debug property is read only after SYSIN has been loaded, so debug output starts with
      // the statement listing.
      programInstance.setDebugOn("true".equalsIgnoreCase(System.getProperty("debug")));

      if (programInstance.isDebugOn()) {
        System.out.println("0 DSNT411I SQL CONTROL STMTS START");
        System.out.println("0----------------------------------------------------------------------");
      }

      StringBuilder sb = new StringBuilder();
      Iterator<String> itr = sysinList.iterator();

      while (itr.hasNext()) {
        String sysinLine = itr.next();
        if (programInstance.isDebugOn())
          System.out.println("0 DSNT411I: " + sysinLine);

        // inputStreamToList already drops comment lines; this also skips utility option lines
        // beginning with FASTUNLOAD, IO-BUF, LOAD-, INPUT-FO, OUTPUT-F or SQL-A, so they never
        // reach the SQL text.
        if ( ! sysinLine.startsWith("--") && !sysinLine.startsWith("*")
            && !sysinLine.startsWith("FASTUNLOAD")
            && !sysinLine.startsWith("IO-BUF")
            && !sysinLine.startsWith("LOAD-")
            && !sysinLine.startsWith("INPUT-FO")
            && !sysinLine.startsWith("OUTPUT-F")
            && !sysinLine.startsWith("SQL-A")
        ){
          // Lines are trimmed and joined with single spaces, so a statement may span several lines
          // and ends only at a semicolon.
          sb.append(sysinLine.trim()).append(" ");
          if (programInstance.isDebugOn())
            System.out.println("sysinLine: " + sysinLine);
        }
      }
      if (programInstance.isDebugOn()) {
        System.out.println("0----------------------------------------------------------------------");
        System.out.println("0 DSNT411I SQL CONTROL STMTS END");
      }
      String sysrec00 = System.getProperty("sysrec00");
      String stmt = null;
      int fileCnt = 0;
      int idx = 0;
      // Each pass takes the text up to the next semicolon, or the rest of the buffer when none is
      // left, and i is moved past it.
      for (int i=0; i < sb.length(); ) {
          idx = sb.indexOf(";", i);
          if (idx > -1) {
            stmt = sb.substring(i, idx).trim();
            // An empty statement, such as the space between two adjacent semicolons or a trailing
            // blank, ends processing of any statements after it.
            if (stmt.isEmpty()) {
              break;
            }
            // The prefix test ignores case, so "update" and "UPDATE" both run as DML.
            if (stmt.toLowerCase().startsWith("update") || stmt.toLowerCase().startsWith("insert")
                || stmt.toLowerCase().startsWith("delete") || stmt.toLowerCase().startsWith("commit")) {
              PreparedStatement ps = conn.prepareStatement(stmt);
              if (stmt.toLowerCase().startsWith("commit")) {
                ps.execute();
                if (!sqlWarnQuiet) {
                  SQLWarning sqlWarn = ps.getWarnings();
                  if (sqlWarn != null) {
                    System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
                    System.out.println("DSNTI285I " + sqlWarn.getMessage());
                    ps.clearWarnings();
                  }
                }
                System.out.println("0 DSNT495I Commit Executed");
              } else {
                // Each INSERT, UPDATE or DELETE is committed as soon as it runs, and the printed
                // line pairs its first word with the row count, for example "0 DSNT495I UPDATE=3".
                int rslt = ps.executeUpdate();
                if (!sqlWarnQuiet) {
                  SQLWarning sqlWarn = ps.getWarnings();
                  if (sqlWarn != null) {
                    System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
                    System.out.println("DSNTI285I " + sqlWarn.getMessage());
                    ps.clearWarnings();
                  }
                }
                conn.commit();
                System.out.println("0 DSNT495I " + stmt.split("\\s+")[0] + "=" + rslt);
              }
              // DML skips the unload below and the fileCnt increment, so only queries use up a
              // sysrecNN number.
              i = idx + 1;
              continue;
            } else if (!stmt.toLowerCase().startsWith("select")) {
              // A statement that is not DML and does not start with SELECT is taken as a table
              // name: "MYSCHEMA.T1" becomes "SELECT * FROM MYSCHEMA.T1".
              stmt = "SELECT * FROM " + stmt;
            }
            i = idx + 1;
          } else {
            // No more semicolons, this is the last statement
            stmt = sb.substring(i).trim();
            if (stmt.isEmpty()) {
              break;
            }
            if (stmt.toLowerCase().startsWith("update") || stmt.toLowerCase().startsWith("insert")
                || stmt.toLowerCase().startsWith("delete") || stmt.toLowerCase().startsWith("commit")) {
              PreparedStatement ps = conn.prepareStatement(stmt);
              if (stmt.toLowerCase().startsWith("commit")) {
                ps.execute();
                if (!sqlWarnQuiet) {
                  SQLWarning sqlWarn = ps.getWarnings();
                  if (sqlWarn != null) {
                    System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
                    System.out.println("DSNTI285I " + sqlWarn.getMessage());
                    ps.clearWarnings();
                  }
                }
                System.out.println("0 DSNT495I Commit Executed");
              } else {
                int rslt = ps.executeUpdate();
                if (!sqlWarnQuiet) {
                  SQLWarning sqlWarn = ps.getWarnings();
                  if (sqlWarn != null) {
                    System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
                    System.out.println("DSNTI285I " + sqlWarn.getMessage());
                    ps.clearWarnings();
                  }
                }
                conn.commit();
                System.out.println("0 DSNT495I " + stmt.split("\\s+")[0] + "=" + rslt);
              }
              // Setting i to the buffer length ends the loop after this last statement.
              i = sb.length();
              continue;
            } else if (!stmt.toLowerCase().startsWith("select")) {
              stmt = "SELECT * FROM " + stmt;
            }
            i = sb.length();
          }
          // This flag only changes how plain decimal strings are padded in outPadding.
          isPlatinum = stmt.contains("::CHAR VARYING");
          int rowsUnloaded = 0;
          byte[] padBytes;
          String currentTable = "";
          String num = String.valueOf(fileCnt);
          // Gives two digits for fileCnt below 100: 3 becomes "003".substring(1) = "03", and 12
          // becomes "0012".substring(2) = "12".
          String paddedNum = ("00" + num).substring(num.length());

          // rdwSize is counted in the length value written for variable records; SYNC uses 2 and
          // every other prefix keeps 4.
          int rdwSize = 4;
          String proto = null;
          // The prefix picks the record layout and is stripped off. Each query reads its own
          // sysrecNN (sysrec00, sysrec01, ...), or sysrec00 when that one is not given, so every
          // statement finds the prefix.
          sysrec00 = System.getProperty("sysrec" + paddedNum, System.getProperty("sysrec00"));
          int colon = sysrec00.indexOf(":");
          if (sysrec00.startsWith("IBM:")) {
            proto = "IBM";
            sysrec00 = sysrec00.replaceFirst("IBM:", "");
          } else if (sysrec00.startsWith("SYNC:")) {
            rdwSize = 2;
            proto = "SYNC";
            sysrec00 = sysrec00.replaceFirst("SYNC:", "");
          } else if (sysrec00.startsWith("IBMV:")) {
            proto = "IBMV";
            sysrec00 = sysrec00.replaceFirst("IBMV:", "");
          } else if (sysrec00.startsWith("IBMVB:")) {
            proto = "IBMVB";
            sysrec00 = sysrec00.replaceFirst("IBMVB:", "");
          }

           // A query without its own sysrecNN reuses the sysrec00 path and overwrites the file the
           // previous query wrote.
           try (
              BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sysrec00));
          ) {
            if (programInstance.isDebugOn())
              System.out.println("stmt=" + stmt);
            PreparedStatement ps = conn.prepareStatement(stmt);
            ResultSetMetaData rsmd = ps.getMetaData();
            currentTable = rsmd.getTableName(1);
            // The record length is the sum of the display sizes plus one indicator byte for each
            // nullable column, the value 1 being JDBC's columnNullable.
            int colCnt = rsmd.getColumnCount();
            int recLen = 0;
            for (int x = 1; x <= colCnt; x++) {
              recLen = recLen + rsmd.getColumnDisplaySize(x);
              if (rsmd.isNullable(x) == 1) {
                recLen++;
              }
            }

            // Only the variable-record branch below replaces this value, once per row.
            short shortRecLen = (short) recLen;
            byte[] rdw = null;
            // The IBMV buffer is four bytes, but only its first two are filled, so bytes 2 and 3
            // stay zero in every prefix.
            if ("SYNC".equalsIgnoreCase(proto))  {
              rdw = new byte[2];
            } else {
              rdw = new byte[4];
            }

            Path path = Paths.get(sysrec00);
            Path fileName = path.getFileName();
            Path parentDir = path.toAbsolutePath().getParent();
            // The DCB is looked up by file name and by the absolute parent directory of the output
            // path.
            DCB dcb = DCBFactory.getInstance(fileName.toString(), parentDir.toString(), true);
            Integer dcbLrecl = dcb.getLrecl();
            int dcbRecordLength = (dcbLrecl != null) ? dcbLrecl : 0;
            // With no stored record length, the computed length is saved as a fixed-block
            // sequential layout together with the prefix kind.
            if (dcbLrecl == null) {
              dcb.setLrecl(recLen);
              dcb.setRecordFormat(DCB.RecordFormat.FB);
              dcb.setOrganization(DCB.Organization.PS);
              dcb.setProtocol(proto);
            }
            dcb.saveDCB();

            padBytes = null;
            // When the stored length is longer than the computed one, fixed records are padded
            // with zero bytes up to it, and that length is the one reported.
            if (dcbRecordLength > recLen) {
              padBytes = new byte[dcbRecordLength - recLen];
              recLen = dcbRecordLength;
            }

            System.out.println("0 DSNT503I UNLOAD DATA SET SYSREC00 RECORD LENGTH SET TO "
                + recLen);


            rowsUnloaded = 0;

            ResultSet rs = ps.executeQuery();
            // Each row is built in this buffer first, so its size is known before the length
            // prefix is written.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (rs.next()) {
              for (int x = 1; x <= colCnt; x++) {
                // Binary integer types are written big-endian with fixed widths of 8, 4 and 2
                // bytes. A nullable column is followed by one indicator byte, '?' when the value is
                // null and a space when it is not.
                switch (rsmd.getColumnType(x)) {
                  case Types.BIGINT:
                    long longVal = rs.getLong(x);
                    baos.write(longToBytes(longVal));
                    if (rsmd.isNullable(x) == 1) {
                      baos.write(rs.wasNull() ? '?' : SPACEBYTE);
                    }
                    break;
                  case Types.INTEGER:
                    int intVal = rs.getInt(x);
                    baos.write(intToBytes(intVal));
                    if (rsmd.isNullable(x) == 1) {
                      baos.write(rs.wasNull() ? '?' : SPACEBYTE);
                    }
                    break;
                  case Types.SMALLINT:
                    short shortVal = rs.getShort(x);
                    baos.write(shortToBytes(shortVal));
                    if (rsmd.isNullable(x) == 1) {
                      baos.write(rs.wasNull() ? '?' : SPACEBYTE);
                    }
                    break;
                  case Types.TIMESTAMP:
                    Timestamp tsVal = rs.getTimestamp(x);
                    // A null timestamp, date or time is written as display-size zero bytes, like a
                    // null character column.
                    baos.write(tsVal == null ? new byte[rsmd.getColumnDisplaySize(x)] : tsVal.toString().getBytes());
                    if (rsmd.isNullable(x) == 1) {
                      baos.write(rs.wasNull() ? '?' : SPACEBYTE);
                    }
                    break;
                  case Types.DATE:
                    Date dateVal = rs.getDate(x);
                    baos.write(dateVal == null ? new byte[rsmd.getColumnDisplaySize(x)] : dateVal.toString().getBytes());
                    if (rsmd.isNullable(x) == 1) {
                      baos.write(rs.wasNull() ? '?' : SPACEBYTE);
                    }
                    break;
                  case Types.TIME:
                    Time timeVal = rs.getTime(x);
                    baos.write(timeVal == null ? new byte[rsmd.getColumnDisplaySize(x)] : timeVal.toString().getBytes());
                    if (rsmd.isNullable(x) == 1) {
                      baos.write(rs.wasNull() ? '?' : SPACEBYTE);
                    }
                    break;
                  default:
                    String defaultPadded = outPadding(rs.getString(x), rsmd.getColumnDisplaySize(x), isPlatinum);
                    if (defaultPadded != null) {
                      baos.write(defaultPadded.getBytes());
                    } else {
                      baos.write(new byte[rsmd.getColumnDisplaySize(x)]);
                    }
                    if (rsmd.isNullable(x) == 1) {
                      baos.write(rs.wasNull() ? '?' : SPACEBYTE);
                    }
                    break;
                }
              }
              // Only IBMV and SYNC records get a length prefix; IBM, IBMVB and unprefixed paths
              // get the padding instead.
              if ("IBMV".equalsIgnoreCase(proto) || "SYNC".equalsIgnoreCase(proto)) {
                shortRecLen = (short) (baos.size() + rdwSize);
                // The length is written big-endian in two bytes: a 10-byte row under IBMV gives
                // 14, written as 00 0E 00 00, and under SYNC gives 12, written as 00 0C.
                rdw[0] = (byte) ((shortRecLen & 0xff00) >> 8);
                rdw[1] =  (byte)(shortRecLen & 0x00ff);
                bos.write(rdw);
              } else {
                if (padBytes != null) {
                  baos.write(padBytes);
                }
              }
              baos.writeTo(bos);
              // The buffer is cleared so the next row starts empty.
              baos.reset();
              rowsUnloaded++;
            }
          }
          // The table name comes from the first result column's metadata.
          System.out.println("0 DSNT495I SUCCESSFUL UNLOAD " +
              rowsUnloaded + " ROWS OF TABLE " + currentTable);

        fileCnt++;
      }

      // Reached only when every statement has run; any failure goes to the catch block instead.
      programInstance._context.exit();
    } catch (Throwable throwable) {
      // To set the MAIN RETURN-CODE to 1 when Exception occur
      if ((programInstance != null) && (programInstance._context != null)) {
        // A nonzero return code that is already set is kept; only a zero code is raised to 1 and
        // copied to the application code.
        if (programInstance._context.getReturnInt() == 0) {
          programInstance._context.setReturnCode(1);
          Context.appReturnCode = programInstance._context.getReturnInt();
        }
      }
      CobolException.dumpError(programInstance, throwable, false);
    }
    // Runs on both the normal and the failure path.
    Context.applicationExit();
  }
  /**
   * Returns the text written for a non-binary column, or null for SQL NULL.
   */
  private static String outPadding(String value, int columnSize, boolean isPlatinum) {
    // SQL NULL: the caller writes an empty field instead
    if (value == null) {
      return null;
    }
    if (TIMESTAMP_PATTERN.matcher(value).matches()) {
      // The fraction is filled out with zeros to 26 characters, so a fraction of "12    " becomes
      // "120000".
      return (value.trim() + "000000").substring(0, 26);
    } else if (DECIMAL_PATTERN.matcher(value.trim()).matches() && isPlatinum) {
      String trimdStr = value.trim();
      int trimdLen = trimdStr.length();
      int colLen = columnSize;
      String paddedStr = "0".repeat(colLen) + trimdStr;
      return ("+" + paddedStr.substring(trimdLen + 1));
    } else {
      // Left-justified and space-padded to the column width; a longer value is written at full
      // length, because format does not cut it.
      return String.format("%1$-" + columnSize + "s", value);
    }
  }

  /**
   * Reads every line, drops those starting with "*" or "--", keeps the first 71 characters of the
   * rest, and closes the stream when done.
   */
  private List<String> inputStreamToList(InputStream iStream) throws IOException {
    InputStreamReader iStreamReader = new InputStreamReader(iStream);
    BufferedReader bReader = new BufferedReader(iStreamReader);

    String line = null;
    List<String> sysinList = new ArrayList<String>();
    while ((line = bReader.readLine()) != null) {
      if (!line.startsWith("*") && !line.startsWith("--"))
        sysinList.add(line.substring(0, line.length() > 71 ? 71 : line.length()));
    }

    bReader.close();
    iStreamReader.close();
    iStream.close();
    return sysinList;
  }

  @Override
  public Context setup(Context passContext) {
    // With no context passed in, a new one is made for this program; otherwise the given one is
    // reset for it.
    _context = passContext;

    if (_context == null)
      _context = new Context(passContext, _programId, this);
    else
      _context.setupContext(passContext, _programId, this);

    return _context;
  }

  public boolean isDebugOn() {
    return debugOn;
  }

  public void setDebugOn(boolean debugOn) {
    this.debugOn = debugOn;
  }

  public transient Context _context;

  /**
   * Calls through the program interface do nothing and return null; the work is done only in main.
   */
  @Override
  public Object call(final Context context) throws Throwable {
    return null;
  }

  @Override
  public Object call(final Context context, final parameterList parameters) throws Throwable {
    return null;
  }

  @Override
  public void cancel() {
  }

  @Override
  public String redirectCall() {
    return null;
  }

  @Override
  public void perform(final int my_from, final int my_thru) throws Throwable {
  }

  @Override
  public void run(final int my_from, final int my_thru) throws Throwable {
  }

  @Override
  public void call() throws Throwable {
  }

  @Override
  public void call(final parameterList parameters) throws Throwable {
  }

  @Override
  public void run() {
  }

  @Override
  public Object callGiving() throws Throwable {
    return null;
  }

  @Override
  public Object callGiving(final parameterList parameters) throws Throwable {
    return null;
  }

  /**
   * Loads the driver class, connects, and registers the connection as "default" on the given
   * context. On failure the stack trace is printed and no connection is registered.
   */
  public void setSQLConnection(Context ctx, String user, String pass, String url, String driver) {
    try {
      Class.forName(driver);
      Connection con = DriverManager.getConnection(url, user, pass);
      ctx.setSqlConnection("default", con);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Big-endian, high byte first: -2 gives FF FE.
   */
  public static byte[] shortToBytes(short s) {
    byte[] byteSet = new byte[2];
    byteSet[0] = (byte)((s & 0xFF00) >> 8);
    byteSet[1] = (byte)(s & 0x00FF);
    return byteSet;
  }

  /**
   * Big-endian, most significant byte first: 258 gives 00 00 01 02.
   */
  public static byte[] intToBytes(int i) {
    byte[] byteSet = new byte[4];
    byteSet[0] = (byte)((i >> 24) & 0xFF);
    byteSet[1] = (byte)((i >> 16) & 0xFF);
    byteSet[2] = (byte)((i >> 8) & 0xFF);
    byteSet[3] = (byte)(i & 0x00FF);
    return byteSet;
  }

  /**
   * Big-endian over eight bytes, the same layout intToBytes uses for four.
   */
  public static byte[] longToBytes(long l) {
    byte[] byteSet = new byte[8];
    byteSet[0] = (byte)((l >> 56) & 0xFF);
    byteSet[1] = (byte)((l >> 48) & 0xFF);
    byteSet[2] = (byte)((l >> 40) & 0xFF);
    byteSet[3] = (byte)((l >> 32) & 0xFF);
    byteSet[4] = (byte)((l >> 24) & 0xFF);
    byteSet[5] = (byte)((l >> 16) & 0xFF);
    byteSet[6] = (byte)((l >> 8) & 0xFF);
    byteSet[7] = (byte)(l & 0x00FF);
    return byteSet;
  }
}
