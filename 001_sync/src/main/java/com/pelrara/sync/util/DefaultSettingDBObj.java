/*
 * Reads and writes settings maps kept as Java-serialized blobs in a table keyed by organization
 * ID, where the row keyed "0" holds the system defaults. Reads go through
 * SelectSystemDefaultSettingsObj and getJavaObject; writes serialize with getByteArray and go
 * through the insert or update query objects. Updates first deserialize the stored row and compare
 * it with settingsEqual, so the database is written only when the content differs. Each public
 * method that throws logs the failure and wraps it in DefaultsettingsDaoException with error code
 * 500. The two map fields hold the most recently read or written system and organization maps and
 * are shared by all methods of an instance.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.InsertSystemDefaultSettingsObj;
import com.pelrara.sync.db.queries.SelectSystemDefaultSettingsObj;
import com.pelrara.sync.db.queries.UpdateSystemDefaultSettingsObj;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains the methods for accessing the default settings stored in the database.
 */
public final class DefaultSettingDBObj {
  /**
   * Most recent system defaults read or written; starts empty and is returned unchanged when no
   * "0" row exists. Assignments replace this synchronized wrapper with whatever map was read or
   * passed in, so afterwards only that map's own locking applies.
   */
  private Map<String, Object> systemDefaultSettings = Collections
      .synchronizedMap(new HashMap<String, Object>());
  /**
   * Most recent organization map read or written for whichever org ID was used last; it is not
   * keyed by org, so calls for different orgs overwrite each other.
   */
  private Map<String, Object> organizationDefaultSettings = Collections
      .synchronizedMap(new HashMap<String, Object>());

  /**
   * Gets the system default settings from the database.
   */
  public Map<String, Object> getSystemDefaultSettings() throws DefaultsettingsDaoException {
    try {
      // A missing "0" row leaves the field as it was, so the initial empty map or an earlier value
      // is returned instead of an error.
      SelectSystemDefaultSettingsObj.ResultRow systemRow = SelectSystemDefaultSettingsObj
          .getOneRow("0");
      if (null != systemRow) {
        systemDefaultSettings = getJavaObject(systemRow.settings);
      }
      return systemDefaultSettings;
    } catch (PersistenceException p) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "getSystemDefaultSettings", 53, 0,
            "Failed to retrieve device access values from ADMINSETTINGS");
      }
      // Persistence failures and deserialization failures both become error code 500; the generic
      // handler below also receives the IOException or ClassNotFoundException that getJavaObject
      // can throw.
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(p);
      exc.setErrCode(500);
      throw exc;
    } catch (Exception b) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "getSystemDefaultSettings", 60, 0,
            "Failed to retrieve values from ADMINSETTINGS");
      }
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(b);
      exc.setErrCode(500);
      throw exc;
    }
  }

  // Get default settings for the given org ID, creating them from the system defaults if missing
  public Map<String, Object> getOrganizationDefaultSettings(String orgID)
      throws DefaultsettingsDaoException {
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.util", "DefaultSettingDBObj", "getOrganizationDefaultSettings", 76, 0,
          orgID);
    }
    try {
      SelectSystemDefaultSettingsObj.ResultRow orgRow = SelectSystemDefaultSettingsObj
          .getOneRow(orgID);
      if (null != orgRow) {
        organizationDefaultSettings = getJavaObject(orgRow.settings);
      } else {
        // No row yet: copy the current system defaults into a new row for this org, then read it
        // back so the returned map is exactly what was stored. If no "0" row exists, the empty
        // system map is what gets inserted. A DefaultsettingsDaoException from the nested calls is
        // caught below and wrapped again.
        insertDeviceAccessSettings(getSystemDefaultSettings(), orgID);
        orgRow = SelectSystemDefaultSettingsObj.getOneRow(orgID);
        organizationDefaultSettings = getJavaObject(orgRow.settings);
      }
      return organizationDefaultSettings;
    } catch (PersistenceException p) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "getOrganizationDefaultSettings", 96, 0,
            "Failed to retrieve device access values from ADMINSETTINGS");
      }
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(p);
      exc.setErrCode(500);
      throw exc;
    } catch (Exception b) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "getOrganizationDefaultSettings", 103, 0,
            "Failed to retrieve values from settings java object");
      }
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(b);
      exc.setErrCode(500);
      throw exc;
    }
  }

  /**
   * Returns true if a row was successfully read.
   */
  public boolean isDeviceAccessSettingAvailable(String orgID) {
    try {
      SelectSystemDefaultSettingsObj.ResultRow row = SelectSystemDefaultSettingsObj
          .getOneRow(orgID);
      // Any stored row counts, whatever its contents.
      return null != row;
    } catch (DBConnectionsAllUsedException dae) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo("com.pelrara.sync.util", "DefaultSettingDBObj", "isDeviceAccessSettingAvailable", 124, 0,
            dae);
      }
    } catch (PersistenceException pe) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "isDeviceAccessSettingAvailable", 129, 0,
            pe);
      }
    }
    // Connection-pool exhaustion or a persistence failure is logged and reported as false, the
    // same answer as a missing row.
    return false;
  }

  // Method that converts the serialized settings bytes to a java object
  protected Map<String, Object> getJavaObject(byte[] convertObject) throws Exception {
    // This empty map is always replaced by the readObject result.
    Map<String, Object> settings = new HashMap<String, Object>();
    ByteArrayInputStream byteInput = new ByteArrayInputStream(convertObject);
    // The bytes must be a Java serialization stream such as getByteArray writes; the cast checks
    // only that the object is a Map, not its key and value types.
    ObjectInputStream in = new ObjectInputStream(byteInput);
    settings = (Map<String, Object>) in.readObject();
    in.close();
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.util", "DefaultSettingDBObj", "getJavaObject", 152, 0,
          settings.toString());
    }
    return settings;
  }

  /**
   * Returns true if both settings maps have the same keys and equal values for every key.
   */
  public static boolean settingsEqual(Map<String, Object> a, Map<String, Object> b) {
    // First pass checks every key of a against b; a key missing from b reads as null here.
    for (String k : a.keySet()) {
      Object aValue = a.get(k);
      Object bValue = b.get(k);

      // Both present: arrays compare element-wise with deepEquals, everything else by toString, so
      // Integer 5 and String "5" count as equal.
      if (null != aValue && null != bValue) {
        if (aValue instanceof Object[]) {
          if ((bValue instanceof Object[]) && Arrays.deepEquals((Object[]) aValue, (Object[]) bValue)) {
            continue;
          }
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.util", "DefaultSettingDBObj", "settingsEqual", 175, 0,
                "Setting " + k + " mismatch: '" + aValue + "' != '" + bValue + "'");
          }
          return false;
        }
        String aString = aValue.toString();
        String bString = bValue.toString();
        if (!aString.equals(bString)) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.util", "DefaultSettingDBObj", "settingsEqual", 185, 0,
                "Setting " + k + " mismatch: '" + aString + "' != '" + bString + "'");
          }
          return false;
        }
      } else if (null != aValue || null != bValue) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.util", "DefaultSettingDBObj", "settingsEqual", 167, 0,
              "Setting " + k + " mismatch: '" + aValue + "' != '" + bValue + "'");
        }
        return false;
      }
    }
    // Second pass only catches keys that exist in b but not in a; keys in both were already
    // compared.
    for (String k : b.keySet()) {
      if (!a.containsKey(k)) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.util", "DefaultSettingDBObj", "settingsEqual", 195, 0,
              "Setting " + k + " mismatch: null != '" + b.get(k) + "'");
        }
        return false;
      }
    }
    return true;
  }


  /**
   * Updates the system default settings in the database if they differ from the stored ones.
   */
  public void updateSystemDefaultSettings(Map<String, Object> settingsObj)
      throws DefaultsettingsDaoException {
    try {
      // The field takes the new map before any database work, so it holds the new map even if the
      // write fails or no "0" row exists.
      systemDefaultSettings = settingsObj;
      // Serializing first means a non-serializable value fails with NotSerializableException
      // before the row is read, and the generic handler wraps it.
      byte[] bytes = getByteArray(settingsObj);
      SelectSystemDefaultSettingsObj.ResultRow systemRow = SelectSystemDefaultSettingsObj
          .getOneRow("0"); // update system default

      // Only an existing row is updated; with no "0" row nothing is written and nothing is
      // inserted.
      if (null != systemRow) {
        Map<String, Object> dbSettings = getJavaObject(systemRow.settings);
        // Comparing against the deserialized stored map, not raw bytes, means an unchanged map
        // does not trigger a write even if its serialized form differs.
        if (!settingsEqual(systemDefaultSettings, dbSettings)) {
          UpdateSystemDefaultSettingsObj.execute(bytes, "0");
        }
      }

    } catch (PersistenceException p) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "updateSystemDefaultSettings", 228, 0,
            "Failed to update default settings object.");
      }
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(p);
      exc.setErrCode(500);
      throw exc;
    } catch (Exception b) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "updateSystemDefaultSettings", 235, 0,
            "Failed to update default settings object.");
      }
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(b);
      exc.setErrCode(500);
      throw exc;
    }

  }

  /**
   * Updates device access settings for given org ID.
   */
  public void updateDeviceAccessSettings(Map<String, Object> approvalsObj, String orgID)
      throws DefaultsettingsDaoException {
    try {
      // This assigns the org settings to the organization cache.
      organizationDefaultSettings = approvalsObj;
      byte[] bytes = getByteArray(approvalsObj);
      // get default settings for this orgID from DB
      SelectSystemDefaultSettingsObj.ResultRow orgRow = SelectSystemDefaultSettingsObj
          .getOneRow(orgID);
      // Same compare-then-update flow as the system defaults, keyed by orgID; a missing org row is
      // not created here, unlike in getOrganizationDefaultSettings.
      if (null != orgRow) {
        Map<String, Object> dbSettings = getJavaObject(orgRow.settings);
        if (!settingsEqual(approvalsObj, dbSettings)) {
          UpdateSystemDefaultSettingsObj.execute(bytes, orgID);
        }
      }
    } catch (PersistenceException p) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "updateDeviceAccessSettings", 270, 0,
            "Failed to update default settings object for org id " + orgID);
      }
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(p);
      exc.setErrCode(500);
      throw exc;
    } catch (Exception b) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "updateDeviceAccessSettings", 277, 0,
            "Failed to update device approval in ADMINSETTINGS for org id " + orgID);
      }
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(b);
      exc.setErrCode(500);
      throw exc;
    }

  }

  /**
   * Inserts default settings into the database for the system default org ID.
   */
  public void insertSystemDefaultSettings(Map<String, Object> settingsObj)
      throws DefaultsettingsDaoException {
    try {
      // Creates the "0" row; this is needed because updateSystemDefaultSettings only changes an
      // existing row.
      InsertSystemDefaultSettingsObj.execute(0L, 0L, "0", getByteArray(settingsObj));
    } catch (PersistenceException p) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "insertSystemDefaultSettings", 299, 0,
            "Failed to insert default settings object.");
      }
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(p);
      exc.setErrCode(500);
      throw exc;
    } catch (Exception b) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "insertSystemDefaultSettings", 306, 0,
            "Failed to convert settings to java object");
      }
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(b);
      exc.setErrCode(500);
      throw exc;
    }
  }

  /**
   * Inserts the default device approval settings for the given orgID.
   */
  public void insertDeviceAccessSettings(Map<String, Object> settingsObj, String orgID)
      throws DefaultsettingsDaoException {
    try {
      // Same insert for any orgID; getOrganizationDefaultSettings uses it to seed a missing org
      // row from the system defaults.
      InsertSystemDefaultSettingsObj.execute(0L, 0L, orgID, getByteArray(settingsObj));
    } catch (PersistenceException p) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "insertDeviceAccessSettings", 330, 0,
            "Failed to insert default settings object.");
      }
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(p);
      exc.setErrCode(500);
      throw exc;
    } catch (Exception b) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettingDBObj", "insertDeviceAccessSettings", 337, 0,
            "Failed to convert settings to java object");
      }
      DefaultsettingsDaoException exc = new DefaultsettingsDaoException(b);
      exc.setErrCode(500);
      throw exc;
    }
  }

  // //////////////////////////////////////////////////////
  // Utilities to Manipulate defaultSettings object
  // //////////////////////////////////////////////////////

  // Method that converts the settings map to a byte array
  private byte[] getByteArray(Map<String, Object> settingsObj) throws Exception {
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.util", "DefaultSettingDBObj", "getByteArray", 353, 0,
          settingsObj.toString());
    }
    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    ObjectOutputStream objectOut = new ObjectOutputStream(byteOutput);
    objectOut.writeObject(settingsObj);
    // flush pushes buffered block data into byteOutput; closing a ByteArrayOutputStream has no
    // effect, so toByteArray still returns the full serialized form afterwards.
    objectOut.flush();
    objectOut.close();
    byteOutput.close();
    return byteOutput.toByteArray();
  }
}
