package com.pelrara.sync.install;

import java.io.File;

public class ValidateDominoUP1 {
    
	/**
	 * Notes/Domino 8.5.3 Upgrade pack 1 installs three additional features:
	 *   com.ibm.xsp.extlib.feature
	 *   com.ibm.wink.feature
	 *   com.ibm.domino.das.feature
	 *  
	 *  Search for each one. If all are found we assume the upgrade pack is installed, 
	 *  if not we assume it is not installed.
	 *  
	 *  Does not validate the version of any, we just
	 *  want to know if they are present or not.
	 *  
	 *  Uses a file search, which works on all platforms and does not
	 *  require reg query access.
	 */
	public static boolean featureLocated(String programDirectory) {
		
		final String xlibFeature = "com.ibm.xsp.extlib.feature";
		final String winkFeature = "com.ibm.wink.feature";
		final String dasFeature = "com.ibm.domino.das.feature";
		
		boolean xlibFound = false;
		boolean winkFound = false;
		boolean dasFound = false;
		
		// The features folder is looked for relative to the given program directory, using forward
		// slashes that Java accepts on all platforms.
		File features = new File(programDirectory + "/osgi/extlib/eclipse/features");
		
		if (!features.exists() || !features.isDirectory()) {
			// features missing so assume UP1 not installed
			return false;
		}
		// Names are matched by prefix, so versioned folder names such as a feature name followed
		// by a version suffix still count.
		String[] files = features.list();
		for (int i=0; i < files.length ; i++) {
			if (files[i].startsWith(xlibFeature)) {
				xlibFound = true;
			}
			if (files[i].startsWith(winkFeature)) {
				winkFound = true;
			}
			if (files[i].startsWith(dasFeature)) {
				dasFound = true;
			}
			// Returns as soon as all three features are seen; if any one is missing the loop
			// finishes and the result is false.
			if (xlibFound && winkFound && dasFound) {
				return true;
			}
		}
		return false;
	}
}
