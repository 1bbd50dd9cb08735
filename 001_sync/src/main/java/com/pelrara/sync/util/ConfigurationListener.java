/*
 * Callback that receives the set of Configuration parameters whose values changed.
 */
package com.pelrara.sync.util;

import java.util.EnumSet;

public interface ConfigurationListener {
	public abstract void configurationChanged(EnumSet<Configuration> changeSet);
}
