package com.welbenex.etp.transaction.bridge;

/**
 * Marker interface to declare Bridge RECEIVE commands.
 */
public interface BridgeReceiveCommand extends BridgeCommand {
}
