/*
 * Builds and runs the VPN interface on its own thread. It takes the address and gateway from
 * Ipv4Config and sends everything to the tunnel except the SOCKS server, private ranges and
 * multicast. It adds DNS servers when custom DNS or DNS forwarding is on, then calls establish. It
 * hands the descriptor to Tun2Socks, which blocks until stopped. State 5 is reported just before
 * Tun2Socks starts.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.net.VpnService;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.b.AppUtils;
import kpn.soft.dev.kpntunnel.b.Log;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;

class VpnSetupThread extends Thread {
	final Tun2SocksService service;


	VpnSetupThread(Tun2SocksService _service) {
		super();
		service = _service;
	}

	@SuppressWarnings("static-access")
	@Override
	public void run() {
		try {
			Ipv4Config ip4cfg = new Ipv4Config();
			RouteList routes = new RouteList();
			String socksServerIP = VpnPermission.getServerIp();
			// With no server IP nothing is built, and the thread just ends.
			if (socksServerIP != null) {
				String IP = ip4cfg.getAddress();
				String gw = ip4cfg.getGateway();
				int pfx = ip4cfg.getPrefixLength();
				VpnService.Builder builder = service.new Builder();
				builder.setSession("POWER VPN");
				builder.setMtu(service.mtu);
				builder.addAddress(IP, pfx);
				// True marks a range for the tunnel and false marks it out. The default range goes
				// in, while the server's /32 and the 10/8, 192.168/16 and 172.16/12 ranges are
				// kept out, so the link to the server does not loop through the VPN.
				routes.add(new IpRange("0.0.0.0", 0), true);
				routes.add(new IpRange(socksServerIP, 32), false);
				routes.add(new IpRange("10.0.0.0", 8), false);
				routes.add(new IpRange("192.168.0.0", 16), false);
				routes.add(new IpRange("172.16.0.0", 12), false);
				if (AppUtils.lollipopOrNewer) {
					service.allowAddressFamilies(builder);
					// With custom DNS no allowed-app list is set, so the VPN applies to all apps.
					if (!App.isCustomDnsEnabled())
						service.addAllowedApplications(builder);
				}
				if (App.isCustomDnsEnabled()) {
					String primaryDns = App.getPrimaryDns();
					String secondaryDns = App.getSecondaryDns();
					builder.addDnsServer(primaryDns);
					builder.addDnsServer(secondaryDns);
					// DNS server addresses are marked true so queries to them use the tunnel even
					// if they fall in an excluded range.
					routes.add(new IpRange(primaryDns, 32), true);
					routes.add(new IpRange(secondaryDns, 32), true);
					Log.write("Custom DNS","Primary DNS : " + primaryDns + "\nSecondary DNS : "
							+ secondaryDns);
				} else if (App.isDnsForwardEnabled()) {
					String primaryDns = "8.8.8.8";
					String secondaryDns = "8.8.4.4";
					builder.addDnsServer(primaryDns);
					builder.addDnsServer(secondaryDns);
					routes.add(new IpRange(primaryDns, 32), true);
					routes.add(new IpRange(secondaryDns, 32), true);
				}
				// routes inside the multicast range are not added
				RouteEntry localEntry = new RouteEntry(new IpRange("224.0.0.0",3),true);
				for (RouteEntry entry : routes.getEntries()) {
					// A route that fails to add is logged, and the remaining routes are still
					// added.
					try {
						if (!localEntry.contains(entry))
							builder.addRoute(entry.getAddress(), entry.prefixLength);
					} catch (Exception e) {
						Log.write("VPN Service","Get ipv4 address error, " + e.getMessage());
					}
				}
				String udpgwAddr = App.getUdpgwPort();
				String netAddress = App.isDnsForwardEnabled()?IP+":8395":"0.0.0.0:0";
				String dnsgwAddr;
				if (udpgwAddr.equals(""))
					dnsgwAddr = netAddress;
				else {
					dnsgwAddr = "127.0.0.1:" + udpgwAddr;
					Log.write("UDPGW","Port : " + udpgwAddr);
				}								
				builder.setConfigureIntent(AppUtils.createLaunchIntent(service));
				// establish returns null when VPN permission is missing or has been revoked, which
				// leads to the failure branch below.
				service.tunDescriptor = builder.establish();
				final String socksAddr = "127.0.0.1:"+ App.getSocksPort();
				if (service.tunDescriptor != null) {
					Log.write("Vpn Service","Tun2Socks started");
					StateNotifier.notifyState(5);
					// Blocks until Tun2Socks stops, so the "stoped" log marks the end of the
					// session; the netmask is fixed at /24.
					Tun2Socks.Start(service.tunDescriptor, service.mtu, gw,"255.255.255.0", socksAddr, dnsgwAddr, netAddress, true);
					Log.write("Vpn Service","Tun2Socks stoped");
				} else
					Log.write("Vpn Service","Building vpn interface failed. reboot this device required");				
			}
		} catch (Exception e) {
			Log.write("Vpn Service",e.getMessage());		
		}
		interrupt();
	}
}
