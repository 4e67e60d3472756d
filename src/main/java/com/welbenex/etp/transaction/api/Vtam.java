package com.welbenex.etp.transaction.api;

/**
 * The Vtam service, obtained through the transaction environment.
 */
public interface Vtam extends TransactionService {
}
