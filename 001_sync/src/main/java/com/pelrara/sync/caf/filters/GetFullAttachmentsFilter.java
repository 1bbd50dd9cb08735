package com.pelrara.sync.caf.filters;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.MimeCodec;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;

import java.util.List;

// Provides capabilities for processing SyncObj objects coming from the backend
//
public final class GetFullAttachmentsFilter extends GetAttachmentsFilter {

    public GetFullAttachmentsFilter(IEnumObject src, GetFilterInfo fi) {
        super(src, fi);
    }

    /**
     * return if a MIME Body-Truncated header should be inserted
     * @return true if one should be
     * @see {@link GetAndroidAttachmentsFilter#addBodyTruncatedHeader()}
     */
    @Override
    protected boolean addBodyTruncatedHeader() {
        return false;
    }

    /**
     *  attachmentHandling for a Mail Sync Object (may include a mime encoded body)
     *
     * @param pItem the SyncObj (may be null)
     */
    private void attachmentHandling(SyncObj pItem) {
        try {

            // Only mail (information type -26) is processed; anything else returns untouched.
            if (pItem == null || pItem.getInformationType() != ActionConstants.FIELD_TYPE_EMAIL_ID) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.filters",
                          "GetFullAttachmentsFilter",
                          "attachmentHandling", 72, 0, "Not an email");
                }
                return ;
            }
            List<AttachmentObj> attachments = pItem.getAttachmentList();
            if (attachments == null || attachments.isEmpty()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.caf.filters",
                          "GetFullAttachmentsFilter",
                          "attachmentHandling", 81, 0, "No attachments");
                }
                return ;
            }
            int toFieldsLength = 0;
            ActionDataObj dataObj = pItem.getData();
            //estimate for headers - and other fields besides body
            long adjustedMaxObjSize;
            RawValue toField = dataObj.getFieldValue(-237);
            if (toField != null) {
                toFieldsLength += toField.toString().length();
            }
            RawValue ccField = dataObj.getFieldValue(-238);
            if (ccField != null) {
                toFieldsLength += ccField.toString().length();
            }
            RawValue bccField = dataObj.getFieldValue(-239);
            if (bccField != null) {
                toFieldsLength += bccField.toString().length();
            }

            // add an extra 2000 just in case; for safety, don't let this go negative - leads to ugly cast results/conversions
            if (toFieldsLength + 2000 > fMaxObjSize) {
                adjustedMaxObjSize = 0;
            } else {
                adjustedMaxObjSize = (fMaxObjSize - (toFieldsLength + 2000));
            }

            // Cast to int for encodeAttachments.
            int maxBodySize = (int) adjustedMaxObjSize;
            // if fMaxBodySize is set and smaller, use it as the limit
            if (maxBodySize > fMaxBodySize && fMaxBodySize > 0) {
                maxBodySize = fMaxBodySize;
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.caf.filters",
                      "GetFullAttachmentsFilter",
                      "attachmentHandling", 134, 0,
                      "toFieldsLength: " + toFieldsLength + " adjustedMaxObjSize: " + adjustedMaxObjSize
                                + " fMaxObjSize: " + fMaxObjSize + " maxBodySize: " + maxBodySize);
            }
            // A positive result is the encoded attachments field length; 0 or less skips all
            // content-type handling.
            int attachmentsFieldLength = encodeAttachments(pItem, false, maxBodySize);
            if (attachmentsFieldLength > 0) {
                // exceeded the max object size
                if (attachmentsFieldLength > adjustedMaxObjSize) {
                    // remove the attachments field from the message, then re-encode the attachments
                    int index  = dataObj.getFieldNamesList().indexOf(-236);
                    dataObj.getFieldNamesList().remove(index);
                    // now we have to fixup the related values list
                    dataObj.getFieldValuesList().remove(index);

                    encodeAttachments(pItem, true, maxBodySize);
                } else {
                    // set the content type to multipart and boundary
                    String newContentType = null;
                    // The boundary comes from the item's LGUID, so the same item always gets the
                    // same separator.
                    switch (pItem.getAttachmentsType()) {
                        case 1: { //mixed
                            newContentType = "multipart/mixed; boundary=" + MimeCodec.getSeparator(pItem.getLGUID()) + "\r\n";
                        }
                        break;
                        case 2: { //alternative
                            newContentType = "multipart/alternative; boundary=" + MimeCodec.getSeparator(pItem.getLGUID()) + "\r\n";
                        }
                        break;
                        default:

                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.caf.filters",
                                      "GetFullAttachmentsFilter",
                                      "attachmentHandling", 179, 0, "Bad attachments type: " +
                                                                    pItem.getAttachmentsType());
                            }
                    }
                    if (newContentType != null) {
                        // setFieldValue returning false means there is no content-type field yet,
                        // so it is added.
                        if (!dataObj.setFieldValue(-255, new RawValue(newContentType))) {
                            // no content type field yet, so add one
                            dataObj.addFieldValue(-255, new RawValue(newContentType));
                        }
                    }
                }
            }

            // The list is cleared once handled, and also after either early return is skipped, so
            // attachments are not encoded twice.
            pItem.setAttachmentList(null);
        }
        catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.caf.filters",
                      "GetFullAttachmentsFilter",
                      "attachmentHandling", 205, 0, ex);
            }
        }
    }  // attachmentHandling()

    /**
     * @param newchunk a chunk of data to add to
     * @return the number of objects in the chunk. Returns zero (0) at EOF
     */
    @Override
    public int Next(Object[] newchunk) throws CAFException {
        // Reads into a separate array, so the caller's array only ever holds the items copied
        // across below.
        Object chunk[] = new Object[newchunk.length];
        int count = _source.Next(chunk);
        for (int i = 0; i < count; i++) {
            if ((chunk[i] instanceof SyncObj) && chunk[i] != null) {
                SyncObj pItem = (SyncObj) chunk[i];
                if (pItem.getInformationType() != _getFilterInfo.getDatabaseURI().getInformationType()) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.caf.filters",
                              "GetFullAttachmentsFilter", "Next", 251, 0,
                              "The following SyncObj was filtered because its INFOTYPE does not match the query(" +
                              _getFilterInfo.getDatabaseURI().getInformationType());
                    }
                    // Mismatched items are left out of the chunk.
                    newchunk[i] = null;
                    continue;
                }
                newchunk[i] = pItem;

                /* perform attachment handling for mail only */
                if (pItem.getInformationType() != ActionConstants.FIELD_TYPE_EMAIL_ID) {
                    continue;
                }
                try {
                    // Works on a clone so the source's object is not changed; if cloning fails,
                    // the original item is processed instead.
                    pItem = (SyncObj) pItem.clone();
                    newchunk[i] = pItem;
                } catch (Exception ex) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.caf.filters",
                              "GetFullAttachmentsFilter", "Next", 269, 0, ex);
                    }
                }
                attachmentHandling(pItem);

            }

        } // for
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.caf.filters",
                  "GetFullAttachmentsFilter", "Next", 277, 0, count);
        }
        return count;
    } // Next

}  // class GetFullAttachmentsFilter
