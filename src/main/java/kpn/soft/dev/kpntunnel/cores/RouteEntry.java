package kpn.soft.dev.kpntunnel.cores;

/** A block that the VPN includes or leaves out. */
class RouteEntry {

    final IpRange range;
    final boolean include;
    final int prefixLength;

    RouteEntry(IpRange range, boolean include) {
        this.range = range;
        this.include = include;
        // Always equal to range.prefix.
        this.prefixLength = range.prefix;
    }

    boolean contains(RouteEntry other) {
        return range.contains(other.range);
    }

    String getAddress() {
        return range.toString();
    }
}
