/*
 * Per-request holder for organization, email, request headers and three client flags, filled
 * through setters and kept per thread by RestRequestThreadLocal. A new instance starts with
 * organization "0", an empty email, null headers and all flags false.
 */
package com.pelrara.sync.admin.rest.api;

import javax.ws.rs.core.HttpHeaders;

public class TravelerRestContext {

	private String organizationId;
	private String emailAddress;
	private boolean isXpageClient;
	private boolean isAggregator;
	private boolean isPartial;

	private HttpHeaders httpHeaders;

	public TravelerRestContext() {
		this.organizationId = "0";
		this.emailAddress = "";
		this.isXpageClient = false;
		this.isAggregator = false;
		this.isPartial = false;
	}
	public String getOrganizationId() {
		return organizationId;
	}
	public void setOrganizationId(String organizationId) {
		// A null argument is ignored, so organizationId is never null; setEmailAddress has no such
		// guard.
		if (null != organizationId)
			this.organizationId = organizationId;
	}
	public HttpHeaders getHttpHeaders() {
		return httpHeaders;
	}
	public void setHttpHeaders(HttpHeaders httpHeaders) {
		this.httpHeaders = httpHeaders;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public void setXpageClient(boolean isXpageClient) {
		this.isXpageClient = isXpageClient;
	}
	
	public boolean isXpageClient() {
		return isXpageClient;
	}

	public void setAggregator(boolean isAggregator) {
		this.isAggregator = isAggregator;
	}

	public boolean isAggregator() {
		return isAggregator;
	}

	public boolean isPartial() {
		return isPartial;
	}

	public void setPartial(boolean isPartial) {
		this.isPartial = isPartial;
	}

}
