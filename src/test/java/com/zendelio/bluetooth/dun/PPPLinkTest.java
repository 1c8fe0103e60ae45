/*
 * Talks to the phone over Pc's Bluetooth link at the AT-command and PPP level. The tests cover the
 * dial answer, framing with FCS across split reads, LCP and IPCP negotiation, and LCP termination.
 * Each test gets a new Pc and closes it afterwards. The last test calls the app's checksum and
 * escaping helpers directly on fixed vectors.
 */
package com.zendelio.bluetooth.dun;

import static com.zendelio.bluetooth.dun.Pc.IPCP;
import static com.zendelio.bluetooth.dun.Pc.LCP;
import static com.zendelio.bluetooth.dun.Pc.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPPLinkTest {
	private Pc pc;

	@Before
	public void connect() throws Exception {
		pc = new Pc();
	}

	@After
	public void hangUp() throws Exception {
		pc.close();
	}

	@Test
	public void dialIsAnsweredConnectAndOtherCommandsOk() throws Exception {
		pc.write("AT\r".getBytes());
		// Both answers are read by exact length: 6 characters for OK and 11 for CONNECT.
		assertEquals("\r\nOK\r\n", pc.readText(6));
		pc.write("ATDT*99#\r".getBytes());
		assertEquals("\r\nCONNECT\r\n", pc.readText(11));
	}

	@Test
	public void frameSplitAcrossReadsIsAnsweredAndBadFcsIsDropped() throws Exception {
		// An LCP Configure-Request with identifier 3 and length 8, carrying options 8 and 7 of two
		// bytes each.
		byte[] request = Pc.frame(LCP, bytes(1, 3, 0, 8, 8, 2, 7, 2));
		byte[] broken = request.clone();
		// Flips a bit in the byte before the closing flag so the FCS no longer matches; the phone
		// must then stay silent for 700 ms.
		broken[broken.length - 2] ^= 0x01;
		pc.write(broken);
		assertNull(pc.receive(700));

		// The first five bytes, a pause, then the rest: the phone must join the two reads into one
		// frame.
		pc.write(Arrays.copyOfRange(request, 0, 5));
		Thread.sleep(300);
		pc.write(Arrays.copyOfRange(request, 5, request.length));
		// The phone sends a Configure-Ack with the same identifier and options, then its own
		// request with identifier 28 carrying the same options.
		pc.expect(LCP, bytes(2, 3, 0, 8, 8, 2, 7, 2));
		pc.expect(LCP, bytes(1, 28, 0, 8, 8, 2, 7, 2));

		// a read that holds only the closing flag ends the cached frame
		pc.write(Arrays.copyOfRange(request, 0, request.length - 1));
		Thread.sleep(300);
		pc.write(bytes(0x7E));
		pc.expect(LCP, bytes(2, 3, 0, 8, 8, 2, 7, 2));
	}

	@Test
	public void lcpAcksKnownOptionsRejectsUnknownAndTerminates() throws Exception {
		// Options 2 (length 6) and 8 (length 2) are both acked.
		pc.send(LCP, bytes(1, 1, 0, 12, 2, 6, 0, 0, 0, 0, 8, 2));
		pc.expect(LCP, bytes(2, 1, 0, 12, 2, 6, 0, 0, 0, 0, 8, 2));
		pc.expect(LCP, bytes(1, 28, 0, 12, 2, 6, 0, 0, 0, 0, 8, 2));

		pc.send(LCP, bytes(1, 2, 0, 16, 2, 6, 0, 0, 0, 0, 5, 6, 0x11, 0x22, 0x33, 0x44));
		// Option 5 is not accepted: the Configure-Reject (code 4) returns only that option, so the
		// length drops from 16 to 4 + 6 = 10.
		pc.expect(LCP, bytes(4, 2, 0, 10, 5, 6, 0x11, 0x22, 0x33, 0x44));

		// another protocol's request (CCP) is rejected by handleInvalidFrame
		pc.send(0x80FD, bytes(1, 4, 0, 4));
		pc.expect(0x80FD, bytes(4, 4, 0, 4));

		// A Terminate-Request (5) gets a Terminate-Ack (6) with the same identifier. The app then
		// starts DUNService again and records the peer terminate as the close reason.
		pc.send(LCP, bytes(5, 3, 0, 4));
		pc.expect(LCP, bytes(6, 3, 0, 4));
		// The restart is posted from a background thread, so the looper is pumped for up to three
		// seconds.
		long deadline = System.currentTimeMillis() + 3000;
		while (shadowOf(pc.activity).peekNextStartedService() == null && System.currentTimeMillis() < deadline) {
			Pc.idle();
		}
		assertEquals(DUNService.class.getName(),
				shadowOf(pc.activity).getNextStartedService().getComponent().getClassName());
		assertEquals(DUNActivity.MASK_CLOSE_FROM_PEER_TERMINATE, DUNActivity.mMaskCloseReason);
	}

	@Test
	public void ipcpGivesTheAddressesAndConnects() throws Exception {
		pc.send(IPCP, bytes(1, 1, 0, 22, 3, 6, 0, 0, 0, 0, 0x81, 6, 0, 0, 0, 0, 0x83, 6, 0, 0, 0, 0));
		// Zeroed address and DNS options (3, 0x81, 0x83) draw a Configure-Nak (code 3) that fills
		// in the values. The connecting screen stays hidden until they are acked.
		pc.expect(IPCP, bytes(3, 1, 0, 22, 3, 6, 123, 185, 67, 232, 0x81, 6, 68, 28, 114, 91, 0x83, 6, 68, 28, 122, 93));
		Pc.idle();
		assertEquals(View.GONE, pc.activity.findViewById(R.id.connecting_layout).getVisibility());

		// Sending back exactly the offered values gets an Ack (code 2) and brings up the
		// connecting screen.
		pc.send(IPCP, bytes(1, 2, 0, 22, 3, 6, 123, 185, 67, 232, 0x81, 6, 68, 28, 114, 91, 0x83, 6, 68, 28, 122, 93));
		pc.expect(IPCP, bytes(2, 2, 0, 22, 3, 6, 123, 185, 67, 232, 0x81, 6, 68, 28, 114, 91, 0x83, 6, 68, 28, 122, 93));
		Pc.idle();
		assertEquals(View.VISIBLE, pc.activity.findViewById(R.id.connecting_layout).getVisibility());
	}

	@Test
	public void ipcpRejectsUnknownOptionThenRequestsItsOwn() throws Exception {
		pc.send(IPCP, bytes(1, 5, 0, 14, 3, 6, 0, 0, 0, 0, 0x90, 4, 1, 2));
		// The unknown option 0x90 is rejected alone (length 4 + 4 = 8). The phone then sends its
		// own request with identifier 28 and option 3.
		pc.expect(IPCP, bytes(4, 5, 0, 8, 0x90, 4, 1, 2));
		pc.expect(IPCP, bytes(1, 28, 0, 10, 3, 6, 123, 185, 67, 232));
	}

	// dunlib on known vectors
	@Test
	public void checksumsAndEscapingMatchKnownVectors() {
		// A sample IPv4 header that holds its own checksum 0xb861, so it sums to 0; with the field
		// cleared, the sum gives back 0xb861.
		byte[] header = bytes(0x45, 0, 0, 0x73, 0, 0, 0x40, 0, 0x40, 0x11, 0xb8, 0x61, 192, 168, 0, 1, 192, 168, 0, 199);
		assertEquals(0, IPHandler.calculateChecksum(header, 20));
		header[10] = header[11] = 0;
		assertEquals(0xb861, IPHandler.calculateChecksum(header, 20));
		// A single byte 1 is padded to the word 0x0100, whose complement is 0xFEFF.
		assertEquals(0xFEFF, IPHandler.calculateChecksum(bytes(1), 1));

		PACKET check = new PACKET(13);
		// The nine ASCII digits sit at offsets 1 to 9 of a 13-byte packet, and 0x906E is the FCS
		// expected for them.
		System.arraycopy("123456789".getBytes(), 0, check.mData, 1, 9);
		assertEquals(0x906E, PPPHelper.calcPppCheckSum(check));

		PACKET plain = new PACKET(4);
		plain.mData = bytes(0x7E, 0x7D, 0x01, 0x41);
		PACKET escaped = new PACKET(8);
		PPPHelper.escapePacket(plain, escaped);
		// 0x7E, 0x7D and the control byte 0x01 are each sent as 0x7D followed by the byte XOR
		// 0x20, while 0x41 passes through unchanged.
		assertArrayEquals(bytes(0x7D, 0x5E, 0x7D, 0x5D, 0x7D, 0x21, 0x41), Arrays.copyOf(escaped.mData, escaped.mLength));
		PACKET back = new PACKET();
		PPPHelper.unescapePacket(escaped, back);
		// Unescaping must give back the original four bytes.
		assertArrayEquals(plain.mData, Arrays.copyOf(back.mData, back.mLength));
	}
}
