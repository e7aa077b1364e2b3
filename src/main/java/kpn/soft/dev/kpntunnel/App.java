package kpn.soft.dev.kpntunnel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

/** The application: its context, and every setting, kept in the default SharedPreferences. */
public class App extends Application {

    /**
     * Set in onCreate. Every static accessor below reads through it, so none of them works before
     * the Application is created.
     */
    private static App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // Stores the defaults from R.xml.settings for keys never set. With false, values already
        // stored are left alone.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    }

    public static Context getContext() {
        return app;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    public static String getString(String key) {
        // A missing key reads as the empty string, never null.
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Numbers are kept as text. Spaces around the value are allowed, so " 8080 " gives 8080. An
     * empty or non-numeric value throws NumberFormatException.
     */
    private static int getInt(String key) {
        return Integer.parseInt(getString(key).trim());
    }

    private static boolean is(String key) {
        return prefs().getBoolean(key, false);
    }

    /**
     * Posts to the main looper, so callers on any thread can show the toast.
     */
    public static void showMessage(View view, final String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, message, Toast.LENGTH_SHORT).show());
    }

    public static String getSshHost() { return getString("ssh_host"); }
    public static int getSshPort() { return getInt("ssh_port"); }
    public static String getSshUsername() { return getString("ssh_user"); }
    public static String getSshPassword() { return getString("ssh_password"); }
    /**
     * Trimmed, so a value of only spaces counts as empty. ProxyServer and VpnPermission take an
     * empty value as no remote proxy.
     */
    public static String getRemoteProxyHost() { return getString("remote_proxy_host").trim(); }
    public static int getRemoteProxyPort() { return getInt("remote_proxy_port"); }
    public static String getPayload() { return getString("payload"); }
    public static void setPayload(String payload) { putString("payload", payload); }
    public static boolean isBuiltInVpn() { return is("built_in_vpn"); }
    public static void setBuiltInVpn(boolean on) { prefs().edit().putBoolean("built_in_vpn", on).apply(); }

    public static int getProxyPort() { return getInt("proxy_port"); }
    public static int getSocksPort() { return getInt("socks_port"); }
    public static int getConnectionTimeout() { return getInt("connection_timeout"); }
    public static String getLocalPortForward() { return getString("local_port_forward").trim(); }
    public static String getUdpgwPort() { return getString("udpgw_port").trim(); }
    public static String getPrimaryDns() { return getString("primary_dns"); }
    public static String getSecondaryDns() { return getString("secondary_dns"); }
    public static String getMode() { return getString("mode"); }
    public static boolean isModeEnabled() { return is("mode_enabled"); }
    public static boolean isSocksServerEnabled() { return is("socks_server"); }
    public static boolean isCompressionEnabled() { return is("compression"); }
    public static boolean isHideLogDetails() { return is("hide_log_details"); }
    public static boolean isNotificationSoundEnabled() { return is("notification_sound"); }
    public static boolean isWakeLockEnabled() { return is("wake_lock"); }
    public static boolean isDnsForwardEnabled() { return is("dns_forward"); }
    public static boolean isCustomDnsEnabled() { return is("custom_dns"); }
}
