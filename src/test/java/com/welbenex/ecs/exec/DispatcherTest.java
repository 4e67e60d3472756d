/*
 * Checks that a Dispatcher accepts a second request while the first is still running and runs it
 * once the first ends. Three latches set the order: running shows the first perform began, release
 * lets it finish, and second shows the next request ran.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The queue of the dispatch processor. */
class DispatcherTest {
    /**
     * Stubs every interface method but perform, so each test program supplies only perform.
     */
    private abstract static class Prog implements ICobolInterface {
        public void run(int from, int thru) {}
        public void run() {}
        public void call() {}
        public void call(parameterList parameters) {}
        public void cancel() {}
        public String redirectCall() { return null; }
    }

    @Test
    void aRequestIsQueuedWhileTheWorkerRunsAnother() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        ICobolInterface first = new Prog() {
            public void perform(int from, int thru) throws Throwable {
                running.countDown();
                release.await(5, TimeUnit.SECONDS);
            }
        };
        ICobolInterface next = new Prog() {
            public void perform(int from, int thru) { second.countDown(); }
        };
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.dispatch(first, 1);
        assertTrue(running.await(5, TimeUnit.SECONDS));
        // If dispatch waited for the worker to be free, this would exceed the 2-second limit,
        // because the first perform waits up to 5 seconds on release.
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> dispatcher.dispatch(next, 2));
        release.countDown();
        assertTrue(second.await(5, TimeUnit.SECONDS));
    }
}
