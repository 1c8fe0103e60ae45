/*
 * Answers IPCP configure requests from the peer and ignores every other code. After checking the
 * option layout, a first pass looks for any option other than IP address, primary DNS or secondary
 * DNS. If one is found, the reply is a configure reject that echoes only those unknown options,
 * followed by a configure request for the fixed address. Otherwise each known option is written
 * back with fixed values, giving a nak if any peer value differed, or an ack plus a dial-up
 * success message to the UI handler. Replies keep the peer's identifier and go out through
 * PPPHandler as IPCP.
 */
package com.zendelio.bluetooth.dun;

import android.os.Message;

/**
 * PPP protocol : Network Control Protocol.
 * 
 */
public class NCPHandler {
    /**
     * IPCP option types.
     */
    private static final byte NCP_CONFIG_IP = 0x03;
    private static final byte NCP_CONFIG_PDNS = (byte) 0x81;
    private static final byte NCP_CONFIG_SDNS = (byte) 0x83;
    /**
     * Type byte, length byte and four address bytes; hasValidOptions enforces this size for the
     * three known types, so reading index+2 to index+5 below stays inside the option.
     */
    private static final byte NCP_CONFIG_LENGTH = 0x06; //including type and length and address data;
   
    /**
     * The IPCP header has the same four-byte layout as LCPHeader: code, identifier and a two-byte
     * length, so options start at offset 4.
     */
    private static final int NCP_HEADER_OFFSET = 4;
    /**
     * DNS will resovle to this IP on the cellphone.
     */
    
    public static final int mPppIp = ((123 << 24) |
            (185 << 16) | (67 << 8) | (232 << 0));
    
    public static final int mPppDns = -610918268;
    
    public static final int mPppDnsSecond = -899661756;
        
    /**
     * Requests longer than this are refused by hasValidOptions. Rejects copy a subset of options
     * and acks or naks rewrite each 6-byte option as 6 bytes, so a reply is never longer than its
     * request and fits this buffer.
     */
    private static final int DEFAULT_NCP_PACKET_SIZE = 1024;

    /**
     * Check that every option of a configure request has a length that covers
     * its own type and length bytes, stays inside the packet, matches the
     * address option size for known options and that the packet fits into
     * the reply buffer.
     */
    private static boolean hasValidOptions(PACKET packet) {
        // mLength must cover the header, lie inside mData and fit the reply buffer.
        if (packet.mLength < NCP_HEADER_OFFSET
                || packet.mLength > packet.mData.length
                || packet.mLength > DEFAULT_NCP_PACKET_SIZE) {
            return false;
        }
        int index = NCP_HEADER_OFFSET;
        while (index < packet.mLength) {
            // An option needs at least its type and length bytes before the length can be read.
            if (index + 1 >= packet.mLength) {
                return false;
            }
            byte type = packet.mData[index];
            int length = packet.mData[index + 1] & 0xff;
            // Length 0 would stop the walk from advancing, and a length past the end would read
            // beyond the packet. Example: mLength 10, an option at 4 with length 6 ends exactly at
            // 10; length 7 fails because 7 > 10 - 4.
            if (length < 2 || length > packet.mLength - index) {
                return false;
            }
            // Known options are parsed as fixed 6-byte records, so any other length is refused.
            if ((NCP_CONFIG_IP == type || NCP_CONFIG_PDNS == type
                    || NCP_CONFIG_SDNS == type) && length != NCP_CONFIG_LENGTH) {
                return false;
            }
            index += length;
        }
        return true;
    }
    
    /**
     * Handle PPP IP layer frame(IP Control Protocol).
     * 
     * @param packet
     *            It's the data of PPP IP frame. to handle it we need the data.
     */
    public static void  handleIpcpFrame(PACKET packet) {
        // Parse all DataSegment.
        int index = NCP_HEADER_OFFSET;
        // The reply body is built from offset 4; the header is copied in last, once the length is
        // known.
        PACKET sendPacket = new PACKET(DEFAULT_NCP_PACKET_SIZE);
        int idx = NCP_HEADER_OFFSET;
        LCPHeader sendIpcpHeader = new LCPHeader();
        // LCPHeader.fromBytes reads bytes 0 to 3 without checking the array length.
        if (packet.mData == null || packet.mData.length < NCP_HEADER_OFFSET) {
            return;
        }
        LCPHeader recvIpcpHeader = LCPHeader.fromBytes(packet.mData);
        if (CommonData.CONFIGURE_REQUEST == recvIpcpHeader.mConfigCode) {
            if (!hasValidOptions(packet)) {
                return;
            }
            // The first pass only decides between reject and ack/nak; the code stays unset unless
            // an unknown option is met.
            if (packet.mLength > NCP_HEADER_OFFSET) {
                while (index < packet.mLength) {
                    if ((NCP_CONFIG_IP == packet.mData[index]
                            || NCP_CONFIG_PDNS == packet.mData[index]
                            || NCP_CONFIG_SDNS == packet.mData[index])) {
                        // known data segment,Go to next dataseg
                        index += packet.mData[index + 1] & 0xff;
                    } else {
                        // unknow dataseg, reply ncp reject.
                        sendIpcpHeader.mConfigCode = CommonData.CONFIGURE_REJECT;
                        break;
                    }
                }
            }

            // Restart at the first option for the pass that builds the reply.
            index = NCP_HEADER_OFFSET;
            if (sendIpcpHeader.mConfigCode == CommonData.CONFIGURE_REJECT) {
                // dataseg:
                while (index < packet.mLength) {
                    if ((NCP_CONFIG_IP != packet.mData[index]
                            && NCP_CONFIG_PDNS != packet.mData[index] 
                            && NCP_CONFIG_SDNS != packet.mData[index])) {
                        // Copies the whole unknown option, type and length bytes included; its
                        // length was checked by hasValidOptions.
                        int temp = packet.mData[index + 1] & 0xff;
                        for (int i = 0; i < temp; i++) {
                            sendPacket.mData[idx] = packet.mData[index];
                            index += 1;
                            idx += 1;
                        }
                    } else {
                        // known dataseg, Go to next dataseg
                        index += packet.mData[index + 1] & 0xff;
                    }
                }

                // set code and send.
                sendIpcpHeader.mFrameID = recvIpcpHeader.mFrameID;
                // The reply length is idx split big-endian; idx 12 gives bytes 0 and 12.
                sendIpcpHeader.mLengthFirstByte = (byte) (idx >> 8);
                sendIpcpHeader.mLengthSecondByte = (byte) (idx);

                sendPacket.mLength = idx;
                // Overwrites the first four bytes with the header now that code, identifier and
                // length are set.
                System.arraycopy(sendIpcpHeader.toBytes(),
                        0,
                        sendPacket.mData,
                        0, sendIpcpHeader.toBytes().length);

                // The reject is sent before the configure request below, which reuses the same
                // buffer.
                PPPHandler.buildAndSendPppFrame(sendPacket, CommonData.PROTOCOL_IPCP);

                // add ipconfigurerequest
                byte[] ipconf = new byte[] { CommonData.CONFIGURE_REQUEST, CommonData.SEND_REQUEST_ID, 0, 10, NCP_CONFIG_IP, NCP_CONFIG_LENGTH, 123,
                        (byte) 185, 67, (byte) 232 };
                // A 10-byte configure request whose length field 0,10 equals the array length; its
                // IP option carries the same four octets that build mPppIp.
                System.arraycopy(ipconf, 0, sendPacket.mData, 0,
                        ipconf.length);
                // Only the request bytes are sent; any leftover reject bytes past 10 are ignored.
                sendPacket.mLength = ipconf.length;

                // send the frame
                PPPHandler.buildAndSendPppFrame(sendPacket, CommonData.PROTOCOL_IPCP);
            } else {
                // dataseg:
                while (index < packet.mLength) {
                    // Only known options reach this pass. Each one is written back with the fixed
                    // values whatever the peer sent, so a nak tells the peer which values to use.
                    if ((NCP_CONFIG_IP == packet.mData[index])) {
                        // known dataseg, parse it; mismatch means configure nak
                        if ((packet.mData[index + 2] != 123)
                                || (packet.mData[index + 3] != (byte) 185)
                                || (packet.mData[index + 4] != 67)
                                || (packet.mData[index + 5] != (byte) 232)) {
                            // One mismatching option is enough to make the whole reply a nak;
                            // later matches do not undo it.
                            sendIpcpHeader.mConfigCode = CommonData.CONFIGURE_NAK;
                        }

                        sendPacket.mData[idx] = NCP_CONFIG_IP;
                        idx++;
                        sendPacket.mData[idx] = NCP_CONFIG_LENGTH;
                        idx++;
                        sendPacket.mData[idx] = 123;
                        idx++;
                        sendPacket.mData[idx] = (byte) 185;
                        idx++;
                        sendPacket.mData[idx] = 67;
                        idx++;
                        sendPacket.mData[idx] = (byte) 232;
                        
                        idx++;
                        // know go to next dataseg
                        index += NCP_CONFIG_LENGTH;
                    } else if ((NCP_CONFIG_PDNS == packet.mData[index])) {
                        // known dataseg, parse it
                        if ((packet.mData[index + 2] != 68)
                                || (packet.mData[index + 3] != 28)
                                || (packet.mData[index + 4] != 114)
                                || (packet.mData[index + 5] != 91)) {
                            // Same rule as for the IP address, checked against the fixed primary
                            // DNS bytes written below.
                            sendIpcpHeader.mConfigCode = CommonData.CONFIGURE_NAK;
                        }
                        sendPacket.mData[idx] = NCP_CONFIG_PDNS;
                        idx++;
                        sendPacket.mData[idx] = NCP_CONFIG_LENGTH;
                        idx++;
                        sendPacket.mData[idx] = 68;
                        idx++;
                        sendPacket.mData[idx] = 28;
                        idx++;
                        sendPacket.mData[idx] = 114;
                        idx++;
                        sendPacket.mData[idx] = 91;
                        idx++;
                        // know go to next dataseg
                        index += NCP_CONFIG_LENGTH;
                    } else if ((NCP_CONFIG_SDNS == packet.mData[index])) {
                        // known dataseg, parse it
                        if ((packet.mData[index + 2] != 68)
                                || (packet.mData[index + 3] != 28)
                                || (packet.mData[index + 4] != 122)
                                || (packet.mData[index + 5] != 93)) {
                            // Same rule for the secondary DNS option.
                            sendIpcpHeader.mConfigCode = CommonData.CONFIGURE_NAK;
                        }
                        sendPacket.mData[idx] = NCP_CONFIG_SDNS;
                        idx++;
                        sendPacket.mData[idx] = NCP_CONFIG_LENGTH;
                        idx++;
                        sendPacket.mData[idx] = 68;
                        idx++;
                        sendPacket.mData[idx] = 28;
                        idx++;
                        sendPacket.mData[idx] = 122;
                        idx++;
                        sendPacket.mData[idx] = 93;
                        idx++;

                        // know go to next dataseg
                        index += NCP_CONFIG_LENGTH;
                    }
                }
                // Dial-up success is posted to the UI handler only when every option matched and
                // the reply is an ack.
                if (sendIpcpHeader.mConfigCode != CommonData.CONFIGURE_NAK) {
                    sendIpcpHeader.mConfigCode = CommonData.CONFIGURE_ACK;
                    
                    Message m = new Message();
                    m.what = DUNActivity.UIHANDLER_DIAL_UP_SUCCESS;
                    DUNActivity.mUIHandler.sendMessage(m);
                }

                // Echoing the identifier lets the peer match this reply to its request.
                sendIpcpHeader.mFrameID = recvIpcpHeader.mFrameID;
                sendIpcpHeader.mLengthFirstByte = (byte) (idx >> 8);
                sendIpcpHeader.mLengthSecondByte = (byte) (idx);

                sendPacket.mLength = idx;
                System.arraycopy(sendIpcpHeader.toBytes(),
                        0,
                        sendPacket.mData,
                        0, sendIpcpHeader.toBytes().length);

                // send the frame
                PPPHandler.buildAndSendPppFrame(sendPacket, CommonData.PROTOCOL_IPCP);
            }
        }
    }
}
