package com.welbenex.etp.presentation.controller.bms;

/**
 * Send command interface. Implemented by the following commands: SEND MAP, SEND
 * MAPPINGDEV, SEND PAGE, SEND PARTNSET, SEND TEXT, SEND TEXT MAPPED, SEND TEXT
 * NOEDIT.
 */
public interface BMSSendCommand extends BMSCommand {
}
