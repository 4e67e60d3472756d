package com.welbenex.etp.transaction.api;

/**
 * The JournalModel service, obtained through the transaction environment.
 */
public interface JournalModel extends TransactionService {
}
