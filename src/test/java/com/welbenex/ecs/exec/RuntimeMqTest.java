package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.Test;

/**
 * A program's MQ calls (MQDEMO) through the runtime's JMS path, on a broker in the test's JVM
 * (the test settings in welbenex_mqi.properties point the JNDI connection factory at vm://0).
 */
class RuntimeMqTest {
    @Test
    void programConnectsOpensAndAnEmptyQueueGivesNoMessageAvailable() throws Throwable {
        EmbeddedActiveMQ broker = new EmbeddedActiveMQ();
        broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
                .addAcceptorConfiguration("in-vm", "vm://0"));
        // Started before the program runs, so its connect finds the broker.
        broker.start();
        try {
            MQDEMO program = new MQDEMO();
            program.setup(null);
            program.call();
            // Only the first two and last two lines are checked; the lines between depend on the
            // messages.
            String[] lines = program.out.toString().split("\n");
            assertEquals("CONN 0 0", lines[0]);
            assertEquals("OPEN 0 0", lines[1]);
            // the last get finds the queue empty: completion code 2, reason 2033 (no message available)
            assertTrue(lines[lines.length - 2].startsWith("GET 2 2033"), program.out.toString());
            assertEquals("DISC 0 0", lines[lines.length - 1]);
        } finally {
            // Stopped in finally, so a failed assertion doesn't leave the broker running into
            // other tests.
            broker.stop();
        }
    }
}
