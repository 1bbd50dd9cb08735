package com.pelrara.sync.dca.access;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.SessionPrivacyInfo;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import lotus.domino.Base;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.Stream;
import lotus.domino.local.Document;

public class ContentStore
   implements IDominoConstants {

   final static String crlf = ISyncConstants.CRLF;

   private final java.util.List<Base> mimeEntitiesCME = new ArrayList<Base>(); // MIME entities created by copyAttachments
   private final java.util.List<Base> mimeHeadersCME = new ArrayList<Base>(); // MIME headers created by copyHeaders

   /**
    *	Clears the attachments of the document through native access.
    *	@param doc A non-null reference to the Lotus Domino Document.
    */

   public void clearAttachments(lotus.domino.Document doc) throws CAException {
      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "clearAttachments", 5855, 0, doc); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      }

      NativeAccess na = Dispatch.getNativeAccess();
      int status = -1;

      // Without native access nothing is cleared and no error is raised. The exit log then shows
      // status -1.
      if (na != null) {
         try {
            status = na.clearAttachments(getServerName(), getDatabaseName(), doc.getUniversalID());
         } catch (lotus.domino.NotesException ne) {
            String comment = "Notes Exception, DOC=" + doc + ", " + crlf + toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
            // Error code 36 becomes a CanceledSyncException so the sync is treated as cancelled
            // and not as a failed write.
            if (36 == errcode) {
               throw new CanceledSyncException(comment, ne);
            }

            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "clearAttachments", 5872, 0, comment, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            }
            throw new CAException((short) 153, errcode, ne.text, comment, ne);
         }
      }

      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "clearAttachments", 5877, 0, status); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      }
   }

   /**
    *	Writes each attachment in the list to the document through native access.
    *	@param doc The Lotus Domino document. (i.e. the receiver of the attachments)
    *	@param listAtts The attachments to write.
    */

   public void setAttachment(lotus.domino.Document doc, java.util.List<AttachmentObj> listAtts) throws CAException {
      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLentering("com.pelrara.sync.dca.access", "ContentStore", "setAttachment", 5897, 0, doc, listAtts); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      }

      NativeAccess na = Dispatch.getNativeAccess();

      if (na != null) {
         Iterator<AttachmentObj> iterate = listAtts.iterator();
         while (iterate.hasNext()) {
            AttachmentObj aobj = iterate.next();
            try {
               int status = na.putAttachment(getServerName(), getDatabaseName(), doc.getUniversalID(), aobj.getData(), aobj.getSize(), aobj.getName());

               // Any nonzero status from putAttachment stops the loop. Attachments written before
               // it stay on the document.
               if (0 != status) {
                  String comment = "Error setting attachment data Status= 0x'" + Integer.toHexString(status) + "', tDOC=" + doc + ", name=" + aobj.getName() + ", size=" + aobj.getSize() + crlf + toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                  throw new CAException((short) 147, Status.getErrorCodeBasedOffDominoStatus(status), "", comment); //$NON-NLS-1$
               }

            } catch (NotesException ne) {
               short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
               if (36 == errcode) {
                  throw new CanceledSyncException("During set attachments", ne); //$NON-NLS-1$
               }

               if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setAttachment", 5967, 0, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
               }
               throw new CAException((short) 147, errcode, ne.text, ne);
            } // end catch ne
         } // end while iterate
      } else {
         String comment = "Error setting all attachments, DOC=" + doc + crlf + toString(); //$NON-NLS-1$
         throw new CAException((short) 147, (short) 23, "", comment); //$NON-NLS-1$
      }
   }


   public void setField(lotus.domino.Document doc, String field, int i) throws CAException {

      try {
         // The null check sits inside the try so the same failure code applies. It is thrown as a
         // CAException and is not caught by the NotesException handler.
         if (doc == null) {
            String comment = "Invalid DOC=" + doc + ", field=" + field + ", int=" + i + crlf + toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            throw new CAException((short) 130, (short) 2, "", comment); //$NON-NLS-1$
         }

         Integer in = Integer.valueOf(i);

         doc.replaceItemValue(field, in);
      } catch (NotesException ne) {
         String comment = "Notes Exception, DOC=" + doc + ", field=" + field + ", int=" + i + crlf + toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
         short errcode = Status.getErrorCodeBasedOffDominoStatus(ne.id);
         if (36 == errcode) {
            throw new CanceledSyncException(comment, ne);

         }

         if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setField", 6024, 0, comment, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
         }
         throw new CAException((short) 130, errcode, ne.text, comment, ne);
      }
   }

   public void setField(lotus.domino.Document doc, String field, Value value) throws CAException {
      // These overloads delegate to the seven-argument setField, passing null or false for
      // whatever the caller did not supply.
      setField(doc, field, value, null, false, null, false);
   }

   public void setField(lotus.domino.Document doc, String field, Value value, SyncObj syncObj) throws CAException {
      setField(doc, field, value, null, false, syncObj, false);
   }

   public void setField(lotus.domino.Document doc, String field, Value value, TimeZone tz, boolean overwriteRichText, boolean isNewEntry) throws CAException {
      setField(doc, field, value, tz, overwriteRichText, null, isNewEntry);
   }

   /**
    *	Copy MIME headers from the source MIME entity to the destination MIME entity.
    */

   public void copyHeaders(MIMEEntity meSrc, MIMEEntity meDst) {
      try {
         Vector allAttHeaders = meSrc.getHeaderObjects();
         for (int i = 0; i < allAttHeaders.size(); i++) {
            MIMEHeader h = (MIMEHeader) allAttHeaders.elementAt(i);
            // X-Notes-Item and X-MIMETrack are left out of the copy, compared without regard to
            // case. Every other header is recreated on the destination with its value and
            // parameters.
            if (!h.getHeaderName().equalsIgnoreCase("X-Notes-Item") && !h.getHeaderName().equalsIgnoreCase("X-MIMETrack")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               MIMEHeader mh = meDst.createHeader(h.getHeaderName());
               // A null header from createHeader is only logged at FINEST. That header is dropped
               // and copying carries on with the rest.
               if (null == mh) {
                  if (XLog.isLoggable(XLog.FINEST)) {
                     XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "copyHeaders", 6095, 0, "Could not create MIMEHeader " + h.getHeaderName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                  }
               } else {
                  mh.setHeaderValAndParams(h.getHeaderValAndParams());
                  mimeHeadersCME.add(mh);
               }
            }
         }
      } catch (NotesException ne) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "copyHeaders", 6107, 0, "Caught NotesException copying headers", ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
         }
      }
   }

   /**
    *	Copy MIME attachments from the source MIME entities to the
    *	destination parent MIME entity.
    */

   public void copyAttachments(java.util.List<MIMEEntity> listAtts, MIMEEntity parentDst, Stream s) {
      try {
         for (int i = 0; i < listAtts.size(); i++) {
            MIMEEntity me = listAtts.get(i);
            MIMEHeader mhCT = me.getNthHeader("Content-Type"); //$NON-NLS-1$
            if (null == mhCT) {
               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "copyAttachments", 6131, 0, "Skipping due to no Content-Type in headers:" + crlf + me.getHeaders()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
               }
            } else {
               // Entities without a Content-Type header are skipped because there would be no
               // content type to give setContentFromBytes.
               MIMEEntity meAttachDst = parentDst.createChildEntity();
               // The new entity is recorded before headers and content are copied, so it is still
               // tracked if a later call throws and the loop is abandoned.
               mimeEntitiesCME.add(meAttachDst);
               copyHeaders(me, meAttachDst);

               me.getContentAsBytes(s, false);
               // The source entity's own Content-Type value and encoding are passed through, so
               // the copied bytes are stored exactly as they were encoded in the source.
               meAttachDst.setContentFromBytes(s, mhCT.getHeaderValAndParams(), me.getEncoding());
               // The one Stream is shared by every attachment in the loop. Truncating it here
               // empties it, so the next entity's bytes are not appended to this entity's bytes.
               s.truncate();
            }
         }
      } catch (NotesException ne) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "copyAttachments", 6146, 0, "Caught NotesException copying attachments", ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
         }
      }
   }

   /**
    * The root comes first in the list, so callers may drop index 0 or remove the root to get only
    * the descendants.
    */
   private java.util.List<MIMEEntity> getAllMIMEEntities(MIMEEntity me) {
      java.util.List<MIMEEntity> listME = new ArrayList<MIMEEntity>();
      if (null != me) {
         listME.add(me);
         getAllMIMEEntitiesHelper(me, listME);
      }
      return listME;
   }

   /**
    * Adds the children in depth-first pre-order: each child is followed by its own subtree before
    * its next sibling. A NotesException ends the walk of the current entity's remaining children,
    * but entries already added are kept.
    */
   private void getAllMIMEEntitiesHelper(MIMEEntity me, java.util.List<MIMEEntity> listME) {
      try {
         for (MIMEEntity meChild = me.getFirstChildEntity(); null != meChild; meChild = meChild.getNextSibling()) {
            listME.add(meChild);
            getAllMIMEEntitiesHelper(meChild, listME);
         }
      } catch (NotesException ne) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "getAllMIMEEntitiesHelper", 6198, 0, "Caught NotesException searching for MIME entities", ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
         }
      }
   }

   /**
    * Returns a list that is never null and is empty for a null or non-multipart entity.
    * Descendants are searched depth-first in document order, at any depth.
    */
   public java.util.List<MIMEEntity> findAttachments(MIMEEntity me, String attDisp) {
      java.util.List<MIMEEntity> listME = null;
      java.util.List<MIMEEntity> listAtts = new ArrayList<MIMEEntity>();
      try {
         if (null != me) {
            String ct = me.getContentType();
            if ("multipart".equalsIgnoreCase(ct)) { //$NON-NLS-1$
               listME = getAllMIMEEntities(me);
               // The root multipart entity is taken out, so only descendants can be returned as
               // attachments.
               listME.remove(me);

               MIMEEntity meChild;
               for (Iterator<MIMEEntity> it = listME.iterator(); it.hasNext();) {
                  meChild = it.next();
                  try {
                     MIMEHeader mhDisposition = meChild.getNthHeader("Content-Disposition"); //$NON-NLS-1$
                     // Only the header value is compared, lowercased with the English locale.
                     // attDisp must already be lowercase to match. For example, a value of
                     // "Attachment; filename=a.txt" matches "attachment" because it starts at
                     // index 0, while "inline" does not.
                     if (null != mhDisposition &&
                           mhDisposition.getHeaderVal().toLowerCase(Locale.ENGLISH).indexOf(attDisp) == 0    // the disposition value must start with attDisp
                     ) {
                        listAtts.add(meChild);
                     }
                  } catch (NotesException ne) {
                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "findAttachments", 6243, 0, "Caught NotesException searching for " + attDisp + " attachments: " + meChild, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
                     }
                  }
               }
            }
         }
      } catch (NotesException ne) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "findAttachments", 6250, 0, "Caught NotesException getting Content-Type for " + me, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
         }
      }
      return listAtts;
   }

   /**
    * Returns null when meToSearch is null or when neither an HTML nor a plain text entity
    * qualifies.
    */
   public MIMEEntity findEmailTextME(MIMEEntity meToSearch) {
      MIMEEntity meEmailText = null; // either plain or HTML text

      java.util.List<MIMEEntity> listME = getAllMIMEEntities(meToSearch);
      MIMEEntity meEmailTextTemp = null; // first plain text entity, used when no HTML is found

      for (Iterator<MIMEEntity> it = listME.iterator(); it.hasNext();) {
         MIMEEntity meChild = it.next();
         try {
            // We do NOT want to return an attachment
            // to the caller as the email text.  This
            // method is only interested in message
            // text (some "body").
            if (!meToSearch.equals(meChild) &&
                  (!"text".equalsIgnoreCase(meChild.getContentType()) || //$NON-NLS-1$
                  null != meChild.getNthHeader("Content-Disposition")) //$NON-NLS-1$
            ) {
               continue;
            }

            String subt = meChild.getContentSubType();
            // HTML wins at once. A plain entity is used only when no HTML text entity is found
            // anywhere in the tree.
            if ("html".equalsIgnoreCase(subt)) { //$NON-NLS-1$
               meEmailText = meChild;
               break;
            }
            // Only the first plain entity found is kept, so a later plain part cannot replace it.
            if (null == meEmailTextTemp && "plain".equalsIgnoreCase(subt)) { //$NON-NLS-1$
               meEmailTextTemp = meChild;
            }
         } catch (NotesException ne) {
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "findEmailTextME", 6292, 0, "Caught NotesException searching for email text", ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            }
         }
      }
      if (null == meEmailText) {
         meEmailText = meEmailTextTemp;
      }
      return meEmailText;
   }

   /**
    * Produces output only when native debugging is configured and FINEST logging is on. It has no
    * effect on the document's content.
    */
   private void dumpMIME(lotus.domino.Document doc, String desc) {
      if (!Configuration.NTS_DEBUG_NATIVE.getBoolean()) {
         return;
      }

      if (!XLog.isLoggable(XLog.FINEST)) {
         return;
      }

      SessionPrivacyInfo spi = XLogManager.getInstance().getPrivacyInfo();
      // The numbers passed to isPrivate pick which privacy settings apply. With no privacy info,
      // nothing is masked.
      boolean subjPriv = spi != null && spi.isPrivate(-242);
      boolean bodyPriv = spi != null && (spi.isPrivate(-306) ||
                                         spi.isPrivate(-243) ||
                                         spi.isPrivate(-276));

      try {
         MIMEEntity me;
         if (null != (me = doc.getMIMEEntity())) {
            // A private subject hides all the headers of the top entity, not only the subject
            // line.
            String headers = subjPriv ? "@@@ Sensitive Data Removed @@@" : crlf + me.getHeaders(); //$NON-NLS-1$
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6329, 0, desc + " has Content-Type: " + me.getContentType() + "/" + me.getContentSubType() + ", Encoding: " + me.getEncoding() + ", Headers: " + headers); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
            }

            String ct = me.getContentType();
            if ("multipart".equalsIgnoreCase(ct)) { //$NON-NLS-1$
               // Print out the top-level preamble portion (there is no boundary)

               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6333, 0, "Preamble:" + crlf + me.getPreamble()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
               }

               // Skip the first ME, it has already been dumped above,
               // and make sure each child is not null.

               java.util.List<MIMEEntity> listME = getAllMIMEEntities(me);
               MIMEEntity meChild;
               String bStart, bEnd;
               // Starting at 1 skips the root, which getAllMIMEEntities always puts first.
               for (int i = 1; i < listME.size(); i++) {
                  meChild = listME.get(i);
                  if (null != meChild) {
                     bStart = (meChild.getBoundaryStart() != null) ? meChild.getBoundaryStart() : ""; //$NON-NLS-1$
                     bEnd = (meChild.getBoundaryEnd() != null) ? meChild.getBoundaryEnd() : ""; //$NON-NLS-1$

                     String printBodyText;
                     // Attachments are logged only as a byte count, and their content never
                     // appears in the log.
                     if (!("text".equalsIgnoreCase(meChild.getContentType())) || (null != meChild.getNthHeader("Content-Disposition"))) { //$NON-NLS-1$
                        // This is an attachment, so only get the number of bytes.
                        try {
                           Stream s = getStream();
                           meChild.getContentAsBytes(s, false);
                           ByteArrayOutputStream baos = new ByteArrayOutputStream();
                           s.getContents(baos);
                           int baosSize = baos.size();
                           printBodyText = crlf + crlf + ((0 < baosSize) ? (baosSize + " bytes omitted") : ""); //$NON-NLS-1$ //$NON-NLS-2$
                           // This Stream is closed and recycled here. If anything above throws, it
                           // is neither closed nor recycled.
                           s.close();
                           recycleDominoObject(s);
                        } catch (Exception unknown) {
                           printBodyText = crlf + crlf + "UNKNOWN NUMBER bytes omitted"; //$NON-NLS-1$
                        }
                     } else {
                        if (bodyPriv) {
                           // A private body logs only the text length in place of the text.
                           printBodyText = crlf + crlf + "@@@ Sensitive Data Removed @@@ Length: " + meChild.getContentAsText().length(); //$NON-NLS-1$
                        } else {
                           printBodyText = crlf + crlf + meChild.getContentAsText();
                        }
                     }

                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6382, 0, "MIMEEntity:" + crlf + bStart + meChild.getHeaders() + printBodyText + bEnd); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
                     }
                  }

               }
            } else {
               if (bodyPriv) {
                  if (XLog.isLoggable(XLog.FINEST)) {
                     XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6390, 0, "Content: " + "@@@ Sensitive Data Removed @@@ Length: " + me.getContentAsText().length()); //$NON-NLS-1$ //$NON-NLS-2$
                  }
               } else if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6394, 0, "Content:" + crlf + me.getContentAsText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
               }
            }
         } else {
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6400, 0, desc + " is not MIME"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            }
         }
      } catch (NotesException ne) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6405, 0, "Caught NotesException dumping MIME for " + desc + " for UNID " + doc, ne); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
         }
      } finally {
         // closeMIMEEntities runs on every path after the body, including when a NotesException
         // happened. Any failure in it is only logged.
         try {
            doc.closeMIMEEntities();
         } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "dumpMIME", 6415, 0, "Exception caught closing MIME entities", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            }
         }
      }
   }
}
