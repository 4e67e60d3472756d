package com.welbenex.etp.transaction.api;

/**
 * The ModeName service, obtained through the transaction environment.
 */
public interface ModeName extends TransactionService {
}
