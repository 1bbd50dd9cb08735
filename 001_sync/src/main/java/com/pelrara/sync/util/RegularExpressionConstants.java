package com.pelrara.sync.util;

/**
 * Regular expression pattern strings shared by the sync code.
 */
public final class RegularExpressionConstants
{
  //regular Expression to match all 
  public static final String REG_EX_ALL = ".*";
  
  //regular Expression to match only an empty String
  public static final String REG_EX_NONE = "";  
}
