package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Properties;

/**
 * Configuration backend that is based on a properties file, or on a set of
 * properties given at construction.<br/><br/>
 */
public class ConfigurationBackendPropertiesBased implements ConfigurationBackend {
	private Properties properties;
	private String propertiesFile;
	
	/**
	 * Loads the given properties at once, discarding the change set, since there is nothing to
	 * notify yet.
	 */
	public ConfigurationBackendPropertiesBased(Properties props) {
		EnumSet<Configuration> changeSet = EnumSet.noneOf(Configuration.class);
		setProperties(props, changeSet);
	}

	public ConfigurationBackendPropertiesBased(String propertiesFile)
	throws IOException {
		this.propertiesFile = propertiesFile;
		
		Properties props = new Properties();
		// An IOException from opening or loading the file propagates and the backend is not
		// created.
		FileInputStream fis = new FileInputStream(propertiesFile);
		
		props.load(fis);
		
		fis.close();
		
		EnumSet<Configuration> changeSet = EnumSet.noneOf(Configuration.class);
		setProperties(props, changeSet);
	}

	private void setProperties(Properties newProps, EnumSet<Configuration> changeSet) {
		// Only a differing property set overwrites the current one and re-applies values.
		if (this.properties == null || !this.properties.equals(newProps)) {
			this.properties = newProps;
			refreshFromProperties(changeSet);
		}
	}
	
	private void refreshFromProperties(EnumSet<Configuration> changeSet) {
		for (Configuration parameter : Configuration.values()) {
			String value = this.properties.getProperty(parameter.name());
			
			// Only keys named after a parameter are read; a parameter joins the change set only
			// when setting it reports a change.
			if (value != null &&
				parameter.setValueFromString(Configuration.Source.PROPERTIES, value, false)) {
				changeSet.add(parameter);
			}
		}
	}
	
	public final boolean refresh(EnumSet<Configuration> changeSet, boolean force) {
		// Re-read the given properties file from disk since it may have been
		// updated.  If we weren't given a file & were instead given properties
		// to begin with, refresh using the given props.

		boolean repeatRefresh = false;
		
		// A file-backed source always asks for another refresh, even if reading failed; a read
		// error is only logged and keeps the old properties.
		if (this.propertiesFile != null) {
			try {
				Properties newProps = new Properties();
				FileInputStream fis = new FileInputStream(propertiesFile);
				
				newProps.load(fis);
				setProperties(newProps, changeSet);
				
				fis.close();
			} catch (IOException ioe) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.util", "ConfigurationBackendPropertiesBased", "refresh", 92, 0,ioe.toString(),ioe);
				}
			}
			
			repeatRefresh = true;
		} else {
			refreshFromProperties(changeSet);
		}

		return repeatRefresh;
	}
	
	public void setValue(Configuration configParm) {
		boolean propertiesChanged = false;
		// A default value is removed from the properties instead of being stored, so the file
		// holds only overrides.
		if (configParm.isDefaultValue()) {
			propertiesChanged = (this.properties.remove(configParm.name()) != null);
		} else {
			propertiesChanged = true;
			this.properties.put(configParm.name(), configParm.getValueAsString());
		}
		
		// Writing rewrites the whole file, and a write failure is only logged.
		if (propertiesChanged && this.propertiesFile != null) {
			try {
				FileOutputStream fos = new FileOutputStream(propertiesFile);
				this.properties.store(fos, "Configuration values for Traveler Server");
				fos.close();
			} catch (IOException ioe) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "ConfigurationBackendPropertiesBased", "setValue", 133, 0,ioe);
				}
			}
		}
	}
	
	public String[] getExtendedValue(Configuration configParm) {
		
		//Obtain the parm names specified in the configparm 
		Object configParmValue = configParm.getValue();
		
		//If the property value for the Configuration parameter is a string
		// array then we just get at it directly, otherwise split the string
		// of comma separated parm names.
		String[] parmNames;
		// The value may be a string array or a comma-separated string; each name is trimmed before
		// lookup.
		if (configParmValue instanceof String[])
			parmNames = (String[])configParmValue;
		else {
			String parmNamesStr = (String)configParmValue;
			parmNames = parmNamesStr.split(",");
		}
		
		
		//Create output array of strings for the retrieved parm values
		String[] parmValues = new String[parmNames.length];
		int i=0;
		for (String parmName : parmNames){
			String value = this.properties.getProperty(parmName.trim());
			
			if ((value == null || value.isEmpty()) && XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.util", "ConfigurationBackendPropertiesBased", "getExtendedValue", 167, 0,configParm.name()  + " specifies an extended value that is empty or null: " + parmName);
			
			// Missing names leave a null entry, so the result always has one slot per name.
			parmValues[i++] = value;
		}
		
		
		return parmValues;

	}
}
