/*
 * Holds one calendar event or task, with its recurrence rules, per-instance exceptions (each
 * itself a TSSEvent), attendees, alarms and metadata, and converts it to and from a compact binary
 * stream. Two int masks drive the design. m_validFields records which fields carry data, and
 * serialize and initSerialize write and read only those fields, in one fixed order that both must
 * share. m_genericMask holds flags such as all-day, has-start-date, deleted and corrupted. Public
 * setters set the matching valid bit so a later serialize includes the field, while many
 * ActiveSync, notice and HTML fields live only in memory. addException keeps exceptions ordered by
 * start time and replaces an entry with the same start.
 */
package com.pelrara.sync.TSS.TSSDataTypes;

import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.SCAUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.dca.events.AdvancedLocation;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.ConstrainedStringBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Instances order by start date through compareTo, which defers to TSSDateFormat ordering, so
 * sorting a list of events puts earlier starts first.
 */
public final class TSSEvent implements Comparable<TSSEvent>, Cloneable {

  // version number here is for future cases when we may change meeting object structure
  // and and backward compatibility is needed.
  static public final byte TSSEVENT_VERSION_DEFAULT = 9; // should be incremented whenever old structure changed.

  /**
   * Static, so one value is shared by every instance; serialize resets it to
   * TSSEVENT_VERSION_DEFAULT before each write, so the written version byte is always that
   * constant.
   */
  private static byte  m_version = TSSEVENT_VERSION_DEFAULT;

  /**
   * Each VALID_ bit marks one field as carrying data. A field whose setter was never called and
   * which was not read from a stream keeps its bit clear and is skipped by serialize. Bits are
   * changed only through the private setValid helpers, by whole-mask reads in initSerialize, or by
   * the copy in getBaseEventClone.
   */
  private int m_validFields;    // mask representing which data members are valid

  // generic meeting/task mask starts here
  private int m_genericMask;

  /**
   * Created and modified times default to the moment the object is built, both in init and when
   * the stream lacks them.
   */
  private TSSDateFormat m_createdTime;
  private TSSDateFormat m_lastModTime;
  private TSSDateFormat m_startDateTime;
  /**
   * Read and written only through its own accessors; serialize and getBaseEventClone do not touch
   * it.
   */
  private TSSDateFormat m_mainEventStartDateTime;   // this is a placeholder if we changed m_startDateTime in server refresh
  /**
   * Defaults to TSSDATE0 rather than null, so callers can always dereference it; whether it is
   * meaningful is shown by isValidExceptionTime.
   */
  private TSSDateFormat m_exceptionDateTime;
  /**
   * Stays null until setCompletedDateTime. Only the GENERIC_HASCOMPLETEDDATE flag reaches the
   * stream, not this date.
   */
  private TSSDateFormat m_completedDateTime;

  /**
   * End and due times are never stored; getEndDateTime adds this many seconds to the start.
   */
  private long m_duration;          // seconds
  private String  m_category;
  /**
   * No setter exists in this class; the value only arrives from a stream or from another event
   * through getBaseEventClone, and it is written back when VALID_FUTURE is set.
   */
  private byte  m_futureUse;
  private byte  m_priority;
  private byte  m_status;
  private byte    m_meetingstatus = 0;      // not serialized
  /**
   * The low nibble (0x0f) holds the private level and the high nibble (0xf0) holds transparency.
   * Both nibbles travel together as one encoded int, and only when VALID_SECURITY_LEVEL is set;
   * VALID_TRANSPARENCY has no data of its own in the stream.
   */
  private int   m_securityLevel;      // holds private and meeting transparency info
  private String  m_description;
  /**
   * Neither the HTML description nor m_isHtml is serialized; both exist only in memory and in
   * clones.
   */
  private String  m_htmlDescription;
  private boolean m_isHtml = false;
  private String  m_summary;
  private String  m_location;
  /**
   * Not serialized. setAdvancedLocation still sets VALID_LOCATION, so serialize then writes the
   * plain m_location string, or an empty string if that is null.
   */
  private AdvancedLocation m_advancedLocation;
  private String  m_origLocation;     // for second pass location parsing of meetings
  /**
   * Starts true and changes only through setLocationChanged.
   */
  private boolean m_locChanged = true;

  private List<TSSAlarm>     m_alarms;
  private List<TSSRecurring> m_recurring;
  /**
   * Each entry is a complete nested TSSEvent that serialize writes recursively, version byte and
   * mask included.
   */
  private List<TSSEvent>     m_exceptions;
  /**
   * isEmpty on this object reports whether real zone data is present; getTimeZone falls back to
   * GMT when it is empty or null.
   */
  private TimeZoneObject      m_timeZone;
  private List<BaseMember>    m_attendees;
  /**
   * Filled only by addHMTORemovedAttendee; never serialized and never carried into a clone.
   */
  private List<BaseMember>    m_HMTO_removedAttendees;  // local list for HMTO calculation only
  private List<String>        m_resources;
  private List<AttachmentObj> m_attachments ;

  private String  m_room;
  private OnlineMeeting m_onlineMeeting;
  private int     m_seqNum;
  private boolean       m_prevent_counter;

  private String  m_eventID;    // key
  private String  m_uid = null; // item UID
  private String  m_uid_EAS16 = null;
  private String  m_altEventID = null;
  private String  m_ical = null;
  /**
   * Only the reference is held; getBaseEventClone hands the same stream object to the clone, so
   * both share its read position.
   */
  private InputStream m_icalStream = null;
  private TimeStamp   timeStamp;
  private boolean m_bAnniversary;
  private boolean   m_bMeeting = false; 
  private TimeZone  m_prefTimeZone;

  private char      m_nt = 0;  // notice type

  private boolean m_resync  = false;  // resync meeting from back-end
  private boolean m_resync_ignoreUpdate = false;    //Ignore the update of this event for resync

  // related UNID for linking responses to the meeting original notice
  private String  m_relatedTo = null;

  // out of date notice
  private boolean m_oodNotice = false;

  // indicate if recurrence has been updated or added
  private boolean   m_rruleChanged[] = new boolean[] {false, false};
  
  // Will be set to true if this event is to be encrypted.
  private boolean   m_encrypted = false;

  // for Active Sync
  private boolean       m_EAS16_instance_only = false;      // This instance did not exist before this will be an ExceptionID, think outlook exception
  private boolean       m_EAS16_hasChanged = false;         // Used to check if this instance has changed before
  private boolean       m_EAS16_midNightTime = true;        // Used to check if this instance has a midnight time 00:00:00
  /**
   * addException with setEAS16index true records here the position where the exception landed; -1
   * means no position has been recorded.
   */
  private int           m_EAS16_ex_index = -1;              // Mark the local index in m_exceptions to update the exception to be sent again
  private TSSDateFormat m_EAS16_recurrenceID = null;        // RecurrenceID used in Active Sync 16 to create new exception
  private boolean       m_allInstance = false;              // rule changed event should be considered as all instance changes
  private boolean       m_recreateEvent = false;            // Used to check if recreate or update the event
  private boolean       m_devSetSecurity = false;           // used to check if event is marked private by IOS devide

  /**
   * A fixed figure that does not depend on content; getObjectSize gives the content-based
   * estimate.
   */
  public int getOutputBufferSize() {
    return 100;
  };

  public boolean getOODNotice() {
    return m_oodNotice;
  }

  public void setOODNotice(boolean _oodNotice) {
    m_oodNotice = _oodNotice;
  }

  //
  // partial or complete update of the event, i.e. header
  //
  private boolean       m_bodyExcluded = false;

  private TSSDateFormat m_HTMO_recurrenceID = null;            // RecurrenceID used in HTMO to create new exception

  //
  // Field is used by Active Sync within HTMO logic only
  //
  private String        m_HTMO_sendNoticesType = "0";

  /**
   * Flag bits kept in m_genericMask. Values 32 to 128 are unused here. The whole mask is written
   * as one int, and only when it is non-zero.
   */
  private static final int GENERIC_HASDUEDATE = 1;
  private static final int GENERIC_HASSTARTDATE = 2;
  private static final int GENERIC_IS_CORRUPTED = 4;
  private static final int GENERIC_HASCOMPLETEDDATE = 8; // only common per task and meeting/appt
  private static final int GENERIC_ISALLDAY = 16;
  private static final int GENERIC_DELETED = 256;           // Indicates that a delete needs to be performed, (Active Sync Only)

  /**
   * Bits from VALID_GENERICMASK through VALID_TIMESTAMP each guard stream data, written and read
   * in ascending bit order. Bits from VALID_ATTACHMENT upward live in the mask and travel with it,
   * but serialize writes no data for them.
   */
  private static final int VALID_GENERICMASK= 1;
  private static final int VALID_CREATED_TIME = 2;
  private static final int VALID_MOD_TIME = 4;
  private static final int VALID_START_TIME = 8;
  private static final int VALID_EXCEPTION_TIME = 16;
  private static final int VALID_DURATION = 32;
  private static final int VALID_CATEGORIES = 64;
  private static final int VALID_FUTURE = 128;
  private static final int VALID_PRIORITY = 256;
  private static final int VALID_STATUS = 512;
  private static final int VALID_SECURITY_LEVEL = 1024;
  private static final int VALID_DESCRIPTION = 2048;
  private static final int VALID_SUMMARY = 4096;
  private static final int VALID_LOCATION = 8192;
  private static final int VALID_CITY = 16384;
  private static final int VALID_STATE = 32768;
  private static final int VALID_COUNTRY = 65536;
  private static final int VALID_ALARMS = 131072;
  private static final int VALID_RECURRING = 262144;
  private static final int VALID_EXCEPTIONS = 524288;
  private static final int VALID_TIMEZONE = 1048576;
  private static final int VALID_ATTENDEES = 2097152;
  private static final int VALID_RESOURCES = 4194304;
  private static final int VALID_TIMESTAMP = 8388608;
  private static final int VALID_ATTACHMENT = 16777216;
  private static final int VALID_OLM        = 0x2000000;      // 33554432
  private static final int VALID_ROOM = 0x4000000;      // 67108864
  private static final int VALID_TRANSPARENCY = 0x8000000; // 134217728
  private static final int VALID_SEQNUM = 0x10000000;
  private static final int VALID_PREVENT_COUNTER = 0x20000000;

  /**
  * Ctor
  */
  public TSSEvent() {
    // init fills every date and list with a default, so getters on a new event do not return null
    // dates or lists.
    init();
  }

  /**
   * Logs a warning on each use when WARNING logging is on, then parses from the RawValue's data
   * stream exactly as the DataInputStream constructor does.
   */
  public TSSEvent(RawValue raw, Calendar cal){
    if (XLog.isLoggable(XLog.WARNING)) {
      XLog.zIMPLwarning("com.pelrara.sync.TSS.TSSDataTypes", "TSSEvent", "<init>", 359, 0, "JQP: Unserializing the TSSEvent is a performance issue");
    }
    initSerialize(raw.getDataInputStream(), cal);
  }

  /**
   * The cal argument is not used for this event's own dates; initSerialize only hands it on to
   * each nested exception's constructor.
   */
  public TSSEvent(DataInputStream in, Calendar cal) {
    initSerialize(in, cal);
  }

  /**
   * Reads fields in exactly the order serialize writes them, each guarded by the same VALID_ bit.
   * Any exception during the read is caught at the bottom, and the event is reset and flagged
   * corrupted instead of the error propagating.
   */
  private void initSerialize(DataInputStream in, Calendar cal) {
    try {
      // The version byte must be consumed first even though its value is then discarded, or every
      // following read would be shifted by one byte.
      byte version = in.readByte();
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "TSSEvent", "initSerialize", 391, 0, "version is: " + version);
      }

      version = TSSEVENT_VERSION_DEFAULT;   // the version byte is read but not used yet

      int rcount=0; // recurring count.
      int i;
      // This GMT calendar holds the current time and feeds the defaults for fields missing from
      // the stream.
      Calendar gregCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

      // --- generic event fields start here ---
      m_validFields = in.readInt();

      // serialize clears this bit whenever the mask is zero, so an absent mask means zero and the
      // field keeps its default of 0.
      if ((m_validFields&VALID_GENERICMASK) != 0)
        m_genericMask = in.readInt();

      if ((m_validFields&VALID_CREATED_TIME) != 0)
        m_createdTime = new TSSDateFormat(in);
      else
        m_createdTime = new TSSDateFormat(gregCal);

      if ((m_validFields&VALID_MOD_TIME) != 0)
        m_lastModTime = new TSSDateFormat(in);
      else
        m_lastModTime = new TSSDateFormat(gregCal);

      if ((m_validFields&VALID_START_TIME) != 0)
        m_startDateTime = new TSSDateFormat(in);
      else {                    // this is really a corrupted event that has no start time.
        // TSSDATE0 is also what init uses; VALID_START_TIME stays clear, so isValidStartTime
        // reports false for such an event.
        m_startDateTime = new TSSDateFormat(TSSDate.TSSDATE0, gregCal);
      }

      if ((m_validFields&VALID_EXCEPTION_TIME) != 0)
        m_exceptionDateTime = new TSSDateFormat(in);
      else                    // this is just so we don't return null's if not set
        m_exceptionDateTime = new TSSDateFormat(TSSDate.TSSDATE0, gregCal);

      if ((m_validFields&VALID_DURATION) != 0)
        m_duration = new SCAUtil.EncodedValue(in).intValue();

      if ((m_validFields&VALID_CATEGORIES) != 0)
        m_category = new SCAUtil.EncodedValue(in).stringValue();

      if ((m_validFields&VALID_FUTURE) != 0)
        m_futureUse = new SCAUtil.EncodedValue(in).byteValue();

      if ((m_validFields&VALID_PRIORITY) != 0)
        m_priority = new SCAUtil.EncodedValue(in).byteValue();


      if ((m_validFields&VALID_STATUS) != 0)
        m_status = new SCAUtil.EncodedValue(in).byteValue();

      if ((m_validFields&VALID_SECURITY_LEVEL) != 0)
        m_securityLevel = new SCAUtil.EncodedValue(in).intValue();

      if ((m_validFields&VALID_DESCRIPTION) != 0)
        m_description = new SCAUtil.EncodedValue(in).stringValue();

      if ((m_validFields&VALID_SUMMARY) != 0)
        m_summary = new SCAUtil.EncodedValue(in).stringValue();

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "TSSEvent", "initSerialize", 473, 0, "version=" + version +
          "\n    allday=" + getIsAllDay() +
          " start=" + this.m_startDateTime +
          " duration=" + this.m_duration + " " + translateSeconds(this.m_duration)  );
      }

      if ((m_validFields&VALID_LOCATION) != 0)
        m_location = new SCAUtil.EncodedValue(in).stringValue();

      // city, state and country are read and discarded
      if ((m_validFields&VALID_CITY) != 0)
        new SCAUtil.EncodedValue(in);

      if ((m_validFields&VALID_STATE) != 0)
        new SCAUtil.EncodedValue(in);

      if ((m_validFields&VALID_COUNTRY) != 0)
        new SCAUtil.EncodedValue(in);


      //
      // alarms
      //
      if ((m_validFields&VALID_ALARMS) != 0) {
        // get count of alarms
        int count = new SCAUtil.EncodedValue(in).intValue();
        // A count of zero gives an empty list. A negative count makes the ArrayList constructor
        // throw IllegalArgumentException, which the catch below turns into a corrupted event.
        m_alarms = new ArrayList<TSSAlarm>(count);
        for (; count-- > 0; ) {
          m_alarms.add(new TSSAlarm(in));
        } // end of alarm for
      }
      else
        m_alarms = new ArrayList<TSSAlarm>();

      //
      // Recurrence
      //
      if ((m_validFields&VALID_RECURRING) != 0) {
        // get count of recurrence rules
        rcount = new SCAUtil.EncodedValue(in).intValue();
        // rcount is kept beyond this block because the setTSSDates pass further down walks the
        // same number of rules.
        m_recurring = new ArrayList<TSSRecurring>(rcount);
        for (i = 0; i < rcount; i++)
          m_recurring.add(new TSSRecurring(in));
      }
      else
        m_recurring = new ArrayList<TSSRecurring>();


      //
      // Exceptions
      //
      if ((m_validFields&VALID_EXCEPTIONS) != 0) {
        // get count of exceptions
        int count = new SCAUtil.EncodedValue(in).intValue();
        // Each nested exception parses its own version byte and mask and catches its own errors. A
        // failure inside one marks only that exception corrupted, and this outer parse then
        // continues from wherever the stream stands.
        m_exceptions = new ArrayList<TSSEvent>(count);
        for (; count-- > 0; )
          m_exceptions.add(new TSSEvent(in, cal));
      }
      else {
        m_exceptions = new ArrayList<TSSEvent>(2);
      }

      //
      // Timezones since it is set seperate from Date Obj above
      //
      if ((m_validFields&VALID_TIMEZONE) != 0)
        m_timeZone = new TimeZoneObject(in);
      else
        m_timeZone = new TimeZoneObject();

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "TSSEvent", "initSerialize", 548, 0, "tz valid=" + ((m_validFields&VALID_TIMEZONE)!=0) + " isEmpty="+m_timeZone.isEmpty() + " id=" + m_timeZone.getIDNum()+" offset="+m_timeZone.getRawOffset());
      }

      //
      // Now finish up leftover logistical pieces relative to destructuring meeting
      //

      //
      // Let's generate TSSDate for recurrence rules from the TSSDateFormat
      // info we just got back from the server.  The time zones should be populated
      // above.
      //
      if ((m_validFields&VALID_RECURRING) != 0) {
        // Runs only after the time zone has been read, because the loop is placed after that read;
        // moving it earlier would run setTSSDates before m_timeZone is filled.
        for (i = 0; i < rcount; i++) {
          TSSRecurring rec = m_recurring.get(i);
          rec.setTSSDates();
        }
      }

      if ((m_validFields&VALID_ATTENDEES) != 0) {
        // checking member type
        int mem_type = in.readByte();

        Assertion.t(mem_type==1 || mem_type==0,
                    "bad mem_type 2--"+mem_type);

        int count = new SCAUtil.EncodedValue(in).intValue();
        // addAttendee also sets VALID_ATTENDEES, which is already set on this path.
        m_attendees = new ArrayList<BaseMember>(count);
        for (; count-- > 0; )
          addAttendee(new TSSMember(in));
      }
      else
        m_attendees= new ArrayList<BaseMember>();

      // Each resource is one encoded string, preceded by the count.
      if ((m_validFields&VALID_RESOURCES) != 0) {
        int count = new SCAUtil.EncodedValue(in).intValue();
        m_resources = new ArrayList<String>(count);
        for (; count-- > 0; )
          m_resources.add(new SCAUtil.EncodedValue(in).stringValue());
      }
      else
        m_resources= new ArrayList<String>();


      //
      // This you have to do after you read the alarms and attendees.
      //
      if ((m_validFields&VALID_ALARMS) != 0)
        setAlarmAttendees();

      // When the bit is clear, timeStamp stays null and isValidTimeStamp reports false.
      if ((m_validFields&VALID_TIMESTAMP) != 0) {
        timeStamp = new TimeStamp(in);
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "TSSEvent", "initSerialize", 607, 0, "ok parsing the timestamp");
        }
      }

      // These two booleans are written unconditionally after all masked fields, so they are always
      // the last two items of an event record.
      m_bAnniversary = in.readBoolean();  // default is false on java side
      m_bMeeting = in.readBoolean();      // default is false

    } catch(Exception e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.TSSDataTypes", "TSSEvent", "initSerialize", 615, 0, "TSSEvent error reading task or event -" + m_summary + ";e=" + e, e);
      }
      // init resets dates, lists, duration, sequence number and prevent-counter. Values already
      // read into other fields, including m_validFields and strings such as m_summary, keep what
      // they had. The corrupted bit is ORed into whatever generic mask was read, and isCorrupted
      // reports it.
      init();
      m_genericMask |= GENERIC_IS_CORRUPTED;
    }
  }

  /**
   * Joins the attendee values with a trailing separator and gives the same string to every alarm.
   * For example, attendees "a@x" and "b@y" give "a@x;b@y;". With no attendees the alarms are left
   * unchanged. Called only after both alarms and attendees are read.
   */
  private void setAlarmAttendees()
  {
    StringBuilder sb = new StringBuilder();
    for (Object element : m_attendees)
    {
      BaseMember att = (BaseMember)element;
      sb.append(att.getAttendee()).append(';');
    }

    if (0<sb.length())
    {
      for (Object element : m_alarms)
      {
        TSSAlarm alarm = (TSSAlarm)element;
        alarm.setAlarmDest(sb.toString());
      }
    }
  }

  /**
   * Used only for trace output, with no zero padding. For example, 3725 gives 1 hour, leaving 125
   * seconds, then 2 minutes and 5 seconds, so "1:2:5".
   */
  private String translateSeconds(long secs) {
    long hours = secs / 3600;
    secs -= hours * 3600;
    long minutes = secs / 60;
    return "" + hours + ":" + minutes + ':' + (secs % 60);
  }

  /**
  * Initialization
  */
  private void init() {
    // One GMT calendar of the current moment serves all four dates, so created and modified times
    // start equal.
    Calendar today = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    m_createdTime = new TSSDateFormat(today);
    m_lastModTime = new TSSDateFormat(today);
    m_startDateTime = new TSSDateFormat(TSSDate.TSSDATE0, today);
    m_exceptionDateTime = new TSSDateFormat(TSSDate.TSSDATE0, today);

    m_alarms = new ArrayList<TSSAlarm>(0);
    m_resources = new ArrayList<String>(0);
    m_recurring = new ArrayList<TSSRecurring>(0);
    m_exceptions = new ArrayList<TSSEvent>(0);
    m_attendees = new ArrayList<BaseMember>(0);
    m_HMTO_removedAttendees = new ArrayList<BaseMember>(0);   // Used to store temporary membere
    m_timeZone = new TimeZoneObject();
    m_duration = 0;
    
    // Attachment list created empty here; addAttachment appends to it and sets VALID_ATTACHMENT,
    // but attachments are not written by serialize.
    m_attachments = new ArrayList<AttachmentObj>(0);

    m_seqNum = 0;
    m_prevent_counter = false;
  }

  /**
   * Writes the version byte, then the valid mask, then each field whose bit is set, in ascending
   * bit order, then the two booleans. initSerialize must read the same sequence, so any change
   * here needs the matching change there.
   */
  public void serialize(DataOutputStream out) throws IOException {
    m_version = TSSEVENT_VERSION_DEFAULT;
    out.writeByte(m_version);
    // Keeps the VALID_GENERICMASK bit in step with the mask's content: a zero mask is not written,
    // and the reader then leaves it at 0.
    if (m_genericMask==0)
      m_validFields&= ~VALID_GENERICMASK;
    else
      m_validFields|= VALID_GENERICMASK;
    // The mask goes out before any field because the reader needs it to decide which fields
    // follow.
    out.writeInt(m_validFields);

    if ((m_validFields&VALID_GENERICMASK) != 0)
      out.writeInt(m_genericMask);
    if ((m_validFields&VALID_CREATED_TIME) != 0)
      m_createdTime.serialize(out);
    if ((m_validFields&VALID_MOD_TIME) != 0)
      m_lastModTime.serialize(out);
    if ((m_validFields&VALID_START_TIME) != 0)
      m_startDateTime.serialize(out);
    if ((m_validFields&VALID_EXCEPTION_TIME) != 0)
      m_exceptionDateTime.serialize(out);

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "TSSEvent", "serialize", 717, 0, "version=" + m_version +
        " start=" + this.m_startDateTime +
        " except:" + this.m_exceptionDateTime);
    }

    if ((m_validFields&VALID_DURATION) != 0)
      SCAUtil.writeEncoded(m_duration, out);
    if ((m_validFields&VALID_CATEGORIES) != 0)
      SCAUtil.writeEncoded(m_category, out);
    if ((m_validFields&VALID_FUTURE) != 0)
      SCAUtil.writeEncoded(m_futureUse, out);
    if ((m_validFields&VALID_PRIORITY) != 0)
      SCAUtil.writeEncoded(m_priority, out);


    if ((m_validFields&VALID_STATUS) != 0)
      SCAUtil.writeEncoded(m_status, out);
    if ((m_validFields&VALID_SECURITY_LEVEL) != 0)
      SCAUtil.writeEncoded(m_securityLevel, out);

    // Null text is written as an empty string, so a null description, summary or location reads
    // back as "" after a round trip.
    if ((m_validFields&VALID_DESCRIPTION) != 0)
      SCAUtil.writeEncoded(m_description==null ? "" : m_description, out);
    if ((m_validFields&VALID_SUMMARY) != 0)
      SCAUtil.writeEncoded(m_summary==null ? "" : m_summary, out);

    if ((m_validFields&VALID_LOCATION) != 0)
      SCAUtil.writeEncoded(m_location==null ? "" : m_location, out);
    // City, state and country are written as empty placeholders whenever their bits are set, so
    // the reader, which reads and discards three values, stays aligned.
    if ((m_validFields&VALID_CITY) != 0)
      SCAUtil.writeEncoded("", out);
    if ((m_validFields&VALID_STATE) != 0)
      SCAUtil.writeEncoded("", out);
    if ((m_validFields&VALID_COUNTRY) != 0)
      SCAUtil.writeEncoded("", out);

    //
    // write alarms
    //
    if ((m_validFields&VALID_ALARMS) != 0) {
      // Count first, then each alarm; the reader sizes its list from this count.
      int top = m_alarms.size();
      SCAUtil.writeEncoded(top, out);

      for (int i = 0; i < top; i++) {
        TSSAlarm alarm = m_alarms.get(i);
        alarm.serialize(out);
      }
    } // end alarm write

    //
    // write recurrance
    //
    if ((m_validFields&VALID_RECURRING) != 0) {
      int top = m_recurring.size();
      SCAUtil.writeEncoded(top, out);

      // One GMT calendar is reused for every rule rather than created per rule.
      Calendar cal2 = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

      // do recurrence rules. They're setup later when we read them in.
      for (int i = 0; i < top; i++) {
        TSSRecurring recurring = m_recurring.get(i);
        recurring.serialize(cal2, out);
      }
    } // end recurrence write


    //
    // exceptions
    //
    if ((m_validFields&VALID_EXCEPTIONS) != 0) {
      // write count of exceptions
      int top = m_exceptions.size();
      // Each exception writes itself in full through this same method, so nesting depth follows
      // the data.
      SCAUtil.writeEncoded(top, out);
      for (int i = 0; i < top; i++) {
        TSSEvent event = m_exceptions.get(i);
        event.serialize(out);
      }
    }

    //
    // Write time zone
    //
    if ((m_validFields&VALID_TIMEZONE) != 0)
       m_timeZone.serialize(out);

    if ((m_validFields&VALID_ATTENDEES) != 0) {
      // member type
      byte mem_type = 0;

      // The check looks at the first attendee; the reader rebuilds every attendee as a TSSMember.
      int attendeesCount = m_attendees.size();
      // Cannot mix member types within an event
      if (attendeesCount > 0 &&
          !(m_attendees.get(0) instanceof TSSMember))
        Assertion.always("Unknown member type");

      // mem_type is always 0 here; the reader accepts 0 or 1.
      out.writeByte(mem_type);

      int top = attendeesCount;
      SCAUtil.writeEncoded(top, out);
      for (int i = 0; i < top; i++) {
        BaseMember attendee = m_attendees.get(i);
        attendee.serialize(out);
      }
    }

    if ((m_validFields&VALID_RESOURCES) != 0) {
      int top = m_resources.size();
      SCAUtil.writeEncoded(top, out);

      for (int i = 0; i < top; i++)
        SCAUtil.writeEncoded(m_resources.get(i), out);
    }

    if ((m_validFields&VALID_TIMESTAMP) != 0) {
      // Needs a non-null timeStamp whenever the bit is set; setTimeStamp sets both together.
      timeStamp.serialize(out);
    }

    out.writeBoolean(m_bAnniversary);
    out.writeBoolean(m_bMeeting);
  } // end of method




  /**
   *
   * @param startDateTime TSSDateFormat
   */
  public void setStartDateTime(TSSDateFormat startDateTime) {
    // Sets both VALID_START_TIME and GENERIC_HASSTARTDATE, so the start is serialized and
    // hasStartDate reports true.
    m_startDateTime = startDateTime;
    setValidStartTime(true);
    setHasStartDate(true);
  }
  /**
   * Start DateTime
   * @return TSSDateFormat
   */
  public TSSDateFormat getStartDateTime() {
    return m_startDateTime;
  }

  /**
   * Start DateTime
   * @param startDateTime TSSDateFormat
   */
  public void setMainEventStartDateTime(TSSDateFormat startDateTime) {
    // Only stores the value; no valid bit and no generic flag are changed.
    m_mainEventStartDateTime = startDateTime;
  }

  /**
  * Start DateTime
  * @return TSSDateFormat
  */
  public TSSDateFormat getMainEventStartDateTime() {
    return m_mainEventStartDateTime;
  }


  /**
   *
   * @param exceptionDateTime TSSDateFormat
   */
  public void setExceptionDateTime(TSSDateFormat exceptionDateTime) {
    m_exceptionDateTime = exceptionDateTime;
    // Marks the exception date valid; cancelSingleEvent clears this bit to mark a cancelled
    // instance.
    setValidExceptionTime(true);
  }

  /**
   *
   * @param completedDateTime TSSDateFormat
   */
  public void setCompletedDateTime(TSSDateFormat completedDateTime) {
    m_completedDateTime = completedDateTime;
    // Sets the generic completed flag, which is serialized with the mask, but the date itself is
    // not serialized.
    setHasCompletedDate(true);
  }

  /**
  *
  * @return TSSDateFormat
  */
  public TSSDateFormat getExceptionDateTime() {
    return m_exceptionDateTime;
  }

  /**
  *
  * @return TSSDateFormat
  */
  public TSSDateFormat getCompletedDateTime() {
    return m_completedDateTime;
  }

  /**
  * Sets the duration so that the end time is start + duration.
  */
  @Deprecated
  public void setEndDateTime(TSSDateFormat endDateTime) {
    // Stores end minus start in whole seconds, so the start must already be set. For example, an
    // end 2 hours after the start gives 7,200,000 ms / 1000 = 7200. Integer division drops any
    // sub-second part, and an end before the start gives a negative duration.
    GregorianCalendar reuse  = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    m_duration = (endDateTime.getDate(reuse).getTime() - m_startDateTime.getDate(reuse).getTime()) / 1000;
    setValidDuration(true);
  }

  /**
  * indicates a task that has a due date.
  *
  */
  public void setDueDateTime(TSSDateFormat dueDateTime){
    // The due time is kept as a duration from the start, so the start must be set first; also
    // raises GENERIC_HASDUEDATE.
    setEndDateTime(dueDateTime);
    setHasDueDate(true);
  }
  /**
  * returns end time derived from start + duration
  *
  * @return TSSDateFormat
  */
  public TSSDateFormat getEndDateTime(Calendar reUse) {
    // Converts the start to epoch seconds and adds the duration. For example, a start at 3,600,000
    // ms is 3600 s, and with a duration of 1800 the result is built from 5400. The reUse calendar
    // is handed to the new TSSDateFormat as well.
    return new TSSDateFormat(new TSSDate(m_startDateTime.getDate(reUse).getTime() / 1000 + m_duration) , reUse);
  }

  /**
  * returns due time derived from start + duration
  *
  * @return TSSDateFormat
  */
  public TSSDateFormat getDueDateTime(Calendar reUse){
    // Identical to getEndDateTime; tasks and events share the same start-plus-duration model.
    return getEndDateTime(reUse);
  }
  /**
   *
   * @param duration long
   */
  public void setDuration(long duration) {
    // Unlike setEndDateTime, takes the seconds directly and does not depend on the start.
    m_duration = duration;
    setValidDuration(true);
  }

  /**
   *
   * @return long
   */
  public long getDuration() {
    return m_duration;
  }

  /**
  * true if a task has a due date, false if it has no due date.
  *
  * @param tf boolean
  */
  public void setHasDueDate(boolean tf) {
    // All generic-flag setters follow this pattern: OR the bit in for true, AND it out for false,
    // leaving the other flags untouched.
    if (tf)
      m_genericMask |= GENERIC_HASDUEDATE;
    else
      m_genericMask &= ~GENERIC_HASDUEDATE;
  }

  /**
  * return true if this has a due date
  *
  */
  public boolean hasDueDate(){
    return (m_genericMask & GENERIC_HASDUEDATE) != 0;
  }


  /**
  * sets whether this has a start date.
  *
  * @param tf boolean
  */
  public void setHasStartDate(boolean tf) {
    if (tf)
      m_genericMask |= GENERIC_HASSTARTDATE;
    else
      m_genericMask &= ~GENERIC_HASSTARTDATE;
  }

  /**
  * return true of this has a start date.
  *
  */
  public boolean hasStartDate(){
    return (m_genericMask & GENERIC_HASSTARTDATE) != 0;
  }

  /**<p>
  * true if a task has a completed date, false if it has none
  *
  * @param tf boolean
  */
  public void setHasCompletedDate(boolean tf) {
    if (tf)
      m_genericMask |= GENERIC_HASCOMPLETEDDATE;
    else
      m_genericMask &= ~GENERIC_HASCOMPLETEDDATE;
  }

  /**<p>
  * return true if this has a completed date
  *
  */
  public boolean hasCompletedDate(){
    return (m_genericMask & GENERIC_HASCOMPLETEDDATE) != 0;
  }

  /**
  *
  * @param createdTime TSSDateFormat
  */
  public void setCreatedTime(TSSDateFormat createdTime) {
    m_createdTime = createdTime;
    setValidCreatedTime(true);
  }

  public boolean getDeleted() {
    // Flag kept in m_genericMask, so it is serialized with the mask whenever the mask is non-zero.
    return (m_genericMask&GENERIC_DELETED)!=0;
  }

  //
  // By setting these, then the caller is immediately requesting that these
  // events be deleted off of Active Sync device
  //
  public void setDeleted(boolean b) {
    if (b)
      m_genericMask |= GENERIC_DELETED;
    else
      m_genericMask &= ~GENERIC_DELETED;
  }

  /**
   *
   * @return TSSDateFormat
   */
  public TSSDateFormat getCreatedTime() {
    return m_createdTime;
  }

  /**
   *
   * @param lastModTime TSSDateFormat
   */
  public void setLastModTime(TSSDateFormat lastModTime) {
    m_lastModTime = lastModTime;
    setValidModTime(true);
  }

  /**
   *
   * @return TSSDateFormat
   */
  public TSSDateFormat getLastModTime() {
    return m_lastModTime;
  }

  /**
   *
   * @param description String
   */
  public void setDescription(String description) {
    m_description = description;
    setValidDescription(true);
  }

  /**
   *
   * @return String
   */
  public String getDescription() {
    return m_description;
  }

   /**
   *
   * @param description String
   */
  public void setHtmlDescription(String description) {
    m_htmlDescription = description;
  }

  /**
   * @return html version of description.
   */
  public String getHtmlDescription() {
    return m_htmlDescription;
  }

  /**
   *
   * @return true if the description is HTML
   */
  public boolean isHtml() {
    return m_isHtml;
  }

  /**
   *
   * @param isHtml boolean
   */
  public void setHtml(boolean isHtml) {
    m_isHtml = isHtml;
  }

  /**
   *
   * @param summary String
   */
  public void setSummary(String summary) {
    m_summary = summary;
    setValidSummary(true);
  }

  /**
   *
   * @return String
   */
  public String getSummary() {
    return m_summary;
  }

  /**
   * Set when reading the serialized event failed.
   * @return boolean
   */
  public boolean isCorrupted() {
    // Set only by the catch in initSerialize; no public setter raises it.
    return (m_genericMask&GENERIC_IS_CORRUPTED)!=0;
  }

   public void setSubject(String subject) {
     // The subject and the summary are the same field, so setting either sets VALID_SUMMARY.
     this.setSummary(subject);
   }

   public String getSubject() {
     return this.getSummary();
   }

  /**
   *
   * @param location String
   */
  public void setLocation(String location) {
    m_location = location;
    setValidLocation(true);
  }

  public void setAdvancedLocation(AdvancedLocation advLocation) {
    m_advancedLocation = advLocation;
    // Raises the same VALID_LOCATION bit as setLocation, although only the plain location string
    // is serialized.
    setValidLocation(true);
  }

  public void setOriginalLocation(String location) {
    m_origLocation = location;
  }

  /**
  *
  * @return String
  */
  public String getLocation() {
    return m_location;
  }

  public AdvancedLocation getAdvancedLocation() {
     return m_advancedLocation;
  }

  public String getOriginalLocation() {
    return m_origLocation;
  }

  public boolean getLocationChanged() {
    return m_locChanged;
  }

  public void setLocationChanged(boolean changed) {
    m_locChanged = changed;
  }


  /**
   *
   * @param category String
   */
  public void setCategory(String category) {
    m_category = category;
    setValidCategories(true);
  }

  /**
   *
   * @return String
   */
  public String getCategory() {
    return m_category;
  }

  /**
   *
   * @param priority byte
   */
  public void setPriority(byte priority) {
    m_priority = priority;
    setValidPriority(true);
  }

  /**
   *
   * @return byte
   */
  public byte getPriority() {
    return m_priority;
  }



  /**
   *
   * @param status byte
   */
  public void setStatus(byte status) {
    m_status = status;
    setValidStatus(true);
  }

  /**
   *
   * @return byte
   */
  public byte getStatus() {
    return m_status;
  }


  /**
   *
   * @param securityLevel int
   */
  public void setSecurityLevel(int securityLevel) { // need to ensure live transparent bits
    // Keeps the transparency nibble and ORs in the new level, so callers must pass 0 to 15 to
    // leave transparency intact. For example, 0x21 with level 2 gives 0x20 | 2 = 0x22, and
    // getSecurityLevel then returns 2.
    m_securityLevel = (m_securityLevel & 0xf0) | securityLevel;
    setValidSecurityLevel(true);
  }

  /**
   *
   * @return int
   */
  public int getSecurityLevel() {
    // Masks off the transparency nibble.
    return (m_securityLevel & 0x0f);
  }

  /**
   * If marked security is included by the IOS device
   *
   * @param markPrivate boolean
   */
  public void setSecurityIncludedByDevice(boolean markPrivate) {
    // In-memory only; copied by getBaseEventClone but not serialized.
    m_devSetSecurity = markPrivate;
  }
  
  public boolean getSecurityIncludedByDevice() {
    return m_devSetSecurity;
  }

  public void setTransparency(int transparency) {
    // Keeps the level nibble and ORs in the transparency, which must already sit in the 0xf0
    // positions. For example, 0x22 with 0x10 gives 0x02 | 0x10 = 0x12, and getTransparency returns
    // 0x10.
    m_securityLevel = (m_securityLevel & 0x0f) | transparency;
    setValidTransparency(true);
  }

  public int getTransparency() {
    // Returns the value still shifted into the high nibble, the same form setTransparency takes.
    return (m_securityLevel & 0x0f0);
  }


  /**
   *
   * @param recurring TSSRecurring
   */
  public void addRecurring(TSSRecurring recurring) {
    // Appends without any ordering or duplicate check and marks recurrence valid.
    m_recurring.add(recurring);
    setValidRecurring(true);
  }


  /**
   *
   * @return int
   */
  public int getRecurringCount() {
    if (m_recurring == null)
      return 0;
    else
      return m_recurring.size();
  }


  /**
   *
   * @return TSSRecurring
   */
  public TSSRecurring getRecurring(int count) {

    // The argument is an index; an out-of-range index throws IndexOutOfBoundsException from
    // List.get.
    return  m_recurring.get(count);
  }

  public void clearRecurring() {
    // Replaces the list but leaves VALID_RECURRING as it was, so if the bit is set, serialize
    // writes a count of zero.
    m_recurring = new ArrayList<TSSRecurring>(0);
  }



  /**
   *
   * @param alarm TSSAlarm
   */
  public void addAlarm(TSSAlarm alarm) {
    m_alarms.add(alarm);
    setValidAlarms(true);
  }

   public void clearAlarms() {
     // Same as clearRecurring: the alarm bit is kept, so an empty alarm list is still written with
     // a count of zero.
     m_alarms = new ArrayList<TSSAlarm>(0);
   }


  /**
   *
   * @return int
   */
  public int getAlarmCount() {
    if (m_alarms == null)
      return 0;
    else
      return m_alarms.size();
  }


  /**
   *
   * @return TSSAlarm
   */
  public TSSAlarm getAlarm(int count) {
    return m_alarms.get(count);
  }


  public void clearAttendees() {
    // Swaps in a new empty list, so references obtained earlier from getAttendees no longer
    // reflect this event.
    m_attendees = new ArrayList<BaseMember>(0);
  }


  /**
   *
   * @return int
   */
  public int getAttendeesCount() {
    return m_attendees.size();
  }

  /**
   * returns downcast on caller to TSSMember or JSMember
   * @return List
   */
  public List<BaseMember> getAttendees() {
    // Returns the live list; changes made through it alter this event without touching
    // VALID_ATTENDEES.
    return m_attendees;
  }

  public List<BaseMember> getHTMORemovedAttendees() {
    return m_HMTO_removedAttendees;
  }

  public void setAttendeesEmpty() {
    // Clears in place and marks attendees valid, so serialize writes an explicit count of zero
    // rather than omitting attendees.
    m_attendees.clear();

    setValidAttendees(true);
  }

  /**
    *
    * @param member BaseMember
    */
   public void addAttendee(BaseMember member) {
     // Every attendee add marks the field valid, which is how initSerialize also restores the bit.
     m_attendees.add(member);

     setValidAttendees(true);
   }

  /**
   *
   * @param members List
   */
  public void addAttendees(List<BaseMember> members) {
    // A null list throws NullPointerException from addAll; an empty list still sets the valid bit.
    m_attendees.addAll(members);

    setValidAttendees(true);
  }

  public void addHMTORemovedAttendee( BaseMember member)
  {
    m_HMTO_removedAttendees.add(member);
  }

  public void cleanupAttendees()
  {
    // Clears in place without changing VALID_ATTENDEES, unlike setAttendeesEmpty, which also sets
    // it.
    m_attendees.clear();
  }

  public void addException(TSSEvent exception)
  {
    addException(exception,false);
  }

  /**
   * Replaces an exception with the same start time, otherwise inserts it in start time order.
   * @param exception TSSEvent
   */
  public void addException(TSSEvent exception, boolean setEAS16index)
  {
    // -1 when the new exception has no valid start time or no existing exception starts at the
    // same instant.
    int index = dropException(exception);

    if (0<=index) {
      // On a match the new exception takes over the stored start object of the one it replaces, so
      // both refer to the same TSSDateFormat.
      TSSEvent originalExceptionTSSEvent = m_exceptions.get(index);
      if (originalExceptionTSSEvent.isValidStartTime()) {
        TSSDateFormat originalStartTSSDateFormat = originalExceptionTSSEvent.getStartDateTime();
        exception.setStartDateTime(originalStartTSSDateFormat);
      }
    }

    if ( 0 <= index )
    {
      // A replacement keeps its slot, so the list order is unchanged.
      m_exceptions.set(index,exception);
      if( setEAS16index ) setEAS16ExceptionIndex( index );
    }
    else if ( !m_exceptions.isEmpty() &&
       m_exceptions.get(m_exceptions.size() - 1).getStartDateTime().after(exception.getStartDateTime()))   // fast test
    {
      boolean added = false;
      for(int i =0 ;i<m_exceptions.size();i++)
      {
        // Inserts before the first entry that starts later. For example, starts 10, 20, 30 and a
        // new 25: index 2 (30) is the first later one, giving 10, 20, 25, 30.
        if (m_exceptions.get(i).getStartDateTime().after(exception.getStartDateTime()))
        {
          added = true;
          m_exceptions.add(i,exception);
          if( setEAS16index ) setEAS16ExceptionIndex( i );
          break;
        }
      }
      if(! added)
      {
        m_exceptions.add(exception);
        if( setEAS16index ) setEAS16ExceptionIndex( m_exceptions.size()-1 );
      }
    }
    else
    {
      m_exceptions.add(exception);
      if( setEAS16index ) setEAS16ExceptionIndex( m_exceptions.size()-1 );
    }

    // Set after any of the three paths, so a list that gained an exception is always serialized.
    setValidExceptions(true);
  }

  public void addAllExceptions(Map<Date, TSSEvent> eventMap, Set<Date> exceptionDates) {
    if(XLog.isLoggable(XLog.FINEST)){
      XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "TSSEvent", "addAllExceptions", 1771, 0, "Syncing events with all exceptions for chair. ActiveSync 16 limitation.");
    }
    
    // Each listed date's event gets its own start as its exception date and then goes through
    // addException, so an entry with an equal start is replaced and the others are inserted in
    // start order.
    for (Date exceptionDate : exceptionDates) {
      TSSEvent exceptionEvent = eventMap.get(exceptionDate);
      exceptionEvent.setExceptionDateTime(exceptionEvent.getStartDateTime());
      addException(exceptionEvent);
    }
  }

  /**
   *
   * @return int
   */
  public int getExceptionCount()  {
    if (m_exceptions == null)
      return 0;
    else
      return m_exceptions.size();
  }

  /**
   *
   * @return TSSEvent
   */
  public TSSEvent getException(int count) {
    return m_exceptions.get(count);
  }

  public void cleanupExceptions() {
    // Clears in place and leaves VALID_EXCEPTIONS set, so a zero count is written.
    m_exceptions.clear();
  }


  /**
   *
   * @param tz TimeZoneObject
   */
  public void setTZObject(TimeZoneObject tz) {
    // A null argument leaves both the zone and its valid bit unchanged.
    if (tz != null) {
      m_timeZone = tz;
      setValidTimeZone(true);
    }
  }

  /**
   * A call to isEmpty() will tell you if there was valid timezone information present.
   * @return TimeZoneObject
   */
  public TimeZoneObject getTZObject() {
    return m_timeZone;
  }

  /**
  * Same as isAllDay().
  * @return boolean
  */
  public boolean getIsAllDay() {
    return isAllDay();
  }

  public boolean isAllDay() {
    return (m_genericMask & GENERIC_ISALLDAY) != 0;
  }

  /**
  *
  * @param tf boolean
  */
  public void setIsAllDay(boolean tf) {
    if (tf)
      m_genericMask |= GENERIC_ISALLDAY;
    else
      m_genericMask &= ~GENERIC_ISALLDAY;
  }

  public void setTimeStamp(TimeStamp _timeStamp) {
    this.timeStamp = _timeStamp;
    setValidTimeStamp(true);
  }

  public TimeStamp getTimeStamp() {
    return this.timeStamp;
  }

  /**
   * The private setValid helpers all share this form: OR the bit in for true, clear it for false.
   * They are the only per-field writers of m_validFields.
   */
  private void setValidTimeStamp(boolean flag) {
    if (flag)
      m_validFields|= VALID_TIMESTAMP;
    else
      m_validFields&= ~VALID_TIMESTAMP;
  }

  public boolean isValidTimeStamp() {
    return (m_validFields&VALID_TIMESTAMP)!=0;
  }

  public boolean isValidStartTime() {
    return (m_validFields&VALID_START_TIME)!=0;
  }

  public boolean isValidExceptionTime() {
    return (m_validFields&VALID_EXCEPTION_TIME)!=0;
  }

  public boolean isValidDuration() {
    return (m_validFields&VALID_DURATION)!=0;
  }

  public boolean isValidStatus() {
    return (m_validFields&VALID_STATUS)!=0;
  }

  public boolean isValidSecurityLevel() {
    return (m_validFields&VALID_SECURITY_LEVEL)!=0;
  }

  /**
   * Sequence number and prevent-counter bits live only in the mask; their values are not written
   * by serialize.
   */
  public boolean isValidSeqNum()        { return (m_validFields&VALID_SEQNUM)!=0; }

  public boolean isValidPreventCounter()   { return (m_validFields&VALID_PREVENT_COUNTER)!=0; }

  public boolean isValidTransparency() {
    return (m_validFields&VALID_TRANSPARENCY)!=0;
  }

  public boolean isValidDescription() {
    return (m_validFields&VALID_DESCRIPTION)!=0;
  }

  public boolean isValidSummary() {
    return (m_validFields&VALID_SUMMARY)!=0;
  }

  public boolean isValidLocation() {
    return (m_validFields&VALID_LOCATION)!=0;
  }

  public boolean isValidOnlineMeeting() {
           return (m_validFields&VALID_OLM)!=0;
  }

  public boolean isValidRoom() {
           return (m_validFields&VALID_ROOM)!=0;
  }

  public boolean isValidAlarms() {
    return (m_validFields&VALID_ALARMS)!=0;
  }

  public boolean isValidExceptions() {
    return (m_validFields&VALID_EXCEPTIONS)!=0;
  }

  public boolean isValidTimeZone() {
    return (m_validFields&VALID_TIMEZONE)!=0;
  }

  public boolean isValidAttendees(){
    return (m_validFields&VALID_ATTENDEES)!=0;
  }

  private void setValidCreatedTime(boolean tf) {
    if (tf)
      m_validFields|= VALID_CREATED_TIME;
    else
      m_validFields&= ~VALID_CREATED_TIME;
  }

  private void setValidModTime(boolean tf) {
    if (tf)
      m_validFields|= VALID_MOD_TIME;
    else
      m_validFields&= ~VALID_MOD_TIME;
  }

  public boolean isValidModTime(){
      return (m_validFields&VALID_MOD_TIME)!=0;
  }


  private void setValidOnlineMeeting(boolean tf) {
           if (tf)
           m_validFields|= VALID_OLM;
           else
           m_validFields&= ~VALID_OLM;
  }

  private void setValidRoom(boolean tf) {
           if (tf)
           m_validFields|= VALID_ROOM;
           else
           m_validFields&= ~VALID_ROOM;
  }

  private void setValidStartTime(boolean tf) {
    if (tf)
      m_validFields|= VALID_START_TIME;
    else
      m_validFields&= ~VALID_START_TIME;
  }

  private void setValidExceptionTime(boolean tf) {
    if (tf)
      m_validFields|= VALID_EXCEPTION_TIME;
    else
      m_validFields&= ~VALID_EXCEPTION_TIME;
  }

  private void setValidDuration(boolean tf) {
    if (tf)
      m_validFields|= VALID_DURATION;
    else
      m_validFields&= ~VALID_DURATION;
  }

  private void setValidCategories(boolean tf) {
    if (tf)
      m_validFields|= VALID_CATEGORIES;
    else
      m_validFields&= ~VALID_CATEGORIES;
  }

  public boolean isValidCategories(){
      return (m_validFields&VALID_CATEGORIES)!=0;
  }

  private void setValidStatus(boolean tf) {
    if (tf)
      m_validFields|= VALID_STATUS;
    else
      m_validFields&= ~VALID_STATUS;
  }


  private void setValidPriority(boolean tf) {
    if (tf)
      m_validFields|= VALID_PRIORITY;
    else
      m_validFields&= ~VALID_PRIORITY;
  }


  private void setValidSecurityLevel(boolean tf) {
    if (tf)
      m_validFields|= VALID_SECURITY_LEVEL;
    else
      m_validFields&= ~VALID_SECURITY_LEVEL;
  }

  private void setValidSeqNum(boolean tf) {
    if (tf)
      m_validFields|= VALID_SEQNUM;
    else
      m_validFields&= ~VALID_SEQNUM;
  }

  private void setValidPreventCounter(boolean tf) {
    if (tf)
      m_validFields|= VALID_PREVENT_COUNTER;
    else
      m_validFields&= ~VALID_PREVENT_COUNTER;
  }
  private void setValidTransparency(boolean tf) {
    if (tf)
      m_validFields|= VALID_TRANSPARENCY;
    else
      m_validFields&= ~VALID_TRANSPARENCY;
  }

  private void setValidDescription(boolean tf) {
    if (tf)
      m_validFields|= VALID_DESCRIPTION;
    else
      m_validFields&= ~VALID_DESCRIPTION;
  }

  private void setValidSummary(boolean tf) {
    if (tf)
      m_validFields|= VALID_SUMMARY;
    else
      m_validFields&= ~VALID_SUMMARY;
  }

  private void setValidLocation(boolean tf) {
    if (tf)
      m_validFields|= VALID_LOCATION;
    else
      m_validFields&= ~VALID_LOCATION;
  }

  private void setValidAlarms(boolean tf) {
    if (tf)
      m_validFields|= VALID_ALARMS;
    else
      m_validFields&= ~VALID_ALARMS;
  }

  private void setValidRecurring(boolean tf) {
    if (tf)
      m_validFields|= VALID_RECURRING;
    else
      m_validFields&= ~VALID_RECURRING;
  }

  private void setValidExceptions(boolean tf) {
    if (tf)
      m_validFields|= VALID_EXCEPTIONS;
    else
      m_validFields&= ~VALID_EXCEPTIONS;
  }

 private void setValidTimeZone(boolean tf) {
    if (tf)
      m_validFields|= VALID_TIMEZONE;
    else
      m_validFields&= ~VALID_TIMEZONE;
  }

 private void setValidAttendees(boolean tf) {
    if (tf)
      m_validFields|= VALID_ATTENDEES;
    else
      m_validFields&= ~VALID_ATTENDEES;
  }

 /**
  * Raw mask, including bits that serialize carries without data.
  */
 public int getValidFields() {
   return m_validFields;
 }

  public int getGenericMask() {
   return m_genericMask;
 }

 /**
  * These list getters return the live lists, not copies; callers that modify them bypass the valid
  * bits.
  */
 public List<TSSAlarm> getAlarmList() {
   return m_alarms;
 }

 public List<TSSRecurring> getRecurringList() {
   return m_recurring;
 }

 public List<TSSEvent> getExceptionList() {
   return m_exceptions;
 }

 public List<BaseMember> getAttendeeList() {
   return m_attendees;
 }

 public List<String> getResourceList() {
   return m_resources;
 }

 public void setResourceList(List<String> resourceV){
   // Stores the caller's list as is and does not touch VALID_RESOURCES, so resources are written
   // only if that bit is already set.
   m_resources = resourceV;
 }



 /**
  *
  * @param exceptionDate TSSDateFormat
  */
 public void addSingleEvent(TSSDateFormat exceptionDate)
 {
   // The new event's start stays TSSDATE0 from init and its start bit stays clear, so
   // dropException never matches it and addException inserts it by that default start.
   TSSEvent event = new TSSEvent();
   event.setValidStartTime(false);  // this indicates a SC/EAS single event
   event.setExceptionDateTime(exceptionDate);

   this.addException(event);
 }

 /**
  *
  * @param event TSSEvent
  */
 public void cancelSingleEvent(TSSEvent event)
 {
   // Clearing the exception-time bit on the caller's own event changes that object before it is
   // stored.
   event.setValidExceptionTime(false);  // this indicates a SC exception cancel
   this.addException(event);
 }

 /**
  *
  * @param exceptionDate TSSDateFormat
  */
 public void cancelSingleEvent(TSSDateFormat exceptionDate)
 {
  // Uses this event's own time zone for the cancellation entry.
  this.cancelSingleEvent(exceptionDate,m_timeZone);
 }



 /**
  *
  * @param exceptionDate TSSDateFormat
  * @param tz
  */
 public void cancelSingleEvent(TSSDateFormat exceptionDate, TimeZoneObject tz)
 {
   TSSEvent event = new TSSEvent();
   // Assigned directly rather than through setTZObject, so the cancellation entry's VALID_TIMEZONE
   // bit stays clear and a null zone is stored as is.
   event.m_timeZone = tz;
   event.setValidExceptionTime(false);  // this indicates a SC exception cancel
   // The start is set and marked valid, so addException replaces any existing exception at the
   // same instant instead of adding a second one.
   event.setStartDateTime(exceptionDate);
   this.addException(event);
 }

 /**
  *
  * <p>
  *  Returns the index of the exception with the same start time, or -1.
  *
  * @param exception TSSEvent
  */
 private int dropException(TSSEvent exception)
 {
   // Entries without a valid start cannot be matched, so they are always added rather than
   // replacing another.
   if (!exception.isValidStartTime())
   {
     return -1;
   }

   int sizeOfExceptionV  = m_exceptions.size();

   // One GMT calendar is reused for every conversion; matching compares epoch milliseconds, so
   // equal instants match even if their formats differ.
   Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
   long timeInMillis = exception.getStartDateTime().getDate(cal).getTime();

   for(int i=0;i<sizeOfExceptionV;i++)
   {
     // Null slots are skipped rather than dereferenced.
     if (null == m_exceptions.get(i))
       continue;

     TSSEvent exceptionTSSEvent = m_exceptions.get(i);
     if (exceptionTSSEvent.isValidStartTime())
     {
       if ((exceptionTSSEvent.getStartDateTime().getDate(cal).getTime()) == timeInMillis)
       {
         return i;
       }
     }
   }
   return -1;
 }


   /** <p>
   * The function is used for XLog debug tracing in the absence of a debugger
   */
    @Override
    public String toString()
    {
      // The builder is sized from the logging manager's maximum trace record size; the content
      // comes from getDebuggingDump with a four-space indent.
      ConstrainedStringBuilder sb = new ConstrainedStringBuilder(XLogManager.getInstance().getMaxTraceRecordSize());

      this.getDebuggingDump("    ", sb);

      return sb.toString();
    }

  public void setEventID(String eventID) {
    m_eventID = eventID;
  }

  public String getEventID() {
    return m_eventID;
  }


  @Override
  public int compareTo(TSSEvent another){
    // Ordering depends only on start dates, so two different events with the same start compare as
    // 0.
    return this.getStartDateTime().compareTo(another.getStartDateTime());
  }


  public String getDebuggingDump(){
    ConstrainedStringBuilder buf = new ConstrainedStringBuilder(XLogManager.getInstance().getMaxTraceRecordSize());
    this.getDebuggingDump(" ",buf);
    return buf.toString();
  }

  public void getDebuggingDump(String indent,ConstrainedStringBuilder sb){
    // The mask dump comes first, then every field, then the nested lists, each item indented two
    // more spaces.
    this.dumpValidFields(indent, sb);

    sb.append(indent).append("m_createdTime = ").append(m_createdTime.toString()).append('\n');
    sb.append(indent).append("m_lastModTime = ").append(m_lastModTime.toString()).append('\n');
    if (this.isValidTimeStamp())
      sb.append(indent).append("m_timestamp = ").append( this.timeStamp.toString()).append('\n');
    sb.append(indent).append("m_bMeeting = ").append( this.m_bMeeting ).append('\n');
    sb.append(indent).append("m_startDateTime = ").append(m_startDateTime.toString()).append('\n');
    sb.append(indent).append("m_exceptionDateTime = ").append(m_exceptionDateTime.toString()).append('\n');
    sb.append(indent).append("m_duration = ").append(m_duration).append('\n');
    sb.append(indent).append("m_category = ").append(m_category).append('\n');
    sb.append(indent).append("m_futureUse = ").append(m_futureUse).append('\n');
    sb.append(indent).append("m_priority = ").append(m_priority).append('\n');
    sb.append(indent).append("m_status = ").append(m_status).append('\n');
    // The level and transparency nibbles are printed separately, with transparency still in the
    // high-nibble form.
    sb.append(indent).append("m_securityLevel = ").append(m_securityLevel & 0x0f).append('\n');
    sb.append(indent).append("m_transparentcy = ").append(m_securityLevel & 0xf0).append('\n');
    sb.append(indent).append("m_description = ").append(m_description).append('\n');
    sb.append(indent).append("m_htmlDescription = ").append(m_htmlDescription).append('\n');
    sb.append(indent).append("m_summary = ").append(m_summary).append('\n');
    sb.append(indent).append("m_location = ").append(m_location).append('\n');
    sb.append(indent).append("m_resync = ").append(m_resync).append('\n');
    sb.append(indent).append("m_resync_ignoreUpdate = ").append(m_resync_ignoreUpdate).append('\n');
    sb.append(indent).append("m_EAS16_midNightTime = ").append( m_EAS16_midNightTime ).append('\n');
    sb.append(indent).append("m_room = ").append(m_room).append('\n');
    sb.append(indent).append("m_seqNum = ").append(m_seqNum).append('\n');
    sb.append(indent).append("m_prevent_counter = ").append(m_prevent_counter).append('\n');
    sb.append(indent).append("m_oodNotice = ").append(m_oodNotice).append('\n');
    sb.append(indent).append("m_rruleChanged[updated] = ").append(m_rruleChanged[0]).append('\n');
    sb.append(indent).append("m_rruleChanged[added] = ").append(m_rruleChanged[1]).append('\n');
    sb.append(indent).append("m_EAS16_instance_only = ").append( m_EAS16_instance_only ).append('\n');
    sb.append(indent).append("m_EAS16_hasChanged = ").append( m_EAS16_hasChanged ).append('\n');
    sb.append(indent).append("m_uid_EAS16 = ").append(m_uid_EAS16).append('\n');
    sb.append(indent).append("m_uid = ").append(m_uid).append('\n');
    sb.append(indent).append("m_bodyExcluded = ").append(m_bodyExcluded).append('\n');

    sb.append(indent).append("m_onlineMeeting = ").append('\n');
    // The online meeting header line is printed even when the meeting is null; only its details
    // are skipped.
    if(null != m_onlineMeeting)
      m_onlineMeeting.getDebuggingDump(indent + "  ",sb);

    sb.append(indent).append("m_alarms.size() = ").append(m_alarms.size()).append('\n');
    for (int i = 0; i < m_alarms.size(); i++) {
      m_alarms.get(i).getDebuggingDump(indent + "  " + i + "  ",sb);
    }

    sb.append(indent).append("m_recurring.size() = ").append(m_recurring.size()).append('\n');
    for (int i = 0; i < m_recurring.size(); i++) {
      m_recurring.get(i).getDebuggingDump(indent + "  " + i + "  ",sb);
    }

    sb.append(indent).append("m_exceptions.size() = ").append(m_exceptions.size()).append('\n');
    for (int i =0; i < m_exceptions.size(); i++) {
      // Nested exceptions dump themselves in full through this same method, so the output grows
      // with the depth of nesting.
      m_exceptions.get(i).getDebuggingDump(indent + "  " + i + "  ",sb);
    }

    sb.append(indent).append("m_timeZone =").append('\n');
    // Requires a non-null m_timeZone, which init and initSerialize both supply.
    m_timeZone.getDebuggingDump(indent + "  ",sb);

    sb.append(indent).append("m_attendees.size() = ").append(m_attendees.size()).append('\n');
    for(int i=0; i<m_attendees.size() ; i++) {
      m_attendees.get(i).getDebuggingDump(indent + "  ",sb);
    }

    sb.append(indent).append("m_resources.size() = ").append(m_resources.size()).append('\n');
    for (int i =0; i<m_resources.size(); i++) {
      sb.append(indent).append("  ").append(i).append("  ").append(m_resources.get(i)).append('\n');
    }

    sb.append(indent).append("m_relatedTo = ").append(m_relatedTo).append('\n');

  }

  /**
   * Lists every VALID_ bit that is set except the generic-mask, city, state and country bits, then
   * decodes each generic flag as true or false.
   */
  public void dumpValidFields(String indent, ConstrainedStringBuilder sb){
    sb.append(indent).append("m_validFields = ").append(m_validFields).append('\n');
    this.appendValidField(indent,sb,VALID_CREATED_TIME,"  VALID_CREATED_TIME = ");
    this.appendValidField(indent,sb,VALID_MOD_TIME,"  VALID_MOD_TIME = ");
    this.appendValidField(indent,sb,VALID_START_TIME,"  VALID_START_TIME = ");
    this.appendValidField(indent,sb,VALID_EXCEPTION_TIME,"  VALID_EXCEPTION_TIME = ");
    this.appendValidField(indent,sb,VALID_DURATION,"  VALID_DURATION = ");
    this.appendValidField(indent,sb,VALID_CATEGORIES,"  VALID_CATEGORIES = ");
    this.appendValidField(indent,sb,VALID_FUTURE,"  VALID_FUTURE = ");
    this.appendValidField(indent,sb,VALID_PRIORITY,"  VALID_PRIORITY = ");
    this.appendValidField(indent,sb,VALID_STATUS,"  VALID_STATUS = ");
    this.appendValidField(indent,sb,VALID_SECURITY_LEVEL,"  VALID_SECURITY_LEVEL = ");
    this.appendValidField(indent,sb,VALID_TRANSPARENCY,"  VALID_TRANSPARENCY = ");
    this.appendValidField(indent,sb,VALID_DESCRIPTION,"  VALID_DESCRIPTION = ");
    this.appendValidField(indent,sb,VALID_SUMMARY,"  VALID_SUMMARY = ");
    this.appendValidField(indent,sb,VALID_LOCATION,"  VALID_LOCATION = ");
    this.appendValidField(indent,sb,VALID_ALARMS,"  VALID_ALARMS = ");
    this.appendValidField(indent,sb,VALID_RECURRING,"  VALID_RECURRING = ");
    this.appendValidField(indent,sb,VALID_EXCEPTIONS,"  VALID_EXCEPTIONS = ");
    this.appendValidField(indent,sb,VALID_TIMEZONE,"  VALID_TIMEZONE = ");
    this.appendValidField(indent,sb,VALID_ATTENDEES,"  VALID_ATTENDEES = ");
    this.appendValidField(indent,sb,VALID_RESOURCES,"  VALID_RESOURCES = ");
    this.appendValidField(indent,sb,VALID_TIMESTAMP,"  VALID_TIMESTAMP = ");
    this.appendValidField(indent,sb,VALID_ATTACHMENT, "  VALID_ATTACHMENT = ");
    this.appendValidField(indent,sb,VALID_ROOM,"  VALID_ROOM = ");
    this.appendValidField(indent,sb,VALID_OLM,"  VALID_ONLINEMEETING = ");
    this.appendValidField(indent,sb,VALID_SEQNUM,"  VALID_SEQNUM = ");
    this.appendValidField(indent,sb,VALID_PREVENT_COUNTER,"  VALID_PREVENT_COUNTER = ");

    sb.append(indent).append("m_genericMask = ").append(m_genericMask).append('\n');
    sb.append(indent).append("  GENERIC_HASDUEDATE = ").append((m_genericMask & GENERIC_HASDUEDATE) != 0).append('\n');
    sb.append(indent).append("  GENERIC_HASSTARTDATE = ").append((m_genericMask & GENERIC_HASSTARTDATE) != 0).append('\n');
    sb.append(indent).append("  GENERIC_IS_CORRUPTED = ").append((m_genericMask &  GENERIC_IS_CORRUPTED) != 0).append('\n');
    sb.append(indent).append("  GENERIC_HASCOMPLETEDDATE = ").append((m_genericMask &  GENERIC_HASCOMPLETEDDATE) != 0).append('\n');
    sb.append(indent).append("  GENERIC_ISALLDAY = ").append((m_genericMask &  GENERIC_ISALLDAY) != 0).append('\n');
    sb.append(indent).append("  GENERIC_DELETED = ").append((m_genericMask &  GENERIC_DELETED) != 0).append('\n');
  }

  private void appendValidField(String indent, ConstrainedStringBuilder sb, int mask, String maskName){
    // Only set bits are printed, so every printed line reads true.
    if ( (m_validFields & mask) != 0)
      sb.append(indent).append(maskName).append((m_validFields & mask) != 0).append('\n');
  }

  public boolean isAnniversary() {
    return m_bAnniversary;
  }

  public boolean isEncrypted() {
    return m_encrypted;
  }
  public boolean isMeeting() {
    return m_bMeeting;
  }

  public void setAnniversary(boolean isAnniversary) {
    this.m_bAnniversary = isAnniversary;
  }

  public void setEncrypted(boolean isEncrypted) {
    this.m_encrypted = isEncrypted;
  }
  public void setMeeting(boolean isMeeting) {
    this.m_bMeeting = isMeeting;
  }

  /**
   * A separate masked record for the stamp date and the sequence byte, written inside the event
   * only when VALID_TIMESTAMP is set. Its own mask precedes its fields, just as in the outer
   * event.
   */
  public static final class TimeStamp {
    private TSSDateFormat dtstamp;
    private byte sequence;

    private int validFields = 0;

    private static final int VALID_DTSTAMP =1;
    private static final int VALID_SEQUENCE =2;



    /**
     * Reads its own mask first, then only the fields it marks; a missing field keeps its default
     * of null or 0.
     */
    public TimeStamp (DataInputStream in) throws IOException {
      validFields = in.readInt();
      if (isValidDTSTAMP())
        dtstamp = new TSSDateFormat(in);
      if (isValidSequence())
        sequence = in.readByte();
    }

    public TimeStamp() {
    }

    public void setDtstamp(TSSDateFormat _dtstamp) {
      this.dtstamp = _dtstamp;
      setValidDTSTAMP(true);
    }

    public TSSDateFormat getDtstamp() {
      return dtstamp;
    }

    public void setSequence(byte _sequence) {
      this.sequence = _sequence;
      setValidSequence(true);
    }

    public byte getSequence() {
      return sequence;
    }

    public void serialize(DataOutputStream out) throws IOException {
      // Writes in the same order the stream constructor reads: mask, stamp date, sequence.
      out.writeInt(validFields);
      if (isValidDTSTAMP())
        dtstamp.serialize(out);
      if (isValidSequence())
        out.writeByte(sequence);
    }

    public boolean isValidDTSTAMP() {
      return (validFields & VALID_DTSTAMP) != 0;
    }

    public boolean isValidSequence() {
      return (validFields & VALID_SEQUENCE) !=0 ;
    }

    public void setValidDTSTAMP(boolean status) {
      if (status)
        validFields |= VALID_DTSTAMP;
      else
        validFields &= ~VALID_DTSTAMP;
    }

    public void setValidSequence(boolean status) {
      if (status)
        validFields |= VALID_SEQUENCE;
      else
        validFields &= ~VALID_SEQUENCE;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      // The sequence is printed even when its bit is clear, in which case it shows 0 or whatever
      // was set last.
      sb.append("SEQUENCE=").append(sequence).append('\n');
      if (isValidDTSTAMP())
        sb.append("DTSTAMP=").append(dtstamp.toString()).append('\n');
      return sb.toString();
    }
  }

  public TimeZone getPrefTimeZone() {
    return m_prefTimeZone;
  }

  public void setPrefTimeZone(TimeZone prefTimeZone) {
    m_prefTimeZone = prefTimeZone;
  }

  @SuppressWarnings("boxing")
  public TimeZone getTimeZone() {
    // falls back to GMT when no timezone information is present
    if (m_timeZone==null || m_timeZone.isEmpty()) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        // Passing a new Exception puts a stack trace in the log, showing which caller asked for a
        // zone the event does not have.
        XLog.zIMPLerror("com.pelrara.sync.TSS.TSSDataTypes", "TSSEvent", "getTimeZone", 3096, 0, "TSSEvent timezone is null, using GMT", new Exception());
      }
      // An empty or missing zone falls back to GMT rather than returning null.
      return TimeZone.getTimeZone("GMT");
    }
    return m_timeZone.getTimeZone();
  }

  public void setNoticeType(char nt) {
    m_nt = nt;
  }

  public char getNoticeType() {
        return m_nt;
  }

  public void setOnlineMeeting(OnlineMeeting olm) {
   m_onlineMeeting = olm;
   // The valid bit follows the argument: null clears it and anything else sets it.
   setValidOnlineMeeting( null != olm );
  }

  public void setResyncEvent(boolean resync, boolean ignoreUpdate) {
       // Both flags are set together in one call; neither is serialized.
       m_resync = resync;
       m_resync_ignoreUpdate = ignoreUpdate;
  }

  public boolean getResyncEvent() {
       return m_resync;
  }

  public boolean getResyncEventIgnoreUpdate() {
       return m_resync_ignoreUpdate;
  }
  
  public void setRecreateEvent(boolean recreateEvent) {
       m_recreateEvent = recreateEvent;
  }
  
  public boolean getRecreateEvent() {
       return m_recreateEvent;
  }  

  public void setRoom(String room) {
    m_room = room;
    // A null or empty room clears VALID_ROOM, so "" counts as no room.
    setValidRoom( null != room && !room.isEmpty() );
  }


  /**
   * String version of Calendar/ICAL data
   *
   * @param ical String
   */
  public void setIcal(String ical) {
    m_ical = ical;
  }
  public String getIcal() {
    return m_ical;
  }

  public void setIcalStream(InputStream icalStream) {
    m_icalStream = icalStream;
  }

  public InputStream getIcalStream() {
    return m_icalStream;
  }

  public TSSEvent getBaseEventClone(TSSDateFormat newStartTime, List<BaseMember> attendees) {
    // Builds a new event sharing most fields of this one but with a given start and attendee list.
    // The created and modified dates are fresh TSSDateFormat copies, while alarms, resources,
    // attachments, the time zone, the online meeting and the recurrence-change array are the same
    // objects, so changing them through either event affects both.
    TSSEvent retval = new TSSEvent();
    // setCategory raises VALID_CATEGORIES, but the whole mask is overwritten further down anyway.
    retval.setCategory(this.m_category);
    retval.m_startDateTime = newStartTime;
    retval.m_exceptionDateTime = this.m_exceptionDateTime;
    retval.m_duration = this.m_duration;
    retval.m_eventID = this.m_eventID;
    retval.m_uid = this.m_uid ;
    retval.m_createdTime = new TSSDateFormat(this.m_createdTime);
    retval.m_description = this.m_description;
    retval.m_htmlDescription = this.m_htmlDescription;
    retval.m_genericMask = this.m_genericMask;
    retval.m_bAnniversary = this.m_bAnniversary;
    retval.m_bMeeting = this.m_bMeeting;
    retval.m_ical = this.m_ical;
    retval.m_icalStream = this.m_icalStream;
    retval.m_lastModTime = new TSSDateFormat(this.m_lastModTime);
    retval.m_location = this.m_location;
    retval.m_resync = this.m_resync;
    retval.m_priority = this.m_priority;
    retval.m_prefTimeZone = this.m_prefTimeZone;
    retval.m_alarms = this.m_alarms;
    // The caller's list is stored directly, not copied.
    retval.m_attendees = attendees;
    retval.m_room = this.m_room;
    retval.m_resources = this.m_resources;
    retval.m_futureUse = this.m_futureUse;
    retval.m_securityLevel = this.m_securityLevel;
    retval.m_summary = this.m_summary;
    retval.m_timeZone = this.m_timeZone;
    retval.m_attachments = this.m_attachments;
    // The mask is copied whole, so the clone's validity bits describe the source's fields. Its
    // recurrence and exception lists start empty from init, since they are not copied.
    retval.m_validFields = this.m_validFields;
    retval.m_seqNum = this.m_seqNum;
    retval.m_prevent_counter = this.m_prevent_counter;
    retval.m_relatedTo = this.m_relatedTo;
    retval.m_oodNotice = this.m_oodNotice;
    retval.m_EAS16_instance_only = this.m_EAS16_instance_only;
    retval.m_EAS16_hasChanged = this.m_EAS16_hasChanged;
    retval.m_rruleChanged = this.m_rruleChanged;
    retval.m_encrypted = this.m_encrypted;
    retval.m_uid_EAS16 = this.m_uid_EAS16;
    retval.m_advancedLocation = this.m_advancedLocation;
    retval.m_devSetSecurity = this.m_devSetSecurity;
    retval.m_bodyExcluded = this.m_bodyExcluded;
    retval.m_onlineMeeting = this.m_onlineMeeting;
    return retval;
  }

  public void setAlternateEventID(String eventID) {
    m_altEventID = eventID;
  }

  public String getAlternateEventID() {
    return m_altEventID;
  }

  public int getObjectSize() {

    // A rough size in characters. For example, summary "Lunch" (5) plus location "Cafe" (4) gives
    // 9, plus 140 gives 149. One attendee with a 3-character name and 10-character email adds 45,
    // giving 194. Any recurrence adds 35, giving 229, and one exception without a valid exception
    // time adds 21, giving 250.
    int size = (m_summary != null ? m_summary.length() : 0) +
    (m_description != null ? m_description.length() : 0) +
    (m_htmlDescription != null ? m_htmlDescription.length() : 0) +
    (m_location != null ? m_location.length() : 0);

    size+=140; // dateformat
    for (BaseMember member : m_attendees)
    size+= ((member.getName()!=null ? member.getName().length() : 0) + (member.getEmailAddress()!=null ?  member.getEmailAddress().length() : 0)+ 32);

    if (getRecurringCount() > 0) size+=35;

    // Exceptions with a valid exception time add a larger fixed cost plus their text and
    // attendees; the others count a flat 21.
    for (TSSEvent ex : m_exceptions)
    if (ex.isValidExceptionTime()) {
      size+=220;
      size += (ex.getSummary()!=null ? ex.getSummary().length() : 0) +
                  (ex.getDescription()!=null ? ex.getDescription().length() : 0) +
                  (ex.getLocation()!=null ? ex.getLocation().length() :0) +
                  (ex.getHtmlDescription() != null ? ex.getHtmlDescription().length() : 0) ;
    for (BaseMember member : ex.getAttendees())
    size+= ((member.getName() != null ? member.getName().length() : 0) + (member.getEmailAddress()!=null ? member.getEmailAddress().length() : 0)+ 32);
    } else size += 21;

    return  size;
  }

  public OnlineMeeting getOnlineMeeting() { return m_onlineMeeting; }
  public String getRoom() { return m_room;}

  public void addAttachment(AttachmentObj attchObj) {
      // Marks the attachment bit valid, which travels in the mask, though serialize writes no
      // attachment data.
      m_attachments.add(attchObj);
      setValidAttachment( true );
  }

  public List<AttachmentObj> getAttachments() { return m_attachments; }

   private void setValidAttachment(boolean at) {
       if (at)
       m_validFields|= VALID_ATTACHMENT;
       else
       m_validFields&= ~VALID_ATTACHMENT;
  }

  public boolean isValidAttachment() {
       return (m_validFields&VALID_ATTACHMENT)!=0;
  }

  public void setUID( String s )
  {
    m_uid = s;
  }

  public String getUID()
  {
    return m_uid;
  }

  public void setBodyExcluded( boolean bodyExcluded )
  {
    m_bodyExcluded = bodyExcluded;
  }

  public boolean getBodyExcluded()
  {
    return m_bodyExcluded;
  }

  public void setEAS16_UID( String s )
  {
    m_uid_EAS16 = s;
  }

  public String getEAS16_UID()
  {
    return m_uid_EAS16;
  }

  public void setRRuleUpdatedAdded(boolean changed[]) {
    // Keeps the caller's array itself; index 0 holds updated and index 1 holds added, and the
    // caller's later changes to the array show through here.
    m_rruleChanged = changed;
  }

  public boolean getRRuleUpdated() {
    // Reads index 0, matching the updated slot shown in the debug dump.
    return m_rruleChanged[0];
  }

  public boolean getRRuleAdded() {
    // Reads index 1, matching the added slot shown in the debug dump.
    return m_rruleChanged[1];
  }

    public void setEAS16InstanceOnly( boolean instanceOnly )
    {
        m_EAS16_instance_only = instanceOnly;
    }

    public boolean getEAS16InstanceOnly()
    {
        return m_EAS16_instance_only;
    }

    public void setEAS16EventHasChanged( boolean hasChanged )
    {
      m_EAS16_hasChanged = hasChanged;
    }

    public boolean getEAS16EventHasChanged()
    {
        return m_EAS16_hasChanged;
    }

    public void setIsEAS16MidnightInstanceId( boolean midnight )
    {
      m_EAS16_midNightTime = midnight;
    }

    public boolean getIsEAS16MidnightInstanceId()
    {
        return m_EAS16_midNightTime;
    }

    public void setAllInstanceChange( boolean allInstances )
    {
        m_allInstance = allInstances;
    }

    public boolean getAllInstanceChange()
    {
        return m_allInstance;
    }

    public void setEAS16ExceptionIndex( int index )
    {
        // Normally written by addException when setEAS16index is true; this setter lets callers
        // overwrite it directly.
        m_EAS16_ex_index = index;
    }

    public int getEAS16ExceptionIndex()
    {
        return m_EAS16_ex_index;
    }

    public void setEAS16RecurrenceID( TSSDateFormat recurrenceId )
    {
        m_EAS16_recurrenceID = recurrenceId;
    }

    public TSSDateFormat getEAS16RecurrenceID()
    {
        return m_EAS16_recurrenceID;
    }

//
// Used by Active Sync HTMO processing
//
  public void setHTMORecurrenceID(TSSDateFormat recurrenceId)
  {
      m_HTMO_recurrenceID = recurrenceId;
  }

  public TSSDateFormat getHTMORecurrenceID()
  {
      return m_HTMO_recurrenceID;
  }

  public void setHTMOSendNoticesType(String type)
  {
      m_HTMO_sendNoticesType = type;
  }

  public String getHTMOSendNoticesType()
  {
      return m_HTMO_sendNoticesType;
  }
  
  public void setMeetingStatus(byte mtgstatus) {
	  // Kept only in memory; serialize does not write it.
	  m_meetingstatus = mtgstatus;
  }
  
  public byte getMeetingStatus() {
	  return m_meetingstatus;
  }
  
  public void setSeqNum(int sequence) {
		   m_seqNum = sequence;
		   // -1 means no sequence number: it is stored but clears VALID_SEQNUM. Any other value,
		   // including 0, sets the bit.
		   setValidSeqNum( -1 != sequence );
  }

  public int getSeqNum() {
		   return m_seqNum;
  }

  public void setPreventCounter(boolean prevent_counter) {
		   m_prevent_counter = prevent_counter;
		   // Any call, with true or false, marks prevent-counter valid.
		   setValidPreventCounter( true );
  }

  public boolean getPreventCounter() {
        return m_prevent_counter;
  }

  public void setRelatedTo(String noticeUNID) {
        m_relatedTo = noticeUNID;
  }

  public String getRelatedTo() {
        return m_relatedTo;
  }
}
