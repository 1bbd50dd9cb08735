package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.dca.access.OutOfOfficeObj;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.PushSyncMetaData;
import com.pelrara.sync.push.messaging.MessageHandler;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DOMParserDevProfile;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.Gatekeeper;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletResponse;

import lotus.domino.DateRange;
import lotus.domino.Session;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every Exchange ActiveSync command passes through here. The commands that need no sync session
 * are answered directly: Provision (the policy and policy key, from the device's security record
 * and its device profile), Ping (handed to the push MessageHandler), Settings (device information,
 * out of office, user information), GetItemEstimate, ResolveRecipients, ValidateCert and Search
 * (directory lookup). Every other command (Sync, FolderSync and the folder commands, SendMail,
 * SmartReply, SmartForward, MoveItems, MeetingResponse, ItemOperations, ...) runs in a new
 * ActiveSyncSyncSession.
 *
 * The response is left in sRes for the caller to send; only Ping is answered by the push server.
 */
public final class ActiveSyncWorker {

	private static final String CONTENT_TYPE_WBXML = "application/vnd.ms-sync.wbxml"; //$NON-NLS-1$
	/** WBXML 1.3, the version ActiveSync uses. */
	private static final byte WBXML_VERSION_1_3 = (byte) 3;
	/** Free/busy of ResolveRecipients is reported in 30 minute slots. */
	private static final int FREE_BUSY_SLOT_MINUTES = 30;

	private static final ActiveSyncWorker instance = new ActiveSyncWorker();

	private final SecureRandom random = new SecureRandom();

	private ActiveSyncWorker() {
	}

	public static ActiveSyncWorker getInstance() {
		return instance;
	}

	// ********************************************
	// **************** Helpers Begin *************
	// ********************************************

	/**
	 * Marks a response as ActiveSync WBXML: the content type, and the WBXML version of the request
	 * body when it names a valid one (1.1 to 1.3), otherwise 1.3.
	 * @param sReq the request, or null when there is none to take the version from
	 */
	public static void setResponseWBXMLVersionAndContentType(final NTSServletRequestSerializable sReq, final NTSServletResponseSerializable sRes) {
		byte wbxmlVersion = WBXML_VERSION_1_3;
		if (null != sReq && null != sReq.body && 0 < sReq.body.length && 1 <= sReq.body[0] && WBXML_VERSION_1_3 >= sReq.body[0]
				&& null != sReq.contentType && sReq.contentType.toLowerCase(Locale.ENGLISH).contains(CONTENT_TYPE_WBXML)) {
			wbxmlVersion = sReq.body[0];
		}
		sRes.wbxmlVersion = wbxmlVersion;
		sRes.contentType = CONTENT_TYPE_WBXML;
	}

	/**
	 * Stores in the device profile which applications the ActiveSync device synchronizes and the
	 * protocol version it uses (the compliance check reads it as AS_ProtocolVersion, the version
	 * times ten).
	 * @param appsToSync the applications, for example "1:2:4"
	 * @return the status of the profile update: negative on failure
	 */
	public static int updateActiveSyncDeviceProfile(final NTSServletRequestSerializable sReq, final DominoDBInfo dbInfo, final String appsToSync) {
		final Map<String, String[]> propDevice = new HashMap<String, String[]>();
		propDevice.put(DevProfileConstants.ApplsToSync[0], new String[] { appsToSync, "L" }); //$NON-NLS-1$
		if (null != sReq.protocolVersion && !sReq.protocolVersion.isEmpty()) {
			try {
				propDevice.put(DevProfileConstants.AS_VERSION, new String[] { Integer.toString((int) (Float.parseFloat(sReq.protocolVersion) * 10.0)), "N" }); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncWorker", "updateActiveSyncDeviceProfile", 137, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"Protocol version " + sReq.protocolVersion + " is not a number, so it is not stored"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return new DominoDeviceProfileAccess(dbInfo).updateFromDevice(sReq.deviceId, propDevice, sReq.deviceType, ActionConstants.SyncProtocol.ACTIVESYNC, sReq.userLocale);
	}

	/**
	 * @return the user's mail database information from this thread, or looked up for the given
	 *         name lookup source; null when the lookup fails
	 */
	private static DominoDBInfo getDbInfo(final NTSServletRequestSerializable sReq, final String statLookupOriginator) {
		DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
		if (null != dbInfo && dbInfo.isSet())
			return dbInfo;
		dbInfo = new DominoDBInfo();
		final int status = Dispatch.getNativeAccess().lookupUser(sReq.userId, true, dbInfo, true, false, true, statLookupOriginator);
		if (0 != status || !dbInfo.isSet()) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncWorker", "getDbInfo", 158, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"No user info found for user " + sReq.userId + " status=" + Integer.toHexString(status) + " Request=" + sReq); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		}
		return dbInfo;
	}

	/**
	 * @return the first child element with this name, or null
	 */
	static Element getChild(final Node parent, final String name) {
		if (null == parent)
			return null;
		final NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			final Node n = nl.item(i);
			if (Node.ELEMENT_NODE == n.getNodeType() && (name.equals(n.getNodeName()) || name.equals(n.getLocalName())))
				return (Element) n;
		}
		return null;
	}

	/**
	 * @return the child elements with this name, in document order
	 */
	static List<Element> getChildren(final Node parent, final String name) {
		final List<Element> list = new ArrayList<Element>();
		if (null == parent)
			return list;
		final NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			final Node n = nl.item(i);
			if (Node.ELEMENT_NODE == n.getNodeType() && (name.equals(n.getNodeName()) || name.equals(n.getLocalName())))
				list.add((Element) n);
		}
		return list;
	}

	/**
	 * @return the trimmed text of the first child element with this name, or null when there is none
	 */
	static String getChildText(final Node parent, final String name) {
		final Element el = getChild(parent, name);
		return (null == el) ? null : el.getTextContent().trim();
	}

	/**
	 * @return a new policy key: a positive 32 bit number, never 0 (which means "no key")
	 */
	private String newPolicyKey() {
		return Integer.toString(1 + random.nextInt(Integer.MAX_VALUE - 1));
	}

	// ********************************************
	// ***************** Helpers End **************
	// ********************************************

	/**
	 * Serves a cached ItemOperations or Sync fetch from the fetch cache, so that no sync session
	 * is needed.
	 * @return true if the request was answered from the cache and sRes holds the response
	 */
	public boolean handleActiveSyncFetch(final NTSServletRequestSerializable sReq, final NTSServletResponseSerializable sRes) {
		if (!Configuration.NTS_FETCHCACHE_ENABLED.getBoolean() || null == sReq.deviceType || !sReq.deviceType.isEASFetchCacheApplicable()
				|| !("ItemOperations".equals(sReq.command) || "Sync".equals(sReq.command))) { //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		decodeBody(sReq);
		if (null == sReq.bodyDoc)
			return false;
		try {
			if (!ActiveSyncSyncSession.getNewInstance().handleCachedFetch(sReq, sRes))
				return false;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncWorker", "handleActiveSyncFetch", 229, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Error trying to answer " + sReq.command + " from the fetch cache, so it will be answered by a sync session", e); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		setResponseWBXMLVersionAndContentType(sReq, sRes);
		sRes.status = HttpServletResponse.SC_OK;
		return true;
	}

	/**
	 * Decodes a WBXML request body into sReq.bodyDoc if that has not been done yet. A body that
	 * is not WBXML (the RFC822 of a SendMail before 14.0) or that cannot be decoded is left as is.
	 */
	private static void decodeBody(final NTSServletRequestSerializable sReq) {
		if (null != sReq.bodyDoc || null == sReq.body || 1 > sReq.body.length)
			return;
		if (null != sReq.contentType && !sReq.contentType.toLowerCase(Locale.ENGLISH).contains("application/vnd.ms-sync")) //$NON-NLS-1$
			return;
		try {
			sReq.bodyDoc = ActiveSyncDTD.WBXMLAS.decode(sReq.body);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncWorker", "doActiveSyncPost", 251, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Error decoding the WBXML body of command " + sReq.command + " (" + sReq.body.length + " bytes)", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Runs one ActiveSync command and leaves its response in sRes.
	 */
	public void doActiveSyncPost(final NTSServletRequestSerializable sReq, final NTSServletResponseSerializable sRes) {
		final long timeStart = System.currentTimeMillis();
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncWorker", "doActiveSyncPost", 262, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"command=" + sReq.command, "deviceId=" + sReq.deviceId, "protocolVersion=" + sReq.protocolVersion); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			decodeBody(sReq);
			final String command = (null == sReq.command) ? "" : sReq.command; //$NON-NLS-1$
			if (ActiveSyncConstants.CMD_PING.equals(command)) {
				// The push server answers the Ping itself, when changes arrive or the heartbeat ends.
				if (!MessageHandler.getInstance().handleMessageActiveSync(sReq)) {
					// Nothing will answer the Ping, so it is answered here.
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "The push server could not handle the Ping"); //$NON-NLS-1$ //$NON-NLS-2$
					sRes.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
					MessageManager.getInstance().sendMessage(sRes, true);
				}
				return;
			}
			if (ActiveSyncConstants.CMD_PROVISION.equals(command)) {
				handleProvision(sReq, sRes);
			} else if (ActiveSyncConstants.CMD_SETTINGS.equals(command)) {
				handleSettings(sReq, sRes);
			} else if (ActiveSyncConstants.CMD_GET_ITEM_ESTIMATE.equals(command)) {
				handleGetItemEstimate(sReq, sRes);
			} else if (ActiveSyncConstants.CMD_RESOLVE_RECIPIENTS.equals(command)) {
				handleResolveRecipients(sReq, sRes);
			} else if (ActiveSyncConstants.CMD_VALIDATE_CERT.equals(command)) {
				handleValidateCert(sReq, sRes);
			} else if (ActiveSyncConstants.CMD_SEARCH.equals(command)) {
				handleSearch(sReq, sRes);
			} else if (ActiveSyncConstants.CMD_FIND.equals(command)) {
				sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Command " + command + " is not supported"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				sRes.status = HttpServletResponse.SC_NOT_IMPLEMENTED;
				return;
			} else {
				ActiveSyncSyncSession.getNewInstance().handleRequest(sReq, sRes);
				// A multipart answer or a text one (an error message) keeps its own content type.
				if (null != sRes.bodyDoc && null == sRes.contentType)
					setResponseWBXMLVersionAndContentType(sReq, sRes);
				return;
			}
			setResponseWBXMLVersionAndContentType(sReq, sRes);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncWorker", "doActiveSyncPost", 296, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Error running command " + sReq.command + " for user " + sReq.userId + " and device " + sReq.deviceId, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sRes.bodyDoc = null;
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Error running command " + sReq.command + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			sRes.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			TravelerServletUtil.addXIgnoreFailover(sRes, true);
		} finally {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncWorker", "doActiveSyncPost", 305, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"command=" + sReq.command, "status=" + sRes.status, "Elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	// ********************************************
	// *************** Provision Begin ************
	// ********************************************

	/**
	 * Provision in its two steps: a request without a policy key gets the policy of the device
	 * profile and a temporary key; the device then acknowledges that key and gets the final one,
	 * which the server keeps as the nonce of the device's security record (the key every later
	 * request must carry). A requested device wipe is sent instead of the policy, and its
	 * acknowledgement is recorded.
	 */
	private void handleProvision(final NTSServletRequestSerializable sReq, final NTSServletResponseSerializable sRes) throws Exception {
		sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument("Provision:", "Provision"); //$NON-NLS-1$ //$NON-NLS-2$
		final Element resRoot = sRes.bodyDoc.getDocumentElement();
		final Element reqRoot = (null == sReq.bodyDoc) ? null : sReq.bodyDoc.getDocumentElement();
		sRes.status = HttpServletResponse.SC_OK;
		if (null == reqRoot || !"Provision".equals(reqRoot.getLocalName() == null ? reqRoot.getNodeName() : reqRoot.getLocalName())) { //$NON-NLS-1$
			ActiveSyncDTD.DTD.makeSubelement(resRoot, "Status", "Provision:", ActiveSyncConstants.ERROR_PROVISION_MALFORMED_REQUEST); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		ActiveSyncDTD.DTD.makeSubelement(resRoot, "Status", "Provision:", ActiveSyncConstants.ERROR_PROVISION_SUCCESS); //$NON-NLS-1$ //$NON-NLS-2$

		// From 14.1 on the device describes itself in the Provision request.
		final Element reqDeviceInformation = getChild(reqRoot, "DeviceInformation"); //$NON-NLS-1$
		if (null != reqDeviceInformation) {
			final Element resDeviceInformation = ActiveSyncDTD.DTD.makeSubelement(resRoot, "DeviceInformation", "Settings:"); //$NON-NLS-1$ //$NON-NLS-2$
			ActiveSyncDTD.DTD.makeSubelement(resDeviceInformation, "Status", "Settings:", setDeviceInformation(sReq, reqDeviceInformation)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(sReq.userId, sReq.deviceId);

		// The device reports the outcome of a remote wipe.
		final Element reqRemoteWipe = getChild(reqRoot, "RemoteWipe"); //$NON-NLS-1$
		if (null != reqRemoteWipe) {
			recordRemoteWipe(sReq, secRecord, getChildText(reqRemoteWipe, "Status")); //$NON-NLS-1$
			return;
		}
		// A device wipe that is requested but not done yet is sent instead of the policy.
		if (null != secRecord && 1 == (secRecord.getAppFlags() & 1) && 0L == secRecord.getTimeExecuted()) {
			ActiveSyncDTD.DTD.makeSubelement(resRoot, "RemoteWipe", "Provision:"); //$NON-NLS-1$ //$NON-NLS-2$
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncWorker", "handleProvision", 349, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"A remote wipe is sent to device " + sReq.deviceId + " of user " + sReq.userId); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		final Element reqPolicy = getChild(getChild(reqRoot, "Policies"), "Policy"); //$NON-NLS-1$ //$NON-NLS-2$
		if (null == reqPolicy) {
			resRoot.getFirstChild().setTextContent(ActiveSyncConstants.ERROR_PROVISION_MALFORMED_REQUEST);
			return;
		}
		final String policyType = getChildText(reqPolicy, "PolicyType"); //$NON-NLS-1$
		final Element resPolicy = ActiveSyncDTD.DTD.makeSubelement(ActiveSyncDTD.DTD.makeSubelement(resRoot, "Policies", "Provision:"), "Policy", "Provision:"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ActiveSyncDTD.DTD.makeSubelement(resPolicy, "PolicyType", "Provision:", policyType); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the WBXML policy document of protocol 12.0 and later is served.
		if (!ActiveSyncConstants.PROVISION_SCHEMA_EAS.equals(policyType)) {
			ActiveSyncDTD.DTD.makeSubelement(resPolicy, "Status", "Provision:", ActiveSyncConstants.ERROR_PROVISION_POLICY_TYPE_UNKNOWN); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		final String ackPolicyKey = getChildText(reqPolicy, "PolicyKey"); //$NON-NLS-1$
		if (null == ackPolicyKey) {
			// Step 1: the policy with a temporary key.
			final Map<String, String[]> settings = getDeviceProfileSettings(sReq);
			if (null == settings) {
				ActiveSyncDTD.DTD.makeSubelement(resPolicy, "Status", "Provision:", ActiveSyncConstants.ERROR_PROVISION_POLICY_NOT_DEFINED); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			final String policyKey = newPolicyKey();
			if (null == secRecord) {
				secRecord = new SecurityRecord(sReq.userId, sReq.deviceId, null, policyKey);
			} else {
				secRecord.setNonce(policyKey);
			}
			SecurityRecordStore.getInstance().saveRecord(secRecord);
			ActiveSyncDTD.DTD.makeSubelement(resPolicy, "Status", "Provision:", ActiveSyncConstants.ERROR_PROVISION_SUCCESS); //$NON-NLS-1$ //$NON-NLS-2$
			ActiveSyncDTD.DTD.makeSubelement(resPolicy, "PolicyKey", "Provision:", policyKey); //$NON-NLS-1$ //$NON-NLS-2$
			addProvisionDoc(ActiveSyncDTD.DTD.makeSubelement(resPolicy, "Data", "Provision:"), settings, getProtocolVersion(sReq)); //$NON-NLS-1$ //$NON-NLS-2$
			sRes.policyKey = policyKey;
			return;
		}

		// Step 2: the device acknowledges the temporary key and gets the final one.
		if (null == secRecord || !ackPolicyKey.equals(secRecord.getNonce())) {
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncWorker", "handleProvision", 397, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"Device " + sReq.deviceId + " acknowledged policy key " + ackPolicyKey + ", but the server handed out " + (null == secRecord ? "none" : secRecord.getNonce())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			ActiveSyncDTD.DTD.makeSubelement(resPolicy, "Status", "Provision:", ActiveSyncConstants.ERROR_PROVISION_POLICY_KEY_MISMATCH); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		final String ackStatus = getChildText(reqPolicy, "Status"); //$NON-NLS-1$
		if (!"1".equals(ackStatus) && XLog.isLoggable(XLog.INFO)) //$NON-NLS-1$
			XLog.zIMPLinfo("com.pelrara.sync.servlet", "ActiveSyncWorker", "handleProvision", 405, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"Device " + sReq.deviceId + " of user " + sReq.userId + " applied the policy with status " + ackStatus, (Throwable) null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final String policyKey = newPolicyKey();
		secRecord.setNonce(policyKey);
		SecurityRecordStore.getInstance().saveRecord(secRecord);
		ActiveSyncDTD.DTD.makeSubelement(resPolicy, "Status", "Provision:", ActiveSyncConstants.ERROR_PROVISION_SUCCESS); //$NON-NLS-1$ //$NON-NLS-2$
		ActiveSyncDTD.DTD.makeSubelement(resPolicy, "PolicyKey", "Provision:", policyKey); //$NON-NLS-1$ //$NON-NLS-2$
		sRes.policyKey = policyKey;

		// The device has the current configuration now, so the flags that made the server ask for
		// a Provision (449) are cleared.
		final ChangeFlags cf = new ChangeFlags();
		cf.serviceability = (byte) (0x10 | 0x20);
		PushServer.getInstance().updateFlags(sReq.userId, sReq.deviceId, cf, false, true);
	}

	/**
	 * Records the device's answer to a remote wipe: status 1 is a wipe done, anything else a wipe
	 * that failed.
	 */
	private static void recordRemoteWipe(final NTSServletRequestSerializable sReq, final SecurityRecord secRecord, final String status) {
		if (null == secRecord)
			return;
		final boolean isWiped = "1".equals(status); //$NON-NLS-1$
		final ChangeFlags cf = new ChangeFlags();
		cf.security = PushConstants.APP_FLAG_WIPE_DEVICE;
		final Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
		if (null != listener) {
			MessageHandler.clearChangeFlags(listener, isWiped ? cf : null, isWiped ? null : cf, null);
		} else {
			if (!isWiped)
				secRecord.setAppFlagsFailed((byte) 1);
			secRecord.setTimeExecuted(System.currentTimeMillis());
			SecurityRecordStore.getInstance().saveRecord(secRecord);
		}
		if (XLog.isLoggable(XLog.INFO))
			XLog.zIMPLinfo("com.pelrara.sync.servlet", "ActiveSyncWorker", "recordRemoteWipe", 442, 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"Device " + sReq.deviceId + " of user " + sReq.userId + " reported remote wipe status " + status, (Throwable) null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the protocol version times ten (for example 141 for "14.1"), or 0 when unknown
	 */
	private static int getProtocolVersion(final NTSServletRequestSerializable sReq) {
		try {
			return (int) (Float.parseFloat(sReq.protocolVersion) * 10.0);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * @return the settings of the device's profile, keyed by their devP item names, or null when
	 *         the profile cannot be read
	 */
	private static Map<String, String[]> getDeviceProfileSettings(final NTSServletRequestSerializable sReq) {
		final DominoDBInfo dbInfo = getDbInfo(sReq, "DeviceProfileSettings"); //$NON-NLS-1$
		if (null == dbInfo)
			return null;
		final String xmlData = new DominoDeviceProfileAccess(dbInfo).getDeviceProfile(sReq.userId, sReq.deviceId, sReq.deviceType, sReq.userLocale);
		if (null == xmlData || xmlData.isEmpty())
			return null;
		final DOMParserDevProfile parser = new DOMParserDevProfile();
		final Document doc = parser.parseXMLdata(xmlData);
		return (null == doc) ? null : parser.getDeviceProfileProperties(doc);
	}

	private static String getSetting(final Map<String, String[]> settings, final String key) {
		final String[] value = settings.get(key);
		return (null == value || null == value[0]) ? "" : value[0].trim(); //$NON-NLS-1$
	}

	/**
	 * @return a positive number setting, or 0 when it is missing or not a number
	 */
	private static int getSettingInt(final Map<String, String[]> settings, final String key) {
		try {
			return Math.max(0, Integer.parseInt(getSetting(settings, key)));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The EASProvisionDoc of the device profile's security settings. Times in the profile are in
	 * minutes, ActiveSync wants seconds; the settings ActiveSync added in 12.0 are sent from 12.0 on.
	 */
	private static void addProvisionDoc(final Element elData, final Map<String, String[]> settings, final int protocolVersion) {
		final String ns = "Provision:"; //$NON-NLS-1$
		final Element doc = ActiveSyncDTD.DTD.makeSubelement(elData, "EASProvisionDoc", ns); //$NON-NLS-1$
		final boolean isPasswordEnabled = "1".equals(getSetting(settings, DevProfileConstants.EnableDevPassword[0])); //$NON-NLS-1$
		ActiveSyncDTD.DTD.makeSubelement(doc, "DevicePasswordEnabled", ns, isPasswordEnabled ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (isPasswordEnabled) {
			ActiveSyncDTD.DTD.makeSubelement(doc, "AlphanumericDevicePasswordRequired", ns, //$NON-NLS-1$
					"1".equals(getSetting(settings, DevProfileConstants.PWUseAlphanumeric[0])) ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		ActiveSyncDTD.DTD.makeSubelement(doc, "PasswordRecoveryEnabled", ns, "0"); //$NON-NLS-1$ //$NON-NLS-2$
		ActiveSyncDTD.DTD.makeSubelement(doc, "RequireStorageCardEncryption", ns, //$NON-NLS-1$
				"1".equals(getSetting(settings, DevProfileConstants.StorageCardEncrypt[0])) ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ActiveSyncDTD.DTD.makeSubelement(doc, "AttachmentsEnabled", ns, //$NON-NLS-1$
				"0".equals(getSetting(settings, DevProfileConstants.EnableAttachments[0])) ? "0" : "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (isPasswordEnabled) {
			final int minLength = getSettingInt(settings, DevProfileConstants.PasswordLength[0]);
			if (0 < minLength)
				ActiveSyncDTD.DTD.makeSubelement(doc, "MinDevicePasswordLength", ns, Integer.toString(minLength)); //$NON-NLS-1$
			final int inactivity = getSettingInt(settings, DevProfileConstants.MaxInactivityTimeout[0]);
			if (0 < inactivity)
				ActiveSyncDTD.DTD.makeSubelement(doc, "MaxInactivityTimeDeviceLock", ns, Integer.toString(inactivity * 60)); //$NON-NLS-1$
			if ("1".equals(getSetting(settings, DevProfileConstants.EnableLocalWipe[0]))) { //$NON-NLS-1$
				final int attempts = getSettingInt(settings, DevProfileConstants.LocalWipePwCount[0]);
				if (0 < attempts)
					ActiveSyncDTD.DTD.makeSubelement(doc, "MaxDevicePasswordFailedAttempts", ns, Integer.toString(attempts)); //$NON-NLS-1$
			}
			ActiveSyncDTD.DTD.makeSubelement(doc, "AllowSimpleDevicePassword", ns, //$NON-NLS-1$
					"1".equals(getSetting(settings, DevProfileConstants.PWComplex[0])) ? "0" : "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			final int expiration = getSettingInt(settings, DevProfileConstants.PWExpireDays[0]);
			if (0 < expiration)
				ActiveSyncDTD.DTD.makeSubelement(doc, "DevicePasswordExpiration", ns, Integer.toString(expiration)); //$NON-NLS-1$
			final int history = getSettingInt(settings, DevProfileConstants.PWHistory[0]);
			if (0 < history)
				ActiveSyncDTD.DTD.makeSubelement(doc, "DevicePasswordHistory", ns, Integer.toString(history)); //$NON-NLS-1$
		}
		if (ActiveSyncSyncSession.AS_PROTOCOL_VERSION_12_0 <= protocolVersion) {
			ActiveSyncDTD.DTD.makeSubelement(doc, "AllowCamera", ns, //$NON-NLS-1$
					"1".equals(getSetting(settings, DevProfileConstants.BanCamera[0])) ? "0" : "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			ActiveSyncDTD.DTD.makeSubelement(doc, "RequireDeviceEncryption", ns, //$NON-NLS-1$
					("1".equals(getSetting(settings, DevProfileConstants.EncryptDevice[0])) || "1".equals(getSetting(settings, DevProfileConstants.EncryptOtherDevice[0]))) ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			final int complexChars = getSettingInt(settings, DevProfileConstants.PWComplexCount[0]);
			if (isPasswordEnabled && 0 < complexChars)
				ActiveSyncDTD.DTD.makeSubelement(doc, "MinDevicePasswordComplexCharacters", ns, Integer.toString(complexChars)); //$NON-NLS-1$
		}
	}

	// ********************************************
	// **************** Provision End *************
	// ********************************************

	// ********************************************
	// *************** Settings Begin *************
	// ********************************************

	/**
	 * Settings: the device's information (kept in its device profile), out of office (the user's
	 * mail file) and the user's information (the e-mail address from the directory).
	 */
	private void handleSettings(final NTSServletRequestSerializable sReq, final NTSServletResponseSerializable sRes) throws Exception {
		final String ns = "Settings:"; //$NON-NLS-1$
		sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument(ns, "Settings"); //$NON-NLS-1$
		final Element resRoot = sRes.bodyDoc.getDocumentElement();
		sRes.status = HttpServletResponse.SC_OK;
		final Element reqRoot = (null == sReq.bodyDoc) ? null : sReq.bodyDoc.getDocumentElement();
		if (null == reqRoot) {
			ActiveSyncDTD.DTD.makeSubelement(resRoot, "Status", ns, ActiveSyncConstants.ERROR_SETTINGS_MALFORMED_REQUEST); //$NON-NLS-1$
			return;
		}
		ActiveSyncDTD.DTD.makeSubelement(resRoot, "Status", ns, ActiveSyncConstants.ERROR_SETTINGS_SUCCESS); //$NON-NLS-1$

		final NodeList nl = reqRoot.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			final Node reqSetting = nl.item(i);
			if (Node.ELEMENT_NODE != reqSetting.getNodeType())
				continue;
			final String name = (null == reqSetting.getLocalName()) ? reqSetting.getNodeName() : reqSetting.getLocalName();
			final Element resSetting = ActiveSyncDTD.DTD.makeSubelement(resRoot, name, ns);
			if ("DeviceInformation".equals(name)) { //$NON-NLS-1$
				ActiveSyncDTD.DTD.makeSubelement(resSetting, "Status", ns, setDeviceInformation(sReq, (Element) reqSetting)); //$NON-NLS-1$
			} else if ("Oof".equals(name)) { //$NON-NLS-1$
				handleOof(sReq, (Element) reqSetting, resSetting);
			} else if ("UserInformation".equals(name)) { //$NON-NLS-1$
				handleUserInformation(sReq, resSetting);
			} else {
				// DevicePassword (password recovery) and rights management are not offered.
				ActiveSyncDTD.DTD.makeSubelement(resSetting, "Status", ns, ActiveSyncConstants.ERROR_SETTINGS_DENIED_BY_POLICY); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Keeps the device's description in its device profile as "model:OS:user agent", the form of
	 * the description the product's own clients send.
	 * @return the Settings status of the update
	 */
	private static String setDeviceInformation(final NTSServletRequestSerializable sReq, final Element reqDeviceInformation) {
		final Element set = getChild(reqDeviceInformation, "Set"); //$NON-NLS-1$
		if (null == set)
			return ActiveSyncConstants.ERROR_SETTINGS_MALFORMED_REQUEST;
		final String model = getChildText(set, "Model"); //$NON-NLS-1$
		final String os = getChildText(set, "OS"); //$NON-NLS-1$
		final String userAgent = getChildText(set, "UserAgent"); //$NON-NLS-1$
		final String description = (null == model ? "" : model.replace(':', ' ')) + ':' + (null == os ? "" : os.replace(':', ' ')) + ':' //$NON-NLS-1$ //$NON-NLS-2$
				+ (null == userAgent ? (null == sReq.userAgent ? "" : sReq.userAgent) : userAgent); //$NON-NLS-1$
		final DominoDBInfo dbInfo = getDbInfo(sReq, "DeviceProfileSettings"); //$NON-NLS-1$
		if (null == dbInfo)
			return ActiveSyncConstants.ERROR_SETTINGS_UNAVAILABLE;
		final Map<String, String[]> propDevice = new HashMap<String, String[]>();
		propDevice.put(DevProfileConstants.Device_Description, new String[] { description, "S" }); //$NON-NLS-1$
		final int rc = new DominoDeviceProfileAccess(dbInfo).updateFromDevice(sReq.deviceId, propDevice, sReq.deviceType, ActionConstants.SyncProtocol.ACTIVESYNC, sReq.userLocale);
		return (0 <= rc) ? ActiveSyncConstants.ERROR_SETTINGS_SUCCESS : ActiveSyncConstants.ERROR_SETTINGS_UNAVAILABLE;
	}

	/**
	 * Out of office. ActiveSync states: 0 off, 1 on without an end, 2 on for a time range. The
	 * mail file keeps one reply; it is shown as the internal reply, and as the external ones
	 * unless external senders are excluded. Times are sent and taken in GMT.
	 */
	private static void handleOof(final NTSServletRequestSerializable sReq, final Element reqOof, final Element resOof) throws Exception {
		final String ns = "Settings:"; //$NON-NLS-1$
		if (!Gatekeeper.OUT_OF_OFFICE.isFeatureEnabled(sReq.userId)) {
			ActiveSyncDTD.DTD.makeSubelement(resOof, "Status", ns, ActiveSyncConstants.ERROR_SETTINGS_ACCESS_DENIED); //$NON-NLS-1$
			return;
		}
		final DominoDBInfo dbInfo = getDbInfo(sReq, "OutOfOffice"); //$NON-NLS-1$
		if (null == dbInfo) {
			ActiveSyncDTD.DTD.makeSubelement(resOof, "Status", ns, ActiveSyncConstants.ERROR_SETTINGS_UNAVAILABLE); //$NON-NLS-1$
			return;
		}
		final OutOfOfficeObj ooo = Gatekeeper.OUT_OF_OFFICE_USE_MAIL_FILE.isFeatureEnabled()
				? new OutOfOfficeObj(dbInfo.getMailOwnerCN(), dbInfo.getServer(), dbInfo.getPath())
				: new OutOfOfficeObj(dbInfo.getMailOwnerCN(), null, null);
		final int status = ooo.getOutOfOffice();

		final Element reqSet = getChild(reqOof, "Set"); //$NON-NLS-1$
		if (null != reqSet) {
			final String oofState = getChildText(reqSet, "OofState"); //$NON-NLS-1$
			if (null == oofState) {
				ActiveSyncDTD.DTD.makeSubelement(resOof, "Status", ns, ActiveSyncConstants.ERROR_SETTINGS_INVALID_ARGUMENTS); //$NON-NLS-1$
				return;
			}
			String reply = null;
			boolean isExternalEnabled = false;
			for (final Element reqMessage : getChildren(reqSet, "OofMessage")) { //$NON-NLS-1$
				final boolean isEnabled = ActiveSyncConstants.OUT_OF_OFFICE_MESSAGE_ENABLED.equals(getChildText(reqMessage, "Enabled")); //$NON-NLS-1$
				if (null != getChild(reqMessage, "AppliesToInternal")) { //$NON-NLS-1$
					if (isEnabled || null == reply)
						reply = getChildText(reqMessage, "ReplyMessage"); //$NON-NLS-1$
				} else {
					isExternalEnabled |= isEnabled;
					if (null == reply)
						reply = getChildText(reqMessage, "ReplyMessage"); //$NON-NLS-1$
				}
			}
			final boolean isTimed = ActiveSyncConstants.OUT_OF_OFFICE_STATE_ENABLED_TIMED.equals(oofState);
			final Map<String, String[]> propDevice = new HashMap<String, String[]>();
			propDevice.put(DevProfileConstants.OOO_STATE, new String[] { ActiveSyncConstants.OUT_OF_OFFICE_STATE_DISABLED.equals(oofState) ? "0" : "1", "N" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// ActiveSync has no subject, so the one already set stays.
			propDevice.put(DevProfileConstants.OOO_SUBJECT, new String[] { Base64.encode(StringUtil.safeGetBytes(0 == status ? ooo.getSubject() : "", "UTF-8")), "S" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			propDevice.put(DevProfileConstants.OOO_BODY, new String[] { Base64.encode(StringUtil.safeGetBytes(null == reply ? "" : reply, "UTF-8")), "S" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (isTimed) {
				propDevice.put(DevProfileConstants.OOO_STARTTIME, new String[] { getChildText(reqSet, "StartTime"), "S" }); //$NON-NLS-1$ //$NON-NLS-2$
				propDevice.put(DevProfileConstants.OOO_ENDTIME, new String[] { getChildText(reqSet, "EndTime"), "S" }); //$NON-NLS-1$ //$NON-NLS-2$
			}
			propDevice.put(DevProfileConstants.OOO_EXTERNAL, new String[] { isExternalEnabled ? "0" : "1", "N" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			propDevice.put(DevProfileConstants.OOO_INDEFINITE, new String[] { isTimed ? "0" : "1", "N" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			propDevice.put(DevProfileConstants.DeviceJavaTimeZone[0], new String[] { "GMT", "S" }); //$NON-NLS-1$ //$NON-NLS-2$
			// Without a device ID only the out of office values are applied.
			final int rc = new DominoDeviceProfileAccess(dbInfo).updateFromDevice(null, propDevice, sReq.deviceType, ActionConstants.SyncProtocol.ACTIVESYNC, sReq.userLocale);
			ActiveSyncDTD.DTD.makeSubelement(resOof, "Status", ns, (0 <= rc) ? ActiveSyncConstants.ERROR_SETTINGS_SUCCESS : ActiveSyncConstants.ERROR_SETTINGS_UNAVAILABLE); //$NON-NLS-1$
			return;
		}

		if (null == getChild(reqOof, "Get")) { //$NON-NLS-1$
			ActiveSyncDTD.DTD.makeSubelement(resOof, "Status", ns, ActiveSyncConstants.ERROR_SETTINGS_MALFORMED_REQUEST); //$NON-NLS-1$
			return;
		}
		if (0 != status) {
			ActiveSyncDTD.DTD.makeSubelement(resOof, "Status", ns, ActiveSyncConstants.ERROR_SETTINGS_UNAVAILABLE); //$NON-NLS-1$
			return;
		}
		ActiveSyncDTD.DTD.makeSubelement(resOof, "Status", ns, ActiveSyncConstants.ERROR_SETTINGS_SUCCESS); //$NON-NLS-1$
		final Element resGet = ActiveSyncDTD.DTD.makeSubelement(resOof, "Get", ns); //$NON-NLS-1$
		final String oofState = (0 == ooo.getState()) ? ActiveSyncConstants.OUT_OF_OFFICE_STATE_DISABLED
				: ((1 == ooo.getIndefinite()) ? ActiveSyncConstants.OUT_OF_OFFICE_STATE_ENABLED_GLOBAL : ActiveSyncConstants.OUT_OF_OFFICE_STATE_ENABLED_TIMED);
		ActiveSyncDTD.DTD.makeSubelement(resGet, "OofState", ns, oofState); //$NON-NLS-1$
		if (ActiveSyncConstants.OUT_OF_OFFICE_STATE_ENABLED_TIMED.equals(oofState)) {
			ActiveSyncDTD.DTD.makeSubelement(resGet, "StartTime", ns, toASDate(ooo.getStartTime())); //$NON-NLS-1$
			ActiveSyncDTD.DTD.makeSubelement(resGet, "EndTime", ns, toASDate(ooo.getEndTime())); //$NON-NLS-1$
		}
		final String reply = ooo.getBody().trim();
		final boolean isExternalEnabled = 0 == ooo.getExternal();
		for (final String appliesTo : new String[] { "AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			final Element resMessage = ActiveSyncDTD.DTD.makeSubelement(resGet, "OofMessage", ns); //$NON-NLS-1$
			ActiveSyncDTD.DTD.makeSubelement(resMessage, appliesTo, ns);
			final boolean isEnabled = "AppliesToInternal".equals(appliesTo) || isExternalEnabled; //$NON-NLS-1$
			ActiveSyncDTD.DTD.makeSubelement(resMessage, "Enabled", ns, //$NON-NLS-1$
					isEnabled ? ActiveSyncConstants.OUT_OF_OFFICE_MESSAGE_ENABLED : ActiveSyncConstants.OUT_OF_OFFICE_MESSAGE_DISABLED);
			if (isEnabled) {
				ActiveSyncDTD.DTD.makeSubelement(resMessage, "ReplyMessage", ns, reply); //$NON-NLS-1$
				ActiveSyncDTD.DTD.makeSubelement(resMessage, "BodyType", ns, ActiveSyncConstants.OUT_OF_OFFICE_BODY_TYPE_TEXT); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The mail file gives out of office times as "yyyy-MM-dd HH:mm:ss"; ActiveSync wants
	 * "yyyy-MM-ddTHH:mm:ss.000Z". A value already in that form is kept.
	 */
	static String toASDate(final String time) {
		if (null == time || time.isEmpty())
			return ""; //$NON-NLS-1$
		if (time.contains("T")) //$NON-NLS-1$
			return time;
		return time.trim().replace(' ', 'T') + ".000Z"; //$NON-NLS-1$
	}

	/**
	 * The user's primary SMTP address (and from 14.1 on, the display name) from the directory.
	 */
	private static void handleUserInformation(final NTSServletRequestSerializable sReq, final Element resUserInformation) {
		final String ns = "Settings:"; //$NON-NLS-1$
		final String address = AddressCacheManager.getInstance().getInternetAddress(sReq.userId, false, false, true, false, "Settings"); //$NON-NLS-1$
		if (null == address || address.isEmpty()) {
			ActiveSyncDTD.DTD.makeSubelement(resUserInformation, "Status", ns, ActiveSyncConstants.ERROR_SETTINGS_UNAVAILABLE); //$NON-NLS-1$
			return;
		}
		ActiveSyncDTD.DTD.makeSubelement(resUserInformation, "Status", ns, ActiveSyncConstants.ERROR_SETTINGS_SUCCESS); //$NON-NLS-1$
		final Element resGet = ActiveSyncDTD.DTD.makeSubelement(resUserInformation, "Get", ns); //$NON-NLS-1$
		if (ActiveSyncSyncSession.AS_PROTOCOL_VERSION_14_1 <= getProtocolVersion(sReq)) {
			final Element account = ActiveSyncDTD.DTD.makeSubelement(ActiveSyncDTD.DTD.makeSubelement(resGet, "Accounts", ns), "Account", ns); //$NON-NLS-1$ //$NON-NLS-2$
			ActiveSyncDTD.DTD.makeSubelement(account, "UserDisplayName", ns, StringUtil.getDisplayNameFromCanonicalAddress(sReq.userId, true, true)); //$NON-NLS-1$
			ActiveSyncDTD.DTD.makeSubelement(ActiveSyncDTD.DTD.makeSubelement(account, "EmailAddresses", ns), "PrimarySmtpAddress", ns, address); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			ActiveSyncDTD.DTD.makeSubelement(ActiveSyncDTD.DTD.makeSubelement(resGet, "EmailAddresses", ns), "SMTPAddress", ns, address); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	// ********************************************
	// **************** Settings End **************
	// ********************************************

	// ********************************************
	// *********** GetItemEstimate Begin **********
	// ********************************************

	/**
	 * GetItemEstimate: for each collection the number of changes pending for the device, taken
	 * from the change flags the push server keeps (the per folder counts, else one per kind of
	 * change flagged). A collection is known only with the sync key last handed out for it.
	 */
	private void handleGetItemEstimate(final NTSServletRequestSerializable sReq, final NTSServletResponseSerializable sRes) {
		final String ns = "GetItemEstimate:"; //$NON-NLS-1$
		sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument(ns, "GetItemEstimate"); //$NON-NLS-1$
		final Element resRoot = sRes.bodyDoc.getDocumentElement();
		sRes.status = HttpServletResponse.SC_OK;
		final Element reqRoot = (null == sReq.bodyDoc) ? null : sReq.bodyDoc.getDocumentElement();
		final List<Element> reqCollections = getChildren(getChild(reqRoot, "Collections"), "Collection"); //$NON-NLS-1$ //$NON-NLS-2$
		if (reqCollections.isEmpty()) {
			ActiveSyncDTD.DTD.makeSubelement(ActiveSyncDTD.DTD.makeSubelement(resRoot, "Response", ns), "Status", ns, ActiveSyncConstants.ERROR_GET_ITEM_ESTIMATE_INVALID_COLLECTION); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		final Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
		final ChangeFlags cf = (null == listener) ? null : listener.getChangeFlags();
		final Set<String> appsEstimated = new HashSet<String>();
		for (final Element reqCollection : reqCollections) {
			final String collectionId = getChildText(reqCollection, "CollectionId"); //$NON-NLS-1$
			final String syncKey = getChildText(reqCollection, "SyncKey"); //$NON-NLS-1$
			final Element resResponse = ActiveSyncDTD.DTD.makeSubelement(resRoot, "Response", ns); //$NON-NLS-1$
			final String status;
			if (null == collectionId || collectionId.isEmpty()) {
				status = ActiveSyncConstants.ERROR_GET_ITEM_ESTIMATE_INVALID_COLLECTION;
			} else {
				final PushSyncMetaData psmd = (null == listener) ? null : listener.getSyncMetaData(collectionId);
				if (null == syncKey || "0".equals(syncKey) || null == psmd || null == psmd.syncKey) //$NON-NLS-1$
					status = ActiveSyncConstants.ERROR_GET_ITEM_ESTIMATE_SYNC_FIRST;
				else if (!psmd.syncKey.equals(syncKey))
					status = ActiveSyncConstants.ERROR_GET_ITEM_ESTIMATE_SYNC_KEY_MISMATCH;
				else
					status = ActiveSyncConstants.ERROR_GET_ITEM_ESTIMATE_SUCCESS;
			}
			ActiveSyncDTD.DTD.makeSubelement(resResponse, "Status", ns, status); //$NON-NLS-1$
			if (null == collectionId || collectionId.isEmpty())
				continue;
			final Element resCollection = ActiveSyncDTD.DTD.makeSubelement(resResponse, "Collection", ns); //$NON-NLS-1$
			final String colClass = getChildText(reqCollection, "Class"); //$NON-NLS-1$
			if (ActiveSyncConstants.AS_VERSION_2_5.equals(sReq.protocolVersion))
				ActiveSyncDTD.DTD.makeSubelement(resCollection, "Class", ns, null == colClass ? ActiveSyncConstants.convertCollectionIDToClass(collectionId) : colClass); //$NON-NLS-1$
			ActiveSyncDTD.DTD.makeSubelement(resCollection, "CollectionId", ns, collectionId); //$NON-NLS-1$
			if (ActiveSyncConstants.ERROR_GET_ITEM_ESTIMATE_SUCCESS.equals(status)) {
				ActiveSyncDTD.DTD.makeSubelement(resCollection, "Estimate", ns, Integer.toString(getEstimate(cf, collectionId))); //$NON-NLS-1$
				appsEstimated.add(ActiveSyncConstants.convertCollectionIDToApp2Sync(collectionId));
			}
		}
		if (null != listener && !appsEstimated.isEmpty())
			addAppsToSync(sReq, listener, appsEstimated);
	}

	/**
	 * @return the changes pending for a collection: its per folder count when there is one,
	 *         otherwise one for each kind of change (add, change, delete) flagged for its folder or
	 *         application
	 */
	static int getEstimate(final ChangeFlags cf, final String collectionId) {
		if (null == cf)
			return 0;
		final byte app = ActiveSyncConstants.convertCollectionIDToApp(collectionId);
		final Map<String, Integer> mapFolderCounts = cf.perAppPerFolderCounts.get(app);
		final Map<String, Byte> mapFolderFlags = cf.perAppPerFolderFlags.get(app);
		byte flags;
		if (1 == app) {
			// Mail has one collection per folder.
			final Integer count = (null == mapFolderCounts) ? null : mapFolderCounts.get(collectionId);
			if (null != count)
				return count.intValue();
			if (null != mapFolderFlags && !mapFolderFlags.isEmpty()) {
				final Byte b = mapFolderFlags.get(collectionId);
				flags = (null == b) ? 0 : b.byteValue();
			} else if (null != mapFolderCounts && !mapFolderCounts.isEmpty()) {
				// Other folders have their changes counted, this one has none.
				return 0;
			} else {
				flags = cf.mail;
			}
		} else {
			// Calendar, contacts and to dos are one collection each.
			if (null != mapFolderCounts && !mapFolderCounts.isEmpty()) {
				int count = 0;
				synchronized (mapFolderCounts) {
					for (final Integer c : mapFolderCounts.values())
						count += c.intValue();
				}
				return count;
			}
			switch (app) {
			case 2:
				flags = cf.calendar;
				break;
			case 4:
				flags = cf.contact;
				break;
			default:
				flags = cf.task;
				break;
			}
		}
		int estimate = 0;
		for (int bit = 1; bit <= 4; bit <<= 1) {
			if (bit == (flags & bit))
				estimate++;
		}
		return estimate;
	}

	/**
	 * A device that has not told yet which applications it wants pushed (its Ping does) is
	 * pushed those it estimates; they are recorded in its device profile too.
	 */
	private static void addAppsToSync(final NTSServletRequestSerializable sReq, final Listener listener, final Set<String> apps) {
		final String existingAppsToSync = listener.getAppsToSync();
		if (null != existingAppsToSync && !existingAppsToSync.isEmpty())
			return;
		final String newAppsToSync = String.join(":", new TreeSet<String>(apps)); //$NON-NLS-1$
		final int existingDirtyBits = listener.getDirtyBits();
		listener.setAppsToSync(newAppsToSync);
		if (!PushServer.getInstance().setListener(listener, "updating apps to sync from GetItemEstimate", existingDirtyBits != listener.getDirtyBits())) //$NON-NLS-1$
			return;
		final DominoDBInfo dbInfo = getDbInfo(sReq, "DeviceProfileGetItemEstimate"); //$NON-NLS-1$
		if (null != dbInfo && 0 > updateActiveSyncDeviceProfile(sReq, dbInfo, newAppsToSync) && XLog.isLoggable(XLog.WARNING))
			XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncWorker", "addAppsToSync", 790, 0, "failed to update device profile"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	// ********************************************
	// ************ GetItemEstimate End ***********
	// ********************************************

	// ********************************************
	// ********** ResolveRecipients Begin *********
	// ********************************************

	/**
	 * ResolveRecipients: each name is resolved in the directory to its internet address and
	 * display name; on request with the recipient's certificate and free/busy time.
	 */
	private void handleResolveRecipients(final NTSServletRequestSerializable sReq, final NTSServletResponseSerializable sRes) {
		final String ns = "ResolveRecipients:"; //$NON-NLS-1$
		sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument(ns, "ResolveRecipients"); //$NON-NLS-1$
		final Element resRoot = sRes.bodyDoc.getDocumentElement();
		sRes.status = HttpServletResponse.SC_OK;
		final Element reqRoot = (null == sReq.bodyDoc) ? null : sReq.bodyDoc.getDocumentElement();
		final List<Element> reqTos = getChildren(reqRoot, "To"); //$NON-NLS-1$
		if (reqTos.isEmpty()) {
			ActiveSyncDTD.DTD.makeSubelement(resRoot, "Status", ns, ActiveSyncConstants.ERROR_RESOLVE_RECIPIENTS_MALFORMED_REQUEST); //$NON-NLS-1$
			return;
		}
		ActiveSyncDTD.DTD.makeSubelement(resRoot, "Status", ns, ActiveSyncConstants.ERROR_RESOLVE_RECIPIENTS_SUCCESS); //$NON-NLS-1$

		final Element reqOptions = getChild(reqRoot, "Options"); //$NON-NLS-1$
		final boolean isCertificateWanted = ActiveSyncConstants.RESOLVE_RECIPIENTS_CERTIFICATE_FULL.equals(getChildText(reqOptions, "CertificateRetrieval")); //$NON-NLS-1$
		final Element reqAvailability = getChild(reqOptions, "Availability"); //$NON-NLS-1$
		Session session = null;
		DateRange range = null;
		if (null != reqAvailability && Gatekeeper.FREE_BUSY.isFeatureEnabled(sReq.userId)) {
			session = Dispatch.getDispatchThreadData().getNotesSessionEither();
			range = EventUtil.getDateRangeFromASDateString(session, getChildText(reqAvailability, "StartTime"), getChildText(reqAvailability, "EndTime")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		for (final Element reqTo : reqTos) {
			final String to = reqTo.getTextContent().trim();
			final Element resResponse = ActiveSyncDTD.DTD.makeSubelement(resRoot, "Response", ns); //$NON-NLS-1$
			ActiveSyncDTD.DTD.makeSubelement(resResponse, "To", ns, to); //$NON-NLS-1$
			final String address = AddressCacheManager.getInstance().getInternetAddress(to, false, true, true, false, "MailRecipients"); //$NON-NLS-1$
			if (null == address || address.isEmpty()) {
				ActiveSyncDTD.DTD.makeSubelement(resResponse, "Status", ns, ActiveSyncConstants.ERROR_RESOLVE_RECIPIENTS_NO_MATCH); //$NON-NLS-1$
				ActiveSyncDTD.DTD.makeSubelement(resResponse, "RecipientCount", ns, "0"); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			ActiveSyncDTD.DTD.makeSubelement(resResponse, "Status", ns, ActiveSyncConstants.ERROR_RESOLVE_RECIPIENTS_SUCCESS); //$NON-NLS-1$
			ActiveSyncDTD.DTD.makeSubelement(resResponse, "RecipientCount", ns, "1"); //$NON-NLS-1$ //$NON-NLS-2$
			final Element resRecipient = ActiveSyncDTD.DTD.makeSubelement(resResponse, "Recipient", ns); //$NON-NLS-1$
			ActiveSyncDTD.DTD.makeSubelement(resRecipient, "Type", ns, ActiveSyncConstants.RESOLVE_RECIPIENTS_TYPE_GAL_ENTRY); //$NON-NLS-1$
			final String canonical = AddressCacheManager.getInstance().getCanonicalName(to, true, "MailRecipients"); //$NON-NLS-1$
			ActiveSyncDTD.DTD.makeSubelement(resRecipient, "DisplayName", ns, //$NON-NLS-1$
					(null == canonical || canonical.isEmpty()) ? address : StringUtil.getDisplayNameFromCanonicalAddress(canonical, true, true));
			ActiveSyncDTD.DTD.makeSubelement(resRecipient, "EmailAddress", ns, address); //$NON-NLS-1$
			if (null != reqAvailability) {
				final Element resAvailability = ActiveSyncDTD.DTD.makeSubelement(resRecipient, "Availability", ns); //$NON-NLS-1$
				final String freeBusy = (null == range) ? "" : EventUtil.getFreeBusyTimes(session, address, range, FREE_BUSY_SLOT_MINUTES); //$NON-NLS-1$
				if (freeBusy.isEmpty()) {
					ActiveSyncDTD.DTD.makeSubelement(resAvailability, "Status", ns, ActiveSyncConstants.ERROR_GENERIC_STATUS_AVAILABILITY_FAILURE); //$NON-NLS-1$
				} else {
					ActiveSyncDTD.DTD.makeSubelement(resAvailability, "Status", ns, ActiveSyncConstants.ERROR_RESOLVE_RECIPIENTS_SUCCESS); //$NON-NLS-1$
					ActiveSyncDTD.DTD.makeSubelement(resAvailability, "MergedFreeBusy", ns, freeBusy); //$NON-NLS-1$
				}
			}
			if (isCertificateWanted) {
				final Element resCertificates = ActiveSyncDTD.DTD.makeSubelement(resRecipient, "Certificates", ns); //$NON-NLS-1$
				final String certificate = AddressCacheManager.getInstance().getCertificate(address, "ResolveRecipientsGetCertificate"); //$NON-NLS-1$
				// A failed lookup comes back as a status of its own ("4" or "7") instead of a certificate.
				if (null == certificate || certificate.length() <= 2) {
					ActiveSyncDTD.DTD.makeSubelement(resCertificates, "Status", ns, ActiveSyncConstants.ERROR_RESOLVE_RECIPIENTS_NO_VALID_SMIME_CERT); //$NON-NLS-1$
					ActiveSyncDTD.DTD.makeSubelement(resCertificates, "CertificateCount", ns, "0"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					ActiveSyncDTD.DTD.makeSubelement(resCertificates, "Status", ns, ActiveSyncConstants.ERROR_RESOLVE_RECIPIENTS_SUCCESS); //$NON-NLS-1$
					ActiveSyncDTD.DTD.makeSubelement(resCertificates, "CertificateCount", ns, "1"); //$NON-NLS-1$ //$NON-NLS-2$
					ActiveSyncDTD.DTD.makeSubelement(resCertificates, "RecipientCount", ns, "1"); //$NON-NLS-1$ //$NON-NLS-2$
					ActiveSyncDTD.DTD.makeSubelement(resCertificates, "Certificate", ns, certificate); //$NON-NLS-1$
				}
			}
		}
	}

	// ********************************************
	// *********** ResolveRecipients End **********
	// ********************************************

	// ********************************************
	// ************ ValidateCert Begin ************
	// ********************************************

	/**
	 * ValidateCert: each certificate is checked for its form, its validity dates, its use for
	 * e-mail and its chain up to a certificate authority trusted by this server's Java runtime
	 * (with revocation checks only when CheckCRL asks for them).
	 */
	private void handleValidateCert(final NTSServletRequestSerializable sReq, final NTSServletResponseSerializable sRes) throws Exception {
		final String ns = "ValidateCert:"; //$NON-NLS-1$
		sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument(ns, "ValidateCert"); //$NON-NLS-1$
		final Element resRoot = sRes.bodyDoc.getDocumentElement();
		sRes.status = HttpServletResponse.SC_OK;
		final Element reqRoot = (null == sReq.bodyDoc) ? null : sReq.bodyDoc.getDocumentElement();
		final List<Element> reqCertificates = getChildren(getChild(reqRoot, "Certificates"), "Certificate"); //$NON-NLS-1$ //$NON-NLS-2$
		if (reqCertificates.isEmpty()) {
			ActiveSyncDTD.DTD.makeSubelement(resRoot, "Status", ns, ActiveSyncConstants.ERROR_VALIDATE_CERT_MALFORMED_REQUEST); //$NON-NLS-1$
			return;
		}
		ActiveSyncDTD.DTD.makeSubelement(resRoot, "Status", ns, ActiveSyncConstants.ERROR_VALIDATE_CERT_SUCCESS); //$NON-NLS-1$
		final CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
		final List<X509Certificate> chain = new ArrayList<X509Certificate>();
		String chainStatus = null;
		for (final Element reqChainCertificate : getChildren(getChild(reqRoot, "CertificateChain"), "Certificate")) { //$NON-NLS-1$ //$NON-NLS-2$
			final X509Certificate c = parseCertificate(cf, reqChainCertificate.getTextContent());
			if (null == c)
				chainStatus = ActiveSyncConstants.ERROR_VALIDATE_CERT_MALFORMED_CHAIN;
			else
				chain.add(c);
		}
		final boolean isCheckCRL = "1".equals(getChildText(reqRoot, "CheckCRL")); //$NON-NLS-1$ //$NON-NLS-2$
		for (final Element reqCertificate : reqCertificates) {
			final X509Certificate c = parseCertificate(cf, reqCertificate.getTextContent());
			final String status = (null == c) ? ActiveSyncConstants.ERROR_VALIDATE_CERT_MALFORMED_CERTIFICATE
					: (null != chainStatus ? chainStatus : validateCertificate(cf, c, chain, isCheckCRL));
			ActiveSyncDTD.DTD.makeSubelement(ActiveSyncDTD.DTD.makeSubelement(resRoot, "Certificate", ns), "Status", ns, status); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static X509Certificate parseCertificate(final CertificateFactory cf, final String base64) {
		try {
			return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(base64.trim())));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the ValidateCert status of one certificate
	 */
	static String validateCertificate(final CertificateFactory cf, final X509Certificate certificate, final List<X509Certificate> chain, final boolean isCheckCRL) {
		try {
			certificate.checkValidity();
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			return ActiveSyncConstants.ERROR_VALIDATE_CERT_EXPIRED;
		}
		try {
			// An extended key usage, when present, must allow e-mail protection.
			final List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
			if (null != extendedKeyUsage && !extendedKeyUsage.contains("1.3.6.1.5.5.7.3.4") && !extendedKeyUsage.contains("2.5.29.37.0")) //$NON-NLS-1$ //$NON-NLS-2$
				return ActiveSyncConstants.ERROR_VALIDATE_CERT_NOT_VALID_FOR_EMAIL;
		} catch (Exception e) {
			return ActiveSyncConstants.ERROR_VALIDATE_CERT_MALFORMED_CERTIFICATE;
		}
		for (final X509Certificate c : chain) {
			try {
				c.checkValidity();
			} catch (Exception e) {
				return ActiveSyncConstants.ERROR_VALIDATE_CERT_CHAIN_OUT_OF_DATE;
			}
		}
		try {
			final Set<TrustAnchor> anchors = getTrustAnchors();
			final List<X509Certificate> path = new ArrayList<X509Certificate>();
			path.add(certificate);
			for (final X509Certificate c : chain) {
				// A self-signed root is not part of the path: only the authorities this server trusts are anchors.
				if (!c.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
					path.add(c);
			}
			final PKIXParameters params = new PKIXParameters(anchors);
			params.setRevocationEnabled(isCheckCRL);
			CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(path), params); //$NON-NLS-1$
			return ActiveSyncConstants.ERROR_VALIDATE_CERT_SUCCESS;
		} catch (java.security.cert.CertPathValidatorException e) {
			final java.security.cert.CertPathValidatorException.Reason reason = e.getReason();
			if (java.security.cert.CertPathValidatorException.BasicReason.INVALID_SIGNATURE == reason)
				return ActiveSyncConstants.ERROR_VALIDATE_CERT_INVALID_SIGNATURE;
			if (java.security.cert.CertPathValidatorException.BasicReason.REVOKED == reason)
				return ActiveSyncConstants.ERROR_VALIDATE_CERT_CERTIFICATE_REVOKED;
			if (java.security.cert.CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS == reason)
				return ActiveSyncConstants.ERROR_VALIDATE_CERT_REVOCATION_SERVER_OFFLINE;
			if (java.security.cert.CertPathValidatorException.BasicReason.EXPIRED == reason)
				return ActiveSyncConstants.ERROR_VALIDATE_CERT_CHAIN_OUT_OF_DATE;
			return ActiveSyncConstants.ERROR_VALIDATE_CERT_UNTRUSTED_SOURCE;
		} catch (Exception e) {
			return ActiveSyncConstants.ERROR_VALIDATE_CERT_UNKNOWN;
		}
	}

	/**
	 * @return the certificate authorities the Java runtime of this server trusts
	 */
	private static Set<TrustAnchor> getTrustAnchors() throws Exception {
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		for (final TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				for (final X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers())
					anchors.add(new TrustAnchor(c, null));
			}
		}
		return anchors;
	}

	// ********************************************
	// ************* ValidateCert End *************
	// ********************************************

	// ********************************************
	// *************** Search Begin ***************
	// ********************************************

	/**
	 * Search of the global address list (store GAL) through the name lookup, which gives its
	 * results in the ActiveSync output format: Result elements with GAL: properties. Other stores
	 * are not searched.
	 */
	private void handleSearch(final NTSServletRequestSerializable sReq, final NTSServletResponseSerializable sRes) throws Exception {
		final String ns = "Search:"; //$NON-NLS-1$
		sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument(ns, "Search"); //$NON-NLS-1$
		final Element resRoot = sRes.bodyDoc.getDocumentElement();
		sRes.status = HttpServletResponse.SC_OK;
		final Element reqStore = getChild((null == sReq.bodyDoc) ? null : sReq.bodyDoc.getDocumentElement(), "Store"); //$NON-NLS-1$
		if (null == reqStore) {
			ActiveSyncDTD.DTD.makeSubelement(resRoot, "Status", ns, ActiveSyncConstants.ERROR_SEARCH_INVALID_PARAMETERS); //$NON-NLS-1$
			return;
		}
		ActiveSyncDTD.DTD.makeSubelement(resRoot, "Status", ns, ActiveSyncConstants.ERROR_SEARCH_SUCCESS); //$NON-NLS-1$
		final Element resStore = ActiveSyncDTD.DTD.makeSubelement(ActiveSyncDTD.DTD.makeSubelement(resRoot, "Response", ns), "Store", ns); //$NON-NLS-1$ //$NON-NLS-2$
		if (!"GAL".equalsIgnoreCase(getChildText(reqStore, "Name"))) { //$NON-NLS-1$ //$NON-NLS-2$
			ActiveSyncDTD.DTD.makeSubelement(resStore, "Status", ns, ActiveSyncConstants.ERROR_SEARCH_INVALID_PARAMETERS); //$NON-NLS-1$
			return;
		}

		// Range "first-last", both zero based; the default is the first 100.
		int rangeMin = 0;
		int rangeMax = 99;
		final String range = getChildText(getChild(reqStore, "Options"), "Range"); //$NON-NLS-1$ //$NON-NLS-2$
		if (null != range) {
			final int index = range.indexOf('-');
			try {
				rangeMin = Integer.parseInt(range.substring(0, index).trim());
				rangeMax = Integer.parseInt(range.substring(index + 1).trim());
			} catch (Exception e) {
				ActiveSyncDTD.DTD.makeSubelement(resStore, "Status", ns, ActiveSyncConstants.ERROR_SEARCH_INVALID_PARAMETERS); //$NON-NLS-1$
				return;
			}
		}

		final String xml = NameLookup.lookupAS(sReq, rangeMin, rangeMax);
		if (null == xml || xml.isEmpty()) {
			ActiveSyncDTD.DTD.makeSubelement(resStore, "Status", ns, ActiveSyncConstants.ERROR_SEARCH_SERVER_ERROR); //$NON-NLS-1$
			return;
		}
		final Document lookupDoc = XML.decode(new StringReader(xml));
		final NodeList nlResults = lookupDoc.getElementsByTagNameNS("*", "Result"); //$NON-NLS-1$ //$NON-NLS-2$
		ActiveSyncDTD.DTD.makeSubelement(resStore, "Status", ns, ActiveSyncConstants.ERROR_SEARCH_SUCCESS); //$NON-NLS-1$
		for (int i = 0; i < nlResults.getLength(); i++) {
			resStore.appendChild(sRes.bodyDoc.importNode(nlResults.item(i), true));
		}
		final int count = nlResults.getLength();
		// The total is the lookup's when it gives one, else what was found up to this range.
		final NodeList nlTotal = lookupDoc.getElementsByTagNameNS("*", "Total"); //$NON-NLS-1$ //$NON-NLS-2$
		final String total = (0 < nlTotal.getLength()) ? nlTotal.item(0).getTextContent().trim() : Integer.toString(0 == count ? 0 : rangeMin + count);
		ActiveSyncDTD.DTD.makeSubelement(resStore, "Range", ns, 0 == count ? "0-0" : (rangeMin + "-" + (rangeMin + count - 1))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ActiveSyncDTD.DTD.makeSubelement(resStore, "Total", ns, total); //$NON-NLS-1$
	}

	// ********************************************
	// **************** Search End ****************
	// ********************************************
}
