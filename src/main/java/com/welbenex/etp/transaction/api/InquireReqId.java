package com.welbenex.etp.transaction.api;

/**
 * The InquireReqId service, obtained through the transaction environment.
 */
public interface InquireReqId extends TransactionService {
}
