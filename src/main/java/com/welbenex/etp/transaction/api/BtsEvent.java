package com.welbenex.etp.transaction.api;

/**
 * The BtsEvent service, obtained through the transaction environment.
 */
public interface BtsEvent extends TransactionService {
}
