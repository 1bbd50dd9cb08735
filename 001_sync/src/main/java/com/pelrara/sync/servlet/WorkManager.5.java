package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestInfo;
import com.pelrara.sync.TSS.SyncMLServer.tss.TSSServlet;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.SyncMLLogger;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.DelayQueue;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushSyncMetaData;
import com.pelrara.sync.push.messaging.DiscoveryQueue;
import com.pelrara.sync.push.messaging.DiscoveryQueueElement;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the worker that prepares ActiveSync and SyncML requests before they are processed.
 * tssServlet must be set before a SyncML request is logged, because logSyncMLRequest() calls
 * through it.
 */
public class WorkManager
{
    public TSSServlet tssServlet = null;
    
	/**
	 * Works on one serialized request and its response. sReq is final and must never be null,
	 * since every helper below reads it without a null check.
	 */
	protected class WorkerRunnable implements Runnable
	{
        final  NTSServletRequestSerializable  sReq;     // this cannot be null    
        protected NTSServletResponseSerializable sRes;

		/**
		 * Rebuilds an empty or partial ActiveSync Sync request into a full request, using the
		 * previous request document kept for the same user and device ID:
		 * * If this request is already a full request, nothing has to be built.
		 * * If this request is empty, the previous request document is used as is.
		 * * If this request is partial and has a <Collections> block, the previous <Collection>
		 *   blocks are merged with the ones of this request (matched by collection ID).
		 * * If this request is partial and has no <Collections> block, the previous <Collections>
		 *   block is added to it.
		 *   
		 * @return true means we can proceed, false otherwise
		 */
	       protected boolean buildFullRequestFromPartial(NTSServletRequestSerializable sRequest, NTSServletResponseSerializable sResponse)
	        {
	            try
	            {
	                if (null == sRequest)
	                {
	                    if( XLog.isLoggable(XLog.SEVERE) )
	                    {
	                    	XLog.zIMPLerror(
	                        /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                        /*methodName*/    "buildFullRequestFromPartial",
	                        /*lineNumber*/    5991,
	                        /*flags*/         0,
	                        /*message*/       "Request is null and cannot be null.  Check the caller.",
	                        /*exception*/     new Exception("who called this method with a null request object?"));
	                    }
	                    return false;
	                }

	                if (null == sResponse)
	                {
	                    if( XLog.isLoggable(XLog.SEVERE) )
	                    {
	                    	XLog.zIMPLerror(
	                        /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                        /*methodName*/    "buildFullRequestFromPartial",
	                        /*lineNumber*/    5998,
	                        /*flags*/         0,
	                        /*message*/       "Response is null and cannot be null.  Check the caller.",
	                        /*exception*/     new Exception("who called this method with a null response object?"));
	                    }
	                    return false;
	                }
	                
	                // If this request is the full request, then there is nothing to build
	                if (null != sRequest.body && 0 < sRequest.body.length && !sRequest.syncPartial)
	                {
	                    return true;
	                }

					// look for a previous request and fill in what is missing in this new request based on what was there in the old request
	                boolean isWaitOnRequest            = false;
	                boolean isHeartbeatIntervalOnRequest            = false;
	                // The previous document is looked up by the user and device of this request.
	                // Without one there is nothing to fill in, so an empty or partial request
	                // cannot go on.
	                Document bodyDocPrev = PreviousSyncRequestsManager.getInstance().getDocument(sRequest);
	                if ( null == bodyDocPrev )
	                {
	                    if( XLog.isLoggable(XLog.FINE) )
	                    {
	                    	XLog.zIMPLfine(
	                        /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                        /*methodName*/    "buildFullRequestFromPartial",
	                        /*lineNumber*/    6012,
	                        /*flags*/         0,
	                        /*message*/       "No previous request for user " + sRequest.userId + 
	                                " and device ID " + sRequest.deviceId + 
	                                ", so the full request could not be built to fulfill this empty or partial request");                    
	                    }
	                    return false;
	                }
	                // This compares object identity, not content. It is true when the request
	                // already holds the very document stored as the previous one, for example
	                // after an earlier call on the same request, so nothing more has to be merged.
	                if (null != sReq.bodyDoc && sReq.bodyDoc == bodyDocPrev)
	                {
	                    // if we match the document request then we are already good to go
	                    return true;
	                }

	                // This request is empty, but the previous one had something...so just take the old one and get out of here
	                if (null == sRequest.body || 1 > sRequest.body.length)
	                {
	                    // The request now refers to the stored previous document object itself.
	                    // Later changes to sReq.bodyDoc are made on that same object.
	                    sReq.bodyDoc = bodyDocPrev;
	                    NodeList nlSyncPrev       = bodyDocPrev.getElementsByTagName("Sync");
	                    // The outer loop stops once either Wait or HeartbeatInterval has been
	                    // found. Only the first such child found is passed to calculateSyncWait,
	                    // and the other argument is always null.
	                    for (int i = 0; (!isWaitOnRequest) && (!isHeartbeatIntervalOnRequest) &&
	                            (i < nlSyncPrev.getLength()); i++)
	                    {
	                        NodeList nlSyncPrevChildren = nlSyncPrev.item(i).getChildNodes();
	                        for (int j = 0; j < nlSyncPrevChildren.getLength(); j++)
	                        {
	                            Node node = nlSyncPrevChildren.item(j);
	                            String nodeName = nlSyncPrevChildren.item(j).getNodeName();
	                            if ((!isWaitOnRequest) && "Wait".equalsIgnoreCase(nodeName)) {
	                                isWaitOnRequest            = true;
	                                sReq.calculateSyncWait(node.getTextContent(), null);
	                                break;
	                            }
	                            else if ((!isHeartbeatIntervalOnRequest) && "HeartbeatInterval".equalsIgnoreCase(nodeName)) {
	                                isHeartbeatIntervalOnRequest            = true;
	                                sReq.calculateSyncWait(null, node.getTextContent());
	                                break;
	                            }
	                        }
	                    }
	                    // the request now holds the previous document, so update the sync key and collection ID
	                    if (ActiveSyncConstants.updateSyncKeyAndCollectionId(sReq))
	                    {
	                        sRes.syncKey = sReq.syncKey;
	                        sRes.collectionId = sReq.collectionId;
	                    }
	                	return true;
	                }

                    // We have a request, but does it have a <Collections> block?
                    if (null == sReq.bodyDoc)
                    {
                        // A partial request may arrive as raw WBXML with no parsed document, so it
                        // is decoded here. Every DOM step below needs sReq.bodyDoc to be non-null.
                        sReq.bodyDoc = ActiveSyncDTD.WBXMLAS.decode(sReq.body);
                    }
                    NodeList nlCollections = sReq.bodyDoc.getElementsByTagName("Collections");

                    // <Collections> block found...map the <Collection> blocks of the current request by
                    // collection ID, then go over the <Collection> blocks of the previous request
                    if (null != nlCollections && 1 <= nlCollections.getLength())
                    {
                        // Only the first <Collections> element takes part in the merge. Any
                        // further ones are left untouched.
                        Node nodeCollections = nlCollections.item(0);
                        // Each key is the text of a <CollectionId> child. If two collections share
                        // an ID, the later one in document order replaces the earlier one in the
                        // map.
                        Map<String, Node> mapReqCollections  = new HashMap<String, Node> ();
                        NodeList nlCollection = sReq.bodyDoc.getElementsByTagName("Collection");
                        for (int i = 0; i < nlCollection.getLength(); i++)
                        {
                            Node nodeCollection = nlCollection.item(i);
                            NodeList nlCollectionChildren = nodeCollection.getChildNodes();
                            for (int j = 0; j < nlCollectionChildren.getLength(); j++)
                            {
                                if ("CollectionId".equalsIgnoreCase(nlCollectionChildren.item(j).getNodeName()))
                                {
                                    // Only the first <CollectionId> child of each <Collection> is
                                    // used. A <Collection> without one is never put in the map and
                                    // is left where it is.
                                    mapReqCollections.put(nlCollectionChildren.item(j).getTextContent(), nodeCollection);
                                    break;
                                }
                            }
                        }
                        NodeList nlCollectionPrev       = bodyDocPrev.getElementsByTagName("Collection");
                        // A previous request with no <Collection> nodes gives nothing to merge, so
                        // this partial request is rejected rather than passed on half built.
                        if( null == nlCollectionPrev || 1 > nlCollectionPrev.getLength() )
                        {
                            if( XLog.isLoggable(XLog.FINE) )
                            {
                            	XLog.zIMPLfine(
                                /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                                /*methodName*/    "buildFullRequestFromPartial",
                                /*lineNumber*/    6130,
                                /*flags*/         0,
                                /*message*/       "The previous request for user " + sRequest.userId + 
                                        " and device ID " + sRequest.deviceId + " does not contain any " + 
                                        "Collection" + " nodes, so this request is invalid and " +
                                        "the full request could not be built to fulfill this partial request");
                            }
                            return false;
                        }
                        else
                        {
                            // The previous request sets the order. Each of its collections is
                            // appended in turn to the current <Collections> block, either as a
                            // copy of the old block or as the new block for the same ID.
                            for (int i = 0; i < nlCollectionPrev.getLength(); i++)
                            {
                                Node nodeCollectionPrev = nlCollectionPrev.item(i);
                                NodeList nlCollectionChildrenPrev = nodeCollectionPrev.getChildNodes();
                                Node nodeCollectionChildPrev = null;
                                for (int j = 0; j < nlCollectionChildrenPrev.getLength(); j++)
                                {
                                    nodeCollectionChildPrev = nlCollectionChildrenPrev.item(j);
                                    if ("CollectionId".equalsIgnoreCase(nodeCollectionChildPrev.getNodeName()))
                                    {
                                        String collectionId = nodeCollectionChildPrev.getTextContent();
                                        if (!mapReqCollections.containsKey(collectionId))
                                        {
                                            // importNode with deep=true is needed because a node
                                            // from the previous document cannot be inserted into
                                            // another document. The copy keeps the previous
                                            // document unchanged.
                                            nodeCollections.appendChild(sReq.bodyDoc.importNode(nodeCollectionPrev, true));
                                        } else {
                                            // use the <Collection> block of the new input (requested terms)
                                            nodeCollections.appendChild(mapReqCollections.get(collectionId));
                                        }
                                        // Only the first <CollectionId> of a previous <Collection>
                                        // is looked at.
                                        break;
                                    }
                                }
                            } // end iterate over previous Collection blocks
                        } // end previous <Collection> blocks found
                    } // end <Collections> block found
                    // this request has no <Collections> block
                    else 
                    {
                        NodeList nlCollectionsPrev = bodyDocPrev.getElementsByTagName("Collections");
                        // Without a previous <Collections> block there is nothing to add, so the
                        // partial request cannot be completed.
                        if( null == nlCollectionsPrev || 1 > nlCollectionsPrev.getLength() )
                        {
                            if( XLog.isLoggable(XLog.FINE) )
                            {
                            	XLog.zIMPLfine(
                                /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                                /*methodName*/    "buildFullRequestFromPartial",
                                /*lineNumber*/    6083,
                                /*flags*/         0,
                                /*message*/       "The previous request for user " + sRequest.userId + 
                                        " and device ID " + sRequest.deviceId + " does not contain any " + 
                                        "Collections" + " nodes, so this request is invalid and " +
                                        "the full request could not be built to fulfill this partial request");                    
                            }
                            return false;
                        }
                        else
                        {
                            // add a copy of the previous <Collections> block as the first child of the document element
                            Node nodeFirstChildOfSync = sReq.bodyDoc.getDocumentElement().getFirstChild();
                            if (null == nodeFirstChildOfSync)
                            {
                                // A deep import again keeps the previous document unchanged and
                                // gives a node owned by this document.
                                sReq.bodyDoc.getDocumentElement().appendChild(sReq.bodyDoc.importNode(nlCollectionsPrev.item(0), true));
                            } else {
                                sReq.bodyDoc.getDocumentElement().insertBefore(sReq.bodyDoc.importNode(nlCollectionsPrev.item(0), true),
                                        nodeFirstChildOfSync);
                            }
                        }
                    } // end work with <Collections> block

                    // the request has been rebuilt, so update the sync key and collection ID
                    if (ActiveSyncConstants.updateSyncKeyAndCollectionId(sReq))
                    {
                        sRes.syncKey = sReq.syncKey;
                        sRes.collectionId = sReq.collectionId;
                    }
	                
	                return true;
	            } catch (Exception e) {
	                if( XLog.isLoggable(XLog.SEVERE) )
	                {
	                	XLog.zIMPLerror(
	                    /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                    /*methodName*/    "buildFullRequestFromPartial",
	                    /*lineNumber*/    6236,
	                    /*flags*/         0,
	                    /*message*/       "Exception encountered trying to build the full " +
	                            "request from an empty or partial request",
	                    /*exception*/     e);
	                }
	                return false; // we got an exception...don't proceed
	            }
	        }	
	
       /**
        * Returns true only when every collection ID of the request has push metadata on the
        * listener whose sync key equals the request's sync key at the same position. Any null,
        * empty or mismatching value gives false.
        */
       private boolean areSyncKeysCorrect(Listener listener)
       {
           if (null == listener)
           {
               if( XLog.isLoggable(XLog.FINEST) )
               {
            	   XLog.zIMPLexiting(
                   /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                   /*methodName*/    "areSyncKeysCorrect",
                   /*lineNumber*/    6254,
                   /*flags*/         0,
                   /*success*/       false,
                   /*message*/       "listener is null");
               }
               return false;
           }
           
           if (null == sReq.collectionId || sReq.collectionId.isEmpty())
           {
               if( XLog.isLoggable(XLog.FINEST) )
               {
            	   XLog.zIMPLexiting(
                   /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                   /*methodName*/    "areSyncKeysCorrect",
                   /*lineNumber*/    6260,
                   /*flags*/         0,
                   /*success*/       false,
                   /*message*/       "collectionId is null or empty");
               }
               return false;
           }
           if (null == sReq.syncKey || sReq.syncKey.isEmpty())
           {
               if( XLog.isLoggable(XLog.FINEST) )
               {
            	   XLog.zIMPLexiting(
                   /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                   /*methodName*/    "areSyncKeysCorrect",
                   /*lineNumber*/    6265,
                   /*flags*/         0,
                   /*success*/       false,
                   /*message*/       "syncKey is null or empty");
               }
               return false;
           }

          // the collection IDs and sync keys are "-" separated lists that have to pair up one to one
          String [] collectionIdArr = sReq.collectionId.split("-");
          String [] syncKeyArr      = sReq.syncKey.split("-");
          if(collectionIdArr.length != syncKeyArr.length)
          {
              if( XLog.isLoggable(XLog.FINEST) )
              {
            	  XLog.zIMPLexiting(
                  /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                  /*methodName*/    "areSyncKeysCorrect",
                  /*lineNumber*/    6275,
                  /*flags*/         0,
                  /*success*/       false,
                  /*message*/       "Collection ID array length " + collectionIdArr.length + 
                          " (from " + sReq.collectionId + ") does not match Sync Key array length " + 
                          syncKeyArr.length + " (from " + sReq.syncKey + ")");
              }
              return false;
          }
          for (int i = 0; i < collectionIdArr.length; i++)
          {
              PushSyncMetaData psmd = listener.getSyncMetaData(collectionIdArr[i]);
              if (null == psmd)
              {
                  if( XLog.isLoggable(XLog.FINEST) )
                  {
                	  XLog.zIMPLexiting(
                      /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                      /*methodName*/    "areSyncKeysCorrect",
                      /*lineNumber*/    6285,
                      /*flags*/         0,
                      /*success*/       false,
                      /*message*/       "Collection ID " + collectionIdArr[i] + 
                              "'s PushSyncMetaData is null");
                  }
                  return false;
              }
              if (null == psmd.syncKey  || psmd.syncKey.isEmpty())
              {
                  if( XLog.isLoggable(XLog.FINEST) )
                  {
                	  XLog.zIMPLexiting(
                      /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                      /*methodName*/    "areSyncKeysCorrect",
                      /*lineNumber*/    6291,
                      /*flags*/         0,
                      /*success*/       false,
                      /*message*/       "Collection ID " + collectionIdArr[i] + 
                              "'s PushSyncMetaData.syncKey is null or empty");
                  }
                  return false;
              }
              // This is an exact, case-sensitive comparison. A sync key that differs only in case
              // still fails.
              if (!psmd.syncKey.equals(syncKeyArr[i]))
              {
                  if( XLog.isLoggable(XLog.FINEST) )
                  {
                	  XLog.zIMPLexiting(
                      /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                      /*methodName*/    "areSyncKeysCorrect",
                      /*lineNumber*/    6298,
                      /*flags*/         0,
                      /*success*/       false,
                      /*message*/       "Collection ID " + collectionIdArr[i] + 
                              "'s PushSyncMetaData.syncKey " + psmd.syncKey + 
                              " does not match sReq.syncKey " + syncKeyArr[i]);
                  }
                  return false;
              }
          }
          return true;
       }
	
	   /** If we are processing this kind of request for these actions, then we don't need any of the push stuff */
       private void closePushConnectionsIfNeeded()
       {
           // only for these request actions; action 64 only when the device is neither an
           // Android ActiveSync device nor an Outlook device
	        if( ( 64L == sReq.requestAction && !sReq.deviceType.isAndroidActiveSyncDevice() && !sReq.deviceType.isOutlookDevice() ) || 
	                ( 32L == sReq.requestAction ||
	                ( 128L == sReq.requestAction ||
	                ( 512L == sReq.requestAction ))))
	        {
	            // With no listener for this user and device, there are no push connections to
	            // close.
	            Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
	            // action 64 always, the other actions only when notification type flag 4 is set
	            if (null != listener && (64L == sReq.requestAction ||
	                        (4 == (listener.getNotificationType() & 4))))
	            {
	                    String connectionKeyPush;
	                    
	                    if (64L == sReq.requestAction)
	                    {	                        
	                        // no pending Sync Wait requests were removed, so close the Ping connections
	                        if (SyncWaitManager.getInstance().removeSyncRequests(sReq.userId, sReq.deviceId, null).isEmpty())
	                        {
	                            connectionKeyPush = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId,
	                                    sReq.deviceType, 4096L, "Ping", null, null); 
	                        }
	                        // pending Sync Wait requests were removed, so close the Sync connections
	                        else
	                        {
	                            connectionKeyPush = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId,
	                                    sReq.deviceType, 64L, "Sync", null, null);
	                            // Connections are closed by key prefix. This only logs when the
	                            // current response's key starts with that prefix. The unregister
	                            // call below still runs with the same prefix.
	                            if (null != sRes.connectionKey && sRes.connectionKey.startsWith(connectionKeyPush))
	                            {
	                                if( XLog.isLoggable(XLog.FINEST) )
	                                {
	                                	XLog.zIMPLfinest(
	                                    /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                                    /*methodName*/    "closePushConnectionsIfNeeded",
	                                    /*lineNumber*/    6365,
	                                    /*flags*/         0,
	                                    /*message*/       "The device has a Sync Wait request pending that might be safe to close, " + 
	                                            "but this request's connection key " + sRes.connectionKey + " " + 
	                                            "starts with " + connectionKeyPush + ", so we cannot close connections with keys that " +
	                                            "start with " + connectionKeyPush + " or we would also close this request's connection.");
	                                }
	                            }
	                        }
	                    }
	                    else
	                    {
	                        connectionKeyPush = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId,
	                                sReq.deviceType, 2048L, "", null, null);                	                    
	                    }
	                    if( XLog.isLoggable(XLog.FINEST) )
	                    {
	                    	XLog.zIMPLfinest(
	                        /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                        /*methodName*/    "closePushConnectionsIfNeeded",
	                        /*lineNumber*/    6379,
	                        /*flags*/         0,
	                        /*message*/       "Request for action " + Actions.getActionsString(sReq.requestAction) + 
	                                " is causing connections with keys that start with " + connectionKeyPush + 
	                                " to be closed because the device is known to have abandoned the push connection to do this requested action.");
	                    }
	                    // A null current connection is passed, and connections are found by userId
	                    // and key prefix with shouldDelete set.
	                    ConnectionManager.getInstance().unregisterConnection(/*current connection*/null, sReq.userId,
	                            connectionKeyPush, /*shouldDelete*/true, 1, true);
	                    {	                    	
		                    // The listener's discovery element is taken off the delay queue and
		                    // its enqueue time is cleared to 0. This happens even when the delay
		                    // queue is missing.
		                    DiscoveryQueueElement dqe = listener.getDiscoveryQueueElement();
		                    if (null != dqe)
		                    {
		                        // remove it from the DelayQueue
			                    DelayQueue discDelQ = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
			                    if (null != discDelQ)
			                    {                
			                        discDelQ.remove(dqe);
			                    }
	
			                    dqe.setTimeEnqueued(0L);
		                    }

	                    }
	            }
	        }
       }   
	
	   private void closeStaleConnectionsIfNeeded()
	   {
	       // abort any other connection of this user and device that is already processing the operation of the incoming request
           List<Connection> listConnections = ConnectionManager.getInstance().getConnections(sReq.userId, sReq.userId + sReq.deviceId, false);
           for (Iterator<Connection> iterConnections = listConnections.iterator(); iterConnections.hasNext(); )
           {
               Connection oldConnection = iterConnections.next();
               
               if (oldConnection instanceof ConnectionHTTP)
               {
                   ConnectionHTTP oldConnectionHTTP = (ConnectionHTTP) oldConnection;
                   // A null operation key on the request never matches, so no connection is
                   // aborted for it.
                   if (null != sReq.operationKey && sReq.operationKey.equals(oldConnectionHTTP.operationKey))
                   {
                       if( XLog.isLoggable(XLog.FINEST) )
                       {
                    	   XLog.zIMPLfinest(
                           /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                           /*methodName*/    "closeStaleConnectionsIfNeeded",
                           /*lineNumber*/    6438,
                           /*flags*/         0,
                           /*message*/       "New connection from " + sReq.replyToIpAddress + ":" + sReq.replyToPortNumber + 
                                " is causing old connection from " + oldConnectionHTTP.responseAddress + ":" + oldConnectionHTTP.responsePort + " for operation key " +
                                oldConnectionHTTP.operationKey + " with connection key " + oldConnectionHTTP.connectionKey + " to be aborted.");
                       }
                       ConnectionManager.getInstance().unregisterConnection(oldConnectionHTTP, 
                               oldConnectionHTTP.userID, oldConnectionHTTP.connectionKey, /*shouldDelete*/true, 1, true);
                   }
               }
           } 
	   }

       /**
        * Decompresses the raw incoming body data if it has not been decompressed yet and its
        * content encoding is "deflate" or "gzip".  On decompression the .body is replaced, the
        * .bodyHash is updated to the hash of the new .body and the .bodyIsDecompressed flag is set.
        * 
        * @return true means success OK, false otherwise (bad news...)
        */
       private boolean decompressBodyIfNeeded()
       {
           if (sReq.bodyIsDecompressed)
           {
               return true;
           }
           else
           {
               // The body is replaced only for deflate or gzip. An IOException leaves the body and
               // flag as they were and returns false.
               if( "deflate".equalsIgnoreCase(sReq.contentEncoding) || "gzip".equalsIgnoreCase(sReq.contentEncoding) )
               {
                   try
                   {
                       sReq.body = NTSServletRequestSerializable.decompressData(sReq.body, sReq.body.length, sReq.contentEncoding);
                       // The hash is taken over the decompressed bytes turned into a String with
                       // the platform default charset. The response copies it so both sides report
                       // the same value.
                       sReq.bodyHash = new String(sReq.body).hashCode();
                       sRes.requestBodyHash = sReq.bodyHash;
                       sRes.requestBodyHashRFC822 = sReq.bodyHashRFC822;
                       sReq.bodyIsDecompressed = true;
                   }
                   catch (IOException ioe)
                   {
                       return false;
                   }
               } else {
                   // Other encodings need no work, so they are only marked done, and later calls
                   // return early.
                   sReq.bodyIsDecompressed = true;
               }
           }
           
           return true;
       }

       /**
        * Logs the request once, if logging is on for its user and the request is device ID specific.
        * The kind of logging depends on the request action.
        */
       private void logRequest()
       {
           // This flag makes sure the request is logged only once, even if logRequest() is called
           // again.
           if (sReq.isXMLLoggedAlready)
           {
               return;
           }
           
           // if we are not logging this user, then there is no reason to go any further
           if (!SyncMLLogger.isLogging(sReq.userId))
           {
               return;
           }
           
           // we have to decompress the body, otherwise what is stored in the logs will not match 
           // it at all in size or in content
           decompressBodyIfNeeded();
           if( sReq.isDeviceIdSpecific )
           {
               if( (64L == sReq.requestAction) ||
                   (4096L == sReq.requestAction) ||
                   (256L == sReq.requestAction) ||
                   (65536L == sReq.requestAction))
               {
                   logActiveSyncRequest();
               }
               else if( 32L == sReq.requestAction)
               {
                   logSyncMLRequest();
               }
               else
               {
                   logOtherRequest();
               }
               // The flag is set only for device ID specific requests. Other requests may reach
               // the logging checks again on a later call.
               sReq.isXMLLoggedAlready = true;
           }
       }
       
       /**
        * Parses the SyncML request if needed, takes the device ID (<SyncHdr><Source><LocURI>) and the
        * session ID from its header and logs it.  Falls back to logOtherRequest() when the request
        * cannot be parsed or logged.
         */
        private void logSyncMLRequest()
       {
            try
            {            	
                if( null == sReq.bodyReqInfo )
                {
                    // The RequestInfo is built once and then reused. It needs tssServlet to be
                    // set.
                    sReq.bodyReqInfo = new RequestInfo(sReq, sReq.body, WorkManager.this.tssServlet.getImplementationSpecificRequestInfo(sReq));
                }
                
                if( null == sReq.bodyDoc )
                {
                    // parseRequest may return null. In that case the request is logged as a
                    // generic request instead.
                    sReq.bodyDoc = WorkManager.this.tssServlet.parseRequest(sReq, sRes);
                }
                if (null == sReq.bodyDoc)
                {
                    logOtherRequest();
                    return;                	
                }
                
                // grab the document element and go looking for SyncHdr
                Element reqHdr    = XML.getXMLElement(sReq.bodyDoc.getDocumentElement(), "SyncHdr");        
                sReq.bodyReqInfo.setDeviceID( XML.getXMLContents(reqHdr  , "Source", "LocURI") );
                sReq.bodyReqInfo.setSyncMLSessionID( XML.getXMLContents(reqHdr, "SessionID") );
                // The pattern gives month and day, hour and minute, then seconds and milliseconds
                // joined, followed by the action name and the SyncML session ID.
                String filenameString = new SimpleDateFormat("MMdd'-'HHmm'-'ssSSS", Locale.ENGLISH).format(new Date()) +
                     "_" + Actions.getActionsString(32L) + "_" + sReq.bodyReqInfo.getSyncMLSessionID();
                SyncMLLogger.log(sReq.userId, sReq.deviceId, filenameString, XML.getXMLContents(reqHdr, "MsgID"), true, 0,
                        sReq.bodyDoc, sReq, null, true);
            }
           catch (Exception ex)
           {
               // log the error together with a hex dump of the input
               StringBuilder sb = new StringBuilder(256 + 
                       ((null == sReq.body )? 0 : StringUtil.bytesToHexDumpOutputSizeEstimate(sReq.body.length)));
               sb.append("Error logging inbound SyncML message");
               sb.append(sReq.command);
               if (null == sReq.body)
               {
                   sb.append(".  No data.");
               }
               else
               {
                   sb.append(".  Input data (");
                   sb.append(sReq.body.length);
                   sb.append(" bytes):");
                   StringUtil.bytesToHexDump(sReq.body, sb);
               }
               sb.append('\n');
               
               if( XLog.isLoggable(XLog.SEVERE) )
               {
            	   XLog.zIMPLerror(
                   /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                   /*methodName*/    "logSyncMLRequest",
                   /*lineNumber*/    6583,
                   /*flags*/         0,
                   /*message*/       sb.toString(),
                   /*exception*/     ex);
               }
               // Falling back keeps some record of the request even when SyncML logging fails.
               logOtherRequest();
            }
       }
	}
	
}
