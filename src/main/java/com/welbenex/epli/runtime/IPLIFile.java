package com.welbenex.epli.runtime;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.Scanner;

/**
 * Interface supporting PL/I File enumerations and methods.
 */
public interface IPLIFile {

  /*
   * ENUMERATIONS
   */
  public enum Attr {
      /**
       * The numbers in these trailing comments are the ordinal() values, so inserting or
       * reordering constants shifts every later ordinal and makes the comments wrong.
       */
      INPUT,       // 0 Sequential read-only file
      OUTPUT,      // 1 Sequential write-only file
      UPDATE,      // 2 Direct-Access access read/write file
      PRINT,       // 3 STREAM OUTPUT File with PRINT attribute
      /**
       * PLIFile.New picks the implementation from this set: RECORD gives a PLIRecord even if
       * STREAM is also present, and a null set or one with neither gives a PLIStream.
       */
      STREAM,      // 4 STREAM file (default), may be STREAM INPUT RECORD OUTPUT etc. defaults to STREAM TEXT
      /**
       * PLIFile.Open replaces a declared file only when RECORD is asked of a stream file or STREAM
       * of a record file; otherwise the declared object is opened as it is.
       */
      RECORD,      // 5 RECORD file
      SEQUENTIAL,  // 6 SEQUETIAL access mode
      DIRECT,      // 7 DIRECT access mode
      BUFFERED,    // 8 BUFFERED - default for RECORD SEQUENTIAL files
      UNBUFFERED,  // 9 UNBUFFERED - default for RECORD DIRECT files
      KEYED,       //10 KEYED RECORD files
      /**
       * SYSIN, SYSOUT and SYSERR are ordinary members of the set, so they can be combined with
       * INPUT, OUTPUT, PRINT and the others in one EnumSet.
       */
      SYSIN,       //11 DDNAME File opened with DDNAME=SYSIN or with file name SYSIN
      SYSOUT,      //12 DDNAME File opened with DDNAME=SYSOUT or with filename SYSOUT
      SYSERR,      //13 DDNAME File opened with DDNAME=SYSERR or with filename SYSERR
      DDNAME;      //14 File associated with DDNAME
  }
  
  /* APIS */


  /**
   * isStream - true if the declared file is a StreamIO file
   * @return true if StreamIO false if RecordIO  
   */
  public boolean isStream();

  /**
   * printStream() gets the PrintStream for STREAM PRINT or SYSPRINT
   * @return Printstream object
   */
  public PrintStream printStream();
  
  /**
   * inputStream() gets the InputStrem object for StreamIO Get operations
   * @return InputStream object
   */
  public InputStream inputStream();
  
  /**
   * Scanner() gets the Scanner object for stream IO Get Operations
   * @return Scanner object
   */
  public Scanner scanner();
  
  /**
   * outputStream() get the OutputStream for StreamIO Put operations
   * @return OutputStream object
   */
  public OutputStream outputStream();

  /**
   * getData() gets the data from a GET data call
   * @param source - the source for the GET data
   * @param actionTrigger object indicating action; includes COPY option, etc.
   * @return - returns null if EOF the data if data present
   */
  public Object getData(final String source, final Object actionTrigger);

  /**
   * Ends GET data processing
   */
  public void endData();

  
  /**
   * getDDName() - get this file's DDName
   *  @return the file's DDname - maybe null;
   */
  public String getDDName();
  
  /**
   * getDSName() - get this file's File DSName / CMSname
   * @return - the file's DSName / CMSname
   */
  public String getDSName();
  
  /**
   * getEnvironment -  returns the environment options
   * @return environment string
   */
  public String getEnvironment();


  /**
   * getTitle() - get the file's TITLE option
   * @return the File's title
   */
  public String getTitle();

  /**
   * open() - open the file with the attributes
   * @param attrs - attributes
   * @param title - TITLE option as string
   * @param environment - the environment options
   * @param linesize - CMS LINESIZE option
   * @param pagesize - CMS PAGESIZE option
   * @return true if successful
   */
  public boolean open(final EnumSet<Attr> attrs, final String title, final String environment, final int linesize, final int pagesize);
  /**
   * locate() - locate / position to KEY
   * @param key - the key value
   * @return - RC = true if record exists
   */
  public boolean locate(final byte[] key);

  /**
   * read() - read record at keyed location
   * @param key - the key value
   * @return - the record
   */
  public byte[] read(final byte[] key);

  /**
   * read() - read with no key
   * @return the record
   */
  public byte[] read();
 
  /**
   * readPrev() - read record at prior location
   * @return the record
   */
  public byte[] readPrev();

  /**
   * keyto() -get the key from the current position
   * @return the key
   */
  public byte[] keyto();

  /**
   * write() - write SEQUENTIAL or DIRECT UNBUFFERED file record
   * @param record
   * @param key
   * @return true if successful 
   */
  public boolean write(final byte[] record, final long key);
  /**
   * Keyless overload of write(byte[], long); like the keyed forms it reports success as a boolean
   * instead of throwing.
   */
  public boolean write(final byte[] record);

  /**
   * write BY primary key
   * @param record
   * @param byKey
   * @return true if successful
   */
  public boolean write(final byte[] record, final byte[] byKey);

  /**
   * rewrite() - REWRITES record to last read location or to by key
   * @param record
   * @return true if successful
   */
  public boolean rewrite(final byte[] record);

  /**
   * rewrite() - REWRITE record BY the target key
   * @param record
   * @param byKey
   * @return true if successful
   */
  public boolean rewrite(final byte[] record, final byte[] byKey);

  /**
   * deleteByPrimary that deletes by the primary key value
   * @param primarykey
   * @return true if successful
   */
  public boolean deleteByPrimary(final byte[] primarykey); // for write BYPRIMARY

  /**
   * delete() DELETE record by key
   * @param key
   * @return true if successful
   */
  public boolean delete(final byte[] key);
  /**
   * Keyless overload of delete(byte[]), returning true if successful.
   */
  public boolean delete();

  /**
   * CLOSE the file
   * with or without the RELEASE option 
   */
  public void close();


  /**
   * Frees the file object and can delete the file / dataset
   * @return true if the file was successfully deleted - otherwise false on error
   */
  public boolean deleteFile();

}
