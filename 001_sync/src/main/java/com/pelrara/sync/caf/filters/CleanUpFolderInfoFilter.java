package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.util.IEnumObject;

/**
 *  Sets the database URI and parent folder name on each uploaded object. 
 */
public class CleanUpFolderInfoFilter extends AbstractPutFilter {
  public CleanUpFolderInfoFilter(IEnumObject psrc, PutFilterInfo pfi) {
    super(psrc, pfi);
  }

  @Override
  public int Next(Object chunk[]) throws CAFException {
    // Only the first count slots were filled by the source; later slots are left untouched.
    int count = _source.Next(chunk);
    for (int i = 0; i < count; i++) {
      try {
        SyncObj obj = (SyncObj) chunk[i];

        // Set the DatabaseURI to the correct one.  The actual database that has
        // this object.  Add the folder name into the DB info
        URI db = _putFilterInfo.getDatabaseURI();
        obj.setDatabaseURI(db);
        // A folder name of "." is treated as no folder, so the parent folder name is left as it
        // was.
        if ((db instanceof MappedURI) && (!((MappedURI) db).getFolderName().equals("."))) {
          obj.setParentFolderName(((MappedURI) db).getFolderName());
        }

      } catch (Exception e) {
        // A failing object is replaced in place by an error Status so the rest of the chunk still
        // goes through.
        Status currentStatus = new Status((short) 2, (short) 0);
        currentStatus.setErrorDesc("Filter exception: " + e);
        chunk[i] = currentStatus;
      }
    }
    return count;
  }
}
