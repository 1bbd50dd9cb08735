package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.db.queries.SelectModTimeInBE;
import com.pelrara.sync.dca.access.ACLMgr;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.dca.fieldmap.Converter;
import com.pelrara.sync.dca.fieldmap.ConverterInfo;
import com.pelrara.sync.dca.template.MailFinalize;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import lotus.domino.Document;
import lotus.domino.NotesException;

public class BackEndMonitor extends AbstractBackEndMonitor implements IDominoConstants
{
	/**
	 * Takes data from the device and places it on the server
	 */
	public Status putEntry(ContentStore cs, SyncObj syncObj, MappedURI backendDB, List<UnreadEntry> unreadData, SyncObjStore sos, CAFSession cafSession)
	{
		// Without a SyncObj or ContentStore nothing can be done; both return type 2 with error 0
		// before any access check.
		if (null == syncObj)
		{
			return new Status((short) 2, (short) 0, "SyncObj was null");
		}
		if (null == cs)
		{
			return new Status((short) 2, (short) 0, "Content store was null");
		}
		Status status = null;
		Entry currentEntry = null;
		
        DispatchThreadData dtData = Dispatch.getDispatchThreadData();
        ACLMgr acl = dtData.getACLMgr(cs.getDatabase());
        // ACL checks only apply when the user lacks read/write access. Then create (1), update (2)
        // and delete (4) each need their specific right. Other action types fall through
        // unchecked.
        if (acl != null && !acl.hasReadWriteAccess())
		{
        	String invalidOperation = null;
        	switch (syncObj.getActionType()) 
        	{
            	case 1:
        		// A denied create comes back as a ForceDeleteStatus with a new server UID. If UID
        		// allocation fails, status stays null and the create proceeds past this check.
        		if (!acl.hasCreateAccess() || !acl.hasUpdateAccess())
        		{
            		try 
            		{
						status = new ForceDeleteStatus((short) 1,
								(short) 1);
						status.setLGUID(ServerUIDManager.getUID());
					} 
            		catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 2780, 0, e);
					}
        		}
        		invalidOperation = "create";
        		break;
        		
            	case 2:
            		if (!acl.hasUpdateAccess())
            		{
                		status = new Status((short) 3, (short) 102);
                		status.setLGUID(syncObj.getLGUID());
            		}
            		invalidOperation = "update";
            		break;
        		
            	case 4:    
            		if (!acl.hasDeleteAccess())
            		{
                		status = new Status((short) 3, (short) 102);
                		status.setLGUID(syncObj.getLGUID());
                		status.setGUID(syncObj.getGUID());
            		}
            		invalidOperation = "delete";
            		break;
        	}     	
        	// Only a denied operation returns early. The status is marked already logged so the
        	// caller does not log it again.
        	if (invalidOperation != null && status != null)
        	{
	    		if (XLog.isLoggable(XLog.SEVERE))
	    			XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 2810, 0,
	    				"Document(" + syncObj.getGUID() + ") Subject of '" + syncObj.getNameField() + "' could not be synchronized from the device to the server mail database as ACL permissions for this user insufficient for this " + invalidOperation + " operation.");
    			status.setActionType(syncObj.getActionType());
    			status.setAlreadyLogged(true);
    			return(status);
        	}
		}
		
        // When over quota, changes that only move, change read state or delete are still accepted.
        // An empty change type is also let through when its action is a move (16) or a delete (4).
        // Everything else is rejected with type 2, error 17.
        if (cs.isOverQuota() && 
       		!syncObj.isMoveReadOnly() && !syncObj.isMoveOnly() &&
       		!syncObj.isReadOnlyChange() && !syncObj.isDelete() && 
        	(!syncObj.isChangeTypeEmpty() || 
        	 (syncObj.getActionType() != 16 &&
        	  syncObj.getActionType() != 4)))        	  
        {
			status = new Status( (short) 2, (short) 17);
    		String userMsg = MsgResource.getDeviceMessage("ESM_WEB_020", cafSession.getLocale(), syncObj.getNameField());
			status.setUserMessage(userMsg);
			status.setAlreadyLogged(true);
    		if (XLog.isLoggable(XLog.FINE))
    			XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 2830, 0, userMsg);
			return (status);        	
        }
		
		short statustype =  1;
		short statuserror = 1;
		String templateName = null;
		int infoTypeLookup = syncObj.getInformationType();
		String syncGUID = syncObj.getGUID();
		try
		{
			cs.setDefaultFolder( syncObj.getParentFolderName() );
			
			// Since we have some objects that modify calendar or mail event as they occure
			// on the backend, we set this flag which is used when inducing the change to 
			// make sure that the returned events also have the events processed in the databases.
			if ( infoTypeLookup == -3)
			{
				sos.setProcessedEvents(true);
			}
			// we need to separate the move logic. 
			if ((syncObj.getActionType() == 16) ||
				((syncObj.getActionType() == 2) &&
					!syncObj.isReadOnlyChange() &&
				    (syncObj.getSourceFolderName() != null) &&
					(syncObj.getDestinationFolderName() != null) &&
					(syncObj.getSourceFolderName().length() > 0) &&
					(syncObj.getDestinationFolderName().length() > 0) &&
					// if the folders are equal that's another form of update, rather than a move
					!syncObj.getSourceFolderName().equals(syncObj.getDestinationFolderName())))
			{				
				Status moveStatus = cs.moveDocumentToFolder(cs, syncObj, backendDB);
				// A successful mail move (information type -26) into the Outbox also runs
				// MailFinalize on the moved document. The result is wrapped as a ForceDeleteStatus
				// carrying any user message from the entry.
				if (1 == moveStatus.getType() 
						&& syncObj.getActionType() == 16
						&& syncObj.getInformationType() == -26
						&& (syncObj.getDestinationFolderName().equalsIgnoreCase("OutboxUNID") 
						 || syncObj.getParentFolderName().equalsIgnoreCase("Outbox"))) 
				{
					try {
						Entry entry = new Entry( syncObj.getGUID(), cs);
						entry.setSessionInfo(sos);
						MailFinalize mf = new MailFinalize();
						mf.importDoc(syncObj, entry);
						moveStatus = new ForceDeleteStatus(moveStatus);
						moveStatus.setUserMessage(entry.getUserErrorMessage());
					} catch (CAException ex) {
						ex.appendCatchInfo((short) 810, "");
						ex.appendDebugInfo(cs.toString());
						
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 2899, 0, "ESM_DCA_803", 
									cs.getDatabaseName(), cs.getActingUserName(), ex.toString());
						// A finalize failure keeps the move's status type but overrides its error
						// code, so the device still learns that the move happened.
						moveStatus.setErrorCode((short) 23);
					}
				}
				
				// Pure moves always return the move status here. Updates continue only when the
				// move did not return type 2.
				if ( syncObj.getActionType() == 16 || 
					 2 == moveStatus.getType())
				{
					return moveStatus;                   
				}			
			}

			// Folder objects (-27) are handled entirely in this block and always return from it,
			// so they never reach the Entry and Converter path.
			if (infoTypeLookup == -27)
			{
				ActionDataObj data = syncObj.getData();
                String newFolderName = data.getFieldValueAsString(-302);
				String folderUNID = "";
				status = new Status((short) 1, (short) 1);
				status.setActionType( syncObj.getActionType() );
				
				String role = data.getFieldValueAsString(-303);

				// A folder whose role is Outbox is mapped onto the fixed "OutboxUNID" GUID instead
				// of creating or renaming anything in the database.
				if ( null != role && role.equalsIgnoreCase("Outbox") )
				{
					status.setLGUID( syncObj.getLGUID() );
					((MappedURI)syncObj.getDatabaseURI()).setFolderName(syncObj.getParentFolderName());
					status.setGUID("OutboxUNID", syncObj.getDatabaseURI());
					
					return (status);
				}
				
				Date lastModifiedDate = null;
				try 
				{
					if (syncObj.getActionType() == 1 )
					{
						// don't allow any folder creates if it maps to the Outbox directly
						if ("OutboxUNID".equals(syncObj.getParentFolderGuid()))
						{
							status.setType((short) 2);
							status.setErrorCode((short) 5);
							status.setErrorDesc("Attempting to create a subfolder of the Outbox, which is not allowed.");
							return status;
						}
						folderUNID = cs.createFolder(syncObj.getParentFolderGuid(), newFolderName);	

						status.setLGUID( syncObj.getLGUID() );
						((MappedURI)syncObj.getDatabaseURI()).setFolderName(newFolderName);
						status.setGUID( folderUNID, syncObj.getDatabaseURI() );
						Document document =  cs.getDocumentByGUID(folderUNID);
						if (null != document)
						{
							lastModifiedDate = cs.getLastModified(document);
							cs.closeDocument(document);
						}
					}
					else if (syncObj.getActionType() == 2)	// Folder Update
					{
						// determine the folder corresponding to the GUID to be updated
						folderUNID = syncObj.getGUID();
						String currentFolderName = cs.getFolderNameFromUNID(folderUNID);
						
						// no parent & special folder or hidden folder 
						if ( (syncObj.getParentFolderGuid().isEmpty() && (ContentStore.isSpecialFolder(currentFolderName) ||
								ContentStore.isHiddenFolder(currentFolderName)))
						     ||
						     (null == newFolderName || newFolderName.isEmpty()) )
						{
							status.setType((short) 2);
							if (null == newFolderName || newFolderName.isEmpty())
							{
								status.setErrorCode((short) 34);
								status.setErrorDesc("Folder Document for GUID=" + syncObj.getGUID() + " cannot be renamed to the null string"); 
							}
							else
							{
								status.setErrorCode((short) 5);
								status.setErrorDesc("Folder Document for GUID=" + syncObj.getGUID() + " is special or hidden: " + currentFolderName);
							}
							// can't rename or can't update null folder
							return status;
						}
						
						// folder created a subfolder of a folder
						// concatenate it's name to the fully qualified name
						StringBuilder sbNewFullFolderName = new StringBuilder(256);
						// A parent with no resolvable name adds no separator, so the folder
						// becomes top level. For example, parent "Projects" and name "Q1" give
						// "Projects\Q1".
						if (!syncObj.getParentFolderGuid().isEmpty())
						{
							sbNewFullFolderName.append( cs.getFolderNameFromUNID(syncObj.getParentFolderGuid()));
							if (sbNewFullFolderName.length() > 0)
							{
								sbNewFullFolderName.append('\\');
							}	
						}
						sbNewFullFolderName.append(newFolderName);
						String newFullFolderName = sbNewFullFolderName.toString();

						// Native renameFolder is tried first. On a non-zero result the title
						// fields of the folder document are rewritten directly instead.
						if (!newFullFolderName.equals(currentFolderName))
						{
							DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
							int domStatus = Dispatch.getNativeAccess().renameFolder(dbInfo.getServer(),
									dbInfo.getPath(), folderUNID, newFullFolderName);
							if (0 == domStatus)
							{
								Document document =  cs.getDocumentByGUID(syncObj.getGUID());
								if (null != document)
								{
									lastModifiedDate = cs.getLastModified(document);
									cs.closeDocument(document);
								}
							} 
							else
							{
								Document document =  cs.getDocumentByGUID(syncObj.getGUID());
								if (null != document)
								{
									cs.setField(document, "$TITLE", newFullFolderName);
									cs.setField(document, "$Name", newFullFolderName);
									cs.updateDocument(document);
									lastModifiedDate = cs.getLastModified(document);
									cs.closeDocument(document);
	
									status.setLGUID( syncObj.getLGUID() );
									((MappedURI)syncObj.getDatabaseURI()).setFolderName(newFolderName);
									status.setGUID( folderUNID, syncObj.getDatabaseURI() );
								} else
								{
									status.setType((short) 2);
									status.setErrorCode((short) 2);
									status.setErrorDesc("Folder Document for GUID=" + syncObj.getGUID() + " does not exist"); 
									// Wrapping in ForceDeleteStatus happens after the error fields
									// are set, so they carry over into the returned status.
									status = new ForceDeleteStatus( status );
								}
							}
						}
					}
					else if (syncObj.getActionType() == 4)
					{
						cs.deleteDocument(cs.getDocumentByGUID(syncObj.getGUID()));
					}
				} catch (CAException caEx)
				{
					status.setType((short) 2);
					status.setErrorCode(caEx.getCaErrorCode());
					status.setErrorDesc(caEx.getInfoStr());
				}
				// The device timestamp is used whenever no backend modification time could be
				// read, including after a CAException.
				status.setLastModifiedTime((lastModifiedDate == null)?syncObj.getTimestamp():new Timestamp(lastModifiedDate.getTime()));
				return (status);
			}
			
			// This bit put in to support the parsing the CnS stuff from the notes
			// database Cal items having the proper flags set etc.
			if (cafSession.getTssDeviceType().isOutlookDevice() ||
					cafSession.isAppleEAS16xDevice()) {
				DominoCnS calHandler = CalendarHelper.getHandler(cafSession.getTssDeviceType());
				calHandler.init(syncObj, cs, cafSession);
				status = calHandler.processCnSChangeFromDevice();
				if (status != null) {
					return status;
				}
			}

			// get current entry
			if (syncObj.getActionType() == 2)
			{
				currentEntry = new Entry(syncGUID, cs);
				// An update to a document already deleted on the server is answered with a
				// ForceDeleteStatus, so the device drops its copy.
				if (currentEntry.isDeleted())
				{
					status = new ForceDeleteStatus((short) 1,
							(short) 2);
					status.setActionType( syncObj.getActionType() );
					status.setLGUID(syncObj.getLGUID());
					return status;
				}
			}
			else if (syncObj.getActionType() == 1)
			{
				currentEntry = new Entry(cs, infoTypeLookup, false);
			}
			else if (syncObj.getActionType() == 4)
			{
				currentEntry = new Entry(syncGUID, cs);
			}
			else
			{
				status = new Status((short) 2, (short) 2);
				status.setActionType( syncObj.getActionType() );
				status.setLGUID(syncObj.getLGUID());
				return status;
			}

			if (syncObj.getInformationType() == -26)
			{
				currentEntry.setMainFolderName(ContentStore.deviceFolderToCAFFolder(cs.getFolderNameFromUNID(syncObj.getParentFolderGuid())));
			}

			//	prepare entry for update
			currentEntry.setSessionInfo(sos);            	

			// Check the type of the SyncObj vs the form of the doc before processing it
			// when deleting from the device, we don't know what kind of doc it is. We need to make sure 
        	// that the infotype is the same as the type of the doc.
			boolean needsProcessing = false;
			// For non-creates, the document's form must be one of the forms valid for the
			// information type. "Group" documents always match. Otherwise the change is skipped
			// and only a fresh modified time is reported.
			if (syncObj.getActionType() != 1) {
				Entry tempentry = new Entry(cs, infoTypeLookup, false);
	            String[] validForms = tempentry.getConverterInfo().getAllFormNames();

	            String actualForm = currentEntry.getDocFormName();	            
	            if(validForms == null || actualForm == null){
	            	// do nothing
				}else{
					for(int i = 0; i< validForms.length && !needsProcessing; i++){
						if(( validForms[i] != null && validForms[i].equals(actualForm)) || "Group".equalsIgnoreCase(actualForm)){
							needsProcessing = true;
						}
					}
				}
				
				// mail objects are processed unless the document is an appointment or task
				if (-26 == infoTypeLookup && 
						(null == actualForm ||
						 !("Appointment".equalsIgnoreCase(actualForm) || 
						   "Task".equalsIgnoreCase(actualForm) ||
						   "ILNT_Appointment".equalsIgnoreCase(actualForm))))
				{
					needsProcessing = true;
				}

				if(!needsProcessing && XLog.isLoggable(XLog.FINEST)){
					StringBuilder strbuf = new StringBuilder();
					if(validForms != null){
						for(int i=0; i < validForms.length; i++){
							if(validForms[i] != null){
								strbuf.append(validForms[i]).append(", ");
							}
						}
					}
					if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3183, 0, 
						"Infotype of Delete SyncObj does not match form of document. SyncObj will be ignored. Infotype is "+ 
						infoTypeLookup + ", Actual Document Form is " + actualForm + ", Valid Forms would be: " + strbuf);
				}
			}else{
				needsProcessing = true;
			}

			Date lastModifiedDate = null;
			if(needsProcessing){
				// A read-only document is never modified by the change. A delete only re-saves it,
				// and other actions mark the entry for resync so the device gets the server copy
				// back.
				if (cs.isDocReadOnly(currentEntry.getProcessedDoc()))
				{
					lastModifiedDate = currentEntry.getLastModified();
					if (4 == syncObj.getActionType())
						cs.updateDocument(currentEntry.getProcessedDoc());
					else
						currentEntry.setResync();
				}
				else if (syncObj.getActionType() == 4)
				{
					lastModifiedDate = new Date();
					if (!currentEntry.isDeleted())
					{
						ConverterInfo converterInfo = currentEntry.getConverterInfo();
						String eventType = cs.getFieldAsString(currentEntry.getMasterDoc(), "AppointmentType");

						// For a calendar converter, an event whose AppointmentType is "3" may be
						// answered with a cancel notice or an invitee update instead of a real
						// delete.
						if (converterInfo != null &&
								(converterInfo.getInfoType() == -3) &&
								(eventType != null) && eventType.equals("3"))
						{
							// check if this is an active sync meeting, and check if we want
							// to send a cancel notice to the organizer. If we send a cancel
							// notice due to this check, we do not delete the document.
							// Similarly, check if this is a SyncML device in attendee mode
							// and the attendee just wants to remove the meeting
							if (checkActiveSyncMeeting(currentEntry, syncObj, cs, cafSession.getProtocolType()) ||
								checkSyncMLInviteeUpdate(currentEntry, syncObj, cs)) 
							{
								cs.updateDocument(currentEntry.getProcessedDoc());
							}
							else
							{	
								// the converter applies the delete to the meeting document
								Converter converter = new Converter(converterInfo);
								converter.importDoc(syncObj, currentEntry);
							}
						}
						// for Outlook SyncML devices a deleted notice is only removed from the Inbox
						else if (cafSession.getTssDeviceType().isOutlookSyncMLDevice() && 
								"Notice".equals(cs.getFieldAsString(currentEntry.getMasterDoc(), "Form")))
						{
							try {					
								currentEntry.getMasterDoc().removeFromFolder("($Inbox)");
							} catch (NotesException e) {
								if (XLog.isLoggable(XLog.FINE))
									XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3269, 0, "Unable to remove the deleted notice from the folder.", e);
							}
						}
						else if (cs.emailDeleteAllowed(syncObj, currentEntry))
						{
							// Mail is not deleted permanently when ActiveSync deletes it outside Trash
							// or when the SyncML device does not support Trash sync
							boolean permDelete = true;
							if (-26 == syncObj.getInformationType())
							{	
								ActionConstants.SyncProtocol protocol = cs.getCafSession().getProtocolType();
	
								if ((protocol == ActionConstants.SyncProtocol.ACTIVESYNC && !"Trash".equalsIgnoreCase(syncObj.getParentFolderName())) ||
									(protocol == ActionConstants.SyncProtocol.SYNCML && !cs.getCafSession().supportsTrashSync())) 
								{					
									permDelete = false;
								}
							}

							lastModifiedDate = currentEntry.delete(permDelete);
						}
					}
				}
				else
				{	
					// A null GUID imports nothing and only stamps the current time.
					if (Entry.isNullGuid(syncGUID))
					{
						lastModifiedDate = new Date();
					}
					else	// update or create
					{
						// initialize converter object
						Converter converter = new Converter( currentEntry.getConverterInfo() );
						
						// if this is a deleted message from the device we need
						// to update our unread info as well as avoid doing the import
						if (isUnreadUpdateAction(syncObj) && "Notice".equalsIgnoreCase(currentEntry.getDocFormName()))
						{
							updateUnreadInfo(cs, syncObj, currentEntry.getNoteID(), unreadData, sos); 
							// we haven't touched the backend, so the backend modified time doesn't get changed
							// also make sure we have a minimal modified time
							lastModifiedDate = syncObj.getTimestamp();
							try {
								SelectModTimeInBE.ResultRow rr = SelectModTimeInBE.getOneRow(cs.getCafSession().getAccountID(), syncObj.getLGUID());						
								if (rr != null) {
									lastModifiedDate = new Date(rr.tsModTimeInBe);
								} else {
									// since we didn't modify the document forcing
									// a resync will get the server and device back into step
									currentEntry.setResync();
								}
							} catch (Exception ex) {
								if (XLog.isLoggable(XLog.FINE))
									XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3356, 0, 
										"Problem getting the BackEnd Modified time from the data base forcing a resync of the time Cafsession=" + 
										cs.getCafSession() + " SyncObj=" + syncObj);
								currentEntry.setResync();
							}
						}
						else
						{
							// lookup to determine which version of the mail to access.
							boolean lookForMatch = 1 == syncObj.getActionType();
							if (!lookForMatch)
							{
								// If the outbox directly contains the unid, we perform the lookup for match.
								if (syncObj.getDestinationFolderName().equalsIgnoreCase("OutboxUNID") ||
										 syncObj.getParentFolderName().equalsIgnoreCase("Outbox"))
								{
									lookForMatch = true;									
								}
								// For an Update to a draft that contains either of these fields
								else if (2 == syncObj.getActionType() && 
									syncObj.getParentFolderName().equalsIgnoreCase("Drafts") &&
									(syncObj.getData().containsField(-284) ||
									 syncObj.getData().containsField(-285))) 
								{	
									lookForMatch = true;
								}
							}
																
							if (lookForMatch)
							{
								converter.lookForMatch(syncObj, currentEntry, cafSession);
							}
						
							//	if a match was found for the entry, we don't need to import anything.
							if( currentEntry.isDeleted() )
							lastModifiedDate = new Date();
							else if (-3 == infoTypeLookup && 
									(checkActiveSyncMeeting(currentEntry, syncObj, cs, cafSession.getProtocolType()) ||
									checkSyncMLInviteeUpdate(currentEntry, syncObj, cs)))
							{
								lastModifiedDate = syncObj.getTimestamp();
								currentEntry.setResync();
							}
							else
							{
								converter.importDoc(syncObj, currentEntry);
								if (!currentEntry.isDeleted())
								{
									lastModifiedDate = currentEntry.update();

									//[if we are going to use Mail Send, let it update unread]
									if (!currentEntry.getUseMailSend())
										updateUnreadInfo(cs, syncObj, currentEntry.getNoteID(), unreadData, sos);
								}
								else
								{
									lastModifiedDate = syncObj.getTimestamp();
								}
							}
						}
					}
				}

				//	if the converter marked the entry as needing a resync, record this temporarily in the status.
				if( currentEntry.needsResync() )
				{
					statustype = 3;
					statuserror = 102;
				}
			}else{
				lastModifiedDate = new Date();
			}
			status = currentEntry.getStatusObject( statustype, statuserror, syncObj );
		
			// lastModifiedDate is set on every branch above, so it is never null here.
			status.setLastModifiedTime(new Timestamp(lastModifiedDate.getTime()));
			
           	if (XLog.isLoggable(XLog.FINEST))
           		XLog.zIMPLexiting("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3464, 0, 
           				"Normal Exit LastModifiedTime=" + lastModifiedDate.getTime() + currentEntry.toString());

            // release the entry
            currentEntry.close();
            currentEntry = null;
		} 
		catch (CAException caEx) 
		{
			// Error 29 is reported as type 3 and all other errors as type 2. Error 29 is logged as
			// a warning, the rest as severe.
			if (29 == caEx.getCaErrorCode())
	        	caEx.setCaErrorType((short) 3);
	        else
	        	caEx.setCaErrorType((short) 2);

            if (!caEx.isAlreadyLogged())
            {
				caEx.appendCatchInfo((short) 806, "");
				caEx.appendDebugInfo(syncObj.toString());

                if (29 == caEx.getCaErrorCode())
                {
                    Object msgInfo[] = {templateName, infoTypeLookup};
                	if (XLog.isLoggable(XLog.WARNING))
                		XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3501, 0, 
                				MsgResource.getMessage("ESM_DCA_801", msgInfo), caEx);
                }
                else
                {
                	Object msgInfo[] = {backendDB, Status.errorCode2Text(caEx.getCaErrorCode())};
                	if (XLog.isLoggable(XLog.SEVERE))
                		XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3511, 0, 
                				MsgResource.getMessage("ESM_DCA_802", msgInfo), caEx);
                }
            }
            else
            {
                //	no reason to reprint the logging records.
    			if (XLog.isLoggable(XLog.INFO))
    				XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3516, 0, 
    					"Problem processing SyncObj look at previous log record to see error " + syncObj);
            }

            if (currentEntry != null) {

				// When a create fails, the partly built document is deleted. A failure to delete
				// is only logged, so the error status below is still returned.
				if (syncObj.getActionType() == 1) {
					try {
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3529, 0, "deleting " + currentEntry.getMasterDoc());
						cs.deleteDocument(
								currentEntry.getMasterDoc(), true,
								true);
					} catch (Exception ex) {
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "putEntry", 3534, 0, "deleteDocument", ex);
					}
				}
				currentEntry.close();
			}
            
            status = new Status( caEx.getCaErrorType(), caEx.getCaErrorCode() );
            status.setLGUID( syncObj.getLGUID() );
            status.setActionType( syncObj.getActionType() );
            status.setErrorDesc( caEx.getInfoStr() );
			status.setAlreadyLogged(true);

			// Set a detailed user message
			if (null != caEx.getNotesException())
			{
				String msg = caEx.getMessage();
				if (null != msg && msg.length() > 0) 
				{
		    		String userMsg = MsgResource.getDeviceMessage("ESM_DEVICE_108", cafSession.getLocale(), syncObj.getNameField(), msg);
					status.setUserMessage(userMsg);
				}
			}
		}
		return (status);
	}
}
