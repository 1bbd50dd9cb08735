package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.JSoupUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import lotus.domino.DateTime;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;

/**
 * Reads Domino document items for sync. It holds the server and database names and the CAF session
 * that decide how rich text is converted for the current device.
 */
public class ContentStore implements IDominoConstants {

    private URI uri = null;
    private String databaseName = null;
    private String serverName = null;
    private CAFSession cafSession = null;
    static final String crlf = ISyncConstants.CRLF;

    public enum RichTextRetrieve {
        AS_HTML,
        AS_PLAIN_TEXT,
        AS_FORMATTED_PLAIN_TEXT
    }

    /**
     * Reads a rich text field as a string. Where the device and field call for it,
     * the body is converted by the native layer to HTML or plain text; otherwise the
     * unformatted text of the item is returned. Returns null if the document has no
     * such field.
     */
    public String getRichTextFieldAsString(lotus.domino.Document doc,
                                            String rtFieldName,
                                            RichTextRetrieve retrieveAs,
                                            int infoType) throws CAException {

        String rtString = null;
        try {
            if (doc == null) {
                String debugInfo = "Invalid DOC=" + doc + ", field=" +
                    rtFieldName + crlf + this.toString();
                throw new CAException((short) 152,
                                (short) 2,
                                "", debugInfo);
            }

            if (doc != null && doc.hasItem(rtFieldName)) {
                // HTML is requested from the native layer only for the four body-like fields, and
                // only when the device supports HTML mail or is a WP device.
                boolean getItemAsHtml = retrieveAs ==
                    RichTextRetrieve.AS_HTML &&
                    ("Header".equalsIgnoreCase(rtFieldName) ||
                     "Footer".equalsIgnoreCase(rtFieldName) ||
                     "Body".equalsIgnoreCase(rtFieldName) ||
                     "$BODY".equalsIgnoreCase(rtFieldName)) &&
                    (getCafSession().supportsHtmlEmail() ||
                     getCafSession().getTssDeviceType().isWPDevice());

                // The native conversion runs only for documents whose note ID is not "0". Because
                // && binds tighter than ||, this test means: HTML is wanted, or the field is MIME
                // and the Outlook exclusion allows it. Outlook devices never take this path for
                // Body or $BODY unless getItemAsHtml is true.
                if (!"0".equals(doc.getNoteID()) &&
                   (getItemAsHtml || isFieldMime(doc, rtFieldName) &&
                    (!getCafSession().getTssDeviceType().isOutlookDevice() ||
                    !"Body".equalsIgnoreCase(rtFieldName) &&
                    !"$BODY".equalsIgnoreCase(rtFieldName)))) {
                    boolean fullRetrieve = false;

                    DCADocument dcaDocument = new DCADocument(serverName,
                                databaseName,
                                getIntNoteId(doc),
                                getItemAsHtml,
                                 !getItemAsHtml,
                                 false,
                                cafSession,
                                infoType);
                    dcaDocument.setItemName(rtFieldName);
                    dcaDocument.setWantsAttachments(false);
                    dcaDocument.setDocSize(getDocumentSize(doc));

                    int notesErrorCode = Dispatch.getNativeAccess().convertBodyToHtml(dcaDocument);

                    // These status codes are not treated as conversion failures.
                    if (0 != notesErrorCode &&
                        546    != notesErrorCode &&
                        15097  != notesErrorCode &&
                        14409  != notesErrorCode &&
                        14938  != notesErrorCode &&
                        47706  != notesErrorCode) {
                        CAException caEx = new CAException((short) 712,
                                        (short) 0,
                                        null,
                                        "convertBodyToHtml Status=" + Integer.toHexString(notesErrorCode) +
                                        " Document=" + doc + " itemName=" + rtFieldName);
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                                            "getRichTextFieldAsString",
                                            3054,
                                            0,
                                            caEx);
                        }

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                             "getRichTextFieldAsString",
                                             3055,
                                             0,
                                             "Document=" + DominoConfig.dumpDocumentToString(doc));
                        }
                    } else if (("Body".equalsIgnoreCase(rtFieldName) ||
                                "$BODY".equalsIgnoreCase(rtFieldName)) &&
                               (retrieveAs == RichTextRetrieve.AS_PLAIN_TEXT ||
                                retrieveAs == RichTextRetrieve.AS_FORMATTED_PLAIN_TEXT) &&
                               dcaDocument.hasField(DCADocument.BODY_PLAIN)) {
                        Value itemValue = dcaDocument.getFieldValue(DCADocument.BODY_PLAIN);
                        // A field that exists but has no converted value yields "" rather than
                        // null, so the fallback read below is skipped.
                        rtString = null != itemValue ? itemValue.toString() : "";
                    } else {
                        Value itemValue = dcaDocument.getFieldValue(rtFieldName);
                        rtString = null != itemValue ? itemValue.toString() : "";
                    }
                } else {
                     // This branch handles Outlook Body and $BODY. HTML is fetched only when
                     // formatted plain text is wanted and calendar conversion is enabled. That
                     // HTML is then reduced to text at the configured width.
                     if (("Body".equalsIgnoreCase(rtFieldName) ||
                           "$BODY".equalsIgnoreCase(rtFieldName)) &&
                           getCafSession().getTssDeviceType().isOutlookDevice()) {
                           try {
                               boolean fullRetrieve = false;
                               boolean getHtml = retrieveAs ==
                                 RichTextRetrieve.AS_FORMATTED_PLAIN_TEXT &&
                                 Configuration.NTS_CALENDAR_CONVERSION_ENABLE.getBoolean();

                               DCADocument dcaDocument = new DCADocument(serverName,
                                    databaseName,
                                    getIntNoteId(doc),
                                    getHtml,
                                    !getHtml,
                                    false,
                                    cafSession,
                                    infoType);
                               dcaDocument.setItemName(rtFieldName);
                               dcaDocument.setWantsAttachments(false);
                               dcaDocument.setDocSize(getDocumentSize(doc));

                               int notesErrorCode = Dispatch.getNativeAccess().convertBodyToHtml(dcaDocument);
                               // This uses the same accepted status codes as the HTML path. On
                               // failure rtString stays null and the direct item read below is
                               // used.
                               if (0 != notesErrorCode &&
                                  546 != notesErrorCode &&
                                   15097 != notesErrorCode &&
                                   14409 != notesErrorCode &&
                                   14938 != notesErrorCode &&
                                   47706 != notesErrorCode) {
                                   CAException caEx = new CAException((short) 712,
                                           (short) 0,
                                           null,
                                           "convertBodyToPlainText Status=" + Integer.toHexString(notesErrorCode) +
                                           " Document=" + doc + " itemName=" + rtFieldName);
                                   if (XLog.isLoggable(XLog.SEVERE)) {
                                       XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                                                       "getRichTextFieldAsString",
                                                       3103,
                                                       0,
                                                       caEx);
                                   }

                                   if (XLog.isLoggable(XLog.FINEST)) {
                                       XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                                        "getRichTextFieldAsString",
                                                        3104,
                                                        0,
                                                        "Document=" + DominoConfig.dumpDocumentToString(doc));
                                   }
                               } else {
                                   Value itemValue = dcaDocument.getFieldValue(rtFieldName);
                                   if (null != itemValue) {
                                       rtString = itemValue.toString();
                                       if (getHtml) {
                                            rtString = JSoupUtil.convertHtml2FormattedText(rtString,
                                              Configuration.NTS_CALENDAR_CONVERSION_WIDTH.getInt());
                                       }
                                   }
                        }
                     } catch (Exception ex) {
                         if (XLog.isLoggable(XLog.FINEST)) {
                             XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                              "getRichTextFieldAsString",
                                              3128,
                                              0,
                                              "Exception trying to convert from rich text to plain: " + ex);
                         }
                    }
                 }

                    // This is reached when no conversion path produced a value. For a rich text
                    // item its unformatted text is used. For a missing item the result is "".
                    if (rtString == null) {
                        // If still nothing, just grab the item
                        Item item = (Item)doc.getFirstItem(rtFieldName);
                        RichTextItem rtItem;

                        try {
                            rtItem = (RichTextItem) item;
                            if (rtItem != null) {
                                rtString = rtItem.getUnformattedText();
                                recycleDominoObject(rtItem);
                            } else {
                                rtString = "";
                            }
                        } catch (ClassCastException e) {
                            rtString = doc.getItemValueString(rtFieldName);
                        }

                        // The item is recycled in every case. In the rich text case the same
                        // object has already been recycled through rtItem.
                        recycleDominoObject(item);
                    }
                }
            }
            return rtString;
        }
        catch (NotesException notesEx) {
            String debugInfo = "Notes Exception" + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            // Error code 36 means the sync was canceled, so it is rethrown as a
            // CanceledSyncException rather than wrapped in a CAException.
            if (36 == errcode) {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            else {
                if (XLog.isLoggable(XLog.SEVERE)) {
                   XLog.zIMPLerror ("com.pelrara.sync.dca.access", "ContentStore",
                   "getRichTextFieldAsString",
                   3183, 0, debugInfo, notesEx);
                }

                throw new CAException((short) 152,
                                      errcode,
                                      notesEx.text, debugInfo, notesEx);
            }
        }
    }

    /**
     * Reads a calendar rich text field via getRichTextFieldAsString. Plain text read
     * from a field that is not rich text is converted from HTML to text, and HTML
     * results are passed through JSoupUtil.checkAndAddHTMLToBody.
     *
     * @param doc
     * @param rtFieldName
     * @param retrieveAs
     * @param infoType
     * @return
     * @throws CAException
     */
    public String getRichTextCalendarFieldAsString(lotus.domino.Document doc, String rtFieldName,
        RichTextRetrieve retrieveAs, int infoType) throws CAException {

        // Post-processing applies only to non-empty results. Null and "" are returned unchanged.
        String rtString = getRichTextFieldAsString(doc, rtFieldName, retrieveAs, infoType);

        // Do the html2text conversion if we should.
        if ((rtString != null) &&
            !rtString.isEmpty() &&
            RichTextRetrieve.AS_PLAIN_TEXT.equals(retrieveAs) &&
            !isFieldRichText(doc, rtFieldName)) {
            rtString = JSoupUtil.convertHtml2Text(rtString, JSoupUtil.WhitelistType.CALENDAR);
        }
        else if ((rtString != null) &&
            !rtString.isEmpty() &&
            RichTextRetrieve.AS_HTML.equals(retrieveAs)) {
            rtString = JSoupUtil.checkAndAddHTMLToBody(rtString);
        }

        return rtString;
    } // getRichTextCalendarFieldAsString

    public String getServerName() {
        return this.serverName;
    }

    public URI getURI() {
        return this.uri;
    }

    public Value getValue(Item item, String itemName) {
        return getValue(item, itemName, false);
    }

    /**
     * Converts a Domino item into a Value tagged with the upper-cased field name. It returns null
     * for a null item, for type 14, and for unhandled types. It also returns null when a
     * NotesException or CAException is raised, because these are logged and swallowed here.
     * isAnniversary changes only how date-time values are converted.
     */
    public Value getValue(Item item, String itemName, boolean isAnniversary) {
        Value value = null;

        try {
            if (null != item && 14 != item.getType()) {
                // An explicit itemName takes precedence over the item's own name. It is also the
                // name checked for $TUA and Subject below.
                String fieldName = (null == itemName) ? item.getName() : itemName;
                boolean isDebugCommentField = Configuration.NTS_BVT.getBoolean() &&
                    "Comment".equalsIgnoreCase(fieldName);
                List allValues = item.getValues();

                if (null == allValues) {
                    if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                       "getValue",
                                       3289,
                                       0,
                                       "DEBUG_COMMENT_FIELD: allValues is null");
                    }

                    // No values: create an empty value of the item's type
                    switch (item.getType()) {
                    case 1280:
                        if (item.isNames() || item.isReaders() || item.isAuthors()) {
                            value = new Value(8);
                        } else {
                            value = new Value(7);
                        }

                        break;

                    case 1024:
                        value = new Value(4);
                        break;

                    case 768:
                        value = new Value(5);
                        break;

                    case 1:
                        value = new Value(6);
                        break;

                    case 1074:
                    case 1075:
                    case 1076:
                        value = new Value(8);
                        break;

                    default:
                        value = new Value(7);
                        break;
                    }
                }
                else {
                  int type1 = item.getType();

                  if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                      XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                     "getValue",
                                     3339,
                                     0,
                                     "DEBUG_COMMENT_FIELD: allValues is not null and type=" + type1);
                  }

                  // A TEXT or RFC822TEXT item whose first value is a DateTime is handled as
                  // DATETIMES. The list must be non-empty before get(0) is called.
                  if ((type1 == 1280 ||
                       type1 == 1282) &&
                      !allValues.isEmpty() &&
                      allValues.get(0) instanceof DateTime) {
                      type1 = 1024;

                      if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                          XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                         "getValue",
                                         3347,
                                         0,
                                         "DEBUG_COMMENT_FIELD: type converted to DATETIMES");
                      }
                  }

                  switch (type1) {
                  case 1280:

                      // Names, readers and authors items have no break here. They fall through
                      // into the name cases and are converted by convertName.
                      if (!item.isNames() && !item.isReaders() && !item.isAuthors()) {
                          // Normal text field, new STRING is with a list full of String elements

                          value = new Value(7, allValues);

                          if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                              XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                             "getValue",
                                             3361,
                                             0,
                                             "DEBUG_COMMENT_FIELD: type is TEXT; create a text value with a list full of String elements."+
                                             "  value=" + value);
                          }

                          break;
                      }

                   case 1074:
                   case 1075:
                   case 1076:
                        value = new Value(8, allValues);

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3378,
                                           0,
                                           "DEBUG_COMMENT_FIELD: value before convertName=" + value);
                        }

                        value = convertName(value, 1);

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3383,
                                           0,
                                           "DEBUG_COMMENT_FIELD: value after convertName=" + value);
                        }

                        break;

                    case 1:
                        RichTextItem rtItem = (RichTextItem) item;
                        String textValue = rtItem.getUnformattedText();

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3476,
                                           0,
                                           "DEBUG_COMMENT_FIELD: type is RICHTEXT and textValue=" + textValue);
                        }

                        value = new Value(textValue, 6);

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3481,
                                           0,
                                           "DEBUG_COMMENT_FIELD: type is RICHTEXT and value=" + value);
                        }

                        break;

                    case 4:
                        // $TUA keeps only its first value, as a raw value
                        if ("$TUA".equalsIgnoreCase(itemName)) {
                            if (allValues != null && !allValues.isEmpty()) {
                                value = new Value(7, new RawValue((String) allValues.get(0)), 7);
                            }

                            break;
                        }

                        value = new Value(7, allValues);
                        break;

                    case 1024:

                        List timeValues = new ArrayList();
                        Iterator iterator = allValues.iterator();

                        while (iterator.hasNext()) {
                            DateTime dateTime = null;
                            Object anElement = iterator.next();

                            // Elements that are not DateTime are skipped without error.
                            try {
                                dateTime = (DateTime) anElement;
                            } catch (ClassCastException ex) {
                                dateTime = null;
                            }

                            if (dateTime != null) {
                                Date tmpDate;

                                // Birthday and Anniversary fields are read as mid-day dates.
                                if ("Birthday".equals(fieldName) || "Anniversary".equals(fieldName)) {
                                    tmpDate = safeToJavaDateMidDay(dateTime);
                                } else {
                                    if (isAnniversary) {
                                        tmpDate = safeToJavaDateAnniversaryStart(dateTime);
                                    } else {
                                        tmpDate = safeToJavaDate(dateTime);
                                    }

                                    // A failed conversion sets value to a text "1". Because value
                                    // is then non-null, the date list below is discarded for the
                                    // whole item, even though later elements are still processed.
                                    if (null == tmpDate) {
                                        value = new Value("1", 7);
                                    }
                                }

                                if (null != tmpDate) {
                                    timeValues.add(tmpDate);
                                }
                            }

                            // Each DateTime is recycled after conversion, including those whose
                            // conversion failed.
                            recycleDominoObject(dateTime);
                        }

                        if (null == value) {
                            value = new Value(4, timeValues);
                        }

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3457,
                                           0,
                                           "DEBUG_COMMENT_FIELD: type is DATETIMES and value=" + value);
                        }

                        break;

                    case 768:

                        value = new Value(5, allValues);

                        if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3467,
                                           0,
                                           "DEBUG_COMMENT_FIELD: type is NUMBERS and value=" + value);
                        }

                        break;

                    case 1282: {
                      StringBuilder sbDebugData = new StringBuilder(0xC8); // 200

                      try {
                          sbDebugData.append("Reading a RFC822TEXT Item(");

                          // The Subject text is masked in the debug log when privacy setting -242
                          // is marked private.
                          if ("Subject".equalsIgnoreCase(itemName) &&
                              null != XLogManager.getInstance().getPrivacyInfo() && XLogManager.getInstance().getPrivacyInfo().isPrivate(-242)) {
                              sbDebugData.append(itemName).append(")=").append("@@@ Sensitive Data Removed @@@");
                          } else {
                              sbDebugData.append(itemName).append(")=").append(item.getText());
                          }

                          // A date-time value read from this item ends the case here, because this
                          // break leaves the switch. Otherwise execution falls to the plain text
                          // value below.
                          DateTime dt = item.getDateTimeValue();
                          if (dt != null) {
                              List values = new ArrayList();
                              values.add(dt.toJavaDate());

                              value = new Value(3, values);
                              recycleDominoObject(dt);
                              break;
                          }
                      }
                      catch (NotesException notesEx) {
                          // Status 4045 and 4468 are expected for this read and are logged only at
                          // FINEST. Other codes are logged as errors, except cancellation (error
                          // code 36), which is rethrown.
                          if ((4045 != notesEx.id) && (4468 != notesEx.id)) {
                              short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
                              if (36 == errcode) {
                                  throw new CanceledSyncException("DebugData:" + sbDebugData.toString(), notesEx);
                              }

                              if (XLog.isLoggable(XLog.SEVERE)) {
                                  XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                                                  "getValue",
                                                  3523,
                                                  0,
                                                  "Exception " + notesEx.toString() + " DebugData:" + sbDebugData.toString(),
                                                  notesEx);
                              }
                          } else if (XLog.isLoggable(XLog.FINEST)) {
                              XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                               "getValue",
                                               3528,
                                               0,
                                               "Exception " + notesEx.toString() + " DebugData:" + sbDebugData.toString(),
                                               notesEx);
                          }
                      }
                      catch (Exception exc) {
                          if (XLog.isLoggable(XLog.SEVERE)) {
                              XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                                              "getValue",
                                              3534,
                                              0,
                                              "Exception " + exc.toString() + " DebugData:" + sbDebugData.toString(),
                                              exc);
                          }
                      }

                      if (isDebugCommentField && XLog.isLoggable(XLog.INFO)) {
                          XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore",
                                         "getValue",
                                         3539,
                                         0,
                                         "DEBUG_COMMENT_FIELD: type is RFC822TEXT and value=" + value);
                      }

                      // This is reached whenever no date-time value was produced, including after
                      // a caught exception.
                      value = new Value(7, allValues);
                      break;
                  }

                  // Unhandled item types leave value null.
                  default:
                      if ("From".equals(fieldName) &&
                          XLog.isLoggable(XLog.FINEST)) {
                          XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3569,
                                           0,
                                           "DEFAULT IS FROM");
                      }

                      if (XLog.isLoggable(XLog.FINEST)) {
                          XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore",
                                           "getValue",
                                           3571,
                                           0,
                                           "TYPE=" + item.getType());
                      }

                      break;
                  }

                  // Recycle remaining Notes objects:
                  for (int i = 0; i < allValues.size(); i++) {
                      Object object = allValues.get(i);

                      if (object instanceof lotus.domino.Base) {
                          recycleDominoObject((lotus.domino.Base) object);
                      }
                  }
                }

                if (null != value) {
                    // Locale.ENGLISH keeps the upper-casing independent of the default locale. For
                    // example, it avoids the Turkish dotted capital I.
                    value.setFieldName(fieldName.toUpperCase(Locale.ENGLISH));
                }
            }
        }
        catch (NotesException notesEx) {
             String debugInfo = "Warning: Notes Exception occurred when reading " + itemName + "=" + item +
                 " Notes Exception(" + notesEx.id + ")=" + notesEx.text;

            if (XLog.isLoggable(XLog.FINER)) {
                XLog.zIMPLfiner("com.pelrara.sync.dca.access", "ContentStore",
                                "getValue",
                                3605,
                                0,
                                debugInfo);
            }
        } catch (CAException caEx) {
            String debugInfo = "Warning: CA Exception occurred when reading " + itemName + "=" + item;

            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore",
                                "getValue",
                                3614,
                                0,
                                debugInfo,
                                caEx);
            }
        }

        return value;
    }

    /**
     * Returns whether the document has the named item. A null document throws CAException 142, and
     * cancellation (error code 36) becomes a CanceledSyncException.
     */
    public boolean hasField(lotus.domino.Document document, String fieldName) throws CAException
    {
        boolean result = false;
        try
        {
            if (null == document)
            {
                String debugInfo = "Invalid DOC=" + document + ", field=" + fieldName +
                    crlf + this.toString();
                throw new CAException((short) 142,
                                (short) 2,
                                "", debugInfo);
            }
            result = document.hasItem(fieldName);
        }
        catch (NotesException notesEx)
        {
            String debugInfo = "Notes Exception, DOC=" + document + ", field=" + fieldName + crlf + this.toString();
            short errcode = Status.getErrorCodeBasedOffDominoStatus(notesEx.id);
            if (36 == errcode)
            {
                throw new CanceledSyncException(debugInfo, notesEx);
            }
            else
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror ("com.pelrara.sync.dca.access",
                                    "ContentStore",
                                    "hasField",
                                    3658,
                                    0,
                                    debugInfo,
                                    notesEx);
                }
                throw new CAException((short) 142, errcode, notesEx.text, debugInfo, notesEx);
            }
        }
        return result;
    }

}
