/*
 * Contract for checking iCal properties against device capabilities, both whole properties and
 * bare property names.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion;

import com.pelrara.sync.TSS.SyncMLServer.imc.Property;

import java.util.Map;
import java.util.Set;

public interface Validator {

    public boolean validate(Property prop, Map ctcap, Set propNames);

    public boolean isValidPropertyName(String name, Map ctcap);
}
