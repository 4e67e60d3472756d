package com.welbenex.etp.transaction.api;

/**
 * The Partner service, obtained through the transaction environment.
 */
public interface Partner extends TransactionService {
}
