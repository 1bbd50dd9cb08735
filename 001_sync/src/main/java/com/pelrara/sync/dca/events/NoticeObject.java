package com.pelrara.sync.dca.events;

import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the information needed to send notices to a single user: the user, the type of notice,
 * the associated event UNID and the UNIDs of the notices to send.
 *
 */
public class NoticeObject {
    /**
     * The type is part of equals and hashCode, so notices of different types for the same user and
     * event stay distinct.
     */
    public enum NoticeType {
        sendNotice ,
        syncEvent ,
        meetingResponseCorrelator ;
    }

    final String user;
    final NoticeType type;
    String eventUNID = null;
    List<String> noticesToSendUNID = new ArrayList<String>();
    /**
     * Kept as the string "1" or "0"; getSendOnTimeout tests it by reference, which holds only
     * while every assignment uses these literals.
     */
    String sendOnTimeout = "1";
    long noticeLguid = 0;

    public NoticeObject(String user) {
        this(user,NoticeType.sendNotice,null);
    }

    /**
     *
     * @param user is the user to be notified.
     * @param type is the type of notice to be sent.
     */
    public NoticeObject(String user, NoticeType type) {
        this (user,type,null);
    }

    /**
     *
     * @param user is the user to be notified.
     * @param type is the type of notice to be sent.
     * @param eventUNID is the UNID of the event if one exists.
     */
    public NoticeObject(String user, NoticeType type, String eventUNID) {
        if(XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering(pkg, "NoticeObject", "<init>", 51, 0, user, type, eventUNID);
        }
        // Only checked when assertions are enabled; with them off a null user is accepted and
        // equals and hashCode then throw.
        assert user != null : "user is null";
        this.user = user;
        this.type = type;
        this.eventUNID = eventUNID;
    }

    public String getUser() {
        return user;
    }

    public boolean getSendOnTimeout() {
        // Reference comparison against the literal, true only when sendOnTimeout was set from the
        // "1" literal in this class.
        return this.sendOnTimeout == "1";
    }

    public String getEventUNID() {
        return eventUNID;
    }

    /**
     * Returns the live list, so callers' changes show up in this object and in toString.
     */
    public List<String> getNoticeToSendUNID() {
        return noticesToSendUNID;
    }

    /**
     * @param eventid - the UNID of the associated calendar event.
     */
    public void setEventUNID(String eventid) {
        if(XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering(pkg, "NoticeObject","setEventUNID", 80, 0, eventid);
        }
        // The first non-null id wins; a later different id is logged and dropped, and passing null
        // while one is set is dropped too.
        if( null == this.eventUNID || this.eventUNID.equals(eventid)) {
            this.eventUNID = eventid;
        } else {
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(pkg, "NoticeObject","setEventUNID", 87, 0, "Multiple eventid values are not supported for a NoticeObject.");
            }
        }
    }

    /*
     * Indicates if a notice is to be sent when a timeout occurs.
     */
    public void setSendOnTimeout(boolean send) {
        this.sendOnTimeout = "1";
        if (!send) {
            this.sendOnTimeout = "0";
        }
    }

    /**
     * @param noticeid - the UNID of a notice to send.
     */
    public void addNoticeToSendUNID(String noticeid) {
        if(XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering(pkg, "NoticeObject","addNoticeToSendUNID", 102, 0, noticeid);
        }
        noticesToSendUNID.add(noticeid);
    }

    @Override
    public int hashCode() {
        // Concatenation prints null as "null", so a null eventUNID still hashes;
        // noticesToSendUNID, sendOnTimeout and the lguid are left out, matching equals.
        return (user + type + eventUNID).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof NoticeObject))
            return false;
        NoticeObject oa = (NoticeObject)o;
        // Two objects are equal when both eventUNIDs are null or both hold equal strings.
        return user.equals(oa.user)
            && type.equals(oa.type)
            && (null != eventUNID && eventUNID.equals(oa.eventUNID) || null == eventUNID && null == oa.eventUNID);
    }

    public void setNoticeCorrelationLGUID(long lguid) {
        noticeLguid = lguid;
    }

    public long getNoticeCorrelationLGUID() {
        return noticeLguid;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("NoticeObject: type=").append(type);
        sb.append(", user=").append(user);
        sb.append(", eventUNID=").append(eventUNID);
        sb.append(", noticeLguid=").append(noticeLguid);
        sb.append(", noticesToSendUNID=").append(noticesToSendUNID);
        return sb.toString();
    }

    private static final String pkg = "com.pelrara.sync.dca.events";
}
