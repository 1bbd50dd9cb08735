/*
 * Keeps an HTTP session ID and splits it into a device ID and a TSS session ID. Also supplies the
 * preferred time zone from the session inherited from ActionMgr, falling back to the JVM default
 * when no session is set.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.logging.XLog;

import java.util.TimeZone;

public abstract class HTTPActionMgr extends ActionMgr
{

	protected String m_sessionId;
	protected String m_devid;
	protected String m_tssSessionId;

	public String getSessionId()
   {
      return m_sessionId;
   }

	public String getTssSessionId()
   {
      return m_tssSessionId;
   }

	public void setSessionId(final String sessionId)
   {
      m_sessionId = sessionId;
      if (sessionId != null)
      { // The device ID and the TSS session ID are '*'-separated parts of the session ID
         // Example "A*B*C": the first '*' is at index 1, so m_devid becomes "A"; the next '*' is
         // at index 3, so m_tssSessionId becomes "C", and "B" is not stored. If the ID starts with
         // '*' or has none, both fields keep their earlier values.
         int star = sessionId.indexOf('*');
         if (star > 0)
         {
            m_devid = sessionId.substring(0, star);
            star = sessionId.indexOf('*', star + 1);
            if (star > 0)
            {
               m_tssSessionId = sessionId.substring(star + 1);
            }
         }
         if (XLog.isLoggable(XLog.FINEST))
         {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "HTTPActionMgr", "setSessionId", 73, 0, "m_devid=" + m_devid);
         }
      }
      else
      {
         m_devid = null;
         m_tssSessionId = null;
      }
   }

	public TimeZone getPrefTimeZone()
   {
      if (m_session == null)
      {
         if (XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.TSS.Action", "HTTPActionMgr", "getPrefTimeZone", 91, 0, "No sessioninfo, returning default TZ");
         return TimeZone.getDefault();
      }
      return m_session.getPrefTimeZone();
   }

}
