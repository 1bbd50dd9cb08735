package com.pelrara.sync.db;

import com.pelrara.sync.caf.CAFException;

/**
 * Thrown when an initialize/configuration of a component is given invalid
 * data.
 *
 */
public class CAFInvalidPropertiesException extends CAFException {
    /**
     * Serialization identifier, to be kept stable while the serialized form stays compatible.
     */
    private static final long serialVersionUID = 7291986069774490384L;

    /**
     * Constructor.
     * @param desc a description of the error that occurred
     */
    public CAFInvalidPropertiesException(String desc) {
        super(desc);
    }
}
