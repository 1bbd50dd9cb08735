/*
 * Describes a closed session for ExtRoutine.notifyLogout. Every field except the session property
 * map is final and set once in the constructor. The property map is the one value that can be
 * attached or replaced later.
 */
package com.pelrara.sync.TSS.ExtRoutine;

import com.pelrara.sync.TSS.Util.DeviceType;

import java.util.Map;

public class SessionCloseInfo {
    
    private final String m_loginName;
    private final String m_deviceName;
    private final String m_sessionId;
    private final int m_sessionExpireType;
    private final boolean m_syncCanceledForRequeue; 
    private final String m_ASSyncKeyResponse;
    /**
     * Not set by the constructor, so getSessionProperties returns null until setSessionProperties
     * is called. The map is stored as given.
     */
    private Map<String, Object> m_sessionProperties;
    private final DeviceType m_deviceType;
    
    /**
     * The parameter order is not the field order: sessionId comes first and loginName second. The
     * syncKey_ argument is stored as m_ASSyncKeyResponse.
     */
    public SessionCloseInfo(String sessionId_, 
                            String loginName_, 
                            String deviceName_, 
                            int sessionExpireType_, 
                            boolean syncCanceledForRequeue_,
                            String syncKey_, DeviceType deviceType) {
        m_sessionId = sessionId_ ;
        m_loginName = loginName_;
        m_deviceName = deviceName_;
        m_sessionExpireType= sessionExpireType_;
        m_syncCanceledForRequeue = syncCanceledForRequeue_;
        m_ASSyncKeyResponse =syncKey_;
        m_deviceType = deviceType;
    }
	/**
	 * Returns m_sessionId, the session id passed first to the constructor.
	 */
	public String getSession() {
		return m_sessionId;
	}
	public String getLoginName() {
		return m_loginName;
	}
	public String getDeviceName() {
		return m_deviceName;
	}
	public int getSessionExpireType() {
		return m_sessionExpireType;
	}
	
	
	public boolean getSyncCanceledForRequeue()
	{
		return (m_syncCanceledForRequeue);
	}
	
	public final Map<String, Object> getSessionProperties() {
		return m_sessionProperties;
	}
	
	public String getASSyncKeyResponse()
	{
		return m_ASSyncKeyResponse;
	}
	
	public void setSessionProperties(Map<String, Object> cluster) {
		this.m_sessionProperties = cluster;
	}
	
	public DeviceType getDeviceType () {
		return m_deviceType;
	}
    
}
