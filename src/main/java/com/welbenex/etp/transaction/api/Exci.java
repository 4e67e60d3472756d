package com.welbenex.etp.transaction.api;

/**
 * The Exci service, obtained through the transaction environment.
 */
public interface Exci extends TransactionService {
}
