package com.zendelio.bluetooth.dun;

/**
 * LCP frame header. We define a LCP frame header structure. The first byte in
 * LCP frame header indicate which code type.
 * 
 */
public class LCPHeader {
    /**
     *  LCP frame type. <code>Byte 1</code>
     */
    public byte mConfigCode;
    /**
     * LCP frame id. <code>Byte 2</code>
     */
    public byte mFrameID;
    /**
     *  LCP frame length. <code>Byte 3</code>
     */
    public byte mLengthFirstByte;
    /**
     *  LCP frame length. <code>Byte 4</code>
     */
    public byte mLengthSecondByte;
    
    /**
     *  Get a LCP frame header according to the input data.
     *  
     * @param lcpData
     *            LCP frame data.
     */
    public static LCPHeader fromBytes(byte[] lcpData)    {
        LCPHeader header = new LCPHeader();
        
        header.mConfigCode = lcpData[0];
        header.mFrameID = lcpData[1];
        header.mLengthFirstByte = lcpData[2];
        header.mLengthSecondByte = lcpData[3];
        
        return header;
    }

    /**
     * Get LCP frame bytes.
     * 
     * @return LCP frame bytes.
     */
    public byte[] toBytes() {
        byte[] headerData = new byte[4];
        headerData[0] = mConfigCode;
        headerData[1] = mFrameID;
        headerData[2] = mLengthFirstByte;
        headerData[3] = mLengthSecondByte;

        return headerData;
    }
}
