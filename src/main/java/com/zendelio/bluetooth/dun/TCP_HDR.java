/*
 * Converts the fixed 20-byte TCP header between a big-endian byte array and public fields.
 * fromBytes reads from a given offset inside an IP frame and returns null on a negative offset or
 * any read error. toBytes writes the same layout back. Options beyond 20 bytes are neither read
 * nor written.
 */
package com.zendelio.bluetooth.dun;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class TCP_HDR 
{
	public static final int TCP_HEADER_SIZE = 20;

	public static final int TCP_URG_BIT_OFFSET = 5;
	public static final int TCP_ACK_BIT_OFFSET = 4;
	public static final int TCP_PSH_BIT_OFFSET = 3;
	public static final int TCP_RST_BIT_OFFSET = 2;
	public static final int TCP_SYN_BIT_OFFSET = 1;
	public static final int TCP_FIN_BIT_OFFSET = 0;

	/**
	 * The data offset sits in the upper 4 bits of header byte 12; e.g. 0x50 gives 5.
	 */
	public static final int TCP_DATAOFFSET_BIT_OFFSET = 4;

	public static final int TCP_URG_MASK = 0x20;
	public static final int TCP_ACK_MASK = 0x10;
	public static final int TCP_PSH_MASK = 0x08;
	public static final int TCP_RST_MASK = 0x04;
	public static final int TCP_SYN_MASK = 0x02;
	public static final int TCP_FIN_MASK = 0x01;

	/**
	 * Byte offset of the checksum within the header, after the ports, sequence, acknowledge,
	 * offset and flag bytes, and window.
	 */
	public static final int CHECKSUM_OFFSET = 16;	

	public int mSourcePort;
	public int mDestPort;

	// 32-bit
	public int mSequence;

	// 32-bit
	public int mAcknowledge;

	// 4-bit data offset and 4 reserved bits, followed by the flag byte
	// (FIN is the lowest bit, URG the sixth, the top two bits are reserved)
	public int mDataOffset;
	public int mReservedPart1;
	//the Control bit
	public int mFin;
	public int  mSyn;
	public int mRst;
	public int mPsh;
	public int mAck;
	public int mUrg;
	public int mReservedPart2;

	public int mWindow;
	public int mChecksum;
	public int mUrgentPointer;

	public static int checksumOffset() 
	{
		return CHECKSUM_OFFSET;
	}

	/**
	 * tcpHdrStart is used directly as the skip count, so it is an index into ipFrameData. A frame
	 * too short for 20 bytes from there ends in an EOFException, caught below, and yields null.
	 */
	public static TCP_HDR fromBytes(byte[] ipFrameData, int tcpHdrStart) 
	{
		TCP_HDR header = new TCP_HDR();
		ByteArrayInputStream bais = new ByteArrayInputStream(ipFrameData);
		DataInputStream dis = new DataInputStream(bais);

		try 
		{
			if (tcpHdrStart > 0)
			{
				dis.skip(tcpHdrStart);
			}
			else if (tcpHdrStart < 0)
			{
				return null;
			}

			header.mSourcePort = (dis.readUnsignedShort());
			header.mDestPort = (dis.readUnsignedShort());
			header.mSequence = (dis.readInt());
			header.mAcknowledge = (dis.readInt());

			int temp = dis.readUnsignedByte();
			header.mReservedPart1 = 0;
			// The low 4 bits of this byte are discarded, and both reserved fields are always set
			// to 0.
			header.mDataOffset = temp >> TCP_DATAOFFSET_BIT_OFFSET;
			//To do the TCPOption treatment

			temp = dis.readUnsignedByte();
			// Each flag becomes 0 or 1; e.g. a flag byte of 0x12 sets only mSyn and mAck.
			header.mFin = (temp & TCP_FIN_MASK) >> TCP_FIN_BIT_OFFSET;
			header.mSyn = (temp & TCP_SYN_MASK) >> TCP_SYN_BIT_OFFSET;
			header.mRst = (temp & TCP_RST_MASK) >> TCP_RST_BIT_OFFSET;
			header.mPsh = (temp & TCP_PSH_MASK) >> TCP_PSH_BIT_OFFSET;
			header.mAck = (temp & TCP_ACK_MASK) >> TCP_ACK_BIT_OFFSET;
			header.mUrg = (temp & TCP_URG_MASK) >> TCP_URG_BIT_OFFSET;
			header.mReservedPart2 = 0;

			header.mWindow = (dis.readUnsignedShort()); 		
			header.mChecksum = (dis.readUnsignedShort()); 		
			header.mUrgentPointer = (dis.readUnsignedShort());
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			header = null;
		} 
		finally
		{
			try {
				dis.close();
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return header;
	}

	public byte[] toBytes() 
	{		
		byte[] dst = null;
		ByteArrayOutputStream baos = null;
		try
		{
			baos = new ByteArrayOutputStream(TCP_HEADER_SIZE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return dst;
		}

		DataOutputStream dos = new DataOutputStream(baos);

		try 
		{
			dos.writeShort(mSourcePort);
			dos.writeShort(mDestPort);
			dos.writeInt(mSequence);
			dos.writeInt(mAcknowledge);

			// The cast keeps only 8 bits, so an offset above 15 loses its high bits; the reserved
			// bits go out as 0.
			byte temp = (byte) (mDataOffset << TCP_DATAOFFSET_BIT_OFFSET);
			dos.writeByte(temp);

			// Flags are joined by addition, which equals a bitwise OR only while each field is 0
			// or 1, as fromBytes produces.
			temp = (byte) ((mFin << TCP_FIN_BIT_OFFSET)
						+ (mSyn << TCP_SYN_BIT_OFFSET)
						+ (mRst << TCP_RST_BIT_OFFSET)
						+ (mPsh << TCP_PSH_BIT_OFFSET)
						+ (mAck << TCP_ACK_BIT_OFFSET)
						+ (mUrg << TCP_URG_BIT_OFFSET));

			dos.writeByte(temp);

			// writeShort keeps the low 16 bits, so values read with readUnsignedShort round-trip
			// unchanged.
			dos.writeShort(mWindow);
			dos.writeShort(mChecksum);
			dos.writeShort(mUrgentPointer);
			dst = baos.toByteArray();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dos.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}

		// Null if writing failed; otherwise exactly 20 bytes.
		return dst;
	}
}
