/*
 * Immutable point in time held as whole seconds since Jan 1, 1970. It can be built from a seconds
 * count, a java.util.Date or a stream, and converted back to milliseconds or a Date on demand.
 * Comparison accepts either another TSSDate or a Date, and increase and decrease clamp instead of
 * overflowing.
 */
package com.pelrara.sync.TSS.TSSDataTypes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public final class TSSDate implements Serializable, Comparable {
    private static final long serialVersionUID = 4553461550537814462L;
    
    private final long m_date;
    
    public static final TSSDate TSSDATE0 = new TSSDate(0L);
    public static final long LAST_SECOND = 64060617599L;
    public static final TSSDate TSSDATEMAX = new TSSDate(LAST_SECOND);
    
    public TSSDate(long date) {
        m_date = date;
    }
    
    public TSSDate(Date date) {
        // Integer division truncates toward zero, so leftover milliseconds are dropped: 1500 ms
        // becomes 1 second.
        this(date.getTime()/1000);
    }

    public TSSDate() {
        this(new Date());
    }
    
    /**
     * @return time stamp, in seconds since Jan 1, 1970
     */
    public long getTime() {
        return m_date;
    }
    
    /**
     * @return time stamp, in millis since Jan 1, 1970
     */
    public long getTimeMillis() {
        return m_date*1000;
    }
    
    public Date getDate() {
        return new Date(m_date * 1000);
    }
    
    public String toString() {
        return getDate().toString();
    }

    // accepts either a Date or a TSSDate
    public int compareTo(Object o) {
        // A Date is compared in milliseconds, so a Date at 1500 ms is later than TSSDate(1). Any
        // argument that is not a Date is cast to TSSDate.
        if (o instanceof Date) {
            long thiz = m_date*1000L;
            long that = ((Date)o).getTime();
            return thiz>that ? 1 : (thiz==that ? 0 : -1);
        } else {
            long that = ((TSSDate)o).getTime();
            return m_date>that ? 1 : (m_date==that ? 0 : -1);
        }
    }
    
    public boolean equals(Object obj) {
        return obj instanceof TSSDate && m_date == ((TSSDate)obj).m_date;
    }
    
    public int hashCode() {
        return (int)(m_date ^ (m_date >>> 32));
    }
    
    public boolean before(Object o) {
        return compareTo(o) < 0;
    }
    
    public boolean after(Object o) {
        return compareTo(o) > 0;
    }
    
    // ------------------------------------------------------------------------
    // ---------------------------- Serialization -----------------------------
    // ------------------------------------------------------------------------

    /**
     * Reads the date as a long for outer version 3, otherwise as an int.
     */ 
    public TSSDate(DataInputStream mfifo, byte outerversion) throws IOException {
        if (outerversion == 3) {
            m_date = mfifo.readLong();
        } else {
            // Other versions store a 4-byte signed int, widened here to long.
            m_date = mfifo.readInt();
        }
    }
    
    public TSSDate increase(long time) {
        // The result saturates at Long.MAX_VALUE when the sum would overflow, and a sum of zero or
        // less becomes TSSDATE0; 100 increased by -150 gives TSSDATE0.
        if (Long.MAX_VALUE - m_date > time) {
            if (m_date + time > 0) {
                return new TSSDate(m_date + time);
            } else {
                return TSSDATE0;
            }
        } else {
            return new TSSDate(Long.MAX_VALUE);
        }
    }
    
    public TSSDate decrease(long time) {
        return increase(-time);
    }

    public TSSDate max(TSSDate that) {
        // On a tie the argument is returned.
        return after(that) ? this : that;
    }
    
}
