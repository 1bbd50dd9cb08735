package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSICal;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.JSoupUtil;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.transforms.CafMailTransforms;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.dca.CalInstanceDateMap;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.MsgResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.domino.Document;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.TzId;
import net.fortuna.ical4j.model.parameter.XParameter;
import net.fortuna.ical4j.model.property.Comment;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.XProperty;
import net.fortuna.ical4j.util.CompatibilityHints;

public final class NoticeIcal
{
	final static boolean bDoChairMeetingUpdates = true;
	
	private NoticeIcal() {}
	
	public static boolean bIsJunitTest = false;
	
	// Matches an ATTENDEE line: group 1 is the name and parameters, group 2 the mailto URI
	private static Pattern AttendeeUriPattern = Pattern.compile("^(ATTENDEE.*:)(mailto:.*)$", Pattern.MULTILINE);
	
	/** This method accepts an iCalendar as a String and returns a corresponding Calendar from iCal4J. 
	 * @param sIcal 
	 * @throws ParserException 
	 * @throws IOException 
	 */
	public static Calendar getICal4JCalFromIcal(String sIcal) throws IOException, ParserException 
	{
		Calendar cal = null;
		
		// These hints are static ical4j settings, so they stay enabled for every later parse in
		// the JVM, not just this one.
		CompatibilityHints.setHintEnabled("ical4j.compatibility.notes", true);
		CompatibilityHints.setHintEnabled("ical4j.compatibility.outlook", true);
		CompatibilityHints.setHintEnabled("ical4j.parsing.relaxed", true); // unknown parameters are quietly dropped
		CompatibilityHints.setHintEnabled("ical4j.unfolding.relaxed", true);
		CompatibilityHints.setHintEnabled("ical4j.validation.relaxed", true);
		
		// Tab-folded continuation lines are rewritten as space-folded ones, so the builder joins
		// them to the line above instead of reading them as new properties.
		sIcal = sIcal.replaceAll("\n\t", "\n ");
		
		// Read the iCalendar string from a reader, and parse it using the iCalendar data ical4j CalenderBuilder
		StringReader sin   = new StringReader(sIcal);
        CalendarBuilder builder = new CalendarBuilder();
        try 
        {
        	cal = builder.build(sin);
        }
        finally
        {
        	sin.close();
        }
        
        return cal;
	}
	
	/** This method accepts an iCalendar as an input stream and returns a corresponding Calendar from iCal4J. 
	 * @param icalStream 
	 * @throws ParserException 
	 * @throws IOException 
	 */
	public static Calendar getICal4JCalFromIcalStream(InputStream icalStream) throws IOException, ParserException 
	{				
		Calendar ical4JData = null;
		
		CompatibilityHints.setHintEnabled("ical4j.compatibility.notes", true);
		CompatibilityHints.setHintEnabled("ical4j.compatibility.outlook", true);
		CompatibilityHints.setHintEnabled("ical4j.parsing.relaxed", true); // unknown parameters are quietly dropped
		CompatibilityHints.setHintEnabled("ical4j.unfolding.relaxed", true);
		CompatibilityHints.setHintEnabled("ical4j.validation.relaxed", true);
		
		CalendarBuilder builder = new CalendarBuilder();
		// Rewinds to the stream's mark, so a stream that was already read (for example by logging)
		// is parsed from its start. The stream must support mark and reset.
		icalStream.reset();
        ical4JData = builder.build(icalStream);
        
        if(XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeIcal", "getICal4JCalFromIcalStream", 148, 0, "iCalendar data being processed: \n" + ical4JData.toString());
        
        return ical4JData;
	}
	
	/** This is the main access point to the NoticeIcal and methods. 
	 * 
	 * @param ical
	 * @param cs - the server's ContentStore
	 * @param entry
	 * @param tssEvent
	 * @param initialGhostNotYetMarked - indicates that change log didn't show ghost as marked yet but we now know it is safe to mark (THIS. ALL)
	 * @return
	 * @throws Exception
	 */
	public static String cleanseNoticeForOutlook(String ical, ContentStore cs, Entry entry, TSSEvent tssEvent, boolean initialGhostNotYetMarked) throws Exception
	{
		CAFSession cafSession = cs.getCafSession();
		// Create a Component. At this time we are only using it to extract the VEVENT's content
		Component c=null;
		Calendar calendar = null;
		try
		{
			calendar = getICal4JCalFromIcal(ical);
			c = (Component) calendar.getComponent(Component.VEVENT);
		}
		catch(Exception e)
		{
			if(XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.events", "NoticeIcal", "cleanseNoticeForOutlook", 181, 0, "Error procssing iCalendar with iCal4J.", e);
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeIcal", "cleanseNoticeForOutlook", 182, 0, "iCalendar content was: "+ ical);
			throw e;
		}

		PropertyList props = c.getProperties();
		

		// Outlook doesn't support RDATES or RRULE so remove those
		Property rdateprop = null;
		boolean hasRDATEorRRULE = false;
		// getProperty returns only the first match, so this loop repeats until every RDATE is
		// gone. Only the first RRULE is removed below.
		do
		{
			rdateprop = c.getProperty(Property.RDATE);
			
			if(rdateprop!=null)
			{
				hasRDATEorRRULE = true;
				props.remove(rdateprop);
			}
		}
		while(rdateprop!=null);
		Property rruleprop = c.getProperty(Property.RRULE);
		if(rruleprop!=null)
		{
			hasRDATEorRRULE = true;
			props.remove(rruleprop);
		}
		
		TimeZone dtStartsVTimeZone = null;		// null value indicates DTSTART, EXDATE, RDATE properties to be in UTC rather than local time
		Property dtstart = c.getProperty(Property.DTSTART);
		TzId dtstartsTzid = null;
		if(dtstart!=null)
		{
			dtstartsTzid = (TzId)dtstart.getParameter(Parameter.TZID);
			
			// match the DTSTART's TZ with one of the VTIMEZONEs
			ComponentList vtimezones = calendar.getComponents("VTIMEZONE");
			if(vtimezones!=null && dtstartsTzid!= null)
			{
				for(int i=0; i<vtimezones.size(); i++)
				{
					VTimeZone tz = (VTimeZone)vtimezones.get(i);
					net.fortuna.ical4j.model.property.TzId thistzid = (net.fortuna.ical4j.model.property.TzId) tz.getTimeZoneId();
					if(thistzid!=null && dtstartsTzid.getValue().equals(thistzid.getValue()))
					{
						dtStartsVTimeZone = new TimeZone(tz);
						break;
					}
				}
			}
		}
		
		RecurrenceId rid = (RecurrenceId) c.getProperty(Property.RECURRENCE_ID); 
		
		// If the VEVENT has RRULEs but no RECURRENCE-ID, this is the first time that
		// we are processing this meeting. We add the RRULE and capture the instance date mapping.
		Document notice=entry.getProcessedDoc();
		// A recurring VEVENT without RECURRENCE-ID is the whole series. Its dropped RDATE/RRULE is
		// replaced by one RRULE built from the TSS event, and the instance dates are recorded so
		// later single-instance notices can be mapped.
		if(hasRDATEorRRULE && rid==null)
		{
			String rrule = ConvertTSSICal.toIRecurring(tssEvent, true);
			
			if(rrule != null)
			{
				props.add(new RRule(null, rrule));
				
				List<Date> originalDates = null;
				List<Date> newDates = null;
				
				// Field pairs are tried in this order. The first pair present supplies both the
				// original and the new instance dates. With RepeatDates alone, both lists are the
				// same dates. If none are present the notice cannot be mapped and processing
				// stops.
				if(cs.hasField(notice, "RescheduleInstanceDates") &&
					cs.hasField(notice, "RescheduleStartDateTimes"))
				{
					originalDates = cs.getField(notice, "RescheduleInstanceDates").getValues();
					newDates = cs.getField(notice, "RescheduleStartDateTimes").getValues();
				}
				else if(cs.hasField(notice, "RepeatDates"))
				{
					
					originalDates = cs.getField(notice, "RepeatDates").getValues();					
					newDates = cs.getField(notice, "RepeatDates").getValues();
				}
				else if(cs.hasField(notice, "ParentRepeatInstanceDates") &&
						cs.hasField(notice, "RescheduleStartDateTimes"))
					{
						originalDates = cs.getField(notice, "ParentRepeatInstanceDates").getValues();					
						newDates = cs.getField(notice, "RescheduleStartDateTimes").getValues();
					}
				else
				{
					throw new Exception("Cannot get dates from notice "+notice.getUniversalID()+": document missing required fields.");
				}
				
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeIcal", "cleanseNoticeForOutlook", 273, 0, "INSTMAP-AddMapping from CleanseNotice");
				}
				// create the instance date map for these dates
                try
				{
                    CalInstanceDateMap.addMapping(cs, cafSession.getAccountID(), cafSession.getTssDeviceId(), cs.getFieldAsString(notice, "ApptUNID"), new GregorianCalendar(), notice, originalDates, /*devinstdates*/newDates,
						    						newDates /*instdates*/, rrule);
                }
                catch(Exception e) 
                {
                	// Mapping failures are rethrown, except under JUnit, where the cleansed
                	// iCalendar is still produced.
                	if (!bIsJunitTest)
                	{
                		throw e;
                	}
                }
				
			   // get exceptions and update iCal's EXDATE and RDATE -- exception times are taken in UTC
				if(tssEvent.getExceptionCount() > 0)
				{					
					addDateLists(tssEvent, props, dtStartsVTimeZone, dtstartsTzid);
				}
			}
		}
		else
		{			
			if(rid != null)
			{
				// Remove any RANGE parameter
				ParameterList params = rid.getParameters();
				if(params != null)
				{
					// RANGE (e.g. THISANDFUTURE) is stripped, so the RECURRENCE-ID names a single
					// instance.
					params.removeAll(Parameter.RANGE);
				}

				java.util.Calendar cal = new GregorianCalendar();
				// Maps the server instance date to the date the device knows for the instance. If
				// no mapping exists, the RECURRENCE-ID is left unchanged.
				Date devInstDate = CalInstanceDateMap.getDeviceInstDate(cafSession.getAccountID(),  cafSession.getTssDeviceId(), cs.getFieldAsString(notice, "ApptUNID"), cal, rid.getDate());

				if(devInstDate != null)
				{				
					DateTime riddt = new DateTime(devInstDate);

					// Written in the DTSTART's zone with its TZID when a matching VTIMEZONE was
					// found, otherwise as UTC, so the RECURRENCE-ID uses the same form as the
					// series start.
					if(dtStartsVTimeZone != null)
					{
						riddt.setTimeZone(dtStartsVTimeZone);
						rid.getParameters().add(dtstartsTzid);
					}
					else
					{
						riddt.setUtc(true);
					}

					rid.setDate(riddt);
				}
			}
		}
		
		PropertyList attendees = c.getProperties(Property.ATTENDEE);
		// Walks from the end, because attendees may be removed from the component inside the loop.
		for(int att=attendees.size()-1; att>=0; --att)
		{
			// add ROLE=NON-PARTICIPANT if a CUTYPE is present without a ROLE
			// and drop the delegation parameters
			Object attendee = attendees.get(att);
			ParameterList attendeeParams =  ((Property) attendee).getParameters();
			Parameter cutype = attendeeParams.getParameter(Parameter.CUTYPE);
			Parameter role = attendeeParams.getParameter(Parameter.ROLE);
			// An attendee with CUTYPE but no ROLE is marked NON-PARTICIPANT. An existing ROLE is
			// never changed.
			if (cutype != null && role == null) {
				attendeeParams.add(Role.NON_PARTICIPANT);				
			}
			attendeeParams.removeAll(Parameter.DELEGATED_TO);
			attendeeParams.removeAll(Parameter.DELEGATED_FROM);
			// Remove delegated attendees from counters and replies
			if (calendar.getMethod().equals(Method.COUNTER) || calendar.getMethod().equals( Method.REPLY))
			{
				Parameter partstat = attendeeParams.getParameter(Parameter.PARTSTAT);
				if((partstat != null) && (partstat.getValue().equalsIgnoreCase("DELEGATED")))
				{
					c.getProperties().remove(attendee);
				}
			}
		}
		
		Property description = c.getProperty(Property.DESCRIPTION);

		// For HTML events the plain DESCRIPTION is emptied here. addInfoToNoticeDescription then
		// prepends its info to an empty value, and the HTML body goes into X-ALT-DESC.
		if(tssEvent.isHtml() && description != null) {
			description.setValue("");
		}
		else if(description!=null)
		{
			description.setValue(tssEvent.getDescription());
		}
		else if(tssEvent.getDescription() != null && !tssEvent.getDescription().isEmpty()) {
			description = new Description(tssEvent.getDescription());
			props.add(description);
		}
		
		// Add sender, comment, this-and-all warning and encryption info to DESCRIPTION 
		// Note notice is owned by entry - don't recycle it
		addInfoToNoticeDescription(props, notice, cs,  tssEvent, entry);
		
		// Add X-IBM-STATUSTYPE property if this is a request notice 
		if(calendar.getMethod().equals(Method.REQUEST))
		{
			XProperty extStatus = new XProperty("X-IBM-STATUSTYPE");
			int status = Dispatch.getNativeAccess().isNoticeApplied(cs.getServerName(), cs.getDatabaseName(), entry.getNoteID(), cs.getFieldAsString(notice, "ApptUNID"));

			// Status 1 means the notice is applied, 0 means not applied. Any other value is
			// reported as ERROR.
			if(status==1)
			{
				extStatus.setValue("COMPLETED");
			}
			else if(status==0)
			{
				extStatus.setValue("NEEDS-ACTION");
				
				// If the ILNT_GhostUNID field is present on the (parent) document of this non-applied item,
				// add the property requesting ghosting
				boolean bStillNeedsGhosting = initialGhostNotYetMarked; 
				if (!bStillNeedsGhosting)
				{
					// The document may be a child, so look at its parent
					String apptunid = entry.getMasterDoc().getParentDocumentUNID();
					String ghostInviteUnid = null;
					// A parent UNID that differs from the document's own marks a child document,
					// so the ghost field is read from the parent. Otherwise the master document
					// itself is used.
					if (apptunid != null && !apptunid.equals("") && !apptunid.equals(entry.getMasterDoc().getUniversalID()))
					{
						Document realParent = cs.getDocumentByGUID(apptunid); 
						ghostInviteUnid = cs.getFieldAsString(realParent, "ILNT_GhostUNID");
						// Only the parent fetched here is recycled. The master document belongs to
						// the entry.
						ContentStore.recycleDominoObject(realParent);
					}
					else
						ghostInviteUnid = cs.getFieldAsString(entry.getMasterDoc(), "ILNT_GhostUNID");
					if(ghostInviteUnid != null && !ghostInviteUnid.equals(""))
					{
						bStillNeedsGhosting=true;
					}
				}
				if (bStillNeedsGhosting)
				{
					extStatus.getParameters().add(new XParameter("X-IBM-NEEDS-GHOSTING", "TRUE")); 
				}
			}
			else
			{
				extStatus.setValue("ERROR");               
			} 
			c.getProperties().add(extStatus);
		}
		else if (calendar.getMethod().equals(Method.COUNTER))
		{
			if (cafSession.getTssDeviceType().isOutlookSyncMLDevice())
			{
				Property pSeq = c.getProperty(Property.SEQUENCE);
				if (pSeq != null)
					// we have the sequence number, increase it by 100
				{
					String sSeq = pSeq.getValue();

					int iSeq = 0;
					try
					{
						// An unparsable SEQUENCE leaves iSeq at 0, so the result becomes 100.
						iSeq = Integer.parseInt(sSeq);
					}
					catch (Exception e)
					{
						if(XLog.isLoggable(XLog.WARNING))
							XLog.zIMPLwarning("com.pelrara.sync.dca.events", "NoticeIcal", "cleanseNoticeForOutlook", 459, 0, "Notice data from Domino APIs did not have a valid SEQUENCE - unexpected!");
					}

					// Example: SEQUENCE 3 becomes 103.
					pSeq.setValue(String.valueOf(iSeq + 100));

				}
				else
				{
					if(XLog.isLoggable(XLog.WARNING))
						XLog.zIMPLwarning("com.pelrara.sync.dca.events", "NoticeIcal", "cleanseNoticeForOutlook", 465, 0, "Notice data from Domino APIs did not have a SEQUENCE - unexpected!");
				}
			}
		}
		
		// If there is HTML data for the body, add it as an X-ALT-DESC property
		// in place of the plain DESCRIPTION
		String xAltDesc = tssEvent.getHtmlDescription();

		// An HTML body that JSoup considers empty adds no X-ALT-DESC, and the plain DESCRIPTION is
		// kept.
		if (tssEvent.isHtml() && xAltDesc != null && !JSoupUtil.isBodyEmpty(xAltDesc))
		{
			XProperty htmlBody = new XProperty("X-ALT-DESC");
			htmlBody.getParameters().add(new XParameter("FMTTYPE", "text/html"));
			StringBuilder htmlDescription = new StringBuilder();
			htmlDescription.append(tssEvent.getHtmlDescription());

			if (SyncLocale.isLocaleRightToLeft(cs.getCafSession().getLocale())) {
				// For right-to-left locales the whole HTML body is wrapped in one rtl paragraph.
				htmlDescription.insert(0, "<p dir=\"rtl\">");
				htmlDescription.append("</p>");
			}
			htmlBody.setValue(htmlDescription.toString());			

			c.getProperties().add(htmlBody);
			// The plain DESCRIPTION is dropped once X-ALT-DESC carries the body.
			c.getProperties().remove(description);
		}
		
		Property sequence;
		// Raise the sequence to at least the notice's UpdateSeq - 1 for counters,
		// and for requests sent to the Outlook SyncML device
		if ((calendar.getMethod().equals(Method.REQUEST)  && cafSession.getTssDeviceType().isOutlookSyncMLDevice()) ||
			(calendar.getMethod().equals(Method.COUNTER))
		){
			if (null != (sequence = c.getProperty(Property.SEQUENCE)))
			{
				int sequenceNum = Integer.parseInt(sequence.getValue());
				int updateSequence = cs.getFieldAsInteger(notice, "UpdateSeq");
				// Never lowers the sequence. Example: SEQUENCE 2 with UpdateSeq 5 becomes 4, and
				// SEQUENCE 7 stays 7.
				sequence.setValue(Long.toString(Math.max(sequenceNum, updateSequence - 1)));
			}
		}

		String result = getStringForCalendar(calendar);
		
		return result;
	}
	
	/** This method will take the description that is already set and combine it with additional meeting information, including
	 * the sender, comment, this-and-all warning and the encrypted-message replacement text. 
	 * @param props - the description will be added or altered here
	 * @param notice
	 * @param cs
	 * @param tssEvent
	 * @param entry
	 */
	private static void addInfoToNoticeDescription(PropertyList props, Document notice, ContentStore cs,  TSSEvent tssEvent, Entry entry)
	{
		// Every piece of text below is optional. A separator line is written only when some later
		// piece will follow it.
		Comment comment = (Comment) props.getProperty(Property.COMMENT);
		String thisAndAllWarning = thisAndText(notice, cs);
		String roomAppendText = null;
		boolean hasInlines = EventUtil.hasEmbeddedImages(cs, entry);
		String attachLinks = EventUtil.extractFileAttachmentsAsUrls(notice, entry, "\n", tssEvent.isHtml());
		String from = null;
		try {
			// Any failure here, such as a missing From field or a missing ORGANIZER, leaves from
			// null, so no "Sent by" line is added.
			from = (String) cs.getField(notice, "From").getValueAt(0);
			if (null != from) {					
				String delegateDisplayName = StringUtil.normalizeCanonicalAddress(from);
				// Display this as long as both exist and they aren't the same
				Parameter organizerCn = ((Property) props.getProperty(Property.ORGANIZER)).getParameter(Parameter.CN); 
				// The "Sent by" line is shown only for a delegated send: ORGANIZER has both CN and
				// SENT-BY, and its CN differs from the sender's name.
				if (null != organizerCn && 
					null != ((Property) props.getProperty(Property.ORGANIZER)).getParameter("SENT-BY") &&
					!organizerCn.getValue().equals(delegateDisplayName))
				{
					String iNetAddress = AddressCacheManager.getInstance().getInternetAddress(from, false, false, false, true,"ICalOrganizer");
					from = "Sent by: " + delegateDisplayName + (null == iNetAddress ? "" : " - " + iNetAddress);
				}
				else
					from = null;
			}
		}
		catch (Exception e)
		{
			from = null;
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeIcal", "addInfoToNoticeDescription", 577, 0, e.toString());
		}

		if (hasInlines || comment != null || roomAppendText != null || attachLinks != null || thisAndAllWarning != null || from != null || cs.isEncrypted(notice)) {

			Description description = (Description) props.getProperty(Property.DESCRIPTION);

			StringBuilder htmlDescriptionSB = new StringBuilder();
			StringBuilder sbNewDesc = new StringBuilder();
			String horizLine = "\n----------------------------------------\n";
			String horizLineHtml = "<hr>";
			
			if(from != null)
			{
				sbNewDesc.append(from);
				if(tssEvent.isHtml())
				{
					htmlDescriptionSB.append(from);
				}

				if(comment != null || thisAndAllWarning != null ||
						roomAppendText != null || description != null || hasInlines || attachLinks != null) {
					sbNewDesc.append(horizLine);
					if(tssEvent.isHtml()) {
						htmlDescriptionSB.append(horizLineHtml);
					}
				}

			}
			if (comment != null) {
				sbNewDesc.append(comment.getValue());
				if(tssEvent.isHtml()) {
					htmlDescriptionSB.append(comment.getValue());
				}

				if(thisAndAllWarning != null ||
						roomAppendText != null || description != null || hasInlines || attachLinks != null) {
					sbNewDesc.append(horizLine);
					if(tssEvent.isHtml()) {
						htmlDescriptionSB.append(horizLineHtml);
					}
				}
			}

			if(thisAndAllWarning != null)
			{
				sbNewDesc.append(thisAndAllWarning);
				if(tssEvent.isHtml()) {
					htmlDescriptionSB.append(thisAndAllWarning);
				}

				if(roomAppendText != null || description != null || hasInlines || attachLinks != null)
				{
					sbNewDesc.append(horizLine);
					if(tssEvent.isHtml()) {
						htmlDescriptionSB.append(horizLineHtml);
					}
				}

			}

			if(description != null) {
				sbNewDesc.append(description.getValue());

				String htmlDescription = tssEvent.getHtmlDescription();

				// The HTML version gets only the prepended header text. The plain DESCRIPTION text
				// is not copied into it.
				if(tssEvent.isHtml() && htmlDescription != null) {
					tssEvent.setHtmlDescription(JSoupUtil.addTextToHTMLBody(htmlDescription, htmlDescriptionSB.toString()));
				}
			}
			else if (cs.isEncrypted(notice)) {
				StringBuilder newPlainTextMailBody = new StringBuilder();
				StringBuilder newHtmlMailBody = new StringBuilder();
				CAFSession cafSession = cs.getCafSession();
				CafMailTransforms.generateReplacementMessage(cafSession.getTssDeviceType(),entry.getInfoType(), "ESM_DEVICE_100", null, 0L, cafSession.getLocale(), newHtmlMailBody, newPlainTextMailBody);
				if(tssEvent.isHtml()) {
					htmlDescriptionSB.append(newHtmlMailBody);
					tssEvent.setHtmlDescription(JSoupUtil.addTextToHTMLBody(null, htmlDescriptionSB.toString()));
				}
				sbNewDesc.append(newPlainTextMailBody);
			}
			
			// modify the ical to include the description
			if(description == null) {
				props.add(new Description(sbNewDesc.toString()));
			}
			else {
				description.setValue(sbNewDesc.toString());

			}
		}
	}

	private static String thisAndText(Document notice, ContentStore cs ) {
		String thisAndAllWarning = null;
		try {
			String reschWhich = null;
			String futureOrPrev = null;
			reschWhich = notice.getItemValueString("RescheduleWhich");

			// Code "3" selects the future message and "2" the prior one. Any other value, or a
			// missing item that makes the call fail, yields null and so no warning.
			if(reschWhich.equals("3")) { // if future
				futureOrPrev = MsgResource.getDeviceMessage("NTS_FUTURE", cs.getCafSession().getLocale());
			}
			else if(reschWhich.equals("2")) { // if prior
				futureOrPrev = MsgResource.getDeviceMessage("NTS_PRIOR", cs.getCafSession().getLocale());
			}

			// If this is a THIS AND ALL modification, add THIS AND ALL MESSAGE to description
			if(futureOrPrev != null) {
				thisAndAllWarning = MsgResource.getDeviceMessage("NTS_THIS_AND_ALL", cs.getCafSession().getLocale(), futureOrPrev);
			}
		}
		catch (Exception e) {

		}
		return thisAndAllWarning;
	}

	/** Adds the exception dates and exception date/times to the event 
	 * @param tssEvent
	 * @param props - the properties of the component that will be written out as an ical
	 * @param dtStartsVTimeZone - the StartDate's VTimezone. null means is it UTC
	 * @param dtstartsTzid - the StartDate's VTimezone
	 */
	private static void addDateLists(TSSEvent tssEvent, PropertyList props, TimeZone dtStartsVTimeZone, TzId dtstartsTzid)
	{
		// every exception's original start goes into EXDATE
		DateList exdates  = new DateList();
		// Every exception's original start is excluded from the series.
		ExDate exDateProp = new ExDate(exdates);
		
		// rdates are listed if they are reschedulings
		DateList rdates = null;
		RDate rDateProp  = null;
		
		for(int i=0; i<tssEvent.getExceptionCount(); i++)
		{
			TSSEvent exp = tssEvent.getException(i);
			
			TSSDateFormat start = exp.getStartDateTime();
			Date utcdate = start.getDate(java.util.TimeZone.getTimeZone("UTC"));
			DateTime thisdate = new DateTime(utcdate);
			// Dates are read in UTC, then expressed in the DTSTART's zone if one was matched, so
			// EXDATE and RDATE use the same form as DTSTART.
			if(dtStartsVTimeZone != null)
			{
				thisdate.setTimeZone(dtStartsVTimeZone);
			}
			else
			{
				thisdate.setUtc(true);
			}
			
			exdates.add(thisdate);
			
			// A rescheduled exception also gets its new time as an RDATE, so the moved instance
			// still appears.
			if(exp.isValidExceptionTime())
			{
				if(rdates == null)
				{
					rdates = new DateList();
				}
				if(rDateProp == null)
				{
					rDateProp = new RDate(rdates);
				}
				
				start = exp.getExceptionDateTime();
				utcdate = start.getDate(java.util.TimeZone.getTimeZone("UTC"));
				thisdate = new DateTime(utcdate);
				if(dtStartsVTimeZone != null)
				{
					thisdate.setTimeZone(dtStartsVTimeZone);
				}
				else
				{
					thisdate.setUtc(true);
				}
				rdates.add(thisdate);
			}
		}
		
		// The TZID parameter is added only in the local-zone case; UTC values carry none.
		if(dtStartsVTimeZone != null)
		{
			exdates.setTimeZone(dtStartsVTimeZone);
			exDateProp.getParameters().add(dtstartsTzid);
		}
		else
		{
			exdates.setUtc(true);
		}
		
		// Callers only get here with at least one exception, so EXDATE is never empty.
		props.add(exDateProp);
		
		if(rdates != null && rDateProp != null)
		{
			if(dtStartsVTimeZone != null)
			{
				rdates.setTimeZone(dtStartsVTimeZone);
				rDateProp.getParameters().add(dtstartsTzid);
			}
			else
			{
				rdates.setUtc(true);
			}
			
			props.add(rDateProp);
		}
	}

	public static String getStringForCalendar(Calendar calendar) {
		String calendarString = calendar.toString();

		// the email address of the attendee does not need to be URI encoded, but iCal4j encodes it. Decode it here
		
		// Get the pattern matcher and the StringBuffer to build the decoded string
		StringBuffer calendarSb = new StringBuffer(calendarString.length());
		// Only the mailto part of each ATTENDEE line is decoded. Group 1, the name and parameters,
		// is copied through unchanged.
		Matcher attendeeMatcher = AttendeeUriPattern.matcher(calendarString);

		// Look for all the matches in the calendar and invoke the decode for them and build them
		while(attendeeMatcher.find()) {
			
			// As long as 2 groups can be found on a match, perform the decoding and rebuild of the group
			if(attendeeMatcher.groupCount() >= 2) {

				// The 1st group always contains the attendee and the name of the parameter
			    // The 2nd group contains the uri encoded email address
				String attendeeEmailuri = attendeeMatcher.group(2);
				String decodedEmailuri = null;
				
				// Perform the email address decoding using UTF-8
				try {
					decodedEmailuri = URLDecoder.decode(attendeeEmailuri.replace("+", "%2B"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// In the case of any exception, however improbable, log the information
					// and return the original string non-decoded.
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca.events", "NoticeIcal", "getStringForCalendar", 899, 0, "Email URI decode failed - returning non-decoded version of the ical", e);
					// On a decode failure the whole undecoded text is returned, not a partly
					// decoded one.
					return calendarString;
				}
				
				// re-write the entire string consisting of the attendee and uri encoded address
				String decodedAttendee = attendeeMatcher.group(1) + decodedEmailuri;
				// quoteReplacement keeps '$' and '\' in an address literal, not as group
				// references.
				attendeeMatcher.appendReplacement(calendarSb, Matcher.quoteReplacement(decodedAttendee));

			}
		}
		
		// Append any remaining original string onto the StringBuffer
		attendeeMatcher.appendTail(calendarSb);
	
    	return calendarSb.toString();
	}
}
