package com.pelrara.sync.dca.access;
import com.pelrara.sync.TSS.Util.MIMEUtil;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.transforms.CafMailTransforms;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.CompanionUrlBuilder;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import lotus.domino.Base;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Stream;
import lotus.domino.local.Document;

/**
 * Builds the outgoing body of a Smart Forward or Smart Reply on the Domino document. The original
 * mail's text and chosen attachments are added after the device's new text. The three CME lists
 * collect Domino MIME objects so that every exit path can recycle them in one place.
 */
public class ContentStore implements IDominoConstants
{
    //the caf session that we are working with
    private CAFSession cafSession = null;
    static final String crlf = ISyncConstants.CRLF;
    /**
     * Every MIMEEntity obtained while building the MIME body is added here, so the finally block
     * can recycle it whether the build succeeds or throws.
     */
    private final List<Base> mimeEntitiesCME = new ArrayList<Base>();
    private final List<Base> mimeHeadersCME = new ArrayList<Base>();
    private final List<Base> streamsCME = new ArrayList<Base>();
    //the list of Email attachment filenames to keep when devices send in
    //the refIds so we may remove all attachments and refer to this list to see
    //which attachments we should add back.
    List<String> origFileNamesSFSR = null;

    /**
     * Selects the format used when a rich text field is read back as a string.
     */
    public enum RichTextRetrieve {
        AS_HTML,
        AS_PLAIN_TEXT,
        AS_FORMATTED_PLAIN_TEXT
    };

    /** Method: setSFSRBody
     * @param document - created SF/SR
     * @param originalDoc - original email
     * @param entry - sync entry
     * @param fieldName - field to be added.
     * @param value     - value of the field to be added.
     * @param tz - used for any date/times which are in date item
     * @param overwriteRichText - whether to overwrite rich text items
     * @param syncObj the SyncObj
     * @param isNewEntry - whether the entry is new
     * @throws CAException
     *
     * handles case where remote user wants SmartForward or SmartReply
     */
    public void setSFSRBody(lotus.domino.Document document,
                            lotus.domino.Document originalDoc,
                            Entry entry,
                            String fieldName, Value value, TimeZone tz,
                            boolean overwriteRichText,
                            SyncObj syncObj, boolean isNewEntry)
        throws CAException
    {
        // Holds every scratch document created by this call. The outer finally passes this list to
        // deleteDocument, so scratch documents are removed even when an exception escapes.
        final List<lotus.domino.Document> tempDocs = new ArrayList<lotus.domino.Document>();

        try
        {
            // A null document, or a Value with no entries, has nothing to merge, so the request
            // fails before any scratch document is created.
            if (document == null
                ||
                (value == null || value.getValueCount() <= 0))
            {
                String debugInfo = "Invalid DOC=" + document + ", field="
                    + fieldName + ISyncConstants.CRLF + toString();
                throw new CAException((short) 133,
                                      (short) 2, "",
                                      debugInfo);
            }

            //Data in Value is from an respond to a forward/replyto

            final lotus.domino.Document tempDocument = createDocument();
            // Registered before anything else can throw, so the outer finally always removes it.
            tempDocs.add(tempDocument);
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6459, 0,
                    "tempDocument to hold new response: " + tempDocument);

            //convert the Value into tempDocument

            // we don't want ANY conversion to MIME, otherwise files
            // converted to MIME will be converted back when we access contents again!
            Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(false);

            // Conversion to MIME was switched off just before this call, so the new text keeps its
            // native form in tempDocument.
            setField(tempDocument, fieldName, value, tz,
                     overwriteRichText, syncObj, isNewEntry);

            // The branch depends on how the original mail's Body is stored. MIME bodies are
            // rebuilt entity by entity. Rich text bodies are merged with appendRTItem in the else
            // branch.
            if (isFieldMime(originalDoc, "Body"))
            {
                // MIME exceptions are caught so MIME cleanup still occurs
                boolean mimeClosed = false;
                // MIME errors are logged and not rethrown, so the method returns normally even if
                // the MIME body was not rebuilt. The finally block still closes the entities and
                // recycles the tracked objects.
                try
                {
                    // first, get rid of objects to track in the cleanup,
                    // in case any were left over from an earlier problem.

                    recycleDominoObjects(mimeHeadersCME);
                    // The lists are fields and can still hold objects from an earlier call that
                    // failed before its cleanup ran. Emptying them first keeps those objects out
                    // of this run's tracking.
                    recycleDominoObjects(mimeEntitiesCME);
                    recycleDominoObjects(streamsCME);

                    // Dumps both inputs before any change, to help trace the MIME structure.
                    dumpMIME(tempDocument, "SFSR request");
                    dumpMIME(originalDoc, "original email");

                    // Object Lifecycle:
                    //    all objects are tracked in our general cleanup
                    //    list, and thus are recycled just before leaving
                    //    this block!

                    // key MIME references
                    MIMEEntity origME = originalDoc.getMIMEEntity();
                    // The original entity is tracked like all the others and is recycled in the
                    // finally block.
                    mimeEntitiesCME.add(origME);
                    final MIMEEntity tempME = tempDocument.getMIMEEntity();
                    mimeEntitiesCME.add(tempME);

                    // other variables used
                    Stream contentStream = getStream();
                    // A single Stream is shared by every content read and write below. Each use
                    // must truncate it afterwards, or the next read would pick up leftover bytes.
                    streamsCME.add(contentStream);
                    byte[] newHtmlTextBytes = null;
                    //find our inline text section of the tempDocument request body
                    MIMEEntity reqTextHtmlME = findEmailTextME(tempME);
                    //default encoding & charset for the new email text section
                    int reqEncoding = 1725;
                    // If the request has no text section, the new body is labelled UTF-8.
                    String reqCharset = "UTF-8";
                    // The request's own charset and encoding are kept so the merged body is
                    // written back in that same charset and encoding.
                    if (null != reqTextHtmlME)
                    {
                        mimeEntitiesCME.add(reqTextHtmlME);
                        reqEncoding = reqTextHtmlME.getEncoding();
                        reqCharset = reqTextHtmlME.getCharset();
                        // A missing or empty charset label is treated as UTF-8.
                        if (null == reqCharset || reqCharset.isEmpty())
                        {
                            if (XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6533, 0,
                                    "no charset found for SFSR request, so assuming UTF-8");
                            reqCharset = "UTF-8";
                        }
                        else
                        {
                            //replace gb2312 with the more complete gbk charset
                            reqCharset = reqCharset.replaceAll("[Gg][Bb]2312", "GBK");
                        }
                        //extract bytes from the request body for later concatenation.
                        reqTextHtmlME.getContentAsBytes(contentStream, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        contentStream.getContents(baos);
                        // Emptied right away so the original mail's content can be read into the
                        // same stream.
                        contentStream.truncate(); //get ready for re-use
                        newHtmlTextBytes = baos.toByteArray();
                        // An empty text section is handled the same as a missing one.
                        // newHtmlTextBytes stays null, and the original text alone becomes the
                        // body.
                        if (null != newHtmlTextBytes && newHtmlTextBytes.length > 0)
                        {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6551, 0,
                                "SFSR request text section has Content-Type: " +
                                reqTextHtmlME.getContentType() + '/' + reqTextHtmlME.getContentSubType() +
                                "; charset=" + reqCharset + " with " + newHtmlTextBytes.length +
                                " bytes of data, encoding=" + reqEncoding);
                            //if the email text body was text/plain, wrap it for html properly
                            if ("plain".equalsIgnoreCase(reqTextHtmlME.getContentSubType()))
                            {
                                ByteArrayOutputStream htmlText = new ByteArrayOutputStream();
                                htmlText.write("<html><body><pre>".getBytes(reqCharset));
                                htmlText.write(newHtmlTextBytes);
                                htmlText.write("</pre></body></html>".getBytes(reqCharset));
                                newHtmlTextBytes = htmlText.toByteArray();
                            }
                        }
                        else
                        {
                            newHtmlTextBytes = null;
                            if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6569, 0,
                                "SFSR request associated with original mail " + originalDoc + " has no body text");
                        }
                    }
                    else if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6574, 0,
                        "SFSR request associated with original mail " + originalDoc + " has no text section");

                    //find our inline text section of the original email we're attaching to the body
                    MIMEEntity origTextHtmlME = findEmailTextME(origME);
                    // When the original mail has no text section, only the new text is used, and
                    // newHtmlTextBytes may stay null.
                    if (null != origTextHtmlME)
                    {
                        mimeEntitiesCME.add(origTextHtmlME);
                        String origCharset = origTextHtmlME.getCharset();
                        if (null == origCharset || origCharset.isEmpty())
                        {
                            if (XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6585, 0,
                                    "no charset found for original email, so assuming UTF-8");
                            origCharset = "UTF-8";
                        }
                        else
                        {
                            //replace gb2312 with the more complete gbk charset
                            origCharset = origCharset.replaceAll("[Gg][Bb]2312", "GBK");
                        }
                        //extract bytes from the original email body for later concatenation.
                        origTextHtmlME.getContentAsBytes(contentStream, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        contentStream.getContents(baos);
                        // Emptied so the stream is clear when the body is written later.
                        contentStream.truncate(); //get ready for re-use
                        if (0 < baos.size())
                        {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6600, 0,
                                "original request text section has Content-Type: " +
                                origTextHtmlME.getContentType() + '/' + origTextHtmlME.getContentSubType() +
                                "; charset=" + origCharset + " with " + baos.size() +
                                " bytes of body data, encoding=" + origTextHtmlME.getEncoding());
                            byte[] origHtmlTextBytes = null;
                            //if the original mail charset isn't the same as the SFSR request,
                            //convert the original text to the charset of the SFSR request
                            if (!reqCharset.equalsIgnoreCase(origCharset))
                            {
                                if (XLog.isLoggable(XLog.FINEST))
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6609, 0,
                                        "converting original text from " + origCharset + " to " + reqCharset);
                                origHtmlTextBytes = baos.toString(origCharset).getBytes(reqCharset);
                            }
                            else
                                origHtmlTextBytes = baos.toByteArray();
                            //if the original email text body was text/plain, wrap it for html properly
                            if ("plain".equalsIgnoreCase(origTextHtmlME.getContentSubType()))
                            {
                                ByteArrayOutputStream htmlText = new ByteArrayOutputStream();
                                htmlText.write("<pre>".getBytes(reqCharset));
                                htmlText.write(origHtmlTextBytes);
                                htmlText.write("</pre>".getBytes(reqCharset));
                                origHtmlTextBytes = htmlText.toByteArray();
                            }
                            else
                                origHtmlTextBytes = MIMEUtil.getHTMLBody(origHtmlTextBytes, reqCharset);
                            //if there is no new body, just use the original body
                            if (null == newHtmlTextBytes)
                            {
                                if (XLog.isLoggable(XLog.FINEST))
                                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6635, 0,
                                        "No new email text, so using just the original email text");
                                newHtmlTextBytes = origHtmlTextBytes;
                            }
                            else
                            {
                                //if we can find </body> in the new email text, insert the body section of the original
                                //email there.  If there's no </body> just append the original email at the end of the new text.
                                int endBodyHtmlIdx = StringUtil.lastIndexOfCI(newHtmlTextBytes, "</body>".getBytes(reqCharset), 0);
                                if (endBodyHtmlIdx > 0)
                                {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6644, 0,
                                            "Inserting original email text before SFSR body end tag at index " + endBodyHtmlIdx);
                                    ByteArrayOutputStream htmlText = new ByteArrayOutputStream();
                                    htmlText.write(Arrays.copyOfRange(newHtmlTextBytes, 0, endBodyHtmlIdx));
                                    htmlText.write(origHtmlTextBytes); //use just the body
                                    htmlText.write(Arrays.copyOfRange(newHtmlTextBytes, endBodyHtmlIdx, newHtmlTextBytes.length));
                                    newHtmlTextBytes = htmlText.toByteArray();
                                }
                                else
                                {
                                    if (XLog.isLoggable(XLog.FINEST))
                                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6655, 0,
                                            "Appending original email text to SFSR text");
                                    //no new html body found, just add in the original email text
                                    ByteArrayOutputStream htmlText = new ByteArrayOutputStream();
                                    htmlText.write(newHtmlTextBytes);
                                    htmlText.write(origHtmlTextBytes);
                                    newHtmlTextBytes = htmlText.toByteArray();
                                }
                            }
                        }
                        else if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6665, 0,
                            "original mail " + originalDoc + " associated with SFSR request has no body text");
                    }
                    else if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6670, 0,
                        "original mail " + originalDoc + " associated with SFSR request has no text section");

                    //copy the original mail attachments:
                    //first, identify the various types of attachments in the original

                    //Inline Attachments from the SFSR request and the original mail are always sent
                    List<MIMEEntity> inlines;
                    //Copy them both to the reply mail
                    inlines = findAttachments(tempME, "inline");
                    // Inline parts of both mails are always carried over, since the merged HTML
                    // can refer to them.
                    inlines.addAll(findAttachments(origME, "inline"));

                    //Non-Inline Attachments from the SFSR request, if any, are always sent
                    List<MIMEEntity> noninlines;
                    noninlines = findAttachments(tempME, "attachment");

                    // Which original non-inline attachments are kept depends on the device type.
                    // On ActiveSync, field -284 being present means SmartReply and all are
                    // dropped; otherwise it is SmartForward and all are kept. On SyncML, other
                    // than WM and Symbian, only those named in the ref-id list (-289) are kept. On
                    // any other device none are kept.
                    if (getCafSession().getTssDeviceType().isActiveSyncDevice())
                    {
                        //If we have in-progress smartreply, do not add the original non-inline attachments to SFSR
                        String smartReply = syncObj.getData().getFieldValueAsString(-284);
                        if (null != smartReply)
                        {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6688, 0,
                                "Skipping all non-inline attachments from the original mail for EAS SmartReply");
                        }
                        //Add all the original non-inline attachments for sending a smartforward.
                        else
                        {
                            List<MIMEEntity> origAtts = findAttachments(origME, "attachment");
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6693, 0,
                                "Adding " + origAtts.size() + " original non-inline attachments to the "
                                            + noninlines.size() + " new non-inline attachments for EAS SmartForward");
                            noninlines.addAll(origAtts);
                        }
                    }
                    //Devices which are neither EAS nor WM nor Symbian devices send in the ref ids of the original
                    //attachments to keep with the original email body
                    else if (getCafSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian())
                    {
                        String keepRefIds = syncObj.getData().getFieldValueAsString(-289);
                        // Called before the empty check, so origFileNamesSFSR is filled for this
                        // request. The contains() calls below depend on that.
                        setOrigFileNamesFromRefIds(keepRefIds);
                        if (null != keepRefIds && !keepRefIds.isEmpty())
                        {
                            List<MIMEEntity> origAtts = findAttachments(origME, "attachment");
                            //For each attachment in the original mail
                            for (int i = 0; i < origAtts.size(); i++)
                            {
                                MIMEEntity att = origAtts.get(i);
                                String attNameCT = "";
                                String attNameCD = "";
                                //search for the attachment name in the Content-Type header and Content-Disposition header
                                MIMEHeader attHdr = att.getNthHeader("Content-Type");
                                // The file name can appear in Content-Type (name) or in
                                // Content-Disposition (filename). Both are normalised the same
                                // way, and the attachment is kept if either one matches.
                                attNameCT = (null == attHdr ? "" : attHdr.getParamVal("name"));
                                if (!attNameCT.isEmpty())
                                {
                                    // Removes one matching pair of outer quotes, single or double.
                                    // Example: "\"a.pdf\"" becomes a.pdf. A lone quote character
                                    // is left as it is.
                                    if (attNameCT.length() >= 2 && "'\"".indexOf(attNameCT.charAt(0)) >= 0
                                        && "'\"".indexOf(attNameCT.charAt(attNameCT.length()-1)) >= 0)
                                        attNameCT = attNameCT.substring(1, attNameCT.length()-1);
                                    attNameCT = MIMEUtil.decodeRfc2047(attNameCT);
                                    attNameCT = AttachmentObj.fixFileName(attNameCT);
                                    // Lowercased with ENGLISH and trimmed, so the comparison is
                                    // case-insensitive and the result does not depend on the
                                    // server's locale.
                                    attNameCT = attNameCT.toLowerCase(Locale.ENGLISH).trim();
                                }
                                attHdr = att.getNthHeader("Content-Disposition");
                                attNameCD = (null == attHdr ? "" : attHdr.getParamVal("filename"));
                                if (!attNameCD.isEmpty())
                                {
                                    if (attNameCD.length() >= 2 && "'\"".indexOf(attNameCD.charAt(0)) >= 0
                                        && "'\"".indexOf(attNameCD.charAt(attNameCD.length()-1)) >= 0)
                                        attNameCD = attNameCD.substring(1, attNameCD.length()-1);
                                    attNameCD = MIMEUtil.decodeRfc2047(attNameCD);
                                    attNameCD = AttachmentObj.fixFileName(attNameCD);
                                    attNameCD = attNameCD.toLowerCase(Locale.ENGLISH).trim();
                                }
                                //if either type of filename is in the list of attachments that should be kept, add the attachment
                                if (origFileNamesSFSR.contains(attNameCT) || origFileNamesSFSR.contains(attNameCD))
                                {
                                    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6785, 0,
                                        "Adding original attachment '" + attNameCT + "' or '" + attNameCD + "' because it is in the fileRefId list to keep");
                                    //add the attachment to the set that will be stored in the email
                                    noninlines.add(att);
                                }
                                else
                                    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6791, 0,
                                        "Skipping original attachment '" + attNameCT + "' because it is not in the fileRefId list to keep");
                            }
                        }
                        else
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6709, 0,
                                "Skipping all non-inline attachments from the original mail because fileRefId list is empty");
                    }
                    //for all other devices ignore all original non-inline attachments in the SFSR
                    else
                    {
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6799, 0,
                            "Skipping all non-inline attachments from the original mail because the device type does not support SFSR");
                    }

                    //delete the original document body and attachments from the new document
                    document.removeItem("Body");

                    // create the entity to hold the mail body MIME
                    final MIMEEntity outdocME = document.createMIMEEntity();
                    mimeEntitiesCME.add(outdocME);

                    //set the same headers in our newly created document body
                    //as were in the request retrieved from the request email from the user
                    copyHeaders(tempME,outdocME);

                    //multipart/related MIME Entity (child of multipart/mixed if there are attached files)
                    MIMEEntity mrelME = null;
                    //MIME Entity for the text body
                    MIMEEntity textME = null;

                    //	if attachmentFiles (noninline) files present,
                    //		create multipart/mixed as typeParent and a sub-part as textParent
                    //  else if inline attachments present,
                    //		create multipart/related for textParent
                    //  otherwise just use typeParent and body part

                    if (!noninlines.isEmpty())
                    {
                        MIMEHeader mmixHdr = outdocME.getNthHeader("Content-Type");
                        if (null == mmixHdr)
                            mmixHdr = outdocME.createHeader("Content-Type");
                        mimeHeadersCME.add(mmixHdr);
                        mmixHdr.setHeaderVal("multipart/mixed");
                        mrelME = outdocME.createChildEntity();
                        mimeEntitiesCME.add(mrelME);
                        // Non-inline attachments become siblings of mrelME under the
                        // multipart/mixed part.
                        copyAttachments(noninlines, outdocME, contentStream);
                    }
                    else
                    {
                        mrelME = outdocME;
                    }

                    // And now, we create a multipart/related structure for the
                    // "Related" format attachments
                    if (!inlines.isEmpty())
                    {
                        MIMEHeader mrelHdr = mrelME.getNthHeader("Content-Type");
                        if (null == mrelHdr)
                            mrelHdr = mrelME.createHeader("Content-Type");
                        mimeHeadersCME.add(mrelHdr);
                        mrelHdr.setHeaderVal("multipart/related");
                        textME = mrelME.createChildEntity();
                        mimeEntitiesCME.add(textME);
                        copyAttachments(inlines, mrelME, contentStream);
                    }
                    else
                    {
                        textME = mrelME;
                    }

                    //now copy the body itself

                    String contentType = reqCharset.isEmpty() ? "text/html" : "text/html; charset=" + reqCharset;
                    // If both mails had no text, newHtmlTextBytes is still null at this point.
                    contentStream.write(newHtmlTextBytes);
                    textME.setContentFromBytes(contentStream, contentType, 1730);
                    contentStream.truncate();

                    // The content is set with one encoding code and then re-encoded with the
                    // request's own encoding, or the default chosen earlier.
                    textME.encodeContent(reqEncoding);

                    // force the close of the transient MIME stuff
                    // and mark it closed manually so the finally block
                    // knows
                    document.closeMIMEEntities(true);
                    originalDoc.closeMIMEEntities(false);
                    tempDocument.closeMIMEEntities(false);
                    mimeClosed = true;
                    dumpMIME(document, "rebuilt Smart Forward/Reply");

                    //create link between documents and save them
                    final lotus.domino.Document origDoc = entry.getOriginalDoc();
                    if (null != origDoc)
                    {
                        linkDocuments(origDoc, document);
                        updateDocument(origDoc);
                    }
                    updateDocument(document);
                    closeDocument(document);
                    // MIME conversion is turned back on only on this success path. If an exception
                    // is caught above, the setting stays off.
                    Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(true);
                    // Scratch documents are deleted here already. The outer finally deletes the
                    // same list again.
                    deleteDocument(tempDocs, true, false);
                }
                catch (Exception ex)
                {
                    if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6898, 0,
                        "Exception caught building SFSR from original mail " + originalDoc + " using MIME", ex);
                }
                finally
                {
                    // Reached only when the build failed before closing. Every document is closed
                    // without saving, so a half-built MIME tree is not written.
                    if (!mimeClosed)
                    {
                        //close the MIME entities if we haven't already
                        try
                        {
                            document.closeMIMEEntities(false);
                            originalDoc.closeMIMEEntities(false);
                            tempDocument.closeMIMEEntities(false);
                        }
                        catch (Exception e)
                        {
                            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 6912, 0,
                                "Exception caught while closing MIME entities", e);
                        }
                    }

                    recycleDominoObjects(mimeHeadersCME);
                    recycleDominoObjects(mimeEntitiesCME);
                    recycleDominoObjects(streamsCME);
                }
            }
            else
            {
                // These markers say the note holds native MIME. They are removed before the save
                // so that tempDocument is handled as rich text below.
                Item item;
                item = tempDocument.getFirstItem("$NoteHasNativeMime");
                if (null != item) item.remove();
                item = tempDocument.getFirstItem("$MIMETrack");
                if (null != item) item.remove();
                item = tempDocument.getFirstItem("MIME_Version");
                if (null != item) item.remove();

                // Saved while MIME conversion is off, before conversion is turned back on.
                tempDocument.save(true, false);

                Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(true);

                // The cast assumes setField left Body as rich text. Any other item type throws
                // ClassCastException here.
                final RichTextItem tempDocumentBody = (RichTextItem) tempDocument
                    .getFirstItem("Body");

                //separate the new text from the original body
                tempDocumentBody.appendText(crlf);
                // Each save makes earlier Body handles stale, so Body is fetched again after every
                // save.
                tempDocument.save(true, false);

                //tempDocumentBody could be invalid after save, get it again
                RichTextItem tempDocumentBody2
                    = (RichTextItem) tempDocument.getFirstItem("Body");

                String originalFormType = getFieldAsString(originalDoc, "Form");

                //when the original mail is encrypted, only append a replacement message
                if (originalDoc.isEncrypted())
                {
                    if (getCafSession().getTssDeviceType().isActiveSyncDevice())
                    {
                        CompanionUrlBuilder companionUrl =
                            new CompanionUrlBuilder( syncObj.getUserID(),
                                                     Long.toString(syncObj
                                                                   .getParentFolderLguid()),
                                                     cafSession.getDeviceId(),
                                                     cafSession
                                                     .getExternalServerURL());

                        StringBuilder newPlainTextMailBody = new StringBuilder();
                        CafMailTransforms.generateReplacementMessage(cafSession.getTssDeviceType(),
                                                                     -26,
                                                                     "ESM_DEVICE_100",
                                                                     companionUrl,
                                                                     syncObj.getLGUID(),
                                                                     cafSession.getLocale(),
                                                                     null,
                                                                     newPlainTextMailBody);
                        tempDocumentBody2.appendText(newPlainTextMailBody
                                                    .toString());
                    }
                    else
                    {
                        tempDocumentBody2.appendText( MsgResource.getDeviceMessage( "ESM_DEVICE_130", cafSession.getLocale()));
                    }
                }
                else if (originalDoc.hasItem("Body"))
                {
                    // The original mail is copied into a scratch document, so attachments can be
                    // removed without changing the original.
                    lotus.domino.Document originalDocCopy = createDocument();
                    tempDocs.add(originalDocCopy);
                    originalDoc.copyAllItems(originalDocCopy, true);

                    //ADDING ORIGINAL DOCUMENT PARTS HERE
                    final String copyDocUNID = originalDocCopy.getUniversalID();
                    Item docCopyBodyItem = originalDocCopy.getFirstItem("Body");

                    Set<EmbeddedObject> setRemoveEOs = new HashSet<EmbeddedObject>();

                    //For an ActiveSync SmartReply, remove the original non-inline attachments
                    if (getCafSession().getTssDeviceType().isActiveSyncDevice()
                        && null != syncObj.getData().getFieldValueAsString(-284))
                    {
                        // On an ActiveSync SmartReply, every embedded object whose type code is
                        // 1454 is queued for removal.
                        Vector<Object> embeddedObjects; // note: must be Vector for embeddedObjects!
                        embeddedObjects = originalDocCopy.getEmbeddedObjects();

                        if (!embeddedObjects.isEmpty())
                        {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7019, 0,
                                "Removing all original non-inline attachments from EAS SmartReply");
                            for (int i = 0; i < embeddedObjects.size(); i++)
                            {
                                EmbeddedObject embeddedObject = (EmbeddedObject) embeddedObjects.get(i);
                                if (1454 == embeddedObject.getType())
                                {
                                    setRemoveEOs.add(embeddedObject);
                                }
                            }
                        }
                    }
                    //SyncML devices other than WM and Symbian send the ids of the original attachments to keep.
                    //The filenames in the refids are used to decide which original non-inline attachments
                    //to keep; all others are removed.
                    else if (getCafSession().getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian())
                    {
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7039, 0,
                            "Saving originalDocCopy, with UNID: " + copyDocUNID + " before readDocument");
                        // The copy is saved first, because DCADocument opens it by UNID below.
                        updateDocument(originalDocCopy);
                        //we need to read the document into a DCADocument so we can generate a list of attachments to iterate over
                        final DCADocument dcaDocument = new DCADocument(getServerName(), getDatabaseName(), copyDocUNID, true, false, true, getCafSession(), entry.getInfoType());
                        final Entry dummyEntry = new Entry(ContentStore.this, entry.getInfoType(), false);
                        dummyEntry.setDocFormName(entry.getDocFormName());
                        dummyEntry.setFullRetrieve(true);
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7055, 0,
                            "Read originalDocCopy to generate attachment list");
                        readDocument(fieldName, originalDocCopy, dcaDocument, dummyEntry);
                        // Body is fetched again because readDocument may have invalidated the
                        // handle taken before it.
                        docCopyBodyItem = originalDocCopy.getFirstItem("Body");
                        //if we have attachment objects generated, check each one to see whether we should keep or remove it
                        if (dcaDocument.hasRetrievedAttachments())
                        {
                            //For SFSR, we get the refIds from the sync item
                            String keepRefIds = syncObj.getData().getFieldValueAsString(-289);
                            setOrigFileNamesFromRefIds(keepRefIds);
                            for (final AttachmentObj attachment : dcaDocument.getAttachments())
                            {
                                final String aname = attachment.getSourceName();
                                //inline attachments are always kept along with the email body
                                if (!attachment.getIsEmbedded())
                                {
                                    // The name is lowercased with ENGLISH, the same as the MIME
                                    // path, to match the keep list. When no ref ids were sent,
                                    // every non-inline attachment is removed.
                                    if (null != keepRefIds && !keepRefIds.isEmpty()
                                        && origFileNamesSFSR.contains(aname.toLowerCase(Locale.ENGLISH)))
                                    {
                                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7099, 0,
                                            "Keeping original attachment '" + aname + "' because it is in the fileRefId list to keep");
                                    }
                                    else
                                    {
                                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7082, 0,
                                            "Removing original attachment '" + aname + "' because " + (null != keepRefIds && !keepRefIds.isEmpty()
                                                ? "it is not in the fileRefId list to keep" : "removing all non-inlines because the fileRefId list is empty"));
                                        EmbeddedObject eo = originalDocCopy.getAttachment(aname);
                                        if (null != eo)
                                            setRemoveEOs.add(eo);
                                        else
                                          if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7094, 0,
                                              "Could not find embedded object for original attachment '" + aname + "'");
                                    }
                                }
                                else
                                    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7105, 0,
                                        "Keeping original attachment '" + aname + "' because it is inline");
                            }
                        }
                    }

                    //docCopyBodyItem could be a RichTextItem or a text item at this time.
                    //Its contents are appended to the body of tempDocument.
                    boolean removedEOs = false;
                    List<EmbeddedObject> embeddedObjects = null;
                    if (!setRemoveEOs.isEmpty())
                    {
                        // a RichTextItem holds its own embedded objects, otherwise take them from the document
                        if (1 == docCopyBodyItem.getType())
                            embeddedObjects = ((RichTextItem) docCopyBodyItem).getEmbeddedObjects();
                        else
                                embeddedObjects = originalDocCopy.getEmbeddedObjects();
                        for (EmbeddedObject eo : embeddedObjects)
                        {
                            if (setRemoveEOs.contains(eo))
                            {
                                //for rich text, append a description of the removed attachment
                                if (1 == docCopyBodyItem.getType())
                                {
                                    // A line break is added before the first removal note only, so
                                    // consecutive notes stay together.
                                    if (!removedEOs) ((RichTextItem) docCopyBodyItem).appendText(crlf);
                                    ((RichTextItem) docCopyBodyItem).appendText(crlf + MsgResource.getDeviceMessage(
                                        "ESM_DCA_338", cafSession.getLocale(),
                                        eo.getName(), StringUtil.normalizeCanonicalAddress(cafSession.getUserId())));
                                }
                                eo.remove();
                                removedEOs = true;
                            }
                        }
                    }
                    // Rich text is appended with its formatting. Any other item type gets only its
                    // text.
                    if (1 == docCopyBodyItem.getType())
                    {
                        tempDocumentBody2.appendRTItem((RichTextItem) docCopyBodyItem);
                    }
                    else
                    {
                        //it is a plain text item, so get the contents
                        // and append them to the tempDocumentBody (corresponding to the new Body item)
                        if (removedEOs)
                        {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7166, 0,
                                "Saving originalDocCopy, with UNID: " + copyDocUNID + " after removing embeddedObjects");
                            // A non-rich-text body is read with getText. It needs a save and a
                            // fresh handle, because the removals made the old handle stale.
                            updateDocument(originalDocCopy);
                            //the body item will be invalid after the save, and hence we have to
                            //get a fresh handle on it.
                            docCopyBodyItem = originalDocCopy.getFirstItem("Body");
                        }
                        String textBody = docCopyBodyItem.getText();
                        if (null != textBody)
                        {
                            tempDocumentBody2.appendText(textBody);
                        }
                    }

                    recycleDominoObject( docCopyBodyItem );

                }
                else if ("Notice".equalsIgnoreCase(originalFormType))
                {
                    String comments =
                        getRichTextCalendarFieldAsString(originalDoc,
                                                         "StatusUpdate",
                                                         RichTextRetrieve.AS_PLAIN_TEXT,
                                                         getInfoTypeFromDocument(originalDoc));
                    if ( null != comments )
                    {
                        tempDocumentBody2.appendText(comments);
                    }
                }

                // Saved so the appended parts are written before Body is fetched again and copied
                // into the target.
                tempDocument.save(true, false);

                tempDocumentBody2 = (RichTextItem) tempDocument
                    .getFirstItem("Body");

                // first delete any previous body field, then append the new body
                document.removeItem("Body");

                RichTextItem newDocumentBody = document.createRichTextItem("Body");

                newDocumentBody.appendRTItem(tempDocumentBody2);

                //create link between documents and save it after the above setproperty on body
                final lotus.domino.Document origDoc = entry.getOriginalDoc();
                if (null != origDoc)
                {
                    linkDocuments(origDoc, document);
                    updateDocument(origDoc);
                }

                //remap the mapping data to the new document's UNID
                if (2 == syncObj.getActionType() )
                {
                    try
                    {
                        SyncDataStore.getInstance().remapMappingData(syncObj.getGUID(), syncObj.getFolderName(), syncObj.getLGUID(), document.getUniversalID(), syncObj .getParentFolderGuid(),
                            -26, syncObj.getLGUID(), cafSession.getAccountID());
                    }
                    catch (PersistenceException e)
                    {
                        if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7230, 0, e);
                    }
                }

                if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7235, 0,
                    "Saving SFSR: " + document);
                updateDocument(document);
                recycleDominoObject(newDocumentBody);
                recycleDominoObject(tempDocumentBody2);
                closeDocument(document);
            }

        }
        catch (NotesException notesEx)
        {
            final String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + ISyncConstants.CRLF + toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 means the sync was cancelled. It is rethrown as CanceledSyncException
            // instead of CAException, so callers can stop without handling it as a data error.
            if (36 == errcode)
            {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setSFSRBody", 7258, 0, debugInfo, notesEx);
            throw new CAException((short) 133, errcode,
                                  notesEx.text, debugInfo, notesEx);
        }
        finally
        {
            deleteDocument(tempDocs, true, false);
        }

    }

}
