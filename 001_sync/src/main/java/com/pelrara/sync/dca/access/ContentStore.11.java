package com.pelrara.sync.dca.access;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.TimeZoneUtil;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import lotus.domino.Base;
import lotus.domino.DateTime;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Stream;
import lotus.domino.local.Document;

/**
 * Writes typed Value contents into Domino document items. It owns the recyclable MIME objects it
 * creates and recycles them itself, because Domino back-end objects hold native memory that
 * garbage collection does not free.
 */
public class ContentStore implements IDominoConstants
{
  static final String crlf = ISyncConstants.CRLF;

  /**
   * These three lists hold the MIMEEntity, MIMEHeader and Stream objects made by
   * createMimeEntities. They are instance fields, so one instance must not run two conversions at
   * the same time.
   */
  private final List<Base> mimeEntitiesCME = new ArrayList<Base>();

  private final List<Base> mimeHeadersCME  = new ArrayList<Base>();

  private final List<Base> streamsCME      = new ArrayList<Base>();

  
  /**
   * A shared, mutable static list. Whether it is empty decides whether date values on new entries
   * are capped.
   */
  public final static List<String> DateFieldsToLimit = new ArrayList<String>();
  
  public void setField(lotus.domino.Document document, String fieldName, Value value, TimeZone tz, boolean overwriteRichText, SyncObj syncObj, boolean isNewEntry) throws CAException
  {
    //Note that the input document above is passed by reference, so when it is modified inside this method
    //It also gets modified outside, in the calling method. So, any field updates to the 
    //document, which happen inside this method also gets reflected in the caller
    try
    {
      // A null document is reported as a CAException before any work is done, rather than failing
      // later with a NullPointerException.
      if (document == null)
      {
        String extendedDebugInfo = "Invalid DOC=" + document + ", field=" + fieldName + crlf + this.toString();
        throw new CAException((short) 133, (short) 2, "", extendedDebugInfo);
      }
      
      // A null or empty Value leaves the document untouched. The existing item is neither cleared
      // nor removed.
      if (value != null && value.getValueCount() > 0)
      {
        // Value type codes: 3 and 4 are date lists, 6 is rich text, 8 is names
        int valueType = value.getType();
        if (valueType == 4 || valueType == 3)
        {		
          List<Date> timeValues = value.getValues();
          List<Base> dateTimeValues = new Vector<Base>();
          Iterator<Date> iterator = timeValues.iterator();
          int offset = 0;

          if (tz != null)
          {
            // The offset is computed once from the zone's raw offset. Daylight saving is chosen
            // per value further down.
            offset = TimeZoneUtil.getLotusTimeZoneOffset(tz.getRawOffset());
          }
          
          //Provide a maximum interval so we don't get huge amounts of calendar entries if it gets infinite recurrences
          int intervals = 0;
          int prefInterval = Configuration.NTS_INTERNAL_MAXIMUM_RECUR_LIMIT.getInt();
          int totalInterval = value.size();
          
          // Truncation only applies to new entries with at least the configured recurrence limit
          // of values. The loop body runs at most once in effect: it caps totalInterval at
          // prefInterval whenever DateFieldsToLimit is non-empty, whatever the field name. If
          // DateFieldsToLimit is empty, nothing is capped.
          for(int arrayCount = 0; isNewEntry && totalInterval >= prefInterval && arrayCount < DateFieldsToLimit.size(); arrayCount++){
            totalInterval = prefInterval;
            if (XLog.isLoggable(XLog.FINER) && ("CalendarDateTime".equalsIgnoreCase(fieldName) || "ILNT_CalendarDateTime".equalsIgnoreCase(fieldName))) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setField",
                                 7312,
                                 0,
                                 "Calendar entries being truncated from " + value.size() + " down to " + prefInterval);
              }
            }
          }
          
          
          // The intervals counter also counts skipped epoch values, so with a cap of 100 and two
          // zero dates among the first 100, only 98 DateTime values are written.
          while (iterator.hasNext() && intervals < totalInterval)
          {
            intervals++;
            
            DateTime dateTime;
            Date time = iterator.next();
            
            //Skip epoch values of type 3
            if(time.getTime()==0 && value.getType() == 3){
              continue;
            }
            
            if ("Birthday".equals(fieldName) || "Anniversary".equals(fieldName) )
            {
              //Here, we add a full 12 hours, then take the GMT date and set it in Domino
              //as a date/time zone independent value.
              //No need to play around with whether or not we're in daylight savings time.
              Date safeTime = new Date((time.getTime()+43200000L));
              dateTime = Dispatch.getDispatchThreadData().getNotesSessionEither().createDateTime(safeTime);
              GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
              gc.setTime(safeTime);
              //Minutes, Seconds and Milliseconds are irrelevant
              dateTime.setLocalDate(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH)+1, gc.get(Calendar.DATE)); //<-- +1 to MONTH because of GC's 0-value.
              
              dateTime.setAnyTime();
            }
            else
            {
              dateTime = Dispatch.getDispatchThreadData().getNotesSessionEither().createDateTime(time);
            }
            
            if (tz != null)
            {
              // Daylight time is judged from the original instant, not from the shifted birthday
              // time, so both branches use the same DST decision.
              boolean usedst = tz.inDaylightTime(time);
              dateTime.convertToZone(offset, usedst);
            }
            dateTimeValues.add(dateTime);
          }
          // A list with every value skipped still replaces the item, which leaves it with an empty
          // value list.
          document.replaceItemValue(fieldName, dateTimeValues);
          
          // Recycle the temporary DateTime objects.
          recycleDominoObjects(dateTimeValues);
        }
        else if (valueType == 8)
        {
          // Names are converted first, and the item is flagged as a names item so Domino treats
          // the strings as user names.
          Value cnValue = convertName(value, 0);
          Item userNameItem = document.replaceItemValue(fieldName, new Vector<String>(cnValue.getValues()));
          userNameItem.setNames(true);
          cnValue = null;
        }
        else if (valueType == 6)
        {
          RichTextItem rtItem = null;
          boolean createItem = false;
          List<String> list = value.getValues();
          Iterator<String> enumeration2 = list.iterator();
          StringBuilder sb = new StringBuilder();
          while (enumeration2.hasNext()) {
            sb.append(enumeration2.next());
          }
          String valueAsString = sb.toString();
          
          if (document.hasItem(fieldName)) {
            Item tempItem = document.getFirstItem(fieldName);
            if (overwriteRichText) {
              createItem = true;
            } else {
              //compare contents
              String rtItemAsString = null;
              if (tempItem.getType() == Item.RICHTEXT) {
                rtItemAsString = ((RichTextItem)tempItem).getUnformattedText();
              } else if (tempItem.getType() == Item.MIME_PART) {
                rtItemAsString = getRichTextFieldAsString(document, fieldName, (syncObj!=null?syncObj.getInformationType():0));
              } else {
                //not rich text yet, create
                createItem = true;
              }
              
              // For an existing item, a rewrite happens only when the trimmed text differs. A null
              // comparison string leaves createItem in whatever state the type checks set.
              if (null != rtItemAsString && !rtItemAsString.trim().equals(valueAsString.trim()))
              {
                createItem = true;
              }
            }
            if (createItem) {
              //replace the existing item with a new rich text item
              recycleDominoObject(tempItem);
              document.removeItem(fieldName);
              rtItem = document.createRichTextItem(fieldName);
            }
          } else {    
            rtItem = document.createRichTextItem(fieldName);
            createItem = true;
          }
          if (createItem) {
            // HTML bodies are stored as MIME, so the rich text item just created is removed again
            // and its handle recycled.
            if (value.isHtmlBody()) {
              // remove the Item (incl. a potential Mime-MultiPart structure)
              document.removeItem(fieldName);
              // before we add any mime entities to a document, remove the seal of an encrypted document.
              if (document.isEncrypted()) {
                
                if ( XLog.isLoggable( XLog.FINEST ) ) {
                    XLog.zIMPLfinest( "com.pelrara.sync.dca.access", "ContentStore", "setField",
                                      7453,
                                      0,
                                      "Removing encrypted body so that it can be replaced." );
                }
                // A seal left on the document would not match the new MIME body, so it is stripped
                // first.
                document.removeItem("$SealData");
                document.removeItem("$Seal");
             
              }
              if (null != rtItem) {
                recycleDominoObject(rtItem);
              }
              // If structured MIME parsing fails, the whole string is stored as a single text/html
              // UTF-8 part under fieldName.
              if (!createMimeEntities(document, syncObj, value.getContentType(), valueAsString)) {
                document.removeItem(fieldName);
                if (XLog.isLoggable(XLog.FINE)) {
                  //Parsing failed, so the raw mime data is stored instead.
                  XLog.zIMPLfine("com.pelrara.sync.dca.access",
                           "ContentStore",
                           "setField",
                           7466,
                           0,
                           "Error scenario parsing Mime-mulipart. Just send raw mime data");
                }
                List<Base> mimeEntities = new ArrayList<Base>();
                List<Base> streams = new ArrayList<Base>();
                try {
                  Stream stream = getStream();
                  streams.add(stream);
                  MIMEEntity mimeBody = document.createMIMEEntity();
                  mimeEntities.add(mimeBody);
                  stream.writeText(valueAsString);
                  mimeBody.setContentFromText(stream, "text/html; charset=UTF-8", 1729);
                  // The stream is closed before closeMIMEEntities commits the MIME content to the
                  // item.
                  stream.close();
                  document.closeMIMEEntities(true, fieldName);
                } finally {
                  recycleDominoObjects(streams);
                  recycleDominoObjects(mimeEntities);
                }
              }
              // persist the changes to the Domino database
              updateDocument(document);
            } else {
              // append the text in chunks of at most magicChunkSize characters
              int idxBegin = 0;
              int idxEnd = 0;
              int remaining = valueAsString.length();
              // Text is appended in pieces of at most 8000 characters. For example, 20000
              // characters are written as 8000, 8000 and 4000.
              int magicChunkSize = 8000;
              while (remaining > 0) {
                int chunk = Math.min(remaining, magicChunkSize);
                idxBegin = idxEnd;
                idxEnd += chunk;
                if (null != rtItem) {
                  rtItem.appendText(valueAsString.substring(idxBegin, idxEnd));
                }
                remaining -= chunk;
              }
            }
          }
        }
        else
        {
          document.replaceItemValue(fieldName, new Vector<String>(value.getValues()));
        }
      }
    }
    catch (NotesException notesEx)
    {
      String extendedDebugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + crlf + this.toString();
      
      short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
      
      // Error code 36 means the sync was canceled. It is rethrown as CanceledSyncException rather
      // than being wrapped in a CAException.
      if ( 36 == errcode ) {
          throw new CanceledSyncException( extendedDebugInfo, notesEx );
      }
      else if ( 766 == notesEx.id ) {
          // Just trace this at INFO level, not SEVERE.
          if ( XLog.isLoggable( XLog.INFO ) ) {
              XLog.zIMPLinfo( "com.pelrara.sync.dca.access", "ContentStore", "setField",
                              7564, 0,
                              extendedDebugInfo, notesEx );
          }
      } else {
          if ( XLog.isLoggable( XLog.SEVERE ) )
          {
              XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "setField",
                  7568,
                  0,
                  extendedDebugInfo, notesEx);
          }
      }
      
      CAException caEx = new CAException((short) 133, errcode, notesEx.text, extendedDebugInfo, notesEx);
      caEx.setCaErrorType((short) 2);
      // The error has already been logged here, so it is marked to keep callers from logging it
      // again.
      caEx.setAlreadyLogged(true);
      throw caEx;
    }
  }

    /**
     * Convert the text or html body to multi-part MIME body.
     * 
     * @param document -
     *            document to update
     * @param syncObj -
     *            sync object
     * @return boolean - returns true if successfully parsed the multi-part
     *         MIME.
     * @throws CAException 
     */
    protected boolean createMimeEntities(lotus.domino.Document document, SyncObj syncObj, String contentType, String body) throws CAException {
        if ( XLog.isLoggable( XLog.FINEST ) ) {
          XLog.zIMPLentering( "com.pelrara.sync.dca.access", "ContentStore", "createMimeEntities",
                              7595,
                              0,
                              contentType );
        }
        
        // Initialize to the default that an error condition will be in place.
        boolean retVal = false;
        
        // Add the content type, so we can then use this and the body to re-construct the body.
        InternetHeaders headers = new InternetHeaders();
        // The Content-Type, including any boundary and charset, is what lets MimeBodyPart split a
        // multipart body.
        headers.addHeader("Content-Type", contentType);
        
        // For the record, since MimeBodyPart is NOT a recyclable Domino object, it doesn't need to be recycled.
        
        // For recyclable items MIMEHeader, MIMEEntity & Stream...
        // Recycle any references that may still be hanging around,
        // which is only likely to happen if/when there is no cleanly
        // completion/close of the mime objects.
        
        recycleDominoObjects(mimeHeadersCME);
        recycleDominoObjects(mimeEntitiesCME);
        recycleDominoObjects(streamsCME);
        try {
            // The body is encoded with the charset named in the Content-Type, falling back to
            // UTF-8, so the bytes match what the header declares.
            MimeBodyPart mbp = new MimeBodyPart(headers, body.getBytes(ConvertTSSMime.parseContentTypeCharSet(contentType, "UTF-8")));

            // Create the root level of MIME and add the content from the original.
            MIMEEntity mimeBody = document.createMIMEEntity();
            mimeEntitiesCME.add(mimeBody);

            MIMEHeader header = mimeBody.createHeader("Content-Type");
            header.setHeaderVal(contentType);
            mimeHeadersCME.add(header);
            // Each entity is added to its list as soon as it exists, so the finally block can
            // recycle it even if handleMimePart throws.
            handleMimePart(mbp, mimeBody, true, syncObj);
            document.closeMIMEEntities(true);
            
            retVal = true;
        }
        catch (NotesException notesEx)
        {
          String extendedDebugInfo = "NotesException(" + notesEx.id + ")=" + notesEx.text + " on document" + document;
          
          short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
          
          if ( 36 == errcode ) {
              throw new CanceledSyncException( extendedDebugInfo, notesEx );
          }
          
          CAException caEx = new CAException((short) 133, errcode, notesEx.text, extendedDebugInfo, notesEx);
          
            if ( 766 == notesEx.id ) {
                // Just trace this at INFO level, not SEVERE.
                if ( XLog.isLoggable( XLog.INFO ) ) {
                    XLog.zIMPLinfo( "com.pelrara.sync.dca.access", "ContentStore", "createMimeEntities",
                                    7635, 0,
                                    extendedDebugInfo, notesEx );
                }
            } else { 
                if ( XLog.isLoggable( XLog.SEVERE ) ) {
                    XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", "createMimeEntities",
                                     7639,
                                     0,
                                     extendedDebugInfo, notesEx );
                }
            }
          
          caEx.setAlreadyLogged(true);
          throw caEx;
        } 
        catch (Exception e) {
          if ( XLog.isLoggable( XLog.SEVERE ) ) {
              XLog.zIMPLerror( "com.pelrara.sync.dca.access", "ContentStore", "createMimeEntities",
                               7646,
                               0,
                               e);
          }
        }
        finally
        {
            // For the record, since MimeBodyPart (used above) is NOT a Domino object, you are never required
            // to recycle it manually.

            recycleDominoObjects(mimeHeadersCME);
            recycleDominoObjects(mimeEntitiesCME);
            recycleDominoObjects(streamsCME);
        }
        
        return retVal;
    }
}
