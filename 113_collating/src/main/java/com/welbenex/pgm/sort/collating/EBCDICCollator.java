/*
 * Supplies shared java.text Collator objects built from two rule strings, each wrapped in a static
 * instance created when the class loads. getInstance returns the first for the CH format and the
 * alternate one for every other format, including null. A rule that cannot be parsed yields the
 * default-locale collator instead.
 */
package com.welbenex.pgm.sort.collating;

import com.welbenex.pgm.Utils;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;

/**
 * Collator for EBCDIC sequence.  We also collate the alternate sequence.
 */
public final class EBCDICCollator {
    private static final String EBCDIC_RULE = "";
    private static final String ALT_SEQ_RULE = "";

    private final Collator collator;

    private static final EBCDICCollator ebcdicCollator = new EBCDICCollator(EBCDIC_RULE);
    private static final EBCDICCollator ebcdicAltseqCollator = new EBCDICCollator(ALT_SEQ_RULE);

    private EBCDICCollator(final String rule) {
        collator = getCollatorInstance(rule);
    }

    public static Collator getInstance(final ExpressionFormat format) {
        // Every caller gets the same Collator object for a format, so a change to its settings is
        // seen by all callers.
        return (format == ExpressionFormat.CH) ? ebcdicCollator.collator : ebcdicAltseqCollator.collator;
    }

    private Collator getCollatorInstance(final String rule) {
        Collator collator;
        try {
            collator = new RuleBasedCollator(rule);
        }
        catch (final ParseException e) {
            // Rule could not be parsed: log it and fall back to the default collator
            Utils.log(true,
                    "",
                    new Object[] {rule});
            // With this fallback, ordering follows the JVM default locale rather than the rule.
            collator = Collator.getInstance();
        }
        return collator;
    }
}
