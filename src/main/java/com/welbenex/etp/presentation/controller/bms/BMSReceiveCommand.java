package com.welbenex.etp.presentation.controller.bms;

/**
 * Receive command interface. Implemented by the following commands: RECEIVE
 * MAP, RECEIVE MAPPINGDEV, RECEIVE PARTN.
 */
public interface BMSReceiveCommand extends BMSCommand {
}
