/*
 * Stand-in for the Domino server's Java API: lotus.domino.MIMEEntity, one part of the MIME tree
 * of a document's MIME item. The item's value (a MIME_PART item of the data store) is the whole
 * tree as MIME text: headers, a blank line, the content (a multipart's children between its
 * boundaries). A part's content is kept in its Content-Transfer-Encoding; content that is not
 * UTF-8 text is stored base64 encoded.
 */
package lotus.domino.local;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import lotus.domino.NotesException;

/**
 * Holds one MIME part as a node of a tree. parse turns CRLF into LF and reads the headers, joining
 * folded lines to the previous header; a multipart body with a boundary is split at its boundary
 * lines into child entities, and any other body is kept as the content bytes; serialize writes the
 * tree back in the same form. Content stays in its transfer encoding, with encoding holding the
 * matching ENC_ constant; decoded() undoes base64 or quoted-printable on reading, while the
 * setters and encodeContent re-encode and rewrite Content-Transfer-Encoding. The parent and
 * children links serve sibling navigation, boundary strings and remove.
 */
class MIMEEntity implements lotus.domino.MIMEEntity {

    private final Document doc;
    private final String itemName;
    private MIMEEntity parent;
    final List<MIMEHeader> headers = new ArrayList<MIMEHeader>();
    private byte[] content = new byte[0];
    private int encoding = ENC_NONE;
    private final List<MIMEEntity> children = new ArrayList<MIMEEntity>();
    private String preamble = "";

    MIMEEntity(Document doc, String itemName, MIMEEntity parent) {
        this.doc = doc;
        this.itemName = itemName;
        this.parent = parent;
    }

    String itemName() {
        return itemName;
    }

    // ---- parsing and writing -----------------------------------------------------------------

    static MIMEEntity parse(Document doc, String itemName, String text) {
        MIMEEntity root = new MIMEEntity(doc, itemName, null);
        root.read(text.replace("\r\n", "\n"));
        return root;
    }

    private void read(String text) {
        int split = text.startsWith("\n") ? 0 : text.indexOf("\n\n");
        String head = (split < 0) ? text : text.substring(0, split);
        String body = (split < 0) ? "" : text.substring(split + (text.startsWith("\n") ? 1 : 2));
        MIMEHeader last = null;
        for (String line : head.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if ((line.startsWith(" ") || line.startsWith("\t")) && null != last) {
                last.append(" " + line.trim());
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            last = new MIMEHeader(this, line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            headers.add(last);
        }
        encoding = encodingOf(headerValue("Content-Transfer-Encoding"));
        String boundary = boundary();
        if (isMultipart() && null != boundary) {
            String marker = "--" + boundary;
            String[] pieces = ("\n" + body).split("\n" + java.util.regex.Pattern.quote(marker), -1);
            preamble = pieces[0].startsWith("\n") ? pieces[0].substring(1) : pieces[0];
            for (int i = 1; i < pieces.length; i++) {
                String p = pieces[i];
                if (p.startsWith("--")) {
                    break;
                }
                p = p.startsWith("\n") ? p.substring(1) : p;
                MIMEEntity child = new MIMEEntity(doc, itemName, this);
                child.read(p);
                children.add(child);
            }
            return;
        }
        content = body.getBytes(StandardCharsets.UTF_8);
    }

    String serialize() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        if (!isMultipart() && !isUtf8(content)) {
            // keep binary content readable in the text file
            byte[] raw = decoded();
            content = Base64.getMimeEncoder().encode(raw);
            encoding = ENC_BASE64;
            setHeader("Content-Transfer-Encoding", "base64");
        }
        for (MIMEHeader h : headers) {
            sb.append(h.name()).append(": ").append(h.value()).append('\n');
        }
        sb.append('\n');
        if (isMultipart()) {
            String boundary = boundary();
            if (null == boundary) {
                boundary = "=_" + dominostub.data.Nsf.newUnid();
                MIMEHeader ct = header("Content-Type");
                ct.setValue(ct.value() + "; boundary=\"" + boundary + "\"");
            }
            sb.append(preamble);
            for (MIMEEntity c : children) {
                sb.append("\n--").append(boundary).append('\n');
                c.write(sb);
            }
            sb.append("\n--").append(boundary).append("--\n");
            return;
        }
        sb.append(new String(content, StandardCharsets.UTF_8));
    }

    private static boolean isUtf8(byte[] b) {
        CharsetDecoder d = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            d.decode(ByteBuffer.wrap(b));
            return true;
        } catch (java.nio.charset.CharacterCodingException e) {
            return false;
        }
    }

    // ---- headers -----------------------------------------------------------------------------

    MIMEHeader header(String name) {
        for (MIMEHeader h : headers) {
            if (h.name().equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    private String headerValue(String name) {
        MIMEHeader h = header(name);
        return null == h ? "" : h.value();
    }

    private void setHeader(String name, String value) {
        MIMEHeader h = header(name);
        if (null == value) {
            headers.remove(h);
            return;
        }
        if (null == h) {
            headers.add(new MIMEHeader(this, name, value));
        } else {
            h.setValue(value);
        }
    }

    private String fullType() {
        String ct = headerValue("Content-Type");
        int semi = ct.indexOf(';');
        String t = (semi < 0 ? ct : ct.substring(0, semi)).trim().toLowerCase(Locale.ENGLISH);
        return t.isEmpty() ? "text/plain" : t;
    }

    private boolean isMultipart() {
        return fullType().startsWith("multipart/");
    }

    private String boundary() {
        MIMEHeader ct = header("Content-Type");
        return null == ct ? null : ct.param("boundary");
    }

    private static int encodingOf(String cte) {
        switch (cte.trim().toLowerCase(Locale.ENGLISH)) {
        case "base64":
            return ENC_BASE64;
        case "quoted-printable":
            return ENC_QUOTED_PRINTABLE;
        case "7bit":
            return ENC_IDENTITY_7BIT;
        case "8bit":
            return ENC_IDENTITY_8BIT;
        case "binary":
            return ENC_IDENTITY_BINARY;
        default:
            return ENC_NONE;
        }
    }

    private static String cteOf(int enc) {
        switch (enc) {
        case ENC_BASE64:
            return "base64";
        case ENC_QUOTED_PRINTABLE:
            return "quoted-printable";
        case ENC_IDENTITY_7BIT:
            return "7bit";
        case ENC_IDENTITY_8BIT:
            return "8bit";
        case ENC_IDENTITY_BINARY:
            return "binary";
        default:
            return null;
        }
    }

    // ---- content -----------------------------------------------------------------------------

    private byte[] decoded() {
        switch (encoding) {
        case ENC_BASE64:
            return Base64.getMimeDecoder().decode(content);
        case ENC_QUOTED_PRINTABLE:
            return QuotedPrintable.decode(content);
        default:
            return content;
        }
    }

    private static byte[] encode(byte[] raw, int enc) {
        switch (enc) {
        case ENC_BASE64:
            return Base64.getMimeEncoder().encode(raw);
        case ENC_QUOTED_PRINTABLE:
            return QuotedPrintable.encode(raw);
        default:
            return raw;
        }
    }

    private Charset charset() {
        MIMEHeader ct = header("Content-Type");
        String cs = (null == ct) ? null : ct.param("charset");
        try {
            return (null == cs || cs.isEmpty()) ? StandardCharsets.UTF_8 : Charset.forName(cs);
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /** The text of the first text/plain part (else of the first text/html part, tags removed). */
    String plainText() {
        MIMEEntity plain = find("text/plain");
        if (null != plain) {
            return new String(plain.decoded(), plain.charset());
        }
        MIMEEntity html = find("text/html");
        if (null != html) {
            return new String(html.decoded(), html.charset()).replaceAll("(?s)<[^>]*>", "").trim();
        }
        return "";
    }

    private MIMEEntity find(String type) {
        if (!isMultipart()) {
            return fullType().equals(type) && !"attachment".equalsIgnoreCase(dispositionType()) ? this : null;
        }
        for (MIMEEntity c : children) {
            MIMEEntity f = c.find(type);
            if (null != f) {
                return f;
            }
        }
        return null;
    }

    private String dispositionType() {
        String d = headerValue("Content-Disposition");
        int semi = d.indexOf(';');
        return (semi < 0 ? d : d.substring(0, semi)).trim();
    }

    private void setContent(byte[] bytes, String contentType, int enc) {
        content = bytes;
        encoding = enc;
        if (null != contentType && !contentType.isEmpty()) {
            setHeader("Content-Type", contentType);
        }
        setHeader("Content-Transfer-Encoding", cteOf(enc));
        children.clear();
    }

    @Override
    public void setContentFromText(lotus.domino.Stream stream, String contentType, int enc) throws NotesException {
        String text = new String(((Stream) stream).bytes(), StandardCharsets.UTF_8);
        setContent(new byte[0], contentType, ENC_NONE);
        byte[] raw = text.getBytes(charset());
        content = encode(raw, enc);
        encoding = enc;
        setHeader("Content-Transfer-Encoding", cteOf(enc));
    }

    /** The stream's bytes are the content as it is in the given encoding. */
    @Override
    public void setContentFromBytes(lotus.domino.Stream stream, String contentType, int enc) throws NotesException {
        setContent(((Stream) stream).bytes(), contentType, enc);
    }

    @Override
    public void encodeContent(int enc) throws NotesException {
        byte[] raw = decoded();
        content = encode(raw, enc);
        encoding = enc;
        setHeader("Content-Transfer-Encoding", cteOf(enc));
    }

    @Override
    public void getContentAsBytes(lotus.domino.Stream stream, boolean decode) throws NotesException {
        stream.write(decode ? decoded() : content);
    }

    @Override
    public String getContentAsText() throws NotesException {
        return new String(decoded(), charset());
    }

    @Override
    public int getEncoding() throws NotesException {
        return encoding;
    }

    @Override
    public String getContentType() throws NotesException {
        String t = fullType();
        int slash = t.indexOf('/');
        return slash < 0 ? t : t.substring(0, slash);
    }

    @Override
    public String getContentSubType() throws NotesException {
        String t = fullType();
        int slash = t.indexOf('/');
        return slash < 0 ? "" : t.substring(slash + 1);
    }

    @Override
    public String getCharset() throws NotesException {
        MIMEHeader ct = header("Content-Type");
        String cs = (null == ct) ? null : ct.param("charset");
        return null == cs ? "" : cs;
    }

    // ---- tree --------------------------------------------------------------------------------

    @Override
    public lotus.domino.MIMEEntity createChildEntity() throws NotesException {
        if (!isMultipart()) {
            setHeader("Content-Type", "multipart/mixed; boundary=\"=_" + dominostub.data.Nsf.newUnid() + "\"");
            setHeader("Content-Transfer-Encoding", null);
            content = new byte[0];
            encoding = ENC_NONE;
        }
        MIMEEntity child = new MIMEEntity(doc, itemName, this);
        children.add(child);
        return child;
    }

    @Override
    public lotus.domino.MIMEEntity getFirstChildEntity() throws NotesException {
        return children.isEmpty() ? null : children.get(0);
    }

    @Override
    public lotus.domino.MIMEEntity getNextSibling() throws NotesException {
        if (null == parent) {
            return null;
        }
        int i = parent.children.indexOf(this);
        return (i >= 0 && i + 1 < parent.children.size()) ? parent.children.get(i + 1) : null;
    }

    @Override
    public String getBoundaryStart() throws NotesException {
        return (null == parent || null == parent.boundary()) ? "" : "--" + parent.boundary();
    }

    @Override
    public String getBoundaryEnd() throws NotesException {
        if (null == parent || null == parent.boundary() || parent.children.indexOf(this) != parent.children.size() - 1) {
            return "";
        }
        return "--" + parent.boundary() + "--";
    }

    @Override
    public String getPreamble() throws NotesException {
        return preamble;
    }

    @Override
    public lotus.domino.MIMEHeader createHeader(String headerName) throws NotesException {
        MIMEHeader h = new MIMEHeader(this, headerName, "");
        headers.add(h);
        return h;
    }

    @Override
    public lotus.domino.MIMEHeader getNthHeader(String headerName) throws NotesException {
        return header(headerName);
    }

    @Override
    public Vector getHeaderObjects() throws NotesException {
        return new Vector<lotus.domino.MIMEHeader>(headers);
    }

    @Override
    public String getHeaders() throws NotesException {
        StringBuilder sb = new StringBuilder();
        for (MIMEHeader h : headers) {
            sb.append(h.name()).append(": ").append(h.value()).append("\r\n");
        }
        return sb.toString();
    }

    @Override
    public void remove() throws NotesException {
        if (null != parent) {
            parent.children.remove(this);
            parent = null;
        } else {
            doc.removeItem(itemName);
        }
    }

    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }

    /** Quoted-printable coding (RFC 2045). */
    static final class QuotedPrintable {

        private QuotedPrintable() {
        }

        static byte[] decode(byte[] in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < in.length; i++) {
                byte b = in[i];
                if (b == '=' && i + 1 < in.length && (in[i + 1] == '\n' || in[i + 1] == '\r')) {
                    i += (in[i + 1] == '\r' && i + 2 < in.length && in[i + 2] == '\n') ? 2 : 1;
                } else if (b == '=' && i + 2 < in.length) {
                    int v = Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16);
                    out.write(v);
                    i += 2;
                } else {
                    out.write(b);
                }
            }
            return out.toByteArray();
        }

        static byte[] encode(byte[] in) {
            StringBuilder sb = new StringBuilder();
            int col = 0;
            for (byte x : in) {
                int b = x & 0xff;
                String piece;
                if (b == '\n') {
                    sb.append('\n');
                    col = 0;
                    continue;
                } else if (b == '\r') {
                    continue;
                } else if ((b >= 33 && b <= 126 && b != '=') || b == ' ' || b == '\t') {
                    piece = String.valueOf((char) b);
                } else {
                    piece = String.format("=%02X", b);
                }
                if (col + piece.length() > 75) {
                    sb.append("=\n");
                    col = 0;
                }
                sb.append(piece);
                col += piece.length();
            }
            return sb.toString().getBytes(StandardCharsets.US_ASCII);
        }
    }
}
