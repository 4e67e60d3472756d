package com.welbenex.ecs.exec;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lookups scan sqlStatesMap in insertion order, so when two entries match, the one added first
 * wins.
 */
public abstract class SqlStatesAbstractMapper implements SqlStatesMapper {

  protected ArrayList<SqlStateMap> sqlStatesMap = new ArrayList<>();

  /**
   * Abstract mappers must implement this in order to populate sqlStatesMap.
   */
  @Override
  public abstract void initialize();

  /**
   * returns a Sqlstatemap with targetstate being sqlstate
   * 
   * @param sqlstate String
   * @return sqlstatemap
   */
  @Override
  public SqlStateMap getStateMap(String sqlstate) {
    for (SqlStateMap ssm : sqlStatesMap) {
      // Throws NullPointerException if an entry was built with a null target state, because equals
      // is called on the stored value.
      if (ssm.getTargetState().equals(sqlstate))
        return ssm;
    }
    return null;
  }

  /**
   * returns a Sqlstatemap with sourceerrorcode being errorCode
   * 
   * @param errorCode Integer
   * @return sqlstatemap
   */
  public SqlStateMap getStateMap(int errorCode) {
    for (SqlStateMap ssm : sqlStatesMap) {
      // Entries without a source error code are skipped before the stored code is unboxed.
      if (ssm.getSourcecode() != null && ssm.getSourcecode() == errorCode)
        return ssm;
    }
    return null;
  }

  /**
   * returns a sqlstatemap based on this sqlstate
   * 
   * @param sqlstate String
   * @return SqlStateMap
   */
  @Override
  public SqlStateMap getSqlStateMapFromSqlState(String sqlstate) {
    return getStateMap(sqlstate);
  }

  /**
   * return a transofrnmed oracle/db2 message from ECS message that has variables and oracle corresponding message from the sqlexception object and sqlstate
   * 
   * @param sqlstate String
   * @param e SQLException
   * @return messge String
   */
  @Override
  public String getMappedMessageFromState(String sqlstate, SQLException e) {
    // Matches on source state ignoring case, while getStateMap(String) matches target state
    // exactly.
    String givenMessage = e.getMessage().trim();
    for (SqlStateMap ssm : sqlStatesMap) {
      if (ssm.getSourceState().equalsIgnoreCase(sqlstate)) {
        // Works on a copy so the substituted text is never written back into the shared table
        // entry.
        SqlStateMap ssm2 = new SqlStateMap(ssm);
        if (ssm2 != null && givenMessage != null)
          transferMessageVariables(ssm2, givenMessage);
        return ssm2.getSourceMessage();
      }
    }
    return null;
  }

  /**
   * return a transofrnmed oracle/db2 message from ECS message that has variables and oracle corresponding message from the sqlexception object
   * 
   * @param e SQLException
   * @return SqlStateMap
   */
  @Override
  public SqlStateMap getMessage(SQLException e) {
    // Looks up by target state, so the exception's SQLState must equal an entry's target state,
    // not its source state.
    SqlStateMap ssm = getStateMap(e.getSQLState());
    if (ssm != null) {
      SqlStateMap ssm2 = new SqlStateMap(ssm);

      String givenMessage = e.getMessage().trim();
      if (ssm2 != null && givenMessage != null)
        return transferMessageVariables(ssm2, givenMessage);
    }
    return null;
  }
  /**
   * Swaps parentheses for control characters 27 and 28 so they can pass through a regex as literal
   * text; recoverParenthesis reverses the swap.
   */
  protected String hideParenthesis(String s) {
    s = s.replace('(', (char)27);
    return s.replace(')', (char)28);
  }

  protected String recoverParenthesis(String s) {
    s = s.replace( (char)27, '(');
    return s.replace( (char)28, ')');
  }

  protected String recoverDoubleQuote(String s) {
    return  s.replace( (char)30, '"');
  }

  protected String hideDoubleQuote(String s) {
    return  s.replace('"', (char)30);
  }

  /**
   * this method takes a ssm as sourcestat and substitutes the values from the errordb message into sourcemessage of the ssm and returns it. This method parses and
   * reads for ${d} in the first argument
   * 
   * @param statemap SqlstateMap
   * @param curDbMessage String
   */
  private SqlStateMap transferMessageVariables(SqlStateMap statemap, String curDbMessage) {
    String srcMsg = statemap.getSourceMessage().trim();
    // Fixed-size buffer filled with blanks; the substitution below builds its result in a
    // StringBuilder and does not write to it.
    final int ERRBUFFER_SIZE = 270;
    if (srcMsg == null || srcMsg.length() == 0 || curDbMessage.length() == 0)
      return statemap;

    // State map source message uses ${?} variables that match those in db msg.
    if (statemap.getSourceMessage().indexOf("${") < 0)
      return statemap;

    // Double quotes are hidden with character 30, so the pattern only matches text where quotes
    // were also hidden with hideDoubleQuote.
    String CHARS = hideDoubleQuote("[()a-zA-Z0-9_/:\\.\\-=\" ]*");

    // Build acceptable chars variable assignment
    String CHARSGROUP = "(" + CHARS + ")";
    Pattern subespec = Pattern.compile(CHARSGROUP + "\\$\\{(\\d)}" + CHARSGROUP);

    try {
      HashMap<Integer, MessageVariable> hmap = new HashMap<>();

      char[] outBuffer = new char[ERRBUFFER_SIZE];
      Arrays.fill(outBuffer, ' ');
      String stb = statemap.getTargetMessage();
      int strStrg = 0;
      int postAmbleStrt = 0;
      // 
      // First look for ${x} in the target message and store the pre and post in the MessageVariable value for ${x}
      // 
      MessageVariable mv = null;
      for (int i = 0; i < stb.length(); i++) {
        // Recognises only single-digit markers ${0} to ${9}, including a marker at the very end
        // of the target message.
        if (!(stb.charAt(i) == '$' && (i + 3 < stb.length()) && stb.charAt(i + 1) == '{' && stb.charAt(i + 3) == '}' && (stb.charAt(i + 2) >= '0' && stb.charAt(i + 2) <= '9')))
          continue;
        if (mv != null) {
          // The text between two markers is both the previous variable's postamble and the next
          // variable's preamble.
          mv.postAmble = stb.substring(postAmbleStrt, i);
          strStrg = i;
        }
        mv = new MessageVariable();
        mv.preAmble = stb.substring(strStrg, i);
        mv.variable = stb.substring(i + 2, i + 3);
        int varNumber = Integer.parseInt(stb.substring(i + 2, i + 3));
        i = i + 3;
        postAmbleStrt = i + 1;
        // If a marker number repeats, the first one's surrounding text is kept and later ones are
        // only logged.
        if (!hmap.containsKey(Integer.valueOf(varNumber)))
          hmap.put(Integer.valueOf(varNumber), mv);
        else
          SqlContext.log("Duplicate error message substutition value, first occurance value will be used");
      }
      if (mv != null)
        mv.postAmble = stb.substring(postAmbleStrt);
      if (hmap.size() <= 0) // return unchanged msg
        return statemap;

      int idxStart = 0;
      int idx2 = 0;
      int idxEnd = 0; // end index of the current variable ,  or beginning of the postamble
      // strip line feeds
      String msg = curDbMessage.replaceAll("(\\r|\\n)", "");
      // Collapses each pair of spaces into one, so "a    b" becomes "a  b"; longer runs are
      // shortened but not reduced to a single space.
      msg = msg.replaceAll("  ", " ");

      // Set MessageVariable.variable values based on preAmble & postAmble Values
      Iterator<?> iter = hmap.keySet().iterator();
      // Runs through the variables in HashMap key order; for single-digit Integer keys this is
      // ascending number order, so the target text must list its markers in that order.
      while (iter.hasNext()) {
        int sub = ( (Integer)iter.next()).intValue();
        mv = hmap.get(Integer.valueOf(sub));
        // Always true; an empty preamble keeps idx2 at 0, so the variable is taken from the start
        // of the remaining message.
        if (mv.preAmble.length() >= 0) {
          // substitution variable
          if (mv.preAmble.length() > 0)
            idx2 = msg.indexOf(mv.preAmble);
          if (idx2 >= idxStart) {
            if (mv.postAmble.length() == 0) {
              idxEnd = msg.length() - 1;
              mv.variable = msg.substring(idx2 + mv.preAmble.length());
            } else {
              // If the postamble is not found, or does not come after the preamble, the variable
              // keeps its earlier value, which may be the marker digit.
              idxEnd = msg.indexOf(mv.postAmble);
              if (idxEnd > idx2)
                mv.variable = msg.substring(idx2 + mv.preAmble.length(), idxEnd);
            }
          }
        }
        // jump to next variable and reset markers
        msg = msg.substring(idx2 + mv.preAmble.length() + mv.variable.length() + mv.postAmble.length());
        idxStart = idxEnd = idx2 = 0;
      }
      
      //
      // Now replace  ${?} values in the source message
      //
      Pattern allrep = Pattern.compile("(\\$\\{(\\d)})");
      String strtSrcMsg = statemap.getSourceMessage();
      Matcher m = allrep.matcher(strtSrcMsg);
      StringBuilder sb = new StringBuilder();
      int start = 0;
      // Each occurance of ${?} replaced with data from hmap
      while (m.find()) {
        // Always true for this pattern, which has two groups.
        if (m.groupCount() == 2) {
          // primary group with ${?} marker
          sb.append(strtSrcMsg.substring(start, m.start()));
          start = m.end();  // skip past ${?} marker 
          int varNumber = Integer.parseInt(m.group(2));
          // A marker in the source message with no matching marker in the target message makes get
          // return null, and the NullPointerException is logged by the catch below.
          sb.append(hmap.get(Integer.valueOf(varNumber)).variable);  // get the value for key 
        }
      }
      sb.append(strtSrcMsg.substring(start));
      // Set sourceMessage
      statemap.setSourceMessage(sb.toString());
        
    }
    catch (Exception e) {
      // Any parse or index failure is only logged, and the entry is returned as it was at that
      // point.
      SqlContext.log(e);
    }
    return statemap;
  }

  /**
   * this method takes a error code from db and returns a sqlstatemap based on that error code. If the error code is found in sqlStatesMap then directly
   * that can be returned, else method getstatesFromOriginalerrorcode is called with the errorcode to get an ssm
   */
  @Override
  public SqlStateMap getStateFromErrorCode(int errorcode) {
    for (SqlStateMap stm : sqlStatesMap) {
      // Entries without a source error code are skipped here, as in getStateMap(int).
      if (stm.getSourcecode() != null && stm.getSourcecode().equals(Integer.valueOf(errorcode)))
        return stm;
    }
    // Error codes not in the table fall back to the built-in code-to-state list.
    return getStatesFromOriginalErrorCode(errorcode);
  }

  public SqlStateMap getStatesFromOriginalErrorCode(int errorcode) {
    SqlStateMap stm = new SqlStateMap();
    // Exact codes are handled first, so they take precedence over any range below that contains
    // them.
    switch (errorcode) {
    case 0:
      return stm.setTargetState("00000");
    case 1:
      return stm.setTargetState("23000");
    case 22:
      return stm.setTargetState("42000");
    case 251:
      return stm.setTargetState("42000");
    case 911:
      return stm.setTargetState("22019");
    case 1001:
      return stm.setTargetState("24000");
    case 1002:
      return stm.setTargetState("24000");
    case 1003:
      return stm.setTargetState("24000");
    case 1024:
      return stm.setTargetState("22023");
    case 1031:
      return stm.setTargetState("42000");
    case 1095:
      return stm.setTargetState("02000");
    case 1401:
      return stm.setTargetState("22001");
    case 1402:
      return stm.setTargetState("44000");
    case 1403:
      return stm.setTargetState("02000");
    case 1405:
      return stm.setTargetState("22002");
    case 1406:
      return stm.setTargetState("22001");
    case 1410:
      return stm.setTargetState("24000");
    case 1411:
      return stm.setTargetState("22022");
    case 1424:
      return stm.setTargetState("22025");
    case 1425:
      return stm.setTargetState("22019");
    case 1426:
      return stm.setTargetState("22003");
    case 1427:
      return stm.setTargetState("21000");
    case 1438:
      return stm.setTargetState("22003");
    case 1455:
      return stm.setTargetState("22003");
    case 1457:
      return stm.setTargetState("22003");
    case 1476:
      return stm.setTargetState("22012");
    case 1479:
      return stm.setTargetState("22024");
    case 1480:
      return stm.setTargetState("22024");
    case 1488:
      return stm.setTargetState("22023");
    case 1490:
      return stm.setTargetState("42000");
    case 1491:
      return stm.setTargetState("42000");
    case 1492:
      return stm.setTargetState("42000");
    case 1493:
      return stm.setTargetState("42000");
    case 2091:
      return stm.setTargetState("40000");
    case 2092:
      return stm.setTargetState("40000");
    case 2100:
      return stm.setTargetState("82100");
    case 2101:
      return stm.setTargetState("82101");
    case 2102:
      return stm.setTargetState("82102");
    case 2103:
      return stm.setTargetState("82103");
    case 2104:
      return stm.setTargetState("82104");
    case 2105:
      return stm.setTargetState("82105");
    case 2106:
      return stm.setTargetState("82106");
    case 2107:
      return stm.setTargetState("82107");
    case 2108:
      return stm.setTargetState("82108");
    case 2109:
      return stm.setTargetState("82109");
    case 2110:
      return stm.setTargetState("82110");
    case 2111:
      return stm.setTargetState("82111");
    case 2112:
      return stm.setTargetState("21000");
    case 2113:
      return stm.setTargetState("82112");
    case 2114:
      return stm.setTargetState("24000");
    case 2115:
      return stm.setTargetState("82113");
    case 2116:
      return stm.setTargetState("82114");
    case 2117:
      return stm.setTargetState("24000");
    case 2118:
      return stm.setTargetState("24000");
    case 2119:
      return stm.setTargetState("82115");
    case 2120:
      return stm.setTargetState("82116");
    case 2121:
      return stm.setTargetState("08003");
    case 2122:
      return stm.setTargetState("24000");
    case 2123:
      return stm.setTargetState("82118");
    case 2124:
      return stm.setTargetState("22002");
    case 2125:
      return stm.setTargetState("82119");
    case 2126:
      return stm.setTargetState("07008");
    case 2127:
      return stm.setTargetState("81120");
    case 2129:
      return stm.setTargetState("82121");
    case 2130:
      return stm.setTargetState("82122");
    }
    // Ranges are checked in this order and the first match wins. Codes outside every range return
    // null.
    if (errorcode >= 3000 && errorcode <= 3099)
      return stm.setTargetState("0A000");
    if (errorcode >= 1800 && errorcode <= 1899)
      return stm.setTargetState("22008");
    if (errorcode >= 4000 && errorcode <= 4019)
      return stm.setTargetState("22023");
    if (errorcode >= 2290 && errorcode <= 2299)
      return stm.setTargetState("23000");
    if (errorcode >= 900 && errorcode <= 999)
      return stm.setTargetState("42000");
    if (errorcode >= 1700 && errorcode <= 1799)
      return stm.setTargetState("42000");
    if (errorcode >= 1900 && errorcode <= 2099)
      return stm.setTargetState("42000");
    if (errorcode >= 2140 && errorcode <= 2289)
      return stm.setTargetState("42000");
    if (errorcode >= 2420 && errorcode <= 2424)
      return stm.setTargetState("42000");
    if (errorcode >= 2450 && errorcode <= 2499)
      return stm.setTargetState("42000");
    if (errorcode >= 3276 && errorcode <= 3299)
      return stm.setTargetState("42000");
    if (errorcode >= 4040 && errorcode <= 4059)
      return stm.setTargetState("42000");
    if (errorcode >= 4070 && errorcode <= 4099)
      return stm.setTargetState("42000");
    if (errorcode >= 370 && errorcode <= 429)
      return stm.setTargetState("60000");
    if (errorcode >= 600 && errorcode <= 899)
      return stm.setTargetState("60000");
    if (errorcode >= 6430 && errorcode <= 6449)
      return stm.setTargetState("60000");
    if (errorcode >= 7200 && errorcode <= 7999)
      return stm.setTargetState("60000");
    if (errorcode >= 9700 && errorcode <= 9999)
      return stm.setTargetState("60000");
    if (errorcode >= 18 && errorcode <= 35)
      return stm.setTargetState("61000");
    if (errorcode >= 50 && errorcode <= 68)
      return stm.setTargetState("61000");
    if (errorcode >= 2376 && errorcode <= 2399)
      return stm.setTargetState("61000");
    if (errorcode >= 4020 && errorcode <= 4039)
      return stm.setTargetState("61000");
    if (errorcode >= 100 && errorcode <= 120)
      return stm.setTargetState("62000");
    if (errorcode >= 440 && errorcode <= 569)
      return stm.setTargetState("62000");
    if (errorcode >= 150 && errorcode <= 159)
      return stm.setTargetState("63000");
    if (errorcode == 2128)
      return stm.setTargetState("63000");
    if (errorcode >= 2700 && errorcode <= 2899)
      return stm.setTargetState("63000");
    if (errorcode >= 3100 && errorcode <= 3199)
      return stm.setTargetState("63000");
    if (errorcode >= 6200 && errorcode <= 6249)
      return stm.setTargetState("63000");
    if (errorcode >= 200 && errorcode <= 369)
      return stm.setTargetState("64000");
    if (errorcode >= 1100 && errorcode <= 1250)
      return stm.setTargetState("64000");
    if (errorcode >= 6500 && errorcode <= 6599)
      return stm.setTargetState("65000");
    if (errorcode >= 6000 && errorcode <= 6149)
      return stm.setTargetState("66000");
    if (errorcode >= 6250 && errorcode <= 6429)
      return stm.setTargetState("66000");
    if (errorcode >= 6600 && errorcode <= 6999)
      return stm.setTargetState("66000");
    if (errorcode >= 12100 && errorcode <= 12299)
      return stm.setTargetState("66000");
    if (errorcode >= 12500 && errorcode <= 12599)
      return stm.setTargetState("66000");
    if (errorcode >= 430 && errorcode <= 439)
      return stm.setTargetState("67000");
    if (errorcode >= 570 && errorcode <= 599)
      return stm.setTargetState("69000");
    if (errorcode >= 7000 && errorcode <= 7199)
      return stm.setTargetState("69000");
    if (errorcode >= 1000 && errorcode <= 1099)
      return stm.setTargetState("72000");
    if (errorcode >= 1400 && errorcode <= 1489)
      return stm.setTargetState("72000");
    if (errorcode >= 1495 && errorcode <= 1499)
      return stm.setTargetState("72000");
    if (errorcode >= 1500 && errorcode <= 1699)
      return stm.setTargetState("72000");
    if (errorcode >= 2400 && errorcode <= 2419)
      return stm.setTargetState("72000");
    if (errorcode >= 2425 && errorcode <= 2449)
      return stm.setTargetState("72000");
    if (errorcode >= 4060 && errorcode <= 4069)
      return stm.setTargetState("72000");
    if (errorcode >= 8000 && errorcode <= 8190)
      return stm.setTargetState("72000");
    if (errorcode >= 12000 && errorcode <= 12019)
      return stm.setTargetState("72000");
    if (errorcode >= 12300 && errorcode <= 12499)
      return stm.setTargetState("72000");
    if (errorcode >= 12700 && errorcode <= 21999)
      return stm.setTargetState("72000");
    if (errorcode >= 10000 && errorcode <= 10999)
      return stm.setTargetState("90000");
    return null;
  }

  protected class MessageVariable {
    private String preAmble = "";
    private String variable = "";
    private String postAmble = "";
  }
}
