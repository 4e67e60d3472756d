package com.welbenex.etp.transaction.api;

/**
 * The RequestModel service, obtained through the transaction environment.
 */
public interface RequestModel extends TransactionService {
}
