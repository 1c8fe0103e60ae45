/*
 * Keeps every live TCPConItem in a Hashtable keyed by CON_KEY. Adding an item starts its thread.
 * Removing one closes it before dropping it from the table. removeAll() marks each item as
 * client-gone before closing it, so close() sends the host neither a FIN nor an RST.
 */
package com.zendelio.bluetooth.dun;

import java.util.Enumeration;
import java.util.Hashtable;

public final class TCPConMap {
	/**
	 * A Hashtable, so single put, get and remove calls are synchronized, but a sequence of them is
	 * not atomic.
	 */
	public Hashtable<CON_KEY, TCPConItem> mConnections;
	
    public TCPConMap() {
    	mConnections = new Hashtable<CON_KEY, TCPConItem>();
    }    
	
	public void log(String printable) {
		TCPHandler.log(TCPHandler.TAG, printable);
	}
	
	/**
	 * Logs the local ports already present, followed by "+" and the new one, for example "Add
	 * con:1025,1026,+1027".
	 */
	private void logAdding(CON_KEY conKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("Add con:");
		
		Enumeration<CON_KEY> enumKey = mConnections.keys();
		while (enumKey.hasMoreElements()) {
			sb.append(enumKey.nextElement().mLocalPort).append(",");
		}
		sb.append("+");
		sb.append(conKey.mLocalPort);
		
		log(sb.toString());
	}

	private void logRemoving(CON_KEY conKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("Remove con:");
		
		Enumeration<CON_KEY> enumKey = mConnections.keys();
		while (enumKey.hasMoreElements()) {
			sb.append(enumKey.nextElement().mLocalPort).append(",");
		}
		sb.append("-");
		sb.append(conKey.mLocalPort);
		
		log(sb.toString());
	}
    
	/**
	 * A duplicate key replaces the table entry without closing the old item. The new item's thread
	 * starts either way.
	 */
	public void add(CON_KEY key, TCPConItem conItem) {
		mConnections.put(key, conItem);
	
		conItem.start();
	}

	public TCPConItem find(CON_KEY key) {
		return mConnections.get(key);
	}

	/**
	 * The item is closed before its key is removed, and an unknown key does nothing.
	 */
	public void remove(CON_KEY key) {

		TCPConItem conItem = mConnections.get(key);
		if (conItem != null) {
			conItem.close("conMap remove()");
			mConnections.remove(key);
		}
	}

	public void removeAll() {
		Enumeration<TCPConItem> conElms = mConnections.elements();
		while (conElms.hasMoreElements()) {
			TCPConItem conItem = conElms.nextElement();
			if (conItem != null) {
				// With the state set to ClientGone, close() skips both the FIN and the RST
				// branches.
				conItem.updateState(TCPConItem.mTcpStateClientGone);
				conItem.close("conMap removeAll");
			}		
		}
		
		mConnections.clear();
	}
	
	/**
	 * Returns 0 if the table is null.
	 */
	public int size() {
		return (mConnections == null) ? 0 : mConnections.size();
	}    
	
}
