package com.pelrara.sync.servlet;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkManager
{
    /*
     * WorkerRunnable class: processes a single request.
     */
    protected class WorkerRunnable implements Runnable
    {
        final NTSServletRequestSerializable sReq;
        protected NTSServletResponseSerializable sRes;

        void cleanupOldRequestConnection(final String detectorId)
        {
            // The second argument is true only when requestAction is neither 2048 nor 4096, and is
            // not 64 with a positive syncWait; those cases take the other lookup variant of
            // getRequestTime. The result may be null, and every later use of it outside the debug
            // check is guarded.
            final RequestTimesManager.RequestTime requestTimeMostRecent = RequestTimesManager.getInstance().getRequestTime(sReq, 2048L != sReq.requestAction && 4096L != sReq.requestAction && (64L != sReq.requestAction || 0 >= sReq.syncWait));
            // A remaining time of zero or less, measured with the 100 passed to getTimeRemaining,
            // marks this request as past its timeout. That verdict decides which log text applies,
            // but in every branch the request is dropped and its connection cleaned up.
            final boolean isOlderThanTimeout = 0L >= WorkManager.getTimeRemaining(sReq, 100);
            // Sanity check
            if (Configuration.NTS_DEBUG_IS_REQUEST_OLD.getBoolean() && null != requestTimeMostRecent && requestTimeMostRecent.time - sReq.time <= 0L && !isOlderThanTimeout)
                if (isRequestOld("DebugIsRequestOld_" + detectorId))
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9294, 0, "Do we have a Java bug? isRequestOld()=true but this request really is not old as it is " + (requestTimeMostRecent.time - sReq.time) + "ms older than the most recent request for the same operation key (negative means it is NOT older).  requestTimeMostRecent.time=" + requestTimeMostRecent.time + " (" + new Date(requestTimeMostRecent.time) + "). sReq.time=" + sReq.time + " (" + new Date(sReq.time) + ").  requestTimeMostRecent.threadStr=" + requestTimeMostRecent.threadStr + ".  requestTimeMostRecent.requestStr=" + requestTimeMostRecent.requestStr + ".", new Exception("Check the call path for a Java bug"));
                }
                else
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9304, 0, "Do we have a Java bug? isRequestOld()=false but this function is only called from inside if(isRequestOld()) blocks, so how did we get here?  This request really is not old as it is " + (requestTimeMostRecent.time - sReq.time) + "ms older than the most recent request for the same operation key (negative means it is NOT older).  requestTimeMostRecent.time=" + requestTimeMostRecent.time + " (" + new Date(requestTimeMostRecent.time) + "). sReq.time=" + sReq.time + " (" + new Date(sReq.time) + ").  requestTimeMostRecent.threadStr=" + requestTimeMostRecent.threadStr + ".  requestTimeMostRecent.requestStr=" + requestTimeMostRecent.requestStr + ".", new Exception("Check the call path for a Java bug"));
                }
            // The registration flag decides the path: unregistering touches only
            // ConnectionManager's records, while an unregistered connection has no entry there and
            // must be aborted directly.
            if (sReq.isConnectionRegistered)
            {
                List<Connection> listConnections;
                // A connection already attached to the request is preferred. Otherwise
                // sRes.connectionKey is used to look up matches, and a null key gives an empty
                // list so nothing is unregistered.
                if (null != sReq.connectionRegistered)
                {
                    listConnections = new ArrayList<Connection>();
                    listConnections.add(sReq.connectionRegistered);
                }
                else if (null == sRes.connectionKey)
                    listConnections = new ArrayList<Connection>();
                else
                    listConnections = ConnectionManager.getInstance().getConnections(sReq.userId, sRes.connectionKey, false);
                if (isOlderThanTimeout)
                {
                    // An empty list means the connection was already unregistered elsewhere, so
                    // this path only logs.
                    if (listConnections.isEmpty())
                    {
                        if (XLog.isLoggable(XLog.FINE))
                            XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9341, 0, "This request for operation key " + sReq.operationKey + " is older than the timeout, so this request will be ignored.  The connection was already registered and has been unregistered, so nothing more will be done with ConnectionManager here.  This request: " + sReq);
                    }
                    else if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9347, 0, "This request for operation key " + sReq.operationKey + " is older than the timeout, so this request will be ignored.  The connection was already registered but has not been unregistered, so the connection will be unregistered here.  This request: " + sReq);
                }
                else if (listConnections.isEmpty())
                {
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9356, 0, "This request for operation key " + sReq.operationKey + " is " + (null == requestTimeMostRecent ? "unknown" : Long.valueOf(requestTimeMostRecent.time - sReq.time)) + "ms older than the most recent request for the same operation key, so this request will be ignored.  This was detected by " + detectorId + ".  The connection was already registered and has been unregistered, so nothing more will be done with ConnectionManager here.  Most recent request was from thread " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.threadStr) + ": " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.requestStr) + ".  This request: " + sReq);
                }
                else
                {
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9367, 0, "This request for operation key " + sReq.operationKey + " is " + (null == requestTimeMostRecent ? "unknown" : Long.valueOf(requestTimeMostRecent.time - sReq.time)) + "ms older than the most recent request for the same operation key, so this request will be ignored.  This was detected by " + detectorId + ".  The connection was already registered but has not been unregistered, so the connection will be unregistered here.  Most recent request was from thread " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.threadStr) + ": " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.requestStr) + ".  This request: " + sReq);
                }
                // Only ConnectionHTTP instances are unregistered; other connection types in the
                // lookup result are left untouched.
                if (!listConnections.isEmpty())
                    for (final Connection oldConnection : listConnections)
                        if (oldConnection instanceof ConnectionHTTP)
                            ConnectionManager.getInstance().unregisterConnection(oldConnection, oldConnection.userID, oldConnection.connectionKey, true, 1, true);
            }
            else
            {
                if (isOlderThanTimeout)
                {
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9395, 0, "This request for operation key " + sReq.operationKey + " is older than the timeout, so this request will be ignored.  The connection was not already registered, so it will be aborted here without registering it with ConnectionManager.  This request: " + sReq);
                }
                else if (XLog.isLoggable(XLog.FINE))
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9401, 0, "This request for operation key " + sReq.operationKey + " is " + (null == requestTimeMostRecent ? "unknown" : Long.valueOf(requestTimeMostRecent.time - sReq.time)) + "ms older than the most recent request for the same operation key, so this request will be ignored.  This was detected by " + detectorId + ".  The connection was not already registered, so it will be aborted here without registering it with ConnectionManager.  Most recent request was from thread " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.threadStr) + ": " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.requestStr) + ".  This request: " + sReq);
                // Just abort whole connection without unregistering it in ConnectionManager since it is not registered there...
                // A temporary connection object stands in for the unregistered connection
                final Connection connectionTemp = new ConnectionHTTP(null, sReq.requestAction, sReq.replyToIpAddress, sReq.replyToPortNumber, sReq.refId_RecipientOfSender, sReq.httpKey, sReq.syncWait);
                connectionTemp.userID = sReq.userId;
                connectionTemp.deviceID = sReq.deviceId;
                connectionTemp.resActions = sReq.responseAction;
                // The key is recomputed from the request fields, not read from sRes, because no
                // registered connection exists to supply one.
                connectionTemp.connectionKey = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId, sReq.deviceType, sReq.requestAction, sReq.command, sReq.collectionId, sReq.clientId);
                connectionTemp.operationKey = sReq.operationKey;
                ConnectionManager.getInstance().abortConnection(connectionTemp, 1);
            }
        }
    }
}
