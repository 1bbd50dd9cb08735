/*
 * Servlet message that carries one XLogRecord, set once in the constructor and exposed as a public
 * final field.
 */
package com.pelrara.sync.servlet;

import com.pelrara.sync.logging.XLogRecord;

public class NTSServletRemoteLogSerializable extends NTSServletSerializableBase
{
    private static final long serialVersionUID = -489952727984093181L;
    public final XLogRecord logRecord;

    public NTSServletRemoteLogSerializable(XLogRecord xlr)
    {
        this.logRecord = xlr;
    }
}
