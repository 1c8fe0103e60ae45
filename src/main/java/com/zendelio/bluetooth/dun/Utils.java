package com.zendelio.bluetooth.dun;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Utils {
 
 public static boolean mDebug = false;
	
  /**
   * This method converts a 32 bit int to a string in dotted decimal IP address format.
   * The most significant byte is written first.
   *
   * @result A string with the four byte values of the address.
   * @param addr: Four byte address in a 32 bit integer.
   * For example, ipToString(0x0a141e01) would return "10.20.30.1"
   **/
  public static String ipToString(int addr) {
    // The mask strips sign bits that the arithmetic shift copies in, so each octet stays within
    // 0-255.
    StringBuilder strBld = new StringBuilder("" + ((addr>>24) & 0xff));

    strBld.append("." + ((addr>>16) & 0xff));
    strBld.append("." + ((addr>>8) & 0xff));
    strBld.append("." + (addr & 0xff)); 

    return strBld.toString();
  }

  /**
   * This method converts a 4-byte address to a 32 bit int.
   */
  public static int ipFromBytes(byte[] btip)
  {
    // Big-endian order puts the first byte highest, so {10, 20, 30, 1} gives 0x0a141e01. Fewer
    // than four bytes throws BufferUnderflowException.
    ByteBuffer btbuff = ByteBuffer.wrap(btip);// java defaults to big-endian
    
    return btbuff.getInt();
  }
  
  /**
   * 
   * This method converts a unsigned int value to a byte using the lowest 8 bits
   */
  public static byte inttobyte(int value)
  {
	  // Only the low 8 bits survive, so 200 becomes -56.
	  return (byte)value;
	  
  }
  /**
   * 
   * This method converts a byte value to a int value only using the lowest 8 bits
   */
  public static int bytetoint(byte temp)
  {
	  // The mask undoes sign extension, so byte -1 becomes 255.
	  return temp&0xff;
  }

  /**
   * 
   * This method masks a byte to its lowest 8 bits; the returned byte has the same value.
   */
  public static byte getunsignedbyte(byte temp)
  {

	  return (byte)(temp&0xff);
	  
  }
  
  /**
   * 
   * This method convert a byte ArrayList to a byte array.
   */
  public static byte[] getbytearray(ArrayList<Byte> temp)
  {
	  byte[] res = new byte[temp.size()];
	  for(int i = 0; i< res.length; i++)
	  {
		  // A null element throws NullPointerException when unboxed.
		  res[i] = temp.get(i);
	  }
	  return res;
	  
  }
  
  /**
   * Subtracts minuend - subtrahend using unsigned long math.
   */
  public static int minus(int  minuend, int subtrahend)
  {
    long minuendul = 0xffffffffL & minuend;
    long subtrahendul = 0xffffffffL & subtrahend;

    long intres;

    // On underflow the result wraps modulo 2^32, so minus(1, 2) gives 0xffffffff + 1 - 1 =
    // 0xffffffff, which returns as -1.
    if (minuendul < subtrahendul){  // two's complement
      intres = (~subtrahendul & 0xffffffffL) + 1L;
      intres +=  minuendul;          
    }
    else
      intres = minuendul - subtrahendul;

    return (int)intres;
  }
  
  public static void addLogln(String tag, String msg)
  {
    msg = msg + "\n";
    addLog(tag, msg);
  }

  public static void addLog(String tag, String msg)
  {
    synchronized(Utils.class)
    {
      if(mDebug){
    	  System.out.println(tag + ": " + msg); 
  	    }
    }
  }

 /**
  * Copies count bytes from src to dest, like the C memcpy with offsets.
  */
 public static void memcpy(byte[] dest, int destoffset, byte[] src, int srcoffset, int count) {
   // System.arraycopy takes source first, and throws if either range runs past its array.
   System.arraycopy(src, srcoffset, dest, destoffset, count);
   	}
  
  
    public static void assertion(boolean condition, String errMsg)  {
  }
    
    
  public static void trace(String message) {
	  if(mDebug)
	  {
		  System.out.println("---"+message); 
	  }
  }

  public static void trace(String message, int value) {
	  if(mDebug)
	  {
		  System.out.println("---"+message); 
	  }
  }

  public static void message(String message) {
	  if(mDebug)
	  {
		  trace(message);
	  }
  }
  

  public static boolean checkNetWorkStatus(Context context)
  {
	  boolean netWorkState = false;
	  ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	  NetworkInfo info = conManager.getActiveNetworkInfo();
	  // A null result means there is no active network, which reports false.
	  if (info != null && info.isConnected()) {
		  netWorkState = true;
	  }
	  return netWorkState;
  }

}
