package com.pelrara.sync.logging;

import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.NewRelicInsightsEvent;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Publishes usage records as "Usage" events to New Relic Insights, through NewRelicInsightsEvent
 * (which hands them to the native layer). Only the cloud default settings list this handler. It
 * publishes nothing while the Insights gatekeeper features are off; their state is read again at
 * most once per NTS_LOG_NEW_RELIC_INSIGHTS_HANDLER_GATEKEEPER_CHECK_INTERVAL seconds, since a
 * gatekeeper check is too costly for every record.
 */
public class NewRelicInsightsHandler extends Handler {

    private boolean isEnabled = false;
    /**
     * Zero makes the first publish read the gatekeeper state at once.
     */
    private long timeNextGatekeeperCheck = 0L;

    /**
     * Constructor. Configures the handler; without settings the level is INFO (the usage level).
     */
    public NewRelicInsightsHandler() {
        String cname = getClass().getName();
        setLevel(LogManagerUtils.getLevelProperty(cname + ".level", XLog.USAGE));
        setFilter(LogManagerUtils.getFilterProperty(cname + ".filter", null));
    }

    /**
     * Synchronized so that concurrent publishes make one gatekeeper check per interval and all see
     * the same isEnabled. Between checks, a change of the features is not seen.
     */
    private synchronized boolean isPublishEnabled() {
        long now = System.currentTimeMillis();
        if (now >= timeNextGatekeeperCheck) {
            isEnabled = NewRelicInsightsEvent.isEnabled();
            // The interval is in seconds. The 1000L makes the product a long, so 300 gives 300000
            // ms with no int overflow.
            timeNextGatekeeperCheck = now + Configuration.NTS_LOG_NEW_RELIC_INSIGHTS_HANDLER_GATEKEEPER_CHECK_INTERVAL.getInt() * 1000L;
        }
        return isEnabled;
    }

    /**
     * Sends a usage record that passes the level and filter as one event, its attributes taken
     * from the record's usage attributes. Other records are not sent.
     */
    public void publish(LogRecord record) {
        try {
            // The cheap type and level tests come first, so the gatekeeper is consulted only for
            // records that would be sent.
            if ((record instanceof XLogUsageRecord) && isLoggable(record) && isPublishEnabled()) {
                XLogUsageRecord usage = (XLogUsageRecord) record;
                NewRelicInsightsEvent nrie = new NewRelicInsightsEvent();
                nrie.addAttribute(NewRelicInsightsEvent.INSIGHTS_ATTR_USERNAME, usage.getAttribute(XLogUsageRecord.USAGE_KEY_CS_USERNAME));
                nrie.addAttribute(NewRelicInsightsEvent.INSIGHTS_ATTR_DATABASE, usage.getAttribute(XLogUsageRecord.USAGE_KEY_CS_URI_STEM));
                nrie.addAttribute(NewRelicInsightsEvent.INSIGHTS_ATTR_ERRORCODE, usage.getAttribute(XLogUsageRecord.USAGE_KEY_SC_STATUS));
                nrie.addAttribute(NewRelicInsightsEvent.INSIGHTS_ATTR_DURATION, usage.getAttribute(XLogUsageRecord.USAGE_KEY_TIME_TAKEN));
                nrie.addAttribute(NewRelicInsightsEvent.INSIGHTS_ATTR_IPADDRESS, usage.getAttribute(XLogUsageRecord.USAGE_KEY_CIP));
                nrie.addAttribute(NewRelicInsightsEvent.INSIGHTS_ATTR_CLIENTVERSION, usage.getAttribute(XLogUsageRecord.USAGE_KEY_CS_USER_AGENT));
                nrie.addAttribute(NewRelicInsightsEvent.INSIGHTS_ATTR_SESSIONTYPE, usage.getAttribute(XLogUsageRecord.USAGE_KEY_SYNC_ORIGIN));
                // The customer ID is taken from the usage record under the audit organization key.
                nrie.addAttribute(NewRelicInsightsEvent.INSIGHTS_ATTR_CUSTOMERID, usage.getAttribute(XLogAuditRecord.AUDIT_KEY_ORGANIZATION_ID));
                nrie.send(NewRelicInsightsEvent.EVENT_TYPE_USAGE);
            }
        } catch (Exception ex) {
            // ignore the exception. stop the endless loop.( logging error during logging ... )
        }
    }

    /**
     * Nothing to flush: each event is handed over when published.
     */
    public void flush() {
    }

    /**
     * Nothing to close.
     */
    public void close() throws SecurityException {
    }
}
