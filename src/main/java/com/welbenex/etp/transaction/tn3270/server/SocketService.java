/*
 * Listens for connections on one TCP port through a non-blocking server channel, registered with a
 * selector for accept readiness with this service attached to its key. accept passes each accepted
 * channel to the shared thread pool, where the subclass builds its session in createSession and
 * any failure is logged. registerAtSelector must run before accept or cancelKey, since it creates
 * the channel and the key they use.
 */
package com.welbenex.etp.transaction.tn3270.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SocketService implements Closeable {
    
    private class Runner implements Runnable {
        SocketChannel channel;
        public Runner(SocketChannel channel) {
            this.channel = channel;
        }
        
        @Override
        public void run() {
            try {
                createSession(channel);
            } catch(Exception ex) {
                // The failure is only logged; the channel is not closed here.
                getLogger().log(Level.WARNING, "can't create session", ex);
            }
        }
        
    }

    private int port;
    private ServerSocketChannel channel;
    private SelectionKey key;
    private Logger logger;

    public SocketService(int port) {
        this.port = port;
    }

    abstract void createSession(SocketChannel channel) throws Exception;

    private Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(this.getClass().getName());
        }
        return logger;
    }

    void accept() throws IOException {
        ThreadPool.getInstance().execute(new Runner(channel.accept()));
    }

    void registerAtSelector(Selector selector) throws IOException {
        // Binds the wildcard address at the configured port.
        InetSocketAddress address = new InetSocketAddress(this.port);
        try {
            this.channel = ServerSocketChannel.open();
            this.channel.configureBlocking(false);
            this.channel.socket().bind(address);
            this.key = channel.register(selector, SelectionKey.OP_ACCEPT);
            this.key.attach(this);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "unable to start service " + address, ex);
            // A partly set up channel is closed before the error is passed on to the caller.
            this.close();
            throw ex;
        }
    }

    void cancelKey() {
        this.key.cancel();
    }

    @Override
    public void close() {
        if (channel != null) {
            try {
                channel.close();
                // channel is cleared only after a successful close, so a failed close can be tried
                // again.
                channel = null;
            } catch (IOException ex) {
                getLogger().log(Level.WARNING, "close exception", ex);
            }
        }
    }
}
