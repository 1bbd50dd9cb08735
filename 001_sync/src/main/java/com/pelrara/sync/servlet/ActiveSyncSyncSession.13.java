package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Action.ActionClearTaggedRecordMaps;
import com.pelrara.sync.TSS.Action.ActionDeleteTaggedWithBitRecordMaps;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionRetrieveRecords;
import com.pelrara.sync.TSS.Action.ActionTagRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateFolder;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncFolder;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {

	protected HTTPActionMgr amgr = null;
	protected NTSServletRequestSerializable req = null;
	protected NTSServletResponseSerializable res = null;


	/*
	 * This method handles both GetHierarchy and FolderSync.
	 * isFolderSync if true means processing a FolderSync and false means processing a GetHierarchy request.
	 */
	protected void handleFolderSync(boolean isFolderSync, int resKeyIndex) throws IOException {
		final String methodName = "handleFolderSync";
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6370, 0, "isFolderSync=" + isFolderSync);
		}
		if (isFolderSync) {
			res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderSync");
		} else {
			res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "Folders");
		}

		// A pending application wipe makes the response carry only wipe results, or Count 0,
		// instead of the real folders.
		boolean bApplicationWipe = SecurityRecordStore.getInstance().isAppWipe(req.userId, req.deviceId);

		String folderSyncLastAnchor = lastAnchors.get("fs");
		boolean firstServerSync = (null == folderSyncLastAnchor);

		//if below gives a negative number, it has special meaning as follows:
		// -1 means start the four-step slow sync: the client gets status 9 and the anchor moves to -2.
		// -2 means send the slow sync default folders; the anchor is then reset to 0.
		int lastKey = !firstServerSync ? Integer.parseInt(folderSyncLastAnchor) : 0;
		
		String syncKey = null;
		if (null != req.bodyDoc) {
			NodeList nlChildrenRoot = req.bodyDoc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nlChildrenRoot.getLength(); ++i) {
				Node node = nlChildrenRoot.item(i);
				if ("SyncKey".equals(node.getNodeName())) {
					syncKey = node.getTextContent();
					break;
				}
			}
		}
		// A missing or empty SyncKey is treated as "0", which means an initial sync. A non-numeric
		// key throws here.
		if ( (null == syncKey) || syncKey.isEmpty() ) {
			syncKey = "0";
		}
		int intSyncKey = Integer.parseInt(syncKey);
		String newKeyNoChanges = null;

		boolean slowSync = false;
		boolean resumeSync = false;
		boolean errorSync = false;
		boolean mismatchSync = false;
		boolean isClearChangeFlags = false;
		String newKey;
		String newStatus;
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6414, 0, "bApplicationWipe=" + bApplicationWipe + ", folderSyncLastAnchor=" + folderSyncLastAnchor + ", firstServerSync=" + firstServerSync + ", lastKey=" + lastKey + ", syncKey=" + syncKey + ", and intSyncKey="+ intSyncKey);
		}
		// The server has no "fs" anchor but the client sends a nonzero key. This can only be
		// resolved through the four-step slow sync, and only for FolderSync.
		if (isFolderSync && firstServerSync && (0 != intSyncKey) &&
				isFourPartSlowSyncRequired()) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6423, 0, "This is the first sync from the server's perspective, but not from the client's perspective, so we need to force the client to slow sync using the 4 step slow sync process");
			}
			//Force the four-step slow sync.
			lastKey = -1;
		}
		// First step of the four-step slow sync: send status 9 with no key, then move the anchor
		// to -2 further down.
		if (lastKey == -1) {
			newKey = "0";
			newStatus = "9";
			errorSync = true;
		} else {
			if (lastKey == -2) {
				// Second step of the four-step slow sync. The client has restarted at key 0 after
				// status 9, so it gets 0 + 1 = 1, and the anchor is reset to "0" further down.
				newKey = Integer.toString(intSyncKey + 1);
				newStatus = "1";
			} else {
				// A client key of 0 always means an initial (slow) sync, and the client's first
				// new key is 1.
				if (intSyncKey == 0) {
					newKey = "1";
					newStatus = "1";
					slowSync = true;
					isClearChangeFlags = true;
				} else {
					if (lastKey == intSyncKey) {
						if (!bApplicationWipe) {
							newKeyNoChanges = Integer.toString(intSyncKey);
						}
						newKey = Integer.toString(intSyncKey + 1);
						newStatus = "1";
						isClearChangeFlags = true;
					} else {
						// The anchor already holds client key + 1, so an earlier response was sent
						// but never acknowledged. The same key is handed out again, and resumeSync
						// keeps tagged folder adds from being cleared.
						if (lastKey == intSyncKey + 1) {
							newKey = Integer.toString(intSyncKey + 1);
							newStatus = "1";
							resumeSync = true;
							isClearChangeFlags = true; 
						} else {
							// Any other gap between the stored anchor and the client key is a
							// mismatch. Status 9 makes the client start again from key 0.
							newKey = "0";
							newStatus = "9";
							mismatchSync = true;
							errorSync = true;
							
							// A client key above 1 that matches nothing may mean the server lost
							// its state, so the four-step slow sync is forced when it is
							// configured.
							if (isFolderSync && (intSyncKey > 1) && isFourPartSlowSyncRequired()) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6482, 0, "performing four-part slow sync");
								}
								lastKey = -1;
							}
						}
					}
				}
			}
		}

		/* statistics processing */
		if (slowSync) {
			Stats.inc("DeviceSync.InitialSyncs.Total", req.deviceType);
			Stats.inc("DeviceSync.InitialSyncs.Folder", req.deviceType);
			StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
			if ( 0 < sbAdditionalUsageText.length()) {
				sbAdditionalUsageText.append(';');
			}
			sbAdditionalUsageText.append("InitialSync");
		} else if (mismatchSync) {
			String mismatchType;
			// lastKey is read after the four-step override, so a forced -1 falls into ClientAfter
			// here whenever the client key is above it.
			if (0 == lastKey) {
				mismatchType = "ServerZero";
				Stats.inc("DeviceSync.MismatchSyncs.ServerZero.Total", req.deviceType);
				Stats.inc("DeviceSync.MismatchSyncs.ServerZero.Folder", req.deviceType);
			} else if (intSyncKey < lastKey) {
				mismatchType = "ClientBefore";
				Stats.inc("DeviceSync.MismatchSyncs.ClientBefore.Total", req.deviceType);
				Stats.inc("DeviceSync.MismatchSyncs.ClientBefore.Folder", req.deviceType);
			} else {
				mismatchType = "ClientAfter";
				Stats.inc("DeviceSync.MismatchSyncs.ClientAfter.Total", req.deviceType);
				Stats.inc("DeviceSync.MismatchSyncs.ClientAfter.Folder", req.deviceType);
			}
			StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
			if ( 0 < sbAdditionalUsageText.length()) {
				sbAdditionalUsageText.append(';');
			}
			sbAdditionalUsageText.append("MismatchSync:").append(mismatchType);
		}

		SessionInfo session = amgr.getSession();

		// Setting the push folder flag while lastKey is -1 or -2 makes the device ask for another
		// folder sync as soon as push connects.
		if (lastKey == -1 || lastKey == -2) {
			//We are somewhere in the four-step slow sync process and want to make sure we get a folder sync requested if push ever connects.
			//This should help make the 4 step process finish faster.
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6542, 0, "lastKey of "+lastKey+", so we are somewhere in the four-step slow sync process and want to make sure we get a folder sync requested if push ever connects.  This should help make the 4 step process finish faster.");
			}
			ChangeFlags cf = new ChangeFlags();
			cf.folder = 1;
			PushServer.getInstance().updateFlags(req.userId, req.deviceId, cf, true, true);
		}

		if (errorSync) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6552, 0,
					"Sync Key Mismatch causing a slow sync. " +
					"Last SyncKey:" + lastKey + ", Client SyncKey:" + intSyncKey + ", " +
					"New SyncKey:" + newKey + ", Status: " + newStatus + ", " +
					"Slow:" + slowSync + ", Resume:" + resumeSync + ", Error:" + errorSync);
			}
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6558, 0,
					"Last SyncKey:" + lastKey + ", Client SyncKey:" + intSyncKey + ", " +
					"New SyncKey:" + newKey + ", Status: " + newStatus + ", " +
					"Slow:" + slowSync + ", Resume:" + resumeSync + ", Error:" + errorSync);
			}
		}

		// On a detected loop the method returns before any anchor, flag or body change, so the
		// response keeps only the bare document created above.
		if (isFolderSyncLooping(intSyncKey, lastKey)) {
			return;
		}
		if (isClearChangeFlags) {
			PushServer.getInstance().clearChangeFlags(req.userId, req.deviceId, -27);
		}

		// Protocol headers are re-advertised on slow or error syncs, but only for the protocol
		// versions listed here.
		if ((slowSync || errorSync) && ("12.1".equals(req.protocolVersion) || "14.0".equals(req.protocolVersion) || 
				"14.1".equals(req.protocolVersion) || "16.0".equals(req.protocolVersion) || ("16.1".equals(req.protocolVersion)))) {
			String allowedEASProtocols = res.deviceType.getAllowedEASProtocolVersions();
			res.setHeader("X-MS-RP", allowedEASProtocols);
			res.setHeader("MS-ASProtocolVersions", allowedEASProtocols);
			res.setHeader("MS-ASProtocolCommands", Configuration.NTS_AS_PROTOCOL_COMMANDS_EXT.getString());
		}

		Element elSyncKey = null;
		if (isFolderSync) {
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", newStatus);
			// An error response carries only Status. The response key is recorded as "NA" rather
			// than a SyncKey element.
			if (!errorSync) {
				elSyncKey = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "SyncKey", "FolderHierarchy:", newKey);
			} else {
				res.syncKey = "NA";
				if (null != session) {
					session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
				}
			}
		}
		try {
			if (!errorSync) {
				// Folder maps are tagged with the add bit before a slow sync. Otherwise, tags are
				// cleared on a normal sync or deleted on a slow or resumed sync.
				if (slowSync) {
					amgr.add(new ActionTagRecordMapsForSlowSync("*", "Folder", ActiveSyncConstants.eHighBit.FOLDER_ADD_HIGH_BIT));
					receiveAction();
				}
				if (!slowSync && !resumeSync) {
					amgr.add(new ActionClearTaggedRecordMaps(ActiveSyncConstants.eHighBit.FOLDER_ADD_HIGH_BIT, "Folder"));
					receiveAction();
				} else {
					amgr.add(new ActionDeleteTaggedWithBitRecordMaps(ActiveSyncConstants.eHighBit.FOLDER_ADD_HIGH_BIT));
					receiveAction();
				}

				int countChanges = 0;
				if (isIgnoreDB("Folder", "All")) {
					handleIgnoreFolderSync(bApplicationWipe, slowSync);
				} else if (lastKey == -2) {
					if (isFolderSync) {
						Element changes = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Changes", "FolderHierarchy:");
						if (bApplicationWipe) {
							countChanges += generateSlowSyncWipeResult(changes);
						} else {
							String userName;
							// Folder names use the mail owner's display name when database info is
							// available, and the user id otherwise.
							DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
							if (null != dbInfo && dbInfo.isSet()) {
								userName = StringUtil.getDisplayNameFromCanonicalAddress(dbInfo.getMailOwnerCN(), true, true);
							} else {
								userName = req.userId;
							}
							ActiveSyncDTD.DTD.makeSubelement(changes, "Count", "FolderHierarchy:", "4");

							/*
							 * add trash folder
							 */
							ConvertTSSActiveSyncFolder.addFolder(-32, changes, "1", "0",
								MsgResource.getDeviceMessage("ESM_AS_FOLDER_TRASH", req.userLocale),
								ConvertTSSActiveSyncFolder.Role.TRASH, req);

							/*
							 * add Inbox folder
							 */
							ConvertTSSActiveSyncFolder.addFolder(-32, changes, "4", "0",
								"Inbox",
								ConvertTSSActiveSyncFolder.Role.INBOX, req);

							/*
							 * add contacts folder
							 */
							ConvertTSSActiveSyncFolder.addFolder(-32, changes, "2", "0",
								MsgResource.getDeviceMessage("ESM_AS_FOLDER_CONTACTS", req.userLocale, userName),
								ConvertTSSActiveSyncFolder.Role.CONTACTS, req);

							/*
							 * add calendar folder
							 */
							ConvertTSSActiveSyncFolder.addFolder(-32, changes, "3", "0",
								MsgResource.getDeviceMessage("ESM_AS_FOLDER_CALENDAR", req.userLocale, userName),
								ConvertTSSActiveSyncFolder.Role.CALENDAR, req);
							countChanges += 4;
						}
					} else {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6689, 0, "GetHierarchy should never come down this path of the code because it must always send all the folders.");
						}
					}
					
				} else if (bApplicationWipe && slowSync) {
					Element changes = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Changes", "FolderHierarchy:");
					countChanges += generateSlowSyncWipeResult(changes);
				} else {
					if (bApplicationWipe) {
						Element changes = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Changes", "FolderHierarchy:");
						ActiveSyncDTD.DTD.makeSubelement(changes, "Count", "FolderHierarchy:", "0");
					} else {
						ActionRetrieveRecords arr = new ActionRetrieveRecords("*", "Folder");
						arr.setReturnAllFields();
						amgr.add(arr);
						List<String> addItemsSent = new LinkedList<String>();
						List<String> updateItemsSent = new LinkedList<String>();
						ActionObject ao = receiveAction();
						Element elCount = null;
						// An empty result on an initial FolderSync is answered with HTTP 503
						// instead of an empty folder list. A later sync with no changes returns
						// Count 0.
						if (ao.isEndOfSequenceEx()) {
							if (isFolderSync) {
								if (slowSync) {
									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6788, 0, "No folder changes on an initial folder sync, so returning a HTTP 503 instead of a real response with no folders in it");
									}
									res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "No folder changes on an initial folder sync, so returning a HTTP 503 instead of a real response with no folders in it");
									res.status = 503;
									// X-IgnoreFailover is added only when the server is not
									// shutting down, and the stats counter name records which case
									// applied.
									if (!Dispatch.isQuitRequested()) {
										TravelerServletUtil.addXIgnoreFailover(res, false);
										Stats.inc("DeviceSync.Count.503" + (Configuration.isInstallLotusLive() ? ".IgnoreFailover" : ""));
									} else {
										Stats.inc("DeviceSync.Count.503" + (Configuration.isInstallLotusLive() ? ".AllowFailover" : ""));
									}
									Stats.inc("DeviceSync.Count");
									WorkManager.getBytesSafe(res, MsgResource.getDeviceMessage("ESM_SYNC_NO_FOLDER_INFORMATION_ON_INITIAL_SYNC", req.userLocale),
										"text/plain; charset=UTF-8", "text/plain");

								} else {
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6817, 0, "No folder changes");
									}
									Element changes = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Changes", "FolderHierarchy:");
									elCount = ActiveSyncDTD.DTD.makeSubelement(changes, "Count", "FolderHierarchy:", "0");
								}
							} else {
									if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6826, 0, "GetHierarchy should always have folders but no folders were found.");
								}
							}
						} else {
							Element changes;
							// GetHierarchy has no Changes or Count element, so folders are
							// appended directly to the root.
							if (isFolderSync) {
								changes = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Changes", "FolderHierarchy:");
								elCount = ActiveSyncDTD.DTD.makeSubelement(changes, "Count", "FolderHierarchy:", "1");
							} else {
								changes = res.bodyDoc.getDocumentElement();
							}
							while (!ao.isEndOfSequenceEx()) {
								if (ao.getActionType() == -33) {
									ConvertTSSActiveSyncFolder.toActiveSyncDeleteFolder(ao.getDeviceRecordID().getValue(), changes);
								} else {
									// The "in" anchor is set only for folders that were actually
									// converted.
									if (ConvertTSSActiveSyncFolder.toActiveSyncFolder(new UpdateFolder(ao), changes, req)) {
										setAnchor("in", ao.getDeviceRecordID().getValue());
									}
								}
								if (ao.getActionType() == -32) {
									// Adds (-32) go to the add list; every other action type,
									// deletes (-33) included, goes to the update list, and both
									// lists are handed to sendUpdateAndTagForFolderRecords below.
									addItemsSent.add(ao.getDeviceRecordID().getValue());
								} else {
									updateItemsSent.add(ao.getDeviceRecordID().getValue());
								}
								ao = receiveAction();
							}
							if (null != elCount) {
								// The Count element is itself the first child of Changes, so one
								// is subtracted. Example: Count plus three folder entries gives 4
								// - 1 = 3.
								int changeCount = changes.getChildNodes().getLength() - 1;
								countChanges += changeCount;
								elCount.setTextContent(Integer.toString(changeCount));
							}
							sendUpdateAndTagForFolderRecords(addItemsSent, updateItemsSent, "*", "Folder", ActiveSyncConstants.eHighBit.FOLDER_ADD_HIGH_BIT);
							ActionLastRecordSent last = new ActionLastRecordSent(ao);
							// FolderSync has no MoreAvailable element, so pending records can only
							// be logged and are picked up on a later sync.
							if ( last.getMoreRecordsPending() && XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6775, 0, req.command + " does not support <MoreAvailable/>, so the Exchange ActiveSync specification does not provide a way for the server to tell the device to " + req.command + " again immediately in this response.  Traveler is probably still prime syncing or has more changes pending for this device, so you may or may not be missing some " + req.command + " information at the conclusion of this sync which should be synced as needed later.");
							}
						}
					}
				}
				if (lastKey == -1) {
					setAnchor("fs", "-2");
				} else {
					if (lastKey == -2) {
						setAnchor("fs", "0");
					} else {
						// When the client repeated the stored key and nothing changed, the key it
						// already holds is echoed back and the "fs" anchor stays as it was. Any
						// change, slow sync, error, or an application wipe (newKeyNoChanges left
						// null) moves the anchor to newKey instead.
						if (errorSync || slowSync || (0 != countChanges) || (null == newKeyNoChanges)) {
							setAnchor("fs", newKey);
						} else {
							newKey = newKeyNoChanges;
							if (null != elSyncKey) {
								elSyncKey.setTextContent(newKey);
							}
						}
					}
				}
			} else {
				// In an error sync, only the four-step anchor transitions are stored. An ordinary
				// mismatch leaves "fs" untouched.
				if (lastKey == -1) {
					setAnchor("fs", "-2");
				} else {
					if (lastKey == -2) {
						setAnchor("fs", "0");
					}
				}
			}
		if (errorSync) {
			res.syncKey = "NA";
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
		} else {
			// Only the entry at resKeyIndex in the response key list is replaced.
			res.syncKey = NTSServletResponseSerializable.replaceStringListValue(res.syncKey,resKeyIndex,newKey);
			if(session != null && null !=res.syncKey && !res.syncKey.isEmpty()) 
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
		}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6885, 0, "Unexpected exception is causing this " + req.command + " request to be aborted by returning status ActiveSyncConstants.ERROR_FOLDER_SYNC_SERVER_ERROR (" + "6" + 
							")", e);
			}
			// Any failure discards the partial body and answers with status 6 and no key.
			if (isFolderSync) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderSync");
			} else {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "Folders");
			}
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "6");
			res.syncKey = "NA";
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
			return;
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6911, 0, "isFolderSync=" + isFolderSync, "newKey=" + newKey);
		}
	}

}
