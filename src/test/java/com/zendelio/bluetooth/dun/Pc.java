package com.zendelio.bluetooth.dun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the PC: DUNActivity and DUNService run as Android would start them, and this end of the
 * Bluetooth link speaks AT commands and PPP with its own framing and FCS.
 */
final class Pc {
	static final int IP = 0x0021, IPCP = 0x8021, LCP = 0xC021;
	static final byte[] PPP_IP = { 123, (byte) 185, 67, (byte) 232 };

	final DUNActivity activity;
	final ServiceController<DUNService> service;
	final NetServerThread thread;
	final OutputStream out;
	final InputStream in;

	Pc() throws Exception {
		activity = Robolectric.buildActivity(DUNActivity.class).setup().get();
		service = Robolectric.buildService(DUNService.class, new Intent()).create().startCommand(0, 1);
		thread = NetServerThread.mThis;
		BluetoothServerSocket server = (BluetoothServerSocket) field(DUNBluetoothServer.getInstanceOf(), "mServerSocket");
		BluetoothSocket socket = shadowOf(server)
				.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		out = shadowOf(socket).getInputStreamFeeder();
		in = shadowOf(socket).getOutputStreamSink();
	}

	/** A private field that the app keeps to itself, such as DUNBluetoothServer's server socket. */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	void close() throws Exception {
		service.destroy();
		out.close();
		thread.join(5000);
	}

	/** Runs what the app's threads posted to the main thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void write(byte[] bytes) throws Exception {
		out.write(bytes);
		out.flush();
	}

	private int read(long deadline) throws Exception {
		while (in.available() == 0) {
			if (System.currentTimeMillis() > deadline) {
				return -1;
			}
			Thread.sleep(5);
		}
		return in.read();
	}

	String readText(int length) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		StringBuilder text = new StringBuilder();
		while (text.length() < length) {
			int b = read(deadline);
			if (b < 0) {
				fail("no answer, got \"" + text + "\"");
			}
			text.append((char) b);
		}
		return text.toString();
	}

	static int fcs(byte[] data, int from, int to) {
		int fcs = 0xFFFF;
		for (int i = from; i < to; i++) {
			fcs ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				fcs = (fcs & 1) != 0 ? (fcs >>> 1) ^ 0x8408 : fcs >>> 1;
			}
		}
		return ~fcs & 0xFFFF;
	}

	/** A whole escaped frame: flag, FF 03, protocol, data, FCS (low byte first), flag. */
	static byte[] frame(int protocol, byte... data) {
		byte[] body = new byte[data.length + 6];
		body[0] = (byte) 0xFF;
		body[1] = 0x03;
		body[2] = (byte) (protocol >> 8);
		body[3] = (byte) protocol;
		System.arraycopy(data, 0, body, 4, data.length);
		int fcs = fcs(body, 0, data.length + 4);
		body[data.length + 4] = (byte) fcs;
		body[data.length + 5] = (byte) (fcs >> 8);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x7E);
		for (byte b : body) {
			if (b == 0x7E || b == 0x7D || (b & 0xFF) < 0x20) {
				frame.write(0x7D);
				b ^= 0x20;
			}
			frame.write(b);
		}
		frame.write(0x7E);
		return frame.toByteArray();
	}

	void send(int protocol, byte... data) throws Exception {
		write(frame(protocol, data));
	}

	/** The next frame from the phone, unescaped and FCS-checked: protocol (2 bytes) and data. */
	byte[] receive(long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int b;
		do {
			b = read(deadline);
		} while (b >= 0 && b != 0x7E);
		while (b >= 0) {
			b = read(deadline);
			if (b == 0x7E && body.size() > 0) {
				byte[] frame = body.toByteArray();
				assertEquals("FCS", fcs(frame, 0, frame.length - 2),
						(frame[frame.length - 2] & 0xFF) | (frame[frame.length - 1] & 0xFF) << 8);
				assertEquals(0xFF, frame[0] & 0xFF);
				assertEquals(0x03, frame[1]);
				return Arrays.copyOfRange(frame, 2, frame.length - 2);
			}
			if (b == 0x7D) {
				body.write(read(deadline) ^ 0x20);
			} else if (b >= 0 && b != 0x7E) {
				body.write(b);
			}
		}
		return null;
	}

	byte[] receive() throws Exception {
		byte[] frame = receive(5000);
		assertTrue("no frame from the phone", frame != null);
		return frame;
	}

	/** Receives a frame and checks that it is exactly this protocol and data. */
	void expect(int protocol, byte... data) throws Exception {
		byte[] frame = receive();
		assertEquals(protocol, u16(frame, 0));
		assertEquals(Arrays.toString(data), Arrays.toString(Arrays.copyOfRange(frame, 2, frame.length)));
	}

	static int u16(byte[] b, int at) {
		return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
	}

	static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	/** Dials up and brings up LCP and IPCP, as a PC does before it sends IP. */
	void dialUp() throws Exception {
		write("ATDT*99#\r".getBytes());
		assertEquals("\r\nCONNECT\r\n", readText(11));
		send(LCP, bytes(1, 1, 0, 10, 2, 6, 0, 0, 0, 0));
		expect(LCP, bytes(2, 1, 0, 10, 2, 6, 0, 0, 0, 0));
		expect(LCP, bytes(1, 28, 0, 10, 2, 6, 0, 0, 0, 0));
		send(IPCP, bytes(1, 2, 0, 10, 3, 6, 123, 185, 67, 232));
		expect(IPCP, bytes(2, 2, 0, 10, 3, 6, 123, 185, 67, 232));
	}
}
