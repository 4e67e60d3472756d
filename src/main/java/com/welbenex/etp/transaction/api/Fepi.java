package com.welbenex.etp.transaction.api;

/**
 * The Fepi service, obtained through the transaction environment.
 */
public interface Fepi extends TransactionService {
}
