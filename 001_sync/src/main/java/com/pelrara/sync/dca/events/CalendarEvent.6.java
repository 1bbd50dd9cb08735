package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lotus.domino.Document;

public class CalendarEvent extends Event implements Cloneable {

	public static final String[] OLM_FIELDS_TO_MODIFY = {
		"OnlineMeeting",		"ApptUNIDURL"		,
		"MeetingPassword"		,"STUnyteConferenceID",
		"STUnyteConferenceURL"		,"STRoomName"		,
		"STConfPhone"		,"SametimeType",
	};

	// Response status of the current user; when null the container's attending status is used.
	private InviteeStatus myResponseStatus = null;

	@Override
	protected boolean storeAttendees( Entry derEntryObj, Document ndoDoc,
			ContentStore ioCS, boolean ibIsChairPerson,
			boolean ibIsMeeting, boolean ibIsNewEntry ) throws CAException, ComponentStoppedException{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
					3251,
					0,
					ibIsChairPerson, ibIsMeeting, ibIsNewEntry);
		}
		boolean attendeesChanged = false;

		if (ibIsMeeting) {
			if (ibIsNewEntry) {
				storeAttendeesNewMeetingFromDevice(derEntryObj, ioCS, ndoDoc);
			}
			// A master carrying ILNT_ attendee fields, including ones just written above for a new
			// Apple meeting, stops all attendee processing for this document.
			if (ioCS.hasField(derEntryObj.getMasterDoc(), "ILNT_RequiredAttendees")
				 || ioCS.hasField(derEntryObj.getMasterDoc(), "ILNT_OptionalAttendees")) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
							3262,
							0,
							"Not processed, master has ILNT_ attendee field.");
				}
				return false;
			}
		}
		boolean ibAttendeeTypeChange = false;

		Value voPerInvite = null;
		Value voOPTInvite = null;

		// Required Invite...
		voPerInvite  = ioCS.getField(ndoDoc, "RequiredAttendees");
		if ( XLog.isLoggable( XLog.FINEST ) )  {
			XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
					3272,
					0,
					voPerInvite+")" );
		}
		// Falls back to the mail addressing field when the calendar attendee field is missing or
		// empty; optional and FYI follow the same pattern with CopyTo and BlindCopyTo.
		if ( null == voPerInvite ||  null == voPerInvite.getFirstValue())
		{
			voPerInvite  = ioCS.getField(ndoDoc, "SendTo");
			if ( XLog.isLoggable( XLog.FINEST ) )  {
				XLog.zIMPLfinest( "com.pelrara.sync.dca.events",
						"CalendarEvent",
						"storeAttendees",
						3276,
						0,
						voPerInvite+")" );
			}
		}

		if (voPerInvite!=null && voPerInvite.getFirstValue()!=null) {
			voPerInvite.convertData(9);
		}
		// Each server list is made non-null here so later size checks and removals need no null
		// test.
		if (null == voPerInvite) {
			voPerInvite = new Value(8);
		}

		// Optional Invite...
		voOPTInvite = ioCS.getField( ndoDoc, "OptionalAttendees" );
		// Check if Opt attendees is missing or empty.
		if ( null == voOPTInvite ||  null == voOPTInvite.getFirstValue() ) {
			voOPTInvite = ioCS.getField( ndoDoc, "CopyTo" );
		}
		if (voOPTInvite!=null && voOPTInvite.getFirstValue()!=null) {
			voOPTInvite.convertData(9);
		}
		if (null == voOPTInvite) {
			voOPTInvite = new Value(8);
		}

		// FYI Invite...
		Value voFyiInvite = ioCS.getField( ndoDoc, "FYIAttendees" );
		if ( null == voFyiInvite ||  null == voFyiInvite.getFirstValue() ) {
			voFyiInvite = ioCS.getField( ndoDoc, "BlindCopyTo" );
		}
		if (voFyiInvite!=null && voFyiInvite.getFirstValue()!=null) {
			voFyiInvite.convertData(9);
		}
		if (null == voFyiInvite) {
			voFyiInvite = new Value(8);
		}

		Collection<String> sc_ListAcrossClients = new ArrayList<String>();

		Value voInviteeTmp = this.getInvite();
		if (voInviteeTmp!=null) {
			sc_ListAcrossClients.addAll( voInviteeTmp.getValues() );
		}

		voInviteeTmp = this.getOptInvite();
		if (voInviteeTmp!=null) {
			sc_ListAcrossClients.addAll( voInviteeTmp.getValues() );
		}

		voInviteeTmp = this.getFyiInvite();
		if (voInviteeTmp!=null) {
			sc_ListAcrossClients.addAll( voInviteeTmp.getValues() );
		}

		if( XLog.isLoggable( XLog.FINEST )) {
			XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
					3329,
					0,
					"FromClient:" + sc_ListAcrossClients );
		}

		java.util.List<String> scv_Collection = new ArrayList<String>();
		if (voPerInvite.size() > 0)
			scv_Collection.addAll( voPerInvite.getValues() );
		if (voOPTInvite.size() > 0)
			scv_Collection.addAll( voOPTInvite.getValues() );
		if (voFyiInvite.size() > 0)
			scv_Collection.addAll( voFyiInvite.getValues() );

		if (XLog.isLoggable(XLog.FINEST )) {
			XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
					3345,
					0,
					"Original:" + scv_Collection );
		}

		// Starts as the device list; after the removals below it holds only attendees added on the
		// device.
		java.util.List<String> scv_Collection2 = new ArrayList<String>( sc_ListAcrossClients );

		if ( !scv_Collection.isEmpty() && ibIsMeeting ) {
			// Changed addded from client?
			if ( ibIsChairPerson ) {
				// Matching runs exact, then by internet address, then by canonical name, so one
				// person written in different forms on each side counts as unchanged.
				scv_Collection2.removeAll( scv_Collection );
				if (!scv_Collection2.isEmpty()) {
					EventUtil.removeWithComparator( scv_Collection2, scv_Collection,
							new InternetAddressCompare() );
				}

				if (!scv_Collection2.isEmpty()) {
					EventUtil.removeWithComparator( scv_Collection2, scv_Collection,
							new CanonicalNameCompare() );
				}

				// Same three-pass matching in the other direction; what remains is the attendees
				// removed on the device.
				scv_Collection.removeAll( sc_ListAcrossClients );
				if ( !scv_Collection.isEmpty() ) {
					EventUtil.removeWithComparator( scv_Collection, sc_ListAcrossClients,
							new InternetAddressCompare() );
				}
				if ( !scv_Collection.isEmpty() ) {
					EventUtil.removeWithComparator(scv_Collection, sc_ListAcrossClients,
							new CanonicalNameCompare() );
				}

				if ( !scv_Collection.isEmpty() ) {
					if (XLog.isLoggable(XLog.FINEST )) {
						XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
								3379,
								0,
								"Attendees deleted from device are " + scv_Collection );
					}

					boolean ibFound = false;
					for (String invitee : scv_Collection) {
						ibFound = removeAttendee( invitee, voPerInvite );
						if (!ibFound ) {
							ibFound = removeAttendee( invitee, voOPTInvite );
						}
						if (!ibFound ) {
							ibFound = removeAttendee( invitee, voFyiInvite );
						}
						if (!ibFound && XLog.isLoggable(XLog.FINEST )) {
							XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent",
									"storeAttendees", 3398,
									0,
									"Deleted attendee "
									+ invitee + " not found in server event document" );
						}
						// Only removals actually found in a server list count as a change, though
						// every deleted name is still recorded below.
						attendeesChanged |= ibFound;
						ibFound = false;
					}

					if ( !scv_Collection.isEmpty() ) {
						ioCS.setField(ndoDoc,
								"ILNT_DeletedAtt", scv_Collection);
						Value scv_ItemAfterDel =
								ioCS.getField(ndoDoc, "Uninvited");
						if ( null == scv_ItemAfterDel ) {
							// Uninvited entries accumulate, so a name deleted in several syncs can
							// appear more than once.
							scv_ItemAfterDel = new Value(7);
						}
						for (String deletedAttendee : scv_Collection) {
							scv_ItemAfterDel.appendValue(deletedAttendee);
						}

						if (XLog.isLoggable(XLog.FINEST )) {
							XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent",
									"storeAttendees",
									3419,
									0,
									scv_ItemAfterDel.toString());
						}

						ioCS.setField(ndoDoc, "Uninvited", scv_ItemAfterDel );
					}
				}

				if (!scv_Collection2.isEmpty()) {
					if (XLog.isLoggable(XLog.FINEST )) {
						XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
								3427,
								0,
								"Attendees added from device are " + scv_Collection2 );
					}

					Value scv_ItemAfterDel = null;
					boolean sbFound = false;

					for (String sItem: scv_Collection2) {
						// Each added name is tried against required, then optional, then FYI, and
						// goes into the first category that accepts it.
						sbFound = updateAttendeeByCategory( this.getInvite(), sItem, voPerInvite );
						if (!sbFound) {
							sbFound = updateAttendeeByCategory(this.getOptInvite(), sItem, voOPTInvite);
						}
						if (!sbFound) {
							sbFound = updateAttendeeByCategory(this.getFyiInvite(), sItem, voFyiInvite);
						}
						attendeesChanged |= sbFound;
						sbFound = false;
					}

					if (!scv_Collection2.isEmpty()) {
						ioCS.setField(ndoDoc, "ILNT_AddedAtt", scv_Collection2 );

						scv_ItemAfterDel = ioCS.getField(ndoDoc, "Uninvited");
						if ( null != scv_ItemAfterDel && scv_ItemAfterDel.size() > 0 ) {
							// Re-added attendees are dropped from Uninvited; the field is removed
							// when none remain so no empty item is left.
							EventUtil.removeWithComparator(scv_ItemAfterDel.getValues(), scv_Collection2,
									new CanonicalNameCompare() );
							if (XLog.isLoggable(XLog.FINEST )) {
								XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
										3455,
										0,
										scv_ItemAfterDel.toString());
							}

							if (scv_ItemAfterDel.size() == 0) {
								ioCS.removeField(ndoDoc, "Uninvited");
							} else {
								ioCS.setField(ndoDoc, "Uninvited", scv_ItemAfterDel);
							}
						}
					}
				} else if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
							3469,
							0,
							"No attendees added from device.");
				}
				// A different attendee count in a field means an attendee type was changed on the device.
				if ( ioCS.getCafSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian() ) {
					// Only a size difference is checked, so swapping one attendee between
					// categories while keeping counts equal is not seen as a type change.
					ibAttendeeTypeChange = differentValueSize( voPerInvite, this.getInvite() );
					if ( ibAttendeeTypeChange == false ) {
						ibAttendeeTypeChange = differentValueSize( voOPTInvite, this.getOptInvite() );
					}
					if( ibAttendeeTypeChange == false ) {
						ibAttendeeTypeChange = differentValueSize( voFyiInvite, this.getFyiInvite() );
					}
					if ( ibAttendeeTypeChange ) {
						if (XLog.isLoggable(XLog.FINEST )) {
							XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
									3487,
									0,
									"Using attendees from device since an"
									+ " attendee type changed.");
						}

						// On a type change the device lists replace the server lists entirely,
						// with empty values for categories the device did not send.
						voPerInvite = new Value(8);
						if ( null != this.getInvite() ) {
							voPerInvite = this.getInvite();
						}

						voOPTInvite = new Value(8);
						if ( null != this.getOptInvite() ) {
							voOPTInvite = this.getOptInvite();
						}

						voFyiInvite = new Value(8);
						if ( null != this.getFyiInvite() ) {
							voFyiInvite = this.getFyiInvite();
						}
					}
				}
			} else {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
						3509,
						0,
						"Skiping attendee add/delete processing, user is not chair.");
			}
		} else /* Reached for an appointment or when the server document has no attendees. */ {
			if (XLog.isLoggable(XLog.FINEST )) {
				XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
						3516,
						0,
						"using attendees from device,  required attendees are " + getInvite());
			}

			if ( null != this.getInvite() ) {
				voPerInvite = this.getInvite();
			}

			if ( null != this.getOptInvite() ) {
				voOPTInvite = this.getOptInvite();
			}

			if ( null != this.getFyiInvite() ) {
				voFyiInvite = this.getFyiInvite();
			}

			// This is an appointment that was updated to a meeting. So I need to send invites.
			if ( !ibIsNewEntry && !scv_Collection2.isEmpty() ) {
				if (XLog.isLoggable(XLog.FINEST )) {
					XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
							3532,
							0,
							"Meeting was changed from an appointment."
							+ "  Therefore we'll need to send Invitations (not reschedules)" );
				}
				Document ndo_MasterDoc = derEntryObj.getMasterDoc();
				if ( null != ndo_MasterDoc ) {
					ioCS.setField(ndoDoc, "ILNT_AddedAtt", scv_Collection2 );
					if (null != voPerInvite)
						ioCS.setField(ndo_MasterDoc, "RequiredAttendees", voPerInvite );
					if (null != voOPTInvite)
						ioCS.setField(ndo_MasterDoc,"OptionalAttendees", voOPTInvite);
					if (null != voFyiInvite)
						ioCS.setField(ndo_MasterDoc,"FYIAttendees", voFyiInvite);
					// Sets the master's appointment type so it is handled as a meeting from now
					// on.
					ioCS.setField(ndo_MasterDoc, "AppointmentType", "3" );
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent", "storeAttendees",
								3554,
								0,
								"Master doc is null");
					}
				}
			}
		}

		// Any attendee change drops the derived name lists and Recipients so they are not left
		// stale against the new attendee fields.
		if ( !scv_Collection2.isEmpty() || !scv_Collection.isEmpty() || ibAttendeeTypeChange ) {
			ioCS.removeField(ndoDoc, "StorageRequiredNames");
			ioCS.removeField(ndoDoc, "StorageOptionalNames");
			ioCS.removeField(ndoDoc, "StorageFYINames");

			ioCS.removeField(ndoDoc, "INetRequiredNames");
			ioCS.removeField(ndoDoc, "INetOptionalNames");
			ioCS.removeField(ndoDoc, "INetFYINames");

			ioCS.removeField(ndoDoc, "Recipients");
		}

		// Each attendee field is paired with its Alt copy; an empty list removes both rather than
		// storing an empty item.
		if (null != voPerInvite && voPerInvite.size() > 0) {
			ioCS.setField(ndoDoc, "RequiredAttendees", voPerInvite);
			ioCS.setField(ndoDoc, "AltRequiredNames", voPerInvite);
		} else {
			ioCS.removeField(ndoDoc, "RequiredAttendees" );
			ioCS.removeField(ndoDoc, "AltRequiredNames" );
		}
		if (null != voOPTInvite && voOPTInvite.size() > 0) {
			ioCS.setField(ndoDoc, "OptionalAttendees", voOPTInvite);
			ioCS.setField(ndoDoc, "AltOptionalNames", voOPTInvite);
		} else {
			ioCS.removeField(ndoDoc, "OptionalAttendees");
			ioCS.removeField(ndoDoc, "AltOptionalNames");
		}
		if (null != voFyiInvite && voFyiInvite.size() > 0) {
			ioCS.setField(ndoDoc,	"FYIAttendees", voFyiInvite);
			ioCS.setField(ndoDoc, "AltFYINames", voFyiInvite);
		} else {
			ioCS.removeField(ndoDoc, "FYIAttendees");
			ioCS.removeField(ndoDoc, "AltFYINames");
		}
		return attendeesChanged;
	}

	/**
	 * Runs only for Apple ActiveSync devices with the verify-meeting-create setting on; its ILNT_
	 * fields make storeAttendees skip later processing for this meeting.
	 */
	private void storeAttendeesNewMeetingFromDevice(Entry derEntryObj, ContentStore ioCS, Document doc) throws CAException {
		try {
			if (ioCS.getCafSession().getTssDeviceType().isAppleActiveSyncDevice()) {
				if ( Configuration.NTS_AS_VERIFY_MEETING_CREATE.getBoolean() ) {
					Document ndo_MasterDoc = derEntryObj.getMasterDoc();
					if ( null != ndo_MasterDoc ) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo(
									"com.pelrara.sync.dca.events",
									"CalendarEvent",
									"storeAttendeesNewMeetingFromDevice",
									3638,
									0,
									"Meeting created from Apple device." );
						}

						Value voPerInvite = this.getInvite();
						Value voOPTInvite = this.getOptInvite();
						Value voFyiInvite = this.getFyiInvite();

						ioCS.setField(ndo_MasterDoc, "ILNT_RequiredAttendees", voPerInvite);
						ioCS.setField(ndo_MasterDoc, "ILNT_OptionalAttendees", voOPTInvite);
						ioCS.setField(ndo_MasterDoc, "ILNT_FYIAttendees", voFyiInvite);

						// Also set on the given document when it is not the entry's own document.
						if (!derEntryObj.getGUID().equals(ioCS.getGUID(doc))) {
							ioCS.setField(doc, "ILNT_RequiredAttendees", voPerInvite);
							ioCS.setField(doc, "ILNT_OptionalAttendees", voOPTInvite);
							ioCS.setField(doc, "ILNT_FYIAttendees", voFyiInvite);
						}
					} else {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.dca.events", "CalendarEvent",
									"storeAttendeesNewMeetingFromDevice",
									3655,
									0,
									"Master doc is null");
						}
					}
				}
			}
		} catch (Exception err) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning( "com.pelrara.sync.dca.events","CalendarEvent",
						"storeAttendeesNewMeetingFromDevice",
						3661,
						0,
						"Error processing Apple meeting create ignored.", err);
			}
		}
	}

	@Override
	public boolean toDominoAttendeeAS(Document ndoDoc, ContentStore ioCS, EventContainer eContainer, TSSEvent nmiTSSEvent,
			 List<Document> detachedEvents, String zsPostPolicyOption) throws CAException, ComponentStoppedException{
		return super.toDominoAttendeeAS(ndoDoc, ioCS, eContainer, nmiTSSEvent, detachedEvents, zsPostPolicyOption);
	}

	/**
	 * Updates the sequence numbers in a CSWSL list. Without whatChanged the subject, location
	 * and body entries are incremented by one; otherwise the entries of the changed fields are
	 * raised to updateSeqNum.
	 *
	 * @param inoCSWSLField sequence list to update
	 * @param whatChanged flags of the changed fields, or null
	 * @param updateSeqNum sequence number to raise entries to
	 * @return true if any entry was changed
	 */
	public static boolean updateCSWSL(final Value	inoCSWSLField,
			final boolean[] whatChanged,
			int updateSeqNum){
		boolean lbUpdated = false;
		if ( null != inoCSWSLField ) {
			int seqListCount = inoCSWSLField.getValueCount();

			boolean ibUpdated = false;
			// Now update all sequence numbers.
			for ( int index = 0; index < seqListCount; ++index ) {
				String sItem = (String)inoCSWSLField.getValueAt( index );

				// Items of three characters or fewer are skipped; "$S:1" is the shortest accepted.
				if ( null != sItem && sItem.length() > 3 ) {
					String sItemSplit[] = sItem.split(":");

					// The && binds tighter than ||, so the two-part length check applies only to
					// the online meeting fields; the other keys rely on the catch when the number
					// is missing.
					if ( ( "$S".equalsIgnoreCase(sItemSplit[0]) && (null == whatChanged || whatChanged[1]) )
							|| ( "$L".equalsIgnoreCase(sItemSplit[0]) && (null == whatChanged || whatChanged[0]) )
							|| ( "$B".equalsIgnoreCase(sItemSplit[0]) && (null == whatChanged || whatChanged[2]) )
							|| ( "RequiredAttendees".equalsIgnoreCase(sItemSplit[0]) && null != whatChanged && whatChanged[3] )
							|| ( "OptionalAttendees".equalsIgnoreCase(sItemSplit[0]) && null != whatChanged && whatChanged[3] )
							|| ( Arrays.asList(OLM_FIELDS_TO_MODIFY).contains(sItemSplit[0]) && null != whatChanged && whatChanged[4] ) && 2 == sItemSplit.length
					) {
						try {
							int lint_CswslVal = Integer.parseInt( sItemSplit[1] ) ;
							if( null == whatChanged ) {
								// With no change flags every matching entry is bumped by one, so
								// "$S:4" becomes "$S:5" whatever updateSeqNum is.
								sItem = sItemSplit[0] + ":" + (lint_CswslVal + 1);
								inoCSWSLField.setValueAt( sItem, index );
								ibUpdated = true;
							}
							else {
								// Entries are only ever raised to updateSeqNum, never lowered;
								// with updateSeqNum 3, "$L:5" stays and "$L:2" becomes "$L:3".
								if ( updateSeqNum > lint_CswslVal ) {
									sItem = sItemSplit[0] + ":" + updateSeqNum;
									inoCSWSLField.setValueAt( sItem, index );
									ibUpdated = true;
								}
							}
						} catch ( Exception excp ) {
							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine( "com.pelrara.sync.dca.events", "CalendarEvent", "updateCSWSL",
										3744,
										0,
										"Error getting seqlist value from string=" + sItem );
							}
						}
					}
				}
			}
			lbUpdated = ibUpdated;
		}
		return lbUpdated;
	}

	/*
	 * Compares a base sequence list with a more recent list. If any items exist in the latter that are
	 * found to be later, we update the base list. If any items exist in the latter that dont exist in the base they
	 * are copied to the base list. Invalid items of the base list are removed. The base list is updated but not
	 * written to storage (domino db)
	 *
	 * @param baseSeqList
	 * @param newSeqList
	 *
	 * @return boolean if any changes were applied to base list,
	 *
	 */
	public static boolean mergeCSWSL(Value baseSeqList, Value newSeqList){
		boolean updated = false;
		if ( null == newSeqList ) {
			return updated;
		}
		Object[] baseValues = null; // Will consist of 2 items<field-name(string),field-value(int)>
		LinkedList<Integer> removeBadList = new LinkedList<Integer>();
		// This list is edited in place, so removals here act on whatever list getValues returns
		// from newSeqList.
		List<String> newSeqValues = newSeqList.getValues();
		// A null base list throws here; only a null new list is handled by returning false.
		int seqListCount = baseSeqList.getValueCount();

		// walk our base list checking against new list
		for( int baseIndex=0; baseIndex<seqListCount; baseIndex++) {
			String baseSeqItem = (String)baseSeqList.getValueAt(baseIndex);
			baseValues = parseCSWSL(baseSeqItem);
			if(null != baseValues) {
				// now compare it with each refrence in new list seeing if there is a change
				String removeItem = null;
				for(String newSeqItem : newSeqValues) {
					Object[] newValues = parseCSWSL(newSeqItem);
					if(null != newValues) {
						// Field names are compared case-sensitively here, unlike the ignore-case
						// keys in updateCSWSL.
						if( baseValues[0].equals( newValues[0] ) ) { // if fieldnames match
							// check newer value
							if( (Integer)newValues[1] > (Integer)baseValues[1] ) {
								baseSeqList.setValueAt( (String)baseValues[0] +":"+ newValues[1], baseIndex );
								updated = true;
							}
							// A matched new item is taken off the working list even when it is not
							// newer, so only names absent from the base get appended below.
							removeItem = newSeqItem;
							break;
						}
					}
				}
				if( null != removeItem ) {
					newSeqValues.remove( removeItem );
				}
			}
			else {
				// indexes are prepended so they are removed from the highest down
				removeBadList.addFirst( baseIndex );
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine( "com.pelrara.sync.dca.events", "CalendarEvent", "mergeCSWSL",
						3811,
						0,
						"Removing CSWL item:"+baseSeqItem);
				}
			}
		}
		// now remove anything that was invalid
		if ( !removeBadList.isEmpty() ) {
			for(Integer badIndex : removeBadList) {
				baseSeqList.removeValueAt(badIndex);
				updated = true;
			}
		}

		if( !newSeqValues.isEmpty() ) {
			// should have removed eveything in newSeqList that was found locally in baseSeqList
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "mergeCSWSL",
					3826,
					0,
					"Add missing entries "+newSeqValues);
			}

			for(String newSeqItem : newSeqValues) {
				Object[] newValues = parseCSWSL(newSeqItem);
				if(null != newValues) {
					// Unparseable new items are never appended, so the base list only gains
					// well-formed entries.
					baseSeqList.appendValue( newSeqItem );
					updated = true;
				}
			}
		}

		return updated;
	}

	public static Object[] parseCSWSL(String cswlValue){
		Object[] result = null;
		try {
			// Accepts only "name:number" with exactly one colon and more than three characters;
			// anything else, including a bad number, yields null.
			if(null != cswlValue && cswlValue.length() > 3) {
				String _tmpArr[] = cswlValue.split( ":" );
				if ( 2 == _tmpArr.length ) {
					Integer lInt = Integer.valueOf( _tmpArr[1] );
					result = new Object[2];
					result[0] = _tmpArr[0];
					result[1] = lInt;
				}
			}
			if (null == result && XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "parseCSWSL",
					3866,
					0,
					"Invalid CSWSL value " + cswlValue );
			}
		} catch ( NumberFormatException numerr ) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest( "com.pelrara.sync.dca.events", "CalendarEvent", "parseCSWSL",
						3871,
						0, "Number exception parsing " +cswlValue);
			}
		}
		return result;
	}

	/**
	 * Null counts as size zero, so a null and an empty value compare as equal.
	 */
	public static boolean differentValueSize(Value val1, Value val2){
		boolean differentTypes = false;

		int valOneCount = 0;
		int valTwoCount = 0;
		if ( null != val1 ) {
			valOneCount = val1.size();
		}

		if ( null != val2 ) {
			valTwoCount = val2.size();
		}

		if ( valOneCount != valTwoCount ) {
			differentTypes = true;
		}

		return differentTypes;
	}

	public byte toTSSStatus(String client, Date instance) {
		if (this.eventContainer.myAttendingStatus != null) {
			if (myResponseStatus == null) {
				Byte myStatusTemp = eventContainer.myAttendingStatus.getTransparency(instance, null);
				if (null == myStatusTemp)
					return (byte) 16;
				else
					return myStatusTemp.byteValue();
			} else
				return myResponseStatus.getMyResponseStatusForDate(instance, this.eventContainer.myAttendingStatus);
		}
		else {
			Map<String, InviteeStatus> inviteeStatus = eventContainer.getInviteeStatusMap();
			// The address is normalized before lookup, so map keys must use the same normalized
			// form.
			client = StringUtil.normalizeAddressForComparisons(client);
			InviteeStatus iStatus = null == inviteeStatus ? null : inviteeStatus.containsKey(client) ? inviteeStatus.get(client) : null;
			return null == iStatus ? (byte) 16 : iStatus.getInviteeStatusForDate(instance, this.eventContainer.instanceSeqNums.get(instance));
		}
	}

}
