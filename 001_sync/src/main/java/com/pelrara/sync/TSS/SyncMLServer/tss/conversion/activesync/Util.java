package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.TSSDataTypes.TimeZoneObject;
import com.pelrara.sync.logging.XLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for the ActiveSync binary time zone structure, with all values in little-endian order,
 * and for mapping DOM children by name.
 */
public class Util {
    
    /**
     * Field values follow the TimeZoneObject convention. dayOfWeek is one-based, one above the
     * Windows wDayOfWeek, and time is in seconds after midnight.
     */
    protected static class TimeZoneRule {
        public byte dayOfWeek = 0;
        public byte dayOfMonth = 0;
        public byte month = 0;
        public byte dayOfWeekInMonth = 0;
        public int time = 0;
        
        @Override
		public String toString(){
            return "TimeZoneRule[dayOfWeek: " + dayOfWeek
                    + ", dayOfMonth: " + dayOfMonth
                    + ", month: " + month
                    + ", dayOfWeekInMonth: " + dayOfWeekInMonth
                    + ", time: " + time + "]";
        }
    }
    
    // -------------------- private methods to deal with MS Docs binary format
    
    /**
     * Transforms a 2-byte value from Java int into Intel (LSB) order<br>
     * in to a byte array.
     */
    private static void javaIntToMsWord (int val, byte[] dst, int iDst) {
        // Only the low 16 bits are written. Larger values are truncated.
        dst[iDst] = (byte)(val);
        dst[iDst+1] = (byte)(val >>> 8);
    }

    /**
     * Transforms a 2-byte value from in Intel (LSB) order in a byte
     * array into a Java int value.
     * <p>
     * ---THIS IS AN UNSIGNED VALUE---
     */
    private static int msWordToJavaInt (byte[] ary, int i) {
        // Masking stops sign extension, so the result is always in the range 0 to 65535.
        int word = (int)ary[i] & 0x000000FF;
        word += ((ary[i + 1] & 0xFF) << 8);
        return word;
    }
	
    /**
     * Transforms a 4-byte value from Java int into Intel (LSB) order<br>
     * in to a byte array.
     * 
     * <br>Used with: <tt>TimeZoneObject/Rule</tt>
     */
    private static void javaIntToMsLong (int val, byte[] dst, int iDst) {
        dst[iDst] = (byte)(val);
        dst[iDst+1] = (byte)(val >>> 8);
        dst[iDst+2] = (byte)(val >>> 16);
        dst[iDst+3] = (byte)(val >>> 24);
    }
    
    /**
     * Transforms a 4-byte value from in Intel (LSB) order in a byte
     * array into a Java int value.
     *
     * <br>Used with: <tt>TimeZoneObject/Rule</tt>
     */
    private static int msLongToJavaInt (byte[] ary, int i) {
        // The top byte is shifted into the sign bit, so negative biases round-trip as signed ints.
        int word = (int)ary[i] & 0x000000FF;
        word += ((ary[i + 1] & 0xFF) << 8);
        word += ((ary[i + 2] & 0xFF) << 16);
        word += ((ary[i + 3] & 0xFF) << 24);
        return word;
    }

    /**
     * Encodes a Java (UTF-16) string in Intel "wchar_t" format.
     * The output is NOT null-terminated.  Caller's responsibility to ensure
     * the destination array will not be too long and to write the null-term.
     *
     * @param src is a Java UTF-16 String
     * @param dst is the destination byte array to hold a wchar_t*, assumed this has sufficient room.
     * @param iDst is the offset into "dst" where the byte data is to be written.
     * @param dstLByteCapacity is the capacity of the destination
     * array. The output will not exceed this amount.
     *
     * <br>Used with: <tt>TimeZoneObject</tt>
     */
    private static void javaStringToMsWcharString (String src, byte[] dst, int iDst, int dstLByteCapacity)
    {
        // Names longer than the capacity are cut at the byte limit. An odd limit would split a
        // character, but the callers pass 64.
        try {
            byte[] bytes = src.getBytes ("UTF-16LE");

            // Copy out the bytes, up to the given limit.
            int lByte = bytes.length;
            // Nothing writes a terminator here. The zero-filled array supplies it only when the
            // string is shorter than 32 characters.
            if (lByte > dstLByteCapacity)
                lByte = dstLByteCapacity;
            System.arraycopy (bytes, 0, dst, iDst, lByte);
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                                "Util",
                                "javaStringToMsWcharString", 139, 0, e);
            }
        }
	}

    /**
     * Decodes a Microsoft wchar_t* array in to a UTF-16 Java String<br>
     *
     * Reading stops at the first null character or at the end of the buffer.
     *
     * @param src is an array containing a wchar_t*.
     * @param iSrc is the offset into the "src" array of the input data.
     * @param lBuffer is the size not only of the buffer but also the
     * maximum amount of input data. Two bytes per UTF-16 wchar_t.
     *
     * <br>Used with: <tt>TimeZoneObject</tt>
     */
    private static String msWcharStringToJavaString (byte[] src, int iSrc, int lBuffer)
    {
		String result = null;
        try {
            // Scan for null terminator.
			int sublen = lBuffer;
            // Scans whole two-byte units and stops at the first zero unit. Without one, the full
            // lBuffer bytes are decoded.
            for (int i = iSrc;  i < iSrc + lBuffer-1;  i += 2) {
                byte b1 = src[i];
                byte b2 = src[i + 1];
                if (0 == b1 && 0 == b2) {
                    sublen = (i - iSrc);
                    break;
                }
            }

            if (sublen > 0) {
                result = new String (src, iSrc, sublen, "UTF-16LE");
            }
            else {
                // A terminator at the first unit gives an empty string, not null. Null is returned
                // only after a caught exception.
                result = new String (""); // Concrete empty object, not subobject.
            }
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                                "Util",
                                "msWcharStringToJavaString", 176, 0, e);
            }
        }
		return result;
    }

    /**
     * SystemTime structure is 8 2-byte words, we only fill in 5<p>
     *
     * WORD wMonth;<br>
     * WORD wDayOfWeek;<br>
     * WORD wDay;<br>
     * WORD wHour;<br>
     * WORD wMinute;<br>
     *
     * <br>Used with: <tt>TimeZoneObject</tt>
     */
    private static void tzObjectRuleToMsSystemTime (TimeZoneRule src, byte[] dst, int iDst)
    {
        // Offset 0 (wYear) is left at zero. This marks the rule as a yearly recurring date, not a
        // fixed date.
        javaIntToMsWord (src.month,        dst, iDst + 2); // wMonth
        // Converts the one-based day to Windows Sunday=0. A dayOfWeek of 1 gives 0.
        javaIntToMsWord (src.dayOfWeek-1,  dst, iDst + 4); // wDayOfWeek, Sun=0
        javaIntToMsWord (src.dayOfWeekInMonth, dst, iDst + 6); // wDay, sometimes "4-th Tuesday in month" ...
        // Seconds are truncated to whole minutes. For example, 7200 s gives 120 min, so hour 2 and
        // minute 0, and leftover seconds are lost.
        int oneSecs = src.time/60; // convert from seconds into minutes
        javaIntToMsWord (oneSecs/60, dst, iDst + 8); // wHour
        javaIntToMsWord (oneSecs%60, dst, iDst + 10); // wMinute
    }

    /** 
     * <br>Used with: <tt>TimeZoneObject</tt>
     */
    private static TimeZoneRule msSystemTimeToTzObjectRule (byte[] src, int iSrc)
    {
        TimeZoneRule dst = new TimeZoneRule();

        dst.month           = (byte)msWordToJavaInt (src, iSrc + 2); // wMonth
        // Adds 1 to undo the Sunday=0 shift made on encode.
        dst.dayOfWeek       = (byte)(msWordToJavaInt (src, iSrc + 4)+1); // wDayOfWeek
        dst.dayOfWeekInMonth= (byte)msWordToJavaInt (src, iSrc + 6); // wDay
        // Seconds are rebuilt from hour and minute only. Any seconds or milliseconds in the
        // structure are ignored.
        dst.time         = msWordToJavaInt (src, iSrc + 8)*60*60; // wHour
        dst.time        += msWordToJavaInt (src, iSrc + 10)*60; // wMinute
        
        return dst;
    }
	
    // -------------------- public methods to deal with binary format
    
    /**
	 * Support for encoding timezone objects in the ActiveSync Microsoft binary formats.
     *
	 * BEWARE: this allocates, for each call: a simple array byte[172];
     *
     * The layout is: <pre>
     *     LONG    Bias
     *     wchar_t StandardName[32]
     *     SYSTEMTIME StandardDate
     *     LONG    StandardBias
     *     wchar_t DaylightName[32]
     *     SYSTEMTIME DaylightDate
     *     LONG    DaylightBias
     * </pre>
     * 
     * <br>Used with: <tt>TimeZoneObject</tt>.
     *
     * The input offset is positive east of UTC; the Windows "Bias" is in minutes
     * and positive west of UTC, hence the sign swap.
     */
    
    public static byte[] timeZoneObjectToMsTimeZone (TimeZoneObject src)
    {
        // Offsets are 4+64 for StandardDate, 68+16+4+64 for DaylightDate, and 152+16 for
        // DaylightBias, which gives 172 bytes in total.
        final int tzDst = 68;
        final int tzStd = 152;
        final int dstBias  = 168;
        byte[] dst = new byte[172];
        
        // Convert seconds offset (non-DST offset) into minutes and swap the sign convention.
        int bias = src.getRawOffset() / -60;

        // For example, a raw offset of 3600 s (UTC+1) gives -60, and -18000 s gives 300.
        javaIntToMsLong (bias, dst, 0); // LONG Bias;

        String str = src.getName();
		// The same name fills both the standard and daylight name fields.
		javaStringToMsWcharString (str, dst, 4, 64); // wchar_t StandardName[32]

        TimeZoneRule rule;
        // Without daylight time, both SYSTEMTIME blocks stay zero, and decoding reads month 0 as
        // no DST.
        if (src.useDaylightTime()) {
            rule = new TimeZoneRule ();
            rule.dayOfWeek        = src.getEndDayOfWeek ();
            rule.dayOfMonth       = src.getEndDayOfMonth ();
            rule.month            = src.getEndMonth ();
            // A week of -1 (last week) becomes wDay 5, which is the last occurrence in Windows.
            rule.dayOfWeekInMonth = src.getEndWeek()==-1 ? (byte)5 : src.getEndWeek();
            rule.time             = src.getEndTime ();
            tzObjectRuleToMsSystemTime (rule, dst, tzDst); // SYSTEMTIME StandardDate;
        }
        
        str = src.getName ();
		javaStringToMsWcharString (str, dst, 88, 64); // wchar_t DaylightName[32]
        
        if (src.useDaylightTime()) {
            rule = new TimeZoneRule ();
            rule.dayOfWeek        = src.getStartDayOfWeek ();
            rule.dayOfMonth       = src.getStartDayOfMonth ();
            rule.month            = src.getStartMonth ();
            rule.dayOfWeekInMonth = src.getStartWeek()==-1 ? (byte)5 : src.getStartWeek();
            rule.time             = src.getStartTime ();
            tzObjectRuleToMsSystemTime (rule, dst, tzStd); // SYSTEMTIME DaylightDate;
        }

        // LONG DaylightBias;
        // negate for ActiveSync
        bias = src.getClockSetting() / -60;
        // Only the daylight bias is written. StandardBias at offset 84 stays zero.
        javaIntToMsLong (bias, dst, dstBias);
        
        return dst;
    }

    /**
	 * BEWARE: this allocates new objects on each call.  Watch
     * it if you use this in bulk.  The input is always 172 bytes.
     *
     * <br>Used with: <tt>TimeZoneObject</tt>
     */
    public static TimeZoneObject msTimeZoneToTimeZoneObject (byte[] src)
    {
        final int tz    = 0;
        final int tzDst = 68;
        final int tzStd = 152;
        final int dstBias  = 168;
        
        // LONG Bias;
        int tzOffset = -60 * msLongToJavaInt (src, tz);
        
        // wchar_t StandardName[32];
        String standardDisplayName = msWcharStringToJavaString (src, tz+4, 64);
        
        // SYSTEMTIME StandardDate;
        TimeZoneRule tzRuleEnd = msSystemTimeToTzObjectRule (src, tzDst);
        
        // SYSTEMTIME DaylightDate;
        TimeZoneRule tzRuleStart = msSystemTimeToTzObjectRule (src, tzStd);
        
        // LONG DaylightBias;
        int dayBiasSeconds  =  -60 * msLongToJavaInt (src, dstBias);
        
        TimeZoneObject tz2;
        // A standard-date month of 0 means the zone has no daylight rule, so the simple
        // constructor is used.
        if (tzRuleEnd.month == 0) {
            tz2 = new TimeZoneObject (System.currentTimeMillis(), 
                                      standardDisplayName, 
                                      tzOffset);
        }
        else {
            tz2 = new TimeZoneObject (System.currentTimeMillis(),
                                      standardDisplayName, 
                                      tzOffset, 
                                      tzRuleStart.dayOfWeek,
                                      tzRuleStart.dayOfMonth, 
                                      tzRuleStart.dayOfWeekInMonth,
                                      tzRuleStart.month,
                                      tzRuleStart.time,
                                      tzRuleEnd.dayOfWeek,
                                      tzRuleEnd.dayOfMonth,
                                      tzRuleEnd.dayOfWeekInMonth,
                                      tzRuleEnd.month,
                                      tzRuleEnd.time,
                                      dayBiasSeconds);
        }
        return tz2;
    }

    /**
     * Maps each child node name to its Node. A repeated name turns the value into a Set of Nodes,
     * so callers must check the type. Text and other node kinds are included under their DOM
     * names.
     */
    public static Map<String, Object> getChildNodeMap (org.w3c.dom.Node _node)
	{
		Map<String, Object> nodeMap = new HashMap<>();

		org.w3c.dom.NodeList children = _node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			org.w3c.dom.Node childNode = children.item(i);
			Object oldValue = nodeMap.get(childNode.getNodeName());
			if (oldValue == null) {
				nodeMap.put(childNode.getNodeName(), childNode);
			} else if (oldValue instanceof org.w3c.dom.Node) {
				Set<org.w3c.dom.Node> newValue = new HashSet<>();
				newValue.add((org.w3c.dom.Node)oldValue);
				newValue.add(childNode);
				nodeMap.put(childNode.getNodeName(), newValue);
			} else if (oldValue instanceof Set) {
				((Set<org.w3c.dom.Node>)oldValue).add(childNode);
			}
		}
		return nodeMap;
	} // getChildNodeMap()
}
