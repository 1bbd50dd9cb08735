package com.pelrara.sync.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Used to store/fetch a Banned Document record
 */
public class BannedDocObject {
    public BannedDocObject() {
    }
    public String guid;
    public long tsAccountID;
    public int    infotype;
    public int    pcount;
    public int    fcount;
    public Timestamp lastUpdated;

    /**
     * 'isBanned' is used to determine if this instance of BannedDocObject
     * has reached the banned doc limit.
     * @return boolean
     */
    public boolean isBanned() {
        // Banned means fcount is at or above the limit, and in that range fcount holds the ban
        // time in minutes.
        return (Configuration.NTS_BANNED_DOC_LIMIT.getInt() <= fcount);
    }
    /**
     * 'isCandidate' is used to determine if this instance of BannedDocObject
     * is still below the banned doc limit.
     * @return boolean
     */
    public boolean isCandidate() {
        return (Configuration.NTS_BANNED_DOC_LIMIT.getInt() > fcount);
    }

    /**
     * This method will return the fcount as a date (if it's over BANNED_DOC_LIMIT) or
     *  as a string of the value.
     * @return String
     */
    public String getFailureCountAsString() {
        return getFailureCountAsString(this.fcount);
    }
    /**
     * This method will return the fcount as a date (if it's over BANNED_DOC_LIMIT) or
     *  as a string of the value.
     * @param fcount integer
     * @return String
     */
    public static String getFailureCountAsString(int fcount) {
        // Values above the limit are epoch minutes and are shown as a GMT date. A value equal to
        // the limit prints as a plain number.
        if (fcount > Configuration.NTS_BANNED_DOC_LIMIT.getInt()) {
            // The long literals keep the minutes-to-milliseconds multiplication from overflowing
            // an int.
            long millis = fcount * 1000L * 60L;
            Date dt = new Date(millis);
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.format(dt);
        }else if (fcount > 0) {
            return Integer.toString(fcount);
        } else {
            // Zero or negative counts display as empty.
            return "";
        }
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("{Unid=").append(this.guid);
        sb.append(", accountId=").append(this.tsAccountID);
        sb.append(", infoType=").append(this.infotype);
        sb.append(", pcount=").append(this.pcount);
        sb.append(", fcount=").append(this.getFailureCountAsString());
        if (this.isCandidate()) {
            sb.append(", isCandidate=").append(this.isCandidate());
        }
        if (this.isBanned()) {
            sb.append(", isBanned=").append(this.isBanned());
        }
        sb.append(", lastUpdated=").append(this.lastUpdated);
        sb.append('}');
        return sb.toString();
    }
}
