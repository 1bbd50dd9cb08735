package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.MessagingException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles ActiveSync Sync and folder-hierarchy requests for one session. It also decides whether
 * the response is sent, emptied or requeued.
 */
public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {
	
	/// Contains the methods necessary for communication with the ActiveSync
	/// Client
	protected HTTPActionMgr amgr = null;

	/// Contains the fields contained in the HTTP request header and body when
	/// this servlet is invoked.
	protected NTSServletRequestSerializable req = null;

	/// Used to hold the fields that will be returned to the client when this
	/// servlet completes.
	protected NTSServletResponseSerializable res = null;

	/// The version of the ActiveSync protocol that is in use
	int activeSyncVersion = 0;

	/// Outcome of handling a single collection of a Sync request
	final class SyncCollectionResults {
		boolean abortResponse = false;
		boolean getChanges = false;
		int changesD2S = 0;
		int changesS2D = 0;
		boolean mustSendBody = false;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Protected and private methods
 
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void handleActiveSyncBody() throws Exception {
		if( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncBody", 1485, 0);
		}

		// A missing body gets status 400 before any preference lookup or dispatch.
		if (null == req.bodyDoc) {
			String msg = "Body Document cannot be parsed because it is null";
			if( XLog.isLoggable(XLog.SEVERE) ) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncBody", 1489, 0, msg);
			}
			
			res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
			res.status = 400;
			return;
		}
		
		// Preferences are fetched before dispatch so that every handler sees them.
		fetchPrefItems();
		
		Element el = req.bodyDoc.getDocumentElement();
		if( "Sync".equals(el.getNodeName()) ) {
			handleSync();
		} else if( "FolderSync".equals(el.getNodeName()) ) {
			handleFolderSync(true, 0);
		} else if( "FolderCreate".equals(el.getNodeName()) ) {
			handleFolderCreate(0);
		} else if( "FolderDelete".equals(el.getNodeName()) ) {
			handleFolderDelete(0);
		} else if( "FolderUpdate".equals(el.getNodeName()) ) {
			handleFolderUpdate(0);
		}else {
			String msg = "Unknown doc node " + el.getNodeName() + " for command " + req.command;
			if( XLog.isLoggable(XLog.SEVERE) ) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncBody", 1522, 0, msg);
			}
			
			res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
			// Unknown root elements answer 500, flagged so failover is ignored.
			res.status = 500;
			TravelerServletUtil.addXIgnoreFailover(res, true);
		}
		boolean bResetBodyDoc = false;
		
		/**
		 * The handling of this request is done, so either mark the tagged items for resync (when the thread
		 * went unbound) or save the meta data of this request.
		 */
		if (ThreadPool.getInstance().isThreadUnbound()) {
			markTaggedItemsForResync();
			bResetBodyDoc = true;
		}
		else {
			try {
				saveMetaInfo(true);
			} catch (Exception e) {
				if( XLog.isLoggable(XLog.SEVERE) ) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncBody", 1546, 0, "Unexpected exception saving meta info is causing this " + req.command + " request to be aborted", e);
				}
				
				bResetBodyDoc = true;
			}
		}

		// An error body replaces whatever the handler built. Sync gets status 5 and the folder
		// commands get status 6. Unknown roots already carry a 500 and get no body here.
		if (bResetBodyDoc) {
			if( "Sync".equals(el.getNodeName()) ) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "5");
			} else if( "FolderSync".equals(el.getNodeName()) ) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderSync");
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "6");
			} else if( "FolderCreate".equals(el.getNodeName()) ) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderCreate");
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "6");
			} else if( "FolderDelete".equals(el.getNodeName()) ) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderDelete");
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "6");
			} else if( "FolderUpdate".equals(el.getNodeName()) ) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderUpdate");
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "6");
			}
			// The sync key "NA" is recorded on the session as the returned key, so no new key is
			// handed to the client.
			res.syncKey = "NA";

			SessionInfo session = amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse(
					TravelerServletUtil.getMoreString(res.syncKey) );
			}
		}
		if( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncBody", 1599, 0);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void handleSync() throws IOException, MessagingException, ComponentStoppedException {
		if( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1631, 0);
		}

		NodeList childNodes = req.bodyDoc.getDocumentElement().getChildNodes();
		int childNodesLength = childNodes.getLength();

		// For windowing size we'll use the max maxretrieve count
		int maxRetrieveCount = Configuration.NTS_AS_MAX_RETRIEVE_COUNT.getInt();
		// The window defaults to the configured maximum whenever the request has no WindowSize.
		int windowSizeGlobal = maxRetrieveCount;
		
		for( int i=0 ; i<childNodesLength ; i++ ) {
			Node n = childNodes.item(i);
			if( "WindowSize".equals(n.getNodeName()) ) {
				// Only the first WindowSize element counts, and it is capped at the configured
				// maximum retrieve count. Non-numeric text makes parseInt throw
				// NumberFormatException.
				windowSizeGlobal = Integer.parseInt(n.getTextContent());
				if (windowSizeGlobal > maxRetrieveCount) {
					windowSizeGlobal = maxRetrieveCount;
				}
				break;
			}
		}

		/**
		 * Send a proper error code to force an additional FolderSync if the client synced before FolderSync or the folder change flag is set.
		 */
		if (isFourPartSlowSyncRequired() == false) {
			String fsAnchor = lastAnchors.get("fs");
			// A missing folder-sync anchor counts as 0, which means no FolderSync has run yet.
			int lastFolderKey = fsAnchor != null ? Integer.parseInt(fsAnchor) : 0;

			// Versions are compared as integers, so 121 means protocol 12.1. Older clients never
			// get the forced-FolderSync status.
			if (121 <= activeSyncVersion) {
				boolean isFolderSyncNeededFirst = false;
				
				// Case 1: This client has not run a FolderSync yet.
				if (lastFolderKey <= 0) {
					isFolderSyncNeededFirst = true;
					
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1694, 0, 
								"Try to force FolderSync with AS version " + activeSyncVersion + " using the ActiveSyncConstants.ERROR_SYNC_FOLDER_SYNC_FIRST (" + "12" + ") status code because folder sync key is " + lastFolderKey + ".");
					}
				}
				// Case 2: There is a folder change flag set on the listener.
				else {
					Listener listener = ListenerStore.getInstance().getRecord(req.userId, req.deviceId);
	
					if (null != listener) {
						ChangeFlags flags = listener.getChangeFlags();
						
						// Any non-zero folder flag on the listener forces a FolderSync first.
						// Without a listener record, this check is skipped.
						if (0 != flags.folder) {
							isFolderSyncNeededFirst = true;
							
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1708, 0, 
										"Try to force FolderSync with AS version " + activeSyncVersion + " using the ActiveSyncConstants.ERROR_SYNC_FOLDER_SYNC_FIRST (" + "12" + ") status code because the folder change flag is set.");
							}
						}
					}
				}
				
				if (isFolderSyncNeededFirst) {
					res.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync"); 
					// Status 12 is the folder-sync-first code named in the log text. The client is
					// expected to run FolderSync before syncing again.
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "12");
					res.syncKey = "NA";
					
					SessionInfo session = amgr.getSession();
					if (null != session) {
						session.setASSyncKeyResponse(
							TravelerServletUtil.getMoreString(res.syncKey) );
					}
					// Returns before any collection is processed. The caller still saves or resets
					// meta info afterwards.
					return;
				}
			}
		}
		
		boolean mustSendBody = false;
		boolean getChanges = true;
		int countChangesD2S = 0;
		int countChangesS2D = 0;
		
		for( int resKeyIndex=0 ; resKeyIndex<childNodesLength ; resKeyIndex++ ) {
			Node nSync = childNodes.item(resKeyIndex);
			NodeList collectionList = nSync.getChildNodes();
			int collectionsCount = collectionList.getLength();
	
			List<String> reqOrder = new ArrayList<String>();
	
			if( "Collections".equals(nSync.getNodeName()) ) {
				// The response document is rebuilt for each Collections element, so only the last
				// one survives.
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
				Element respCollections = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Collections", "AirSync:");
	
				for( int i=0 ; i<collectionsCount ; i++ ) {
					Node n = nSync.getChildNodes().item(i);
					if( "Collection".equals(n.getNodeName()) ) {
						NodeList nlCollectionChildren = n.getChildNodes();
						for( int j=0 ; j<nlCollectionChildren.getLength() ; j++ ) {
							Node nCollectionChild2 = nlCollectionChildren.item(j);
	
							if( "CollectionId".equals(nCollectionChild2.getNodeName()) ) {
								// Request order is recorded by CollectionId so that results can be
								// put back in that order.
								reqOrder.add(nCollectionChild2.getTextContent());
								break;
							}
						}
	
						// One empty response Collection is added per request Collection, in
						// request order, ready to be filled in by index later.
						ActiveSyncDTD.DTD.makeSubelement(respCollections, "Collection", "AirSync:");
					} else {
						if( XLog.isLoggable(XLog.SEVERE) ) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1773, 0, "Unknown tag in Collections: "+n.getNodeName());
						}
					}
				}
				
				List<String> priorityFolderList = null;
				
				// Are priority folders enabled.
				Boolean enabled = Configuration.NTS_AS_PRIORITY_FOLDER_ENABLED.getBoolean();
				// The configured list is lower-cased, but CollectionId text is compared exactly as
				// sent.
				String pFList = ((String)Configuration.NTS_AS_PRIORITY_FOLDER_LIST.getString()).toLowerCase(Locale.ENGLISH);
				
				// Only need to create the priority folder list if more than one folder is being synced
				if ( ( enabled && (pFList.length() != 0) && (collectionsCount > 1) ) ) {
					if( XLog.isLoggable(XLog.FINEST) ) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1784, 0, 
								"Priority folder list " + pFList );
					}
					priorityFolderList = StringUtil.convertStringsToStringList(pFList, ',');
				}
				
				List<Integer> priorityFolderIndexList = new ArrayList<Integer>();
				NodeList collectionListResponse = respCollections.getChildNodes();
				
				// Handle priority folders first if they are enabled and are defined.
				if (priorityFolderList != null && !priorityFolderList.isEmpty()) {
					String pFolder = "";
					Listener listener = ListenerStore.getInstance().getRecord(req.userId, req.deviceId);
					
					if (null != listener) {
						boolean bFoundPFolder = false;
						// The listener picks the starting position in the priority list. Each
						// later position also comes from the listener, so the visiting order is
						// whatever it decides.
						int index = listener.getNextPriorityFolder(priorityFolderList);
						
						for ( int j = 0; 
							  (j < priorityFolderList.size()) && !ThreadPool.getInstance().isThreadUnbound();
							  j++) {
						
							// Get the next priority folder
							pFolder = priorityFolderList.get(index);
							if( XLog.isLoggable(XLog.FINEST) ) {
								XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1806, 0, 
										"Searching for priority folder " + pFolder);
							}
							// Stops scanning collections after the first match for the current
							// priority folder.
							for( int i=0 ; (i<collectionsCount) && !bFoundPFolder ; i++ ) {
								Node n = nSync.getChildNodes().item(i);
								if( "Collection".equals(n.getNodeName()) ) {
									
									// Check if this is the priority folder
									NodeList nlCollectionChildren = n.getChildNodes();
									for( int nColCount=0 ; nColCount<nlCollectionChildren.getLength() ; nColCount++ ) {
										Node nCollectionChild2 = nlCollectionChildren.item(nColCount);
										
										if( "CollectionId".equals(nCollectionChild2.getNodeName()) ) {
											if (pFolder.equals(nCollectionChild2.getTextContent())) {
												// Save off where the priority folder is for later processing
												priorityFolderIndexList.add(i);
												bFoundPFolder = true;
												
												// Find the index from the requested order
												int reqIndex = reqOrder.indexOf(nCollectionChild2.getTextContent());
												
												// Response Collection elements were created in
												// request order, so the request-order index places
												// this result in the matching slot. Processing
												// priority folders first therefore never reorders
												// the response.
												Element elCollection = (Element) collectionListResponse.item(reqIndex);
												SyncCollectionResults syncCollectionResults = handleSyncCollection(n, elCollection, req.deviceType, windowSizeGlobal, reqIndex);
												
												// If the collection set the flag to abort the response, we MUST not send the response!
												if( syncCollectionResults.abortResponse ) {
													// An aborting collection ends handling right away.
													// The response document is left as it stands, and
													// the counters gathered so far are dropped.
													return;
												}
												
												mustSendBody = mustSendBody || syncCollectionResults.mustSendBody;
												// Changes are treated as requested only if every
												// processed collection asked for them.
												getChanges = getChanges && syncCollectionResults.getChanges;
												countChangesD2S += syncCollectionResults.changesD2S;
												countChangesS2D += syncCollectionResults.changesS2D;
												// Each collection's server-to-device count is taken
												// out of the shared window, so later collections
												// only get what is left. For example, with a window
												// of 100, if the first folder sends 30 items, the
												// next one is handed 70.
												windowSizeGlobal -= syncCollectionResults.changesS2D;
												
												if(XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1839, 0, 
														"Syncing priority folder " + pFolder + " # docs found: " +  syncCollectionResults.changesS2D);
												}
												break;
											}
											// Only the first CollectionId of a Collection is
											// compared, whether or not it matched.
											break;
										}
									}
								}
							}

							// Break out if we are done
							if (windowSizeGlobal == 0) {
								break;
							}
							
							// Resets the found flag so that the search for the next priority
							// folder starts over.
							bFoundPFolder = false;
							
							// Get the next priority folder in the list
							index = listener.getNextPriorityFolder(priorityFolderList, index);
						}
					}
				}
				
				// Add in the rest of the collections
				for( int i=0 ; i<collectionsCount && !ThreadPool.getInstance().isThreadUnbound(); i++ ) {
					Node n = nSync.getChildNodes().item(i);
					
					if( "Collection".equals(n.getNodeName()) ) {
						
						// Check if this is in the priority folder list.
						if ((priorityFolderList != null) && !priorityFolderList.isEmpty()) {
	
							// Skip it if this folder is in the priority list
							if (priorityFolderIndexList.contains(i)) {
	
								continue;
							}
						}
						
						// Get the collection id from the request
						NodeList nlCollectionChildren = n.getChildNodes();
						for( int j=0 ; j<nlCollectionChildren.getLength() && !ThreadPool.getInstance().isThreadUnbound(); j++ ) {
							Node nCollectionChild2 = nlCollectionChildren.item(j);
							
							if( "CollectionId".equals(nCollectionChild2.getNodeName()) ) {
								int reqIndex = reqOrder.indexOf(nCollectionChild2.getTextContent());
								
								Element elCollection = (Element) collectionListResponse.item(reqIndex);
								SyncCollectionResults syncCollectionResults = handleSyncCollection(n, elCollection, req.deviceType, windowSizeGlobal, reqIndex);
								
								// If the collection set the flag to abort the response, we MUST not send the response!
								if( syncCollectionResults.abortResponse ) {
									return;
								}
								mustSendBody = mustSendBody || syncCollectionResults.mustSendBody;
								getChanges = getChanges && syncCollectionResults.getChanges;
								countChangesD2S += syncCollectionResults.changesD2S;
								countChangesS2D += syncCollectionResults.changesS2D;
								windowSizeGlobal -= syncCollectionResults.changesS2D;
								if( XLog.isLoggable(XLog.FINEST) ) {
									if (0 < syncCollectionResults.changesS2D) {
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1894, 0, "Syncing folder " + i + " # docs found: " +  syncCollectionResults.changesS2D);
									}
								}
							}
						}
					} else {
						if( XLog.isLoggable(XLog.SEVERE) ) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1901, 0, "Unknown tag in Collections: "+n.getNodeName());
						}
					}
				}
			} else if( "Wait".equals(nSync.getNodeName()) || "HeartbeatInterval".equals(nSync.getNodeName()) ) {
				if( XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1910, 0, "Tag " + nSync.getNodeName() + " was encountered which is valid here, but Traveler already parsed it in the NTSServletRequestSerializable, so there is nothing to do with it here.");
				}
			} else if( "Partial".equals(nSync.getNodeName()) ) {
				if( XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1915, 0, "Tag Partial was encountered which is valid here, but Traveler already converted into the full message in WorkManager, so there is nothing to do with it here.");
				}
			} else if( "Version".equals(nSync.getNodeName()) ||
					   "WindowSize".equals(nSync.getNodeName()) ) {
				// Known tags that need no handling here
			}
			else {
				if( XLog.isLoggable(XLog.SEVERE) ) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1921, 0, "Unknown tag in Sync: "+nSync.getNodeName());
				}
			}
		}
		//
		// Handle the special logic for suppressing an empty response.
		//  The empty response is returned when all of the following conditions are true:
		//    - A version >= 12.1 is in use.
		//    - Changes were requested.
		//    - 0 == countChangesS2D and 0 == countChangesD2S.
		//    - No collection required the body to be sent.
		//  If in addition the request wait is > 0 and neither the X-SetTravelerCookie nor the X-SetFailoverCookie
		//  request header is set, the request is flagged to be requeued.
		if ( ( (121 <= activeSyncVersion) && getChanges && (0 == countChangesD2S) && (0 == countChangesS2D) && !mustSendBody ) ) {
			// With a positive wait and neither cookie header present, the request is requeued
			// rather than answered.
			if ( (0 < req.syncWait) && !req.headers.containsKey("X-SetTravelerCookie") && !req.headers.containsKey("X-SetFailoverCookie") ) {
				if( XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1933, 0, 
						"Protocol version is " + activeSyncVersion + ", changes were requested, there were no changes, " + 
						"X-SetTravelerCookie" + "request header was not set, " + 
						"X-SetFailoverCookie" + "request header was not set, and this request was a " + req.syncOriginator + " request " +
						"with a wait of " + req.syncWait + "s, so set the flag to have this request requeued as we don't need to respond to it now." );
				}
				
				res.isRequeueRequest = true;
			} else {
				if( XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1953, 0, 
						"Protocol version is " + activeSyncVersion + ", changes were requested, and there were no changes, so send back the empty response to save bandwitdh." );
				}
			}

			// Clearing both the document and the raw body makes the response empty.
			res.bodyDoc = null;
			res.body = null;
		}

		if( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1961, 0);
		}
	}
}
