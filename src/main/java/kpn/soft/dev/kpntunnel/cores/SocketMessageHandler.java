package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/** 0: SocketService ended, so the SSH tunnel that goes through it stops too. */
class SocketMessageHandler extends Handler {

    final SocketService service;

    SocketMessageHandler(SocketService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            // Only message 0 acts. Any other message is ignored.
            service.stopService(new Intent(service, SSHTunnelService.class));
        }
    }
}
