package com.welbenex.ecs.ezasoket;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class EzasoketContextTest {
    @Test
    void aNewSocketKeepsTheOpenOnes() throws Exception {
        EzasoketContext ctx = new EzasoketContext();
        int first = ctx.getSocket(), second = ctx.getSocket();
        ctx.closeSocket(first);
        int third = ctx.getSocket();
        assertNotEquals(second, third);
        assertFalse(ctx.getSocket(second).isClosed());
        ctx.closeSocket(second);
        ctx.closeSocket(third);
    }
}
