/*
 * Converts calendar entries both ways between parsed vCalendar trees (VCal, VEvent, VTodo) and the
 * internal TSSEvent records wrapped in UpdateEvent and UpdateTask. On the inbound side, fromVEvent
 * and fromVTodo first settle a time zone, from TZ and DAYLIGHT or else the user's preferred zone.
 * They then read the timing, copy the shared properties through fromVCalEntity and build
 * recurrence and exceptions with addRecurring. Last, fromVCalEXT stores URL, UID, categories,
 * status and X- extensions as field pairs. On the outbound side, toVEvent and toVTodo run the
 * reverse path through toVCalEntity, toRRULE and toVException, and the toVCal* methods serialize
 * the tree with VParser. Two inputs steer nearly every branch: the ctcap map of properties the
 * client lists, and DeviceType flags that switch device-specific time, all-day and alarm
 * formatting.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.Action.UpdateTask;
import com.pelrara.sync.TSS.SyncMLServer.imc.Parameter;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.SyncMLServer.imc.VCal;
import com.pelrara.sync.TSS.SyncMLServer.imc.VCalEntity;
import com.pelrara.sync.TSS.SyncMLServer.imc.VEvent;
import com.pelrara.sync.TSS.SyncMLServer.imc.VParser;
import com.pelrara.sync.TSS.SyncMLServer.imc.VProperty;
import com.pelrara.sync.TSS.SyncMLServer.imc.VTodo;
import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAlarm;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSMember;
import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.TSS.TSSDataTypes.TimeZoneObject;
import com.pelrara.sync.TSS.Util.CalendarUtil;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.dca.events.TimeZoneUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * This class contains all routines necessary to convert between the
 * TSS internal high fidelity data format (IFD) and VCal format.
 * 
 */

public final class ConvertTSSVCal {

  /**
   * MIME type string naming the vCalendar text format this class converts.
   */
  public static final String MIMETYPE = "text/x-vcalendar";

  /**
   * Property name that marks an extra VEVENT as an exception of a recurring event. When ctcap
   * lists this key, addRecurring looks for exceptions only under this name and skips RDATE values,
   * and toRRULE stops sending RDATE.
   */
  public static final String NOKIARECURRENCEID = "X-NOKIA-RECURRENCE-ID";

  /**
   * Alternate recurrence-id property name. addRecurring reads it whenever ctcap does not list
   * NOKIARECURRENCEID, including when ctcap is null. toVException writes child VEVENTs under this
   * name for every device.
   */
  public static final String SYMBIANRECURRENCEID = "X-RECURRENCE-ID";

  /**
   * Ninety minutes in seconds. toVEvent subtracts it from an all-day duration before taking the
   * DTEND date, so an end exactly at the next midnight still yields the event's own last date.
   * Example: a start at 00:00 plus 86400 − 5400 seconds is 22:30 the same day.
   */
  public static final int NINETY_MINUTES = 5400;

  /**
   * Seconds in one day, used for whole-day duration tests and for folding computed offsets into
   * the range of ±12 hours.
   */
  public static final int ONE_DAY = 86400;

  /**
   * Private, so the class is used only through its static methods.
   */
  private ConvertTSSVCal() {
  }

  /**
   * First, parse a VCal'd string representing an event into an in-memory tree
   * data structure. Next, add this tree data into the 'HIGH FIDELITY DATA
   * OBJECT' (HFDO) in the <code>ActionObject</code> data structure.
   * 
   * @param vevent The raw text of the VEvent
   * @param deviceRecordID The device record identifier
   * @param modTime The last modified time on the event
   * @param folder The folder contained within the syncml message
   * @param ctcap Client type capabilities
   * @param prefTimeZone User time zone from config
   * @param deviceType The type of the client device
   * @throws IOException
   * @return The event in intermediate data format
   */

  public static UpdateEvent fromVEvent(String vevent,
                                       DeviceRecordID deviceRecordID,
                                       TSSDate modTime,
                                       String folder,
                                       Map ctcap,
                                       TimeZone prefTimeZone,
                                       DeviceType deviceType)
    throws IOException
  {
    // Parses the text into a VCal tree and hands it to the tree-based overload. That overload
    // takes prefTimeZone before ctcap, and this entry point passes no ICAL stream.
    return fromVEvent(VParser.parseVCal(new StringReader(vevent)), 
		      deviceRecordID, modTime, folder, prefTimeZone, ctcap,
		      deviceType, null);
  }

  /**
   * For outlook devices, an ICAP stream may also be passed.
   */
  public static UpdateEvent fromVEventExt(String vevent,
           DeviceRecordID deviceRecordID,
           TSSDate modTime,
           String folder,
           Map ctcap,
           TimeZone prefTimeZone,
           DeviceType deviceType,
           InputStream icalStream)
   throws IOException
  {
     // Same path as fromVEvent, but the stream is handed on as well; the overload stores it only
     // when the device type reports isOutlookSyncMLDevice().
     return fromVEvent(VParser.parseVCal(new StringReader(vevent)), 
           deviceRecordID, modTime, folder, prefTimeZone, ctcap,
           deviceType, icalStream);
  }

  /**
   * Convert an event stored in the high fidelity data structure into a text
   * string formated for vcal clients
   * 
   * @param ao <code>ActionObject</code> or <code>UpdateEvent</code>
   * @param ctcap Client type capabilities
   * @param deviceType The type of the client device
   * @param prefTimeZone User time zone from config
   */
  public static String toVCalEvent(ActionObject ao, 
				   Map ctcap, 
				   DeviceType deviceType, 
				   TimeZone prefTimeZone) 
  {
    StringWriter sw = new StringWriter();
    // Builds the VCal tree first, then VParser.unparse writes it as text into the in-memory
    // writer, whose contents become the result.
    VCal vc = ConvertTSSVCal.toVEvent(ao, prefTimeZone, ctcap, deviceType);
    VParser.unparse(vc, sw);
    return sw.toString();
  } 

  /**
   * Convert a todo stored in the high fidelity data structure into a text
   * string formated for vcal clients
   * 
   * @param ao <code>ActionObject</code> or <code>UpdateTask</code>
   * @param ctcap Client type capabilities
   * @param deviceType The type of the client device
   * @param prefTimeZone User time zone from config
   */
  public static String toVCalTodo(
	      ActionObject ao, 
	      Map ctcap, 
	      DeviceType deviceType, 
	      TimeZone prefTimeZone) 
  {
    StringWriter sw = new StringWriter();
	// Same tree-then-unparse path as toVCalEvent, using the VTODO builder.
	VParser.unparse(toVTodo(ao, ctcap, deviceType, prefTimeZone), sw);
    return sw.toString();
  } 


  /**
   * Add a parsed VCal'd string representing an event into the 'HIGH FIDELITY
   * DATA OBJECT' (HFDO) in the ActionObject data structure.
   * 
   * @param vcals Parsed container for UPDATE EVENT.
   * @param deviceRecordID The device record Id
   * @param recordModTime The last modified time on the event
   * @param folder The folder id
   * @param prefTimeZone The user's time zone as obtained from configuration
   * @param ctcap Client type capabilities
   * @param deviceType The type of the client device
   * @param icalInputStream Original ICAP stream, may be null
   * @return The event in intermediate data format, or null if DTSTART or
   *         DTEND is missing
   */
  public static UpdateEvent fromVEvent(VCal vcals,
                                       DeviceRecordID deviceRecordID,
                                       TSSDate recordModTime,
                                       String folder,
                                       TimeZone prefTimeZone,
                                       Map ctcap,
                                       DeviceType deviceType,
				       InputStream icalInputStream) {
    // Collects all parsed data. It is wrapped in an UpdateEvent only after both DTSTART and DTEND
    // have been found; otherwise it is discarded and null is returned.
    TSSEvent event = new TSSEvent();

    // One GMT calendar per conversion, handed to every TSSDateFormat and getDate call below. No
    // calendar is shared between conversions.
    Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    // Only the first VEVENT is treated as the master entry; addRecurring later scans the other
    // VEVENTs in the same VCal as exceptions. The [0] index means vcals must hold at least one
    // VEVENT, or an ArrayIndexOutOfBoundsException is thrown.
    VEvent firstEvent = vcals.getVEvents()[0];
    VCal vcal = firstEvent.getVCal();
    
    // should be done prior to parsing recurring information
    boolean hasTZ = addTimezone(vcal, event);
    
    // if this is a VCAL event without a timezone, must set timezone
    if (!hasTZ) {
      // The preferred zone is turned into a TimeZoneObject, so the event carries it in the same
      // form as a zone parsed from a TZ property.
      event.setTZObject(TimeZoneUtil.timeZone2TimeZoneObject(prefTimeZone));
    }

    // all the processing below should use time zone from the event, or the
    // user's preferred time zone if the event is timezone unaware
    TimeZone tz = event.getTimeZone();
    
    // An explicit modification time from the sync message wins. LAST-MODIFIED is read only when
    // none was given, and the current time is the last fallback.
    if (null == recordModTime) {
      String value = firstEvent.getSimpleProperty("LAST-MODIFIED");
      if (null != value) {
        recordModTime = new TSSDate(Property.Dates.getDateValue(value, tz));
      } else {
        recordModTime = new TSSDate();
      }
    }

    // event timing
    String value = firstEvent.getSimpleProperty("DTSTART");
    if (value != null) {
      // t is the position of the time part, and both the all-day test and the trimming below rely
      // on it. A DTSTART without 'T', or with a time of exactly 240000 (with or without Z), marks
      // the event as all day.
      int t = value.indexOf('T');
      if (value.indexOf('T') < 0) {
        // a start without a time is an all day event
        event.setIsAllDay(true);
      } else {
        String time = value.substring(t + 1);
        if ("240000".equals(time) || "240000Z".equals(time)) {
          event.setIsAllDay(true);
        }
      }
      // For an all-day start, only the date part is handed to the date parser.
      if (event.isAllDay() && (t > 0)) {
        value = value.substring(0, t);
      }
      event.setStartDateTime(new TSSDateFormat(Property.Dates
          .getDateValue(value, tz), reUse));
      event.setHasStartDate(true);
      // DTEND is read only inside the DTSTART branch. When DTEND is missing, control leaves this
      // block and reaches the final null return.
      value = firstEvent.getSimpleProperty("DTEND");
      if (value != null) {
        int t1 = value.indexOf('T');
        // For a date-only DTEND, t1 is −1 and substring(0) yields the whole value, so the
        // comparison below is made against the full date string.
        String time = value.substring(t1 + 1);
        // A timed end is kept only when the event is not already all day and the end time is not
        // 240000. Otherwise the event becomes all day, even if DTSTART carried an ordinary time.
        if (!event.isAllDay() && !"240000".equals(time) &&
            !"240000Z".equals(time)) 
        {
          event.setEndDateTime(new TSSDateFormat(Property.Dates.getDateValue(
              value, tz), reUse));
        } else {
          event.setIsAllDay(true);
          // DTSTART is read again because value now holds DTEND. Its date part replaces the start
          // parsed above, so a timed start paired with a 240000 end is moved to the beginning of
          // its date.
          String start = firstEvent.getSimpleProperty("DTSTART");
          int startT = start.indexOf('T');
          if (startT > 0) {
            event.setStartDateTime(new TSSDateFormat(Property.Dates
                .getDateValue(start.substring(0, startT), tz), reUse));
          }
          // The end keeps only its date part, like the start.
          if ((t1 > 0)) {
            value = value.substring(0, t1);
          }
          event.setEndDateTime(new TSSDateFormat(Property.Dates.getDateValue(
              value, tz), reUse));
           if(XLog.isLoggable(XLog.FINEST))
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "fromVEvent", 225, 0,
            "got allday event: DTSTART:" + start + ", DTEND:" + value
                + ", start=" + event.getStartDateTime() + ", end=" +
                event.getEndDateTime(reUse));
        }
        // Runs after start and end are set, because the adjustment reads the event's duration and
        // then rewrites start and duration.
        if (deviceType.vCalXEpocAgendaEntryHack()) {
          performNokiaAllDayHack(firstEvent, event, tz, reUse, null, hasTZ,
                                 null);
        }

	// Outlook clients may pass the original ICAP stream along
	if (deviceType.isOutlookSyncMLDevice() &&
	    null != icalInputStream) 
	  {
	    event.setIcalStream(icalInputStream);
	  }
	// Shared properties are copied before recurrence is parsed. The exceptions built in
	// addRecurring copy priority, category and security level from this event, and fromVCalStatus
	// reads the all-day flag that is final by now.
	fromVCalEntity(firstEvent, event, true, tz, ctcap);
        // Passing vcals lets addRecurring scan the other VEVENTs for recurrence-id exceptions.
        // hasTZ selects which all-day adjustment those exceptions receive.
        addRecurring(firstEvent, event, true, tz, ctcap, deviceType, reUse,
                     vcals, hasTZ);
        // The wrapper exists only from here on. fromVCalEXT stores its field pairs on the wrapper,
        // not on the TSSEvent.
        UpdateEvent ao = new UpdateEvent(deviceRecordID, recordModTime, folder,
			      event);
	fromVCalEXT(firstEvent, ao, ctcap);
        return ao;
      }
    } else {
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
           "ConvertTSSVCal", "fromVEvent", 201, 0,
           "Bad request from client - VEVENT with no DTSTART");
      // No DTSTART: the entry is rejected with null and nothing is kept.
      return null;
    }
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
           "ConvertTSSVCal", "fromVEvent", 243, 0,
           "Bad request from client - VEVENT with no DTEND");
    // Reached only when DTSTART was present but DTEND was missing.
    return null;
  }

   /**
     * Perform hack required by Nokia 9000 and Nokia P910
     * 
     * @param vevent The parsed VEvent
     * @param event TSSEvent to receive data
     * @param tz The timezone reported by vcal
     * @param reUse Calendar instance to reuse
     * @param parentVEvent Parent event instance, needed for exceptions
     * @param hasTZ Whether the vcal contains a TZ property
     * @param recurrenceID Recurrence id of an exception, or null
     */
  private static void performNokiaAllDayHack(VEvent vevent, TSSEvent event,
                                             TimeZone tz, Calendar reUse,
                                             VCalEntity parentVEvent,
                                             boolean hasTZ,
                                             String recurrenceID) {
    // The entry type decides everything below. An exception VEVENT without its own type takes the
    // type of its parent VEVENT.
    String epocAgendaEntryType = vevent
        .getSimpleProperty("X-EPOCAGENDAENTRYTYPE");
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "performNokiaAllDayHack", 278, 0,
          "X-EPOCAGENDAENTRYTYPE=" + epocAgendaEntryType);
    if ((epocAgendaEntryType == null) && (parentVEvent != null)) {
      epocAgendaEntryType = parentVEvent
          .getSimpleProperty("X-EPOCAGENDAENTRYTYPE");
    }
    // everything that is not an appointment is treated as an all day event
    if (!"APPOINTMENT".equals(epocAgendaEntryType)) {
      String value = vevent.getSimpleProperty("DTSTART");
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "performNokiaAllDayHack", 302, 0,
              "Nokia 9000/SE P910 hack: all day event");
      event.setIsAllDay(true);
      // The duration is read before any start is moved, so the helpers compute new values from the
      // length the device sent.
      long duration = event.getDuration();
      // Without a TZ property, times were read in the preferred zone and the no-TZ helper is used.
      // With one, the TZ-based helper also places a recurrence id, if given, at 4am.
      if (!hasTZ) {
        performNoTZAllDayNokiaHack(event, tz, reUse, value);
      } else {
        performTZAllDayNokiaHack(event, tz, reUse, value, duration,
                                 recurrenceID);
      }
      if ("ANNIVERSARY".equals(epocAgendaEntryType)) {
        event.setAnniversary(true);
      }
    } else {
      long duration = event.getDuration();
      // Appointments keep their start and end; only a duration of whole days is trimmed.
      checkForNoTZ24HrsAppointment(event, duration);
    }
  }

  /**
   * Shortens a non-zero duration that is an exact multiple of a day by 60 seconds. 86400 becomes
   * 86340 and 172800 becomes 172740, while 0 and 90000 are left as they are.
   */
  private static void checkForNoTZ24HrsAppointment(TSSEvent event,
                                                   long duration) {
    // an appointment lasting whole days is shortened by one minute
    if (((duration % ONE_DAY) == 0) && (duration != 0)) {
      duration -= 60;
      event.setDuration(duration);
    }
  }

  /**
     * This method is used to perform the TIME ZONE based all day hack
     * 
     * @param event TSSEvent to receive data
     * @param tz Default timeZone
     * @param reUse Calendar instance to reuse
     * @param value Value of DTStart from vEvent
     * @param duration The value of the event's duration
     * @param recurrenceID Recurrence id of an exception, or null; if set it
     *          becomes the start and DTSTART the exception time
     */
  private static void performTZAllDayNokiaHack(TSSEvent event, TimeZone tz, 
                                               Calendar reUse, String value,
                                               long duration,
                                               String recurrenceID) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "performTZAllDayNokiaHack", 364, 0,
          recurrenceID);
      }
      // convert a UTC value to the local date
      if (!value.endsWith("000000Z")) {
        // A UTC value at exactly midnight keeps its written date. Any other UTC value is parsed
        // and rewritten with formatDate in tz, so the date that counts is the one in the event's
        // zone; for example, 23:00 UTC in a zone two hours ahead gives the next day.
        int z = value.indexOf('Z');
        if (z != -1) {
          Date dt = Property.Dates.getDateValue(value, tz);
          value = Property.Dates.formatDate(dt, tz);
        }
      }
      // The recurrence id gets the same UTC-to-local treatment, so both values name dates in the
      // same zone.
      if ((null != recurrenceID) && !recurrenceID.endsWith("000000Z")) {
        int z = recurrenceID.indexOf('Z');
        if (z != -1) {
          Date dt = Property.Dates.getDateValue(recurrenceID, tz);
          recurrenceID = Property.Dates.formatDate(dt, tz);
        }
      }
      // all day events start at 4am
      int t = value.indexOf('T');
      // Whether or not a time was present, the value becomes its date at 04:00 in tz.
      if (t > 0) {
        value = value.substring(0, t) + "T040000";
      } else {
        value = value + "T040000";
      }
      Date dt = Property.Dates.getDateValue(value, tz);
      // For an exception, the recurrence id at 4am becomes the start, the instance being replaced,
      // and DTSTART at 4am becomes the exception time. A master entry just gets DTSTART as its
      // start.
      if (null != recurrenceID) {
        t = recurrenceID.indexOf('T');
        if (t > 0) {
          recurrenceID = recurrenceID.substring(0, t) + "T040000";
        } else {
          recurrenceID = recurrenceID + "T040000";
        }
        Date dtRecurenceID = Property.Dates.getDateValue(recurrenceID, tz);
        event.setStartDateTime(new TSSDateFormat(dtRecurenceID, reUse));
        event.setExceptionDateTime(new TSSDateFormat(dt, reUse));
      } else {
        event.setStartDateTime(new TSSDateFormat(dt, reUse));
      }
      // without a duration, use 57600 (16 hours from 4am to midnight)
      if (duration == 0) {
        duration = 57600;
      } else {
        // 57600 (16 hours from 4am to midnight)
        // + (number of days - 1) * 86400 seconds
        long numDays = duration / 86400;
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest(
             "com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
             "ConvertTSSVCal", "performTZAllDayNokiaHack", 432, 0,
             numDays + ":" + duration);
        // Worked example: 172800 seconds is two days, giving 86400 + 57600 = 144000. Anything
        // under a day, such as 3600, gives 57600, the same as a zero duration.
        if (numDays > 0) {
          duration = ((numDays - 1) * 86400) + 57600;
        } else {
        duration = 57600;
        }
      }
      // The rewritten duration replaces the one the device sent.
      event.setDuration(duration);
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "performTZAllDayNokiaHack", 446, 0,
          "Duration after = " + event.getDuration());
      }
  }

  /**
     * This method is used to perform the NO-TIME ZONE based all day hack
     * 
     * @param event TSSEvent to receive data;
     * @param tz Default timeZone from event
     * @param reUse Calendar instance to reuse in coming over time
     * @param value Value of DTStart from vEvent
     */
  private static void performNoTZAllDayNokiaHack(TSSEvent event, TimeZone tz, 
                                                 Calendar reUse, String value) {
    // Stays 0 when neither branch below computes a positive value; a zero result leaves the
    // event's duration untouched.
    long duration = 0;
    int z = value.indexOf('Z');
    // UTC start with a duration one second short of whole days:
    // move the start four hours later, shorten the duration and derive
    // a time zone from the start value
    if (z > 0 && ((event.getDuration() + 1) % ONE_DAY) == 0) {
      Date dt = event.getStartDateTime().getDate(reUse);
      // 28800 × 500 milliseconds is 14,400,000 ms, which is four hours.
      dt.setTime(dt.getTime() + (28800 * 500));
      event.setStartDateTime(new TSSDateFormat(dt, reUse));
      duration = event.getDuration();
      // Subtracting 28799 seconds turns a span one second short of a day into 16 hours: 86399 −
      // 28799 = 57600. Two such days, 172799, become 144000.
      duration -= 28799;
      // The zone is derived from the UTC time of the start value. It replaces the zone object the
      // event had before, typically the preferred zone set in fromVEvent.
      event.setTZObject(calculateSimpleTimeZone(value, tz));
    } else {
      // force time to 4am
      int t = value.indexOf('T');
      // A date-only value is parsed as it is, without a forced time.
      if (t > 0) {
        value = value.substring(0, t) + "T040000";
      }
      Date dt = Property.Dates.getDateValue(value, tz);
      event.setStartDateTime(new TSSDateFormat(dt, reUse));
      duration = event.getDuration();
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
           "ConvertTSSVCal", "performNoTZAllDayNokiaHack", 488, 0,
           "Duration before = " + duration);
      // An eight-hour cut: a device-sent 86400 becomes 57600, the same 4am-to-midnight span that
      // the TZ-based helper uses. Durations under 28800 are kept.
      if (duration >= 28800) {
        duration -= 28800;
      }
    }
    if (duration > 0) {
      event.setDuration(duration);
    }
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
         "ConvertTSSVCal", "performNoTZAllDayNokiaHack", 505, 0,
         "Duration after = " + event.getDuration());
  }

  /**
     * This method calculate the simple time zone
     * @param value Start time
     * @param tz Default timeZone
     */
  private static TimeZoneObject calculateSimpleTimeZone(String value, 
                                                        TimeZone tz) {
    // The offset is the gap between midnight UTC of the value's date and the value itself, folded
    // into ±12 hours. Example: a start of 22:00 UTC gives −79200 seconds, plus 86400 is 7200, a
    // zone two hours ahead whose midnight is that start. A value without 'T' gives 0.
    Date valuetime = Property.Dates.getDateValue(value, tz);
    int t = value.indexOf('T');
    if (t > 0) {
      value = value.substring(0, t) + "T000000Z";
    }
    // use GMT so we can get the difference
    Date gmttime = Property.Dates.getDateValue(value, tz);
    long offset = (gmttime.getTime() - valuetime.getTime()) / 1000;
    if (offset > 43200) {
      offset -= ONE_DAY;
    }
    if (offset < -43200) {
      offset += ONE_DAY;
    }
    // The offset in seconds serves both as the zone's name and as its raw offset, with no daylight
    // rule.
    return new TimeZoneObject(0, Long.toString(offset), (int) offset);
  }

  /**
   * Add the names of the fields handled for events and tasks
   * 
   * @param asf Collection receiving the field names
   * @param ctcap Client type capabilities
   */
  public static void getFields(Collection<String> asf, Map ctcap) {
    // The two markers are always added. Everything else comes from ctcap, so a null ctcap yields
    // only the markers. Each X- key the client lists is added, which matches the X- properties
    // fromVCalEXT stores and toVCalEntity writes.
    asf.add("!Event");
    asf.add("!Task");
    if (ctcap != null) {
      Iterator i = ctcap.keySet().iterator();
      while (i.hasNext()) {
        String prop = (String) i.next();
        if (prop.startsWith("X-")) {
          asf.add(prop);
        }
      }
      // URL is reported under the field name Web.
      if (ctcap.containsKey("URL")) {
        asf.add("Web");
      }
      if (ctcap.containsKey("UID")) {
        asf.add("UID");
      }
    }
  }

  /**
   * Add an alarm
   * 
   * @param props Alarm properties
   * @param type Alarm type, min,ap, dp, msg, email
   * @param event TSSEvent to receive data
   * @param isEvent True if it's an event not a task
   * @param tz The timezone we should use in case the properties are timezone
   *          unaware
   * @param isException If the alarm is associated with an exception
   */
  private static void addAlarm(Property[] props, byte type, TSSEvent event,
                               boolean isEvent, TimeZone tz, 
                               boolean isException) {
    // An absent alarm property yields no alarms.
    if (props == null) return;

    for (Property element : props) {
      // The value follows the vCal alarm layout split on semicolons. Index 0 is the run time,
      // index 3 the data or, for MALARM, the destination, and index 4 the MALARM reminder text.
      String values[] = Property.Encodings.semicolonSplit(element.getValue());

      if ((null != values) && (values.length != 0)) {
        // A run time that does not parse skips this alarm entirely.
        Date time = Property.Dates.getDateValue(values[0], tz);
        if (null != time) {
          if (XLog.isLoggable(XLog.FINEST))
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
               "ConvertTSSVCal", "addAlarm", 603, 0,
               "alarm from device=" + values[0]);
          TSSAlarm alarm = new TSSAlarm();
          alarm.setType(type);
          Date startDate;
          // use start date if VEVENT, or start date of exception
          if (isException && event.isValidExceptionTime()) {
            startDate = 
              event.getExceptionDateTime().
              getDate(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
          } else if (isEvent || event.isValidStartTime()) {
            startDate = 
              event.getStartDateTime().
              getDate(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
          } else {
            startDate = TSSDate.TSSDATE0.getDate();
          }
          // check if task and alarm has start date or is event
          if (isEvent || event.hasStartDate()) {
            // The stored time is seconds before the start. A start at 10:00 with a run time of
            // 09:45 gives 900; a run time after the start gives a negative value.
            int duration = (int) ((startDate.getTime() - time.getTime()) /
                                  1000);
            alarm.setTime(duration);
          } else {
            // a task without start date keeps the alarm time itself
            int duration = (int) (-time.getTime() / 1000);
            if (XLog.isLoggable(XLog.FINEST))
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                "ConvertTSSVCal", "addAlarm", 624, 0,
                "Setting alarm time = " + duration);
            alarm.setTime(duration);
          }
          // The type values match the callers: 10 is MALARM, 0x14 (20) AALARM, 0x3c (60) PALARM
          // and 0x46 (70) DALARM. toVCalEntity writes these fields back at the same positions.
          switch (type) {
          case 10: {
            if (values.length > 3) {
              if (values[3].length() > 0) {
                alarm.setAlarmDest(values[3]);
              }
            }
            if (values.length > 4) {
              if (values[4].length() > 0) {
                alarm.setReminder(values[4]);
              }
            }
            break;
          }
          case 0x14:
          case 0x3c:
          case 0x46: {
            if (values.length > 3) {
              if (values[3].length() > 0) {
                alarm.setData(values[3]);
              }
            }
            break;
          }
          }
          if (XLog.isLoggable(XLog.FINEST))
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "addAlarm", 656, 0,
              "m_alarmTime=" + alarm.getTime());
          // Each parsed alarm is added, so several alarm properties give several alarms.
          event.addAlarm(alarm);
        }
      }
    }
  }

  /**
   * Parse RRULE, RDATE, EXDATE and exception VEVENTs into the recurrence data
   * of the event
   * 
   * @param parentVEvent VEvent or VTodo, parsed
   * @param event The existing TSSEvent
   * @param isEvent If a VEvent, not VTodo
   * @param tz The timezone we should use in case the VEvent is timezone unaware
   * @param ctcap Client type capabilities
   * @param deviceType The type of the client device
   * @param reUse Calendar instance to re-use
   * @param vcals Parsed calendar for high fidelity event only
   * @param hasTZ does the event contain TZ or not
   */
  private static void addRecurring(VCalEntity parentVEvent, TSSEvent event,
                                   boolean isEvent, TimeZone tz, Map ctcap,
                                   DeviceType deviceType, Calendar reUse,
                                   VCal vcals, boolean hasTZ) {
    // Without an RRULE nothing happens here: RDATE, EXDATE and exception VEVENTs are then ignored
    // as well. Only the first RRULE is used.
    Property rrule[] = parentVEvent.getProperties("RRULE");
    if ((rrule != null) && (rrule.length != 0)) {
      Property rdate[] = parentVEvent.getProperties("RDATE");
      Property exdate[] = parentVEvent.getProperties("EXDATE");
      // The rule is split on whitespace, so 'W1 MO WE #10' gives W1, MO, WE and #10. The first
      // token picks frequency and interval, and list tokens follow. The first token that is not
      // part of the list stays in tok and is read afterwards as the #count or the end date.
      StringTokenizer st = new StringTokenizer(rrule[0].getValue());
      if (!st.hasMoreTokens())
        return;
      byte frequency;
      String tok = st.nextToken();
      String period;
      int daysOfMonth = 0;
      short daysOfWeek = 0;
      short months = 0;
      byte weeks = 0;
      // The masks filled here use the same layouts as the helper methods: bit 0 Monday to bit 6
      // Sunday, bit n−1 for day n of the month, bit n−1 for week n, and bit m−1 for month m.
      switch (tok.charAt(0)) {
      case 'D': // Daily - D#
        frequency = 1;
        // Daily rules take no list, so the next token, if there is one, is the count or the end
        // date.
        period = tok.substring(1);
        tok = null;
        if (st.hasMoreTokens()) {
          tok = st.nextToken();
        }
        break;

      case 'W': // Weekly W#
        {
          frequency = 2;
          period = tok.substring(1);
          tok = null;
          while (st.hasMoreTokens()) {
            tok = st.nextToken();
            short dow = getDayOfWeek(tok);
            // A token that is not a weekday name ends the list and stays in tok.
            if (dow == 0)
              break;
            if (dow != -1) {
              daysOfWeek |= dow;
            }
            tok = null;
          }
          Calendar cal;
          // A weekly rule with no weekdays repeats on the weekday of DTSTART in tz.
          if (daysOfWeek == 0) {
            cal = Calendar.getInstance(tz);
            cal.setTime(event.getStartDateTime().getDate(reUse));
            daysOfWeek = getDayOfWeek(cal);
          }
          break;
        }
      case 'M': // Monthly MP# or MD#
        {
          // A bare 'M' or 'Y' token is not a usable rule and is dropped without a recurrence.
          if (tok.length() < 2)
            return;
          frequency = 3;
          // period skips the two letters MP or MD and keeps the interval digits.
          period = tok.substring(2);
          Calendar cal;
          switch (tok.charAt(1)) {
          case 'P': // 1+MO
            {
              tok = null;
              while (st.hasMoreTokens()) {
                tok = st.nextToken();
                // In an MP rule, weekday names and week positions may be mixed. A weekday sets a
                // day bit. Otherwise the token is tried as a position such as '1+' or '2+', or
                // '1-' for the last week (bit 16). A token that is neither ends the list.
                short dow = getDayOfWeek(tok);
                if (dow != 0) {
                  if (dow != -1) {
                    daysOfWeek |= dow;
                  }
                  tok = null;
                  continue;
                }
                dow = (short) getWeek(tok);
                if (dow == 0)
                  break;
                if (dow != -1) {
                  weeks |= dow;
                }
                tok = null;
              }
              // When both masks are filled, the start date is not needed. Otherwise a missing mask
              // is taken from DTSTART; a start on the 17th gives the week bit 1 << 2, the third
              // week.
              if ((daysOfWeek != 0) && (weeks != 0))
                break;
              cal = Calendar.getInstance(tz);
              cal.setTime(event.getStartDateTime().getDate(reUse));
              if (daysOfWeek == 0) {
                daysOfWeek = getDayOfWeek(cal);
              }
              if (weeks == 0) {
                weeks = getWeek(cal);
              }
              break;
            }
          case 'D': // 15
            {
              tok = null;
              while (st.hasMoreTokens()) {
                tok = st.nextToken();
                // Accepts '15', '15+', and 'LD' or '1-' for the last day (Integer.MIN_VALUE, bit
                // 31). '2-' and other negative positions return −1 and are skipped without ending
                // the list.
                int dom = getDayOfMonth(tok);
                if (dom == 0)
                  break;
                if (dom != -1) {
                  daysOfMonth |= dom;
                }
                tok = null;
              }
              if (daysOfMonth == 0) {
                // no day of month given: use the day of DTSTART
                cal = Calendar.getInstance(tz);
                cal.setTime(event.getStartDateTime().getDate(reUse));
                daysOfMonth = getDayOfMonth(cal);
              }
              break;
            }
          default:
            return;
          }
          break;
        }

      case 'Y': // Yearly YM#
        {
          if (tok.length() < 2)
            return;
          frequency = 4;
          period = tok.substring(2);
          Calendar cal;
          switch (tok.charAt(1)) {
          case 'M': // January 15
            {
              cal = Calendar.getInstance(tz);
              cal.setTime(event.getStartDateTime().getDate(reUse));
              // Yearly rules always repeat on DTSTART's day of month, and the tokens name only
              // months. 'YM1 3 9' gives March and September, bits 1 << 2 and 1 << 8.
              daysOfMonth = 1 << (cal.get(Calendar.DAY_OF_MONTH) - 1);
              tok = null;
              while (st.hasMoreTokens()) {
                tok = st.nextToken();
                short mon = getMonth(tok);
                if (mon == 0)
                  break;
                if (mon != -1) {
                  months |= mon;
                }
                tok = null;
              }
              // With no months listed, the month of DTSTART is used.
              if (months == 0) {
                months = getMonth(cal);
              }
              break;
            }
          default:
            return;
          }
          break;
        }
      default:
        return;
      }

      // An empty interval means 1. A non-numeric one is logged and also counts as 1. Zero or less
      // drops the whole rule.
      int interval = 1;
      if (period.length() > 0) {
        try {
          interval = Integer.parseInt(period);
        } catch (NumberFormatException e) {
          if (XLog.isLoggable(XLog.SEVERE))
             XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "addRecurring", 873, 0, e);
        }
      }
      if (interval < 1) {
        return;
      }

      TSSRecurring recur = new TSSRecurring();
      recur.setFrequency(frequency);
      recur.setInterval((byte) interval);
      // The recurrence starts at the event start as already adjusted, including any all-day
      // changes made before addRecurring was called.
      recur.setStartDateTime(event.getStartDateTime());
      recur.setDaysOfWeek(daysOfWeek);
      recur.setDaysOfMonth(daysOfMonth);
      recur.setWeeksOfMonth(weeks);
      recur.setMonthsOfYear(months);

      // '#10' sets a count of 10 and '#0' a count of 0. A lone '#' does not match here and goes to
      // the end-date branch.
      if ((tok != null) && (tok.length() > 1) && (tok.charAt(0) == '#')) {
        try {
          recur.setCount(Integer.parseInt(tok.substring(1)));
        } catch (NumberFormatException e) {
          if (XLog.isLoggable(XLog.SEVERE))
             XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "addRecurring", 898, 0, e);
        }
      } else if (null != tok) {
        // an end date instead of #count; events end at 11:59:59pm
        int tPos = tok.indexOf('T');
        String endTime;
        if (tPos >= 0) {
          endTime = tok.substring(0, tPos);
        } else {
          endTime = tok;
        }
        // Only the date part of the end value counts. Events end at 23:59:59 of that date in tz,
        // which keeps an instance on the end date inside the range; tasks use 12:01:00.
        Date endDate = null;
        if (!isEvent) {
          endDate = Property.Dates.getDateValue(endTime + "T120100", tz);
        } else {
          endDate = Property.Dates.getDateValue(endTime + "T235959", tz);
        }
        if (endDate != null) {
          recur.setUntil(new TSSDate(endDate));
        }
      }

      // The rule is attached before any exceptions are added.
      event.addRecurring(recur);

      // process rdate
      ArrayList<Date> rdates = new ArrayList<>();
      // when X-NOKIA-RECURRENCE-ID is supported, RDATE is ignored
      if ((rdate != null) && (ctcap != null) && 
          !ctcap.containsKey(NOKIARECURRENCEID)) 
      {
        // RDATE values are used only when ctcap is present and does not list the recurrence-id
        // key, so a null ctcap skips them too. Each RDATE is the new date of a moved instance.
        for (Property element : rdate) {
          String[] dates = Property.Encodings.semicolonSplit(element
            .getValue());
          for (String element0 : dates) {
            Date d = Property.Dates.getDateValue(element0, tz);
            if (null != d) {
              rdates.add(d); // dates of exceptions that have
            // been rescheduled on a different date
            }
          }
        }
      }

      // process exdate
      ArrayList<Date> exdates = new ArrayList<>();
      // Each EXDATE first cancels an identical RDATE. A date that is both added and removed then
      // appears in neither list.
      if (exdate != null) {
        for (Property element : exdate) {
          String[] dates = Property.Encodings.semicolonSplit(element
              .getValue());
          for (String element0 : dates) {
            Date d = Property.Dates.getDateValue(element0.trim(), tz);
            if (null != d) {
              if (rdates.contains(d)) {
                rdates.remove(d);
              } else {
                // take the time of day from the event start
                Calendar cal = Calendar.getInstance(tz);
                Calendar cal2 = Calendar.getInstance(tz);
                cal.setTime(d);
                cal2.setTime(event.getStartDateTime().getDate(reUse));
                // The EXDATE keeps its date but takes the event start's time of day in tz. An
                // EXDATE at 00:00 for an event starting at 14:30 becomes 14:30 on that day, the
                // time of the instance it cancels or pairs with.
                cal.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal2.get(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND, 0);
                // for all day events keep the exdate on its own day
                if ((isEvent) && (event.isAllDay())) {
                  // 12 hours in milliseconds
                  if ((cal.getTimeInMillis() - d.getTime()) > (12 * 60 * 60 * 1000)) {
                    // For an all-day event whose start time of day is 23:00, an EXDATE at 00:00
                    // would move 23 hours forward. This step pulls it back one day, keeping the
                    // exclusion on the EXDATE's own date.
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                  }
                  else if ((cal.getTimeInMillis() - d.getTime()) < -(12 * 60 * 60 * 1000)) {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                  }
                }
                d = cal.getTime();
                // The normalized date is compared with the RDATEs again, since an RDATE may carry
                // the instance time rather than midnight.
                if (rdates.contains(d)) {
                  rdates.remove(d);
                } else {
                  exdates.add(d);
                }
              }
            }
          }
        }
      }

      // RDATEs and EXDATEs are paired by position in their order of appearance. Two RDATEs and
      // three EXDATEs give two moved instances and one cancellation. Three RDATEs and one EXDATE
      // give one moved instance and two extra single dates.
      int exceptionCount = Math.max(rdates.size(), exdates.size());
      for (int i = 0; i < exceptionCount; i++) {
        // pair an rdate with an exdate as a moved instance
        TSSEvent except = new TSSEvent();
        if ((i < rdates.size()) && (i < exdates.size())) {
          if (XLog.isLoggable(XLog.FINEST))
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "addRecurring", 998, 0,
              "exception add:" + rdates.get(i));
          // For a moved instance, the exception time is the new date (the RDATE) and the start is
          // the original date (the EXDATE). Recurrence-id exceptions below use the same roles.
          except.setExceptionDateTime(new TSSDateFormat(
              rdates.get(i), reUse));
          if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "addRecurring", 1000, 0,
              "exception delete:" + exdates.get(i));
          except.setStartDateTime(new TSSDateFormat(exdates .get(i),
           reUse));
          // the exception gets the time zone of the event
          except.setTZObject(event.getTZObject());
          event.addException(except); // add the exception
        } else if (i < rdates.size()) {
          if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "addRecurring", 1007, 0,
              "exception add:" + rdates.get(i));
          // An unmatched RDATE becomes an extra single occurrence of the event.
          event.addSingleEvent(new TSSDateFormat(rdates.get(i), reUse));
        } else {
          if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "addRecurring", 1012, 0,
              "exception delete:" + exdates.get(i));
          // An unmatched EXDATE cancels that single occurrence.
          event.cancelSingleEvent(new TSSDateFormat(exdates .get(i),
           reUse));
        }
      }

      // With a null ctcap both flags stay false, so the loop below looks for the X-RECURRENCE-ID
      // name.
      boolean nokiaRecurrenceID = false;
      boolean symbianRecurrenceID = false;
      if (null != ctcap) {
        nokiaRecurrenceID = ctcap.containsKey(NOKIARECURRENCEID);
        symbianRecurrenceID = ctcap.containsKey(SYMBIANRECURRENCEID);
      }
      
      // for events, further VEVENTs carrying a recurrence id are exceptions
      if (isEvent && (vcals != null)) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "addRecurring", 1028, 0,
            "Parsing for X-NOKIA-RECURRENCE-ID/X-RECURRENCE-ID VEvents.  nokiaRecurrenceID = " +
            nokiaRecurrenceID + ".  symbianRecurrenceID = " + symbianRecurrenceID);
        }
        VEvent vexs[] = vcals.getVEvents();
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                "ConvertTSSVCal", "addRecurring", 1031, 0, "Found " +
                vexs.length + " total VEvents in this VCal object");
        // Every VEVENT other than the master is checked, and any that lacks the selected
        // recurrence-id property is skipped.
        for (VEvent vex : vexs) {
          // skip the parent VEVENT and only process the extra VEVENTs
          if (vex != parentVEvent) {
            Property prop = null;
            // Only one property name is tried: NOKIARECURRENCEID when ctcap lists it, otherwise
            // SYMBIANRECURRENCEID.
            if (nokiaRecurrenceID) {
              prop = vex.getSingleProperty(NOKIARECURRENCEID);
              if (prop == null) {
                if (XLog.isLoggable(XLog.FINEST))
                  XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                    "ConvertTSSVCal", "addRecurring", 1044, 0,
                    "No " + NOKIARECURRENCEID + " property found... skipping this VEvent");
                continue;
              }
            }
            else {
              prop = vex.getSingleProperty(SYMBIANRECURRENCEID);
              if (prop == null) {
                if (XLog.isLoggable(XLog.FINEST))
                  XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                    "ConvertTSSVCal", "addRecurring", 1054, 0,
                    "No " + SYMBIANRECURRENCEID + " property found... skipping this VEvent");
                continue;
              }
            }
            // this VEVENT is an exception, so make one
            TSSEvent ex = new TSSEvent();

            // The exception copies these fields from the master event, which is why fromVCalEntity
            // runs before addRecurring. Description, summary, location, alarms and attendees come
            // from the exception VEVENT itself, in fromVException.
            ex.setSecurityLevel(event.getSecurityLevel());

            ex.setIsAllDay(event.getIsAllDay());
            ex.setPrefTimeZone(event.getPrefTimeZone());
            ex.setPriority(event.getPriority());
            ex.setCategory(event.getCategory());
            ex.setAnniversary(event.isAnniversary());
            
            String value = prop.getValue();
            if (XLog.isLoggable(XLog.FINEST))
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                "ConvertTSSVCal", "addRecurring", 1070, 0,
                "found exception RECURRENCE-ID:" + value);
            // kept for the all day hack
            String recurrenceID = null;
            // The recurrence id names the instance being replaced, so it becomes the exception's
            // start.
            if (value != null) {
              recurrenceID = value;
              // the recurrence id is the start of the replaced instance
              ex.setStartDateTime(new TSSDateFormat(Property.Dates
                .getDateValue(value, tz), reUse));
              ex.setHasStartDate(true);
            }

            // SET THE START TIME
            prop = vex.getSingleProperty("DTSTART");
            if (prop != null) {
              value = prop.getValue();
              if (XLog.isLoggable(XLog.FINEST))
                 XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                  "ConvertTSSVCal", "addRecurring", 1083, 0,
                  "DTSTART:" + value);

              if (value != null) {
                // The all-day flag copied from the master decides whether the time part of DTSTART
                // is dropped.
                int t = value.indexOf('T');
                if (ex.isAllDay() && (t > 0))
                  value = value.substring(0, t);
                ex.setExceptionDateTime(new TSSDateFormat(Property.Dates
                  .getDateValue(value, tz), reUse));
              }

              // SET THE END TIME
              prop = vex.getSingleProperty("DTEND");
              if (prop != null) {
                value = prop.getValue();
                if (XLog.isLoggable(XLog.FINEST))
                   XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                    "ConvertTSSVCal", "addRecurring", 1104, 0,
                    "DTEND:" + value);
              
                if (value != null) {
                  // The duration is the millisecond gap between DTEND and the new start, divided
                  // by 1000.
                  Date start = ex.getExceptionDateTime().getDate(reUse);
                  Date end = Property.Dates.getDateValue(value, tz);
                  ex.setDuration((int) (end.getTime() - start.getTime()) / 
                                 1000);
                }

                // Process EPOC hacks to adjust all day events
                if (deviceType.vCalXEpocAgendaEntryHack()) {
                  // The recurrence id is passed so that, when a TZ property exists, the adjustment
                  // moves both start and exception time to 4am. parentVEvent supplies the entry
                  // type when the exception has none.
                  performNokiaAllDayHack(vex, ex, tz, reUse, parentVEvent,
                                         hasTZ, recurrenceID);
                } 
                
                // GENERATE EXCEPTION EVENT
                fromVException(vex, ex, event, true, tz);
                // Only exceptions with both DTSTART and DTEND are added; the others are logged and
                // dropped.
                event.addException(ex);
              } else {
                if (XLog.isLoggable(XLog.FINEST))
                   XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                    "ConvertTSSVCal", "addRecurring", 1114, 0,
                    "VEVENT with RECURRENCE-ID, but no DTEND: dropping instance");
              }
            } else {
              if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                  "ConvertTSSVCal", "addRecurring", 1096, 0,
                  "VEVENT with RECURRENCE-ID, but no DTSTART: dropping instance");
            }
          }
        }
      }
      return;
    }
  }

  /**
   * Maps a Calendar weekday into the same bits as getDayOfWeek(String), Monday 0x01 through Sunday
   * 0x40. It returns 0 only for a value outside the seven Calendar weekday constants.
   */
  private static short getDayOfWeek(Calendar cal) {
    switch (cal.get(Calendar.DAY_OF_WEEK)) {
    case Calendar.MONDAY:
      return 0x0001;
    case Calendar.TUESDAY:
      return 0x0002;
    case Calendar.WEDNESDAY:
      return 0x0004;
    case Calendar.THURSDAY:
      return 0x0008;
    case Calendar.FRIDAY:
      return 0x0010;
    case Calendar.SATURDAY:
      return 0x0020;
    case Calendar.SUNDAY:
      return 0x0040;
    }
    return 0;
  }

  /**
   * Bit n−1 for day n: the 15th gives 1 << 14.
   */
  private static int getDayOfMonth(Calendar cal) {
    return 1 << (cal.get(Calendar.DAY_OF_MONTH) - 1);
  }

  /**
   * Week position from the day of month. Days 1 to 7 give bit 0, 8 to 14 bit 1, and 29 to 31 bit
   * 4, the fifth week.
   */
  private static byte getWeek(Calendar cal) {
    return (byte) (1 << ((cal.get(Calendar.DAY_OF_MONTH) - 1) / 7));
  }

  /**
   * Calendar months are 0-based, so January gives bit 0 and December bit 11, the same bits
   * getMonth(String) gives for '1' to '12'.
   */
  private static short getMonth(Calendar cal) {
    return (short) (1 << cal.get(Calendar.MONTH));
  }

  /**
   * Returns 0 for any token that is not an upper-case two-letter weekday name, and callers use
   * that 0 to end a weekday list. It never returns −1.
   */
  private static short getDayOfWeek(String day) {
    if ("MO".equals(day))
      return 0x01;
    if ("TU".equals(day))
      return 0x02;
    if ("WE".equals(day))
      return 0x04;
    if ("TH".equals(day))
      return 0x08;
    if ("FR".equals(day))
      return 0x10;
    if ("SA".equals(day))
      return 0x20;
    if ("SU".equals(day))
      return 0x40;
    return 0;
  }

  /**
   * Turns a list entry into a bit. n in 1..max, with no sign or with '+', gives 1 << (n − 1), so
   * '2+' gives 2. '1-' or 'LD' gives last. Any other '-' position gives −1, which callers skip.
   * Anything else gives 0, which callers treat as the end of the list; '32' with max 31 gives 0.
   */
  private static int getDayOrWeekOfMonth(String tok, int max, int last) {
    StringTokenizer st = new StringTokenizer(tok, "+-", true);
    if (!st.hasMoreTokens())
      return 0;
    int n;
    try {
      n = Integer.parseInt(st.nextToken());
    } catch (NumberFormatException e) {
      if ("LD".equals(tok))
        return last;
      return 0;
    }
    if ((n < 1) || (n > max)) {
      return 0;
    }
    if (!st.hasMoreTokens()) {
      return 1 << (n - 1);
    }
    String sign = st.nextToken();
    // Anything after the sign, as in '1+2', makes the whole token invalid.
    if (st.hasMoreTokens())
      return 0;
    if ("+".equals(sign))
      return 1 << (n - 1);
    if (!"-".equals(sign))
      return 0;
    if (n == 1)
      return last;
    return -1; // unsupported
  }

  private static int getDayOfMonth(String day) {
    // Integer.MIN_VALUE is bit 31, the last-day flag that getDaysOfMonth writes back as LD.
    return getDayOrWeekOfMonth(day, 31, Integer.MIN_VALUE);
  }

  private static byte getWeek(String week) {
    // 16 is bit 4, so 'last week' is stored as week five. The byte cast keeps −1 as −1.
    return (byte) getDayOrWeekOfMonth(week, 5, 16);
  }

  /**
   * Month numbers 1 to 12 map to bits 0 to 11. Anything else, including non-numbers, returns 0 and
   * ends the month list.
   */
  private static short getMonth(String month) {
    int m;
    try {
      m = Integer.parseInt(month);
      if ((m < 1) || (m > 12)) {
        return 0;
      }
    } catch (NumberFormatException e) {
      return 0;
    }
    return (short) (1 << (m - 1));
  }

  /**
   * Add the timezone from the TZ and DAYLIGHT properties of the vCal
   * 
   * @param vcal Parsable high fidelity vCal data
   * @param event TSSEvent to receive the timezone data
   * @return false if the vCal has no usable TZ property
   */

  private static boolean addTimezone(VCal vcal, TSSEvent event) {
    // Without TZ the caller falls back to the preferred zone. A TZ value that cannot be parsed
    // also returns false.
    String tzValue = vcal.getSimpleProperty("TZ");
    if (tzValue == null)
      return false;

    int offset = 0;
    try {
      // The factor 60 turns the minutes returned by getTimeZoneOffset into the seconds that
      // TimeZoneObject receives here.
      offset = VCal.getTimeZoneOffset(tzValue) * 60; // in seconds
    } catch (NumberFormatException e) {
      return false;
    }
    String dstValue = vcal.getSimpleProperty("DAYLIGHT");
    // No DAYLIGHT, a DAYLIGHT with fewer than four fields, one whose first field is not TRUE (in
    // any case), or a daylight offset that does not parse all give a fixed-offset zone. Each still
    // returns true.
    if (dstValue == null) {
      event.setTZObject(new TimeZoneObject(0, tzValue, offset));
      return true;
    }
    String dst[] = Property.Encodings.semicolonSplit(dstValue);
    if ((dst.length < 4) || !dst[0].equalsIgnoreCase("TRUE")) {
      event.setTZObject(new TimeZoneObject(0, tzValue, offset));
      return true;
    }
    int dstOffset = 0;
    try {
      dstOffset = VCal.getTimeZoneOffset(dst[1]) * 60; // in seconds
    } catch (NumberFormatException e) {
      event.setTZObject(new TimeZoneObject(0, tzValue, offset));
      return true;
    }
    // The DST start moment is read through a fixed zone at the standard offset, so the calendar
    // fields below are local standard time.
    TimeZone bogusTZ = new SimpleTimeZone(offset * 1000, "");
    Calendar cal = Calendar.getInstance(bogusTZ);
    cal.setTime(Property.Dates.getDateValue(dst[2], bogusTZ));

    int dstMonth = cal.get(Calendar.MONTH);
    int dstDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    int dstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    // Times are kept as seconds after midnight, so 02:00 gives 7200.
    int dstTime = ((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal
        .get(Calendar.MINUTE)) * 60;
    // The week position comes from the day, so the 8th to the 14th give week 2. If the date a week
    // later is in the next month, the date lies in the month's last week and 5 is recorded; the
    // 25th gives week 4, which becomes 5.
    int dstWeek = 1 + ((dstDayOfMonth - 1) / 7);
    cal.add(Calendar.DATE, 7);
    if (dstMonth != cal.get(Calendar.MONTH)) {
      dstWeek = 5;
    }

    // The DST end is read at the daylight offset, so its fields are local daylight time.
    bogusTZ = new SimpleTimeZone(dstOffset * 1000, "");
    cal.setTimeZone(bogusTZ);

    cal.setTime(Property.Dates.getDateValue(dst[3], bogusTZ));

    int stdMonth = cal.get(Calendar.MONTH);
    int stdDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    int stdDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    int stdTime = ((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal
        .get(Calendar.MINUTE)) * 60;
    int stdWeek = 1 + ((stdDayOfMonth - 1) / 7);
    cal.add(Calendar.DATE, 7);
    if (stdMonth != cal.get(Calendar.MONTH)) {
      stdWeek = 5;
    }

    // Matching weekdays mean an 'nth weekday of the month' rule, so the day-of-month fields are
    // cleared. Differing weekdays mean fixed dates, so the weekday and week fields are cleared.
    if (dstDayOfWeek == stdDayOfWeek) {
      dstDayOfMonth = stdDayOfMonth = 0;
    } else {
      dstDayOfWeek = stdDayOfWeek = dstWeek = stdWeek = 0;
    }

    // Months are made 1-based. The last argument is the daylight saving amount: a standard offset
    // of 3600 and a daylight offset of 7200 seconds give 3600.
    TimeZoneObject tzo = new TimeZoneObject(0, tzValue, offset, dstDayOfWeek,
         dstDayOfMonth, dstWeek, dstMonth + 1, dstTime, stdDayOfWeek,
         stdDayOfMonth, stdWeek, stdMonth + 1, stdTime, dstOffset - offset);
    event.setTZObject(tzo);
    return true;
  }

  /**
   * Add an attendee
   * 
   * @param attendee Attendee property
   * @param event TSSEvent to receive the attendee
   */

  private static void addAttendee(Property attendee, TSSEvent event) {
    TSSMember member = new TSSMember();
    member.setInfoType("ATTENDEE");
    member.setFolder("ATTENDEE");
    // The property value serves as both the member's name and its attendee value.
    member.setName(attendee.getValue());
    member.setAttendee(attendee.getValue());
    String role = attendee.getSimpleParameter("ROLE");
    // Any ROLE other than ORGANIZER, including unknown text, becomes 0x10. Without ROLE no role is
    // set. toVCalEntity leaves out members with role 0x40 when writing back.
    if (role != null) {
      if ("ORGANIZER".equals(role)) {
        member.setRole((byte) 0x40); // Organizer
      } else {
        member.setRole((byte) 0x10); // Required participant
      }
    }
    String status = attendee.getSimpleParameter("STATUS");
    // Unknown STATUS text leaves the status unset. Both spellings of NEEDS ACTION map to 0x10.
    if (status != null) {
      if ("TENTATIVE".equals(status)) {
        member.setStatus((byte) 0x00);
      } else if ("CONFIRMED".equals(status)) {
        member.setStatus((byte) 0x01);
      } else if ("DECLINED".equals(status)) {
        member.setStatus((byte) 0x04);
      } else if ("NEEDS ACTION".equals(status) || "NEEDSACTION".equals(status)) {
        member.setStatus((byte) 0x10);
      } else if ("COMPLETED".equals(status)) {
        member.setStatus((byte) 0x11);
      } else if ("DELEGATED".equals(status)) {
        member.setStatus((byte) 0x13);
      }
    }
    String rsvp = attendee.getSimpleParameter("RSVP");
    // Only the exact text NO turns RSVP off. Any other value, or a missing parameter, gives 1.
    if (rsvp != null) {
      if ("NO".equals(rsvp))
        member.setRSVP((byte) 0x00);
      else
        member.setRSVP((byte) 0x01);
    } else {
      member.setRSVP((byte) 0x01); // default
    }

    event.addAttendee(member);
  }

  /**
   * Process a task date:
   * 
   * A value with time but without Z is moved to 10:59 UTC of its date.
   * A UTC value ending in 5900Z is moved back by 11 hours 58 minutes,
   * any other UTC value with time is moved ahead by 12 hours 1 minute.
   * Values without time are read in the item's time zone.
   * 
   * @param value Date value to process
   * @param itemTimeZone the timezone of the item
   * @return Date with proper offsets
   */

  protected static Date processTaskDate(String value, TimeZone itemTimeZone) {
    // Worked examples: a time of 235900Z ends in 5900Z and moves back 43,080,000 ms to 12:01 UTC
    // of the same date. 000000Z moves ahead 43,260,000 ms to 12:01 UTC. A local 090000 without Z
    // becomes 10:59 UTC of its date.
    int t = value.indexOf('T');
    int z = value.indexOf('Z');
    if ((t > 0) && (z == -1)) {
      value = value.substring(0, t) + "T105900Z";
      return Property.Dates.getDateValue(value);
    } else if ((t > 0) && (value.endsWith("5900Z"))) {
      Date dt = Property.Dates.getDateValue(value);
      return new Date(dt.getTime() - 43080000L);
    } else if ((t > 0) && (z > 0)) {
      Date dt = Property.Dates.getDateValue(value);
      return new Date(dt.getTime() + 43260000L);
    }
    // Date-only values are parsed in the item's own zone.
    return Property.Dates.getDateValue(value, itemTimeZone);
  }

  /**
   * Add a parsed VTODO into the 'HIGH FIDELITY DATA OBJECT' (HFDO) in the
   * <code>ActionObject</code> data structure.
   * 
   * @param vtodo Parsed VTODO
   * @param deviceRecordID The device record Id
   * @param recordModTime The last modified time on the task
   * @param folder The folder id
   * @param prefTimezone The user's preferred timezone
   * @param ctcap Client type capabilities
   * @param deviceType The type of the client device
   * @return The task in intermediate data format
   */

  public static UpdateTask fromVTodo(VTodo vtodo,
                                     DeviceRecordID deviceRecordID,
                                     TSSDate recordModTime,
                                     String folder,
                                     TimeZone prefTimezone,
                                     Map ctcap,
                                     DeviceType deviceType) {

    // Tasks use TSSEvent as their data holder, the same type as events.
    TSSEvent task = new TSSEvent();

    // should be done first
    VCal vcal = vtodo.getVCal();
    // The zone is set first because processTaskDate reads task.getTimeZone() below for date-only
    // values.
    if (!addTimezone(vcal, task))
      task.setTZObject(TimeZoneUtil.timeZone2TimeZoneObject(prefTimezone));

    Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    // Unlike fromVEvent, LAST-MODIFIED is parsed in the preferred zone, not in the task's own
    // zone.
    if (null == recordModTime) {
      String value = vtodo.getSimpleProperty("LAST-MODIFIED");
      if (null != value) {
        recordModTime = new TSSDate(Property.Dates.getDateValue(value,
          prefTimezone));
      } else {
        recordModTime = new TSSDate();
      }
    }

    // task timing
    String value = vtodo.getSimpleProperty("DTSTART");
    if (value != null) {
      // DTSTART, DUE and COMPLETED all go through processTaskDate, so timed values end up at 10:59
      // or 12:01 UTC.
      task.setStartDateTime(new TSSDateFormat(
        processTaskDate(value, task.getTimeZone()), reUse));
      // set an internal value in case alarm needs it
      task.setHasStartDate(true);
    }
    value = vtodo.getSimpleProperty("DUE");

    if (value != null) {
      task.setDueDateTime(new TSSDateFormat(processTaskDate(value, task.getTimeZone()), 
        reUse));
    }
    value = vtodo.getSimpleProperty("COMPLETED");
    // The status is 1 by default. A COMPLETED date that parses switches it to 2, which toVTodo
    // checks before writing COMPLETED.
    task.setStatus((byte) 1);
    if (value != null) {
      Date date = processTaskDate(value, task.getTimeZone());
      if (null != date) {
        task.setCompletedDateTime(new TSSDateFormat(date, reUse));
        task.setStatus((byte) 2);
      }
    }
    
    // Every task is marked all day whatever its values. toRRULE later reads this flag and writes
    // exception dates for tasks without a time of day.
    task.setIsAllDay(true);

    // parent, isEvent, tz
    fromVCalEntity(vtodo, task, false, prefTimezone, ctcap);

    // parent, task, parent, isEvent, tz
    addRecurring(vtodo, task, false, prefTimezone, ctcap, deviceType, reUse,
                 null, false);

    // Before this point fromVCalEntity and addRecurring ran with the preferred zone, not the
    // task's TZ. addRecurring got no VCal, so recurrence-id VEVENTs are never read for tasks.
    UpdateTask ao = new UpdateTask(deviceRecordID, recordModTime, folder,
      task);

    // parent, ActionRecord, ctcap
    fromVCalEXT(vtodo, ao, ctcap);

    return ao;
  }

  /**
   * Copy the properties common to a VEVENT and a VTODO into the event
   * 
   * @param ventity Parsed VEVENT or VTODO
   * @param event TSSEvent to receive the data
   * @param isEvent If a VEvent, not VTodo
   * @param tz The timezone to use for timezone unaware values
   * @param ctcap Client type capabilities
   */
  private static void fromVCalEntity(VCalEntity ventity, TSSEvent event,
                                     boolean isEvent, TimeZone tz, Map ctcap) {
    // A non-numeric PRIORITY is logged and leaves the priority unset.
    String value = ventity.getSimpleProperty("PRIORITY");
    if (value != null) {
      try {
        fromVCalPriority(event, Integer.parseInt(value));
      } catch (NumberFormatException e) {
        if (XLog.isLoggable(XLog.SEVERE))
          XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "fromVCalEntity", 1596, 0, e);
      }
    }

    // Unknown CLASS values leave the security level unchanged.
    fromVCalClass(event, ventity.getSimpleProperty("CLASS"));

    // CATEGORIES is passed on even when it is null.
    value = ventity.getSimpleProperty("CATEGORIES");
    event.setCategory(value);

    // toVCalEntity writes the summary as DESCRIPTION for this same ctcap combination, so here
    // DESCRIPTION is read back as the summary and the description is not set.
    if ((ctcap != null) && ctcap.containsKey("DESCRIPTION") &&
        !ctcap.containsKey("SUMMARY"))
    {
      // the client only knows DESCRIPTION, which holds the summary
      value = ventity.getSimpleProperty("DESCRIPTION");
      if (value != null) {
        event.setSummary(value);
      } else {
        event.setSummary("");
      }
    } else {
      // A missing DESCRIPTION or LOCATION becomes an empty string rather than null.
      value = ventity.getSimpleProperty("DESCRIPTION");
      if (value != null) {
        event.setDescription(value);
      } else {
        event.setDescription("");
      }
      value = ventity.getSimpleProperty("SUMMARY");
      if (value != null) {
        event.setSummary(value);
      } else {
        // fall back to the description
        value = ventity.getSimpleProperty("DESCRIPTION");
        if (value != null) {
          event.setSummary(value);
        } else {
          event.setSummary("");
        }
      }
    }

    value = ventity.getSimpleProperty("LOCATION");
    if (value != null) {
      event.setLocation(value);
    } else {
      event.setLocation("");
    }

    // The types passed here (10, 20, 70, 60) are the values toVCalEntity switches on when writing
    // alarms back.
    addAlarm(ventity.getProperties("MALARM"), (byte) 10, event, isEvent, tz, false);
    addAlarm(ventity.getProperties("AALARM"), (byte) 20, event, isEvent, tz, false);
    addAlarm(ventity.getProperties("DALARM"), (byte) 70, event, isEvent, tz, false);
    addAlarm(ventity.getProperties("PALARM"), (byte) 60, event, isEvent, tz, false);

    Property[] props = ventity.getProperties("ATTENDEE");
    if (props != null) {
      for (Property element : props) {
        addAttendee(element, event);
      }
    }

    // resources are semicolon delimited
    value = ventity.getSimpleProperty("RESOURCES");
    if (value != null) {
      String[] resources = Property.Encodings.semicolonSplit(value);
      if (resources.length > 0) {
        List<String> v = new ArrayList<>(resources.length);
        for (String element : resources) {
          v.add(element);
        }
        event.setResourceList(v);
      }
    }

    // STATUS sets transparency for events only, and must come after the all-day flag is final,
    // since a missing STATUS is resolved from that flag.
    if (isEvent) {
      value = ventity.getSimpleProperty("STATUS");
      fromVCalStatus(event, value);
    }
  }

  /**
   * Given a high-fidelity event record <code>ActionRecord</code>, 'unparse' to
   * an VCal template format <code>VCal</code> formatted as a VEvent.
   * 
   * @param ao The action object
   * @return The event in VCal form
   */

  public static VCal toVEvent(ActionObject ao) {
    // With no zone and no ctcap, every ctcap check passes and useLocalTime is false.
    return toVEvent(new UpdateEvent(ao), null, null, new DeviceType(0));
  }

  /**
   * Given a high-fidelity event record <code>ActionRecord</code>, 'unparse' to
   * an VCal template format <code>VCal</code> formatted as a VEvent.
   * 
   * @param ao The action object
   * @param prefTimezone The user's preferred timezone
   * @param ctcap The client type capabilities
   * @param deviceType The client type
   * @return The event in VCal form
   */

  public static VCal toVEvent(ActionObject ao, TimeZone prefTimezone,
                              Map ctcap, DeviceType deviceType) {
    // Wraps the action object in an UpdateEvent before converting.
    return toVEvent(new UpdateEvent(ao), prefTimezone, ctcap, deviceType);
  }

  /**
   * Given a high-fidelity event record <code>ActionRecord</code>, 'unparse' to
   * an VCal template format <code>VCal</code> formatted as a VEvent, followed
   * by one VEvent per rescheduled exception.
   * 
   * @param ao The update event object
   * @param prefTimezone The user's preferred timezone
   * @param ctcap The client type capabilities
   * @param deviceType The client type
   * @return The event in VCal form
   */

  public static VCal toVEvent(UpdateEvent ao, TimeZone prefTimezone,
                              Map ctcap, DeviceType deviceType) {

    // The master VEVENT is added first, so it is the one fromVEvent takes as getVEvents()[0] when
    // this output is read back. Exception VEVENTs are appended after it.
    VCal vcal = new VCal();
    VEvent vevent = new VEvent(vcal);
    vcal.addEntity(vevent);

    TSSEvent event = ao.getEventData(null);

    Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    Property prop;
    // event timing
    if (event.isAllDay()) {
      Property prop1 = new VProperty(vevent, "DTSTART");
      // Symbian all day events start at 120000, others at 000000
      if (deviceType.isSymbianDevice()) {
        prop1.setValue(Property.Dates.formatDate(event.getStartDateTime()
          .getDate(reUse), event.getTimeZone())
          + "T120000");
      } else {
        prop1.setValue(Property.Dates.formatDate(event.getStartDateTime()
          .getDate(reUse), event.getTimeZone())
          + "T000000");
      }
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
         "ConvertTSSVCal", "toVEvent", 1897, 0, "All day event: start time: " +
            event.getStartDateTime() + ", DTSTART:" + prop1.getValue());
      vevent.addProperty(prop1);
      prop1 = new VProperty(vevent, "DTEND");
      // DTEND is the date of start + duration − 90 minutes, followed by T240000. With a start at
      // 00:00 and a duration of 86400, that is 22:30 the same day, so DTEND is that date at
      // 240000, which fromVEvent reads back as all day on one date.
      prop1.setValue(Property.Dates.formatDate(new Date(event
        .getStartDateTime().getDate(reUse).getTime()
        + ((event.getDuration() - NINETY_MINUTES) * 1000L)), event
          .getTimeZone())
        + "T240000");
      // When the agenda-entry flag is set, isSymbianDevice() devices get a different DTEND, and
      // every such device gets X-EPOCAGENDAENTRYTYPE.
      if (deviceType.vCalXEpocAgendaEntryHack()) {
        if (deviceType.isSymbianDevice()) {
          // if the duration is at most one day send back the DTSTART value,
          // otherwise start + duration
          long duration = event.getDuration();
          // A two-day span of 172800 seconds gives the date of start + 172800 s at 120000. One day
          // or less repeats the DTSTART value.
          if (duration > ONE_DAY) {
            prop1.setValue(Property.Dates.formatDate(new Date(event
              .getStartDateTime().getDate(reUse).getTime()
              + (duration * 1000L)), event.getTimeZone())
              + "T120000");
          } else {
            prop1
              .setValue(vevent
                .getSimpleProperty("DTSTART"));
          }
        }
        Property epocAgendaEntryType = new VProperty(vevent,
         "X-EPOCAGENDAENTRYTYPE");
        vevent.addProperty(epocAgendaEntryType);
        // recurring anniversaries are told apart from all day events
        if ((event.getRecurringCount() > 0) && event.isAnniversary()) {
          epocAgendaEntryType.setValue("ANNIVERSARY");
        } else {
          epocAgendaEntryType.setValue("EVENT");
        }
      }
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toVEvent", 1941, 0, "All day event: end time: " +
            event.getEndDateTime(reUse) + ", DTEND:" + prop1.getValue());
      vevent.addProperty(prop1);
    } else {
      // With useLocalTime, times are written in the preferred zone. Otherwise the zoneless
      // formatDateTime overload is used, and further down a TZ property may be added.
      if (useLocalTime(deviceType, prefTimezone)) {
        prop = new VProperty(vevent, "DTSTART");
          prop.setValue(Property.Dates.formatDateTime(event
            .getStartDateTime().getDate(reUse), prefTimezone));
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVEvent", 1970, 0, "Start time: " +
              event.getStartDateTime() + ", DTSTART:" + prop.getValue());
        vevent.addProperty(prop);
        prop = new VProperty(vevent, "DTEND");
          prop.setValue(Property.Dates.formatDateTime(event
            .getEndDateTime(reUse).getDate(reUse), prefTimezone));
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVEvent", 1975, 0, "End time: " +
              event.getEndDateTime(reUse) + ", DTEND:" + prop.getValue());
        vevent.addProperty(prop);
      } else {
        Property prop1 = new VProperty(vevent, "DTSTART");
        prop1.setValue(Property.Dates.formatDateTime(event
          .getStartDateTime().getDate(reUse)));
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVEvent", 1948, 0, "Start time: " +
              event.getStartDateTime() + ", DTSTART:" + prop1.getValue());
        vevent.addProperty(prop1);

        Property prop2 = new VProperty(vevent, "DTEND");
        prop2.setValue(Property.Dates.formatDateTime(event
          .getEndDateTime(reUse).getDate(reUse)));
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVEvent", 1953, 0, "End time: " +
              event.getEndDateTime(reUse) + ", DTEND:" + prop2.getValue());
        vevent.addProperty(prop2);
        // Timed events are marked APPOINTMENT, which the all-day adjustment in fromVEvent leaves
        // as a timed entry.
        if (deviceType.vCalXEpocAgendaEntryHack()) {
          Property epocAgendaEntryType = new VProperty(vevent,
            "X-EPOCAGENDAENTRYTYPE");
          vevent.addProperty(epocAgendaEntryType);
          epocAgendaEntryType.setValue("APPOINTMENT");
        }
      }
    }

    // parent, high fidelity event, isEvent
    toVCalEntity(ao, event, vevent, true, prefTimezone, ctcap, deviceType);

    // rrule
    int lastYear = toRRULE(event, vevent, true, prefTimezone, ctcap, deviceType,
              reUse);

    // now process any exceptions
    for (int i = 0; i < event.getExceptionCount(); i++) {
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toVEvent", 1984, 0,
          "Generating exception VEVENT #" + i);
      // ao.findFieldValue("UID") is passed because toVCalExceptionEntity writes it on each child
      // VEVENT.
      toVException(event, event.getException(i), vevent, ctcap, deviceType,
        prefTimezone, ao.findFieldValue("UID"));
    }

    // process timezone
    TimeZoneObject tzo = event.getTZObject();
    // TZ and DAYLIGHT are written only when times are not local and the event has a non-empty zone
    // object.
    if ((tzo != null) && !tzo.isEmpty() && 
        !useLocalTime(deviceType, prefTimezone))
    {
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toVEvent", 1992, 0, "timezone:" + tzo.getName());
      // The raw offset is in seconds, while formatTimeZoneOffset takes milliseconds.
      int offset = tzo.getRawOffset();
      prop = new VProperty(vcal, "TZ");
      prop.setValue(VCal.formatTimeZoneOffset(offset * 1000));
      vcal.addProperty(prop);

      if (tzo.useDaylightTime()) {
        // HACK - if we have an end month that is earlier in the year than the
        // start month, we are going to need to figure out what the first and
        // last dates are...
        int firstYear = event.getStartDateTime().getYear();
        // When DST starts later in the year than it ends, an event in or before the end month
        // falls in a DST period that began the previous year, so that year is included.
        if ((tzo.getStartMonth() > tzo.getEndMonth())
            && (event.getStartDateTime().getMonth() <= tzo.getEndMonth()))
        {
          // need to make DST apply for the last year
          if (lastYear == -1) {
            lastYear = firstYear;
          }
          firstYear--;
        }
        // lastYear is −1 for non-recurring or endless events, giving a single DAYLIGHT for the
        // start year. Otherwise there is one DAYLIGHT per year from firstYear to lastYear, for
        // example three properties for a rule from year Y to Y + 2.
        if (lastYear == -1 || firstYear > lastYear) {
          prop = new VProperty(vcal, "DAYLIGHT");
          prop.setValue(generateDayLightString(firstYear, prefTimezone, tzo, offset));
          vcal.addProperty(prop);
        }
        else {
          for (int i = firstYear; i <= lastYear; i++) {
            prop = new VProperty(vcal, "DAYLIGHT");
            prop.setValue(generateDayLightString(i, prefTimezone, tzo, offset));
            vcal.addProperty(prop);
          }
        }
      }
    }

    return vcal;
  } // end of method toVEvent

  /**
   * Builds one DAYLIGHT value for the given year with six fields: TRUE; daylight offset; DST
   * start; DST end; standard offset; daylight offset again. Start and end are placed from the zone
   * object's month, weekday, week and time fields, evaluated in prefTimezone.
   */
  public static String generateDayLightString(int year, 
                                              TimeZone prefTimezone,
                                              TimeZoneObject tzo, 
                                              int offset) {
    StringBuilder sb = new StringBuilder();

    sb.append("TRUE;");
    sb.append(VCal.formatTimeZoneOffset((offset + tzo.getClockSetting()) * 1000));
    Calendar cal = Calendar.getInstance(prefTimezone);
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, tzo.getStartMonth() - 1);
    // A weekday of 0 or less means a fixed date given by startDayOfMonth.
    if (tzo.getStartDayOfWeek() <= 0) {
      cal.set(Calendar.DAY_OF_MONTH, tzo.getStartDayOfMonth());
    } else {
      cal.set(Calendar.DAY_OF_MONTH, 1);
      byte startDay = tzo.getStartDayOfWeek();
      if (startDay >= 1 && startDay <= 7) {
        // Steps day by day to the first matching weekday in the month.
        while (cal.get(Calendar.DAY_OF_WEEK) != tzo.getStartDayOfWeek()
            && cal.get(Calendar.MONTH) == tzo.getStartMonth() - 1)
        {
          cal.add(Calendar.DATE, 1);
        }
      }
      else {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "generateDayLightString", 2083, 0,
            "The value " + startDay + " for DST startDayOfWeek is not valid.");
      }
      // Adds one week per position after the first, so week 3 is the first occurrence plus 14
      // days.
      for (int i = 1; i < tzo.getStartWeek(); ++i) {
        cal.add(Calendar.DATE, 7);
      }
      // A week of −1 jumps to the last calendar week of the month.
      if (tzo.getStartWeek() == -1) { // LAST WEEK
        cal.set(Calendar.WEEK_OF_MONTH, cal.getActualMaximum(Calendar.WEEK_OF_MONTH));
      }
      int startMonth = tzo.getStartMonth() - 1;
      // step back into the start month if the date ran past it
      if (startMonth >= Calendar.JANUARY && startMonth <= Calendar.DECEMBER) {
        // Example: the first Sunday on the 6th plus four weeks is the 34th, which is in the next
        // month. Stepping back seven days gives the 27th, the last Sunday. This is how the week 5
        // produced by addTimezone comes to mean 'last'.
        while (cal.get(Calendar.MONTH) != tzo.getStartMonth() - 1)
          cal.add(Calendar.DATE, -7);
      }
      else {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "generateDayLightString", 2106, 0,
            "The value " + startMonth + " for DST startMonth is not valid.");        
      }
    }
    // startTime is seconds after midnight, so 7200 gives 02:00:00.
    cal.set(Calendar.HOUR_OF_DAY, tzo.getStartTime() / 3600);
    cal.set(Calendar.MINUTE, (tzo.getStartTime() % 3600) / 60);
    cal.set(Calendar.SECOND, tzo.getStartTime() % 60);
    cal.set(Calendar.MILLISECOND, 0);
    sb.append(';');
    sb.append(Property.Dates.formatDateTime(cal.getTime(), prefTimezone));
    // When DST ends in an earlier month than it starts, the end belongs to the following year.
    if (tzo.getEndMonth() < tzo.getStartMonth()) {
      cal.add(Calendar.YEAR, 1); // bump to next year
    }
    cal.set(Calendar.MONTH, tzo.getEndMonth() - 1);
    if (tzo.getEndDayOfWeek() <= 0) {
      cal.set(Calendar.DAY_OF_MONTH, tzo.getEndDayOfMonth());
    }
    else {
      cal.set(Calendar.DAY_OF_MONTH, 1);
      byte endDay = tzo.getEndDayOfWeek();
      if (endDay >= 1 && endDay <= 7) {
        while (cal.get(Calendar.DAY_OF_WEEK) != tzo.getEndDayOfWeek()) {
          cal.add(Calendar.DATE, 1);
        }
      }
      else {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "generateDayLightString", 2139, 0,
            "The value " + endDay + " for DST endDayOfWeek is not valid.");
      }
      for (int i = 1; i < tzo.getEndWeek(); ++i) {
        cal.add(Calendar.DATE, 7);
      }
      if (tzo.getEndWeek() == -1) { // LAST WEEK
        cal.set(Calendar.WEEK_OF_MONTH, cal.getActualMaximum(Calendar.WEEK_OF_MONTH));
      }
      int endMonth = tzo.getEndMonth() - 1;
      // step back into the end month if the date ran past it
      if (endMonth >= Calendar.JANUARY && endMonth <= Calendar.DECEMBER) {
        while (cal.get(Calendar.MONTH) != tzo.getEndMonth() - 1) {
          cal.add(Calendar.DATE, -7);
        }
      }
      else {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "generateDayLightString", 2161, 0,
            "The value " + endMonth + " for DST endMonth is not valid.");
      }
    }
    cal.set(Calendar.HOUR_OF_DAY, tzo.getEndTime() / 3600);
    cal.set(Calendar.MINUTE, (tzo.getEndTime() % 3600) / 60);
    cal.set(Calendar.SECOND, tzo.getEndTime() % 60);
    cal.set(Calendar.MILLISECOND, 0);
    sb.append(';');
    sb.append(Property.Dates.formatDateTime(cal.getTime(), prefTimezone));
    sb.append(';');
    // The standard offset, then the daylight offset once more, complete the six fields.
    sb.append(VCal.formatTimeZoneOffset(offset * 1000));
    sb.append(';');
    sb.append(VCal.formatTimeZoneOffset((offset + tzo.getClockSetting()) * 1000));

    return sb.toString();
  }

  /**
   * Writes the first recurrence as an RRULE, then RDATE and EXDATE from the exception list. It
   * returns the year toVEvent uses to decide how many DAYLIGHT properties to write: −1 for no
   * recurrence or an endless one, the year of lastDate when a count is set, and otherwise the year
   * of the until date.
   */
  private static int toRRULE(TSSEvent event, VCalEntity vevent, 
                             boolean isEvent, TimeZone prefTimezone, Map ctcap, 
                             DeviceType deviceType, Calendar reUse) {
    if (event.getRecurringCount() <= 0)
      return -1;

    boolean infinite = false;
    TSSRecurring recur = event.getRecurring(0);
    StringBuilder sb = new StringBuilder();
    // Events always use their own start. A task without a start date uses the recurrence's start.
    Date start = event.hasStartDate() ? 
      event.getStartDateTime().getDate(reUse) 
      : recur.getStart().getDate();
    GregorianCalendar startCal = new GregorianCalendar();
    startCal.setTime(start);
    // moved to the last occurrence by the helpers below
    Calendar lastDate = (Calendar) startCal.clone();
    // The interval is read as unsigned, so a stored byte of 0xC8 means 200. An interval of 0 is
    // treated as 1.
    int interval = (recur.getInterval() & 0xff);
    if (interval == 0) {
      interval = 1;
    }
    switch (recur.getFrequency()) {
    case 1: // Daily
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toRRULE", 2218, 0, "daily");
      // 0x0300 sets bits 8 and 9, the ' SA SU' and ' MO TU WE TH FR' entries of
      // RECURRING_DAYS_OF_WEEK, which together mean every day, so the rule stays a plain D rule.
      if ((recur.getDaysOfWeek() == 0) || (recur.getDaysOfWeek() == 0x0300) ||
          (interval != 1)) 
      {
        sb.append('D').append(interval);
      } else {
        // hack for caf backend
        // vcal doesn't support daily events
        // with only certain days of week
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toRRULE", 2223, 0,
            "hack for caf backend: vcal doesn't support daily events with only certain days of week");
        // A daily rule limited to weekdays, mask 0x1F, becomes 'W1 MO TU WE TH FR'.
        sb.append("W1");
        getDaysOfWeek(recur, sb);
      }
      break;

    case 2: // Weekly
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toRRULE", 2233, 0, "weekly");
      sb.append('W').append(interval);
      getDaysOfWeek(recur, sb);
      break;

    case 3: // Monthly
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toRRULE", 2238, 0, "monthly");
      getMonthly(recur, sb, 1, lastDate);
      break;

    case 4: // Yearly
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toRRULE", 2243, 0, "yearly");
      int days = recur.getDaysOfMonth();
      int daysOfWeek = recur.getDaysOfWeek();
      int weeks = recur.getWeeksOfMonth();
      int months = recur.getMonthsOfYear();
      // days & (days − 1) is 0 only when exactly one bit is set. A single day of month becomes
      // 'YM<interval>' with the months; the day itself is taken from DTSTART when read back.
      if ((days != 0) && ((days & (days - 1)) == 0)) {
        sb.append("YM").append(interval);
        getMonthsOfYear(recur, sb, lastDate);
      } else if ((months != 0) && ((months & (months - 1)) == 0) &&
          (((daysOfWeek != 0) && (weeks != 0)) || (days != 0))) {
        // single month: written as a monthly rule every 12 months
        getMonthly(recur, sb, 12, lastDate);
      } else {
        // Every other yearly rule also falls back to YM with its months.
        sb.append("YM").append(interval);
        getMonthsOfYear(recur, sb, lastDate);
      }
      break;
    }

    if (sb.length() > 0) {
      sb.append(' ');
      // After a space comes the end: an until date, '#0' for no end, a computed end date, or
      // '#count'.
      if (recur.hasDueDate()) {
        if (deviceType.isSymbianDevice() && !isEvent) {
          // symbian sends end date using date with time 120000
          sb.append(Property.Dates.formatDate(recur.getUntil().getDate(),
            event.getTimeZone()));
          sb.append("T120000");
        } else {
          // isSymbianDevice() and local-time devices get the until time in the event's zone; the
          // rest get the zoneless overload.
          if (deviceType.isSymbianDevice() 
              || useLocalTime(deviceType, prefTimezone))
          {
            sb.append(Property.Dates.formatDateTime(recur.getUntil().getDate(),
              event.getTimeZone()));
          } else {
            sb.append(Property.Dates.formatDateTime(recur.getUntil().getDate()));
          }
        }
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toRRULE", 2295, 0,
            "recurrence end:" + recur.getUntil());
      } else if ((recur.getCount() == 0) && !recur.hasDueDate()) {
        // infinite with no due date
        sb.append("#0");
        // Marks the rule as endless, so no year is returned for DAYLIGHT.
        infinite = true;
      } else if ((recur.getFrequency() == 2) || (recur.getFrequency() == 1)) 
      {
        // daily or weekly with a count: compute the end date from the count
        int type;
        // Type 1 counts day by day, and type 2 counts weekly with the weekday pattern. A daily
        // rule already rewritten as W1 is counted as weekly.
        if (recur.getFrequency() == 1 && !sb.toString().startsWith("W1")) {
          type = 1;
        } else {
          type = 2;
        }
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
             "ConvertTSSVCal", "toRRULE", 2315, 0, "daily req without due date");
        StringBuilder sb1 = new StringBuilder();
        // sb1 holds only the weekday list, such as ' MO WE', which CalendarUtil.fromPattern turns
        // into the pattern used to count instances.
        getDaysOfWeek(recur, sb1);
        if (!isEvent) {
          TimeZone tzo = event.getTimeZone();
          if (tzo == null) {
            Calendar cal = Calendar.getInstance();
            tzo = cal.getTimeZone();
          }
          sb.append(Property.Dates.formatDate(CalendarUtil
            .getLastDateByCount(CalendarUtil.fromPattern(sb1
            .toString()), recur.getStart().getDate(), recur
            .getCount(), interval, type).getTime(), tzo));
          // Task end dates are the date in the task's zone followed by the literal T120000Z.
          sb.append("T120000Z");
        } else {
          sb.append(Property.Dates.formatDateTime(CalendarUtil
            .getLastDateByCount(CalendarUtil.fromPattern(sb1
            .toString()), start, recur.getCount(), interval, type)
            .getTime()));
        }
      } else {
        // For monthly and yearly counts, isSymbianDevice() devices get the last instance as a
        // date-time when the helpers moved lastDate. All others get '#count'.
        if (!lastDate.getTime().equals(startCal.getTime())
            && deviceType.isSymbianDevice())
        {
          sb.append(Property.Dates.formatDateTime(lastDate.getTime())
              .toString());
        } else {
          sb.append('#').append(Integer.toString(recur.getCount()));
        }
      }
      Property prop = new VProperty(vevent, "RRULE");
      prop.setValue(sb.toString());
      vevent.addProperty(prop);
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toRRULE", 2356, 0, "RRULE:" + prop.getValue());

    }
    // The builder is reused: first for RDATE, the new times of moved instances, then for EXDATE,
    // the original times of all exceptions.
    sb.setLength(0);
    for (int i = 0; i < event.getExceptionCount(); i++) {
      TSSEvent ex = event.getException(i);
      // Only exceptions with a rescheduled time contribute an RDATE.
      if (ex.isValidExceptionTime()) {
        if (sb.length() > 0) {
          sb.append(';');
        }
        if (event.isAllDay()) {
          sb.append(Property.Dates
            .formatDate(ex.getExceptionDateTime().getDate(reUse)));
        } else if (useLocalTime(deviceType, prefTimezone)) {
          sb.append(Property.Dates
            .formatDateTime(ex.getExceptionDateTime().getDate(reUse),
              prefTimezone));
        } else {
          sb.append(Property.Dates.formatDateTime(ex.getExceptionDateTime()
            .getDate(reUse)));
        }
      }
    }
    // without recurrence id support, rescheduled dates go out as RDATE
    if (ctcap != null && ctcap.containsKey("RDATE") && 
        !ctcap.containsKey(NOKIARECURRENCEID) &&
        !ctcap.containsKey(SYMBIANRECURRENCEID)) 
    {
      // RDATE is sent only to clients that list it and support neither recurrence-id name; a null
      // ctcap sends none. Clients with recurrence ids receive the moved instances as child VEVENTs
      // instead.
      if (sb.length() > 0) {
        Property prop = new VProperty(vevent, "RDATE");
        prop.setValue(sb.toString());
        vevent.addProperty(prop);
      }
    }

    sb.setLength(0);
    for (int i = 0; i < event.getExceptionCount(); i++) {
      TSSEvent ex = event.getException(i);
      // Every exception with a valid start, moved or cancelled, is excluded from the rule through
      // EXDATE.
      if (ex.isValidStartTime()) {
        if (sb.length() > 0) {
          sb.append(';');
        }
        if (event.isAllDay() && deviceType.isSymbianDevice()) {
          // Symbian uses 120000 time
          sb.append(Property.Dates.formatDate(ex.getStartDateTime()
              .getDate(reUse), ex.getTimeZone()));
          sb.append("T120000");
        } else if (event.isAllDay()) {
          sb.append(Property.Dates.formatDate(ex.getStartDateTime()
              .getDate(reUse), ex.getTimeZone()));
          sb.append("T000000");
        } else if (useLocalTime(deviceType, prefTimezone)) {
          sb.append(Property.Dates.formatDateTime(ex.getStartDateTime()
            .getDate(reUse), prefTimezone));
        } else {
          sb.append(Property.Dates.formatDateTime(ex.getStartDateTime()
            .getDate(reUse)));
        }
      }
    }

    // A null ctcap sends no EXDATE.
    if (ctcap != null && ctcap.containsKey("EXDATE") && (sb.length() > 0)) {
      Property prop = new VProperty(vevent, "EXDATE");
      prop.setValue(sb.toString());
      vevent.addProperty(prop);
    }
    // return value calculation
    if (infinite)
      return -1;
    // lastDate is moved only by getMonthly and getMonthsOfYear. For daily and weekly rules with a
    // count it still holds the start.
    if (recur.getCount() > 0)
      return lastDate.get(Calendar.YEAR);
    return (int) recur.getUntilFormat().getYear();
  }

  /**
   * Entries 0 to 6 match weekday bits Monday to Sunday, and entry 7 is empty. Entry 8 is the
   * weekend and entry 9 the weekdays, so the mask 0x0300 spells out all seven days.
   */
  private static final String[] RECURRING_DAYS_OF_WEEK = { " MO", " TU", " WE",
      " TH", " FR", " SA", " SU", "", " SA SU", " MO TU WE TH FR" };

  private static void getDaysOfWeek(TSSRecurring recur, StringBuilder sb) {
    int days = recur.getDaysOfWeek();
    if (days == 0) {
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "getDaysOfWeek", 2465, 0,
          "consider all days of a week");
      days = 0x300;
    }
    // Each set bit appends its entry in table order, so the mask 0x41 gives ' MO SU'. Bits above 9
    // are ignored.
    for (int i = 0; i < RECURRING_DAYS_OF_WEEK.length; i++, days >>= 1) {
      if ((days & 1) != 0) {
        sb.append(RECURRING_DAYS_OF_WEEK[i]);
      }
    }

  }

  // **************************************************
  // private method getDaysOfMonth
  //
  // Look at the DaysOfMonth bit vector and append to the
  // provided StringBuilder the list of monthDays
  // **************************************************

  private static void getDaysOfMonth(TSSRecurring recur, StringBuilder sb) {
    int days = recur.getDaysOfMonth();
    // Bits 0 to 30 give ' 1' to ' 31'. After 31 arithmetic shifts, bit 31, the last-day flag, sits
    // in bit 0 and adds ' LD'.
    for (int i = 0; i < 31; i++, days >>= 1) {
      if ((days & 1) != 0) {
        sb.append(' ').append(i + 1);
      }
    }
    if ((days & 1) != 0) {
      sb.append(" LD");
    }
  }

  private static void getWeeksOfMonth(TSSRecurring recur, StringBuilder sb) {
    int weeks = recur.getWeeksOfMonth();
    // Each week bit n writes ' n+' followed by the full weekday list, so weeks 0x02 with days 0x01
    // give ' 2+ MO'.
    for (int i = 0; i < 5; i++, weeks >>= 1) {
      if ((weeks & 1) != 0) {
        sb.append(' ').append(i + 1).append('+');
        getDaysOfWeek(recur, sb);
      }
    }
  }

  // **************************************************
  // private method getMonthsOfYear
  //
  // Look at the MonthsOfYear bit vector and append to the
  // provided StringBuilder the list of months
  // **************************************************

  private static void getMonthsOfYear(TSSRecurring recur, StringBuilder sb,
                                      Calendar lastDate) {
    // lastDate is moved to each listed month in turn. When a count is set, its year is rolled by
    // count − 1 inside the loop.
    int months = recur.getMonthsOfYear();
    for (int i = 0; i < 12; i++, months >>= 1) {
      if ((months & 1) != 0) {
        sb.append(' ').append(i + 1);
        lastDate.set(Calendar.MONTH, i);
        if (recur.getCount() > 0) {
          lastDate.roll(Calendar.YEAR, recur.getCount() - 1);
        }
      }
    }
  }

  // **************************************************
  // private method getMonthly
  //
  // Create a string for a monthly recurrance either in the
  // form of
  // MonthPosition spaces WeeksOfMonth spaces DaysOfWeek
  // or
  // ByDay spaces DaysOfMonth separated by space
  // **************************************************
  private static void getMonthly(TSSRecurring recur, StringBuilder sb,
                                 int intervalMult, Calendar lastDate) {
    int interval = (recur.getInterval() & 0xff);
    if (XLog.isLoggable(XLog.FINEST))
       XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
        "ConvertTSSVCal", "getMonthly", 2554, 0, "interval = " + interval);
    if (XLog.isLoggable(XLog.FINEST))
       XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
        "ConvertTSSVCal", "getMonthly", 2555, 0,
        "lastDate=" + lastDate.getTime());

    if (interval == 0) {
      interval = 1;
    }
    // A day-of-month mask gives 'MD<interval × intervalMult>' with the days; intervalMult is 12
    // when a yearly rule is written as monthly. lastDate moves ahead (count − 1) × interval ×
    // intervalMult months, so a count of 6 every 2 months gives 10.
    if (recur.getDaysOfMonth() != 0) {
      sb.append("MD").append(interval * intervalMult);
      getDaysOfMonth(recur, sb);
      int lastMonthOffset = ((recur.getCount() - 1) * interval * intervalMult);
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "getMonthly", 2565, 0,
          "lastMonthOffset=" + lastMonthOffset);

      lastDate.add(Calendar.MONTH, lastMonthOffset);
    } else {
      int daysOfWeek = 0;
      int weeksOfMonth = 0;

      // Without days of month, an MP rule with week positions and weekdays is written.
      sb.append("MP").append(interval * intervalMult);

      int lastMonthOffset = (recur.getCount() - 1) * interval * intervalMult;
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "getMonthly", 2572, 0,
          "lastMonthOffset=" + lastMonthOffset);

      lastDate.add(Calendar.MONTH, lastMonthOffset);
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "getMonthly", 2574, 0,
          "lastDate=" + lastDate.getTime());

  //		set the month's date to 1
  //		and get the day of week in month
      lastDate.set(Calendar.DATE, 1);
      // lastDate is on day 1 of its month here, so this value is 1.
      int firstDay = lastDate.get(Calendar.DAY_OF_WEEK_IN_MONTH);

  //		find the week(s) in the month from the recurrance
  //		record and remember the last one set
      int weeks = recur.getWeeksOfMonth();
      // The last set week bit wins, and weeksOfMonth keeps its 1-based number.
      for (int i = 0; i < 5; i++, weeks >>= 1) {
        if ((weeks & 1) != 0) {
          lastDate.set(Calendar.WEEK_OF_MONTH, i + 1);
          weeksOfMonth = i + 1;      
        }
      }
      
  	// find the day of the week from the recurrance record
      int days = recur.getDaysOfWeek(); 
      for (int j = 0; j < RECURRING_DAYS_OF_WEEK.length; j++, days >>= 1) {
        if ((days & 1) != 0) {	            
          // Table index j maps to Calendar weekdays: 0 (MO) gives 2, Calendar.MONDAY, up to 5
          // (SA), which gives 7. Index 6 (SU) and higher give 1, Calendar.SUNDAY.
          daysOfWeek = ((j < 6) ? (j + 2) : 1);
          lastDate.set(Calendar.DAY_OF_WEEK, daysOfWeek);
        }
      }
      
      // With firstDay equal to 1, this runs only when daysOfWeek is 1 (Sunday) or 0, and moves
      // lastDate one week later.
      if (firstDay > (daysOfWeek - 1)) {
    	    lastDate.set(Calendar.WEEK_OF_MONTH, weeksOfMonth+1);
    	    lastDate.set(Calendar.DAY_OF_WEEK, daysOfWeek);
      }
      
      // The rule text is written from the masks and does not depend on lastDate.
      getWeeksOfMonth(recur, sb);
    }
  }

  // *******************************************************
  // Convert an ActionObject holding a task into a VCal
  // containing a VTODO.
  // *******************************************************
  public static VCal toVTodo(ActionObject ao, Map ctcap,
                             DeviceType deviceType, TimeZone prefTimezone) {
    // Wraps the action object in an UpdateTask before converting.
    return toVTodo(new UpdateTask(ao), ctcap, deviceType, prefTimezone);
  }

  // *******************************************************
  // Convert an UpdateTask into a VCal containing a VTODO.
  // *******************************************************
  public static VCal toVTodo(UpdateTask ao, Map ctcap,
                             DeviceType deviceType, TimeZone prefTimezone) {
    VCal vcal = new VCal();
    VTodo vtodo = new VTodo(vcal);
    Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    vcal.addEntity(vtodo);
    TSSEvent task = ao.getTaskData(null);

    // Task dates are written as the date in the task's zone followed by the literal 120000,
    // without a zone suffix.
    if (task.hasStartDate()) {
      Property prop = new VProperty(vtodo, "DTSTART");
      prop.setValue(Property.Dates
        .formatDate(task.getStartDateTime().getDate(reUse), task
          .getTimeZone())
        + "T120000");
      vtodo.addProperty(prop);
    }
    // DUE is always written. When the task has neither a due date nor a start date, today's date
    // is used.
    Property prop = new VProperty(vtodo, "DUE");
    if (task.hasDueDate()) {
      prop.setValue(Property.Dates.formatDate(task.getDueDateTime(reUse)
        .getDate(reUse), task.getTimeZone())
        + "T120000");
    } else if (task.hasStartDate()) {
      prop.setValue(Property.Dates
        .formatDate(task.getStartDateTime().getDate(reUse), task
          .getTimeZone())
        + "T120000");
    } else { // due date and start date missing, use current since it is
      // required
      prop.setValue(Property.Dates.formatDate(new Date(), task.getTimeZone())
        + "T120000");
    }
    vtodo.addProperty(prop);

    // Status 2 is the completed state that fromVTodo sets.
    if (task.getStatus() == 2) {
      prop = new VProperty(vtodo, "COMPLETED");
      Date date;
      // The completion date falls back from the completed date to the due date, then to the start
      // date.
      if (task.hasCompletedDate()) {
        date = task.getCompletedDateTime().getDate(reUse);
      } else if (task.hasDueDate()) {
        date = task.getDueDateTime(reUse).getDate(reUse);
      } else {
        // fall back to the start date
        date = task.getStartDateTime().getDate(reUse);
      }
      prop.setValue(Property.Dates.formatDate(date, task.getTimeZone())
          + "T120000Z");
      vtodo.addProperty(prop);
    }
    
    // parent, high fidelity event
    toVCalEntity(ao, task, vtodo, false, prefTimezone, ctcap, deviceType);

    // process recurring
    int lastDay = toRRULE(task, vtodo, false, prefTimezone, ctcap, deviceType,
              reUse);
    if (deviceType.vCalXEpocAgendaEntryHack()) {
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toVTodo", 2697, 0, "Is EpocAgenda");
      // Check if X-EPOCAGENDAENTRY type is present or not.
      if (vtodo.getSingleProperty("X-EPOCAGENDAENTRYTYPE") == null) {
        prop = new VProperty(vtodo, "X-EPOCAGENDAENTRYTYPE");
        vtodo.addProperty(prop);
        prop.setValue("TODO");
      } else {
        vtodo.getSingleProperty("X-EPOCAGENDAENTRYTYPE").setValue("TODO");
      }
      if (task.getRecurringCount() > 0) {
        TSSRecurring recur = task.getRecurring(0);
        prop = vtodo.getSingleProperty("DTSTART");
        String due = vtodo.getSimpleProperty("DUE");
        // A recurring task without DTSTART takes the DUE value as its start.
        if (prop == null && due != null) {
          prop = new VProperty(vtodo, "DTSTART");
          vtodo.addProperty(prop);
          prop.setValue(due);
        }
        // set end time
        if (lastDay != -1) {
          // DTEND is added only when toRRULE returned a year, which rules out endless rules. It
          // holds the until date, or a fixed literal when the rule ends by count.
          prop = new VProperty(vtodo, "DTEND");
          vtodo.addProperty(prop);
          if (recur.hasDueDate()) {
            prop.setValue(Property.Dates
              .formatDate(recur.getUntil().getDate())
              + "T120000Z");
          } else {
            prop.setValue("21001230T120000Z");
          }
        }
      }
    }
    return vcal;
  }

  // *****************************************************
  // private method to format all of the non-recurring info
  // common to an event and a task into the VCal entity
  // *****************************************************

  private static void toVCalEntity(ActionRecord ao, TSSEvent event,
                                   VCalEntity entity, boolean isEvent,
                                   TimeZone prefTimezone, Map ctcap,
                                   DeviceType deviceType) {

    // LAST-MODIFIED is always written, in the zoneless date-time form.
    Property prop = new VProperty(entity, "LAST-MODIFIED");
    prop.setValue(Property.Dates.formatDateTime(ao.getModTime().getDate()));
    entity.addProperty(prop);

    String value;

    // Here and below, a null ctcap means the property is written; otherwise it is written only if
    // the client lists it.
    if ((ctcap == null) || ctcap.containsKey("PRIORITY")) {
      int priority = toVCalPriority(event);
      prop = new VProperty(entity, "PRIORITY");
      prop.setValue(String.valueOf(priority));
      entity.addProperty(prop);
    }

    if ((ctcap == null) || ctcap.containsKey("CLASS")) {
      addClass(entity, event.getSecurityLevel(), deviceType);
    }

    if ((ctcap == null) || ctcap.containsKey("CATEGORIES")) {
      value = event.getCategory();
      // Blank values are skipped, so an empty category writes no property.
      if (!StringUtil.isBasicallyEmpty(value)) {
        prop = new VProperty(entity, "CATEGORIES");
        prop.setValue(event.getCategory());
        entity.addProperty(prop);
      }
    }

    // a client that knows DESCRIPTION but not SUMMARY gets the summary
    // as DESCRIPTION
    String value1;
    if ((ctcap != null) && ctcap.containsKey("DESCRIPTION") &&
        !ctcap.containsKey("SUMMARY")) 
    {
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toVCalEntity", 2779, 0,
          "DESCRIPTION supported, but not SUMMARY");
      value1 = event.getSummary();
      if (!StringUtil.isBasicallyEmpty(value1)) {
        prop = new VProperty(entity, "DESCRIPTION");
        prop.setValue(value1);
        entity.addProperty(prop);
      }
    } else {
      value = event.getDescription();
      if (!StringUtil.isBasicallyEmpty(value)) {
        prop = new VProperty(entity, "DESCRIPTION");
        prop.setValue(value);
        entity.addProperty(prop);
      }
      value = event.getSummary();
      if (!StringUtil.isBasicallyEmpty(value)) {
        prop = new VProperty(entity, "SUMMARY");
        prop.setValue(value);
        entity.addProperty(prop);
      }
    }

    value = event.getLocation();
    if ((ctcap == null || ctcap.containsKey("LOCATION")) && 
         !StringUtil.isBasicallyEmpty(value))
    {
      prop = new VProperty(entity, "LOCATION");
      prop.setValue(value);
      entity.addProperty(prop);
    }

    // alarms
    // first pass adds the alarms whose type the client supports; if none
    // was added, the second pass adds the first alarm as a supported type
    for (int pass = 0; pass < 2; pass++) {
      boolean addedAlarm = false;
      for (int i = 0; i < event.getAlarmCount(); i++) {
        TSSAlarm alarm = event.getAlarm(i);
        String data = null;
        prop = null;
        if (pass == 0) {
          // Type 0 is written as AALARM, like 20. Types other than 0, 10, 20, 60 and 70 leave prop
          // null and are skipped.
          switch (alarm.getType()) {
          case 0:
          case 20:
            if ((ctcap != null) && !ctcap.containsKey("AALARM")) {
              continue;
            }
            prop = new VProperty(entity, "AALARM");
            // The value is '<time>;;0;<data>': an empty snooze time, a repeat count of 0, then the
            // data. addAlarm reads the data back from field 3.
            data = ";;0;" + alarm.getData();
            break;
          case 10:
            if ((ctcap != null) && !ctcap.containsKey("MALARM")) {
              continue;
            }
            prop = new VProperty(entity, "MALARM");
            // MALARM puts the destination and the reminder text in fields 3 and 4.
            data = ";;0;" + alarm.getAlarmDest() + ";" + alarm.getReminder();
            break;
          case 60:
            if ((ctcap != null) && !ctcap.containsKey("PALARM")) {
              continue;
            }
            prop = new VProperty(entity, "PALARM");
            data = ";;0;" + alarm.getData();
            break;
          case 70:
            if ((ctcap != null) && !ctcap.containsKey("DALARM")) {
              continue;
            }
            prop = new VProperty(entity, "DALARM");
            data = ";;0;" + alarm.getData();
          }
        } else if (!addedAlarm) {
          // The fallback is the first of AALARM, DALARM, PALARM and MALARM that the client lists;
          // a null ctcap picks AALARM.
          if (ctcap == null || ctcap.containsKey("AALARM")) {
            prop = new VProperty(entity, "AALARM");
            data = ";;0;" + alarm.getData();
          } else if (ctcap != null && ctcap.containsKey("DALARM")) {
            prop = new VProperty(entity, "DALARM");
            data = ";;0;" + alarm.getData();
          } else if (ctcap != null && ctcap.containsKey("PALARM")) {
            prop = new VProperty(entity, "PALARM");
            data = ";;0;" + alarm.getData();
          } else if (ctcap != null && ctcap.containsKey("MALARM")) {
            prop = new VProperty(entity, "MALARM");
            data = ";;0;" + alarm.getAlarmDest() + ";" + alarm.getReminder();
          }
        }
        if (prop == null)
          continue;
        entity.addProperty(prop);
        // isSymbianDevice() devices get TYPE=X-EPOCSOUND on every alarm.
        if (deviceType.isSymbianDevice()) {
          prop.addParameter(new Parameter("TYPE", "X-EPOCSOUND"));
        }
        addedAlarm = true;

        Date startDate;
        // tasks without a valid start use the zero date
        if (isEvent || event.isValidStartTime()) {
          startDate = event.getStartDateTime().getDate(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
        } else {
          startDate = TSSDate.TSSDATE0.getDate();
        }
        // getTimeNokia() gives seconds before the start: 900 with a start at 10:00 gives an alarm
        // at 09:45.
        int alarmOffset = alarm.getTimeNokia();
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVCalEntity", 2921, 0,
            "startdate=" + startDate + ", alarmOffset " + alarmOffset);

        Date alarmTime = new Date(startDate.getTime() - (1000L * alarmOffset));
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVCalEntity", 2923, 0,
            "alarmTime= " + alarmTime);

        // The time prefix comes from getAlarmISO8601Time, and the layout text is appended after
        // it.
        String alarmTimeISO8601 = getAlarmISO8601Time(event, ctcap, isEvent,
          prefTimezone, deviceType, alarmTime, deviceType.isSymbianDevice());

        prop.setValue(alarmTimeISO8601 + data);
      }
      if (addedAlarm)
        break;
    }

    // attendees
    if ((ctcap == null) || ctcap.containsKey("ATTENDEE")) {
      List v = event.getAttendees();
      if (v != null) {
        for (int i = 0; i < v.size(); i++) {
          BaseMember member = (BaseMember) v.get(i);
          // Members with role 0x40, which addAttendee gives to ORGANIZER, are not written back as
          // ATTENDEE.
          if (member.getRole() != 0x40) {
            prop = new VProperty(entity, "ATTENDEE");
            String email = member.getAttendee();
            if (email != null) {
              // Only the text after the first colon is sent, dropping a scheme prefix such as
              // MAILTO:. Without an attendee value the name is used.
              int t = email.indexOf(':');
              if (t > 0)
                email = email.substring(t + 1);
              prop.setValue(email);
            }
            else {
              prop.setValue(member.getName());
            }
            entity.addProperty(prop);
            Map paramnames = null;
            Map propcap = null;
            // Under ATTENDEE, ctcap may hold a map whose ParamName entry lists the parameters the
            // client accepts. When either map is missing, all parameters are written.
            if (ctcap != null) {
              propcap = (Map) ctcap.get("ATTENDEE");
            }
            if (propcap != null) {
              paramnames = (Map) propcap.get("ParamName");
            }
            // add role
            if (paramnames == null || paramnames.containsKey("ROLE")) {
              switch (member.getRole()) {
              // Only role 0x5 is written as ORGANIZER; all other roles, including 0x10 from
              // addAttendee, become ATTENDEE.
              case 0x5: // chair             
                prop.addParameter(new Parameter("ROLE","ORGANIZER"));
                break;
              default:
                prop.addParameter(new Parameter("ROLE","ATTENDEE"));
              }
            }

            // add status
            if (paramnames == null || paramnames.containsKey("STATUS")) {
              switch (member.getStatus()) {
              // Status values map back to the texts addAttendee reads, and 0x14 is also written as
              // TENTATIVE. Values not listed add no STATUS.
              case 0:
              case 0x14: // tentative                
                prop.addParameter(new Parameter("STATUS", "TENTATIVE"));
                break;

              case 1: // accepted
                prop.addParameter(new Parameter("STATUS", "CONFIRMED"));
                break;

              case 16: // needs action              
                prop.addParameter(new Parameter("STATUS", "NEEDS ACTION"));
                break;

              case 19: // delegated
                prop.addParameter(new Parameter("STATUS", "DELEGATED"));
                break;

              case 4: // decline
                prop.addParameter(new Parameter("STATUS", "DECLINED"));
                break;

              case 0x11: // completed
                prop.addParameter(new Parameter("STATUS" ,"COMPLETED"));
                break;
              }
            }
            // add RSVP (response requested)
            if (paramnames == null || paramnames.containsKey("RSVP")) {
              switch (member.getRSVP()) {
              case 0:
                prop.addParameter(new Parameter("RSVP", "NO"));
                break;

              case 1:
                prop.addParameter(new Parameter("RSVP", "YES"));
                break;
              }
            }
          }
        }
      }
    }

    // Resource list. Multiple values must be semicolon delimited
    if ((ctcap == null) || ctcap.containsKey("RESOURCES")) {
      List v = event.getResourceList();
      if ((v != null) && !v.isEmpty()) {
        String[] resources = (String[]) v.toArray(new String[v.size()]);
        prop = new VProperty(entity, "RESOURCES");
        prop.setValue(Property.Encodings.semicolonJoin(resources));
        entity.addProperty(prop);
      }
    }

    // process extensions
    if (ctcap != null) {
      Iterator i = ctcap.keySet().iterator();
      while (i.hasNext()) {
        String propname = (String) i.next();
        // Each X- property the client lists is copied from the field of the same name, which
        // fromVCalEXT stores.
        if (propname.startsWith("X-")) {
          RawValue raw = ao.findFieldValue(propname);
          if (raw != null) {
            prop = new VProperty(entity, propname);
            prop.setValue(raw.toString());
            entity.addProperty(prop);
            if (XLog.isLoggable(XLog.FINEST))
               XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                "ConvertTSSVCal", "toVCalEntity", 3065, 0,
                "adding extension property:" + propname);
          }
        }
      }
      if (ctcap.containsKey("URL")) {
        // Field −30 holds the URL that fromVCalEXT stored.
        RawValue raw = ao.findFieldValue(-30);
        if (raw != null) {
          prop = new VProperty(entity, "URL");
          prop.setValue(raw.toString());
          entity.addProperty(prop);
        }
      }
    }

    // only override category if targeted datatype contains it
    if ((ctcap == null) || ctcap.containsKey("CATEGORIES")) {
      // A stored Category field overwrites the CATEGORIES written above, or adds one if none was
      // written.
      RawValue raw = ao.findFieldValue("Category");
      if (raw != null) {
        prop = entity.getSingleProperty("CATEGORIES");
        if (prop == null) {
          prop = new VProperty(entity, "CATEGORIES");
          entity.addProperty(prop);
        }
        prop.setValue(raw.toString());
      }
    }

    // only override status if targeted datatype contains it
    String transtatus;
    if ((ctcap == null) || ctcap.containsKey("STATUS")) {
      // Field −208 holds the STATUS text that fromVCalEXT stored, and it fills the STATUS
      // property.
      RawValue raw = ao.findFieldValue(-208);
      if (raw != null) {
        prop = entity.getSingleProperty("STATUS");
        if (prop == null) {
          prop = new VProperty(entity, "STATUS");
          entity.addProperty(prop);
        }
        prop.setValue(raw.toString());
      }
      if (isEvent) {
        // Events then get a further STATUS property from transparency: 128 gives TENTATIVE and any
        // other value NEEDS ACTION, the texts fromVCalStatus reads back.
        prop = new VProperty(entity, "STATUS");
        transtatus = (128 == event.getTransparency()) ? "TENTATIVE"
          : "NEEDS ACTION";
        prop.setValue(transtatus);
        entity.addProperty(prop);
      }
    }

    // only override UID if targeted datatype contains it
    // Symbian escapes the UID and can not handle the UID with encoded character
    if ((ctcap == null) || ctcap.containsKey("UID") || 
        (!deviceType.isSymbianDevice())) 
    {
      // The UID is written when ctcap is null, when it lists UID, or for any device that is not
      // isSymbianDevice().
      RawValue raw = ao.findFieldValue("UID");
      if (raw != null) {
        prop = new VProperty(entity, "UID");
        entity.addProperty(prop);
        String value_encoded;
        value = raw.toString();
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVCalEntity", 3135, 0,
            "toVCalEntity UID = " + value +
            " and isBase64 = " + Base64.isBase64Guess(value));
        // binary or non base64 UIDs are sent base64 encoded
        if (isBinaryUID(value) || (!Base64.isBase64Guess(value))) {
          if (XLog.isLoggable(XLog.FINEST))
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "toVCalEntity", 3138, 0,
              "IBM_SYNC_CLIENT & !isBase64;UID decoded=" + value);
          // The raw bytes are encoded. fromVCalEXT decodes incoming values that
          // Base64.isBase64Guess accepts.
          value_encoded = Base64.encode(raw.getByteValue());
          if (XLog.isLoggable(XLog.FINEST))
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "toVCalEntity", 3140, 0,
              "IBM_SYNC_CLIENT; UID encoded=" + value_encoded);
          prop.setValue(value_encoded);
        }
        else {
          prop.setValue(value);
        }
      }
    }
  } // end of toVCalEntity

  /**
   * Writes CLASS only for security levels 1 to 4: 1 is PUBLIC, 2 and 4 are PRIVATE, and 3 is
   * CONFIDENTIAL, or PRIVATE for isSymbianDevice() devices. Other levels write nothing.
   * fromVCalClass turns PRIVATE back into 2, so level 4 comes back as 2.
   */
  private static void addClass(VCalEntity entity, int securityLevel, 
                               DeviceType deviceType) {
    switch (securityLevel) {
    case 1: {
      Property prop = new VProperty(entity, "CLASS");
      prop.setValue("PUBLIC");
      entity.addProperty(prop);
      break;
    }

    case 2: {
      Property prop = new VProperty(entity, "CLASS");
      prop.setValue("PRIVATE");
      entity.addProperty(prop);
      break;
    }

    case 4: {
      Property prop = new VProperty(entity, "CLASS");
      prop.setValue("PRIVATE");
      entity.addProperty(prop);
      break;
    }

    case 3: {
      Property prop = new VProperty(entity, "CLASS");
      if (deviceType.isSymbianDevice()) {
        prop.setValue("PRIVATE");
      } else {
        prop.setValue("CONFIDENTIAL");
      }
      entity.addProperty(prop);
      break;
    }

    }
    return;
  }
      
  /**
   * True if any character is an ISO control character; an empty UID gives false.
   */
  private static boolean isBinaryUID(String uid) {
    for (int i = uid.length() - 1; i >=0; i--) {
      if (Character.isISOControl(uid.charAt(i))) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Priorities 1 to 3 are written as they are and every other value as 0. fromVCalPriority keeps 0
   * to 2 and turns anything else into 3.
   */
  private static int toVCalPriority(TSSEvent event) {
    int priority;
    switch (event.getPriority()) {
    case 3:
      priority = 3; // low
      break;
    case 2:
      priority = 2; // average
      break;
    case 1:
      priority = 1; // high
      break;
    case 0:
    default:
      priority = 0; // none
      break;
    }
    return priority;
  }

  /**
   * Check if we should use local time or 0 zone time
   * 
   * @param deviceType The client device type
   * @param prefTimeZone Preferred user time Zone
   */
  private static boolean useLocalTime(DeviceType deviceType, 
                                      TimeZone prefTimeZone) {
    // Local time needs both a preferred zone and the device flag; a null zone always selects the
    // zoneless form.
    return ((prefTimeZone != null) && deviceType.vCalUseLocalTimeHack());
  }

  /**
   * Convert the various instances of the real event into child VEVENTs in vcal
   * format. An exception doesn't know it's parent's UID so that has to be
   * passed in here.
   * 
   * @param parentEvent Parent TSSEvent
   * @param exceptionEvent TSSEvent to transform to an exception
   * @param vevent Parent VEvent
   * @param ctcap client type capabilities
   * @param deviceType The client device type
   * @param prefTimeZone User time zone from configuration
   * @param uid UID of the parent event
   */
  private static void toVException(TSSEvent parentEvent,
                                   TSSEvent exceptionEvent, VEvent vevent,
                                   Map ctcap, DeviceType deviceType,
                                   TimeZone prefTimeZone, RawValue uid) {
    // no child vevent is needed for an exception without reschedule time
    if ((!exceptionEvent.isValidExceptionTime()) && 
        exceptionEvent.isValidStartTime()) 
    {
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toVException", 3250, 0,
          "There is no reschedule date/time for this exception so no child VEVENT is needed");
    } else {
      // make a child vevent
      VEvent vex = new VEvent(vevent.getVCal());
      // The child is added to the same VCal as the master, after it.
      vevent.getVCal().addEntity(vex);
      GregorianCalendar gregCal = new GregorianCalendar(TimeZone
        .getTimeZone("GMT"));
      Property prop;
      if (parentEvent.isAllDay()) {
        // all day: date only, 120000 for Symbian, 000000 otherwise
        Property prop1 = new VProperty(vex, SYMBIANRECURRENCEID);
        // The recurrence id is the exception's start, the instance it replaces, always under the
        // X-RECURRENCE-ID name.
        if (deviceType.isSymbianDevice()) {
          prop1
            .setValue(Property.Dates.formatDate(exceptionEvent
              .getStartDateTime().getDate(gregCal),
              exceptionEvent.getTimeZone())
              + "T120000");
        } else {
          prop1
            .setValue(Property.Dates.formatDate(exceptionEvent
              .getStartDateTime().getDate(gregCal),
              exceptionEvent.getTimeZone())
              + "T000000");
        }
        vex.addProperty(prop1);

      } else {
        // Timed events get the zoneless date-time of the original instance.
        prop = new VProperty(vex, SYMBIANRECURRENCEID);
        prop.setValue(Property.Dates.formatDateTime(exceptionEvent
          .getStartDateTime().getDate(gregCal)));
        vex.addProperty(prop);
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVException", 3281, 0, "Exception time: " +
              exceptionEvent.getStartDateTime() + ", RECURRENCE-ID:" +
              prop.getValue());
      }
      // start date
      if (exceptionEvent.isValidExceptionTime()) {
        Date start = exceptionEvent.getExceptionDateTime().getDate(gregCal);
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVException", 3288, 0,
            "exception contains a valid reschedule date/time");
        // All-day exceptions get date-only values, with the same 120000 or 000000 suffix as the
        // master.
        if (exceptionEvent.isAllDay()) {
          if (XLog.isLoggable(XLog.FINEST))
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "toVException", 3291, 0,
              "exception is an all day event");
          prop = new VProperty(vex, "DTSTART");
          if (deviceType.isSymbianDevice()) {
            prop
              .setValue(Property.Dates.formatDate(start, exceptionEvent.getTimeZone())
                + "T120000");
          } else {
            prop
              .setValue(Property.Dates.formatDate(start, exceptionEvent.getTimeZone())
                + "T000000");
          }
          vex.addProperty(prop);
          if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "toVException", 3302, 0, "Start time: " + 
                start + ", DTSTART:" + prop.getValue());
          // end value
          prop = new VProperty(vex, "DTEND");
          long duration = exceptionEvent.getDuration();
          // Example: 129600 seconds, a day and a half, is not whole days, so a day is added,
          // giving 216000, and DTEND is the date of start plus 216000 seconds. 172800 stays as it
          // is. One day or less makes DTEND equal to DTSTART.
          if (duration > ONE_DAY) {
            // a partial day counts as a full day
            if ( (duration % (ONE_DAY)) != 0) {
              duration += ONE_DAY;
            }
            if (deviceType.isSymbianDevice()) {
              prop.setValue(Property.Dates.formatDate(new Date(start.getTime()
                + (duration * 1000L)), exceptionEvent.getTimeZone())
                + "T120000");
            } else {
              prop.setValue(Property.Dates.formatDate(new Date(start.getTime()
                + (duration * 1000L)), exceptionEvent.getTimeZone())
                + "T000000");
            }
          } else {
            prop.setValue(vex.getSimpleProperty("DTSTART"));
          }
          vex.addProperty(prop);
          if (XLog.isLoggable(XLog.FINEST))
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "toVException", 3340, 0, "Duration: " + 
                exceptionEvent.getDuration() + ", DTEND:" + prop.getValue());
        } else {
          if (XLog.isLoggable(XLog.FINEST))
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "toVException", 3344, 0,
              "exception is not all day");
          prop = new VProperty(vex, "DTSTART");
          prop.setValue(Property.Dates.formatDateTime(start));
          vex.addProperty(prop);
          if (XLog.isLoggable(XLog.FINEST))
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "toVException", 3348, 0, "Start time: " + 
                start + ", DTSTART:" + prop.getValue());
          prop = new VProperty(vex, "DTEND");
          // Timed exceptions end at the new start plus their duration.
          prop.setValue(Property.Dates.formatDateTime(new Date(start.getTime()
            + (exceptionEvent.getDuration() * 1000L))));
          vex.addProperty(prop);
          if (XLog.isLoggable(XLog.FINEST))
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
              "ConvertTSSVCal", "toVException", 3354, 0, "Duration: " + 
                exceptionEvent.getDuration() + ", DTEND:" + prop.getValue());
        }
      }
      // X-EPOCAGENDAENTRYTYPE
      if (parentEvent.isAllDay() && (parentEvent.getRecurringCount() > 0)) {
        // Written for all-day recurring parents whatever the device type, unlike the master
        // VEVENT, where it depends on the agenda-entry flag.
        if (parentEvent.isAnniversary()) {
          Property epocAgendaEntryType = new VProperty(vex,
            "X-EPOCAGENDAENTRYTYPE");
          vex.addProperty(epocAgendaEntryType);
          epocAgendaEntryType.setValue("ANNIVERSARY");
        } else {
          Property epocAgendaEntryType = new VProperty(vex,
            "X-EPOCAGENDAENTRYTYPE");
          vex.addProperty(epocAgendaEntryType);
          epocAgendaEntryType.setValue("EVENT");
        }
      }
      // all properties that a child vevent can have except for DTSTART, DTEND
      // and RECURRENCE-ID
      toVCalExceptionEntity(parentEvent, exceptionEvent, vex, true,
        prefTimeZone, ctcap, deviceType, uid);
    }
  }

  /**
   * 
   * All properties except for DTSTART, DTEND and RECURRENCE-ID
   * 
   * @param parentEvent Parent TSSEvent
   * @param exceptionEvent Child TSSEvent
   * @param entity VCalEntity
   * @param isEvent If child is not a VTODO and is a VEVENT
   * @param prefTimeZone User time zone from configuration
   * @param ctcap Client type capabilities
   * @param deviceType The client device type
   * @param uid The raw UID value of the parent, written as the UID of the
   *          child entity
   */
  private static void toVCalExceptionEntity(TSSEvent parentEvent,
                                            TSSEvent exceptionEvent,
                                            VCalEntity entity,
                                            boolean isEvent,
                                            TimeZone prefTimeZone,
                                            Map ctcap, 
                                            DeviceType deviceType,
                                            RawValue uid) {
    Property prop;
    // Unlike toVCalEntity, a null ctcap writes no DESCRIPTION, SUMMARY, LOCATION or CLASS here.
    if (ctcap != null && ctcap.containsKey("DESCRIPTION")) {
      String value = exceptionEvent.getDescription();
      String parentValue = parentEvent.getDescription();
      // The exception's own value is written, even when empty, as long as it or the parent's value
      // is not blank.
      if (!StringUtil.isBasicallyEmpty(value)
          || !StringUtil.isBasicallyEmpty(parentValue))
      {
        prop = new VProperty(entity, "DESCRIPTION");
        prop.setValue(value);
        entity.addProperty(prop);
      }
    }

    if ((ctcap != null) && ctcap.containsKey("SUMMARY")) {
      String value = exceptionEvent.getSummary();
      String parentValue = parentEvent.getSummary();
      if (!StringUtil.isBasicallyEmpty(value)
          || !StringUtil.isBasicallyEmpty(parentValue))
      {
        prop = new VProperty(entity, "SUMMARY");
        prop.setValue(value);
        entity.addProperty(prop);
      }
    }

    if (ctcap != null && ctcap.containsKey("LOCATION")) {
      String value = exceptionEvent.getLocation();
      String parentValue = parentEvent.getLocation();
      if (!StringUtil.isBasicallyEmpty(value)
          || !StringUtil.isBasicallyEmpty(parentValue))
      {
        prop = new VProperty(entity, "LOCATION");
        prop.setValue(value);
        entity.addProperty(prop);
      }
    }

    if (ctcap != null && ctcap.containsKey("CLASS")) {
      int securityLevel = exceptionEvent.getSecurityLevel();
      addClass(entity, securityLevel, deviceType);
    }

    // Same two-pass alarm selection as in toVCalEntity.
    for (int pass = 0; pass < 2; pass++) {
      boolean addedAlarm = false;
      for (int i = 0; i < exceptionEvent.getAlarmCount(); i++) {
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVCalExceptionEntity", 3455, 0,
            "exception contains an alarm");
        TSSAlarm alarm = exceptionEvent.getAlarm(i);
        String data = null;
        prop = null;
        if (pass == 0) {
          switch (alarm.getType()) {
          case 0:
          case 20:
            if ((ctcap != null) && !ctcap.containsKey("AALARM")) {
              continue;
            }
            prop = new VProperty(entity, "AALARM");
            data = ";;0;" + alarm.getData();
            if (XLog.isLoggable(XLog.FINEST))
               XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                "ConvertTSSVCal", "toVCalExceptionEntity", 3480, 0,
                "exception AALARM=" + alarm.getData());
            break;
          case 10:
            if ((ctcap != null) && !ctcap.containsKey("MALARM")) {
              continue;
            }
            prop = new VProperty(entity, "MALARM");
            data = ";;0;" + alarm.getAlarmDest() + ";" + alarm.getReminder();
            break;
          case 60:
            if ((ctcap != null) && !ctcap.containsKey("PALARM")) {
              continue;
            }
            prop = new VProperty(entity, "PALARM");
            data = ";;0;" + alarm.getData();
            break;
          case 70:
            if ((ctcap != null) && !ctcap.containsKey("DALARM")) {
              continue;
            }
            prop = new VProperty(entity, "DALARM");
            data = ";;0;" + alarm.getData();
          }
        } else if (!addedAlarm) {
          if ((ctcap == null) || ctcap.containsKey("AALARM")) {
            prop = new VProperty(entity, "AALARM");
            data = ";;0;" + alarm.getData();
          } else if ((ctcap != null) && ctcap.containsKey("DALARM")) {
            prop = new VProperty(entity, "DALARM");
            data = ";;0;" + alarm.getData();
          } else if ((ctcap != null) && ctcap.containsKey("PALARM")) {
            prop = new VProperty(entity, "PALARM");
            data = ";;0;" + alarm.getData();
          } else if ((ctcap != null) && ctcap.containsKey("MALARM")) {
            prop = new VProperty(entity, "MALARM");
            data = ";;0;" + alarm.getAlarmDest() + ";" + alarm.getReminder();
          }
        }
        if (prop == null)
          continue;

        entity.addProperty(prop);
        if (deviceType.isSymbianDevice()) {
          prop.addParameter(new Parameter("TYPE", "X-EPOCSOUND"));
        }
        addedAlarm = true;

        Date startDate;
        // the alarm is relative to the rescheduled time
        if (isEvent || exceptionEvent.isValidExceptionTime()) {
          // toVException always passes isEvent as true, so the exception time is the base for the
          // alarm.
          startDate = exceptionEvent.getExceptionDateTime().getDate(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
        } else {
          startDate = TSSDate.TSSDATE0.getDate();
        }
        int alarmOffset = alarm.getTimeNokia();
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVCalExceptionEntity", 3555, 0,
            "startdate=" + startDate);
        Date alarmTime = new Date(startDate.getTime() 
            - (1000L * alarmOffset));
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVCalExceptionEntity", 3557, 0,
            "alarmTime= " + alarmTime);

        String alarmTimeISO8601 = getAlarmISO8601Time(exceptionEvent, ctcap,
          isEvent, prefTimeZone, deviceType, alarmTime, deviceType
            .isSymbianDevice());
        prop.setValue(alarmTimeISO8601 + data);
      }

      if (addedAlarm)
        break;
    }

    // the exception carries the UID of its parent
    if (((ctcap == null) || ctcap.containsKey("UID")) && (uid != null)) {
      // The parent's UID goes through the same control-character and Base64 test as in
      // toVCalEntity.
      prop = new VProperty(entity, "UID");
      entity.addProperty(prop);
      String value = uid.toString();
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "toVCalExceptionEntity", 3574, 0,
          "toVCalEntity UID = " + value +
          " and isBase64 = " + Base64.isBase64Guess(value));
      if (isBinaryUID(value) || (!Base64.isBase64Guess(value))) {
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVCalExceptionEntity", 3577, 0,
            "IBM_SYNC_CLIENT & !isBase64;UID decoded=" + value);
        String value_encoded = Base64.encode(uid.getByteValue());
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "toVCalExceptionEntity", 3579, 0,
            "IBM_SYNC_CLIENT; UID encoded=" + value_encoded);
        prop.setValue(value_encoded);
      }
      else {
        prop.setValue(value);
      }
    }

    // attendees
    if ((ctcap == null) || ctcap.containsKey("ATTENDEE")) {
      // Exception attendees are written with name, STATUS and RSVP only. There is no ROLE and no
      // ParamName check, and members with role 0x40 are not skipped.
      List v = exceptionEvent.getAttendees();
      if ((v != null) && !v.isEmpty()) {
        for (int i = 0; i < v.size(); i++) {
          BaseMember member = (BaseMember) v.get(i);
          prop = new VProperty(entity, "ATTENDEE");
          prop.setValue(member.getName());
          entity.addProperty(prop);
          switch (member.getStatus()) {
          case 0:
          case 0x14: // tentative
            prop.addParameter(new Parameter("STATUS", "TENTATIVE"));
            break;

          case 1: // accepted
            prop.addParameter(new Parameter("STATUS", "CONFIRMED"));
            break;

          case 16: // needs action
            prop.addParameter(new Parameter("STATUS", "NEEDS ACTION"));
            break;

          case 19: // delegated
            prop.addParameter(new Parameter("STATUS", "DELEGATED"));
            break;

          case 4: // decline
            prop.addParameter(new Parameter("STATUS", "DECLINED"));
            break;

          case 0x11: // completed
            prop.addParameter(new Parameter("STATUS", "COMPLETED"));
            break;
          }

          switch (member.getRSVP()) {
          case 0:
            prop.addParameter(new Parameter("RSVP", "NO"));
            break;

          case 1:
            prop.addParameter(new Parameter("RSVP", "YES"));
            break;
          }
        }
      }
    }
  } // end of method toVCalExceptionEntity()

  /**
   * Formats the alarm moment in one of three ways. It uses the event's own zone when local time
   * applies or ctcap lists LOCALALARM. It writes an explicit UTC string ending in Z when isNokia
   * is set and the item is a task or an all-day event. Otherwise it uses the zoneless
   * formatDateTime overload. Callers pass isSymbianDevice() as isNokia.
   */
  protected static String getAlarmISO8601Time(TSSEvent event, Map ctcap,
                                              boolean isEvent,
                                              TimeZone prefTimezone,
                                              DeviceType deviceType,
                                              Date alarmTime, boolean isNokia) {
    String alarmTimeISO8601;
    boolean ctcapForceLocal = (ctcap != null) &&ctcap.containsKey("LOCALALARM");
    if (useLocalTime(deviceType, prefTimezone) || ctcapForceLocal) {
      // send alarms in the event's local time
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "getAlarmISO8601Time", 3689, 0,
          "Use local time:" + ctcapForceLocal);
      alarmTimeISO8601 = Property.Dates.formatDateTime(
        alarmTime, event.getTimeZone());
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "getAlarmISO8601Time", 3691, 0,
          "Use local alarmTimeIS08601= " + alarmTimeISO8601);
    } else {
      if (isNokia && (!isEvent || event.isAllDay())) {
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "getAlarmISO8601Time", 3675, 0,
            "isSymbianTask or All Day (GMT)");

        // A new formatter is made for each call, fixed to GMT and English, so 09:45 UTC ends in
        // T094500Z.
        SimpleDateFormat df = 
          new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        alarmTimeISO8601 = df.format(alarmTime);
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "getAlarmISO8601Time", 3679, 0,
            "alarmTimeIS08601= " + alarmTimeISO8601);
      } else {
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "getAlarmISO8601Time", 3683, 0, "Use GMT");

        alarmTimeISO8601 = Property.Dates.formatDateTime(alarmTime);
      }
    }
    return alarmTimeISO8601;
  }

  /**
   * Fills an exception from its child VEVENT. A missing or empty DESCRIPTION, SUMMARY or LOCATION
   * becomes an empty string, CLASS and alarms are read with alarms measured from the exception
   * time, and the parent's zone is used when the exception has none.
   */
  private static void fromVException(VCalEntity ventity, TSSEvent event,
                      TSSEvent parentEvent, boolean isEvent, TimeZone tz) {
    Property prop = ventity.getSingleProperty("DESCRIPTION");
    if (prop == null) {
      // a missing DESCRIPTION is taken as blank
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "fromVException", 3714, 0,
          "No DESCRIPTION in exception - using blank");
      event.setDescription("");
    } else {
      String value = prop.getValue();
      if ((value != null) && (value.length() > 0)) {
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "fromVException", 3722, 0,
            "exception contains DESCRIPTION=" + value +
            " with length=" + value.length());
        event.setDescription(value);
      } else {
        if (XLog.isLoggable(XLog.FINEST))
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "fromVException", 3727, 0,
            "exception contained DESCRIPTION with no value");
        event.setDescription("");
      }
    }

    prop = ventity.getSingleProperty("SUMMARY");
    if (prop == null) {
      // a missing SUMMARY is taken as blank
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "fromVException", 3735, 0,
          "No SUMMARY in exception - using blank");
      event.setSummary("");
    } else {
      String value = prop.getValue();
      if (value != null && value.length() > 0) {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "fromVException", 3743, 0,
            "exception contains SUMMARY=" + value +
            " with length=" + value.length());
        event.setSummary(value);
      } else {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "fromVException", 3748, 0,
            "exception contained SUMMARY with no value");
        event.setSummary("");
      }
    }

    prop = ventity.getSingleProperty("LOCATION");
    if (prop == null) {
      // a missing LOCATION is taken as blank
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "fromVException", 3756, 0,
          "No LOCATION in exception - using blank");
      event.setLocation("");
    } else {
      String value = prop.getValue();
      if ((value != null) && (value.length() > 0)) {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "fromVException", 3764, 0,
            "exception contains LOCATION=" + value +
            " with length=" + value.length());
        event.setLocation(value);
      } else {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
            "ConvertTSSVCal", "fromVException", 3769, 0,
            "exception contained LOCATION with no value");
        event.setLocation("");
      }
    }

    fromVCalClass(event, ventity.getSimpleProperty("CLASS"));

    // isException true makes addAlarm measure from the rescheduled time when that time is valid.
    addAlarm(ventity.getProperties("MALARM"), (byte) 10, event, isEvent, tz, true);
    addAlarm(ventity.getProperties("AALARM"), (byte) 20, event, isEvent, tz, true);
    addAlarm(ventity.getProperties("DALARM"), (byte) 70, event, isEvent, tz, true);
    addAlarm(ventity.getProperties("PALARM"), (byte) 60, event, isEvent, tz, true);

    Property[] props = ventity.getProperties("ATTENDEE");
    if (props != null) {
      for (Property element : props) {
        addAttendee(element, event);
      }
    }

    // An empty zone object counts as missing, so the parent's zone object is used.
    if (((event.getTZObject() == null) || event.getTZObject().isEmpty()) &&
        (parentEvent.getTZObject() != null)) 
    {
      // if exception contains no information about timezones, then
      // get the information from the parent
      event.setTZObject(parentEvent.getTZObject());
    }
  } // end of fromVException


  /**
   * Case-insensitive; an unknown or missing CLASS leaves the level as it was.
   */
  private static void fromVCalClass(TSSEvent event, String value) {
    if (value != null) {
      if ("PUBLIC".equalsIgnoreCase(value)) {
        event.setSecurityLevel(1);
      } else if ("PRIVATE".equalsIgnoreCase(value)) {
        event.setSecurityLevel(2);
      } else if ("CONFIDENTIAL".equalsIgnoreCase(value)) {
        event.setSecurityLevel(3);
      }
    }
  }

  /**
   * 0, 1 and 2 are kept; any other number, including 3 and negative values, becomes 3.
   */
  private static void fromVCalPriority(TSSEvent event, int priority) {
    switch (priority) {
    case 0: // none
      event.setPriority((byte) 0);
      break;
    case 1: // high
      event.setPriority((byte) 1);
      break;
    case 2: // average
      event.setPriority((byte) 2);
      break;

    default: // low
      event.setPriority((byte) 3);
      break;
    }
  }

  /**
   * Without STATUS, all-day events get 128, which toVCalEntity writes as TENTATIVE, and timed
   * events get 0. With STATUS, only TENTATIVE, in any case, gives 128.
   */
  private static void fromVCalStatus(TSSEvent event, String status) {
    if (status == null) {
      event.setTransparency((byte) (event.isAllDay() ? 128 : 0));
    } else {
      if ("TENTATIVE".equalsIgnoreCase(status)) {
        event.setTransparency((byte) 128);
      } else {
        event.setTransparency((byte) 0);
      }
    }
  }

  // **************************************************
  // private method fromVCalEXT
  //
  // store URL, UID, CATEGORIES, STATUS and the
  // extension properties known from ctcap as field pairs
  //
  // **************************************************
  private static void fromVCalEXT(VCalEntity entity, ActionRecord ao,
                                  Map ctcap) {
    // Field −30 is where toVCalEntity looks for the URL.
    String value = entity.getSimpleProperty("URL");
    if (value != null) {
      ao.addFieldPair(-30, new RawValue(value));
    }
    value = entity.getSimpleProperty("UID");
    if (value != null) {
      // A UID that Base64.isBase64Guess accepts is stored as its decoded bytes, otherwise as text.
      // toVCalEntity applies the reverse test when writing.
      boolean isBase64 = Base64.isBase64Guess(value);
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
           "ConvertTSSVCal", "fromVCalEXT", 1791, 0,
           "fromICalEXT UID=" + value + " and isBase64=" + isBase64);
      if (isBase64) {
        ao.addFieldPair("UID", new RawValue(
                        Base64.decode(value)));
      } else {
        ao.addFieldPair("UID", new RawValue(value));
      }
    }
    value = entity.getSimpleProperty("CATEGORIES");
    if (value != null) {
      // Stored under Category, which toVCalEntity writes back over CATEGORIES.
      ao.addFieldPair("Category", new RawValue(value));
    }
    
    value = entity.getSimpleProperty("STATUS");
    if (value != null) {
      // Field −208 keeps the raw STATUS text, which toVCalEntity writes back.
      ao.addFieldPair(-208, new RawValue(value));
    }
    // without ctcap no extension properties are stored
    if (null == ctcap)
      return;

    // now fill out extensions
    Iterator i = ctcap.keySet().iterator();
    // Only X- properties the client lists in ctcap are stored, the same set toVCalEntity writes
    // back.
    while (i.hasNext()) {
      String propname = (String) i.next();
      if (!propname.startsWith("X-"))
        continue;
      value = entity.getSimpleProperty(propname);
      if (value == null)
        continue;
      ao.addFieldPair(propname, new RawValue(value));
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
          "ConvertTSSVCal", "fromVCalEXT", 1828, 0,
          "adding extension property:" + propname);
    }
  }
}
