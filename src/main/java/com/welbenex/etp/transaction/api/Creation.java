package com.welbenex.etp.transaction.api;

/**
 * The Creation service, obtained through the transaction environment.
 */
public interface Creation extends TransactionService {
}
