package com.pelrara.sync.db;

import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.db.queries.InsertGudTimestampMove;
import com.pelrara.sync.db.queries.InsertLogSettings;
import com.pelrara.sync.db.queries.InsertRecordMappingMove;
import com.pelrara.sync.db.queries.InsertSyncTimestampMove;
import com.pelrara.sync.db.queries.InsertTsFieldNameMove;
import com.pelrara.sync.db.queries.LogSettingsSelectProperty;
import com.pelrara.sync.db.queries.MoveSelectPush;
import com.pelrara.sync.db.queries.MoveSelectTSGudTS;
import com.pelrara.sync.db.queries.MoveSelectTSRecordMap;
import com.pelrara.sync.db.queries.MoveSelectTSSyncTS;
import com.pelrara.sync.db.queries.MoveSelectTsFieldName;
import com.pelrara.sync.db.queries.MoveSelectTsFieldNameAll;
import com.pelrara.sync.db.queries.MoveSelectTsFieldNameId;
import com.pelrara.sync.db.queries.UpdateRecordMappingMigrateFolderGudRecMove;
import com.pelrara.sync.db.queries.UpdateTsGudTimestampMigrateFolderRecMove;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoveUserCommand extends MoveUser
{
	/**
	 * Maps old IDs (field name IDs, GUD record IDs and folder GUDs) to their IDs for the target
	 * account. It is shared across the move methods, so their call order matters.
	 */
	Map<Long, Long> gudMap = Collections.synchronizedMap(new HashMap<Long, Long>(300));
    /**
     * Maps old device IDs to newly allocated ones. It is filled by tsSyncTimestampMove and read by
     * tsRecordMappingMove.
     */
    final Map<Long, Long> devMap = Collections.synchronizedMap(new HashMap<Long, Long>(2));
    final Map<String, Integer> tableCountMap = Collections.synchronizedMap(new HashMap<String, Integer>(10));
    /**
     * Old folder GUDs that could not be translated when their child rows were inserted. They are
     * resolved after all GUD rows exist.
     */
    final Set<Long> missedEmailFolders = Collections.synchronizedSet(new HashSet<Long>());
    long oldAccId;
    long newAcctId;
    public ForeignUIDManager uidManager = null;
    public String user;
    
    /**
     * This is static, so setting it stops the move loops of every instance. Each loop checks it
     * along with Dispatch.isQuitRequested() before every row and returns false, leaving the rows
     * inserted so far in place.
     */
    public static boolean isQuitRequested = false;
    public boolean logSettingsMove(boolean isBVT)
    {
    	boolean isSuccess = true;
    	String pname = "UserFilter." + this.user;
    	
    	try
    	{
    		// Select from the source
    		LogSettingsSelectProperty.ResultRow logSetting = LogSettingsSelectProperty.getOneRow(pname);
        
        	// The source row is read before the BVT delete, so the value survives even when source
        	// and target rows are the same.
        	if ((isBVT)            )
        	{
        		logSettingsDelete(false);
        	}
            // Insert into the target, as long as the source had ROWs.
        	if(null == logSetting)
        	{
        		// No source setting counts as success, because there is nothing to move.
        		return true;
        	}
        	InsertLogSettings.executeMoveManager(pname,logSetting.pvalue);    
            
            if ( XLog.isLoggable(XLog.FINER) )
            {
                XLog.zIMPLfiner( "com.pelrara.sync.db", "MoveUserCommand", "logSettingsMove", 1794,0,"Inserting into target LogSettings table pname="+pname+" pvalue="+logSetting.pvalue); 
            }
    	}
    	catch(PersistenceException e)
    	{
        	isSuccess = false;
            if (XLog.isLoggable(XLog.SEVERE) )
            {
                XLog.zIMPLerror( "com.pelrara.sync.db", "MoveUserCommand", "logSettingsMove", 1798,0,e); 
            }
    	}

    	return isSuccess;
    }	
    
	/**
	 * Fills gudMap with old to target field name IDs, reusing an existing target ID for the same
	 * name and creating one only when it is missing. It must run before tsGudTimestampMove and
	 * tsRecordMappingMove, which translate type IDs through gudMap.
	 */
	public boolean tsFieldNameMove()
	{
  	    boolean isSuccess = true;
		try
		{
	        List<MoveSelectTsFieldNameAll.ResultRow> rs = MoveSelectTsFieldNameAll.getArrayList();
	        
	        for (MoveSelectTsFieldNameAll.ResultRow rrt : rs)
	        {
	            if (isQuitRequested || Dispatch.isQuitRequested())
	            {
	                isSuccess = false;
	                return isSuccess;
	            }
	            // Check to see if a mapping from the old TS_FIELD_NAME.TS_FIELD_NAME_ID to 
	            // the connected DB for the current user exists.
	        	if (gudMap.containsKey(rrt.tsFieldNameID))
	        	{
	                // This isn't an error so let's not clutter the log
	                if (XLog.isLoggable(XLog.FINER))
	                {
	                	XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsFieldNameMove", 1825, 0,"MoveUser: TS_FIELD_NAME_ID " + rrt.tsFieldNameID + " IS ALREADY MAPPED");
	                }	
	        	}
	        	else
	        	{
	        		MoveSelectTsFieldName.ResultRow tsFieldName = MoveSelectTsFieldName.getOneRow(rrt.tsFieldNameID); 
	        		// If the old ID has no TS_FIELD_NAME row, tsFieldName is null. The resulting
	        		// exception ends the whole loop and the method returns false.
	        		MoveSelectTsFieldNameId.ResultRow tsFieldNameId = MoveSelectTsFieldNameId.getOneRowMoveManager(tsFieldName.tsfieldname); 
	        		if(tsFieldNameId==null)
	        		{
	        			// There's no TsFieldName ID in the target database.  We'll create a record for it.
	    				long newGud = uidManager.getUID();
	    				// The mapping is recorded before the insert. If the insert throws, gudMap
	    				// still holds newGud even though no target row was written.
	    				gudMap.put(rrt.tsFieldNameID, newGud);
	    				InsertTsFieldNameMove.executeMoveManager(newGud, tsFieldName.tsfieldname);
	    				
	                    if (XLog.isLoggable(XLog.FINER))
	                    {
	    					XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsFieldNameMove", 1839, 0,"MoveUser: The needed field mapping is not present and so is being created.  FieldName: "+
	    							tsFieldName.tsfieldname +
	    							" Old: " + rrt.tsFieldNameID + 
	    							" New: " + newGud);
	                    }	
	        		}
	                else
	        		{
	                    if (XLog.isLoggable(XLog.FINER))
	                    {
	    					XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsFieldNameMove", 1844, 0,"MoveUser: Added the field mapping to gudMap. FieldName: "+
	    							tsFieldName.tsfieldname +
	    							" Old: " + rrt.tsFieldNameID + 
	    							" New: " + tsFieldNameId.tsfieldnameid);
	                    }
	        			gudMap.put(rrt.tsFieldNameID, tsFieldNameId.tsfieldnameid);
	        		}
	        	}
	        } 		
		}
		catch (Exception e)
		{
		    isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE)) 
	        {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsFieldNameMove", 1854, 0, "MoveUser: Exception during TS_FIELD move.", e);
	        }
		}
		return isSuccess;
	}
	public boolean tsGudTimestampMove(boolean isBVT)
	{
  	    boolean isSuccess = true;

		try
		{
			// Source rows are read before the BVT delete, so they are captured even if the delete
			// removes the same rows.
			List<MoveSelectTSGudTS.ResultRow> rs = MoveSelectTSGudTS.getArrayList(oldAccId);
    		if (isBVT) 
    		{
    			tsGudTimestampDelete(false);
    		}
            
            // This records the source row count, not the number inserted. A quit partway through
            // leaves this count unchanged.
            tableCountMap.put("TS_GUD_TIMESTAMP", rs.size());
            if (XLog.isLoggable(XLog.INFO))
            {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1879, 0, "MoveUser: TS_GUD_TIMESTAMP Count: " + rs.size());
            }
				
            if (rs.isEmpty())
            {
            	if (XLog.isLoggable(XLog.INFO))
            	{
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1882, 0, "MoveUser: No TS_GUD_TIMESTAMP records to move.");
            	}
            }
            else
            {
            	for (MoveSelectTSGudTS.ResultRow rrt : rs)
            	{
		            if (isQuitRequested || Dispatch.isQuitRequested())
		            {
		                isSuccess = false;
		                return isSuccess;
		            }
            		long newGud = uidManager.getUID();
    				/*
    				 * MAP: GUD
    				 */
    				gudMap.put(rrt.gudrecordid, newGud);
    				/*
    				 * MAP: Email folder GUD
    				 */
    				long folderGud;
    				// A folder row may come before or after its children in the result set. Only
    				// folders already moved get their new GUD here. The rest keep the old ID and
    				// are fixed up later in tsRecordMappingMove through missedEmailFolders.
    				if (gudMap.containsKey(rrt.foldergud)) 
    				{
    					folderGud = gudMap.get(rrt.foldergud);
    				}
    				else 
    				{
    					// The old ID is kept as a placeholder. 0 and -100 are stored unchanged and
    					// are never queued for remapping.
    					folderGud = rrt.foldergud;
    					// 0 and -100 are not real folders and need no remapping later
    					if (folderGud != 0L && folderGud != -100L)
    					{
    			           // This isn't an error so let's not clutter the log
    			           if (XLog.isLoggable(XLog.FINEST))
    			           {
    							XLog.zIMPLfinest("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1906, 0, "MoveUser: Missed Folder GUD " + folderGud + ".");
    			           }
    			           // Add to missedEmailFolders set.
    			           missedEmailFolders.add(folderGud);
    					}
    				}
    				// The row is written under newAcctId with a freshly allocated GUD. The old GUD
    				// survives only as a key in gudMap, which later methods use to translate
    				// references.
    				InsertGudTimestampMove.executeMoveManager(newAcctId, 
                        newGud,
                        gudMap.get(Long.valueOf(rrt.type)),
                        gudMap.get(Long.valueOf(rrt.folder)),
                        rrt.modtimeingud,
                        rrt.modtimeindevice,
                        rrt.modtimeinbe,
    					(int)rrt.logicaldel,
                        rrt.shortvale,
    					(int)rrt.hashcode,
                        rrt.cache1,
                        rrt.cache2,
                        rrt.cache3,    					
                        folderGud);   

                    if ( XLog.isLoggable(XLog.FINEST) )
                    {
    					XLog.zIMPLfinest("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1914, 0, "MoveUser: TS_GUD_TIMESTAMP: New Gud: " + newGud + " Type: " + gudMap.get(Long.valueOf(rrt.type)) + " New Folder Gud:" + folderGud);
                    }
            	}
                
                if (XLog.isLoggable(XLog.INFO))
                {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1917, 0, "MoveUser: Inserted " + rs.size() + " records into TS_GUD_TIMESTAMP.");
                }
            }
		}
		catch (Exception e)
		{
		    isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE)) 
	        {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsGudTimestampMove", 1923, 0, "MoveUser: Exception during TS_GUD_TIMESTAMP move.", e);
	        }
		}
		return isSuccess;
	}
	/**
	 * Move the TS_SYNC_TIMESTAMP rows and add them to the devices Set.
	 * 
	 * @return TRUE upon success, else FALSE
	 */
	public boolean tsSyncTimestampMove(boolean isBVT)
	{
  	    boolean isSuccess = true;
		Set<String> devices = new HashSet<String>();
        if (XLog.isLoggable(XLog.FINER))
        {
			XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1940, 0, "MoveUser: Starting with TS_SYNC_TIMESTAMP..");
        }

		try
		{
			List<MoveSelectTSSyncTS.ResultRow> rs = MoveSelectTSSyncTS.getArrayList(oldAccId);
    		if (isBVT) 
    		{
    			tsSyncTimestampDelete(false); 
    		}
            tableCountMap.put("TS_SYNC_TIMESTAMP", rs.size());
            if (XLog.isLoggable(XLog.INFO))
            {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1951, 0, "MoveUser: TS_SYNC_TIMESTAMP Count: " + rs.size());
            }
            if (rs.isEmpty())
            {
            	if (XLog.isLoggable(XLog.INFO))
                {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1954, 0, "MoveUser: No TS_SYNC_TIMESTAMP records to move.");
                }
            }
            else
            {
            	for (MoveSelectTSSyncTS.ResultRow rr : rs)
            	{
		            if (isQuitRequested || Dispatch.isQuitRequested())
		            {
		                isSuccess = false;
		                return isSuccess;
		            }
            		long newdevid = uidManager.getUID();
    				devMap.put(rr.devId, newdevid);
    				if (XLog.isLoggable(XLog.FINER)) 
    				{
    					XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1966, 0, "MoveUser: Adding " + rr.devId + " into devMap.");
    				}
    				InsertSyncTimestampMove.executeMoveManager(newAcctId, newdevid, rr.deviceName, rr.devDesc, rr.syncInGud, rr.syncCount);
    				devices.add(rr.deviceName);
            	} 
                
                if (XLog.isLoggable(XLog.INFO))
                {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1971, 0, "MoveUser: Inserted " + rs.size() + " rows into the TS_SYNC_TIMESTAMP table.");
                }
            }
		}
		catch (Exception e)
		{
		    isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE)) 
	        {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampMove", 1977, 0, "MoveUser: Exception during TS_SYNC_TIMESTAMP move.", e);
	        }
		}
		return isSuccess;

	}
	/**
	 * Copies TS_RECORD_MAPPING rows, translating device, GUD, folder and type through devMap and
	 * gudMap. Afterwards it rewrites the email folders that were left unmapped in both tables.
	 */
	public boolean tsRecordMappingMove(boolean isBVT)
	{
	    int trmOrphanCount = 0;
	    // Counter for the number of missed folder records that couldn't be mapped from the 
	    // TS_RECORD_MAPPING table to the TS_GUD_TIMESTAMP.
	    int missedFolderOrphan = 0;
  	    boolean isSuccess = true;
		try
		{
			List<MoveSelectTSRecordMap.ResultRow> rs = MoveSelectTSRecordMap.getArrayList(oldAccId);
    		if (isBVT) 
    		{
    			tsRecordMappingDelete(false);
    		}
            if (XLog.isLoggable(XLog.INFO))
            {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2002, 0, "MoveUser: TS_RECORD_MAPPING Count: " + rs.size());
            }
			if ( ! rs.isEmpty() )
            {
	            for (MoveSelectTSRecordMap.ResultRow rr : rs)
	            {
		            if (isQuitRequested || Dispatch.isQuitRequested())
		            {
		                isSuccess = false;
		                return isSuccess;
		            }
					/*
					 * MAP: device ID and GUD
					 */
					if (devMap.containsKey(rr.deviceid))
		            {
						long newdevid = devMap.get(rr.deviceid);
						if (gudMap.containsKey(rr.gudrecordid)) 
						{
							long newGud = gudMap.get(rr.gudrecordid);
							Long newFolderGud = gudMap.get(rr.folderGudRecordId);
							// -100 is kept as is, like in tsGudTimestampMove, because it is not a
							// real folder and is never a gudMap key. Any other unmapped folder,
							// including 0, falls back to 0.
							if (newFolderGud == null && rr.folderGudRecordId == -100L)
								newFolderGud = -100L;
							if (newFolderGud == null) 
							{
							    if ( rr.folderGudRecordId != 0L && XLog.isLoggable(XLog.INFO))
							    {								
									XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2032, 0, rr.folderGudRecordId + " cannot be mapped using parent folder 0 as backup.");
							    }
								newFolderGud = 0L;
							}
							long typeFieldID;
 							// An unknown type field ID is stored as 0 rather than failing the row.
 							if ( gudMap.get(Long.valueOf(rr.typeFieldId)) == null ) 
							{
 								typeFieldID = 0L;
							}
							else
							{
								typeFieldID = gudMap.get(Long.valueOf(rr.typeFieldId));
							}
 	          				if(XLog.isLoggable(XLog.FINER))
							{
			                     XLog.zIMPLfiner( "com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2039,0, "MoveUser: TS_RECORD_MAPPING: New Account Id: " + newAcctId + " New Gud: " + newGud + " New Device Id: " + newdevid + " New FolderGud: " + newFolderGud);
							}				
							InsertRecordMappingMove.executeMoveManager(newAcctId, newGud, newdevid, rr.deviceRecordId, rr.timesyncindevice,
									rr.timesent, rr.remember, rr.changeData, typeFieldID, newFolderGud);
						}
						else
						{
							if (XLog.isLoggable(XLog.INFO))
			                {
								XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2046, 0, "MoveUser: Record with LGUID "+rr.gudrecordid+" is not in TS_GUD_TIMESTAMP. Skipping.");
			                }								
							trmOrphanCount++;
						}
					} 
					else 
					{	
						if (XLog.isLoggable(XLog.INFO))
		                {
							XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2053, 0, "MoveUser: Device with deviceId "+rr.deviceid+" is not in TS_SYNC_TIMESTAMP. Skipping.");
		                }								
						trmOrphanCount++;
					}
				}
            }
            else
            {
            	if (XLog.isLoggable(XLog.INFO))
                {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2005, 0, "MoveUser: No TS_RECORD_MAPPING records to move.");
                }
            }
            if (XLog.isLoggable(XLog.INFO))
            {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2059, 0, "MoveUser: Inserted " + (rs.size()-trmOrphanCount) + " rows into the TS_RECORD_MAPPING table, omitting " + trmOrphanCount + " orphaned records.");
            }
            
            // This counts only rows actually inserted. For example, 50 source rows with 3 orphans
            // gives 47.
            tableCountMap.put("TS_RECORD_MAPPING", rs.size()-trmOrphanCount);
			/*
			 * UPDATE: Email folder GUID from RECORD_MAPPING & GUD_TIMESTAMP tables
			 */
			long emailType = OreDB.getFieldID("EMail").getValue();
			// Unboxing throws NullPointerException if the EMail field ID was never put into
			// gudMap; tsFieldNameMove must have run first. The exception lands in the catch below,
			// so the whole method reports false even though the TS_RECORD_MAPPING rows were
			// already inserted.
			long newEmailType = gudMap.get(emailType);
			
			if (XLog.isLoggable(XLog.INFO))
			{
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2067, 0, "MoveUser: Missed email folders: " + missedEmailFolders.size());
			}
			// Folders collected by tsGudTimestampMove whose GUD was not yet in gudMap at the time.
			// Rows that came later in that pass may have added them since, so each is looked up
			// again here. Folders still unmapped are only counted and left with their old ID.
			for (Long oldFolder : missedEmailFolders)
			{
		        if (isQuitRequested || Dispatch.isQuitRequested())
		        {
		            isSuccess = false;
		            return isSuccess;
		        }
				if (gudMap.containsKey(oldFolder))
				{							
					long newFolder = gudMap.get(oldFolder);
					if (XLog.isLoggable(XLog.INFO))
					{
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2077, 0, "MoveUser: Updated Gud for " + newAcctId + " new Folder Gud id is "+ newFolder);
					}
					// Both tables get the same rewrite from oldFolder to newFolder, restricted to
					// newAcctId and the new EMail type ID, so rows of other accounts or types keep
					// their folder value.
					UpdateRecordMappingMigrateFolderGudRecMove.executeMoveManager(newFolder, newAcctId, newEmailType, oldFolder);
					UpdateTsGudTimestampMigrateFolderRecMove.executeMoveManager(newFolder, newAcctId, newEmailType, oldFolder);

				}
				else
				{
					missedFolderOrphan++;
					if (XLog.isLoggable(XLog.FINER))
					{
						XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2086, 0, "MoveUser: Unable to map Email folder:" + oldFolder);
					}
				}
			}
			if (XLog.isLoggable(XLog.INFO))
			{
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2089, 0, "MoveUser: Updated " + (missedEmailFolders.size()-missedFolderOrphan) + " email folders for TS_RECORD_MAPPING/TS_GUD_TIMESTAMP records, ommiting " + missedFolderOrphan + " missed folder records.");
			}
		}
		catch (Exception e)
		{	
		    isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE)) 
	        {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsRecordMappingMove", 2096, 0, "MoveUser: Exception during TS_RECORD_MAPPING move.", e);
	        }
		}
		
		return isSuccess;
	}
    /**
     * Returns null if the query fails, so callers must handle null as well as an empty list.
     */
    public List<MoveSelectPush.ResultRow> prePushMove()
    {
    	List<MoveSelectPush.ResultRow> rs = null;
		try
		{
			rs = MoveSelectPush.getArrayList(oldAccId);
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE)) 
	        {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "prePushMove", 2111, 0, "MoveUser: Exception during Pre-PUSH move.", e);
	        }
		}
		return rs;
    }
}
