package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Utilities;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Predicate;

public class VDB
{
  public static String PGM = "VDB";
  private HashMap<String, PreparedStatement> keyToPreparedStatementMap = new HashMap<String, PreparedStatement>();
  private int FetchSize = -1;
  
  private Vector<SqlColumn> columns = null;
  private String sqlTableName = null;
  private boolean readable = false;
  private boolean writeable = false;
  public Connection conn = null;

  private int currentKeyNumber = -1;
  public String[] keyNameArray = new String[256];
  public boolean[] isKeyDuplicates = new boolean[256];
  private String lastSqlStatement = null;
  public static boolean LOGVDB;
  
  private static boolean DISABLE_SQLCURSORS;
  
  private static Class<?> dfsrrc00Class = null;
  private static Method dfsrrc00GetInstanceMapMethod = null;
  private HashMap<String, Object> imsObjTbl = null;
  public boolean execCICSReadUpdate = false;
  private boolean isUsingAlternateKey = false;

  public String primaryKeyColumn = null;
  private String comparator = null;
  private String operator = null;

  public DBMS dbms = DBMS.UNKNOWN;
  public int driverMajorVersion;
  public int paginationOffset = 0;
  public int paginationLimit = 0;
  public int readMode = 0;
  String conditionForCount = "";
  public FILETYPE fileType = FILETYPE.UNKNOWN;
  private boolean isDisableCursorCompatible;
  private Boolean ALLOW_CURSOR_OVERRIDE;
  /**
   * Builds the SQL for one command and stores the prepared statement under prepStmtKey, where
   * procurePreparedStatement reads it back.
   */
  private void makePreparedStatement(String keyName, String command, int mode, String prepStmtKey)
  {
    String func = ".makePreparedStatement(): ";
    String cmd = command.toUpperCase();
    makeComparator(mode);

    PreparedStatement pstmt = null;
    String query = null;
    String rowLock = "";
    String noLock = "";
    
    if (ALLOW_CURSOR_OVERRIDE)
    {
      if (enableThisCursor())
      {
        isDisableCursorCompatible = false;
      }
      else
      {
        isDisableCursorCompatible = true;
      }
    }
    else
    {
      isDisableCursorCompatible = true;
    }

    // Cursors count as disabled only when this file is cursor-compatible for disabling and the
    // global DISABLE_SQLCURSORS flag is set.
    boolean isDisableCursorsLocal = (isDisableCursorCompatible && DISABLE_SQLCURSORS);
    if (dbms == DBMS.SQLSERVER) 
    {
      if (!isDisableCursorsLocal) //if cursors are NOT disabled...
      {
          rowLock = " with (rowlock) ";
      }
      
      // For a CICS read-for-update, the update lock replaces the row lock hint unless
      // DB-CICS-UPDATE-READ-LOCK is "false".
      if (execCICSReadUpdate && overrideCICSReadUpdateLock())
        rowLock = " WITH (updlock) ";
      
      // The read-update request is one-shot. It is cleared whenever any SQL Server statement is
      // built, whether or not the update lock was applied.
      execCICSReadUpdate = false;
    }

    String imsExtendedSql = null;
    if (isEXTENDEDSSA())
    {
      imsExtendedSql = generateExtendedSSA();
    }
    if (imsExtendedSql != null)
    {
      if (LOGVDB)
      {
        System.out.println(PGM+func+": "+"imsExtendedSql="+imsExtendedSql);
      }
    }

    if ("READNEXT".equals(cmd) || "READ".equals(cmd) || "START".equals(cmd))
    {
        
        String where  = makeSqlWhere(keyName);
        String anAdditionalKey = null;

        // keyNameArray[0] holds the primary key, and currentKeyNumber must index below 256.
        if (fileType == FILETYPE.INDEXED && currentKeyNumber != 0 && isKeyDuplicates[currentKeyNumber]) { // alternate key with duplicates
            anAdditionalKey = keyNameArray[0];  // also order by the primary key so duplicates keep a stable order
        }
        
        // LT and LE reads (modes -2 and -1) run descending so the nearest lower key comes first.
        String orderBy = makeSqlOrderBy( keyName, anAdditionalKey, (mode == -1 || mode == -2) );
    
        StringBuffer selectColList = new StringBuffer();
        
        for(int i = 0; i < columns.size(); i++)
        {
              if(i > 0)
                  selectColList.append(",");
              selectColList.append(columns.get(i).getName());
        }
    
        query = "select " + selectColList.toString() + " from " + sqlTableName + rowLock;
        
        // COUNT reuses this where clause, so a COUNT reflects the last READ, READNEXT or START
        // built on this object. Before any such build it is empty and the count covers the whole
        // table.
        conditionForCount = " where " + where;                                    // Save for count (*) and re-use
        query += conditionForCount;
        query += " order by " + orderBy;

        if( imsExtendedSql != null )
        {
          // The extended SSA fragment is applied to the complete keyed and ordered query, wrapped
          // as a subquery named ims.
          String extendedQuery = "select ims.* from ( " + query + " ) as ims " + imsExtendedSql;
          query = extendedQuery;
        }
        if( dbms == DBMS.SQLSERVER && isDisableCursorsLocal ) 
        {
          if (FetchSize > 0) // limit the rows with select top n
          {
            query = query.replaceFirst("select \\*", "select top "+FetchSize+" *");
            // The added primary key bound brings one more ? placeholder after the key placeholder,
            // which the caller must bind. isUsingAlternateKey records that this happened.
            if (!keyName.equals(primaryKeyColumn))// secondary key: also bound by the primary key
            {
              int orderPos = query.indexOf("order by");
              // orderPos-1 drops the space before "order by", and the inserted text supplies its
              // own spacing. Only the first "order by" in the query is used.
              query = query.substring(0, orderPos-1) + 
                      " and " + primaryKeyColumn + " >= ? " +
                      query.substring(orderPos);
              isUsingAlternateKey = true;
            }
          }
        }    
        else
        {
          // Pagination values are reset on every build so a previous statement's limit does not
          // carry over.
          paginationOffset = 0;
          paginationLimit  = 0;
          // A limit is appended only for a positive fetch size other than 1000, and only on a DBMS
          // that supports pagination.
          if (FetchSize != 1000 && FetchSize > 0 && dbms.supportsPagination())
          {
            query += dbms.getPaginationClause();
            paginationLimit = FetchSize;
          }

        }
    } // *** READNEXT / READ / START ***
    else if ("WRITE".equals(cmd))
    {
      query = "insert into " + sqlTableName + "(";
      // Sequential files insert only the first column, matching the single placeholder from
      // makeSqlInsertPlaceHolders.
      if (fileType == FILETYPE.SEQUENTIAL)
        query += columns.get(0).getName();
      else
      {
        boolean first = true;
        for(SqlColumn aColumn: columns) {
          if (first) {
            first = false;
          } else {
            query += ",";
          }
          query += aColumn.getName();
        }
      }
      query += ") values (" + makeSqlInsertPlaceHolders() + ")";
    } // *** WRITE ***
    else if ("DELETE".equals(cmd))
    {
      // DELETE and REWRITE always match on the primary key, whatever key the preceding read used.
      query = "delete from " + sqlTableName + rowLock + " where " + makeSqlWhere(keyNameArray[0]);
    } // *** DELETE ***
    else if ("DELETE GENERIC".equals(cmd))
    {
      query = "delete from " + sqlTableName + " where " + makeSqlWhereDelete(keyName);
    } // *** DELETE GENERIC ***
    else if ("REWRITE".equals(cmd))
    {
      query = "update " + sqlTableName + rowLock + " set " + makeSqlSet() + " where " + makeSqlWhere(keyNameArray[0]);
    } // *** REWRITE ***
    else if ("COUNT".equals(cmd))
    {
      query = "select COUNT(*) from "+sqlTableName + conditionForCount;
    } // *** COUNT ***
    else if (cmd != null)
    {
      Logit("Internal Error:  command unknown: "+cmd, "makePreparedStatement");
    } // *** INVALID COMMAND ***
    else
    {
      Logit("Internal Error:  command not specified", "makePreparedStatement");
    } // *** MISSING COMMAND
    if (LogSetup.IS_LOGGING)
    {
      LogSetup.LOGGER.fine(PGM+func+": "+"query="+query);
    }
    else if (LOGVDB)
    {
      System.out.println(PGM+func+": "+"query="+query);
    }
    try
    {
      if (dbms == DBMS.SQLSERVER)
      {
        if (isDisableCursorsLocal) 
        {
          pstmt = createTrackedPreparedStatement(query);
        }
        else  
        {
          // START and read-only files get insensitive read-only cursors. Writeable files get
          // sensitive updatable ones so rows can be changed through the result set.
          if ( "START".equals(cmd) || !writeable )
          { 
            pstmt = createTrackedPreparedStatement(query, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
          }
          else 
          {
            pstmt = createTrackedPreparedStatement(query, 
                    ResultSet.TYPE_SCROLL_SENSITIVE, 
                    ResultSet.CONCUR_UPDATABLE);
          }
        }
      }
      else {
        if ( writeable ) { 
          // SPLICE always gets the driver's default statement type, whether or not the file is
          // writeable.
          if (dbms == DBMS.SPLICE) {
            pstmt = createTrackedPreparedStatement(query);
          } else {
            pstmt = createTrackedPreparedStatement(query, 
                                      ResultSet.TYPE_SCROLL_SENSITIVE,
                                      ResultSet.CONCUR_UPDATABLE);
          }
        } else {
          if (dbms == DBMS.SPLICE) {
            pstmt = createTrackedPreparedStatement(query);
          } else {
            pstmt = createTrackedPreparedStatement(query, 
                                      ResultSet.TYPE_SCROLL_INSENSITIVE,
                                      ResultSet.CONCUR_READ_ONLY);
          }
        }
      }
      // Set only after the statement was prepared without error.
      lastSqlStatement = query;
    } // try
    catch (SQLException e)
    {
      closeResultSet();
      LogAndThrowException(PGM+func+": "+"SQLException: "+e.getMessage(), true);
    }
    keyToPreparedStatementMap.put(prepStmtKey, pstmt);

    return;
  }
  
  /**
   * Defaults to true when the parameter is unset; any value other than "false", in any case, also
   * enables the lock.
   */
  private boolean overrideCICSReadUpdateLock()
  {
    String cicsUpdateReadLockSetting = RuntimeEnvironment.getGlobalParameter("DB-CICS-UPDATE-READ-LOCK");
    if (cicsUpdateReadLockSetting != null)
    {
      return !cicsUpdateReadLockSetting.equalsIgnoreCase("false");
    }
    
    return true;
  }
  
  /**
   * Returns the next extended SSA fragment queued for the current thread, or null when none is
   * queued or the lookup fails.
   */
  private String generateExtendedSSA()
  {
    String sqlString = null;
    Object obj = null;
    // The reflected class and method are kept in static fields after the first successful lookup,
    // and a failed lookup is retried on the next call.
    if (dfsrrc00Class != null && dfsrrc00GetInstanceMapMethod != null)
    {
      Class<?> klazz = dfsrrc00Class;
      Method method = dfsrrc00GetInstanceMapMethod;
      try
      {
        obj = method.invoke(null);
      } catch (SecurityException | IllegalAccessException | InvocationTargetException |IllegalArgumentException e)
      {
        e.printStackTrace(System.err);
      }
    }
    else
    { 
      try
      {
        Class<?> klazz = Class.forName("com.welbenex.eims.util.DFSRRC00");
        Method method = klazz.getDeclaredMethod("getInstanceMap");
        obj = method.invoke(null);
        dfsrrc00Class = klazz;
        dfsrrc00GetInstanceMapMethod = method;
      } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e)
      {
        e.printStackTrace(System.err);
      }
    }
    
    Object lstObj = null;
    Object valObj = null;
    Object dbdObj = null;
    Object ssaObj = null;
    if (obj != null)
    {
      if (obj instanceof HashMap)
      {
        imsObjTbl = (HashMap) obj;
      }
      
      // Entries are keyed per thread, e.g. "LST_42" for thread id 42.
      String tid = String.valueOf(Thread.currentThread().getId());
      lstObj=imsObjTbl.get("LST_"+tid);
      valObj=imsObjTbl.get("VAL_"+tid);
      dbdObj=imsObjTbl.get("DBD_"+tid);
      ssaObj=imsObjTbl.get("SSA_"+tid);
      
    }
    List<String> fieldQueryList = null;
    if (lstObj instanceof List)
    {
      fieldQueryList = (List) lstObj;
      // Each call consumes the first fragment from the shared list.
      if (!fieldQueryList.isEmpty())
        sqlString = fieldQueryList.remove(0);
    }
    
    return sqlString;
  }
  /**
   * Builds the same SQL text as makePreparedStatement but with no lock hints, cursor types,
   * pagination or extended SSA. Only mode -1 orders descending, and DELETE and REWRITE match on
   * the given key.
   */
  public String makeStatement(String keyName, String command, int mode)
  {
    String func = ".makeStatement(): ";
    String cmd = command.toUpperCase();
    makeComparator(mode);

    String query = null;
    if ("READNEXT".equals(cmd) || "READ".equals(cmd) || "START".equals(cmd))
    {
      String where  = makeSqlWhere(keyName);
      String anAdditionalKey = null;
      
      if (fileType == FILETYPE.INDEXED && currentKeyNumber != 0 && isKeyDuplicates[currentKeyNumber])  { 
        anAdditionalKey = keyNameArray[0];
      }
      String orderBy = makeSqlOrderBy( keyName, anAdditionalKey, mode == -1 );           
      StringBuffer colListBuf = new StringBuffer();
      for(int i = 0; i < columns.size(); i++)
      {
        if(i > 0)
          colListBuf.append(",");
        colListBuf.append(columns.get(i).getName());
      }
      query = "select " + colListBuf.toString() + " from " + sqlTableName + " where " + where + " order by " + orderBy;
    } // *** READNEXT // READ  ***
    else if ("WRITE".equals(cmd))
    {
      query = "insert into " + sqlTableName + "(";
      boolean first = true;
      for(SqlColumn aColumn: columns) {
        if (first) {
          first = false;
        } else {
          query += ",";
        }
        query += aColumn.getName();
      }
      query += ") values (" + makeSqlInsertPlaceHolders() + ")";
    } // *** WRITE ***
    else if ("DELETE".equals(cmd))
    {
      query = "delete from " + sqlTableName + " where " + makeSqlWhere(keyName);
    } // *** DELETE ***
    else if ("DELETE GENERIC".equals(cmd))
    {
      query = "delete from " + sqlTableName + " where " + makeSqlWhereDelete(keyName);
    } // *** DELETE GENERIC ***
    else if ("REWRITE".equals(cmd))
    {
      query = "update " + sqlTableName + " set " + makeSqlSet() + " where " + makeSqlWhere(keyName);
    } // *** REWRITE ***
    else if (cmd != null)
    {
      Logit("Internal Error:  command unknown: "+cmd, "makeStatement");
    } // *** INVALID COMMAND ***
    else
    {
      Logit("Internal Error:  command not specified", "makeStatement");
    } // *** MISSING COMMAND
    if (LOGVDB)
    {
      System.out.println(PGM+func+": "+"query="+query);
    }
    return(query);
  }
  /**
   * Returns the cached statement for the same command, key, comparator, open mode and read mode,
   * otherwise builds it and caches it.
   */
  public PreparedStatement procurePreparedStatement(String keyName, String command, int mode)
  {
    String func = ".procurePreparedStatement(): ";
    String cmd = command.toUpperCase();
    makeComparator(mode);

    StringBuffer sbuf = new StringBuffer();
    sbuf.append(cmd).append(' ').append(keyName).append(' ').append(operator);
    if (readable && writeable)
    {
      sbuf.append("IO");
    }
    else if (readable)
    {
      sbuf.append("I");
    }
    else if (writeable)
    {
      sbuf.append("O");
    }
    sbuf.append(String.valueOf(readMode));
    String prepStmtKey = sbuf.toString();
    if (LogSetup.IS_LOGGING)
    {
      LogSetup.LOGGER.finer(PGM+func+": "+"key to prepared statement Map is "+prepStmtKey+". mode="+mode+".");
    }
    else if (LOGVDB)
    {
      System.out.println(PGM+func+": "+"key to prepared statement Map is "+prepStmtKey+". mode="+mode+".");
    }
    PreparedStatement pstmt = null;
    // Extended SSA SQL changes from call to call, so those statements are always rebuilt rather
    // than looked up. The rebuilt one still replaces the map entry.
    if (!isEXTENDEDSSA()) //don't try to decipher IMS prep stmt. Always make a new one. 
        pstmt = getPreparedStatement(prepStmtKey);
    if (pstmt != null)
    {
      return pstmt;
    }
    else
    {
      makePreparedStatement(keyName, command, mode, prepStmtKey);
      pstmt = getPreparedStatement(prepStmtKey);
      if (pstmt == null)
      {
        Logit("Internal Error: PreparedStatement object should have been found!", func);
      }
      return pstmt;
    }
  } // END of procurePreparedStatement()
  /**
   * Orders by the search key, with primaryKeyName as a tiebreaker when given; desc applies to both
   * columns.
   */
  private String makeSqlOrderBy( String searchKeyName, String primaryKeyName, boolean desc )
  {
      String orderBy = searchKeyName;
  
      if (isMSSQLEBCDIC())
        orderBy = "cast(" + searchKeyName + " AS VARCHAR(MAX))";

      // An existing ci_ column replaces the key, and any cast, in the ordering.
      if(isEbcdicBinaryColumn() || doesEbcdicColumnExist(searchKeyName)) {
        if (doesEbcdicColumnExist(searchKeyName))
        {
            Logit(PGM + ":.makeSqlWhere " , getEbcdicColumnEquivalent(searchKeyName) + " ebcdic column is going to be used.");
            orderBy = getEbcdicColumnEquivalent(searchKeyName);
        }
        else
        {
            Logit(PGM + ":.makeSqlWhere " , "Flag useEbcdicBinaryColumn is on, but there is no ebcdic column created!");
        }
      }
      
      if (desc)
          orderBy += " desc";
      
      if (isMSSQLEBCDIC()) 
          orderBy = orderBy + " COLLATE " + getMSSQLCodepageCollation();            
  
      if (primaryKeyName != null){
         if (doesEbcdicColumnExist(primaryKeyName)) {
           orderBy += "," +  getEbcdicColumnEquivalent(primaryKeyName);
         } else {
           orderBy += "," +  primaryKeyName;
         }
        
         if(desc)
           orderBy += " desc";
      }
      return( orderBy );
  }
  private String makeSqlSet()
  {
    StringBuffer sbuf = new StringBuffer();
    if(fileType != FILETYPE.INDEXED)
    {
      return columns.get(0).getName();
    }
    int numOfColumns = 0;
    for(int i = 0; i < columns.size(); i++)
    {
      SqlColumn col = columns.get(i);
      if(++numOfColumns > 1)
        sbuf.append(",");
      sbuf.append(col.getName()).append(" = ?");
    } // for
    String str = sbuf.toString();
    return(str);
  } // private String makeSqlSet() 
  /**
   * Unlike makeSqlWhere, this never substitutes a ci_ column for the key.
   */
  private String makeSqlWhereDelete(String keyName)
  {
    if (isMSSQLEBCDIC())
    {
      String complexWhere = "cast(" + keyName + " AS VARCHAR(MAX)) COLLATE" + getMSSQLCodepageCollation()
          + comparator + " ?";
      return(complexWhere);
    }
    return(keyName + " " + comparator + " ?");
  }
  private String makeSqlWhere(String keyName)
  {
    if (isMSSQLEBCDIC())
    {
      String complexWhere = "cast(" + keyName + " AS VARCHAR(MAX)) COLLATE" + getMSSQLCodepageCollation()
          + comparator + " ?";
      return (complexWhere);
    }
    if(isEbcdicBinaryColumn() || doesEbcdicColumnExist(keyName)) {
        if (doesEbcdicColumnExist(keyName))
        {
            Logit(PGM + ":.makeSqlWhere " , keyName + " ebcdic column is going to be used.");
            return (getEbcdicColumnEquivalent(keyName) + " " + comparator + " ?");
        }
        else
        {
            Logit(PGM + ":.makeSqlWhere " , "Flag useEbcdicBinaryColumn is on, but there is no ebcdic column created!");
        }
    }
    return(keyName + " " + comparator + " ?");
  }
  /**
   * True when some column starts with "ci_" and ends with "ci_" plus keyName, or with keyName
   * itself when it already has the prefix, ignoring case. For example, CUSTNO matches CI_CUSTNO.
   */
  private boolean doesEbcdicColumnExist (String keyName) {
    if (columns != null) {
      if (keyName.toLowerCase().startsWith("ci_")) {
        Predicate<SqlColumn> p1 = s -> s.getName().toLowerCase().startsWith("ci_") && s.getName().toLowerCase().endsWith(keyName.toLowerCase());
        return (columns.stream().anyMatch(p1));
      } else {
        String keyNameWithPrefix = "ci_" + keyName;
        Predicate<SqlColumn> p1 = s -> s.getName().toLowerCase().startsWith("ci_") && s.getName().toLowerCase().endsWith(keyNameWithPrefix.toLowerCase());
        return (columns.stream().anyMatch(p1));
      } 
    } else {
      // With no column list loaded, the columns are read from the database on every call.
      Vector<SqlColumn> tempColumns = SqlColumn.getColumns(sqlTableName, conn, dbms, driverMajorVersion, !Utilities.isCurrentEnviromentCICS());
      if (keyName.toLowerCase().startsWith("ci_")) {
        Predicate<SqlColumn> p1 = s -> s.getName().toLowerCase().startsWith("ci_") && s.getName().toLowerCase().endsWith(keyName.toLowerCase());
        return (tempColumns.stream().anyMatch(p1));
      } else {
        String keyNameWithPrefix = "ci_" + keyName;
        Predicate<SqlColumn> p1 = s -> s.getName().toLowerCase().startsWith("ci_") && s.getName().toLowerCase().endsWith(keyNameWithPrefix.toLowerCase());
        return (tempColumns.stream().anyMatch(p1));
      }
    }
  }
  /**
   * Returns the first loaded column that starts with "ci_" and ends with keyName, ignoring case,
   * or keyName itself when none matches.
   */
  private String getEbcdicColumnEquivalent (String keyName) {
    Predicate<SqlColumn> p1 = s -> s.getName().toLowerCase().startsWith("ci_") && s.getName().toLowerCase().endsWith(keyName.toLowerCase());
    Optional<SqlColumn> isColumnFound =  columns.stream().filter(p1). findFirst();
    if (isColumnFound.isPresent()) {
      return isColumnFound.get().getName();
    } else {
      return keyName;
    }
  }
  private String makeSqlInsertPlaceHolders() // placeholders for the insert statement of WRITE
  {
    StringBuffer sbuf = new StringBuffer();
    if(fileType == FILETYPE.SEQUENTIAL)
    {
      sbuf.append('?');
    } // for sequential file
    else {
      for(int i = 0; i < columns.size(); i++)
      {
            if(i > 0)
                sbuf.append(',');
            sbuf.append('?');
        } // for each column
    }
    String str = sbuf.toString();
    return(str);
  } // makeSqlInsertPlaceHolders()

  /**
   * Maps a mode to an SQL comparator and an operator code, and the code becomes part of the
   * statement cache key. The modes are 0 "=", 1 ">=", 2 ">", -1 "<=", -2 "<" and 3 "like".
   */
  private void makeComparator(int mode)
  {
    String func = ".makeComparator(): ";
    switch (mode)
    {
      // No break here: an unknown mode logs the warning and then falls through to case 0, so it is
      // treated as "=".
      default:
        Logit("WARNING: VALID START COMPARATORS ARE =, >, >=, <, <=, LIKE. ASSUMED = ", func);
      case 0:
        comparator = "=";
        operator = "EQ";
        break;
      case -2:
        comparator = "<";
        operator = "LT";
        break;
      case -1:
        comparator = "<=";
        operator = "LE";
        break;
      case 2:
        comparator = ">";
        operator = "GT";
        break;
      case 1:
        comparator = ">=";
        operator = "GE";
        break;
      case 3:
        comparator = "like";
        operator = "LIKE";
        break;
    } // switch
    return;
  }

}
