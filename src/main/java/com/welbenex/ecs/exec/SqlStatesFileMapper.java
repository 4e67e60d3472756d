package com.welbenex.ecs.exec;

import java.io.BufferedReader;
import java.io.FileReader;

public class SqlStatesFileMapper extends SqlStatesAbstractMapper {

  /**
   * Name of optional parameter key. String contains the name of file to read the state table from.  fileFormat:
   *    - Starting with #: comment
   *    - Otherwise values separated by tabs
   *        [0] source error code (may be empty)
   *        [1] source state
   *        [2] source message
   *        [3] target error code (may be empty)
   *        [4] target state
   *        [5] target message
   */
  public static final String SQLCODESTATEMAPPER = "SQLCODESTATEMAPPER";


  /**
   * Loads the state table from the file named by the SQLCODESTATEMAPPER parameter
   */
  @Override
  public void initialize() {
    String filename = RuntimeEnvironment.getGlobalParameter(SQLCODESTATEMAPPER);
    String line;

    if (filename != null) {
      try {
        var csreader = new BufferedReader(new FileReader(filename));
        for (line = csreader.readLine(); line != null; line = csreader.readLine()) {
          if (!line.startsWith("#")) {  // ignore comments
            // The limit 6 keeps any tabs after the fifth field inside the target message. Lines
            // with fewer fields are skipped.
            String vals[] = line.split("\t",6);
            if (vals.length == 6) {
              // An empty code field becomes null. A non-numeric code throws NumberFormatException,
              // which ends loading after the rows read so far.
              SqlStateMap ssm = new SqlStateMap(vals[0].length() > 0 ? Integer.parseInt(vals[0]) : null, vals[1], vals[2], vals[3].length() > 0 ? Integer.parseInt(vals[3]) : null, vals[4], vals[5]);
              sqlStatesMap.add(ssm);
            }
          }
        }
        csreader.close();
      }
      catch (Exception err) {
        // A read or parse failure is only printed. Rows loaded before it stay in the map, and the
        // reader is not closed.
        err.printStackTrace();
      }
    }
  }
}
