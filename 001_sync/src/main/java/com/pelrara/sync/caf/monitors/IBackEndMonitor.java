/*
 * Operations a back-end monitor offers for moving data between a target database and the sync
 * layer: fetching updates in a time window, writing updates, fetching data items in full or
 * partial form, and building the filter chains applied to those streams. AbstractBackEndMonitor
 * provides the filter factories, while putUpdates and getUpdates come from its subclasses.
 */
package com.pelrara.sync.caf.monitors;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.filters.GetFilterInfo;
import com.pelrara.sync.caf.filters.PutFilterInfo;
import com.pelrara.sync.caf.util.IEnumObject;

import java.sql.Timestamp;

public interface IBackEndMonitor {

  public abstract IEnumObject getGetUpdatesFilters (IEnumObject objs, GetFilterInfo gfi) throws ComponentStoppedException;

  public abstract IEnumObject getPutUpdatesObjectFilters (IEnumObject objs, PutFilterInfo pfi) throws ComponentStoppedException;

  public abstract IEnumObject getPutUpdatesStatusFilters (IEnumObject stats, PutFilterInfo pfi) throws ComponentStoppedException;

  public abstract IEnumObject getGetDataItemsFilters (IEnumObject objects, GetFilterInfo gfi) throws ComponentStoppedException;

  public abstract IEnumObject putUpdates (MappedURI targetDB, IEnumObject objects, CAFSession session) throws CAFException;

  public abstract IEnumObject getUpdates (MappedURI targetDB, Timestamp since, Timestamp until, CAFSession session, boolean getFolders, Timestamp filterSince) throws CAFException;

  public abstract IEnumObject getDataItems (MappedURI targetDB, IEnumObject data, CAFSession session, boolean fullItems) throws CAFException;

}
