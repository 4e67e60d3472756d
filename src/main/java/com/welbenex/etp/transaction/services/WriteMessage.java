/*
 * Implements the message-writing service by failing every call at once with an unsupported-command
 * transaction exception.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

/**
 * Writing messages is not supported.
 */
public class WriteMessage extends DefaultTransactionService implements com.welbenex.etp.transaction.api.WriteMessage {
  @Override
  public void writeMessage(TransactionEnvironment env, TransactionTags tags, Object[] params) {
    // Thrown unconditionally, so env, tags and params are never read.
    throw new TransactionException(TransactionException.UNSUPPORTED_COMMAND);
  }

}
