/*
 * Stand-in for the native library travelerca (libtravelerca.so): Notes ID files, encrypted and
 * signed mail, and users' certificates.
 *
 * An ID file here is a text file of lines "Name: <canonical name>" and "Password: <SHA-256 of the
 * password, hex>" (the stand-in's own ID format; it holds no keys). A user's ID is kept in his
 * mail file, attached ($File) to the profile "$ShimmerID" ($UpdatedBy: who put it there), or in the
 * ID vault, the database idvault.nsf (documents of form "IDFile": UserName, the ID attached).
 * Encrypted items are held by the data store in clear, flagged encrypted; opening them takes the
 * user's ID and password. Recipients can get Notes encryption with a "PublicKey" in their Person
 * document and S/MIME encryption with a "userCertificate" (base64 DER).
 */
package travelercastub;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

public final class Security {

    static final String SHIMMER_PROFILE = "$ShimmerID";
    static final String VAULT = "idvault.nsf";
    static final int CMD_READ = 1;
    static final int CMD_ENCRYPT = 2;
    static final int CMD_SIGN = 4;
    static final int CMD_COPY = 8;
    static final int NOTES_ONLY = 0;
    static final int PREFER_SMIME = 1;

    private Security() {
    }

    /** An ID: the name it is for and its password hash; where it is kept. */
    private static final class Id {
        String name;
        String passwordHash;
        Nsf db;
        String unid;
        NoteItem item;
    }

    static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads an ID file's text; null when it is not one. */
    private static Id parse(byte[] data) {
        Id id = new Id();
        for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.startsWith("Name:")) {
                id.name = line.substring(5).trim();
            } else if (line.startsWith("Password:")) {
                id.passwordHash = line.substring(9).trim().toLowerCase(Locale.ENGLISH);
            }
        }
        return (null == id.name || null == id.passwordHash) ? null : id;
    }

    private static byte[] idText(String name, String passwordHash) {
        return ("Notes ID\nName: " + name + "\nPassword: " + passwordHash + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static Id fromItem(Nsf db, Note n, NoteItem i) {
        String v = i.values.get(0).toString();
        int sp = v.indexOf(' ');
        Id id = parse(Base64.getMimeDecoder().decode(sp < 0 ? v : v.substring(0, sp)));
        if (null != id) {
            id.db = db;
            id.unid = n.unid;
            id.item = i;
        }
        return id;
    }

    /** The user's ID: the one in his mail file, else the one in the vault; null when none. */
    private static Id findId(String server, String mailFile, String user) {
        Nsf db = Databases.nsf(server, mailFile);
        if (null != db && db.exists()) {
            Note p = db.profile(SHIMMER_PROFILE, "");
            if (null != p) {
                for (NoteItem i : p.items) {
                    if ("ATTACHMENT".equals(i.type) && !i.values.isEmpty()) {
                        Id id = fromItem(db, p, i);
                        if (null != id) {
                            return id;
                        }
                    }
                }
            }
        }
        return vaultId(user);
    }

    private static Id vaultId(String user) {
        Nsf vault = Nsf.of(VAULT);
        if (null == user || !vault.exists()) {
            return null;
        }
        for (Note n : vault.select(n -> !n.stub && !n.softDeleted && "IDFile".equalsIgnoreCase(n.form()))) {
            if (Names.same(n.text("UserName"), user)) {
                for (NoteItem i : n.items) {
                    if ("ATTACHMENT".equals(i.type) && !i.values.isEmpty()) {
                        Id id = fromItem(vault, n, i);
                        if (null != id) {
                            return id;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** NOERROR when the password opens the user's ID, else ERR_NO_ID_FILE or ERR_BAD_PASSWORD. */
    private static int unlock(String server, String mailFile, String user, String password) {
        String owner = (null != user && user.contains("!!")) ? user.substring(0, user.indexOf("!!")) : user;
        Id id = findId(server, mailFile, owner);
        if (null == id) {
            return Codes.ERR_NO_ID_FILE;
        }
        return (null != password && id.passwordHash.equals(hash(password))) ? Codes.NOERROR : Codes.ERR_BAD_PASSWORD;
    }

    // ---- ID files ----------------------------------------------------------------------------

    public static int jniValidateNotesIdPassword(String token, String server, String mailFile, String user, String password,
            boolean inMemoryIdFile, boolean crossDomain) {
        int rc = Library.check(token);
        return (Codes.NOERROR != rc) ? rc : unlock(server, mailFile, user, password);
    }

    /** 0 when the user's ID is in the ID vault. */
    public static int jniIsUserVaultedUser(String token, String server, String user) {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        return (null == vaultId(user)) ? Codes.ERR_NO_ID_FILE : Codes.NOERROR;
    }

    /** Puts an ID file (read from disk) into the mail file, when the password opens it. */
    public static int jniAttachIdFile(String token, String server, String mailFile, String idFileName, String password,
            boolean inMemoryIdFile) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = Databases.status(server, mailFile);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        File f = new File(idFileName);
        if (!f.isFile()) {
            return Codes.ERR_NOEXIST;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        Id id = parse(data);
        if (null == id) {
            return Codes.ERR_INVALID_PARAM;
        }
        if (!id.passwordHash.equals(hash(password))) {
            return Codes.ERR_BAD_PASSWORD;
        }
        store(Databases.nsf(server, mailFile), id.name, data);
        return Codes.NOERROR;
    }

    private static void store(Nsf db, String name, byte[] data) throws IOException {
        Note p = db.profile(SHIMMER_PROFILE, "", true);
        db.change(d -> {
            Note n = d.noteMap().get(p.unid.toUpperCase(Locale.ENGLISH));
            n.removeItems("$File");
            n.removeItems("$UpdatedBy");
            NoteItem file = new NoteItem("$File", "ATTACHMENT");
            file.values.add(Base64.getEncoder().encodeToString(data) + " user.id");
            n.items.add(file);
            NoteItem by = new NoteItem("$UpdatedBy", "NAMES");
            by.values.add(name);
            n.items.add(by);
            n.modified = Math.max(System.currentTimeMillis(), n.modified + 1);
        });
    }

    /** Changes the password of the user's ID, where the ID is kept. */
    public static int jniSetIdFilePassword(String token, String server, String mailFile, String userCN, String currentPassword,
            String newPassword, boolean inMemoryIdFile) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Id id = findId(server, mailFile, userCN);
        if (null == id) {
            return Codes.ERR_NO_ID_FILE;
        }
        if (!id.passwordHash.equals(hash(currentPassword))) {
            return Codes.ERR_BAD_PASSWORD;
        }
        byte[] data = idText(id.name, hash(newPassword));
        String fileName = id.item.values.get(0).toString().replaceFirst("^\\S*\\s?", "");
        id.db.change(d -> {
            Note n = d.noteMap().get(id.unid.toUpperCase(Locale.ENGLISH));
            for (NoteItem i : n.items) {
                if (i.name.equals(id.item.name) && i.values.equals(id.item.values)) {
                    i.values.set(0, Base64.getEncoder().encodeToString(data) + " " + fileName);
                }
            }
            n.modified = Math.max(System.currentTimeMillis(), n.modified + 1);
        });
        return Codes.NOERROR;
    }

    /** Removes the user's ID from his mail file (the profile $ShimmerID). */
    public static int jniShimmerProfileDelete(String token, String loginUserCN, String server, String mailFile) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = Databases.status(server, mailFile);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = Databases.nsf(server, mailFile);
        Note p = db.profile(SHIMMER_PROFILE, "");
        if (null != p) {
            db.purge(p.unid);
        }
        return Codes.NOERROR;
    }

    // ---- encrypted and signed mail -----------------------------------------------------------

    /**
     * Works on an encrypted or to-be-encrypted note with the user's ID (its password given): READ
     * puts the encrypted items' values on the DCADocument; COPY makes a decrypted copy of the note
     * and gives its universal id (setReturnUnid); ENCRYPT and SIGN encrypt and sign the note's
     * items for sending.
     */
    public static int jniProcessEncryptedNote(String token, int command, Object dcaDoc, String userName, String password,
            boolean inMemoryIdFile, boolean crossDomain) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Note n = Bodies.note(dcaDoc);
        if (null == n) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        String server = (String) Calls.call(dcaDoc, "getServer");
        String path = (String) Calls.call(dcaDoc, "getDatabase");
        rc = unlock(server, path, userName, password);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = Databases.nsf(server, path);
        if (0 != (command & CMD_READ)) {
            for (NoteItem i : n.items) {
                if (i.encrypted && !i.values.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (Object v : i.values) {
                        sb.append(sb.length() > 0 ? "," : "").append(Directory.text(v));
                    }
                    Calls.call(dcaDoc, "setTextField", i.name, sb.toString());
                }
            }
            boolean signed = false;
            for (NoteItem i : n.items) {
                signed |= i.signed;
            }
            Calls.call(dcaDoc, "setSigned", Boolean.valueOf(signed));
        }
        if (0 != (command & CMD_COPY)) {
            Note copy = n.copy();
            copy.unid = Nsf.newUnid();
            copy.noteId = 0;
            copy.folders.clear();
            long now = System.currentTimeMillis();
            copy.created = now;
            copy.modified = now;
            for (NoteItem i : copy.items) {
                i.encrypted = false;
            }
            Note stored = db.save(copy);
            Calls.call(dcaDoc, "setReturnUnid", stored.unid);
        }
        if (0 != (command & (CMD_ENCRYPT | CMD_SIGN))) {
            db.change(d -> {
                Note m = d.noteMap().get(n.unid.toUpperCase(Locale.ENGLISH));
                for (NoteItem i : m.items) {
                    boolean content = "Body".equalsIgnoreCase(i.name) || "ATTACHMENT".equals(i.type);
                    if (0 != (command & CMD_ENCRYPT) && content) {
                        i.encrypted = true;
                    }
                    if (0 != (command & CMD_SIGN) && (content || "Subject".equalsIgnoreCase(i.name))) {
                        i.signed = true;
                    }
                }
                m.modified = Math.max(System.currentTimeMillis(), m.modified + 1);
            });
        }
        return Codes.NOERROR;
    }

    /**
     * Sorts the recipients of an encrypted message (Notes name to Internet address) into those
     * that get Notes encryption, those that get S/MIME and those that cannot be encrypted for.
     */
    public static int jniValidateEncryptionRecipients(String token, Object dcaDoc, Map<String, String> recipients, int encryptionType,
            String userName, String password, boolean inMemoryIdFile, boolean crossDomain) {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = unlock((String) Calls.call(dcaDoc, "getServer"), (String) Calls.call(dcaDoc, "getDatabase"), userName, password);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        for (Map.Entry<String, String> r : recipients.entrySet()) {
            Note p = Directory.person(r.getKey());
            if (null == p && null != r.getValue()) {
                p = Directory.person(r.getValue());
            }
            boolean notes = null != p && !p.text("PublicKey").isEmpty();
            boolean smime = null != p && !p.text("userCertificate").isEmpty();
            if (notes && (PREFER_SMIME != encryptionType || !smime)) {
                Calls.call(dcaDoc, "addNotesRecipient", r.getKey());
            } else if (smime && NOTES_ONLY != encryptionType) {
                Calls.call(dcaDoc, "addSmimeRecipient", null == r.getValue() ? r.getKey() : r.getValue());
            } else {
                Calls.call(dcaDoc, "addFailedRecipient", r.getKey(), Integer.valueOf(null == p ? Codes.ERR_NOTE_NOT_FOUND : Codes.ERR_ITEM_NOT_FOUND));
            }
        }
        return Codes.NOERROR;
    }

    /** The S/MIME certificate of a Person document (by note id in a directory). */
    public static int jniGetUserCertificates(int noteId, String server, String path, Object certificate) {
        int rc = Databases.status(server, path);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Note p = Databases.liveNote(Databases.nsf(server, path), noteId);
        if (null == p) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        if (p.text("userCertificate").isEmpty()) {
            return Codes.ERR_ITEM_NOT_FOUND;
        }
        Calls.call(certificate, "setCertificate", (Object) Base64.getMimeDecoder().decode(p.text("userCertificate")));
        return Codes.NOERROR;
    }
}
