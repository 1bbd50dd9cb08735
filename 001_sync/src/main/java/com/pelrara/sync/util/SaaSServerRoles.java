package com.pelrara.sync.util;

/**
 * Server roles keyed by a numeric string code.
 */
public enum SaaSServerRoles {
    //@formatter:off
    UNASSIGNED("0"),                // dp_admin.role.unassigned - Case for sd_ne record retrieved from ServerPool view
    SERVICEMANAGER("1"),            // dp_admin.role.servicemanager
    MAILSERVER("2"),                // dp_admin.role.mailserver - Single notes server deployment of iNA (NA)
    NRPCMAILHUB("3"),               // dp_admin.role.nrpcmailhub
    SMTPMAILHUB("4"),               // dp_admin.role.smtpmailhub
    MAPPINGSERVICE("5"),            // dp_admin.role.mappingservice
    AUTHENTICATIONSERVICE("6"),     // dp_admin.role.authenticationservice
    TRAVELER("7"),                  // dp_admin.role.traveler
    DIRSYNCSERVER("8"),             // dp_admin.role.dirsyncserver
    DBIMPORT("9"),                  // dp_admin.role.dbimport
    BES("10"),                      // dp_admin.role.bes
    DBEXPORT("11"),                 // dp_admin.role.dbexport
    CUSTDIR("12"),                  // dp_admin.role.custdir
    FTP("13"),                      // dp_admin.role.ftp
    HA_TRAVELER("14"),              // dp_admin.role.ha_traveler
    /**
     * DEFAULT shares the code "0" with UNASSIGNED, so fromString("0") always returns UNASSIGNED,
     * the first match in declaration order.
     */
    DEFAULT("0");                   // dp_admin.role.default
    //@formatter:on

    private final String _value;

    private SaaSServerRoles(String value) {
        _value = value;
    }

    /**
     * Return the server role type value for this role.
     * 
     * @return String value of the role.
     */
    public String getValue() {
        return _value;
    }

    /**
     * Return the Server Role Type corresponding to the passed in string.
     * 
     * @param value String value to check for server role type.
     * @return SaaSServerRoles of the passed in value if a valid type otherwise <code>null</code>.
     */
    public static SaaSServerRoles fromString(String value) {
        // Null or unknown codes return null rather than DEFAULT.
        if (value != null) {
            for (SaaSServerRoles serverRole : SaaSServerRoles.values()) {
                if (value.equalsIgnoreCase(serverRole._value)) {
                    return serverRole;
                }
            }
        }
        return null;
    }
}
