package com.welbenex.etp.transaction.api;

/**
 * The Shutdown service, obtained through the transaction environment.
 */
public interface Shutdown extends TransactionService {
}
