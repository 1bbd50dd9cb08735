/*
 * Applies calendar changes from a device to a Domino mail calendar through NotesCalendarEntry
 * calls, overriding the parent handler's update, delete, meeting create/update and reply steps.
 * updateCalendarEventFromSyncObj reads the TSSEvent carried by the sync object and either ends the
 * change with its own Status or returns null so the inherited path handles it. Non-all-instance
 * meeting changes get an iCalendar built from the event and are routed on to meeting or
 * non-meeting handling. handleMeetingCreateOrUpdate picks the VEVENT for the changed instance,
 * then cancels it or creates/updates it and post-processes the resulting Domino document. The
 * sendFromMailServer setting decides whether the calendar API sends notices itself or NoticeEvent
 * builds them here, and each step that changes the auto-send flag sets it back. initNotesCal must
 * run before m_notescal is used, and m_uid, m_vevents and m_vcal are shared between these methods.
 */
package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.AdvancedLocation;
import com.pelrara.sync.dca.events.Event;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.dca.events.NoticeEvent;
import com.pelrara.sync.dca.events.NoticeIcal;
import com.pelrara.sync.dca.events.RepeatInfo;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesCalendarEntry;
import lotus.domino.NotesException;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RecurrenceId;

/**
 * A null Status from the overrides below hands the change back to the inherited handling, while a
 * non-null Status ends processing with that result.
 */
public class EAS16_CalHandler extends HawthornCalHandler
{
	/**
	 * updateDocWithTravFields searches an entry's iCalendar text for this marker to pull out the
	 * recurrence ID of the instance it describes.
	 */
	final static String SEARCH_ICAL_RECURRENCEID = "RECURRENCE-ID:"; //$NON-NLS-1$

	final static String DELETE_SYNCOBJ = "DELETE"; //$NON-NLS-1$
	
	/**
	 * When true, the calendar API's automatic notices are turned off and notices are built through
	 * NoticeEvent in this class; when false, auto-send is left on.
	 */
	boolean sendFromMailServer = false;
	
	EAS16_CalHandler()
	{
		super();
		
		// Read once here and then used by every method below when setting m_notescal's auto-send
		// flag.
		sendFromMailServer = Configuration.NTS_AS_SEND_NOTICES_FROM_MAIL_SERVER.getBoolean();
	}
	
	@Override
	protected Status updateCalendarEventFromSyncObj()
	{
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
				"updateCalendarEventFromSyncObj", 74, 0 );  //$NON-NLS-1$
		
		Status status = null;
		// Field names and values are parallel lists, so the index of the name key -61 is also the
		// index of its RawValue; a missing key gives -1 and drops to the final null return.
		List<Object> syncProperties = syncObj.getData().getFieldNamesList();
		List<Object> syncPropertyValues = syncObj.getData().getFieldValuesList();
		int propertyIndexEvent = syncProperties.indexOf( -61 );
		
		if ( propertyIndexEvent >= 0 && null != syncPropertyValues && !syncPropertyValues.isEmpty() ) 
		{
			RawValue rvEvent = (RawValue) syncPropertyValues.get( propertyIndexEvent );

			TSSEvent tssevent = rvEvent.getTSSEvent(null);
			
			// Instance-only changes and meetings with no organizer end here with a status of type
			// 3 and error code 102, leaving the calendar untouched.
			if ( tssevent.getEAS16InstanceOnly() || (tssevent.isMeeting() && !EventUtil.hasOrganizer(tssevent)) )
			{
				//ignore, skip this change and wait for the EAS16 pairing merge to complete
				if(XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.dca", "EAS16_CalHandler", "updateCalendarEventFromSyncObj", 98, 0,  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"Ignoring unmerged event change. EAS16InstanceOnly=" + tssevent.getEAS16InstanceOnly()); //$NON-NLS-1$
				status = new Status((short) 1, (short) 1);
				status.setType((short) 3);
				status.setErrorCode((short) 102);
				return status;
			}
			//ignore this change, allow it to revert
			if ( tssevent.getResyncEvent() && tssevent.getResyncEventIgnoreUpdate() )
			{
				status = new Status( (short) 1, (short) 1 );
				status.setType( (short) 3 );
				status.setErrorCode( (short) 102 );
				if( XLog.isLoggable( XLog.INFO ) )
					XLog.zIMPLinfo( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
						"updateCalendarEventFromSyncObj", 112, 0,  //$NON-NLS-1$
						"Resync update"); //$NON-NLS-1$
				return status;
			}
			
			// Recreate path: removes the existing entry, clears the EAS16 UID, the all-instance
			// flag and the sequence number, prefixes the UID (for example "abc" becomes "DAabc" as
			// both UID and event ID) and switches the action to create.
			if(tssevent.getRecreateEvent())
			{
				// Its Status is not checked, so the create below goes ahead even when the delete
				// returned null or found nothing.
				deleteCalendarEventFromSyncObj();
				tssevent.setEAS16_UID(null);
				tssevent.setAllInstanceChange(false);
				tssevent.setSeqNum(-1);
				
				String generatedUID = tssevent.getUID();
				if(null != generatedUID)
				{
					String newUID = "DA" + generatedUID; //$NON-NLS-1$
					tssevent.setUID(newUID);
					tssevent.setEventID(newUID);
				
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", "updateCalendarEventFromSyncObj", 132, 0,  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"Recreate path, temporary generatedUID: " + generatedUID);  //$NON-NLS-1$
				}
				
				syncObj.setActionType(IActionTypes.ACTIONTYPE_CREATE);
			}
			
			// Only non-all-instance meeting changes enter this block; everything else falls to the
			// all-day check and the null return below.
			if(!tssevent.getAllInstanceChange() && tssevent.isMeeting()) //process meeting changes that are not all instance changes
			{
				if(tssevent.isMeeting() && (tssevent.getMeetingStatus() == 3)) //update from another attendee
				{
					int exceptionIndex = tssevent.getEAS16ExceptionIndex();
					
					//ignore recurring meeting content changes
					if( (null == tssevent.getEAS16RecurrenceID()) && tssevent.isValidExceptions() ) //Attendee all instance update and I have exceptions - ignore
					{
						if ( XLog.isLoggable( XLog.FINE ))
							XLog.zIMPLfine( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
								"updateCalendarEventFromSyncObj", 172, 0, //$NON-NLS-1$
								"Ignored unexpected all instance update from attendee where server has exceptions."); //$NON-NLS-1$
						status = new Status((short) 1, (short) 1);
						return status;
					}
					
					//allow deletes from attendee to be passed Traveler non-eas16 handling (i.e. exception cancel)
					if( (null != tssevent.getEAS16RecurrenceID()) && exceptionIndex != -1 && tssevent.getException(exceptionIndex).getDeleted())
					{
						if ( XLog.isLoggable( XLog.FINEST ) )
							XLog.zIMPLfinest( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
								"updateCalendarEventFromSyncObj", 178, 0, //$NON-NLS-1$
								"pass instance delete (process cancel) from attendee to Traveler non-EAS16 handling."); //$NON-NLS-1$
						return null;
					}

				}
				
				// A non-empty EAS16 UID replaces the event UID before m_uid is taken, so
				// m_notescal.getEntry(m_uid) in handleMeetingCreateOrUpdate looks up that UID.
				String uidEAS16 = tssevent.getEAS16_UID();
				if(null != uidEAS16 && !uidEAS16.isEmpty())
				{
					tssevent.setUID(uidEAS16);				
				}
				m_uid = tssevent.getUID(); //ensure just once that m_uid is set

				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", "updateCalendarEventFromSyncObj", 189, 0, "TSSEVENT: " + tssevent.toString());   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				// A non-meeting whose exceptions carry valid attendees is still handled as a
				// meeting; the scan stops at the first such exception.
				boolean bIsMeeting = tssevent.isMeeting();
				if(!bIsMeeting) //scan additional VEVENT for Attendee
				{
					for(int i = 0; i < tssevent.getExceptionCount(); i++) //TODO should we just check if size() > tssevent.getRecurringCount()?
					{
						if(tssevent.getException(i).isValidAttendees()) 
						{
							bIsMeeting = true;
							break;
						}
					}	
				}
				
				// initNotesCal must succeed before m_notescal is used; on failure the method
				// returns status (2,0) before any calendar change.
				try
				{
					initNotesCal();
					m_notescal.setAutoSendNotices(!sendFromMailServer);

				}
				catch ( Exception e)
				{
					if(  XLog.isLoggable( XLog.SEVERE ) )
						XLog.zIMPLerror( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
								"updateCalendarEventFromSyncObj", 221, 0, e); //$NON-NLS-1$
					status = new Status((short) 2, (short) 0);
					return status;		
				}
				
				// Only create and update actions build the iCalendar; other action types reach the
				// handlers with m_vevents as it already stands.
				if((syncObj.getActionType() == IActionTypes.ACTIONTYPE_CREATE) || (syncObj.getActionType() == IActionTypes.ACTIONTYPE_UPDATE))
				{
					// Runs before ensureIcalFromTssEvent so the event it edits already has its
					// corrected location and members when it is passed there.
					fixUpRoomAndLocationInfo(tssevent);
	
					ensureIcalFromTssEvent(tssevent, cafSession.getTssDeviceType());
					// For a recreated event, every VEVENT loses its UID and SEQUENCE properties
					// before the create goes ahead.
					if(tssevent.getRecreateEvent())
					{
						if(m_vevents != null)
						{
							for(int i = 0; i < m_vevents.size(); i++)
							{
								Component thisevent = (Component) m_vevents.get(i);
								Property uidProp =  thisevent.getProperty(Property.UID);
								if(uidProp != null)
								{
									thisevent.getProperties().remove(uidProp);
								}
								
								Property seq = thisevent.getProperty(Property.SEQUENCE);
								if(seq != null)
								{
									thisevent.getProperties().remove(seq);
								}
							}
							
						}
					}
				}
				if(bIsMeeting)
					status = handleMeetingMod(tssevent);
				else
					status = processNonMeetingModFromDevice(tssevent);
				return status;
			}
			
			// A recurring all-day event's all-instance update is ignored with a (1,1) status.
			if(tssevent.isAllDay() && (tssevent.getRecurringCount() > 0) && (null == tssevent.getEAS16RecurrenceID()) && (syncObj.getActionType() == IActionTypes.ACTIONTYPE_UPDATE)) //ignore allday update
			{
				status = new Status((short) 1, (short) 1);
				
				if(XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.dca", "EAS16_CalHandler", "updateCalendarEventFromSyncObj", 151, 0, "Ignoring allday appointment all instance update.");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				
				return status;
			}

			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
					"updateCalendarEventFromSyncObj", 155, 0, //$NON-NLS-1$
					"Processing appointment or meeting all instance no prior exception change"); //$NON-NLS-1$

			// Appointments and all-instance changes go back to the inherited path.
			return null;
		}
		
		if( XLog.isLoggable( XLog.FINE ) )
			XLog.zIMPLfine( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
					"updateCalendarEventFromSyncObj", 193, 0, //$NON-NLS-1$
					"No tss event!  Not sure if this can actually happen."); //$NON-NLS-1$

		return null; //fall through - process non EAS16/non-tssEvent path, should never actually get here
	}
	
	@Override
	protected Status deleteCalendarEventFromSyncObj()
	{
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
				"deleteCalendarEventFromSyncObj", 276, 0 );   //$NON-NLS-1$

		// Default result, returned unchanged when no entry exists for the GUID.
		Status status = new Status((short) 1, (short) 1);

		Document doc = null;
		Document childDoc = null;
		try
		{
			initNotesCal();
			m_notescal.setAutoSendNotices(!sendFromMailServer);
			
			String guid = syncObj.getGUID();
			NotesCalendarEntry notesEntry = m_notescal.getEntryByUNID(guid);
			if (null != notesEntry) {
				doc = cs.getDocumentByGUID(guid);
				String chair = cs.getFieldAsString(doc, "Chair"); //$NON-NLS-1$
				// The Chair item of the document is compared with the mailbox owner's CN from the
				// dispatch thread's database info.
				boolean isMailOwnerChair = EventUtil.isChairCompare(chair, Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN() );
				if(!isMailOwnerChair)
				{
					return null; //not chair
				}
				
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
							"deleteCalendarEventFromSyncObj", 305, 0, //$NON-NLS-1$
							"Event UID: " + notesEntry.getUID() +", unid: " +guid); //$NON-NLS-1$ //$NON-NLS-2$
				// With mail-server notices on and AppointmentType "3", the entry is cancelled and
				// a cancel notice ("C") built here; otherwise it is simply removed.
				if(sendFromMailServer && "3".equals(cs.getFieldAsString(doc, "AppointmentType"))) {			//$NON-NLS-1$ //$NON-NLS-2$
						// Check if this is a repeating appointment.
						if(EventUtil.isRepeating(doc, cs)) {		
							// The child document is found before the cancel, so it can be passed
							// with the reloaded parent when the notice is built.
							childDoc = findOnCalendarChildDocument(doc);
						}
						
						// The parent document is released before the cancel and loaded again by
						// GUID afterwards, so the notice is built from the document as it stands
						// after the cancel.
						ContentStore.recycleDominoObject(doc);

						notesEntry.cancel(null, 1, null);	
						
						// Build cancelled invitation notice
						doc = cs.getDocumentByGUID(guid); 
						NoticeEvent.buildEAS16NoticeForAPI(doc, childDoc, cs, "C", false, true, null, null, null, false);			//$NON-NLS-1$
						// Closing and nulling childDoc here keeps the finally block from releasing
						// it a second time.
						cs.closeDocument(childDoc);
						childDoc = null;
				} else {
					notesEntry.remove(1, null);
				}
				
				//delete was done as chair; return that last mod is the modified time - similar to create/update
				status.setLastModifiedTime(new Timestamp(cs.getDatabase().getLastModified().toJavaDate().getTime()));
			}
			else
			{
				if( XLog.isLoggable( XLog.FINE ) )
					XLog.zIMPLfine( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
							"deleteCalendarEventFromSyncObj", 342, 0, //$NON-NLS-1$
							"Notes calender entry not found for UNID: " + guid); //$NON-NLS-1$
			}
		}
		catch ( Exception err)
		{
			if( XLog.isLoggable( XLog.FINE ) )
				XLog.zIMPLfine( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
						"deleteCalendarEventFromSyncObj", 347, 0, //$NON-NLS-1$
						"Error processing event delete. Will try old calendar path.", err); //$NON-NLS-1$
			// Any failure returns null, handing the delete to the inherited calendar path.
			return null; 
		}
		finally
		{
			// Releases whatever documents are still held, whether the method returned early or
			// not.
			if (doc != null)
				ContentStore.recycleDominoObject(doc);
			if (childDoc != null)
				ContentStore.recycleDominoObject(childDoc);
		}
				
		return status;
	}
	
	/**
	 * dontSend only when a TSSEvent is given and its meeting status is 3; a null TSSEvent gets
	 * doSend.
	 */
	public eSendNotices shouldSendNotices(VEvent thisevent, TSSEvent tssevent)
	{
		if( null != tssevent)
		{
			if(tssevent.getMeetingStatus() == 3)
				return eSendNotices.dontSend;
		}			

		return eSendNotices.doSend;
	}
	
	/**
	 * Always true here, so processMeetingReply never turns auto-send off for this class.
	 */
	public boolean shouldSendNoticesOnReply(Component thisevent)
	{	
		return true;
	}
	
	@Override
	protected Status handleMeetingCreateOrUpdate(TSSEvent tssevent, NotesCalendarEntry entry) throws NotesException, ParseException
	{ 
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.dca", "EAS16_CalHandler", "handleMeetingCreateOrUpdate", 408, 0, "m_vevents size: " + m_vevents.size() );   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// bForceSyncBack turns the final result into type 3 code 102, bFailureEncountered returns
		// (2,5), and bDoPartialDataUpdate sends the result through handlePartialMeetingUpdate.
		boolean bDoPartialDataUpdate = false;
		boolean bForceSyncBack = false;
		boolean bFailureEncountered = false;
		boolean updateChanges = false;
		List<List<String>> attendeesFromDevice = null;
		List<List<String>> existingAttendees = null;
		
		if(tssevent.getResyncEvent())
			bForceSyncBack = true;
		
		// Zero marks no change; createOrUpdateMeetingFromVEVENT receives this object, and any time
		// after epoch zero becomes the status's last-modified time.
		Timestamp newModTime = new Timestamp(0);
		TSSDateFormat EAS16RecurrenceID = tssevent.getEAS16RecurrenceID();
		String recurrenceID = null;
		// The device's recurrence ID is read as a UTC date and converted to Domino's format; it
		// stays null for master changes.
		if(null != EAS16RecurrenceID)
		{

			RecurrenceId pRecur = new RecurrenceId();
			pRecur.setDate(new DateTime(EAS16RecurrenceID.getDate(TimeZone.getTimeZone("UTC")))); //$NON-NLS-1$
			recurrenceID = getDominoRecurId(pRecur);
			
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", "handleMeetingCreateOrUpdate", 433, 0, "Domino recurenceID: " + recurrenceID + ", Device recurrenceID: " + pRecur.getValue() ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		
		// -1 means no exception was matched; every getException call below is guarded by this
		// check.
		int exceptionIndex = tssevent.getEAS16ExceptionIndex();
		
		int veventExceptionIndex = 0;
		VEvent thisevent = null;
		Status status = null;
		if(null != recurrenceID)
		{
			// For a deleted instance any VEVENT will do, so the first is passed.
			if((exceptionIndex != -1) && (tssevent.getException(exceptionIndex).getDeleted())) //cancel (process delete) instance - pass a VEVENT even though its data doesn't really matter
			{
				thisevent = (VEvent) m_vevents.get(0);
			}
			else
			{
				// Scans from the last VEVENT back and keeps the first one whose normalized
				// recurrence ID matches; its position is kept in veventExceptionIndex for the
				// extraction further down, and no match leaves thisevent null.
				for(int j = m_vevents.size() - 1; j >= 0; j--)
				{
					 thisevent = (VEvent) m_vevents.get(j);
					 String recurid = normalizeRecurIdForDomino(thisevent);
					if(!recurrenceID.equals(recurid))
					{
						thisevent = null;
						continue;
					}
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", "handleMeetingCreateOrUpdate", 457, 0, "Found vevent instance to process: " +thisevent.toString() ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					veventExceptionIndex = j;
					break;
				}
				
				if((null == thisevent) &&  (XLog.isLoggable(XLog.FINEST)) )
					XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", "handleMeetingCreateOrUpdate", 465, 0, "No vevent with matching recurrenceId found"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		else
			thisevent = (VEvent) m_vevents.get(0);
		
		// With no entry or no matching VEVENT nothing is changed and the default (1,1) status is
		// returned.
		if( entry != null && thisevent != null ) 
		{

			// Cancel path: with mail-server notices, the notices are built from the parent and the
			// instance document before the cancel, and only the first is sent afterwards;
			// sync-back is forced only if the cancel itself succeeds.
			if( (exceptionIndex != -1) && (tssevent.getException(exceptionIndex).getDeleted())) //process cancel
			{
				try
				{
					if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", "handleMeetingCreateOrUpdate", 483, 0, "process cancel for entry uid: " + entry.getUID() + ", recurrenceID: " + recurrenceID); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					List<Document> noticesToSend = new ArrayList<Document>();
					if(sendFromMailServer) {
						Document canceledChild = entry.getAsDocument(0, recurrenceID);
						Document parentDoc = cs.getDocumentByGUID(syncObj.getGUID());
						noticesToSend = NoticeEvent.buildEAS16NoticeForAPI(parentDoc, canceledChild, cs, "C", true, false, tssevent, null, null, false);		//$NON-NLS-1$
					}
					entry.cancel(null, 0, recurrenceID);
					
					if(sendFromMailServer && (null != noticesToSend) && !noticesToSend.isEmpty()) {
						NoticeEvent.sendNotice(noticesToSend.get(0), cs);
					}
					
					bForceSyncBack = true;
				}
				catch (NotesException e)
				{
					if( XLog.isLoggable( XLog.INFO ) )
						XLog.zIMPLinfo( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
							"handleMeetingCreateOrUpdate", 504, 0,  //$NON-NLS-1$
							"Event may have already been cancelled", e); //$NON-NLS-1$	
						}
				catch (CAException e)
				{
					if( XLog.isLoggable( XLog.INFO ) )
						XLog.zIMPLinfo( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
							"handleMeetingCreateOrUpdate", 508, 0,  //$NON-NLS-1$
							"Unable to send cancel notice", e); //$NON-NLS-1$	
				}
			}
			else
			{
				eSendNotices send = shouldSendNotices(thisevent, tssevent);
				short actionTypeToUse = syncObj.getActionType();
				
				boolean goSendPathDontSend = false; //overide for organizers
				// A dontSend create with an iCalendar: if no entry exists for m_uid and meeting
				// status is 1, all attendees are removed and the send path is taken with auto-send
				// off.
				if(send == eSendNotices.dontSend && m_vcal != null && actionTypeToUse == IActionTypes.ACTIONTYPE_CREATE)
				{
					if( XLog.isLoggable( XLog.WARNING ) )
						XLog.zIMPLwarning( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
								"handleMeetingCreateOrUpdate", 521, 0,  //$NON-NLS-1$
								"Unexpected path: dontsend create path"); //$NON-NLS-1$

					Document calDoc = null;
					try
					{
						// A missing entry makes these calls throw; the catch leaves calDoc null,
						// which is the case tested below.
						NotesCalendarEntry calEntry = m_notescal.getEntry(m_uid);
						calDoc = calEntry.getAsDocument(4);
						ContentStore.addDominoObject(calDoc);
					}
					catch(Exception ex)
					{
						// cleanup below
					}

					if(calDoc == null && tssevent.getMeetingStatus() == 1)
					{
						removeAllAttendees(thisevent);
						goSendPathDontSend = true;
					}
				
					ContentStore.recycleDominoObject(calDoc);
					calDoc = null;
				}

				if(send == eSendNotices.dontSend && !goSendPathDontSend)
				{
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
							"handleMeetingCreateOrUpdate", 568, 0,  //$NON-NLS-1$
							"path: dontsend and !goSendPathDontSend");//$NON-NLS-1$

					bDoPartialDataUpdate = true;
					// A participant's create is applied as a reply with auto-send off; success
					// forces sync-back, while failure (no invite for this attendee) falls through
					// to the send path without the partial update.
					if(tssevent.getMeetingStatus() == 3 && m_vcal != null && actionTypeToUse == IActionTypes.ACTIONTYPE_CREATE)
					{
						if( XLog.isLoggable( XLog.WARNING ) )
							XLog.zIMPLwarning( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
									"handleMeetingCreateOrUpdate", 578, 0,  //$NON-NLS-1$
									"Unexpected path: dontsend participant create path");    //$NON-NLS-1$
						
						String recurid = normalizeRecurIdForDomino(thisevent);
						entry = m_notescal.getEntry(m_uid);
						
						try
						{
							m_notescal.setAutoSendNotices(false); //so we don't send response
							processMeetingReply(null, recurid , entry, thisevent);
							bForceSyncBack = true;
						}
						catch(Exception eMiss) //possible (and acceptable) to be no invite for this attendee
						{
							goSendPathDontSend = true;
							bDoPartialDataUpdate = false;
							if( XLog.isLoggable( XLog.INFO ) )
								XLog.zIMPLinfo( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
									"handleMeetingCreateOrUpdate", 603, 0,  //$NON-NLS-1$
									"Unable to process 'do not send response' participant create action - possible that there is no invite for this?", eMiss); //$NON-NLS-1$
						}
					}
				}
				
				if(send == eSendNotices.doSend || goSendPathDontSend)
				{		
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
							"handleMeetingCreateOrUpdate", 612, 0,  //$NON-NLS-1$
							"dosend path"); //$NON-NLS-1$
					
					// Auto-send is on only when this is not the forced send path and notices are
					// not sent from the mail server.
					m_notescal.setAutoSendNotices(!goSendPathDontSend && !sendFromMailServer);

					try
					{
						if(null == recurrenceID)
							normalizeRecurIdForDomino(thisevent);
						
						processIcalForRnR(thisevent);
						
						replaceEncodedAddresses(thisevent);	
						
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", "handleMeetingCreateOrUpdate", 628, 0, "ical version of event: "+ NoticeIcal.getStringForCalendar(m_vcal)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						
						// A single VEVENT covers a non-recurring event or an all-instance change;
						// several VEVENTs mean a single instance is extracted below.
						if(m_vevents.size() == 1) //non recurring or all instance
						{
							// check for attendees and important time/date field updates when editing master meetings
							if(sendFromMailServer && (actionTypeToUse != IActionTypes.ACTIONTYPE_CREATE || tssevent.isValidSeqNum())) {
								try
								{
									Document currentDoc = entry.getAsDocument();
									updateChanges = EventUtil.anyUpdateChanges(tssevent, currentDoc, cs);	
									existingAttendees = getListOfAttendees(currentDoc, cs);
									ContentStore.recycleDominoObject(currentDoc);
								}
								catch (Exception eMiss)
								{
									if( XLog.isLoggable( XLog.FINE ) )
										XLog.zIMPLfine( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
											"handleMeetingCreateOrUpdate", 650, 0, //$NON-NLS-1$
											"Unable to get event document.",  eMiss); //$NON-NLS-1$	
								}
							}
							
							// The returned entry replaces the old one; null marks the
							// create/update as failed further down.
							entry = createOrUpdateMeetingFromVEVENT(thisevent, entry, actionTypeToUse, m_vcal, !goSendPathDontSend, newModTime, tssevent);	

							if( entry != null )
							{
								String unid = updateDocWithTravFields(entry, tssevent, null); 
								
								if(sendFromMailServer) {
									Document parentDoc = null;
									Document childDoc = null;
									
									if(null != unid) {																
										parentDoc = cs.getDocumentByGUID(unid);
										// When $CSFlags is "i" (case-insensitive), the returned
										// document is treated as the instance child and its parent
										// is loaded by the parent UNID.
										if("i".equalsIgnoreCase(cs.getFieldAsString(parentDoc, "$CSFlags"))) { //$NON-NLS-1$ //$NON-NLS-2$
											childDoc = parentDoc;
											parentDoc = cs.getDocumentByGUID(childDoc.getParentDocumentUNID());
										}
										
										// A create without a valid sequence number gets an "I"
										// notice; other changes pass a null type with both
										// attendee snapshots and updateChanges.
										if(actionTypeToUse == IActionTypes.ACTIONTYPE_CREATE && !tssevent.isValidSeqNum()) {
											NoticeEvent.buildEAS16NoticeForAPI(parentDoc, childDoc, cs, "I", false, true, tssevent, null, null, false);			//$NON-NLS-1$
										}	
										else {
											attendeesFromDevice = getListOfAttendees(childDoc == null ? parentDoc : childDoc, cs);
											NoticeEvent.buildEAS16NoticeForAPI(parentDoc, childDoc, cs, null, false, true, tssevent, attendeesFromDevice, existingAttendees, updateChanges);
										}
									}
									else {
										if( XLog.isLoggable( XLog.FINE ) )
											XLog.zIMPLfine( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
													"handleMeetingCreateOrUpdate", 695, 0, "Unexpected - no notices sent for change");   //$NON-NLS-1$ //$NON-NLS-2$
									}
								}
							}	
							
							// Sync-back is forced for recurring events and for creates lasting
							// exactly 57600 or 54000 seconds (16 or 15 hours).
							if(tssevent.getRecurringCount() > 0 || (actionTypeToUse == IActionTypes.ACTIONTYPE_CREATE && tssevent.isValidDuration() && (tssevent.getDuration() == (60*60*16) || tssevent.getDuration() == (60*60*15))) ) 
								bForceSyncBack = true;
						}
						else //one of potentially many instances, extract
						{
							if(null != recurrenceID )
							{
								// Works on a copy of m_vcal with every VEVENT removed except the
								// one at veventExceptionIndex, so only that instance is passed on
								// and m_vcal keeps all its VEVENTs; with no recurrence ID this
								// block is skipped.
								Calendar m_thisEventVcal = new Calendar(m_vcal);
								ComponentList vevents = (ComponentList) m_thisEventVcal.getComponents("VEVENT"); //$NON-NLS-1$
								for(int j = vevents.size() - 1; j >= 0; j--)
								{
									if(j == veventExceptionIndex)
										thisevent = (VEvent) vevents.get(j);
									else
										m_thisEventVcal.getComponents().remove(vevents.get(j));
								}
								
								// check for attendees and important time/date field updates when editing exceptions
								if(sendFromMailServer) {
									try
									{
										// The prior instance state is compared against the
										// exception's TSSEvent when one was matched, otherwise
										// against the master event.
										Document childDoc = entry.getAsDocument(0, recurrenceID);
										updateChanges = EventUtil.anyUpdateChanges((exceptionIndex != -1) ? tssevent.getException(exceptionIndex) : tssevent, childDoc, cs);
										existingAttendees = getListOfAttendees(childDoc, cs);
										ContentStore.recycleDominoObject(childDoc);									
									}
									catch (Exception eMiss)
									{
										if( XLog.isLoggable( XLog.FINE ) )
											XLog.zIMPLfine( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
												"handleMeetingCreateOrUpdate", 755, 0, //$NON-NLS-1$
												"Unable to get event document.",  eMiss); //$NON-NLS-1$	
									}
								}
								
								if(XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", "handleMeetingCreateOrUpdate", 758, 0, "ical of vevent to be processed: "+ NoticeIcal.getStringForCalendar(m_thisEventVcal)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
								entry = createOrUpdateMeetingFromVEVENT(thisevent, entry, actionTypeToUse, m_thisEventVcal, !goSendPathDontSend, newModTime, tssevent);
								
								if( entry != null )
								{
									String unid = null;
									// An exception's own data is written to the instance document;
									// the master event goes through the recurrence-ID lookup in
									// updateDocWithTravFields.
									if(exceptionIndex != -1)
										unid = updateDocWithTravFields(entry, tssevent.getException(exceptionIndex), recurrenceID); 
									else
										unid = updateDocWithTravFields(entry, tssevent, null); 
									
									if(sendFromMailServer) {
										Document parentDoc = null;
										Document childDoc = null;
										
										if(null != unid) {																
											parentDoc = cs.getDocumentByGUID(unid);
											if("i".equalsIgnoreCase(cs.getFieldAsString(parentDoc, "$CSFlags"))) { //$NON-NLS-1$ //$NON-NLS-2$
												childDoc = parentDoc;
												parentDoc = cs.getDocumentByGUID(childDoc.getParentDocumentUNID());
											}
											attendeesFromDevice = getListOfAttendees(childDoc == null ? parentDoc : childDoc, cs);
											NoticeEvent.buildEAS16NoticeForAPI(parentDoc, childDoc, cs, null, true, true, 
													(exceptionIndex != -1) ? tssevent.getException(exceptionIndex) : tssevent, attendeesFromDevice, existingAttendees, updateChanges);
										}																												
										else {
											if( XLog.isLoggable( XLog.FINE ) )
												XLog.zIMPLfine( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
														"handleMeetingCreateOrUpdate", 800, 0, "Unexpected - no notices sent for change");   //$NON-NLS-1$ //$NON-NLS-2$
										}
									}
								}	
							}
							
							// When the device sent a security level, every instance document is
							// updated for privacy and that status becomes the result.
							if(tssevent.getSecurityIncludedByDevice())
							{
								if(XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
										"handleMeetingCreateOrUpdate", 809, 0, "All instance update of private setting"); //$NON-NLS-1$ //$NON-NLS-2$
								status = limitedReucrringMeetingUpdate(tssevent, entry); //special path for the case where only all or selected can be modified and no refresh
							}
						}
						
						// Only logs; it does not change the outcome.
						if(m_uid == null && m_vevents.size() > 1) //reset by recreate event
						{
							if( XLog.isLoggable( XLog.SEVERE ) )
								XLog.zIMPLerror( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
									"handleMeetingCreateOrUpdate", 819, 0, //$NON-NLS-1$
									"Unexpexted clearing of UID (event recreated) when there are multiple VEVENTs"); //$NON-NLS-1$
						}
							
						if(entry == null)
						{
							bFailureEncountered = true;
							if(XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
										"handleMeetingCreateOrUpdate", 825, 0, "create/update failed"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					catch (Exception e)
					{
						if(  XLog.isLoggable( XLog.SEVERE ) )
							XLog.zIMPLerror( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
								"handleMeetingCreateOrUpdate", 830, 0,  //$NON-NLS-1$
								"Unexpected error in createOrUpdateMeetingFromVEVENT", e); //$NON-NLS-1$
					}
				}
				
				// Returns straight away, so the sync-back and last-modified handling below are
				// skipped.
				if(bFailureEncountered)
					{
					if( XLog.isLoggable( XLog.WARNING ) )
						XLog.zIMPLwarning( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
								"handleMeetingCreateOrUpdate", 836, 0, //$NON-NLS-1$
								"Error processing iCalendar create or update"); //$NON-NLS-1$
					return new Status((short) 2, (short) 5);	
					}
				
				if(bDoPartialDataUpdate)// meeting with dont-send
				{
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
								"handleMeetingCreateOrUpdate", 847, 0, //$NON-NLS-1$
								"bDoPartialDataUpdate - participant update."); //$NON-NLS-1$
							status = handlePartialMeetingUpdate(tssevent, entry);
				}
			}
		}
		
		// Code 103 from limitedReucrringMeetingUpdate (no changes made) is replaced by a plain
		// (1,1) success here.
		if(status == null || (status.getErrorCode() == 103)) //ensure not null and avoid returning partial status
		{
			status = new Status((short) 1, (short) 1);
			if(!newModTime.after(new Timestamp(0)))
			{
				if( XLog.isLoggable( XLog.INFO ) )
					XLog.zIMPLinfo( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
							"handleMeetingCreateOrUpdate", 869, 0, //$NON-NLS-1$
							"Returning OK even though we didnt make changes (and not sure we should have to record the sync)"); //$NON-NLS-1$
			}
		}

		// A ForceDeleteStatus or a status already carrying code 102 is kept rather than replaced.
		if(bForceSyncBack && !(status instanceof ForceDeleteStatus) && status.getErrorCode() != 102)
		{
			status = new Status((short) 1, (short) 1);
			status.setType((short) 3);
			status.setErrorCode((short) 102);	
			
			return status;
		}
		else if (status.getErrorCode() == 1 && status.getLastModifiedTime() == null)
		{
			if(newModTime.after(new Timestamp(0)))
				status.setLastModifiedTime(newModTime);
			else
				status.setLastModifiedTime(new Timestamp(cs.getDatabase().getLastModified().toJavaDate().getTime()));
		}
		
		return status; 
	}
	
	@Override
	protected void processMeetingReply(String comments, String recurid, NotesCalendarEntry entry, Component vevent)
	throws Exception, NotesException, CAException
	{
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.dca", "EAS16_CalHandler", "processMeetingReply", 916, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		if(!shouldSendNoticesOnReply(vevent))
			m_notescal.setAutoSendNotices(false);
		
		super.processMeetingReply(comments, recurid, entry, vevent);
		m_notescal.setAutoSendNotices(!sendFromMailServer);
	}
	
	/**
	 * Finds the Domino document for the entry (the instance document when a recurrence ID is given
	 * or found in the entry's iCalendar, otherwise the main document), writes advanced location
	 * fields when the device gave no valid room, and returns the document's UNID.
	 */
	private String updateDocWithTravFields(NotesCalendarEntry entry, TSSEvent tssevent, String recurrenceID)
	{
		Document doc = null;
		String unid = null;

		try
		{	
			if (null != recurrenceID) {
				doc = entry.getAsDocument(1, recurrenceID);
			} else {
				// The marker is 14 characters long, so the substring runs from offset+14 to
				// offset+30 and gives a 16-character recurrence ID such as a UTC basic-format
				// date-time.
				String calString = entry.read();
				// A null iCalendar string leaves doc null, so the method returns null.
				if(calString != null) {
					int recurIdOffset = calString.indexOf(SEARCH_ICAL_RECURRENCEID);
					if(recurIdOffset != -1) {
						String recurId = calString.substring(recurIdOffset + SEARCH_ICAL_RECURRENCEID.length(), recurIdOffset + 30);
						
						if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", "updateDocWithTravFields", 965, 0, "recurId: " + recurId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						doc = entry.getAsDocument(1, recurId);
					} else {
						doc = entry.getAsDocument();		
					}
				}
				
			}
			
			if (doc != null)
			{
			
				unid = doc.getUniversalID();
				AdvancedLocation advLocation = tssevent.getAdvancedLocation();
				// Location fields are written only when the device gave no valid room; a failed
				// save is logged, and the UNID is still returned.
				if (!tssevent.isValidRoom())
				{
					advLocation.setDocumentFields(cs, doc);
					try
					{
						cs.updateDocument( doc ) ;
					}
					catch (CAException cae)
					{
						if( XLog.isLoggable( XLog.FINER ) )
							XLog.zIMPLfiner( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
									"updateDocWithTravFields", 995, 0, //$NON-NLS-1$
									"Could not update document with Advanced location fields",  cae); //$NON-NLS-1$
					}
				
				}
			
			}
		}
		catch (Exception err)
		{
			if(  XLog.isLoggable( XLog.FINE ) )
				XLog.zIMPLfine( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
						"updateDocWithTravFields", 1002, 0, //$NON-NLS-1$
						"Could not process request to update Advanced location fields", err); //$NON-NLS-1$
		}
		finally 
		{
			// Runs on every path, including when doc is still null.
			ContentStore.recycleDominoObject(doc);
		}
		
	return unid;

	}
	
	@Override
	protected void copyMissingProps(VEvent destination, VEvent source)
	{
	}
	
	protected Status limitedReucrringMeetingUpdate(TSSEvent tssEvent, NotesCalendarEntry entry)
	{
		boolean bDidChanges = false;
		Document childDoc = null;
		List<String> unprocessedRecurrenceIDs = new ArrayList<String>();
		
		Status status = createSuccessMeetingStatusObj();
		// Instance dates come only from the first recurrence rule, computed in the event's time
		// zone.
		RepeatInfo repeatInfo = RepeatInfo.fromTSSRecurring(tssEvent.getRecurring(0), tssEvent.isAllDay(), new GregorianCalendar(EventUtil.getTimeZone(tssEvent)));
		for(Date date : repeatInfo.calculateInstanceDates())
		{
			RecurrenceId pRecur = new RecurrenceId();
			pRecur.setDate(new DateTime(date));
			
			Date domDate = getDominoDate(pRecur);
			// Any date that cannot be mapped to a Domino date stops the whole update and returns
			// code 103.
			if(null != domDate)
				unprocessedRecurrenceIDs.add(getRecurIdFromDate(domDate));
			else
			{
				if(XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca", "EAS16_CalHandler", "limitedReucrringMeetingUpdate", 1055, 0, new Exception("Unable to get a domino date - not attempting to map this change")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if(!bDidChanges && !(status instanceof ForceDeleteStatus))	
				{
					status.setType((short) 3); 
					status.setErrorCode((short) 103);
				}
				return status;
			}
		}
		
		while(!unprocessedRecurrenceIDs.isEmpty())
		{
			String recurid = unprocessedRecurrenceIDs.get(0);
			// The worklist is taken from the front, one recurrence ID at a time.
			unprocessedRecurrenceIDs.remove(recurid);
			
			try
			{
				childDoc = entry.getAsDocument(1, recurid);
				ContentStore.addDominoObject(childDoc);
				
				// A missing document or one with no CalendarDateTime throws NotesException, which
				// the catch below logs; in that case no sibling dates are removed from the
				// worklist.
				if(null != childDoc && childDoc.hasItem("CalendarDateTime")) //$NON-NLS-1$
				{
					bDidChanges = changeDocFromEventIfNeeded(childDoc, tssEvent);
				}
				else
					throw new NotesException();
				
				// All instance dates stored on this note are dropped from the worklist, so each
				// note is changed once; a note holding instances A, B and C is handled when A is
				// taken, and B and C are skipped.
				List<Date> instDates = (List<Date>) cs.getField(childDoc, "RepeatInstanceDates").getValues(); //$NON-NLS-1$
				int numDates = instDates.size();
				for(int j = 0; j < numDates; j++)
				{
					try
					{	
						String recuridtoskip = getRecurIdFromDate(instDates.get(j));
						unprocessedRecurrenceIDs.remove(recuridtoskip);
						
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", "limitedReucrringMeetingUpdate", 1097, 0, "Skipping instance " +recuridtoskip + " since its on the same note."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					}
					catch (UnsupportedOperationException uoE)
					{
						//bad data in domino - not much we can do to remediate
						continue;
					}
				}
				
			}
			catch (NotesException notesE)
			{
				if( XLog.isLoggable( XLog.FINEST ) )
					XLog.zIMPLfinest( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
						"limitedReucrringMeetingUpdate", 1109, 0,  //$NON-NLS-1$
						"Unable to find an instance note corresponding to " + recurid, notesE); //$NON-NLS-1$
			}
			catch (CAException caE)
			{
				if(XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca", "EAS16_CalHandler", "limitedReucrringMeetingUpdate", 1113, 0, caE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			finally
			{
				ContentStore.recycleDominoObject(childDoc);
			}
		}
		
		try
		{
			// Successful changes report the database's last-modified time as the status time.
			if(bDidChanges)
				status.setLastModifiedTime(new Timestamp(cs.getDatabase().getLastModified().toJavaDate().getTime()));
			else if(!(status instanceof ForceDeleteStatus))
			{
				status.setType((short) 3); 
				status.setErrorCode((short) 103);
			}
		}
		catch (NotesException notesE) 
		{}//eat it - this should never happen
		
		return status;
	}
	
	protected boolean changeDocFromEventIfNeeded(Document mtgDoc, TSSEvent tssEvent)
	{
		boolean bMadeChanges = false;
		
		try
		{
			if(tssEvent.isValidSecurityLevel())
			{
				// Levels 2 and 3 mean private: OrgConfidential becomes "1" and $PublicAccess is
				// removed; any other valid level sets OrgConfidential to "" and $PublicAccess to
				// "1".
				boolean bPrivate = tssEvent.getSecurityLevel() == 2 || tssEvent.getSecurityLevel() == 3; 
				if(bPrivate)
				{
					if (cs.hasField(mtgDoc, "$PublicAccess") || !"1".equals(cs.getFieldAsString(mtgDoc, "OrgConfidential"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						cs.setField(mtgDoc, "OrgConfidential", "1"); //$NON-NLS-1$ //$NON-NLS-2$
						cs.removeField(mtgDoc, "$PublicAccess"); //$NON-NLS-1$
						bMadeChanges = true;
					}
				}
				else
				{
					if (!cs.hasField(mtgDoc, "$PublicAccess") || !"".equals(cs.getFieldAsString(mtgDoc, "OrgConfidential"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						cs.setField(mtgDoc, "OrgConfidential", ""); //$NON-NLS-1$ //$NON-NLS-2$
						cs.setField(mtgDoc, "$PublicAccess", "1"); //$NON-NLS-1$ //$NON-NLS-2$
						bMadeChanges = true;
					}
				}
			}

			// An invalid security level or fields that already match return false without a save.
			if (bMadeChanges == false)
				return false; //exit if no changes
			
			String trackingMsg = "Update event"; //in lieu of param to trackEventChanges //$NON-NLS-1$
			// The change is recorded with the session's device name and device ID before the save.
			EventUtil.trackEventChanges(mtgDoc, trackingMsg , cs.getCafSession().getTssDeviceType().getDeviceNameFromId(), cs.getCafSession().getDeviceId(), false, true, true, cs);
						
			cs.updateDocument(mtgDoc);
			return true;
		}
		catch (CAException e)
		{
			if(  XLog.isLoggable( XLog.SEVERE ) )
				XLog.zIMPLerror( "com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
					"changeDocFromEventIfNeeded", 1207, 0, e); //$NON-NLS-1$
		}
		
		return false;
	}
	
	/**
	 * Returns three lists in order: required, optional and FYI attendees, each read from its
	 * primary item or, when that item is missing or has a null first value, from SendTo, CopyTo or
	 * BlindCopyTo; returns null on any exception.
	 */
	private List<List<String>> getListOfAttendees(Document document, ContentStore cs) {
		List<List<String>> attendees = new ArrayList<List<String>>();

		try {
			Value inviteEvent = cs.getField(document, "RequiredAttendees"); //$NON-NLS-1$
			if (((null != inviteEvent) && (null == inviteEvent.getFirstValue()))
					|| (null == inviteEvent)) {
				inviteEvent = cs.getField(document, "SendTo"); //$NON-NLS-1$
			}

			// Only values with content are converted with type 9; when both items are missing, an
			// empty Value of type 8 stands in, so each of the three lists is always added.
			if (inviteEvent != null && inviteEvent.getFirstValue() != null)
				inviteEvent.convertData(9);
			if(null == inviteEvent)
				inviteEvent = new Value(8);

			Value optInviteEvent = cs.getField(document, "OptionalAttendees"); //$NON-NLS-1$
			if (((null != optInviteEvent) && (null == optInviteEvent
					.getFirstValue()))
					|| (null == optInviteEvent))
				optInviteEvent = cs.getField(document, "CopyTo"); //$NON-NLS-1$
			
			if (optInviteEvent != null
					&& optInviteEvent.getFirstValue() != null)
				optInviteEvent.convertData(9);
			if(null == optInviteEvent)
				optInviteEvent = new Value(8);

			Value fyiInviteEvent = cs.getField(document, "FYIAttendees"); //$NON-NLS-1$
			if (((null != fyiInviteEvent) && (null == fyiInviteEvent
					.getFirstValue()))
					|| (null == fyiInviteEvent))
				fyiInviteEvent = cs.getField(document, "BlindCopyTo"); //$NON-NLS-1$
			
			if (fyiInviteEvent != null
					&& fyiInviteEvent.getFirstValue() != null)
				fyiInviteEvent.convertData(9);
			if(null == fyiInviteEvent)
				fyiInviteEvent = new Value(8);

			attendees.add(inviteEvent.getValues());
			attendees.add(optInviteEvent.getValues());
			attendees.add(fyiInviteEvent.getValues());
			
			return attendees;
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
						"getListOfAttendees", 1282, 0, //$NON-NLS-1$
						"Unable to get list of attendees", ex); //$NON-NLS-1$
			}
		}
		return null;
	}
	
	/**
	 * Returns the single on-calendar instance child of the parent, or null when none or more than
	 * one is found; the caller owns the returned document and closes it.
	 */
	public Document findOnCalendarChildDocument(Document parentDoc) {
		DocumentCollection responses = null;
		
		List<Document> childDocs = new ArrayList<Document>();

		try {
			responses = parentDoc.getResponses();

			if (responses != null) {

				Document childDoc = responses.getFirstDocument();

				while (childDoc != null) {
					// A child qualifies only if it is valid, not deleted, not a conflict, has "i"
					// in $CSFlags and has a CalendarDateTime item; each document that fails is
					// closed as the walk moves past it.
					if (childDoc.isValid() && !cs.isDeleted(childDoc) && !childDoc.hasItem("$Conflict")) { //$NON-NLS-1$
						String csFlags = cs.getFieldAsString(childDoc, "$CSFlags"); //$NON-NLS-1$
						if (null != csFlags && csFlags.contains("i")) { //$NON-NLS-1$
							if (cs.hasField(childDoc, "CalendarDateTime")) { //$NON-NLS-1$
								childDocs.add(childDoc);
								childDoc = responses.getNextDocument();
								continue;
							}
						}
					}
					
					// The next document is fetched before the current one is closed, so the
					// collection can still be walked.
					Document tempDoc = childDoc;
					childDoc = responses.getNextDocument();
					cs.closeDocument(tempDoc);								
				}
			}
			
			// More than one match is treated as no match: all are closed and null is returned.
			if (childDocs.size() > 1) {
				cs.closeDocuments(childDocs);
				childDocs.clear();
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine(
							"com.pelrara.sync.dca", //$NON-NLS-1$
							"EAS16_CalHandler", //$NON-NLS-1$
							"findOnCalendarChildDocument", //$NON-NLS-1$
							1330,
							0,
							"Unexpected: more than 1 childDoc found on calendar."); //$NON-NLS-1$
				}
			}

		} catch (Exception err) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine(
						"com.pelrara.sync.dca", //$NON-NLS-1$
						"EAS16_CalHandler", //$NON-NLS-1$
						"findOnCalendarChildDocument", //$NON-NLS-1$
						1335,
						0,
						"Error finding childDoc", //$NON-NLS-1$
						err);
			}
			// After an error every collected child is closed, so null is returned.
			cs.closeDocuments(childDocs);
			childDocs.clear();
		} finally {
			// The responses collection is closed on every path, while a returned child stays open.
			cs.closeDocuments(responses);
		}

		return childDocs.isEmpty() ? null : childDocs.get(0);
	}
	
	/**
	 * Works on the matched exception when there is one, otherwise on the event; it adds the room
	 * and resources as members unless notices come from the mail server, and sets the location
	 * back to the server's original value.
	 */
	public void fixUpRoomAndLocationInfo(TSSEvent tssevent)
	{
		int exceptionIndex = tssevent.getEAS16ExceptionIndex();
		TSSEvent event = exceptionIndex != -1 ? tssevent.getException(exceptionIndex) : tssevent;
		
		String room = event.getRoom();
		List<String> resources = event.getResourceList();
		
		if(null != room && !room.isEmpty())
		{
		
			//add the room as a member of the event
			if (!sendFromMailServer) {
				Event.addMemberInfo(event, room, (byte) 4, (byte) 8, (byte) 16, (byte) 0, false);
			}
		
			String origLocation = event.getOriginalLocation();
			boolean origLocationHasValue = origLocation != null && !origLocation.isEmpty();
			
			String location = event.getLocation();
			// Accepts the device location when it equals the room and there is no original
			// location, or equals original plus ", " plus room; with original "Bldg 5" and room
			// "Conf A", the location "Bldg 5, Conf A" passes and the location goes back to "Bldg
			// 5".
			if ( location != null && (origLocationHasValue ||  room.equals(location))
					&& (!origLocationHasValue||location.equals( origLocation + ", " + room)) ) //$NON-NLS-1$
			{
				event.setLocation(event.getOriginalLocation());
			}
			else			
			{
				//put back server value
				event.setLocation(event.getOriginalLocation());
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "EAS16_CalHandler", //$NON-NLS-1$ //$NON-NLS-2$
						"fixUpRoomAndLocationInfo", 1398, 0, //$NON-NLS-1$
						"Location value restored to server value"); //$NON-NLS-1$
				if(!tssevent.getResyncEvent())
					tssevent.setResyncEvent(true, false);
			}
		}
		
		// Each resource is added as a member with a different second flag from the room, and only
		// when notices are not sent from the mail server.
		if(null != resources && !resources.isEmpty() && !sendFromMailServer)
		{

			//add resources as members of the event
			for(String resource : resources)
			{
				Event.addMemberInfo(event, resource, (byte) 4, (byte) 4, (byte) 16, (byte) 0, false);
			}
		}
	}
}
