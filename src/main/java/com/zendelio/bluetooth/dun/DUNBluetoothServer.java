/*
 * Holds one Bluetooth RFCOMM server that listens under a fixed UUID, accepts a single client and
 * exposes that client's input and output streams. initBTServerSocket must succeed before
 * waitForIncomingConnection, which blocks in accept. uninit closes everything and drops the
 * singleton. Failures are posted to DUNActivity.mUIHandler only while DUNActivity.mMaskCloseReason
 * is 0, and they set its error bit first.
 */
package com.zendelio.bluetooth.dun;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class DUNBluetoothServer {

	// singleton
	private static DUNBluetoothServer mThis = null;

	public static final UUID BT_CONNECT_UUID = UUID.fromString("00001103-0000-1000-8000-00805F9B34FB");
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothServerSocket mServerSocket = null;
	private BluetoothSocket mSocket = null;

	// remote bluetooth data i/o stream
	// after incoming connection is success, this two stream should init
	public OutputStream mDataOutput = null;
	public InputStream mDataInput = null;

	/**
	 * Creates the shared instance lazily; after uninit it returns a new one with all fields null.
	 */
	public static DUNBluetoothServer getInstanceOf() {
		if (null == mThis) {
			mThis = new DUNBluetoothServer();
		}
		return mThis;
	}

	public InputStream getInputStream() {
		return mDataInput;
	}

	public OutputStream getOutputStream() {
		return mDataOutput;
	}

	// use a name and a UUID to init blueTooth Server Socket
	public boolean initBTServerSocket() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		try {
			mServerSocket = mBluetoothAdapter
					.listenUsingRfcommWithServiceRecord("DUNBluetoothServer", BT_CONNECT_UUID);
		} catch (IOException e) {
			// Reports only the first close reason; if the user or an earlier error already set a
			// bit, this failure stays silent.
			if (0 == DUNActivity.mMaskCloseReason) {
				DUNActivity.mMaskCloseReason |= DUNActivity.MASK_CLOSE_FROM_EXCEPTION;
				DUNActivity.mUIHandler.sendEmptyMessage(DUNActivity.UIHANDLER_BLUETOOTH_WAIT_ERROR);
			}
			e.printStackTrace();
			return false;
		}

		return true;
	}

	// reset the data member
	public void uninit() {
		// Closes the streams, then the client socket, then the listener; each failure is logged
		// and the field is still cleared.
		if (null != mDataInput) {
			try {
				mDataInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mDataInput = null;
		}

		if (null != mDataOutput) {
			try {
				mDataOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mDataOutput = null;
		}

		if (null != mSocket) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSocket = null;
		}

		if (null != mServerSocket) {
			try {
				mServerSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mServerSocket = null;
		}
		mThis = null;
	}

	// use a blocked method to waiting for incoming connection
	public boolean waitForIncomingConnection() {
		try {
			// Blocks until a client connects or the server socket is closed. A null mServerSocket,
			// when initBTServerSocket failed or was skipped, lands in the catch below as an accept
			// error.
			mSocket = mServerSocket.accept(); // accept a incoming connection
			mDataInput = mSocket.getInputStream();
			mDataOutput = mSocket.getOutputStream();
			BluetoothDevice remoteDevice = mSocket.getRemoteDevice();

			Message m = new Message();
			m.what = DUNActivity.CONNECTION_DEVICE;
			m.obj = remoteDevice;

			// Sent with what CONNECTION_DEVICE and the remote device as obj.
			DUNActivity.mUIHandler.sendMessage(m);

		} catch (Exception e) {
			if (0 == DUNActivity.mMaskCloseReason) {
				DUNActivity.mMaskCloseReason |= DUNActivity.MASK_CLOSE_FROM_EXCEPTION;
				DUNActivity.mUIHandler.sendEmptyMessage(DUNActivity.UIHANDLER_BLUETOOTH_ACCEPT_ERROR);
			}
			e.printStackTrace();
			return false;
		}

		// when the first socket is connected, close the server socket
		try {
			// Only one client is served; closing the listener stops further connections while the
			// accepted socket stays open.
			mServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mServerSocket = null;

		return true;
	}
}
