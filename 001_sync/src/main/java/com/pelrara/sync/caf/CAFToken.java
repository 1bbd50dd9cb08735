/*
 * Authentication token that holds an access mode and an access-type mask using the same flag
 * values as AuthStatus. Two tokens are equal when both values match. hashCode hashes the toString
 * text, which contains both values, so it agrees with equals.
 */
package com.pelrara.sync.caf;

public final class CAFToken extends AuthToken
  implements Cloneable
{
  private static final long serialVersionUID = -1283461507751936259L;
  private short accessMode = 0;
  private short accessType = 0;

  public static final short AM_DIRECT = 0;

  public static final short AT_UNDEFINED = 0;

  public static final short AT_READONLY = 1;

  public static final short AT_READWRITE = 2;

  public static final short AT_WRITE_CALENDAR_ONLY = 4;

  @Deprecated
  public static final short AT_PASSTHROUGH = 8;

  public CAFToken()
  {
  }

  /**
   * Takes only the access type from the status; the access mode stays AM_DIRECT.
   */
  public CAFToken(AuthStatus authStatus)
  {
    setAccessType(authStatus.getAccessType());
  }

  /**
   * Copies from this token into the argument, not the other way round.
   */
  public void copy(CAFToken token) {
    super.copy(token);
    token.setAccessMode(getAccessMode());
    token.setAccessType(getAccessType());
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof CAFToken))
      return false;
    return (((CAFToken)obj).getAccessMode() == getAccessMode()) && (((CAFToken)obj).getAccessType() == getAccessType());
  }

  public short getAccessMode()
  {
    return this.accessMode;
  }

  public short getAccessType()
  {
    return this.accessType;
  }

  public int hashCode()
  {
    return toString().hashCode();
  }

  public void setAccessMode(short mode)
  {
    this.accessMode = mode;
  }

  public void setAccessType(short type)
  {
    this.accessType = type;
  }

  public String toString() {
    return "CAFToken-> Mode: " + this.accessMode + " Type: " + this.accessType;
  }
}
