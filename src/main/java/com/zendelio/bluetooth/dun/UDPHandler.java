package com.zendelio.bluetooth.dun;

public class UDPHandler 
{
	public static final int PORT_DNS = 53;

	public static boolean handleUdpPacket(PACKET ipPacket, int srcIp, int desIp) 
	{
		UDP_HDR hdr = new UDP_HDR();
		boolean rt = false;

		PACKET udpPacket;
		hdr = UDP_HDR.fromBytes(ipPacket.mData, ipPacket.mPosistion);
		if(hdr != null)
		{
			udpPacket = new PACKET();
			udpPacket.mData = ipPacket.mData;
			udpPacket.mPosistion = ipPacket.mPosistion + 8;
			udpPacket.mLength = ipPacket.mLength - 8;

			CON_KEY conKey = new CON_KEY();

			conKey.mRemoteIp = desIp;
			conKey.mRemotePort = hdr.mDestPort;
			conKey.mLocalPort = hdr.mSrcPort;

			rt = UDPMap.onNewUdpRequest(conKey, udpPacket);
		}
		return rt;
	}

	public static void sendUdpReponse(byte[] dataBytes,
			CON_KEY conKey) 
	{
		PACKET udpSendPacket;
		UDP_HDR sendHdr = new UDP_HDR();
		sendHdr.mSrcPort = conKey.mRemotePort;
		sendHdr.mDestPort = conKey.mLocalPort;
		sendHdr.mChecksum = 0;
		sendHdr.mLength = 8 + dataBytes.length;

		udpSendPacket = new PACKET(sendHdr.mLength);
		byte[] sendUdpBytes = sendHdr.toBytes();
		if(sendUdpBytes != null)
		{
			System.arraycopy(sendUdpBytes, 0, udpSendPacket.mData, 0, 8);
			System.arraycopy(dataBytes, 0, udpSendPacket.mData, 8, dataBytes.length);

			// 17: UDP protocol number
			int tcpCheckSum = TCPHandler.calculateTcpChecksum(udpSendPacket, conKey.mRemoteIp, 2075739112, 17);
			udpSendPacket.setNetWord(6, tcpCheckSum); 

			PACKET sendFrame = new PACKET();
			IPHandler.buildIPFrame(sendFrame, udpSendPacket, conKey.mRemoteIp, 2075739112, 17, 0);
			// 33 (0x21): PPP protocol number for IP
			PPPHandler.buildAndSendPppFrame(sendFrame, 33);
		}
	}
}
