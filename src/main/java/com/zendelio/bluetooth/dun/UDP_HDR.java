/*
 * Converts the 8-byte UDP header, four unsigned big-endian 16-bit fields, between bytes and
 * fields. fromBytes returns null for a start of zero or less, or when the array is too short.
 * toBytes returns 8 bytes, or null on error.
 */
package com.zendelio.bluetooth.dun;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UDP_HDR
{
	public static final int UDP_HEADER_SIZE = 8;
	/**
	 * The checksum is the fourth field, at bytes 6 and 7.
	 */
	public static final int UDP_CHECKSUM_OFFSET = 6;

	public int mSrcPort = 0;
	public int mDestPort = 0;
	public int mLength = 0;
	public int mChecksum = 0;

	public static UDP_HDR fromBytes(byte[] ipData, int udpStart)
	{		
		UDP_HDR udpHeader = new UDP_HDR();
		ByteArrayInputStream bais_temp = new ByteArrayInputStream(ipData);
		DataInputStream dis_temp = new DataInputStream(bais_temp);

		// Only a positive start is accepted; 0 or less returns null.
		if (udpStart > 0)
		{
			try 
			{
				dis_temp.skip(udpStart);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				try
				{
					bais_temp.close();
					dis_temp.close();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		else 
		{
			return null;
		}

		try 
		{
			// Fields are read as unsigned, so a port of 0xFFFF reads as 65535, not -1.
			udpHeader.mSrcPort = dis_temp.readUnsignedShort();
			udpHeader.mDestPort = dis_temp.readUnsignedShort();
			udpHeader.mLength = dis_temp.readUnsignedShort();
			udpHeader.mChecksum = dis_temp.readUnsignedShort();			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			udpHeader = null;
		}
		finally
		{
			try 
			{
				bais_temp.close();
				dis_temp.close();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		return udpHeader;
	}

	public byte[] toBytes() 
	{
		ByteArrayOutputStream baos_temp = new ByteArrayOutputStream();
		DataOutputStream dos_temp = new DataOutputStream(baos_temp);

		try 
		{
			// writeShort keeps the low 16 bits of each field.
			dos_temp.writeShort(mSrcPort);
			dos_temp.writeShort(mDestPort);
			dos_temp.writeShort(mLength);
			dos_temp.writeShort(mChecksum);
			return baos_temp.toByteArray();
		}
		catch (IOException e) 
		{
			e.printStackTrace();						
		}
		finally
		{
			try 
			{
				baos_temp.close();
				dos_temp.close();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		return null;		
	}	

}
