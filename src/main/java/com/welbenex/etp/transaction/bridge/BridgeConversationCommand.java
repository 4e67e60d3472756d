/*
 * Carries the options of a conversational command as plain mutable fields, which are read back by
 * whatever executes it, and its type is fixed at TYPE_CONVERSE. Every field starts at the Java
 * default of false, zero, null or the zero character and changes only through its own setter. A
 * caller therefore sets just the options it needs and leaves the rest at those defaults. No setter
 * checks a value or relates one option to another.
 */
package com.welbenex.etp.transaction.bridge;

/**
 * Instructions for performing various operations on a conversation.
 */
public class BridgeConversationCommand implements BridgeCommand {
	private boolean	asis;
	private String	attachid; // Used by EXTRACT and BUILD ATTACH
	private String	convid;
	private char	ctlchar;
	private boolean	defresp;
	private String	dest;
	private int		erase;
	private int		flength;
	private byte[]	from;
	private boolean	fmh;
	private String	ldc;
	private boolean	leavekb;
	/**
	 * length, flength and maxlength are independent ints that all start at zero. Nothing here ties
	 * length to the size of from or caps it by maxlength.
	 */
	private int		length;
	private int		lineaddr; // LINEADDR is a number or JUSFIRST or JUSLAST; negative numbers are for the latter two
	private int		maxlength;
	private boolean	notruncate;
	private boolean	pseudobin;
	private String	session;
	private boolean	strfield;
	
	/**
	 * Construct a BridgeConversationCommand with the default type.
	 */
	public BridgeConversationCommand() {}
	
	/**
	 * Get the BridgeConversationCommand type.
	 * 
	 * @return  TYPE_CONVERSE
	 */
	public int getType() {
		// Returns TYPE_CONVERSE whatever the field values are. The terminal-control receive
		// subclass overrides this and returns TYPE_RECEIVE while inheriting all these fields.
		return(TYPE_CONVERSE);
	}
	
	public boolean isASIS() {
		return(asis);
	}
	
	public void setASIS(boolean b) {
		asis = b;
	}
	
	public String getAttachId() {
		return(attachid);
	}
	
	public void setAttachId(String s) {
		attachid = s;
	}
	
	public String getConversationId() {
		return(convid);
	}
	
	public void setConversationId(String s) {
		convid = s;
	}
	
	public char getControlCharacter() {
		return(ctlchar);
	}
	
	public void setControlCharacter(char c) {
		ctlchar = c;
	}
	
	public boolean isDefiniteResponse() {
		return(defresp);
	}
	
	public void setDefiniteResponse(boolean b) {
		defresp = b;
	}
	
	public String getDestination() {
		return(dest);
	}
	
	public void setDestination(String s) {
		dest = s;
	}
	
	public int getErase() {
		return(erase);
	}
	
	public void setErase(int i) {
		erase = i;
	}
	
	public int getFLength() {
		return(flength);
	}
	
	public void setFLength(int i) {
		flength = i;
	}
	
	public byte[] getFrom() {
		return(from);
	}
	
	/**
	 * The array is kept by reference, not copied, so changes the caller makes to it after setFrom
	 * are seen by anyone who later calls getFrom.
	 */
	public void setFrom(byte[] b) {
		from = b;
	}
	
	public boolean isFMH() {
		return(fmh);
	}
	
	public void setFMH(boolean b) {
		fmh = b;
	}
	
	public String getLogicalDeviceCode() {
		return(ldc);
	}
	
	public void setLogicalDeviceCode(String s) {
		ldc = s;
	}
	
	public boolean isLeaveKeyboardLocked() {
		return(leavekb);
	}
	
	public void setLeaveKeyboardLocked(boolean b) {
		leavekb = b;
	}
	
	public int getLength() {
		return(length);
	}
	
	public void setLength(int i) {
		length = i;
	}
	
	public int getLineAddress() {
		return(lineaddr);
	}
	
	public void setLineAddress(int i) {
		lineaddr = i;
	}
	
	public int getMaxLength() {
		return(maxlength);
	}
	
	public void setMaxLength(int i) {
		maxlength = i;
	}
	
	public boolean isNoTruncate() {
		return(notruncate);
	}
	
	public void setNoTruncate(boolean b) {
		notruncate = b;
	}
	
	public boolean isPseudoBinary() {
		return(pseudobin);
	}
	
	public void setPseudoBinary(boolean b) {
		pseudobin = b;
	}
	
	public String getSession() {
		return(session);
	}
	
	public void setSession(String s) {
		session = s;
	}
	
	public boolean isStructuredFields() {
		return(strfield);
	}
	
	public void setStructuredFields(boolean b) {
		strfield = b;
	}
}
