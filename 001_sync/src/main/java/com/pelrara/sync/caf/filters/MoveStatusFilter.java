/*
 * Re-keys moved items after a put: for each status reporting a move, a fresh server UID replaces
 * the item's LGUID. The stored mapping is moved from its old folder to "@OUTBOX" under the same
 * GUID. Each status is edited in place, and the source's count is returned unchanged.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.ServerUIDManager;
import com.pelrara.sync.logging.XLog;

public final class MoveStatusFilter extends AbstractPutFilter {
	
	public MoveStatusFilter(IEnumObject psrc, PutFilterInfo pfi) {
		super(psrc, pfi);
	}

	/**
    * @param chunk a chunk of data to add to
    * @return the number of objects in the chunk. Returns zero (0) at EOF
    */
	@Override
	public int Next(Object[] chunk) throws CAFException {
	
		String oldFolderName = null;
		long newLGUID = 0L;
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.filters",
								 "MoveStatusFilter", "Next", 49, 0);
		}
		int count = _source.Next(chunk);
		for (int i=0; i < count; i++) {
			try {
				if (chunk[i] instanceof ForceDeleteStatus) {
					ForceDeleteStatus esStat = (ForceDeleteStatus) chunk[i];
					if (esStat.getActionType() == IActionTypes.ACTIONTYPE_MOVE) {
						// A new UID is taken for every move status, even when the remap below then
						// fails.
						newLGUID = ServerUIDManager.getUID();
						// This default is kept only when the status URI is not a MappedURI.
						int infoType = -26;
						if (esStat.getURI() instanceof MappedURI) {
							oldFolderName = ((MappedURI)esStat.getURI()).getFolderName();
							infoType = ((MappedURI) esStat.getURI()).getInformationType();
						} else {
							oldFolderName = "";
							if (XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.caf.filters", 
									"MoveStatusFilter", "Next", 81, 0, 
									"ERROR: Returned URI is not a MappedURI");
							}
						}
						// Runs before setLGUID so the old LGUID can still be read from the status
						// to find the existing mapping.
						_ps.remapMappingData(esStat.getGUID(), oldFolderName, 
									esStat.getLGUID(), esStat.getGUID(), "@OUTBOX",
									infoType, newLGUID, _putFilterInfo.getDatabaseID());
						esStat.setLGUID(newLGUID);
					}
				} else if (XLog.isLoggable(XLog.FINEST)) {
					// Move statuses of any other Status type are only logged, and only when finest
					// logging is on.
					if (chunk[i] instanceof Status) {
						Status statusObj = (Status) chunk[i];
						if (statusObj.getActionType() == IActionTypes.ACTIONTYPE_MOVE) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.caf.filters",
									"MoveStatusFilter", "Next", 98, 0, 
									"Error: ACTIONTYPE_MOVE didn't return a RemapStatus Object");
							}
						}
					}
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.caf.filters",
									 "MoveStatusFilter","Next", 104, 0, e);
				}
				// A failed entry becomes null but still counts, so callers must skip null slots
				// within count.
				chunk[i] = null;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf.filters",
							 "MoveStatusFilter", "Next", 110, 0, count);
		}
		return count;
	}

}  // class MoveStatusFilter
