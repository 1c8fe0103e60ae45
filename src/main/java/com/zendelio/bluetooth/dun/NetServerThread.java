/*
 * Bridges a Bluetooth serial link to the PPP code. run() waits for a connection and keeps reading
 * chunks, and divideReadData() answers AT commands and cuts the byte stream into whole
 * 0x7E-delimited frames. Frames go into the static mReadData queue, where a parse thread hands
 * each one to PPPHandler. Replies queued into mSendData by sendToPc() are written back by a sender
 * thread. Both worker threads start in the constructor and loop while mIsRunning is true, and the
 * streams and queues are static, so every thread shares one set.
 */
package com.zendelio.bluetooth.dun;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * this class receives data from pc station and send to pc station
 */
public class NetServerThread extends Thread 
{
	public static final int DEFAULT_RECEIVE_PACKET_SIZE = 4096;
    private static InputStream m_inputstream = null;
    private static OutputStream m_outputstream = null;
    
    private DUNBluetoothServer m_dunbluetoothserver = null;
    public PACKET mReceivePacket = null;
    
    public static Bucket mReadData = null;
    public static Bucket mSendData = null;
    PPPHandler mPppHandler = null;
    public boolean mIsRunning = false;
    
    public static NetServerThread mThis = null;
    
    public static byte mPieceBTData[] = null;//cache for a PPP frame split across BT reads
    
    public NetServerThread(String name) 
    {
    	super(name);
    	mReadData = new Bucket();
    	mSendData = new Bucket();
        // The receive buffer holds 8192 bytes although a read takes at most 4096, which leaves
        // room to prepend a cached partial frame; divideReadData() caps such a merge at 8192.
        mReceivePacket = new PACKET(8192);
        mPppHandler = new PPPHandler();
        mIsRunning = true;
        
        Thread parseThread = new Thread("parseThread"){
        	public synchronized void run() {
        		while(mIsRunning)
        		{
        			try
        			{
	        			 PACKET receivepacket = (PACKET)mReadData.popPacket();  	
	        			 if (receivepacket != null)
	        		 	     mPppHandler.parsePppPacket(receivepacket);
        			}catch(Throwable e) {
        				e.printStackTrace();
        			}	
        		}
        	}
        };
        parseThread.start();
        
        Thread senderThread = new Thread("sendThread"){
        	public synchronized void run() {
        		while(mIsRunning)
        		{
        			try
        			{
        				PACKET spk = (PACKET)mSendData.popPacket();
	        		 	try
	                    {
	        		 		if (spk != null){
	        		 			m_outputstream.write(spk.mData,0,spk.mLength);
	                    	}
	        		 	}catch (Exception e) {
	        		 		e.printStackTrace();
							// Only the first failure reaches the UI: the mask bit set here makes
							// later errors skip the message.
							if(DUNActivity.mMaskCloseReason == 0)
								{
								DUNActivity.mMaskCloseReason |= DUNActivity.MASK_CLOSE_FROM_EXCEPTION;   //connection lost
								DUNActivity.mUIHandler.sendEmptyMessage(DUNActivity.UIHANDLER_CONNECTION_ERROR);
								}
	        		 	}
        			}catch(Exception e) {
        				e.printStackTrace();
        			}
        		}
        	}
        };
        senderThread.start();
        
        // The worker threads are already running here, but m_outputstream is only assigned in
        // run() once a connection is accepted.
        m_dunbluetoothserver = DUNBluetoothServer.getInstanceOf();
        m_dunbluetoothserver.initBTServerSocket();
    }
    
    public static NetServerThread getInstanceOf() 
    {
    	// Builds one shared instance on first use; destroy() clears mThis so the next call builds
    	// a fresh one with new queues and threads.
    	if(mThis == null){
    		mThis = new NetServerThread("NetServerThread");
    	}
    	return mThis;
    }
 
    private void processBtInput() 
    {	
        try 
        {
            // mLength becomes the count actually read, at most 4096; a negative count at end of
            // stream takes the same failure path as an I/O error.
            mReceivePacket.mLength = m_inputstream.read(mReceivePacket.mData,0,DEFAULT_RECEIVE_PACKET_SIZE);
            if (mReceivePacket.mLength < 0)
                throw new IOException("end of stream");
        } catch (IOException e1) {
            if(DUNActivity.mMaskCloseReason == 0)
    		{
    			DUNActivity.mMaskCloseReason |= DUNActivity.MASK_CLOSE_FROM_EXCEPTION;   //connection lost
    			DUNActivity.mUIHandler.sendEmptyMessage(DUNActivity.UIHANDLER_CONNECTION_ERROR);
    		}
            e1.printStackTrace();
            // Clearing the flag ends the read loop in run() and both worker loops.
            mIsRunning = false;
            return;
        }
        divideReadData();    
    }
    
    private void checkBtConnection(PACKET receivepacket)
    {
		// Only the third byte is tested, so "ATD*99#" gets CONNECT while "ATZ" gets OK; either
		// reply is queued like a PPP frame and written by the sender thread.
		String BT_CONNECT = "\r\nCONNECT\r\n";
		String BT_OK = "\r\nOK\r\n";
       // "ATD..." (dial) is answered with CONNECT, any other AT command with OK
       if(receivepacket.mData[2] == 'D')
       {
            // The constructor sets mLength to the string's byte count, and its array is then
            // replaced by bytes of that same length.
            PACKET packet = new PACKET( BT_CONNECT.getBytes().length );
            packet.mData = BT_CONNECT.getBytes();
            packet.mPosition = 0;
            sendToPc(packet);
       }
       else
       {
    	    PACKET packet = new PACKET( BT_OK.getBytes().length );
            packet.mData = BT_OK.getBytes();
            packet.mPosition = 0;
            sendToPc(packet);
       }
    }
    
    public void destroy()
    {
    	mIsRunning = false;
    	// The null entries are passed over by the null checks in both worker loops, which then see
    	// mIsRunning false.
    	mReadData.pushPacket(null);
    	mSendData.pushPacket(null);
    	
    	UDPMap.removeAll();
    	TCPHandler.removeAll();
        if(m_dunbluetoothserver!=null)m_dunbluetoothserver.uninit();
        
        mThis = null;
    }
    
    public static void sendToPc(PACKET packet)
    {
    	try
    	{
    	  mSendData.pushPacket(packet);
    	}catch(Exception e)
    	{
	    	e.printStackTrace();
    	}
    }
    	
    public void run() 
    {
    	Looper.prepare();
    	// If no connection arrives, the thread ends without reading anything.
    	if(m_dunbluetoothserver.waitForIncomingConnection())
    	{
    		m_inputstream = m_dunbluetoothserver.getInputStream();
    		m_outputstream = m_dunbluetoothserver.getOutputStream();
    		while(mIsRunning)
    		{
    			processBtInput();
    		}
    	}
    }
    
    public boolean isRunning(){
    	return mIsRunning;
    }
    
    
    
    
    public void divideReadData()
    {
    	//Deal with "AT \r\n ...." problem
    	if(mReceivePacket.mData[0]=='A' && mReceivePacket.mData[1]=='T')
    	{
    		// The AT reply is queued here, but the same bytes still go through the steps below.
    		checkBtConnection(mReceivePacket);
    	}
    	//The data may be fragmented: prepend the cached piece of the previous read; a read of
    	//the closing flag alone ends it too
    	try{
    		// Merges the cached piece only when this read looks like its continuation: it does not
    		// start with 0x7E, or it is the lone closing flag, or it is the closing 0x7E followed
    		// by the next opening 0x7E. E.g. a cached 7E FF 03 C0 21 and a read 01 02 .. 7E become
    		// one buffer starting 7E FF. Any other read, or a total above 8192, drops the piece.
    		if( mPieceBTData != null  && (mReceivePacket.mData[0] != PPPHandler.FLAG_SEQUENCE || (mReceivePacket.mData[0] == PPPHandler.FLAG_SEQUENCE && (mReceivePacket.mLength == 1 || mReceivePacket.mData[1] == PPPHandler.FLAG_SEQUENCE)) ) && ( mPieceBTData.length + mReceivePacket.mLength) <= 8192)
        	{
        		byte bytbuff[] = new byte[mPieceBTData.length + mReceivePacket.mLength];
        		System.arraycopy(mPieceBTData, 0, bytbuff, 0, mPieceBTData.length);
        		System.arraycopy(mReceivePacket.mData, 0, bytbuff, mPieceBTData.length, mReceivePacket.mLength);
        		// The length grows first, so the copy back covers the piece plus the new bytes.
        		mReceivePacket.mLength += mPieceBTData.length;
        		System.arraycopy(bytbuff, 0, mReceivePacket.mData, 0, mReceivePacket.mLength);
        		mPieceBTData = null;
        	}
        	else 
        		mPieceBTData = null;
    	}catch(Throwable t) {
    	}
    	
    	// Only a buffer starting with a flag is framed; any other read queues nothing, and its
    	// cached piece was already cleared above.
    	if(mReceivePacket.mData[0] == PPPHandler.FLAG_SEQUENCE)
    	{
    		 // true while the next 0x7e opens a frame, false while it closes one
    		 boolean bInGoodPosition = true;  
    		 // byt7EPosition is the write index inside the current frame; it advances with i and
    		 // resets to 0 at each opening flag.
    		 int byt7EPosition,i = 0;
	    	 PACKET bufpk = new PACKET();
	    	 byt7EPosition = 0;
	         for (i = 0; i < mReceivePacket.mLength; i++,byt7EPosition++)
	         {
	        	 // bufpk holds 4096 bytes; an open frame reaching that size is dropped, and bytes
	        	 // are discarded up to the next 0x7E, which then opens a new frame.
	        	 if (!bInGoodPosition && byt7EPosition >= bufpk.mData.length)
	        	 {
	        		 // frame longer than the buffer: drop it
	        		 bufpk = null;
	        		 bInGoodPosition = true;
	        	 }
	        	 if ((mReceivePacket.mData[i] == PPPHandler.FLAG_SEQUENCE))
	        	 {
	        		// An opening flag starts a fresh buffer, and the copy at the bottom of the
	        		// loop stores that flag at index 0.
	        		if(bInGoodPosition)
	        		{
	            		 byt7EPosition = 0;
	            		 bufpk = new PACKET(DEFAULT_RECEIVE_PACKET_SIZE);
	            		 bInGoodPosition = false;
	        		}
	        		else
	        		{
	        			// The closing flag is stored and the frame is pushed whole, both flags
	        			// included; e.g. 7E FF .. 7E 7E FF .. 7E yields two frames, since the
	        			// third 7E opens the second one. The continue skips the copy into the now
	        			// null buffer.
	        			bufpk.mData[byt7EPosition] = PPPHandler.FLAG_SEQUENCE;
	        			bufpk.mLength = byt7EPosition + 1;
	        			mReadData.pushPacket(bufpk);
	        			bufpk = null;
	        			bInGoodPosition = true;
	        			continue;
	        		}
	        	 }
	        	 // Bytes between frames, while bufpk is null, are skipped.
	        	 if(bufpk!=null && bufpk.mData!=null)bufpk.mData[byt7EPosition] = mReceivePacket.mData[i];
	         }
	         // A buffer still open here is a frame begun but not closed in this read; its bytes so
	         // far, from the opening flag on, are cached for the next read.
	         if (bufpk!=null)
	         {
	        	 // keep the unfinished frame for the next read
	        	 bufpk.mLength = byt7EPosition;
	        	 mPieceBTData = new byte[bufpk.mLength];
	        	 System.arraycopy(bufpk.mData, 0, mPieceBTData, 0, bufpk.mLength);
	         }

    	}
    }//end divideReadData
}
