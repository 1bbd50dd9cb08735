/*
 * Serializable base for authentication tokens; its copy method does nothing.
 */
package com.pelrara.sync.caf;

import java.io.Serializable;

public class AuthToken
  implements Serializable
{
  private static final long serialVersionUID = -16350757986074668L;

  public AuthToken()
  {
  }
  public void copy(AuthToken token) {
  }
}
