/*
 * Declares the hooks that replace a default mapping for one converter: exporting and importing a
 * document between a SyncObj and an Entry, preparing either side, handling attachments with a time
 * zone, and finding a corresponding document. init hands the mapping its ConverterInfo.
 */
package com.pelrara.sync.dca.fieldmap;

import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.Entry;

import java.util.TimeZone;

/**
 * This interface is used to replace a default mapping.
 */

public interface CustomMapping
{
    public boolean exportDoc(SyncObj so, Entry entry) throws CAException, ComponentStoppedException;
    public boolean importDoc(SyncObj so, Entry entry) throws CAException, ComponentStoppedException;
    public boolean prepareDominoEntry(SyncObj so, Entry entry) throws CAException;
    public boolean prepareSyncObj(SyncObj so, Entry entry) throws CAException;
    public boolean doAttachments(SyncObj so, Entry entry, TimeZone tz) throws CAException;
    public String findCorrespondingDoc(SyncObj so, Entry entry, TimeZone timeZone) throws CAException;

    /**
     * Receives the ConverterInfo this mapping serves; GenericCustomMapping ignores it.
     */
    public void init(ConverterInfo converterInfo);
}
