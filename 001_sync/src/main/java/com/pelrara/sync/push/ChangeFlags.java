/*
 * Keeps one flag bitmask per app and, for each app, a flag byte and a count per folder ID, and
 * converts them between a compact byte array, readable locale text and parsed flag strings. add
 * merges another object in by ORing bytes and summing counts. remove takes another object's bits
 * and counts away, then brings app bytes and folder maps back into step.
 * withRespectToAppsAndFoldersToSync builds a filtered copy from an app spec, folder lists and a
 * notification type. toByteArray and fromByteArray serialize the flag bytes and folder flags but
 * not the counts, and both folder maps are synchronized maps keyed by the app byte codes.
 */
package com.pelrara.sync.push;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.Message;
import com.pelrara.sync.util.MsgResource;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Apps are identified by byte codes: -128 folder, 1 mail, 2 calendar, 4 contact, 8 journal, 16
 * task, 32 serviceability and 64 security. The same codes serve as outer map keys, as record types
 * in the byte format, and as the results of appFromString.
 */
public final class ChangeFlags implements Serializable
{
	private static final long	serialVersionUID	= 3627060608958734785L;

	//@formatter:off
	public final static String	MSG_KEY_APP_FOLDER		   			= "ESM_PUSH_APP_FOLDER";
	/**
	 * Message keys are resolved through MsgResource.getDeviceMessage with the caller's locale.
	 * Only the resolved texts are printed or compared, in toString, appFromString and the flag
	 * parsers.
	 */
	public final static String	MSG_KEY_APP_MAIL					= "ESM_PUSH_APP_MAIL";
	public final static String	MSG_KEY_APP_CALENDAR				= "ESM_PUSH_APP_CALENDAR";
	public final static String	MSG_KEY_APP_CONTACT					= "ESM_PUSH_APP_CONTACT";
	public final static String	MSG_KEY_APP_JOURNAL					= "ESM_PUSH_APP_JOURNAL";
	public final static String	MSG_KEY_APP_TASK					= "ESM_PUSH_APP_TASK";
	public final static String	MSG_KEY_APP_SERVICEABILITY			= "ESM_PUSH_APP_SERVICEABILITY";
	public final static String	MSG_KEY_APP_SECURITY				= "ESM_PUSH_APP_SECURITY";
	
	/**
	 * There is one text per flag bit. The same bit value means different flags for content apps,
	 * serviceability and security, as getFlagsInHumanText and appFlagFromString show. The all and
	 * none texts name no single bit.
	 */
	public final static String	MSG_KEY_FLAG_NONE  		   			= "ESM_PUSH_FLAG_NONE";
	public final static String	MSG_KEY_FLAG_ALL   		   			= "ESM_PUSH_FLAG_ALL";
	public final static String	MSG_KEY_FLAG_ADD   		   			= "ESM_PUSH_FLAG_ADD";
	public final static String	MSG_KEY_FLAG_UPDATE	   				= "ESM_PUSH_FLAG_UPDATE";
	public final static String	MSG_KEY_FLAG_DELETE	   				= "ESM_PUSH_FLAG_DELETE";
	public final static String	MSG_KEY_FLAG_READ_UNREAD   			= "ESM_PUSH_FLAG_READ_UNREAD";
	public final static String	MSG_KEY_FLAG_MOVE  	   				= "ESM_PUSH_FLAG_MOVE";
	public final static String	MSG_KEY_FLAG_CONFIG_GET	   			= "ESM_PUSH_FLAG_CONFIG_GET";
	public final static String	MSG_KEY_FLAG_CONFIG_GET_AS  		= "ESM_PUSH_FLAG_CONFIG_GET_AS";
	public final static String	MSG_KEY_FLAG_CONFIG_SET				= "ESM_PUSH_FLAG_CONFIG_SET";
	public final static String	MSG_KEY_FLAG_CONFIG_SET_AS			= "ESM_PUSH_FLAG_CONFIG_SET_AS";
	public final static String	MSG_KEY_FLAG_UPLOAD_LOGS			= "ESM_PUSH_FLAG_UPLOAD_LOGS";
	public final static String	MSG_KEY_FLAG_SOFTWARE_UPDATE		= "ESM_PUSH_FLAG_SOFTWARE_UPDATE";
	public final static String	MSG_KEY_FLAG_WIPE_DEVICE			= "ESM_PUSH_FLAG_WIPE_DEVICE";
	public final static String	MSG_KEY_FLAG_WIPE_APPS				= "ESM_PUSH_FLAG_WIPE_APPS";
	public final static String	MSG_KEY_FLAG_WIPE_STORAGE_CARD		= "ESM_PUSH_FLAG_WIPE_STORAGE_CARD";
	public final static String	MSG_KEY_FLAG_LOCK					= "ESM_PUSH_FLAG_LOCK";
	public final static String	MSG_KEY_FLAG_UNLOCK					= "ESM_PUSH_FLAG_UNLOCK";
	public final static String	MSG_KEY_FLAG_BANNED					= "ESM_PUSH_FLAG_BANNED";
	public final static String	MSG_KEY_CLEAR	   				    = "ESM_PUSH_FLAG_CLEAR";
	
	/**
	 * These delimiter texts join app to app, app to flags, flag to flag, flags to a folder list,
	 * and close a folder list. The flag-to-flag text is passed to String.split, which reads it as
	 * a regular expression.
	 */
	public final static String	MSG_KEY_APP_TO_APP_DELIM   			= "ESM_PUSH_DELIMITER_APP_TO_APP";
	public final static String	MSG_KEY_APP_TO_FLAG_DELIM  			= "ESM_PUSH_DELIMITER_APP_TO_FLAG";
	public final static String	MSG_KEY_FLAG_TO_FLAG_DELIM 			= "ESM_PUSH_DELIMITER_FLAG_TO_FLAG";
	public final static String	MSG_KEY_FLAG_TO_FOLDER_DELIM		= "ESM_PUSH_DELIMITER_FLAG_TO_FOLDER";
	public final static String	MSG_KEY_FOLDER_END					= "ESM_PUSH_DELIMITER_FOLDER_END";
	//@formatter:on

	public String			appsToSync							= null;
	
	/**
	 * Each field is a bitmask for one app, and zero means no bits set, so toByteArray omits that
	 * app. For mail, calendar, contact, journal and task, remove keeps these bytes in step with
	 * the folder maps.
	 */
	public byte				folder								= 0;
	public byte				mail								= 0;
	public byte				calendar							= 0;
	public byte				contact								= 0;
	public byte				journal								= 0;
	public byte				task								= 0;
	public byte				serviceability						= 0;
	public byte				security							= 0;

	/**
	 * 1st level key = app byte
	 * 2nd level key = folder ID
	 * byte = change flags for that folder
	 */
	public final Map<Byte, Map<String, Byte>> perAppPerFolderFlags = Collections.synchronizedMap(new HashMap<Byte, Map<String, Byte>>());
	
	/**
	 * This is the upper bound in bytes for toByteArray's output. Past it, the per-folder section
	 * is dropped and folder is merged into mail.
	 */
	private static final int MAX_ARRAY_SIZE = 32672;
	
	/**
	 * 1st level key = app byte
	 * 2nd level key = folder ID
	 * Integer = change count for that folder
	 */
	public final Map<Byte, Map<String, Integer>> perAppPerFolderCounts = Collections.synchronizedMap(new HashMap<Byte, Map<String, Integer>>());

	/**
	 * isClear
	 * 
	 * @return
	 */
	public boolean isClear()
	{
		// The object is clear only when every app byte is zero and both outer maps have no app
		// entry. An app entry that holds an empty folder map still makes it not clear.
		return 0 == folder &&
		   		0 == mail &&
		   		0 == calendar &&
		   		0 == contact &&
		   		0 == journal &&
		   		0 == task &&
		   		0 == serviceability &&
		   		0 == security &&
		   		perAppPerFolderFlags.isEmpty() &&
		   		perAppPerFolderCounts.isEmpty();
	}

	/**
	 * encapsulation
	 * 
	 * @return
	 */
	@Override
	public String toString()
	{
		// The default rendering uses English texts and includes folder detail.
		return toString(true, Locale.ENGLISH);
	}

	/**
	 * encapsulation
	 * 
	 * @param bIncludeFolderInfo
	 * @return
	 */
	public String toString(boolean bIncludeFolderInfo)
	{
		return toString(bIncludeFolderInfo, Locale.ENGLISH);
	}
	
	/**
	 * toString
	 * 
	 * @param bIncludeFolderInfo
	 * @return
	 */
	public String toString(boolean bIncludeFolderInfo, Locale userLocale)
	{
		// Records whether any app has been written yet, so that each later app is preceded by the
		// app-to-app delimiter. Each call returns true only when it appended something.
		boolean bAlreadyWrittenFirstFlag = false;

		StringBuilder sb = new StringBuilder(100);
		
		// Apps are rendered in a fixed order: folder, mail, calendar, contact, journal, task,
		// serviceability, security. Folder maps are passed only when folder detail is wanted, so
		// with false an app appears only when its byte is nonzero.
		bAlreadyWrittenFirstFlag |= appendAppFlagText(sb, folder, (byte) -128, MsgResource.getDeviceMessage(MSG_KEY_APP_FOLDER, userLocale), 
		   		bIncludeFolderInfo ? perAppPerFolderFlags.get((byte) -128) : null,
		   		bIncludeFolderInfo ? perAppPerFolderCounts.get((byte) -128) : null, 
		   		bAlreadyWrittenFirstFlag, userLocale);
		bAlreadyWrittenFirstFlag |= appendAppFlagText(sb, mail, (byte) 1, MsgResource.getDeviceMessage(MSG_KEY_APP_MAIL, userLocale), 
				bIncludeFolderInfo ? perAppPerFolderFlags.get((byte) 1) : null, 
				bIncludeFolderInfo ? perAppPerFolderCounts.get((byte) 1) : null, 
				bAlreadyWrittenFirstFlag, userLocale);
		bAlreadyWrittenFirstFlag |= appendAppFlagText(sb, calendar, (byte) 2, MsgResource.getDeviceMessage(MSG_KEY_APP_CALENDAR, userLocale), 
				bIncludeFolderInfo ? perAppPerFolderFlags.get((byte) 2) : null, 
				bIncludeFolderInfo ? perAppPerFolderCounts.get((byte) 2) : null, 
				bAlreadyWrittenFirstFlag, userLocale);
		bAlreadyWrittenFirstFlag |= appendAppFlagText(sb, contact, (byte) 4, MsgResource.getDeviceMessage(MSG_KEY_APP_CONTACT, userLocale), 
				bIncludeFolderInfo ? perAppPerFolderFlags.get((byte) 4) : null, 
				bIncludeFolderInfo ? perAppPerFolderCounts.get((byte) 4) : null, 
				bAlreadyWrittenFirstFlag, userLocale);
		bAlreadyWrittenFirstFlag |= appendAppFlagText(sb, journal, (byte) 8, MsgResource.getDeviceMessage(MSG_KEY_APP_JOURNAL, userLocale), 
				bIncludeFolderInfo ? perAppPerFolderFlags.get((byte) 8) : null, 
				bIncludeFolderInfo ? perAppPerFolderCounts.get((byte) 8) : null, 
				bAlreadyWrittenFirstFlag, userLocale);
		bAlreadyWrittenFirstFlag |= appendAppFlagText(sb, task, (byte) 16, MsgResource.getDeviceMessage(MSG_KEY_APP_TASK, userLocale), 
				bIncludeFolderInfo ? perAppPerFolderFlags.get((byte) 16) : null, 
				bIncludeFolderInfo ? perAppPerFolderCounts.get((byte) 16) : null, 
				bAlreadyWrittenFirstFlag, userLocale);
		bAlreadyWrittenFirstFlag |= appendAppFlagText(sb, serviceability, (byte) 32, MsgResource.getDeviceMessage(MSG_KEY_APP_SERVICEABILITY, userLocale), 
				bIncludeFolderInfo ? perAppPerFolderFlags.get((byte) 32) : null, 
				bIncludeFolderInfo ? perAppPerFolderCounts.get((byte) 32) : null, 
				bAlreadyWrittenFirstFlag, userLocale);
		bAlreadyWrittenFirstFlag |= appendAppFlagText(sb, security, (byte) 64, MsgResource.getDeviceMessage(MSG_KEY_APP_SECURITY, userLocale), 
				bIncludeFolderInfo ? perAppPerFolderFlags.get((byte) 64) : null, 
				bIncludeFolderInfo ? perAppPerFolderCounts.get((byte) 64) : null, 
				bAlreadyWrittenFirstFlag, userLocale);
		
		// When no app appended anything, the single clear text is returned instead of an empty
		// string.
		if(sb.length() < 1)
		{
			return MsgResource.getDeviceMessage(MSG_KEY_CLEAR, userLocale);
		}
		
		return sb.toString();
	}

	/**
	 * appendAppFlagText
	 * 
	 * @param sb
	 * @param flags
	 * @param app
	 * @param appString
	 * @param mapFolderFlags
	 * @param mapFolderCounts
	 * @param bAlreadyWrittenFirstFlag
	 * @return
	 */
	private static boolean appendAppFlagText(StringBuilder sb, byte flags, byte app, String appString, 
			Map<String, Byte> mapFolderFlags, Map<String, Integer> mapFolderCounts, 
			boolean bAlreadyWrittenFirstFlag, Locale userLocale)
	{
		// An app is skipped when its byte is zero and it has no folder flags. Folder counts alone
		// never make an app appear.
		if(0 == flags && (null == mapFolderFlags || mapFolderFlags.isEmpty()))
		{
			return false;
		}
		
		// The delimiters are resolved once per app. The app-to-app text is reused below to
		// separate folder entries.
		String delimAppToApp = MsgResource.getDeviceMessage(MSG_KEY_APP_TO_APP_DELIM, userLocale);
		String delimAppToFlag = MsgResource.getDeviceMessage(MSG_KEY_APP_TO_FLAG_DELIM, userLocale);
		
		if(bAlreadyWrittenFirstFlag)
		{
			sb.append(delimAppToApp);
		}

		sb.append(appString);
		sb.append(delimAppToFlag);
		// Example: a content app with byte 3 writes the app text, the app-to-flag delimiter, then
		// the add and update texts joined by the flag-to-flag delimiter.
		sb.append(getFlagsInHumanText(app, flags, userLocale));
		
		// The folder list starts with the flag-to-folder delimiter. Each folder is written as its
		// name, the app-to-flag delimiter and its flag texts; when its count is above zero,
		// another delimiter and the count follow. Entries are separated by the app-to-app text and
		// the list is closed with the folder-end text, in the map's iteration order.
		if(null != mapFolderFlags && !mapFolderFlags.isEmpty())
		{
			sb.append(MsgResource.getDeviceMessage(MSG_KEY_FLAG_TO_FOLDER_DELIM, userLocale));

			Iterator<Map.Entry<String, Byte>> iter = mapFolderFlags.entrySet().iterator();
			boolean bAlreadyWrittenFirstFolder = false;
			
			while(iter.hasNext())
			{
				if(bAlreadyWrittenFirstFolder)
				{
					sb.append(delimAppToApp);
				}
				else
				{
					bAlreadyWrittenFirstFolder = true;
				}
				
				Map.Entry<String, Byte> entry = iter.next();
				sb.append(entry.getKey());
				sb.append(delimAppToFlag);
				sb.append(getFlagsInHumanText(app, entry.getValue(), userLocale));

				if(null != mapFolderCounts && !mapFolderCounts.isEmpty())
				{
					Integer count = mapFolderCounts.get(entry.getKey());
					
					if(null != count && count > 0)
					{
						sb.append(delimAppToFlag);
						sb.append(count.intValue());
					}
				}
			}
			
			sb.append(MsgResource.getDeviceMessage(MSG_KEY_FOLDER_END, userLocale));
		}
		else if(null != mapFolderCounts && !mapFolderCounts.isEmpty())
		{
			// Counts without folder flags are printed without folder names: each count follows an
			// app-to-flag delimiter, and no folder-end text is written.
			Iterator<Map.Entry<String, Integer>> iter = mapFolderCounts.entrySet().iterator();
			boolean bAlreadyWrittenFirstCount = false;
			
			while(iter.hasNext())
			{
				if(bAlreadyWrittenFirstCount)
				{
					sb.append(delimAppToApp);
				}
				else
				{
					bAlreadyWrittenFirstCount = true;
				}
				
				Map.Entry<String, Integer> entry = iter.next();
				sb.append(delimAppToFlag);
				sb.append(entry.getValue().intValue());
			}
		}
		
		return true;
	}
	
	/**
	 * getFlagsInHumanText
	 * 
	 * @param app
	 * @param flags
	 * @return
	 */
	public static String getFlagsInHumanText(byte app, byte flags, Locale userLocale)
	{
		// A zero byte renders as the none text without looking at the app.
		if(0 == flags)
		{
			return MsgResource.getDeviceMessage(MSG_KEY_FLAG_NONE, userLocale);
		}
		
		boolean bAlreadyWrittenFirstFlag = false;
		
		StringBuilder sb = new StringBuilder(128);
		
		// Bits are read per app family. Bits a family does not name, and unknown app codes, append
		// nothing, so the method then falls back to the none text at the end.
		switch(app)
		{
		// Serviceability bits are 1 get, 16 get-as, 2 set, 32 set-as and 8 software update. They
		// are written in this listed order, not in bit order.
		case 32:
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 1, MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_GET, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 16, MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_GET_AS, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 2, MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_SET, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 32, MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_SET_AS, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 8, MsgResource.getDeviceMessage(MSG_KEY_FLAG_SOFTWARE_UPDATE, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			break;

		// Folder and the content apps share one layout: 1 add, 2 update, 4 delete, 8 read/unread,
		// 16 move. Example: flags 5 yields the add text, then the delete text.
		case -128:
		case 1:
		case 2:
		case 4:
		case 8:
		case 16:
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 1, MsgResource.getDeviceMessage(MSG_KEY_FLAG_ADD, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 2, MsgResource.getDeviceMessage(MSG_KEY_FLAG_UPDATE, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 4, MsgResource.getDeviceMessage(MSG_KEY_FLAG_DELETE, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 8, MsgResource.getDeviceMessage(MSG_KEY_FLAG_READ_UNREAD, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 16, MsgResource.getDeviceMessage(MSG_KEY_FLAG_MOVE, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			break;

		// Security bits are 1 wipe device, 2 wipe apps, 4 wipe storage card, 8 lock and 32 banned.
		// Bit 16 has no text here.
		case 64:
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 1, MsgResource.getDeviceMessage(MSG_KEY_FLAG_WIPE_DEVICE, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 2, MsgResource.getDeviceMessage(MSG_KEY_FLAG_WIPE_APPS, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 4, MsgResource.getDeviceMessage(MSG_KEY_FLAG_WIPE_STORAGE_CARD, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 8, MsgResource.getDeviceMessage(MSG_KEY_FLAG_LOCK, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			bAlreadyWrittenFirstFlag |= appendFlagText(sb, flags, (byte) 32, MsgResource.getDeviceMessage(MSG_KEY_FLAG_BANNED, userLocale), bAlreadyWrittenFirstFlag, userLocale);
			break;
		}
		
		if(0< sb.length())
		{
			return sb.toString();
		}
		
		return MsgResource.getDeviceMessage(MSG_KEY_FLAG_NONE, userLocale);
	}
	
	/**
	 * appendFlagText
	 * 
	 * @param sb
	 * @param flags
	 * @param flag
	 * @param flagString
	 * @param bAlreadyWrittenFirstFlag
	 * @return
	 */
	private static boolean appendFlagText(StringBuilder sb, byte flags, byte flag, String flagString, 
											boolean bAlreadyWrittenFirstFlag, Locale userLocale)
	{
		// True only when every bit of flag is set in flags; callers pass single bits, so this
		// tests one bit. Example: with flags 6, flag 2 gives 2 and is appended, while flag 1 gives
		// 0 and is skipped.
		if(flag == (flag & flags))
		{
			if(bAlreadyWrittenFirstFlag)
			{
				sb.append(MsgResource.getDeviceMessage(MSG_KEY_FLAG_TO_FLAG_DELIM, userLocale));
			}
			
			sb.append(flagString);
			
			return true;
		}
		
		return false;
	}

	/**
	 * add
	 * 
	 * @param that
	 * @return
	 */
	public boolean add(ChangeFlags that)
	{
		// Null or clear input changes nothing and reports no change.
		if(null == that || that.isClear())
		{
			return false;
		}
		
		boolean changed = false;

		// Each app byte is ORed in, and a change is reported only if the other side had a bit this
		// side lacked. Example: mail 3 plus 6 gives 7 and a change, while 3 plus 1 stays 3 with no
		// change.
		if((folder & that.folder) != that.folder)
		{
			folder |= that.folder;
			changed = true;
		}
		
		if((mail & that.mail) != that.mail)
		{
			mail |= that.mail;
			changed = true;
		}
		
		if((calendar & that.calendar) != that.calendar)
		{
			calendar |= that.calendar;
			changed = true;
		}
		
		if((contact & that.contact) != that.contact)
		{
			contact |= that.contact;
			changed = true;
		}
		
		if((journal & that.journal) != that.journal)
		{
			journal |= that.journal;
			changed = true;
		}
		
		if((task & that.task) != that.task)
		{
			task |= that.task;
			changed = true;
		}		
		
		if((serviceability & that.serviceability) != that.serviceability)
		{
			serviceability |= that.serviceability;
			changed = true;
		}		
		
		if((security & that.security)!= that.security)
		{
			security |= that.security;
			changed = true;
		}

		// Merge folder level information for all apps
		if(!that.perAppPerFolderFlags.isEmpty())
		{
			// Folder flags merge per app and folder. A missing app gets a fresh synchronized map
			// with the values copied in, so the other object's inner maps are not shared. A
			// missing folder is copied, and an existing one is ORed.
			Iterator<Byte> iterApps = that.perAppPerFolderFlags.keySet().iterator();
			
			while(iterApps.hasNext())
			{
				Byte appKey = iterApps.next();
	
				Map<String, Byte> thatAppMap = that.perAppPerFolderFlags.get(appKey);
				
				// Empty inner maps on the other side are skipped, so no empty app entry is created
				// here.
				if(!thatAppMap.isEmpty())
				{
					Map<String, Byte> thisAppMap = perAppPerFolderFlags.get(appKey);

					if(null == thisAppMap)
					{
						thisAppMap = Collections.synchronizedMap(new HashMap<String, Byte>());
						perAppPerFolderFlags.put(appKey, thisAppMap);
					}
					
					Iterator<String> iterFolders = thatAppMap.keySet().iterator();
	
					while(iterFolders.hasNext())
					{
						String folderKey = iterFolders.next();
	
						Byte newByte = thatAppMap.get(folderKey);
						Byte existingByte = thisAppMap.get(folderKey);
						
						if(null == existingByte)
						{
							thisAppMap.put(folderKey, newByte);
							changed = true;
						}
						else	// we were already tracking the folder, but need to OR the previous value with the new value
						{
							// Example: existing 0x05 with new 0x02 gives 0x07 and a change. With
							// new 0x01 the result stays 0x05 and nothing is written.
							byte resultByte = (byte)(existingByte.byteValue() | newByte.byteValue());
	
							if(! existingByte.equals(resultByte))
							{
								thisAppMap.put(folderKey, resultByte);
								changed = true;
							}
						}
					}
				}
			}
		}
		
		// Merge folder level counts for all apps
		if(!that.perAppPerFolderCounts.isEmpty())
		{
			// Counts merge the same way but are added instead of ORed. Example: existing 2 plus
			// new 3 stores 5, while adding 0 leaves the value equal and reports no change.
			Iterator<Byte> iterApps = that.perAppPerFolderCounts.keySet().iterator();
			
			while(iterApps.hasNext())
			{
				Byte appKey = iterApps.next();
	
				Map<String, Integer> thatAppMap = that.perAppPerFolderCounts.get(appKey);
				
				if(!thatAppMap.isEmpty())
				{
					Map<String, Integer> thisAppMap = perAppPerFolderCounts.get(appKey);

					if(null == thisAppMap)
					{
						thisAppMap = Collections.synchronizedMap(new HashMap<String, Integer>());
						perAppPerFolderCounts.put(appKey, thisAppMap);
					}
					
					Iterator<String> iterFolders = thatAppMap.keySet().iterator();
	
					while(iterFolders.hasNext())
					{
						String folderKey = iterFolders.next();
	
						Integer newInteger = thatAppMap.get(folderKey);
						Integer existingInteger = thisAppMap.get(folderKey);
						
						if(null == existingInteger)
						{
							thisAppMap.put(folderKey, newInteger);
							changed = true;
						}
						else	// we were already tracking the folder, but need to add the new value to the previous value
						{
							Integer resultInteger = existingInteger.intValue() + newInteger.intValue();
	
							if(! existingInteger.equals(resultInteger))
							{
								thisAppMap.put(folderKey, resultInteger);
								changed = true;
							}
						}
					}
				}
			}
		}
		
		// True when any app bit, folder flag or count was added.
		return changed;
	}

	
	/**
	 * remove  
	 * 
	 * @param that
	 * @return boolean
	 */
	public boolean remove(ChangeFlags that)
	{
		// There is nothing to take away when either side is clear, and both cases report no
		// change.
		if(null == that || that.isClear())
		{
			return false;
		}
		
		if(isClear())
		{
			return false;
		}
		
		// Two change flags drive the later phases. Folder-level changes trigger rebuilding the app
		// bytes from the folder maps. Main-level changes trigger pruning the folder maps against
		// the app bytes.
		boolean bChangedFolderLevel = false;
		boolean bChangedMainLevel = false;

		// Phase 1: for each folder present on both sides, the other side's bits are cleared from
		// this side's folder byte.
		if(!that.perAppPerFolderFlags.isEmpty())
		{
			Iterator<Byte> iterApps = that.perAppPerFolderFlags.keySet().iterator();
			
			while(iterApps.hasNext())
			{
				Byte appKey = iterApps.next();
	
				Map<String, Byte> thatMapFolderFlags = that.perAppPerFolderFlags.get(appKey);
				
				if(!thatMapFolderFlags.isEmpty())
				{
					Map<String, Byte> thisMapFolderFlags = perAppPerFolderFlags.get(appKey);
					Map<String, Integer> thisMapFolderCounts = perAppPerFolderCounts.get(appKey);

					if(null != thisMapFolderFlags)
					{
						Iterator<String> iterFolders = thatMapFolderFlags.keySet().iterator();
		
						while(iterFolders.hasNext())
						{
							String folderKey = iterFolders.next();
		
							Byte existingByte = thisMapFolderFlags.get(folderKey);
							
							if(null != existingByte) // we were already tracking the folder, but need to remove or AND as appropriate
							{
								byte existingFolderBytePrimitive = existingByte.byteValue();
								byte newByte = thatMapFolderFlags.get(folderKey).byteValue();
								// x ^ (x & n) clears from x exactly the bits set in n. Example:
								// existing 0x07 minus 0x02 gives 0x05 and the folder is rewritten.
								// Minus 0x07 gives 0, so the folder and its count are dropped.
								byte resultByte = (byte)(existingFolderBytePrimitive ^ (existingFolderBytePrimitive & newByte));		
		
								if(0 == resultByte)
								{
									thisMapFolderFlags.remove(folderKey);
									
									if(null != thisMapFolderCounts)
									{
										thisMapFolderCounts.remove(folderKey);
									}
									
									bChangedFolderLevel = true;
								}
								else if(existingFolderBytePrimitive != resultByte)
								{
									thisMapFolderFlags.put(folderKey, resultByte);
									bChangedFolderLevel = true;
								}
							}
						}
					}
				}
			}
		}
		
		// Phase 2: counts are subtracted for folders present on both sides. A result below 1 drops
		// that folder's count, and an app whose count map empties is dropped. Example: 5 minus 2
		// stores 3, while 2 minus 5 removes the entry. These edits set neither change flag.
		if(!that.perAppPerFolderCounts.isEmpty())
		{
			Iterator<Byte> iterApps = that.perAppPerFolderCounts.keySet().iterator();
			
			while(iterApps.hasNext())
			{
				Byte appKey = iterApps.next();
	
				Map<String, Integer> thatMapFolderCounts = that.perAppPerFolderCounts.get(appKey);
				
				if(!thatMapFolderCounts.isEmpty())
				{
					Map<String, Integer> thisMapFolderCounts = perAppPerFolderCounts.get(appKey);

					if(null != thisMapFolderCounts)
					{
						Iterator<String> iterFolders = thatMapFolderCounts.keySet().iterator();
		
						while(iterFolders.hasNext())
						{
							String folderKey = iterFolders.next();
		
							Integer existingInteger = thisMapFolderCounts.get(folderKey);
							
							if(null != existingInteger) // we were already tracking the folder, subtract or remove as appropriate
							{
								int existingInt = existingInteger.intValue();
								int newInt = thatMapFolderCounts.get(folderKey).intValue();
								int resultInt = existingInt - newInt; 
		
								if(1 > resultInt)
								{
									thisMapFolderCounts.remove(folderKey);
								}
								else
								{
									thisMapFolderCounts.put(folderKey, resultInt);
								}
							}
						}
						
						if(thisMapFolderCounts.isEmpty())
						{
							perAppPerFolderCounts.remove(appKey);
						}
					}
				}
			}
		}
		
		// Phase 3a: each content app that still has a folder map gets its byte recomputed as the
		// OR of its remaining folder bytes, and an emptied map is removed along with its counts.
		// Example: mail folders left at 0x01 and 0x04 make mail 0x05. Apps without a folder map
		// are not recomputed here.
		if(bChangedFolderLevel)	// Here we are resetting the main app byte fields from the remaining folder level information
		{
			Map<String, Byte> mailAppMap = perAppPerFolderFlags.get((byte) 1);
			if(null != mailAppMap)
			{
				mail = 0;
				
				if(mailAppMap.isEmpty())
				{
					perAppPerFolderFlags.remove((byte) 1);
					perAppPerFolderCounts.remove((byte) 1);
				}
				else 
				{
					Iterator<Byte> iterFolders = mailAppMap.values().iterator();
					while(iterFolders.hasNext())
					{
						mail |= iterFolders.next().byteValue();
					}
				}
				
				// The main level counts as changed when the recomputed byte still shares a bit
				// with the other side's mail byte. The same test follows for each app below.
				if(0 != (mail & that.mail))
				{
					bChangedMainLevel = true;
				}
			}
			
			Map<String, Byte> calendarAppMap = perAppPerFolderFlags.get((byte) 2);
			if(null != calendarAppMap)
			{
				calendar = 0;
				
				if(calendarAppMap.isEmpty())
				{
					perAppPerFolderFlags.remove((byte) 2);
					perAppPerFolderCounts.remove((byte) 2);
				}
				else 
				{
					Iterator<Byte> iterFolders = calendarAppMap.values().iterator();
					while(iterFolders.hasNext())
					{
						calendar |= iterFolders.next().byteValue();
					}
				}
				
				if(0 != (calendar & that.calendar))
				{
					bChangedMainLevel = true;
				}
			}
			
			Map<String, Byte> contactsAppMap = perAppPerFolderFlags.get((byte) 4);
			if(null != contactsAppMap)
			{
				contact = 0;
				
				if(contactsAppMap.isEmpty())
				{
					perAppPerFolderFlags.remove((byte) 4);
					perAppPerFolderCounts.remove((byte) 4);
				}
				else 
				{
					Iterator<Byte> iterFolders = contactsAppMap.values().iterator();
					while(iterFolders.hasNext())
					{
						contact |= iterFolders.next().byteValue();
					}
				}
				
				if(0 != (contact & that.contact))
				{
					bChangedMainLevel = true;
				}
			}
			
			Map<String, Byte> journalAppMap = perAppPerFolderFlags.get((byte) 8);
			if(null != journalAppMap)
			{
				journal = 0;
				
				if(journalAppMap.isEmpty())
				{
					perAppPerFolderFlags.remove((byte) 8);
					perAppPerFolderCounts.remove((byte) 8);
				}
				else 
				{
					Iterator<Byte> iterFolders = journalAppMap.values().iterator();
					while(iterFolders.hasNext())
					{
						journal |= iterFolders.next().byteValue();
					}
				}
				
				if(0 != (journal & that.journal))
				{
					bChangedMainLevel = true;
				}
			}
			
			Map<String, Byte> taksAppMap = perAppPerFolderFlags.get((byte) 16);
			if(null != taksAppMap)
			{
				task = 0;
				
				if(taksAppMap.isEmpty())
				{
					perAppPerFolderFlags.remove((byte) 16);
					perAppPerFolderCounts.remove((byte) 16);
				}
				else 
				{
					Iterator<Byte> iterFolders = taksAppMap.values().iterator();
					while(iterFolders.hasNext())
					{
						task |= iterFolders.next().byteValue();
					}
				}
				
				if(0 != (task & that.task))
				{
					bChangedMainLevel = true;
				}
			}
			
		}
		else
		{
			// Here we are removing specific apps at the overall level but not updating the folder maps (they weren't touched)
			
			if(0 != (mail & that.mail))
			{
				// This uses the same bit-clearing idiom as the folder bytes: mail 0x07 with the
				// other side at 0x03 leaves 0x04.
				mail ^= mail & that.mail;
				bChangedMainLevel = true;
			}

			if(0 != (calendar & that.calendar))
			{
				calendar ^= calendar & that.calendar;
				bChangedMainLevel = true;
			}
			
			if(0 != (contact & that.contact))
			{
				contact ^= contact & that.contact;
				bChangedMainLevel = true;
			}
			
			if(0 != (journal & that.journal))
			{
				journal ^= journal & that.journal;
				bChangedMainLevel = true;
			}
			
			if(0 != (task & that.task))
			{
				task ^= task & that.task;
				bChangedMainLevel = true;
			}
		}

		// Folder, serviceability and security have no folder rebuild, so their bits are cleared
		// directly whichever branch ran.
		if(0 != (folder & that.folder))
		{
			folder ^= folder & that.folder;
			bChangedMainLevel = true;
		}
		
		if(0 != (serviceability & that.serviceability))
		{
			serviceability ^= serviceability & that.serviceability;
			bChangedMainLevel = true;
		}		
		
		if(0 != (security & that.security))
		{
			security ^= security & that.security;
			bChangedMainLevel = true;
		}		
		
		if(bChangedMainLevel)
		{
			// Phase 4: a content app whose byte reached zero also loses its folder flags and
			// counts.
			if(0 == mail)
			{
				perAppPerFolderFlags.remove((byte) 1);	// just in case not already empty
				perAppPerFolderCounts.remove((byte) 1);
			}
			
			if(0 == calendar)
			{
				perAppPerFolderFlags.remove((byte) 2);
				perAppPerFolderCounts.remove((byte) 2);
			}
			
			if(0 == contact)
			{
				perAppPerFolderFlags.remove((byte) 4);
				perAppPerFolderCounts.remove((byte) 4);
			}
			
			if(0 == journal)
			{
				perAppPerFolderFlags.remove((byte) 8);
				perAppPerFolderCounts.remove((byte) 8);
			}
			
			if(0 == task)
			{
				perAppPerFolderFlags.remove((byte) 16);
				perAppPerFolderCounts.remove((byte) 16);
			}
		}
		
		// Phase 5: every remaining folder byte of a content app is masked down to the bits its app
		// byte still has. Example: with mail now 0x04, a folder at 0x06 becomes 0x04 and a folder
		// at 0x02 is removed along with its count.
		if(bChangedMainLevel)
		{
			// Update the folder flags maps on a per folder and per app basis
			
			Map<String, Byte> mapMailFlags = perAppPerFolderFlags.get((byte) 1);
			Map<String, Integer> mapMailCounts = perAppPerFolderCounts.get((byte) 1);
			
			if(null != mapMailFlags)
			{
				Iterator<Map.Entry<String, Byte>> iterFolders = mapMailFlags.entrySet().iterator();
				
				while(iterFolders.hasNext())
				{
					Map.Entry<String, Byte> entry = iterFolders.next();
					byte existingFolderBytePrimitive = entry.getValue().byteValue();
					byte resultByte = (byte)(existingFolderBytePrimitive & mail);
					
					if(0 == resultByte)
					{
						// Entries are removed and rewritten through the entry-set iterator, which
						// permits editing the map while iterating it.
						iterFolders.remove();
						if(null != mapMailCounts)
						{
							mapMailCounts.remove(entry.getKey());
						}
					}
					else if(existingFolderBytePrimitive != resultByte)
					{
						entry.setValue(resultByte);
					}
				}
			}
			
			Map<String, Byte> mapCalendarFlags = perAppPerFolderFlags.get((byte) 2);
			Map<String, Integer> mapCalendarCounts = perAppPerFolderCounts.get((byte) 2);
			
			if(null != mapCalendarFlags)
			{
				Iterator<Map.Entry<String, Byte>> iterFolders = mapCalendarFlags.entrySet().iterator();
				
				while(iterFolders.hasNext())
				{
					Map.Entry<String, Byte> entry = iterFolders.next();
					byte existingFolderBytePrimitive = entry.getValue().byteValue();
					byte resultByte = (byte)(existingFolderBytePrimitive & calendar);
					
					if(0 == resultByte)
					{
						iterFolders.remove();
						if(null != mapCalendarCounts)
						{
							mapCalendarCounts.remove(entry.getKey());
						}
					}
					else if(existingFolderBytePrimitive != resultByte)
					{
						entry.setValue(resultByte);
					}
				}
			}
			
			Map<String, Byte> mapContactsFlags = perAppPerFolderFlags.get((byte) 4);
			Map<String, Integer> mapContactsCounts = perAppPerFolderCounts.get((byte) 4);
			
			if(null != mapContactsFlags)
			{
				Iterator<Map.Entry<String, Byte>> iterFolders = mapContactsFlags.entrySet().iterator();
				
				while(iterFolders.hasNext())
				{
					Map.Entry<String, Byte> entry = iterFolders.next();
					byte existingFolderBytePrimitive = entry.getValue().byteValue();
					byte resultByte = (byte)(existingFolderBytePrimitive & contact);
					
					if(0 == resultByte)
					{
						iterFolders.remove();
						if(null != mapContactsCounts)
						{
							mapContactsCounts.remove(entry.getKey());
						}
					}
					else if(existingFolderBytePrimitive != resultByte)
					{
						entry.setValue(resultByte);
					}
				}
			}
			
			Map<String, Byte> mapJournalFlags = perAppPerFolderFlags.get((byte) 8);
			Map<String, Integer> mapJournalCounts = perAppPerFolderCounts.get((byte) 8);
			
			if(null != mapJournalFlags)
			{
				Iterator<Map.Entry<String, Byte>> iterFolders = mapJournalFlags.entrySet().iterator();
				
				while(iterFolders.hasNext())
				{
					Map.Entry<String, Byte> entry = iterFolders.next();
					byte existingFolderBytePrimitive = entry.getValue().byteValue();
					byte resultByte = (byte)(existingFolderBytePrimitive & journal);
					
					if(0 == resultByte)
					{
						iterFolders.remove();
						if(null != mapJournalCounts)
						{
							mapJournalCounts.remove(entry.getKey());
						}
					}
					else if(existingFolderBytePrimitive != resultByte)
					{
						entry.setValue(resultByte);
					}
				}
			}
			
			Map<String, Byte> mapTasksFlags = perAppPerFolderFlags.get((byte) 16);
			Map<String, Integer> mapTasksCounts = perAppPerFolderCounts.get((byte) 16);
			
			if(null != mapTasksFlags)
			{
				Iterator<Map.Entry<String, Byte>> iterFolders = mapTasksFlags.entrySet().iterator();
				
				while(iterFolders.hasNext())
				{
					Map.Entry<String, Byte> entry = iterFolders.next();
					byte existingFolderBytePrimitive = entry.getValue().byteValue();
					byte resultByte = (byte)(existingFolderBytePrimitive & task);
					
					if(0 == resultByte)
					{
						iterFolders.remove();
						if(null != mapTasksCounts)
						{
							mapTasksCounts.remove(entry.getKey());
						}
					}
					else if(existingFolderBytePrimitive != resultByte)
					{
						entry.setValue(resultByte);
					}
				}
			}
		}
		
		// True when any flag bit or folder flag entry changed. Count edits from phase 2 alone
		// leave it false.
		return bChangedFolderLevel | bChangedMainLevel;
	}

	/**
	 * @param app
	 * @return
	 */
	public static byte appFromString(String app, Locale userLocale)
	{
		// Matches the locale's app texts case-insensitively. Null or no match returns 0, which no
		// app uses as its code.
		if(null == app)
		{
			return 0;
		}
		else if(app.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_APP_FOLDER, userLocale)))
		{
			return -128;
		}
		else if(app.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_APP_MAIL, userLocale)))
		{
			return 1;
		}
		else if(app.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_APP_CALENDAR, userLocale)))
		{
			return 2;
		}
		else if(app.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_APP_CONTACT, userLocale)))
		{
			return 4;
		}
		else if(app.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_APP_JOURNAL, userLocale)))
		{
			return 8;
		}
		else if(app.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_APP_TASK, userLocale)))
		{
			return 16;
		}
		else if(app.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_APP_SERVICEABILITY, userLocale)))
		{
			return 32;
		}
		else if(app.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_APP_SECURITY, userLocale)))
		{
			return 64;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * @param tssTypeId
	 * @return
	 */
	public static byte appFromTssTypeId(int tssTypeId)
	{
		byte retVal = 0;

		// Only the five content apps map from these type IDs. Any other ID throws
		// IllegalArgumentException.
		switch(tssTypeId)
		{
		case ActionConstants.FIELD_TYPE_EVENT_ID:
			retVal = 2;
			break;
		case ActionConstants.FIELD_TYPE_CONTACT_ID:
			retVal = 4;
			break;
		case ActionConstants.FIELD_TYPE_NOTE_ID:
			retVal = 8;
			break;
		case ActionConstants.FIELD_TYPE_TASK_ID:
			retVal = 16;
			break;
		case ActionConstants.FIELD_TYPE_EMAIL_ID:
			retVal = 1;
			break;
		default:
			throw new IllegalArgumentException(String.format("TSS Type %d not implemented for conversion", Integer.valueOf(tssTypeId)));
		}
		
		return retVal;
	}
	
	/**
	 * @param app
	 * @param appFlags
	 * @return
	 */
	public static boolean isAppFlagsValidForApp (byte app, String appFlags, Locale userLocale)
	{
		// Null is invalid. Otherwise the string is split on the flag-to-flag text, and every piece
		// must be the all text or a flag allowed for this app, or the whole string is invalid.
		if(null == appFlags)
		{
			return false;
		}
		
		String[] flags = appFlags.split(MsgResource.getDeviceMessage(MSG_KEY_FLAG_TO_FLAG_DELIM, userLocale));
		
		if(null == flags)
		{
			return false;
		}
		
		// Allowed pieces: the all text for any app; add, update and delete for folder and the
		// content apps; read/unread and move for mail only; the config and software update flags
		// for serviceability; wipe, lock and banned for security.
		for (String flag : flags) 
		{
			if(null == flag)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_ALL, userLocale)))
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_ADD, userLocale)) && 
					(-128 == app || 1 == app || 2 == app || 
					 4 == app || 8 == app || 16 == app))
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_UPDATE, userLocale)) && 
							(-128 == app || 1 == app || 2 == app || 
							 4 == app || 8 == app || 16 == app))
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_DELETE, userLocale)) && 
							(-128 == app || 1 == app || 2 == app || 
							 4 == app || 8 == app || 16 == app))
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_READ_UNREAD, userLocale)) && 1 == app)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_MOVE, userLocale)) && 1 == app)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_GET, userLocale)) && 32 == app)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_GET_AS, userLocale)) && 32 == app)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_SET, userLocale)) && 32 == app)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_SET_AS, userLocale)) && 32 == app)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_SOFTWARE_UPDATE, userLocale)) && 32 == app)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_WIPE_DEVICE, userLocale)) && 64 == app)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_WIPE_APPS, userLocale)) && 64 == app)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_WIPE_STORAGE_CARD, userLocale)) && 64 == app)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_LOCK, userLocale)) && 64 == app)
			{
				continue;
			}
			else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_BANNED, userLocale)) && 64 == app)
			{
				continue;
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * @param app
	 * @param appFlags
	 * @return
	 */
	public static byte appFlagFromString(byte app, String appFlags, Locale userLocale)
	{
		// appFlags must be non-null, since split is called on it directly. Each piece is checked
		// on its own with isAppFlagsValidForApp, and invalid pieces are skipped rather than
		// failing the whole string.
		byte rv = 0;
		String[] flags = appFlags.split(MsgResource.getDeviceMessage(MSG_KEY_FLAG_TO_FLAG_DELIM, userLocale));
		
		if(null == flags)
		{
			return rv;
		}
		
		for (String flag : flags) 
		{
			if(null == flag)
			{
				continue;
			}
			
			if(isAppFlagsValidForApp(app, flag, userLocale))
			{
				// The all text returns at once, ignoring later pieces but keeping bits from
				// earlier ones. Security gets 1|2|4|8, which leaves out banned (32); any other app
				// gets every bit.
				if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_ALL, userLocale)))
				{
					if(64 == app)
					{
						rv |= 1;
						rv |= 2;
						rv |= 4;
						rv |= 8;
						
						return rv;
					}
					else
					{
						// ORing 0xFFFFFFFF into a byte narrows to all eight bits set, so rv
						// becomes -1.
						rv |= 0xFFFFFFFF;
						
						return rv;
					}
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_ADD, userLocale)))
				{
					// Bit values are reused across families: add, config get and wipe device are
					// all 1. Validity against the app was already checked, so the matched text
					// alone decides the bit.
					rv |= 1;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_UPDATE, userLocale)))
				{
					rv |= 2;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_DELETE, userLocale)))
				{
					rv |= 4;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_READ_UNREAD, userLocale)))
				{
					rv |= 8;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_MOVE, userLocale)))
				{
					rv |= 0x10;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_GET, userLocale)))
				{
					rv |= 1;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_GET_AS, userLocale)))
				{
					rv |= 0x10;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_SET, userLocale)))
				{
					rv |= 2;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_CONFIG_SET_AS, userLocale)))
				{
					rv |= 0x20;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_SOFTWARE_UPDATE, userLocale)))
				{
					rv |= 8;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_WIPE_DEVICE, userLocale)))
				{
					rv |= 1;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_WIPE_APPS, userLocale)))
				{
					rv |= 2;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_WIPE_STORAGE_CARD, userLocale)))
				{
					rv |= 4;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_LOCK, userLocale)))
				{
					rv |= 8;
				}
				else if(flag.equalsIgnoreCase(MsgResource.getDeviceMessage(MSG_KEY_FLAG_BANNED, userLocale)))
				{
					rv |= 0x20;
				}
			}
		}		
		
		return rv;
	}
	
	/**
	 * fromByteArray
	 * 
	 * @param b
	 */
	public static ChangeFlags fromByteArray(byte[] b)
	{
		// b must be non-null, since its length is read here.
		return fromByteArray(b, 0, b.length);
	}

	/**
	 * fromByteArray
	 * 
	 * @param b
	 * @param offset
	 * @param length
	 */
	public static ChangeFlags fromByteArray(byte[] b, int offset, int length)
	{
		// The input is a run of records, each a type byte followed by data. A plain app code is
		// followed by one flag byte, and -64 starts the per-folder section written by toByteArray.
		// Counts are not part of the format, so the result's count map stays empty.
		ChangeFlags cf = new ChangeFlags();

		int i = offset;
		
		try
		{
			while(i < offset+length)
			{
				// An unknown type consumes only its own byte, so the next byte is read as a new
				// type.
				byte type = b[i++];

				switch(type)
				{
					case -128:
						cf.folder = b[i++];
						break;
					case 1:
						cf.mail = b[i++];
						break;
					case 2:
						cf.calendar = b[i++];
						break;
					case 4:
						cf.contact = b[i++];
						break;
					case 8:
						cf.journal = b[i++];
						break;
					case 16:
						cf.task = b[i++];
						break;
					case 32:
						cf.serviceability = b[i++];
						break;
					case 64:
						cf.security = b[i++];
						break;
					// The folder section holds an app count byte, then for each app its code and a
					// two-byte folder count, then for each folder a length byte, that many UTF-8
					// name bytes and a flag byte.
					case -64:	// per app per folder flags
						int appCount = b[i++];
						if(0 < appCount)
						{
							for(int j=0; j<appCount; j++)
							{
								byte app = b[i++];
								
								// toByteArray writes this count high byte first.
								long folderCount = Utilities.read2byteInt(b[i], b[i+1]);
								i += 2;
								
								// Apps with no folders get no map entry, so an empty inner map is
								// never created here.
								if(0 < folderCount)
								{
									Map<String, Byte> folderMap = Collections.synchronizedMap(new HashMap<String, Byte>());
									cf.perAppPerFolderFlags.put(app, folderMap);
									
									for(int k=0; k<folderCount; k++)
									{
										// The length is masked to 0 through 255, so lengths above
										// 127 are not read as negative.
										int nameLen = b[i++] & 0xFF;
										String folderName;
										
										// Folder names are read as UTF-8, the same charset that
										// toByteArray writes them with.
										folderName = new String(b, i, nameLen, "UTF-8");

										i += nameLen;
										
										byte folderByte = b[i++];
										
										folderMap.put(folderName, Byte.valueOf(folderByte));
									}
								}
							}
						}
						break;
					default:
						if(XLog.isLoggable(XLog.WARNING))
						{
							XLog.zIMPLwarning("com.pelrara.sync.push", "ChangeFlags", "fromByteArray", 1423, 0, "Unknown type: " + type);
						}
						break;
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, such as running past the array end on truncated input, is logged. The
			// object is returned with the fields filled so far instead of throwing.
			if(XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.push", "ChangeFlags", "fromByteArray", 1430, 0, "b=" + b + ", offset=" + offset + ", length=" + length + 
						", i=" + i + ", and " + Message.getLoggingStringFromRawBytes(b), e);
			}
			// Just handle it as the current change flags value
		}
		
		return cf;
	}

	/**
	 * toByteArray
	 * 
	 * @param bCombineFolderWithMailAndNoPerFolderInfo
	 * @return
	 */
	public byte[] toByteArray(boolean bCombineFolderWithMailAndNoPerFolderInfo)
	{
		// One (code, flag byte) pair is written for each nonzero app, in the order folder, mail,
		// calendar, contact, journal, task, serviceability, security. The optional -64 folder
		// section that fromByteArray reads comes after the pairs.
		boolean bCombine = bCombineFolderWithMailAndNoPerFolderInfo;
		
		int numApps = 0;
		
		if(bCombine)
		{
			// Combined mode sends folder and mail as a single mail pair, so together they count as
			// one app.
			if(0 != folder || 0 != mail)
			{
				numApps++;
			}
		}
		else
		{
			if(0 != folder)
			{
				numApps++;
			}
			if(0 != mail)
			{
				numApps++;
			}
		}
		
		if(0 != calendar)
		{
			numApps++;
		}
		if(0 != contact)
		{
			numApps++;
		}
		if(0 != journal)
		{
			numApps++;
		}
		if(0 != task)
		{
			numApps++;
		}
		if(0 != serviceability)
		{
			numApps++;
		}
		if(0 != security)
		{
			numApps++;
		}
		
		int appFolderByteCount = 0;
		
		// The folder section takes 2 header bytes (the -64 marker and the app count), 3 per app
		// (code and two-byte folder count), and per folder 1 length byte, the UTF-8 name bytes and
		// 1 flag byte. Example: mail 3, calendar 1 and one mail folder "ab" give 4 pair bytes plus
		// 2+3+4 = 9, or 13 in all.
		if(!bCombine && 0 < numApps && !perAppPerFolderFlags.isEmpty())
		{
			appFolderByteCount++;
			appFolderByteCount++;
			
			Iterator<Byte> iterApps = perAppPerFolderFlags.keySet().iterator();
			
			while(iterApps.hasNext())
			{
				Byte app = iterApps.next();
				appFolderByteCount++;

				Map<String, Byte> mapFolders = perAppPerFolderFlags.get(app);
				appFolderByteCount++;
				
				appFolderByteCount++;
				Iterator<String> iterFolders = mapFolders.keySet().iterator();
				
				while(iterFolders.hasNext())
				{
					String folderID = iterFolders.next();
					byte[] folderIDBytes = folderID.getBytes(Charset.forName("UTF-8"));
					appFolderByteCount++;
					
					for(int k=0; k<folderIDBytes.length; k++)
					{
						appFolderByteCount++;
					}
					
					appFolderByteCount++;
				}
			}
		}
		
		// On overflow, the folder flags are cleared from this object itself, not just left out of
		// the output, and the output falls back to combined mode. Folder counts are kept.
		if(MAX_ARRAY_SIZE < ((numApps*2)+appFolderByteCount))
		{
			if(XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push", "ChangeFlags", "toByteArray", 1534, 0, "folder information was going to exceed the " +
					"max column size of " + MAX_ARRAY_SIZE + " bytes, so folder information is being lost and " +
					"will be rebuilt from this point forward");
			}
			
			perAppPerFolderFlags.clear();
			
			if(!bCombine)
			{
				// With both folder and mail set, they were counted as two pairs. Combined they
				// share one pair, so one is subtracted to size the array exactly.
				if(0 != folder && 0 != mail)	// folder and mail get combined into a single entry now
				{
					numApps--;
				}
				
				bCombine = true;
			}
			
			appFolderByteCount = 0;
		}
		
		byte[] b = new byte[(numApps*2)+appFolderByteCount];	// multiply apps by 2 to handle the appId
		int i = 0;
		
		if(bCombine)
		{
			if(0 != folder || 0 != mail)
			{
				b[i++] = 1;
				// Example: folder 0x02 and mail 0x05 combine into the pair (1, 0x07).
				b[i++] = (byte)(folder | mail);
			}
		}
		else
		{
			if(0 != folder)
			{
				b[i++] = -128;
				b[i++] = folder;
			}
			
			if(0 != mail)
			{
				b[i++] = 1;
				b[i++] = mail;
			}
		}
		
		if(0 != calendar)
		{
			b[i++] = 2;
			b[i++] = calendar;
		}
		
		if(0 != contact)
		{
			b[i++] = 4;
			b[i++] = contact;
		}
		
		if(0 != journal)
		{
			b[i++] = 8;
			b[i++] = journal;
		}
		
		if(0 != task)
		{
			b[i++] = 16;
			b[i++] = task;
		}
		
		if(0 != serviceability)
		{
			b[i++] = 32;
			b[i++] = serviceability;
		}
		
		if(0 != security)
		{
			b[i++] = 64;
			b[i++] = security;
		}
		
		// Add folder identifier map per app if we have folder care information
		if(!bCombine && 0 < numApps && !perAppPerFolderFlags.isEmpty()) 
		{
			b[i++] = -64;
			
			// Apps whose folder map is empty are still written, with a folder count of zero.
			int numFolderApps = perAppPerFolderFlags.keySet().size();
			b[i++] = (byte)numFolderApps;
			
			Iterator<Byte> iterApps = perAppPerFolderFlags.keySet().iterator();
			
			while(iterApps.hasNext())
			{
				Byte app = iterApps.next();
				b[i++] = app.byteValue();

				Map<String, Byte> mapFolders = perAppPerFolderFlags.get(app);
				int appFolderCount = mapFolders.size();
				
				// The folder count takes two bytes, high then low. Example: 300 is written as
				// 0x01, 0x2C.
				b[i++] = (byte) (appFolderCount >> 8);
				b[i++] = (byte) (appFolderCount);

				Iterator<String> iterFolders = mapFolders.keySet().iterator();
				
				while(iterFolders.hasNext())
				{
					String folderID = iterFolders.next();
					byte[] folderIDBytes = folderID.getBytes(Charset.forName("UTF-8"));
					
					// The name length is one byte, which fromByteArray reads back as 0 through
					// 255.
					b[i++] = (byte)folderIDBytes.length;
					
					for(int k=0; k<folderIDBytes.length; k++)
					{
						b[i++] = folderIDBytes[k];
					}
					
					Byte folderByte = mapFolders.get(folderID);
					
					b[i++] = folderByte.byteValue();
				}
			}
		}

		return b;
	}
	
	/**
	 * withRespectToAppsAndFoldersToSync
	 * 
	 * @param appsToSyncSpec
	 * @return
	 */
	public ChangeFlags withRespectToAppsAndFoldersToSync(String appsToSyncSpec, 
			Map<Byte, List<String>> appFolders, boolean bCombineFolderWithMail, 
			byte notificationType, DeviceType deviceType)
	{
		// All edits happen on a copy built through add, which gives it its own inner maps, so this
		// object is left unchanged.
		ChangeFlags cf = new ChangeFlags();

		cf.add(this);
		
		// Any security bits clear every other app byte, leaving only security.
		if(0 != cf.security)
		{
			cf.folder = 0;
			cf.mail = 0;
			cf.calendar = 0;
			cf.contact = 0;
			cf.journal = 0;
			cf.task = 0;
			cf.serviceability = 0;
		}

		// The spec is searched for digit characters: '1' keeps mail, '2' calendar, '3' task, '4'
		// contact and '5' journal, and a null spec drops all five. Without '1', folder is dropped
		// too when it is combined with mail.
		if(null == appsToSyncSpec || appsToSyncSpec.indexOf('1') == -1)
		{
			if(bCombineFolderWithMail)
			{
				cf.folder = 0;
			}
			
			cf.mail = 0;
		}
		else 
		{
			// With a mail folder list, mail is narrowed to the OR of the listed folders' flags,
			// and its folder maps to those folders. An empty list, or a list with no flagged
			// folders, clears mail, while a null list leaves it as is.
			if(0 != cf.mail && null != appFolders) 
			{
				List<String> folderIdList = appFolders.get((byte) 1);
				
				if(null != folderIdList)
				{
					cf.mail = calculateAppFlagFromFolder(cf, (byte) 1, folderIdList);
				}
			}
		}
		
		// An app reduced to zero here loses its folder flags and counts, so the copy keeps no
		// folder detail for apps with no bits.
		if(0 == cf.mail)
		{
			cf.perAppPerFolderFlags.remove((byte) 1);
			cf.perAppPerFolderCounts.remove((byte) 1);
		}

		if(null == appsToSyncSpec || appsToSyncSpec.indexOf('2') == -1)
		{
			cf.calendar = 0;
		}
		else
		{
			if(0 != cf.calendar && null != appFolders) 
			{
				List<String> folderIdList = appFolders.get((byte) 2);
				
				if(null != folderIdList)
				{
					// With a calendar folder list, calendar's folder flags are replaced by one
					// entry keyed "3" that holds the whole calendar byte, whatever the list
					// contains.
					Map<String, Byte> flagsFolderMap = Collections.synchronizedMap(new HashMap<String, Byte>());
					cf.perAppPerFolderFlags.put((byte) 2, flagsFolderMap);
					flagsFolderMap.put(String.valueOf(3), cf.calendar);
				}
			}
		}
		
		if(0 == cf.calendar)
		{
			cf.perAppPerFolderFlags.remove((byte) 2);
			cf.perAppPerFolderCounts.remove((byte) 2);
		}

		// Task and journal are also dropped for a recognised device type that reports no support
		// for them. A null or unrecognised device type keeps them.
		if(null == appsToSyncSpec || appsToSyncSpec.indexOf('3') == -1 || (null != deviceType && !deviceType.isUnrecognizedDevice() && !deviceType.isDeviceThatSupportsTasks()))
		{
			cf.task = 0;
		}
		
		if(0 == cf.task)
		{
			cf.perAppPerFolderFlags.remove((byte) 16);
			cf.perAppPerFolderCounts.remove((byte) 16);
		}

		if(null == appsToSyncSpec || appsToSyncSpec.indexOf('4') == -1)
		{
			cf.contact = 0;
		}
		else
		{
			if(0 != cf.contact && null != appFolders) 
			{
				List<String> folderIdList = appFolders.get((byte) 4);
				
				if(null != folderIdList)
				{
					// As for calendar, but the single entry is keyed "2".
					Map<String, Byte> flagsFolderMap = Collections.synchronizedMap(new HashMap<String, Byte>());
					cf.perAppPerFolderFlags.put((byte) 4, flagsFolderMap);
					flagsFolderMap.put(String.valueOf(2), cf.contact);
				}
			}
		}
		
		if(0 == cf.contact)
		{
			cf.perAppPerFolderFlags.remove((byte) 4);
			cf.perAppPerFolderCounts.remove((byte) 4);
		}

		if(null == appsToSyncSpec || appsToSyncSpec.indexOf('5') == -1 || (null != deviceType && !deviceType.isUnrecognizedDevice() && !deviceType.isDeviceThatSupportsJournal()))
		{
			cf.journal = 0;
		}
		
		if(0 == cf.journal)
		{
			cf.perAppPerFolderFlags.remove((byte) 8);
			cf.perAppPerFolderCounts.remove((byte) 8);
		}
		
		// Clear serviceability bits depending on the notification type
		if (8 == notificationType)
		{
			// A notification type of exactly 8 drops config get and set. A type without bit 8
			// drops the get-as and set-as variants, and other types with bit 8 keep all four. The
			// app spec does not filter serviceability.
			cf.serviceability ^= cf.serviceability & PushConstants.APP_FLAG_CONFIG_GET;
			cf.serviceability ^= cf.serviceability & PushConstants.APP_FLAG_CONFIG_SET;	
		} 
		else if (8 != (8 & notificationType)) 
		{
			cf.serviceability ^= cf.serviceability & PushConstants.APP_FLAG_CONFIG_GET_AS;
			cf.serviceability ^= cf.serviceability & PushConstants.APP_FLAG_CONFIG_SET_AS;  
		}
		
		return cf;
	}
	
	/**
	 * @param cf
	 * @param app
	 * @param folderIdList
	 * @return
	 */
	private byte calculateAppFlagFromFolder(ChangeFlags cf, byte app, List<String> folderIdList)
	{
		// Reads this object's folder maps, not cf's, and returns the OR of the flag bytes of the
		// listed folders that have one. Example: folders {A:1, B:4, C:2} with the list [A, B] give
		// 5.
		byte retByte = 0;

		if(null == cf || null == folderIdList || folderIdList.isEmpty())
		{
			return retByte;
		}
		
		if(perAppPerFolderFlags.isEmpty())
		{
			return retByte;
		}
		
		Map<String, Byte> thisAppMapFolderFlags = perAppPerFolderFlags.get(app);
		
		if(null == thisAppMapFolderFlags || thisAppMapFolderFlags.isEmpty())
		{
			return retByte;
		}
		
		Map<String, Integer> thisAppMapFolderCounts = perAppPerFolderCounts.get(app);
		Map<String, Byte> cfAppMapFlags = Collections.synchronizedMap(new HashMap<String, Byte>());
		Map<String, Integer> cfAppMapCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
		
		Iterator<String> iter = folderIdList.iterator();
		
		while(iter.hasNext())
		{
			String folderKey = iter.next();
			
			Byte b = thisAppMapFolderFlags.get(folderKey);
			
			if(null != b)
			{
				retByte |= b.byteValue();
				cfAppMapFlags.put(folderKey, b);
			}
			
			if(null != thisAppMapFolderCounts)
			{
				Integer i = thisAppMapFolderCounts.get(folderKey);
				
				if(null != i)
				{
					cfAppMapCounts.put(folderKey, i);
				}
			}
		}

		// cf's maps for this app are replaced only when something matched. Otherwise cf keeps its
		// earlier maps, and the caller's zero check then removes them.
		if(!cfAppMapFlags.isEmpty())
		{
			cf.perAppPerFolderFlags.put(app, cfAppMapFlags);
		}

		if(!cfAppMapCounts.isEmpty())
		{
			cf.perAppPerFolderCounts.put(app, cfAppMapCounts);
		}

		return retByte;
	}

	/**
	 * @param app
	 * @param bCombineFolderWithMailAndNoPerFolderInfo
	 */
	public void clearApp(byte app, boolean bCombineFolderWithMailAndNoPerFolderInfo)
	{
		// Zeroes the app byte and, for content apps, removes its folder flags and counts. With
		// combining on, folder and mail are cleared together. Serviceability and security have
		// only their byte cleared.
		switch(app)
		{
		case -128:
			folder = 0;
			
			if(bCombineFolderWithMailAndNoPerFolderInfo)
			{
				mail = 0;
				perAppPerFolderFlags.remove((byte) 1);
				perAppPerFolderCounts.remove((byte) 1);
			}
			break;
		case 1:
			mail = 0;
			perAppPerFolderFlags.remove(app);
			perAppPerFolderCounts.remove(app);
			
			if(bCombineFolderWithMailAndNoPerFolderInfo)
			{
				folder = 0;
			}
			break;
		case 2:
			calendar = 0;
			perAppPerFolderFlags.remove(app);
			perAppPerFolderCounts.remove(app);
			break;
		case 4:
			contact = 0;
			perAppPerFolderFlags.remove(app);
			perAppPerFolderCounts.remove(app);
			break;
		case 8:
			journal = 0;
			perAppPerFolderFlags.remove(app);
			perAppPerFolderCounts.remove(app);
			break;
		case 16:
			task = 0;
			perAppPerFolderFlags.remove(app);
			perAppPerFolderCounts.remove(app);
			break;
		case 32:
			serviceability = 0;
			break;
		case 64:
			security = 0;
			break;
		default:
			if(XLog.isLoggable(XLog.WARNING))
			{
				XLog.zIMPLwarning("com.pelrara.sync.push", "ChangeFlags", "clearApp", 1936, 0, 
						"unknown app: " + app);
			}
			break;
		}
	}

	@Override
	public boolean equals(Object that) 
	{
		// Compares every app byte and both maps by content. appsToSync is not compared, which
		// matches hashCode.
		if(null != that && that instanceof ChangeFlags)
		{
			ChangeFlags thatCF = (ChangeFlags)that;

			return (folder == thatCF.folder &&
						mail == thatCF.mail &&
						calendar  == thatCF.calendar &&
						contact == thatCF.contact &&
						journal == thatCF.journal &&
						task == thatCF.task &&
						serviceability == thatCF.serviceability &&
						security == thatCF.security &&
						perAppPerFolderFlags.equals(thatCF.perAppPerFolderFlags) &&
						perAppPerFolderCounts.equals(thatCF.perAppPerFolderCounts));
		}
		
		return false;
	}

	@Override
	public int hashCode() 
	{
		// Uses the 31-multiplier scheme over the same fields as equals. Bytes are sign-extended,
		// so a byte of 0x80 adds -128.
		int hash = 1;
	    hash = hash * 31 + folder;
	    hash = hash * 31 + mail;
	    hash = hash * 31 + calendar;
	    hash = hash * 31 + contact;
	    hash = hash * 31 + journal;
	    hash = hash * 31 + task;
	    hash = hash * 31 + serviceability;
	    hash = hash * 31 + security;
	    hash = hash * 31 + perAppPerFolderFlags.hashCode();
	    hash = hash * 31 + perAppPerFolderCounts.hashCode();
	    return hash;
	}
}
