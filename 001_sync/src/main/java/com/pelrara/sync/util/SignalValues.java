/*
 * Holds a signal count and a signal state for serialization and cloning, and also serves as a
 * monitor that one thread waits on until another calls notifyAllWaits. The setters and getters do
 * not take the lock.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

import java.io.Serializable;

public class SignalValues implements Serializable, Cloneable {
    private static final long serialVersionUID = 5752428302954976238L;
    private int iSignalCount;
    private int iSignalState;

    @Override
    public Object clone() throws CloneNotSupportedException {
        SignalValues s = null;
        try {
            // The copy of both fields is taken under this object's monitor.
            synchronized (this) {
                s = (SignalValues) super.clone();
            }
        } catch (CloneNotSupportedException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                final String methodName = "clone";
                final String className = "SignalValues";

                XLog.zIMPLerror("com.pelrara.sync.util", className, methodName, 79, 0, e);
            }
        }
        return s;
    }

    public void setSignalCount(int newSignalCount) {
        iSignalCount = newSignalCount;
    }

    public void setSignalState(int newSignalState) {
        iSignalState = newSignalState;
    }

    public int getSignalCount() {
        return iSignalCount;
    }

    public int getSignalState() {
        return iSignalState;
    }

    /**
     * Returns false only if wait throws, for example on interrupt or a negative timeout. A timeout
     * of 0 waits with no limit, and both notification and timeout return true.
     */
    public synchronized boolean waitOnNotify(int timeout) {
        boolean blResult = true;
        try {
            wait(timeout);
        } catch (Exception ex) {
            blResult = false;
        }
        return blResult;
    }

    public synchronized void notifyAllWaits() {
        try {
            notifyAll();
        } catch (Exception e) {
            /* no op */
        }
    }
}
