/*
 * Keeps a process-wide registry of ConverterInfo objects, indexed twice: by template plus
 * lower-cased document form, and by template plus numeric info type. init stores the field map
 * database names and server. The load methods then read enabled entries from those databases, or
 * take parallel template and form lists, build each ConverterInfo and register it under both keys.
 * Lookups try a key that includes the current session's map ID, then the plain key, then the
 * default template. All state is static and shared across threads through synchronized maps, and
 * reset clears it for a fresh load.
 */
package com.pelrara.sync.dca.fieldmap;

import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.dca.BackEndManager;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.config.FieldMapDirEntry;
import com.pelrara.sync.dca.config.FieldMapDirEntryLoader;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ISyncConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maintains the form to converter info mapping
 *
 */
public class ConverterRegistry
{
    /**
     * Keyed by getKeyByDocForm output; a later put with the same key replaces the earlier
     * ConverterInfo, so whichever load runs last wins for that key.
     */
    private final static Map<String, ConverterInfo> converterByDocForm = Collections.synchronizedMap(new HashMap<String, ConverterInfo>());
    /**
     * Holds the same ConverterInfo objects as converterByDocForm, registered under a second key
     * built by getKeyByInfoType.
     */
    private final static Map<String, ConverterInfo> converterByInfoType = Collections.synchronizedMap(new HashMap<String, ConverterInfo>());
    /**
     * Standard field map database name, read by loadConverterInfos() and
     * addActiveConverterInfo(String, String); null before init and after reset.
     */
    private static String fieldMapDirName;
    /**
     * Custom field map database name, read only by loadConverterInfosCustom.
     */
    private static String fieldMapDirNameCustom;
    /**
     * Server passed with every directory name when initialising loaders and ConverterInfo objects.
     */
    private static String fieldMapDirServer;

    /**
     * Set on the CAFException thrown when reading a mapping database fails with a non-CAException
     * error.
     */
    private static final String COMPONENT_NAME = "Domino ConverterRegistry";

    /**
     * Adds a ConverterInfo to the registry.
     */
    public static void addActiveConverterInfo(ConverterInfo converterInfo)
    {
        // Registration keys never include the map ID, and a Group form is stored under the Person
        // key: template Mail with form Group gives Mailperson.
        String keyByDocForm = getKeyByDocForm(converterInfo.getTemplateName(), converterInfo.getDocFormName(), false);
        converterByDocForm.put(keyByDocForm, converterInfo);


        // An info type of 0 yields just the template name as the key.
        String keyByInfoType = getKeyByInfoType(converterInfo.getTemplateName(), converterInfo.getInfoTypeLookup(), false);
        converterByInfoType.put(keyByInfoType, converterInfo);
    }

    /**
     * Creates a ConverterInfo and add it to the registry.
     */
    public static void addActiveConverterInfo(String template, String docFormType) throws CAException
    {
        ConverterInfo converterInfo = new ConverterInfo();
        // Reads the mapping from the standard database set by init; a CAException from init
        // propagates and nothing is registered.
        converterInfo.init(template, docFormType, fieldMapDirName, fieldMapDirServer);
        addActiveConverterInfo(converterInfo);
    }

    /**
     * Returns an iterator to iterate over all the converter info objects in the registry.
    */
    public static Iterator<ConverterInfo> getAllConverterByDocForm()
    {
        // Iterates the live values view of the shared map, not a snapshot.
        return converterByDocForm.values().iterator();
    }

    public static Iterator<ConverterInfo> getAllConverterByInfoType()
    {
        return converterByInfoType.values().iterator();
    }

    /**
    * Returns the converter for the given infoType.
    */
    public static ConverterInfo getConverterInfo(String inTemplate, int infoTypeLookup) throws CAException
    {
        ConverterInfo converterInfo = null;
        String template = inTemplate;

        // A null or empty template means the default template from BackEndManager.
        if (template == null || (template != null && template.length() == 0))
        {
            template = BackEndManager.getInstance().getDefaultTemplateName();
        }

        // The session-specific key is tried first; with no session or no map ID, getMapID returns
        // an empty string and this key equals the plain one.
        String keyByInfoType = getKeyByInfoType(template, infoTypeLookup, true);
        converterInfo = converterByInfoType.get(keyByInfoType);

        if (converterInfo == null)
        {
            // Retry with the plain key; template Mail and info type 7 give Mail7.
            keyByInfoType = getKeyByInfoType(template, infoTypeLookup, false);
            converterInfo = converterByInfoType.get(keyByInfoType);

            if (converterInfo == null)
            {
                // a template was specified, but it was not found, try reverting to the default template before giving up
                keyByInfoType = getKeyByInfoType(BackEndManager.getInstance().getDefaultTemplateName(), infoTypeLookup, false);
                converterInfo = converterByInfoType.get(keyByInfoType);
                // All three lookups failed; unlike the doc-form variant, this one throws
                // CAException type 310, code 29 instead of returning null.
                if (converterInfo == null)
                {
                    String debugInfo = "No ConverterInfo available for Template=" + template + ", InfoType=" + infoTypeLookup;
                    throw new CAException((short) 310, (short) 29, "",
                        debugInfo);
                }
            }
        }
        return converterInfo;
    }

    /**
    * Returns the converter for the given template name and doc form/secondaryType type.
    */
    public static ConverterInfo getConverterInfo(String inTemplate, String docFormType)
    {
        ConverterInfo converterInfo = null;
        String template = inTemplate;

        if (template == null || (template != null && template.length() == 0))
        {
            template = BackEndManager.getInstance().getDefaultTemplateName();
        }

        // Same order as the info-type lookup: map-ID key, then plain key, then default template,
        // plus a last fallback to the default template's Memo form.
        String keyByDocForm = getKeyByDocForm(template, docFormType, true);

        converterInfo = converterByDocForm.get(keyByDocForm);

        if (converterInfo == null)
        {
            // retry without the map ID
            keyByDocForm = getKeyByDocForm(template, docFormType, false);
            converterInfo = converterByDocForm.get(keyByDocForm);

            if (converterInfo == null)
            {
                // fall back to the default template, then to its Memo form
                keyByDocForm = getKeyByDocForm(BackEndManager.getInstance().getDefaultTemplateName(), docFormType, false);
                converterInfo = converterByDocForm.get(keyByDocForm);

                if (converterInfo == null)
                {
                    keyByDocForm = getKeyByDocForm(BackEndManager.getInstance().getDefaultTemplateName(), "Memo", false);
                    converterInfo = converterByDocForm.get(keyByDocForm);

                    // Nothing matched, so only a warning is logged and null is returned; callers
                    // must handle a null result.
                    if (converterInfo == null)
                    {
                        Object[] msgInfo = {template, docFormType};
                        if(XLog.isLoggable(XLog.WARNING))
                        {
                            XLog.zIMPLwarning("com.pelrara.sync.dca.fieldmap",
                                "ConverterRegistry",
                                "getConverterInfo",
                                225,
                                0,
                                "ESM_DCA_501",
                                msgInfo);
                        }
                    }
                }
            }
        }
        return converterInfo;
    }

    // the key is the template name, optionally followed by the map ID, followed by the lower-cased form name
    private static String getKeyByDocForm(String templateName, String docFormName, boolean useMapID)
    {
        String key = null;
        // a group item is mapped the same as a person item since groups are a subset of persons
        String workingFormName = "Group".equalsIgnoreCase(docFormName) ? "Person" : docFormName;

        // A null form gives the template alone, optionally with the map ID, e.g. Mail.
        if (workingFormName == null)
        {
            if (useMapID)
                key = templateName.concat(getMapID());
            else
                key = templateName;
        }
        else
        {
            // Form names are lower-cased with a fixed locale at both put and get, so form matching
            // ignores case regardless of the default locale; template names stay case-sensitive.
            // Template Mail with form Calendar gives Mailcalendar.
            workingFormName = workingFormName.toLowerCase(Locale.US);
            if (useMapID)
                key = templateName.concat(getMapID()).concat(workingFormName);
            else
                key = templateName.concat(workingFormName);
        }
        return key;
    }

    // the key is the template name, optionally followed by the map ID, followed by the info type if it is not 0
    private static String getKeyByInfoType(String templateName, int infoTypeLookup, boolean useMapID)
    {
       String key = null;
       // Info type 0 means no type: the key is the template, plus the map ID if requested, alone.
       if (infoTypeLookup == 0)
       {
           if (useMapID)
             key = templateName.concat(getMapID());
           else
          key = templateName;
       }
       else
       {
           // Template Mail, type 12 and no map ID give Mail12.
           if (useMapID)
            key = templateName.concat(getMapID()).concat(Integer.toString(infoTypeLookup));
           else
            key = templateName.concat(Integer.toString(infoTypeLookup));
       }
       return key;
    }

    /**
     * Returns a string representation of the converter_by_form registry.
     */
    public static String getString()
    {
        // Lists one ConverterInfo per line, each ending with ISyncConstants.CRLF, in map iteration
        // order; only the doc-form index is shown.
        StringBuilder sb = new StringBuilder();
        Iterator<ConverterInfo> iterator = getAllConverterByDocForm();
        while (iterator.hasNext())
        {
            ConverterInfo cv = iterator.next();
            sb.append(cv.toString()).append(ISyncConstants.CRLF);
        }
        return sb.toString();
    }

    /**
     * Initialize the field map directory names
     */
    public static void init(String dBName, String dBNameCustom, String dBServer)
    {
        // Must run before any load or addActiveConverterInfo(String, String), because those read
        // these fields.
        fieldMapDirName = dBName;
        fieldMapDirNameCustom = dBNameCustom;
        fieldMapDirServer = dBServer;
    }

    /**
     * Loads all the templateName-form combos specified in the lists.
     */
    public static boolean loadConverterInfos(List<String> templateList, List<String> formList)
    {
        // The two lists are walked in parallel as template/form pairs; the walk stops at the end
        // of the shorter list and ignores extra items in the longer one.
        Iterator<String> iterateTemplateName = templateList.listIterator();
        Iterator<String> iterateDocFormName = formList.listIterator();

        while (iterateTemplateName.hasNext() && iterateDocFormName.hasNext())
        {
            String templateName = iterateTemplateName.next();
            String formName = iterateDocFormName.next();

            try
            {
                ConverterRegistry.addActiveConverterInfo(templateName, formName);
            }
            catch (CAException ex)
            {
                // A failed pair is marked with catch info 311, type 3 and code 29 plus the pair,
                // then logged as error and warning; the loop continues with the next pair.
                String debugInfo = "Template=" + templateName + ", Form=" + formName;
                ex.appendCatchInfo((short) 311, "");
                ex.setCaErrorType((short) 3);
                ex.setCaErrorCode((short) 29);
                ex.appendDebugInfo(debugInfo);
                if(XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "ConverterRegistry", "loadConverterInfos", 407, 0, ex);

                Object[] msgInfo = {templateName, formName, ex.toString()};
                if(XLog.isLoggable(XLog.WARNING))
                {
                    XLog.zIMPLwarning("com.pelrara.sync.dca.fieldmap", "ConverterRegistry", "loadConverterInfos",
                        413, 0, "ESM_DCA_302", msgInfo);
                }
            }
        }
        // Returns true even when every pair failed, so failures show only in the log.
        return true;
    }

    /**
     * Load and configure all standard form mappings.
     * This function reads the map database.  It depends on the FieldMapDirName
     * being set to the standard mapping database.
     * @return true if mapping successfully loaded, false otherwise
     */
    public static boolean loadConverterInfos()
    {
        boolean loadedStandardMappings = false;
        try
        {
            FieldMapDirEntryLoader entryLoader = new FieldMapDirEntryLoader();
            // Uses the standard directory; a CAFException from the load is logged and reported as
            // false.
            loadedStandardMappings = ConverterRegistry.loadConverterInfos(entryLoader, fieldMapDirName);
        }
        catch (CAFException ex)
        {
            if(XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "ConverterRegistry", "loadConverterInfos", 435, 0, ex);
        }
        return loadedStandardMappings;
    }

    /**
     * Load and configure all customized form mappings.
     * Differs from LoadConverterInfos by just the values in fieldMapDirNameCustom.
     * @return true if mapping successfully loaded, false otherwise
     */
    public static boolean loadConverterInfosCustom()
    {
        boolean loadedCustomMappings = false;
        try
        {
            FieldMapDirEntryLoader entryLoader = new FieldMapDirEntryLoader();
            // Same as the standard load but reads the custom directory; a CAFException becomes
            // false.
            loadedCustomMappings = ConverterRegistry.loadConverterInfos(entryLoader, fieldMapDirNameCustom);
        }
        catch (CAFException ex)
        {
            if(XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "ConverterRegistry", "loadConverterInfosCustom", 453, 0, ex);
        }
        return loadedCustomMappings;
    }

    /**
     * Loads all the templateName-form combos specified by db itinerator.
     */
    public static boolean loadConverterInfos(FieldMapDirEntryLoader entryLoader, String dirName) throws CAFException
    {
        boolean retval = false;
        try
        {
            // If opening the loader throws CAException, the loop is skipped and the outer catch
            // returns false.
            entryLoader.init(dirName, fieldMapDirServer);
            // Walks the view named Enabled from its first entry until getNextViewEntry returns
            // null.
            for (FieldMapDirEntry fe = (FieldMapDirEntry)entryLoader.getFirstViewEntry("Enabled");
                fe != null;
                fe = (FieldMapDirEntry)entryLoader.getNextViewEntry())
            {
                // A fresh ConverterInfo is built for each entry; if its init fails,
                // addActiveConverterInfo is not reached for it.
                ConverterInfo converterInfo = new ConverterInfo();
                try
                {
                    converterInfo.init(fe, fieldMapDirServer);
                    ConverterRegistry.addActiveConverterInfo(converterInfo);
                }
                catch (CAException ex)
                {
                    // An entry whose init or registration fails is logged with its template and
                    // form and skipped, and the walk goes on.
                    String debugInfo = "Template=" + fe.getTemplateName() + ", Form=" + fe.getDocFormName();
                    ex.appendCatchInfo((short) 311, "");
                    ex.setCaErrorType((short) 3);
                    ex.setCaErrorCode((short) 29);
                    ex.appendDebugInfo(debugInfo);
                    if(XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "ConverterRegistry", "loadConverterInfos", 493, 0, ex);

                    Object[] msgInfo = {fe.getTemplateName(), fe.getDocFormName(), ex.toString()};
                    if(XLog.isLoggable(XLog.WARNING))
                    {
                        XLog.zIMPLwarning("com.pelrara.sync.dca.fieldmap", "ConverterRegistry", "loadConverterInfos",
                            498, 0, "ESM_DCA_302", msgInfo);
                    }
                }
            }
            // Reached once the whole view was walked, including when some entries were skipped.
            retval = true;
        }
        catch (CAException ex)
        {
            // A loader or view access CAException is logged with code 23, and false is returned
            // instead of throwing.
            String debugInfo = "startup::Reading Mapping Databases Exception - Check super user name and password";
            ex.appendCatchInfo((short) 311, "");
            ex.setCaErrorType((short) 3);
            ex.setCaErrorCode((short) 23);
            ex.appendDebugInfo(debugInfo);
            if(XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "ConverterRegistry", "loadConverterInfos", 521, 0, ex);

            Object[] msgInfo = {dirName, ex.toString()};
            if(XLog.isLoggable(XLog.WARNING))
            {
                XLog.zIMPLwarning("com.pelrara.sync.dca.fieldmap", "ConverterRegistry", "loadConverterInfos",
                    524, 0, "ESM_DCA_302", msgInfo);
            }

        }
        catch (Exception e)
        {
            // Any other exception, including an unchecked one from a single entry, ends the load
            // and is rethrown as a CAFException with the original as cause.
            if(XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "ConverterRegistry", "loadConverterInfos", 528, 0, e);

            Object[] msgInfo = {dirName, e.toString()};
            if(XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.dca.fieldmap", "ConverterRegistry", "loadConverterInfos",
                    531, 0, "ESM_DCA_302", msgInfo);
            }
            CAFException cafEx = new CAFException("startup::Reading Mapping Databases Exception");
            cafEx.setComponentName(COMPONENT_NAME);
            cafEx.initCause(e);
            throw cafEx;
        }
        return retval;
    }

    /**
     * Return the MAPID specific to the current session's user agent,
     * caching it on the session.
     */
    private static String getMapID()
    {
        String rc = "";
        // The map ID comes from the session on the current dispatch thread, so lookups on
        // different threads can resolve different keys.
        CAFSession session = (Dispatch.getDispatchThreadData()).getCAFSession();
        if (session != null)
        {
            rc = session.getMapID();
            // A null map ID means not yet resolved; it is derived once from the trimmed user agent
            // and cached on the session.
            if (null==rc)
            {
                String userAgent = session.getUserAgent();
                if (userAgent != null)
                {
                    rc = BackEndManager.getInstance().obtainMapID(userAgent.trim());
                }
                // An unresolved ID is cached as an empty string, so later calls for this session
                // skip obtainMapID.
                if (null==rc) rc = "";
                session.setMapID(rc);
            }
        }
        return rc;
    }

    /**
    * Return a string representation of the converter_by_form registry.
    */
    public String toString()
    {
        // Delegates to the static state, so every instance shows the same registry.
        return getString();
    }
    /**
     * @return Returns converterByDocForm.
     */
    public static Map<String, ConverterInfo> getConverterByDocForm()
    {
        // Returns the registry's own map, so writes through it change what lookups find.
        return converterByDocForm;
    }
     /**
     * @return Returns converterByInfoType.
     */
    public static Map<String, ConverterInfo> getConverterByInfoType()
    {
        return converterByInfoType;
    }

    public static void reset()
    {
        // Clears both indexes and the directory names; init must run again before reloading.
        converterByDocForm.clear();
        converterByInfoType.clear();
        fieldMapDirName = null;
        fieldMapDirNameCustom = null;
        fieldMapDirServer = null;
    }
}
