/*
 * Console command Version that reports the product version, the host server version and platform,
 * and the database schema versions read through SelectVersion. Text output prints three lines, the
 * third comparing the stored minimum and maximum schema versions with the current one. XML output
 * instead adds DominoVersion, TravelerVersion and SchemaVersion values under the command's name.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectVersion;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.util.Version;

import java.util.Locale;

public class ShowVersion extends AbstractAddinCommand {


	public ShowVersion() {
		super("Version", "NTS_HELP_916");
	}

	@Override
	public int process() {
		int rc = 0;

		try {

			// A PersistenceException from this read goes to the outer catch; errors while
			// formatting go to the inner one.
			SelectVersion.ResultRow rr = SelectVersion.getOneRow();

			try {
				String msg1 = null;
				String msg2 = null;
				String msg3 = null;

				// The third text line warns when the stored range is not acceptable. Otherwise it
				// names the single version when minimum equals maximum, the minimum or the maximum
				// when that end is the current version, and in any other case prints the current
				// version as intermediate.
				if (isFormatText()) {
					msg1 = "Traveler " + Version.getVersion();
					msg2 = "   running on Domino server " + Version.getDominoVersion() +
					       " on " + Version.getDominoPlatform(Locale.ENGLISH, true);

					// Check the schema configuration
					if (!DBSchemaConstants.DatabaseVersion
							.isAcceptableVersion(rr.version, rr.maxversion)) {
						// The DB schema configuration is not acceptable for
						// this Traveler version...
						msg3 = "Warning - invalid schema configuration detected, using "
								+ DBSchemaConstants.CURRENTVERSION
								+ " with min "
								+ rr.version
								+ " and max "
								+ rr.maxversion + " database schema configuration.";

					} else { // The schema configuration is valid, report
								// which version is in use...
						if (rr.version.equals(rr.maxversion)) {
							msg3 = "   using database schema " + rr.version;
						} else if (DBSchemaConstants.DatabaseVersion.
								isCurrentVersion(rr.version)) {
							msg3 = "   using minimum database schema "
									+ rr.version;
						} else if (DBSchemaConstants.DatabaseVersion.
								isCurrentVersion(rr.maxversion)) {
							msg3 = "   using maximum database schema "
									+ rr.maxversion;
						} else {
							msg3 = "   using intermediate database schema "
									+ DBSchemaConstants.CURRENTVERSION.toString();
						}
					}
					printMessage(msg1);
					printMessage(msg2);
					printMessage(msg3);
				} else {
					getXMLBuilder().addValue(getName(), "DominoVersion",
							Version.getDominoVersion());
					getXMLBuilder().addValue(getName(), "TravelerVersion",
							Version.getVersion());
					// SchemaVersion is added only when a row came back.
					if (rr != null) {
						getXMLBuilder().addValue(getName(), "SchemaVersion",
								rr.version);
					}
				}

			} catch (Exception ex) {
				rc = printException(ex);
			}
		} catch (PersistenceException e) {
			rc = printException(e);
		}

		return rc;
	}

    @Override
    protected AbstractAddinCommand.Remoteability getRemoteability() {
        return AbstractAddinCommand.Remoteability.Any;
    }
}
