package com.welbenex.etp.transaction.api;

/**
 * The DatabaseManagement service, obtained through the transaction environment.
 */
public interface DatabaseManagement extends TransactionService {
}
