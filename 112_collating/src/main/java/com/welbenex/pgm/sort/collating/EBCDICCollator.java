/*
 * Supplies shared java.text Collators that order strings by EBCDIC-style collation rules. Two
 * instances are built once at class load: one picked by the configured codepage and one for the
 * alternate sequence. getInstance hands out one of them by expression format, and a rule that
 * fails to parse falls back to the default-locale Collator.
 */
package com.welbenex.pgm.sort.collating;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;

public final class EBCDICCollator
{
    private static final String EBCDIC_RULE_037 =
        "";

    private static final String EBCDIC_RULE_277 =
        "";

    private static final String ALT_SEQ_RULE =
        "";

    private final Collator  collator;

    /**
     * The codepage is read from EBPConfig only once, when the class loads.
     */
    private static final EBCDICCollator ebcdicCollator =
        new EBCDICCollator(EBPConfig.getEBCDICCodepage());

    private static final EBCDICCollator ebcdicAltseqCollator =
        new EBCDICCollator("");

    private EBCDICCollator(String rule)
    {
        collator = getCollatorInstance(rule);
    }

    private EBCDICCollator(Codepage codepage)
    {
        // Only CODEPAGE_277 has its own rule; any other codepage gets the 037 rule.
        switch (codepage)
        {
            case CODEPAGE_277:
                collator = getCollatorInstance(EBCDIC_RULE_277);
                break;

            default:
                collator = getCollatorInstance(EBCDIC_RULE_037);
                break;
        }
    }

    public static Collator getInstance(ExpressionFormat format)
    {
        // Only CH selects the codepage collator; every other format, null included, gets the
        // alternate one.
        return (format == ExpressionFormat.CH) ? ebcdicCollator.collator
                                               : ebcdicAltseqCollator.collator;
    }

    private Collator getCollatorInstance(String rule)
    {
        Collator collator;
        try
        {
            // A malformed rule makes this constructor throw ParseException, and the rule text is
            // logged before falling back.
            collator = new RuleBasedCollator(rule);
        }
        catch (ParseException e)
        {
            // fall back to the default locale collator when the rule cannot be parsed
            Utils.log(true, "", new Object[]{rule});
            collator = Collator.getInstance();
        }

        return collator;
    }
}
