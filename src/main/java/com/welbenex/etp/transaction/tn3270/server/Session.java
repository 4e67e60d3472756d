/*
 * Base for one non-blocking client connection served by SessionHandler. Subclasses implement
 * reading. Sending writes as much as the socket accepts and keeps the rest as a pending buffer,
 * and that buffer adds write interest to the key the handler registers. The key is guarded by
 * keyLock because worker threads that send data and the selector thread that re-registers sessions
 * both inspect and cancel it. Sessions are equal when their remote address strings match, so the
 * handler's session set holds at most one per address.
 */
package com.welbenex.etp.transaction.tn3270.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Session {

    private SelectionKey key;
    private Object keyLock = new Object();
    private SessionHandler<? extends Session> sessionHandler;
    private SocketChannel channel;
    /**
     * Bytes an earlier write could not deliver; null when nothing is pending, which decides
     * between read-only and read-write interest.
     */
    private ByteBuffer notSent;
    /**
     * Set only by resetIdleTime and starts at zero.
     */
    private long lastActiveTime;
    private String remoteAddress;

    private static Logger LOG = Logger.getLogger(Session.class.getName());

    public Session(SocketChannel channel, SessionHandler<? extends Session> sessionHandler)
            throws IOException {
        this.channel = channel;
        this.sessionHandler = sessionHandler;
        this.channel.configureBlocking(false);
        if (channel.socket().getRemoteSocketAddress() != null) {
            remoteAddress = channel.socket().getRemoteSocketAddress().toString();
        } else {
            // Every session without a remote address gets this same placeholder and so compares
            // equal to the others.
            remoteAddress = "0.0.0.0:0";
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean eq = false;
        if (obj != null && obj instanceof Session) {
            Session other = (Session) obj;
            eq = other.remoteAddress.equals(remoteAddress);
        }
        return eq;
    }

    @Override
    public int hashCode() {
        return remoteAddress.hashCode();
    }

    public abstract void receive(ReadableByteChannel channel)
            throws Exception;

    public final void receive() throws Exception {
        receive(channel);
    }

    public void sendFragment() throws IOException, SendException {
        if (null == notSent) {
            throw new SendException("sendqueue is empty");
        } else {
            LOG.log(Level.FINE, "sendFragment of {0} bytes", notSent.remaining());
            // notSent is cleared before sending so send does not prepend the same bytes to
            // themselves; whatever is still unsent is stored again by send.
            ByteBuffer copy = notSent;
            notSent = null;
            send(copy);
        }
    }

    public void send(ByteBuffer data) throws IOException {
        // Pending bytes go first, so data left by an earlier partial write is never overtaken by
        // newer data.
        if (notSent != null) {
            LOG.fine("send: session has unsend data");
            ByteBuffer b = ByteBuffer.allocate(notSent.remaining() + data.remaining());
            b.put(notSent);
            b.put(data);
            b.flip();
            notSent = null;
            data = b;
        }
        // On a non-blocking channel a write may take only part of the buffer, or nothing. For
        // example, 100 bytes with 60 written leaves 40 to store as the pending buffer.
        int sent = channel.write(data);
        LOG.log(Level.FINE, "{0} send {1} bytes {2} bytes remaining",new Object[]{remoteAddress, sent, data.remaining()});
        if (data.remaining() > 0) {
            notSent = ByteBuffer.allocate(data.remaining());
            // Reads the backing array from the current position, so a caller's buffer must be
            // array-backed with a zero array offset; the merged buffer above meets this.
            notSent.put(data.array(), data.position(), data.remaining());
            notSent.flip();
            synchronized (keyLock) {
                // Re-registration is requested only when the existing valid key's interest set
                // differs from what the pending data needs.
                if (interestOpsChanged()) {
                    sessionHandler.registerAtSelector(this);
                }
            }
        }
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public boolean isSendQueueNotEmpty() {
        return notSent != null;
    }

    private int getSelectOP() {
        return (isSendQueueNotEmpty()) ? (SelectionKey.OP_READ | SelectionKey.OP_WRITE) : SelectionKey.OP_READ;
    }

    void register() throws IOException {
        // Registers only an open channel that has no valid key, and attaches this session so the
        // selector thread can find it from the key.
        if(channel.isOpen() && (key == null || !key.isValid())) {
            try {
                synchronized (keyLock) {
                    int selectOP = getSelectOP();
                    LOG.log(Level.FINE, "register {0} with selectOP {1}", new Object[]{remoteAddress, selectOP});
                    // channel.register throws CancelledKeyException while an earlier cancelled key
                    // of this channel is still held by the selector, which lasts until the
                    // selector's next select operation.
                    key = channel.register(sessionHandler.getSelector(), selectOP, this);
                }
            } catch (CancelledKeyException ex) {
                // the channel can't be registered with a cancelled key, so close it
                LOG.log(Level.FINE, "key is invalid - closing channel");
                close();
            }
        }
    }

    public void close() {
        // With a valid key, unregister cancels it and queues this session, and the selector thread
        // later calls close again; the key is then invalid, so that second call closes the
        // channel.
        sessionHandler.remove(this);
        // special handling to avoid closing the channel directly
        if(key != null && key.isValid()) {
            sessionHandler.unregister(this);
        } else if(channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException ex) {
                LOG.log(Level.FINE, "close", ex.getMessage());
            }
        }
    }

    public boolean isOpen() {
        return channel.isOpen();
    }

    private boolean interestOpsChanged() {
        // Compares against read-only or read plus write, depending on whether data is pending.
        return key != null && key.isValid() && key.interestOps() != (getSelectOP());
    }

    /**
     * Used by the selector thread to cancel a key whose interest set is stale; the session can
     * register again only after a select operation has removed the cancelled key.
     */
    public boolean cancelKeyIfInterestChanged() {
        synchronized (keyLock) {
            if (interestOpsChanged()) {
                key.cancel();
                return true;
            }
            return false;
        }
    }

    public boolean cancelKey() {
        synchronized (keyLock) {
            if (key != null && key.isValid()) {
                key.cancel();
                return true;
            }
            return false;
        }
    }
    
    public long getIdleTime() {
        return System.currentTimeMillis() - lastActiveTime;
    }
    
    public String getIdleTimeString() {
        // Example: 125300 ms idle gives 2 minutes and 5 seconds, shown as 2:05.
        int idle = (int) getIdleTime();
        int minutes = idle / 60000;
        int seconds = (idle % 60000) / 1000;
        return minutes + ":" + String.format("%02d", seconds);
    }
    
    protected void resetIdleTime() {
        lastActiveTime = System.currentTimeMillis();
    }
}
