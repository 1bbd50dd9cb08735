package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.SyncMLServer.parser.WBXML;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.SyncMLDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.RequestHandler;
import com.pelrara.sync.TSS.Util.SessionNotFoundException;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.dca.access.BodyStreamConnector;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.servlet.BusySession;
import com.pelrara.sync.servlet.BusySessionSyncML;
import com.pelrara.sync.servlet.BusySignaller;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.servlet.NTSServletResponseSerializable;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract server-side protocol handler for DM and DS (common methods and logic)
 */

public abstract class SyncServletCommon {

  /** The thread data key under which the request info is saved. */
  public static final String REQ_INFO_KEY = "reqInfo";

  /**
   * The thread data key under which the sessionId of the DS thread is saved.
   */
  public static final String THREAD_SESSION_KEY = "sessionId";

  /**
   * The thread data key under which the usage record is saved.
   */
  public static final String THREAD_USAGE_RECORD_KEY = "usageRecord";

  /**
   * Thread data used to indicate the client is connected and waiting for sync session completion
   */
  public static final String CLIENT_CONNECTED_AND_WAITING = "clientConnectedAndWaiting";

  /**
   * Minimal constructor, because subclass init() is called */
  protected SyncServletCommon() {
  }

  /**
   * Do the init for the servlet
   */
  public void init() {}

  /**
   * Do the same as destroy in the servlet
   */
  public void shutdown() {}

  /**
   * The main entry point to the servlet.
   */
  public byte[] doPost(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes) {
    try {

      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 86, 0, sReq.queryString);

      Document reqDoc = sReq.bodyDoc;
      RequestInfo reqInfo = sReq.bodyReqInfo;

      /** The serialized response message - null if an error occurred earlier.
       */
      byte[] response = null;

      byte[] retVal = null;

      try {
        // reqInfo is stored as DS thread data before handling, so code running inside
        // handleRequest on this operation can find it under REQ_INFO_KEY.
        ThreadPool.getInstance().setThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, REQ_INFO_KEY, sReq.bodyReqInfo);

        response = handleRequest(reqDoc, reqInfo);

        // The requested delay comes after the response is built and before it is saved. On the
        // first message it is skipped unless the debug setting allows it.
        if (sReq.delay > 0) {
          if (sReq.firstMessage &&
              !Configuration.NTS_DEBUG_DELAY_REQUEST_SYNCML_FIRST_MESSAGE.getBoolean()) {

            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 101, 0,
                  "Thread delay of " + sReq.delay + "ms was requested, but we do not handle busy signalling on the first message well, so the delay is being ignored.");
            }
          } else {
            try {
              if (XLog.isLoggable(XLog.FINER)) {
                XLog.zIMPLfiner("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 108, 0,
                    "Thread delay of " + sReq.delay + "ms is starting.");
              }
              // An interrupt only ends the delay early. It is logged and not passed on.
              Thread.sleep(sReq.delay);
            } catch (InterruptedException e) {
              if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 113, 0, e);
            } finally {
              if (XLog.isLoggable(XLog.FINER)) {
                XLog.zIMPLfiner("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 117, 0,
                    "Thread delay of " + sReq.delay + "ms is now complete.");
              }
            }
          }
        }

        // The whole save-and-finish step runs under responseLock. The finally block always calls
        // notifyAll, even when setHMAC or finishUp throws, so a thread waiting on this lock to
        // write the response is never left waiting.
        synchronized (sReq.bodyReqInfo.responseLock) {
          try {
            if (response != null) { /* not an error */
              setHMAC(sReq.bodyReqInfo, response, sRes);

              /*
               * Save the response in reqInfo unless a busy response was already sent.
               */
              boolean hasBeenSaved = false;
              RequestHandlerCommon reqHandler = sReq.bodyReqInfo.getRequestHandler();
              // Once a busy reply has gone out, the response is not stored on reqInfo here. A
              // normal message asks the handler to keep it, and an error body tears the session
              // down instead.
              if (!sReq.bodyReqInfo.busyResponseSent) {
                sReq.bodyReqInfo.response = response;
                // finishUp runs here only when the handler is not busy. hasBeenSaved then stops
                // the call below from running it a second time.
                if (null != reqHandler && !reqHandler.isBusy()) {
                  hasBeenSaved = true;
                  finishUp(sReq.bodyReqInfo);
                }
              } else if (null != reqHandler && !reqHandler.isErrorMessage()) {
                reqHandler.saveResponseBecauseBusyResponseWasSent();
              } else if (null != reqHandler && reqHandler.isErrorMessage()) {
                /* handle error body */
                if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 155, 0,
                      "THREADINFO: Because SyncML is sending back the error body, unbinding " +
                      "thread with stack:\n" + ThreadPool.getInstance().getThreadStackByToken(0, sReq.operationKey));
                }

                // This teardown runs in a fixed order: unbind the DS thread, drop the heartbeat,
                // remove the busy session with a 5000 wait argument, stop the body stream, then
                // mark the last message. The first-message and outer-catch paths repeat it almost
                // exactly, so keep the three copies in step.
                ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, sReq.operationKey);
                WorkManager.unregisterSyncMLHeartbeat(sReq);
                BusySession busySession = (BusySession)ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BusySession.THREAD_DATA_KEY);
                if (null != busySession)
                  BusySignaller.getInstance().removeBusy(busySession, 5000);
                
                BodyStreamConnector bsc = (BodyStreamConnector)ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
                if (null != bsc) {
                  bsc.stop();
                }
                
                sRes.lastMessage = true;
              }

              // This covers the busy-sent branches and a still-busy handler. For error messages,
              // finishUp itself skips the notification.
              if (!hasBeenSaved) {
                finishUp(sReq.bodyReqInfo);
              }
            }
          } finally {
            // must notify when we are done setting up the response so that the the response can be written
            if (XLog.isLoggable(XLog.FINEST))
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 195, 0,
                  "THREADINFO: Notifying reqInfo.responseLock");
            sReq.bodyReqInfo.responseLock.notifyAll();
          }
        }
      } catch (Exception e) {
        // NOTE: DO NOT remove the thread or the session here.
        //       That could overwrite busy logic and leave no way
        //       to recover.

        if (XLog.isLoggable(XLog.SEVERE))
          XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 202, 0, e);
      }

      // The session id goes back on the first message only. A handler that set sessionEnding (for
      // example after a failed first-message check) ends the exchange and frees the DS thread and
      // its busy entry.
      if (sReq.firstMessage) {
        sRes.syncSessionId = sReq.bodyReqInfo.getSessionID();

        // if the sync session is ending then remove the thread from the DS pool
        if (null != sReq.bodyReqInfo.getRequestHandler() &&
            sReq.bodyReqInfo.getRequestHandler().sessionEnding) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 216, 0,
                "THREADINFO: since SyncML is sending back an error on the first message (probably an auth error), unbinding thread");
          }
          ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, sReq.operationKey);
          
          // unregister from busysignaller as well
          BusySession busySession = (BusySession)ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BusySession.THREAD_DATA_KEY);
          if (null != busySession)
            BusySignaller.getInstance().removeBusy(busySession, 5000);
          
          BodyStreamConnector bsc = (BodyStreamConnector)ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
          if (null != bsc) {
            bsc.stop();
          }
          sRes.lastMessage = true;
        }
      }

      // if busy responses were sent earlier, build the regular response now

      BusySessionSyncML busySession = (BusySessionSyncML)ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BusySession.THREAD_DATA_KEY);

      // This path runs only when a busy reply was sent and a BusySessionSyncML is still stored. It
      // waits for the client, then builds the real response from the request body saved with the
      // busy session.
      if (sReq.bodyReqInfo.busyResponseSent && null != busySession) {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 249, 0,
              "building a regular response after having sent " + busySession.getBusyCount() + " busy responses");

        // if client did not reconnect as expected, wait a bit more
        waitForClientToReturn(sReq.userId, sReq.deviceId, sReq.operationKey);
        // The busy session is read again because it may have been replaced in thread data during
        // the wait.
        busySession = (BusySessionSyncML)ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BusySession.THREAD_DATA_KEY);

        // The saved request document is handled against this call's reqInfo, so the HMAC, the
        // response and finishUp all act on the current request.
        response = handleRequest(busySession.sReq.bodyDoc, sReq.bodyReqInfo);

        setHMAC(sReq.bodyReqInfo, response, sRes);
        sReq.bodyReqInfo.response = response;

        // The response is written before finishUp on this path, so the handler is told only after
        // the bytes are ready.
        retVal = writeResponse(sReq.bodyReqInfo, sReq.bodyReqInfo.response, sRes);

        synchronized (sReq.bodyReqInfo.responseLock) {
          // The flag is cleared and finishUp called under the same lock the first block uses.
          // Without the lock, the two paths could interleave on busyResponseSent.
          sReq.bodyReqInfo.busyResponseSent = false;
          finishUp(sReq.bodyReqInfo);
        }
      } else {
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 276, 0,
              "building a regular response after having sent 0 busy responses");

        retVal = writeResponse(sReq.bodyReqInfo, sReq.bodyReqInfo.response, sRes);
      }

      return retVal;
    } catch (Exception e) {
      if (XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 284, 0, e);

      // Cleanup happens only if hasThread still reports the DS thread. A failure after the thread
      // was already unbound then does not repeat the teardown.
      if (ThreadPool.getInstance().hasThread(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, false)) {
        ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, sReq.operationKey);
        BusySession busySession = (BusySession)ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BusySession.THREAD_DATA_KEY);
        if (null != busySession)
          BusySignaller.getInstance().removeBusy(busySession, 5000);
        
        BodyStreamConnector bsc = (BodyStreamConnector)ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
        if (null != bsc) {
          bsc.stop();
        }
      }

      // A null result means nothing is written for this request.
      return null;
    } finally {
      
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "doPost", 314, 0,
            sReq.queryString);
    }
  }

  /**
   * After a busy response, waits for the client to reconnect as long as the
   * sync session exists, the DS thread is still bound and Domino is not quitting.
   * If the DS thread has been unbound, removes the leftover sync session instead.
   */
  
  private void waitForClientToReturn( String user, String deviceId, String operationKey ) {
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "waitForClientToReturn", 331, 0,
          user, deviceId, operationKey);

    // Any non-null value stored under CLIENT_CONNECTED_AND_WAITING on the current thread counts as
    // a connected client.
    boolean bClientConnectedAndWaiting = (null != ThreadPool.getInstance().getCurrentThreadData(CLIENT_CONNECTED_AND_WAITING));
    
    if (!bClientConnectedAndWaiting) {
      // The client is not connected and waiting for a response, so look up
      // the sync session and wait for the client while it still exists.
      List<SessionInfo> listSessionIDs = SIServer.sessionMgr.lookup(user, deviceId, operationKey);

      if (listSessionIDs.isEmpty()) {
        if (XLog.isLoggable(XLog.FINE))
          XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "waitForClientToReturn", 355, 0,
              "The client is not connected and waiting but the sync session no longer exists either, so just let the sync finish");
      } else if (!ThreadPool.getInstance().isThreadUnbound(ThreadPool.THREAD_TYPE_DS, ThreadPool.getInstance().getCurrentToken())) {
        // Only wait for the client to reconnect if the DS thread has not been unbound.

        String sessionID = listSessionIDs.get(0).getSessionID();
        // waitCount is in seconds: each pass sleeps 1000 ms and takes off 1. A setting of 300
        // gives at most about 300 passes, plus the time spent on session checks.
        int waitCount = Configuration.NTS_SYNCML_SESSION_EXPIRATION.getInt();
        if (XLog.isLoggable(XLog.FINER))
          XLog.zIMPLfiner("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "waitForClientToReturn", 385, 0,
              "The server has sent a busy message but the client is not currently connected and waiting for a response, so wait up to "
              + waitCount + " seconds for the client to reconnect as long as session " + sessionID + " still exists and Domino is not quit.");

        // The wait stops on any of these: the client connects, the count reaches 0, the DS thread
        // is unbound, getNativeAccess returns null, or isDominoQuitting reports true.
        while (!bClientConnectedAndWaiting &&
               0 < waitCount &&
               !ThreadPool.getInstance().isThreadUnbound(ThreadPool.THREAD_TYPE_DS, ThreadPool.getInstance().getCurrentToken()) &&
               null != Dispatch.getNativeAccess() && !Dispatch.getNativeAccess().isDominoQuitting()) {
          try {
            // The session is checked once per second, and a vanished session ends the wait at once
            // rather than after the full count.
            SIServer.sessionMgr.checkSessionExistence(sessionID);
          } catch (SessionNotFoundException snfe) {
            if (XLog.isLoggable(XLog.FINE))
              XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "waitForClientToReturn", 405, 0,
                  "Session " + sessionID + " no longer exists, so stop waiting for the client to " +
                  "reconnect (" + waitCount + " seconds were remaining) and let the sync finish");
            break;
          } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE))
              XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "waitForClientToReturn", 411, 0,
                  "Unexpected exception trying to determine if session " + sessionID + " still exists", e);
            break;
          }

          try {
            Thread.sleep(1000);
          } catch (InterruptedException ie) {
            if (XLog.isLoggable(XLog.SEVERE))
              XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "waitForClientToReturn", 421, 0, ie);
            break;
          } finally {
            // The finally block counts down and re-reads the flag even on an interrupt, so the
            // grace sleep below still depends on the latest state.
            waitCount--;
            bClientConnectedAndWaiting = (null != ThreadPool.getInstance().getCurrentThreadData(CLIENT_CONNECTED_AND_WAITING));
          }
        }

        // After the client reconnects, the thread waits a further 3 seconds unless native access
        // is missing or quitting.
        if (bClientConnectedAndWaiting) {
          // Wait a bit more for the client, unless Domino is quitting.
          if (null != Dispatch.getNativeAccess() && !Dispatch.getNativeAccess().isDominoQuitting()) {
            
            try {
              Thread.sleep(3000);
            } catch (InterruptedException e) {
              if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "waitForClientToReturn", 443, 0, e);
            }
          }
        }
      } else {
        if (XLog.isLoggable(XLog.FINE))
          XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "waitForClientToReturn", 362, 0,
              "The client is not connected and waiting but the DS thread has been unbound, " +
              "so just let the sync finish after cleaning up any leftover sync session");

        // The DS thread was unbound, so remove the sync session here.

        String sessionID = listSessionIDs.get(0).getSessionID();
        
        try {
          SIServer.sessionMgr.removeSession(sessionID);
        } catch (SessionNotFoundException snfe) {
          if (XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "waitForClientToReturn", 373, 0,
                "Session " + sessionID + " no longer exists, so there is no sync session to cleanup.");
        } catch (Exception e) {
          if (XLog.isLoggable(XLog.SEVERE))
            XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "waitForClientToReturn", 377, 0,
                "Unexpected exception trying to reap session " + sessionID, e);
        }
      }
    }

    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "waitForClientToReturn", 449, 0,
          user, deviceId, operationKey, bClientConnectedAndWaiting);
  }
  
  /**
   * Returns the time remaining in milliseconds for the current value of timeout.
   * If the time limit has already been reached, then 1 is returned so that if the
   * caller has to wait for this time we will stop waiting almost immediately.
   */
  public long timeoutForBusyResponse(RequestInfo reqInfo) {
    // A busy timeout below 1 falls back to the configured limit, which is in seconds. With a limit
    // of 60 and 45 s already used, this returns 15000. With 70 s used it returns 1, never 0 or a
    // negative value.
    long timeout = reqInfo.getBusySignalTimeout();

    if (1 > timeout)
      timeout = 1000L * Configuration.NTS_SYNCML_REQUEST_TIME_LIMIT.getInt();

    long timeUsed = System.currentTimeMillis() - reqInfo.requestStartTime;

    if (timeUsed >= timeout) {
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "timeoutForBusyResponse", 468, 0,
            "Timeout already hit for request.");

      // Yes we have already hit timeout.  Return 1ms so that
      // either we fail to wait for it or we sleep for 1ms.
      return 1;
    }

    return timeout - timeUsed;
  }

  /**
   * The base class never fakes a busy reply; subclasses may override this.
   */
  protected boolean fakeServerBusyWithEmptyMsg() {
    // Hook for subclasses
    return false;
  }

  /**
   * Creates the worker thread and starts it.
   *
   * @param doWork is the runnable to attach to the worker thread.
   */
  protected void startWorkerThread(Runnable doWork) {
    // The thread is obtained through getWorkerThread, so an override there also changes what is
    // started here.
    Thread worker = getWorkerThread(doWork);
    worker.start();
  }

  /**
   * Creates the worker thread and then returns it.
   * You may want to just use startWorkerThread. However this is broken apart
   * so that you can get the thread for monitoring separate from starting it.
   * 
   * @param doWork is the runnable to attach to the working thread.
   * @return the thread ready for start() and monitoring.
   */
  protected Thread getWorkerThread(Runnable doWork) {
    return new Thread(doWork);
  }

  /**
   * Handles a parsed request and returns the serialized response, or null
   * if there is no request document.
   */
  public byte[] handleRequest(Document reqDoc, RequestInfo reqInfo) {

    //already an error
    if (reqDoc == null) {
      // A null document is the result of a failed or empty parse. The null return makes doPost
      // skip saving the response and finishUp.
      return null;
    }

    //get some info
    Element _reqHdr = XML.getXMLElement(reqDoc.getDocumentElement(),
        "SyncHdr");

    // set the name of the thread to use the client's msg id
    String msgId = XML.getXMLContents(_reqHdr, "MsgID");
    // The thread name is cut after its first ']' and "[MsgID]" is appended. For example, "W[7]"
    // with MsgID 5 becomes "W[7][5]". A later message replaces that suffix instead of stacking
    // another one, and a name without ']' is left unchanged.
    if (null != msgId) {
      try {
        String threadName = Thread.currentThread().getName();
        if (null != threadName) {
          int index = threadName.indexOf(']');
          if (-1 < index)
            Thread.currentThread().setName(threadName.substring(0, index + 1) + "[" + msgId + "]");
        }
      } catch (Exception e) {
        if (XLog.isLoggable(XLog.SEVERE))
          XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "handleRequest", 525, 0,
              "exception determining the message id to append to the thread name", e);
      }
    } else {
      if (XLog.isLoggable(XLog.FINE))
        XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "handleRequest", 531, 0,
            "MsgID is null from client!");
    }

    //we have the RequestHandler
    RequestHandler reqHandler = getRequestHandler(reqInfo, reqDoc);
    // The handler is stored before handling starts, so setHMAC, finishUp and abort in doPost find
    // it through reqInfo.
    reqInfo.setRequestHandler(reqHandler);

    this.handleRequestBody(reqInfo, reqHandler);

    //retrive and set the response
    byte[] resp = this.getFinalizedResponse(reqInfo, reqHandler);
    // A null here means serialization failed or the size never settled. The session is aborted,
    // yet finalizeResponse still gets null, and the document is serialized once more below.
    if (resp == null) {
      reqHandler.abortSession();
    }
    resp = reqHandler.finalizeResponse(resp);

    // The configured string is the receiver, so a null MsgID simply fails to match. A match sets
    // all three flags to -1 for this user and device.
    if (Configuration.NTS_IMSMO_SYNCML_MESSAGE_ID_SET_PUSH_FLAGS.getString().equals(msgId) &&
        null != reqInfo.getDeviceType() &&
        reqInfo.getDeviceType().isOutlookSyncMLDevice()) {

      if (XLog.isLoggable(XLog.FINE))
        XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "handleRequest", 573, 0,
            "Client reached message ID " + msgId + " which matches the message ID " +
            "specified by " + Configuration.NTS_IMSMO_SYNCML_MESSAGE_ID_SET_PUSH_FLAGS.
            getNotesIniName() + ", so setting all the mail, calendar and contact " +
            "flags so that the client will sync again in case " +
            "the client doesn't keep syncing beyond this point on its own.");

      ChangeFlags cf = new ChangeFlags();
      cf.mail = -1;
      cf.calendar = -1;
      cf.contact = -1;

      PushServer.getInstance().updateFlags(reqInfo.getUserID(), reqInfo.getDeviceID(),
          cf, true, false);
    }

    return this.serializeFinalizedResponse(reqInfo, reqHandler.getResponse(),
        resp);
  }

  /** Handle the body of the request. */
  protected void handleRequestBody(RequestInfo reqInfo, RequestHandlerCommon reqHandler) {
    //Hook for subclasses
    reqHandler.handleRequest();
  }

  /**
   * Serializes the response, serializing again while the request handler
   * resizes it. Returns null if it still needed resizing after 1000 attempts.
   */
  protected byte[] getFinalizedResponse(RequestInfo reqInfo, RequestHandlerCommon reqHandler) {
    byte[] response = null;
    // The loop serializes up to 1000 times while the handler reports that the byte length needed
    // resizing. Each pass re-serializes the current response document.
    for (int counter = 0; counter < 1000; counter++) {
      response = this.serializeResponse(reqInfo, reqHandler.getResponse());
      // give up if response should not be resized or if it fits
      if (!reqHandler.didResponseNeedToBeResized(response.length))
        break;
      // Clearing the result makes an exhausted loop return null rather than the last oversized
      // bytes.
      response = null;  // serialize again
    }

    return response;
  }

  /**
   * Parse the request body.
   *
   * @return the XML document representing the request, or null on error
   */
  public Document parseRequest(NTSServletRequestSerializable req,
      NTSServletResponseSerializable res) {
    String requestType;

    try {
      // getBaseType drops parameters, so "application/vnd.syncml+xml; charset=UTF-8" compares as
      // "application/vnd.syncml+xml". An unparsable type gets a 415.
      MimeType mimeType = new MimeType(req.bodyReqInfo.getRequestContentType());
      requestType = mimeType.getBaseType();
    } catch (MimeTypeParseException ex) {
      res.sendError(415,
          req.bodyReqInfo.getRequestContentType());

      return null;
    }

    // The content type is checked before the body, so an empty body returns null without an error
    // response only when its type parses.
    if (null == req.body || 0 == req.body.length) {
      //empty request
      return null;
    }

    if (requestType.equals("application/vnd.syncml+wbxml")  ||
        requestType.equals("application/vnd.syncml.dm+wbxml")) {
      // binary
      return parseWBXMLRequest(req, res);
    } else if (requestType.equals("application/vnd.syncml+xml") ||
        requestType.equals("application/vnd.syncml.dm+xml")) {
      // XML (text)
      return parseXMLRequest(req, res);
    } else {
      if (XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "parseRequest", 657, 0,
            "unsupported content type: " + requestType);
      res.sendError(415,
          requestType);

      return null;
    }
  }

  /**
   * Parse XML request body.  Returns null on bad XML.
   */
  protected Document parseXMLRequest(NTSServletRequestSerializable req,
      NTSServletResponseSerializable res) {
    Document reqDoc = null;

    try {
      // The body is always decoded as UTF-8, whatever charset the request declares.
      reqDoc = XML.decodePreserveBSR(new String(req.body, "UTF-8"));
    } catch (Exception ex) {
      // The builder is presized for 256 chars of text plus the hex dump, so the dump does not
      // force repeated growth.
      StringBuilder sb = new StringBuilder(256 + (null == req.body ? 0 :
          StringUtil.bytesToHexDumpOutputSizeEstimate(req.body.length)));

      sb.append("Error parsing XML request");

      if (null == req.body)
        sb.append(".  No data.");
      else {
        sb.append(".  Input data (");
        sb.append(req.body.length);
        sb.append(" bytes):");
        StringUtil.bytesToHexDump(req.body, sb);
      }

      sb.append('\n');

      if (XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "parseXMLRequest", 694, 0, sb.toString(), ex);

      // send an error.
      res.sendError(400, ex.toString());
      return null;
    }

    return reqDoc;
  }

  /**
   * Parse WBXML request body.
   */
  protected Document parseWBXMLRequest(NTSServletRequestSerializable req,
      NTSServletResponseSerializable res) {
    Document reqDoc = null;
    WBXML.WBXMLDocument wbxmlDoc;
    try {
      wbxmlDoc = WBXML.decode(new ByteArrayInputStream(req.body),
          SyncMLDTD.WBXML);
      // The charset and public id are kept on reqInfo, so serializeWBXMLResponse can encode the
      // reply with the same table and charset.
      req.bodyReqInfo.setRequestCharset(wbxmlDoc.mibenum);
      req.bodyReqInfo.setWbxmlPublicID(wbxmlDoc.publicIDcode);
      reqDoc = wbxmlDoc.document;
    } catch (Exception ex) {
      StringBuilder sb = new StringBuilder(256 + (null == req.body ? 0 :
          StringUtil.bytesToHexDumpOutputSizeEstimate(req.body.length)));

      sb.append("Error parsing WBXML request");

      if (null == req.body)
        sb.append(".  No data.");
      else {
        sb.append(".  Input data (");
        sb.append(req.body.length);
        sb.append(" bytes):");
        StringUtil.bytesToHexDump(req.body, sb);
      }

      sb.append('\n');

      if (XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "parseWBXMLRequest", 735, 0, sb.toString(), ex);

      // send an error.
      res.sendError(400, ex.toString());
      return null;
    }

    return reqDoc;
  }

  /**
   * Serializes the response to XML or WBXML depending on the response content type.
   * Returns null on error.
   * This method can be overridden by subclasses to do different things with different content types.
   */
  protected byte[] serializeResponse(RequestInfo reqInfo, Document response) {
    String contentType = reqInfo.getResponseContentType();
    try {
      // Only a "+xml" suffix gives XML. Every other type, "+wbxml" included, is encoded as WBXML.
      // Any exception, including one from a missing content type, is logged and turns into null.
      if (contentType.endsWith("+xml")) {   // XML response
        return serializeXMLResponse(response);
      } else if (contentType.endsWith("+wbxml")) { // WBXML response
        return serializeWBXMLResponse(reqInfo, response);
      } else {    // default to WBXML response
        return serializeWBXMLResponse(reqInfo, response);
      }
    } catch (Exception ex) {  // exception occurred
      if (XLog.isLoggable(XLog.SEVERE))
        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon",
            "serializeResponse", 766, 0, ex);
      return null;
    }
  }

  /**
   * Returns the finalized response if there is one, otherwise serializes
   * the response document.
   */
  protected byte[] serializeFinalizedResponse(RequestInfo reqInfo,
      Document response, byte[] resp) {
    if (resp != null) { //finalized response
      return resp;
    } else { //virgin response
      return serializeResponse(reqInfo, response);
    }
  }

  /** Return the XML response. */
  protected byte[] serializeXMLResponse(Document response)
  throws UnsupportedEncodingException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    XML.encode(response, bytes);
    return bytes.toByteArray();
  }

  /** Return the WBXML response. */
  protected byte[] serializeWBXMLResponse(RequestInfo reqInfo, Document response) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    // The public id from the request picks the encoder table. Any id not listed falls back to the
    // same table as 4051.
    if (reqInfo.getWbxmlPublicID() == 4049) {
      SyncMLDTD.WBXML.encode(response, bytes,
          reqInfo.getWbxmlVersion(), reqInfo.getRequestMIBenum(), null);
    } else if (reqInfo.getWbxmlPublicID() == 4051) {
      SyncMLDTD.WBXML11.encode(response, bytes,
          reqInfo.getWbxmlVersion(), reqInfo.getRequestMIBenum(), null);
    } else if (reqInfo.getWbxmlPublicID() == 4609) {
      SyncMLDTD.WBXML12.encode(response, bytes,
          reqInfo.getWbxmlVersion(), reqInfo.getRequestMIBenum(), null);
    } else { // by default
      SyncMLDTD.WBXML11.encode(response, bytes,
          reqInfo.getWbxmlVersion(), reqInfo.getRequestMIBenum(), null);
    }

    return bytes.toByteArray();
  }

  /**
   * Returns a RequestHandler handler for the type of request selected
   * by subclasses.
   */
  protected abstract RequestHandler getRequestHandler(RequestInfo reqInfo, Document reqDoc);

  /**
   * Set an X-SyncML-HMAC header on a response.
   */
  public void setHMAC(RequestInfo reqInfo, byte[] response, NTSServletResponseSerializable res) {
    // If the handler, algorithm, username or digest is missing, no header is set.
    RequestHandlerCommon reqHandler = reqInfo.getRequestHandler();
    if (reqHandler == null)
      return;

    String hmacAlgorithm = reqHandler.getResponseHMACAlgorithm();
    if (hmacAlgorithm == null)
      return;

    String hmacUsername = reqHandler.getResponseHMACUsername();
    if (hmacUsername == null)
      return;

    byte[] hmacDigest = reqHandler.getResponseHMACDigest(response);
    if (hmacDigest == null)
      return;

    StringBuilder sb = new StringBuilder(128);

    sb.append("algorithm=").append(hmacAlgorithm);
    sb.append(", username=\"");

    // A quote or backslash in the username is preceded by a backslash so the quoted value stays
    // intact. For example, a"b is written as a\"b.
    for (int i = 0; i < hmacUsername.length(); i++) {
      switch (hmacUsername.charAt(i)) {
        case '"':
        case '\\':
          sb.append('\\');
          break;
      }

      sb.append(hmacUsername.charAt(i));
    }

    sb.append("\", digest=\"");
    // The digest is written in Base64 inside the quotes.
    Base64.encode(hmacDigest, sb);
    sb.append('\"');

    res.setHeader("X-SYNCML-HMAC", sb.toString());
  }

  /**
   * Called when writing the sync response.
   */
  public byte[] writeResponse(RequestInfo reqInfo, byte[] response, NTSServletResponseSerializable res) {
    // The content type is set even when there is no body. A null response is returned as null with
    // status 204 and an error header.
    res.contentType = reqInfo.getResponseContentType();

    //just in case...
    if (response == null) {
      if (XLog.isLoggable(XLog.WARNING))
        XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "writeResponse", 872, 0,
            "response is NULL, so setting HTTP status to HttpServletResponse.SC_NO_CONTENT (204).",
            new Exception("check the caller because response byte[] is null"));

      res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "response is null");

      res.status = 204;
    }

    long time = System.currentTimeMillis();

    // The header carries fractional seconds, so 2500 ms is written as "2.5". The histogram gets
    // whole seconds truncated, so the same request counts as 2.
    res.setHeader("X-IBM-ESS-RESPONSETIME", String.valueOf((time - reqInfo.requestStartTime) / 1000.0));
    Stats.addToHistogram("DeviceSync.Time.Histogram.Resp.", Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES,
        Stats.SYNC_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int)((time - reqInfo.requestStartTime) / 1000L));

    // Hook for interested parties to obtain information
    // about a sync or about the request handling.
    res.logRecord = reqInfo.getResponseLog();
    // The log record is handed over once and then cleared, so a later write for the same reqInfo
    // does not report it again.
    reqInfo.setResponseLog(null);

    return response;
  }

  public byte[] writeBusyResponse(RequestInfo reqInfo, NTSServletResponseSerializable res) {
    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncServletCommon", "writeBusyResponse", 892, 0);

    // With no busy response document, the 204 path of writeResponse is used.
    if (reqInfo.busyResponse == null) {
      return writeResponse(reqInfo, null, res);
    } else {
      // Passing null as the finalized bytes makes the busy document be serialized fresh for this
      // reply.
      return writeResponse(reqInfo,
          serializeFinalizedResponse(reqInfo, reqInfo.busyResponse, null), res);
    }
  }

  // subclass response
  protected void startHandleHeader(RequestInfo reqInfo) {
    //Hook for subclasses
  }

  protected void endHandleHeader(RequestInfo reqInfo) {
    //Hook for subclasses
  }

  /**
   * Tells the request handler, if any, that the response was written back
   * to the client. Then the request handler can complete any final processing
   * such as updating the last sync date in the profile.
   */
  public void finishUp(RequestInfo reqInfo) {
    RequestHandlerCommon reqHandler = reqInfo.getRequestHandler();
    // Do not notify for error messages.
    if (reqHandler != null && !reqHandler.isErrorMessage()) {
      reqHandler.responseSent();
    }
  }

  /**
   * Tells the request handler, if any, that the sync session should be aborted
   * because an error of some sort ocurred.
   */
  public void abort(RequestInfo reqInfo) {
    RequestHandlerCommon reqHandler = reqInfo.getRequestHandler();
    // Do not notify for error messages.
    if (reqHandler != null && !reqHandler.isErrorMessage()) {
      // As in finishUp, an error message does not trigger an abort notification.
      reqHandler.abortSession();
    }
  }

  public Object getImplementationSpecificRequestInfo(NTSServletRequestSerializable req) {
    // Allow subclasses to attach their own information to the request info
    return null;
  }
}
