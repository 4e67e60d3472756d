package com.welbenex.etp.transaction.api;

/**
 * The Uow service, obtained through the transaction environment.
 */
public interface Uow extends TransactionService {
}
