package com.pelrara.sync.caf.filters;

import com.pelrara.sync.caf.AuthToken;
import com.pelrara.sync.caf.BackendDBInfo;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.caf.MappedURI;

import java.sql.Timestamp;

/**
 * Carries the start timestamp of the update range on top of the common filter info.
 */
public final class GetFilterInfo extends AbstractFilterInfo {
    /**
     * The start timestamp for a lookup.
     */
    private final Timestamp _StartTimestamp;

    /**
     * Constructs an instance.
     * @param contentManager the content manager for the backend
     * @param authToken the authentication token for the backend.
     * @param databaseURI the URI for the database on the backend.
     * @param databaseInfo information about the database in the backend.
     * @param startTimestamp the timestamp of the start of the range of updates to fetch
     * @param cafSessionToken the CAFSessionToken associated with the caller and the filters stack (may be <CODE>null</CODE>)
     */
    public GetFilterInfo(ContentManager contentManager, AuthToken authToken, MappedURI databaseURI, BackendDBInfo databaseInfo, Timestamp startTimestamp, CAFSessionToken cafSessionToken) {
        super(contentManager, authToken, databaseURI, databaseInfo, cafSessionToken);

        // Stored as given; no null check, so getStartTimestamp() may return null.
        _StartTimestamp = startTimestamp;
    }

    /**
     * Returns the start timestamp.
     */
    public Timestamp getStartTimestamp() {
        return _StartTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // A null timestamp prints as "null".
        return super.toString() + " and Start=" + _StartTimestamp;
    }
}  // class GetFilterInfo
