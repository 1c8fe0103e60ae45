/*
 * Carries UDP between the PPP link and UDPMap's sockets. Incoming datagrams are stripped of their
 * header and passed on with a connection key, and replies are wrapped in UDP, IP and PPP framing
 * and sent back.
 */
package com.zendelio.bluetooth.dun;

public class UDPHandler 
{
	public static final int PORT_DNS = 53;

	public static boolean handleUdpPacket(PACKET ipPacket, int srcIp, int desIp) 
	{
		boolean rt = false;

		UDP_HDR hdr = UDP_HDR.fromBytes(ipPacket.mData, ipPacket.mPosition);
		if(hdr != null)
		{
			PACKET udpPacket = new PACKET();
			udpPacket.mData = ipPacket.mData;
			// The payload length comes from the IP payload length, not from the UDP length field.
			udpPacket.mPosition = ipPacket.mPosition + UDP_HDR.UDP_HEADER_SIZE;
			udpPacket.mLength = ipPacket.mLength - UDP_HDR.UDP_HEADER_SIZE;

			CON_KEY conKey = new CON_KEY();

			conKey.mRemoteIp = desIp;
			conKey.mRemotePort = hdr.mDestPort;
			conKey.mLocalPort = hdr.mSrcPort;

			rt = UDPMap.onNewUdpRequest(conKey, udpPacket);
		}
		return rt;
	}

	public static void sendUdpResponse(byte[] dataBytes,
			CON_KEY conKey) 
	{
		UDP_HDR sendHdr = new UDP_HDR();
		// Ports are swapped so the reply comes from the remote side to the local port; e.g. 40
		// data bytes give an mLength of 48.
		sendHdr.mSrcPort = conKey.mRemotePort;
		sendHdr.mDestPort = conKey.mLocalPort;
		sendHdr.mChecksum = 0;
		sendHdr.mLength = UDP_HDR.UDP_HEADER_SIZE + dataBytes.length;

		PACKET udpSendPacket = new PACKET(sendHdr.mLength);
		byte[] sendUdpBytes = sendHdr.toBytes();
		if(sendUdpBytes != null)
		{
			System.arraycopy(sendUdpBytes, 0, udpSendPacket.mData, 0, UDP_HDR.UDP_HEADER_SIZE);
			System.arraycopy(dataBytes, 0, udpSendPacket.mData, UDP_HDR.UDP_HEADER_SIZE, dataBytes.length);

			// The checksum is computed while the checksum field is still zero, over a
			// pseudo-header with the remote IP as source and the PPP address as destination.
			int tcpCheckSum = TCPHandler.calculateTcpChecksum(udpSendPacket, conKey.mRemoteIp, NCPHandler.mPppIp, IPHandler.PROTOCOL_UDP);
			udpSendPacket.setNetWord(UDP_HDR.UDP_CHECKSUM_OFFSET, tcpCheckSum); 

			PACKET sendFrame = new PACKET();
			IPHandler.buildIPFrame(sendFrame, udpSendPacket, conKey.mRemoteIp, NCPHandler.mPppIp, IPHandler.PROTOCOL_UDP, 0);
			PPPHandler.buildAndSendPppFrame(sendFrame, CommonData.PROTOCOL_IP);
		}
	}
}
