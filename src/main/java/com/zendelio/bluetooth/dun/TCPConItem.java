/*
 * Relays one TCP connection between the host on the PPP link and a real Internet socket. As a
 * thread, run() opens the socket, starts a SockReadThread for Internet-to-host data, answers the
 * host with a SYN-ACK, and then drains host data queued by onSendData() into the socket,
 * acknowledging each write. Every segment sent to the host uses mRecvSeqNum as its sequence and
 * mSendSeqNum as its acknowledgement, gets a checksum, and is wrapped in IP and PPP by
 * doTcpPacket(). The public sequence fields and flags are shared with SockReadThread, and the
 * synchronized builders keep their updates in order. close() tears everything down and chooses
 * whether the host gets a FIN, an RST or nothing.
 */
package com.zendelio.bluetooth.dun;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public final class TCPConItem extends Thread {
    /**
     * IP protocol number for TCP, used for both the checksum pseudo-header and the IP frame.
     */
    private static final int TCP_PROTOCOL = 6;
	/**
	 * Window of 10240 bytes, advertised in every segment sent to the host.
	 */
	private static final int WIN_SIZE = 2048*5;

    public static final int mTcpStateNotConnected   = 0;
    public static final int mTcpStateConnecting     = 1;
    public static final int mTcpStateHalfConnected  = 2;    // socket connected, sync ack package being sent
    public static final int mTcpStateConnected      = 3;        
    public static final int mTcpStateHalfDisconnected = 4;
    public static final int mTcpStateClientGone     = 5;    // set on every item by TCPConMap.removeAll()
    public static final int mTcpStateConnectionFail = 6;   
    
    private static byte [] mTcpHeaderOptions = new byte[] { 0x02, 0x04, 0x05, (byte)0x96 };
    
    /**
     * close() decides from this value whether to send a FIN, an RST or nothing.
     */
    public int mState;    
    /**
     * True when the last segment sent to the host already carried the current acknowledgement, so
     * doSendDataAckPacket() has nothing to add.
     */
    public boolean mSendSeqAlreadyAcked;    
    /**
     * Acknowledgement number sent to the host. doSynAckPacket() adds one for the host's SYN, and
     * close() adds one before an RST.
     */
    public int mSendSeqNum;
    /**
     * Sequence number of the next byte sent to the host. It grows by each data length and by one
     * for a SYN, FIN or RST.
     */
    public int mRecvSeqNum;
    public int mInitSendSeqNum;
    public int mInitRecvSeqNum;    
    public int mMaxRecvSeq;     // maximum acceptable receive sequence value    
    
    public String mServer;    //IP to dial    
    public int mPort;      //port to dial

    public SockReadThread mSockReadThread = null;
    
	private CON_KEY mKey;  	
	private Socket mSocketConnection = null;
	public InputStream mSocketInput = null;
	private OutputStream mSocketOutput = null;
	public boolean mWaitingRecvWindow = false;   // sockReadThread suspend flag			
	private long mThreadId = -1;
	/**
	 * Queue of host packets: onSendData() fills it and run() empties it into the socket.
	 */
	private Bucket mSocketWriteBucket = new Bucket();  // for dataPacket queue
	/**
	 * Set by close(), and polled by run() and SockReadThread so both loops can stop.
	 */
	public boolean mClosed = false;	
	    
    public TCPConItem(CON_KEY key) {    	
    	mKey = key;
    	mState = mTcpStateNotConnected; 
    	mSendSeqAlreadyAcked = false;    	

    	// The int cast keeps the low 32 bits of the millisecond clock. mInitRecvSeqNum stays fixed
    	// for the SYN-ACK, while mRecvSeqNum moves on from it.
    	long sysTime = System.currentTimeMillis();
    	mInitRecvSeqNum = (int)(sysTime&0xFFFFFFFF);
    	mRecvSeqNum = (int)(sysTime&0xFFFFFFFF);
    	
        mServer = Utils.ipToString(mKey.mRemoteIp);
        mPort = mKey.mRemotePort;
	}    
	
	/**
	 * Acts once: mClosed is set first, so later calls return at once, unless a socket was opened
	 * since (a close that came while run() was connecting). An item still in
	 * mTcpStateNotConnected is left as is. The input stream is closed before the reader is
	 * released, so the reader finds either mClosed or a failing read and ends.
	 */
	public synchronized void close(String printable) {
		if ((mClosed == false || mSocketConnection != null) && mState != mTcpStateNotConnected) {
		
			mClosed = true;
			
			// Wakes run() if it is blocked waiting on the write bucket, so the writer loop can
			// end.
			if (mSocketWriteBucket.mWaiting) {
				try {
					this.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (mSocketInput != null) {
				try {
					mSocketInput.close();
					mSocketInput = null;
				} catch (Exception e) {
					mSocketInput = null;
					errorLog(e.toString());
				}
			}
			
			if (mSockReadThread != null) {
				// interrupt the SockReadThread from wait state
				if (mWaitingRecvWindow) {
					try {
						mSockReadThread.interrupt();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (mSockReadThread.mWaiting) {
					mSockReadThread.stateChangedWakeup();
				}
				
				// Drops only this reference. The reader holds its own TCPConItem, which it looked
				// up in the map.
				mSockReadThread = null;
			}
	
			if (mSocketOutput != null) {
				try {
					mSocketOutput.close();
					mSocketOutput = null;
				} catch (Exception e) {
					mSocketOutput = null;
					errorLog(e.toString());
				}
			}
			
			if (mSocketConnection != null) {
				try {
					mSocketConnection.close();
					mSocketConnection = null;
				} catch (Exception e) {
					mSocketConnection = null;
					errorLog(e.toString());
				}
	
				// A connection that reached the SYN-ACK gets a FIN.
				if (mState == TCPConItem.mTcpStateConnected
						|| mState == TCPConItem.mTcpStateHalfConnected) {
					// The state moves on before the FIN is built with the current mRecvSeqNum.
					updateState(TCPConItem.mTcpStateHalfDisconnected);
					doDisconnectPacket(false);
				}
			}
			// A failed connect has no socket; it gets an RST that acknowledges the host's SYN. Any
			// other state sends nothing to the host.
			if (mState == TCPConItem.mTcpStateConnectionFail) {
				mSendSeqNum += 1;
				doDisconnectPacket(true);
			}
		}
	}

    /**
     * Builds a header-only segment (data offset 5 words, 20 bytes) with ACK set, plus either RST
     * or FIN. It then checksums it and sends it.
     */
    public synchronized void doDisconnectPacket(boolean isReset) {
		TCP_HDR tcpHdr = new TCP_HDR();
		tcpHdr.mSourcePort = mKey.mRemotePort;
		tcpHdr.mDestPort = mKey.mLocalPort;
		tcpHdr.mSequence = mRecvSeqNum;
		tcpHdr.mAcknowledge = mSendSeqNum;
		tcpHdr.mAck = 1;
		tcpHdr.mWindow = WIN_SIZE;
		tcpHdr.mDataOffset = 5;

		if (isReset) {
			tcpHdr.mRst = 1;
		} else {
			tcpHdr.mFin = 1;
		}
	
		PACKET tcpPacket = new PACKET();
		tcpPacket.mLength = TCP_HDR.TCP_HEADER_SIZE;
		tcpPacket.mPosition = 0;	    	
		tcpPacket.mData = tcpHdr.toBytes();
		
		// If toBytes() yields null, nothing is sent and mRecvSeqNum stays the same.
		if (tcpPacket.mData != null) {
    		// Calculate TCP Checksum
    		int checksum =
    			TCPHandler.calculateTcpChecksum
    			(tcpPacket, mKey.mRemoteIp,
    					NCPHandler.mPppIp, TCP_PROTOCOL);

    		tcpPacket.setNetWord(TCP_HDR.checksumOffset(), checksum);

    		mRecvSeqNum++;  // advance past the FIN/RST
    		doTcpPacket(tcpPacket);
		}
	}

	/**
	 * Wraps bytes read from the Internet in a PSH/ACK segment and sends it, but only if they end
	 * at or before mMaxRecvSeq. Otherwise the data is not forwarded and no counter changes.
	 */
	public synchronized void doReceivedDataPacket(PACKET dataPacketInternet) {

		// Example: mMaxRecvSeq 5000, mRecvSeqNum 4000, length 1024 gives -24, so the packet is
		// skipped. SockReadThread normally waits for room first.
		int cache = mMaxRecvSeq - (mRecvSeqNum + dataPacketInternet.mLength);
		if (cache >= 0) {
			PACKET tcpPacketBT = new PACKET();
			tcpPacketBT.mLength = dataPacketInternet.mLength + TCP_HDR.TCP_HEADER_SIZE;
			tcpPacketBT.mData = new byte[tcpPacketBT.mLength];
			
			TCP_HDR tcpHeader = new TCP_HDR();
			//build TCP header
			tcpHeader.mSourcePort = mKey.mRemotePort;
			tcpHeader.mDestPort = mKey.mLocalPort;
			tcpHeader.mSequence = mRecvSeqNum;
			tcpHeader.mAcknowledge = mSendSeqNum;
			tcpHeader.mAck = 1;
			tcpHeader.mPsh = 1;
			tcpHeader.mDataOffset = 5;			
			tcpHeader.mWindow = WIN_SIZE;
		
			// copy tcpHeader to packet created above .... memcpy()
			byte[] tcpHdr = tcpHeader.toBytes();
			if (tcpHdr != null && dataPacketInternet.mData != null) {
	    		Utils.memcpy(tcpPacketBT.mData, 0, tcpHdr, 0, TCP_HDR.TCP_HEADER_SIZE);
				
				// copy data to packet created above	at position 20....memcpy()
				Utils.memcpy(tcpPacketBT.mData, TCP_HDR.TCP_HEADER_SIZE, 
						dataPacketInternet.mData, dataPacketInternet.mPosition, 
						dataPacketInternet.mLength);

	    		tcpPacketBT.mPosition = 0;
	
	    		// Calculate TCP Checksum
	    		int checksum =
	    			TCPHandler.calculateTcpChecksum
	    			(tcpPacketBT, mKey.mRemoteIp,
	    					NCPHandler.mPppIp, TCP_PROTOCOL);
	
	    		tcpPacketBT.setNetWord(TCP_HDR.checksumOffset(), checksum);
	
	    		mRecvSeqNum += dataPacketInternet.mLength;
	    		// This segment carries the ACK, so a pending pure ACK from run() is skipped.
	    		mSendSeqAlreadyAcked = true;
	    		doTcpPacket(tcpPacketBT);
			}
		}
    }

	/**
	 * Sends a pure ACK for host data just written, at most once until run() clears
	 * mSendSeqAlreadyAcked again.
	 */
	public synchronized void doSendDataAckPacket() {

		if (mSendSeqAlreadyAcked == false) {
			mSendSeqAlreadyAcked = true;
		} else {

			return;
		}
	
		TCP_HDR tcpHdr = new TCP_HDR();
		tcpHdr.mSourcePort = mKey.mRemotePort;
		tcpHdr.mDestPort = mKey.mLocalPort;
		tcpHdr.mSequence = mRecvSeqNum;
		tcpHdr.mAcknowledge = mSendSeqNum;
		tcpHdr.mAck = 1;
		tcpHdr.mDataOffset = 5;
		
		tcpHdr.mWindow = WIN_SIZE;
	
	    PACKET tcpPacket = new PACKET();
	    tcpPacket.mLength = TCP_HDR.TCP_HEADER_SIZE;
	    tcpPacket.mData = tcpHdr.toBytes();
	    tcpPacket.mPosition = 0;
	    
		if ( tcpPacket.mData != null) {
    		// Calculate TCP Checksum
	    	 int checksum =
	    		TCPHandler.calculateTcpChecksum
	    		(tcpPacket, mKey.mRemoteIp,
	    					NCPHandler.mPppIp, TCP_PROTOCOL);
	
	    	 tcpPacket.setNetWord(TCP_HDR.checksumOffset(), checksum);
	    	 doTcpPacket(tcpPacket);
		}
	}    
	
	public synchronized void doSynAckPacket() {

		// Sized for the base header plus the four option bytes that follow it.
		PACKET tcpPacket = new PACKET(TCP_HDR.TCP_HEADER_SIZE + mTcpHeaderOptions.length);
		TCP_HDR tcpHdr = new TCP_HDR();

		tcpHdr.mSourcePort = mKey.mRemotePort;
		tcpHdr.mDestPort = mKey.mLocalPort;

		tcpHdr.mSequence = mInitRecvSeqNum;
		// Acknowledges the host's SYN, so mSendSeqNum must already hold the host's initial
		// sequence number.
		mSendSeqNum += 1;
		tcpHdr.mAcknowledge = mSendSeqNum;
		tcpHdr.mAck = 1;
		tcpHdr.mSyn = 1;
		// Header length in units of CommonData.IP_TCP_HDR_SIZE_UNIT, with the options counted.
		tcpHdr.mDataOffset = tcpPacket.mLength / CommonData.IP_TCP_HDR_SIZE_UNIT;

		tcpHdr.mWindow = WIN_SIZE;

		// copy tcpHeader to packet created above....memcpy()
		byte[] tcpHd = tcpHdr.toBytes();
		if( tcpHd != null) {

    		Utils.memcpy(tcpPacket.mData, 0, tcpHd, 0, TCP_HDR.TCP_HEADER_SIZE);
    		
    		// copy  TcpHeaderOptions to packet created above at position 20....memcpy()
    		Utils.memcpy(tcpPacket.mData, TCP_HDR.TCP_HEADER_SIZE, mTcpHeaderOptions, 0,
    				mTcpHeaderOptions.length);

    		tcpPacket.mPosition = 0;

    		// Calculate TCP Checksum
    	    int checksum =
    	    	TCPHandler.calculateTcpChecksum
    	    	(tcpPacket, mKey.mRemoteIp,
    					NCPHandler.mPppIp, TCP_PROTOCOL);

    	    tcpPacket.setNetWord(TCP_HDR.checksumOffset(), checksum);

    	    mRecvSeqNum += 1;  // advance past the SYN
    	    doTcpPacket(tcpPacket);
		}
	}

	/**
	 * Not synchronized. The segment is dropped silently while the net server is absent or not
	 * running.
	 */
	public void doTcpPacket(PACKET dataPacketTCP) {
		if (NetServerThread.mThis == null || !NetServerThread.getInstanceOf().isRunning() ) {
			return;
		}		

		PACKET dataPacketIP = new PACKET();
		IPHandler.buildIPFrame(dataPacketIP, dataPacketTCP,
				mKey.mRemoteIp, NCPHandler.mPppIp, TCP_PROTOCOL, 0);

		// A negative start offset from the IP builder is clamped to 0 before PPP framing.
		if (dataPacketIP.mPosition < 0) {
			dataPacketIP.mPosition = 0;
		}
		PPPHandler.buildAndSendPppFrame(dataPacketIP, CommonData.PROTOCOL_IP);

	}

	public void log(String printable) {
		TCPHandler.log(TCPHandler.TAG, "==>WriteInternetThread" + mThreadId + " " + printable);
	}

	public void errorLog(String printable) {
		TCPHandler.errorLog(TCPHandler.TAG, "==>WriteInternetThread" + mThreadId + " " + printable);
	}

	/**
	 * Packets that arrive before start() or after run() has returned are logged and dropped.
	 */
	public void onSendData(PACKET dataPacketBT) {
		if (this.isAlive()) {
			mSocketWriteBucket.pushPacket(dataPacketBT);
		} else {
			TCPHandler.log(TCPHandler.TAG, "the dataPacket can not be transmitted, the Thread has been destoryed");
		}
	}

	@Override
    public void run() {
		mThreadId = Thread.currentThread().getId();

		if (NetServerThread.mThis == null || !NetServerThread.getInstanceOf().isRunning()  ) {
			return;
		}
		
		// States go NotConnected, then Connecting, then HalfConnected on success or ConnectionFail
		// if no socket opens.
		updateState(mTcpStateConnecting);
		try {
			
		    mSocketConnection = new Socket(mServer, mPort);
		    
		} catch (UnknownHostException e) {
			  errorLog("socket create fail: UnknownHost");
		} catch (Exception e) {
			  errorLog("socket create fail: IO problem");
		}
		
		if (mSocketConnection == null) {
			// remove() calls close(), which sends the host an RST. The close() after it returns at
			// once because mClosed is already set. If the map is null, nothing is sent.
			mState = mTcpStateConnectionFail;
			
			TCPConMap tcpConMap = TCPHandler.getTcpConMap();
			if (tcpConMap != null) {		
				tcpConMap.remove(mKey);
				close("socket create fail, need close the connection");
			}
			return;
		
		} else {
			// A close() that came during the connect left mClosed set. Calling close() again now
			// releases the new socket, and since the state is Connecting, it sends nothing to the
			// host.
			if (mClosed || NetServerThread.mThis == null || !NetServerThread.getInstanceOf().isRunning()) {
				close("bt unconnected error");
				return;
			}
		}
		updateState(mTcpStateHalfConnected);		

		try {

			mSocketInput = mSocketConnection.getInputStream();
			mSocketOutput = mSocketConnection.getOutputStream();
			// The reader finds this item through the map by key and blocks until
			// stateChangedWakeup().
			mSockReadThread = new SockReadThread(mKey);
			mSockReadThread.start();
			// undate the sendSeqNum to my self; the host's ACK to it finds the reader started
			doSynAckPacket();
		
			while (NetServerThread.mThis != null && NetServerThread.getInstanceOf().isRunning()) {
				Object getObj	= mSocketWriteBucket.popPacket();
				if (getObj instanceof PACKET) {
					mSocketOutput.write(((PACKET) getObj).mData,
							((PACKET) getObj).mPosition,
							((PACKET) getObj).mLength);
					mSocketOutput.flush();
	
					// Cleared after every socket write, so the next call sends an ACK unless a
					// data segment to the host has already carried one.
					mSendSeqAlreadyAcked = false;
					doSendDataAckPacket();
				} else {										
					// Any result that is not a PACKET ends the writer and closes the connection.
					close("no data need to read, thread over");
					return;
				}					
			}
			// Reached when the net server stops running.
			close("NetServerThread not connected, error, thread return");

		} catch (IOException e) {	
			close("error: can not get socket IO stream");
		} catch (Exception e) {
			close("error: other error");
		}
	}    
    
    /**
     * A plain, unsynchronized assignment, also used by TCPConMap.removeAll().
     */
    public void updateState(int stateIn) {
    	mState = stateIn;
    }
    
}
