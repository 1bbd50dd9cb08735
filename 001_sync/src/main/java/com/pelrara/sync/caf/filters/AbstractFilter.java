/*
 * Base for filters that wrap another IEnumObject source and read from it through _source. It keeps
 * the shared filter configuration and, when the auth token checks out for the database URI, a
 * CAFSession looked up at construction. Subclasses use the static SyncDataStore _ps for lookups.
 * getAccountId supplies the account key those lookups take, from the session if there is one and
 * otherwise from the current dispatch thread's user.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.CAFSessionManager;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DominoDBInfo;

public abstract class AbstractFilter implements IEnumObject {

  protected IEnumObject _source;
  protected static SyncDataStore _ps = SyncDataStore.getInstance();
  
  // Configuration for all filters
  protected AbstractFilterInfo _filterInfo = null;
  protected CAFSession session = null;
  
  public AbstractFilter(IEnumObject src, AbstractFilterInfo filterInfo) {
    _filterInfo = filterInfo;
    _source = src;

    try { // Get session if available
      // Each guard short-circuits, so a null filter info or content manager leaves session null;
      // the token is cast to CAFSessionToken only after isTokenValid passes.
      if (_filterInfo!=null && _filterInfo.getContentManager()!=null && _filterInfo.getContentManager().isTokenValid(_filterInfo.getAuthToken(), _filterInfo.getDatabaseURI())) {
        session = CAFSessionManager.getInstance().getSession((CAFSessionToken)_filterInfo.getAuthToken());
      }

    } catch (Exception e) {
      // Any failure, including a failed cast, is only logged; the filter is still built with a
      // null session and getAccountId falls back to thread data.
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.caf.filters", "AbstractFilter", "<init>", 77, 0, e);
      }
    }
  }
  public static String getNormalizedFolderName(String folder) {
    if (folder==null) 
      return "";
    else
      return folder;
  }

  public long getAccountId() throws CAFException
  {
    long accountId = -1;
    if (null != this.session) {
      accountId = this.session.getAccountID();
    }
    else {
        DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
        if(null != dbInfo){
            try {
                accountId = UserCacheManager.getInstance().getAccountId(dbInfo.getTravelerUser());
            } catch (PersistenceException persistenceEx) {
                CAFException cafEx = new CAFException("Exception getting account Id for user "+dbInfo.getTravelerUser());
                cafEx.initCause(persistenceEx);
                throw cafEx;
            }
        }        
    }    
    // Reached with -1 when there is no session and the thread has no db info, so in that case the
    // message shows a null session.
    if(-1 == accountId){
        throw new CAFException("Invalid Account Id for session " + this.session);
    }
    return accountId;
  }
  
}
