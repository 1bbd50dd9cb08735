/*
 * Wraps a VCard3 document behind the VCardMaker interface for version 3.0 content. Lookups are
 * delegated to the document, and new properties are created as IProperty and attached at once.
 * Structured values use Property.Encodings.structure and destructure, where each component may
 * hold several values.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.SyncMLServer.imc.DataObject;
import com.pelrara.sync.TSS.SyncMLServer.imc.IProperty;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.SyncMLServer.imc.VCard3;

/**
 * A maker object for VCards version 3.0. Conforms to VCardMaker.
 */
class VCard3Maker implements VCardMaker {
	
	private final VCard3 vcard;
	
	protected VCard3Maker( VCard3 vcard ) {
		this.vcard = vcard;
	}
	
	//---------------------------------------------------------------------------------------------
	
	public DataObject getDataObject() 
	{
		// Gives callers the underlying VCard3 document; this method is not part of the VCardMaker
		// interface.
		return vcard;
	}

	//---------------------------------------------------------------------------------------------
	
	@Override
	public Property[] getProperties() {
		return vcard.getProperties();
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	public Property[] getProperties( String name ) {
		return vcard.getProperties(name);
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	public String getSimpleProperty( String name )
	{
		return vcard.getSimpleProperty( name );
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	public Property makeProperty( String name ) 
	{
		// The property joins the document before being returned, so later edits by the caller are
		// part of the vCard.
		Property prop = new IProperty(vcard, name);
		vcard.addProperty(prop);
		return prop;
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	public boolean version2() {
		return false;
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	public String makeStructured( String[] values )
	{
		String[][] toStructure = new String[values.length][1];
		
		for( int i = 0; i < values.length; i ++ ){
			// Each input value becomes a component with exactly one value before encoding.
			toStructure[i] = new String[]{ values[i] }; 
		}
		
		return Property.Encodings.structure(toStructure);
	}
	//---------------------------------------------------------------------------------------------

	@Override
	public String[] getStructuredParts(String value)
	{
		// Each component of the destructured value may carry several values.
		String[][] structs = Property.Encodings.destructure(value);
			
		if (structs != null && 0 < structs.length) {
		   String[] rsts = new String[structs.length];
		
		   // join the values of each component with spaces
		   for( int i = 0; i < rsts.length; i ++ ){
			   StringBuilder sb = new StringBuilder();
			   
			   sb.append( structs[i][0] );
			    
			   for (int j = 1; j < structs[i].length; j++) 
			   {
			     sb.append(' ').append(structs[i][j]);  
			   }
			   
			   rsts[i] = sb.toString();
		   }

		 return rsts;
		}
		
		// A value that yields no components gives null. NokiaOrganization treats this as no match
		// and returns false.
		return null;
	}
	//---------------------------------------------------------------------------------------------

	@Override
	public int getVersion() 
	{
		return 3;
	}
	
}
