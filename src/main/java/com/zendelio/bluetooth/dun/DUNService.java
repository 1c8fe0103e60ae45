/*
 * Keeps the dial-up server alive as a foreground service. Each start command posts a notification
 * that reopens DUNActivity, starts the NetServerThread singleton if it is not alive, and resets
 * shared connection state. isRunning reports a static flag that DUNActivity checks before
 * starting, stopping or reacting to events.
 */
package com.zendelio.bluetooth.dun;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DUNService extends Service {

	private static boolean mServiceStartFlag = false;

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		NetServerThread netServerThread = NetServerThread.getInstanceOf();

		Notification notification = new Notification(R.drawable.service_icon, getText(R.string.startforegroundtitle),
				System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, DUNActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, getText(R.string.startforegroundtitle),
				getText(R.string.startforegrounddetails), pendingIntent);
		startForeground(R.string.startforegroundtitle, notification);
		// A thread may be started only once, so repeated start commands leave an alive thread
		// alone.
		if (!netServerThread.isAlive()) {
			netServerThread.start();
		}
		mServiceStartFlag = true;
		// Reset so errors in this new session are reported again.
		DUNActivity.mMaskCloseReason = 0;
		PPPHelper.mIsPFC = false;
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public void onDestroy() {
		// Cleared first so isRunning reports false while teardown runs.
		mServiceStartFlag = false;
		stopForeground(true);
		if (NetServerThread.mThis != null) {
			NetServerThread.getInstanceOf().destroy();
		}
		super.onDestroy();
	}

	public static boolean isRunning() {
		return mServiceStartFlag;
	}
}
