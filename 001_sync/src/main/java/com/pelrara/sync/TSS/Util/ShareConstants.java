/*
 * Shared numeric codes for deletion, object security levels and meeting status, limits on field
 * and password sizes, and the allowed year bounds, with years stored as offsets from 1900.
 */
package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.util.Configuration;

public class ShareConstants {

    public static final int UNDELETED_VALUE   = 0;    // undeleted

    public static final int DELETE_PURGE      = 3;

    public static final int SECURITY_EVERYONE_ID = 1;

    public static final int OBJECT_SECURITY_UNDEFINED    = 0;
    public static final int OBJECT_SECURITY_PUBLIC       = 1;
    public static final int OBJECT_SECURITY_PERSONAL     = 2;
    public static final int OBJECT_SECURITY_CONFIDENTIAL = 3;
    public static final int OBJECT_SECURITY_PRIVATE      = 4;

    /**
     * Statuses other than NONMTG are odd numbers, so any code that compares them must use these
     * exact values rather than a range.
     */
    public static final int OBJECT_MTGSTATUS_NONMTG           = 0; // Not a meeting
    public static final int OBJECT_MTGSTATUS_CHAIR            = 1; // Chair role
    public static final int OBJECT_MTGSTATUS_PARTICIPANT      = 3; // Participant role
    public static final int OBJECT_MTGSTATUS_CHAIR_CANCEL     = 5; // Chair role, cancelled
    public static final int OBJECT_MTGSTATUS_CANCEL           = 7; // Cancelled

    public static final int MAX_DATAFIELD_SIZE = 250;
    public static final int MAX_LONG_DATAFIELD_SIZE = 50000;
    public static final int MAX_PASSWORD_SIZE  = 50;

    // years counted from 1900
    public static final int EARLIEST_YEAR = Configuration.NTS_INTERNAL_DATE_MIN.getIntRange(1901, 1975) - 1900;
    public static final int LATEST_YEAR   = Configuration.NTS_INTERNAL_DATE_MAX.getIntRange(2030, 4000) - 1900;
}
