/*
 * Holds int codes for the kinds of data item, each negative except TYPE_UNDEFINED at 0; the
 * private constructor blocks instantiation.
 */
package com.pelrara.sync.caf.data;

public final class DataTypes {

  //---- Enumeration of the data types
  public static final int TYPE_PROFILE = -28;
  public static final int TYPE_NOTE = -5;
  public static final int TYPE_EMAIL = -26;  
  public static final int TYPE_TASK = -4;
  public static final int TYPE_EVENT = -3;   
  public static final int TYPE_CONTACT = -2;  
  public static final int TYPE_FOLDER = -27;

  public static final int TYPE_UNDEFINED = 0;
  

  private DataTypes() {
  };
}
