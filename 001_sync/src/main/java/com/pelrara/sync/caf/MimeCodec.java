package com.pelrara.sync.caf;

import com.pelrara.sync.TSS.Action.ActionConstants.SyncProtocol;
import com.pelrara.sync.servlet.StreamedDataInfo;
import com.pelrara.sync.util.Base64;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimePart;

/**
 * MimeCodec
 *
 * MIME helpers for attachments: the part boundaries of an item's MIME body, the base64 body of
 * an attachment part, and the classification of the parts of a MIME message sent by a device
 * (multipart container, email body text, object embedded in the HTML body).
 */
public final class MimeCodec {

	/** Length of a base64 line in a MIME body, without its CRLF. */
	private static final int BASE64_LINE_LENGTH = 76;

	private MimeCodec() {
	}

	/**
	 * The boundary of the item's MIME body, the same as getSeparator((short) 0, lguid).
	 *
	 * @param lguid the item's LGUID, which keeps the boundary unique to the item
	 */
	public static String getSeparator(long lguid) {
		return getSeparator((short) 0, lguid, 0);
	}

	/**
	 * The boundary of one multipart level of the item's MIME body.
	 *
	 * @param mimePartType 0 for the item's single multipart (SyncML), 1 multipart/mixed,
	 *        2 multipart/alternative, 3 multipart/related
	 * @param lguid the item's LGUID
	 */
	public static String getSeparator(short mimePartType, long lguid) {
		return getSeparator(mimePartType, lguid, 0);
	}

	/**
	 * The boundary of one multipart level of the item's MIME body, for a multipart of the same
	 * type nested at the given depth (0 for the outer one), so that nested parts of one type get
	 * distinct boundaries.
	 */
	public static String getSeparator(short mimePartType, long lguid, int depth) {
		StringBuilder sb = new StringBuilder(40);
		// For example, type 2, LGUID 1234 and depth 0 give "----_Part_2_1234"; depth 1 gives
		// "----_Part_2_1234.1".
		sb.append("----_Part_").append(mimePartType).append('_').append(lguid); //$NON-NLS-1$
		// Depth 0, or a negative depth, adds no suffix.
		if (depth > 0)
			sb.append('.').append(depth);
		return sb.toString();
	}

	/**
	 * Writes the attachment's data base64 encoded.
	 *
	 * @param attachment the attachment whose data is written
	 * @param session the session, which decides whether the data may be streamed
	 * @param buffer where the text is appended
	 * @param header write the "Content-Transfer-Encoding: base64" header and the blank line that
	 *        ends the headers of a MIME part
	 * @param lineBreaks break the text into MIME lines of 76 characters, each ending in CRLF, so
	 *        the part ends on a line boundary; otherwise one line without a line break (the value
	 *        of a field such as a contact photo)
	 * @param stream for a streamable attachment in an ActiveSync session, write a key that the
	 *        stream export replaces with the data, base64 encoded while it is streamed, instead of
	 *        the data
	 */
	public static void encode(AttachmentObj attachment, CAFSession session, StringBuilder buffer,
			boolean header, boolean lineBreaks, boolean stream) {
		if (header)
			buffer.append("Content-Transfer-Encoding: base64\r\n\r\n"); //$NON-NLS-1$

		// All four conditions must hold to stream; otherwise the data is written inline below.
		if (stream && attachment.isStreamable() && (session != null)
				&& (SyncProtocol.ACTIVESYNC == session.getProtocolType())) {
			StreamedDataInfo sdi = new StreamedDataInfo();
			String fileReference = attachment.getReferenceId();
			sdi.setRefId(fileReference);
			sdi.setDataSize(attachment.getSize());
			sdi.setUserId(session.getUserId());
			sdi.setDeviceId(session.getDeviceId());
			sdi.setDataEncoding(StreamedDataInfo.eEncoding.BASE64);
			attachment.setStreamedDataInfo(sdi);
			// The key names the attachment and the last five digits of the clock, as for a 7bit
			// part; it ends the line so the next boundary starts one.
			String key = "sdik_" + fileReference + "_" + ((System.currentTimeMillis() % 100000)); //$NON-NLS-1$ //$NON-NLS-2$
			sdi.setKey(key.getBytes());
			buffer.append(key);
			if (lineBreaks)
				buffer.append("\r\n"); //$NON-NLS-1$
			return;
		}

		byte[] data = attachment.getData();
		if (data == null)
			return;
		String encoded = Base64.encode(data);
		if (!lineBreaks) {
			buffer.append(encoded);
			return;
		}
		// 100 encoded characters give a line of 76 and a line of 24, each followed by CRLF. Empty
		// data writes no line.
		for (int i = 0; i < encoded.length(); i += BASE64_LINE_LENGTH) {
			buffer.append(encoded, i, Math.min(encoded.length(), i + BASE64_LINE_LENGTH)).append("\r\n"); //$NON-NLS-1$
		}
	}

	/**
	 * The MIME type of a Content-Type value: the type/subtype without parameters or blanks, for
	 * example "image/jpeg" for "image/jpeg;\r\n\tname=photo.jpg". Returns null for null.
	 */
	public static String getMimeTypeFromContentType(String contentType) {
		if (contentType == null)
			return null;
		int semicolon = contentType.indexOf(';');
		// Without a ';', the whole value is the type; blanks and folded-line CRLF/tabs are dropped
		// below.
		String type = (semicolon < 0) ? contentType : contentType.substring(0, semicolon);
		StringBuilder sb = new StringBuilder(type.length());
		for (int i = 0; i < type.length(); i++) {
			char c = type.charAt(i);
			if (!Character.isWhitespace(c))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * True for a multipart part (multipart/mixed, alternative, related ...), whose content is a
	 * MimeMultipart of further parts.
	 */
	public static boolean isMultipart(Part part) throws MessagingException {
		return part.isMimeType("multipart/*"); //$NON-NLS-1$
	}

	/**
	 * True for the text of the email itself: a text/plain or text/html part that is neither
	 * disposed as an attachment nor named as a file.
	 */
	public static boolean isEmailBody(MimePart part) throws MessagingException {
		if (!part.isMimeType("text/plain") && !part.isMimeType("text/html")) //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		// A null disposition does not equal ATTACHMENT, so a part without one can be the body.
		return !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) && (part.getFileName() == null);
	}

	/**
	 * True for an object embedded in the HTML body: a part with a Content-ID (which the HTML
	 * refers to as "cid:") that is not disposed as an attachment.
	 */
	public static boolean isEmbeddedObject(MimePart part) throws MessagingException {
		// A part with a Content-ID counts as embedded when its disposition is inline or absent.
		return (part.getContentID() != null) && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition());
	}
}
