package com.pelrara.sync.TSS.Util;

/**
 * Normalize value objects for use during sync.
 * 
 */
public final class Normalizer {
  /**
   * private constructor used to prevent object creation.
   */
  private Normalizer() {
    
  }
  /**
   * Remove the charset information from the device info.
   * @param aDeviceName - device name[;charset=...]
   * @return device name without the charset info.
   */
  public static String normalizeDeviceName(String aDeviceName) {
    if (aDeviceName == null) {
      return null;
    }
    String uri = aDeviceName;
    int index = 0;
    // Everything from the first ";" on is dropped, for example "phone;charset=UTF-8" becomes
    // "phone". A name without ";" is returned unchanged, and null stays null.
    if ((index = uri.indexOf(';')) > -1) {
      uri = uri.substring(0, index);
    }
    return uri;
  }

}
