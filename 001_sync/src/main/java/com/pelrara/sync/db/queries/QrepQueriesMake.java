/*
 * Defines three parameterless selects on @schema(ASN) monitor and target tables and, when run,
 * passes them to buildFiles; each row gives a name, a description, an SQL template, an empty
 * parameter list and the result columns.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

public class QrepQueriesMake extends QueriesMake
{
    
    /**
     * For each SENDQ or RECVQ, the two monitor queries keep only the rows at that queue's latest
     * MONITOR_TIME, so if two rows share that time, both are returned; GetQREPStateInfo lists
     * targets whose state is not 'A'.
     */
    protected final static String[][] s_query =
    {
            { "GetQREPMQueue",
                    "Get QREP Capture Server Queue info",
                    "select MONITOR_TIME, SENDQ, TRANS_PUBLISHED, "
                            + "QFULL_ERROR_COUNT, MQ_MESSAGES from @schema(ASN)IBMQREP_CAPQMON c1 where "
                            + "MONITOR_TIME = (select MAX(MONITOR_TIME) from "
                            + "@schema(ASN)ibmqrep_capqmon c2 where c2.sendq = c1.sendq)",
                    "",
                    "Timestamp monitorTime, String sendQ, int "
                            + "transPub, int qFullErrors, int mqMessages" },

            { "GetQREPEndToEndLatency",
                    "Get QREP Apply Server Queue info",
                    "select MONITOR_TIME, RECVQ, END2END_LATENCY from "
                            + "@schema(ASN)ibmqrep_applymon c1 where MONITOR_TIME = (select "
                            + "MAX(MONITOR_TIME) from @schema(ASN)ibmqrep_applymon c2 where c2.RECVQ = c1.RECVQ)",
                    "", "Timestamp monitorTime, String recvQ, int latency" },
            { "GetQREPStateInfo",
                    "Get QREP State info",
                    "select subname, state from @schema(ASN)ibmqrep_targets where state<>'A'",
                    "", "String subName, String state" } };

    public static void main(String[] argv) throws IOException
    {
        // Only a select table exists here, and its last flag is false, unlike both calls in
        // PushQueriesMake.
        buildFiles(s_query, true, "com.pelrara.sync.db.queries", false, false);
    }
}
