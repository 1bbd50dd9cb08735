package com.pelrara.sync.dca.events;

import com.pelrara.sync.TSS.TSSDataTypes.OnlineMeeting;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.DCADocument;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.ConstrainedStringBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lotus.domino.Document;

/** Class to support event ghosting for calendar instance documents.
 */
public class GhostingInstances
{
	/**
	 * Holds the values of one ghosted calendar instance; the start and end dates are those of the
	 * instance, not of the parent.
	 */
	private final Date newStartDate;
	private final Date newEndDate;
	private final int seqNum;
	private final int updateSeqNum;
	private final Value seqList;
	/**
	 * Starts with the notice UNID from the constructor; getGhostedFields may swap in the list of
	 * an existing entry, which this object then shares and appends to.
	 */
	private List<String> relatedUNIDs = new ArrayList<String>();
	/**
	 * The larger of seqNum and updateSeqNum; a seq list entry marks a field as changed only when
	 * its value is at least this number.
	 */
	private final int maxSeqNum;

	// information from noticed fields.
	private String prefix = null;
	private String topic  = null;
	private String subject = null;
	private Event.DescriptionProps desc = new Event.DescriptionProps();
	private List<AttachmentObj> eventAttachmentList = new ArrayList<AttachmentObj>();
	private Value rooms = null;
	private OnlineMeeting onlineMeeting = null;
	private String location = null;
	private Value invite = null; // Use for both mandatory and delegee attendees.
	private Value optInvite = null; // used for calendar or TSS Library optional attendees.
	private Value fyiInvite = null; // used only for TSS Library FYI Attendees.
	/**
	 * These flags are set by setChangedFields in the constructor and may be widened by
	 * getGhostedFields when an existing entry is used.
	 */
	boolean topicChanged = false;
	boolean locationChanged = false;
	boolean bodyChanged = false;
	boolean roomChanged = false;
	boolean olmChanged = false;
	byte eventStatus = 0;
	
	// The Date when the given event instance was posted.
	private final Date postedDate;

	public GhostingInstances( final Date start,
			                  final Date end,
			                  final int seq,
			                  final int _updateSeq,
			                  final Value _seqList,
			                  final String _noticeUNID,
			                  final byte _eventStatus,
			                  final Date _postedDate)
		{
		this.newStartDate = start;
		this.newEndDate = end;
		this.seqNum = seq;
		this.updateSeqNum = _updateSeq;
		// Must be set before setChangedFields runs, because the seq list values are compared
		// against it.
		this.maxSeqNum = Math.max(this.seqNum, this.updateSeqNum);
		this.seqList = _seqList;
		this.relatedUNIDs.add(_noticeUNID);
		this.eventStatus = _eventStatus;
		// Runs before postedDate is set, so setChangedFields must not read postedDate.
		this.setChangedFields();
		this.postedDate = _postedDate;
	}

	public Date getStartDate()
	{
		return this.newStartDate;
	}

	public Date getEndDate()
	{
		return this.newEndDate;
	}

	public int getSeqNum()
	{
		return this.seqNum;
	}

	public int getUpdateSeqNum()
	{
		return this.updateSeqNum;
	}

	public Value getSeqList()
	{
		return this.seqList;
	}

	public List<String> getRelatedUNIDs()
	{
		return this.relatedUNIDs;
	}

	/** get the description for the ghosted instance.
	 */
	public String getDescription(boolean alwaysUseGhostedInfo)
	{
		// Returns null when the body did not change, unless the caller asks for the ghosted value
		// regardless.
		if (this.bodyChanged || alwaysUseGhostedInfo)
		{
			return this.desc.description;
		}
		return null;
	}

	/** get the htmlDescription for the ghosted instance.
	 */
	public String getHtmlDescription(boolean alwaysUseGhostedInfo)
	{
		if (this.bodyChanged || alwaysUseGhostedInfo)
		{
			return this.desc.htmlDescription;
		}
		return null;
	}
	public List<AttachmentObj> getAttachments()
	{
		return this.eventAttachmentList;
	}
	private String getBody()
	{
		return this.desc.body;
	}
	private String getHtmlBody()
	{
		return this.desc.htmlBody;
	}

	public byte getEventStatus()
	{
		return this.eventStatus;
	}

	/** Indicates whether the status of the event associated with this instance is
	 *  declined, delegated or canceled.
	 */
	public boolean isDeclinedDelegatedOrCanceled()
	{
		// Status 5 is delegated, 6 canceled and 7 declined, going by this method's name and
		// isCanceled.
		return (this.eventStatus == 5) || (this.eventStatus == 7) || (this.eventStatus == 6);
	}

	public boolean isCanceled()
	{
		return (this.eventStatus == 6);
	}

	/** Returns the subject. If prefixOverride parameter is true; then the subject will reflect
	 *  the prefix and topic from the ghosted entry. 
	 */
	public String getSubject(String baseTopic,  boolean prefixOverride)
	{
		String _subject = null;
		// A changed topic uses the stored subject as it is, since that subject already holds the
		// prefix.
		if (this.topicChanged)
		{
			_subject =  this.subject;
		}
		else
		{
			// Use the prefix of the ghosted entry with either its topic or the base topic.
			if (null != this.prefix && !this.prefix.isEmpty())
			{
				// The stored prefix already ends in a space, added by getGhostedFields; for
				// example "Updated:" becomes "Updated: " before the topic.
				_subject = this.prefix + (prefixOverride ? this.topic : baseTopic);
			}
			else if (null == this.prefix)
			{
				_subject = prefixOverride ? this.topic : baseTopic;
			}
		}
		return _subject;
	}
	
	public Date getPostedDate()
	{
		return this.postedDate;
	}

	public String getPrefix()
	{
		return this.prefix;
	}

	public String getTopic()
	{
		return this.topic;
	}

	/** Returns the location. If prefixOverride parameter is true; then the location will reflect
	 *  the location from the ghosted entry.
	 */
	public String getLocation(boolean prefixOverride)
	{
		// Here prefixOverride asks for the ghosted location even when it did not change.
		if (this.locationChanged || prefixOverride)
		{
			return this.location;
		}
		return null;
	}

	public Value getRooms(boolean prefixOverride)
	{
		if (this.roomChanged || prefixOverride)
		{
			return this.rooms;
		}
		return null;
	}

	public OnlineMeeting getOnlineMeeting(boolean prefixOverride)
	{
		if (this.olmChanged || prefixOverride)
		{
			return this.onlineMeeting;
		}
		return null;
	}

	public Value getInvite()
	{
		return this.invite;
	}

	public Value getFyiInvite()
	{
		return this.fyiInvite;
	}

	public Value getOptInvite()
	{
		return this.optInvite;
	}

	public boolean hasTopicChanged()
	{
		return this.topicChanged;
	}

	private boolean hasLocationChanged()
	{
		return this.locationChanged;
	}

	private boolean hasBodyChanged()
	{
		return this.bodyChanged;
	}

	private boolean hasRoomChanged()
	{
		return this.roomChanged;
	}

	private boolean hasOnlineMeetingChanged()
	{
		return this.olmChanged;
	}

	/**
	 * Test whether the instance described by the input parameters should replace the existing entry.
	 */
	public boolean replaceExistingEntry(	GhostingInstances existingEntry,
											String noticeType,
											EventInstanceSeqData seqData)
	{
		boolean rc = false;
		// With no existing entry this instance is taken, except for an invite whose child is
		// already on the calendar.
		if ( null == existingEntry )
		{
			rc = true;
			
			if ("I".equals(noticeType) && (null != seqData) && seqData.isChildOnCalendar())
			{
				// Invites are not ghosted when the child is on the calendar.
				rc = false;
				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine(	"com.pelrara.sync.dca.events",
									GhostingInstances.class.getSimpleName(),
									"replaceExistingEntry",
									309, 0, "Do not ghost invites where child is on calendar for instance.");
				}
			}
		}
		else
		{
			final int existingStatus = existingEntry.eventStatus;
			final int existingSeqNum = existingEntry.getSeqNum();
			// A canceled or declined entry is never replaced.
			if ( (existingStatus == 6) ||
			     (existingStatus == 7) )
			{
				rc = false;
			}
			else if ( existingStatus == 5)
			{
				// A delegated entry is replaced by a newer sequence number or by an invite.
				rc =  (existingSeqNum < this.getSeqNum()) ||
				      ("I".equals(noticeType));
			}
			// Keep the existing entry when its sequence number is greater than this
			// sequence number and not less than this update sequence number.
			else if ( existingSeqNum > this.getSeqNum() &&
					  existingSeqNum >= this.getUpdateSeqNum() )
			{
				rc = false;
			}
			else
			{
				// Only an invite notice replaces an entry with status 4.
				if (existingStatus == 4)
				{
					// Only an invite replaces this entry.
					rc = "I".equals(noticeType);
				}
				else
				{
					// The recenly set ghosted instance will be used as the current entry.
					rc =  true;
				}
			}
		}
		return rc;
	}
	
	/** Get information from the input Notice Document associated with the instance.
	 *  Use information from a related instance (a notice or edit) which is represented by the
	 *  input GhostingInstances object.
	 *
	 * @param selectedInstanceDoc - True if the instance to be ghosted is the selected instance doc.
	 */
	public void getGhostedFields( final Document document,
			                      final ContentStore cs,
			                      final Entry entry,
			                      final GhostingInstances existingEntry,
			                      final boolean selectedInstanceDoc)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering(	"com.pelrara.sync.dca.events",
								GhostingInstances.class.getSimpleName(),
								"getGhostedFields",
								365, 0,
								selectedInstanceDoc, null != existingEntry);
		}
		try
		{
			// The selected instance document always reads its own fields; only other instance
			// documents inherit values from an existing entry.
			boolean useExistingEntry = (null != existingEntry) && (!selectedInstanceDoc);
			
			// Get the related UNIDs from the related notice (if any).
			if (null != existingEntry)
			{
				// Adopts the existing entry's list by reference, so this object's UNID is added to
				// both.
				this.relatedUNIDs = existingEntry.getRelatedUNIDs();
				this.relatedUNIDs.add(cs.getGUID(document));
			}
			
			// Handle the subject prefix and "Topic" field.
			// Only some device types keep the prefix separate from the topic.
			boolean usePrefix = true;
			DeviceType devType = cs.getCafSession().getTssDeviceType();
			// Only SyncML Android or Apple devices, and Apple ActiveSync devices with a specific
			// type of 440 or more, keep the prefix; others leave prefix null.
			if (devType.isSyncMLDeviceAndroidOrApple() ||
				(devType.isAppleActiveSyncDevice() && (devType.getSpecificDeviceType() >= 440)))
			{
				usePrefix = true;
			}
			else
			{
				usePrefix = false;
			}
			String subjectFromDoc = cs.getFieldAsString(document, "Subject");
			String topicFromDoc = cs.getFieldAsString(document, "Topic");
			String currentPrefix = findPrefix(subjectFromDoc, topicFromDoc);
			
			// Make sure that we append a space to the new prefix.
			if (usePrefix)
			{
				// An empty prefix becomes "" rather than null, which getSubject treats as "add no
				// prefix".
				this.prefix = ((null != currentPrefix) && (!currentPrefix.isEmpty())) ? currentPrefix + " " : "";
			}
			if ( !this.topicChanged && useExistingEntry)
			{
				if (existingEntry.hasTopicChanged())
				{
					this.topic = existingEntry.getTopic();
					
					if (usePrefix)
					{
						// Reached only when usePrefix set prefix to a non-null value, so isEmpty
						// cannot throw here.
						if ( this.prefix.isEmpty() )
						{
							this.prefix = existingEntry.getPrefix();
						}
					}
					// subject is this case is set based on the topic retrieved from the existing entry
					// and the associated prefix.
					this.subject = ((null == this.prefix) ? "" : this.prefix ) + this.topic;
				}
				else
				{
					this.topic = topicFromDoc;
					this.subject = ((null == this.prefix) ? "" : this.prefix ) + topicFromDoc;
				}
			}
			else
			{
				this.topic = topicFromDoc;
				this.subject = ((null == this.prefix) ? "" : this.prefix ) + topicFromDoc;
			}
			
			// Handle the location field.
			// Make sure that the field does not have any newlines.
			String locationFromDoc = cs.getFieldAsString(document, "Location");
			if ( !this.locationChanged && useExistingEntry)
			{
				if (existingEntry.hasLocationChanged())
				{
					// Passes true so the existing location comes back even if that entry only
					// inherited the change.
					this.location = existingEntry.getLocation(true);
				}
				else
				{
					this.location = (null == locationFromDoc ? "" : locationFromDoc);
					// Newlines and carriage returns become spaces so the location stays on one
					// line.
					this.location = this.location.replace('\n', ' ');
					this.location = this.location.replace('\r', ' ');
				}
			}
			else
			{
				this.location = (null == locationFromDoc ? "" : locationFromDoc);
				this.location = this.location.replace('\n', ' ');
				this.location = this.location.replace('\r', ' ');
			}
			
			// Handle the ROOM field.
			Value roomsFromDoc = cs.getField(document, "ROOM");
			if ( !this.roomChanged && useExistingEntry)
			{
				if (existingEntry.hasRoomChanged())
				{
					this.rooms = existingEntry.getRooms(true);
				}
				else
				{
					// A missing or blank ROOM field is replaced by an empty Value of type 7, so
					// rooms is never null after this step.
					if ( (null == roomsFromDoc) || (null == roomsFromDoc.getFirstValue()) || roomsFromDoc.getFirstValue().equals(""))
					{
						roomsFromDoc = new Value("", 7);
					}
					
					// Use the room information found in this instance document.
					this.rooms =  roomsFromDoc;
				}
			}
			else
			{
				if ( (null == roomsFromDoc) || (null == roomsFromDoc.getFirstValue()) || roomsFromDoc.getFirstValue().equals(""))
				{
					roomsFromDoc = new Value("", 7);
				}
				
				// Use the room information found in this instance document.
				this.rooms =  roomsFromDoc;
			}
			
			OnlineMeeting _olm = null;
			
			// Online meeting data is read only when the OnlineMeeting field is "1"; a supported
			// Sametime type gives full details, otherwise only the ApptUNIDURL is used.
			if ( "1".equals(cs.getFieldAsString(document, "OnlineMeeting")))
			{
				final String smInstallType = cs.getFieldAsString(document, "SametimeType");
				if (OnlineMeeting.isSupportMeetingType(smInstallType))
				{
					_olm = new OnlineMeeting();
					_olm.setConfID(cs.getFieldAsString(document, "STUnyteConferenceID"));
					_olm.setConfURL(cs.getFieldAsString(document, "STUnyteConferenceURL"));
					_olm.setMeetingPW(cs.getFieldAsString(document, "MeetingPassword"));
					_olm.setMeetingType(cs.getFieldAsString(document, "SametimeType"));
					_olm.setRoomName(cs.getFieldAsString(document, "STRoomName"));
				}
				else if ( cs.getFieldAsString(document, "ApptUNIDURL") != null)
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest(	"com.pelrara.sync.dca.events",
											GhostingInstances.class.getSimpleName(),
											"getGhostedFields",
											458, 0, "Getting online meeting URL from APPTUNIDURL field.");
					}
					_olm = new OnlineMeeting();
					_olm.setConfURL(cs.getFieldAsString(document, "ApptUNIDURL"));
				}
			}
			this.onlineMeeting = _olm;

			// If the body of the instance document is different from the parent;
			// then convert it to an event description suitable for the calendar entry.
			// Prepend online meeting and rooms information if provided by the associated instance document.
			if ( this.bodyChanged || this.roomChanged || this.locationChanged || this.olmChanged || !useExistingEntry )
			{
				// Online meeting details go into the description only for devices other than
				// SyncML Android or Apple.
				final boolean preprendOnlineMeetingInfo = !devType.isSyncMLDeviceAndroidOrApple();
				// If this instance document did not change the body but a previously ghosted instance did,
				// then get the body info from the previously ghosted instance.
				String preGhostedBody = null;
				if ( !this.bodyChanged && (null != existingEntry) && (existingEntry.hasBodyChanged()) )
				{
					preGhostedBody = existingEntry.getBody();
				}
				String preGhostedHtmlBody = null;
				if ( !this.bodyChanged && (null != existingEntry) && (existingEntry.hasBodyChanged()) )
				{
					preGhostedHtmlBody = existingEntry.getHtmlBody();
				}
				this.desc = Event.createDescriptionProps(	cs,
															document,
															entry,
															preprendOnlineMeetingInfo,
															this.rooms,
															_olm,
															this.location,
															preGhostedBody,
															preGhostedHtmlBody,
															false,
															false);
				// The rich text fixup is needed only when the HTML description holds quoted "cid:"
				// references with digits.
				boolean attachmentsFixupNeeded = cs.getCafSession().supportsVerseCalendarRichText() &&
				                                 (null != this.desc.htmlDescription) &&
				                                 this.desc.htmlDescription.matches("[\\s\\S]*\"cid:[0-9]*\"[\\s\\S]*");
				// Attachments are skipped for encrypted documents and for sessions without
				// calendar attachment support.
				if ( (this.bodyChanged || attachmentsFixupNeeded) &&
					 !cs.isEncrypted(document) &&
					 cs.getCafSession().supportsCalendarAttachments())
				{
					// Get all of the attachments.
					final DCADocument dcaDocument = Event.getDCADocumentWithAttachments(entry, document, cs); 
					if ((null != dcaDocument) && (null != dcaDocument.getAttachments()) && !dcaDocument.getAttachments().isEmpty())
					{
						if (this.bodyChanged)
						{
							this.eventAttachmentList = dcaDocument.getAttachments();
						}
						if (attachmentsFixupNeeded)
						{
							// Fixup the HTML descrition with the correct references to the ghosted instance's attachments.
							this.desc.htmlDescription = dcaDocument.fixupEmbeddedAttachmentRefs(this.desc.htmlDescription);
						}
					}
				}
				// If this instance document did not change the body but a previously ghosted instance did,
				// then get the attachments info from the previously ghosted instance.
				if ( !this.bodyChanged && (null != existingEntry) && (existingEntry.hasBodyChanged()) )
				{
					this.eventAttachmentList = existingEntry.getAttachments();
				}
			}
			else
			{
				// Use the description from the previous ghosting instance.
				this.desc.body = existingEntry.getBody();
				this.desc.htmlBody = existingEntry.getHtmlBody();
				this.desc.description = existingEntry.getDescription(true);
				this.desc.htmlDescription = existingEntry.getHtmlDescription(true);
				this.eventAttachmentList = existingEntry.getAttachments();
			}
			// Use RequiredAttendees if set, otherwise SendTo.
			Value inviteEvent = cs.getField(document, "RequiredAttendees");
			// A blank RequiredAttendees field falls back to SendTo; the same rule maps
			// OptionalAttendees to CopyTo and FYIAttendees to BlindCopyTo.
			if ((inviteEvent == null) || (inviteEvent.getFirstValue() == null) || inviteEvent.getFirstValue().equals(""))
			{
				inviteEvent = cs.getField(document, "SendTo");
				if ((inviteEvent != null) && (inviteEvent.getFirstValue() != null) && !inviteEvent.getFirstValue().equals(""))
				{
					cs.changeToAbbreviatedNames(inviteEvent);
					// Names are shortened and converted to type 9 before storing, so all attendee
					// lists share one form.
					inviteEvent.convertData(9);
					this.invite = inviteEvent;
				}
			}
			else
			{
				cs.changeToAbbreviatedNames(inviteEvent);
				inviteEvent.convertData(9);
				this.invite = inviteEvent;
			}
		      
			Value optInviteEvent = cs.getField(document, "OptionalAttendees");
			if ((optInviteEvent == null) || (optInviteEvent.getFirstValue() == null) || optInviteEvent.getFirstValue().equals(""))
			{
				optInviteEvent = cs.getField(document, "CopyTo");
				if ((optInviteEvent != null) && (optInviteEvent.getFirstValue() != null) && !optInviteEvent.getFirstValue().equals(""))
				{
					cs.changeToAbbreviatedNames(optInviteEvent);
					optInviteEvent.convertData(9);
					this.optInvite = optInviteEvent;
				}
			}
			else
			{
				cs.changeToAbbreviatedNames(optInviteEvent);
				optInviteEvent.convertData(9);
				this.optInvite = optInviteEvent;
			}

			Value fyiInviteEvent = cs.getField(document, "FYIAttendees");
			if ((fyiInviteEvent == null) || (fyiInviteEvent.getFirstValue() == null) || fyiInviteEvent.getFirstValue().equals(""))
			{
				fyiInviteEvent = cs.getField(document, "BlindCopyTo");
				if ((fyiInviteEvent != null) && (fyiInviteEvent.getFirstValue() != null) && !fyiInviteEvent.getFirstValue().equals(""))
				{
					cs.changeToAbbreviatedNames(fyiInviteEvent);
					fyiInviteEvent.convertData(9);
					this.fyiInvite = fyiInviteEvent;
				}
			}
			else
			{
				cs.changeToAbbreviatedNames(fyiInviteEvent);
				fyiInviteEvent.convertData(9);
				this.fyiInvite = fyiInviteEvent;
			}

			Value delegeeInviteEvent = cs.getField(document, "Delegee");
			if ( (delegeeInviteEvent != null) &&
				 (delegeeInviteEvent.getFirstValue() != null) &&
				 !delegeeInviteEvent.getFirstValue().equals(""))
			{
				cs.changeToAbbreviatedNames(delegeeInviteEvent);
				delegeeInviteEvent.convertData(9);
				
				// add this as an attendee.
				if ( (null != inviteEvent) && (inviteEvent.size() > 0))
				{
					inviteEvent.appendValueList(delegeeInviteEvent);
					this.invite = inviteEvent;
				}
				else
				{
					this.invite = delegeeInviteEvent;
				}
			}
			
			if (useExistingEntry)
			{
				// If the previous ghosted Entry changed any of these fields,
				// indicate that this ghosted entry changed this entry also.
				topicChanged |= existingEntry.hasTopicChanged();
				locationChanged |= existingEntry.hasLocationChanged();
				roomChanged |= existingEntry.hasRoomChanged();
				bodyChanged |= existingEntry.hasBodyChanged();
				olmChanged |= existingEntry.hasOnlineMeetingChanged();
			}
		}
		catch (CanceledSyncException canceledSyncException)
		{
			throw canceledSyncException;
		}
		catch(Exception ex)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(	"com.pelrara.sync.dca.events",
									GhostingInstances.class.getSimpleName(),
									"getGhostedFields",
									621, 0, "Error getting ghosted data fields: " + ex);
			}
		}
	}
	
	/** Set the boolean fields indicating whether a instance field value was recently changed.
	 */
	private void setChangedFields()
	{
		// Without a seq list every field counts as changed, unless the event status is 5.
		if ( null != this.seqList)
		{
			int seqListCount = seqList.getValueCount();
			// Loop through the seqlist's values and set our changed indicators.
			for (int i = 0; i < seqListCount; i++)
			{
				String seqItem = (String) seqList.getValueAt(i);
				// Entries of 3 characters or fewer are skipped, since they cannot hold a tag, a
				// colon and a number.
				if (( seqItem != null) && (seqItem.length() > 3))
				{
					final String [] unpack = seqItem.split(":");
					// Items look like "$S:7"; $S is the topic, $L the location, $B the body and $R
					// the rooms. Online meeting tags count only when the item splits into exactly
					// two parts.
					if ( "$S".equalsIgnoreCase(unpack[0]) ||
						 "$L".equalsIgnoreCase(unpack[0]) ||
						 "$B".equalsIgnoreCase(unpack[0]) ||
						 "$R".equalsIgnoreCase(unpack[0]) ||
						 (Arrays.asList(CalendarEvent.OLM_FIELDS_TO_MODIFY).contains(unpack[0]) && (unpack.length == 2))
						 )
					{
						try
						{
							// A field counts as changed when its sequence value is at least maxSeqNum.
							int seqVal = Integer.parseInt(unpack[1]);
							if ("$S".equalsIgnoreCase(unpack[0]) && (seqVal >= maxSeqNum))
							{
								this.topicChanged = true;
							}
							else if ( "$L".equalsIgnoreCase(unpack[0]) && (seqVal >= maxSeqNum))
							{
								this.locationChanged = true;
							}
							else if ( "$B".equalsIgnoreCase(unpack[0]) && (seqVal >= maxSeqNum))
							{
								this.bodyChanged = true;
							}
							else if ( "$R".equalsIgnoreCase(unpack[0]) && (seqVal >= maxSeqNum))
							{
								this.roomChanged = true;
							}
							else if (seqVal >= maxSeqNum)
							{
								// Only online meeting tags reach this branch.
								this.olmChanged = true;
							}
						}
						// Catch invalid numbers in seqlist data.
						catch (Exception err)
						{
							if (XLog.isLoggable(XLog.FINE))
							{
								XLog.zIMPLfine(	"com.pelrara.sync.dca.events",
												GhostingInstances.class.getSimpleName(),
												"setChangedFields",
												671, 0, "Error getting seqlist value from string=" + seqItem);
							}
						}
					}
				}
			}
		}
		else if (this.eventStatus != 5)
		{
			this.topicChanged = true;
			this.locationChanged = true;
			this.bodyChanged = true;
			this.roomChanged = true;
			this.olmChanged = true;
		}
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting(	"com.pelrara.sync.dca.events",
								GhostingInstances.class.getSimpleName(),
								"setChangedFields",
								686, 0,
								this.topicChanged, this.locationChanged, this.bodyChanged, this.roomChanged, this.olmChanged);
		}
	}
	
	/** method that extracts a prefix from the Subject field if
	 *  the associated topic is found in the subject.
	 */
	static public String findPrefix(String inSubject, String inTopic)
	{
		int prefixEndOffset;
		String rcPrefix = null;
		try
		{
			if ((null == inSubject) || inSubject.isEmpty())
			{
				rcPrefix = null;
			}
			else if ((prefixEndOffset = inSubject.indexOf(':')) > 0)
			{
				if ((null != inTopic) && !inTopic.isEmpty())
				{
					// The topic is searched only after the colon; if it is not found, there is no
					// prefix.
					int topicStartOffset = inSubject.substring(prefixEndOffset + 1).indexOf(inTopic);
					if (topicStartOffset != -1)
					{
						rcPrefix =  inSubject.substring(0, prefixEndOffset + 1);
					}
				}
				else
				{
					rcPrefix =  inSubject.substring(0, prefixEndOffset + 1);
				}
			}
		}
		catch (Exception ex)
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest(	"com.pelrara.sync.dca.events",
									GhostingInstances.class.getSimpleName(),
									"findPrefix",
									728, 0,
									"Error finding prefix. Subject=" + inSubject + ", topic=" + inTopic + ". " + ex);
			}
		}
		return rcPrefix;
	}

	public String toString()
	{
		// Output is limited to the largest trace record size.
		ConstrainedStringBuilder sb = new ConstrainedStringBuilder(XLogManager.getInstance().getMaxTraceRecordSize());
		this.getDebuggingDump("    ", sb);
		return sb.toString();
	}

	public void getDebuggingDump(String indent, ConstrainedStringBuilder sb)
	{
		sb.append(indent).append("newStartDate = ").append(this.newStartDate).append('\n');
		sb.append(indent).append("newEndDate = ").append(this.newEndDate).append('\n');
		sb.append(indent).append("seqNum = ").append(this.seqNum).append('\n');
		sb.append(indent).append("updateSeqNum = ").append(this.updateSeqNum).append('\n');
		sb.append(indent).append("seqList = ").append((null == this.seqList) ? "" : this.seqList.toString()).append('\n');
		sb.append(indent).append("maxSeqNum = ").append(this.maxSeqNum).append('\n');
		sb.append(indent).append("relatedUNIDs[").append(this.relatedUNIDs.size()).append("] = ").append(this.relatedUNIDs.toString()).append('\n');
		sb.append(indent).append("prefix = ").append(this.prefix).append('\n');
		sb.append(indent).append("topic = ").append(this.topic).append('\n');
		sb.append(indent).append("subject = ").append(this.subject).append('\n');
		sb.append(indent).append("rooms = ").append((null == this.rooms) ? "" : this.rooms.toString()).append('\n');
		sb.append(indent).append("location = ").append(this.location).append('\n');
		sb.append(indent).append("invite = ").append((null == this.invite) ? "" : this.invite.toString()).append('\n');
		sb.append(indent).append("optInvite = ").append((null == this.optInvite) ? "" : this.optInvite.toString()).append('\n');
		sb.append(indent).append("fyiInvite = ").append((null == this.fyiInvite) ? "" : this.fyiInvite.toString()).append('\n');
		sb.append(indent).append("topicChanged = ").append(this.topicChanged).append('\n');
		sb.append(indent).append("locationChanged = ").append(this.locationChanged).append('\n');
		sb.append(indent).append("bodyChanged = ").append(this.bodyChanged).append('\n');
		sb.append(indent).append("roomChanged = ").append(this.roomChanged).append('\n');
		sb.append(indent).append("olmChanged = ").append(this.olmChanged).append('\n');
		sb.append(indent).append("onlineMeeting = \n");
		if (null != this.onlineMeeting)
		{
			this.onlineMeeting.getDebuggingDump(indent + "  ", sb);
		}
		sb.append(indent).append("body = ").append(this.desc.body).append('\n');
		sb.append(indent).append("html body = ").append(this.desc.htmlBody).append('\n');
		sb.append(indent).append("description = ").append(this.desc.description).append('\n');
		sb.append(indent).append("html description = ").append(this.desc.htmlDescription).append('\n');
	}
}
