package com.welbenex.etp.transaction.api;

/**
 * The Connection service, obtained through the transaction environment.
 */
public interface Connection extends TransactionService {
}
