/*
 * Publishes each SET statement's value as a global sync parameter under a caller-given prefix,
 * then, if any WAIT was found, polls those parameters and turns the outcome into a return code.
 * All input is read before any statement is applied.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Reads SET and WAIT statements from an input stream. SET statements store global sync parameters;
 * WAIT statements poll the global sync parameters until they hold the expected values or the
 * maximum wait time runs out.
 */
public class DTRSETP {
    private static final Pattern SET_EXPRESSION_PATTERN = Pattern.compile("\\s*SET\\s+(\\w+)\\s*=\\s*'?(\\w+)'?\\s*");
    private static final Pattern WAIT_EXPRESSION_PATTERN =
            Pattern.compile("\\s*WAIT\\s+(\\w+)\\s*=\\s*'?(\\w+)'?\\s*,\\s*MAX\\s*=\\s*([0-9]+?)\\s*,\\s*INT\\s*=\\s*([0-9]+)\\s*");

    /**
     * Returns 0 when there is no WAIT or every awaited value appears in time, 6 when MAX runs out
     * first and 16 when the sleep is interrupted.
     */
    public Integer getReturnCode(InputStream inputStream, String prefix) throws IOException {
        List<String> lines = new ArrayList<>();

        // Bytes are decoded with the platform default charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line = null;

            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        }

        // Each WAIT match overwrites these, so only the last MAX and INT apply.
        int maxWait = 0;
        int interval = 0;
        Map<String, String> mapWithWaitValues = new HashMap<>();

        for (String line : lines) {
            Matcher setMatcher = SET_EXPRESSION_PATTERN.matcher(line);
            Matcher waitMatcher = WAIT_EXPRESSION_PATTERN.matcher(line);

            if (setMatcher.find()) {
                // With prefix "JOB1", "SET READY='Y'" stores key "JOB1.READY" with value "Y";
                // quotes are optional and dropped.
                String key = prefix + "." + setMatcher.group(1);
                EBP.addGlobalSyncParameter(key, setMatcher.group(2));
            } else if (waitMatcher.find()) {
                String waitKey = prefix + "." + waitMatcher.group(1);
                String waitValue = waitMatcher.group(2);

                // A repeated WAIT key keeps only its last expected value.
                mapWithWaitValues.put(waitKey, waitValue);
                maxWait = Integer.valueOf(waitMatcher.group(3));
                interval = Integer.valueOf(waitMatcher.group(4));
            }
        }

        if (!mapWithWaitValues.isEmpty()) {
            // With MAX=0 the body never runs and the method returns 6 without checking any value.
            while (maxWait > 0) {
                Iterator<Map.Entry<String, String>> iter = mapWithWaitValues.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();

                    // Case is ignored; a null lookup never matches, so that entry stays pending.
                    if (entry.getValue().equalsIgnoreCase(EBP.getGlobalSyncParameter(entry.getKey()))) {
                        // Removing satisfied entries means later passes check only values still
                        // awaited.
                        iter.remove();
                    }
                }

                if (mapWithWaitValues.isEmpty()) {
                    return 0;
                }

                try {
                    // INT is in seconds. With MAX=10 and INT=3 there are checks at 0, 3, 6 and 9
                    // seconds; INT=0 checks once a second.
                    int step = Math.max(interval, 1);
                    Thread.sleep(step * 1000L);
                    maxWait -= step;
                } catch (InterruptedException ie) {
                    return 16;
                }
            }

            return 6;
        }

        return 0;
    }
}
