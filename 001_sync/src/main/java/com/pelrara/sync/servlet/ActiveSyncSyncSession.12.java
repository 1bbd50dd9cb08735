package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.ActionInsertRecord;
import com.pelrara.sync.TSS.Action.ActionMessage;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionRetrieveFolderByRole;
import com.pelrara.sync.TSS.Action.ActionUpdateAndTagRecordMap;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncEmail;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.MsgResource;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import org.w3c.dom.Element;

public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {
    protected HTTPActionMgr amgr = null;
    protected NTSServletRequestSerializable req = null;
    protected NTSServletResponseSerializable res = null;

    int activeSyncVersion = 0;
	
    //cached IDs of the Inbox and Trash folders, looked up by folder role
    protected String lguidInbox = null; //Inbox has folder role 1
    protected String lguidTrash = null; //Trash has folder role 5
    
    //this function handles the specific case when a device is marked for a remote wipe and we let
    //the user know of this in their inbox
    private int createFakeWipedDeviceEmail(Element respCollection, String collectionId, 
        Map<String, List<String>> options) throws IOException {
        if(XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "createFakeWipedDeviceEmail", 5932, 0, collectionId);
        }
        
        //add a single notice message to the Commands element of the response
        int result = 0;
        // MoreAvailable and Commands are added before the email is built, so they stay in the
        // response even when no security record exists and 0 is returned.
        ActiveSyncDTD.DTD.makeSubelement(respCollection, "MoreAvailable", "AirSync:");
        Element changes = ActiveSyncDTD.DTD.makeSubelement(respCollection, "Commands", "AirSync:");
        UpdateEMail email = createFakeWipedUpdateEMail();
        
        if(null == email) {
            return result;
        }
        
        // A MessagingException is only logged, and the method still returns 1 as though the notice
        // had been added.
        try {
           ConvertTSSActiveSyncEmail.toActiveSyncEmail(email, changes, collectionId, req.command, false, activeSyncVersion, options, req.deviceType, res);
        } catch (MessagingException e) {
           if(XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "createFakeWipedDeviceEmail", 5954, 0, e);
           }
        }
               
        result = 1;
        return result;
    }
    
    //helper function to simulate a device wipe email to let the user know their device/app will
    //be wiped
    private UpdateEMail createFakeWipedUpdateEMail() {
        SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(req.userId, req.deviceId);
        String flagsPendingStr = null;
        String requesterStr = null;
        
        // Without a security record no notice is built and the caller adds no message.
        if(null == secRecord) {
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "createFakeWipedUpdateEMail", 5970, 0, "Security record is missing");
            }
            
            return null;
        }

        byte flagsToClear = secRecord.getAppFlags();

        //pending wipe flags: 1 device, 2 application, 4 storage card
        if(flagsToClear == 5){
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_AND_STORAGE_CARD", req.userLocale);
        } else if(flagsToClear == 6){
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_AND_STORAGE_CARD", req.userLocale);
        } else if(flagsToClear == 1){
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE", req.userLocale);
        } else if(flagsToClear == 2){
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION", req.userLocale);
        } else if(flagsToClear == 4){
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_STORAGE_CARD", req.userLocale);
        } else {
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_DENY_ACCESS", req.userLocale);
        }

        requesterStr = secRecord.getRequesterID();

        // A missing or empty requester ID is shown as the localized administrator text instead.
        if(null != requesterStr && 0 < requesterStr.length()) {
            requesterStr = StringUtil.normalizeCanonicalAddress(requesterStr);
        } else {
            requesterStr = MsgResource.getDeviceMessage("ESM_WEB_STR_ADMINISTRATOR", req.userLocale);
        }
        
        ActionInsertRecord ao = new ActionInsertRecord(
            new GUDRecordID(1L),                 //recordID
            new TSSDate(),                       //timestamp for created
            "*",                                 //ownerID
            "EMail",                             //format
            null,                                //deviceID
            false                                //no local
         );

        ao.addFieldPair(-240, new RawValue("Traveler"));
        ao.addFieldPair("EMail Received Date", new RawValue(new TSSDate()));//current time
        ao.addFieldPair("EMail Priority", new RawValue("3"));
        ao.addFieldPair("EMail Read", new RawValue("0"));

        //subject and body 
        ao.addFieldPair(-242, new RawValue(MsgResource.getDeviceMessage("ESM_DEVICE_133_SUBJECT", req.userLocale, flagsPendingStr, 
            DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, req.userLocale).format(new Date(secRecord.getTimeRequested())), requesterStr)));

        // Non-Apple devices get the 135 body sent as UTF-8 HTML; Apple devices get the 133 body
        // with a plain "text/html" type.
        if(!req.deviceType.isAppleActiveSyncDevice()) { //non-Apple devices get the 135 message
            ao.addFieldPair(-243, new RawValue(MsgResource.getDeviceMessage("ESM_DEVICE_135_BODY", req.userLocale)));
            ao.addFieldPair(-255, new RawValue("text/html; charset=UTF-8"));
            // Right-to-left locales wrap only the -276 field in a dir="rtl" paragraph; the -243
            // field keeps the bare text.
            if(SyncLocale.isLocaleRightToLeft(req.userLocale)) { //add additional <p dir=rtl> tags to support rtl languages
                ao.addFieldPair(-276, new RawValue("<p dir=\"rtl\">" + MsgResource.getDeviceMessage("ESM_DEVICE_135_BODY", req.userLocale) + "</p>"));                
            } else {
                ao.addFieldPair(-276, new RawValue(MsgResource.getDeviceMessage("ESM_DEVICE_135_BODY", req.userLocale)));
            }
        } else {
            ao.addFieldPair(-243, new RawValue(MsgResource.getDeviceMessage("ESM_DEVICE_133_BODY", req.userLocale)));
            ao.addFieldPair(-255, new RawValue("text/html"));
            if(SyncLocale.isLocaleRightToLeft(req.userLocale)) { //add additional <p dir=rtl> tags to support rtl languages
                ao.addFieldPair(-276, new RawValue("<p dir=\"rtl\">" + MsgResource.getDeviceMessage("ESM_DEVICE_133_BODY", req.userLocale) + "</p>"));
            } else {
                ao.addFieldPair(-276, new RawValue(MsgResource.getDeviceMessage("ESM_DEVICE_133_BODY", req.userLocale)));
            }
        }
        
        UpdateEMail result = new UpdateEMail(ao.getActionObject());
        return result;
    }

	private String retrieveInboxLguid(String collectionId) throws IOException {
		// Once the lookup succeeds the value is cached for the rest of the session, so only the
		// first call costs a server round trip.
		if (null != lguidInbox) {
			return lguidInbox;
		}

		// Role 1 is the Inbox role; the request must be sent before receiveAction reads its reply.
		amgr.sendAction(new ActionRetrieveFolderByRole(1).getActionObject());
		ActionMessage msg = new ActionMessage(receiveAction());
		
		// Message type 1 means the lookup failed; the caller's collectionId is returned instead
		// and nothing is cached, so the next call asks the server again.
		if(msg.getMessageType() == 1) {
            if(XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "retrieveInboxLguid", 6083, 0, "Unable to map Inbox");
            }
            return collectionId;
        }

		lguidInbox = msg.getMessage();

		if(XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "retrieveInboxLguid", 6088, 0, "Retrieved mapping for Inbox: " + lguidInbox);
		}

		// The Inbox mapping is stored as the "in" anchor; the Trash lookup stores no anchor.
		setAnchor("in", lguidInbox);

		return lguidInbox;
	}

	private String retrieveTrashLguid(String collectionId) throws IOException {
		if (null != lguidTrash) {
			return lguidTrash;
		}
		
		amgr.sendAction(new ActionRetrieveFolderByRole(5).getActionObject());
		ActionMessage msg = new ActionMessage(receiveAction());
		
		// On failure the collectionId is returned uncached, so later calls retry the lookup.
		if(msg.getMessageType() == 1) {
            if(XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "retrieveTrashLguid", 6113, 0, "Unable to map Trash because the folder with the Trash role could not be found");
            }
            return collectionId;
        }
		
		lguidTrash = msg.getMessage();

		if(XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "retrieveTrashLguid", 6118, 0, "Retrieved mapping for Trash: " + lguidTrash);
		}

		return lguidTrash;
	}

	// given an action object, determine what the proper ActiveSyncConstants.eHighBit is
	private ActiveSyncConstants.eHighBit emailObjectToTagValue(ActionObject ao) {
		if (ao != null) {
			// Only a delete made by the device filter gets the soft-delete tag; any other delete
			// falls through to the change tag.
			if (ao.getActionType() == -33) {
				// a soft delete made by the device filter gets the soft-delete tag
				if (new ActionDeleteRecord(ao).isDeletedByDeviceFilter()) {
					return ActiveSyncConstants.eHighBit.EMAIL_SOFT_DEL_HIGH_BIT;
				}
			}
			if (ao.getActionType() == -32) {
				return ActiveSyncConstants.eHighBit.EMAIL_ADD_HIGH_BIT;
			}
		}
		
		// A null action object and every type other than insert or filtered delete get the change
		// tag.
		return ActiveSyncConstants.eHighBit.EMAIL_CHANGE_HIGH_BIT;
	}

	   /**
     * Update the HTML body options of the session for mail and, unless this is a fetch,
     * the relative date filter.
     */
    private void updateMailSyncOptions(Map<String, List<String>> options, boolean isFetch) {
        // With no session there is nothing to update, so the options are silently ignored.
        if (amgr.getSession() == null) {
            return;
        }

        amgr.getSession().setHtmlSupport(true);

        // Body type "4" is the default; "2" is used when the device lists it as a BodyPreference.
        String bodyType = "4";
        if (null != options) {
            List<String> listBodyTypes = options.get("BodyPreferenceType");

            if (null != listBodyTypes && listBodyTypes.contains("2")) {
                bodyType = "2";
            }
        }

        amgr.getSession().setHtmlBodyType(bodyType);

        // apply the date filter unless this is a fetch
        if (!isFetch) {
            String dateFilter = null;

            if (null != options) {
                List<String> listFilterTypes = options.get("FilterType");

                if (null != listFilterTypes) {
                    // Only the first FilterType value is used; a missing or empty list falls back
                    // to "0".
                    if (listFilterTypes.isEmpty() == false) {
                        dateFilter = listFilterTypes.get(0);
                    }
                }
            }

            // With no filter given, "0" is passed to convertFilterTypeToDays.
            if (null == dateFilter) {
                dateFilter = "0";
            }

            int days = ActiveSyncConstants.convertFilterTypeToDays(dateFilter);

            // Mail and calendar share this call and differ only in the second argument, -26 here
            // and -3 for calendar.
            amgr.getSession().updateRelativeFilter(days, -26);
        }
    }

    /**
     * Update Calendar SyncOptions constraint for limited date range.
     */
    private void updateCalendarSyncOptions(Map<String, List<String>> options) {
        // Same filter handling as mail: only the first FilterType value is used, and "0" is the
        // default.
        if (amgr.getSession() == null) {
            if(XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "updateCalendarSyncOptions", 6214, 0, "amgr.getSession returning null");
            }
            return;
        }

        String dateFilter = null;

        if (null != options) {
            List<String> listFilterTypes = options.get("FilterType");

            if (null != listFilterTypes) {
                if (listFilterTypes.isEmpty() == false) {
                    dateFilter = listFilterTypes.get(0);
                }
            }
        }

        if (null == dateFilter) {
            dateFilter = "0";
        }

        int days = ActiveSyncConstants.convertFilterTypeToDays(dateFilter);
        amgr.getSession().updateRelativeFilter(days, -3);
    }

    /**
     * Adds sent items between sever and device for batch update and tag record map.
     * Looks at the ao param and depending on the type of action object, adds the appropriate ids to the proper lists.
     */

    private void addToItemsSent(ActionObject ao, String deviceRecordID, List<String> itemsSentDevID, List<String> itemsSentOldDevID,
                    List<String> itemsSentGudID, List<ActiveSyncConstants.eHighBit> highBits, ActiveSyncConstants.eHighBit highBit) {
        //for INSERT records:
        // - add devID to itemsSentDevID
        // - add "" to itemsSentOldDevID
        // - add gudID to itemsSentGudID
        // - add high bit value to highBits  
        //for UPDATE records with an old device record ID:
        // - add devID to itemsSentDevID
        // - add oldDevID to itemsSentOldDevID
        // - add -1 to itemsSentGudID
        // - add high bit value to highBits
        //for all other records:
        // - add devID to itemsSentDevID
        // - add "" to itemsSentOldDevID
        // - add -1 to itemsSentGudID
        // - add high bit value to highBits


        if (ao.getActionType() == -32) {
            itemsSentDevID.add(deviceRecordID);
            itemsSentOldDevID.add("");
            itemsSentGudID.add(ao.getRecordID());
            highBits.add(highBit);
        } else if (ao.getActionType() == -31 && ao.getDeviceRecordID() != null) {
            //only use the old device record ID when one exists
            itemsSentDevID.add(deviceRecordID);
            itemsSentOldDevID.add(ao.getDeviceRecordID().getValue());
            itemsSentGudID.add("-1");
            highBits.add(highBit);
        } else {
            itemsSentDevID.add(deviceRecordID);
            itemsSentOldDevID.add("");
            itemsSentGudID.add("-1");
            highBits.add(highBit);
        }
    }

    /**
     * Given itemsSent lists of devIDs, oldDevIDs, gudIDs, highBits, sends an ActionUpdateAndTagRecordMap object to the server.
     */
    private void sendUpdateAndTagForRecords(List<String> itemsSentDevID, List<String> itemsSentOldDevID, List<String> itemsSentGudID, String folder, String type, List<ActiveSyncConstants.eHighBit> highBits)
                    throws IOException {
        // Nothing is sent when either list is empty, so no request and no reply read happen for a
        // batch with nothing sent.
        if (!itemsSentDevID.isEmpty() && !itemsSentGudID.isEmpty()) {
            ActionUpdateAndTagRecordMap autrm = new ActionUpdateAndTagRecordMap(folder, type);
            Iterator<String> itdev = itemsSentDevID.iterator();
            Iterator<String> itgud = itemsSentGudID.iterator();
            Iterator<String> itolddev = itemsSentOldDevID.iterator();
            Iterator<ActiveSyncConstants.eHighBit> ithigh = highBits.iterator();

            String devtemp, gudtemp, olddevtemp;
            int hightemp;

            // The loop stops at the shortest of the device, gud and old-device lists, but highBits
            // is not checked, so it must hold at least as many entries as the others or next()
            // throws NoSuchElementException; addToItemsSent keeps all four lists the same length.
            while (itdev.hasNext() && itgud.hasNext() && itolddev.hasNext()) {
                devtemp = itdev.next();
                olddevtemp = itolddev.next();
                gudtemp = itgud.next();
                hightemp = ithigh.next().toInt();
                autrm.addRecordMapping(devtemp, olddevtemp, gudtemp, hightemp);
            }
            amgr.sendAction(autrm.getActionObject());

            //the reply is read and discarded
            receiveAction();
        }
    }


    /**
     * Sends an ActionUpdateAndTagRecordMap object for folder records to the server.
     *
     * Updated folders are mapped with a gudID of -1, added folders with their own ID as gudID;
     * every record gets the same high bit value.
     */
    private void sendUpdateAndTagForFolderRecords(List<String> addItemsSent, List<String> updateItemsSent, String folder, String type, ActiveSyncConstants.eHighBit highBit)
                    throws IOException {
        // Unlike the record version, a batch is sent when either list is non-empty, since folder
        // adds and updates are both valid on their own.
        if (!addItemsSent.isEmpty() || !updateItemsSent.isEmpty()) {
            ActionUpdateAndTagRecordMap autrm = new ActionUpdateAndTagRecordMap(folder, type);
            for (String next : updateItemsSent) {

                // An updated folder maps to itself as both new and old device ID, with "-1" as
                // gudID, matching the UPDATE convention used for records.
                autrm.addRecordMapping(next, next, "-1", highBit
                    .toInt());

            }


            for (String next : addItemsSent) {

                // An added folder uses its own ID for all three slots, so the device ID doubles as
                // the gudID.
                autrm.addRecordMapping(next, next, next, highBit
                    .toInt());

            }

            amgr.sendAction(autrm.getActionObject());

            //the reply is read and discarded
            receiveAction();
        }
    }
}
