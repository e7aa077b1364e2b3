package kpn.soft.dev.kpntunnel.cores;

import com.trilead.ssh2.Connection;

import java.net.InetSocketAddress;

import kpn.soft.dev.kpntunnel.b.Log;

/** Forwards 127.0.0.1:lport through the SSH connection to host:rport, from a "lport:host:rport" setting. */
class LocalPortForwarder {

    private final Connection connection;
    private final String[] spec;
    private com.trilead.ssh2.LocalPortForwarder forwarder;

    LocalPortForwarder(Connection connection, String spec) {
        this.connection = connection;
        // "8080:host:80" gives {"8080", "host", "80"}, and start reads exactly these three parts.
        this.spec = spec.split(":");
    }

    void start() {
        try {
            forwarder = connection.createLocalPortForwarder(
                    new InetSocketAddress("127.0.0.1", Integer.parseInt(spec[0])), spec[1], Integer.parseInt(spec[2]));
            Log.write("Local Port Forward", "Listening to 127.0.0.1:" + spec[0]);
        } catch (Exception e) {
            // Any failure, a bad setting included, is only logged. forwarder stays null, so close
            // does nothing.
            Log.write("Local Port Forward", e.getMessage());
        }
    }

    void close() {
        if (forwarder != null) forwarder.close();
    }
}
