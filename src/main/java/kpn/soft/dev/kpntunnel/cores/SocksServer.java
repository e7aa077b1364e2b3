package kpn.soft.dev.kpntunnel.cores;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import kpn.soft.dev.kpntunnel.App;

/** A SOCKS5 server (no auth, CONNECT) on the SOCKS port that carries each connection through ProxyServer. */
class SocksServer extends LocalServer {

    void start() {
        listen(App.getSocksPort());
    }

    @Override
    void serve(Socket client) throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        // Reads the version byte, then skips the client's method list. The reply always picks
        // method 0, no authentication.
        in.readByte();
        in.readFully(new byte[in.readUnsignedByte()]);
        out.write(new byte[]{5, 0});
        byte[] request = new byte[4];
        in.readFully(request);
        // request holds the version, command, reserved byte and address type. Only command 1,
        // CONNECT, is served.
        if (request[1] != 1) {
            throw new Exception("SOCKS command " + request[1] + " is not supported");
        }
        String host;
        if (request[3] == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            host = new String(name);
        } else {
            // Type 4 reads 16 bytes. Any type other than 3 or 4 is read as a 4-byte IPv4 address.
            byte[] address = new byte[request[3] == 4 ? 16 : 4];
            in.readFully(address);
            host = InetAddress.getByAddress(address).getHostAddress();
        }
        int port = in.readUnsignedShort();
        // Goes through the local ProxyServer, so its payload and remote proxy apply.
        Socket proxy = new Socket("127.0.0.1", App.getProxyPort());
        try {
            proxy.getOutputStream().write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\n\r\n").getBytes());
            readHead(proxy.getInputStream());
            // Success, with a zero IPv4 bind address and port.
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        } catch (Exception e) {
            close(proxy);
            throw e;
        }
        relay(client, proxy);
    }
}
