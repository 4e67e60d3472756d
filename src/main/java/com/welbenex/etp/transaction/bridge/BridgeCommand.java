package com.welbenex.etp.transaction.bridge;

/**
 * Defines constants that describe Bridge commands.
 */
public interface BridgeCommand {
	/**
	 * Bridge command for a basic SEND.
	 */
	public static final int	TYPE_SEND = 0;
	
	/** 
	 * Bridge command for SEND CONTROL.
	 */
	public static final int	TYPE_SEND_CONTROL = 1;
	
	/** 
	 * Bridge command for SEND MAP.
	 */
	public static final int	TYPE_SEND_MAP = 2;
	
	/** 
	 * Bridge command for SEND MAPPINGDEV.
	 */
	public static final int TYPE_SEND_MAP_MAPPINGDEV = 3;
	
	/**
	 * Bridge command for SEND PAGE.
	 */
	public static final int	TYPE_SEND_PAGE = 4;
	
	/**
	 * Bridge command for SEND PARTN SET.
	 */
	public static final int	TYPE_SEND_PARTNSET = 5;
	
	/** 
	 * Bridge command for SEND TEXT.
	 */
	public static final int TYPE_SEND_TEXT = 6;
	
	/** 
	 * Bridge command for SEND TEXT MAPPED.
	 */
	public static final int TYPE_SEND_TEXT_MAPPED = 7;
	
	/** 
	 * Bridge command for SEND TEXT NOEDIT.
	 */
	public static final int	TYPE_SEND_TEXT_NOEDIT = 8;
	
	/** 
	 * Bridge command for a basic RECEIVE.
	 */
	public static final int	TYPE_RECEIVE = 16;
	
	/** 
	 * Bridge command for RECEIVE MAP.
	 */
	public static final int	TYPE_RECEIVE_MAP = 17;
	
	/** 
	 * Bridge command for RECEIVE MAPPINGDEV.
	 */
	public static final int TYPE_RECEIVE_MAP_MAPPINGDEV = 18;
	
	/**
	 * Receive types take 16 to 19, send types 0 to 8, converse 32 and route 48. Keep new codes
	 * inside their group's range so the families never overlap.
	 */
	public static final int	TYPE_RECEIVE_PARTN = 19;
	
	/**
	 * BridgeConversationCommand returns this, and its subclass overrides it with TYPE_RECEIVE.
	 */
	public static final int	TYPE_CONVERSE = 32;
	
	/**
	 * Only BridgeRouteCommand returns this code.
	 */
	public static final int	TYPE_ROUTE = 48;
	
	/**
	 *  AUTOPAGE option has no options, PAGING is ON for current session by default.
	 */
	public static final int	AUTOPAGE = 1;
	
	/**
	 *  AUTOPAGE(CURRENT) option, PAGING is ON for current session by default.
	 */
	public static final int AUTOPAGE_CURRENT = 2;
	
	/**
	 *  AUTOPAGE(ALL) option, PAGING is on for all sessions by default.
	 */
	public static final int	AUTOPAGE_ALL = 3;
	
	/**
	 *  AUTOPAGE(NONE) option, PAGING is off.
	 */
	public static final int AUTOPAGE_NONE = 4;
	
	/**
	 *  CTRL (HONEOM) option, line length is not forced to 40, 64, or 80 characters.
	 */
	public static final int	CTRL_LENGTH_HONEOM = 0x000;
	
	/**
	 *  CTRL (L40) option, trim line to maximum of 40 characters.
	 */
	public static final int	CTRL_LENGTH_L40 = 0x001;
	
	/**
	 *  CTRL (L64) option, trim line to maximum of 64 characters.
	 */
	public static final int	CTRL_LENGTH_L64 = 0x002;
	
	/**
	 *  CTRL (L80) option, trim line to maximum of 80 characters.
	 */
	public static final int CTRL_LENGTH_L80 = 0x003;
	
	/**
	 *  CTRL (PRINT) option, print after send (PRINTER TERMINALS).
	 */
	public static final int	CTRL_PRINT = 0x004;
	
	/**
	 *  CTRL (FREEKB) option, unlock keyboard after send.
	 */
	public static final int	CTRL_FREEKB = 0x008;
	
	/**
	 *  CTRL (ALARM) option, alarm on Bridge Facility.
	 */
	public static final int CTRL_ALARM = 0x010;
	
	/**
	 *  CTRL (FRSET) option, reset Facility modified data tags after send.
	 */
	public static final int	CTRL_FRESET = 0x020;
	
	/**
	 *  ERASE option, erase only if alternate buffer size is different.
	 */
	public static final int	ERASE = 0x001;
	
	/**
	 *  ERASE (ALTERNATE) option, erase screen to alternate size.
	 */
	public static final int	ERASE_ALTERNATE = 0x002;
	
	/**
	 *  ERASE (DEFAULT) option, erase screen to default size.
	 */
	public static final int	ERASE_DEFAULT = 0x003;
	
	/**
	 *  ERASE (ALL UNPROTECTED) option, erase all unprotected fields.
	 */
	public static final int	ERASE_ALL_UNPROTECTED = 0x004;
	
	/**
	 *  JUSFIRST option.
	 */
	public static final int	JUSFIRST = -1;
	
	/**
	 *  JUSLAST option.
	 */
	public static final int	JUSLAST = -2;
	
	/**
	 *  MODE option, logon mode is Terminal Mode - WAIT request.
	 */
	public static final int	MODE_TERMINAL_WAIT = 1;
	
	/**
	 *  MODE option, logon mode is Terminal Mode - LAST request.
	 */
	public static final int	MODE_TERMINAL_LAST = 2;
	
	/**
	 *  MODE option, logon mode is Terminal Mode - WAIT/LAST request.
	 */
	public static final int	MODE_TERMINAL_WAIT_LAST = 3;
	
	/**
	 *  MODE option, logon mode is Paging Mode.
	 */
	public static final int	MODE_PAGING = 4;
	
	/**
	 * MODE option, handles the SET MODE command.
	 */
	public static final int MODE_SET = 5;

	/**
	 * Get the type of Bridge command.
	 * 
	 * @return  Bridge command type
	 */
	public int getType();
}
