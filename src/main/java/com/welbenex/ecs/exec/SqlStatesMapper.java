package com.welbenex.ecs.exec;

import java.sql.SQLException;

public interface SqlStatesMapper {

  /**
   * Must run before any lookup; until then the mapping list is empty and every table lookup
   * misses.
   */
  public void initialize();

  /**
   * returns a Sqlstatemap with targetstate being sqlstate
   * 
   * @param targetstate String
   * @return sqlstatemap
   */
  public SqlStateMap getStateMap(String targetstate);


  /**
   * returns a Sqlstatemap with sourceerrorcode being errorCode
   * 
   * @param errorcode int
   * @return sqlstatemap
   */
  public SqlStateMap getStateFromErrorCode(int errorcode);

  /**
   * returns a sqlstatemap based on this sqlstate
   * 
   * @param sqlstate String
   * @return SqlStateMap
   */
  public SqlStateMap getSqlStateMapFromSqlState(String sqlstate);

  /**
   * return a transofrnmed oracle/db2 message from ECS message that has variables and oracle corresponding message from the sqlexception object
   * 
   * @param e SQLException
   * @return SqlStateMap
   */
  public SqlStateMap getMessage(SQLException e);

  /**
   * return a transofrnmed oracle/db2 message from ECS message that has variables and oracle corresponding message from the sqlexception object and sqlstate
   * 
   * @param sqlstate String
   * @param e SQLException
   * @return messge String
   */
  public String getMappedMessageFromState(String sqlstate, SQLException e);
}
