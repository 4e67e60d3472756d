package com.welbenex.etp.transaction.api;

/**
 * The Irc service, obtained through the transaction environment.
 */
public interface Irc extends TransactionService {
}
