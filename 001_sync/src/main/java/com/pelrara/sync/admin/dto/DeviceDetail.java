package com.pelrara.sync.admin.dto;

/**
 * Device details, including the device security settings.
 * 
 */
public class DeviceDetail extends DeviceSecurity {

	/**
	 * Adds no fields; only the serialization identity differs from DeviceSecurity.
	 */
	private static final long serialVersionUID = 6977627578018254669L;

}
