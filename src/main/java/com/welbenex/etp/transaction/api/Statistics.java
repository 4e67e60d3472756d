package com.welbenex.etp.transaction.api;

/**
 * The Statistics service, obtained through the transaction environment.
 */
public interface Statistics extends TransactionService {
}
