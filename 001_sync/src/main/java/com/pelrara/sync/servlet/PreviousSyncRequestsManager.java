package com.pelrara.sync.servlet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

/*
 * Save the previous sync request body Document
 *
 * Map key is userId .. Map value is a map of Documents keyed by deviceId
 */
public class PreviousSyncRequestsManager {

    private final Map<String, Map<String, Document>> mapPreviousSyncRequests =
        new HashMap<String, Map<String, Document>>();
    
    private static final PreviousSyncRequestsManager instance = new PreviousSyncRequestsManager();

    protected PreviousSyncRequestsManager() {
        // Do nothing
    }
    
    public static PreviousSyncRequestsManager getInstance() {
        return instance;
    }
    
    public void clearAll() {
        synchronized (mapPreviousSyncRequests) {
            mapPreviousSyncRequests.clear();
        }
    }
    
    /**
     * A null deviceID removes every entry for the user; otherwise it removes the keys that start
     * with deviceID, so "ab" also removes "abc".
     */
    public void clear(final String userID, final String deviceID) {
        if (null == userID) { // should never be null
            return;
        }
        
        if (null == deviceID) {
            synchronized (mapPreviousSyncRequests) {
                mapPreviousSyncRequests.remove(userID);
            }
            
            return;
        }
        
        Map<String, Document> mapPreviousSyncRequestsUser = null;
        synchronized (mapPreviousSyncRequests) {
            mapPreviousSyncRequestsUser = mapPreviousSyncRequests.get(userID);
        }
        
        if (null == mapPreviousSyncRequestsUser) return; // Nothing has been added
        
        boolean isUserMapEmpty = false;
        boolean isKeyRemoved = false;
        
        // We are only removing items from one user... so we only need to
        // synchronize on this one instance while iterating;
        synchronized (mapPreviousSyncRequestsUser) {
            for (final Iterator<String> iterKeys = mapPreviousSyncRequestsUser.keySet().iterator(); iterKeys.hasNext();) {
                final String key = iterKeys.next();
                if (key.startsWith(deviceID)) {
                    iterKeys.remove();
                    isKeyRemoved = true;
                }
            }
            
            isUserMapEmpty = mapPreviousSyncRequestsUser.isEmpty();
        }
        
        // The user entry is removed only when this call emptied its map.
        if (!(isKeyRemoved && isUserMapEmpty)) return; // Removed nothing, or some entries left
        
        synchronized (mapPreviousSyncRequests) {
            // Needed because it may have been removed before "synchronized"
            mapPreviousSyncRequestsUser = mapPreviousSyncRequests.get(userID); 
            if ((null != mapPreviousSyncRequestsUser) && 
                mapPreviousSyncRequestsUser.isEmpty()) {
                mapPreviousSyncRequests.remove(userID);
            }
        }
    }

    
    /*
     * Get the previous request 'bodyDoc' for the user and device of the request
     */
    public Document getDocument(final NTSServletRequestSerializable sReq) {
        if (null == sReq) return null;
        
        Map<String, Document> mapPreviousSyncRequestsUser = null;
        synchronized (mapPreviousSyncRequests) {
            mapPreviousSyncRequestsUser = mapPreviousSyncRequests.get(sReq.userId);
        }
        
        Document prevDoc = null;
        if (null != mapPreviousSyncRequestsUser) {
            synchronized (mapPreviousSyncRequestsUser) {
                prevDoc = mapPreviousSyncRequestsUser.get(sReq.deviceId);
            }
        }
        
        return prevDoc;
    } // end getDocument(NTSServletRequestSerializable)
    
    public void setDocument(final NTSServletRequestSerializable sReq) {
        if ((null == sReq) || (null == sReq.bodyDoc)) return;
        
        setDocument(sReq.userId, sReq.deviceId, sReq.bodyDoc);
    }
    
    /**
     * All three arguments must be non-null; a newer Document replaces the older one for the same
     * device.
     */
    public void setDocument(final String userId, final String deviceId,
                            final Document bodyDoc) {
        if ((null == userId) || (null == deviceId) || (null == bodyDoc)) return;
        
        Map<String, Document> mapPreviousSyncRequestsUser = null;
        // Looking up and creating the inner map happen under one outer lock, so two threads cannot
        // create separate maps for the same user.
        synchronized (mapPreviousSyncRequests) {
            mapPreviousSyncRequestsUser = mapPreviousSyncRequests.get(userId);
            if (null == mapPreviousSyncRequestsUser) {
                mapPreviousSyncRequestsUser = new HashMap<String, Document>();
                mapPreviousSyncRequests.put(userId, mapPreviousSyncRequestsUser);
            }
        }
        
        // A concurrent clear may drop this inner map from the outer map just before this put, and
        // the Document is then lost.
        synchronized (mapPreviousSyncRequestsUser) {
            mapPreviousSyncRequestsUser.put(deviceId, bodyDoc);
        }
    }
} // end class PreviousSyncRequestsManager
