package com.pelrara.sync.TSS.DBInt;

/**
 * Class that holds together an account's ID and login name.
 */
public class AccountInfo {
  /**
   * Holds 0 until set; a found account's ID is copied here by validateAccountByName.
   */
  public long accountId = 0;
  /**
   * The account login name.
   */
  public String loginName = null;
}
