/*
 * Singleton that creates sessions, stores them in a map keyed by session id, and looks them up or
 * removes them by token. Each id joins a prefix taken from the host, the current time in hex and a
 * random long in hex. The random generator and the map are each guarded by synchronizing on the
 * object itself.
 */
package com.pelrara.sync.caf;

import com.pelrara.sync.caf.auth.NTSPreferences;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class CAFSessionManager
{
  private final Random m_generator;
  private final Map<String, CAFSession> internalCache = new HashMap();

  private static CAFSessionManager instanceSelf = new CAFSessionManager();

  /**
   * Hex form of the hash of the local host address; it stays localhost when the address cannot be
   * resolved.
   */
  private static String sessionIdPrefix = "localhost";

  static { try {
      sessionIdPrefix = Integer.toHexString(InetAddress.getLocalHost().getHostAddress().hashCode());
    }
    catch (UnknownHostException ex) {
      sessionIdPrefix = "localhost";
    }
  }

  protected CAFSessionManager()
  {
    this.m_generator = new SecureRandom();
  }

  /**
   * AdminMaxAttachmentSize and deviceId pass straight into the new CAFSession. The returned token
   * is the key for later getSession and removeSession calls.
   */
  public CAFSessionToken createSession(Credential cred, NTSPreferences preferences, int AdminMaxAttachmentSize, String deviceId) throws CAFBackEndsException
  {
    String sessionId = null;
    synchronized (this.m_generator) {
      sessionId = sessionIdPrefix + Long.toHexString(System.currentTimeMillis()) + Long.toHexString(this.m_generator.nextLong());
    }

    CAFSessionToken token = new CAFSessionToken(sessionId);
    CAFSession session = new CAFSession(cred, token, preferences, AdminMaxAttachmentSize, deviceId);

    synchronized (this.internalCache) {
      this.internalCache.put(sessionId, session);
    }
    return token;
  }

  public static CAFSessionManager getInstance() {
    return instanceSelf;
  }

  public CAFSession getSession(CAFSessionToken sessionToken) {
    if (sessionToken == null) {
      return null;
    }

    CAFSession session = null;
    synchronized (this.internalCache) {
      session = this.internalCache.get(sessionToken.getSessionId());
    }

    return session;
  }

  /**
   * The session's tokens are cleared before it is taken out of the map; an id that is not in the
   * map does nothing.
   */
  public void removeSession(CAFSessionToken sessionToken)
  {
    CAFSession bag = null;
    synchronized (this.internalCache) {
      bag = this.internalCache.get(sessionToken.getSessionId());
    }
    if (bag != null) {
      bag.removeAllTokens(sessionToken);
      synchronized (this.internalCache) {
        this.internalCache.remove(sessionToken.getSessionId());
      }
    }
  }

  public int getSessionCount() throws ConcurrentModificationException
  {
    int size = -1;
    synchronized (this.internalCache) {
      size = this.internalCache.size();
    }
    return size;
  }
}
