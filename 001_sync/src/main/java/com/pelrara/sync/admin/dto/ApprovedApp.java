package com.pelrara.sync.admin.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * An individual approved app
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "approvedApp", namespace="http://dto.admin.sync.pelrara.com", propOrder = {
    "name",
    "appVersion",
    "signature"
})
public class ApprovedApp {
	// Field access means JAXB serializes these fields directly; propOrder fixes name, appVersion,
	// signature as element order.
	protected String name;
	protected List<String> signature;
	// appId and osType are written as XML attributes, not child elements.
	@XmlAttribute(required = true)
	protected String appId;
	@XmlAttribute(required = true)
	protected String osType;
	protected String appVersion;

	
	/**
     * Gets the value of the name property.
     * 
     */
	public String getName() {
		return name;
	}

	/**
     * Sets the value of the name property.
     * 
     */
	public void setName(String value) {
		this.name = value;
	}
	
	/**
     * Gets the value of the signature property.
     * 
     */
	public List<String> getSignature() {
		// Created lazily so callers always get a live list they can add to; there is no setter.
		if (signature == null) {
			signature = new ArrayList<String>();
		}
		return this.signature;
	}
	
	/**
     * Gets the value of the appId property.
     * 
     */
	public String getAppId() {
		return appId;
	}
	/**
	 * Sets the approved app version
	 * @param value to set the approved app version
	 */
	public void setAppVersion(String value) {
		this.appVersion = value;
	}
	/**
	 * Gets the approved app version
	 */
	public String getAppVersion() {
		return appVersion;
	}
	
	/**
     * Sets the value of the appId property.
     * 
     */
	public void setAppId(String value) {
		this.appId = value;
	}
	
	 /**
     * Gets the value of the osType property.
     * 
     */
	public String getOsType() {
		return osType;
	}
	
	/**
     * Sets the value of the osType property.
     * 
     */
	public void setOsType(String value) {
		this.osType = value;
	}

}
