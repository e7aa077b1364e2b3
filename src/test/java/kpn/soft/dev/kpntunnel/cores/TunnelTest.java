package kpn.soft.dev.kpntunnel.cores;

import static kpn.soft.dev.kpntunnel.cores.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

    private static SshServer sshd;
    private static ServerSocket echo;
    /**
     * The proxy threads add heads while the test reads them, so the queue must be concurrent.
     */
    private final Queue<String> heads = new ConcurrentLinkedQueue<>();

    @BeforeClass
    public static void startServers() throws Exception {
        sshd = sshServer();
        echo = echoServer();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        sshd.stop();
        echo.close();
    }

    @Test
    public void tunnelGoesThroughThePayloadProxyReconnectsAndStops() throws Exception {
        // The proxy relays to the SSH server, so the SSH session itself goes through the payload
        // proxy.
        ServerSocket proxy = remoteProxy(heads, sshd.getPort());
        int forwardPort = freePort();
        tunnelSettings(sshd.getPort(), "secret");
        set("remote_proxy_host", "127.0.0.1", "remote_proxy_port", proxy.getLocalPort(),
                "payload", "[raw][crlf]User-Agent: [ua][crlf*2]",
                "local_port_forward", forwardPort + ":127.0.0.1:" + echo.getLocalPort());
        Tunnel tunnel = new Tunnel();
        await("connected", () -> tunnel.state().startsWith("Connected"));
        // [raw] becomes the CONNECT line with HTTP/1.0 and [ua] becomes the fixed user agent.
        // [crlf] gives one CRLF and [crlf*2] gives two.
        assertEquals("CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.0\r\nUser-Agent: Mozilla/5.0 (Linux; Android)\r\n\r\n",
                heads.peek());
        int socksPort = App.getSocksPort();
        assertTrue(socksEchoes(socksPort, echo.getLocalPort()));
        // The local forward listens on forwardPort and leads to the echo server.
        assertTrue(echoes(new Socket(), new InetSocketAddress("127.0.0.1", forwardPort)));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("RECONNECT_SSHTUNNEL"));
        // A second head shows that the reconnect went through the proxy again.
        await("reconnected", () -> heads.size() == 2 && tunnel.state().startsWith("Connected"));
        // The SOCKS port stays the same after the reconnect. It is awaited because forwarding may
        // come up after the status changes.
        await("SOCKS after the reconnect", () -> socksEchoes(socksPort, echo.getLocalPort()));

        tunnel.stop();
        await("ports closed", () -> !listening(socksPort) && !listening(App.getProxyPort()));
        proxy.close();
    }

    /**
     * Sets the payload and sends a CONNECT for the echo port to the local proxy. Returns the head
     * that the remote proxy saw. poll removes it, so each call gets its own head.
     */
    private String through(String payload) throws Exception {
        App.setPayload(payload);
        Socket client = new Socket("127.0.0.1", App.getProxyPort());
        client.getOutputStream().write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes());
        assertTrue(LocalServer.readHead(client.getInputStream()).startsWith("HTTP/1.1 200"));
        assertTrue(echoes(client, null));
        return heads.poll();
    }

    @Test
    public void payloadTokensAreFilledForEachConnection() throws Exception {
        ServerSocket proxy = remoteProxy(heads, echo.getLocalPort());
        set("proxy_port", freePort(), "remote_proxy_host", "127.0.0.1", "remote_proxy_port", proxy.getLocalPort());
        // Runs the socket service alone, without SSH.
        ServiceController<SocketService> service = Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
        String raw = "CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1";
        // [method], [host_port] and [protocol] rebuild the request line, and [split] leaves no
        // text in the head.
        assertEquals(raw + "\r\nUser-Agent: Mozilla/5.0 (Linux; Android)\r\nX: " + raw + "\r\n\r\n",
                through("[method] [host_port] [protocol][crlf]User-Agent: [ua][split][crlf]X: [raw][crlf*2]"));
        // [real_raw] gives the client's head as sent, blank line included.
        assertEquals(raw + "\r\n\r\n", through("[real_raw]"));

        String first = through("A[crlf*2][repeat]B[crlf*2]");
        // [repeat] alternates between its two parts on successive connections. Either part may
        // come first; the third call matches the first.
        assertEquals(first.equals("A\r\n\r\n") ? "B\r\n\r\n" : "A\r\n\r\n", through("A[crlf*2][repeat]B[crlf*2]"));
        assertEquals(first, through("A[crlf*2][repeat]B[crlf*2]"));

        Set<String> picked = new HashSet<>();
        // [random] picks one part per connection, and 20 tries are expected to see both parts.
        for (int i = 0; i < 20; i++) picked.add(through("A[crlf*2][random]B[crlf*2]"));
        assertEquals(Set.of("A\r\n\r\n", "B\r\n\r\n"), picked);
        service.destroy();
        proxy.close();
    }

    @Test
    public void wrongPasswordOrChangedHostKeyLosesTheConnection() throws Exception {
        tunnelSettings(sshd.getPort(), "wrong");
        Tunnel tunnel = new Tunnel();
        // A failed login ends as "Connection Lost", and the SOCKS port is never opened.
        await("connection lost", () -> "Connection Lost".equals(tunnel.state()));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("No authenticate method")));
        assertFalse(listening(App.getSocksPort()));
        tunnel.stop();

        SshServer other = sshServer();
        Path hosts = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("known_hosts");
        // Needs known_hosts to hold sshd's key from the run above. Moving that entry to the other
        // server's port makes its own key a mismatch.
        Files.writeString(hosts, Files.readString(hosts).replace(":" + sshd.getPort(), ":" + other.getPort()));
        tunnelSettings(other.getPort(), "secret");
        Tunnel changed = new Tunnel();
        await("key refused", () -> "Connection Lost".equals(changed.state()));
        changed.stop();
        other.stop();
    }

    @Test
    public void globalProxyStartsWithRootAndStopUndoesIt() throws Exception {
        // Empties the su log so that only this test's commands are checked.
        Files.write(Paths.get(System.getenv("SU_LOG")), new byte[0]);
        tunnelSettings(sshd.getPort(), "secret");
        Tunnel tunnel = new Tunnel();
        await("global proxy", () -> "Connected (Global Proxy)".equals(tunnel.state()));
        // redsocks starts with the SOCKS port, and loopback traffic is excluded from the redirect.
        assertTrue(suLog().contains("/files/redsocks.sh start " + App.getSocksPort()
                + "\niptables -t nat -A OUTPUT -d 127.0.0.1 -j RETURN\n"));
        assertTrue(suLog().contains("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394"));
        tunnel.stop();
        // nat OUTPUT is flushed before redsocks stops.
        await("flush and stop", () -> suLog().contains("iptables -t nat -F OUTPUT\n/data/data/initux.soft.dev.powervpn/files/redsocks.sh stop"));
    }

    @Test
    public void builtInVpnRunsTun2SocksUntilStop() throws Exception {
        tunnelSettings(sshd.getPort(), "secret");
        set("built_in_vpn", true);
        // A null prepare result means the VPN permission is already granted.
        ShadowVpnService.setPrepareResult(null);
        Tunnel tunnel = new Tunnel();
        Intent[] permission = new Intent[1];
        // The one-element array lets the lambda keep the intent.
        await("VPN permission", () -> (permission[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Robolectric.buildActivity(VpnPermission.class, permission[0]).create();
        ServiceController<Tun2SocksService> vpn = run(Tun2SocksService.class);
        // The Tun2Socks stub records the SOCKS address and the gateway while it runs.
        await("VPN", () -> "Connected (VPN Service)".equals(tunnel.state())
                && ("127.0.0.1:" + App.getSocksPort() + " 10.0.0.2").equals(Tun2Socks.started));

        tunnel.stop();
        idle();
        // Stopping sends Tun2SocksService another start command. Delivered here with start id 2,
        // it stops tun2socks and the service stops itself.
        vpn.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertNull(Tun2Socks.started);
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // A non-null prepare result means no permission, so the permission screen starts no
        // service.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        Robolectric.buildActivity(VpnPermission.class).create();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
