/*
 * Names a connection by remote IP, local port and remote port: equals matches all three, and
 * hashCode sums them so equal keys hash alike.
 */
package com.zendelio.bluetooth.dun;

public class CON_KEY {
	public int mRemoteIp;
	public int mLocalPort;
	public int mRemotePort;

	public boolean equals(Object conKey) {
		boolean isEqual = false;
		if (null != conKey) {
			CON_KEY tempKey = (CON_KEY) conKey;
			if (tempKey.mRemoteIp == this.mRemoteIp && tempKey.mLocalPort == this.mLocalPort
					&& tempKey.mRemotePort == this.mRemotePort)
				isEqual = true;
		}
		return isEqual;
	}

	public int hashCode() {
		// Keys differing only by swapped ports, like 80 and 443, get the same hash.
		return this.mRemoteIp + this.mLocalPort + this.mRemotePort;
	}

	public void log(String message) {
        if (TCPHandler.DEBUG){
    		TCPHandler.log(TCPHandler.TAG, this.mLocalPort + ": [" + this.mLocalPort + "-"
    				+ Utils.ipToString(this.mRemoteIp) + ":" + this.mRemotePort + ":" + message);
	    }
	}
}
