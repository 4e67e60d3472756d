package com.welbenex.etp.transaction.api;

/**
 * The DsName service, obtained through the transaction environment.
 */
public interface DsName extends TransactionService {
}
