package com.pelrara.sync.TSS.TypeData;

import java.io.Serializable;

/**
 * Superclass of all major objects, *ALWAYS* need to create a subclass of this
 * set the id then write the persistence classes to read/update them.  
 * if don't set the id and store your data fields in a subclass it will
 * not be able to added to the system again if deleted.
 */
public class SObject implements Cloneable, Serializable {

	private static final long serialVersionUID = -2164920162128679785L;
	
	protected long m_id;

	public SObject(long ids) {
		m_id = ids;
	}

	@Override
	public Object clone() {
		try {
			// Shallow copy; reference fields are shared with the original.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * @return the internal database id for this object
	 */
	public final long getID() {
		return m_id;
	}

	@Override
	public final int hashCode() {
		// Only the low 32 bits of the id are used, so different ids can share a hash code.
		return (int) m_id;
	}

	/**
	 * Check if this Object matches the passed in Object. Matches
	 * will be based on the ids; if either id is 0, identity is used.
	 * 
	 * @param o Object that we check for a match.
	 * @return True if the passed in Object matches or equals this Object.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof SObject) {
			long id = ((SObject) o).m_id;
			// An id of 0 counts as unsaved, so such objects are equal only to themselves.
			if (m_id == 0 || id == 0) {
				return super.equals(o);
			} else if (m_id == id) {
				return true;
			}
		}
		return false;
	}
}
