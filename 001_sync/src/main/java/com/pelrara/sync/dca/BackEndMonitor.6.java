package com.pelrara.sync.dca;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectFolderTypeforGuid;
import com.pelrara.sync.db.queries.SelectLGUIDFromGUID;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ModDocInfo;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.MsgResource;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackEndMonitor extends AbstractBackEndMonitor implements
		IDominoConstants {


	public SyncObjWithDate getEntryFromMDI(ContentStore contentStore, ModDocInfo mdi, boolean bIsFirstSync) {
		if (null == mdi)
			return null;
		SyncObj syncObj = null;
		if ( 
        	// we have an entry that might be in the trash folder
			-26 == mdi.getInfoType() &&
			//and the modification does not have something to do with
			!mdi.isUnreadStateChange() && 
			!mdi.isFolderMoveChange() &&
			!mdi.isSoftDeleted() &&
			//has a folder
			mdi.hasCurrentFolderUNID() &&
			//does not have a folder to remove from (would have to be something else)
			!mdi.hasRemoveFolderUNID())  
		{
			try {
				// Looks up the local folder record for the item's current folder; only a "Trash"
				// match, or a "Sent Items" or "Drafts" match, changes the MDI.
				SelectLGUIDFromGUID.ResultRow r1 = SelectLGUIDFromGUID.getOneRow(contentStore.getCafSession().getAccountID(), mdi.getCurrentFolderUNID(), -27 );
			
				if ( null != r1 )
				{
					if ( r1.folder.equals("Trash") )
					{
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2325,0,"Detected non deleted item in trash, this must be a restore");					
						//this item is not supposed to be in the trash
						StringBuilder dominoCurrentFolderUNID = new StringBuilder();
						// A non-deleted item sitting in Trash is treated as a restore; the real
						// folder found natively becomes the current folder and the change is
						// marked as a folder move.
						boolean wasFound = Dispatch.getNativeAccess().findFolderForNoteId(contentStore.getServerName(), contentStore.getDatabaseName(), mdi.getNoteID(), dominoCurrentFolderUNID);
		
						if ( wasFound ) {
							//we have cached the folder the item is really supposed to be in, given to caf as the current folder
							mdi.setCurrentFolderUNID(dominoCurrentFolderUNID.toString());
							mdi.setFolderMoveChange(true);
						}
					} else if ( r1.folder.equals("Sent Items") || r1.folder.equals("Drafts")   ) {
						MappedURI uri = new MappedURI(contentStore.getURI());
						SelectFolderTypeforGuid.ResultRow r2 = SyncDataStore.getInstance().getFolderTypeForSyncObj(uri, contentStore.getCafSession().getAccountID(),  mdi.getUNID() );
						String trashUNID = getTrashFolderUNID(contentStore);
						// The item counts as restored only when the saved CAF folder for it equals
						// the trash folder UNID; the trash then becomes the remove-from folder.
						if ( ( null != r2 ) && ( null != r2.folder )  && r2.folder.equals(trashUNID) ) { 
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2347,0,"Detected item needing restored to sent or drafts");
							//item originally came from sent or drafts they are now being set back to sent or drafts
	                    	mdi.setRemoveFolderUNID(trashUNID);
	                    	mdi.setFolderMoveChange(true);
						}
					} 
				}
			} catch (DBConnectionsAllUsedException e) {
				// not enough connections to do the trash check but continue without checking
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2356,0,e);
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2360,0,e);
			}
		}

		//Remember this value if this mode doc the result of a first synch and  
		//it is a folder move.  We will use it so we do not use the wrong 
		//current folder value below
		boolean isFolderMove = mdi.isFolderMoveChange();
		
		ActionDataObj actionData = new ActionDataObj();
		actionData.setFieldNamesList(new ArrayList());
		actionData.setFieldValuesList(new ArrayList());
		actionData.setFieldOptionsList(new ArrayList());
		syncObj = new SyncObj();
		syncObj.setDatabaseURI(contentStore.getURI());
        syncObj.setUserID(contentStore.getActingUserName());
		syncObj.setGUID(mdi.getUNID());
        	syncObj.setTypeOfChange(mdi.isModDocChange(), mdi.isUnreadStateChange(), mdi.isFolderMoveChange(), mdi.getDeleted());
		syncObj.setForm(mdi.getForm());
		syncObj.setInformationType(mdi.getInfoType());
		syncObj.setTimestamp(new Timestamp(mdi.getLastModifiedDate()));
		syncObj.setData(actionData);

		StringBuilder parentFolderUnid = new StringBuilder() ;
		StringBuilder parentFolderName = new StringBuilder();
		//Always set parent folder on creates 
		if ( -26 == mdi.getInfoType() ) { //calendar mail
			syncObj.setParentFolderName(mdi.getCurrentFolderUNID());
			//There is a derived value field that correlates to unread state.
			//The value is the opposite (so younger brother processing is easier)
			//For example if a meeting note is unread the CalUnread derived value 
			//field will have a value of 0 or false.
			syncObj.getData().addFieldValue(-247, new RawValue(!mdi.isUnread()));
		}
		// isFolderMove was captured before the SyncObj was built, so a move flagged by the trash
		// or Sent Items/Drafts restore check above is handled here as a move, while a deleted item
		// never is.
		if ( isFolderMove && (!mdi.isDeleted())) {
			syncObj.setSourceFolderName(mdi.getRemovedFromFolderUNID());
			syncObj.setDestinationFolderName(mdi.getCurrentFolderUNID());
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2419,0,"Folder move: Destination folder is "+mdi.getCurrentFolderUNID() +", Source folder is "+mdi.getRemovedFromFolderUNID() );
			//test for move from or to $Alarms view and make it appear to ESM as a delete
			{
				String syncSrcFolder = mdi.getRemovedFromFolderUNID();
				String syncDestFolder = mdi.getCurrentFolderUNID();
				String alarmsUNID = contentStore.get$AlarmUNID();
				boolean bRemovingFromAlarmFolder = (null != syncSrcFolder) && 
													(syncSrcFolder.length() > 0) &&
													syncSrcFolder.equalsIgnoreCase(alarmsUNID);
				boolean bMovingToAlarmFolder = (null != syncDestFolder) && 
													(syncDestFolder.length() > 0) &&
													syncDestFolder.equalsIgnoreCase(alarmsUNID);
				boolean bNeedToSetDestinationFolder = true;
				if (bRemovingFromAlarmFolder) {
					//Moving from the $Alarms folder to nothing.
					if ((null == syncDestFolder) || ("".equals(syncDestFolder))) {
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2444,0,"Folder move from $Alarms view. $Alarms view UNID="+alarmsUNID);
						//unsetting remove from folder
						mdi.setRemoveFolderUNID(null);
						syncObj.setSourceFolderName("");

					}
				}
				if (bMovingToAlarmFolder) {
					//Moving from some folder to the $Alarms folder.
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2455,0,"Folder move to $Alarms view. $Alarms view UNID="+alarmsUNID);
					//When they do this in lotusSync they remove the note from the device
					//unsetting remove from folder and set to root
					mdi.setCurrentFolderUNID(null);
					syncDestFolder = "";
					syncObj.setDestinationFolderName(syncDestFolder);
					syncObj.setParentFolderName(syncDestFolder);
					// Only when there is also a remove-from folder does the block below skip the
					// destination lookup, since that case is turned into a delete next.
					bNeedToSetDestinationFolder = (!mdi.hasRemoveFolderUNID());

				} 
				// A remove-from-folder with no current folder is turned into a delete: the current
				// folder falls back to the removed-from folder and the change type is rebuilt with
				// deleted set to true, overriding the type set earlier.
				if (mdi.hasRemoveFolderUNID() && !mdi.hasCurrentFolderUNID()) {
					mdi.setCurrentFolderUNID(mdi.getRemovedFromFolderUNID());	
					//if we have a move checker that is set to let move be deletes we need to 
					//set a destination folder unid so that the currently not on device check doesn't
					//think the move is invalid 
					syncObj.setDestinationFolderName(String.valueOf(-100));
					syncObj.setParentFolderName("");
					syncObj.setParentFolderGuid("");                    	

					bNeedToSetDestinationFolder = false;
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2476,0,"Remove from folder changed to a delete.");
					syncObj.setTypeOfChange(mdi.isModDocChange(), 
											mdi.isUnreadStateChange(), 
											mdi.isFolderMoveChange(), 
											true);
				}
	
				//For first syncs we must not set the destination folder even if it is missing.
				//When we do we can give the client a move for a new  note when they have never
				//sent us a create.  This will cause the server to refuse to process the move 
				//and if we ever get a create which we need to the server will refuse to add it.
				//This will stall the device processing forever on the server (still trying and failing).
				//So calendar entries may get duplicated and todos and contacts can be missing on the
				//server but we will process what we know about. Any items not included will cause the
				//server to fail the checkEntries processing on the changes for the item and
				//the item will be marked deleted and delta set will be refreshed.  So items
				//that we don't do a first time sync for will show up at the next logon.
				//So for these we skip getting a folder UNID above. 

				if (bIsFirstSync) {
					//force the whole block to fail so nothing is set for this folder move
					bNeedToSetDestinationFolder = false;
				}

				// Runs only when the destination is still null or empty; the saved CAF folder for
				// this GUID wins, and the native folder lookup by note ID is used only when CAF
				// has none.
				if (bNeedToSetDestinationFolder && ((null == syncDestFolder) || ("".equals(syncDestFolder)))) {
					//get the value from caf, or else from domino
					try {
						MappedURI uri = new MappedURI(contentStore.getURI());
						SelectFolderTypeforGuid.ResultRow rr = SyncDataStore.getInstance().getFolderTypeForSyncObj(uri, contentStore.getCafSession().getAccountID(),  syncObj.getGUID() );

						String overrideFolder = null;
						if ((null != rr) && (null != rr.folder) && (rr.folder.length() > 0)) {
							overrideFolder = rr.folder;
							if (XLog.isLoggable(XLog.FINEST))
								XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2500,0,"Got destination from caf ="+overrideFolder);
						} else {
							StringBuilder folderUNID = new StringBuilder();
							boolean wasFound = Dispatch.getNativeAccess().findFolderForNoteId(contentStore.getServerName(), contentStore.getDatabaseName(), mdi.getNoteID(), folderUNID);
							if (wasFound) {
								overrideFolder = folderUNID.toString();	
								if (XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2511,0,"Got destination from Domino ="+overrideFolder);
							}
						}
						rr = null;
						if ( null != overrideFolder ) {
							syncObj.setDestinationFolderName(overrideFolder);
							syncObj.setParentFolderName(overrideFolder);
							syncObj.setParentFolderGuid(overrideFolder);
							//note that we set this value to null
							mdi.setCurrentFolderUNID(null);
							if (XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2524,0,"Modified folder move to use override folder info instead of from $Alarms view. Current folder= '"+overrideFolder+"', removeFromFolder='"+syncSrcFolder+"', destinationFolder='"+syncDestFolder+"'\nmodified MDI="+mdi);
						} else {
							if (XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2531,0,"No folder move override value available for MDI="+mdi);
						}
					} catch (DBConnectionsAllUsedException e) {
						// not enough connections to do the folder override ID check but continue without checking
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2536,0,e);
					} catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2540,0,e);
					}
				}
			}
		} 

		Map<Integer, Object> fieldMap = mdi.getFieldMappings();
		Set<Integer> set = fieldMap.keySet();
		Iterator<Integer> iter = set.iterator();
		while(iter.hasNext()){
			try{
				Integer key = iter.next() ;
				// The cast runs before any key is checked, so every mapped value must be a String
				// or null; a ClassCastException here is not caught by the NumberFormatException
				// handler and escapes the method.
				RawValue pval = new RawValue((String)fieldMap.get(key));

				if(key.intValue() == -301){
					String unid = fieldMap.get(key).toString();
					// An empty folder UNID aborts the whole entry and returns null rather than a
					// SyncObj without a parent.
					if(unid.length() == 0){
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2563,0,"Error building SyncObj"  +
							" no FolderUNID from ModDocInfo " +
							"Now trying to slow way MDI=" + mdi);
						return null;
					}
					syncObj.setParentFolderGuid(unid);
				} else if(key.intValue() == -302) {
					String completeFolderName = (String)fieldMap.get(key);
					parentFolderName.setLength(0);
					parentFolderUnid.setLength(0);
					String currentFolderName = contentStore.getChildFolderName(completeFolderName,parentFolderUnid,parentFolderName);
					// A folder whose parent resolves to its own UNID is moved to the root by
					// clearing the parent name and UNID.
					if (parentFolderUnid.toString().equalsIgnoreCase(mdi.getUNID())) {
						if (XLog.isLoggable(XLog.INFO))
							XLog.zIMPLinfo("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2579,0,"The parent folder("+parentFolderName+", UNID="+parentFolderUnid+") is the same as the child folder.  Setting folder to root level. mdi="+mdi);
						parentFolderName.setLength(0);
						parentFolderUnid.setLength(0);
					}
					pval = new RawValue(currentFolderName);         
					syncObj.setParentFolderName(currentFolderName);
					syncObj.getData().addFieldValue(-301, new RawValue(parentFolderUnid.toString()));
					syncObj.setParentFolderGuid(parentFolderUnid.toString());
					// The folder role is added only once, so a role already present is kept.
					if( syncObj.getData().getFieldValue(-303) == null )
					{
						syncObj.getData().addFieldValue(-303, 
								new RawValue(BackEndMonitorFilter.getFolderRole(completeFolderName)));
					}
				} else if(key.intValue() == -251) {
					String priority = (String)fieldMap.get(key);
					// Priority is inverted: "1" becomes "3", "3" becomes "1", and anything else,
					// including null, becomes "2".
					if("1".equals(priority)) {
						pval = new RawValue("3");
					} else if("3".equals(priority)) {
						pval = new RawValue("1");
					}else{
						pval = new RawValue("2");
					}              			
				} else if(key.intValue() == -240) {               		
					String from = (String)fieldMap.get(key);
					pval = new RawValue(from);
					String form = mdi.getForm();
					// Router-generated reports show a localized mail router sender instead of the
					// stored From value.
					if(null != form && ("Delivery Report".equalsIgnoreCase(form) || "NonDelivery Report".equalsIgnoreCase(form) 
							|| "Trace Report".equalsIgnoreCase(form) || "Quota Report".equalsIgnoreCase(form))){
						pval = new RawValue(MsgResource.getDeviceMessage("ESM_DCA_MAIL_ROUTER",contentStore.getCafSession().getLocale()));
					}
				}   			    

				// Every key, including the rewritten ones, is stored with its final value; -302
				// stores the short child folder name.
				syncObj.getData().addFieldValue(key.intValue(),pval);        	        			    	
			}catch(NumberFormatException numEx){
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2641,0," Error building SyncObj from" + 
					" ModDocInfo " +
					"Now trying to slow way MDI=" + mdi,numEx);
				// Any NumberFormatException drops the whole entry and returns null.
				return null;
			}
		} //while iter.hasNext    	    	
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.dca","BackEndMonitor","getEntryFromMDI",2651,0,"Normal Exit "+mdi);
		 
		return new SyncObjWithDate(syncObj, mdi.getLastModifiedDate(), mdi.isNeedsProcessing(),false);
	}

	/**
	 * Returns true if the given action is an update of an item
	 * whose parent folder is the Inbox.
	 */
	private static boolean isUnreadUpdateAction(SyncObj syncObj) {
		// Throws NullPointerException if the parent folder name is null.
		return syncObj.getActionType() == 2 &&
		syncObj.getParentFolderName().equals("Inbox"); 
	}

	/**
	 * Determines the read state of the item from its "EMail Read" field
	 * ('1' or a boolean true means read); items in the Outbox are always read.
	 * If unreadData is null it will call the setDocRead method
	 * or else it will add an UnreadEntry to the list
	 */
	private void updateUnreadInfo(ContentStore cs, SyncObj syncObj, 
			int noteId, List<UnreadEntry> unreadData, SyncObjStore sos) {

		// Note ID 0 is rejected and logged, with no read state written or queued.
		if (0 == noteId){
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca",
					"BackEndMonitor","updateUnreadInfo",2676,0,
					"Zero NoteId Passed syncObj=" + syncObj);
			return;
		}					
		RawValue rawvalue = syncObj.getData().getFieldValue("EMail Read");
		Boolean bRead = null;
		// Items headed for or in the Outbox are always marked read, whatever the "EMail Read"
		// field holds.
		if(syncObj.getDestinationFolderName().equalsIgnoreCase("OutboxUNID") ||
			syncObj.getParentFolderName().equalsIgnoreCase("Outbox")){
			bRead = true;
		} else {
			if( null != rawvalue ){
				// Data type 7 is read as a boolean; any other type is read as text, and only "1"
				// counts as read.
				if(rawvalue.getDataType() == 7){ 
					bRead = rawvalue.toBoolean(); 
				} else {
					bRead = rawvalue.toString().equalsIgnoreCase("1") ;
				}					
			}
		}

		// With no "EMail Read" value and no Outbox match, the read state is left unknown and
		// nothing is written.
		if ( null != bRead) {
			if ( null == unreadData ) {
				NativeAccess access = Dispatch.getNativeAccess();
				// With no batch list the read state is written straight away, but only when native
				// access exists and is initialized; otherwise it is silently dropped.
				if( (null != access) && 
						access.isInitialized()) {
					access.setDocRead(
							 cs.getServerName() 
							,cs.getDatabaseName()
							,sos.getCanonicalName()
							,noteId
							,bRead);
				}					
			} else {
				unreadData.add(new UnreadEntry(noteId, bRead.booleanValue()));
			}
		}
	}
}
