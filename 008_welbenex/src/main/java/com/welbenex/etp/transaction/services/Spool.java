/*
 * Keeps a registry of spool files keyed by a numeric string token and turns tagged open, read,
 * write and close requests into calls on them. Each public request method finds its arguments by
 * the tag's index in the values array and passes them to a protected helper, which looks the
 * SpoolFile up by token. A SpoolFile gets its queue name from environment parameters or from an
 * explicit queue token, obtains that transaction queue, and enqueues or dequeues one record per
 * call. A file must be allocated and opened before read, write or close. Close also removes it
 * from the registry, so its token is unknown afterwards.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.queue.QueueMessage;
import com.welbenex.etp.transaction.queue.TransactionQueue;

import java.util.Hashtable;

public class Spool extends DefaultTransactionService implements com.welbenex.etp.transaction.api.Spool {

  /**
   * Open spool files by token. Keys are trimmed so that tokens padded with blanks by callers still
   * match.
   */
  private final Hashtable<String, SpoolFile> spoolfiles = new Hashtable<String, SpoolFile>();
  /**
   * Next token number. Each allocation takes it and then increments it, so tokens run "0", "1",
   * "2" within one Spool instance and are not reused after deallocation.
   */
  private int token = 0;

  public Spool() {
  }

  public SpoolFile allocateSpoolFile(TransactionEnvironment env) {
    // The default maximum record length of 32760 is the same upper bound that the open path
    // enforces on RECORDLENGTH and LINELENGTH.
    return allocateSpoolFile(env, 32760);
  }

  public SpoolFile allocateSpoolFile(TransactionEnvironment env, int maxRecLength) {
    String spoolToken = String.valueOf(token++);
    SpoolFile sysout = new SpoolFile(env, spoolToken, maxRecLength);
    // A digit string has nothing to trim, but trimming keeps the key form consistent with
    // getSpoolFile and deallocateSpoolFile, which trim caller input.
    spoolfiles.put(spoolToken.trim(), sysout);
    return sysout;
  }

  /**
   * REPORT opens use this variant because it also records the report attributes, which are later
   * copied as message properties onto every written record.
   */
  public SpoolFile allocateSpoolFile(TransactionEnvironment env, int maxRecLength, String destination,
      String lstjobName, String lstclass, String lstfno) {
    String spoolToken = String.valueOf(token++);
    SpoolFile sysout = new SpoolFile(env, spoolToken, maxRecLength, destination, lstjobName, lstclass, lstfno);
    spoolfiles.put(spoolToken.trim(), sysout);
    return sysout;
  }

  public SpoolFile getSpoolFile(String spoolToken) {
    // The token must be non-null, since it is trimmed before the lookup.
    SpoolFile sysout = spoolfiles.get(spoolToken.trim());
    if (sysout == null) {
      throw new TransactionException("Unknown spool '" + spoolToken + "'", 80, 4);
    }
    return sysout;
  }

  public void deallocateSpoolFile(String spoolToken) {
    // Removing a token that is not registered has no effect.
    spoolfiles.remove(spoolToken.trim());
  }

  // CHECKSTYLE OFF: JavadocMethod

  public void close(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    String spoolToken = null;
    // TOKEN is optional here, but when it is missing the token stays null, and getSpoolFile cannot
    // look that up.
    int p = vb.indexOf("TOKEN");
    if (p >= 0) {
      spoolToken = ParameterParser.toString(values[p]);
    }
    // disposition: 0 = keep, 2 = delete
    int disposition = 2;
    // Delete is the default. If both KEEP and DELETE are present, KEEP wins because it is tested
    // first.
    if (vb.contains("KEEP")) {
      disposition = 0;
    } else if (vb.contains("DELETE")) {
      disposition = 2;
    }
    // The helper closes the queue and only then drops the file from the registry.
    close(env, spoolToken, disposition);
  }

  public void open(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    String user = null;
    char classId = 'A';

    int p = vb.indexOf("TOKEN");
    int q = vb.indexOf("USERID");
    // The task's user id is the default owner and an explicit USERID overrides it. Only a REPORT
    // open may fall back to DEFUSER when neither exists.
    user = env.getPrincipalFacility().getCurrentTaskInformation().getUserId();
    if (q >= 0) {
      user = ParameterParser.toString(values[q]).trim();
    } else if (user == null) {
      if (!vb.contains("REPORT")) {
        throw new TransactionException("USERID not specified", 16, 16);
      }
      user = "DEFUSER";
    }
    q = vb.indexOf("CLASS");
    if (q >= 0) {
      if (values[q] == null) {
        throw new TransactionException("CLASS not specified", 21, 3);
      }
      // classId stays A when CLASS is absent, but a CLASS tag must carry a value.
      classId = ParameterParser.toChar(values[q]);
    }
    // carriage control: 2 = MCC, 1 = ASA, 0 = none
    int print = 0;
    int recordLength = 133;
    // The record length follows the carriage-control choice: MCC or ASA keep 133, NOCC gives 132,
    // and no option gives 80.
    if (vb.contains("MCC")) {
      print = 2;
    } else if (vb.contains("ASA")) {
      print = 1;
    } else if (vb.contains("NOCC")) {
      print = 0;
      recordLength = 132;
    } else {
      recordLength = 80;
    }
    String spoolToken = null;
    if (vb.contains("OUTPUT")) {
      if (vb.contains("OUTDESCR")) {
        throw new TransactionException("OUTDESCR not supported", 133);
      }
      String node = null;
      q = vb.indexOf("NODE");
      if (q < 0) {
        throw new TransactionException("NODE not specified", 16, 20);
      }
      node = ParameterParser.toString(values[q]);
      // OUTPUT opens start at the 32760 maximum, or at 80 for PUNCH, and an explicit RECORDLENGTH
      // in 0..32760 replaces either value.
      recordLength = 32760;
      if (vb.contains("PUNCH")) {
        recordLength = 80;
      }
      q = vb.indexOf("RECORDLENGTH");
      if (q >= 0) {
        recordLength = ParameterParser.toInt(values[q]);
        if (recordLength < 0 || recordLength > 32760) {
          throw new TransactionException("RECORDLENGTH not in [0,32760]", 22, recordLength);
        }
      }
      // NODE is required and serves as the cage in the parameter lookup. The 0x20 bit is OR-ed
      // onto the carriage-control code, so ASA passes 0x21.
      spoolToken = openOutput(env, classId, user, node, print | 0x20, recordLength);
    } else if (vb.contains("INPUT")) {
      // INPUT opens take no record length, and their queue name is resolved from user and class
      // only.
      spoolToken = openInput(env, classId, user);
    } else if (vb.contains("REPORT")) {
      q = vb.indexOf("LINELENGTH");
      if (q >= 0 && print != 3) {
        // LINELENGTH replaces the carriage-control default for the report and must fall in the
        // same 0..32760 range.
        recordLength = ParameterParser.toInt(values[q]);
        if (recordLength < 0 || recordLength > 32760) {
          throw new TransactionException("LINELENGTH not in [0,32760]", 22, recordLength);
        }
      }

      // Get the REPORT name
      q = vb.indexOf("REPORT");
      // REPORT is known to be present in this branch, so its index is valid. Its value becomes the
      // JNM property on every record.
      String lstjobName = ParameterParser.toString(values[q]);

      // Get the DESTINATION if specified
      q = vb.indexOf("DESTINATION");
      String destination = null;
      if (q >= 0) {
        destination = ParameterParser.toString(values[q]);
      }

      // Get the CLASS if specified
      q = vb.indexOf("CLASS");
      // Here CLASS is kept as a full string for the CLASS message property, separate from the
      // single character in classId.
      String lstclass = null;
      if (q >= 0) {
        lstclass = ParameterParser.toString(values[q]);
      }

      // Get the FORMS if specified
      q = vb.indexOf("FORMS");
      String lstfno = null;
      if (q >= 0) {
        lstfno = ParameterParser.toString(values[q]);
      }

      // The report file is allocated before it is opened so that its type can be set first. It is
      // then opened on the fixed queue token SPOOL:SPOOL instead of through a parameter lookup.
      SpoolFile sysout = allocateSpoolFile(env, recordLength, destination, lstjobName, lstclass, lstfno);
      if (vb.contains("JCL")) {
        // With JCL, the TYPE property on each record becomes JOB instead of SPOOL.
        sysout.type = "JOB";
      }
      spoolToken = openOutput(sysout, classId, user, null, print, recordLength, "SPOOL:SPOOL");
    } else {
      throw new TransactionException("SPOOLOPEN neither INPUT nor OUTPUT", 16, 36);
    }
    // The new token is written back into the caller's TOKEN field, with a blank in place of null
    // so that fromText always receives text.
    if (p >= 0) {
      if (spoolToken == null) spoolToken = " ";
      ((IDatatype) values[p]).fromText(spoolToken);
    }
  }

  public void read(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    String spoolToken = null;
    int p = vb.indexOf("TOKEN");
    if (p >= 0) {
      spoolToken = ParameterParser.toString(values[p]);
    }

    // A null result becomes an empty record. An empty queue raises an error inside SpoolFile.read
    // instead.
    byte[] b = read(env, spoolToken);
    if (b == null) {
      b = new byte[0];
    }
    // The untruncated length is kept for TOFLENGTH, so the caller sees how long the record really
    // was.
    int length = b.length;

    int q = vb.indexOf("MAXFLENGTH");
    if (q >= 0) {
      int maxLength = ParameterParser.toInt(values[q]);
      // MAXFLENGTH only shortens the record: a negative value leaves it alone and a larger value
      // does not pad. For example, a 200-byte record with MAXFLENGTH 133 delivers 133 bytes and
      // sets TOFLENGTH to 200.
      if (b.length != maxLength) {
        if (maxLength < 0) {
          // don't touch at all.
        } else if (b.length > maxLength) {
          // truncate
          byte temp[] = new byte[maxLength];
          System.arraycopy(b, 0, temp, 0, maxLength);
          b = temp;
        }
      }
    }
    q = vb.indexOf("INTO");
    // INTO takes priority over SET. SET receives the byte array itself in place of the argument.
    if (q >= 0) {
      ((IDatatype) values[q]).fromByteArray(b);
    } else {
      q = vb.indexOf("SET");
      if (q < 0) {
        throw new TransactionException("Neitehr INTO nor SET is specified", 16, 24);
      }
      values[q] = b;
    }
    q = vb.indexOf("TOFLENGTH");
    if (q >= 0) {
      ((IDatatype) values[q]).fromInt(length);
    }
  }

  public void write(TransactionEnvironment env, TransactionTags vb, Object[] values) {

    String spoolToken = null;
    int p = vb.indexOf("TOKEN");
    if (p >= 0) {
      spoolToken = ParameterParser.toString(values[p]);
    }

    byte[] b = null;
    p = vb.indexOf("FROM");
    if (p >= 0) {
      // FROM is required. A missing tag and a null conversion both raise the same FROM error.
      b = ParameterParser.toByteArray(values[p]);
    }
    if (b == null) {
      throw new TransactionException("FROM not specified", 16, 28);
    }

    p = vb.indexOf("FLENGTH");
    if (p >= 0) {
      int newlen = ParameterParser.toInt(values[p]);
      // FLENGTH resizes the record to exactly that many bytes, padding with zeros or truncating.
      // For example, 10 bytes with FLENGTH 12 gives the 10 data bytes plus 2 zero bytes. A
      // negative FLENGTH leaves the data unchanged.
      if (newlen >= 0 && newlen != b.length) {
        byte temp[] = new byte[newlen];
        if (newlen > b.length) {
          System.arraycopy(b, 0, temp, 0, b.length);
        } else {
          System.arraycopy(b, 0, temp, 0, newlen);
        }
        b = temp;
      }
      // SpoolFile.write rejects any record longer than maxBufferLength. Until that field is set
      // here, the opened record length is used as the limit instead.
      getSpoolFile(spoolToken).maxBufferLength = newlen;
    }

    boolean skipPage = false;
    if (vb.contains("PAGE")) {
      skipPage = true;
    }
    write(env, spoolToken, b, skipPage);
  }

  public void openReport(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    // Report opens reuse open, which takes its REPORT branch when the REPORT tag is present.
    open(env, vb, values);
  }

  public void openJCL(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    int p;
    // JCL opens always write as user INTRDR and class V unless CLASS is given. They use no cage,
    // 80-byte records and the 0x20 bit, like an OUTPUT open.
    String user = "INTRDR";
    char classId = 'V';
    String cage = null;

    p = vb.indexOf("TOKEN");
    int q = vb.indexOf("CLASS");
    if (q >= 0) {
      if (values[q] == null) {
        throw new TransactionException("CLASS not specified", 21, 3);
      }
      classId = ParameterParser.toChar(values[q]);
    }

    int print = 0;
    int recordLength = 80;
    String spoolToken = openOutput(env, classId, user, cage, print | 0x20, recordLength);
    if (p >= 0) {
      if (spoolToken == null) spoolToken = " ";
      ((IDatatype) values[p]).fromText(spoolToken);
    }
  }

  public void openResume(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    // RESUME, SCS, T3270 and MAPNAME requests are rejected outright with condition 132.
    throw new TransactionException("SPOOLOPEN RESUME", 132);
  }

  public void openSCS(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    throw new TransactionException("SPOOLOPEN SCS", 132);
  }

  public void openT3270(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    throw new TransactionException("SPOOLOPEN T3270", 132);
  }

  public void writeReport(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    write(env, vb, values);
  }

  public void writeMapName(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    throw new TransactionException("SPOOLWRITE MAPNAME", 132);
  }

  public void closeReport(TransactionEnvironment env, TransactionTags vb, Object[] values) {
    close(env, vb, values);
  }

  // CHECKSTYLE ON: JavadocMethod

  /*
   * SPOOL interfaces
   */

  protected String openInput(TransactionEnvironment env, char classId, String user) {
    // Input files keep the default 32760 maximum, since input opens carry no record length.
    SpoolFile sysout = allocateSpoolFile(env);
    sysout.openInput(classId, user);
    return sysout.getToken();
  }

  protected String openOutput(TransactionEnvironment env, char classId, String user, String cage, int print,
      int recordLength) {
    SpoolFile sysout = allocateSpoolFile(env, recordLength);
    sysout.openOutput(classId, user, cage, print, recordLength);
    return sysout.getToken();
  }

  protected String openOutput(SpoolFile sysout, char classId, String user, String cage, int print, int recordLength,
      String queueToken) {
    sysout.openOutput(classId, user, cage, print, recordLength, queueToken);
    return sysout.getToken();
  }

  protected void close(TransactionEnvironment env, String spoolToken, int disposition) {
    // SpoolFile.close throws when no queue was obtained. Deallocation runs only after a successful
    // close, so in that case the token stays registered.
    getSpoolFile(spoolToken).close(disposition);
    deallocateSpoolFile(spoolToken);
  }

  protected byte[] read(TransactionEnvironment env, String spoolToken) {
    return getSpoolFile(spoolToken).read();
  }

  protected void write(TransactionEnvironment env, String spoolToken, byte[] b, boolean skipPage) {
    getSpoolFile(spoolToken).write(b, skipPage);
  }

  /**
   * One spool file bound to one transaction queue. openInput or one of the openOutput methods must
   * run first to obtain the queue and set the direction, after which only the matching read or
   * write succeeds.
   */
  public static class SpoolFile {

    private String token;
    private TransactionEnvironment env;
    private TransactionQueue transactionQueue;
    private int recordLength;
    /**
     * Per-write length limit, set by FLENGTH. It stays zero until then, which makes write fall
     * back to recordLength.
     */
    private int maxBufferLength;
    private boolean openedForOutput;

    /**
     * Report attributes. Each one is trimmed and copied into a message property only when it is
     * non-blank.
     */
    public String destination;
    public String lstjobName;
    public String lstclass;
    public String lstfno;
    /**
     * Written as the TYPE property on every record.
     */
    public String type = "SPOOL";

    public SpoolFile(TransactionEnvironment env, String token) {
      this(env, token, 32760);
    }

    public SpoolFile(TransactionEnvironment env, String token, int maxRecordLength, String destination, String lstjobName,
        String lstclass, String lstfno) {
      this(env, token, maxRecordLength);
      this.destination = destination;
      this.lstjobName = lstjobName;
      this.lstclass = lstclass;
      this.lstfno = lstfno;
    }

    /**
     * The maximum record length here is only a starting value, since either openOutput method
     * replaces it with the opened length.
     */
    public SpoolFile(TransactionEnvironment env, String token, int maxRecordLength) {
      super();
      this.env = env;
      this.token = token;
      this.recordLength = maxRecordLength;
    }

    public int getMaximumRecordLength() {
      return recordLength;
    }

    public String getToken() {
      return token;
    }

    public void openInput(char classId, String user) {
      openedForOutput = false;
      String spoolName = null;
      // A zero class character means no class was given, so class A is used.
      if (classId == 0) {
        classId = 'A';
      }
      if (user != null) {
        user = user.trim();
      } else {
        user = "";
      }
      // Queue names are looked up from most to least specific: spool.user.class, the same with the
      // user in lowercase, spool.user, spool.user in lowercase, then plain spool. For user OPS and
      // class A the first key tried is spool.OPS.A.
      String s = "spool." + user + "." + classId;
      spoolName = env.getParameter(s);
      if (spoolName == null) {
        spoolName = env.getParameter("spool." + user.toLowerCase() + "." + classId);
      }
      if (spoolName == null) {
        spoolName = env.getParameter("spool." + user);
      }
      if (spoolName == null) {
        spoolName = env.getParameter("spool." + user.toLowerCase());
      }
      if (spoolName == null) {
        spoolName = env.getParameter("spool");
      }
      if (spoolName == null) {
        // The error names the most specific key tried.
        throw new TransactionException(s, 13, 4);
      }
      transactionQueue = env.obtainTransactionQueue(String.valueOf(spoolName));
    }

    /**
     * The queue name comes only from queueToken, which must be non-null, and no parameter lookup
     * is made.
     */
    public void openOutput(char classId, String user, String cage, int print, int recordLength, String queueToken) {
      openedForOutput = true;
      this.recordLength = recordLength;
      String spoolName = null;
      if (queueToken != null) {
        spoolName = queueToken;
      }

      if (spoolName == null) {
        throw new TransactionException(13, 4);
      }
      transactionQueue = env.obtainTransactionQueue(String.valueOf(spoolName));
    }

    public void openOutput(char classId, String user, String cage, int print, int recordLength) {
      openedForOutput = true;
      if (classId == 0) {
        classId = 'A';
      }
      if (user != null) {
        user = user.trim();
      } else {
        user = "";
      }
      if (cage != null) {
        cage = cage.trim();
      } else {
        cage = "";
      }
      this.recordLength = recordLength;
      // Output lookup adds one more specific key in front, which ends in a trailing dot when the
      // cage is blank. For user OPS, class A and cage N1, the keys run spool.OPS.A.N1,
      // spool.OPS.A, spool.ops.A, spool.OPS, spool.ops, spool.
      String s = "spool." + user + "." + classId + "." + cage;
      String spoolName = env.getParameter(s);
      if (spoolName == null) {
        spoolName = env.getParameter("spool." + user + "." + classId);
      }
      if (spoolName == null) {
        spoolName = env.getParameter("spool." + user.toLowerCase() + "." + classId);
      }
      if (spoolName == null) {
        spoolName = env.getParameter("spool." + user);
      }
      if (spoolName == null) {
        spoolName = env.getParameter("spool." + user.toLowerCase());
      }
      if (spoolName == null) {
        spoolName = env.getParameter("spool");
      }
      if (spoolName == null) {
        throw new TransactionException(s, 13, 4);
      }
      transactionQueue = env.obtainTransactionQueue(String.valueOf(spoolName));
    }

    public void close(int disposition) {
      if (transactionQueue != null) {
        transactionQueue.close();
      } else {
        throw new TransactionException("Spool not open", 19, 8);
      }
    }

    public byte[] read() {
      if (transactionQueue == null) {
        throw new TransactionException("Spool not open", 19, 8);
      }
      if (openedForOutput) {
        throw new TransactionException("Spool opened for output", 19, 12);
      }

      Object data = null;
      // A null from the queue means no record was returned and is reported as condition 20.
      data = transactionQueue.deq(true);
      if (data == null) {
        throw new TransactionException(20);
      }
      // The queue itself converts the dequeued object into the record bytes.
      return transactionQueue.convertToBytes(data);
    }

    public void write(byte[] b, boolean skipPage) {
      if (transactionQueue == null) {
        throw new TransactionException("Spool not open", 19, 8);
      }
      if (!openedForOutput) {
        throw new TransactionException("Spool opened for input", 19, 16);
      }

      Object data = null;
      if (b != null) {
        // A record must be 1..maxBufferLength bytes long, or 1..recordLength while no buffer
        // length has been set. The adjust value on the error is the
        // excess over the opened record length, floored at 0; for example, 140 bytes against 133
        // reports 7.
        if (b.length < 1 || b.length > (maxBufferLength > 0 ? maxBufferLength : recordLength)) {
          int adjust = b.length - recordLength;
          if (adjust < 0) {
            adjust = 0;
          }
          throw new TransactionException("FLENGTH invalid for spool file's opened record length", 22, adjust);
        }
        // Each message carries the opened record length as its line length, whatever the actual
        // record's size.
        data = new QueueMessage(b);
        ((QueueMessage) data).setLineLength(recordLength);
      } else {
        // A null record is enqueued as an empty message without any length check.
        data = new QueueMessage(new byte[0]);
      }

      addSpoolFileProperties((QueueMessage) data);
      transactionQueue.enq((QueueMessage) data);
    }

    private void addSpoolFileProperties(QueueMessage qm) {
      if (destination != null && !destination.trim().isEmpty()) {
        qm.setProperty("DEST", destination.trim());
      }
      if (lstjobName != null && !lstjobName.trim().isEmpty()) {
        qm.setProperty("JNM", lstjobName.trim());
      }
      if (lstclass != null && !lstclass.trim().isEmpty()) {
        qm.setProperty("CLASS", lstclass.trim());
      }
      if (lstfno != null && !lstfno.trim().isEmpty()) {
        qm.setProperty("FNO", lstfno.trim());
      }
      // TYPE is always set, unlike the other properties, which are added only when non-blank.
      qm.setProperty("TYPE", this.type);
    }
  }

}
