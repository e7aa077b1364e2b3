package kpn.soft.dev.kpntunnel.activities;

import static kpn.soft.dev.kpntunnel.cores.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.cores.SSHTunnelService;
import kpn.soft.dev.kpntunnel.cores.SocketService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops service intents in the order the app started or stopped them.
     */
    private String next(boolean started) {
        return (started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService())
                .getComponent().getClassName();
    }

    @Test
    public void startNeedsTheSshInputsThenStartsAndStopsTheTunnel() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.startButton.performClick();
        idle();
        // The first empty required input is reported, and no service starts.
        assertTrue(ShadowToast.showedToast("SSH host is empty"));
        assertNull(shadowOf(app).getNextStartedService());

        int[] inputs = {R.id.ssh_host, R.id.ssh_port, R.id.ssh_user, R.id.ssh_password};
        // Fills only the four required inputs: 22 for the port, a host name for the others.
        for (int id : inputs) ((EditText) activity.findViewById(id)).setText(id == R.id.ssh_port ? "22" : "ssh.example");
        activity.startButton.performClick();
        idle();
        assertEquals("ssh.example", App.getSshHost());
        // SocketService starts before SSHTunnelService.
        assertEquals(SocketService.class.getName(), next(true));
        assertEquals(SSHTunnelService.class.getName(), next(true));
        assertEquals("STOP", activity.startButton.getText());
        assertFalse(activity.findViewById(R.id.ssh_host).isEnabled());

        // Keeps SocketService running, so the reopened screen loads the saved inputs and shows
        // STOP.
        ServiceController<SocketService> socket = Robolectric.buildService(SocketService.class).create();
        MainActivity reopened = Robolectric.setupActivity(MainActivity.class);
        idle();
        assertEquals("ssh.example", ((EditText) reopened.findViewById(R.id.ssh_host)).getText().toString());
        assertEquals("STOP", reopened.startButton.getText());
        reopened.startButton.performClick();
        idle();
        // Stopping goes in reverse order.
        assertEquals(SSHTunnelService.class.getName(), next(false));
        assertEquals(SocketService.class.getName(), next(false));
        assertEquals("START", reopened.startButton.getText());
        assertTrue(reopened.findViewById(R.id.ssh_host).isEnabled());
        socket.destroy();
    }

    @Test
    public void menuOpensTheScreensSettingsReachAppAndTheBannerShows() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        LinearLayout ads = activity.findViewById(R.id.ad_container);
        // The test expects the banner container to be visible, with a first child that reads "Ad".
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText());

        shadowOf(activity).clickMenuItem(R.id.menu_payload_generator);
        assertEquals(PayloadGenerator.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditTextPreference) settings.findPreference("socks_port")).setText("1090");
        assertEquals(1090, App.getSocksPort());
    }

    @Test
    public void proxyOnlyModeCarriesSocksThroughThePayloadProxyWithoutSsh() throws Exception {
        Queue<String> heads = new ConcurrentLinkedQueue<>();
        ServerSocket echo = echoServer();
        ServerSocket proxy = remoteProxy(heads, echo.getLocalPort());
        int socksPort = freePort(), proxyPort = freePort();
        set("mode_enabled", true, "mode", "2", "socks_server", true, "socks_port", socksPort, "proxy_port", proxyPort,
                "remote_proxy_host", "127.0.0.1", "remote_proxy_port", proxy.getLocalPort(), "payload", "[real_raw]");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // No SSH inputs are filled, yet the test expects this start to succeed.
        activity.startButton.performClick();
        idle();
        assertEquals("STOP", activity.startButton.getText());
        ServiceController<SocketService> socket = run(SocketService.class);
        // Nothing besides SocketService was started.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(socksEchoes(socksPort, echo.getLocalPort()));
        assertEquals("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n", heads.poll());

        activity.startButton.performClick();
        socket.destroy();
        // Both local ports must close before the mode is turned off.
        await("ports closed", () -> !listening(socksPort) && !listening(proxyPort));
        set("mode_enabled", false);
        activity.startButton.performClick();
        idle();
        // With the mode off, the SSH inputs are required again.
        assertTrue(ShadowToast.showedToast("SSH host is empty"));
        assertEquals("START", activity.startButton.getText());
        echo.close();
        proxy.close();
    }
}
