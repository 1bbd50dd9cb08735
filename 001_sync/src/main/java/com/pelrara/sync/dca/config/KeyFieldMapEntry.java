package com.pelrara.sync.dca.config;

import java.util.Set;

/**
 * Field to field keyword mapping entry
 *
 */
public class KeyFieldMapEntry extends DBEntry {

    private Set<String> SyncKeyword = null; // sync keywords list
    private Set<String> FieldKeyword = null;// field keywords list
    private Set<String> SyncXlate = null;   // sync keywords list in key to key translation
    private Set<String> FieldXlate = null;  // field keywords list in key to key translation
    
    /**
     * Constructor
     * 
     * @param formName String
     * @param guid String
     */
    public KeyFieldMapEntry(String formName, String guid) {
        super(formName, guid);
    }
    
    /**
     * getSyncKeywords
     * 
     * @return Set
     */
    public Set<String> getSyncKeywords() {
        return SyncKeyword;
    }
    
    /**
     * getFieldKeywords
     * 
     * @return Set
     */
    public Set<String>  getFieldKeywords() {
        return FieldKeyword;
    }
    
    /**
     * getSyncXlateWords
     * 
     * @return Set
     */
    public Set<String> getSyncXlateWords() {
        return SyncXlate;
    }
    
    /**
     * getFieldXlateWords
     * 
     * @return Set
     */
    public Set<String> getFieldXlateWords() {
        return FieldXlate;
    }
    
    /**
     * setSyncKeywords
     * 
     * @param set Set of Strings
     */
    public void setSyncKeywords(Set<String> set) {
        SyncKeyword = set;
    }
    
    /**
     * setFieldKeywords
     * 
     * @param set Set of Strings
     */
    public void setFieldKeywords(Set<String> set) {
        FieldKeyword = set;
    }
    
    /**
     * setSyncXlateWords
     * 
     * @param set Set of Strings
     */
    public void setSyncXlateWords(Set<String> set) {
        SyncXlate = set;
    }
    
    /**
     * setFieldXlateWords
     * 
     * @param set Set of Strings
     */
    public void setFieldXlateWords(Set<String> set)  {
        FieldXlate = set;
    }
}
