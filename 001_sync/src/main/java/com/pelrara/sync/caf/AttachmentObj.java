package com.pelrara.sync.caf;

import com.pelrara.sync.TSS.Action.ActionConstants.SyncProtocol;
import com.pelrara.sync.TSS.Util.MIMEUtil;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.servlet.StreamedDataInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncLogUserData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.activation.MimetypesFileTypeMap;
import javax.mail.internet.MimeUtility;

import org.apache.commons.codec.binary.Base64;

/**
 * Serializable through DataObj. The reference id links the attachment to its note and takes one of
 * two forms, "unid_objectId[_fileName]" or "fileName@unid[_objectId]".
 */
public class AttachmentObj extends DataObj implements Cloneable, ISyncLogUserData {

	private static final long serialVersionUID = 7120637493256524515L;

	public enum AttachmentEncoding {
		SEVENBIT, BASE64;
		
		/**
		 * A null encoding defaults to BASE64, and so does "base64" in any case. Every other value,
		 * including unknown ones, maps to SEVENBIT.
		 */
		public static AttachmentEncoding parse(String encoding){
			if(encoding == null || "BASE64".equalsIgnoreCase(encoding)){
				return AttachmentEncoding.BASE64;
			}else{
				return AttachmentEncoding.SEVENBIT;
			}
		}
	}

	public static final String		ATTACHMENT_DEFAULT_TYPE		= "application/octet-stream";
	public final static String		X_IBM_ATTACHMENTNAME		= "X-IBM-AttachmentName";
	public static final String		ICON_UNID					= "icon";						//$NON-NLS-1$
	public final static String		CID							= "cid:";						//$NON-NLS-1$
	public final static int			CID_LENGTH					= 4;
	public final static String		ICON_PREFIX					= "/icons/";
	public static final String		ATTACHMENT_NAME_SMIME_P7M	= "SMIME.p7m";
	public static final String		ATTACHMENT_NAME_BODY_MIME	= "body.mime";

	/**
	 * The order matters: fixFileName tries these in list order and uses only the first one found,
	 * so "filename=" wins over the extended RFC 2231 forms when both are present.
	 */
	private static final List<String>	FILENAME_DELIMITERS	= new ArrayList<String>();

	static {
		FILENAME_DELIMITERS.add("filename=");
		FILENAME_DELIMITERS.add("filename*=");
		FILENAME_DELIMITERS.add("filename*0=");
		FILENAME_DELIMITERS.add("filename*0*=");
	}

	/** Data for attachment */
	private byte[]			fData				= null;

	/**
	 * Buffer used while the data is appended in chunks
	 */
	private ByteBuffer		fDataByteBuffer		= null;

	/** Data for attachment */
	private String			fStringData			= null;

	/** Name for attachment */
	private String			fName				= "";
	
	/** ReferenceId for Note */
	private String			fReferenceId		= "";

	/**
	 * Zero means "not yet known". getObjectId re-parses the reference id whenever this is 0.
	 */
	private int				fObjectId			= 0;

	/** Mime type for attachment */
	private String			fMimeType			= "";

	/** Size for attachment, may be 0 if we do not know */
	private int				fSize				= 0;

	private String			fSourceName			= "";
	
	private AttachmentEncoding	fEncoding			= AttachmentEncoding.BASE64;

	private boolean		fEmbedded			= false;
	private boolean		fAutoContentType	= false;
	
	private boolean			fStreamable			= true;

	private StreamedDataInfo fSDI 				= null;
	
	public AttachmentObj() {
	}

	/**
	 * The reference id comes from the raw source name, not from the display name, so it stays
	 * stable if the display name is changed later.
	 */
	public AttachmentObj(String sourceFileName, String fileName, int blockId, String unid, String type, int size) {
		this.fName = fileName;
		this.fSourceName = sourceFileName;
		this.fMimeType = type;
		setReferenceId(generateRefId(fSourceName, blockId, unid));
		this.fSize = size;
	}

	/**
	 * An attachment built with a reference id
	 * 
	 * @param refId
	 *            The reference id for the attachment
	 */
	public AttachmentObj(String refId) throws CAFException {
		// The reference id, name and object id are set before validation. The check below may
		// overwrite fObjectId and fName from the tokens.
		this.setReferenceId(refId);

		String fn = getReferenceFileName(refId);
		if (null != fn) {
			this.fName = fn;
		}

		fObjectId = getReferenceObjectId(refId);

		if (!wellFormedReferenceId(refId)) {
			throw new CAFException("Malformed Reference Id RefId='" + refId + "'");
		}
	}

	/**
	 * Determines if the refID was passed for a well formed Reference Id
	 * 
	 * @param refId
	 *            the refId to test
	 * @return true if the refID was passed for a well formed Reference Id
	 */
	private boolean wellFormedReferenceId(String refId) throws CAFException {
		String unid = null;
		// The unid is 32 characters, so the shortest valid id is that plus "_" and one digit, 34
		// characters in all.
		if ((null == refId) || (refId.length() < 32 + 2)) {
			throw new CAFException("Malformed Reference Id RefId='" + refId + "'");
		}

		StringTokenizer st = new StringTokenizer(refId, "_");
		// StringTokenizer skips empty tokens, so repeated underscores count as one separator here.
		if ((2 != st.countTokens()) && (3 != st.countTokens())) {
			throw new CAFException("Malformed Reference Id RefId='" + refId + "'");
		}
		unid = st.nextToken();
		if (unid.length() != 32) {
			throw new CAFException("Malformed Reference Id RefId='" + refId + "'");
		}
		try {
			String strObjectId = st.nextToken();
			fObjectId = Integer.parseInt(strObjectId);
			// An object id of 0 is accepted only when exactly one token (a file name) follows it.
			// For example "<unid>_0_a.txt" passes and "<unid>_0" is rejected.
			if (0 == fObjectId && 1 != st.countTokens()) {
				throw new NumberFormatException("Zero is not a valid value for objectId");
			}
			if (st.hasMoreElements()) {
				fName = st.nextToken();
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf", "AttachmentObj", "wellFormedReferenceId", 224, 0, "Invalid refId='" + refId + "'", ex);
			}
			throw new CAFException("Malformed Reference Id RefId='" + refId + "'", ex);
		}

		return true;
	}

	public void setData(byte[] data) {
		this.fData = data;
		this.fStringData = null;
	}

	/**
	 * The buffer is sized from fileSize on the first non-empty chunk, and fileSize is ignored on
	 * later calls. Chunks totalling more than that size make put throw BufferOverflowException.
	 * Empty or null chunks are ignored.
	 */
	public void appendData(int fileSize, byte[] data) {
		if (null != data && data.length > 0) {
			if (null == fDataByteBuffer) {
				fDataByteBuffer = ByteBuffer.allocate(fileSize);
				setSize(fileSize);
			}
			fDataByteBuffer.put(data);
		}
	}

	/**
	 * Must be called after the last appendData. Until then getData does not see the appended
	 * bytes. The array handed over always has the length of the first fileSize, even if fewer
	 * bytes were appended.
	 */
	public void appendDataFinish() {
		// If an appendData was used then move the data over to the byte array
		if (null != fDataByteBuffer) {
			setData(fDataByteBuffer.array());
			fDataByteBuffer = null;
		}
	}

	public void setDataAsString(String data) {
		this.fData = null;
		this.fStringData = data;
	}

	/**
	 * Returns true if the attachment has data associated with it
	 * 
	 * @return
	 */
	public boolean hasData() {
		// A size of 0 counts as "no data" even when bytes are held, so callers must set the size
		// as well as the data.
		return (fSize > 0 && (fData != null || fStringData != null));
	}

	public byte[] getData() {
		if (fData != null) return fData;
		// Conversion uses the platform default charset, both here and in getDataAsString.
		if (fStringData != null) return this.fStringData.getBytes();
		return null;
	}

	public String getDataAsString() {
		if (fStringData != null) return fStringData;
		if (fData != null) return new String(fData);
		return null;
	}

	public void setName(String name) {
		this.fName = MIMEUtil.decodeText(name);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.caf", "AttachmentObj", "setName", 353, 0, "filename=" + name + " decoded='" + this.fName + "'");
		}
	}

	public final void setSourceName(String sourceName) {
		this.fSourceName = MIMEUtil.decodeText(sourceName);
	}

	/**
	 * If the current reference id holds this file's base name, the id is rebuilt from the new name
	 * with object id 0. That makes generateRefId choose the "name@unid" form. The base name must
	 * be longer than one character before it is compared.
	 */
	public void setEncodedName(String name) {
		String refFn = getReferenceFileName(getReferenceId());
		boolean bSetNewRefId = false;
		if (null != refFn && null != name) {
			int ftIndex = name.lastIndexOf('.');
			String fnPart = "";
			if (ftIndex > 0) {
				fnPart = name.substring(0, ftIndex);
			}
			if (fnPart.length() > 1){
				bSetNewRefId = refFn.equals(fnPart);
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.caf", "AttachmentObj", "setEncodedName", 391, 0, "bSetNewRefId=" + bSetNewRefId + " RefId=" + getReferenceId() + " refFN='" + refFn
					+ "' name='" + name + "'");
		}

		if (bSetNewRefId) {
			String unid = getReferenceUnid(getReferenceId());
			if (null != unid) {
				setReferenceId(generateRefId(name, 0, unid));
			}
		}

		fName = name;
	}

	public String getName() {
		return this.fName;
	}

	public String getSourceName() {
		return this.fSourceName;
	}

	/**
	 * Builds a content id from the file name in the reference id. "a.gif" gives "a". With three or
	 * more dot-separated parts, the second-to-last part is dropped: "a.b.c" gives "ac" and
	 * "a.b.c.d" gives "abd". In iNotes format, a name starting with "Image." returns only its
	 * second part.
	 */
	public final static String getReferenceCID(String refId, boolean iNotesFormat) {
		String fileName = getReferenceFileName(refId);

		if (null == fileName || fileName.isEmpty()) {
			return null;
		}

		StringTokenizer stFileName = new StringTokenizer(fileName, ".");
		if (stFileName.countTokens() == 2) return (stFileName.nextToken());

		if (stFileName.countTokens() >= 3) {
			String firstToken = stFileName.nextToken();
			if (iNotesFormat && "Image".equals(firstToken)) return (stFileName.nextToken());

			StringBuilder sbCID = new StringBuilder();
			sbCID.append(firstToken);
			while (stFileName.countTokens() > 2) {
				sbCID.append(stFileName.nextToken());
			}
			stFileName.nextToken();
			sbCID.append(stFileName.nextToken());
			return sbCID.toString();

		}

		return null;
	}

	/**
	 * This given the unid_objectId or filename@unid return the filename
	 * portion of the refId
	 * 
	 * @param refId
	 *            String
	 * @return String
	 */
	public final static String getReferenceFileName(String refId) {
		String refFileName = null;
		int lastAmper = -1;

		if (null != refId) {
			String workingRefId = refId;
			try {
				workingRefId = URLDecoder.decode(refId, "UTF-8");
			} catch (Exception ex) {
				// If never encoded / improperly encoded URLDecoder can throw an exception, so just proceed from the starting point
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.caf", "AttachmentObj", "getReferenceFileName", 501, 0,
							"Could not URLDecode refid " + refId + ", so it will be used as-is", ex);
				}
				workingRefId = refId;
			}

			// An '@' at index 0 does not count, so "@unid" falls through to the underscore form.
			lastAmper = workingRefId.lastIndexOf('@');
			if (lastAmper > 0) {
				StringTokenizer stRefId = new StringTokenizer(workingRefId, "@");
				// At least two non-empty tokens are needed, so "name@" yields no file name.
				if (stRefId.countTokens() > 1) {
					refFileName = workingRefId.substring(0, lastAmper);
				}

			} else {
				String delimiter = "_";
				StringTokenizer stRefId = new StringTokenizer(workingRefId, delimiter);

				if (stRefId.countTokens() >= 2) {
					String unid = stRefId.nextToken().trim();
					String objectId = stRefId.nextToken().trim();

					// Everything after the object id is the file name. Tokens are joined with a
					// single '_', so runs of underscores in the name collapse into one.
					if (stRefId.hasMoreTokens()) {
						StringBuilder sbFileName = new StringBuilder();
						while (stRefId.hasMoreTokens()) {
							sbFileName.append(stRefId.nextToken());
							if (stRefId.hasMoreTokens()) sbFileName.append(delimiter);
						}
						refFileName = sbFileName.toString();
					} else {

						// With no file name in the id, the name is looked up natively by unid and
						// object id. The result stays null when there is no native access.
						if (Dispatch.getNativeAccess() != null) refFileName = Dispatch.getNativeAccess().getAttachmentFileName(
								Dispatch.getDispatchThreadData().getDbInfo(), unid, objectId);
					}
				}
			}
		}
		if (null != refFileName && lastAmper > 0) {
			try {
				// Names are base64-encoded in "name@unid" ids when MIME document processing is
				// enabled, and they are decoded back here. The other forms carry the plain name.
				refFileName = decodeFileName(refFileName);
			} catch (Exception unsupportedEncodingEx) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.caf", "AttachmentObj", "getReferenceFileName", 554, 0,
							"Exception on fileName='" + refFileName + "'", unsupportedEncodingEx);
				}
			}
		}
		return refFileName;
	}

	/**
	 * This give the unid_objectId or filename@unid return the objectId portion of the refId
	 * 
	 * @param refId
	 *            String
	 * @return int
	 */
	public static int getReferenceObjectId(String refId) {

		int objectId = 0;
		try {

			if (null != refId) {

				String workingRefId = refId;

				try {
					workingRefId = URLDecoder.decode(refId, "UTF-8");
				} catch (Exception ex) {
					// If never encoded / improperly encoded URLDecoder can throw an exception, so just proceed from the starting point
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.caf", "AttachmentObj", "getReferenceObjectId", 582, 0,
								"Could not URLDecode refid " + refId + ", so it will be used as-is", ex);
					}
					workingRefId = refId;
				}

				// Look for the objectId only after the last '@'
				int pUnidStart = Math.max(0, workingRefId.lastIndexOf('@'));
				int pObjectStart = workingRefId.indexOf('_', pUnidStart);
				if (pObjectStart > 0) {
					String strObjectId = workingRefId.substring(pObjectStart + 1);
					if (null != strObjectId && !strObjectId.trim().isEmpty()) {
						// Text that is not a number leaves it at 0, so the old-style parse below
						// can still run.
						try {
							objectId = Integer.parseInt(strObjectId);
						} catch (NumberFormatException nfe) {
							objectId = 0;
						}
					}
				}
				// Is this old style refId?
				if (0 == objectId && pUnidStart <= 0) {
					StringTokenizer stRefId = new StringTokenizer(workingRefId, "_");

					if (stRefId.countTokens() > 1) {
						stRefId.nextToken();
						String strObjectId = stRefId.nextToken();
						if (null != strObjectId && !strObjectId.trim().isEmpty()) {
							objectId = Integer.parseInt(strObjectId);
						}
					}
				}

			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf", "AttachmentObj", "getReferenceObjectId", 613, 0, "Error decoding refId(" + refId + ")", ex);
			}
			objectId = 0;
		}

		return objectId;
	}

	/**
	 * Return the unid portion of either a unid_objectid or filename@unid refId
	 * 
	 * @param refId
	 *            String
	 * @return String
	 */
	public final static String getReferenceUnid(String refId) {
		String unid = null;
		try {

			if (null != refId) {

				String workingRefId = refId;

				// The id is URL-decoded only when it holds an encoded '@' past the first
				// character. Otherwise it is used exactly as given.
				if (workingRefId.indexOf("%40") > 0) {
					try {
						workingRefId = URLDecoder.decode(refId, "UTF-8");
					} catch (Exception ex) {
						// If never encoded / improperly encoded URLDecoder can throw an exception, so just proceed from the starting point
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.caf", "AttachmentObj", "getReferenceUnid", 645, 0, "Could not URLDecode refid " + refId
									+ ", so it will be used as-is", ex);
						}
						workingRefId = refId;
					}
				}
				int pUnidStart = workingRefId.lastIndexOf('@');
				if (pUnidStart > 0) {
					// In "name@unid_7" the unid is the text between the last '@' and the last '_'.
					unid = workingRefId.substring(pUnidStart + 1);

					int pUnidEnd = unid.lastIndexOf('_');
					if (pUnidEnd > 0) {
						unid = unid.substring(0, pUnidEnd);
					}
				} else {/* old style unid_objectId refId */
					StringTokenizer stRefId = new StringTokenizer(workingRefId, "_");
					if (stRefId.countTokens() > 1) {
						unid = stRefId.nextToken();
					}
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf", "AttachmentObj", "getReferenceUnid", 672, 0, "Error decoding inputId " + refId, ex);
			}
			unid = null;
		}

		return unid;
	}

	/**
	 * Generate a refId from a unid and either the object index or the filename.
	 * 
	 * @param sourceFileName
	 *            String Raw filename
	 * @param objectId
	 *            int index of attachment
	 * @param unid
	 *            String
	 * @return String
	 */
	public final static String generateRefId(String sourceFileName, int objectId, String unid) {
		return generateRefId(sourceFileName, objectId, unid, Gatekeeper.MIME_DOCUMENT_PROCESSING.isFeatureEnabled());
	}

	/**
	 * Generate a refId from a unid and either the object index or the filename.
	 * 
	 * @param sourceFileName
	 *            String
	 * @param objectId
	 *            int
	 * @param unid
	 *            String
	 * @return String
	 */
	public final static String generateRefId(String sourceFileName, int objectId, String unid, boolean bEncodeFileName) {
		String refId = null;
		boolean bHasFilename = null != sourceFileName && !sourceFileName.isEmpty();
		boolean bHasObjectId = 0 != objectId;
		// The unid must be 32 characters or the literal "icon", and there must be a file name or a
		// non-zero object id. Otherwise the method logs and returns null.
		if ((null != unid && (32 == unid.length() || "icon".equalsIgnoreCase(unid)) && (bHasFilename || bHasObjectId))) {
			// The file-name form is used when there is no object id, or when encoding is on and a
			// name exists. For example ("a.txt", 0, U) gives "a.txt@U" when unencoded, and (null,
			// 3, U) gives "U_3".
			if (!bHasObjectId || (bHasFilename && bEncodeFileName)) {
				refId = encodeFileName(fixFileName(sourceFileName), bEncodeFileName) + "@" + unid;
			} else {
				refId = unid + "_" + objectId;
			}
		} else {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf", "AttachmentObj", "generateRefId", 717, 0, "Invalid parameters: unid='" + unid + "', filename='"
						+ sourceFileName + "', objectId=" + objectId);
			}
		}
		return (refId);
	}

	/**
	 * Generate a refId from a cid: reference or an icon path
	 * 
	 * @param text
	 *            String
	 * @return String
	 */
	public static String generateRefIdFromText(String text) {
		String refId = null;
		if (null != text) {
			// For example "cid:xyz" gives "xyz", and "/icons/x.gif" gives "x.gif@icon". Any other
			// text gives null.
			if (text.startsWith(CID)) {
				// MIME Attachment
				refId = text.substring(CID_LENGTH);
			} else if (text.startsWith(ICON_PREFIX)) {
				// ICS Attachment Icon
				refId = text.substring(text.lastIndexOf('/') + 1) + '@' + ICON_UNID;
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf", "AttachmentObj", "generateRefIdFromText", 755, 0, "refId=" + refId, "text=" + text);
		}
		return (refId);
	}

	public final static String generateCID(String refId) {
		return CID + refId;
	}

	/**
	 * Extract the plain filename: strips angle brackets, takes the value of a
	 * filename parameter, removes quotes and any leading path.
	 * 
	 * @param fileName
	 * @return
	 */
	public final static String fixFileName(String fileName) {
		if (null == fileName || 0 == fileName.length()) {
			return fileName;
		}

		String realFileName = fileName;
		try {
			// Angle brackets are stripped only from the working copy. The delimiter search below
			// still scans the original string.
			if ('<' == realFileName.charAt(0) && realFileName.endsWith(">")) realFileName = realFileName.substring(1, realFileName.length() - 1);

			for (String fileNameDelimiter : FILENAME_DELIMITERS) {
				int indexFN = fileName.indexOf(fileNameDelimiter);
				if (indexFN < 0) {
					continue;
				}
				// The plain "filename=" value runs up to the next ';'. For example 'attachment;
				// filename="a.txt"; size=3' yields "a.txt" once the quotes are removed. Extended
				// forms are handed to the native MIME parser, and the value is left unchanged when
				// there is no native access.
				if (false == fileNameDelimiter.contains("*")) {
					indexFN = indexFN + fileNameDelimiter.length();
					int indexFN_End = fileName.indexOf(';', indexFN);
					if (indexFN_End >= 0)
						realFileName = fileName.substring(indexFN, indexFN_End);
					else
						realFileName = fileName.substring(indexFN);
				} else {
					if (Dispatch.getNativeAccess() != null) realFileName = Dispatch.getNativeAccess().getMimeHeaderParamValue(fileName, "filename");
				}
				break;
			}
			if (realFileName.length() > 1 && realFileName.charAt(0) == '"' && realFileName.endsWith("\"")) {
				realFileName = realFileName.substring(1, realFileName.length() - 1);
			}
			int slashIndex = realFileName.lastIndexOf('/');
			// A slash at index 0 is kept. Only a slash after the first character cuts off the
			// leading path, so "dir/a.txt" gives "a.txt".
			if (slashIndex > 0) {
				// Need to check and make sure that the slash isn't inside an encoded filename
				if (realFileName.indexOf("=?") < slashIndex && realFileName.indexOf("?=") > slashIndex) {
					// The slash is embedded in an encoded name, leave it alone
				} else {
					realFileName = realFileName.substring(slashIndex + 1);
				}
			} 
			return (realFileName);

		} catch (Exception ex) {
			// This is probably a malformed filename. Just log the filename that caused trouble and return the original filename.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf", "AttachmentObj", "fixFileName", 847, 0, "Exception on filename='" + fileName + '"', ex);
			}
		}
		return realFileName;
	}

	public final static boolean isIcon(String refId) {
		return (ICON_UNID.equalsIgnoreCase(getReferenceUnid(refId)));
	}

	public final void setReferenceId(String referenceId) {
		this.fReferenceId = referenceId;
	}

	public String getReferenceId() {
		return this.fReferenceId;
	}

	/**
	 * Get the URL Encoded form of the reference Id
	 * 
	 * @return The URL encoded RefId
	 */
	public String getReferenceIdURLEncoded() {
		String urlEncodedRefId = fReferenceId;
		// The id is URL-encoded only when MIME document processing is enabled. With encoding
		// failures it is returned unchanged.
		if (Gatekeeper.MIME_DOCUMENT_PROCESSING.isFeatureEnabled()) {
			try {
				urlEncodedRefId = URLEncoder.encode(urlEncodedRefId, "UTF-8");
			} catch (UnsupportedEncodingException unsupportedEncodingEx) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.caf", "AttachmentObj", "getReferenceIdURLEncoded", 889, 0, "Exception on RefId='" + fReferenceId
							+ "'", unsupportedEncodingEx);
				}
			}
		}
		return (urlEncodedRefId);
	}

	public String getCID() {
		return CID + fReferenceId;
	}

	/**
	 * Cover function to return a cleaned objectId. If a second request comes in the same object,
	 * an optimization is performed to minimize a re-parse of the refId.
	 * 
	 * @return int
	 */
	public int getObjectId() {
		// The parsed id is cached. An id that parses to 0 is re-parsed on every call.
		if (0 == fObjectId) {
			fObjectId = getReferenceObjectId(fReferenceId);
		}

		return fObjectId;
	}

	public void setObjectId(int objectId) {
		fObjectId = objectId;
	}

	public void setSize(int size) {
		this.fSize = size;
	}

	public int getSize() {
		return this.fSize;
	}

	public void setMimeType(String mimeType) {
		this.fMimeType = mimeType;
	}

	public String getMimeType() {
		return this.fMimeType;
	}

	public void setEncoding(AttachmentEncoding encoding){
		fEncoding = encoding;
	}
	
	public AttachmentEncoding getEncoding(){
		return fEncoding;
	}

	public String toString() {
		return toString(XLogManager.getInstance().getPrivacyInfo());
	}

	public String getEncodedName() {
		return getEncodedName(fName);
	}

	public String getEncodedName(String inFName) {
		if (null == inFName || inFName.isEmpty()) {
			return "";
		} else {
			String encodedName = "";
			try {
				// encodeText returns the input unchanged when it is plain ASCII. Such a name goes
				// into a quoted header value, so quotes are removed and backslashes doubled. For
				// example a\b becomes a\\b.
				encodedName = MimeUtility.encodeText(inFName, "UTF-8", "B");
			} catch (UnsupportedEncodingException ex) {
				encodedName = inFName;
			}
			if (inFName.equals(encodedName)) {
				encodedName = encodedName.replaceAll("\"", "");
				encodedName = encodedName.replaceAll("\\\\", "\\\\\\\\");
			}
			return encodedName;
		}
	}

	/**
	 * Returns a copy of this AttachementObj
	 * 
	 * @return a clone of this AttachmentObj
	 */
	public AttachmentObj clone() throws CloneNotSupportedException {
		AttachmentObj self = this;
		// Only fData is copied deeply. fStringData, fSDI and any pending fDataByteBuffer are
		// shared with the clone.
		AttachmentObj obj = (AttachmentObj) super.clone();
		if (self.fData == null) {
			obj.fData = null;
		} else {
			obj.fData = self.fData.clone();
		}
		return obj;
	}

	public String toString(SessionPrivacyInfo userPrivacySettings) {
		StringBuilder output = new StringBuilder(128);
		output.append("displayName=").append(fName).append(", sourceFileName=").append(fSourceName);
		output.append(", size=(").append(fSize);
		if (null != fData) output.append(", ").append(fData.length);
		output.append("), mimeType=").append(fMimeType);
		output.append(" referenceId=").append(fReferenceId).append(" embedded=").append(fEmbedded);
		output.append(" streamable=").append(fStreamable).append(" hasData=").append(hasData());
		// The attachment content is appended only when the privacy settings allow it for the named
		// or unnamed case.
		if (userPrivacySettings != null && ((fName == null && !userPrivacySettings.isPrivate(-243)) 
				|| (fName != null && !userPrivacySettings.isPrivate(-236)))) {
			output.append(this.getDataAsString());
		}
		return output.toString();
	}

	public void setIsEmbedded(boolean isEmbedded) {
		fEmbedded = isEmbedded;
	}

	public boolean getIsEmbedded() {
		return fEmbedded;
	}

	public boolean isStreamable(){
		return fStreamable;
	}
	
	public void setStreamable(boolean streamable) {
		fStreamable = streamable;
	}
	
	public StreamedDataInfo getStreamedDataInfo() {
		return fSDI;
	}
	
	public void setStreamedDataInfo(StreamedDataInfo sdi) {
		fSDI = sdi;
	}
	
	public boolean getIsAutoContentType() {
		return fAutoContentType;
	}

	public void setAutoContentType(boolean autoContentType) {
		this.fAutoContentType = autoContentType;
	}

	/**
	 * Mime encode this attachment
	 * 
	 * @param buffer
	 * @param lguid
	 *            used for the MIME separator
	 */
	public void mimeEncode(CAFSession session, StringBuilder buffer, long lguid) {
		mimeEncode(session, buffer, (short) 0, false, lguid);
	}

	/**
	 * This method mime encodes this attachment.
	 * 
	 * @param buffer
	 *            a StringBuilder object to which the data is appended to.
	 * @param mimePartType
	 *            the type of mime part we are currently creating, used for the separator.
	 * @param sendWithoutData
	 *            true if the mime part should be created without data.
	 * @param lguid
	 *            lguid for constructing mime separator.
	 */
	public void mimeEncode(CAFSession session, StringBuilder buffer, short mimePartType, boolean sendWithoutData, long lguid) {

		// With SyncML, or with no session, a part without data is not written at all unless
		// sendWithoutData is set.
		if((getData() == null) && (!sendWithoutData) && (session == null || SyncProtocol.SYNCML == session.getProtocolType())){
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.caf", "AttachmentObj", "mimeEncode", 1194, 0, "Trying to encode attachment with no data for file " + getName());
			}
			return;
		}

		String contentType = getMimeType();
		// determine mime type based on file extension
		if (this.fAutoContentType && ATTACHMENT_DEFAULT_TYPE.equalsIgnoreCase(getMimeType()) && getName() != null && getName().length() > 0) {
			MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();
			// add a few exceptions to identify file types not known to Java by default
			mimeTypesMap.addMimeTypes("image/bmp bmp");
			mimeTypesMap.addMimeTypes("text/calendar ics");
			contentType = mimeTypesMap.getContentType(getName());
			setMimeType(contentType);
		}
		// Streamable non-calendar attachments for BlackBerry ActiveSync devices are streamed later, so skip the part
		if (isStreamable() && session != null 
				&& session.getTssDeviceType() != null && session.getTssDeviceType().isBBDevice() 
				&& SyncProtocol.ACTIVESYNC == session.getProtocolType()
				&& contentType != null 
				&& !contentType.contains("text/calendar")) {
			if (XLog.isLoggable(XLog.FINER)) {
				XLog.zIMPLfiner("com.pelrara.sync.caf", "AttachmentObj", "mimeEncode", 1223, 0, "Skipping MIME part for streamable attachment that is not text/calendar (content type is " + contentType + ") because it can be streamed by the device later on: " + getName());
			}
			// Don't include the attachment as it will be streamed separately (skip it completely)
			return;		
		}
		
		buffer.append("--").append(MimeCodec.getSeparator(mimePartType, lguid)).append("\r\n");
		// Adding this code to replace .eml with .mht for the file attachments 
		if(session != null && session.getTssDeviceType() != null && session.getTssDeviceType().isOutlookEASDevice() && getName() != null) {
			String originalFileName = getName();
			String newFileName = MIMEUtil.decodeRfc2047(originalFileName);
			// Outlook EAS devices get ".eml" attachments renamed to ".mht". The comparison is
			// case-sensitive and runs on the RFC 2047-decoded name, which is re-encoded as a
			// B-encoded word.
			if(newFileName.length() >= 4) {
				if(newFileName.substring(newFileName.length() - 4).equals(".eml")) {
					newFileName = newFileName.substring(0, newFileName.length() - 4);
					newFileName = newFileName + ".mht";
					try {
						newFileName = MimeUtility.encodeWord(newFileName, "UTF-8", "B");
					} catch (UnsupportedEncodingException e) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.caf", "AttachmentObj", "mimeEncode", 1251, 0, "Failed to encoded new file name: " + newFileName, e);
						}
					}
					// Set the new file name here
					setName(newFileName);
				}
			}			
		}
		
		String mimeType = getMimeType();
		if ((null != mimeType) && (!mimeType.isEmpty())) {
			buffer.append("Content-Type: ").append(mimeType);
			
			// The Content-Type name prefers the file name held in the reference id and falls back
			// to fName only when the id holds none.
			String contentTypeFileName = getReferenceFileName(getReferenceId());
			
			if(contentTypeFileName == null){
				// If the refId holds no file name, build the content-type with the attachment name
				contentTypeFileName = fName;
			}
			if (contentTypeFileName != null && contentTypeFileName.length() > 0) {
				buffer.append("; name=\"").append(getEncodedName(contentTypeFileName)).append("\"");
			}
			buffer.append("\r\n");
		}

		buffer.append(generateDisposition(sendWithoutData));

		if (getIsEmbedded()) {
			if ((null != getName()) && (!getName().isEmpty())) {
				buffer.append("Content-Description: name=").append(getEncodedName()).append("\r\n");
			}
			buffer.append("Content-ID: <").append(getReferenceId()).append(">\r\n");
		}
		
		// If we are not sending an embedded attachment without data
		// just set the file reference. But, we may want to include files in streams if they are not
		// embedded in MIME but a streamable type. Skip including the streamable files until Active Sync time if
		// it is an EAS sync. Those that are text/calendar we will add the data because those will never 
		// be streamed by the device and thus, require data to be included.
		if ((session != null && SyncProtocol.SYNCML == session.getProtocolType()) && (!getIsEmbedded() && sendWithoutData) 
				|| 
			 isStreamable() && (session != null && SyncProtocol.SYNCML == session.getProtocolType() 
				&& session.getTssDeviceType() != null && session.getTssDeviceType().isBBDevice()
				&& contentType != null && !contentType.contains("text/calendar"))){
			
				// The blank line ends the headers with no body. The receiver fetches the content
				// later through this reference id.
				buffer.append(AttachmentObj.X_IBM_ATTACHMENTNAME).append(": ").append(fReferenceId).append("\r\n\r\n");
				if (hasData()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.caf", "AttachmentObj", "mimeEncode", 1296, 0, "Data should not be present as it will not be used: " + getName());
					}
				}

		} else if (getEncoding() == AttachmentEncoding.BASE64) {
			// The BASE64 path writes its own transfer-encoding header and body.
			MimeCodec.encode(this, session, buffer, true, true, true);
		} else {
			buffer.append("Content-Transfer-Encoding: 7bit\r\n\r\n");
			// Option to stream data if its streamable and the sync is Active Sync
			if (isStreamable() && session != null && SyncProtocol.ACTIVESYNC == session.getProtocolType()) {
				StreamedDataInfo sdi = new StreamedDataInfo();
				String fileReference = this.getReferenceId();
				sdi.setRefId(fileReference);
				sdi.setDataSize(getSize());
				sdi.setUserId(session.getUserId());
				sdi.setDeviceId(session.getDeviceId());
				this.setStreamedDataInfo(sdi);
				// The key stands in for the body and is later swapped for the real data by the
				// stream export. Only the last five digits of the clock are used: for example a
				// time ending ...123456789 gives the suffix 56789.
				String key = "sdik_" + fileReference + "_" + ((System.currentTimeMillis() % 100000));
				sdi.setKey(key.getBytes());
				// We put a "key" in the stream instead of the data -
				// stream export will later get the actual file from memory
				buffer.append(key);
			} else {
				// Appending data as a string, include if
				// not null
				String stringData = getDataAsString();
				if (null != stringData) {
					buffer.append(stringData);
				}
			}
		}
	}

	/**
	 * The size parameter is written only when sending without data. Inline parts use the held data
	 * length, while attachment parts use the declared size and omit it when that size is 0.
	 */
	public String generateDisposition(boolean sendWithoutData) {
		StringBuilder buffer = new StringBuilder(35);
		if (getIsEmbedded()) {
			buffer.append("Content-Disposition: inline");
			if ((null != getName()) && (getName().length() > 0)) {
				buffer.append("; filename=\"").append(getEncodedName()).append("\"");
				if ((getData() != null) && sendWithoutData) {
					buffer.append("; size=").append(getData().length);
				}

			}
			buffer.append("\r\n");
		} else {
			if ((null != getName()) && (getName().length() > 0)) {
				buffer.append("Content-Disposition: attachment; filename=\"").append(getEncodedName());
				if ((getSize() > 0) && (sendWithoutData == true)) {
					buffer.append("\"; size=").append(getSize()).append("\r\n");
				} else
					buffer.append("\"\r\n");
			} else {
				if ((getSize() > 0) && (sendWithoutData == true)) {
					buffer.append("Content-Disposition: attachment; size=").append(getSize()).append("\r\n");
				} else {
					buffer.append("Content-Disposition: attachment\r\n");
				}
			}
		}
		return buffer.toString();
	}

	public void clearData() {
		this.fData = null;
		this.fStringData = null;
	}

	/**
	 * Returns true if the attachment is an iCalendar meeting: a text/calendar part that has no name,
	 * or is named meeting.ics when syncing over Active Sync.
	 */
	public boolean isMeetingICal(SyncProtocol syncProtocol) {
		String attname = getName();
		String mimeType = getMimeType();
		// True only for text/calendar parts that have no name, or that are named "meeting.ics" (in
		// any case) under Active Sync.
		return (((attname == null || attname.length() == 0) || (attname.equalsIgnoreCase("meeting.ics") && SyncProtocol.ACTIVESYNC.equals(syncProtocol))) && mimeType
				.startsWith("text/calendar"));
	}

	/**
	 * Encode the fileName using the Gatekeeper parameter
	 * 
	 * @param fileName
	 *            String
	 * @return String
	 */
	public final static String encodeFileName(String fileName) {
		return encodeFileName(fileName, Gatekeeper.MIME_DOCUMENT_PROCESSING.isFeatureEnabled());
	}

	/**
	 * Encode the fileName
	 * 
	 * @param fileName
	 *            String
	 * @return String
	 */
	private final static String encodeFileName(String fileName, boolean bEncodeFileName) {
		String retFileName = fileName;
		if (null != retFileName && bEncodeFileName) {
			try {
				// URL-safe Base64 without padding keeps the name free of '@', '_' and '/', so it
				// cannot be mistaken for a reference id separator.
				retFileName = Base64.encodeBase64URLSafeString(retFileName.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException unsupportedEncodingEx) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.caf", "AttachmentObj", "encodeFileName", 1448, 0, "Exception on base 64 encoding of fileName='"
							+ fileName + "'", unsupportedEncodingEx);
				}
			}
		}
		return retFileName;
	}

	/**
	 * Decode a base64 encoded fileName
	 * 
	 * @param fileName
	 *            String
	 * @return String
	 */
	final protected static String decodeFileName(String fileName) {
		String retFileName = fileName;
		// Only a name that encodeFileName makes is decoded: Base64 characters that encode back to
		// themselves. Anything else, such as a plain "README", is returned as given.
		if (null != retFileName && Base64.isBase64(fileName)) {
			try {
				String decodedFileName = new String(Base64.decodeBase64(retFileName), "UTF-8");
				if (encodeFileName(decodedFileName, true).equals(retFileName))
					retFileName = decodedFileName;
			} catch (UnsupportedEncodingException unSupportedEncodingEx) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.caf", "AttachmentObj", "decodeFileName", 1472, 0, "Exception on filename='" + fileName + "'",
							unSupportedEncodingEx);
				}
			}
		}
		return retFileName;
	}

}
