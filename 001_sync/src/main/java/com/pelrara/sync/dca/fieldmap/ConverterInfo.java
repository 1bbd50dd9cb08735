package com.pelrara.sync.dca.fieldmap;

import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.config.DBEntry;
import com.pelrara.sync.dca.config.FieldMapDirEntry;
import com.pelrara.sync.dca.config.FieldMapDirEntryLoader;
import com.pelrara.sync.dca.config.FieldMapEntry;
import com.pelrara.sync.dca.config.FieldMapEntryLoader;
import com.pelrara.sync.dca.config.KeyFieldMapEntry;
import com.pelrara.sync.dca.config.KeywordFieldListEntry;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.SimpleLisp.Lisp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The field mapping of one document form of one mail template: the field-map directory entry
 * that names it (info type, forms, custom mapping class) and the entries of its field-map
 * database: the field/property mappings, the keyword sets and the keyword lists.
 */
public class ConverterInfo
{
    /**
     * Null until init. Until then the getters return null, 0 or false.
     */
    private FieldMapDirEntry dirEntry = null;

    /** The field/property mappings, in the order the field-map database returned them. */
    private final List<DBEntry> fieldMapEntries = new ArrayList<DBEntry>();

    /**
     * Each set is the union of the words of all key field-map entries.
     */
    private final Set<String> fieldKeyword = new HashSet<String>();
    private final Set<String> fieldXlate = new HashSet<String>();
    private final Set<String> syncKeyword = new HashSet<String>();
    private final Set<String> syncXlate = new HashSet<String>();

    /** The keyword lists by upper-cased field name; one list per language group. */
    private final Map<String, List<KeywordFieldListEntry>> keywordLists = new HashMap<String, List<KeywordFieldListEntry>>();

    /**
     * Looks up the field-map directory entry of the template and form (the directory's key is the
     * template name followed by the form name) and loads its field map.
     * @throws CAException when the directory has no entry for them or a database cannot be read
     */
    public void init(String template, String docFormType, String fieldMapDirName, String fieldMapDirServer) throws CAException
    {
        FieldMapDirEntryLoader dirLoader = new FieldMapDirEntryLoader();
        dirLoader.init(fieldMapDirName, fieldMapDirServer);
        // The two names are joined with no separator between them.
        FieldMapDirEntry fe = (FieldMapDirEntry) dirLoader.getEntryByKey(template.concat(docFormType));
        if (fe == null)
        {
            String debugInfo = "No field map directory entry for Template=" + template + ", Form=" + docFormType
                + " in " + fieldMapDirServer + "!!" + fieldMapDirName;
            throw new CAException((short) 311, (short) 29, "", debugInfo);
        }
        // The directory's server is passed on as the fallback for the field-map database.
        init(fe, fieldMapDirServer);
    }

    /**
     * Takes over the directory entry and loads the entries of its field-map database, which is on
     * the entry's own server when it names one, else on the given server.
     */
    public void init(FieldMapDirEntry fe, String fieldMapDirServer) throws CAException
    {
        // Nothing is cleared here, so a second init adds to the entries already loaded.
        dirEntry = fe;
        String server = fe.getFieldMapDBServer();
        // An empty server name falls back like a missing one.
        if (server == null || server.length() == 0)
        {
            server = fieldMapDirServer;
        }

        FieldMapEntryLoader mapLoader = new FieldMapEntryLoader();
        mapLoader.init(fe.getFieldMapDBName(), server);
        for (DBEntry entry : mapLoader.getAllEntries())
        {
            if (entry instanceof FieldMapEntry)
            {
                fieldMapEntries.add(entry);
            }
            else if (entry instanceof KeyFieldMapEntry)
            {
                KeyFieldMapEntry keyEntry = (KeyFieldMapEntry) entry;
                // addAll skips entries that give no word set.
                addAll(fieldKeyword, keyEntry.getFieldKeywords());
                addAll(fieldXlate, keyEntry.getFieldXlateWords());
                addAll(syncKeyword, keyEntry.getSyncKeywords());
                addAll(syncXlate, keyEntry.getSyncXlateWords());
            }
            else if (entry instanceof KeywordFieldListEntry)
            {
                KeywordFieldListEntry listEntry = (KeywordFieldListEntry) entry;
                // Upper-cased with English rules, so the key does not change with the server's
                // default locale. Lookups use the same rule.
                String key = listEntry.getFieldName().toUpperCase(Locale.ENGLISH);
                List<KeywordFieldListEntry> lists = keywordLists.get(key);
                if (lists == null)
                {
                    lists = new ArrayList<KeywordFieldListEntry>();
                    keywordLists.put(key, lists);
                }
                // Lists stay in the order the database returned them. The first one is the
                // fallback of getKeywordList.
                lists.add(listEntry);
            }
            // documents of other forms (or without data) give no entry
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.dca.fieldmap", "ConverterInfo", "init", 118, 0, toString());
        }
    }

    private static void addAll(Set<String> target, Set<String> words)
    {
        if (words != null)
        {
            target.addAll(words);
        }
    }

    /**
     * The keyword list of the field for the language: the list naming the language itself, then
     * one naming its base language ("en" for "en_US"), then the first list of the field.
     */
    private KeywordFieldListEntry getKeywordList(String fieldName, String language)
    {
        if (fieldName == null)
        {
            return null;
        }
        List<KeywordFieldListEntry> lists = keywordLists.get(fieldName.toUpperCase(Locale.ENGLISH));
        if (lists == null || lists.isEmpty())
        {
            return null;
        }
        if (language != null)
        {
            String baseLanguage = language;
            // Both "pt_BR" and "pt-BR" give "pt". A separator at index 0 leaves the whole string
            // as the base.
            int separator = language.indexOf('_');
            if (separator < 0)
            {
                separator = language.indexOf('-');
            }
            if (separator > 0)
            {
                baseLanguage = language.substring(0, separator);
            }
            KeywordFieldListEntry baseMatch = null;
            for (KeywordFieldListEntry list : lists)
            {
                String[] languages = list.getLanguages();
                if (languages == null)
                {
                    // A list naming no language is never matched by language, but as the first
                    // list it can still be the fallback.
                    continue;
                }
                for (String l : languages)
                {
                    if (language.equalsIgnoreCase(l))
                    {
                        // An exact match wins at once, even over a base match found in an earlier
                        // list.
                        return list;
                    }
                    // Only the first list matching the base language is kept.
                    if (baseMatch == null && baseLanguage.equalsIgnoreCase(l))
                    {
                        baseMatch = list;
                    }
                }
            }
            if (baseMatch != null)
            {
                return baseMatch;
            }
        }
        return lists.get(0);
    }

    /**
     * Maps a value from the device to the keyword stored in the Domino field. A value the
     * field's keyword list does not know is returned as it is.
     */
    public String getKeyword(String fieldName, String language, String syncValue)
    {
        KeywordFieldListEntry list = getKeywordList(fieldName, language);
        if (list == null || syncValue == null)
        {
            return syncValue;
        }
        // The value is looked up upper-cased with English rules, so the map's keys must be
        // upper-cased the same way.
        String keyword = list.getSync2Field().get(syncValue.toUpperCase(Locale.ENGLISH));
        return keyword == null ? syncValue : keyword;
    }

    /**
     * Maps a keyword of the Domino field to the value sent to the device. A keyword the field's
     * keyword list does not know is returned as it is.
     */
    public String getSyncValue(String fieldName, String language, String keyword)
    {
        KeywordFieldListEntry list = getKeywordList(fieldName, language);
        if (list == null || keyword == null)
        {
            return keyword;
        }
        String syncValue = list.getField2Sync().get(keyword.toUpperCase(Locale.ENGLISH));
        return syncValue == null ? keyword : syncValue;
    }

    /**
     * The keyword list of the field for the language, keyword to value shown on the device; null
     * when the field has no keyword list.
     */
    public Map<String, String> getFieldValue(String fieldName, String language)
    {
        KeywordFieldListEntry list = getKeywordList(fieldName, language);
        return list == null ? null : list.getField2Sync();
    }

    /**
     * A new Lisp environment for one conversion; the caller binds the field values into it.
     */
    public Lisp getLisp()
    {
        // Each call gives a new environment, so bindings of one conversion never reach another.
        return new Lisp();
    }

    public List<DBEntry> getFieldMapEntries()
    {
        // A read-only view: it follows later additions but cannot be changed through it.
        return Collections.unmodifiableList(fieldMapEntries);
    }

    public Set<String> getFieldKeyword()
    {
        // The sets themselves are returned, so changes made by the caller change this mapping.
        return fieldKeyword;
    }

    public Set<String> getFieldXlate()
    {
        return fieldXlate;
    }

    public Set<String> getSyncKeyword()
    {
        return syncKeyword;
    }

    public Set<String> getSyncXlate()
    {
        return syncXlate;
    }

    public String getTemplateName()
    {
        return dirEntry == null ? null : dirEntry.getTemplateName();
    }

    public String getDocFormName()
    {
        return dirEntry == null ? null : dirEntry.getDocFormName();
    }

    public String[] getAllFormNames()
    {
        return dirEntry == null ? null : dirEntry.getAllFormNames();
    }

    public int getInfoType()
    {
        return dirEntry == null ? 0 : dirEntry.getInfoType();
    }

    public int getInfoTypeLookup()
    {
        return dirEntry == null ? 0 : dirEntry.getInfoTypeLookup();
    }

    public boolean isCompoundEntry()
    {
        return dirEntry != null && dirEntry.isCompoundEntry();
    }

    public String getCustomMappingClassName()
    {
        return dirEntry == null ? null : dirEntry.getCustomMappingClassName();
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder(500);
        buffer.append(dirEntry);
        buffer.append("FIELD MAPS : ").append(fieldMapEntries.size()).append(ISyncConstants.CRLF);
        buffer.append("KEYWORDS   : ").append(fieldKeyword).append(' ').append(syncKeyword).append(ISyncConstants.CRLF);
        buffer.append("TRANSLATED : ").append(fieldXlate).append(' ').append(syncXlate).append(ISyncConstants.CRLF);
        buffer.append("LISTS      : ").append(keywordLists.keySet()).append(ISyncConstants.CRLF);
        return buffer.toString();
    }
}
