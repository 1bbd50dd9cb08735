package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages sending a notification to the device so that the server sync session does not time out.
 */
public class SyncHeartbeatManager
{
  /** The runnable that dequeues sync requests, and the map of syncs that are currently being performed,
   * keyed by user ID plus device ID.
   */
  SyncHeartbeatManagerRunnable shmRunnable = null;
  /**
   * Keys join userId and deviceId with no separator, so pairs such as "ab"+"c" and "a"+"bc" map to
   * the same entry; all access is guarded by synchronizing on this map.
   */
  Map<String,Set<NTSServletRequestSerializable>> mapSyncsRunning = new HashMap<String,Set<NTSServletRequestSerializable>>();

  private SyncHeartbeatManager()
  {
  }

  private static final SyncHeartbeatManager instance = new SyncHeartbeatManager();

  public static SyncHeartbeatManager getInstance()
  {
    return instance;
  }

  /**
   * Kicks off processing in this class so that sync heartbeat messages are sent at the right times.
   */
  public void startup()
  {
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.servlet",SyncHeartbeatManager.class.getSimpleName(), "startup", 70, 0);
    MainTaskUtil.setInitializationStatusMessage(null, true);  // make sure to clear out this status message too.
    // A runnable from an earlier startup is stopped, waiting up to 10 s, before the new one is
    // made, so two never dequeue at the same time.
    if ( null != shmRunnable )
    {
      shmRunnable.shutdown(10000);
    }
    shmRunnable = new SyncHeartbeatManagerRunnable();
    shmRunnable.startup();
    ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DELQ, null, null, "SyncHeartbeatManager", null, false, shmRunnable, null, null);
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLexiting("com.pelrara.sync.servlet",SyncHeartbeatManager.class.getSimpleName(), "startup", 80, 0);
  }

  private static final String SYNC_HEARTBEAT_MANAGER_DELAY_QUEUE_NAME = "SyncHeartbeatMgr-DelQ";

  /**
   * Shuts down processing in this class so that sync heartbeat messages are no longer sent at the right times.
   * @param msTimeToWait how long to wait for the shutdown to complete.
   */
  public void shutdown(long msTimeToWait)
  {
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.servlet",SyncHeartbeatManager.class.getSimpleName(), "shutdown", 92, 0, "Wait up to "+msTimeToWait+"ms");
    long timeStart = System.currentTimeMillis();
    // Clear out the map so that queued requests are ignored.
    synchronized(mapSyncsRunning)
    {
      // The map is cleared before the runnable stops, so anything it still dequeues finds no entry
      // and is ignored.
      mapSyncsRunning.clear();
    }
    // Now shutdown the shmRunnable
    if ( null != shmRunnable )
    {
      shmRunnable.shutdown(msTimeToWait);
      shmRunnable = null;
    }
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLexiting("com.pelrara.sync.servlet",SyncHeartbeatManager.class.getSimpleName(), "shutdown", 103, 0, "Wait up to "+msTimeToWait+"ms",
      "Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms");
  }

  /**
   * Prints information about how this class is processing.
   * @param tellCmd who is asking.
   */
  public void printStatus(AbstractAddinCommand tellCmd)
  {
    if ( null != shmRunnable )
    {
      shmRunnable.printStatus(tellCmd);
    }
  }

  /**
   * Enqueues a sync request so that a sync heartbeat is sent to the device and the server sync session does not time out.
   * @param sReq the sync request that started sync in the first place.
   * @param timeout the delay in ms before the sync heartbeat is sent
   */
  public void enqueueSyncRequest(NTSServletRequestSerializable sReq, long timeout)
  {
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.servlet",SyncHeartbeatManager.class.getSimpleName(), "enqueueSyncRequest", 131, 0,
      "userId="+sReq.userId, "deviceId="+sReq.deviceId, "collectionId="+sReq.collectionId, "timeout="+timeout);
    // With no runnable running, the request is not recorded, so nothing is queued before startup
    // or after shutdown.
    if ( null != shmRunnable )
    {
      synchronized(mapSyncsRunning)
      {
        Set<NTSServletRequestSerializable> setRequests = mapSyncsRunning.get(sReq.userId+sReq.deviceId);
        if ( null == setRequests )
        {
          setRequests = new HashSet<NTSServletRequestSerializable>();
          mapSyncsRunning.put(sReq.userId+sReq.deviceId, setRequests);
        }
        setRequests.add(sReq);  // A request equal to one already in the set is not added again
      }
      // Any earlier queued copy of the request is removed first, so each request has at most one
      // pending heartbeat and a new timeout replaces the old one.
      shmRunnable.removeObject(sReq);
      shmRunnable.enqueueObject(timeout, sReq);
    }
  }

  /**
   * These sync requests have finished so remove them from consideration. If the parameters match a non-zero number
   * of the current sync requests in progress, then the matching ones are removed.
   * @param userId the user ID of the sync that finished.
   * @param deviceId the deviceId of the sync that finished. If null, then all syncs by the user are removed.
   * @return the removed sync requests
   */
  public Set<NTSServletRequestSerializable> removeSyncRequests(String userId, String deviceId)
  {
    // Returns an empty set when not started or when nothing matches; the result is never null.
    Set<NTSServletRequestSerializable> resultSet = new HashSet<NTSServletRequestSerializable>();
    if (null != shmRunnable)
    {
      synchronized(mapSyncsRunning)
      {
        Set<String> keys = new HashSet<String>();
        if ( null == deviceId )
        {
          // Only the user Id passed, so match against all they have.
          for (Iterator<String> iterKeys = mapSyncsRunning.keySet().iterator(); iterKeys.hasNext(); )
          {
            String key = iterKeys.next();
            // The joined key must start with this userId and hold a request of this exact user, so
            // entries of other users whose ID starts with this userId are not picked up.
            if ( key.startsWith(userId) && containsUser(mapSyncsRunning.get(key), userId) )
            {
              keys.add(key);
            }
          }
        }
        else
        {
          keys.add(userId+deviceId);
        }
        for (Iterator<String> iterKeys = keys.iterator(); iterKeys.hasNext(); )
        {
          String key = iterKeys.next();
          Set<NTSServletRequestSerializable> setRequests = mapSyncsRunning.remove(key);
          if (null != setRequests)
          {
            resultSet.addAll(setRequests);
          }
        }
      }
    }
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLexiting("com.pelrara.sync.servlet",SyncHeartbeatManager.class.getSimpleName(), "removeSyncRequests", 200, 0,
      "userId="+userId, "deviceId="+deviceId, "resultSet size="+resultSet.size());
    return resultSet;
  }

  private static boolean containsUser(Set<NTSServletRequestSerializable> setRequests, String userId)
  {
    for (NTSServletRequestSerializable sReq : setRequests)
    {
      if ( userId.equals(sReq.userId) )
        return true;
    }
    return false;
  }

  /**
   * Dequeues sync requests and sends the sync heartbeat messages for them.
   */
  final class SyncHeartbeatManagerRunnable extends DelayQueueDequeueRunnable
  {
    public SyncHeartbeatManagerRunnable()
    {
      super(SYNC_HEARTBEAT_MANAGER_DELAY_QUEUE_NAME);
    }
    @Override
    public void run()
    {
      Thread.currentThread().setName(Thread.currentThread().getName()+"[SyncHeartbeatMgr]");
      super.run();
    }

    /**
     * Processes a dequeued sync request by sending a sync heartbeat and enqueueing the request again.
     * @param obj the dequeued sync request.
     */
    @Override
    public void processDequeuedObject(Object obj)
    {
      try
      {
        NTSServletRequestSerializable sReq = (NTSServletRequestSerializable)obj;
        XLog.setLoggingContext(sReq.userId, sReq.deviceId);
        try
        {
          boolean bRequestStillValid = false;
          synchronized(mapSyncsRunning)
          {
            // The entry is taken out first and put back only while it is non-empty, so a pair
            // whose last request has fired is left with no entry at all.
            Set<NTSServletRequestSerializable> setRequests = mapSyncsRunning.remove(sReq.userId+sReq.deviceId);
            if ( null != setRequests )
            {
              // A request no longer in its set was removed by removeSyncRequests or shutdown, so
              // this turns a stale queue entry into a no-op.
              bRequestStillValid = setRequests.remove(sReq);
              // If other syncs are still running for the userId/deviceId pair, then put them back into the map
              if ( !setRequests.isEmpty() )
              {
                mapSyncsRunning.put(sReq.userId+sReq.deviceId, setRequests);
              }
            }
          }
          // Only a request that was still in the map goes on below; any other is dropped and not
          // enqueued again.
          if ( !bRequestStillValid )
          {
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet","SyncHeartbeatManager$SyncHeartbeatManagerRunnable",
                    "processDequeuedObject", 259, 0, "Request was no longer in the map, so it is outdated and will be ignored");
            return;
          }

          // A request with no matching session is dropped and not enqueued again, which ends its
          // heartbeat cycle.
          List<SessionInfo> listSessionIDs = SIServer.sessionMgr.lookup(sReq.userId, sReq.deviceId, sReq.operationKey);
          if ( listSessionIDs.isEmpty() )
          {
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet","SyncHeartbeatManager$SyncHeartbeatManagerRunnable",
                    "processDequeuedObject", 267, 0, "No sync session, so this request is outdated and will be ignored");
            return;
          }

          Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
          if ( null == listener )
          {
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet","SyncHeartbeatManager$SyncHeartbeatManagerRunnable",
                    "processDequeuedObject", 274, 0, "No listener, so this request is outdated and will be ignored");
            return;
          }

          String manufacturerAddress = listener.getManufacturerAddress();
          if ( (null == manufacturerAddress) || (manufacturerAddress.isEmpty())  )
          {
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet","SyncHeartbeatManager$SyncHeartbeatManagerRunnable",
                    "processDequeuedObject", 281, 0, "Device does not contain a manufacturer address, so this request is outdated and will be ignored");
            return;
          }

          // Attempt to send the sync heartbeat.
          if ( AlertManager.getInstance().sendAlert_ContentAvailable(listener, 0) )
            Stats.inc(getStatName(listener.getManufacturerProviderId()));

          // Now put it back into the queue so that it will fire again.
          final long timeoutSyncHeartbeat = Configuration.NTS_SYNCML_HEARTBEAT_APNS_INTERVAL.getInt() * 1000L;
          // Firing at 90% of the configured interval sends the heartbeat before the interval runs
          // out; for example an interval of 60 s gives 54 000 ms.
          final long timeoutLessTenPercent = (9 * timeoutSyncHeartbeat)/10;  // Take away 10%.
          // The delay never drops below 1000 ms, so an interval of 0 or 1 s still gives a
          // one-second cycle instead of a busy loop.
          final long timeoutHeartbeat = 1000<timeoutLessTenPercent?timeoutLessTenPercent:1000;
          // And enqueue it again.
          enqueueSyncRequest(sReq, timeoutHeartbeat);
        }
        catch( Exception e)
        {
          // Note: Absorb any errors so that we don't stop this thread!
          if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.servlet","SyncHeartbeatManager$SyncHeartbeatManagerRunnable",
                  "processDequeuedObject", 307, 0, "Exception trying to build and send the sync heartbeat message", e);
        }
      }
      catch(Exception ex)
      {
        // Note: Absorb any errors so that we don't stop this thread! Do not queue the object since we did not manage to identify it!!
        if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.servlet","SyncHeartbeatManager$SyncHeartbeatManagerRunnable",
                "processDequeuedObject", 312, 0, "Problem handling a sync heartbeat message.", ex);
      }
    }
  } // SyncHeartbeatManagerRunnable

  String getStatName(int providerId)
  {
    switch(providerId)
    {
      case 200:
        return "SyncHeartbeat.Manufacturer.APNS.Apple.ToDo.Production";

      case 201:
        return "SyncHeartbeat.Manufacturer.APNS.Apple.ToDo.ProductionSandbox";

      case 210:
        return "SyncHeartbeat.Manufacturer.APNS.Apple.Verse.Citrix.Production";

      case 211:
        return "SyncHeartbeat.Manufacturer.APNS.Apple.Verse.Citrix.ProductionSandbox";

      case 220:
        return "SyncHeartbeat.Manufacturer.APNS.Apple.Verse.IBM.Production";

      case 221:
        return "SyncHeartbeat.Manufacturer.APNS.Apple.Verse.IBM.ProductionSandbox";

      case 300:
        return "SyncHeartbeat.Manufacturer.APNS.MaaS360.Production";

      case 302:
        return "SyncHeartbeat.Manufacturer.APNS.MaaS360.Development";

      case 600:
        return "SyncHeartbeat.Manufacturer.APNS.ThirdParty.Production";

      case 602:
        return "SyncHeartbeat.Manufacturer.APNS.ThirdParty.Development";
    }
    // Provider IDs not listed give null, which is then passed to Stats.inc as the stat name.
    return null;
  }

}
