package com.welbenex.etp.transaction.api;

/**
 * The AcquireTerminal service, obtained through the transaction environment.
 */
public interface AcquireTerminal extends TransactionService {
}
