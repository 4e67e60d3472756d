package com.welbenex.etp.transaction.api;

/**
 * The TraceManagement service, obtained through the transaction environment.
 */
public interface TraceManagement extends TransactionService {
}
