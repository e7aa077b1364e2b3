/*
 * Runs the VPN interface, driven by the START_VPN_SERVICE and STOP_VPN_SERVICE intent actions. A
 * start first tears down any earlier session, then, if VPN permission is granted, starts the DNS
 * forwarder through root when enabled. Only then does it run VpnSetupThread, which builds the
 * interface, stores it in tunDescriptor and runs Tun2Socks. A stop clears the instance, stops
 * Tun2Socks and the DNS forwarder, closes the descriptor and ends the service.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.b.Log;
import kpn.soft.dev.kpntunnel.b.RootShell;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;

public class Tun2SocksService extends VpnService {

	/**
	 * Used by VpnSetupThread for both the interface and the Tun2Socks call, so the two stay equal.
	 */
	final int mtu = 7300;
	/**
	 * Written by VpnSetupThread, closed here.
	 */
	ParcelFileDescriptor tunDescriptor = null;
	private final String sessionName = "Vpn Service";
	private static WeakReference instance = null;
	private Thread setupThread = null;
	/**
	 * Lets a stop log "stopped" only after a successful start.
	 */
	private boolean pdnsdStarted = false;

	@TargetApi(21)
	void allowAddressFamilies(Builder _builder) {
		// Allows both IPv4 and IPv6 on the interface; the calls need API 21.
		_builder.allowFamily(OsConstants.AF_INET);
		_builder.allowFamily(OsConstants.AF_INET6);
	}

	static public boolean isRunning() {
		boolean result = false;
		if (instance != null) {
			if (instance.get() == null)
				instance = null;
			else
				result = true;
		}
		return result;
	}

	private boolean managePdnsd(boolean _start) {
		boolean result = true;
		if (App.isDnsForwardEnabled()) {
			RootShell rs = new RootShell();
			List<String> cmds = new ArrayList<String>();
			if (_start) {
				cmds.add("/data/data/initux.soft.dev.powervpn/files/pdnsd.sh start 0.0.0.0 "
						+ (App.isCustomDnsEnabled() ? App.getPrimaryDns() : "8.8.8.8")
						+ " "
						+ (App.isCustomDnsEnabled() ? App.getSecondaryDns() : "8.8.4.4"));
				rs.runCommands(cmds);
				if (rs.succeeded()) {
					result = true;
					Log.write("Pdnsd","Pdnsd started");
				} else {
					result = false;
					rs.abort();
					Log.write("Pdnsd","Failed to starting pdnsd");
				}
			} else {
				rs.runCommand("/data/data/initux.soft.dev.powervpn/files/pdnsd.sh stop");
				if (pdnsdStarted) {
					pdnsdStarted = false;
					Log.write("Pdnsd","Pdnsd stoped");
				}
			}
		}
		return result;
	}

	private void setInstance() {
		instance = new WeakReference<Tun2SocksService>(this);
	}

	@TargetApi(21)
	void addAllowedApplications(Builder _builder) {
		List<ApplicationInfo> apps = getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo app : apps) {
			String pkg = app.packageName;
			if (!pkg.equals(getPackageName()))
				try {
					_builder.addAllowedApplication(pkg);
				} catch (Exception e) {
				}
		}
	}

	/**
	 * A null or already closed descriptor fails silently here; with _cleanup false, the field
	 * keeps its reference.
	 */
	private void closeTunDescriptor(boolean _cleanup) {
		try {
			tunDescriptor.close();
		} catch (Exception e) {
		}
		if (_cleanup)
			tunDescriptor = null;
	}

	private void clearInstance() {
		instance = null;
	}

	private void createSetupThread() {
		setupThread = new VpnSetupThread(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setInstance();
		Locale.setDefault(new Locale("en"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// a sticky restart delivers no intent
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			if (action.equals("START_VPN_SERVICE")) {
				// Any earlier session is stopped first, so a repeated start does not leave an old
				// interface or forwarder behind.
				Tun2Socks.Stop();
				closeTunDescriptor(true);
				managePdnsd(false);
				// Without permission nothing starts and no error is reported.
				if (VpnPermission.isGranted(this)) {
					pdnsdStarted = managePdnsd(true);
					if (pdnsdStarted) {
						createSetupThread();
						setupThread.start();
					}
				}
			} else if (action.equals("STOP_VPN_SERVICE")) {
				// The instance is cleared first so isRunning turns false at once.
				clearInstance();
				Tun2Socks.Stop();
				managePdnsd(false);
				closeTunDescriptor(false);
				stopSelf();
			}
		}
		return START_STICKY;
	}

}
