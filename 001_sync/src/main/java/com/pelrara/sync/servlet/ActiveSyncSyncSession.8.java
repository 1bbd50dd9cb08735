package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.db.queries.SelectFolderFromLGUID;
import com.pelrara.sync.db.queries.UpdateDeviceRecordIDsOldtoNew;
import com.pelrara.sync.logging.XLog;

import java.io.IOException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {

	protected HTTPActionMgr amgr;

	/**
	 * Handles one Add or Change element of an email collection and appends a result element to
	 * responses. Returns the device record ID of an accepted Add; every other path, including all
	 * Change paths and every early rejection, returns null.
	 */
	private String handleEmailChangeCommand(Node node, Element responses, String collectionId) throws IOException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4239,0,collectionId);
		}
		// holds either the ServerId or the ClientId node
		Node serverId=null;
		Node appl=null;
		// A later ServerId or ClientId overwrites an earlier one, so when both are present the
		// last one in document order is used as sid.
		for(int i=0;i<node.getChildNodes().getLength();i++) {
			Node n =node.getChildNodes().item(i);
			if ("ServerId".equals(n.getNodeName())) {
				serverId=n;
			} else if ("ClientId".equals(n.getNodeName())) {
				serverId=n;
			} else if ("ApplicationData".equals(n.getNodeName())) {
				appl=n;
			}
		}
		if (null==serverId || null==appl || null==appl.getChildNodes()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4261,0,"Invalid EAS","serverId/clientId="+serverId,"applicationData="+appl);
			}
			return null;
		}
		String sid = serverId.getTextContent();
		if ("Add".equalsIgnoreCase(node.getNodeName())) {
			String bodyType=null;
			String data=null;
			for(int i=0;i<appl.getChildNodes().getLength();i++) {
				Node n =appl.getChildNodes().item(i);
				if ("Body".equals(n.getNodeName())) {
					for(int h=0;h<n.getChildNodes().getLength();h++) {
						Node nb=n.getChildNodes().item(h);
						if ("Type".equals(nb.getNodeName())) {
							bodyType=nb.getTextContent();
						} else if ("Data".equals(nb.getNodeName())) {
							data=nb.getTextContent();
						}
					}
				}
			}
			// Only body type "4" is accepted for an Add; any other or missing type, or missing
			// Data, returns null without writing a response element.
			if (null==bodyType || !"4".equals(bodyType)) {
				//not supported
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4296,0,"Unsupported body type "+bodyType,"serverId/clientId="+serverId,"applicationData="+appl);
				}
				return null;
			} else if (null==data) {
				//no body data
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4302,0,"Invalid EAS because no Body Data found","serverId/clientId="+serverId,"applicationData="+appl);
				}
				return null;
			}
			// "Drafts" stays the folder name when the lookup finds no row or an empty folder, and
			// also when collectionId is not numeric and Long.parseLong throws.
			String fn = "Drafts";
			try {
				SelectFolderFromLGUID.ResultRow rr = SelectFolderFromLGUID.getOneRow(amgr.getSession().getAccountID().getValue(), Long.parseLong(collectionId));
				if (null!=rr && null!=rr.folder && !rr.folder.isEmpty()) {
					fn=rr.folder;
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4320,0,"Could not find the folder name for collection ID "+collectionId+", so "+fn+" will be used",e);
				}
			}
			UpdateEMail ue;
			
			try {
				// The temporary record ID has the form collectionId:Xsid, for example "5:X12" for
				// collection 5 and client ID 12. It differs from the collectionId:sid fallback
				// that is reported on success.
				ue = ConvertTSSMime.fromActiveSyncRFC822(data.getBytes("UTF-8"),new DeviceRecordID(collectionId+":X"+sid),new TSSDate(),fn,amgr.getSession());
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailChangeCommand", 4334, 0, "RFC822 could not be parsed: "+data, e);
				}
				return null;
			}
			ue.getActionObject().setActionType(-32);
			ue.getActionObject().setFolderDevRecordID(new DeviceRecordID(collectionId));
			// The record must be sent before the last-record marker, and receiveAction is called
			// only after both, so its reply answers this one item.
			amgr.sendAction(ue.getActionObject());
			amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
			ActionObject ao = receiveAction();
			if (ao.getActionType() == -36) {
				// If the mapping lookup finds no row or fails, the client still gets
				// collectionId:sid (e.g. "5:12") with status 1.
				String serverIdNew = collectionId+":"+sid;
				try {
					//get new server id
					SelectDeviceRecordToGudMapping.ResultRow rr=SelectDeviceRecordToGudMapping.getOneRow(amgr.getSession().getAccountID().getValue(), amgr.getSession().getDeviceID().getValue(), ue.getDeviceRecordID().getValue());
					if (null!=rr) {
						serverIdNew=collectionId+":"+rr.gudRecId;
						UpdateDeviceRecordIDsOldtoNew.execute(serverIdNew, amgr.getSession().getAccountID().getValue(), amgr.getSession().getDeviceID().getValue(), ue.getDeviceRecordID().getValue());
					}
				} catch (PersistenceException e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4365,0,"Could not find the new server ID, so "+serverIdNew+" will be used",e);
					}
				}
				createResponse(node.getNodeName(),sid,serverIdNew,"1",responses);
			} else {
				// On a failed Add the response carries the temporary collectionId:Xsid record ID
				// as the server ID, with status 5.
				createResponse(node.getNodeName(),sid,ue.getDeviceRecordID().getValue(),"5",responses);//error
			}
			return ue.getDeviceRecordID().getValue();
		} else {
			// A Change carries only the fields added below. If none are added, nothing is sent and
			// the item counts as failed.
			UpdateEMail ue = ConvertTSSMime.fromRFC822(new DeviceRecordID(sid),new TSSDate(),"*");
			String str=null;
			for(int i=0;i<appl.getChildNodes().getLength();i++) {
				Node n =appl.getChildNodes().item(i);
				if ("Read".equals(n.getNodeName())) {
					str = n.getTextContent();
					// Any Read value other than "1", including an empty one, is stored as "0".
					ue.addFieldPair(-247, new RawValue("1".equals(str)?"1":"0"));
				} else if ("Flag".equals(n.getNodeName())) {
					// An empty Flag element clears the flag, the same as Status 0 or 1. Only
					// Status 2 sets it.
					if (n.getChildNodes().getLength()==0) {
						ue.addFieldPair(-281,new RawValue(""));
					} else {
						for(int h=0;h<n.getChildNodes().getLength();h++) {
							Node nn=n.getChildNodes().item(h);
							if ("Status".equals(nn.getNodeName())) {
								str = nn.getTextContent();
								if ("2".equals(str)) {
									ue.addFieldPair(-281,new RawValue("2"));
								} else if ("0".equals(str)||"1".equals(str)) {
									//ok, not flagged
									ue.addFieldPair(-281,new RawValue(""));
								} else {
									//incorrect, ignore!
									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4422,0,"Invalid or unsupported flag status received - "+str);
									}
								}
							}
						}
					}
				} else if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4430,0,"Unsupported change flag detected - "+n.getNodeName());
				}
			}
			int notFoundCount=0;
			int failedCount=0;
			// An empty update is never sent, since there would be no acknowledgement to read back.
			if (ue.getFieldCount()>0) {
				amgr.add(ue);
				amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
				ActionAckLastRecordSent aalrs = new ActionAckLastRecordSent(receiveAction());
				for(int h=0;h<aalrs.getRecordIDCount();h++) {
					// An ack flag of "U" counts as not found. Any other non-empty flag counts as a
					// failure, and an empty flag means applied.
					if ("U".equals(aalrs.getAckFlag(h))) {
						notFoundCount++;
					} else if (!"".equals(aalrs.getAckFlag(h))) {
						failedCount++;
					}
				}
			} else {
				//EAS update couldn't be converted to GUD because none of the fields were valid
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4454,0,"no valid fields found from device update for item "+sid);
				}
				failedCount++;
			}
			// Not found (8) takes priority over failure (5), so one "U" ack yields 8 even if other
			// records failed.
			if (notFoundCount>0) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4460,0,"Sending back not found status:8");
				}
				createResponse(node.getNodeName(),null,sid,"8",responses);
			} else if (failedCount>0) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4465,0,"Sending back error status for failed update:5");
				}
				createResponse(node.getNodeName(),null,sid,"5",responses);
			} else {
				//applied
				createResponse(node.getNodeName(),null,sid,"1",responses);
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4473,0,collectionId);
			}
		}
		return null;
	}

	/**
	 * ClientId is written only when one is given; Change responses pass null and so carry ServerId
	 * and Status only.
	 */
	private static void createResponse(String nodeName, String clientId, String serverId, String errorSyncSuccess, Element responses) {
		Element el=ActiveSyncDTD.DTD.makeSubelement(responses, nodeName, "AirSync:");
		if (null!=clientId) {
			ActiveSyncDTD.DTD.makeSubelement(el,"ClientId","AirSync:",clientId);
		}
		ActiveSyncDTD.DTD.makeSubelement(el,"ServerId","AirSync:",serverId);
		ActiveSyncDTD.DTD.makeSubelement(el,"Status","AirSync:",errorSyncSuccess);
	}


}
