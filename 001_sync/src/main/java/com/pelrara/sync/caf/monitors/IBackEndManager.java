/*
 * Operations a back-end manager offers: opening and closing a session against a server URI,
 * checking database access for a credential, hard-deleting items after wrapping them in its
 * filter, and naming special folders. Items and results move as IEnumObject streams, and
 * AbstractBackEndManager supplies defaults for all of them except validateDBAccess.
 */
package com.pelrara.sync.caf.monitors;

import com.pelrara.sync.caf.AuthToken;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.ValidateDBInfo;
import com.pelrara.sync.caf.filters.PutFilterInfo;
import com.pelrara.sync.caf.util.IEnumObject;

public interface IBackEndManager {

  public abstract Status endSession (URI serverURI, AuthToken sessionToken, CAFSession session);

  public abstract IEnumObject getHardDeleteObjectFilters (IEnumObject guids, PutFilterInfo pfi) throws ComponentStoppedException;

  public abstract IEnumObject hardDelete (IEnumObject deleteItems) throws CAFException;

  public abstract String getSpecialFolderMapping (MappedURI targetDB, CAFSession session);

  public abstract Status startSession (URI serverURI, AuthToken authToken, CAFSession session);

  public abstract ValidateDBInfo validateDBAccess (URI uri, Credential credential, CAFSession session) throws CAFException;

}
