package kpn.soft.dev.kpntunnel.activities;

import static kpn.soft.dev.kpntunnel.cores.Harness.await;
import static kpn.soft.dev.kpntunnel.cores.Harness.suLog;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import kpn.soft.dev.kpntunnel.R;

@RunWith(RobolectricTestRunner.class)
public class RootJobsTest {

    @Test
    public void startInstallsTheBinariesAndScriptsWithMode700() throws Exception {
        // The parent folder is made so that the install can write there. Removing pdnsd makes at
        // least that file a fresh copy rather than one left by an earlier test.
        File files = new File("/data/data/initux.soft.dev.powervpn/files");
        files.getParentFile().mkdirs();
        new File(files, "pdnsd").delete();
        Robolectric.setupActivity(MainActivity.class);
        // Every file must exist with mode 700. A missing file throws, and that counts as not done
        // yet.
        await("installed", () -> {
            for (String name : new String[]{"redsocks", "pdnsd", "redsocks.sh", "pdnsd.sh"}) {
                try {
                    if (!Files.getPosixFilePermissions(new File(files, name).toPath())
                            .equals(PosixFilePermissions.fromString("rwx------"))) return false;
                } catch (Exception e) {
                    return false;
                }
            }
            return ShadowToast.showedToast("All binary prepared");
        });
    }

    @Test
    public void wifiTetherAndCrashRecoveryRunAsRoot() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_wifi_tether);
        await("wifi tether", () -> ShadowToast.showedToast("Vpn Wifi Tether Enabled, Reboot Device to Disabled"));
        // The su log holds every command written to su, so these are substring checks.
        assertTrue(suLog().contains("iptables -t nat -A POSTROUTING -j MASQUERADE\n"));
        assertTrue(suLog().contains("ip route add default dev tun0 scope link table 61\n"));
        shadowOf(activity).clickMenuItem(R.id.menu_crash_recovery);
        await("crash recovery", () -> ShadowToast.showedToast("Crash binary recovered"));
        // Crash recovery has to finish by flushing nat OUTPUT and leaving su.
        assertTrue(suLog().endsWith("iptables -t nat -F OUTPUT\nexit\n"));
    }
}
