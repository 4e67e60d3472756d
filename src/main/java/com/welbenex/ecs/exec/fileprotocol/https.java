package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.Variable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;
import java.util.Properties;

/**
 * Same as the http protocol but over https. Loading the class also registers a JSSE provider and,
 * if none is set, a protocol handler package.
 */
public class https
implements FileProtocol, FileConstants
   {
   /**
    * Failures are ignored, so the class still loads where this provider or handler package does
    * not exist.
    */
   private static void addProvider()
   {
      try{
         //Register the SunJSSE provider
         Security.addProvider(Security.getProvider("SunJSSE"));
      }catch(Throwable ignore){ }
      try{
         //Set the protocol handler package if none is set
         String currentHandler = System.getProperty("java.protocol.handler.pkgs");
         // An existing java.protocol.handler.pkgs value is left alone; this changes system
         // properties for the whole JVM.
         if (currentHandler == null)
         {
            Properties p = System.getProperties();
            p.put("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            System.setProperties(p);
         }
      } catch(Exception ignore){ }
   }

   static {
      addProvider();
   }
   
    private String filename;
    
    private boolean readable = true;
    private boolean writable = true;
    private boolean lineSequential;
    private boolean open;
    private InputStream is;
    private OutputStream os;
    private URL url;
    private URLConnection urlConnection;
    private int MAX_LENGTH = -1;            // Max size of i/o block allowed.
    
public void setBuffering(boolean in,boolean out){}
public void setBlockSize(int size)
{
    // Zero or negative turns chunking off (-1); otherwise each read or write is split into pieces
    // of at most this many bytes.
    MAX_LENGTH = (size > 0) ? size : -1;        // Max size of i/o block allowed.
}
public void setOpenSleep(int value){}

public static final String getProtocol()
{
   return "https";
}

   public final boolean init(String passFilename,boolean lineSequential)
   {
      filename = passFilename;
      if (filename != null) filename = filename.trim();
      this.lineSequential = lineSequential;
      // A null passFilename throws a NullPointerException here. The prefix check ignores case, so
      // a name with no scheme gets "https:" added in front.
      if (!filename.toUpperCase().startsWith("HTTPS:"))
         filename = "https:" + filename;
      readable = true;
      writable = true;
      return true;
   }

/**
 * setLineSequential: modify line sequential state
 * 
 * data
 *    state (boolean) true=lineSequential, false = fixed blocking
 */
   public final void setLineSequential(boolean state)
   {
      lineSequential = state;
      return;
   }
   
public int write(byte[] data, int offset, int length)
{
   if (!isOpen()) return (-48);
   if (!isWritable()) return (-48);
   if (os == null) return (-48);

   try{
      if (MAX_LENGTH <= 0)				      // Max size of i/o block allowed.
      {
         os.write(data, offset, length);
         flush();
      }else{
         // Example: MAX_LENGTH 100 and length 250 write 100, 100 and then a final 50, with a flush
         // after each.
         while (length > MAX_LENGTH)			// Max size of i/o block allowed.
         {
            os.write(data, offset, MAX_LENGTH);
            offset += MAX_LENGTH;
            length -= MAX_LENGTH;
            flush();
         }
         if (length > 0)
         {
            os.write(data, offset, length);
            flush();
         }
      }
      return (0);
   } catch(IOException e){
      // Any IOException, even after earlier chunks went out, gives -93.
      return (-93);
   }   
   
}

public int read(byte[] data, int offset, int length)
{
   int ret = 0;
   int bytesRead = 0;
   
      if (!open) return (-47);
      // Pending output is flushed before reading, so a request body goes out before its reply is
      // read.
      flush();
      if (is == null && readable && urlConnection != null)
      {
         try{
            is = urlConnection.getInputStream();
         } catch(Exception ie){ readable = false; }
      }
      if (is == null) return (-47);
      
      try{
         if (!lineSequential)
         {
            bytesRead = 0;
            int count = 0;
				if (MAX_LENGTH <= 0)				      // Max size of i/o block allowed.
				{
	            try{
	               do
	               {
	                  // The loop runs until length bytes are read. It also ends at end of
	                  // stream.
	                  if ((count = is.read(data, offset, length)) <= 0) break;
	                  offset += count;
	                  length -= count;
	                  bytesRead += count;
	               } while (length > 0);
	            } catch(Exception fe){ bytesRead = -1; }
				}else{
               try{
	               while (length > MAX_LENGTH)  // Max size of i/o block allowed.
	               {
	                  if ((count = is.read(data, offset, MAX_LENGTH)) <= 0) break;
	                  offset += count;
	                  length -= count;
	                  bytesRead += count;
	               }
	               if (length > 0)
	               {
	                  do
	                  {
	                     if ((count = is.read(data, offset, length)) <= 0) break;
	                     offset += count;
	                     length -= count;
	                     bytesRead += count;
	                  } while (length > 0);
	               }
	            } catch(Exception fe){ bytesRead = -1;}
				}
            // No bytes, or an exception, gives -10. A short read returns its count.
            ret = (bytesRead <= 0) ? -10 : bytesRead;
         } else {
            byte[] byteArray;
            byteArray = new byte[1];
            int readData = -1;
            boolean terminated = false;
            boolean atEof = false;
            int position = 0;
            boolean quotedChar = false;
            try{

               // a 0x00 byte stores the following byte as is
               while(!terminated)
               {
                  try{
                     readData = is.read();
                  } catch(Exception ioe) { 
                     readData = -1;
                     atEof = true;
                     terminated = true;
                  }
                  if (readData < 0){
                     terminated = true;
                     atEof = true;
                  }else{
                     // A 0x00 byte makes the next byte literal data, even LF, CR, 0x1A or 0x00.
                     if (readData == 0 && !quotedChar)
                     {
                        quotedChar = true;
                     } else {
                        if (!quotedChar)
                        {
                           switch(readData)
                           {
                           // LF ends the record. CR is dropped. 0x1A ends the record and marks end
                           // of file.
                           case 10:
                              terminated = true;
                              break;
                            case 13:
                               break;
                            case 26:
                               terminated = true;
                               atEof = true;
                               break;
                            default:
                               if (position < length)
                               {
                                  byteArray[0] = (byte)(readData & 255);
                                  data[offset + position] = byteArray[0];
                                  position++;
                               }
                            }
                        } else {
                           if (position < length)
                           {
                              byteArray[0] = (byte)(readData & 255);
                              data[offset + position] = byteArray[0];
                              position++;
                           }
                        }
                        quotedChar = false;
                     }
                  }
               }
               // The unused tail of the record is padded with spaces, up to length.
               for ( int zc = position; zc < length; zc++)
               {
                  data[offset + zc] = Variable.SPACE_BYTE;
               }
            } catch(Exception rle){ atEof = true; }
            // End of stream gives -10 only when no bytes were stored.
            ret = (atEof && position == 0) ? -10 : position;
         }
      } catch(Exception fe){ ret = -10; }
	  return (ret);
}

    /**
     * Method: close
     * close the connection streams
     * 
     * returns
     *     0   - successful close
     *     -30 - a stream could not be closed
     *
     * side effects
     *     set open to false
     */

public final int close(int mode)
   {
      open = false;
      try {
         if (is != null) is.close();
         is = null;
      } catch(Exception ioe){ }
      try{
         if (os != null) os.close();
         os = null;
      }catch(Exception ioe){ }
      // A stream left non-null means its close threw; -30 is returned.
      if (is== null && os == null)
      {
         is = null;
         os = null;
         return(0);
      }else{
         return (-30);
      }
   }

   /**
     * Method: open
     * Opens a connection to the URL
     *
     * parameters
     *    mode (int) mode & 1 - used for input
     *               mode & 2 - used for output
     * 
     * returns
     *    0   - successful open
     *    -41 - already opened
     *    -30 - could not open
     */

   public final int open(int mode)
   {
      // The flags are set before the already-open check, so a rejected open still changes them.
      readable = (mode & 1) != 0;
      writable = (mode & 2) != 0;
      if (open) return (-41);
      try{
    	  url = new URL(filename);
    	  urlConnection = url.openConnection();
          if (readable)
          {
             try{
                urlConnection.setDoInput(true);
             } catch(Exception die){readable = false;}
          }
          if (writable)
          {
             try{
                urlConnection.setDoOutput(true);
             } catch(Exception doe){writable = false;}
          }
          urlConnection.connect();
          if (writable)
          {
             try{
                // The output stream is taken before the input stream, because asking for the input
                // stream sends the request. When writable, the input stream is taken on the first
                // read.
                os = urlConnection.getOutputStream();
             } catch(Exception oe){writable = false;}
          }
          if (readable && !writable)
          {
             try{
                is = urlConnection.getInputStream();
             } catch(Exception ie){readable = false;}
          }
          // Open succeeds if either direction works.
          if (readable || writable) open = true;
          return open ? 0 : -30;
      } catch(IOException ioe){ return (-30); }
   }

    /**
     * Method: getFilePointer
     * not supported for a stream, always returns -90
     */

public final long getFilePointer()
{
   return (-90L);
}

   /**
     * Method: seek
     * not supported for a stream, always returns -90
     */

public final int seek(long position)
   {
      return -90;
   }

   /**
     * Method: length
     * not supported for a stream, always returns -90
     */

public final long length()
{
   return(-90L);
}

   /**
     * Method: backup
     * back up a record; nothing to do for a stream, always returns 0
     */

public final int backup()
{
   return(0);
}

/**
 * isStream: always true, this is a stream device
 */
public final boolean isStream()
{
   return(true);
}

/**
 * isReadable: true if the connection can be used for input
 */

public final boolean isReadable()
{
   return(readable);
}

/**
 * isWritable: true if the connection can be used for output
 */

public final boolean isWritable()
{
   return(writable);
}

/**
 * isSeekable: always false, seeking is not supported
 */

public final boolean isSeekable()
{
   return(false);
}

/**
 * isOpen: true if the connection is presently open
 */

public final boolean isOpen()
{
   return (open);
}

/**
 * readLock: no locking for a stream, always succeeds
 */
public final int readLock(long offset,int length)
{
   return 0;
}

/**
 * readUnlock: no locking for a stream, always succeeds
 */
public final boolean readUnlock(long offset,int length)
{
   return true;
}

/**
 * readUnlock: no locking for a stream, always succeeds
 */
public final boolean readUnlock(int handle)
{
   return true;
}

/**
 * writeLock: no locking for a stream, always succeeds
 */
public final int writeLock(long offset,int length)
{
   return 0;
}

/**
 * writeUnlock: no locking for a stream, always succeeds
 */
public final boolean writeUnlock(long offset,int length)
{
   return true;
}

/**
 * writeUnlock: no locking for a stream, always succeeds
 */
public final boolean writeUnlock(int handle)
{
   return true;
}

/**
 * getObject: the underlying URL connection
 */
public final Object getObject()
{
   return (Object)urlConnection;
}
    public void flush()
    {
       try {
          if (os != null) os.flush();
       } catch(Exception e){ }
    }

}
