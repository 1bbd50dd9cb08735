package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.MappedURI;

/**
 * GetDataItemsInfo  - the data object passed into a GetDataItems filter
 * required parameters for the filter to properly fulfill its job
 */

public final class GetDataItemsInfo {

	private final MappedURI       uri;
	private final String          guid;
	private final boolean         doDelete;
	private final boolean         doIgnore;
	private final long            lguid; 

	/**
	 * Only the six-argument constructor sets this; the five-argument one leaves it at 0.
	 */
	private long lFilterDate;
	
	/**
	* @param uri     the URI of the object
	* @param guid    the GUID of the corresponding ActionData object
	* @param doDelete should this object be deleted after it has been fetched
	* @param doIgnore should this object be remapped (as opposed to remapped only if not present)
	* @param lguid   the LGUID of the object
	*/
	public GetDataItemsInfo(MappedURI uri, String guid, boolean doDelete,
						    boolean doIgnore, long lguid) {
		// The filter date stays 0 here, so getFilterDate() returns 0 for objects built this way.
		this.uri      = uri;
		this.guid     = guid;
		this.doDelete = doDelete;
		this.lguid    = lguid;
		this.doIgnore = doIgnore;
	}
	
	/**
	* @param uri     the URI of the object
	* @param guid    the GUID of the corresponding ActionData object
	* @param doDelete should this object be deleted after it has been fetched
	* @param doIgnore should this object be remapped (as opposed to remapped only if not present)
	* @param lguid   the LGUID of the object
	* @param lFilterDate the filter date
	*/
	public GetDataItemsInfo(MappedURI uri, String guid, boolean doDelete, boolean doIgnore,
	                        long lguid, long lFilterDate) {
		this.uri      = uri;
		this.guid     = guid;
		this.doDelete = doDelete;
		this.lguid    = lguid;
		this.doIgnore = doIgnore;
		this.lFilterDate = lFilterDate;
	} 
	
	/**
	 * Returns 0 when the five-argument constructor was used.
	 */
	public long getFilterDate() {
		return lFilterDate;
	}
	
	public String getGuid() {
		return guid;
	}
	
	public MappedURI getUri() {
		return uri;
	}
	
	public boolean getDoDelete() {
		return doDelete;
	}
	
	public boolean getDoIgnore() {
		return doIgnore;
	}
	
	public long getLguid() {
		return lguid;
	}
}
