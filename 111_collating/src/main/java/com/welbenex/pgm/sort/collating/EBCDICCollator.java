package com.welbenex.pgm.sort.collating;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;

/**
 * Implements custom collation for EBCDIC
 */
public final class EBCDICCollator {
   //The full order representation for characters in codepage 037
   private static final String EBCDIC_RULE_037 = "";

   //The full order representation for characters in codepage 277
   private static final String EBCDIC_RULE_277 = "";

   //The altseq rule
   private static final String ALT_SEQ_RULE = "";

   private final Collator collator;

   private static final EBCDICCollator ebcdicCollator =
         new EBCDICCollator(EBPConfig.getEBCDICCodepage());

   private static final EBCDICCollator ebcdicAltseqCollator =
         new EBCDICCollator(ALT_SEQ_RULE);

   private EBCDICCollator(String ruleString) {
      collator = getCollatorInstance(ruleString);
   }

   private EBCDICCollator(Codepage codepage) {
      switch (codepage) {
         case CODEPAGE_277:
            collator = getCollatorInstance(EBCDIC_RULE_277);
            break;
         default:
            collator = getCollatorInstance(EBCDIC_RULE_037);
            break;
      }
   }

   /**
    * Return EBCDIC Collator instance for the given expression format
    *
    * @param format the expression format; CH selects the codepage collator, any other the altseq collator
    * @return the matching collator
    */
   public static Collator getInstance(ExpressionFormat format) {
      return format == ExpressionFormat.CH
             ? ebcdicCollator.collator
             : ebcdicAltseqCollator.collator;
   }

   private Collator getCollatorInstance(String ruleString) {
      Collator col;
      try {
         col = new RuleBasedCollator(ruleString);
      } catch (ParseException e) {
         // fall back to the default locale collator when the rule cannot be parsed
         Utils.log(true, "", ruleString);
         col = Collator.getInstance();
      }
      return col;
   }
}
