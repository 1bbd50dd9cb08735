package com.pelrara.sync.logging;

/**
 * One request or response waiting to be written to the SyncML / ActiveSync XML log. It is made
 * by SyncMLLogger.createLogRecord (which may also put the request's headers in front of the data
 * through prependHeaders) and written by SyncMLLogger.log, which drops a record whose file name
 * or data is missing.
 */
public class SyncMLLogRecord
{
    /** File name under the log folder, with the user and device subfolders. */
    public String logFileName;

    /** The text written to the file: the masked document or body, after any header comment. */
    public String logData;
}
