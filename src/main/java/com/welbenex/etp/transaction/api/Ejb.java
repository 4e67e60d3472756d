package com.welbenex.etp.transaction.api;

/**
 * The Ejb service, obtained through the transaction environment.
 */
public interface Ejb extends TransactionService {
}
