package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;

import kpn.soft.dev.kpntunnel.App;

/** Connects and authenticates, serves the SOCKS port, then the built-in VPN or the global proxy. */
class TunnelThread extends Thread {

    final SSHTunnelService service;

    TunnelThread(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Each flag is set right after its step succeeds.
        if (service.connectSsh()) {
            service.connected = true;
            if (service.authenticate() && service.startSocksForwarder()) {
                service.forwarderActive = true;
                service.startLocalForwarder();
                service.reconnectPending = true;
                // The VPN starts later from VpnPermission, once the user allows it.
                if (App.isBuiltInVpn()) {
                    service.startActivity(new Intent(service, VpnPermission.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (service.startGlobalProxy()) {
                    service.globalProxyActive = true;
                    // 4 means the global proxy is on, 3 that it failed while the SOCKS side is up,
                    // and 2 that connecting or login failed.
                    StateNotifier.notifyState(4);
                } else {
                    StateNotifier.notifyState(3);
                }
                // The connection stays up even when the global proxy fails.
                return;
            }
        }
        service.closeConnections();
        StateNotifier.notifyState(2);
    }
}
