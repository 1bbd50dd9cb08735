/*
 * A byte stream over one attachment's content that also carries its file name, MIME type,
 * reference id, device id and locale, so a hook can read the bytes and still see where they came
 * from. The AttachmentObj constructor fills every field except the locale, while the byte-array
 * constructor leaves the MIME type null; the locale stays null until setLocale is called.
 */
package com.pelrara.sync.caf.hook;

import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.util.Locale;

public class TravelerAttachmentInput extends ByteArrayInputStream{
	private final String m_fileName;
	private String m_mimeType;
	private final String m_refid;
	private final String m_deviceId;
	private Locale m_locale = null;
	
	public Locale getLocale(){
		return m_locale;
	}
	
	protected void setLocale(Locale loc){
		m_locale = loc;
	}
	
	protected TravelerAttachmentInput(AttachmentObj ao, String deviceId){
		this(ao.getData(), ao.getName(), ao.getReferenceId(), deviceId);
		m_mimeType = ao.getMimeType();
	}
	
	protected TravelerAttachmentInput(byte[] bytes, String fileName, String refid, String deviceId){
		super(bytes);
		m_fileName = fileName;
		m_refid = refid;
		m_deviceId = deviceId;
	}
	
	public String getFileName(){
		return m_fileName;
	}
	
	public String getMimeType(){
		return m_mimeType;
	}
	
	/**
	 * Returns null when the reference id is null or shorter than 32 characters; only ids of 32 or
	 * more characters go to NativeAccess for conversion, and the short case is traced at FINEST.
	 */
	public String getEmailUNID(){
		String retUNID = null;

		if (m_refid != null && m_refid.length() >= 32)
		{
			retUNID = NativeAccess.getUnidFromReferenceId(m_refid);
		}
		else
		{
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.caf.hook",
								CLASSNAME, "getEmailUNID", 109, 0, m_refid);
			}
		}
		return retUNID;
	}
	
	public String getDeviceID(){
		return m_deviceId;
	}
	
	private static final String CLASSNAME = "TravelerAttachmentInput";
}
