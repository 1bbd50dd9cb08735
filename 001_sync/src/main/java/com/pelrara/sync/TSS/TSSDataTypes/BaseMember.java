/*
 * Abstract base for the people and resources attached to an item. It holds a record id, a name, a
 * directory, status, response, type, role and RSVP codes, five addressing strings, an attendee and
 * a list of TSSAlarm objects, and it reads and writes them in a versioned binary format. The
 * stream constructor accepts layouts 1 to 4 and records which one it read, but serialize always
 * writes layout 4, so a record that is read and saved again is upgraded. The order of fields in
 * serialize must match the version 4 branch of the stream constructor, and each alarm writes and
 * reads its own bytes after the count.
 */
package com.pelrara.sync.TSS.TSSDataTypes;

import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.SCAUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ConstrainedStringBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * All members (to, cc, bcc...) extend from this Class. This data is represented
 * in the following format:
 * 
 * Offset 1 byte - serializationVersionNumber = 4
 * 
 * Offset 2 varies - encoded m_recId.toString()
 * 
 * Offset 3 varies - encoded m_name
 * 
 * Offset 4 varies - encoded m_dir
 * 
 * Offset 5 varies - encoded m_status
 * 
 * Offset 6 varies - encoded m_response
 * 
 * Offset 7 varies - encoded m_memberType
 * 
 * Offset 8 varies - encoded m_role
 * 
 * Offset 9 1 byte - m_rsvp
 * 
 * Offset 10 varies - encoded m_language
 * 
 * Offset 11 varies - encoded m_member
 * 
 * Offset 12 varies - encoded m_sentBy
 * 
 * Offset 13 varies - encoded m_delegatedFrom
 * 
 * Offset 14 varies - encoded m_delegatedTo
 * 
 * Offset 15 varies - encoded m_attendee
 * 
 * Offset 16 varies - encoded TSSAlarm list length
 * 
 * Offset 17-n varies - serialized data for TSSAlarm list
 */

public abstract class BaseMember implements Comparable<BaseMember>
{
    public final static int TSS_MEMBER_TYPE = 0;

    public final static int INTERA_MEMBER_TYPE = 1;

    /**
     * Stream layouts: 1 uses readUTF strings and a readInt alarm count; 2 switches to SCAUtil
     * encoded values; 3 adds language, member, sentBy, delegatedFrom and delegatedTo; 4 adds
     * attendee.
     */
    protected static final byte OLDVERSION = 1;

    protected static final byte OLDISHVERSION = 2;

    protected static final byte UNRELEASED_VERSION3 = 3;

    protected static final byte VERSION = 4;

    /**
     * Holds the layout this object was read from. Objects built by the other two constructors keep
     * VERSION. It is never written out, since serialize always writes VERSION.
     */
    private byte m_serializationVersion = VERSION;

    private DeviceRecordID m_recId;

    private String m_name;

    private String m_dir;

    /**
     * Status codes fall in two ranges, 0 to 4 and 16 to 20. Every constructor defaults m_status to
     * 0, which is STATUS_TENTATIVE.
     */
    public static final byte STATUS_TENTATIVE = 0;

    public static final byte STATUS_YES = 1;

    public static final byte STATUS_CONFLICTING = 2;

    public static final byte STATUS_NOT_ALLOWED = 3;

    public static final byte STATUS_NO = 4;

    public static final byte STATUS_NEEDS_ACTION = 16;

    public static final byte STATUS_COMPLETED = 17;

    public static final byte STATUS_IN_PROCESS = 18;

    public static final byte STATUS_DELEGATED = 19;

    public static final byte STATUS_COUNTERED = 20;

    private byte m_status;

    private String m_response;

    // m_memberType's valid values are defined as TYPE_XXX constants
    public static final byte TYPE_INDIVIDUAL = 0x01;

    public static final byte TYPE_GROUP = 0x02;

    public static final byte TYPE_RESOURCE = 0x04;

    public static final byte TYPE_ROOM = 0x08;

    public static final byte TYPE_UNKNOWN = (byte) 0x80; // -128

    /**
     * Defaults to 1, TYPE_INDIVIDUAL, in every constructor until a stream or a copied member
     * supplies a value.
     */
    private byte m_memberType;

    /**
     * m_role's valid values are defined as ROLE_XXX constants
     */
    public static final byte ROLE_TO = 1;

    public static final byte ROLE_CC = 2;

    public static final byte ROLE_BCC = 4;

    public static final byte ROLE_OPT_PARTICIPANT = 8;

    public static final byte ROLE_REQ_PARTICIPANT = 16;

    public static final byte ROLE_NON_PARTICIPANT = 32;

    public static final byte ROLE_CHAIR = 64;

    /**
     * These three values are not single bits: 3, 5 and 6 equal sums of ROLE_TO, ROLE_CC and
     * ROLE_BCC. Roles are therefore compared for equality, as isChairRole does.
     */
    public static final byte ROLE_X_STARFISH_CREATOR = 3;

    public static final byte ROLE_ORGANIZER = 5;

    public static final byte ROLE_CONTACT = 6;

    /**
     * Defaults to 1, ROLE_TO.
     */
    private byte m_role;

    public static final byte RSVP_TRUE = 1;

    public static final byte RSVP_FALSE = 0;

    /**
     * Stored and written as a raw byte, not an encoded value, and expected to be RSVP_TRUE or
     * RSVP_FALSE. Defaults to 0.
     */
    private byte m_rsvp;

    /**
     * Final, so each constructor path assigns it exactly once. It is null only when the copy
     * constructor receives a member whose list is null.
     */
    private final List<TSSAlarm> m_alarms;

    // version 3 members (m_attendee since version 4)

    private String m_language;

    private String m_sentBy;

    private String m_delegatedTo;

    private String m_delegatedFrom;

    private String m_member;

    private String m_attendee;

    /**
     * Reads one member in the layout named by its first byte. Any version outside 1 to 4 is handed
     * to Assertion.t as a failed condition before anything else is read.
     */
    public BaseMember(DataInputStream in) throws IOException
    {
        // Defaults are set first, so fields missing from an older layout keep them. For example, a
        // version 2 record leaves language through attendee null, and a version 3 record leaves
        // only attendee null.
        m_recId = null;
        m_name = null;
        m_dir = null;
        m_response = null;
        m_status = 0;
        m_memberType = 1;
        m_role = 1;
        m_rsvp = 0;
        m_language = null;
        m_sentBy = null;
        m_delegatedTo = null;
        m_delegatedFrom = null;
        m_member = null;
        m_attendee = null;

        // The version byte decides the whole layout; versions 1, 2, 3 and 4 are accepted.
        byte version = in.readByte();
        Assertion.t(version == OLDVERSION || version == VERSION
                || version == OLDISHVERSION || version == UNRELEASED_VERSION3,
                "version=" + version + " is bad");
        m_serializationVersion = version;
        // Version 1 reads plain modified-UTF-8 strings and a four-byte int alarm count.
        if (version == OLDVERSION)
        {
            String recid = in.readUTF();
            // An empty id string becomes DeviceRecordID(), whose value is "0". A member stored
            // with id "" therefore reads back, and saves again, as "0".
            if (recid.length() > 0)
                m_recId = new DeviceRecordID(recid);
            else
                m_recId = new DeviceRecordID();
            m_name = in.readUTF();
            m_dir = in.readUTF();
            m_status = in.readByte();
            m_response = in.readUTF();
            m_memberType = in.readByte();
            m_role = in.readByte();
            m_rsvp = in.readByte();
            int i = in.readInt();
            m_alarms = new ArrayList<TSSAlarm>();
            // Each TSSAlarm consumes its own bytes from the stream, so the loop must run exactly
            // count times to leave the stream positioned after this member. A count of zero or
            // less yields an empty list.
            while (i-- > 0)
            {
                TSSAlarm alarm = new TSSAlarm(in);
                m_alarms.add(alarm);
            }
        }
        else
        {
            m_role = -1;
            // Versions 2 to 4 read every value except rsvp as a SCAUtil.EncodedValue, in the same
            // order that serialize writes them.
            String recid = new SCAUtil.EncodedValue(in).stringValue();
            if (recid.length() > 0)
                m_recId = new DeviceRecordID(recid);
            else
                m_recId = new DeviceRecordID();
            m_name = new SCAUtil.EncodedValue(in).stringValue();
            m_dir = new SCAUtil.EncodedValue(in).stringValue();
            m_status = new SCAUtil.EncodedValue(in).byteValue();
            m_response = new SCAUtil.EncodedValue(in).stringValue();
            m_memberType = new SCAUtil.EncodedValue(in).byteValue();
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "BaseMember", 
                        "<init>", 329, 0, "BaseMember constructor (inputStream)new VERSION m_memberType is...." + m_memberType);

            m_role = new SCAUtil.EncodedValue(in).byteValue();
            // In every layout, rsvp is a single raw byte, which matches out.writeByte in
            // serialize.
            m_rsvp = in.readByte();
            // Versions 3 and 4 carry the five addressing strings, but only version 4 is followed
            // by the attendee string.
            if (version == VERSION || version == UNRELEASED_VERSION3)
            {
                m_language = new SCAUtil.EncodedValue(in).stringValue();
                m_member = new SCAUtil.EncodedValue(in).stringValue();
                m_sentBy = new SCAUtil.EncodedValue(in).stringValue();
                m_delegatedFrom = new SCAUtil.EncodedValue(in).stringValue();
                m_delegatedTo = new SCAUtil.EncodedValue(in).stringValue();
                if (version != UNRELEASED_VERSION3)
                    m_attendee = new SCAUtil.EncodedValue(in).stringValue();
            }
            int i = new SCAUtil.EncodedValue(in).intValue();
            m_alarms = new ArrayList<TSSAlarm>();
            while (i-- > 0)
            {
                TSSAlarm alarm = new TSSAlarm(in);
                m_alarms.add(alarm);
            }
        }
    }

    /**
     * Builds a new member with id "0", an empty alarm list and the default codes. All string
     * fields are null.
     */
    public BaseMember()
    {
        m_recId = new DeviceRecordID();
        m_name = null;
        m_dir = null;
        m_response = null;
        m_status = 0;
        m_memberType = 1;
        m_role = 1;
        m_rsvp = 0;
        m_alarms = new ArrayList<TSSAlarm>(0);
        m_language = null;
        m_sentBy = null;
        m_delegatedTo = null;
        m_delegatedFrom = null;
        m_member = null;
        m_attendee = null;
    }

    /**
     * Copies the fields through the setters. The DeviceRecordID object and the strings are shared
     * with the source member rather than duplicated.
     */
    public BaseMember(BaseMember member)
    {
        m_recId = new DeviceRecordID();
        m_name = null;
        m_dir = null;
        m_response = null;
        m_status = 0;
        m_memberType = 1;
        m_role = 1;
        m_rsvp = 0;
        m_language = null;
        m_sentBy = null;
        m_delegatedTo = null;
        m_delegatedFrom = null;
        m_member = null;
        m_attendee = null;

        setName(member.getName());
        setDeviceRecordID(member.getDeviceRecordID());
        setStatus(member.getStatus());
        setType(member.getType());
        setRole(member.getRole());
        setRSVP(member.getRSVP());
        setResponse(member.getResponse());
        setDir(member.getDir());
        setLanguage(member.getLanguage());
        setSentBy(member.getSentBy());
        setDelegatedTo(member.getDelegatedTo());
        setDelegatedFrom(member.getDelegatedFrom());
        setMember(member.getMember());
        setAttendee(member.getAttendee());
        // ArrayList.clone makes a new list holding the same TSSAlarm objects, so adding or
        // removing alarms is independent between the two members, but changing an alarm affects
        // both. The cast requires the source list to be an ArrayList.
        if (member.getAlarmList() != null)
            m_alarms = (List<TSSAlarm>) ((ArrayList<TSSAlarm>) member.getAlarmList()).clone();
        else
            m_alarms = null;
    }

    public void serialize(DataOutputStream out)
            throws IOException
    {
        // Always writes layout 4, whatever version was read, so the stream constructor's version 4
        // branch must stay in step with every write below.
        out.writeByte(VERSION); // always save new format

        SCAUtil.writeEncoded(m_recId.toString() == null ? "" : m_recId
                .toString(), out);

        // A null name, dir or response is written as "", so after a round trip these fields read
        // back as "" instead of null.
        SCAUtil.writeEncoded(m_name == null ? "" : m_name, out);
        SCAUtil.writeEncoded(m_dir == null ? "" : m_dir, out);
        SCAUtil.writeEncoded(m_status, out);
        SCAUtil.writeEncoded(m_response == null ? "" : m_response, out);
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "BaseMember", 
                    "serialize", 409, 0, "Basemember.serialize m_memberType is..." + m_memberType);

        SCAUtil.writeEncoded(m_memberType, out);
        SCAUtil.writeEncoded(m_role, out);
        out.writeByte(m_rsvp);

        // version 3 data
        SCAUtil.writeEncoded(m_language, out);
        // This order, with delegatedFrom before delegatedTo, must match the reads in the version 3
        // and 4 branch of the stream constructor.
        SCAUtil.writeEncoded(m_member, out);
        SCAUtil.writeEncoded(m_sentBy, out);
        SCAUtil.writeEncoded(m_delegatedFrom, out);
        SCAUtil.writeEncoded(m_delegatedTo, out);

        // version 4 data

        SCAUtil.writeEncoded(m_attendee, out);

        // A null alarm list is written as a count of zero, so it reads back as an empty list.
        // Otherwise the count is followed by each alarm's own serialized bytes.
        if (m_alarms == null)
            SCAUtil.writeEncoded(0L, out);
        else
        {
            int size = m_alarms.size();
            SCAUtil.writeEncoded(size, out);
            for (int i = 0; i < size; i++)
                m_alarms.get(i).serialize(out);
        }
    }

    public final void setName(String name)
    {
        m_name = name;
    }

    public final String getName()
    {
        return m_name;
    }

    public final void setDir(String dir)
    {
        m_dir = dir;
    }

    public final String getDir()
    {
        return m_dir;
    }

    public final void setDeviceRecordID(DeviceRecordID deviceRecordID)
    {
        m_recId = deviceRecordID;
    }

    public final DeviceRecordID getDeviceRecordID()
    {
        return m_recId;
    }

    public final void setStatus(byte status)
    {
        m_status = status;
    }

    public final byte getStatus()
    {
        return m_status;
    }

    public final void setResponse(String response)
    {
        m_response = response;
    }

    public final String getResponse()
    {
        return m_response;
    }

    public final void setType(byte type)
    {
        m_memberType = type;
    }

    public final byte getType()
    {
        return m_memberType;
    }

    public final void setRole(byte role)
    {
        m_role = role;
    }

    public final byte getRSVP()
    {
        return m_rsvp;
    }

    public final void setRSVP(byte rsvp)
    {
        m_rsvp = rsvp;
    }

    public final byte getRole()
    {
        return m_role;
    }

    public final void setLanguage(String language)
    {
        m_language = language;
    }

    public final String getLanguage()
    {
        return m_language;
    }

    public final void setSentBy(String sentBy)
    {
        m_sentBy = sentBy;
    }

    public final String getSentBy()
    {
        return m_sentBy;
    }

    public final void setDelegatedTo(String delegatedTo)
    {
        m_delegatedTo = delegatedTo;
    }

    public final String getDelegatedTo()
    {
        return m_delegatedTo;
    }

    public final void setDelegatedFrom(String delegatedFrom)
    {
        m_delegatedFrom = delegatedFrom;
    }

    public final String getDelegatedFrom()
    {
        return m_delegatedFrom;
    }

    public final void setMember(String member)
    {
        m_member = member;
    }

    public final String getMember()
    {
        return m_member;
    }

    public final void setAttendee(String attendee)
    {
        m_attendee = attendee;
    }

    public final String getAttendee()
    {
        return m_attendee;
    }

    public final int getAlarmCount()
    {
        return m_alarms.size();
    }

    /**
     * Returns the live list rather than a copy, so changes made through it change this member and
     * the count reported by getAlarmCount.
     */
    public final List<TSSAlarm> getAlarmList()
    {
        return m_alarms;
    }

    @Override
	public String toString()
    {
        // Lists the fields in a fixed order, and null values print as "null". Only the number of
        // alarms is shown, not their contents.
        StringBuffer tempStr = new StringBuffer();
        tempStr.append("{recordid=");
        tempStr.append(m_recId);
        tempStr.append(";role=");
        tempStr.append(m_role);
        tempStr.append(";name=");
        tempStr.append(m_name);
        tempStr.append(";status=");
        tempStr.append(m_status);
        tempStr.append(";dir=");
        tempStr.append(m_dir);
        tempStr.append(";response=");
        tempStr.append(m_response);
        tempStr.append(";memberType=");
        tempStr.append(m_memberType);
        tempStr.append(";rsvp=");
        tempStr.append(m_rsvp);
        tempStr.append(";alarm.size=");
        tempStr.append(m_alarms.size());
        tempStr.append(";m_language=");
        tempStr.append(m_language);
        tempStr.append(";m_sentBy=");
        tempStr.append(m_sentBy);
        tempStr.append(";m_delegatedTo=");
        tempStr.append(m_delegatedTo);
        tempStr.append(";m_delegatedFrom=");
        tempStr.append(m_delegatedFrom);
        tempStr.append(";m_member=");
        tempStr.append(m_member);
        tempStr.append(";m_attendee=");
        tempStr.append(m_attendee);

        tempStr.append("}");
        return tempStr.toString();
    }

    /**
     * two entries are equal if their record IDs match, otherwise they are
     * ordered by name to name string comparison.
     * 
     * @param b
     *            the member to compare to
     *            
     * @return negative (less than), 0 (equal), positive (greater than).
     */
    @Override
    public int compareTo(BaseMember b)
    {
        // Equal record ids return 0 whatever the names are. Otherwise the names decide by
        // String.compareTo, so two members with different ids but the same name also compare as 0.
        if (this.getDeviceRecordID().equals(b.getDeviceRecordID()))
            return 0;
        else
            return this.getName().compareTo(b.getName());
    }

    /**
     * Lets subclasses see which layout, 1 to 4, this object was read from. Objects not built from
     * a stream report VERSION.
     */
    protected byte getSerializationVersion()
    {
        return m_serializationVersion;
    }

    public void getDebuggingDump(String indent, ConstrainedStringBuilder sb)
    {
        // Writes two indented lines: the runtime class, then the toString text.
        sb.append(indent).append(this.getClass()).append('\n');
        sb.append(indent).append(this.toString()).append('\n');
    }

    public String getEmailAddress()
    {
        if (m_attendee == null)
        {
        	if (XLog.isLoggable(XLog.FINEST))
        	    XLog.zIMPLexiting("com.pelrara.sync.TSS.TSSDataTypes", "BaseMember", 
        	            "getEmailAddress", 797, 0, m_name);

            return m_name;
        }
        else if (m_attendee.startsWith("MAILTO:") && m_attendee.length() > 7)
            return m_attendee.substring(7);
        else if (m_attendee.startsWith("mailto:") && m_attendee.length() > 7)
            return m_attendee.substring(7);
        else
        {
        	if (XLog.isLoggable(XLog.FINEST))
        	    XLog.zIMPLexiting("com.pelrara.sync.TSS.TSSDataTypes", "BaseMember", 
        	            "getEmailAddress", 812, 0, m_name);

            return m_name;
        }
    }
    
    public boolean isChairRole()
    {
        // Treats both ROLE_CHAIR (64) and ROLE_ORGANIZER (5) as chair roles, compared by exact
        // value.
        return m_role == ROLE_CHAIR || m_role == ROLE_ORGANIZER;
    }
}
