package com.zendelio.bluetooth.dun;

import java.net.SocketTimeoutException;

/**
 * Relays one connection's Internet-to-host direction. It blocks first until stateChangedWakeup()
 * releases it, then reads the socket and hands each chunk to the TCPConItem for the same key.
 */
public final class SockReadThread extends Thread {

	public static final int SOCK_BUF = 1024;
	
	private CON_KEY mConKey = null;
	private Object mSynFlag = new Object();	
	public boolean mWaiting = true;    // this thread should start from STATE_WAITTING
	private long mThreadId = -1;
		
	public SockReadThread(CON_KEY conKey) {
		mConKey = conKey;	
	}

	public void log(String printable) {
		TCPHandler.log(TCPHandler.TAG, "==>ReadInternetThread" + mThreadId + " " + printable);
	}

	public void errorLog(String printable) {
		TCPHandler.errorLog(TCPHandler.TAG, "==>ReadInternetThread" + mThreadId + " " + printable);
	}	

	/**
	 * Returns at once if the wakeup already came; a wakeup without it, or an exception while
	 * waiting, waits on.
	 */
	public void stateWaiting() {
		synchronized (mSynFlag) {
			while (mWaiting) {
				try {
					mSynFlag.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
		}
	}

	/**
	 * Clears mWaiting before notifying, so a later stateWaiting() returns immediately. A second
	 * call does nothing.
	 */
	public void stateChangedWakeup() {
		synchronized (mSynFlag) {
			if (mWaiting) {
				mWaiting = false;
				mSynFlag.notify();
			}
		}
	}

	@Override
    public void run() {
		mThreadId = Thread.currentThread().getId();
		
		PACKET dataPacket = new PACKET(SOCK_BUF);
		int byteRead = 0;

		if (NetServerThread.mThis == null || !NetServerThread.getInstanceOf().isRunning() ) {
			return;
		}
		
		// find the TCPConItem's item	
		TCPConMap tcpConMap = TCPHandler.getTcpConMap();
		// The item is looked up by key, so TCPConMap.add() must put it in the map before this
		// thread runs.
		if (tcpConMap == null) {
			return;
		}
		TCPConItem tcpConItem = tcpConMap.find(mConKey);		
		if (tcpConItem == null) {
			return;
		}
		
		// wait until stateChangedWakeup() is called
		stateWaiting();

		// check the tcpConItem connect state whether should read the data from Internet
		if (tcpConItem.mState != TCPConItem.mTcpStateHalfConnected) {		

			try {
				
				while (NetServerThread.mThis != null && NetServerThread.getInstanceOf().isRunning()) {
					if (tcpConItem.mClosed == true) {
						break;
					}

					if (tcpConItem.mSocketInput != null) {
						int window = Utils.minus(tcpConItem.mMaxRecvSeq, tcpConItem.mRecvSeqNum);
						// Reading pauses while less than one full buffer fits before mMaxRecvSeq,
						// so one read cannot overrun the host's limit. TCPConItem.close()
						// interrupts this wait. The window is read again once the flag is up, so a
						// host ACK that came in between is not missed.
						if (window < SOCK_BUF ) {
							// bt host already can not receive any data
							// suspend read internet				
							synchronized(this) {
								tcpConItem.mWaitingRecvWindow = true;
								try {
									if (Utils.minus(tcpConItem.mMaxRecvSeq, tcpConItem.mRecvSeqNum) < SOCK_BUF) {
										this.wait();
									}
								} catch (Exception e) {
									errorLog(e.toString());
								}
								tcpConItem.mWaitingRecvWindow = false;
							}	
							
							if (tcpConItem.mClosed == true || NetServerThread.mThis == null || !NetServerThread.getInstanceOf().isRunning()) {
								break;
							}
						}

						// read the data from Intenet
						try{
					    	byteRead = tcpConItem.mSocketInput.read(dataPacket.mData);
						}catch(SocketTimeoutException e){
							// time out failed
							
							errorLog("socket time out exception");
							byteRead = 0;
						}
						if (byteRead > 0) {
							dataPacket.mLength = byteRead;
							tcpConItem.doReceivedDataPacket(dataPacket);
						} else if (byteRead == -1) {
							tcpConItem.close("Internet close the connection, data has received over");
						}
					}
				}

			} catch (Exception e) {
				tcpConItem.close("Unexpected problem, Data has received from Internet over");
			}
		}	
			
	}
}
