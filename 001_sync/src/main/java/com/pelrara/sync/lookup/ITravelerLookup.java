package com.pelrara.sync.lookup;

import com.pelrara.sync.util.DominoDBInfo;

import java.util.List;
import java.util.Map;

/**
 * The ITravelerLookup interface is a generic way to perform lookups to retrieve information from the Domino directory.
 * <p>
 * A valid implementation of ITravelerLookup is a class that implements two methods:
 * <ul>
 * <li>{@link #lookupUser} -- looks up information for a given user.</li>
 * <li>{@link #nameLookup} -- performs an advanced name lookup for <code>n</code> opaque properties on <code>m</code> opaque entries.</li>
 * </ul>
 */
public interface ITravelerLookup {

    /**
     * This method performs a lookup on a user.
     * 
     * @param id
     *            The Domino canonical format, short, or group hash user name to be looked up.
     * @param vmserver
     *            The Domino server used to perform the lookup, or null for the local server.
     * @param vmdomain
     *            The Domino server's domain, or null if unknown.
     * @param ddmInfo
     *            Output param where ddm information will be returned.
     * @param getOBFInfo
     *            Determines whether the One Box Fast information is retrieved or not.
     * @return A status code for the lookup.
     */
    public abstract int lookupUser(String id, String vmserver, String vmdomain, DominoDBInfo ddmInfo, boolean getOBFInfo);

    /**
     * Perform a name lookup. A name lookup is a lookup of n properties per instance of an opaque Domino data object over m instances.
     * 
     * @param server
     *            The Domino server on which to perform the lookup or null if the local server is to be used.
     * @param domain
     *            The Domino server domain or null if unknown.
     * @param flags
     *            Flags that determine the characteristics of the lookup.
     * @param inProps
     *            Array of names of every property to return.
     * @param inTypes
     *            Array of types of the properties to return.
     * @param inValues
     *            Array of values to use in looking up a match in Domino.
     * @param iLookupMax
     *            The maximum number of pieces of data to return.
     * @param savelRetFlags
     *            Additional options.
     * @param rawData
     *            Output map that receives the data resulting from the lookup.
     * @return A status code for the lookup.
     */
    public abstract int nameLookup(String server, String domain, char flags, String inProps[], String inTypes[],
            String inValues[], int iLookupMax, int savelRetFlags, Map<String, List<Map<String, List<String>>>> rawData);

}
