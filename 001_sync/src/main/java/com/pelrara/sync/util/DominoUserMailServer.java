/*
 * Holds a Domino mail server name, mail file path and optional display name, normalizing the first
 * two once at construction through Dispatch.fixServerName and DominoDBInfo.fixDatabasePath.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.dca.dispatch.Dispatch;

public class DominoUserMailServer {
  final String serverName;
  final String path;
  final String displayServerName;

  protected DominoUserMailServer(String mailServerName, String mailFilePath,
      String displayServerName) {
    this.serverName = Dispatch.fixServerName(mailServerName);
    this.path = DominoDBInfo.fixDatabasePath(mailFilePath);
    this.displayServerName = displayServerName;
  }

  public String getServerName() {
    return serverName;
  }

  public String getPath() {
    return path;
  }

  /**
   * Falls back to the normalized server name when the display name is null or empty.
   */
  public String getDispayName() {
    return (null == displayServerName || displayServerName.isEmpty()) ? serverName
        : displayServerName;
  }

  /**
   * Checks the normalized value, so an input that normalizes to empty counts as unset.
   */
  public boolean isServerNameSet() {
    return (null != serverName && !serverName.isEmpty());
  }

  public boolean isPathSet() {
    return (null != path && !path.isEmpty());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(200);
    sb.append("{Server=").append(serverName);
    sb.append(", path=").append(path);
    sb.append(", displayServerName=").append(displayServerName);
    sb.append('}');
    return sb.toString();

  }
}
