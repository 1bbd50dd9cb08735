/*
 * Converts calendar data in both directions between the TSS record types (UpdateEvent, UpdateTask
 * and UpdateNote, with their TSSEvent data) and the parsed iCalendar model (ICal with VEVENT,
 * VTODO, VJOURNAL, VTIMEZONE and VALARM entities), using only static methods. Inbound, fromIEvent
 * and fromITodo first fix the component's time zone and dates. They then pass the shared
 * properties to fromICalEntity, the RRULE, RDATE, EXDATE and RECURRENCE-ID components to
 * fromIRecurring, and the loose properties to fromICalEXT, which stores them as field pairs on the
 * finished record. Outbound, toIEvent and toITodo build a fresh ICal, write the dates and call
 * toICalEntity. They encode the first TSSRecurring as an RRULE, turn exceptions into extra
 * components or EXDATE/RDATE lists, and add a VTIMEZONE last when local times were written. The
 * ctcap map of property names the device supports gates most properties in both directions; for
 * most of them a null ctcap means the property is handled.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.Action.UpdateNote;
import com.pelrara.sync.TSS.Action.UpdateTask;
import com.pelrara.sync.TSS.SyncMLServer.imc.IAlarm;
import com.pelrara.sync.TSS.SyncMLServer.imc.ICal;
import com.pelrara.sync.TSS.SyncMLServer.imc.ICalEntity;
import com.pelrara.sync.TSS.SyncMLServer.imc.IEvent;
import com.pelrara.sync.TSS.SyncMLServer.imc.IJournal;
import com.pelrara.sync.TSS.SyncMLServer.imc.IParser;
import com.pelrara.sync.TSS.SyncMLServer.imc.IProperty;
import com.pelrara.sync.TSS.SyncMLServer.imc.IRecur;
import com.pelrara.sync.TSS.SyncMLServer.imc.ITimezone;
import com.pelrara.sync.TSS.SyncMLServer.imc.ITimezoneObservance;
import com.pelrara.sync.TSS.SyncMLServer.imc.ITodo;
import com.pelrara.sync.TSS.SyncMLServer.imc.Parameter;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.OnlineMeeting;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAlarm;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSMember;
import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.TSS.TSSDataTypes.TimeZoneObject;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.JSoupUtil;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.TSSRecurringGenerator;
import com.pelrara.sync.dca.events.TimeZoneUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.NumberList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDayList;
import net.fortuna.ical4j.model.parameter.Value;

/**
 * The class holds no instance state: every method is static, and the constructor is protected, so
 * only subclasses or classes in this package can create an instance.
 */
public class ConvertTSSICal {

    /**
     * The "text/calendar" MIME type.
     */
    public final static String MIMETYPE = "text/calendar";
    
    /**
     * Supplies the random number embedded in each multipart boundary string that fromICalEXT
     * builds for attachments, next to the current time string.
     */
    private static final Random rand = new Random();

    // day-of-week bits for Saturday and Sunday
    private static final short WEEKENDS = 96;

    // day-of-week bits for Monday to Friday
    private static final short WEEKDAYS = 31;

    /*
     * Protected constructor, only used by subclasses.
     */
    protected ConvertTSSICal(){
    	
    }
    
    
    /** 
     * Converts an iCalendar to a TSSNote.
     * 
     * @param ijournal the journal to convert
     * @param deviceRecordID unique ID to reference note
     * @param recordModTime modification time for action (null => current time)
     * @param folder the folder for this action record
     * @return TSSNote 
     */
    public static UpdateNote fromIJournal(IJournal ijournal, DeviceRecordID deviceRecordID,
            TSSDate recordModTime, String folder, TimeZone prefTimezone, Map ctcap)
    { 
    	// The modification time is chosen in this order: the value passed in, then the journal's
    	// LAST-MODIFIED parsed in the preferred zone, then the current time. fromIEvent and
    	// fromITodo repeat the same three-step choice.
    	if (recordModTime == null) {
    		String value = ijournal.getSimpleProperty("LAST-MODIFIED");
    		if (value != null) {
    			recordModTime = new TSSDate(Property.Dates.getDateValue(value, prefTimezone));
    		} else {
    			recordModTime = new TSSDate();
    		}
    	}
        if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIJournal",129,0," this IS FROM IJOURNAL:::: ");
        }
        
        
        // SUMMARY and DESCRIPTION are read as single properties; a missing property gives a null
        // text, which is handed to UpdateNote as it is.
        Property prop = ijournal.getSingleProperty("SUMMARY");
        String summary = (prop == null) ? null : prop.getValue();
        if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIJournal",132,0," :::::::::::::: "+summary);
        }

        prop = ijournal.getSingleProperty("DESCRIPTION");
        String desc = (prop == null) ? null : prop.getValue();
        if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIJournal",136,0," :::::::::::::: "+summary);
        }
        // The summary becomes the note's title and the description its message; toIJournal writes
        // them back as SUMMARY and DESCRIPTION.
        UpdateNote note = new UpdateNote(deviceRecordID, recordModTime,
                folder, summary, desc);
        
        // Categories are copied only when the device lists CATEGORIES in ctcap or ctcap is null.
        // The value is kept as a raw field pair named Category, the name toIJournal looks up when
        // writing CATEGORIES.
        if (ctcap == null || ctcap.keySet().contains("CATEGORIES")){
	        prop = ijournal.getSingleProperty("CATEGORIES");
	        if ( prop != null )	{
	        	note.addFieldPair("Category", new RawValue(prop.getValue()));
	            if (XLog.isLoggable(XLog.FINEST)) {
        			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIJournal",146,0," added this category for this note:  "+ prop.getValue());
                }
	        }
        }
    	// CLASS is kept verbatim as the note's sensitivity, unlike events, where fromICalEntity
    	// maps it to a numeric security level; toIJournal writes the same string back.
    	String classValue = ijournal.getSimpleProperty("CLASS");
    	if (null != classValue){
    		note.setSensitivity(classValue);
    	}
        return note;
    }
    
    /**
     * Serializes the ICal built by toIEvent into iCalendar text through IParser. forceVTimezone is
     * passed on, so the caller can demand TZID-qualified local times and a VTIMEZONE even when the
     * device capabilities and configuration would lead to UTC.
     */
    public static String toICalEvent(ActionObject ao, Map ctcap, DeviceType deviceType,
            TimeZone prefTimezone, boolean forceVTimezone) throws IOException
    {
        StringWriter sw = new StringWriter();
        IParser.unparseICal(toIEvent(ao, prefTimezone, ctcap, deviceType, forceVTimezone), sw);
        return sw.toString();

    }

    /**
     * Converts an event record into an iCalendar.
     * 
     * @param ao event record
     * @return ICal serialization of the event
     * @throws IOException 
     */
    public static String toICalEvent(ActionObject ao, Map ctcap, DeviceType deviceType,
            TimeZone prefTimezone) throws IOException
    {
        // Same as the five-argument form with forceVTimezone false, so the time format depends
        // only on the configuration flag and on the VTIMEZONE keys in ctcap.
        StringWriter sw = new StringWriter();
        IParser.unparseICal(toIEvent(ao, prefTimezone, ctcap, deviceType, false), sw);
        return sw.toString();

    }
    
    public static String toICalTodo(ActionObject ao, Map ctcap, DeviceType deviceType, TimeZone prefTimeZone) throws IOException
    {
        // Serializes the single-VTODO calendar built by toITodo, including any extra VTODO
        // components for overridden instances.
        StringWriter sw = new StringWriter();
        IParser.unparseICal(toITodo(ao, ctcap, deviceType, prefTimeZone), sw);
        return sw.toString();

    }
    
    public static String toICalNote(ActionObject ao, Map ctcap)
    {
        // Serializes the VJOURNAL calendar built by toIJournal; unlike the event and task
        // variants, this path declares no IOException.
        StringWriter sw = new StringWriter();
        IParser.unparseICal(toIJournal(ao, ctcap), sw);
        return sw.toString();
    }

    /**
     * Converts an iCalendar to an EventRecord
     * 
     * @param ical the iCalendar to convert
     * @param deviceRecordID unique ID to reference event
     * @param recordModTime modification time for action (null => current time)
     * @param folder the folder for this action record
     * @return EventRecord 
     * @throws IOException 
     */
    public static UpdateEvent fromIEventString(String ical, DeviceRecordID deviceRecordID,
            TSSDate recordModTime, String folder,TimeZone prefTimezone) throws IOException{
    	// Parses the whole text and converts the first VEVENT as the master; any further VEVENTs
    	// in the same calendar are still seen by fromIRecurring as RECURRENCE-ID overrides of it.
    	// ctcap is null, so capability-gated properties are read. A DeviceType built from 0 is
    	// used, and the text's bytes in the platform default charset are passed as the stream that
    	// fromIEvent keeps only for one device family.
    	ICal cal = IParser.parseICal(new StringReader(ical));
    	return fromIEvent(cal.getEvents()[0], deviceRecordID, recordModTime, folder, prefTimezone, null, new DeviceType(0) 
    			, new ByteArrayInputStream(ical.getBytes()));
    }
    
    /**
     * Converts an iCalendar to an EventRecord
     * 
     * @param ievent the event to convert
     * @param deviceRecordID unique ID to reference event
     * @param recordModTime modification time for action (null => current time)
     * @param folder the folder for this action record
     * @return EventRecord 
     * @throws IOException 
     */
    public static UpdateEvent fromIEvent(IEvent ievent, DeviceRecordID deviceRecordID,
    		TSSDate recordModTime, String folder, TimeZone prefTimezone, Map ctcap, DeviceType deviceType, InputStream icalStream) throws IOException
    {
    	// Fills the TSSEvent in a fixed order: zone and TZ object, modification time, start and
    	// end, the optional kept stream and RECURRENCE-ID, shared fields, recurrence, and then the
    	// record's field pairs. Returns null when the VEVENT has no DTSTART. An unknown TZID and
    	// malformed recurrence parts propagate as IllegalArgumentException from getTimeZone and
    	// fromIRecurring.
    	TSSEvent event = new TSSEvent();
    	ICal ical = ievent.getICal();

        // Do not trust the TZID of the VEVENT, but get the one specified in the DTSTART property 
        TimeZone xprefTimeZone = fromXIBMVTIMEZONE(ievent, prefTimezone);
        // The zone starts as the preferred zone, replaced by the zone named in the component's X-
        // VTIMEZONE property when that is present; it is overwritten below once the TZID of
        // DTSTART is known.
        TimeZone tz = xprefTimeZone;

        String tzid = null;

        // tzid is still null here, so fromITimezone takes the calendar's first VTIMEZONE when no
        // lookup by ID succeeds. Only a calendar without any VTIMEZONE leaves the event with a TZ
        // object derived from the Java zone chosen above.
        if (!fromITimezone(ical, tzid, event)) {
            event.setTZObject(TimeZoneUtil.timeZone2TimeZoneObject(xprefTimeZone));
        }

        // Same modification-time fallback as fromIJournal. LAST-MODIFIED is parsed in the
        // preferred or X- property zone, because the DTSTART zone is not known yet at this point.
        if (recordModTime == null) {
    		String value = ievent.getSimpleProperty("LAST-MODIFIED");
    		if (value != null) {
    			recordModTime = new TSSDate(Property.Dates.getDateValue(value, xprefTimeZone));
    		} else {
    			recordModTime = new TSSDate();
    		}
    	}

        // One GMT calendar is handed to every TSSDateFormat conversion in this call, so the date
        // formatting for the whole event shares a single Calendar instance.
        Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        Property prop = ievent.getSingleProperty("DTSTART");
        // Without DTSTART the event cannot be placed in time, so the method returns null instead
        // of a record, and callers have to test for it.
        if (prop == null) {
            if (XLog.isLoggable(XLog.FINEST)) {
    			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIEvent",273,0,"Bad request from client - VEVENT with no DTSTART");
            }
        	return null;
        }
        String value = prop.getValue();

        // The TZID parameter of DTSTART decides the zone for all date parsing below. getTimeZone
        // throws IllegalArgumentException when a TZID names no VTIMEZONE. With no TZID it returns
        // the first VTIMEZONE's zone, or null, in which case the preferred or X- property zone is
        // kept.
        tzid = prop.getSimpleParameter("TZID");

        tz = getTimeZone(ical, tzid);
        if (tz == null) {
            tz = xprefTimeZone;
        }

        // A DTSTART without 'T' is a DATE value: the event is flagged all-day, and the start is
        // pinned to 04:00 in the chosen zone, so a value D is stored as D at 04:00 local time.
        if (value.indexOf('T') < 0) {
            event.setIsAllDay(true);
            value = value + "T040000";
        }
        // The start instant is stored through TSSDateFormat, and hasStartDate is set because later
        // steps such as fromIAlarm and fromIRecurring branch on it.
        event.setStartDateTime(new TSSDateFormat(Property.Dates.getDateValue(value, tz),reUse));
        event.setHasStartDate(true); 

        // GET EVENT DURATION
        String value1 = ievent.getSimpleProperty("DTEND");
        // A DATE DTEND is exclusive in iCalendar. It is set to 20:00 on its date and then moved
        // back 24 hours, so a DTEND of D+1 gives an end at 20:00 on D, inside the event's last
        // day. adjustAllDayDTENDtoIEvent adds the extra day again when writing DTEND out.
        if (value1 != null) {
            if (value1.indexOf('T') < 0) {
                event.setIsAllDay(true);
                value1 = value1 + "T200000";
                Date dt = Property.Dates.getDateValue(value1, tz);
                dt.setTime(dt.getTime()-(24*60*60*1000));
                event.setEndDateTime(new TSSDateFormat(dt, reUse));
            } else {
                Date dt = Property.Dates.getDateValue(value1, tz);
              event.setEndDateTime(new TSSDateFormat(dt,reUse));
            }
        }
        // DURATION is evaluated after DTEND, so when a component carries both, the end computed
        // from DURATION replaces the DTEND value. The duration is added to the stored start in the
        // event zone.
        value1 = ievent.getSimpleProperty("DURATION");
        if (value1 != null) {
            Date start = event.getStartDateTime().getDate(reUse);
            Date end = Property.Dates.advanceDuration(value1, start, tz);
            event.setEndDateTime(new TSSDateFormat(end,reUse));
        }

        // keep the client's iCal stream and RECURRENCE-ID for Outlook SyncML devices
        if (deviceType.isOutlookSyncMLDevice() && null != icalStream) {
        	// The original stream is attached to the event as it was received. A RECURRENCE-ID on
        	// this converted VEVENT additionally marks the update as one that concerns a single
        	// instance.
        	event.setIcalStream(icalStream);
        	prop = ievent.getSingleProperty("RECURRENCE-ID");
        	if (null != prop) {
	            if (XLog.isLoggable(XLog.FINEST)) {
	    			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIEvent",314,0,"HTMO recurrence-id instance only update: " + prop.getValue());
	            }
        		// getRecurrenceIDDate parses the RECURRENCE-ID in the zone of its own TZID,
        		// falling back to the first VTIMEZONE or the event's zone, and that instant is
        		// stored as the HTMO recurrence ID.
        		Calendar ridDate = getRecurrenceIDDate(prop.getValue(), event, prop, tz, ical);
        		event.setHTMORecurrenceID(new TSSDateFormat(ridDate.getTime(), reUse));
        	}	
        }
        
        // Set all of the fields that are in both events and tasks
        fromICalEntity(ievent, event, tz, ctcap, deviceType, true, false, reUse, null);

        // process RRULE and related properties
        fromIRecurring(ievent, ical, event, tz, ctcap, deviceType, true, null);

        // Event Record
        UpdateEvent ao = new UpdateEvent(deviceRecordID,recordModTime,folder,event);
    	// fromICalEXT needs the UpdateEvent itself, because its values become field pairs of the
    	// record rather than TSSEvent fields, so it can only run after the record is constructed.
    	fromICalEXT(ievent,ao, ctcap);

    	return ao;
    }


    /**
     * Fills asf with the field names requested for conversion: a fixed set, plus every ctcap key
     * starting with X-, so that the X- fields toICalEntity later copies out are available. A null
     * ctcap adds only the fixed names.
     */
    public static void getFields(Collection<String> asf, Map ctcap) {
        asf.add("!Event");
        asf.add("!Task");
        asf.add("!Summary");
        asf.add("!Description");
        asf.add("Category");
        asf.add("Status");
        if (ctcap != null) {
            Iterator i = ctcap.keySet().iterator();
            while (i.hasNext()) {
            	String prop = (String) i.next();
            	if (prop.startsWith("X-")){
            		asf.add(prop);
            	}
            }
        }
        asf.add("Web");
        asf.add("Comment");
        asf.add("UID");
        asf.add("!Attachment");
    }

    /**
     * Turns the RRULE of a VEVENT or VTODO into one TSSRecurring on the event. It then folds the
     * RDATE and EXDATE lists into added instances, cancellations or moved instances, and converts
     * the other components of the same calendar that carry a RECURRENCE-ID into exceptions.
     * Without an RRULE the method returns at once, so RDATE, EXDATE and override components are
     * then ignored. An unsupported FREQ and malformed BYDAY, BYMONTHDAY, BYMONTH or INTERVAL
     * values throw IllegalArgumentException.
     */
    protected static void fromIRecurring(
    		ICalEntity ievent, ICal ical, TSSEvent event,
    		TimeZone tz, Map ctcap, DeviceType deviceType, boolean isEvent, List<AttachmentObj> attachmentList) throws IOException {
        // The shared GMT calendar is created before the early return; a component without RRULE
        // leaves the event unchanged.
        Property rruleProp = ievent.getSingleProperty("RRULE");
        Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        if (rruleProp == null) return;

        String rrule = rruleProp.getValue();

        // An RRULE that carries its own TZID overrides the zone passed in for everything below; an
        // unknown TZID throws from getTimeZone.
        String rrTzid = rruleProp.getSimpleParameter("TZID");
        TimeZone rrTz = getTimeZone(ical, rrTzid);
        if (rrTz != null) {
            tz = rrTz;
        }

        // create a parser for this RRULE
        IRecur irecur = new IRecur(rrule);
        TSSRecurring recur = new TSSRecurring();

        // The recurrence is anchored on the start for events and for tasks with a start date, and
        // on the due date for tasks without one.
        TSSDateFormat startTime = null;
        if (isEvent || event.hasStartDate() == true)
        {
        	startTime = event.getStartDateTime();
        }
        else
        {
        	startTime = event.getDueDateTime(reUse);
        }

        recur.setStartDateTime(startTime);

        // FREQ is required
        String value = irecur.getSimpleParameter("FREQ");
        // FREQ maps to TSS codes DAILY 1, WEEKLY 2, MONTHLY 3 and YEARLY 4, which
        // toIRecurringFromTSSRecurring maps back. Any other frequency, including finer ones such
        // as HOURLY, and a missing FREQ throw.
        if ("YEARLY".equals(value)){
            recur.setFrequency((byte) 4);
        }
        else if ("MONTHLY".equals(value)){
            recur.setFrequency((byte) 3);
        }
        else if ("WEEKLY".equals(value)){
            recur.setFrequency((byte) 2);
        }
        else if ("DAILY".equals(value)){
            recur.setFrequency((byte) 1);
        }
        else {
            throw new IllegalArgumentException("invalid or unsupported FREQ");
        }

        // UNTIL depends on its form. A date-time value is parsed in the zone. A date-only value on
        // a timed event means the last second of that day: year, month and day are read from the
        // value parsed as UTC, and the local time is set to 23:59:59. For all-day events and for
        // tasks, a date-only value becomes 20:00 on that date in the zone.
        value = irecur.getSimpleParameter("UNTIL");
        if (value != null) {
            if (value.indexOf((int)'T') >= 0) {
               TSSDate until = new TSSDate(Property.Dates.getDateValue(value, tz));
               recur.setUntil(until);
            }
            else if (isEvent && !event.isAllDay()){
                Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calUTC.setTime(Property.Dates.getDateValue(value));
                Calendar calLocal = Calendar.getInstance(tz);

                calLocal.set(Calendar.YEAR, calUTC.get(Calendar.YEAR));
                calLocal.set(Calendar.MONTH, calUTC.get(Calendar.MONTH));
                calLocal.set(Calendar.DATE, calUTC.get(Calendar.DATE));
                calLocal.set(Calendar.HOUR_OF_DAY,23);
                calLocal.set(Calendar.MINUTE,59);
                calLocal.set(Calendar.SECOND,59);
                calLocal.set(Calendar.MILLISECOND,0);

                
                recur.setUntil(new TSSDate(calLocal.getTime()));
            }else {
                Date dt = Property.Dates.getDateValue(value + "T200000", tz);
                recur.setUntil(new TSSDate(dt));
            }
        }
        // COUNT is parsed without a guard, so a non-numeric value throws NumberFormatException out
        // of this method, whereas a bad INTERVAL is wrapped in IllegalArgumentException.
        value = irecur.getSimpleParameter("COUNT");
        if (value != null) {
            recur.setCount(Integer.parseInt(value));
        }

        value = irecur.getSimpleParameter("INTERVAL");
        if (value != null) {
            try {
                recur.setInterval(Integer.parseInt(value));
            }
            catch (NumberFormatException e) {
            	throw new IllegalArgumentException("bad INTERVAL", e);
            }
        }

        // Each BYDAY token is a two-letter day, optionally preceded by an ordinal. The day sets
        // one bit in days (MO 1, TU 2, WE 4, TH 8, FR 0x10, SA 0x20, SU 0x40), and the ordinal n
        // sets bit n-1 in weeks, with any negative ordinal treated as week 5. Example:
        // BYDAY=2TU,-1FR gives days 0x12 and weeks 0x02|0x10 = 0x12.
        Parameter[] params = irecur.getParameters("BYDAY");
        if (params != null && params.length > 0) {
            short days = 0;
            byte weeks = 0;
            for (Parameter p: params) {
                String tok = p.getValue();
                // The day is always the last two characters, so whatever precedes them, for
                // example -1, is read as the ordinal.
                String day = tok.substring( tok.length() - 2);

                if ("SU".equals(day)) {
                    days |= 0x40;
                }
                else if ("MO".equals(day)) {
                    days |= 1;
                }
                else if ("TU".equals(day)) {
                    days |= 2;
                }
                else if ("WE".equals(day)) {
                    days |= 4;
                }
                else if ("TH".equals(day)) {
                    days |= 8;
                }
                else if ("FR".equals(day)) {
                    days |= 0x10;
                }
                else if ("SA".equals(day)) {
                    days |= 0x20;
                }
                else {
                    throw new IllegalArgumentException("bad BYDAY");
                }

                // A token without an ordinal, such as plain MO, makes parseInt fail on an empty
                // string. That is caught and logged and weeks is left unchanged, so a plain day
                // list leaves weeks at 0.
                try {
                    int week = Integer.parseInt(tok.substring(0, tok.length() - 2));
                    if (week < 0) {
                        week = 5;
                    }
                    weeks |= 1 << (week - 1);
                } catch (NumberFormatException e) {
                    if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIRecurring",529,0,"No number after byDay");
                    }
                }

            }

            // Using BYSETPOS as an alternative to BYDAY	    
            if (weeks == 0){
                // BYSETPOS is consulted only when BYDAY carried no ordinals. Each position sets
                // the same week bit an ordinal would, with -1 and any other negative value mapping
                // to week 5 (bit 0x10); a non-numeric position is logged and skipped.
                params = irecur.getParameters("BYSETPOS");
                if (params != null){
                    for (Parameter p: params) {
                        try {
                            String tok = p.getValue();
                            int week = Integer.parseInt(tok);
                            // we get -1 for the last week
                            if (week< 0){
                                week = 5;
                            }
                            weeks |= 1 << (week - 1);
                        }
                        catch (NumberFormatException e) {
		
                            if (XLog.isLoggable(XLog.SEVERE)) {
        						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIRecurring",551,0,e);
                            }
                        }
                    }
                }
                // When positions exist, a complete weekend or weekday set is replaced by one flag
                // bit: SA+SU (0x60) becomes 0x100 and MO to FR (0x1F) becomes 0x200. Example:
                // BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1 gives days 0x200 and weeks 0x10, which
                // toIRecurringFromTSSRecurring expands back to the same BYDAY and BYSETPOS.
                if (weeks != 0){
                    // if weekends or weekdays are selected.
                    if ((days & WEEKENDS) == WEEKENDS){
                        // weekend days are selected.
                        days |= 0x100;
                        days &= ~WEEKENDS;
                    }
                    if ((days & WEEKDAYS) == WEEKDAYS){
                        // weekdays are selected.
                        days |= 0x200;
                        days &= ~WEEKDAYS;
                    }
                }
            }
            recur.setDaysOfWeek(days);
            recur.setWeeksOfMonth(weeks);
        }

        // BYMONTHDAY day n sets bit n-1. The value -1 is mapped to 32, so the last day sets bit
        // 31, the sign bit of the int, and other negative values are skipped. Example:
        // BYMONTHDAY=15,-1 gives 0x4000 | 0x80000000.
        params = irecur.getParameters("BYMONTHDAY");
        if (params != null && params.length > 0) {
            int days = 0;
            for (Parameter p: params) {
                int day;
                try {
                    day = Integer.parseInt(p.getValue());
                }
                catch (NumberFormatException e) {
                	throw new IllegalArgumentException("bad BYMONTHDAY", e);
                }
                if (day == -1) {
                    day = 32;
                }
                if (day >= 0) {
                    days |= 1 << (day - 1);
                }
            }
            recur.setDaysOfMonth(days);
        }
        else if (((recur.getFrequency() == 4) ||  (recur.getFrequency() == 3)) && recur.getDaysOfWeek()==0) {
        	// MONTHLY or YEARLY rules with neither BYMONTHDAY nor BYDAY repeat on the start's day
        	// of the month, read in GMT for all-day events and in the zone otherwise; a start on
        	// the 15th gives 1 << 14.
        	boolean isAllDay = event.getIsAllDay();
    		Calendar cal;
    		if (isAllDay){
    			cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    		}
    		else{
    			cal = Calendar.getInstance(tz);
    		}
       		cal.setTime(event.getStartDateTime().getDate(reUse));
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIRecurring",614,0,"event is all day:?"+isAllDay);
            }
            int dayOfMonth = cal.get(Calendar.DATE);
            dayOfMonth--;
        	recur.setDaysOfMonth(1 << (dayOfMonth));
        }
        else if (recur.getFrequency() == 2  && recur.getDaysOfWeek()==0 && recur.getDaysOfMonth()==0){
        	// A WEEKLY rule with no BYDAY and no month days repeats on the weekday of the
        	// recurrence start, converted to the TSS day bit by TSSRecurringGenerator.
        	Calendar cal;
        	if (event.getIsAllDay()){
        		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        	}
        	else{
        		cal = Calendar.getInstance(tz);
        	}
       		cal.setTime(recur.getStart().getDate());
        	recur.setDaysOfWeek(TSSRecurringGenerator.javaDayOfWeekToTssDayOfWeek(cal.get(Calendar.DAY_OF_WEEK)));
        }

        // BYMONTH m sets bit m-1 of a short, so BYMONTH=3 gives 4 and BYMONTH=12 gives 0x800. A
        // non-numeric month throws.
        params = irecur.getParameters("BYMONTH");
        if (params != null && params.length > 0 ){
            short months = 0; 
            for (Parameter p: params) {
                int month;
                try {
                    month = Integer.parseInt(p.getValue());
                    months |= 1 << (month - 1);
                }
                catch (NumberFormatException e) {
                	throw new IllegalArgumentException("bad BYMONTH", e);
                }
            }
            recur.setMonthsOfYear(months);
        }
        else if (recur.getFrequency() == 4){
            // A YEARLY rule without BYMONTH takes the month of the start in the zone, and also
            // takes its day of the month if no day rule was derived yet.
            Calendar cal = Calendar.getInstance(tz);
    		cal.setTime(event.getStartDateTime().getDate(reUse));
            recur.setMonthsOfYear((short) (1 << (cal.get(Calendar.MONTH))));
            if (recur.getDaysOfMonth() == 0 && recur.getDaysOfWeek() == 0){
                recur.setDaysOfMonth(1 << (cal.get(Calendar.DAY_OF_MONTH)-1));
            }
        }
        // The recurrence is stored before the RDATE and EXDATE pass, which reads only the event's
        // start and zone.
        event.addRecurring(recur);
        
        // rdate collects added instances and xdate removed ones; an EXDATE that equals an RDATE
        // cancels that RDATE instead of being recorded.
        List<Date> rdate = new ArrayList<Date>();
        List<Date> xdate = new ArrayList<Date>();

        // RDATE and EXDATE may each repeat and hold comma-separated lists. A date-only entry gets
        // 04:00 appended, the same time an all-day DTSTART receives, and entries that parse to
        // null are skipped.
        Property[] multiproplist = ievent.getProperties("RDATE");
        if (multiproplist != null){
	        for (Property onerdate : multiproplist) {
		        value = onerdate.getValue();
		    	if (value != null) {
		            StringTokenizer st = new StringTokenizer(value, ",");
		            while (st.hasMoreTokens()) {
		            	String dateVal = st.nextToken();
		                if (dateVal.indexOf('T') < 0) {
		                	dateVal = dateVal + "T040000";
		                }
		                Date date = Property.Dates.getDateValue(dateVal, tz);
		                if (date != null) {
		                    rdate.add(date);
		                }
		            }
		        }
	        }
        }
		multiproplist = ievent.getProperties("EXDATE");
        if (multiproplist != null){
        	for (Property onexdate : multiproplist) {
		        value = onexdate.getValue();
		    	if (value != null) {
		            StringTokenizer st = new StringTokenizer(value, ",");
		            while (st.hasMoreTokens()) {
		            	String dateVal = st.nextToken();
		                if (dateVal.indexOf('T') < 0) {
		                	dateVal = dateVal + "T040000";
		                }
		                Date date = Property.Dates.getDateValue(dateVal, tz);
		                if (date == null) continue;
		                
		                // The match with an RDATE is by exact instant, so only an EXDATE at the
		                // same moment removes it.
		                if (rdate.contains(date)) {
		                	rdate.remove(date);
		                } else {
		                    // An EXDATE with no matching RDATE keeps its date but takes the
		                    // master's local time of day, so an EXDATE given at a different hour
		                    // still names the instance on that date.
		                    Calendar cal = Calendar.getInstance(tz);
		                    Calendar cal2 = Calendar.getInstance(tz);
		                    cal.setTime(date);
		                    cal2.setTime(event.getStartDateTime().getDate(reUse));
		                	cal.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
		                	cal.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
		                	cal.set(Calendar.SECOND, cal2.get(Calendar.SECOND));
		                	cal.set(Calendar.MILLISECOND, 0);
		                	Calendar extGMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		                	extGMT.setTime(cal.getTime());
		                	Calendar stGMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		                	stGMT.setTime(cal2.getTime());
		                    if (XLog.isLoggable(XLog.FINEST)) {
		    					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIRecurring",748,0,"extGMT "+extGMT.get(Calendar.HOUR_OF_DAY));
		                    }
		                    if (XLog.isLoggable(XLog.FINEST)) {
		    					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIRecurring",749,0,"stGMT "+stGMT.get(Calendar.HOUR_OF_DAY));
		                    }
		                	
		                	// Different GMT hours for the adjusted date and the start mean the two
		                	// lie on opposite sides of a daylight-saving change. For all-day
		                	// events the local hour is rolled by one, upward when the adjusted GMT
		                	// hour is lower, and an hour of 23 against a start at hour 0 counts as
		                	// lower. roll changes the hour without carrying into the date.
		                	if (extGMT.get(Calendar.HOUR_OF_DAY)!=stGMT.get(Calendar.HOUR_OF_DAY)){
		        	            if (XLog.isLoggable(XLog.FINEST)) {
		        					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIRecurring",753,0,"There is a DST conflict.");
		        	            }
		                	    int iExtGMT;
		                	    if (extGMT.get(Calendar.HOUR_OF_DAY)==23&& stGMT.get(Calendar.HOUR_OF_DAY)==0)
		                	    	iExtGMT = -1;
		                	    else
		                	    	iExtGMT = extGMT.get(Calendar.HOUR_OF_DAY);
		                		if (event.getIsAllDay()){
		                			cal.roll(Calendar.HOUR_OF_DAY, (iExtGMT < stGMT.get(Calendar.HOUR_OF_DAY)));
		                		}
		                	}
		                    date = cal.getTime();
		                	
		                	// After the move to the master's time, the EXDATE is checked against
		                	// the RDATE list again, because its original time may have hidden a
		                	// match.
		                	if (rdate.contains(date)) {
		                    	rdate.remove(date);
		                    } else {
		                        xdate.add(date);
		                    }
		                }
		            }
		        }
        	}
        }
        
        // RDATEs and EXDATEs are paired in order. While both lists have entries, each pair becomes
        // an exception whose exception time is the RDATE and whose start is the EXDATE, describing
        // one moved instance. Leftover RDATEs become added single events and leftover EXDATEs
        // cancellations. Example: two RDATEs and one EXDATE give one exception and one added
        // event.
        Iterator<Date> i = rdate.iterator();
        Iterator<Date> j = xdate.iterator();
        while (i.hasNext() || j.hasNext()) {
            if (!j.hasNext()) {
                event.addSingleEvent(new TSSDateFormat(i.next(), reUse));
            }
            else if (!i.hasNext()) {
                event.cancelSingleEvent(new TSSDateFormat(j.next(), reUse));
            }
            else {
                TSSEvent ex = new TSSEvent();
                ex.setExceptionDateTime(new TSSDateFormat(i.next(), reUse));
                ex.setStartDateTime(new TSSDateFormat(j.next(), reUse));
                ex.setTZObject(event.getTZObject());
                event.addException(ex);
            }
        }

        // For events, every other VEVENT in the calendar that carries a RECURRENCE-ID is taken as
        // an override of this series.
        if (isEvent) {
            IEvent[] iexs = ical.getEvents();
            for (IEvent iex: iexs) {
                // The master is skipped by object identity, so overrides are recognised by their
                // RECURRENCE-ID alone; UIDs are not compared.
                if (iex != ievent) {
                    Property prop = iex.getSingleProperty("RECURRENCE-ID");
                    if (prop != null) {
                        String rid = prop.getValue();
                        
                        if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIRecurring",813,0,"found exception RECURRENCE-ID:" + rid);
                        }

                        TSSEvent ex = new TSSEvent();

                        // The RECURRENCE-ID's own TZID picks the zone, with the master's zone used
                        // when getTimeZone finds none.
                        String tzid = prop.getSimpleParameter("TZID");
                        tz = getTimeZone(ical, tzid);
                        if (tz == null) {
                            tz = event.getTimeZone();
                        }

		        
		                // All-day overrides whose RECURRENCE-ID is midnight UTC or date-only are
		                // rewritten to 12:00 on the same date, which is then parsed as local time
		                // in the chosen zone.
		                if (isEvent == false && rid.indexOf('Z')>=0){
		                    rid = rid.substring(0, rid.indexOf('T')) + "T120000";
		                }
		                else if (event.isAllDay() && rid.indexOf("T000000Z")>0){
		                    rid = rid.substring(0, rid.indexOf('T')) + "T120000";
		                }
		                else if (event.isAllDay() && rid.indexOf('T') < 0) {
		                    rid = rid+ "T120000";
		                }
                        
                        // The override's original start is rebuilt from the RECURRENCE-ID date and
                        // the master's local time of day. If the parsed hour is more than 12 after
                        // the master's hour the date moves back one day, and more than 12 before
                        // it moves forward. Example: a RECURRENCE-ID at 23:00 against a master at
                        // 09:00 differs by 14, so the date steps back one day before the time is
                        // set to 09:00:00.
                        Calendar calLocal = Calendar.getInstance(tz);
                        calLocal.setTime(event.getStartDateTime().getDate(reUse));
                        int hr = calLocal.get(Calendar.HOUR_OF_DAY);
                        int min = calLocal.get(Calendar.MINUTE);
                        int sec = calLocal.get(Calendar.SECOND);
                        calLocal.setTime(Property.Dates.getDateValue(rid, tz));
                        if ((calLocal.get(Calendar.HOUR_OF_DAY)-hr) > 12 ){
                            calLocal.add(Calendar.DAY_OF_YEAR, -1);
                        }
                        else if ((calLocal.get(Calendar.HOUR_OF_DAY)-hr) < -12 ){
                            calLocal.add(Calendar.DAY_OF_YEAR, 1);
                        }
                        calLocal.set(Calendar.HOUR_OF_DAY, hr);
                        calLocal.set(Calendar.MINUTE, min);
                        calLocal.set(Calendar.SECOND, sec);
                        ex.setStartDateTime(new TSSDateFormat(calLocal.getTime(), reUse));

                        // The override's DTSTART is its new time and is stored as the exception
                        // date-time. A date-only value flags both the override and the master
                        // all-day and gets 04:00, as the master's DTSTART does.
                        prop = iex.getSingleProperty("DTSTART");
                        if (prop != null){
                            value = prop.getValue();
                            tzid = prop.getSimpleParameter("TZID");
                            tz = getTimeZone(ical, tzid);
                            
		                    if (value.indexOf('T') < 0) {
		        				event.setIsAllDay(true);
		        				ex.setIsAllDay(true);
		        				value = value+"T040000";
		        			}
		                    if (tz == null){
		                    	tz = event.getTimeZone();
		                    	ex.setTZObject(event.getTZObject());
                            }
                            calLocal.setTime(Property.Dates.getDateValue(value,tz));
                            ex.setExceptionDateTime( new TSSDateFormat(calLocal.getTime(), reUse));
                            
	                        // The override's length is kept as a duration in seconds: DTEND minus
	                        // the new start, less one day when the override is all-day, since a
	                        // DATE DTEND is exclusive. Example: DTSTART D (04:00) with DTEND D+1
	                        // (20:00) spans 40 hours; minus 24 leaves 16 hours, or 57600 seconds.
	                        value = iex.getSimpleProperty("DTEND");
	                        if (value != null) {
	                            Date start = ex.getExceptionDateTime().getDate(reUse);
	                            if (value.indexOf('T') < 0) {
	                                value = value+"T200000";
	                            }
	            				if (tz == null){
	            					tz = event.getTimeZone();
	            				}
	                            calLocal.setTime(Property.Dates.getDateValue(value, tz));
	                            Date end = calLocal.getTime();
	                            ex.setDuration((int)(end.getTime() - start.getTime()) / 1000);
	                            if (ex.isAllDay()){
	                            	ex.setDuration(ex.getDuration()-(24*60*60));
	                            }
	                        }
	                        // DURATION replaces any length derived from DTEND. It is added in GMT
	                        // for all-day masters or when no zone is known, and in the override's
	                        // zone otherwise.
	                        value = iex.getSimpleProperty("DURATION");
	                        if (value != null) {
	                            Date start = ex.getExceptionDateTime().getDate(reUse);
	            				if (tz == null ||event.isAllDay()){
	            					tz = TimeZone.getTimeZone("GMT");
	            				}
	                            Date end = Property.Dates.advanceDuration(value, start, tz);
	                            ex.setDuration((int)(end.getTime() - start.getTime()) / 1000);
	                        }
                            
                            // The shared fields are read with isException true, so DATE and
                            // DATE-TIME alarm triggers are measured from the exception date-time.
                            // The override's VTIMEZONE is then looked up by its DTSTART TZID, and
                            // the master's TZ object is used only when the calendar has no
                            // VTIMEZONE.
                            fromICalEntity(iex, ex, tz, ctcap, deviceType, true, true, reUse, null);
                            if (!fromITimezone(ical, tzid, ex)) {
                                ex.setTZObject(event.getTZObject());
                            }

                            // The override joins the master's exception list; a VEVENT with a
                            // RECURRENCE-ID but no DTSTART is only logged and contributes nothing.
                            event.addException(ex);
                        } else {
                            if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIRecurring",891,0,"VEVENT with RECURRENCE-ID, but no DTSTART: dropping instance");
                            }                                
                        }
                    }
                }
            }
        } else{

            // For tasks, every other VTODO with a RECURRENCE-ID is treated as an override. An
            // override without DUE is logged and dropped, even if it has a DTSTART.
            ITodo[] iexs = ical.getTodos();
            for (ITodo iex: iexs) {
            	
                if (iex != ievent) {
                    Property prop = iex.getSingleProperty("RECURRENCE-ID");
                    if (prop != null) {
                        String rid = prop.getValue();

                        if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIRecurring",956,0,"found exception RECURRENCE-ID:" + rid);
                        }

                        TSSEvent ex = new TSSEvent();

                        // A TZID on the RECURRENCE-ID replaces tz, and the variable is not reset
                        // per component, so later task overrides in the loop start from that zone.
                        TimeZone rridtz = getTimeZone(ical, prop.getSimpleParameter("TZID"));

                        if (rridtz != null) {
                            tz = rridtz;
                        }

                        // task dates are normalized to T120100 in the time zone of the exception
                        value = iex.getSimpleProperty("DTSTART");
                        // Whether the value is a date-time (the part from 'T' on is cut off) or a
                        // plain date, the result is the date followed by T120100, parsed in tz.
                        // Both the start and the exception time get this value, and the start is
                        // replaced below by the RECURRENCE-ID date when DUE is present.
                        if (value != null) {
                        	StringBuilder val;
                        	int t = value.indexOf('T');
                            if (t>0){
	                            val = new StringBuilder(14);
	                            val.append(value.substring(0, t));
	                           	val.append("T120100");
                            }else{
	                            val = new StringBuilder(value);
	                            val.append("T120100");
                            }
                            ex.setStartDateTime(new TSSDateFormat(Property.Dates.getDateValue(val.toString(), tz), reUse));
                            ex.setExceptionDateTime(new TSSDateFormat(Property.Dates.getDateValue(val.toString(), tz), reUse));
                        }

                        // DUE decides whether the override is kept, and its date gets the same
                        // 12:01:00 normalization.
                        value = iex.getSimpleProperty("DUE");
                        if (value != null) {
                        	StringBuilder val;
                        	int t = value.indexOf('T');
                            if (t>0){
	                            val = new StringBuilder(14);
	                            val.append(value.substring(0, t));
	                           	val.append("T120100");
                            }else{
	                            val = new StringBuilder(value);
	                            val.append("T120100");
                            }
                            ex.setDueDateTime(new TSSDateFormat(Property.Dates.getDateValue(val.toString(), tz), reUse));
                            
                            value = iex.getSimpleProperty("COMPLETED");
                        	if (value != null) {
                        		StringBuilder val1;
                        		int t1 = value.indexOf('T');
                                if (t1>0){
    	                            val1 = new StringBuilder(14);
    	                            val1.append(value.substring(0, t1));
    	                           	val1.append("T120100");
                                }else{
    	                            val1 = new StringBuilder(value);
    	                            val1.append("T120100");
                                }
                                // COMPLETED is read only for overrides that have DUE; it sets
                                // status 2, matching how fromITodo treats the master task.
                                ex.setStatus((byte) 2);
	                            ex.setCompletedDateTime(new TSSDateFormat(Property.Dates.getDateValue(val1.toString(), tz), reUse));
	                            }
                            // fill startTime with RECURRENCE-ID value
                            if (null != rid){
                            	StringBuilder val1;
                            	int t1 = rid.indexOf('T');
                                if (t1>0){
	                                val1 = new StringBuilder(14);
	                                val1.append(rid.substring(0, t1));
	                               	val1.append("T120100");
                                }else{
	                                val1 = new StringBuilder(rid);
	                                val1.append("T120100");
                                }
	                            ex.setStartDateTime(new TSSDateFormat(Property.Dates.getDateValue(val1.toString(), tz), reUse));                        	
                            }
                     	 
                            // The override's TZ object is derived from the Java zone used for its
                            // dates, not from a VTIMEZONE as for event overrides.
                            ex.setTZObject(TimeZoneUtil.timeZone2TimeZoneObject(tz));
                        
                            // isEvent false makes fromIAlarm apply task rules to the override's
                            // alarms, and the attachment list is passed on for attachment
                            // resolution.
                            fromICalEntity(iex, ex, tz, ctcap, deviceType, false, true, reUse,attachmentList);
                            event.addException(ex);
                        } else {
                            if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIRecurring",1006,0,"VTODO with RECURRENCE-ID, but no DUE: dropping instance");
                            }
                        }
                    } 
                }
            }
        } 
    }
    
    /**
     * Returns a calendar positioned at the RECURRENCE-ID instant, in the zone of the property's
     * TZID. Without a TZID, getTimeZone gives the first VTIMEZONE's zone, and the event's zone is
     * used when there is none; an unknown TZID throws from getTimeZone. The calendar uses the
     * parsing zone, so its fields read as local time there.
     */
    private static Calendar getRecurrenceIDDate(String rid, TSSEvent event, Property prop, TimeZone tz, ICal ical){
    	String tzid = prop.getSimpleParameter("TZID");
        tz = getTimeZone(ical, tzid);
        if (tz == null) {
            tz = event.getTimeZone();
        }
        
        Calendar calLocal = Calendar.getInstance(tz);
        calLocal.setTime(Property.Dates.getDateValue(rid, tz));
        int hr = calLocal.get(Calendar.HOUR_OF_DAY);
        int min = calLocal.get(Calendar.MINUTE);
        int sec = calLocal.get(Calendar.SECOND);
        calLocal.set(Calendar.HOUR_OF_DAY, hr);
        calLocal.set(Calendar.MINUTE, min);
        calLocal.set(Calendar.SECOND, sec);    
    	return calLocal;
    }

    /**
     * Returns the preferred zone unless the component carries a non-empty X- VTIMEZONE property,
     * whose value is then used as a Java zone ID.
     */
    private static TimeZone fromXIBMVTIMEZONE(IEvent ievent, TimeZone pref)
	{
		TimeZone rc = pref;
        String value = ievent.getSimpleProperty("X-IBM-VTIMEZONE");
    	if (null != value && value.length() > 0)
    	{
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unrecognised
			// value yields GMT rather than the preferred zone.
			rc = TimeZone.getTimeZone(value);		
    	}
		return rc;
	}	

    /**
     * Fills the event's TimeZoneObject from a VTIMEZONE and reports whether one was used. The
     * VTIMEZONE with the given TZID is taken, or else the calendar's first one. A zone without a
     * DAYLIGHT observance gets only a name and raw offset. Otherwise the DAYLIGHT observance
     * supplies the start rule of daylight time and the STANDARD one its end rule; both must be
     * YEARLY with a single numeric BYMONTH, or IllegalArgumentException is thrown.
     */
    private static boolean fromITimezone(ICal ical, String tzid, TSSEvent event) {
        if (tzid != null) {
            tzid = tzid.trim();
        }
        ITimezone itz = ical.getTimezone(tzid);

        if (itz == null) {
            ITimezone[] itzs = ical.getTimezones();
            // false tells the caller to derive the TZ object from a Java zone instead.
            if (itzs == null || itzs.length == 0) {
                return false;
            }
            itz = itzs[0];
        }

        // The stored name is the VTIMEZONE's own TZID, trimmed, rather than the lookup key.
        tzid = itz.getSimpleProperty("TZID");
        if (tzid != null) {
            tzid = tzid.trim();
        }

        ITimezoneObservance std = itz.getObservance("STANDARD");
        ITimezoneObservance dst = itz.getObservance("DAYLIGHT");

        TimeZone tz = itz.getTimeZone();

        // Without DAYLIGHT, the raw offset of the VTIMEZONE's Java zone is divided by 1000, so
        // 3600000 ms is stored as 3600 seconds.
        if (dst == null) {
            event.setTZObject(new TimeZoneObject(0L, 
                    tzid, tz.getRawOffset()/1000));
            return true;
        }

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        // A DTSTART whose date part is all zeros is given the fixed date in the code so it parses;
        // only its time of day is used. The DAYLIGHT DTSTART gives the switch-on time and the
        // STANDARD DTSTART the switch-off time, each in seconds since midnight read as GMT, so
        // T020000 becomes 7200.
        String dtstart = dst.getSimpleProperty("DTSTART");
        if (dtstart.startsWith("00000000T")) {
            dtstart = "19700101" + dtstart.substring(8);
        }
        cal.setTime(Property.Dates.getDateValue(dtstart, TimeZone.getTimeZone("GMT")));


        // these are in seconds
        int startTime = (cal.get(Calendar.HOUR_OF_DAY)*60 +
                cal.get(Calendar.MINUTE))*60 + cal.get(Calendar.SECOND);
        
        dtstart = std.getSimpleProperty("DTSTART");
        if (dtstart.startsWith("00000000T")) {
            dtstart = "19700101" + dtstart.substring(8);
        }
        cal.setTime(Property.Dates.getDateValue(dtstart, TimeZone.getTimeZone("GMT")));

        // these are in seconds
        int endTime = (cal.get(Calendar.HOUR_OF_DAY)*60 +
                cal.get(Calendar.MINUTE))*60 + cal.get(Calendar.SECOND);

        // getRRULE may build an RRULE from an RDATE when an observance has none, and adds it to
        // that observance.
        IRecur stdrecur = getRRULE(std);
        IRecur dstrecur = getRRULE(dst);

        String value;

        // Only yearly observance rules fit the fields of TimeZoneObject, so any other FREQ throws.
        if (!"YEARLY".equals(stdrecur.getSimpleParameter("FREQ")) ||
            !"YEARLY".equals(dstrecur.getSimpleParameter("FREQ"))) {

            throw new IllegalArgumentException("not YEARLY");
        } 

        int startMonth, endMonth;
        try {
            // The DAYLIGHT rule's BYMONTH is the start month and the STANDARD rule's is the end
            // month. A missing value or a list such as 3,4 fails parseInt and throws.
            startMonth = Integer.parseInt(
                dstrecur.getSimpleParameter("BYMONTH")); 
            endMonth = Integer.parseInt(
                stdrecur.getSimpleParameter("BYMONTH")); 
        }
        catch (NumberFormatException e) {
        	throw new IllegalArgumentException("bad or missing BYMONTH", e);
        }

        int startDayOfWeek, startWeek, startDayOfMonth;
        int endDayOfWeek, endWeek, endDayOfMonth;

        String byweekday;

        // Each observance gives either a fixed day of month (BYMONTHDAY, with day of week and week
        // 0) or a weekday in a week of the month (BYDAY, with day of month 0). Days use Calendar
        // numbering, SU 1 to SA 7, and a negative week becomes 5. Example: BYDAY=2SU gives day 1
        // and week 2; BYDAY=-1SU gives day 1 and week 5.
        value =  dstrecur.getSimpleParameter("BYMONTHDAY");
        byweekday = dstrecur.getSimpleParameter("BYDAY");
        if (byweekday == null) {
            try {
                startDayOfMonth = Integer.parseInt(value);
                startDayOfWeek = startWeek = 0;
            }
            catch (NumberFormatException e) {
            	throw new IllegalArgumentException("bad BYMONTHDAY", e);
            }
        }
        else {
            startDayOfMonth = 0;
            // Only the last two characters are read as the day and the rest as the week, so a
            // multi-day value such as 1SU,2SU leaves 1SU,2 as the week, which fails parseInt and
            // throws.
            value = byweekday.substring(byweekday.length() - 2);
    
            if ("SU".equals(value)) {
                startDayOfWeek = 1;
            }
            else if ("MO".equals(value)) {
                startDayOfWeek = 2;
            }
            else if ("TU".equals(value)) {
                startDayOfWeek = 3;
            }
            else if ("WE".equals(value)) {
                startDayOfWeek = 4;
            }
            else if ("TH".equals(value)) {
                startDayOfWeek = 5;
            }
            else if ("FR".equals(value)) {
                startDayOfWeek = 6;
            }
            else if ("SA".equals(value)) {
                startDayOfWeek = 7;
            }
            else {
                throw new IllegalArgumentException("bad BYDAY");
            }
       
            try {
                startWeek = Integer.parseInt(byweekday.substring(0, byweekday.length() - 2));
            }
            catch (NumberFormatException e) {
            	throw new IllegalArgumentException("bad BYDAY", e);
            }
            if (startWeek < 0) {
                startWeek = 5;
            }
        }

       	// Same parsing for the STANDARD observance, whose values mark the end of daylight time.
       	value =  stdrecur.getSimpleParameter("BYMONTHDAY");
            byweekday = stdrecur.getSimpleParameter("BYDAY");
        if (byweekday == null) {
            try {
                endDayOfMonth = Integer.parseInt(value);
                endDayOfWeek = endWeek = 0;
            }
            catch (NumberFormatException e) {
            	throw new IllegalArgumentException("bad BYMONTHDAY", e);
            }
        }
        else {
            endDayOfMonth = 0;
            value = byweekday.substring(byweekday.length() - 2);
    
            if ("SU".equals(value)) {
                endDayOfWeek = 1;
            }
            else if ("MO".equals(value)) {
                endDayOfWeek = 2;
            }
            else if ("TU".equals(value)) {
                endDayOfWeek = 3;
            }
            else if ("WE".equals(value)) {
                endDayOfWeek = 4;
            }
            else if ("TH".equals(value)) {
                endDayOfWeek = 5;
            }
            else if ("FR".equals(value)) {
                endDayOfWeek = 6;
            }
            else if ("SA".equals(value)) {
                endDayOfWeek = 7;
            }
            else {
                throw new IllegalArgumentException("bad BYDAY");
            }
       
            try {
                endWeek = Integer.parseInt(byweekday.substring(0, byweekday.length() - 2));
            }
            catch (NumberFormatException e) {
            	throw new IllegalArgumentException("bad BYDAY", e);
            }
            if (endWeek < 0) {
                endWeek = 5;
            }
        }

        // Offsets are divided by 1000, turning milliseconds into seconds: a standard offset of
        // -18000000 and a daylight offset of -14400000 give -18000 and a clock setting of 3600.
        event.setTZObject(new TimeZoneObject(0L, 
                tzid,
                std.getOffset()/1000,
                startDayOfWeek, 
                startDayOfMonth,
                startWeek, 
                startMonth,
                startTime,
                endDayOfWeek,
                endDayOfMonth,
                endWeek,
                endMonth,
                endTime,
                (dst.getOffset() - std.getOffset())/1000));
        return true;
    }

    /**
     * Return an RRULE for the given observance. Returns a
     * previously-defined RRULE, if any, or the RRULE for the first RDATE
     * and creates a new RRULE Property.
     *
     * @param value the observance to query
     * @return IRecur for RRULE or null if no RRULE can be determined
     */
    public static IRecur getRRULE(ITimezoneObservance value) {
        // An RRULE on the observance is parsed as it is. For an RDATE, the date is read in the JVM
        // default zone and turned into a yearly rule for that month and weekday. The week is
        // 1+(day-1)/7, replaced by 5 when the same weekday one week later falls in the next month.
        // Example: the 25th of a 31-day month gives week 4, but seven days later is the next
        // month, so the rule uses week 5.
        if (null != value.getSimpleProperty("RRULE")){
            return new IRecur(value.getSimpleProperty("RRULE"));
        }
        else if (null!=value.getSimpleProperty("RDATE")){
            // mimic RRULE from RDATE
            Calendar cal = Calendar.getInstance();
    		cal.setTime(Property.Dates.getDateValue(value.getSimpleProperty("RDATE"), cal.getTimeZone()));
            int Month = cal.get(Calendar.MONTH);
            int DayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            int DayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            int Week = 1+(DayOfMonth-1)/7;
            // a week later in another month means this is the last week
            cal.add(Calendar.DATE, 7);
            if (Month != cal.get(Calendar.MONTH))
                Week = 5;
            String[] strDayOfWeek = {"SU","MO", "TU", "WE", "TH","FR","SA"};
            String rrule = "FREQ=YEARLY" + ";BYMONTH="+(Month+1)+
                ";BYDAY="+Week+strDayOfWeek[DayOfWeek-1];
            // The built RRULE is stored on the observance, so later calls find the RRULE property
            // and parse it directly instead of recomputing it.
            IProperty property = new IProperty(value, null,
                    "RRULE", null, null);
            property.setValue(rrule);
            value.addProperty(property);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","getRRULE",1364,0,"added RRULE = " + rrule +"for RDATE " + value.getSimpleProperty("RDATE")) ;
            }
            return new IRecur(rrule);
        }
        return null;
    }

    /** 
     * Converts an iCalendar to a TSSTask record.
     * <p>
     * 
     * @param itodo calendar entity to convert
     * @param deviceRecordID unique ID to reference task
     * @param recordModTime modification time for action (null => current time)
     * @param folder the folder for this action record
     * @param ctcap capabilities
     * @return TSSTask 
     * @throws IOException 
     */
    public static UpdateTask fromITodo(ITodo itodo, DeviceRecordID deviceRecordID,
            TSSDate recordModTime, String folder, TimeZone prefTimezone, Map ctcap, DeviceType deviceType) throws IOException
    {
        // Builds a task TSSEvent. DTSTART, DUE and COMPLETED keep only their date and are set to
        // 12:01:00 in the zone from DTSTART's TZID (the first VTIMEZONE when it has none),
        // otherwise the preferred zone. Shared fields, recurrence and field pairs follow as for
        // events. The status ends as 2 with COMPLETED, 1 with only PERCENT-COMPLETE, and 0 with
        // neither.
        TSSEvent task = new TSSEvent();

        ICal ical = itodo.getICal();

        TimeZone tz = prefTimezone;

        Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        if (recordModTime == null) {
    		String value = itodo.getSimpleProperty("LAST-MODIFIED");
    		if (value != null) {
    			recordModTime = new TSSDate(Property.Dates.getDateValue(value, prefTimezone));
    		} else {
    			recordModTime = new TSSDate();
    		}
    	}

        // Every task converted here is flagged all-day; toITodo writes task dates back as DATE
        // values.
        task.setIsAllDay(true);

        Property prop = itodo.getSingleProperty("DTSTART");
        if (prop != null) {
            tz = getTimeZone(ical, prop.getSimpleParameter("TZID"));
            if (tz == null)
                tz = prefTimezone;

            String value = prop.getValue();

	        // Example of the normalization: a value DT093000Z and a plain date D both become D
	        // followed by T120100, parsed in tz.
	        StringBuilder val;
            int t = value.indexOf('T');
            if (t>0){
	            val = new StringBuilder(14);
	            val.append(value.substring(0, t));
	           	val.append("T120100");
            }else{
	            val = new StringBuilder(value);
	            val.append("T120100");
            }
            task.setStartDateTime(new TSSDateFormat(Property.Dates.getDateValue(val.toString(), tz),reUse));
            task.setHasStartDate(true);
        }

        String value = itodo.getSimpleProperty("DUE");
        if (value != null) {
            if (tz == null) {
                tz = prefTimezone;
            }
            StringBuilder val;
            int t = value.indexOf('T');
            if (t>0){
                val = new StringBuilder(14);
                val.append(value.substring(0, t));
        	    val.append("T120100");
            }else{
	            val = new StringBuilder(value);
	            val.append("T120100");
            }

            task.setDueDateTime(new TSSDateFormat(Property.Dates.getDateValue(val.toString(), tz),reUse));
        }
        
        if (tz == null){
        	tz = prefTimezone;
        }
        // The task's TZ object is derived from the Java zone its dates were parsed in.
        task.setTZObject(TimeZoneUtil.timeZone2TimeZoneObject(tz));
        
        value = itodo.getSimpleProperty("COMPLETED");
        if (value != null) {
            StringBuilder val;
            int t = value.indexOf('T');
            if (t>0){
	            val = new StringBuilder(14);
	            val.append(value.substring(0, t));
	           	val.append("T120100");
            }else{
	            val = new StringBuilder(value);
	            val.append("T120100");
            }

            task.setCompletedDateTime(new TSSDateFormat(Property.Dates.getDateValue(val.toString(), tz),reUse));
            // if the COMPLETED property is defined then the STATUS
            // property in the iCalendar does not have to be defined.
            task.setStatus((byte) 2);
        }
        else {
        	task.setStatus((byte) 1);

        }
        
    	// Set all of the fields that are in both events and tasks
        fromICalEntity(itodo, task, tz, ctcap, deviceType, false, false, reUse, null);

        // process RRULE and related properties
        fromIRecurring(itodo, ical, task, tz, ctcap, deviceType, false, null);

    	// Task Record
        value = itodo.getSimpleProperty("PERCENT-COMPLETE");
        
        // Status 1 set above stays only if PERCENT-COMPLETE exists; a task with neither COMPLETED
        // nor PERCENT-COMPLETE ends at status 0.
        if (value == null && task.getStatus() == 1){
        	task.setStatus((byte) 0);
        }
        UpdateTask ao = new UpdateTask(deviceRecordID,recordModTime,folder,task);
    	fromICalEXT(itodo,ao, ctcap);
        // PERCENT-COMPLETE is stored as field -200 on the finished record, after fromICalEXT;
        // toITodo reads the same field back.
        if (value != null) { // we should set percent complete:
            ao.addFieldPair(-200, new RawValue(value));
        }

    	return ao;
    }

    /**
     * Copies DTSTAMP and SEQUENCE into a TimeStamp, which is created only when at least one of
     * them exists. DTSTAMP is parsed in UTC, and a NullPointerException from an unparsable value
     * is caught, leaving the stamp without it.
     */
    private static void setTimeStamp(ICalEntity iCal, TSSEvent event, Calendar reUse) {
        String dtstamp = iCal.getSimpleProperty("DTSTAMP");
        String sequence = iCal.getSimpleProperty("SEQUENCE");
        if (dtstamp != null || sequence != null) {
            TSSEvent.TimeStamp ts = new TSSEvent.TimeStamp();
            if (dtstamp != null) {
            	try {
                    ts.setDtstamp(new TSSDateFormat(Property.Dates.getDateValue(dtstamp, TimeZone.getTimeZone("UTC")),reUse));
                } catch (NullPointerException e) {
                	if (XLog.isLoggable(XLog.FINEST)) {
        				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","setTimeStamp",1535,0,"DTSTAMP is invalid. No DTSTAMP has been set");
                    }
                }
            }
            try {
                if (sequence != null) {
                    // SEQUENCE is narrowed to a byte, so 300 is stored as 44; a non-numeric value
                    // is logged and skipped, and the stamp is still set.
                    int seq = Integer.parseInt(sequence);
                    ts.setSequence((byte)seq);
                }
            } catch (NumberFormatException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
    				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","setTimeStamp",1548,0,"bad sequence number:" +  sequence);
                }
            }
            event.setTimeStamp(ts);
        }
    }                

    /**
     * With no TZID, returns the zone of the calendar's first VTIMEZONE, or null when there is
     * none, so callers fall back to their own default. A TZID is trimmed and must match a
     * VTIMEZONE, otherwise IllegalArgumentException is thrown.
     */
    protected static TimeZone getTimeZone(ICal ical, String tzid) {
        if (tzid == null) {
            ITimezone[] itzs = ical.getTimezones();
            	if (itzs == null || itzs.length == 0) {
            		return null;
            	}
            return itzs[0].getTimeZone();
        }

        // otherwise, look up the VTIMEZONE
        ITimezone itz = ical.getTimezone(tzid.trim());
        if (itz == null) {
        	throw new IllegalArgumentException("invalid TZID");
        }
        return itz.getTimeZone();
    }
   
	/**
	 * Reads the properties that events and tasks share into the TSSEvent: timestamp, priority,
	 * class, transparency, category, text, location, alarms, attendees, resources, event type and
	 * attachments. isEvent and isException only steer alarm conversion, and deviceType selects
	 * meeting-status and attachment handling.
	 */
	protected static void fromICalEntity(ICalEntity entity, TSSEvent event, TimeZone tz, 
			Map ctcap, DeviceType deviceType, boolean isEvent, boolean isException, Calendar reUse,List<AttachmentObj> attachmentList) throws IOException
	{
        setTimeStamp(entity, event, reUse);

        // iCalendar priorities 1 to 4 map to 1, 5 to 2, 6 to 9 to 3, and anything else, including
        // 0, to 99. toICalEntity writes 1, 2 and 3 back as 1, 5 and 6, so PRIORITY 3 returns as 1.
        // A non-numeric value throws NumberFormatException out of this method.
        String value = entity.getSimpleProperty("PRIORITY");
        if (value != null){
	        switch (Integer.parseInt(value)) {
	            case 1:
	            case 2:
	            case 3:
	            case 4: {
	            	event.setPriority((byte) 1);
	                break;
	            }
	            case 5: {
	            	event.setPriority((byte) 2);
	                break;
	            }
	            case 6:
	            case 7:
	            case 8:
	            case 9: {
	            	event.setPriority((byte) 3);
	                break;
	            }

                default:{
                	event.setPriority((byte) 99);
                	break;
                }
	        }
        }

        // CLASS is compared without regard to case; other values, or no CLASS, leave the security
        // level untouched.
        value = entity.getSimpleProperty("CLASS");
        if ("PUBLIC".equalsIgnoreCase(value)) {
            event.setSecurityLevel(1);
        }
        else if ("PRIVATE".equalsIgnoreCase(value)) {
            event.setSecurityLevel(2);
        }
        else if ("CONFIDENTIAL".equalsIgnoreCase(value)) {
            event.setSecurityLevel(3);
        }
        // TRANSP takes precedence when present. Only without it does the X- free/busy status
        // property with FREE mark the event transparent (128); toICalEntity maps 0 and 128 back to
        // OPAQUE and TRANSPARENT.
        value = entity.getSimpleProperty("TRANSP");
        if(value != null){
	        if ("TRANSPARENT".equalsIgnoreCase(value)) {
	            event.setTransparency(128);
	        }
	        else if ("OPAQUE".equalsIgnoreCase(value)) {
	            event.setTransparency(0);
	        }
        } else {
            value = entity.getSimpleProperty("X-STARFISH-OUTLOOK-STATUS");
            if ("FREE".equalsIgnoreCase(value)) {
                event.setTransparency(128);
            }
        }
        // CATEGORIES is passed on even when null; fromICalEXT also stores it as a Category field
        // pair.
        value = entity.getSimpleProperty("CATEGORIES");
        event.setCategory(value);

        // For devices whose ctcap lists DESCRIPTION but not SUMMARY, DESCRIPTION carries the title
        // and becomes the summary, and the description is left untouched; toICalEntity sends the
        // summary in DESCRIPTION for the same devices. Otherwise both are copied, with missing
        // values stored as empty strings.
        if (ctcap != null && ctcap.keySet().contains("DESCRIPTION") && !ctcap.keySet().contains("SUMMARY")) {
        	value = entity.getSimpleProperty("DESCRIPTION");
        	if (value != null)
        		event.setSummary(value);
        	else
        		event.setSummary("");
        }
        else {
        	value = entity.getSimpleProperty("DESCRIPTION");
        	if (value != null) {
	            event.setDescription(value);
        	} else {
        		event.setDescription("");
        	}
            value = entity.getSimpleProperty("SUMMARY");
            if (value != null)
            	event.setSummary(value);
            else
        		event.setSummary("");
        }

        value = entity.getSimpleProperty("LOCATION");
        if (value != null)
        	event.setLocation(value);

        // Alarms are converted after the caller has set the start and due dates, because
        // fromIAlarm measures its offsets from them.
        IAlarm[] alarms = entity.getAlarms();
        if (alarms != null) {
            for (IAlarm a: alarms) {
                fromIAlarm(a, event, isEvent, tz, isException, reUse, deviceType);
            }
        }


        // ATTENDEE, ORGANIZER and CONTACT properties all go through fromIAttendee, which derives
        // the role from the property name, so all three end up in one attendee list.
        Property[] attendees = entity.getProperties("ATTENDEE");
        if (attendees != null) {
            for (Property a: attendees) {
                fromIAttendee(a, event);
            }
        }
        Property a = entity.getSingleProperty("ORGANIZER");
        if (a != null) {
            fromIAttendee(a, event);
        }
        attendees = entity.getProperties("CONTACT");
        if (attendees != null) {
            for (Property b: attendees) {
                fromIAttendee(b, event);
            }
        }

        // RESOURCES is split on semicolons into a list; toICalEntity joins the list the same way.
        value = entity.getSimpleProperty("RESOURCES");
        if (value != null) {
            String[] resources = Property.Encodings.semicolonSplit(value);
            if (resources.length > 0) {
                List<String> v = new ArrayList<String>(resources.length);
                for (String str : resources){
                    v.add(str);
                }
                event.setResourceList(v);
            }
        }

        // The X- event-type property: ANNIVERSARY is honoured only for all-day events. MEETING,
        // for one device family (per DeviceType), sets meeting status 5 when STATUS is CANCELLED,
        // otherwise 1 or 3 depending on whether the organizer-is-owner X- property is TRUE, and
        // also keeps the send-notices X- value.
        value = entity.getSimpleProperty("X-IBM-EVENTTYPE");
        if ("ANNIVERSARY".equalsIgnoreCase(value) && event.isAllDay()){
            event.setAnniversary(true);
        }
		else if(deviceType.isOutlookSyncMLDevice() && "MEETING".equalsIgnoreCase(value)){
            if("CANCELLED".equalsIgnoreCase(entity.getSimpleProperty("STATUS"))){
                event.setMeetingStatus((byte) 5);
            }
            else{
                value = entity.getSimpleProperty("X-IBM-ORGANIZER-IS-OWNER");
                if("TRUE".equalsIgnoreCase(value)){
                    event.setMeetingStatus((byte) 1);
                }
                else{
                    event.setMeetingStatus((byte) 3);
                }
            }
            value = entity.getSimpleProperty("X-IBM-SENDNOTICES");
            if(null != value){
            	event.setHTMOSendNoticesType(value);
            }
        }
        // Attachments are resolved against the separately supplied attachment list, so ATTACH
        // properties change nothing unless that list is non-null and non-empty.
        if (deviceType.isSyncMLDevice() || deviceType.isAppleActiveSyncDevice() || deviceType.isBBDevice()) {
            Property[] attachCIDs = entity.getProperties("ATTACH");
            if (attachCIDs != null && attachmentList!=null && !attachmentList.isEmpty()) {
                ConvertTSSICalRFC2445.addEventAttachments(event,attachCIDs,attachmentList);
            }
        } 
        

	}

    /**
     * Converts one VALARM into a TSSAlarm whose time counts seconds before the start, positive
     * meaning earlier. A missing TRIGGER, an unknown VALUE type or an unknown ACTION drops the
     * alarm. Without a start date, TSSDATE0 is used as the start.
     */
    private static void fromIAlarm(IAlarm ialarm, TSSEvent event,
            boolean isEvent, TimeZone tz, boolean isException, Calendar reUse, DeviceType deviceType) throws IOException {
        TSSAlarm alarm = new TSSAlarm();

        Property trigger = ialarm.getSingleProperty("TRIGGER");
        if (trigger == null){
        	// none valid data set, discard it
        	return;
        }

        String value = trigger.getValue();

        String format = trigger.getSimpleParameter("VALUE");

        boolean fromEnd = "END".equals(trigger.getSimpleParameter("RELATED"));
        Date startDate = null;
        if (event.hasStartDate() == false)
        {
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIAlarm",1819,0,"Event/Task didn't have start date");
            }
        	startDate = TSSDate.TSSDATE0.getDate();
        }
        else
        {
        	startDate = event.getStartDateTime().getDate(reUse);
        }
        // A relative trigger (no VALUE, or VALUE=DURATION) is applied to the start, or to the due
        // date when RELATED=END. The stored time is start minus alarm instant in seconds: a
        // TRIGGER of -PT15M from the start gives 900.
        if (format == null || format.equals("DURATION")) {
            int duration = 0;
        	
        	Date adjustedDueDate = event.getDueDateTime(reUse).getDate(reUse);
        	Date adjustedStartDate = event.getStartDateTime().getDate(reUse);

        	if (isEvent || event.hasStartDate() ) {
            	// the event is not a task or the task has a start date
            	
                if (fromEnd) {
                	if (isEvent == false)
                	{
                		// tasks: shift the due date back for Windows Mobile or unknown devices
                		if (deviceType == null || deviceType.isWMDevice()) {
                			// For tasks on a null device type or one that isWMDevice accepts, the
                			// due date is moved back by the fixed 14460000 ms before the offset is
                			// applied.
                			adjustedDueDate.setTime(adjustedDueDate.getTime() - 14460000L);
                		}
                	}
                	
                	Date alarmTime = Property.Dates.advanceDuration(value, adjustedDueDate, tz);

                    if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIAlarm",1847,0,"Offset = " + value + " fromEnd, dueDate = " + event.getDueDateTime(reUse).getDate(reUse)
								+" adjustedDueDate = "+adjustedDueDate+" alarmTime= " + alarmTime);
                    }		
                    alarm.setTime((int)((startDate.getTime() - alarmTime.getTime()) / 1000L));
                }
                else {
                	if (isEvent == false)
                	{
                		// tasks: shift the due date back for Windows Mobile or unknown devices
                        if (deviceType == null || deviceType.isWMDevice()) {                		
                			adjustedDueDate.setTime(adjustedDueDate.getTime() - 14460000L);
                		}
                	}

                	Date alarmTime = Property.Dates.advanceDuration(value, adjustedStartDate, tz);
                    if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIAlarm",1862,0,"Offset = " + value + " from start, startDate= " + startDate
								+" adjustedStartDate = "+adjustedStartDate+" alarmTime= " + alarmTime);
                    }		
                    alarm.setTime((int)((startDate.getTime() - alarmTime.getTime()) / 1000L));
                }
        	}
        	else {
        		// the task doesn't have a start date: the offset is relative to the shifted due date
            	if (isEvent == false)
            	{
            		adjustedDueDate.setTime(adjustedDueDate.getTime() - 14460000L);
            	}

            	Date alarmTime = Property.Dates.advanceDuration(value, adjustedDueDate, tz);
                
            	if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIAlarm",1879,0,"Offset = " + value + " dueDate = " + event.getDueDateTime(reUse).getDate(reUse)
							+" adjustedDueDate = "+adjustedDueDate+" alarmTime= " + alarmTime);
                	}		

            	// For a task without a start, the alarm instant itself is stored as negative epoch
            	// seconds rather than a difference; toIAlarm adds the negated value to TSSDATE0
            	// for tasks without a start.
            	duration = (int)(-alarmTime.getTime() / 1000L);
            	alarm.setTime(duration);
            }
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIAlarm",1884,0,"Setting alarm time = " + alarm.getTime());
            }
        }
        else if ("DATE".equals(format)) {
            // VALUE=DATE is parsed as floating time for tasks and all-day events and in the zone
            // otherwise, and for overrides it is measured from the exception date-time rather than
            // the start.
            Date alarmTime;
            if (isEvent == false || event.getIsAllDay()) {
                // use floating time
                alarmTime = Property.Dates.getDateValue(value);
            }
            else {
            	alarmTime = Property.Dates.getDateValue(value, tz);
            }
            if (isException == true)
            {
            	alarm.setTime((int)((event.getExceptionDateTime().getDate(reUse).getTime() - alarmTime.getTime()) / 1000L));
            }
            else
            {
        	alarm.setTime((int)((event.getStartDateTime().getDate(reUse).getTime() - alarmTime.getTime()) / 1000L));
            }
        }
        else if ("DATE-TIME".equals(format)) {
            // VALUE=DATE-TIME is parsed in the zone; as with DATE, overrides measure from their
            // exception date-time.
            Date alarmTime;
            alarmTime = Property.Dates.getDateValue(value, tz);
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIAlarm",1911,0,"alarmTime=" + alarmTime);
            }

            if (isException == true){
                alarm.setTime((int)((event.getExceptionDateTime().getDate(reUse).getTime() - alarmTime.getTime()) / 1000L));
            }
            else{
                alarm.setTime((int)((startDate.getTime() - alarmTime.getTime()) / 1000L));
            }
        }
        else {
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIAlarm",1924,0,"unrecognized ALARM TRIGGER VALUE=" + format);
            }
            return;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIAlarm",1927,0,"alarm TRIGGER VALUE=" + format + ", value=" + value + ", time=" + alarm.getTime());
        }

        // ACTION selects the TSS type: AUDIO 20, EMAIL 10, DISPLAY 70; toIAlarm maps 20, 10 (also
        // 0 and 30) and 70 back. For EMAIL, the ATTENDEE value after a case-insensitive MAILTO:
        // prefix becomes the destination, and a value without that prefix is ignored.
        value = ialarm.getSimpleProperty("ACTION");
        if ("AUDIO".equals(value)) {
            alarm.setType((byte) 20);
        }
        else if ("EMAIL".equals(value)) {
            alarm.setType((byte) 10);
            value = ialarm.getSimpleProperty("DESCRIPTION");
            if (value != null){
                alarm.setData(value);
            }
            value = ialarm.getSimpleProperty("SUMMARY");
            if (value != null){
                alarm.setReminder(value);
            }
            value = ialarm.getSimpleProperty("ATTENDEE");
            if (value != null && value.toUpperCase(Locale.ENGLISH).startsWith("MAILTO:")) {
                alarm.setAlarmDest(value.substring(7));
            }
        }
        else if ("DISPLAY".equals(value)) {
            alarm.setType((byte) 70);
            value = ialarm.getSimpleProperty("DESCRIPTION");
            if (value != null){
                alarm.setData(value);
            }
        }
        else {
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIAlarm",1965,0,"unrecognized ALARM ACTION=" + value);
            }
            return;
        }

        event.addAlarm(alarm);
    }

    /**
     * Builds a TSSMember from an ATTENDEE, ORGANIZER or CONTACT property and adds it to the event;
     * the property name is stored as both info type and folder.
     */
    private static void fromIAttendee(Property attendee, TSSEvent event)
    {
        TSSMember member = new TSSMember();
        member.setInfoType(attendee.getName());
        member.setFolder(attendee.getName());

        // CUTYPE GROUP, RESOURCE, ROOM and UNKNOWN map to 2, 4, 8 and -128; INDIVIDUAL or a
        // missing CUTYPE leaves the type unset. toIAttendee writes the same four back.
        String param = attendee.getSimpleParameter("CUTYPE");
        if ("GROUP".equals(param)) {
            member.setType((byte) 2);
        }
        else if ("RESOURCE".equals(param)) {
            member.setType((byte) 4);
        }
        else if ("ROOM".equals(param)) {
            member.setType((byte) 8);
        }
        else if ("UNKNOWN".equals(param)) {
            // A user might not know if an entry represents an individual, a
            // group of individuals, a resource, or a room.
            member.setType((byte) -128);
        }

        String cn = attendee.getSimpleParameter("CN");
        if (cn == null) {
            // should be "mailto:"
            cn = attendee.getValue();
        }
        member.setName(cn);

        //generate the role
        String rol = attendee.getSimpleParameter("ROLE");
        byte ro = makeRole(attendee.getName(), rol);    
        member.setRole(ro);     

        // RSVP is set when the parameter is missing, empty or TRUE
        param = attendee.getSimpleParameter("RSVP");
        if ( null == param || param.isEmpty() || "TRUE".equals(param)){
        		
        	 member.setRSVP((byte) 1);
        	
        }

        // DIR
        param = attendee.getSimpleParameter("DIR");
        if (param != null) {
            member.setDir(param);
        }

        // DIR
        param = attendee.getSimpleParameter("DIR");
        if (param != null) {
            member.setDir(param);
        }       

        // LANGUAGE
        param = attendee.getSimpleParameter("LANGUAGE");
        if (param != null) {
            member.setLanguage(param);
        }

        // SENTBY
        param = attendee.getSimpleParameter("SENT-BY");
        if (param != null) {
            member.setSentBy(param);
        }

        // DELEGATED-TO
        param = attendee.getSimpleParameter("DELEGATED-TO");
        if (param != null) {
            member.setDelegatedTo(param);
        }

        // DELEGATED-FROM
        param = attendee.getSimpleParameter("DELEGATED-FROM");
        if (param != null) {
            member.setDelegatedFrom(param);
        }

        // MEMBER
        param = attendee.getSimpleParameter("MEMBER");
        if (param != null) {
            member.setMember(param);
        }
        
        // interpret param for participation status
        param = attendee.getSimpleParameter("PARTSTAT");
        // PARTSTAT goes through makeStatus, so a missing parameter becomes 16, which toIAttendee
        // writes back without PARTSTAT.
        byte status = makeStatus(param);
        member.setStatus(status);	
        
        event.addAttendee(member);

        // attendee email URI
        String val = attendee.getValue();
        // The URI is read again and stored on the member after the member has been added to the
        // event.
        if (val!=null) member.setAttendee(val);
        
        // an X-IBM-REMOVE parameter marks an attendee removed by the client
        param = attendee.getSimpleParameter("X-IBM-REMOVE");
        if (param != null) {
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromIAttendee",2060,0,"HTMO client has removed attendee " + member.getEmailAddress());
            }
            // A removed attendee stays in the event's attendee list added above and is also
            // recorded in the separate list of removed attendees.
            event.addHMTORemovedAttendee(member);
        }
    }
              
    /*
     * returns role
     */
    private static byte makeRole(String attendee, String param){
    	// The property name outranks the ROLE parameter: ORGANIZER is 5 and CONTACT 6, whatever
    	// ROLE says. For ATTENDEE, OPT-PARTICIPANT is 8, NON-PARTICIPANT 32, the X- creator role 3
    	// and CHAIR 64, while REQ-PARTICIPANT, other values or none give 16. toIAttendee turns 5
    	// and 6 back into property names and writes ROLE only for 8, 32, 3 and 64.
    	byte rol;
    	
    	if ("ORGANIZER".equals(attendee))
    	{
    		rol = 5; 
    	}
        else if ("CONTACT".equals(attendee))
        {
           rol = 6;
        }
    	else if ("OPT-PARTICIPANT".equals(param))
    	{
    		rol = 8;
    	}
    	else if ("NON-PARTICIPANT".equals(param)){
    		rol = 32;
    	}
    	else if ("X-STARFISH-CREATOR".equals(param)){
    		rol = 3;
    	}
    	else if ("CHAIR".equals(param)){
    		rol = 64;
    	}
    	else {
    		// others get the default role
    		rol = 16;
    	}
    	return rol;
    }
    
    /**
     * TENTATIVE 0, ACCEPTED 1, DECLINED 4, COMPLETED 17, IN-PROCESS 18, DELEGATED 19;
     * NEEDS-ACTION, null and anything else give 16. toIAttendee maps these back and also writes
     * TENTATIVE for 20.
     */
    private static byte makeStatus(String param){
    	byte status;
    	
    	if ("TENTATIVE".equals(param)){
    		status = 0;
    	}
    	else if ("ACCEPTED".equals(param)){
    		status = 1;
    	}
    	else if ("DECLINED".equals(param)){
    		status = 4;
    	}	
    	else if ("COMPLETED".equals(param)){
    		status = 17;
    	}	
    	else if ("IN-PROCESS".equals(param)){
    		status = 18;
    	}	
    	else if ("DELEGATED".equals(param)){
    		status = 19;
    	}	
    	else{
    		// others get the default status
    		status = 16;
    	}
    	return status;
    }
    // copies URL, comment, UID, category, status, attachments and X- properties into the record
    private static void fromICalEXT(ICalEntity entity, ActionRecord ao, Map ctcap) {
        // The numeric field IDs used here (-30 for URL, -208 for STATUS, -236 for attachments) are
        // the IDs toICalEntity reads when writing those properties out.
        String value = entity.getSimpleProperty("URL");
        if (value != null) {
        	ao.addFieldPair(-30, new RawValue(value));
        }
        value = entity.getSimpleProperty("COMMENT");
        if (value != null) {
        	ao.addFieldPair("Comment", new RawValue(value));
        }
        value = entity.getSimpleProperty("UID");
        if (value != null) {
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromICalEXT",2139,0,"fromICalEXT UID=" + value);
            }
            // A UID that looks like Base64 is decoded and stored as bytes, and any other UID as
            // text; toICalEntity decides on the way out whether to Base64-encode the stored value
            // again.
            boolean bIsBase64 = com.pelrara.sync.util.Base64.isBase64Guess(value);
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromICalEXT",2140,0,"isBase64=" + bIsBase64);
            }
            if (bIsBase64) {
	            if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromICalEXT",2143,0,"TSW or IBM_SYNC_CLIENT & isBase64;UID "+"encoded=" + value);
	            }
	        	byte[] value_decoded = Base64.decode(value);
	        	ao.addFieldPair("UID", new RawValue(value_decoded));
        	}
            else{
            	ao.addFieldPair("UID", new RawValue(value));
        	}
        }
        value = entity.getSimpleProperty("CATEGORIES");
        if (value != null) {
        	ao.addFieldPair("Category", new RawValue(value));
        }
        value = entity.getSimpleProperty("STATUS");
        if (value != null) {
        	ao.addFieldPair(-208, new RawValue(value));
        }

        // All ATTACH properties are packed into one multipart/mixed MIME body stored as a single
        // field. A binary attachment becomes a base64 part with its FMTTYPE (default
        // application/octet-stream), and a URI attachment a text/x-uri part with an X-URI header
        // and an optional X-FMTTYPE header. toIAttach parses this body back. Any exception while
        // building it is logged, and the field is then left out.
        Property[] attachments = entity.getProperties("ATTACH");
        if (attachments != null && attachments.length > 0) {
            try {
                // build a multipart message
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Parts are introduced by two CRLFs, two dashes and the boundary, and the
                // terminator adds two trailing dashes, the MIME multipart delimiter form.
                String boundary = "multipart-mixed-boundary-" +
                        rand.nextLong() + "-" +
                        StringUtil.getCurrentTimeString(true);
                byte[] separator =
                        ("\r\n\r\n--" + boundary + "\r\n").getBytes("US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
                byte[] terminator =
                        ("\r\n\r\n--" + boundary + "--\r\n").getBytes("US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
                byte[] headers = (
                        "MIME-Version: 1.0\r\n" + //$NON-NLS-1$
                        "Content-Type: multipart/mixed;\r\n" + //$NON-NLS-1$
                        " boundary=\"" + boundary + "\"\r\n").getBytes("US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
                // The MIME headers come first, then one separator before each part, and the
                // terminator after the last part.
                bytes.write(headers);
                for (Property att: attachments) {
                    bytes.write(separator);
                    String fmttype = att.getSimpleParameter("FMTTYPE");
                    if ("BINARY".equals(att.getSimpleParameter("VALUE"))) {
                        // binary attachment
                        if (fmttype == null) {
                            fmttype = "application/octet-stream"; //$NON-NLS-1$
                        }
                        bytes.write(("Content-Type: " + fmttype + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                                "Content-Transfer-Encoding: base64\r\n" + //$NON-NLS-1$
                                "Content-Disposition: attachment\r\n\r\n").getBytes("US-ASCII")); //$NON-NLS-1$ //$NON-NLS-2$
                        bytes.write(att.getValue().getBytes("US-ASCII")); //$NON-NLS-1$
                    }
                    else {
                        // URL attachment
                        bytes.write(
                            ("Content-Type: text/x-uri; charset=\"utf-8\"\r\n" + //$NON-NLS-1$
                            "Content-Disposition: attachment\r\n" + //$NON-NLS-1$
                            "X-URI: ").getBytes("US-ASCII")); //$NON-NLS-1$ //$NON-NLS-2$
                        bytes.write(att.getValue().getBytes("US-ASCII")); //$NON-NLS-1$
                        if (fmttype != null) {
                            bytes.write(("\r\nX-FMTTYPE: " + fmttype).getBytes("US-ASCII")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        bytes.write("\r\n\r\n".getBytes("US-ASCII")); //$NON-NLS-1$
                        // A URI part carries the attachment text twice: ASCII-encoded in the X-URI
                        // header, which toIAttach reads, and UTF-8-encoded as the part body.
                        bytes.write(att.getValue().getBytes("UTF-8")); //$NON-NLS-1$
                    }
                }
                bytes.write(terminator);
                // The whole bundle is stored as bytes under field -236, the field toICalEntity
                // parses with toIAttach.
                ao.addFieldPair(-236, new RawValue(bytes.toByteArray()));
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromICalEXT",2216,0,e);
                }
            }
        }
                
        // X- properties are copied only for names the device lists in ctcap; with a null ctcap
        // none are copied, unlike most other properties, where null means all.
        if (ctcap == null) return;
        Iterator i = ctcap.keySet().iterator();
        while (i.hasNext()) {
        	String propname = (String) i.next();
        	if (!propname.startsWith("X-")){
        		continue;
        	}
            value = entity.getSimpleProperty(propname);
            if (value == null) continue;
            ao.addFieldPair(propname, new RawValue(value));
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","fromICalEXT",2237,0,"getting extension parameter:" + propname);
            }
        }
    }

    /**
     * Wraps the ActionObject in an UpdateEvent and converts that.
     */
    public static ICal toIEvent(ActionObject ao, TimeZone prefTimezone, Map ctcap, 
            DeviceType deviceType, boolean forceVTimezone) throws IOException {
        UpdateEvent event = new UpdateEvent(ao);
        return toIEvent(event,prefTimezone,ctcap, deviceType,forceVTimezone);
    }
    
    /**
     * VTIMEZONE output needs VTIMEZONE among the ctcap keys; a null ctcap counts as unsupported,
     * the reverse of most capability checks in this class.
     */
    private static boolean isVTIMEZONESupported(Map ctcap) {    
        return ( null!= ctcap && ctcap.containsKey("VTIMEZONE"));
    }
    
    /**
     * The single-VTIMEZONE X- key lets non-recurring timed events also use local times with a
     * VTIMEZONE.
     */
    private static boolean useVTIMEZONEsingle(Map ctcap) {  
    	return ( null!= ctcap && ctcap.containsKey("X-IBM-VTIMEZONESINGLE"));
    }

    /**
     * Reads the event data from the record through getEventData with a null argument and converts
     * it.
     */
    public static ICal toIEvent(UpdateEvent ao, TimeZone prefTimezone, Map ctcap, 
            DeviceType deviceType, boolean forceVTimezone) throws IOException {
       TSSEvent event = ao.getEventData(null);
       return toIEvent(ao, prefTimezone, ctcap, deviceType, forceVTimezone, event);
    }

    /**
     * Builds a calendar with one VEVENT for the master and one extra VEVENT for each override
     * produced by toIException, and adds a VTIMEZONE last when local times were written. useLCT
     * records whether DTSTART and DTEND were written as local times that need that VTIMEZONE.
     */
    public static ICal toIEvent(UpdateEvent ao, TimeZone prefTimezone, Map ctcap, 
            DeviceType deviceType, boolean forceVTimeZone, TSSEvent event) throws IOException {

        ICal ical = new ICal();

		IEvent ievent = new IEvent(ical);
	    boolean useLCT = false;
	    
	    // The master VEVENT is added to the calendar first, so the override VEVENTs that
	    // toIException appends follow it.
	    ical.addEntity(ievent);

        Calendar reuse =new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toIEvent",2277,0,"forceVTimezone="+forceVTimeZone +", vtimezone for single=" +useVTIMEZONEsingle(ctcap)+" and isVTimeZoneSupported="+isVTIMEZONESupported(ctcap));
        }
        // All-day events are written as DATE values in the event zone, with DTEND derived from the
        // duration by adjustAllDayDTENDtoIEvent. A VTIMEZONE is added for them only when the event
        // recurs, the device supports VTIMEZONE and the UTC-forcing configuration flag is off.
        if (event.isAllDay()) {
        	Property prop = new IProperty(ievent, "DTSTART");
            prop.setParameter(new Parameter("VALUE", "DATE"));
            prop.setValue(Property.Dates.formatDate(event.getStartDateTime().getDate(reuse), event.getTimeZone()));
            ievent.addProperty(prop);
            prop = new IProperty(ievent, "DTEND");
            prop.setParameter(new Parameter("VALUE", "DATE"));
            prop.setValue(adjustAllDayDTENDtoIEvent(event.getStartDateTime().getDate(reuse), event));
            
            ievent.addProperty(prop);
            
            if (!Configuration.NTS_SYNCML_ICAL_FORCE_UTC.getBoolean() && event.getRecurringCount() > 0 && isVTIMEZONESupported(ctcap) ){
        		useLCT = true;
        	}

        } else {
    	    TimeZone tz = event.getTimeZone();
    	    // Timed events use local times with a TZID when the configuration does not force UTC,
    	    // the event has a zone, it recurs or the device asked for a VTIMEZONE on single
    	    // events, and the device supports VTIMEZONE; forceVTimeZone alone is enough too.
    	    // Otherwise both times are written in UTC without TZID.
    	    if (((!Configuration.NTS_SYNCML_ICAL_FORCE_UTC.getBoolean() && tz!=null)&&
    	    	(event.getRecurringCount() != 0 || useVTIMEZONEsingle(ctcap)) && isVTIMEZONESupported(ctcap)) 
    	    	|| forceVTimeZone) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSICal", "toIEvent", 2323, 0, "Use VTIMEZONE");
				}
				useLCT = true;
				// store timezone in local time rather than UTC
				String tzid = getTZID(event);
				Property prop = new IProperty(ievent, "DTSTART");
				prop.setParameter(new Parameter("TZID", tzid));
				prop.setValue(Property.Dates.formatDateTime(event.getStartDateTime().getDate(reuse), tz));
				ievent.addProperty(prop);
				prop = new IProperty(ievent, "DTEND");
				prop.setParameter(new Parameter("TZID", tzid));
				prop.setValue(Property.Dates.formatDateTime(event.getEndDateTime(reuse).getDate(reuse), tz));
				ievent.addProperty(prop);
			} else {
                if (XLog.isLoggable(XLog.FINEST)) {
			        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSICal", "toIEvent", 2312, 0, "Use UTC");
                }
                // store time in UTC
			    Property prop = new IProperty(ievent, "DTSTART");
			    prop.setValue(Property.Dates.formatDateTime(event.getStartDateTime().getDate(reuse)));
			    ievent.addProperty(prop);
			    prop = new IProperty(ievent, "DTEND");
			    prop.setValue(Property.Dates.formatDateTime(event.getEndDateTime(reuse).getDate(reuse)));
			    ievent.addProperty(prop);
        	}
        }              

        // toICalEntity runs before the RRULE and the exceptions and may already have written
        // STATUS from the stored field, which the CANCELLED check below tests.
        toICalEntity(ao, event, ievent, ctcap, deviceType, true);
        String rrule = toIRecurring(event, true);
        if (rrule != null) ievent.addProperty(
                new IProperty(ievent, "RRULE", rrule));

        // Statuses 3, 4 and 8 are written as CANCELLED, 3 only when the status is valid.
        // It is added only when toICalEntity wrote no STATUS property.
        if (ievent.getSingleProperty("STATUS") == null && (event.isValidStatus() && 3 == event.getStatus() ||
        	4 == event.getStatus() ||
        	8 == event.getStatus())) {
            // mark event as being cancelled
            ievent.addProperty(new IProperty(ievent, "STATUS", "CANCELLED"));
        }
        
        // toIException appends cancelled or start-only instances to exdates and instances without
        // an exception time to rdates, and adds full overrides as separate VEVENTs. Each list is
        // then written as one comma-separated property, with VALUE=DATE for all-day events.
        StringBuilder exdates = new StringBuilder();
        StringBuilder rdates = new StringBuilder();
        for (int i = 0; i < event.getExceptionCount(); ++i) {
            toIException(ao, event, event.getException(i), ievent, exdates, rdates, ctcap, deviceType, reuse);
        }
        if (exdates.length() > 0 ){ 
        	if (event.isAllDay()){
        		Property prop = new IProperty(ievent, "EXDATE");        
	            prop.setParameter(new Parameter("VALUE", "DATE"));
	            prop.setValue(exdates.toString());
	            ievent.addProperty(prop);
        	}
        	else{
	            ievent.addProperty(new IProperty(ievent, "EXDATE", exdates.toString()));
        	}
        }
        if (rdates.length() > 0) 
         {
        	if (event.isAllDay()){
        		Property prop = new IProperty(ievent, "RDATE");        
	            prop.setParameter(new Parameter("VALUE", "DATE"));
	            prop.setValue(rdates.toString());
	            ievent.addProperty(prop);
        	}
        	else{
	            ievent.addProperty(new IProperty(ievent, "RDATE", rdates.toString()));
        	}
         }
        
        // For one device family, SEQUENCE is written as the stored sequence number minus one,
        // floored at 0: 3 is written as 2, and 0 stays 0. The X- disallow-counter property is
        // added only when the event prevents counter proposals.
        if (deviceType.isOutlookSyncMLDevice()){        
        	Property prop = new IProperty(ievent, "SEQUENCE");
        	int domSeq = event.getSeqNum();
        	if(domSeq>0){
        		--domSeq;
        	}
        	prop.setValue( String.valueOf(domSeq) );
        	ievent.addProperty(prop);
        	boolean preventCounter = event.getPreventCounter();
        	if(preventCounter){
	            prop = new IProperty(ievent, "X-MICROSOFT-DISALLOW-COUNTER");
	            prop.setValue("TRUE");
	            ievent.addProperty(prop);
        	}
        }

       // The HTML description is added for device types accepted by the Android-or-Apple SyncML
       // check, or for the other family when the feature gate is enabled.
       if (deviceType != null && (deviceType.isSyncMLDeviceAndroidOrApple() || (deviceType.isOutlookSyncMLDevice() && Gatekeeper.IMSMO_X_ALT_DESC.isFeatureEnabled()))){
            addAltDescription(event, ievent);
        }
        
        // The VTIMEZONE is built from the event's TZ object after all VEVENTs have been added.
        if (useLCT){
        	toITimezone(event, ical, prefTimezone);
        }

        return ical;
    }

    /**
     * Writes DTSTAMP in UTC and SEQUENCE from the event's TimeStamp, each only when its own
     * validity check passes; nothing is written when the timestamp as a whole is not valid.
     */
    private static void addTimeStamp(TSSEvent event, ICalEntity iCal) {
        if (event.isValidTimeStamp()) {
            Property prop = null;
            TSSEvent.TimeStamp timeStamp = event.getTimeStamp();               
            if (timeStamp.isValidDTSTAMP()) {
                prop = new IProperty(iCal, "DTSTAMP");
                prop.setValue(Property.Dates.formatDateTime(timeStamp.getDtstamp().getDate(new GregorianCalendar(TimeZone.getTimeZone("GMT")))));
                iCal.addProperty(prop);
            }
            if (timeStamp.isValidSequence()) {
                prop = new IProperty(iCal, "SEQUENCE");
                prop.setValue(Integer.toString(timeStamp.getSequence()));
                iCal.addProperty(prop);
            }
        }
    }
    
    /**
     * Adds X-ALT-DESC with FMTTYPE=text/html only for HTML events whose HTML body is non-null and
     * not empty according to JSoupUtil.
     */
    private static void addAltDescription(TSSEvent event, IEvent iEvent) {
    	Property prop;
    	String xAltDescription = event.getHtmlDescription();
    	if (event.isHtml() && xAltDescription != null && !JSoupUtil.isBodyEmpty(xAltDescription)) {
    		prop = new IProperty(iEvent, "X-ALT-DESC");
    		prop.setParameter(new Parameter("FMTTYPE", "text/html"));
    		prop.setValue(xAltDescription);
    		iEvent.addProperty(prop);
    	}
    }

    /**
     * Turns a stored duration into the exclusive DATE of an all-day DTEND: the whole days in the
     * duration plus one, added to the start. Example: 57600 seconds gives 0 days, so DTEND is one
     * day after the start; 230400 seconds gives 2, so DTEND is three days after. The result is
     * formatted as a date in the event zone.
     */
    private static String adjustAllDayDTENDtoIEvent(Date dtstart, TSSEvent ev){
	    // DTEND of an all-day event is one day after its last day
    	
    	long numberOfDays = ev.getDuration()/(24*60*60);
    	long duration = numberOfDays + 1;
    	
    	duration = duration * 24*60*60;
    	
	    
    	if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","adjustAllDayDTENDtoIEvent",2486,0,"duration after:"+duration);
        }
	    return Property.Dates.formatDate(new Date(dtstart.getTime() + duration * 1000), ev.getTimeZone());    
	}
    
    /*
     * Returns TZID for VTIMEZONE acording to event TimeZoneObject
     */
    private static String getTZID(TSSEvent event){
        // Derives the VTIMEZONE ID from the name of the event's TZ object with ':', ';' and ','
        // removed, characters that act as separators in iCalendar content lines; an empty result
        // gives TZ. toIEvent and toITimezone both call this, so the TZID parameters and the
        // VTIMEZONE agree.
        String id = event.getTZObject().getName();
        if (id.length() > 0) {
            id = removeSeperators(id);
            if (id.length() > 0) {
                return id;
            }
        }
        return "TZ";
    }
    
    /**
     * Day codes in TSS bit order: index 0 is bit 0x01 (MO) through index 6, bit 0x40 (SU).
     * toITimezone indexes it with (day+5)%7 to convert Calendar day numbers.
     */
    private static final String[] RECURRING_DAYS_OF_WEEK = {"MO", "TU",
        "WE", "TH", "FR", "SA", "SU" }; 

    /**
     * Only the first TSSRecurring of the event is encoded; an event without recurrence yields
     * null, and no RRULE is written.
     */
    public static String toIRecurring(TSSEvent event, boolean isEvent) {

        if (event.getRecurringCount() == 0) return null;

        TSSRecurring recurring = event.getRecurring(0);
        return toIRecurringFromTSSRecurring(isEvent, recurring, event.isAllDay(), event.getTimeZone());
    }
    
    /**
     * Builds the RRULE text from the stored codes; an unknown frequency returns null. UNTIL is
     * preferred over COUNT when the recurrence has an end date, and the day, week, month-day and
     * month bitmasks produced by fromIRecurring are expanded into BY parts.
     */
    @SuppressWarnings("boxing")	
    public static String toIRecurringFromTSSRecurring(boolean isEvent, TSSRecurring recurring, boolean isAllDay, TimeZone tz){
       
        StringBuilder sb = new StringBuilder(32);
        switch (recurring.getFrequency()) {
        case 1:
            sb.append("FREQ=DAILY");
            break;
        case 2:
            sb.append("FREQ=WEEKLY");
            break;
        case 3:
            sb.append("FREQ=MONTHLY");
            break;
        case 4:
            sb.append("FREQ=YEARLY");
            break;
        default:
            // invalid
            return null;
        }
        // UNTIL is written as a UTC date-time for timed events and as a date in the zone for
        // all-day events and tasks, the forms fromIRecurring accepts.
        if (recurring.hasDueDate()) {
        	long time = recurring.getUntil().getTimeMillis();
            if (XLog.isLoggable(XLog.FINEST)){
    			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toIRecurringFromTSSRecurring",2569,0,"use UTC");
            }
            if (XLog.isLoggable(XLog.FINEST)) {
    			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toIRecurringFromTSSRecurring",2570,0,"until date="+recurring.getUntil().getDate());
            }
        	if (isEvent && !isAllDay){	
        		sb.append(";UNTIL=").append(Property.Dates.formatDateTime(recurring.getUntil().getDate()));
             }
            else {
        		if (XLog.isLoggable(XLog.FINEST)) {
        			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toIRecurringFromTSSRecurring",2573,0,"until before UTC shift="+time);
				}
        		Date date = new Date(time);
        		sb.append(";UNTIL=").append(Property.Dates.formatDate(date,tz));
        	}
        }
        else if (recurring.getCount() > 0) {
            sb.append(";COUNT=");
            sb.append(recurring.getCount());
        }
        // INTERVAL is left out when it is 1, the iCalendar default.
        if (recurring.getInterval() != 1) {
            sb.append(";INTERVAL=");
            sb.append(recurring.getInterval());
        }

        String separator = ";BYDAY=";
        int weeks = recurring.getWeeksOfMonth();

        // If the day mask holds nothing but the 0x100/0x200 flags, or is zero, the flags are
        // expanded back to SA,SU and MO to FR and weeks is cleared, so the days print without
        // ordinals and the positions come out as BYSETPOS below. Example: days 0x200 with weeks
        // 0x10 gives BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1.
        int days = recurring.getDaysOfWeek();
        if ((days == (days & 0x300))){
            if ((days&0x200) != 0){
                days |= WEEKDAYS;
            }
            if ((days&0x100) != 0){
                days |= WEEKENDS;
            }
            weeks = 0;
        } 
        // Days are read from bit 0 upward in the order of RECURRING_DAYS_OF_WEEK. With week bits,
        // each day is prefixed by each ordinal, bits 0 to 3 giving 1 to 4 and bit 4 giving -1.
        // Example: days 0x02 with weeks 0x12 gives BYDAY=2TU,-1TU.
        for (int i = 0; i < RECURRING_DAYS_OF_WEEK.length; ++i) {
            if ((days & 1) != 0 &&RECURRING_DAYS_OF_WEEK[i].length()>0 ) {
                if (weeks == 0) {
                    sb.append(separator).append(RECURRING_DAYS_OF_WEEK[i]);
                    separator = ",";
                } else {
                    int w = weeks;
                    for (int j = 0; j < 4; ++j) {
                        if ((w & 1) != 0) {
                            sb.append(separator).append(String.valueOf(j + 1));
                            sb.append(RECURRING_DAYS_OF_WEEK[i]);
                            separator = ",";
                        }
                        w >>= 1;
                    }
                    // After four shifts, bit 0 holds what was bit 4, the last-week flag, which is
                    // written as -1.
                    if ((w & 1) != 0) {
                        sb.append(separator).append("-1").append(
                                RECURRING_DAYS_OF_WEEK[i]);
                        separator = ",";
                    }
                }
            }
            days >>= 1;
        }
        
        // When BYDAY was written without ordinals, the stored week bits become BYSETPOS values in
        // the same 1 to 4 and -1 scheme; with no week bits nothing is added.
        if (weeks == 0){
            // a BYSETPOS can be used if a BYDAY isn't found.
            weeks = recurring.getWeeksOfMonth();
            separator = ";BYSETPOS=";
            for (int w=0; w < 4; w++){
                if ((weeks & 1) != 0) {
                    sb.append(separator).append(String.valueOf(w + 1));
                    separator = ",";
                }
                weeks >>= 1;
            }
            if ((weeks & 1) != 0) {
                sb.append(separator).append("-1");
            }
        }
        
       // Month-day bits 0 to 30 print as 1 to 31. After 31 signed shifts, bit 0 holds what was bit
       // 31, the last-day flag fromIRecurring sets for -1. Example: 0x80004000 gives
       // BYMONTHDAY=15,-1.
       separator = ";BYMONTHDAY=";
       days = recurring.getDaysOfMonth();
       for (int i = 0; i<31; i++){
            if ((days & 1) != 0){
                sb.append(separator).append(String.valueOf(i+1));
                separator = ",";
            }
            days >>= 1;
        }
        if ((days & 1) != 0) {
            sb.append(separator).append("-1");
        }
       

        // Month bits 0 to 11 print as 1 to 12, so 0x0804 gives BYMONTH=3,12.
        separator = ";BYMONTH=";
        int months = recurring.getMonthsOfYear();

        for (int i = 0; i<12; i++){
            if ((months & 1) != 0){
                sb.append(separator).append(String.valueOf(i+1));
                separator = ",";
            }
            months >>= 1;
        }
        return sb.toString();
    }

    /**
     * Decides how one exception is written. An instance with an exception time that is not status
     * 4 or 8, or one without a valid start time, becomes its own VEVENT with a RECURRENCE-ID. Any
     * other instance, such as a cancelled one, is appended to exdates by its start.
     */
    private static void toIException(UpdateEvent ao, TSSEvent ev, TSSEvent ex, IEvent ievent, StringBuilder exdates, StringBuilder rdates, Map ctcap, DeviceType deviceType, Calendar reuse) throws IOException {
        if ((ex.isValidExceptionTime() && (4 != ex.getStatus()) &&
        		(8 != ex.getStatus())) || !ex.isValidStartTime()) {
            IEvent iex = new IEvent(ievent.getICal());
            ievent.getICal().addEntity(iex);
            // RECURRENCE-ID names the original instance start, as a DATE when the master is
            // all-day and as a UTC date-time otherwise. DTSTART and DTEND describe the new time
            // from the exception date-time and duration.
            if (ex.isValidExceptionTime()) {
                if (ev.isAllDay()) {
                    Property prop = new IProperty(iex, "RECURRENCE-ID");
                    prop.setParameter(new Parameter("VALUE", "DATE"));
                    prop.setValue(Property.Dates.formatDate((ex.getStartDateTime().getDate(reuse)), ex.getTimeZone()));
            	    iex.addProperty(prop);
                }
                else {
                    Property prop = new IProperty(iex, "RECURRENCE-ID");
                    prop.setValue(Property.Dates.formatDateTime(ex.getStartDateTime().getDate(reuse)));
            	    iex.addProperty(prop);
                }

                    // DTSTART and DTEND follow the override's own all-day flag, while the
                    // RECURRENCE-ID above followed the master's.
                    if (ex.isAllDay()) {
                     Property prop = new IProperty(iex, "DTSTART");
                    Date start = ex.getExceptionDateTime().getDate(reuse);
                    prop.setParameter(new Parameter("VALUE", "DATE"));
                    prop.setValue(Property.Dates.formatDate(start,ex.getTimeZone()));
            	    iex.addProperty(prop);
               
                    prop = new IProperty(iex, "DTEND");
                    prop.setParameter(new Parameter("VALUE", "DATE"));
            	    prop.setValue(adjustAllDayDTENDtoIEvent(start, ex));
            	    iex.addProperty(prop);
                    }
                else {
                    Property prop = new IProperty(iex, "DTSTART");
                    Date start = ex.getExceptionDateTime().getDate(reuse);
                    prop.setValue(Property.Dates.formatDateTime(start));
            	    iex.addProperty(prop);
            	    prop = new IProperty(iex, "DTEND");
                    // A timed override's DTEND is its start plus the duration in seconds; the
                    // duration is widened to long before multiplying by 1000, so the product does
                    // not overflow int.
                    prop.setValue(Property.Dates.formatDateTime(new Date( start.getTime() + ((long)ex.getDuration())*1000 )));
            	    iex.addProperty(prop);
            	}
            }
            else {
        	    // Without an exception time, the RECURRENCE-ID comes from the exception date-time
        	    // field, and the same value is added to the master's RDATE list.
        	    String rid;
				if (ex.isAllDay()) {
            		Property prop = new IProperty(iex, "RECURRENCE-ID");
					Date start = ex.getExceptionDateTime().getDate(reuse);
					prop.setParameter(new Parameter("VALUE", "DATE"));
					rid = Property.Dates.formatDate(start,ex.getTimeZone());
            		prop.setValue(rid);
            		iex.addProperty(prop);
            	}
                else{
            		Property prop = new IProperty(iex, "RECURRENCE-ID");
            		Date start = ex.getExceptionDateTime().getDate(reuse);
            		rid = Property.Dates.formatDateTime(start);
            		prop.setValue(rid);
            		iex.addProperty(prop);
            	}
       	        if (rdates.length() > 0) rdates.append(',');
       	        rdates.append(rid);

            }
            // The shared properties, UID included, come from the same record as the master's, so
            // the override carries the master's UID.
            toICalEntity(ao, ex, iex, ctcap, deviceType, true);
            if(deviceType.isSyncMLDeviceAndroidOrApple() || (deviceType.isOutlookSyncMLDevice() && Gatekeeper.IMSMO_X_ALT_DESC.isFeatureEnabled())){
            	addAltDescription(ex, iex);
            }
        }
        else {            
            // Cancelled and start-only instances are listed by their start, as a date for all-day
            // masters and as a UTC date-time otherwise.
            Date exdate = ex.getStartDateTime().getDate(reuse);
            if (exdates.length() > 0) exdates.append(',');
            if (ev.isAllDay())
            	exdates.append(Property.Dates.formatDate(exdate,ex.getTimeZone()));
            else
            	exdates.append(Property.Dates.formatDateTime(exdate));
           }
    
    }
    
    
    /**
     * Task counterpart: an exception with an exception time, or without a valid start, becomes its
     * own VTODO, and the rest are appended to exdates as dates. Overrides get a date-only
     * RECURRENCE-ID, DTSTART and DUE from the exception time and duration when a start exists, and
     * COMPLETED when the status is 2.
     */
    private static void toIException(UpdateTask ao, TSSEvent ex, ITodo itodo, StringBuilder exdates, Map ctcap, DeviceType deviceType, Calendar reuse) throws IOException {
    
        if ((ex.isValidExceptionTime()) || !ex.isValidStartTime()) {
            ITodo iex = new ITodo(itodo.getICal());
            itodo.getICal().addEntity(iex);
            if (ex.isValidExceptionTime()) {

        	    Property prop = new IProperty(iex, "RECURRENCE-ID");
        	    prop.setParameter(new Parameter("VALUE", "DATE"));
        	    prop.setValue(Property.Dates.formatDate(ex.getStartDateTime().getDate(reuse)));
        	    iex.addProperty(prop);

        	    if (ex.hasStartDate()) {
                    prop = new IProperty(iex, "DTSTART");
                    Date start = ex.getExceptionDateTime().getDate(reuse);
                    prop.setParameter(new Parameter("VALUE", "DATE"));
                    prop.setValue(Property.Dates.formatDate(start));
                    iex.addProperty(prop);
                    prop = new IProperty(iex, "DUE");
                    prop.setParameter(new Parameter("VALUE", "DATE"));
                    prop.setValue(Property.Dates.formatDate(new Date( start.getTime() + ((long)ex.getDuration())*1000)));
                    iex.addProperty(prop);
        	    }
                // The completion date falls back to the exception time when a due date exists, and
                // otherwise to the start.
                if (ex.getStatus() == 2) {
                    prop = new IProperty(iex, "COMPLETED");
                    Date date;
                    if (ex.hasCompletedDate()) {
                        date = ex.getCompletedDateTime().getDate(reuse);
                    }
                    else if (ex.hasDueDate()) {
                        date = ex.getExceptionDateTime().getDate(reuse);
                    }
                    else {
                        date = ex.getStartDateTime().getDate(reuse);
                    }
                    prop.setValue(Property.Dates.formatDate(date));
                    iex.addProperty(prop);
                }
                
            }
            toICalEntity(ao, ex, iex, ctcap, deviceType, false);
        }
        else {            
       	    Date exdate = ex.getStartDateTime().getDate(reuse);
    	    if (exdates.length() > 0) exdates.append(',');
    	    exdates.append(Property.Dates.formatDate(exdate));
        }
    
    }

    /**
     * Adds a VTIMEZONE that describes the event's TZ object. An invalid zone or a null TZ object
     * adds nothing. An empty TZ object takes its Java zone from the preferred zone, and adds
     * nothing when that is null. Without daylight time, one STANDARD observance is written. With
     * it, STANDARD uses the end fields and DAYLIGHT the start fields, each as a yearly RRULE with
     * a DTSTART computed for that rule.
     */
    protected static void toITimezone(TSSEvent event, ICal ical, TimeZone prefTimezone) {
        if (!event.isValidTimeZone()) return; // nothing to do
        // event.getTZObject() may return null if the timezone is corrupt
        TimeZoneObject tzo = event.getTZObject();
        if (tzo == null) return;

        TimeZone tz =  event.getTimeZone();

        if (tzo.isEmpty()) {
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toITimezone",2884,0,"event contains corrupt timezone: search for equivalent");
            }
            if (prefTimezone == null) return; // nothing to do
            tz = prefTimezone;
        }
        ITimezone itz = new ITimezone(ical);
        ical.addEntity(itz);

        itz.addProperty(new IProperty(itz, "TZID", getTZID(event)));

        ITimezoneObservance std = 
            new ITimezoneObservance("STANDARD");
        itz.addObservance(std);

        if (!tzo.useDaylightTime()) {
            // No daylight time: one STANDARD observance starting at the fixed epoch value, with
            // equal TO and FROM offsets.
            std.addProperty(new IProperty(std, "DTSTART", "19700101T000000Z"));
            String offset = toIOffset(tzo.getRawOffset()*1000);
            std.addProperty(new IProperty(std, "TZOFFSETTO", offset));
            std.addProperty(new IProperty(std, "TZOFFSETFROM", offset));
        } else {
            ITimezoneObservance dst = 
                new ITimezoneObservance("DAYLIGHT");
            itz.addObservance(dst);
 
            // Offsets are stored in seconds and converted to milliseconds for toIOffset: a raw
            // offset of -18000 and a clock setting of 3600 give -0500 for standard and -0400 for
            // daylight.
            String stdOffset = toIOffset(tzo.getRawOffset()*1000);
            String dstOffset = toIOffset((tzo.getRawOffset() + tzo.getClockSetting())*1000);

            // standard observance first

            StringBuilder sb = new StringBuilder(60);
            sb.append("FREQ=YEARLY;BYMONTH=");
            sb.append(tzo.getEndMonth());

			// The standard DTSTART is computed in a fixed-offset zone equal to the raw offset, so
			// the local switch time prints without daylight saving shifting it.
			TimeZone tzz = new SimpleTimeZone(tz.getRawOffset(),"");
			
            Calendar cal = Calendar.getInstance(tzz);
            cal.set(Calendar.YEAR, 1975);
            cal.set(Calendar.MONTH, tzo.getEndMonth()-1);

            // A day of week 0 means a fixed day of the month, written as BYMONTHDAY; otherwise the
            // week and weekday give BYDAY.
            if (tzo.getEndDayOfWeek() == 0) {
                cal.set(Calendar.DATE, tzo.getEndDayOfMonth());
                sb.append(";BYMONTHDAY=");
                sb.append(tzo.getEndDayOfMonth());
            }
            else {
                int count, week = tzo.getEndWeek();
                int day = tzo.getEndDayOfWeek();

                // Week 5 means the last such weekday: the calendar moves to the first of the next
                // month, forward to the wanted weekday, then back one week. Other weeks start from
                // the last day of the previous month, move back to the wanted weekday, then
                // forward that many weeks, landing on the nth occurrence. Either search throws
                // when no weekday matches within seven steps, which happens only for a day outside
                // 1 to 7.
                if (week == 5) {
                    // count back from end of month
                    cal.set(Calendar.DATE, 1);
                    cal.add(Calendar.MONTH, 1);
                    count = 7;
                    while (cal.get(Calendar.DAY_OF_WEEK) != day &&
                            count-- > 0) {
                        cal.add(Calendar.DAY_OF_WEEK, 1);
                    }
                    if (count <= 0) {
                        throw new IllegalArgumentException("corrupt timezone");
                    }
                    cal.add(Calendar.WEEK_OF_MONTH, -1);
                    // (day+5)%7 converts Calendar numbering to the table index: day 1 (SU) gives
                    // 6, day 2 (MO) gives 0.
                    sb.append(";BYDAY=-1" + RECURRING_DAYS_OF_WEEK[(day+5)%7]);
                } else {
                    // count forward from beginning of month
                    cal.set(Calendar.DATE, 1);
                    cal.add(Calendar.DATE, -1);
                    count = 7;
                    while (cal.get(Calendar.DAY_OF_WEEK) != day &&
                            count-- > 0) {
                        cal.add(Calendar.DAY_OF_WEEK, -1);
                    }
                    if (count <= 0) {
                        throw new IllegalArgumentException("corrupt timezone");
                    }
                    cal.add(Calendar.WEEK_OF_MONTH, week);
                    sb.append(";BYDAY=" + week + RECURRING_DAYS_OF_WEEK[(day+5)%7]);
                }
            }
            // The end time is stored in seconds since midnight, so 7200 becomes 02:00:00.
            cal.set(Calendar.HOUR_OF_DAY, tzo.getEndTime()/3600);
            cal.set(Calendar.MINUTE, (tzo.getEndTime()%3600)/60);
            cal.set(Calendar.SECOND, tzo.getEndTime()%60);
            cal.set(Calendar.MILLISECOND, 0);
            // STANDARD goes from the daylight offset to the standard one, and DAYLIGHT below the
            // reverse.
            std.addProperty(new IProperty(std, "DTSTART", 
                    Property.Dates.formatDateTime(cal.getTime(),tzz)));
            std.addProperty(new IProperty(std, "RRULE", sb.toString()));
            std.addProperty(new IProperty(std, "TZOFFSETTO", stdOffset));
            std.addProperty(new IProperty(std, "TZOFFSETFROM", dstOffset));

            // then daylight
            sb.setLength(0);
            sb.append("FREQ=YEARLY;BYMONTH=");
            sb.append(tzo.getStartMonth());

            // The daylight DTSTART is computed in a fixed zone of raw offset plus the Java zone's
            // DST savings, so it prints in daylight local time; the same date search then runs
            // with the start fields.
            tzz = new SimpleTimeZone(tz.getRawOffset()+
					                 tz.getDSTSavings(),"");
			
			cal = Calendar.getInstance(tzz);
            cal.set(Calendar.YEAR, 1975);
            cal.set(Calendar.MONTH, tzo.getStartMonth()-1);

            if (tzo.getStartDayOfWeek() == 0) {
                cal.set(Calendar.DATE, tzo.getStartDayOfMonth());
                sb.append(";BYMONTHDAY=");
                sb.append(tzo.getStartDayOfMonth());
            }
            else {
                int count, week = tzo.getStartWeek();
                int day = tzo.getStartDayOfWeek();

                if (week == 5) {
                    // count back from end of month
                    cal.set(Calendar.DATE, 1);
                    cal.add(Calendar.MONTH, 1);
                    count = 7;
                    while (cal.get(Calendar.DAY_OF_WEEK) != day &&
                            count-- > 0) {
                        cal.add(Calendar.DAY_OF_WEEK, 1);
                    }
                    if (count <= 0) {
                        throw new IllegalArgumentException("corrupt timezone");
                    }
                    cal.add(Calendar.WEEK_OF_MONTH, -1);
                    sb.append(";BYDAY=-1" + RECURRING_DAYS_OF_WEEK[(day+5)%7]);
                } else {
                    // count forward from beginning of month
                    cal.set(Calendar.DATE, 1);
                    cal.add(Calendar.DATE, -1);
                    count = 7;
                    while (cal.get(Calendar.DAY_OF_WEEK) != day &&
                            count-- > 0) {
                        cal.add(Calendar.DAY_OF_WEEK, -1);
                    }
                    if (count <= 0) {
                        throw new IllegalArgumentException("corrupt timezone");
                    }
                    cal.add(Calendar.WEEK_OF_MONTH, week);
                    sb.append(";BYDAY=" + week + RECURRING_DAYS_OF_WEEK[(day+5)%7]);
                }
            }
            cal.set(Calendar.HOUR_OF_DAY, tzo.getStartTime()/3600);
            cal.set(Calendar.MINUTE, (tzo.getStartTime()%3600)/60);
            cal.set(Calendar.SECOND, tzo.getStartTime()%60);
            cal.set(Calendar.MILLISECOND, 0);

            dst.addProperty(new IProperty(dst, "DTSTART", 
                    Property.Dates.formatDateTime(cal.getTime(),tzz)));
            dst.addProperty(new IProperty(dst, "RRULE", sb.toString()));
            dst.addProperty(new IProperty(dst, "TZOFFSETTO", dstOffset));
            dst.addProperty(new IProperty(dst, "TZOFFSETFROM", stdOffset));
        }
    }

    /**
     * Formats milliseconds as a sign and HHMM: -18000000 gives -0500, 19800000 gives +0530, and 0
     * gives +0000. Any seconds part is dropped.
     */
    private static String toIOffset(int milliseconds) {
        StringBuilder sb = new StringBuilder();
        sb.append(milliseconds < 0 ? '-' : '+');
        if (milliseconds < 0) milliseconds = -milliseconds;
        int hours = milliseconds/3600000;
        if (hours < 10) sb.append('0');
        sb.append(String.valueOf(hours));
        int minutes = (milliseconds%3600000)/60000;
        if (minutes < 10) sb.append('0');
        sb.append(String.valueOf(minutes));
        return sb.toString();
    }

    /**
     * Wraps the ActionObject in an UpdateTask and converts that.
     */
    public static ICal toITodo(ActionObject ao, Map ctcap, DeviceType deviceType, TimeZone prefTimeZone) throws IOException {
        UpdateTask task = new UpdateTask(ao);
        return toITodo(task,ctcap, deviceType, prefTimeZone);
    }
    
    
    /**
     * Builds a VTODO from the task record: DTSTART and DUE as DATE values in the task zone,
     * COMPLETED when the status is 2, the shared properties, the RRULE, one VTODO for each
     * override, one EXDATE for the rest, and PERCENT-COMPLETE from field -200, which fromITodo
     * fills.
     */
    public static ICal toITodo(UpdateTask ao, Map ctcap, DeviceType deviceType, TimeZone prefTimeZone) throws IOException {
	
	    Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

	    ICal ical = new ICal();

        ITodo itodo = new ITodo(ical);
        ical.addEntity(itodo);

        TSSEvent task = ao.getTaskData(null);
        if (task.hasStartDate()) {
            Property prop = new IProperty(itodo, "DTSTART");
            prop.setParameter(new Parameter("VALUE", "DATE"));
            prop.setValue(Property.Dates.formatDate(task.getStartDateTime().getDate(reUse), task.getTimeZone()));
            itodo.addProperty(prop);
        }
        if (task.hasDueDate()) {
        	Property prop = new IProperty(itodo, "DUE");
            prop.setParameter(new Parameter("VALUE", "DATE"));
            prop.setValue(Property.Dates.formatDate(task.getDueDateTime(reUse).getDate(reUse), task.getTimeZone()));
            itodo.addProperty(prop);
        }
        // Status 2 is written as a COMPLETED property, which fromITodo turns back into status 2.
        // The date falls back to the due date and then the start when no completion date was
        // stored.
        if (task.getStatus()==2) {
            Property prop = new IProperty(itodo, "COMPLETED");
            Date date;
            if (task.hasCompletedDate()) {
                date = task.getCompletedDateTime().getDate(reUse);
            }
            else if (task.hasDueDate()) {
                date = task.getDueDateTime(reUse).getDate(reUse);
            }
            else {
                date = task.getStartDateTime().getDate(reUse);
            }
            prop.setValue(Property.Dates.formatDateTime(date,task.getTimeZone()));
            itodo.addProperty(prop);
        }
        toICalEntity(ao, task, itodo, ctcap, deviceType, false);
        
        String rrule = toIRecurring(task, false);
        if (rrule != null) itodo.addProperty(
                new IProperty(itodo, "RRULE", rrule));

        StringBuilder exdates = new StringBuilder();
        for (int i = 0; i < task.getExceptionCount(); ++i) {
            toIException(ao, task.getException(i), itodo, exdates, ctcap, deviceType, reUse);
        }
        if (exdates.length() > 0 ) {
            itodo.addProperty(new IProperty(itodo, "EXDATE", exdates.toString()));
        }
        
        // PERCENT-COMPLETE is written from the raw field as text, without range checks.
        RawValue raw = ao.findFieldValue(-200);
        if (raw !=null) {
            Property prop = new IProperty(itodo, "PERCENT-COMPLETE");
            prop.setValue(raw.toString());
            itodo.addProperty(prop);
        }
		return ical;
    }

    /**
     * Wraps the ActionObject in an UpdateNote and converts that.
     */
    public static ICal toIJournal(ActionObject ao, Map ctcap) {
        UpdateNote note =  new UpdateNote(ao);
        return toIJournal(note, ctcap);
    }

    /**
     * Builds a VJOURNAL. SUMMARY, DESCRIPTION and LAST-MODIFIED are added even when the summary or
     * message is null. CATEGORIES comes from the Category field when the device supports it or
     * ctcap is null, and CLASS from the note's sensitivity, the same properties fromIJournal
     * reads.
     */
    public static ICal toIJournal(UpdateNote note, Map ctcap) {
        ICal ical = new ICal();

        IJournal ijournal = new IJournal(ical);
        ical.addEntity(ijournal);

        String summary = note.getSummary();
        String desc = note.getMessage();

        Property prop = new IProperty(ijournal, "SUMMARY");
        if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toIJournal",3177,0," summary = "+summary+"; desc = "+desc);
        }
        prop.setValue(summary);
        ijournal.addProperty(prop);
        prop = new IProperty(ijournal, "DESCRIPTION");
        prop.setValue(desc);
        ijournal.addProperty(prop);
        prop = new IProperty(ijournal, "LAST-MODIFIED");
        prop.setValue(Property.Dates.formatDateTime(note.getModTime().getDate()));
        ijournal.addProperty(prop);
        if (ctcap == null || ctcap.containsKey("CATEGORIES")){
            RawValue c = note.findFieldValue("Category");
            if(null!=c){
                if (XLog.isLoggable(XLog.FINEST)) {
    				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toIJournal",3193,0," this category for this note:  "+ c);
                }
                prop = new IProperty(ijournal, "CATEGORIES");
                prop.setValue(c.toString());
                ijournal.addProperty(prop);
            }
        }
    	String classValue = note.getSensitivity();
    	if (null != classValue){
            prop = new IProperty(ijournal, "CLASS");
            prop.setValue(classValue);
            ijournal.addProperty(prop);
    	}

		return ical;
    }


    /**
     * Writes the properties shared by VEVENT and VTODO from the TSSEvent and the record's field
     * pairs. Most are gated by ctcap and written when ctcap is null or lists the property name;
     * URL, COMMENT, ATTACH and the X- copy need a non-null ctcap. LAST-MODIFIED and UID are
     * written unconditionally.
     */
    private static void toICalEntity(ActionRecord ao, TSSEvent event, ICalEntity entity, Map ctcap, DeviceType deviceType, boolean isEvent) throws IOException {
        addTimeStamp(event, entity);

        Property prop = new IProperty(entity, "LAST-MODIFIED");
        prop.setValue(Property.Dates.formatDateTime(ao.getModTime().getDate()));
        entity.addProperty(prop);
        
        // One device family also gets a DTSTAMP equal to the modification time, in addition to any
        // DTSTAMP from addTimeStamp.
        if (deviceType.isOutlookDevice()) {
            prop = new IProperty(entity, "DTSTAMP");
            prop.setValue(Property.Dates.formatDateTime(ao.getModTime().getDate()));
            entity.addProperty(prop);
        }

        String priority;
        if (ctcap == null || ctcap.containsKey("PRIORITY")){
	        // Priority codes 1, 2 and 3 are written as 1, 5 and 6; any other code writes 0, which
	        // iCalendar defines as an undefined priority.
	        switch (event.getPriority()) {
	        case 1:
	            priority = "1";
	            break;
	        case 2:
	            priority = "5";
	            break;
	        case 3:
	            priority = "6";
	            break;
	        default:
	            // We don't set this value
	            priority = "0";
	            break;
	        }
	        prop = new IProperty(entity, "PRIORITY");
	        prop.setValue(priority);
	        entity.addProperty(prop);
        }
        
        // Security levels 1, 2 and 3 write PUBLIC, PRIVATE and CONFIDENTIAL, the values
        // fromICalEntity reads; other levels write no CLASS.
        if (ctcap == null || ctcap.containsKey("CLASS")){
	        prop = new IProperty(entity, "CLASS");
	        switch (event.getSecurityLevel()) {
	        case 1:
	            prop.setValue("PUBLIC");
	            entity.addProperty(prop);
	            break;
	        case 2:
	            prop.setValue("PRIVATE");
	            entity.addProperty(prop);
	            break;
	        case 3:
	            prop.setValue("CONFIDENTIAL");
	            entity.addProperty(prop);
	            break;
	        default:
	            // nothing
	            break;
	        }
        }
        if (ctcap == null || ctcap.containsKey("TRANSP")) {
	        // Transparency 128 is written as TRANSPARENT, except for device types accepted by
	        // isWMDevice, which get OPAQUE; codes other than 0 and 128 write nothing.
	        switch (event.getTransparency()) {
                case 0:
        	        prop = new IProperty(entity, "TRANSP");
            	    prop.setValue("OPAQUE");
            	    entity.addProperty(prop);
            	    break;
                case 128:
        	        prop = new IProperty(entity, "TRANSP");
                    if(deviceType.isWMDevice()){
                        prop.setValue("OPAQUE");
                    }
                    else{
                        prop.setValue("TRANSPARENT");  
                    }
            	    entity.addProperty(prop);
            	    break;
                default:
                	break;
    	    }
        }

        if (ctcap == null || ctcap.containsKey("CATEGORIES")) {
            String value = event.getCategory();
            if (value != null) {
                prop = new IProperty(entity, "CATEGORIES");
                prop.setValue(value);
                entity.addProperty(prop);
            }
        }
        
        String value;
        // Mirror of fromICalEntity: for devices listing DESCRIPTION but not SUMMARY, the summary
        // is sent in DESCRIPTION and no SUMMARY is written. Otherwise the description is left out
        // when the record's body was excluded or is not valid.
        if (ctcap != null && ctcap.containsKey("DESCRIPTION") && !ctcap.containsKey("SUMMARY")){
        	value = event.getSummary();
 			// the client only supports DESCRIPTION, so the summary is sent there

        	if (event.isValidSummary() && value != null) {
	            prop = new IProperty(entity, "DESCRIPTION");
	            prop.setValue(value);
	            entity.addProperty(prop);
         	}
        }
        else {
        	if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toICalEntity",3325,0,"Body excluded: " + event.getBodyExcluded());
	        }
        	if (!event.getBodyExcluded() && event.isValidDescription()) {
            	value = event.getDescription();
            	if (value != null) {
        	        prop = new IProperty(entity, "DESCRIPTION");
        	        prop.setValue(value);
        	        entity.addProperty(prop);
            	}
        	}

        	value = event.getSummary();
        	if (event.isValidSummary() && value != null) {
                prop = new IProperty(entity, "SUMMARY");
                prop.setValue(value);
                entity.addProperty(prop);
        	}
        }
        
	    if (ctcap == null || ctcap.containsKey("LOCATION")){
			value = event.getLocation();
	        if (event.isValidLocation() && value != null) {
	            prop = new IProperty(entity, "LOCATION");
	            prop.setValue(value);
	            entity.addProperty(prop);
			}
        }

        // Each alarm is converted against this event's start; isEvent decides between a relative
        // duration and an absolute time.
        for (int i = 0; i < event.getAlarmCount(); ++i) {
            toIAlarm(entity, event.getAlarm(i), event, isEvent);
        }
        // A stored organizer-is-owner value of FALSE marks the mail owner as an invitee, which
        // limits which attendees get PARTSTAT below.
        boolean isMeetingInvitee = false;
        RawValue raw = ao.findFieldValue(-266);
    	if (raw != null) {
            prop = new IProperty(entity, "X-IBM-ORGANIZER-IS-OWNER");
        	prop.setValue(raw.toString());
        	entity.addProperty(prop);
        	if ("FALSE".equalsIgnoreCase(raw.toString())) {
        		isMeetingInvitee = true;
        	} 
    	}
    	
        // extension parameter for encryption
        if (deviceType.isSyncMLDeviceAndroidOrApple() && isEvent) {
            raw = ao.findFieldValue(-269);
            if (raw != null) {
                prop = new IProperty(entity, "X-IBM-ENCRYPTED");
                prop.setValue(raw.toString());
                entity.addProperty(prop);      
            }
        }
        
        // For an invitee owner, the owner's own attendee entry is looked up, so toIAttendee can
        // tell it apart by name from the other attendees.
        if (ctcap == null || ctcap.containsKey("ATTENDEE"))
        {
		    BaseMember mailOwnerInviteeAttendee = null;
		    if (isMeetingInvitee) {
		        mailOwnerInviteeAttendee = findMailOwnerInAttendees(event);
		    }

		    List<BaseMember> attendees  = event.getAttendees();
		    if (attendees != null) {
		        for (int i = 0; i < attendees.size(); ++i) {  
		            toIAttendee(entity, attendees.get(i), null == mailOwnerInviteeAttendee ? null : mailOwnerInviteeAttendee.getName());
		        }
		    }
        }
        if (ctcap == null || ctcap.keySet().contains("RESOURCES") ){
            List<String> resources = event.getResourceList();
            if (resources != null && !resources.isEmpty()) {
                // convert "resources" vector into an array of String
                String[] rs = resources.toArray(new String[resources.size()]);
            	prop = new IProperty(entity, "RESOURCES");
                prop.setValue(Property.Encodings.semicolonJoin(rs));
            	entity.addProperty(prop);
            }
        }
        
        // RELATED-TO is written whenever the event has a non-empty value, regardless of ctcap.
        value = event.getRelatedTo();
        if (value != null && !value.isEmpty()){
    		prop = new IProperty(entity, "RELATED-TO");
            prop.setValue(value);
        	entity.addProperty(prop);

		}

		// Stored X- fields are copied for every X- key in ctcap except the organizer-is-owner key,
		// which is written above from field -266.
		if (ctcap != null) {
		    Iterator i = ctcap.keySet().iterator();
		    while (i.hasNext()) {
		    	String propname = (String) i.next();
		    	if (!propname.startsWith("X-") || "X-IBM-ORGANIZER-IS-OWNER".equals(propname)){
		    		continue;
		    	}

		        raw = ao.findFieldValue(propname);
		        if (raw == null) continue;
                prop = new IProperty(entity, propname);
                prop.setValue(raw.toString());
                entity.addProperty(prop);
	            if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toICalEntity",3446,0,"sending extension parameter:" + propname);
	            }
		    }
		}

		if (ctcap != null) {
		    if (ctcap.containsKey("URL")) {
		        raw = ao.findFieldValue(-30);
		        if (raw != null) {
		            prop = new IProperty(entity, "URL");
		            prop.setValue(raw.toString());
		            entity.addProperty(prop);
		        }
		    }		    
		    if (ctcap.containsKey("COMMENT")) {
		        raw = ao.findFieldValue("Comment");
		        if (raw != null) {
		            prop = new IProperty(entity, "COMMENT");
		            prop.setValue(raw.toString());
		            entity.addProperty(prop);
		        }
		    }	
		    // Attachments are skipped when the CAF session's maximum attachment size is 0. For
		    // some device types the event's attachments are converted directly; otherwise the
		    // stored multipart bundle is parsed by toIAttach. MIME parsing failures are logged,
		    // and the remaining properties are still written.
		    if (ctcap.containsKey("ATTACH")) {
		    	try {
	                if(Dispatch.getDispatchThreadData().getCAFSession().getAttachmentMaxSize() == 0){
	                    //attachments are disabled
	                } else {
	                    if ((deviceType.isSyncMLDevice() || deviceType.isAppleActiveSyncDevice() || deviceType.isBBDevice()) && event.isValidAttachment()) {
	                        ConvertTSSICalRFC2445.toIAttach2(entity,event.getAttachments());
	                    }
	                    else{
			                raw = ao.findFieldValue(-236);
			                if (raw != null) {
			                    toIAttach(entity,
			                            new MimeMessage(Session.getDefaultInstance(
			                                    new Properties(), null), new ByteArrayInputStream(raw.getByteValue())));
			                }                
	                    }
	                }
		    	} catch (MessagingException e) {
		            if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toICalEntity",3498,0,e);
		            }                
		    	} catch (MimeTypeParseException e) {
		            if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toICalEntity",3502,0,e);
		            }                
		    	}
		    }	
		}
		// A stored STATUS field takes precedence: an existing STATUS on the entity gets its value,
		// and otherwise a new one is added.
		if (ctcap == null || ctcap.containsKey("STATUS")) {
	        raw = ao.findFieldValue(-208);
	        if (raw != null) {
	        	prop = entity.getSingleProperty("STATUS");
	        	if (prop==null) {
	                prop = new IProperty(entity, "STATUS");
	                entity.addProperty(prop);
	        	}
	            prop.setValue(raw.toString());
	        }
	        else if (event.isValidStatus() && 3 == event.getStatus() ||
	        	4 == event.getStatus() ||
	        	8 == event.getStatus()) {
	        	prop = new IProperty(entity, "STATUS");
	        	entity.addProperty(prop);
	            prop.setValue("CANCELLED");
	        }
		}
		// The UID property is added first and filled afterwards; without a stored UID it becomes
		// the device record ID followed by @tss.
		prop = new IProperty(entity, "UID");
		entity.addProperty(prop);
		raw = ao.findFieldValue("UID");
		if (raw != null) {
			value = raw.toString();
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toICalEntity",3538,0,"isBase64=" + com.pelrara.sync.util.Base64.isBase64Guess(value));
            }
			// The stored text is sent as is for Outlook devices, and for values that contain no
			// control characters and already look like Base64. Otherwise the raw bytes are
			// Base64-encoded, as ICalConversion does for the UID of an invitation.
			if ( deviceType.isOutlookDevice() || !(isBinaryUID( value ) || (!com.pelrara.sync.util.Base64.isBase64Guess(value)))){
				prop.setValue(value);
    		} else 
			{ 
				String value_encoded = com.pelrara.sync.util.Base64.encode(raw.getByteValue());
				prop.setValue(value_encoded);
	    	}
		} 
		else {
			prop.setValue(ao.getDeviceRecordID() + "@tss");
		}
		
		// Online-meeting details go out under one of two sets of X- names depending on the device
		// type. The meeting type name and the call-in number are sent only with the default set,
		// and the type code only with the other set.
		if (ctcap == null || ctcap.containsKey("X-IBM-OLMEETING-TYPE"))
		{	
			OnlineMeeting olm = event.getOnlineMeeting();
			if (event.isValidOnlineMeeting() && olm != null)
			{
				value = olm.getMeetingTypeName();
				if (null != value && !deviceType.isAppleActiveSyncDevice()) {
				    prop = new IProperty(entity, "X-IBM-OLMEETING-TYPE");
					prop.setValue(value);
					entity.addProperty(prop);
				}		
				value = olm.getMeetingType();
				if (null != value && deviceType.isAppleActiveSyncDevice()) {
				    prop = new IProperty(entity, "X-LOTUS-ONLINEMEETING-TYPE");
					prop.setValue(value);
					entity.addProperty(prop);
				}		
				value = olm.getRoomName();
				if(null != value) {
				    prop = new IProperty(entity, deviceType.isAppleActiveSyncDevice() ? "X-LOTUS-ONLINEMEETING-ROOMNAME" : "X-IBM-OLMEETING-NAME");
					prop.setValue(value);
					entity.addProperty(prop);
				}
				value = olm.getConfURL();
				if(null != value) {
	                prop = new IProperty(entity, deviceType.isAppleActiveSyncDevice() ? "X-LOTUS-ONLINEMEETING-URL" : "X-IBM-OLMEETING-URL");
					prop.setValue(value);
					entity.addProperty(prop);
				}
				value = olm.getConfID();
				if (null != value) {
	                prop = new IProperty(entity, deviceType.isAppleActiveSyncDevice() ? "X-LOTUS-ONLINEMEETING-CONFID" : "X-IBM-OLMEETING-ID");
					prop.setValue(value);
					entity.addProperty(prop);
				}
				value = olm.getMeetingPW();
				if (null != value){
                    prop = new IProperty(entity, deviceType.isAppleActiveSyncDevice() ? "X-LOTUS-MEETINGPASSWORD" : "X-IBM-OLMEETING-PASSWORD");
					prop.setValue(value);
					entity.addProperty(prop);
				}
				value = olm.getConfPhone();
				if (null != value && !deviceType.isAppleActiveSyncDevice()) {
				    prop = new IProperty(entity, "X-IBM-OLMEETING-CALLIN");
					prop.setValue(value);
					entity.addProperty(prop);
				}
			}
		}
		if (ctcap == null || ctcap.containsKey("X-IBM-ROOM")){
			value = event.getRoom();
			if (null != value && event.isValidRoom()) {
			    prop = new IProperty(entity, "X-IBM-ROOM");
				prop.setValue(value);
				entity.addProperty(prop);
			}
		}
    }

    /**
     * True when any character is an ISO control character (U+0000 to U+001F or U+007F to U+009F);
     * an empty string gives false.
     */
    private static boolean isBinaryUID( String s ){
    	for ( int i = s.length() -1; i >= 0; i-- ){
	    	if ( Character.isISOControl( s.charAt(i) )){
	    		return true;
	    	}
    	}
    	return false;
    }

    /**
     * Reverses the bundle built by fromICalEXT. Only a multipart/mixed message is read, and only
     * its parts with disposition attachment. A part with an X-URI header becomes a URI ATTACH with
     * an optional FMTTYPE from X-FMTTYPE. Any other part becomes an inline ATTACH with the base
     * type of its content type, ENCODING=BASE64, VALUE=BINARY, and the part's content
     * Base64-encoded. getHeader returns null when the header is absent, which selects the binary
     * branch.
     */
    private static void toIAttach(ICalEntity entity, MimeMessage msg) throws IOException, MessagingException, MimeTypeParseException {
	    if (!msg.isMimeType("multipart/mixed")) return;
	    MimeMultipart mmp = new MimeMultipart(msg.getDataHandler().getDataSource());
	    Property prop;
	    for (int i = 0; i < mmp.getCount(); ++i) {
	        MimeBodyPart part = (MimeBodyPart) mmp.getBodyPart(i);
	        if ("attachment".equals(part.getDisposition())) {
	            String xuri = part.getHeader("X-URI", "");
	            if (xuri != null) {
		    		prop = new IProperty(entity, "ATTACH");
		    		prop.setValue(xuri);
		            String fmttype = part.getHeader("X-FMTTYPE", "");
		            if (fmttype != null) {
		            	prop.addParameter(new Parameter("FMTTYPE", fmttype));
		            } 
		            entity.addProperty(prop);
	            } else {
		    		prop = new IProperty(entity, "ATTACH");
	                String fmttype = part.getContentType();
		            if (fmttype != null) {
		            	prop.addParameter(new Parameter("FMTTYPE", new MimeType(fmttype).getBaseType()));
		            } 
		            prop.addParameter(new Parameter("ENCODING", "BASE64"));
		            prop.addParameter(new Parameter("VALUE", "BINARY"));

			        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			        part.getDataHandler().writeTo(bytes);
		    		prop.setValue(Property.Encodings.base64Encode(bytes.toByteArray()));
		            entity.addProperty(prop);
	            }
	        }
	    }
	}

    /**
     * Builds a VALARM from a TSSAlarm: type 20 is AUDIO, 0, 10 and 30 are EMAIL, and 70 is
     * DISPLAY; any other type adds no alarm. The trigger uses the negated time, as an absolute
     * DATE-TIME for tasks and a duration for events.
     */
    private static void toIAlarm(ICalEntity entity, TSSAlarm alarm, TSSEvent event, boolean isEvent){
        IAlarm ialarm = new IAlarm();
        switch (alarm.getType()) {
        case 20:
            ialarm.addProperty(new IProperty(ialarm, "ACTION", "AUDIO"));
            break;

        case 0:
        case 10:
        case 30:
            ialarm.addProperty(new IProperty(ialarm, "ACTION", "EMAIL"));
            ialarm.addProperty(new IProperty(ialarm, "DESCRIPTION", alarm.getData()));
            ialarm.addProperty(new IProperty(ialarm, "SUMMARY", alarm.getReminder()));
            // The whole destination string is added as one ATTENDEE, and then each ';'-separated
            // address again, so a destination a;b yields MAILTO:a;b, MAILTO:a and MAILTO:b.
            ialarm.addProperty(new IProperty(ialarm, "ATTENDEE", "MAILTO:"+alarm.getAlarmDest()));
            StringTokenizer st = new StringTokenizer(alarm.getAlarmDest(), ";");
            while(st.hasMoreTokens())
            {
        		String emailAddress = st.nextToken();
    		
            	ialarm.addProperty(new IProperty(ialarm, "ATTENDEE", "MAILTO:" + emailAddress));
            }
            break;

        case 70:
            ialarm.addProperty(new IProperty(ialarm, "ACTION", "DISPLAY"));
            ialarm.addProperty(new IProperty(ialarm, "DESCRIPTION", alarm.getData()));
            break;

        default:
            return;
        }
        
        int time = (-alarm.getTime());

        StringBuilder sb = new StringBuilder();
        IProperty ip = new IProperty(ialarm, "TRIGGER");

        Date startDate = null;
        if (event.hasStartDate())
        {
        	startDate = event.getStartDateTime().getDate(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
        }
        else
        {
        	startDate = TSSDate.TSSDATE0.getDate();
        }

        // Task alarms become absolute: start plus the negated time in seconds, so a start at 09:00
        // with time 900 gives 08:45 that day; without a start, TSSDATE0 is the base.
        if (!isEvent) {
            // for todo's we need to have the alarm in absolute time...
            if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","toIAlarm",3754,0,"alarmOffset before UTC=" + time);
            }
			
			Date date = new Date(startDate.getTime()+(time*1000L));	
            ip.setValue(Property.Dates.formatDateTime(date));
            ip.setParameter(new Parameter("VALUE","DATE-TIME"));
        }else {
            // Event alarms become a duration in hours, minutes and seconds, with zero trailing
            // parts left out: time 900 gives -PT15M, 5400 gives -PT1H30M, 3600 gives -PT1H and 0
            // gives PT0S, while -120 (two minutes after the start) gives PT2M.
            if (time < 0) {
                sb.append('-');
                time = -time;
            }
            sb.append("PT");
             
            boolean timedone = false;
            if (time >= 3600 ){
                sb.append(String.valueOf(time/3600)).append('H');
                time = time%3600;
                timedone = (time == 0);
            }
            if (!timedone && time >= 60){
                sb.append(String.valueOf(time/60)).append('M');
                time = time%60;
                timedone = (time == 0);
            }
            if (!timedone){
                sb.append(String.valueOf(time)).append('S');
            }
            ip.setValue(sb.toString());
        }
        ialarm.addProperty(ip);
        entity.addAlarm(ialarm);
    }

    /**
     * Writes one member as ORGANIZER (role 5), CONTACT (role 6) or ATTENDEE, with the CUTYPE,
     * RSVP, CN, ROLE, PARTSTAT and DIR-to-MEMBER parameters that fromIAttendee reads. The property
     * is added to the entity before its parameters and value are set.
     */
    private static void toIAttendee(ICalEntity entity, BaseMember attendee, String mailOwnerAttendeeName) {
        Property prop;

        switch (attendee.getRole()) {
	        case 5:{
	            prop = new IProperty(entity, "ORGANIZER", null);
	            break;
	        }
	        case 6:{
	            prop = new IProperty(entity, "CONTACT", null);
	            break;
	        }
	        default: {
	            prop = new IProperty(entity, "ATTENDEE", null);
	        }
        }
        entity.addProperty(prop);

        switch (attendee.getType()) {
        case 2:
            prop.addParameter(new Parameter("CUTYPE", "GROUP"));
            break;
        case 4:
            prop.addParameter(new Parameter("CUTYPE", "RESOURCE"));
            break;
        case 8:
            prop.addParameter(new Parameter("CUTYPE", "ROOM"));
            break;

        case -128:
            prop.addParameter(new Parameter("CUTYPE", "UNKNOWN"));
            break;
        }

        // RSVP is written only as TRUE, for code 1; other codes add no RSVP parameter.
        switch (attendee.getRSVP()) {
        case 1:
            prop.addParameter(new Parameter("RSVP", "TRUE"));
            break;
        }

        if (attendee.getName() != null && attendee.getName().trim().length() > 0){
        	prop.addParameter(new Parameter("CN", attendee.getName()));
        }
        
        byte ro = attendee.getRole();
        switch (ro) {
            case 8:
                prop.addParameter(new Parameter("ROLE", "OPT-PARTICIPANT"));
                break;
            case 32:
                prop.addParameter(new Parameter("ROLE", "NON-PARTICIPANT"));
                break;
            case 3:
                prop.addParameter(new Parameter("ROLE", "X-STARFISH-CREATOR"));
                break;
            case 64:
                prop.addParameter(new Parameter("ROLE", "CHAIR"));
                break;
            default:{
            	// other roles get no ROLE parameter
        	}
        }
        
        // PARTSTAT is left out for optional, required and non-participant
        // attendees other than the mail owner when the mail owner is an invitee
        boolean isMeetingInvitee = false;
        if (null != mailOwnerAttendeeName && !mailOwnerAttendeeName.equals(attendee.getName())) {
        	isMeetingInvitee = true;
        }
        
        if (isMeetingInvitee && (8 == ro || 16 == ro || 32 == ro)) {
            // the property MUST NOT be added
        }
        else {
        	// Status codes map back as in makeStatus, with 20 also written as TENTATIVE; 16 and
        	// unknown codes write no PARTSTAT.
        	byte status = attendee.getStatus();
        	switch (status) {
                    case 0:
                    case 20:
                        prop.addParameter(new Parameter("PARTSTAT", "TENTATIVE"));
                        break;
                    case 1:
                        prop.addParameter(new Parameter("PARTSTAT", "ACCEPTED"));
                        break;
                    case 4:
                        prop.addParameter(new Parameter("PARTSTAT", "DECLINED"));
                        break;
                    case 17:
                        prop.addParameter(new Parameter("PARTSTAT", "COMPLETED"));
                        break;
	            case 18:
	            	prop.addParameter(new Parameter("PARTSTAT", "IN-PROCESS"));
	            		break;
	            case 19:
	            	prop.addParameter(new Parameter("PARTSTAT", "DELEGATED"));
	            		break;
	            default: {
	                // other states get no PARTSTAT parameter
	            	}
      		}
        }
        
		// The optional text parameters are written only when StringUtil does not consider them
		// basically empty.
		String value = attendee.getDir();	
		if (!StringUtil.isBasicallyEmpty(value)) {
			prop.addParameter(new Parameter("DIR", value));
		}

		value = attendee.getLanguage();
		if (!StringUtil.isBasicallyEmpty(value)) {
			prop.addParameter(new Parameter("LANGUAGE", value));
		}  
		
		value = attendee.getSentBy();
		if (!StringUtil.isBasicallyEmpty(value)) {
			prop.addParameter(new Parameter("SENT-BY", value));
		}

		value = attendee.getDelegatedTo();
		if (!StringUtil.isBasicallyEmpty(value)) {
			prop.addParameter(new Parameter("DELEGATED-TO", value));
		}

		value = attendee.getDelegatedFrom();
		if (!StringUtil.isBasicallyEmpty(value)) {
			prop.addParameter(new Parameter("DELEGATED-FROM", value));
		}
		
		value = attendee.getMember();
		if (!StringUtil.isBasicallyEmpty(value)) {
			prop.addParameter(new Parameter("MEMBER", value));
		}

		// set the value (URI) of the property
        String s = attendee.getAttendee();
        if (s != null) {
        	prop.setValue(s);
        } else {
        	prop.setValue("MAILTO:nobody");
       	}
    }

    /**
     * compare two recurrence rules to determine if they are the same 
     * @param rrule1
     * @param startDateTime1
     * @param tz
     * @param rrule2
     * @param startDateTime2
     * @return true if rrules match
     */
    public static boolean compareRRules(String rrule1, Date startDateTime1, TimeZone tz, String rrule2, Date startDateTime2)
    {   
    	// Decides with ical4j's Recur whether two RRULE strings describe the same series.
    	// Different start instants or a parse failure give false at once, and equal Recur objects
    	// give true. Otherwise frequency, interval, BYMONTH and BYMONTHDAY must match, the day
    	// rules must match directly or as BYDAY ordinals against BYDAY plus BYSETPOS, and COUNT
    	// and UNTIL must match or convert into each other.
    	boolean equalFreqInterval = false;
    	boolean equalDaySetPos = false;
    	boolean equalCountUntil = false;
    	boolean match = false;
    	Recur recur1 = null;
    	Recur recur2 = null;
    	DateTime start = null, end = null;
    	
    	// if the start times of the two r-rules don't match, don't compare them because they're different.
    	if (startDateTime1.getTime() != startDateTime2.getTime())
    		return match;
    	
    	// create iCal4j rule objects from both rrules
    	try {
    		recur1 = new Recur(rrule1);
    		recur2 = new Recur(rrule2);
    	} catch (Exception e) { // if these don't parse, can't compare them and are not equal
    		return match;
    	}
    	
    	//if they are equal, return true
    	if (recur1.equals(recur2))
    	{
    		match = true;
    	}
		// otherwise try to determine if they're just different strings specifying the same rule parts w/different order
    	else
		{
        	  // check to see if they match for freq, interval, monthlist, monthdaylist
        	  // if they're not equal, return false
        	  if (!recur1.getFrequency().equals(recur2.getFrequency())
        		  || recur1.getInterval() != recur2.getInterval()
        		  || !recur1.getMonthList().equals(recur2.getMonthList())
        		  || !recur1.getMonthDayList().equals(recur2.getMonthDayList()))
        		  return false;
        	  equalFreqInterval = true;
                // BYDAY may carry the positions in one rule and be split into BYDAY and BYSETPOS in the other
                if (recur1.getDayList().equals(recur2.getDayList()) && recur1.getSetPosList().equals(recur2.getSetPosList()))
            	{
                    equalDaySetPos = true;
            	}
                else
                {
                    // When the day lists differ, the rule with BYSETPOS supplies positions and
                    // days, and the other rule its BYDAY; each position is prefixed to its day and
                    // compared in order, so BYDAY=TU;BYSETPOS=2 matches BYDAY=2TU. Lists of equal
                    // size not in that form only need the same days in any order. Lists of
                    // different sizes, or empty lists, leave the day check failed.
                    boolean useFirst = recur1.getSetPosList().isEmpty();
                    NumberList setPos = (useFirst ? recur2 : recur1).getSetPosList();
                    WeekDayList byDay = (useFirst ? recur2 : recur1).getDayList();
                    WeekDayList finalByDay = (useFirst ? recur1 : recur2).getDayList();
                    
                    if(!setPos.isEmpty() && !byDay.isEmpty() && !byDay.equals(finalByDay) && byDay.size() == finalByDay.size()){
                        for(int i = 0 ; i<finalByDay.size() ; i++){
                            String compare = setPos.get(i).toString();
                            compare = compare.concat(byDay.get(i).toString());
                            if(!finalByDay.get(i).toString().equals(compare)){
                                return match;
                            }
                            else {
                                equalDaySetPos = true;
                            }
                        }
                    }
                    else if (byDay.size() == finalByDay.size()){
                        for(int i =0; i < finalByDay.size() ; i++){
                            if (!finalByDay.contains(byDay.get(i))){
                                return match;
                            }
                            else {
                                equalDaySetPos = true;
                            }
                        }
                    }
                }
        	  // if either count or until is defined, they need to match for the rrule to match.
        	  // count or until returns -1 (for count) and null (for until) if it is not defined.
        	  boolean count1 = (recur1.getCount() != -1);
        	  // ical4j reports -1 for a missing COUNT, so equal counts, including two missing
        	  // ones, pass this check. When one rule has UNTIL and the other COUNT, the code
        	  // counts the first rule's dates from the start to that UNTIL, and that number plus
        	  // one must equal the COUNT.
        	  if (recur1.getCount() == recur2.getCount() )
        	  {
        		  equalCountUntil = true;
        	  }
        	  else if ((recur1.getUntil() != null && recur2.getCount() != -1) || (count1 && recur2.getUntil() != null))
        	  {
        		  // The rule with UNTIL supplies the end and the start of that rule supplies the
        		  // start; when neither DateTime carries a zone, the end is first shifted by tz's
        		  // offset at that instant.
        		  Recur recurComputeCount = count1 ? recur2 : recur1;
        		  Date startDate =  count1?startDateTime2:startDateTime1;
        		  Recur recurCount = count1 ? recur1 : recur2;
        		  
        		    start = new DateTime(startDate);
        		    end = new DateTime(recurComputeCount.getUntil());
        		    
        		    if(!start.equals(end)){
        		        if(start.getTimeZone()==null && end.getTimeZone()==null){
        		            long modTimeEnd = end.getTime() + TimeZone.getTimeZone(tz.getID()).getOffset(end.getTime());
        		            end.setTime(modTimeEnd);
        		        }
        		    }


        		    DateList recurrenceDates = recur1.getDates( start, end, Value.DATE_TIME); 
        		    int count_fromUntil = recurrenceDates.size() + 1;
        		    if (count_fromUntil  != recurCount.getCount())
        			  return false;
        		    equalCountUntil = true;
        	  }
	      }
		// if they're all equal return true.
		if (equalFreqInterval && equalDaySetPos && equalCountUntil) {
			match = true;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","compareRRules",4096,0,"RRULE1: "+ rrule1+" matched RRULE2:"+rrule2);
				}
		} else if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","compareRRules",4100,0,"RRULE1: "+ rrule1+" did not match RRULE2:"+rrule2);
		}
		
		return match;
    }
    /**
     * Attempts to locate the mail owner in the attendee list of the meeting,
     * by abbreviated name or by internet address.
     *   
     * @param tssEvent
     * @return the matching attendee, or null if none is found
     */
    protected static BaseMember findMailOwnerInAttendees(TSSEvent tssEvent) {
    	 // Looks for the mail owner among the event's attendees. It first compares the owner's
    	 // abbreviated name with each attendee value minus its first seven characters, the MAILTO:
    	 // prefix. It then resolves that text to an internet address through AddressCacheManager
    	 // and compares it with the owner's. The first match is returned; no database info, no
    	 // match, or any exception (which is logged) gives null.
    	 BaseMember mailUser = null;
        try {
            // search for INVITEE entry in attendee list
            DominoDBInfo dbinfo = Dispatch.getDispatchThreadData().getDbInfo();
            if (dbinfo != null) {
                String syncUserEmail = dbinfo.getMailOwnerCN();
                ContentStore cs = new ContentStore();
                syncUserEmail = cs.getAbbreviatedName(syncUserEmail);
                for (BaseMember attendee : tssEvent.getAttendees()) {          
                        String attendeeEmail = attendee.getAttendee();
                        attendeeEmail = attendeeEmail.substring(7); //remove MAILTO:
                        if (syncUserEmail.equals(attendeeEmail)) {
                            mailUser = attendee;
                            break;
                    	}
                    	else{ //attendee CN does not match syncuser CN ... may be alias, confirm through addressServer
                             attendeeEmail = AddressCacheManager.getInstance().getInternetAddress(attendeeEmail,false,false,false,false,"FindUserInAttendees");
                             if(null != attendeeEmail && attendeeEmail.equals(Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerInternetAddress())){
                         		mailUser = attendee;
                         		break;
                             }
                    	}

                    }
                }
        }catch(Exception err){
            if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion","ConvertTSSICal","findMailOwnerInAttendees",4149,0,"Error searching for invite attendee record." + err);
			}
        }
    	return mailUser;
    }

    /**
     * Drops every ':', ';' and ',' and keeps all other characters, so A:B;C,D becomes ABCD and an
     * empty input gives an empty string.
     */
    public static String removeSeperators(String input){
        int i = 0;
        StringBuilder sb = new StringBuilder();
        while (i < input.length()){
            if (':'==input.charAt(i) || ';'==input.charAt(i) || ','==input.charAt(i))
                ++i;
            else
                sb.append(input.charAt(i++));
        }
        return sb.toString();
    }
}
