package com.zendelio.bluetooth.dun;

import android.util.Log;

/**
 * PPP protocol link control protocol.
 * 
 */
public class LCPHandler
{
    
    /**
     * Default buffer size of the LCP reply packet.
     */
    public static final int  DEFAULT_LCP_PACKET_SIZE = 1024;
    
    private static final byte LCP_CONFIG_ACCM = 0x02;
    private static final byte LCP_CONFIG_PFC = 0x07;
    private static final byte LCP_CONFIG_ACFC = 0x08;
    
    private static final int LCP_HEADER_OFFSET = 4;

    /**
     * Check that every option of a configure packet has a length that covers
     * its own type and length bytes, stays inside the packet and that the
     * packet fits into the reply buffer.
     */
    private static boolean hasValidOptions(PACKET packet)
    {
        if (packet.mLength < LCP_HEADER_OFFSET
                || packet.mLength > packet.mData.length
                || packet.mLength > DEFAULT_LCP_PACKET_SIZE)
        {
            return false;
        }
        int index = LCP_HEADER_OFFSET;
        while (index < packet.mLength)
        {
            if (index + 1 >= packet.mLength)
            {
                return false;
            }
            int length = packet.mData[index + 1] & 0xff;
            if (length < 2 || length > packet.mLength - index)
            {
                return false;
            }
            index += length;
        }
        return true;
    }

    /**
     * Handle the LCP frame.
     * 
     * @param packet
     *            It's the data of LCP frame. to handle it we need the data.
     */
    public static void handleLcpFrame(PACKET packet)
    {
        // To handle LCP frame we need construct both the send data and
        // receive
        // data.
        int index = LCP_HEADER_OFFSET;
        PACKET sendPacket = new PACKET(DEFAULT_LCP_PACKET_SIZE);
        int idx = LCP_HEADER_OFFSET;
        LCPHeader sendLcpHeader = new LCPHeader();
        if (packet.mData == null || packet.mData.length < LCP_HEADER_OFFSET)
        {
            return;
        }
        LCPHeader recvLcpHeader = LCPHeader.fromBytes(packet.mData);
        // 1: configure request, 5: terminate request
        if ((1 == recvLcpHeader.mConfigCode)
                || (5 == recvLcpHeader.mConfigCode))
        {
            if (5 == recvLcpHeader.mConfigCode)
            {
                // If the code is a terminate request, we
                // reply this packet code with terminate ack (6).
                sendLcpHeader.mConfigCode = 6;
                sendLcpHeader.mFrameID = recvLcpHeader.mFrameID;
                // The high byte of the length field is zero here.
                sendLcpHeader.mLengthFirstByte = 0;
                sendLcpHeader.mLengthSecondByte = (byte) idx;

                sendPacket.mLength = idx;
                System.arraycopy(sendLcpHeader.toBytes(),
                                 0,
                                 sendPacket.mData,
                                 0, sendLcpHeader.toBytes().length);
                
                // send the frame as PPP LCP protocol (0xC021)
                PPPHandler.buildAndSendPppFrame(sendPacket, 0xC021);
                
                // Finish dun when receive a lcp terminate request.
                DUNActivity.mMaskCloseReason |= 2;
                DUNActivity.mUIHandler.sendEmptyMessage(2);  //finish dun
                Log.v("debug","Terminate from G-BOOK");
            }
            else
            {
                if (!hasValidOptions(packet))
                {
                    return;
                }
                // 1. Parse all supported LCP dataseg in this packet.
                if (packet.mLength > LCP_HEADER_OFFSET)
                {
                    while (index < packet.mLength)
                    {
                        if (LCP_CONFIG_ACCM != packet.mData[index]
                                && LCP_CONFIG_PFC != packet.mData[index]
                                && LCP_CONFIG_ACFC != packet.mData[index])
                        {
                            // configure reject
                            sendLcpHeader.mConfigCode = 4;
                            break;
                        }
                        else
                        {
                            if (LCP_CONFIG_PFC == packet.mData[index])
                            {
                                PPPHelper.mIsPFC = true;
                            }
                            index += packet.mData[index + 1] & 0xff;
                        }
                    }
                }

                index = LCP_HEADER_OFFSET;
                // 2. Do the reply.
                if (sendLcpHeader.mConfigCode == 4)
                {
                    // 2-1. If there is unknow data segment we do Configure Reject.
                    while (index < packet.mLength)
                    {
                        if (LCP_CONFIG_ACCM == packet.mData[index]
                                || LCP_CONFIG_PFC == packet.mData[index]
                                || LCP_CONFIG_ACFC == packet.mData[index])
                        {
                            // known data segment we witout modify it.
                            if (LCP_CONFIG_PFC == packet.mData[index])
                            {
                                PPPHelper.mIsPFC = true;
                            }
                            index += packet.mData[index + 1] & 0xff;
                        }
                        else
                        {
                            // Unknow data segment we just copy the data to
                            // reply packet beacuse we don't know how to
                            // verify or to modify it.
                            int temp = packet.mData[index + 1] & 0xff;
                            for (int i = 0; i < temp; i++)
                            {
                                sendPacket.mData[idx] = packet.mData[index];
                                index += 1;
                                idx += 1;
                            }
                        }
                    }
                    
                    sendLcpHeader.mFrameID = recvLcpHeader.mFrameID;
                    sendLcpHeader.mLengthFirstByte = (byte) (idx >> 8);
                    sendLcpHeader.mLengthSecondByte = (byte) (idx);
                    
                    sendPacket.mLength = idx;
                    System.arraycopy(sendLcpHeader.toBytes(),
                                     0,
                                     sendPacket.mData,
                                     0, sendLcpHeader.toBytes().length);
                    
                    // send the frame
                    PPPHandler.buildAndSendPppFrame(sendPacket, 0xC021);
                }
                else
                {
                    // 2-2. All options are supported, send ConfAck
                    while (index < packet.mLength)
                    {
                        sendPacket.mData[idx] = packet.mData[index];
                        idx++;
                        index++;
                    }
                    // Here we change the configure code to configure ack (2).
                    sendLcpHeader.mConfigCode = 2;
                    sendLcpHeader.mFrameID = recvLcpHeader.mFrameID;
                    sendLcpHeader.mLengthFirstByte = (byte) (idx >> 8);
                    sendLcpHeader.mLengthSecondByte = (byte) (idx);
                    
                    sendPacket.mLength = idx;
                    System.arraycopy(sendLcpHeader.toBytes(),
                                     0,
                                     sendPacket.mData,
                                     0, sendLcpHeader.toBytes().length);
                    
                    // send the frame
                    PPPHandler.buildAndSendPppFrame(sendPacket, 0xC021);
                    
                    // 3. send ConfReq
                    sendPacket.mData[0] = 1;
                    sendPacket.mData[1] = 28;
                    
                    // send the frame,send twice
                    PPPHandler.buildAndSendPppFrame(sendPacket, 0xC021);
                }
            }
        }
    }
}
