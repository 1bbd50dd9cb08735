/*
 * Converts between the sync layer's action records and plain text or MIME mail. Incoming RFC 822
 * bytes from a device are first patched according to device type, then parsed through
 * getMimeMessage into a JavaMail MimeMessage, and their headers are read one by one into an
 * UpdateEMail of numbered field pairs. fromRFC822 and fromActiveSyncRFC822 are two such parsers,
 * each with its own rules. toRFC822 goes the other way: it locates numbered fields in an
 * UpdateEMail, sets headers and body on a fresh MimeMessage, and writes it out behind a hand-built
 * header prefix. Address lists pass through simpleEncode/simpleDecode and
 * encodeStructured/decodeStructured, several steps depend on Configuration and Gatekeeper switches
 * read at call time, and notes pass through fromPlain/toPlain.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.Action.UpdateNote;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.JSoupUtil;
import com.pelrara.sync.TSS.Util.MIMEUtil;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.caf.MimeCodec;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceRecordID;
import com.pelrara.sync.dca.CalendarHelper;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadStackMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.activation.MimeType;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;

/**
 * Holds only static helpers and keeps no state between calls, so the methods can be called from
 * any thread without setup.
 */
public final class ConvertTSSMime {
        
  /**
   * MIME type strings compared through isMimeType, which ignores parameters such as charset, so
   * "text/plain; charset=UTF-8" still matches MIMETYPE_PLAIN.
   */
  public static final String MIMETYPE_PLAIN = "text/plain";
  public static final String MIMETYPE_HTML = "text/html";
  public static final String MIMETYPE_RFC822 = "message/rfc822";
  public static final String MIMETYPE_ALTERNATIVE = "multipart/alternative";
  public static final String MIMETYPE_RELATED = "multipart/related";
  public static final String MIMETYPE_MIXED = "multipart/mixed";
  public static final String MIMETYPE_SIGNED = "multipart/signed";
  public static final String MIMETYPE_PKCS7_MIME = "application/pkcs7-mime";
  public static final String MIMETYPE_XPKCS7_MIME = "application/x-pkcs7-mime";
  
  // ical type
  public static final String MIMETYPE_ICALENDAR = "text/calendar";
  
  /**
   * Used as StringTokenizer delimiters with returnDelims set to true, so each comma or semicolon
   * comes back as its own token between addresses.
   */
  public static final String EMAIL_ADDRESS_DELIMS = ",;";

  /**
   * Type given to every plain-text part this class builds from HTML, so such parts are always
   * declared as UTF-8.
   */
  private static final String CONTENT_TYPE_TEXT_PLAIN_CHARSET_UTF8 = "text/plain; charset=UTF-8";
  
  /**
   * The private constructor keeps the class from being instantiated.
   */
  private
  ConvertTSSMime() {
  } // ConvertTSSMime

  //----------------------------------------------------------------------------
  //
  //  TSS
  //
  //----------------------------------------------------------------------------
  // the first line of the text becomes the summary
  public static
  UpdateNote fromPlain(String string, DeviceRecordID deviceRecordID, TSSDate recordModTime, String syncFolder) {
    // StringTokenizer treats CR and LF both as delimiters and skips empty tokens, so the summary
    // is the first non-empty line: "\r\nHi\r\nthere" gives summary "Hi". An empty string leaves
    // the summary null. The whole text, first line included, becomes the description.
    StringTokenizer st = new StringTokenizer(string, "\r\n");
    String sum = null;
    if (st.hasMoreTokens())
      sum = st.nextToken();

    return new UpdateNote(
      deviceRecordID,                           // Action
      (recordModTime == null ? new TSSDate() : recordModTime),                     // ModTime
      syncFolder,                               // UniqueFolderName
      sum,                                      // !Summary
      string                                    // !Description
    );
  } //fromPlain


  /**
   * Rebuilds text from a note so that fromPlain gives back the same summary as its first line. The
   * text is unchanged when the message equals the summary or already begins with the summary and a
   * line break. Otherwise the summary and CRLF are put in front.
   */
  public static
  String toPlain(ActionObject ao) {
    UpdateNote u = new UpdateNote(ao);
    String msg = u.getMessage();
    String sum = u.getSummary();
    
    // A message that is just the summary would gain nothing from the prefix, and the prefix would
    // only duplicate the line.
    if (msg.equals(sum))
      return msg;
    
    // Example: summary "Hi" with message "Hi there" starts with "Hi" but not with "Hi\r\n", so the
    // result is "Hi\r\nHi there", whose first line is again "Hi".
    if (msg.startsWith(sum))
      return (msg.startsWith(sum + "\r\n") || msg.startsWith(sum + "\n") ?
              msg :
              sum + "\r\n" + msg);

    return sum + "\r\n" + msg; 
  }


  /**
   * Adds the two note field names in place to the caller's collection; duplicates are not checked.
   */
  public static
  void getFields(Collection<String> asf) {
    asf.add("!Summary");
    asf.add("!Description");
  } //getFields
  
  /**
   * The string is encoded to UTF-8 bytes before parsing, so the byte overload always sees the
   * UTF-8 form of the Java string, whatever charset the message headers declare.
   */
  public static
  UpdateEMail fromRFC822(String string, DeviceRecordID deviceRecordID, TSSDate recordModTime, String folderName, 
                         Map ctcap, DeviceType deviceType, Boolean readUnreadFlag, String flagStatus, String flagDate, String flagText)
                throws UnsupportedEncodingException, MessagingException, IOException {
    return fromRFC822(string.getBytes("UTF-8"), deviceRecordID, recordModTime, folderName, ctcap, deviceType, readUnreadFlag, flagStatus, flagDate, flagText);
  }//fromRFC822
  
  /**
   * Copies the map with String keys lowercased, so later lookups such as "expires" match whatever
   * case the caller used; other keys are copied unchanged. Two keys that differ only in case
   * collapse into one, and the entry met later in iteration wins.
   */
  private static
  Map fixCase(Map m) {
    if (m == null)
      return null;
    
    Map mm = new HashMap();
    Iterator i = m.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry me = (Map.Entry)i.next();
      Object k = me.getKey();
      if (k instanceof String)
        k = ((String)k).toLowerCase();
      mm.put(k, me.getValue());
    }

    // The copy is returned only when it holds the key noteveryting. Otherwise, and for null input,
    // the result is null, and every check of the form ctcap == null || ctcap.containsKey(...) then
    // passes.
    return (mm.containsKey("noteveryting") ? mm : null);
  } //fixCase
  
  //--------------------------------------------------------------------------
  // builds an email with only the read and flag fields
  public static
  UpdateEMail fromRFC822(DeviceRecordID deviceRecordID, TSSDate recordModTime, String folderName, 
                            Boolean readUnreadFlag, String flagStatus, String flagDate, String flagText) {
    // Builds a flags-only update. No headers or body are parsed, so a caller can change read and
    // flag state without resending content. A null modification time becomes the current time.
    if (recordModTime == null)
      recordModTime = new TSSDate();
    
    // Same constructor arguments as the full parse uses, so this update has the same shape as a
    // parsed one, only with fewer field pairs.
    UpdateEMail email = new UpdateEMail(deviceRecordID, recordModTime, folderName, -31);
    
    // add -247
    if (readUnreadFlag != null)
      email.addFieldPair(-247, 
                         new RawValue(readUnreadFlag.booleanValue() ? "1" : "0"));
    
    // Each flag argument is added only when non-null and is stored exactly as given, with no
    // parsing of the status or date text.
    if (flagStatus != null)
      email.addFieldPair(-281, new RawValue(flagStatus));
    
    if (flagDate != null)
      email.addFieldPair(-295, new RawValue(flagDate));
    
    if (flagText != null)
      email.addFieldPair(-296, new RawValue(flagText));
    
    return email;
  }//fromRFC822
  
  //--------------------------------------------------------------------------
  // builds an email without any fields
  public static
  UpdateEMail fromRFC822(DeviceRecordID deviceRecordID, TSSDate recordModTime, String folderName) {
    // Creates an update with no field pairs at all. Only record id, time and folder are set, and a
    // null time becomes the current time.
    if (recordModTime == null)
      recordModTime = new TSSDate();
    
    UpdateEMail email = new UpdateEMail(deviceRecordID, recordModTime, folderName, -31);
    
    return email;
  }//fromRFC822


  /**
   * Passes null for all four flags, so in the full parse the read state comes from the message's
   * own Status or X-Sync-Message-Read headers, and no flag fields are added.
   */
  public static
  UpdateEMail fromRFC822(byte[] text, DeviceRecordID deviceRecordID, TSSDate recordModTime, String folderName, Map ctcap, DeviceType deviceType)
                            throws MessagingException, IOException {
    return fromRFC822(text, deviceRecordID, recordModTime, folderName, ctcap, deviceType, null, null, null, null);
  }
  
  /**
   * Turns a Received header into a Date. Only the text after the last semicolon is kept, which is
   * where a Received header carries its timestamp, and JavaMail parses it as the Date header of a
   * small throwaway message. A header with no semicolon is used whole, because lastIndexOf returns
   * -1 and substring(0) keeps everything. Example: "from x by y; <date-time>" leaves just
   * "<date-time>".
   */
  private
  static Date getReceivedDate(String recv) throws MessagingException {
    if (recv == null)
      return null;
    
    // strip through the semicolon
    recv = recv.substring(recv.lastIndexOf(';')+1).trim();
    
    // The From and To lines and the body exist only to make a parseable message; getSentDate reads
    // just the Date header and returns null when it cannot be parsed.
    return new MimeMessage(Session.getDefaultInstance(new Properties(), null), 
                           new ByteArrayInputStream( ("From: a@b.com\r\nTo: b@a.com\r\nDate: " + recv + "\r\n\r\nbody.\r\n").getBytes())).getSentDate();
  } // getReceivedDate


  /**
   * Parses device-sent RFC 822 bytes into a mail update. The bytes may first be replaced by a
   * debug file. For devices where isWMDevice or isSymbianDevice holds, bare LFs become CRLF and a
   * default Content-Type is added. Address, subject, date, read, priority, sensitivity, reference
   * and encryption headers each become a numbered field pair. The body is then split into a
   * plain-text field, a raw content field and, for some devices, an HTML-bearing field. Explicit
   * read and flag arguments win over headers.
   */
  public static
  UpdateEMail fromRFC822(byte[] text, DeviceRecordID deviceRecordID, TSSDate recordModTime, String folderName,
                         Map ctcap, DeviceType deviceType, Boolean readUnreadFlag, String flagStatus, String flagDate, String flagText)
                           throws MessagingException, IOException {
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromRFC822", 350, 0);
    }

    // _text starts as the caller's array and is only ever reassigned to newly built arrays, so the
    // caller's bytes are not modified.
    byte[] _text = text;
    
    // After this, ctcap is either a lowercase-keyed copy or null, and the header checks below
    // treat null as allowing every optional header.
    ctcap = fixCase(ctcap);

    if (recordModTime == null)
      recordModTime = new TSSDate();

    // debug option: replace the rfc822 content with the content of a file

    if (!Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_DEVICE_WITH_FILE.getString().isEmpty()) {
      // When the configured path is non-empty and the file exists, the device's content is
      // discarded and the file's text, encoded as UTF-8, is parsed instead. A missing file only
      // logs a warning.
      File f = new File(Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_DEVICE_WITH_FILE.getString());
      if (f.exists()) {
        _text = StringUtil.getFileAsString(f.getAbsolutePath()).getBytes("UTF-8");
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromRFC822", 364, 0,
                           "Based on " +
                           Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_DEVICE_WITH_FILE.getNotesIniName() +
                           ", rfc822 was replaced with " + new String(_text));
        }
      } else if (XLog.isLoggable(XLog.WARNING)) {
        XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromRFC822", 370, 0,
                          "Debug file " + f.getAbsolutePath() + " based on " +
                          Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_DEVICE_WITH_FILE.getNotesIniName() +
                          " does not exist, so the rfc822 content was NOT replaced.");
      }
    }
    
    // Example: the bytes "A\nB\r\nC" become "A\r\nB\r\nC". An LF at index 0 also gets a CR, while
    // an LF that already follows a CR is left alone.
    if (null != deviceType && ((deviceType.isWMDevice() || deviceType.isSymbianDevice()))) {
      // WM and Symbian devices may send \n's without a preceding \r, so add the missing \r's.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(_text.length);
      // The copy replaces _text only when at least one CR was inserted, so untouched input keeps
      // its original array.
      boolean mod = false;
      for (int i=0; i<_text.length; i++) {
        if (_text[i] == 10 && (i == 0 || _text[i-1] != 13)) {
          baos.write(13);
          mod = true;
        }
        baos.write(_text[i]);
      }
      if (mod) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromRFC822", 400, 0,
                           "Adding \\r's to \\n's without preceeding \\r");
        }
        _text = baos.toByteArray();
      }
    }

    // This pass must run after the CRLF repair above. It finds the end of the headers by the first
    // CR LF CR LF, which bare LFs would never form.
    if (null != deviceType && ((deviceType.isWMDevice() || deviceType.isSymbianDevice()))) {
      // add a text/plain Content-Type header when the headers have none
      ByteArrayOutputStream baos = new ByteArrayOutputStream(_text.length);
      String headers = null;
      boolean mod = false;
      for (int i=0; i<_text.length; i++) {
        // Only the first blank line is considered. headers is set on the first match and the
        // condition then stays false, so later CRLFCRLF sequences in the body are not inspected.
        if (null == headers && i+3< _text.length &&
            _text[i] == (byte)13 && _text[i+1] == (byte)10 && _text[i+2] == (byte)13 && _text[i+3] == (byte)10) {
          headers = new String(_text, 0, i-3, "UTF-8");
          // The lowercased header text is searched for "content-type:" anywhere, so that text
          // inside another header's value also counts as present.
          if (!headers.toLowerCase(Locale.ENGLISH).contains("content-type:")) {
            mod = true;
            // The new header is written just before the CR of the blank line, so it follows the
            // last existing header and the original CRLFCRLF still ends the header block. Example:
            // "Subject: x\r\n\r\nbody" becomes "Subject: x\r\nContent-Type: text/plain;
            // charset=UTF-8\r\n\r\nbody".
            baos.write("\r\nContent-Type: text/plain; charset=UTF-8".getBytes("UTF-8"));
          }
        }
        baos.write(_text[i]);
      }
      if (mod) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromRFC822", 438, 0,
                           "Adding Content-Type: text/plain; charset=UTF-8");
        }
        _text = baos.toByteArray();
      }      
    }
      
    // When its gatekeeper feature is on, getMimeMessage may add a text/plain part to an HTML,
    // alternative or mixed message. Every body inspection below therefore sees that possibly
    // rewritten structure.
    MimeMessage msg = getMimeMessage(_text);
    
    // address headers and their field ids
    Object[] fi = {
      "to",        Integer.valueOf(-237),
      "cc",        Integer.valueOf(-238),
      "bcc",       Integer.valueOf(-239),
      "from",      Integer.valueOf(-240)
    };

    UpdateEMail email = new UpdateEMail(deviceRecordID, recordModTime, folderName, -31);

    // Walks fi two entries at a time, header name then field id. Each of the four address fields
    // is added even when its header is missing: decodeStructured turns null into an empty value,
    // so the record always carries all four.
    for (int i=0; i<fi.length; i+=2) {
      String s = (String)fi[i];
      int j = ((Integer)fi[i+1]).intValue();
      String header = getFirstMimeHeader(msg, s);
      email.addFieldPair(j, decodeStructured(header, deviceType));
    }

    // The subject is decoded from RFC 2047 encoded words, and its line folds are then removed
    // without inserting a space.
    email.addFieldPair(-242, new RawValue(unfoldHack(MIMEUtil.decodeText(msg.getSubject()))));

    // Dates are stored as decimal text of whole seconds since the epoch. Integer division drops
    // the milliseconds, so 1500 ms becomes "1".
    Date date = msg.getSentDate();
    if (date != null)
      email.addFieldPair(-244, new RawValue(String.valueOf(date.getTime()/1000)));

    // Only the first Received header is used. When it is absent or its date cannot be parsed, no
    // received-date field is added.
    date = getReceivedDate(getFirstMimeHeader(msg, "Received"));
    if (date != null)
      email.addFieldPair(-245, new RawValue(String.valueOf(date.getTime()/1000)));
      
    // When Expires is missing but the capabilities are unknown or list expires, an empty value is
    // still stored, so the field is present but blank.
    String header = getFirstMimeHeader(msg, "Expires");
    if (header == null && (ctcap == null || ctcap.containsKey("expires")))
      header = "";
    if (header != null)
      email.addFieldPair(-246, new RawValue(header));

    // A caller-supplied read state wins. Otherwise a Status header counts as read if it contains
    // an uppercase R anywhere, and only without Status does X-Sync-Message-Read decide, matched
    // case-insensitively. With none of these, no read field is added.
    if (readUnreadFlag != null) {
      boolean read = (boolean) readUnreadFlag;
      email.addFieldPair(-247, new RawValue(read ? "1" : "0"));
    } else {
      String status = getFirstMimeHeader(msg, "Status");
      if (status != null) {
        // Example: Status "RO" gives "1", while Status "O" gives "0".
        boolean read = (status.indexOf((int)'R') >= 0);
        email.addFieldPair(-247, new RawValue(read ? "1" : "0"));
      } else {
        String xsyncmsgread = getFirstMimeHeader(msg, "X-Sync-Message-Read");
        if ("true".equalsIgnoreCase(xsyncmsgread)) {
          email.addFieldPair(-247, new RawValue("1"));
        } else if ("false".equalsIgnoreCase(xsyncmsgread)) {
          email.addFieldPair(-247, new RawValue("0"));
        }
      }
    }
      
    // Only Private, Personal and Company-Confidential, in any case, map to a code; any other
    // sensitivity text adds no field.
    header = getFirstMimeHeader(msg, "Sensitivity");
    if (header != null) {
      String sensitivity = convertToDominoSensitivity(header);
      if (sensitivity != null) {
        email.addFieldPair(-250, new RawValue(sensitivity));
      }
    }
    // The field is keyed by the header name rather than a numeric id.
    header = getFirstMimeHeader(msg, "X-IBM-KEEPPRIVATE");
    if (header != null) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromRFC822", 533, 0,
                         "X-IBM-KEEPPRIVATE=" + header);
      }
      // Any value other than exactly "0" counts as set, including an empty value or "false".
      if (!"0".equals(header))
        email.addFieldPair("X-IBM-KEEPPRIVATE", new RawValue(1));
      else
        email.addFieldPair("X-IBM-KEEPPRIVATE", new RawValue(0));
    }
    // A missing X-Priority becomes "" when the capabilities allow it, but the next check drops
    // empty values, so here that default never reaches the record.
    header = getFirstMimeHeader(msg, "X-Priority");
    if (header == null && (ctcap == null || ctcap.containsKey("x-priority")))
      header = "";
    if (header != null && !header.equals("")) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromRFC822", 552, 0,
                         "priority set to = " + header);
      }
      // The priority is stored unchanged, unlike fromActiveSyncRFC822, which remaps X-Priority and
      // Importance values.
      email.addFieldPair(-251, new RawValue(header));
    }
    
    // The Message-ID is stored as the header text returned by getMessageID, angle brackets
    // included when present.
    header = msg.getMessageID();
    if (header != null)
      email.addFieldPair(-253, new RawValue(header));
    // In-Reply-To and the three forward and smart reference headers are each stored verbatim when
    // present, with no unwrapping or lookup.
    header = getFirstMimeHeader(msg, "In-Reply-To");
    if (header != null)
      email.addFieldPair(-254, new RawValue(header));
    
    header = getFirstMimeHeader(msg, "In-Forward-To");
    if (header != null)
      email.addFieldPair(-277, new RawValue(header));
    
    header = getFirstMimeHeader(msg, "In-Smart-Reply-To");
    if (header != null)
      email.addFieldPair(-284, new RawValue(header));
    header = getFirstMimeHeader(msg, "In-Smart-Forward-To");
    if (header != null)
      email.addFieldPair(-285, new RawValue(header));

    // JavaMail's getContentType falls back to text/plain when the header is absent.
    header = msg.getContentType();
    String charSet = null;
    if (header == null && (ctcap == null || ctcap.containsKey("content-type")))
      header = "";
    if (header != null) {
      email.addFieldPair(-255, new RawValue(header));
      // The charset parsed here is null when the type has no charset parameter, because null is
      // the default passed. It later decides whether the body is stored as bytes or as decoded
      // text.
      charSet = parseContentTypeCharSet(header, null);
    }
   
    // The encrypted and signed fields are always written: 1 when the header is present and not
    // exactly "0", otherwise 0. Every record therefore states both.
    header = getFirstMimeHeader(msg, "X-IBM-ENCRYPTED");
    if (header != null && !"0".equals(header))
        email.addFieldPair(-269, new RawValue(1));
    else
        email.addFieldPair(-269, new RawValue(0));
    
    // This header is kept only for devices where isOutlookDevice holds; fromActiveSyncRFC822 keeps
    // it for all devices.
    header = getFirstMimeHeader(msg, "X-IBM-PENC");
    if (header != null && null != deviceType && deviceType.isOutlookDevice())
      email.addFieldPair("X-IBM-PENC", new RawValue(header));
    
    header = getFirstMimeHeader(msg, "X-IBM-SIGNED");
    if (header != null && !"0".equals(header))
      email.addFieldPair(-272, new RawValue(1));
    else
      email.addFieldPair(-272, new RawValue(0));
    
    // The presence of Disposition-Notification-To alone sets the field to 1; the address in it is
    // not kept.
    header = getFirstMimeHeader(msg, "Disposition-Notification-To");
    if (header != null) {
      email.addFieldPair(-290, new RawValue(1));
    }
    // Flag status, date and text come only from the caller's arguments, never from the message
    // headers.
    if (flagStatus != null)
      email.addFieldPair(-281, new RawValue(flagStatus));
    
    if (flagDate != null)
      email.addFieldPair(-295, new RawValue(flagDate));
    
    if (flagText != null)
      email.addFieldPair(-296, new RawValue(flagText));
        
    // Must run while _text still holds the full message bytes, because the full-stream field is
    // built from them; _text is cleared right after.
    setSMIMEAndFullStreamMIMEFields(deviceType, _text, msg, email);
    _text = null; // release the memory ASAP now that we done with it
    
    //figure out content, with attachment
    byte[] body = getMessageContentsAsBytes(msg, charSet);
    // body starts as the whole content in bytes: a multipart is written with its boundaries, and a
    // string is encoded in charSet or UTF-8. attach stays null unless the multipart branch below
    // runs.
    byte[] attach = null;
    boolean hasHtml = false;
    
    // For mixed, alternative and related messages, the serialized multipart becomes the attachment
    // field. body is rebuilt from only the text/plain parts without an attachment disposition. Any
    // other part without that disposition marks hasHtml, whatever its actual type.
    if (msg.isMimeType(MIMETYPE_MIXED) || msg.isMimeType(MIMETYPE_ALTERNATIVE) || msg.isMimeType(MIMETYPE_RELATED)){
      // set this, so later we can tell if actual attachments exist
      attach = body;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      MimeMultipart mmp = (MimeMultipart)msg.getContent();
      int count = mmp.getCount();
      
      for (int i=0; i<count; ++i){
        try {
          MimeBodyPart part = (MimeBodyPart)mmp.getBodyPart(i);
          Enumeration mimeEnum = part.getAllHeaderLines();
          //lets go through and see if this part has a content disposition of atachment or not
          boolean  contentDispositionHasAttachmt = false;
          
          // The attachment test is a raw text match on each header line. A line containing
          // Content-Disposition with the word attachment after it marks the part. The match is
          // case-sensitive, so inline parts and other spellings count as body candidates.
          while (mimeEnum.hasMoreElements()){
            String strContDisp = (String)mimeEnum.nextElement();
            int nContDisp = -1;
            
            //if this line has the content disposition header and has the word attachment on the rest of the line then set go.
            if ( ( nContDisp = strContDisp.indexOf("Content-Disposition") )  > -1){
              if (strContDisp.indexOf("attachment", nContDisp) > -1){
                contentDispositionHasAttachmt = true;
                break;
              }
            }
          }
          
          if (!contentDispositionHasAttachmt){
            //put only the plain text into the record

            if (!part.isMimeType(MIMETYPE_PLAIN)) {
              hasHtml = true;
              continue;
            }
            // Plain parts are written through their data handlers in index order, so several plain
            // parts are joined with no separator between them.
            part.getDataHandler().writeTo(bytes);
          }
        }
        catch (Exception e) {
          // A failure on one part is logged and that part skipped, so the remaining parts still
          // contribute to the body.
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromRFC822", 689, 0, e);
          }
        }
      }
      // From here on body holds only the concatenated plain parts, while attach keeps the whole
      // serialized multipart.
      body = bytes.toByteArray();
    }
    
    // attach is non-null only on the multipart path.
    if (attach != null) {
      email.addFieldPair(-236, new RawValue(attach));
      // The multipart is also copied to the HTML-bearing field when a non-plain part was seen and
      // isSyncMLDeviceNotWMAndNotSymbian or isSymbianDevice holds.
      if (hasHtml && deviceType != null
              && (deviceType.isSyncMLDeviceNotWMAndNotSymbian() ||
                  deviceType.isSymbianDevice()))
        email.addFieldPair(-276, new RawValue(attach));
    }
    else if ( msg.isMimeType(MIMETYPE_HTML) && 
              deviceType != null &&
              deviceType.isSymbianDevice() ) {
      // html body for Symbian devices, attachment set to empty
      email.addFieldPair(-276, new RawValue((String)msg.getContent()));
      // The attachment field is still written, empty, so every path through this method stores it.
      // For text/html, JavaMail returns the content as a String, which the cast above relies on.
      email.addFieldPair(-236, new RawValue(new byte[0]));        
    }
    else
      email.addFieldPair(-236, new RawValue(new byte[0]));
      
    // getHeader with a delimiter joins all fileRefId headers with commas and returns null when
    // there are none, in which case no field is added.
    if (deviceType != null && deviceType.isSyncMLDeviceNotWMAndNotSymbian()) {
      header = msg.getHeader("fileRefId", ",");
      if (header != null)
        email.addFieldPair(-289, new RawValue( header ));
    }
    
    // The loop keeps at least one byte before the last four, so the body never shrinks to nothing.
    // Example: "x\r\n\r\n\r\n" (7 bytes) loses two CRLF pairs and becomes "x\r\n", while a body of
    // exactly "\r\n\r\n" is left alone.
    if (deviceType != null && deviceType.isSymbianDevice()) {
      // chop trailing <cr><lf> pairs while the body ends in <cr><lf><cr><lf>
      int chop = 0;
      while (body.length > chop+4 &&
             body[body.length-chop-4] == 13 &&
             body[body.length-chop-3] == 10 &&
             body[body.length-chop-2] == 13 &&
             body[body.length-chop-1] == 10) {
        chop+=2;
      }
      if (chop > 0) {
        byte[] body2 = new byte[body.length-chop];
        System.arraycopy(body, 0, body2, 0, body2.length);
        body = body2;
      }
    }
    
    // With a null or UTF-8 charset the raw bytes are stored. Any other charset decodes the bytes
    // into a String, and a name the JVM does not know throws UnsupportedEncodingException out of
    // this method.
    if (charSet == null || "UTF-8".equalsIgnoreCase(charSet)) {
      // assume UTF-8, just put raw bytes
      email.addFieldPair(-243, new RawValue(body));
    } else {
      //convert to string
      email.addFieldPair(-243, new RawValue(new String(body, charSet)));
    }
 
    return email;
  } // fromRFC822
  
  // does a relatively simple text parse of the content-type properties
  public static
  String parseContentTypeCharSet(String contentType, String defaultVal) {
    // check initial conditions
    if (contentType == null) {
      // return default charset if device does not send it
      if (XLog.isLoggable(XLog.FINEST)) {
        // A null type returns the default directly. fromRFC822 passes null as the default, so its
        // charSet stays null and the body is then stored as raw bytes.
        XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime",
                          "parseContentTypeCharSet", 770, 0, contentType, defaultVal,
                          "null parm, assume default value of " + defaultVal);
      }
      return defaultVal;
    }
    // get the parameter section
    int paramInd = contentType.indexOf(';');
    // Everything from the first semicolon on is the parameter list, and with no semicolon there
    // are no parameters. Example: "text/plain; charset=ISO-8859-1" gives "; charset=ISO-8859-1".
    if (paramInd < 0) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime",
                          "parseContentTypeCharSet", 778, 0, contentType, defaultVal,
                          "no semicolon, assume default value of " + defaultVal);
      }
      return defaultVal;
    }
    // use mail API to get exact charset (must start with semicolon)
    try {
      // ParameterList expects input that begins at a semicolon, which substring(paramInd) ensures.
      // Its get matches names case-insensitively and returns quoted values without their quotes.
      ParameterList pl = new ParameterList(contentType.substring(paramInd));
      String retval = pl.get("charset");
      String rv = (null == retval ? defaultVal : retval);
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime",
                          "parseContentTypeCharSet", 787, 0, contentType, defaultVal, rv);
      }
      return rv;
    } catch (Exception e) {
      if (XLog.isLoggable(XLog.WARNING)) {
        XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "parseContentTypeCharSet", 792, 0,
                          "Exception parsing contentType " + contentType + ", so assume default value of " + defaultVal, e);
      }
      // Malformed parameters fall back to the default instead of failing the whole conversion.
      return defaultVal;
    }
  } // parseContentTypeCharSet

  /**
   * Passes no request, so the smart reply and forward rewrite and the full-stream step are both
   * skipped, since each of them checks sReq for null.
   */
  public static
  UpdateEMail fromActiveSyncRFC822(byte[] text, DeviceRecordID deviceRecordID, TSSDate recordModTime, String folderName, SessionInfo session)
                            throws MessagingException, IOException {
    return fromActiveSyncRFC822(text, deviceRecordID, recordModTime, folderName, session, null);
  }
  
  /**
   * Parses device-sent RFC 822 into a mail update, much as fromRFC822 does but with its own rules.
   * The Message-ID can supply a missing record id, priority is remapped, and Reply-To and
   * Content-Language are read. A bare numeric In-Reply-To is resolved through the database, and
   * the body text is collected as a String. There is no ctcap gating here. session must be
   * non-null, because its device type is read unconditionally and drives each device-specific
   * branch.
   */
  public static
  UpdateEMail fromActiveSyncRFC822(byte[] text, DeviceRecordID deviceRecordID, TSSDate recordModTime, String folderName, 
                                   SessionInfo session, NTSServletRequestSerializable sReq)
                            throws MessagingException, IOException {

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 836, 0);
    }

    // A null modification time becomes the current time before any field is built.
    if (recordModTime == null)
      recordModTime = new TSSDate();

    // _text is only ever reassigned to new arrays, so the caller's array is not modified.
    byte[] _text = text;
    
    // debug option: replace the rfc822 content with the content of a file

    if (!Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_DEVICE_WITH_FILE.getString().isEmpty()) {
      // Same debug replacement as in fromRFC822, driven by the same setting.
      File f = new File(Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_DEVICE_WITH_FILE.getString());
      if (f.exists()) {
        _text = StringUtil.getFileAsString(f.getAbsolutePath()).getBytes("UTF-8");
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 849, 0,
                           "Based on " +
                           Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_DEVICE_WITH_FILE.getNotesIniName() +
                           ", rfc822 was replaced with " + new String(_text));
        }
      } else if (XLog.isLoggable(XLog.WARNING)) {
        XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 855, 0,
                          "Debug file " + f.getAbsolutePath() + " based on " +
                          Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_DEVICE_WITH_FILE.getNotesIniName() +
                          " does not exist, so the rfc822 content was NOT replaced.");
      }
    }

    // if family of Windows devices, remove problem rfc822 folding of Subject header with multiple encoded words
    if (session.getDeviceType().isWindowsActiveSyncDevice()) {
      // Only the subject header is rewritten, and only when isWP7Device or
      // isWindows8ActiveSyncDevice holds; other devices in the family skip it.
      if (session.getDeviceType().isWP7Device() ||
          session.getDeviceType().isWindows8ActiveSyncDevice()) {
        _text = hackForWPSubjectFolding(_text);
      }
    }
    
    // Hack for Apple bug with GB2312
    _text = hackForAppleGB2312(_text);  

    // The GB2312 rewrite has already run for every device type, so header charsets are GBK by the
    // time JavaMail parses them. When no relevant header mentions GB2312, the bytes are unchanged.
    MimeMessage msg = getMimeMessage(_text);
    _text = null; // release the memory ASAP now that we done with it
    
    // address headers and their field ids
    Object[] fi = {
      "to",        Integer.valueOf(-237),
      "cc",        Integer.valueOf(-238),
      "bcc",       Integer.valueOf(-239),
      "from",      Integer.valueOf(-240)
    };
    
    String header = null;
    
    // Read once because it gates the record-id fallback, the Message-ID field and Content-Language
    // below.
    boolean isOutlookDevice = session.getDeviceType().isOutlookDevice(); 
  
    // without a device record id, the Message-ID is used as the record id
    header = msg.getMessageID();
    // The Message-ID becomes the record id only when the caller gave none and isOutlookDevice does
    // not hold.
    if (header != null && deviceRecordID == null && !isOutlookDevice) {
      // Values of 754 characters or more are cut to their first 752, while shorter ones, 753
      // characters included, are used whole.
      if (header.length() >= 754)
        deviceRecordID = new DeviceRecordID(header.substring(0, 752));
      else
        deviceRecordID = new DeviceRecordID(header);
    }

    UpdateEMail email = new UpdateEMail(deviceRecordID, recordModTime, folderName, -31);

    // The Message-ID field is added for these devices even when getMessageID returned null.
    if (!isOutlookDevice)
      email.addFieldPair(-253, new RawValue(header));

    // Same address loop as fromRFC822: all four fields are always added, empty when the header is
    // missing.
    for (int i=0; i<fi.length; i+=2) {
      String s = (String)fi[i];
      int j = ((Integer)fi[i+1]).intValue();
      header = getFirstMimeHeader(msg, s);
      email.addFieldPair(j, decodeStructured(header, session.getDeviceType()));
    }
    
    // Must run before In-Reply-To and the smart headers are read below, because it rewrites those
    // headers on msg from the request's command and item id.
    fixupSmartReplyAndForwardHeaders(msg, sReq);
      
    // getSubject already decodes RFC 2047 words, so here only the line folds are removed. A
    // missing subject becomes "", because unfoldHack maps null to the empty string.
    String subject = unfoldHack(msg.getSubject());
    email.addFieldPair(-242, new RawValue(subject));

    Date date = msg.getSentDate();
    if (date != null)
      email.addFieldPair(-244, new RawValue(String.valueOf(date.getTime()/1000)));
    date = getReceivedDate(getFirstMimeHeader(msg, "Received"));
    if (date != null)
      email.addFieldPair(-245, new RawValue(String.valueOf(date.getTime()/1000)));

    // Same read rules as fromRFC822, except that no caller-supplied read flag can override them.
    String status = getFirstMimeHeader(msg, "Status");
    if (status != null) {
      boolean read = (status.indexOf((int)'R') >= 0);
      email.addFieldPair(-247, new RawValue(read ? "1" : "0"));
    } else {
      String xsyncmsgread = getFirstMimeHeader(msg, "X-Sync-Message-Read");
      if ("true".equalsIgnoreCase(xsyncmsgread)) {
        email.addFieldPair(-247, new RawValue("1"));
      } else if ("false".equalsIgnoreCase(xsyncmsgread)) {
        email.addFieldPair(-247, new RawValue("0"));
      }
    }
    
    // Encrypted and signed are always written, 1 when present and not exactly "0", otherwise 0.
    header = getFirstMimeHeader(msg, "X-IBM-ENCRYPTED");
    if (header != null && !"0".equals(header))
      email.addFieldPair(-269, new RawValue(1));
    else
      email.addFieldPair(-269, new RawValue(0));
    header = getFirstMimeHeader(msg, "X-IBM-SIGNED");
    if (header != null && !"0".equals(header))
      email.addFieldPair(-272, new RawValue(1));
    else
      email.addFieldPair(-272, new RawValue(0));

    // Unlike fromRFC822, this header is kept for every device type.
    header = getFirstMimeHeader(msg, "X-IBM-PENC");
    if (header != null)
      email.addFieldPair("X-IBM-PENC", new RawValue(header));

    // used for keep private flag
    header = getFirstMimeHeader(msg, "X-IBM-KEEPPRIVATE");
    // Any value other than exactly "0" is stored as 1, and the field is keyed by header name.
    if (header != null) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime",
                         "fromActiveSyncRFC822", 990, 0, "X-IBM-KEEPPRIVATE=" + header);
      }

      if (!"0".equals(header))
        email.addFieldPair("X-IBM-KEEPPRIVATE", new RawValue(1));
      else
        email.addFieldPair("X-IBM-KEEPPRIVATE", new RawValue(0));
    }

    header = getFirstMimeHeader(msg, "Sensitivity");
    if (header != null) {
      String sensitivity = convertToDominoSensitivity(header);
      if (sensitivity != null) {
        email.addFieldPair(-250, new RawValue(sensitivity));
      }
    }
    
    // Reply-To is stored verbatim, not decoded the way the four address fields are.
    header = getFirstMimeHeader(msg, "Reply-To");
    if (header != null) {
      boolean setReplyTo = true;
      // Only top-level parts are checked, and the file name must be exactly invite.ics for a
      // text/calendar part to suppress Reply-To.
      if (session.getDeviceType().isBBDevice()) {
        // a BlackBerry device sending ical data (invite.ics) does not get the reply-to field set
        if (MimeCodec.isMultipart(msg)) {           
          Multipart mmp = (Multipart) msg.getContent();
          int count = mmp.getCount();
          for (int i = 0; i < count; ++i) {
            MimeBodyPart part = (MimeBodyPart) mmp.getBodyPart(i);
            if( part.isMimeType(MIMETYPE_ICALENDAR) && "invite.ics".equals(part.getFileName())) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime",
                                 "fromActiveSyncRFC822", 1029, 0, "Ignoring sendmail reply-to field because BlackBerry device is sending ical data");
              }
              setReplyTo = false;
            }
          }
        }
      }
      if (setReplyTo)
        email.addFieldPair(-241, new RawValue(header));
    }
    
    // Content-Language is read only when isOutlookDevice holds.
    if (isOutlookDevice) {
      header = getFirstMimeHeader(msg, "Content-Language");
      if (header != null)
        email.addFieldPair(-293, new RawValue(header));
    }

    header = getFirstMimeHeader(msg, "In-Reply-To");
    // hasValidInReply means the In-Reply-To field was stored. hasAnyInReply means a header was
    // present but skipped, which happens when it is empty or when, for isOutlookDevice, the
    // subject starts with FW in any case. The two are never both true.
    boolean hasValidInReply = false;
    boolean hasAnyInReply = false;
    // for Outlook, the In-Reply-To header is ignored when the subject starts with "FW"
    if (null != header && !header.isEmpty() && 
        (!session.getDeviceType().isOutlookDevice() || null == subject || 1 >= subject.length() || !"FW".equalsIgnoreCase(subject.substring(0,2)))) {
      // strip the angle brackets
      if (2< header.length() && header.charAt(0) == '<' && header.charAt(header.length()-1) == '>')
        header = header.substring(1,header.length()-1);
      // without a folder id, look up the full device record id
      if (!header.contains(":")) {
        // A value with no colon is taken as a bare numeric id and looked up for this account and
        // device to get the full stored device record id. Example: "<12345>" is first stripped to
        // "12345", and a matching row then replaces it.
        try {
          long luidWithoutFolder = Long.parseLong(header);
          SelectDeviceRecordID.ResultRow rr = SelectDeviceRecordID.getOneRow(session.getAccountID().getValue(), luidWithoutFolder, session.getDeviceID().getValue());
          if (rr != null) {
            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime",
                        "fromActiveSyncRFC822", 1077, 0, "FolderId is missing for luid " +
                        header + ", but we found " + rr.deviceRecId);
            }
            // Non-numeric values, missing rows and database errors all leave the stripped value in
            // place; each of these is only logged.
            header = rr.deviceRecId;
          }
        } catch (DBConnectionsAllUsedException e) {
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 1083, 0, e);
          }
        } catch (PersistenceException e) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 1087, 0, e);
          }
        } catch (NumberFormatException nfe) {
          // not a number, so the header is kept as-is
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 1091, 0,
                             "In-Reply-To header " + header + " was not a number", nfe);
          }
        }
      } // !contains(":")
      // The stored value may have lost its angle brackets above, unlike in fromRFC822, which keeps
      // the header verbatim.
      email.addFieldPair(-254, new RawValue(header));
      hasValidInReply = true;
    } else if (null != header) {
      hasAnyInReply = true;
    }

    // In-Forward-To wins. Without it, References fills the same field, but only when no
    // In-Reply-To was stored.
    header = getFirstMimeHeader(msg, "In-Forward-To");
    if (header != null)
      email.addFieldPair(-277, new RawValue(header));
    else if (!hasValidInReply){
      header = getFirstMimeHeader(msg, "References");
      if (header != null)
        email.addFieldPair(-277, new RawValue(header));
    }
    // These may hold the item id put there by fixupSmartReplyAndForwardHeaders rather than
    // anything the device sent.
    header = getFirstMimeHeader(msg, "In-Smart-Reply-To");
    if (header != null)
      email.addFieldPair(-284, new RawValue(header));
    
    header = getFirstMimeHeader(msg, "In-Smart-Forward-To");
    if (header != null)
      email.addFieldPair(-285, new RawValue(header));    
    
    // X-Priority maps 1 to "3", 5 to "1" and anything else to "2". toRFC822 maps these values back
    // for the same device families.
    header = getFirstMimeHeader(msg, "X-Priority");
    if (header != null && header.length() > 0) { 
      // Example: "1 (Highest)" is cut to "1" and stored as "3".
      int indexSpace = header.indexOf(' '); // drop anything after the first space
      if (-1 != indexSpace) 
        header = header.substring(0, indexSpace);
      RawValue pval = null;
      if ("1".equals(header))
        pval = new RawValue("3");
      else if ("5".equals(header))
        pval = new RawValue("1");
      else 
        pval = new RawValue("2"); 
      
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 1159, 0,
                         "priority set to = " + pval);
      }
      
      email.addFieldPair(-251, pval);
    } else {
      // Only when X-Priority is missing or empty does Importance decide, by its first letter: H or
      // h gives "3", L or l gives "1", and anything else "2".
      header = getFirstMimeHeader(msg, "Importance");
      if (header != null && header.length() > 0) { 
        RawValue pval;
        char importance = header.charAt(0);
        if ('H' == importance ||'h' == importance ) 
          pval = new RawValue("3");
        else if ('L' == importance ||'l' == importance)
          pval = new RawValue("1");
        else 
          pval = new RawValue("2"); 
        
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 1181, 0,
                           "priority set to = " + pval);
        }
        
        email.addFieldPair(-251, pval);
      }
    }
    header = getFirstMimeHeader(msg, "Disposition-Notification-To");
    if (header != null) {
      email.addFieldPair(-290, new RawValue(1));
    }
    
    // The raw type is kept for the content-type field on the ordinary path below.
    header = msg.getContentType();
    if (header == null)
      header = "";
    // Collects the body text as a String; it is stored at the end as the text field whatever path
    // filled it.
    StringBuilder body = new StringBuilder(256);
    
    /**
     * For an Outlook text/calendar message that is a reply or appears forwarded,
     * the body is the description of the calendar data and the content type is text/plain.
     */
    if(session.getDeviceType().isOutlookDevice() && msg.isMimeType(MIMETYPE_ICALENDAR) && (hasAnyInReply || messageAppearsForwarded(subject))) {     
        // Reads the whole calendar content, decodes it and reduces it to its description through
        // CalendarHelper. On this path the content-type field is forced to text/plain, and no
        // attachment or full-stream field is set.
        byte[] fullEmailContents = null;
        try {            
            fullEmailContents = getFullEmailContents(msg);
            
        } catch (IOException e) {
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 1220, 0,
                        "Error attempting to get email message.", e);
            }
            // Logged and rethrown, so the caller sees the failure instead of a record with no
            // body.
            throw e;
        } catch (MessagingException e) {
          if(XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 1225, 0,
                    "Error attempting to get email message.", e);
          }
          throw e;
        }
        
        // use the charset of the message, UTF-8 if it cannot be parsed
        String charsetString;
        
        // The charset parameter of the message's own type is used, and a type that cannot be
        // parsed falls back to UTF-8.
        try {
            MimeType msgType = new MimeType(msg.getContentType());
            charsetString = msgType.getParameter("charset");
        }
        catch(Exception ex) {
            charsetString = "UTF-8";
        }

        // A charset name the JVM does not support falls back to the JVM default charset rather
        // than failing.
        Charset icalCharset = null;
        if (Charset.isSupported(charsetString)) {
            icalCharset = Charset.forName(charsetString);
        } else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 1251, 0,
                                     charsetString + " is not supported on this system. Forwarded meeting may appear incorrect to recipient.");
                }
            icalCharset = Charset.defaultCharset();
        }

        String ical = new String(fullEmailContents, icalCharset);
        
        // The calendar data is declared as plain text here, because only its description is kept
        // as the body.
        email.addFieldPair(-255, new RawValue(MIMETYPE_PLAIN));
        body.append( CalendarHelper.getIcalDescription(ical) );
    
    } // END if(isOutlookDevice && msg.isMimeType(MIMETYPE_ICALENDAR) ...
    else {
        // On every other path the original content type is kept.
        email.addFieldPair(-255, new RawValue(header));
        
        // The full-stream and S/MIME fields come from the request's raw body, which exists only
        // when a request object was given.
        setSMIMEAndFullStreamMIMEFields(session.getDeviceType(), null == sReq ? null : sReq.body, msg, email);
 
      // get mime content
      if (msg.isMimeType(MIMETYPE_PLAIN)) {
        body.append((String)msg.getContent());
      } 
      else if (session.getDeviceType().isOutlookDevice() && msg.isMimeType(MIMETYPE_ICALENDAR)) {
          // Outlook text/calendar content is put into the body as UTF-8 text
          byte[] fullEmailContents = null;
          // Unlike the branch above, the bytes are decoded as UTF-8 whatever charset the message
          // declares, and the whole calendar text becomes the body rather than just its
          // description.
          try {
              fullEmailContents = getFullEmailContents(msg);              
          } catch (IOException e) {
              if(XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 1281, 0,
                          "Error attempting to get email message.", e);
              }
              throw e;
          } catch (MessagingException e) {
            if(XLog.isLoggable(XLog.SEVERE)) {
              XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 1286, 0,
                      "Error attempting to get email message.", e);
            }
            throw e;
          }
          // This decoding ignores the declared charset, so non-UTF-8 calendar text may not decode
          // as the sender intended.
          String ical = new String(fullEmailContents, "UTF-8");                
          body.append(ical);
      }
      else if (MimeCodec.isMultipart(msg)) {
        // The raw multipart stream is read in full before getContent parses the parts. It is
        // stored as the attachment field and, when a non-plain body part is present, also as the
        // HTML-bearing field.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        getContentsFromInputStream(bytes, msg.getInputStream());
        byte[] fullEmailContents = bytes.toByteArray();
        boolean hasHtmlText = false;
        Multipart mmp = (Multipart)msg.getContent();
        int count = mmp.getCount();
        for (int i=0; i<count; ++i){
          try {
            MimeBodyPart part = (MimeBodyPart)mmp.getBodyPart(i);
            
            Enumeration mimeEnum = part.getAllHeaderLines();          
            //lets go through and see if this part has a content disposition of atachment or not
            boolean  contentDispositionHasAttachmt = false;
            // Same raw, case-sensitive attachment test as in fromRFC822, but this loop ends
            // through its own condition instead of a break.
            while ( mimeEnum.hasMoreElements() && !contentDispositionHasAttachmt){
                  String strContDisp = (String)mimeEnum.nextElement();
                  int nContDisp = -1;
                  //if this line has the content disposition header and has the word attachment on the rest of the line then set go.
                  if ( ( nContDisp = strContDisp.indexOf("Content-Disposition") )  > -1){
                      if (strContDisp.indexOf("attachment", nContDisp) > -1){
                              contentDispositionHasAttachmt = true;
                      }
                  }
            }
            
                          
            if (!contentDispositionHasAttachmt){
                if (part.isMimeType(MIMETYPE_PLAIN)) {
                  String contentType = part.getContentType();
                  // A plain part that declares GB2312 in any case is re-read from its bytes as
                  // GBK, which covers GB2312. Other plain parts use JavaMail's own decoding. The
                  // parts are appended with no separator.
                  String contentTypeReplaced = contentType.replaceAll("[Gg][Bb]2312", "GBK");
                  if (contentType.equals(contentTypeReplaced)) {
                      body.append((String)part.getContent());
                  }
                  else {                      
                      ByteArrayOutputStream partBytes = new ByteArrayOutputStream();
                      getContentsFromInputStream(partBytes, part.getInputStream());
                      body.append(new String(partBytes.toByteArray(), "GBK"));                      
                  } // END if contentType == contentTypeReplaced
                }
                else {
                  // Any part without an attachment disposition that is not text/plain marks the
                  // message as having HTML content.
                  hasHtmlText = true;
                }
            
            
            }//end if(! contentDispositionHasAttachmt){
          }
          catch (Exception e) {
            // A failing part is logged and skipped, and later parts still add to the body.
            if (XLog.isLoggable(XLog.SEVERE)) {
              XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fromActiveSyncRFC822", 1361, 0, e);
            }
          } // END try
        } // END for i = 0; i < count; ++i   
        // Both fields receive the same full multipart bytes, so a device can render the HTML part
        // from the HTML-bearing field.
        if (hasHtmlText) {
          email.addFieldPair(-276, new RawValue(fullEmailContents));
        }
        
        email.addFieldPair(-236, new RawValue(fullEmailContents));
      }
      else {
          // A single HTML part goes to the HTML-bearing field, and the attachment field is written
          // empty.
          if (msg.isMimeType(MIMETYPE_HTML)) {
            email.addFieldPair(-276, new RawValue((String)msg.getContent()));  
            email.addFieldPair(-236, new RawValue(new byte[0]));
          } else {
            // Any other single-part type is stored whole as the attachment field and adds nothing
            // to the body text.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            getContentsFromInputStream(bytes, msg.getInputStream());
            byte[] fullEmailContents = bytes.toByteArray();
            email.addFieldPair(-236, new RawValue(fullEmailContents));
          }
      }   
    }   // END else - for OL ical/text content
      
    // set the body text
    email.addFieldPair(-243, new RawValue(body.toString()));     
        
    return email;
  } // fromActiveSyncRFC822
  
  
  /**
   * Decides whether the raw message bytes are stored for full streaming, and does nothing when any
   * argument is null. They are stored when streaming is on, the device supports full-stream MIME,
   * and the message is not a calendar that is S/MIME without device support and the enabled gate.
   * They are also stored for S/MIME (pkcs7-mime, x-pkcs7-mime or multipart/signed) whenever the
   * device supports S/MIME and the gate is on, whatever the streaming setting. An isOutlookDevice
   * body matching the check below is never stored.
   */
  private static
  void setSMIMEAndFullStreamMIMEFields(DeviceType deviceType, byte[] body, MimeMessage msg, UpdateEMail email) 
                            throws MessagingException {
    if (null == deviceType || null == body || null == msg || null == email)
      return;
    
    // Outlook bodies with an empty header line followed by a Content- header are not streamed
    if (deviceType.isOutlookDevice() && StringUtil.indexOf(body, "\r\n: \r\nContent-".getBytes(), 0) >=0) {
      return;
    }

    // The first half is the general streaming case and the second half covers S/MIME alone, so
    // S/MIME can be streamed even when NTS_MIME_STREAM_FROM_DEVICE is off.
    if ((Configuration.NTS_MIME_STREAM_FROM_DEVICE.getBoolean() &&
         deviceType.isDeviceThatSupportsFullStreamMIME() &&
         (!msg.isMimeType(MIMETYPE_ICALENDAR)&&
          ((!msg.isMimeType(MIMETYPE_PKCS7_MIME) && 
            !msg.isMimeType(MIMETYPE_XPKCS7_MIME) &&
            !msg.isMimeType(MIMETYPE_SIGNED)) ||
           (deviceType.isDeviceThatSupportsSMIME() && Gatekeeper.SMIME.isFeatureEnabled())))) ||
        ((msg.isMimeType(MIMETYPE_PKCS7_MIME) || 
          msg.isMimeType(MIMETYPE_XPKCS7_MIME) ||
            msg.isMimeType(MIMETYPE_SIGNED)) &&
         deviceType.isDeviceThatSupportsSMIME() &&
         Gatekeeper.SMIME.isFeatureEnabled())) {
      
      try {
        // The whole raw message is stored in the full-stream field, not just its body.
        email.addFieldPair(-314, new RawValue(body));
        // -315 is set to 1 for pkcs7-mime or x-pkcs7-mime and -316 for multipart/signed. A message
        // that qualified only through the general streaming case gets neither.
        if (msg.isMimeType(MIMETYPE_PKCS7_MIME) || 
          msg.isMimeType(MIMETYPE_XPKCS7_MIME))
          email.addFieldPair(-315, new RawValue(1));
        else
          if (msg.isMimeType(MIMETYPE_SIGNED))
             email.addFieldPair(-316, new RawValue(1));
      } catch (Exception ex) {
        // On failure the three fields are overwritten with empty or zero values, so the message is
        // then handled as ordinary MIME.
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime",
                          "setSMIMEAndFullStreamMIMEFields", 1470, 0,
                          "Exception caught while processing MIME data to be streamed - will process as normal MIME document", 
                          ex);
        }
        // just in case, set all fields to "not used" values
        email.addFieldPair(-314, new RawValue(""));
        email.addFieldPair(-315, new RawValue(0));
        email.addFieldPair(-316, new RawValue(0));
      }
    }
  }
  
  // replaces Smart Reply and Smart Forward headers value with the item ID of the request.
  private static
  void fixupSmartReplyAndForwardHeaders(MimeMessage msg, NTSServletRequestSerializable sReq) {
    // Acts only when a request with a non-empty item id is given. Both headers of the matching
    // pair are removed first, so the device's own values cannot sit beside the item id.
    // replaceMime picks the plain header name, and its absence picks the smart one. Commands other
    // than SmartReply and SmartForward leave msg alone.
    if (null != sReq && null != sReq.itemId && sReq.itemId.length() > 0) {
      try {
        // The change is made only on the in-memory message; the bytes it was parsed from stay as
        // they were.
        if ("SmartReply".equals(sReq.command)) {
          msg.removeHeader("In-Reply-To");
          msg.removeHeader("In-Smart-Reply-To");
          if (sReq.replaceMime) {
            msg.addHeader("In-Reply-To", sReq.itemId);
          } else {
            msg.addHeader("In-Smart-Reply-To", sReq.itemId);
          }
        } else if ("SmartForward".equals(sReq.command)) {
          msg.removeHeader("In-Forward-To");
          msg.removeHeader("In-Smart-Forward-To");
          if (sReq.replaceMime) {
            msg.addHeader("In-Forward-To", sReq.itemId);
          } else {
            msg.addHeader("In-Smart-Forward-To", sReq.itemId);
          }
        }
      } catch (MessagingException ex) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "fixupSmartReplyAndForwardHeaders", 1524, 0, ex);
        }
      }
    }
  }
  
  /**
   * Returns the first raw value of a header, or null when absent. A MessagingException is logged
   * and also gives null, so callers cannot tell a read error from a missing header.
   */
  private static
  String getFirstMimeHeader(MimeMessage msg, String headerName) {
    String value = null;
    try {
      String headers[] = msg.getHeader(headerName);
      if (headers != null && headers.length > 0){
        value = headers[0];
      }
    } 
    catch (MessagingException e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "getFirstMimeHeader", 1551, 0, e);
      }
    }
    return value;
  }
  
  /**
   * True only when NTS_MIN_OUTLOOK_VERSION is below 14100 and the subject starts with exactly "FW:
   * ", case-sensitive and with the space. The subject must not be null.
   */
  public static
  boolean messageAppearsForwarded(String subject) {
    return (Configuration.NTS_MIN_OUTLOOK_VERSION.getInt() < 14100 && subject.startsWith("FW: "));
  } // messageAppearsForwarded
  
  /**
   * A multipart is written with boundaries but without the message's own headers, and a stream
   * content is copied raw from getInputStream. Any other content makes the whole message, headers
   * included, be written.
   */
  private static
  byte[] getFullEmailContents(MimeMessage msg) throws IOException, MessagingException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();   
    Object contents = msg.getContent();
    if (contents instanceof MimeMultipart) {
      MimeMultipart mmp = (MimeMultipart)contents;
      mmp.writeTo(bytes);
    } else if (contents instanceof InputStream) {
        getContentsFromInputStream(bytes, msg.getInputStream());
    } else {
      msg.writeTo(bytes);
    }
        
    return bytes.toByteArray();
  } // getFullEmailContents
    
  /**
   * Maps device sensitivity text, case-insensitively, to the single-letter codes R, P and C.
   * Anything else, null included, returns null after an optional log.
   */
  private static 
  String convertToDominoSensitivity(String devSensitivity) {
    String dominoSensitivity = null;
    if ("Private".equalsIgnoreCase(devSensitivity))
      dominoSensitivity = "R";
    else if ("Personal".equalsIgnoreCase(devSensitivity))
      dominoSensitivity = "P";
    else if ("Company-Confidential".equalsIgnoreCase(devSensitivity))
      dominoSensitivity = "C";
    else 
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "convertToDominoSensitivity", 1628, 0,
                         "No Domino sensitivity (SenderTag) mapping value for device sensitivity " + devSensitivity);
      }
    
    return dominoSensitivity;
  } // convertToDominoSensitivity
  
  /**
   * The reverse of convertToDominoSensitivity: R, P and C in any case map back to Private,
   * Personal and Company-Confidential, and other codes give null. A round trip therefore
   * normalizes the device's spelling of the three known values.
   */
  private static
  String convertFromDominoSensitivity(String domSensitivity) {
    String devSensitivity = null;
    if ("R".equalsIgnoreCase(domSensitivity))
      devSensitivity = "Private";
    else if ("P".equalsIgnoreCase(domSensitivity))
      devSensitivity = "Personal";
    else if ("C".equalsIgnoreCase(domSensitivity))
      devSensitivity = "Company-Confidential";
    else 
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "convertFromDominoSensitivity", 1659, 0,
                         "No device sensitivity mapping value for Domino sensitivity (SenderTag) " + domSensitivity);
      }
  
    return devSensitivity;
  } // convertFromDominoSensitivity
  
  /**
   * Rewrites GB2312 charset markings in top-level headers to GBK before parsing. The bytes are
   * read as UTF-8 and split at CRLF into header entries until the first empty line. In From, To,
   * Cc, Bcc and Subject, encoded-word markers =?GB2312? become =?GBK?, and in Content-Type every
   * GB2312 becomes GBK. When nothing matched, or on any exception, the original array is returned.
   */
  private static
  byte[] hackForAppleGB2312(byte[] msgBytes) {
    try {
      String inputString = new String(msgBytes, "UTF-8");
      List<String> listHeaders = new ArrayList<String>();
      int indexLineStart = 0;
      int indexBodyStart = -1;
      // Starts at 1 because each LF is checked against the character before it for the CR.
      for (int i=1; i<inputString.length(); i++) {
        if ('\n' == inputString.charAt(i) && '\r' == inputString.charAt(i-1)) {
          String line = inputString.substring(indexLineStart, i+1);
          // A line of two characters or fewer is the bare CRLF that ends the headers, and
          // indexBodyStart points just past it.
          if (2 >= line.length()) {
            indexBodyStart = i+1;
            break;
          }
          // A continuation line is appended to the previous entry with its CRLF kept, so joining
          // the list reproduces the original header text.
          if (Character.isWhitespace(line.charAt(0))) {
            listHeaders.set(listHeaders.size()-1, listHeaders.get(listHeaders.size()-1) + line);
          } else {
            listHeaders.add(line);
          }
          indexLineStart = i+1;
        }
      }
        // check for GB2312 in email part headers
        boolean bContainsGB2312 = false;
        for (int i=0; i<listHeaders.size(); i++) {
          String header = listHeaders.get(i);
          String headerLC = header.toLowerCase(Locale.ENGLISH);
          boolean isFrom = headerLC.startsWith("from:");
          boolean isTo = headerLC.startsWith("to:");
          boolean isCc = headerLC.startsWith("cc:");
          boolean isBcc = headerLC.startsWith("bcc:");
          boolean isSubject = headerLC.startsWith("subject:");
          boolean isContentType = headerLC.startsWith("content-type:");
          // The test runs on the lowercased copy, so any case of gb2312 matches, and the
          // replacement patterns also match any case.
          if ((isFrom || isTo || isCc || isBcc || isSubject || isContentType) &&
              headerLC.contains("gb2312")) {
            bContainsGB2312 = true;
            if (isContentType) {
              listHeaders.set(i, header.replaceAll("[Gg][Bb]2312", "GBK")); // use the larger charset
            } else {
              listHeaders.set(i, header.replaceAll("=\\?[Gg][Bb]2312\\?", "=?GBK?"));
            }
          }
        }
        // Returning the same array tells the caller nothing was changed.
        if (!bContainsGB2312) {
          return msgBytes;
        } else {
          // The buffer is sized from the old headers, and each replacement makes them shorter:
          // "charset=GB2312" becomes "charset=GBK", three characters fewer. The rewritten headers
          // therefore fit.
          ByteBuffer bb = ByteBuffer.allocate(indexBodyStart);
          for (int i=0; i<listHeaders.size(); i++) {
            String header = listHeaders.get(i);
            bb.put(header.getBytes("UTF-8"));
          }
          int lenHeaders = bb.capacity()-bb.remaining();
          int lenBody = msgBytes.length-indexBodyStart;
          byte[] newMsgBytes = new byte[lenHeaders+2+lenBody];
          System.arraycopy(bb.array(), 0, newMsgBytes, 0, lenHeaders);
          // indexBodyStart-2 is where the blank line's CRLF starts, so those two bytes and then
          // the body follow the rewritten headers.
          System.arraycopy(msgBytes, indexBodyStart-2, newMsgBytes, lenHeaders, 2+lenBody);
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "hackForAppleGB2312", 1759, 0,
                      "Apple rfc822 has GB2312 encoded data, so the encoding markings were changed to GBK instead " +
                      "of GB2312 to work around Apple Bug 10426132");
          }
          return newMsgBytes;
        }
    } catch (Exception e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "hackForAppleGB2312", 1765, 0,
                  "Error trying to work around Apple Bug 10426132 by replacing GB2312 encoding markers " +
                  "with GBK encoding markings, so the original content will used as-is.", e);
      }
    }
    return msgBytes;
  } // hackForAppleGB2312
  
  /**
   * Merges a Subject made of adjacent RFC 2047 encoded words that share the first word's charset
   * and encoding into a single encoded word, by deleting each join between them. Example:
   * "=?UTF-8?Q?a?= =?UTF-8?Q?b?=" becomes "=?UTF-8?Q?ab?=". Headers are split and rebuilt as in
   * hackForAppleGB2312. The input comes back unchanged when nothing merged, when a join to another
   * word remains, or on any exception.
   */
  private static
  byte[] hackForWPSubjectFolding(byte[] msgBytes) {
    try {
      String inputString = new String(msgBytes, "UTF-8");
      List<String> listHeaders = new ArrayList<String>();
      int indexLineStart = 0;
      int indexBodyStart = -1;
      for (int i=1; i<inputString.length(); i++) {
        if ('\n' == inputString.charAt(i) && '\r' == inputString.charAt(i-1)) {
          String line = inputString.substring(indexLineStart, i+1);
          if (2 >= line.length()) {
            indexBodyStart = i+1;
            break;
          }
          if (Character.isWhitespace(line.charAt(0))) {
            listHeaders.set(listHeaders.size()-1, listHeaders.get(listHeaders.size()-1) + line);
          } else {
            listHeaders.add(line);
          }
          indexLineStart = i+1;
        }
      }
      boolean bSubjectEncodedWordsCombined = false;
      for (int i=0; i<listHeaders.size(); i++) {
        String header = listHeaders.get(i);
        String headerLC = header.toLowerCase(Locale.ENGLISH);
        // Only a Subject header with a value after its eight-character "subject:" name is
        // examined.
        if (headerLC.startsWith("subject:") && 8 < headerLC.length()) {
          // substring(8) drops the header name whatever its case, and trim removes the space
          // before the first encoded word.
          String headerValue = header.substring(8).trim();
          if (headerValue.startsWith("=?")) {            
            int indexEndEncodingCharset = headerValue.indexOf('?', 2);
            if (-1 != indexEndEncodingCharset) {
              String encodingCharset = headerValue.substring(2,indexEndEncodingCharset);
              int indexEndEncodingType = headerValue.indexOf('?',indexEndEncodingCharset+1);
              if (-1 != indexEndEncodingType) {
                String encodingType = headerValue.substring(indexEndEncodingCharset+1,
                    indexEndEncodingType);
                
                String newHeader = header;
                // Both join forms are removed: a fold (CRLF and one space) and a single space
                // between words. A fold that uses a tab is not matched.
                newHeader = newHeader.replaceAll("\\?=\r\n =\\?"+encodingCharset+"\\?"+encodingType+"\\?", "");
                newHeader = newHeader.replaceAll("\\?= =\\?"+encodingCharset+"\\?"+encodingType+"\\?", "");
                
                if (!header.equals(newHeader)) {
                  // Any join left after merging means a word with a different charset or encoding
                  // follows, and the whole message is then left as it was.
                  int nextCharsetIndex = newHeader.indexOf("?=\r\n =?");
                  if (nextCharsetIndex <0) {
                    nextCharsetIndex = newHeader.indexOf("?= =?");
                  }
                  if (nextCharsetIndex >0) {
                    return msgBytes;
                  }
                  bSubjectEncodedWordsCombined = true;
                  listHeaders.set(i, newHeader);
                }
              }
            }                        
          }
          // Only the first Subject header is examined.
          break;
        }
      }
      if (!bSubjectEncodedWordsCombined) {
        return msgBytes;
      } else {
        // Merging only removes text, so a buffer sized from the old headers always has room for
        // the rewritten ones.
        ByteBuffer bb = ByteBuffer.allocate(indexBodyStart);
        for (int i=0; i<listHeaders.size(); i++) {
          String header = listHeaders.get(i);
          bb.put(header.getBytes("UTF-8"));
        }
        int lenHeaders = bb.capacity()-bb.remaining();
        int lenBody = msgBytes.length-indexBodyStart;
        byte[] newMsgBytes = new byte[lenHeaders+2+lenBody];
        System.arraycopy(bb.array(), 0, newMsgBytes, 0, lenHeaders);
        System.arraycopy(msgBytes, indexBodyStart-2, newMsgBytes, lenHeaders, 2+lenBody);
        if (XLog.isLoggable(XLog.FINER)) {
          XLog.zIMPLfiner("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "hackForWPSubjectFolding", 1901, 0,
                    "Windows ActiveSync devices have a known issue with rfc2047 where multiple encoded words " +
                    "are not separately correct, so the multiple encoded words have been combined into a single " +
                    "encoded word.");
        }
        return newMsgBytes;
      }
    } catch (Exception e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "hackForWPSubjectFolding", 1907, 0,
                  "Error trying to work around the Windows ActiveSync device issue with rfc2047 where multiple " +
                  "encoded words are not separately correct, so the original content will used as-is.", e);
      }
    }
    return msgBytes;
  } // hackForWPSubjectFolding
  
  //----------------------------------------------------------------------------
  //
  //  Rfc822 (forward)
  //
  //----------------------------------------------------------------------------
  
    private static
  Date rawToDate(RawValue raw) {
    // A numeric raw value is read as a stored date. Otherwise the text must be decimal seconds
    // since the epoch, as the incoming parsers write them, and it is scaled to milliseconds: "90"
    // becomes 90000 ms. Other text throws NumberFormatException, which toRFC822 catches and logs.
    return (raw.isNumeric() ? raw.toTSSDate().getDate() : new Date(1000L * Long.parseLong(raw.toString())));
  } // rawToDate
  
  /**
   * Removes RFC 822 line folds: CR and LF are dropped, and a space or tab met after a CR LF
   * becomes one space, so "a\r\n\tb" gives "a b". The state is reset only by such a space or tab,
   * so after a CR LF followed by text the next tab further on also becomes a space: "a\r\nb\tc"
   * gives "ab c". A lone LF is just dropped, and null gives "".
   */
  public static
String unfold(String item) {
  if (item == null)
    return "";

  // state
  //  0 - looking for CR
  //  1 - looking for LF
  //  2 - looking for SPACE | HTAB
  StringBuilder sb = new StringBuilder();
  int indexCRLF = 0;

  // strip out all CR, LF, [SPACE | HTAB]
  for (int i=0; i<item.length(); ++i) {
    char c = item.charAt(i);

    switch (c) {
      case '\r':
        indexCRLF = 1;
        break;
      case '\n':
        // LF moves to state 2 only right after a CR, and a second LF leaves the state at 2.
        indexCRLF += (indexCRLF == 1 ? 1 : 0);
        break;
      case '\t':
      case ' ':
        // In any other state a space or tab falls through to the default and is kept as it is.
        if (indexCRLF == 2) {
          indexCRLF = 0;
          sb.append(' ');
          break;
        }
        // intentional fall thru    
      default:
        sb.append(c);
    }
  }

  return sb.toString();
} // unfold

  /**
   * Like unfold, but drops the whitespace after a CRLF instead of replacing it with a space.
   * @param item
   * @return the unfolded text, "" for null
   */
public static
  String unfoldHack(String item) {
    // Example: "a\r\n b" gives "ab", where unfold would give "a b". The subjects and the address
    // fields for isSymbianDevice are unfolded this way.
    if (item == null)
      return "";
  
    // state
    //  0 - looking for CR
    //  1 - looking for LF
    //  2 - looking for SPACE | HTAB
    StringBuilder sb = new StringBuilder();
    int indexCRLF = 0;
  
    // strip out all CR, LF, [SPACE | HTAB]
    for (int i=0; i<item.length(); ++i) {
      char c = item.charAt(i);
  
      switch (c) {
        case '\r':
          indexCRLF = 1;
          break;
        case '\n':
          indexCRLF += (indexCRLF == 1 ? 1 : 0);
          break;
        case '\t':
        case ' ':
          // As in unfold, text after a CR LF leaves the state at 2, so the next space further on
          // is dropped: "a\r\nb c" gives "abc".
          if (indexCRLF == 2) {
            indexCRLF = 0;
            break;
          }
          // intentional fall thru    
        default:
          sb.append(c);
      }
    }
  
    return sb.toString();
  } // unfoldHack
  
  /**
   * Wraps the record as an UpdateEMail. The HTML body is chosen when the capability map's value
   * under the exact key "Content-Type", looked up before any lowercasing, mentions text/html in
   * any case. No id or field filter is passed.
   */
  public static
  String toRFC822(ActionObject ao, Map ctcap, DeviceType deviceType, String characterSet, TimeZone prefTimezone)
                throws MessagingException, IOException {
    boolean supportsHtml = false;
    if (null != ctcap) {
      Object ctcapCT = ctcap.get("Content-Type");
      if (null != ctcapCT) {
        supportsHtml = ctcapCT.toString().toLowerCase(Locale.ENGLISH).contains("text/html");
      }
    }
    return toRFC822(new UpdateEMail(ao), ctcap, deviceType, characterSet, prefTimezone, supportsHtml, null, null);
  }
  
  /**
   * Passes null capabilities and charset, so every optional header is allowed and UTF-8 is used.
   */
  public static
  String toRFC822(UpdateEMail ao, DeviceType deviceType, TimeZone prefTimezone, boolean useHtmlTextField, String id)
              throws MessagingException, IOException {
    return toRFC822(ao, null, deviceType, null, prefTimezone, useHtmlTextField, id, null);
  } // toRFC822

  /**
   * Same as the overload above, but the fields whose ids are in filteredIDs are treated as absent.
   */
  public static
  String toRFC822(UpdateEMail ao, DeviceType deviceType, TimeZone prefTimezone, boolean useHtmlTextField, String id, Collection<Integer> filteredIDs)
              throws MessagingException, IOException {
    return toRFC822(ao, null, deviceType, null, prefTimezone, useHtmlTextField, id, filteredIDs);
  } // toRFC822

    /**
     * Builds RFC 822 text from a mail update. Field positions are found first, then headers are
     * set on a fresh MimeMessage, and then the attachment or text content is set. The message is
     * written without Message-ID, without Content-Type when a stored one is used, and without
     * Content-Transfer-Encoding when one is stored; these go instead into a hand-written prefix at
     * the front. deviceType must not be null, because it is dereferenced throughout.
     */
    private static
  String toRFC822(UpdateEMail ao, Map ctcap, DeviceType deviceType, String characterSet, TimeZone prefTimezone, boolean useHtmlTextField,
                     String id, Collection<Integer> filteredIDs)
              throws MessagingException, IOException {
    ThreadStackMonitor tsm = null;
    try {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "toRFC822", 2117, 0, prefTimezone, ctcap);
      }
      
      long timeStarted = System.currentTimeMillis();

      // When enabled, a monitor alarm named after the current thread is registered before the
      // work. The finally block shuts it down on every exit, including the debug early return and
      // exceptions.
      if (Configuration.NTS_DEBUG_THREAD_MONITOR_CONVERTTSSMIME_TORFC822.getBoolean()) {
        String threadName = Thread.currentThread().getName();
        String tsmAlarmName = "ThreadStackMonitor-" + threadName;
        tsm = new ThreadStackMonitor(threadName, 1, tsmAlarmName);
        WallClock.getInstance().addAlarm(tsmAlarmName, 1, tsm);
      }

      // debug option: replace the rfc822 content with the content of a file

      if (!Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_SERVER_WITH_FILE.getString().isEmpty()) {
        // Unlike the incoming direction, the file's text is returned as the finished output, and
        // nothing from the record is used.
        File f = new File(Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_SERVER_WITH_FILE.getString());
        if (f.exists()) {
          String _text = StringUtil.getFileAsString(f.getAbsolutePath());
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "toRFC822", 2134, 0,
                             "Based on " +
                             Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_SERVER_WITH_FILE.getNotesIniName() +
                             ", rfc822 was replaced with " + _text);
          }
          return _text;
        } else if (XLog.isLoggable(XLog.WARNING)) {
          XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "toRFC822", 2140, 0,
                            "Debug file " + f.getAbsolutePath() + " based on " +
                            Configuration.NTS_DEBUG_MAIL_REPLACE_RFC822_FROM_SERVER_WITH_FILE.getNotesIniName() +
                            " does not exist, so the rfc822 content was NOT replaced.");
        }
      }

      // An empty set lets the field scan call contains without a null check.
      if (filteredIDs == null)
        filteredIDs = Collections.emptySet();
      
      // Address normalization applies only when the setting for the caller's device family is on.
      // This family list matches the one in decodeStructured for the device-to-server direction.
      boolean bNormalizeAddresses = (Configuration.NTS_ADDRESSCACHE_ENABLED_AS_MAIL.getBoolean() && deviceType.isActiveSyncDevice()) ||
                                    (Configuration.NTS_ADDRESSCACHE_ENABLED_ANDROID_MAIL.getBoolean() && deviceType.isAndroidSyncMLDevice()) ||
                                    (Configuration.NTS_ADDRESSCACHE_ENABLED_IBM_APPLE_MAIL.getBoolean() && deviceType.isAppleSyncMLDevice()) ||
                                    (Configuration.NTS_ADDRESSCACHE_ENABLED_IMSMO_MAIL.getBoolean() && deviceType.isOutlookSyncMLDevice()) ||
                                    (Configuration.NTS_ADDRESSCACHE_ENABLED_SYM_MAIL.getBoolean() && deviceType.isSymbianDevice()) ||
                                    (Configuration.NTS_ADDRESSCACHE_ENABLED_WM_MAIL.getBoolean() && deviceType.isWMDevice());
      
      // Encoding of non-internet addresses applies only when isActiveSyncDevice holds and its
      // setting is on.
      boolean bEncodeNonInternetAddress = Configuration.NTS_ADDRESSCACHE_ENCODING_ENABLED_AS.getBoolean() && deviceType.isActiveSyncDevice();
      
      // Each of these holds its field's index in ao, or -1 when the field is absent or filtered
      // out.
      int fieldEmailOrigDateId = -1;
      int fieldEmailReceivedDateId = -1;
    
      int fieldEmailFromId = -1;
      int fieldEmailReplyToId = -1;
      int fieldEmailToId = -1;
      int fieldEmailCcId = -1;
      int fieldEmailBccId = -1;
      int fieldEmailInReplyToId = -1;
      
      int fieldEmailSubjectId = -1;
    
      int fieldEmailExpiresDateId = -1;
      
      int fieldEmailReadId = -1;
      int fieldEmailPriorityId = -1;
      int fieldEmailSensitivityId = -1;
      
      int fieldAttachmentId = -1;
      int fieldEmailTextId = -1;
      int fieldEmailTextHtmlId = -1;
      
      int fieldEmailMessageIdId = -1;
      int fieldEmailContentTypeId = -1;
      
      int fieldEmailBodyTruncatedId = -1;
      int fieldEmailAttachTruncatedId = -1;
      int fieldEmailEncryptedId = -1;
      int fieldEmailSignedId = -1;
      int fieldEmailEncryptErrorId = -1;
      int fieldEmailEncryptPendingId = -1;
      int fieldEmailCompanionPolicyId = -1;
      
      int fieldEmailKeepPrivateId = -1;
      int fieldEmailRespondedToId = -1;
      int fieldDocumentUnidId = -1;
      int fieldEmailConversationId = -1;
      int fieldEmailFormId = -1;
      int fieldEmailNoticeIconId = -1;
      int fieldEmailReturnReceiptId = -1;
      
      int fieldEmailStreamFullMime = -1;
      int fieldEmailStreamFullMimeEncoding = -1;

      // The charset is used for encoded headers and text parts and, at the end, to decode the
      // written bytes back into a String.
      if (characterSet == null)
        characterSet = "UTF-8";
      
      // Scanning from the last field down means that when a field id repeats, the first occurrence
      // wins, because the lowest index is assigned last. Filtered ids are skipped as if absent,
      // and ids not in the switch are ignored.
      for (int i=ao.getFieldCount()-1; i>=0; --i) {
        int fieldID = ao.getFieldNameID(i);

        if (filteredIDs.contains(fieldID))
          continue;
        
        switch (fieldID) {
          case -237:
            fieldEmailToId = i;
            break;
          case -238:
            fieldEmailCcId = i;
            break;
          case -239:
            fieldEmailBccId = i;
            break;
          case -240:
            fieldEmailFromId = i;
            break;
          case -241:
            fieldEmailReplyToId = i;
            break;
          case -254:
            fieldEmailInReplyToId = i;
            break;
          case -242:
            fieldEmailSubjectId = i;
            break;
          case -244:
            fieldEmailOrigDateId = i;
            break;
          case -245:
            fieldEmailReceivedDateId = i;
            break;
          case -246:
            fieldEmailExpiresDateId = i;
            break;
          case -247:
            fieldEmailReadId = i;
            break;
          case -251:
            fieldEmailPriorityId = i;
            break;
          case -250:
            fieldEmailSensitivityId = i;
            break;
          case -291:
            fieldEmailRespondedToId = i;
            break;
          case -243:
            fieldEmailTextId = i;
            break;
          case -276:
            fieldEmailTextHtmlId = i;
            break;
          case -236:
            fieldAttachmentId = i;
            break;
          case -255:
            fieldEmailContentTypeId = i;
            break;
          case -253:
            fieldEmailMessageIdId = i;
            break;
          case -271:
            fieldEmailBodyTruncatedId = i;
            break;
          case -270:
            fieldEmailAttachTruncatedId = i;
            break;
          case -269:
            fieldEmailEncryptedId = i;
            break;
          case -272:
            fieldEmailSignedId = i;
            break;
          case -288:
            fieldEmailKeepPrivateId = i;
            break;
          case -273:
            fieldEmailEncryptErrorId = i;
            break;
          case -274:
            fieldEmailEncryptPendingId = i;
            break;
          case -282:
            fieldEmailCompanionPolicyId  = i;
            break;
          case -292:
            fieldDocumentUnidId = i;
            break;
          case -287:
            fieldEmailConversationId = i;
            break;
          case -297:
            fieldEmailFormId = i;
            break;
          case -298:
            fieldEmailNoticeIconId = i;
            break;
          case -290:
            fieldEmailReturnReceiptId = i;
            break;
          case -307:
            fieldEmailStreamFullMime = i;
            break;
          case -309:
            fieldEmailStreamFullMimeEncoding = i;
            break;
        }
      }
      
      // With HTML requested and present, the HTML field's index replaces the text field's, so the
      // body below is set from it.
      if (useHtmlTextField && fieldEmailTextHtmlId > -1) {
        fieldEmailTextId = fieldEmailTextHtmlId;        
      }
      
      // The elapsed times are split by phase and reported only in the exit log and the write-time
      // histogram.
      long timeFieldIds = System.currentTimeMillis() - timeStarted;

      // The preferred zone is used only when isSymbianDevice holds; for other devices, dates are
      // formatted in the JVM default zone.
      TimeZone prefTZ = deviceType.isSymbianDevice() ? prefTimezone : null;
      // From here on ctcap is either a lowercase-keyed copy or null, and null lets each gated
      // header through.
      ctcap = fixCase(ctcap);

      // rfc822 headers
      MimeMessage msg = new MimeMessage(Session.getDefaultInstance(new Properties(), null));
  
      // The Date header comes from the orig-date field when that is non-empty, otherwise from the
      // record's modification time. A value that fails to convert is logged, and Date is then left
      // unset.
      RawValue raw = (fieldEmailOrigDateId >= 0 ? ao.getFieldValue(fieldEmailOrigDateId) : null);
      if (raw != null && raw.getLength() != 0) {
        try {
          String strSentDate = convertDataToPrefTZ(rawToDate(raw), prefTZ);
          msg.setHeader("Date", strSentDate);
        } catch (Exception e) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "toRFC822", 2336, 0,
                             "record has bad orig date:" + ao.getDeviceRecordID());
          }
        }
      } else if (ao.getModTime() != null) {
        try {
          String strModTime = convertDataToPrefTZ(ao.getModTime().getDate(), prefTZ);
          msg.setHeader("Date", strModTime);
        } catch (Exception e) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "toRFC822", 2349, 0,
                           "record has bad date:" + ao.getDeviceRecordID());
          }
        }
      }
      
      raw = (fieldEmailReceivedDateId >= 0 ? ao.getFieldValue(fieldEmailReceivedDateId) : null);
      if (raw != null && raw.getLength() != 0) {
        try {
          String strReceivedDate = convertDataToPrefTZ(rawToDate(raw), prefTZ);
          // Written as "; <date>" so that getReceivedDate, which keeps only the text after the
          // last semicolon, can read it back.
          msg.setHeader("Received", "; " + strReceivedDate);
          // For isSymbianDevice the received date also overwrites Date, so those devices see the
          // received time as the message date.
          if (deviceType.isSymbianDevice()) {
            msg.setHeader("Date", strReceivedDate);
          }
        } catch (Exception e) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "toRFC822", 2371, 0,
                             "record has bad received date:" + ao.getDeviceRecordID());
          }
        }
      }
      
      // Empty address fields produce no header. The others are encoded by encodeStructured with
      // the normalization flags computed above.
      raw = (fieldEmailFromId >= 0 ? ao.getFieldValue(fieldEmailFromId) : null);
      if (raw != null && raw.getLength() != 0)
        msg.setHeader("From", encodeStructured(raw, characterSet, bNormalizeAddresses, bEncodeNonInternetAddress));
      
      raw = (fieldEmailReplyToId >= 0 ? ao.getFieldValue(fieldEmailReplyToId) : null);
      if (raw != null && raw.getLength() != 0)
        msg.setHeader("Reply-To", encodeStructured(raw, characterSet, bNormalizeAddresses, bEncodeNonInternetAddress));

      raw = (fieldEmailToId >= 0 ? ao.getFieldValue(fieldEmailToId) : null);
      if (raw != null && raw.getLength() != 0)
        msg.setHeader("To", encodeStructured(raw, characterSet, bNormalizeAddresses, bEncodeNonInternetAddress));

      raw = (fieldEmailCcId >= 0 ? ao.getFieldValue(fieldEmailCcId) : null);
      if (raw != null && raw.getLength() != 0)
        msg.setHeader("Cc", encodeStructured(raw, characterSet, bNormalizeAddresses, bEncodeNonInternetAddress));

      raw = (fieldEmailBccId >= 0 ? ao.getFieldValue(fieldEmailBccId) : null);
      if (raw != null && raw.getLength() != 0)
        msg.setHeader("Bcc", encodeStructured(raw, characterSet, bNormalizeAddresses, bEncodeNonInternetAddress));
      
      // In-Reply-To is written verbatim, with no angle brackets added.
      raw = (fieldEmailInReplyToId >= 0 ? ao.getFieldValue(fieldEmailInReplyToId) : null);
      if (raw != null && raw.getLength() != 0)
        msg.setHeader("In-Reply-To", raw.toString());
  
      // setSubject with a charset turns non-ASCII text into encoded words.
      raw = (fieldEmailSubjectId >= 0 ? ao.getFieldValue(fieldEmailSubjectId) : null);
      if (raw != null && raw.getLength() != 0)
        msg.setSubject(raw.toString(), characterSet);

      // Expires is written only when the capabilities are unknown or list it.
      raw = (fieldEmailExpiresDateId >= 0 ? ao.getFieldValue(fieldEmailExpiresDateId) : null);
      if (raw != null && raw.getLength() != 0 && (ctcap == null || ctcap.containsKey("expires")))
        msg.setHeader("Expires", raw.toString());
      
      raw = (fieldEmailRespondedToId >= 0 ? ao.getFieldValue(fieldEmailRespondedToId) : null);
      if (raw != null && raw.getLength() != 0)
        msg.setHeader("X-IBM-RESPONDEDTO", raw.toString());
      
      RawValue rawUNID = (fieldDocumentUnidId >= 0 ? ao.getFieldValue(fieldDocumentUnidId) : null);
      if (rawUNID != null && rawUNID.getLength() != 0)
        msg.setHeader("X-IBM-UNID", rawUNID.toString());
      
      raw = (fieldEmailConversationId >= 0 ? ao.getFieldValue(fieldEmailConversationId) : null);
      if (raw != null && raw.getLength() != 0)
        msg.setHeader("X-IBM-CONVERSATION", raw.toString());

      raw = (fieldEmailFormId >= 0 ? ao.getFieldValue(fieldEmailFormId) : null);
      if (raw != null && raw.getLength() != 0)
        msg.setHeader("X-IBM-FORM", raw.toString());
      
      // Only the exact text "1" requests a receipt, and the header is then written with an empty
      // value.
      raw = (fieldEmailReturnReceiptId >= 0 ? ao.getFieldValue(fieldEmailReturnReceiptId) : null);
      if (raw != null && "1".equals(raw.toString()))
        msg.setHeader("Disposition-Notification-To", "");
      
      raw = (fieldEmailNoticeIconId >= 0 ? ao.getFieldValue(fieldEmailNoticeIconId) : null);
      if (raw != null && raw.getLength() != 0)
        msg.setHeader("X-IBM-NOTICEICON", raw.toString());
  
      // mark read
      raw = (fieldEmailReadId >= 0 ? ao.getFieldValue(fieldEmailReadId) : null);
      if (raw != null && raw.getLength() != 0) {
        // A numeric value is read as a boolean, and text counts as read unless it is exactly "0".
        // Only read messages get Status "RO", whose R is what the incoming parsers test for.
        // Unread messages get no Status header.
        boolean readFlag = (raw.isNumeric() ? raw.toBoolean() : raw.toString().equals("0") ? false : true);
        if (readFlag)
          msg.setHeader("Status", "RO");
      }
      
      raw = (fieldEmailPriorityId >= 0 ? ao.getFieldValue(fieldEmailPriorityId) : null);
      // For isActiveSyncDevice or isOutlookDevice the stored level is mapped back to X-Priority:
      // "3" to 1, "2" to 3, "1" to 5, and anything else to 3. Other devices get the stored value
      // unchanged.
      if (raw != null && raw.getLength() != 0 && (ctcap == null || ctcap.containsKey("x-priority"))) {
        String priority = raw.toString();
        // convert between Domino and Exchange's backwards meaning for priority level
        if (deviceType.isActiveSyncDevice() || deviceType.isOutlookDevice()) {
          if ("2".equals(priority)) {
            priority = "3";
          } else if ("3".equals(priority)) {
            priority = "1";
          } else if ("1".equals(priority)) {
            priority = "5";
          } else {
            priority = "3";
          }
        }
        // encodeText returns pure-ASCII text unchanged and encodes other text as a word in the
        // given charset.
        msg.setHeader("X-Priority", MimeUtility.encodeText(priority, characterSet, null));
      }
      
      raw = (fieldEmailSensitivityId >= 0 ? ao.getFieldValue(fieldEmailSensitivityId) : null);
      // Codes other than R, P and C, in any case, produce no Sensitivity header.
      if (raw != null && raw.getLength() != 0) {
        String deviceSensitivity = convertFromDominoSensitivity(raw.toString());
        if (deviceSensitivity != null)
          msg.setHeader("Sensitivity", deviceSensitivity);
      }

      raw = (fieldEmailKeepPrivateId >= 0 ? ao.getFieldValue(fieldEmailKeepPrivateId) : null);
      // The capability key is lowercased to match the map fixCase produced.
      if (raw != null && raw.getLength() != 0 && (ctcap == null || ctcap.containsKey("X-IBM-KEEPPRIVATE".toLowerCase(Locale.ENGLISH))))
        msg.setHeader("X-IBM-KEEPPRIVATE", MimeUtility.encodeText(raw.toString(), characterSet, null));
  
      raw = (fieldEmailBodyTruncatedId >= 0 ? ao.getFieldValue(fieldEmailBodyTruncatedId) : null);
      if (raw != null && raw.getLength() != 0 && (ctcap == null || ctcap.containsKey("X-IBM-TruncBody"))) {
        msg.setHeader("X-IBM-TruncBody", MimeUtility.encodeText(raw.toString(), characterSet, null));
      }
  
      raw = (fieldEmailAttachTruncatedId >= 0 ? ao.getFieldValue(fieldEmailAttachTruncatedId) : null);
      if (raw != null && raw.getLength() != 0 && (ctcap == null || ctcap.containsKey("X-IBM-TruncAtt"))) {
        msg.setHeader("X-IBM-TruncAtt", MimeUtility.encodeText(raw.toString(), characterSet, null));
      }
      
      raw = (fieldEmailEncryptedId >= 0 ? ao.getFieldValue(fieldEmailEncryptedId) : null);
      // Unlike most headers here, the ENCRYPTED and ENCRYPT-PEND headers are written even when
      // their stored value is empty.
      if (raw != null && (ctcap == null || ctcap.containsKey("X-IBM-ENCRYPTED"))) {
        msg.setHeader("X-IBM-ENCRYPTED", MimeUtility.encodeText(raw.toString(), characterSet, null));
      }
      
      raw = (fieldEmailSignedId >= 0 ? ao.getFieldValue(fieldEmailSignedId) : null);
      if (raw != null && raw.getLength() != 0 && (ctcap == null || ctcap.containsKey("X-IBM-SIGNED")))
        msg.setHeader("X-IBM-SIGNED",MimeUtility.encodeText(raw.toString(), characterSet, null));
      
      raw = (fieldEmailEncryptErrorId >= 0 ? ao.getFieldValue(fieldEmailEncryptErrorId) : null);
      if((raw != null) && (raw.getLength() != 0) && (ctcap == null || ctcap.containsKey("X-IBM-ENCRYPT-ERROR")))    
        msg.setHeader("X-IBM-ENCRYPT-ERROR", MimeUtility.encodeText(raw.toString(), characterSet, null));
      
      raw = (fieldEmailEncryptPendingId >= 0 ? ao.getFieldValue(fieldEmailEncryptPendingId) : null);
      if((raw != null) && (ctcap == null || ctcap.containsKey("X-IBM-ENCRYPT-PEND")))
        msg.setHeader("X-IBM-ENCRYPT-PEND", MimeUtility.encodeText(raw.toString(), characterSet, null));
      
      raw = (fieldEmailCompanionPolicyId >= 0 ? ao.getFieldValue(fieldEmailCompanionPolicyId) : null);
      if((raw != null) && (raw.getLength() !=0) && (ctcap == null || ctcap.containsKey("X-IBM-COMPANION-POLICY")))
        msg.setHeader("X-IBM-COMPANION-POLICY", MimeUtility.encodeText(raw.toString(), characterSet, null));

      // Time spent setting headers, later reported in the exit log.
      long timeHeaders = System.currentTimeMillis() - timeStarted - timeFieldIds;

      // BODY: text or attachment, should be exclusive
      List<String> headerNames = new ArrayList<String>();
      // prefix collects headers written by hand in front of the serialized message, and
      // headerNames lists the same names so that writeTo leaves out JavaMail's own versions.
      StringBuilder prefix = new StringBuilder(30);
      
      // The attachment field takes priority. When it is non-empty it becomes the body, and the
      // text or HTML field is used only when it is missing or empty.
      RawValue rawBody = (fieldAttachmentId >= 0 ? ao.getFieldValue(fieldAttachmentId) : null);
      if (rawBody != null && rawBody.getLength() > 0) {
        String contentType = null;
        if (fieldEmailContentTypeId >= 0) {
          contentType = ao.getFieldValue(fieldEmailContentTypeId).toString();
        }
        RawValue streamFullMimeRv = (fieldEmailStreamFullMime >= 0 ? ao.getFieldValue(fieldEmailStreamFullMime) : null);
        // A full-stream record has its stored stream set as text with a CRLF appended. When an
        // encoding value is stored, a matching Content-Transfer-Encoding goes into the prefix, so
        // the output declares the stored encoding instead of the one JavaMail would pick.
        if (null != streamFullMimeRv && "1".equals(streamFullMimeRv.toString())) {
          String bodyLineBreak = rawBody.toString() + "\r\n";
          msg.setText(bodyLineBreak, characterSet);
          RawValue streamFullMimeEncodingRv = (fieldEmailStreamFullMimeEncoding >= 0 ? ao.getFieldValue(fieldEmailStreamFullMimeEncoding) : null);
          if (null != streamFullMimeEncodingRv && !streamFullMimeEncodingRv.toString().isEmpty()) {
            prefix.append("Content-Transfer-Encoding: "); prefix.append(streamFullMimeEncodingRv.toString()); prefix.append("\r\n");
            headerNames.add("Content-Transfer-Encoding");
          }
        } else if (contentType != null && contentType.startsWith("multipart/")) {
          // A minimal message is assembled from MIME-Version, the stored Content-Type and the
          // stored bytes, then parsed back into a MimeMultipart, so JavaMail writes the parts with
          // a proper structure. On any failure a warning is logged and msg gets no content from
          // this step.
          try {
            // already multipart, just alter the multipart
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write("MIME-Version: 1.0\r\nContent-Type: ".getBytes(characterSet));
            bytes.write(contentType.getBytes(characterSet));
            bytes.write("\r\n\r\n".getBytes(characterSet));
            bytes.write(rawBody.getByteValue());
            MimeMessage msg2 = new MimeMessage(Session.getDefaultInstance(new Properties(), null),
                                               new ByteArrayInputStream(bytes.toByteArray()));
            MimeMultipart mmp = (MimeMultipart)msg2.getContent();
            int count = mmp.getCount();
            mmp.getCount();
            // Outside multipart/alternative, each part after the first that has no disposition is
            // marked as an attachment, leaving the first part as the body.
            if (!contentType.startsWith("multipart/alternative")) {
              for (int i=0; i<count; ++i ) {
                MimeBodyPart part = (MimeBodyPart)mmp.getBodyPart(i);
                // every part after the first one without a disposition becomes an attachment
                if (i > 0 && null == part.getDisposition()){
                  part.setDisposition("attachment");                                                                    
                }
              }
            }
            // Setting the parsed multipart as msg's content makes writeTo re-encode every part
            // under the multipart's own boundary.
            msg.setContent(mmp);
          } catch (Exception e) {
            if (XLog.isLoggable(XLog.WARNING)) {
              XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "toRFC822", 2628, 0,
                                "MIME message content for id " + id + " and UNID " + rawUNID +
                                " could not be re-formatted and re-encoded, so it will be used as-is", e);
            }
          }
        } else {
          // Any other stored type is set as plain text in the chosen charset.
          msg.setText(rawBody.toString(), characterSet);
        }
      } else {
        // With no attachment, the text field, or the HTML field chosen above, becomes the body,
        // and a missing field gives an empty body. rawBody now refers to this field, which the
        // error fallback below writes.
        rawBody = (fieldEmailTextId >= 0 ? ao.getFieldValue(fieldEmailTextId) : null);
        if (rawBody == null)
          msg.setText("", characterSet);
        else
          msg.setText(rawBody.toString(), characterSet);
        // The same stored-encoding prefix as above, but here no CRLF is appended to the body.
        RawValue streamFullMimeRv = (fieldEmailStreamFullMime >= 0 ? ao.getFieldValue(fieldEmailStreamFullMime) : null);
        if (null != streamFullMimeRv && "1".equals(streamFullMimeRv.toString())) {
          RawValue streamFullMimeEncodingRv = (fieldEmailStreamFullMimeEncoding >= 0 ? ao.getFieldValue(fieldEmailStreamFullMimeEncoding) : null);
          if (null != streamFullMimeEncodingRv && !streamFullMimeEncodingRv.toString().isEmpty()) {
            prefix.append("Content-Transfer-Encoding: "); prefix.append(streamFullMimeEncodingRv.toString()); prefix.append("\r\n");
            headerNames.add("Content-Transfer-Encoding");
          }
        }
      }
      long timeBody = System.currentTimeMillis() - timeStarted - timeFieldIds - timeHeaders;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      
      raw = (fieldEmailMessageIdId >= 0 ? ao.getFieldValue(fieldEmailMessageIdId) : null);
      // For isBBDevice the stored Message-ID wins over id; for every other device id wins.
      if (deviceType.isBBDevice()) {
        if (raw != null && raw.getLength() != 0) {
          prefix.append("Message-ID: "); prefix.append(raw.toString().trim()); prefix.append("\r\n");
        } else if (id != null) {
          prefix.append("Message-ID: "); prefix.append(id); prefix.append("\r\n");
        }
      } else {
        if (id != null) {
          prefix.append("Message-ID: "); prefix.append(id); prefix.append("\r\n");
        } else if (raw != null && raw.getLength() != 0) {
          prefix.append("Message-ID: "); prefix.append(raw.toString().trim()); prefix.append("\r\n");
        }
      }
      // Message-ID is always in the skip list, so the one JavaMail would generate when saving
      // never appears, even when neither source supplies a value.
      headerNames.add("Message-ID");
      
      raw = (fieldEmailContentTypeId >= 0 ? ao.getFieldValue(fieldEmailContentTypeId) : null);
      // The stored type replaces JavaMail's only when the capabilities allow it; otherwise
      // JavaMail's own Content-Type stays in the output.
      if (raw != null && raw.getLength() != 0 && (ctcap == null || ctcap.containsKey("content-type"))) {
        prefix.append("Content-Type: "); prefix.append(raw.toString().trim()); prefix.append("\r\n");
        headerNames.add("Content-Type");
      }

      long timePrefix = System.currentTimeMillis() - timeStarted - timeFieldIds - timeHeaders - timeBody;

      try {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "toRFC822", 2726, 0,
                           "To ensure proper formatting and encoding, rewriting the rfc822 " +
                           "content minus these headers " + headerNames + " as they will be replaced by\n" + prefix.toString());
        }
        // writeTo saves pending changes and emits every header except those named, then the body,
        // and its bytes are decoded with characterSet below.
        msg.writeTo(baos, headerNames.toArray(new String[headerNames.size()]));

      } catch (Exception e) {
        if (XLog.isLoggable(XLog.WARNING)) {
          XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "toRFC822", 2732, 0,
                                "Unable to rewrite rfc822 data for id " + id + " and UNID " + rawUNID,
                                e);
        }
        // The body is logged only when the privacy settings do not mark the body field as private.
        if ((null == XLogManager.getInstance().getPrivacyInfo() || 
              !XLogManager.getInstance().getPrivacyInfo().isPrivate(-243)) &&
             XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "toRFC822", 2736, 0,
                             "Using rfc822 data as-is for id " + id + " and UNID " + rawUNID +
                             ":\n" + rawBody);
        }
        // As a last resort the raw body text is written behind the prefix with no other headers.
        // If rawBody is null, the output is just the prefix plus whatever writeTo wrote before
        // failing.
        if (null != rawBody) {
          try {
            baos.write(rawBody.toString().getBytes(characterSet));
          } catch (Exception e2) {
            if (XLog.isLoggable(XLog.SEVERE)) {
              XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "toRFC822", 2747, 0,
                                "Unable to write the as-is data either, so there will be no body for id " + id + " and " +
                                "UNID " + rawUNID,
                                e2);
            }
          }
        }
      }

      long timeWriteTo = System.currentTimeMillis() - timeStarted - timeFieldIds - timeHeaders - timeBody - timePrefix;
      // The histogram value is whole seconds, because integer division turns 1999 ms into 1.
      Stats.addToHistogram("DeviceSync.Body.Mime.toRFC822.WriteTo.Time.Histogram.",
                           Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES,
                           Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES,
                           (int)(timeWriteTo / 1000));

      baos.close();

      // The prefix is already Java text while the message bytes are decoded with characterSet, so
      // the hand-written headers come first in the returned String.
      String rv = prefix.toString() + new String(baos.toByteArray(), characterSet);

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime",
                          "toRFC822", 2761, 0, "Length="+rv.length(),
                          "Total="+(System.currentTimeMillis() - timeStarted)+"ms",
                          "FieldIDs="+timeFieldIds+"ms",
                          "Headers="+timeHeaders+"ms",
                          "Body="+timeBody+"ms",
                          "Prefix="+timePrefix+"ms",
                          "WriteTo="+timeWriteTo+"ms");
      }

      return rv;
    }
    finally {
      // Runs on every exit, so a monitor armed above never outlives the call.
      if (null != tsm) {
        tsm.shutdown();
      }
    }
  } // toRFC822
  
  //----------------------------------------------------------------------------
  //
  //  Init
  //
  //----------------------------------------------------------------------------

  public static
  void getFieldsEmail(Collection<String> asf) {
    // Adds twenty email field names, in a fixed order, to the caller's collection in place;
    // duplicates are not checked.
    asf.add("EMail To");
    asf.add("EMail CC");
    asf.add("EMail BCC");
    asf.add("EMail From");
    asf.add("EMail Reply-To");
    
    asf.add("EMail Subject");
    
    asf.add("EMail Text");
    
    asf.add("EMail Orig Date");
    asf.add("EMail Received Date");
    asf.add("EMail Expires Date");
    
    asf.add("EMail Read");
    asf.add("EMail Read Receipt Requested");
    asf.add("EMail Delivery Receipt Requested");
    asf.add("EMail Sensitivity");
    asf.add("EMail Priority");
    asf.add("X-IBM-KEEPPRIVATE");
    
    asf.add("EMail Message-ID");
    asf.add("EMail In-Reply-To");
    asf.add("EMail Content-Type");    

    asf.add("!Attachment");
  } // getFieldsEmail
  

  /**
   * Reverses simpleEncode by turning control characters 1, 2 and 3 back into comma, semicolon and
   * less-than. Any of these control characters already present in the input are converted too.
   */
  public static
  String simpleDecode(String s) {
    return s.replace((char) 1, ',').replace((char) 2, ';').replace((char) 3, '<');
  }

  /**
   * Returns the index of the first comma or semicolon, or -1 when there is neither. Example:
   * "a;b,c" gives 1.
   */
  private static
  int firstDelimPos(String s) {
    int commaPos = s.indexOf(',');
    int semiPos = s.indexOf(';');

    if ((commaPos == -1) && (semiPos == -1))
      return -1;

    if (commaPos == -1)
      return semiPos;

    if (semiPos == -1)
      return commaPos;

    return Math.min(commaPos, semiPos);
  }

  /**
   * Tells whether the address at the start of s has an unquoted display name before its '<'. A
   * leading quote, a missing '<' or a '<' at index 0 means no. A comma or semicolon before the '<'
   * counts as part of the name only when no '@' or '/' precedes that delimiter; otherwise the
   * delimiter is taken to end an earlier address. Example: "Doe, John <jd@x>" is true, while "a@x,
   * B <b@y>" is false.
   */
  private static
  boolean hasUnquotedDisplayNameInAddress(String s) {
    if (s.trim().startsWith("\""))
      return false;

    int bracketPos = s.indexOf('<');
    if (bracketPos <= 0)
      return false;

    int delimPos = firstDelimPos(s);
    if ((delimPos != -1) && (delimPos <= bracketPos)) {
      int slashPos = s.indexOf('/');
      int atPos = s.indexOf('@');

      return ((atPos <= -1) || (atPos >= delimPos)) &&
              ((slashPos <= -1) || (slashPos >= delimPos));
    }

    return true;
  }

  /**
   * Protects commas, semicolons and '<' that belong to display names, so that a later split on
   * ",;" separates whole addresses. Inside a quoted name these become control characters 1, 2 and
   * 3. For an unquoted name, commas and semicolons are protected until the first '<'. Example:
   * "\"Doe, J\" <j@x>, k@y" keeps only the second comma as a separator. Each character is replaced
   * one for one, so the length never changes.
   */
  public static
  String simpleEncode(String s) {
    StringBuilder sb = new StringBuilder();

    boolean atStartOfAddress = true;

    boolean unquotedDN = false;
    boolean insideDN = false;
    
    for (int i = 0; i < s.length(); ++i) {
      if (atStartOfAddress) {
        // Re-evaluated at the start of each address, on the rest of the string, so each address
        // gets its own quoted or unquoted decision.
        unquotedDN = hasUnquotedDisplayNameInAddress(s.substring(i));
        insideDN = unquotedDN;
        atStartOfAddress = false;
      }

      char c = s.charAt(i);
      switch (c) {
        case '"':
          // A quote preceded by a backslash is escaped and does not open or close a name.
          if (i > 0 && '\\' == s.charAt(i-1)) break;
          insideDN = !insideDN;
          break;
        case ',':
          if (!insideDN)
            atStartOfAddress = true;
          else
            c = (char) 1;
          break;
        case ';':
          if (!insideDN)
            atStartOfAddress = true;
          else
            c = (char) 2;
          break;
        case '<':
          // For an unquoted name the first '<' ends the protected span and is kept as it is, so
          // the address in brackets is not altered.
          if (unquotedDN) {
            insideDN = false;
            break;
          }
          if (insideDN)
            c = (char) 3;
          break;
        default:
          break;
      }

      sb.append(c);
    }

    return sb.toString();
  } // simpleEncode

  /**
   * 
   * @param value
   * @param charset
   * @param bNormalizeAddresses normalize device address to AS address format
   * @param bEncodeNonInternetAddress encode non-internet aka. local dir. addresses
   * @return the encoded address list
   */
  public static
  String encodeStructured(RawValue value, String charset, boolean bNormalizeAddresses, boolean bEncodeNonInternetAddress) {
    // Turns a stored address list into header text. The list is protected by simpleEncode and
    // split on comma and semicolon, with the delimiters kept as tokens. Each address is restored,
    // optionally normalized or encoded through AddressCacheManager, and then has its display name,
    // or the whole address when there is no name, encoded as an RFC 2047 word. Delimiters get a
    // following space, and lines fold with CRLF and a tab.
    try {
      StringTokenizer st = new StringTokenizer(simpleEncode(value.toString()), EMAIL_ADDRESS_DELIMS, true);
      StringBuilder sb = new StringBuilder();
      int lineStart = 0;
      while (st.hasMoreTokens()) {
        String t = st.nextToken();
        String tDecoded = simpleDecode(t);

        String s = null;

        if (!t.isEmpty() && !",".equals(t) && !";".equals(t)) {

          String address = (bNormalizeAddresses ?
                            AddressCacheManager.getInstance().getInternetAddress(tDecoded, true, false, false, bEncodeNonInternetAddress, "AddressConversionMailS2D") :
                            (bEncodeNonInternetAddress ? AddressCacheManager.encodeILNTMailSubstitution(tDecoded, true, true) : tDecoded)).trim();    
          // The possibly changed address is protected again, so the '<' search below skips any '<'
          // inside a quoted name.
          String encodedAddress = simpleEncode(address);
          
          int bracketPos = encodedAddress.indexOf('<');
          if (bracketPos > 0) {
            //check to see if this is a scheme (http://, ftp://)
            int slashPos = encodedAddress.lastIndexOf('/');
            // A '/' after the '<', as in a URL-like address, sends the whole address through
            // encodeWord instead of splitting off the name.
            if (slashPos < bracketPos)
            {
              // The name and bracket part are cut from address at a position found in
              // encodedAddress. simpleEncode swaps single characters one for one, so the indexes
              // line up.
              s = MimeUtility.encodeWord(address.substring(0, bracketPos).trim(), charset, null) + " " + address.substring(bracketPos);
            }
          }

          if (s == null) {
            s = MimeUtility.encodeWord(address, charset, null);
          }
        } else {
          s = tDecoded;
        }
          
        sb.append(s);
        
        // The fold comes after a delimiter once the line passes 70 characters, or anywhere once it
        // passes 256, so a single very long address can also be folded.
        if (",".equals(s) || ";".equals(s)) {
            sb.append(' ');
        }

        // fold after a delimiter on a long line, or when the line gets very long
        if ( ( ( ",".equals(s) || ";".equals(s) ) && (sb.length()-lineStart) > 70) ||
             (sb.length()-lineStart) > 256) {
          sb.append("\r\n\t");
          lineStart = sb.length();
        }
      }

      return sb.toString();
    } catch (UnsupportedEncodingException e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "encodeStructured", 3067, 0,
                        "got " + e + " encoding " + value, e);
      }
      // An unknown charset name returns the stored list unchanged rather than failing.
      return value.toString();
    }
  } // encodeStructured

  
  /**
   * Turns an address header into the stored form. The header is first split on single spaces, and
   * each piece is RFC 2047 decoded, with pieces such as <...>, <...>, or <...>; decoded inside
   * their brackets. The text is then split into addresses as in encodeStructured, each address is
   * decoded and possibly re-quoted or normalized for the device type, and the result is unfolded.
   * A null header gives an empty value.
   */
  public static
  /** 
   * Decode Addresses from Mime Headers
   * @param addresses the header value
   * @param deviceType the device type
   */
  RawValue decodeStructured(String addresses, DeviceType deviceType) {
    if (addresses == null)
      return new RawValue("");
    
    try {

      // Loop through addresses (split by spaces) and decode each part
      StringBuilder sbAddresses = new StringBuilder(256);
      // Runs of spaces give empty pieces, and each of these still gets a trailing space below, so
      // the runs survive.
      String[] aSplit = addresses.split(" ");
      if (null != aSplit) {
        for (String aPart: aSplit) {
          
          if (aPart.startsWith("<") && (aPart.endsWith(">") || aPart.endsWith(">,") || aPart.endsWith(">;"))) {
            if (aPart.endsWith(">")) {
              // A space is put before a bracketed piece when the output does not already end in
              // one, which happens after an encoded word. Example: "=?UTF-8?Q?Ann?= <a@x>" becomes
              // "Ann <a@x>".
              if (sbAddresses.length() > 0 && ' ' != sbAddresses.charAt(sbAddresses.length()-1)) {
                sbAddresses.append(" <");
              } else {
                sbAddresses.append('<');
              }
              sbAddresses.append(MimeUtility.decodeText(aPart.substring(1,aPart.length()-1)));
              sbAddresses.append('>');
            } else if (aPart.endsWith(">,")) {
              if (sbAddresses.length() > 0 && ' ' != sbAddresses.charAt(sbAddresses.length()-1)) {
                sbAddresses.append(" <");
              } else {
                sbAddresses.append('<');
              }
              sbAddresses.append(MimeUtility.decodeText(aPart.substring(1,aPart.length()-2)));
              sbAddresses.append(">,");
            } else if (aPart.endsWith(">;")) {
              if (sbAddresses.length() > 0 && ' ' != sbAddresses.charAt(sbAddresses.length()-1)) {
                sbAddresses.append(" <");
              } else {
                sbAddresses.append('<');
              }
              sbAddresses.append(MimeUtility.decodeText(aPart.substring(1,aPart.length()-2)));
              sbAddresses.append(">;");
            } else {
              sbAddresses.append(MimeUtility.decodeText(aPart));
            }
          }
          else {            
            sbAddresses.append(MimeUtility.decodeText(aPart));
          }
          
          if (!aPart.startsWith("=?")) {
            sbAddresses.append(' ');
          }
        }
      }

      // Re-protects display-name delimiters so that the decoded text splits into whole addresses.
      StringTokenizer st = new StringTokenizer(simpleEncode(sbAddresses.toString()), EMAIL_ADDRESS_DELIMS, true);
      StringBuilder sb = new StringBuilder();
      while (st.hasMoreTokens()) {
        String t = st.nextToken();

        // Delimiters are copied through with one space after each.
        if (",".equals(t) || ";".equals(t)) {
          sb.append(t); sb.append(' ');
        } else {

          // For ActiveSync and Outlook devices, a display name with special characters is
          // rewritten as a quoted string with its inner quotes escaped.
          if (deviceType.isActiveSyncDevice() || deviceType.isOutlookDevice()) {
            // For isActiveSyncDevice or isOutlookDevice, a display name containing any character
            // that containsRFC2047Especial checks is rewritten as a quoted string, with its
            // unescaped inner quotes escaped. Example: J. Doe <jd@x> becomes "J. Doe" <jd@x>. A
            // token InternetAddress cannot parse is left as it was.
            try {
              InternetAddress inetAddr = new InternetAddress(t, false);
              String displayName = inetAddr.getPersonal();
              if (null != displayName && !displayName.isEmpty() && containsRFC2047Especial(simpleDecode(displayName))) {
                StringBuilder sbAddress = new StringBuilder(256);
                sbAddress.append('"');
                if (displayName.startsWith("\"") && displayName.endsWith("\"")) {
                  // Existing outer quotes are dropped first so they are not doubled, and the
                  // pattern escapes only quotes not already preceded by a backslash.
                  sbAddress.append(displayName.substring(1,displayName.length()-1).replaceAll("(?<!\\\\)\"", "\\\\\""));
                } else {
                  sbAddress.append(displayName.replaceAll("(?<!\\\\)\"", "\\\\\""));
                }
                sbAddress.append("\" <");
                sbAddress.append(inetAddr.getAddress());
                sbAddress.append('>');
                t = sbAddress.toString();
              }
            } catch (Exception e) {
            }  
          }
          
          // Control characters are turned back into delimiters before RFC 2047 decoding, and the
          // result is trimmed.
          String s = MimeUtility.decodeText(simpleDecode(t)).trim();
          // normalize for AS
          if (deviceType.isActiveSyncDevice() || deviceType.isOutlookDevice())  
            s = AddressCacheManager.decodeILNTMailSubstitution(s);
          
          // A canonical-name lookup applies only when the device-to-server setting and the setting
          // for this device family are both on.
          if (Configuration.NTS_ADDRESSCACHE_ENABLED_DEVICE_2_SERVER.getBoolean() &&
              ((Configuration.NTS_ADDRESSCACHE_ENABLED_AS_MAIL.getBoolean() && deviceType.isActiveSyncDevice()) ||
               (Configuration.NTS_ADDRESSCACHE_ENABLED_ANDROID_MAIL.getBoolean() && deviceType.isAndroidSyncMLDevice()) ||
               (Configuration.NTS_ADDRESSCACHE_ENABLED_IBM_APPLE_MAIL.getBoolean() && deviceType.isAppleSyncMLDevice()) ||
               (Configuration.NTS_ADDRESSCACHE_ENABLED_IMSMO_MAIL.getBoolean() && deviceType.isOutlookSyncMLDevice()) ||
               (Configuration.NTS_ADDRESSCACHE_ENABLED_SYM_MAIL.getBoolean() && deviceType.isSymbianDevice()) ||
               (Configuration.NTS_ADDRESSCACHE_ENABLED_WM_MAIL.getBoolean() && deviceType.isWMDevice()))) {
            sb.append(AddressCacheManager.getInstance().getCanonicalName(s, false, "AddressConversionMailD2S" ));
          } else {
            sb.append(s);
          }
        }
      }
  
      // Symbian devices do not get the folding whitespace replaced with a space
      if (deviceType.isSymbianDevice())
        return new RawValue(unfoldHack(sb.toString().trim()));
      // Other devices get unfold, which turns a fold's leading space or tab into a single space.
      return new RawValue(unfold(sb.toString().trim()));
    } catch (UnsupportedEncodingException e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "decodeStructured", 3295, 0,
                        "Exception decoding addresses " + addresses, e);
      }
      // When decoding meets an unknown charset, the raw header text is stored unchanged.
      return new RawValue(addresses);
    }
  }
  
  /**
   * Checks whether the input holds any of the RFC 2047 especials.
   * @param input
   * @return true if an especial is found
   */
  private static
  boolean containsRFC2047Especial(String input) {
    
    // Null or empty input is false; otherwise the scan stops at the first character in the checked
    // set.
    if (null == input || input.isEmpty())
      return false;
    
    for (int i=0; i < input.length(); i++) {
      char c = input.charAt(i);
      switch (c) {
          case '(':
          case ')':
          case '<':
          case '>':
          case '@':
          case ',':
          case ';':
          case ':':
          case '/':
          case '[':
          case ']':
          case '?':
          case '.':
          case '=':
            return true;
      }
    }
    
 return false;

    
  }
  

  /**
   * Formats the date in RFC 822 style through MailDateFormat, in prefTimezone when one is given
   * and otherwise in the JVM default zone. A new formatter per call means no formatter state is
   * shared between threads.
   */
  private static
  String convertDataToPrefTZ(Date localDate, TimeZone prefTimezone) {
    if (prefTimezone != null) {
      MailDateFormat mailDate = new MailDateFormat();
      mailDate.setTimeZone(prefTimezone);
      return mailDate.format(localDate);
    } else {
      MailDateFormat mailDate = new MailDateFormat();
      return mailDate.format(localDate);
    }
  } // convertDataToPrefTZ
    
  /**
   * Works in passes and stops at the first that adds a part. A top-level text/plain part means
   * nothing changes. Otherwise the last top-level text/html part is converted with JSoupUtil, or
   * else the first nested multipart holding a text/plain part, searched depth-first, has that part
   * copied. Failing that, the first nested text/html part is converted. The new part always goes
   * in at index 0, the simplest rendition in a multipart/alternative.
   */
  private static
  /**
   * Makes sure a multipart has a text/plain part, built from a text/html part or from
   * a nested multipart when there is none.
   * @param mp
   * @return true if a part was added
   * @throws javax.mail.MessagingException
   * @throws java.io.IOException
   */
  boolean ensureMultipartHasTextPlain(Multipart mp) throws MessagingException, IOException {

    BodyPart htmlPart = null;
    
    int count = mp.getCount();
    for (int i=0; i<count; ++i) {
      BodyPart bp = mp.getBodyPart(i);
      // Returns at once even if a text/html part comes later, so an existing plain part is never
      // duplicated.
      if (bp.isMimeType(MIMETYPE_PLAIN)) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "ensureMultipartHasTextPlain", 3382, 0,
                          "multipart message already has " + MIMETYPE_PLAIN + " part, message is unmodified.");
        }
        return false;
      }
      if (bp.isMimeType(MIMETYPE_HTML)) {
        htmlPart = bp;
      }
    }
    
    if (null != htmlPart) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "ensureMultipartHasTextPlain", 3393, 0,
                        "Adding " + MIMETYPE_PLAIN + " part based on " + MIMETYPE_HTML + " part to " + MIMETYPE_ALTERNATIVE);
      }
      MimeBodyPart textPart = new MimeBodyPart();
      // The converted text is set as a String with the UTF-8 plain type, independent of the HTML
      // part's own charset.
      textPart.setContent(JSoupUtil.convertHtml2Text(htmlPart.getContent().toString()),CONTENT_TYPE_TEXT_PLAIN_CHARSET_UTF8);
      mp.addBodyPart(textPart, 0);
      return true;
    }
    
    // check nested multipart parts: look for text/plain
    BodyPart newPart = null;
    for (int i=0; i<count; ++i) {
      BodyPart bp = mp.getBodyPart(i);
      if (bp.isMimeType(MIMETYPE_ALTERNATIVE)||
          bp.isMimeType(MIMETYPE_RELATED) ||
          bp.isMimeType(MIMETYPE_MIXED)) {
        newPart = getTextBodyPart(MIMETYPE_PLAIN, bp);
        if (null != newPart) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "ensureMultipartHasTextPlain", 3411, 0,
                            "Adding " + MIMETYPE_PLAIN + " part based on " + MIMETYPE_PLAIN +
                            " part" + " from " + bp.getContentType() + " to " + MIMETYPE_ALTERNATIVE);
          }
          MimeBodyPart textPart = new MimeBodyPart();
          // The content object and content type are copied as they are, so the new part keeps the
          // original charset.
          textPart.setContent(newPart.getContent(), newPart.getContentType());
          mp.addBodyPart(textPart, 0);

          return true;
        }
      }      
    }
    
    // check nested multipart parts: look for text/html
    for (int i=0; i<count; ++i) {
      BodyPart bp = mp.getBodyPart(i);
      if (bp.isMimeType(MIMETYPE_ALTERNATIVE) ||
          bp.isMimeType(MIMETYPE_RELATED) ||
          bp.isMimeType(MIMETYPE_MIXED)) {
        newPart = getTextBodyPart(MIMETYPE_HTML, bp);
        if (null != newPart) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "ensureMultipartHasTextPlain", 3430, 0,
                            "Adding " + MIMETYPE_PLAIN + " part based on " + MIMETYPE_HTML +
                            " part" + " from " + bp.getContentType() + " to " + MIMETYPE_ALTERNATIVE);
          }
          MimeBodyPart textPart = new MimeBodyPart();
          textPart.setContent(JSoupUtil.convertHtml2Text(newPart.getContent().toString()),CONTENT_TYPE_TEXT_PLAIN_CHARSET_UTF8);
          mp.addBodyPart(textPart, 0);

          return true;
        }
      }
    }    
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "ensureMultipartHasTextPlain", 3441, 0,
                           MIMETYPE_ALTERNATIVE + " included neither " + MIMETYPE_PLAIN + 
                           " or " + MIMETYPE_HTML + ", message is unmodified.");
    }
    return false;
  } // ensureMultipartHasTextPlain
  
  /**
   * Scan recursively for particular MIME part. 
   * @param mimeType
   * @param bp
   * @return the first matching part, or null
   * @throws javax.mail.MessagingException
   * @throws java.io.IOException
   */
  private static
  BodyPart getTextBodyPart(String mimeType, BodyPart bp) throws MessagingException, IOException {
    // Returns bp itself when it matches. For a multipart, children are searched in order: a direct
    // match returns at once, and nested multiparts are searched recursively. The loop condition
    // stops at the first hit from a nested one. A non-matching part that is not a multipart gives
    // null.
    if (bp.isMimeType(mimeType)) {
      return bp;
    }
    BodyPart newPart = null;
    if (bp.isMimeType(MIMETYPE_ALTERNATIVE)||
        bp.isMimeType(MIMETYPE_RELATED) ||
        bp.isMimeType(MIMETYPE_MIXED)) {
    
      Multipart mp = (Multipart)bp.getContent();

      int count = mp.getCount();
      for (int i=0; i<count&&null==newPart; ++i) {
        BodyPart bpChild = mp.getBodyPart(i);

        if (bpChild.isMimeType(mimeType)) {
          return bpChild;
        }
        if (bpChild.isMimeType(MIMETYPE_ALTERNATIVE)||
              bpChild.isMimeType(MIMETYPE_RELATED) ||
              bpChild.isMimeType(MIMETYPE_MIXED)) {
          newPart = getTextBodyPart(mimeType, bpChild);
        }
      } 
    }
    return newPart;
  } // getTextBodyPart
  
  /**
   * Builds a multipart/alternative with a plain-text rendering of the HTML first and the original
   * HTML second. The HTML part keeps the original content type string, and with it its charset.
   */
  private static
  Multipart makeMultipartFromHtml(String html, String msgContentType) throws MessagingException, IOException {
    Multipart multipart = new MimeMultipart("alternative");
    MimeBodyPart textPart = new MimeBodyPart();
    textPart.setContent(JSoupUtil.convertHtml2Text(html), CONTENT_TYPE_TEXT_PLAIN_CHARSET_UTF8);
    multipart.addBodyPart(textPart);
    MimeBodyPart htmlPart = new MimeBodyPart();
    htmlPart.setContent(html, msgContentType);
    multipart.addBodyPart(htmlPart);
    return multipart;
  } // makeMultipartFromHtml

  /**
   * Parses a MIME message and, when the feature is enabled, makes sure it has a text/plain part.
   * @param text
   * @return the message
   */
  public static MimeMessage getMimeMessage(byte[] text) throws MessagingException, IOException  {
    // ByteArrayInputStream reads the given array directly, so the bytes are not copied before
    // parsing.
    return getMimeMessage(new ByteArrayInputStream(text));
  }
  
  /**
   * Parses the stream with a default session over empty properties. Only when
   * MIME_ENSURE_PLAIN_TEXT is enabled does it add a missing text/plain rendition. A text/html
   * message becomes multipart/alternative, and an alternative message goes to
   * ensureMultipartHasTextPlain. A mixed message without a top-level text/plain part has its last
   * alternative part completed or, failing that, its last text/html part turned into an
   * alternative. Other types are returned as parsed.
   */
  public static
  MimeMessage getMimeMessage(InputStream inputStream) throws MessagingException, IOException {
    MimeMessage msg = new MimeMessage(Session.getDefaultInstance(new Properties(), null), inputStream);
    if (!Gatekeeper.MIME_ENSURE_PLAIN_TEXT.isFeatureEnabled()) {
      return msg;
    }
    if (msg.isMimeType(MIMETYPE_HTML)) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "getMimeMessage", 3550, 0,
                        "Converting " + MIMETYPE_HTML + " to " + MIMETYPE_ALTERNATIVE + " and adding " + MIMETYPE_PLAIN + " part");
      }
      Multipart multipart = makeMultipartFromHtml(msg.getContent().toString(), msg.getContentType());
      msg.setContent(multipart);
      // saveChanges updates the message headers, such as Content-Type, to match the new multipart
      // content.
      msg.saveChanges();
    } else if (msg.isMimeType(MIMETYPE_ALTERNATIVE)) {
      Multipart mp = (Multipart)msg.getContent();
      if (ensureMultipartHasTextPlain(mp)) {
        msg.saveChanges();
      }
    } else if (msg.isMimeType(MIMETYPE_MIXED)) {
      Multipart mp = (Multipart)msg.getContent();
      boolean hasTextPlain = false;
      BodyPart bpHtml = null;
      BodyPart bpMPA = null;
      int count = mp.getCount();
      for (int i=0; i<count; ++i) {
        BodyPart bp = mp.getBodyPart(i);
        if (bp.isMimeType(MIMETYPE_PLAIN)) {
            hasTextPlain = true;
            break;
        } else if (bp.isMimeType(MIMETYPE_HTML)) {
            bpHtml = bp;
        } else if (bp.isMimeType(MIMETYPE_ALTERNATIVE)) {
            bpMPA = bp;
        } 
      }
      if (!hasTextPlain) {
        // An existing alternative part is preferred over wrapping a bare HTML part.
        if (bpMPA != null) {
          Multipart mpa = (Multipart)bpMPA.getContent();
          if (ensureMultipartHasTextPlain(mpa)) {
            msg.saveChanges();
          }
        } else if (bpHtml != null){
          Multipart mpa = makeMultipartFromHtml(bpHtml.getContent().toString(), bpHtml.getContentType());
          // The HTML part's content is replaced in place by the new multipart, so the mixed
          // message keeps its other parts in their order.
          bpHtml.setContent(mpa);
          msg.saveChanges();
        }
      }
    }
    else if ( !msg.isMimeType(MIMETYPE_PLAIN) ) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion", "ConvertTSSMime", "getMimeMessage", 3622, 0,
                          "message unmodified, content type: " + msg.getContentType());
      }
    }
    return msg;
  } // getMimeMessage

  /**
   * Returns the content of a message as bytes.
   * @param msg
   * @param charSet charset for string content, UTF-8 if null or empty
   * @return the content bytes
   * @throws java.io.IOException
   * @throws javax.mail.MessagingException
   */
  public static byte[] getMessageContentsAsBytes(Message msg, String charSet)
          throws IOException, MessagingException {
    // A multipart is serialized with its part headers and boundaries, and String content is
    // encoded in charSet. Stream content is copied and the stream closed. Any other content
    // object, such as a nested message, adds nothing and gives an empty array.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Object content = msg.getContent();
    if (content instanceof Multipart) {
      ((Multipart) content).writeTo(baos);
    } else if (content instanceof String) {
      if (charSet == null || charSet.isEmpty()) {
        charSet = "UTF-8"; // assume UTF-8
      }
      baos.write(((String) content).getBytes(charSet));
    } else if (content instanceof InputStream) {
      getContentsFromInputStream(baos, (InputStream) content);
    }
    return baos.toByteArray();
  } // getMessageContentsAsBytes

  /**
   * Copies the stream into the bytes and closes the stream.
   * @param bytes
   * @param is
   * @throws java.io.IOException
   */
  private static void getContentsFromInputStream(ByteArrayOutputStream bytes,
          InputStream is) throws IOException {
    // Copies in 4 KB chunks until read returns -1. An IOException skips the close, so the stream
    // is closed only when the copy succeeds.
    byte[] buffer = new byte[4096];
    int len;
    while ((len = is.read(buffer)) >= 0) {
      bytes.write(buffer, 0, len);
    }
    is.close();
  }
  
} // class ConvertTSSMime
