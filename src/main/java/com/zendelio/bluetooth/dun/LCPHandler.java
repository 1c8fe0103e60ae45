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
        if ((CommonData.CONFIGURE_REQUEST == recvLcpHeader.mConfigCode)
                || (CommonData.TERMINATE_REQUEST == recvLcpHeader.mConfigCode))
        {
            if (CommonData.TERMINATE_REQUEST == recvLcpHeader.mConfigCode)
            {
                // If the code is a terminate request, we
                // reply this packet code with terminate ack.
                sendLcpHeader.mConfigCode = CommonData.TERMINATE_ACK;
                sendLcpHeader.mFrameID = recvLcpHeader.mFrameID;
                // The high byte of the length field is zero here.
                sendLcpHeader.mLengthFirstByte = 0;
                sendLcpHeader.mLengthSecondByte = (byte) idx;

                sendPacket.mLength = idx;
                System.arraycopy(sendLcpHeader.toBytes(),
                                 0,
                                 sendPacket.mData,
                                 0, sendLcpHeader.toBytes().length);
                
                PPPHandler.buildAndSendPppFrame(sendPacket, CommonData.PROTOCOL_LCP);
                
                // Finish dun when receive a lcp terminate request.
                DUNActivity.mMaskCloseReason |= DUNActivity.MASK_CLOSE_FROM_PEER_TERMINATE;
                DUNActivity.mUIHandler.sendEmptyMessage(DUNActivity.UIHANDLER_CONNECTION_TERMINATE);  //finish dun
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
                            sendLcpHeader.mConfigCode = CommonData.CONFIGURE_REJECT;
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
                if (sendLcpHeader.mConfigCode == CommonData.CONFIGURE_REJECT)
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
                    PPPHandler.buildAndSendPppFrame(sendPacket, CommonData.PROTOCOL_LCP);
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
                    // Here we change the configure code to configure ack.
                    sendLcpHeader.mConfigCode = CommonData.CONFIGURE_ACK;
                    sendLcpHeader.mFrameID = recvLcpHeader.mFrameID;
                    sendLcpHeader.mLengthFirstByte = (byte) (idx >> 8);
                    sendLcpHeader.mLengthSecondByte = (byte) (idx);
                    
                    sendPacket.mLength = idx;
                    System.arraycopy(sendLcpHeader.toBytes(),
                                     0,
                                     sendPacket.mData,
                                     0, sendLcpHeader.toBytes().length);
                    
                    // send the frame
                    PPPHandler.buildAndSendPppFrame(sendPacket, CommonData.PROTOCOL_LCP);
                    
                    // 3. send ConfReq
                    sendPacket.mData[0] = CommonData.CONFIGURE_REQUEST;
                    sendPacket.mData[1] = CommonData.SEND_REQUEST_ID;
                    
                    // send the frame,send twice
                    PPPHandler.buildAndSendPppFrame(sendPacket, CommonData.PROTOCOL_LCP);
                }
            }
        }
    }
}
