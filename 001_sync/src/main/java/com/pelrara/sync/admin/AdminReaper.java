package com.pelrara.sync.admin;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.Cleanup;
import com.pelrara.sync.db.queries.SelectTsGlobalIDAllRows;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Locale;

/**
 * The Reaper for the Administration API
 */
public final class AdminReaper implements WallClock.Alarmable {

    private static final String ALARM_NAME = "AdminReaper";
    /**
     * This records whether enable() has scheduled the reaper. Only enable and alarmShutdown change
     * it, and a wall clock shutdown resets it so that enable can schedule again.
     */
    private boolean running = false;

	/**
	 * Get the instance of AdminReaper
	 * @return the instance of AdminReaper
	 */
	public static AdminReaper getInstance() {
		return reaper;
	}

	private final static AdminReaper reaper = new AdminReaper();

	/**
	 * Constructor
	 */
	private AdminReaper() {
	}

	/**
     * Gets called by the wall clock.
     *
     * Runs the admin cleanup command and schedules the next run
	 */
	@Override
	public void alarmCallback() {
		// When quit has been requested the method returns before the finally block, so no new
		// alarm is added and the cycle stops.
		if (Dispatch.isQuitRequested()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.admin", "AdminReaper", "alarmCallback", 59, 0, "Quit has been requested, so this alarm is being aborted");
			}
			return;
		}
		try {
			StringBuilder qBuffer = new StringBuilder();
			// Zero is the expected return code passed to executeCommand. Any other code only logs
			// a warning.
			int rc = 0;
			qBuffer.append("Cleanup Admin");
			ByteArrayOutputStream baStream = executeCommand(qBuffer, rc);
			// This throws if executeCommand failed before creating the stream, because it then
			// returns null. The finally block still reschedules the alarm.
			String results = baStream.toString();
			baStream.close();

			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", "AdminReaper", "alarmCallback", 69, 0, results);
			}
		} catch (IOException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin", "AdminReaper", "alarmCallback", 73, 0, e);
			}
		} finally {
			// Rescheduling happens after every run, including on IOException, as long as the
			// cleanup timeout stays above zero.
			if ( isEnabled() ) {
				WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_ADMIN_CLEANUP_INTERVAL.getInt(), this);
			}
		}
	}

	/**
	 * Reaper should stop.
	 */
	@Override
	public void alarmShutdown() {
		running = false;
    }

	/**
	 * Is the AdminReaper enabled.
     * @return true is the reaper is enabled
	 */
	public boolean isEnabled() {
		boolean enabled = false;
		// The reaper is enabled only when the timeout is greater than zero, while the interval
		// only controls how often it runs. For example, an interval of 7200 is logged as every 2
		// hours.
		if (Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt() > 0) {
			enabled = true;
			int timer = Configuration.NTS_ADMIN_CLEANUP_INTERVAL.getInt();
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "AdminReaper", "isEnabled", 103, 0, enabled,
						"Admin cleanup to run every " + timer + " seconds or every " + timer / 3600 + " hours");
			}
		}

		return enabled;
	}

	/**
	 * Enables the AdminReaper by adding an alarm for it.
	 */
	public void enable() {
		if (isEnabled() && !running && checkIsAdminReaper()) {
			// The first run comes 30 seconds after enabling, and later runs come at the configured
			// interval.
			WallClock.getInstance().addAlarm(ALARM_NAME, 30, this);
			running = true;
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin", "AdminReaper", "enable", 120, 0, "Admin Reaper has been enabled.");
            }
		}
	}

	/**
	 * When the server is in a HA environment, the Admin reaper should run on the server with the lowest lid.
	 * @return true if the server is the Admin reaper otherwise false.
	 */
	public boolean checkIsAdminReaper() {
		boolean isAdminReaper = true;
		// Long.MAX_VALUE is the starting minimum, so when the lid list is empty this server does
		// not match and does not act as reaper.
		long minLid = Long.MAX_VALUE;

		if (!HADRUtil.isHADR()) {
			return true;
		}

		try {
			List<SelectTsGlobalIDAllRows.ResultRow> lids = SelectTsGlobalIDAllRows.getArrayList();

			for (SelectTsGlobalIDAllRows.ResultRow lid : lids) {
				if (lid.lid < minLid) {
					minLid = lid.lid;
				}
			}

			if (Heartbeat.getInstance().getServerLid() != minLid) {
				isAdminReaper = false;
			}
		} catch (Exception e) {
			isAdminReaper = false;
		}

		return isAdminReaper;
	}

	/**
	 * Execute the command
     * @param qBuffer The command to run
     * @param expectedRC The expected return code
     * @return The output stream
	 */
	private ByteArrayOutputStream executeCommand(StringBuilder qBuffer, int expectedRC) {
        ByteArrayOutputStream baStream = null;
        try {
            AbstractAddinCommand cleanup = new Cleanup();
            // Audit and lookup refresh are turned off for this automatic run of the cleanup
            // command.
            cleanup.disableAudit();
            cleanup.disableLookupRefresh();
            baStream = new ByteArrayOutputStream();
            PrintStream cmdLineConsole = new PrintStream(baStream);

            int rc = cleanup.execute(qBuffer, Locale.ENGLISH, cmdLineConsole, "text");
            if (expectedRC != rc) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.admin", "AdminReaper", "executeCommand", 174, 0, "Auto Clean up of Administration data may have errors ");
                }
            }
        } catch (Exception ex) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin", "AdminReaper", "executeCommand", 179, 0, ex);
            }
        }
        return baStream;
    }

}
