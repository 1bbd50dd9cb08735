/*
 * Stand-in for the native library travelerca (libtravelerca.so): document bodies, attachments and
 * MIME. It converts a body (rich text, held as its plain text, or MIME, held as its RFC 822 text)
 * to HTML or plain text for the product's DCADocument, lists and streams attachments ($FILE
 * items and MIME parts with a file name), reads items as summary values, streams a whole message
 * as MIME and writes a MIME message into a document, and encodes names in LMBCS.
 *
 * An attachment's object id is the CRC-32 of its item value (the data store keeps no object ids):
 * it stays the same as long as the attachment does. MIME parts with a file name get the CRC-32 of
 * their content and name.
 */
package travelercastub;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;
import dominostub.data.Stamp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.zip.CRC32;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;

/**
 * Most public jni methods first check the session token with Library.check and return its code
 * unless it is NOERROR. Those that work on a note then look it up through Databases and answer the
 * caller's DCADocument or connector by reflective calls through Calls. Attachments are rebuilt
 * from the note's items on every call: $FILE values are base64 data, then a space, then the file
 * name, and MIME bodies are parsed again each time. Writes run inside db.change, which fetches the
 * note again from noteMap by its upper-cased universal id; a write that changes the note sets its
 * modified time to at least one millisecond past the old one. Streaming methods send up to CHUNK
 * bytes at a time and check the token again before each chunk, cancelling when that check fails.
 */
public final class Bodies {

    private static final javax.mail.Session MAIL = javax.mail.Session.getInstance(new Properties());
    private static final int CHUNK = 16 * 1024;

    /** An attachment of a document: its name, content type, data and object id. */
    static final class Attachment {
        final String name;
        final String contentType;
        final byte[] data;
        final int objectId;
        final boolean inline;
        final String contentId;

        Attachment(String name, String contentType, byte[] data, int objectId, boolean inline, String contentId) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
            this.objectId = objectId;
            this.inline = inline;
            this.contentId = contentId;
        }
    }

    private Bodies() {
    }

    static int crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return (int) c.getValue();
    }

    /** The note a DCADocument is about (by note id, else by universal id); null when it is not there. */
    static Note note(Object dcaDoc) {
        String server = (String) Calls.call(dcaDoc, "getServer");
        String path = (String) Calls.call(dcaDoc, "getDatabase");
        Nsf db = Databases.nsf(server, path);
        if (null == db || !db.exists()) {
            return null;
        }
        int noteId = ((Integer) Calls.call(dcaDoc, "getNoteId")).intValue();
        String guid = (String) Calls.call(dcaDoc, "getGuid");
        Note n = (0 != noteId) ? db.noteById(noteId) : (null == guid || guid.isEmpty()) ? null : db.note(guid);
        return (null == n || n.stub) ? null : n;
    }

    /** Keeps the note open for the session until jniCloseNote. */
    private static void open(String token, Object dcaDoc, Note n) {
        Library.Session s = Library.session(token);
        synchronized (s) {
            s.openNote = new String[] { Calls.call(dcaDoc, "getServer") + "!!" + Calls.call(dcaDoc, "getDatabase"), n.unid };
        }
    }

    // ---- MIME --------------------------------------------------------------------------------

    static MimeMessage parse(String rfc822) throws MessagingException {
        return new MimeMessage(MAIL, new ByteArrayInputStream(rfc822.replace("\r\n", "\n").replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean isMime(NoteItem i) {
        return null != i && "MIME_PART".equals(i.type) && !i.values.isEmpty();
    }

    /** The first text part of that subtype (plain, html) of a MIME part, or null. */
    private static String text(Part p, String subtype) throws MessagingException, IOException {
        if (p.isMimeType("text/" + subtype) && !Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) {
            Object c = p.getContent();
            return (c instanceof String) ? (String) c : new String(bytes((InputStream) c), StandardCharsets.UTF_8);
        }
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String t = text(mp.getBodyPart(i), subtype);
                if (null != t) {
                    return t;
                }
            }
        }
        return null;
    }

    private static void mimeAttachments(Part p, List<Attachment> found) throws MessagingException, IOException {
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                mimeAttachments(mp.getBodyPart(i), found);
            }
            return;
        }
        String name = p.getFileName();
        if (null == name) {
            return;
        }
        name = MimeUtility.decodeText(name);
        byte[] data = bytes(p.getInputStream());
        byte[] id = (name + data.length).getBytes(StandardCharsets.UTF_8);
        CRC32 c = new CRC32();
        c.update(data);
        c.update(id);
        String[] cid = p.getHeader("Content-ID");
        found.add(new Attachment(name, p.getContentType().split(";")[0].trim(), data, (int) c.getValue(),
                Part.INLINE.equalsIgnoreCase(p.getDisposition()), null == cid ? null : cid[0]));
    }

    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[CHUNK];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The attachments of a note: its $FILE items, then the named parts of its MIME bodies. */
    static List<Attachment> attachments(Note n) {
        List<Attachment> found = new ArrayList<Attachment>();
        for (NoteItem i : n.items) {
            if ("ATTACHMENT".equals(i.type) && !i.values.isEmpty()) {
                String v = i.values.get(0).toString();
                int sp = v.indexOf(' ');
                String name = sp < 0 ? "" : v.substring(sp + 1);
                found.add(new Attachment(name, contentType(name), Base64.getMimeDecoder().decode(sp < 0 ? v : v.substring(0, sp)),
                        crc(v.getBytes(StandardCharsets.UTF_8)), false, null));
            } else if (isMime(i)) {
                try {
                    mimeAttachments(parse(i.values.get(0).toString()), found);
                } catch (MessagingException | IOException e) {
                    Library.trace(1, "attachments", "MIME of " + n.unid + " cannot be read: " + e);
                }
            }
        }
        return found;
    }

    static String contentType(String fileName) {
        String t = java.net.URLConnection.guessContentTypeFromName(fileName);
        return (null == t) ? "application/octet-stream" : t;
    }

    // ---- text and HTML -----------------------------------------------------------------------

    static String html(String text) {
        StringBuilder sb = new StringBuilder("<html><body>");
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\r':
                break;
            case '\n':
                sb.append("<br>\n");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.append("</body></html>").toString();
    }

    static String plain(String html) {
        String t = html.replaceAll("(?is)<(script|style|head)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n").replaceAll("<[^>]*>", "");
        return t.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&amp;", "&").trim();
    }

    /**
     * Converts a body item (the DCADocument's item name, else Body) to what the document wants:
     * HTML under the item's name, plain text under Body_PLAIN; the attachments too when it wants
     * them. Bodies longer than NTS_BODY_THRESHOLD (notes.ini, bytes) are cut there.
     */
    public static int jniConvertBodyToHtml(String token, Object dcaDoc) throws MessagingException, IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Note n = note(dcaDoc);
        if (null == n) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        open(token, dcaDoc, n);
        String itemName = (String) Calls.call(dcaDoc, "getItemName");
        if (null == itemName || itemName.isEmpty()) {
            itemName = "Body";
        }
        NoteItem item = n.item(itemName);
        if (null == item || item.values.isEmpty()) {
            return Codes.ERR_ITEM_NOT_FOUND;
        }
        String html;
        String plain;
        boolean mime = isMime(item);
        if (mime) {
            MimeMessage m = parse(item.values.get(0).toString());
            String h = text(m, "html");
            String p = text(m, "plain");
            html = (null != h) ? h : html(null == p ? "" : p);
            plain = (null != p) ? p : plain(null == h ? "" : h);
        } else {
            StringBuilder sb = new StringBuilder();
            for (Object v : item.values) {
                sb.append(sb.length() > 0 ? "\n" : "").append(Directory.text(v));
            }
            plain = sb.toString();
            html = html(plain);
        }
        long limit = 20L * 1024 * 1024;
        try {
            String v = Library.setting("NTS_BODY_THRESHOLD");
            limit = (null == v) ? limit : Long.parseLong(v);
        } catch (NumberFormatException e) {
            // the default stays
        }
        Calls.call(dcaDoc, "setMimeProcessedBody", Boolean.valueOf(mime));
        Calls.call(dcaDoc, "setMime", Boolean.valueOf(mime));
        if (Boolean.TRUE.equals(Calls.call(dcaDoc, "wantsHtmlBody"))) {
            Calls.call(dcaDoc, "setTextField", itemName, html.length() > limit ? html.substring(0, (int) limit) : html);
            Calls.call(dcaDoc, "setGotHtmlBody", Boolean.TRUE);
        }
        if (Boolean.TRUE.equals(Calls.call(dcaDoc, "wantsPlainTextBody"))) {
            Calls.call(dcaDoc, "setTextField", "Body_PLAIN", plain.length() > limit ? plain.substring(0, (int) limit) : plain);
        }
        if (Boolean.TRUE.equals(Calls.call(dcaDoc, "wantsAttachments"))) {
            addAttachments(dcaDoc, n, false);
        }
        return Codes.NOERROR;
    }

    /** Adds the note's attachments to the DCADocument; with data, those within its size limits. */
    private static void addAttachments(Object dcaDoc, Note n, boolean withData) {
        int maxAdmin = ((Integer) Calls.call(dcaDoc, "getMaxSizeAttachmentAdmin")).intValue();
        int maxUser = ((Integer) Calls.call(dcaDoc, "getMaxSizeAttachmentUser")).intValue();
        long total = 0;
        for (Attachment a : attachments(n)) {
            Object att = Calls.call(dcaDoc, "addAttachmentObj", a.name, a.name, Integer.valueOf(a.objectId), n.unid, a.contentType,
                    Integer.valueOf(a.data.length), a.inline ? "inline" : "attachment", a.contentId);
            if (withData && null != att) {
                total += a.data.length;
                if ((maxAdmin <= 0 || a.data.length <= maxAdmin) && (maxUser <= 0 || total <= maxUser)) {
                    Calls.call(att, "setData", (Object) a.data);
                }
            }
        }
        Calls.call(dcaDoc, "setRetrievedAttachments", Boolean.TRUE);
    }

    /**
     * Reads one item of a note as a summary value into the DCADocument (under the item's name): text
     * values joined by commas, times as seconds since 1970; @@OIDModDate@@ is the note's modified
     * time. The note stays open for the session.
     */
    public static int jniGetFieldAsSummary(String token, Object dcaDoc) {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Note n = note(dcaDoc);
        if (null == n) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        open(token, dcaDoc, n);
        String itemName = (String) Calls.call(dcaDoc, "getItemName");
        String value;
        if ("@@OIDModDate@@".equals(itemName)) {
            value = Long.toString(n.modified / 1000);
        } else {
            NoteItem item = n.item(itemName);
            if (null == item || item.values.isEmpty()) {
                return Codes.ERR_ITEM_NOT_FOUND;
            }
            StringBuilder sb = new StringBuilder();
            for (Object v : item.values) {
                sb.append(sb.length() > 0 ? "," : "").append(v instanceof Stamp ? Long.toString(((Stamp) v).millis / 1000) : Directory.text(v));
            }
            value = sb.toString();
        }
        return ((Integer) Calls.call(dcaDoc, "setTextField", itemName, value)).intValue();
    }

    // ---- attachments -------------------------------------------------------------------------

    /** Lists the attachments of the DCADocument's note on it, with the data of those within its limits. */
    public static int jniGetAttachmentData(String token, Object dcaDoc) {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Note n = note(dcaDoc);
        if (null == n) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        addAttachments(dcaDoc, n, true);
        return Codes.NOERROR;
    }

    private static Attachment find(Note n, int objectId, String fileName) {
        for (Attachment a : attachments(n)) {
            if ((0 != objectId && a.objectId == objectId) || (0 == objectId && a.name.equals(fileName))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Streams an attachment to the connector (or only gives its name, type and size when the
     * connector asks for the meta data).
     */
    public static int jniStreamAttachment(String token, Object connector, boolean inMemoryIdFile, boolean crossDomain) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = Databases.nsf((String) Calls.call(connector, "getServer"), (String) Calls.call(connector, "getDatabase"));
        if (null == db || !db.exists()) {
            return Codes.ERR_NOEXIST;
        }
        Note n = db.note((String) Calls.call(connector, "getReferenceUnid"));
        if (null == n || n.stub) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        Attachment a = find(n, ((Integer) Calls.call(connector, "getReferenceObjectId")).intValue(),
                (String) Calls.call(connector, "getReferenceFileName"));
        if (null == a) {
            return Codes.ERR_ITEM_NOT_FOUND;
        }
        Calls.call(connector, "setFileName", a.name);
        Calls.call(connector, "setContentType", a.contentType);
        Calls.call(connector, "setFileSize", Long.valueOf(a.data.length));
        if (0 == ((Integer) Calls.call(connector, "getAction")).intValue()) {
            for (int off = 0; off < a.data.length; off += CHUNK) {
                if (Codes.NOERROR != Library.check(token)) {
                    return Codes.ERR_CANCEL;
                }
                Calls.call(connector, "write", a.data, Integer.valueOf(off), Integer.valueOf(Math.min(CHUNK, a.data.length - off)));
            }
            Calls.call(connector, "flush");
        }
        return Codes.NOERROR;
    }

    /** The file name of the attachment with that object id, or null. */
    public static String jniGetAttachmentFileName(String token, String server, String path, String unid, int objectId) {
        Nsf db = Databases.nsf(server, path);
        Note n = (null == db || !db.exists() || null == unid) ? null : db.note(unid);
        Attachment a = (null == n || n.stub) ? null : find(n, objectId, null);
        return (null == a) ? null : a.name;
    }

    /** Attaches a file (the data, size bytes of it) to a document given by universal id. */
    public static int jniPutAttachment(String token, String server, String path, String unid, byte[] data, long size, String fileName)
            throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = Databases.status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = Databases.nsf(server, path);
        Note n = db.note(unid);
        if (null == n || n.stub) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        byte[] content = java.util.Arrays.copyOf(data, (int) Math.min(size, data.length));
        db.change(d -> {
            Note m = d.noteMap().get(n.unid.toUpperCase(Locale.ENGLISH));
            NoteItem file = new NoteItem("$FILE", "ATTACHMENT");
            file.summary = false;
            file.values.add(Base64.getEncoder().encodeToString(content) + " " + fileName);
            m.items.add(file);
            m.modified = Math.max(System.currentTimeMillis(), m.modified + 1);
        });
        return Codes.NOERROR;
    }

    /** Removes the file attachments of a document given by universal id. */
    public static int jniClearAttachments(String token, String server, String path, String unid) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = Databases.status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = Databases.nsf(server, path);
        Note n = db.note(unid);
        if (null == n || n.stub) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        db.change(d -> {
            Note m = d.noteMap().get(n.unid.toUpperCase(Locale.ENGLISH));
            if (m.items.removeIf(i -> "ATTACHMENT".equals(i.type))) {
                m.modified = Math.max(System.currentTimeMillis(), m.modified + 1);
            }
        });
        return Codes.NOERROR;
    }

    /** Copies a rich text item from one note of a database to another. */
    public static int jniCopyRichTextItem(String token, String server, String path, int fromNoteId, int toNoteId, String itemName)
            throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = Databases.status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = Databases.nsf(server, path);
        Note from = Databases.liveNote(db, fromNoteId);
        Note to = Databases.liveNote(db, toNoteId);
        if (null == from || null == to) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        NoteItem item = from.item(itemName);
        if (null == item) {
            return Codes.ERR_ITEM_NOT_FOUND;
        }
        db.change(d -> {
            Note m = d.noteMap().get(to.unid.toUpperCase(Locale.ENGLISH));
            m.removeItems(itemName);
            m.items.add(item.copy(item.name));
            m.modified = Math.max(System.currentTimeMillis(), m.modified + 1);
        });
        return Codes.NOERROR;
    }

    // ---- whole messages ----------------------------------------------------------------------

    private static String addresses(Note n, String item) {
        StringBuilder sb = new StringBuilder();
        for (String name : Directory.values(n, item)) {
            StringBuilder address = new StringBuilder();
            if (0 != Directory.jniConvertFullNameToInternetAddress(name, address)) {
                address.append(name);
            }
            sb.append(sb.length() > 0 ? ", " : "").append(address);
        }
        return sb.toString();
    }

    /** A note as an RFC 822 message: headers from its items, its MIME body (or its text) and its file attachments. */
    static byte[] message(Note n) throws IOException {
        StringBuilder h = new StringBuilder();
        String from = n.text("INetFrom").isEmpty() ? addresses(n, n.text("Principal").isEmpty() ? "From" : "Principal") : n.text("INetFrom");
        if (!from.isEmpty()) {
            h.append("From: ").append(from).append("\r\n");
        }
        String[][] recipients = { { "To", "SendTo" }, { "Cc", "CopyTo" } };
        for (String[] r : recipients) {
            String a = addresses(n, r[1]);
            if (!a.isEmpty()) {
                h.append(r[0]).append(": ").append(a).append("\r\n");
            }
        }
        h.append("Subject: ").append(MimeUtility.encodeText(n.text("Subject"), "UTF-8", "B")).append("\r\n");
        NoteItem posted = n.item("PostedDate");
        long date = (null != posted && !posted.values.isEmpty() && posted.values.get(0) instanceof Stamp) ? ((Stamp) posted.values.get(0)).millis : n.modified;
        h.append("Date: ").append(new javax.mail.internet.MailDateFormat().format(new java.util.Date(date))).append("\r\n");
        if (!n.text("$MessageID").isEmpty()) {
            h.append("Message-ID: ").append(n.text("$MessageID")).append("\r\n");
        }
        h.append("MIME-Version: 1.0\r\n");
        NoteItem body = n.item("Body");
        List<NoteItem> files = new ArrayList<NoteItem>();
        for (NoteItem i : n.items) {
            if ("ATTACHMENT".equals(i.type) && !i.values.isEmpty()) {
                files.add(i);
            }
        }
        String content;
        if (isMime(body) && files.isEmpty()) {
            content = body.values.get(0).toString().replace("\r\n", "\n").replace("\n", "\r\n");
        } else {
            String first = isMime(body) ? body.values.get(0).toString().replace("\r\n", "\n").replace("\n", "\r\n")
                    : "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n"
                            + (null == body ? "" : Directory.text(body.values.isEmpty() ? "" : body.values.get(0))).replace("\n", "\r\n");
            if (files.isEmpty()) {
                content = first;
            } else {
                String boundary = "=_mixed_" + n.unid;
                StringBuilder sb = new StringBuilder("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n");
                sb.append("--").append(boundary).append("\r\n").append(first).append("\r\n");
                for (NoteItem f : files) {
                    String v = f.values.get(0).toString();
                    int sp = v.indexOf(' ');
                    String name = sp < 0 ? "" : v.substring(sp + 1);
                    sb.append("--").append(boundary).append("\r\nContent-Type: ").append(contentType(name)).append("; name=\"").append(name)
                            .append("\"\r\nContent-Disposition: attachment; filename=\"").append(name)
                            .append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n");
                    String b64 = Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(sp < 0 ? v : v.substring(0, sp)));
                    for (int i = 0; i < b64.length(); i += 76) {
                        sb.append(b64, i, Math.min(b64.length(), i + 76)).append("\r\n");
                    }
                }
                sb.append("--").append(boundary).append("--\r\n");
                content = sb.toString();
            }
        }
        return (h + content).getBytes(StandardCharsets.UTF_8);
    }

    /** Streams a whole message (the connector's document) as MIME to the connector. */
    public static int jniMimeStreamRead(String token, Object connector) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = Databases.nsf((String) Calls.call(connector, "getServer"), (String) Calls.call(connector, "getDatabase"));
        Note n = (null == db || !db.exists()) ? null : db.note((String) Calls.call(connector, "getUnid"));
        if (null == n || n.stub) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        byte[] m = message(n);
        for (int off = 0; off < m.length; off += CHUNK) {
            if (Codes.NOERROR != Library.check(token) || Boolean.TRUE.equals(Calls.call(connector, "isDone"))) {
                Calls.call(connector, "flush", Integer.valueOf(Codes.ERR_CANCEL));
                return Codes.ERR_CANCEL;
            }
            Calls.call(connector, "write", m, Integer.valueOf(off), Integer.valueOf(Math.min(CHUNK, m.length - off)));
        }
        Calls.call(connector, "flush", Integer.valueOf(Codes.NOERROR));
        return Codes.NOERROR;
    }

    /**
     * Writes a MIME message (the body the MIMEStreamUtil hands out) into its document: the
     * recipients (SendTo, CopyTo, BlindCopyTo), the subject when the document has none, and the
     * MIME content as its Body.
     */
    public static int jniMimeStreamWrite(String token, Object body) throws IOException, MessagingException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = Databases.status((String) Calls.call(body, "getServer"), (String) Calls.call(body, "getDatabase"));
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk; null != (chunk = (byte[]) Calls.call(body, "getNextChunk", Integer.valueOf(CHUNK)));) {
            all.write(chunk);
        }
        Nsf db = Databases.nsf((String) Calls.call(body, "getServer"), (String) Calls.call(body, "getDatabase"));
        Note n = db.note((String) Calls.call(body, "getUnid"));
        if (null == n || n.stub) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        String raw = new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
        MimeMessage m = new MimeMessage(MAIL, new ByteArrayInputStream(all.toByteArray()));
        int split = raw.indexOf("\r\n\r\n") >= 0 ? raw.indexOf("\r\n\r\n") : raw.indexOf("\n\n");
        StringBuilder content = new StringBuilder();
        for (String header : (split < 0 ? raw : raw.substring(0, split)).split("\r?\n(?![ \t])")) {
            if (header.toLowerCase(Locale.ENGLISH).startsWith("content-")) {
                content.append(header.replaceAll("\r?\n", "\n")).append('\n');
            }
        }
        if (0 == content.length()) {
            content.append("Content-Type: text/plain; charset=us-ascii\n");
        }
        content.append('\n').append(split < 0 ? "" : raw.substring(split).replaceFirst("^(\r?\n)+", "").replace("\r\n", "\n"));
        String mimeBody = new String(content.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        String subject = m.getSubject();
        List<String[]> recipients = new ArrayList<String[]>();
        for (String[] r : new String[][] { { "SendTo", "To" }, { "CopyTo", "Cc" }, { "BlindCopyTo", "Bcc" } }) {
            String[] h = m.getHeader(r[1]);
            recipients.add(new String[] { r[0], null == h ? "" : String.join(",", h) });
        }
        db.change(d -> {
            Note t = d.noteMap().get(n.unid.toUpperCase(Locale.ENGLISH));
            for (String[] r : recipients) {
                t.removeItems(r[0]);
                NoteItem item = new NoteItem(r[0], "NAMES");
                try {
                    for (InternetAddress a : InternetAddress.parseHeader(r[1], false)) {
                        item.values.add(a.toUnicodeString());
                    }
                } catch (AddressException e) {
                    throw new IOException("Recipients cannot be read: " + r[1], e);
                }
                if (!item.values.isEmpty()) {
                    t.items.add(item);
                }
            }
            if (null == t.item("Subject") && null != subject) {
                NoteItem s = new NoteItem("Subject", "TEXT");
                s.values.add(subject);
                t.items.add(s);
            }
            t.removeItems("Body");
            NoteItem b = new NoteItem("Body", "MIME_PART");
            b.summary = false;
            b.values.add(mimeBody);
            t.items.add(b);
            for (String[] flag : new String[][] { { "$NoteHasNativeMIME", "1" }, { "MIME_Version", "1.0" } }) {
                t.removeItems(flag[0]);
                NoteItem f = new NoteItem(flag[0], "TEXT");
                f.values.add(flag[1]);
                t.items.add(f);
            }
            t.modified = Math.max(System.currentTimeMillis(), t.modified + 1);
        });
        return Codes.NOERROR;
    }

    /** A parameter of a MIME header value (e.g. charset of a Content-Type), or null. */
    public static String jniGetMimeHeaderParamValue(String fullHeader, String paramName) {
        int semi = (null == fullHeader) ? -1 : fullHeader.indexOf(';');
        if (semi < 0 || null == paramName) {
            return null;
        }
        try {
            return new ParameterList(fullHeader.substring(semi)).get(paramName);
        } catch (javax.mail.internet.ParseException e) {
            return null;
        }
    }

    /** 1 when the document's body is an S/MIME signed or encrypted message, else 0. */
    public static int jniIsSMIMESignedOrSealed(String token, Object dcaDoc) throws MessagingException {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Note n = note(dcaDoc);
        if (null == n) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        NoteItem body = n.item("Body");
        if (!isMime(body)) {
            return 0;
        }
        MimeMessage m = parse(body.values.get(0).toString());
        boolean smime = m.isMimeType("multipart/signed") || m.isMimeType("application/pkcs7-mime") || m.isMimeType("application/x-pkcs7-mime");
        Calls.call(dcaDoc, "setSMIMESigned", Boolean.valueOf(m.isMimeType("multipart/signed")
                || (smime && "signed-data".equalsIgnoreCase(new javax.mail.internet.ContentType(m.getContentType()).getParameter("smime-type")))));
        Calls.call(dcaDoc, "setSMIMEEncrypted", Boolean.valueOf(smime && !m.isMimeType("multipart/signed")
                && !"signed-data".equalsIgnoreCase(new javax.mail.internet.ContentType(m.getContentType()).getParameter("smime-type"))));
        return smime ? 1 : 0;
    }

    // ---- LMBCS -------------------------------------------------------------------------------

    /**
     * Writes each key in LMBCS followed by a zero byte: ASCII as is, any other character as the
     * LMBCS Unicode group (0x14) and its UTF-16 code unit, high byte first.
     */
    public static int jniCreateLMBCSByteArray(Set<String> keys, ByteArrayOutputStream out) {
        for (String key : keys) {
            for (char c : key.toCharArray()) {
                if (c > 0 && c < 0x80) {
                    out.write(c);
                } else {
                    out.write(0x14);
                    out.write(c >> 8);
                    out.write(c & 0xff);
                }
            }
            out.write(0);
        }
        return Codes.NOERROR;
    }

    /** The names of a list of LMBCS strings each ended by a zero byte. */
    static List<String> fromLmbcs(byte[] b, int length) {
        List<String> names = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(length, b.length); i++) {
            int c = b[i] & 0xff;
            if (0 == c) {
                if (sb.length() > 0) {
                    names.add(sb.toString());
                }
                sb.setLength(0);
            } else if (0x14 == c && i + 2 < b.length) {
                sb.append((char) (((b[i + 1] & 0xff) << 8) | (b[i + 2] & 0xff)));
                i += 2;
            } else {
                sb.append((char) c);
            }
        }
        if (sb.length() > 0) {
            names.add(sb.toString());
        }
        return names;
    }
}
