package com.zendelio.bluetooth.dun;

import java.util.Vector;

public class Bucket extends Vector<Object> {
    private static final long SERIAL_VERSION_UID = -6414947641964922862L;

    public boolean mWaiting;

    public Bucket() {
        mWaiting = false;
    }

    public Object popPacket() {
    	 Object packet = null;


        try {
            synchronized (this) {
                // Block until a packet has been pushed
                if (this.isEmpty()) {
                    mWaiting = true;
                    wait();
                }

                mWaiting = false;
                
                try {
                	// If woken while the bucket is still empty, firstElement throws and null is
                	// returned instead of waiting again.
                	packet = firstElement();
                }catch (Exception e) {
                	return null;
                }

                removeElement(packet);

            }

            return packet;
        } catch (Exception e) {
            // Reached when the wait is interrupted; mWaiting is cleared so no waiter is reported,
            // and null is returned.
            mWaiting = false;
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
