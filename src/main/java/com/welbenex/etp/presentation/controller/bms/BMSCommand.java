package com.welbenex.etp.presentation.controller.bms;

/**
 * Parent of BMS commands.
 */
public interface BMSCommand {
	/**
	 * Send types use 1 to 8, receive types 17 to 19 and ROUTE 48, so each group sits in its own
	 * numeric range.
	 */
	int TYPE_SEND_CONTROL = 1;
	int TYPE_SEND_MAP = 2;
	int TYPE_SEND_MAP_MAPPINGDEV = 3;
	int TYPE_SEND_PAGE = 4;
	int TYPE_SEND_PARTNSET = 5;
	int TYPE_SEND_TEXT = 6;
	int TYPE_SEND_TEXT_MAPPED = 7;
	int TYPE_SEND_TEXT_NOEDIT = 8;

	int TYPE_RECEIVE_MAP = 17;
	int TYPE_RECEIVE_MAP_MAPPINGDEV = 18;
	int TYPE_RECEIVE_PARTN = 19;

	int TYPE_ROUTE = 48;

	// constants for ERASE option of SEND commands
	int ERASE = 0x01;
	int ERASE_ALTERNATE = 0x02;
	int ERASE_DEFAULT = 0x03;
	int ERASE_ALL_UNPROTECTED = 0x04;


	// constants for CTRL option of SEND commands
	int CTRL_LENGTH_HONEOM = 0x00;
	int CTRL_LENGTH_L40 = 0x01;
	int CTRL_LENGTH_L64 = 0x02;
	int CTRL_LENGTH_L80 = 0x03;

	int CTRL_PRINT = 0x04;
	int CTRL_FREEKB = 0x08;
	int CTRL_ALARM = 0x10;
	int CTRL_FRESET = 0x20;

	// constants for MODE option of SEND PAGE
	int MODE_TERMINAL_WAIT = 0x01;
	int MODE_TERMINAL_LAST = 0x02;
	int MODE_TERMINAL_WAIT_LAST = 0x03;
	int MODE_PAGING = 0x04;
	int MODE_SET = 0x05;

	// constants for AUTOPAGE option of SEND PAGE
	int AUTOPAGE = 0x01;
	int AUTOPAGE_CURRENT = 0x02;
	int AUTOPAGE_ALL = 0x03;
	int AUTOPAGE_NONE = 0x04;

	// constants for JUSTIFY option of SEND TEXT
	int JUSFIRST = -1;
	int JUSLAST = -2;

	/**
	 * Gets the type of BMS command.
	 * 
	 * @return The BMS command type.
	 */
	int getType();
}
