package com.welbenex.ecs.exec;

import com.welbenex.ecs.util.JUrl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class intrdrFile extends seqFile {

  private String ebpPort;
  private boolean debugMode;
  private List<String> recList;

  public intrdrFile() {
    setEbpPort(System.getProperty("ebp.intrdr.port"));
    setRecList( new ArrayList<>() );
    // Debug output is on for any value other than false in any letter case; a missing property
    // means false.
    setDebugMode(! System.getProperty("ebp.intrdr.debug", "false").equalsIgnoreCase("false"));
  }

  @Override
  public boolean open( int mode ) {
    // With the port set, no underlying file is opened, so records live only in the in-memory list.
    if (getEbpPort() != null) {
      return true;
    }
    return super.open( mode );
  }

  @Override
  public boolean close() {
    if (getEbpPort() != null) {
      if (!getRecList().isEmpty()) {
        submitToReader();
        getRecList().clear();
      }
      return false; // this way we never do the following operations
    }
    return super.close();
  }

  @Override
  public boolean write(Variable rec, int lines, Numeric size) {
    return write(rec, lines, size, false);
  }

  @Override
  public boolean write(Variable rec, int lines, Numeric size, boolean showPrinterCC) {
    if (getEbpPort() != null) {
      // The marker ends one deck: buffered records are submitted and the list cleared, and the
      // marker itself is not kept.
      if (rec.toText().startsWith("/*EOF")) {
        submitToReader();
        getRecList().clear();
      } else {
        addRec(rec);
      }
      return false; // this way we never do the following operations
    }
    return super.write(rec, lines, size, showPrinterCC);
  }

  private void submitToReader() {
    String url = "http://localhost:8080/ebp/submit";
    String port = getEbpPort().trim();
    // A port of only whitespace keeps port 8080; for example " 9090 " gives localhost:9090.
    if (! port.isEmpty()) {
      url = "http://localhost:"+port+"/ebp/submit";
    }
    try {
      File tmpJobFile = File.createTempFile("intrdr", ".tmp");
      BufferedWriter bw = new BufferedWriter(new FileWriter(tmpJobFile));
      // Each record is trimmed, and records are joined by the line separator with none after the
      // last.
      for (int i = 0; i < getRecList().size(); ++i) {
        bw.write(getRecList().get(i).trim());
        if (i + 1 < getRecList().size()) {
          bw.write(System.lineSeparator());
        }
      }
      bw.close();
      JUrl jurl = new JUrl();
      String[] args = {"-F", "\"deck=@" + tmpJobFile.getAbsolutePath() + ";type=text/plain\"", url};
      String jurlOutput = jurl.opt(args).exec(null);
      try {
        TimeUnit.SECONDS.sleep(3);
      } catch (InterruptedException ie) {
        // do nothing for now
      }
      if (isDebugMode()) {
        System.out.println("JUrl out: ");
        System.out.println(jurlOutput);
      }
      // The file is deleted only after the three-second pause that follows the JUrl call.
      boolean successfulDelete = tmpJobFile.delete();
      if (isDebugMode() && !successfulDelete) {
        System.out.println("intrdrFile:: delete of "+ tmpJobFile.getAbsolutePath()+"failed");
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
      // Callers still clear the list after an I/O failure, so those records are dropped.
      super.iostatus(-98);
    }
  }

  private void addRec(Variable rec) {
    // Removes CRLF, CR and LF so that each buffered entry is one line in the submitted file.
    getRecList().add(rec.toText().replaceAll("\\r\\n|\\r|\\n", ""));
  }

  private String getEbpPort() {
    return ebpPort;
  }

  private void setEbpPort(String ebpPort) {
    this.ebpPort = ebpPort;
  }

  private List<String> getRecList() {
    return recList;
  }

  private void setRecList(List<String> recList) {
    this.recList = recList;
  }

  private boolean isDebugMode() {
    return debugMode;
  }

  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }
}
