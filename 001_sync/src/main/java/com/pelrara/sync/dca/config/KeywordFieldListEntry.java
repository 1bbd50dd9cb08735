package com.pelrara.sync.dca.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Definition of a keyword list. Holds the field name , the language(s)and a list
 * of values. This class is initialized by the document list loader. The first
 * keyword for each  line is the field2sync mapping. All keywords become the sync2field 
 * mapping.
 *
 */
public class KeywordFieldListEntry extends DBEntry {
    
    Map<String, String> sync2Field;
    Map<String, String> field2Sync;
    String [] languages = null;
    String fieldName = null;
    
    /**
     * Constructor
     * 
     * @param FormName String, the form name
     * @param ID String, the unid /guid of the original entry
     */
    public KeywordFieldListEntry(String FormName , String ID) {
        super(FormName , ID);
        // Both maps are synchronized, so single calls are thread-safe, but the check-then-put in
        // the add methods is not atomic across threads.
        sync2Field = Collections.synchronizedMap(new HashMap<String, String>());
        field2Sync = Collections.synchronizedMap(new HashMap<String, String>());
    }
    
    /**
     * addSync2Field
     * Adds the mapping keyed by the sync value in upper case, unless already present.
     * 
     * @param syncvalue String
     * @param keyword String
     */
    public void addSync2Field(String syncvalue,String keyword) {
        // Keys are upper-cased with the English locale, so lookups must upper-case the same way;
        // the first mapping for a key wins and later duplicates are ignored.
        String sv = syncvalue.toUpperCase(Locale.ENGLISH);
        if (!sync2Field.containsKey(sv))  sync2Field.put(sv, keyword);
    }
    
    /**
     * addField2Sync
     * Adds the mapping keyed by the keyword in upper case, unless already present.
     * 
     * @param keyword String
     * @param syncvalue String
     */
    public void addField2Sync(String keyword , String syncvalue) {
        // Keys are upper-cased with the English locale; the first value for a keyword wins.
        String kw = keyword.toUpperCase(Locale.ENGLISH);
        if (!field2Sync.containsKey(kw)) field2Sync.put(kw, syncvalue);
    }
    
    /**
     * getSync2Field
     * 
     * @return Map
     */
    public Map<String, String> getSync2Field(){
        return sync2Field;
    }
    
    /**
     * getField2Sync
     * 
     * @return Map
     */
    public Map<String, String> getField2Sync(){
        return field2Sync;
    }
    
    /**
     * setLanguages
     * 
     * @param langs String[]
     */
    public void setLanguages(String [] langs) {
        this.languages = langs;
    }
    
    /**
     * setFieldName
     * 
     * @param fldName String
     */
    public void setFieldName(String fldName) {
        this.fieldName = fldName;
    }
    
    /**
     * getLanguages
     * 
     * @return String[]
     */
    public String [] getLanguages() {
        return this.languages;
    }
    
    /**
     * getFieldName
     * 
     * @return String
     */
    public String getFieldName() {
        return this.fieldName;
    }
    
}
