/*
 * Curses-style terminal control through JNI: each public method forwards its arguments unchanged
 * to a private static native method. Most return the native int status as is; initializescreen and
 * setColorPair turn it into a boolean by comparing with -1. The native methods must be bound
 * before any call, or the JVM throws UnsatisfiedLinkError.
 */
package com.welbenex.ecc;

public class NativeCurses implements CursesInterface {

	@Override
	public int getLines(){
		return nativeGetLines();
	}
	private static native int nativeGetLines();
	
	@Override
	public boolean setColorPair(int foreground_color, int background_color){
		// True for any native result except -1.
		return nativeUseColorPair(foreground_color, background_color) != -1;
	}
	private static native int nativeUseColorPair(int foreground_color, int background_color);
	
	public boolean setBkgd(int foreground_color, int background_color){
		return nativeSetBkgd(foreground_color, background_color) != 1;
	}
	private static native int nativeSetBkgd(int foreground_color, int background_color);
	
	@Override
	public int getColumns(){
		return nativeGetColumns();
	}
	private static native int nativeGetColumns();
	
	@Override
	public boolean initializescreen(){
		// Reports success unless the native initialisation returns -1; the other calls here run
		// after it.
		return nativeInitScr() != -1;
	}
	private static native int nativeInitScr();
		
	@Override
	public int raw(){
		return nativeRaw();
	}	
	private static native int nativeRaw();
	
	@Override
	public int noraw(){
		return nativeNoRaw();
	}
	private static native int nativeNoRaw();
	
	@Override
	public int nl(){
		return nativeNl();
	}
	private static native int nativeNl();
		
	@Override
	public int nonl(){
		return nativeNoNl();
	}
	private static native int nativeNoNl();
		
	@Override
	public int echo(){
		return nativeEcho();
	}
	private static native int nativeEcho();
		
	@Override
	public int noecho(){
		return nativeNoEcho();
	}
	private static native int nativeNoEcho();
		
	/**
	 * The flag is passed straight through; the native result comes back unchanged.
	 */
	@Override
	public int keypad(boolean flag){
		return nativeKeypad(flag);
	}
	private static native int nativeKeypad(boolean flag);
	
	@Override
	public int endwin(){
		return nativeEndWin();
	}
	private static native int nativeEndWin();
	
	/**
	 * The row comes before the column, and both are short values.
	 */
	@Override
	public int move(short y, short x){
		return nativeMove(y,x);
	}
	private static native int nativeMove(short y, short x);
	
	@Override
	public int refresh(){
		return nativeRefresh();
	}
	private static native int nativeRefresh();
	
	@Override
	public int scroll(){
		return nativeScroll();
	}
	private static native int nativeScroll();
		
	@Override
	public int addch(int ch){
		return nativeAddCh(ch);
	}
	private static native int nativeAddCh(int ch);
	
	@Override
	public int clrtoeol(){
		return nativeClrToEol();
	}
	private static native int nativeClrToEol();
	
	@Override
	public int clrtobot(){
		return nativeClrToBot();
	}
	private static native int nativeClrToBot();

	@Override
	public int beep(){
		return nativeBeep();
	}
	private static native int nativeBeep();
	
	/**
	 * Turns scrolling on or off through the flag; the returned status is not checked here.
	 */
	@Override
	public int scrollok(boolean flag){
		return nativeScrollOk(flag);
	}
	private static native int nativeScrollOk(boolean flag);
	
	@Override
	public int attroff(int at){
		return nativeAttrOff(at);
	}
	private static native int nativeAttrOff(int at);
	
	@Override
	public int attron(int at){
		return nativeAttrOn(at);
	}
	private static native int nativeAttrOn(int at);
	
	@Override
	public int attrset(int at){
		return nativeAttrSet(at);
	}
	private static native int nativeAttrSet(int at);
	
	/**
	 * Returns the native key value as an int without translating it.
	 */
	@Override
	public int getch(){
		return nativeGetCh();
	}
	private static native int nativeGetCh();
	
	@Override
	public int cbreak(){
		return nativeCBreak();
	}
	private static native int nativeCBreak();
}
