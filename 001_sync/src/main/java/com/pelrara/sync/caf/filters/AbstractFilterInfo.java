/*
 * Holds the per-request settings shared by a filter chain: content manager, auth token, mapped
 * database URI, backend database info and a CAF session token, all fixed at construction, plus a
 * credential that can be set later.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.AuthToken;
import com.pelrara.sync.caf.BackendDBInfo;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.MappedURI;

public abstract class AbstractFilterInfo {

  private final ContentManager _ContentManager;
  private final AuthToken _AuthToken;
  private final MappedURI _Database;
  private final BackendDBInfo _DBID;
  private final CAFSessionToken _CafToken;
  /**
   * The only mutable field; AbstractGetFilter fills it from the session.
   */
  private Credential _Cred;
  
  public AbstractFilterInfo(final ContentManager contentManager, final AuthToken authToken, final MappedURI db, final BackendDBInfo dbid, final CAFSessionToken cafToken) {  
    _ContentManager = contentManager;
    _AuthToken = authToken;
    _Database =  db;
    _DBID = dbid;
    // With no CAF token, the auth token is cast instead: a null auth token leaves _CafToken null,
    // and one of another type makes the constructor throw ClassCastException.
    if(cafToken!=null)
      _CafToken = cafToken;
    else
      _CafToken = (CAFSessionToken)authToken;


  }

  public BackendDBInfo getDBInfo() {
    return _DBID;
  }

  /**
   * Throws NullPointerException if the info was built with a null dbid.
   */
  public long getDatabaseID() {
    return _DBID.getDatabaseUID();
  }

  public MappedURI getDatabaseURI() {
    return _Database;
  }

  public AuthToken getAuthToken() {
    return _AuthToken;
  }

  public ContentManager getContentManager() {
    return _ContentManager;
  }
  
  public CAFSessionToken getCafSessionToken() {
    return _CafToken;
  }

  public Credential getCredential() { // Method returns null if no Credential has been set
    return _Cred;
  }
  
  public void setCredential(Credential cred) {
    _Cred = cred;
  }
  
  @Override
  public String toString() {
    return ("DatabaseURI=" + _Database + " and DatabaseID=" + _DBID);
  }

}
