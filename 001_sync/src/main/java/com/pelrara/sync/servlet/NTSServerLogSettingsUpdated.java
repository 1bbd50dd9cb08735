package com.pelrara.sync.servlet;

import com.pelrara.sync.logging.XLogManager;

import java.util.Properties;

public class NTSServerLogSettingsUpdated extends NTSServerToServerDefaultListener {

	private static final long serialVersionUID = 2997447102871691859L;
	private final Properties logProps;
	
	
	/**
	 * Tells a remote server to apply these logging settings; no reply is expected.
	 */
	public NTSServerLogSettingsUpdated(Properties logProps) {
		this.logProps = logProps;
	}
	
	@Override
	public long getTimeout() {
		// Don't expect a response to this.
		return 0;
	}

	@Override
	public void process() {
		// Notify my log manager of new settings
		XLogManager.getInstance().reinitialize(logProps, null);
	}
}
