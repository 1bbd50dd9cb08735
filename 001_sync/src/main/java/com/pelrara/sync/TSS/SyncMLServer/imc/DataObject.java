/*
 * Abstract base for named objects carrying an ordered list of Property values, shared by calendar
 * roots, components, alarms and observances. Names are compared trimmed and case-insensitively,
 * and so are property names on lookup. addProperty keeps duplicates, while setProperty replaces
 * every property of the same name. The array getters return null instead of an empty array, so
 * callers check for null before looping, as IParser does.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class DataObject {
	private final String name;
	private final List<Property> properties = new ArrayList<Property> ();
	
	public DataObject(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Both sides are trimmed and compared ignoring case, so " vevent" matches "VEVENT"; a null val
	 * throws NullPointerException.
	 */
	public boolean hasName(String val) {
		return name.trim().equalsIgnoreCase(val.trim());
	}

	/**
	 * Returns null, not an empty array, when no property is held.
	 */
	public Property[] getProperties() {
		if (properties.isEmpty()) {
			return null;
		}
		Property[] result = new Property[properties.size()];
		return properties.toArray(result);
	}
	
	public Property[] getProperties(String propertyName) {
		ArrayList<Property> list = new ArrayList<Property> ();
		for (Iterator<Property> i = properties.iterator(); i.hasNext(); ) {
			Property property = i.next();
			if (property.getName().equalsIgnoreCase(propertyName)) {
				list.add(property);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		Property[] result = new Property[list.size()];
		return list.toArray(result);
	}
	
	public void addProperty(Property property) {
		properties.add(property);
	}
	
	/**
	 * Removes every property with the same name, ignoring case, and then appends the new one, so
	 * the replacement moves to the end of the order.
	 */
	public void setProperty(Property property) {
		String propertyName = property.getName();
		for (Iterator<Property> i = properties.iterator(); i.hasNext(); ) {
			Property prop = i.next();
			if (prop.getName().equalsIgnoreCase(propertyName)) {
				i.remove();
			}
		}
		properties.add(property);
	}

	public void removeProperty(Property property) {
		properties.remove(property);
	}
	
	/**
	 * Returns the first match in insertion order; later duplicates are ignored.
	 */
	public Property getSingleProperty(String propertyName) {
		for (Iterator<Property> i = properties.iterator(); i.hasNext(); ) {
			Property prop = i.next();
			if (prop.getName().equalsIgnoreCase(propertyName)) {
				return prop;
			}
		}
		return null;
	}
	
	public String getSimpleProperty(String propertyName) {
		Property property = getSingleProperty(propertyName);
		if (property == null) {
			return null;
		}
		return property.getValue();
	}

    /**
     * Each property goes on its own line with a " >" prefix, after a header holding the runtime
     * class and the bracketed name.
     */
    public String toString() {
        String ls = System.getProperty("line.separator");
        StringBuilder ret = new StringBuilder("DataObject/");
        ret.append(this.getClass());
        ret.append(" ["+name+"]"+ls);
        for(Iterator<Property> it  = properties.iterator(); it.hasNext();) {
            ret.append(" >");
            ret.append(it.next());
            ret.append(ls);
        }
        return ret.toString();
    }

}
