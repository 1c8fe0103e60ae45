/*
 * Runs the app's one screen, which swaps among four layouts (notice, prepare, wait, connecting)
 * and starts or stops DUNService. Pressing start first checks that the Bluetooth adapter is on,
 * then probes the internet from a worker thread. Those results arrive as message codes on the
 * static mUIHandler, along with errors posted by DUNBluetoothServer and by the broadcast receiver.
 * The handler switches layouts, records mUIState, and restarts or stops the service. The static
 * mMaskCloseReason bits are shared with the service and server classes; they record why a
 * connection ended and decide whether it is restarted. Per-app traffic read through TrafficStats
 * is kept as monthly totals in the UI_info preferences, and a hidden touch-and-key sequence
 * reveals a live data meter.
 */
package com.zendelio.bluetooth.dun;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Calendar;
import java.util.Date;

public class DUNActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {

	public static boolean mLinkConnecting = false; // if the ppp connection is
													// normal(won't disconnect
													// at a time)
	public static int mMaskCloseReason = 0; // meta to getStatus why the service
											// would close

	public static final int UIHANDLER_DIAL_UP_SUCCESS = 1;
	/**
	 * Values for Message.what on mUIHandler; CONNECTION_DEVICE below is sent on the same handler,
	 * so a new code must not reuse 6.
	 */
	public static final int UIHANDLER_CONNECTION_TERMINATE = 2;
	public static final int UIHANDLER_CONNECTION_ERROR = 4;
	public static final int UIHANDLER_INTERNET_TEST_START = 7;
	public static final int UIHANDLER_INTERNET_TEST_SUCCESSFULLY = 8;
	public static final int UIHANDLER_INTERNET_TEST_FAILED = 9;
	public static final int UIHANDLER_CHANGE_UI_BY_INTERNET_ERROR = 3;
	public static final int UIHANDLER_CHANGE_UI_BY_BT_ERROR = 11;
	public static final int UIHANDLER_INVALID_MESSAGE = -1;
	public static final int UIHANDLER_UPDATE_DATA_FLOW = 12;
	public static final int UIHANDLER_BLUETOOTH_WAIT_ERROR = 13;
	public static final int UIHANDLER_BLUETOOTH_ACCEPT_ERROR = 14;
	/**
	 * Static so DUNBluetoothServer and the receiver can post to the screen; it is null until
	 * onCreate runs, and each new activity instance replaces it.
	 */
	public static Handler mUIHandler = null;

	public static BluetoothDevice mRemoteDevice = null;

	public static final int INTERNET_TEST_TIME_OUT = 15000; // 15 seconds
	// if the socket takes longer than this to connect, cut it and report
	// failed
	public static final int MASK_CLOSE_FROM_BUTTON = 1;
	/**
	 * Bit flags OR-ed into mMaskCloseReason: 1 for a user stop, 2 for the peer hanging up, 4 for
	 * an error. For example, a value of 5 means an error was recorded after the user had already
	 * stopped.
	 */
	public static final int MASK_CLOSE_FROM_EXCEPTION = 4;

	public static final int MASK_CLOSE_FROM_PEER_TERMINATE = 2;

	private LinearLayout mNoticeLayout = null; // first notice UI
	private FrameLayout mPrepareLayout = null; // an intermediate UI for bt and
												// app prepare or connect
												// failed
	private LinearLayout mWaitLayout = null; // a UI for wait for bt
												// server(remote device) confirm
												// dial up
	private LinearLayout mConnectingLayout = null; // connect successfully and
													// show ntm

	// now the available values of mUIState is UI_STATE_NOTICE，
	// UI_STATE_PREPARE，UI_STATE_WAIT，UI_STATE_CONNECTING
	private int mUIState = 0; // for onBackPressed , it's all enough to espeate
								// the current layout

	public static final int CONNECTION_RETRY = 5;
	public static final int CONNECTION_DEVICE = 6;
	// status of connecting and prepare and confirm and now it's connecting
	public static final int UI_STATE_NOTICE = 2;
	public static final int UI_STATE_PREPARE = 3;
	public static final int UI_STATE_WAIT = 4;
	public static final int UI_STATE_CONNECTING = 5;

	public static final int BLUETOOTH_TEST_REQUEST_CODE = 100;

	// display the send and receive data's amount
	private long mSendBytes = 0;
	/**
	 * Per-UID counters read at launch by initBytesMeter; later readings minus these give the
	 * traffic of this session only.
	 */
	private long mReceiveBytes = 0;

	// this mean if the user need connection speed meter to show
	private boolean mUpdateDataFlow = false;

	/**
	 * Progress through a hidden unlock sequence. Touches on backgroundtext advance it from 0, 2, 5
	 * and 7; touches on backgroundicon advance it from 1, 3, 6 and 8; the menu key advances it
	 * from 4. At 9 the menu key shows the data meter. A touch or menu press out of turn resets it
	 * to 0.
	 */
	private int mCheatCode = 0;

	/**
	 * The four layouts are looked up before initFirstLayout and setLayoutVisibility use them. The
	 * receiver is registered last, after mUIHandler exists, because its onReceive posts to that
	 * handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The field is static, so a reason left by an earlier instance is cleared; otherwise
		// DUNBluetoothServer, which reports only while it is 0, would stay silent.
		DUNActivity.mMaskCloseReason = 0;
		this.mNoticeLayout = (LinearLayout) this.findViewById(R.id.notice_layout);
		this.mPrepareLayout = (FrameLayout) this.findViewById(R.id.prepare_layout);
		this.mWaitLayout = (LinearLayout) this.findViewById(R.id.wait_layout);
		this.mConnectingLayout = (LinearLayout) this.findViewById(R.id.connecting_layout);
		this.initFirstLayout();// init UI layout when first start this app
		this.setUIEvent();// set listeners for UI layout
		this.initBytesMeter();// init data bytes meter

		// init UI message loop
		mUIHandler = new Handler() {
			// Runs on the main thread, which owns the views; other threads only post message codes
			// here.
			public synchronized void handleMessage(Message msg) {
				switch (msg.what) {
				case UIHANDLER_DIAL_UP_SUCCESS:
					DUNActivity.this.setLayoutVisibility(mConnectingLayout);
					mUIState = UI_STATE_CONNECTING;
					mLinkConnecting = true;
					break;

				// Falls through, so a connection error is handled exactly like a termination.
				case UIHANDLER_CONNECTION_ERROR:

				case UIHANDLER_CONNECTION_TERMINATE:
					// A user stop (bit 1) never restarts. Otherwise a peer hang-up (bit 2) or an
					// error (bit 4) stops any running service and starts a fresh one. For example,
					// mask 4 restarts, mask 5 does not, and mask 0 does nothing.
					if (0 == (mMaskCloseReason & MASK_CLOSE_FROM_BUTTON)) {
						if (0 != (MASK_CLOSE_FROM_PEER_TERMINATE & mMaskCloseReason)) {
							// Stopped first so onDestroy tears down the server thread before
							// startService runs onStartCommand again, which also resets
							// mMaskCloseReason to 0.
							if (DUNService.isRunning()) {
								Intent intent = new Intent(DUNActivity.this, DUNService.class);
								DUNActivity.this.stopService(intent);
							}
							Intent start_intent = new Intent(DUNActivity.this, DUNService.class);
							DUNActivity.this.startService(start_intent);
						}
						else if (0 != (mMaskCloseReason & MASK_CLOSE_FROM_EXCEPTION)) {
							if (DUNService.isRunning()) {
								Intent intent = new Intent(DUNActivity.this, DUNService.class);
								DUNActivity.this.stopService(intent);
							}
							Intent start_intent = new Intent(DUNActivity.this, DUNService.class);
							DUNActivity.this.startService(start_intent);
						}
					}
					break;
				// Posted by testInternet before its thread starts, so the wait layout shows while
				// connect may block for up to 15 seconds.
				case UIHANDLER_INTERNET_TEST_START:
					TextView wait = (TextView) DUNActivity.this.findViewById(R.id.wait_textview);
					wait.setText(R.string.wait_confirm);
					DUNActivity.this.setLayoutVisibility(mWaitLayout);
					mUIState = UI_STATE_WAIT;
					break;

				case UIHANDLER_INTERNET_TEST_SUCCESSFULLY:
					// Skipped when the UI is already back on prepare (for example, the user
					// pressed back during the wait), so a late probe result does not start the
					// service.
					if (UI_STATE_PREPARE != mUIState) {
						TextView waitText = (TextView) DUNActivity.this.findViewById(R.id.wait_textview);
						waitText.setText(R.string.wait_wait);
						Intent intent = new Intent(DUNActivity.this, DUNService.class);
						DUNActivity.this.startService(intent);
					}
					break;

				// Also posted by mBCRConnectManager on connectivity loss, after it has stopped the
				// service.
				case UIHANDLER_INTERNET_TEST_FAILED:
					DUNActivity.this.makeToast(R.string.Internet_error_title, R.string.Internet_error_body,
							Toast.LENGTH_LONG);
					TextView tt = (TextView) DUNActivity.this.findViewById(R.id.prepare_state_textview);
					tt.setText(R.string.prepare_Internet_error);
					DUNActivity.this.setLayoutVisibility(mPrepareLayout);
					mUIState = UI_STATE_PREPARE;
					break;
				case UIHANDLER_CHANGE_UI_BY_BT_ERROR:
					DUNActivity.this.makeToast(R.string.BT_error_title, R.string.BT_error_body, Toast.LENGTH_LONG);
					TextView btErrorText = (TextView) DUNActivity.this.findViewById(R.id.prepare_state_textview);
					btErrorText.setText(R.string.prepare_BT_error);
					DUNActivity.this.setLayoutVisibility(mPrepareLayout);
					mUIState = UI_STATE_PREPARE;
					break;
				// Both are sent by DUNBluetoothServer when listening or accepting fails. The
				// service is stopped and the message is re-posted as the Bluetooth error, so both
				// cases end on the same prepare screen.
				case UIHANDLER_BLUETOOTH_WAIT_ERROR:
				case UIHANDLER_BLUETOOTH_ACCEPT_ERROR:
					if (DUNService.isRunning()) {
						Intent stopIntent = new Intent(DUNActivity.this, DUNService.class);
						DUNActivity.this.stopService(stopIntent);
					}
					mUIHandler.sendEmptyMessage(UIHANDLER_CHANGE_UI_BY_BT_ERROR);
					break;
				case UIHANDLER_UPDATE_DATA_FLOW:
					TextView dataMeterText = (TextView) DUNActivity.this.findViewById(R.id.connecting_datametertextview);

					// Traffic since initBytesMeter, with each direction divided by 1024
					// separately. For example, 3000 bytes in and 1500 out give 2 + 1 = 3 KB, not
					// 4.
					long tempTotal = ((TrafficStats.getUidRxBytes(android.os.Process.myUid()) - mReceiveBytes)) / 1024;
					tempTotal += ((TrafficStats.getUidTxBytes(android.os.Process.myUid()) - mSendBytes)) / 1024;

					String temp = new StringBuilder(getString(R.string.connection_data_meter)).append(tempTotal)
							.append("KB").toString();
					dataMeterText.setText(temp);
					// Reschedules itself every second until mUpdateDataFlow is cleared.
					if (mUpdateDataFlow) {
						mUIHandler.sendEmptyMessageDelayed(UIHANDLER_UPDATE_DATA_FLOW, 1000);
					}
					break;
				}
			}
		};

		// Network changes and Bluetooth adapter on/off changes both go to mBCRConnectManager;
		// onDestroy unregisters it.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBCRConnectManager, intentFilter);
	}

	// when first start this app with never notice flag set
	private void initFirstLayout() {
		SharedPreferences sharedData = getSharedPreferences("UI_info", Context.MODE_PRIVATE);
		// The key defaults to true, so the notice shows until the user accepts it with the never
		// checkbox ticked (see onClick).
		boolean needNotice = sharedData.getBoolean("need_notice", true);
		if (needNotice) {
			this.setLayoutVisibility(this.mNoticeLayout);
			this.mUIState = DUNActivity.UI_STATE_NOTICE;
		}
		else {
			TextView tt = (TextView) this.findViewById(R.id.prepare_state_textview);
			tt.setText(R.string.prepare_welcome);
			this.setLayoutVisibility(this.mPrepareLayout);
			this.mUIState = DUNActivity.UI_STATE_PREPARE;
		}
	}

	// set the ui event(button-click) as listener
	private void setUIEvent() {
		Button btn_yes = (Button) this.findViewById(R.id.notice_Yes);
		btn_yes.setOnClickListener(this);
		Button btn_no = (Button) this.findViewById(R.id.notice_No);
		btn_no.setOnClickListener(this);
		Button btn_start = (Button) this.findViewById(R.id.prepare_start_button);
		btn_start.setOnClickListener(this);
		Button btn_url = (Button) this.findViewById(R.id.prepare_url_button);
		btn_url.setOnClickListener(this);
		// The two header views get touch listeners only to drive the mCheatCode sequence in
		// onTouch.
		LinearLayout backGroundText = (LinearLayout) this.findViewById(R.id.backgroundtext);
		backGroundText.setOnTouchListener(this);

		ImageView backGroundImage = (ImageView) this.findViewById(R.id.backgroundicon);
		backGroundImage.setOnTouchListener(this);
	}

	/**
	 * Stops the service, then folds this session's traffic into the stored monthly totals before
	 * the process exits.
	 */
	protected void onDestroy() {
		if (DUNService.isRunning()) {
			Intent stopIntent = new Intent(this, DUNService.class);
			this.stopService(stopIntent);
		}
		this.unregisterReceiver(mBCRConnectManager);

		long tempReceiveBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid()) - mReceiveBytes;
		long tempSendBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid()) - mSendBytes;
		SharedPreferences sharedData = getSharedPreferences("UI_info", Context.MODE_PRIVATE);

		// Session delta plus stored total; for example, 10000 stored plus 500 this session stores
		// 10500.
		tempReceiveBytes = sharedData.getLong("receive_bytes", 0) + tempReceiveBytes;
		tempSendBytes = sharedData.getLong("send_bytes", 0) + tempSendBytes;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		// Calendar.MONTH counts from 0, so this gives 1 to 12; initBytesMeter compares it with
		// saved_month on the next launch.
		int curMonth = calendar.get(Calendar.MONTH) + 1;

		sharedData.edit().putInt("saved_month", curMonth).commit();
		sharedData.edit().putLong("receive_bytes", tempReceiveBytes).commit();
		sharedData.edit().putLong("send_bytes", tempSendBytes).commit();
		System.exit(0);
		super.onDestroy();
	}

	// adjust onbackpressed event according to the ui state
	public void onBackPressed() {
		// Notice and prepare leave the activity normally. Connecting asks for confirmation first.
		// Wait cancels the attempt and returns to prepare without a dialog.
		switch (this.mUIState) {
		case DUNActivity.UI_STATE_NOTICE:
			super.onBackPressed();
			break;
		case DUNActivity.UI_STATE_PREPARE:
			super.onBackPressed();
			break;
		case DUNActivity.UI_STATE_CONNECTING:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.connection_back);
			builder.setPositiveButton(R.string.connection_back_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (DUNService.isRunning()) {
						// Setting bit 1 before stopping keeps the UIHANDLER_CONNECTION_TERMINATE
						// branch from restarting the service.
						DUNActivity.mMaskCloseReason |= DUNActivity.MASK_CLOSE_FROM_BUTTON;
						Intent stopIntent = new Intent(DUNActivity.this, DUNService.class);
						DUNActivity.this.stopService(stopIntent);
					}
					// Ends the data meter loop, since the next UIHANDLER_UPDATE_DATA_FLOW message
					// no longer reschedules itself.
					mUpdateDataFlow = false;
					TextView dataMeterText = (TextView) DUNActivity.this.findViewById(R.id.connecting_datametertextview);
					dataMeterText.setVisibility(View.GONE);
					TextView tt = (TextView) DUNActivity.this.findViewById(R.id.prepare_state_textview);
					tt.setText(R.string.prepare_welcome);
					DUNActivity.this.setLayoutVisibility(mPrepareLayout);
					mUIState = DUNActivity.UI_STATE_PREPARE;
				}
			});
			builder.setNegativeButton(R.string.connection_back_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();

			break;
		case DUNActivity.UI_STATE_WAIT:
			if (DUNService.isRunning()) {
				// Same user-stop bit as in the connecting case, so no restart follows this stop.
				DUNActivity.mMaskCloseReason |= DUNActivity.MASK_CLOSE_FROM_BUTTON;
				Intent stopIntent = new Intent(this, DUNService.class);
				this.stopService(stopIntent);
			}
			TextView tt = (TextView) DUNActivity.this.findViewById(R.id.prepare_state_textview);
			tt.setText(R.string.prepare_welcome);
			this.setLayoutVisibility(mPrepareLayout);
			this.mUIState = DUNActivity.UI_STATE_PREPARE;
			break;
		}
	}

	// test bluetooth,when bluetooth is ok, it will call testInternet()
	public void testBluetoothAndInternet() {
		BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
		// if the device have no bluetooth device
		// return tested failed
		if (null == bAdapter || !bAdapter.isEnabled()) {
			mUIHandler.sendEmptyMessage(UIHANDLER_CHANGE_UI_BY_BT_ERROR);
		}
		else {
			// Only reached with an enabled adapter, so the probe never runs while Bluetooth is
			// off.
			this.testInternet();
		}
	}

	// start a socket with timeout to test internet
	public void testInternet() {
		// Posted before the thread starts, so the wait layout appears before any success or
		// failure message from the same handler queue.
		mUIHandler.sendEmptyMessage(UIHANDLER_INTERNET_TEST_START);
		Thread testThread = new Thread() {
			public void run() {
				// Runs off the main thread because connect blocks for up to
				// INTERNET_TEST_TIME_OUT ms. Any exception, including the timeout, counts as
				// failure. The test socket is closed either way.
				try (Socket testSocket = new Socket()) {
					// Fixed address from a string resource, port 80; nothing is sent, and
					// completing the TCP connect counts as internet access.
					SocketAddress remoteAddr = new InetSocketAddress(getString(R.string.IP_baidu), 80);
					// try to connect to the test address with a timeout set
					testSocket.connect(remoteAddr, INTERNET_TEST_TIME_OUT);
					mUIHandler.sendEmptyMessage(UIHANDLER_INTERNET_TEST_SUCCESSFULLY);
				}
				catch (Exception e) {
					e.printStackTrace();
					// if the connecting is not normal, inform the user
					mUIHandler.sendEmptyMessage(UIHANDLER_INTERNET_TEST_FAILED);
				}
			}
		};

		testThread.start();
	}

	// just change the visible layout according to the incoming parameter
	private void setLayoutVisibility(final ViewGroup visiblelayout) {
		this.mNoticeLayout.setVisibility(View.GONE);
		this.mPrepareLayout.setVisibility(View.GONE);
		this.mWaitLayout.setVisibility(View.GONE);
		this.mConnectingLayout.setVisibility(View.GONE);
		visiblelayout.setVisibility(View.VISIBLE);
	}

	public boolean onTouch(View v, MotionEvent event) {
		// For example, at 2 a touch on backgroundtext moves to 3, while a touch on backgroundicon
		// resets to 0. Returning false leaves the event unconsumed, so the views' normal handling
		// still runs.
		switch (v.getId()) {
		case R.id.backgroundicon:
			if (1 == mCheatCode || 3 == mCheatCode || 6 == mCheatCode || 8 == mCheatCode) {
				mCheatCode++;
			}
			else {
				mCheatCode = 0;
			}
			break;
		case R.id.backgroundtext:
			if (0 == mCheatCode || 2 == mCheatCode || 5 == mCheatCode || 7 == mCheatCode) {
				mCheatCode++;
			}
			else {
				mCheatCode = 0;
			}
			break;
		default:
			mCheatCode = 0;
			break;
		}
		return false;
	}

	/**
	 * Activity.onTouchEvent only sees touches that no view consumed. If such a touch falls outside
	 * both header views' visible rectangles, the unlock sequence resets.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		View headerText = this.findViewById(R.id.backgroundtext);
		View headerImage = this.findViewById(R.id.backgroundicon);
		if (null != headerText && null != headerImage) {
			Rect rect1 = new Rect();
			Rect rect2 = new Rect();
			headerText.getGlobalVisibleRect(rect1);
			headerImage.getGlobalVisibleRect(rect2);
			if (!rect1.contains((int) event.getX(), (int) event.getY())
					&& !rect2.contains((int) event.getX(), (int) event.getY())) {
				mCheatCode = 0;
			}
		}
		return super.onTouchEvent(event);
	}

	// onclick event handler for UI
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notice_Yes:
			CheckBox checkBox = (CheckBox) this.findViewById(R.id.never_checkbox);
			// The notice is suppressed for later launches only when the checkbox is ticked; either
			// way this run moves on to prepare.
			if (checkBox.isChecked()) {
				SharedPreferences sharedData = getSharedPreferences("UI_info", Context.MODE_PRIVATE);
				sharedData.edit().putBoolean("need_notice", false).commit();
			}
			TextView tt = (TextView) this.findViewById(R.id.prepare_state_textview);
			tt.setText(R.string.prepare_welcome);
			this.setLayoutVisibility(this.mPrepareLayout);
			this.mUIState = DUNActivity.UI_STATE_PREPARE;
			break;

		case R.id.notice_No:
			finish();
			break;

		case R.id.prepare_start_button:
			// Ignored while the service is already running, so a second press does not start
			// another probe and service.
			if (!DUNService.isRunning()) {
				testBluetoothAndInternet();
			}
			break;

		case R.id.prepare_url_button:
			// Opens a fixed web page in whatever app handles ACTION_VIEW.
			Uri uri = Uri.parse("http://portal.example/");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		}
	}

	// the method to make toast
	private void makeToast(int titleId, int BodyID, int time) {
		// Builds a toast from the custom window layout with an info icon, the title string and the
		// body string; time is a Toast duration such as LENGTH_LONG.
		LayoutInflater inflater = this.getLayoutInflater();
		View layout = inflater.inflate(R.layout.window,
				(ViewGroup) this.findViewById(R.id.toast_layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.ic_dialog_info);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(titleId);
		TextView text2 = (TextView) layout.findViewById(R.id.text2);
		text2.setText(BodyID);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(time);
		toast.setView(layout);
		toast.show();
	}

	// broadcastreceiver handler for change of the network and bluetooth adapter
	// active status
	private BroadcastReceiver mBCRConnectManager = new BroadcastReceiver() {
		public void onReceive(Context context, Intent comeIntent) {
			// Events are ignored unless the service is running, since there is then nothing to
			// tear down.
			if (!DUNService.isRunning()) {
				return;
			}
			boolean resetService = false;
			int messagewhat = UIHANDLER_INVALID_MESSAGE;// invalidate messageID

			if (comeIntent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Acts only when the broadcast reports no connectivity, Utils.checkNetWorkStatus
				// agrees, and the UI is not in the connecting state.
				if (comeIntent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
						&& !Utils.checkNetWorkStatus(context) && UI_STATE_CONNECTING != mUIState) {
					resetService = true;
					DUNActivity.mMaskCloseReason |= MASK_CLOSE_FROM_EXCEPTION;
					messagewhat = UIHANDLER_INTERNET_TEST_FAILED;
				}
			}
			else if (comeIntent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra reads as STATE_OFF.
				int BluetoothState = comeIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				switch (BluetoothState) {
				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_TURNING_OFF:
					resetService = true;
					DUNActivity.mMaskCloseReason |= MASK_CLOSE_FROM_EXCEPTION;
					messagewhat = UIHANDLER_CHANGE_UI_BY_BT_ERROR;

				case BluetoothAdapter.STATE_TURNING_ON:
				case BluetoothAdapter.STATE_ON:
					break;
				}
			}

			// resetService and a real message code are always set together, so the posted code is
			// never UIHANDLER_INVALID_MESSAGE; the error bit was set above before the stop.
			if (resetService) {

				if (DUNService.isRunning()) {
					Intent intent = new Intent(DUNActivity.this, DUNService.class);
					DUNActivity.this.stopService(intent);
				}

				DUNActivity.mUIHandler.sendEmptyMessage(messagewhat);
			}
		}
	};

	// init send and receive bytes number variable
	private void initBytesMeter() {
		// Baselines taken now, so later readings give only this process's traffic since launch.
		mReceiveBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
		mSendBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
		SharedPreferences sharedData = getSharedPreferences("UI_info", Context.MODE_PRIVATE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		int curMonth = calendar.get(Calendar.MONTH) + 1;
		// The default 0 never equals a month from 1 to 12, so the first launch also zeroes the
		// totals. After that, totals reset whenever the month changes, for example saved 3 and
		// current 4.
		int savedMonth = sharedData.getInt("saved_month", 0);
		if (curMonth != savedMonth) {
			sharedData.edit().putLong("send_bytes", 0).commit();
			sharedData.edit().putLong("receive_bytes", 0).commit();
		}
	}

	// press the menu bar to show the speed meter for data receive and send
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_MENU == keyCode) {
			// Menu advances the sequence only at step 4. At step 9 it toggles the meter's
			// visibility and starts the update loop. At any other step it resets.
			if (4 == mCheatCode) {
				mCheatCode++;
			}
			else if (9 == mCheatCode) {
				mUpdateDataFlow = true;
				// set text state
				TextView dataView = (TextView) this.findViewById(R.id.connecting_datametertextview);
				if (dataView.isShown()) {
					dataView.setVisibility(View.INVISIBLE);
				}
				else {
					dataView.setVisibility(View.VISIBLE);
				}

				// the android system does not support this function
				if (TrafficStats.UNSUPPORTED == TrafficStats.getUidRxBytes(android.os.Process.myUid())) {
					String temp = new StringBuilder(this.getString(R.string.connection_data_meter)).append("-1")
							.append("KB").toString();
					dataView.setText(temp);
				}
				else {
					DUNActivity.mUIHandler.sendEmptyMessage(DUNActivity.UIHANDLER_UPDATE_DATA_FLOW);
					mUpdateDataFlow = true;
				}
			}
			else {
				mCheatCode = 0;
			}
		}
		// The key is always passed on, so the menu key keeps its normal behaviour.
		return super.onKeyDown(keyCode, event);
	}
}
