/*
 * Wraps the list of approved apps as a JAXB root element; field access serializes the list
 * directly, and each entry is named after the approvedApp field.
 */
package com.pelrara.sync.admin.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Contains a collection of all the approved apps
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "approvedApps", namespace="http://dto.admin.sync.pelrara.com", propOrder = {
    "approvedApp"
})
public class ApprovedApps {
	protected List<ApprovedApp> approvedApp; 

	public List<ApprovedApp> getApprovedApp() {
		// The list is created on first call, so callers add entries through the returned live list
		// and never see null.
		if (approvedApp == null) {
			approvedApp = new ArrayList<ApprovedApp>();
		}
		return this.approvedApp;
	}
}
