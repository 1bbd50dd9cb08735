/*
 * Describes one server: its name, role, deployment state, host, subscriber count, HA pool
 * membership, whether it is local, and optional credentials. Every field but the deployment state
 * is final and set once by a constructor. The state can be replaced later through
 * setDeploymentState, and isDeployed and toString read it.
 */
package com.pelrara.sync.util;

public class SaaSServerContext {
    // Properties of a server context
    private final int subscribers;

    private final SaaSServerRoles role;

    private final String name;

    private final String serverUNID;

    /**
     * The only non-final field, so changes made through setDeploymentState show up in isDeployed
     * and toString.
     */
    private SaaSDeploymentState deployed;

    private final String hostName;

    private final boolean haPool;

    private final String haPoolName;

    private final boolean local;

    // Credentials for the server
    private final String username;

    private final String password;

    public SaaSServerContext(String serverName, SaaSServerRoles _role, SaaSDeploymentState state,
            String docUNID, String host, int subCount, boolean _haPool, boolean _local,
            String poolName) {
        // Passes null for username and password, so getUsername and getPassword return null for
        // contexts built with this constructor.
        this(serverName, _role, state, docUNID, host, subCount, _haPool, _local, poolName, null,
                null);
    }

    public SaaSServerContext(String serverName, SaaSServerRoles _role, SaaSDeploymentState state,
            String docUNID, String host, int subCount, boolean _haPool, boolean _local,
            String poolName, String uname, String pwd) {
        name = serverName;
        serverUNID = docUNID;
        subscribers = subCount;
        role = _role;
        deployed = state;
        hostName = host;
        haPool = _haPool;
        haPoolName = poolName;
        local = _local;
        username = uname;
        password = pwd;
    }

    public String getServerDocId() {
        return serverUNID;
    }

    public SaaSServerRoles getServerRole() {
        return role;
    }

    public SaaSDeploymentState getDeploymentState() {
        return deployed;
    }

    public void setDeploymentState(SaaSDeploymentState newState) {
        deployed = newState;
    }

    public String getName() {
        return name;
    }

    public String getHostName() {
        return hostName;
    }

    public boolean isHaPool() {
        return haPool;
    }

    public String getHaPoolName() {
        return haPoolName;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isDeployed() {
        // True only for the DEPLOYED constant; AVAILABLE, REPLACEMENT and the other states give
        // false. Calling equals on the constant means a null state gives false instead of
        // throwing.
        return SaaSDeploymentState.SAASSERVERDEPLOYED_DEPLOYED.equals(getDeploymentState());
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Username and password are not appended, so the string leaves out the credentials.
        StringBuilder buff = new StringBuilder(200);
        //@formatter:off 
        buff.append("(name=").append(name)
            .append(", Hostname=").append(hostName)
            .append(", Role=").append(role)
            .append(", subscribers=").append(subscribers)
            .append(", serverUNID=").append(serverUNID)
            .append(", deployed=").append(deployed)
            .append(", haPool=").append(haPool)
            .append(", haPoolName=").append(haPoolName)
            .append(", local=").append(local)
            .append(')');
        //@formatter:on        
        return buff.toString();
    }

}
