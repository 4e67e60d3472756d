package com.welbenex.etp.transaction.api;

/**
 * The DumpManagement service, obtained through the transaction environment.
 */
public interface DumpManagement extends TransactionService {
}
