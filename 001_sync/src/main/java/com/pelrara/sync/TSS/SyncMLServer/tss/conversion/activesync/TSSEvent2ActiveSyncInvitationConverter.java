/*
 * Builds an ActiveSync MeetingRequest element for one TSS event under the changes element given to
 * the constructor, adding its subelements in a fixed order through inherited helpers and a few
 * local ones. convert first points the local calendar at the event's time zone, then checks
 * whether a Windows device other than WP7 is receiving an initial invite for a recurring event.
 * That flag forces InstanceType 0 and suppresses both RecurrenceId and Recurrences. The instance
 * type step returns a recurrence id, which addRecurrences later reformats. convert always returns
 * null, so the result exists only in the DOM.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

final class TSSEvent2ActiveSyncInvitationConverter extends
		AbstractTSSEvent2ActiveSyncConverter {
	private final TSSEvent tssEvent;
	private final DeviceType devType;
	private final int activeSyncVersion;

	public TSSEvent2ActiveSyncInvitationConverter(TSSEvent event, Element changes, int _activeSyncVersion, DeviceType _devType) {
		super(changes,new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'"), "Email:");
		tssEvent = event;
		devType = _devType;
		activeSyncVersion = _activeSyncVersion;
	}

	@Override
	String convert() {

		// Reset on every call from the event's time zone before any subelement is written.
		this.localCalendar = new GregorianCalendar(tssEvent.getTimeZone());

		Element appDataElement = ActiveSyncDTD.DTD.makeSubelement(this.changes,"MeetingRequest", urn);

		//We check if the meeting is a initial meeting/recurring invite and if Devtype is of Windows Active sync.
		boolean isWin8DeviceInitialInvite= checkWindows8DeviceInvite(tssEvent);
		
		
		addAllDayEvent(appDataElement,tssEvent,activeSyncVersion);
		addStartTime(appDataElement,tssEvent,activeSyncVersion);
		addDtStamp(appDataElement, tssEvent);
		addEndTime(appDataElement,tssEvent,activeSyncVersion);
		// Any returned id is handed to addRecurrences, which turns it into RecurrenceId.
		String recurrenceid = addInstanceType(appDataElement, tssEvent, isWin8DeviceInitialInvite);
		addLocation(appDataElement,tssEvent,activeSyncVersion, true);
		addMeetingMessageType(appDataElement,tssEvent);

		addMeetingOrganizer(appDataElement,tssEvent);
		addReminder(appDataElement,tssEvent,activeSyncVersion);
		addResponseRequested(appDataElement,findSyncUserInAttendees(tssEvent),isMeeting(tssEvent), devType);
		// Counter support values 1 and 2 omit DisableCounter; any other value, including 0, adds
		// it.
		if(Configuration.NTS_CALENDAR_COUNTER_SUPPORT.getInt() == 1 || Configuration.NTS_CALENDAR_COUNTER_SUPPORT.getInt() == 2) {
			; // do not add disable counter element
		} else {
			addDisableCounter(appDataElement, devType, isMeeting(tssEvent), false);
		}

		addSensitivity(appDataElement,tssEvent);
		addBusyStatus(appDataElement,tssEvent,true);
		// Timed events always get Timezone, but all-day events get it only below version 160. For
		// example, an all-day event gets it at 140 and does not at 160.
		if (!(tssEvent.isAllDay()) || (160 > activeSyncVersion))
			addTimezone(appDataElement,tssEvent);
		addGlobalObjID(appDataElement, tssEvent);
		addRecurrences(appDataElement, tssEvent, recurrenceid, isWin8DeviceInitialInvite);
		return null;
	}

	@Override
	protected void addBasicLocation(Element element, TSSEvent event) {
		String location = event.getLocation();
		if (null != location && !location.isEmpty()) {
			ActiveSyncDTD.DTD.makeSubelement(element,"Location", urn, location);
		}

	}

	protected void addMeetingMessageType (Element element, TSSEvent event)	{

		if(event.getOODNotice())
		{
			// Only out-of-date notices carry this element; for every other notice it is left out.
			ActiveSyncDTD.DTD.makeSubelement(element,"MeetingMessageType", urn,"4"); // it will be always outOfDate type initial Meeting 
		}
	}


	/**
	 * recurrenceid comes from addInstanceType; forceNonRepeat is the Windows initial-invite flag
	 * from convert.
	 */
	private void addRecurrences(Element element, TSSEvent event, String recurrenceid, boolean forceNonRepeat)
    {
		// turn the compact recurrence id (yyyyMMdd?HHmmss) into the ActiveSync date format
		if (null != recurrenceid ) {
			// The id needs at least 15 characters or substring throws; the character at index 8 is
			// the separator and is dropped.
			String year = recurrenceid.substring(0,4);
			String month = recurrenceid.substring(4,6);
			String day = recurrenceid.substring(6,8);
			String hour = recurrenceid.substring(9,11);
			String minute = recurrenceid.substring(11,13);
			String second = recurrenceid.substring(13,15);
			recurrenceid = year + "-" + month + "-" + day + "T" + hour + ":" + minute + ":" + second + ".000Z";
			ActiveSyncDTD.DTD.makeSubelement(element,"RecurrenceId", urn, recurrenceid);
			if (event.getNoticeType() != 't') //only a tentative notice goes on to add the recurrences
				return;
        }

		// Recurrences is written only when the recurring count is exactly 1 and the Windows
		// initial-invite flag is off.
		if (tssEvent.getRecurringCount() == 1 && !forceNonRepeat) {

			Element recurrencesElement = ActiveSyncDTD.DTD.makeSubelement(element, "Recurrences", urn);

			// add recurrence
			addRecurrence(recurrencesElement, event,devType, activeSyncVersion);

		}
    }

	private void addGlobalObjID (Element appDataElement, TSSEvent event) {
		ActiveSyncDTD.DTD.makeSubelement(appDataElement, "GlobalObjId", urn, event.getEventID());
	}
	/**
	 * The forced case writes InstanceType 0 and returns null, so addRecurrences writes no
	 * RecurrenceId for it.
	 */
	private String addInstanceType(Element appDataElement, TSSEvent event, boolean forceNonRepeat)
	{
		if (forceNonRepeat) {
			ActiveSyncDTD.DTD.makeSubelement(appDataElement	,"InstanceType", urn,"0");
			return null;
		}
		return addInstanceType(appDataElement, event);
	}

	private boolean checkWindows8DeviceInvite(TSSEvent event)
	{
		char nt = event.getNoticeType();
		// True only for notice type 'I' with a positive recurring count.
		return devType.isWindowsActiveSyncDevice() && !devType.isWP7Device() && 'I' == nt && (event.getRecurringCount() > 0);
	}

	private void addMeetingOrganizer(Element element, TSSEvent event) {

		// Every attendee with role 5 yields its own Organizer element, and those whose address
		// ends up null or empty are skipped.
		for (BaseMember mem : event.getAttendees()) {
			if (mem.getRole() == 5) {
				String organizerEmail = mem.getAttendee();
				// strip the leading prefix TSS puts in front of the address
				organizerEmail = organizerEmail.substring(7);
				if (Configuration.NTS_ADDRESSCACHE_ENABLED_AS_CALENDAR.getBoolean()) {
					organizerEmail = AddressCacheManager.getInstance().getInternetAddress(organizerEmail, true, false, false, Configuration.NTS_ADDRESSCACHE_ENCODING_ENABLED_AS.getBoolean(),"AddressConversionCalendarS2D");
				} else if(Configuration.NTS_ADDRESSCACHE_ENCODING_ENABLED_AS.getBoolean()) {
				  organizerEmail = AddressCacheManager.encodeILNTMailSubstitution(organizerEmail, true, true);
				}

				if (null == organizerEmail || "".equals(organizerEmail)) {
					continue;
				}

				// For example, "CN=Sales Desk/O=Unit" becomes "\"Sales Desk\"
				// <CN=Sales_Desk/O=Unit>".
				if((organizerEmail.indexOf(' ')!=-1)&&(organizerEmail.indexOf('<')==-1)) //a name with spaces and no angle brackets gets the quoted display name format, the name taken from the CN part
				{
					int cnIndex = organizerEmail.indexOf('/');
					String organizerName = null;
					// When there is no slash, or it is at index 0, there is no name, and the
					// branch below only replaces spaces.
					if (0 < cnIndex) {
						organizerName = organizerEmail.substring(0, cnIndex);
						if (organizerName.startsWith("CN=") || organizerName.startsWith("cn=")) {
							// A bare "CN=" is kept as the name rather than being cut to empty.
							if (3 < organizerName.length()) {
								organizerName = organizerName.substring(3);
							}
						}
					}
					if (null != organizerName) {
						organizerEmail= "\"" + organizerName + "\" " + "<" + organizerEmail.replaceAll(" ", "_") + ">";
					}

					else
					{
						organizerEmail= organizerEmail.replaceAll(" ", "_");
					}

					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest ("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "TSSEvent2ActiveSyncInvitationConverter", "addMeetingOrganizer", 252, 0,	"Space replaced organizerEmail value = " + organizerEmail);
					}
				}

				ActiveSyncDTD.DTD.makeSubelement(element,
						"Organizer", urn, organizerEmail);
			}
		}

	}

}
