/*
 * Extends the transaction service contract with syncpoint and resync operations, each taking an
 * environment, tags and a response array.
 */
package com.welbenex.etp.transaction.api;

import java.sql.PreparedStatement;
import java.util.HashMap;

public interface Recovery extends TransactionService
{

  /**
   * Overload that also receives SQL prepared statements keyed by string name.
   */
  void syncpoint(TransactionEnvironment env, TransactionTags options, Object[] resp, HashMap<String, PreparedStatement> preparedStatements);

  void syncpoint(TransactionEnvironment env, TransactionTags options, Object[] resp);

  void resyncEntryName(TransactionEnvironment env, TransactionTags options, Object[] resp);
}
