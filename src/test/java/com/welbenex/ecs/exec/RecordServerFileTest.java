/*
 * Checks that a lock asked for while the file holds an exclusive lock is granted after another
 * thread clears that lock, with the grant shown by the lock-obtained bit in the result.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RecordServerFileTest {
    @Test
    void blockingLockIsGrantedOnceTheExclusiveLockIsCleared() throws Exception {
        RecordServerFile file = new RecordServerFile("rsf.dat");
        SessionManager session = file.addRecordSession(0);
        assertTrue(file.setExclusiveLock());
        Thread clear = new Thread(() -> {
            try {
                // The pause lets lock start waiting before the exclusive lock is cleared.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            file.clearExclusiveLock();
        });
        clear.start();
        int result = file.lock(session, 5L, 2000L);
        clear.join();
        assertTrue((result & RecordServer.STATUS_LOCK_OBTAINED) != 0);
    }
}
