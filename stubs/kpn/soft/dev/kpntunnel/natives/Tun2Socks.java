package kpn.soft.dev.kpntunnel.natives;

import android.os.ParcelFileDescriptor;

/**
 * Stand-in for the native tun2socks library, which is not built here: Start records what it was
 * started with and blocks until Stop.
 */
public class Tun2Socks {

    public static volatile String started;

    public static synchronized void Start(ParcelFileDescriptor fd, int mtu, String gateway, String mask,
                                          String socks, String udpgw, String dns, boolean transparentDns) {
        started = socks + " " + gateway;
        while (started != null) {
            try {
                Tun2Socks.class.wait();
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public static void Stop() {
        started = null;
        synchronized (Tun2Socks.class) {
            Tun2Socks.class.notifyAll();
        }
    }
}
