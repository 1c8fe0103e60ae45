package com.zendelio.bluetooth.dun;

/**
 * IP frame format. There is two fields in IP segment header. One is packet id, 
 * and the other is checksum. So when we build a IP frame, we should be very 
 * careful.
 * 
 */
public class IPHandler
{ 
    
    /**
     * IP a packet id. Could be 0 when construct a IPHandler.
     */
    private static int mIpFrameID = 0;
    
    /**
     * TCP upper layer of IP.
     */
    public static final int PROTOCOL_TCP = 6;
    
    /**
     * ICMP upper layer of IP.
     */
    public static final int PROTOCOL_ICMP = 1;
    
    /**
     * UDP upper layer of IP.
     */
    public static final int PROTOCOL_UDP = 17;

    /**
     * To construct a IP frame, we should know five field. 
     * Frame        : We must know where to store the payload. 
     * Packet       : The user data we want to transfer. 
     * Source IP    : Who send the ip frame. 
     * Dest IP      : Who receive the ip frame. 
     * Protocol     : Upper layer of current IP layer. 
     * IP Packet id : IP layer packet id. Different packet has different id.
     *                We should keep this unchanged. So could be 0.
     * 
     * @param frame
     *            The buffer used to store the ip frame data.
     * @param packet
     *            User data.
     * @param sourceIP
     *            Source ip.
     * @param destinationIP
     *            Destination IP.
     * @param protocol
     *            Upper layer of IP.
     * @param ipFrameID
     *            Any it is 0 we just generate a new IP id to IP frame.
     *            Otherwise use it as IP packet id data to IP frame header.
     */
    public static void buildIPFrame(PACKET frame, PACKET packet, int sourceIP, int destinationIP,
                                    int protocol, int ipFrameID)
    {
        // First create a IP Header.
        int temp = 0;
        int position = 0;
        
        // A zero id means a new IP packet id is generated.
        if(ipFrameID == 0)
        {
            temp = mIpFrameID++;
        }
        else
        {
            temp = ipFrameID;
        }
        
        int totalLength = packet.mData.length + IPV4_HDR.IPV4_HEADER_SIZE;
        frame.mLength = totalLength;
        frame.mData = new byte[totalLength];

        // Packet id and checksum are the two fields we should concentrate.
        
        IPV4_HDR ipHeader = new IPV4_HDR();
        
        // Fill all fields.
        ipHeader.version = IPV4_HDR.IPV4_VERSION;
        ipHeader.headerLength = (IPV4_HDR.IPV4_HEADER_SIZE >> 2);
        ipHeader.tos = 0;
        ipHeader.totalLength = frame.mLength;
        ipHeader.identifier = temp;
        ipHeader.flag = IPV4_HDR.DONT_FRAGMENT;
        ipHeader.fragmentOffset = 0;
        ipHeader.ttl = IPV4_HDR.TIME_TO_LIVE;
        ipHeader.protocol = protocol;
        // zero it first
        ipHeader.checksum = 0;
        ipHeader.srcIp = sourceIP;
        ipHeader.destIp = destinationIP;
        
        
        // copy IPHandler header to frame.
        byte[] headerByte = ipHeader.toBytes();
        if(headerByte != null)
        {
            ipHeader.checksum = calculateChecksum(headerByte, IPV4_HDR.IPV4_HEADER_SIZE);
            // only calculate value of checksum ,but doesn't write back.
            // need again
            headerByte = ipHeader.toBytes();
            if(headerByte != null)
            {
                // copy IPHandler header to frame.
                System.arraycopy(headerByte, 0, frame.mData, position,
                        IPV4_HDR.IPV4_HEADER_SIZE);
                position += IPV4_HDR.IPV4_HEADER_SIZE;

                // Append upper layer data right behind IP header of frame.
                System.arraycopy(packet.mData, 0, frame.mData, position,
                                 packet.mData.length);
            }
        }
    }

    /**
     * Calculate the IP checksum.
     * 
     * @param buffer
     *            A buffer stores the data.
     * @param size
     *            IP header size.
     * @return Return the checksum.
     */
    public static int calculateChecksum(byte[] buffer,
                                        int size)
    {
        return JniLib.calcIPCheckSum(buffer, size);
    }

    /**
     * Handle the IP frame.
     * 
     * @param packet
     *            The IP packet to be handled. if the packet is handled successfully
     *            we return true, otherwise we return false.
     */
    public static boolean handleIPFrame(PACKET packet)
    {
        boolean handled = false;
        // The checksum covers the whole header, options included (header length in words).
        if(packet.mLength < IPV4_HDR.IPV4_HEADER_SIZE)
        {
            return handled;
        }
        int checksum = calculateChecksum(packet.mData, (packet.mData[0] & IPV4_HDR.HEADER_LENGTH_MASK) * CommonData.IP_TCP_HDR_SIZE_UNIT);
        if(checksum != 0)
        {
            return handled;
        }
        
        // Get header in IP frame
        IPV4_HDR ipHeader = IPV4_HDR.fromBytes(packet.mData);
        if(null == ipHeader)
        {
            return handled;
        }
        int destinationIP = ipHeader.destIp;
        int sourceIP = ipHeader.srcIp;
        if(sourceIP != NCPHandler.mPppIp)
        {
            return handled;
        }
        int totalLength = ipHeader.totalLength;
        
        PACKET tempPacket = new PACKET();
        int frameHeaderLength = ipHeader.headerLength * CommonData.IP_TCP_HDR_SIZE_UNIT;
        
        tempPacket.mLength = totalLength - frameHeaderLength;
        tempPacket.mPosition = frameHeaderLength;
        // Set data directly.
        tempPacket.mData = packet.mData;
        
        switch(ipHeader.protocol)
        {
            case IPHandler.PROTOCOL_TCP:
            {
                handled = TCPHandler.handleTcpPacket(ipHeader.identifier,
                                                     tempPacket, sourceIP, destinationIP);
            }
            break;
                
            case IPHandler.PROTOCOL_UDP:
            {
                handled = UDPHandler.handleUdpPacket(tempPacket, sourceIP, destinationIP);
            }
            break;
            
            case IPHandler.PROTOCOL_ICMP:
            {
                // Send a echo packet back if we are connected to destination.
                ICMP icmpHandler = new ICMP(tempPacket, ipHeader.identifier, destinationIP);
                icmpHandler.start();
                handled = true;
            }
            break;
            
            default:
            {
                handled = false;
            }
            break;
        }
        
        return handled;
    }
}
