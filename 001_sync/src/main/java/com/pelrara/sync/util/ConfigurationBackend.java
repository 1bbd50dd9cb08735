package com.pelrara.sync.util;

import java.util.EnumSet;

/**
 * Interface for all back ends (file, Domino directory, etc) that provide
 * a view/facade to the configuration.
 */
public interface ConfigurationBackend {
	/**
	 * Returns true when the caller should refresh again later.
	 */
	public abstract boolean refresh(EnumSet<Configuration> changeSet, boolean force);
	public abstract void setValue(Configuration configParm);
	public abstract String[] getExtendedValue(Configuration configParm);
}
