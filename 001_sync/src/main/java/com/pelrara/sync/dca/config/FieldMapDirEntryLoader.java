/*
 * Reads field-map directory documents into FieldMapDirEntry objects for DBEntryLoader, finding
 * them in the view named by FIELD_MAP_DB_DIR_VIEW_NAME by template name plus document form.
 * copyDoc2Entry reads each named field through the ContentStore and turns info type names into ids
 * via ActionConversion. Any failure during that copy is logged and wrapped in a CAException.
 * copyEntry2Doc writes nothing, so putEntry through this loader only stamps the Form field and
 * saves.
 */
package com.pelrara.sync.dca.config;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;

import lotus.domino.Document;

public class FieldMapDirEntryLoader extends DBEntryLoader {
	
	public static final String FIELD_MAP_DB_DIR_VIEW_NAME = "($ByIndex)";
	public static final String FIELD_MAP_DB_DIR_FORM_NAME = "MapNTFDirForm";
	//doc form type
	public static final String NTF_NAME = "NTFName";
	public static final String DOC_FORM_TYPE = "DocFormType";
	
	public static final String INFO_TYPE = "InfoType";
	public static final String INFO_TYPE_LOOKUP = "InfoTypeLookup";
	
	public static final String FIELD_MAP_DB_NAME = "FieldMapDBName";
	public static final String FIELD_MAP_DB_SERVER = "FieldMapDBServer";
	
	
	public static final String ACTION_ITEM_CLASS_NAME = "ActionItemClassName";
	public static final String CUSTOM_MAPPING_CLASS_NAME = "CustomMappingClassName";
	public static final String COMPOUND_ENTRY_FLAG = "CompoundEntry";
	
	//"related forms"
	public static final String RRELATED_FORMS = "CorrelatedForms";
	
	// naming of the default view
	public static final String DEFAULT_VIEW = "DefaultView";
	
	// whether the default view corresponds to a folder or a view
	public static final String VIEW_OR_FOLDER = "ViewOrFolder";
	
	// column number in the view used to select the newest record for a given key, if the view is sorted by key
	public static final String VIEW_DATE_COLUMN = "ViewDateColumn";
	
	/**
	 * An absent or empty field gives 0. Any other name goes through ActionConversion.oldToNewType,
	 * and a name it maps to 0 raises CAException 402/24 carrying the name in its debug text.
	 */
	private int findInfoType(Document document, ContentStore contentStore, String field) throws CAException{
		String infoTypeName= contentStore.getFieldAsString(document, field);
		int infoTypeID = 0;
		if ((infoTypeName != null) && !infoTypeName.equals("")) {
			infoTypeID = ActionConversion.oldToNewType(infoTypeName);
			if (infoTypeID == 0) {
				String debugInfo ="infoTypeName="+infoTypeName;
				throw new CAException((short) 402, (short) 24, "", debugInfo);
			}
		}
		return infoTypeID;
	}
	
	@Override
	public DBEntry copyDoc2Entry(Document document, ContentStore contentStore)
			throws CAException {
		try {
			String form = contentStore.getFieldAsString(document, FIELD_FORM);
			// The entry's form comes from the document's own Form field, not from getDbFormName.
			FieldMapDirEntry entry = new FieldMapDirEntry(form, contentStore.getGUID(document));
			
			// ================
			int infoTypeID = findInfoType(document, contentStore, INFO_TYPE);
			int infoTypeLookup = findInfoType(document, contentStore, INFO_TYPE_LOOKUP);
			Value corrForms = contentStore.getField(document, RRELATED_FORMS);
			String[] rrforms = null;
			// A missing field leaves rrforms null, while a field that is present but yields no
			// string array gives an empty array.
			if (corrForms!=null) {
				 rrforms = corrForms.toStringArray();
				 if (rrforms ==null) {
					 rrforms =new String[0];
				 }
			}
			// ================
			String strcompound = contentStore.getFieldAsString(document, COMPOUND_ENTRY_FLAG);
			// Only the exact string "1" marks a compound entry; null, "0" or any other text gives
			// false.
			boolean compound =(strcompound!=null && strcompound.equals("1"))?true:false;
			
			
			entry.setTemplateName(contentStore.getFieldAsString(document, NTF_NAME));
			entry.setDocFormName(contentStore.getFieldAsString(document, DOC_FORM_TYPE));
			entry.setFieldMapDBName(contentStore.getFieldAsString(document, FIELD_MAP_DB_NAME));
			entry.setFieldMapDBServer(contentStore.getFieldAsString(document, FIELD_MAP_DB_SERVER));
			entry.setActionItemClassName(contentStore.getFieldAsString(document,  ACTION_ITEM_CLASS_NAME));
			entry.setCustomMappingClassName(contentStore.getFieldAsString(document, CUSTOM_MAPPING_CLASS_NAME));
			
			entry.setDefaultView(contentStore.getFieldAsString(document, DEFAULT_VIEW));
			entry.setViewOrFolder(contentStore.getFieldAsString(document, VIEW_OR_FOLDER));
			// The raw column number is passed on, and setViewDateColumn turns it into a zero-based
			// index.
			entry.setViewDateColumn(contentStore.getFieldAsInteger(document, VIEW_DATE_COLUMN));
			
			entry.setInfoType(infoTypeID);
			entry.setInfoTypeLookup(infoTypeLookup);
			entry.setCompoundEntry(compound);
			entry.setCorrelatedFormNames(rrforms);
			return entry;
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.dca.config","FieldMapDirEntryLoader","copyDoc2Entry",144,0,"Error reading MapDir",ex);
			}
			throw new CAException((short) 402, (short) 24, "",ex.toString(), ex);
		}
	}
	

	/**
	 * Empty, so putEntry on this loader copies no entry values and only sets Form before updating
	 * the document.
	 */
	@Override
	public void copyEntry2Doc(DBEntry entry, Document doc,
			ContentStore contentStore) throws CAException {
		// entries are never written back
	}
	
	
	@Override
	public String getDbFormName() {
		return FIELD_MAP_DB_DIR_FORM_NAME;
	}

	
	@Override
	public String getDbViewName() {
		return FIELD_MAP_DB_DIR_VIEW_NAME;
	}
	
	/**
	 * Joins template and doc form names with no separator: template "T1" and form "Memo" give
	 * "T1Memo". Both must be non-null, since String.concat throws NullPointerException on a null
	 * receiver or argument.
	 */
	@Override
	protected String getSearchKey(DBEntry entry) throws CAException {
		FieldMapDirEntry fieldMapDirEntry = (FieldMapDirEntry) entry;
		return fieldMapDirEntry.getTemplateName().concat(fieldMapDirEntry.getDocFormName());
	}


	/**
	 * Shows database, then server, as set by init or the setters.
	 */
	@Override
	public String toString() {
		return "FieldMapDirEntryLoader, "+getDbName()+"/"+getDbServer();
	}

}
