package com.pelrara.sync.caf;

/**
 * Exceptions specific to the ContentManager interface
 */

public class ContentManagerException
	extends CAFException
{
	/**
	 * Carries only a description string up to CAFException.
	 */
	private static final long serialVersionUID = -5071530692272782409L; 
	public ContentManagerException(String desc)
	{
		super(desc);
	}
}
