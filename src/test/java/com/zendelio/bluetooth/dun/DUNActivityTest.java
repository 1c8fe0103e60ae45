/*
 * Drives DUNActivity under Robolectric through its notice, prepare, wait and connecting screens.
 * Each test checks which layout shows, which status text appears and which DUNService start or
 * stop intents are sent. The helpers launch a fresh activity, seed the shared "UI_info"
 * preferences, pump the main looper while background threads post results, and pop queued service
 * intents; DUNServiceTest reuses them. Several tests rely on static state (ShadowBluetoothAdapter
 * settings, DUNActivity.mUIHandler, mMaskCloseReason, CommonData.TOAST_DEBUG), so each sets it
 * before use, and the toast test restores its flag afterwards.
 */
package com.zendelio.bluetooth.dun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DUNActivityTest {

	static DUNActivity launch() {
		// setup() takes the activity through create, start and resume, so its layouts are built
		// and its first screen is chosen before the test looks at it.
		return Robolectric.buildActivity(DUNActivity.class).setup().get();
	}

	/** A launch that starts on the prepare screen, as after the notice was declined for good. */
	static DUNActivity launchPrepared() {
		// commit() finishes the write before launch() builds the activity, so the new activity
		// already sees need_notice as false.
		preferences().edit().putBoolean("need_notice", false).commit();
		return launch();
	}

	private static SharedPreferences preferences() {
		// An unstarted activity is built only to reach the application context. Every activity in
		// one test shares these private preferences, so values written here are what later
		// launches see.
		return Robolectric.buildActivity(DUNActivity.class).get().getApplicationContext()
				.getSharedPreferences("UI_info", Context.MODE_PRIVATE);
	}

	/** Runs the main thread until the condition holds, as the app's background threads post to it. */
	static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Twenty seconds bounds the wait, and the final assert turns a timeout into a failure
		// rather than a hang.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			// Each pass runs what background threads have posted to the main looper, then sleeps
			// 10 ms to give them time to post more.
			Pc.idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static String startedService(DUNActivity activity) {
		// getNextStartedService removes the intent it returns, so consecutive calls walk the
		// queue, and null means none is left.
		Intent intent = shadowOf(activity).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	static String stoppedService(DUNActivity activity) {
		Intent intent = shadowOf(activity).getNextStoppedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	static void assertScreen(DUNActivity activity, int layoutId) {
		// The given layout must be VISIBLE and each of the other three must be GONE; a layout left
		// INVISIBLE fails as well.
		for (int id : new int[] { R.id.notice_layout, R.id.prepare_layout, R.id.wait_layout, R.id.connecting_layout }) {
			assertEquals(id == layoutId ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
		}
	}

	static String text(DUNActivity activity, int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	@Test
	public void noticeShowsUntilNeverIsTickedAndYesIsPressed() {
		DUNActivity activity = launch();
		assertScreen(activity, R.id.notice_layout);
		// Pressing Yes without the Never box moves to the prepare screen but leaves the notice due
		// again, as the fresh launch below shows.
		activity.findViewById(R.id.notice_Yes).performClick();
		assertScreen(activity, R.id.prepare_layout);
		assertEquals(activity.getString(R.string.prepare_welcome), text(activity, R.id.prepare_state_textview));
		assertScreen(launch(), R.id.notice_layout);

		activity = launch();
		((CheckBox) activity.findViewById(R.id.never_checkbox)).setChecked(true);
		activity.findViewById(R.id.notice_Yes).performClick();
		DUNActivity second = launch();
		assertScreen(second, R.id.prepare_layout);
		assertEquals(activity.getString(R.string.prepare_welcome), text(second, R.id.prepare_state_textview));
	}

	@Test
	public void noOnTheNoticeClosesTheApp() {
		DUNActivity activity = launch();
		activity.findViewById(R.id.notice_No).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startChecksBluetoothThenTheInternet() throws Exception {
		DUNActivity activity = launchPrepared();
		// These adapter settings are static shadow state and carry into later launches, so each
		// case sets them before launching its activity.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity.findViewById(R.id.prepare_start_button).performClick();
		Pc.idle();
		assertEquals(activity.getString(R.string.prepare_BT_error), text(activity, R.id.prepare_state_textview));
		// The error toast uses a custom view whose R.id.text holds the Bluetooth error title.
		assertEquals(activity.getString(R.string.BT_error_title),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		activity = launchPrepared();
		activity.findViewById(R.id.prepare_start_button).performClick();
		Pc.idle();
		assertEquals(activity.getString(R.string.prepare_BT_error), text(activity, R.id.prepare_state_textview));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		DUNActivity unreachable = launchPrepared();
		unreachable.findViewById(R.id.prepare_start_button).performClick();
		idleUntil(() -> unreachable.getString(R.string.prepare_Internet_error)
				.equals(text(unreachable, R.id.prepare_state_textview)));
		assertScreen(unreachable, R.id.prepare_layout);
		assertNull(startedService(unreachable));

		// A listener on loopback port 80 lets the check pass: the wait screen shows at once, and
		// DUNService is started once the result is posted.
		try (ServerSocket host = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"))) {
			DUNActivity online = launchPrepared();
			online.findViewById(R.id.prepare_start_button).performClick();
			Pc.idle();
			assertScreen(online, R.id.wait_layout);
			idleUntil(() -> online.getString(R.string.wait_wait).equals(text(online, R.id.wait_textview)));
			assertEquals(DUNService.class.getName(), startedService(online));
		}
	}

	@Test
	public void portalOpensInTheBrowser() {
		DUNActivity activity = launchPrepared();
		activity.findViewById(R.id.prepare_url_button).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://portal.example/"), browser.getData());
	}

	@Test
	public void backCancelsWaitingAndAsksBeforeLeavingTheConnection() throws Exception {
		Pc pc = new Pc();
		DUNActivity activity = pc.activity;
		// mUIHandler is static, so messages sent here reach the activity that Pc just built
		// without pressing any buttons.
		DUNActivity.mUIHandler.sendEmptyMessage(DUNActivity.UIHANDLER_INTERNET_TEST_START);
		Pc.idle();
		assertScreen(activity, R.id.wait_layout);
		activity.onBackPressed();
		assertScreen(activity, R.id.prepare_layout);
		assertEquals(DUNService.class.getName(), stoppedService(activity));

		DUNActivity.mMaskCloseReason = 0;
		DUNActivity.mUIHandler.sendEmptyMessage(DUNActivity.UIHANDLER_DIAL_UP_SUCCESS);
		Pc.idle();
		activity.onBackPressed();
		assertScreen(activity, R.id.connecting_layout);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.connection_back), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pc.idle();
		assertScreen(activity, R.id.prepare_layout);
		assertEquals(DUNService.class.getName(), stoppedService(activity));
		assertFalse(activity.isFinishing());

		// the link that the button closed ends with a terminate, which must not restart the service
		pc.close();
		DUNActivity.mUIHandler.sendEmptyMessage(DUNActivity.UIHANDLER_CONNECTION_TERMINATE);
		Pc.idle();
		assertNull(startedService(activity));
	}

	private static void press(DUNActivity activity, int... steps) {
		for (int step : steps) {
			// The menu step goes through onKeyDown; every other value is taken as a view id and
			// gets a single ACTION_DOWN touch at (0, 0).
			if (step == KeyEvent.KEYCODE_MENU) {
				activity.onKeyDown(step, new KeyEvent(KeyEvent.ACTION_DOWN, step));
			} else {
				activity.findViewById(step).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			}
		}
	}

	@Test
	public void hiddenSequenceTogglesTheDataMeter() {
		DUNActivity activity = launchPrepared();
		int text = R.id.backgroundtext, icon = R.id.backgroundicon, menu = KeyEvent.KEYCODE_MENU;
		View meter = activity.findViewById(R.id.connecting_datametertextview);
		// This sequence has an extra text press after the second one, and the meter must stay
		// GONE.
		press(activity, text, icon, text, text, icon, menu, text, icon, text, icon, menu);
		assertEquals(View.GONE, meter.getVisibility());

		// The exact sequence shows the meter, whose text is the data-meter label followed by
		// "-1KB".
		press(activity, text, icon, text, icon, menu, text, icon, text, icon, menu);
		assertEquals(View.VISIBLE, meter.getVisibility());
		assertEquals(activity.getString(R.string.connection_data_meter) + "-1KB", text(activity, meter.getId()));
	}

	@Test
	public void monthlyTotalsAreClearedInANewMonth() {
		// Calendar.MONTH counts from 0, so adding 1 gives a value from 1 to 12, the form stored
		// here as saved_month.
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		preferences().edit().putInt("saved_month", month).putLong("send_bytes", 7).putLong("receive_bytes", 9).commit();
		launch();
		// When the saved month is the current one, launching keeps the totals of 7 and 9.
		assertEquals(7, preferences().getLong("send_bytes", 0));
		assertEquals(9, preferences().getLong("receive_bytes", 0));

		// month % 12 + 1 is always a different month and wraps December to January: 12 gives 1,
		// and 5 gives 6.
		preferences().edit().putInt("saved_month", month % 12 + 1).commit();
		launch();
		// Reading with a default of -1 proves that the 0 was actually written and is not just a
		// missing key.
		assertEquals(0, preferences().getLong("send_bytes", -1));
		assertEquals(0, preferences().getLong("receive_bytes", -1));
	}

	@Test
	public void toastShowsOnlyWhenToastDebugIsOn() {
		DUNActivity activity = launch();
		// TOAST_DEBUG is static, so its old value is saved here and put back in finally for later
		// tests.
		boolean toastDebug = CommonData.TOAST_DEBUG;
		try {
			CommonData.TOAST_DEBUG = false;
			// This uses the app's own Toast wrapper, not android.widget.Toast; with the flag off,
			// show() must display nothing.
			com.zendelio.bluetooth.dun.Toast.makeText(activity, "silent", android.widget.Toast.LENGTH_SHORT).show();
			assertEquals(0, ShadowToast.shownToastCount());
			CommonData.TOAST_DEBUG = true;
			com.zendelio.bluetooth.dun.Toast.makeText(activity, "shown", android.widget.Toast.LENGTH_SHORT).show();
			assertEquals("shown", ShadowToast.getTextOfLatestToast());
		} finally {
			CommonData.TOAST_DEBUG = toastDebug;
		}
	}
}
