/*
 * Declares native routines for IP and PPP checksums and PPP data escaping and unescaping, loaded
 * from library dunlib on class initialization.
 */
package com.zendelio.bluetooth.dun;

public class JniLib
{
    public static native int calcIPCheckSum(byte[] buffer, int size);
    public static native int calcPPPCheckSum(byte[] buffer, int size);
    public static native int calcEscapeData(byte[] SrcData, int nSrcDataSize, byte[] DesData);
    public static native int calcUnescapeData(byte[] SrcData, int nSrcDataSize, byte[] DesData);
    
    static
    {
        System.loadLibrary("dunlib");
    }
}
