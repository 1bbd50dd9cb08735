/*
 * Queues record ids with their parent folder ids and hands them out in add order as delete
 * SyncObjs. Each object carries the folder name, info type and timestamp given to the constructor.
 */
package com.pelrara.sync.caf.util;

import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.SyncObj;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** Iterator for deleting lguids
 */
public class EnumDeletes implements IEnumObject {

	/* (non-Javadoc)
	 * @see com.pelrara.sync.caf.util.IEnumObject#Next(java.lang.Object[])
	 */
	@Override
	public int Next(Object[] chunk) {
		int retVal=0;
		// Stops early once the queue empties. A chunk of 3 with 2 ids queued returns 2, and later
		// calls return 0.
		for (int i=0; i<chunk.length;i++){
			if (lguidList.isEmpty())
			{
				return retVal;
			}
			// addLguid fills the two lists in pairs, so removing index 0 from both keeps each id
			// matched with its parent folder id.
			Long lguid = lguidList.remove(0);
			Long parentLguid = parentLguidList.remove(0);
			SyncObj so = new SyncObj();
			so.setLGUID(lguid);
			so.setActionType(IActionTypes.ACTIONTYPE_DELETE);
			so.setParentFolderName(folderName);
			so.setParentFolderLguid(parentLguid);
			so.setInformationType(infoType);
			so.setTimestamp(currentTime);
			chunk[i]=so;
			retVal++;
		}
		return retVal;
	}

	public EnumDeletes(int infoType, String folderName, Timestamp currentTime) {
		this.infoType = infoType;
		this.folderName = folderName;
		this.currentTime = currentTime;
	}

	public void addLguid(long lguid, long folderLguid) {
		lguidList.add(Long.valueOf(lguid));
		parentLguidList.add(Long.valueOf(folderLguid));
	}

	private final List<Long> lguidList = new ArrayList<Long>();
	private final List<Long> parentLguidList = new ArrayList<Long>();
	private final int infoType;
	private final String folderName;
	private final Timestamp currentTime;

}
