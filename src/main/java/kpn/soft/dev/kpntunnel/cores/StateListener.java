package kpn.soft.dev.kpntunnel.cores;

public interface StateListener {

    /**
     * TunnelThread reports 2, 3 and 4 from its own thread.
     */
    void onStateChanged(int state);
}
