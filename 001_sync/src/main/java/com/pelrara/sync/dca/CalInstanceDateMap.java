package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.InsertCalInstanceMap;
import com.pelrara.sync.db.queries.SelectCalInstanceMap;
import com.pelrara.sync.db.queries.UpdateCalInstanceMap;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * The purpose of this class is to manage a database that maps the offset of device calendar items
 * and the dominoe's given date instances. These maps can be used to keep the instances at the expected dates and times 
 * on both domino and the device.
 */
public class CalInstanceDateMap {
	//logging component and class names
	private final static String LogComponent="com.pelrara.sync.dca";
	private final static String SrcClass="CalInstanceDateMap";

public static class InstMappingData {	
	private final static String SrcClass="CalInstanceDateMap$InstMappingData";

	Integer offset;
	List<Date> dominstdates;
	List<Date> deviceinstdates;
	String rrule;
	Date startDate;
	
	private InstMappingData(Integer offset, List<Date> dominstdates, List<Date> deviceinstdates, String rrule, Date startDate) {
		this.offset = offset;
		this.dominstdates = dominstdates;
		this.deviceinstdates = deviceinstdates;
		this.rrule = rrule;
		this.startDate = startDate;
	}

	/**
	 * Returns null for a null row, and also when either stored date blob cannot be deserialized,
	 * so callers see a corrupt row the same as no row.
	 */
	private static InstMappingData fromResultRow(SelectCalInstanceMap.ResultRow resultRow) {
		if (resultRow==null) {
			return null;
		}
		InstMappingData retVal=null;
		try {
			retVal = new InstMappingData(resultRow.offset,
					bytesToDates(resultRow.backend_dates), 
					bytesToDates(resultRow.device_dates),
					resultRow.rrule,
					new Date(resultRow.start_date));
		} catch (IOException ioe) {
		    if (XLog.isLoggable(XLog.SEVERE))
		    	XLog.zIMPLerror(LogComponent, SrcClass, "fromResultRow", 100, 0, "Unable convert DB data into InstMappingData",ioe);		
		} catch (ClassNotFoundException e) {
		    if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror(LogComponent, SrcClass, "fromResultRow", 105, 0, "Unable convert DB data into InstMappingData",e);
		}
		return retVal;
	}
	
	/**convert a date list to a byte array for saving to the db
	 */
	private static byte[] datesToBytes(List<Date> dates) throws IOException {
		ByteArrayOutputStream byteArrayOs=new ByteArrayOutputStream();
		ObjectOutputStream objectOs = new ObjectOutputStream(byteArrayOs);
		objectOs.writeObject(dates);
		objectOs.flush();
		return byteArrayOs.toByteArray();
	}
	/** convert a byte array from the database into an array list of Date objects
	 */
	@SuppressWarnings("unchecked")
	private static List<Date> bytesToDates(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream byteArrayIs=new ByteArrayInputStream(bytes);
		ObjectInputStream objectIs = new ObjectInputStream(byteArrayIs);
		return (List<Date>)objectIs.readObject();
	}

	/** look up one row from the database
	 * @param tsAccountId
	 * @param tsDeviceId
	 * @param apptunid
	 * @return InstMappingData if a match is found
	 */
	public static InstMappingData getMatch(long tsAccountId, DeviceID tsDeviceId, String apptunid) {
		try {
			// The lookup key is account, appointment UNID and device value; at most one row is
			// expected for that triple.
			SelectCalInstanceMap.ResultRow rr = SelectCalInstanceMap.getOneRow(tsAccountId,apptunid,tsDeviceId.getValue());
			return fromResultRow(rr);
		} catch (DBConnectionsAllUsedException e) {
		    if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo(LogComponent, SrcClass, "getMatch", 140, 0,e);
		} catch (PersistenceException e) {
		    if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror(LogComponent, SrcClass, "getMatch", 145, 0,e);
		}
		// A busy connection pool and a database error both come back as null, the same result as
		// "no mapping stored".
		return null;
	}

	private static void updateMap(
			long tsAccountId, 
			DeviceID tsDeviceId, 
			String apptunid,
			List<Date> dominstdates,
			List<Date> deviceinstdates, 
			Integer offset,
			String rrule,
			Date startDate)
		throws PersistenceException {
		try {
			UpdateCalInstanceMap.execute(
					offset.intValue(),
					datesToBytes(dominstdates),
					datesToBytes(deviceinstdates),
					rrule,startDate.getTime(),
					tsAccountId, 
					apptunid,
					tsDeviceId.getValue());
		} catch (IOException e) {
			String message = "error converting dates to save to database";
		    if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror(LogComponent, SrcClass, "updateMap", 164, 0, message, e);
			// Rethrown as PersistenceException so addOrUpdate ends in its rollback path instead of
			// committing a partial change.
			throw new PersistenceException(message,e);
		}
	}

	private static void insertMap(
			long tsAccountId, 
			DeviceID tsDeviceId, 
			String apptunid,
			List<Date> dominstdates,
			List<Date> deviceinstdates, 
			Integer offset,
			String rrule,
			Date startDate)
		throws PersistenceException{
		try {
			InsertCalInstanceMap.execute(
					tsAccountId, 
					apptunid,
					tsDeviceId.getValue(),
					offset.intValue(),
					datesToBytes(dominstdates),
					datesToBytes(deviceinstdates),
					rrule,
					startDate.getTime());
		} catch (IOException e) {
			String message = "error converting dates to save to database";
		    if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror(LogComponent, SrcClass, "insertMap", 184, 0, message, e);
			throw new PersistenceException(message,e);
		}
	}
	/** does the map update/add in a single transaction
	 * @param tsAccountId
	 * @param tsDeviceId
	 * @param apptunid
	 * @param dominstdates
	 * @param deviceinstdates
	 * @param offset
	 * @param rrule
	 * @return array where element 0 is false only if the stored data already matched
	 * and element 1 is true if the change is an add, not an update for the table.  This does not necessarily mean
	 * the offset has changed as an update by itself will return true in element 0 and
	 * we are not attempting to determine why the update occurred.
	 */
	public static boolean[] addOrUpdate(
			long tsAccountId, 
			DeviceID tsDeviceId, 
			String apptunid,
			List<Date> dominstdates,
			List<Date> deviceinstdates, 
			Integer offset,
			String rrule,
			Date startDate) {
		// Only a transaction started here is committed or rolled back here; an enclosing
		// transaction is left to its owner.
		boolean tempTransaction=false;
		boolean rc[] = new boolean[2];
		rc[0]=true;
		rc[1]=false;
		try {
			if (!TransactionManager.isTransactionStarted()) {
				tempTransaction=true;
				TransactionManager.startTransaction();
			}
			InstMappingData thisData=getMatch(tsAccountId, tsDeviceId, apptunid);
			if (thisData!=null) {
				// Every stored field must match for the write to be skipped; the stored rrule and
				// startDate must be non-null for these equals calls to succeed.
				if (thisData.deviceinstdates.equals(deviceinstdates)
					&&thisData.dominstdates.equals(dominstdates)
					&&thisData.offset.equals(offset)
					&&thisData.rrule.equals(rrule)
					&&thisData.startDate.equals(startDate)
					) {
					//no need to update anything
					rc[0]=false;
				} else {
					updateMap(tsAccountId,tsDeviceId,apptunid,dominstdates,deviceinstdates,offset,rrule,startDate);
				}
			} else {
				insertMap(tsAccountId,tsDeviceId,apptunid,dominstdates,deviceinstdates,offset,rrule,startDate);
				rc[1]=true;
			}
			if (tempTransaction) {
				TransactionManager.commitTransaction();
			}
		} catch (PersistenceException e) {
		    // A failed write is only logged, and rc still reports a change (and an add if the
		    // insert failed), so callers cannot tell it failed.
		    if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo(LogComponent, SrcClass, "addOrUpdate", 249, 0,e);
		} finally {
			// Runs after a successful commit as well; the rollback then has nothing pending, and
			// on failure it undoes the partial write.
			if (tempTransaction) {
				TransactionManager.rollbackTransaction();
			}
		}		
		return rc;
	}
} //end InstMappingData class

	/**
	 * Extract the needed domino data for a instanced item to create a mapping between the device and domino instances. 
	 * @param cs
	 * @param tsAccountId
	 * @param tsDeviceId
	 * @param masterDoc
	 * @param dates
	 * @param instdates
	 * @param startDatesOnNewRule
	 * @param instDatesOnNewRule
	 * @param rrule
	 * @return see return for addMapping
	 */
	public static boolean[] createOrUpdateInstanceDateMapping(ContentStore cs, long tsAccountId, DeviceID tsDeviceId, Document masterDoc, List<Date> dates, List<Date> instdates, List<Date> startDatesOnNewRule, List<Date> instDatesOnNewRule, String rrule) {
	    
		boolean rc[] = new boolean[2];
		rc[0] = false;
		rc[1] = false;
		Calendar cal=new GregorianCalendar();
		List<Date> newInstDatesInOrder=new ArrayList<Date>();
		String apptunid=null;
		boolean bDatesEqual=true;
		try {
		  	// Falls back to ILNT_ApptUNID when Apptunid is missing or empty; with neither item
		  	// apptunid stays null and no mapping is written.
		  	apptunid = masterDoc.getItemValueString("Apptunid");
		  	if (apptunid==null || apptunid.isEmpty()) 
		  	{
		  		if (masterDoc.hasItem("ILNT_ApptUNID"))
					apptunid=masterDoc.getItemValueString("ILNT_ApptUNID");
		  		else
		  			apptunid=null;
		  	}
		} catch (NotesException e) {
			if (XLog.isLoggable(XLog.SEVERE))
			    XLog.zIMPLerror(LogComponent, SrcClass, "createOrUpdateInstanceDateMapping", 315, 0, e);
			return rc;
		}
		
		// Size mismatch in either pair of lists means the dates cannot be paired by position, so
		// no mapping is attempted.
		if (instdates.size() != dates.size() || startDatesOnNewRule.size() != instDatesOnNewRule.size())	                    
	    {	        	
	        bDatesEqual = false;
	    }	                    
	     
	    if (bDatesEqual && apptunid != null) {
	    	/*
	    	 * Following loop ensures that the instdates are attached to the appropriate
	    	 * startDatesOnNewRule cause this data looses the order.
			 */			
	    	for (int i=0; i< dates.size(); i++) {
	    		boolean bMatchFound = false;
	    		for (int j=0; j < startDatesOnNewRule.size(); j++) {
	    			if (dates.get(i).equals(startDatesOnNewRule.get(j))) {
	    				newInstDatesInOrder.add(instDatesOnNewRule.get(j));
	    				bMatchFound = true;
	    				break;
	    			}
	    		}
	    		if (!bMatchFound)
	    		{
	    			//keep the positions aligned with dates
	    			newInstDatesInOrder.add(null);
	    		}
	    	}
	    	   		    	  	
	    	try 
		    {
		    	//Handle inserting instance offset data into table
		    	if(XLog.isLoggable(XLog.FINEST))
		    		XLog.zIMPLfinest(LogComponent, SrcClass, "createOrUpdateInstanceDateMapping", 355, 0, "INSTMAP-AddMapping from createOrUpdateInstanceDateMapping");
		    	// Domino instance dates are passed as instdates and device dates as the reordered
		    	// list, with dates as the fallback start dates.
		    	rc=addMapping(cs, tsAccountId, tsDeviceId, apptunid, cal, masterDoc, instdates, newInstDatesInOrder, dates, rrule);
		    } 
		    catch (Exception e) 
	   	    {
		    	if(XLog.isLoggable(XLog.SEVERE))
		    		XLog.zIMPLerror(LogComponent, SrcClass, "createOrUpdateInstanceDateMapping", 362, 0, e);
		    }
		} //completed the handling of Instance offset data
		return rc;
	}

	/**Given the date from domino, find the offset date on the device
	 * @param tsAccountId
	 * @param tsDeviceId
	 * @param apptunid
	 * @param cal a calendar that can be used in the process. Will reset the value
	 * @param domInstDate
	 * @return the device instance date
	 */
	public static Date getDeviceInstDate(long tsAccountId, DeviceID tsDeviceId, String apptunid, Calendar cal, Date domInstDate) {
		InstMappingData thisData = InstMappingData.getMatch(tsAccountId, tsDeviceId, apptunid);
		Date ret=null;
		if (thisData!=null) {
			if (thisData.dominstdates!=null) {
				// An exact stored instance date wins; only dates not stored fall back to the modal
				// offset.
				int idxThis = thisData.dominstdates.indexOf(domInstDate);
				if (idxThis>=0) {
					ret = thisData.deviceinstdates.get(idxThis);
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest(LogComponent, SrcClass, "getDeviceInstDate", 394, 0, "INSTMAP-Dom2Device1: Dom: " + domInstDate + ", Device: " + ret);
					return ret;
				}
			}
			cal.setTime(domInstDate);
			// Stored offset is domino minus device in milliseconds, so it is subtracted here, e.g.
			// domino 10:00 with offset 3600000 gives device 09:00.
			cal.add(Calendar.MILLISECOND, -1 * thisData.offset.intValue());
			ret = cal.getTime();
			if (XLog.isLoggable(XLog.FINEST))
    			XLog.zIMPLfinest(LogComponent, SrcClass, "getDeviceInstDate", 403, 0, "INSTMAP-Dom2Device2: Dom: " + domInstDate + ", Device: " + ret);						
			return ret;
		}
    	if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest(LogComponent, SrcClass, "getDeviceInstDate", 408, 0, "INSTMAP-Dom2Device3: Dom: " + domInstDate + ", Device: " + domInstDate);
		// With no stored mapping the date is returned unchanged.
		return domInstDate;
	}
	
	/**Given the date from the device, find the offset date on domino
	 * @param tsAccountId
	 * @param tsDeviceId
	 * @param apptunid
	 * @param cal a calendar that can be used in the process. Will reset the value
	 * @param devInstDate
	 * @return the domino instance date
	 */
	public static Date getDominoInstDate(long tsAccountId, DeviceID tsDeviceId, String apptunid, Calendar cal, Date devInstDate) {
		InstMappingData thisData = InstMappingData.getMatch(tsAccountId, tsDeviceId, apptunid);
		Date ret=null;
		if (thisData!=null) {
			if (thisData.deviceinstdates!=null) {
				int idxThis = thisData.deviceinstdates.indexOf(devInstDate);
				if (idxThis>=0) {
					ret = thisData.dominstdates.get(idxThis);
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest(LogComponent, SrcClass, "getDominoInstDate", 437, 0, "INSTMAP-Device2Domino1: Device: " + devInstDate + ", Dom: " + ret);
					return ret;
				}
			}
			cal.setTime(devInstDate);
			// Adding the offset is the inverse of the subtraction in getDeviceInstDate.
			cal.add(Calendar.MILLISECOND, thisData.offset);
			ret = cal.getTime();
			if (XLog.isLoggable(XLog.FINEST))
    			XLog.zIMPLfinest(LogComponent, SrcClass, "getDominoInstDate", 446, 0, "INSTMAP-Device2Domino3: Device: " + devInstDate + ", Dom: " + ret);						
			return ret;
		}
    	if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest(LogComponent, SrcClass, "getDominoInstDate", 451, 0, "INSTMAP-Device2Domino3: Device: " + devInstDate + ", Dom: " + devInstDate);
		return devInstDate;
	}

	/**perform the lookup for a rrule and start date
	 * @param tsAccountId
	 * @param tsDeviceId
	 * @param apptunid
	 * @return the stored mapping data, or null if none is found
	 */
	public static InstMappingData getRRuleInfo(long tsAccountId, DeviceID tsDeviceId, String apptunid) {
		return InstMappingData.getMatch(tsAccountId,tsDeviceId,apptunid);
	}
 

	/**Add a set of dates to the map
	 * @param cs
	 * @param tsAccountId
	 * @param tsDeviceId
	 * @param apptunid
	 * @param dominstdates
	 * @param deviceinstdates
	 * @param domstartdates
	 * @return array with boolean[2] where ele 0 is true if a change was detected and ele 1 is true if it was an add
	 * @throws Exception
	 */
	public static boolean[] addMapping(ContentStore cs, long tsAccountId, DeviceID tsDeviceId, String apptunid, Calendar cal, Document doc,
										List<Date> dominstdates, List<Date> deviceinstdates, List<Date> domstartdates, String rrule) 
		throws Exception {
		// Lists are modified in place below; callers must pass mutable lists and will see them
		// shortened.
		int numDates=dominstdates.size();
		boolean rc[] = new boolean[2];
		rc[0]=false;
		rc[1]=false;
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest(LogComponent, SrcClass, "addMapping", 490, 0, "INSTMAP-AddMapping; DomInst: " + dominstdates + ", Devinst: " + deviceinstdates + ", DomStart: " + domstartdates);
		//the lists must be non-empty and of the same size
		if (deviceinstdates.size()!=numDates || numDates==0) {
		    String message =  "CalInstanceDateMap.addMapping expects lists of equal size";
			throw new Exception(message);
		}			
		//Make the list where the offset is a count
		HashMap<Integer,Integer> offsets=new HashMap<Integer, Integer>();
		Integer maxCount=0;
		Integer currentMaxKey=0;
		Date rruleStartDate=null;
		// The device list is never empty past the check above, so the start date is the first
		// device instance date, or the first domino start date when that device date is null.
		if (!deviceinstdates.isEmpty() && deviceinstdates.get(0)!=null)
			rruleStartDate=deviceinstdates.get(0);
		else if (!dominstdates.isEmpty())
			rruleStartDate=domstartdates.get(0);
		for (int i=0; i<numDates; i++) {
			Date domdate=dominstdates.get(i);
			Date devdate=deviceinstdates.get(i);
			if (domdate==null) {
				domdate=domstartdates.get(i);
			}
			if (domdate!=null && devdate!=null) {
				cal.setTime(domdate);
				long ldom = cal.getTimeInMillis();
				cal.setTime(devdate);
				long ldev = cal.getTimeInMillis();
				// The difference is cast to int, so offsets beyond about 24.8 days overflow and
				// are counted under a wrong key.
				Integer diff = (int)(ldom-ldev);
				Integer occur=1;
				if (offsets.containsKey(diff)) {
					occur=(offsets.get(diff)+1);
				}
				offsets.put(diff, occur);
				// On a tie the offset counted first keeps the lead, since only a strictly higher
				// count replaces it.
				if (occur.intValue()>maxCount.intValue()) {
					maxCount=occur;
					currentMaxKey=diff;
				}
			}
		}
		// Zero means no position had both dates, so nothing is stored and rc reports no change.
		if (maxCount.intValue()==0) {
			//There are no good mappings
			return rc;
		} else {
			//remove the exceptions that are not the modal
			//offset. Do the loop backwards and do not increment
			//index so we can keep the lists in sync
			for (int i=numDates-1; i>=0; i--) {
				// Unlike the counting loop, a null domino date is not replaced by its start date
				// here, so such a pair is always dropped.
				Date domdate=dominstdates.get(i);
				Date devdate=deviceinstdates.get(i);
				if (domdate!=null && devdate!=null) {
					cal.setTime(domdate);
					long dommils = cal.getTimeInMillis();
					cal.setTime(devdate);
					long devmils = cal.getTimeInMillis();
					Integer thisDiff = (int)(dommils-devmils);
					if (thisDiff.equals(currentMaxKey)){
						//this one stays. 
						continue;
					}
					dominstdates.remove(i);
					deviceinstdates.remove(i);
				} else {
					dominstdates.remove(i);
					deviceinstdates.remove(i);
				}
			}			
		} 
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest(LogComponent, SrcClass, "addMapping", 583, 0, "INSTMAP-ActualMapping; Offset: " + currentMaxKey +", DomInst: " + dominstdates +
													", Devinst: " + deviceinstdates);	
		rc = InstMappingData.addOrUpdate(tsAccountId, tsDeviceId, apptunid, dominstdates, deviceinstdates, currentMaxKey, rrule, rruleStartDate);
		// Notices are touched only when the stored mapping changed and the device is Outlook or
		// supports calendar ghosting.
		if (rc[0] && (cs.getCafSession().getTssDeviceType().isOutlookDevice() || cs.getCafSession().supportsCalendarGhosting(false)))
		{
			String docChair=null;
			if (doc != null)
				docChair = cs.getFieldAsString(doc,"Chair");
		    else 		    	
		    	return rc;		    
			Document noticeDoc=null;
			String mailOwnerCN = Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN();
			if (EventUtil.isChairCompare(docChair, mailOwnerCN)) 
			{
				//only update notices if the mail owner is not the chair
				return rc;				
			}
			String apptType = doc.getItemValueString("AppointmentType");
			// Only AppointmentType "3" goes on to resync its notices.
			if ("3".equals(apptType))
			{				
				List<Document> notices = null;
				String reschWhich;
				try
				{					
					//get document
					notices = EventUtil.getNotices(apptunid,cs);	
	        		for ( int i = 0; i < notices.size(); ++i ) {
	        			noticeDoc = notices.get( i );
	        			if (noticeDoc != null)
	        			{
	        				reschWhich = noticeDoc.getItemValueString("RescheduleWhich");
	        				// Notices whose RescheduleWhich is "1" are left as they are.
	        				if (! reschWhich.equals("1"))
	        				{
	        					long now = new Date().getTime();        						
	        					//If there has been a change in the last 5 seconds, then don't change.
	        					//This is to prevent loops.
	        					if ((now - 5000) >= noticeDoc.getItemValueDouble("ILNT_ResyncNotice"))
	        					{
	        						//update document
	        						noticeDoc.replaceItemValue("ILNT_ResyncNotice",now);
	        						cs.updateDocument(noticeDoc);
	        					}
	        					else
	        					{
	        						if (XLog.isLoggable(XLog.FINEST))
	        							XLog.zIMPLfinest(LogComponent, SrcClass, "addMapping", 624, 0, "Notice with NoteId " + noticeDoc.getNoteID() + " was synced less than 5 seconds ago. Document will not be changed to prevent loop.");
	        					}
	        				}
	        				// Each notice is recycled whether or not it was updated.
	        				ContentStore.recycleDominoObject(noticeDoc);
	        			}
	        		}	        		
				}
				catch (NotesException ne)
				{
					// Only NotesException id 4812 is logged; any other id is caught and dropped
					// without a log entry.
					if((ne.id == 4812)) {
						//Non fatal, let sync continue.
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest(LogComponent, SrcClass, "addMapping", 641, 0, "Exception in addMapping" , ne);
					}
				}
			}
		}
		return rc;
	}

	/** see if we have the database schema that supports this.
	 * @return true if the CAL_INSTANCE_MAP table can be queried
	 */
	public static boolean checkDbSchemaForTable() {
		//run the SelectCalInstanceMap for the parameters we need.  If it throws
		//then we return false, logging whether the table or its columns are missing
		boolean retVal=false;
		try {
			// Dummy key values; only whether the query runs matters, not whether a row comes back.
			SelectCalInstanceMap.getOneRow(0, null, 0);
			retVal=true;
		} catch (DBConnectionsAllUsedException e) {
		    if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo(LogComponent, SrcClass, "checkDbSchemaForTable", 666, 0,e);
			return false;
		} catch (PersistenceException pe) {
			// SQL states 42X05, 42704 and S0002 with error 208 are treated as a missing table.
			if ("42X05".equalsIgnoreCase(pe.getSqlState()) //table does not exist
				||"42704".equalsIgnoreCase(pe.getSqlState())
				||("S0002".equalsIgnoreCase(pe.getSqlState()) && pe.getErrorCode()==208)) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest(LogComponent, SrcClass, "checkDbSchemaForTable", 674, 0,"CAL_INSTANCE_MAP table does not exist and so can not be used", pe);
			} else if ("42X04".equalsIgnoreCase(pe.getSqlState()) //column doesn't exist
					||"42703".equalsIgnoreCase(pe.getSqlState())
					||("S0001".equalsIgnoreCase(pe.getSqlState()) && pe.getErrorCode()==207)) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest(LogComponent, SrcClass, "checkDbSchemaForTable", 680, 0,"CAL_INSTANCE_MAP is missing all the columns needed and so can not be used", pe);
			} else {
			    if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror(LogComponent, SrcClass, "checkDbSchemaForTable", 685, 0, pe);
			}
			return retVal;
		}		
		return retVal;
	}

}
