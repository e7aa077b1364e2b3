/*
 * Keeps the local proxy server and, when enabled, a SOCKS server running as a foreground service.
 * The servers are built in onCreate, but the proxy server starts only in onStartCommand, which
 * also posts the notification. When enabled, a partial wake lock is held from onCreate until
 * onDestroy. onDestroy sends handler message 0, releases the lock and closes both servers.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.b.AppUtils;
import kpn.soft.dev.kpntunnel.b.Log;
import kpn.soft.dev.kpntunnel.b.ValidationData;
import kpn.soft.dev.kpntunnel.natives.KPNCore;

public class SocketService extends Service {
	/**
	 * Weak, so isRunning does not keep a destroyed service alive.
	 */
	private static WeakReference instance = null;
	private ProxyServer proxyServer = null;
	private SocksServer socksServer = null;
	private PowerManager.WakeLock wakeLock = null;
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new SocketMessageHandler(this);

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
		instance = new WeakReference<SocketService>(this);
	}

	private void clearInstance() {
		instance = null;
	}

	/**
	 * Uses its own notification id, separate from the SSH service's, so both can be in the
	 * foreground.
	 */
	private void showForegroundNotification() {
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this);
		notiBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
		String.format("%s %s", KPNCore.parseValidate(ValidationData.prefix), KPNCore.parseValidate(ValidationData.suffix));
		notiBuilder.setContentTitle("POWER VPN");
		notiBuilder.setContentText("Running in Foreground");
		notiBuilder.setOngoing(true);
		notiBuilder.setAutoCancel(false);
		notiBuilder.setContentIntent(AppUtils.createLaunchIntent(this));
		startForeground(391995,notiBuilder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setInstance();
		Locale.setDefault(new Locale("en"));
		proxyServer = new ProxyServer(this);
		if (App.isSocksServerEnabled()) {
			socksServer = new SocksServer();
			// The SOCKS server starts at creation, unlike the proxy server, which waits for
			// onStartCommand.
			socksServer.start();
		}
		if (App.isWakeLockEnabled()) {
			// The lock object is created only once and reused.
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"POWER VPN");
			}
			// Acquired with no timeout, so the CPU stays awake until onDestroy releases it.
			wakeLock.acquire();
			Log.write("Wakelock","Wakelock acquired");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The message is sent before the servers are closed.
		messageHandler.sendEmptyMessage(0);
		// release is called only while the lock is held, so a lock never acquired is skipped.
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				Log.write("Wakelock","Wakelock released");
			}
		}
		if (socksServer != null)
			socksServer.close();
		if (proxyServer != null)
			proxyServer.close();
		stopForeground(true);
		clearInstance();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		proxyServer.start();
		showForegroundNotification();
		return START_STICKY;
	}
}
