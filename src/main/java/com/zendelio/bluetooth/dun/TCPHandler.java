/*
 * Parses TCP segments taken from IP frames and drives per-connection state kept in a lazily
 * created TCPConMap, keyed by remote IP and the two ports. A SYN without ACK registers a new
 * TCPConItem. Plain segments advance its send sequence, update its receive window and hand any
 * payload to it. FIN or RST segments acknowledge the close, tear the connection down and drop the
 * entry. The pseudo-header checksum routine takes the protocol number as a parameter, so UDP uses
 * it too, and removeAll discards the map so the next packet builds a fresh one.
 */
package com.zendelio.bluetooth.dun;

import android.util.Log;

public final class TCPHandler 
{
	public static String TAG = "TCP";
	public static boolean DEBUG = CommonData.LOG_DEBUG;

	private static final int ONE_WORD_OFFSET = 16;

	//分离出高8位
	private static final int WORD_HIGH_BYTE_OFFSET = 8;

	//分离出低16位
	private static final int ONE_WORD_MASK = 0x0000FFFF;

	//分离出低8位
	private static final int ONE_BYTE_MASK = 0x000000FF;

	//求奇数的掩码
	private static final int NUMBER_ODD_MASK = 0x00000001;

	/**
	 * Shared by every call; null until the first TCP packet is handled and again after removeAll.
	 */
	private static TCPConMap mTcpConMap = null;

	/**
	 * 计算校验码
	 * @param packet    数据包
	 * @param srcIp     源IP地址
	 * @param destIp    目的IP地址
	 * @param protocol  协议号
	 * @return 校验和
	 */
	public static int calculateTcpChecksum(PACKET packet, int srcIp, int destIp, int protocol)
	{
		int sumresult = 0;

		PSEUDO_HEADER psdHeader = new PSEUDO_HEADER();
		psdHeader.mSrcIp = srcIp;
		psdHeader.mDestIp = destIp;
		psdHeader.mZero = 0;
		psdHeader.mProtocol = protocol;
		psdHeader.mLength = packet.mLength;

		int sizeofpacket = packet.mLength;
		int sizeofbuf = PSEUDO_HEADER.PSEUDO_HEADER_SIZE + sizeofpacket;

		byte[] psdBytes = psdHeader.toBytes();

		// An empty packet skips the computation and returns 0.
		if (sizeofpacket > 0)
		{
			// if sizeofbuf is an odd number, create a byte[] with one more element
			if ((sizeofbuf & NUMBER_ODD_MASK) != 0)
			{
				sizeofbuf += 1;
			}
			// The new array is zero-filled, so the padding byte adds nothing to the sum; e.g. a
			// 33-byte total becomes 34 with the last byte 0.
			byte[] placeHolder = new byte[sizeofbuf];

			System.arraycopy(psdBytes, 0, placeHolder, 0, PSEUDO_HEADER.PSEUDO_HEADER_SIZE);
			// Copies from the start of mData, not from mPosition, so the packet must begin at
			// index 0 of its array.
			System.arraycopy(packet.mData, 0, placeHolder, PSEUDO_HEADER.PSEUDO_HEADER_SIZE, sizeofpacket);

			sumresult = JniLib.calcIPCheckSum(placeHolder, placeHolder.length);
		}

		return sumresult;
	}

	/**
	 * Returns false only when the header can't be parsed or its length is out of range; every
	 * other segment yields true, including segments it ignores. srcIp is not part of the key.
	 */
	public static boolean handleTcpPacket(int ipId, PACKET ipPacket, int srcIp, int destIp) 
	{
		if(mTcpConMap == null)
		{
			mTcpConMap = new TCPConMap();
		}

		// Header length is mDataOffset times IP_TCP_HDR_SIZE_UNIT; a segment is rejected when that
		// is below the fixed 20-byte header or longer than the whole IP payload.
		TCP_HDR tcpHeader = TCP_HDR.fromBytes(ipPacket.mData, ipPacket.mPosition);

		//Process the Tcp Headers
		if(tcpHeader == null)
		{
			return false;
		}
		else if(tcpHeader.mDataOffset * CommonData.IP_TCP_HDR_SIZE_UNIT < TCP_HDR.TCP_HEADER_SIZE
				|| tcpHeader.mDataOffset * CommonData.IP_TCP_HDR_SIZE_UNIT > ipPacket.mLength)
		{
			return false;
		}
		else
		{
			// The payload view shares the IP frame's array and starts right after the header,
			// options included.
			PACKET tcpPacket = new PACKET();
			tcpPacket.mData = ipPacket.mData;
			tcpPacket.mPosition = ipPacket.mPosition + tcpHeader.mDataOffset * CommonData.IP_TCP_HDR_SIZE_UNIT;
			tcpPacket.mLength = ipPacket.mLength - tcpHeader.mDataOffset * CommonData.IP_TCP_HDR_SIZE_UNIT;

			// The segment's source port is the local side of the key, and its destination IP and
			// port are the remote side.
			CON_KEY conKey = new CON_KEY();
			conKey.mRemoteIp = destIp;
			conKey.mLocalPort = tcpHeader.mSourcePort;
			conKey.mRemotePort = tcpHeader.mDestPort;

			if(tcpHeader.mSyn != 0)
			{
				// Only an opening SYN creates an item. A repeated SYN for a known key leaves the
				// existing item unchanged, and a SYN carrying ACK is rejected by the assertion.
				if(tcpHeader.mAck == 0) 
				{
					TCPConItem item = mTcpConMap.find(conKey);
					if(item == null)
					{
						item = new TCPConItem(conKey);
						item.mInitSendSeqNum = tcpHeader.mSequence;
						item.mSendSeqNum = item.mInitSendSeqNum;
						// The first receive bound is the item's initial receive sequence plus the
						// window the peer advertised.
						item.mMaxRecvSeq = item.mInitRecvSeqNum + tcpHeader.mWindow;
						mTcpConMap.add(conKey, item);
					}
				}
				else
				{
					Utils.assertion(false, "Must GBook start link, Smart phone can not do it");
				}
			}
			else if(tcpHeader.mFin == 0 && tcpHeader.mRst == 0) 
			{
				TCPConItem localTcpConItem = mTcpConMap.find(conKey);
				if(localTcpConItem == null)
				{
					Utils.message("psh datas or ack, localTcpConItem == null");
				}
				else
				{
					int recvPushedSeq = tcpHeader.mSequence;
					int recvPushedBytes = tcpPacket.mLength;
					// The diff, via Utils.minus, is where this segment ends relative to
					// mSendSeqNum. E.g. seq 1000 with 100 bytes: if mSendSeqNum is 1100 the diff
					// is 0 and the segment is only re-acknowledged; if mSendSeqNum is 1000 the
					// diff is 100 and the data is new.
					int pushedBoundDiff = Utils.minus(recvPushedSeq + recvPushedBytes, localTcpConItem.mSendSeqNum);
					// A non-empty segment ending before mSendSeqNum is dropped without a reply;
					// empty segments such as pure ACKs always take the else branch.
					if(pushedBoundDiff <= 0 && tcpPacket.mLength > 0) 
					{
						if(pushedBoundDiff >= 0) 
						{
							localTcpConItem.mSendSeqAlreadyAcked = false;
							localTcpConItem.doSendDataAckPacket();
						}
					}
					else
					{
						localTcpConItem.mSendSeqNum = recvPushedSeq + recvPushedBytes;
						if(localTcpConItem.mState == TCPConItem.mTcpStateHalfDisconnected) 
						{
							mTcpConMap.remove(conKey);
						}
						else
						{
							// The peer's acknowledge plus its window is the highest sequence it
							// can accept, so it becomes the new receive bound.
							localTcpConItem.mMaxRecvSeq = tcpHeader.mWindow + tcpHeader.mAcknowledge;
							// A reader parked for lack of window is woken only once more than
							// SOCK_BUF bytes of room are available.
							if(localTcpConItem.mWaitingRecvWindow 
								&& Utils.minus(localTcpConItem.mMaxRecvSeq, localTcpConItem.mRecvSeqNum) > SockReadThread.SOCK_BUF)
							{
								if(localTcpConItem.mSockReadThread == null)
								{
									localTcpConItem.close("sockReadThread is not started");
								}
								else
								{
									synchronized(localTcpConItem.mSockReadThread)
									{
										localTcpConItem.mSockReadThread.notify();
									}
								}
							}

							// The first segment after the handshake moves a half-connected item to
							// connected and wakes its reader.
							if(localTcpConItem.mState == TCPConItem.mTcpStateHalfConnected) 
							{
								localTcpConItem.updateState(TCPConItem.mTcpStateConnected);
								localTcpConItem.mSockReadThread.stateChangedWakeup();
							}
							// Pure ACKs end here; only segments with payload clear the acked flag
							// and pass their data on.
							if(tcpPacket.mLength <= 0)
							{
								return true;
							}
							localTcpConItem.mSendSeqAlreadyAcked = false;

							localTcpConItem.onSendData(tcpPacket);
						}
					}
				}
			}
			else 
			{
				TCPConItem localTcpConItem = mTcpConMap.find(conKey);
				if(localTcpConItem != null)
				{
					if(tcpHeader.mFin != 0)
					{
						// FIN occupies one sequence number beyond its payload, e.g. from 500 with
						// 10 bytes of payload to 511.
						localTcpConItem.mSendSeqNum += tcpPacket.mLength + 1;
						localTcpConItem.mSendSeqAlreadyAcked = false;
						localTcpConItem.doSendDataAckPacket();
						// The item sends its own disconnect unless it is already
						// half-disconnected.
						if(localTcpConItem.mState != TCPConItem.mTcpStateHalfDisconnected)
						{
							localTcpConItem.doDisconnectPacket(false);
						}
					}
					// RST arrives here too; it skips the acknowledgement and only marks the client
					// gone before the entry is dropped.
					localTcpConItem.updateState(TCPConItem.mTcpStateClientGone);
					if(tcpHeader.mFin != 0 && tcpPacket.mLength > 0)
					{
						// The FIN's data is written after what is queued before it; the null
						// behind it makes the writer thread close the connection then.
						localTcpConItem.onSendData(tcpPacket);
						localTcpConItem.onSendData(null);
						// The entry is taken straight out of mConnections rather than through
						// remove(), so the writer thread ends the connection once it reaches the
						// null.
						mTcpConMap.mConnections.remove(conKey);
					}
					else
					{
						mTcpConMap.remove(conKey);
					}
				}
			}
		}		
		return true;
	}

	/**
	 * Debug dump of a parsed header; a flag is printed only when it is exactly 1, which is the
	 * only set value fromBytes produces.
	 */
	private static void logTCP_HDR(TCP_HDR h) 
	{
		StringBuilder strBder = new StringBuilder("\n ****\tTCP Header Datas\t****\n");

		strBder.append("Src Port:"+h.mSourcePort+"\t\tDest Port:"+h.mDestPort+"\n");
		strBder.append("Sequence:"+h.mSequence+"\t\t");
		strBder.append("Acknowledge:"+h.mAcknowledge+"\n");
		strBder.append("Data offset:"+h.mDataOffset+"\t");
		strBder.append("Window:"+h.mWindow+"\t");
		strBder.append("CheckSum:"+h.mChecksum+"\t");
		strBder.append("Urgent Pointer:"+h.mUrgentPointer+"\n");
		if (h.mUrg == 1)
		{
			strBder.append("Get URG,\t\t");
		}
		if (h.mAck == 1)
		{
			strBder.append("Get ACK,\t\t");
		}
		if (h.mPsh == 1)
		{
			strBder.append("Get PSH,\t\t");
		}
		if (h.mRst == 1)
		{
			strBder.append("Get RST,\t\t");
		}
		if (h.mSyn == 1)
		{
			strBder.append("Get SYN,\t\t");
		}
		if (h.mFin == 1)
		{
			strBder.append("Get FIN,\t\t");
		}
		strBder.append("\n");		
		log(TAG, strBder.toString());
	}

	/**
	 * Verbose output is gated by DEBUG, which starts from CommonData.LOG_DEBUG but is public and
	 * mutable.
	 */
	public static void log(String tag, String msg)
	{
		if(DEBUG)
			Log.v(tag, msg);

	}

	public static void errorLog(String tag, String msg)
	{
		if(DEBUG)
			Log.e(tag, msg);
	}

	public static TCPConMap getTcpConMap() 
	{
		return mTcpConMap;
	}

	/**
	 * Does nothing when no map exists. Afterwards getTcpConMap returns null until the next TCP
	 * packet is handled.
	 */
	public static void removeAll() 
	{
		if(mTcpConMap != null)
		{
			mTcpConMap.removeAll();
			mTcpConMap = null;
		}
	}

}
