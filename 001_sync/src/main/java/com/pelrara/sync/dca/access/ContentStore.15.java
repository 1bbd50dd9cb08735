package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Util.MIMEUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.BannedDocObject;
import com.pelrara.sync.util.Configuration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;
import lotus.domino.Name;
import lotus.domino.Session;

public class ContentStore implements IDominoConstants {

    List<String> origFileNamesSFSR = null;	// file names of the attachments, used to generate unique attachment names
    private List<BannedDocObject> bannedDocuments = null;	// cached list of banned documents, loaded on first use

    /**
     * Check whether mail server is same as me.
     *
     * @param mailServer server name to check
     * @return true if the mail server is same as this server, false otherwise
     */
    public static boolean isMailServerLocal(String mailServer) {
        if (null == mailServer) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "isMailServerLocal", 9813, 0, 
                		"Input server name is null");
            return false;
        }

        // A cheap string match against both configured server names is tried first; the Domino
        // Name comparison below runs only when that fails.
        boolean bIsLocal = mailServer.equalsIgnoreCase(DominoConfig.getServerName()) ||
                mailServer.equalsIgnoreCase(DominoConfig.getServerCanonicalName());

        if (!bIsLocal) {
            Name currentServerName = null;
            Name mailServerName = null;
            try {
                Session notesSession = Dispatch.getDispatchThreadData().getNotesSessionEither();
                currentServerName = notesSession.createName(DominoConfig.getServerName());
                if (null != currentServerName) {
                    mailServerName = notesSession.createName(mailServer);
                    if (null != mailServerName) {
                        // Comparing abbreviated forms lets canonical and abbreviated spellings of
                        // the same server match.
                        bIsLocal = mailServerName.getAbbreviated().
                            equalsIgnoreCase(currentServerName.getAbbreviated());
                    } else {
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "isMailServerLocal", 9837, 0,
                            	"Cannot create Name object for input server name '" + mailServer + "'");
                    }
                } else {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "isMailServerLocal", 9842, 0,
                        	"Cannot create Name object for local server name '" + DominoConfig.getServerName() + "'");
                }
            } catch (Exception ex) {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "isMailServerLocal", 9847, 0, 
                    	"Exception on mail server '" + mailServer + "'", ex);
            } finally {
                /* free allocated domino objects */
                ContentStore.recycleDominoObject(mailServerName);
                ContentStore.recycleDominoObject(currentServerName);
            }
        }
        return bIsLocal;
    }

    /**
     * Check if SMIME supported on the entry
     * @param entry
     * 	Entry to check for S/MIME
     * @return
     * 	true if supported, false otherwise
     */
    public boolean isSMIMESupported(Entry entry) {
		// S/MIME needs device support, an info type of -26 and a form other than Notice; all three
		// must hold.
		return (getCafSession().supportsDeviceSMIME() &&
				-26 == entry.getInfoType() && !"Notice".equalsIgnoreCase(entry.getDocFormName()));
    }

    /**
     * Gets the master field name as a summary field
     *
     * @param dcaDocument
     *            A Domino Document
     * @return Value A DCA value for the field or null if it does not exist
     */
    public Value getFieldAsSummary(DCADocument dcaDocument) throws CAException {
        // A nonzero native result means failure, and null is returned without reading the field.
        if (0 != Dispatch.getNativeAccess().getFieldAsSummary(dcaDocument)) {
            return null;
        }

        // The returned value is labelled with the item name so callers know which field it came
        // from.
        Value value = dcaDocument.getFieldValue(dcaDocument.getItemName());
        if (null != value) {
            value.setFieldName(dcaDocument.getItemName());
        }
        return value;
    }

    /**
     * Gets Domino Folder GUID for system folder GUID
     *
     * @return Domino Folder GUID
     */
    public String getDominoFolderGUID(String inGUID) {
        // Any id that is not one of the five symbolic names is passed back unchanged, and so is
        // the input if the native lookup throws.
        String retGUID = inGUID;

        try {

            if ("InboxUNID".equalsIgnoreCase(inGUID)) {
                retGUID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "($Inbox)");
            } else if ("SentUNID".equalsIgnoreCase(inGUID)) {
                retGUID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "($Sent)");
            } else if ("DraftsUNID".equalsIgnoreCase(inGUID)) {
                retGUID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "($Drafts)");
            } else if ("TrashUNID".equalsIgnoreCase(inGUID)) {
                retGUID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "($SoftDeletions)");
            } else if ("JunkUNID".equalsIgnoreCase(inGUID)) {
                retGUID = Dispatch.getNativeAccess().getDominoFolderUnid(Dispatch.getDispatchThreadData().getDbInfo(), "($JunkMail)");
            }

        } catch (CAException ex) {

            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.access", "ContentStore", "getDominoFolderGUID", 9934, 0, ex);
        }
        return retGUID;
    }

    /**
     * Gets the system folder unid's from the folder name
     *
     * @param folderName
     *            The name of the folder to get the unid for
     */
    public String getConstantFolderUNID(String folderName) {
        // An unknown folder name yields the empty string, not null; this is the reverse of the
        // symbolic names used in getDominoFolderGUID.
        String retGUID = "";

        if ("($Inbox)".equalsIgnoreCase(folderName)) {
            retGUID = "InboxUNID";
        } else if ("($Sent)".equalsIgnoreCase(folderName)) {
            retGUID = "SentUNID";
        } else if ("($Drafts)".equalsIgnoreCase(folderName)) {
            retGUID = "DraftsUNID";
        } else if ("($SoftDeletions)".equalsIgnoreCase(folderName)) {
            retGUID = "TrashUNID";
        } else if ("($JunkMail)".equalsIgnoreCase(folderName)) {
            retGUID = "JunkUNID";
        }
        return retGUID;
    }

    /**
     * This method is to check whether the doc belongs to the banned list
     * @param unid
     * 		unid of the doc
     * @return boolean
     *      true if the doc belongs to the banned list, false otherwise
     */
    public boolean isBanned (String unid) {

    	boolean bIsBanned = false;

    	// A null or empty unid is never banned, and no banned list is loaded for it.
    	if ((unid == null) || (unid.isEmpty())) { return bIsBanned; }

    	// NTS_BANNED_DOC_LIMIT controls if check for isBanned() is enabled
        if (Configuration.NTS_BANNED_DOC_LIMIT.getInt() <= 0)
        	{ return bIsBanned; }

        // The banned list is loaded once per instance and cached; documents banned after that are
        // not seen by this instance.
        if (null == this.bannedDocuments) {
			this.bannedDocuments = BannedDocManager.getInstance().getAllDocuments();
	   	}

        if (!this.bannedDocuments.isEmpty()) {
        	Iterator iterator = this.bannedDocuments.iterator();
    		while (iterator.hasNext()) {
    			BannedDocObject bannedDocObj = (BannedDocObject) iterator.next();
   				// Comparison ignores case; the first matching entry decides, and its own banned
   				// flag is returned, so a listed but unbanned entry yields false.
   				if (unid.equalsIgnoreCase(bannedDocObj.guid)) {
   					bIsBanned = bannedDocObj.isBanned();
   					break;
   				}
    		}
        }

    	return bIsBanned;
    }

    /**
     * This method is to check whether the parent/appt doc of a doc belongs to the banned list
     * @param doc
     * 		doc for which we want to check the parent apt doc
     * @return boolean
     *      true if the doc belongs to the banned list, false otherwise
     */
    public boolean isParentBanned (lotus.domino.Document doc) {

    	boolean bIsBanned = false;
    	String apptunid = null;

    	// return false if NTS_BANNED_DOC_APPTUNID is disabled
    	if (doc == null || !(Configuration.NTS_BANNED_DOC_APPTUNID.getBoolean()))
        	{ return bIsBanned; }

    	try {
    		// for orphan meetings, ApptUNID may be missing and ILNT_ApptUNID is used instead
    		apptunid = doc.getItemValueString("ApptUNID");
    		// An empty ApptUNID counts as missing, so the ILNT_ApptUNID item is tried as well.
    		if (null == apptunid || apptunid.isEmpty()) {
    			apptunid = doc.getItemValueString("ILNT_ApptUNID");
    		}

    		if ((null != apptunid) && (!apptunid.isEmpty())) {
    			bIsBanned = this.isBanned(apptunid);
        	}
    	} catch (Exception ex) {
            if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "isParentBanned", 10018, 0,
  		      		"Exception processing document " + doc,
  		      		ex);
        }

    	return bIsBanned;
    }

    /**
     * Fills the list of original attachment file names from a comma separated list of file reference ids.
     *   If the list is already filled, it is only trimmed to the number of given reference ids.
     * @param refIdsListStr
     *      comma separated file reference ids
     */
    private void setOrigFileNamesFromRefIds(String refIdsListStr) {
    	if (null == refIdsListStr || refIdsListStr.isEmpty()) { return; }

    	List<String> tempList = Arrays.asList(refIdsListStr.split(","));
    	// The list is built only once per instance; file references with no decodable name are
    	// skipped, so the list can hold fewer entries than there are ids.
    	if (null == this.origFileNamesSFSR) {
    		this.origFileNamesSFSR = new ArrayList<String>();
    		for (String fileRefId : tempList) {
    			String decodedFileName = AttachmentObj.getReferenceFileName(fileRefId);
    			if (null != decodedFileName) {
    				// decodes things like =?windows-1251?B?0uTx8u7s7vfz6y5yYXI=?=
    				decodedFileName = MIMEUtil.decodeRfc2047(decodedFileName);
    				// lower case, because we will compare later and generate unique lower case name
    				decodedFileName = decodedFileName.toLowerCase(Locale.ENGLISH).trim();
    				if (XLog.isLoggable(XLog.FINEST))
    					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ContentStore", "setOrigFileNamesFromRefIds", 10068, 0,
 				    			"Adding file name '" + decodedFileName
 				    			+ "' for fileRefId " + fileRefId);
    				this.origFileNamesSFSR.add(decodedFileName);
    			} else {
    				if (XLog.isLoggable(XLog.FINE))
    					XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "setOrigFileNamesFromRefIds", 10073, 0,
 		    				"Did not find file name for fileRefId " + fileRefId);
    			}
    		}
    	} else {
    		// trim the list to the number of given reference ids by cutting the last entries
    		while (this.origFileNamesSFSR.size() > tempList.size()) {
    			this.origFileNamesSFSR.remove(origFileNamesSFSR.size() - 1);
    		}
    	}
    	
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ContentStore", "setOrigFileNamesFromRefIds", 10086, 0,
    				"origFileNamesSFSR(" + this.origFileNamesSFSR.size() + ")=" + this.origFileNamesSFSR);
    }

    /**
     * This method is to check whether the attachment is not a duplicate of previously saved attachment.
     *   If duplicate, it will fix it by appending 001, 002 etc to the name.
     * @param part
     *      actual MIME part that is created for every part, regardless of encryption (i.e. encrypted names)
     */
    private void ensureUniqueAttNameSFSR(MimePart part) {
    	// Without a filled name list there is nothing to compare against, so the part keeps its
    	// name untouched.
    	if ((null == part) || (null == this.origFileNamesSFSR)) {
    	    if (XLog.isLoggable(XLog.FINE))
    	    	XLog.zIMPLfine("com.pelrara.sync.dca.access", "ContentStore", "ensureUniqueAttNameSFSR", 10144, 0,
 	    			"Part is null or list of filenames is empty");
    		return;
    	}
    	String retFileName = "";
    	try {

        	String origFileName = part.getFileName();
			if (null != origFileName && !origFileName.isEmpty()) {
				// lower case so that uniqueness check is not case sensitive
				origFileName = origFileName.toLowerCase(Locale.ENGLISH).trim();
				retFileName = origFileName;
		        String partFileNameFileOnly = retFileName;
		        String fileType = "";
		        // The split is on the last dot, so "a.tar.gz" keeps ".gz" as its type and "a.tar"
		        // as the base; a name without a dot gets no type and the number goes at the end,
		        // as "readme.001".
		        int index = retFileName.lastIndexOf('.');
		        if (index > -1) {
		        	partFileNameFileOnly = retFileName.substring(0, index);
		        	fileType = retFileName.substring(index);
		        }
		        // Appends .001 up to .999 until the name is absent from the list; after 999 tries
		        // the last candidate is used even if still taken. Example: "report.pdf" taken,
		        // becomes "report.001.pdf", then "report.002.pdf".
		        for (int i = 0; (this.origFileNamesSFSR.contains(retFileName)) && (i < 999) ; i++) {
		        	String num = String.format("%03d", i + 1);
		        	retFileName = partFileNameFileOnly + "." + num + fileType;
		        }
		        part.setFileName(retFileName);
		        // A renamed part is recorded so later parts cannot reuse it; an unchanged name is
		        // not added again, since it either came from the list already or was free.
		        if (!origFileName.equals(retFileName)) {
		        	this.origFileNamesSFSR.add(retFileName);
		        }
        	}
    	} catch (MessagingException ex) {
    	    if (XLog.isLoggable(XLog.INFO))
    	    	XLog.zIMPLinfo("com.pelrara.sync.dca.access", "ContentStore", "ensureUniqueAttNameSFSR", 10139, 0,
 	    			"Problem fixing attachment name - leaving as-is. retFileName=" + retFileName, ex);
    	}
    }

}
