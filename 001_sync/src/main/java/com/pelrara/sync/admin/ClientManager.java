package com.pelrara.sync.admin;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.LockTable;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.ClientVersionDelete;
import com.pelrara.sync.db.queries.ClientVersionInsert;
import com.pelrara.sync.db.queries.ClientVersionSelectAllExceptFileImage;
import com.pelrara.sync.db.queries.ClientVersionSelectFileImage;
import com.pelrara.sync.db.queries.ClientVersionUpdateAssignmentList;
import com.pelrara.sync.db.queries.ClientVersionUpdateDefaultState;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.TravelerServerInfo;
import com.pelrara.sync.util.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ClientManager {

	/** 0 indicates that the version is not the default */
	public static final int DEFAULT_STATE_NO = 0;

	/** 1 indicates pending where it needs to wait for all the servers to be at the required level */
	public static final int DEFAULT_STATE_PENDING = 1;

	/** 2 indicates that the version is the default */
	public static final int DEFAULT_STATE_YES = 2;

	public static final String CLIENT_UPDATE_FULL = "FULL";

	public static final String CLIENT_UPDATE_PATCH = "PATCH";

	/**
	 * 100 is for installer on Android devices.
	 */
	public static final int CLIENT_TYPE_ANDROID_INSTALLER = 100;

	/**
	 * 200 is for Android devices. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_ANDROID_SYNC = 200;

	/**
	 * 300 is for installer on Nokia devices.
	 */
	public static final int CLIENT_TYPE_NOKIA_INSTALLER = 300;

	/**
	 * 400 is for Nokia (Symbian 60 v3.0) devices. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_NOKIA_SYNC_S60_3 = 400;

	/**
	 * 401 is for Nokia (Symbian 60 v5.0) devices. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_NOKIA_SYNC_S60_5 = 401;

	/**
	 * 402 is for Nokia (Symbian 3) devices. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_NOKIA_SYNC_S3 = 402;

	/**
	 * 500 is for installer on Windows Mobile devices.
	 */
	public static final int CLIENT_TYPE_WM_INSTALLER = 500;

	/**
	 * 600 is for Windows Mobile PPC Catalan. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_CA = 600;

	/**
	 * 601 is for Windows Mobile PPC Czech. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_CS = 601;

	/**
	 * 602 is for Windows Mobile PPC Danish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_DA = 602;

	/**
	 * 603 is for Windows Mobile PPC German. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_DE = 603;

	/**
	 * 604 is for Windows Mobile PPC Greek. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_EL = 604;

	/**
	 * 605 is for Windows Mobile PPC English. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_EN = 605;

	/**
	 * 606 is for Windows Mobile PPC Spanish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_ES = 606;

	/**
	 * 607 is for Windows Mobile PPC Finnish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_FI = 607;

	/**
	 * 608 is for Windows Mobile PPC French. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_FR = 608;

	/**
	 * 609 is for Windows Mobile PPC Hungarian. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_HU = 609;

	/**
	 * 610 is for Windows Mobile PPC Italian. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_IT = 610;

	/**
	 * 611 is for Windows Mobile PPC Japanese. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_JA = 611;

	/**
	 * 612 is for Windows Mobile PPC Korean. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_KO = 612;

	/**
	 * 613 is for Windows Mobile PPC Norwegian (Bokmal). This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_NB_NO = 613;

	/**
	 * 614 is for Windows Mobile PPC Dutch. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_NL = 614;

	/**
	 * 615 is for Windows Mobile PPC Polish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_PL = 615;

	/**
	 * 616 is for Windows Mobile PPC Portuguese. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_PT = 616;

	/**
	 * 617 is for Windows Mobile PPC Portuguese (Brazil). This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_PT_BR = 617;

	/**
	 * 618 is for Windows Mobile PPC Russian. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_RU = 618;

	/**
	 * 619 is for Windows Mobile PPC Slovak. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_SK = 619;

	/**
	 * 620 is for Windows Mobile PPC Swedish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_SV = 620;

	/**
	 * 621 is for Windows Mobile PPC Turkish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_TR = 621;

	/**
	 * 622 is for Windows Mobile PPC Simplified Chinese. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_ZH_CN = 622;

	/**
	 * 623 is for Windows Mobile PPC Traditional Chinese. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_PPC_ZH_TW = 623;

	/**
	 * 650 is for Windows Mobile SP Catalan. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_CA = 650;

	/**
	 * 651 is for Windows Mobile SP Czech. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_CS = 651;

	/**
	 * 652 is for Windows Mobile SP Danish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_DA = 652;

	/**
	 * 653 is for Windows Mobile SP German. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_DE = 653;

	/**
	 * 654 is for Windows Mobile SP Greek. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_EL = 654;

	/**
	 * 655 is for Windows Mobile SP English. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_EN = 655;

	/**
	 * 656 is for Windows Mobile SP Spanish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_ES = 656;

	/**
	 * 657 is for Windows Mobile SP Finnish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_FI = 657;

	/**
	 * 658 is for Windows Mobile SP French. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_FR = 658;

	/**
	 * 659 is for Windows Mobile SP Hungarian. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_HU = 659;

	/**
	 * 660 is for Windows Mobile SP Italian. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_IT = 660;

	/**
	 * 661 is for Windows Mobile SP Japanese. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_JA = 661;

	/**
	 * 662 is for Windows Mobile SP Korean. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_KO = 662;

	/**
	 * 663 is for Windows Mobile SP Norwegian (Bokmal). This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_NB_NO = 663;

	/**
	 * 664 is for Windows Mobile SP Dutch. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_NL = 664;

	/**
	 * 665 is for Windows Mobile SP Polish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_PL = 665;

	/**
	 * 666 is for Windows Mobile SP Portuguese. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_PT = 666;

	/**
	 * 667 is for Windows Mobile SP Portuguese (Brazil). This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_PT_BR = 667;

	/**
	 * 668 is for Windows Mobile SP Russian. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_RU = 668;

	/**
	 * 669 is for Windows Mobile SP Slovak. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_SK = 669;

	/**
	 * 670 is for Windows Mobile SP Swedish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_SV = 670;

	/**
	 * 671 is for Windows Mobile SP Turkish. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_TR = 671;

	/**
	 * 672 is for Windows Mobile SP Simplified Chinese. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_ZH_CN = 672;

	/**
	 * 673 is for Windows Mobile SP Traditional Chinese. This is the actual Traveler client.
	 */
	public static final int CLIENT_TYPE_WM_SYNC_6_SP_ZH_TW = 673;

	/**
	 * Filled only by the reflection block below; getClientTypes returns them for the group
	 * aliases.
	 */
	private static final List<Integer> listClientTypes_NOKIA_SYNC = new ArrayList<Integer>();

	private static final List<Integer> listClientTypes_WM_SYNC = new ArrayList<Integer>();

	private static final List<Integer> listClientTypes_WM_SYNC_6_PPC = new ArrayList<Integer>();

	private static final List<Integer> listClientTypes_WM_SYNC_6_SP = new ArrayList<Integer>();

	/**
	 * The mapping from ways to refer to a client type that
	 * are valid from the command line and the client type ID.
	 */
	public static final Map<String, Integer> mapDisplayNamesToClientTypes = new HashMap<String, Integer>();

	/**
	 * The mapping from a client type ID used internally
	 * to the way it is displayed to customers.
	 */
	public static final Map<Integer, String> mapClientTypesToDisplayNames = new HashMap<Integer, String>();

	/**
	 * The mapping from a client type ID used internally
	 * to the file name for that platform.
	 */
	public static final Map<Integer, String> mapClientTypesToFileNames = new HashMap<Integer, String>();

	/**
	 * The mapping from a default state used internally
	 * to the way it is displayed to customers.
	 */
	public static final Map<Integer, String> mapDefaultStatesToDisplayNames = new HashMap<Integer, String>();

	/**
	 * Data directories for client downloads
	 */
	public static final String DIR_TRAVELER_CLIENTS = "/travelerclients";
	/**
	 * Pre-migration directory names. migrateFiles moves their contents into DIR_INSTALLER and
	 * DIR_TRAVELER, and loadMap removes the same names under the html traveler directory.
	 */
	public static final String DIR_INSTALLER_OLD_8 = "/LotusInstaller";
	public static final String DIR_TRAVELER_OLD_8 = "/LotusTraveler";
	public static final String DIR_INSTALLER = "/Installer";
	public static final String DIR_TRAVELER = "/Traveler";
	public static final String DIR_ANDROID = "/android";
	public static final String DIR_NOKIA = "/nokia";
	public static final String DIR_WM = "/wm";

	/**
	 * Return codes from the delete, promote, addAssignment, removeAssignment, and setAssignment methods.
	 */
	public static final int RC_SUCCESS = 0;
	/**
	 * delete and promote return these codes. When several conditions occur across client types,
	 * each method picks one by its own precedence, so read the precedence in that method.
	 */
	public static final int RC_SUCCESS_NO_CHANGE = 1;
	public static final int RC_INVALID_CLIENT_TYPE = -1;
	public static final int RC_INVALID_VERSION = -2;
	public static final int RC_INVALID_USER_OR_GROUP = -3;
	public static final int RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND = -4;
	public static final int RC_DELETE_DEFAULT_NOT_ALLOWED = -5;
	public static final int RC_PROMOTE_PROHIBITED_BY_VERSIONS = -6;

	public static final String MOBILE_INSTALLER_KEY_APP_NAME = "AppName";
	public static final String MOBILE_INSTALLER_KEY_DOWNLOAD_LINK = "DownloadLink";
	public static final String MOBILE_INSTALLER_KEY_VERSION = "Version";
	public static final String MOBILE_INSTALLER_KEY_LMI_APP_CONFIG_FILE = "LMIAppConfigFile";

	public static final String MOBILE_INSTALLER_VALUE_APP_NAME_LMI = "Lotus Installer";
	public static final String MOBILE_INSTALLER_VALUE_APP_NAME_LNT = "Lotus Traveler";
	public static final String MOBILE_INSTALLER_VALUE_LMI_APP_CONFIG_FILE = "traveler.properties";

	static {
		mapDefaultStatesToDisplayNames.put(Integer.valueOf(DEFAULT_STATE_NO), "NO");
		mapDefaultStatesToDisplayNames.put(Integer.valueOf(DEFAULT_STATE_PENDING), "PENDING");
		mapDefaultStatesToDisplayNames.put(Integer.valueOf(DEFAULT_STATE_YES), "YES");
	}

	static {
		// Builds the name and ID tables by reflection, so any new public static final int whose
		// name starts with CLIENT_TYPE_ is registered here without further edits. Java runs static
		// initializers in textual order, so the lists and maps declared above already exist when
		// this block runs.
		int mask = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;
		// Find all field names declared with the given visibility
		// and add them to the mapping
		Field[] fields = ClientManager.class.getDeclaredFields();
		for (Field element : fields) {
			int modif = element.getModifiers();
			if ((modif & mask) == mask) {
				if (element.getType() == int.class &&
						element.getName().startsWith("CLIENT_TYPE_")) {
					try {
						// Index 12 is the length of the "CLIENT_TYPE_" prefix, so
						// CLIENT_TYPE_WM_SYNC_6_PPC_EN gives the display name WM_SYNC_6_PPC_EN.
						// Command-line type names are exactly these suffixes.
						String name = element.getName().substring(12);
						mapDisplayNamesToClientTypes.put(name, element.getInt(null));
						mapClientTypesToDisplayNames.put(element.getInt(null), name);
						// The group lists come from substrings of the display name, so renaming a
						// constant can move it into or out of the NOKIA_SYNC, WM_SYNC,
						// WM_SYNC_6_PPC and WM_SYNC_6_SP groups that getClientTypes offers.
						// Installer types contain none of these substrings and join no group.
						if (name.contains("NOKIA_SYNC")) {
							listClientTypes_NOKIA_SYNC.add(element.getInt(null));
						} else if (name.contains("WM_SYNC")) {
							listClientTypes_WM_SYNC.add(element.getInt(null));
							// Every WM_SYNC_6_PPC or WM_SYNC_6_SP type is also added to the wider
							// WM_SYNC list above.
							if (name.contains("WM_SYNC_6_PPC")) {
								listClientTypes_WM_SYNC_6_PPC.add(element.getInt(null));
							} else if (name.contains("WM_SYNC_6_SP")) {
								listClientTypes_WM_SYNC_6_SP.add(element.getInt(null));
							}
						}
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager",
									"<init>", 310, 0,
									"an exception has occur while "
									+ "setting the client type name "
									+ "to ids and ids to client type maps", e);
						}
					}
				}
			}
		}
	}

	static {
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_ANDROID_INSTALLER), "LotusInstaller.apk");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_NOKIA_INSTALLER), "LotusInstaller.sisx");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_INSTALLER), "LotusInstaller.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_ANDROID_SYNC), "NotesTraveler.apk");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_NOKIA_SYNC_S60_3), "LotusTraveler_S60_3.0.sisx");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_NOKIA_SYNC_S60_5), "LotusTraveler_S60_5.0.sisx");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_NOKIA_SYNC_S3), "LotusTraveler_S3.sisx");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_CA), "LotusTravelerWM6_ca.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_CS), "LotusTravelerWM6_cs.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_DA), "LotusTravelerWM6_da.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_DE), "LotusTravelerWM6_de.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_EL), "LotusTravelerWM6_el.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_EN), "LotusTravelerWM6_en.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_ES), "LotusTravelerWM6_es.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_FI), "LotusTravelerWM6_fi.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_FR), "LotusTravelerWM6_fr.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_HU), "LotusTravelerWM6_hu.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_IT), "LotusTravelerWM6_it.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_JA), "LotusTravelerWM6_ja.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_KO), "LotusTravelerWM6_ko.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_NB_NO), "LotusTravelerWM6_nb_NO.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_NL), "LotusTravelerWM6_nl.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_PL), "LotusTravelerWM6_pl.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_PT), "LotusTravelerWM6_pt.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_PT_BR), "LotusTravelerWM6_pt_BR.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_RU), "LotusTravelerWM6_ru.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_SK), "LotusTravelerWM6_sk.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_SV), "LotusTravelerWM6_sv.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_TR), "LotusTravelerWM6_tr.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_ZH_CN), "LotusTravelerWM6_zh_CN.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_PPC_ZH_TW), "LotusTravelerWM6_zh_TW.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_CA), "LotusTravelerWM6SP_ca.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_CS), "LotusTravelerWM6SP_cs.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_DA), "LotusTravelerWM6SP_da.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_DE), "LotusTravelerWM6SP_de.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_EL), "LotusTravelerWM6SP_el.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_EN), "LotusTravelerWM6SP_en.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_ES), "LotusTravelerWM6SP_es.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_FI), "LotusTravelerWM6SP_fi.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_FR), "LotusTravelerWM6SP_fr.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_HU), "LotusTravelerWM6SP_hu.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_IT), "LotusTravelerWM6SP_it.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_JA), "LotusTravelerWM6SP_ja.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_KO), "LotusTravelerWM6SP_ko.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_NB_NO), "LotusTravelerWM6SP_nb_NO.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_NL), "LotusTravelerWM6SP_nl.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_PL), "LotusTravelerWM6SP_pl.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_PT), "LotusTravelerWM6SP_pt.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_PT_BR), "LotusTravelerWM6SP_pt_BR.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_RU), "LotusTravelerWM6SP_ru.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_SK), "LotusTravelerWM6SP_sk.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_SV), "LotusTravelerWM6SP_sv.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_TR), "LotusTravelerWM6SP_tr.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_ZH_CN), "LotusTravelerWM6SP_zh_CN.armV4I.cab");
		mapClientTypesToFileNames.put(Integer.valueOf(ClientManager.CLIENT_TYPE_WM_SYNC_6_SP_ZH_TW), "LotusTravelerWM6SP_zh_TW.armV4I.cab");
	}

	/**
	 * One known client version for one client type. It comes from a DB row, from a version
	 * directory on disk, or both, and isInDB and localFile record which. The lists in the map are
	 * kept sorted with compare.
	 */
	protected class VersionInfo
	implements Comparator<VersionInfo> {

		/**
		 * They should be of this form: 1.2.3.4.<buildId>;
		 */
		String version = null;

		String assignmentList = null;

		int defaultState = DEFAULT_STATE_NO;

		File localFile = null;

		boolean isInDB = false;

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "VersionInfo: version=" + version
			+ ", defaultState=" + ClientManager.mapDefaultStatesToDisplayNames.get(Integer.valueOf(defaultState))
			+ ", localFile=" + localFile + ", inDB=" + isInDB + " and assignmentList=" + assignmentList;
		}

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		/**
		 * Used for sorting. null is always last and otherwise 2 entries are compared
		 * by their versions.
		 */
		@Override
		public int compare(VersionInfo vi1, VersionInfo vi2) {
			// Null entries and null versions sort last. In both cases two nulls compare as equal.
			if (null == vi1) {
				if (null == vi2) {
					return 0;
				}

				return 1;
			} else if (null == vi2) {
				return -1;
			}

			if (null == vi1.version) {
				if (null == vi2.version) {
					return 0;
				}

				return 1;
			} else if (null == vi2.version) {
				return -1;
			}

			/*
			 * Sort the versions by comparing their version numbers - they are
			 * broken at the last dot to separate build ids such as a00123456789.
			 */
			int indexLastDot1 = vi1.version.lastIndexOf('.');
			int indexLastDot2 = vi2.version.lastIndexOf('.');

			// Both versions need a dot that is not the last character. Otherwise there is no build
			// id to pass on.
			if (-1 != indexLastDot1
					&& (indexLastDot1 + 1) < vi1.version.length()
					&& -1 != indexLastDot2
					&& (indexLastDot2 + 1) < vi2.version.length()) {
				return Version.versionCompareExtended(
						vi1.version.substring(0, indexLastDot1),
						vi1.version.substring(indexLastDot1 + 1),
						vi2.version.substring(0, indexLastDot2),
						vi2.version.substring(indexLastDot2 + 1));
			}

			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.admin", "ClientManager$VersionInfo", "compare",
						260, 0, vi1 + " or " + vi2 + " has a malformed version");
			}

			// Malformed versions compare as equal. Collections.sort is stable, so such entries
			// keep the order in which they were added.
			return 0;
		}

	}

	/**
	 * The Map (sync'd thread-safe) from the client type to the list of available versions
	 * for that client type, sorted by version. Each entry contains the version, the assignment
	 * list (users or groups separated by commas), the default state (yes, no, or pending),
	 * the local file and whether the version is stored in the DB.
	 */
	private final Map<Integer, List<VersionInfo>> mapTypeToVersionInfoList =
		Collections.synchronizedMap(
				new HashMap<Integer, List<VersionInfo>>());

	// ****************
	// Singleton Design Pattern Methods
	// ****************

	/**
	 * Use a private constructor to prevent instantiation.
	 */
	private ClientManager() {
	}

	/**
	 * Use a private static instance to prevent multiple instances.
	 */
	private static final ClientManager instance =
		new ClientManager();

	/**
	 * Return the static instance of this class that is shared across all instances.
	 * @return the single instance of this class
	 */
	public static ClientManager getInstance() {
		return instance;
	}

	// ****************
	// ClientManager Methods
	// ****************

	/**
	 * Loads the available client versions at startup.
	 * @return true if there is a change for the status command to redisplay
	 */
	public boolean startup() {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "ClientManager", "startup", 400, 0);
		}

		// Clear the MainTask initialization status message
		MainTaskUtil.setInitializationStatusMessage(null, true);

		// Passing null makes loadMap use the configured update option.
		boolean isChanged = loadMap(null);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
					"startup", 403, 0, "isChanged=" + isChanged);
		}

		return isChanged;
	}

	/**
	 * Clears the in-memory map of client versions.
	 */
	public void shutdown(long msTimeToWait) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "ClientManager",
					"shutdown", 416, 0, "Wait up to " + msTimeToWait + "ms");
		}

		// msTimeToWait is only logged. The clear does not wait.
		long timeStart = System.currentTimeMillis();

		// After this the map is empty until loadMap runs again, and getClientVersion returns null
		// for every type.
		synchronized (mapTypeToVersionInfoList) {
			mapTypeToVersionInfoList.clear();
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager", "shutdown",
					422, 0, "Wait up to " + msTimeToWait + "ms",
					"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
		}
	}

	/**
	 * Prints the available client versions to the command output stream.
	 * @param tellCmd
	 * @param clientTypeStr
	 * @param isVerbose
	 */
	public void printStatus(AbstractAddinCommand tellCmd, String clientTypeStr, boolean isVerbose) {
		if (isVerbose) {
			tellCmd.printMessage("########## ClientManager (" + new Date() + ") ##########");
			tellCmd.printMessage("Description: List of the client versions that are available to be installed on a device of a particular type.");
			tellCmd.printMessage("             Version - the version number (matches the directory name and the About panel on the device).");
			tellCmd.printMessage("             DefaultState - 0 (not default), 1 (will be promoted to be the default client once all the servers are on a version that can support this client), or 2 (yes, default).");
			tellCmd.printMessage("             LocalFile - file location on the local file system.");
			tellCmd.printMessage("             InDB - Whether or not the data is stored in the database (should be true).");
			tellCmd.printMessage("             AssignmentList - List of users or groups to which the client version applies.  * indicates the default which is any user not explicitly specified..");
		} else {
			tellCmd.printMessage("Client Type         Version                Default Assignment");
			tellCmd.printMessage("------------------- ---------------------- ------- ----------");
		}

		tellCmd.flushOutputStream();

		synchronized (mapTypeToVersionInfoList) {
			List<Integer> clientTypeList = new ArrayList<Integer>();

			// Null, empty or "*" lists every type that has an entry in the map. A named type with
			// no entry still prints in verbose mode, as null.
			if (null == clientTypeStr
					|| clientTypeStr.isEmpty()
					|| "*".equals(clientTypeStr)) {
				clientTypeList.addAll(mapTypeToVersionInfoList.keySet());
			} else {
				// Unknown names give an empty list, so nothing is printed after the header.
				clientTypeList.addAll(getClientTypes(clientTypeStr));
			}

			try {
				// Sorting Integer keys gives ascending client type IDs in the output.
				Collections.sort(clientTypeList);
			} catch (Exception e) {
				String msg = "Exception sorting the keys, so the output will be unsorted";

				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.admin", "ClientManager", "printStatus",
							474, 0,
							"Exception sorting the keys, so the output will be unsorted", e);
				}

				tellCmd.printMessage(msg);
			}

			Iterator<Integer> iterClientTypes = clientTypeList.iterator();

			while (iterClientTypes.hasNext()) {
				Integer clientType = iterClientTypes.next();

				List<VersionInfo> listVersionInfo =
					mapTypeToVersionInfoList.get(clientType);

				if (isVerbose) {
					tellCmd.printMessage(mapClientTypesToDisplayNames.get(clientType)
							+ " (" + clientType + "): " + listVersionInfo);
				} else if (null != listVersionInfo) {
					// Print one line for each VersionInfo in the list -
					// displaying client type display name (left justify with spaces to 20 chars wide),
					// version, default indicator, assignment list.
					Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

					while (iterVersionInfo.hasNext()) {
						VersionInfo versionInfo = iterVersionInfo.next();

						StringBuilder sbMsg = new StringBuilder(256);

						sbMsg.append(StringUtil.getStringWithFixedLength(
								mapClientTypesToDisplayNames.get(clientType),
								20, true, ' '));
						sbMsg.append(StringUtil.getStringWithFixedLength(
								versionInfo.version, 22, true, ' '));
						sbMsg.append(' ');
						sbMsg.append(StringUtil.getStringWithFixedLength(
								mapDefaultStatesToDisplayNames.get(Integer.valueOf(versionInfo.defaultState)),
								7, true, ' '));

						// Null and empty assignment lists both print as None.
						if (null != versionInfo.assignmentList
								&& !versionInfo.assignmentList.isEmpty()) {
							sbMsg.append(' ');
							sbMsg.append(versionInfo.assignmentList);
						} else {
							sbMsg.append(" None");
						}

						tellCmd.printMessage(sbMsg.toString());
					}
				}
			}
		}
	}

	/**
	 * This method loads the map object with the available clients from the DB and the file system.
	 * It then synchronizes the DB and the file system by storing files not in the DB in the DB and
	 * deleting files from the file system that are not in the DB.  It will also auto promote files
	 * if default is PENDING and the file type is capable.
	 * @param updateOption optional update option (FULL or PATCH); if null, the configured option is used
	 * @return true if anything has changed, otherwise, false
	 */
	public boolean loadMap(String updateOption) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "ClientManager", "loadMap", 531, 0,
					"isHADR=" + HADRUtil.isHADR());
		}

		long timeStart = System.currentTimeMillis();

		// Do a one-time delete of the VersionInfo.txt file
		File fVersionInfoDotText = new File(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString()
				+ "/" + "client/VersionInfo.txt");

		if (fVersionInfoDotText.exists()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "ClientManager", "loadMap", 539, 0, "Deleting old file: " + fVersionInfoDotText);
			}

			fVersionInfoDotText.delete();
		}

		// The old directories directly under the html traveler directory are removed outright. The
		// old ones under travelerclients are migrated instead.
		File fOldLMI = new File(Configuration.NTS_DIR_DOMINO_HTML.getString() + "/traveler" + DIR_INSTALLER_OLD_8);

		if (fOldLMI.exists()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "ClientManager", "loadMap", 546, 0, "Deleting old directory: " + fOldLMI);
			}

			FileUtils.deleteDir(fOldLMI);
		}

		File fOldLNT = new File(Configuration.NTS_DIR_DOMINO_HTML.getString() + "/traveler" + DIR_TRAVELER_OLD_8);

		if (fOldLNT.exists()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "ClientManager", "loadMap", 553, 0, "Deleting old directory: " + fOldLNT);
			}

			FileUtils.deleteDir(fOldLNT);
		}

		// Migration runs before the map is built so that addFilesToMap sees files in their new
		// directories and under their new Android name.
		migrateFiles();

		boolean isChanged = false;

		// The map monitor is taken before the DB table lock and held across the whole reload, so
		// no lookup sees a half-built map.
		synchronized (mapTypeToVersionInfoList) {
			try {
				// Get a global lock on the CLIENT_VERSIONS table
				if (HADRUtil.isHADR()) {
					// Start a transaction.
					TransactionManager.startTransaction();
				}

				if (HADRUtil.isHADR()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "ClientManager", "loadMap",
								572, 0, "Requesting CLIENT_VERSIONS table lock...");
					}

					LockTable.execute("CLIENT_VERSIONS");

					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "ClientManager", "loadMap",
								574, 0, "CLIENT_VERSIONS table lock acquired");
					}
				}

				// The map is rebuilt from scratch. DB rows are added first so that addFilesToMap
				// can attach local files to existing entries instead of creating duplicates.
				mapTypeToVersionInfoList.clear();

				int countClientInDB = addDBToMap();

				addFilesToMap();

				String ntsClientUpdate = updateOption;

				if (null == updateOption) {
					ntsClientUpdate = Configuration.NTS_CLIENT_UPDATE.getString();
				}

				// With an empty table, FULL is forced so that every file on disk is stored. In any
				// other mode, deleteFilesNotInDB below would delete those files.
				if (1 > countClientInDB) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin", "ClientManager", "loadMap",
								591, 0,
								"There are no clients in the database, so the database will be reloaded from the local file system.");
					}

					ntsClientUpdate = CLIENT_UPDATE_FULL;
				}

				// A value other than FULL or PATCH stores nothing. Files not in the DB are then
				// deleted by deleteFilesNotInDB.
				if (CLIENT_UPDATE_FULL.equalsIgnoreCase(ntsClientUpdate)) {
					// Files not in the DB are stored as pending, so that autoPromote can promote them
					isChanged = storeMissingFilesInDB(ClientManager.DEFAULT_STATE_PENDING);
				} else if (CLIENT_UPDATE_PATCH.equalsIgnoreCase(ntsClientUpdate)) {
					isChanged = storeMissingFilesInDB(ClientManager.DEFAULT_STATE_NO);
				}

				// The update option applies to one load only. It is reset after use so later loads
				// do not store files again.
				Configuration.NTS_CLIENT_UPDATE.setToDefaultValue();

				// The order matters. Storing first lets autoPromote act on rows that were just
				// added as PENDING. Deleting after storing removes only files that could not be
				// stored. Writing files from the DB last restores any that are still missing.
				isChanged |= autoPromote();
				isChanged |= deleteFilesNotInDB();
				isChanged |= storeMissingFilesInFileSystem();

				// Now release the global lock on the CLIENT_VERSIONS table
				LockTable.unlock();
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.admin", "ClientManager",
							"loadMap", 618, 0, e);
				}
			} finally {
				// The transaction is committed even after a failure, so the work that completed
				// before the exception is kept.
				if (HADRUtil.isHADR()) {
					try {
						// Commit the transaction.
						TransactionManager.commitTransaction();
					} catch (PersistenceException e) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.admin", "ClientManager",
									"loadMap", 630, 0, e);
						}
					}
				}
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
					"loadMap", 636, 0, "isHADR=" + HADRUtil.isHADR(), "isChanged=" + isChanged,
					"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
		}

		return isChanged;
	}

	/**
	 * Reloads the map from the DB only and synchronizes the file system with it.
	 * Used by JUnit tests.
	 */
	void loadMapFromDBOnly_JUnitOnly()
	throws PersistenceException {
		// Same reload as loadMap, without the file scan or migration, so only DB rows are in the
		// map. Every local file that is missing is written back from the DB.
		synchronized (mapTypeToVersionInfoList) {
			mapTypeToVersionInfoList.clear();

			addDBToMap();
			autoPromote();

			deleteFilesNotInDB();
			storeMissingFilesInFileSystem();
		}
	}

	/**
	 * Any type not named here, including all WM sync types and unknown IDs, gets the WM traveler
	 * directory.
	 */
	String getDirBase(int clientType) {
		if (CLIENT_TYPE_ANDROID_INSTALLER == clientType) {
			return Configuration.NTS_DIR_DOMINO_HTML.getString()
			+ DIR_TRAVELER_CLIENTS + DIR_INSTALLER + DIR_ANDROID;
		} else if (CLIENT_TYPE_NOKIA_INSTALLER == clientType) {
			return Configuration.NTS_DIR_DOMINO_HTML.getString()
			+ DIR_TRAVELER_CLIENTS + DIR_INSTALLER + DIR_NOKIA;
		} else if (CLIENT_TYPE_WM_INSTALLER == clientType) {
			return Configuration.NTS_DIR_DOMINO_HTML.getString()
			+ DIR_TRAVELER_CLIENTS + DIR_INSTALLER + DIR_WM;
		} else if (CLIENT_TYPE_ANDROID_SYNC == clientType) {
			return Configuration.NTS_DIR_DOMINO_HTML.getString()
			+ DIR_TRAVELER_CLIENTS + DIR_TRAVELER + DIR_ANDROID;
		} else if (CLIENT_TYPE_NOKIA_SYNC_S60_3 == clientType
				|| CLIENT_TYPE_NOKIA_SYNC_S60_5 == clientType
				|| CLIENT_TYPE_NOKIA_SYNC_S3 == clientType) {
			return Configuration.NTS_DIR_DOMINO_HTML.getString()
			+ DIR_TRAVELER_CLIENTS + DIR_TRAVELER + DIR_NOKIA;
		}

		return Configuration.NTS_DIR_DOMINO_HTML.getString()
		+ DIR_TRAVELER_CLIENTS + DIR_TRAVELER + DIR_WM;
	}

	/**
	 * Loads the client versions stored in the DB (without their file images) into the map.
	 * @return the number of rows in the DB
	 * @throws PersistenceException
	 */
	private int addDBToMap()
	throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "ClientManager", "addDBToMap", 709, 0);
		}

		List<ClientVersionSelectAllExceptFileImage.ResultRow> rrs =
			ClientVersionSelectAllExceptFileImage.getArrayList();

		// Matching of versions ignores case. A row whose version differs from an existing entry
		// only by case updates that entry instead of adding a new one.
		for (ClientVersionSelectAllExceptFileImage.ResultRow result : rrs) {
			List<VersionInfo> listVersionInfo =
				mapTypeToVersionInfoList.get(result.clientType);

			VersionInfo versionInfo = new VersionInfo();

			boolean bAlreadyExistsInList = false;

			if (null != listVersionInfo) {
				Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

				while (iterVersionInfo.hasNext() && !bAlreadyExistsInList) {
					VersionInfo vInfo = iterVersionInfo.next();

					if (vInfo.version.equalsIgnoreCase(result.version)) {
						bAlreadyExistsInList = true;

						versionInfo = vInfo;
					}
				}
			} else {
				listVersionInfo = new ArrayList<VersionInfo>();

				mapTypeToVersionInfoList.put(result.clientType, listVersionInfo);
			}

			versionInfo.version = result.version;
			versionInfo.assignmentList = result.assignmentList;
			versionInfo.defaultState = result.defaultState;
			// The expected path, for example
			// <html>/travelerclients/Traveler/android/9.0.0.0.x/NotesTraveler.apk. It is set even
			// when the file does not exist, so later steps know where to write it.
			versionInfo.localFile = new File(getDirBase(result.clientType)
					+ "/" + result.version + "/"
					+ mapClientTypesToFileNames.get(Integer.valueOf(result.clientType)));
			versionInfo.isInDB = true;

			if (!bAlreadyExistsInList) {
				listVersionInfo.add(versionInfo);

				// The list is sorted after each insert so it stays ordered by version.
				sortVersionInfoList(listVersionInfo);
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
					"addDBToMap", 758, 0, "Number of rows in the DB=" + rrs.size());
		}

		// The return value counts DB rows, including rows that were merged into existing entries.
		return rrs.size();
	}

	/**
	 * Moves the client files from the old directory layout to the new one and
	 * renames old Android traveler files.
	 * @return true if old files existed, false otherwise
	 */
	private boolean migrateFiles() {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "ClientManager", "migrateFiles", 767, 0);
		}

		boolean oldFilesExisted = false;

		// Move installer files from LotusInstaller to Installer for Android
		File fOldInstallerAndroid = new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
				+ DIR_TRAVELER_CLIENTS + DIR_INSTALLER_OLD_8 + DIR_ANDROID);

		if (fOldInstallerAndroid.exists()) {
			oldFilesExisted = true;

			// moveFiles copies into the new layout. The delete of the emptied directory that
			// follows fails quietly if anything is left in it, so no data is lost.
			FileUtils.moveFiles(fOldInstallerAndroid,
					new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
							+ DIR_TRAVELER_CLIENTS + DIR_INSTALLER + DIR_ANDROID),
							null, true, 0L);

			// This delete should fail if there are any files still in the directory.
			fOldInstallerAndroid.delete();
		}

		// Move installer files from LotusInstaller to Installer for Nokia
		File fOldInstallerNokia = new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
				+ DIR_TRAVELER_CLIENTS + DIR_INSTALLER_OLD_8 + DIR_NOKIA);

		if (fOldInstallerNokia.exists()) {
			oldFilesExisted = true;

			FileUtils.moveFiles(fOldInstallerNokia,
					new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
							+ DIR_TRAVELER_CLIENTS + DIR_INSTALLER + DIR_NOKIA),
							null, true, 0L);

			// This delete should fail if there are any files still in the directory.
			fOldInstallerNokia.delete();
		}

		// Move installer files from LotusInstaller to Installer for Windows Mobile
		File fOldInstallerWM = new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
				+ DIR_TRAVELER_CLIENTS + DIR_INSTALLER_OLD_8 + DIR_WM);

		if (fOldInstallerWM.exists()) {
			oldFilesExisted = true;

			FileUtils.moveFiles(fOldInstallerWM,
					new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
							+ DIR_TRAVELER_CLIENTS + DIR_INSTALLER + DIR_WM),
							null, true, 0L);

			// This delete should fail if there are any files still in the directory.
			fOldInstallerWM.delete();
		}

		// This delete should fail if there are any files still in the directory.
		File fOldInstallerDir = new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
				+ DIR_TRAVELER_CLIENTS + DIR_INSTALLER_OLD_8);

		// The parent old directory is deleted only when it is empty. File.delete does not remove
		// non-empty directories.
		if (fOldInstallerDir.exists()) {
			fOldInstallerDir.delete();
		}

		// Move traveler files from LotusTraveler to Traveler for Android
		File fOldTravelerAndroid = new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
				+ DIR_TRAVELER_CLIENTS + DIR_TRAVELER_OLD_8 + DIR_ANDROID);
		File fNewTravelerAndroid = new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
				+ DIR_TRAVELER_CLIENTS + DIR_TRAVELER + DIR_ANDROID);

		if (fOldTravelerAndroid.exists()) {
			oldFilesExisted = true;

			FileUtils.moveFiles(fOldTravelerAndroid, fNewTravelerAndroid,
					null, true, 0L);

			// This delete should fail if there are any files still in the directory.
			fOldTravelerAndroid.delete();
		}

		// Move traveler files from LotusTraveler to Traveler for Nokia
		File fOldTravelerNokia = new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
				+ DIR_TRAVELER_CLIENTS + DIR_TRAVELER_OLD_8 + DIR_NOKIA);

		if (fOldTravelerNokia.exists()) {
			oldFilesExisted = true;

			FileUtils.moveFiles(fOldTravelerNokia,
					new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
							+ DIR_TRAVELER_CLIENTS + DIR_TRAVELER + DIR_NOKIA),
							null, true, 0L);

			// This delete should fail if there are any files still in the directory.
			fOldTravelerNokia.delete();
		}

		// Move traveler files from LotusTraveler to Traveler for Windows Mobile
		File fOldTravelerWM = new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
				+ DIR_TRAVELER_CLIENTS + DIR_TRAVELER_OLD_8 + DIR_WM);

		if (fOldTravelerWM.exists()) {
			oldFilesExisted = true;

			FileUtils.moveFiles(fOldTravelerWM,
					new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
							+ DIR_TRAVELER_CLIENTS + DIR_TRAVELER + DIR_WM),
							null, true, 0L);

			// This delete should fail if there are any files still in the directory.
			fOldTravelerWM.delete();
		}

		// This delete should fail if there are any files still in the directory.
		File fOldTravelerDir = new File(Configuration.NTS_DIR_DOMINO_HTML.getString()
				+ DIR_TRAVELER_CLIENTS + DIR_TRAVELER_OLD_8);

		if (fOldTravelerDir.exists()) {
			fOldTravelerDir.delete();
		}

		// For traveler Android files, change LotusTraveler.apk to NotesTraveler.apk
		if (fNewTravelerAndroid.exists() && fNewTravelerAndroid.isDirectory()) {
			String[] files = fNewTravelerAndroid.list();

			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					File fVersion = new File(fNewTravelerAndroid.getAbsolutePath(), files[i]);

					// Only directories whose names pass isValidVersionName are treated as
					// versions. Any other directory is ignored.
					if (fVersion.isDirectory()
							&& isValidVersionName(files[i])) {
						File f = new File(fVersion.getAbsolutePath(), "LotusTraveler.apk");

						if (f.exists() && f.isFile()) {
							oldFilesExisted = true;

							f.renameTo(new File(fVersion.getAbsolutePath(),
									mapClientTypesToFileNames.get(CLIENT_TYPE_ANDROID_SYNC)));
						}
					}
				}
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
					"migrateFiles", 887, 0, "oldFilesExisted=" + oldFilesExisted);
		}

		return oldFilesExisted;
	}

	/**
	 * This method gets the clients stored in the file system and adds them to the Map,
	 * joining them with the entries already loaded from the DB.
	 */
	private void addFilesToMap() {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin", "ClientManager", "addFilesToMap", 896, 0);
		}

		File fDir;

		// Scans every registered client type's directory. Several types share one directory but
		// look for different file names.
		Iterator<Integer> iterClientTypes = mapClientTypesToDisplayNames.keySet().iterator();

		while (iterClientTypes.hasNext()) {
			int clientType = iterClientTypes.next();

			fDir = new File(getDirBase(clientType));

			if (fDir.exists() && fDir.isDirectory()) {
				String[] files = fDir.list();

				if (null != files) {
					for (int i = 0; i < files.length; i++) {
						File fVersion = new File(fDir.getAbsolutePath(), files[i]);

						if (fVersion.isDirectory()
								&& isValidVersionName(files[i])) {
							File f = new File(fVersion.getAbsolutePath(),
									mapClientTypesToFileNames.get(Integer.valueOf(clientType)));

							// A version directory without this type's expected file is skipped.
							if (f.exists() && f.isFile()) {
								boolean bDefaultAlreadyExists = false;

								List<VersionInfo> listVersionInfo =
									mapTypeToVersionInfoList.get(Integer.valueOf(clientType));

								if (null != listVersionInfo) {
									boolean bAlreadyExistsInList = false;

									Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

									// On a match, the entry from the DB only gains its local file.
									// Its DB state is kept.
									while (iterVersionInfo.hasNext()) {
										VersionInfo versionInfo = iterVersionInfo.next();

										if (versionInfo.version.equalsIgnoreCase(files[i])) {
											bAlreadyExistsInList = true;

											versionInfo.localFile = f;
											break;
										} else if (!bDefaultAlreadyExists
												&& DEFAULT_STATE_YES == versionInfo.defaultState) {
											bDefaultAlreadyExists = true;
										}
									}

									if (bAlreadyExistsInList) {
										continue;
									}
								} else {
									listVersionInfo = new ArrayList<VersionInfo>();

									mapTypeToVersionInfoList.put(Integer.valueOf(clientType), listVersionInfo);
								}

								VersionInfo versionInfo = new VersionInfo();

								versionInfo.version = files[i];
								// Files found only on disk start with an empty assignment list.
								versionInfo.assignmentList = "";

								versionInfo.defaultState = DEFAULT_STATE_NO;

								// This check reads the configured option, not the loadMap
								// argument. The state chosen here lasts only until
								// storeMissingFilesInDB overwrites it.
								if (CLIENT_UPDATE_FULL.equalsIgnoreCase(Configuration.NTS_CLIENT_UPDATE.getString())) {
									if (bDefaultAlreadyExists) {
										// In FULL mode the first file becomes YES. A later file
										// for a type that already has a YES becomes PENDING.
										versionInfo.defaultState = DEFAULT_STATE_PENDING;
									} else {
										versionInfo.defaultState = DEFAULT_STATE_YES;
									}
								}

								versionInfo.localFile = f;
								versionInfo.isInDB = false;

								listVersionInfo.add(versionInfo);

								sortVersionInfoList(listVersionInfo);
							}
						}
					}
				}
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
					"addFilesToMap", 992, 0);
		}
	}

	/**
	 * Returns true if version is of the format 1.2.3.4.<buildLevel>
	 * @param version
	 */
	private boolean isValidVersionName(String version) {
		// Valid names have exactly 5 dot-separated parts, for example 9.0.0.0.201204162013.
		if (null == version
				|| version.isEmpty()) {
			return false;
		}

		// Check that it has 5 parts, i.e. 1.2.3.4.<buildLevel>
		String[] parts = version.split("\\.");

		if (5 != parts.length) {
			return false;
		}

		for (String part : parts) {
			// Each part must be a number or start with the prefix below
			try {
				Long.parseLong(part);
			} catch (Exception e) {
				// A part that is not a number is accepted only if it starts with this fixed
				// prefix.
				if (!part.startsWith("????????????")) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * This method stores the clients from the Map object that are not in the DB into the DB,
	 * using the file in the file system and the given default state.
	 * @param defaultState
	 */
	boolean storeMissingFilesInDB(int defaultState) {
		boolean isChanged = false;

		// The keys are iterated over a copy, so changes to the map during the loop cannot break
		// the iteration.
		Set<Integer> setKeys = new HashSet<Integer>();

		setKeys.addAll(mapTypeToVersionInfoList.keySet());

		Iterator<Integer> iterClientTypes = setKeys.iterator();
			while (iterClientTypes.hasNext()) {
				Integer clientType = iterClientTypes.next();

				List<VersionInfo> listVersionInfo =
					mapTypeToVersionInfoList.get(clientType);

				if (null == listVersionInfo) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "ClientManager",
								"storeMissingFilesInDB", 1059, 0,
								"No file (" + mapClientTypesToFileNames.get(clientType) + ") for client type "
								+ clientType + " (" + mapClientTypesToDisplayNames.get(clientType) + ")");
					}

					continue;
				}

				Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

				while (iterVersionInfo.hasNext()) {
					VersionInfo versionInfo = iterVersionInfo.next();

					if (!versionInfo.isInDB) {
						// A missing local file gets the standard path, so the existence check
						// below looks in the expected location.
						if (null == versionInfo.localFile) {
							versionInfo.localFile = new File(getDirBase(clientType.intValue())
									+ "/" + versionInfo.version + "/"
									+ mapClientTypesToFileNames.get(clientType));
						}

						// Check that the file exists - it should at this point - but just in case, check
						if (null != versionInfo.localFile
								&& versionInfo.localFile.exists()) {
							if (XLog.isLoggable(XLog.FINER)) {
								XLog.zIMPLfiner("com.pelrara.sync.admin", "ClientManager", "storeMissingFilesInDB", 1085, 0,
										"Adding file " + versionInfo.localFile
										+ " for client type " + clientType + " ("
										+ mapClientTypesToDisplayNames.get(clientType) + ") to the DB");
							}

							// Every stored row gets the passed state, whatever addFilesToMap
							// chose.
							versionInfo.defaultState = defaultState;

							try {
								// If the file cannot be read, fileToDataBytes returns null and that is
								// what gets inserted.
								ClientVersionInsert.execute(clientType.intValue(),
										versionInfo.version, versionInfo.assignmentList,
										defaultState, fileToDataBytes(versionInfo.localFile));

								// Synch this to the replication database
								UpdateTravelerDB.getInstance().addClientVersion(clientType,
										versionInfo.version, versionInfo.assignmentList,
										defaultState);

								versionInfo.isInDB = true;

								isChanged = true;
							} catch (PersistenceException e) {
								if (XLog.isLoggable(XLog.INFO)) {
									XLog.zIMPLinfo("com.pelrara.sync.admin", "ClientManager",
											"storeMissingFilesInDB", 1102, 0, e);
								}
							}
						} else if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager",
									"storeMissingFilesInDB", 1079, 0,
									"Adding file " + versionInfo.localFile
									+ " for client type " + clientType + " ("
									+ mapClientTypesToDisplayNames.get(clientType)
									+ ") to the DB failed because the file does not exist on the local file system.");
						}
					}
				}
			}
		return isChanged;
	}

	/**
	 * This method gets all the clients from the Map object that are in the DB but not in the
	 * file system and writes them to the file system based on the file image in the DB.
	 */
	boolean storeMissingFilesInFileSystem() {
		boolean isChanged = false;

		try {
			Set<Integer> setKeys = new HashSet<Integer>();

			setKeys.addAll(mapTypeToVersionInfoList.keySet());

			Iterator<Integer> iterClientTypes = setKeys.iterator();

			while (iterClientTypes.hasNext()) {
				Integer clientType = iterClientTypes.next();

				List<VersionInfo> listVersionInfo =
					mapTypeToVersionInfoList.get(clientType);

				if (null == listVersionInfo) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "ClientManager",
								"storeMissingFilesInFileSystem", 1131, 0,
								"No file (" + mapClientTypesToFileNames.get(clientType) + ") for client type "
								+ clientType + " (" + mapClientTypesToDisplayNames.get(clientType) + ")");
					}

					continue;
				}

				Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

				while (iterVersionInfo.hasNext()) {
					VersionInfo versionInfo = iterVersionInfo.next();

					// Only entries in the DB are restored. Entries with a null localFile are
					// skipped.
					if (versionInfo.isInDB) {
						// Check that the file exists - its ok if it doesn't as we will add it.
						if (null != versionInfo.localFile
								&& !versionInfo.localFile.exists()) {
							if (XLog.isLoggable(XLog.FINER)) {
								XLog.zIMPLfiner("com.pelrara.sync.admin", "ClientManager",
										"storeMissingFilesInFileSystem", 1142, 0,
										"Adding file " + versionInfo.localFile
										+ " for client type " + clientType + " ("
										+ mapClientTypesToDisplayNames.get(clientType)
										+ ") to the file system");
							}

							List<ClientVersionSelectFileImage.ResultRow> rrs =
								ClientVersionSelectFileImage.getArrayList(clientType,
										versionInfo.version);

							if (rrs.isEmpty()) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager",
											"storeMissingFilesInFileSystem", 1148, 0,
											"Adding file " + versionInfo.localFile
											+ " for client type " + clientType + " ("
											+ mapClientTypesToDisplayNames.get(clientType)
											+ ") to the file system failed because the file data is not in the database.");
								}

								continue;
							}

							// Version and type identify one row, so only the first image is used.
							isChanged |= dataBytesToFile(rrs.get(0).fileImage,
									versionInfo.localFile);
						}
					}
				}
			}
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin", "ClientManager",
						"storeMissingFilesInFileSystem", 1162, 0, e);
			}
		}

		return isChanged;
	}

	/**
	 * This method gets all the clients from the Map object and deletes files that
	 * are not in the DB.
	 */
	boolean deleteFilesNotInDB() {
		boolean isChanged = false;

		Set<Integer> setKeys = new HashSet<Integer>();

		setKeys.addAll(mapTypeToVersionInfoList.keySet());

		Iterator<Integer> iterClientTypes = setKeys.iterator();

		while (iterClientTypes.hasNext()) {
			Integer clientType = iterClientTypes.next();

			List<VersionInfo> listVersionInfo =
				mapTypeToVersionInfoList.get(clientType);

			if (null == listVersionInfo) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.admin", "ClientManager",
							"deleteFilesNotInDB", 1189, 0,
							"No file (" + mapClientTypesToFileNames.get(clientType) + ") for client type "
							+ clientType + " (" + mapClientTypesToDisplayNames.get(clientType) + ")");
				}

				continue;
			}

			boolean isAtLeastOneDeleted = false;

			Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

			while (iterVersionInfo.hasNext()) {
				VersionInfo versionInfo = iterVersionInfo.next();

				// Check that the file exists
				if (!versionInfo.isInDB
						&& null != versionInfo.localFile
						&& versionInfo.localFile.exists()) {
					if (XLog.isLoggable(XLog.FINER)) {
						XLog.zIMPLfiner("com.pelrara.sync.admin", "ClientManager",
								"deleteFilesNotInDB", 1201, 0,
								"Deleting file " + versionInfo.localFile
								+ " for client type " + clientType + " ("
								+ mapClientTypesToDisplayNames.get(clientType)
								+ ") from the file system");
					}

					if (!versionInfo.localFile.delete()) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager",
									"deleteFilesNotInDB", 1205, 0,
									"Deleting file " + versionInfo.localFile
									+ " for client type " + clientType + " ("
									+ mapClientTypesToDisplayNames.get(clientType)
									+ ") from the file system failed.  "
									+ "Check that the files and directories have the correct "
									+ "permissions to allow deletions.");
						}
					} else {
						// If successful deleting the file, then delete the parent directory if empty
						File fParent = versionInfo.localFile.getParentFile();

						if (null != fParent
								&& fParent.exists()) {
							// The version directory is removed only if it is now empty.
							// File.delete fails on a non-empty directory.
							fParent.delete();
						}

						// Synch this to the replication database
						UpdateTravelerDB.getInstance().deleteClientVersion(clientType,
								versionInfo.version);

						isChanged = true;
						isAtLeastOneDeleted = true;

						// The entry leaves the in-memory list only after a successful delete. A
						// file that could not be deleted stays listed.
						iterVersionInfo.remove();
					}
				}
			}

			if (isAtLeastOneDeleted
					&& listVersionInfo.isEmpty()) {
				// This removes the key from the local copy of the key set, not from the map.
				iterClientTypes.remove();
			}
		}

		return isChanged;
	}

	/**
	 * This method gets all the clients from the Map object and promotes files with a PENDING default if
	 * all the servers are at a level that can support them. Missing files of promoted versions
	 * are written to the file system from the DB.
	 */
	boolean autoPromote() {
		boolean isChanged = false;

		try {
			Set<Integer> setKeys = new HashSet<Integer>();

			setKeys.addAll(mapTypeToVersionInfoList.keySet());

			Iterator<Integer> iterClientTypes = setKeys.iterator();

			while (iterClientTypes.hasNext()) {
				Integer clientType = iterClientTypes.next();

				List<VersionInfo> listVersionInfo =
					mapTypeToVersionInfoList.get(clientType);

				if (null == listVersionInfo
						|| listVersionInfo.isEmpty()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "ClientManager",
								"autoPromote", 1261, 0,
								"No file (" + mapClientTypesToFileNames.get(clientType)
								+ ") for client type " + clientType + " ("
								+ mapClientTypesToDisplayNames.get(clientType) + ")");
					}

					continue;
				}

				Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

				while (iterVersionInfo.hasNext()) {
					VersionInfo versionInfo = iterVersionInfo.next();

					// Only PENDING entries in the DB are considered. Entries only on disk wait
					// until they are stored.
					if (versionInfo.isInDB
							&& DEFAULT_STATE_PENDING == versionInfo.defaultState) {
						// If the server is at a build level that can support this client - promote it

						if (canPromote(versionInfo)) {
							isChanged = true;

							if (XLog.isLoggable(XLog.FINER)) {
								XLog.zIMPLfiner("com.pelrara.sync.admin", "ClientManager",
										"autoPromote", 1273, 0,
										"Auto promoting version " + versionInfo.version
										+ " for client type " + clientType + " ("
										+ mapClientTypesToDisplayNames.get(clientType) + ")");
							}

							// promote is called with the type's display name, which getClientTypes
							// maps back to this single type. promote also demotes the type's
							// previous YES entries.
							promote(mapClientTypesToDisplayNames.get(clientType), versionInfo.version);

							if (null == versionInfo.localFile) {
								versionInfo.localFile = new File(getDirBase(clientType.intValue())
										+ "/" + versionInfo.version + "/"
										+ mapClientTypesToFileNames.get(clientType));
							}

							// A promoted version must be downloadable, so its file is written from
							// the DB image if it is missing.
							if (null != versionInfo.localFile
									&& !versionInfo.localFile.exists()) {
								if (XLog.isLoggable(XLog.FINER)) {
									XLog.zIMPLfiner("com.pelrara.sync.admin", "ClientManager",
											"autoPromote", 1286, 0,
											"Adding file " + versionInfo.localFile
											+ " for client type " + clientType + " ("
											+ mapClientTypesToDisplayNames.get(clientType)
											+ ") to the file system");
								}

								List<ClientVersionSelectFileImage.ResultRow> rrs =
									ClientVersionSelectFileImage.getArrayList(clientType,
											versionInfo.version);

								if (rrs.isEmpty()) {
									if (XLog.isLoggable(XLog.SEVERE)) {
										XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager",
												"autoPromote", 1292, 0,
												"Adding file " + versionInfo.localFile
												+ " for client type " + clientType + " ("
												+ mapClientTypesToDisplayNames.get(clientType)
												+ ") to the file system failed because the file data is not in the database.");
									}

									continue;
								}

								isChanged |= dataBytesToFile(rrs.get(0).fileImage, versionInfo.localFile);
							}
						}
					}
				}
			}
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin", "ClientManager", "autoPromote", 1307, 0, e);
			}
		}

		return isChanged;
	}

	/**
	 * This method verifies that this server and, in HA, all the other servers are at a level
	 * capable of supporting the client version.
	 * @param versionInfo
	 * @return true if the servers can support this client, otherwise, false
	 */
	boolean canPromote(VersionInfo versionInfo) {
		// A version is promotable only if neither this server nor, under HADR, any listed server
		// fails the check below.
		if (null == versionInfo) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager", "canPromote", 1323, 0, "VersionInfo is null");
			}

			return false;
		}

		if (!isValidVersionName(versionInfo.version)) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"canPromote", 1329, 0, versionInfo, "version is invalid");
			}

			return false;
		}

		// The local level in the same 5-part form as client versions, the version without its
		// build plus "." plus the build level.
		String localVersion = Version.getVersionWithoutBuild() + "." + Version.getBuildLevel();

		// If either the server or the client is below 9.0.0.0, the client must not be
		// newer than the server in the first 3 values of the version.
		if (1 == compareVersions("9.0.0.0.000000000000", localVersion)
				|| 1 == compareVersions("9.0.0.0.000000000000", versionInfo.version)) {
			if (!isVersionThreeDigitSupported(versionInfo.version, localVersion)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
							"canPromote", 1342, 0, "Cannot promote " + versionInfo
							+ " because this server is at level " + localVersion);
				}

				return false;
			}
		}

		if (HADRUtil.isHADR()) {
			// For HA server(s), use the TravelerInfo record
			for (TravelerServerInfo tsi : TravelerServerInfo.getServers()) {
				if (1 == compareVersions("9.0.0.0.000000000000", tsi.getBuildLevel())
						|| 1 == compareVersions("9.0.0.0.000000000000", versionInfo.version)) {
					if (!isVersionThreeDigitSupported(versionInfo.version, tsi.getBuildLevel())) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
									"canPromote", 1355, 0, "Cannot promote "
									+ versionInfo + " because server " + tsi.getName()
									+ " is at level " + tsi.getBuildLevel());
						}

						return false;
					}
				}
			}
		}

		// If none of the conditions are met and a return false has not occurred yet, return there is support
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
					"canPromote", 1362, 0, versionInfo, "can be promoted");
		}

		return true;
	}

	private void sortVersionInfoList(List<VersionInfo> listVersionInfo) {
		try {
			// Null entries go last. All other comparisons are delegated to VersionInfo.compare,
			// which needs no outer state.
			Collections.sort(listVersionInfo, new Comparator<VersionInfo>() {
				/**
				 * Compares two entries, placing null last.
				 * @see VersionInfo#compare
				 */
				public int compare(VersionInfo vi1, VersionInfo vi2) {
					if (null == vi1) {
						if (null == vi2) {
							return 0;
						}

						return 1;
					}

					return vi1.compare(vi1, vi2);
				}
			});
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin", "ClientManager",
						"sortVersionInfoList", 1398, 0,
						"Exception sorting version info list, "
						+ "so the version info entries will be left unsorted",
						e);
			}
		}
	}

	/**
	 * Returns true if the first 3 values in versionBeingChecked are not higher than the
	 * first 3 values in versionServer, otherwise, returns false.
	 * Values are separated by dots and this has the format "z.x.y.w.a".
	 * Examples "1.2.3.4.a00123456789" and "1.2.3.4.000000000000".
	 * If there is an underscore, it will use everything up to the underscore and ignore everything after.
	 * @param versionBeingChecked
	 * @param versionServer
	 * @return true if versionBeingChecked is supported by versionServer
	 */
	boolean isVersionThreeDigitSupported(String versionBeingChecked, String versionServer) {
		if (null == versionBeingChecked
				|| versionBeingChecked.isEmpty()
				|| null == versionServer
				|| versionServer.isEmpty()) {
			return false;
		}

		// Break them apart by dots, they must have 5 parts, i.e. 1.2.3.4.<buildLevel>
		String _versionBeingChecked = versionBeingChecked;
		String _versionServer = versionServer;

		// Text from the first underscore onward is dropped before validating, so
		// "9.0.0.0.000000000000_x" checks as "9.0.0.0.000000000000".
		int indexUnderscoreVersionBeingChecked = _versionBeingChecked.indexOf('_');

		if (-1 != indexUnderscoreVersionBeingChecked) {
			_versionBeingChecked = _versionBeingChecked.substring(0, indexUnderscoreVersionBeingChecked);
		}

		int indexUnderscoreVersionServer = _versionServer.indexOf('_');

		if (-1 != indexUnderscoreVersionServer) {
			_versionServer = _versionServer.substring(0, indexUnderscoreVersionServer);
		}

		if (!isValidVersionName(_versionBeingChecked)
				|| !isValidVersionName(_versionServer)) {
			return false;
		}

		String[] partsBeingChecked = _versionBeingChecked.split("\\.");
		String[] partsServer = _versionServer.split("\\.");

		// The first differing part among the first three decides. Client 8.5.3 on server 8.5.1
		// fails because 3 > 1. Client 8.5.1 on server 9.0.0 passes because 8 <= 9. The fourth part
		// and the build are never compared.
		if (partsBeingChecked[0].equals(partsServer[0])) {
			if (partsBeingChecked[1].equals(partsServer[1])) {
				// The parts are known to be numeric only if they were not accepted through the
				// prefix rule. A prefixed part in the first three positions throws
				// NumberFormatException here.
				return (Integer.parseInt(partsBeingChecked[2]) <= Integer.parseInt(partsServer[2]));
			}

			return (Integer.parseInt(partsBeingChecked[1]) <= Integer.parseInt(partsServer[1]));
		}

		return (Integer.parseInt(partsBeingChecked[0]) <= Integer.parseInt(partsServer[0]));
	}

	/**
	 * Compares version1 against version2 and returns an int to indicate the outcome.
	 * The parameters are whole version numbers such as "8.5.1.6.201204162013".
	 * Versions that cannot be compared are considered equal.
	 * @param version1
	 * @param version2
	 * @return -1 if version1 < version2, 0 if version1 == version2, 1 if version1 > version2
	 */
	public int compareVersions(String version1, String version2) {
		// A null version sorts below any non-null one, and two nulls are equal.
		if (null == version1 && null == version2) {
			return 0;
		} else if (null == version1) {
			return -1;
		} else if (null == version2) {
			return 1;
		}

		String _version1 = version1;
		String _version2 = version2;

		// A bare "0" is widened to a full 5-part zero version, so it compares below every real
		// version instead of being malformed.
		if ("0".equals(_version1)) {
			_version1 = "0.0.0.0.000000000000";
		}

		if ("0".equals(_version2)) {
			_version2 = "0.0.0.0.000000000000";
		}

		int indexUnderscoreVersion1 = _version1.indexOf('_');

		if (-1 != indexUnderscoreVersion1) {
			_version1 = _version1.substring(0, indexUnderscoreVersion1);
		}

		int indexUnderscoreVersion2 = _version2.indexOf('_');

		if (-1 != indexUnderscoreVersion2) {
			_version2 = _version2.substring(0, indexUnderscoreVersion2);
		}

		int compareResult = 0;

		/*
		 * Compare the versions by comparing their version numbers - they are
		 * broken at the last dot to separate build ids such as a00123456789.
		 */
		int indexLastDot1 = _version1.lastIndexOf('.');
		int indexLastDot2 = _version2.lastIndexOf('.');

		// Without a usable last dot on both sides, the result stays 0, so such versions count as
		// equal.
		if (-1 != indexLastDot1
				&& (indexLastDot1 + 1) < _version1.length()
				&& -1 != indexLastDot2
				&& (indexLastDot2 + 1) < _version2.length()) {
			try {
				compareResult = Version.versionCompareExtended(
						_version1.substring(0, indexLastDot1),
						_version1.substring(indexLastDot1 + 1),
						_version2.substring(0, indexLastDot2),
						_version2.substring(indexLastDot2 + 1));
			} catch (Exception e) {
				// Development test builds with an unreplaced build id cannot be compared
				if (version1.contains("%buildId%")
						|| version2.contains("%buildId%")) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin", "ClientManager", "compareVersions", 1513, 0,
								"Could not compare " + version1 + " and " + version2
								+ " but they appear to be development test builds, so they will be considered equal", e);
					}
				} else if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.admin", "ClientManager", "compareVersions", 1518, 0,
							"Could not compare " + version1 + " and " + version2
							+ ", so they will be considered equal", e);
				}
			}
		}

		return compareResult;
	}

	byte[] fileToDataBytes(File file) {
		byte[] requestDataAll = null;

		try {
			BufferedInputStream fs = new BufferedInputStream(new FileInputStream(file));

			// available() is used as the file size, and a single read() fills the array. A read
			// error is logged and returns null or partial bytes.
			requestDataAll = new byte[fs.available()];
			fs.read(requestDataAll);
			fs.close();
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager", "fileToDataBytes", 1547, 0,
						"Error trying to read file " + file, e);
			}
		}

		return requestDataAll;
	}

	/**
	 * Returns true only if the whole byte array was written. Missing parent directories are
	 * created first.
	 */
	boolean dataBytesToFile(byte[] bytes, File file) {
		if (null == file) {
			return false;
		}

		File fParent = file.getParentFile();

		if (null == fParent) {
			return false;
		}

		try {
			if (!fParent.exists()) {
				if (!fParent.mkdirs()) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager",
								"dataBytesToFile", 1578, 0,
								"Error trying to create parent directory " + fParent);
					}

					return false;
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager",
						"dataBytesToFile", 1584, 0,
						"Error trying to create parent directory " + fParent, e);
			}

			return false;
		}

		try {
			BufferedOutputStream fs = new BufferedOutputStream(new FileOutputStream(file));

			// Writing a null array throws, so the method logs the error and returns false.
			fs.write(bytes);
			fs.close();
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager",
						"dataBytesToFile", 1598, 0, "Error trying to write file " + file, e);
			}

			return false;
		}

		return true;
	}

	/**
	 * Determines the client type from the device type, app name, user name, and locale
	 * and returns the client version assigned to the user or the default client version.
	 * @param devType
	 * @param appName
	 * @param userId
	 * @param locale 
	 * @param bConvertToClientVersionFormat if true, replace the last dot with a space (1.2.3.4 to 1.2.3 4)
	 * @return the client version, converted if appropriate (1.2.3 4 instead of 1.2.3.4)
	 */
	public String getClientVersion(DeviceType devType, String appName, String userId, Locale locale,
			boolean bConvertToClientVersionFormat) {
		String clientVersion = null;

		int clientType = calculateClientType(devType, appName, userId, locale);

		if (-1 == clientType) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", "ClientManager", "getClientVersion", 1625, 0,
						"No client type could be found for device type " + devType + " for application " + appName
						+ " for user " + userId + " for locale " + locale + ".");
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager", "getClientVersion", 1627, 0,
						"Device type=" + devType, "App name=" + appName, "UserId=" + userId,
						"Locale=" + locale, "Convert to client version format=" + bConvertToClientVersionFormat,
						"Client type=" + clientType + " (" + mapClientTypesToDisplayNames.get(Integer.valueOf(clientType)) + ")",
						"ClientVersion=" + clientVersion);
			}

			return null;
		}

		synchronized (mapTypeToVersionInfoList) {
			try {
				List<VersionInfo> listVersionInfo = mapTypeToVersionInfoList.get(clientType);

				if (null == listVersionInfo
						|| listVersionInfo.isEmpty()) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin", "ClientManager", "getClientVersion", 1641, 0,
								"No client file could be found for type " + clientType + " ("
								+ mapClientTypesToDisplayNames.get(Integer.valueOf(clientType)) + ") "
								+ "based on device type " + devType + " for application " + appName
								+ " for user " + userId + " for locale " + locale + ".");
					}

					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager", "getClientVersion", 1644, 0,
								"Device type=" + devType, "App name=" + appName, "UserId=" + userId,
								"Locale=" + locale, "Convert to client version format=" + bConvertToClientVersionFormat,
								"Client type=" + clientType + " (" + mapClientTypesToDisplayNames.get(Integer.valueOf(clientType)) + ")",
								"ClientVersion=" + clientVersion);
					}

					return null;
				}

				Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

				while (iterVersionInfo.hasNext()) {
					VersionInfo versionInfo = iterVersionInfo.next();

					// An entry counts only if it has an assignment list or is the default. An
					// explicit match on the user or one of the user's groups wins at once.
					// Otherwise the last YES in sorted order is kept as the fallback.
					if ((null != versionInfo.assignmentList
							&& !versionInfo.assignmentList.isEmpty())
							|| DEFAULT_STATE_YES == versionInfo.defaultState) {
						if (isInAssignmentList(userId, versionInfo.assignmentList)) {
							clientVersion = versionInfo.version;

							break;
						} else if (DEFAULT_STATE_YES == versionInfo.defaultState) {
							clientVersion = versionInfo.version;
						}
					}
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager", "getClientVersion", 1675, 0,
							"Error trying to determine the correct client for device type "
							+ devType + " for application " + appName + " for user " + userId + ".", e);
				}
			}
		}

		// The result is converted only here. A null version stays null through the conversion.
		if (bConvertToClientVersionFormat) {
			clientVersion = convertServerVersionToClientVersion(clientVersion);
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager", "getClientVersion", 1685, 0,
					"Device type=" + devType, "App name=" + appName, "UserId=" + userId,
					"Locale=" + locale, "Convert to client version format=" + bConvertToClientVersionFormat,
					"Client type=" + clientType + " (" + mapClientTypesToDisplayNames.get(Integer.valueOf(clientType)) + ")",
					"ClientVersion=" + clientVersion);
		}

		return clientVersion;
	}

	/**
	 * Determines the client type from the device type, app name, user name, and locale
	 * and returns whether a client version is explicitly assigned to the user.
	 * @param devType
	 * @param appName
	 * @param userId
	 * @param locale 
	 * @return true if a client version is assigned to the user, otherwise, false
	 */
	public boolean isClientVersionAssigned(DeviceType devType, String appName, String userId, Locale locale) {
		String clientVersion = null;

		int clientType = calculateClientType(devType, appName, userId, locale);

		if (-1 == clientType) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", "ClientManager", "isClientVersionAssigned", 1709, 0,
						"No client type could be found for device type " + devType + " for application " + appName
						+ " for user " + userId + " for locale " + locale + ".");
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager", "isClientVersionAssigned", 1711, 0,
						"Device type=" + devType, "App name=" + appName, "UserId=" + userId,
						"Locale=" + locale, "Client type=" + clientType + " (" + mapClientTypesToDisplayNames.get(Integer.valueOf(clientType)) + ")",
						"ClientVersion=" + clientVersion, "Is assigned=false");
			}

			return false;
		}

		synchronized (mapTypeToVersionInfoList) {
			try {
				List<VersionInfo> listVersionInfo = mapTypeToVersionInfoList.get(clientType);

				if (null == listVersionInfo
						|| listVersionInfo.isEmpty()) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin", "ClientManager", "isClientVersionAssigned", 1724, 0,
								"No client file could be found for type " + clientType + " ("
								+ mapClientTypesToDisplayNames.get(Integer.valueOf(clientType)) + ") "
								+ "based on device type " + devType + " for application " + appName
								+ " for user " + userId + " for locale " + locale + ".");
					}

					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager", "isClientVersionAssigned", 1727, 0,
								"Device type=" + devType, "App name=" + appName, "UserId=" + userId,
								"Locale=" + locale, "Client type=" + clientType + " (" + mapClientTypesToDisplayNames.get(Integer.valueOf(clientType)) + ")",
								"ClientVersion=" + clientVersion, "Is assigned=false");
					}

					return false;
				}

				Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

				while (iterVersionInfo.hasNext()) {
					VersionInfo versionInfo = iterVersionInfo.next();

					// Same scan as getClientVersion, but only an explicit assignment returns true.
					// Being served the default gives false.
					if ((null != versionInfo.assignmentList
							&& !versionInfo.assignmentList.isEmpty())
							|| DEFAULT_STATE_YES == versionInfo.defaultState) {
						if (isInAssignmentList(userId, versionInfo.assignmentList)) {
							clientVersion = versionInfo.version;

							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager", "isClientVersionAssigned", 1746, 0,
										"Device type=" + devType, "App name=" + appName, "UserId=" + userId,
										"Locale=" + locale, "Client type=" + clientType + " (" + mapClientTypesToDisplayNames.get(Integer.valueOf(clientType)) + ")",
										"ClientVersion=" + clientVersion, "Is assigned=true");
							}

							return true;
						} else if (DEFAULT_STATE_YES == versionInfo.defaultState) {
							clientVersion = versionInfo.version;
						}
					}
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager", "isClientVersionAssigned", 1760, 0,
							"Error trying to determine the correct client for device type "
							+ devType + " for application " + appName + " for user " + userId + ".", e);
				}
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager", "isClientVersionAssigned", 1765, 0,
					"Device type=" + devType, "App name=" + appName, "UserId=" + userId,
					"Locale=" + locale, "Client type=" + clientType + " (" + mapClientTypesToDisplayNames.get(Integer.valueOf(clientType)) + ")",
					"ClientVersion=" + clientVersion, "Is assigned=false");
		}

		return false;
	}

	/**
	 * Returns the client type based on the device type, app name, user name, and locale.
	 * @param devType
	 * @param appName
	 * @param userId
	 * @param locale
	 * @return the client type, or -1 if none could be determined
	 */
	private int calculateClientType(DeviceType devType, String appName, String userId, Locale locale) {
		// RC_INVALID_CLIENT_TYPE is -1, the value the callers test for "no type".
		int clientType = RC_INVALID_CLIENT_TYPE;

		if (null == devType) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager", "calculateClientType",
						1786, 0, "DeviceType was null and cannot be",
						new Exception("check the caller"));
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager", "calculateClientType",
						1787, 0, "Device type=" + devType, "App name=" + appName,
						"UserId=" + userId, "Locale=" + locale, "Client type=" + clientType);
			}

			return clientType;
		}

		try {
			// Equal to MOBILE_INSTALLER_VALUE_APP_NAME_LMI. Any other app name, including null,
			// selects the sync client.
			if ("Lotus Installer".equals(appName)) {
				if (devType.isAndroidSyncMLDevice()) {
					clientType = CLIENT_TYPE_ANDROID_INSTALLER;
				} else if (devType.isSymbianDevice()) {
					clientType = CLIENT_TYPE_NOKIA_INSTALLER;
				} else if (devType.isWMDevice()) {
					clientType = CLIENT_TYPE_WM_INSTALLER;
				}
			} else {
				if (devType.isAndroidSyncMLDevice()) {
					clientType = CLIENT_TYPE_ANDROID_SYNC;
				} else if (devType.isSymbianDevice()) {
					if (devType.isDeviceSpecific(210)) {
						clientType = CLIENT_TYPE_NOKIA_SYNC_S60_3;
					} else if (devType.isDeviceSpecific(220)) {
						clientType = CLIENT_TYPE_NOKIA_SYNC_S60_5;
					} else {
						// Symbian devices that match neither specific check get the S3 client.
						clientType = CLIENT_TYPE_NOKIA_SYNC_S3;
					}
				} else if (devType.isWMDevice()) {
					// The device-specific check picks the PPC build. Every other WM device gets
					// the SP build.
					if (devType.isDeviceSpecific(120)) {
						// A null locale falls back to English. A locale that matches none of the
						// list leaves the type at -1, so no client is offered.
						if (null == locale) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_EN;
						} else if (SyncLocale.CATALAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_CA;
						} else if (SyncLocale.CZECH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_CS;
						} else if (SyncLocale.DANISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_DA;
						} else if (SyncLocale.GERMAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_DE;
						} else if (SyncLocale.GREEK.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_EL;
						} else if (SyncLocale.ENGLISH.equals(locale)
								|| SyncLocale.ENGLISH_UK.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_EN;
						} else if (SyncLocale.SPANISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_ES;
						} else if (SyncLocale.FINNISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_FI;
						} else if (SyncLocale.FRENCH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_FR;
						} else if (SyncLocale.HUNGARIAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_HU;
						} else if (SyncLocale.ITALIAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_IT;
						} else if (SyncLocale.JAPANESE.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_JA;
						} else if (SyncLocale.KOREAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_KO;
						} else if (SyncLocale.NORWEGIAN_BOKMAL.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_NB_NO;
						} else if (SyncLocale.DUTCH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_NL;
						} else if (SyncLocale.POLISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_PL;
						} else if (SyncLocale.PORTUGUESE.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_PT;
						} else if (SyncLocale.BRAZILIAN_PORTUGUESE.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_PT_BR;
						} else if (SyncLocale.RUSSIAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_RU;
						} else if (SyncLocale.SLOVAK.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_SK;
						} else if (SyncLocale.SWEDISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_SV;
						} else if (SyncLocale.TURKISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_TR;
						} else if (SyncLocale.SIMPLIFIED_CHINESE.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_ZH_CN;
						} else if (SyncLocale.TRADITIONAL_CHINESE.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_PPC_ZH_TW;
						}
					} else {
						if (null == locale) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_EN;
						} else if (SyncLocale.CATALAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_CA;
						} else if (SyncLocale.CZECH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_CS;
						} else if (SyncLocale.DANISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_DA;
						} else if (SyncLocale.GERMAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_DE;
						} else if (SyncLocale.GREEK.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_EL;
						} else if (SyncLocale.ENGLISH.equals(locale)
								|| SyncLocale.ENGLISH_UK.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_EN;
						} else if (SyncLocale.SPANISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_ES;
						} else if (SyncLocale.FINNISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_FI;
						} else if (SyncLocale.FRENCH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_FR;
						} else if (SyncLocale.HUNGARIAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_HU;
						} else if (SyncLocale.ITALIAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_IT;
						} else if (SyncLocale.JAPANESE.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_JA;
						} else if (SyncLocale.KOREAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_KO;
						} else if (SyncLocale.NORWEGIAN_BOKMAL.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_NB_NO;
						} else if (SyncLocale.DUTCH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_NL;
						} else if (SyncLocale.POLISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_PL;
						} else if (SyncLocale.PORTUGUESE.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_PT;
						} else if (SyncLocale.BRAZILIAN_PORTUGUESE.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_PT_BR;
						} else if (SyncLocale.RUSSIAN.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_RU;
						} else if (SyncLocale.SLOVAK.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_SK;
						} else if (SyncLocale.SWEDISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_SV;
						} else if (SyncLocale.TURKISH.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_TR;
						} else if (SyncLocale.SIMPLIFIED_CHINESE.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_ZH_CN;
						} else if (SyncLocale.TRADITIONAL_CHINESE.equals(locale)) {
							clientType = CLIENT_TYPE_WM_SYNC_6_SP_ZH_TW;
						}
					}
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "ClientManager",
						"calculateClientType", 2043, 0,
						"Error trying to determine the correct client type for device type "
						+ devType + " for application " + appName + " for user " + userId + " and locale " + locale + ".", e);
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
					"calculateClientType", 2047, 0, "Device type=" + devType,
					"App name=" + appName, "UserId=" + userId, "Locale=" + locale,
					"Client type=" + clientType + " (" + mapClientTypesToDisplayNames.get(Integer.valueOf(clientType)) + ")");
		}

		return clientType;
	}

	/**
	 * Returns TRUE if the userOrGroup is in the assignmentList, otherwise FALSE.
	 * Check to see if the user or group is in the assignment list.
	 * If not, check to see if the user or group is in a group.
	 * @param userOrGroup
	 * @param assignmentList
	 * @return true if the user or group, or one of its groups, is in the assignment list
	 */
	private boolean isInAssignmentList(String userOrGroup, String assignmentList) {
		if (null == userOrGroup
				|| userOrGroup.isEmpty()
				|| null == assignmentList
				|| assignmentList.isEmpty()) {
			return false;
		}

		// Entries are compared after trimming and without case, so "A, b" matches "a" and "B".
		String[] assignmentListArr = assignmentList.split(",");

		// Check the assignment list
		for (String userGroup : assignmentListArr) {
			if (userOrGroup.equalsIgnoreCase(userGroup.trim())) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
							"isInAssignmentList", 2072, 0,
							userOrGroup + " was found in " + assignmentList);
				}

				return true;
			}
		}

		// After a direct miss, each name from the user's names list on this server is checked, so
		// assigning a group covers its members.
		Collection<String> listNames =
			Dispatch.getNativeAccess().getNamesList(userOrGroup,
					DominoConfig.getServerName());

		if (null != listNames
				&& !listNames.isEmpty()) {
			Iterator<String> iterNames = listNames.iterator();

			while (iterNames.hasNext()) {
				String _userOrGroup = iterNames.next().trim();

				if (null != _userOrGroup
						&& !_userOrGroup.isEmpty()) {
					// Check the assignment list
					for (String userGroup : assignmentListArr) {
						if (_userOrGroup.equalsIgnoreCase(userGroup.trim())) {
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
										"isInAssignmentList", 2093, 0,
										userOrGroup + " was found in " + assignmentList
										+ " because " + userOrGroup + " is a member of " + _userOrGroup);
							}

							return true;
						}
					}
				}
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"isInAssignmentList", 2101, 0,
						userOrGroup + " is a member of " + listNames + ", but none of them "
						+ "were found in " + assignmentList);
			}
		}

		return false;
	}

	private List<Integer> getClientTypes(String type) {
		List<Integer> results = new ArrayList<Integer>();

		if (null == type
				|| type.isEmpty()) {
			return results;
		}

		// A comma-separated list of types is accepted. Unknown entries are dropped without error.
		String[] typeArr = type.split(",");

		for (String t : typeArr) {
			String clientTypeStr = t.trim().toUpperCase(Locale.ENGLISH);

			// Check to see if the client type is an int
			try {
				// A numeric entry is accepted only if it is a registered ID. The untrimmed text is
				// parsed here.
				Integer i = Integer.parseInt(t);

				if (mapClientTypesToDisplayNames.containsKey(i)) {
					results.add(i);

					continue;
				}
			} catch (Exception e) {
				// No need to do anything as this is just to determine if an int was passed as the client type
			}

			// Names were uppercased with Locale.ENGLISH to match the uppercase keys built from the
			// field names.
			Integer clientType = mapDisplayNamesToClientTypes.get(clientTypeStr);

			if (null != clientType) {
				results.add(clientType);
			} else if ("NOKIA_SYNC".equalsIgnoreCase(clientTypeStr)) {
				results.addAll(listClientTypes_NOKIA_SYNC);
			} else if ("WM_SYNC_6_PPC".equalsIgnoreCase(clientTypeStr)) {
				results.addAll(listClientTypes_WM_SYNC_6_PPC);
			} else if ("WM_SYNC_6_SP".equalsIgnoreCase(clientTypeStr)) {
				results.addAll(listClientTypes_WM_SYNC_6_SP);
			} else if ("WM_SYNC".equalsIgnoreCase(clientTypeStr)) {
				results.addAll(listClientTypes_WM_SYNC);
			}
		}

		return results;
	}

	/**
	 * This method removes a client version from the in memory map, the DB and the file system,
	 * including the matching version directory if it is empty.
	 * This method does not allow deletions of the default client version.
	 * @param clientTypeStr
	 * @param version
	 * @return one of the RC_ return codes
	 */
	public int delete(String clientTypeStr, String version) {
		boolean isChanged = false;

		// The version is validated before the types, so a bad version returns RC_INVALID_VERSION
		// even when the type is also bad.
		if (!isValidVersionName(version)) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"delete", 2184, 0, "Client type(s)=" + clientTypeStr,
						"Version=" + version, "isChanged=" + isChanged,
						"version is invalid");
			}

			return RC_INVALID_VERSION;
		}

		List<Integer> listTypes = getClientTypes(clientTypeStr);

		if (null != listTypes
				&& !listTypes.isEmpty()) {
			boolean bClientTypeAndVersionFound = false;
			boolean bTriedToDeleteDefault = false;

			synchronized (mapTypeToVersionInfoList) {
				try {
					Iterator<Integer> iterClientTypes = listTypes.iterator();

					while (iterClientTypes.hasNext()) {
						int clientType = iterClientTypes.next().intValue();

						List<VersionInfo> listVersionInfo =
							mapTypeToVersionInfoList.get(Integer.valueOf(clientType));

						if (null != listVersionInfo
								&& !listVersionInfo.isEmpty()) {
							Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

							while (iterVersionInfo.hasNext()) {
								VersionInfo versionInfo = iterVersionInfo.next();

								// Case is ignored when the version matches. Only the first match
								// per type is removed.
								if (versionInfo.version.equalsIgnoreCase(version)) {
									bClientTypeAndVersionFound = true;

									// The current YES entry is never deleted. The loop moves on to
									// the other types.
									if (DEFAULT_STATE_YES == versionInfo.defaultState) {
										if (XLog.isLoggable(XLog.FINE)) {
											XLog.zIMPLfine("com.pelrara.sync.admin", "ClientManager",
													"delete", 2223, 0,
													"Trying to delete version " + version
													+ " for client type " + clientType + " ("
													+ mapClientTypesToDisplayNames.get(Integer.valueOf(clientType))
													+ ") is not allowed as deleting the default is prohibited.");
										}

										bTriedToDeleteDefault = true;

										continue;
									}

									// The DB row and its replication copy are removed first. The
									// file is then removed whether or not the row existed.
									if (versionInfo.isInDB) {
										ClientVersionDelete.execute(clientType, versionInfo.version);

										// Synch this to the replication database
										UpdateTravelerDB.getInstance().deleteClientVersion(clientType,
												versionInfo.version);
									}

									if (null == versionInfo.localFile) {
										versionInfo.localFile = new File(getDirBase(clientType)
												+ "/" + version + "/" + mapClientTypesToFileNames.get(Integer.valueOf(clientType)));
									}

									if (null != versionInfo.localFile
											&& versionInfo.localFile.exists()) {
										versionInfo.localFile.delete();

										// Delete the parent directory if empty
										File fParent = versionInfo.localFile.getParentFile();

										if (null != fParent
												&& fParent.exists()) {
											fParent.delete();
										}
									}

									iterVersionInfo.remove();

									isChanged = true;

									break;
								}
							}
						}
					}
				} catch (PersistenceException e) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.admin", "ClientManager", "delete", 2264, 0, e);
					}
				}
			}

			int rc = 0;

			// Precedence: a refused default delete beats "not found", and "not found" beats
			// success or no change.
			rc = (isChanged ? RC_SUCCESS : RC_SUCCESS_NO_CHANGE);

			if (!bClientTypeAndVersionFound) {
				rc = RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND;
			}

			if (bTriedToDeleteDefault) {
				rc = RC_DELETE_DEFAULT_NOT_ALLOWED;
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"delete", 2277, 0, "Client type(s)=" + clientTypeStr,
						"Version=" + version, "isChanged=" + isChanged,
						"bClientTypeAndVersionFound=" + bClientTypeAndVersionFound,
						"bTriedToDeleteDefault=" + bTriedToDeleteDefault, "rc=" + rc);
			}

			return rc;
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"delete", 2192, 0, "Client type(s)=" + clientTypeStr,
						"Version=" + version, "isChanged=" + isChanged,
						"client type is invalid");
			}

			return RC_INVALID_CLIENT_TYPE;
		}
	}

	/**
	 * Promotes the version to be DEFAULT_STATE_YES if the servers can support it and changes
	 * the previous defaults of the client type to DEFAULT_STATE_NO.
	 * @param clientTypeStr
	 * @param version
	 * @return one of the RC_ return codes
	 */
	public int promote(String clientTypeStr, String version) {
		boolean isChanged = false;

		if (!isValidVersionName(version)) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"promote", 2297, 0, "Client type(s)=" + clientTypeStr,
						"Version=" + version, "isChanged=" + isChanged,
						"version is invalid");
			}

			return RC_INVALID_VERSION;
		}

		List<Integer> listTypes = getClientTypes(clientTypeStr);

		if (null != listTypes
				&& !listTypes.isEmpty()) {
			boolean bClientTypeAndVersionFound = false;
			boolean bCannotPromote = false;

			synchronized (mapTypeToVersionInfoList) {
				Iterator<Integer> iterClientTypes = listTypes.iterator();

				while (iterClientTypes.hasNext()) {
					int clientType = iterClientTypes.next().intValue();

					List<VersionInfo> listVersionInfo =
						mapTypeToVersionInfoList.get(Integer.valueOf(clientType));

					if (null != listVersionInfo
							&& !listVersionInfo.isEmpty()) {
						// The current defaults are collected before anything changes, so they can
						// be demoted only if the new version was really promoted.
						List<VersionInfo> listDefaults = new ArrayList<VersionInfo>();
						boolean isTypeChanged = false;
						Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

						while (iterVersionInfo.hasNext()) {
							VersionInfo versionInfo = iterVersionInfo.next();

							if (!versionInfo.version.equalsIgnoreCase(version)) {
								if (DEFAULT_STATE_YES == versionInfo.defaultState) {
									listDefaults.add(versionInfo);
								}
							}
						}

						iterVersionInfo = listVersionInfo.iterator();

						while (iterVersionInfo.hasNext()) {
							VersionInfo versionInfo = iterVersionInfo.next();

							if (!versionInfo.version.equalsIgnoreCase(version)) {
								continue;
							}

							bClientTypeAndVersionFound = true;

							// A version that fails canPromote is left unchanged and sets the
							// prohibited code. A later match cannot occur, because versions within
							// a type are matched without case.
							if (canPromote(versionInfo)) {
								isTypeChanged = updateDefaultState(versionInfo,
										clientType, DEFAULT_STATE_YES);
								isChanged |= isTypeChanged;

								break;
							} else {
								bCannotPromote = true;
							}
						}

						// Only a type whose own promote changed something has its previous
						// defaults demoted.
						if (isTypeChanged) {
							iterVersionInfo = listDefaults.iterator();

							while (iterVersionInfo.hasNext()) {
								VersionInfo versionInfo = iterVersionInfo.next();

								// If the new default has been promoted to be DEFAULT_STATE_YES,
								// change any other DEFAULT_STATE_YES to be DEFAULT_STATE_NO.
								updateDefaultState(versionInfo, clientType, DEFAULT_STATE_NO);
							}
						}
					}
				}
			}

			int rc = 0;

			// Precedence: not found, then prohibited, then changed or unchanged.
			if (!bClientTypeAndVersionFound) {
				rc = RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND;
			} else if (bCannotPromote) {
				rc = RC_PROMOTE_PROHIBITED_BY_VERSIONS;
			} else if (isChanged) {
				rc = RC_SUCCESS;
			} else {
				rc = RC_SUCCESS_NO_CHANGE;
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"promote", 2388, 0, "Client type(s)=" + clientTypeStr,
						"Version=" + version, "bClientTypeAndVersionFound=" + bClientTypeAndVersionFound,
						"bCannotPromote=" + bCannotPromote, "isChanged=" + isChanged,
						"rc=" + rc);
			}

			return rc;
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"promote", 2305, 0, "Client type(s)=" + clientTypeStr,
						"Version=" + version, "isChanged=" + isChanged,
						"client type is invalid");
			}

			return RC_INVALID_CLIENT_TYPE;
		}
	}

	/**
	 * Changes the default state of the version in memory and, if the version is in the DB,
	 * in the DB and the replication database.
	 * @param versionInfo
	 * @param clientType
	 * @param newDefaultState
	 * @return true if the default state was changed
	 */
	private boolean updateDefaultState(VersionInfo versionInfo, int clientType, int newDefaultState) {
		if (null == versionInfo) {
			return false;
		}

		try {
			int prevDefaultState = versionInfo.defaultState;

			// Setting the state it already has returns false and writes nothing.
			if (newDefaultState != versionInfo.defaultState) {
				versionInfo.defaultState = newDefaultState;

				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.admin", "ClientManager",
							"updateDefaultState", 2418, 0,
							"Default state for version " + versionInfo.version + " for client type "
							+ clientType + " (" + mapClientTypesToDisplayNames.get(Integer.valueOf(clientType))
							+ ") was changed from " + mapDefaultStatesToDisplayNames.get(Integer.valueOf(prevDefaultState))
							+ " to " + mapDefaultStatesToDisplayNames.get(Integer.valueOf(versionInfo.defaultState)) + ".");
				}

				// Always update the in-memory value, but only save to the DB (if the record is there - files not in the DB will not be)
				// Synch this to the replication database
				if (versionInfo.isInDB) {
					ClientVersionUpdateDefaultState.execute(versionInfo.defaultState, clientType, versionInfo.version);
					UpdateTravelerDB.getInstance().updateClientVersion(versionInfo.defaultState, clientType, versionInfo.version);
				}

				return true;
			}
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin", "ClientManager", "updateDefaultState", 2435, 0, e);
			}
		}

		return false;
	}

	/**
	 * Saves the changed assignment list of the version to the DB and the replication database
	 * if the version is in the DB.
	 * @param versionInfo
	 * @param clientType
	 * @param prevAssignmentList
	 */
	private void updateAssignmentList(VersionInfo versionInfo, int clientType, String prevAssignmentList)
	throws PersistenceException {
		if (XLog.isLoggable(XLog.FINER)) {
			XLog.zIMPLfiner("com.pelrara.sync.admin", "ClientManager",
					"updateAssignmentList", 2457, 0,
					"Assignment list for version " + versionInfo.version + " for client type "
					+ clientType + " (" + mapClientTypesToDisplayNames.get(Integer.valueOf(clientType))
					+ ") was changed from " + prevAssignmentList
					+ " to " + versionInfo.assignmentList + ".");
		}

		// Always update the in-memory value, but only save to the DB (if the record is there - files not in the DB will not be)
		if (versionInfo.isInDB) {
			ClientVersionUpdateAssignmentList.execute(versionInfo.assignmentList, clientType, versionInfo.version);

			// Synch this to the replication database
			UpdateTravelerDB.getInstance().updateClientVersion(versionInfo.assignmentList, clientType, versionInfo.version);
		}
	}

	/**
	 * Adds userOrGroup to an assignment list for the client type and version.  It won't be added if it is in the list already.
	 * It will also be removed from any other assignment list in which it is found since
	 * it doesn't make sense for it to be both in one assignment list and in another.
	 * @param clientTypeStr
	 * @param version
	 * @param userOrGroup
	 * @return one of the RC_ return codes
	 * @throws PersistenceException
	 */
	public int addAssignment(String clientTypeStr, String version, String userOrGroup)
	throws PersistenceException {
		boolean isChanged = false;

		if (!isValidVersionName(version)) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"addAssignment", 2486, 0, "Client type(s)=" + clientTypeStr,
						"Version=" + version, "User or Group=" + userOrGroup,
						"isChanged=" + isChanged, "version is invalid");
			}

			return RC_INVALID_VERSION;
		}

		// "*" is refused because it stands for the default and cannot be assigned as a name.
		if (null != userOrGroup
				&& !userOrGroup.isEmpty()
				&& !"*".equals(userOrGroup)) {
			List<Integer> listTypes = getClientTypes(clientTypeStr);

			if (null != listTypes
					&& !listTypes.isEmpty()) {
				boolean bClientTypeAndVersionFound = false;

				synchronized (mapTypeToVersionInfoList) {
					Iterator<Integer> iterClientTypes = listTypes.iterator();

					while (iterClientTypes.hasNext()) {
						int clientType = iterClientTypes.next().intValue();

						List<VersionInfo> listVersionInfo =
							mapTypeToVersionInfoList.get(Integer.valueOf(clientType));

						if (null != listVersionInfo
								&& !listVersionInfo.isEmpty()) {
							List<VersionInfo> listOthers = new ArrayList<VersionInfo>();
							Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

							while (iterVersionInfo.hasNext()) {
								VersionInfo versionInfo = iterVersionInfo.next();

								if (!versionInfo.version.equalsIgnoreCase(version)) {
									if (null != versionInfo.assignmentList
											&& 0 < versionInfo.assignmentList.length()) {
										// Other versions that already cover the user, directly or
										// through a group, are collected so the user can be taken
										// out of them.
										if (isInAssignmentList(userOrGroup, versionInfo.assignmentList)) {
											listOthers.add(versionInfo);
										}
									}
								}
							}

							boolean isTypeChanged = false;
							iterVersionInfo = listVersionInfo.iterator();

							while (iterVersionInfo.hasNext()) {
								VersionInfo versionInfo = iterVersionInfo.next();

								if (!versionInfo.version.equalsIgnoreCase(version)) {
									continue;
								}

								bClientTypeAndVersionFound = true;

								String prevAssignmentList = versionInfo.assignmentList;

								if (null == versionInfo.assignmentList
										|| versionInfo.assignmentList.isEmpty()) {
									versionInfo.assignmentList = userOrGroup;

									isTypeChanged = true;
								} else {
									String[] assignmentListArr = versionInfo.assignmentList.split(",");

									boolean isAlreadyInList = false;

									for (int i = 0; i < assignmentListArr.length; i++) {
										if (userOrGroup.equalsIgnoreCase(assignmentListArr[i].trim())) {
											isAlreadyInList = true;

											break;
										}
									}

									if (!isAlreadyInList) {
										isTypeChanged = true;
										// New names are appended as ", name", the same separator
										// the rebuild loops below use.
										versionInfo.assignmentList += ", " + userOrGroup;
									}
								}

								if (isTypeChanged) {
									updateAssignmentList(versionInfo, clientType, prevAssignmentList);
								}

								break;
							}

							isChanged |= isTypeChanged;

							// Removal from the other lists only happens when this version's list
							// changed in this type.
							if (isTypeChanged) {
								iterVersionInfo = listOthers.iterator();

								while (iterVersionInfo.hasNext()) {
									VersionInfo versionInfo = iterVersionInfo.next();

									if (null == versionInfo.assignmentList
											|| versionInfo.assignmentList.isEmpty()) {
										continue;
									}

									// Remove userOrGroup from the other assignment list
									boolean isOldListChanged = false;
									String[] assignmentListArr = versionInfo.assignmentList.split(",");

									StringBuilder sbAssignmentList = new StringBuilder(versionInfo.assignmentList.length());

									for (String userGroup : assignmentListArr) {
										// Only an exact name is removed. If the other list covered
										// the user only through a group, that list stays
										// unchanged.
										if (userOrGroup.equalsIgnoreCase(userGroup.trim())) {
											isOldListChanged = true;
										} else {
											if (0 < sbAssignmentList.length()) {
												sbAssignmentList.append(", ");
											}

											sbAssignmentList.append(userGroup.trim());
										}
									}

									if (isOldListChanged) {
										String prevAssignmentList = versionInfo.assignmentList;
										versionInfo.assignmentList = sbAssignmentList.toString();

										updateAssignmentList(versionInfo, clientType, prevAssignmentList);
									}
								}
							}
						}
					}
				}

				int rc = 0;

				if (!bClientTypeAndVersionFound) {
					rc = RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND;
				} else {
					rc = (isChanged ? RC_SUCCESS : RC_SUCCESS_NO_CHANGE);
				}

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
							"addAssignment", 2622, 0, "Client type(s)=" + clientTypeStr,
							"Version=" + version, "User or Group=" + userOrGroup,
							"bClientTypeAndVersionFound=" + bClientTypeAndVersionFound,
							"isChanged=" + isChanged, "rc=" + rc);
				}

				return rc;
			} else {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
							"addAssignment", 2501, 0, "Client type(s)=" + clientTypeStr,
							"Version=" + version, "User or Group=" + userOrGroup,
							"isChanged=" + isChanged, "client type is invalid");
				}

				return RC_INVALID_CLIENT_TYPE;
			}
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"addAssignment", 2493, 0, "Client type(s)=" + clientTypeStr,
						"Version=" + version, "User or Group=" + userOrGroup,
						"isChanged=" + isChanged, "user/group is invalid");
			}

			return RC_INVALID_USER_OR_GROUP;
		}
	}

	/**
	 * Removes userOrGroup from the assignment list for the client type and version.
	 * @param clientTypeStr
	 * @param version
	 * @param userOrGroup if * is passed, the assignment list is cleared
	 * @return one of the RC_ return codes
	 * @throws PersistenceException
	 */
	public int removeAssignment(String clientTypeStr, String version, String userOrGroup)
	throws PersistenceException {
		boolean isChanged = false;

		if (!isValidVersionName(version)) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"removeAssignment", 2645, 0, "Client type(s)=" + clientTypeStr,
						"Version=" + version, "User or Group=" + userOrGroup,
						"isChanged=" + isChanged, "version is invalid");
			}

			return RC_INVALID_VERSION;
		}

		if (null != userOrGroup
				&& !userOrGroup.isEmpty()) {
			List<Integer> listTypes = getClientTypes(clientTypeStr);

			if (null != listTypes
					&& !listTypes.isEmpty()) {
				boolean bClientTypeAndVersionFound = false;

				synchronized (mapTypeToVersionInfoList) {
					Iterator<Integer> iterClientTypes = listTypes.iterator();

					while (iterClientTypes.hasNext()) {
						int clientType = iterClientTypes.next().intValue();

						List<VersionInfo> listVersionInfo =
							mapTypeToVersionInfoList.get(Integer.valueOf(clientType));

						if (null != listVersionInfo
								&& !listVersionInfo.isEmpty()) {
							Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

							while (iterVersionInfo.hasNext()) {
								VersionInfo versionInfo = iterVersionInfo.next();

								if (!versionInfo.version.equalsIgnoreCase(version)) {
									continue;
								}

								bClientTypeAndVersionFound = true;

								String prevAssignmentList = versionInfo.assignmentList;

								if (!(null == versionInfo.assignmentList
										|| versionInfo.assignmentList.isEmpty())) {
									// "*" clears the whole list. Any other value removes one exact
									// entry.
									if ("*".equals(userOrGroup)) {
										versionInfo.assignmentList = "";

										isChanged = true;
									} else if (versionInfo.assignmentList.toLowerCase(Locale.ENGLISH)
											.contains(userOrGroup.toLowerCase(Locale.ENGLISH))) {
										String[] assignmentListArr = versionInfo.assignmentList.split(",");

										StringBuilder sbAssignmentList = new StringBuilder(versionInfo.assignmentList.length());

										for (String userGroup : assignmentListArr) {
											if (userOrGroup.equalsIgnoreCase(userGroup.trim())) {
												isChanged = true;
											} else {
												if (0 < sbAssignmentList.length()) {
													sbAssignmentList.append(", ");
												}

												sbAssignmentList.append(userGroup.trim());
											}
										}

										if (isChanged) {
											versionInfo.assignmentList = sbAssignmentList.toString();
										}
									}

									if (isChanged) {
										updateAssignmentList(versionInfo, clientType, prevAssignmentList);
									}
								}

								// Only the first version that matches without case is handled per
								// type.
								break;
							}
						}
					}
				}

				int rc = 0;

				if (!bClientTypeAndVersionFound) {
					rc = RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND;
				} else {
					rc = (isChanged ? RC_SUCCESS : RC_SUCCESS_NO_CHANGE);
				}

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
							"removeAssignment", 2735, 0, "Client type(s)=" + clientTypeStr,
							"Version=" + version, "User or Group=" + userOrGroup,
							"bClientTypeAndVersionFound=" + bClientTypeAndVersionFound,
							"isChanged=" + isChanged, "rc=" + rc);
				}

				return rc;
			} else {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
							"removeAssignment", 2660, 0, "Client type(s)=" + clientTypeStr,
							"Version=" + version, "User or Group=" + userOrGroup,
							"isChanged=" + isChanged, "client type is invalid");
				}

				return RC_INVALID_CLIENT_TYPE;
			}
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"removeAssignment", 2652, 0, "Client type(s)=" + clientTypeStr,
						"Version=" + version, "User or Group=" + userOrGroup,
						"isChanged=" + isChanged, "user/group is invalid");
			}

			return RC_INVALID_USER_OR_GROUP;
		}
	}

	/**
	 * Adds userOrGroup to the assignment list for the client type and version unless it is
	 * already there, and removes it from any other assignment list in which it is found.
	 * @param clientTypeStr
	 * @param version
	 * @param userOrGroup must not be *
	 * @return one of the RC_ return codes
	 * @throws PersistenceException
	 */
	public int setAssignment(String clientTypeStr, String version, String userOrGroup)
	throws PersistenceException {
		boolean isChanged = false;

		if (!isValidVersionName(version)) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
						"setAssignment", 2747, 0, "Client type(s)=" + clientTypeStr,
						"Version=" + version, "User or Group=" + userOrGroup,
						"isChanged=" + isChanged, "version is invalid");
			}

			return RC_INVALID_VERSION;
		}

		// setAssignment performs the same steps as addAssignment.
		if (null != userOrGroup
				&& !userOrGroup.isEmpty()
				&& !"*".equals(userOrGroup)) {
			List<Integer> listTypes = getClientTypes(clientTypeStr);

			if (null != listTypes
					&& !listTypes.isEmpty()) {
				boolean bClientTypeAndVersionFound = false;

				synchronized (mapTypeToVersionInfoList) {
					Iterator<Integer> iterClientTypes = listTypes.iterator();

					while (iterClientTypes.hasNext()) {
						int clientType = iterClientTypes.next().intValue();

						List<VersionInfo> listVersionInfo =
							mapTypeToVersionInfoList.get(Integer.valueOf(clientType));

						if (null != listVersionInfo
								&& !listVersionInfo.isEmpty()) {
							List<VersionInfo> listOthers = new ArrayList<VersionInfo>();
							Iterator<VersionInfo> iterVersionInfo = listVersionInfo.iterator();

							while (iterVersionInfo.hasNext()) {
								VersionInfo versionInfo = iterVersionInfo.next();

								if (!versionInfo.version.equalsIgnoreCase(version)) {
									if (null != versionInfo.assignmentList
											&& 0 < versionInfo.assignmentList.length()) {
										if (isInAssignmentList(userOrGroup, versionInfo.assignmentList)) {
											listOthers.add(versionInfo);
										}
									}
								}
							}

							boolean isTypeChanged = false;
							iterVersionInfo = listVersionInfo.iterator();

							while (iterVersionInfo.hasNext()) {
								VersionInfo versionInfo = iterVersionInfo.next();

								if (!versionInfo.version.equalsIgnoreCase(version)) {
									continue;
								}

								bClientTypeAndVersionFound = true;

								String prevAssignmentList = versionInfo.assignmentList;

								if (null == versionInfo.assignmentList
										|| versionInfo.assignmentList.isEmpty()) {
									versionInfo.assignmentList = userOrGroup;

									isTypeChanged = true;
								} else {
									String[] assignmentListArr = versionInfo.assignmentList.split(",");

									boolean isAlreadyInList = false;

									for (int i = 0; i < assignmentListArr.length; i++) {
										if (userOrGroup.equalsIgnoreCase(assignmentListArr[i].trim())) {
											isAlreadyInList = true;

											break;
										}
									}

									if (!isAlreadyInList) {
										isTypeChanged = true;
										versionInfo.assignmentList += ", " + userOrGroup;
									}
								}

								if (isTypeChanged) {
									updateAssignmentList(versionInfo, clientType, prevAssignmentList);
								}

								break;
							}

							isChanged |= isTypeChanged;

							if (isTypeChanged) {
								iterVersionInfo = listOthers.iterator();

								while (iterVersionInfo.hasNext()) {
									VersionInfo versionInfo = iterVersionInfo.next();

									if (null != versionInfo.assignmentList
											&& !versionInfo.assignmentList.isEmpty()) {
										String prevAssignmentList;

										// Remove userOrGroup from the other assignment list
										boolean isOldListChanged = false;
										String[] assignmentListArr = versionInfo.assignmentList.split(",");

										StringBuilder sbAssignmentList = new StringBuilder(versionInfo.assignmentList.length());

										for (String userGroup : assignmentListArr) {
											if (userOrGroup.equalsIgnoreCase(userGroup.trim())) {
												isOldListChanged = true;
											} else {
												if (0 < sbAssignmentList.length()) {
													sbAssignmentList.append(", ");
												}

												sbAssignmentList.append(userGroup.trim());
											}
										}

										if (isOldListChanged) {
											prevAssignmentList = versionInfo.assignmentList;
											versionInfo.assignmentList = sbAssignmentList.toString();

											updateAssignmentList(versionInfo, clientType, prevAssignmentList);
										}
									}
								}
							}
						}
					}
				}

				int rc = 0;

				if (!bClientTypeAndVersionFound) {
					rc = RC_CLIENT_TYPE_AND_VERSION_NOT_FOUND;
				} else {
					rc = (isChanged ? RC_SUCCESS : RC_SUCCESS_NO_CHANGE);
				}

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
							"setAssignment", 2882, 0, "Client type(s)=" + clientTypeStr,
							"Version=" + version, "User or Group=" + userOrGroup,
							"bClientTypeAndVersionFound=" + bClientTypeAndVersionFound,
							"isChanged=" + isChanged, "rc=" + rc);
				}

				return rc;
			} else {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager",
							"setAssignment", 2762, 0, "Client type(s)=" + clientTypeStr,
							"Version=" + version, "User or Group=" + userOrGroup,
							"isChanged=" + isChanged, "client type is invalid");
				}

				return RC_INVALID_CLIENT_TYPE;
			}
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.admin", "ClientManager", "setAssignment", 2754, 0, "Client type(s)="
						+ clientTypeStr, "Version=" + version, "User or Group=" + userOrGroup,
						"isChanged=" + isChanged, "user/group is invalid");
			}

			return RC_INVALID_USER_OR_GROUP;
		}
	}

	/**
	 * Converts "9.0.0.0.a00123456789" to "9.0.0.0 a00123456789" by replacing the last dot with a space.
	 * If it is null or is not in the correct format, the string will be returned unchanged.
	 * @param versionWithDot
	 * @return the version in client format
	 */
	public static String convertServerVersionToClientVersion(String versionWithDot) {
		if (null == versionWithDot) {
			return versionWithDot;
		}

		int indexLastDot = versionWithDot.lastIndexOf('.');

		if (-1 != indexLastDot
				&& (indexLastDot + 1) < versionWithDot.length()) {
			return versionWithDot.substring(0, indexLastDot) + " "
			+ versionWithDot.substring(indexLastDot + 1);
		}

		return versionWithDot;
	}

	/**
	 * Converts "9.0.0.0 a00123456789" to "9.0.0.0.a00123456789" by replacing the last space with a dot.
	 * If it is null or is not in the correct format, the string will be returned unchanged.
	 * @param versionWithSpace
	 * @return the version in server format
	 */
	public static String convertClientVersionToServerVersion(String versionWithSpace) {
		if (null == versionWithSpace) {
			return versionWithSpace;
		}

		int indexLastSpace = versionWithSpace.lastIndexOf(' ');

		if (-1 != indexLastSpace
				&& (indexLastSpace + 1) < versionWithSpace.length()) {
			return versionWithSpace.substring(0, indexLastSpace) + "."
			+ versionWithSpace.substring(indexLastSpace + 1);
		}

		return versionWithSpace;
	}

}
