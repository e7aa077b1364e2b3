package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/** 0: stops the VPN. */
class TunnelMessageHandler extends Handler {

    final SSHTunnelService service;

    TunnelMessageHandler(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            // Stops by sending an action to Tun2SocksService through startService, not through
            // stopService.
            service.startService(new Intent(service, Tun2SocksService.class).setAction("STOP_VPN_SERVICE"));
        }
    }
}
