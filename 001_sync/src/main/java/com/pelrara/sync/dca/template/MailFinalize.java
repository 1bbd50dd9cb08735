/*
 * Maps mail documents between device sync objects and Notes documents, in both directions. On
 * import, prepareDominoEntry first unfolds header fields. importDoc then sends Outbox items
 * through sendDoc, which gathers recipients, may sign or encrypt per-type copies through the
 * native layer, mails them and tidies leftovers in its finally block. Items in other folders get
 * view, date, priority and flag items adjusted instead. On export, exportDoc fills numbered sync
 * fields with content type, report subjects, body, header and footer, then
 * exportCommonMailProperties adds priority, form and privacy values. The only shared mutable state
 * is a static date formatter used under a lock.
 */
package com.pelrara.sync.dca.template;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.queries.DeleteInvInfo;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.MailConfirmationManager;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.DCADocument;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.GenericCustomMapping;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Template mapping for mail items; it overrides the GenericCustomMapping hooks for preparing,
 * importing, exporting, locating and attaching, and hands the locate and attachment hooks to
 * NoticeFinalize.
 */
public class MailFinalize extends GenericCustomMapping {
	/**
	 * Item names that importDoc and fixUpMultiNoticeDocs write on outgoing documents to carry the
	 * login user as sender.
	 */
	public static final String ALTFROM                           = "AltFrom";
    public static final String INETFROM                          = "INetFrom";

    private static final String DELIVERYREPORT = "DeliveryReport";
    /**
     * Item that sendDoc fills with the recipients of one encryption type before the native layer
     * encrypts that copy; ITEM_NAME_ENCRYPT_TYPE on the same copy records the type,
     * ENCRYPT_TYPE_SMIME or ENCRYPT_TYPE_NOTES.
     */
    public static final String ITEM_NAME_NOTE_SEALUSERS = "PublicEncryptionKeys";
    public static final String ITEM_NAME_FAILED_USERS = "failedUsers";
    public static final String ITEM_NAME_ENCRYPT_TYPE = "nts_encrypttype";

    private static final String FOLLOWUP_STATUS = "FollowUpStatus";

    private static final String FOLLOWUP_DATE   = "FollowUpDate";
    private static final String FOLLOWUP_TIME   = "FollowUpTime";

    private static final String FOLLOWUP_TEXT   = "FollowUpText";

    /**
     * Form names that exportDoc compares without regard to case to choose report subjects, receipt
     * body text and the router sender.
     */
    private static final String FORM_DELIVERY_REPORT = "Delivery Report";
    private static final String FORM_NON_DELIVERY_REPORT = "NonDelivery Report";
    private static final String FORM_RETURN_RECEIPT = "Return Receipt";
    private static final String FORM_TRACE_REPORT = "Trace Report";
    private static final String FORM_QUOTA_REPORT = "Quota Report";
    private static final String FORM_RETURN_NON_RECEIPT = "ReturnNonReceipt";

    public static final String DELIVEREDDATE = "DeliveredDate";
    /**
     * Multi-value item listing the view codes that hide a document; EXCLUDEFROMDRAFTS and
     * EXCLUDEFROMSENT are the codes that excludeFromView and includeInView add and remove.
     */
    private static final String EXCLUDEFROMVIEW = "ExcludeFromView";
    private static final String EXCLUDEFROMDRAFTS = "D";
    private static final String EXCLUDEFROMSENT = "S";
    public static final String FAILURE_REASON = "FailureReason";
    
    public static final String RECALL_REPORT = "RecallReport";

    private static final String CRLF                             = "\r\n";

    private final static String RETURNRECEIPT          =  "ReturnReceipt";
    private final static String RETURNRECEIPTFORM       = "Return Receipt";
    private static final String INTENDEDRECIPIENT       	= "IntendedRecipient";
    private static final String DELIVERYDATE           	= "DeliveryDate";
    
    /**
     * Slots in sendDoc's encryptionDocs array. The send loop walks them in index order, so an
     * S/MIME copy goes out before the Notes copy and any failure notice goes last. The first two
     * values also match the counter of the per-type copy loop.
     */
    private static final int SMIME_DOC = 0;
    private static final int NOTES_DOC = SMIME_DOC + 1;
	private static final int FAILED_DOC = NOTES_DOC + 1;
    
    private static final String ENCRYPT_TYPE_NOTES        		= "notes";
    private static final String ENCRYPT_TYPE_SMIME        		= "smime";
    
    /**
     * Set to "1" on each outgoing document before sendMail and removed again once the sent
     * document has been reopened.
     */
    private final static String KEEP_TUA = "$KeepTUA";

    /**
     * Constant date written to $NoPurge when the device clears a follow-up flag; a set flag writes
     * an empty $NoPurge instead.
     */
    private static final Calendar FOLLOWUP_NOPURGE_1989 = new GregorianCalendar(1989, Calendar.DECEMBER, 7);

    /**
     * Shared by all threads, so every format call is wrapped in synchronized on this object. The
     * MMddyyyy pattern is the same eight-digit layout that processFollowUpFromDevice parses back.
     */
    private static final SimpleDateFormat followUpDateFormatter = new SimpleDateFormat("MMddyyyy", Locale.ENGLISH);

    /**
     * Adds a view code to ExcludeFromView unless it is already listed, and creates the item with
     * that single code when it is missing. For example, an item holding S gets D appended and
     * becomes S, D, while a second call with D changes nothing.
     */
    private void excludeFromView(ContentStore cs, Document doc, String excludestring)
        throws CAException
    {
        int loc;
        if (cs.hasField(doc,EXCLUDEFROMVIEW))
        {
            Value exview = cs.getField(doc, EXCLUDEFROMVIEW);
            loc = exview.findValueIndex(excludestring);
            if (loc<0) {
                exview.appendValue(excludestring);
                cs.setField(doc, EXCLUDEFROMVIEW, exview);
            }
        }
        else {
            cs.setField(doc, EXCLUDEFROMVIEW, excludestring);
        }
    }
    /**
     * Removes only the first occurrence of the code from ExcludeFromView. A missing item or an
     * absent code leaves the document untouched, so the call can be repeated.
     */
    private void includeInView(ContentStore cs, Document doc, String excludestring) throws CAException {
        if (cs.hasField(doc,EXCLUDEFROMVIEW)) {
            Value exview = cs.getField(doc, EXCLUDEFROMVIEW);
            int loc = exview.findValueIndex(excludestring);
            if (loc>=0) {
                exview.removeValueAt(loc);
                cs.setField(doc, EXCLUDEFROMVIEW, exview);
            }
        }
    }

    // Unfolds header values: a CRLF followed by spaces or tabs becomes a single space.
    public void UnfoldFieldValue(SyncObj syncObj, int fieldIDs[]) {
    	final int CHAR_HTAB = (int) '\t';
    	final int CHAR_SPACE = (int) ' ';
        char nextChar;

        // The two lists run in parallel: the field identifier at one index pairs with the value at
        // the same index, which is why the position found in the names list is then used in the
        // values list.
        List<Object> syncProperties = syncObj.getData().getFieldNamesList();
        List<Object> syncPropertyValues = syncObj.getData().getFieldValuesList();

        for (int idxIDs=0; idxIDs < fieldIDs.length; idxIDs++)
        {
        	// Identifiers are boxed to Integer so that indexOf compares them with the numeric
        	// entries of the names list; an identifier that is not present yields -1 and is
        	// skipped.
        	int idxSP = syncProperties.indexOf(Integer.valueOf(fieldIDs[idxIDs]));


            if (idxSP >= 0 && idxSP < syncPropertyValues.size())
            {
                RawValue rawValue = (RawValue)syncPropertyValues.get(idxSP);
                if (rawValue != null)
                {
            		String valueString = rawValue.toString();
                    boolean rawDataChanged = false;

                    // Trace for a\r\n \tb: pos1 finds the CRLF at 1 and pos2 walks past the space
                    // and tab to 5. The text becomes a b, scanning resumes at 2, no CRLF remains
                    // and the loop ends.
                    int pos1 = 0, pos2 = 0;
                    do {
                        pos1 = valueString.indexOf(CRLF, pos1);
                        if (pos1 != -1)
                        {
                            pos2 = pos1 + 2;
                            for (; pos2 < valueString.length(); pos2++)
                            {
                                nextChar = valueString.charAt(pos2);
                                if (nextChar != CHAR_SPACE && nextChar != CHAR_HTAB) {
                                	break;
                                }
                            }

                            // Only a CRLF followed by at least one space or tab is folded; a bare
                            // CRLF is kept as a real line break.
                            if (pos2 > pos1 + 2)
                            {
                                valueString = valueString.substring(0, pos1) + ' ' + valueString.substring(pos2);
                                rawDataChanged = true;
                                pos2 = pos1 + 1;
                            }

                            // The scan resumes after the inserted space; when no whitespace
                            // followed, this steps past the CRLF.
                            pos1 = pos2;
                        }
                    } while (pos1 != -1);

                    // A new RawValue is stored only when some fold happened, so fields without
                    // folds keep their original object.
                    if (rawDataChanged) {
                    	rawValue = new RawValue(valueString);
                        syncPropertyValues.set(idxSP, rawValue);
                    }
                }
            }
        }
    }

	/**
	 * Sends an Outbox message taken from the entry. Three paths exist: forcing it into drafts,
	 * sending multi-notice documents one by one, and the normal path, which may sign or encrypt
	 * per-type copies through the native layer and queue a failure notice. Whatever is still held
	 * in docToSend when the try ends is deleted or kept by the finally block according to
	 * bNeedToSave. The attendee cleanup after the try runs only when the try neither returned nor
	 * threw.
	 */
	@SuppressWarnings("unchecked")
	private void sendDoc(Entry entry, SyncObj syncobj) throws CAException, CanceledSyncException {
    	if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 296, 0);
		}
		// Only widens logging of recipient lists and of the finally-block matching; it does not
		// change behaviour.
		boolean debug = Configuration.NTS_DEBUG_NATIVE.getBoolean();

		// Counted before any path is chosen, so messages diverted to drafts are counted too.
		Stats.inc("DeviceSync.OutboxMailSent");

        Document docToSend = entry.getProcessedDoc();
		// docToSend is reassigned many times below, so this keeps the first document as the source
		// from which later encryption copies are duplicated.
		final Document originalDocToSend = docToSend;
        // S/MIME, Notes and failure-notice documents to be sent
        Document[] encryptionDocs = new Document[3];
        encryptionDocs[SMIME_DOC] = null;
        encryptionDocs[NOTES_DOC] = null;
        encryptionDocs[FAILED_DOC] = null;
        // Stays null on the drafts path and is set only on the sending path. The CAException
        // handler tests it to choose between the plain recovery and the sign/encrypt recovery.
        String strUNID = null;
        ContentStore cs = entry.getContentStoreContext();
        ActionDataObj syncData = syncobj.getData();


        // Device fields -272, -269 and -290 count as set when greater than zero; they drive the
        // Sign, Encrypt and ReturnReceipt items written below.
        boolean bSign =  syncData.getFieldValueAsInt(-272) > 0;
        boolean bEncrypt =  syncData.getFieldValueAsInt(-269) > 0;
        boolean bReturnReceipt = syncData.getFieldValueAsInt(-290) > 0;
        String penc = null;
        // The PENC field is read only for the device types that pass the check made on the
        // session's device type; for every other device penc stays null and the credential is
        // never replaced below.
        if (cs.getCafSession().getTssDeviceType().isOutlookDevice()) {
			penc = syncData.getFieldValueAsString("X-IBM-PENC");
        }

		// Starts true so that, unless changed, the finally block keeps any document still held in
		// docToSend rather than deleting it.
		boolean bNeedToSave = true;
		boolean bNeedToClearAtt = false;
		String password = null;

        try {

            // The message is diverted only when the configuration forces drafts and the entry is
            // not a mail-send entry; mail-send entries are always sent.
            if (Configuration.NTS_FORCE_OUTBOX_MAIL_TO_DRAFTS.getBoolean() && !entry.getUseMailSend())
            {
                // Keep the message as a draft instead of sending it
                if (bEncrypt)
                {
                    cs.setField(docToSend, "Encrypt", "1");
                }
                if (bSign)
                {
                    cs.setField(docToSend, "Sign", "1");
                }
                // PostedDate is removed so the saved document reads as unsent.
                docToSend.removeItem("PostedDate");
                // Passing isOutbox as true skips the form check, so the follow-up flag is always
                // written here.
                processFollowUpFromDevice(syncobj, cs, docToSend, true);
                cs.updateDocument(docToSend);
                // Returning inside try still runs finally. There docToSend is non-null and
                // bNeedToSave is true, so the draft is kept, and the attendee cleanup after the
                // try is skipped.
                return;
            }
            else
            {
                strUNID = docToSend.getUniversalID();
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc" ,353, 0, "docToSend UNID=" + strUNID);
                }

                // Besides collecting SendTo, CopyTo and BlindCopyTo names, prepareToSend defaults
                // DeliveryReport to B on this document. The list is reused for failure notices and
                // for the unencrypted send.
                List<Object> recipients = prepareToSend(docToSend, cs);


                if (entry.getUseMailSend())
                {
                	// The processed document is appended after any multi-notice documents, so it
                	// is handled last.
                	List<Document> sendList = getSendDocs(entry, docToSend);
                    for (int i=0; i<sendList.size(); i++)
                    {
                        try {
                            docToSend = sendList.get(i);
                            recipients = prepareToSend(docToSend, cs);

		                    // Drops the mailbox owner so a notice is not mailed back to its own
		                    // mailbox; if nobody else remains, the notice is not sent.
		                    recipients = removeOwnerFromRecipients(cs, recipients);
                            if (!recipients.isEmpty()) {
                                // Each notice is deleted right after sending, so no sent copy is
                                // kept.
                                docToSend.setSaveMessageOnSend(false);
                                cs.setField(docToSend, "PostedDate", new Date());
                                cs.setField(docToSend, "Recipients", recipients);
	                            cs.updateDocument(docToSend);
	                            cs.sendNotice(docToSend);
                            } else {
	                            String attendeesRemoved = cs.getFieldAsString(docToSend, "tmpILNTAttendeesRemoved");
	                            // An empty list is expected when the temporary attendee-removal
	                            // item is "1"; only otherwise is it logged as an error.
	                            if (!("1".equals(attendeesRemoved))) {
			                         if(XLog.isLoggable(XLog.SEVERE)) {
			                             XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc",
	                                         383, 0, "Notice has no recipients, not sent");
	                            }
	                           }
                            }
                        } catch (Exception nosend) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc",
                                        389, 0, "Notice send failed.", nosend);
                            }
                        }


						// Every notice document is hard-deleted whether or not it was sent.
						// Clearing docToSend keeps the finally block from touching it, and
						// deletion errors are ignored.
						try {
							cs.deleteDocument(docToSend, true, false);
							entry.setToDeleted();
							docToSend = null;
						} catch (Exception e) {}
                    }
                }
                else
                {
                    // Subject and sender are captured before signing or encryption changes the
                    // document, because generated failure notices are addressed with them.
                    String originalSubject = cs.getFieldAsString(docToSend,"Subject");
                    DominoDBInfo dbinfo = Dispatch.getDispatchThreadData().getDbInfo();
                    Vector<Object> originalFrom;
                    // For a delegate, failure notices are attributed to the mail owner rather than
                    // to the From item.
                    if (dbinfo.isDelegate()) {
                        originalFrom = new Vector<Object>();
                        originalFrom.add(dbinfo.getMailOwnerCN());
                    } else {
                        originalFrom = docToSend.getItemValue("From");
                    }
                    if (bEncrypt)
                    {
                        cs.setField(docToSend, "Encrypt", "1");
                    }
                    if (bSign)
                    {
                        cs.setField(docToSend, "Sign", "1");
                    }
                    if (bReturnReceipt)
                    {
                        cs.setField(docToSend, "ReturnReceipt", "1");
                    }


                    // Save decision: the always option wins. Otherwise, with the user option,
                    // MailSaveOpt in the profile document read here decides, where "0" in any case
                    // means do not save and a missing profile keeps the save. Example: user option
                    // on and MailSaveOpt 0 gives false.
                    bNeedToSave = Configuration.isSendMailSaveOptionAlways();
		            if(!bNeedToSave)
		            {
	                    bNeedToSave = Configuration.isSendMailSaveOptionUser();
	                    if (bNeedToSave) {
	                    	String mailSaveOpt;
	                    	Document iNotesProfile = cs.getProfileDoc("inotesprofile", null, false);
	                    	if (null != iNotesProfile) {
			                    mailSaveOpt = cs.getFieldAsString(iNotesProfile, "MailSaveOpt");
			                    bNeedToSave = (!"0".equalsIgnoreCase(mailSaveOpt));
	                    	}
							ContentStore.recycleDominoObject(iNotesProfile);
	                    }
		            }

		            // Attachments are cleared only from a message that is being saved, and only
		            // when the no-attachments save option is on.
		            bNeedToClearAtt = bNeedToSave && Configuration.isSendMailSaveOptionNoAttachments();

		            if (XLog.isLoggable(XLog.FINEST)) {
		                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 455, 0,
		                		"Save sent message=" + bNeedToSave + ", Clear Attachments=" + bNeedToClearAtt);
		            }


                    // Starting status only. On the encrypt path validateEncryptionRecipients
                    // copies its result into this object; on the sign-only path the native call's
                    // status replaces it.
                    Status encryptStatus = new Status((short) 1, (short) 1);

                if (bEncrypt || bSign) {

                    Credential cred = cs.getCafSession().getBaseCredentials();


                    // When the device supplied a PENC value and the session credential has no
                    // password, the Base64 value is decoded as UTF-8 and installed into the
                    // credentials. A decode error is only logged, and the flow continues with the
                    // empty password.
                    if(penc != null && !penc.isEmpty() &&
                    		(null == cred.getPassword() || cred.getPassword().isEmpty())) {
                    	try {
                    		password = new String(Base64.decode(penc), "UTF-8");
                    		if(XLog.isLoggable(XLog.FINEST)) {
	                            XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc",
	                                    472, 0, "Session password is null, but we have a non-empty, valid penc.  Updating the session password to ***");
                            }
	                        cred.setCredentials(cred.getUsername(), password, cred.getUniqueId(), cred.getDevice());
                    	} catch(Exception e) {
                            if(XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc",
                                        480, 0, "Error trying to decode PENC.", e);
                            }
                    	}
                    }

                    // Read after the possible update above, so the native calls use the decoded
                    // value.
                    String cafPassword = cred.getPassword();

                    // Sign-only path: the document is saved and closed so the native layer can
                    // work on the stored note, then it is reopened by note ID. Each encrypted copy
                    // later follows the same order of save, close, process and reopen.
                    if (!bEncrypt)
                    {
                        cs.updateDocument(docToSend);
                        String noteIDstr = docToSend.getNoteID();
                        int noteIdInt = ContentStore.getIntNoteId(docToSend);


                        cs.closeDocument(docToSend);
                        DCADocument dcaDocument = new DCADocument(cs.getServerName(), cs.getDatabaseName(), noteIdInt, entry.hasHtmlBody(), false, entry.isFullRetrieve(), cs.getCafSession(), entry.getInfoType());
                        // Command bits are 4 for sign and 2 for encrypt. Encryption is off here,
                        // so the value is 4; with both set, as in the encrypt loop, it is 6.
                        int encryptSignCommand = (bSign ? 4 : 0) | (bEncrypt ? 2 : 0);
                        encryptStatus = Dispatch.getNativeAccess().processEncryptedNote(encryptSignCommand, dcaDocument, cs.getActingUserName(),cafPassword);
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 503, 0,
                                    "Signed document, noteID=" + noteIDstr + ", status=" + encryptStatus);
                        }

                        // The in-memory handle was closed before the native call, so the changed
                        // note must be fetched again.
                        docToSend = cs.getDocumentByID(noteIDstr);




                        if (!encryptStatus.isOK()) {

                            if (XLog.isLoggable(XLog.FINER))
                            {
                                XLog.zIMPLfiner("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 508, 0,
                                        "Failed to sign outbox message " + noteIDstr + ", status=" + encryptStatus);
                            }
                            setupEntryEncryptionStatus(entry,encryptStatus.getErrorCode(),null,false);
                            // With real-time error codes the failed message is removed outright.
                            // Otherwise it is kept as a draft without PostedDate, and a failure
                            // notice is queued.
                            if (cs.getCafSession().supportsRealtimeEncryptionResponseCode())
                            {
                                bNeedToSave = false;
                                cs.deleteDocument(docToSend, true, false);
                                entry.setToDeleted();
                            }
                            else
                            {
                                if (XLog.isLoggable(XLog.FINEST))
                                {
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 520, 0, "Keeping draft document.");
                                }
                                docToSend.removeItem("PostedDate");
                                cs.updateDocument(docToSend);
                                docToSend = null;
                                // When the native layer reported no per-recipient failures, every
                                // recipient is listed under the status error code so the notice
                                // still names them.
                                Map<Integer, List<String>> failedRecipients = dcaDocument.getFailedRecipients();
                                if (failedRecipients.isEmpty()) {
                                	failedRecipients = new HashMap<Integer, List<String>>();
                                	List<String> failedNames = new ArrayList<String>();
                                    for (Object o : recipients) {
                                		failedNames.add(o.toString());
                                	}
                                	failedRecipients.put((int)encryptStatus.getErrorCode(), failedNames);
                                }
                                // Queued in FAILED_DOC, so the send loop below mails it last.
                                encryptionDocs[FAILED_DOC] = cs.generateFailedMsg(false,originalSubject,originalFrom,encryptStatus.getErrorCode(),failedRecipients,false);
                            }
                            if (docToSend != null) {
                                cs.deleteDocument(docToSend, true, false);
                                entry.setToDeleted();
                            }
                        } else {
                            // The signed note is reopened into the Notes slot and given Recipients
                            // and PostedDate for the send loop.
                            encryptionDocs[NOTES_DOC] = cs.getDocumentByID(noteIDstr);
		                    cs.setField(encryptionDocs[NOTES_DOC], "Recipients", recipients);
                            cs.setField(encryptionDocs[NOTES_DOC], "PostedDate", new Date());
                        }
                        // Cleared so the finally block does not treat the queued document as a
                        // leftover.
                        docToSend = null;

                    }
                    else
                    {

                    	// Fills encryptStatus through copy and returns a document holding separate
                    	// S/MIME, Notes and failed recipient lists. Copies are built only when the
                    	// status is OK and no recipient failed.
                    	DCADocument validationDcaDocument = validateEncryptionRecipients(docToSend,entry,cs,encryptStatus);
                        if(encryptStatus.isOK() && validationDcaDocument.getFailedRecipients().isEmpty())
                        {
                        	// Only the first copy created is marked to be saved on send, so at
                        	// most one encrypted copy lands in the sent mail.
                        	boolean bSaveEncDoc = bNeedToSave;
                            List<String> encRecipients = null;
                            String encryptType = null;
                            // One copy per encryption type: S/MIME first, then Notes
                            for (int i = 0; i < 2; i++)
                            {
                                if (i == 0) {
                                    encRecipients = validationDcaDocument.getSmimeRecipients();
                                    encryptType = ENCRYPT_TYPE_SMIME;
                                    if (debug && XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 588,
                                        		0, "S/MIME recipients are " + encRecipients);
                                    }
                                } else {
                                    encRecipients = validationDcaDocument.getNotesRecipients();
                                    encryptType = ENCRYPT_TYPE_NOTES;
                                    if (debug && XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 597,
                                        		0, "Notes recipients are " + encRecipients);
                                    }
                                }

                                // An empty type list creates no copy and leaves its slot null. The
                                // first non-empty type reuses the original document; the second
                                // gets a new document copied from the original, with its own new
                                // UNID set again after copyAllItems. Example: S/MIME [a] and Notes
                                // [b] give slot 0 as the original, addressed to a, and slot 1 as a
                                // copy, addressed to b.
                                if (!encRecipients.isEmpty()) {
                                    if (docToSend == null) {
                                        docToSend = cs.createDocument();
                                        String newDocUNID = docToSend.getUniversalID();
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 610,
                                            		0, "duplicating original document, new document is " + newDocUNID);
                                        }
                                        originalDocToSend.copyAllItems(docToSend, false);
                                        docToSend.setUniversalID(newDocUNID);
                                    }
                                    // The per-type list goes into both the encryption-key item and
                                    // Recipients, so each copy is addressed only to the recipients
                                    // of that format.
                                    cs.setField(docToSend, ITEM_NAME_NOTE_SEALUSERS, encRecipients);
                                    cs.setField(docToSend, "Recipients", encRecipients);
                                    cs.setField(docToSend, ITEM_NAME_ENCRYPT_TYPE, encryptType);
                                    docToSend.setSaveMessageOnSend(bSaveEncDoc);
                                    bSaveEncDoc = false;
                                    cs.updateDocument(docToSend);
                                    encryptionDocs[i] = docToSend;
                                    docToSend = null;
                                }
                            }
	                        if (validationDcaDocument.getFailedRecipients().isEmpty())
	                        {
	                            // The loop stops after the first failing status and leaves later
	                            // copies unprocessed. A successful copy gets PostedDate, and a
	                            // failed one loses its Recipients item.
	                            for (int i = 0; encryptStatus.isOK() && i < 2; i++) {
	                                docToSend = encryptionDocs[i];
	                                if (docToSend != null) {
	                                    String encDocUNID = docToSend.getUniversalID();
	                                    if (XLog.isLoggable(XLog.FINEST)) {
	                                        XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 637,
	                                        		0, "encDocUNID=" + encDocUNID + ", encryptType=" + cs.getFieldAsString(docToSend, ITEM_NAME_ENCRYPT_TYPE));
	                                    }
	                                    String strNoteId = docToSend.getNoteID();

	                                    int noteId = ContentStore.getIntNoteId(docToSend);

	                                    DCADocument encDcaDocument = new DCADocument(cs.getServerName(), cs.getDatabaseName(), noteId, entry.hasHtmlBody(), false, entry.isFullRetrieve(), cs.getCafSession(), entry.getInfoType());

	                                    cs.closeDocument(docToSend);
	                                    int encryptSignCommand = (bSign ? 4 : 0) | (bEncrypt ? 2 : 0);
	                                    encryptStatus = Dispatch.getNativeAccess().processEncryptedNote(encryptSignCommand, encDcaDocument, cs.getActingUserName(),cafPassword);

	                                    encryptionDocs[i] = cs.getDocumentByID(strNoteId);
	                                    docToSend = null;
	                                    if (encryptStatus.isOK()) {
	                                        cs.setField(encryptionDocs[i], "PostedDate", new Date());
	                                    } else {
	                                        cs.removeField(encryptionDocs[i], "Recipients");
	                                    }
	                                    cs.updateDocument(encryptionDocs[i]);
	                                }
	                            }
	                        }
                    	}
                        else
                        {
                    	   // Validation failed or some recipients were rejected, so the message is
                    	   // saved without PostedDate. Without real-time codes, docToSend is
                    	   // cleared so the message stays as a draft; otherwise it is still held
                    	   // for deletion below or by the finally block.
                    	   docToSend.removeItem("PostedDate");
                    	   cs.updateDocument(docToSend);
                    	   if (!cs.getCafSession().supportsRealtimeEncryptionResponseCode())
                    	   {
                      	       if (XLog.isLoggable(XLog.FINEST)) {
                    		       XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc",568,
                    			   0, "Keeping draft document.");
                               }
                            docToSend = null;
                    	   }
                      }
                        if (!encryptStatus.isOK())
                        {
                            if (XLog.isLoggable(XLog.FINEST))
                            {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 671, 0, "encryptStatus=" + encryptStatus);
                            }
                            // Sets the device-facing error text on the entry;
                            // setupEntryEncryptionStatus builds its format.
                            setupEntryEncryptionStatus(entry,encryptStatus.getErrorCode(),null,false);

                            if(cs.getCafSession().supportsRealtimeEncryptionResponseCode()){
                                bNeedToSave = false;
                            }
	                        // Without real-time codes, a failure notice is built from validation's
	                        // failed list or, when that list is empty, from all recipients under
	                        // the status code.
	                        if(!entry.getContentStoreContext().getCafSession().supportsRealtimeEncryptionResponseCode()) {
	                            Map<Integer, List<String>> failedRecipients = validationDcaDocument.getFailedRecipients();
	                            if (failedRecipients.isEmpty()) {
	                            	failedRecipients = new HashMap<Integer, List<String>>();
	                            	List<String> failedNames = new ArrayList<String>();
	                                for (Object o : recipients) {
	                            		failedNames.add(o.toString());
	                            	}
	                            	failedRecipients.put((int)encryptStatus.getErrorCode(), failedNames);
	                            }
	                            encryptionDocs[FAILED_DOC] = cs.generateFailedMsg(true,originalSubject,originalFrom,
			                            encryptStatus.getErrorCode(),failedRecipients,false);

	                        }
                            if (docToSend != null){
	                            cs.deleteDocument(docToSend, true, false);
	                            entry.setToDeleted();
	                            docToSend = null;
                            }
                        }
                        else if(!validationDcaDocument.getFailedRecipients().isEmpty()){
                            if (XLog.isLoggable(XLog.FINEST))
                            {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 712, 0, "encrypt okay, but failedRecipients="+validationDcaDocument.getFailedRecipients());
                            }
                            encryptionDocs[FAILED_DOC] = cs.generateFailedMsg(true,originalSubject,originalFrom, (short)-1,validationDcaDocument.getFailedRecipients(),false);
                        }
                    }
                } else {
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 724, 0, "no encryption or signing, sending original doc");
                    }
                    // Unencrypted path: the original document itself becomes the Notes slot entry,
                    // saved on send according to bNeedToSave.
                    cs.setField(docToSend, "PostedDate", new Date());
                    cs.setField(docToSend, "Recipients", recipients);
                    docToSend.setSaveMessageOnSend(bNeedToSave);
                    // Fields -315 and -316, when present and positive, only mark the Encrypt and
                    // Sign items; no native signing or encryption happens on this path.
                    if(syncData.containsField(-315) && syncData.getFieldValueAsInt(-315) > 0) {
                        cs.setField(docToSend, "Encrypt", "1");

                        cs.updateDocument(docToSend);
                    }
                    if(syncData.containsField(-316) && syncData.getFieldValueAsInt(-316) > 0) {
                        cs.setField(docToSend, "Sign", "1");

                        cs.updateDocument(docToSend);
                    }


                    encryptionDocs[NOTES_DOC] = docToSend;
                    docToSend = null;
                }

                    // Status type 2 is set before the send loop, so it already holds if a send
                    // throws.
                    entry.setStatusType(2);
                    // Slots are sent in index order: S/MIME, Notes, then the failure notice. Null
                    // slots are skipped.
                    for (int i = 0; i < encryptionDocs.length; i++)
                    {
                        Document encDocToSend = encryptionDocs[i];
                        if (encDocToSend != null)
                        {
                            String encDocUNID = encDocToSend.getUniversalID();
                            // Each document is saved with $KeepTUA before sendMail. After sending
                            // it is reopened, receives the device follow-up values, and has the
                            // marker removed and is saved again.
                            cs.setField(encDocToSend, KEEP_TUA, "1");

                            cs.updateDocument(encDocToSend);
                            if (XLog.isLoggable(XLog.FINEST))
                            {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 767, 0, "Sending document[" + i + "], unid=" + encDocUNID);
                            }
                            try {
                                cs.sendMail(encDocToSend);
                            }
                            catch (CAException caEx) {

                                // On error code 40 with a known UNID, the document is reopened.
                                // Without real-time codes it is kept as a draft, and a failure
                                // notice is generated and sent on the spot, with send errors only
                                // logged. Every CAException is rethrown, so the remaining slots
                                // are not sent.
                                if (40 == caEx.getCaErrorCode() && null != encDocUNID) {
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 776, 0, "Document has been rejected by mail rule - performing pre-cleanup steps");
                                    }

                                    entry.reopenDocument(encDocUNID);
                                    encDocToSend = entry.getProcessedDoc();
                                    encryptionDocs[i] = encDocToSend;

                                    if (!cs.getCafSession().supportsRealtimeEncryptionResponseCode())
                                    {
                                        if (XLog.isLoggable(XLog.FINEST))
                                        {
                                            XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 787, 0, "Keeping draft document.");
                                        }
                                        encDocToSend.removeItem("PostedDate");
                                        cs.updateDocument(encDocToSend);
                                        encryptionDocs[FAILED_DOC] = cs.generateFailedMsg(bEncrypt,encDocToSend,caEx.getCaErrorCode(),null,false);
                                        if (null != encryptionDocs[FAILED_DOC]) {
                                            try {
                                                cs.sendMail(encryptionDocs[FAILED_DOC]);
                                            }
                                            catch (Exception failedToSend) {
                                                if (XLog.isLoggable(XLog.SEVERE)) {
                                                    XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 802, 0, "Unable to send failed message",failedToSend);
                                                }
                                            }
                                        }
                                    }
                                }

                                throw caEx;
                            }

                            // If the entry's processed document is no longer valid, or is this
                            // same document, the entry is reopened on this UNID with the
                            // one-argument call; otherwise reopenDocument is called with false.
                            // Either way, encDocToSend then refers to the entry's processed
                            // document.
                            if ((!entry.getProcessedDoc().isValid()) || encDocUNID.equals(entry.getProcessedDoc().getUniversalID()))
                            {
                                entry.reopenDocument(encDocUNID);
                                encDocToSend = entry.getProcessedDoc();
                            }
                            else {
                                entry.reopenDocument(encDocUNID, false);
                                encDocToSend = entry.getProcessedDoc();
                            }
                            processFollowUpFromDevice(syncobj, cs, encDocToSend, true);

                            cs.removeField(encDocToSend, KEEP_TUA);
                            cs.updateDocument(encDocToSend);
                            encryptionDocs[i] = encDocToSend;
                        }
                    }

                    // Reached only when every slot was sent without an exception.
                    entry.setReturnGUIDtoNull(syncobj.getLGUID());
                }




            }
        } catch (NotesException notesEx) {
            StringBuilder sb = new StringBuilder(60);
            sb.append("Problem mailing to: \n  ");

            try {
                if (null != docToSend)
                {
                    sb.append("SendTo").append(':');
                    sb.append(docToSend.getItemValueString("SendTo"));
                    sb.append("\n  ");

                    sb.append("CopyTo").append(':');
                    sb.append(docToSend.getItemValueString("CopyTo"));
                    sb.append("\n  ");

                    sb.append("BlindCopyTo").append(':');
                    sb.append(docToSend.getItemValueString("BlindCopyTo"));
                }
                else
                {
                    sb.append("The sent Document was deleted");
                }
            } catch (Exception e) {
            }

            String debugInfo = sb.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 from the Domino status becomes a cancellation; every other code
            // becomes CAException 313 carrying the diagnostics.
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            } else {
                if(XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc",
                        877, 0, debugInfo, notesEx);
                }

                throw new CAException((short) 313, errcode, notesEx.text,
                     debugInfo, notesEx);
            }
        } catch (CAException caE) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc",882, 0, caE.toString(), caE);
			}
            // Covers plain sends and failures before strUNID was set. Error code 40 with real-time
            // codes rethrows without saving. Code 40 without them is swallowed and the document is
            // kept. Every other code is rethrown without saving.
            if ((!bSign && !bEncrypt) || null == strUNID) {
                if (40 == caE.getCaErrorCode())
                {
                    if (cs.getCafSession().supportsRealtimeEncryptionResponseCode())
                    {
                        bNeedToSave = false;
                        throw caE;
                    }
                    else
                    {
                        bNeedToSave = true;
                    }
                }
                else
                {
                    bNeedToSave = false;
                    throw caE;
                }
            } else {
                // For a signed or encrypted send, codes other than 40 are absorbed: the original
                // document is reopened, the error is recorded on the entry unless the code is 1,
                // and the entry is finished as sent.
                if (40 == caE.getCaErrorCode())
                {
                    if (cs.getCafSession().supportsRealtimeEncryptionResponseCode())
                    {
                        bNeedToSave = false;
                        throw caE;
                    }
                    else
                    {
                        bNeedToSave = true;
                    }
                }
                else{

                    entry.reopenDocument(strUNID);
                    if(caE.getCaErrorCode()!=1){
                        setupEntryEncryptionStatus(entry,caE.getCaErrorCode(),null,false);
                    }

                    entry.setStatusType(2);
                entry.setReturnGUIDtoNull(syncobj.getLGUID());
                }
            }
        } finally {
            // entryUNID starts as the original UNID and is replaced below by the processed
            // document's UNID when that document is valid; it is the UNID reopened after
            // attachments are cleared.
            String entryUNID = strUNID;
            // When nothing is held, the encryption slot that matches the entry's processed
            // document becomes docToSend, and valid slots before it are deleted; slots after the
            // match are left alone. Example: a processed document in slot 1 deletes slot 0, keeps
            // slot 1 as docToSend and never reaches slot 2.
            if (docToSend == null)
            {
            	try
            	{
                	Document doc = entry.getProcessedDoc();
                    if (doc != null && doc.isValid())
                    {
    					entryUNID = entry.getProcessedDoc().getUniversalID();
    					for (int i = 0; i < encryptionDocs.length; i++) {
    						doc = encryptionDocs[i];
    						if (doc != null && doc.isValid() && entryUNID.equals(doc.getUniversalID())) {
    							if (debug && XLog.isLoggable(XLog.FINEST)) {
    								XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 963, 0, "entry UNID matches doc UNID - setting docToSend to encryptionDocs[" + i + "] and breaking out of loop");
    							}
    							docToSend = doc;
    							break;
    						} else if (doc != null && doc.isValid()) {
    							if (XLog.isLoggable(XLog.FINEST)) {
    								XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 971, 0, "deleting encDocs[" + i + "]");
    							}
                                cs.deleteDocument(doc, false, false);
    						}
    					}
    				}
            	}
            	catch (NotesException ex)
            	{
            		if (XLog.isLoggable(XLog.SEVERE))
            		{
            			XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 979, 0, ex);
            		}
            	}
            }

            if (docToSend != null) {
            	// No save wanted, so the held document is hard-deleted. CA error code 6 from the
            	// deletion is logged at INFO and ignored; other codes are rethrown.
            	if (!bNeedToSave) {
                	if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 987, 0, "deleting docToSend because save not needed");
            		}
            		try {
                        cs.deleteDocument(docToSend, true, false);
                    	entry.setToDeleted();
            		} catch (CAException caEx) {
                        if (6 != caEx.getCaErrorCode())
                        {
                            throw caEx;
                        }
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 998, 0,
								"Exception on deleting document " + docToSend + " Exception:" + caEx.getNotesException(), caEx);
						}
            		}
                } else {
                	// Saving with attachments cleared: the document is stored first, then
                	// stripped, then reopened by entryUNID so the handle reflects the stored
                	// state.
                	if (bNeedToClearAtt) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc", 1010, 0, "saving docToSend but clearing attachments");
						}
            			cs.updateDocument(docToSend);
            			cs.clearAttachments(docToSend);
                        entry.reopenDocument(entryUNID);
                        docToSend = entry.getProcessedDoc();
                	}
                }
            }
        }

            // Reached only when the try completed normally. Clears the temporary attendee items on
            // the associated entry's master document, deletes the invitation record keyed by
            // DeviceApptUNID, and records the new last-modified value as extra status. Any failure
            // here is only logged.
            Entry orig = entry.getAssociatedDocument();
            if (orig != null && null != orig.getMasterDoc())
            {
            	try {
    				boolean updateDoc = false;
    				String devUNID = cs.getFieldAsString(orig.getMasterDoc(), "DeviceApptUNID");
    				if (devUNID != null) {
    					DeleteInvInfo.execute(cs.getCafSession().getAccountID(), devUNID);
    					cs.removeField(orig.getMasterDoc(), "DeviceApptUNID");
    					updateDoc = true;
    				}
    				if (cs.hasField(orig.getMasterDoc(), "ILNT_AddedAtt")) {
    					cs.removeField(orig.getMasterDoc(), "ILNT_AddedAtt");
    					updateDoc = true;
    				}
    				if (cs.hasField(orig.getMasterDoc(), "ILNT_DeletedAtt")) {
    					cs.removeField(orig.getMasterDoc(), "ILNT_DeletedAtt");
    					updateDoc = true;
    				}
    				if (updateDoc) {
		            	cs.updateDocument(orig.getMasterDoc());
                        entry.setExtraStatus(orig.getGUID(),cs.getLastModified(orig.getMasterDoc()),ActionConstants.FIELD_TYPE_EVENT_ID, false);
    				}
            	} catch (Exception unable) {
                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "sendDoc",
                                1058, 0, "Unable to clear potential add/delete attendee temporary settings.");
                     }
            	}
            }

    }

    /**
     * Builds the device error text. For the device family flagged by the session's device type,
     * the prefix is !LNT, then the code and a colon; otherwise it is !LNT0001:, then the code and
     * a colon. For code 33 these give !LNT33: and !LNT0001:33:. The message key depends on the
     * code (8 and 32 share one, 33 has its own, others use the default) and on draftSave, whose
     * variants also take the subject and, for the default, the code.
     */
    private void setupEntryEncryptionStatus(Entry entry,short error,String docSubject,boolean draftSave){
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "setupEntryEncryptionStatus", 1066, 0, "error="+error);
        }
        StringBuilder msg = new StringBuilder(80);
        if (entry.getContentStoreContext().getCafSession().getTssDeviceType().isAppleActiveSyncDevice()) {
    		msg.append("!LNT").append(error).append(':');                    		
        }
        else
        {
        	msg.append("!LNT0001:").append(error).append(':');
        }
        switch(error){
            case 8:
            case 32:
                if(!draftSave){
                    msg.append(MsgResource.getDeviceMessage("ESM_DEVICE_105",
                      entry.getContentStoreContext().getCafSession().getLocale()));
                }
                else{
                    msg.append(MsgResource.getDeviceMessage("ESM_DCA_324",
                      entry.getContentStoreContext().getCafSession().getLocale(),docSubject));
                }
                break;
            case 33:
                if(!draftSave){
                    msg.append(MsgResource.getDeviceMessage("ESM_DEVICE_106",
                      entry.getContentStoreContext().getCafSession().getLocale()));
                }
                else{
                    msg.append(MsgResource.getDeviceMessage("ESM_DCA_325",
                      entry.getContentStoreContext().getCafSession().getLocale(),docSubject));
                }
                break;
            default:
                if(!draftSave){
                    msg.append(MsgResource.getDeviceMessage("ESM_DEVICE_107",
                      entry.getContentStoreContext().getCafSession().getLocale()));
                }
                else{
                    msg.append(MsgResource.getDeviceMessage("ESM_DCA_326",
                      entry.getContentStoreContext().getCafSession().getLocale(),docSubject,error));
                }
                break;
        }
        entry.setUserErrorMessage(msg.toString());

    }
    /**
     * Collects recipients in To, CC, BCC order without removing duplicates. It also sets
     * DeliveryReport to B when the item is missing or has no first value, and this write happens
     * on every call, including for each multi-notice document.
     */
    private List<Object> prepareToSend(Document doc, ContentStore cs) throws CAException {
        List<Object> recipients = new Vector<Object>();
        recipients.addAll(splitfield(doc, "SendTo"));
        recipients.addAll(splitfield(doc, "CopyTo"));
        recipients.addAll(splitfield(doc, "BlindCopyTo"));
        Value temp = cs.getField(doc, "DeliveryReport");
        if (temp==null || temp.getFirstValue()==null) {
            cs.setField(doc, "DeliveryReport", "B");
        }
        return recipients;
    }

    /**
     * Resolves every To, CC and BCC name through getCNNames and writes the possibly rewritten
     * display forms back to the three items. It then maps each recipient to an internet address
     * for the native validation. The status reaches the caller through copy into encryptStatus;
     * the returned document carries the S/MIME, Notes and failed lists. A NotesException becomes
     * CAException 155.
     */
    private DCADocument validateEncryptionRecipients(Document doc, Entry entry, ContentStore cs,Status encryptStatus)
       throws CAException {

        DCADocument dcaDocument = null;
        try {
            String strDocUNID = doc.getUniversalID();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1157, 0, "UNID=" + strDocUNID);
            }

            String password = cs.getCafSession().getBaseCredentials().getPassword();

            dcaDocument = new DCADocument(cs.getServerName(), cs.getDatabaseName(), strDocUNID, entry.hasHtmlBody(), false, entry.isFullRetrieve(), cs.getCafSession(), entry.getInfoType());
            Configuration.SendMailEncryption encryption = Configuration.NTS_SENDMAIL_ENCRYPTION.getSendMailEncryption();
            HashSet<String> failedUserSet = new HashSet<String>();
            List<Object> recipients = new ArrayList<Object>();

            List<String> usersTo = doc.getItemValue("SendTo");
            List<String> usersCC = doc.getItemValue("CopyTo");
            List<String> usersBCC = doc.getItemValue("BlindCopyTo");

            // getCNNames rewrites entries of usersTo in place, which is why the lists are written
            // back to the document afterwards.
            List<String> cnNamesList = getCNNames(usersTo, failedUserSet);
            if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1170, 0, "Adding 'To' recipients:  " + cnNamesList);
            }
            recipients.addAll(cnNamesList);

            cnNamesList = getCNNames(usersCC, failedUserSet);
            if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1173, 0, "Adding 'CC' recipients:  " + cnNamesList);
            }
            recipients.addAll(cnNamesList);

            cnNamesList = getCNNames(usersBCC, failedUserSet);
            if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1176, 0, "Adding 'BCC' recipients: " + cnNamesList);
            }
            recipients.addAll(cnNamesList);

            if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1178, 0, "Replacing SendTo with " + usersTo);
            }
            doc.replaceItemValue("SendTo", usersTo);

            if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1180, 0, "Replacing CopyTo with " + usersCC);
            }
            doc.replaceItemValue("CopyTo", usersCC);

            if (XLog.isLoggable(XLog.FINEST)) {
            	XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1182, 0, "Replacing BlindCopyTo with " + usersBCC);
            }
            doc.replaceItemValue("BlindCopyTo", usersBCC);


			Map<String,String> recipientMap = new HashMap<String,String>();
			for(Object recipientObj :recipients )
			{
				// Internet addresses map to their IDN-encoded form. Other names are keyed by the
				// text before any @ and mapped to the looked-up internet address; for example,
				// A/B@C is stored under A/B.
				String recipient = ((String)recipientObj).trim();
				if( AddressCacheManager.isInternetAddress( recipient ) )
				{
					recipientMap.put(recipient, AddressCacheManager.encodeInternetAddressForIDN(recipient, false));				
				}
				else
				{
					int atSignPos = recipient.indexOf('@');
					String notesName = (atSignPos == -1) ? recipient : recipient.substring(0, atSignPos);
					
					String inetEmail = AddressCacheManager.getInstance().getInternetAddress(recipient, false, false, true, false, "MailRecipientsEncrypted");                    
					recipientMap.put(notesName, inetEmail );						
				}								
			}
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1206, 0, "recipientMap: " + recipientMap);
			}
			
            Status es = Dispatch.getNativeAccess().validateEncryptionRecipients(dcaDocument, recipientMap, encryption, cs.getActingUserName(), password);
            encryptStatus.copy(es);
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1211, 0, "validateEncryptionRecipients returned status=" + encryptStatus);
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1212, 0, "SMIME recipients = " + dcaDocument.getSmimeRecipients());
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1213, 0, "Notes recipients = " + dcaDocument.getNotesRecipients());
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "validateEncryptionRecipients", 1214, 0, "Failed recipients = " + dcaDocument.getFailedRecipients());
            }

        } catch (NotesException notesEx) {
            throw new CAException((short) 155,
                  Status.getErrorCodeBasedOffDominoStatus(notesEx.id),
                  "Document=" + doc, notesEx);
        }
        return dcaDocument;
    }

    /**
     * For each name, userLookup's first result is collected, its second replaces the input entry
     * when it differs, and a null third result adds the name to failedLookups. The users list must
     * support set. Example: Display <user@DOM> resolved to user/Org@DOM adds user/Org@DOM and
     * replaces the entry with Display <user/Org@DOM>.
     */
    private List<String> getCNNames(List<String> users, Set<String> failedLookups) {
        int toSize = users.size();
        List<String> recipients = new Vector<String> ();
        for (int i = 0; i < toSize; i++)
        {
            String trimmedUser = users.get(i).trim();
            String[] user = userLookup(trimmedUser);
            recipients.add(user[0]);
            if (!user[1].equals(trimmedUser)) {
            	users.set(i, user[1]);
             }
            if (null == user[2]) {
                failedLookups.add(user[0]);
            }
        }

        return recipients;
    }

    /**
     * Returns the entry's multi-notice list, or a new list, with docToSend appended at the end.
     */
    private List<Document> getSendDocs(Entry entry, Document docToSend)
    {
        List<Document> sendList = entry.getMultiNoticeDocs();

        if(sendList == null)
        {
            sendList = new ArrayList<Document>();
        }
        sendList.add(docToSend);

        return sendList;
    }


	/**
	 * Sets Principal to the mail owner and sets From and INetFrom to the login user on every
	 * non-null multi-notice document. Any exception is logged and the remaining documents are
	 * skipped.
	 */
	private void fixUpMultiNoticeDocs(Entry entry, DominoDBInfo dbInfo, ContentStore cs) {
        try
        {
            List<Document> multiNoticeDocs = entry.getMultiNoticeDocs();

            if(multiNoticeDocs != null)
            {
                for(int i=0; i<multiNoticeDocs.size(); i++)
                {
                    Document docToSend = multiNoticeDocs.get(i);

                    if(docToSend != null)
                    {
                        cs.setField(docToSend, "Principal", dbInfo.getMailOwnerCN());

                        cs.setField(docToSend, "From", dbInfo.getLoginUserCN());
                        cs.setField(docToSend, INETFROM, dbInfo.getLoginUserInternetAddress());
                    }
                }
            }
        }
        catch(Exception multi)
        {
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize",
                    "fixUpMultiNoticeDocs",
                    1307, 0,multi);
            }
        }
    }


    /**
     * Splits an address item into single names. String values are trimmed, empty ones skipped, and
     * each is passed through Value.rfc822ToNames, which may yield several names; non-string values
     * are kept as they are. A missing item gives an empty list, and any exception is logged and
     * returns what was collected so far.
     */
    public List<Object> splitfield(Document doc, String fieldname) {
        List<Object> newlist = new Vector<Object>();
        try{
            if (doc.hasItem(fieldname)) {
                List<Object> fieldlist = doc.getItemValue(fieldname);
                if(null != fieldlist) {
		            Iterator<Object> iter = fieldlist.iterator();
		            while (iter.hasNext()) {
		                Object fielditem = iter.next();
		                if(fielditem instanceof String) {
		                    String fielditemstr = ((String)fielditem).trim();
		
		                    if (fielditemstr.isEmpty()) continue;
		
		                    newlist.addAll(Value.rfc822ToNames(fielditemstr));
		
		                } else {
		                    newlist.add(fielditem);
		                }
		            }
                }
            }
        }
        catch(Exception ex)
        {
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize",
                    "splitfield",
                    1346, 0,ex);
            }
        }

        return newlist;
    }



    /**
     * Delegates to NoticeFinalize's shared lookup.
     */
    @Override
    public String findCorrespondingDoc(SyncObj syncObj, Entry entry, TimeZone timeZone) throws CAException {
        return NoticeFinalize.sFindCorrespondingDoc(syncObj, entry, timeZone);
    }


	/**
	 * Fills the sync object for a mail document going to the device. The steps run in order
	 * because later ones read values set by earlier ones: the HTML swap happens before the content
	 * type is chosen and before header and footer wrap the bodies. Always returns true.
	 */
	@Override
	public boolean exportDoc(SyncObj syncObj, Entry entry) throws CAException {
        ContentStore cs	= entry.getContentStoreContext();
		Document doc = entry.getProcessedDoc();
		String form = cs.getDocFormTypeName(doc);
        final ActionDataObj actionData = syncObj.getData();

    	// A sender without @ gets the document's FromDomain appended, so user with domain DOM
    	// becomes user@DOM; senders that already contain @ are left as they are.
    	String fromDomain = cs.getFieldAsString(doc, "FromDomain");
    	if (null != fromDomain && fromDomain.length() > 0) {

    		final RawValue existingFrom = actionData.getFieldValue("EMail From");
    		if (null != existingFrom && existingFrom.getLength() > 0 && !existingFrom.toString().contains("@")) {
              final RawValue newFrom = new RawValue(existingFrom.toString() + '@' + fromDomain);
            	actionData.setFieldValue("EMail From", newFrom);
           }
    	}

        boolean isStreamFullMime = false;
        RawValue isStreamFullMimeRv = actionData.getFieldValue("Email Stream Full Mime");
        if (isStreamFullMimeRv != null) {
            isStreamFullMime = "1".equals(isStreamFullMimeRv.toString());
        }

        // For the device types and protocol checked here, getPlainTextMessage moves field -243
        // into -276 and re-reads plain text into -243. For full-MIME streams, -276 then moves on
        // to -306.
        if (entry.hasHtmlBody()) {
        	if (   cs.getCafSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian()
        		|| cs.getCafSession().getProtocolType() == ActionConstants.SyncProtocol.ACTIVESYNC) {
	            getPlainTextMessage(syncObj, cs, doc);

	            if (isStreamFullMime) {
	                RawValue rvTextHtml = syncObj.getData().getFieldValue(-276);
	                if(null != rvTextHtml) {
	                	syncObj.getData().removeField(-276);
	                	syncObj.getData().addFieldValue(-306, rvTextHtml);
	                }
	            }
        	}
        }

        RawValue rv = null;
        boolean gotStreamCT = false;
        // The stream's own content type wins when non-empty; otherwise UTF-8 HTML or UTF-8 plain
        // text is chosen by whether the entry has an HTML body. Field -255 is added or overwritten
        // so it holds exactly this value.
        if (isStreamFullMime) {
            rv = syncObj.getStreamFullMimeContentType();
            if (rv != null && !rv.toString().isEmpty()) gotStreamCT = true;
        }
        if (!gotStreamCT) {
	        if (entry.hasHtmlBody()) {
	        	rv = new RawValue("text/html; charset=UTF-8");
	        }  else {
	        	rv = new RawValue("text/plain; charset=UTF-8");
	        }
        }
        if(actionData.getFieldValue(-255) == null) {
            actionData.addFieldValue(-255, rv);
        }
        else {
            actionData.setFieldValue(-255, rv);
        }

        String subjectString = cs.getFieldAsString(doc, "Subject");
        // A missing subject becomes empty, so prefixed report subjects never show null.
        if (subjectString == null) {
            subjectString = "";
        }

        RawValue rvSubject = null;
        // Report forms get a localized subject prefix; forms not listed keep the subject already
        // in the sync object. A NonDelivery Report with neither SMTPDSNType nor RecallReport gets
        // no new subject.
        if (form != null && form.equalsIgnoreCase(FORM_NON_DELIVERY_REPORT)) {
            String prefix = MsgResource.getDeviceMessage("ESM_DCA_303", cs.getCafSession().getLocale());
            String failureReason = cs.getFieldAsString(doc, FAILURE_REASON);
            // Any SMTPDSNType other than "0" selects the notification prefix. The text after the
            // prefix is the failure reason when present, otherwise the subject.
            if (cs.hasField(doc, "SMTPDSNType")) {
                String deliveryType = cs.getFieldAsString(doc, "SMTPDSNType");
                if (!"0".equals(deliveryType)) {
                	prefix = MsgResource.getDeviceMessage("ESM_DCA_303_Notification", cs.getCafSession().getLocale());
                }
                else if("2".equals(deliveryType)) {
                	prefix = MsgResource.getDeviceMessage("ESM_DCA_303_Delivered", cs.getCafSession().getLocale());
                }
                if (null != failureReason && !failureReason.isEmpty()) {
                    rvSubject = new RawValue(prefix + ": " + failureReason);
                } else {
                    rvSubject = new RawValue(prefix + ": " + subjectString);
                }
            } else if (cs.hasField(doc, RECALL_REPORT)) {
                // Recall reports keep their subject, with the prefix inserted after the first
                // Message Recall: marker.
                rvSubject = new RawValue(subjectString.replaceFirst("Message Recall: ", "Message Recall " + prefix) );
            }
        } else if (form != null && form.equalsIgnoreCase(FORM_RETURN_RECEIPT)) {
            rvSubject = new RawValue(MsgResource.getDeviceMessage("ESM_DCA_308", cs.getCafSession().getLocale()) + ": " + subjectString);
        } else if (form != null && form.equalsIgnoreCase(FORM_DELIVERY_REPORT)) {
            rvSubject = new RawValue(MsgResource.getDeviceMessage("ESM_DCA_307", cs.getCafSession().getLocale()) + ": " + subjectString);
        } else if (form != null && form.equalsIgnoreCase(FORM_RETURN_NON_RECEIPT)) {
            rvSubject = new RawValue(MsgResource.getDeviceMessage("ESM_DCA_303_Not_Received", cs.getCafSession().getLocale()) + ": " + subjectString);
        }
        if (rvSubject != null) {
            if(actionData.getFieldValue(-242) == null) {
                actionData.addFieldValue(-242, rvSubject);
            }
            else {
                actionData.setFieldValue(-242, rvSubject);
            }
        }

        RawValue isSMIMEEncryptedRv = actionData.getFieldValue(-315);
        boolean isSMIMEEncrypted = false;
        if (isSMIMEEncryptedRv != null) {
        	isSMIMEEncrypted = "1".equals(isSMIMEEncryptedRv.toString());
        }
        
        // Encrypted documents report a size unless the stream is full MIME and field -315 marks
        // S/MIME. A decrypted body gives its text length; otherwise the stored encrypted size is
        // used, or 2000 when that size is zero or negative. A length of 0 goes to -269 and any
        // other length to -274.
        if (cs.isEncrypted(doc) && (!isStreamFullMime || !isSMIMEEncrypted)) {
            int encryptedDataLength = 0;
            if (entry.getDecryptStatus() != null && entry.getDecryptStatus().isOK()){
                RawValue body = syncObj.getData().getFieldValue(-243);
            	if(body != null){
                    encryptedDataLength = body.toString().length();
                }
            }
            else{
                encryptedDataLength = cs.getEncryptedSize(doc);
                if(encryptedDataLength <= 0)
                {
                    encryptedDataLength = 2000;
                }
            }
            
        	if (0 == encryptedDataLength) {
        		syncObj.getData().addFieldValue(-269, new RawValue(encryptedDataLength));
        	} else {
            	syncObj.getData().addFieldValue(-274, new RawValue(encryptedDataLength));        		
        	}
        }

        // Prepend the Header and append the Footer items to the plain text body, then to the HTML body
        boolean bGetAsHtml = false;
        for(int i=0; i<2; i++) {

        	// Pass 0 wraps the plain-text field -243 and pass 1 wraps the HTML field -276. A pass
        	// that finds neither Header nor Footer leaves its field untouched.
        	int emailTextName = -243;
        	if (0 != i) {
        		emailTextName = -276;
        		bGetAsHtml = true;
        	}
			// Header and Footer rich text are read in the same format as the body being wrapped.
			ContentStore.RichTextRetrieve retrieveAs = (bGetAsHtml)?ContentStore.RichTextRetrieve.AS_HTML:ContentStore.RichTextRetrieve.AS_PLAIN_TEXT;
            String header = cs.getRichTextFieldAsString(doc, "Header", retrieveAs, ActionConstants.FIELD_TYPE_EMAIL_ID);
            String footer = cs.getRichTextFieldAsString(doc, "Footer", retrieveAs, ActionConstants.FIELD_TYPE_EMAIL_ID);
            if (header != null || footer != null) {
                DCADocument dcaDocument = new DCADocument(cs.getServerName(),
                      cs.getDatabaseName(),
                      cs.getGUID(doc),
                      entry.hasHtmlBody(),
                      false,
                      entry.isFullRetrieve(),
                      cs.getCafSession(), entry.getInfoType());
                // The result is header, CRLF, body, CRLF, footer, with each separator present only
                // beside a part that exists; a missing body still yields header and footer.
                RawValue body = syncObj.getData().getFieldValue(emailTextName);
                StringBuilder sb = new StringBuilder();
                if (header != null) {
                    sb.append(header)
                      .append(CRLF);
                    dcaDocument.setItemName("Header");
                    cs.getAttachment(dcaDocument);
                }
                if (body != null) {
                    sb.append(body.toString());
                }
                if (footer != null) {
                    sb.append("\r\n").append(footer);
                    dcaDocument.setItemName("Footer");
                    cs.getAttachment(dcaDocument);
                }
                body = new RawValue(sb.toString());
                syncObj.getData().setFieldValue(emailTextName, body);
                // Attachments fetched from Header and Footer fill an empty list. Otherwise each
                // one is added only if no existing attachment has the same reference id, ignoring
                // case, which also stops the second pass from adding the same files again.
                // Attachments with a null reference id are not merged into an existing list.
                if (!dcaDocument.getAttachments().isEmpty()) {
                    List<AttachmentObj> atts = syncObj.getAttachmentList();
                    if (null == atts || atts.isEmpty()) {
                        syncObj.setAttachmentList(dcaDocument.getAttachments());
                    }
                    else {
                        for (AttachmentObj dcaDocAtt : dcaDocument.getAttachments()) {
                            String dcaDocRefId = dcaDocAtt.getReferenceId();
                            if (null != dcaDocRefId) {
                                boolean bDupAtt = false;
                                for (AttachmentObj att : atts) {
                                    bDupAtt = dcaDocRefId.equalsIgnoreCase(att.getReferenceId());
                                    if (bDupAtt) {
                                        break;
                                    }
                                }
                                if(!bDupAtt) {
                                    atts.add(dcaDocAtt);
                                }
                            }
                        }
                    }
                }
            }
		}

        // Receipts and delivery reports get a localized title and message built from the subject,
        // the abbreviated intended recipient and the delivery time, using the current time when
        // DeliveryDate is absent. HTML text is added only if none exists, wrapped right-to-left
        // for such locales; plain text is always added.
        if (form != null && (form.equalsIgnoreCase(FORM_RETURN_RECEIPT) || form.equalsIgnoreCase(FORM_DELIVERY_REPORT))) {
        	String person = cs.getAbbreviatedName(cs.getFieldAsString(doc, INTENDEDRECIPIENT));
            Date date = cs.getFieldAsDate(doc, DELIVERYDATE);
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, cs.getCafSession().getLocale());
            if (null == date) {
            	date = new Date();
            }
            String dateStr = df.format(date);
            String title = null;
            String msg = null;
            if (form.equalsIgnoreCase(FORM_RETURN_RECEIPT)) {
            	title = MsgResource.getDeviceMessage("ESM_DCA_314", cs.getCafSession().getLocale());
            	msg = MsgResource.getDeviceMessage("ESM_DCA_315", cs.getCafSession().getLocale(), subjectString, person, dateStr);
            } else {
            	title = MsgResource.getDeviceMessage("ESM_DCA_316", cs.getCafSession().getLocale());
            	msg = MsgResource.getDeviceMessage("ESM_DCA_317", cs.getCafSession().getLocale(), subjectString, person, dateStr);
            }
            if (entry.hasHtmlBody() && null == syncObj.getData().getFieldValue(-276)) {
                if (SyncLocale.isLocaleRightToLeft(cs.getCafSession().getLocale())) {
                    syncObj.getData().addFieldValue(-276, new RawValue("<p dir=\"rtl\">" + title + "<br/><br/>" + msg + "</p>"));
                }
                else {
                    syncObj.getData().addFieldValue(-276, new RawValue(title + "<br/><br/>" + msg));
                }
            }
	        syncObj.getData().addFieldValue(-243, new RawValue(title + CRLF + CRLF + msg));
        }

        // Router-generated forms show a localized mail-router name as the sender in field -240.
        if (form != null && (form.equalsIgnoreCase(FORM_DELIVERY_REPORT) || form.equalsIgnoreCase(FORM_NON_DELIVERY_REPORT) ||
        		form.equalsIgnoreCase(FORM_TRACE_REPORT) || form.equalsIgnoreCase(FORM_QUOTA_REPORT))) {
        	String from = MsgResource.getDeviceMessage("ESM_DCA_MAIL_ROUTER", cs.getCafSession().getLocale());
	        RawValue fromValue = new RawValue(from);
            if(actionData.getFieldValue(-240) == null) {
                actionData.addFieldValue(-240, fromValue);
            }
            else {
                actionData.setFieldValue(-240, fromValue);
            }
        }

        // A ReturnReceipt item of "1" reaches the device as field -290 set to 1.
        String returnReceipt = cs.getFieldAsString(doc, RETURNRECEIPT);
        if ("1".equals(returnReceipt)) {
            actionData.addFieldValue(-290, new RawValue(1));
        }

        // For drafts, an Encrypt item of "1" reports the plain body length in -269, and the Sign
        // item sets -272 to 1 or 0. Notes errors are logged and the rest of the export continues.
        if(cs.isDraft(doc))
        {
        	try
        	{
	        	String encryptField = doc.getItemValueString("Encrypt");
	        	if(encryptField != null && "1".equals(encryptField))
	        	{
	        		long bodySize = 0;
	                RawValue body = actionData.getFieldValue(-243); 
	                if (body != null) {
	                	bodySize = body.getLength();
	                }
                	syncObj.getData().setFieldValue(-269, new RawValue(bodySize));	        	
	        	}    
	    
	        	String signField = doc.getItemValueString("Sign");
	        	if(signField != null && "1".equals(signField))
	        	{	        		    				
	            	syncObj.getData().setFieldValue(-272, new RawValue(1));	        	
	        	}    
	            else
	            {
	            	syncObj.getData().setFieldValue(-272, new RawValue(0));	
	            }
        	} catch (NotesException nex) {
                 if(XLog.isLoggable(XLog.SEVERE)) {
                     XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize",
                            "exportDoc",
                            1805, 0, "Error processing encryption flag on a draft document." , nex);
                 }

        	}

        }
        
		try
		{
			// A non-empty app-config item is passed on as field -294; read errors are only logged.
			String generateDeviceConfigAppName = doc.getItemValueString("Traveler_AppConfig");
        	if(generateDeviceConfigAppName != null && !generateDeviceConfigAppName.isEmpty()) {
        		actionData.addFieldValue(-294, new RawValue(generateDeviceConfigAppName));
        	}
        } catch(NotesException ne) {
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize",
                   "exportDoc",
                   1822, 0, "Problem encountered getting Traveler_AppConfig field from mail message.",ne);
            }            
        }

        // Delivery confirmation runs only when configured, just before the common properties are
        // added.
        if (Configuration.NTS_MAIL_DELIVERY_CONFIRMATION.getBoolean()) {
            MailConfirmationManager.getInstance().process(syncObj,doc);
        }
        
        // Passing the entry makes the common properties come from the open document.
        exportCommonMailProperties(syncObj,entry,null,form,null);
        return true;
    }

    /**
     * Sends follow-up flag values to the device, reading from the open document or, when doc is
     * null, through summary reads on dcaDocument. Nothing is added unless FollowUpStatus is
     * non-empty. Then the status goes to -281, the text Base64-encoded from UTF-8 to -296, and the
     * first date to -295 as MMddyyyy.
     */
    public static void processFollowUpToDevice(SyncObj syncObj, ContentStore cs, Document doc, DCADocument dcaDocument)
	    throws CAException {
    	String followup = null;
    	Value val = null;
    	if (doc != null) {
    	  followup = cs.getFieldAsString(doc, FOLLOWUP_STATUS);
    	} else {
    	  dcaDocument.setItemData(FOLLOWUP_STATUS, 7);
    	  val = cs.getFieldAsSummary(dcaDocument);
    	  followup = (val != null) ? val.toString() : null;
    	}


		if (followup!=null && !followup.isEmpty()) {
			RawValue pval = new RawValue(followup);
          	syncObj.getData().addFieldValue(-281, pval);

            String followupText = null;
            if (doc != null) {
                followupText = cs.getFieldAsString(doc, FOLLOWUP_TEXT);
            } else {
                dcaDocument.setItemData(FOLLOWUP_TEXT, 7);
                val = cs.getFieldAsSummary(dcaDocument);
                followupText = (val != null) ? val.toString() : null;
            }

            if (followupText != null && !followupText.isEmpty()) {
				try {
	                pval = new RawValue(Base64.encode(followupText.getBytes("UTF-8")));
	                syncObj.getData().addFieldValue(-296, pval);
				} catch (UnsupportedEncodingException e) {
					if(XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize",
			                "processFollowUpToDevice",
			                1894, 0,"Cannot read followup flag text",e);
					}
				}
			}


            Item item = null;
            try {
            	if (doc != null) {
            		item = doc.getFirstItem(FOLLOWUP_DATE);
            	} else {
                    dcaDocument.setItemData(FOLLOWUP_DATE, 3);
                    val = cs.getFieldAsSummary(dcaDocument);
            	}


            	// With an open document, the date is used only when the item is of DATETIMES type;
            	// with the summary read, any non-null value is converted and its first element
            	// used.
            	if ((item != null && item.getType() == Item.DATETIMES) || val != null) {
                    Vector v = null;
                    if (val == null) {
                        v = doc.getItemValueDateTimeArray(FOLLOWUP_DATE);
                    }

                    if ((v != null && !v.isEmpty()) ||
                        val != null) {
                        DateTime dt = null;
                        Date followupJavaDate = null;
                        if (val != null) {
                        	val.convertData(4);
                        	followupJavaDate = (Date) val.getValueAt(0);
                        } else {
	                        dt = (DateTime)v.get(0);
	                        followupJavaDate = dt.toJavaDate();
                        }

                        if (followupJavaDate != null) {
							// The shared formatter is not thread-safe, hence the lock.
							synchronized(followUpDateFormatter){
			                    pval = new RawValue(followUpDateFormatter.format(followupJavaDate));
			                }
			                syncObj.getData().addFieldValue(-295, pval);
                        }
                    }
                    // Notes objects are recycled explicitly. Errors anywhere in the date step are
                    // only logged, and the status and text already added stay in place.
                    ContentStore.recycleDominoObjects(v);
                }

                ContentStore.recycleDominoObject(item);
            } catch(Exception e) {
            	if(XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize",
                			"processFollowUpToDevice",
                			1956, 0,"Cannot read followup flag date",e);
                }
            }



		}
    }

    /**
     * Runs only when -276 is empty: the content of -243 is copied into -276, then plain text is
     * read from Body, or from $BODY when Body is missing, and written back to -243. Error code 36
     * cancels the sync; other Notes errors are logged with a document dump at FINE and rethrown as
     * CAException 150.
     */
    private void getPlainTextMessage(SyncObj syncObj, ContentStore cs, Document doc) throws CAException, CanceledSyncException {
        if (null != syncObj.getData().getFieldValue(-276)) {
        	return;
        }
        RawValue htmlText = syncObj.getData().getFieldValue(-243);
        if (htmlText != null) {
            try {
                syncObj.getData().addFieldValue(-276, htmlText);
                String bodyField;
                if (doc.hasItem("Body")) {
                	bodyField = "Body";
                } else {
                	bodyField = "$BODY";
                }
                String plainText = cs.getRichTextFieldAsString(doc, bodyField, ActionConstants.FIELD_TYPE_EMAIL_ID);
              	if (plainText != null && plainText.length() > -1) {
                	Value valueBody = new Value(plainText, 6);
                	syncObj.getData().setFieldValue(-243, valueBody.toTSSRawValue());
              	} else {
              		syncObj.getData().removeField(-243);
              	}
            } catch (NotesException notesEx) {
            	String debugInfo = "Notes Exception, document=" + doc;

                short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                if (36 == errcode)
                {
                	throw new CanceledSyncException(debugInfo, notesEx);
                }
                else {

		            if(XLog.isLoggable(XLog.SEVERE)) {
		                XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize",
		                 "getPlainTextMessage",
		                  2037, 0,debugInfo,notesEx);
		            }
                    try {
                    	if(XLog.isLoggable(XLog.FINE)) {
                    		XLog.zIMPLfine("com.pelrara.sync.dca.template", "MailFinalize", "getPlainTextMessage",
                    				2042, 0, DominoConfig.dumpDocumentToString(doc));
                    	}
                    } catch (Exception e) { }

                    throw new CAException((short) 150, errcode, notesEx.text, debugInfo, notesEx);
                }
            }

        }
    }

    /**
     * Applies a device change to a mail document. Entries marked do-not-send are hard-deleted and
     * resynced. Outbox items get sender and privacy items and go to sendDoc. Drafts get
     * composition, priority, receipt and encryption items, and other folders get view and date
     * changes. Items outside the Outbox then take follow-up values, with a resync when the form
     * rejects them, and may trigger a return receipt. Always returns true.
     */
    @Override
    public boolean importDoc(SyncObj syncObj, Entry entry) throws CAException
    {
    	ContentStore cs = entry.getContentStoreContext();
        if (entry.getDoNotSend())
        {
    		if(XLog.isLoggable(XLog.FINEST)) {
    			XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "importDoc",
    					2079, 0, "Hard deleting already processed notice from device.");
    		}



    		cs.deleteDocument(entry.getProcessedDoc(), true, false);
            entry.setToDeleted();

			entry.setStatusType(2);
			entry.setResync();
			return true;
    	}


      String foldername = syncObj.getParentFolderName();
      DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();

      if(foldername.equals("Outbox")) {
        Document doc = entry.getProcessedDoc();
        // INet address items are dropped unless this is a mail-send entry, leaving SendTo, CopyTo
        // and BlindCopyTo as the address source.
        if(!entry.getUseMailSend()) {
            cs.removeField(doc, "INetSendTo");
            cs.removeField(doc, "INetCopyTo");
            cs.removeField(doc, "INetBlindCopyTo");
        }
		cs.setField(doc, "From",
	        dbInfo.getLoginUserCN());
		cs.setField(doc, "Principal",
	        dbInfo.getMailOwnerCN());
		cs.setField(doc, INETFROM,
	        dbInfo.getLoginUserInternetAddress());
        cs.setField(doc, ALTFROM, dbInfo.getLoginUserCN());
    	if (entry.getMultiNoticeDocs() != null)	{
    		fixUpMultiNoticeDocs(entry, dbInfo, cs);
    	}

        // The Outbox folder is dropped from the entry's folder list before sending.
        entry.removeFolderFromList("Outbox");

        // Field -288 equal to "1" sets $KeepPrivate; any other value, or no value, removes it.
        RawValue rv = syncObj.getData().getFieldValue(-288);
        if (rv != null && "1".equals(rv.toString())) {
      		cs.setField(doc, "$KeepPrivate", "1");
        }
        else {
			cs.removeField(doc, "$KeepPrivate");
        }

        // Field -250 chooses the view icon: R gives 163, C gives 169 and P gives 170. Other tags
        // leave _ViewIcon alone.
        rv = syncObj.getData().getFieldValue(-250);
        if (rv != null) {
	        String senderTag = rv.toString();
			int viewIconId = 0;
	        if ("R".equals(senderTag)) {
	    	      viewIconId = 163;
	        } else if ("C".equals(senderTag)) {
		       viewIconId = 169;
	        } else if ("P".equals(senderTag)) {
		       viewIconId = 170;
	        }
			if (viewIconId != 0) {
	        	cs.setField(doc, "_ViewIcon", viewIconId);
			}
        }

        detectAndStoreLanguage(cs, syncObj);

        if (cs.hasField(doc,DELIVEREDDATE)) {
            cs.removeField(doc, DELIVEREDDATE);
        }

        sendDoc(entry, syncObj);

      } else {
        Document doc = entry.getProcessedDoc();
    	// A missing or empty From is filled with the login user; the Drafts branch below
    	// overwrites From in any case.
    	Value testfrom = cs.getField(doc, "From");
    	if (testfrom==null || testfrom.size()<=0 ||
    	    testfrom.getFirstValue()==null || ((String) testfrom.getFirstValue()).equals("")) {
    	      cs.setField(doc, "From", dbInfo.getLoginUserCN());
    	}

        if (foldername.equals("Drafts")) {
      		includeInView(cs, doc, EXCLUDEFROMDRAFTS);
            cs.removeField(doc, "PostedDate");
            cs.removeField(doc, DELIVEREDDATE);
            cs.setField(doc, "From", dbInfo.getLoginUserCN());
            cs.setField(doc, "Principal", dbInfo.getMailOwnerCN());
            cs.setField(doc, "AltFrom", dbInfo.getLoginUserCN());

        	// Each non-empty address item is copied to its Enter counterpart, and an empty or
        	// missing one removes that counterpart, so the two stay in step.
        	String to  = cs.getFieldAsString(doc, "SendTo");
        	String cc  = cs.getFieldAsString(doc, "CopyTo");
        	String bcc = cs.getFieldAsString(doc, "BlindCopyTo");

	        if(null != to && !to.isEmpty()) {
				cs.copyField(doc, doc, "SendTo", "EnterSendTo");
			} else {
		    	cs.removeField(doc, "EnterSendTo");
			}
	        if(null != cc && !cc.isEmpty()) {
				cs.copyField(doc, doc, "CopyTo", "EnterCopyTo");
			} else {
				cs.removeField(doc, "EnterCopyTo");
			}
			if(null != bcc && !bcc.isEmpty()) {
				cs.copyField(doc, doc, "BlindCopyTo", "EnterBlindCopyTo");
			} else {
				cs.removeField(doc, "EnterBlindCopyTo");
			}

        	RawValue rv = syncObj.getData().getFieldValue(-288);
	        if (rv != null && "1".equals(rv.toString())) {
        		cs.setField(doc, "$KeepPrivate", "1");
	        }
	        else {
				cs.removeField(doc, "$KeepPrivate");
			}
        	ActionDataObj syncData = syncObj.getData();
            boolean bSign =  syncData.getFieldValueAsInt(-272) > 0;

        	if (bSign) {
           		cs.setField(doc, "Sign", "1");
        	} else {
        		cs.setField(doc, "Sign", "");
        	}

            // Device priority "3" maps to Importance 1 with DeliveryPriority H, and "1" maps to 3
            // with L. Anything else, or no value, gives 2 and N.
            RawValue priority = syncObj.getData().getFieldValue(-251);
            if (priority != null)
            {
                if("3".equals(priority.toString()))
                {
                    cs.setField(doc, "Importance", "1");
                    cs.setField(doc, "DeliveryPriority", "H");
                }
                else if("1".equals(priority.toString()))
                {
                    cs.setField(doc, "Importance", "3");
                    cs.setField(doc, "DeliveryPriority", "L");
                }
                else
                {
                    cs.setField(doc, "Importance", "2");
                    cs.setField(doc, "DeliveryPriority", "N");
                }

            }
            else
            {
                cs.setField(doc, "Importance", "2");
                cs.setField(doc, "DeliveryPriority", "N");

            }

            boolean bReturnReceipt = syncData.getFieldValueAsInt(-290) > 0;

            if (bReturnReceipt)
            {
                cs.setField(doc, "ReturnReceipt", "1");
            }
            else
            {
                cs.setField(doc, "ReturnReceipt", "");
            }


            // When configured, the draft is saved, stripped of attachments and reopened by UNID,
            // so doc points at the stored version.
            if(Configuration.NTS_DRAFT_DO_NOT_SAVE_ATTACHMENTS.getBoolean()) {
                String strUNID = cs.getGUID(doc);
                cs.updateDocument(doc);
                cs.clearAttachments(doc);
                entry.reopenDocument(strUNID);
                doc = entry.getProcessedDoc();
            }
            
            boolean bEncrypt =  syncData.getFieldValueAsInt(-269) > 0;

            // Encryption sets the Notes encrypt type and runs encryptDraft, then the entry is
            // reopened because encryptDraft closed and reprocessed the note.
            if (bEncrypt)
            {
            	String strUNID = cs.getGUID(doc);

                cs.setField(doc, ITEM_NAME_ENCRYPT_TYPE, ENCRYPT_TYPE_NOTES);
                encryptDraft(doc,bSign,bEncrypt,cs,entry);
                entry.reopenDocument(strUNID);
                doc = entry.getProcessedDoc();

                cs.setField(doc, "Encrypt", "1");
            }
            else
            {
                cs.setField(doc, "Encrypt", "");
            }
      	} else {
			// Any folder other than Drafts hides the document from the drafts view.
			excludeFromView(cs, doc, EXCLUDEFROMDRAFTS);
            Date PostedDate = cs.getFieldAsDate(doc,"PostedDate");
            Date DeliveredDate = cs.getFieldAsDate(doc,DELIVEREDDATE);


          	// Sent Items: the document is shown in the sent view. A missing PostedDate is taken
          	// from DeliveredDate (which is then removed), else from ComposedDate, else the current
          	// time; an existing PostedDate is kept.
          	if (foldername.equals("Sent Items")) {
				includeInView(cs, doc, EXCLUDEFROMSENT);
                if (cs.hasField(doc,DELIVEREDDATE)) {
                    if (PostedDate == null) {
                        cs.setField(doc, "PostedDate", DeliveredDate);
                    }
                    cs.removeField(doc, DELIVEREDDATE);
                }
                else if (PostedDate == null)
                {
					Value composedate = cs.getField(doc,"ComposedDate");
					if(composedate!=null && composedate.size()!=0)
                        cs.setField(doc,"PostedDate", composedate);
					else
                        cs.setField(doc, "PostedDate", new Date());
                }

            }
            else if (PostedDate == null && DeliveredDate != null)
            {
                cs.setField(doc, "PostedDate", cs.getFieldAsDate(doc,DELIVEREDDATE));
            }

        }

		// A false result means the form does not take follow-up flags, so the entry is resynced to
		// restore what the device shows.
		boolean beforeCheckSuccessiful = processFollowUpFromDevice(syncObj, cs, doc, false);
		if(!beforeCheckSuccessiful){
		    		entry.setResync();
		    	}

        // A receipt is sent at most once: after sending, ReturnReceipt is set to "0" and saved, so
        // isReturnReceiptNeeded fails on the next import.
        if (!entry.isDeleted() && isReturnReceiptNeeded(cs, entry.getProcessedDoc())) {
            SendReceipt(cs, entry.getProcessedDoc(), dbInfo);
            cs.setField(entry.getProcessedDoc(), "ReturnReceipt", "0");
            cs.updateDocument(entry.getProcessedDoc());
        }
      }
    return true;
    }

    /**
     * Writes the device's follow-up flag to the document. A null status changes nothing. An empty
     * status clears the five follow-up items and sets $NoPurge to the constant date; any other
     * status is written with its text and date and empties $NoPurge. Returns false only when,
     * outside the Outbox, the form is not one of the listed mail forms; a null or empty form is
     * accepted.
     */
    public static boolean processFollowUpFromDevice(SyncObj syncObj, ContentStore cs, Document doc, boolean isOutbox)
      throws CAException
    {
        
		boolean operationCompletedOk = true;		
    	String followup = syncObj.getData().getFieldValueAsString("EMail Flag status");
    	if (followup != null) {
	        if (followup.isEmpty()) {
		         cs.setField(doc, FOLLOWUP_STATUS, "");
                 cs.setField(doc, FOLLOWUP_DATE, "");
                 cs.setField(doc, "FOLLOWUPREMOVEFROMINBOX", "");
                 cs.setField(doc, FOLLOWUP_TEXT, "");
                 cs.setField(doc, FOLLOWUP_TIME, "");

                 cs.setField(doc,"$NoPurge",FOLLOWUP_NOPURGE_1989.getTime());
	        } else {
	        	String form = null;

	        	try
	        	{
	        		form = doc.getItemValueString("Form");
	        	}
	        	catch (NotesException ex)
	        	{
	        		if (XLog.isLoggable(XLog.SEVERE))
	        		{
	        			XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize",
	        					"processFollowUpFromDevice",
	        					2454, 0, ex);
	        		}
	        	}

	        	if (!isOutbox && form != null && !form.isEmpty() && !form.equalsIgnoreCase("Memo") && !form.equalsIgnoreCase("Reply") &&
	        		!form.equalsIgnoreCase("fa_RcvdVoiceMail") && !form.equalsIgnoreCase("fa_VoiceMail") && !form.equalsIgnoreCase("Phone Message") &&
	        		!form.equalsIgnoreCase("Bookmark") && !form.equalsIgnoreCase("AlternateMemo") && !form.equalsIgnoreCase("Personal Stationery")) {

	        		if (XLog.isLoggable(XLog.INFO)) {
	        			XLog.zIMPLinfo("com.pelrara.sync.dca.template", "MailFinalize", "processFollowUpFromDevice", 2462, 0,
	        					"Client is attempting to set Follow Up Flag status on a mail message form that does not support Follow Up flags. Action will be ignored and message resynced to the device. Form=" + form + ", UNID=" + syncObj.getGUID());
	        		}
					operationCompletedOk = false;
		        } else {

				cs.setField(doc, FOLLOWUP_STATUS, followup);

				String followUpText = syncObj.getData().getFieldValueAsString("EMail Flag text");
		        if (followUpText != null) {
                    try {
                        // Flag text arrives as Base64-encoded UTF-8, the reverse of
                        // processFollowUpToDevice.
                        followUpText = new String(Base64.decode(followUpText),"UTF-8");

                        cs.setField(doc, FOLLOWUP_TEXT, followUpText);

                    } catch (UnsupportedEncodingException e) {
		            	if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "processFollowUpFromDevice",
                              2483, 0,"Could not set follow up text, input text=" + followUpText, e);
	            	    }
                    }
				}

		        Session notesSession = null;

		        // Flag date arrives as MMddyyyy
		        String followUpDate = syncObj.getData().getFieldValueAsString("EMail Flag date");

				if (followUpDate!=null) {
				    try {
					    // An empty date clears both date and time. Eight characters are read as
					    // MMddyyyy, with the month lowered by one for GregorianCalendar's
					    // zero-based months, and stored as a date-only DateTime. Other lengths are
					    // logged and leave the item as it was, and a non-numeric eight-character
					    // value throws and is only logged.
					    if (followUpDate.length() == 0) {
					        cs.setField(doc, FOLLOWUP_DATE, "");
                            cs.setField(doc, FOLLOWUP_TIME, "");
						} else if (followUpDate.length() == 8) {
			                int month = Integer.parseInt(followUpDate.substring(0,2));
					        int day = Integer.parseInt(followUpDate.substring(2,4));
					        int year = Integer.parseInt(followUpDate.substring(4,8));

	   					    Database db = cs.getDatabase();
	   					    notesSession = db.getParent();

					        Calendar javaCal = new GregorianCalendar(year, (month - 1), day);
					        DateTime dt = notesSession.createDateTime(javaCal);
					        dt.setAnyTime();

                            doc.replaceItemValue(FOLLOWUP_DATE, dt);

                             ContentStore.recycleDominoObject(dt);

                            cs.setField(doc, FOLLOWUP_TIME, "");
						} else {
			            	if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "processFollowUpFromDevice",
                                  2523, 0,"Could not set mail flag date, invalid length for date, input date=" + followUpDate);
	            	        }
                        }
				    } catch(Exception e) {
			            if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "processFollowUpFromDevice",
                              2528, 0,"Could not set mail flag date, input date=" + followUpDate, e);
				        }
	                }
				}


                // Emptied for any flagged status, even when the date could not be set.
                cs.setField(doc,"$NoPurge", "");
		        }
			}
        }
        
		return operationCompletedOk;
    }


    /**
     * Unfolds header continuation lines in fields -237, -238 and -239 before import; always
     * returns true.
     */
    @Override
    public boolean prepareDominoEntry(SyncObj syncObj, Entry entry) {

      int[] fieldIDs = {-237,
                        -238,
                        -239 };
      UnfoldFieldValue(syncObj, fieldIDs);

    	return true;
    }

    /**
     * True only when ReturnReceipt is "1" or "1.0", receipt sending is enabled, DeliveredDate is
     * set, and From is present and is not the mail owner, compared ignoring case. requestedField
     * tracks the item being read for the log, and a CAException yields false.
     */
    private boolean isReturnReceiptNeeded(ContentStore cs, Document doc) {
        boolean rc = false;
        String requestedField = RETURNRECEIPT;
		Value rr = null;
        try {
            if (cs.hasField(doc,requestedField))
            {
                rr = cs.getField(doc, requestedField);
				if (rr!=null && rr.size()!=0)
				{
				    String rrs = (null == rr.getFirstValue()) ? null : rr.getFirstValue().toString();
                    if((rrs != null) && (("1".equals(rrs)) || "1.0".equals(rrs)))
                    {
                        rc=true;
                        if (Configuration.NTS_RETURN_RECEIPT_SEND.getBoolean() == false) {
                	        rc = false;
                        }
        		    	if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize",
                            "isReturnReceiptNeeded",
                            2617, 0, "SEND_RETURN_RECEIPT = " + rc);
                        }
                    }

                    if (rc) {
                        requestedField = DELIVEREDDATE;
                        Date delieveredDate = cs.getFieldAsDate(doc, requestedField);
                        if(null == delieveredDate) {
                            rc = false;
                        }
                    }

                    if (rc) {
                        requestedField = "From";
                        String fromName = cs.getFieldAsString(doc, requestedField);
                        if (null == fromName || Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN().equalsIgnoreCase(fromName)) {
                			rc = false;
                		}
                	}
			    }

		    }
		} catch (CAException caEx) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "isReturnReceiptNeeded",
						2641, 0, "An exception processing Document=" + doc +
                        "on field " + requestedField + " Exception:" + caEx.toString(), caEx);
			}
			rc = false;
		}
		return rc;
    }

    /**
     * Builds and mails a Return Receipt to the first non-empty of Disposition_Notification_To,
     * Return_Receipt_To, ReplyTo, Principal and From, using an empty address when all are missing.
     * $TUA is copied into both $TUA and $Ref. After sending, the document is fetched again by UNID
     * and deleted unless receipts are configured to be saved; the finally block recycles whatever
     * is still held.
     */
    private void SendReceipt(ContentStore cs, Document docReceived, DominoDBInfo dbInfo) throws CAException, CanceledSyncException {
    	if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.template", "MailFinalize", "SendReceipt", 2667, 0, "dbInfo=" + dbInfo);
		}

        Document docToSend = null;
    	try {
            String to = cs.getFieldAsString(docReceived, "Disposition_Notification_To");
            if (to==null || to.isEmpty()) {
                to = cs.getFieldAsString(docReceived, "Return_Receipt_To");
                if (to==null || to.isEmpty()) {
                    to = cs.getFieldAsString(docReceived, "ReplyTo");
                    if (to==null || to.isEmpty()) {
                        to = cs.getFieldAsString(docReceived, "Principal");
                        if (to==null || to.isEmpty()) {
                            to = cs.getFieldAsString(docReceived, "From");
                            if (to==null || to.isEmpty()) {
                                if (XLog.isLoggable(XLog.FINE)) {
                                    XLog.zIMPLfine("com.pelrara.sync.dca.template", "MailFinalize", "SendReceipt", 2699, 0,
                                		"Disposition_Notification_To, Return_Receipt_To, ReplyTo, Principal and From fields on document are all missing, will be unable to send Receipt Msg");
                                }
                                to = "";
                            }
                        }
                    }

                }
            }
            String subject = cs.getFieldAsString(docReceived, "Subject");

            if (subject==null) {
                subject="";
            }

        	docToSend = cs.createDocument();
            docToSend.setSaveMessageOnSend(true);
            cs.setField(docToSend, "Form", RETURNRECEIPTFORM);
            cs.setField(docToSend, "PostedDate", new Date());
            cs.setField(docToSend, "SendTo", to);
            cs.setField(docToSend, "From", dbInfo.getLoginUserCN());
            cs.setField(docToSend, "Principal", dbInfo.getMailOwnerCN());
            cs.setField(docToSend, "INetFrom", dbInfo.getLoginUserInternetAddress());
            cs.setField(docToSend, "Subject", subject);
            cs.setField(docToSend, INTENDEDRECIPIENT, dbInfo.getLoginUserCN());
            Date dt = new Date();
            cs.setField(docToSend, DELIVERYDATE, dt);

			List<Object> recipients = new ArrayList<Object>();
        	recipients.addAll(splitfield(docToSend, "SendTo"));
            cs.setField(docToSend, "Recipients", recipients);
            cs.setField(docToSend, DELIVERYREPORT, "N");

            cs.copyField(docReceived, docToSend, "$TUA", "$TUA");
            cs.copyField(docReceived, docToSend, "$TUA", "$Ref");



            cs.updateDocument(docToSend);
            String unid = docToSend.getUniversalID();
            cs.sendMail(docToSend);
            docToSend = cs.getDocumentByGUID(unid);

		   if(!Configuration.NTS_RETURN_RECEIPT_SAVE.getBoolean()) {
			   cs.deleteDocument(docToSend, true, false);
			   docToSend = null;
		   }
        } catch (NotesException notesEx) {
            StringBuilder sb = new StringBuilder("Problem mailing to: \n  ");
            // If docToSend was never created, reading SendTo fails, and the inner catch just
            // leaves that part out of the text.
            try {
                sb.append("SendTo").append(':');
                sb.append(docToSend.getItemValueString("SendTo"));
                sb.append("\n  ");
            } catch (Exception e) {
            }

            String debugInfo = sb.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
            	throw new CanceledSyncException(debugInfo, notesEx);
            } else {
            	if(XLog.isLoggable(XLog.SEVERE)) {
            		XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "SendReceipt", 2765, 0
            				, debugInfo, notesEx);
            	}
            	throw new CAException((short) 313, errcode, notesEx.text, debugInfo, notesEx);
            }
        } finally {
			if(null != docToSend) {
				ContentStore.recycleDominoObject(docToSend);
			}
        }
    }





    @Override
    public boolean doAttachments(SyncObj syncObj, Entry entry, TimeZone timeZone) throws CAException {

    	return NoticeFinalize.tryICal(syncObj, entry, timeZone);

    }

    static public String[] userLookup(String user) {

    	if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.template", "MailFinalize", "userLookup", 2806, 0, user);
		}

        String tempUser = user;
        String domain = "";
        String prefix = "";
        String[] results = new String[3];
        results[0] = user;
        results[1] = user;
        results[2] = null;
        String abbrevDominoName = null;
        boolean domainRemoved = false;

        // "Display Name <address>": look up only the part in angle brackets
        int startIndex = tempUser.indexOf('<');
        int endIndex = tempUser.indexOf('>');
        // Angle brackets are used only when at least one character lies between them; the text
        // before < is kept as the prefix.
        if (startIndex != -1 && endIndex != -1)
        {
            if ((endIndex - 1) > startIndex)
            {
                tempUser = tempUser.substring(startIndex + 1, endIndex).trim();
                if(startIndex > 0)
                {
                    prefix = user.substring(0, startIndex);
                }
            }
        }



  	  	// The domain after @ is split off when the text is not an internet address or has no dot
  	  	// after the @; an @ at position 0 is never split.
  	  	int domainIndex = tempUser.indexOf('@');
  	    if (domainIndex > 0 && (!Value.isInternetAddress(tempUser) ||
  	    	 (domainIndex != -1 && tempUser.indexOf('.',domainIndex) == -1))) {

	            domain = tempUser.substring(domainIndex);
      		if (XLog.isLoggable(XLog.FINEST)) {
        		XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "userLookup", 2833,
        			0, "User before modification=" + tempUser + " and Domain=" + domain);
        	}
	        tempUser = tempUser.substring(0,domainIndex);

	      	if (!domain.isEmpty()) {
				domainRemoved = true;
	    	}
        }

		abbrevDominoName = AddressCacheManager.getInstance().getCanonicalName(tempUser, true, "MailRecipients");
        if (null == abbrevDominoName || abbrevDominoName.isEmpty()) {
        	results[2] = null;
        	abbrevDominoName = tempUser;
        } else {
        	try {
                Name name = Dispatch.getDispatchThreadData().getNotesSessionEither().createName(abbrevDominoName);
                abbrevDominoName = name.getAbbreviated();
    		  	// The domain is added back only if the abbreviated name has no @ of its own. If
    		  	// abbreviation throws, the canonical name is kept as it is.
    		  	if (domainRemoved && abbrevDominoName.indexOf('@') == -1) {
    		  		abbrevDominoName += domain;
    		  	}
				ContentStore.recycleDominoObject(name);
           } catch (NotesException notesEx) {
		        if (XLog.isLoggable(XLog.FINE)) {
		          XLog.zIMPLfine("com.pelrara.sync.dca.template", "MailFinalize",
                      "userLookup", 2865, 0, "Getting abbreviated name for " + abbrevDominoName + " failed", notesEx);
		        }
           }
        	results[2] = abbrevDominoName;
        }

        results[0] = abbrevDominoName;
        results[1] = abbrevDominoName;
        if(!prefix.isEmpty())
        {
            results[1] = prefix + '<' + abbrevDominoName + '>';
        }

        if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.template", "MailFinalize", "userLookup", 2878, 0, results[0], results[1], results[2]);
		}

        return results;
    }



	/**
	 * Signs and/or encrypts a draft in place through the native layer. The draft is saved and its
	 * note ID checked (0 throws CAException 313), then the document is closed, processed, and
	 * reopened through the entry by UNID. A status code other than 1 generates and sends a failure
	 * notice and sets the entry's draft error text with the subject; code 1 sets the Encrypt and
	 * Sign items. CAExceptions propagate, and other exceptions are only logged.
	 */
	private void encryptDraft(Document doc,
	                          boolean bSign,
	                          boolean bEncrypt,
	                          ContentStore cs,
	                          Entry entry) throws CAException {
		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.template", "MailFinalize", "encryptDraft", 2897, 0, bSign, bEncrypt);
		}
		try
		{
		    String strUNID = doc.getUniversalID();
			int command = (bSign ? 4 : 0) |
			  			  (bEncrypt ? 2 : 0);
			  String password = cs.getCafSession().getBaseCredentials().getPassword();
			  cs.updateDocument(doc);
			  int noteId = ContentStore.getIntNoteId(doc);
			  if (0 == noteId) {
			    throw new CAException((short) 313, (short)23, null, "Document=" + doc + " noteId=" + doc.getNoteID());
			  }
			
			  cs.closeDocument(doc);
			  DCADocument dcaDocument = new DCADocument(cs.getServerName(),
			                                            cs.getDatabaseName(),
			                                            noteId,false,false,false, cs.getCafSession(), entry.getInfoType());
			  Status status = Dispatch.getNativeAccess()
			            				.processEncryptedNote(
			               					command,
			               					dcaDocument,
			               					cs.getActingUserName(),
			               					password);
			
			
			  entry.reopenDocument(strUNID);
			  doc = entry.getProcessedDoc();
			  if (1 != status.getErrorCode())
			  {
			  	Document failedMsg = cs.generateFailedMsg(bEncrypt,doc,status.getErrorCode(),null,true);
	       		  	if(null != failedMsg) {
	       		  		try {
	       		  			cs.sendMail(failedMsg);
	       		  		}
                        catch (Exception failedToSend) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "encryptDraft", 2938, 0, "Unabled to send failed messaged",failedToSend);
                            }
	       		  		}
	       		  	}

	       		  setupEntryEncryptionStatus(entry,status.getErrorCode(),cs.getFieldAsString(doc,"Subject"),true);


			  }
			  else
			  {
			  	if (bEncrypt) {
	                    cs.setField(doc, "Encrypt", "1");
			  	}
	                if (bSign) {
	                    cs.setField(doc, "Sign", "1");
	                }

			  }


		} catch (CAException caEx) {
            throw caEx;
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "encryptDraft", 2963, 0, "Unable to encrypt / sign draft from device", ex);
            }

		}
	}


    /**
     * Stores the content language from field -293 in the device profile when it differs from the
     * device preference _preferLang or no preference is set. The value is stored with the S marker
     * under the DeviceLanguage key, and a negative return code is only logged.
     */
    public static void detectAndStoreLanguage(ContentStore cs, SyncObj syncObj) {
    	RawValue rv = syncObj.getData().getFieldValue(-293);
    	if(rv != null){
            String contentLang = rv.toString();
            if(contentLang != null){
              String deviceId = cs.getCafSession().getDeviceId();
              final String userId = cs.getCafSession().getUserId();

              NTSPreferences userPrefs = UserCacheManager.getInstance().getPreferences(userId, true);
              String currentLanguagePreference = null;
              if(userPrefs != null) {
            	Map<String, Object> devicePrefs = userPrefs.getDevicePreference(deviceId);
            	if(null != devicePrefs) {
            		currentLanguagePreference = (String) devicePrefs.get("_preferLang");
            	}
              }
              if(currentLanguagePreference == null || !contentLang.equals(currentLanguagePreference)){
            	Map<String, String[]> propDevice = new HashMap<String, String[]>();
                String [] deviceLanguage = new String[2];
                deviceLanguage[0] = contentLang;
                deviceLanguage[1] = "S";
                propDevice.put(DevProfileConstants.DeviceLanguage[0], deviceLanguage);
                DominoDeviceProfileAccess profileReq = new DominoDeviceProfileAccess(Dispatch.getDispatchThreadData().getDbInfo());
                int rc = profileReq.updateFromDevice(deviceId, propDevice, cs.getCafSession().getTssDeviceType(), ActionConstants.SyncProtocol.ACTIVESYNC, cs.getCafSession().getLocale());
                if(rc < 0){
          	        if(XLog.isLoggable(XLog.FINEST)) {
        			    XLog.zIMPLfinest("com.pelrara.sync.dca.template", "MailFinalize", "detectAndStoreLanguage", 3013, 0, "Failed to update language in the device profile.");
        		    }
                }
              }
          }
       }
    }

    /**
     * Adds follow-up, responded-to, form, priority and privacy fields for export. With an entry,
     * values come from its open document and cs is taken from the entry. Without one, cs must be
     * supplied, and values are read as summaries of the document named by itemGUID.
     */
    public static void exportCommonMailProperties(SyncObj syncObj, Entry entry, String itemGUID, String _form, ContentStore cs) throws CAException {

		final ActionDataObj actionData = syncObj.getData();
		DCADocument dcaDocument = null;
        Document doc = null;
		Value val = null;
        RawValue rv = null;
		String respondedTo = null;
		String form = _form;
		String priority = null;

		if (entry != null) {
			cs = entry.getContentStoreContext();
            doc = entry.getProcessedDoc();
			processFollowUpToDevice(syncObj, cs, doc, null);

            try {
                respondedTo = doc.getItemValueString("$RespondedTo");
            }
            catch (NotesException ne) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.template", "MailFinalize", "exportCommonMailProperties",
                        3060, 0,"Problem encountered getting $RespondedTo field from mail message.",ne);
                }
            }

			if (null == form || form.isEmpty()) {
				form = cs.getDocFormTypeName(doc);
			}

            priority = cs.getFieldAsString(doc,"Importance");
		} else {
			dcaDocument = new DCADocument(cs.getServerName(),cs.getDatabaseName(), itemGUID , cs.getCafSession().supportsHtmlEmail(), true, false, cs.getCafSession(), ActionConstants.FIELD_TYPE_EMAIL_ID);
			processFollowUpToDevice(syncObj, cs, null, dcaDocument);

			dcaDocument.setItemData("$RespondedTo", 7);
			val = cs.getFieldAsSummary(dcaDocument);
			respondedTo = (val != null) ? val.toString() : null;

			if (null == form || form.isEmpty()) {
				dcaDocument.setItemData("Form", 7);
				val = cs.getFieldAsSummary(dcaDocument);
				form = (val != null) ? val.toString() : null;
    		}

			// Domino importance 1 (high) / 3 (low) maps to device priority 3 / 1
			dcaDocument.setItemData("Importance", 7);
			val = cs.getFieldAsSummary(dcaDocument);
			if (null != val) {
				priority = val.toString();
				if (priority.isEmpty()) {
					priority = null;
				} else if ("1".equals(priority)) {
					actionData.setFieldValue(-251, new RawValue("3"));
				} else if ("3".equals(priority)) {
					actionData.setFieldValue(-251, new RawValue("1"));
				} else {
					actionData.setFieldValue(-251, new RawValue("2"));
				}
			}
		}

        if (null != respondedTo && !respondedTo.isEmpty()) {
            actionData.addFieldValue(-291, new RawValue(respondedTo));
        }

		if (null != form && !form.isEmpty()) {
			actionData.setFieldValue(-297, new RawValue(form));
		}

		// A missing or empty priority sets -251 to 2; with an entry, the Importance value only
		// decides whether this default applies.
		if (null == priority || priority.isEmpty()) {
			actionData.setFieldValue(-251, new RawValue("2"));
		}

        // Privacy field -288: "1" stays, "2" becomes "1", and any other non-zero value is removed.
        // A missing or "0" value becomes "0", except for the device family flagged by the
        // session's device type, where it is removed.
        rv = actionData.getFieldValue(-288);
        if (null != rv && (!"0".equals(rv.toString()))) {
			if (!"1".equals(rv.toString())) {
		        if ("2".equals(rv.toString())) {
		            actionData.setFieldValue(-288, new RawValue("1"));
		        }
		        else {
                    actionData.removeField(-288);
		        }
		    }
        }
        else if (!cs.getCafSession().getTssDeviceType().isAndroidSyncMLDevice()) {
            actionData.setFieldValue(-288, new RawValue("0"));
        }
        else {
            actionData.removeField(-288);
        }

        return;
    }

    public List<Object> removeOwnerFromRecipients(ContentStore cs, List<Object> recipients) {
        DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();

    	String domain = dbInfo.getMailOwnerMailDomain();

    	if(null != domain && !domain.isEmpty()) {
    		domain = '@'+domain;
    	}
    	else {
    		domain="";
    	}
        String mailOwner = cs.getAbbreviatedName(dbInfo.getMailOwnerCN())  + domain;

        Iterator<Object> iter = recipients.iterator();
        while (iter.hasNext()) {
			String user = (String)iter.next();
			if (mailOwner.indexOf(user) == 0) {
				iter.remove();
				if(XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.dca.template", "MailFinalize", "removeOwnerFromRecipients",
				              3211, 0, "mail owner("+user+") removed from notice.");
				}
			}
        }
        return recipients;
    }

}
