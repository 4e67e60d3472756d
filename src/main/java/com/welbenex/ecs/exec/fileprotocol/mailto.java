package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.Utilities;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

/** File protocol that sends the records written to it as SMTP mail.
 *
 * <p>Names have one of these forms:</p>
 * 
 * <ul>
 * <li>MAIL_ADDRESS
 * <li>MAIL_ADDRESS:INTEGER
 * <li>MAIL_ADDRESS/SENDER=MAIL_ADDRESS
 * <li>MAIL_ADDRESS/HOST=PEER_ADDRESS
 * <li>MAIL_ADDRESS/SUBJECT=TEXT
 * <li>combinations of the options above
 * </ul>
 */
public class mailto implements FileProtocol, FileConstants {

    /** The current file. */
    private String filename;

    /** Whether the file may be read and written. */
    private boolean readable = true, writable = true;
    
    /** If <code>false</code> then this file is blocked rather than line sequential. */ 
    private boolean lineSequential;

    /** Whether the file is currently open.
     */
    private boolean open;

    /** Socket used to connect.
     */
    private Socket socket;
    private int port = 25;

    /** Stream used to read from the mail server.
     */
    private InputStream is;

    /** Stream used to write to the mail server.
     */
    private DataOutputStream os;

    private String recipient = "postmaster@127.0.0.1";
    private String sender = "Elastic COBOL";
    private String host = "127.0.0.1";
    private String subject;

    /** Returns the host the applet was loaded from, or the local host.
     */
    private static String getHost() {
        // Any exception here gives 127.0.0.1.
        try { 
            return Utilities.getApplet().getCodeBase().getHost();
        }
        catch (Exception e) {
            return "127.0.0.1";
        }
    }   
    
    /** Returns "mailto".
     */
    public final static String getProtocol() {
        return "mailto";
    }
    
    private String alreadyParsed = null;
    
    /** Initializes file with name and sequential flag.
     */
    public final boolean init(String filename, boolean lineSequential) {
        try {
            if (filename != null)
                filename = filename.trim();
            // alreadyParsed holds the recipient part left after options were removed. Only a name
            // equal to it skips parsing, so a name with a prefix, port or options is parsed again
            // on every call.
            if ((alreadyParsed != null) && (filename != null) &&  alreadyParsed.equals(filename))
                return true;
            // A null name throws here; the exception is caught below and init returns false.
            filename = filename.trim();
            subject  = null;
            // Line-sequential mode is forced on, whatever the argument says.
            lineSequential = true;
    
            this.filename = filename;
            this.lineSequential = lineSequential;
            // The prefix check ignores case, and seven characters are removed.
            if (filename.toUpperCase().startsWith("MAILTO:"))
            	filename = filename.substring(7);
            host     = getHost();
            readable = true;
            writable = true;
            // Everything after the first colon is taken as the port and cut from the name, options
            // included. So "a@b:2525/SUBJECT=Hi" gives port 25 and no subject, since the port text
            // does not parse.
            int i    = filename.indexOf(':');
            if (i >= 0) {
                try   { port     = Integer.valueOf(filename.substring(i + 1)); }
                catch (Exception e) { port = 25;                               }
                filename = filename.substring(0, i);
            }
            else {
                // Without a colon the whole name is parsed as a port. Any address fails that parse
                // and gives 25.
                try      { port = Integer.valueOf(filename); }
                catch (Exception e) { port = 25;             }            
            }
            String parser = filename.toUpperCase();
            
            // Option names match case-insensitively through the uppercased copy. A value runs to
            // the next '/', and the text from that slash on is appended back so later options are
            // still found. For example, "a@b/SENDER=me/HOST=mx" gives sender "me" and leaves
            // "a@b/HOST=mx".
            i = parser.indexOf("/SENDER=");
            if (i >= 0) {
                try   { sender = filename.substring(i + 8); }
                catch (Exception e) {                       }
                try {
                    filename =  filename.substring(0, i);
                    i = sender.indexOf('/');
                    if (i >= 0) {
                        try   { filename = filename + sender.substring(i); }
                        catch (Exception e) {                               }
                        try   { sender = sender.substring(0, i);            }
                        catch (Exception e) {                               }
                    }
                }
                catch (Exception e) { }
            }
        
            // The uppercased copy is rebuilt because filename may have been shortened by the
            // option above.
            parser = filename.toUpperCase();
            i = parser.indexOf("/HOST=");
            if (i >= 0) {
                try   { host =  filename.substring(i + 6); }
                catch (Exception e) {                      }
                try {
                    filename =  filename.substring(0, i);
                    i = host.indexOf('/');
                    if (i >= 0) {
                        try   { filename = filename + host.substring(i); }
                        catch (Exception e) {                             }
                        try   { host = host.substring(0, i);              }
                        catch (Exception e) {                             }
                    }                
                }
                catch (Exception e) {                      }
            }
            parser = filename.toUpperCase();
            i = parser.indexOf("/SUBJECT=");
            if (i >= 0) {
                try   { subject =  filename.substring(i + 9); }
                catch (Exception e) {                        }
                try {
                    filename =  filename.substring(0, i);
                    i = subject.indexOf('/');
                    if (i >= 0) {
                        try   { filename = filename + subject.substring(i); }
                        catch (Exception e) {                               }
                        try   { subject = subject.substring(0, i);          }
                        catch (Exception e) {                               }
                    }                
                }
                catch (Exception e) {                        }
            }

            // Whatever remains after removing the options is the recipient.
            recipient = filename;

            // A port of zero or less falls back to 25.
            if (port <= 0)
                port = 25;

            alreadyParsed = filename;
            return true;
        }
        catch (Exception e) { }
        return false;        
    }

    /** Sets lineSequential to <code>state</code>.
     */
    public final void setLineSequential(boolean state) {
        this.lineSequential = state;
    }

    /** Sends an SMTP command and returns the server's reply.
     */
    private String doCommand(String command) {
        try {
            os.writeBytes(command + "\r\n");
        }
        catch (Exception e) { return null; }
        return getResponse();
    }
    
    /** Reads an SMTP reply, skipping continuation lines, and returns its last line.
     */
    private String getResponse() {
        String response = "";
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        while (true) {
            line = null;
            try   { line = br.readLine(); }
            catch (Exception e) { return null; }
            if (line == null) return null;
            response = line + "\n";
            // A '-' in the fourth position marks a continuation line. Only the last line of a
            // multi-line reply is returned, ending in "\n".
            if (line.length() == 3) return response;
            if (line.charAt(3) != '-') break;        
        }
        return response;
    }
    
    /** Writes <code>length</code> bytes starting at <code>data[dataOffset]</code> to <code>os</code>.
     */
    public final int write(byte[] data, int dataOffset, int length) {
        if (!isOpen())
            return -48;
        if (!isWritable())
            return -48;
        try {
            // A record that starts with '.' gets an extra dot, so the server does not take it as
            // the end of the message. Only the first byte of each write is checked.
            if (length > 0 && data[dataOffset] == '.')
                os.writeBytes(".");
            os.write(data, dataOffset, length); 
            return 0;
        }
        catch (IOException e) { return -30; }
    }
        
    /** Reads up to <code>length</code> bytes from <code>is</code> starting at <code>data[dataOffset]</code>.
     */
    public final int read(byte[] data, int dataOffset, int length) {
        if (!isOpen())
            return -47;

        int numRead = 0;
        
        if (lineSequential) {
            try {
                // Each byte is read singly up to length. LF ends the record, and a CR directly
                // before it is removed. A line longer than length is cut, and its remaining bytes
                // stay unread.
                for (numRead = 0; numRead < length; ++numRead){
                    is.read(data, dataOffset + numRead, 1);
                    if (data[dataOffset + numRead] == '\n') {
                        if (numRead > 0 && data[dataOffset + numRead - 1] == '\r')
                            --numRead;
                        // Pad out the record.
                        for (int i = numRead; i < length; ++i)
                            data[dataOffset + i] = 32;                            
                        break;
                    }
                }
            }
            catch (Exception e) {
                // On an error, the record is padded with spaces and whatever was read is returned,
                // or -10 if nothing was.
                for (int i = numRead; i < length; ++i)
                    data[dataOffset + i] = 32;
                if (numRead > 0)
                    return numRead;
                return -10;            
            }    
            if (numRead > 0)
                return numRead;
            return -10;
        }
        try {
            numRead = is.read(data, dataOffset, length); 
            if (numRead > 0) return numRead;
            return -10;
        }
        catch (Exception e) {
            return -10;
        }
    }    
    
    /** Ends the message and closes the connection.
     */
    public final int close(int closeOption) {

        // The end of the message is a line holding only a dot, preceded by CRLF so the last record
        // ends its line first.
        int status = 0;
        if (open) {
            try {
                os.writeBytes("\r\n");
                os.writeBytes(".\r\n");
            } catch (Exception e) { status = -30; }
        }
        open = false;
        if (socket != null) {
            try { socket.close(); socket = null; } catch (Exception e) { return -30; }
        }       
        // Clean up.
        is = null;
        os = null;
        return status;
    }

    /** Connects to the mail server and starts a message to the recipient.
     */
    public final int open(int openOption) {
        if (open)
            return -41;
        // The name is parsed again on every open, so the defaults are restored unless the name
        // sets them.
        init(filename, lineSequential);
        recipient = recipient.trim();
        host      = host.trim();
        sender    = sender.trim();
        if (subject != null)
            subject = subject.trim();
        try {
            socket = new Socket(host, port);
            is     = new DataInputStream(socket.getInputStream());
            os     = new DataOutputStream(socket.getOutputStream());
            open = true;
        }
        // There was an I/O error.
        catch (IOException e) {
            return -30;
        }
        
        // The server greeting must be read before the first command.
        String response = getResponse();
        if (response == null) {
            // open is cleared first, so close() skips the end-of-message lines and only closes the
            // socket.
            open = false;
            close(0);
            return -30;
        }
            
        // A bare HELO is tried first. Only if it is not answered with 2xx is it retried with the
        // local address.
        response = doCommand("HELO");
        String localAddress = null;
        try {
            localAddress = socket.getLocalAddress().toString() + " ";
            int i = localAddress.indexOf('/');
            if (i >= 0)
                localAddress = localAddress.substring(i + 1);
        }
        catch (Exception se) {
            localAddress = "127.0.0.1";
        }
        
        if (response == null || response.charAt(0) != '2') {
            response = doCommand("HELO " + localAddress);
            if (response == null || response.charAt(0) != '2') {            
                open = false;
                close(0);
                return -30;
            }
        }
        response = doCommand("MAIL FROM: " + sender);
        if (response == null || response.charAt(0) != '2') {
            response = doCommand("MAIL FROM: " + sender + "@" + localAddress);
            if (response == null || response.charAt(0) != '2') {            
                open = false;
                close(0);
                return -30;
            }
        }
        response = doCommand("RCPT TO: " + recipient);
        if (response == null || response.charAt(0) != '2') {
            open = false;
            close(0);
            return -30;
        }        
        response = doCommand("DATA");
        // DATA must be answered with a 3xx reply before the message text is sent.
        if (response == null || response.charAt(0) != '3') {
            open = false;
            close(0);
            return -30;
        }
        // Write the To address line
        try {
            // The header lines are written right after DATA. Records written afterwards follow
            // them as the message text.
            if (recipient != null)
                os.writeBytes("To: " + recipient + "\r\n");                
        } catch (Exception e) { return -30; }
        // Write the subject line
        try {
            if (subject != null)
                os.writeBytes("Subject: " + subject + "\r\n");                
        } catch (Exception e) { return -30; }
        return 0;
    }

    /** Returns -90, mail files are not seekable.
     */
    public final long getFilePointer() {
        return -90;
    }

    /** Returns -90, mail files are not seekable.
     */
    public final int seek(long loc) {
        return -90; 
    }

    /** Returns -90, mail files are not seekable.
     */
    public final long length() {
        return -90;
    }

    /** No-op, mail files are not seekable.
     */
    public final int backup() {
        return 0;
    }

    /** Returns <code>true</code>, mail files are streams.
     */
    public final boolean isStream() {
        return true;
    }

    /** Returns <code>readable</code>.
     */
    public final boolean isReadable() {
        return readable;
    }

    /** Returns <code>writable</code>.
     */
    public final boolean isWritable() {
        return writable;
    }

    /** Returns <code>false</code>, mail files are not seekable.
     */
    public final boolean isSeekable() {
        return false;
    }

    /** Returns <code>open</code>
     */
    public final boolean isOpen() {
        return open;
    }

    /** Always returns success, socket locking is not supported.
     */
    public final int readLock(long offset, int length) {
        return 0;
    }

    /** No-op, always returns <code>true</code>.
     */
    public final boolean readUnlock(long offset, int length) {
        return true;
    }

    /** No-op, always returns <code>true</code>.
     */
    public final boolean readUnlock(int handle) {
        return true;
    }

    /** Always returns success, socket locking is not supported.
     */
    public final int writeLock(long offset, int length) {
        return 0;
    }
        
    /** No-op, always returns <code>true</code>.
     */
    public final boolean writeUnlock(long offset, int length) {
        return true;
    }

    /**  No-op, always returns <code>true</code>.
     */
    public final boolean writeUnlock(int handle) {
        return true;
    }

    /** Returns the socket associated with this file.
     */
    public final Object getObject() { 
        return socket;
    }
    
    /** No-op, the block size is not used.
     */
    public void setBlockSize(int blocksize) {
    }

    /** Flush the output.
     */
    public void flush() {
        try {
            if (os != null)
                os.flush();
        }
        catch (Exception e) { }
    }
}
