package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.AuthToken;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.CAFSessionManager;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.BannedDocObjSelectByAccountIdByUnid;
import com.pelrara.sync.db.queries.InsertBannedDoc;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.dca.CGudRecordDetails;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.BannedDocObject;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns record IDs or record details from the source into GetDataItemsInfo requests, marking items
 * as deleted or banned and leaving out items owned by another back-end account.
 */
public final class GetDataItemsFilter extends AbstractPutFilter  {
	
	private final AuthToken fAuthToken;
	private final OrderedResultsGetFilter results;
	
	// Constructor.
	public GetDataItemsFilter(IEnumObject source, PutFilterInfo putFilterInfo, OrderedResultsGetFilter orderedResultsFilter) {
		
		super( source, putFilterInfo );
		fAuthToken = putFilterInfo.getAuthToken();			
		results = orderedResultsFilter;
	}
	
	/**
	 * Runs across every call to Next and is never reset.
	 */
	int order = 0; 
	
	@Override
	public int Next(Object[] newchunk) throws  CAFException {
		
		CAFSession _session = CAFSessionManager.getInstance().getSession((CAFSessionToken)fAuthToken);
	
		// Create a chunk of opaque objects with same length as output array
		Object[] chunk = new Object[ newchunk.length ];
	
		List<OrderedResultsInfo> cachedItems = new ArrayList<OrderedResultsInfo>();
		// Get next chunk of data.
		// At end-of-file, return zero.
		int i, j; 
	
		// Loops until at least one item is produced or the source is exhausted, so returning 0
		// always means end of data, never an all-filtered chunk.
		while (true) {
			int count = _source.Next(chunk);
				if (count <= 0) {
					j = count;
					break;
				}
			
			// Filter the items.
			j = 0;
			for (i=0; i<count; i++, order++) {
				CGudRecordDetails objRcrdDetails = null;
				if(chunk[i] instanceof CGudRecordDetails)
				{
					objRcrdDetails = (CGudRecordDetails )chunk[i];
				}
				else if (chunk[i] instanceof Long) {
					// We now have a guid.
					Long ltempguid = (Long) chunk[i];
					objRcrdDetails = new CGudRecordDetails(ltempguid,-1L);
					
				}
				
				if(objRcrdDetails == null)
				{
					// Any entry that is neither CGudRecordDetails nor Long stops the whole call
					// with an exception.
					throw new CAFException("Invalid item in enumerator: " + chunk[i]);
				}
				
				try {
					SelectGUIDFromAccountIdLGUID.ResultRow row = _ps.getGUIDFromLGuid(getAccountId(), objRcrdDetails.getGuidRecordID());

					BannedDocObject bannedDoc = null;
					
					// Banned doc support:
					// check if the originalGUID is on the banned doc table. 
					if ((null != row) && (Configuration.NTS_BANNED_DOC_LIMIT.getInt() > 0))
					{
						bannedDoc = BannedDocObjSelectByAccountIdByUnid.getOneRow(row.tsAccountID,row.guid);
						
						// Only a count strictly above the limit adds a row to the banned table;
						// the later check uses >=, so a stored entry at exactly the limit still
						// counts as banned.
						if ( row.fcount > Configuration.NTS_BANNED_DOC_LIMIT.getInt())
						{
							// the doc is in the guidmap and its fcount is greater than the limit
						
							if ( null==bannedDoc)
							{
								InsertBannedDoc.execute(row.guid, row.infoType,row.tsAccountID,row.fcount);
								
								bannedDoc= new BannedDocObject();
								bannedDoc.guid = row.guid;
								bannedDoc.infotype =row.infoType;
								bannedDoc.tsAccountID = row.tsAccountID;
								bannedDoc.fcount = row.fcount;
							}
							else
							{
								// already on the banned doc table... keep the largest fcount
								if (row.fcount > bannedDoc.fcount)
								{
									// Only the in-memory copy is raised; the stored row is not
									// updated here.
									bannedDoc.fcount = row.fcount;
								}
							}
							
						}
						
					} // -- end banned doc support --
					
					
					// Items whose back-end account differs from the syncing user's are filtered out
					if (row == null || row.tsAccountID == 0 || _session == null
							|| getAccountId() == row.tsAccountID) {
						// A missing GUIDMAP row or guid turns into a delete request, so the device
						// drops the item.
						if (row == null || row.guid == null) {
							// If no guid is present then mark the item as deleted.
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.caf.filters",
										"GetDataItemsFilter", "Next",
										163,
										0, "No corresponding entry in the GUIDMAP for the item requested. Generating a Delete SyncObj.");
							}
							newchunk[j++] = new GetDataItemsInfo(
									_putFilterInfo.getDatabaseURI(),
									null, true, false, objRcrdDetails.getGuidRecordID());
						} 
						else 
						{
							// Create GetDataItemsInfo and put it into newchunk instead of whole object. 
							// Will be used in GetDataItems.Next()
							
							// banned doc support - switch newchunk to banned doc
							if (null != bannedDoc && bannedDoc.fcount >= Configuration.NTS_BANNED_DOC_LIMIT.getInt() &&
									(Configuration.NTS_BANNED_DOC_LIMIT.getInt() > 0))
							{
								if (XLog.isLoggable(XLog.FINER)) XLog.zIMPLfiner("com.pelrara.sync.caf.filters", "GetDataItemsFilter", "Next", 
										173, 0, bannedDoc.guid + " is banned and will not be retrieved");
														
								
								newchunk[j++] = new GetDataItemsInfo(
										_putFilterInfo.getDatabaseURI(),
										null, false, true, objRcrdDetails.getGuidRecordID());

							}
							else
								
								newchunk[j++] = new GetDataItemsInfo(
										_putFilterInfo.getDatabaseURI(),
										row.guid, false, false, objRcrdDetails.getGuidRecordID(),objRcrdDetails.getFilterDate());
						}
					} else {
						// Items owned by another account produce no output entry, so j can stay
						// below count.
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.caf.filters",
									"GetDataItemsFilter", "Next",
									152,
									0,
									"Backend ID in database for this item is "  + row.tsAccountID + 
									" while the currently syncing user's backendid is " + getAccountId() + ".  Filtering this item");
						}
					}
				
				}
				catch(DBConnectionsAllUsedException dbe){
					// Swallow this exception, move onto the next item.
					if (XLog.isLoggable(XLog.INFO)) {
						XLog
								.zIMPLinfo("com.pelrara.sync.caf.filters",
										"GetDataItemsFilter", "Next",
										189,
										0, dbe);
					}
				}
				catch (PersistenceException pe) {
					// Swallow this exception, move onto the next item.
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog
								.zIMPLerror("com.pelrara.sync.caf.filters",
										"GetDataItemsFilter", "Next",
										193,
										0, pe);
					}
				}
			}
			
			//add order item to the results instance
			results.push(cachedItems);
			// cachedItems is always empty here, so an empty list is pushed for each source chunk
			// read.
			if (j != 0 ) { break; } // if zero items remaining and not end-of-data, refill chunk.
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf.filters", "GetDataItemsFilter", "Next",
					208, 0, j);
		}
		return j;
	}
}
