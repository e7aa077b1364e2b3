package kpn.soft.dev.kpntunnel.cores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.trilead.ssh2.Connection;

/** The notification's Reconnect: drops the connection, so that connectionLost makes it again. */
class ReconnectReceiver extends BroadcastReceiver {

    final SSHTunnelService service;

    ReconnectReceiver(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Connection connection = service.sshConnection;
        if (connection != null) {
            // Read once into a local so the null check holds, and closed off the main thread that
            // onReceive runs on.
            new Thread(connection::close).start();
        }
    }
}
