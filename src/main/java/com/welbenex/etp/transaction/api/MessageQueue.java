package com.welbenex.etp.transaction.api;

/**
 * The MessageQueue service, obtained through the transaction environment.
 */
public interface MessageQueue extends TransactionService {
}
