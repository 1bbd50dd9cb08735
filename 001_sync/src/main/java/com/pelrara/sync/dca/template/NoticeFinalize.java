/*
 * Converts calendar notice documents between Domino and sync devices. On export, exportDoc reads
 * the notice's icon, type and Chair field. It then either turns the notice into an event delete,
 * sends it as a plain email with a localized message put in front of the body, or keeps it as an
 * email with an iCalendar part whose content type follows the notice type. On import, importDoc
 * and doAttachments parse an incoming iCalendar attachment, and findCorrespondingDoc maps its UID
 * to an existing Domino document so the entry is merged rather than created. exportDoc records the
 * GUID, notice type and chair role on the instance, which toString reports, so those fields
 * reflect only the most recent export call.
 */
package com.pelrara.sync.dca.template;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.transforms.CafMailTransforms;
import com.pelrara.sync.caf.util.ICalConversion;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.DCADocument;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.Event;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.dca.events.NoticeAction;
import com.pelrara.sync.dca.events.NoticeEvent;
import com.pelrara.sync.dca.fieldmap.GenericCustomMapping;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.Name;
import lotus.domino.NotesException;

/**
 * The NoticeFinalize class is responsible for
 * managing the importing and exporting of Notices between Domino
 * and TSS-based platforms.  Notices are either: Invitations
 * from others to the user to attend a meeting; Responses, by the
 * user, to an invitation from someone else; Status updates
 * about a meeting from the owner of the meeting to invitees;
 * or responses to the status update from the invitees.
 * 
 */
public class NoticeFinalize extends GenericCustomMapping
{
    /**
     * Used only by toString to end each line of its report.
     */
    private static final String CRLF = ISyncConstants.CRLF;

    /**
     * Raw NoticeType field value stored by the last exportDoc call; null until then, and left
     * unchanged when notice handling is not supported for the session.
     */
    private String	stringNoticeType	= null;

    /**
     * True when the canonical form of the notice's Chair name equals the mail owner's. It controls
     * the letter case of the notice type character in exportDoc and the default iCal method for
     * Outlook devices.
     */
    private boolean	chairRole	    = false;
    
    /** GUID of the notice - for sync state */
    private String guid = null;
    
	/** The NoticeType Domino field name */
	public static final String DOM_NOTICETYPE = "NoticeType";
	
	/**
	 * Finds the document an incoming notice refers to and returns its GUID.
	 * 
	 * @param _ro  SyncObj that owns the doc.
	 */
    @Override
    public String findCorrespondingDoc(SyncObj _ro, Entry entry, TimeZone zone) throws CAException
    {
    	// The static variant does the work so it can be called without an instance.
    	return NoticeFinalize.sFindCorrespondingDoc(_ro, entry, zone);
    }

    /**
     * Returns the entry's GUID once a matching Domino document has been attached to it, or null
     * when there is no usable iCal, no match, or a logged failure. A CAException with error code
     * 41 is the only failure passed to the caller.
     */
    public static String sFindCorrespondingDoc(SyncObj _ro, Entry entry, TimeZone zone) throws CAException
    {
        String GUID = null;
        
        // A null result skips the whole lookup, and the method returns null.
        ICalConversion ical = NoticeEvent.lookForICal(_ro, entry, zone);
        if (null != ical)
        {
            String relatedto = ical.getRELATEDTO();
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",107,0,"Related-To:" + relatedto);
            }
            if (null != relatedto)
            {
                // this type notice currently not supported by Domino
                // the statement below will force the just send it as an email
                ical = null;
            }
        }
        
        if (ical != null)
        {
            try
            {
                ContentStore cs = entry.getContentStoreContext();
                // Lookups use the decoded UID, while the later base64 retry starts again from the
                // raw iCal UID.
                String DevId = Event.UidDecode(ical.getUID());
                
                // workaround for SS notices
                if (ActionConstants.SyncProtocol.ACTIVESYNC.equals(cs.getCafSession().getProtocolType()))
                {
                    // On ActiveSync, a decoded UID of exactly Event.ASuidLength characters that
                    // contains the marker text has its first 80 characters dropped before lookup.
                    if (DevId != null && DevId.length() == Event.ASuidLength && DevId.indexOf("646C6F747573") !=-1)
                    {
                        DevId = DevId.substring(80);
                        if (XLog.isLoggable(XLog.FINEST))
                        {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",126,0,"uid=" + DevId);
                        }
                    }
                }
                
                // A null result means the session holds no mapping from this device ID to a Domino
                // UNID.
                String EventId = entry.getSessionInfo().getUnid(DevId);
                // The second attempt is made only for recurring instances, which carry a
                // Recurrence-ID.
                if (EventId == null && ical.getRecurrenceidDate() != null)
                {
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",131,0,"Recurrence-ID:" + ical.getRecurrenceidDate());
                    }
                    // workaround for revieve notices to discard time component from recurrence id
                    try
                    {
                        // Decodes the UID, sets bytes 16 through 19 to zero, re-encodes and looks
                        // it up again. A decoded array shorter than 20 bytes throws here, the
                        // throw is caught, and EventId stays null.
                        byte[] buid = Base64.decode(ical.getUID());
                        
                        buid[16] &= 0x00;
                        buid[17] &= 0x00;
                        buid[18] &= 0x00;
                        buid[19] &= 0x00;
                        String modDevId = Event.UidDecode(Base64.encode(buid));
                        EventId = entry.getSessionInfo().getUnid(modDevId);
                    }
                    catch (Exception ex)
                    {
                        if (XLog.isLoggable(XLog.FINEST))
                        {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",145,0,"Using DevId for EventId");
                        }
                    }
                } 
                
                // With no mapping, the device ID itself is tried as the Domino GUID.
                if(EventId == null){
                    EventId = DevId;
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",151,0,"DeviceId:" + DevId);
                    }
                }
                
                Document readdoc = null;
                if (EventId != null)
                {
                    try
                    {
                        // When the document found names a different appointment in ApptUNID (or in
                        // ILNT_ApptUNID if ApptUNID is absent), that appointment replaces it and
                        // the first handle is closed. If the appointment can't be opened, the
                        // first document is kept.
                        readdoc = cs.getDocumentByGUID(EventId);
                        if(null != readdoc) {
                            String apptunid = cs.getFieldAsString(readdoc, "ApptUNID");
                            if(null == apptunid && cs.hasField(readdoc, "ILNT_ApptUNID")) {
                                apptunid = cs.getFieldAsString(readdoc, "ILNT_ApptUNID");
                            }
                            
                            if (null != apptunid && !EventId.equalsIgnoreCase(apptunid)) 
                            {
                                Document tempReadDoc = cs.getDocumentByGUID(apptunid);
                                if (null != tempReadDoc)
                                {
                                    cs.closeDocument(readdoc);
                                    readdoc = tempReadDoc;
                                    if (XLog.isLoggable(XLog.FINEST))
                                    {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",177,0,"change to event based on apptunid: "+apptunid);
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        if (XLog.isLoggable(XLog.FINEST))
                        {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",185,0,e.toString());
                        }
                        // try next method
                    }
                    
                    // Reached when the GUID lookup returned nothing or threw; the ID is then tried
                    // as a key in the ($ApptUNID) view.
                    if (readdoc == null) // try alternate method
                    {
                        try
                        {
                            readdoc = cs.getDocumentByKey(EventId, "($ApptUNID)");
                        }
                        catch (Exception e)
                        {
                            if (XLog.isLoggable(XLog.FINEST))
                            {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",197,0,e.toString());
                            }
                        }
                    }                
            
                    // The entry gets a new document, the found Domino document is associated with
                    // it, and it is flagged for merging. The returned GUID is read from the entry
                    // after these calls.
                    if (readdoc != null)
                    {
                        entry.createDocument();
                        entry.setAssociatedDocument(readdoc);
                        entry.setNeedMerge(true);
                        GUID = entry.getGUID();
                    }
                    else
                    {
                        if (XLog.isLoggable(XLog.FINER))
                        {
                            XLog.zIMPLfiner("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",211,0,"No associated document:" + EventId);
                        }
                    }                
                }
                else
                {
                    if (XLog.isLoggable(XLog.FINER))
                    {
                        XLog.zIMPLfiner("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",216,0,"EventID is null: " + ical.getRecurrenceidDate());
                    }
                }
            }
            catch (CAException ce)
            {
                // Code 41 is rethrown to the caller; every other CAException is only logged, so
                // the method returns null.
                if (41 == ce.getCaErrorCode())
                {
                    throw ce;
                }
                else
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",227,0,"Exception trying to read document by key",ce);
                    }
                }
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",231,0,"Exception trying to read document by key",e);
                }
            }
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.dca.template","NoticeFinalize","sFindCorrespondingDoc",235,0,GUID);
        }
        return GUID;
    }
    
    /*
     * The standard entry point for common finalization code for all
     * Notice mappings.
     * @see com.pelrara.sync.dca.fieldmap.GenericCustomMapping#exportDoc(com.pelrara.sync.caf.SyncObj, com.pelrara.sync.dca.access.Entry)
     */
    @Override
    public boolean exportDoc(SyncObj _ro, 
                             Entry    _record) 
        throws CAException, ComponentStoppedException
    {
    	// When this is true, the notice leaves as plain email. The iCal export, the content-type
    	// field and the switch to email information type below are all skipped, and explanatory
    	// text goes in front of the body instead.
    	boolean removeIcalAndAddBodyForEmailProcessingOnly = false;
        
        ContentStore cs = _record.getContentStoreContext();
        Locale msgLocale = cs.getCafSession().getLocale();
        // theDoc is reassigned further down after the record is reopened, so later reads see the
        // refreshed document.
        Document theDoc = _record.getProcessedDoc();
        
        // make sure we have the GUID
        this.setGuid(_record.getGUID());

		DeviceType devType = cs.getCafSession().getTssDeviceType();
        boolean asDevice = ActionConstants.SyncProtocol.ACTIVESYNC == cs.getCafSession().getProtocolType();
        // Notice handling runs only for SyncML sessions, or for ActiveSync when the invitations
        // setting is on. Otherwise only the common body, comment and address steps after the big
        // block run.
        boolean supported = ActionConstants.SyncProtocol.SYNCML == cs.getCafSession().getProtocolType() 
        					|| Configuration.NTS_AS_ALLOW_INVITATIONS.getBoolean();

        // Determine the icon
        Integer noticeIcon = 0;
        Integer noticeIcon2 = -1;
        // The icon defaults to 0 with no second icon (-1). A Broadcast value of "1" without
        // IgnoreBroadcast "1" replaces the icon with 533. A read failure keeps whatever values
        // were already set.
        if ( cs.hasField(theDoc, "_ViewIcon") )
        {
	        try {
	        	noticeIcon = cs.getFieldAsInteger(theDoc, "_ViewIcon");
	        	if ("1".equals(cs.getFieldAsString(theDoc, "Broadcast")) && !"1".equals(cs.getFieldAsString(theDoc, "IgnoreBroadcast")))
	        	{
	        		noticeIcon = 533;
	        	}
	        	if ( cs.hasField(theDoc, "_ViewIcon2") ) 
	        	{
	        		noticeIcon2 = cs.getFieldAsInteger(theDoc, "_ViewIcon2");
	        	}
	        }
	        catch (Exception ex) {
		        if (XLog.isLoggable(XLog.FINE))
		        {
		            XLog.zIMPLfine("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",300,0,"Unable to determine notice icon value.", ex);
		        }
	        }
        }
        
        // For example, _ViewIcon 10 with _ViewIcon2 2 stores "10,2"; with no second icon it stores
        // "10".
        String iconStr = (noticeIcon2 == -1) ? noticeIcon.toString() : noticeIcon.toString() + "," + noticeIcon2.toString();
        // Save the notice icon
        _ro.getData().addFieldValue(-298, new RawValue(iconStr));
        
        if (supported)
        {
	        // Get the notice type information
	        String notice_type = cs.getFieldAsString(theDoc, DOM_NOTICETYPE);
	        // Kept on the instance only for toString.
	        this.setNoticeType(notice_type);
	        
	        ActionDataObj actionData = _ro.getData();
	        
	        // A null or empty notice type skips all notice-specific handling.
	        if (notice_type != null && notice_type.length() > 0)
	        {                   	
	        	String chair = cs.getFieldAsString(theDoc, "Chair");
	        	String orgStatus = cs.getFieldAsString(theDoc, "ORGStatus");
	        	
	            // Check to see if we are the "chair" on the organizer
	        	try {
	        		// Both names come from the thread's Notes session and are recycled after
	        		// comparison. Any exception, including a null Chair value that createName
	        		// rejects, leaves the role as participant.
	        		Name sendToPerson = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(chair);
	        		Name mailDbPerson = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());
	        		setChairRole(sendToPerson != null && mailDbPerson != null && mailDbPerson.getCanonical().equals(sendToPerson.getCanonical()));
	        		ContentStore.recycleDominoObject(sendToPerson);
	        		ContentStore.recycleDominoObject(mailDbPerson);
	            } catch (Exception e) {
	            	setChairRole(false);
	                if (XLog.isLoggable(XLog.SEVERE))
	                {
	                    XLog.zIMPLerror("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",338,0,e);
	                }
	            }
	            
	            // The letter case of nt also encodes the role: chair notices get lowercase letters
	            // and participant notices uppercase. For example, NoticeType "Accept" gives 'a'
	            // for the chair, which also removes the attendees and body fields, but 'A' for an
	            // invitee.
	            char nt;
	            if (isChairRole())
	            {
	                nt = notice_type.toLowerCase(Locale.ENGLISH).charAt(0);
	            	if (('a'==nt) || ('p'==nt) || ('r'==nt))
	            	{
	            		// Remove the attendees and the body content of these responses.
	            		_ro.getData().removeField(-243);
	            		_ro.getData().removeField(-276);
	            	}
	            }
	            else
	            {
	                nt = notice_type.toUpperCase(Locale.ENGLISH).charAt(0);
	            }
	            boolean bNotDeleted = true;
	            
	            // Lowercase 'c' can only come from the chair role. The notice becomes an event
	            // delete, and bNotDeleted stops the email conversion further down.
	            if ('c' == nt)
	            {
	                this.setSyncObjDelete(_ro);
	                bNotDeleted = false;
	                _ro.setInformationType(ActionConstants.FIELD_TYPE_EVENT_ID);
	                
	                if (XLog.isLoggable(XLog.FINEST))
	                {
	                	XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",370,0,"Event sync: Convert Domino notice into event delete. Role="+('c' == nt?"Chair":"Invitee")+", NoticeType="+notice_type+", GUID="+_record.getGUID());
	                }

	            }
	            else if (asDevice && !cs.getCafSession().getTssDeviceType().isOutlookDevice())
	            {
		            // We are on an ActiveSync device other than Outlook.
		            
	            	// determine if this is an invitation, request or response
	            	boolean bCancel = 'C' == nt;
	            	// A remove-invitee notice is an Update ('S') whose ORGStatus is "5". Such
	            	// notices default to plain email from here.
	            	boolean bRemove = 'S' == nt && "5".equalsIgnoreCase(orgStatus);
	            	removeIcalAndAddBodyForEmailProcessingOnly = bRemove;
	            	
	            	// For a cancel or remove, the parent appointment and its child documents are
	            	// loaded so the code can tell whether the notice was already applied.
	            	if (bCancel || bRemove)
	            	{
	            		boolean bProcessNoticeNow = false;
	            		
	            		// get the Notice document
	            		String noticeUNID = cs.getGUID(theDoc);
	            		
	            		// get the Parent document
	            		String apptUNID = cs.getFieldAsString(theDoc, "ApptUNID");
	            		// Parent is found through the notice's ApptUNID field.
	            		Document parentDoc = cs.getDocumentByGUID(apptUNID);
	            		List<Document> childDocs = new ArrayList<Document>();
	            		
	            		// get the child docs
	                	EventUtil.getEventLists(cs, parentDoc, childDocs, null);
	            		
	            		// check is notice has already been auto-processed
	                	_record.reopenDocument(noticeUNID);
	                	// The processed document must be read again after reopenDocument; the old
	                	// theDoc handle would not reflect the reopened notice.
	                	theDoc = _record.getProcessedDoc();	    		
	                	// An already-processed notice is sent as plain email. Otherwise a remove
	                	// notice is always processed now. A cancel is processed only when
	                	// NTS_AS_AUTOPROCESS_CANCEL is on and the device is not an Apple
	                	// ActiveSync device whose specific type is 435 or higher, since && binds
	                	// tighter than ||.
	                	if (!EventUtil.isNoticeProcessed(cs, theDoc, childDocs, true))
	                	{
	                		// NTS preference should be ignored for certain devices -- for now, limit this to only Apple devices
	                		bProcessNoticeNow = bRemove || !(devType.isAppleActiveSyncDevice() && 435 <= devType.getSpecificDeviceType()) && Configuration.NTS_AS_AUTOPROCESS_CANCEL.getBoolean();
		            		
	                		// The parent counts as an invitation when its Form is "Notice" and its
	                		// NoticeType is "I" or "L", ignoring case.
	                		String parentNoticeType = cs.getFieldAsString(parentDoc, "NoticeType");
	                		boolean parentIsInvitation = "Notice".equalsIgnoreCase(cs.getFieldAsString(parentDoc, "Form"))
	                						&& ("I".equalsIgnoreCase(parentNoticeType) || "L".equalsIgnoreCase(parentNoticeType));
	                		
	                		// The branches are checked in order. A cancel-all against an
	                		// invitation cancels processing and goes plain. An invitation on a
	                		// session without calendar ghosting keeps the iCal but leaves
	                		// bProcessNoticeNow as computed. Any other cancel-all defers to the
	                		// calendar profile.
	                		if (parentIsInvitation && EventUtil.isCancelAll(theDoc, cs, true))
	                		{
	                			bProcessNoticeNow = false;
	            				removeIcalAndAddBodyForEmailProcessingOnly = true;
	            				if (XLog.isLoggable(XLog.FINEST))
	            	                {
	            	                	XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",431,0,"Syncing " + (bCancel ? "cancel" : "remove invitee") + " notice as plaintext because it applies to all instances and the parent invitation was never processed");
	            	                }
	                		}
	    	    	    	else if (parentIsInvitation && !cs.getCafSession().supportsCalendarGhosting(true))
	    	    	    	{
	    	    	    		// Without calendar ghosting the notice is not sent as plain text.
	    	    	    		removeIcalAndAddBodyForEmailProcessingOnly = false;
	    	    	    	}
	                		else if (EventUtil.isCancelAll(theDoc, cs, true))
	                		{
	                			// Check Calendar Profile setting to see if traveler should auto-process Cancellation/Remove invitee notices
	                			ProfileAccessor profileAccessor = new ProfileAccessor(cs.getServerName(), cs.getDatabaseName());
	                			// A missing profile document counts as auto-processing turned off.
	                			Document calendarProfile = profileAccessor.getProfileDocument("calendarprofile", null, false);
	    				    	boolean autoProcessCancellations = calendarProfile != null && "1".equals(cs.getFieldAsString(calendarProfile, "AutoProcessCancellations"));
	    				    	ContentStore.recycleDominoObject(calendarProfile);
	    				    	
	    				    	// if Notes auto-processes cancellations, skip processing here and send the notice as plain text
	    				    	if(autoProcessCancellations){
	                				if (bProcessNoticeNow && XLog.isLoggable(XLog.FINEST))
	                				{
	                					XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",462,0,"Skip autoprocessing: Notes to autoprocess.");
	                				}
		                			bProcessNoticeNow = false;
		            				removeIcalAndAddBodyForEmailProcessingOnly = true;
	                			}
	                		}
	                	}
	                	else {
	                		removeIcalAndAddBodyForEmailProcessingOnly = true;
	                	}
	                	
	            		// processStatus stays "0" if processing throws, so the ILNT_Action field
	            		// is not cleared in that case.
	            		if (bProcessNoticeNow)
	            		{                			
	                		if (XLog.isLoggable(XLog.FINEST))
	                		{
	                			XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",478,0,"Notes is NOT configured to autoprocess cancel/remove notices, traveler is autoprocessing");
	                		}
	            		
		                    // run the autoprocess IC now
		            		String docGUID = _record.getGUID();
		            		
		            		String processStatus = "0";
		            		
		                    try
		                    {
		                		if (XLog.isLoggable(XLog.FINEST))
		                		{
		                			XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",486,0,"Notice to process GUID = " + docGUID);
		                		}
		
		                		
		                    	// Processing is run with action code 13 on the notice's GUID, with
		                    	// no comment text, and leaves the read flag unchanged.
		                    	NoticeAction processAction = new NoticeAction(true);
		                    	processAction.setUpdateReadFlag(false);
		        				processStatus = processAction.processNoticeAction(13,
		        						                      cs,
		                                                      docGUID,  
		                                                      "",
		                                                      new Status(),
		                                                      null);
		        				
		        				// A successful call makes plain email the default; the ILNT_Action
		        				// check below can still undo that.
		        				removeIcalAndAddBodyForEmailProcessingOnly = true;
		                    }
		                    catch (Exception ex)
		                    {
		                		if (XLog.isLoggable(XLog.SEVERE))
		                		{
		                			XLog.zIMPLerror("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",495,0,"Error preprocessing Cancel notice.",ex);
		                		}
		                    }
		                    
		                    // reopen the notice to pick up the changes made by processing
		                    _record.reopenDocument(docGUID);
		                    // The old handle is recycled before it is replaced by the reopened
		                    // document, which carries the changes made by processing.
		                    ContentStore.recycleDominoObject(theDoc);
		                    theDoc = _record.getProcessedDoc();
		                    
		                    // Only status "1000" clears ILNT_Action and saves the document.
		                    if ("1000".equals(processStatus))
		                    {
		                        // clear the ILNT_Action field since the autoprocess worked
		                    	cs.setField(theDoc, "ILNT_Action", "");
		                    	cs.updateDocument(theDoc);
		
		                        if (XLog.isLoggable(XLog.FINEST))
		                        {
		                            XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",504,0,"clearing ilntaction field");
		                        }
		                    }
		                    
		                    // if the action is complete, no need to send the invitation
		                    if ("".equals(cs.getFieldAsString(theDoc, "ILNT_Action")))
		                    {
		                    	// An empty ILNT_Action after processing means the iCal is kept, so
		                    	// the notice is exported as a calendar item. A remaining action
		                    	// means plain email.
		                    	removeIcalAndAddBodyForEmailProcessingOnly = false;
		                    }
	            		}
	                	
		                // For plain email, the StatusUpdate rich text (when present) and then the
		                // applied message are both put in front of the body.
		                if (removeIcalAndAddBodyForEmailProcessingOnly)
	                	{
                    		// Take the StatusUpdate field and prepend it to the email
                    		String statusUpdateText = _record.getContentStoreContext().getRichTextFieldAsString(_record.getProcessedDoc(), "StatusUpdate", _record.getInfoType());
							if (statusUpdateText != null) NoticeEvent.prependBodyMail(_ro, statusUpdateText, true, false,
									false);

		            		String appliedMsg = "";
	                		// Remove notices use message ESM_DCA_332; cancellations use
	                		// ESM_DCA_329.
	                		if (bRemove)
	                		{
	                			if (XLog.isLoggable(XLog.FINEST))
	    	            		{
	    	            			XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",527,0,"Notice applied, send as plain email.  User Removed");
	    	            		}
	                			appliedMsg = MsgResource.getDeviceMessage("ESM_DCA_332", msgLocale);
	                		}
	                		else
	                		{
	                			appliedMsg = MsgResource.getDeviceMessage("ESM_DCA_329", msgLocale);
	                		}               		
		                	
		    				NoticeEvent.prependBodyMail(_ro, appliedMsg,
							        SyncLocale.isLocaleRightToLeft(msgLocale));
		                }
	            	}
	            	else if ('N' == nt && (!cs.getCafSession().getTssDeviceType().isAppleDevice()
	            			|| !Gatekeeper.CALENDAR_IOS_GHOSTING.isFeatureEnabled(cs.getActingUserName())))
	            	{
	            		// Send the confirmation notice as plain email
	            		if (XLog.isLoggable(XLog.FINEST))
	            		{
	            			XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",543,0,"Removing iCal on confirmation notice");
	            		}
	            		// A participant confirmation ('N') goes out as plain email with
	            		// ESM_DEVICE_109, unless the device is Apple and the iOS ghosting gate is
	            		// on for the acting user.
	            		removeIcalAndAddBodyForEmailProcessingOnly = true;
	            		String message = MsgResource.getDeviceMessage("ESM_DEVICE_109", msgLocale);
	            		NoticeEvent.prependBodyMail(_ro, message,
	            				SyncLocale.isLocaleRightToLeft(msgLocale));
	            	}
	            }
	            else if (('a'==nt || 'r'==nt) && cs.getCafSession().getTssDeviceType().isOutlookDevice())
	            {
	            	// determine accept or decline
	            	boolean bAccept = 'a'==nt;
	            	   			
	            	// This branch handles a chair's accept or decline on an Outlook device. Only
	            	// replies that name a room or resource are rewritten as plain email with a
	            	// localized message. A NotesException is logged and the flag keeps whatever
	            	// value it had reached.
	            	try {
	            	// Find if the event is for a room or resources
	            	String resourceName = theDoc.getItemValueString("ResourceName");
	            	String topic = theDoc.getItemValueString("Topic");
	            	List<DateTime> sdtList = null;
	            	String message = null;
	            	String dtStr = null;
	            	DateTime dt = null;
	                if (resourceName!=null && !resourceName.isEmpty()) {
		        		if (XLog.isLoggable(XLog.FINEST))
			        	{
		        			XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",569,0,"Removing iCal if acceptance or decline from room or resource");
		        		}
		            	removeIcalAndAddBodyForEmailProcessingOnly = true;
		            	
		            	// Dates come from RescheduleStartDateTimes first, then
		            	// RepeatInstanceDates, then STARTDATETIME.
		            	if(theDoc.hasItem("RescheduleStartDateTimes")){
		            		sdtList = theDoc.getItemValue("RescheduleStartDateTimes");
		            	}
		            	else if (theDoc.hasItem("RepeatInstanceDates")){
		            		sdtList = theDoc.getItemValue("RepeatInstanceDates");
		            	}
		            	else{
		            		sdtList = theDoc.getItemValue("STARTDATETIME");
		            	}
		            	
		            	// One date selects the SINGLE message. Several dates select the MULT
		            	// message with the dates joined by newlines, so two instances give
		            	// "d1\nd2". An empty list gives the message without a date.
		            	if(sdtList != null && !sdtList.isEmpty()){
		            		if(sdtList.size() == 1){
		            			dt = sdtList.get(0);
		            			dtStr = dt.getDateOnly();		            		
		            			
		            			message = MsgResource.getDeviceMessage(bAccept?"NTS_ADDIN_NOTICE_PARTICIPANT_ACCEPT_SINGLE":"NTS_ADDIN_NOTICE_PARTICIPANT_DECLINE_SINGLE", msgLocale, resourceName, topic, dtStr); 
		            		}
		            		else{
		            			for(int i=0; i<sdtList.size(); i++){
		            				dt = sdtList.get(i);
		            				if(i==0){
		            					dtStr = dt.getDateOnly();
		            				}
		            				else{
		            					dtStr = dtStr.concat("\n"+dt.getDateOnly());
		            				}
		            			}
		            			message = MsgResource.getDeviceMessage(
										bAccept ? "NTS_ADDIN_NOTICE_PARTICIPANT_ACCEPT_MULT"
												: "NTS_ADDIN_NOTICE_PARTICIPANT_DECLINE_MULT", msgLocale,
										resourceName, topic, dtStr);
		            		}
		            	}
		            	else{
		            		message = MsgResource.getDeviceMessage(
									bAccept ? "NTS_ADDIN_NOTICE_PARTICIPANT_ACCEPT"
											: "NTS_ADDIN_NOTICE_PARTICIPANT_DECLINE", msgLocale,
									resourceName, topic);
		            	}
		            	NoticeEvent.prependBodyMail(_ro, message,
								SyncLocale.isLocaleRightToLeft(msgLocale));
		            	}                
                	} catch (NotesException e) {
						if (bAccept) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.dca.template", "NoticeFinalize", "exportDoc", 637, 0,
										"Error preprocessing Accept Notice for Room/Resource.", e);
							}
						} else {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.dca.template", "NoticeFinalize", "exportDoc", 641, 0,
										"Error preprocessing Decline Notice for Room/Resource.", e);
							}
						}
                	}
	            }
	            
	             // The notice is now a synch object.  Set the interface type
	            if (bNotDeleted && !_record.getDocFormName().equals("Calendar") && !removeIcalAndAddBodyForEmailProcessingOnly) {
	            	// Get the rawValue
	            	RawValue rawValue = actionData.getFieldValue(-242);
	            	// Reached only when the notice was not turned into a delete, its form is not
	            	// "Calendar", and the iCal is kept. A null subject (-242) skips the trimming.
	            	if(rawValue != null){	            		
		            	String topic = cs.getFieldAsString(theDoc, "Topic");
		            	String subject = rawValue.toString();	            	
		      	      	// check if there is topic and subject?
		            	// if no, quit. else check if topic appears in the subject and update
						if (topic != null && subject != null && devType.isAppleActiveSyncDevice() && Gatekeeper.CALENDAR_BEST_FIT_PARENT.isFeatureEnabled()) {
							// On Apple ActiveSync devices with the gate on, the subject is cut
							// right after the first occurrence of the topic. Topic "Review" and
							// subject "Review (moved)" give index 0, end 6 < 14, and the result
							// "Review". If the topic is absent or ends the subject, the text is
							// unchanged but still written back.
							String subjectString = subject;
							int topicIndex = subject.indexOf(topic);
		      	      		int topicEndIndex = topicIndex == -1 ? -1 : topicIndex + topic.length();
		      	      		if (topicEndIndex != -1 && topicEndIndex < subject.length()) {
		      	      			subjectString = subjectString.substring(0, topicEndIndex);      	            		
		      	      		}     
		      	      		rawValue = new RawValue(subjectString);
		      	      		actionData.setFieldValue(-242, rawValue);
		      	      	}
	            	}
	            
	            
					// Outlook gets a text/calendar content type whose method depends on nt. For
					// the chair, only lowercase 't' has its own case, so every other chair letter
					// reaches the default (REPLY). Participant letters are uppercase, so an
					// unlisted one such as 'T' reaches the default (REQUEST).
					if (cs.getCafSession().getTssDeviceType().isOutlookDevice()) {
						RawValue rv;
						
						switch (nt) {
						case 'A': // Accept
						case 'D': // Delegate
						case 'L': // Invite
						case 'P': // Pencil In
						case 'R': // Decline
							rv = new RawValue("text/calendar; charset=UTF-8; method=REPLY");
							break;
						case 'C': // Cancellation
						case 'S': // Update
							rv = new RawValue("text/calendar; charset=UTF-8; method=CANCEL");
							break;
						case 'E': // Refresh Info
						case 'I': // Invitation
						case 'K':
						case 'N': // Confirmation
						case 'U': // Reschedule
							rv = new RawValue("text/calendar; charset=UTF-8; method=REQUEST");
							break;
						case 'J': // Decline Counter
							rv = new RawValue("text/calendar; charset=UTF-8; method=DECLINECOUNTER");
							break;
						case 't': // Counter
							rv = new RawValue("text/calendar; charset=UTF-8; method=COUNTER");
							break;
						default:
							if (isChairRole()) {
								// When we are the chair, always set the method to REPLY because we don't know the value.
								rv = new RawValue("text/calendar; charset=UTF-8; method=REPLY");                        				
							} else {
								// When we are an attendee, always set the method to REQUEST because we don't know the value.
								rv = new RawValue("text/calendar; charset=UTF-8; method=REQUEST");
							}
	                    	break;
						}

						// Now add it to the action data
						if (actionData.getFieldValue(-255) == null) {
							actionData
									.addFieldValue(-255, rv);
						} else {
							actionData
									.setFieldValue(-255, rv);
						}					
					} else {
						RawValue rv;
						// Other devices get an HTML or plain content type depending on whether the
						// record has an HTML body.
						if (_record.hasHtmlBody()) {
							rv = new RawValue("text/html; charset=UTF-8");

							// wrap the body text when the device does not support HTML comments
							if (cs.getCafSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian()) {
								// On these SyncML devices without HTML comment support, a
								// non-empty body (-276) is wrapped in line breaks and a div; an
								// empty or missing body is left alone.
								if (!cs.getCafSession().supportsCommentHtml()) {
									String existingBodyText = _ro.getData().getFieldValueAsString(-276);

									if (existingBodyText != null	&& existingBodyText.length() > 0) {
										RawValue newBodyText = new RawValue("<br><br><div>" + existingBodyText + "</div>");
										_ro.getData().setFieldValue(
												-276,
												newBodyText);
									}
								}
							}
						} else {
							rv = new RawValue("text/plain; charset=UTF-8");
						}

						// Now add it to the action data
						if (actionData.getFieldValue(-255) == null) {
							actionData
									.addFieldValue(-255, rv);
						} else {
							actionData
									.setFieldValue(-255, rv);
						}
					}
					// The iCal is built from the case-adjusted character before the object is
					// marked as email.
					exportNotice(_record, _ro, nt);					
					_ro.setInformationType(ActionConstants.FIELD_TYPE_EMAIL_ID);					
				}
			}
		}
		else 
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",799,0,"Notice is not supported since this is an ActiveSync device.  This document will just be an email.");
			}
		}

        // Add unsupported-notice text, or encrypted message text, in the body
        // of the email if this is not an outlook device.
        String newBody = null;
        // Non-Outlook devices get replacement body text when notice handling is unsupported or the
        // document is encrypted. The unsupported case also drops all attachments; the encrypted
        // case generates a replacement message into the builder.
        if ( (!supported && !cs.getCafSession().getTssDeviceType().isOutlookDevice()) ||
              (cs.isEncrypted(theDoc) && !cs.getCafSession().getTssDeviceType().isOutlookDevice()))
        {
	        // if we are not applying iCal; the body will be replaced by this information
        	if (!supported)
        	{
	            newBody = MsgResource.getDeviceMessage("ESM_DEVICE_109", msgLocale);
	            _ro.clearAttachments();
        	}
        	else
        	{
        		StringBuilder newPlainTextMailBody = new StringBuilder();
        		
        		CafMailTransforms.generateReplacementMessage(devType, _ro.getInformationType(), "ESM_DEVICE_100", null, _ro.getLGUID(), msgLocale, null, newPlainTextMailBody);
        		newBody = newPlainTextMailBody.toString();
        	}
        }
        if (newBody != null)
        {
            // Attendees are removed whenever the body is replaced. Whether field -61 is present
            // decides which of the two prepend calls is used.
            _ro.getData().removeField(-243);
            if (null == _ro.getData().getFieldValue(-61))
            {
	            NoticeEvent.prependBodyMail(_ro, newBody,
								SyncLocale.isLocaleRightToLeft(msgLocale));
            }
            else
            {
                // action response
            	NoticeEvent.prependBody(_ro, newBody);
            }
        }
        
        // Add status update to SyncML comment field
     	if (cs.getCafSession().supportsCommentHtml()) {
			// When the session supports HTML comments and the document is not encrypted,
			// StatusUpdate is read as Notes-formatted text through a DCADocument and put in front
			// of the comments field.
			if (!cs.isEncrypted(theDoc)) {
				if (cs.hasField(theDoc, "StatusUpdate")) {
					// Use DCADocument to get notes formattted text
					DCADocument dcaDocument = new DCADocument(
							cs.getServerName(),
							cs.getDatabaseName(),
							_record.getNoteID(),
							ActionConstants.FIELD_TYPE_EMAIL_ID == _record.getInfoType()
									&& cs
											.getCafSession().supportsHtmlEmail(),
							false,
							_record.isFullRetrieve(),
							cs.getCafSession(),
							_record.getInfoType());
					dcaDocument.setItemName("StatusUpdate");

					// A null or empty result adds no comment.
					Value comments = cs.readDocument("StatusUpdate",
							theDoc, dcaDocument, _record);
					if (null != comments
							&& comments.size() > 0) {
						// The value is converted to type 7 and turned into a raw value with -1
						// before its text is put in front of the comments.
						comments.convertData(7);
						RawValue rv = comments
								.toTSSRawValue(-1,
										7);
						 NoticeEvent.prependComments(_ro,
								rv.toString(), false);
					}
				}
			}

			// Check if there is any attachment in the event
			List<AttachmentObj> al = _ro.getAttachmentList();
			// With no attachments, the comment data (-299) is moved into the body and the field is
			// removed, so the text is not sent twice.
			if (null == al || al.isEmpty()) {
				RawValue commentData = _ro.getData()
						.getFieldValue(-299);
				if (null != commentData
						&& commentData.getLength() > 0) {
					// preprending the status update to the body mail if no attachments are there
					NoticeEvent.prependBodyMail(_ro, commentData.toString(), true,
							false, false);
					_ro.getData().removeField(
							-299);
				}
			}
		}

		// Add additional information so that remote CAFs can make
        // decisions about iCal processing.
        String form = cs.getDocFormTypeName(theDoc);
        // A null form type adds no field.
        if (form != null)
        {
            RawValue pval = new RawValue(form);
            _ro.getData().addFieldValue(-297, pval);
        }
		
		// Address caching is skipped for PrimeSync sessions. Otherwise the internet and Notes
		// names of the To, Cc and From fields are cached pairwise.
		if (!cs.getCafSession().getTSSSession().isPrimeSync()) {
			addAttendeeToAddressCache(cs.getField(theDoc, "INetSendTo"), cs.getField(theDoc,
					"SendTo"));

			addAttendeeToAddressCache(cs.getField(theDoc, "INetCopyTo"), cs.getField(theDoc,
					"CopyTo"));

			addAttendeeToAddressCache(cs.getField(theDoc, "INetFrom"), cs.getField(theDoc,
					"From"));
		}		

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.dca.template","NoticeFinalize","exportDoc",894,0,this);
        }

        // Always returns true; most failures above are logged rather than reported through the
        // result.
        return true;
    }
    
    /**
     * Adds each internet address that differs from the matching name
     * to the address cache.
     * @param iNetList
     * @param name
     */
    public boolean addAttendeeToAddressCache(Value iNetList, Value name)
    {
    	boolean added = false;
    	try
    	{
        	if(null!=iNetList && null!=name && iNetList.size() > 0 && iNetList.size() == name.size())
        	{
        		for(int x = 0; x < iNetList.size(); x++)
        		{
        			if(iNetList.getValueAt(x).toString().length() > 1 && !iNetList.getValueAt(x).equals(name.getValueAt(x)))
        			{
        				if(null != AddressCacheManager.getInstance().addInternetAddressToCache(name.getValueAt(x).toString(), iNetList.getValueAt(x).toString(), "NoticeFinalize"))
        				{
        					added = true;
        				}
        			}
        		}
        	}
    	}
    	catch(Exception e)
    	{
    		if (XLog.isLoggable(XLog.FINEST)) {
        		XLog.zIMPLfinest("com.pelrara.sync.dca.template", "NoticeFinalize", "addAttendeeToAddressCache", 930, 0, "Error trying to add internet address "+iNetList.toString()+" to AddressCacheManager");
        	}
    	}
    	
    	return added;
    }

    /**
     * Protected so subclasses can replace the iCal export; it receives the role-adjusted type
     * character.
     */
    protected void exportNotice(Entry record, SyncObj _ro, char cnt) throws CAException, ComponentStoppedException
    {
        NoticeEvent.toICal(record, _ro, cnt);
    }
    
    /**
     * Returns GUID of the notice.
     * 
     * @return The GUID of the notice
     *         If not set, this will return null.
     */
    public String getGuid()
    {
    	return guid;
    }
    
    /**
     * Returns the string notice type.
     * 
     * @return The Notice Type
     *         If not set, this will return null.
     */
    public String getNoticeType()
    {
    	return stringNoticeType;
    }
    
    /**
     * Parses an incoming iCalendar attachment if there is one.
     * 
     * @param _ro  SyncObj that owns the doc.
     */
    public boolean importDoc(SyncObj _ro, Entry entry, java.util.TimeZone zone) throws CAException
    {
    	// Same parsing path as doAttachments, so an object carrying an iCal is handled the same
    	// way by both.
    	return NoticeFinalize.tryICal(_ro, entry, zone);
    }
    
    /**
     * Returns the result of parsing the iCal attachment, or false when none is found or a
     * non-CAException is thrown and logged. A CAException propagates unchanged.
     */
    public static boolean tryICal(SyncObj _ro, Entry entry, java.util.TimeZone zone) throws CAException
    {
        ICalConversion ical = NoticeEvent.lookForICal(_ro, entry, zone);
        if (ical != null)
        {
            try
            {
                return NoticeEvent.getEventFromICalAttachment(ical, _ro, entry);
            }
            catch(CAException ce)
            {
                throw ce;
            }
            catch(Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.dca.template","NoticeFinalize","tryICal",1014,0,e);
                }
            }
        }
        return false;
    }
	
    public boolean isChairRole()
    {
		return chairRole;
	}

	public void setChairRole(boolean chairRole)
    {
		this.chairRole = chairRole;
	}
    
    /**
     * Set GUID of the notice.
     * @param g GUI to set.
     */
    public void setGuid(String g)
    {
    	guid = g;
    }
    
    /**
     * Set the notice type.
     * @param s Notice type to set.
     */
    public void setNoticeType(String s)
    {
    	stringNoticeType = s;
    }
    
    /**
     * Set InformationType to delete.
     * @param _ro  SyncObj that owns the doc.
     */
    protected void setSyncObjDelete(SyncObj _ro)
    {
        // Marks the object as a delete of an event, with an empty parent folder name.
        _ro.setInformationType(ActionConstants.FIELD_TYPE_EVENT_ID);
        _ro.setActionType(IActionTypes.ACTIONTYPE_DELETE);
        _ro.setParentFolderName("");
    }
    
    /**
     * Returns string representing this object.
     * 
     * @return The string representing this object.
     */
    public String toString()
    {
    	// Describes the last export's state; the 200-character starting capacity only sizes the
    	// buffer.
    	StringBuilder buffer = new StringBuilder(200);
    	
    	buffer.append(">>> NoticeContainer <<<:"+CRLF);
    	if (getGuid() != null)
    	{
    		buffer.append("GUID: "+getGuid()+CRLF);
    	}
    	else
    		buffer.append("GUID: null!"+CRLF);
    	
    	String notice_type = getNoticeType();
    	// An empty notice type is reported the same as null.
    	if (getNoticeType()!= null && notice_type.length() >= 1) 
    	{
    		buffer.append("NoticeType: ");
    		buffer.append(getNoticeType());
    		
 	        // Uses the raw stored value, not the role-adjusted character, so a lowercase first
 	        // letter falls to the default and gets no label.
 	        char nt = notice_type.charAt(0);
	        switch (nt)
	        {
	            case 'A':  buffer.append(" (Accept)"+CRLF); break;
	            case 'R':  buffer.append(" (Decline)"+CRLF); break;
	            case 'P':  buffer.append(" (Pencil In)"+CRLF); break;
	            case 'I':  buffer.append(" (Invitation)"+CRLF); break;
	            case 'D':  buffer.append(" (Delegate)"+CRLF); break;
	            case 'J':  buffer.append(" (Decline Counter)"+CRLF); break;
	            case 'T':  buffer.append(" (Counter)"+CRLF); break;
	            case 'L':  buffer.append(" (Invite)"+CRLF); break;
	            case 'N':  buffer.append(" (Confirmation)"+CRLF); break;
	            case 'C':  buffer.append(" (Cancellation)"+CRLF); break;
	            case 'U':  buffer.append(" (Reschedule)"+CRLF); break;
	            case 'S':  buffer.append(" (Update)"+CRLF); break;
	            case 'E':  buffer.append(" (Refresh Info)"+CRLF); break;
	            default:   buffer.append(CRLF); break;
	        }
	    }
    	else 
    		buffer.append("NoticeType: null!"+CRLF);
    	
    	
    	// Role reflects the chair check from the last exportDoc call, or participant if none ran.
    	if (isChairRole()) 
    		buffer.append("Role: Chair"+CRLF);
    	else
    		buffer.append("Role: Participant"+CRLF);	
        	
    	buffer.append(">>> NoticeContainer (End) <<<:"+CRLF);
    	
    	return buffer.toString();
    }

    /*
     * Attachments are handled through the iCal import.
     */
    @Override
    public boolean doAttachments(SyncObj _ro, Entry entry, TimeZone timeZone) throws CAException
    {
    	// Attachments are not handled separately here; the same iCal parse as importDoc is run.
    	return tryICal(_ro, entry, timeZone);        
    }
}
