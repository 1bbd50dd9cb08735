/*
 * Base for download filters; after the shared constructor looks up a session, it stores that
 * session's credential for the target database on the filter info.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.logging.XLog;

// download filter
public abstract class AbstractGetFilter extends AbstractFilter {

  protected GetFilterInfo _getFilterInfo;
  
  public AbstractGetFilter(IEnumObject src, GetFilterInfo getFilterInfo) {

    super(src, getFilterInfo);
    this._getFilterInfo = getFilterInfo;
    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.caf.filters", "AbstractGetFilter", "<init>", 46, 0, _getFilterInfo);
    
    // With no session, getCredential keeps returning null.
    if (session!=null && _getFilterInfo!=null) {
      _getFilterInfo.setCredential(session.getCredential(_getFilterInfo.getDatabaseURI()));
    } 
  }
}
