package com.pelrara.sync.TSS.TSSDataTypes;

import com.pelrara.sync.TSS.Util.SCAUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ConstrainedStringBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * @memo
 * This class describes an alarm structure.
 */

public class TSSAlarm  {
    /**
     * Seconds before the record starts; default 900 (15 minutes). Neither stream format carries
     * the anniversary offset or the destination.
     */
    private int     m_alarmTime;            // offset in seconds before record starts to send alarm. not really a time. 
    private int     m_alarmTimeAnniversaryNokia;    // offset in seconds before birthday, anniversary, etc. to send alarm for Nokia. not really a time. 
    private byte    m_alarmType;            // default alarm type.  
    private String  m_reminder;             // reminder to sent with alarm. 
    private String  m_data;                 // data of alarm. 
    private String  m_alarmDest;            // alarm destination.  
    
    /**
     * getDefaultDump maps these same numbers to names, so a new or changed code must be added to
     * its switch too.
     */
    public static final byte ALARM_EMAIL               = 10;
    public static final byte ALARM_AUDIO               = 20;
    public static final byte ALARM_PAGE                = 30;
    public static final byte ALARM_FAX                 = 40;
    public static final byte ALARM_TELEPHONE           = 50;
    public static final byte ALARM_EXECUTEPROGRAM      = 60;
    public static final byte ALARM_DISPLAY             = 70;
    public static final byte ALARM_DEFAULT             = 0;

    // old serialization format, read only
    private static final byte OLDVERSION = 0;

    /**
     * Written by serialize. The stream constructor reads any version byte other than OLDVERSION
     * with the encoded layout.
     */
    private static final byte VERSION = 1;
    
    /** @memo
     * This constructor uses a stream to initialize all private parameters in the TSSAlarm
     * 
     * @param mfifo stream to read alarm data from
     * */
    public TSSAlarm(DataInputStream mfifo) throws IOException {
        byte   tssVersion;
        
        // The version byte selects the field layout. Only 0 takes the fixed-width path; every
        // other value takes the encoded path.
        tssVersion = mfifo.readByte();
       
        // read in values in old format. 
        if (tssVersion == OLDVERSION) { 
            // Old layout: int time, byte type, then reminder and data as UTF strings.
            m_alarmTime = mfifo.readInt();
            m_alarmType = mfifo.readByte();
            m_reminder = mfifo.readUTF();
            m_data = mfifo.readUTF(); 
            // Neither layout carries the destination, so it always starts empty after reading.
            m_alarmDest = "";
        } else { 
            // Fields come in the same order serialize writes them: time, type, reminder, data.
            m_alarmTime = (new SCAUtil.EncodedValue(mfifo)).intValue(); 
            m_alarmType = (new SCAUtil.EncodedValue(mfifo)).byteValue();
            m_reminder = (new SCAUtil.EncodedValue(mfifo)).stringValue();
            m_data = (new SCAUtil.EncodedValue(mfifo)).stringValue();
            m_alarmDest = ""; 
        }
        // Never read from the stream. 0 makes getTimeNokia fall back to m_alarmTime.
        m_alarmTimeAnniversaryNokia = 0;
        
        // The guard avoids building the message string when FINEST logging is off.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest(className, "TSSAlarm", "<init>", 82, 0,
                    "m_alarmTime = " + m_alarmTime + 
                    " m_alarmType = " + m_alarmType + 
                    " m_reminder = " + m_reminder + 
                    " m_data = " + m_data);
        }
    }
    /**
     * @memo
     * This constructor is to be used when a TSSAlarm is not created from
     * a stream, hence parameters may need to be set directly through the
     * other methods in this class
     */    
    public TSSAlarm() {
        m_alarmType     = ALARM_EMAIL;  // default alarm type.
        m_alarmTime     = 15*60;        // offset in seconds before record starts to send alarm.  default is 15 minutes.  not really a time. 
        // 0 means "no separate anniversary offset" to getTimeNokia.
        m_alarmTimeAnniversaryNokia  = 0;
        // Empty strings rather than null, so compareTo takes its string-comparison path for a
        // default alarm.
        m_reminder      = "";           // reminder to sent with alarm. 
        m_data          = "";           // data of alarm. 
        m_alarmDest     = "";
    }
    /**
     * @memo
     * This routine compares the passed in TSSAlarm structure to itself.
     * @param tsCompare TSSAlarm that is used to make comparision with. 
     * @return true if the TSSAlarm matches 
     */        
    public boolean compareTo(TSSAlarm tsCompare) {
        // This is an equality test, not an ordering. tsCompare must not be null. A field that is
        // null on only one side is treated as matching. If both reminders are null, or both data
        // values are null, the method returns true at once and skips the remaining fields.
        if (tsCompare.getTime() != m_alarmTime)
            return false;
        if (tsCompare.getType() != m_alarmType)
            return false;
        // A null on only one side passes this check and falls through to the later tests.
        if (tsCompare.getReminder() != null && m_reminder != null && tsCompare.getReminder().compareTo(m_reminder) != 0)
            return false;
        // both reminders missing counts as a match
        if (tsCompare.getReminder() == null && m_reminder == null)
            return true;
        if (tsCompare.getData() != null && m_data != null && tsCompare.getData().compareTo(m_data) != 0)
            return false;
        // both data missing counts as a match
        if (tsCompare.getData() == null && m_data == null)
            return true;
        // A null destination on either side counts as a match.
        return tsCompare.getAlarmDest() == null || m_alarmDest == null || tsCompare.getAlarmDest().compareTo(m_alarmDest)==0;
    }    
    /**
     * @memo 
     * This routine serializes the TSSAlarm to our output stream. 
     * @param mfifo outputstream to write alarm data to
     */            
    public void serialize (DataOutputStream mfifo) throws IOException {
        // The version byte must come first so the stream constructor can pick the layout. This
        // always writes the encoded layout.
        mfifo.writeByte(VERSION);
        
        // The order must match the encoded branch of the stream constructor. The destination and
        // the anniversary offset are not written.
        SCAUtil.writeEncoded(m_alarmTime, mfifo); 
        SCAUtil.writeEncoded(m_alarmType, mfifo); 
        SCAUtil.writeEncoded(m_reminder, mfifo); 
        SCAUtil.writeEncoded(m_data, mfifo); 
    }
    /**
     * @memo 
     * This routine sets the reminder message for the alarm
     * @param reminder reminder message for alarm
     */            
    public final void setReminder(final String reminder) {
        m_reminder = reminder;
    }
    /**
     * @memo 
     * This routine sets the data message for the alarm
     * @param data data message for alarm
     */            
    public final void setData(final String data) {
        m_data = data;
    }
    /**
     * @memo 
     * This routine gets the reminder message for the alarm
     * @return reminder data string
     */            
    public final String getReminder() {
        return m_reminder;
    }
    /**
     * @memo 
     * This routine gets the data message for the alarm
     * @return data message for alarm in string
     */            
    public final String getData() { 
        return m_data; 
    }
    /**
     * @memo 
     * This routine sets the type of alarm 
     * @param type type of alarm to set
     */            
    public final void setType(byte type) { 
        m_alarmType = type; 
    }
    /**
     * @memo 
     * This routine gets the type of alarm 
     * @return type of alarm
     */            
    public final byte getType() { 
        return m_alarmType; 
    }
    /**
     * @memo 
     * This routine gets the time of the alarm, that is the number of seconds prior to an event when the alarm is triggered
     * @return time of the alarm (in seconds) -- should not really return as time 
     */            
    public final int getTime() { 
        return m_alarmTime; 
    }
    /**
     * @memo 
     * This routine sets the time of the alarm, that is the number of seconds prior to an event when the alarm is triggered
     * @param tm time to set (in seconds) -- should not really return as time 
     */            
    public final void setTime(final int tm) { 
        m_alarmTime = tm; 
    }
    /**
     * @memo 
     * This routine sets the special 'nokia alarm'.  If a time is passed in that is != 0, getTimeNokia will return that time instead. 
     * @param tm time to set (in seconds) -- should not really return as time 
     */            
    public final void setTimeAnniversaryNokia(final int tm) { 
        m_alarmTimeAnniversaryNokia = tm; 
    }
    /**
     * @memo 
     * This routine gets the special 'nokia time of alarm'.  If a special time is set, it works, otherwise we revert to returning the m_alarmTime. 
     * @return tm time to set (in seconds) -- should not really return as time 
     */            
    public final int getTimeNokia() { 
        // Any nonzero anniversary offset wins, negative ones included. Example: anniversary 86400,
        // time 900 gives 86400; anniversary 0 gives 900.
        return (m_alarmTimeAnniversaryNokia != 0 ? m_alarmTimeAnniversaryNokia : m_alarmTime); 
    }
    /**
     * @memo 
     * This routine sets the destination of an alarm.
     * @param alarmDest alarm destination to set
     */            
    public final void setAlarmDest(String alarmDest) { 
        m_alarmDest = alarmDest; 
    }
    /**
     * @memo 
     * This routine gets the destination of an alarm
     * @return alarm destination
     */            
    public final String getAlarmDest() { 
        return m_alarmDest; 
    }
    /**
     * @memo 
     * This is for debugging support, and will append the data in the TSSAlarm record
     * to the given builder in human readable format
     */  
    public final void getDebuggingDump (final String tabs, ConstrainedStringBuilder sb) {
        getDefaultDump(tabs, sb);
        sb.append(tabs).append("m_reminder = ").append(m_reminder).append('\n');
    }

    public final void getDebuggingDump (final String tabs, ConstrainedStringBuilder sb, String reminderString) {
        getDefaultDump(tabs, sb);
        // A non-null reminderString is printed in place of the stored reminder. Null prints the
        // stored one.
        sb.append(tabs).append("m_reminder = ").append(reminderString == null ? m_reminder : reminderString).append('\n');
    }
    
    private void getDefaultDump (final String tabs, ConstrainedStringBuilder sb)

    {
        // Splits the offset into days and h:m:s. Example: 90061 gives 1 days 1:1:1. Parts are not
        // zero-padded, so 900 prints "0 days 0:15:0". A negative offset gives negative parts,
        // since Java's % keeps the dividend's sign.
        int remainder = m_alarmTime;
        int secs = remainder % 60; remainder = remainder / 60;
        int mins = remainder % 60; remainder = remainder / 60;
        int hours = remainder % 24;
        int days = remainder / 24;
        
        sb.append(tabs).append("m_alarmTime = ").append(m_alarmTime);
        sb.append(" " + days + " days " + hours + ':' + mins + ':' + secs + '\n');
        sb.append(tabs).append("m_alarmType = ").append(m_alarmType).append(" ");
        String tmp = "???";
        // The labels must stay in step with the ALARM_ constants. Unknown codes print "???".
        switch (m_alarmType) {
        case ALARM_DEFAULT : tmp = "ALARM_DEFAULT"; break;
        case ALARM_EMAIL : tmp = "ALARM_EMAIL"; break;
        case ALARM_AUDIO : tmp = "ALARM_AUDIO"; break;
        case ALARM_PAGE : tmp = "ALARM_PAGE"; break;
        case ALARM_FAX : tmp = "ALARM_FAX"; break;
        case ALARM_TELEPHONE : tmp = "ALARM_TELEPHONE"; break;
        case ALARM_EXECUTEPROGRAM : tmp = "ALARM_EXECUTEPROGRAM"; break;
        case ALARM_DISPLAY : tmp = "ALARM_DISPLAY"; break;
        default : tmp = "???"; break;
        }
        sb.append(tmp + '\n');
        sb.append(tabs).append("m_data = ").append(m_data).append('\n');
        sb.append(tabs).append("m_alarmDest = ").append(m_alarmDest).append('\n');
    }

    private static final String className = "com.pelrara.sync.TSS.TSSDataTypes";
}
