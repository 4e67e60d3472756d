package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.Variable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.Security;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class sslserver implements FileProtocol, FileConstants {

   /**
    * Spec left after prefixes are stripped; extract cuts recognised options out of it, and
    * setFilename finally reduces it to the part before any colon.
    */
   private String		filename;
   
 //This code deserves a closer look some day.  This is not a comfortable solution. 
   private static void addProvider() {
	   // Runs once from the static initializer, and each step ignores any failure so that class
	   // loading does not fail here. The second step only sets the handler-package property when
	   // it has no value, so an existing setting is kept.
	   try {
	       Security.addProvider(Security.getProvider("SunJSSE"));
	   } catch (Throwable t) {
		   
	   }
	   try {
		   String currentHandler = System.getProperty("java.protocol.handler.pkgs");
		   if (currentHandler == null) {
	    	 Properties p = System.getProperties();
	    	 p.put("java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol");
	    	 System.setProperties(p);
		   }
	   } catch (Exception e) {
		   
	   }
   }

   private boolean			readable	= true;
   private boolean			writable	= true;
   /**
    * When true, read returns one newline-ended record instead of a filled block.
    */
   private boolean			lineSequential;
   
   /**
    * Listening socket shared by every thread using this instance; init creates it and only close
    * with mode bit 16 closes it.
    */
   private SSLServerSocket		ssocket;
   private String[]				cipherSuites;
   /**
    * The three ints below are tri-state: -1 means the option was not given and the socket default
    * is kept, 0 means false, 1 means true.
    */
   private int					enableSessionCreation		= -1;
   private int					needClientAuth				= -1;
   private int					useClientMode				= -1;
   /**
    * Stays -1 unless setFilename parses a number; init binds whatever value it holds.
    */
   private int					port						= -1;
   
   /**
    * Block size for write and read; zero or below is stored as -1, which means no splitting.
    */
   private int					MAX_LENGTH					= -1;
   
   public void setBuffering(boolean useStandardBuffering,
		   					boolean useLargeBuffering
   ) {
	      
   }
   
   public void setBlockSize(int blockSize) {
	   MAX_LENGTH = blockSize > 0 ? blockSize : -1;
   }
   
   public void setOpenSleep(int value) {
	   
   }
      
   public final static String getProtocol() { 
      return "sslserver";
   }
   
   /**
    * Finds option in filename, returns the text after it up to the next slash (or the end),
    * trimmed, and cuts that option out of filename; gives null if absent and an empty string for
    * an empty value. For "4433/port=5000/need-client-auth=true" and "/port=", index is 4 and the
    * next slash is at 14, so the result is "5000" and filename becomes
    * "4433/need-client-auth=true".
    */
   private String extract(String option) {
      if (option == null)
         return null;
      String            part        = null;
      int               optionLength= option.length();
      int               index       = filename.indexOf(option);
      int				finalIndex	= -1;
      if (index >= 0) {
    	finalIndex = filename.indexOf('/',index + 1);
         if (finalIndex >= 0) {
            part        = filename.substring(index + optionLength,finalIndex);
            filename    = filename.substring(0,index) + filename.substring(finalIndex);
         } else {
            part        = filename.substring(index + optionLength);
            filename    = filename.substring(0,index);
         }
      }
      if (part != null)
    	  part		= part.trim();
      return part;
   }
   
   private void setFilename(String fileSpec) {
      boolean           more         = true;
      while (more) {
         more = false;
         fileSpec = fileSpec.trim();
         if (fileSpec.toUpperCase().startsWith("SSLSERVER:")) {
            fileSpec = fileSpec.substring(10);
            more = true;
         }
         if (fileSpec.toUpperCase().startsWith("SERVER:")) {
        	 fileSpec = fileSpec.substring(7);
             more = true;
         }
         if (fileSpec.startsWith("//")) {
            fileSpec = fileSpec.substring(2);
            more = true;
         }
      }
      int			index					= -1;
      String		part					= null;
      Vector<String> cipherSuitesVector		= null;
      filename	= fileSpec;
      more = true;
      // Each pass extracts at most one of each option and repeats while any was found, so options
      // may repeat: cipher suites accumulate, while later values of the other options overwrite
      // earlier ones.
      while (more) {
    	  more = false;
    	  part = extract("/cipher-suite=");
          if (part != null) {
        	  more = true;
        	  if (part.length() > 0) {
        		  if (cipherSuitesVector == null)
        			  cipherSuitesVector = new Vector<String>();
        		  cipherSuitesVector.addElement(part);
        	  }
          }
          part = extract("/enable-session-creation=");
          if (part != null) {
        	  more = true;
        	  // A value starting with T or t sets 1, any other non-empty value sets 0, and an
        	  // empty value leaves the setting unchanged.
        	  if (part.length() > 0)
        		  if (part.toUpperCase().startsWith("T"))
        			  enableSessionCreation = 1;
        		  else
        			  enableSessionCreation = 0;
          }
          part = extract("/need-client-auth=");
          if (part != null) {
        	  more = true;
        	  if (part.length() > 0)
        		  if (part.toUpperCase().startsWith("T"))
        			  needClientAuth = 1;
        		  else
        			  needClientAuth = 0;
          }
          part = extract("/use-client-mode=");
          if (part != null) {
        	  more = true;
        	  if (part.length() > 0)
        		  if (part.toUpperCase().startsWith("T"))
        			  useClientMode = 1;
        		  else
        			  useClientMode = 0;
          }
          part = extract("/port=");
          if (part != null) {
        	  more = true;
        	  // An unparsable /port= value leaves port unchanged.
        	  try {
        		  port = Integer.parseInt(part);
        	  } catch (NumberFormatException nfe)   {
        		  
        	  }
          }
      }
      
      if (cipherSuitesVector != null && cipherSuitesVector.size() > 0) {
    	  int size = cipherSuitesVector.size();
    	  cipherSuites = new String[size];
    	  for (int i = 0; i < size; i++) {
    		  cipherSuites[i] = cipherSuitesVector.elementAt(i);
    	  }
      }
      
      // Text after a colon, or the whole string if there is none, gives the port; "host:8443"
      // yields port 8443 and filename "host". A non-numeric value keeps the port from /port= or
      // -1.
      index = filename.indexOf(':');
      if (index >= 0) {
         try {
            port = Integer.valueOf(filename.substring(index + 1));
         } catch(NumberFormatException nfe) { }
         filename = filename.substring(0,index);
      } else {
    	  try {
              port = Integer.parseInt(filename);
        } catch(NumberFormatException nfe) { }
      }
   }

   
   /**
    * Set once this instance has bound its socket; every later call on this instance returns false
    * without doing anything.
    */
   private boolean alreadyInited = false;
   
   /**
    * On repeat calls after a successful bind, returns false without rebinding. Otherwise it parses
    * the spec, closes any earlier listener, binds a new one and applies only the options that were
    * given. Each option is set in its own try, so one failure still lets the others be applied but
    * makes the result false.
    */
   public final boolean init(String filename,boolean lineSequential) { 
      if (alreadyInited)
         return false;
      boolean					result		= true;
      readable					= true;
      writable					= true;
      this.lineSequential		= lineSequential;
      try {
    	  if (filename != null)
    		  setFilename(filename);

    	  if (ssocket != null) {
    		  ssocket.close();
    		  ssocket = null;
    	  }
    	  
    	  ssocket = (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(port);
    	  // Set before the options are applied, so a failed option still counts as bound; if
    	  // binding throws, this stays false and init may be called again.
    	  alreadyInited        		= true;

    	  try {
        	  if (cipherSuites != null)
        		  ssocket.setEnabledCipherSuites(cipherSuites);
    	  } catch (Exception e) {
    		  result = false;
    	  }
    	  try { 
    		  if (enableSessionCreation == 0)
        		  ssocket.setEnableSessionCreation(false);
        	  else if (enableSessionCreation == 1)
        		  ssocket.setEnableSessionCreation(true);
    	  } catch (Exception e) {
    		  result = false;
    	  }
    	  try {
    		  if (needClientAuth == 0)
      			  ssocket.setNeedClientAuth(false);
          	  else if (needClientAuth == 1)
          		  ssocket.setNeedClientAuth(true);
    	  } catch (Exception e) {
    		  result = false;
    	  }
    	  try {
    		  if (useClientMode == 0)
      			  ssocket.setUseClientMode(false);
          	  else if (useClientMode == 1)
          		  ssocket.setUseClientMode(true);
      	  } catch (Exception e) {
      		  result = false;
      	  }
      }
      catch (Exception t) {
    	  result = false;
      }
      return result;
   }
   
   public final void setLineSequential(boolean state) { 
      lineSequential = state;
   }

   /**
    * Writes through the calling thread's connection and flushes. Returns 0 on success, -48 when
    * this thread has nothing open or writing is off, and -93 on an I/O error. With block size 4
    * and 10 bytes, the loop writes 4 and 4, then the tail writes 2, with a flush after each.
    */
   public int write(byte[] buf,int iBufIndex,int iLength) { 
      if (!isOpen())
         return -48;
      if (!isWritable())
         return -48;
      SocketGroup group			= getSocketGroup();
      if (group == null)
    	  return -48;
      DataOutputStream			os		= group.os;
      if (os == null)
         return -48;
      try {
    	  if (MAX_LENGTH <= 0) {
    		  os.write(buf,iBufIndex,iLength);
    		  flush();
    	  } else {
    		  while (iLength > MAX_LENGTH) {
    			  os.write(buf,iBufIndex,MAX_LENGTH);
    			  iBufIndex += MAX_LENGTH;
    			  iLength -= MAX_LENGTH;
    			  flush();
    		  }
    		  if (iLength > 0) {
    			  os.write(buf,iBufIndex,iLength);
    			  flush();
    		  }
    	  }
         	
         return 0;
      } catch (IOException ie) {
         return -93;
      }
   }

   /**
    * Reads from the calling thread's connection; returns -47 when this thread has no open
    * connection.
    */
   public int read(byte[] buf,int iBufIndex,int iLength) { 
      if (!isOpen())
         return -47;
      SocketGroup group			= getSocketGroup();
      if (group == null)
    	  return -47;
      DataInputStream				is		= group.is;
      if (is == null)
         return -47;
      int					bytesRead		= 0;
      try {
    	  
    	  // Pending output is flushed first, so data written before this read is sent before
    	  // waiting for a reply.
    	  flush();
    	  
         // Block mode loops until iLength bytes are stored or the stream gives nothing. A short
         // count is returned as is, while no data or an exception, even after partial data, gives
         // -10.
         if (!lineSequential) {
            bytesRead      = 0;
            int chunk=0;
            if (MAX_LENGTH <= 0) {
	            try {
	               do {
	                  chunk = is.read(buf,iBufIndex,iLength);
	                  if (chunk <= 0)
	                     break;
	                  iBufIndex += chunk;
	                  iLength -= chunk;
	                  bytesRead += chunk;
	               } while (iLength > 0);
	            } catch (Exception e) {
	               bytesRead = -1;
	            }
            } else {
            	// With a block size, each read asks for at most one block while more than a block
            	// remains; the rest is then read as in the unlimited case.
            	try {
            		while (iLength > MAX_LENGTH) {
                        chunk = is.read(buf,iBufIndex,MAX_LENGTH);
                        if (chunk <= 0)
                           break;
                        iBufIndex += chunk;
                        iLength -= chunk;
                        bytesRead += chunk;
                     }
                     if (iLength > 0) {
                        do {
                           chunk = is.read(buf,iBufIndex,iLength);
                           if (chunk <= 0)
                              break;
                           iBufIndex += chunk;
                           iLength -= chunk;
                           bytesRead += chunk;
                        } while (iLength > 0);
                     }
            	} catch (Exception e) {
            		bytesRead = -1;
            	}
            }
            if (bytesRead <= 0)
               return -10;
            else
               return bytesRead;
         }
         // Record mode reads one byte at a time. A 0 byte quotes the next byte, so it is stored
         // even if it is a newline, 0x1A or carriage return. A newline ends the record, 0x1A ends
         // it and marks end of file, and a carriage return is dropped. Bytes beyond iLength are
         // read but discarded until the record ends.
         int      			ch          		= 0;
         boolean		done		= false;
         boolean		quote		= false;
         boolean		eof			= false;
         try {
            do {
               ch = is.read();
               if (ch < 0) {
                  done = true;
                  eof = true;
               } else if (ch == 0 && !quote) {
                  quote = true;
               } else {
                  if (!quote) {
                     switch(ch) {
                     case '\n':
                        done = true;
                        break;
                     case 0x1A:
                        done = true;
                        eof = true;
                        break;
                     case '\r':
                        break;
                     default:
                        //does this logic deal correctly with character séquences which represent multi-byte characters?
                        if (bytesRead < iLength) {
                           buf[iBufIndex + bytesRead] = (byte)(ch & 0xFF);
                           bytesRead++;
                        }
                        break;
                     }
                  } else {
                     if (bytesRead < iLength) {
                        buf[iBufIndex + bytesRead] = (byte)(ch & 0xFF);
                        bytesRead++;
                     }
                  }
                  quote = false;
               }
            } while (!done);
         } catch (Exception e) {
            eof = true;
         }
         
         // The rest is padded with Variable.SPACE_BYTE; "AB\r\n" with iLength 5 leaves A, B and
         // three spaces and returns 2. An empty line returns 0; -10 comes only when end of file is
         // hit with nothing stored.
         for (int i = bytesRead; i < iLength; i++)
            buf[iBufIndex + i] = Variable.SPACE_BYTE;
         if (eof && bytesRead == 0)
            return -10;
         else
            return bytesRead;
      } catch (Exception e) {
         return -10;
      }
   }
	
   /**
    * Closes only the calling thread's connection and drops its group, so that thread may open
    * again; mode bit 16 also closes the listener. Returns -30 if this thread had no group or a
    * close throws; a failed socket close returns before the listener is checked.
    */
   public final int close(int mode) {
	  SocketGroup group = getSocketGroup();
	  if (group == null)
		  return -30;  //we pretend an error has been thrown
	  group.open = false;
	  removeSocketGroup();
	  if (group.socket != null) {
		  try {
			  group.socket.close();
		  } catch (Exception e) {
			  return -30;
		  }
	  }
	  try {
		  if ((mode & 16) != 0 && ssocket != null) {
			  ssocket.close();
			  ssocket = null;
		  }
		  return 0;
	  } catch (Exception e) {
		  return -30;
	  }
   } 
         
   /**
    * Gives the calling thread a connection by blocking in accept on the shared listener. Returns
    * -41 if this thread already has one open, and -30 if no listener is bound or accept fails.
    * After a failed accept, the group stays registered with open false.
    */
   public final int open(int mode) {
	  try {
		  SocketGroup	group		= getSocketGroup();
		  if (group == null) {
			  group = new SocketGroup();
			  setSocketGroup(group);
		  } else if (group.open) {
			  return -41;
		  }
		  if (ssocket == null)
			  return -30;
		  try {
			  group.socket = (SSLSocket) ssocket.accept();
			  group.is		= new DataInputStream(group.socket.getInputStream());
			  group.os		= new DataOutputStream(group.socket.getOutputStream());
			  group.open	= true;
		      return 0;
		  }
		  catch (Exception e)	{}
	      return -30;
	  }
	  catch (Exception e)		{
		  return -30;
	  }
   }
   
   /**
    * A network stream has no position or length, so this and the next two methods return -90.
    */
   public final long getFilePointer() {
      return -90;
   }
   
   public final int seek(long offset) {
      return -90;
   }
   
   public final long length() {
      return -90;
   }
   
   public final int backup() { 
      return 0;
   }

   public final boolean isStream() {
      return true;
   }
   
   public final boolean isReadable() {
      return readable;
   }
   
   public final boolean isWritable() {
      return writable;
   }
   
   public final boolean isSeekable() {
      return false;
   }

   /**
    * Open state is per thread, so another thread's connection does not count.
    */
   public final boolean isOpen() {
	  boolean result		= false;
      SocketGroup group = getSocketGroup();
      if (group != null)
    	  result = group.open;
      return result;
   }
   
   public final int readLock(long offset, int length) {
      return 0;
   }
   
   public final boolean readUnlock(long offset, int length) {
      return true;
   }
   
   public final boolean readUnlock(int handle) {
      return true;
   }
   
   public final int writeLock(long offset, int length) {
      return 0;
   }
   
   public final boolean writeUnlock(long offset, int length) {
      return true;
   }

   public final boolean writeUnlock(int handle) {
      return true;
   }
   
   /**
    * Per-thread connection state; open is true only between a successful accept and close.
    */
   private class SocketGroup	{ 
	   public SSLSocket					socket;
	   public DataInputStream				is;
	   public DataOutputStream				os;
	   public boolean						open;	   
   }
   
   /**
    * Keyed by the calling thread; Hashtable is synchronized, so threads can add and remove their
    * own entries at the same time.
    */
   private Hashtable<Thread,SocketGroup> 			socketMapping;

   private SocketGroup getSocketGroup() {
	  Thread t = Thread.currentThread();
	  Object o = socketMapping.get(t);
      SocketGroup s;
	  try {
    	  s = (SocketGroup)o;
      }
      catch (Exception e) {
    	  s = null;
      }
	  return s;
   }

   private void removeSocketGroup() {
	   socketMapping.remove(Thread.currentThread());
   }

   private void setSocketGroup(SocketGroup s) {
	   socketMapping.put(Thread.currentThread(),s);
   }
	
   /**
    * Returns the calling thread's client socket if it has one, else the listening socket, which is
    * null before init binds it.
    */
   public final Object getObject()	{
	   SocketGroup group = getSocketGroup();
	   if (group != null) {
		   Object o = group.socket;
		   if (o != null)
			   return o;
	   }
	   return ssocket;
   }

   /**
    * Flush errors are ignored, and a thread with no group has nothing to flush.
    */
   public void flush() {
	   try {
		   SocketGroup group			= getSocketGroup();
		   if (group == null)
			   return;
		   if (group.os != null)
			   group.os.flush();
	   } catch (Exception e) {
		   
	   }
   }   
   
   static {
	   // Sets up the provider and handler once at class load, before any instance binds a socket.
	   addProvider();
   }

   /**
    * Instances start with no connections; init must bind the listener before open can accept.
    */
   public sslserver() { 
	   socketMapping	= new Hashtable<Thread,SocketGroup>();
   }
   
}
