package com.welbenex.etp.transaction.api;

/**
 * The Dli service, obtained through the transaction environment.
 */
public interface Dli extends TransactionService {
}
