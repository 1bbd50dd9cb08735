/*
 * Builds the ActiveSync XML for one mail record and converts an incoming SendMail request into an
 * outbox mail record. toActiveSyncEmail is the main path. It picks the Add, Change or fetch
 * container and writes the address, date, importance, read and flag fields. It then reads the
 * client's body options, writes the attachments and the body through one of the addSimpleBody /
 * addComplex* helpers, and finishes with the message class and the conversation and last-verb
 * fields. Besides the returned id, it passes state back through the response object: streamable
 * attachments go into sRes.bodyStreamedDataInfo, and compression can be switched off through
 * sRes.useCompression. toActiveSyncEmailDelete emits the matching Delete or SoftDelete entry.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.dca.events.NoticeEvent;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.ActiveSyncConstants;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.servlet.NTSServletResponseSerializable;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.w3c.dom.Element;

/**
 * This converter maps the TSS email value structure to its ActiveSync counterpart
 */
public final class ConvertTSSActiveSyncEmail {

    /**
     * Blocks instantiation, since every member of the class is static.
     */
    private ConvertTSSActiveSyncEmail() {} // only static methods

    /**
     * Convert a mail to XML
     *
     * @param email
     * @param changes
     * @param collectionId
     * @param asCommand
     * @param isFetch
     * @param asVersion
     * @param options
     * @param devType
     * @param sRes
     * @return the Server ID that was assigned to the message
     */
    @SuppressWarnings("unchecked")
    public static String toActiveSyncEmail(UpdateEMail email, Element changes,
            String collectionId, String asCommand, boolean isFetch, int asVersion,
            Map<String, List<String>> options, DeviceType devType, NTSServletResponseSerializable sRes) throws MessagingException,
            IOException {
        String id;
        Element elAdd;
        if ( XLog.isLoggable( XLog.FINEST ) )
        {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ConvertTSSActiveSyncEmail", "toActiveSyncEmail",
                    95, 0, "collectionId="+collectionId+", asCommand="+asCommand+", isFetch="+isFetch+", asVersion="+asVersion+", options="+options);
        }

        // Check if the email has change to read status flag only .
        boolean isReadStatusOnlyChange = "1".equals(email.getFieldValue("EMail Read Change Only"));

        // A fetch writes straight into the caller's element. An insert gets a new Add child and
        // every other action type gets a Change child, so the caller must pass the parent
        // collection element.
        if(isFetch)
        {
            elAdd = changes;
        }
        else if(email.getActionType() == ActionConstants.ACTION_INSERT_RECORD)
        {
            elAdd = ActiveSyncDTD.DTD.makeSubelement(changes, "Add",
                "AirSync:");
        }
        else
        {
            elAdd = ActiveSyncDTD.DTD.makeSubelement(changes, "Change",
                "AirSync:");
        }

        // Inserts and fetches get a collection-qualified id, and changes use the bare device
        // record id. For example, collection "5" with record "ABC" gives "5:ABC" for an insert but
        // "ABC" for a change.
        if(email.getActionType() == ActionConstants.ACTION_INSERT_RECORD || (isFetch))
        {
            id = collectionId + ":" + email.getDeviceRecordID().getValue();
        }
        else
        {
            id = email.getDeviceRecordID().getValue();
        }
        // ServerId is written for every sync change and for a fetch issued under the Sync command.
        // Only that fetch case also gets a Status of "1".
        if(!isFetch || "Sync".equals(asCommand)) {
            ActiveSyncDTD.DTD.makeSubelement(elAdd, "ServerId",
                "AirSync:", id);
            if (isFetch)
                ActiveSyncDTD.DTD.makeSubelement(elAdd, "Status",
                    "AirSync:", "1");
        }
        Element elAppData;
        // A fetch outside the Sync command puts the mail fields directly into the container, with
        // no ApplicationData wrapper.
        if(isFetch && !"Sync".equals(asCommand))
        {
            elAppData = elAdd;
        }
        else
        {
            elAppData = ActiveSyncDTD.DTD.makeSubelement(elAdd,
                    "ApplicationData", "AirSync:");
        }
        // Each address field is produced in one of three ways: through the address cache, which
        // also applies encoding when that flag is set; through encoding only; or as the raw stored
        // value when both flags are off.
        boolean bAddressCacheEnabled = Configuration.NTS_ADDRESSCACHE_ENABLED_AS_MAIL.getBoolean();
        boolean bAddressEncodingEnabled = Configuration.NTS_ADDRESSCACHE_ENCODING_ENABLED_AS.getBoolean();

        // addField drops any field whose converted value is empty, so a mail with no Cc or To
        // simply omits that element.
        addField("Email:", "To",
                (bAddressCacheEnabled ? AddressCacheManager.getInstance().getInternetAddresses( email.getFieldValue("EMail To"), true, false, false, bAddressEncodingEnabled, "AddressConversionMailS2D") :
                    (bAddressEncodingEnabled ? AddressCacheManager.encodeILNTMailSubstitutions( email.getFieldValue("EMail To"), true, true) : email.getFieldValue("EMail To"))), elAppData);
        addField("Email:", "Cc",
                (bAddressCacheEnabled ? AddressCacheManager.getInstance().getInternetAddresses( email.getFieldValue("EMail CC"), true, false, false, bAddressEncodingEnabled, "AddressConversionMailS2D") :
                    (bAddressEncodingEnabled ? AddressCacheManager.encodeILNTMailSubstitutions( email.getFieldValue("EMail CC"), true, true) : email.getFieldValue("EMail CC"))), elAppData);
        // Only add BCC if AS 16.0.
        if (asVersion >= 160)
        {
            // Bcc goes in the Email2: namespace, unlike To and Cc, which use Email:.
            addField("Email2:", "Bcc",
                    (bAddressCacheEnabled ? AddressCacheManager.getInstance().getInternetAddresses( email.getFieldValue("EMail BCC"), true, false, false, bAddressEncodingEnabled, "AddressConversionMailS2D") :
                        (bAddressEncodingEnabled ? AddressCacheManager.encodeILNTMailSubstitutions( email.getFieldValue("EMail BCC"), true, true) : email.getFieldValue("EMail BCC"))), elAppData);
        }
        // From and ReplyTo hold one address, so they use the single-address variants
        // getInternetAddress and encodeILNTMailSubstitution instead of the list variants used for
        // To, Cc and Bcc.
        addField("Email:", "From",
                (bAddressCacheEnabled ? AddressCacheManager.getInstance().getInternetAddress( email.getFieldValue("EMail From"), true, false, false, bAddressEncodingEnabled, "AddressConversionMailS2D") :
                    (bAddressEncodingEnabled ? AddressCacheManager.encodeILNTMailSubstitution( email.getFieldValue("EMail From"), true, true) : email.getFieldValue("EMail From"))), elAppData);
        addField("Email:", "Subject",
                email.getFieldValue("EMail Subject"), elAppData);


        addField("Email:", "ReplyTo",
                (bAddressCacheEnabled ? AddressCacheManager.getInstance().getInternetAddress( email.getFieldValue("EMail Reply-To"), true, false, false, bAddressEncodingEnabled, "AddressConversionMailS2D") :
                    (bAddressEncodingEnabled ? AddressCacheManager.encodeILNTMailSubstitution( email.getFieldValue("EMail Reply-To"), true, true) : email.getFieldValue("EMail Reply-To"))), elAppData);

        // The original date is used only when the received date is empty. When both are empty,
        // DateReceived is left out. Both must be non-null strings, because length() is called on
        // them directly.
        String dateReceived = email.getFieldValue("EMail Received Date");
        if(dateReceived.length() == 0)
            dateReceived = email.getFieldValue("EMail Orig Date");
        if(dateReceived.length() > 0)
        {
            // The stored date counts seconds since the epoch, so it is multiplied by 1000 for
            // Date. For example, "86400" becomes "1970-01-02T00:00:00.000Z" in GMT. A non-numeric
            // value makes Long.valueOf throw a NumberFormatException, which leaves this method
            // uncaught.
            Date dt = new Date(Long.valueOf(dateReceived).longValue()*1000);
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            dateReceived = formatter.format(dt);
            addField("Email:", "DateReceived", dateReceived, elAppData);
        }
        // Maps the stored priority onto ActiveSync importance: "1" becomes "0", "2" becomes "1"
        // and "3" becomes "2". Any other value passes through unchanged, and an empty one is then
        // dropped by addField.
        String importance = email.getFieldValue("EMail Priority");
        if("2".equals(importance))
            importance = "1";
        else if("3".equals(importance))
            importance = "2";
        else if("1".equals(importance))
            importance = "0";
        addField("Email:", "Importance", importance, elAppData);

        addField("Email:", "Read", email.getFieldValue("EMail Read"), elAppData);

        // Set the Follow-up Flag
        if ( asVersion > 25 )
        {
            // A normal change always gets a Flag element, empty when no follow-up status is
            // stored. A read-only change gets a Flag only when a follow-up status exists.
            String followup = email.getFieldValue("EMail Flag status");
            Element elFlag = null;

            // Add the Flag element if the email has standard write change or the Flag Status is not empty.
            // If the Flag Status is empty, the change is on read status.
            // Don't send message Flag if it is readStatusOnlyChange. (i.e. This is a Read Status change only).
            if( !isReadStatusOnlyChange || !followup.isEmpty() )
                elFlag = ActiveSyncDTD.DTD.makeSubelement(elAppData, "Flag", "Email:");

            // Any non-empty stored status is sent as Status "2". The FlagType text is a device
            // message localized to sRes.userLocale.
            if( !followup.isEmpty() && elFlag != null )
            {
                ActiveSyncDTD.DTD.makeSubelement(elFlag, "Status", "Email:", "2");
                ActiveSyncDTD.DTD.makeSubelement(elFlag, "FlagType", "Email:", MsgResource.getDeviceMessage("NTS_FOLLOW_UP_FLAG_TEXT", sRes.userLocale));
            }
        }

        // default to plain text if the device didn't tell us anything
        String bodyType = "1";
        // -1 means no limit. The body helpers truncate only when the size is above -1, so 0 cuts
        // the body to nothing.
        int bodyTruncationSize = -1; // default to infinity
        // The MIME and HTML helpers add a preview only for a size greater than 0, so both -1 and 0
        // mean no preview.
        int bodyPreviewSize = -1; // default to no preview

        // With no options map, the mail is sent as untruncated plain text without a preview.
        if (null != options)
        {
            // MIMESupport == 2 requests a MIME body
            List<String> listMimeSupports = options.get("MIMESupport");
            // Only the first MIMESupport value is examined.
            if(null != listMimeSupports && !listMimeSupports.isEmpty() && "2".equals(listMimeSupports.get(0)))
            {
                bodyType = "4";
            }

            // AS 2.5 style truncation
    		List<String> listTruncation = options.get("Truncation");
    		// This legacy limit can be replaced below by a BodyPreferenceTruncationSize entry that
    		// matches the chosen body type.
    		if(null != listTruncation && !listTruncation.isEmpty() )
    			bodyTruncationSize =
    				ActiveSyncConstants.convertTruncationFieldToCharacters(listTruncation.get(0));

            // BodyPreference* fields
    		List<String> listBodyTypes = options.get("BodyPreferenceType");
    		// HTML ("2") wins over MIME ("4") whenever the client lists it, even when MIMESupport
    		// already chose MIME. If neither is listed, the earlier choice stays.
    		if(null != listBodyTypes && !listBodyTypes.isEmpty() )
    		{
    			// select preferred body type
                if (listBodyTypes.contains("2"))
                {
                    bodyType = "2";
                }
                else if (listBodyTypes.contains("4"))
                {
                    bodyType = "4"; // peer of MIMESupport == 2
                }

                // try to find related truncation size
    			List<String> listBodyTruncationSizes = options.get( "BodyPreferenceTruncationSize");
        		if (null != listBodyTruncationSizes && !listBodyTruncationSizes.isEmpty())
        		{
        		    // find the truncation size matching the selected body type
        		    int indexBodyPreference = listBodyTypes.indexOf(bodyType);
        		    // The type and size lists are matched by position. For types ["1","2"] and
        		    // sizes ["500","2000"], choosing "2" gives index 1 and a limit of 2000. A
        		    // missing index or a short size list keeps the previous limit.
        		    if(-1 != indexBodyPreference && indexBodyPreference < listBodyTruncationSizes.size())
        		    {
            		    // get related truncation size
        			    try{
        			    	// A size that cannot be parsed is only logged, and bodyTruncationSize
        			    	// keeps its earlier value.
        			    	bodyTruncationSize = Integer.parseInt( listBodyTruncationSizes.get(indexBodyPreference));
        			    } catch(Exception e){
        			        if(XLog.isLoggable( XLog.FINEST )) {
        			            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ConvertTSSActiveSyncEmail", "toActiveSyncEmail",
        			                    322, 0, "Could not locate the body truncation size in "+listBodyTruncationSizes+" for body type "+bodyType+" which is index "+indexBodyPreference+", so the default ("+bodyTruncationSize+") will be used", e);
        			        }
        			    }
        		    } else {
        		        if(XLog.isLoggable( XLog.FINEST )) {
        		            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ConvertTSSActiveSyncEmail", "toActiveSyncEmail",
        		                    329, 0, "Could not locate the body truncation size in "+listBodyTruncationSizes+" for body type "+bodyType+" which is index "+indexBodyPreference+", so the default ("+bodyTruncationSize+") will be used");
        		        }
        		    }
          		} else {
                    if(XLog.isLoggable( XLog.FINEST )) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ConvertTSSActiveSyncEmail", "toActiveSyncEmail",
                                308, 0, "Could not locate the body truncation size in "+listBodyTruncationSizes+" for body type "+bodyType+", so the default ("+bodyTruncationSize+") will be used");
                    }
        		}

        		// Preview sizes are looked up at the same index as the truncation size, and only
        		// when BodyPreferenceType was given.
        		List<String> listBodyPreview = options.get("BodyPreferencePreview");
                if (null != listBodyPreview && !listBodyPreview.isEmpty())
                {
                    // find the preview size matching the selected body type
                    int indexBodyPreference = listBodyTypes.indexOf(bodyType);
                    if(-1 != indexBodyPreference && indexBodyPreference < listBodyPreview.size())
                    {
                        // get related preview size
                        try{
                            bodyPreviewSize = Integer.parseInt( listBodyPreview.get(indexBodyPreference));
                        } catch(Exception e){
                            if(XLog.isLoggable( XLog.FINEST )) {
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ConvertTSSActiveSyncEmail", "toActiveSyncEmail",
                                    354, 0, "Could not locate the body preview size in "+listBodyPreview+" for body type "+bodyType+" which is index "+indexBodyPreference+" so no Preview will be included", e);
                            }
                        }
                    } else {
                        if(XLog.isLoggable( XLog.FINEST )) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ConvertTSSActiveSyncEmail", "toActiveSyncEmail",
                                361, 0, "Could not locate the body preview size in "+listBodyPreview+" for body type "+bodyType+" which is index "+indexBodyPreference+" so no Preview will be included");
                        }
                    }
                } else {
                    if(XLog.isLoggable( XLog.FINEST )) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ConvertTSSActiveSyncEmail", "toActiveSyncEmail",
                                340, 0, "Could not locate the body preview size in "+listBodyPreview+" for body type "+bodyType+", so no Preview will be included");
                    }
                }
    		}

        }

        // MIME decides both the attachment streaming below and which body branch runs.
        boolean isBodyMime = "4".equals( bodyType);

        // Attachments are written even for read-status-only changes, because the body skip further
        // down does not cover them.
        if (email.getAttachments().size() > 0)
        {
            // Versions after AS 2.5 use the "AirSyncBase:" namespace instead of "Email:"
            String nameSpace = "Email:";
            // asVersion is compared as the protocol version times ten, so 25 here is the 2.5
            // boundary.
            if (asVersion > 25) {
                nameSpace = "AirSyncBase:";
            }

            Element elAttachments = ActiveSyncDTD.DTD.makeSubelement(elAppData, "Attachments", nameSpace);

            Iterator<AttachmentObj> iterator = email.getAttachments().iterator();
            int countAttachmentsIncluded = 0;
            while (iterator.hasNext())
            {
                // plain attachment handling
                AttachmentObj attachment = iterator.next();

                // With a MIME body, each streamable attachment that has stream info is also queued
                // on the response, in iteration order, so it can be streamed along with the body.
                if (isBodyMime) {
                    // Collect streamable attachments for later streaming with the MIME body
                    if(attachment.isStreamable() && null != attachment.getStreamedDataInfo()) {
    	              // The list is created on first use and only added to afterwards, so entries
    	              // already placed on sRes by earlier calls are kept.
    	              if (null == sRes.bodyStreamedDataInfo) {
    	                  sRes.bodyStreamedDataInfo = new ArrayList<>();
    	              }
    	              sRes.bodyStreamedDataInfo.add(attachment.getStreamedDataInfo());
                    }
                }

                // add main attachment element and its children
                countAttachmentsIncluded++;
                // Every attachment gets the same child fields in both namespaces; only the element
                // names differ by version, as the inline comments show.
                Element elAttachment = ActiveSyncDTD.DTD.makeSubelement(elAttachments, "Attachment", nameSpace);
                addField(nameSpace, "DisplayName", attachment.getName(), elAttachment);
                // <AttName> is <FileReference> after AS 2.5
                addField(nameSpace, ( (asVersion > 25) ? "FileReference" : "AttName"),
                    attachment.getReferenceIdURLEncoded(), elAttachment);
                    // <AttMethod> is <Method> after AS 2.5; the value is always 1
                addField(nameSpace, ( (asVersion > 25) ? "Method" : "AttMethod"),
                    "1", elAttachment);
                    // <AttSize> is <EstimatedDataSize> after AS 2.5
                addField(nameSpace, ( (asVersion > 25) ? "EstimatedDataSize" : "AttSize"),
                    String.valueOf(attachment.getSize()), elAttachment);
                // for HTML MIME, but do not want to break non-MIME
                if (attachment.getIsEmbedded()) {
                    addField(nameSpace, "ContentId", attachment.getReferenceId(), elAttachment);
                }
                // IsInline is always written, as "1" for embedded attachments and "0" otherwise,
                // while ContentId appears only for embedded ones.
                addField(nameSpace, "IsInline", (attachment.getIsEmbedded() ? "1" : "0" ), elAttachment);
            }

            // Removes the Attachments element again when no Attachment child was counted.
            if (1 > countAttachmentsIncluded) {
                // empty attachments element not allowed
                elAppData.removeChild(elAttachments);
            }
        }


        // Stays -1 for read-status-only changes, because no body is written then.
        int bodySize = -1; // signals that the body (or lack of) was not handled

        // A read-status-only change carries no body, message class or code page. The device keeps
        // the content it already has.
        if(!isReadStatusOnlyChange) {
        	if (isBodyMime)
	        {
        	    // Check for presence of the Html text in DB record.
        	    boolean useHtmlText = false;
            	// The RFC822 builder gets the HTML part only when the record has non-empty HTML
            	// text.
            	if ( email.getFieldValue("Email Html Text").length() > 0 )
            	{
            	    useHtmlText = true;
            	}

	            // The MIME text is built in the server's default time zone. The message id
	            // computed above is passed to the builder.
	            String mimeData = ConvertTSSMime.toRFC822(email, devType, TimeZone.getDefault(),
	                    useHtmlText, id);

	            // add main body element and its children
	            if (asVersion > 25) {
	                // The size reported to the device comes from getMimeBodySize and can be larger
	                // than mimeData itself.
	                bodySize = addComplexBodyMIME(elAppData, email, mimeData, getMimeBodySize(email, mimeData), bodyPreviewSize);
	            }
	            else /* [asVersion <= 25] */{
	                // In the 2.5 form, the MIME goes into MIMEData. Its truncated flag is sent
	                // only when there is MIME text to go with it.
	                if (mimeData.length() > 0)
	                    // Truncated field added only if we have mime data
	                    ActiveSyncDTD.DTD.makeSubelement(elAppData,
	                        "MIMETruncated", "Email:", "0");
	                ActiveSyncDTD.DTD.makeSubelement(elAppData, "MIMEData",
	                    "Email:", mimeData);
	                bodySize = getMimeBodySize(email, mimeData);
	            }
	        }
	        else if ( "2".equals( bodyType))
	        {
	            if (asVersion > 25) {
	                // The HTML helper falls back to plain text on its own when no HTML is stored.
	                bodySize = addComplexBodyHTML(elAppData, email, bodyPreviewSize);
	            }
	            else /* [asVersion <= 25] */{
	                // AS 2.5 does not support HTML, so plain text is sent instead
	                bodySize = addSimpleBody( elAppData, email, bodyTruncationSize);
	            }
	        }
	        else // plain text handling
	        {
	            if (asVersion > 25) {
	                // Newer clients get a Body element with Type, Data and truncation info. 2.5
	                // clients get flat Body and BodyTruncated fields.
	                bodySize = addComplexBodyPlaintext(elAppData, email, bodyTruncationSize);
	            }
	            else /* [asVersion <= 25] */{
	                bodySize = addSimpleBody( elAppData, email, bodyTruncationSize);
	            }
	        }
        }

        // if pre-3.x apple device and the body is large
        // (after MIME and HTML support and truncation effects), don't compress
        if( devType.isDeviceSpecific(405)
                && bodySize > Configuration.NTS_AS_MAX_COMPRESSABLE_BODYSIZE_APPLE_2X.getInt() ) {
            // bodySize is the size after body selection and truncation. It stays -1 for read-only
            // changes, and the compression flag on the shared response is turned off only for this
            // device kind.
            if ( XLog.isLoggable( XLog.FINEST ) )
            {
            XLog.zIMPLfinest( "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                           "ConvertTSSActiveSyncEmail",
                           "toActiveSyncEmail",
                           495, 0,
                           "Email body size of "+bodySize+" is too large to compress for iPhone pre-Version 3.0 OS.  Disabling compression.");

            }

            sRes.useCompression = false;
        }

        // Only add the following fields if we have some change in the read status or standard write.
        if(!isReadStatusOnlyChange) {
            // Must run after the body: for meeting notices, getMessageClass also appends the
            // invitation elements into elAppData, ahead of MessageClass.
            String messageClass = getMessageClass(elAppData, email, devType, asVersion);
            ActiveSyncDTD.DTD.makeSubelement(elAppData, "MessageClass", "Email:", messageClass);
            // A fixed code page value is sent with every full change.
            addField("Email:", "InternetCPID", "65001", elAppData);
        }

        // ConversationId and the last-verb pair are added only from version 14.0 (140) onward.
        if (asVersion >= 140)
        {
            String conversationId = email.getFieldValue("EMail Conversation");
            if ( (null != conversationId) && (!conversationId.isEmpty()) )
                ActiveSyncDTD.DTD.makeSubelement(elAppData,
                    "ConversationId", "Email2:", conversationId);

            // The execution time is written only when a reply or forward is recorded, that is,
            // when the mapped verb is not "0".
            String lastVerbExecuted = convertRespondedTo2LastVerbExecuted(email.getFieldValue("Email RespondedTo"));
            if(!"0".equals(lastVerbExecuted)) {
                ActiveSyncDTD.DTD.makeSubelement(elAppData,
                        "LastVerbExecuted", "Email2:", lastVerbExecuted);

                // The time comes from the record's modification time, not from a separate response
                // date.
                String lastVerbExecutionTime = getLastVerbExecutionTime(email.getModTime());
                if(null != lastVerbExecutionTime && !lastVerbExecutionTime.isEmpty()) {
                    ActiveSyncDTD.DTD.makeSubelement(elAppData,
                        "LastVerbExecutionTime", "Email2:", lastVerbExecutionTime);
                }
            }
        }

        if ( XLog.isLoggable( XLog.FINEST ) )
        {
            XLog.zIMPLexiting( "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "ConvertTSSActiveSyncEmail",
                        "toActiveSyncEmail",
                        540, 0,
                        "collectionId="+collectionId
                        +", asCommand="+asCommand
                        +", isFetch="+isFetch
                        +", asVersion="+asVersion
                        +", options="+options
                        +", bodyType="+bodyType
                        +", bodyTruncationSize="+bodyTruncationSize
                        +", id="+id);
        }

        // The returned id is the same ServerId used above. For fetches it includes the collection
        // prefix even when no ServerId element was written.
        return id;
    }


    /**
     * Maps the database responded-to value to the ActiveSync LastVerbExecuted value:
     *
     *      not responded:      0 -> 0 (none)
     *      responded to:       1 -> 1 (reply to sender)
     *      responded all:      2 -> 3 (reply to all)
     *      forwarded:          3 -> 1 (reply to sender)
     *
     * @param respondedTo -> string valued db field
     * @return number in AS enum meaning
     */
    private static String convertRespondedTo2LastVerbExecuted(String respondedTo) {
        // Any value other than "1", "2" or "3", including null or empty, maps to "0". For example,
        // "2" becomes "3".
        String lastVerbExecuted = "0";

        if(null != respondedTo && !respondedTo.isEmpty()) {
            if("1".equals(respondedTo)) { // responded to
                    lastVerbExecuted = "1";
            } else if("2".equals(respondedTo)) { // resp to all
                    lastVerbExecuted = "3";
            } else if("3".equals(respondedTo)) { // forwarded
                    lastVerbExecuted = "1";
            }
        }

        return lastVerbExecuted;
    }

    // formatted from the mail's modification date
    private static String getLastVerbExecutionTime(TSSDate tssModDate) {
        String timeString = null;

        // A missing modification time, or one not after TSSDATE0, is replaced by the current time,
        // so the result is never null.
        if(tssModDate == null || !tssModDate.after(TSSDate.TSSDATE0)) // if no date is found then assume something is wrong
        {
            if(XLog.isLoggable( XLog.FINEST )) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ConvertTSSActiveSyncEmail", "getLastVerbExecutionTime",
                        595, 0, "Document mod date was null or zero, which is not expected.  Creating a mod time of now.");
            }
            tssModDate = new TSSDate();
        }

        // Same GMT millisecond format as DateReceived, for example
        // "2021-03-04T05:06:07.000Z"-style output from the record's date.
        SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        dateForm.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeString = dateForm.format(tssModDate.getDate());

        return timeString;
    }

    /**
     * Decides MessageClass. Plain mails get IPM.Note or a security variant, and mails with an
     * attached event are turned into invitation elements and get a schedule class.
     */
    private static String getMessageClass(Element elAppData, UpdateEMail email, DeviceType devType, int activeSyncVersion) {
    	TSSEvent event = email.getEvent();
    	boolean isEncrypted = false;
        boolean isSigned = false;
        boolean isPrivate = false;
    	String messageClass;

    	if (event == null)
    	{
    		messageClass = "IPM.Note";
    		// security flags for BlackBerry and secure PIM devices
        	if (devType.isBBDevice() || devType.isSecurePIMDevice())
        	{
        		// Any non-empty encrypt-pending value counts as encrypted, while the signed and
        		// private fields must be exactly "1".
        		String value = email.getFieldValue("X-IBM-ENCRYPT-PEND");

        		if (value != null && !value.isEmpty())
        			isEncrypted = true;

        		value = email.getFieldValue("X-IBM-SIGNED");
        		if ("1".equals(value))
        			isSigned = true;

        		value = email.getFieldValue("X-IBM-KEEPPRIVATE");
                if ("1".equals(value))
                    isPrivate = true;

        		if (isEncrypted || isSigned || isPrivate)
        		{
        			// The suffixes are appended in a fixed order: encrypted, then signed, then
        			// private. An encrypted and private mail gets the base plus
        			// ".Encrypted.Private".
        			StringBuilder customClass = new StringBuilder("IPM.Note.Traveler");
        			if (isEncrypted)
        			{
        				customClass.append(".Encrypted");
        			}
        			if (isSigned)
        			{
        				customClass.append(".Signed");
        			}

        			if (isPrivate)
        			{
        			    customClass.append(".Private");
        			}
        			messageClass = customClass.toString();
        		}
        	}
        	// S/MIME message classes
        	boolean isSMIMEMultipart = false;
        	// The S/MIME class replaces any security class chosen above. It needs the full-MIME
        	// flag "1" together with either the S/MIME encrypted flag or the signed flag set to
        	// "1".
        	if (null != email.getFieldValue("Email Stream Full Mime")
        	        && (null != email.getFieldValue("Email S/MIME Encrypted")
        	        || null != email.getFieldValue("Email S/MIME Signed") ))
        	{
        		if ("1".equals(email.getFieldValue("Email Stream Full Mime")) && ("1".equals(email.getFieldValue("Email S/MIME Encrypted")) || "1".equals(email.getFieldValue("Email S/MIME Signed"))))
        		{
        			String contentType = email.getFieldValue("EMail Content-Type");
        			// The content type is compared in lower case, so "Multipart/Signed" also
        			// selects the MultipartSigned class.
        			if (contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/signed"))
        			{
        				isSMIMEMultipart = true;
        			}
        			StringBuilder customClass = new StringBuilder("IPM.Note");
        			if (isSMIMEMultipart)
        			{
        				customClass.append(".SMIME.MultipartSigned");
        			}
        			else
        			{
        				customClass.append(".SMIME");
        			}

        			messageClass = customClass.toString();
        		}
        	}
    	}
    	else
    	{
    		// The converter writes the meeting fields into elAppData as a side effect. The class
    		// returned comes only from the notice type.
    		TSSEvent2ActiveSyncInvitationConverter conv = new TSSEvent2ActiveSyncInvitationConverter(event, elAppData, activeSyncVersion, devType);

    		conv.convert();

    		// The notice type character is split into a method and a status by NoticeEvent, and
    		// only those two numbers decide the class.
    		messageClass = noticeTypeToMessageClass(event.getNoticeType());
    	}
    	if ( XLog.isLoggable( XLog.FINEST ) )
    	{
    		XLog.zIMPLexiting( "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                    "ConvertTSSActiveSyncEmail",
                    "getMessageClass",
                    733, 0,
                    messageClass );
    	}

		return messageClass;
    }

    /**
     * A reply with status 12 gives Resp.Neg, status 11 gives Resp.Tent, and any other status gives
     * Resp.Pos. A cancel gives Canceled. Every other method, including unknown ones, gives
     * Meeting.Request.
     */
    private static String noticeTypeToMessageClass(char noticeType)
    {
        switch (NoticeEvent.getMethodType(noticeType))
        {
            case 3: // reply
	            switch (NoticeEvent.getStatusType(noticeType))
	            {
	            	case 11: // tentative
	            		return "IPM.Schedule.Meeting.Resp.Tent";
	            	case 12: // declined
		            	return "IPM.Schedule.Meeting.Resp.Neg";
	            	default:
		            	return "IPM.Schedule.Meeting.Resp.Pos";
	            }
		    case 5: // cancel
		    	return "IPM.Schedule.Meeting.Canceled";
	    	default:
	    		return "IPM.Schedule.Meeting.Request";
        }
    }

    /**
     * Prefers the stored size field when the record has one. Otherwise it falls back to the length
     * of the generated MIME string.
     */
    private static int getMimeBodySize( UpdateEMail ue, String mimeData) {
        // pull in original mime size if available
        RawValue rw = ue.findFieldValue( -278);
        return (null==rw) ? mimeData.length() : rw.toInt(); // default to mime data length
    }


    /**
     * Returns the length of the plain text actually sent, or 0 when the body is empty.
     */
    private static int addComplexBodyPlaintext(Element elAppData, UpdateEMail email, int bodyTruncationSize) {
        // add main body element and its children
        Element elBody = ActiveSyncDTD.DTD.makeSubelement(elAppData, "Body", "AirSyncBase:");

        // First, are we going to truncate the data we send back?
        String body = email.getFieldValue("EMail Text");
        // Example: with a limit of 100 and a 250-character body, Truncated is "1",
        // EstimatedDataSize is "250", and 100 characters are sent. With a limit of 0, the
        // truncation fields are written but no Type or Data follows.
        if ( (-1 < bodyTruncationSize) && (body.length() > bodyTruncationSize) )
        {
            addField("AirSyncBase:", "Truncated", "1", elBody);
            addField("AirSyncBase:", "EstimatedDataSize", Integer.toString(body.length()), elBody);
            body = body.substring(0, bodyTruncationSize);
        }

        // An empty body leaves only an empty Body element, plus any truncation fields written
        // above.
        if ( !body.isEmpty() )
        {
            // body type plain text
            addField("AirSyncBase:", "Type", "1", elBody);

            // invitations get a trailing CRLF
            if ( (email.getEvent() != null) && !body.endsWith("\r\n")) {
                // The CRLF is added after truncation, so a truncated invitation body can be two
                // characters longer than the limit.
                body = body + "\r\n";
            }

            // avoid corruption of the device's UTF-8 parser by never sending invalid chars
            body = bodyUTF8Hack(body);

            // The Data value is the cleaned text, whose length is what this method returns.
            addField("AirSyncBase:", "Data", body, elBody);
        }

        return body.length();
    }

    // Replaces code points in the range 0xD800 to 0xDEFF (surrogates) with the replacement character 0xFFFD
    private static String bodyUTF8Hack(String body)
    {
        // Null and empty strings are returned as they are.
        if (null == body || body.isEmpty()) {
            return body;
        }

        try
        {
            // codePointAt joins a valid high and low surrogate pair into one code point above
            // 0xFFFF, so only unpaired surrogate chars in this range are replaced. Each
            // replacement swaps one char for one char, so the length stays the same.
            int minCharInvalid = 0xd800;
            int maxCharInvalid = 0xdeff;

            // The extra 100 of capacity only reserves room; the replacement never makes the text
            // longer.
            StringBuilder sb = new StringBuilder( body.length() + 100 );
            boolean bFoundInvalidCharacter = false;

            int cCount;
            for(int i = 0; i < body.length(); i+=cCount)
            {
                // The loop steps by the char count of each code point, so a surrogate pair is
                // copied as one unit.
                int c = body.codePointAt(i);
                cCount = Character.charCount(c);

                // it's easier to look at the code point directly than the char(s)
                if ( minCharInvalid <= c && c <= maxCharInvalid) {
                    if (XLog.isLoggable(XLog.FINE))
                    {
                        XLog.zIMPLfine( "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                            "ConvertTSSActiveSyncEmail",
                            "bodyUTF8Hack",
                            856, 0,
                            "Detected an invalid UTF-8 code point "+body.codePointAt(i)+" (0x"+Integer.toHexString(body.codePointAt(i))+") with character count "+cCount+" at index "+i+"/"+body.length()+".  It will be replaced with the UTF-8 replacment character (0xFFFD).  See SPR JSDS8TGMU7.");
                    }
                    bFoundInvalidCharacter = true;
                    // Each invalid unit becomes one U+FFFD.
                    sb.append('\uFFFD');
                } else {
                    // continue chars processing
                    sb.append(body.substring(i, i+cCount));
                }
            }

            // When nothing was replaced, the original string is returned and the copy is
            // discarded.
            return bFoundInvalidCharacter ? sb.toString() : body;
        }
        catch ( Exception e )
        {
            // On any error the whole body is logged and returned unchanged, so callers always get
            // a string back.
            if ( XLog.isLoggable(XLog.SEVERE)) {  XLog.zIMPLerror( "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                 "ConvertTSSActiveSyncEmail",
                 "bodyUTF8Hack",
                 881, 0,
                 "Exception trying to check the body for invalid UTF-8 characters.  body="+body,
                 e);
            }

            return body;
        }
    }


    /**
     * Writes the MIME as one Body of Type 4 that is never marked truncated. It returns the size
     * given to it, not the length of mimeData.
     */
    private static int addComplexBodyMIME(Element elAppData, UpdateEMail email,
            String mimeData, int bodySize, int bodyPreviewSize) {
        // add main body element and its children
        Element elBody = ActiveSyncDTD.DTD.makeSubelement(elAppData, "Body", "AirSyncBase:");

        // MIME data is never truncated
        addField("AirSyncBase:", "Truncated", "0", elBody);
        // EstimatedDataSize is left out when the size is 0 or negative.
        if(0 < bodySize)
        {
            addField("AirSyncBase:", "EstimatedDataSize",
               Integer.toString(bodySize), elBody);
        }
        addField("AirSyncBase:", "Type", "4", elBody);
        addField("AirSyncBase:", "Data", mimeData, elBody);

        // preview string for MIME body
        if( 0 < bodyPreviewSize ) {
            String bodyPreview = email.getFieldValue("EMail Text");
            if(!bodyPreview.isEmpty()) {
                // The preview is the plain text, cut to bodyPreviewSize characters. For a size of
                // 255 and a 1000-character text, the first 255 characters are sent.
                if(bodyPreview.length() <= bodyPreviewSize){
                    addField("AirSyncBase:", "Preview", bodyPreview, elBody);
                } else {
                    addField("AirSyncBase:", "Preview", bodyPreview.substring(0, bodyPreviewSize), elBody);
                }
            }
        }

        return bodySize;
    }

     /**
      * Sends the stored HTML as Type 2 when it exists. Otherwise it sends the plain text as Type
      * 1. Neither one is ever truncated.
      */
     private static int addComplexBodyHTML(Element elAppData, UpdateEMail email, int bodyPreviewSize) {
         // add main body element and its children
         Element elBody = ActiveSyncDTD.DTD.makeSubelement(elAppData, "Body", "AirSyncBase:");
         // HTML body is never truncated
         addField("AirSyncBase:", "Truncated", "0", elBody);

         String body =  email.getFieldValue("Email Html Text"); // may be null;

         // Both null and empty HTML fall through to the plain-text branch.
         if ( (null != body) && (1 <= body.length()) ) {
             if(!body.isEmpty()) {
                 addField("AirSyncBase:", "EstimatedDataSize", Integer.toString(body.length()), elBody);
                 addField("AirSyncBase:", "Type", "2", elBody);
                 addField("AirSyncBase:", "Data", body, elBody);
             }

             // preview string for HTML body
             if( 0 < bodyPreviewSize ) {
                 String bodyPreview = email.getFieldValue("EMail Text");
                 if(!bodyPreview.isEmpty()) {
                     if(bodyPreview.length() <= bodyPreviewSize){
                         addField("AirSyncBase:", "Preview", bodyPreview, elBody);
                     } else {
                         addField("AirSyncBase:", "Preview", bodyPreview.substring(0, bodyPreviewSize), elBody);
                     }
                 }
             }
         } else {
             // we have plain as fallback
             if ( XLog.isLoggable( XLog.FINEST ) ) {
                 XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ConvertTSSActiveSyncEmail", "addComplexBodyHTML",
                         950, 0, "No HTML content, so sending back plain text instead");
             }

            // No preview is added in this fallback, because the plain text itself is the Data.
            body =  email.getFieldValue("EMail Text");
            if ( !body.isEmpty() )
            {
                addField("AirSyncBase:", "EstimatedDataSize", Integer.toString(body.length()), elBody);
                addField("AirSyncBase:", "Type", "1", elBody);
                addField("AirSyncBase:", "Data", body, elBody);
            }
         }

          // Returns the length of the HTML or plain text chosen above, not including the preview.
          return body.length();
     }


    /**
     * Writes the 2.5 layout: flat Email: fields directly under ApplicationData, with no Body
     * wrapper.
     */
    private static int addSimpleBody(Element elAppData, UpdateEMail email, int bodyTruncationSize) {
        // AS 2.5 style body
        String body = email.getFieldValue("EMail Text");

        // When truncating, BodySize carries the original length. For a 300-character body and a
        // limit of 200, BodySize is "300" and 200 characters are sent.
        if(bodyTruncationSize > -1 && body.length() > bodyTruncationSize) {
            addField("Email:", "BodyTruncated", "1", elAppData);
            addField("Email:", "BodySize", Integer.toString(body.length()), elAppData);
            body = body.substring(0, bodyTruncationSize);
        }
        else if(body.length() > 0)
        {
            // Always set body truncation even if not truncated
            addField("Email:", "BodyTruncated", "0", elAppData);
        }

        // avoid corruption of the device's UTF-8 parser by never sending invalid chars
        body = bodyUTF8Hack(body);
        // An empty body writes no Body and no BodyTruncated element, and the method returns 0.
        addField("Email:", "Body", body, elAppData);
        return body.length();
    }

    // Adds the element only when the value is non-empty.
    private static void addField(String namespace, String fieldName,
            String fieldValue, Element parent)
    {
        // fieldValue must not be null; an empty value adds nothing.
        if(fieldValue.length() > 0)
            ActiveSyncDTD.DTD.makeSubelement(parent, fieldName, namespace, fieldValue);
    }

    /**
     * Writes a Delete, or a SoftDelete for records removed by the device filter, and returns the
     * bare device record id without a collection prefix.
     */
    public static String toActiveSyncEmailDelete(ActionObject ao, Element changes) {
        String deleteType = "Delete";
        // Only plain record deletes are checked for the filter flag. Every other action type
        // always produces Delete.
        if(ao.getActionType() == ActionConstants.ACTION_DELETE_RECORD) {
            ActionDeleteRecord delRec = new ActionDeleteRecord(ao);
            if(delRec.isDeletedByDeviceFilter()) {
                deleteType = "SoftDelete";
            }
        }

        Element elDelete = ActiveSyncDTD.DTD.makeSubelement(changes, deleteType, "AirSync:");
        // This is the same id form used for changes in toActiveSyncEmail, so the device can match
        // it to an earlier ServerId.
        String id = ao.getDeviceRecordID().getValue();
        ActiveSyncDTD.DTD.makeSubelement(elDelete, "ServerId", "AirSync:", id);
        return id;
    }


    // converts the raw RFC822 request body of a SendMail into an outbox mail
    public static UpdateEMail fromActiveSyncSendMail(NTSServletRequestSerializable sReq, SessionInfo session)
        throws MessagingException, IOException {
        // The new record is stamped with the current time and placed in the folder named "Outbox".
        TSSDate modTime = new TSSDate();
        String folder = "Outbox";

        // The raw request body is parsed as RFC822, with no file buffer passed.
        UpdateEMail ue = ConvertTSSMime.fromActiveSyncRFC822(sReq.body, null, /* fBuffer */
            modTime, folder, session, sReq);

        return ue;
    }

    /**
     * Turns an address list into comma-joined display names. Null or empty input gives "".
     */
    protected static String parseDisplayNames(String addressList) {
        if (addressList != null && addressList.length() >= 1) {
            StringBuilder displayNames = new StringBuilder();
            // The list is encoded before it is split on commas and semicolons, and each token is
            // decoded back and trimmed before it is parsed.
            StringTokenizer st = new StringTokenizer(ConvertTSSMime.simpleEncode(addressList), ",;");
            while (st.hasMoreTokens()) {
                String personalName = null;
                String address = ConvertTSSMime.simpleDecode(st.nextToken()).trim();
                try {
                    InternetAddress inetAddr = new InternetAddress(address, false);
                    personalName = inetAddr.getPersonal();
                    if (personalName == null) {
                        personalName = inetAddr.getAddress();
                        int domain;
                        if ((domain = personalName.indexOf('/')) > -1)
                            personalName = personalName.substring(0, domain);
                        else if ((domain = personalName.indexOf('@')) > -1)
                            personalName = personalName.substring(0, domain);
                    }
                } catch (AddressException ae) {
                    // An unparsable token is cut at its first '/' when it has one, and otherwise
                    // kept whole.
                    int domain;
                    if ((domain = address.indexOf('/')) > -1)
                        personalName = address.substring(0, domain);
                    else
                        personalName = address;
                }
                // Names are joined with a bare comma and no space.
                if (personalName != null) {
                    if (displayNames.length() > 0)
                        displayNames.append(',');
                    displayNames.append(personalName);
                }
            }
            return displayNames.toString();
        } else {
            return "";
        }
    }
}
