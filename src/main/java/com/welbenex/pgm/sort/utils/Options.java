/*
 * Reads the sort options SKIPREC, NRECS and STOPAFT from SYSIN lines that start with "OPTION ",
 * then lets Utils.UtilArgs override SKIPREC and STOPAFT. All parsing happens in the constructor,
 * and later matches overwrite earlier ones.
 */
package com.welbenex.pgm.sort.utils;

import com.welbenex.pgm.Utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Options {
  private int skiprec;
  private int nrecs;
  private int stopaft;
  /**
   * Unlike the parsed options, this is only set from outside and stays 0 until setSkippedCount is
   * called.
   */
  private int skippedCount = 0;

  private static final String NRECS_OPTION = "NRECS=";
  private static final String STOPAFT_OPTION = "STOPAFT=";
  private static final String SKIPREC_OPTION = "SKIPREC=";
  private static final String OPTION_PREFIX = "OPTION ";
  private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+");

  public Options(List<String> sysIn) {
    populateOptions(sysIn);
  }

  private void populateOptions(List<String> sysIn) {
    for (String line : sysIn) {
      // Because of the trim, indented OPTION lines still match.
      line = line.trim();
      if (line.startsWith(OPTION_PREFIX)) {
        // Each option may appear anywhere in the line, in any order. Only its first occurrence in
        // the line is read.
        if (line.contains(SKIPREC_OPTION)) {
          skiprec = extractNumber(line, SKIPREC_OPTION);
        }
        if (line.contains(NRECS_OPTION)) {
          nrecs = extractNumber(line, NRECS_OPTION);
        }
        if (line.contains(STOPAFT_OPTION)) {
          stopaft = extractNumber(line, STOPAFT_OPTION);
        }
      }
    }
    // Utility arguments take precedence over values read from SYSIN
    if (Utils.UtilArgs != null) {
      // NRECS is never taken from the utility arguments.
      for (String utilArg : Utils.UtilArgs) {
        if (utilArg.contains(SKIPREC_OPTION)) {
          skiprec = extractNumber(utilArg, SKIPREC_OPTION);
        }
        if (utilArg.contains(STOPAFT_OPTION)) {
          stopaft = extractNumber(utilArg, STOPAFT_OPTION);
        }
      }
    }
  }

  private int extractNumber(String line, String option) {
    // For "OPTION SKIPREC=25,NRECS=10", the anchored pattern reads "25". If no digit follows the
    // '=', the result is 0.
    int startIdx = line.indexOf(option) + option.length();
    Matcher m = NUMBER_PATTERN.matcher(line.substring(startIdx));
    return m.find() ? Integer.parseInt(m.group()) : 0;
  }

  public int getSkiprec() {
    return skiprec;
  }

  public int getNrecs() {
    return nrecs;
  }

  public int getStopaft() {
    return stopaft;
  }

  public void setSkippedCount(int skippedCount) {
    this.skippedCount = skippedCount;
  }

  public int getSkippedCount() {
    return skippedCount;
  }
}
