package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.TSS.Util.MIMEUtil;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.hook.AttachmentHookHolder;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.Gatekeeper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * The in memory representation of the information fetched for a specified document.
 */
public class DCADocument {
	/**
	 * Field keys are upper case, so the name of this constant is upper-cased to match.
	 */
	public static final String BODY_PLAIN = "Body_PLAIN".toUpperCase(Locale.ENGLISH);
	/**
	 * Matches names made of 'M', digits, an optional dot with more digits, and anything after
	 * that.
	 */
	public static final Pattern SKIP_PATTERN = Pattern.compile("M[0-9]+(\\.[0-9]+)?.*");

	private final String m_server;
	private String m_serverIP = "";
	private final String m_database;
	private int m_noteId;
	private final String m_Guid;
	private String m_returnUnid;
	private boolean m_isSigned;
	private boolean m_getHtmlBody;
	private boolean m_getPlainTextBody;
	private boolean m_gotHtmlBody = false;
	private boolean m_retrieveAttFromList = false;
	private boolean m_wantsAttachments = true;
	private boolean m_retrievedAttachments;
	private boolean m_mimeProcessedBody = false;
	private final boolean m_FullRetrieve;
	private Boolean m_SupportsMimeProcessing = null;
	private boolean m_SMIMESigned = false;
	private boolean m_SMIMEEncrypted = false;
	private boolean m_streamFullMime;
	private String m_streamFullMimeContentType;
	private String m_streamFullMimeEncoding;
	private int m_docSize = 0;
	private boolean m_isMime = false;
	private String m_itemName = "";
	private int m_itemType = 0;
	/**
	 * Field names are stored upper-cased with an English locale, so lookups do not depend on case
	 * or on the default locale.
	 */
	private final Map<String, Object> m_fieldMap = Collections.synchronizedMap(new HashMap<String, Object>());
	private final List<AttachmentObj> m_attachments = new ArrayList<AttachmentObj>();
	private final Set<String> m_icons = Collections.synchronizedSet(new HashSet<String>());
	private int m_MaxUserSize = 0;  // User specified MaxAllAttachments
	private int m_MaxAdminSize = 0;  // Administrative set MaxIndividualAttachment
	private int m_MaxSingleInline = 0;
	private int m_moreInlineAttSize = 0;
	private final int m_infoType;
	/**
	 * Evaluated once when the class loads. Changes to the configuration after that have no effect
	 * on it.
	 */
	private static final boolean hookEnabled =
		  AttachmentHookHolder.getInstance().isEnabled(AttachmentHookHolder.getInstance().getDefaultHookId())
		  && Configuration.NTS_ATTACHMENT_HOOK_FETCH_ALWAYS.getBoolean();	

	private Map<String, String> m_recipientMap = null; // Recipient mapping info
	private final Map<String, String> m_AttachmentRefIdMap = Collections.synchronizedMap(new HashMap<String, String>());
	private List<String> m_smimeRecipients = null;
	private List<String> m_notesRecipients = null;
	private Map<Integer, List<String>> m_failedRecipients = null;
	private static final String CID_SOURCE = "src=\"cid:";
	private static final int CID_SOURCE_LENGTH = CID_SOURCE.length();
	public static final String CID_OBJID_PREFIX = "oBjId";
	public static final String CID_SIZE_PREFIX = "sIZe";
	static final List<Character> removeChar = new ArrayList<Character>();
	// Characters after the "/" of an unfolded content type that end the type value;
	// everything from the first of them on is cut off before parsing.
	static {
		removeChar.add(Character.valueOf('\t'));
		removeChar.add(Character.valueOf(' '));
		removeChar.add(Character.valueOf(';'));
	}

	/**
	 * Constructor
	 * 
	 * @param server
	 *               Server that contains the specified document.
	 * @param dbName
	 *               Name of the database that the document lives in.
	 * @param noteId
	 *               NoteId for the specified document
	 * @param getHtmlBody
	 *               Flag for retrieving the HTML Body
	 * @param getPlainTextBody
	 *               Flag for retrieving the Plain Text Body
	 * @param fullRetrieve
	 *               Flag for a full retrieve of the Body
	 * @param cafSession
	 *               Contains the MaxAttachments Size.
	 * @param infoType
	 *               Type of the info request
	 */
	public DCADocument(String server, String dbName, int noteId, boolean getHtmlBody, boolean getPlainTextBody, boolean fullRetrieve, CAFSession cafSession, int infoType) {
		m_server = server;
		m_infoType = infoType;
		try {
			// If the server name cannot be resolved, the IP is left as an empty string, so it is
			// never null afterwards.
			m_serverIP = Dispatch.fixServerNameToDNS(m_server);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "<init>", 145, 0,
					"Exception trying to get the fixed server name for " + m_server, e);
			}
		}
		if (null == m_serverIP) {
			m_serverIP = "";
		}
		m_database = dbName;
		m_noteId = noteId;
		// Documents built from a note id have an empty guid. toString and the log messages depend
		// on exactly one of guid or note id being set.
		m_Guid = "";
		m_getHtmlBody = getHtmlBody;
		m_getPlainTextBody = getPlainTextBody;
		m_FullRetrieve = fullRetrieve;
		m_isSigned = false;
		m_retrievedAttachments = false;
		setAttachmentFilterSizes(cafSession);
	}

	public DCADocument(String server, String dbName, String guid, boolean getHtmlBody, boolean getPlainTextBody, boolean fullRetrieve, CAFSession cafSession, int infoType) {
		m_server = server;
		m_infoType = infoType;
		try {
			m_serverIP = Dispatch.fixServerNameToDNS(m_server);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "<init>", 193, 0,
					"Exception trying to get the fixed server name for " + m_server, e);
			}
		}
		if (null == m_serverIP) {
			m_serverIP = "";
		}
		m_database = dbName;
		// Documents built from a guid have note id 0. The log messages then print the guid instead
		// of a hex note id.
		m_noteId = 0;
		m_Guid = guid;
		m_getHtmlBody = getHtmlBody;
		m_getPlainTextBody = getPlainTextBody;
		m_FullRetrieve = fullRetrieve;
		m_isSigned = false;
		m_retrievedAttachments = false;
		setAttachmentFilterSizes(cafSession);
	}

	/**
	 * Get the name of the server holding the doc.
	 * 
	 * @return server
	 */
	public String getServer() {
		return m_server;
	}

	/**
	 * Get the name of the database that the doc resides in.
	 * 
	 * @return database
	 */
	public String getDatabase() {
		return m_database;
	}

	/**
	 * Get the noteId of the document.
	 * 
	 * @return noteId
	 */
	public int getNoteId() {
		return m_noteId;
	}

	public void setNoteId(int noteId) {
		m_noteId = noteId;
	}

	/**
	 * Get the guid of the document.
	 * 
	 * @return guid
	 */
	public String getGuid() {
		return m_Guid;
	}

	/**
	 * Get the UNID of the document that was returned by CAF.
	 * 
	 * @return unid
	 */
	public String getReturnUnid() {
		return m_returnUnid;
	}

	/**
	 * Sets the UNID of the document that was returned by CAF.
	 */
	public void setReturnUnid(String returnUnid) {
		m_returnUnid = returnUnid;
	}

	/**
	 * Returns if this document has a signed body.
	 * 
	 * @return isSigned
	 */
	public boolean isSigned() {
		return m_isSigned;
	}

	/**
	 * Sets whether the document has a signed body or not.
	 */
	public void setSigned(boolean signed) {
		m_isSigned = signed;
	}

	/**
	 * Returns if the HTML Body is requested for this document.
	 * 
	 * @return get HtmlBody flag
	 */
	public boolean wantsHtmlBody() {
		return m_getHtmlBody;
	}

	/**
	 * Returns if the Plain Text Body is requested for this document.
	 * 
	 * @return get Plain Text Body flag
	 */
	public boolean wantsPlainTextBody() {
		return m_getPlainTextBody;
	}

	/**
	 * Sets the wantsHtmlBody
	 * 
	 * @param wantsHtmlBody
	 *             boolean
	 */
	public void setWantsHtmlBody(boolean wantsHtmlBody) {
		m_getHtmlBody = wantsHtmlBody;
	}

	/**
	 * Sets the wantsPlainTextBody
	 * 
	 * @param wantsPlainTextBody
	 *             boolean
	 */
	public void setWantsPlainTextBody(boolean wantsPlainTextBody) {
		m_getPlainTextBody = wantsPlainTextBody;
	}

	/**
	 * Is this a full retrieve of this document?
	 * 
	 * @return full retrieve flag
	 */
	public boolean isFullRetrieve() {
		return m_FullRetrieve;
	}

	/**
	 * Returns whether the attachments have been loaded for this document.
	 * 
	 * @return retrieved attachment flag
	 */
	public boolean hasRetrievedAttachments() {
		return m_retrievedAttachments;
	}

	/**
	 * Sets whether the attachments have been loaded for this document.
	 * 
	 * @param attachments
	 *             retrieved attachment flag
	 */
	public void setRetrievedAttachments(boolean attachments) {
		m_retrievedAttachments = attachments;
	}

	/**
	 * This collection contains any requested MIME attachments.
	 * 
	 * @return attachment list
	 */
	public List<AttachmentObj> getAttachments() {
		return m_attachments;
	}

	/**
	 * This collection contains the DXL Field values for any requested fields.
	 * 
	 * @return Map of fieldMap (itemName, itemValue)
	 */
	public Map<String, Object> getFieldMap() {
		return m_fieldMap;
	}

	/**
	 * Keys are stored in upper case, and null inputs return 1805 without changing the map. Callers
	 * look keys up with any case through getField and hasField.
	 */
	public int setTextField(String inKey, String strValue) {
		int rc = 0;

		if ((null != inKey) && (null != strValue)) {
			String key = inKey.toUpperCase(Locale.ENGLISH);
			try {
				if (m_fieldMap.containsKey(key)) {
					m_fieldMap.remove(key);
				}
				m_fieldMap.put(key, strValue);
			} catch (Exception caEx) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "setTextField", 345, 0, caEx);
				}
				rc = 413;
			}
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "setTextField", 329, 0,
					"Null values passed " +
						"key=" + inKey + "' strValue='" + strValue + "'");
			}
			rc = 1805;
		}
		return rc;
	}

	/**
	 * A StringBuilder value is stored by reference, so later edits to it, such as cid rewriting in
	 * the body, show up in the map.
	 */
	public int setTextField(String inKey, StringBuilder sbValue) {
		int rc = 0;

		if ((null != inKey) && (null != sbValue)) {
			String key = inKey.toUpperCase(Locale.ENGLISH);
			if (m_fieldMap.containsKey(key)) {
				m_fieldMap.remove(key);
			}
			m_fieldMap.put(key, sbValue);
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "setTextField", 365, 0,
					"Null values passed " +
						"key=" + inKey + "' strValue='" + sbValue + "'");
			}
			rc = 1805;
		}
		return rc;
	}

	/**
	 * Returns the value of the specified field.
	 * 
	 * @param itemName
	 * @return Object
	 */
	public Object getField(String itemName) {
		// Throws if itemName is null, because the name is upper-cased before lookup.
		return m_fieldMap.get(itemName.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Returns the value of the specified field.
	 * 
	 * @param itemName
	 * @return Value
	 */
	public Value getFieldValue(String itemName) {
		Value value = null;
		String key = itemName.toUpperCase(Locale.ENGLISH);
		Object fieldValue = m_fieldMap.get(key);
		if (null != fieldValue) {
			try {
				// Any stored value is converted through toString. A conversion failure is logged
				// and null is returned.
				value = new Value(fieldValue.toString(), 7);
			} catch (CAException caEx) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "getFieldValue", 410, 0,
						"Exception converting to Value " + caEx, caEx);
				}
			}
		}
		return value;
	}

	public boolean hasField(String itemName) {
		return m_fieldMap.containsKey(itemName.toUpperCase(Locale.ENGLISH));
	}

	public Object removeField(String itemName) {
		return m_fieldMap.remove(itemName.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Add an attachment to this document's list of attachments.
	 * <p>
	 * Normal attachments are inline (i.e. come down with each document) and are created as non-streamable.
	 * <p>
	 * 
	 * @param sourceFileName
	 *            Filename of the specified attachment as returned from CAF, may be null
	 * @param displayFileName
	 *            Name of the specified attachment as returned from CAF
	 * @param objectId
	 *            Object Id of the attachment as returned from CAF, if 0 here then the attachment is calculated to have to
	 *            be embedded and has come in as a part of an embedded fetch.
	 * @param unid
	 *            Unid of the attachment as returned from CAF
	 * @param contentType
	 *            Content type (MIME Type) of the specified attachment
	 * @param size
	 *            Size of the attachment.
	 * @param attType ,  Type of attachment returned from back end:
	 *             inline
	 *             attachment
	 *             icon
	 * @param contentId
	 *            Content Id to use for the attachment - (this value is null if the object is not embedded or if the back
	 *            end
	 *            had a problem finding the object, in which case it is not guaranteed that the filename variable is not
	 *            null)
	 * 
	 * @return Attachment object that was created
	 */
	public AttachmentObj addAttachmentObj(String sourceFileName, String displayFileName, int objectId, String unid, String contentType, int size,
		String attType, String contentId) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "DCADocument", "addAttachmentObj", 456, 0, "unid=" + unid, "objectId=" + objectId, "size=" + size,
				"type=" + contentType, "attType=" + attType, "contentId=" + contentId, "sourceFileName=" + sourceFileName,
				"displayFileName=" + displayFileName);
		}

		AttachmentObj attachmentObj = null;

		// The source file name is preferred over the display name. Both are stripped of enclosing
		// angle brackets before the reference id is built.
		String workingFileName = sourceFileName != null ? sourceFileName : displayFileName;
		workingFileName = AttachmentObj.fixFileName(stripBrackets(workingFileName));
		final String workingContentType = fixupContentType(contentType);
		final String workingContentId = stripBrackets(contentId);

		String refId = AttachmentObj.generateRefId(workingFileName, objectId, unid);

		// If the object couldn't be found on the backend the file name will be null...
		if (null == refId) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "addAttachmentObj", 466, 0,
					"Skipping Attachment (" + workingFileName + ") of type "
						+ workingContentType + ", because of invalid inputs. "
						+ "Unid=" + unid
						+ " sourceFileName='" + sourceFileName + "'"
						+ " size=" + size + " objectId=" + objectId
						+ " Document=" + (0 != m_noteId ? Integer.toHexString(m_noteId) : m_Guid));
			}
			return attachmentObj;
		}

		attachmentObj = hasAttachment(workingFileName, objectId, unid, size, workingContentType);
		if (attachmentObj == null) {

			String realDisplayName = fixupDisplayName(displayFileName, workingFileName);

			// Make the file name unique if another attachment already uses this reference id
			for (AttachmentObj ao : m_attachments) {
				if (refId.equals(ao.getReferenceId()) && null != workingFileName) {
					int extIndx = workingFileName.lastIndexOf('.');
					// extIndx > 0 means a leading dot, as in ".profile", is treated as part of the
					// name, not as an extension.
					String fileExt = (extIndx > 0) ? workingFileName.substring(extIndx) : "";
					StringBuilder sbfn = new StringBuilder();
					if (null != workingContentId && !workingContentId.isEmpty()) {
						sbfn.append(workingContentId).append(fileExt);
					} else {
						sbfn.append((extIndx > 0 ? workingFileName.substring(0, extIndx) : workingFileName));
						sbfn.append('.').append(objectId != 0 ? CID_OBJID_PREFIX + objectId : CID_SIZE_PREFIX + size).append(fileExt);
					}

					workingFileName = sbfn.toString();
					refId = AttachmentObj.generateRefId(workingFileName, objectId, unid);
					break;
				}
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "addAttachmentObj", 507, 0,
					"Creating Attachment" +
						" refId=" + refId +
						" fileName='" + workingFileName + "'" +
						" displayFilename='" + realDisplayName + "'" +
						" fileSize=" + size +
						" type=" + workingContentType +
						" attType=" + attType +
						" objectId=" + objectId);
			}

			attachmentObj = new AttachmentObj(workingFileName, realDisplayName, objectId, unid, workingContentType, size);

			boolean bIsEmbedded = null != attType && attType.indexOf("inline") >= 0;
			if (bIsEmbedded) {
				attachmentObj.setIsEmbedded(bIsEmbedded);
			}
			// Both the raw content id and the bracket-stripped one are mapped to the new reference
			// id, so the body can refer to either form. When there is no content id, the source
			// file name is used as the key.
			addRefIdMap(contentId, sourceFileName, refId);
			if (null != contentId && !contentId.equals(workingContentId)) {
				addRefIdMap(workingContentId, sourceFileName, refId);
			}
			m_attachments.add(attachmentObj);
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "addAttachmentObj", 526, 0,
					"Returning existing Attachment found for " + workingFileName + " of type "
						+ workingContentType + " refId=" + refId
						+ " size=" + size + " Document="
						+ (0 != m_noteId ? Integer.toHexString(m_noteId) : m_Guid)
						+ " # of Att=" + m_attachments.size() + ". "
						+ "Existing Attachment=" + attachmentObj);
			}
		}
		return attachmentObj;
	}

	/**
	 * Removes enclosing "<" ">" pairs from a string, also dropping a ">" that precedes an "@".
	 * 
	 * @param data
	 * @return primary filename.
	 */
	public static String stripBrackets(String data) {
		// Removes nested outer angle brackets repeatedly. For example, "<<a>@b>" first becomes
		// "<a>@b", and the ">@" check then gives "<a@b". Strings of length 2 or less are returned
		// unchanged. Null gives null.
		String workingData = data;
		while (null != workingData && workingData.length() > 2 && workingData.charAt(0) == '<'
			&& workingData.charAt(workingData.length() - 1) == '>') {
			workingData = workingData.substring(1);
			workingData = workingData.substring(0, workingData.length() - 1);
			int index = workingData.indexOf(">@");
			if (index > 0) {
				workingData = workingData.substring(0, index)
					+ workingData.substring(index + 1);
			}
		}
		return workingData;
	}

	/**
	 * 
	 * @param fileName
	 * @return AttachmentObj
	 */
	public AttachmentObj addIconAttachment(String fileName) {
		String workingFileName = AttachmentObj.fixFileName(fileName);
		AttachmentObj iconAttachment = null;
		try {
			// An icon is only added when the store returns data. Each icon file name is added at
			// most once per document, and later requests return the copy found by name and size.
			byte[] data = IconStore.getInstance().getIcon(workingFileName);
			if (data.length > 0) {
				// We are going to check the set of icons to see if this one is 
				// already part of this document's attachments.  If not, then 
				// we add it.
				if (m_icons.add(workingFileName)) {
					MimetypesFileTypeMap typemap = new MimetypesFileTypeMap();
					String type = typemap.getContentType(workingFileName);
					// Icons use object id 0 and the literal unid "icon", and they carry their
					// bytes inline.
					iconAttachment = new AttachmentObj(workingFileName, fileName, 0, "icon", type, data.length);
					iconAttachment.setData(data);
					iconAttachment.setIsEmbedded(true);
					iconAttachment.setStreamable(true);
					m_attachments.add(iconAttachment);
				} else {
					iconAttachment = findAttachmentObj(workingFileName, data.length);
				}
			} else {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.dca.access", "DCADocument", "addIconAttachment", 598, 0, "Icon file " + workingFileName + " not found.");
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.dca.access", "DCADocument", "addIconAttachment", 603, 0, "Exception occurred while adding icon attachment: "
					+ e.toString());
			}
		}
		return iconAttachment;
	}

	/**
	 * Adds an attachment object to the attachment object collection
	 * 
	 * @param attachmentObj
	 *             the attachment to add to the document
	 * @return true/false if add operation successful
	 */
	public boolean addAttachmentObj(AttachmentObj attachmentObj) {
		return m_attachments.add(attachmentObj);
	}

	/**
	 * Find an attachment in the collection of attachments.
	 * 
	 * @param fileName
	 *             of the attachment to find.
	 * @param size
	 *             of the attachment.
	 * @return AttachmentObj or null if the attachment is not found
	 */
	public AttachmentObj findAttachmentObj(String fileName, int size) {
		String workingFileName = AttachmentObj.fixFileName(stripBrackets(fileName));
		AttachmentObj retAttachment = null;

		// A null name or a size of 0 never matches. Names are compared without regard to case, and
		// the sizes must be equal.
		if (null == workingFileName || 0 == size) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "DCADocument", "findAttachmentObj", 621, 0, " file name or size invalid "
					+ " fileName='" + workingFileName + " size=" + size);
			}
		} else {

			for (int i = 0; (null == retAttachment) && (i < m_attachments.size()); i++) {
				AttachmentObj attachment = m_attachments.get(i);
				if (size == attachment.getSize() && workingFileName.equalsIgnoreCase(attachment.getName())) {
					retAttachment = attachment;
				}
			}
		}

		return retAttachment;
	}

	/**
	 * Determine if an attachment object exists in our attachment collection of a specific size.
	 * 
	 * @param size
	 *             of attachment to find.
	 * @return boolean if found.
	 */
	public boolean hasEmbeddedAttachmentObjOfLength(int size) {
		boolean bHasEmbedded = false;

		if (0 >= size) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "DCADocument", "hasEmbeddedAttachmentObjOfLength", 652, 0, "size (" + size + ") is invalid");
			}
		} else {
			for (int i = 0; !bHasEmbedded && (i < m_attachments.size()); i++) {
				AttachmentObj attachment = m_attachments.get(i);
				// Only the last attachment examined decides the result; the loop stops at the
				// first match.
				bHasEmbedded = (size == attachment.getSize() && attachment.getIsEmbedded() && attachment.hasData());
			}
		}

		return bHasEmbedded;
	}

	/**
	 * Find an attachment in the collection
	 * 
	 * We will use the objectId in the AttachmentObj to do the reference.
	 * 
	 * @param sourceFileName
	 *            Attachment name (may be null)
	 * @param objectId
	 *            Object Id
	 * @param unid
	 *            UNID of the document
	 * @param size
	 *            Size of the attachment
	 * @param contentType
	 *            Content type (MIME Type)
	 * @return attachment object or null if it doesn't exist
	 */
	public AttachmentObj hasAttachment(String sourceFileName, int objectId, String unid, int size, String contentType) {

		return hasAttachment(sourceFileName, objectId, unid, size, contentType, false);
	}

	/**
	 * Find an attachment in the collection
	 * 
	 * We will use the objectId in the AttachmentObj to do the reference.
	 * 
	 * @param sourceFileName
	 *            Attachment name (may be null)
	 * @param objectId
	 *            Object Id
	 * @param unid
	 *            UNID of the document
	 * @param size
	 *            Size of the attachment
	 * @param contentType
	 *            Content type (MIME Type)
	 * @param isGetEmbeddedImages
	 *            True if the lookup is for embedded images.
	 * @return attachment object or null if it doesn't exist
	 */
	public AttachmentObj hasAttachment(String sourceFileName, int objectId, String unid, int size, String contentType, boolean isGetEmbeddedImages) {
		String refIdFileName = sourceFileName;
		boolean bHasAttachment = false;
		AttachmentObj attachment = null;

		// A lookup needs either a positive size or a non-zero object id, a non-null unid, and
		// either a file name or an object id. Failing any of these returns null without searching.
		if (0 >= size && 0 == objectId) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "DCADocument", "hasAttachment", 722, 0, "size (" + size
					+ ") must be > 0 if objectId==0. unid=" + unid
					+ ", sourceFileName=" + sourceFileName + ", contentType=" + contentType);
			}
		} else if (null == unid) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "DCADocument", "hasAttachment", 728, 0, "Universal Id (" + unid + ") is invalid.");
			}
		} else if ((null == sourceFileName || sourceFileName.isEmpty()) && 0 == objectId) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "DCADocument", "hasAttachment", 733, 0, "Either sourceFileName='" + sourceFileName + "' or blockId=" + objectId
					+ " is invalid");
			}
		} else {
			// Matching order: a non-zero object id that equals an attachment's object id always
			// wins. Otherwise the sizes must be equal, and then the reference id, the file name,
			// the decoded RFC 2047 name, the octet-stream duplicate rule and the embedded-image
			// rule are tried in that order.
			String refId = AttachmentObj.generateRefId(sourceFileName, objectId, unid);
			for (int i = 0; !bHasAttachment && (i < m_attachments.size()); i++) {
				attachment = m_attachments.get(i);
				if (0 != objectId && objectId == attachment.getObjectId()) {
					bHasAttachment = true;
					break;
				}
				// Once the sizes match, every other test below is only tried for attachments of
				// the same size.
				bHasAttachment = (size == attachment.getSize());
				if (bHasAttachment) {
					// A reference Id containing '@' is only matched with another one containing '@',
					// and one without '@' only with another one without it.
					bHasAttachment = areRefIdsSameType(refId, attachment.getReferenceId()) && refId.equalsIgnoreCase(attachment.getReferenceId());
					if (!bHasAttachment && null != refIdFileName) {
						bHasAttachment = refIdFileName.equals(attachment.getName());
						if (!bHasAttachment) {
							// The file name may be a MIME encoded file name.
							String mimeDecodeFileName = MIMEUtil.decodeRfc2047(refIdFileName);
							bHasAttachment = mimeDecodeFileName.equals(attachment.getName());
						}
					}

					// With duplicate removal switched on, a generic octet-stream attachment of the
					// same size counts as the same attachment when a more specific type is now
					// known. The stored type is then upgraded, so this lookup changes the matched
					// attachment.
					if (!bHasAttachment && Configuration.NTS_ATTACHMENT_REMOVE_DUP.getBoolean()) {
						if (null != contentType && "application/octet-stream".equalsIgnoreCase(attachment.getMimeType())
							&& !"application/octet-stream".equalsIgnoreCase(contentType)) {
							bHasAttachment = true;
							attachment.setMimeType(contentType);
						}
					}

					// For embedded images, a name that matches SKIP_PATTERN is taken to be the
					// same as an existing attachment of the same type whose name does not match
					// the pattern.
					if (!bHasAttachment && isGetEmbeddedImages) {
						bHasAttachment = (null != contentType && contentType.equalsIgnoreCase(attachment.getMimeType()) && null != refIdFileName &&
							SKIP_PATTERN.matcher(refIdFileName).matches() && !SKIP_PATTERN.matcher(attachment.getName()).matches());
					}
				}

			}

			// The loop leaves the last attachment it looked at in this variable, so it is cleared
			// when nothing matched.
			if (!bHasAttachment) {
				attachment = null;
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "DCADocument", "hasAttachment", 801, 0,
					"hasAttachment=" + (null != attachment),
					"size=" + size,
					"sourceFileName=" + sourceFileName,
					"objectId=" + objectId,
					"unid=" + unid,
					"contentType=" + contentType,
					"att=" + attachment);
			}
		}

		return attachment;
	}

	/**
	 * Determines if, after URL decoding, both RefIds contain an '@' or neither of them does.
	 */
	private boolean areRefIdsSameType(String refIdA, String refIdB) {
		String workingRefIdA = refIdA;
		String workingRefIdB = refIdB;
		boolean bAreComparable = false;

		if (null != workingRefIdA && null != workingRefIdB) {
			try {
				workingRefIdA = URLDecoder.decode(refIdA, "UTF-8");
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "areRefIdsSameType", 833, 0,
						"Could not URLDecode RefIdA " + refIdA
							+ ", so it will be used as-is", ex);
				}
				workingRefIdA = refIdA;
			}

			try {
				workingRefIdB = URLDecoder.decode(refIdB, "UTF-8");
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "areRefIdsSameType", 843, 0,
						"Could not URLDecode RefIdB " + refIdB
							+ ", so it will be used as-is", ex);
				}
				workingRefIdB = refIdB;
			}

			bAreComparable = (workingRefIdA.contains("@") && workingRefIdB.contains("@"))
				|| (!workingRefIdA.contains("@") && !workingRefIdB.contains("@"));
		}

		return bAreComparable;
	}

	/**
	 * Get the maximum size of an attachment that the user wants to download for all documents.
	 * 
	 * @return MaxSizeAttachmentUser.
	 */
	public int getMaxSizeAttachmentUser() {
		return m_MaxUserSize;
	}
	
	/**
	 * Get the maximum size of an individual inline attachment for a single document.
	 * 
	 * @return MaxSingleInline
	 */
	public int getMaxSingleInlineAttachmentSize() {
		return m_MaxSingleInline;
	}

	/**
	 * Set the maximum size of attachments that the user wants to download.
	 * 
	 * @param newMaxAllAttachment
	 *             int size
	 */
	public void setMaxAllAttachmentUser(int newMaxAllAttachment) {
		m_MaxUserSize = newMaxAllAttachment;
	}


	public int getMaxSizeAttachmentAdmin() {
		return m_MaxAdminSize;
	}

	/**
	 * Set the maximum size of an individual attachment on the server that the admin has set.
	 * 
	 * @param newMaxIndividualAttachment
	 *             Attachment Filter Size(MAX size).
	 */
	public void setMaxSizeAttachmentAdmin(int newMaxIndividualAttachment) {
		m_MaxAdminSize = newMaxIndividualAttachment;
	}

	/**
	 * Gets the amount of attachment data that is in-line (will not be deferred).
	 * 
	 * @return m_moreInlineAttSize
	 */
	public int getMoreInLineAvailable() {
		return m_moreInlineAttSize;
	}

	/**
	 * Sets the amount of attachment data that is in-line (will not be deferred).
	 * 
	 * @param
	 *           moreInlineSize
	 */
	public void setMoreInLineAvailable(int moreInlineSize) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "DCADocument", "setMoreInLineAvailable", 913, 0, moreInlineSize);
		}
		m_moreInlineAttSize = moreInlineSize;
	}

	/**
	 * Sets all of the attachment filter sizes in a structure that is easy to use and understand.
	 * 
	 * @param cafSession
	 *            , Contains the MaxAttachments Size.
	 */
	private void setAttachmentFilterSizes(CAFSession cafSession) {
		// -2 is the admin info type, which uses a fixed 4 MB limit
		if (m_infoType == -2) {
			// 4194304 bytes is 4 * 1024 * 1024, used for all three limits.
			m_MaxAdminSize = 4194304;
			m_MaxUserSize = m_MaxAdminSize;
			m_MaxSingleInline = m_MaxAdminSize;
		} else {
			if (cafSession != null) {
				if (cafSession.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian()) {
					m_MaxAdminSize = cafSession.getMaxSize("X-IBM-MIME-PART");
				} else {
					m_MaxAdminSize = (int) cafSession.getAttachmentMaxSize();
				}

				if (cafSession.getProtocolType() == ActionConstants.SyncProtocol.ACTIVESYNC) {
					// For ActiveSync, the user limit is the admin limit only when the attachment
					// hook is enabled and set to always fetch; otherwise it is 0. Inline single
					// attachments are always 0 here.
					if(hookEnabled) {
						m_MaxUserSize = m_MaxAdminSize;
					}else {
						m_MaxUserSize = 0; 
					}
					m_MaxSingleInline = 0;
				} else {
					if (m_FullRetrieve) {
						m_MaxUserSize = m_MaxAdminSize;
						
						if (cafSession.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian()) {
							m_MaxSingleInline = cafSession.getMaxSize("X-IBM-MIME-PART");
						} else {
							m_MaxSingleInline = m_MaxAdminSize;
						}
					} else {
						if (cafSession.getTssDeviceType().isSyncMLDeviceNotWMAndNotSymbian()) {
							if(hookEnabled){
								m_MaxUserSize = m_MaxAdminSize;
							}else{
								m_MaxUserSize = 0;
							}
							// For these SyncML devices the inline limit is the smaller of the MIME
							// part limit and the filter size. For example, a 65536 part limit and
							// a 32768 filter give 32768.
							m_MaxSingleInline = Math.min(cafSession.getMaxSize("X-IBM-MIME-PART"), (int) cafSession.getAttachmentFilterSize());
						} else {
							m_MaxUserSize = (int) cafSession.getAttachmentFilterSize();
							m_MaxSingleInline = (int) cafSession.getAttachmentFilterSize();
						}
					}
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.dca.access", "DCADocument", "setAttachmentFilterSizes", 998, 0,
						"MaxAdminSize=" + m_MaxAdminSize,
						"MaxUserSize=" + m_MaxUserSize,
						"MaxSingleInline=" + m_MaxSingleInline);
				}
			}
		}
	}
	
	public StringBuilder getStringBuilder() {
		return new StringBuilder();
	}

	public String getServerIPAddress() {
		return m_serverIP;
	}

	/**
	 * Gets the flag that indicates that the list of attachments should be processed/modified during retrieval.
	 * 
	 * @return retrieveAttFromList
	 */
	public boolean isRetrieveAttFromList() {
		return m_retrieveAttFromList;
	}

	/**
	 * Set the flag that indicates that the list of attachments should be processed/modified during retrieval.
	 * 
	 * @param retrieveAttFromList
	 */
	public void setRetrieveAttFromList(boolean retrieveAttFromList) {
		m_retrieveAttFromList = retrieveAttFromList;
	}

	public String getItemName() {
		return m_itemName;
	}

	public void setItemName(String itemName) {
		m_itemName = itemName;
	}

	public void setItemData(String itemName, int itemType) {
		m_itemName = itemName;
		m_itemType = itemType;
	}

	public int getItemType() {
		return m_itemType;
	}

	public void setItemType(int itemType) {
		m_itemType = itemType;
	}

	public void setRecipientMap(Map<String, String> recipientMap) {
		m_recipientMap = recipientMap;
	}

	public Map<String, String> getRecipientMap() {
		return m_recipientMap;
	}

	/**
	 * The addXXXXRecipient methods are intended to be used within the back-end to communicate
	 * intermediate state for encrypted messages for which per-user encryption and MDN responses
	 * are required.
	 */
	public void addSmimeRecipient(String recipient) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "addSmimeRecipient", 1119, 0, "recipient=" + recipient);
		}
		if (m_smimeRecipients == null) {
			m_smimeRecipients = new ArrayList<String>();
		}

		m_smimeRecipients.add(recipient);

	}

	public void addNotesRecipient(String recipient) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "addNotesRecipient", 1129, 0, "recipient=" + recipient);
		}
		if (m_notesRecipients == null) {
			m_notesRecipients = new ArrayList<String>();
		}

		m_notesRecipients.add(recipient);

	}

	public void addFailedRecipient(String recipient, int failureCode) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "addFailedRecipient", 1139, 0, "recipient=" + recipient + ", failureCode=" + failureCode);
		}

		if (m_failedRecipients == null) {
			// A TreeMap keeps the failure codes in ascending order.
			m_failedRecipients = new TreeMap<Integer, List<String>>();
		}

		List<String> failureList = m_failedRecipients.get(failureCode);
		if (failureList == null) {
			failureList = new ArrayList<String>();
			m_failedRecipients.put(failureCode, failureList);
		}

		failureList.add(recipient);
	}

	public List<String> getSmimeRecipients() {
		// An immutable empty list is returned until the first recipient is added.
		return (m_smimeRecipients == null) ? (Collections.<String> emptyList()) : m_smimeRecipients;
	}

	public List<String> getNotesRecipients() {
		return (m_notesRecipients == null) ? (Collections.<String> emptyList()) : m_notesRecipients;
	}

	public Map<Integer, List<String>> getFailedRecipients() {
		return (m_failedRecipients == null) ? (Collections.<Integer, List<String>> emptyMap()) : m_failedRecipients;
	}

	public void setWantsAttachments(boolean wantsAttachments) {
		m_wantsAttachments = wantsAttachments;
	}

	public boolean wantsAttachments() {
		return m_wantsAttachments;
	}

	/**
	 * Keys are stored bracket-stripped. A later mapping for the same key replaces the earlier
	 * reference id and is only logged, so the last attachment added wins.
	 */
	private void addRefIdMap(String mimeContentId, String fileName, String refId) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "DCADocument", "addRefIdMap", 1187, 0,
				"mimeContentId=" + mimeContentId,
				"fileName=" + fileName,
				"refId=" + refId);
		}

		String workingMimeContentId = null;
		String contentIdType = "cid:";

		// The content id takes priority. The file name is only used as the key when the content id
		// is null or empty.
		if (null != mimeContentId && !mimeContentId.isEmpty()) {
			workingMimeContentId = mimeContentId;
		} else if ((null != fileName) && !fileName.isEmpty()) {
			contentIdType = "file:";
			workingMimeContentId = fileName;
		}

		if (null != workingMimeContentId) {
			workingMimeContentId = stripBrackets(workingMimeContentId);
			String currentRefId = m_AttachmentRefIdMap.put(workingMimeContentId, refId);
			if (null != currentRefId && !currentRefId.equalsIgnoreCase(refId)) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.access", "DCADocument", "addRefIdMap", 1206, 0,
						contentIdType + workingMimeContentId + " is mapped to multiple refids: previous RefId= '" 
								+ currentRefId + "' and new RefId='" + refId + "' refIdMap=" + m_AttachmentRefIdMap);
				}
			}
		}
	}

	/**
	 * Reset the embedded to non-embedded attachments and
	 * go through the Content body and replace the cid links with the appropriate references
	 * @param tua unique Id of the document
	 */
	public void fixUpAttachments(String tua) {
		// Links the attachment list to the body. Every reference id is mapped to itself, the
		// body's cid links are rewritten, and for a MIME-processed body each attachment's inline
		// flag is set to match whether the body refers to it. This depends on getField("Body")
		// being a StringBuilder; any other type skips the rewrite.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "DCADocument", "fixUpAttachments", 1223, 0,
				"Tua=" + tua, "AttachmentRefIdMap(" + m_AttachmentRefIdMap.size() + ")=" + m_AttachmentRefIdMap);
		}

		// Nothing to do when there is neither a document id nor any attachment. If only one of
		// them is missing, processing still goes on.
		if (null == tua && m_attachments.isEmpty()) {
			return;
		}

		StringBuilder sbBody = null;
		for (AttachmentObj attObj : m_attachments) {
			String refId = attObj.getReferenceId();
			// Maps each reference id to itself so that body links already in reference-id form are
			// counted as found.
			m_AttachmentRefIdMap.put(refId, refId);

			if (null != tua && !tua.isEmpty()) {
				// The unid of the attachment may differ from the unid of the document,
				// so also map the reference Id built with the document's unid.
				String unid = AttachmentObj.getReferenceUnid(refId);
				if (!tua.equalsIgnoreCase(unid)) {
					String attFN = AttachmentObj.getReferenceFileName(refId);
					if (null != attFN && !attFN.isEmpty())
						m_AttachmentRefIdMap.put(AttachmentObj.generateRefId(attFN, 0, tua), refId);
				}
			}
		}

		Set<String> refIdKeys = new HashSet<String>();
		Set<String> foundRefIdKeys = new HashSet<String>();
		// Assume all of them aren't found until we are looking at every single one of them.
		Set<String> notFoundKeys = new HashSet<String>();
		// Copy the keys into a separate set, because replaceCIDs removes the found keys from the
		// set it is given.
		notFoundKeys.addAll(m_AttachmentRefIdMap.keySet());
		if(!m_AttachmentRefIdMap.isEmpty()) {
			Object body = this.getField("Body");
			if (body instanceof StringBuilder) {
				sbBody = (StringBuilder) body;
				replaceCIDs(sbBody, refIdKeys, foundRefIdKeys, notFoundKeys, m_AttachmentRefIdMap);
			}
		}
		
		// The inline flags are only adjusted for MIME-processed bodies. Other bodies keep the
		// flags they were given when added.
		if (isMimeProcessedBody()) {
			if (!notFoundKeys.isEmpty()) {
				// Inline MIME attachments that are not referenced from the body become non-inline.
				for (AttachmentObj attObj : m_attachments) {
					if (attObj.getIsEmbedded() && !foundRefIdKeys.contains(attObj.getReferenceId())) {
						attObj.setIsEmbedded(false);
						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.dca.access", "DCADocument", "fixUpAttachments", 1276, 0,
								"Inline MIME attachment without cid ref changed to not inline attObj=" + attObj);
						}
					}
				}
			}

			if (!foundRefIdKeys.isEmpty()) {
				// Some of the attachments that are not inline and MIME have essentially been referenced from the body.
				for (AttachmentObj attObj : m_attachments) {
					if (!attObj.getIsEmbedded() && foundRefIdKeys.contains(attObj.getReferenceId())) {
						attObj.setIsEmbedded(true);
						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.dca.access", "DCADocument", "fixUpAttachments", 1289, 0,
								"Non-Inline MIME attachment with cid ref changed to inline attObj=" + attObj);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets whether the Body Value is MIME or not.
	 * 
	 * @param bIsMime
	 *             Set whether the body is MIME processed.
	 */
	public void setMimeProcessedBody(boolean bIsMime) {
		m_mimeProcessedBody = bIsMime;
	}

	/**
	 * Gets whether the body is MIME processed or not.
	 * 
	 * @return boolean
	 */
	public boolean isMimeProcessedBody() {
		return m_mimeProcessedBody;
	}

	/**
	 * Sets the HTML body flag.
	 * 
	 * @param bGotHtml
	 *             boolean
	 */
	public void setGotHtmlBody(boolean bGotHtml) {
		m_gotHtmlBody = bGotHtml;
	}

	/**
	 * Gets if the HTML body was received or not.
	 * 
	 * @return boolean
	 */
	public boolean getGotHtmlBody() {
		return m_gotHtmlBody;
	}

	/**
	 * Returns whether the MIME document processing feature is enabled.
	 * @return the supportsMimeProcessing
	 */
	public boolean supportsMimeProcessing() {
		// The feature flag is read once and cached for the lifetime of this document.
		if (null == m_SupportsMimeProcessing) {
			m_SupportsMimeProcessing = Gatekeeper.MIME_DOCUMENT_PROCESSING.isFeatureEnabled();
		}

		return m_SupportsMimeProcessing;
	}

	/**
	 * Validates the attachments and the body cid references of the document and logs every inconsistency found.
	 */
	public void junitValidate(CAFSession cafSession) {
		for (AttachmentObj attObj : m_attachments) {
			if (attObj.isStreamable() && attObj.hasData() && Configuration.NTS_EMBEDDED_IMAGE_THRESHOLD.getInt() < attObj.getSize()) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1366, 0, "Streamable attach has data " + attObj);
				}
			}

			if (attObj.hasData() && attObj.getSize() != attObj.getData().length) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1370, 0, "Size mismatch Attachment.size=" + attObj.getSize() + "!="
						+ attObj.getData().length + "(Data Length) attObj=" + attObj);
				}
			}

			if (null == attObj.getMimeType()) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1375, 0, "Not Mime type=" + attObj.getMimeType() + ", attObj=" + attObj);
				}
			}

			if (null == attObj.getReferenceId()) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1379, 0, "Invalid RefId=" + attObj.getReferenceId() + ", attObj="
						+ attObj);
				}
			}

			String fileName = attObj.getName();
			if (fileName.indexOf('\n') >= 0 || fileName.indexOf('\r') >= 0) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1386, 0, "Invalid FileName(" + fileName + "), attObj=" + attObj);
				}
			}
			
			StringBuilder buffer = new StringBuilder();
			attObj.mimeEncode(cafSession, buffer, (short) 0, false, 1313L);
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1392, 0, "MimeEncode=" + buffer);
			}
			
			String expectedContentId = "Content-ID: <" + attObj.getReferenceId() + ">";
			// Embedded attachments must carry their reference id as Content-ID in their MIME
			// encoding.
			if (attObj.getIsEmbedded() && buffer.indexOf(expectedContentId) < 0) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1398, 0,
						"Does not have the expected ContentId: '" + expectedContentId + "'\n"
							+ " MimeEncoding=" + buffer.toString());
				}
			}
	
			int index = buffer.indexOf("filename=\"");
			if (index > 0) {
				index += "filename=\"".length();
				int end = buffer.indexOf("\"", index);
				String fn = buffer.substring(index, end);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1407, 0, "Mime Fn=" + fn);
				}
				if (!attObj.getName().equalsIgnoreCase(fn)) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1410, 0, "Mime fileName(" + fn.length() + ")(" + fn + ")=="
							+ "(" + attObj.getName() + ") length=" + attObj.getName().length() + ", not equal to the attObj=" + attObj);
					}
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1412, 0, "Mime   FileName=" + StringUtil.bytesToHex(fn.getBytes()));
					}
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1413, 0, "AttObj FileName=" + StringUtil.bytesToHex(attObj.getName().getBytes()));
					}
				}
		    }
	    }

		Value valueBody = this.getFieldValue("Body");
		if(null != valueBody) {
			String htmlText = valueBody.toString();

			if (null != htmlText) {
				int cidIndex = htmlText.indexOf(CID_SOURCE);
				// A match at index 0 ends the loop, so a body that starts with the cid source
				// pattern is not checked.
				while (cidIndex > 0) {
					int start = htmlText.indexOf('\"', cidIndex) + 1;
					int end = htmlText.indexOf('\"', start);
					// The cid text runs from after the src prefix to the next double quote.
					String cid = htmlText.substring(cidIndex + CID_SOURCE_LENGTH, end);
					boolean bFound = false;

					for (AttachmentObj attObj : m_attachments) {
						bFound = attObj.getReferenceId().equals(cid);
						if (bFound) {
							break;
						}
					}

					if (!bFound) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1443, 0, "No attachment for cid ='" + cid + "' htmlText("
								+ htmlText.length() + ")=" + htmlText);
						}
					}

					cidIndex = htmlText.indexOf(CID_SOURCE, cidIndex + 1);
				}

				for (AttachmentObj attObj : m_attachments) {
					if (attObj.getIsEmbedded()) {
						String cid = AttachmentObj.generateCID(attObj.getReferenceId());
						cidIndex = htmlText.indexOf(cid);
						if (cidIndex < 0) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.dca.access", "DCADocument", "junitValidate", 1457, 0,
									"Embedded attachment has no CID, cid ='" + cid + "', attObj=" + attObj + " htmlText(" + htmlText.length() + ")="
									+ htmlText);
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Decodes an RFC 2047 display name. When the decoded name equals the file name and the
	 * configured pattern matches it, the extension is removed. If the name has no '.', lastIndexOf
	 * gives -1 and substring throws.
	 */
	public String fixupDisplayName(String displayName, String sourceFileName) {
		String retDisplayName = MIMEUtil.decodeRfc2047(displayName);
		
		if (null != retDisplayName && retDisplayName.equals(sourceFileName)) {
			String attachFileNameRegEx = Configuration.NTS_ATTACHMENT_DISPLAY_NAME_REGEX.getString();
			// An empty pattern setting turns this trimming off.
			if (!"".equals(attachFileNameRegEx)) {
				Pattern duplicateFileNameDetection = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_ATTACHMENT_DISPLAY_NAME_REGEX, true);
				if (null != duplicateFileNameDetection && duplicateFileNameDetection.matcher(retDisplayName).find()) {
					retDisplayName = retDisplayName.substring(0, retDisplayName.lastIndexOf('.'));
				}
			}
		}

		return retDisplayName;
	}

	/**
	 * Normalizes a raw content type. Folding is undone, anything before a '=' that comes ahead of
	 * the slash is dropped, the value is cut at the first tab, space or ';' after the slash, and
	 * the result is rebuilt through ContentType. Input that cannot be parsed becomes
	 * application/octet-stream. A null argument is not guarded against here.
	 */
	private final String fixupContentType(String contentType) {
		String workingContentType = contentType;
		workingContentType = ConvertTSSMime.unfold(workingContentType);
		int indexSlash = workingContentType.indexOf('/');
		int indexEq = workingContentType.indexOf('=');
		// Handles prefixes such as "type=text/plain". The value after the '=' is kept only when
		// the '=' comes before the slash, so a parameter like "charset=x" after the type is not
		// mistaken for the prefix.
		if (indexEq > 0 && indexEq < indexSlash && indexSlash > 0) {
			workingContentType = workingContentType.substring(indexEq + 1);
		}

		// removeChar.size() is small and we are looping over the same string so this operation
		// should be minimal pain.
		for (Character searchChar : removeChar) {
			// The slash position is found again each time because the previous cut may have
			// shortened the string.
			indexSlash = workingContentType.indexOf('/');
			int index = workingContentType.indexOf(searchChar.charValue());
			// Always use the first parameter indicator.
			if (index > indexSlash) {
				workingContentType = workingContentType.substring(0, index);
			}
		}

		try {
			ContentType mimeContentType = new ContentType(workingContentType);
			workingContentType = mimeContentType.toString();
		} catch (ParseException parseEx) {
			workingContentType = "application/octet-stream";
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.dca.access", "DCADocument", "fixupContentType", 1540, 0, "Unexpected contentType='" + contentType
					+ "' using default content type " + workingContentType);
			}
		}

		return workingContentType;
	}

	public boolean isSMIMESigned() {
		return m_SMIMESigned;
	}

	public void setSMIMESigned(boolean SMIMESigned) {
		m_SMIMESigned = SMIMESigned;
	}

	public boolean isSMIMEEncrypted() {
		return m_SMIMEEncrypted;
	}

	public void setSMIMEEncrypted(boolean SMIMEEncrypted) {
		m_SMIMEEncrypted = SMIMEEncrypted;
	}

	public boolean isStreamFullMime() {
		return m_streamFullMime;
	}

	public void setStreamFullMime(boolean streamFullMime) {
		m_streamFullMime = streamFullMime;
	}

	public String getStreamFullMimeContentType() {
		return m_streamFullMimeContentType;
	}

	public void setStreamFullMimeContentType(String streamFullMimeContentType) {
		m_streamFullMimeContentType = streamFullMimeContentType;
	}

	public String getStreamFullMimeEncoding() {
		return m_streamFullMimeEncoding;
	}

	public void setStreamFullMimeEncoding(String streamFullMimeEncoding) {
		m_streamFullMimeEncoding = streamFullMimeEncoding;
	}

	public int getDocSize() {
		return m_docSize;
	}

	public void setDocSize(int docSize) {
		this.m_docSize = docSize;
	}

	public int getInfoType() {
		return m_infoType;
	}

	public boolean isMime() {
		return m_isMime;
	}

	public void setMime(boolean isMime) {
		this.m_isMime = isMime;
	}
	
	/**
	 * @return a string representation of the object
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(500);
		// Guid is never null here because both constructors set it.
		if (m_Guid.length() > 0) {
			sb.append("Guid=").append(m_Guid);
		}
		if (0 != m_noteId) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("NoteId=").append(m_noteId).append(", ").append("0x").append(Integer.toHexString(m_noteId));
		}
		sb.append(", infoType=").append(m_infoType);
		sb.append(", wantsAttachments=").append(m_wantsAttachments);
		sb.append(", wantsHtmlBody=").append(m_getHtmlBody);
		sb.append(", wantsPlainTextBody=").append(m_getPlainTextBody);

		sb.append(", itemName=").append(m_itemName);

		sb.append(", isSigned=").append(m_isSigned);
		sb.append(", m_streamFullMime=").append(m_streamFullMime);
		sb.append(", fullRetrieve=").append(m_FullRetrieve);
		sb.append(", retrievedAttachments=").append(m_retrievedAttachments);
		sb.append(", isMimeBody=").append(m_mimeProcessedBody);
		sb.append(", gotHtmlBody=").append(m_gotHtmlBody);
		sb.append(", ").append("m_fieldMap.size(").append(m_fieldMap.size());
		if (m_fieldMap.isEmpty()) {
			sb.append(')');
		} else {
			sb.append(")=").append(m_fieldMap.keySet());
		}

		sb.append(", Attachments(").append(m_attachments.size()).append(")=").append(m_attachments);

		sb.append(", UserAttachmentFilterSize=").append(m_MaxUserSize);
		sb.append(", AdminMaxFilterLimit=").append(m_MaxAdminSize);
		sb.append(", MaxSingleInline=").append(m_MaxSingleInline);
		sb.append(", MoreInlineAttachmentSize=").append(m_moreInlineAttSize);

		sb.append(", server=").append(m_server);
		sb.append(", serverIP=").append(m_serverIP);
		sb.append(", database=").append(m_database);

		if (m_returnUnid != null && !m_returnUnid.isEmpty()) {
			sb.append(", return UNID=").append(m_returnUnid);
		}

		if (m_notesRecipients != null) {
			sb.append(", notesRecipients=").append(m_notesRecipients);
		}

		if (m_smimeRecipients != null) {
			sb.append(", smimeRecipients=").append(m_smimeRecipients);
		}

		if (m_failedRecipients != null) {
			sb.append(", failedRecipients=").append(m_failedRecipients);
		}

		sb.append(", supportsMimeDocumentProcessing=").append(supportsMimeProcessing());

		return sb.toString();
	}

	/**
	 * Rewrites every body reference to a key in notFoundKeys into the CID form of the reference id
	 * mapped to that key. Three spellings are tried per key: cid:KEY followed by a double quote,
	 * 'cid:KEY' in single quotes, and =cid:KEY unquoted. Keys that were found are added to
	 * refIdKeys and removed from notFoundKeys at the end; the mapped reference ids that were found
	 * go into foundRefIdKeys. notFoundKeys is only changed after the loop, so iterating it
	 * directly is allowed.
	 */
	public static void replaceCIDs(StringBuilder sbBody, Set<String> refIdKeys, Set<String> foundRefIdKeys, Set<String> notFoundKeys,
		Map<String, String> attachmentRefIdMap) {

		for (String mimeRefId : notFoundKeys) {
			String workingMimeRefDoubleQuotes = "cid:" + mimeRefId + "\""; // cid:..."
			String workingMimeRefSingleQuotes = "\'" + "cid:" + mimeRefId + "\'"; // 'cid:...'
			String workingMimeRefNoQuotes = "=" + "cid:" + mimeRefId; // =cid:...
			String[] workingMimeRefArray = { workingMimeRefDoubleQuotes, workingMimeRefSingleQuotes, workingMimeRefNoQuotes };
			String workingCidD = AttachmentObj.generateCID(attachmentRefIdMap.get(mimeRefId));
			String workingCidSN = "\"" + AttachmentObj.generateCID(attachmentRefIdMap.get(mimeRefId)) + "\"";
			// The single-quoted and unquoted forms are replaced with a double-quoted CID, so all
			// three spellings end up in the same quoted form.
			String[] workingCidArray = { workingCidD, workingCidSN, workingCidSN };
			// For the double-quoted form the closing quote is not part of the replaced span, so
			// only the "cid:" prefix plus the key is replaced. For example, with a key of length
			// 10 the span is 10 + CID_LENGTH characters.
			int lenToReplaceDN = mimeRefId.length() + AttachmentObj.CID_LENGTH;
			// The single-quoted form also replaces both quote characters, which adds 2 to the
			// span.
			int lenToReplaceS = mimeRefId.length() + AttachmentObj.CID_LENGTH + 2; // ' ... '
			int[] lenToReplaceArray = { lenToReplaceDN, lenToReplaceS, lenToReplaceDN };

			for (int i = 0; i < 3; i++) {
				int lenToReplace = lenToReplaceArray[i];
				String workingCid = workingCidArray[i];
				String workingMimeRef = workingMimeRefArray[i];

				int start = sbBody.indexOf(workingMimeRef);
				if (start >= 0) {
					refIdKeys.add(mimeRefId);
					foundRefIdKeys.add(attachmentRefIdMap.get(mimeRefId));
					// If the target already equals "cid:" plus the key, replacing it would not
					// change the text and the search would find the same spot again. The key still
					// counts as found.
					if (workingCid.equals("cid:" + mimeRefId)) {
						// The reference already has the wanted form.
						continue;
					}

					// The unquoted pattern starts with '='. Moving start past it keeps the '=' and
					// replaces only the reference after it.
					do {
						// Skip the leading '=' of the unquoted form
						if (i == 2)
							start++;
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.dca.access", "DCADocument", "replaceCIDs", 1742, 0, "replace '"
								+ sbBody.substring(start, start + lenToReplace) + "' with '"
								+ workingCid + "' at index " + start);
						}
						sbBody.replace(start, start + lenToReplace, workingCid);
						// The search restarts just after the replaced start rather than after the
						// inserted text. This would only loop forever if the inserted CID itself
						// contained the search pattern, which the equality check above rules out
						// for the identical case.
						start = sbBody.indexOf(workingMimeRef, start + 1);
					} while (start >= 0);
				}
			}
		}
		// Keys still present in notFoundKeys after this line were not referenced anywhere in the
		// body.
		notFoundKeys.removeAll(refIdKeys);
	}
	
	/**
	 * Replaces the original cid references of the attachments in the given text with the attachments' reference ids.
	 * 
	 * @param description
	 *            text containing cid references
	 * @return the adjusted text, or the description unchanged if there is nothing to replace
	 */
	public String fixupEmbeddedAttachmentRefs(String description) {
		if (null != description && !description.isEmpty() && null != getAttachments() && !getAttachments().isEmpty()) {
			List<AttachmentObj> attachments = getAttachments();
			Map<String, String> refIdMap = new HashMap<String, String>();
			for (AttachmentObj attachment : attachments) {
				String refId = attachment.getReferenceId();
				// Maps each attachment's original CID back to its reference id, and replaceCIDs
				// then rewrites the description with those reference ids.
				String originalCID = AttachmentObj.getReferenceCID(refId,true);
				if (null != originalCID && null != refId) {
					refIdMap.put(originalCID, refId);
				}
			}
			StringBuilder sbBody = new StringBuilder(description);
			Set<String> refIdKeys = new HashSet<String>();
			Set<String> foundRefIdKeys = new HashSet<String>();
			Set<String> notFoundRefIdKeys = new HashSet<String>();
			notFoundRefIdKeys.addAll(refIdMap.keySet());
			DCADocument.replaceCIDs(sbBody, refIdKeys, foundRefIdKeys, notFoundRefIdKeys, refIdMap);
			return sbBody.toString();
		}
		return description;
	}
}
