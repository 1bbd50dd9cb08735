package com.pelrara.sync.dca.access;

import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Manager for icon graphic files.
 * 
 * This will load icons on-demand by icon name from the domino/icons dir in the notes data directory.
 * Read icons are cached by icon file path (case sensitive) to prevent constant reads across
 * network drives. An icon that doesn't exist is replaced by the unknown icon.
 * There is no method to retrieve a list of all icons so icon filenames will have to be kept in sync
 * with the icon filenames stored in the directory.
 */
public class IconStore {
	
	private static IconStore instance = null;
	
	/** Icon file name to read when the icon requested doesn't exist. */
	public static final String UNKNOWN_ICON_FILENAME = "unknown.gif";

	/** The file representing the icon directory. The file it self (dir) should be accessible at this path. */
	private final File iconDirectory;
	
	/** Cache map of icon file paths mapped to the icon data. */
	private final Map<String, IconStoreCacheEntry> iconMap = new HashMap<String, IconStoreCacheEntry>();
	
	/**
	 * The structure that we keep in our cache.
	 */
	private class IconStoreCacheEntry {
		/** The data read in for this icon. */
		byte[] data = new byte[0];
		
		/** The time this entry was created (entered into the cache). */
		long created = -1;
	}

	/**
	 * Default constructor
	 * @throws NotesException - all our work is done with Notes so everything might throw a NotesException.
	 */
	private IconStore() throws NotesException {
		DispatchThreadData dtData = Dispatch.getDispatchThreadData();		
		Session notesSession = dtData.getNotesSessionEither();

		// The icon directory is resolved once from the Notes data directory at creation and never
		// changes afterwards.
		String dataDirectory = notesSession.getEnvironmentString("Directory", true);
		
		//Set our fully qualified path to the icon directory
		iconDirectory = new File(dataDirectory + File.separator + "domino" + File.separator + "icons");
		
	}
	
	/**
	 * Return an instance of the icon store.
	 * 
	 * @return An icon store instance, or null if it could not be created.
	 */
	public synchronized static IconStore getInstance() {
		
		try {
			if ( null == instance ) {
				instance = new IconStore();
			}
			
		} catch (NotesException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "IconStore", "getInstance", 74, 0, "Could not create icon store object", e);

		}
		return instance;
	}

	/**
	 * Retrieves the icon from the cache or the hard drive.  If the icon doesn't exist, the
	 * unknown icon is read instead.
	 * 
	 * @param fileName - the file name without path of the icon to load.
	 * @return - byte array containing the requested icon or the unknown icon
	 * @throws FileNotFoundException - If neither the icon file nor the unknown icon file exists.
	 * @throws IOException - use of input stream failed.
	 */
	public byte[] getIcon(final String fileName) throws FileNotFoundException, IOException {
		
		byte[] data = new byte[0];
		
		File iconFile = new File(iconDirectory, fileName);
		// Lookup, file read and cache insert run under one lock, so a given icon is read from disk
		// at most once.
		synchronized (iconMap) {
			// Keys are full file paths compared case-sensitively, so the same file requested with
			// different case is cached twice.
			IconStoreCacheEntry entry = iconMap.get(iconFile.getPath());
			
			
			if ( null == entry ) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "IconStore", "getIcon", 91, 0, "Loading icon " + iconFile.getPath());
	
				// Icon not in map so load it and put it in the cache
				if ( !isInIconDirectory(iconFile) || !iconFile.exists() || !iconFile.canRead() || !iconFile.isFile() ) {
					iconFile = new File(iconDirectory, UNKNOWN_ICON_FILENAME);
					// This lookup is overwritten below, so the unknown icon is read again from
					// disk for each new unresolved name.
					entry = iconMap.get(iconFile.getPath());
				}
				
				if (!iconFile.exists() || !iconFile.canRead() || !iconFile.isFile()) {
					throw new FileNotFoundException(iconFile.getPath() + " does not exist or is not readable.");
				} else {
					//Load icon file and set data field
					FileInputStream in = new FileInputStream(iconFile);
					// Assumes the icon is under 2 GB; the length is cast to int for the buffer
					// size.
					byte[] fileData = new byte[(int) iconFile.length()];
	
					// A single read must return the whole file, or the icon is rejected with an
					// IOException.
					if ( iconFile.length() != in.read(fileData) ) {
						in.close();
						throw new IOException("Could not read entire icon file");
					} else {
						data = fileData;
					}
					
					entry = new IconStoreCacheEntry();
					entry.data = fileData;
					entry.created = System.currentTimeMillis();
					
					// The entry is cached under the resolved path, which is the unknown icon's
					// path when the requested icon was missing.
					iconMap.put(iconFile.getPath(), entry);
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.dca.access", "IconStore", "getIcon", 114, 0, "Added cache entry for " + iconFile.getPath());
					in.close();
				}
	
				
			} else {			
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.dca.access", "IconStore", "getIcon", 130, 0, "Read entry from cache for " + fileName);
				data = entry.data;
			}
		}
		
		return data;
	}

	/**
	 * Checks that the given file resolves to a location inside the icon directory.
	 */
	private boolean isInIconDirectory(final File file) throws IOException {
		String base = iconDirectory.getCanonicalPath();
		// The trailing separator stops a sibling such as "icons2" from passing as inside "icons".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

}
