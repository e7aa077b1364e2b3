package kpn.soft.dev.kpntunnel.cores;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import kpn.soft.dev.kpntunnel.App;

/**
 * The local HTTP proxy that SSH connects through: for each CONNECT it opens the way to the remote
 * proxy (or straight to the target when none is set), sends the payload first, then relays.
 */
class ProxyServer extends LocalServer {

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    private static final Random random = new Random();
    /**
     * Shared by all connections, so [repeat] alternatives rotate across them.
     */
    private static final AtomicInteger repeatCount = new AtomicInteger();
    final SocketService service;

    ProxyServer(SocketService service) {
        this.service = service;
    }

    void start() {
        listen(App.getProxyPort());
    }

    @Override
    void serve(Socket client) throws Exception {
        // CONNECT host:port HTTP/1.x
        String[] request = readHead(client.getInputStream()).split("\r\n")[0].split(" ");
        // request[0..2] are the method, host:port and protocol. A shorter first line throws, and
        // the client is closed.
        String hostPort = request[1];
        // The port is taken after the last colon.
        int colon = hostPort.lastIndexOf(':');
        String proxyHost = App.getRemoteProxyHost();
        // With no remote proxy host, this connects straight to the requested target.
        Socket remote = proxyHost.isEmpty()
                ? new Socket(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)))
                : new Socket(proxyHost, App.getRemoteProxyPort());
        try {
            String payload = App.getPayload();
            if (!payload.isEmpty()) {
                // Each [split] part is flushed separately, and no-delay sends each one at once.
                remote.setTcpNoDelay(true);
                OutputStream out = remote.getOutputStream();
                for (String part : fill(payload, request[0], hostPort, request[2]).split("\\[split\\]")) {
                    out.write(part.getBytes());
                    out.flush();
                }
                // The remote's reply head is read and dropped. The client always gets its own 200
                // below. Without a payload nothing is sent or read here.
                readHead(remote.getInputStream());
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
        } catch (Exception e) {
            // Only the remote is closed here. LocalServer.run closes the client on the rethrow.
            close(remote);
            throw e;
        }
        relay(client, remote);
    }

    /** Fills the payload's tokens for one connection. */
    static String fill(String payload, String method, String hostPort, String protocol) {
        // [random] takes precedence: only one of [random] and [repeat] is applied.
        if (payload.contains("[random]")) {
            String[] alternatives = payload.split("\\[random\\]");
            payload = alternatives[random.nextInt(alternatives.length)];
        } else if (payload.contains("[repeat]")) {
            String[] alternatives = payload.split("\\[repeat\\]");
            // With two alternatives, connections take 0, 1, 0, 1 and so on.
            payload = alternatives[repeatCount.getAndIncrement() % alternatives.length];
        }
        // [real_raw] and [raw] expand to tokens that the later replaces fill, so they must come
        // first. "[real_raw]" gives "CONNECT h:443 HTTP/1.1\r\n\r\n".
        return payload.replace("[real_raw]", "[raw][crlf*2]")
                .replace("[raw]", "[method] [host_port] [protocol]")
                .replace("[method]", method)
                .replace("[host_port]", hostPort)
                .replace("[protocol]", protocol)
                .replace("[crlf*2]", "\r\n\r\n")
                .replace("[crlf]", "\r\n")
                .replace("[ua]", USER_AGENT);
    }
}
