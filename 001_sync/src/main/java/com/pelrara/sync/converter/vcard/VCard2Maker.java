/*
 * Wraps a VCard2 document behind the VCardMaker interface for version 2.1 content. Property
 * lookups are delegated to the document. New properties are created as VProperty and attached at
 * once. Structured values are joined and split on plain semicolons.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.SyncMLServer.imc.VCard2;
import com.pelrara.sync.TSS.SyncMLServer.imc.VProperty;

/**
 * A maker object for VCards version 2.1. Conforms to VCardMaker.
 */
class VCard2Maker implements VCardMaker {
	
	private final VCard2 vcard;
	
	protected VCard2Maker( VCard2 vcard ) {
		this.vcard = vcard;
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
	
	/**
	 * Gets the simple property.
	 * 
	 * @param name
	 *            the name of the property from this DataObject to get.
	 * @return the value of the simple property of the given name in this
	 *         DataObject.
	 */
	@Override
	public String getSimpleProperty( String name ) 
	{
		return vcard.getSimpleProperty(name);
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	public Property makeProperty( String name ) 
	{
		// The property is added to the document before it is returned, so values set by the caller
		// afterwards end up in the vCard.
		Property prop = new VProperty(vcard, name);
		vcard.addProperty(prop);
		return prop;
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	public String makeStructured( String[] values ) {
		return Property.Encodings.semicolonJoin(values);
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	public boolean version2() {
		return true;
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	public String[] getStructuredParts(String value) 
	{
		// Each semicolon-separated component becomes one array element. NokiaOrganization keeps
		// only element 0 of this result.
		return Property.Encodings.semicolonSplit(value);
	}
	
	//---------------------------------------------------------------------------------------------
	
	@Override
	public int getVersion() 
	{
		// The NokiaVCardToActionFields constructor checks for versions 3 and 4, so version 2
		// content never gets the Apple handler changes.
		return 2;
	}
}
