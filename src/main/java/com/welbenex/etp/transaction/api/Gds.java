package com.welbenex.etp.transaction.api;

/**
 * The Gds service, obtained through the transaction environment.
 */
public interface Gds extends TransactionService {
}
