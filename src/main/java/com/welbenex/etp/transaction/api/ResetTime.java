package com.welbenex.etp.transaction.api;

/**
 * The ResetTime service, obtained through the transaction environment.
 */
public interface ResetTime extends TransactionService {
}
