package com.pelrara.sync.util;

import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

/**
 * A class for consistently identifying threads with semi-unique names.
 */
public final class ThreadNamer {

    /**
     * Private constructor to prevent instantiation.
     */
    private ThreadNamer() {}

    /**
     * Takes in a StringBuilder and appends an id that is unique for the 
     * current thread, to the end of the passed-in StringBuilder.
     * @param threadName The StringBuilder to which a "-" followed by the 
     * hex thread id is appended
     * @return True if the id was appended, otherwise false (which is unlikely)
     */
    public static boolean generateThreadName(StringBuilder threadName) {
        // Zero minimal digits means no padding, so the hex id is appended at its natural length.
        return generateThreadName(threadName, 0);
    }
    
    /**
     * Takes in a StringBuilder and appends an id that is unique for the 
     * current thread, to the end of the passed-in StringBuilder.
     * @param threadName The StringBuilder to which a "-" followed by the 
     * hex thread id is appended
     * @param minimalDigits The fewest number of characters to use to 
     * represent the number.  If the threadId-derived hex number has fewer 
     * digits than this, then 0s are added to the front of the hex number 
     * so that there are exactly this many digits.
     * @return True if the id was appended, otherwise false (which is unlikely)
     */
    public static boolean generateThreadName(StringBuilder threadName, int minimalDigits) {

        // Stays false when native access is not set up or an exception is caught, so callers can
        // tell that the builder was left unchanged.
        boolean bSetName = false;

        try {

            // Without native access nothing is appended, even though getHexThreadId would fall
            // back to a time-based id.
            if (isNativeAccessInitialized()) {

                threadName.append(
                    '-').append(getHexThreadId(minimalDigits));

                bSetName = true;
            }

        } catch (Exception ex) {

            // Exceptions are logged and swallowed, so a naming failure never reaches the caller.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", 
                "ThreadNamer", "generateThreadName", 40, 0, ex.toString(), ex);
            }
        }

        return bSetName;
    }

    /**
     * Returns the threadId in hex form.
     * @param threadId The long thread ID.
     * @param minimalDigits The fewest number of characters to use to 
     * represent the number.  If the threadId-derived hex number has fewer 
     * digits than this, then 0s are added to the front of the hex number 
     * so that there are exactly this many digits.
     * @return The threadId in hex form
     */
    public static String getHexThreadId(long threadId, int minimalDigits) {

        // Long.toHexString treats the value as unsigned, so a negative id gives 16 hex digits and
        // no sign; for example 255 gives "ff".
        StringBuilder sbHexId = new StringBuilder(Long.toHexString(threadId));

        // Pads on the left only and never truncates: 255 with 4 digits gives "00ff", and with 1
        // digit it stays "ff".
        while (sbHexId.length() < minimalDigits) {
            sbHexId.insert(0, '0');
        }

        return sbHexId.toString();
    }

    /**
     * Returns the thread id of the current thread in hex.
     * @param minimalDigits The fewest number of characters to use to 
     * represent the number.  If the threadId-derived hex number has fewer 
     * digits than this, then 0s are added to the front of the hex number 
     * so that there are exactly this many digits.
     * @return The Thread ID as a hex string, padded with 0s at the front as 
     * needed to make the minimum number of characters
     */
    protected static String getHexThreadId(int minimalDigits) {

        /*
         * Initialize the hex value with the current time in milliseconds
         */
        StringBuilder sbHexId = new StringBuilder(Long.toHexString(System.currentTimeMillis()));

        //Use the Native Access to get the C thread ID
        if (isNativeAccessInitialized()) {

            // Drops the time-based starting value so that only the native id, or a fresh time on a
            // zero id, is used.
            sbHexId.setLength(0);
            long nativeId = Dispatch.getNativeAccess().getCurrentThreadId();

            // A zero native id would be the same on every such thread, so the current time in
            // milliseconds is used instead.
            if (0 == nativeId) {

                //Let the user know (not too big a deal if the thread ID is not set properly, but if it's set to 0
                //we don't want it cause thread conflicts)
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.util", 
                    "ThreadNamer", "getHexThreadId", 65, 0,
                    "Dispatch.getNativeAccess().getCurrentThreadId() " +
                    "returned 0 for the thread ID which should never " +
                    "happen.  To avoid thread ID conflicts, the current " +
                    "time in milliseconds will be used as the thread ID.",
                    new Exception("Who called me such that " +
                    "Dispatch.getNativeAccess().getCurrentThreadId() " +
                    "returned 0?"));
                }

                //Something went wrong, so make the thread ID the current time in milliseconds
                sbHexId.append(Long.toHexString(System.currentTimeMillis()));

            } else {

                // For example a native id of 4660 becomes "1234".
                sbHexId.append(Long.toHexString(nativeId));
            }

        } else {

            //Let the user know; the initial value (the current time in
            //milliseconds) is kept as the thread ID
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.util", 
                "ThreadNamer", "getHexThreadId", 77, 0,
                "Native Access it not initialized yet, so the thread ID " +
                "cannot be set properly.  " +
                "Dispatch.getNativeAccess() = " +
                Dispatch.getNativeAccess() + ".  To avoid thread ID " +
                "conflicts, the current time " +
                "in milliseconds will be used as the thread ID.",
                new Exception("Who called me before Native Access was " +
                "initialized?"));
            }
        }

        /*
         * Pad with leading 0s up to minimalDigits characters
         */
        while (sbHexId.length() < minimalDigits) {
            // Same left padding as the public overload; run() asks for 4 digits, so 0x1a becomes
            // "001a".
            sbHexId.insert(0, '0');
        }

        return sbHexId.toString();
    }
    
    /**
     * Returns whether or not the Native Access (which contains 
     * the dispatchers) has been initialized.
     * @return true if the Native Access has been initialized, 
     * otherwise false
     */
    private static boolean isNativeAccessInitialized() {
        // A null native access from Dispatch is the only test for whether it has been set up.
        return null != Dispatch.getNativeAccess();
    }
}
