package kpn.soft.dev.kpntunnel.cores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.activities.MainActivity;

/** Loopback servers and the device's steps that the tests share. */
public class Harness {

    public interface Handler {
        void handle(Socket socket) throws Exception;
    }

    /**
     * Accepts any user whose password is "secret". Forwarding is allowed because the tunnel's
     * SOCKS and local forwards need it.
     */
    public static SshServer sshServer() throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        return sshd;
    }

    /**
     * Port 0 picks a free port. Each connection gets its own thread, and exceptions from the
     * handler are dropped. Closing the returned socket makes accept throw, which ends the loop.
     */
    public static ServerSocket serve(Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try {
                            handler.handle(socket);
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (IOException closed) {
            }
        }).start();
        return server;
    }

    public static ServerSocket echoServer() throws IOException {
        // Copies everything back until the client closes its side.
        return serve(s -> s.getInputStream().transferTo(s.getOutputStream()));
    }

    /** Stands in for the remote proxy: keeps the head it reads, answers 200 and relays to the target port. */
    public static ServerSocket remoteProxy(Queue<String> heads, int target) throws IOException {
        // Reads the head before answering 200. Only then does it relay both ways to the target.
        return serve(s -> {
            heads.add(LocalServer.readHead(s.getInputStream()));
            s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
            LocalServer.relay(s, new Socket("127.0.0.1", target));
        });
    }

    /**
     * The port is free once this socket closes, but nothing holds it until the app binds it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Saves settings: key, value, key, value... */
    public static void set(Object... pairs) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Needs an even count of arguments, or the last key throws. Booleans are stored as
        // booleans; everything else is stored as a String, ports included.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Boolean) editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
            else editor.putString((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        // commit writes before returning, so the app reads these values when it starts.
        editor.commit();
    }

    /** Settings for a tunnel to the SSH server on sshPort, with fresh local ports. */
    public static void tunnelSettings(int sshPort, String password) throws IOException {
        set("ssh_host", "127.0.0.1", "ssh_port", sshPort, "ssh_user", "user", "ssh_password", password,
                "proxy_port", freePort(), "socks_port", freePort());
    }

    /** Hands the next service that the app started to Robolectric, as the device would. */
    public static <T extends Service> ServiceController<T> run(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails if the next started service is of another type, so the order of calls must match
        // the order in which the app starts services.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 30 s. The looper is idled each round so that callbacks
        // posted by background threads can run.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** Sends a line through the socket, connecting it to target first unless null, and tells whether it came back. */
    public static boolean echoes(Socket socket, InetSocketAddress target) {
        // The socket is closed on every path. The 5 s timeouts turn a dead path into false instead
        // of a hang. readNBytes(5) waits for exactly the five bytes of "ping\n".
        try (Socket s = socket) {
            if (target != null) s.connect(target, 5000);
            s.setSoTimeout(5000);
            s.getOutputStream().write("ping\n".getBytes());
            return new String(s.getInputStream().readNBytes(5)).equals("ping\n");
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean socksEchoes(int socksPort, int echoPort) {
        // The connect goes through the SOCKS server to the echo port.
        return echoes(new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort))),
                new InetSocketAddress("127.0.0.1", echoPort));
    }

    /**
     * True only if a connect succeeds now.
     */
    public static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** What su has read. */
    public static String suLog() {
        try {
            // The path comes from SU_LOG. A missing file gives "".
            return new String(Files.readAllBytes(Paths.get(System.getenv("SU_LOG"))));
        } catch (IOException e) {
            return "";
        }
    }

    /** The main screen with the tunnel started from it: START, then its two services. */
    public static class Tunnel {
        /**
         * The field is set before the constructor body runs, so the activity exists before the
         * click.
         */
        public final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        public final ServiceController<SocketService> socket;
        public final ServiceController<SSHTunnelService> ssh;

        public Tunnel() {
            activity.findViewById(R.id.start_button).performClick();
            // The socket service must come first, since run checks the order in which the app
            // started them.
            socket = run(SocketService.class);
            ssh = run(SSHTunnelService.class);
        }

        /** The notification's text. */
        public String state() {
            Notification n = shadowOf(ssh.get()).getLastForegroundNotification();
            // Gives "" until a foreground notification exists.
            return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        public void stop() {
            // The same button stops the tunnel. The services were built here, so they are
            // destroyed here too.
            activity.findViewById(R.id.start_button).performClick();
            ssh.destroy();
            socket.destroy();
        }
    }
}
