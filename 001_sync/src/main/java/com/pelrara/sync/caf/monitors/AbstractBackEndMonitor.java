/*
 * Base class for a back-end monitor: it adds itself to and removes itself from BackEndRegistry,
 * and builds the filter chains that wrap object streams moving to and from the back end. Each
 * chain is a set of nested wrappers, with the outermost filter reading from the one inside it and
 * the innermost reading the caller's stream. Subclasses supply the actual updates, data items and
 * meeting-response handling.
 */
package com.pelrara.sync.caf.monitors;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.caf.BackEndRegistry;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.filters.FromLongGUIDFilter;
import com.pelrara.sync.caf.filters.GetAttachmentsFilter;
import com.pelrara.sync.caf.filters.GetDataItemsObjectsFilter;
import com.pelrara.sync.caf.filters.GetFilterInfo;
import com.pelrara.sync.caf.filters.GetFullAttachmentsFilter;
import com.pelrara.sync.caf.filters.GetUpdatesFilter;
import com.pelrara.sync.caf.filters.PutFilterInfo;
import com.pelrara.sync.caf.filters.ToLongGUIDFilter;
import com.pelrara.sync.caf.util.IEnumObject;

public abstract class AbstractBackEndMonitor extends AbstractBackEndAdapter implements IBackEndMonitor {

  public AbstractBackEndMonitor () {
    super ();
  }

  protected final void deRegisterMonitor (URI targetURI) {
    // Removal takes no URI, so targetURI has no effect here.
    BackEndRegistry.getInstance ().deleteBackEndMonitor ();
  }


  public IEnumObject getGetUpdatesFilters (IEnumObject objs, GetFilterInfo gfi) throws ComponentStoppedException {
    // objs are read through ToLongGUIDFilter first, and GetUpdatesFilter reads its output.
    return new GetUpdatesFilter (new ToLongGUIDFilter (objs, gfi), gfi);
  }

  public IEnumObject getPutUpdatesObjectFilters (IEnumObject objs, PutFilterInfo pfi) throws ComponentStoppedException {
    return new FromLongGUIDFilter (objs, pfi);
  }

  public IEnumObject getPutUpdatesStatusFilters (IEnumObject stats, PutFilterInfo pfi) throws ComponentStoppedException {
    return new ToLongGUIDFilter (stats, pfi);
  }

  public IEnumObject getGetDataItemsFilters (IEnumObject guids, GetFilterInfo gfi) throws ComponentStoppedException {
    // The ids are converted to long GUIDs, resolved to data-item objects, then passed through
    // GetAttachmentsFilter; the full variant below differs only in using GetFullAttachmentsFilter
    // for that last stage.
    return new GetAttachmentsFilter (new GetDataItemsObjectsFilter (new ToLongGUIDFilter (guids, gfi), gfi), gfi);
  }

  public IEnumObject getGetFullDataItemsFilters (IEnumObject guids, GetFilterInfo gfi) {
    return new GetFullAttachmentsFilter (new GetDataItemsObjectsFilter (new ToLongGUIDFilter (guids, gfi), gfi), gfi);
  }

  protected final void registerMonitor (URI targetURI) {
    // Reached from the adapter's setProperties, before the manager lookup.
    BackEndRegistry.getInstance ().addBackEndMonitor (this);
  }


  public abstract Status handleMeetingResponse (MappedURI targetDB, long np, String imapMsgUID, CAFSession session, ActionConstants.MeetingResponse response, String attendee, String organizer, String textResponse, String subject);


  public abstract IEnumObject getDataItems (MappedURI targetDB, IEnumObject guids, CAFSession session, boolean fullItems) throws CAFException;

}
