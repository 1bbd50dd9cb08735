package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.DeleteGuidMappingWhereAccountIdLGUID;
import com.pelrara.sync.db.queries.DeleteRecordMappingByGUDRecordID;
import com.pelrara.sync.db.queries.NullFolderMappingsByUser;
import com.pelrara.sync.db.queries.NullFolderNamesByUser;
import com.pelrara.sync.db.queries.SelectGUIDAndLGUIDFromFolderInSyncOrder;
import com.pelrara.sync.db.queries.UpdateEmailRecordMappingSetOODAndFolder;
import com.pelrara.sync.db.queries.UpdateFolderNameForEmails;
import com.pelrara.sync.db.queries.UpdateGudTimestampFolderId;
import com.pelrara.sync.db.queries.UpdateMappingRemapLong;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ModDocContainer;
import com.pelrara.sync.dca.access.ModDocInfo;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Stats;
import java.util.List;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;

public class BackEndMonitor extends AbstractBackEndMonitor implements IDominoConstants
{

	/**
	 * This data migration renames a number of special folders to have fixed 
	 * unique identifiers across all Domino mail databases. Duplicate folder records
	 * for the same special folder are merged into the first one found.
	 *  
	 * @param accountID the account whose folder records are migrated
	 * @return false if the migration failed and was rolled back
	 */
	private boolean migrateToConstantUNIDs(long accountID) 
	{
		// Parallel arrays, one entry per special folder
		String[] specialFolders  = new String[]{ "Inbox",      "Drafts",      "Sent Items",      "Trash",      "Junk"   };
		// The three arrays are read by the same index, so they must stay the same length and in
		// matching order. The Junk entry uses role -1, unlike the others.
		int[]    roles           = new int[]   {  1, 2, 3, 5, -1 };
		String[] constantUNIDs   = new String[]{"InboxUNID","DraftsUNID","SentUNID","TrashUNID","JunkUNID"};
		
		boolean isSuccess = true;
		// This is declared outside the loop so the cancel message can name the constant UNID of
		// the folder being processed when the failure happened.
		String constantUNID = null;
		try
		{
			// All changes run in one transaction
			TransactionManager.startTransaction();
			
			// Every special folder is migrated inside the same transaction, so a failure on any
			// one of them rolls back all of them.
			for(int f=0; f<specialFolders.length; f++)
			{
				String folder = specialFolders[f];
				constantUNID = constantUNIDs[f];
				int role = roles[f];
				
				List<SelectGUIDAndLGUIDFromFolderInSyncOrder.ResultRow> rrFolders = 
					SelectGUIDAndLGUIDFromFolderInSyncOrder.getArrayList(accountID, -27, folder, role);
				
				if(XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "migrateToConstantUNIDs", 4632 /* LOCATIONINFO */, 0, "AccountID "+accountID+" has "+rrFolders.size()+" "+folder+" folders:");
				}

				// -1 marks that no primary has been chosen yet. Real LGUIDs are expected to be
				// non-negative.
				long primaryLGUID = -1l;
				// Try this folder for each LGUID
				for(SelectGUIDAndLGUIDFromFolderInSyncOrder.ResultRow rr: rrFolders)
				{
					if(XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "migrateToConstantUNIDs", 4637 /* LOCATIONINFO */, 0, "folder GUID="+rr.guid+" LGUID="+rr.lguid);
					}

					// Rows come back in sync order, so the first row listed becomes the primary
					// record that any duplicates are merged into.
					if(primaryLGUID  < 0)  // First one is primary
					{
						primaryLGUID = rr.lguid;
						
						// Primary LGUID gets new name and unid
						UpdateMappingRemapLong.execute(primaryLGUID, constantUNID, -27, folder, accountID, rr.guid);
					}
					
					// Point emails of this folder at the constant UNID
					UpdateFolderNameForEmails.execute(constantUNID, accountID, rr.guid);
					
					// For the primary row this is false, so the merge and delete steps only run
					// for the duplicates.
					if(rr.lguid != primaryLGUID ) // Copy over secondary folders to the primary one
					{
						// Change LGUIDs
						UpdateGudTimestampFolderId.execute(primaryLGUID, accountID, rr.lguid);
						UpdateEmailRecordMappingSetOODAndFolder.execute(primaryLGUID, accountID, rr.lguid);
						// Remove the secondary folder record
						DeleteRecordMappingByGUDRecordID.execute(accountID, rr.lguid);
						DeleteGudTimestampByID.execute(accountID, rr.lguid);
						DeleteGuidMappingWhereAccountIdLGUID.execute(accountID, rr.lguid);
					}
				}
			}
			TransactionManager.commitTransaction();
		} 
		catch(PersistenceException persistenceEx)
		{
			// A duplicate key cancels the sync
			if ( persistenceEx.isDuplicateKeyException() )
			{
				CanceledSyncException cancelSyncEx = new CanceledSyncException(
						"Canceling sync because of " + persistenceEx.getMessage() 
						+ " for accountId(" + accountID
						+ ") InfoType(" + -27 
						+ ") Domino Unid(" + constantUNID + ")", persistenceEx);

				if(XLog.isLoggable(XLog.FINE)) 
				{
					XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "migrateToConstantUNIDs", 4686 /* LOCATIONINFO */, 0, persistenceEx);
				}
				// A duplicate key is not treated as a plain failure. It ends the whole sync
				// instead of returning false.
				throw cancelSyncEx;
			}
			else // Some other error
			{
				isSuccess = false;

				if(XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "migrateToConstantUNIDs", 4691 /* LOCATIONINFO */, 0, persistenceEx);
				}
				// Rolling back here discards the changes for every folder, not just the one that
				// failed.
				TransactionManager.rollbackTransaction();
			}
		}// End of catch(PersistenceException persistenceEx)
		
		// This is true when the commit ran. It is false only for a persistence error that is not a
		// duplicate key.
		return isSuccess;
	}

	/**
	 * This routine finds any folder records that have a null name along with any messages 
	 * whose folder is missing, and queues renames, moves or deletes for them.
	 */
	public void checkForNullFolders(UserCacheManager.AccountIdCached acctId, 
							 		ModDocContainer modDocContainer, 
									ContentStore cs)
	{
		DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
		CAFSession cafSession = cs.getCafSession();
		// One counter is shared by both loops, so the refresh every tenth record carries on from
		// the first loop into the second.
		int i = 0;
		
		try
		{
			// First we check all folder records that have no name
			List<NullFolderNamesByUser.ResultRow> namelessFolders = 
				NullFolderNamesByUser.getArrayList(acctId.accountId);
			
			if(null != namelessFolders)
			{
				for(NullFolderNamesByUser.ResultRow namelessFolder : namelessFolders)
				{
					if(null!=cafSession)
					{
						// Refresh the session's access time every 10 records so it does not time out
						i++;
						if(i >= 10)
						{
							cafSession.setLastAccessTime();
							i = 0;
						}
					}
					try
					{
						boolean deleteFolder = false; 
						// Try to load the folder by its unique identifier (GUID)
						Document folderDoc = cs.getDocumentByGUID(namelessFolder.guid);
						// The note ID is read before the null check because the delete queued
						// below also uses it when the document is missing.
						int noteId = ContentStore.getIntNoteId(folderDoc);

						if(null != folderDoc)
						{
							String title = folderDoc.getItemValueString("$TITLE");
							
							// Drop everything from the first '|' on
							if(null != title)
							{
								int index = title.indexOf('|');
								// A title that begins with '|' becomes empty here, so it falls
								// into the "no usable title" branch.
								if(index>=0)
								{
									title = title.substring(0, index);
								}
							}

							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4749 /* LOCATIONINFO */, 0, "Folder '"+namelessFolder.guid+"' has Domino title '"+title+"'");
							}

							// Records whose title is null, empty or only whitespace get neither a
							// rename nor a delete, so they will show up again on the next check.
							if(null == title || title.isEmpty() || title.trim().isEmpty())
							{
								// No usable title: leave the record as it is
							}
							else if(ContentStore.isHiddenFolder(title)) // Protect system navigator folders 
							{
								// A nameless record that points at a hidden folder is deleted
								// rather than renamed.
								deleteFolder = true;
							}
							else
							{
								// Folder record has no name: rename it to its Domino title
								String newFolderName = BackEndMonitorFilter.dom2cafFolderName(title);
								// The timestamp is in whole seconds since the epoch, cut down to
								// an int.
								ModDocInfo mdi = modDocContainer.add(noteId, namelessFolder.guid, -27, false, false, false, true, false, (int)(System.currentTimeMillis() / 1000), 0, null, false, null, null, null);
								mdi.putItem(-302, newFolderName);

								if(XLog.isLoggable(XLog.FINEST))
								{
									XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4773 /* LOCATIONINFO */, 0, "Created a rename for folder record "+namelessFolder.guid+" to '"+newFolderName+"' since it has a null name. Here is MDI: "+mdi);
								}
							}
							// Only a loaded document is recycled. The not-found branch has nothing
							// to release.
							ContentStore.recycleDominoObject(folderDoc);
						}
						else
						{
							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4781 /* LOCATIONINFO */, 0, "Folder '"+namelessFolder.guid+"' not found in user's database");
							}
							deleteFolder = true;
						}
						
						// This is reached both for hidden folders and for folders missing from the
						// database.
						if(deleteFolder)
						{
							// Queue a delete for the folder record
							ModDocInfo mdi = modDocContainer.add(noteId, namelessFolder.guid, -27, true, false, false, false, false, (int)(System.currentTimeMillis() / 1000), 0, null, false, null, null, null);
							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4791 /* LOCATIONINFO */, 0, "Created a delete for folder record "+namelessFolder.guid+" since it has a null name. Here is MDI: "+mdi);
							}
						}
					}
					catch(CAException CaEx)
					{
						if(XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4800 /* LOCATIONINFO */, 0, CaEx);
						}
					}
					catch(NotesException notesEx)
					{
						if(XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4804 /* LOCATIONINFO */, 0, notesEx);
						}
					}
				}
			}
			
			///////////////////////////////////////////////////////////////////////////////////
			///////////////////////////////////////////////////////////////////////////////////
			// Now second, find any messages whose folder mapping is missing and move or delete them
			List<NullFolderMappingsByUser.ResultRow> results = null;
				
			results = NullFolderMappingsByUser.getArrayList(acctId.accountId);
				
			if(null != results)
			{
				Document folderDoc = null;
				View view = null;
				
				try
				{
					// Starting with an empty string means the first email always triggers a folder
					// lookup.
					String currentFolder = "";
						
					for(NullFolderMappingsByUser.ResultRow email: results)
					{
						if(null!=cafSession)
						{
							// Refresh the session's access time every 10 records so it does not time out
							i++;
							if(i >= 10)
							{
								cafSession.setLastAccessTime();
								i = 0;
							}
						}
								
						if(XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4829 /* LOCATIONINFO */, 0, "Account "+acctId+" has email UNID="+email.guid+" with folder="+email.folder);
						}
								
						// Try to load the email by its unique identifier (GUID)
						int noteId = 0;
						Document emailDoc = cs.getDocumentByGUID(email.guid);
						if(null != emailDoc)
						{
							noteId = ContentStore.getIntNoteId(emailDoc);
									
							// Look up the folder again only when it differs from the previous one
							if(null == email.folder || email.folder.isEmpty() || !currentFolder.equalsIgnoreCase(email.folder))
							{
								// The handles for the previous folder are released before new ones
								// are loaded. The view is only recycled inside this branch.
								if(null!= folderDoc)
								{
									folderDoc.recycle();
									folderDoc = null;
									if(null!=view)
									{
										view.recycle();
										view = null;
									}
								}
										
								currentFolder = "";
								if(null != email.folder)
								{
									// Get the email's folder from the database
									currentFolder = email.folder.trim();
									folderDoc = cs.getDocumentByGUID(currentFolder);
								}
										
								if(null == folderDoc)
								{
									// email.folder was not found. Ask the native layer which folder holds this note
									if(XLog.isLoggable(XLog.FINEST))
									{
										XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4866 /* LOCATIONINFO */, 0, "email.folder '"+email.folder+"' was not found");
									}
											
									// The native lookup writes the folder UNID into this builder
									// and returns whether it found one.
									StringBuilder sbFolderUnid = new StringBuilder();
									NativeAccess access = Dispatch.getNativeAccess();
									boolean bFoundFolder = access.findFolderForNoteId( 
											dbInfo.getServer(), 
											dbInfo.getPath(), 
											noteId, 
											sbFolderUnid);
											
									if(bFoundFolder)
									{
										// Load the folder found by the native lookup
										currentFolder = sbFolderUnid.toString();
										folderDoc = cs.getDocumentByGUID(currentFolder);
												
										if(null == folderDoc)
										{
											if(XLog.isLoggable(XLog.FINEST))
											{
												XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4878 /* LOCATIONINFO */, 0, "folder with UNID '"+currentFolder+"' was not found");
											}
										}
									}
									else
									{
										if(XLog.isLoggable(XLog.FINEST))
										{
											XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4883 /* LOCATIONINFO */, 0, "folder for email with noteId '"+Integer.toString(noteId, 16)+"' was not found");
										}
									}
								}
												
								if(null != folderDoc)
								{
									String title = folderDoc.getItemValueString( "$TITLE" );

									int index = title.indexOf('|');
									// Unlike the first loop, a '|' in position 0 is not cut off,
									// so a title such as "|x" is kept whole.
									if(index > 0)
									{
										title = title.substring(0, index);
									}
											
									// For a hidden folder no view is loaded, so the email is
									// queued for deletion below.
									if(ContentStore.isHiddenFolder(title))
									{
										// Protect system navigator folders
										if(XLog.isLoggable(XLog.FINEST))
										{
											XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4898 /* LOCATIONINFO */, 0, "view with title '"+title+"' is hidden");
										}
									}
									else if(title.isEmpty())
									{
										if(XLog.isLoggable(XLog.SEVERE))
										{
											XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4905 /* LOCATIONINFO */, 0, "Error in mail file: folder '"+currentFolder+"' exists but has no title." );
										}
										ContentStore.recycleDominoObject(emailDoc);
										// Stop checking the remaining emails
										break;
									}
									else
									{
										// Get its view object
										view = cs.getDatabase().getView(title);
										if(null == view)
										{
											if(XLog.isLoggable(XLog.FINEST))
											{
												XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4914 /* LOCATIONINFO */, 0, "view with title '"+title+"' was not found");
											}
										}
									}
								}
							}
						}
						else
						{
							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4922 /* LOCATIONINFO */, 0, "email with UNID '"+email.guid+"' was not found");
							}
						}
								
						// The view may still be the one loaded for an earlier email when this
						// email's folder matched it.
						if(null != emailDoc && null != view)
						{
							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4928 /* LOCATIONINFO */, 0, "Moving email to folder="+view.getName());
							}

							buildMDI(emailDoc, view, cs, modDocContainer, true);

							// Mark the email out of date
							CoreDB.setItemOOD(acctId.accountId, email.guid, -26);
						} 
						else
						{
							// Email or its folder view not found: queue a delete
							ModDocInfo mdi = modDocContainer.add(noteId, email.guid, -26, true, false, false, false, false, (int)(System.currentTimeMillis() / 1000), 0, "Memo", false, email.folder, null, null);
							if(XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4938 /* LOCATIONINFO */, 0, "Created a delete for record "+email.guid+" since folder '"+email.folder+"' could not be found. Here is MDI "+mdi);
							}
						}
						// Release the handle
						ContentStore.recycleDominoObject(emailDoc);
					}
					// This is counted only when the loop ends without an exception, including when
					// it ends through the break.
					Stats.inc("DB.Folders.Check.Repair.User.Total");
				}
				catch(CAException CaEx)
				{
					if(XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4949 /* LOCATIONINFO */, 0, CaEx );
					}
				}
				catch(NotesException notesEx)
				{
					if(XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4953 /* LOCATIONINFO */, 0, notesEx );
					}
				}
				finally
				{
					// The folder and view handles are released whether the loop finished, broke
					// out early or threw.
					try 
					{
						if(null!= folderDoc)
						{
							folderDoc.recycle();
							folderDoc = null;
							if(null!=view)
							{
								view.recycle();
								view = null;
							}
						}
					}
					catch (NotesException notesEx )
					{
						if(XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4972 /* LOCATIONINFO */, 0, notesEx );
						}
					}
				}
			}
		}
		catch (PersistenceException pEx)
		{
			if(XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "checkForNullFolders", 4980 /* LOCATIONINFO */, 0, pEx );
			}
		}
	}

}
