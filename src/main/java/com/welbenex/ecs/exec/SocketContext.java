package com.welbenex.ecs.exec;

import com.welbenex.term.ScreenHandler;
import com.welbenex.term.SocketHandler;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * The context of a program that the socket server runs for one client: the program's ACCEPT and
 * DISPLAY on the console and the system device go to that client's socket, line by line. The
 * programs it calls share the client.
 */
public class SocketContext extends Context {
    private Thread server;
    private ServerSocket serverSocket;
    private Socket socket;
    private IO screen;

    public SocketContext(Thread server, ServerSocket serverSocket, Socket socket) {
        super();
        this.server = server;
        this.serverSocket = serverSocket;
        this.socket = socket;
        // Console and system I/O share this one screen, whose handler reads and writes the client
        // socket.
        screen = new XOpenScreen() {
            @Override
            protected ScreenHandler initializeTerm(boolean hasGUI) {
                SocketHandler handler = new SocketHandler();
                // Uses the constructor's socket parameter, which is the same object as the socket
                // field.
                handler.setObject(socket);
                return handler;
            }
        };
    }

    /** The context of a program that one of the client's programs calls. */
    public SocketContext(Context base) {
        super(base);
        // When the base is not a SocketContext, the fields stay null, and console and system fall
        // back to super.
        if (base instanceof SocketContext) {
            SocketContext b = (SocketContext) base;
            server = b.server;
            serverSocket = b.serverSocket;
            socket = b.socket;
            // The screen object itself is passed on, so called programs talk to the same client
            // through the same screen.
            screen = b.screen;
        }
    }

    @Override
    public Context create(Context context) {
        return new SocketContext(context);
    }

    @Override
    public IO console() {
        return screen != null ? screen : super.console();
    }

    @Override
    public IO system() {
        return screen != null ? screen : super.system();
    }

    /** The server thread, its listening socket and the client's socket by name. */
    @Override
    public Object getObject(String name) {
        // Names match case-insensitively; any other name goes to super.
        if ("SERVER".equalsIgnoreCase(name))
            return server;
        if ("SERVERSOCKET".equalsIgnoreCase(name))
            return serverSocket;
        if ("SOCKET".equalsIgnoreCase(name))
            return socket;
        return super.getObject(name);
    }
}
