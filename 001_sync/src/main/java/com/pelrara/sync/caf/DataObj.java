package com.pelrara.sync.caf;

import java.io.Serializable;

/**
 * Defines the base class for a DataObj. A DataObj is a chunk of raw data.
 */
public class DataObj
	implements Serializable
{
	/**
	 * Has no fields; only the type and serialization identity are defined here.
	 */
	private static final long serialVersionUID = 8572371744317987006L;

}
