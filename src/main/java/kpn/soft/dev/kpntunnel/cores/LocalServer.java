package kpn.soft.dev.kpntunnel.cores;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kpn.soft.dev.kpntunnel.b.Log;

/** A server on 127.0.0.1 that serves each client on a thread of its own; ProxyServer and SocksServer. */
abstract class LocalServer implements Runnable {

    private ServerSocket serverSocket;

    final void listen(int port) {
        try {
            // Bound to loopback only, so only connections from this device are accepted.
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            new Thread(this).start();
        } catch (IOException e) {
            // A port in use is only logged. run never starts, and close then finds no socket.
            Log.write(getClass().getSimpleName(), e.getMessage());
        }
    }

    abstract void serve(Socket client) throws Exception;

    @Override
    public void run() {
        try {
            while (true) {
                // Blocks until a client arrives or close() shuts the socket, which throws and ends
                // the loop.
                final Socket client = serverSocket.accept();
                new Thread(() -> {
                    try {
                        serve(client);
                    } catch (Exception e) {
                        // After a successful serve the client belongs to relay, which closes it.
                        // On failure it is closed here.
                        Log.write(getClass().getSimpleName(), e.getMessage());
                        close(client);
                    }
                }).start();
            }
        } catch (IOException closed) {
        }
    }

    void close() {
        close(serverSocket);
    }

    /** Reads an HTTP head, up to and with its blank line. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // last4 holds the last four bytes read, and 0x0d0a0d0a is CR LF CR LF. Reading one byte at
        // a time consumes nothing past the head.
        for (int last4 = 0; last4 != 0x0d0a0d0a; ) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("Connection closed before the end of the head");
            }
            head.write(b);
            last4 = last4 << 8 | b;
        }
        return head.toString();
    }

    /** Carries data both ways until either side ends, then closes both. */
    static void relay(final Socket a, final Socket b) {
        // One direction runs on a new thread and the other on the caller's. Whichever ends first
        // closes both sockets, which ends the other.
        new Thread(() -> pipe(a, b)).start();
        pipe(b, a);
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
