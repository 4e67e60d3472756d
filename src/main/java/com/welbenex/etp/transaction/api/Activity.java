package com.welbenex.etp.transaction.api;

/**
 * The Activity service, obtained through the transaction environment.
 */
public interface Activity extends TransactionService {
}
