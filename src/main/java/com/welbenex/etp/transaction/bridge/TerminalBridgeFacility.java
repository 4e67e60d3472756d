package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.security.SecurityCommandResponse;

/**
 * Bridge facility that stands in for a real terminal: it supplies terminal data, routing, message
 * purge, sign-on and sign-off, and the cursor state left at task end.
 */
public interface TerminalBridgeFacility extends BridgeFacility {
    /**
     * Obtain the bridge facilities terminal information.
     * 
     * @return the facilities TerminalInfo object representing the terminal data
     *         dependencies for this BridgeFacility.
     */
    public TerminalInfo getTerminalInformation();

    public void route(BridgeRouteCommand command);

    public void purgeMessage();

    /**
     * The passwords are passed as char arrays rather than Strings so the caller can clear them
     * after the call.
     */
    public SecurityCommandResponse signon(TransactionEnvironment environment, String userId,
                                          char[] password, char[] newPassword,
                                          String applId, String termId,
                                          char cursorAid, byte[] tctua);

    public void signoff(TransactionEnvironment environment);

    /**
     * Retrieve the final cursor position associated with the transaction at
     * termination time.
     * 
     * @return the last cursor position.
     */
    public int getCursorPosition();

    /**
     * Retrieve the cursor AID associated with the transaction at termination
     * time.
     * 
     * @return the cursor AID.
     */
    public char getAID();
}
