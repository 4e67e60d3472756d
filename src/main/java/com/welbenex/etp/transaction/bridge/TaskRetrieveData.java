/*
 * Carries the arguments of a task retrieve call and converts them to and from a flat byte form.
 * toByteArray writes queue, rtransid, rtermid and into as length-prefixed fields in that fixed
 * order, and fromByteArray reads them back in the same order, so the two must change together. The
 * fmh flag is not part of the byte form, and fromByteArray leaves it untouched. A null or empty
 * value is written as length 0 and always comes back as null.
 */
package com.welbenex.etp.transaction.bridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Data use in a bridge retrieve call.
 * 
 * <ul>
 * <li>queue: name of the queue or null.</li>
 * <li>into: where to write the input to, byte array.</li>
 * <li>fmh: whether the input contains function management headers in it.</li>
 * </ul>
 */
public class TaskRetrieveData {
	
    /**
     * Keeps only the low eight bits of each char, so A (65) becomes byte 65, while chars above 255
     * lose their high bits and do not survive a round trip.
     */
    private byte[] bytesOf(String s) {
        int s_length = s.length();
        byte[] result = new byte[s_length];
        for (int i = 0; i < s_length; ++i) {
            result[i] = (byte) s.charAt(i);
        }
        return result;
    }
    
    /**
     * Masking with 0xff maps negative bytes to 128 to 255 (byte -1 becomes char 255), which makes
     * this the inverse of bytesOf for chars up to 255.
     */
    private String stringOf(byte[] data) {
        char[] c = new char[data.length];
        for (int i = 0; i < c.length; ++i) {
        	c[i] = (char) (data[i] & 0xff);
        }
        return new String(c);
    }
    
    /**
     * Each field is a big-endian 4-byte length followed by its bytes. For queue Q1 with the rest
     * null, the result is 00 00 00 02, Q, 1, then three zero ints, 18 bytes in all.
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream lowLevelStream = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(lowLevelStream);
        
        if (queue == null) {
            dout.writeInt(0);
        } else {
            byte[] queueBytes = bytesOf(queue);
            dout.writeInt(queueBytes.length);
            if (queueBytes.length > 0) {
                dout.write(queueBytes);
            }
        }
        
        if (rtransid == null) {
            dout.writeInt(0);
        } else {
        	byte[] rtransidBytes = bytesOf(rtransid);
            dout.writeInt(rtransidBytes.length);
            if (rtransidBytes.length > 0) {
                dout.write(rtransidBytes);
            }
        }
        
        if (rtermid == null) {
            dout.writeInt(0);
        } else {
        	byte[] rtermidBytes = bytesOf(rtermid);
            dout.writeInt(rtermidBytes.length);
            if (rtermidBytes.length > 0) {
                dout.write(rtermidBytes);
            }
        }
        
        if (into == null) {
            dout.writeInt(0);
        } else {
            dout.writeInt(into.length);
            if (into.length > 0) {
                dout.write(into);
            }
        }        
        
        // Flushing before reading the buffer makes sure everything written through dout has
        // reached it.
        dout.flush();
        
		byte[] result = lowLevelStream.toByteArray();
		dout.close();
		lowLevelStream.close();
		return result;
    }
    
    /**
     * Reads only within data from offset to offset plus length. Input shorter than the fields it
     * declares makes readInt or readFully throw EOFException. A zero or negative length sets the
     * field to null.
     */
    public void fromByteArray(byte[] data, int offset, int length) throws IOException {
        ByteArrayInputStream lowLevelStream = new ByteArrayInputStream(data, offset, length);
        DataInputStream din = new DataInputStream(lowLevelStream);
        
    	int queueLength = din.readInt();
    	if (queueLength > 0) {
    		byte[] queueBytes = new byte[queueLength];
    		din.readFully(queueBytes, 0, queueLength);
    		queue = stringOf(queueBytes);
    	} else {
    		queue = null;
    	}
    	
    	int rtransidLength = din.readInt();
    	if (rtransidLength > 0) {
    		byte[] rtransidBytes = new byte[rtransidLength];
    		din.readFully(rtransidBytes, 0, rtransidLength);
    		rtransid = stringOf(rtransidBytes);
    	} else {
    		rtransid = null;
    	}
    	
    	int rtermidLength = din.readInt();
    	if (rtermidLength > 0) {
    		byte[] rtermidBytes = new byte[rtermidLength];
    		din.readFully(rtermidBytes, 0, rtermidLength);
    		rtermid = stringOf(rtermidBytes);
    	} else {
    		rtermid = null;
    	}
    	
    	int intoLength = din.readInt();
    	if (intoLength > 0) {
			// A fresh array replaces any previous into array rather than being filled in place.
			into = new byte[intoLength];
			din.readFully(into, 0, intoLength);
		} else {
			into = null;
		}

    	din.close();
    	lowLevelStream.close();
    }
	
	private byte[] into;
	private String queue;
	private String rtransid;
	private String rtermid;
	private boolean fmh;
	
	public TaskRetrieveData() {}
	
	public TaskRetrieveData(byte[] into) {
		this(into, null, null, null, false);
	}
	
	public TaskRetrieveData(byte[] into, String queue, String rtransid, String rtermid, boolean fmh) {
		this.into = into;
		this.queue = queue;
		this.rtransid = rtransid;
		this.rtermid = rtermid;
		this.fmh = fmh;
	}
	
	public byte[] getInto() {
		return into;
	}
	
	public void setInto(byte[] value) {
		into = value;
	}
	
	public String getQueue() {
		return queue;
	}
	
	public void setQueue(String value) {
		queue = value;
	}

	public String getRTransId() {
		return rtransid;
	}
	
	public void setRTransId(String value) {
		rtransid = value;
	}
	
	public String getRTermId() {
		return rtermid;
	}
	
	public void setRTermId(String value) {
		rtermid = value;
	}
	
	public boolean hasFunctionManagementHeaders() {
		return fmh;
	}
	
	public void setFunctionManagementHeaders(boolean value) {
		fmh = value;
	}
}
