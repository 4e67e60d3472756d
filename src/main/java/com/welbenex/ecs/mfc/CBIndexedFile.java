/*
 * Reads an indexed data set held on a remote host by sending JSON requests through a HostWsAgt to
 * its /vsam service and turning each reply into a COBOL-style file status. declare records the
 * file's attributes, and open obtains a file handle and session id. read, readNext, start and
 * close send that handle and session back with every request, so open must succeed first. Keys go
 * out as IBM1047 bytes in hex text, and records come back as hex that is decoded and converted to
 * ISO-8859-1 in the caller's variable. Each reply passes through setIOStatus, which stores the
 * prior error read by isOK and fills the fileStatus variable when one was declared.
 */
package com.welbenex.ecs.mfc;

import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.idxFile;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.libcall.CBL_TRANSFORM;
import com.welbenex.ecs.util.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Implements a cloud-based indexed file handler
 */
public class CBIndexedFile extends idxFile {
	
	/**
	 * Set by declare from the numeric access code: 1, 2 and 4 map to SEQUENTIAL, RANDOM and
	 * DYNAMIC, and any other value maps to UNKNOWN.
	 */
	public enum ACCESSMODE { UNKNOWN, SEQUENTIAL, RANDOM, DYNAMIC };
	
	/**
	 * Constructs a new instance.
	 */
	public CBIndexedFile(  ) {		
		// Handle and read mode start at 0, and the web-service agent is built at once, so each
		// instance has its own client and target URL.
		setFileHandle(0);		
		setReadMode(0);
		setHwa();		
	}

	/**
	 * Holds the last status stored by setIOStatus, which is never negative because setIOStatus
	 * strips the sign; getPriorError hands it back negated.
	 */
	private int priorErrorCode = 0;

	public Variable filenameVariable = null;

	public boolean optional = false;
	public Variable fileStatus = null;
	public ACCESSMODE accessMode = ACCESSMODE.UNKNOWN;
	public int blockFrom = 0;
	public int blockTo = 0;
	public boolean isRecords = false;
	public int recordFrom = 0;
	public int recordTo = 0;
	public Variable dependingOn = null;

	public int numberOfKeys = 0;
	/**
	 * Room for 256 key variables; only index 0 is read here, as the key for the read overload that
	 * takes no key argument.
	 */
	public Variable keyArray[] = new Variable[256];

	private int readMode;
	private int fileHandle;
	/**
	 * Session id returned by open; it is sent with every later request and reset to -1 at the
	 * start of each open.
	 */
	private int sessionId;
	private HostWsAgt hwa;	
	
    /**
     * Delegates to the twelve-argument form; keysCountTimes8 is not passed on.
     */
    public synchronized idxFile declare( boolean optional, Variable filename, int reserve,
    		Variable fileStatus, int accessMode, Variable recordKey, 
    		int blockContainsFrom, int blockContainsTo, 
    		boolean recordIsVarying, int recordSizeFrom, int recordSizeTo, 
    		Variable dependingOn, int keysCountTimes8 ) {
    	
    	return declare( optional, filename, reserve, 
    			fileStatus, accessMode, recordKey, 
    			blockContainsFrom, blockContainsTo, 
    			recordIsVarying, recordSizeFrom, recordSizeTo, 
    			dependingOn );   	
    }

    public synchronized idxFile declare( boolean optional, Variable filename, int reserve,
    		Variable fileStatus, int accessMode, Variable recordKey, 
    		int blockContainsFrom, int blockContainsTo, 
    		boolean recordIsVarying, int recordSizeFrom, int recordSizeTo, 
    		Variable dependingOn ) {
    	
    	// Keeps the Variable itself and passes its text on as the assigned name.
    	this.filenameVariable = filename;
        String assignTo = filename.toString();
    	    	
    	return declare( optional, assignTo, reserve,
        		fileStatus, accessMode, recordKey, 
        		blockContainsFrom, blockContainsTo, 
        		recordIsVarying, recordSizeFrom, recordSizeTo, 
        		dependingOn );
    }

    public synchronized idxFile declare( boolean optional, String assignTo, int reserve,
    		Variable fileStatus, int _accessMode, Variable recordKey, 
    		int blockContainsFrom, int blockContainsTo, 
    		boolean recordIsVarying, int recordSizeFrom, int recordSizeTo, 
    		Variable dependingOn, int keysCountTimes8 ) {
    	
    	return declare( optional, assignTo, reserve,
        		fileStatus, _accessMode, recordKey,
        		blockContainsFrom, blockContainsTo, 
        		recordIsVarying, recordSizeFrom, recordSizeTo, 
        		dependingOn ); 	
    }

    
    public synchronized idxFile declare( boolean optional, String assignTo, int reserve,
    		Variable fileStatus, int _accessMode, Variable recordKey, 
    		int blockContainsFrom, int blockContainsTo, 
    		boolean recordIsVarying, int recordSizeFrom, int recordSizeTo, 
    		Variable dependingOn ) {

    	String func = ".declare()";
    	
    	this.optional = optional;
    	
    	// The name is set only by the first declare that gives a non-null name; later calls keep
    	// that first aliased value.
    	if ((assignTo != null) && (this.assignTo == null)) {
    		this.assignTo = aliasFilename(assignTo, true);
    	}
    	
    	this.fileStatus = fileStatus;
 
		if (_accessMode == 1) {
			this.accessMode = ACCESSMODE.SEQUENTIAL;
		} else if (_accessMode == 2) {
			this.accessMode = ACCESSMODE.RANDOM;
		} else if (_accessMode == 4) {
			this.accessMode = ACCESSMODE.DYNAMIC;
		} else {
			this.accessMode = ACCESSMODE.UNKNOWN;
		}
		this.blockFrom = blockContainsFrom;
		this.blockTo = blockContainsTo;
		this.isRecords = recordIsVarying;
		this.recordFrom = recordSizeFrom;
		this.recordTo = recordSizeTo;
		this.dependingOn = dependingOn;
    	
        return this;
    }
    
    
    public synchronized boolean open( int mode ) throws RuntimeException {

    	VsamRequest vsamRequest = new VsamRequest();
		// Cleared to -1 first, so a reply that can't be parsed or carries no session leaves the
		// file without a handle or session.
		setFileHandle(-1);
		setSessionId(-1);
		vsamRequest.cmd = "open";
		vsamRequest.dsn = assignTo;
        // A leading CB: or cb: prefix is dropped, so CB:MY.DATA is sent as MY.DATA.
        vsamRequest.dsn = vsamRequest.dsn.replaceFirst("^CB:","").replaceFirst("^cb:","");
		vsamRequest.mode = "rb,type=record";		
		
		HostWsAgt hwa = getHwa();
		String respStr = hwa.callMfZ(vsamRequest, "/vsam");

		Response respObj = null;
		try {
			// On a parse failure the stack trace is printed and respObj stays null, which the next
			// check turns into file status 90.
			respObj = hwa.wsmap.readValue(respStr, Response.class); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		}
		if (respObj == null) {
			System.out.println("respObj is null");
			setIOStatus(-90);
			return false;
		}
		if (respObj.vsamresp == null) {
			System.out.println("respObj.vsamresp is null");
			setIOStatus(-90);
			return false;
		}
		// Response starts with session -1, so a reply without a session field, such as the error
		// JSON built by HostWsAgt.callMfZ, fails here.
		if (respObj.session == -1) {
			System.out.println("respObj.session is -1");
			setIOStatus(-90);
			return false;
		}
		
		// Handle and session are stored before rc is checked, so they hold the reply's values even
		// when the open fails.
		setFileHandle(respObj.vsamresp.fh);
		setSessionId(respObj.session);			
	
		if (respObj.vsamresp.rc != 0) {
			// rc is negated so setIOStatus treats it as an error, and a failed open returns false
			// with the matching file status.
			setIOStatus(-respObj.vsamresp.rc);
			return false;
		}
	
		setIOStatus(0);
		return true;    	
    }
    
    /**
     * Format and the null maps are not used; delegates to the four-argument read.
     */
    public synchronized boolean read( String format,
    		Variable nullKeyMap, Variable nullMap, Variable _intoVar, 
    		Variable _keyIs, int _mode, Numeric timeOutSeconds ) {
    	    	
    	return read( _intoVar, _keyIs, _mode, timeOutSeconds );
    }
    
    /**
     * Returns false when a record was copied into _intoVar and true otherwise, with the cause left
     * in the IO status. The bits above the low byte of _mode become the read mode and the low byte
     * the case, e.g. 0x0102 gives read mode 1 and case 2.
     */
    public boolean read( Variable _intoVar, Variable _keyIs,
    		int _mode, Numeric timeOutSeconds ) {
		
		String func = ".read()";
		setReadMode ( _mode >> 8 );
    	_mode = _mode & 0xFF;
	
		VsamRequest vsamRequest = new VsamRequest();
		vsamRequest.cmd = "read";
		vsamRequest.session = getSessionId();
		vsamRequest.fh = getFileHandle();
		// Only a default branch exists, so every mode value takes the same path.
		switch (_mode) {
		default:
			// With no key the request is the same as readNext's.
			if (_keyIs != null) {
				// As in start, the key is sent in EBCDIC (IBM1047); the caller's key gets its own
				// bytes back once the hex text is taken.
				byte[] keyBytes = _keyIs.getBytes();
				Memory _memory = new UnbufferedMemory(256, "cbindexfile.wk");
				Variable errmessg = new Variable();
				// This 256-byte work variable receives any error text from CBL_TRANSFORM.
				errmessg.declare(_memory, 0, 256, "ERRMESSG", null, null, null, null, null, 0);
				CBL_TRANSFORM tform = new CBL_TRANSFORM();
				parameterList parms = new parameterList();
				parms.add(_keyIs); //-- _src
				parms.add(errmessg); //-- _err
				parms.add("CONV(ASC2EBC)"); //-- _convMode
				parms.add("FROMCHAR(ISO-8859-1)"); //-- _fromLocale
				parms.add("TOCHAR(IBM1047)"); //-- _toLocale
				tform.call(parms);
				vsamRequest.key = _keyIs.toHexString();
				_keyIs.fromByteArray(keyBytes);
				vsamRequest.keyfmt = "HEX";
			}
			vsamRequest.recfmt = "HEX";
			vsamRequest.count = 1;
			HostWsAgt hwa = getHwa();
			String respStr = hwa.callMfZ(vsamRequest, "/vsam");

			Response respObj = null;
			try {
				respObj = hwa.wsmap.readValue(respStr, Response.class); 
			} catch (IOException e) { 
				e.printStackTrace(); 
			}
			if (respObj == null) {
				System.out.println("respObj is null");
				setIOStatus(-90);
				return true;
			}
			if (respObj.vsamresp == null) {
				System.out.println("respObj.vsamresp is null");
				setIOStatus(-90);
				return true;
			}
			if (respObj.session == -1) {
				System.out.println("respObj.session is -1");
				setIOStatus(-90);
				return true;
			}
			// End of file is checked before rc and becomes status 10, which isOK treats as not OK.
			if ("yes".equalsIgnoreCase(respObj.vsamresp.eof)) {		
				setIOStatus(-10);
				return true;
			}
			// A nonzero rc such as 23 becomes file status 23.
			if (respObj.vsamresp.rc != 0) {
				setIOStatus(-respObj.vsamresp.rc);
				return true;
			}
			setIOStatus(0);
			
			Object[] dataRecs = respObj.vsamresp.data;
			
			// Only the first element of data is used; a non-string element yields an empty record.
			String rec = ((dataRecs[0] instanceof String) ? (String)dataRecs[0] : "");
			// The hex text is decoded to bytes, which the transform below then converts in place
			// from IBM1047 to ISO-8859-1.
			_intoVar.fromByteArray(HexUtils.parseHexBinary(rec));
			
			Memory _memory = new UnbufferedMemory(256, "cbindexfile.wk");
			Variable errmessg = new Variable();
			errmessg.declare(_memory, 0, 256, "ERRMESSG", null, null, null, null, null, 0);
			CBL_TRANSFORM tform = new CBL_TRANSFORM();
			parameterList parms = new parameterList();
			parms.add(_intoVar); //-- _src
			parms.add(errmessg); //-- _err
			parms.add("CONV(EBC2ASC)"); //-- _convMode
			parms.add("FROMCHAR(IBM1047)"); //-- _fromLocale
			parms.add("TOCHAR(ISO-8859-1)"); //-- _toLocale
			tform.call(parms);
			
			break;	
		}
        // Reached only after a record was stored.
        return false;  
    }
        
    public synchronized boolean read( String format,
    		Variable nullKeyMap, Variable nullMap, Variable _intoVar, 
    		Variable _keyIs ) {
        
        return read( _intoVar, _keyIs );
    }
    
    /**
     * Reads with mode 0 and no timeout.
     */
    public synchronized boolean read( Variable _intoVar, Variable _keyIs ) {
    	return read(_intoVar, _keyIs, 0, null);
    }

    public synchronized boolean read( String format,
    		Variable nullKeyMap, Variable nullMap, Variable _intoVar, 
    		int _mode, Numeric timeOutSeconds ) {
          
        return read( _intoVar, _mode, timeOutSeconds );
    }
    
    public synchronized boolean read( Variable _intoVar, 
    		int _mode, Numeric timeOutSeconds ) {
        
        // Uses keyArray[0] as the key; if that slot is null, the request goes out without a key.
        Variable key = keyArray[0];
        return read(_intoVar, key, _mode, timeOutSeconds);
    }
    
    public synchronized boolean read( Variable _intoVar ) {
    	
    	return read(_intoVar, 0, null);
    }
    
    public synchronized boolean readNext( String format,
    		Variable nullKeyMap, Variable nullMap, Variable _intoVar,
    		int _mode, Numeric timeOutSeconds ) {  
        
        return readNext(_intoVar, _mode, timeOutSeconds);
    }

    /**
     * Sends the same request as a keyless read, asking for one hex record on the open handle and
     * session. Returns false when a record was stored and true on error or end of file.
     */
    public synchronized boolean readNext(Variable _intoVar, int _mode, Numeric timeOutSeconds ) {

		String func = ".readNext()";
		setReadMode ( _mode >> 8 );
    	_mode = _mode & 0xFF;

		VsamRequest vsamRequest = new VsamRequest();
		vsamRequest.cmd = "read";
		vsamRequest.session = getSessionId();
		vsamRequest.fh = getFileHandle();
		vsamRequest.recfmt = "HEX";
		vsamRequest.count = 1;
		HostWsAgt hwa = getHwa();
		String respStr = hwa.callMfZ(vsamRequest, "/vsam");

		Response respObj = null;
		try {
			respObj = hwa.wsmap.readValue(respStr, Response.class); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		}
		if (respObj == null) {
			System.out.println("respObj is null");
			setIOStatus(-90);
			return true;
		}
		if (respObj.vsamresp == null) {
			System.out.println("respObj.vsamresp is null");
			setIOStatus(-90);
			return true;
		}
		if (respObj.session == -1) {
			System.out.println("respObj.session is -1");
			setIOStatus(-90);
			return true;
		}
		if ("yes".equalsIgnoreCase(respObj.vsamresp.eof)) {
			
			setIOStatus(-10);
			return true;
		}
		if (respObj.vsamresp.rc != 0) {
			setIOStatus(-respObj.vsamresp.rc);
			return true;
		}
		setIOStatus(0);
		
		Object[] dataRecs = respObj.vsamresp.data;
		
		String rec = ((dataRecs[0] instanceof String) ? (String)dataRecs[0] : "");
		_intoVar.fromByteArray(HexUtils.parseHexBinary(rec));
		
		Memory _memory = new UnbufferedMemory(256, "cbindexfile.wk");
		Variable errmessg = new Variable();
		errmessg.declare(_memory, 0, 256, "ERRMESSG", null, null, null, null, null, 0);
		CBL_TRANSFORM tform = new CBL_TRANSFORM();
		parameterList parms = new parameterList();
		parms.add(_intoVar); //-- _src
		parms.add(errmessg); //-- _err
		parms.add("CONV(EBC2ASC)"); //-- _convMode
		parms.add("FROMCHAR(IBM1047)"); //-- _fromLocale
		parms.add("TOCHAR(ISO-8859-1)"); //-- _toLocale
		tform.call(parms);
		
		return false;
    }

    public synchronized boolean readNext( String format,
    		Variable nullKeyMap, Variable nullMap, Variable _intoVar ) {  
        
        return readNext(_intoVar);
    }

    public synchronized boolean readNext( Variable _intoVar ) {
    	
        return readNext(_intoVar,0, null);
    }

    
    public synchronized boolean start( String format, Variable _testVariable,
    		int _compOper, int _stringLen, byte[] _keyFromVar ) {
    	
        // Format and test variable are dropped; delegates to the three-argument start.
        return start(_compOper, _stringLen, _keyFromVar );
    }

    public synchronized boolean start( String format, Variable _testVariable,
    		int _compOper, int _stringLen ) {
    	
    	return start(_compOper, _stringLen);
    }
    
    public synchronized boolean start( String format, Variable _testVariable,
    		int _compOper, Variable _keyIs ) {
    	
    	return start(_compOper, _keyIs);
    }

    /**
     * Sends a locate request that positions the file by key and returns false on success. It
     * returns true when the reply can't be used or carries a nonzero rc. The bits above the low
     * byte of _compOper give the read mode and the low byte the comparison.
     */
    public synchronized boolean start( int _compOper, Variable _keyIs ) {

		setReadMode (_compOper >> 8 );
		_compOper = _compOper & 0xFF;
		
		VsamRequest vsamRequest = new VsamRequest();
		vsamRequest.cmd = "locate";
		vsamRequest.session = getSessionId();
		vsamRequest.fh = getFileHandle();
		switch (_compOper) {
		case -2:
		case -1:
			break;
		case 0:  // =                   Equals
			vsamRequest.locopt = "KEY_EQ";
			break;
		case 1:  // >=                  Greater than or equal to
			vsamRequest.locopt = "KEY_GE";
			break;
		case 2:  // >                   Greater than
			vsamRequest.locopt = "KEY_GT";
			break;
		// Any other comparison code, e.g. 3, falls back to KEY_GE.
		default:
			vsamRequest.locopt = "KEY_GE";
			break;
		}

		Memory _memory = new UnbufferedMemory(256, "cbindexfile.wk");
		Variable errmessg = new Variable();
		errmessg.declare(_memory, 0, 256, "ERRMESSG", null, null, null, null, null, 0);
		CBL_TRANSFORM tform = new CBL_TRANSFORM();
		parameterList parms = new parameterList();
		parms.add(_keyIs); //-- _src
		parms.add(errmessg); //-- _err
		parms.add("CONV(ASC2EBC)"); //-- _convMode
		parms.add("FROMCHAR(ISO-8859-1)"); //-- _fromLocale
		parms.add("TOCHAR(IBM1047)"); //-- _toLocale
		// The key is converted to IBM1047 in place before its bytes are printed as hex.
		tform.call(parms);
		
		vsamRequest.key = HexUtils.printHexBinary(_keyIs.getBytes());
		vsamRequest.keyfmt = "HEX";
		HostWsAgt hwa = getHwa();
		String respStr = hwa.callMfZ(vsamRequest, "/vsam");

		Response respObj = null;
		try {
			respObj = hwa.wsmap.readValue(respStr, Response.class); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		}
		if (respObj == null) {
			System.out.println("respObj is null");
			setIOStatus(-90);
			return true;
		}
		if (respObj.vsamresp == null) {
			System.out.println("respObj.vsamresp is null");
			setIOStatus(-90);
			return true;
		}
		if (respObj.session == -1) {
			System.out.println("respObj.session is -1");
			setIOStatus(-90);
			return true;
		}
			
		if (respObj.vsamresp.rc != 0) {
			// rc is negated so setIOStatus treats it as an error, as in read.
			setIOStatus(-respObj.vsamresp.rc);
			return true;
		}
		setIOStatus(0);
		return false;
    }
    
    
    public synchronized boolean close() {
        return close( 0 ); 
    }
    
    /**
     * Sends close with the handle and session from open; returns true on success and false on any
     * failure.
     */
    public synchronized boolean close( int _closeMode ) {
 
		VsamRequest vsamRequest = new VsamRequest();
		vsamRequest.cmd = "close";
		vsamRequest.session = getSessionId();
		vsamRequest.fh = getFileHandle();
		
		HostWsAgt hwa = getHwa();
		String respStr = hwa.callMfZ(vsamRequest, "/vsam");

		Response respObj = null;
		try {
			respObj = hwa.wsmap.readValue(respStr, Response.class); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		}
		if (respObj == null) {
			System.out.println("respObj is null");
			setIOStatus(-90);
			return false;
		}
		if (respObj.vsamresp == null) {
			System.out.println("respObj.vsamresp is null");
			setIOStatus(-90);
			return false;
		}
		if (respObj.session == -1) {
			System.out.println("respObj.session is -1");
			setIOStatus(-90);
			return false;
		}
			
		if (respObj.vsamresp.rc != 0) {
			setIOStatus(respObj.vsamresp.rc);
			return false;
		}
		setIOStatus(0);
		return true;
    }
    
    /**
     * Returns the current error.
     * @return The current error
     */
    public synchronized int priorError( ) {
    	return getPriorError();
    }

    /**
     * Gets the current error.
     *
     * @return The current error.
     */
    public final int getPriorError( ) {
          
        // Stored codes are never negative, so a stored 35 comes back as -35 and 0 stays 0.
        int error = priorErrorCode;
        if (priorErrorCode > 0)
            error = -priorErrorCode;

        return error;
    }

    /**
     * Sets the prior error.
     *
     * @param error The prior error.
     */
    public final void setPriorError( int error ) {
        priorErrorCode = error;
    }
    
    /**
     * Negative values are errors, and their magnitude becomes the status; zero or positive values
     * clear it. For example, -35 stores 35 and moves 35 into fileStatus, -5 moves the characters
     * 05, and 9 is mapped to 0. Returns the stored status.
     */
    public final int setIOStatus( int _err ) {
        char smallChar[] = {'0', '0'};
        if (_err < 0) {
            _err = -_err;
        } else {
            _err = 0;
        }

        if (_err == 9) {
            _err = 0;
        }

        setPriorError(_err);
        if (fileStatus != null) {
            if (_err == 0) {
                fileStatus.moveZeroes();
            } else {
                if (_err < 10) {
                    // 0x30 is the character 0, so a status of 5 becomes the digit 5 after a
                    // leading 0.
                    smallChar[1] = (char)(_err+0x30);
                    fileStatus.move(smallChar);
                } else {
                    fileStatus.move(_err);
                }
            }
        }

        return _err;
    }

    /**
     * Integer.decode accepts decimal, 0x hex and leading-zero octal text, and text that fails to
     * parse counts as 0. The value is negated so a positive code counts as an error, e.g. "23"
     * gives status 23.
     */
    public final int setIOStatus( String _err) {
        int err = 0;
        try {
            err = Integer.decode(_err);
        } catch (Exception e) {
        }

        return setIOStatus( -err );
    }
    
    /**
     * Indicates if there is no error
     * @return True if there is no error
     */
    public synchronized boolean isOK( ) {

        // A stored status from 0 to 9 counts as OK: 5 reads back as -5, inside the range, while
        // end of file 10 reads back as -10 and fails.
        int priorError = getPriorError();
        return ((priorError > -10) && (priorError < 10));
    }
    
	public int getFileHandle() {
		return fileHandle;
	}

	public void setFileHandle(int fileHandle) {
		this.fileHandle = fileHandle;
	}

	public int getReadMode() {
		return readMode;
	}

	public void setReadMode(int readMode) {
		this.readMode = readMode;
	}

	private HostWsAgt getHwa() {
		return hwa;
	}

	/**
	 * The system property cburl takes precedence over cburl in deploy.properties on the classpath.
	 */
	private void setHwa() {
		HostWsAgt hwa = null;
		String url = System.getProperty("cburl");
		if (url != null) {
			hwa = new HostWsAgt(url);
		} else {
			url = getUrlProperty();
			hwa = new HostWsAgt(url);
		}
		this.hwa = hwa;
	}
	
	private String getUrlProperty() {
		
		String url = null;
 
        // Prints a message and returns null when the file is missing; a read error prints a stack
        // trace and also returns null.
        try (InputStream input = CBIndexedFile.class.getClassLoader().getResourceAsStream("deploy.properties")) {
 
            Properties prop = new Properties();
 
            if (input == null) {
                System.err.println("Unable to find deploy.properties on classpath");
            } else {
                //load the properties file from the class path
                prop.load(input);       
                //get the property value
                url = prop.getProperty("cburl");
            }
 
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return url;
	}

	private int getSessionId() {
		return sessionId;
	}

	private void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
}
