/*
 * Supplies shared Collator objects for sorting text: one chosen by the configured codepage and one
 * built from an alternate-sequence rule, both created once when the class loads. getInstance
 * returns the first for CH format and the second for any other format.
 */
package com.welbenex.pgm.sort.collating;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Locale;

/**
 * Class for EBCDIC Collation (Sorting)
 *
 */
public final class EBCDICCollator {

  private static final String EBCDIC_RULE_037 = com.welbenex.pgm.FieldComparator.EBCDIC_RULE;
  private static final String EBCDIC_RULE_277 = com.welbenex.pgm.FieldComparator.EBCDIC_RULE;
  private static final String ALT_SEQ_RULE = com.welbenex.pgm.FieldComparator.ALT_SEQ_RULE;

  private final Collator collator;

  private EBCDICCollator(final String rule) {
    this.collator = this.getCollatorInstance(rule);
  }

  /**
   * CODEPAGE_277 uses its own rule, ASCII uses the US-locale collator, and every other codepage
   * falls to the 037 rule.
   */
  private EBCDICCollator(final Codepage codepage) {
    switch (codepage) {
    case CODEPAGE_277:
      this.collator = this.getCollatorInstance(EBCDIC_RULE_277);
      break;
    case ASCII:
        this.collator = Collator.getInstance(Locale.US);
        break;
    default:
      this.collator = this.getCollatorInstance(EBCDIC_RULE_037);
      break;
    }
  }

  /**
   * Declared after the rule constants, so those are set before these constructors run.
   */
  private static final EBCDICCollator ebcdicCollator = new EBCDICCollator(EBPConfig.getEBCDICCodepage());

  private static final EBCDICCollator ebcdicAltseqCollator = new EBCDICCollator(ALT_SEQ_RULE);

  public static Collator getInstance(final ExpressionFormat format) {
    return format == ExpressionFormat.CH ? ebcdicCollator.collator : ebcdicAltseqCollator.collator;
  }

  private Collator getCollatorInstance(final String rule) {
    Collator coll = null;
    try {
      coll = new RuleBasedCollator(rule);
    } catch (ParseException ex) {
      // An unparsable rule is logged and replaced by the default-locale collator, so construction
      // never fails on a bad rule.
      Utils.log(true, "", rule);
      coll = Collator.getInstance();
    }
    return coll;
  }
}
