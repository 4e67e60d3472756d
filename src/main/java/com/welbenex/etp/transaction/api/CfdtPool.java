package com.welbenex.etp.transaction.api;

/**
 * The CfdtPool service, obtained through the transaction environment.
 */
public interface CfdtPool extends TransactionService {
}
