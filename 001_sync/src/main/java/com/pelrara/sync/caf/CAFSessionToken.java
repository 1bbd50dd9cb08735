/*
 * Authentication token identified only by its session id. Equality compares ids, and hashCode
 * hashes toString, which is the id, so equal tokens hash alike.
 */
package com.pelrara.sync.caf;

public class CAFSessionToken extends AuthToken
{
  private static final long serialVersionUID = -3976582085049401974L;
  private final String m_sessionId;

  public CAFSessionToken(String sessionId)
  {
    this.m_sessionId = sessionId;
  }

  public boolean equals(Object comp)
  {
    if ((comp instanceof CAFSessionToken)) {
      return ((CAFSessionToken)comp).getSessionId().equals(getSessionId());
    }
    return false;
  }

  public String getSessionId()
  {
    return this.m_sessionId;
  }

  public int hashCode()
  {
    return toString().hashCode();
  }

  public String toString() {
    return this.m_sessionId;
  }
}
