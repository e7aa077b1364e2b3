package kpn.soft.dev.kpntunnel.cores;

import java.util.ArrayList;
import java.util.List;

/** Blocks included or left out, in order: a later add overrides an earlier one where they overlap. */
class RouteList {

    private final List<RouteEntry> entries = new ArrayList<>();

    void add(IpRange range, boolean include) {
        entries.add(new RouteEntry(range, include));
    }

    /** The CIDR routes that cover exactly what is included. */
    List<RouteEntry> getEntries() {
        List<RouteEntry> routes = new ArrayList<>();
        collect(new IpRange(0, 0), routes);
        return routes;
    }

    private void collect(IpRange block, List<RouteEntry> routes) {
        // The last entry that holds the whole block decides it. With no such entry, the block is
        // left out.
        boolean include = false;
        int last = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).range.contains(block)) {
                include = entries.get(i).include;
                last = i;
            }
        }
        // a later entry inside the block that says otherwise splits it
        for (int i = last + 1; i < entries.size(); i++) {
            if (block.contains(entries.get(i).range) && entries.get(i).include != include) {
                collect(block.half(0), routes);
                collect(block.half(1), routes);
                return;
            }
        }
        if (include) routes.add(new RouteEntry(block, true));
    }
}
