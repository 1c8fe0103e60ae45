package com.zendelio.bluetooth.dun;

import java.io.IOException;
import java.net.Socket;

/**
 * Handle ICMP packet from PC.
 * 
 */
public class ICMP extends Thread
{
    /**
     * ICMP type, 8 byte means a echo request packet.
     */
    public static final int TYPE_ECHO_REQUEST = 8;
    
    /**
     * ICMP type, 0 means echo response type.
     */
    public static final int TYPE_ECHO_RESPONSE = 0;
    
    /**
     * Index of the type field in ICMP packet.
     */
    public static final int INDEX_TYPE = 0;
    
    /**
     * Index of the first checksum byte.
     */
    public static final int INDEX_CHECKSUM_FIRST = 2;
    
    /**
     * Index of the second checksum byte.
     */
    public static final int INDEX_CHECKSUM_SECOND = 3;
    
    /**
     * ICMP packet store here.
     */
    private PACKET  mIcmpPacket = null;

    /**
     * Destination IP from ICMP packet.
     */
    private int mDestIp;
    
    /**
     * IP layer packet id. Different packet has different id. We should keep 
     * this unchanged.
     */
    private int mIpId;
    
    /**
     * We reply echo reply packet only when the destination:port is 
     * connected successful. Otherwise we drop this request.
     */
    public static final int HTTP_PORT = 80;

    /**
     * Construct function. To construct a ICMP instance, we need three 
     * information: PACKET structure;IP id; destination IP.
     * PACKET    : ICMP payload is stored here.
     * IP        : ICMP upper layer is IP.
     * Dest IP   : Our reply should send to main cellphone.
     * 
     * @param icmpPacket
     *            The PACKET structure store the ICMP payload.
     * @param ipId
     *            IP packet id of IP.
     * @param destIP
     *            Destination IP.
     */
    public ICMP(PACKET icmpPacket, int ipId, int destIP)
    {
        int len = icmpPacket.mLength;
        mIcmpPacket = new PACKET(len);
        System.arraycopy(icmpPacket.mData, icmpPacket.mPosition,
                         mIcmpPacket.mData, 0, len);
        mIpId = ipId;
        mDestIp = destIP;
    }

    /**
     * Here we handle the ICMP packet asynchronously.
     */
    @Override
    public void run()
    {   
        if(TYPE_ECHO_REQUEST == mIcmpPacket.mData[INDEX_TYPE])
        {
            boolean connected = false;
            String ipString = Utils.ipToString(mDestIp);
            Socket httpConnector = null;
            try
            {
                httpConnector = new Socket(ipString, HTTP_PORT);
                connected = true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                connected = false;
            }
            finally
            {
                if(null != httpConnector)
                {
                    try
                    {
                        httpConnector.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            
            if(connected)
            {
                // 1. change ICMP type to echo response
                mIcmpPacket.mData[INDEX_TYPE] = TYPE_ECHO_RESPONSE;

                // 2. change ICMP checksum.
                mIcmpPacket.mData[INDEX_CHECKSUM_FIRST] = 0;
                mIcmpPacket.mData[INDEX_CHECKSUM_SECOND] = 0;
                int checksum = IPHandler
                        .calculateChecksum(mIcmpPacket.mData, mIcmpPacket.mData.length);
                mIcmpPacket.mData[INDEX_CHECKSUM_FIRST] = (byte) ((checksum >> 8) & 0xff);
                mIcmpPacket.mData[INDEX_CHECKSUM_SECOND] = (byte) (checksum & 0xff);

                // 3. build IP frame
                PACKET frame = new PACKET();
                IPHandler.buildIPFrame(frame, mIcmpPacket, mDestIp, NCPHandler.mPppIp,
                                       IPHandler.PROTOCOL_ICMP, mIpId);

                // 4. send as PPP IP protocol
                PPPHandler.buildAndSendPppFrame(frame, CommonData.PROTOCOL_IP);
            }
        }
    }
}
