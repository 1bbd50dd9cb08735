/*
 * Parses '|'-separated type names into a flat list of entries and answers whether a given type
 * appears in that list, ignoring case. Each entry also stores the folder name "*", but lookups
 * never compare folder names, so an entry matches every folder of its type.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.logging.XLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public final class IgnoreDBCollection
{
	/**
	 * List of all Ignore DBs.
	 */
	private final List<IgnoreDBCollectionData> m_IgnoreDBDataList;

    public IgnoreDBCollection( Collection<String> coll )
    {
		if( XLog.isLoggable( XLog.FINEST ) )
			XLog.zIMPLentering( "com.pelrara.sync.TSS.SyncMLServer.tss", "IgnoreDBCollection", "<init>", 42, 0, coll );
		
		// The initial capacity is the number of input strings, not the number of tokens, so the
		// list grows when one string holds several names.
		this.m_IgnoreDBDataList	= new ArrayList<IgnoreDBCollection.IgnoreDBCollectionData>( coll.size() );
		
		for( String it : coll )
		{
			// For example, "contacts|tasks" yields two entries, printed as contacts:* and tasks:*;
			// StringTokenizer returns no empty tokens, so "a||b" gives only a and b.
			StringTokenizer	stok	= new StringTokenizer( it, "|" );//$NON-NLS-1$	// splitting on the basis of '|'
			while( stok.hasMoreElements() )
			{
				String	tok	= stok.nextToken();
				if( tok != null && tok.length() > 0 )
				{
					this.m_IgnoreDBDataList.add( new IgnoreDBCollectionData( tok, "*" ) );//$NON-NLS-1$
				}
			}
		}
    }
    
    public boolean isIgnorePIMFolder( String PIMType, String FolderName )
    {
    	// Scans in insertion order and stops at the first match; an empty list always yields
    	// false.
    	for( IgnoreDBCollectionData it : this.m_IgnoreDBDataList )
    	{
    		if( it.isIgnorePIMFolder( PIMType, FolderName ) )
    		{
    			return true;
    		}
    	}
    	return false;
    }
	
	public String toString()
	{
		StringBuilder 	retVal			= new StringBuilder();
		Iterator<IgnoreDBCollectionData>		itIgnoreDBCollectionData = m_IgnoreDBDataList.iterator();
		
		// Wraps each entry in braces, so the two entries above print as {contacts:*}{tasks:*}; an
		// empty list gives "".
		while( itIgnoreDBCollectionData.hasNext() )
		{
			retVal.append( '{' );
			retVal.append( itIgnoreDBCollectionData.next().toString() );
			retVal.append( '}' );
		}
		return retVal.toString();
	}
	
	private final class IgnoreDBCollectionData implements Serializable
	{
		private static final long serialVersionUID = 3257569520494326833L;
		
		private String	m_PIMType;
		private String	m_FolderName;
		
		public IgnoreDBCollectionData()
		{
		}

		public IgnoreDBCollectionData( String PIMType, String FolderName )
		{
			this.m_PIMType		= PIMType;
			this.m_FolderName	= FolderName;
		}
		
		// Only the PIM type is compared; the folder name is not checked.
		public boolean isIgnorePIMFolder( String PIMType, String FolderName)
		{
			// The argument is the receiver here, so a null PIMType throws NullPointerException.
			return PIMType.equalsIgnoreCase( this .m_PIMType);
		}
		
		public String toString()
		{
			return this.m_PIMType+':'+this.m_FolderName;
		}

		public void setFolderName( String folderName )
		{
			this.m_FolderName	= folderName;
		}

		public void setPIMType( String type )
		{
			this.m_PIMType		= type;
		}
	}
}
