/*
 * Binds each open to the next numbered sysin global parameter, records that file under ddName,
 * then delegates the open to the base class.
 */
package com.welbenex.ecs.vse;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.seqFile;

public class SysinSequentialFile extends seqFile {
    public static final String SYSIN_ENV_PREFIX = "sysin";
    /**
     * Static and starting at 1, so opens across all instances read sysin1, sysin2 and so on in
     * order.
     */
    private static int sysinCounter = 1;

    @Override
    public boolean open(int mode) {
        // each open takes the next numbered sysin parameter as the backing file
        String actualFileName = RuntimeEnvironment.getGlobalParameter(SYSIN_ENV_PREFIX + sysinCounter);
        RuntimeEnvironment.setGlobalParameter(ddName, actualFileName);
        // The counter advances before the base open runs, so a failed open still consumes its
        // parameter and a retry reads the next one.
        sysinCounter++;

        setFilename(actualFileName);
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(String.format("SYSIN Params: The actual file for %s is %s", ddName, actualFileName));
        }
        return (super.open(mode));
    }

}
