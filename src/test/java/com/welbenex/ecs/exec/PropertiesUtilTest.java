/*
 * Checks that swapProperties gives a key the value of the environment variable named after it,
 * replacing the plain value, while a key with no such variable keeps the value it had.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Environment overrides of properties. */
class PropertiesUtilTest {
    @Test
    void anEnvironmentVariableNamedAfterTheKeyReplacesAPlainValue() {
        Properties props = new Properties();
        props.setProperty("PATH", "plain");
        props.setProperty("NO.SUCH.VARIABLE.G3", "kept");

        PropertiesUtil.swapProperties(props);

        assertEquals(System.getenv("PATH"), props.getProperty("PATH"));
        assertEquals("kept", props.getProperty("NO.SUCH.VARIABLE.G3"));
    }
}
