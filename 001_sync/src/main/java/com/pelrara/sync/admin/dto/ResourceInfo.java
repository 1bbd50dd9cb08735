package com.pelrara.sync.admin.dto;

/**
 * One link of the API index (GET /api/traveler): the relation name, the absolute address and a
 * short description. The bean is serialized as is into the "links" array.
 */
public class ResourceInfo {

	/**
	 * All three are null until set, and nothing here checks that href is absolute or that rel is
	 * unique.
	 */
	private String rel;
	private String href;
	private String description;

	public String getRel() {
		return rel;
	}
	public void setRel(String rel) {
		this.rel = rel;
	}

	public String getHref() {
		return href;
	}
	public void setHref(String href) {
		this.href = href;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
