package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.JSoupUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import lotus.domino.Base;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.Stream;

/**
 * ContentStore provides document-level interfaces to the CA.  It provides wrappers on
 * Domino APIs, abstracting the document content.
 *
 */

public class ContentStore implements IDominoConstants {

    private String actingUserName = null;
    private CAFSession cafSession = null;

    // String for carriage returns for CA generated messages.
    static final String crlf = ISyncConstants.CRLF;


    /**
     * Sends a MIME mail built from the given values and removes the stored copy unless saveInSent
     * is true. Any failure is only logged as a warning, so callers never see an exception and
     * cannot tell whether the mail went out.
     */
    public void sendMailMessage(String subject, Vector<Object> toList, String fromField, String contentType, String body, boolean saveInSent) {
        // Log the interface and parms
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "sendMailMessage", 5214, 0, "Subject=" + subject + ", toList=" + toList + ", fromField=" + fromField + ", saveInSent=" + saveInSent + ", body=" + body);
        }

        lotus.domino.Document mailDoc = null;

        try {
            // Create Notes document and set up items to format mail message
            mailDoc = createDocument();
            // Form is set to Memo before computeWithForm so the form logic runs against a memo;
            // the explicit items written after it then replace anything the form computed for
            // those names.
            recycleDominoObject(mailDoc.replaceItemValue("Form", "Memo"));
            mailDoc.computeWithForm(false, false);
            recycleDominoObject(mailDoc.replaceItemValue("Subject", subject));
            // SendTo and Recipients both receive the same list, so the routed recipients match the
            // addressed ones.
            recycleDominoObject(mailDoc.replaceItemValue("SendTo", toList));
            recycleDominoObject(mailDoc.replaceItemValue("Recipients", toList));
            recycleDominoObject(mailDoc.replaceItemValue("From", fromField));

            // Every stream and MIME entity created here is collected so the inner finally can
            // recycle them, even when writing the body fails partway.
            List<Base> mimeEntities = new ArrayList<Base>();
            List<Base> streams = new ArrayList<Base>();
            try {
                // Write the message body as MIME with the given content type
                Stream stream = getStream();
                streams.add(stream);

                MIMEEntity mimeBody = mailDoc.createMIMEEntity();
                mimeEntities.add(mimeBody);
                stream.writeText(body);

                // The body is written as 8-bit identity with the caller's content type, so the
                // content type has to match the text actually passed in.
                mimeBody.setContentFromText(stream, contentType, MIMEEntity.ENC_IDENTITY_8BIT);

                stream.close();
                // The MIME entities are closed and saved into the Body item before the document is
                // updated; if this step is skipped, the MIME content is not stored with the
                // message.
                mailDoc.closeMIMEEntities(true, "Body");
            }
            finally {
                recycleDominoObjects(streams);
                recycleDominoObjects(mimeEntities);
            }

            // Set date, and send message.
            setField(mailDoc, "PostedDate", new Date());
            updateDocument(mailDoc);
            // The UNID is read before sending because the document is fetched again by that id
            // afterwards.
            String unid = mailDoc.getUniversalID();
            sendMail(mailDoc);

            // Remove the sent message unless it is to be kept in the user's sent folder
            mailDoc = getDocumentByGUID(unid);
            if (!saveInSent) mailDoc.remove(true);
        } catch (Exception sendEx) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ContentStore", "sendMailMessage", 5264, 0, "Failed to send generate message with subject '" + subject + "' to " + toList + ".", sendEx);
            }
        } finally {
            recycleDominoObject(mailDoc);
        }
    }



    public Value readDocument(String fieldName, lotus.domino.Document document, DCADocument dcaDocument, Entry entry) throws CAException
       {

        Status   status = new Status((short) 1, (short) 1);
        Value    returnValue   = null;
        NativeAccess nAccess   = Dispatch.getNativeAccess();


        try {

            /* Figure out what field was requested */
            if ("ComposedDate".equalsIgnoreCase(fieldName))
               {
               // Only when the ComposedDate item is missing is the creation date returned in its
               // place. If the item exists, returnValue stays null here.
               if ( !document.hasItem("ComposedDate") ) {
                  Date createdDate = getCreated(document);
                  List<Object> timeValues = new ArrayList<Object>(1);
                  timeValues.add(createdDate);
                  returnValue = new Value(3, timeValues);
                  returnValue.setFieldName("ComposedDate".toUpperCase(Locale.ENGLISH));
               }
            }
            else if ("Body".equalsIgnoreCase(fieldName))
               {

                // Check for MIME body
                boolean         isEncrypted = false;
                boolean         isSigned = false;
                isEncrypted = document.isEncrypted();
                isSigned = document.isSigned();
                if ( !isSigned ) {
                   // A Sign item equal to "1" also counts as signed, even when Notes does not
                   // report the document as signed.
                   String signField = document.getItemValueString("Sign");
                   if ( signField != null && "1".equals(signField) ) {
                      isSigned = true;
                   }
                }
                // Set the encrypted flag and signed flag so TUA can receive status
                // (encrypted or not and signed or not)
                entry.setSigned(isSigned);
                entry.setEncrypted(isEncrypted);
                boolean         isDraft = isDraft(document);

                // Check if the field is stored as MIME.
                String bodyItemName = "$BODY";
                if ( document.hasItem("Body")) {
                   bodyItemName = "Body";
                }

                boolean         isMime = isFieldMime(document, bodyItemName);
                boolean deviceHtmlSupport = false;                          // device supports HTML?

                // HTML goes only to mail entries (info type -26) whose request wants HTML. Drafts
                // get HTML only on Outlook devices. The two checks below can still switch it off.
                if (dcaDocument.wantsHtmlBody() &&
                    (-26 == entry.getInfoType()) &&
                    ( !isDraft || cafSession.getTssDeviceType().isOutlookDevice() ))
                       deviceHtmlSupport = true;

                // No HTML body for invitations on ActiveSync or Symbian devices
                if ( (ActionConstants.SyncProtocol.ACTIVESYNC == cafSession.getProtocolType() ||
                      cafSession.getTssDeviceType().isSymbianDevice()) &&
                    ( "Notice".equals(entry.getDocFormName()) ||
                      "Appointment".equals(entry.getDocFormName()) ||
                      "ILNT_Appointment".equals(entry.getDocFormName())) )
                   deviceHtmlSupport = false;
                   
                // Do not set HTML flag for invitation without a body
                if ( ("Notice".equals(entry.getDocFormName()) ||
                     "Appointment".equals(entry.getDocFormName()) ||
                     "ILNT_Appointment".equals(entry.getDocFormName())) &&
                     !document.hasItem("Body") && !document.hasItem("$BODY") )
                   deviceHtmlSupport = false;

                // The request's HTML flag is replaced with the device decision. Everything after
                // this point, and the final entry flag, reads the updated value.
                dcaDocument.setWantsHtmlBody(deviceHtmlSupport);


                boolean streamFullMime=false;
                //If the mail message body is of MIME format and
                //1) Full MIME streaming to the device is enabled in the configuration
                //2) The device supports streamFullMime
                //3) The document is a mail item
                //4) The document is not a notice
                //Then attach the whole MIME body as an attachment to the mime document
                if( isMime && 
                	Configuration.NTS_MIME_STREAM_TO_DEVICE.getBoolean() && 
                	cafSession.getTssDeviceType().isDeviceThatSupportsFullStreamMIME() && 
                	entry.getInfoType() == -26 && 
                    (!"Notice".equals(entry.getDocFormName())))
                	streamFullMime = true;

                // Check S/MIME support for signed/encrypted end-to-end
                boolean smimeSignedorSealed = nAccess.isSMIMESignedOrSealed(dcaDocument);
                boolean smimeEncryptedEndToEnd = false;
                boolean smimeSignedEndToEnd = false;
                // End-to-end S/MIME flags are set only when the document is S/MIME signed or
                // sealed and the entry supports S/MIME. Otherwise both stay false.
                if (smimeSignedorSealed && isSMIMESupported(entry)) {
                    smimeEncryptedEndToEnd = dcaDocument.isSMIMEEncrypted();
                    smimeSignedEndToEnd = dcaDocument.isSMIMESigned();
                }


                // if document is encrypted and the NTS & ES are using "EncryptEmail"
                // Process S/MIME-encrypted emails using the ConvertBodyToPlainText API
                // S/MIME signed-only emails should fall-through and be processed by ConvertBodyToHtml API. 
                if ( isEncrypted && !smimeEncryptedEndToEnd && cafSession.supportsEncryptedEmail() && entry.isFullRetrieve() ) {
                    String pwd = cafSession.getBaseCredentials().getPassword();
                    if ( cafSession.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian() ) {
                        dcaDocument.setWantsPlainTextBody(true); // SyncML devices get a plain text body
                    }
                    status = nAccess.processEncryptedNote(1, 
                                                            dcaDocument, actingUserName, pwd);
                    entry.setDecryptStatus(status);
                    entry.setSigned(dcaDocument.isSigned());
                } else if ( (!isEncrypted || smimeEncryptedEndToEnd || smimeSignedEndToEnd) && 
                             (dcaDocument.wantsHtmlBody() || isMime)) {
                    // Invitations without an item name use the body item for the conversion
                    boolean clearItemName = false;
                    // When an invitation has no item name, the conversion is pointed at the body
                    // item. clearItemName records this so the name can be reset after conversion,
                    // and it also stops full-MIME streaming for these documents.
                    if ( dcaDocument.getItemName().isEmpty() &&
                         ( "Notice".equals(entry.getDocFormName()) ||
                           "Appointment".equals(entry.getDocFormName()) ||
                           "ILNT_Appointment".equals(entry.getDocFormName()) ) ) {
                        dcaDocument.setItemName(bodyItemName);
                        clearItemName = true;
                    }

                    // Stream the full MIME body when possible; S/MIME documents are only
                    // streamed when the device supports S/MIME or for end-to-end S/MIME.
                    boolean convertMime = true;
                    boolean doStreamMime = false;
                    
                    // Streaming is allowed for full-MIME candidates that are either not S/MIME or
                    // are supported S/MIME, and always for end-to-end S/MIME, except when an
                    // invitation item name was borrowed above.
                    if ( streamFullMime && ( !dcaDocument.isSMIMEEncrypted() && !dcaDocument.isSMIMESigned() || isSMIMESupported(entry) ) ||
                         smimeEncryptedEndToEnd || smimeSignedEndToEnd ) 
                        if ( !clearItemName ) 
                            doStreamMime = true;
                    
                    if ( doStreamMime) { 
                        String mimeType = "";
                        String encoding = "";
                        MIMEHeader mimeHdr = null;
                        MIMEEntity mimeBody = null;
                        int docSize = 0;
                        
                        List<Base> mimeEntities = new ArrayList<Base>();
                        List<Base> mimeHeaders = new ArrayList<Base>();
                        try {
                            mimeBody = document.getMIMEEntity("Body");
                            mimeEntities.add(mimeBody);
                            // Only non-text MIME bodies are streamed. A text body keeps
                            // convertMime true and is converted to HTML below.
                            if ( isMime && mimeBody != null && ! "text".equalsIgnoreCase(mimeBody.getContentType()) ) { // Non-text MIME types
                                // Disable mail conversion:
                                Dispatch.getDispatchThreadData().getNotesSessionEither().setConvertMIME(false);
    
                                mimeHdr = mimeBody.getNthHeader("Content-Type");
                                mimeHeaders.add(mimeHdr);
                                if( mimeHdr != null ){
                                    mimeType = mimeHdr.getHeaderValAndParams(true);
                                }
                                // A missing or empty Content-Type header means streaming is not
                                // possible, so the body falls back to conversion.
                                if ( null != mimeType && !mimeType.isEmpty() ) {
                                    int encodingBody = mimeBody.getEncoding();
                                    switch ( encodingBody ) {
                                        case lotus.domino.MIMEEntity.ENC_QUOTED_PRINTABLE: encoding = "quoted-printable"; break;
                                        case lotus.domino.MIMEEntity.ENC_BASE64: encoding = "base64"; break;
                                        case lotus.domino.MIMEEntity.ENC_IDENTITY_7BIT: encoding = "7bit"; break;
                                        case lotus.domino.MIMEEntity.ENC_IDENTITY_8BIT: encoding = "8bit"; break;
                                        case lotus.domino.MIMEEntity.ENC_IDENTITY_BINARY: encoding = "binary"; break;
                                        // For ENC_NONE or any unknown encoding, the encoding
                                        // string stays empty, and in that case no encoding is set
                                        // on the document further down.
                                        case lotus.domino.MIMEEntity.ENC_NONE:
                                        default:
                                            break;
                                    }
                                    // The attachment size is the whole note's size, not the size
                                    // of the MIME body alone.
                                    docSize = document.getSize();
                                    convertMime = false;
                                } else {
                                    convertMime = true;
                                }
                            }
                            document.closeMIMEEntities();
                        } catch (Exception ex) {
                            // If any exception is caught, set convertMime to true;
                            // This time the MIME content will be converted to HTML
                            if (!XLog.isLoggable(XLog.SEVERE)) {
                                convertMime = true;
                            } else {
                                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5494, 0, "Exception caught while processing MIME message for full-body streaming; this message will be processed with this feature disabled.", ex);
                                convertMime = true;
                            }
                        } finally {
                            recycleDominoObjects(mimeHeaders);
                            recycleDominoObjects(mimeEntities);
                        }
                  
                        if (!convertMime) {
                            dcaDocument.setStreamFullMimeContentType(mimeType);
                            if ( ! encoding.isEmpty() )
                                dcaDocument.setStreamFullMimeEncoding(encoding);
                            
                            AttachmentObj att = new AttachmentObj(); 
                            att.setReferenceId(document.getUniversalID());
                            att.setMimeType(mimeType);
                            // End-to-end S/MIME bodies are named SMIME.p7m; all other streamed
                            // bodies are named body.mime.
                            if ( smimeEncryptedEndToEnd || smimeSignedEndToEnd )
                                att.setName("SMIME.p7m");
                            else
                                att.setName("body.mime");
                    
                            att.setStreamable(true);
                            att.setSize(docSize);
                    
                            dcaDocument.setRetrievedAttachments(true);
                            dcaDocument.addAttachmentObj(att);
                            dcaDocument.setStreamFullMime(true); // mark the body as streamed full MIME
                        } else {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5543, 0, "Stream MIME body processing failed; this message will be processed with this feature disabled.");
                            }

                            // When end-to-end S/MIME encrypted streaming fails, HTML conversion is
                            // skipped. The body is decrypted instead, but only if the
                            // Notes-encrypted and full-retrieve conditions hold; if they do not,
                            // no body is produced here.
                            if ( smimeEncryptedEndToEnd ) { 
                                   // The S/MIME encrypted emails should be processed by ConvertBodyToPlainText API
                                   if ( isEncrypted && cafSession.supportsEncryptedEmail() && entry.isFullRetrieve() ) {
                                      String pwd = cafSession.getBaseCredentials().getPassword();
                                      if ( cafSession.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian() ) {
                                          dcaDocument.setWantsPlainTextBody(true); // SyncML devices get a plain text body
                                      }
                                      status = nAccess.processEncryptedNote(1, 
                                                          dcaDocument, actingUserName, pwd);
                                      entry.setDecryptStatus(status);
                                      entry.setSigned(dcaDocument.isSigned());
                                   }
                                   convertMime = false;
                            } else
                                convertMime = true;
                        }
                    }
                    
                    if (convertMime) {
                        dcaDocument.setDocSize(this.getDocumentSize(document));
                        dcaDocument.setMime(isMime);
                        int rc = nAccess.convertBodyToHtml(dcaDocument);
    
                        // Now we clear the item name that was set before calling convertBodyToHTML or not
                        if ( clearItemName ) dcaDocument.setItemName("");
                        // Return code 413 aborts the whole sync. Codes 0, 546 and 14409 are
                        // accepted as success. Codes 570, 14938 and 47706 replace the body with a
                        // localized device message. Any other code is only logged, and processing
                        // goes on without a body.
                        if (413 == rc) {
    					    String debugInfo = "Sync canceled. Code=" + 
    						    Integer.toHexString(rc) + ". DCADocument=" + dcaDocument;
    						throw new CanceledSyncException(debugInfo);
                        }
                        // Process return code; continue on success and the tolerated codes
                        else if ( (0 != rc) && 
                                  (546 != rc) &&
                                  (14409 != rc) ) {
                           if ( 570 == rc ) {
                              StringBuilder newPlainTextMailBody = new StringBuilder();
                              newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DCA_336", cafSession.getLocale()));
                              dcaDocument.setTextField(DCADocument.BODY_PLAIN, newPlainTextMailBody.toString());
                           } else if ( 14938 == rc ) {
                              StringBuilder newPlainTextMailBody = new StringBuilder();
                              newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DCA_337", cafSession.getLocale()));
                              dcaDocument.setTextField(DCADocument.BODY_PLAIN, newPlainTextMailBody.toString());
                           } else if ( 47706 == rc ) { // Attachment Type Not Allowed
                              String plainTextBody = null;
                              // Option to read plaintext body when attachment type not allowed.
                              if ( Configuration.NTS_READ_PLAINTEXT_BODY_FOR_DISALLOWED_TYPES.getBoolean() ) {
                                 plainTextBody = getPlainTextBody(document, bodyItemName);
                              }
                              if ( null == plainTextBody ) {
                                 StringBuilder newPlainTextMailBody = new StringBuilder();
                                 newPlainTextMailBody.append(MsgResource.getDeviceMessage("ESM_DCA_337", cafSession.getLocale()));
                                 plainTextBody = newPlainTextMailBody.toString();
                              }
                              dcaDocument.setTextField(DCADocument.BODY_PLAIN, plainTextBody);
                           } else {
                                  CAException caEx = new CAException((short) 712, (short)0, null,
                                                                                         "convertBodyToHtml Status="+Integer.toHexString(rc));
                                  if (XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5628, 0, caEx);
                                  if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5629, 0, "Document=" + DominoConfig.dumpDocumentToString(document));
                           }
                        }
                    }

                }

                entry.setHtmlBody(dcaDocument.wantsHtmlBody());

                returnValue = dcaDocument.getFieldValue(fieldName);
                // If the device did not get HTML, an HTML body produced by MIME processing is
                // turned into plain text. A streamed full-MIME body is left alone, because its
                // Body field still has to be delivered.
                if ( dcaDocument.isMimeProcessedBody() ) {
                    // If the HTML body is not wanted, replace it with a plain text body

                    if ( !dcaDocument.wantsHtmlBody() && !dcaDocument.isStreamFullMime() ) {
                        boolean bHasBodyPlain = dcaDocument.hasField(DCADocument.BODY_PLAIN);
                        // The HTML from Body is converted only when no plain body exists yet.
                        // Either way Body is removed and the HTML flag is cleared.
                        if ( !bHasBodyPlain ) {

                           // Body_plain is not already set; set it using value in "Body".
                           Object bodyObj = dcaDocument.removeField("Body");
                           if(null != bodyObj){
                              String plainText = JSoupUtil.convertHtml2Text(bodyObj.toString());
                              dcaDocument.setTextField(DCADocument.BODY_PLAIN, plainText);
                              returnValue = dcaDocument.getFieldValue(DCADocument.BODY_PLAIN);
                           }
                           dcaDocument.setGotHtmlBody(false);
                       }
                    }
                    if ( !dcaDocument.wantsHtmlBody() &&  dcaDocument.hasField("Body") && !dcaDocument.isStreamFullMime()) {
                    // we don't want to remove body field if full MIME streamed
                        dcaDocument.removeField("Body");
                        dcaDocument.setGotHtmlBody(false);
                    }
                    // The entry's HTML flag is overwritten with whether an HTML body actually
                    // remains, replacing the value set just above.
                    entry.setHtmlBody(dcaDocument.getGotHtmlBody());
                }

                // Fix up attachments using the $TUA value
                Vector<String> tuaVector = document.getItemValue("$TUA");
                String tuaValue = null;
                // Only the first $TUA value is used. If the item is missing or empty, null is
                // passed on.
                if ((tuaVector != null) && (!tuaVector.isEmpty()))
                    tuaValue = tuaVector.get(0);
                dcaDocument.fixUpAttachments(tuaValue);

                if ( null == returnValue ) {
                    returnValue = dcaDocument.getFieldValue(DCADocument.BODY_PLAIN); // Last ditch attempt
                }

                // As a last fallback, plain text is read straight from the body item. This is
                // skipped for encrypted or streamed documents, which are handled elsewhere.
                if ( null == returnValue && document.hasItem(bodyItemName) && !isEncrypted && !dcaDocument.isStreamFullMime() ) {
                   String plainTextBody = getPlainTextBody(document, bodyItemName);
                   if ( null != plainTextBody ) {
                      dcaDocument.setTextField(DCADocument.BODY_PLAIN, plainTextBody);
                      returnValue = new Value(plainTextBody, 6);
                   }
                   if ( MainTaskUtil.runningJunit ) dcaDocument.junitValidate(cafSession);
                }

                if ( null == returnValue && XLog.isLoggable(XLog.FINEST) ) {
                    XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5703, 0, "No Body for document " + document + " DCADocument=" + dcaDocument);
                }
            }
            else if ("Form".equalsIgnoreCase(fieldName)) {
                if ( document.hasItem("Form") )
                  returnValue = getField(document, "Form");
                // A missing or empty Form is returned as an empty Value named Form, never as null.
                if ( returnValue == null || returnValue.toString().isEmpty() ) {
                  returnValue = new Value("", 7);
                  returnValue.setFieldName("Form");
                }
            } 
            else if ("@USERNAME".equalsIgnoreCase(fieldName)) {
                returnValue = new Value(getActingUserName(), 8);
                returnValue.setFieldName("@USERNAME");
            }
            else if ("@URI".equalsIgnoreCase(fieldName)) {
                returnValue = new Value(getURI().toString(), 7);
                returnValue.setFieldName("@URI");
            }
            else if ("@GUID".equalsIgnoreCase(fieldName)) {
                returnValue = new Value(getGUID(document), 7);
                returnValue.setFieldName("@GUID");
            }
            else if ("StatusUpdate".equalsIgnoreCase(fieldName) && dcaDocument.wantsHtmlBody()) {
    			if ( document.hasItem("StatusUpdate") ) {
        			dcaDocument.setDocSize(this.getDocumentSize(document));
        			int rc = nAccess.convertBodyToHtml(dcaDocument);
        			if(rc == 0)
        				returnValue = dcaDocument.getFieldValue(dcaDocument.getItemName());
        			if ( returnValue == null || returnValue.toString().isEmpty() )
        				returnValue = new Value(document.getItemValueString("StatusUpdate"), 7);
    			}
            }
            else
               returnValue = getField(document, fieldName);

        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC=" + document;
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if ( 36 == errcode ) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }

            if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5771, 0, debugInfo, notesEx);
            // The document dump is wrapped in its own try so that a failure while logging cannot
            // replace the original Notes error.
            try {
                if (XLog.isLoggable(XLog.FINE))  XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "readDocument", 5775, 0, DominoConfig.dumpDocumentToString(document));
            } catch (Exception nothing) { }
            throw new CAException((short) 150, errcode, notesEx.text, debugInfo, notesEx);

        }
        return returnValue;
    }

    // remove specified field from document if present
    public boolean checkAndRemoveField(lotus.domino.Document document, String fieldName) throws CAException {
        
        if( hasField( document, fieldName ) ) {
            removeField( document, fieldName );
            return true;
        } else {
            return false;
        }
    }

   // remove specified field from document
   public void removeField(lotus.domino.Document document, String fieldName) throws CAException
   {
        try {

            // A null or invalid document is rejected with CAException 141 before any Notes call is
            // made.
            if ( null == document || ! document.isValid())
                {
                String debugInfo = "Invalid DOC="+document+", field="+fieldName+crlf+toString();
                throw new CAException((short) 141, (short) 2, "", debugInfo);
                }

            // remove field from document
            document.removeItem(fieldName);

        } catch (NotesException notesEx) {
            String debugInfo = "Notes Exception, DOC="+document+", field="+fieldName+crlf+toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 cancels the sync instead of being reported as an ordinary failure to
            // remove the field.
            if ( 36 == errcode ) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }

            if (XLog.isLoggable(XLog.SEVERE))  XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "removeField", 5841, 0, debugInfo, notesEx);
            throw new CAException((short) 141, errcode, notesEx.text, debugInfo, notesEx);
            }
        }

}
