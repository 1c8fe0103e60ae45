package com.zendelio.bluetooth.dun;

public class CON_KEY {
	public int mRemoteIp;
	public int mLocalPort;
	public int mRemotePort;

	/**
	 * Any non-null argument is cast, so passing a non-CON_KEY throws ClassCastException.
	 */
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

	/**
	 * Plain sum of the fields, so keys with swapped ports collide: one IP with ports 80 and 90
	 * hashes the same as ports 90 and 80.
	 */
	public int hashCode() {
		return this.mRemoteIp + this.mLocalPort + this.mRemotePort;
	}

	public void log(String message) {
        if (TCPHandler.DEBUG){
    		String localPort = String.valueOf(this.mLocalPort);
    		StringBuilder strBuilder = new StringBuilder("[");
    		strBuilder.append(String.valueOf(this.mLocalPort)).append("-");
    		strBuilder.append(Utils.ipToString(this.mRemoteIp)).append(":");
    		String remotePart = (new StringBuilder(String.valueOf(this.mRemotePort))).append(":").append(message).toString();
    		strBuilder.append(remotePart);
    		String line = new StringBuilder(String.valueOf(localPort)).append(": ").append(strBuilder.toString()).toString();
    		TCPHandler.log(TCPHandler.TAG, line);        	
	    }
	}
}
