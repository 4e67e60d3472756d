/*
 * Selects the collation sequence string for a code page: code page 277 has its own sequence, and
 * every other value uses the 037 sequence.
 */
package com.welbenex.ecs.exec;

import com.welbenex.pgm.sort.collating.Codepage;

/**
 * Class contains code page collation sequences.
 */
public final class CodePageCollation {

  // @formatter:off

  private static final String ALPHABET_IMPLEMENTATION_EBCDIC_037 =
      "";

  private static final String ALPHABET_IMPLEMENTATION_EBCDIC_277 =
      "";

  /**
   * A null codepage throws NullPointerException at the switch instead of reaching the default
   * branch.
   */
  public static String getCodepageCollation(final Codepage codepage) {
    switch (codepage) {
    case CODEPAGE_277:
      return ALPHABET_IMPLEMENTATION_EBCDIC_277;

    // A code page constant added later without its own case here also gets the 037 sequence.
    default:
      return ALPHABET_IMPLEMENTATION_EBCDIC_037;
    }
  }
  // @formatter:on
}
