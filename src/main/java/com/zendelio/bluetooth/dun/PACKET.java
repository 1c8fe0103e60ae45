package com.zendelio.bluetooth.dun;

import java.util.ArrayList;

/**
 * PACKET is used for transfer from eth(pc) to rf(bt) and from rf(bt) to eth(pc)
 * mLength is the totally used length of mData , mPosition is the header of current pppframe.
 */
public class PACKET 
{	
	public int mLength = -1;
	public byte[] mData = null;
	public int mPosition = -1;
	
    public PACKET()
    {
    }
    
    public PACKET(int size)
    {
    	mData = new byte[size];
    	this.mLength = size;
    	this.mPosition = 0;
    }
    
    /** 
     * for subdata of PACKET
     * @param binPkt          -- src PACKET  (ArrayList)
     * @param start -- src start position
     * @param len   -- src length of data
     */ 
    public PACKET(ArrayList<Byte> binPkt,int start,int len)
    {
    	this.mPosition = 0;
    	this.mLength = len;
    	mData = new byte[len];
        for(int i=0;i<len;i++)
        {
        	mData[i] = binPkt.get(i + start).byteValue();
        }
    }
    
	/** 
	 * 	get data from big packet pacsrc to small packet pacdst;
	 */ 
    public static void getData(PACKET pacsrc, PACKET pacdst,int start,int len)
    {
    	pacdst.mLength = len;
    	pacdst.mPosition = 0;
    	pacdst.mData = new byte[len];
        for(int i=0;i<len;i++)
        {
        	pacdst.mData[i] = pacsrc.mData[i + start];
        }
    }
    
/**
 * layer 4 write in BE
 * 
 * @param position
 * @param word
 */
public void setNetWord(int position, int word) {
	this.mData[this.mPosition + position] = (byte)((word >> 8) &0xFF);
	position ++;
	this.mData[this.mPosition + position] = (byte)(word & 0xFF);
}

/**
 * read an unsigned byte
 * 
 * @param position
 */
public int getByte(int position) {
	return this.mData[mPosition + position] & 0xFF;
}

public int getNetWord(int position) {
	int m = ((this.mData[mPosition + position] & 0xFF) << 8);
	int n = (this.mData[mPosition + position +1] & 0xFF );
	return m + n;
}

/**
 * Layer 2 read in LE.
 * @param position
 */
public int getWord(int position) {
	int m = ((this.mData[mPosition + position +1] & 0xFF) << 8);
	int n = (this.mData[mPosition + position] & 0xFF );
	return m | n;
}

public void setByte(int position, int value) {
	this.mData[mPosition + position] = (byte)(value & 0xFF);
}

public void setWord(int position, int value) {
	this.mData[mPosition + position] = (byte)(value & 0xFF);
	this.mData[mPosition + position + 1] = (byte)((value >> 8) & 0xFF);
}
}
