/*
 * Adapts a java.net URLConnection to the FileProtocol interface so that a URL can be read and
 * written like a sequential file. init parses the name into a URL. open connects with input and/or
 * output enabled from the mode bits, and write and read then share the two streams until close
 * drops them. When an output stream is obtained at open, the input stream is only requested on the
 * first read, after a flush, so that everything written is sent before the response is consumed.
 * read returns either a raw block or one text line with its terminator stripped and its tail
 * space-padded. Random access, length and locking are not supported and return fixed values.
 */
package com.welbenex.ecs.exec.fileprotocol;

import com.welbenex.ecs.exec.FileConstants;
import com.welbenex.ecs.exec.FileProtocol;
import com.welbenex.ecs.exec.Variable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implements URL reader/writer.
 */

public class url implements FileProtocol, FileConstants
  {
  /**
   * Reset by init and open, and cleared when the connection refuses input or when read's lazy
   * getInputStream call fails.
   */
  private boolean readable = true;
  private boolean writable = true;
  /**
   * When true, read returns one text line per call instead of a raw block.
   */
  private boolean lineSequential = false;
  /**
   * Set only by open once at least one direction works; write and read refuse to run while it is
   * false.
   */
  private boolean open = false;
  private InputStream inputStream;
  private OutputStream outputStream;
  private URL url;
  private URLConnection urlConnection;
  /**
   * Largest slice passed to one stream call; -1 means each transfer goes in whole requests.
   */
  private int MAX_LENGTH = -1;

  //=================================================================================================

  public void setBuffering(boolean in,boolean out)
    {
    // turning off input/output buffering not supported
    }

  //=================================================================================================

  @Override
  public void setBlockSize(int size)
    {
    // Example: setBlockSize(512) slices transfers into 512-byte calls, while 0 and -5 both store
    // -1 and turn slicing off.
    MAX_LENGTH = size > 0 ? size : -1; // use -1 or <= 0 to disable
    }

  //=================================================================================================

  public void setOpenSleep(int value)
    {
    }

  //=================================================================================================

  public static final String getProtocol()
    {
    return("url");
    }

  //=================================================================================================

  @Override
  public final boolean init(String filename,boolean lineSequential)
    {
    // A null name skips the trim and reaches the URL constructor, which throws, so init returns
    // false.
    if (filename != null)
      {
      filename = filename.trim();
      }
    // Both direction flags are reset here; open later narrows them from its mode argument.
    this.lineSequential = lineSequential;
    readable = true;
    writable = true;

    // Only parsing happens here; no connection is made until open.
    try
      {
      url = new URL(filename);
      return(true);
      }
    catch (Exception e)
      {
      return(false);
      }
    }

  //=================================================================================================

  @Override
  public final void setLineSequential(boolean state)
    {
    lineSequential = state;
    }

  //=================================================================================================

  @Override
  public int write(byte[] data,int offset,int length)
    {
    // Every refusal returns -48 and writes nothing: the handler is not open, output was not
    // enabled, or no output stream was obtained at open.
    if (!isOpen())
      {
      return(-48);
      }
    if (!isWritable())
      {
      return(-48);
      }
    if (outputStream == null)
      {
      return(-48);
      }
    try
      {
      // Without a block size, the whole range goes in one call and is flushed at once.
      if (MAX_LENGTH <= 0)
        {
        outputStream.write(data,offset,length); // write
        flush();
        }
      else
        {
        // Example: with MAX_LENGTH 4 and length 10, this writes slices of 4 and 4 bytes here and
        // then 2 below, flushing after each slice.
        while (length > MAX_LENGTH)
          {
          outputStream.write(data,offset,MAX_LENGTH); // write
          offset += MAX_LENGTH;
          length -= MAX_LENGTH;
          flush();
          }
        if (length > 0)
          {
          outputStream.write(data,offset,length); // write
          flush();
          }
        }
      // Success returns 0, not the byte count; flush swallows its own errors, so only an
      // IOException from write yields -93.
      return(0);
      }
    catch (IOException e)
      {
      return(-93);
      }
    }

  //=================================================================================================

  @Override
  public int read(byte[] data,int offset,int length)
    {
    // Read fails with -47 when the handler is not open or when no input stream can be obtained.
    if (!open)
      {
      return(-47);
      }
    // A failed attempt clears readable, so later reads do not retry getInputStream and return -47
    // straight away.
    if ((inputStream == null) && readable && (urlConnection != null))
      {
      // Input is obtained on first read so that output written after open is sent first.
      flush();
      try
        {
        inputStream = urlConnection.getInputStream();
        }
      catch (Exception ie)
        {
        readable = false; // can't use input
        }
      }
    if (inputStream == null)
      {
      return(-47);
      }

    int chunk;

    flush();

    try
      {
      // Block mode fills the buffer from the stream until it is full or the stream ends, and
      // returns the count gathered.
      if (!lineSequential)
        {
        int totalLength = 0;
        if (MAX_LENGTH <= 0) // no block size: read in one request
          {
          try
            {
            // A stream read can return fewer bytes than asked for, so the loop keeps reading at
            // the advanced offset until length is used up or read returns 0 or -1.
            while (true)
              {
              chunk = inputStream.read(data,offset,length);
              if (chunk <= 0)
                {
                break;
                }
              offset += chunk;
              length -= chunk;
              totalLength += chunk;
              if (length <= 0)
                {
                break;
                }
              }
            }
          catch (Exception endOfFile)
            {
            // An exception discards any bytes already counted and makes the call report end of
            // file.
            totalLength = -1;
            }
          }
        else // read in blocks of at most MAX_LENGTH
          {
          try
            {
            // Example: with MAX_LENGTH 4 and length 10, each call asks for at most 4 bytes while
            // more than 4 remain, then the second loop requests the rest; a short read advances
            // only by what arrived.
            while (length > MAX_LENGTH)
              {
              chunk = inputStream.read(data,offset,MAX_LENGTH);
              if (chunk <= 0)
                {
                break;
                }
              offset += chunk;
              length -= chunk;
              totalLength += chunk;
              }
            if (length > 0)
              {
              while (true)
                {
                chunk = inputStream.read(data,offset,length);
                if (chunk <= 0)
                  {
                  break;
                  }
                offset += chunk;
                length -= chunk;
                totalLength += chunk;
                if (length <= 0)
                  {
                  break;
                  }
                }
              }
            }
          catch (Exception e)
            {
            totalLength = -1;
            }
          }
        // Nothing read, end of stream, or an exception all map to -10; a partly filled buffer
        // returns its count.
        if (totalLength <= 0)
          {
          return(-10);
          }
        return(totalLength);
        }

      // Line mode reads one byte at a time: nextByte counts the bytes stored into data, and
      // contextEsc marks that the previous byte was a 0x00 escape.
      int currentByte;
      int nextByte;

      nextByte = 0;
      currentByte = 0;
      boolean finished = false;
      boolean eof = false;
      boolean contextEsc = false;

      try
        {
        do
          {
          // read() returns -1 at end of stream, which ends the line and marks eof.
          currentByte = inputStream.read();
          if (currentByte < 0)
            {
            finished = true;
            eof = true;
            }
          else if ((currentByte == 0) && !contextEsc) // 0x00 escapes the following byte
            {
            contextEsc = true;
            }
          else // handle this byte
            {
            if (!contextEsc)
              {
              switch (currentByte)
                {
                case 0x0A: // newline
                  finished = true;
                  break;

                case 0x0D: // ignore CR
                  break;

                case 0x1A: // EOF
                  finished = true;
                  eof = true;
                  break;

                default:
                  // Bytes beyond the buffer length are consumed but dropped, so an over-long line
                  // is truncated and the next read starts on the following line.
                  if (nextByte < length)
                    {
                    data[offset+nextByte++] = (byte)(currentByte & 0xFF);
                    }
                  break;
                }
              }
            else // processing escape (following)
              {
              // An escaped byte is stored as data even when it is LF, CR, 0x1A or 0x00, so those
              // values can appear inside a line.
              if (nextByte < length)
                {
                data[offset+nextByte++] = (byte)(currentByte & 0xFF);
                }
              }
            // Reset after every byte handled here, so an escape covers exactly one following byte.
            contextEsc = false;
            }
          }
        while (!finished);
        }
      catch (Exception eofException)
        {
        eof = true;
        }

      // The unused tail of the buffer is space-filled. Example: length 6 and input a, b, CR, LF
      // stores a and b, skips CR, stops at LF, pads four spaces and returns 2.
      for (int t = nextByte; t < length; t++)
        {
        data[offset+t] = Variable.SPACE_BYTE;
        }

      // A final line ended by EOF rather than LF is returned; -10 only when no bytes were stored.
      return((eof && nextByte == 0) ? -10 : nextByte);
      }
    catch (Exception permanentError)
      {
      // -30 covers exceptions outside the byte loop, such as an index past the end of data while
      // padding.
      return(-30);
      }
    }

  //=================================================================================================

  @Override
  public final int close(int mode)
    {
    // open is cleared first, so write and read refuse to run even if closing a stream fails.
    open = false;

    try
      {
      if (inputStream != null)
        {
        inputStream.close();
        }
      inputStream = null;
      }
    catch (Exception die)
      {
      }

    try
      {
      if (outputStream != null)
        {
        outputStream.close();
        }
      // Each field is nulled only when its close succeeds; a failure leaves it set, and the check
      // below then returns -30.
      outputStream = null;
      }
    catch (Exception doe)
      {
      }

    if ((inputStream != null) || (outputStream != null))
      {
      return(-30);
      }

    inputStream = null;
    outputStream = null;

    return(0);
    }

  //=================================================================================================

  @Override
  public final int open(int mode)
    {
    // Mode bit 1 asks for input and bit 2 for output; both may be set together.
    if ((mode & 1) != 0) // readable
      {
      readable = true;
      }
    else
      {
      readable = false;
      }
    if ((mode & 2) != 0) // writable
      {
      writable = true;
      }
    else
      {
      writable = false;
      }

    // A second open on an open handler returns -41 without reconnecting.
    if (open)
      {
      return(-41);
      }

    try
      {
      // An IOException from openConnection or connect is handled at the end as -30.
      urlConnection = url.openConnection();
      if (readable)
        {
        try
          {
          // These setters run before connect(), which they must precede; a refusal only disables
          // that direction.
          urlConnection.setDoInput(true);
          }
        catch (Exception die)
          {
          readable = false; // can't use input
          }
        }
      if (writable)
        {
        try
          {
          urlConnection.setDoOutput(true);
          }
        catch (Exception doe)
          {
          writable = false; // can't use output
          }
        }

      urlConnection.connect();
      if (writable)
        {
        try
          {
          outputStream = urlConnection.getOutputStream(); // Output before Input
          }
        catch (Exception oe)
          {
          writable = false; // can't use output
          }
        }
      // Input is fetched now only when no output stream exists; otherwise read fetches it lazily.
      // Example: mode 3 with working output leaves inputStream null until the first read.
      if (readable && (outputStream == null))
        {
        try
          {
          inputStream = urlConnection.getInputStream();
          }
        catch (Exception ie)
          {
          readable = false; // can't use input
          }
        }

      // The handler opens if either direction survived; with both lost, open stays false and -30
      // is returned.
      if (readable || writable)
        {
        open = true;
        }

      if (!open)
        {
        return(-30);
        }
      return(0);
      }
    catch (IOException e)
      {
      return(-30);
      }
    }

  //=================================================================================================

  @Override
  public final long getFilePointer()
    {
    // URL streams are not random access - do nothing
    return(-90L);
    }

  //=================================================================================================

  @Override
  public final int seek(long position)
    {
    // URL streams are not random access - do nothing
    return(-90);
    }

  //=================================================================================================

  @Override
  public final long length()
    {
    // URL streams are not random access - do nothing
    return(-90L);
    }

  //=================================================================================================

  @Override
  public final int backup()
    {
    // cannot back up url stream - do nothing
    return(0);
    }

  //=================================================================================================

  @Override
  public final boolean isStream()
    {
    return(true);
    }

  //=================================================================================================

  @Override
  public final boolean isReadable()
    {
    return(readable);
    }

  //=================================================================================================

  @Override
  public final boolean isWritable()
    {
    return(writable);
    }

  //=================================================================================================

  @Override
  public final boolean isSeekable()
    {
    return(false);
    }

  //=================================================================================================

  @Override
  public final boolean isOpen()
    {
    return(open);
    }

  //=================================================================================================

  @Override
  public final int readLock(long position,int length)
    {
    // return 0 on success. This does not imply any thing locked
    return(0);
    }

  //=================================================================================================

  @Override
  public final boolean readUnlock(long position,int length)
    {
    // return true always.
    return(true);
    }

  //=================================================================================================

  @Override
  public final boolean readUnlock(int handle)
    {
    // return true always.
    return(true);
    }

  //=================================================================================================

  @Override
  public final int writeLock(long position,int length)
    {
    // return 0 on success. This does not imply any thing locked
    return(0);
    }

  //=================================================================================================

  @Override
  public final boolean writeUnlock(long position,int length)
    {
    // return true always.
    return(true);
    }

  //=================================================================================================

  @Override
  public final boolean writeUnlock(int handle)
    {
    // return true always.
    return(true);
    }

  //=================================================================================================

  @Override
  public final Object getObject()
    {
    // Exposes the live connection, which is null until open runs.
    return(urlConnection);
    }

  //=================================================================================================

  @Override
  public void flush()
    {
    // Errors are swallowed, so write and read never fail because of a flush.
    try
      {
      if (outputStream != null)
        {
        outputStream.flush();
        }
      }
    catch (Exception e)
      {
      }
    }
  }
