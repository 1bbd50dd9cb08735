package com.pelrara.sync.caf.filters;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.AttachmentsFilter;
import com.pelrara.sync.caf.AuthToken;
import com.pelrara.sync.caf.BackEndRegistry;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSessionManager;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.MimeCodec;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.devcap.DevCapCollection;
import com.pelrara.sync.caf.devcap.DeviceCapabilitiesWrapper;
import com.pelrara.sync.caf.hook.AttachmentHookHolder;
import com.pelrara.sync.caf.hook.TravelerAttachmentOutput;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Filter that rewrites e-mail and contact items as they pass through, encoding attachments into
 * MIME or listing them as stripped, and cutting the body down to the device's size limits.
 */
public class GetAttachmentsFilter extends AbstractGetFilter {
	// Current authorization token
	protected final AuthToken fAuthToken;
	
	// Reference to back-end monitor
	protected final AbstractBackEndMonitor fBackendMon;
	// Filter object for attachments for this session
	protected AttachmentsFilter fFilter;
	// Body truncation size
	protected int fTruncateSize = -1;
	// Max object size for devices
	protected long fMaxObjSize;
	// Locale
	protected Locale usersLocale;
	
	// Max body size
    protected int fMaxBodySize = -1;
	    
	// Constructor.
	public GetAttachmentsFilter(IEnumObject src, GetFilterInfo fi) {
		// super() runs first because the session field read below is set up there.
		super(src, fi);		

		// Get reference to back-end monitor
		fBackendMon = BackEndRegistry.getInstance().lookupBackEndMonitor();
		fAuthToken = fi.getAuthToken();
		
		//if session is null, get it from the session manager
		// Set up handling based on the session 
		if (session == null && fAuthToken instanceof CAFSessionToken) {
			// Only tried when the token is a CAFSessionToken; with any other token the session
			// stays null and the size fields keep their defaults of -1, 0 and null.
			session = CAFSessionManager.getInstance().getSession((CAFSessionToken)fAuthToken);
		}
		
		if (session != null) {
			// With no session truncate size the call gives -1, which later means "no truncation
			// size, use the object-size budget".
			fTruncateSize = session.getTruncateBodySize(-1);
			fMaxObjSize   = session.getDeviceMaxObjectSize();
			usersLocale   = session.getLocale();
			
			// Get filter object for attachments
			fFilter = session.getAttachmentsFilterObject();
		
            // If present, use the device's maximum size for the content of the message/rfc822 Body.
            if  (DeviceCapabilitiesWrapper.getInstance().getDevCollection() != null){
            	
        		// fMaxBodySize stays -1 when no device collection or no matching user agent is
        		// found; it is only used when greater than zero.
        		DeviceCapabilitiesWrapper devCapsW = DeviceCapabilitiesWrapper.getInstance();
        	 	DevCapCollection col = devCapsW.getDevCollection().getDeviceCapsForUserAgent(session.getUserAgent());
        	 	
           	 	if (col != null) {
        	 	 	fMaxBodySize = col.getDeviceMaxSize("message/rfc822", "Body");
             	}
            }
		}
		
	}
    
    // Given a file name, return its extension
    protected String ExtensionOf(String filename) {
    	// The dot must be followed by at least one character, so "a." and "file" both give
    	// "noext", while "a.b.pdf" gives "pdf".
    	int indexOfDot = filename.lastIndexOf('.');
    	if (indexOfDot != -1 && indexOfDot+1 < filename.length())
    		return filename.substring(indexOfDot+1);
    	else
    		return "noext";
    }

	// Do processing of an individual item 
	private void attachmentHandling(SyncObj pItem) {
		// Any exception is logged and swallowed, so one bad item never stops the chunk; the item
		// then goes on unmodified or partly modified.
		try {
			// Look at only e-mails &contacts
			if (pItem == null || (pItem.getInformationType() != ActionConstants.FIELD_TYPE_EMAIL_ID &&
										pItem.getInformationType() != ActionConstants.FIELD_TYPE_CONTACT_ID)) {
				// The FINEST check only guards the log call; the method returns whether or not
				// logging is on.
				if (!XLog.isLoggable(XLog.FINEST)) return;
				XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "attachmentHandling", 146, 0,"Not an email/contact");
				return;
			}

			// order in email is BOUNDARY, HEADER, BODY, BOUNDARY, ATTACHMENT, BOUNDARY, ATTACHMENT, BOUNDARY, FOOTER
			List<AttachmentObj> attachments = pItem.getAttachmentList();
			if (attachments == null || attachments.isEmpty()) {
				//we were called unnecessarily, log and return
				if (!XLog.isLoggable(XLog.FINEST)) return;
				XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "attachmentHandling", 155, 0,"No attachments");
				return;
			}

			// Do contact attachments
			if (pItem.getInformationType() == ActionConstants.FIELD_TYPE_CONTACT_ID) {
				// Contacts take a separate path and keep their attachment list.
				processContactAttachment(pItem);
				return;
			}

			/***************************************
			 * Handle the email attachment case
			 ***************************************/

			// Get the dataObj
			ActionDataObj dataObj = pItem.getData();
			if (dataObj == null) {
				if (!XLog.isLoggable(XLog.SEVERE)) return;
				XLog.zIMPLerror("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "attachmentHandling", 171, 0,"dataObj is null:" + pItem.getLGUID());
				return;
			}

			// Compute the amount of data that will be taken up by the header, and
			// subtract that amount from our max object size. We will approximate
			// the headers at 2000 characters
			int toFieldsLength = 0;
			RawValue toField = dataObj.getFieldValue(-237);
			if (toField != null)
				toFieldsLength += toField.toString().length();
			RawValue ccField = dataObj.getFieldValue(-238);
			if (ccField != null)
				toFieldsLength += ccField.toString().length();
			RawValue bccField = dataObj.getFieldValue(-239);
			if (bccField != null)
				toFieldsLength += bccField.toString().length();
			
            // Budget left for the body after approximating the headers, footer and recipients:
            // with fMaxObjSize 10000 and 500 characters of To/Cc/Bcc it is 10000 - 2500 = 7500,
            // and it never goes below zero.
            long adjustedMaxObjSize=0;
			
			// give 1000 for the header and 1000 for footer
			if ((toFieldsLength+2000) > fMaxObjSize){
				adjustedMaxObjSize = 0;
			}else{
				adjustedMaxObjSize = (fMaxObjSize - (toFieldsLength+2000));
			}
			int maxBodySize = fTruncateSize;
			
            // A negative truncate size means none is configured, so the budget is used as is;
            // otherwise the smaller of the two wins.
            if (maxBodySize < 0) {
                maxBodySize = (int) adjustedMaxObjSize;
            }
            else {
                if(adjustedMaxObjSize < maxBodySize){
                    maxBodySize = (int)adjustedMaxObjSize;
                }
            }
		    // The truncation size is taken as the smaller of the device's truncation size and the maximum rfc822 content size.
            if (maxBodySize > fMaxBodySize && fMaxBodySize >0){
                    // Take the smaller
            	 maxBodySize = fMaxBodySize;
            }
		    if (XLog.isLoggable(XLog.FINEST)) {
		    	XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "attachmentHandling", 233, 0,"toFieldsLength: " + toFieldsLength + 
				  		" adjustedMaxObjSize: " + adjustedMaxObjSize +
				  		" fMaxObjSize: " + fMaxObjSize +
					  	" maxBodySize: " + maxBodySize);
		    }
			// Encode all the attachments
			int attachmentsFieldLength = encodeAttachments(pItem, !fFilter.getAttachments(), maxBodySize);
            // A positive length means a MIME attachments field (-236) was added by
            // encodeAttachments.
            if (attachmentsFieldLength > 0) {
            	
				// When the MIME part is over the budget, the field just added is removed by
				// position and the item is encoded again with everything stripped, which writes a
				// text body, or a new MIME field when an invitation remains. TruncAtt is removed as well.
				if (attachmentsFieldLength > adjustedMaxObjSize) {
						// Too large: drop the MIME attachments field and strip all attachments
						int index = dataObj.getFieldNamesList().indexOf(-236);
						dataObj.getFieldNamesList().remove(index);
						dataObj.getFieldValuesList().remove(index);	
						attachmentsFieldLength = encodeAttachments(pItem, true, maxBodySize);
						pItem.getData().removeField("X-IBM-TruncAtt");
				}
				if (attachmentsFieldLength > 0) {
					String newContentType = null;

					switch (pItem.getAttachmentsType()) {
						case 1 :
							newContentType = "multipart/mixed; boundary=" + MimeCodec.getSeparator(pItem.getLGUID()) + "\r\n";
							break;
						case 2 :
							newContentType = "multipart/alternative; boundary=" + MimeCodec.getSeparator(pItem.getLGUID()) + "\r\n";
							break;
						default :
							if (!XLog.isLoggable(XLog.FINE)) break;
							XLog.zIMPLfine("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "attachmentHandling", 279, 0,"Bad attachments type: " + pItem.getAttachmentsType());
							break;
					}

					// A null content type leaves the item's fields as they are. Otherwise the
					// item's content type becomes multipart, and the old body (-243) and -276 are
					// removed because the body now lives inside the MIME field.
					if (newContentType != null) {
						// Set the Content Type
						dataObj.setFieldValue(-255, new RawValue(newContentType));
						dataObj.removeField(-276);
						dataObj.removeField(-243);
					}
					
				}
			}
			// Clearing the list means the attachments are not handled a second time.
			pItem.setAttachmentList(null);
		}
		catch (Exception ex) {
			// Log any exception and continue.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "attachmentHandling", 308, 0,ex);
			}
		}
	}

	// This is true if we should add the X-IBM-TruncBody header. In other words,
	// true if the body field / email (without attachments) is truncated
	protected boolean addBodyTruncatedHeader() {
		// True only when a positive truncate size is set and it is below the device's rfc822 body
		// limit, or no limit is known (-1).
		return fTruncateSize > 0 && ( fTruncateSize < fMaxBodySize || fMaxBodySize == -1) ;
	}
		
	// Encode the non-stripped attachments into the email object
	// return the total number of bytes used for attachement

	protected int encodeAttachments(SyncObj pItem, boolean stripAll, int maxBodySize) {
		List<AttachmentObj> attachments = pItem.getAttachmentList();

		// Get the dataObj
		ActionDataObj dataObj = pItem.getData();
		List<Object> names = dataObj.getFieldNamesList();
		List<Object> values = dataObj.getFieldValuesList();

		
		// Get the email, if one is present, otherwise initialize to empty
		// buffer
		int emailTextIndex = names.indexOf(-243);
		String emailText = null;
		if (emailTextIndex != -1) {
			RawValue v = (RawValue) values.get(emailTextIndex);
			emailText = v.toString();
		} else {
			emailText = "";
		}
		
		StringBuilder emailBuffer = new StringBuilder(emailText);
		StringBuilder attachmentsBuffer = new StringBuilder();
		StringBuilder strippedAttachmentsBuffer = new StringBuilder();
		
		boolean strippedAny = false;
		int includedSize = 0;
		
		// Requires fAuthToken to be a CAFSessionToken with a live session, or this throws;
		// attachmentHandling catches it.
		String userAgent = CAFSessionManager.getInstance().getSession((CAFSessionToken)fAuthToken).getUserAgent();
		
		boolean strippedBelowMax = false;
		int totalAttachmentSize = 0;
		int syncableAttachmentSize = 0;
		boolean isHtmlMail = false;
		RawValue rvContentType = dataObj.getFieldValue(-255);
		
		if(rvContentType!=null){
			// HTML mail uses "<br>" as the line separator in the stripped listing; all other mail
			// uses CRLF.
			if ( rvContentType.toString().startsWith("text/html") ){
				isHtmlMail = true;
			}
		}
    
		for (int j = 0; j < attachments.size(); j++) {
			AttachmentObj attachment = attachments.get(j);
			totalAttachmentSize += attachment.getSize();
			// Meeting invites are always encoded to MIME; other attachments only
			// when not stripping all and their data is present
			String contentType = attachment.getMimeType();
			boolean isInvitation = null != contentType && contentType.toLowerCase(Locale.ENGLISH).startsWith("text/calendar");
			// Calendar invitations are encoded even when stripAll is set or no data is present.
			if (isInvitation || (stripAll!=true && attachment.hasData())) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "encodeAttachments", 437, 0,"Passing attachment " + attachment.getName());
				}
				TravelerAttachmentOutput tao = null;
				String hookId = AttachmentHookHolder.getInstance().getDefaultHookId();
				if (AttachmentHookHolder.getInstance().isEnabled(hookId)) {
					tao = AttachmentHookHolder.getInstance().decode(hookId, attachment, session.getUserId(),
							session.getDeviceId(), session.getLocale(), session.getProtocolType());
				}
				// A hook may veto an attachment; it is then listed among the stripped ones using
				// the hook's own text and not counted in the MIME size.
				if(null != tao && tao.getRemoveAttachment()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "encodeAttachments", 453, 0,"Attachment remove due to hook");
					}
					// The opening separator is written once, before the first stripped entry,
					// whichever path strips it.
					if (!strippedAny) {
						strippedAttachmentsBuffer.append(isHtmlMail ? "<br>" : "\r\n");
						strippedAttachmentsBuffer.append("~*~*~*~*~*~###~*~*~*~*~*~");
						strippedAny = true;
					}
					strippedAttachmentsBuffer.append(tao.getTruncationString());
				}
				else{
					attachment.mimeEncode(session, attachmentsBuffer, pItem.getLGUID());
					// Holds the running MIME length, so a value above zero means at least one
					// attachment was encoded.
					includedSize = attachmentsBuffer.length();		
				}
				
				if(null != tao){
					try {
						tao.close();
					} catch (IOException e) {
						// ignore
					}
				}
				continue;
			} 
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "encodeAttachments", 405, 0,"With isInvitation=" + isInvitation + ", stripAll=" + stripAll + " and attachment.hasData()=" + attachment.hasData() + ", stripping attachment " + attachment.getName());
			}
			
			// Start the stripped attachments list with the separator marker
			if (!strippedAny) {
				strippedAttachmentsBuffer.append(isHtmlMail ? "<br>" : "\r\n");
				strippedAttachmentsBuffer.append("~*~*~*~*~*~###~*~*~*~*~*~");
				strippedAny = true;
			}
			
			// Only attachments under the admin limit count toward the syncable size reported in
			// X-IBM-TruncAtt.
			if ( attachment.getSize() < fFilter.getAdminMaxSize() ){
				syncableAttachmentSize += attachment.getSize();
				strippedBelowMax = true;
			}
			
			// For Nokia devices, name calendar attachments meeting.ics
            strippedAttachmentsBuffer.append(isHtmlMail ? "<br>" : "\r\n");
            String tempAttachName = attachment.getName();
            if (userAgent != null && userAgent.startsWith("Nokia") && isInvitation) tempAttachName="meeting.ics";
 			strippedAttachmentsBuffer.append(MsgResource.getDeviceMessage("ESM_COMA_019", usersLocale, tempAttachName,
					Integer.valueOf(attachment.getSize())));
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "encodeAttachments", 479, 0,"Total attachment size=" + totalAttachmentSize + ", syncable attachment size=" + syncableAttachmentSize );
		}
		
		// Add header after if we have anything to attach
		if (strippedAny) {
			// The closing separator matches the opening one written before the first entry.
			strippedAttachmentsBuffer.append(isHtmlMail ? "<br>" : "\r\n");
			strippedAttachmentsBuffer.append("~*~*~*~*~*~###~*~*~*~*~*~");
		
			if ( strippedBelowMax )
				pItem.getData().setFieldValue("X-IBM-TruncAtt", new RawValue(syncableAttachmentSize));
		}
		
		// truncate the mail the maximuim for data plus stripped attachments
	    int truncateSize = 0 ; 
	    // The stripped listing has priority over body text: with maxBodySize 5000 and a
	    // 300-character listing, the body gets 4700 minus the truncation notice.
	    if(strippedAttachmentsBuffer.length() > maxBodySize){
	    	truncateSize = 0;
	    }else{
		    truncateSize = maxBodySize - strippedAttachmentsBuffer.length();
	    }
	    
	    if (XLog.isLoggable(XLog.FINEST)) {
	    	XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "encodeAttachments", 511, 0,"maxBodySize: " + maxBodySize + ", truncateSize: " + truncateSize + ", usersLocale: " + usersLocale);
	    }
	    
		String truncateString = "-"+MsgResource.getDeviceMessage("ESM_AUTH_010",usersLocale) + "\r\n";
		
		// make space for truncation string
		truncateSize -= truncateString.length();
		// truncateSize can be negative here; the body is then cut to zero length but still gets
		// the listing and the notice.
		if (emailBuffer.length() > truncateSize) {
			if (addBodyTruncatedHeader())
				pItem.getData().setFieldValue("X-IBM-TruncBody", new RawValue(emailBuffer.length()));
			emailBuffer.setLength( (truncateSize > 0) ? truncateSize : 0);
			emailBuffer.append(strippedAttachmentsBuffer);
			emailBuffer.append(truncateString);
		} else
			emailBuffer.append(strippedAttachmentsBuffer);

		if (includedSize > 0) {
			String contentType;
			if(null != rvContentType) {
				contentType = "Content-Type: " + rvContentType.toString() + "\r\n";
			}
			else {
				contentType = "Content-Type: text/plain; charset=UTF-8\r\n";
			}
			// The body becomes the first MIME part, placed ahead of the attachment parts already
			// in the buffer, and keeps the item's original content type.
			attachmentsBuffer.insert(0, "--" + MimeCodec.getSeparator(pItem.getLGUID())
					+ "\r\n" + contentType + "Content-Transfer-Encoding: 8bit\r\n\r\n"
					+ emailBuffer + "\r\n");

			// Add the final BOUNDARY at the end
			attachmentsBuffer.append("--");
			attachmentsBuffer.append(MimeCodec.getSeparator(pItem.getLGUID()));
			attachmentsBuffer.append("--\r\n");

			// Add to the data fields

			names.add(Integer.valueOf(-236));
			values.add(new RawValue(attachmentsBuffer.toString()));
			// The return value includes the body part and boundaries, so the caller compares the
			// whole MIME size with its budget.
			includedSize = attachmentsBuffer.length();
		}
		else{
			
			if (emailTextIndex != -1 ) { 
				// Replace BODY with new mail
				values.set(emailTextIndex, new RawValue(emailBuffer.toString()));
			}
			else {
				// Add BODY when missing
				names.add(Integer.valueOf(-243));
				values.add(new RawValue(emailBuffer.toString()));
			}
		}

		return includedSize;
	}

	// Return attachments as appropriate
	@Override
	public int Next(Object[] newchunk) throws CAFException {
		// Create a chunk of opaque objects with same length as output array
		Object[] chunk = new Object[ newchunk.length ];
		
		// Get next chunk of data
		int count = _source.Next(chunk);

		// Filter the items
		for (int i=0; i<count; i++) {
			// Only SyncObj entries are processed; other entries in the output are left unset.
			if (chunk[i] instanceof SyncObj && chunk[i] != null) {
				// We're dealing with a sync object, check the infotype
				SyncObj pItem = (SyncObj)chunk[i];
				
				if (pItem.getInformationType() != _getFilterInfo.getDatabaseURI().getInformationType()){
					// infotype does not match the requested one, add a debug message
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "Next", 621, 0,
								"The following SyncObj was filtered because its INFOTYPE does not match the query("+
								_getFilterInfo.getDatabaseURI().getInformationType());
					}
					// Items with a different infotype are left out of the chunk.
					newchunk[i] = null;
					continue;
				}
				
				// Put it in the array
				newchunk[i] = pItem;

				// Process attachments for email and contact
				if (pItem.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID ||
						pItem.getInformationType() == ActionConstants.FIELD_TYPE_CONTACT_ID)
					attachmentHandling(pItem);
			}
		}

		if (XLog.isLoggable(XLog.FINEST))
        {
			XLog.zIMPLexiting("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "Next", 635, 0,count);
        }

		// At end-of-file, return zero.
		// Otherwise, return something other than zero to indicate success.
		return count;
	}

	// Do processing to retrieve contact attachment
	protected void processContactAttachment(SyncObj syncObject) {
		// Only the first ContactPhoto that encodes to non-empty output is added as field -55. An
		// empty encoding clears the attachment list and the search goes on.
		List<AttachmentObj> attachments = syncObject.getAttachmentList();
		 
		 // Get the dataObj
	     ActionDataObj dataObj = syncObject.getData();
	     List<Object> names = dataObj.getFieldNamesList();
	     List<Object> values = dataObj.getFieldValuesList();
	        
		// Loop through looking for ContactPhoto attachment
		for (int j=0; j<attachments.size(); j++) {
		    AttachmentObj attachment = attachments.get(j);	
		    if ( "ContactPhoto".equalsIgnoreCase(attachment.getName())) {
				
		    	if ( attachment.getData() == null ){
		    		// The ContactPhoto data may be missing; log it before encoding
		    		if (XLog.isLoggable(XLog.SEVERE)){
		    			XLog.zIMPLerror("com.pelrara.sync.caf.filters", "GetAttachmentsFilter", "processContactAttachment",
								663, 0,
								"Trying to encode attachment with no data on Filename=" + attachment.getName()+ " " + syncObject);
		    		}
		    		
		    	}
				// Encode contact attachment as a single binary blob
				StringBuilder attachmentsBuffer = new StringBuilder();
				// Encoding is still tried when data is missing; the error above is only logged.
				MimeCodec.encode(attachment, session, attachmentsBuffer,false,false,false);
				
				// Add to data
				if (attachmentsBuffer.length() > 0) {
					names.add(Integer.valueOf(-55));
					values.add(new RawValue(attachmentsBuffer.toString()));
					break;
				}
				else syncObject.setAttachmentList(null);
			}
		}
	}

}
