package com.pelrara.sync.logging;

import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.TSS.Util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileHandler extends StreamHandler {
	/**
	 * Combined with the thread's own default name and then either the zip file name or
	 * "DeleteOldFiles", this names the background threads started by shiftFiles_Async.
	 */
	public static final String SHIFT_FILES_THREAD_NAME_PART = "-Traveler-FileHandler-shiftFiles_Async";

	/**
	 * Appended to the absolute path of the zero-generation file to form the lock file that
	 * acquireLock locks and releaseLock deletes; acquireLock also builds its stale-lock regex
	 * around it, and shiftFiles checks for it before zipping.
	 */
	private static final String LCK_EXT = ".lck";
	
	/**
	 * Class-wide monitor shared by every instance: publish holds it while writing a record and
	 * while rotating, so records and rotations of all FileHandlers in the JVM run one at a time.
	 */
	public static final Object LOCK_PUBLISH = new Object();

	// default constant values
	private static final int DEFAULT_COUNT = 2;
	/**
	 * Zero turns off size-based rotation, since publish only compares the byte count when limit is
	 * above 0.
	 */
	private static final int DEFAULT_LIMIT = 0;
	private static final boolean DEFAULT_APPEND = false;
	/**
	 * Has no %g, so parseFileName inserts "." plus the generation before the last dot when count
	 * is above 1; with home /home/u and unique ID 0 it yields /home/u/java0.0.log.
	 */
	private static final String DEFAULT_PATTERN = "%h/java%u.log";
	/**
	 * In days; buildOldFilesList only removes aged generations when maxage is above 0.
	 */
	private static final int DEFAULT_MAXAGE = 90;

	/**
	 * Maps a lock file path to the FileLock this JVM holds on it, shared by all instances and
	 * guarded by synchronizing on the map itself; acquireLock consults it before calling tryLock,
	 * so a second handler in the same process skips a file that is already locked.
	 */
	private static final Map<String, FileLock> allLocks = new Hashtable<String, FileLock>();

	// instance values
	private int count, limit, maxage;
	private boolean append;
	private String pattern;
	/**
	 * Counts bytes written to the current zero-generation file, starting from its size when
	 * opened, so publish can test limit without asking the file system.
	 */
	private MeasureOutputStream output;
	/**
	 * Generation slots sized to count: index 0 is the file being written, higher indexes hold
	 * older generations; a slot is null when no file is assigned or it was removed for age.
	 */
	private File[] files;
	/**
	 * Held on fileNameLock while this handler writes files[0]; the channel behind it stays open
	 * until releaseLock.
	 */
	FileLock lock = null;
	/**
	 * Absolute path of files[0] and the same path with LCK_EXT, both set in acquireLock and
	 * cleared on close.
	 */
	String fileName = null, fileNameLock = null;
	/**
	 * Reset to -1 and incremented at the top of each acquireLock attempt, so the first try uses 0;
	 * it replaces %u in the file name.
	 */
	int uniqueID = -1;

	private static final int DEFAULT_SHIFT_DATE_DIGITS = 0;
	/**
	 * How many leading digits of the yyMMddHHmmss time must stay equal for the current file to be
	 * kept: 6 compares yyMMdd and rotates daily, 8 hourly, 10 every minute; 0 disables date
	 * rotation.
	 */
	int shiftDateDigits = DEFAULT_SHIFT_DATE_DIGITS;
	private static final long SHIFT_DATE_CHECK_INTERVAL = 1000L;
	/**
	 * Starts one interval in the past so the first publish performs the date check at once.
	 */
	private long shiftDateCurrentTime = System.currentTimeMillis() - SHIFT_DATE_CHECK_INTERVAL;
	private final SimpleDateFormat sdfYMDHMS = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
	/**
	 * Date prefix of the file being written; publish rotates when the current prefix stops
	 * matching it.
	 */
	private String shiftDateCurrentStr = null;
	
	/**
	 * Background zip and delete threads that have not finished; shiftFiles_Async adds each thread
	 * before starting it, the thread removes itself in finally, and close polls the set before
	 * closing.
	 */
	protected final Set<Thread> setThreadsShiftingFiles = Collections.synchronizedSet(new HashSet<Thread>());

	/**
	 * Serializes collect across all instances.
	 */
	private static final Object LOCK_FILES = new Object();

	/**
	 * Set by closeAndCheckEmptyFiles; afterwards publish throws instead of writing.
	 */
	boolean isClosed = false;
	/**
	 * Set through setReconfigured and consumed by the next publish, which then skips the date
	 * check and, if the file already holds bytes, suppresses the formatter head.
	 */
	private boolean isReconfigured = false;

	/**
	 * Every error reported to this manager is rethrown as XLogRuntimeException rather than
	 * printed; init installs it before any file work starts.
	 */
	private final ErrorManager mgr = new ErrorManager() {
		public void error(String message, Exception exception, int errorCode) {
			throw new XLogRuntimeException(message, exception);
		}
	};
	
	/**
	 * State for replacing %g with a date-time: it remembers the last string produced and a
	 * counter, so names built within the same second differ by a _1, _2 suffix.
	 */
	static class DateTimeSubstitution {
		/**
		 * Produces 13 characters: six date digits, a dash and six time digits.
		 */
		public final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyMMdd'-'HHmmss", Locale.ENGLISH);
		public String lastDateTimeFormatStr = null;
		public int lastDateTimeFormatCount = 0;

		public DateTimeSubstitution() {
			dateTimeFormat.setLenient(false);
		}
		
		@Override
		public String toString() {
			return "DateTimeSubstitution{LastString=" + lastDateTimeFormatStr + ", LastCount=" + lastDateTimeFormatCount + '}';
		}
	}

	/**
	 * Replaced on each init and passed to parseFileName, which synchronizes on it.
	 */
	private DateTimeSubstitution dts = null;

	/**
	 * A bit of a kludge to avoid XLog.publish() being called from inside the other XLog.publish() call that is running.
	 * To be safe, we won't allow this.findNextGeneration() to publish the XLog messages expected there, but later.
	 */
	static class PendingString {
		/**
		 * Level at which shiftViaPublish later logs str; only the six levels it checks are
		 * emitted.
		 */
		public Level level = null;
		public String str = null;
		
		PendingString(Level _level, String _str) {
			level = _level;
			str = _str;
		}
		
		@Override
		public String toString() {
			return "PendingString{level=" + level + ", str=" + str + '}';
		}
	}
	
	/**
	 * Non-null only while shiftViaPublish runs a rotation; once XLog is initialized, acquireLock
	 * and releaseLock queue their messages here, and if the list is null at that point those
	 * messages are dropped.
	 */
	List<PendingString> listPendingStrings = null;

	/**
	 * Custom handler to log to a set of cycling files.
	 * <p>
	 * This handler is configured from the following LogManager properties, where <code>&lt;handler-name&gt;</code>
	 * refers to the fully qualified class name of the handler:
	 * <ul>
	 * <li>&lt;handler-name&gt;.level (defaults to Level.INFO)
	 * <li>&lt;handler-name&gt;.filter (defaults to no filter)
	 * <li>&lt;handler-name&gt;.formatter (defaults to SimpleFormatter)
	 * <li>&lt;handler-name&gt;.encoding (defaults to UTF-8)
	 * <li>&lt;handler-name&gt;.pattern (defaults to "%h/java%u.log")
	 * <li>&lt;handler-name&gt;.count the number of generations (defaults to 2, never less than 2)
	 * <li>&lt;handler-name&gt;.limit the number of bytes before rotating, 0 for no limit (defaults to 0)
	 * <li>&lt;handler-name&gt;.maxage the number of days generations are kept (defaults to 90)
	 * <li>&lt;handler-name&gt;.append whether to append to an existing zero generation file (defaults to false)
	 * <li>&lt;handler-name&gt;.shiftdatedigits the number of leading yyMMddHHmmss digits whose change forces a
	 * rotation, 0 to disable (defaults to 0)
	 * </ul>
	 * <p>
	 * The pattern given for log files is interpreted as follows:
	 * <ul>
	 * <li>/ the local pathname separator
	 * <li>%t the system temporary directory
	 * <li>%h the value of the "user.home" system property
	 * <li>%g the generation number (or a date-time) to distinguish rotated logs
	 * <li>%u a unique number to resolve conflicts
	 * <li>%% translates to a single percent sign "%"
	 * </ul>
	 */
	public FileHandler() throws IOException {
		super();
		// Unlike the other constructors this one skips argument checks, reads every setting from
		// properties, and prints any failure instead of throwing it.
		try {
			init(false, null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Explicit arguments are validated only when needCheck is set: a null pattern throws
	 * NullPointerException, while an empty pattern, a negative limit or a count below 1 throws
	 * IllegalArgumentException. An IOException from the setup steps is printed and rethrown.
	 */
	private void init(boolean needCheck, String newPattern, Integer newLimit, Integer newCount, Integer newMaxage,
			Boolean newAppend) throws IOException {
		try {
			// A fresh same-second counter for each initialization.
			dts = new DateTimeSubstitution();
			if (needCheck) {
				if (null == newPattern) {
					throw new NullPointerException();
				}
				if ("".equals(newPattern)) {
					throw new IllegalArgumentException("logging.19"); //$NON-NLS-1$
				}
				if (newLimit.intValue() < 0 || newCount.intValue() < 1) {
					throw new IllegalArgumentException("logging.1B"); //$NON-NLS-1$
				}
			}

			// construct the object
			setErrorManager(mgr);
			// Throws SecurityException when a security manager denies logging control, before any
			// file is touched.
			LogManager.getLogManager().checkAccess();
			initProperties(newPattern, newLimit, newCount, newMaxage, newAppend);
			// Needs pattern, count and files set by initProperties.
			initOutputFiles();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Each setting comes from the explicit argument when not null, else the LogManager property,
	 * else the default; shiftdatedigits is read only from properties.
	 */
	private void initProperties(String newPattern, Integer newLimit, Integer newCount, Integer newMaxage,
			Boolean newAppend) {

		configure();

		String cname = getClass().getName();
		pattern = null == newPattern ? (String) getPropertyValue(cname + ".pattern", DEFAULT_PATTERN) : newPattern; //$NON-NLS-1$
		if (null == pattern || "".equals(pattern)) {
			throw new NullPointerException("logging.19"); //$NON-NLS-1$
		} else {
			if (null != XLogManager.logDirectory) {
				// The log directory is joined to the pattern without adding a separator.
				pattern = XLogManager.logDirectory + pattern;
			}
			count = null == newCount ? (Integer) getPropertyValue(cname + ".count", DEFAULT_COUNT) : newCount //$NON-NLS-1$
					.intValue();
			limit = null == newLimit ? (Integer) getPropertyValue(cname + ".limit", DEFAULT_LIMIT) : newLimit //$NON-NLS-1$
					.intValue();
			maxage = null == newMaxage ? (Integer) getPropertyValue(cname + ".maxage", DEFAULT_MAXAGE) : newMaxage //$NON-NLS-1$
					.intValue();
			// A count of 0 or 1 becomes 2 and a negative limit becomes 0; maxage is left as given,
			// so a value of 0 or less disables age cleanup.
			count = count < 2 ? 2 : count;
			limit = limit < 0 ? 0 : limit;
			// Slots start empty; initOutputFiles fills them from disk.
			files = new File[count];
			append = null == newAppend ? ((Boolean) getPropertyValue(cname + ".append", DEFAULT_APPEND)) //$NON-NLS-1$
					.booleanValue() : newAppend.booleanValue();
			shiftDateDigits = ((Integer) getPropertyValue(cname + ".shiftdatedigits", DEFAULT_SHIFT_DATE_DIGITS)).intValue(); //$NON-NLS-1$
		}
	}

	/**
	 * Level, filter, formatter and encoding come from LogManager properties keyed by the class
	 * name, defaulting to INFO, no filter, SimpleFormatter and UTF-8.
	 */
	private void configure() {

		String cname = getClass().getName();

		setLevel(LogManagerUtils.getLevelProperty(cname + ".level", Level.INFO)); //$NON-NLS-1$
		setFilter(LogManagerUtils.getFilterProperty(cname + ".filter", null)); //$NON-NLS-1$
		setFormatter(LogManagerUtils.getFormatterProperty(cname + ".formatter", new SimpleFormatter())); //$NON-NLS-1$
		try {
			setEncoding(LogManagerUtils.getStringProperty(cname + ".encoding", "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			// An encoding the platform rejects falls back to null, the platform default.
			try {
				setEncoding(null);
			} catch (Exception ex2) {
				// doing a setEncoding with null should always work.
			}
		}
	}
	
	 /**
     * This method deals with the delicate operation of getting the 
     * existing log generations' files figured out.
     * @throws FileNotFoundException
     * @throws IOException
     */
    private final void initOutputFiles() throws FileNotFoundException, IOException {
    	// Existing generations are only looked for when the pattern has %g. With a pattern such as
    	// app_%g.log, files in its directory named like app_*.log or app_*.zip are collected,
    	// sorted and loaded into files[], and surplus ones are deleted; acquireLock and a new
    	// stream then open the zero generation.
    	List<String> listExistingFiles = new ArrayList<String>();
    	
    	File fParent = null;
    	if (-1 != pattern.indexOf("%g")) { //$NON-NLS-1$
        	// bLeaveG keeps %g in place so it can become a regex wildcard below.
        	File fLeaf = new File(parseFileName(pattern, count, 0, this.uniqueID, true, false, this.dts));
        	fParent = fLeaf.getParentFile();
        	// For a leaf name app_%g.log this gives app_.*.log.
        	String baseFileName = fLeaf.getName().replaceAll("%g", ".*"); //$NON-NLS-1$ //$NON-NLS-2$
        	if (0 < baseFileName.length()) {
        		String fileNameRegEx;
                // A .log name also matches its .zip form, since rotated generations are zipped:
                // app_.*.log becomes (^app_.*.log$)|(^app_.*.zip$).
                if (baseFileName.toLowerCase(Locale.ENGLISH).endsWith(".log")) { //$NON-NLS-1$
                	fileNameRegEx = "(^" + baseFileName + "$)|(^" + baseFileName.substring(0, baseFileName.length() - 4) + ".zip$)";	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                } else {
                	fileNameRegEx = "(^" + baseFileName + "$)|(^" + baseFileName + ".zip$)";	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }

               	// Matching ignores case, including Unicode case.
               	Pattern patt = Pattern.compile(fileNameRegEx, Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE|Pattern.CANON_EQ);
                // A missing directory leaves the list empty, so the block below is skipped and
                // acquireLock starts fresh.
                if ( null != fParent && fParent.exists() )
                {
                	String[] existingFiles = fParent.list();
                	if (null != existingFiles) {
                        for (int i=0; i<existingFiles.length; i++) {
                        	File fExisting = new File(fParent, existingFiles[i]);
                            // Subdirectories never count as generations.
                            if ( fExisting.isDirectory() )
                            {
                            	continue;
                            }
                        	
                        	if (null == patt || patt.matcher(existingFiles[i]).find()) {
                        		listExistingFiles.add(fExisting.getName());
                        	}
                        }
                	}
                }
        	}
    	}
    	
    	if (!listExistingFiles.isEmpty() & null != fParent) {
    		// Plain string order: date-time names of the form yyMMdd-HHmmss sort oldest to newest,
    		// while numbered names put _0 first.
    		Collections.sort(listExistingFiles);
    		//
    		// bTimedNames == true -- file names carry a date-time instead of a generation number;
    		//                the newest files are taken from the end of the sorted list
    		// bTimedNames == false -- file names carry a generation number, e.g. NAME_0.log, NAME_1.zip, NAME_2.zip;
    		//                these are renamed to date-time based names
    		//
    		String fZeroName = listExistingFiles.get(0);
    		// Only the first sorted name decides the scheme: a name ending in _0.log or _0.zip
    		// means numbered generations, and anything else means date-time names.
    		boolean bTimedNames = null==fZeroName || !fZeroName.toLowerCase(Locale.ENGLISH).endsWith("_0.log") && !fZeroName.toLowerCase(Locale.ENGLISH).endsWith("_0.zip"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    		// keep "count" files and delete the rest once the settings are loaded
    		for (int i = 0; i < listExistingFiles.size(); i++) {
   				// The first count entries are kept in slots; the rest are candidates for deletion.
   				if (i < count) {
    				if (bTimedNames) {
	   					// Newest first: with five timed files and count 3, slots 0, 1 and 2 get
	   					// sorted entries 4, 3 and 2.
	   					files[i] = new File(fParent, listExistingFiles.get(listExistingFiles.size() - i - 1));
    				} else {
    					files[i] = new File(fParent, listExistingFiles.get(i));
    					String _fileName = files[i].getName();
    					if (null != _fileName) {
    						int indexUnderscore = _fileName.indexOf('_');
    		                if (-1 != indexUnderscore) {
    		                	int indexDot = _fileName.indexOf('.', indexUnderscore);
    		                	if (-1 != indexDot) {
    								// Renames NAME_n.ext to NAME_<time>.ext, with the time set i+1
    								// minutes in the past: generation 0 gets a time one minute
    								// old, generation 1 two minutes, and so on, which keeps their
    								// order once sorted by name. A failed rename keeps the old
    								// name in the slot.
    								File fNew = new File(files[i].getParent(),
    										_fileName.substring(0, indexUnderscore + 1) +
    												dts.dateTimeFormat.format(new Date(System.currentTimeMillis() - (i+1)*60*1000L)) +
    												_fileName.substring(indexDot));
    								if (files[i].renameTo(fNew)) {
    									files[i] = fNew;
    								}
    		                	}
    		                }
    					}
    				}
   				} else {
   					// Surplus files are only deleted once settings have finished loading; before
   					// that they stay on disk but are not tracked.
   					if (XLogManager.isSettingsLoadCompleted()) {
	   					if (bTimedNames) {
	                   		// Counting from the end of the sorted list, so the oldest timed files
	                   		// go.
	                   		new File(fParent, listExistingFiles.get(listExistingFiles.size() - i - 1)).delete();
	   					} else {
	   						new File(fParent, listExistingFiles.get(i)).delete();
	   					}
   					}
   				}
    		}
    		
    		// Timed names whose length differs from a name built now are treated as another format
    		// and ordered by modification time instead of by name.
    		if (bTimedNames) {
	    		List<File> listOldFormatFiles = new ArrayList<File>();
	    		List<File> listNewFormatFiles = new ArrayList<File>();
	    		// Expected length is the name with %g kept, less the two characters of %g, plus
	    		// the 13-character date-time: /logs/app_%g.log has 16 characters, so 14 + 13 = 27.
	    		// A same-second suffix such as _1 makes a name longer and puts it in the other
	    		// group.
	    		int fullFileNameLen = parseFileName(pattern, count, 0, this.uniqueID, true, false, this.dts).length();
	        	if (-1 != pattern.indexOf("%g")) { //$NON-NLS-1$
	        		fullFileNameLen -= 2;
	        		fullFileNameLen += dts.dateTimeFormat.format(new Date()).length();
	        	}
	    		// Stops at the first empty slot.
	    		for (int i = 0; i < files.length && null != files[i]; i++) {
	    			if (files[i].getName().length() != fullFileNameLen) {
	    				listOldFormatFiles.add(new File(files[i].getParent(), files[i].getName()));
	    			} else {
	    				listNewFormatFiles.add(new File(files[i].getParent(), files[i].getName()));
	    			}
	    		}
	    		
	   			// Slots are rebuilt only when such names exist: matching names come first in their
	   			// current order, then the others from newest to oldest modification time. The
	   			// first count files are kept and the rest deleted.
	   			if (!listOldFormatFiles.isEmpty()) {
	   				// files whose names don't have the current length are sorted newest first
	   				// and placed after the current format files
	   				Collections.sort(listOldFormatFiles, new Comparator<File>() {
			            // Null sorts first; otherwise a later modification time sorts earlier.
			            public int compare(File f1, File f2) {
			                if (null == f1) {
			                    if (null == f2) {
			                        return 0;
			                    }
			                    return -1;
			                }
			                if (null == f2) {
			                    return 1;
			                }
			                final long f1LastMod = f1.lastModified();
			                final long f2LastMod = f2.lastModified();
			                if (f1LastMod < f2LastMod) return 1;
			                if (f1LastMod > f2LastMod) return -1;
			                return 0;
			            }
		            });

	   				listNewFormatFiles.addAll(listOldFormatFiles);
	        		for (int i = 0; i < listNewFormatFiles.size(); i++) {
	        			if (i < count) {
		                	files[i] = listNewFormatFiles.get(i);
	                	} else {
	                		listNewFormatFiles.get(i).delete();
	                	}
	        		}
	   			}
    		}
    	}

    	// files[0] is not cleared here, so the newest existing generation can be reused for
    	// appending or shifted away by acquireLock.
    	acquireLock(false);
    	// Appends when a reinitialization is running or append is set. The length argument is read
    	// after the stream is opened, so a file truncated by a non-appending open counts as 0
    	// bytes, while an appended file keeps its size toward limit.
    	output = new MeasureOutputStream(new BufferedOutputStream(new FileOutputStream(
                fileName, XLogManager.isReinitializeRunning() || append)), files[0].length());
    	setOutputStream(output);
    }
    
    /**
     * Affects only the next publish call, which resets it to false.
     */
    public void setReconfigured(boolean _isReconfigured) {
    	isReconfigured = _isReconfigured;
    }
    
    /**
     * This method will bring about another generation
     * of log files and call for an appropriate zipping of all the
     * log files.
     */
    void findNextGeneration() {
        // The old stream is closed before shiftFiles so the background zip thread reads a complete
        // file. acquireLock(true) then names a new zero generation, which the stream opens
        // truncated with a byte count of 0. A failed open goes to the error manager, which throws,
        // so setOutputStream is not reached.
        callSuperClose();
        shiftFiles(true);
        acquireLock(true);
        try {
			output = new MeasureOutputStream(new BufferedOutputStream(new FileOutputStream(files[0])));
		}
        catch(FileNotFoundException e1) {
			getErrorManager().error("logging.1A", e1, ErrorManager.OPEN_FAILURE); //$NON-NLS-1$
		}            
		setOutputStream(output);
	}

	/**
     * Constructs a log file path name from log file naming specifications
     * 
     * @param _pattern
     * @param _count
     * @param gen
     * @param _uniqueID
     * @param bLeaveG
     * @param bSubDateTimeForG
     * @param _dts
     * @return log file name with its path
     */
    public static String parseFileName(String _pattern, int _count, int gen, int _uniqueID, boolean bLeaveG, boolean bSubDateTimeForG, DateTimeSubstitution _dts) {
        // Walks the pattern from one % to the next, copying the text between and replacing the
        // token after each %; text after a lone trailing % is copied as is.
        int cur = 0;
        int next = 0;
        boolean hasUniqueID = false;
        boolean hasGeneration = false;
        String homePath = System.getProperty("user.home"); //$NON-NLS-1$
        // user.home must be set even when the pattern has no %h, or this throws
        // NullPointerException.
        if (homePath == null) {
            throw new NullPointerException();
        }
        boolean homePathHasSepEnd = homePath.endsWith(File.separator);  //should only need to be computed once
        
        String tempPath = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
        if (null == tempPath)
        {        	
            // Without java.io.tmpdir, %t falls back to the home directory.
            tempPath = homePath;
        }
        boolean tempPathHasSepEnd = tempPath.endsWith(File.separator);  //should only need to be computed once
        StringBuilder sb = new StringBuilder();
        // Forward slashes become the platform separator first, so patterns may use /.
        String _patternNormalized = _pattern.replace('/', File.separatorChar);
        char[] value = _patternNormalized.toCharArray();
        while ((next = _patternNormalized.indexOf('%', cur)) >= 0) {
            next++;
            if (next < _patternNormalized.length()) {
                switch (value[next]) {
                case 'g':
                    sb.append(value, cur, next - cur - 1);
                    // bLeaveG keeps %g literal for pattern matching; otherwise bSubDateTimeForG
                    // swaps in the current date-time, and if neither is set the numeric generation
                    // is used.
                    if (bLeaveG) {
                    	sb.append("%g"); //$NON-NLS-1$
                    }
                    else if (bSubDateTimeForG) {
                    	if (null != _dts) {
	                    	// Synchronized so that names built in the same second from one
	                    	// DateTimeSubstitution get distinct suffixes: the first gets the bare
	                    	// time, the next _1, then _2, and a new second resets the counter to
	                    	// 0.
	                    	synchronized(_dts) {
		                    	String newDateTimeFormatStr = _dts.dateTimeFormat.format(new Date());
		                    	sb.append(newDateTimeFormatStr);
		                    	if (newDateTimeFormatStr.equals(_dts.lastDateTimeFormatStr)) {
		                    		_dts.lastDateTimeFormatCount++;
		                    		sb.append('_');
		                    		sb.append(_dts.lastDateTimeFormatCount);
								} else {
									_dts.lastDateTimeFormatStr = newDateTimeFormatStr;
									_dts.lastDateTimeFormatCount = 0;
								}
	                    	}
                    	} else {
                    		// Without shared state there is no same-second suffix.
                    		sb.append((new DateTimeSubstitution()).dateTimeFormat.format(new Date()));
                    	}
                    	// A date-time already makes the name unique, so the unique ID is not
                    	// inserted later.
                    	hasUniqueID = true;
                    } else {
                        sb.append(gen);
                    }
                    hasGeneration = true;
                    break;
                case 'u':
                    // Example: java%u.log with unique ID 0 gives java0.log.
                    sb.append(value, cur, next - cur - 1).append(_uniqueID);
                    hasUniqueID = true;
                    break;
                case 'h':
                    sb.append(value, cur, next - cur - 1).append(homePath);
                    // A separator is appended only when the home path lacks a trailing one.
                    if (!homePathHasSepEnd)
                    {
                        sb.append(File.separator);
                    }
                    break;
                case 't':
                    sb.append(value, cur, next - cur - 1).append(tempPath);
                    if (!tempPathHasSepEnd)
                    {
                        sb.append(File.separator);
                    }
                    break;
                case '%':
                    // %% yields a single %.
                    sb.append(value, cur, next - cur - 1).append('%');
                    break;
                default:
                    sb.append(value, cur, next - cur);
                    break;
                }
                next++;
                cur = next;
            } else {
                break;
            }
        }
        // Runs before the text after the last token is appended, so only a .log already at the end
        // of the buffer is dropped before .zip is added.
        if (gen > 0) {
        	// ensure we don't end up with two extensions (.log is dropped when .zip is appended)
            int index = sb.lastIndexOf(".log"); //$NON-NLS-1$
            if (-1 < index && index == sb.length()-4) {
            	sb.delete(index, sb.length());
            }
            sb.append(".zip"); //$NON-NLS-1$
        }
        sb.append(value, cur, value.length - cur);
        // Without %g and with more than one generation, .gen is inserted before the last dot:
        // app.log with generation 0 becomes app.0.log, and a name with no dot gets it appended at
        // the end.
        if (!hasGeneration && _count > 1) {
        	int lastIndexDot = sb.lastIndexOf("."); //$NON-NLS-1$
        	if (-1 == lastIndexDot) {
                sb.append('.').append(gen);        		
        	} else {
        		sb.insert(lastIndexDot, "." + gen); //$NON-NLS-1$
        	}
        }
        // A positive unique ID is inserted the same way when neither %u nor a date-time was used:
        // app.0.log with ID 2 becomes app.0.2.log; ID 0 or -1 adds nothing.
        if (!hasUniqueID && _uniqueID > 0) {
        	int lastIndexDot = sb.lastIndexOf("."); //$NON-NLS-1$
        	if (-1 == lastIndexDot) {
                sb.append('.').append(_uniqueID);
        	} else {
        		sb.insert(lastIndexDot, "." + _uniqueID); //$NON-NLS-1$
        	}
        }
        return sb.toString();
    }

    /**
     * The default's type decides the parsing. A missing property or an unparsable value returns
     * the default, so count=abc yields 2. Boolean.parseBoolean treats anything other than true,
     * ignoring case, as false.
     */
    private Object getPropertyValue(String key, Object defaultValue) {
        String propertyValue = LogManager.getLogManager().getProperty(key);

        if (propertyValue != null) {
            try {
                if (defaultValue instanceof Boolean) {
                    return Boolean.parseBoolean(propertyValue);
                }
                if (defaultValue instanceof Integer) {
                    return Integer.parseInt(propertyValue);
                }
                if (defaultValue instanceof String) {
                    return propertyValue;
                }
                return defaultValue;
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }    

    /**
     * Explicit constructors pass needCheck, so the arguments are validated; values left out use
     * the DEFAULT_ constants, except append, which then comes from properties.
     */
    public FileHandler(String pattern) throws IOException {
        super();
        init(true, pattern, Integer.valueOf(FileHandler.DEFAULT_LIMIT), Integer.valueOf(FileHandler.DEFAULT_COUNT),
                Integer.valueOf(FileHandler.DEFAULT_MAXAGE), null);
    }

    public FileHandler(String pattern, boolean append) throws IOException {
        super();
        init(true, pattern, Integer.valueOf(FileHandler.DEFAULT_LIMIT), Integer.valueOf(FileHandler.DEFAULT_COUNT),
                Integer.valueOf(FileHandler.DEFAULT_MAXAGE), Boolean.valueOf(append));
    }

    /**
     * A limit of 0 disables size rotation; a count of 1 passes validation and is then raised to 2.
     */
    public FileHandler(String pattern, int limit, int count, int maxage) throws IOException {
        super();
        init(true, pattern, Integer.valueOf(limit), Integer.valueOf(count), Integer.valueOf(maxage), null);
    }

    public FileHandler(String pattern, int limit, int count, int maxage, boolean append) throws IOException {
        super();
        init(true, pattern, Integer.valueOf(limit), Integer.valueOf(count), Integer.valueOf(maxage), Boolean.valueOf(append));
    }
    
    /**
     * Close all opened files that have been used in the FileHandler.
     * Sets the instance close flag to true.
     * @see java.util.logging.StreamHandler#close()
     */
    public void close() {
    	// Empty generation files are kept.
    	this.closeAndCheckEmptyFiles(false);
    }
    
    public void closeAndCheckEmptyFiles(boolean bDeleteEmptyFiles) {
    	// Waits at most 30 seconds, polling every 100 ms, for background zip and delete threads;
    	// an interrupt ends the wait at once. The handler is then marked closed, the stream
    	// closed, the lock released and, when asked, zero-length generation files deleted with
    	// their slots cleared. Name, lock, unique ID and the same-second counter are reset last.
    	long timeRemaining = 30 * 1000L;
    	
    	// wait for pending zip/delete threads, giving up when interrupted
    	while (0L < timeRemaining && !this.setThreadsShiftingFiles.isEmpty()) {
	    	try {
	    		Thread.sleep(100L);
	    		timeRemaining -= 100L;
	    	} catch (InterruptedException e) { 
	    		timeRemaining -= 100L;
	    		break;
	    	}
    	}
    	
    	this.isClosed = true;
    	this.callSuperClose();
    	this.releaseLock();
    	if (bDeleteEmptyFiles) {
	    	for (int i = 0; i < this.count; i++) {
	    		if (null != this.files[i]) {
	    			File f = this.files[i];
	    			if (	f.exists()
	    						&&
	    					1L > f.length()
	    				)
	    			{
	    				f.delete();
	    			}
	    			this.files[i] = null;
	    		}
	    	}
    	}
    	this.lock = null;
    	this.fileName = null;
    	this.fileNameLock = null;
    	this.uniqueID = -1;
    	if (null != this.dts) {
    		this.dts.lastDateTimeFormatStr = null;
    		this.dts.lastDateTimeFormatCount = 0;
    	}
    }
    
    private void callSuperClose() {
		// StreamHandler.close writes the formatter's head when nothing has been written yet, then
		// its tail; for a BaseFormatter the isGetHeadDisabled flag is set around that call and
		// cleared after it.
		Formatter currentFormatter = getFormatter();
		if (currentFormatter instanceof BaseFormatter) {
			((BaseFormatter) currentFormatter).isGetHeadDisabled = true;
	    	super.close();
			((BaseFormatter) currentFormatter).isGetHeadDisabled = false;
		} else {
	    	super.close();
		}
    }

	/**
	 * Attempts to 1) create the necessary directory/file structure to write the applicable log 2) Acquire a lock (which
	 * will fail if another process currently has an exclusive lock on that log) 3) if lock cannot be acquired -- shift
	 * to a new generational log and try again
	 *  -- a "lockFile" has a special ending with a ".lck" extension. It is unlikely that a user would make a legitimate
	 * log file with this extension.
	 */
	private void acquireLock(boolean bForceNewFilesZero) {
		// All lock work runs under the allLocks monitor, so handlers in one JVM choose files one
		// at a time. Any exception is printed and swallowed, leaving lock null.
		synchronized (allLocks) {
			releaseLock();
			if (bForceNewFilesZero) {
				files[0] = null;
			}
			try {
				// try until we get an unlocked file
				uniqueID = -1;
				// Each pass tries the next unique ID: aged files are removed, files[0] is reused,
				// shifted or renamed as the rules below decide, and stale lock files are cleared.
				// The loop ends only when tryLock succeeds.
				do {
					uniqueID++;

					// Aged generations are deleted synchronously here, unlike in shiftFiles.
					deleteFiles(buildOldFilesList()); // remove old files

					// shiftFiles(true) does not re-zip a .zip name, so that file only moves down a
					// slot.
					if (append && null != files[0]) {
						if (files[0].exists()) {
							String _fileName = files[0].getName();
							if (_fileName.toLowerCase(Locale.ENGLISH).endsWith(".zip")) { //$NON-NLS-1$
								// in append mode the zero generation must be a log file; a .zip here
								// was already handled by shiftFiles(), so shift past it
								this.shiftFiles(true);
							}
						}
					}
					
					// Opening for append and closing at once tests that the file is writable
					// without truncating it; a failure clears the slot so a new name is built.
					if (append && null != files[0]) {
						if (files[0].exists()) {
							try {
								FileOutputStream fos = new FileOutputStream(files[0].getAbsolutePath(), append);
								fos.close();
							} catch (Exception e) {
								files[0] = null;
							}
						}
					}
					// While completed settings are being reloaded during reinitialization, an
					// empty zero generation is deleted and a new file named.
					if (		XLogManager.isReinitializeLoadingCompletedSettings()
							&&
								null != files[0] && files[0].exists()
							&&
								1L > files[0].length()
						)
					{
						files[0].delete();
						files[0] = null;
					}
					// Example: append mode with limit 1000 and a 1200-byte file shifts it away;
					// with append off, any existing zero file is shifted. A running
					// reinitialization postpones this until its settings load has completed.
					if (
							null != files[0] && files[0].exists()
							&&
							(
								!append
								||
								(limit > 0 && files[0].length() >= limit)
							)
							&&
							(
								!XLogManager.isReinitializeRunning()
								||
								XLogManager.isReinitializeLoadingCompletedSettings()
							)
						)
					{
						// previous file exceeds limit; or can't be
						// appended to; or reinitialize detected and reload finished
						shiftFiles(true);
					}
					// Names a new zero generation; with %g the name carries the current date-time.
					if (null == files[0]) {
						files[0] = new File(parseFileName(pattern, count, 0, uniqueID, false, true, this.dts));
					}
					// Takes the date prefix from the file name: the text between the first
					// underscore and the following dot, without dashes, cut to shiftDateDigits;
					// for a yyMMdd-HHmmss part and 6 digits it keeps the yyMMdd digits. If the
					// name has no such part and no prefix was set before, the current time is
					// used.
					if (this.shiftDateDigits > 0) {
						String _fileName = files[0].getName();
						int indexUnderscore = _fileName.indexOf('_');
		                if (-1 != indexUnderscore) {
		                	int indexDot = _fileName.indexOf('.', indexUnderscore);
		                	if (-1 != indexDot) {
								this.shiftDateCurrentStr = _fileName.substring(indexUnderscore + 1, indexDot).replaceAll("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
								if (this.shiftDateDigits < this.shiftDateCurrentStr.length()) {
									this.shiftDateCurrentStr = this.shiftDateCurrentStr.substring(0, this.shiftDateDigits);
								}
		                	}
		                }
						if (null == this.shiftDateCurrentStr) {
							this.shiftDateCurrentStr = this.sdfYMDHMS.format(new Date());
							if (this.shiftDateDigits < this.shiftDateCurrentStr.length()) {
								this.shiftDateCurrentStr = this.shiftDateCurrentStr.substring(0, this.shiftDateDigits);
							}
						}
					}

					this.fileName = files[0].getAbsolutePath();
					this.fileNameLock = this.fileName + LCK_EXT; // $NON-NLS-1$

					// Builds a regex for any lock file whose name starts with the pattern's
					// literal text before the first %. The log directory prefix is removed because
					// only leaf names are matched. For app_%g.log the regex is the quoted app_,
					// then .*, then the quoted .lck and $.
					StringBuilder sbLckFileRegEx = new StringBuilder(128);
					String _pattern = this.pattern;
					if (null != XLogManager.logDirectory && _pattern.startsWith(XLogManager.logDirectory)) {
						_pattern = _pattern.substring(XLogManager.logDirectory.length());
					}
					int indexPercent = _pattern.indexOf('%');
					if (-1 == indexPercent) {
						sbLckFileRegEx.append(StringUtil.literalizeRegEx(_pattern));
					} else {
						sbLckFileRegEx.append(StringUtil.literalizeRegEx(_pattern.substring(0, indexPercent)));
					}
					sbLckFileRegEx.append(".*"); //$NON-NLS-1$
					sbLckFileRegEx.append(StringUtil.literalizeRegEx(LCK_EXT)); // $NON-NLS-1$
					sbLckFileRegEx.append('$');
					File fDir = files[0].getParentFile();
					// Lock files matching it in the log directory are passed to
					// FileUtils.deleteFiles before locking; mkdirs then makes sure the directory
					// exists before the lock file is created.
					FileUtils.deleteFiles(fDir, sbLckFileRegEx.toString(), false, 0L);
					fDir.mkdirs();

					// A file already locked by a handler in this JVM is skipped: its zero
					// generation is shifted down and the next unique ID tried.
					if (null != FileHandler.allLocks.get(this.fileNameLock)) {
						String msg = "Lock file exclusive lock is already held by this process for " + this.fileNameLock
								+ ", so continue to find the next file";
						if (!XLog.isInitialized()) {
							if (XLog.isLoggable(XLog.FINER)) {
								XLog.zIMPLfiner("com.pelrara.sync.logging", "FileHandler", "acquireLock", 1368, 0, msg); //$NON-NLS-1$
							}
						} else {
							if (null != this.listPendingStrings) {
								this.listPendingStrings.add(new PendingString(XLog.FINER, msg));
							}
						}
						this.shiftFiles(true);
						continue;
					}
					
					// Opening the stream creates or truncates the .lck file, and tryLock returns
					// null when another process holds a lock on it. On success the stream stays
					// open behind the lock's channel until releaseLock.
					FileOutputStream fileStream = new FileOutputStream(fileNameLock);
					FileChannel channel = fileStream.getChannel();
					this.lock = channel.tryLock();
					if (null != this.lock) {
						// lock was acquired break out of loop to continue
						break;
					} else {
						try {
							fileStream.close();
						} catch (Exception e) { }
					}

					String msg = "Lock file exclusive lock could not be obtained for " + this.fileNameLock
							+ ", so continue to find the next file";
					if (!XLog.isInitialized()) {
						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.logging", "FileHandler", "acquireLock", 1402, 0, msg); //$NON-NLS-1$
						}
					} else {
						if (null != this.listPendingStrings) {
							this.listPendingStrings.add(new PendingString(XLog.FINER, msg));
						}
					}
					
					// The file another process is writing moves to slot 1 without being zipped,
					// and a new zero generation is tried.
					this.shiftFiles(false);
				} while (true);

				// Recorded only after a lock was obtained, so the map never receives a null lock
				// from here.
				FileHandler.allLocks.put(this.fileNameLock, this.lock);

				String msg = "Lock file exclusive lock obtained for " + this.fileNameLock;
				if (!XLog.isInitialized()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.logging", "FileHandler", "acquireLock", 1419, 0, msg); //$NON-NLS-1$
					}
				} else {
					if (null != this.listPendingStrings) {
						this.listPendingStrings.add(new PendingString(XLog.FINEST, msg));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void releaseLock() {
		// Removes the map entry, releases the lock, closes its channel and deletes the .lck file,
		// ignoring IOExceptions; fileNameLock is cleared even when no lock was held.
		synchronized(FileHandler.allLocks) {
			if (null != this.fileNameLock) {
				String msg = "Lock file exclusive lock released for " + this.fileNameLock;
            	if (!XLog.isInitialized()) {
                	if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.logging", "FileHandler", "releaseLock", 1455, 0, msg); //$NON-NLS-1$
                	}
            	} else {
            		if (null != listPendingStrings) {
            			listPendingStrings.add(new PendingString(XLog.FINEST, msg));
            		}
            	}
				FileHandler.allLocks.remove(this.fileNameLock);
				if (null != this.lock) {
					try {
						FileChannel channel = this.lock.channel();
						this.lock.release();
						channel.close();
						// let's get rid of the lck file
						new File(this.fileNameLock).delete();
					} catch (IOException e) { }
				}
			}
			this.fileNameLock = null;
		}
	}
	
    /* (non-Javadoc)
     * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
     * 
     * Writing and shifting the files is synchronized on LOCK_PUBLISH.
     */ 
    @Override
	public void publish(LogRecord record) {
		// Records the handler's level or filter rejects are dropped before any file work.
		if (!isLoggable(record)) {
			return;
		}
		
    	try {
    		// When the message holds a {0 placeholder and parameters exist, the message is
    		// formatted now with the configured formatter and the parameters are removed. Any
    		// failure here only dumps the record's fields to System.err, and the record is still
    		// published.
    		Object[] parameters = record.getParameters();
    		if (	null != parameters
    					&&
    				0 < parameters.length
    					&&
    				0 <= record.getMessage().indexOf("{0")
    			)
    		{
	    		Formatter formatter = LogManagerUtils.getFormatterProperty(getClass().getName() + ".formatter", new SimpleFormatter()); //$NON-NLS-1$
    			record.setMessage(formatter.formatMessage(record));
    			record.setParameters(null);
    		}
    	} catch(Exception e) {
    		System.err.println("record is " + record); //$NON-NLS-1$
    		if (null != record)
    		{
	    		System.err.println("record.getMessage() is " + record.getMessage()); //$NON-NLS-1$
	    		System.err.println("record.getSourceClassName() is " + record.getSourceClassName()); //$NON-NLS-1$
	    		System.err.println("record.getSourceMethodName() is " + record.getSourceMethodName()); //$NON-NLS-1$
	    		if (record instanceof XLogRecord)
	    		{
	    			System.err.println("record.getSourceLineNumber() is " + ((XLogRecord)record).getSourceLineNumber()); //$NON-NLS-1$
	    		}
	    		Object[] paramArr = record.getParameters();
	    		System.err.println("record.getParameters() is " + paramArr); //$NON-NLS-1$
	    		if (null != paramArr)
	    		{
		    		System.err.println("record.getParameters() array has length " + paramArr.length); //$NON-NLS-1$
		    		for (Object obj : paramArr)
		    		{
		    			try
		    			{
				    		System.err.println("record.getParameters() array object is " + obj); //$NON-NLS-1$
		    			}
		    			catch (Exception ex){ex.printStackTrace();}
		    		}
	    		}
	    		System.err.println("record.getThrown() is " + record.getThrown()); //$NON-NLS-1$
	    		if (null != record.getThrown())
	    		{
	    			record.getThrown().printStackTrace();
	    		}
    		}
    		e.printStackTrace();
    	}
    	
		// Writing and rotation run under the class-wide monitor; a closed handler throws
		// XLogRuntimeException.
		synchronized(FileHandler.LOCK_PUBLISH) {
	    	if (	this.isClosed
	    			)
	    	{
	    		throw new XLogRuntimeException("This handler is closed, so publish is no longer allowed");
	    	}
	    	
	    	// The date check runs at most once per SHIFT_DATE_CHECK_INTERVAL. With shiftDateDigits
	    	// 8 the prefix is yyMMddHH, so the first check in a new hour rotates to a new file
	    	// before the record is written.
	    	if (	!isReconfigured
	    				&&
	    			this.shiftDateDigits > 0
	    		)
	    	{
				long t = System.currentTimeMillis();
				if (this.shiftDateCurrentTime + SHIFT_DATE_CHECK_INTERVAL <= t) { // new time to check a new value
					this.shiftDateCurrentTime = t;
					String dCurrent = this.sdfYMDHMS.format(new Date(t));
					if (this.shiftDateDigits < dCurrent.length()) {
						dCurrent = dCurrent.substring(0, this.shiftDateDigits);
					}
					// The first check only records the prefix.
					if (null == this.shiftDateCurrentStr) {
						this.shiftDateCurrentStr = dCurrent;
					} else if (!this.shiftDateCurrentStr.equals(dCurrent)) {
						this.shiftDateCurrentStr = dCurrent;
						shiftViaPublish();
					}
				}
	    	}
	    	
	    	if (isReconfigured) {
	    		isReconfigured = false;
		    	Formatter currentFormatter = getFormatter();
				// After a reconfiguration the head is suppressed for that record only when the
				// file already holds bytes.
				if (		0L < output.getLength()
							&&
						currentFormatter instanceof BaseFormatter
					)
				{
					((BaseFormatter)currentFormatter).isGetHeadDisabled = true;
					super.publish(record);
					((BaseFormatter)currentFormatter).isGetHeadDisabled = false;
				} else {
					super.publish(record);
				}
	    	} else {
		    	super.publish(record);
	    	}
	    	flush();
	    	// Size rotation happens after the write, so a file may exceed limit by one record:
	    	// with limit 1000, a 990-byte file and a 50-byte record, the file reaches 1040 bytes
	    	// and then rotates.
	    	if (	limit > 0
	    				&&
	    			output.getLength() >= limit
	    		)
	    	{
	    		shiftViaPublish();
	    	}
		}
    }
    
	private void shiftViaPublish() {
		// Runs the rotation inside doPrivileged. listPendingStrings is created first so that lock
		// messages raised during findNextGeneration are queued. They are logged through XLog at
		// their own level once the new file is open, and levels other than the six checked are
		// dropped. The list is nulled afterwards.
		AccessController.doPrivileged(
			new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					listPendingStrings = new ArrayList<PendingString>();
					FileHandler.this.findNextGeneration(); // now OK to wrap up the file we are writing and start writing to next one
					for (PendingString ps : listPendingStrings) {
    					if (XLog.FINEST.equals(ps.level)) {
    						if (XLog.isLoggable(XLog.FINEST)) {
    		                    XLog.zIMPLfinest("com.pelrara.sync.logging", "FileHandler", "run", 1668, 0, ps.str); //$NON-NLS-1$
    						}
    					} else if (XLog.FINER.equals(ps.level)) {
    						if (XLog.isLoggable(XLog.FINER)) {
    		                    XLog.zIMPLfiner("com.pelrara.sync.logging", "FileHandler", "run", 1672, 0, ps.str); //$NON-NLS-1$
    						}
    					} else if (XLog.FINE.equals(ps.level)) {
    						if (XLog.isLoggable(XLog.FINE)) {
    		                    XLog.zIMPLfine("com.pelrara.sync.logging", "FileHandler", "run", 1676, 0, ps.str); //$NON-NLS-1$
    						}
    					} else if (XLog.INFO.equals(ps.level)) {
    						if (XLog.isLoggable(XLog.INFO)) {
    		                    XLog.zIMPLinfo("com.pelrara.sync.logging", "FileHandler", "run", 1680, 0, ps.str); //$NON-NLS-1$
    						}
    					} else if (XLog.WARNING.equals(ps.level)) {
    						if (XLog.isLoggable(XLog.WARNING)) {
    		                    XLog.zIMPLwarning("com.pelrara.sync.logging", "FileHandler", "run", 1684, 0, ps.str); //$NON-NLS-1$
    						}
    					} else if (XLog.SEVERE.equals(ps.level)) {
    						if (XLog.isLoggable(XLog.SEVERE)) {
    		                    XLog.zIMPLerror("com.pelrara.sync.logging", "FileHandler", "run", 1688, 0, ps.str); //$NON-NLS-1$
    						}
    					}
					}
					listPendingStrings = null;
					return null;
				}
			}
		);
 	}

	/**
     * Collects all the existing files and puts
     * them in the subdirectory of the receiving
     * handler's directory specified by dirName.
     * A null dirName deletes the existing files instead.
     * @param dirName
     * @param bOnline   
     * @param oldestFileTimestamp
     */
    public void collect(String dirName, boolean bOnline, long oldestFileTimestamp) {
    	// Logging is switched off while collecting, so records published meanwhile are rejected by
    	// isLoggable, and the stream is closed before files are touched; the old level is restored
    	// at the end.
    	synchronized (LOCK_FILES) {
	    	Level oldLevel = getLevel();
	    	setLevel(Level.OFF);
	        callSuperClose();
	        try {
	            // A null dirName deletes every generation and empties the slots.
	            if (null == dirName) { // clear prior logs
	                for (int i = 0; i < count; i++) {
                    	if (null != files[i]) {
                			File f = files[i];
                			if ( f.exists() ) {
                                f.delete();
                            }
                        	files[i] = null;
                        }
	                }
	            } else { // make arch dir if need be and copy the files
	                // The archive directory sits next to files[0]; mkdir creates only that one
	                // level.
	                File newDir = new File(files[0].getParent() + File.separator + dirName);
	                if (!newDir.exists()) {
	                    newDir.mkdir();
	                }
		            File f = files[0];
	                if ( f.exists() ) {
	                	// The zero generation is zipped into the archive under its name with any
	                	// .log or .zip removed plus .zip, and the original is left in place.
	                	String newZipName = f.getName();
	                	String newZipNameLC = newZipName.toLowerCase(Locale.ENGLISH);
                		if ( newZipNameLC.endsWith(".log") || newZipNameLC.endsWith(".zip") ) { //$NON-NLS-1$ //$NON-NLS-2$
                			// get rid of an existing extension
                			newZipName = newZipName.substring(0, newZipName.length() - 4);
                		}
	                    File newFile = new File(newDir, newZipName + ".zip");
	                    zipFile(files[0], newFile, false); // keep files[0] intact
	                }
	                // Older generations are copied unchanged, skipping any modified before
	                // oldestFileTimestamp; 0 copies all. A failed copy is reported and the
	                // remaining files are still copied.
	                for (int i = 1; i < count; i++) {
	                   	if (null != files[i]) {
	                		f = files[i];
	                		if (	f.exists()
	                					&&
	                				( 0L == oldestFileTimestamp || f.lastModified() >= oldestFileTimestamp )
	                			)
	                		{
			                    File newFile = new File(newDir + File.separator + f.getName());
			                    try {
									FileUtils.copyFile(f, newFile, true);
								} catch (Exception e) {
									reportError("Could not copy " + f + " to " + newFile, null, 0);
								}
	                        }
	                    }
	                }
	            }
	        } catch(Exception ioe) {
	            reportError(null, ioe, 0);
	        }
	        
	        // Back online, a non-append handler that archived starts a new generation. One that
	        // cleared the logs or is not appending takes a new lock and zero file, while an append
	        // handler that archived reopens its current file.
	        if (		bOnline
	        				&&
	        			!append
                			&&
                		null != dirName
	        	)
	        {
	        	shiftFiles(true);
	        }

	        if (		bOnline
	        				&&
	        			(		!append
                					||
    	                    		null == dirName
                				)
	        	)
	        {
	        	acquireLock(true);
	        }
	        
	        if (bOnline) {
		        try
		        {
		    	    // The reopened stream appends when reinitializing or in append mode, with the
		    	    // count seeded from the file's size.
		    	    output = new MeasureOutputStream(new BufferedOutputStream(new FileOutputStream(
		    	            fileName, XLogManager.isReinitializeRunning() || append)), files[0].length());
		    	    setOutputStream(output);
		        } catch (IOException ix) {
		            reportError(null, ix, ErrorManager.OPEN_FAILURE);
		        }
	        }
	        setLevel(oldLevel);
    	}
    }
    
    private void shiftFiles(final boolean isZipFilesZero)
    {
    	// Moves every generation one slot down, optionally zipping the zero generation, deleting
    	// the file in the last slot, and handing zip and age deletions to a background thread.
    	// Errors are reported, not thrown.
    	try
    	{
            File fToBeZippedSource = null;
    		File fToBeZippedTarget = null;
    		try
    		{
    			// Zipping needs an existing zero file that is not already a .zip and that no other
    			// process is writing: either no .lck exists beside it or the .lck is this
    			// handler's own. count is at least 2 after initProperties.
    			if (		isZipFilesZero
    							&&
    						1 < count
                					&&
    	        				null != files[0]
    	                			&&
    	                		files[0].exists()
    	            		)
    			{ // zip file for archive purpose -- async
                	String newZipName = files[0].getAbsolutePath();
                	String newZipNameLC = newZipName.toLowerCase(Locale.ENGLISH);
                	if ( !newZipNameLC.endsWith(".zip") ) {
                		File fLock = new File(files[0].getAbsolutePath() + LCK_EXT); //$NON-NLS-1$
                		if ( 	!fLock.exists()
                					||
                				fLock.getAbsolutePath().equalsIgnoreCase(this.fileNameLock)  // we are locking this file
                			) {
                			if ( newZipNameLC.endsWith(".log") ) { //$NON-NLS-1$
                    			// get rid of an existing extension
                    			newZipName = newZipName.substring(0, newZipName.length() - 4);
                    		}
                    		fToBeZippedSource = files[0];
                    		fToBeZippedTarget = new File(newZipName + ".zip");
		                    // The slot takes the .zip name at once, so after the shift slot 1
		                    // names an archive the background thread has yet to write;
		                    // /logs/app_X.log becomes /logs/app_X.zip.
		                    files[0] = fToBeZippedTarget;
                		}
	                }
	            }
    		} catch(Exception e) {
    			reportError("Error zipping the contents of files[0]", e, ErrorManager.GENERIC_FAILURE); //$NON-NLS-1$
    		}

        	// With count 3 and slots [a, b, c], c's file is deleted and the slots become [null, a,
        	// b].
        	if (	null != files[count-1]
        			)
        	{
    			File fLast = files[count-1];
    			if (	fLast.exists()
    					)
    			{
	            	fLast.delete();
	            }
    		}
    		File[] filesNew = new File[count];
    		System.arraycopy(files, 0, filesNew, 1, count - 1);
    		files = filesNew;

        	// buildOldFilesList runs now on the shifted slots, clearing aged entries at once; only
        	// the deleting happens on the thread.
        	shiftFiles_Async(fToBeZippedSource, fToBeZippedTarget, buildOldFilesList());
    	} catch(Exception e) {
            reportError("Error shifting the files in files[]", e, ErrorManager.GENERIC_FAILURE); //$NON-NLS-1$
    	}
    }
    
    private void shiftFiles_Async(final File fToBeZippedSource, final File fToBeZippedTarget, final List<File> listOldFiles)
    {
	    Thread t = new Thread() {
	    	@Override
	        public void run() {
	        	try
	        	{
	            	// getName here is the thread's own default name, to which
	            	// SHIFT_FILES_THREAD_NAME_PART and the task are appended.
	            	String threadNameBase = getName() + SHIFT_FILES_THREAD_NAME_PART; 

	    			if (	null != fToBeZippedSource
	    						&&
	    					fToBeZippedSource.exists()
	    				)
	    			{
	    				setName(threadNameBase + "-" + fToBeZippedSource.getName());
	    				// The source is deleted after it has been zipped.
	    				zipFile(fToBeZippedSource, fToBeZippedTarget, true); // async
	    			}
	    			if (	null != listOldFiles
	    						&&
	    					!listOldFiles.isEmpty()
	    				)
	    			{
	    				setName(threadNameBase + "-" + "DeleteOldFiles");
		    			deleteFiles(listOldFiles);
	    			}
	        	}
	        	finally
	        	{
	        		// Removal in finally lets close stop waiting even when a task fails.
	        		setThreadsShiftingFiles.remove(this);
	        	}
	        }
	    };
		// Added before start, so close cannot miss a thread that has not begun running.
		setThreadsShiftingFiles.add(t);
	    t.start();
    }
    
    private List<File> buildOldFilesList()
    {
		// Walks slots from the oldest down. Slots whose file is missing (lastModified 0) are
		// passed over, files older than the cutoff are listed and their slots cleared, and the
		// walk stops at the first file that is young enough, treating lower slots as newer.
		List<File> listOldFiles = new ArrayList<File>();
		if (null == files)
		{
			return listOldFiles;
		}
		if (0 < maxage)
		{
			// Long arithmetic through 24L: maxage 90 gives 90 × 86,400,000 = 7,776,000,000 ms,
			// beyond the int range.
			long lastModifiedCutoffTime = System.currentTimeMillis() - ( maxage * 24L * 60L * 60L * 1000L );
			for (int i = (count-1); i>=0; i--)
			{
				if (null != files[i])
				{
					long lastModifiedTime = files[i].lastModified();
					if ( 0L != lastModifiedTime ) {
	                    if ( lastModifiedTime < lastModifiedCutoffTime ) {
		        			listOldFiles.add(files[i]);
		        			files[i] = null;
	                    } else {
	        				return listOldFiles;	        	                    	
	                    }
					}
				}
			}
		}
		return listOldFiles;
    }

    protected void deleteFiles(List<File> listOldFiles)
    {
    	// Missing files are skipped and failures ignored; the result of File.delete is not
    	// checked.
    	if (null != listOldFiles && !listOldFiles.isEmpty())
    	{
           	for (File f : listOldFiles) {
                if ( f.exists() )
                {
                    try {
                    	f.delete();
                    } catch(Exception e) {
                    }
                }
           	}
    	}
    }

	/**
     * Builds a yyyyMMdd_HHmmss time stamp from the current time.
     * 
     * @return The Date For File Name
     */
	public static String getDateForFiles() {
        // Each field is read from a fresh Calendar and padded to two digits where needed; hour 7
        // and minute 5 give 0705 in the time part.
        StringBuilder sb = new StringBuilder();
        int yr = Calendar.getInstance().get(Calendar.YEAR);
        sb.append(yr);
        int month = Calendar.getInstance().get(Calendar.MONTH)+1;
        if (month < 10) {
            sb.append('0');
        }
        sb.append(month);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        sb.append('_');
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        int sec = Calendar.getInstance().get(Calendar.SECOND);
        if (sec < 10) {
            sb.append('0');
        }
        sb.append(sec);
        return sb.toString();
    }

    /**
     * Zipping a file
     * 
     * @param fileIn
     * @param fileOut
     * @param bDeleteFileIn
     */
    protected void zipFile(File fileIn, File fileOut, boolean bDeleteFileIn) {
        ZipOutputStream zout = null;
        BufferedInputStream bis = null;
        
        // An existing target is deleted first, even when fileIn is missing and nothing replaces
        // it.
        if ( fileOut.exists() )
        {
        	fileOut.delete();
        }
        try
        {
	        if ( fileIn.exists() )
	        {
	            final int BUFFER_SIZE = 1024 * 1024;
	            byte[] data = new byte[BUFFER_SIZE];
	            zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fileOut)));
	            bis = new BufferedInputStream(new FileInputStream(fileIn), BUFFER_SIZE);
	            // The archive holds one entry named after the input file and stamped with its
	            // modification time.
	            ZipEntry entry = new ZipEntry(fileIn.getName());
	            entry.setTime(fileIn.lastModified());
	            zout.putNextEntry(entry);
	            int bytesRead;
	            while ((bytesRead = bis.read(data, 0, BUFFER_SIZE)) != -1) {
	                zout.write(data, 0, bytesRead);
	            }
	            // The input is closed before it is deleted, and bis is nulled so finally does not
	            // close it twice.
	            bis.close();
	            bis = null;
                if (bDeleteFileIn) {
                    fileIn.delete();
                }
	        }
        } catch (IOException ix) {
            // Failures go to reportError, and the finally block closes whatever was opened.
            reportError(null, ix, ErrorManager.OPEN_FAILURE);
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException ix) {
                    reportError(null, ix, ErrorManager.CLOSE_FAILURE);
                }
            }
            if (null != zout) {
                try {
                    zout.close();
                } catch (IOException ix) {
                    reportError(null, ix, ErrorManager.CLOSE_FAILURE);
                }
            }
        }
    }
    
    public String getName()
    {
    	return getClass().getName();
    }
    
    public String getCurrentFileName()
    {
    	// Returns the text null when no zero generation is assigned.
    	return null == files[0] ? "null" : files[0].toString();
    }
    
    /**
     * Counts every byte handed to the wrapped stream, including bytes still in its buffer,
     * starting from the length given at construction; close and flush delegate.
     */
    static class MeasureOutputStream extends OutputStream {
        OutputStream wrapped;
        long length;

        public MeasureOutputStream(OutputStream stream, long currentLength) {
            super();
            this.wrapped = stream;
            this.length = currentLength;
        }

        public MeasureOutputStream(OutputStream stream) {
            this(stream, 0);
        }

        public void write(int oneByte) throws IOException {
            wrapped.write(oneByte);
            length++;
        }

        public void write(byte[] bytes) throws IOException {
            wrapped.write(bytes);
            length += bytes.length;
        }

        public void write(byte[] b, int off, int len) throws IOException {
            wrapped.write(b, off, len);
            length += len;
        }

        public void close() throws IOException {
            wrapped.close();
        }
        
        public void flush() throws IOException {
            wrapped.flush();
        }
        
        public long getLength() {
            return length;
        }
        
        public void setLength(long newLength) {
            length = newLength;
        }
    }
}
