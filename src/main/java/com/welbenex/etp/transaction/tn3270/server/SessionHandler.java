/*
 * Runs one selector thread that multiplexes all registered sessions and hands ready ones to the
 * shared thread pool. When a key becomes ready it is cancelled, so the selector stops reporting
 * that session. A RequestHandler then sends pending data and reads input on a pool thread, and
 * afterwards queues the session for registration again. Other threads do not register with the
 * selector themselves: they put sessions on the toRegister or toClose queues under queueLock and
 * wake the selector, whose loop drains both queues. start must run before any registration because
 * it opens the selector.
 */
package com.welbenex.etp.transaction.tn3270.server;

import com.welbenex.etp.transaction.tn3270.server.terminal.TerminalSession;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionHandler<S extends Session> {

    private static Logger LOG = Logger.getLogger(SessionHandler.class.getName());
    private Runnable runner = new Runnable() {
        // Sessions whose stale key was cancelled in this pass; they wait for selectNow to drop the
        // cancelled key before they are registered again.
        private List<Session> chgnRegistration = new ArrayList<Session>();
        // Working copy of the selected keys, so the selector's own set can be cleared at once.
        private Queue<SelectionKey> selectedKeys = new ArrayDeque<SelectionKey>();

        private void registerSessions() {
            while (!toRegister.isEmpty()) {
                Session s = toRegister.poll();
                try {
                    // A valid key with a different interest set cannot be replaced at once, so the
                    // session is deferred. Otherwise register adds a key, or leaves an existing
                    // valid one as it is.
                    if (s.cancelKeyIfInterestChanged()) {
                        LOG.log(Level.FINE, "changing registration of {0}", s.getRemoteAddress());
                        chgnRegistration.add(s);
                    } else {
                        s.register();
                    }
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, "unable to register", ex);
                    s.close();
                }
            }
        }

        @Override
        public void run() {
            try {
                while (shouldRun) {
                    // select runs only once the previous selected set is consumed; the select also
                    // removes cancelled keys, which lets re-registered channels get new keys.
                    if (selector.selectedKeys().isEmpty()) {
                        selector.select();
                    }
                    synchronized (queueLock) {
                        selectedKeys.addAll(selector.selectedKeys());
                        selector.selectedKeys().clear();
                        while (!selectedKeys.isEmpty()) {
                            SelectionKey key = selectedKeys.poll();
                            // The attachment is the session itself, set by Session.register.
                            S session = (S) key.attachment();
                            if (key.isValid() && session.isOpen()) {
                                LOG.log(Level.FINE, "channel {0} is ready for i/o", session.getRemoteAddress());
                                RequestHandler handler = new RequestHandler(session, key.isWritable(), key.isReadable());
                                // Readiness flags are read before the key is cancelled, and the
                                // session must register for a new key after its worker finishes.
                                key.cancel();
                                ThreadPool.getInstance().execute(handler);
                            }
                        }
                        // Registration is skipped once shutdown has begun, but queued closes are
                        // still processed.
                        if (shouldRun) {
                            registerSessions();
                            if (!chgnRegistration.isEmpty()) {
                                // selectNow removes the keys just cancelled for interest changes,
                                // so those sessions can register with new interest sets in the
                                // same pass.
                                selector.selectNow();
                                toRegister.addAll(chgnRegistration);
                                chgnRegistration.clear();
                                registerSessions();
                            }
                        }
                        // Sessions queued by unregister have a cancelled key by now, so close
                        // closes their channels instead of queuing them again.
                        while (!toClose.isEmpty()) {
                            toClose.poll().close();
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the loop, and with it all selection for this handler.
                LOG.log(Level.SEVERE, "SessionHandler died", ex);
            }
        }
    };
    private Selector selector;
    private Thread thread;
    /**
     * A synchronized set; iterating it requires holding its lock, as getFirstOf and getAll do.
     */
    private Set<S> allSessions = Collections.synchronizedSet(new HashSet<S>());
    private Queue<Session> toRegister = new ArrayDeque<Session>();
    private Queue<Session> toClose = new ArrayDeque<Session>();
    private Object queueLock = new Object();
    private volatile boolean shouldRun;

    public void register(S session) throws ClosedChannelException {
        // A session equal to one already held, that is one with the same remote address, is not
        // registered again.
        if (allSessions.add(session)) {
            registerAtSelector(session);
        }
    }

    void registerAtSelector(Session session) {
        synchronized (queueLock) {
            // Keeps a session from being queued twice when workers and send both request
            // registration before the selector thread drains the queue.
            if (!toRegister.contains(session)) {
                toRegister.add(session);
                selector.wakeup();
            }
        }
    }

    public void unregister(Session session) {
        // If a key was cancelled here, closing is left to the selector thread; otherwise the
        // session closes its channel at once.
        if (session.cancelKey()) {
            synchronized (queueLock) {
                toClose.add(session);
                selector.wakeup();
            }
        } else {
            session.close();
        }
    }

    public void remove(Session session) {
        allSessions.remove(session);
    }

    protected void start() throws IOException {
        shouldRun = true;
        selector = Selector.open();
        thread = new Thread(runner, "Session-Handler");
        thread.start();
    }

    protected Selector getSelector() {
        return selector;
    }

    public int getSessionCount() {
        return allSessions.size();
    }
    
    public void closeAllSessions() {
        // Iterates a copy because close removes each session from allSessions. For a terminal
        // session, its HTTP handler's executor is stopped with shutdownNow before the session
        // closes.
        for (Session session : getAllSessions()) {
            if (session instanceof TerminalSession && ((TerminalSession) session).getHttpHandler() != null) {
                ExecutorService executor = ((TerminalSession)session).getHttpHandler().getExecutor();
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
            session.close();
        }
    }

    public Iterable<S> getAllSessions() {
        return new ArrayList<S>(allSessions);
    }
    
    /**
     * Sessions are closed while the loop still runs, so closes they queue can still be handled.
     * The flag then stops the loop, wakeup ends a blocking select, and the selector is closed only
     * after the thread has ended.
     */
    public void shutdown() {
        try {
            closeAllSessions();
            shouldRun = false;
            selector.wakeup();
            thread.join();
            selector.close();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "shutdown error", e);
        }
    }

    public S getFirstOf(SessionMatcher<S> mtch) {
        synchronized(allSessions) {
            for(S s : this.allSessions) {
                if (mtch.match(s)) {
                    return s;
                }
            }
        }
        return null;
    }
    
    public Iterable<S> getAll(SessionMatcher<S> mtch) {
        List<S> result = new ArrayList<S>();
        synchronized(allSessions) {
            for(S s : this.allSessions) {
                if (mtch.match(s)) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * Performs one round of I/O for a session on a pool thread, then hands the session back for
     * selection.
     */
    private class RequestHandler implements Runnable {

        private S session;
        private boolean readAble;
        private boolean writeAble;

        public RequestHandler(S session, boolean writeAble, boolean readAble) {
            this.session = session;
            this.writeAble = writeAble;
            this.readAble = readAble;
        }

        @Override
        public void run() {
            try {
                // Pending data is flushed before reading; both flags come from the key's ready set
                // at dispatch time.
                if (session.isSendQueueNotEmpty() && writeAble) {
                    session.sendFragment();
                }
                if (readAble) {
                    session.receive();
                }
                // Re-registration restores selection for the session, whose key was cancelled at
                // dispatch; on any failure the session is closed instead.
                registerAtSelector(session);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "communication error", ex);
                session.close();
            }
        }
    }
}
