package com.pelrara.sync.caf.admin;

import com.pelrara.sync.caf.CAFException;

/**
 * Exception used to handle startup problems within the administration functions of sync.
 *
 *
 */
public class InitPropertiesException extends CAFException
// < semantics >
// Exception used to handle startup problems within the administration functions of sync
// < /semantics >
{

    /**
     * Fixed serial version, so serialized forms stay compatible while the fields do not change.
     */
    private static final long serialVersionUID = 8346194568640792614L;

    /**
     * Method to initialize InitPropertiesException - empty string
     */
    // < action >
    // Init the theString to empty string, call super
    // < /action >
    public InitPropertiesException () {

        // The no-argument form passes an empty message rather than null.
        super("");
    }

    /**
     * Method to initialize InitPropertiesException.
     *
     * @param theString String error from inheriting class
     */
    // < action >
    // Init the theString to theString, call super
    // < /action >
    public InitPropertiesException (String theString) {

        super(theString);
    }

    /**
     * Method to get string to identify exception.
     */
    // < action >
    // Return implied info
    // < /action >
    @Override
    public String toString() {

        // The class name is prefixed to the parent's text, so in a log the subclass can be told
        // apart from a plain CAFException.
        return getClass().getName() + " - " + super.toString();
    }

} //
