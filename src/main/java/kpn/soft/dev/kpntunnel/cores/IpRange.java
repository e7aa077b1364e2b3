package kpn.soft.dev.kpntunnel.cores;

/** An IPv4 CIDR block. */
class IpRange {

    final long start;
    final int prefix;

    IpRange(String address, int prefix) {
        this(parse(address), prefix);
    }

    IpRange(long address, int prefix) {
        this.prefix = prefix;
        this.start = address & (0xffffffffL << (32 - prefix)) & 0xffffffffL;
    }

    private static long parse(String address) {
        long value = 0;
        for (String part : address.trim().split("\\.")) {
            value = value << 8 | Integer.parseInt(part);
        }
        return value;
    }

    boolean contains(IpRange other) {
        // The other block lies inside when it is no wider and masking its start to this prefix
        // gives this start.
        return prefix <= other.prefix && new IpRange(other.start, prefix).start == start;
    }

    /** The lower (0) or upper (1) half of this block. */
    IpRange half(int which) {
        return new IpRange(start | (long) which << (31 - prefix), prefix + 1);
    }

    @Override
    public String toString() {
        return (start >> 24) + "." + (start >> 16 & 255) + "." + (start >> 8 & 255) + "." + (start & 255);
    }
}
