package kpn.soft.dev.kpntunnel.cores;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RouteListTest {

    private static List<String> routes(RouteList list) {
        List<String> routes = new ArrayList<>();
        // Each entry is listed as address/prefix.
        for (RouteEntry entry : list.getEntries()) routes.add(entry.getAddress() + "/" + entry.prefixLength);
        return routes;
    }

    private static boolean routed(RouteList list, String address) {
        for (RouteEntry entry : list.getEntries()) {
            // A /32 probe: the address counts as routed if any entry contains it.
            if (entry.contains(new RouteEntry(new IpRange(address, 32), true))) return true;
        }
        return false;
    }

    @Test
    public void excludedRangesSplitTheIncludedOnesAndLaterAddsWin() {
        RouteList list = new RouteList();
        list.add(new IpRange("0.0.0.0", 0), true);
        list.add(new IpRange("64.0.0.0", 2), false);
        assertEquals(List.of("0.0.0.0/2", "128.0.0.0/1"), routes(list));
        list.add(new IpRange("96.1.2.3", 3), true);
        assertEquals(List.of("0.0.0.0/2", "96.0.0.0/3", "128.0.0.0/1"), routes(list));
    }

    @Test
    public void theVpnRoutesLeaveOutTheServerAndThePrivateRanges() {
        RouteList list = new RouteList();
        list.add(new IpRange("0.0.0.0", 0), true);
        list.add(new IpRange("203.0.113.7", 32), false);
        list.add(new IpRange("10.0.0.0", 8), false);
        list.add(new IpRange("192.168.0.0", 16), false);
        list.add(new IpRange("172.16.0.0", 12), false);
        list.add(new IpRange("192.168.1.1", 32), true);
        for (String address : new String[]{"203.0.113.7", "10.1.2.3", "192.168.5.5", "172.31.0.1"}) {
            assertEquals(address, false, routed(list, address));
        }
        for (String address : new String[]{"203.0.113.6", "203.0.113.8", "8.8.8.8", "172.32.0.1", "192.168.1.1"}) {
            assertEquals(address, true, routed(list, address));
        }
    }
}
