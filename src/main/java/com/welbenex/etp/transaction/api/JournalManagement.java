package com.welbenex.etp.transaction.api;

/**
 * The JournalManagement service, obtained through the transaction environment.
 */
public interface JournalManagement extends TransactionService {
}
