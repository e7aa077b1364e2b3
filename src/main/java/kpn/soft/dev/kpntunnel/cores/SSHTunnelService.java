/*
 * Opens an SSH connection through the app's local HTTP proxy, authenticates, and exposes a dynamic
 * SOCKS forwarder plus an optional local port forward. Optionally it redirects device traffic to
 * that forwarder through root iptables rules. Progress is reported as numeric states through
 * StateNotifier, which calls back onStateChanged to rewrite the foreground notification.
 * onStartCommand and reconnect each start a TunnelThread given this service. closeConnections,
 * stopGlobalProxy and teardownReceiverAndVpn clean up only what the connected, forwarderActive,
 * globalProxyActive and reconnectReceiver fields say is live.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.b.AppUtils;
import kpn.soft.dev.kpntunnel.b.Log;
import kpn.soft.dev.kpntunnel.b.RootShell;

/**
 * Main service does all the work. Spawns threads for SSH connection and port
 * forwarding. Responsible for managing notifications and intents and stopping
 * if necessary.
 */

public class SSHTunnelService extends Service implements ConnectionMonitor, ServerHostKeyVerifier,
		InteractiveCallback, StateListener {

	/**
	 * Built anew by each connectSsh; closeConnections nulls it, so authenticate and the forwarders
	 * need a connectSsh first.
	 */
	Connection sshConnection = null;
	private final String LOG_TAG = "POWER VPN";
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new TunnelMessageHandler(this);
	/**
	 * Held weakly so the static isRunning check does not keep a destroyed service alive.
	 */
	static private WeakReference instance = null;
	boolean connected = false;
	boolean globalProxyActive = false;
	private DynamicPortForwarder socksForwarder = null;
	private LocalPortForwarder localForwarder;
	/**
	 * Gates reconnection: reconnect and the reconnect part of connectionLost act only while it is
	 * true.
	 */
	boolean reconnectPending = false;
	private BroadcastReceiver reconnectReceiver = null;
	private NotificationCompat.Builder notiBuilder;
	private Thread tunnelThread = null;
	boolean forwarderActive = false;
	/**
	 * Each call clears the old actions, so at most one Reconnect action is shown. The notification
	 * is reposted under the same id, replacing the previous one. Only connected states pass
	 * _isOngoing true, which registers the reconnect broadcast receiver, adds the action and may
	 * set a sound.
	 */
	private void updateNotification(String _contentText,boolean _isOngoing) {
		notiBuilder.mActions.clear();
		notiBuilder.setContentText(_contentText);
		notiBuilder.setTicker(_contentText);
		notiBuilder.setOngoing(true);
		notiBuilder.setSound(null);
		notiBuilder.setAutoCancel(false);
		if (_isOngoing) {
			IntentFilter reconnectFilter = new IntentFilter();
			reconnectFilter.addAction("RECONNECT_SSHTUNNEL");
			reconnectReceiver = new ReconnectReceiver(this);
			registerReceiver(reconnectReceiver, reconnectFilter);
			// FLAG_ONE_SHOT makes the pending intent usable for a single broadcast.
			notiBuilder.addAction(R.drawable.ic_reconnect_notification, "Reconnect",
					PendingIntent.getBroadcast(this, 391997, new Intent(
							"RECONNECT_SSHTUNNEL"),
							PendingIntent.FLAG_ONE_SHOT));
			if (App.isNotificationSoundEnabled())
				notiBuilder.setSound(RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		startForeground(391996, notiBuilder.build());
	}


	/**
	 * Returns true only while the weak reference still holds a service; a cleared reference is
	 * dropped so later checks are quicker.
	 */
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

	private void setInstance() {
		instance = new WeakReference<SSHTunnelService>(this);
	}

	private void clearInstance() {
		instance = null;
	}

	private void reconnect() {
		// The flag is cleared before the new thread starts, so a second call cannot start another
		// thread; state 1 shows "Reconnecting".
		if (reconnectPending) {
			reconnectPending = false;
			StateNotifier.notifyState(1);
			Log.write(LOG_TAG,"Reconnecting " + LOG_TAG + " Core");
			startTunnelThread();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	final boolean connectSsh() {
		boolean result = true;
		try {
			// The setting is in seconds, so 10 becomes 10000 ms, used for both the connect and the
			// key-exchange timeout.
			int t = App.getConnectionTimeout() * 1000;
			sshConnection = new Connection(App.getSshHost(), App.getSshPort());
			sshConnection.setProxyData(new HTTPProxyData("127.0.0.1", App.getProxyPort()));
			sshConnection.addConnectionMonitor(this);
			if (App.isCompressionEnabled()) {
				sshConnection.setCompression(true);
				Log.write(LOG_TAG,LOG_TAG + " compression enabled");
			}
			// Passing this makes verifyServerHostKey decide whether the server key is accepted.
			sshConnection.connect(this, t, t);
		} catch (Exception e) {
			Log.write(LOG_TAG,App.isHideLogDetails()?"There was problem during connect to ssh server":e.getMessage());
			result = false;
		}
		return result;
	}

	final boolean authenticate() {
		// At most two rounds; each round tries "none", then password, then keyboard-interactive,
		// and the last two only if the server offers them. A server offering only publickey fails
		// both rounds, and false is returned.
		final int MAX_RTY = 2;
		boolean result = false;
		try {
			int rty = 0;
			while (!sshConnection.isAuthenticationComplete() && rty < MAX_RTY) {
				rty++;				
				if (sshConnection.authenticateWithNone(App.getSshUsername())) {
					Log.write(LOG_TAG,"Authenticate with none");
					break;
				} else if (sshConnection.isAuthMethodAvailable(App.getSshUsername(),
						"password")
						&& sshConnection.authenticateWithPassword(
								App.getSshUsername(), App.getSshPassword())) {
					Log.write(LOG_TAG,"Authenticate with password");
					break;
				} else if (sshConnection.isAuthMethodAvailable(App.getSshUsername(),
						"keyboard-interactive")
						&& sshConnection.authenticateWithKeyboardInteractive(
								App.getSshUsername(), this)) {
					Log.write(LOG_TAG,"Authenticate with keyboard-interactive");
					break;
				}
			}
			// The result comes from the connection's own state rather than from which branch broke
			// out of the loop.
			if (sshConnection.isAuthenticationComplete()) {
				result = true;
			} else {
				Log.write(LOG_TAG,"No authenticate method are supported, invalid username or invalid password");
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			if (App.isHideLogDetails())
				msg = "There was problem during authenticate to ssh server";
			Log.write(LOG_TAG,msg);			
		}
		return result;
	}

	final boolean startSocksForwarder() {
		boolean result;
		try {
			// Binding fails, for example when the SOCKS port is already in use; that is logged and
			// returns false.
			socksForwarder = sshConnection.createDynamicPortForwarder(App.getSocksPort());
			Log.write(LOG_TAG,"Socks forwarder listening to 127.0.0.1:"
					+ App.getSocksPort());			
			result = true;
		} catch (Exception e) {
			Log.write(LOG_TAG,e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Unregisters the reconnect receiver, asks for the VPN to be stopped if it runs, and removes
	 * the global proxy rules.
	 */
	private void teardownReceiverAndVpn() {
		if (reconnectReceiver != null) {
			unregisterReceiver(reconnectReceiver);
			reconnectReceiver = null;
		}

		if (Tun2SocksService.isRunning())
			this.messageHandler.sendEmptyMessage(0);
		stopGlobalProxy();
	}

	/**
	 * Closes in dependency order: the local forward, then the SOCKS forwarder, both of which ride
	 * on the SSH connection, then the connection, then the thread is interrupted. Close errors are
	 * swallowed so each later step still runs.
	 */
	final void closeConnections() {
		if (localForwarder != null) {
			localForwarder.close();
			localForwarder = null;
		}
		if (forwarderActive) {
			forwarderActive = false;
			try {
				socksForwarder.close();
			} catch (Exception e) {
			}
			socksForwarder = null;
		}

		if (connected) {
			connected = false;
			try {
				sshConnection.close();
			} catch (Exception e) {
			}
			sshConnection = null;
		}
		if (tunnelThread != null) {
			tunnelThread.interrupt();
			tunnelThread = null;
		}
	}

	final void startLocalForwarder() {
		String lpf = App.getLocalPortForward();
		// An empty setting means no local forward; a null setting would throw here.
		if (!lpf.equals("")) {
			localForwarder = new LocalPortForwarder(sshConnection, lpf);
			localForwarder.start();
		}
	}

	private void startTunnelThread() {
		tunnelThread = new TunnelThread(this);
		tunnelThread.start();
	}

	@Override
	public void onStateChanged(int _state) {		
		// Maps codes 0 to 5 to notification text; any other code leaves the notification
		// unchanged.
		if (_state == 0)
			updateNotification("Connecting",false);
		else if (_state == 1)
			updateNotification("Reconnecting",false);
		else if (_state == 2)
			updateNotification("Connection Lost",false);
		else if (_state == 3)
			updateNotification("Connected (Socks5)",true);
		else if (_state == 4)
			updateNotification("Connected (Global Proxy)",true);
		else if (_state == 5)
			updateNotification("Connected (VPN Service)",true);
	}

	/**
	 * Needs root. Loopback traffic and TCP port 53 are appended as RETURN before the REDIRECT
	 * rule, so they are matched first and never redirected. Remaining TCP goes to port 8394, and
	 * UDP port 53 goes to 8395 only when DNS forwarding is on. The DNS script gets custom servers
	 * or the two default addresses.
	 */
	final boolean startGlobalProxy() {
		RootShell rs = new RootShell();
		List<String> cmds = new ArrayList<String>();
		if (rs.requestRoot(true)) {
			if (App.isDnsForwardEnabled())
				cmds.add("/data/data/initux.soft.dev.powervpn/files/pdnsd.sh start 127.0.0.1 "
						+ (App.isCustomDnsEnabled() ? App.getPrimaryDns() : "8.8.8.8")
						+ " "
						+ (App.isCustomDnsEnabled() ? App.getSecondaryDns() : "8.8.4.4"));
			cmds.add("/data/data/initux.soft.dev.powervpn/files/redsocks.sh start "+App.getSocksPort());
			cmds.add("iptables -t nat -A OUTPUT -d 127.0.0.1 -j RETURN");
			cmds.add("iptables -t nat -A OUTPUT -p tcp --dport 53 -j RETURN");
			cmds.add("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394");
			if (App.isDnsForwardEnabled())
				cmds.add("iptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to-ports 8395");
			rs.setCommands(cmds);
			if (rs.succeeded()) {
				Log.write("Global Proxy","Global proxy started");
				return true;
			} else {
				// On failure the shell is aborted and false is returned; globalProxyActive is not
				// set here.
				rs.abort();
				Log.write("Global Proxy","Failed start global proxy");
			}
		} else {
			Log.write("Global Proxy","Global proxy need root access");
		}
		return false;
	}

	private void stopGlobalProxy() {
		if (globalProxyActive) {
			globalProxyActive = false;
			RootShell rs = new RootShell();
			List<String> cmds = new ArrayList<String>();
			// Flushes the whole nat OUTPUT chain, removing every rule in it, not only those added
			// by startGlobalProxy.
			cmds.add("iptables -t nat -F OUTPUT");
			cmds.add("/data/data/initux.soft.dev.powervpn/files/redsocks.sh stop");
			if (App.isDnsForwardEnabled())
				cmds.add("/data/data/initux.soft.dev.powervpn/files/pdnsd.sh stop");
			rs.setCommands(cmds);
			rs.execute();
			Log.write("Global Proxy","Global proxy stopped");
		}
	}

	@Override
	public void connectionLost(Throwable reason) {
		// State 2 shows "Connection Lost" before the one-second pause and teardown.
		Log.write(LOG_TAG,reason.getMessage());		
		StateNotifier.notifyState(2);
		try {
			Thread.sleep(1000);
		} catch (Exception ignoreMe) {
		}
		teardownReceiverAndVpn();
		// Without a pending reconnect, the connection and forwarders are left for onDestroy to
		// close.
		if (reconnectPending) {
			closeConnections();
			reconnect();
		}
	}

	// a server's first host key is kept in known_hosts; a changed key is refused
	@Override
	public boolean verifyServerHostKey(String hostname, int port, String algo, byte[] fp) throws Exception {
		String hn = hostname + ":" + port;
		Log.write(LOG_TAG,"Hostname: " + (App.isHideLogDetails() ? AppUtils.mask(hn) : hn)
				+ "\nKey Algorithm: " + algo + "\nFingger Print: "
				+ KnownHosts.createHexFingerprint(algo, fp));		
		File hosts = new File(getFilesDir(), "known_hosts");
		// A missing file yields an empty database, so the first server is HOSTKEY_IS_NEW and is
		// written, creating the file. Keys are stored under "host:port", so the same host on two
		// ports is tracked separately.
		int state = (hosts.exists() ? new KnownHosts(hosts) : new KnownHosts()).verifyHostkey(hn, algo, fp);
		if (state == KnownHosts.HOSTKEY_IS_NEW)
			KnownHosts.addHostkeyToFile(hosts, new String[] {hn}, algo, fp);
		// Accepts both known and new keys.
		return state != KnownHosts.HOSTKEY_HAS_CHANGED;
	}

	@Override
	public String[] replyToChallenge(String name, String instruction,
			int numPrompts, String[] prompt, boolean[] echo) {
		// Only prompts containing "password", compared in lower case so "Password:" matches, get
		// an answer; others are left null.
		String[] responses = new String[numPrompts];
		for (int i = 0; i < numPrompts; i++) {
			if (prompt[i].toLowerCase().contains("password"))
				responses[i] = App.getSshPassword();
		}
		return responses;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setInstance();
		// Sets the default locale for the whole process, not just this service.
		Locale.setDefault(new Locale("en"));
		// The builder is kept and reused by each updateNotification call.
		notiBuilder = new NotificationCompat.Builder(this);
		notiBuilder.setSmallIcon(R.drawable.ic_ssh_notification);
		notiBuilder.setContentTitle(getString(R.string.title_activity_sshtunnel));		
		notiBuilder.setContentIntent(AppUtils.createLaunchIntent(this));
		// This service is the StateListener passed to StateNotifier, which is what drives
		// onStateChanged.
		new StateNotifier(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared first because closing the connection can call connectionLost, which would
		// otherwise reconnect during destruction.
		reconnectPending = false;
		teardownReceiverAndVpn();
		closeConnections();
		clearInstance();
		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		StateNotifier.notifyState(0);
		Log.write(LOG_TAG,"Starting " + LOG_TAG + " Core");
		// Every start command launches a new tunnel thread; START_STICKY asks the system to
		// restart the service if it is killed.
		startTunnelThread();
		return START_STICKY;
	}
}
