package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.logging.XLog;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;

/**
 * Reads and writes devprofile data for the devices of the user given by dbInfo.getTravelerUser().
 * The names list is kept per instance, so an instance serves one user.
 */
public class DominoDeviceProfileAccess implements IESMComponentTypes
{
	/**
	 * This instance reads fields. Adding and recycling Domino objects go through static
	 * ContentStore calls.
	 */
	private final ContentStore cs = new ContentStore();

	private DeviceType deviceType = DEVICE_TYPE_DEFAULT;
	private int deviceTypeOffset = -1;
	private final DominoDBInfo dbInfo;

	/**
	 * Filled lazily by isExcluded and kept for the life of the instance.
	 */
	private Collection<String> namesList = null;

	/**
	 * An internal helper that looks at the devprofile documents of the other devices of the user
	 * that have the same generic device type as this one. The named setting of each such document
	 * holds a time; the number of days since that time is compared with the default, and the largest
	 * value is returned. If the feature is not enabled, or anything fails, the default is returned.
	 *
	 * @param deviceId                  The deviceId associated with the incoming request - the device being
	 *                                  accessed now.
	 * @param devPName                  The name of the devprofile setting to use in determing the upper limit of
	 *                                  the setting
	 * @param defaultValue              The default value, used unless a related device gives a larger one.
	 * @param profileAccessor           The appropriate device profile accessor for the protocol to be used.
	 * @param deviceIds                 The device ids whose devprofile documents are checked.
	 * @param gk                        Decides whether the feature is enabled for the user.
	 * @param config                    The configuration value that must be positive for the check to run.
	 * @return String                   The default or the larger value calculated from the related devices.
	*/
	@SuppressWarnings("deprecation")
	private String getDeviceFilterDefaultHelperForLimits(
		String deviceId, String devPName, String defaultValue,
		ProfileAccessor profileAccessor, Set<String> deviceIds, Gatekeeper gk, Configuration config)
	{
		// The value that will be returned - starts as the default.
		String rv = defaultValue;
		// The deviceId that correlates to the returned rv - null if default.
		String rvDeviceId = null;

		// A default that is not an integer, or is null, throws here and goes to the outer catch.
		// The default is then returned unchanged and no device is checked.
		try
		{
			// The settings are expected to be integers
			int rvInt = Integer.parseInt(rv);

			// Only use these values if the feature is enabled
			if (gk.isFeatureEnabled(dbInfo.getTravelerUser())
					&& 0 < config.getInt())
			{
				// For each deviceId, get the generic type - if the same type as the incoming
				// one, check its devprofile setting and keep the largest value.
				for (String devId : deviceIds)
				{
					/*  The new one asking, don't use that.  */
					if (null != deviceId
							&& deviceId.equals(devId))
						continue;

					DeviceType devType =
						UserCacheManager.getInstance().getDeviceTypeCached(
							dbInfo.getTravelerUser(), -1L, devId);
					// Devices with no cached type are skipped, just as the requesting device is
					// skipped above.
					if (null != devType
							&& deviceType.getGenericDeviceType()
								== devType.getGenericDeviceType())
					{
						Document document = null;
						try
						{
							try
							{
								document = profileAccessor.getProfileDocument("devprofile", devId);
								// This is registered right after the fetch. The finally block
								// below recycles it on every path out of this device's check.
								ContentStore.addDominoObject(document);
							}
							catch (CAException e)
							{
								if (e.getCaTaskCode() == 801)
								{
									if (XLog.isLoggable(XLog.FINE))
									{
										XLog.zIMPLfine(
											"com.pelrara.sync.util",
											"DominoDeviceProfileAccess",
											"getDeviceFilterDefaultHelperForLimits",
											2535,
											0, e);
									}
									rv = defaultValue;
									// Task code 801 ends the whole scan and drops any larger value
									// taken from earlier devices, so the default is returned. The
									// finally block still runs for this break.
									break;
								}
								else if (36 == e.getCaErrorCode())
								{
									if (XLog.isLoggable(XLog.INFO))
									{
										XLog.zIMPLinfo(
											"com.pelrara.sync.util",
											"DominoDeviceProfileAccess",
											"getDeviceFilterDefaultHelperForLimits",
											2543,
											0, e);
									}
								}
								else
								{
									if (XLog.isLoggable(XLog.SEVERE))
									{
										XLog.zIMPLerror(
											"com.pelrara.sync.util",
											"DominoDeviceProfileAccess",
											"getDeviceFilterDefaultHelperForLimits",
											2547,
											0, e);
									}
								}
								// Any other lookup failure only skips this device, because the
								// null check below catches the null document.
								document = null;
							}
							if (null == document
									|| !document.isValid()
									|| document.isNewNote())
								continue;
							// The setting holds a time in milliseconds; "-1" or no value means it is not set.
							String limit = cs.getFieldAsString(document, devPName);
							if (null != limit
									&& !limit.isEmpty()
									&& !"-1".equals(
										limit))
							{
								// This is the number of days since the stored time, truncated by
								// integer division. A time 3.5 days ago is 302,400,000 ms, and
								// dividing by 86,400,000 gives 3. A time in the future gives zero
								// or a negative count, which never beats a non-negative default.
								// If Long.parseLong cannot read the value, control jumps to the
								// outer catch, which discards any larger value already found.
								int numDays =
									(int)(
										(	System.currentTimeMillis()
											- (Long.parseLong(limit)) ) / (long)(24*60*60*1000) );
								// Only a strictly larger value replaces the current one, so on a
								// tie the device seen first keeps it.
								if (numDays > rvInt)
								{
									rvInt = numDays;
									rv = String.valueOf(rvInt);
									rvDeviceId = devId;
								}
							}
						}
						finally
						{
							// This also runs on continue and break, so every fetched document
							// passes through here. The document is null when the lookup failed.
							ContentStore.recycleDominoObject(document);
						}
					}// Same generic device type
				}// For each deviceId
			}// Feature is enabled
		}
		catch (Exception e)
		{
			// Every failure resets both the value and its device to the default, including
			// failures from the feature and configuration checks.
			rv = defaultValue;
			rvDeviceId = null;
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"getDeviceFilterDefaultHelperForLimits",
					2584,
					0,
					"Exception trying to calculate the default device filter using " +
						devPName + ", so the default of " + rv + " will be used.", e);
			}
		}

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"getDeviceFilterDefaultHelperForLimits",
				2588,
				0, "deviceId=" + deviceId, "devPName=" + devPName,
					"rv=" + rv, "rvFromDeviceId=" + rvDeviceId);
		}
		return rv;
	}

	/**
	* Copies the Android related policy items of the policy settings document to their Android
	* specific item names, or removes those copies.
	*
	* @param policySettings     The policy settings document.
	* @param add                True to add the items, false to remove them.
	*/
	private void fixUpAndroidSecurity(Document policySettings, boolean add)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"fixUpAndroidSecurity",
				2601,
				0, add);
		}

		// Android also gets the two BanUnsecure settings, which the BlackBerry and Windows Phone
		// lists leave out.
		final String[][] androidKeys = {
			DevProfileConstants.EnablePW_Keys, DevProfileConstants.EnablePWAction_Keys,
			DevProfileConstants.Inactivity_Keys, DevProfileConstants.EnableWipe_Keys,
			DevProfileConstants.WipeCount_Keys, DevProfileConstants.PWLength_Keys,
			DevProfileConstants.PWAlphanumeric_Keys, DevProfileConstants.BanUnsecure_Keys,
			DevProfileConstants.BanUnsecureAction_Keys };

		try
		{
			// Use for temp values.
			Item bodyItem = null;

			// An exception ends the loop, so only the keys before the failing one are copied or
			// removed.
			for (int i = 0; i < androidKeys.length; i++)
			{
				if (add)
				{
					// Column 2 holds the common item name and column 3 the Android copy.
					// BlackBerry uses column 5 and Windows Phone column 4, so every *_Keys array
					// used here needs at least six entries.
					bodyItem = policySettings.getFirstItem(androidKeys[i][2]);
					if (null != bodyItem)
					{
						/* Some are not in the users policy */
						policySettings.copyItem(bodyItem, androidKeys[i][3]);
						bodyItem.recycle();
					}
				}
				else
				{
					// The copy is removed without first checking that it exists.
					policySettings.removeItem(androidKeys[i][3]);
				}
			}
		}
		catch (Exception error)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"fixUpAndroidSecurity",
					2634,
					0, "Error determining Android security settings", error);
			}
		}
	}

	/**
	* Copies the BlackBerry related policy items of the policy settings document to their BlackBerry
	* specific item names, or removes those copies.
	*
	* @param policySettings     The policy settings document.
	* @param add                True to add the items, false to remove them.
	*/
	private void fixUpBlackBerrySecurity(Document policySettings, boolean add)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"fixUpBlackBerrySecurity",
				2647,
				0, add);
		}

		final String[][] blackberryKeys = {
			DevProfileConstants.EnablePW_Keys, DevProfileConstants.EnablePWAction_Keys,
			DevProfileConstants.Inactivity_Keys, DevProfileConstants.EnableWipe_Keys,
			DevProfileConstants.WipeCount_Keys, DevProfileConstants.PWLength_Keys,
			DevProfileConstants.PWAlphanumeric_Keys };

		try
		{
			// Use for temp values.
			Item bodyItem = null;

			for (int i = 0; i < blackberryKeys.length; i++)
			{
				if (add)
				{
					bodyItem = policySettings.getFirstItem(blackberryKeys[i][2]);
					if (null != bodyItem)
					{
						/* Some are not in the users policy */
						policySettings.copyItem(bodyItem, blackberryKeys[i][5]);
						bodyItem.recycle();
					}
				}
				else
				{
					policySettings.removeItem(blackberryKeys[i][5]);
				}
			}
		}
		catch (Exception error)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"fixUpBlackBerrySecurity",
					2678,
					0, "Error determining Blackberry security settings", error);
			}
		}
	}

	/**
	* Copies the Windows Phone related policy items of the policy settings document to their
	* Windows Phone specific item names, or removes those copies.
	*
	* @param policySettings     The policy settings document.
	* @param add                True to add the items, false to remove them.
	*/
	private void fixUpWindowsPhoneSecurity(Document policySettings, boolean add)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"fixUpWindowsPhoneSecurity",
				2691,
				0, add);
		}

		final String[][] windowsphoneKeys = {
			DevProfileConstants.EnablePW_Keys, DevProfileConstants.EnablePWAction_Keys,
			DevProfileConstants.Inactivity_Keys, DevProfileConstants.EnableWipe_Keys,
			DevProfileConstants.WipeCount_Keys, DevProfileConstants.PWLength_Keys,
			DevProfileConstants.PWAlphanumeric_Keys };

		try
		{
			// Use for temp values.
			Item bodyItem = null;

			for (int i = 0; i < windowsphoneKeys.length; i++)
			{
				if (add)
				{
					bodyItem = policySettings.getFirstItem(windowsphoneKeys[i][2]);
					if (null != bodyItem)
					{
						/* Some are not in the users policy */
						policySettings.copyItem(bodyItem, windowsphoneKeys[i][4]);
						bodyItem.recycle();
					}
				}
				else
				{
					policySettings.removeItem(windowsphoneKeys[i][4]);
				}
			}
		}
		catch (Exception error)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"fixUpWindowsPhoneSecurity",
					2723,
					0, "Error determining Windows Phone security settings", error);
			}
		}
	}

	/**
	 * Determine if the user is excluded from a service.
	 *
	 * @param inIncludeNames - users in the include list of a service
	 * @param inExcludeNames - users in the exclude list of a service
	 * @return false - if the user should be included in the service.
	 */
	public boolean isExcluded(Collection<String> inIncludeNames, Collection<String> inExcludeNames)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"isExcluded",
				2736,
				0, dbInfo.getTravelerUser());
		}

		boolean includeAll = inIncludeNames.contains("*");

		// These cases are settled without looking up the user's names.
		if ( (inExcludeNames.isEmpty()
			&& (inIncludeNames.isEmpty() ))
			|| (inExcludeNames.isEmpty()
				&& includeAll) )
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"isExcluded",
					2741,
					0, "No users excluded.");
			}

			// If the include and the exclude list are empty  (all users are included) or
			// the exclude list is empty and the include list is *   (all users are included)
			// the user should be created.
			return false;
		}
		// A * in the exclude list overrides the include list, even one holding * or the user's own
		// name.
		if (inExcludeNames.contains("*"))
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"isExcluded",
					2746,
					0, "All users excluded.");
			}

			return true;
		}

		// Get the names of the user once and keep them for later calls.
		if (null == namesList)
		{
			// The names are fetched once per instance. A null result is not kept, so the lookup is
			// repeated on the next call. An empty result is kept, and every later call then falls
			// through to not excluded.
			namesList = NativeAccess.getInstance().getNamesList(dbInfo.getTravelerUser(), DominoConfig.getServerName());
		}
		if (null != namesList
			&& !namesList.isEmpty())
		{
			Iterator<String> namesIterator = namesList.iterator();
			String tempName = "";

			// Check the exclude first.
			if ( !inExcludeNames.isEmpty() )
			{
				// Exclusion is checked before inclusion, so a name present in both lists excludes
				// the user.
				while (namesIterator.hasNext())
				{
					tempName = namesIterator.next();
					if (inExcludeNames.contains(tempName))
					{
						if (XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest(
								"com.pelrara.sync.util",
								"DominoDeviceProfileAccess",
								"isExcluded",
								2772,
								0, "Exclude list contains " + tempName);
						}
						return true;
					}
				}
			}

			// Not found in the exclude list - a * in the include list means everyone is included.
			if (includeAll)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest(
						"com.pelrara.sync.util",
						"DominoDeviceProfileAccess",
						"isExcluded",
						2781,
						0, dbInfo.getTravelerUser()
							+ " included, * in include list.");
				}
				return false;
			}
			// Check the include list if not *.
			else if (!inIncludeNames.isEmpty())
			{
				// The iterator is restarted because the exclude loop may have used it up.
				namesIterator = namesList.iterator();
				while (namesIterator.hasNext())
				{
					tempName = (String)namesIterator.next();
					if (inIncludeNames.contains(tempName))
					{
						if (XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest(
								"com.pelrara.sync.util",
								"DominoDeviceProfileAccess",
								"isExcluded",
								2792,
								0, tempName + " found in include list");
						}
						return false;
					}
				}
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest(
						"com.pelrara.sync.util",
						"DominoDeviceProfileAccess",
						"isExcluded",
						2796,
						0, dbInfo.getTravelerUser()
							+ " excluded, not found in include list");
				}

				// All names returned were checked and not in the include list.
				return true;
			}
		}

		// Otherwise the user is not excluded.
		if (XLog.isLoggable(XLog.FINE))
		{
			XLog.zIMPLfine(
				"com.pelrara.sync.util",
				"DominoDeviceProfileAccess",
				"isExcluded",
				2801,
				0, "No names list available for "
					+ dbInfo.getTravelerUser() + ".");
		}
		// This is reached when no names are available. It is also reached when the include list is
		// empty and no name is in the exclude list. In both cases the user is included.
		return false;
	}

	/**
	 * Return a Properties value converted to the given type.
	 *
	 * @param prop
	 * @param key
	 * @param defaultValue
	 * @param type
	 * @return
	 */
	private Object getPropertyByType(Properties prop, String key, String defaultValue, String type)
	{
		// The default is used when the key is absent, and for "N" also when the stored text is not
		// a number.
		return getPropertyByType(prop.getProperty(key, defaultValue), defaultValue, type);
	}
	/**
	 * Converts the value based on the defined type.
	 * For "S" it returns the string itself, for "N" it converts to an integer and for "L" it
	 * converts the serialized list to a text list. Any other type returns null.
	 *
	 * @param value         The value to convert.
	 * @param defaultValue  The default used when a number cannot be parsed.
	 * @param type          The type of the value.
	 * @return Object       The value of the property based on the type.
	 */
	private Object getPropertyByType(String value, String defaultValue, String type)
	{
		// Any type other than "S", "N" or "L" gives the caller null.
		Object ret = null;
		if (type.equals("S"))
		{
			ret = value;
		}
		else if (type.equals("N"))
		{
			ret = getPropertyAsNumber(value, defaultValue);
		}
		else if (type.equals("L"))
		{
			ret = getTextList(value);
		}

		return ret;
	}
	/**
	 * Get the property and return an integer form of the value - don't blow up on NumberFormatException.
	 * @param prop
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	private Integer getPropertyAsNumber(Properties prop, String key, String defaultValue)
	{
		String temp = prop.getProperty(key, defaultValue);
		return getPropertyAsNumber(temp, defaultValue);
	}
	/**
	 * Return an integer form of the value - don't blow up on NumberFormatException.
	 * @param key           The value to parse.
	 * @param defaultValue  Parsed instead when the value is not a number; -1 if it is empty.
	 * @return
	 */
	private Integer getPropertyAsNumber(String key, String defaultValue)
	{
		// The -1 survives only when parsing fails and the default is empty.
		Integer ret = -1;
		try
		{
			ret = Integer.parseInt(key);
		}
		catch (NumberFormatException ex)
		{
			// For example, ("7", "5") gives 7, ("abc", "5") gives 5 and ("abc", "") gives -1. A
			// default that is itself not a number, or is null, throws NumberFormatException from
			// this catch to the caller.
			if (!"".equals(defaultValue))
				ret = Integer.parseInt(defaultValue);
		}
		return ret;
	}
	/**
	 * Writes the hard coded defaults for the device type into the document, for the specific
	 * set of items that may need to be reset to defaults. The missing items are indexes in to the array.
	 *
	 * @param document              The document in which to add the appropriate defaults.
	 * @param xmlDefaults           The static defaults defined for this type of device
	 * @param missingItems          An array of indexes which determines what items need to be initialized.
	 *                              Null or empty will initialize all of the values.
	 */
	private void getBuiltInDefaults(Document document, Properties xmlDefaults, List<Integer> missingItems)
	{
		int i = 0;

		try
		{
			// Prevent looping unnecessarily, and avoid null problems.
			if (null != missingItems
				&& !missingItems.isEmpty())
			{
				// Each entry is an index into the policy table, within the same range, 0 to
				// POLICYTABLELENGTH - 1, that the loop below covers when no list is given.
				for (int x = 0; x < missingItems.size(); x++)
				{
					i = missingItems.get(x).intValue();
					if (DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i) ==
						DevProfileConstants.ApplsToSync[0])
					{
						// The cast requires the type column of the ApplsToSync entry to be "L". An
						// "N" type gives an Integer and fails here with a ClassCastException,
						// which the NotesException handler below does not catch.
						Vector<String> appls =
							(Vector<String>)getPropertyByType(
								xmlDefaults,
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
								DevProfileConstants.getXMLValue(i, 2),
								DevProfileConstants.getXMLValue(i, 3));
						ensureAssociatedPIM(appls);
						// The Item returned by replaceItemValue is recycled at once, since only
						// the value written to the document is needed.
						ContentStore.recycleDominoObject(
							document.replaceItemValue(
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i), appls));
					}
					else
					{
						ContentStore.recycleDominoObject(
							document.replaceItemValue(
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
								getPropertyByType(
									xmlDefaults,
									DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
									DevProfileConstants.getXMLValue(i, 2),
									DevProfileConstants.getXMLValue(i, 3))));
					}
				}
			}
			else
			{
				// Nothing specified, so get everything.
				for (i = 0; i < DevProfileConstants.POLICYTABLELENGTH; i++)
				{
					if (DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i) ==
						DevProfileConstants.ApplsToSync[0])
					{
						Vector<String> appls =
							(Vector<String>)getPropertyByType(
								xmlDefaults,
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
								DevProfileConstants.getXMLValue(i, 2),
								DevProfileConstants.getXMLValue(i, 3));
						ensureAssociatedPIM(appls);
						ContentStore.recycleDominoObject(
							document.replaceItemValue(
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i), appls));
					}
					else
					{
						ContentStore.recycleDominoObject(
							document.replaceItemValue(
								DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
								getPropertyByType(
									xmlDefaults,
									DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i),
									DevProfileConstants.getXMLValue(i, 2),
									DevProfileConstants.getXMLValue(i, 3))));
					}
				}
			}
		}
		catch (NotesException ne)
		{
			// A NotesException stops the loop. Items written before it stay in the document, and
			// the later ones are left as they were.
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"getBuiltInDefaults",
					2944,
					0, ne);
			}
		}
	}

	/**
	 * Converts the text of the property to a text list.
	 *
	 * @param prop - the properties to read
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	private static Vector<String> getTextList(Properties prop, String key, String defaultValue)
	{
		return getTextList(prop.getProperty(key, defaultValue));
	}
	/**
	 * Converts a text separated by ':' or ';' to a text list.
	 *
	 * @param list - the serialized list
	 * @return
	 */
	private static Vector<String> getTextList(String list)
	{
		Vector<String> ret = new Vector<String>();
		// Both ':' and ';' separate values, and empty tokens are dropped. "a::b;c" gives [a, b, c]
		// and "" gives an empty list. A null list throws NullPointerException.
		StringTokenizer st = new StringTokenizer(list, ":;");
		while (st.hasMoreTokens())
		{
			ret.addElement(st.nextToken());
		}
		return ret;
	}
	/**
	 * Used to read the devprofile document.
	 *
	 * @param document          The document to be read - it is
	 *                          never be null (should blow up if
	 *                          this occurs.
	 * @return Properties       The data for the device from the
	 *                          devprofile document. Please note
	 *                          that if document is empty it will
	 *                          be an empty collection but not
	 *                          null.
	 * @throws NotesException
	 */
	@SuppressWarnings("unchecked")
	private Properties readDocument(Document document) throws NotesException
	{
		String v = null;

		Properties ht = new Properties();

		// get all items
		Vector<Item> items = document.getItems();
		Enumeration<Item> e = items.elements();
		Item item = null;

		String itemName = null;
		while (e.hasMoreElements())
		{
			item = (Item)e.nextElement();
			try
			{
				itemName = item.getName();

				// Map the lower case field name to the expected one.
				if (itemName.equals("devpappls"))
				{
					itemName = DevProfileConstants.ApplsToSync[0];
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							"readDocument",
							3003,
							0, "devpappls changed to devPappls");
					}
				}
				if (itemName.equals("devPMaxAtt"))
				{
					itemName = DevProfileConstants.MaxAttachSize[0];
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							"readDocument",
							3008,
							0, "changed devPMaxAtt to devPmaxAtt.");
					}
				}

				// Names are mapped before this check, so the mapped name is the one tested and
				// stored. startsWith is case sensitive, so "devpappls" would not pass under its
				// own name. Properties.put replaces existing entries, so when two items share a
				// name the later one wins.
				if (itemName.startsWith("devP")
					|| itemName
						.startsWith("$DPL"))
				{
					v = getValue(item);
					if (v != null)
						ht.put(itemName, v);
				}
				ContentStore.recycleDominoObject(item);
			}
			catch (NotesException err)
			{
				/* Skip items that were deleted meanwhile.
				 * To dump the deleted items' names, enable SEVERE level trace. */
				if (err.id == 4376)
				{
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror(
							"com.pelrara.sync.util",
							"DominoDeviceProfileAccess",
							"readDocument",
							3030,
							0,
							"Skipping a deleted item. Prior fieldName: "
								+ itemName + ". UNID = "
								+ document.getUniversalID());
					continue; // Keep stepping through
				}
				else
					throw err;
			}
		}

		return ht;
	}
	/**
	 * Used to get the values of the item.  For text and names items
	 * the method returns a colon delimited collection of the values,
	 * for number items the integer value. Otherwise an empty string.
	 *
	 * @param item              The object to be read.
	 * @return String           The data from the item, null if the item is null.
	 * @throws NotesException
	 */
	@SuppressWarnings("unchecked")
	public static String getValue(Item item) throws NotesException
	{
		if (item == null)
		{ return null; }
		// Change the logic to use the type so to not throw exceptions when the
		// field has no value.
		String value = "";
		Iterator<String> it = null;
		Vector<String> allValues;

		// An item without values, or of any other type, gives "" rather than null, so readDocument
		// still stores it.
		if ((allValues = item.getValues()) != null)
		{
			int type = item.getType();
			// Text or names items
			if (1280 == type || 1074 == type)
			{
				it = allValues.iterator();
				StringBuilder temp2 = new StringBuilder();
				while (it.hasNext())
				{
					// A separator is added only once something has been written, so leading empty
					// values vanish. ["", "b"] gives "b", while ["a", "", "b"] gives "a::b".
					if (temp2.length() != 0)
					{
						temp2.append(':');
					}
					temp2.append(it.next());
				}
				if (temp2.length() != 0)
				{
					value = temp2.toString();
				}
			}
			// Number items
			else if (768 == type)
			{
				value = String.valueOf(item.getValueInteger());
			}
		}

		return value;
	}
	/**
	 * Joins the values of the list with colons.
	 *
	 * @param allValues         The text values.
	 * @return String           The colon delimited values, empty if there are none.
	 */
	@SuppressWarnings("unchecked")
	public static String getTextListAsString(List allValues)
	{
		String value = null;
		if (null != allValues
			&& !allValues.isEmpty())
		{
			// Each element is cast to String, so a list holding anything else throws
			// ClassCastException.
			Iterator<String> it = allValues.iterator();
			String temp = null;

			while (it.hasNext())
			{
				temp = (String)it.next();
				// Unlike getValue, empty entries keep their place here, so ["", "b"] gives ":b".
				if (value == null)
				{
					value = new String(temp);  // clone the object (temp might be removed from collection)
				}
				else
				{
					value = value + ":" + temp;  // cat strings.
				}
			}
		}
		else
			value = "";

		return value;
	}
	/**
	 * This method is used to parse the xml and get the device profile properties
	 *
	 * @param deviceId - deviceId of device to retrieve the device profile for.
	 * @param xmldata XML data to be parsed
	 * @param devType - The devType enumeration that is initially based on the
	 *                  url from the device.
	 * @param protocol - The sync protocol for this request. Value may be null.
	 * @param locale - The locale for handling any internationalized info needed.
	 *                 Value may be null.
	 * @return int status of the update, -1 if the XML cannot be used.
	 */
	public int updateFromDevice(
		String deviceId, String xmldata, DeviceType devType, ActionConstants.SyncProtocol protocol, Locale locale)
	{
		DOMParserDevProfile parser = new DOMParserDevProfile();

		org.w3c.dom.Document domdoc = parser.parseXMLdata(xmldata);

		// A null parse result, or a root that is not a document node, returns -1 without touching
		// the profile.
		if(null != domdoc
			&& domdoc.getNodeType() ==
				org.w3c.dom.Node.DOCUMENT_NODE )
		{
			Map<String, String[]> propDevice = parser.getDeviceProfileProperties( domdoc );

			// Call the method that handles the device profile document access
			return updateFromDevice(deviceId, propDevice, devType, protocol, locale);
		}
		else
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror(
					"com.pelrara.sync.util",
					"DominoDeviceProfileAccess",
					"updateFromDevice",
					3159,
					0,
					"XML from device is empty or malformed, so nothing to do");
			}

			return -1;
		}
	}
	/**
	 * Updates the devProfile document with values from the device.
	 *
	 * @param deviceId - deviceId of device to retrieve the device profile for.
	 * @param devType - The device type as determined by the device.
	 * @param map
	 * @param protocol
	 * @param locale
	 * @return int status of the update
	 */
	public int updateFromDevice(
		String deviceId, DeviceType devType, Map<String, String[]> map, ActionConstants.SyncProtocol protocol, Locale locale)
	{
		// The arguments are passed in a different order so that this call resolves to the overload
		// that takes the map before the device type. If the order here matched this method's own
		// parameters, the method would call itself without end.
		return updateFromDevice(deviceId, map, devType, protocol, locale);
	}
}
