package com.pelrara.sync.admin.dao.scn;

import com.pelrara.sync.admin.dao.DefaultDeviceSettingsDao;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

/**
 * This interface declares the device access APIs to be used in the SCN environment.
 *
 */
public interface ScnDeviceAcessDao extends DefaultDeviceSettingsDao {

    /**
     * Sets the http headers for the request
     *
     * @param headers
     */
    public abstract void setHttpHeaders(HttpHeaders headers);

    /**
     * Returns the http headers
     *
     * @return the http headers
     */
    public abstract HttpHeaders getHttpHeaders();

    /**
     * Sets the uri
     *
     * @param uriInfo
     */
    public abstract void setUriInfo(UriInfo uriInfo);

    /**
     * Returns the uri
     *
     * @return the uri
     */
    public abstract UriInfo getUriInfo();

    /**
     * Migrate approval settings for the given customer, or for all customers if null
     *
     * @param orgid
     */
    void migrate(String orgid);
}
