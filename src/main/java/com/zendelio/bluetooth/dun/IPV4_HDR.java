package com.zendelio.bluetooth.dun;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * IPV4 Header. RFC791
 * 
 */
public class IPV4_HDR
{
    /**
     * IPV4 Version field in the IP header.
     */
    public int version;

    /**
     * IPV4 header length.
     */
    public int headerLength;

    /**
     * Type of Service.
     */
    public int tos;

    /**
     * Total length of IP frame, include IP header and payload.
     */
    public int totalLength;

    /**
     * A 16 bit unique identifier for fragmented IP packet.
     */
    public int identifier;

    /**
     * Logically group of three flags: Reserved, Don't fragment, more
     * fragment.
     */
    public int flag;

    /**
     * Used in fragmentation, measured in units of 8 octets.
     */
    public int fragmentOffset;

    /**
     * Time to live.
     */
    public int ttl;

    /**
     * Upper layer protocol.
     */
    public int protocol;

    /**
     * A 16 bit checksum of the IP header only. IPv6 need not use checksum.
     */
    public int checksum;

    /**
     * Source IP.
     */
    public int srcIp;

    /**
     * Destination IP.
     */
    public int destIp;

    /**
     * IP Header size.
     */
    public static final int IPV4_HEADER_SIZE = 20;

    /**
     * Header length mask to get the header length of the IP packet.
     */
    public static final int HEADER_LENGTH_MASK = 0x0000000F;
    
    /**
     * Shift to get the version of the IP packet.
     */
    public static final int DISPLACEMENT_VERSION = 4;

    /**
     * Flag mask to get the flag of the IP packet.
     */
    public static final int FLAG_MASK = 0x0000E000;
    
    public static final int DISPLACEMENT_FLAG = 13;
    
    public static final int FRAGMENT_OFFSET_MASK = 0x00001FFF;
    
    /**
     * IP version.
     */
    public static final int IPV4_VERSION = 4;
    
    /**
     * Flag Don't fragment IP.
     */
    public static final int DONT_FRAGMENT = 2;
    
    /**
     * Time to live.
     */
    public static final int TIME_TO_LIVE = 4;

    /**
     * Default constructor to assign meaningless value to the IP packet.
     */
    public IPV4_HDR()
    {
        version = 0;
        headerLength = 0;
        tos = 0;
        totalLength = 0;
        identifier = 0;
        flag = 0;
        fragmentOffset = 0;
        ttl = 0;
        protocol = 0;
        checksum = 0;
        srcIp = 0;
        destIp = 0;
    }

    /**
     * Construct all field from input bytes. Input it must be a IP frame data.
     * 
     * @param data
     *            IP frame data.
     * @return Return the IPHandler header. If input data is not ip frame data,
     *         it ruturn null.
     */
    public static IPV4_HDR fromBytes(byte[] data)
    {
        IPV4_HDR ipHeader = new IPV4_HDR();

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try
        {
            int temp = dis.readUnsignedByte();
            ipHeader.headerLength = (temp & HEADER_LENGTH_MASK);
            ipHeader.version = (temp >> DISPLACEMENT_VERSION);
            ipHeader.tos = dis.readUnsignedByte();
            ipHeader.totalLength = dis.readUnsignedShort();
            ipHeader.identifier = dis.readUnsignedShort();

            temp = dis.readUnsignedShort();
            ipHeader.flag = (temp & FLAG_MASK) >> DISPLACEMENT_FLAG;
            ipHeader.fragmentOffset = (temp & FRAGMENT_OFFSET_MASK);
            
            ipHeader.ttl = dis.readUnsignedByte();
            ipHeader.protocol = dis.readUnsignedByte();
            ipHeader.checksum = dis.readUnsignedShort();
            ipHeader.srcIp = dis.readInt();
            ipHeader.destIp = dis.readInt();

        }
        catch(IOException e)
        {
            ipHeader = null;
            e.printStackTrace();
        }
        finally
        {
            try
            {
                bis.close();
                dis.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        return ipHeader;
    }

    /**
     * Convert the IPHandler Header to bytes.
     * 
     * @return bytes of IPHandler Header.
     */
    public byte[] toBytes()
    {
        byte[] data = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream(IPV4_HEADER_SIZE);
        DataOutputStream dos = new DataOutputStream(bos);
        try
        {
            int temp = version << DISPLACEMENT_VERSION;
            temp = temp + headerLength;
            dos.writeByte(temp);
            dos.writeByte(tos);
            dos.writeShort(totalLength);
            dos.writeShort(identifier);
            temp = flag << DISPLACEMENT_FLAG;
            temp = temp + fragmentOffset;
            dos.writeShort(temp);
            dos.writeByte(ttl);
            dos.writeByte(protocol);
            dos.writeShort(checksum);
            dos.writeInt(srcIp);
            dos.writeInt(destIp);

            data = bos.toByteArray();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            data = null;
        }
        finally
        {
            try
            {
                bos.close();
                dos.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        return data;
    }
}
