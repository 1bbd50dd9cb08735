/*
 * Holds one field-map directory record: the template and document form it applies to, where its
 * field map database lives, class names for action items and custom mapping, view settings and
 * info type codes. setViewOrFolder and setViewDateColumn normalise their input before storing it.
 * getAllFormNames, getCorrelatedFormNamesString and toString build derived views of the stored
 * values.
 */
package com.pelrara.sync.dca.config;

public class FieldMapDirEntry extends DBEntry {
	private String templateName = null;
	private String docFormName = null;
	private String fieldMapDBName = null; 
	private String fieldMapDBServer = null;
	private String actionItemClassName = null;
	private String customMappingClassName =null;

	private String defaultView =null;
	private String viewOrFolder = null; //"folder" when none is given
	private int viewDateColumn = 0; //4 when none is given, otherwise zero-based

	private int infoType = 0;
	private int infoTypeLookup = 0;
	
	private boolean compoundEntry = false;
	
	/**
	 * Null when no correlated forms were set; may also be an empty array.
	 */
	private String[] correlatedFormNames = null; 

	
	/**
	 * Form and GUID go to DBEntry; every other value keeps its default until a setter runs, so
	 * viewOrFolder stays null and viewDateColumn 0 unless their setters are called.
	 */
	public FieldMapDirEntry(String form, String guid) {
		super(form, guid);
	}
	
	
	public String getActionItemClassName() {
		return actionItemClassName;
	}

	/**
	 * Puts the document form first, then the correlated forms in order. With doc form "A" and
	 * correlated {"B","C"} the result is {"A","B","C"}; with null or empty correlated forms it is
	 * {"A"}. A null doc form leaves null in slot 0.
	 */
	public String[] getAllFormNames(){
		String[] correlatedForms = getCorrelatedFormNames();
		String[] allForms = null;
		if (correlatedForms == null) {
			allForms = new String[1];
		} else {
			allForms =new String[correlatedForms.length+1];
			System.arraycopy(correlatedForms, 0, allForms, 1, correlatedForms.length);
		}
		allForms[0] = getDocFormName();
		return allForms;
	}

	public String[] getCorrelatedFormNames() {
		return correlatedFormNames;
	}
	
	
	/**
	 * Returns null when no correlated forms are set. Otherwise each name is followed by ", ", so
	 * {"B","C"} gives "B, C, " and an empty array gives "".
	 */
	public String getCorrelatedFormNamesString() {
		String formNamesString = null;
		String[] formNamesArray = getCorrelatedFormNames();
		if (formNamesArray!=null) {
			StringBuilder formNamesStringBuilder = new StringBuilder();
			for (int i=0; i<formNamesArray.length; i++) {
				formNamesStringBuilder.append(formNamesArray[i]);
				formNamesStringBuilder.append(", ");
			}
			formNamesString = formNamesStringBuilder.toString();
		}
		
		return formNamesString;
	}
	
	
	public String getCustomMappingClassName() {
		return customMappingClassName;
	}

	
	public String getDefaultView() {
		return defaultView;
	}
	
	public String getViewOrFolder() {
		return viewOrFolder;
	}
	
	public int getViewDateColumn() {
		return viewDateColumn;
	}
	
	
	
	public String getDocFormName() {
		return docFormName;
	}
	
	public String getFieldMapDBName() {
		return fieldMapDBName;
	}
	
	public String getFieldMapDBServer() {
		return fieldMapDBServer;
	}
	
	public int getInfoType() {
		return infoType;
	}

	public int getInfoTypeLookup() {
		return infoTypeLookup;
	}

	public String getTemplateName() {
		return templateName;
	}
	
	public boolean isCompoundEntry() {
		return compoundEntry;
	}
	
	
	public void setActionItemClassName(String newActionItemClassName) {
		actionItemClassName= newActionItemClassName;
	}
	
	public void setCompoundEntry(boolean newCompoundEntry) {
		compoundEntry = newCompoundEntry;
		
	}

	public void setCorrelatedFormNames(String[] newCorrelatedFormNames) {
		correlatedFormNames = newCorrelatedFormNames;
		
	}
	public void setCustomMappingClassName(String newCustomMappingClassName) {
		customMappingClassName = newCustomMappingClassName;
	}
	
	public void setDefaultView(String newDefaultView) {
		defaultView = newDefaultView;
	}
	/**
	 * An empty string is treated like null and also becomes "folder".
	 */
	public void setViewOrFolder (String newViewOrFolder) {
		if (newViewOrFolder==null || "".equals(newViewOrFolder)) viewOrFolder = "folder";
		else viewOrFolder = newViewOrFolder;
	}
	
	/**
	 * The input is taken as one-based with 0 meaning not set, and the stored value is zero-based:
	 * 0 gives 4, 3 gives 2, 1 gives 0.
	 */
	public void setViewDateColumn(int newViewDateColumn) {
		if (newViewDateColumn ==0) viewDateColumn = 4;
		else viewDateColumn = (newViewDateColumn-1);
	}
	
	public void setDocFormName(String newDocFormName) {
		docFormName = newDocFormName;
	}
	
	public void setFieldMapDBName(String newFieldMapDBName ) {
		fieldMapDBName = newFieldMapDBName;
	}
	
	public void setFieldMapDBServer(String newFieldMapDBServer) {
		fieldMapDBServer = newFieldMapDBServer;
	}
	
	public void setInfoType(int newInfoType) {
		infoType = newInfoType;
	}
	
	
	
	public void setInfoTypeLookup(int newInfoTypeLookup) {
		infoTypeLookup =newInfoTypeLookup;
	}
	
	public void setTemplateName(String newTemplateName) {
		templateName = newTemplateName;
	}
	
	/**
	 * Lists the database, template, forms, info types, class names and compound flag one per line.
	 * Null values print as "null", and the view settings are not shown.
	 */
	@Override
	public String toString() {
		StringBuilder buffer= new StringBuilder(350);
		buffer.append("--- Field Map Dir Entry ---");
		buffer.append(crlf);
		buffer.append("NAME       : ");
			buffer.append(getFieldMapDBName());
			buffer.append(crlf);
			
		buffer.append("SERVER     : ");
			buffer.append(getFieldMapDBServer());
			buffer.append(crlf);
			
		buffer.append("TEMPLATE   : ");
			buffer.append(getTemplateName());
			buffer.append(crlf);
			
		buffer.append("DOC FORM   : ");
			buffer.append(getDocFormName());
			buffer.append(crlf);
		buffer.append("CORR.FORMs : ");
			buffer.append(getCorrelatedFormNamesString());
			buffer.append(crlf);

		buffer.append("INFO TYPE  : ");
			buffer.append(getInfoType());
			buffer.append(crlf);
			
		buffer.append("INFO TYP LU: ");
			buffer.append(getInfoTypeLookup());
			buffer.append(crlf);

		buffer.append("ACTIONTYP  : ");
			buffer.append(getActionItemClassName());
			buffer.append(crlf);

		buffer.append("CUSTOMMAP  : ");
			buffer.append(getCustomMappingClassName());
			buffer.append(crlf);
			
		buffer.append("COMPOUND?  : ");
			buffer.append(isCompoundEntry());
			buffer.append(crlf);
				
		return buffer.toString();
	}

}
