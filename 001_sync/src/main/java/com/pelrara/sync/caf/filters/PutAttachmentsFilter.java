/*
 * Turns the content of email and contact items passing through a put filter into attachment
 * objects. Next compacts each chunk from the source to its Status and SyncObj entries and hands
 * emails and contacts to AttachmentHandling. For emails it cuts a tagged truncation block from the
 * body text and rebuilds the raw MIME content from its field and Content-Type. It then walks the
 * part tree with handleMimePart and handleMimeMultiPart, which collect attachments and report
 * whether a calendar notice was seen, so the HTML field can be dropped. For contacts,
 * processContactAttachment turns a base64 photo field into an attachment.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.MIMEUtil;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.MimeCodec;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.hook.AttachmentHookHolder;
import com.pelrara.sync.caf.hook.TravelerAttachmentOutput;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * Convert getfiltered attachments at the MIME layer into the Content Access Framework's attachment object.
 */
public class PutAttachmentsFilter extends AbstractPutFilter {
	
	/**
	 * Attachment file name, compared without case, that stays an attachment even when the email
	 * has HTML text.
	 */
	public static final String MEETING_ICS = "meeting.ics"; //$NON-NLS-1$	

	public PutAttachmentsFilter(IEnumObject pSource, PutFilterInfo pfi) {
		super(pSource, pfi);
	}

	/**
	 * Fills chunk with the kept entries packed to the front and returns how many; other entries,
	 * nulls among them, are dropped. If a whole chunk is dropped it reads again, so it returns
	 * zero or less only when the source returned that with nothing kept.
	 */
	public int Next(Object[] chunk) throws CAFException {
		SyncObj obj=null;		
		int count=0,j=0;
		do
		{
					
			count = _source.Next(chunk);	
			
			j = 0;
			for(int i = 0; i < count; i++) {
				if(chunk[i] instanceof Status) {
					chunk[j]=chunk[i];
					j++;
				}
				else if(chunk[i] instanceof SyncObj && chunk[i]!=null){
					obj = (SyncObj)chunk[i];
	
					if(obj.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID || obj.getInformationType() == ActionConstants.FIELD_TYPE_CONTACT_ID) {
						AttachmentHandling(obj);
					}
					chunk[j]=obj;
					j++;
				}
			}
			if(j == 0 && count <= 0)
				return count; 
					
		} while (j == 0);
	
		return j;
	}

	/**
	 * Changes the item in place; any exception is logged and swallowed, so the item goes on with
	 * whatever changes were made before the failure.
	 */
	private void AttachmentHandling(SyncObj pItem) {
		if(XLog.isLoggable (XLog.FINEST))
			XLog.zIMPLentering ("com.pelrara.sync.caf.filters", "PutAttachmentsFilter", "AttachmentHandling", 119,0);

		try {		
			if (pItem == null)
				return;
	
			if (pItem.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID 
					|| pItem.getInformationType() == ActionConstants.FIELD_TYPE_CONTACT_ID)
			{
				if(pItem.getInformationType() == ActionConstants.FIELD_TYPE_CONTACT_ID)
				{
					this.processContactAttachment(pItem);
					return;
				}
				ActionDataObj dataObj = pItem.getData();
				List<Object> names = dataObj.getFieldNamesList ();
				List<Object> values = dataObj.getFieldValuesList ();
				// Field -243 holds the body text; when it contains the tag, the item is marked as
				// truncated and the text from the tag through the end of a second tag is cut out.
				int textNdx = names.indexOf(-243);
				if (textNdx != -1) {
					RawValue value = (RawValue) values.get (textNdx);
					String emailText = value.toString();
					int beginningNdx = emailText.indexOf("~*~*~*~*~*~###~*~*~*~*~*~");
					if (beginningNdx != -1)
					{
						dataObj.setFieldValue("X-IBM-TruncAtt", new RawValue(true));
						// define truncation metadata ending tag
						int endingNdx = emailText.indexOf("~*~*~*~*~*~###~*~*~*~*~*~", beginningNdx + "~*~*~*~*~*~###~*~*~*~*~*~".length());
						// With no second tag, the text is cut from the first tag to its end.
						if (endingNdx == -1)
							endingNdx = emailText.length();
						// remove what we won't send
						int len = "~*~*~*~*~*~###~*~*~*~*~*~".length();
						if (beginningNdx >= 2 && emailText.charAt(beginningNdx - 2) == '\r' && emailText.charAt(beginningNdx - 1) == '\n')
						{
							// also drop the line break in front of the tag
							len += 2;
							beginningNdx -= 2;
						}
						// Example: "Hi\r\n" + tag + "x" + tag + "bye" becomes "Hibye", because the
						// line break before the first tag is included in the cut.
						emailText = emailText.substring(0, beginningNdx) + (endingNdx == emailText.length() ? "" : emailText.substring(endingNdx + "~*~*~*~*~*~###~*~*~*~*~*~".length()));
						values.set(textNdx, new RawValue(emailText));
					}
				}
	
				ArrayList<AttachmentObj> attachments = new ArrayList<AttachmentObj>();
				// the part contents are in MIME format
				int attachmentIndex = names.indexOf(-236);
				// Without field -236 there is no MIME content to scan, so no attachment list is
				// set.
				if (attachmentIndex == -1)
				{
					return;
				}
				RawValue attachmentRV = (RawValue) values.get (attachmentIndex);
	
				// Retrieve the Content-Type
				int contentTypeIndex = names.indexOf(-255);
				if (contentTypeIndex == -1){
					if(XLog.isLoggable (XLog.FINE))
						XLog.zIMPLfine ("com.pelrara.sync.caf.filters", "PutAttachmentsFilter", "AttachmentHandling", 199,0, "No content-type on email:"+ pItem.getLGUID());
					return;
				}
	
				RawValue value = (RawValue) values.get (contentTypeIndex);
				// if we have text plain then ignore the attachment mime part..
				if(!("text/plain").equalsIgnoreCase(value.toString()))
				{	
					// An empty MIME field sets no attachment list; otherwise the list is set even
					// if no part qualifies.
					if (attachmentRV.getLength() > 0)
					{
						boolean hasHtmlText = false;
	
						// Now check if there is html part
						hasHtmlText = names.indexOf(-276) != -1;
						InternetHeaders headers = new InternetHeaders();
	
						headers.addHeader("Content-Type", value.toString()); //$NON-NLS-1$
						// The part is rebuilt from the stored bytes with the item's own
						// Content-Type as its only header, so any multipart boundary comes from
						// that value.
						MimeBodyPart mdp = new MimeBodyPart(headers, attachmentRV.getByteArray());
						// Now process the attachment MIME part.
						boolean removeRichText = handleMimePart(mdp, attachments, hasHtmlText, pItem);						
						// The HTML field is dropped only when a calendar notice part was found and
						// the device is not an Outlook one.
						if((!session.getTssDeviceType().isOutlookDevice()) && removeRichText)
							pItem.getData().removeField(-276);
						pItem.setAttachmentList(attachments);
					}
				}
			}
		}
		catch (Exception ex) {
			if(XLog.isLoggable (XLog.SEVERE)) 
				XLog.zIMPLerror ("com.pelrara.sync.caf.filters", "PutAttachmentsFilter", "AttachmentHandling", 226,0, ex);
		}
	}

	/**
	 * Returns true only if this part, or any part below it, is a calendar notice in an email with
	 * HTML text. Qualifying leaf parts are read fully into memory and added to attachments unless
	 * the attachment hook removes them.
	 */
	private boolean handleMimePart (MimePart part, List<AttachmentObj> attachments, boolean hasHtmlText, SyncObj item) throws MessagingException, IOException {
		if(XLog.isLoggable (XLog.FINEST))
			XLog.zIMPLentering ("com.pelrara.sync.caf.filters", "PutAttachmentsFilter", "handleMimePart", 250,0, part.getContentType ());
		boolean retval = false;
		//Need to get the filename here because it may be in an embedded container.
		String fileName = MIMEUtil.getFileNameFromMimePart(part);			

		// For a named multipart/alternative, the first child with the same file name stands in for
		// the whole part; with no match, the part itself is used.
		if(part.isMimeType("multipart/alternative") && null != fileName) {
			MimeMultipart mmp = (MimeMultipart)part.getContent();
			int count = mmp.getCount();
			for(int i = 0; i < count; i++)
			{
				MimePart childPart = (MimePart)mmp.getBodyPart(i);		
				if(fileName.equals(MIMEUtil.getFileNameFromMimePart(childPart))) {
					part = childPart;
					if(XLog.isLoggable (XLog.FINEST))
						XLog.zIMPLfinest ("com.pelrara.sync.caf.filters", "PutAttachmentsFilter", "handleMimePart", 272,0, "Treating this MimePart's child as an attachment, " + part.getContentType ()); //$NON-NLS-1$


					break;
				}
			}
		}


		if (MimeCodec.isMultipart(part)) {
			retval = handleMimeMultiPart((MimeMultipart) part.getContent(), attachments, hasHtmlText, item);
		}
		else
		{
			boolean isEmbedded = getIsEmbedded(part);
			String mimeType = MimeCodec.getMimeTypeFromContentType(part.getContentType());
			boolean calAttachment = (null != part.getContentType() && part.getContentType().startsWith("text/calendar"));
			// A notice is a calendar part whose content type carries a method parameter, such as
			// text/calendar; method=REQUEST.
			boolean isNotice = (null != part.getContentType() && part.getContentType().startsWith("text/calendar")&& part.getContentType().contains("method=") );
			// Check to see if we are attachments.
			// When the email has HTML content, only meeting ICS and calendar parts are kept as attachments.
			if (MimeCodec.isEmailBody(part) || isEmbedded 
					|| (hasHtmlText && !MEETING_ICS.equalsIgnoreCase(fileName) && !calAttachment))
			{
				if(XLog.isLoggable (XLog.FINEST))
					XLog.zIMPLfinest ("com.pelrara.sync.caf.filters", "PutAttachmentsFilter", "handleMimePart", 373,0, "isEmbed:" + isEmbedded + " hasHtml:" + hasHtmlText);
			}
			else
			{
				if(hasHtmlText && isNotice){
				    // flag so that the rich text of a Notice email gets dropped
					retval = true;
					item.setForm("Notice");
				}
				InputStream is = part.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
				byte[] buffer = new byte[4096];
				int len;
				// read returns -1 only at the end of the stream, so the loop copies every chunk,
				// including zero-length reads.
				while ((len = is.read (buffer)) >= 0)
				{
					bytes.write (buffer, 0, len);
				}
				byte[] data = bytes.toByteArray();
				//Some devices send message/rfc822 attachments with no name - try to get one here.
				if(null == fileName && session.getTssDeviceType().isOutlookDevice() && part.getContentType().startsWith("message/rfc822"))
					fileName = MIMEUtil.retrieveOutlookRFC822FileName(data);
				
				AttachmentObj att = new AttachmentObj ();
				att.setReferenceId (item.getGUID ());
				att.setMimeType (mimeType);
				
				att.setEncoding(AttachmentObj.AttachmentEncoding.parse(part.getEncoding()));
				
				att.setName (fileName);

				att.setData (data);
				att.setSize (data.length);
				TravelerAttachmentOutput tao = null;
				// When the default hook is enabled, it may encode the attachment and decide
				// whether it stays.
				String hookId = AttachmentHookHolder.getInstance().getDefaultHookId();
				if(AttachmentHookHolder.getInstance().isEnabled (hookId)) {
					tao = AttachmentHookHolder.getInstance().encode (hookId, att, session.getUserId(), session.getDeviceId(), item, session.getLocale(), session.getProtocolType());
				}				
				// A removed attachment is not added; instead the hook's truncation text is
				// appended after a line break to body field -243, if that field exists.
				if(tao != null && tao.getRemoveAttachment())
				{
					if(XLog.isLoggable (XLog.FINEST))
						XLog.zIMPLexiting ("com.pelrara.sync.caf.filters", "PutAttachmentsFilter", "handleMimePart", 362,0, tao);
					RawValue rv = item.getData().getFieldValue(-243);
					if(rv != null)
						item.getData().setFieldValue(-243, new RawValue(rv.toString() + "\r\n" + tao.getTruncationString()));
				}
				else
				{
					attachments.add(att);
					if(XLog.isLoggable (XLog.FINEST))
						XLog.zIMPLfinest ("com.pelrara.sync.caf.filters", "PutAttachmentsFilter", "handleMimePart", 358,0, "Added attachment:" + fileName); //$NON-NLS-1$
				}
			}
		}
		if(XLog.isLoggable (XLog.FINEST))
			XLog.zIMPLexiting ("com.pelrara.sync.caf.filters", "PutAttachmentsFilter", "handleMimePart", 376,0, retval); //$NON-NLS-1$

		return retval;	
	}

	/**
	 * Treats any failure to classify the part as not embedded, so the part can still become an
	 * attachment.
	 */
	private boolean getIsEmbedded(MimePart part)
	{
		try 
		{
			return MimeCodec.isEmbeddedObject(part);
		}
		catch (Exception e)
		{
			if(XLog.isLoggable (XLog.FINEST))
				XLog.zIMPLexiting ("com.pelrara.sync.caf.filters", "PutAttachmentsFilter", "getIsEmbedded", 398,0, e.toString()); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Uses |= rather than || so that every child is walked and every attachment collected, even
	 * after one child returns true.
	 */
	private boolean handleMimeMultiPart (MimeMultipart mmp, List<AttachmentObj> attachments, boolean hasHtmlText,  SyncObj item)throws MessagingException, IOException {
		boolean retval = false;
		int count = mmp.getCount ();

		for (int i = 0; i < count; i++) {
			retval |= handleMimePart ((MimePart)mmp.getBodyPart (i), attachments, hasHtmlText, item);
		}
		return retval;
	}
	
	
	/**
	 * Field -55 holds the photo as base64 text; it is decoded and becomes the only attachment,
	 * replacing any earlier list. Without that field the item is left unchanged.
	 */
	private void processContactAttachment(SyncObj syncObj)
	{
		ActionDataObj dataObj = syncObj.getData();
		List<Object> names = dataObj.getFieldNamesList ();
		List<Object> values = dataObj.getFieldValuesList ();
		int imageNdx = names.indexOf(-55);
		if (imageNdx != -1) {
			RawValue value = (RawValue) values.get (imageNdx);
			
			ArrayList<AttachmentObj> attachments = new ArrayList<AttachmentObj>();
			AttachmentObj attachment = new AttachmentObj();
			attachment.setReferenceId(syncObj.getGUID());
			attachment.setName("ContactPhoto");
			attachment.setMimeType("JPEG");
			value = new RawValue(Property.Encodings.base64Decode(value.toString()));
			attachment.setData(value.getByteArray());
			attachment.setSize(value.getByteArray().length);
			attachments.add(attachment);
			syncObj.setAttachmentList(attachments);
		}
	}	

}
