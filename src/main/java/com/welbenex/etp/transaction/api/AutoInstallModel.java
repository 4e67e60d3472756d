package com.welbenex.etp.transaction.api;

/**
 * The AutoInstallModel service, obtained through the transaction environment.
 */
public interface AutoInstallModel extends TransactionService {
}
