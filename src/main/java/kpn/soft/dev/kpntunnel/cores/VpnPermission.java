package kpn.soft.dev.kpntunnel.cores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import java.net.InetAddress;

import kpn.soft.dev.kpntunnel.App;

/** Asks the user's VPN permission, then starts the VPN. */
public class VpnPermission extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent ask = VpnService.prepare(this);
        if (ask == null) {
            // prepare returns null when the VPN is already allowed, and that is handled as if the
            // user agreed.
            onActivityResult(0, RESULT_OK, null);
        } else {
            startActivityForResult(ask, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, Tun2SocksService.class).setAction("START_VPN_SERVICE"));
        }
        // Finishes on either answer. A refusal starts nothing.
        finish();
    }

    public static boolean isGranted(Context context) {
        return VpnService.prepare(context) == null;
    }

    /** The address of the server that carries the tunnel: the remote proxy, else the SSH host. */
    public static String getServerIp() {
        // A remote proxy host that is empty or only spaces means the SSH host is used.
        String host = App.getRemoteProxyHost().isEmpty() ? App.getSshHost() : App.getRemoteProxyHost();
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            // Returns null when the name can't be resolved.
            return null;
        }
    }
}
