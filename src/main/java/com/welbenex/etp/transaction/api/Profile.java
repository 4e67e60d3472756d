package com.welbenex.etp.transaction.api;

/**
 * The Profile service, obtained through the transaction environment.
 */
public interface Profile extends TransactionService {
}
