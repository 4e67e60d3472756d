package com.welbenex.etp.transaction.bridge;

/**
 * Marker interface to declare Bridge SEND commands.
 */
public interface BridgeSendCommand extends BridgeCommand {
}
