/*
 * Runs DUNService beside a prepared DUNActivity and checks the service's life. The tests cover its
 * foreground notification, its Bluetooth listener and NetServerThread, and how the activity reacts
 * when the service reports an error or the link drops. The tests reuse DUNActivityTest's helpers
 * and Pc, and read private fields through Pc.field where the app exposes nothing.
 */
package com.zendelio.bluetooth.dun;

import static com.zendelio.bluetooth.dun.DUNActivityTest.assertScreen;
import static com.zendelio.bluetooth.dun.DUNActivityTest.idleUntil;
import static com.zendelio.bluetooth.dun.DUNActivityTest.startedService;
import static com.zendelio.bluetooth.dun.DUNActivityTest.stoppedService;
import static com.zendelio.bluetooth.dun.DUNActivityTest.text;
import static com.zendelio.bluetooth.dun.Pc.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DUNServiceTest {

	@Test
	public void serviceRunsInTheForegroundAndListensOnRfcomm() throws Exception {
		DUNActivity activity = DUNActivityTest.launchPrepared();
		// create() and then startCommand(0, 1) deliver no flags and start id 1, as a started
		// service would receive.
		ServiceController<DUNService> controller = Robolectric.buildService(DUNService.class, new Intent()).create()
				.startCommand(0, 1);
		assertTrue(DUNService.isRunning());
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals(R.drawable.service_icon, notification.icon);
		assertEquals(activity.getString(R.string.startforegroundtitle), notification.tickerText.toString());
		assertEquals(activity.getString(R.string.startforegrounddetails),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Reflection reaches the listening socket so the test can read the UUID it was opened with
		// from the shadow's inner socket.
		BluetoothServerSocket server = (BluetoothServerSocket) field(DUNBluetoothServer.getInstanceOf(), "mServerSocket");
		assertEquals("00001103-0000-1000-8000-00805f9b34fb", field(field(server, "mSocket"), "mUuid").toString());
		assertTrue(NetServerThread.mThis.isAlive());

		// An accept error posted to the static handler must stop the service and return the
		// activity to the prepare screen with the Bluetooth error.
		DUNActivity.mUIHandler.sendEmptyMessage(DUNActivity.UIHANDLER_BLUETOOTH_ACCEPT_ERROR);
		Pc.idle();
		assertEquals(DUNService.class.getName(), stoppedService(activity));
		assertScreen(activity, R.id.prepare_layout);
		assertEquals(activity.getString(R.string.prepare_BT_error), text(activity, R.id.prepare_state_textview));

		// Destroying the service must clear both its running flag and the NetServerThread.mThis
		// reference.
		controller.destroy();
		assertFalse(DUNService.isRunning());
		assertNull(NetServerThread.mThis);
	}

	@Test
	public void watcherStopsOnBluetoothOffOrNetworkLossAndRestartsALostLink() throws Exception {
		Pc pc = new Pc();
		DUNActivity activity = pc.activity;
		// A STATE_OFF broadcast alone is enough for the watcher to stop the service; the shadow
		// adapter itself is left unchanged.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		Pc.idle();
		assertEquals(DUNService.class.getName(), stoppedService(activity));
		assertEquals(activity.getString(R.string.prepare_BT_error), text(activity, R.id.prepare_state_textview));

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the active network and the broadcast extra report no connectivity, so either check
		// sees the loss.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		Pc.idle();
		assertEquals(DUNService.class.getName(), stoppedService(activity));
		assertEquals(activity.getString(R.string.prepare_Internet_error), text(activity, R.id.prepare_state_textview));

		// the Bluetooth link drops: the service restarts for a new session
		DUNActivity.mMaskCloseReason = 0;
		// Closing the feeder ends the phone's Bluetooth input. Resetting the reason just before
		// means the assert below sees only the value this drop sets.
		pc.out.close();
		// The restart comes from a background thread, so the main looper is pumped until a start
		// intent is queued.
		idleUntil(() -> shadowOf(activity).peekNextStartedService() != null);
		assertEquals(DUNService.class.getName(), startedService(activity));
		assertEquals(DUNActivity.MASK_CLOSE_FROM_EXCEPTION, DUNActivity.mMaskCloseReason);
		pc.close();
	}
}
