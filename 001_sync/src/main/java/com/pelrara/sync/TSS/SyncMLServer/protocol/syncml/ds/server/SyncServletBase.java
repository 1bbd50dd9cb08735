/*
 * Base servlet that asks the subclass for its SyncServer once at init and hands it, with itself
 * and the request data, to a new RequestHandler for each request.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server;

import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestInfo;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncServer;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncServletCommon;

import org.w3c.dom.Document;

abstract public class SyncServletBase extends SyncServletCommon {
  protected SyncServer server = null;
  
  protected SyncServletBase() {
  }

  @Override
  public void init() {
    super.init();
    // super.init() runs first, and until this line the server stays null.
    server = getSyncServer();
  }
  
  protected RequestHandler getRequestHandler(RequestInfo reqInfo, Document reqDoc) {
    return new RequestHandler(reqDoc, this, server, reqInfo);
  }
  
  public abstract SyncServer getSyncServer();

} // SyncServletBase
