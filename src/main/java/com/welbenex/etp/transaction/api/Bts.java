package com.welbenex.etp.transaction.api;

/**
 * The Bts service, obtained through the transaction environment.
 */
public interface Bts extends TransactionService {
}
