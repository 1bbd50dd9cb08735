/*
 * Reads and writes device policy settings kept in Notes documents of the database that
 * NsfUtils.getTravelerNSF returns. getDefaultDeviceSettings walks every item of the default
 * settings document. It sends items whose names start with "devP" or end with "HA" through
 * processItem's name-to-setter chain, then copies four multi-value name lists into the same
 * DefaultSettings bean. getDeviceAccessSettings reads the approval fields of the current
 * organization's device access document into a DeviceAccess bean, and update writes request
 * parameters into one of the two documents, chosen by organization id. Both beans are instance
 * fields built once, so each read on one instance fills and returns the same objects.
 */
package com.pelrara.sync.admin.dao.nsf;

import com.pelrara.sync.admin.dao.DefaultDeviceSettingsDao;
import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.admin.dao.exceptions.ExcludenamesDaoException;
import com.pelrara.sync.admin.dao.exceptions.IncludenamesDaoException;
import com.pelrara.sync.admin.dto.DefaultSettings;
import com.pelrara.sync.admin.dto.DeviceAccess;
import com.pelrara.sync.admin.rest.api.RestRequestThreadLocal;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DominoDeviceProfileAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.ws.rs.core.MultivaluedMap;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;

/**
 * Data access object for default device settings, working directly on lotus.domino Document items;
 * the three interface methods each wrap any failure as a DefaultsettingsDaoException with error
 * code 500.
 */
public class NsfDefaultSettingsDaoImpl implements DefaultDeviceSettingsDao {

    /**
     * Target of every read by getDefaultDeviceSettings; it is never replaced, so a value set by an
     * earlier read stays until a later document overwrites that same field.
     */
    private final DefaultSettings settings = new DefaultSettings();
    /**
     * Target of getDeviceAccessSettings; like settings, it lives as long as the instance and keeps
     * earlier values when a later document leaves a field unset, for example an empty approval
     * notify list.
     */
    private final DeviceAccess deviceAccessSettings = new DeviceAccess();
    /**
     * Static, so once setJunit flips it every instance in the JVM passes true to
     * updateSettingsDocument; nothing shown ever sets it back to false.
     */
    private static boolean isJunit = false;

    /**
     * Both beans are created by their field initialisers, so a new instance starts with empty
     * DefaultSettings and DeviceAccess objects and needs no other setup.
     */
    public NsfDefaultSettingsDaoImpl() {
    }

    /**
     * Returns the shared settings bean after filling it from the default settings document; if the
     * database is not open or no document is found, the bean comes back as it was, which for a
     * fresh instance means empty.
     */
    @Override
    public DefaultSettings getDefaultDeviceSettings() throws DefaultsettingsDaoException {
        Document defaultSettingsDoc = null;
        Database ltDB;
        try {
            // Any exception from getting or checking the database falls into the catch blocks
            // below and is rethrown as a DefaultsettingsDaoException with code 500.
            ltDB = NsfUtils.getTravelerNSF();
            if (ltDB.isOpen()) {
                defaultSettingsDoc = NSFDefaultSettingsImplUtil.getDefaultSettingsDocument(ltDB);
                // A missing document is not an error here: only a warning is logged and the method
                // still returns the bean without throwing.
                if (defaultSettingsDoc == null) {
                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "getDefaultDeviceSettings", 71,
                                0, "No Device Default Settings Found in LotusTraveler.nsf");
                    }
                } else {
                    // The document is handed to ContentStore before the conversion steps start and
                    // passed to recycleDominoObject only after all of them succeed; an exception
                    // in between skips that recycle call.
                    ContentStore.addDominoObject(defaultSettingsDoc);
                    // Scalar items go first, then the multi-value lists; the lists are read by
                    // name with getItemValue, so they do not depend on the item loop in
                    // convertDocToDefaultSettings.
                    convertDocToDefaultSettings(defaultSettingsDoc);
                    getAllIncludeNames(defaultSettingsDoc);
                    getAllExcludeNames(defaultSettingsDoc);
                    // false routes the approval notify list into the DefaultSettings bean, not the
                    // DeviceAccess bean used by getDeviceAccessSettings.
                    getAllApprovalNotifyNames(defaultSettingsDoc, false);
                    getAllAndroidDomainNames(defaultSettingsDoc);
                    // Clearing the local after the recycle call stops the reference from being
                    // used again later in the method.
                    ContentStore.recycleDominoObject(defaultSettingsDoc);
                    defaultSettingsDoc = null;
                }
            }
        } catch (NotesException e) {
            // The four catch blocks behave the same way: each wraps the cause, including a
            // NumberFormatException from processItem or a runtime exception, in a
            // DefaultsettingsDaoException with error code 500.
            DefaultsettingsDaoException dse = new DefaultsettingsDaoException(e);
            dse.setErrCode(500);
            throw dse;
        } catch (IncludenamesDaoException e) {
            DefaultsettingsDaoException dse = new DefaultsettingsDaoException(e);
            dse.setErrCode(500);
            throw dse;
        } catch (ExcludenamesDaoException e) {
            DefaultsettingsDaoException dse = new DefaultsettingsDaoException(e);
            dse.setErrCode(500);
            throw dse;
        } catch (Exception e) {
            DefaultsettingsDaoException dse = new DefaultsettingsDaoException(e);
            dse.setErrCode(500);
            throw dse;
        } finally {
            // Runs on every path out of the try block, including successful returns and the
            // wrapped throws, so per-thread dispatch data is always cleared before the method
            // returns.
            Dispatch.destroyDispatchThreadData();
        }

        // Returns the field itself rather than a new object, so callers holding an earlier result
        // see later reads change it.
        return settings;
    }

    /**
     * Copies the document's scalar items into settings in one pass over doc.getItems(); each item
     * is examined once and passed to recycleDominoObject whether or not it was used.
     */
    private void convertDocToDefaultSettings(Document doc) throws NotesException {

        try {
            // Items arrive as a raw Vector and are cast one by one to Item; the order of the loop
            // only matters when two items map to the same setter, in which case the later one
            // wins.
            Vector<?> allItems = doc.getItems();
            // Collects "name=value" strings for the FINEST log line only; it is never read for
            // anything else.
            List<String> listProps = new ArrayList<String>();
            for (int i = 0; i < allItems.size(); i++) {
                Item item = (Item) allItems.elementAt(i);
                String itemname = item.getName();
                // startsWith is case-sensitive while processItem compares ignoring case, so an
                // item named "DEVPx" never reaches processItem; names ending in "HA" are sent
                // there whatever their prefix.
                if (itemname.startsWith("devP") || itemname.endsWith("HA")) {
                    String itemAsString = DominoDeviceProfileAccess.getValue(item);
                    if (null != itemAsString) {
                        // Turns an empty value into "0" only for names listed in blankToZero; for
                        // example an empty integer-typed item in that list becomes "0" and parses
                        // to 0, while an empty value for an unlisted integer item reaches
                        // Integer.parseInt as "" and throws NumberFormatException.
                        if ("".equals(itemAsString) && DevProfileConstants.blankToZero.contains(itemname)) {
                            itemAsString = "0";
                        }
                        // processItem is only called with a non-null value from here, so its
                        // "value != null ? value : ..." fallbacks never apply on this path, and an
                        // empty string passes through them unchanged.
                        processItem(item.getName(), itemAsString);
                        listProps.add(item.getName() + "=" + itemAsString);
                    } else {
                        // A null value is logged and skipped, so the matching bean field keeps
                        // whatever it held before.
                        listProps.add(item.getName() + " has null value");
                    }
                } else if ("PlcyDescr".equals(itemname)) {
                    settings.setPlcydescr(DominoDeviceProfileAccess.getValue(item));
                } else if ("Fullname".equalsIgnoreCase(itemname)) {
                    settings.setFullname(DominoDeviceProfileAccess.getValue(item));
                } else if ("NokiaSecurity".equals(itemname)) {
                    settings.setNokiasecurity(DominoDeviceProfileAccess.getValue(item));
                }
                // Recycling inside the loop means each Item is released as soon as it has been
                // read, before the next one is cast.
                ContentStore.recycleDominoObject(item);
            }

            // These two assignments run after the loop, so they replace any values processItem set
            // from the document's own items for the same two fields.
            settings.setDevpandroidpwreqalphanumeric("0");
            settings.setDevpandroidencryptaction("3");
            // The log check comes before building the string, so listProps.toString() costs
            // nothing unless FINEST logging is on.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "convertDocToDefaultSettings", 175, 0,
                        "added devP fields to default settings: " + listProps.toString());
            }
        } catch (NotesException notesEx) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "convertDocToDefaultSettings", 179, 0,
                        "Error processing default settings document", notesEx);
            }
            // The same NotesException is rethrown unchanged after logging; only a NotesException
            // is caught, so a NumberFormatException from processItem passes straight through to
            // getDefaultDeviceSettings.
            throw notesEx;
        }

    }

    /**
     * Fills deviceAccessSettings from the device access document with three values: the
     * approval-enabled flag, the approval number and the approval notify list.
     */
    private void convertDocToDeviceAccessSettings(Document doc) throws NotesException {

        try {
            // Reads the flag as a string; a null or empty result is stored as "0" in the else
            // branch, so the bean never holds an empty flag after this call.
            String approvalEnable = doc.getItemValueString(DevProfileConstants.APPROVALENABLED[0]);
            if ((approvalEnable != null) && !approvalEnable.isEmpty()) {
                deviceAccessSettings.setDevpapprovalenable(approvalEnable);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "convertDocToDeviceAccessSettings",
                            198, 0, "setting approvalEnabled to " + approvalEnable);
                }
            } else {
                deviceAccessSettings.setDevpapprovalenable("0");
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "convertDocToDeviceAccessSettings",
                            193, 0, "setting approvalEnabled to 0");
                }
            }
            // Read with getItemValueInteger, so unlike processItem there is no string parsing and
            // no NumberFormatException on this path.
            int approvalNumber = doc.getItemValueInteger(DevProfileConstants.APPROVALNUMBER[0]);
            deviceAccessSettings.setDevpapprovalnumber(approvalNumber);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "convertDocToDeviceAccessSettings", 204,
                        0, "setting approvalNumber to " + approvalNumber);
            }
            // true sends the notify list to deviceAccessSettings; an empty or missing list leaves
            // the bean's previous notify addresses in place.
            getAllApprovalNotifyNames(doc, true);
        } catch (NotesException notesEx) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "convertDocToDeviceAccessSettings", 211,
                        0, "Error processing default settings document to saving device access", notesEx);
            }
            // Rethrown unchanged; getDeviceAccessSettings then wraps it with error code 500.
            throw notesEx;
        }

    }

    /**
     * Maps one item name to one bean setter through a chain of case-insensitive comparisons; the
     * first match wins and an unmatched name is ignored. For most key arrays, index 3 feeds
     * setters containing "android", 2 "appl", 1 "s60", 4 "wp", 5 "bb", 6 "applapp" and 0 the
     * unprefixed ones.
     */
    @SuppressWarnings("deprecation")
    private void processItem(String key, String value) {

        // Because the chain stops at the first match, a key equal to two constants only reaches
        // the earlier branch, so reordering branches can change which setter receives a value.
        if (key.equalsIgnoreCase(DevProfileConstants.ApprovedAppsTimestamp_Keys[2])) {
            settings.setDevpapplApprovedAppsTimestamp(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApprovedAppsTimestamp_Keys[3])) {
            settings.setDevpandroidApprovedAppsTimestamp(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanUnsecure_Keys[3])) {
            settings.setDevpandroidbanunsecure(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanUnsecureAction_Keys[3])) {
            settings.setDevpandroidbanunsecureaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.Inactivity_Keys[3])) {
            // Plain Integer.parseInt branches like this one throw NumberFormatException on an
            // empty or non-numeric value; that exception leaves processItem and ends the whole
            // read unless blankToZero turned the blank into "0" first.
            settings.setDevpandroidinactivity(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePWAction_Keys[3])) {
            settings.setDevpandroidpwaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePW_Keys[3])) {
            settings.setDevpandroidpwenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWLength_Keys[3])) {
            settings.setDevpandroidpwlength(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWAlphanumeric_Keys[3])) {
            settings.setDevpandroidpwreqalphanumeric(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableWipe_Keys[3])) {
            settings.setDevpandroidwipeenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[3])) {
            settings.setDevpandroidwipelocal(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ExtDomain_Keys[3])) {
            settings.setDevpandroidextdomain(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.ExtDomainMsg_Keys[3])) {
            settings.setDevpandroidextdomainmessage(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.ExtDomainValidation_Keys[3])) {
            settings.setDevpandroidextdomainvalidation(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanCamera_Keys[2])) {
            settings.setDevpapplbancamera(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanCameraAction_Keys[2])) {
            settings.setDevpapplbancameraaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanUnsecure_Keys[2])) {
            settings.setDevpapplbanunsecure(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanUnsecureAction_Keys[2])) {
            settings.setDevpapplbanunsecureaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EncryptDevice_Keys[2])) {
            settings.setDevpapplencryption(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.Inactivity_Keys[2])) {
            settings.setDevpapplinactivity(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePWAction_Keys[2])) {
            settings.setDevpapplpwaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWComplex_Keys[2])) {
            settings.setDevpapplpwcomplex(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWComplexCount_Keys[2])) {
            settings.setDevpapplpwcomplexnum(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePW_Keys[2])) {
            settings.setDevpapplpwenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWExpire_Keys[2])) {
            settings.setDevpapplpwexpiration(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWHistory_Keys[2])) {
            settings.setDevpapplpwhistory(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWLength_Keys[2])) {
            settings.setDevpapplpwlength(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWAlphanumeric_Keys[2])) {
            settings.setDevpapplpwreqalphanumeric(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplsToSync[0])) {
            settings.setDevpappls(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableWipe_Keys[2])) {
            settings.setDevpapplwipeenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[2])) {
            settings.setDevpapplwipelocal(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableAttachments[0])) {
            settings.setDevpattach(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.DeviceAttachSize[0])) {
            settings.setDevpattachs(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanUnsecure_Keys[0])) {
            settings.setDevpbanunsecure(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanUnsecureAction_Keys[0])) {
            settings.setDevpbanunsecureaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.TruncationSize[0])) {
            settings.setDevpbtrunc(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableTrunc[0])) {
            settings.setDevpbtruncenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.CalFilterFutureDays[0])) {
            settings.setDevpcalf(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableCalFuture[0])) {
            settings.setDevpcalfenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EmailFilter[0])) {
            settings.setDevpemailf(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.CalFilterPrevDays[0])) {
            settings.setDevpcalp(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableCalPrevious[0])) {
            settings.setDevpcalpenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableEmailFilter[0])) {
            settings.setDevpemailfenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EmailPriorityFilter[0])) {
            settings.setDevpimportance(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.Inactivity_Keys[0])) {
            settings.setDevpinactivity(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.NotesFilter[0])) {
            settings.setDevpjournf(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableNotesFilter[0])) {
            settings.setDevpjournfenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.DeviceLoggingLevel[0])) {
            settings.setDevplogl(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.DeviceLogFileSize[0])) {
            settings.setDevplogs(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.DeviceMailAlwaysBccMyself[0])) {
            // Guarded branches like this map null or empty to "0" before parsing, so an empty item
            // gives 0 instead of an exception; a non-numeric value still throws.
            settings.setDevpmailalwaysbccmyself(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.MaxAttachSize[0])) {
            settings.setDevpmaxatt(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePWAction_Keys[0])) {
            settings.setDevppwaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePW_Keys[0])) {
            settings.setDevppwenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.MaxInactivityToAction[0])) {
            settings.setDevppwinaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EncryptOtherDevice_Keys[4])) {
            settings.setDevpwpencryption(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EncryptOtherDevice_Keys[5])) {
            settings.setDevpbbencryption(value);
        } else if ("devPpwStren".equalsIgnoreCase(key)) {
            settings.setDevppwstren(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PasswordStrengthAction[0])) {
            settings.setDevppwtaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWStrength_Keys[0])) {
            settings.setDevppwtype(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanUnsecure_Keys[1])) {
            settings.setDevps60banunsecure(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanUnsecureAction_Keys[1])) {
            settings.setDevps60banunsecureaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.Inactivity_Keys[1])) {
            settings.setDevps60inactivity(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePWAction_Keys[1])) {
            settings.setDevps60pwaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWConsec_Keys[1])) {
            settings.setDevps60pwconsecnum(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePW_Keys[1])) {
            settings.setDevps60pwenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWExpire_Keys[1])) {
            settings.setDevps60pwexpiration(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWHistory_Keys[1])) {
            settings.setDevps60pwhistory(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWLength_Keys[1])) {
            settings.setDevps60pwlength(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWRepeatChar_Keys[1])) {
            settings.setDevps60pwmaxrepeatedchar(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWAlphanumeric_Keys[1])) {
            settings.setDevps60pwreqalphanumeric(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWUpperLower_Keys[1])) {
            settings.setDevps60pwrequpperlower(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.SCEAction_Keys[1])) {
            settings.setDevps60sceaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.SCE_Keys[1])) {
            settings.setDevps60scencrypt(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableWipe_Keys[1])) {
            settings.setDevps60wipeenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[1])) {
            settings.setDevps60wipelocal(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EncryptOtherDevice_Keys[1])) {
            settings.setDevps60encryption(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.SCEAction_Keys[0])) {
            settings.setDevpsceaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.SCE_Keys[0])) {
            settings.setDevpscencrypt(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.TasksFilter[0])) {
            settings.setDevptodof(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableWipe_Keys[0])) {
            settings.setDevpwipeenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[0])) {
            settings.setDevpwipelocal(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.APPROVALNUMBER[0])) {
            settings.setDevpapprovalnumber(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.APPROVALENABLED[0])) {
            settings.setDevpapprovalenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PEAKSCHEDULE[0])) {
            settings.setDevppeakoperationtype(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.OFFPEAKSCHEDULE[0])) {
            settings.setDevpoffpeakoperationtype(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PEAKDAYS[0])) {
            settings.setDevppeakdays(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PEAKENDTIME[0])) {
            settings.setDevppeakendtime(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PEAKSTARTTIME[0])) {
            settings.setDevppeakstarttime(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ROAMING[0])) {
            // Same null-or-empty-to-"0" guard as above, so a blank roaming item gives 0.
            settings.setDevpallowroaming(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.LOWBATTERYDISABLE[0])) {
            settings.setDevpdisablesyncwhenlowbattery(
                    Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase("applsHA")) {
            // The "HA" items are stored as strings, so no parsing happens and a value of any form
            // is kept as given, with "0" used only for null.
            settings.setApplsha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("PeakOperationTypeHA")) {
            settings.setPeakoperationtypeha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("OffPeakOperationTypeHA")) {
            settings.setOffpeakoperationtypeha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("PeakDaysHA")) {
            settings.setPeakdaysha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("PeakStartTimeHA")) {
            settings.setPeakstarttimeha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("PeakEndTimeHA")) {
            settings.setPeakendtimeha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("DisableSyncWhenLowBatteryHA")) {
            settings.setDisablesyncwhenlowbatteryha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("AllowRoamingHA")) {
            settings.setAllowroamingha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("bTruncEnableHA")) {
            settings.setBtruncenableha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("attachHA")) {
            settings.setAttachha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("attachSHA")) {
            settings.setAttachsha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("EmailFEnableHA")) {
            settings.setEmailfenableha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("importanceHA")) {
            settings.setImportanceha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("calPEnableHA")) {
            settings.setCalpenableha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("calFEnableHA")) {
            settings.setCalfenableha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("JournFEnableHA")) {
            settings.setJournfenableha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("ToDoFHA")) {
            settings.setTodofha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("logLHA")) {
            settings.setLoglha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("logSHA")) {
            settings.setLogsha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("mailAlwaysBccMyselfHA")) {
            settings.setMailalwaysbccmyselfha(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("devPEmailFLimit")) {
            settings.setDevpemailflimit(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("devPcalPLimit")) {
            settings.setDevpcalplimit(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("devPcalFLimit")) {
            settings.setDevpcalflimit(value != null ? value : "0");
        } else if (key.equalsIgnoreCase("devPJournalLimit")) {
            settings.setDevpjournallimit(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPW_Keys[3])) {
            // String-valued keys default to "0" on null, while the password-type and
            // export-calendar keys below default to "1", and the signature keys default to "".
            settings.setDevpandroidapppw(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPWTO_Keys[3])) {
            // This integer branch and the ones after it for the android prefix use the blank
            // guard, unlike the older integer branches earlier in the chain that parse directly.
            settings.setDevpandroidapppwto(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplWipeCount_Keys[3])) {
            settings
                    .setDevpandroidapppwwipecount(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PwMinLetters_Keys[3])) {
            settings
                    .setDevpandroidpwminletters(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWMinLowerC_Keys[3])) {
            settings.setDevpandroidpwminlcase(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PwMinNonLetter_Keys[3])) {
            settings
                    .setDevpandroidpwnonletters(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PwMinNumeric_Keys[3])) {
            settings.setDevpandroidpwminnumeric(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PwMinSymbols_Keys[3])) {
            settings.setDevpandroidpwminsymbols(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWMinUpperC_Keys[3])) {
            settings.setDevpandroidpwminucase(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EncryptOtherDevice_Keys[3])) {
            settings.setDevpandroidencryption(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.DeviceEncryptAction_Keys[3])) {
            // Whatever this branch stores is replaced by "3" once convertDocToDefaultSettings
            // finishes its loop.
            settings.setDevpandroidencryptaction(value != null ? value : "1");
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWStrength_Keys[3])) {
            settings.setDevpandroidpwtype(value != null ? value : "1");
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWAndroid10_Keys[3])) {
            settings.setDevpandroidpwtype10(value != null ? value : "1");
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWHistory_Keys[3])) {
            // The guard here is written with the condition inverted, "non-null and non-empty keeps
            // the value", but it gives the same result: a blank becomes 0.
            settings
                    .setDevpandroidpwhistory(Integer.parseInt(((value != null) && !value.isEmpty()) ? value : "0"));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWExpire_Keys[3])) {
            settings.setDevpandroidpwexpiration(
                    Integer.parseInt(((value != null) && !value.isEmpty()) ? value : "0"));
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanCamera_Keys[3])) {
            settings.setDevpandroidbancamera(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.PwLocalStore_Keys[3])) {
            settings.setDevpandroidlocalpwstorage(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.CopyToClipboard_Keys[3])) {
            settings.setDevpandroidclipboard(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.LoadRemoteImages_Keys[3])) {
            settings.setDevpandroidremoteimages(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.MamRequired_Keys[3])) {
            settings.setDevpandroidmamrequired(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.MamSignature_Keys[3])) {
            settings.setDevpandroidmamsignature(value != null ? value : "");
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanExportCalendar_Keys[3])) {
            settings.setDevpandroidbanexportcalendar(value != null ? value : "1");
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanExportContacts_Keys[3])) {
            settings.setDevpandroidbanexportcontacts(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanUntrustedCerts_Keys[3])) {
            settings.setDevpandroidbanuntrustedcerts(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.ExportAttachments_Keys[3])) {
            settings.setDevpandroidexportattachments(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplWipe_Keys[3])) {
            settings.setDevpandroidappwipeenable(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.Inactivity_Keys[4])) {
            // From here the wp and bb integer branches parse directly again, so a blank value for
            // them throws unless blankToZero covers the name.
            settings.setDevpwpinactivity(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePWAction_Keys[4])) {
            settings.setDevpwppwaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWComplex_Keys[4])) {
            settings.setDevpwppwcomplex(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWComplexCount_Keys[4])) {
            settings.setDevpwppwcomplexnum(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePW_Keys[4])) {
            settings.setDevpwppwenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWExpire_Keys[4])) {
            settings.setDevpwppwexpiration(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWHistory_Keys[4])) {
            settings.setDevpwppwhistory(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWLength_Keys[4])) {
            settings.setDevpwppwlength(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWAlphanumeric_Keys[4])) {
            settings.setDevpwppwreqalphanumeric(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableWipe_Keys[4])) {
            settings.setDevpwpwipeenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[4])) {
            settings.setDevpwpwipelocal(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.Inactivity_Keys[5])) {
            settings.setDevpbbinactivity(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePWAction_Keys[5])) {
            settings.setDevpbbpwaction(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWComplex_Keys[5])) {
            settings.setDevpbbpwcomplex(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWComplexCount_Keys[5])) {
            settings.setDevpbbpwcomplexnum(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnablePW_Keys[5])) {
            settings.setDevpbbpwenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWExpire_Keys[5])) {
            settings.setDevpbbpwexpiration(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWHistory_Keys[5])) {
            settings.setDevpbbpwhistory(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWLength_Keys[5])) {
            settings.setDevpbbpwlength(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.PWAlphanumeric_Keys[5])) {
            settings.setDevpbbpwreqalphanumeric(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableWipe_Keys[5])) {
            settings.setDevpbbwipeenable(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.WipeCount_Keys[5])) {
            settings.setDevpbbwipelocal(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ManualRoaming_Keys[5])) {
            settings.setDevpbbmanualroam(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.NoAttachments_Keys[0])) {
            settings.setDevpnoattachments(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.NoAttachments_Keys[1])) {
            settings.setDevps60noattachments(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.NoAttachments_Keys[2])) {
            settings.setDevpapplnoattachments(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.NoAttachments_Keys[3])) {
            settings.setDevpandroidnoattachments(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.NoAttachments_Keys[4])) {
            settings.setDevpwpnoattachments(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.NoAttachments_Keys[5])) {
            settings.setDevpbbnoattachments(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.RequireApprovedapps_Keys[2])) {
            settings.setDevpapplapprovedapps(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.RequireApprovedapps_Keys[3])) {
            settings.setDevpandroidapprovedapps(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApprovedAppsTimestamp_Keys[2])) {
            settings.setDevpapplApprovedAppsTimestamp(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApprovedAppsTimestamp_Keys[3])) {
            settings.setDevpandroidApprovedAppsTimestamp(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPW_Keys[6])) {
            settings.setDevpapplapppw(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPWTO_Keys[6])) {
            settings.setDevpapplapppwto(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplWipe_Keys[6])) {
            settings.setDevpapplappwipeenable(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplWipeCount_Keys[6])) {
            settings
                    .setDevpapplapppwwipecount(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPWStrength_Keys[6])) {
            settings.setDevpapplapppwtype(value != null ? value : "1");
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPWComplex_Keys[6])) {
            settings.setDevpapplapppwcomplex(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPwMinLetters_Keys[6])) {
            settings
                    .setDevpapplapppwminletters(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPWMinLowerC_Keys[6])) {
            settings.setDevpapplapppwminlcase(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPwMinNonLetter_Keys[6])) {
            settings
                    .setDevpapplapppwnonletters(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPwMinNumeric_Keys[6])) {
            settings
                    .setDevpapplapppwminnumeric(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPwMinSymbols_Keys[6])) {
            settings
                    .setDevpapplapppwminsymbols(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPWMinUpperC_Keys[6])) {
            settings
                    .setDevpapplapppwminucase(Integer.parseInt(((value == null) || value.isEmpty()) ? "0" : value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.NoAttachments_Keys[6])) {
            settings.setDevpapplappnoattachments(value);
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPWExpire_Keys[6])) {
            // Direct parse: an empty value throws NumberFormatException unless replaced upstream.
            settings.setDevpapplapppwexpiration(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPWHistory_Keys[6])) {
            settings.setDevpapplapppwhistory(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.ApplLevelPWLength_Keys[6])) {
            settings.setDevpapplapppwlength(Integer.parseInt(value));
        } else if (key.equalsIgnoreCase(DevProfileConstants.CopyToClipboard_Keys[6])) {
            settings.setDevpapplappclipboard(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.LoadRemoteImages_Keys[6])) {
            settings.setDevpapplappremoteimages(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.MamRequired_Keys[6])) {
            settings.setDevpapplappmamrequired(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.MamSignature_Keys[6])) {
            settings.setDevpapplappmamsignature(value != null ? value : "");
        } else if (key.equalsIgnoreCase(DevProfileConstants.BanExportContacts_Keys[6])) {
            settings.setDevpapplappbanexportcontacts(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.ExportAttachments_Keys[6])) {
            settings.setDevpapplappexportattachments(value != null ? value : "0");
        } else if (key.equalsIgnoreCase(DevProfileConstants.EnableTouchID_Keys[6])) {
            settings.setDevpapplapptouchid(value != null ? value : "0");
        }

    }

    /**
     * Writes request parameters into a settings document; nothing happens for a null or empty map,
     * and in that case the finally block is never entered, so Dispatch.destroyDispatchThreadData
     * is not called.
     */
    @Override
    public void update(MultivaluedMap<String, String> queryParams) throws DefaultsettingsDaoException {
        Database ltDB;
        if ((null == queryParams) || queryParams.isEmpty()) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "update", 1026, 0,
                        "No Default settings updates required");
            }
        } else {
            try {
                // All failures from here on, NotesException or otherwise, are logged at FINEST and
                // rethrown as DefaultsettingsDaoException with code 500.
                ltDB = NsfUtils.getTravelerNSF();

                if (ltDB.isOpen()) {
                    // The organization id comes from the REST context stored for the current
                    // thread, so update must run on a thread whose request context has been set.
                    String orgid = RestRequestThreadLocal.getTravelerRestContext().getOrganizationId();
                    Document settingsDoc = null;

                    // The string "0" selects the default settings document; any other id, for
                    // example "12", selects that organization's device access document.
                    if ("0".equals(orgid)) {
                        settingsDoc = NSFDefaultSettingsImplUtil.getDefaultSettingsDocument(ltDB);
                    } else {
                        settingsDoc = NSFDefaultSettingsImplUtil.getDeviceAccessSettingsDocument(ltDB, orgid, true);
                    }

                    // A missing document only logs a warning; the parameters are dropped and no
                    // exception is thrown.
                    if (null == settingsDoc) {
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "update", 1049, 0,
                                    "No Device Default Settings Found in LotusTraveler.nsf");
                        }
                    } else {
                        // Copies only the first value for each key, so a query like a=1&a=2 stores
                        // a=1 and the second value is lost.
                        Properties dSettings = new Properties();
                        for (String key : queryParams.keySet()) {
                            dSettings.put(key, queryParams.getFirst(key));
                        }
                        // The static isJunit flag is passed through unchanged, so a call to
                        // setJunit anywhere in the JVM affects every later update.
                        NSFDefaultSettingsImplUtil.updateSettingsDocument(dSettings, settingsDoc, isJunit);
                    }
                    // Runs on both the found and not-found paths, so it can be reached with
                    // settingsDoc still null.
                    ContentStore.recycleDominoObject(settingsDoc);
                    settingsDoc = null;
                }
            } catch (NotesException e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "update", 1068, 0,
                            "Error occured while updating default settings to LotusTraveler.nsf");
                }
                DefaultsettingsDaoException dse = new DefaultsettingsDaoException(e);
                dse.setErrCode(500);
                throw dse;
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "update", 1075, 0,
                            "Internal Error occured while updating default settings to LotusTraveler.nsf");
                }
                DefaultsettingsDaoException dse = new DefaultsettingsDaoException(e);
                dse.setErrCode(500);
                throw dse;
            } finally {
                // Clears per-thread dispatch data after a success or a failure on the database
                // path.
                Dispatch.destroyDispatchThreadData();
            }
        }
    }

    /**
     * Copies the "includeNames" item into settings; a read failure is logged and rethrown as
     * IncludenamesDaoException with code 500, which getDefaultDeviceSettings wraps again.
     */
    private void getAllIncludeNames(Document defaultSettingsDoc) throws IncludenamesDaoException {

        try {
            // getItemValue returns all values of the multi-value item; addNamesToDefaultSettings
            // then chooses the target setter by the same item name.
            Collection<String> names = defaultSettingsDoc.getItemValue("includeNames");
            addNamesToDefaultSettings(names, "includeNames");
        } catch (NotesException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "getAllIncludeNames", 1105, 0,
                        "Error retrieving list of include names from LotusTraveler.nsf", e);
            }
            IncludenamesDaoException ie = new IncludenamesDaoException(e);
            ie.setErrCode(500);
            throw ie;
        }
    }

    /**
     * Mirrors getAllIncludeNames for the "excludeNames" item, but reports failure as
     * ExcludenamesDaoException with code 500.
     */
    private void getAllExcludeNames(Document defaultSettingsDoc) throws ExcludenamesDaoException {
        try {
            Collection<String> names = defaultSettingsDoc.getItemValue("excludeNames");
            addNamesToDefaultSettings(names, "excludeNames");
        } catch (NotesException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "getAllExcludeNames", 1130, 0,
                        "Error retrieving list of exclude names from LotusTraveler.nsf", e);
            }
            ExcludenamesDaoException ie = new ExcludenamesDaoException(e);
            ie.setErrCode(500);
            throw ie;
        }
    }

    /**
     * Reads the approval notify list and sends it to one of two beans depending on
     * isForDeviceAccess; a NotesException is logged and rethrown as is, not wrapped.
     */
    private void getAllApprovalNotifyNames(Document defaultSettingsDoc, boolean isForDeviceAccess)
            throws NotesException {

        try {
            Collection<String> names = defaultSettingsDoc.getItemValue(DevProfileConstants.APPROVALNOTIFY[0]);

            // The default settings path stores any non-null list, even an empty one, while the
            // device access path stores only a non-empty list.
            if (!isForDeviceAccess) {
                addNamesToDefaultSettings(names, DevProfileConstants.APPROVALNOTIFY[0]);
            } else {
                addApprovalNotifyToDeviceAccess(names);
            }
        } catch (NotesException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "getAllApprovalNotifyNames", 1156, 0,
                        "Error retrieving list of approval notify names from LotusTraveler.nsf", e);
            }
            throw e;
        }
    }

    /**
     * Converts the names to an array and stores them as the device access notify addresses; a null
     * or empty list leaves the existing addresses untouched.
     */
    private void addApprovalNotifyToDeviceAccess(Collection<String> names) {
        if ((null != names) && !names.isEmpty()) {
            String[] ieNames = names.toArray(new String[names.size()]);
            deviceAccessSettings.setDevpnotifyaddress(ieNames);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "addApprovalNotifyToDeviceAccess",
                        1168, 0, "Added " + ieNames.length + " approval notify name to "
                                + "Device access bean: " + names.toString());
            }
        }

    }

    /**
     * Reads the android domain exclude list at index 3 and stores it on settings; a failure is
     * reported as IncludenamesDaoException with code 500, the same type used for include names.
     */
    private void getAllAndroidDomainNames(Document defaultSettingsDoc) throws IncludenamesDaoException {
        try {
            Collection<String> names = defaultSettingsDoc.getItemValue(DevProfileConstants.ExtDomainExclude_Keys[3]);
            addNamesToDefaultSettings(names, DevProfileConstants.ExtDomainExclude_Keys[3]);
        } catch (NotesException e) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "getAllAndroidDomainNames", 1183, 0,
                        "Error retrieving list of exclude android domain names from LotusTraveler.nsf", e);
            }
            IncludenamesDaoException ie = new IncludenamesDaoException(e);
            ie.setErrCode(500);
            throw ie;
        }
    }

    /**
     * Stores a name list on settings, picking the setter by exact, case-sensitive key; a null list
     * sets nothing, and a key matching none of the four options builds and logs the array without
     * storing it.
     */
    private void addNamesToDefaultSettings(Collection<String> names, String key) {
        if (null != names) {
            // The array is sized from the collection, so three names give an array of length three
            // and an empty collection gives an empty array, which is still stored.
            String[] ieNames = names.toArray(new String[names.size()]);
            if (key.equals("includeNames")) {
                settings.setIncludeNames(ieNames);
            } else if (key.equals("excludeNames")) {
                settings.setExcludeNames(ieNames);
            } else if (key.equals(DevProfileConstants.ExtDomainExclude_Keys[3])) {
                settings.setDevpandroidextdomainexclude(ieNames);
            } else if (key.equals(DevProfileConstants.APPROVALNOTIFY[0])) {
                settings.setDevpnotifyaddress(ieNames);
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "addNamesToDefaultSettings", 1218, 0,
                        "Added " + ieNames.length + " names to " + key + " in default settings bean: " + names
                                .toString());
            }
        }
    }

    /**
     * Flips the static flag for the whole JVM; it is only read in update.
     */
    public static void setJunit() {
        isJunit = true;
    }

    /**
     * Returns the shared deviceAccessSettings bean after filling it from the current
     * organization's device access document; a closed database or a missing document returns the
     * bean unchanged.
     */
    @Override
    public DeviceAccess getDeviceAccessSettings() throws DefaultsettingsDaoException {
        Document defaultSettingsDoc = null;
        Database ltDB;
        try {
            ltDB = NsfUtils.getTravelerNSF();
            if (ltDB.isOpen()) {
                // Like update, this reads the organization id from the REST context bound to the
                // current thread, so it fails outside a request thread; that failure is wrapped
                // with code 500.
                String orgid = RestRequestThreadLocal.getTravelerRestContext().getOrganizationId();
                defaultSettingsDoc = NSFDefaultSettingsImplUtil.getDeviceAccessSettingsDocument(ltDB, orgid, true);
                if (defaultSettingsDoc == null) {
                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.admin.dao.nsf", "NsfDefaultSettingsDaoImpl", "getDeviceAccessSettings", 1242, 0,
                                "No Device Default Settings Found in LotusTraveler.nsf");
                    }
                } else {
                    // The same ContentStore registration and recycle pattern as in
                    // getDefaultDeviceSettings: recycling is skipped if conversion throws.
                    ContentStore.addDominoObject(defaultSettingsDoc);
                    convertDocToDeviceAccessSettings(defaultSettingsDoc);
                    ContentStore.recycleDominoObject(defaultSettingsDoc);
                    defaultSettingsDoc = null;
                }
            }
        } catch (NotesException e) {
            // Both catch blocks wrap the cause in a DefaultsettingsDaoException with error code
            // 500; the finally block below then clears the dispatch thread data.
            DefaultsettingsDaoException dse = new DefaultsettingsDaoException(e);
            dse.setErrCode(500);
            throw dse;
        } catch (Exception e) {
            DefaultsettingsDaoException dse = new DefaultsettingsDaoException(e);
            dse.setErrCode(500);
            throw dse;
        } finally {
            Dispatch.destroyDispatchThreadData();
        }

        // Returns the field itself, so a later call on the same instance changes the object an
        // earlier caller holds.
        return deviceAccessSettings;
    }

}
