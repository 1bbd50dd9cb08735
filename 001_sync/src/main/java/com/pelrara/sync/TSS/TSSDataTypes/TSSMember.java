package com.pelrara.sync.TSS.TSSDataTypes;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.SCAUtil;
import com.pelrara.sync.logging.XLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  * The TSSMember class is derived from the BaseMember class, and adds A FolderType and InfoType. 
 */
public class TSSMember extends BaseMember {

    /**
     * The base part is read first, then info type, then folder: the same order serialize writes
     * them.
     */
    public TSSMember (DataInputStream mfifo) throws IOException {
        super(mfifo);
        String junkType, junkFolder;
        // Version 1 stores type and folder as plain UTF strings. Every other version uses the
        // SCAUtil readers.
        if (getSerializationVersion() == 1) {
            setInfoType(mfifo.readUTF());
            setFolder(mfifo.readUTF());
        } else {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest(className,"TSSMember","<init>",72,0,"1. TSSMember.constructor(DataInputStream) NEWER VERSION Loop");
            junkType = SCAUtil.readStringType(mfifo);
            junkFolder = SCAUtil.readStringFolder(mfifo);
            setInfoType(junkType);
            setFolder(junkFolder);
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest(className,"TSSMember","<init>",77,0,"2. TSSMember.constructor(DataInputStream)(else)member type and folder are..." + junkType + " and "+junkFolder);
        }
    }
    
    /** @memo
     * This constructor will initialize itself from the specified BaseMember passed to it.
     * @param bmem BaseMember that parameters of this member will be set from.
     * */    
    public TSSMember (BaseMember bmem) { super(bmem); }
    
    /**
     * Numeric ids are turned back into the string forms. When no folder string maps from the id,
     * only the numeric id is kept.
     */
    public TSSMember (TSSMember tssMember)
    {
        super(tssMember);
        if (ActionConversion.newToOldFolder(tssMember.getFolderID()) != null)
            setFolder(ActionConversion.newToOldFolder(tssMember.getFolderID()));
        else 
            setFolderID(tssMember.getFolderID());
        // A null conversion result is replaced inside setInfoType by the string for type -20.
        setInfoType(ActionConversion.newToOldType(tssMember.getInfoTypeID()));
    }
    
    /**
     * Type and folder stay null/0 until set.
     */
    public TSSMember () {
    }
    
    
    /** @memo
     * This function writes the member, followed by its
     * info type and folder, to the stream.
     * @param mfifo stream to serialize this TSSMember to.
     * */    
    public void serialize (DataOutputStream mfifo) throws IOException {
        // The base part, then type, then folder: the stream constructor reads them back in this
        // order.
        super.serialize(mfifo);
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest(className,"TSSMember","serialize",122,0,"TSSMember.serialize member folder is " + m_folder + " member infoType is " + m_infoType);
        SCAUtil.outputType(m_infoType, mfifo);
        SCAUtil.outputFolder(m_folder, mfifo);
    }

    /** @memo
     * This routine sets the Folder string for this member
     * @param folder folder string to associate with this member
     * */    
    public final void setFolder(final String folder) { 
        // folder must not be null. Its length is checked against 250 through Assertion.
        int n = folder.length();
        Assertion.isLessThanOrEqual(n, 250L);
        m_folder = folder;
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest(className,"TSSMember","setFolder",138,0,"TSSMember.setFolder c_folder is...." + c_folder);
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest(className,"TSSMember","setFolder",139,0,"TSSMember.setFolder  m_folder is...." + m_folder);
        // The numeric id is derived only while it is still 0, so an id already set is kept.
        // setFolderID sees m_folder already set, so it does not call back here.
        if (c_folder == 0)
        {
            setFolderID(ActionConversion.oldToNewFolder(m_folder));
        }
    }

    public final void setFolderID(int folder) { 
        // 0 means no folder id: the length check and the string backfill are both skipped.
        if (folder != 0)
        {
            int n = ActionConversion.newToOldFolder(folder).length();
            Assertion.isLessThanOrEqual(n, 250L);
        }
        c_folder = folder;
        // c_folder is already set, so setFolder will not call back into setFolderID.
        if ((m_folder == null) && (folder != 0))
            setFolder(ActionConversion.newToOldFolder(c_folder));
        
    }
    
    /** @memo
     * This routine returns the folder string for this member
     * @retval folder string
     * */    
    public final String getFolder() {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest(className,"TSSMember","getFolder",173,0,"TSSMember getFolder() m_folder = " + m_folder + "   c_folder = " + c_folder);
        return m_folder; 
    }

    public final int getFolderID() {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest(className,"TSSMember","getFolderID",184,0,"TSSMember getFolderID() m_folder = " + m_folder + "   c_folder = " + c_folder);
        return c_folder; 
    }

    /** @memo
     * This routine sets the InfoType string for this member.
     * @param infotype info type string to associate with this member
     * */    
    public final void setInfoType(String infotype) { 
        // A null type becomes the string for type -20.
        if (infotype == null)
            infotype = ActionConversion.newToOldType(-20);
        int c = infotype.length();
        Assertion.isLessThanOrEqual(c, 250L);
        m_infoType = infotype;
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest(className,"TSSMember","setInfoType",204,0,"TSSMember.setInfoType c_infoType is...." + c_infoType);
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest(className,"TSSMember","setInfoType",205,0,"TSSMember.setInfoType m_infoType is...." + m_infoType);
        // Derived only while still 0. m_infoType is already set, so setInfoTypeID does not call
        // back here.
        if (c_infoType == 0)
        {
            setInfoTypeID(ActionConversion.oldToNewType(m_infoType));
        }
    }

    public final void setInfoTypeID(int infotype) { 
        if (infotype != 0)
        {
            // pass in new style and serialize back using old style
            int c = ActionConversion.newToOldType(infotype).length();
            Assertion.isLessThanOrEqual(c, 250L);
        }
        c_infoType = infotype;
        // Unlike setFolderID, this backfills even for id 0. setInfoType then derives the id from
        // the resulting string.
        if (m_infoType == null)
            setInfoType(ActionConversion.newToOldType(c_infoType));
        
    }

    /** @memo
     * This routine gets the InfoType string for this member.
     * @retval Infotype string
     * */    
    public final String getInfoType() { return m_infoType; }
    public final int getInfoTypeID() { return c_infoType; }
    public String toString() { return "{" + super.toString() + ";infoType=" + m_infoType + ";folder=" + m_folder + "}"; }
    
    
    
    /**
     * The string and numeric forms are kept in step by the setters. null and 0 mean unset.
     */
    private String                  m_infoType = null;
    private int                     c_infoType;
    private String                  m_folder = null;
    private int                     c_folder;

    private static final String className = "com.pelrara.sync.TSS.TSSDataTypes";        

}
