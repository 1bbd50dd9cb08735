package com.pelrara.sync.dca.access;
import com.pelrara.sync.TSS.Util.MIMEUtil;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.MimeCodec;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.hook.AttachmentHookHolder;
import com.pelrara.sync.caf.hook.TravelerAttachmentOutput;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.TimeZoneUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.ISyncConstants;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParameterList;

import lotus.domino.Base;
import lotus.domino.DateTime;
import lotus.domino.EmbeddedObject;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Stream;

public class ContentStore implements IDominoConstants {
    private CAFSession cafSession = null;
    static final String crlf = ISyncConstants.CRLF;

    private final List<Base> mimeEntitiesCME = new ArrayList<Base>();
    private final List<Base> mimeHeadersCME = new ArrayList<Base>();
    private final List<Base> streamsCME = new ArrayList<Base>();

    List<String> origFileNamesSFSR = null;
    private boolean origFileNamesSFSRChecked = false;

    /**
     * Converts one javax.mail part into Domino MIME under mimeBody. A multipart part recurses
     * through handleMimeMultiPart; a leaf part becomes one new child entity. Every entity, header
     * and stream created here is added to the CME lists so the caller can release them later.
     */
    private void handleMimePart(MimePart part, MIMEEntity mimeBody, boolean firstChild, SyncObj syncObj) throws NotesException, MessagingException, IOException
	{
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7676, 0,
		                        part.getContentType().replaceAll("\\r\\n","").replaceAll("\\t"," "));
        }
	    String contentType = part.getContentType();
	    String[] disp = part.getHeader("Content-Disposition");
        String partFileName = MIMEUtil.getFileNameFromMimePart(part);
        // A multipart/alternative part that carries a filename is swapped for the child part whose
        // filename matches, and that child is then stored as a single attachment. If no child
        // matches, the original part falls through to the multipart branch below.
        if (part.isMimeType("multipart/alternative") && (null != partFileName))
        {   // If the part MimeBodyPart is multipart/alternative type and have an filename then pick the part.
            MimeMultipart multipart = (MimeMultipart) part.getContent();
            MimePart childPart = null;
            int count = multipart.getCount();
            for (int i = 0; i < count; i++)
            {
                childPart = (MimePart) multipart.getBodyPart(i);
                if (partFileName.equals(MIMEUtil.getFileNameFromMimePart(childPart))) {
                    part = childPart;
                    contentType = part.getContentType();
	                // This writes into the array returned by getHeader, and disp is reused further
	                // down for the Content-Disposition header. If the part has no such header,
	                // disp is null and this line throws a NullPointerException.
	                disp[0] = "attachment; filename=" + partFileName;
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7704, 0,
                                "Treating this MimePart as an attachment, "+contentType.replaceAll("\\r\\n","").replaceAll("\\t"," "));
                    }
                    break;
                }
            }
        }

		// Everything below up to the else branch handles a single leaf part: its bytes are copied
		// into a new child entity.
		if (!MimeCodec.isMultipart(part)) {

            // Map the gb2312 charset to GBK
            contentType = contentType.replaceAll("[Cc][Hh][Aa][Rr][Ss][Ee][Tt]=[Gg][Bb]2312", "charset=GBK");

            boolean smartReply = false;
            boolean smartForward = false;

            if (null != syncObj) {
                smartReply = syncObj.getData().containsField(-284);
                smartForward = syncObj.getData().containsField(-285);
            }

            // Field -289 holds the file reference ids for smart reply or forward. The original
            // names are loaded only once per ContentStore, so later parts reuse the same list.
            if ( (smartReply || smartForward) && (null != partFileName) && (null != syncObj)
                    && (syncObj.getData().containsField(-289)))
            {  // Smart reply / smart forward carrying file reference ids
                // Both the flag and the null check are needed. The flag stops a retry after a
                // failed load, and the null check stops a reload once the list is set.
                if (!origFileNamesSFSRChecked && (null == origFileNamesSFSR)) {
                    String fileRefIds = (String)syncObj.getData().getFieldValueAsString(-289);
                    setOrigFileNamesFromRefIds(fileRefIds);
                    origFileNamesSFSRChecked = true;
                }
                ensureUniqueAttNameSFSR(part);
            } else if ( smartForward && getCafSession().getTssDeviceType().isActiveSyncDevice()
                    && (null != partFileName) && (null != syncObj) )
            {   // Smart forward from an ActiveSync device: read attachment names from the original mail
                // Names from the original mail are loaded at most once. The finally block below
                // sets the checked flag even on failure, so a broken lookup is not repeated for
                // every part.
                if (!origFileNamesSFSRChecked && (null == origFileNamesSFSR))
                {
                    lotus.domino.Document originalDoc = null;
                    RichTextItem documentBody = null;
                    String originalUNID = "";
                    // The label lets any parse or database failure skip straight past the document
                    // lookup while still running the finally block.
                    lookupOriginal:
                    try {
                        String inSmartForwardTo = (String)syncObj.getData().getFieldValueAsString(-285);
                        if ((inSmartForwardTo != null)  &&  (inSmartForwardTo.length() > 0)) {
                            long inSmartForwardToLguid = 0;
                            try {
                                inSmartForwardToLguid = Long.parseLong(inSmartForwardTo);
                            } catch(NumberFormatException ne){
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7779, 0,
                                            "Unable to parse LGUID of original mail being forwarded - skipping SFSR attachment name check. LGUID="+inSmartForwardTo);
                                }
                                break lookupOriginal;
                            }
                            // If the LGUID is 0 or no GUID is found, originalUNID stays empty and
                            // the document lookup runs with that value. Any failure from it is
                            // caught by the general handler below.
                            if (inSmartForwardToLguid != 0) {
                                try {
                                    SelectGUIDFromAccountIdLGUID.ResultRow resultRow = SyncDataStore.getInstance()
                                                              .getGUIDFromLGuid(cafSession.getAccountID(), inSmartForwardToLguid);
                                    if (null != resultRow && null != resultRow.guid) {
                                        originalUNID = resultRow.guid;
                                    }
                                    resultRow = null;
                                } catch(DBConnectionsAllUsedException e) {
                                    if (XLog.isLoggable(XLog.INFO)) {
                                        XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7799, 0,
                                                "Problem mapping LGUID of original mail to GUID - skipping SFSR attachment name check. LGUID="+inSmartForwardToLguid, e);
                                    }
                                    break lookupOriginal;
                                } catch(PersistenceException e) {
                                    if (XLog.isLoggable(XLog.SEVERE)) {
                                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7807, 0,
                                                "Problem mapping LGUID of original mail to GUID - skipping SFSR attachment name check. LGUID="+inSmartForwardToLguid, e);
                                    }
                                    break lookupOriginal;
                                }
                            }
                        }
                        originalDoc = getDocumentByGUID(originalUNID);
                        documentBody = (RichTextItem) originalDoc.getFirstItem("Body");
    	                origFileNamesSFSR = new ArrayList<String>();
                        Vector embeddedObjects = documentBody.getEmbeddedObjects();
                            if ( null != embeddedObjects ) {
                                for  (int i=0; i< embeddedObjects.size(); i++) {
                                    String name = null;
                                    EmbeddedObject embeddedObject = (EmbeddedObject)embeddedObjects.get(i);
                                    if(null != (name = embeddedObject.getName()) ) {
                                        name = MIMEUtil.decodeRfc2047(name);
                                        // Names are decoded, lowercased with the English locale
                                        // and trimmed so that later comparisons do not depend on
                                        // encoding, case or surrounding spaces.
                                        name = name.toLowerCase(Locale.ENGLISH).trim();
                                        origFileNamesSFSR.add(name);
                                    }
                                }
                            }
                        // These objects are not released when an exception is thrown before this
                        // point.
                        recycleDominoObject(documentBody);
                        recycleDominoObject(originalDoc);
                    } catch (Exception ex) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7848, 0,
                                    "Problem retrieving attachment names from original mail. original Doc UNID ="+originalUNID, ex);
                        }
                    } finally {
                        origFileNamesSFSRChecked = true;
                    }
                }
                // This runs even if the name lookup failed, in which case origFileNamesSFSR may
                // still be null.
                ensureUniqueAttNameSFSR(part);
            }

			Stream stream = getStream();
            // The stream is added to the list before it is used, so it is tracked even if a later
            // step throws.
            streamsCME.add(stream);
			InputStream is = part.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int len = -1;
			byte[] buffer = new byte[4096];
			// read returns -1 only at end of stream. A read of 0 bytes simply loops again.
			while ((len = is.read(buffer)) >= 0) {
				bytes.write(buffer, 0, len);
			}
			byte[] data = bytes.toByteArray();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7876, 0,
                        "This mime part has "+data.length+" bytes of data");
            }
            try {
                is.close();
            } catch (IOException e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7884, 0,
                        "Error closing InputStream for MimePart "+part, e);
                }
            }

            String encodedFileName = null;
            // The RFC 2231 parse of the disposition takes priority. The Outlook rfc822 fallback is
            // tried only when it yields nothing.
            if (null != disp && disp.length > 0) {
            	// this parses the header per the grammar, so we get correctly parsed encoded filenames
            	encodedFileName = MIMEUtil.retrieveRFC2231FileName(disp[0]);
            }
            
            if(encodedFileName == null && "message/rfc822".equals(contentType) && 
            		Dispatch.getDispatchThreadData().getCAFSession().getTssDeviceType().isOutlookDevice()) {
            	encodedFileName = MIMEUtil.retrieveOutlookRFC822FileName(data);
            	// The contentType is compared exactly, so a message/rfc822 type that carries
            	// parameters does not take this path. When it does, the attached message is stored
            	// as text/plain.
            	contentType = "text/plain";
            }
            
            TravelerAttachmentOutput tao = null;
            String hookId = AttachmentHookHolder.getInstance().getDefaultHookId();
            // The hook filename is tried from three sources in order: the disposition header as
            // UTF-8, then the Content-Type name parameter, then the name found at method entry. If
            // all are null, the hook does not run.
            if (AttachmentHookHolder.getInstance().isEnabled(hookId)) {
                // Run Traveler Attachment Hooks
                String fileName = null;
                if(null != disp && disp.length > 0)
                    fileName = MIMEUtil.retrieveRFC2231FileNameAsUTF8(disp[0]);
                if(fileName == null) {
                    fileName = parseContentTypeName(contentType);
                }
                if(fileName == null) {
                    fileName = partFileName; //already looked up at the beginning of the method
                }
                if (fileName != null)
                {
                    ByteArrayOutputStream newStream = new ByteArrayOutputStream();
                    tao = AttachmentHookHolder.getInstance().encode(hookId, data, fileName, cafSession.getUserId(), cafSession.getDeviceId(), newStream, cafSession.getLocale(), syncObj);
                    if (null != tao)
                    {
                        // If the hook removes the attachment, the data is replaced by the
                        // truncation text. If the hook neither removes nor keeps it as is, the
                        // data becomes the hook's rewritten output. Otherwise the original bytes
                        // stay.
                        if (tao.getRemoveAttachment())
                            data = tao.getTruncationString().getBytes("UTF-8");
                        else if(!tao.getKeepAsIs())
                            data = newStream.toByteArray();

                        try
                        {
                            tao.close();
                        }
                        catch (IOException e)
                        {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 7953, 0,
                                    "Error closing TravelerAttachmentOutput "+tao, e);
                            }
                        }
                    }
                }
            }

            MIMEEntity child = mimeBody.createChildEntity();
            mimeEntitiesCME.add(child);
            // A removed attachment is stored as UTF-8 HTML and gets no Content-Id or
            // Content-Disposition headers, so it no longer shows as an attachment.
            if (tao != null && tao.getRemoveAttachment()) {
                stream.write(data);
                // pass the truncation text through as it is
                child.setContentFromBytes(stream, "text/html; charset=UTF-8", 1729);
            } else {
                // Update the content type with Filename
                contentType = replaceFileName(contentType, encodedFileName);

                // The encoding constant passed to setContentFromBytes must match what was written
                // to the stream: 1727 when the bytes are already base64-encoded here, 1730 when
                // they pass through as they are.
                if (Configuration.NTS_MIME_FORCE_B64.getBoolean()) {
                    stream.write(StringUtil.foldBase64(Base64.encode(data)).getBytes());
                    // the content is already base64 encoded
                    child.setContentFromBytes(stream, contentType, 1727);
                }
                else {
                    stream.write(data);
                    // pass the bytes through as they are
                    child.setContentFromBytes(stream, contentType, 1730);
                }

                if (part.getContentID() != null) {
                     MIMEHeader headerContentID = child.createHeader("Content-Id");
                     headerContentID.setHeaderVal(part.getContentID());
                     mimeHeadersCME.add(headerContentID);
                }
                if (null != disp && disp.length >0) {
                       MIMEHeader headerDisp = child.createHeader("Content-Disposition");
                       headerDisp.setHeaderVal(disp[0]);
                       mimeHeadersCME.add(headerDisp);
                }
            }
            // The stream is closed here, but it stays in streamsCME.
            stream.close();
        } else {
            MimeMultipart s = (MimeMultipart) part.getContent();
            handleMimeMultiPart(contentType, s, mimeBody, firstChild, syncObj);
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "handleMimePart", 8000, 0,
		                      "Original Content-Type="+part.getContentType().replaceAll("\\r\\n","").replaceAll("\\t"," "),
		                      "Adjusted Content-Type="+contentType.replaceAll("\\r\\n","").replaceAll("\\t"," "));
        }
	}

    /**
     * Parse the "name" from the content type
     */
    public static String parseContentTypeName(String contentType) {
        if(contentType == null) {
            return contentType;
        }
        // When there are no parameters there is no name, so the method returns null. A malformed
        // parameter list is logged and also returns null rather than throwing.
        final int paramInd = contentType.indexOf(';');
        if (paramInd < 0) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "parseContentTypeName", 8020, 0,
                		contentType);
            }
            return null;
        }
        try {
        	ParameterList pl = new ParameterList(contentType.substring(paramInd));
        	return pl.get("name");
            
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "parseContentTypeName", 8032, 0,
                        "Exception parsing name from '" + contentType + "'", e);
            }
            return null;
        }
    }


    /**
     * Replace the Filename with encodedFileName.
     * @param contenttype
     * @param encodedFileName
     * @return the content type with its name parameter set to encodedFileName
     */
    public static String replaceFileName(String contenttype, String encodedFileName) {
        if(encodedFileName == null) {
            return contenttype;
        }
        String encoded = null;
        // A type with no parameters gets a folded name parameter appended. For example,
        // "image/png" becomes "image/png;\r\n\tname=\"a.png\"".
        final int paramInd = contenttype.indexOf(';');
        if (paramInd < 0) {
        	encoded = contenttype.concat(";\r\n\tname=\"" + encodedFileName + '\"');
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "replaceFileName", 8057, 0,
                        encoded);
            }
            return encoded;
        }

        try {
            ParameterList pl = new ParameterList(contenttype.substring(paramInd));
            pl.set("name", encodedFileName);
            // Passing paramInd to toString lets ParameterList fold its lines relative to the
            // length of the text that precedes it. On a parse failure the content type is returned
            // unchanged.
            encoded = contenttype.substring(0, paramInd) + pl.toString(paramInd);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "replaceFileName", 8068, 0,
                                  encoded);
            }
            return encoded;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "replaceFileName", 8073, 0,
                               "Exception replacing name in '" + contenttype + "'", e);
            }
        }
        return contenttype;
    }

    /**
     * Create a Stream for MIME manipulations
     * @return a new Stream
     * @throws NotesException
     */
    protected Stream getStream() throws NotesException
    {
        return Dispatch.getDispatchThreadData().getNotesSessionEither().createStream();
    }

    /**
     * When firstChild is set, parts are written directly into mimeBody and no Content-Type header
     * is added. Otherwise a new child entity gets this multipart's full Content-Type, which keeps
     * its boundary. Nested parts are always passed firstChild=false.
     */
    private void handleMimeMultiPart(String contentType, MimeMultipart multipart, MIMEEntity mimeBody, boolean firstChild, SyncObj syncObj) throws NotesException, MessagingException, IOException {
       MIMEEntity child;
       MIMEHeader headerContentType;

       // The first child reuses the given body entity instead of creating a new one
       if (firstChild)
       {
           child = mimeBody;
       }
       else
       {
           child = mimeBody.createChildEntity();
           headerContentType = child.createHeader("Content-Type");
           headerContentType.setHeaderVal(contentType);
           mimeHeadersCME.add(headerContentType);
        }

        // Note that when firstChild is set, mimeBody itself is added to the tracking list.
        mimeEntitiesCME.add(child);

        int count = multipart.getCount();
        for (int i = 0; i < count; i++) {
            MimePart part = (MimePart) multipart.getBodyPart(i);
            handleMimePart(part, child, false, syncObj);
        }
    }



    public void setFieldList(lotus.domino.Document document, String fieldName, String vallist, String delim) throws CAException {
    	// A list is created only when the delimiter appears after position 0. A value that starts
    	// with the delimiter is stored whole as a single string. StringTokenizer drops empty
    	// tokens, so for example "a,,b" gives ["a","b"].
    	int ind = vallist.indexOf(delim);
    	if(ind > 0) {
    		StringTokenizer tok = new StringTokenizer(vallist, delim);
    		List<Object> catlist = new ArrayList<Object>();
    		while(tok.hasMoreTokens()) {
    			catlist.add (tok.nextToken());
    		}
    		setField(document, fieldName, catlist);
    	} else {
            setField(document, fieldName, vallist);
    	}
    }
    /**
     * Safe (error-handled) set field.
     * @param document
     * @param fieldName
     * @param value
     * @throws CAException
     */
    public void setField(lotus.domino.Document document, String fieldName, String value) throws CAException {
        try
        {
            if (document == null)
            {
                String debugInfo = "Invalid DOC="+document+", field="+fieldName+crlf+this.toString();
	            throw new CAException((short)132, (short)2, "", debugInfo);
            }
            // A null value leaves the item untouched and does not clear it.
            if (value != null)
                document.replaceItemValue(fieldName, value);
        }
        catch(NotesException notesEx)
        {
            String debugInfo = "Notes Exception, DOC="+document+", field="+fieldName+crlf+this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 is turned into CanceledSyncException so that the caller sees a
            // cancelled sync. All other codes are logged and wrapped in a CAException.
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            else
            {
	            if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setField", 8217, 0,
                        debugInfo, notesEx);
                }

                throw new CAException((short)132, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    /**
     * Safe (error-handled) set field.
     * @param document
     * @param fieldName
     * @param date
     * @throws CAException
     */
    public void setField(lotus.domino.Document document, String fieldName, Date date) throws CAException {
    	setField(document, fieldName, date, null);
    }
    /**
     * When tz is given, the DateTime is converted to the matching Domino zone offset, using the
     * daylight flag for that particular date.
     */
    public void setField(lotus.domino.Document document, String fieldName, Date date, TimeZone tz) throws CAException {
        try
        {
            if (document == null)
            {
                String debugInfo = "Invalid DOC="+document+", field="+fieldName+", date="+date+crlf+this.toString();
	            throw new CAException((short)131, (short)2, "", debugInfo);
            }
            if (date != null) {
                List<DateTime> values = new Vector<DateTime>();
                DateTime dateTime = Dispatch.getDispatchThreadData().getNotesSessionEither().createDateTime(date);
                // Update Time Zone as needed
                if(tz != null) {
                	int offset = TimeZoneUtil.getLotusTimeZoneOffset(tz.getRawOffset());
                	dateTime.convertToZone(offset, tz.inDaylightTime(date));
                }
                values.add(dateTime);
                document.replaceItemValue(fieldName, values);
                // The DateTime is released right after it is stored in the item, and it is not
                // used afterwards.
                recycleDominoObject(dateTime);
            }
        }
        catch(NotesException notesEx)
        {
            String debugInfo = "Notes Exception, DOC="+document+", field="+fieldName+", date="+date+crlf+this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            else
            {
    	        if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setField", 8292, 0,
                        debugInfo, notesEx);
                }

                throw new CAException((short)131, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    public void setField(lotus.domino.Document document, String fieldName, List<? extends Object> value) throws CAException {
        try
        {
            if (document == null)
            {
                String debugInfo = "Invalid DOC="+document+", field="+fieldName+crlf+this.toString();
	            throw new CAException((short)134, (short)2, "", debugInfo);
            }

            // A null or empty list is ignored, so an existing item is never cleared by this
            // method. The list is copied into a Vector before it is stored.
            if ((value != null) && (!value.isEmpty()))
              document.replaceItemValue(fieldName, new Vector<Object>(value));
        }
        catch(NotesException notesEx)
        {
            String debugInfo = "Notes Exception, DOC="+document+", field="+fieldName+crlf+this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            else
            {
 	            if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setField", 8346, 0,
                        debugInfo, notesEx);
                }

                throw new CAException((short)134, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
    }

    /**
     * The whole list is checked before any document is processed. If one document fails, the
     * documents before it remain filed.
     */
    public void  setFolder(List<lotus.domino.Document> documents, String folderName) throws CAException {
        if ((documents == null) || (folderName == null))
        {
            String debugInfo = "Invalid parameters, Doc List="+documents+", FolderName="+folderName+crlf+this.toString();
        	throw new CAException((short)135, (short)2, "", debugInfo);
        }

        lotus.domino.Document aDoc = null;
        for (Iterator<lotus.domino.Document> iterator = documents.iterator(); iterator.hasNext();) {
            aDoc = iterator.next();
            setFolder(aDoc, folderName);
        }
    }
}
