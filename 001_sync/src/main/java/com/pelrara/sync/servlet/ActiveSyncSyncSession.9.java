package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionRetrieveFullItem;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.ExtRoutine.IBM.CAFExtraStatistics;
import com.pelrara.sync.TSS.ExtRoutine.IBM.IBMSpecific;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncEmail;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.FetchCacheManager;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.dca.access.AttachmentStreamConnector;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.SessionInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ActionProcessor session for ActiveSync requests; amgr carries queued actions to the server and
 * receiveAction reads their results back in order, so each add must be matched by the receives
 * that drain it.
 */
public class ActiveSyncSyncSession extends SyncSessionCommon implements
        ActionProcessor {

    protected HTTPActionMgr amgr = null;
    protected NTSServletRequestSerializable req = null;
    protected NTSServletResponseSerializable res = null;
    int activeSyncVersion = 0;
	
	/**
	* ItemOperations - Fetch part of the item to be added into response element
	*/
	private boolean handleFetchCommandItemOperations(Node fetchNode, Element elResponse, 
														boolean useCacheOnly,
														int partNumber)
														throws IOException,
														MessagingException {
		boolean fetchOk = false; // to keep track if Fetch was ok
		// fields for ItemOperations
		String store=null, linkId=null, longId=null;
		String collectionId=null, luid=null, fileReference=null;
		Map<String, List<String>> options = null;

        for (int i = 0; i < fetchNode.getChildNodes().getLength(); i++) {
            Node node = fetchNode.getChildNodes().item(i);
            String nodeName = node.getNodeName();

			if ("Store".equals(nodeName)) {
				store = node.getTextContent();
			} else if ("LinkId".equals(nodeName)) {
				linkId = node.getTextContent();
			} else if ("LongId".equals(nodeName)) {
				longId = node.getTextContent();		
			} else if ("CollectionId".equals(nodeName)) { 
				collectionId = node.getTextContent();
			}  else if ("ServerId".equals(nodeName)) { // get the server id to fetch item
				luid = node.getTextContent(); 
			} else if ("FileReference".equals(nodeName)) { 
				fileReference = node.getTextContent();
			} else if ("Options".equals(nodeName)) { 
				options = convertNodeList2TextMap(node.getChildNodes());
			} else if (XLog.isLoggable(XLog.FINEST)){
				final String thisMethod = "handleFetchCommandItemOperations";
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
				4605, 0, "Unknown tag for ItemOperations: "+nodeName);
			}
		}

		if (XLog.isLoggable(XLog.FINEST)){
			final String thisMethod = "handleFetchCommandItemOperations";

            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
				4609, 0, "store="+store+", linkId="+linkId
				+", longId="+longId+", collectionId="+collectionId+", serverId(luid)="+luid
				+", fileReference="+fileReference+" and options="+options);
         }

		// Format the response element with Fetch 
		Element elFetch = ActiveSyncDTD.DTD.makeSubelement(elResponse, "Fetch", "ItemOperations:");	

		// Status 6 is sent when none of ServerId, CollectionId or FileReference is present; a
		// ServerId without CollectionId, or the reverse, falls through to the later branches.
		if (null==luid && null==collectionId && null==fileReference) {
			// server ID and folder ID and file reference not specify is invalid
			ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status", "ItemOperations:", "6");
		} else if (null!=luid && null!=collectionId) {
			// fetch an email from inbox

			// Try to retrieve an UpdateEMail object from cache
			boolean isSendNotFound = false; // flag to send a not-found status
			UpdateEMail email = null; // default to no emails found
            // Check if the user is wiped; if so do not go to Domino
		    SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(req.userId,req.deviceId);
			// Bit 2 of the app flags marks a wiped user or device; while it is set, Domino and the
			// cache are never consulted, and only the wipe message "4:1" is answered.
			if (null != secRecord && (2 == (secRecord.getAppFlags() & 2))) {
				// need to send something back if wipe send a fake back
				// checking if the luid is for our Wipe Email
				if ("4:1".equals(luid)) {
					email = createFakeWipedUpdateEMail();
				} else {
					// Ok not sending anything back so send not found
					isSendNotFound = true;
				}
			} else {
				// try looking in the cache
				email = FetchCacheManager.getInstance().remove(req.userId, req.deviceId,
												req.deviceType, luid);
				if (null != email) {
					// found cache so we did not contact domino
					StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
					// Usage text is built as "Fetch;" followed by comma-separated entries, for
					// example "Fetch;Cache_12,NotCache_15" after one cache hit and one Domino
					// read.
					if (1>sbAdditionalUsageText.length()) {
						sbAdditionalUsageText.append("Fetch");
						sbAdditionalUsageText.append(';');
					} else {
						sbAdditionalUsageText.append(',');
					}
					sbAdditionalUsageText.append("Cache_");
					sbAdditionalUsageText.append(luid);

					Map<String, Object> usageStats = Dispatch.getDispatchThreadData().getUsageStats(true);
					usageStats.put("SD_EMAIL_MOD",
								Integer.valueOf(1));
					SessionInfo session = amgr.getSession();
					if (null != session) {
						CAFExtraStatistics xStat = 
										(CAFExtraStatistics)IBMSpecific.findBySessionId(session.getSessionID());
						if (null != xStat) {
							xStat.incrementStat("SD_EMAIL_MOD");
						}
					}
				}
			}

			// With useCacheOnly a cache miss produces no Domino call and, further down, no Status
			// element at all, so the Fetch element is left with no status.
			if (null == email && (!useCacheOnly) && (!isSendNotFound)) {
				// get the email from Domino
				StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
				if (1>sbAdditionalUsageText.length()) {
					sbAdditionalUsageText.append("Fetch");
					sbAdditionalUsageText.append(';');
				} else {
					sbAdditionalUsageText.append(',');
				}
				sbAdditionalUsageText.append("NotCache_");
				sbAdditionalUsageText.append(luid);

				// Options from this request are applied again before the retrieve so the Domino
				// read uses this fetch's body and size settings.
				updateMailSyncOptions(options, true); // set the options again

				// The type string is derived from the folder id; an unknown folder maps to "" and
				// the retrieve is still queued with that empty type.
				int infoTypeID = ActiveSyncConstants.convertCollectionIDToType(collectionId);
				String infoString = convertTypeToTypeString(infoTypeID);
				amgr.add(new ActionRetrieveFullItem( infoString, // type part
				            				"*",
											luid));
				ActionObject ao = receiveAction();
				// A non-terminal first action is followed by one more receive to consume the
				// end-of-sequence marker; skipping it would leave that marker to be read by the
				// next action exchange.
				if (!ao.isEndOfSequenceEx()){
					// Only an EMail info type (-26) with action type -32 or -31 is turned into an
					// UpdateEMail; any other reply leaves email null and yields status 6.
					if (ao.getInfoTypeID() == -26
							&&(ao.getActionType() == -32 
							|| ao.getActionType() == -31)){
						email = new UpdateEMail(ao);
					}

					// now get last server action to finish the stream
					receiveAction();
				}
			}


			// check if we have an update email object
			if (null != email && !isSendNotFound) {
				// Found the email so return it.
				// Add Status 
				ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status", "ItemOperations:", "1");
				// Add back parents info
				ActiveSyncDTD.DTD.makeSubelement(elFetch, "CollectionId", "AirSync:", collectionId);
				ActiveSyncDTD.DTD.makeSubelement(elFetch, "ServerId", "AirSync:", luid);

				// Add properties for mail item
				Element elProperties = ActiveSyncDTD.DTD.makeSubelement(elFetch, "Properties", "ItemOperations:");
				ConvertTSSActiveSyncEmail.toActiveSyncEmail(email, elProperties, collectionId, req.command, 
								true, activeSyncVersion, options, req.deviceType, res);

				fetchOk = true; // got email
			} else {
				if (!useCacheOnly) {
					// did not find the email in cache or in domino so send not found for it
					ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status", "ItemOperations:", "6");
				}
			} 
		} else if (null!=fileReference && (!useCacheOnly)) {
			// fetch an attachment from the attachment service
			boolean isFileReferenceValid = false;
			String fileReferenceGUID = AttachmentObj.getReferenceUnid(fileReference);
			// The reference "icon" is accepted without checking that a Domino document exists.
			if ("icon".equals(fileReferenceGUID)) {
				isFileReferenceValid = true;
			}

			if (!isFileReferenceValid) {
				// check if the Domino attachment exists or not
				isFileReferenceValid = (0==Dispatch.getNativeAccess().doesDocumentExist(
												Dispatch.getDispatchThreadData().getDbInfo(),
												fileReferenceGUID ));
			}

			if (!isFileReferenceValid) {
				// The referenced document does not exist, so send status 15
			    if (XLog.isLoggable(XLog.FINEST)) {
			        final String thisMethod = "handleFetchCommandItemOperations";
	
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
	                    4761, 0,
			            	"fileReference " + fileReference
	                        + " is invalid");
	
			    }
				ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status",
												"ItemOperations:", "15");
			} else {
				DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
				AttachmentStreamConnector attStreamConn = new AttachmentStreamConnector(dbInfo,
											fileReference);
				int status = 0;
				// The stream is opened only for multipart clients; for base64 clients status stays
				// 0, so the streaming-failure path is never taken for them.
				if (req.acceptMultiPart) {
					// only ping the stream if Accept-MultiPart is set
					status = attStreamConn.streamAttachment();
					if (0 != status) {
						// record the streaming error
						try {
						// The error text is URL-encoded so its commas and parentheses do not break
						// the comma-separated usage text; the unencoded form is only a fallback
						// that UTF-8 support makes unreachable in practice.
						Dispatch.getDispatchThreadData().appendAdditionalUsageText(
									URLEncoder.encode(
										"StreamingError=(0x"+Integer.toHexString(status)+","+fileReference+")","UTF-8"));
						} catch(UnsupportedEncodingException ex) {
						Dispatch.getDispatchThreadData().appendAdditionalUsageText(
										"StreamingError=(0x"+Integer.toHexString(status)+","+fileReference+")");
						}
					}
				}

				if (0 != status) {
					// streaming the attachment failed
					ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status", "ItemOperations:", "15");
				} else {
					String contentType = attStreamConn.getContentType();

				    ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status", "ItemOperations:", "1");
				    ActiveSyncDTD.DTD.makeSubelement(elFetch, "FileReference", "AirSyncBase:", fileReference);

				    // Add Properties Element for attachment
				    Element elProperties = ActiveSyncDTD.DTD.makeSubelement(elFetch, "Properties", "ItemOperations:");
					if (null != contentType && !contentType.isEmpty()) {
						ActiveSyncDTD.DTD.makeSubelement(elProperties, "ContentType", "AirSyncBase:", contentType);
					}

					// streamed data; the data size is kept as an int
					StreamedDataInfo sdi = new StreamedDataInfo();
					sdi.setRefId(fileReference);
					// The file size is narrowed to int, so an attachment of 2 GiB or more gets a
					// wrong size.
					sdi.setDataSize((int)attStreamConn.getFileSize());
					sdi.setUserId(res.userId);
					sdi.setDeviceId(res.deviceId);

					// One StreamedDataInfo is appended per attachment fetch, and the list is
					// created on first use, so several Fetch elements in one request accumulate
					// here.
					if (null==res.bodyStreamedDataInfo) {
						res.bodyStreamedDataInfo = new ArrayList<StreamedDataInfo>();
					}
					res.bodyStreamedDataInfo.add(sdi);

					// For multipart the Part element holds partNumber, which the caller must keep
					// in step with this entry's position in bodyStreamedDataInfo.
					if (req.acceptMultiPart) {
						// Client accepts a multipart response
						// so download using the multipart element
						res.contentType = "application/vnd.ms-sync.multipart";
						// Instead of base64 encoded data we will place the part to locate it
						ActiveSyncDTD.DTD.makeSubelement(elProperties, "Part",
										"ItemOperations:", Integer.toString(partNumber));
					} else {
						// The key is "sdik_<fileReference>_<ms mod 100000>"; at time 1234567890123
						// it ends in "_90123". The suffix repeats every 100 seconds, so two
						// fetches of the same reference whose times match modulo 100000 produce
						// the same key.
						String key = "sdik"
										+"_"+fileReference+"_"+(System.currentTimeMillis()%100000L);
						sdi.setKey(key.getBytes());
						sdi.setDataEncoding(StreamedDataInfo.eEncoding.BASE64);
					    // Place the content key to locate the base64 encoded data
						ActiveSyncDTD.DTD.makeSubelement(elProperties, 
														"Data",
														"ItemOperations:", key);
					}

					StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
					// Here no "Fetch;" prefix is written, unlike the email paths, so an attachment
					// that comes first produces text starting "FileReference_".
					if (0<sbAdditionalUsageText.length()) {
						sbAdditionalUsageText.append(',');
					}
					sbAdditionalUsageText.append("FileReference_");
					sbAdditionalUsageText.append(fileReference);

					SessionInfo session = amgr.getSession();
					if (null != session) {
						CAFExtraStatistics xStat = 
									(CAFExtraStatistics)IBMSpecific.findBySessionId(session.getSessionID());
						if (null != xStat) {
							xStat.incrementStat("SD_EMAIL_MOD");
						}
					}
				}
			}
			
			// done process the fileReference tag
		} else {	
			// unsupported fetch request
			if (!useCacheOnly && XLog.isLoggable(XLog.WARNING)) {
				final String thisMethod = "handleFetchCommandItemOperations";

				XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
								4894, 0,
				            	"Unsupported ItemOperations Fetch");
			}
		}
	
        if (XLog.isLoggable(XLog.FINEST)) {
            final String thisMethod = "handleFetchCommandItemOperations";
 
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
            	4897, 0, "FetchNodeValue="+fetchNode.getNodeValue(),
            	"CollectionID="+collectionId, "Options="+options, "useCacheOnly="+useCacheOnly,
            	"fetchOk="+fetchOk, "sbAdditionalUsageText="
               		+ (null==Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false)
						? "null"
						: Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false).toString()));
         }

		return fetchOk;
	}

    /**
     * Handle Sync Fetch command
     *
     * @param	fetchNode 		the fetch node
     * @param 	responses		element the Fetch response is added to
     * @param 	infoString		type of information in this folder
     * @param 	collectionId	folder id from Sync element
     * @param 	options			options from Sync element
	 * @param 	useCacheOnly	true only use cache
     * @exception	IOException
     * @exception 	MessagingException
     */
	private boolean handleFetchCommandSync(Node fetchNode, Element responses, String infoString,
               						String collectionId, Map<String, List<String>> options,
									boolean useCacheOnly)
               						throws IOException, MessagingException
	{
		// Sync-command Fetch; unlike ItemOperations it needs only ServerId, and the folder, type
		// and options come from the surrounding Sync element.
		boolean fetchOk = false; // to keep track if Fetch was ok
		String luid = null;
		for (int i = 0; i < fetchNode.getChildNodes().getLength(); i++) {
			Node node = fetchNode.getChildNodes().item(i);
			if ("ServerId".equals(node.getNodeName())) 
  			{
   				luid = node.getTextContent(); // get ServerId
     		}
     		else if(XLog.isLoggable(XLog.FINEST)) {
				final String thisMethod = "handleFetchCommandSync";

                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
                	4941, 0, "Unknown:" + node.getNodeName());
            }
     	}


     	// A missing ServerId gives status 8 with no ServerId echoed back.
     	if (luid == null) {
			// no serverId sent from ActiveSync client
			// so fail response.
			if (XLog.isLoggable(XLog.SEVERE)) {
	      		final String thisMethod = "handleFetchCommandSync";

	      		XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
		                    thisMethod, 4947, 0,
		                    "No serverId sent from ActiveSync Client");
	      	}

     		Element fetch = ActiveSyncDTD.DTD.makeSubelement(responses, "Fetch", "AirSync:");
     		ActiveSyncDTD.DTD.makeSubelement(fetch, "Status", "AirSync:", "8");
     	} else {
			// Try to retrieve an UpdateEMail object from cache
     		Element fetch = ActiveSyncDTD.DTD.makeSubelement(responses, "Fetch", "AirSync:");

			// Same wipe, cache and Domino order as the ItemOperations fetch, but a miss answers
			// status 8 rather than 6.
			boolean isSendNotFound = false; // flag if send status code of 8 - Document not found
			UpdateEMail email = null; // default to no emails found
            // Check if the user is wiped; if so do not go to Domino
		    SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(req.userId,req.deviceId);
			if (null != secRecord && (2 == (secRecord.getAppFlags() & 2))) {
				// need to send something back if wipe send a fake back
				// checking if the luid is for our Wipe Email
				if ("4:1".equals(luid)) {
					email = createFakeWipedUpdateEMail();
				} else {
					// Ok not sending anything back so send not found
					isSendNotFound = true;
				}
			} else {
				// try looking in the cache
				email = FetchCacheManager.getInstance().remove(req.userId, req.deviceId,
												req.deviceType, luid);
				if (null != email) {
					// found cache so we did not contact domino
					StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
					if (1>sbAdditionalUsageText.length()) {
						sbAdditionalUsageText.append("Fetch");
						sbAdditionalUsageText.append(';');
					} else {
						sbAdditionalUsageText.append(',');
					}
					sbAdditionalUsageText.append("Cache_");
					sbAdditionalUsageText.append(luid);

					Map<String, Object> usageStats = Dispatch.getDispatchThreadData().getUsageStats(true);
					usageStats.put("SD_EMAIL_MOD",
								Integer.valueOf(1));
					SessionInfo session = amgr.getSession();
					if (null != session) {
						CAFExtraStatistics xStat = 
										(CAFExtraStatistics)IBMSpecific.findBySessionId(session.getSessionID());
						if (null != xStat) {
							xStat.incrementStat("SD_EMAIL_MOD");
						}
					}
				}
			}

			if (null == email && (!useCacheOnly) && (!isSendNotFound)) {
				// get the email from Domino
				StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
				if (1>sbAdditionalUsageText.length()) {
					sbAdditionalUsageText.append("Fetch");
					sbAdditionalUsageText.append(';');
				} else {
					sbAdditionalUsageText.append(',');
				}
				sbAdditionalUsageText.append("NotCache_");
				sbAdditionalUsageText.append(luid);

				updateMailSyncOptions(options, true); // set the options again
				amgr.add(new ActionRetrieveFullItem(infoString, // type part
				            						"*",
													luid));
				ActionObject ao = receiveAction();
				if (!ao.isEndOfSequenceEx()){
					if (ao.getInfoTypeID() == -26
							&&(ao.getActionType() == -32 
							|| ao.getActionType() == -31)){
						email = new UpdateEMail(ao);
					}
					// now get last server action to finish the stream
					receiveAction();
				}
			}


			// check if we have an update email object
			if (null != email && !isSendNotFound) {
				// Found the email in cache or just pulled from domino so return it.
				ConvertTSSActiveSyncEmail.toActiveSyncEmail(email, fetch, collectionId, req.command, 
								true, activeSyncVersion, options, req.deviceType, res);


				fetchOk = true; // got email
			} else {
				// did not find the email in cache or in domino so send not found for it
				// Add key to send back 
				ActiveSyncDTD.DTD.makeSubelement(fetch, "ServerId", "AirSync:", luid);
				ActiveSyncDTD.DTD.makeSubelement(fetch, "Status", "AirSync:", "8");
			} 
		}

        if (XLog.isLoggable(XLog.FINEST)) {
            final String thisMethod = "handleFetchCommandSync";
 
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
            	5070, 0, "FetchNodeValue="+fetchNode.getNodeValue(),
            	"CollectionID="+collectionId, "Options="+options, "useCacheOnly="+useCacheOnly,
            	"fetchOk="+fetchOk, "sbAdditionalUsageText="
               		+ (null==Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false)
						? "null"
						: Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false).toString()));
         }

		return fetchOk;
	}


	/**
	* Convert from type to the type string value
	* @param infoTypeID
	* @return String
	*/
	private String convertTypeToTypeString(int infoTypeID) {
		// The cases use the same negative info type ids as the server actions; -26 is also the
		// EMail id checked on retrieved actions.
		switch(infoTypeID) {
			case -26:
				return "EMail";
			case -3:
				return "Event";
			case -2:
				return "Contact";
			case -4:
				return "Task";
			case -5:
				return "Note";
			case -27:
				return "Folder";
			default:
				if (XLog.isLoggable(XLog.SEVERE)){
					final String thisMethod = "convertTypeToTypeString";

					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
		                   thisMethod, 5101, 0,
			               "Unknown type: "+infoTypeID);
				}

				// An unknown type is logged and returned as the empty string rather than raising
				// an error.
				return "";
		}
		
	}
	
}
