/*
 * Collects every byte written to it in memory and does nothing with them until the stream is first
 * closed. At that point it passes the buffered bytes to AttachmentHookHolder's decode, along with
 * the hook id, user, device, file name, refid, the wrapped stream m_out and the HTTP response. A
 * true result turns the response into an empty status-500 reply.
 */
package com.pelrara.sync.dca.access;

import com.pelrara.sync.caf.hook.AttachmentHookHolder;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public class AttachmentHookStream extends ByteArrayOutputStream
{
    final OutputStream m_out;
    private final String m_hookId;
    private final String m_syncUser;
    private final String m_fileName;
    private final String m_refid;
    private final String m_deviceId;
	private final HttpServletResponse m_response;
	/**
	 * Set on the first close, so later closes return at once and decode runs only once.
	 */
	private boolean m_closed;

	public AttachmentHookStream(OutputStream out, String hookId, String syncUser, String deviceId, String fileName, String refid, HttpServletResponse response) 
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "AttachmentHookStream", "<init>", 51, 0,              
                            new Object[] {hookId, syncUser, fileName});
        }
		m_out = out;
		m_hookId = hookId;
		m_syncUser = syncUser;
		m_fileName = fileName;
		m_response = response;
		m_refid = refid;
		m_deviceId = deviceId;
	}

    @Override
	public void close() throws IOException
	{
		if (m_closed)
		{
			return;
		}
		m_closed = true;
		super.close();
		
		if (XLog.isLoggable(XLog.FINEST))
		{
            XLog.zIMPLentering("com.pelrara.sync.dca.access", "AttachmentHookStream", "close", 65, 0,              
                            new Object[] {m_hookId, m_syncUser, m_fileName});
		}
		// ByteArrayOutputStream.close() has no effect, so the buffered bytes can still be read
		// after super.close().
		byte[] bs = toByteArray();
		boolean bRemoveAttachment = AttachmentHookHolder.getInstance().decode(m_hookId, bs, m_syncUser, m_deviceId, m_fileName, m_refid, m_out, m_response);
        // On false, the response is left as decode left it.
        if (bRemoveAttachment)
		{   
            if(XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.dca.access", "AttachmentHookStream", "close", 71, 0,
                        new Object[] {m_hookId, m_syncUser, m_fileName, "removing attachment"});
            }
		    m_response.setContentLength(0);
		    m_response.setStatus(500);
		    m_response.getOutputStream().close();
		}
	}
}
