/*
 * Acts as the Wink JAX-RS application that chooses which traveler admin REST resource classes are
 * published, based on the deployment type. getClasses always adds four common resources.
 * On-premise installs add four more, plus ServersResource when HA is on; LotusLive installs add a
 * different four. init is a one-time static setup guarded by LOCK_INIT: for LotusLive it loads the
 * SaaS server map and registers the console command provider through Activator's bundle context.
 */
package com.pelrara.sync.traveler.admin;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.rest.api.ApprovedAppsResource;
import com.pelrara.sync.admin.rest.api.ClientVersionsResource;
import com.pelrara.sync.admin.rest.api.DefaultSettingsResource;
import com.pelrara.sync.admin.rest.api.DeviceAccessResource;
import com.pelrara.sync.admin.rest.api.DevicesResource;
import com.pelrara.sync.admin.rest.api.LoadSubscriberResource;
import com.pelrara.sync.admin.rest.api.MoveResource;
import com.pelrara.sync.admin.rest.api.PushStatusResource;
import com.pelrara.sync.admin.rest.api.ServersResource;
import com.pelrara.sync.admin.rest.api.TravelerResource;
import com.pelrara.sync.admin.rest.api.UidResource;
import com.pelrara.sync.admin.rest.api.UserDevicesResource;
import com.pelrara.sync.admin.rest.api.UsersResource;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SaaSTravelerServersMap;

import java.util.HashSet;
import java.util.Set;

import org.apache.wink.common.WinkApplication;
import org.eclipse.osgi.framework.console.CommandProvider;

/**
 * <p>
 * TravelerAdminService registers the resources of the traveler admin API.
 */
public class TravelerAdminService extends WinkApplication {
	public static final String TRAVELER_SERVICE_PATH = "/api/traveler";
	/**
	 * This flag is read and written only while holding LOCK_INIT.
	 */
	private static boolean isInited = false;
	private static final Object LOCK_INIT = new Object();
	
	@Override
	public Set<Class<?>> getClasses() {
		// A fresh set is built on each call. Example sizes: on-premise with HA gives 4+4+1=9
		// classes, on-premise without HA gives 8, and LotusLive gives 4+4=8.
		Set<Class<?>> resources = new HashSet<Class<?>>();

		XLog.fine("Adding Traveler Admin resources...");

		resources.add(TravelerResource.class);
		
		//Common to both on premise and lotus live
		resources.add(DevicesResource.class);
		resources.add(UsersResource.class);
		resources.add(UserDevicesResource.class);
		
		if (!Configuration.isInstallLotusLive()) {
		    resources.add(ClientVersionsResource.class);
		    resources.add(DefaultSettingsResource.class);
		    resources.add(ApprovedAppsResource.class);
		    resources.add(PushStatusResource.class);
		    
				if (ConfigEngine.getCurrentInstance().isHA()) {
					resources.add(ServersResource.class);
				}
		}
		else {
            resources.add(DeviceAccessResource.class); 
            resources.add(MoveResource.class);
            resources.add(LoadSubscriberResource.class);
            resources.add(UidResource.class);
		}

		return resources;
	}
	
    public static void init() {
        synchronized (LOCK_INIT) {
            if (isInited == false) {
                try {
                    if(Configuration.isInstallLotusLive()){
                        SaaSTravelerServersMap.getInstance().init(false);
                        // If the bundle has not started, registration is skipped, yet isInited is
                        // still set, so it is never retried.
                        if(null!= Activator.getBundleContext()){
                            Activator.getBundleContext().registerService(CommandProvider.class.getName(),  new TravelerAdminCommandProvider(), null);
                        }
                    }
                    // This is reached only if the SaaS map init did not throw; otherwise the flag
                    // stays false and a later call tries again.
                    isInited = true;
                } finally {
                    // This runs whether setup succeeded or threw, but only on calls made before
                    // initialisation has completed.
                    Dispatch.destroyDispatchThreadData();
                }
            }
        }
    }
}
