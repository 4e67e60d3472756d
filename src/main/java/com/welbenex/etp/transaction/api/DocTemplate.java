package com.welbenex.etp.transaction.api;

/**
 * The DocTemplate service, obtained through the transaction environment.
 */
public interface DocTemplate extends TransactionService {
}
