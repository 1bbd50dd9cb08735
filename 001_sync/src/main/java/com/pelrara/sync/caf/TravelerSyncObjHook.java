package com.pelrara.sync.caf;

import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.util.SessionInfo;

import java.util.Properties;

/**
 * Hook class meant to be extended by 3rd-parties.
 */
public abstract class TravelerSyncObjHook {
    @SuppressWarnings("unused")
    public TravelerSyncObjHook(Properties props) {
        // empty constructor
    }

    /**
     * Private so subclasses must go through the Properties constructor. Every hook is therefore
     * built with configuration properties.
     */
    @SuppressWarnings("unused")
    private TravelerSyncObjHook() {
        // empty constructor
    }

    /**
     * 3rd party developers should return an extension of the com.pelrara.sync.caf.util.IEnumObject.
     * 
     * @param sessionInfo
     * @param uri
     * @param enumObj
     * @param isTemp
     * @return a new IEnumObject instance.
     */
    public abstract IEnumObject newIEnumObject(SessionInfo sessionInfo, MappedURI uri, IEnumObject enumObj,
        boolean isTemp);
}
