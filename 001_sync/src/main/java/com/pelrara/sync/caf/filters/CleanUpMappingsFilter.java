package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.util.IEnumObject;

/**
 * Used when a device uploads changes, it will make sure to remove the lguid to
 * guid map from the db.
 * 
 */
public final class CleanUpMappingsFilter extends AbstractPutFilter {
	public CleanUpMappingsFilter(IEnumObject psrc, PutFilterInfo pfi) {
		super(psrc, pfi);
	}

	@Override
	public int Next(Object[] chunk) throws CAFException {
		int count = _source.Next(chunk);
		// Write access is checked once per chunk; without it the mappings are kept but the
		// database URI and folder are still set.
		boolean authorized = ContentManager.checkWriteAccess(
				_putFilterInfo.getAuthToken(), _putFilterInfo.getDatabaseURI());

		for (int i = 0; i < count; i++) {
			try {
				SyncObj obj = (SyncObj) chunk[i];

				// Set the DatabaseURI to the correct one. The actual database that has
				// this object. Add the folder name into the DB info
				URI db = _putFilterInfo.getDatabaseURI();
				obj.setDatabaseURI(db);
				if ((db instanceof MappedURI)
						&& (!((MappedURI) db).getFolderName().equals("."))) {
					obj.setParentFolderName(((MappedURI) db).getFolderName());
				}

				String guid = obj.getGUID();

				if (authorized) {
					try {
						// A zero LGUID has no mapping to remove.
						if (obj.getLGUID() != 0)
							_ps.removeMapping(getAccountId(), obj.getLGUID());
					} catch (Exception e) {
						// A failed mapping removal swaps the object for a Status keeping its GUID
						// and LGUID, so the device can match the error to the item.
						Status currentStatus = new Status((short) 2, (short) 5);
						currentStatus.setGUID(guid, obj.getDatabaseURI());
						currentStatus.setLGUID(obj.getLGUID());
						chunk[i] = currentStatus;
					}
				}

			} catch (Exception e) {
				Status currentStatus = new Status((short) 2, (short) 0);
				currentStatus.setErrorDesc("Filter exception: " + e);
				chunk[i] = currentStatus;
			}
		}
		return count;
	}

}
