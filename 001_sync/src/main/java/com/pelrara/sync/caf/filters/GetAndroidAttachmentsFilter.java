package com.pelrara.sync.caf.filters;

import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.MimeCodec;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;

public class GetAndroidAttachmentsFilter extends GetActiveSyncAttachmentsFilter
{
    private int maxSingleInlineAttachSize;
    
    public GetAndroidAttachmentsFilter(IEnumObject src, GetFilterInfo fi)
    {
        super(src, fi);


        maxSingleInlineAttachSize = 500000; // pick a random bigger size

        int devCapMimeMaxSize = session.getMaxSize("X-IBM-MIME-PART");
        // The MIME part cap only takes effect when positive and below the total attachment cap;
        // otherwise the single inline limit falls back to the total cap, so the earlier 500000
        // default is always replaced.
        if (devCapMimeMaxSize > 0 && devCapMimeMaxSize < maxTotalAttachSize)
        {
            //set max size for single inline attachment
            maxSingleInlineAttachSize = devCapMimeMaxSize;
        }
        else
        {
            //set max size for single inline attachment
            maxSingleInlineAttachSize = maxTotalAttachSize;
        }

        // A zero or negative body cap leaves the inherited fMaxBodySize unchanged.
        int devCapBodyMaxSize = session.getMaxSize("Body");
        // If the device cap max body size is set
        if (devCapBodyMaxSize > 0)
        {
            // overwrite the default with the device cap value
            fMaxBodySize = devCapBodyMaxSize;
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.caf.filters",
                "GetAndroidAttachmentsFilter", "<init>", 60, 0,
                "maxTotalAttachSize=" + maxTotalAttachSize,
                "devCapMimeMaxSize=" + devCapMimeMaxSize,
                "fMaxBodySize=" + fMaxBodySize,
                "maxSingleInlineAttachSize=" + maxSingleInlineAttachSize);
        }
    }
    
    @Override
    protected eAttachmentHandleStatus handleAttachmentNoData(SyncObj pItem,
        StringBuilder removalBuffer, 
        StringBuilder attachmentsBuffer, 
        AttachmentObj attachment, boolean inRelatedBlock)
    {
        // Use base-class implementation first
        eAttachmentHandleStatus eStat = super.handleAttachmentNoData(pItem, 
                removalBuffer, attachmentsBuffer, attachment, inRelatedBlock);

        // Any result other than NO_ACTION from the base class is final, so the streamed-part and
        // stripped-size logic below only runs for attachments the base class left alone.
        if (eStat != eAttachmentHandleStatus.NO_ACTION)
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.caf.filters", "GetAndroidAttachmentsFilter",
                    "handleAttachmentNoData", 82, 0, eStat, "Super handled");
            }
            return eStat;
        }

        // Isolate allowed attachments that can be streamed
        if (isAttachmentAllowed(attachment) && attachment.isStreamable())
        {
            // The part is nested in the related block (type 3) if present, otherwise in the
            // item's attachments block
            attachmentsBuffer.append("--"); // start with required boundary
            // The part is written into the related block (type 3) when inside it, otherwise into
            // the item's own attachments block, so the boundary must match the enclosing block.
            attachmentsBuffer.append(MimeCodec.getSeparator((short) (inRelatedBlock ? SyncObj.ATTACHMENTS_TYPE_RELATED : pItem.getAttachmentsType()), pItem.getLGUID()));

            // No long line folding here
            attachmentsBuffer.append("\r\n");

            String mimeType = attachment.getMimeType();
            // get file name from reference list or use a defaulted file name
            if (null != mimeType && !mimeType.isEmpty()) 
            {
                attachmentsBuffer.append("Content-Type: ").append(mimeType);
                
                // The name from the reference list takes priority; the attachment's own name is
                // used only when no reference name exists, and an empty result adds no name
                // parameter.
                String contentTypeFileName = AttachmentObj.getReferenceFileName(attachment.getReferenceId());
                if (null == contentTypeFileName)
                {
                    // it's defaulted?
                    contentTypeFileName = attachment.getName();
                }
                if (contentTypeFileName != null && contentTypeFileName.length() > 0)
                {
                    attachmentsBuffer.append("; name=\"").append(attachment.getEncodedName(contentTypeFileName)).append("\"");
                }

                attachmentsBuffer.append("\r\n");
            }

            // Add the disposition
            attachmentsBuffer.append(attachment.generateDisposition(true));

            // Only embedded parts get a Content-ID, so they can be referenced from the body by
            // their reference id.
            if (attachment.getIsEmbedded())
            {
                if (!attachment.getEncodedName().isEmpty())
                {
                    attachmentsBuffer.append("Content-Description: name=").append(attachment.getEncodedName()).append("\r\n");
                }

                attachmentsBuffer.append("Content-ID: <").append(attachment.getReferenceId()).append(">").append("\r\n");
            }

            // Every streamed part carries its reference id so the client can fetch the data later.
            attachmentsBuffer.append("X-IBM-AttachmentName").append(": ").append(attachment.getReferenceId()).append("\r\n");

            // The blank line ends the part headers; no content follows because the part is sent
            // without data.
            attachmentsBuffer.append("\r\n"); // 	mark end of boundary
            
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.caf.filters", "GetAndroidAttachmentsFilter",
                    "handleAttachmentNoData", 128, 0,
                    eAttachmentHandleStatus.XIBMATT_ADDED, 
                    AttachmentObj.getReferenceFileName(attachment.getReferenceId()));
            }
            return eAttachmentHandleStatus.XIBMATT_ADDED;
         }
        else
        {
            // Keep track of attachments that are too large or non-inline that we strip and
            // (maybe) add to the body size for the Android client.
            ActionDataObj data = pItem.getData();
            int previousImageTruncSize = -1;
            if (data.containsField(-270))
            {
                previousImageTruncSize = data.getFieldValueAsInt(-270);
            }

            // Keeps the smallest stripped size seen so far in field -270; the first stripped
            // attachment always sets it, and an equal size overwrites it with the same value.
            if ((previousImageTruncSize == -1) 
                || (attachment.getSize() <= previousImageTruncSize)) 
            {
                // Keep the smallest stripped attachment size
                pItem.getData().setFieldValue(-270, new RawValue(attachment.getSize()));
            }

            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.caf.filters", "GetAndroidAttachmentsFilter",
                    "handleAttachmentNoData", 155, 0,
                    eAttachmentHandleStatus.MESSAGE_ADDED,
                    "Attachment stripped: " + attachment);
            }
            return eAttachmentHandleStatus.MESSAGE_ADDED;
        }
    }

    @Override
    protected boolean getSupportXIBMAttachment()
    {
        return true;
    }

    @Override
    protected int handleEmailBodyAppend(RawValue emailTextRv, 
        StringBuilder text, 
        String removalBuffer, SyncObj pItem)
    {
        // Incorporate removalBuffer size into the body size
        int truncateBodySize = getTruncateBodySize();
        // The removal text length is counted from the start, since it is always appended after the
        // body, truncated or not.
        int bodySize = removalBuffer.length();
        if (emailTextRv != null)
        {
            if ((truncateBodySize >= 0) 
                && (truncateBodySize < (bodySize + emailTextRv.getLength())))
            {
                String truncateString = "-" + MsgResource.getDeviceMessage(
                    "ESM_AUTH_010", usersLocale)
                    + "\r\n";

                // The cut point leaves room for the removal text already counted and for the
                // truncation marker, so body, marker and removals together stay within
                // truncateBodySize. Example: limit 1000, removalBuffer 100 chars, marker 30 chars
                // gives 870 chars of body text.
                int truncatePos = (truncateBodySize - bodySize) - (truncateString.length());
                // A zero or negative position means the removal text and marker alone fill the
                // limit, so no body text is kept, but the marker is still written below.
                if (truncatePos > 0)
                {
                    text.append(emailTextRv.toString().substring(0, truncatePos));
                    bodySize += truncatePos;
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLexiting("com.pelrara.sync.caf.filters",
                            "GetAndroidAttachmentsFilter", "handleEmailBodyAppend", 199, 0,
                            bodySize, truncatePos);
                    }
                }
                else
                {
                    if (XLog.isLoggable(XLog.FINER))
                    {
                        XLog.zIMPLfiner("com.pelrara.sync.caf.filters",
                            "GetAndroidAttachmentsFilter", "handleEmailBodyAppend", 203, 0,
                            "Unable to truncate string enough to include body" + truncatePos);
                    }
                }
                // Write Truncated Body now
                if (addBodyTruncatedHeader())
                {
                    // The header records the size before truncation, taken as the removal text
                    // length plus the full text length, so the client can tell how much was cut.
                    pItem.getData().setFieldValue(
                        "X-IBM-TruncBody",
                        new RawValue(removalBuffer.length() + emailTextRv.getLength()));
                }
                text.append(truncateString);
                bodySize += truncateString.length();
            }
            else
            {
                // No truncation, but you do have some text to output
                text.append(emailTextRv.toString());
                bodySize += emailTextRv.getLength();
            }
        }
        text.append(removalBuffer);
        return bodySize;
    }

    @Override
    protected boolean isAttachmentAllowed(AttachmentObj attachment)
    {
        // Allow non-embedded attachments, and embedded ones below the single inline size limit
        return (attachment.getSize() < maxSingleInlineAttachSize || attachment.getIsEmbedded() == false);
    }

    @Override
    protected boolean addBodyTruncatedHeader()
    {
        // The truncated-body header is only added when a positive truncate size is actually
        // tighter than the body cap, or when there is no cap (-1).
        return (fTruncateSize > 0) && ((fTruncateSize < fMaxBodySize) || (fMaxBodySize == -1));
    }

    /**
     * @return resolved truncate body size from the truncate pref and the max body device capability
     */
    protected int getTruncateBodySize()
    {
        int bodySize;
        if (fMaxBodySize > 0) // have device capabilities for max body set? 
        {
            // The device cap wins when the preference is larger or unset (-1). Example: cap 2000
            // with pref 5000 gives 2000, with pref 800 gives 800.
            bodySize = ((fTruncateSize > fMaxBodySize) || (fTruncateSize == -1))? fMaxBodySize : fTruncateSize;   
        }
        else // no device max body size set
        {
            // Without a device cap the preference is used as is, so -1 reaches
            // handleEmailBodyAppend and turns truncation off there.
            bodySize = fTruncateSize;
        }
        return bodySize;
    }

    /* Always send plain text for Android devices */
    @Override
    protected boolean sendPlainText()
    {
        return true;
    }

    /* Prevent any text truncation for Android devices */
    @Override
    protected void removeTextFields(SyncObj pItem)
    {
        // Removing these fields keeps the base class from truncating the text a second time.
        pItem.getData().removeField(-243);
        pItem.getData().removeField(-276);
    }
}
