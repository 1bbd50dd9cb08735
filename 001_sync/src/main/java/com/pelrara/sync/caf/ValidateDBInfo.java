/*
 * Carries the result of validating a database: a Status, a map of named properties, an optional
 * mailbox server URI, backend database info and a flag for using the mailbox server. Only the
 * no-argument constructor creates a status and a property map; the others keep what they are given
 * and may leave the map null until the first setPropertyValue call.
 */
package com.pelrara.sync.caf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ValidateDBInfo
{
	private Status			_status;
	private Map<String, Object>	_properties;

	private MappedURI 		_mailboxServer = null;
	private BackendDBInfo _databaseID = null;
	private boolean 		_useMailboxServer = false;

	public ValidateDBInfo()
	{
		// The default status is an AuthStatus, so getStatusAsAuthStatus returns it rather than
		// null until setStatus replaces it.
		_status = new AuthStatus();
		_properties = Collections.synchronizedMap(new HashMap<String, Object>());
	}

	public ValidateDBInfo(Status stat)
	{
		// The property map stays null here; getPropertyValue then returns null and
		// setPropertyValue creates the map.
		_status = stat;
	}

	public ValidateDBInfo(Status stat, Map<String, Object> hMap)
	{
		// The caller's map is stored as given, so it is synchronized only if the caller made it
		// so.
		_properties = hMap;
		_status = stat;
	}

	public ValidateDBInfo(Status stat, Map<String, Object> hMap, MappedURI	mailboxServer, BackendDBInfo databaseID)
	{
		_properties = hMap;
		_status = stat;
		_mailboxServer = mailboxServer;
		_databaseID = databaseID;
	}

	public Status getStatus()
	{
		return _status;
	}

	public void setStatus(Status stat)
	{
		_status = stat;
	}

	public Map<String, Object> getProperties()
	{
		return _properties;
	}

	public void setProperties(Map<String, Object> hMap)
	{
		_properties = hMap;
	}

	public AuthStatus getStatusAsAuthStatus()
	{
		// A null status also fails instanceof, so both null and non-AuthStatus statuses yield
		// null.
		if (_status instanceof AuthStatus)
			return (AuthStatus) _status;
		return null;
	}

	public String getPropertyValue(String key)
	{
		if (_properties != null)
		{
			Object value = _properties.get(key);
			// A missing key and a non-String value, such as an Integer, both yield null.
			if (value instanceof String)
			{
				return (String) value;
			}
		}
		return null;
	}

	public void setPropertyValue(String key, String value)
	{
		if (_properties == null)
		{
			// Created on the first write when a constructor left the map null, and wrapped for
			// synchronized access like the default map.
			_properties = Collections.synchronizedMap(new HashMap<String, Object>(1));
		}
		_properties.put(key, value);
	}
	
	public MappedURI getMailboxServer()
	{
		return _mailboxServer;
	}

	public void setMailboxServer(MappedURI  muri)
	{
		_mailboxServer = muri;
	}

	public BackendDBInfo getDatabaseInfo()
	{
		return _databaseID;
	}

	public void setDatabaseInfo(BackendDBInfo binfo)
	{
		_databaseID = binfo;
	}

	
	public boolean getUseMailboxServer()
	{
		return _useMailboxServer;
	}

	public void setUseMailboxServer(boolean useMailboxServer)
	{
		_useMailboxServer = useMailboxServer;
	}
}
