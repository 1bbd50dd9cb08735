/*
 * An InputStream that a hook returns to say what should happen to an attachment: pass on the bytes
 * of a supplied stream, keep the attachment as it is, or remove it and leave a truncation string.
 * read and available go straight to the stream given to setStream, so setStream has to be called
 * before them.
 */
package com.pelrara.sync.caf.hook;

import com.pelrara.sync.logging.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class TravelerAttachmentOutput extends InputStream {
	/**
	 * Null until setStream is called; close skips the stream while it is still null.
	 */
	private InputStream m_stream;
	private boolean m_removeAtt = false;
	private boolean m_keepAsIs = false;
	private String m_truncationStr = null;
	private long m_fileSize = 0;
	
	public String toString(){
		return "KeepAsIs:" + m_keepAsIs + ", fileSize:" + m_fileSize + ", removeAtt:" + m_removeAtt + ", m_trunc:" + m_truncationStr;
	}
	
	public String getTruncationString(){
		return m_truncationStr;
	}
	
	public boolean getKeepAsIs(){
		return m_keepAsIs;
	}
	
	
	@Override
	public int read() throws IOException {
		return m_stream.read();
	}
	
	@Override 
	public int available() throws IOException{
		return m_stream.available();
	}
	
	public void close() throws IOException {
		if(m_stream != null)
			m_stream.close();
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog
					.zIMPLexiting("com.pelrara.sync.caf.hook",
							CLASSNAME, "close", 84, 0);
		}
	}
	
	public void setStream(InputStream copy){
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog
					.zIMPLentering("com.pelrara.sync.caf.hook",
							CLASSNAME, "setStream", 95, 0);
		}
		m_stream = copy;
	}
	
	public boolean getRemoveAttachment(){
		return m_removeAtt;
	}
	
	/**
	 * Removal and keep-as-is exclude each other, so each setter clears the other flag; a null
	 * truncation string falls back to "--Removed--".
	 */
	public void setRemoveAttachment(String truncationStr){
		m_removeAtt = true;
		m_keepAsIs = false;
		m_truncationStr = truncationStr != null ? truncationStr : "--Removed--";
	}
	
	/**
	 * Leaves any truncation string from an earlier setRemoveAttachment in place.
	 */
	public void setKeepAttachmentAsIs(){
		m_keepAsIs = true;
		m_removeAtt = false;
	}
	
	public void setFileSize(long size){
		m_fileSize = size;
	}
	
	public long getFileSize(){
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog
					.zIMPLexiting("com.pelrara.sync.caf.hook",
							CLASSNAME, "getFileSize", 150, 0, m_fileSize);
		}
		return m_fileSize;
	}
	
	/**
	 * Builds a fresh output already marked for removal, using the truncation text that
	 * AttachmentHookHolder returns for this hook id, locale, file name and size.
	 */
	public static TravelerAttachmentOutput getRemove(String hookId, String fileName, int size, Locale lc){
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog
					.zIMPLentering("com.pelrara.sync.caf.hook",
							CLASSNAME, "getRemove", 168, 0, fileName, size, lc);
		}
		TravelerAttachmentOutput tao = new TravelerAttachmentOutput();
		tao.setRemoveAttachment(AttachmentHookHolder.getInstance().getTruncationString(hookId, lc, fileName, size));
		return tao;
	}
	
	private static final String CLASSNAME = "TravelerAttachmentOutput";
}
