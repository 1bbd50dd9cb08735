/*
 * Groups the content manager, authentication token, mapped URI, backend database info and session
 * token that a put filter is created with, and hands all five to the shared filter-info
 * constructor.
 */
package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.AuthToken;
import com.pelrara.sync.caf.BackendDBInfo;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.caf.MappedURI;

public class PutFilterInfo extends AbstractFilterInfo
{  	
	public PutFilterInfo (ContentManager contentManager,AuthToken authToken, MappedURI mappedURI,	BackendDBInfo backendDBInfo, CAFSessionToken cafSessionToken) {
		super(contentManager,authToken, mappedURI, backendDBInfo, cafSessionToken);
	}

}
