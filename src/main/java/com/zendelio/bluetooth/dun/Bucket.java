package com.zendelio.bluetooth.dun;

import java.util.Vector;

public class Bucket extends Vector<Object> {
    private static final long serialVersionUID = -6414947641964922862L;

    public boolean mWaiting;

    public Bucket() {
        mWaiting = false;
    }

    public Object popPacket() {
    	 Object packet = null;


        try {
            synchronized (this) {
                // Block until a packet has been pushed
                while (this.isEmpty()) {
                    mWaiting = true;
                    wait();
                }

                mWaiting = false;
                
                try {
                	packet = firstElement();
                }catch (Exception e) {
                	return null;
                }

                removeElement(packet);

            }

            return packet;
        } catch (Exception e) {
            // Reached when the wait is interrupted; mWaiting is cleared so no waiter is reported,
            // the interrupt is kept for the caller, and null is returned.
            mWaiting = false;
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void pushPacket(Object newObj) {
        synchronized (this) {
            addElement(newObj);
            notify();
        }
    }
}
