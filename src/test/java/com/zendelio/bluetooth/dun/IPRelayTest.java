package com.zendelio.bluetooth.dun;

import static com.zendelio.bluetooth.dun.Pc.IP;
import static com.zendelio.bluetooth.dun.Pc.PPP_IP;
import static com.zendelio.bluetooth.dun.Pc.u16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IPRelayTest {
	private static final byte[] LOCAL = { 127, 0, 0, 1 };
	/**
	 * These are the TCP flag bits as they sit in header byte 13.
	 */
	private static final int SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10, FIN = 0x01;
	/**
	 * The PC uses this fixed source port in every segment, and replies must come back to it.
	 */
	private static final int PC_PORT = 40000;
	private Pc pc;

	@Before
	public void dialUp() throws Exception {
		pc = new Pc();
		pc.dialUp();
	}

	@After
	public void hangUp() throws Exception {
		pc.close();
	}

	/**
	 * Adds the big-endian 16-bit words of data[from, to) to sum without folding. An odd last byte
	 * is padded with a zero low byte, so {0x01} adds 0x0100.
	 */
	private static int sum(byte[] data, int from, int to, int sum) {
		for (int i = from; i < to; i += 2) {
			sum += (data[i] & 0xFF) << 8 | (i + 1 < to ? data[i + 1] & 0xFF : 0);
		}
		return sum;
	}

	private static int checksum(byte[] data, int from, int to, int sum) {
		sum = sum(data, from, to, sum);
		// Folds the carries back in until the sum fits 16 bits, then complements it: 0x1FFFE folds
		// to 0xFFFF and gives 0. A header that already holds its own checksum therefore checks to
		// 0.
		while (sum >> 16 != 0) {
			sum = (sum & 0xFFFF) + (sum >>> 16);
		}
		return ~sum & 0xFFFF;
	}

	private static int pseudo(byte[] src, byte[] dst, int protocol, int length) {
		// This is the TCP/UDP pseudo-header: each address as two words, plus the protocol and the
		// segment length.
		return sum(src, 0, 4, 0) + sum(dst, 0, 4, 0) + protocol + length;
	}

	private static byte[] ip(int protocol, byte[] src, byte[] dst, byte[] payload) {
		ByteBuffer ip = ByteBuffer.allocate(20 + payload.length);
		// Writes version 4 with a 5-word header, the total length, a fixed identification, the
		// don't-fragment flag and TTL 64. The checksum is left at zero until the other fields are
		// set.
		ip.put((byte) 0x45).put((byte) 0).putShort((short) (20 + payload.length)).putShort((short) 0x4321)
				.putShort((short) 0x4000).put((byte) 64).put((byte) protocol).putShort((short) 0).put(src).put(dst)
				.put(payload);
		byte[] bytes = ip.array();
		// The checksum is written through the buffer into the same array, so bytes now carries it.
		ip.putShort(10, (short) checksum(bytes, 0, 20, 0));
		return bytes;
	}

	/** A TCP segment from the PC to 127.0.0.1:port, wrapped in IP. */
	private static byte[] tcp(int port, int seq, int ack, int flags, byte[] data) {
		ByteBuffer tcp = ByteBuffer.allocate(20 + data.length);
		// 0x50 sets the data offset to 5 words, a 20-byte header with no options; the window is
		// 0xFFFF, followed by a zero checksum and a zero urgent pointer.
		tcp.putShort((short) PC_PORT).putShort((short) port).putInt(seq).putInt(ack).put((byte) 0x50)
				.put((byte) flags).putShort((short) 0xFFFF).putInt(0).put(data);
		byte[] bytes = tcp.array();
		// The checksum goes at offset 16 and is computed over the whole segment plus the
		// pseudo-header from PPP_IP to 127.0.0.1.
		tcp.putShort(16, (short) checksum(bytes, 0, bytes.length, pseudo(PPP_IP, LOCAL, 6, bytes.length)));
		return ip(6, PPP_IP, LOCAL, bytes);
	}

	/** The next IP packet from the phone: from 127.0.0.1 to the PC, with valid checksums. */
	private byte[] receive(int protocol) throws Exception {
		byte[] frame = pc.receive();
		// The first two bytes of a frame body are the PPP protocol; the rest is the IP packet
		// itself.
		assertEquals(IP, u16(frame, 0));
		byte[] ip = Arrays.copyOfRange(frame, 2, frame.length);
		assertEquals(0, checksum(ip, 0, 20, 0));
		assertEquals(ip.length, u16(ip, 2));
		assertEquals(protocol, ip[9]);
		assertArrayEquals(LOCAL, Arrays.copyOfRange(ip, 12, 16));
		assertArrayEquals(PPP_IP, Arrays.copyOfRange(ip, 16, 20));
		byte[] payload = Arrays.copyOfRange(ip, 20, ip.length);
		// ICMP (protocol 1) has no pseudo-header, so the ICMP test checks its checksum itself.
		if (protocol != 1) {
			assertEquals(0, checksum(payload, 0, payload.length, pseudo(LOCAL, PPP_IP, protocol, payload.length)));
		}
		return payload;
	}

	/** Receives a TCP segment to the PC and checks its ports, numbers and flags; returns its data. */
	private byte[] expectTcp(int port, int seq, int ack, int flags) throws Exception {
		byte[] tcp = receive(6);
		assertEquals(port, u16(tcp, 0));
		assertEquals(PC_PORT, u16(tcp, 2));
		assertEquals(seq, ByteBuffer.wrap(tcp).getInt(4));
		assertEquals(ack, ByteBuffer.wrap(tcp).getInt(8));
		// The flag values used here stay below 0x80, so comparing them with the signed byte works.
		assertEquals(flags, tcp[13]);
		// The data starts at the header length, which is the upper nibble of byte 12 times 4.
		return Arrays.copyOfRange(tcp, (tcp[12] >> 4) * 4, tcp.length);
	}

	@Test
	public void tcpConnectsRelaysBothWaysAndCloses() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByAddress(LOCAL))) {
			int port = server.getLocalPort();
			pc.write(Pc.frame(IP, tcp(port, 1000, 0, SYN, new byte[0])));
			byte[] synAck = receive(6);
			assertEquals(port, u16(synAck, 0));
			// The SYN's sequence 1000 must be acked as 1001.
			assertEquals(1001, ByteBuffer.wrap(synAck).getInt(8));
			assertEquals(SYN | ACK, synAck[13]);
			// The SYN-ACK carries a maximum-segment-size option (kind 2, length 4) with the value
			// 0x0596, which is 1430.
			assertArrayEquals(Pc.bytes(0x02, 0x04, 0x05, 0x96), Arrays.copyOfRange(synAck, 20, 24));
			// The phone's next sequence number is its initial one plus 1 for the SYN.
			int phone = ByteBuffer.wrap(synAck).getInt(4) + 1;

			Socket host = server.accept();
			host.setSoTimeout(5000);
			pc.write(Pc.frame(IP, tcp(port, 1001, phone, ACK, new byte[0])));
			pc.write(Pc.frame(IP, tcp(port, 1001, phone, PSH | ACK, "hello".getBytes())));
			byte[] read = new byte[5];
			InputStream fromPc = host.getInputStream();
			// A single read may return fewer bytes than asked, so this loops until all five have
			// arrived.
			for (int n = 0; n < 5; n += fromPc.read(read, n, 5 - n)) {
			}
			assertEquals("hello", new String(read));
			// Five bytes sent from 1001 move the acknowledgement to 1006.
			expectTcp(port, phone, 1006, ACK);

			host.getOutputStream().write("world".getBytes());
			assertEquals("world", new String(expectTcp(port, phone, 1006, PSH | ACK)));

			// After "world" the phone's sequence is phone + 5. The FIN uses one more number, so
			// the phone acks 1007 and then sends its own FIN.
			pc.write(Pc.frame(IP, tcp(port, 1006, phone + 5, FIN | ACK, new byte[0])));
			expectTcp(port, phone + 5, 1007, ACK);
			expectTcp(port, phone + 5, 1007, FIN | ACK);
			// Reading -1 shows the relay closed its side of the host socket after the FIN.
			assertEquals(-1, fromPc.read());
			host.close();
		}
	}

	@Test
	public void tcpFinWithDataDeliversTheDataBeforeClosing() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByAddress(LOCAL))) {
			int port = server.getLocalPort();
			pc.write(Pc.frame(IP, tcp(port, 1000, 0, SYN, new byte[0])));
			int phone = ByteBuffer.wrap(receive(6)).getInt(4) + 1;
			Socket host = server.accept();
			host.setSoTimeout(5000);
			pc.write(Pc.frame(IP, tcp(port, 1001, phone, ACK, new byte[0])));
			// Three data bytes plus the FIN, sent from 1001, give an ack of 1001 + 3 + 1 = 1005.
			pc.write(Pc.frame(IP, tcp(port, 1001, phone, FIN | PSH | ACK, "bye".getBytes())));
			expectTcp(port, phone, 1005, ACK);
			expectTcp(port, phone, 1005, FIN | ACK);
			byte[] read = new byte[4];
			InputStream fromPc = host.getInputStream();
			for (int n = 0; n < 3; n += fromPc.read(read, n, 4 - n)) {
			}
			assertEquals("bye", new String(read, 0, 3));
			assertEquals(-1, fromPc.read());
			host.close();
		}
	}

	@Test
	public void tcpResetWhileConnectingClosesTheLateSocket() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByAddress(LOCAL));
				Socket first = new Socket(InetAddress.getByAddress(LOCAL), server.getLocalPort());
				Socket second = new Socket(InetAddress.getByAddress(LOCAL), server.getLocalPort())) {
			// the full backlog holds the phone's connect until the two queued ones are accepted
			int port = server.getLocalPort();
			pc.write(Pc.frame(IP, tcp(port, 1000, 0, SYN, new byte[0])));
			// The pauses give the relay time to begin its blocked connect and then to see the RST.
			Thread.sleep(300);
			pc.write(Pc.frame(IP, tcp(port, 1001, 0, RST, new byte[0])));
			Thread.sleep(300);
			// Accepting the two queued sockets frees the backlog, so the phone's late connect is
			// the one accepted next.
			server.accept().close();
			server.accept().close();
			server.setSoTimeout(10000);
			Socket host = server.accept();
			host.setSoTimeout(5000);
			// Reading -1 shows the relay closed the socket that connected after the RST.
			assertEquals(-1, host.getInputStream().read());
			host.close();
		}
	}

	@Test
	public void tcpSynToAClosedPortGetsReset() throws Exception {
		int port;
		// Closing the server at once leaves a port on which nothing listens.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByAddress(LOCAL))) {
			port = closed.getLocalPort();
		}
		pc.write(Pc.frame(IP, tcp(port, 5000, 0, SYN, new byte[0])));
		byte[] reset = receive(6);
		// The reset acks sequence 5000 + 1, counting the SYN.
		assertEquals(5001, ByteBuffer.wrap(reset).getInt(8));
		assertEquals(RST | ACK, reset[13]);
	}

	@Test
	public void udpGoesOutAndTheReplyComesBack() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByAddress(LOCAL))) {
			server.setSoTimeout(5000);
			int port = server.getLocalPort();
			// The UDP header gives length 12 (8 header bytes + 4 bytes of "ping") and a zero
			// checksum.
			byte[] udp = ByteBuffer.allocate(12).putShort((short) 5353).putShort((short) port).putShort((short) 12)
					.putShort((short) 0).put("ping".getBytes()).array();
			pc.write(Pc.frame(IP, ip(17, PPP_IP, LOCAL, udp)));
			DatagramPacket request = new DatagramPacket(new byte[100], 100);
			server.receive(request);
			assertEquals("ping", new String(request.getData(), 0, request.getLength()));

			server.send(new DatagramPacket("pong!".getBytes(), 5, request.getSocketAddress()));
			byte[] reply = receive(17);
			assertEquals(port, u16(reply, 0));
			assertEquals(5353, u16(reply, 2));
			// The reply's UDP length is 8 + 5 = 13 for "pong!".
			assertEquals(13, u16(reply, 4));
			assertEquals("pong!", new String(reply, 8, 5));

			// a header with options (IHL 6) is checked over all of its 24 bytes
			byte[] plain = ip(17, PPP_IP, LOCAL, udp);
			// Rebuilds the packet with 0x46 (IHL 6), puts four option bytes after the first 20,
			// raises the total length by 4, and clears the checksum before recomputing it over 24
			// bytes.
			ByteBuffer options = ByteBuffer.allocate(plain.length + 4).put((byte) 0x46).put(plain, 1, 19)
					.putInt(0x01010101).put(plain, 20, udp.length).putShort(2, (short) (plain.length + 4))
					.putShort(10, (short) 0);
			options.putShort(10, (short) checksum(options.array(), 0, 24, 0));
			pc.write(Pc.frame(IP, options.array()));
			server.receive(request);
			assertEquals("ping", new String(request.getData(), 0, request.getLength()));
		}
	}

	@Test
	public void icmpEchoIsAnsweredForTheLinkOnly() throws Exception {
		// An ICMP echo request (type 8) with identifier 0x1234, sequence 7 and five data bytes;
		// its checksum goes at offset 2.
		byte[] echo = Pc.bytes(8, 0, 0, 0, 0x12, 0x34, 0, 7, 'a', 'b', 'c', 'd', 'e');
		ByteBuffer.wrap(echo).putShort(2, (short) checksum(echo, 0, echo.length, 0));
		try (ServerSocket http = new ServerSocket(80, 5, InetAddress.getByAddress(LOCAL))) {
			// An echo from a source other than PPP_IP must get no answer within one second.
			pc.write(Pc.frame(IP, ip(1, Pc.bytes(123, 185, 67, 231), LOCAL, echo)));
			assertNull(pc.receive(1000));

			pc.write(Pc.frame(IP, ip(1, PPP_IP, LOCAL, echo)));
			byte[] reply = receive(1);
			// A valid ICMP checksum over the whole reply sums to 0.
			assertEquals(0, checksum(reply, 0, reply.length, 0));
			echo[0] = 0;
			// The reply must keep the identifier, sequence and data from offset 4 onward, with
			// type byte 0.
			assertArrayEquals(Arrays.copyOfRange(echo, 4, echo.length), Arrays.copyOfRange(reply, 4, reply.length));
			assertEquals(0, reply[0]);
		}
	}
}
