/*
 * Declares short constants that give each component type its own ID, from 0 for undefined up to
 * 16. Any class implementing the interface, as CAFAdmin does, inherits them and can use them
 * unqualified.
 */
package com.pelrara.sync.caf.admin;

/**
 * This interface defines the ESM component type IDs.
 *
 *
 */
public interface IESMComponentTypes {

    /**
     * Zero means undefined, so a short field that was never set, and so still holds its default of
     * 0, reads as no component type.
     */
    public static final short ESMCOMP_UNDEFINED = 0;

    /**
     * The IDs run 1 to 16 with no gaps or repeats; a new type must take an unused number so the
     * IDs stay distinct.
     */
    public static final short ESMCOMP_CONTENTMANAGER = 1;
    public static final short ESMCOMP_BACKENDREGISTRY = 2;
    public static final short ESMCOMP_PERSISTENTSTORE = 3;

    public static final short ESMCOMP_BACKENDMANAGER = 4;
    public static final short ESMCOMP_CACHEMONITOR = 5;
    public static final short ESMCOMP_BACKENDMONITOR = 6;

    public static final short ESMCOMP_CAFADMIN = 7;
    public static final short ESMCOMP_ESMADMIN = 8;

    public static final short ESMCOMP_JLOG = 9;
    public static final short ESMCOMP_GENERALPROPERTIES = 10;

    public static final short ESMCOMP_TSS = 11;
    public static final short ESMCOMP_SERVLETENGINECONFIG = 12;

    public static final short ESMCOMP_PROPERTIESACCESS = 13;
    public static final short ESMCOMP_AUTHENTICATIONWRAPPER = 14;
    public static final short ESMCOMP_SERVLETCONFIG = 15;
    public static final short ESMCOMP_DEVICETRUNCATION = 16;

} // end interface
