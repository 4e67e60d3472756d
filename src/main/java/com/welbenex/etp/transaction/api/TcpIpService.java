package com.welbenex.etp.transaction.api;

/**
 * The TcpIpService service, obtained through the transaction environment.
 */
public interface TcpIpService extends TransactionService {
}
