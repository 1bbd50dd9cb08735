/*
 * Extends Status with an access-type bit mask and prints both the status and the mask in readable
 * form. The one-argument constructor builds a Status of type 1 code 1. The two-argument one builds
 * type 2 code 6 with a description, and the three-argument one builds type 2 with the given code.
 */
package com.pelrara.sync.caf;

public class AuthStatus extends Status
{
  private static final long serialVersionUID = 7388336813149719932L;
  /**
   * Access-type values are single bits that may be combined; 0 means no bit is set.
   */
  public static final short AT_UNDEFINED = 0;

  public static final short AT_READONLY = 1;

  public static final short AT_READWRITE = 2;

  public static final short AT_WRITE_CALENDAR_ONLY = 4;

  @Deprecated
  public static final short AT_PASSTHROUGH = 8;
  private short accessType;

  /**
   * Leaves the Status part at the values of its own no-argument constructor and accessType at 0.
   */
  public AuthStatus()
  {
    this.accessType = 0;
  }

  public AuthStatus(short accessType)
  {
    super((short)1, (short)1);
    this.accessType = accessType;
  }

  public AuthStatus(short accessType, String errdesc)
  {
    super((short)2, (short)6, errdesc);
    this.accessType = accessType;
  }

  public AuthStatus(short accessType, short errorCode, String errdesc)
  {
    super((short)2, errorCode, errdesc);
    this.accessType = accessType;
  }

  public short getAccessType()
  {
    return this.accessType;
  }

  public void setAccessType(short accessType)
  {
    this.accessType = accessType;
  }

  public String toString()
  {
    String sType = (this.type >= 0) && (this.type < types.length) ? types[this.type] : "UNKNOWN_TYPE(" + this.type + ")";

    // Codes from 0 up index errors. Codes of 100 and above index warnings with 100 taken off, so
    // 103 reads warnings[3]. Anything outside both ranges gives UNKNOWN_ERROR.
    String sCode = (this.code >= 0) && (this.code < errors.length) ? errors[this.code] : (this.code >= 100) && (this.code - 100 < warnings.length) ? warnings[(this.code - 100)] : "UNKNOWN_ERROR(" + this.code + ")";


    String aType = SyncObj.getActionTypeString(getActionType());
    String accType = getSetFlagsString(getAccessType());
    return "[accessType:" + accType + " type:" + sType + " code:" + sCode + " desc:" + this.errorDesc + " guid: " + this.guid + " lguid: " + this.lguid + " URI: " + this.guri + " type: " + aType + " modTime: " + this.lastModifiedTime + "]";
  }

  /**
   * Builds the text by testing each known bit, so 6 gives AT_READWRITE | AT_WRITE_CALENDAR_ONLY. A
   * non-zero value with no known bit, such as 16, gets the error text instead.
   */
  private final String getSetFlagsString(int testFlag)
  {
    StringBuilder s = new StringBuilder(41);
    if (AT_UNDEFINED == testFlag) {
      s.append("AT_UNDEFINED");
    } else {
      if (AT_READONLY == (AT_READONLY & testFlag)) {
        if (s.length() > 0) {
          s.append(" | ");
        }
        s.append("AT_READONLY");
      }
      if (AT_READWRITE == (AT_READWRITE & testFlag)) {
        if (s.length() > 0) {
          s.append(" | ");
        }
        s.append("AT_READWRITE");
      }
      if (AT_WRITE_CALENDAR_ONLY == (AT_WRITE_CALENDAR_ONLY & testFlag)) {
        if (s.length() > 0) {
          s.append(" | ");
        }
        s.append("AT_WRITE_CALENDAR_ONLY");
      }
      if (AT_PASSTHROUGH == (AT_PASSTHROUGH & testFlag)) {
        if (s.length() > 0) {
          s.append(" | ");
        }
        s.append("AT_PASSTHROUGH");
      }
    }
    if (0 == s.length()) {
      s.append("ERROR INVALID AT_XXX VALUE!");
    }
    return s.toString();
  }
}
