/*
 * Relays UDP through real sockets, with one UdpCon per local port kept in a shared table.
 * onNewUdpRequest looks up or creates the UdpCon, starts its receive loop on a cached thread pool
 * when it is not running, then sends the payload. Each reply the loop receives goes to
 * UDPHandler.sendUdpResponse. A receive loop ends on any exception, including the 10-second
 * timeout, and the next request for that port restarts it on the same socket.
 */
package com.zendelio.bluetooth.dun;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UDPMap
{
	/**
	 * Each new UdpCon binds this port and then increments it, even when binding fails, so
	 * successive sockets use 12345, 12346 and so on.
	 */
	public static int FIRST_PORT = 12345;
	public static final int TIME_OUT = 10*1000;

	private static Hashtable<Integer, UdpCon> mUdpList = new Hashtable<Integer, UdpCon>();

	private static ExecutorService mUdpThreadPool = Executors.newCachedThreadPool();

	static class UdpCon implements Runnable
	{
		/**
		 * 65507 is the largest UDP payload over IPv4, so no datagram is truncated.
		 */
		private static final int BUFFER_SIZE = 65507;
		private volatile boolean isRunning = false;

		private DatagramSocket dgSocket = null;
		byte[] recvBuffer = null;

		/**
		 * The local-side port this socket stands in for, used as the destination port of replies.
		 */
		int localPort;

		public UdpCon(int port) throws SocketException
		{
			localPort = port;
			dgSocket = new DatagramSocket(FIRST_PORT++);
			dgSocket.setSoTimeout(TIME_OUT);
		}

		public void close()
		{
			if(dgSocket != null)
			{
				dgSocket.close();
			}
		}

		@Override
		public void run() 
		{
			isRunning = true;
			recvBuffer = new byte[BUFFER_SIZE];
			DatagramPacket recvDatagram = new DatagramPacket(recvBuffer, recvBuffer.length);

			while(isRunning)
			{
				try
				{
					// receive shrinks the packet's length to the last datagram's size, so the
					// length is reset before each call.
					recvDatagram.setData(recvBuffer, 0, recvBuffer.length);
					dgSocket.receive(recvDatagram);                        
					// The next receive reuses the buffer, so the datagram is copied out first.
					byte[] recvData = new byte[recvDatagram.getLength()];
					System.arraycopy(recvBuffer, 0, recvData, 0, recvDatagram.getLength());

					CON_KEY conKey = new CON_KEY();
					conKey.mRemotePort = recvDatagram.getPort();
					conKey.mLocalPort = localPort;
					byte[] addrBytes = recvDatagram.getAddress().getAddress();
					conKey.mRemoteIp = Utils.ipFromBytes(addrBytes);
					UDPHandler.sendUdpResponse(recvData, conKey);
				}
				catch(Exception e)
				{
					// A timeout also lands here, ending the loop while the socket stays open and
					// the entry stays in the table.
					isRunning = false;
					recvBuffer = null;
				}				
			}	
		}

		public void sendDatagram(CON_KEY conKey, PACKET packet) throws Exception
		{
			InetAddress inetAddr = InetAddress.getByName(Utils.ipToString(conKey.mRemoteIp));
			byte[] sendBytes = new byte[packet.mLength]; 
			System.arraycopy(packet.mData, packet.mPosition,sendBytes , 0, packet.mLength);

			DatagramPacket dgramPacket = new DatagramPacket(sendBytes, sendBytes.length, inetAddr, conKey.mRemotePort);
			dgSocket.send(dgramPacket);
		}
	}

	/**
	 * 有新的UDP数据包过来时处理
	 * @param conKey 标识一个UDP连接
	 * @param udpPacket UDP数据
	 * @return true：处理成功，false：处理失败
	 */
	public static boolean onNewUdpRequest(CON_KEY conKey, PACKET udpPacket) 
	{
		boolean rt = false;
		int localPort = conKey.mLocalPort;
		UdpCon udpItem = mUdpList.get(localPort);

		if(udpItem==null)
		{
			try 
			{
				udpItem = new UdpCon(localPort);
				mUdpList.put(localPort, udpItem);
			} 
			catch (Throwable e) 
			{
				e.printStackTrace();
				return rt;
			}
		}

		if(udpItem.isRunning == false)
		{
			// The flag is set before submitting, so a second request arriving before run starts
			// does not submit the same UdpCon again.
			udpItem.isRunning = true;
			// removeAll shuts the pool down, so a fresh pool is created here after that.
			if(mUdpThreadPool.isShutdown())
			{
				mUdpThreadPool = Executors.newCachedThreadPool();
			}
			mUdpThreadPool.execute(udpItem);
		}

		try
		{
			udpItem.sendDatagram(conKey, udpPacket);
			rt = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A failed send closes the socket and drops the entry, so the next request for that
			// port opens a new socket.
			UDPMap.remove(conKey.mLocalPort);
			rt = false;
		}
		return rt;
	}	

	public static void remove(int id)
	{
		UdpCon udpCon = mUdpList.get(id);
		if(udpCon != null)
		{
			udpCon.close();
			mUdpList.remove(id);
		}
	}

	public static void removeAll()
	{
		Enumeration<UdpCon> elements = mUdpList.elements();
		while(elements.hasMoreElements())
		{
			UdpCon next = elements.nextElement();
			next.close();
		}

		mUdpList.clear();
		// Closing the sockets first makes any blocked receive throw and end its loop; shutdownNow
		// then interrupts the pool's threads.
		mUdpThreadPool.shutdownNow();
	}
}
