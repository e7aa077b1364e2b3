package kpn.soft.dev.kpntunnel.activities;

import java.util.ArrayList;
import java.util.List;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.b.RootShell;

class CrashRecoveryTask implements Runnable {

    final MainActivity activity;

    CrashRecoveryTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RootShell rootShell = new RootShell();
        List<String> commands = new ArrayList<>();

        commands.add("/data/data/initux.soft.dev.powervpn/files/redsocks.sh stop");
        commands.add("/data/data/initux.soft.dev.powervpn/files/pdnsd.sh stop");
        rootShell.run(commands);
        commands.clear();
        commands.add("iptables -t nat -F OUTPUT");
        rootShell.runAsRoot(commands);
        App.showMessage(null, "Crash binary recovered");
    }
}
