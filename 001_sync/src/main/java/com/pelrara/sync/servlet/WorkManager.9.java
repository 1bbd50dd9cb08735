package com.pelrara.sync.servlet;
import com.pelrara.sync.dca.access.BodyStreamConnector;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WorkManager {

    protected class WorkerRunnable implements Runnable {
        final NTSServletRequestSerializable sReq;
        protected NTSServletResponseSerializable sRes;

        /**
         * Hands the listener to the PushServer.
         * @param listener the listener to register; nothing is done if null
         * @param reason passed on to the PushServer
         * @param isDirtyBitsChanged passed on to the PushServer
         * @return false if there is no listener or no PushServer instance,
         * otherwise the result of the PushServer's setListener
         */
        private boolean callSetListener(
                final Listener listener,
                final String reason,
                final boolean isDirtyBitsChanged)
        {
            // A null listener is ignored and reported as false without touching the PushServer.
            if (null == listener) {
                return false;
            }

            final PushServer pushServer = PushServer.getInstance();
            if (null == pushServer) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "callSetListener", 8851, 0,
                        "PushServer instance is null");
                }
                return false;
            }

            return pushServer.setListener(listener, reason, isDirtyBitsChanged);
        }

        protected Set<String> getDSThreadTokensToClear(
            final NTSServletRequestSerializable sRequest,
            final Set<String> tokensInput)
        {
            // A null request or null or empty token set is returned as it is, not copied.
            if (null==sRequest || null==tokensInput || tokensInput.isEmpty()) {
                return tokensInput;
            }

            // Works on a copy so the caller's set is never changed.
            Set<String> tokensToClear = new HashSet<String>();
            tokensToClear.addAll(tokensInput);

            // For devices that sync in parallel, leave the other Sync operations of the same
            // user+device running instead of clearing them
            if ("Sync".equals(sRequest.command) && sRequest.deviceType.isEASDeviceThatSyncsInParallel()) {
                String operationKeyWithoutCollectionId = sRequest.calculateOperationKeyWithoutCollectionId("Sync");
                Iterator<String> iterTokens = tokensToClear.iterator();
                while (iterTokens.hasNext()) {
                    String opKey = iterTokens.next();
                    if (!opKey.equals(sRequest.operationKey) &&
                        opKey.startsWith(operationKeyWithoutCollectionId)
                    ) {
                        iterTokens.remove();
                    }
                }
            }
            // For MoveItems, only the Sync siblings whose key ends in 2, 3 or 5 after the prefix
            // are taken out of the set to clear.
            if ("MoveItems".equals(sRequest.command) && sRequest.deviceType.isEASDeviceThatSyncsInParallel()) {
                String operationKeyWithoutCollectionId = sRequest.calculateOperationKeyWithoutCollectionId("Sync");
                Iterator<String> iterTokens = tokensToClear.iterator();
                while (iterTokens.hasNext()) {
                    String opKey = iterTokens.next();
                    if (!opKey.equals(sRequest.operationKey) &&
                        opKey.startsWith(operationKeyWithoutCollectionId) &&
                        (opKey.equals(operationKeyWithoutCollectionId + "2") ||
                         opKey.equals(operationKeyWithoutCollectionId + "3") ||
                         opKey.equals(operationKeyWithoutCollectionId + "5")))
                    {
                        iterTokens.remove();
                    }
                }
            }

            // Builds the prefixes of the operations whose threads may be cleared; the MoveItems
            // prefix is added only if some collection in the dash-separated id is Email, or if
            // there is no collection id.
            Set<String> setOperationKeys = new HashSet<String>();
            if (!tokensToClear.isEmpty()) {
                setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("Sync"));
                setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("FolderSync"));
                setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("FolderCreate"));
                setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("FolderDelete"));
                setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("FolderUpdate"));
                if (null != sRequest.collectionId) {
                    String[] collectionIdArr = sRequest.collectionId.split("-");
                    for (String _collectionId : collectionIdArr) {
                        String cc = ActiveSyncConstants.convertCollectionIDToClass(_collectionId);
                        if ("Email".equals(cc)) {
                            setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("MoveItems"));
                            break;
                        }
                    }
                }
                else {
                    setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("MoveItems"));
                }

                // Keep only the tokens that belong to one of the applicable operations
                Iterator<String> iterTokens = tokensToClear.iterator();
                while (iterTokens.hasNext()) {
                    String opKey = iterTokens.next();
                    boolean isApplicable = false;
                    for (String opKeyApplicable : setOperationKeys) {
                        // The match is by prefix, so any key that starts with an applicable
                        // operation key counts.
                        if (opKey.startsWith(opKeyApplicable)) {
                            isApplicable = true;
                            break;
                        }
                    }
                    if (!isApplicable) {
                        iterTokens.remove();
                    }
                }
            }

            return tokensToClear;
        }

        /**
         * Check to see if a data-sync thread is running for a specific operation key,
         * optionally unbinding it, and wait a bounded time for it to finish.
         *
         * @return true if no such thread is running or it finished in time; false if
         * a server-unavailable response was built instead
         * @param bReapedSession - true if the attempt to connect is following a session that was reaped; only logged.
         */
        private boolean isDSThreadClear(
                final String operationKey,
                final boolean bPerformUnbind,
                final boolean bReapedSession)
        {
            long timeStart = System.currentTimeMillis();
            // Pool type 0 is looked up by operation key; no name means no thread holds the key, so
            // there is nothing to wait for.
            String existingDSThreadName = ThreadPool.getInstance().getThreadName(0, operationKey);
            if (null == existingDSThreadName) {
                return true;
            }
            if (bPerformUnbind) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                        "isDSThreadClear", 9020, 0,
                        "Unbinding existing DS thread " + existingDSThreadName + " with token " + operationKey
                        + " and stack:\n" + ThreadPool.getInstance().getThreadStackByToken(0, operationKey));
                }
                // The unbind comes before the wait so the old thread can be told to stop, and its
                // heartbeat, busy state and body stream are released here, not by the new request.
                ThreadPool.getInstance().unbind(0, operationKey);
                WorkManager.unregisterSyncMLHeartbeat(this.sReq);
                BusySession busySession = (BusySession) ThreadPool.getInstance().getThreadData(0,
                    operationKey, BusySession.THREAD_DATA_KEY);
                if (null != busySession) {
                    BusySignaller.getInstance().removeBusy(busySession, 5000L);
                }
                // This looks up the body stream under this request's own operation key, not under
                // the key that was passed in.
                BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(
                    0, sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
                if (null != bsc) {
                    bsc.stop();
                }
            }

            // If too many WD threads are in use, don't wait
            int numWDThreadsAllocated = ThreadPool.getInstance().getAllocatedThreadCount(3);
            // Compares the configured percent against the share of type-3 threads in use, e.g. 80
            // percent configured with 9 of 10 allocated gives 0.8 < 0.9, so no waiting is allowed.
            if (Configuration.NTS_TIMED_WAIT_DS_THREAD_CLEAR_WD_THREAD_PCT.getInt()/100.0 <
                    numWDThreadsAllocated*1.0/(ThreadPool.getInstance().getMaxThreads(3)*1.0))
            {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                        "isDSThreadClear", 9070, 0,
                        "Thread " + existingDSThreadName + " with token " + operationKey + " is still running for the user+device (was reaped? " +
                        bReapedSession + "), but more than " +
                        Configuration.NTS_TIMED_WAIT_DS_THREAD_CLEAR_WD_THREAD_PCT.getInt() +
                        " percent of the " + ThreadPool.getInstance().getTypeName(3) +
                        " threads are in use (" + numWDThreadsAllocated + ") so we are not allowed to wait.  Please retry later.  Thread details:\n" +
                        ThreadPool.getInstance().getThreadStackByToken(0, operationKey));
                }
                // Both failure paths turn off isAllowedXIgnoreFailover before building the
                // server-unavailable response.
                sRes.isAllowedXIgnoreFailover = false;
                WorkManager.buildServerUnavailableResponse(sReq, sRes,
                    MsgResource.getDeviceMessage("ESM_WEB_018_CANNOT_START_DS_THREAD", sReq.userLocale),
                    "Too many (" + numWDThreadsAllocated + ") " +
                        ThreadPool.getInstance().getTypeName(3) +
                        " threads in use to wait for thread " + existingDSThreadName + " to complete.",
                    "Too many " + ThreadPool.getInstance().getTypeName(3) +
                        " threads in use to wait for " +
                        ThreadPool.getInstance().getTypeName(0) + " thread to complete.");
                return false;
            }

            // Now truly waiting...
            long timeRemaining = Math.min(Configuration.NTS_TIMED_WAIT_DS_THREAD_CLEAR_MAX_TIME.getLong(), WorkManager.getTimeRemaining(sReq,
                Configuration.NTS_TIMED_WAIT_DS_THREAD_CLEAR_REQUEST_TIME_PCT.getInt()));
            // Names are compared only up to the first ']' so that a change of token is seen as a
            // different thread, while text after the bracket is ignored.
            String existingDSThreadNameNormalized = getNormalizedDSThreadName(existingDSThreadName);
            String currentDSThreadNameNormalized = getNormalizedDSThreadName(ThreadPool.getInstance().
                getThreadName(0, operationKey));
            // Waits in 1-second steps while the same normalized name still holds the token; a
            // rotated token, a cleared thread or a quit request ends the wait early.
            while (0 < timeRemaining &&
                null!=currentDSThreadNameNormalized &&
                existingDSThreadNameNormalized.equals(currentDSThreadNameNormalized) &&
                !Dispatch.isQuitRequested(false))
            {
                try {
                    Thread.sleep(1000);
                    timeRemaining -= 1000;
                }
                catch (InterruptedException e) {
                    // An interrupt still uses up one second of the budget, so repeated interrupts
                    // cannot keep the loop running forever.
                    timeRemaining -= 1000;
                }
                currentDSThreadNameNormalized = getNormalizedDSThreadName(ThreadPool.getInstance().
                    getThreadName(0, operationKey));
            }
            // A null current name means the thread finished, even if the budget reached zero on
            // the last pass; only a still-running thread with no time left fails.
            if (null != currentDSThreadNameNormalized && 1>timeRemaining) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                        "isDSThreadClear", 9119, 0,
                        "Thread " + existingDSThreadName + " with token " + operationKey + " is still running (after " +
                        (System.currentTimeMillis()-timeStart) + "ms) for the user+device (was reaped? " + bReapedSession + ").  Please retry later.  Thread details:\n" +
                        ThreadPool.getInstance().getThreadStackByToken(0, operationKey));
                }
                sRes.isAllowedXIgnoreFailover = false;
                WorkManager.buildServerUnavailableResponse(sReq, sRes,
                    MsgResource.getDeviceMessage("ESM_WEB_018_CANNOT_START_DS_THREAD", sReq.userLocale),
                    "Timed out waiting for thread " + existingDSThreadName + " to complete.",
                    "Timed out waiting for " +
                        ThreadPool.getInstance().getTypeName(0) + " thread to complete.");
                return false;
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                    "isDSThreadClear", 9134, 0,
                    "Thread " + existingDSThreadName + " with token " + operationKey + " is done running after " +
                    (System.currentTimeMillis()-timeStart) + "ms for the user+device (was reaped? " + bReapedSession + ").");
            }
            return true;
        }

        /**
         * Normalize DS thread names, for purposes of trying to wait for them to rotate.
         * The name is cut after the first closing bracket, e.g. CommandName[token],
         * so that the comparison fails if the token has rotated.
         */
        protected String getNormalizedDSThreadName(String threadName) {
            // A null or empty name is returned as it is, so the caller's null check still means
            // that no thread holds the token.
            if (null==threadName || threadName.isEmpty()) return threadName;
            int indexBrace = threadName.indexOf(']');
            if (-1==indexBrace) return threadName;
            return threadName.substring(0,indexBrace+1);
        }

        /**
         * Check to see if the request is older than the most recent request for the same
         * operation key, or older than the request timeout
         * @return true if this request is old
         */
        boolean isRequestOld(String checkpoint) {
            // The timeout check is skipped only for the configured monitor user on a LotusLive
            // install; the check against the newest request always runs.
            if (!Configuration.isInstallLotusLive() || !Configuration.NTS_SAAS_MONITOR_USERID.getString().equalsIgnoreCase(sReq.userId)) {
                // Note if the request is older than the timeout anyway, respond appropriately
                if (0L >= WorkManager.getTimeRemaining(sReq, 100)) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                            "isRequestOld", 9187, 0,
                            "At checkpoint " + checkpoint + ", this request for operation key " + sReq.operationKey +
                                " is older than the timeout.  This request: " + sReq);
                    }
                    String msgUsage = "At checkpoint " + checkpoint + ", this request for operation key " + sReq.operationKey +
                        " is older than the timeout.";
                    try {
                        // The usage text is URL-encoded; if UTF-8 were not supported, the raw text
                        // is appended instead.
                        Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode(msgUsage, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException e) {
                        Dispatch.getDispatchThreadData().appendAdditionalUsageText(msgUsage);
                    }
                    WorkManager.getBytesSafe(sRes,
                        MsgResource.getDeviceMessage("ESM_WEB_016_REQUEST_IS_TIMED_OUT", sReq.userLocale, sReq.operationKey),
                        "text/plain; charset=UTF-8",
                        "text/plain");
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgUsage);
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "This request is older than the timeout and will be ignored.");
                    sRes.status = 409;
                    // The response body is set to null after getBytesSafe has run, and lastMessage
                    // marks this as the final reply for the request.
                    sRes.body = null;
                    sRes.lastMessage = true;
                    return true;
                }
            }
            // The flag tells the request-times manager whether to compare this request; actions
            // 2048 and 4096 are never compared, and action 64 is compared only when syncWait is
            // zero or less.
            RequestTimesManager.RequestTime requestTimeMostRecent = RequestTimesManager.getInstance().isRequestOld(
                sReq,
                (2048L != sReq.requestAction &&
                 4096L != sReq.requestAction &&
                 (64L != sReq.requestAction ||
                  0 >= sReq.syncWait)));
            if (null!=requestTimeMostRecent) {
                // A positive diff means a newer request with the same key has already arrived,
                // e.g. 1500 ms after this one, so this request is answered with 409 and ignored.
                long diff = requestTimeMostRecent.time-sReq.time;
                boolean isOld = diff>0;
                if (isOld) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                            "isRequestOld", 9233, 0,
                            "At checkpoint " + checkpoint + ", this request for operation key " +
                            sReq.operationKey + " is " + diff + "ms older than the most recent request for the same operation key.  " +
                            "Most recent request was from thread " +
                            requestTimeMostRecent.threadStr + ": " + requestTimeMostRecent.requestStr +
                            ".  This request: " + sReq);
                    }

                    String msgUsage = "At checkpoint " + checkpoint + ", this request for operation key " + sReq.operationKey +
                        " is " + diff + "ms older than the most recent request for the same operation key, so this request will be ignored.";
                    try {
                        Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode(msgUsage, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException e) {
                        Dispatch.getDispatchThreadData().appendAdditionalUsageText(msgUsage);
                    }
                    WorkManager.getBytesSafe(sRes,
                        MsgResource.getDeviceMessage("ESM_WEB_016_REQUEST_IS_OLD", sReq.userLocale, sReq.operationKey, diff),
                        "text/plain; charset=UTF-8",
                        "text/plain");
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgUsage);
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "This request is older than the most recent request and " +
                        "will be ignored.");
                    sRes.status = 409;
                    sRes.body = null;
                    sRes.lastMessage = true;
                }
                return isOld;
            }
            return false;
        }
    }

}
