package com.pelrara.sync.caf.hook;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;

import java.util.List;
import java.util.Locale;

/**
 * Base class for attachment hooks that decode, encode or replace attachments.
 */
public abstract class TravelerAttachmentHook {

	/**
	 * Default is 5 * 1024 * 1024 = 5242880 bytes. No range check is done, so zero or negative
	 * values are stored as given.
	 */
	private int m_adminMaxAttSize = 5 * 1024 * 1024;

	public void setAdminMaxAttSize(int adminMaxAttSize) {
		m_adminMaxAttSize = adminMaxAttSize;
	}

	public int getAdminMaxAttSize() {
		return m_adminMaxAttSize;
	}

	// Abstract

	/**
	 * Decrypt, scan, etc, the attachment,
	 * 
	 * @param tai
	 * @param syncingUser
	 * @return TravelerAttachmentOutput
	 */
	public abstract TravelerAttachmentOutput decodeAttachment(TravelerAttachmentInput tai, String syncingUser);

	/**
	 * Encrypt, sign, etc, the attachment itself.
	 * 
	 * @param tai
	 * @param syncingUser
	 * @return TravelerAttachmentOutput
	 */
	public abstract TravelerAttachmentOutput encodeAttachment(TravelerAttachmentInput tai, String syncingUser, List<String> tos, List<String> ccs, List<String> bccs); 

	/**
	 * Message in place of the attachment itself. The length is the real length.
	 * The Locale, filename and extension are used as needed.
	 * 
	 * @param locale
	 * @param fileName
	 * @param fileSize
	 * @return String
	 */
	public abstract String getTruncationString(Locale locale, String fileName, String fileSize);

	/**
	 * Possibly modify 'as is' to the domino address format.
	 * 
	 * Steps are:
	 * 1) Take the part inside the <...> if present
	 * 2) Do the lookup
	 * 3) Return the normalized canonical name if found, otherwise the given name
	 * 
	 * @param searchName In mixed format but expected content is Notes addresses
	 * @return A Notes canonical address if present. Otherwise, as is.
	 */
	public final String getDominoAddress(String searchName) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "TravelerAttachmentHook", "getDominoAddress", 101, 0, searchName);
		}
		//  Step 1
		int startIndex = searchName.indexOf('<');
		int endIndex = searchName.indexOf('>');
		
		if ((startIndex != -1) && (endIndex != -1) && ((endIndex - 1) > startIndex)) {
			searchName = searchName.substring(startIndex + 1, endIndex).trim();
		}

		// Step 2
		String retval = AddressCacheManager.getInstance().getCanonicalName(searchName, true, "AttachmentHook");

		// An empty or missing lookup result returns the possibly shortened name, not the original
		// input and not a normalized form.
		if ((null == retval) || (retval.isEmpty())) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "TravelerAttachmentHook", "getDominoAddress", 118, 0, searchName, "lookup failed");
			}
			return searchName;
		} 

		retval = StringUtil.normalizeCanonicalAddress(retval);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf.hook", "TravelerAttachmentHook", "getDominoAddress", 114, 0, retval);
		}

		// Step 3
		return retval;
	}

	/**
	 * Potentially convert the adminMax from String to int or log why not.
	 * @param adminMaxAttSize
	 */
	public final void setAdminMaxAttSize(String adminMaxAttSize) {
		if (null != adminMaxAttSize) {
			try {
				setAdminMaxAttSize(Integer.parseInt(adminMaxAttSize));
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.caf.hook", "TravelerAttachmentHook", "setAdminMaxAttSize", 138, 0, e);
				}
			}
		}
	}

	/**
	 * Whether an attachment without data should be removed.
	 * The default is true.
	 *
	 * @param name
	 * @param isEmbedded
	 * @return boolean
	 */
	public boolean removeAttachmentNoData(String name, boolean isEmbedded) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.caf.hook", "TravelerAttachmentHook", "removeAttachmentNoData", 155, 0, name, isEmbedded);
		}
		return true;
		
	}

	/**
	 * Override this method if you want to determine if you support a given mime type, etc...
	 * @param attachment
	 * @param md
	 * @return true if this hook wants processing of the given attachment
	 */
	
	public boolean supportsAttachmentType(AttachmentObj attachment, ActionConstants.SyncProtocol md) {
		// Embedded meeting not supported.
		if (attachment.isMeetingICal(md)) {
			return false;
		} 
		return true;
	}
	
}
