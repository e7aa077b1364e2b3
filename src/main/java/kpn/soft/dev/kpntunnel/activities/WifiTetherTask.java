package kpn.soft.dev.kpntunnel.activities;

import java.util.ArrayList;
import java.util.List;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.b.RootShell;

class WifiTetherTask implements Runnable {

    final MainActivity activity;

    WifiTetherTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        List<String> cmd = new ArrayList<>();
        RootShell rootShell = new RootShell();

        if (rootShell.requestRoot(false)) {
            cmd.add("iptables --flush");
            cmd.add("iptables -t filter -F FORWARD");
            cmd.add("iptables -t nat -F POSTROUTING");
            cmd.add("iptables -t filter -A FORWARD -j ACCEPT");
            cmd.add("iptables -t nat -A POSTROUTING -j MASQUERADE");
            cmd.add("iptables -t nat -A PREROUTING -p udp --dport 53 -j DNAT --to 8.8.8.8");
            cmd.add("ip rule add from 192.168.43.0/24 lookup 61");
            cmd.add("ip route add default dev tun0 scope link table 61");
            cmd.add("ip route add 192.168.43.0/24 dev wlan0 scope link table 61");
            cmd.add("ip route add broadcast 255.255.255.255 dev wlan0 scope link table 61");
            rootShell.runAsRoot(cmd);
            App.showMessage(null, "Vpn Wifi Tether Enabled, Reboot Device to Disabled");
        } else {
            App.showMessage(null, "Vpn Wifi Tether need Root Access");
        }
    }
}
