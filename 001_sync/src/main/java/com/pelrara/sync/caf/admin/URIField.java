package com.pelrara.sync.caf.admin;

/**
 * This class implements the URIField object.
 *
 *
 */
public class URIField
// < semantics >
// The URIField contains the URI, and other information regarding
// how it is to be accessed
// < /semantics >
{

    /**
     * Starts as AT_UNDEFINED, and URI starts as an empty string rather than null.
     */
    private int AccessType = 0; // AT_UNDEFINED
    //
    private String URI = "";
    //
    // URIField access type values
    //
    public final static int AT_UNDEFINED = 0;
    /**
     * Only AT_CACHED counts as cached; pass-through and undefined both make isCached false.
     */
    public final static int AT_PASSTHROUGH = 1;
    public final static int AT_CACHED = 2;

    /** Method to init URIField. */
    // < action >
    // Init values to default values
    // < /action >
    public URIField()
    // < meta >
    // Access structure contsructor, very simplistic
    // < /meta >
    {
        // Init without arguments
    }

    /**
     * Method to init URIField.
     *
     * @param theURI String resource identifier
     * @param theAccessType int setting for type of access
     */
    // < action >
    // Init to supplied standard values
    // < /action >
    public URIField(String theURI, int theAccessType)
    // < meta >
    // Init this object to the supplied values
    // < /meta >
    // argument theURI the resource identifier to set this to
    // argument theAccessType the resource access type
    {
        // The setters are final, so calling them from the constructor cannot reach an overriding
        // method.
        setURI(theURI);
        setAccessType(theAccessType);
    }

    /**
     * Method to get access type.
     *
     * @return int type of access
     */
    public int getAccessType() {

        return AccessType;
    }

    /**
     * Method to get resource identifier.
     *
     * @return String
     */
    // methodbody
    // return the current value of the resource identifier
    // / methodbody
    public String getURI() {

        return URI;
    }

    public boolean isCached() {

        return (AccessType == AT_CACHED);
    }

    /**
     * Method to set access type.
     *
     * @param newAccessType int the new access type
     */
    // methodbody
    // Set the access type to the new value
    // / methodbody
    public final void setAccessType(int newAccessType) {

        // Any int is accepted; there is no check against the AT_ constants.
        AccessType = newAccessType;
    }

    /**
     * Method to set URI.
     *
     * @param newURI String the new resource identifier
     */
    // methodbody
    // Set resource identifier to the new value
    // / methodbody
    public final void setURI(String newURI) {

        URI = newURI;
    }

    /**
     * Method to return String representation of URIField.
     *
     * @return String representation of URIField
     */
    // methodbody
    // return String representation of URIField
    // / methodbody
    @Override
    public String toString() {

        // Any value other than AT_CACHED or AT_PASSTHROUGH prints as AT_UNDEFINED, so an unknown
        // type looks the same as an unset one.
        return "URIField[" + URI + "," + (AccessType == AT_CACHED ? "AT_CACHED" : (AccessType == AT_PASSTHROUGH ? "AT_PASSTHROUGH" : "AT_UNDEFINED")) + "]";
    }

} // end public class URIField
