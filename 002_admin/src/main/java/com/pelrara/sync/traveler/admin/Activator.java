/*
 * Checks at bundle start that the NTS_JAR system property is set, logging an error if it is
 * missing or empty, then installs the JAX-RS runtime delegate while this bundle's class loader is
 * the thread's context class loader. It then runs the superclass start and keeps the BundleContext
 * in a static field. getBundleContext exposes that field to the package, and
 * TravelerAdminService.init uses it to register console commands. Until start completes,
 * getBundleContext returns null.
 */
package com.pelrara.sync.traveler.admin;

import com.pelrara.sync.logging.XLog;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.Variant;
import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.wink.common.internal.runtime.RuntimeDelegateImpl;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {
	private static BundleContext bundleContext = null;

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		String ntsjarLocation = System.getProperty("NTS_JAR");
		XLog.finest("NTS_JAR=" + ntsjarLocation);
		// A missing value is only logged; start carries on and the bundle still starts.
		if (null == ntsjarLocation || ntsjarLocation.isEmpty()) {
			XLog.error("NTS_JAR has not been set in the config.ini file. Traveler servlet will not be available.");
		}
		
		/* set the runtime delegate while this bundle's class loader is the context class loader */
		ClassLoader oldcl = Thread.currentThread().getContextClassLoader();
		// The delegate is created under this bundle's loader so that the Wink classes resolve from
		// this bundle. The previous loader is saved first so it can be put back.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		try {
			RuntimeDelegate.setInstance(new RuntimeDelegate() {
				public <T> T createEndpoint(Application application, Class<T> endpointType) throws IllegalArgumentException,
						UnsupportedOperationException {
					return null;
				}
				public <T> RuntimeDelegate.HeaderDelegate<T> createHeaderDelegate(Class<T> type) {
					return null;
				}
				public Response.ResponseBuilder createResponseBuilder() {
					return null;
				}
				public UriBuilder createUriBuilder() {
					return null;
				}
				public Variant.VariantListBuilder createVariantListBuilder() {
					return null;
				}
			});
			// Wink's implementation replaces the null-returning delegate installed just above, so
			// it is the delegate left in effect.
			RuntimeDelegate.setInstance(new RuntimeDelegateImpl());
		}
		finally {
			// The original loader is restored in finally, so the thread gets it back even if
			// setInstance throws.
			Thread.currentThread().setContextClassLoader(oldcl);
		}

		super.start(context);
		// The field is assigned only after super.start returns; if that throws, it stays null.
		bundleContext = context;
	}

	protected static BundleContext getBundleContext() {
		return bundleContext;
	}

}
