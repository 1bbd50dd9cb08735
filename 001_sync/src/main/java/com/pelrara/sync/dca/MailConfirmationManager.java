/*
 * Handles delivery-confirmation requests carried in an email's subject. When the feature is on and
 * the sender is allowed, a subject starting with a bracketed token list such as "<$Confirm,
 * SuppressSaveInSentItems>" triggers a reply to the sender. One shared instance is created when
 * the class loads, and its constructor calls refresh to read the on/off switch and the sender list
 * from Configuration; process reads that state for each message. process opens a ContentStore on
 * the current dispatch thread's database, sends the reply, and can delete the original and turn
 * the SyncObj into a delete.
 */
package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.IActionTypes;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import lotus.domino.Document;

/**
 * A singleton class for managing notifications of email delivery
 * confirmation.
 *
 */
public final class MailConfirmationManager {
    
    /**
     * Set by refresh; senders holds lowercased, normalized addresses, and enabledForAllSenders is
     * true when the configured list is empty.
     */
    private boolean enabled;
    private List<String> senders;
    private boolean enabledForAllSenders;
    
    /**
     * Indicates whether email confirmation was requested.
     */
    String TOKEN_CONFIRM = "$Confirm";
    
    /**
     * Flag which indicates the sender wants to prevent the "save in sent items" of the confirmation
     * email message.
     */
    String TOKEN_SUPPRESS_SAVE_IN_SENT = "SuppressSaveInSentItems";
    
    /**
     * Flag which indicates the sender wants to remove on delivery the email message they sent.
     */
    String TOKEN_REMOVE_ON_DELIVERY = "RemoveOnDelivery";
    
    /**
     * SimpleDateFormat is not thread-safe, and this one is shared by every caller of the
     * singleton, so each format call locks on it.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", Locale.ENGLISH);
    
    /**
     * When non-null, used in process in place of a newly created ContentStore.
     */
    ContentStore junitContentStore;
   
    
    // Singleton class.
    private static final MailConfirmationManager manager = new MailConfirmationManager();
    
    public static MailConfirmationManager getInstance() {
        return manager;
    }

    private MailConfirmationManager() {
        refresh();
        if (XLog.isLoggable(XLog.FINE)) {
        	XLog.zIMPLfine
    			    ("com.pelrara.sync.dca", 
    				 "MailConfirmationManager",
    				 "<init>", 
    				 146, 
    				 0, 
    				 "MailConfirmationManager started.  Enabled=" + enabled + ", Allowed senders=" + senders);
	    }
        
    }
    
    /**
     * Rebuilds senders on each call. The configured list is lowercased, split on commas, trimmed
     * and normalized, so " X1 ,y2" yields entries built from "x1" and "y2"; an empty string allows
     * every sender.
     */
    protected void refresh() {
        enabled = Configuration.NTS_MAIL_DELIVERY_CONFIRMATION.getBoolean();
        String senderList = Configuration.NTS_MAIL_DELIVERY_CONFIRMATION_SENDERS.getString();
        senders = new ArrayList<String>();
        if ("".equals(senderList)) {
            enabledForAllSenders = true;
        } else {
            enabledForAllSenders = false;
            StringTokenizer st = new StringTokenizer(senderList.toLowerCase(Locale.ENGLISH), ",");
            while (st.hasMoreTokens()) {
                senders.add(StringUtil.normalizeAddressForComparisons(st.nextToken().trim()));
            }
        }
    }
    
    /**
     * Checks to see whether an email should be processed as an email confirmation request notification.
     * If the email should be processed, do so, including possibly send a reply email to the sender of the
     * notification email.
     * 
     * @param syncObj SyncObj of the email that might possibly be a confirmation email.
     * @return true if a confirmation reply was sent
     */
    public boolean process(SyncObj syncObj, Document doc) {
        boolean processed = false;
        // Field -240 is both the sender checked here and the reply's recipient below; nothing
        // happens when the feature is off or this field is missing.
        String sender = syncObj.getData().getFieldValueAsString(-240);
        if (!enabled || sender == null) {
            return processed;
        }
        // The sender is normalized before being looked up in senders.
        if (enabledForAllSenders || senders.contains(StringUtil.normalizeAddressForComparisons(sender))) {
            String subject = syncObj.getData().getFieldValueAsString(-242);
            if (subject != null && subject.startsWith("<$Confirm")) {
                if (XLog.isLoggable(XLog.FINEST)) {
                	XLog.zIMPLfinest
            			    ("com.pelrara.sync.dca", 
            				 "MailConfirmationManager",
            				 "process", 
            				 191, 
            				 0, 
            				 "Processing confirmation request, subject=" + subject);
        	    }
                boolean processConfirm = false, removeOnDelivery = false, saveInSent = true;
                // Tokens are the comma-separated text between the leading '<' and the first '>',
                // matched ignoring case, with unknown tokens ignored. Example: "<$Confirm,
                // RemoveOnDelivery> Hi" sets processConfirm and removeOnDelivery and leaves
                // saveInSent true; with no '>' nothing is parsed and no reply is sent.
                int endDelimiter = subject.indexOf('>');
                if (endDelimiter > 0) {
                    StringTokenizer st = new StringTokenizer(subject.substring(1, endDelimiter), ",");
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken().trim();
                        if (TOKEN_CONFIRM.equalsIgnoreCase(token)) {
                            processConfirm = true;
                        } else if (TOKEN_SUPPRESS_SAVE_IN_SENT.equalsIgnoreCase(token)) {
                            saveInSent = false;
                        } else if (TOKEN_REMOVE_ON_DELIVERY.equalsIgnoreCase(token)) {
                            removeOnDelivery = true;
                        }
                    }
                }
                if (processConfirm)
                {
                    try {
                    	ContentStore cs;
                    	if (junitContentStore != null) {
                    		cs = junitContentStore;
                    	} else {
	                        cs = new ContentStore();
                    	}
                        DispatchThreadData dtData = Dispatch.getDispatchThreadData();
                        DominoDBInfo dbinfo = dtData.getDbInfo();
                        // The store is opened on the server and path of the database that the
                        // current dispatch thread is handling.
                        cs.open(dbinfo.getServer(), dbinfo.getPath());
                        
                        // Send a confirmation email reply
                        Vector<Object> toList = new Vector<Object>();
                        toList.add(syncObj.getData().getFieldValueAsString(-240));
                        RawValue originationDateRv = syncObj.getData().getFieldValue(-244);
                        Date originationDate;
                        // A non-numeric value is read as whole seconds and scaled to milliseconds,
                        // so "90" becomes 90000 ms; text that is not a number throws and ends in
                        // the general catch below.
                        if (originationDateRv.isNumeric()) {
                            originationDate = originationDateRv.toTSSDate().getDate();
                        } else { // Just a string date, hoping for the best..
                            originationDate = new Date(1000 * Long.parseLong(originationDateRv.toString()));
                        }
                       String dateString;
                        synchronized (dateFormatter) {
                            dateString = dateFormatter.format(originationDate);
                        }
                        // The NTS_MAIL_CONFIRMATION_BODY message is filled with field -237, the
                        // formatted origination date and the original subject.
                        String body = MsgResource.getMessage("NTS_MAIL_CONFIRMATION_BODY",
                                                             syncObj.getData().getFieldValueAsString(-237),
                                                             dateString,
                                                             subject);
                        // The reply goes to the sender as plain UTF-8 text under the sync user's
                        // ID, with saveInSent passed through from the subject tokens.
                        cs.sendMailMessage("Re: " + subject, toList, syncObj.getUserID(),
                                        "text/plain; charset=UTF-8", body, saveInSent);
                        
                        // Deleting the original also marks the SyncObj's action as delete.
                        if (removeOnDelivery) {
                            cs.deleteDocument(doc, true, false);
                            syncObj.setActionType(IActionTypes.ACTIONTYPE_DELETE);
                        }
                        // Set only after the send, and any delete, succeed; both catch blocks log
                        // and leave it false.
                        processed = true;
                    } catch (CanceledSyncException csx) {
                    	if (XLog.isLoggable(XLog.INFO))
			            	XLog.zIMPLinfo
	    				        ("com.pelrara.sync.dca", 
	    						 "MailConfirmationManager",
	    						 "process", 
	    						 285, 
	    						 0, 
	    						 csx);
		            } catch (Exception ex) {
                        if (XLog.isLoggable(XLog.SEVERE))
			            	XLog.zIMPLerror
	    				        ("com.pelrara.sync.dca", 
	    						 "MailConfirmationManager",
	    						 "process", 
	    						 289, 
	    						 0, 
	    						 "Error processing email confirmation response.", 
	    						 ex);
		            }
                }
            }
            return processed;
        }
        return processed;
    }
}
