/*
 * Treats the process's standard input and output as a stream file. init marks it open with no
 * device to acquire. write sends bytes to System.out, in optional blocks with a flush after each,
 * and read takes bytes from System.in as a filled block or as one newline-ended record padded with
 * spaces. open and close only change the readable and writable flags, and seeking, length and
 * locks are not supported.
 */
package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.Variable;

import java.io.DataInputStream;
import java.io.PrintStream;

public class system implements FileProtocol, FileConstants {

   /**
    * Kept as given to init, trimmed; no method here uses it to choose a device.
    */
   protected String				filename;

   protected boolean			readable				= true;
   protected boolean			writable				= true;
   protected boolean			lineSequential;
   /**
    * init sets this to true and nothing clears it, so reads and writes keep working after close.
    */
   protected boolean			open;
   
   protected DataInputStream	is;
   protected PrintStream		os;
   
   /**
    * Block size for write and read; zero or below is stored as -1, meaning no splitting.
    */
   private int					MAX_LENGTH					= -1;
   
   /**
    * The streams are bound here, so read and write use the standard streams as soon as init has
    * set open.
    */
   public system() {
      is = new DataInputStream(System.in);
      os = System.out;
   }

   public void setBuffering(boolean useStandardBuffering,
		   					boolean useLargeBuffering
   ) {
	      
   }

   public void setBlockSize(int blockSize) {
	   MAX_LENGTH = blockSize > 0 ? blockSize : -1;
   }
   
   public void setOpenSleep(int value) {
	   
   }
   
   public static String getProtocol() { 
      return "system";
   }

   /**
    * Always returns true and may be called again; each call re-enables reading and writing.
    */
   public final boolean init(String filename,boolean lineSequential) { 
      if (filename != null)
         filename = filename.trim();
      this.filename				= filename;
      this.lineSequential		= lineSequential;
      readable					= true;
      writable					= true;
      open						= true;
      return true;
   }
   
   public final void setLineSequential(boolean state) { 
      lineSequential = state;
   }

   /**
    * Returns 0 on success, -48 when not open, writing is off or there is no stream, and -30 on an
    * exception. With block size 3 and 7 bytes, it writes 3, 3 and then 1, flushing System.out
    * after each.
    */
   public int write(byte[] buf,int iBufIndex,int iLength) { 
      if (!isOpen())
         return -48;
      if (!isWritable())
         return -48;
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
      } catch (Exception ie) {
         return -30;
      }
   }

   /**
    * Checks only open, not the readable flag set by open(mode), so reading still works when mode
    * bit 1 was clear. Both modes work as in sslserver.read: no data gives -10, and record mode
    * treats a 0 byte as a quote, drops carriage returns, stops at a newline or 0x1A and pads with
    * Variable.SPACE_BYTE.
    */
   public int read(byte[] buf,int iBufIndex,int iLength) { 
      if (!open)
         return -47;
      if (is == null)
         return -47;
      int					bytesRead		= 0;
      try {
    	  // Flushing System.out first makes any prompt written before this read visible before
    	  // input is awaited.
    	  flush();
    	  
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
         
         // For input "yes\n" with iLength 6, the buffer holds y, e, s and three spaces, and 3 is
         // returned.
         for (int i = bytesRead; i < iLength; i++)
            buf[iBufIndex + i] = Variable.SPACE_BYTE;
         if (eof && bytesRead == 0)
            return -10;
         else
            return bytesRead;
      } catch (Exception e) {
         return -30;
      }
   }
      
   /**
    * Only restores both flags to true; the standard streams and this object stay open.
    */
   public final int close(int mode) {
      readable		= true;
      writable		= true;
      return 0;
   }
         
   /**
    * Mode bit 1 enables reading and bit 2 enables writing, so mode 2 gives a write-only handle;
    * always returns 0.
    */
   public final int open(int mode) {
      readable		= (mode & 1) != 0;
      writable		= (mode & 2) != 0;
      return 0;
   }
   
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
   
   public final boolean isOpen() {
      return open;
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
    * Returns System.out in every mode, as the object behind this protocol.
    */
   public Object getObject()	{
	   return System.out;
   }

   public void flush() {
	   try {
		   if (System.out != null)
			   System.out.flush();
	   } catch (Exception e) {
		   
	   }
   }   

}
