package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.ISpecialNames;
import com.welbenex.term.CursesHandler;
import com.welbenex.term.GUIHandler;
import com.welbenex.term.KeyValue;
import com.welbenex.term.ScreenHandler;
import com.welbenex.term.SyserrHandler;
import com.welbenex.term.SysoutHandler;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for terminal, console and device input and output.
 * 
 * <br><br>
 * IO classes must implement the {@link #display(String, float, float, boolean, ScreenProperty)} method
 * in order to display information and the {@link #accept(Variable, float, float, long)} method to
 * accept information from the user.
 * 
 * <br><br>
 * The static part of this class keeps the CRT status, cursor, event status and
 * screen control variables of the running program up to date after each accept,
 * manages the function key and terminator key tables and keeps the table of
 * open IO objects.
 */
public abstract class IO {
	/**
	 * Compile-time switch; nothing in this class reads it, and screen-handler tracing is driven by
	 * the DEBUGGFX parameter instead.
	 */
	private static final boolean debugMode = false;
	/** Name of connector variable containing the result of the most recent accept operation */
	public static final String PROP_CRT_STATUS = "crt_status"; //$NON-NLS-1$
	/** Name of the connector variable containing the new screen position for the most recent cursor position */
	public static final String PROP_CURSOR = "cursor"; //$NON-NLS-1$
	/** Name of the connector variable containing such data as the screen point where the event occured */
	public static final String PROP_EVENT_STATUS = "event_status"; //$NON-NLS-1$
	/** Name of the connector variable containing properties associated with the next field to be accepted */
	public static final String PROP_SCREEN_CONTROL = "screen_control"; //$NON-NLS-1$
	
	/** Key translation using the key character only */
	private static final int CHAR_STYLE     = 0;
	/** Key translation using the low byte of the Java key code */
	private static final int JAVA_STYLE     = 1;
	/** Key translation in MF style */
	private static final int MF_STYLE       = 2;
	/** Key translation to use ACUCOBOL KEY_CODE_STYLE */
	private static final int ACU_STYLE      = 3;

	/** First status key value when operator pressed terminator key (ENTER) */
	public static final int STATUS_KEY1_OK = 0;
	/** First status key value when operator pressed a user defined function key (example F3) */
	public static final int STATUS_KEY1_USER_FUNC = 1;
	/** First status key value when operator pressed an operating system defined function key */
	public static final int STATUS_KEY1_SYS_FUNC = 2;
	/** First status key value when the terminating key could not be classified */
	public static final int STATUS_KEY1_ERROR = 9;
	
	/** Second status key value when operator pressed terminator key (ENTER) with no errors */
	public static final int STATUS_KEY2_TERMINATOR = 0;
	/** Second status key value when program is accepting data and the final character of the last
	 *  input field caused the cursor to move to the next field and triggered an auto-skip 
	 */
	public static final int STATUS_KEY2_AUTOSKIP = 1;
	
	/** Number of Function Keys used */
	private static final int NUM_FKEYS = 48;

	/**
	 * Guards the lazily allocated device singletons and the current/active IO pointers;
	 * registerWindow locks on IO.class instead.
	 */
	private static final Object lockObject = new Object();
	/** Store value based on CRTKEY1 global environment setting */
	private static int BINARY_CRTKEY1 = -1;
	/** Store type of CRTSTATUS format based on KEYCODESTYLE global environment setting */
	private static int keyCodeStyle = -1;
	/** Input IO objects by device name */
	private static Hashtable <String,IO>ioCache;
	/** Output IO objects by device name */
	private static Hashtable <String,IO>ioRegistry;
	/** Condition specifying if only terminator keys end a wait for input */
	private static boolean waitForTerminatorKey = false;
	/** Trigger to detect when the terminator key arrays have been defined */
	private static boolean terminatorsInitialized = false;
	/** Number of F<n> function key terminators */
	private static int numTerminators = NUM_FKEYS;
	/** Flag per function key, 2 when the key is not a terminator. Defined at runtime */
	private static int [] fkTerminatorMap;
	/** Array of KeyValue objects that can terminate a INPUT action (FX keys) */
	private static KeyValue [] fkTerminators;
	/** Array of KeyValue objects that can terminate a INPUT action (non-FX keys) */
	private static KeyValue [] normalTerminators;
	/** Array of KeyValue objects that can terminate a INPUT action */
	private static KeyValue [] allTerminators;

	/** Table of IO objects used by the application */
	private static Hashtable <String,IO>openFiles = new Hashtable<String,IO>();
	
	// Program references to objects
	/** COBOL reference to the cursor Variable object */
	private static Variable cursor;
	/** COBOL reference to the Wang cursor Variable object */
	private static Variable wangCursor;
	/** COBOL reference receiving the PF key number for Wang programs */
	private static Variable wangPFKey;
	/** COBOL reference to the crtstatus Variable object */
	private static Variable status;
	/** COBOL reference to the event status Connector object */
	private static Variable eventStatus;
	/** COBOL reference to the event status Connector.type object */
	private static Variable eventType;
	/** COBOL reference to the event status Connector.window object */
	private static Variable eventWindow;
	/** COBOL reference to the event status Connector.control-handle object */
	private static Variable eventControlHandle;
	/** COBOL reference to the event status Connector.control-id object */
	private static Variable eventControlId;
	/** COBOL reference to the event status Connector.data-1 object */
	private static Variable eventData1;
	/** COBOL reference to the event status  Connector.data-2 object */
	private static Variable eventData2;
	/** COBOL reference to the event status Connector.return-action object */
	private static Variable eventAction;
	/** COBOL reference to the screen control accept-control object */
	protected static Variable acceptControl;
	/** COBOL reference to the screen control control-value object */
	protected static Variable controlValue;
	/** COBOL reference to the screen control control-handle object */
	protected static Variable controlHandle;
	/** COBOL reference to the screen control control-id object */
	protected static Variable controlId;
	
	// Shadow copies of information
	/** Store the first byte of the 3 byte COBOL crt-status field. Updated when changed by user */
	private static int externalCRTStatusKey1 = 0;
	/** Store the second byte of the 3 byte COBOL crt-status field. Updated when changed by user */
	private static int externalCRTStatusKey2 = 0;
	/** Store the third byte of the 3 byte COBOL crt-status field. Updated when changed by user */
	private static int externalCRTStatusKey3 = 0;
	/** Cache the current line position needed by IO operation in the absense of variables */
	private static int externalLineNumber = 1;
	/** Cache the current column position needed by IO operation in the absense of variables */
	private static int externalColumnNumber = 1;
	/** Cache the terminator key causing the most recent IO operation to end */
	private static int externalKeyTerminatedInput = 0;
	 
	///////////////////////////////////////////////////////////////
	// Data areas global to ALL IO sources and object instances
	///////////////////////////////////////////////////////////////
	/**
	 * Variable referencing current IO terminal object or window.
	 */
	private static IO currentIO = null;
	/**
	 * Variable referencing the active IO terminal object or window.
	 */
	private static IO activeIO = null;
	/**
	 * Lazily filled by console(), system() and syserr(); each holds the first object allocateIO
	 * returned for that device name.
	 */
	private static IO consoleIO = null;
	private static IO systemIO = null;
	private static IO syserrIO = null;
	
	/**
	 * Lazily filled by the matching accessor under lockObject; stays null when allocateIO returns
	 * null, so the next call tries again.
	 */
	private static IO ioFeedback = null;
	private static IO openFeedback = null;

	private static IO dataArea = null;
	private static IO localData = null;
	private static IO pipData = null;
	private static IO attributeData = null;

	/**
	 * Window being registered; registerWindow sets it on entry and clears it again before
	 * returning.
	 */
	private static Handle currentlyRegistered = null;
	
	/** Handle to window for the object */
	private Handle ioHandle;
	/** TITLE string rendered by handler */
	private String titleString;
	/** Screen handler object that performs output operations */
	private ScreenHandler screenHandler;
	/** Set to true when screen handler is a GUI based screen handler */
	private boolean screenHandlerIsGraphical;
	
	/**
	 * Reset internal static variables associated with IO and
	 * the run-time system that require intialization.
	 */
	public static void resetStaticData(){
		// -1 in these two fields means "read the global parameter on next use", so clearing them
		// makes CRTKEY1 and KEYCODESTYLE be read again.
		BINARY_CRTKEY1 = -1;
		keyCodeStyle = -1;
		waitForTerminatorKey = false;

		cursor = null;
		wangCursor = null;
		wangPFKey = null;
		status = null;
		eventStatus =null;
		eventType = null;
		eventWindow = null;
		eventControlHandle = null;
		eventControlId = null;
		eventData1 = null;
		eventData2 = null;
		eventAction = null;
		acceptControl = null;
		controlValue = null;
		controlHandle = null;
		controlId = null; 
		
		externalCRTStatusKey1 = 0;
		externalCRTStatusKey2 = 0;
		externalCRTStatusKey3 = 0;
		externalLineNumber = 1;
		externalColumnNumber = 1;
		externalKeyTerminatedInput = 0;

		currentIO = null;
		activeIO = null;
		ioFeedback = null;
		openFeedback = null;
		dataArea = null;
		localData = null;
		pipData = null;
		attributeData = null;
		currentlyRegistered = null;
		// Dropping both device tables means the next allocateIO builds new base objects instead of
		// reusing those of the previous run.
		ioRegistry = null; 
		ioCache = null;
		
		// Only forgets the open objects; end() is not called on them here, unlike deallocateIO().
		openFiles.clear();
		
		currentIO = null;
		consoleIO = null; 
	}

	static {
		// Registered once when the class loads, so every IO still in openFiles gets end() at JVM
		// shutdown.
		addShutdownHook();
	}
	
	/**
	 * Initialize fkTerminators,normalTerminators, and allTerminators
	 * arrays based on fkTerminatorMap.
	 * 
	 * <br>
	 * The format used in the PFTERMS parameter is <n|n-p> [,<n|n-p>]... and
	 * has some variations to support inclusion of keys and exclusion of keys.
	 * <br>
	 * <dl>
	 * <dt>'!'fk</dt><dd> Keys not be included in valid terminators</dd>
	 * <dt>fk</dt><dd> Keys must be included in valid terminators</dd>
	 * <dt>fk,fk</dt><dd> Set lists of valid terminator keys</dd>
	 * <dt>fk-p</dt><dd> Set ranges of valid terminator keys</dd>
	 * </dl>
	 * <br>
	 * Examples:
	 * <dl>
	 * <dt>1,!13</dt><dd> F1 is a terminator key, F13 is not, all others the default</dd>
	 * <dt>!1,!2,!13,!24</dt><dd> F1, F2, F13, F24 are not valid but 3-12, 14-23, 25-48 are.</dd>
	 * </dl>
	 */
	private static void initTerminatorArrays(){
		// Function keys are built first so that allTerminators lists them ahead of the TERMINATE
		// keys.
		setupFKTerminators();//Function Key terminators
		// TERMINATE is parsed only once; later rebuilds from setFKTerminatorMap keep the existing
		// normal terminators.
		if(normalTerminators == null){
			setupNormalTerminators();
		}
		int n = 0;
		int f = 0;
		
		if(normalTerminators != null){
			n = normalTerminators.length;
		}		
		if(fkTerminators != null){
			f = fkTerminators.length;
		}
		// Either part may be null, in which case it contributes zero entries; with both null the
		// result is an empty array.
		allTerminators = new KeyValue[n + f];
		if(fkTerminators != null){
			System.arraycopy(fkTerminators, 0, allTerminators, 0, f);
		}
		if(normalTerminators != null){
			System.arraycopy(normalTerminators, 0, allTerminators, f, n);
		}
		// Set last, so the lazy getters rebuild until the arrays are complete.
		terminatorsInitialized = true;
	}

	/**
	 * Consumes one comma-separated PFTERMS item, marks it in fkTerminatorMap and returns the rest
	 * of the list, or null when no items remain. The caller loops until null.
	 */
	private static String getNextFK(String t){
		if(t == null){
			return null;
		}
		int index = t.indexOf(","); //$NON-NLS-1$
		String temp;

		if(index < 0){
			temp = t.trim();
			t = null;
		}else{
			temp = (t.substring(0,index)).trim();
			try{
				// substring past the last character yields "", so a trailing comma ends in one
				// more call with an empty item.
				t = t.substring(index+1);
			}catch(Exception e){
				t = null;
			}
		}
		// Empty items such as in "1,,3" are skipped without changing the map.
		if(temp.length() > 0){
			// Start of new parameter

			int value;
			// A leading '!' marks the keys as excluded (2); without it they are included (1).
			if(temp.charAt(0) == '!'){
				value = 2;
				temp = temp.substring(1);
			}else{
				value = 1;
			}
			
			if(temp.length() > 0){
				// Something more to do
	
				int dash = temp.indexOf('-');
				// Open ends default to the full range: "-5" means 1-5, "40-" means 40-48, and a
				// bare "-" means all 48 keys.
				int start = 1;
				int end = NUM_FKEYS;
				
				if(dash >= 0){
					// range
					if(dash > 0){
						try{
							start = Integer.valueOf((temp.substring(0,dash))).intValue();
						}catch(Exception e){
							start = 1;
						}
					}
					dash++;
					if(dash < temp.length()){
						try{
							end = Integer.valueOf((temp.substring(dash))).intValue();
						}catch(Exception e){
							end = NUM_FKEYS;
						}						
					}
					// Now switch on these functions
					if(start > 0 && start <= NUM_FKEYS && end > 0 && end <= NUM_FKEYS){
						for(int i = start - 1; i <= end - 1;i++){
							fkTerminatorMap[i] = value;
							if(value == 2){
								// Each excluded key lowers the count of function keys that can end
								// an accept.
								numTerminators--;
							}
						}
					}					
				}else{
					// single
					try{
						// A non-numeric single item is silently ignored.
						int number = Integer.valueOf(temp).intValue();
						if(number > 0 && number <= NUM_FKEYS){
							fkTerminatorMap[number - 1] = value;
							if(value == 2){
								numTerminators--;
							}
						}						
					}catch(Exception e){
						
					}
				}
			}
		}		
		return t;
	}
	
	/**
	 * Returns how many of the 48 function keys are terminators. An existing map is only recounted;
	 * PFTERMS is parsed only when no map exists yet.
	 */
	private static int setupFKTerminatorMap(){
		numTerminators = NUM_FKEYS;
		if(fkTerminatorMap != null){
			for(int i = 0;i < fkTerminatorMap.length;i++){
				if(fkTerminatorMap[i] == 2){
					numTerminators--;
				}
			}
			return numTerminators;
		}else{
			// A new map is all zero, which counts as "terminator" because only 2 excludes a key.
			fkTerminatorMap = new int[numTerminators];
		}
		String t = RuntimeEnvironment.getGlobalParameter("PFTERMS"); //$NON-NLS-1$
		while(t != null){
			t = getNextFK(t);
		}
		return numTerminators;
	}

	/**
	 * Builds one KeyValue per non-excluded slot, in slot order. Slot n maps to F(n%12+1) with
	 * modifier by n/12: 0-11 none, 12-23 Shift, 24-35 Ctrl, 36-47 Alt. Example: slot 14 is
	 * Shift-F3.
	 */
	private static void setupFKTerminators(){
		int numTerminators = setupFKTerminatorMap();
		fkTerminators = new KeyValue[numTerminators];
		KeyValue kv;
		int index = 0;
		for(int i = 0;i < numTerminators;i++){
			// Skip excluded slots so that entry i is the i-th included key, not slot i.
			while(index < fkTerminatorMap.length && fkTerminatorMap[index] == 2){
				index++;
			}
			if(index < fkTerminatorMap.length){
				switch(index){
					case 0: //F1
						kv = new KeyValue(KeyEvent.VK_F1,0);
						fkTerminators[i] = kv;
						break;
					case 1:
						kv = new KeyValue(KeyEvent.VK_F2,0);
						fkTerminators[i] = kv;
						break;
					case 2:
						kv = new KeyValue(KeyEvent.VK_F3,0);
						fkTerminators[i] = kv;
						break;
					case 3:
						kv = new KeyValue(KeyEvent.VK_F4,0);
						fkTerminators[i] = kv;
						break;
					case 4:
						kv = new KeyValue(KeyEvent.VK_F5,0);
						fkTerminators[i] = kv;
						break;
					case 5:
						kv = new KeyValue(KeyEvent.VK_F6,0);
						fkTerminators[i] = kv;
						break;
					case 6:
						kv = new KeyValue(KeyEvent.VK_F7,0);
						fkTerminators[i] = kv;
						break;
					case 7:
						kv = new KeyValue(KeyEvent.VK_F8,0);
						fkTerminators[i] = kv;
						break;
					case 8:
						kv = new KeyValue(KeyEvent.VK_F9,0);
						fkTerminators[i] = kv;
						break;
					case 9:
						kv = new KeyValue(KeyEvent.VK_F10,0);
						fkTerminators[i] = kv;
						break;
					case 10:
						kv = new KeyValue(KeyEvent.VK_F11,0);
						fkTerminators[i] = kv;
						break;
					case 11:
						kv = new KeyValue(KeyEvent.VK_F12,0);
						fkTerminators[i] = kv;
						break;
					case 12: //SHIFT-F1
						kv = new KeyValue(KeyEvent.VK_F1,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 13:
						kv = new KeyValue(KeyEvent.VK_F2,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 14:
						kv = new KeyValue(KeyEvent.VK_F3,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 15:
						kv = new KeyValue(KeyEvent.VK_F4,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 16:
						kv = new KeyValue(KeyEvent.VK_F5,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 17:
						kv = new KeyValue(KeyEvent.VK_F6,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 18:
						kv = new KeyValue(KeyEvent.VK_F7,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 19:
						kv = new KeyValue(KeyEvent.VK_F8,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 20:
						kv = new KeyValue(KeyEvent.VK_F9,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 21:
						kv = new KeyValue(KeyEvent.VK_F10,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 22:
						kv = new KeyValue(KeyEvent.VK_F11,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 23:
						kv = new KeyValue(KeyEvent.VK_F12,java.awt.event.KeyEvent.SHIFT_MASK);
						fkTerminators[i] = kv;
						break;
					case 24: //CTRL-F1
						kv = new KeyValue(KeyEvent.VK_F1,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 25:
						kv = new KeyValue(KeyEvent.VK_F2,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 26:
						kv = new KeyValue(KeyEvent.VK_F3,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 27:
						kv = new KeyValue(KeyEvent.VK_F4,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 28:
						kv = new KeyValue(KeyEvent.VK_F5,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 29:
						kv = new KeyValue(KeyEvent.VK_F6,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 30:
						kv = new KeyValue(KeyEvent.VK_F7,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 31:
						kv = new KeyValue(KeyEvent.VK_F8,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 32:
						kv = new KeyValue(KeyEvent.VK_F9,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 33:
						kv = new KeyValue(KeyEvent.VK_F10,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 34:
						kv = new KeyValue(KeyEvent.VK_F11,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 35:
						kv = new KeyValue(KeyEvent.VK_F12,java.awt.event.KeyEvent.CTRL_MASK);
						fkTerminators[i] = kv;
						break;
					case 36: //ALT-F1
						kv = new KeyValue(KeyEvent.VK_F1,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;
					case 37:
						kv = new KeyValue(KeyEvent.VK_F2,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;
					case 38:
						kv = new KeyValue(KeyEvent.VK_F3,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;
					case 39:
						kv = new KeyValue(KeyEvent.VK_F4,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;
					case 40:
						kv = new KeyValue(KeyEvent.VK_F5,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;
					case 41:
						kv = new KeyValue(KeyEvent.VK_F6,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;
					case 42:
						kv = new KeyValue(KeyEvent.VK_F7,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;
					case 43:
						kv = new KeyValue(KeyEvent.VK_F8,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;
					case 44:
						kv = new KeyValue(KeyEvent.VK_F9,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;
					case 45:
						kv = new KeyValue(KeyEvent.VK_F10,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;
					case 46:
						kv = new KeyValue(KeyEvent.VK_F11,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;
					case 47:
						kv = new KeyValue(KeyEvent.VK_F12,java.awt.event.KeyEvent.ALT_MASK);
						fkTerminators[i] = kv;
						break;					
				}
				index++;
			}
		}
	}
	/**
	 * Read the TERMINATE global parameter and build the
	 * array of non function key terminators from it.
	 * @return true if TERMINATE is set, false when the ENTER key default is used
	 */
	private static boolean setupNormalTerminators(){
		String temp =RuntimeEnvironment.getGlobalParameter("TERMINATE");//$NON-NLS-1$
		String modifier = null;
		String t = null,t2 = null;
		int comma = 0;
		KeyValue key = null;
		Class <KeyEvent>keyEventClass = null;
		Field myField = null;
		Vector <KeyValue>terms = new Vector<KeyValue>();
		if(temp!= null){
			// turn all dashes into underscores
			temp = temp.replace('-', '_');
		}
		t = temp;
		// The loop stops when no comma is left or the remaining text is a single character.
		while(t != null && comma >= 0 && comma < temp.length() - 1){
			// Parse out a command in a comma delimited list
			temp = temp.substring(comma).trim();
			t = temp;
			comma = t.indexOf(',');
			if(comma >= 0){
				t = t.substring(0,comma).trim();
				comma++;
			}
			
			modifier = null;
			// Get KeyEvent Class name for terminator
			t2 = t;
			int index = t2.indexOf("_"); //$NON-NLS-1$
			if(index >= 0){
				modifier = t2.substring(0,index).trim().toUpperCase();
			}
			key = new KeyValue();
			// An unknown prefix leaves the whole item, underscore included, as the key name, so
			// "PAGE_UP" still resolves to VK_PAGE_UP.
			if(modifier != null){
				if(modifier.equals("CONTROL") || modifier.equals("CTRL")){ //$NON-NLS-1$ //$NON-NLS-2$
					key.setKeyModifier(KeyEvent.CTRL_MASK);
					t2 = (t2.substring(index+1)).trim();
				}else if(modifier.equals("ALT")){ //$NON-NLS-1$
					key.setKeyModifier(KeyEvent.ALT_MASK);
					t2 = (t2.substring(index+1)).trim();
				}else if(modifier.equals("SHIFT")){ //$NON-NLS-1$
					key.setKeyModifier(KeyEvent.SHIFT_MASK);
					t2 = (t2.substring(index+1)).trim();
				}
			}			
			// A single letter or digit also records its character; SHIFT forces the upper-case
			// character, other modifiers record none.
			if(t2.length() == 1){
				// Single letter of number
				char c = t2.charAt(0);
				if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')){
					if(modifier == null){
						key.setKeyChar(c);
					}else if(modifier.equals("SHIFT")){ //$NON-NLS-1$
						key.setKeyChar((t2.substring(0,1)).toUpperCase().charAt(0));
					}
				}
			}
			t2 = "VK_" + t2.toUpperCase(); //$NON-NLS-1$
			keyEventClass = KeyEvent.class;
			myField = null;
			try{
				// Key names are resolved by reflection against the public VK_ constants of
				// KeyEvent.
				myField = keyEventClass.getField(t2);
			}catch(NoSuchFieldException nfe){
				myField = null;
			}
			if(myField == null){
				// An unknown name reports a runtime error and the item is left out of the list.
				CobolException.runtimeError("Bad TERMINATE value", //$NON-NLS-1$
						"Unable to parse the TERMINATE value (" + t2 + ")", //$NON-NLS-1$ //$NON-NLS-2$
						null);
				continue;
			}else{
				int code = 0;
				try{
					code = myField.getInt(null);
				}catch(IllegalAccessException e){
					
				}
				key.setKeyCode(code);
			}
			terms.addElement(key);
		}
		// Without TERMINATE only ENTER (carriage return, VK_ENTER, no modifier) ends input.
		if(temp == null){
			// Default ENTER key;
			KeyValue k1 = new KeyValue('\r',KeyEvent.VK_ENTER,0);
			normalTerminators = new KeyValue[1];
			normalTerminators[0] = k1;
			return false;
		}else{
			normalTerminators = new KeyValue[terms.size()];
			for(int i = 0;i < terms.size();i++){
				normalTerminators[i] = terms.elementAt(i);
			}
		}
		return true;
	}

	/**
	 * Replace the function key terminator map and rebuild the
	 * terminator arrays.
	 * @param fkTermMap Flag per function key, 2 when the key is not a terminator
	 */
	public static void setFKTerminatorMap(int [] fkTermMap){
		if(fkTermMap == null){
			return;
		}
		// Ensures PFTERMS has been applied first so the supplied values override it, not the other
		// way round.
		if(!terminatorsInitialized){
			initTerminatorArrays();
		}
		if(fkTerminatorMap == null){
			fkTerminatorMap = new int[NUM_FKEYS];
		}
		int max = fkTermMap.length;
		if(max > NUM_FKEYS){
			max = NUM_FKEYS;
		}

		for(int i = 0;i < max;i++){
			fkTerminatorMap[i] = fkTermMap[i];
		}				
		// Rebuild so fkTerminators, allTerminators and numTerminators follow the new map.
		initTerminatorArrays();
	}

	/**
	 * Set the function key terminator map from a list of key numbers.
	 * Listed keys become terminators, all other keys up to the highest
	 * listed key are excluded.
	 * @param fkKeyMap function key numbers (1 based) to treat as terminators
	 */
	public static void setFKTerminatorMapByKey(int [] fkKeyMap){
		int hi = -1;
		if(fkKeyMap == null){
			return;
		}
		for(int i = 0;i < fkKeyMap.length;i++){
			if(fkKeyMap[i] > hi){
				hi = fkKeyMap[i];
			}
		}

		int [] fkTermMap = new int[hi];
		
		for(int i = 0;i < hi;i++){
			fkTermMap[i] = 2;
		}
		
		for(int i = 0;i < fkKeyMap.length;i++){
			int key = fkKeyMap[i] - 1;
			// Zero or negative key numbers are skipped.
			if(key >= 0){
				fkTermMap[key] = 1;
			}
		}
		setFKTerminatorMap(fkTermMap);
	}
	
	
	/**
	 * Return array telling which function keys are terminators.
	 * The default is based on the PFTERMS global parameter.
	 * @return map containing 2 for a key that is not a terminator key
	 */
	public static int [] getFKTerminatorMap(){
		if(!terminatorsInitialized){
			initTerminatorArrays();
		}
		return fkTerminatorMap;
	}

	/**
	 * Return the number of function key terminators.
	 * @return Number of function key terminators.
	 */
	public static int getNumFKTerminators(){
		if(!terminatorsInitialized){
			initTerminatorArrays();
		}
		return numTerminators;
	}

	/**
	 * Retrieve the non function keys treated as terminators,
	 * as defined by the TERMINATE global parameter.
	 * 
	 * @return Array of keys treated as terminator keys
	 */
	public static KeyValue [] getNormalTerminators(){
		if(!terminatorsInitialized){
			initTerminatorArrays();
		}
		return normalTerminators;
	}

	/**
	 * Retrieve the function keys treated as terminators,
	 * as defined by the function key terminator map.
	 * 
	 * @return Array of keys treated as function terminator keys
	 */
	public static KeyValue [] getFKTerminators(){
		if(!terminatorsInitialized){
			initTerminatorArrays();
		}
		return fkTerminators;
	}

	/**
	 * Return an array representing all keys treated as terminators,
	 * function keys first.
	 * 
	 * @return Array of all keys treated as terminator keys
	 */
	public static KeyValue [] getTerminators(){
		if(!terminatorsInitialized){
			initTerminatorArrays();
		}
		return allTerminators;
	}
	
	/**
	 * Return the number of supported function keys.
	 * @return number of supported PF keys
	 */
	public static int getNumFKeys(){
		return NUM_FKEYS;
	}
	
	/** Return value of waitForTerminatorKey
	 * @return Condition specifying if only terminator keys end a wait for input
	 */
	public static boolean getWaitForTerminatorKey(){
		return waitForTerminatorKey;
	}
	
	/** Set value of waitForTerminatorKey
	 * Set condition specifying if only terminator keys end a wait for input
	 */
	public static void setWaitForTerminatorKey(boolean flag){
		waitForTerminatorKey = flag;
	}
	
	/**
	 * A key ends the current field when its configured action terminates or edits; without a
	 * configured action the default edit keys and the accept terminators apply.
	 */
	public static boolean isKeyTerminatesField(KeyEvent evt){
		KeyStrokeAction action = KeyStroke.getKeyStrokeAction(evt);
		if(action == null){
			return defaultIsKeyTerminatesField(evt);
		}
		if(action.isTerminating()){
			return true;
		}
		if(action.isEdit()){
			return true;
		}
		return false;
	}

	public static boolean isKeyTerminatesField(KeyValue kv){
		KeyStrokeAction action = KeyStroke.getKeyStrokeAction(kv);
		if(action == null){
			return defaultIsKeyTerminatesField(kv);
		}
		if(action.isTerminating()){
			return true;
		}
		if(action.isEdit()){
			return true;
		}
		return false;
	}
	
	/**
	 * A key ends the whole accept only when its configured action terminates; without one, control
	 * characters and the terminator tables decide.
	 */
	public static boolean isKeyTerminatesAccept(KeyEvent evt){
		KeyStrokeAction action = KeyStroke.getKeyStrokeAction(evt);
		if(action == null){
			return defaultIsKeyTerminatesAccept(evt);
		}
		return action.isTerminating();
	}
	
	public static boolean isKeyTerminatesAccept(KeyValue kv){
		KeyStrokeAction action = KeyStroke.getKeyStrokeAction(kv);
		if(action == null){
			return defaultIsKeyTerminatesAccept(kv);
		}
		return action.isTerminating();
	}
	
	
	/**
	 * The isEdit* helpers follow the same rule: a configured edit action answers for itself,
	 * otherwise the plain default key decides, with modifiers matched exactly, so Shift-Insert is
	 * not an insert toggle.
	 */
	public static boolean isEditToggleInsert(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_INSERT) && 
					(val.getModifiers() == 0));
		}
		return action.isEditToggleInsert();
	}
	
	public static boolean isEditToggleInsert(KeyEvent val){
		return isEditToggleInsert(KeyStroke.getKeyStrokeAction(val),val) ;
	}
	
	public static boolean isEditBackspace(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_BACK_SPACE) && 
					(val.getModifiers() == 0));
		}
		return action.isEditBackspace();
	}
	
	public static boolean isEditBackspace(KeyEvent val){
		return isEditBackspace(KeyStroke.getKeyStrokeAction(val),val) ;
	}
	
	public static boolean isEditDelete(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_DELETE) && 
					(val.getModifiers() == 0));
		}
		return action.isEditDelete();
	}

	public static boolean isEditDelete(KeyEvent val){
		return isEditDelete(KeyStroke.getKeyStrokeAction(val),val) ;
	}
	
	public static boolean isEditUp(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_UP) && 
					(val.getModifiers() == 0));
		}
		return action.isEditUp();
	}

	public static boolean isEditUp(KeyEvent val){
		return isEditUp(KeyStroke.getKeyStrokeAction(val),val) ;
	}

	public static boolean isEditDown(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_DOWN) && 
					(val.getModifiers() == 0));
		}
		return action.isEditDown();
	}

	public static boolean isEditDown(KeyEvent val){
		return isEditDown(KeyStroke.getKeyStrokeAction(val),val) ;
	}
	
	public static boolean isEditLeft(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_LEFT) && 
					(val.getModifiers() == 0));
		}
		return action.isEditLeft();
	}

	public static boolean isEditLeft(KeyEvent val){
		return isEditLeft(KeyStroke.getKeyStrokeAction(val),val) ;
	}

	public static boolean isEditRight(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_RIGHT) && 
					(val.getModifiers() == 0));
		}
		return action.isEditRight();
	}

	public static boolean isEditRight(KeyEvent val){
		return isEditRight(KeyStroke.getKeyStrokeAction(val),val) ;
	}

	public static boolean isEditHome(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_HOME) && 
					(val.getModifiers() == 0));
		}
		return action.isEditHome();
	}

	public static boolean isEditHome(KeyEvent val){
		return isEditHome(KeyStroke.getKeyStrokeAction(val),val) ;
	}

	public static boolean isEditEnd(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_END) && 
					(val.getModifiers() == 0));
		}
		return action.isEditEnd();
	}

	public static boolean isEditEnd(KeyEvent val){
		return isEditEnd(KeyStroke.getKeyStrokeAction(val),val) ;
	}

	
	/**
	 * Ctrl-Home moves to the first field by default; plain Home stays inside the field.
	 */
	public static boolean isEditMoveToFirstField(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_HOME) && 
					(val.getModifiers() == KeyEvent.CTRL_MASK));
		}
		return action.isEditMoveToFirstField();
	}
	
	public static boolean isEditMoveToFirstField(KeyEvent val){
		return isEditMoveToFirstField(KeyStroke.getKeyStrokeAction(val),val);
	}
	
	public static boolean isEditMoveToLastField(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_END) && 
					(val.getModifiers() == KeyEvent.CTRL_MASK));
		}
		return action.isEditMoveToLastField();
	}

	public static boolean isEditMoveToLastField(KeyEvent val){
		return isEditMoveToLastField(KeyStroke.getKeyStrokeAction(val),val);
	}

	/**
	 * Tab moves to the next field and Shift-Tab to the previous one by default.
	 */
	public static boolean isEditMoveToNextField(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_TAB) && 
					(val.getModifiers() == 0));
		}
		return action.isEditMoveToNextField();
	}

	public static boolean isEditMoveToNextField(KeyEvent val){
		return isEditMoveToNextField(KeyStroke.getKeyStrokeAction(val),val);
	}

	public static boolean isEditMoveToPreviousField(KeyStrokeAction action,KeyEvent val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_TAB) && 
					(val.getModifiers() == KeyEvent.SHIFT_MASK));
		}
		return action.isEditMoveToPreviousField();
	}

	public static boolean isEditMoveToPreviousField(KeyEvent val){
		return isEditMoveToPreviousField(KeyStroke.getKeyStrokeAction(val),val);
	}

	
	
	public static boolean isEditToggleInsert(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_INSERT) && 
					(val.getModifiers() == 0));
		}
		return action.isEditToggleInsert();
	}
	
	public static boolean isEditToggleInsert(KeyValue val){
		return isEditToggleInsert(KeyStroke.getKeyStrokeAction(val),val) ;
	}
	
	public static boolean isEditBackspace(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_BACK_SPACE) && 
					(val.getModifiers() == 0));
		}
		return action.isEditBackspace();
	}
	
	public static boolean isEditBackspace(KeyValue val){
		return isEditBackspace(KeyStroke.getKeyStrokeAction(val),val) ;
	}
	
	public static boolean isEditDelete(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_DELETE) && 
					(val.getModifiers() == 0));
		}
		return action.isEditDelete();
	}

	public static boolean isEditDelete(KeyValue val){
		return isEditDelete(KeyStroke.getKeyStrokeAction(val),val) ;
	}
	
	public static boolean isEditUp(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_UP) && 
					(val.getModifiers() == 0));
		}
		return action.isEditUp();
	}

	public static boolean isEditUp(KeyValue val){
		return isEditUp(KeyStroke.getKeyStrokeAction(val),val) ;
	}

	public static boolean isEditDown(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_DOWN) && 
					(val.getModifiers() == 0));
		}
		return action.isEditDown();
	}

	public static boolean isEditDown(KeyValue val){
		return isEditDown(KeyStroke.getKeyStrokeAction(val),val) ;
	}
	
	public static boolean isEditLeft(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_LEFT) && 
					(val.getModifiers() == 0));
		}
		return action.isEditLeft();
	}

	public static boolean isEditLeft(KeyValue val){
		return isEditLeft(KeyStroke.getKeyStrokeAction(val),val) ;
	}

	public static boolean isEditRight(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_RIGHT) && 
					(val.getModifiers() == 0));
		}
		return action.isEditRight();
	}

	public static boolean isEditRight(KeyValue val){
		return isEditRight(KeyStroke.getKeyStrokeAction(val),val) ;
	}

	public static boolean isEditHome(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_HOME) && 
					(val.getModifiers() == 0));
		}
		return action.isEditHome();
	}

	public static boolean isEditHome(KeyValue val){
		return isEditHome(KeyStroke.getKeyStrokeAction(val),val) ;
	}

	public static boolean isEditEnd(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_END) && 
					(val.getModifiers() == 0));
		}
		return action.isEditEnd();
	}

	public static boolean isEditEnd(KeyValue val){
		return isEditEnd(KeyStroke.getKeyStrokeAction(val),val) ;
	}

	
	public static boolean isEditMoveToFirstField(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_HOME) && 
					(val.getModifiers() == KeyEvent.CTRL_MASK));
		}
		return action.isEditMoveToFirstField();
	}
	
	public static boolean isEditMoveToFirstField(KeyValue val){
		return isEditMoveToFirstField(KeyStroke.getKeyStrokeAction(val),val);
	}
	
	public static boolean isEditMoveToLastField(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_END) && 
					(val.getModifiers() == KeyEvent.CTRL_MASK));
		}
		return action.isEditMoveToLastField();
	}

	public static boolean isEditMoveToLastField(KeyValue val){
		return isEditMoveToLastField(KeyStroke.getKeyStrokeAction(val),val);
	}

	public static boolean isEditMoveToNextField(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_TAB) && 
					(val.getModifiers() == 0));
		}
		return action.isEditMoveToNextField();
	}

	public static boolean isEditMoveToNextField(KeyValue val){
		return isEditMoveToNextField(KeyStroke.getKeyStrokeAction(val),val);
	}

	public static boolean isEditMoveToPreviousField(KeyStrokeAction action,KeyValue val){
		if(action == null || !action.isEdit()){
			return ((val.getKeyCode() == KeyEvent.VK_TAB) && 
					(val.getModifiers() == KeyEvent.SHIFT_MASK));
		}
		return action.isEditMoveToPreviousField();
	}

	public static boolean isEditMoveToPreviousField(KeyValue val){
		return isEditMoveToPreviousField(KeyStroke.getKeyStrokeAction(val),val);
	}

	/**
	 * Paging and arrow keys, and Home and End, end the current field when no key stroke action is
	 * configured.
	 */
	private static boolean isDefaultEditKey(int keyCode){
		switch(keyCode){
			case KeyEvent.VK_PAGE_DOWN:
			case KeyEvent.VK_PAGE_UP:
			case KeyEvent.VK_END:
			case KeyEvent.VK_HOME:
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_UP:
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_DOWN:
				return true;
			default:
		}
		return false;
	}
	
	private static boolean defaultIsKeyTerminatesAccept(KeyEvent evt){
		char c = evt.getKeyChar();
		// Any control character except backspace ends the accept, whether or not it is in the
		// terminator tables, so Escape and Enter always qualify here.
		if(c != '\b' && c < ' '){
			// Control character other than backspace
			return true;
		}
		KeyValue [] terminators = getTerminators();
		if(terminators != null){
			for(int i = 0;i < terminators.length;i++){
				KeyValue kv = terminators[i];
				if(kv == null){
					continue;
				}
				if(kv.equals(evt)){
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean defaultIsKeyTerminatesAccept(KeyValue kv){
		char c = kv.getKeyChar();
		if(c != '\b' && c < ' '){
			// Control character other than backspace
			return true;
		}
		KeyValue [] terminators = getTerminators();
		if(terminators != null){
			for(int i = 0;i < terminators.length;i++){
				KeyValue termKV = terminators[i];
				if(termKV == null){
					continue;
				}
				if(termKV.equals(kv)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Check if the key ends the current field when no key stroke action is defined.
	 * @param evt key event to test
	 * @return true for default edit keys and keys that terminate the accept
	 */
	private static boolean defaultIsKeyTerminatesField(KeyEvent evt){
		if(evt == null){
			return false;
		}
		if(isDefaultEditKey(evt.getKeyCode())){
			return true;
		}
		return defaultIsKeyTerminatesAccept(evt);		
	}

	private static boolean defaultIsKeyTerminatesField(KeyValue kv){
		if(kv == null){
			return false;
		}
		if(isDefaultEditKey(kv.getKeyCode())){
			return true;
		}
		return defaultIsKeyTerminatesAccept(kv);		
	}


	//////////////////////////////////////////////////////////////
	// Object Specific methods and variables
	//////////////////////////////////////////////////////////////
	
	public void setIOHandle(Handle h){
		ioHandle = h;
	}
	
	public Handle getIOHandle(){
		return ioHandle;
	}
	
	/////////////////////////////////////////////////////////////
	// Allocators
	/////////////////////////////////////////////////////////////

	public static IO allocateIO(Handle windowHandle){
		// Each window gets its own device name, such as "CONSOLE:HANDLE_5", so its IO object is
		// kept apart from the plain console.
		return allocateIO("CONSOLE:HANDLE_" + windowHandle.getHandleNumber()); //$NON-NLS-1$
	}
	
	/**
	 * Allocate a new terminal object. 
	 * @param hasGUI condition that determines if the terminal should present a GUI interface
	 * @param gosyserr condition that determines if the terminal should be directed to SYSERR
	 * @param gosysout condition that determines if the terminal should directed to SYSOUT
	 * @return allocated new IO object based on current XOpenScreen class.
	 */
	private static IO allocateXOpenScreen(boolean hasGUI,boolean gosyserr,boolean gosysout){
		return new XOpenScreen(hasGUI,gosyserr,gosysout);
	}
	
	/**
	 * Allocate a new terminal object. 
	 * @return allocated new IO object based on current XOpenScreen class.
	 */
	private static IO allocateXOpenScreen(){
		return new XOpenScreen();
	}
	
	/**
	 * Any failure to load or build the class, including a missing class, yields null rather than
	 * an exception.
	 */
	private static IO allocateIOInstance(String className){
		try{
			Class<?> c = Class.forName(className);
			return (IO) c.newInstance();
		}catch (Throwable t){
				return null;
		}
	}
	
	/**
	 * Allocate a new IO object. Connect it to 
	 * the file description.
	 * <p>
	 * File Description is either an environment variable name (console or system)
	 * or <strong>specific</strong> file name.
	 * @param name Logical (CONSOLE or SYSTEM) or Physical (symbolic name/relative path) 
	 * @return allocated new IO object
	 */
	public static IO allocateIO(String name) {
		// Names are normalized to upper-case device plus the descriptor after the first colon,
		// which keeps its case. "console:Log.txt" is stored under "CONSOLE:Log.txt".
		if(name == null) return null;
		int index;
		String d = name;
		String fd = ""; //$NON-NLS-1$
		IO myIO = null;
		
		if((index = d.indexOf(":")) >= 0){ //$NON-NLS-1$
			// A trailing colon leaves the descriptor empty, so "CONSOLE:" and "CONSOLE" are
			// different keys in openFiles.
			if(index < (d.length() - 1)){
				fd = (d.substring(index + 1));
			}
			d = (d.substring(0,index)).toUpperCase();
			name = d + ":" + fd; //$NON-NLS-1$
			myIO = openFiles.get(name);
			if(myIO != null){
				return myIO;
			}
		}else{
			d = d.toUpperCase();	
			name = d;
			myIO = openFiles.get(d);
			if(myIO != null){
				return myIO;
			}
		}

		// ioRegistry holds the output side and ioCache the input side; one base object is shared
		// under several aliases in both.
		if(ioRegistry != null){
			myIO = ioRegistry.get(d);
		}
		
		if(myIO == null){
			if(ioCache != null){
				myIO = ioCache.get(d);
			}
				
			if(myIO == null){
				if(ioCache == null){
					ioCache = new Hashtable<String,IO>();
				}
				if(ioRegistry == null){
					ioRegistry = new Hashtable<String,IO>();
				}
		
				// One base object serves all standard-stream aliases; the aliases go into the two
				// tables only as listed below, so some are found through only one of them.
				if("SYSTEM".equals(d) || "SYSOUT".equals(d) || "SYSIN".equals(d) || "STDOUT".equals(d) || "STDIN".equals(d)){ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					myIO = allocateXOpenScreen(false,false,true);
					ioRegistry.put("SYSTEM", myIO); //$NON-NLS-1$
					ioCache.put("SYSTEM", myIO); //$NON-NLS-1$
					ioRegistry.put("SYSOUT", myIO); //$NON-NLS-1$
					ioCache.put("SYSIN", myIO); //$NON-NLS-1$
					ioRegistry.put("STDOUT", myIO); //$NON-NLS-1$
					ioCache.put("STDIN", myIO); //$NON-NLS-1$
				}else if("SYSERR".equals(d) || "STDERR".equals(d)){ //$NON-NLS-1$ //$NON-NLS-2$
					myIO = allocateXOpenScreen(false, true, false);
					ioRegistry.put("SYSERR", myIO); //$NON-NLS-1$
					ioRegistry.put("STDERR", myIO); //$NON-NLS-1$
				}else if("CONSOLE".equals(d)){ //$NON-NLS-1$
					myIO = allocateXOpenScreen();
					ioRegistry.put("CONSOLE", myIO); //$NON-NLS-1$
					ioCache.put("CONSOLE", myIO); //$NON-NLS-1$
				}else if("SERVLET".equals(d)){ //$NON-NLS-1$
					// allocateIOInstance returns null rather than throwing, so this fallback to
					// SYSTEM runs only on an unexpected error from the table updates.
					try{
						myIO = allocateIOInstance("com.welbenex.ecs.exec.ServletScreen"); //$NON-NLS-1$
						ioRegistry.put("SERVLET", myIO); //$NON-NLS-1$
						ioCache.put("SERVLET", myIO); //$NON-NLS-1$
					}catch (Throwable servletsNotPresent){
							myIO = ioRegistry.get("SYSTEM"); //$NON-NLS-1$
							if(myIO == null){
								myIO = allocateIO("SYSTEM"); //$NON-NLS-1$
							}
							if(myIO != null){
								ioRegistry.put("SERVLET", myIO); //$NON-NLS-1$
								ioCache.put("SERVLET", myIO); //$NON-NLS-1$
							}
					}
				}else if("I-O-FEEDBACK".equals(d)){ //$NON-NLS-1$
					try{
						myIO = allocateIOInstance("com.welbenex.ecs.exec.AS400IOFeedback"); //$NON-NLS-1$
						ioCache.put("I-O-FEEDBACK", myIO); //$NON-NLS-1$
					}catch (Throwable e){
							
					}
				}else if("OPEN-FEEDBACK".equals(d)){ //$NON-NLS-1$
					try{
						myIO = allocateIOInstance("com.welbenex.ecs.exec.AS400OpenFeedback"); //$NON-NLS-1$
						ioCache.put("OPEN-FEEDBACK", myIO); //$NON-NLS-1$
					}catch (Throwable e){
						
					}
				}else if("PIP-DATA".equals(d)){ //$NON-NLS-1$
					try{
						myIO = allocateIOInstance("com.welbenex.ecs.exec.AS400PIPData"); //$NON-NLS-1$
						ioCache.put("PIP-DATA", myIO); //$NON-NLS-1$
					}catch (Throwable e){
						
					}
				}else if("ATTRIBUTE-DATA".equals(d)){ //$NON-NLS-1$
					try{
						myIO = allocateIOInstance("com.welbenex.ecs.exec.AS400AttributeData"); //$NON-NLS-1$
						ioCache.put("ATTRIBUTE-DATA", myIO); //$NON-NLS-1$
					}catch (Throwable e){
						
					}
				}else if("DATA-AREA".equals(d)){ //$NON-NLS-1$
					try{
						myIO = allocateIOInstance("com.welbenex.ecs.exec.AS400DataArea"); //$NON-NLS-1$
						ioCache.put("DATA-AREA", myIO); //$NON-NLS-1$
						ioRegistry.put("DATA-AREA", myIO); //$NON-NLS-1$
					}catch (Throwable e){
						
					}
				}else if("LOCAL-DATA".equals(d)){ //$NON-NLS-1$
					try{
						myIO = allocateIOInstance("com.welbenex.ecs.exec.AS400LocalData"); //$NON-NLS-1$
						ioCache.put("LOCAL-DATA", myIO); //$NON-NLS-1$
						ioRegistry.put("LOCAL-DATA", myIO); //$NON-NLS-1$
					}catch (Throwable e){
						
					}
				}
				// Unknown device names and classes that failed to load return null and leave
				// openFiles unchanged.
				if(myIO == null){
					return null;
				}
			}
		}
		// The base object is only a factory; each name gets its own instance from newInstance, and
		// later calls with the same normalized name return that instance.
		myIO = myIO.newInstance(fd);
		openFiles.put(name, myIO);		
		return myIO;
	}

	///////////////////////////////////////////////////////////
	// Access to preset MEMBER COBOL variables
	///////////////////////////////////////////////////////////

	/**
	 * Return the CURSOR variable of the running program, if used.
	 */
	public static Variable getCursor(){
		return cursor;
	}
	
	/**
	 * Set the CURSOR variable of the running program.
	 */
	public static void setCursor(Variable myCursor){
		cursor = myCursor;
	}
	
	/**
	 * Return Cursor for Wang programs
	 * @return Variable receiving the Wang cursor position
	 */
	public static Variable getWangCursor(){
		return wangCursor;
	}
	
	/**
	 * Set Cursor for Wang programs
	 */
	public static void setWangCursor(Variable v){
		wangCursor = v;
	}

	/**
	 * Return PF key variable for Wang programs
	 */
	public static Variable getWangPFKey(){
		return wangPFKey;
	}
	
	/**
	 * Set PF key for Wang programs
	 */
	public static void setWangPFKey(Variable v){
		wangPFKey = v;
	}

	/**
	 * Return the CRT STATUS variable of the running program, if used.
	 */
	public static Variable getCRTStatus(){
		return status;
	}
	
	/**
	 * Set the CRT STATUS variable of the running program.
	 */
	public static void setCRTStatus(Variable myStatus){
		status = myStatus;
	}
	
	/**
	 * The screen control group is read as four consecutive children: accept-control,
	 * control-value, control-handle, control-id. A null or shorter group leaves the missing fields
	 * null.
	 */
	public static void setScreenControl(Variable v){
		try{
			// Cleared first so a failing lookup never leaves fields from the previous group.
			acceptControl = null;
			controlValue = null;
			controlHandle = null;
			controlId = null;
			acceptControl = v.getChild();
			controlValue = acceptControl.getSibling();
			controlHandle = controlValue.getSibling();
			controlId = controlHandle.getSibling();
		}catch(Throwable e){
			
		}
	}
	
	/**
	 * The event status group is read as seven consecutive children: type, window, control-handle,
	 * control-id, data-1, data-2, return-action.
	 */
	public static void setEventStatus(Variable v){
		eventStatus = v;
		try{
			eventType = null;
			eventWindow = null;
			eventControlHandle = null;
			eventControlId = null;
			eventData1 = null;
			eventData2 = null;
			eventAction = null;
			eventType = v.getChild();
			eventWindow = eventType.getSibling();
			eventControlHandle = eventWindow.getSibling();
			eventControlId = eventControlHandle.getSibling();
			eventData1 = eventControlId.getSibling();
			eventData2 = eventData1.getSibling();
			eventAction = eventData2.getSibling();
		}catch(Throwable e){
			
		}
	}

	private static void updateEventStatusToDefaults(){
		if(eventType != null){
			 eventType.move(0);
		}
		if(eventWindow != null){
			eventWindow.move(Handle.NULL);
		}
		if(eventControlHandle != null){
			eventControlHandle.move(Handle.NULL);
		}
		if(eventControlId != null){
			eventControlId.move(0);					
		}
		if(eventData1 != null){
			eventData1.move(0);
		}
		if(eventData2 != null){
			eventData2.move(0);
		}
		if(eventAction != null){
			eventAction.move(0);
		}		
	}
	
	/**
	 * Each field is moved on its own so a failure in one still updates the others. A null event
	 * resets all fields to zero or the null handle.
	 */
	private static boolean updateEventStatus(AcceptEvent evt){
		try{
			if(evt == null){
				// Reset the event status to its defaults
				updateEventStatusToDefaults();
				return true;
			}
			try{
				if(eventType != null){				
					eventType.move(evt.getEventType());
				}
			}catch(Throwable e){
				
			}
			
			try{
				if(eventWindow != null){				
					eventWindow.move(evt.getWindow());
				}
			}catch(Throwable e){
				
			}

			try{
				if(eventControlHandle != null){				
					eventControlHandle.move(evt.getControlHandle());
				}
			}catch(Throwable e){
				
			}

			try{
				if(eventControlId != null){				
					eventControlId.move(evt.getControlId());
				}
			}catch(Throwable e){
				
			}
			
			try{
				if(eventData1 != null){				
					eventData1.move(evt.getEventData1());
				}
			}catch(Throwable e){
				
			}

			try{
				if(eventData2 != null){				
					eventData2.move(evt.getEventData2());
				}
			}catch(Throwable e){
				
			}
			
			try{
				if(eventAction != null){				
					// return-action is always cleared so an event procedure starts with 0 and can
					// set its own value.
					eventAction.move(0);
				}
			}catch(Throwable e){
				
			}

			
			return true;
		}catch(Throwable e){
			return false;
		}
	}
	
	/**
	 * Update the CRT status and the event status from an accept event.
	 */
	public static boolean updateStatus(AcceptEvent evt){
		
		try{
			boolean result = updateCRTStatus(evt);
			updateEventStatus(evt);
			return result;
		}catch(Throwable e){
			return false;
		}
	}

	/**
	 * Returns the return-action value set by the procedure, or -1 with no event, no procedure or
	 * no event status group. The caller's event status is saved before and restored after the
	 * procedure, so nested events don't leak into it.
	 */
	public static int processEventProcedure(AcceptEvent evt,ProcedurePointer p){
		if(evt == null || p == null) return -1;
		int val = -1;
		String buffer = null;
		
		
		Object lockObject = p.getLockObject();
		synchronized(lockObject){
			if(eventStatus != null){
				buffer = eventStatus.toString();
			}
			updateEventStatus(evt);
			p.perform();
			if(eventAction != null){
				val = eventAction.toInt();
			}
			if(buffer != null){
				eventStatus.setString(buffer);
			}
		}
		return val;
	}
	
	public static boolean updateStatus(KeyValue kv){
		boolean result = updateCRTStatus(kv);
		updateEventStatus(null);
		return result;		
	}
	
	/**
	 * Update the CRT status from an accept event.
	 */
	public static boolean updateCRTStatus(AcceptEvent evt){
		if(evt == null || evt.isTimeout()){
			// no event or timed out
			setCRTStatusKey(3, 0, evt == null ? 0 : evt.getExceptionValue());
			return false;
		}else if(evt.isExceptionCondition()){
			// Exception values keep their full value in key3 while key2 holds only the low byte,
			// so 0x101 gives key2 1 and key3 257.
			setCRTStatusKey(STATUS_KEY1_USER_FUNC, evt.getExceptionValue() & 0xFF, evt.getExceptionValue());
			return false;
		}else if(evt.isKey()){
			return updateCRTStatus(new KeyValue((KeyEvent)(evt.getEventObject())));
		}else{
			// Non-key terminations report key1 0 and key2 48, the character '0'.
			setCRTStatusKey(STATUS_KEY1_OK, 48, evt.getTerminationValue());
			return true;
		}
	}
	
	/**
	 * Map keyboard event to key code based on style for 
	 * characters when key code is mapped to CRTSTATUS.
	 * <br><br>
	 * Map the KeyValue to the appropriate character specified by the KEYCODESTYLE
	 * parameter for MF Style, Acu Style, Java key codes or plain characters.
	 * @param terminator KeyValue for key stroke or mnemonic
	 * @return integer value representing code to place in COBOL CRTSTATUS
	 */
	private static int mapKeyCodeStyle(KeyValue terminator){
		if(keyCodeStyle < 0){
			keyCodeStyle = ACU_STYLE;
			try{
				String style = RuntimeEnvironment.getGlobalParameter("KEYCODESTYLE"); //$NON-NLS-1$
				if(style != null){
					if("MF".equalsIgnoreCase(style)){ //$NON-NLS-1$
						keyCodeStyle = MF_STYLE;
					}else if("JAVA".equalsIgnoreCase(style)){ //$NON-NLS-1$
						keyCodeStyle = JAVA_STYLE;
					}else if("CHAR".equalsIgnoreCase(style)){ //$NON-NLS-1$
						keyCodeStyle = CHAR_STYLE;
					}else if("OLD".equalsIgnoreCase(style)){ //$NON-NLS-1$
						keyCodeStyle = CHAR_STYLE;
					}else if("ACU".equalsIgnoreCase(style)){ //$NON-NLS-1$
						keyCodeStyle = ACU_STYLE;
					}else if("ACUCOBOL".equalsIgnoreCase(style)){ //$NON-NLS-1$
						keyCodeStyle = ACU_STYLE;
					}else if("ACUCORP".equalsIgnoreCase(style)){ //$NON-NLS-1$
						keyCodeStyle = ACU_STYLE;
					}else{
						try{
							keyCodeStyle = Integer.valueOf(style);
						}catch(Exception e){
							
						}
					}
				}
			}catch(Throwable t){
				keyCodeStyle = CHAR_STYLE;
			}
		}
		int ch = terminator.getKeyChar();
		if(keyCodeStyle == JAVA_STYLE){
			// Only the low byte of the key code is kept. Example: VK_F1 (0x70) gives 112.
			ch = (char)(terminator.getKeyCode() & 0xFF);
		}else if(keyCodeStyle == MF_STYLE){
			// 27 is Escape and 65535 is KeyEvent.CHAR_UNDEFINED, the character of keys that
			// produce none. Escape becomes 0; other character keys keep their character.
			if(ch == 27 || ch == 65535){
				int code = terminator.getKeyCode();
				if(ch == 27){
					ch = 0;					
				}else if(code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F10){					
					// F1 - F10
					ch = (char)(code - KeyEvent.VK_F1 + 1);
					int modifier = terminator.getKeyModifier();
					if(modifier == KeyEvent.SHIFT_MASK){
						ch+= 10;
					}else if(modifier == KeyEvent.CTRL_MASK){	
						ch += 20;
					}else if(modifier == KeyEvent.ALT_MASK){	
						ch += 30;
					}
				}else if(code >= KeyEvent.VK_F11 && code <= KeyEvent.VK_F12){					
					// F11 - F12
					ch = (char)(code - KeyEvent.VK_F11 + 91);
					int modifier = terminator.getKeyModifier();
					if(modifier == KeyEvent.SHIFT_MASK){
						ch+= 2;
					}else if(modifier == KeyEvent.CTRL_MASK){	
						ch += 4;
					}else if(modifier == KeyEvent.ALT_MASK){	
						ch += 6;
					}										
				}else if(code == KeyEvent.VK_PAGE_UP){
					// Scroll up
					ch = 53;
					int modifier = terminator.getKeyModifier();
					if(modifier == KeyEvent.CTRL_MASK){	
						ch = 55;
					}						
				}else if(code == KeyEvent.VK_PAGE_DOWN){
					// Scroll down
					ch = 54;
					int modifier = terminator.getKeyModifier();
					if(modifier == KeyEvent.CTRL_MASK){	
						ch = 56;
					}						
				}				
			}
		}else if(keyCodeStyle == ACU_STYLE){
			// A line feed is reported as carriage return 13, so both Enter forms give the same
			// value.
			if(ch == 10){
				ch = 13;
			}else if(ch == 65535){
				int code = terminator.getKeyCode();
				if(code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F10){					
					// F1 - F10
					ch = (char)(code - KeyEvent.VK_F1 + 1);
					int modifier = terminator.getKeyModifier();
					if(modifier == KeyEvent.SHIFT_MASK){
						ch+= 10;
					}else if(modifier == KeyEvent.CTRL_MASK){	
						ch += 20;
					}else if(modifier == KeyEvent.ALT_MASK){	
						ch += 30;
					}
				}else if(code >= KeyEvent.VK_F11 && code <= KeyEvent.VK_F12){					
					// F11 - F12
					ch = (char)(code - KeyEvent.VK_F11 + 91);
					int modifier = terminator.getKeyModifier();
					if(modifier == KeyEvent.SHIFT_MASK){
						ch+= 2;
					}else if(modifier == KeyEvent.CTRL_MASK){	
						ch += 4;
					}else if(modifier == KeyEvent.ALT_MASK){	
						ch += 6;
					}										
				}else if(code == KeyEvent.VK_PAGE_UP){
					// Scroll up
					ch = 67;
					int modifier = terminator.getKeyModifier();
					if(modifier == KeyEvent.CTRL_MASK){	
						ch = 55;
					}						
				}else if(code == KeyEvent.VK_PAGE_DOWN){
					// Scroll down
					ch = 68;
					int modifier = terminator.getKeyModifier();
					if(modifier == KeyEvent.CTRL_MASK){	
						ch = 56;
					}						
				}				
			}
		}
		
		return ch;
	}
	
	/**
	 * Update the CRT status from the key that terminated an accept.
	 */
	public static boolean updateCRTStatus(KeyValue terminator){
		// With no key, ENTER is assumed: key1 0, key2 49 ('1'), key3 13.
		if(terminator == null){
			// default to return key
			setCRTStatusKey(STATUS_KEY1_OK, 49, 13);
			return true;
		}
		// A configured key stroke action takes priority over the terminator tables.
		KeyStrokeAction action = KeyStroke.getKeyStrokeAction(terminator);
		if(action != null){
			if(action.isException()){
				setCRTStatusKey(STATUS_KEY1_USER_FUNC, action.getException() & 0xFF, action.getException());
				return false;
			}else{
				setCRTStatusKey(STATUS_KEY1_OK, 48, action.getTermination());
				return true;
			}
		}else{
			KeyValue [] normals = getNormalTerminators();
			// TERMINATE keys report key1 0, key2 48 and the style-mapped key code in key3.
			for(int i = 0;i < normals.length;i++){
				if(terminator.equals(normals[i])){
					// Normal terminator key
					int ch = mapKeyCodeStyle(terminator);
					setCRTStatusKey(STATUS_KEY1_OK, 48, ch);
					return true;
				}
			}
			int [] map = getFKTerminatorMap();
			int index = -1;
			switch(terminator.getKeyCode()){
				case KeyEvent.VK_F1:
					index = 0;
					break;
				case KeyEvent.VK_F2:
					index = 1;
					break;
				case KeyEvent.VK_F3:
					index = 2;
					break;
				case KeyEvent.VK_F4:
					index = 3;
					break;
				case KeyEvent.VK_F5:
					index = 4;
					break;
				case KeyEvent.VK_F6:
					index = 5;
					break;
				case KeyEvent.VK_F7:
					index = 6;
					break;
				case KeyEvent.VK_F8:
					index = 7;
					break;
				case KeyEvent.VK_F9:
					index = 8;
					break;
				case KeyEvent.VK_F10:
					index = 9;
					break;
				case KeyEvent.VK_F11:
					index = 10;
					break;
				case KeyEvent.VK_F12:
					index = 11;
					break;
				case KeyEvent.VK_ESCAPE:
					// Escape takes slot 27 of the function key map and is reported with key2 28;
					// modifiers are not added to it.
					index = 27;
					break;
			}
			
			
			// Keys that are neither terminators nor function keys report key1 9 with zero for the
			// other keys.
			if(index >= 0 && index < map.length){
				if(index < 12){
					// Modifiers move F1-F12 into the same slot ranges used by setupFKTerminators:
					// Shift-F2 uses slot 13 and is reported as key2 14.
					if(terminator.getKeyModifier() == KeyEvent.SHIFT_MASK){
						index += 12;
					}else if(terminator.getKeyModifier() == KeyEvent.CTRL_MASK){
						index += 24;
					}else if(terminator.getKeyModifier() == KeyEvent.ALT_MASK){
						index += 36;						
					}
				}
				// Excluded keys report key1 2, others key1 1; both results return false because
				// the accept did not end on a terminator.
				if(map[index] != 1){
					// operating system defined function key
					int ch = mapKeyCodeStyle(terminator);
					setCRTStatusKey(STATUS_KEY1_SYS_FUNC, index + 1, ch);
					return false;
				}else{
					int ch = mapKeyCodeStyle(terminator);
					setCRTStatusKey(STATUS_KEY1_USER_FUNC, index + 1, ch );
					return false;
				}
			}else{
				setCRTStatusKey(STATUS_KEY1_ERROR, 0, 0);
				return false;
			}
		}	
	}

	///////////////////////////////////////////////////////////////////
	// Externally resolvable status 
	////////////////////////////////////////////////////////////////////
	
	/**
	 * Get the cached first CRT status key
	 * @return first CRT status key
	 */
	public static int getExternalCRTStatusKey1(){
		return externalCRTStatusKey1;
	}

	/**
	 * Get the cached second CRT status key
	 * @return second CRT status key
	 */
	public static int getExternalCRTStatusKey2(){
		return externalCRTStatusKey2;
	}	

	/**
	 * Get the cached third CRT status key
	 * @return third CRT status key
	 */
	public static int getExternalCRTStatusKey3(){
		return externalCRTStatusKey3;
	}	

	/**
	 * Get the cached cursor line
	 * @return cursor line
	 */
	public static int getExternalLineNumber(){
		return externalLineNumber;
	}
	
	/**
	 * Get the cached cursor column
	 * @return cursor column
	 */
	public static int getExternalColumnNumber(){
		return externalColumnNumber;
	}
	
	/**
	 * Get value associated with the External Key terminated input value place into CRTSTATUS
	 * @return value associated the External Key terminated input value place into CRTSTATUS
	 */
	public static int getExternalKeyTerminatedInput(){
		return externalKeyTerminatedInput;
	}	
	
	/**
	 * Set the cached first CRT status key
	 * @param number first CRT status key
	 */
	public static void setExternalCRTStatusKey1(int number){
		externalCRTStatusKey1 = number;
	}

	/**
	 * Set the cached second CRT status key
	 * @param number second CRT status key
	 */
	public static void setExternalCRTStatusKey2(int number){
		externalCRTStatusKey2 = number;
	}	

	/**
	 * Set the cached third CRT status key
	 * @param number third CRT status key
	 */
	public static void setExternalCRTStatusKey3(int number){
		externalCRTStatusKey3 = number;
	}	
	
	/**
	 * Set the cached cursor line
	 * @param number cursor line
	 */
	public static void setExternalLineNumber(int number){
		externalLineNumber = number;
	}
	
	/**
	 * Set the cached cursor column
	 * @param number cursor column
	 */
	public static void setExternalColumnNumber(int number){
		externalColumnNumber = number;
	}

	/**
	 * Set value associated with the External Key terminated input value place into CRTSTATUS
	 * @param number value associated the External Key terminated input value place into CRTSTATUS
	 */
	public static void setExternalKeyTerminatedInput(int number){
		externalKeyTerminatedInput = number;
	}
	
	
	/**
	 * This method returns true when crtStatus key1 is 0 and key2 is 0.
     * @return True if user pressed enter or terminating key otherwise false
	 */
	public static final boolean isOperatorPressedTerminatorKey(){
		return (externalCRTStatusKey1 == STATUS_KEY1_OK) && 
			   (externalCRTStatusKey2 == STATUS_KEY2_TERMINATOR);
	}
	
	/**
	 * This method returns true when crtStatus key1 is 0 and key2 is 1.
     * @return True if cursor to move to next field after operator entered last 
     * character of the last field. 
	 */
	public static final boolean isAutoSkipOutOfLastField(){
		return (externalCRTStatusKey1 == STATUS_KEY1_OK) && 
				   (externalCRTStatusKey2 == STATUS_KEY2_AUTOSKIP);		
	}
	
	/**
	 * This method returns true when crtStatus key1 is 1.
     * @return True if a user defined function key ended the input
	 */
	public static final boolean isUserDefinedFunctionKey(){
		return externalCRTStatusKey1 == STATUS_KEY1_USER_FUNC;		
	}
	
	/**
	 * This method returns true when crtStatus key1 is 2.
     * @return true if an operating system defined function key ended the input
	 */
	public static final boolean isImplementationDependentFunctionKey(){
		return externalCRTStatusKey1 == STATUS_KEY1_SYS_FUNC;				
	}
	
	/**
	 * Returns key that terminates accept.
	 * @return Terminator key value
	 */
	public static final int getControlKey(){
		return getExternalKeyTerminatedInput();
	}
	
	/**
	 * Store the three CRT status keys in the cache and in the
	 * CRT STATUS variable. A numeric CRT STATUS receives key3 only.
	 * Key1 is stored as a digit, or as binary when the CRTKEY1
	 * parameter starts with B.
	 * @param number representing key1
	 * @param number2 representing key2
	 * @param number3 representing key3
	 * @return boolean condition if variable is defined and was updated
	 */
	public static boolean setCRTStatusKey(int number,int number2,int number3){
		externalCRTStatusKey1 = number;
		externalCRTStatusKey2 = number2;
		externalCRTStatusKey3 = number3;
		
		setExternalKeyTerminatedInput(number3);
		
		if(status == null) return false;
		// A numeric CRT STATUS receives only key3, the terminating key value.
		if(status instanceof Numeric){
			status.move(number3);
			return true;
		}
		// Only key1 values 0, 1, 2 and 9 are written to the variable; others, such as the timeout
		// value 3, leave it unchanged and return false.
		if( number == STATUS_KEY1_OK ||
			number == STATUS_KEY1_USER_FUNC || 
			number == STATUS_KEY1_SYS_FUNC ||
			number == STATUS_KEY1_ERROR){
			// flushToMemory comes before the per-character writes below.
			status.flushToMemory();
			// CRTKEY1 is read once; a value starting with B stores key1 as a binary byte,
			// otherwise as a digit. Example: key1 1 is stored as '1', or as char 1 with B.
			if(BINARY_CRTKEY1 < 0){
				BINARY_CRTKEY1 = 0;
				try{
					String s = RuntimeEnvironment.getGlobalParameter("CRTKEY1"); //$NON-NLS-1$
					if(s != null){
						s = s.toUpperCase();
						if(s.startsWith("B")){ //$NON-NLS-1$
							BINARY_CRTKEY1 = 1;
						}
					}					
				}catch(Throwable t){
					BINARY_CRTKEY1 = 0;
				}
			}
			if(BINARY_CRTKEY1 > 0){
				status.setChar(0,(char)number);
			}else{
				status.setChar(0,(char)('0' + number));
			}
			// key2 outside a byte leaves the second and third characters unchanged and returns
			// false after key1 has been written.
			if(number2 < 0 || number2 > 255){
				return false;
			}
			// Wang programs get key2 as their PF key number only for 1-48, the supported function
			// key range.
			if(wangPFKey != null && number2 > 0 && number2 < 49){
				wangPFKey.move(number2);
			}
			
			// Shorter CRT STATUS fields receive only as many keys as they have characters.
			if(status.length() < 2) return true;
			// Special case which requires user-function and terminating keys to match
			if(keyCodeStyle == MF_STYLE && number == STATUS_KEY1_USER_FUNC){
				status.setChar(1,(char)number3);
			}else{
				status.setChar(1,(char)number2);
			}

			if(status.length() < 3) return true;
			status.setChar(2,(char)number3);
			return true;
		}else{
			return false;
		}		
	}
	
	/**
	 * Return KEY1 value from CRTSTATUS variable.
	 * @return number representing key1
	 */
	public static int getCRTStatusKey1(){
		int digit;
		if(status == null) return -1;
		status.flushToMemory();
		digit = status.getChar(0);
		
		// Reverses the digit form of key1; a binary key1 is returned as stored.
		if(digit >= '0' && digit <= '9' ){
			return digit - '0';
		}
		return digit;
	}

	/**
	 * Store KEY1 value into the CRTSTATUS variable.
	 * @param number representing key1
	 * @return true if the variable was updated
	 */
	public static boolean setCRTStatusKey1(int number){
		setExternalCRTStatusKey1(number);
		if(status == null) return false;
		if( number == STATUS_KEY1_OK ||
			number == STATUS_KEY1_USER_FUNC || 
			number == STATUS_KEY1_SYS_FUNC ||
			number == STATUS_KEY1_ERROR){
			status.flushToMemory();
			if(BINARY_CRTKEY1 < 0){
				BINARY_CRTKEY1 = 0;
				try{
					String s = RuntimeEnvironment.getGlobalParameter("CRTKEY1"); //$NON-NLS-1$
					if(s != null){
						s = s.toUpperCase();
						if(s.startsWith("B")){ //$NON-NLS-1$
							BINARY_CRTKEY1 = 1;
						}
					}					
				}catch(Throwable t){
					BINARY_CRTKEY1 = 0;
				}
			}
			if(BINARY_CRTKEY1 > 0){
				status.setChar(0,(char)number);
			}else{
				status.setChar(0,(char)('0' + number));
			}
			return true;
		}else{
			return false;
		}		
	}
	
	/**
	 * Return KEY2 value from CRTSTATUS variable.
	 * @return number representing key2
	 */
	public static int getCRTStatusKey2(){
		if(status == null) return -1;
		status.flushToMemory();
		return status.getChar(1);
	}
	

	/**
	 * Store KEY2 value into the CRTSTATUS variable.
	 * @param number representing key2
	 * @return true if the variable was updated
	 */
	public static boolean setCRTStatusKey2(int number){
		// The cache is updated first, even when the value is out of range or no variable exists.
		setExternalCRTStatusKey2(number);
		if(number < 0 || number > 255){
			return false;
		}

		if(wangPFKey != null && number > 0 && number < 49){
			wangPFKey.move(number);
		}

		if(status == null) return false;

		status.flushToMemory();
		status.setChar(1,(char)number);
		return true;
	}
	
	/**
	 * KEY3 is not read from the CRTSTATUS variable.
	 * @return -1
	 */
	public static int getCRTStatusKey3(){
		return -1;
	}
	
	/**
	 * KEY3 is not stored into the CRTSTATUS variable.
	 * @param number representing key3
	 * @return false
	 */
	public static boolean setCRTStatusKey3(int number){
		return false;
	}
		
	/**
	 * Return cursor column assuming the variable can be read
	 * @return cursor column or -1 if operation cannot be completed
	 */
	public static int getCursorColumn(){
		// The CURSOR variable is read as LLCC when 4 characters long or LLLCCC when 6; other
		// lengths or non-digits give -1.
		if(cursor == null) return -1;
		int column = -1;
		if(cursor.length() == 4){
			try{
				column = Integer.valueOf((cursor.toString()).substring(2));
			}catch(Exception e){
				
			}
		}else if(cursor.length() == 6){
			try{
				column = Integer.valueOf((cursor.toString()).substring(3));
			}catch(Exception e){
				
			}
		}
		return column;
	}
	
	/**
	 * Return cursor line assuming the variable can be read
	 * @return cursor line or -1 if operation cannot be completed
	 */
	public static int getCursorLine(){
		if(cursor == null) return -1;
		int line = -1;
		if(cursor.length() == 4){
			try{
				line = Integer.valueOf((cursor.toString()).substring(0,2));
			}catch(Exception e){
				
			}
		}else if(cursor.length() == 6){
			try{
				line = Integer.valueOf((cursor.toString()).substring(0,3));
			}catch(Exception e){
				
			}
		}
		return line;
	}
	
	/**
	 * Set cursor column assuming the variable can be set. 
	 * @param column number representing column
	 * @return true if set operation could be completed
	 */
	public static boolean setCursorColumn(int column){
		// Example: a 4-character cursor "1205" with column 7 becomes "1207". Columns too wide for
		// the field return false and leave it unchanged.
		setExternalColumnNumber(column);
		if(cursor == null) return false;
		if(column < 0) return false;
		// The Wang cursor keeps the column as a binary byte at offset 1, written before the width
		// checks.
		if(wangCursor != null){
			wangCursor.flushToMemory();
			wangCursor.setChar(1,(char)column);
		}
		String number = "" + column; //$NON-NLS-1$
		String filler = "000"; //$NON-NLS-1$
		if(cursor.length() == 4){
			if(number.length() > 2){
				return false;
			}
			String curCol = cursor.toString();
			curCol = curCol.substring(0,2);
			number = filler + number;
			curCol += number.substring(number.length() - 2, number.length());
			cursor.move(curCol);				
		}else if(cursor.length() == 6){
			if(number.length() > 3){
				return false;
			}
			String curCol = cursor.toString();
			curCol = curCol.substring(0,3);
			number = filler + number;
			curCol += number.substring(number.length() - 3, number.length());
			cursor.move(curCol);				
		}
		return true;
	}
	
	/**
	 * Set cursor line assuming the variable can be set. 
	 * @param line number representing line
	 * @return true if set operation could be completed
	 */
	public static boolean setCursorLine(int line){
		// Example: a 6-character cursor "012005" with line 3 becomes "003005".
		setExternalLineNumber(line);
		if(cursor == null) return false;
		if(line < 0) return false;
		if(wangCursor != null){
			wangCursor.flushToMemory();
			// The Wang cursor keeps the line as a binary byte at offset 3.
			wangCursor.setChar(3,(char)line);
		}
		String number = "" + line; //$NON-NLS-1$
		String filler = "000"; //$NON-NLS-1$
		if(cursor.length() == 4){
			if(number.length() > 2){
				return false;
			}
			String curCol = cursor.toString();
			curCol = curCol.substring(2);
			number = filler + number;
			curCol = number.substring(number.length() - 2, number.length()) + curCol;
			cursor.move(curCol);				
		}else if(cursor.length() == 6){
			if(number.length() > 3){
				return false;
			}
			String curCol = cursor.toString();
			curCol = curCol.substring(3);
			number = filler + number;
			curCol = number.substring(number.length() - 3, number.length()) + curCol;
			cursor.move(curCol);				
		}
		return true;
	}
	
	/**
	 * Set the from and to variables of a variable.
	 * 
	 * @param v variable to update
	 * @param from value used as the from variable
	 * @param to value used as the to variable
	 */
	public static void using(Variable v,Variable from,Variable to){
		if(v == null) return;
		v.setFromVariable(from);
		v.setToVariable(to);
	}
	
	public static void using(Variable v,Object from,Object to){
		if(v == null) return;
		v.setFromVariable(from);
		v.setToVariable(to);
	}
	
	/**
	 * Get the from variable of a variable
	 * @param v variable, may be null
	 * @return from variable of v or null
	 */
	public Variable getFromVariable(Variable v){
		return (v != null) ? v.getFromVariable() : null;
	}
	
	/**
	 * Get the to variable of a variable
	 * @param v variable, may be null
	 * @return to variable of v or null
	 */
	public Variable getToVariable(Variable v){
		return (v != null) ? v.getToVariable() : null;
	}
	
	//////////////////////////////////////////////////////////////
	//For accessing GUI graphical components
	//////////////////////////////////////////////////////////////
	public static void setScreen(Variable v){
		return;
	}
	
	public static void removeScreen(Variable v){
		v.removeScreenProperty();
	}	

	public static boolean isScreen(Variable v){
		return v.isScreen();
	}	 
	
	public static void setProperty(Variable v,ScreenProperty p){
		v.setScreen();
		v.setScreenProperty(p);
		return;
	}

	public static void setForegroundColor(Variable v, int value){
		try{
			ScreenProperty p = v.getScreenProperty();
			if(p != null) p.setForegroundColor(value);
		}catch(Exception e){
		}
	}

	public static void setBackgroundColor(Variable v, int value){
		try{
			ScreenProperty p = v.getScreenProperty();
			if(p != null) p.setBackgroundColor(value);
		}catch(Exception e){
		}
	}


	public static void setPropertyMask(Variable v, int mask){
		try{
			ScreenProperty p = v.getScreenProperty();
			if(p != null){
				p.setProperties(p.getProperties() | mask);
			}
		}catch(Exception e){
		}
	}
	
	public static void clearPropertyMask(Variable v, int mask){
		try{
			ScreenProperty p = v.getScreenProperty();
			if(p != null){
				p.setProperties(p.getProperties() & ~mask);
			}			
		}catch(Exception e){
		}
	}

	
	public static boolean hasProperties(Variable v){
		return v.hasScreenProperty();
	}
	
	public static ScreenProperty getProperty(Variable v){
		return v.getScreenProperty();
	}
     
	/////////////////////////////////////////////////////////////
	// Common support for IO methods
	////////////////////////////////////////////////////////////

	protected String filter(String s){
		String changed = null;
		int len = s.length();
		int i;
		int lastprintable = 0;

		for(i = 0;i < len; i++){
			char ch = s.charAt(i);
			if(ch < ' ' && ch != '\r'  && ch != '\n'){
				if(i > lastprintable){
					if(changed == null){
						changed = s.substring(lastprintable, i);
					}else{
						changed += s.substring(lastprintable, i);						
					}
				}else{
					if(changed == null){
						changed = ""; //$NON-NLS-1$
					}
				}
				lastprintable = i + 1;
				changed += " "; //$NON-NLS-1$
			}
		}
		if(changed == null){
			return s;
		}else{
			changed += s.substring(lastprintable, len);
		}
		return changed;				
	}
	
	/** 
	 * Determine if object is allocated and associated with a existing physical file.
	 * @param filedesc name the IO object was allocated with
	 * @return boolean condition object is allocated and associated with file
	 */
	public static boolean isOpen(String filedesc){
		return (openFiles.get(filedesc) != null);
	}
	
	public static void deallocateIO(String filedesc){
		IO myIO = null;
		myIO = openFiles.get(filedesc);
		if(myIO != null){
			myIO.end();
			openFiles.remove(filedesc);
		}
	}
	
	public static void deallocateIO(IO myIO){
		// Removes every name that maps to this object and calls end() once per name.
		IO tempIO = null;
		String elem = null;
		Enumeration <String>enumer = openFiles.keys();
		while(enumer.hasMoreElements()){
			elem = enumer.nextElement();
			tempIO = openFiles.get(elem);
			if(tempIO != null && tempIO == myIO){
				myIO.end();
				openFiles.remove(elem);
			}
		}
	}
	
	/**
	 * end() runs on every open object before the table is emptied; this is also what the shutdown
	 * hook runs.
	 */
	public static void deallocateIO(){
		IO myIO = null;
		Enumeration <IO>enumer = openFiles.elements();
		
		while(enumer.hasMoreElements()){
			myIO = enumer.nextElement();
			myIO.end();					
		}
		openFiles.clear();		
	}

	/** 
	 * Clean up and close any streams at JVM shutdown.
	 */
	private static void addShutdownHook(){
		Shutdown.addShutdownHook(new java.lang.Thread() {
			public void run(){
				IO.deallocateIO();
			}
		} );
	}
	
	/** 
	 * Write a portion of a byte array as characters
	 * @param d byte array with active data
	 * @param off offset of the first byte
	 * @param len number of bytes to write
	 */
	public final synchronized void write(byte [] d, int off, int len){
		char [] myArray = new char[len];
		for( int i = 0; i < len; i++){
			myArray[i] = (char)d[off];
			off++;
		}
		write(myArray,0,len);
	}

	/**
	 * Write a portion of a character array without advancing
	 * @param d character array  providing data
	 * @param off offset of the first character
	 * @param len number of characters to write
	 */
	public final synchronized void write(char [] d, int off, int len){
		displayNoAdvancing(new String(d, off, len));
	}

	/**
	 * Read the next key and store its character, modifier and key code
	 * into a seven character variable.
	 * @param v variable to receive information on next key
	 * @return boolean condition that a key was read
	 */
	public synchronized boolean getChar(Variable v){
		KeyValue kv = getChar();
		if(kv == null) return false;
		
		// Reduced ASCII
		char [] myArray = new char[7];
		char c = kv.getKeyChar();
		myArray[0] = (char)(c & 0xFF);
		myArray[1] = (char)((c >> 8) & 0xFF);
		myArray[2] = (char)(kv.getKeyModifier() & 0xFF);
		int code = kv.getKeyCode();

		myArray[3] = (char)(code & 0xFF);
		code >>= 8;
		myArray[4] = (char)(code & 0xFF); 
		code >>= 8;
		myArray[5] = (char)(code & 0xFF); 
		code >>= 8;
		myArray[6] = (char)(code & 0xFF); 
		v.move(myArray);
		return true;
	}

	/** Get TITLE string if one has been set
	 *  @return String assigned to TITLE
	 */
	public String getTitle(){
		return titleString;
	}

	/** Set TITLE string.
	 * @param message Text string to use as title
	 */
	public void setTitle(String message){
		titleString = message;
	}
	
	//////////////////////////////////////////////////////////////////
	// Methods for simple display and variations on this theme
	//////////////////////////////////////////////////////////////////
	
	public boolean display(ISpecialNames program,String text,float line,float column,boolean advance){
		return display(text,line,column,advance);
	}
	
	public boolean display(ISpecialNames program,String text,float line,float column,boolean advance,ScreenProperty p){
		return display(text,line,column,advance, p);
	}

	public boolean display(ISpecialNames program,Variable v,float line,float column,boolean advance){
		return display(v,line,column,advance);
	}

	/**
	 * Display a window handle.
	 * @param program Object implementing ISpecialNames defining configuration
	 * information
	 * @param h window handle
	 * @return boolean indicating success
	 */
	public boolean display(ISpecialNames program,Handle h){
		return display(h);
	}
	
	public boolean display(ISpecialNames program,Handle h,float line, float column){
		return display(h,line,column);
	}
	
	public boolean display(ISpecialNames program,Handle h,float line, float column, ScreenProperty p){
		return display(h,line,column,p);
	}


	public boolean display(ISpecialNames program, Variable v,float line, float column, ScreenProperty p){
		return display(v,line,column,p);
	}
	
	public boolean display(ISpecialNames program,String text,float line, float column, ScreenProperty props){
		return display(text,line,column,props);
	}


/////////////////////////////////////////////////////////
// Version for advancing display to a window
/////////////////////////////////////////////////////////
	/** Display a line of text.
	 * @param text String to display
	 * @return boolean indicating success
	 */
	public synchronized boolean display(String text){
		return display(text,-1,-1,true,null);
	}
	
	/**
	 * Display a line of text.
	 * @param text String to display
	 * @param line starting position line
	 * @param column starting position column
	 * @return boolean indicating success
	 */
	public synchronized boolean display(String text,int line, int column){
		return display(text,line,column,true,null);
	}

	/**
	 * Display a line of text.
	 * @param text String to display
	 * @param line starting position line
	 * @param column starting position column
	 * @return boolean indicating success
	 */
	public synchronized boolean display(String text,float line, float column){
		return display(text,line,column,true,null);
	}

	/**
	 * Display a line of text.
	 * @param text String to display
	 * @param line starting position line
	 * @param column starting position column
	 * @param advance indicates if line is advanced
	 * @return boolean indicating success
	 */
	public synchronized boolean display(String text,float line, float column,boolean advance){
		return display(text,line,column,advance,null);
	}

	/**
	 * Display a line of text.
	 * @param text String to display
	 * @param line starting position line
	 * @param column starting position column
	 * @param props screen properties
	 * @return boolean indicating success
	 */
	public synchronized boolean display(String text,int line, int column,ScreenProperty props){
		return display(text,(float)line, (float)column, props);
	}

	/**
	 * Display a line of text.
	 * @param text String to display
	 * @param line starting position line
	 * @param column starting position column
	 * @param advance indicates if line is advanced
	 * @return boolean indicating success
	 */
	public synchronized boolean display(String text,int line, int column,boolean advance){
		return display(text,line,column,advance,null);
	}
	
	/**
	 * Display a line of text.
	 * @param v Variable containing a string to display
	 * @return boolean indicating success
	 */
	public synchronized boolean display(Variable v){
		return display(v,-1,-1,true);
	}
	
	/**
	 * Display a line of text.
	 * @param v Variable containing a string to display
	 * @param line starting position line
	 * @param column starting position column
	 * @return boolean indicating success
	 */
	public synchronized boolean display(Variable v, int line, int column){
		return display(v,line,column,true);
	}
	
	public synchronized boolean display(Variable v, int line, int column, ScreenProperty props){
		return display(v,(float)line, (float)column, props);
	}

	public synchronized boolean display(Variable v, int line, int column, boolean advance){
		return display(v,(float)line, (float)column, advance);
	}

	public synchronized boolean display(Variable v,float line, float column){
		return display(v,line,column,true);
	}

/////////////////////////////////////////////////////////
// Versions for NON-advancing display to a window
/////////////////////////////////////////////////////////
	/** Display a line of text.
	 * @param text String to display
	 * @return boolean indicating success
	 */
	public synchronized boolean displayNoAdvancing(String text){
		return display(text,-1,-1,false,null);
	}
	
	/**
	 * Display a line of text.
	 * @param text String to display
	 * @param line starting position line
	 * @param column starting position column
	 * @return boolean indicating success
	 */
	public synchronized boolean displayNoAdvancing(String text,int line, int column){
		return display(text,line,column,false,null);
	}

	/**
	 * Display a line of text.
	 * @param text String to display
	 * @param line starting position line
	 * @param column starting position column
	 * @return boolean indicating success
	 */
	public synchronized boolean displayNoAdvancing(String text,float line, float column){
		return display(text,line,column,false,null);
	}
	
	/**
	 * Display a line of text.
	 * @param v Variable containing a string to display
	 * @return boolean indicating success
	 */
	public synchronized boolean displayNoAdvancing(Variable v){
		return display(v,-1,-1,false);
	}
	/**
	 * Display a line of text.
	 * @param v Variable containing a string to display
	 * @param line starting position line
	 * @param column starting position column
	 * @return boolean indicating success
	 */
	public synchronized boolean displayNoAdvancing(Variable v, int line, int column){
		return display(v,line,column,false);
	}
	public synchronized boolean displayNoAdvancing(Variable v,float line, float column){
		return display(v,line,column,false);
	}

/////////////////////////////////////////////////////////
// Versions with line and column variables for display
/////////////////////////////////////////////////////////
	public synchronized boolean display(String text,Variable line, Variable column){
        return display(text, line.toFloat(), column.toFloat(), true, null );
    }

	public synchronized boolean display(String text,Variable line,Variable column, ScreenProperty props){
        return display(text,line.toFloat(), column.toFloat(), props);
    }	

    public synchronized boolean display(String text,Variable line,Variable column, boolean advance){
        return display(text,line.toFloat(), column.toFloat(), advance, null );
    }

    public synchronized boolean display(Variable v,Variable line, Variable column){
        return display(v, line.toFloat(), column.toFloat(), true );
    }	

    public synchronized boolean display(Variable v,Variable line,Variable column, ScreenProperty props){
        return display(v,line.toFloat(), column.toFloat(), props );
    }	

    public synchronized boolean display(Variable v,Variable line,Variable column, boolean advance){
        return display(v,line.toFloat(), column.toFloat(), advance);
    }

    public synchronized boolean displayNoAdvancing(String text,Variable line, Variable column){
        return display(text, line.toFloat(), column.toFloat(), false, null);
    }

	public synchronized boolean displayNoAdvancing(Variable v,Variable line, Variable column){
        return display(v, line.toFloat(), column.toFloat(), false);
    }

/////////////////////////////////////////////////////////
// Versions with column as variables for display
/////////////////////////////////////////////////////////
	public synchronized boolean display(String text, float line, Variable column){
        return display(text, line, column.toFloat(), true, null );
    }

	public synchronized boolean display(String text, float line,Variable column, ScreenProperty props){
        return display(text, line, column.toFloat(), props);
    }	

    public synchronized boolean display(String text, float line,Variable column, boolean advance){
        return display(text, line, column.toFloat(), advance, null );
    }

    public synchronized boolean display(Variable v, float line, Variable column){
        return display(v, line, column.toFloat(), true );
    }	

    public synchronized boolean display(Variable v, float line,Variable column, ScreenProperty props){
        return display(v, line, column.toFloat(), props );
    }	

    public synchronized boolean display(Variable v, float line,Variable column, boolean advance){
        return display(v, line, column.toFloat(), advance);
    }

    public synchronized boolean displayNoAdvancing(String text, float line, Variable column){
        return display(text, line, column.toFloat(), false, null);
    }

	public synchronized boolean displayNoAdvancing(Variable v, float line, Variable column){
        return display(v, line, column.toFloat(), false);
    }
/////////////////////////////////////////////////////////
// Versions with line as variables for display
/////////////////////////////////////////////////////////
	public synchronized boolean display(String text,Variable line, float column){
        return display(text, line.toFloat(), column, true, null );
    }

	public synchronized boolean display(String text,Variable line, float column, ScreenProperty props){
        return display(text, line.toFloat(), column, props);
    }	

    public synchronized boolean display(String text,Variable line, float column, boolean advance){
        return display(text, line.toFloat(), column, advance);
    }

    public synchronized boolean display(Variable v,Variable line, float column){
        return display(v, line.toFloat(), column, true );
    }	

    public synchronized boolean display(Variable v,Variable line, float column, ScreenProperty props){
        return display(v, line.toFloat(), column, props );
    }	

    public synchronized boolean display(Variable v,Variable line, float column, boolean advance){
        return display(v, line.toFloat(), column, advance);
    }

    public synchronized boolean displayNoAdvancing(String text,Variable line, float column){
        return display(text, line.toFloat(), column, false, null);
    }

	public synchronized boolean displayNoAdvancing(Variable v,Variable line, float column){
        return display(v, line.toFloat(), column, false);
    }
/////////////////////////////////////////////////////////
// Versions with ISpecialNames parameter
/////////////////////////////////////////////////////////
	public synchronized boolean display(ISpecialNames program,String text){
		return display(program, text,-1,-1,true);
	}

	public synchronized boolean display(ISpecialNames program,String text,int line, int column){
		return display(program, text, line, column, true);
	}

	public synchronized boolean display(ISpecialNames program,String text,float line, float column){
		return display(program,text,line,column, true);
	}
	public synchronized boolean display(ISpecialNames program,String text,int line, int column, ScreenProperty props){
		return display(program,text,(float)line, (float)column, props);
	}

	public synchronized boolean display(ISpecialNames program,String text,int line, int column, boolean advance){
		return display(program,text,(float)line, (float)column, advance);
	}
	
	public synchronized boolean display(ISpecialNames program,Variable v){
		return display(program,v,-1,-1,true);
	}

	public synchronized boolean display(ISpecialNames program,Variable v,int line, int column){
		return display(program, v,line,column,true);
	}

	public synchronized boolean display(ISpecialNames program,Variable v,int line, int column, boolean advance){
		return display(program, v,(float)line, (float)column, advance);
	}

	public synchronized boolean display(ISpecialNames program,Variable v,int line, int column, ScreenProperty props){
		return display(program, v,(float)line, (float)column, props);
	}


	public synchronized boolean display(ISpecialNames program,Variable v,float line, float column){
		return display(program, v,line,column,true);
	}
	public synchronized boolean displayNoAdvancing(ISpecialNames program,String text){
		return display(program,text,-1,-1,false);
	}

	public synchronized boolean displayNoAdvancing(ISpecialNames program,String text,int line, int column){
		return display(program,text,line,column,false);
	}

	public synchronized boolean displayNoAdvancing(ISpecialNames program,String text,float line, float column){
		return display(program,text,line,column,false);
	}

	public synchronized boolean displayNoAdvancing(ISpecialNames program,Variable v){
		return display(program,v,-1,-1,false);
	}

	public synchronized boolean displayNoAdvancing(ISpecialNames program,Variable v,int line, int column){
		return display(program, v,line,column,false);
	}

	public synchronized boolean displayNoAdvancing(ISpecialNames program,Variable v, float line, float column){
		return display(program, v,line,column,false);
	}

	public synchronized boolean display(ISpecialNames program, String text, Variable line, Variable column){
        return display(program, text, line.toFloat(), column.toFloat(), true);
    }

	public synchronized boolean display(ISpecialNames program, String text, Variable line, Variable column, ScreenProperty props){
        return display(program, text, line.toFloat(), column.toFloat(), props);
    }	

    public synchronized boolean display(ISpecialNames program, String text, Variable line, Variable column, boolean advance){
        return display(program, text, line.toFloat(), column.toFloat(), advance);
    }

    public synchronized boolean display(ISpecialNames program, Variable v, Variable line, Variable column){
        return display(program, v, line.toFloat(), column.toFloat(), true );
    }	

    public synchronized boolean display(ISpecialNames program, Variable v, Variable line, Variable column, ScreenProperty props){
        return display(program, v, line.toFloat(), column.toFloat(), props );
    }	

    public synchronized boolean display(ISpecialNames program, Variable v, Variable line, Variable column, boolean advance){
        return display(program, v, line.toFloat(), column.toFloat(), advance);
    }

    public synchronized boolean displayNoAdvancing(ISpecialNames program, String text, Variable line, Variable column){
        return display(program, text, line.toFloat(), column.toFloat() , false);
    }

	public synchronized boolean displayNoAdvancing(ISpecialNames program, Variable v, Variable line, Variable column){
        return display(program, v, line.toFloat(), column.toFloat(), false );
    }

/////////////////////////////////////////////////////////
// Versions with column as variables for display
/////////////////////////////////////////////////////////
	public synchronized boolean display(ISpecialNames program, String text, float line, Variable column){
        return display(program, text, line, column.toFloat(), true );
    }

	public synchronized boolean display(ISpecialNames program, String text, float line,Variable column, ScreenProperty props){
        return display(program, text, line, column.toFloat(), props);
    }	

    public synchronized boolean display(ISpecialNames program, String text, float line,Variable column, boolean advance){
           return display(program, text, line, column.toFloat(), advance );
    }

    public synchronized boolean display(ISpecialNames program, Variable v, float line, Variable column){
        return display(program, v, line, column.toFloat(), true );
    }	

    public synchronized boolean display(ISpecialNames program, Variable v, float line,Variable column, ScreenProperty props){
        return display(program, v, line, column.toFloat(), props );
    }	

    public synchronized boolean display(ISpecialNames program, Variable v, float line,Variable column, boolean advance){
        return display(program, v, line, column.toFloat(), advance);
    }

    public synchronized boolean displayNoAdvancing(ISpecialNames program, String text, float line, Variable column){
        return display(program, text, line, column.toFloat(), false);
    }

	public synchronized boolean displayNoAdvancing(ISpecialNames program, Variable v, float line, Variable column){
        return display(program, v, line, column.toFloat(), false);
    }
/////////////////////////////////////////////////////////
// Versions with line as variables for display
/////////////////////////////////////////////////////////
	public synchronized boolean display(ISpecialNames program, String text, Variable line, float column){
        return display(program, text, line.toFloat(), column, true);
    }

	public synchronized boolean display(ISpecialNames program, String text, Variable line, float column, ScreenProperty props){
        return display(program, text, line.toFloat(), column, props);
    }	

    public synchronized boolean display(ISpecialNames program,String text,Variable line, float column, boolean advance){
        return display(program, text, line.toFloat(), column, advance);
    }

    public synchronized boolean display(ISpecialNames program, Variable v,Variable line, float column){
        return display(program, v, line.toFloat(), column, true);
    }	

    public synchronized boolean display(ISpecialNames program, Variable v,Variable line, float column, ScreenProperty props){
        return display(program, v, line.toFloat(), column, props );
    }	

    public synchronized boolean display(ISpecialNames program, Variable v,Variable line, float column, boolean advance){
        return display(program, v, line.toFloat(), column, advance);
    }

    public synchronized boolean displayNoAdvancing(ISpecialNames program, String text,Variable line, float column){
        return display(program, text, line.toFloat(), column, false);
    }

	public synchronized boolean displayNoAdvancing(ISpecialNames program, Variable v,Variable line, float column){
        return display(program, v, line.toFloat(), column, false);
    }

/////////////////////////////////////////////////////////
// Final method for display methods
/////////////////////////////////////////////////////////
	/**
	 * Final display method.
	 * @param text String to display
	 * @param line starting position line
	 * @param column starting position column
	 * @param advance indicates if line is advanced
	 * @param props screen properties
	 * @return boolean indicating success
	 */
	public abstract boolean display(String text, float line, float column, boolean advance, ScreenProperty props);
	
	/**
	 * Final display method.
	 * @param v Variable to display
	 * @param line starting position line
	 * @param column starting position column
	 * @param advance indicates if line is advanced
	 * @return boolean indicating success
	 */
	public abstract boolean display(Variable v,float line, float column,boolean advance);


	public abstract boolean display(Handle h);
	public abstract boolean display(Handle h,float line, float column);
	public abstract boolean display(Handle h,float line, float column,ScreenProperty p);

	/**
	 * Screen items and handles go to their own display routines; a plain variable with properties
	 * is shown as text, cut to the property size when one is set.
	 */
	public synchronized boolean display(Variable v, float line, float column, ScreenProperty p){
		if(isScreen(v)){
			return display(v,line,column);
		}
		Handle h = v.getHandle();
		if(h != null){
			return display(h,line,column,p);
		}else{
			if(p == null){
				return display(v,line,column);
			}
			String textString;
			if(p.isSize()){
				textString = v.toNationalString(p.getSize());
			}else{
				textString = v.toNationalString();
			}
			return display(textString,line,column,p);
		}
	}

	/**
	 * With relative properties the position moves into the properties and the call gets 0 for that
	 * coordinate. A missing column with a line given becomes column 1, and a missing line becomes
	 * 0.
	 */
	public synchronized boolean display(String text, float line, float column, ScreenProperty props){
		if(props != null){
			// convert +LINE and +COLUMN to RELATIVE position
			if(column >= 0){
				if(props.isColumnRelative()){
					// The column is stored plus one while the line is stored unchanged.
					props.setColumn(column + 1);
					column = 0;
				}
			}else if (line > 0){
				column = 1;
			}
			if(line >= 0){
				if(props.isLineRelative()){
					props.setLine(line);
					line = 0;
				}
			}else{
				line = 0;
			}			
		}
		return display(text, line,column,true, props);
	}

	///////////////////////////////////////////////////////////
	// Information storage and command processing functions
	///////////////////////////////////////////////////////////

	private void setupAccept(ISpecialNames specialNames){
	    if(specialNames == null) return;
		try{
			setCRTStatus((Variable)specialNames.getCrtStatus());
		}catch(Exception e){}
		try{
			setCursor((Variable)specialNames.getCursor());
		}catch(Exception e){}
		try{
			setEventStatus((Variable)specialNames.getEventStatus());
		}catch(Exception e){}
		try{
			setScreenControl((Variable)specialNames.getScreenControl());
		}catch(Exception e){}
	}

	private void resetAccept(){
		setCRTStatus(null);
		setCursor(null);
		setEventStatus(null);
		setScreenControl(null);
		return;
	}
	
	/**
	 * Gives queued event work a chance to run after the accept returns.
	 */
	private void processEventQueue(){
		ThreadQueue.suspendCurrentOnLock();
	}

	/**
	 * Final accept method.
	 * @param v Variable to receive input
	 * @param line starting position line
	 * @param column starting position column
	 * @param delayTime timeout
	 * @return boolean indicating success
	 */
	public abstract boolean accept(Variable v,float line, float column,long delayTime);

	/**
	 * Accept without a receiving field.
	 * @param delayTime timeout
	 */
	public abstract boolean acceptOmitted(long delayTime);

	
	/**
	 * Accept a string of the given length.
	 * @param length number of characters
	 * @param delayTime timeout
	 */
	public abstract String accept(int length, long delayTime);
	
	/**
	 * Accept method with only a variable
	 * @param v variable to accept
	 * @return indicating if OK rather than NOT OK
	 */
	public synchronized boolean accept(Variable v){
		return accept(v,-1,-1,-1);
	}
	
	public synchronized boolean accept(Variable v, long delayTime){
		return accept(v,-1,-1,delayTime);
	}

	public synchronized boolean accept(Variable v,int line,int column){
		boolean result = accept(v,(float)line,(float)column,-1);
		processEventQueue();
		return result;
	}

	public synchronized boolean accept(Variable v,int line,int column,long delayTime){
		boolean result = accept(v,(float)line,(float)column,delayTime);
		processEventQueue();
		return result;
	}

	public synchronized boolean accept(Variable v,float line,float column){
		boolean result = accept(v,line,column,-1);
		processEventQueue();
		return result;
	}

	public synchronized boolean accept(Variable v,int line,int column, ScreenProperty props){
		return accept(v,(float)line,(float)column,props);
	}

	public synchronized boolean accept(Variable v,Variable line,int column, ScreenProperty props){
		return accept(v,line.toFloat(),column,props);
	}

	public synchronized boolean accept(Variable v,int line,Variable column, ScreenProperty props){
		return accept(v,line,column.toFloat(),props);
	}

	public synchronized boolean accept(Variable v,Variable line,Variable column, ScreenProperty props){
		return accept(v,line.toFloat(),column.toFloat(),props );
	}

	public synchronized boolean accept(Variable v,Variable line,float column, ScreenProperty props){
		return accept(v,line.toFloat(),column,props );
	}

	public synchronized boolean accept(Variable v,float line,Variable column, ScreenProperty props){
		return accept(v,line,column.toFloat(),props );
	}

	public synchronized boolean accept(Variable v,float line,float column, ScreenProperty props){
		return accept(v,line,column,-1,props);
	}
	public synchronized boolean accept(Variable v,int line,int column,long delayTime, ScreenProperty props){
		return accept(v,(float)line,(float)column,delayTime,props);
	}
	public synchronized boolean accept(Variable v,float line,int column,long delayTime, ScreenProperty props){
		return accept(v,line,(float)column,delayTime,props);
	}

	public synchronized boolean accept(Variable v,Variable line,int column,long delayTime, ScreenProperty props){
		return accept(v,line.toFloat(),(float)column,delayTime, props );
	}

	public synchronized boolean accept(Variable v,int line,float column,long delayTime, ScreenProperty props){
		return accept(v,(float)line,column,delayTime,props);
	}

	public synchronized boolean accept(Variable v,Variable line,float column,long delayTime, ScreenProperty props){
		return accept(v,line.toFloat(),column,delayTime, props );
	}

	public synchronized boolean accept(Variable v,int line,Variable column,long delayTime, ScreenProperty props){
		return accept(v,(float)line,column.toFloat(),delayTime, props );
	}

	public synchronized boolean accept(Variable v,float line,Variable column,long delayTime, ScreenProperty props){
		return accept(v,line,column.toFloat(),delayTime, props );
	}

	public synchronized boolean accept(Variable v,Variable line,Variable column,long delayTime, ScreenProperty props){
		return accept(v,line.toFloat(),column.toFloat(),delayTime, props);
	}

	/**
	 * Wraps the variable in a temporary screen item carrying the properties. The sibling link is
	 * cut for the duration so only this variable is accepted, then restored.
	 */
	public synchronized boolean accept(Variable v,float line,float column,long delayTime, ScreenProperty props){
		if(props == null){
			return accept(v,line,column,delayTime);
		}
		Variable temporaryScreen = new Variable();
		Variable hold = v.getSibling();
		v.setSibling(null);
		int currentLine;
		int currentColumn;
		boolean result;
		boolean isScreen = isScreen(v);
		
		if(!isScreen){
			// convert +LINE and +COLUMN to RELATIVE position
			if(column >= 0){
				if(props.isColumnRelative()){
					props.setColumn(column + 1);
					column = 0;
				}
			}else if (line > 0){
				column = 1;
			}
			if(line >= 0){
				if(props.isLineRelative()){
					props.setLine(line);
					line = 0;
				}
			}else{
				line = 0;
			}			
		}
		
		temporaryScreen.setChild(v);
		setProperty(temporaryScreen, props);
		// For non-screen items the CURSOR variable is saved and restored so this accept leaves the
		// program's cursor position unchanged.
		currentLine = getCursorLine();
		currentColumn = getCursorColumn();
		result = accept(temporaryScreen,line,column);
		if(!isScreen){
			setCursorLine(currentLine);
			setCursorColumn(currentColumn);
		}
		v.setSibling(hold);
		removeScreen(temporaryScreen);
		processEventQueue();
		return result;
	}

	public synchronized boolean accept(ISpecialNames program,Variable v){
		return accept(program,v,-1,-1,-1);
	}
	
	public synchronized boolean accept(ISpecialNames program,Variable v, long delayTime){
		return accept(program,v,-1,-1,delayTime);
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, int line,int column){
		return accept(program,v, line, column, -1);
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, float line,float column){
		return accept(program,v, line, column, -1);
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, int line,int column, ScreenProperty props){
		return accept(program,v, (float)line, (float)column, props);
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, Variable line,int column, ScreenProperty props){
		return accept(program,v, line.toFloat(), column, props);
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, int line,Variable column, ScreenProperty props){
		return accept(program,v, line, column.toFloat(), props);
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, Variable line,Variable column, ScreenProperty props){
		return accept(program,v, line.toFloat(), column.toFloat(), props );
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, Variable line,float column, ScreenProperty props){
		return accept(program,v, line.toFloat(), column, props );
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, float line,Variable column, ScreenProperty props){
		return accept(program,v, line, column.toFloat(), props );
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, int line,int column, long delayTime, ScreenProperty props){
		return accept(program,v, (float)line, (float)column, delayTime, props);
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, Variable line,int column, long delayTime, ScreenProperty props){
		return accept(program,v, line.toFloat(), column, delayTime, props);
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, int line,Variable column, long delayTime, ScreenProperty props){
		return accept(program,v, line, column.toFloat(), delayTime, props);
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, Variable line,Variable column, long delayTime, ScreenProperty props){
		return accept(program,v, line.toFloat(), column.toFloat(), delayTime, props );
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, Variable line,float column, long delayTime, ScreenProperty props){
		return accept(program,v, line.toFloat(), column, delayTime, props);
	}

	public synchronized boolean accept(ISpecialNames program,Variable v, float line,Variable column, long delayTime, ScreenProperty props){
		return accept(program,v, line, column.toFloat(), delayTime, props );
	}

	/**
	 * The program's status variables are bound only for this accept and unbound afterwards, so a
	 * later accept without a program writes none of them.
	 */
	public boolean accept(ISpecialNames program, Variable v, float line,float column,long delayTime){
		setupAccept(program);
		boolean result = accept(v,line,column,delayTime);
		resetAccept();
		processEventQueue();
		return result;
	}
	
	public synchronized boolean accept(ISpecialNames program, Variable v, float line,float column, ScreenProperty props){
		setupAccept(program);
		boolean result = accept(v,line,column,props);
		resetAccept();
		return result;
	}

	public synchronized boolean accept(ISpecialNames program, Variable v, float line, float column, long delayTime, ScreenProperty props){
		setupAccept(program);
		boolean result = accept(v,line,column, delayTime, props);
		resetAccept();
		return result;
	}
    
	public synchronized boolean accept(Handle h){
		return accept(h,-1,-1,-1,null);
	}

	public synchronized boolean accept(Handle h,float line,float column){
		return accept(h,line,column,-1,null);
	}

	public synchronized boolean accept(Handle h,float line,float column,long delayTime){
		return accept(h,line,column,delayTime,null);
	}
	
	public boolean accept(ISpecialNames program,Handle h){
		return accept(program,h,-1,-1,-1,null);
	}

	public boolean accept(ISpecialNames program,Handle h, float line,float column){
		return accept(program,h,line,column,-1,null);
	}

	public boolean accept(ISpecialNames program,Handle h, float line,float column,long delayTime){
		return accept(program,h,line,column,delayTime,null);
	}

	
	public boolean accept(ISpecialNames program,Handle h, float line,float column, long delayTime, ScreenProperty props){
		setupAccept(program);
		boolean result = accept(h,line,column, delayTime, props);
		resetAccept();
		return result;
	}

	/**
	 * A handle is wrapped in a temporary binary screen item; props default to an empty
	 * ScreenProperty so the relative conversion always runs.
	 */
	public boolean accept(Handle h, float line, float column, long delayTime, ScreenProperty props){
		Variable temporaryScreen = new Binary(h,true);
		
		int currentLine;
		int currentColumn;
		boolean result;
		
		if(props == null){
			props = new ScreenProperty();
		}
		// convert +LINE and +COLUMN to RELATIVE position
		if(column >= 0){
			if(props.isColumnRelative()){
				props.setColumn(column + 1);
				column = 0;
			}
		}else if (line > 0){
			column = 1;
		}
		if(line >= 0){
			if(props.isLineRelative()){
				props.setLine(line);
				line = 0;
			}
		}else{
			line = 0;
		}			
		
		setProperty(temporaryScreen, props);
		currentLine = getCursorLine();
		currentColumn = getCursorColumn();
		result = accept(temporaryScreen,line,column);
		setCursorLine(currentLine);
		setCursorColumn(currentColumn);
		removeScreen(temporaryScreen);
		processEventQueue();
		return result;
	}

	public synchronized String accept(int length){
		return accept(length,-1);
	}

	public String accept(ISpecialNames program, int length, long delayTime){
		setupAccept(program);
		String result = accept(length,delayTime);
		resetAccept();
		processEventQueue();
		return result;
	}

	public synchronized boolean acceptFree(ISpecialNames program,Variable v){
		return accept(program,v,-1,-1,-1);
	}

	
	public synchronized boolean acceptFree(ISpecialNames program,Variable v, long delayTime){
		return accept(program,v,-1,-1,delayTime);
	}	
	
	public synchronized boolean acceptOmitted(){
		boolean result = acceptOmitted(-1);
		processEventQueue();
		return result;
	}
	
	public synchronized boolean acceptOmitted(ISpecialNames program){
		setupAccept(program);
		boolean result = acceptOmitted(-1);
		resetAccept();
		processEventQueue();
		return result;
	}

	public boolean acceptOmitted(ISpecialNames program, long delayTime){
		setupAccept(program);
		boolean result = acceptOmitted(delayTime);
		resetAccept();
		processEventQueue();
		return result;
	}

	public String acceptScreen(int position){
		int size;
		int line;
		int column;
		
		// The position packs three values as size*7500 + column*50 + line. Example: 17582 gives
		// size 2, column 51, line 32.
		size = position / 7500;
		position %= 7500;
		column = position / 50;
		line = position % 50;
		return acceptScreen(line,column,size);
	}
	
	/**
	 * Return screen contents at a position. The default returns spaces.
	 * @param line Line position
	 * @param column Column position
	 * @param size Length of field to extract
	 * @return String representing screen contents
	 */
	public String acceptScreen(int line,int column, int size){
		return Variable.all(' ', size);
	}

	/////////////////////////////////////////////////////////////////
	// Methods to be implemented by inheriting classes
	////////////////////////////////////////////////////////////////

	/**
	 * Internal method for querying the current user for a character.
	 * @return KeyValue representing the received key
	 * @see com.welbenex.term.ScreenHandler 
	 */
	protected abstract KeyValue getChar();
		
	/**
	 * Make a new IO object of the same kind for a descriptor.
	 * @param descriptor part of the device name after the colon
	 * @return IO new IO object
	 */
	public abstract IO newInstance(String descriptor);
	
	/////////////////////////////////////////////////////////////////
	// Methods for getting the static instances of the 
	// above objects or resetting to the console implementation
	////////////////////////////////////////////////////////////////	
	
	/** Access the one and only console IO object.
	 */
	public static IO console(){
		// Creation happens under the lock so concurrent first callers share one console object.
		synchronized(lockObject){
			if(consoleIO == null){
				consoleIO = allocateIO("CONSOLE");
			}
			return consoleIO;
		}
	}
	
	/** Access the one and only SYSTEM IO object.
	 */
	public static IO system(){
		synchronized(lockObject){
			if(systemIO == null){
				systemIO = allocateIO("SYSTEM");
			}
			return systemIO;
		}
	}

	/** Access the one and only SYSERR IO object.
	 */
	public static IO syserr(){
		synchronized(lockObject){
			if(syserrIO == null){
				syserrIO = allocateIO("SYSERR");
			}
			return syserrIO;
		}
	}

	/** Access to the servlet output peripheral
	 * @return the SYSTEM IO object
	 */
	public static IO servlet(){
		return system();		
	}


	/** Access to the the printer file IO object.
	 * @return the SYSTEM IO object
	 */
	public static IO printer(){
		return system();		
	}

	/** Access to the I/O Feedback areas.
	 * @return IO object associated with IOFB areas on AS400 platform
	 */
	public static IO ioFeedback(){
		synchronized(lockObject){
			if(ioFeedback == null){
				ioFeedback = allocateIO("I-O-FEEDBACK");
			}
			return ioFeedback;
		}
	}

	/** Access to the open feedback areas.
	 * @return IO object associated with OPEN-FEEDBACK areas on AS400 platform
	 */
	public static IO openFeedback(){
		synchronized(lockObject){
			if(openFeedback == null){
				openFeedback = allocateIO("OPEN-FEEDBACK");
			}
			return openFeedback;
		}
	}

	/** Access to AS400 Data area.
	 * @return IO object associated with the DATA-AREA device
	 */
	public static IO dataArea(){
		synchronized(lockObject){
			if(dataArea == null){
				dataArea = allocateIO("DATA-AREA");
			}
			return dataArea;
		}
	}

	/** Access to the LOCAL-DATA object IO object.
	 * @return IO object associated with the LOCAL-DATA device
	 */
	public static IO localData(){
		synchronized(lockObject){
			if(localData == null){
				localData = allocateIO("LOCAL-DATA");
			}
			return localData;
		}
	}
	
	/** Access to PIP-DATA area.
	 * @return IO object associated with the PIP-DATA device
	 */
	public static IO pipData(){
		synchronized(lockObject){
			if(pipData == null){
				pipData = allocateIO("PIP-DATA");
			}
			return pipData;
		}
	}

	/** Access to ATTRIBUTE-DATA area.
	 * @return IO object associated with the ATTRIBUTE-DATA device
	 */
	public static IO attributeData(){
		synchronized(lockObject){
			if(attributeData == null){
				attributeData = allocateIO("ATTRIBUTE-DATA");
			}
			return attributeData;
		}
	}

	/** Set the current IO object to the console.
	 */
	public static void setCurrentIO(){
		setCurrentIO(console());
	}
	
	/** Set the current IO object.
	 * @param param New current IO object
	 */
	public static void setCurrentIO(IO param){
		synchronized(lockObject){
			currentIO = param;
		}
	}
	
	/**
	 * Set current IO object to the IO object associated with a window.
	 * @param h Frame handle passed during window selection
	 */
	public static void setCurrentIO(Handle h){
		setCurrentIO(h.getIO());
	}

	/** Return current IO object, allocating the console if none is set.
	 * @return Current screen handler, class derived from IO
	 */
	public static IO current(){
		synchronized(lockObject){
			if(currentIO == null) currentIO = console();
			return currentIO;
		}
	}
	
	/** Return current IO object without allocating one.
	 * @return Current screen handler, class derived from IO
	 */
	public static IO getCurrentIONoCreate(){
		return currentIO;
	}
	
	/** Return active IO object.
	 * @return Active screen handler, class derived from IO
	 */
	public static IO active(){
		synchronized(lockObject){
			return getActiveIO();
		}
	}

	/** Return last active IO object.
	 * @return Active IO object
	 */
	public static IO getActiveIO(){
		synchronized(lockObject){
			return activeIO;
		}
	}	

	/** Set the active IO object. The current IO object is set as well.
	 * @param param New current/active IO object
	 */
	public static void setActiveIO(IO param){
		// The active object also becomes the current one.
		synchronized(lockObject){
			activeIO = param;
			setCurrentIO(param);
		}
	}
	
	/**	
	 * Set active IO object to the IO object associated with a window.
	 * @param h Frame handle passed during window selection
	 */
	public static void setActiveIO(Handle h){
		setActiveIO(h.getIO());
	}
	
	public static void setActiveIO(){
		setActiveIO(console());
	}
	
	public static void setCurrentlyRegisteredWindow(Handle window){
		currentlyRegistered = window;
	}

	public static Handle getCurrentlyRegisteredWindow(){
		return currentlyRegistered;
	}

	/**
	 * Allocates an IO object for a window that has none, links both ways and displays the window.
	 * The new or existing object becomes active, and current only when none is set.
	 */
	public static void registerWindow(Handle windowHandle){
		synchronized(IO.class){
			setCurrentlyRegisteredWindow(windowHandle);
			IO io = windowHandle.getIO();
		    if(io == null){
		    	try{
		    		io = allocateIO(windowHandle); 	
		    	}catch(Throwable e){}
		    	if(io != null){
		    		io.setIOHandle(windowHandle);
		    		windowHandle.setIO(io);
		    		io.display(windowHandle);
		    	}
			}
		    if(currentIO == null){
		    	setCurrentIO(io);
		    }
		    setCurrentlyRegisteredWindow(null);
		    setActiveIO(io);
	    }
	}

    /** Return a number as a zero filled String of digits characters,
    *  truncated when longer.
    *  @param n number to convert
    *  @param digits length of the result
    *  @return formatted number
    */
   private static final String format(int n, int digits){
	   if(digits <= 0){
		   return ""; //$NON-NLS-1$
	   }
      String result = String.valueOf(n);
    
     if(result.length() == digits){
        return result;
     }else if(result.length() > digits){
        return result.substring(0, digits);
     }else{
        int deficitDigits = digits - result.length();
        char[] deficit = new char[deficitDigits];
        for(int i = 0;i < deficitDigits;i++){
           deficit[i] = '0';
        }
        return new StringBuilder(digits).append(deficit).append(result).toString();
     } 
  }

  /** Return a 2-byte big endian character representation of an integer
  *  @param value number to convert to a ACUCOBOL X(2) value
  *  @return 2-byte character representation
  */
  private static char [] acucompx2(int value){
     char [] result = new char[2];
     result[0] = (char)((value >> 8) & 0xFF);
     result[1] = (char)(value & 0xFF);
     return result;
  }  

  /** Return a fixed layout string describing the terminal capabilities
  * and screen size.
  */
  public String acceptTerminalInfo(){
     String terminalName = this.getClass().getName();
     boolean reverse = true;
     boolean blink = false;
     boolean underline = true;
     boolean dualIntensity = true;
     boolean columns132 = false;
     boolean color = true;
     boolean lineDrawing = false;
     int screenLines = 25;
     int screenColumns = 80;
     boolean localPrinter = true;
     boolean visibleAttributes = false;
     boolean graphicalInterface = true;
     int usableScreenHeight = 0;
     int usableScreenWidth = 0;
     int physicalScreenHeight = 0;
     int physicalScreenWidth = 0;
        
     try{
         // Without a display, such as in headless mode, the pixel sizes stay 0.
         Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
         usableScreenHeight = d.height;
         usableScreenWidth = d.width;
         physicalScreenHeight = d.height;
         physicalScreenWidth = d.width;
     }catch(Throwable e){
    	 
     }

     terminalName += "          "; //$NON-NLS-1$
     terminalName = terminalName.substring(0, 10);
     
     return new StringBuilder(34).append(terminalName).append(reverse?'Y':'N').
     append(blink?'Y':'N').append(underline?'Y':'N').append(dualIntensity?'Y':'N').
     append(columns132?'Y':'N').append(color?'Y':'N').append(lineDrawing?'Y':'N').
     append(format(screenLines,3)).append(format(screenColumns,3)).append(localPrinter?'Y':'N').
     append(visibleAttributes?'Y':'N').append(graphicalInterface?'Y':'N').
     append(acucompx2(usableScreenHeight)).append(acucompx2(usableScreenWidth)).
     append(acucompx2(physicalScreenHeight)).append(acucompx2(physicalScreenWidth)).
     toString();
  }
	
  public boolean display(String text, String FOR, String library, boolean lock, int AT){
	  return display(text);
  }

  public boolean display(ISpecialNames program,String text,String FOR,String library, boolean lock, int AT){
	  return display(text,FOR,library,lock,AT);
  }
  
  public boolean display(String text,String FOR){
	  return display(text);
  }

  public boolean display(ISpecialNames program,String text,String FOR){
	  return display(text,FOR);
  }
  
  public synchronized boolean accept(Variable v,String device){
	  return accept(v);
  }
  
  public synchronized boolean accept(ISpecialNames program,Variable v,String device){
	  setupAccept(program);
	  boolean result = accept(v,device);
	  resetAccept();
	  return result;
  }

  public synchronized boolean accept(Variable v,String device, String transactionFile){
	  return accept(v);
  }
  
  public synchronized boolean accept(ISpecialNames program,Variable v,String device,String transactionFile){
	  setupAccept(program);
	  boolean result = accept(v,device,transactionFile);
	  resetAccept();
	  return result;
  }
  
  //////////////////////////////////////////////////////////////////
  // Methods for handling screen handler allocation and updates
  /////////////////////////////////////////////////////////////////
  
  private static void output(String text){
	  System.out.println(text);
  }
  
	/**
	 * Type 0 is GUI, 1 curses, 2 SYSOUT and 3 SYSERR. Any failure returns null so the caller can
	 * fall back to the next type.
	 */
	private ScreenHandler initializeTerminalOfType(int n,boolean debugMe){
		ScreenHandler result = null;
		
		com.welbenex.term.Utilities.setCustomParameterTable(
				RuntimeEnvironment.getGlobalRuntimeEnvironment().getProperties());
		
		// Defaults of 2 and 0 apply when CONSOLEFG or CONSOLEBG are missing or unrecognized.
		int defaultFG = 2;
		int defaultBG = 0;
		
		try{
			String dfg = RuntimeEnvironment.getGlobalParameter("CONSOLEFG"); //$NON-NLS-1$
			if(dfg != null){
				int val = ScreenProperty.getColorFromString(dfg);
				if(val >= 0){
					defaultFG = val;
				}
			}
			
			String dbg = RuntimeEnvironment.getGlobalParameter("CONSOLEBG"); //$NON-NLS-1$
			if(dbg != null){
				int val = ScreenProperty.getColorFromString(dbg);
				if(val >= 0){
					defaultBG = val;
				}
			}
		}catch(Throwable e){}

		try{
			if(n == 0){
				if(debugMe) output("Attempting to initialize GUI based terminal"); //$NON-NLS-1$
				result = new GUIHandler(null,
						ScreenProperty.getColorObject(defaultFG),
						ScreenProperty.getColorObject(defaultBG),
						Utilities.getLines(),Utilities.getColumns());
				// The GUI turns off exit-when-finished and curses turns it on, so the program's
				// end behaves to match the handler.
				Shutdown.exitWhenFinished(false);
			}else if(n == 1){
				if(debugMe) output("Attempting to initialize curses based terminal"); //$NON-NLS-1$
				result = new CursesHandler();
				Shutdown.exitWhenFinished(true);
			}else if(n == 2){
				if(debugMe) output("Attempting to initialize SYSOUT based terminal"); //$NON-NLS-1$
				result = new SysoutHandler();
			}else if(n == 3){
				if(debugMe) output("Attempting to initialize SYSERR based terminal"); //$NON-NLS-1$
				result = new SyserrHandler();				
			}
			if(debugMe) output("Initialization was successful"); //$NON-NLS-1$
			
		}catch(Throwable t){
			if(debugMe){
				output("Unable to initialize terminal."); //$NON-NLS-1$
				t.printStackTrace(System.out);
			}
		}
		if(result != null){
			result.setDefaultColors(defaultFG, defaultBG);
		}
		return result;
	}
	
	/**
	 * Initialize term to the most suitable graphics layer for the 
	 * current application. The hasGUI parameter must be true for this creation
	 * method to possibly assign a GUI. However if this parameter is true,
	 * this method could assign a non-GUI screen handler such as cursesHandler
	 * @param hasGUI condition allowing a GUI screen handler
	 * @return allocated screen handler or null
	 */
	protected ScreenHandler initializeTerm(boolean hasGUI){
		return initializeTerm(hasGUI,false,false);
	}

	/**
	 * Initialize term to the most suitable graphics layer for the 
	 * current application. The hasGUI parameter must be true for this creation
	 * method to possibly assign a GUI. However if this parameter is true,
	 * this method could assign a non-GUI screen handler such as cursesHandler
	 * @param hasGUI condition allowing a GUI screen handler
	 * @param gosyserr use a SYSERR screen handler
	 * @param gosysout use a SYSOUT screen handler
	 * @return allocated screen handler or null
	 */
	protected ScreenHandler initializeTerm(boolean hasGUI,boolean gosyserr, boolean gosysout){
		boolean debugMe = RuntimeEnvironment.isGlobalParameter("DEBUGGFX");
		boolean useCursesAnyway = RuntimeEnvironment.isGlobalParameter("USECURSES");
        ScreenHandler myTerm = null;
		if(gosyserr){
			return initializeTerminalOfType(3,debugMe);
		}else if(gosysout){
			return initializeTerminalOfType(2,debugMe);
		}else if(hasGUI && (!hasGUI || !useCursesAnyway || Utilities.isApplet())){
			if(debugMe){
				output("GUI capable environment = " + hasGUI);
			}
			myTerm = initializeTerminalOfType(0,debugMe);
			if(myTerm == null){
				myTerm = initializeTerminalOfType(1,debugMe);
			}
			if(myTerm == null){
				myTerm = initializeTerminalOfType(2,debugMe);
			}		
			return myTerm;
		}else{
			// use text based
			if(debugMe){
				output("GUI capable environment = " + hasGUI);
				output("Override to use curses as default = " + useCursesAnyway);
			}
			// Text mode tries curses first and falls back to SYSOUT; SYSERR is never chosen here.
			myTerm = initializeTerminalOfType(1,debugMe);
			if(myTerm == null){
				myTerm = initializeTerminalOfType(2,debugMe);
			}
			return myTerm;
		}
	}
	
	private void end(){
		if(screenHandler != null){
			screenHandler.end();
			screenHandler = null;
		}
	}
	
	/**
	 * Peek at screen handler.
	 * @return ScreenHandler presently assigned to IO object 
	 */
	ScreenHandler getScreenHandlerIfPresent(){
		return screenHandler;
	}

	/**
	 * Get screen handler to associate with the terminal.
	 * @return ScreenHandler that will support calls for display and accept operations
	 */
	ScreenHandler getScreenHandler(){
		return getScreenHandler(false);
	}
	
	/**
	 * Get screen handler to associate with the terminal.
	 * @return ScreenHandler that will support calls for display and accept operations
	 */
	ScreenHandler getScreenHandler(boolean useWindowColors){
		return getScreenHandler(true,null,false,false,useWindowColors);
	}
	
	/**
	 * Get screen handler to associate with the terminal.
	 * @return ScreenHandler that will support calls for display and accept operations
	 */
	ScreenHandler getScreenHandler(String title){
		return getScreenHandler(true,title,false,false,false);
	}
	
	/**
	 * Get screen handler to associate with the terminal with additional parameters
	 * <b>graphical</b> and <b>title</b> for terminal.
	 * The hasGUI parameter must be true for this creation
	 * method to possibly assign a GUI, but a non-GUI 
	 * screen handler such as cursesHandler may still be assigned.
	 * @return ScreenHandler that will support calls for display and accept operations
	 */
	protected ScreenHandler getScreenHandler(boolean hasGUI,String title,boolean gosyserr,boolean gosysout){
		return getScreenHandler(hasGUI, title, gosyserr, gosysout,false);
	}

	/**
	 * Get screen handler to associate with the terminal with additional parameters
	 * <b>graphical</b> and <b>title</b> for terminal.
	 * The hasGUI parameter must be true for this creation
	 * method to possibly assign a GUI, but a non-GUI 
	 * screen handler such as cursesHandler may still be assigned.
	 * @return ScreenHandler that will support calls for display and accept operations
	 */
	protected ScreenHandler getScreenHandler(boolean hasGUI,String title,boolean gosyserr,boolean gosysout,boolean useWindowColors){
		// The handler is created once per IO object; later calls return it whatever their
		// arguments.
		if(screenHandler != null){
			return screenHandler;
		}
		if(gosyserr || gosysout){
			screenHandler = initializeTerm(hasGUI,gosyserr,gosysout);
		}else{
			screenHandler = initializeTerm(hasGUI);
		}
		if(screenHandler == null) return null;
		// A handler with a window panel counts as graphical and gets a text pane in that window.
		screenHandlerIsGraphical = screenHandler.getPanelForWindow() != null;
		if(screenHandlerIsGraphical){
			if(useWindowColors){
				Utilities.associateNewTextPaneWithWindow(screenHandler, title, true);
			}else{
				Utilities.associateNewTextPaneWithWindow(screenHandler, title,
						ScreenProperty.getColorObject(screenHandler.getDefaultFG()), 
						ScreenProperty.getColorObject(screenHandler.getDefaultBG()));
			}
		}			
		screenHandler.clearScreen();
		screenHandler.refresh();
		return screenHandler;
	}

	/**
	 * Return whether the screen handler has a panel for a window.
	 * @return true if the Screen Handler is GUI based
	 */
	public boolean isGraphical(){
		return screenHandlerIsGraphical;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Process screen handling in the main execution loop
	/////////////////////////////////////////////////////////////////////////

	static void attachScreenHandler(Object program){
		try{
			try{
				String lines = RuntimeEnvironment.getGlobalParameter("LINES");
				String columns = RuntimeEnvironment.getGlobalParameter("COLUMNS");
				// 26 lines by 80 columns apply only when neither LINES nor COLUMNS is set.
				if(lines == null && columns == null){
					Utilities.setLines(26);
					Utilities.setColumns(80);
				}
			}catch(Exception e){}
			ScreenHandler screenHandler;
			// VIEWJ_MODE=GFX asks for a handler using window colors; the plain handler is used if
			// that throws.
			if("GFX".equalsIgnoreCase(RuntimeEnvironment.getGlobalParameter("VIEWJ_MODE"))){
				try{
					screenHandler = current().getScreenHandler(true);
				}catch(Exception e){
					screenHandler = current().getScreenHandler();
				}
			}else{
				screenHandler = current().getScreenHandler();
			}
			
			// The program only gets the handler when it has a public
			// setScreenHandler(ScreenHandler); any failure is ignored.
			Method m = program.getClass().getMethod("setScreenHandler",ScreenHandler.class);
			if(m == null) return;
			m.invoke(program,screenHandler);
		}catch(Exception e){
			
		}
	}	
}
