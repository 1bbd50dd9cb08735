/*
 * Gives custom mappings default hook results so a subclass only has to implement
 * findCorrespondingDoc. The export, import and both prepare hooks return true without doing
 * anything, doAttachments returns false, and init keeps nothing.
 */
package com.pelrara.sync.dca.fieldmap;

import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.Entry;

import java.util.TimeZone;

/**
 * Base class for custom mappings that replace a default mapping.
 * All hooks except findCorrespondingDoc have default implementations.
 */

public abstract class GenericCustomMapping implements CustomMapping
{
    /**
     * The only hook without a default; each subclass must supply how a matching document is found.
     */
    public abstract String findCorrespondingDoc(SyncObj so, Entry entry, TimeZone timeZone) throws CAException;

    public boolean exportDoc(SyncObj so, Entry entry) throws CAException, ComponentStoppedException
    {
        return true;
    }
    public boolean importDoc(SyncObj so, Entry entry) throws CAException, ComponentStoppedException
    {
        return true;
    }
    public boolean prepareDominoEntry(SyncObj so, Entry entry) throws CAException
    {
        return true;
    }
    public boolean prepareSyncObj(SyncObj so, Entry entry) throws CAException
    {
        return true;
    }
    public boolean doAttachments(SyncObj so, Entry entry, TimeZone tz) throws CAException
    {
        // The one default that returns false, unlike the other boolean hooks.
        return false;
    }
    public void init(ConverterInfo converterInfo) { ; }
}
