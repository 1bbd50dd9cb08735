package com.pelrara.sync.hadr;

/**
 * Exception has been created to handle failover in case user permanently bound to a host.
 * The exception has username and hostname (of currenltly bound host)  information
 */
public final class UserPermBoundException extends Exception {

    private final String m_hostname;
    private final String m_username;
    private static final long serialVersionUID = -4484150502518595188L;
    
    public UserPermBoundException(String username, String  hostname) {
        m_username = username;
        m_hostname = hostname;
    }
    
    public String getHostName () {
        return m_hostname;
    }   
    
    public String getUsername () {
        return m_username;
    }

}
