package kpn.soft.dev.kpntunnel.cores;

/** The VPN interface's address, its gateway (tun2socks' end) and prefix. */
class Ipv4Config {

    String getAddress() {
        return "10.0.0.1";
    }

    String getGateway() {
        return "10.0.0.2";
    }

    int getPrefixLength() {
        return 24;
    }
}
