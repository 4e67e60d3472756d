/*
 * Calls TBCALL with a command area and an I/O area, against a record placed in Redis beforehand.
 * It checks the flag and the record that come back.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** TBCALL over the Redis server on localhost:6379. */
class TBCALLTest {
    @Test
    void fetchByKeyWithTwoArgumentsTakesTheKeyFromTheIoArea() {
        Memory m = new Memory(20);
        Variable[] c = new Variable[6];
        for (int i = 0; i < 6; i++)
            c[i] = new Variable();
        int[] len = { 2, 8, 1, 1, 4, 4 };
        Variable area = new Variable().declare(m, 0, 20, "TB-COMMAND", null, null, null, c[0], null, 0);
        // Fields of 2, 8, 1, 1, 4 and 4 bytes lie end to end at offsets 0, 2, 10, 11, 12 and 16,
        // filling the 20-byte area.
        for (int i = 0, at = 0; i < 6; at += len[i++])
            c[i].declare(m, at, len[i], null, null, null, area, null, i < 5 ? c[i + 1] : null, 0);
        c[0].fromText("FK");
        c[1].fromText("TBT42");
        Variable io = new Variable(10);
        io.fromText("K1");
        parameterList using = new parameterList();
        using.add(area, false);
        using.add(io, false);
        try (Jedis redis = new Jedis("localhost", 6379)) {
            // The key TBT42K1 joins the second field's text with the I/O area's "K1". It is
            // deleted in finally even if the call throws.
            redis.set("TBT42K1", "REC-ONE");
            try {
                new TBCALL().call(using);
            } finally {
                redis.del("TBT42K1");
            }
        }
        assertEquals("Y", c[2].toText());
        assertEquals("REC-ONE", io.toText().trim());
    }
}
