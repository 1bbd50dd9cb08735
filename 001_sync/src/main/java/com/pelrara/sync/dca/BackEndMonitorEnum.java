/*
 * Feeds changed sync objects for one content store to the caller in batches. Next fills the
 * caller's array from the session's SyncObjStore and keeps only the entries that
 * BackEndMonitorFilter accepts, stamping each one with the store's URI. When the array is still
 * not full, it asks native access for the next part of the modified-document list, converts that
 * part into the store and loops. The content store, filter and token are set through the protected
 * setters before Next runs; with no content store, Next returns -1. Cancellation, seen as a
 * missing store or a quit request, is thrown rather than returned as a count.
 */
package com.pelrara.sync.dca;

import com.pelrara.sync.caf.BackEndRegistry;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ModDocContainer;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.util.List;

public final class BackEndMonitorEnum implements IEnumObject {
   private String enumToken = null;
   /**
    * Only read when building log messages in Next.
    */
   private boolean firstSync = false;
   private final CAFSession cafSession;
   /**
    * Stays null until setContentStore runs, and a null here makes Next return -1 without touching
    * the array.
    */
   private ContentStore cs = null;
   private BackEndMonitorFilter filter = null;

   protected BackEndMonitorEnum(CAFSession cafSession) {
      this.cafSession = cafSession;
   }

   public void setFirstSync(boolean bFirstSync) {
      this.firstSync = bFirstSync;
   }

   @Override
   public int Next(Object[] data) throws CAFException {
      boolean bFinished = true;
      int dataCount = 0;
      boolean folderProcessed = false;

      try {
         if(this.cs != null) {
            SyncObjStore syncObjStore = BackEndManager.getSyncObjStore(this.cafSession);
            // A missing store for the session is taken as a canceled sync and raised as
            // CAFException.
            if(syncObjStore == null) {
               if(XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitorEnum", "Next", 103, 0, "syncObjStore is null, probably canceled sync.");
               }

               throw new CAFException("Synchronization Canceled!");
            } else {
               URI uri = this.cs.getURI();
               String foldername = this.filter.getFolderNamesFilter();
               List newData = null;

               // Loops until the array is full, the modified-document list is exhausted, or the
               // thread pool reports the current thread as unbound.
               do {
                  if(Dispatch.isQuitRequested(false)) {
                     throw new CanceledSyncException(MsgResource.getMessage("NTS_ADMN_009", Long.valueOf(Stats.getStat("PID").getLongValue())) + " detected by BackendMonitorEnum.Next");
                  }

                  // Requests no more than the free slots, so an array of 50 with 20 already filled
                  // asks for at most 30.
                  newData = syncObjStore.get(foldername, this.filter.getInfoTypeLookup(), data.length - dataCount);
                  if(null != newData) {
                     if(XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitorEnum", "Next", 131, 0, "Processing documents for folder=" + foldername + " infotype=" + this.filter.getInfoTypeLookup() + " Found " + newData.size() + " documents " + " firstSync=" + this.firstSync);
                     }

                     int i = 0;
                     int j = 0;
                     SyncObjWithDate syncObjWithDate = null;

                     // Stops at the end of the batch or when the array is full; both operands are
                     // free of side effects, so the non-short-circuit & gives the same result as
                     // &&.
                     while(i < newData.size() & j + dataCount < data.length) {
                        try {
                           syncObjWithDate = (SyncObjWithDate)newData.get(i);
                           if(XLog.isLoggable(XLog.FINEST)) {
                              XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitorEnum", "Next", 142, 0, "Processing document(" + i + ") for Doc=" + syncObjWithDate.getSyncObj().getGUID() + " infotype=" + this.filter.getInfoTypeLookup());
                           }

                           // Rejected entries do not advance j, so accepted objects stay packed
                           // without gaps in data.
                           if(this.filter.needsProcessing(syncObjWithDate, syncObjWithDate.isCompoundEntry())) {
                              SyncObj syncObj = syncObjWithDate.getSyncObj();
                              syncObj.setDatabaseURI(uri);
                              data[j + dataCount] = syncObj;
                              ++j;
                           } else if(XLog.isLoggable(XLog.FINEST)) {
                              XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitorEnum", "Next", 154, 0, "Skipping changes because it is out of date " + syncObjWithDate.getSyncObj() + ", filter=" + this.filter);
                           }
                        } catch (Exception ex) {
                           // A failure on one entry is logged with its GUID when known, and the
                           // loop continues with the next entry.
                           if(null != syncObjWithDate && null != syncObjWithDate.getSyncObj()) {
                              if(XLog.isLoggable(XLog.SEVERE)) {
                                 XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitorEnum", "Next", 162, 0, "Exception has been caught while processing documents.  FirstSync=false GUID= " + syncObjWithDate.getSyncObj().getGUID(), ex);
                              }
                           } else if(XLog.isLoggable(XLog.SEVERE)) {
                              XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitorEnum", "Next", 167, 0, "Exception has been caught while processing documents.  FirstSync=false GUID= unknown", ex);
                           }
                        }

                        ++i;
                     }

                     dataCount += j;
                  }

                  if(dataCount < data.length) {
                     // Not enough documents yet: fetch the next batch of modified documents if there are more
                     DispatchThreadData dispThread = Dispatch.getDispatchThreadData();
                     ModDocContainer modDocContainer = dispThread.getModDocContainer();
                     // A null container counts as finished, so the fetch below is skipped and the
                     // loop ends.
                     bFinished = null == modDocContainer || modDocContainer.isFinished();
                     if(XLog.isLoggable(XLog.FINER)) {
                        XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitorEnum", "Next", 191, 0, "More documents? InfoType=" + this.filter.getInfoTypeLookup() + ", " + "firstSync" + "=" + this.firstSync + " dataCount=" + dataCount + " current Count=" + data.length + " ModDocContainer" + (null != modDocContainer?".size=" + modDocContainer.getCount():"=null") + " finish=" + bFinished);
                     }

                     if(null != modDocContainer && !bFinished) {
                        Dispatch.getNativeAccess().getModifiedDocListContinued(modDocContainer);
                        int infoType = this.filter.getInfoTypeLookup();
                        BackEndMonitor beMon = (BackEndMonitor)BackEndRegistry.getInstance().lookupBackEndMonitor();
                        // counts[0] holds the converted documents and counts[1] the skipped ones,
                        // as the log line below reports.
                        int[] counts = beMon.convertMDI2SyncObjs(modDocContainer, this.cs, infoType, this.filter.getEarliestDateInterested());
                        // Stays unfinished while the last continuation produced documents, so the
                        // store is read once more even when the container already reports
                        // finished.
                        bFinished = modDocContainer.isFinished() && 0 == counts[0];
                        if(XLog.isLoggable(XLog.FINEST)) {
                           XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitorEnum", "Next", 207, 0, "ret Documents Count=" + counts[0] + " skipped documents=" + counts[1] + " Finished=" + bFinished + " " + "infoType" + "=" + infoType + syncObjStore);
                        }
                     }
                  }
               } while(dataCount < data.length && !bFinished && !ThreadPool.getInstance().isThreadUnbound());

               return dataCount;
            }
         }

         dataCount = -1;
      } catch (CanceledSyncException cancelSyncEx) {
         throw cancelSyncEx;
      } catch (CAFException cafe) {
         throw cafe;
      } catch (Exception ex) {
         // Any other failure is only logged; entries already written into data remain and their
         // count is returned.
         if(XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitorEnum", "Next", 232, 0, ex);
         }
      }

      return dataCount;
   }

   public ContentStore getContentStore() {
      return this.cs;
   }

   protected void setContentStore(ContentStore cs) {
      this.cs = cs;
   }

   protected void setEnumToken(String enumToken) {
      this.enumToken = enumToken;
   }

   protected void setFilter(BackEndMonitorFilter filter) {
      this.filter = filter;
   }

   @Override
   public String toString() {
      return "--- BackEndMonitor Enumeration. Token = " + this.enumToken + " ---:";
   }
}
