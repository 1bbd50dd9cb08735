package com.pelrara.sync.caf;

public interface IActionTypes {
    //Values for IActionTypes.ActionType

    public static final short ACTIONTYPE_UNDEFINED = 0;     // Undefined type.
    /**
     * Values are separate bits, apart from 0, so that they can be combined with OR.
     */
    public static final short ACTIONTYPE_CREATE   = 0x0001; // Adding an object.
    public static final short ACTIONTYPE_UPDATE   = 0x0002; // Changing an object's contents.
    public static final short ACTIONTYPE_DELETE   = 0x0004; // Delete of an object.
    public static final short ACTIONTYPE_MOVE     = 0x0010; // Moving an object.
}
