/*
 * Serializes the fields into a 12-byte big-endian block: a 4-byte source IP, a 4-byte destination
 * IP, a zero byte, a protocol byte and a 16-bit length.
 */
package com.zendelio.bluetooth.dun;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class PSEUDO_HEADER {
	public static final int PSEUDO_HEADER_SIZE	= 12;

	public int mSrcIp;
	public int mDestIp;
	public int mZero;
	public int mProtocol;
	public int mLength;

	public byte[] toBytes(){
		ByteArrayOutputStream bos = null;
		try{
			bos = new ByteArrayOutputStream(PSEUDO_HEADER_SIZE);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
		DataOutputStream dos = new DataOutputStream(bos);
		try{
			dos.writeInt(mSrcIp);
			dos.writeInt(mDestIp);
			dos.writeByte(0);
			// writeByte keeps only the low 8 bits of mProtocol, and writeShort keeps the low 16
			// bits of mLength.
			dos.writeByte(mProtocol);
			dos.writeShort(mLength);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			try{
				dos.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	
		return bos.toByteArray();
	}
}
