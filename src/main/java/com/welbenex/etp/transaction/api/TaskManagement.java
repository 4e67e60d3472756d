package com.welbenex.etp.transaction.api;

/**
 * The TaskManagement service, obtained through the transaction environment.
 */
public interface TaskManagement extends TransactionService {
}
