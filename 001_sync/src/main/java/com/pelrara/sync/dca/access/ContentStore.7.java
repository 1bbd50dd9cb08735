package com.pelrara.sync.dca.access;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.TravelerServerInfo;
import com.pelrara.sync.util.Version;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesException;
import lotus.domino.Stream;

public class ContentStore implements IDominoConstants {
	private boolean isOpen = false;
	private URI uri = null;
	private String databaseName = null;
	private String serverName = null;
	private Credential actingUser = null;
	private String actingUserName = null;
	private CAFSession cafSession = null;
	static final String crlf = ISyncConstants.CRLF;

	public boolean removeDocumentFromFolder(lotus.domino.Document document,
			String sourceFolder) {
		// Outbox is matched case-insensitively and the call reports success without touching the
		// document.
		if("Outbox".equalsIgnoreCase(sourceFolder)){
			// Never remove from the Outbox
			return true;
		}
		boolean result = false;
		// Any failure is logged and reported as false; the caller gets no exception.
		try {
			document.removeFromFolder(sourceFolder);
			result = true;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "removeDocumentFromFolder", 4482, 0, e);
			}
		}

		return result;
	}

	public void saveDbInfo(URI newURI, Credential userCred) {
	  uri = newURI;
      String db = uri.getPath();
      // The path is expected to start with a separator, which is dropped; an empty path makes
      // substring throw.
      databaseName = db.substring(1, db.length());
	  serverName = uri.getHost();
	  // A null credential keeps the previously stored acting user.
	  if(userCred != null){
		actingUser = userCred;
		actingUserName = actingUser.getUsername();
	  }
		
	}

	public void open(String newServerName, String newDBName) throws CAException, CanceledSyncException {
		serverName = Dispatch.fixServerName(newServerName);
		databaseName = DominoDBInfo.fixDatabasePath(newDBName);
		DispatchThreadData dtData = Dispatch.getDispatchThreadData();
		Database database = null;
		try {
			try {
				// Failures from getDatabase are only logged; a null or unopened database falls
				// through to the status lookup below, which turns it into the thrown exception.
				database = getDatabase();
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "open", 4541, 0, "Unexpected error " + this, ex);
				}
			}
			if ((database != null) && database.isOpen()) {
				isOpen = true;
				// After a successful open the stored names are replaced with the ones the database
				// reports, so they reflect the actual file path and server even if the caller
				// passed a different form.
				databaseName = DominoDBInfo.fixDatabasePath(database.getFilePath());
				serverName = Dispatch.fixServerName(database.getServer());
			} else {
				// Get the details about the error
				int status = dtData.getDatabaseOpenStatus();
				// Status 413 is treated as a cancellation of the sync rather than an open failure,
				// so the caller sees CanceledSyncException instead of CAException.
				if (413 == status) {
					throw new CanceledSyncException("Open of '" + databaseName + "' on '" + serverName + "' was canceled");
				}
				
				String statusMsg = Dispatch.getNativeAccess().getAPIErrorString(status);

				String debugInfo = "Invalid DB: Status(0x'" + Integer.toHexString(status) + "')='" + statusMsg + "' when opening '" + databaseName + "' on server '" + serverName + "' for user '" + dtData.getNotesSessionEither().getEffectiveUserName() + "'" + crlf + toString();

				throw new CAException((short) 129, //
						Status.getErrorCodeBasedOffDominoStatus(status),//
						"Could not open database(" + databaseName + ") on '" + serverName + "' with status (0x'" + Integer.toHexString(status) + "') '" + statusMsg +"' for user '" + dtData.getNotesSessionEither().getEffectiveUserName() + "'", debugInfo);
			}
		} catch (NotesException notesEx) {
			String debugInfo = "Notes Exception, DB=" + database + crlf + toString();
		    short status = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
		    // A Notes error that maps to code 36 is likewise reported as a cancellation and is not
		    // logged as SEVERE.
		    if(36 == status){
			   	throw new CanceledSyncException(debugInfo,notesEx);
		    }	
		    else {
		    	if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "open", 4586, 0, debugInfo, notesEx);
				}
		    	throw new CAException((short) 129, status, notesEx.text, debugInfo, notesEx);
		    }
		}
	}

	public void open(String newServerName, String newDBName, Credential userCred) throws CAException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "open", 4593, 0, newServerName, newDBName, userCred);
		}

		// Change to local representation of param
		if(userCred != null){
		  actingUser = userCred;
		  actingUserName = actingUser.getUsername();
		}

		// If all params are valid, do the simple open
		if ((newServerName != null) && (newDBName != null) && (userCred != null)) {
			open(newServerName, newDBName);
			// The acting user name is canonicalized only after a successful open, since open can
			// throw first.
			actingUserName = getCanonicalName(actingUserName);
		} else {
			String debugInfo = toString();
			throw new CAException((short) 129, (short) 24,
					"failed to open database " + newDBName + " on " + newServerName, debugInfo);
		}
	}

	public void sendMail(lotus.domino.Document docToSend) throws CAException, NotesException {
		//
		// Validate parameters and setup
		//
		if (null == docToSend) {
			throw new CAException((short) 155, (short) 2, "", "Invalid paramter Docuumnet =" + docToSend);
		}

		// Set mailer field and compute with form. In case they haven't already.
		setField(docToSend, "$Mailer",getMailerString());
		updateDocument(docToSend);
		
		// $Abstract is removed and the document saved before the mailbox copy is made, so the copy
		// made by copyAllItems does not carry it.
		if(docToSend.hasItem("$Abstract")){
			docToSend.removeItem("$Abstract");
			updateDocument(docToSend);
		}
		
		Database mailBox = getMailDotBox(serverName, null);
		if (null == mailBox) {
			throw new CAException((short) 155, (short) 23, "", "Could not open outgoing mailbox");
		}
        
		// A message id is created only if none exists, so resending keeps the original id.
		if(!docToSend.hasItem("$MessageID")) {
			String messageId = createMessageId(docToSend);
			docToSend.replaceItemValue("$MessageID", messageId);
			updateDocument(docToSend);
		}
		updateDocument(docToSend);
		
		String docToSendUnid = docToSend.getUniversalID();
		int noteId = getIntNoteId(docToSend);
		Database db = docToSend.getParentDatabase();
		// The document handle is closed here before setKeepSent runs; any use of the old reference
		// after this point would act on a released object, which is why the variable is nulled.
		closeDocument(docToSend);
		docToSend = null;

		// The native call takes server, path, note id and UNID captured before the document was
		// closed; docToSend is then reloaded by UNID so later reads see the state written by
		// setKeepSent rather than the stale handle.
		Dispatch.getNativeAccess().setKeepSent(db.getServer(), db.getFilePath(),
				noteId, docToSendUnid);
		docToSend = getDocumentByGUID(docToSendUnid);
 
		lotus.domino.Document sentDoc = mailBox.createDocument();
	    
	    // TODO - Copy just the appropriate items. 
		docToSend.copyAllItems(sentDoc, true);
		
		// The copy in the outgoing mailbox is given the same UNID as the source document, so the
		// sent copy and the original share one identity.
		sentDoc.setUniversalID(docToSend.getUniversalID());
		if(Configuration.isInstallLotusLive()){
            sentDoc.replaceItemValue("$MailHygiened", "0") ;
        }
		// Clear the RFSaveInfo field if it exists
		if (hasField(sentDoc, "$RFSaveInfo")) {
			removeField(sentDoc, "$RFSaveInfo");
		}

		updateDocument(sentDoc);
		
		// Recipient fields are read only when FINEST logging is on, avoiding the extra item reads
		// otherwise.
		if (XLog.isLoggable(XLog.FINEST)) {
			String to = getFieldAsString(sentDoc, "SendTo");
			String cc = getFieldAsString(sentDoc, "CopyTo");
			String bcc = getFieldAsString(sentDoc, "BlindCopyTo");
			String recipients = getFieldAsString(sentDoc, "Recipients");
			String msgId = getFieldAsString(sentDoc, "$MessageID");
			String keepSent = getFieldAsString(sentDoc, "$KeepSent");
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "sendMail", 4746, 0, "Sent Doc " + sentDoc 
						+", Subject=" + sentDoc.getItemValueString("Subject") 
						+ ((null == to || to.isEmpty()) ? "" : ", To=" + to) 
						+ ((null == cc || cc.isEmpty()) ? "" : ", CC=" + cc) 
						+ ((null == bcc || bcc.isEmpty()) ? "" : ", BCC=" + bcc) 
						+ ((null == recipients || recipients.isEmpty()) ? "" : ", Recipients=" + recipients) 
						+ ", msgId:="+msgId
						+ ", keepSent=" + keepSent);
			}
		}

		recycleDominoObject(sentDoc);
		
		// Set the posted date in the original if it has none yet
		Date postedDate = getFieldAsDate(docToSend, "PostedDate");
		if(null == postedDate){
			setField(docToSend, "PostedDate", new Date());
		}
		
		updateDocument(docToSend);
	}

	public void sendNotice(lotus.domino.Document docToSend) throws CAException, NotesException {
		//
		// Validate parameters and setup
		//
		if (null == docToSend) {
			throw new CAException((short) 155, (short) 2, "", "Invalid paramter Docuumnet =" + docToSend);
		}
		setField(docToSend, "$Mailer",getMailerString());
		// Remove field ILNT_GhostUNID
		removeField(docToSend,"ILNT_GhostUNID");
		updateDocument(docToSend);

		Database mailBox = getMailDotBox(serverName, null);
		if (null == mailBox) {
			throw new CAException((short) 155, (short) 23, "", "Could not open outgoing mailbox");
		}
	    
	    // TODO - Need recycling for this new document.    
		lotus.domino.Document mdbNotice = mailBox.createDocument();
		            
	    
	    // TODO - Copy just the appropriate items. 
		docToSend.copyAllItems(mdbNotice, true);
		String unid = docToSend.getUniversalID();
		// When DCA_UID_BACK is present its value becomes the notice UNID instead of the source
		// document's own UNID.
		if(docToSend.hasItem("DCA_UID_BACK")){
		   mdbNotice.setUniversalID(docToSend.getItemValueString("DCA_UID_BACK"));
		} else {
		   mdbNotice.setUniversalID(unid);
		}
		 if(Configuration.isInstallLotusLive()){
	        	mdbNotice.replaceItemValue("$MailHygiened", "0");
	        }
		mdbNotice.save();
	}
	

	private String getMailerString() {
		StringBuilder sbMailer = new StringBuilder(256);
		// Falls back to the thread's dispatch session when no session is stored; with neither, all
		// device details stay null and only the base text, version and time are written.
		CAFSession _cafSession = null != cafSession ? cafSession : Dispatch.getDispatchThreadData().getCAFSession();
		String 		deviceId = null == _cafSession ? null : _cafSession.getDeviceId();
		DeviceType	deviceType = null == _cafSession ? null : _cafSession.getTssDeviceType();
		String		deviceDescription = null == _cafSession ? null : _cafSession.getDevicePreference("devPinfo");

		if (null != deviceType && deviceType.isOutlookDevice()) {
			sbMailer.append("IBM mail support for Microsoft Outlook ");
		} else {
			sbMailer.append("Traveler ");
		}
		sbMailer.append(Version.getVersion());

		if (Configuration.NTS_MAILER_SERVER.getBoolean()) {
			sbMailer.append(" on server ");
			sbMailer.append(TravelerServerInfo.getLocalServerInfo().getName());
		}
		if (Configuration.NTS_MAILER_DEVICE.getBoolean()) {

			// The device clause appears if any one of the three values is known, so deviceId may
			// still be null and be appended as such.
			if (null != deviceId || null != deviceType || null != deviceDescription) {
				sbMailer.append(" on behalf of device with id ");
				// Outlook device ids are written in full; other ids are shortened by
				// StringUtil.removeMiddle.
				if (null != deviceType && deviceType.isOutlookDevice()) {
					sbMailer.append(deviceId);
				}else {
					sbMailer.append(StringUtil.removeMiddle(deviceId));
				}
				if (null != deviceType && !deviceType.isDeviceGeneric(0)) {
					sbMailer.append(", type ");
					sbMailer.append(deviceType.getSpecificDeviceType());
					sbMailer.append(" (");
					sbMailer.append(deviceType.getStatSuffix());
					sbMailer.append(')');
				}
				if (null != deviceDescription && !deviceDescription.isEmpty()) {
					sbMailer.append(" and description ");
					sbMailer.append(deviceDescription);
				}
			}
		}
		// TODO - Translate?
		sbMailer.append(" at ");
		sbMailer.append(StringUtil.getCurrentTimeString(true));
		sbMailer.append(" by ");
		// The thread name ends the string, for example "Traveler <version> at <time> by <thread>".
		sbMailer.append(Thread.currentThread().getName());
		
		return sbMailer.toString();
	}
	
	
	/**
	 * Generates failed document
	 * 
	 * @param encrypt
	 * @param origMsg
	 * @param errorCode
	 * @param failedRecipients
	 * @param draftSave
	 */
	public lotus.domino.Document generateFailedMsg(boolean encrypt, lotus.domino.Document origMsg,
			short errorCode, Map<Integer, List<String>> failedRecipients,
			boolean draftSave) throws CAException {
		String subject;
		Vector<Object> from;

		try {
			subject = getFieldAsString(origMsg, "Subject");
			DominoDBInfo dbinfo = Dispatch.getDispatchThreadData().getDbInfo();
			// For a delegate the failure notice goes to the mail owner rather than to the From
			// value of the original.
			if(dbinfo.isDelegate()){
				from = new Vector<Object>();
				from.add(dbinfo.getMailOwnerCN());
			}else{
				from = origMsg.getItemValue("From");
			}
		} catch (NotesException notesEx) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "generateFailedMsg", 4935, 0, "Unable to generate failed message. NotesException{" + notesEx.id + "), " + notesEx.text);
			}

			// Not much to do here.. If we don't notify the user, then the message may get lost.
			return null;
		}
		
		return generateFailedMsg(encrypt, subject, from, errorCode,failedRecipients,draftSave);
	}
	
	/**
	 * Generates failed document based on error code
	 * 
	 * @param encrypt		-- Flag indicating whether failed or send operation
	 * @param subject		-- Subject line from the original document
	 * @param from			-- Author of the document
	 * @param errorCode		-- Error code associated with the failure
	 * @param failedRecipients	-- Key is the encryption security code, value is list of failed recipients (applies only if encrypted)
	 * @param draftSave		-- Flag indicating whether draft save or send/encrypt operation
	 */
	public lotus.domino.Document generateFailedMsg(boolean encrypt, String subject,
			Vector<Object> from, short errorCode,
			Map<Integer, List<String>> failedRecipients, boolean draftSave) throws CAException {
		List<Base> mimeEntities;
		List<Base> streams;
		StringBuilder failedMsg = new StringBuilder("");
		lotus.domino.Document failedMemo = null;

		try {
			Integer secErr;
		
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "generateFailedMsg", 4952, 0, "Generating failed message to " + from + ", failedRecipients=" + failedRecipients + ", locale=" + getCafSession().getLocale());
			}
			// Generate failed message
			failedMemo = createDocument();
			failedMemo.replaceItemValue("Form", "Memo");
			failedMemo.computeWithForm(false, false);

			String msgStr, subjStr;
			// Error code 40 selects its own message pair before the encrypt flag is considered.
			if (errorCode == 40) {
				msgStr = MsgResource.getDeviceMessage("ESM_DCA_334", getCafSession().getLocale());
				subjStr = MsgResource.getDeviceMessage("ESM_DCA_334_EXT", getCafSession().getLocale(), subject);
			} else if (encrypt) {
				msgStr = MsgResource.getDeviceMessage("ESM_DCA_318", getCafSession().getLocale());
				subjStr = MsgResource.getDeviceMessage("ESM_DCA_318_EXT", getCafSession().getLocale(), subject);
			} else {
				msgStr = MsgResource.getDeviceMessage("ESM_DCA_320", getCafSession().getLocale());
				subjStr = MsgResource.getDeviceMessage("ESM_DCA_320_EXT", getCafSession().getLocale(), subject);
			}
			failedMsg.append(msgStr);
			failedMsg.append("\n\n");

			// Code -1 marks encryption failures; here failedRecipients is dereferenced without a
			// null check, so it must be non-null for this code.
			if (errorCode == -1) {
				// Encryption-related errors. For readability, assume putting up a dialog will be impractical, so add
				// an explanation of needed steps
				failedMsg.append(MsgResource.getDeviceMessage("NTS_ENCRYPTION_FAILURE_HEADER", getCafSession().getLocale(), subject));

				String msgKey = null;
				// Each security error key adds one paragraph listing its recipients; 1 and 32, and
				// 16, 64 and 4211, share a message, and unknown keys use the unexpected-failure
				// text.
				for(Iterator<Integer> iterator = failedRecipients.keySet().iterator(); iterator.hasNext();) {
					secErr = iterator.next();
					List<String> failures = failedRecipients.get(secErr);

					switch (secErr) {
					case 0:
						msgKey = "NTS_ENCRYPTION_FAILURE_NOCERT";
						break;
					case 1:
					case 32:
						msgKey = "NTS_ENCRYPTION_FAILURE_BAD_CERT";
						break;
					case 2:
						msgKey = "NTS_ENCRYPTION_FAILURE_UNTRUSTED";
						break;
					case 4:
						msgKey = "NTS_ENCRYPTION_FAILURE_NOT_ALLOWED";
						break;
					case 16:
					case 64:
					case 4211:
						msgKey = "NTS_ENCRYPTION_FAILURE_MISMATCH";
						break;
					case 128:
						msgKey = "NTS_ENCRYPTION_FAILURE_EXPIRED";
						break;
					default:
						msgKey = "NTS_ENCRYPTION_FAILURE_UNEXPECTED";
						break;
					}

					failedMsg.append("\n\n");
					failedMsg.append(MsgResource.getDeviceMessage(msgKey, getCafSession().getLocale(), failures));
				}
			} else {
				// Collect the failed recipients of all entries
				List<String> allFailedRecipients = null;
				// Outside the encryption case failedRecipients may be null, and the message then
				// receives a null recipient list.
				if(failedRecipients != null){
					allFailedRecipients = new ArrayList<String>();
					for(Iterator<List<String>> itor = failedRecipients.values().iterator(); itor.hasNext();) {
						List<String> failures = itor.next();
						allFailedRecipients.addAll(failures);
					}
				}
				switch(errorCode) {
				case 8:
				case 32:
					// Draft saves use message variants that do not list recipients.
					if (!draftSave) {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_321", getCafSession().getLocale(), subject, allFailedRecipients));
					} else {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_324", getCafSession().getLocale(), subject));
					}
					break;
				case 33:
					if (!draftSave) {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_322", getCafSession().getLocale(), subject, allFailedRecipients));
					} else {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_325", getCafSession().getLocale(), subject));
					}
					break;
				case 40:
					failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_335", getCafSession().getLocale(), subject));
					break;
				default:
					if (!draftSave) {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_323", getCafSession().getLocale(), subject, allFailedRecipients, errorCode));
					} else {
						failedMsg.append(MsgResource.getDeviceMessage("ESM_DCA_326", getCafSession().getLocale(), subject, errorCode));
					}
					break;
				}
			}

			// Each replaceItemValue returns an Item that is recycled at once, since only the
			// document is kept.
			recycleDominoObject(failedMemo.replaceItemValue("Subject", subjStr));
			recycleDominoObject(failedMemo.replaceItemValue("SendTo", from));
			recycleDominoObject(failedMemo.replaceItemValue("Recipients", from));
			recycleDominoObject(failedMemo.replaceItemValue("From", from));

			mimeEntities = new ArrayList<Base>();
			streams = new ArrayList<Base>();

			try {
				Stream stream = getStream();
				streams.add(stream);

				MIMEEntity mimeBody = failedMemo.createMIMEEntity();
				mimeEntities.add(mimeBody);

				// Right-to-left locales wrap the body in a paragraph with dir="rtl".
				if (SyncLocale.isLocaleRightToLeft(getCafSession().getLocale())) {
					stream.writeText("<p dir=\"rtl\">" + failedMsg.toString() + "</p>");
				} else {
					stream.writeText(failedMsg.toString());
				}
				mimeBody.setContentFromText(stream, "text/html; charset=UTF-8", MIMEEntity.ENC_IDENTITY_8BIT);
				// The stream is closed before closeMIMEEntities commits the Body; the finally
				// block recycles the stream and entity even if writing fails.
				stream.close();
				failedMemo.closeMIMEEntities(true, "Body");
			} finally {
				recycleDominoObjects(streams);
				recycleDominoObjects(mimeEntities);
			}

			// Set the posted date on the failed memo
			setField(failedMemo, "PostedDate", new Date());
			updateDocument(failedMemo);

		} catch (NotesException notesEx) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "generateFailedMsg", 5127, 0, "Unable to generate failed message", notesEx);
			}

			// On failure the partly built memo is dropped and null is returned.
			failedMemo = null;
			// Not much to do here. If we don't notify the user, then the message may get lost
		}

		// Add the memo to the list of objects to be recycled
		addDominoObject(failedMemo);

		return failedMemo;
	}
	
	/**
	 * Send meeting message. See message code below for message type
	 * 
	 * @param subject
	 * @param username
	 * @param msgCode
	 * @param locale
	 * @param deviceName
	 */
	public void sendMeetingMsg(String subject, String username, short msgCode,
			Locale locale, String deviceName) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "sendMeetingMsg", 5153, 0, msgCode);
		}
		String message, msgId;

		// Pick the message for the message code
		if (msgCode == 0) {
			msgId = "ESM_DCA_327";
			message = MsgResource.getDeviceMessage(msgId, locale, subject);
		} else if (msgCode == 2) {
			msgId = "ESM_DCA_330";
			message = MsgResource.getDeviceMessage(msgId, locale, subject);
		}
		else if (msgCode == 3) {
			msgId = "ESM_DCA_333";
			message = MsgResource.getDeviceMessage(msgId, locale, subject, deviceName);
		}
		else {
			msgId = "ESM_DCA_328";
			message = MsgResource.getDeviceMessage(msgId, locale, subject);
		}

		if (SyncLocale.isLocaleRightToLeft(locale)) {
			message = "<p dir=\"rtl\">" + message + "</p>";
		}

		Vector<Object> toList = new Vector<Object>();
		toList.add(username);

		// The recipient and sender are the same user, so the notice is sent to that user.
		sendMailMessage(subject, toList, username, "text/html; charset=UTF-8", message, true);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "sendMeetingMsg", 5191, 0);
		}
	}

	
}
