/*
 * Carries records over a TCP socket to the host and port named by the filename, which init and
 * open parse. Writes send the caller's bytes unchanged, while each read takes one length-prefixed
 * segment off the stream and returns it with its two length bytes in front, space padded to the
 * record length. The socket and both data streams are made together in open and dropped in close.
 * Seeking, length and locking are answered with fixed values, as for any stream.
 */
package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.ConvertData;
import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.Variable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ims
implements FileProtocol, FileConstants
{

    private String filename;
    private boolean readable = true;
    private boolean writable = true;
    private boolean open;
    private Socket ims;
    private int port = 9999;
    private DataInputStream is;
    private DataOutputStream os;

public static final String getProtocol()
{
   return "ims";
}

/**
 * Strips a leading "//" and then an "ims:" prefix in any case, and takes the port from text after
 * the first colon, so "//IMS:host:1234" gives host "host" and port 1234.
 */
private final String parseFilename(String filename)
{
   int colon;
   if (filename == null) filename = "";
   filename = filename.trim();
   if (filename.startsWith("//")) filename = filename.substring(2);
   if (filename.toUpperCase().startsWith("IMS:"))
      filename = filename.substring(4);
   colon = filename.indexOf((int)':');
   if (colon >= 0)
   {
      try{
         // If the port text does not parse, port keeps its earlier value, 9999 unless set by a
         // previous parse.
         port = ConvertData.parseInt(filename.substring(colon + 1));
      } catch(Exception ignore) {}
      filename = filename.substring(0,colon);
   }
   return filename;
}

   public final boolean init(String filename,boolean lineSequential)
   {
      readable = true;
      writable = true;
      this.filename = parseFilename(filename);
      return true;
   }

/**
 * setLineSequential: modify line sequential state
 * 
 * data
 *    state (boolean) true=lineSequential, false = fixed blocking
 * 
 * function: no function for this protocol
 */
           
   public final void setLineSequential(boolean state)
   {
      return;
   }

   public final int write(byte[] data, int offset, int length)
   {
      if (!this.isOpen()) return (-48);
      if (!this.isWritable()) return (-48);
      try{
         os.write(data, offset, length);
         return (0);
      } catch(IOException ioe){
         return (-30);
      }
   }

   // a segment starts with its two byte big-endian length, which includes those two bytes
   public final int read(byte[] data, int offset, int length)
   {
      if (!isOpen()) return (-47);
      int bytesRead = 0;
      int zc;
      try{
         int byte_zero = is.readByte() & 0xFF;
         int byte_one = is.readByte() & 0xFF;
         int seg_lth = byte_zero * 256 + byte_one;
         // The record is cut to what fits in data after offset, so a short buffer is never
         // overrun.
         int limit = Math.min(length, data.length - offset);
         // A length under 2 cannot cover its own prefix, and a record too short for the two prefix
         // bytes cannot take any segment.
         if (seg_lth < 2 || offset < 0 || limit < 2) return (-10);
         byte[] seg_data = new byte[seg_lth-2];
         // The whole segment is read before the record is filled in.
         is.readFully(seg_data,0,seg_lth-2);
         bytesRead = seg_lth-2;
         // A bare two-byte segment, length 2, has no data and reads as -10 once it has been
         // consumed.
         if (bytesRead <= 0) return (-10);
         data[offset + 0] = (byte)byte_zero;
         data[offset + 1] = (byte)byte_one;
         // Only what fits is copied, but the whole segment was already taken from the stream, so
         // the next read starts at the next segment.
         System.arraycopy(seg_data,0,data,offset + 2, 
            Math.min(seg_data.length,limit - 2));
         // Space padding starts at seg_lth, just past the segment's data bytes.
         for ( zc = seg_lth; zc < limit; zc++)
         {
            data[offset + zc] = Variable.SPACE_BYTE;
         }
      } catch(Exception fe){
         return (-10);
      }
      // For bytes 0x00 0x07 and length 10, five data bytes follow, 7 is returned and positions 7
      // to 9 hold spaces.
      return (bytesRead + 2);
   }

   public final int close(int mode)
   {
      open = false;
      if (ims != null)
      {
         try{
            ims.close();
            ims = null;
         } catch(Exception ioe) { 
            ims = null;
            // The socket reference is cleared even when close fails, so a later close returns 0.
            return (-30); 
         }
      }
      is = null;
      os = null;
      return(0);
   }

   public final int open(int mode)
   {
      // The name was stripped of its port by init, so this second parse keeps the port found then.
      filename = parseFilename(filename);
      try{
         ims = new Socket(filename,port);
         is = new DataInputStream(ims.getInputStream());
         os = new DataOutputStream(ims.getOutputStream());
         open = true;
         return 0;
      } catch(IOException ioe){ return (-30); }
   }

   public final long getFilePointer()
   {
      return (-90);
   }

   public final int seek(long position)
   {
      return -90;
   }

   public final long length()
   {
      return (-90);
   }

   public final int backup()
   {
         return (0);
   }

   public final boolean isStream()
   {
      return(true);
   }
   
   public final boolean isReadable()
   {
      return(readable);
   }
   
   public final boolean isWritable()
   {
      return(writable);
   }
   
   public final boolean isSeekable()
   {
      return(false);
   }
   
   public final boolean isOpen()
   {
      return (open);
   }

public final int readLock(long offset,int length)
{
   return 0;
}

public final boolean readUnlock(long offset,int length)
{
   return true;
}

public final boolean readUnlock(int handle)
{
   return true;
}

public final int writeLock(long offset,int length)
{
   return 0;
}

public final boolean writeUnlock(long offset,int length)
{
   return true;
}

public final boolean writeUnlock(int handle)
{
   return true;
}

public final Object getObject()
{
   return (Object)ims;
}

public void setBlockSize(int size){}

public void flush()
{
   try {
      if (os != null) os.flush();
   } catch(Exception e){ }
}


}
