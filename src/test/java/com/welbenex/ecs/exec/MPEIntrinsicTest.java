package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MPEIntrinsicTest {

    /** A call to an intrinsic that could not be loaded fails instead of giving zero. */
    @Test
    void callOfAnIntrinsicThatDidNotLoadFails() {
        // The constructor does not throw; the failed load shows only at the call.
        MPEIntrinsic intrinsic = new MPEIntrinsic("NOSUCHINTRINSIC");
        assertThrows(RuntimeException.class, () -> intrinsic.callGiving(null));
    }
}
