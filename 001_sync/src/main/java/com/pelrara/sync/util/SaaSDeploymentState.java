package com.pelrara.sync.util;

/**
 * Deployment states whose display names are returned by toString.
 */
public enum SaaSDeploymentState {
    /*
     * sd_av - currently deployed and ready for use by the service manager
     *         to service subscribed users. This code corresponds to
     *         SaaSServerDeploymentValue.svr_status.available
     */
    SAASSERVERDEPLOYED_AVAILABLE ("Available"),

    /*
     * sd_ne - pending state currently admin defined and available for use
     *        by sales/admin to proactively configure in advance of onboard_order
     *        This code corresponds to SaaSServerDeploymentValue.svr_status.new_default
     */
    SAASSERVERDEPLOYED_PENDING ("Pending"),

    /*
     * sd_dp - currently deployed and NOT ready for use by the service
     *         manager to service subscribed users.  This code corresponds
     *         to SaaSServerDeploymentValue.svr_status.deployed
     */
    SAASSERVERDEPLOYED_DEPLOYED ("Deployed"),

    /*
     * sd_dd - decommissioned. This code corresponds to
     *         SaaSServerDeploymentValue.svr_status.retired
     */
    SAASSERVERDEPLOYED_DEAD ("Decommissioned"),
    
    /*
     * sd_rp - currently deployed and ready to service subscribed users
     * whose server field references this deployed server and will be
     * usurped by sd_rm.  This code corresponds to 
     * SaaSServerDeploymentValue.svr_status.replacement_primary
     */
    
    SAASSERVERDEPLOYED_REPLACEMENT ("Replacement"),
    
    SAASSERVERDEPLOYED_REPLACEPEND ("ReplacementPending");

    private String name;

    /**
     * The name field is the display text returned by getName and toString.
     */
    private SaaSDeploymentState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    @Override
    public String toString() {
        return getName();
    }
    
    /**
     * Maps the stored numeric code to a state: 0 to 5 follow the declaration order, and any other
     * number, non-numeric text or null gives SAASSERVERDEPLOYED_AVAILABLE.
     */
    public static SaaSDeploymentState getServerDeployment(String itemValue) {
        
        try {
            int iValue = Integer.parseInt(itemValue);
            switch (iValue) { 
                case 0 : 
                    return SaaSDeploymentState.SAASSERVERDEPLOYED_AVAILABLE;
                case 1 : 
                    return SaaSDeploymentState.SAASSERVERDEPLOYED_PENDING;
                case 2 : 
                    return SaaSDeploymentState.SAASSERVERDEPLOYED_DEPLOYED;
                case 3 : 
                    return SaaSDeploymentState.SAASSERVERDEPLOYED_DEAD;
                case 4 : 
                    return SaaSDeploymentState.SAASSERVERDEPLOYED_REPLACEMENT;
                case 5 : 
                    return SaaSDeploymentState.SAASSERVERDEPLOYED_REPLACEPEND;
                default : 
                    return SaaSDeploymentState.SAASSERVERDEPLOYED_AVAILABLE;
            }
        } catch (Exception ex) {
            return SaaSDeploymentState.SAASSERVERDEPLOYED_AVAILABLE;
        }
    }
}
