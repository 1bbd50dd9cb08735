package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Maintains a series of actions that would be passed around in the messaging layer. A particular ActionObject, holds a
 * bunch of fixed size data strings. An action object is fundamentally a list of lists where each column/index in
 * the outer list is a generic column of a given entity.
 */
public class ActionObject implements Cloneable {
	public final static int COMMAND_VERSION = 103;
	public final static int COMMAND_VERSION_OLD = 102;
	public final static int UPDATE_COMMAND = 99;

	public final static int ENCODING_SCHEME_0 = 0;
	public final static int MAX_TOTAL_LENGTH = 50000000;

	private int m_serializationVersion = COMMAND_VERSION;
	private transient TSSDate m_receivedTime;
	private int m_action;
	private DeviceRecordID m_recordid;
	protected List<Object> m_vectors = new ArrayList<Object>();
	private TSSDate m_moddevice = TSSDate.TSSDATE0;

	// Support for old, new and ID based folder names. Folder generally refers
	// to System Folder or User Folder. There is a mapped representation.
	private String m_folder;
	private String m_infotype;
	private int c_folder;
	private int c_infotype;

	// Object size, -1 until known
	private int m_objectSize = -1;

	private String m_folderLGUID;
	private DeviceRecordID m_folderDevRecordID;
	private boolean m_folderInDevice = false;

	/**
	 * Constructs an ActionObject of the given type with an empty DeviceRecordID.
	 * 
	 * @param type Action Type associated with the ActionObject
	 */
	public ActionObject(int type) {
		m_recordid = new DeviceRecordID();
		m_action = type;
	}

	public ActionObject(int type, DeviceRecordID id, TSSDate date) {
		this(type);
		m_recordid = id;
		if (date != null) {
			m_moddevice = date;
		}
	}

	public ActionObject(int type, DeviceRecordID id, TSSDate date, String folder, String infoType) {
		this(type);
		m_recordid = id;
		if (date != null) {
			m_moddevice = date;
		}

		setFolder(folder);
		setInfoType(infoType);
	}

	public ActionObject(int type, DeviceRecordID id, TSSDate date, int folderID, int infoTypeID) {
		this(type);
		m_recordid = id;
		if (date != null) {
			m_moddevice = date;
		}

		setFolder(folderID);
		setInfoType(infoTypeID);
	}

	public ActionObject(int type, DeviceRecordID id, TSSDate date, String folder, int infoType) {
		this(type);
		m_recordid = id;
		if (date != null) {
			m_moddevice = date;
		}
		setFolder(folder);
		setInfoType(infoType);
	}

	// Setters and getters for a couple of "flat" fields...
	public int getActionType() {
		return m_action;
	}

	final public void setActionType(int type) {
		m_action = type;
	}

	final public void setDeviceRecordID(DeviceRecordID deviceRecordID) {
		m_recordid = deviceRecordID;
	}

	public DeviceRecordID getDeviceRecordID() {
		return m_recordid;
	}

	@Override
	public String toString() {
		return actionToString();
	}

	public String toString0() {
		return toString() + " type=" + this.getInfoType() + " folder=" + getFolder() + " drid=" +
				this.getDeviceRecordID() + " modtime=" + getModTime();
	}

	/**
	 * Prints row by row across all columns until no column has an element at the current offset;
	 * shorter columns simply drop out.
	 */
	public String toString1() {
		StringBuilder sb = new StringBuilder();

		sb.append(toString0());

		// Cache away the column lists for faster access.
		List<Object> columns = m_vectors;

		int off = 0;
		for (;;) {
			boolean hadData = false;
			for (int col = 0; col < columns.size(); ++col) {
				List<Object> columnElements = (List<Object>) columns.get(col);
				if (off >= columnElements.size()) {
					continue;
				}
				if (!hadData) {
					sb.append('\n');
					hadData = true;
				} else {
					sb.append(' ');
				}
				sb.append(col).append('=').append(columnElements.get(off));
			}
			if (!hadData) {
				break;
			}
			off++;
		}
		return sb.toString();
	}

	public String actionToString() {
		return ActionConstants.actionToString(m_action);
	}

	public TSSDate getModTime() {
		return m_moddevice;
	}

	/**
	 * Not persisted.
	 * 
	 * @param receivedTime
	 */
	public void setReceivedTime(TSSDate receivedTime) {
		m_receivedTime = receivedTime;
	}

	public TSSDate getReceivedTime() {
		return m_receivedTime;
	}

	public String getRecordID() {
		return m_recordid.toString();
	}

	// Support for old and new folder names. Folder generally refers to System
	// Folder or User Folder. There is a mapped representation.

	final public void setFolder(String folder) {
		int length = folder.length();
		Assertion.isLessThanOrEqual(length, 250L);

		// always initialize
		m_folder = folder;
		c_folder = ActionConversion.oldToNewFolder(folder);
	}

	/**
	 * set the folderID.
	 */
	final public void setFolder(int folder) {
		c_folder = folder;
		if (folder != 0) {
			m_folder = ActionConversion.newToOldFolder(folder);
		}
	}

	/**
	 * get the folder name, always OLD format.
	 */
	public String getFolder() {
		if (m_folder == null) {
			return ActionConversion.newToOldFolder(c_folder);
		} else {
			return m_folder;
		}
	}

	/**
	 * get the folderID.
	 */
	public int getFolderID() {
		// Don't assert that we can convert back to name since folder Id might not map to a name
		return c_folder;
	}

	// and InfoType
	final public void setInfoType(String infotype) {
		int length = (infotype == null) ? 0 : infotype.length();
		Assertion.isLessThanOrEqual(length, 250L);

		// always init
		m_infotype = infotype;
		// The int overload runs too, so a nonzero mapped id replaces the stored name with its
		// converted form.
		setInfoType(ActionConversion.oldToNewType(m_infotype));
	}

	final public void setInfoType(int infotype) {
		c_infotype = infotype;
		if (infotype != 0) {
			m_infotype = ActionConversion.newToOldType(infotype);
		}
	}

	public String getInfoType() {
		if (m_infotype == null) {
			return ActionConversion.newToOldType(c_infotype);
		} else {
			return m_infotype;
		}
	}

	public int getInfoTypeID() {
		// Don't assert that we can convert the infoType ID back to a name
		return c_infotype;
	}

	/**
	 * Add a value to the indicated column of the ActionObject.
	 * 
	 * @param num - the indicated column
	 * @param val - the RawValue to be added to the column list
	 */
	public void addElement(int num, RawValue val) {
		// Missing columns up to num are created as empty lists, so adding to column 5 on an empty
		// object makes six columns.
		createColumns(num);
		List<RawValue> headerElementsPointer = (List<RawValue>) m_vectors.get(num);
		headerElementsPointer.add(val);
	}

	/**
	 * Columns past the end count as 0 rather than failing.
	 */
	public int getCount(int num) {
		if (num >= m_vectors.size()) {
			return 0;
		}
		return ((List) m_vectors.get(num)).size();
	}

	public int numberOfColumns() {
		return m_vectors != null ? m_vectors.size() : 0;
	}

	// Returns the raw list of the given column.

	public List<Object> getColumn(int num) {
		createColumns(num);
		return (List<Object>) m_vectors.get(num);
	}

	/**
	 * Returns the iIndex-th RawValue out of the iColumn numbered column.
	 * 
	 * @param iColumn
	 * @param iIndex
	 */

	public RawValue elementAt(int iColumn, int iIndex) {
		List vec = (List) m_vectors.get(iColumn);
		return (RawValue) vec.get(iIndex);
	}

	public void setElementAt(int iColumn, int iindex, RawValue val) {
		List<Object> vec = (List<Object>) m_vectors.get(iColumn);
		vec.set(iindex, val);
	}

	// Create columns up to and including num, filling blank columns with empty
	// lists.
	private void createColumns(int num) {
		for (int count = m_vectors.size(); count <= num; ++count) {
			m_vectors.add(new ArrayList<Object>());
		}
	}

	/**
	 * Ensures that column N exists and is filled with empty values up to one less than the size of the first column.
	 */
	protected void ensureColumnsFilled(int num) {
		if (num <= 0) {
			return;
		}
		createColumns(num);

		List<Object> zeroColumn = (List<Object>) m_vectors.get(0);
		int size = zeroColumn.size();

		List<Object> v = (List<Object>) m_vectors.get(num);
		for (int count = v.size(); count < size - 1; ++count) {
			v.add(new RawValue(""));
		}
	}

	// Returns true if one is done with the retrieval of connected
	// elements in a processing context.
	public boolean isEndOfSequence() {
		switch (m_action) // Extend with each complex process
		// that sends a series of similar actions and returns
		// either an error or a collective message/ack.
		{
		case ActionConstants.ACTION_DELETE_RECORD:
		case ActionConstants.ACTION_UPDATE_RECORD:
			return true;
		case ActionConstants.ACTION_INSERT_RECORD:
			return false;
		default:
			return true;
		}
	}

	// Returns true if one is done with the retrieval of data for an action,
	// either because it is not a data action or the data is not sequenced.
	public boolean isEndOfSequenceEx() {
		switch (m_action) // Extend with each complex process
		// that sends a series of similar actions and returns
		// either an error or a collective message/ack.
		{
		case ActionConstants.ACTION_DELETE_RECORD:
		case ActionConstants.ACTION_INSERT_RECORD:
		case ActionConstants.ACTION_UPDATE_RECORD:
		case ActionConstants.ACTION_MOVE_RECORD_FOLDER:
			return false;
		default:
			return true;
		}
	}

	protected void setSerializationVersion(int version) {
		m_serializationVersion = version;
	}

	public int getSerializationVersion() {
		return m_serializationVersion;
	}

	public int getObjectSize() {
		return m_objectSize;
	}

	protected final void setObjectSize(int objectSize) {
		m_objectSize = objectSize;
	}

	// create a shallow copy of myself
	public ActionObject copy() {
		try {
			return (ActionObject) clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	// Purpose is to copy only the list and not the entries in the list.

	public ActionObject deeperCopy() {
		ActionObject ao;

		ao = this.copy();

		List<Object> v = new ArrayList<Object>(ao.m_vectors.size());

		for (int i = 0; i < ao.m_vectors.size(); i++) {
			v.add(new ArrayList((Collection) ao.m_vectors.get(i)));
		}
		ao.m_vectors = v;
		return ao;
	}

	/**
	 * Calculate the data size of the action. This is an approximation, it will not calculate hidden data or any change
	 * in version. Does not include persistent folder names, if they exist.
	 * 
	 * @return The approximate size
	 */
	public int calculateObjectSize() {
		if (m_vectors == null) {
			return 0;
		}
		// use the known size if available
		int retVal = 0;
		if (m_objectSize > 0) {
			return m_objectSize;
		}

		for (Iterator<Object> it = m_vectors.iterator(); it.hasNext();) {
			Object itNext = it.next();
			if (itNext instanceof RawValue) {
				retVal += ((RawValue) itNext).getLength();
			} else if (itNext instanceof ArrayList) {
				for (Iterator<Object> it2 = ((List<Object>) itNext).iterator(); it2.hasNext();) {
					Object itNext2 = it2.next();
					if (itNext2 instanceof RawValue) {
						retVal += ((RawValue) itNext2).getLength();
					}
				}
			}
		}
		m_objectSize = retVal;
		return retVal;
	}

	// Folder and DeviceRecordID

	public String getFolderLGUID() {
		return m_folderLGUID;
	}

	final public void setFolderLGUID(String pguid) {
		this.m_folderLGUID = pguid;
	}

	public String getFolderRecordID() {
		if (m_folderDevRecordID != null) {
			return m_folderDevRecordID.toString();
		} else {
			return null;
		}
	}

	public DeviceRecordID getFolderDevRecordID() {
		return m_folderDevRecordID;
	}

	final public void setFolderDevRecordID(DeviceRecordID drsid) {
		this.m_folderDevRecordID = drsid;
	}

	public boolean isFolderInDevice() {
		return this.m_folderInDevice;
	}

	final public void setFolderInDevice(boolean inDevice) {
		this.m_folderInDevice = inDevice;
	}
}
