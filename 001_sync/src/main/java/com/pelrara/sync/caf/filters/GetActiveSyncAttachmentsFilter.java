/*
 * Passes through a chunk of sync items from an upstream enumerator and rewrites email and contact
 * items so their attachments fit the device. Next drops items whose information type differs from
 * the query and hands each email or contact to processAttachments. processAttachments may let the
 * session's companion policy strip attachments, then either replaces attachments with notices in
 * the body text or calls encodeAttachments. encodeAttachments builds a MIME multipart body in
 * field -236, and addEmailBodyToBuffer wraps the original text in front of it. The
 * maxTotalAttachSize value chosen in the constructor decides between sending attachment data and
 * replacing attachments with notices. Several protected hooks return fixed defaults here, so
 * subclasses can change the output.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.MimeCodec;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.hook.AttachmentHookHolder;
import com.pelrara.sync.caf.hook.TravelerAttachmentOutput;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.StreamedDataInfo;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoHtmlBody;
import com.pelrara.sync.util.MsgResource;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.activation.MimeType;

public class GetActiveSyncAttachmentsFilter extends GetAttachmentsFilter {
   /**
    * Number of plain-text characters kept by trimmedPlainText. It is read from configuration once,
    * in the static initializer, when the class loads.
    */
   static final int previewLimit;
   /**
    * Ceiling on the running byte total of attachments encoded into one message. It is either a
    * fixed nonzero value or zero, and zero means attachments are replaced by notices rather than
    * sent.
    */
   protected final int maxTotalAttachSize;

   public GetActiveSyncAttachmentsFilter(IEnumObject source, GetFilterInfo fi) {
      super(source, fi);
      // The cap is nonzero only when all three checks hold: the auth token is a CAFSessionToken, a
      // session exists and supports HTML email, and the filter's admin maximum size is above zero.
      // Every other combination leaves it at zero.
      if (fi.getAuthToken() instanceof CAFSessionToken) {
         if (null != session && session.supportsHtmlEmail()) {
            if (0 < this.fFilter.getAdminMaxSize()) {
               // Only the sign of getAdminMaxSize is consulted; its value is not used as the cap.
               this.maxTotalAttachSize = 524288000;
            } else {
               this.maxTotalAttachSize = 0;
            }
         } else {
            this.maxTotalAttachSize = 0;
         }
      } else {
         this.maxTotalAttachSize = 0;
      }

   }

   /**
    * Sorts the list in place and returns the same list. Collections.sort is stable, so embedded
    * attachments keep their relative order ahead of the rest. That order lets encodeAttachments
    * open one related block for all embedded parts and close it at the first non-embedded one. Any
    * failure, such as a list that rejects modification, leaves the order unchanged and is only
    * logged.
    */
   protected List<AttachmentObj> sortAttachmentsByEmbedded(List<AttachmentObj> attachments) {
      try {
         // Embedded attachments first, nulls before everything else
         Collections.sort(attachments, new Comparator<AttachmentObj>() {
            public int compare(AttachmentObj a, AttachmentObj b) {
               // Null entries sort before everything, so the comparator never dereferences them;
               // two nulls compare equal.
               if (null == a) {
                  return null == b ? 0 : -1;
               } else if (null == b) {
                  return 1;
               } else {
                  boolean a_embedded = a.getIsEmbedded();
                  boolean b_embedded = b.getIsEmbedded();
                  // An embedded attachment compares as smaller: the result is -1 when only a is
                  // embedded, 1 when only b is, and 0 when both match.
                  return a_embedded == b_embedded ? 0 : (a_embedded ? -1 : 1);
               }
            }
         });
      } catch (Exception e) {
         if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.caf.filters", "GetActiveSyncAttachmentsFilter", "sortAttachmentsByEmbedded", 141, 0, "Exception sorting attachments, so the attachments will be left unsorted", e);
         }
      }

      return attachments;
   }

   /**
    * Reads up to newchunk.length items from the source into a scratch array, then copies each
    * matching SyncObj into the same index of newchunk. The returned count is the source's count,
    * so callers must skip slots set to null. Email and contact items are rewritten in place before
    * being returned.
    */
   public int Next(Object[] newchunk) throws CAFException {
      Object[] chunk = new Object[newchunk.length];
      int count = this._source.Next(chunk);

      for(int i = 0; i < count; ++i) {
         if (chunk[i] instanceof SyncObj && chunk[i] != null) {
            SyncObj pItem = (SyncObj)chunk[i];
            if (pItem.getInformationType() != this._getFilterInfo.getDatabaseURI().getInformationType()) {
               if (XLog.isLoggable(XLog.FINE)) {
                  XLog.zIMPLfine("com.pelrara.sync.caf.filters", "GetActiveSyncAttachmentsFilter", "Next", 189, 0, "The following SyncObj was filtered because its INFOTYPE does not match the query(" + this._getFilterInfo.getDatabaseURI().getInformationType());
               }

               // Nulling the slot instead of compacting keeps indices aligned with the source
               // chunk and leaves the count unchanged.
               newchunk[i] = null;
               continue;
            }

            newchunk[i] = pItem;
            // Only these two types have their attachments processed; processAttachments repeats
            // this check itself.
            if (pItem.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID || pItem.getInformationType() == ActionConstants.FIELD_TYPE_CONTACT_ID) {
               this.processAttachments(pItem);
            }
         }
      }

      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLexiting("com.pelrara.sync.caf.filters", "GetActiveSyncAttachmentsFilter", "Next", 204, 0, count);
      }

      return count;
   }

   /**
    * Rewrites one item's body and attachment fields according to the session. Any exception is
    * logged and leaves the item rewritten only as far as the steps completed before the failure.
    */
   private void processAttachments(SyncObj pItem) {
      try {
         if (pItem == null || pItem.getInformationType() != ActionConstants.FIELD_TYPE_EMAIL_ID && pItem.getInformationType() != ActionConstants.FIELD_TYPE_CONTACT_ID) {
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetActiveSyncAttachmentsFilter", "processAttachments", 223, 0, "Not an email/contact");
            }
         } else if (pItem.getData() == null) {
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetActiveSyncAttachmentsFilter", "processAttachments", 230, 0, "No Data in SyncObj");
            }
         } else {
            // Fields -276 and -243 are read into emailTextRv and emailPlainTextRv. Which of them
            // is present decides the body size and which field later receives removal notices.
            RawValue emailTextRv = pItem.getData().getFieldValue(-276);
            RawValue emailPlainTextRv = pItem.getData().getFieldValue(-243);
            boolean bothRichAndPlain = false;
            boolean isStreamFullMime = false;
            RawValue isStreamFullMimeRv = pItem.getData().getFieldValue("Email Stream Full Mime");
            if (isStreamFullMimeRv != null) {
               // Only the exact string "1" turns on full-MIME streaming; a missing field or any
               // other value leaves it off.
               isStreamFullMime = "1".equals(isStreamFullMimeRv.toString());
            }

            // sendPlainText returns false in this class, so bothRichAndPlain stays false unless a
            // subclass overrides it.
            if (emailPlainTextRv != null && emailTextRv != null && this.sendPlainText() && !isStreamFullMime) {
               bothRichAndPlain = true;
            }

            int bodySize;
            // The size comes from field -276 when present, falls back to -243, and is 0 when
            // neither field exists.
            if (emailTextRv != null) {
               bodySize = emailTextRv.getLength();
            } else if (emailPlainTextRv != null) {
               bodySize = emailPlainTextRv.getLength();
            } else {
               bodySize = 0;
            }

            List<AttachmentObj> attachments = pItem.getAttachmentList();
            // With no attachments, a rich-and-plain item still gets its two-part alternative body,
            // built with no removal text.
            if (attachments == null || attachments.isEmpty()) {
               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetActiveSyncAttachmentsFilter", "processAttachments", 267, 0, "No attachments");
               }

               if (bothRichAndPlain) {
                  this.setPlainTextRichTextEmailBody(pItem, emailPlainTextRv, emailTextRv, (StringBuilder)null);
               }
               return;
            }

            // Contacts return here, so the companion policy, field -275 and the list reset below
            // apply to emails only.
            if (pItem.getInformationType() == ActionConstants.FIELD_TYPE_CONTACT_ID) {
               this.processContactAttachment(pItem);
               return;
            }

            if (pItem.getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID) {
               // A companion policy on the session may strip attachments from the list. For
               // non-plain-text content, the body from -276 is wrapped so the policy can edit it,
               // and only a changed body is written back.
               ApprovedAppAttachmentFilter attFilter = this.session.getCompanionAttachmentPolicy();
               if (attFilter != null) {
                  String contentType = pItem.getData().getFieldValueAsString(-255);
                  // The content type comes from field -255. A null value counts as not plain text,
                  // so a DominoHtmlBody is still built, from an empty string when -276 is absent.
                  boolean isPlainText = contentType != null && contentType.startsWith("text/plain");
                  DominoHtmlBody htmlBody = null;
                  if (!isPlainText) {
                     htmlBody = new DominoHtmlBody(emailTextRv != null ? emailTextRv.toString() : "");
                  }

                  attFilter.stripAttachments(pItem.getLGUID(), htmlBody, attachments);
                  if (htmlBody != null && htmlBody.isChanged()) {
                     pItem.getData().setFieldValue(-276, new RawValue(htmlBody.getHtmlBody()));
                  }
               }
            }

            // The list is stored in field -275 before any removals below, and the item's own list
            // reference is cleared at the end.
            pItem.getData().addFieldValue(-275, new RawValue(attachments));
            // For any HTML body type other than "4", attachments are not MIME-encoded. With a zero
            // cap each attachment goes to handleAttachmentNoData and is removed from the list;
            // otherwise it stays listed with its data cleared.
            if (!"4".equals(this.session.getHtmlBodyType())) {
               StringBuilder removalBuffer = new StringBuilder(64);
               Iterator attachmentIt = attachments.iterator();

               while(attachmentIt.hasNext()) {
                  AttachmentObj attachment = (AttachmentObj)attachmentIt.next();
                  if (this.maxTotalAttachSize == 0) {
                     // With a zero cap, handleAttachmentNoData always either appends a notice or
                     // reports an embedded attachment as handled, so removing each attachment
                     // unconditionally matches its result here.
                     this.handleAttachmentNoData(pItem, removalBuffer, null, attachment, false);
                     attachmentIt.remove();
                  } else {
                     attachment.clearData();
                  }
               }

               // Notices collected in the loop are appended to the body once, after all
               // attachments have been seen.
               if (removalBuffer.length() > 0) {
                  this.addRemovalTextToBody(pItem, removalBuffer);
               }
            } else if (this.encodeAttachments(pItem, bothRichAndPlain, bodySize) > 0) {
               if (!isStreamFullMime) {
                  this.setNewMultiPartContentType(pItem, (short)pItem.getAttachmentsType());
               }
            }

            // Every email path that reaches this line clears the item's list, which leaves field
            // -275 as the holder of the list.
            pItem.setAttachmentList((List)null);
         }
      } catch (Exception ex) {
         if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.caf.filters", "GetActiveSyncAttachmentsFilter", "processAttachments", 367, 0, ex);
         }
      }

   }

   /**
    * Builds "multipart/<subtype>; boundary=<separator>\r\n" from the type constant and the item's
    * LGUID, and stores it in field -255. The separator comes from the same
    * MimeCodec.getSeparator(type, LGUID) call used by encodeAttachments, so the boundaries match.
    * An unknown type is only logged and leaves -255 unchanged.
    */
   private void setNewMultiPartContentType(SyncObj pItem, short mimeType) {
      String newContentType = null;
      switch(mimeType) {
      case SyncObj.ATTACHMENTS_TYPE_MIXED:
         newContentType = "multipart/mixed; boundary=" + MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_MIXED, pItem.getLGUID()) + "\r\n";
         break;
      case SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE:
         newContentType = "multipart/alternative; boundary=" + MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE, pItem.getLGUID()) + "\r\n";
         break;
      case SyncObj.ATTACHMENTS_TYPE_RELATED:
         newContentType = "multipart/related; boundary=" + MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_RELATED, pItem.getLGUID()) + "\r\n";
         break;
      default:
         if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.caf.filters", "GetActiveSyncAttachmentsFilter", "setNewMultiPartContentType", 407, 0, "Bad attachments type: " + pItem.getAttachmentsType());
         }
      }

      if (newContentType != null) {
         pItem.getData().setFieldValue(-255, new RawValue(newContentType));
      }

   }

   /**
    * Builds the multipart body for an email by walking the embedded-first list once. Each
    * attachment is encoded into attachmentsBuffer, streamed, or dropped with a notice in
    * removalBuffer. Finally addEmailBodyToBuffer inserts the body text in front and the result is
    * stored in field -236. The method returns that buffer's length, or 0 when nothing was written,
    * in which case the alternative body or the notices go into the text field instead.
    */
   protected int encodeAttachments(SyncObj pItem, boolean addBothRichAndPlain, int bodySize) {
      StringBuilder attachmentsBuffer = new StringBuilder(64);
      StringBuilder removalBuffer = new StringBuilder(64);
      List<AttachmentObj> attachments = this.sortAttachmentsByEmbedded(pItem.getAttachmentList());
      RawValue streamFullMimeRv = pItem.getData().getFieldValue("Email Stream Full Mime");
      // The same "1" rule as in processAttachments applies to field "Email Stream Full Mime".
      boolean streamFullMime = null != streamFullMimeRv && "1".equals(streamFullMimeRv.toString());
      boolean isMessageSMIMEEncrypted = false;
      boolean isMessageSMIMESigned = false;

      try {
         RawValue emailContentTypeRv = pItem.getData().getFieldValue("EMail Content-Type");
         if (null != emailContentTypeRv) {
            // The MimeType parser throws on a malformed value. The catch then leaves both S/MIME
            // flags false, so the item goes through normal encoding.
            MimeType mt = new MimeType(emailContentTypeRv.toString());
            isMessageSMIMEEncrypted = mt.match("application/pkcs7-mime") || mt.match("application/x-pkcs7-mime");
            isMessageSMIMESigned = mt.match("multipart/signed");
         }
      } catch (Exception e) {
         if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.caf.filters", "GetActiveSyncAttachmentsFilter", "encodeAttachments", 465, 0, "Error attempting to check the content-type for S/MIME", e);
         }
      }

      // includedSize holds the running byte total of encoded attachments, but some branches set it
      // to 1 only to mark that the buffer must still be written. After the buffer is stored, it
      // becomes the buffer's length.
      int includedSize = 0;
      // prevEmbedded tracks whether a multipart/related block is open. hasEmbedded records that
      // one was opened at all, which addEmailBodyToBuffer needs in order to write the matching
      // opening header.
      boolean prevEmbedded = false;
      boolean hasEmbedded = false;
      boolean firstItem = true;
      Iterator attachmentIt = attachments.iterator();

      // The two outer loops only wrap the iterator loop; the method returns after the first pass
      // over the attachments.
      while(true) {
         while(true) {
            while(attachmentIt.hasNext()) {
               AttachmentObj attachment = (AttachmentObj)attachmentIt.next();

               try {
                  // S/MIME messages on SyncML devices are streamed as a whole instead of being encoded
                  if ((isMessageSMIMEEncrypted || isMessageSMIMESigned) && null != this.session && null != this.session.getTssDeviceType() && this.session.getTssDeviceType().isSyncMLDevice()) {
                     // Each attachment matched here has its data cleared and gets a
                     // StreamedDataInfo carrying the item GUID, user and device, then is removed
                     // from the list. The info goes to field -314, so with several attachments the
                     // last one's info remains there. Setting includedSize to 1 still forces the
                     // body to be written.
                     StreamedDataInfo sdi = new StreamedDataInfo();
                     sdi.setDataSize(attachment.getSize());
                     sdi.setUnid(pItem.getGUID());
                     sdi.setUserId(this.session.getUserId());
                     sdi.setDeviceId(this.session.getDeviceId());
                     sdi.setAttachment(false);
                     sdi.setType(attachment.getName());
                     attachment.clearData();
                     attachment.setStreamedDataInfo(sdi);
                     attachment.setStreamable(true);
                     pItem.getData().setFieldValue(-314, new RawValue(sdi));
                     if (isMessageSMIMEEncrypted) {
                        pItem.getData().setFieldValue(-315, new RawValue(1));
                     } else {
                        pItem.getData().setFieldValue(-316, new RawValue(1));
                     }

                     attachmentIt.remove();
                     includedSize = 1;
                     continue;
                  }
               } catch (Exception e) {
                  if (XLog.isLoggable(XLog.SEVERE)) {
                     XLog.zIMPLerror("com.pelrara.sync.caf.filters", "GetActiveSyncAttachmentsFilter", "encodeAttachments", 524, 0, "Error attempting to check and do S/MIME processing for " + attachment, e);
                  }
               }

               attachment.setAutoContentType(true);
               String contentType = attachment.getMimeType();
               // Calendar invitations are detected by a content type starting with "text/calendar"
               // in any case. They bypass both the zero cap and the size cap below.
               boolean isInvitation = null != contentType && contentType.toLowerCase(Locale.ENGLISH).startsWith("text/calendar");
               // Because embedded attachments sort first, a non-embedded first item means there
               // are no embedded parts. The alternative block is then closed before the
               // attachments, except for an invitation on an alternative-type item.
               if (firstItem && !prevEmbedded && !attachment.getIsEmbedded() && addBothRichAndPlain && (!isInvitation || SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE != pItem.getAttachmentsType())) {
                  attachmentsBuffer.append("--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE, pItem.getLGUID())).append("--\r\n");
               }

               firstItem = false;
               if (attachment.getIsEmbedded()) {
                  prevEmbedded = true;
                  hasEmbedded = true;
               } else if (prevEmbedded) {
                  attachmentsBuffer.append("--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_RELATED, pItem.getLGUID())).append("--\r\n");
                  if (addBothRichAndPlain) {
                     attachmentsBuffer.append("--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE, pItem.getLGUID())).append("--\r\n");
                  }

                  prevEmbedded = false;
               }

               // An attachment is skipped in three cases. It has no data while the session is
               // missing or the protocol is SyncML; or the cap is zero and it is not an
               // invitation; or isAttachmentAllowed rejects it, which never happens in this class.
               if (!attachment.hasData() && (null == this.session || ActionConstants.SyncProtocol.SYNCML == this.session.getProtocolType()) || this.maxTotalAttachSize == 0 && !isInvitation || !this.isAttachmentAllowed(attachment)) {
                  if (XLog.isLoggable(XLog.FINEST)) {
                     XLog.zIMPLfinest("com.pelrara.sync.caf.filters", "GetActiveSyncAttachmentsFilter", "encodeAttachments", 570, 0, "Skipping attachment " + attachment.getName() + ".  HasData=" + attachment.hasData() + ".  MaxTotalAttachSize=" + this.maxTotalAttachSize + ".  IsInvitation=" + isInvitation + ".  IsAttachmentAllowed=" + this.isAttachmentAllowed(attachment) + ".");
                  }

                  GetActiveSyncAttachmentsFilter.eAttachmentHandleStatus eStatus = this.handleAttachmentNoData(pItem, removalBuffer, attachmentsBuffer, attachment, prevEmbedded);
                  // NO_ACTION keeps the attachment in the list untouched, and any other status
                  // removes it. XIBMATT_ADDED, which this class's handleAttachmentNoData never
                  // returns, also forces the buffer to be written.
                  if (eStatus != GetActiveSyncAttachmentsFilter.eAttachmentHandleStatus.NO_ACTION) {
                     attachmentIt.remove();
                     if (eStatus == GetActiveSyncAttachmentsFilter.eAttachmentHandleStatus.XIBMATT_ADDED && includedSize <= 0) {
                        includedSize = 1;
                     }
                  }
               } else {
                  // newSize is the total if this attachment were included. For example, 0 already
                  // included plus a 2000-byte attachment gives 2000, which is below the nonzero
                  // cap, so the attachment is encoded and includedSize becomes 2000.
                  int newSize = includedSize + attachment.getSize();
                  // When the default hook is enabled and its decode asks for removal, a notice is
                  // queued and the attachment is dropped. Its size is still added to includedSize,
                  // which forces the buffer to be written.
                  if (AttachmentHookHolder.getInstance().isEnabled(AttachmentHookHolder.getInstance().getDefaultHookId()) && this.handleAttachmentHookWithData(attachment, removalBuffer)) {
                     attachmentIt.remove();
                     includedSize = newSize;
                  } else {
                     // getSupportXIBMAttachment returns false here, so sendWithoutData stays false
                     // unless a subclass overrides it. When it is true, the attachment is encoded
                     // without its data and only marks the buffer as used.
                     boolean sendWithoutData = !isInvitation && (!attachment.getIsEmbedded() || attachment.isStreamable() && null != this.session && null != this.session.getTssDeviceType() && this.session.getTssDeviceType().isActiveSyncDevice() && ActionConstants.SyncProtocol.SYNCML == this.session.getProtocolType()) && this.getSupportXIBMAttachment();
                     // An attachment whose newSize reaches the cap is neither encoded nor noted,
                     // but its data is still cleared below, and later smaller attachments can
                     // still fit. For example, with the cap at 524288000 and 524000000 already
                     // included, a 400000-byte attachment gives 524400000, so it is left out.
                     if (isInvitation || newSize < this.maxTotalAttachSize || sendWithoutData) {
                        if (!streamFullMime) {
                           // Embedded attachments are encoded as related parts, and the others use
                           // the item's own attachments type.
                           attachment.mimeEncode(this.session, attachmentsBuffer, (short)(attachment.getIsEmbedded() ? SyncObj.ATTACHMENTS_TYPE_RELATED : pItem.getAttachmentsType()), sendWithoutData, pItem.getLGUID());
                        } else {
                           // In full-MIME mode no MIME part is written. Instead, the buffer gets
                           // the Base64 of the GUID's bytes in the platform default charset, and
                           // those same bytes become the StreamedDataInfo key.
                           String guid = pItem.getGUID();
                           StreamedDataInfo sdi = new StreamedDataInfo();
                           sdi.setDataSize(attachment.getSize());
                           sdi.setUnid(guid);
                           if (null != this.session) {
                              sdi.setUserId(this.session.getUserId());
                              sdi.setDeviceId(this.session.getDeviceId());
                           }

                           sdi.setAttachment(false);
                           sdi.setType(attachment.getName());
                           attachment.setStreamedDataInfo(sdi);
                           String key = guid;
                           sdi.setKey(Base64.encode(key.getBytes()).getBytes());
                           attachmentsBuffer.append(Base64.encode(key.getBytes()));
                           attachment.setStreamable(true);
                        }

                        if (!sendWithoutData) {
                           includedSize = newSize;
                        } else if (includedSize == 0) {
                           includedSize = 1;
                        }
                     }

                     // Non-embedded attachments, and any attachment on an ActiveSync device, stay
                     // in the list with their data cleared. Embedded attachments on other devices
                     // are removed from the list.
                     if (!attachment.getIsEmbedded() || null != this.session && this.session.getTssDeviceType().isActiveSyncDevice()) {
                        attachment.clearData();
                     } else {
                        attachmentIt.remove();
                     }
                  }
               }
            }

            // Closes a related block still open after the last attachment, plus the alternative
            // block when both bodies are sent, in the same way as the mid-list close.
            if (prevEmbedded) {
               attachmentsBuffer.append("--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_RELATED, pItem.getLGUID())).append("--\r\n");
               if (addBothRichAndPlain) {
                  attachmentsBuffer.append("--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE, pItem.getLGUID())).append("--\r\n");
               }
            }

            // Only when something was written or flagged are field -236 set and field -276
            // removed. In full-MIME mode no body is prepended, so -236 holds only what the loop
            // appended.
            if (includedSize > 0) {
               if (!streamFullMime) {
                  this.addEmailBodyToBuffer(pItem, removalBuffer, attachmentsBuffer, hasEmbedded, addBothRichAndPlain);
               }

               pItem.getData().setFieldValue(-236, new RawValue(attachmentsBuffer.toString()));
               includedSize = attachmentsBuffer.length();
               this.removeTextFields(pItem);
            } else if (addBothRichAndPlain) {
               this.setPlainTextRichTextEmailBody(pItem, pItem.getData().getFieldValue(-243), pItem.getData().getFieldValue(-276), removalBuffer);
            } else if (removalBuffer.length() > 0) {
               this.addRemovalTextToBody(pItem, removalBuffer);
            }

            return includedSize;
         }
      }
   }

   /**
    * Called once the body has been placed in field -236; only field -276 is removed here.
    */
   protected void removeTextFields(SyncObj pItem) {
      pItem.getData().removeField(-276);
   }

   /**
    * Accepts every attachment; a false result routes the attachment to handleAttachmentNoData.
    */
   protected boolean isAttachmentAllowed(AttachmentObj attachment) {
      return true;
   }

   /**
    * Returns false, which keeps sendWithoutData false in encodeAttachments.
    */
   protected boolean getSupportXIBMAttachment() {
      return false;
   }

   /**
    * Runs the default hook's decode with the session's user, device, locale and protocol, so it
    * requires a session. Only when the output asks for removal is its truncation string queued as
    * an HTML line, and true tells the caller to drop the attachment.
    */
   protected boolean handleAttachmentHookWithData(AttachmentObj attachment, StringBuilder removalBuffer) {
      TravelerAttachmentOutput tao = AttachmentHookHolder.getInstance().decode(AttachmentHookHolder.getInstance().getDefaultHookId(), attachment, this.session.getUserId(), this.session.getDeviceId(), this.session.getLocale(), this.session.getProtocolType());
      if (tao != null && tao.getRemoveAttachment()) {
         removalBuffer.append("<br>");
         removalBuffer.append(tao.getTruncationString());
         removalBuffer.append("\r\n");
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns MESSAGE_ADDED when the enabled default hook removes the attachment, adding the hook's
    * truncation text, or when the cap is zero. Otherwise it returns NO_ACTION and the attachment
    * is kept.
    */
   protected GetActiveSyncAttachmentsFilter.eAttachmentHandleStatus handleAttachmentNoData(SyncObj pItem, StringBuilder removalBuffer, StringBuilder attachmentsBuffer, AttachmentObj attachment, boolean inRelatedBlock) {
      String hookId = AttachmentHookHolder.getInstance().getDefaultHookId();
      if (AttachmentHookHolder.getInstance().isEnabled(hookId) && AttachmentHookHolder.getInstance().removeAttachmentNoData(hookId, attachment.getName(), attachment.getIsEmbedded())) {
         removalBuffer.append("<br>");
         removalBuffer.append(AttachmentHookHolder.getInstance().getTruncationString(hookId, this.session.getLocale(), attachment.getName(), attachment.getSize()));
         removalBuffer.append("\r\n");
         return GetActiveSyncAttachmentsFilter.eAttachmentHandleStatus.MESSAGE_ADDED;
      } else if (this.maxTotalAttachSize == 0 && attachment.getIsEmbedded()) {
         return GetActiveSyncAttachmentsFilter.eAttachmentHandleStatus.MESSAGE_ADDED;
      } else if (this.maxTotalAttachSize == 0) {
         removalBuffer.append("<br>");
         removalBuffer.append(MsgResource.getDeviceMessage("ESM_COMA_019", this.usersLocale, attachment.getName(), attachment.getSize()));
         removalBuffer.append("\r\n");
         return GetActiveSyncAttachmentsFilter.eAttachmentHandleStatus.MESSAGE_ADDED;
      } else {
         return GetActiveSyncAttachmentsFilter.eAttachmentHandleStatus.NO_ACTION;
      }
   }

   /**
    * Builds the leading part of the multipart body and inserts it before the attachment parts
    * already in the buffer, then appends the closing outer boundary. The order is: outer boundary,
    * optional comments block, optional plain-text alternative, optional related header for
    * embedded parts, content-type header, then the body with notices.
    */
   protected void addEmailBodyToBuffer(SyncObj pItem, StringBuilder removalBuffer, StringBuilder attachmentsBuffer, boolean hasEmbedded, boolean addBothRichAndPlain) {
      String contentType = this.mimeContentType(pItem);
      StringBuilder preText = new StringBuilder(128);
      preText.append("--").append(MimeCodec.getSeparator((short)pItem.getAttachmentsType(), pItem.getLGUID())).append("\r\n");
      int depthAlternative = 0;
      int depthRelated = 1;
      // When the outer multipart is itself alternative, the nested alternative uses depth 1, so
      // its separator is requested separately from the outer one.
      if (SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE == pItem.getAttachmentsType()) {
         ++depthAlternative;
      }

      RawValue emailTextRv = pItem.getData().getFieldValue(-276);
      RawValue emailPlainTextRv = pItem.getData().getFieldValue(-243);
      RawValue noticeCommentsRv = pItem.getData().getFieldValue(-299);
      boolean isAddBoth = emailPlainTextRv != null && emailTextRv != null && addBothRichAndPlain;
      boolean isAddComments = noticeCommentsRv != null;
      String altType;
      // Field -299, when present, goes first as a "comment/html" part inside its own related block
      // at depth 1. That block stays open until after the body.
      if (isAddComments) {
         altType = "Content-Type: multipart/related; boundary=" + MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_RELATED, pItem.getLGUID(), 1) + "\r\n\r\n";
         preText.append(altType);
         preText.append("--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_RELATED, pItem.getLGUID(), 1)).append("\r\n");
         preText.append("Content-Type: comment/html; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n");
         preText.append(noticeCommentsRv.toString());
         preText.append("\r\n--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_RELATED, pItem.getLGUID(), 1)).append("\r\n");
      }

      if (isAddBoth) {
         altType = "Content-Type: multipart/alternative; boundary=" + MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE, pItem.getLGUID(), depthAlternative) + "\r\n\r\n";
         preText.append(altType);
         preText.append("--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE, pItem.getLGUID(), depthAlternative)).append("\r\n");
         preText.append("Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n");
         preText.append(this.trimmedPlainText(emailPlainTextRv));
         preText.append("\r\n--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE, pItem.getLGUID(), depthAlternative)).append("\r\n");
      }

      // Opens the related block whose closing boundary encodeAttachments already wrote after the
      // embedded parts.
      if (hasEmbedded) {
         altType = "Content-Type: multipart/related; boundary=" + MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_RELATED, pItem.getLGUID()) + "\r\n\r\n";
         preText.append(altType);
         preText.append("--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_RELATED, pItem.getLGUID())).append("\r\n");
      }

      preText.append(contentType);
      preText.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
      int bodySize;
      // The body comes from -276, else -243, else only the notices. In every case the combined
      // length is stored in field -278.
      if (emailTextRv != null) {
         bodySize = this.handleEmailBodyAppend(emailTextRv, preText, removalBuffer.toString(), pItem);
         pItem.getData().setFieldValue(-278, new RawValue(bodySize));
      } else if (emailPlainTextRv != null) {
         bodySize = this.handleEmailBodyAppend(emailPlainTextRv, preText, removalBuffer.toString(), pItem);
         pItem.getData().setFieldValue(-278, new RawValue(bodySize));
      } else {
         bodySize = this.handleEmailBodyAppend((RawValue)null, preText, removalBuffer.toString(), pItem);
         pItem.getData().setFieldValue(-278, new RawValue(bodySize));
      }

      preText.append("\r\n");
      if (isAddBoth && 0 < depthAlternative) {
         preText.append("--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE, pItem.getLGUID(), depthAlternative)).append("--\r\n");
      }

      if (isAddComments) {
         preText.append("--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_RELATED, pItem.getLGUID(), 1)).append("--\r\n");
      }

      // Inserting at index 0 places the whole preamble before the attachment parts, and the final
      // "--separator--" closes the outer multipart.
      attachmentsBuffer.insert(0, preText);
      attachmentsBuffer.append("--");
      attachmentsBuffer.append(MimeCodec.getSeparator((short)pItem.getAttachmentsType(), pItem.getLGUID()));
      attachmentsBuffer.append("--\r\n");
   }

   /**
    * Returns a "Content-Type:" header line built from field -255 verbatim, defaulting to UTF-8
    * plain text when the field is absent.
    */
   private String mimeContentType(SyncObj item) {
      String contentType;
      RawValue rvContentType = item.getData().getFieldValue(-255);
      if (null != rvContentType) {
         contentType = "Content-Type: " + rvContentType.toString() + "\r\n";
      } else {
         contentType = "Content-Type: text/plain; charset=UTF-8\r\n";
      }

      return contentType;
   }

   private String trimmedPlainText(RawValue emailPlainTextRv) {
      if (emailPlainTextRv == null) {
         return "";
      } else {
         // For example, with previewLimit at 512, a 600-character text keeps its first 512
         // characters; a text whose length is within the limit is returned whole.
         return emailPlainTextRv.getLength() <= previewLimit ? emailPlainTextRv.toString() : emailPlainTextRv.toString().substring(0, previewLimit);
      }
   }

   /**
    * Returns false; this result gates bothRichAndPlain in processAttachments.
    */
   protected boolean sendPlainText() {
      return false;
   }

   /**
    * Appends the body and then the notices, and returns their combined length. A null body yields
    * only the notice length: no body plus a 40-character notice returns 40.
    */
   protected int handleEmailBodyAppend(RawValue emailTextRv, StringBuilder preText, String removalBuffer, SyncObj item) {
      int bodySize = removalBuffer.length();
      if (emailTextRv != null) {
         preText.append(emailTextRv.toString());
         bodySize += emailTextRv.getLength();
      }

      preText.append(removalBuffer);
      return bodySize;
   }

   /**
    * Appends the notices to -276 when present, otherwise to -243 (created from the notices alone
    * when absent), and records the new length in -278.
    */
   private void addRemovalTextToBody(SyncObj pItem, StringBuilder removalBuffer) {
      StringBuilder preText = new StringBuilder();
      RawValue emailTextRv = pItem.getData().getFieldValue(-276);
      if (emailTextRv != null) {
         this.handleEmailBodyAppend(emailTextRv, preText, removalBuffer.toString(), pItem);
         pItem.getData().setFieldValue(-276, new RawValue(preText.toString()));
         pItem.getData().setFieldValue(-278, new RawValue(preText.length()));
      } else {
         RawValue emailPlainTextRv = pItem.getData().getFieldValue(-243);
         this.handleEmailBodyAppend(emailPlainTextRv, preText, removalBuffer.toString(), pItem);
         pItem.getData().setFieldValue(-243, new RawValue(preText.toString()));
         pItem.getData().setFieldValue(-278, new RawValue(preText.length()));
      }

   }

   /**
    * Builds a standalone multipart/alternative body with a plain part trimmed to previewLimit and
    * a rich part, stores it in -236, and removes -276. The rich part's header is taken from -255
    * before setNewMultiPartContentType overwrites that field, so the part keeps the original type.
    */
   private void setPlainTextRichTextEmailBody(SyncObj item, RawValue emailPlainTextRv, RawValue emailTextRv, StringBuilder additionalRichText) {
      StringBuilder buff = new StringBuilder(150);
      buff.append("--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE, item.getLGUID())).append("\r\n");
      buff.append("Content-Type: text/plain; charset=UTF-8\r\n");
      buff.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
      buff.append(this.trimmedPlainText(emailPlainTextRv));
      buff.append("\r\n--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE, item.getLGUID())).append("\r\n");
      buff.append(this.mimeContentType(item));
      buff.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
      this.handleEmailBodyAppend(emailTextRv, buff, additionalRichText != null ? additionalRichText.toString() : "", item);
      buff.append("\r\n--").append(MimeCodec.getSeparator(SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE, item.getLGUID())).append("--\r\n");
      item.getData().setFieldValue(-236, new RawValue(buff.toString()));
      this.removeTextFields(item);
      this.setNewMultiPartContentType(item, SyncObj.ATTACHMENTS_TYPE_ALTERNATIVE);
   }

   static {
      // Read once at class load and shared by every instance.
      previewLimit = Configuration.NTS_SYNCML_DEFAULT_PREVIEW_CHARS.getInt();
   }

   /**
    * Result of handleAttachmentNoData: NO_ACTION keeps the attachment, MESSAGE_ADDED removes it,
    * and XIBMATT_ADDED removes it and also forces encodeAttachments to write its buffer.
    */
   protected static enum eAttachmentHandleStatus {
      NO_ACTION,
      MESSAGE_ADDED,
      XIBMATT_ADDED;
   }
}
