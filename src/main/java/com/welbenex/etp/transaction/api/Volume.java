package com.welbenex.etp.transaction.api;

/**
 * The Volume service, obtained through the transaction environment.
 */
public interface Volume extends TransactionService {
}
