package com.pelrara.sync.TSS.CoreEngine;

import com.pelrara.sync.TSS.Util.DeviceTypeConstants;
import com.pelrara.sync.logging.XLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * singleton
 */
public final class DuplicateCheckerFactory
 {
  // static members
  private final static DuplicateCheckerFactory stInstance = new DuplicateCheckerFactory();
  // instance members
  private final Map<Integer, DuplicateChecker> myRegisteredDuplicateCheckers = new HashMap<Integer, DuplicateChecker>();
  /**
   * Return the single instance
   */
  public static DuplicateCheckerFactory get()
   {
    return stInstance;
   }
  /**
   * constructor
   */
  private DuplicateCheckerFactory()
   {
   }
  /**
   * Register the Duplicate Checker to be used for this deviceType for
   * duplicate removal
   *
   * @param aPattern - the pattern to be registered
   * it should be a list of registration token(comma separated)
   * each token of the form
   * deviceType=DuplicateCheckerClass
   * DuplicateCheckerClass should be the pathname for the
   * class. It is used for reflection
   *
   * the deviceType is the device name, resolved through
   * DeviceTypeConstants.deviceNameToId()
   *
   * ie: "BBAPI=com.foo.DuplicateChecker"
   */
  public void registerDuplicateCheckers(String aPattern)
   {
    parseRegistered(aPattern);
   }
  /**
   * Return the Duplicate Checker to be used  for this deviceType
   *
   * @return a DuplicateChecker instance that will be used
   * during the retrieverecord filtering process
   */
  public DuplicateChecker getDuplicateChecker(int aDeviceType)
   {
    DuplicateChecker result;
    // Unregistered device types get a fresh default DuplicateChecker on every call; registered
    // ones share a single instance.
    synchronized (myRegisteredDuplicateCheckers) {
      DuplicateChecker dupChk = myRegisteredDuplicateCheckers.get(Integer.valueOf(aDeviceType));
      result = (dupChk == null) ? new DuplicateChecker() : dupChk;
    }
    return result;
   }

  /**
   * Receive a string of registered duplicate checker, parse them
   * and store them in the myRegisteredDuplicateCheckers map
   */
  protected void parseRegistered(String aPattern)
   {
    // parse the list
    StringTokenizer st = new StringTokenizer(aPattern, ",");
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      // the two items are separated by an equal sign
      int idEqual = token.indexOf('=');

      // Dont bother if no separator
      if (idEqual > -1) {
        // Only the whole token is trimmed, so spaces around '=' stay part of the name or class.
        String name = token.substring(0, idEqual);
        String checkerClass = token.substring(idEqual + 1);
        // Get the device type
        int type = DeviceTypeConstants.deviceNameToId(name);
        if (type > -1) {
          // Now try to load it
          try {
            // Loaded through the context class loader and needs a public no-argument constructor;
            // a later token for the same device type replaces the earlier one.
            Class<?> cls = Thread.currentThread().getContextClassLoader().loadClass(checkerClass);
            DuplicateChecker inst = (DuplicateChecker)cls.newInstance();
            synchronized (myRegisteredDuplicateCheckers) {
              myRegisteredDuplicateCheckers.put(Integer.valueOf(type), inst);
            }
          }
          catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
              XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "DuplicateCheckerFactory",
                              "parseRegistered", 81, 0, "Fail to use checker class " + checkerClass, e);
            }
          }
        }
      }
    }
   }
  /**
   * Display all the registered Duplicate Checker and the devices that
   * use them
   *
   * @return a string containing all the registered Duplicate Checker
   * and corresponding device type
   */
  @Override
  public String toString()
   {
    StringBuilder sb = new StringBuilder(80);
    synchronized (myRegisteredDuplicateCheckers) {
      if (myRegisteredDuplicateCheckers.isEmpty() == true) {
        sb.append("No registered duplicate checkers");
      }
      else {
        sb.append("Registered duplicate checkers\n");
        Iterator<Map.Entry<Integer, DuplicateChecker>> iter = myRegisteredDuplicateCheckers.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<Integer, DuplicateChecker> entry = iter.next();
          // Keys are Integer device ids; they go through a string and back before being turned
          // into names.
          sb.append("Device name : ").append(DeviceTypeConstants.deviceIdToName(Integer.parseInt(entry.getKey().toString()))).
          append("\nRegistered class : ").
          append(entry.getValue().getClass().getName()).append('\n');
        }
      }
    }
    return sb.toString();
   }
 }
