/*
 * Brings a database's indexes and constraints toward a fixed expected set: it checks each named
 * object, creates the ones that are missing, and drops a few that should no longer exist. The one
 * public entry point, checkIndexesAndConstraints, walks the tables in a fixed order. For each name
 * it asks PersistentStore.checkIndexOrConstraintExists whether the object is present, then reads
 * Configuration.isInstallLotusLive(), TransactionManager.isCloudscape() and
 * Configuration.NTS_AUTO_DBSCHEMA to choose between only logging a warning and changing the
 * schema. A change goes through the query class's static execute() when the connection is null, or
 * through executeUpdateUsingConnection on the caller's connection when isDB2() is true. Each
 * change has its own try, so a failure is logged and the walk goes on, and five drop-then-add
 * pairs depend on the drop coming first and restore the old index if the add fails.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.AccountCreateLoginUniqueIndex;
import com.pelrara.sync.db.queries.ClientVersionsCreateIDXSql;
import com.pelrara.sync.db.queries.DropAccountUniqueIndex;
import com.pelrara.sync.db.queries.DropClientVersionsCreateIDXSql;
import com.pelrara.sync.db.queries.DropPushIndex4;
import com.pelrara.sync.db.queries.DropTsFiltersIndex1;
import com.pelrara.sync.db.queries.DropTsGlobalIDUnique;
import com.pelrara.sync.db.queries.DropTsGudTstampCreateIDXSql9;
import com.pelrara.sync.db.queries.PushCreateIDXSql4;
import com.pelrara.sync.db.queries.TsFiltersCreateIDXSql1;
import com.pelrara.sync.db.queries.TsGlobalIDUnique;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Declares no fields, so calls share no state here; the only things shared across steps are the
 * database and the static flags read from Configuration and TransactionManager.
 */
public final class IndexChecker {
    /**
     * Runs one DDL string on the caller's connection as a single prepared update. A SQLException
     * from prepareStatement or executeUpdate propagates to the per-step catch in
     * checkIndexesAndConstraints. Nothing here commits, rolls back or closes the connection, so
     * whether the change persists depends on how the caller set up that connection.
     */
    private static void executeUpdateUsingConnection(String sql, Connection conn) throws SQLException {
        // Starts as null so the finally block can tell whether prepareStatement returned a
        // statement that needs closing; if prepareStatement throws, there is nothing to close.
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            pstmt.executeUpdate();
        } finally {
            // Guards the case where prepareStatement threw. If close itself throws, that exception
            // replaces any earlier one from executeUpdate, as Java finally semantics dictate.
            if (null != pstmt) {
                pstmt.close();
            }
        }
    }

    /**
     * Checks each schema object in turn and either logs that it is already in the wanted state,
     * logs a warning pointing at the verifyIndexes.sql script, or applies a create or drop.
     * internalConn may be null: every change then uses the query class's static execute() and
     * never touches a caller connection. When it is non-null, it is also passed to every existence
     * check. Because no checked exception is declared, none of the called methods can throw one,
     * and each change's failures are caught locally. An unchecked exception from an existence
     * check sits outside every try and would end the walk.
     */
    public static void checkIndexesAndConstraints(Connection internalConn) {
        // --indexes and constraints for table BIND
        // not for Cloudscape
        if (!TransactionManager.isCloudscape()) {
            // The whole BIND step is inside the isCloudscape() test, so on that back end PK_BIND
            // is not even checked for, let alone created.
            XLog.finest("Adding Constraint PK_BIND on Table BIND ...");
            // The second argument is true for every PK_ name and for CK_TS_FIELD_NAME, and false
            // for every index name; the third is true only for CK_TS_FIELD_NAME. The result is
            // negated because this step acts only when the constraint is absent.
            if (!PersistentStore.checkIndexOrConstraintExists("PK_BIND", true,
                    false, internalConn)) {
                // Warn-only case: all three terms must be true. Inside this block isCloudscape()
                // is already false, so the install flag and NTS_AUTO_DBSCHEMA decide. Example:
                // install flag false and NTS_AUTO_DBSCHEMA false give true && true && true, so
                // only the warning is logged. Turning NTS_AUTO_DBSCHEMA on makes the last term
                // false, and the else branch creates the constraint.
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Constraint PK_BIND"
                            + " does not exist for table BIND and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Constraint.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    // Any exception from the create lands in the catch below, including a
                    // SQLException from executeUpdateUsingConnection. A failure here therefore
                    // does not stop the ACCOUNT and later steps.
                    try {
                        // A null connection hands both SQL and connection handling to the query
                        // class's static execute(). A non-null one makes the code use only the
                        // class's SQL text, run directly on the caller's connection.
                        if (null == internalConn) {
                            BindCreateConstraintSql.execute();
                        } else {
                            // With a caller connection, the statement is sent only when isDB2() is
                            // true. For any other back end this branch sends no SQL and control
                            // goes straight to the success log below.
                            if (TransactionManager.isDB2()) {
                                executeUpdateUsingConnection(new BindCreateConstraintSql().getSqlString(),
                                        internalConn);
                            }
                        }

                        XLog.finest("successfully added Constraint PK_BIND"
                                + " on Table BIND.");
                    } catch (Exception e) {
                        // Logged and swallowed, so PK_BIND stays missing for now; a later call to
                        // this method checks again and retries the create.
                        XLog.warning("Exception caught trying to create Constraint "
                                + "PK_BIND on Table BIND.", e);
                    }
                }
            } else
                XLog.finest("Constraint PK_BIND"
                        + " already exists on table BIND");
        }

        // --indexes and constraints for table ACCOUNT
        XLog.finest("Adding Index IDX_ACCOUNT_3 on Table ACCOUNT ...");
        // From here on the steps are mostly not wrapped in an isCloudscape() test, so they are
        // checked on every back end. When isCloudscape() is true, the middle term of the gate
        // below is false and the change path is always taken, whatever NTS_AUTO_DBSCHEMA says.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_ACCOUNT_3", false, false,
                internalConn)) {
            // A change is made when at least one of the install flag, isCloudscape() or
            // NTS_AUTO_DBSCHEMA is true. Only when all three are false is the step reduced to a
            // warning.
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_ACCOUNT_3"
                        + " does not exist for table ACCOUNT and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // AccountCreateIDXSql3 is used in two ways: statically through execute(), and as a
                // new instance for getSqlString(). In the first path that class chooses how to run
                // the SQL; in the second only its text is taken.
                try {
                    if (null == internalConn)
                        AccountCreateIDXSql3.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new AccountCreateIDXSql3().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_ACCOUNT_3"
                            + " on Table ACCOUNT.");
                } catch (Exception e) {
                    // The index stays missing after this warning. The following ACCOUNT steps do
                    // not depend on it and still run.
                    XLog.warning("Exception caught trying to create Index IDX_ACCOUNT_3"
                            + " on Table ACCOUNT.", e);
                }
            }
        } else
            XLog.finest("Index IDX_ACCOUNT_3 already exists on table ACCOUNT");

        XLog.finest("Adding Constraint PK_ACCOUNT on Table ACCOUNT ...");
        // Runs ahead of the IDX_ACCOUNT_UNIQUE drop. If the key is created here, ACCOUNT already
        // has its primary key by the time the unique index is removed.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_ACCOUNT", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_ACCOUNT"
                        + " does not exist for table ACCOUNT and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // A failure to add PK_ACCOUNT is only logged. The drop of IDX_ACCOUNT_UNIQUE below
                // does not check whether this step succeeded.
                try {
                    if (null == internalConn)
                        AccountAlterSqlPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new AccountAlterSqlPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_ACCOUNT"
                            + " on Table ACCOUNT.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint PK_ACCOUNT"
                            + " on Table ACCOUNT.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_ACCOUNT already exists on table ACCOUNT");

        XLog.finest("Dropping Index IDX_ACCOUNT_UNIQUE on Table ACCOUNT ...");
        // The test is not negated: this step acts while IDX_ACCOUNT_UNIQUE is still present, and
        // logs "already dropped" when the check reports it absent. It must stay before the
        // IDX_ACCOUNT_LOGIN step, whose recovery path recreates a unique index if the login index
        // cannot be built.
        if (PersistentStore.checkIndexOrConstraintExists("IDX_ACCOUNT_UNIQUE", false, false,
                internalConn)) {
            // For a drop the warn-only message says the index still exists. Nothing is removed
            // unless at least one of the three flags permits changes.
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_ACCOUNT_UNIQUE"
                        + " exists for table ACCOUNT and NTS_AUTO_SCHEMA is set to false so unable to "
                        + "automatically drop the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    // The else-if joins the connection test and the isDB2() test on one line; it
                    // behaves the same as the braced nested form used in the other steps.
                    if (null == internalConn)
                        DropAccountUniqueIndex.execute();
                    else if (TransactionManager.isDB2())
                        executeUpdateUsingConnection(new DropAccountUniqueIndex().getSqlString(), internalConn);
                    XLog.finest("successfully dropped Index IDX_ACCOUNT_UNIQUE"
                            + " on Table ACCOUNT.");
                } catch (Exception e) {
                    // A failed drop is logged at error level, where failed creates use warning.
                    // The old unique index then stays, and the login-index step below still runs.
                    XLog.error("Exception caught trying to drop Index IDX_ACCOUNT_UNIQUE"
                            + " on Table ACCOUNT.", e);
                }
            }
        } else
            XLog.finest("Index IDX_ACCOUNT_UNIQUE"
                    + " already dropped on Table ACCOUNT.");

        XLog.finest("Adding Index IDX_ACCOUNT_LOGIN on Table ACCOUNT ...");
        // Checked after the drop above has run or been skipped. If that drop failed,
        // IDX_ACCOUNT_UNIQUE may still be present when this index is created.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_ACCOUNT_LOGIN", false, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_ACCOUNT_LOGIN"
                        + " does not exist for table ACCOUNT and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // The outer try covers only the login-index create. Its catch holds a second,
                // nested try, so the recovery cannot itself escape the method.
                try {
                    if (null == internalConn)
                        AccountCreateLoginIndex.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new AccountCreateLoginIndex().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_ACCOUNT_LOGIN"
                            + " on Table ACCOUNT.");
                } catch (Exception e) {
                    // Any failure to create the login index starts the recovery below. This
                    // happens whether or not the earlier drop actually removed IDX_ACCOUNT_UNIQUE
                    // in this call.
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_ACCOUNT_LOGIN on Table ACCOUNT.", e);
                    // fall back to the unique index when the login index cannot be created
                    try {
                        // Recovery builds AccountCreateLoginUniqueIndex with the same
                        // null-connection and isDB2() routing. If the earlier drop did not run or
                        // failed, the unique index may still exist, and this create can throw into
                        // the e2 catch.
                        if (null == internalConn)
                            AccountCreateLoginUniqueIndex.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new AccountCreateLoginUniqueIndex().getSqlString(),
                                        internalConn);
                        }

                        XLog.finest("successfully re-added Index IDX_ACCOUNT_UNIQUE"
                                + " on Table ACCOUNT.");
                    } catch (Exception e2) {
                        // A second failure is only logged. After a successful drop, ACCOUNT can
                        // then be left with neither the login index nor the unique index, and
                        // nothing retries within this call.
                        XLog.warning("Exception caught trying to re-add Index"
                                + "IDX_ACCOUNT_UNIQUE on Table ACCOUNT.", e2);
                    }
                }
            }
        } else
            XLog.finest("Index IDX_ACCOUNT_LOGIN"
                    + " already exists on table ACCOUNT");

        // --indexes and constraints for table GUIDMAP
        XLog.finest("Adding Index IDX_GUIDMAP_1 on Table GUIDMAP ...");
        // The three GUIDMAP steps are independent: each checks its own name and catches its own
        // failure, so one missing or failing object does not block the other two.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_GUIDMAP_1", false, false,
                internalConn)) {
            // Example of the gate: with the install flag true, the first term is false and the
            // index is created even though NTS_AUTO_DBSCHEMA is false.
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_GUIDMAP_1"
                        + " does not exist for table GUIDMAP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // Any exception, checked or not, from either branch is caught. A failure in the
                // static execute() is handled the same way as one from the caller's connection.
                try {
                    if (null == internalConn)
                        GuidmapCreateIDXSql1.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new GuidmapCreateIDXSql1().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_GUIDMAP_1"
                            + " on Table GUIDMAP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_GUIDMAP_1 on Table GUIDMAP.", e);
                }
            }
        } else
            XLog.finest("Index IDX_GUIDMAP_1 already exists on table GUIDMAP");

        XLog.finest("Adding Index IDX_GUIDMAP_3 on Table GUIDMAP ...");
        // Same shape as IDX_GUIDMAP_1: it is created only when absent and when the gate allows.
        // The check uses internalConn, or null when the caller passed none.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_GUIDMAP_3", false, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_GUIDMAP_3"
                        + " does not exist for table GUIDMAP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        GuidmapCreateIDXSql3.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new GuidmapCreateIDXSql3().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_GUIDMAP_3"
                            + " on Table GUIDMAP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_GUIDMAP_3 on Table GUIDMAP.", e);
                }
            }
        } else
            XLog.finest("Index IDX_GUIDMAP_3 already exists on table GUIDMAP");

        XLog.finest("Adding Constraint PK_GUIDMAP on Table GUIDMAP ...");
        // The primary key is added after both GUIDMAP indexes. No step here depends on that order,
        // because none of the GUIDMAP steps has a recovery path.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_GUIDMAP", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_GUIDMAP"
                        + " does not exist for table GUIDMAP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // On the non-DB2 path with a caller connection, no statement is sent and execution
                // reaches the success log without touching the table.
                try {
                    if (null == internalConn)
                        GuidmapCreatePK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new GuidmapCreatePK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_GUIDMAP"
                            + " on Table GUIDMAP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_GUIDMAP on Table GUIDMAP.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_GUIDMAP already exists on table GUIDMAP");

        // --indexes and constraints for table BANNEDDOC
        XLog.finest("Adding Constraint PK_BANNED on Table BANNEDDOC ...");
        // BANNEDDOC has a single constraint step. A failure leaves the constraint absent until the
        // method is called again.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_BANNED", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_BANNED"
                        + " does not exist for table BANNEDDOC and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // The try covers both routing branches, so an error from
                // BannedDocConstraintSql.execute() or from the prepared update is handled by the
                // same warning.
                try {
                    if (null == internalConn)
                        BannedDocConstraintSql.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new BannedDocConstraintSql().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_BANNED"
                            + " on Table BANNEDDOC.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_BANNED on Table BANNEDDOC.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_BANNED"
                    + " already exists on table BANNEDDOC");

        // --indexes and constraints for table TS_FIELD_NAME
        XLog.finest("Adding Constraint PK_TS_FIELD_NAME on Table TS_FIELD_NAME ...");
        // First of four TS_FIELD_NAME steps. The primary key is attempted before CK_TS_FIELD_NAME
        // and the two indexes, but none of them checks whether this one succeeded.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_TS_FIELD_NAME", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_TS_FIELD_NAME"
                        + " does not exist for table TS_FIELD_NAME and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsFieldNameAlterSqlPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsFieldNameAlterSqlPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_TS_FIELD_NAME"
                            + " on Table TS_FIELD_NAME.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_TS_FIELD_NAME on Table TS_FIELD_NAME.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_TS_FIELD_NAME"
                    + " already exists on table TS_FIELD_NAME");

        XLog.finest("Adding Constraint CK_TS_FIELD_NAME on Table TS_FIELD_NAME ...");
        // The only check in this method whose third argument is true. The second is also true, the
        // same as for the PK_ constraints.
        if (!PersistentStore.checkIndexOrConstraintExists("CK_TS_FIELD_NAME", true, true,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint CK_TS_FIELD_NAME"
                        + " does not exist for table TS_FIELD_NAME and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // Runs TsFieldNameAlterSqlCK only when CK_TS_FIELD_NAME was reported absent. A
                // duplicate create is avoided only as far as that check is accurate.
                try {
                    if (null == internalConn)
                        TsFieldNameAlterSqlCK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsFieldNameAlterSqlCK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint CK_TS_FIELD_NAME"
                            + " on Table TS_FIELD_NAME.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "CK_TS_FIELD_NAME on Table TS_FIELD_NAME.", e);
                }
            }
        } else
            XLog.finest("Constraint CK_TS_FIELD_NAME"
                    + " already exists on table TS_FIELD_NAME");

        XLog.finest("Adding Index IDX_TS_FIELD_NAME_2 on Table TS_FIELD_NAME ...");
        // An index step, so the second argument is false. The step runs whether or not the two
        // TS_FIELD_NAME constraints above were created.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_FIELD_NAME_2", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_FIELD_NAME_2"
                        + " does not exist for table TS_FIELD_NAME and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsFieldNameCreateIDXSql2.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsFieldNameCreateIDXSql2().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_FIELD_NAME_2"
                            + " on Table TS_FIELD_NAME.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_FIELD_NAME_2 on Table TS_FIELD_NAME.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_FIELD_NAME_2"
                    + " already exists on table TS_FIELD_NAME");

        XLog.finest("Adding Index IDX_TS_FIELD_NAME_FN on Table TS_FIELD_NAME ...");
        // Last TS_FIELD_NAME step. It is created through TsFieldNameCreateIDXTSFN, under the same
        // gate and routing as the rest.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_FIELD_NAME_FN", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_FIELD_NAME_FN"
                        + " does not exist for table TS_FIELD_NAME and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsFieldNameCreateIDXTSFN.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsFieldNameCreateIDXTSFN().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_FIELD_NAME_FN"
                            + " on Table TS_FIELD_NAME.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_FIELD_NAME_FN on Table TS_FIELD_NAME.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_FIELD_NAME_FN"
                    + " already exists on table TS_FIELD_NAME");

        // --indexes and constraints for table TS_FILTERS
        XLog.finest("Dropping Constraint IDX_TS_FILTERS_1 on Table TS_FILTERS ...");
        // Drop half of a pair: IDX_TS_FILTERS_1 is removed while present, before PK_TSFILTERS is
        // added. The primary-key step relies on this order, since its recovery path recreates this
        // index with TsFiltersCreateIDXSql1.
        if (PersistentStore.checkIndexOrConstraintExists("IDX_TS_FILTERS_1", false, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint IDX_TS_FILTERS_1"
                        + " exists for table TS_FILTERS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically drop the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // Runs DropTsFiltersIndex1 through the usual routing. An exception here leaves the
                // index in place and is logged at error level.
                try {
                    if (null == internalConn)
                        DropTsFiltersIndex1.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new DropTsFiltersIndex1().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully dropped Constraint IDX_TS_FILTERS_1"
                            + " on Table TS_FILTERS.");
                } catch (Exception e) {
                    XLog.error("Exception caught trying to drop Constraint "
                            + "IDX_TS_FILTERS_1 on Table TS_FILTERS.", e);
                }
            }
        } else
            XLog.finest("Constraint IDX_TS_FILTERS_1"
                    + " already dropped on Table TS_FILTERS.");

        XLog.finest("Adding Constraint PK_TSFILTERS on Table TS_FILTERS ...");
        // Checked after the drop above. If the key cannot be created, the catch below tries to
        // restore IDX_TS_FILTERS_1 so TS_FILTERS is not left without that index.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_TSFILTERS", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_TSFILTERS"
                        + " does not exist for table TS_FILTERS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TSFiltersCreatePK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TSFiltersCreatePK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_TSFILTERS"
                            + " on Table TS_FILTERS.");
                } catch (Exception e) {
                    // Any failure to create PK_TSFILTERS starts the restore, including the case
                    // where the drop above never ran because IDX_TS_FILTERS_1 was already absent.
                    XLog
                            .warning("Exception caught trying to create Constraint "
                                    + "PK_TSFILTERS on Table TS_FILTERS.", e);
                    // restore the dropped index when the primary key cannot be created
                    try {
                        // Recreates IDX_TS_FILTERS_1 with TsFiltersCreateIDXSql1. If the index
                        // still exists because the drop failed or was skipped, this create can
                        // throw and is caught as e2.
                        if (null == internalConn)
                            TsFiltersCreateIDXSql1.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new TsFiltersCreateIDXSql1().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully re-added Constraint IDX_TS_FILTERS_1"
                                + " on Table TS_FILTERS.");
                    } catch (Exception e2) {
                        // Only logged. TS_FILTERS can then be left with neither the dropped index
                        // nor the new key until the next call.
                        XLog
                                .warning("Exception caught trying to re-add Constraint"
                                        + "IDX_TS_FILTERS_1 on Table TS_FILTERS.", e2);
                    }
                }
            }
        } else
            XLog.finest("Constraint PK_TSFILTERS"
                    + " already exists on table TS_FILTERS");

        // --indexes and constraints for table TS_GLOBAL
        XLog.finest("Adding Constraint PK_TS_GLOBAL on Table TS_GLOBAL ...");
        // The TS_GLOBAL key is added before its index, and the two steps are independent.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_TS_GLOBAL", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_TS_GLOBAL"
                        + " does not exist for table TS_GLOBAL and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsGlobalAlterSqlPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsGlobalAlterSqlPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_TS_GLOBAL"
                            + " on Table TS_GLOBAL.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_TS_GLOBAL on Table TS_GLOBAL.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_TS_GLOBAL"
                    + " already exists on table TS_GLOBAL");

        XLog.finest("Adding Index IDX_TS_GLOBAL_1 on Table TS_GLOBAL ...");
        // A failure here does not affect the TS_GLOBAL_ID steps that follow, because each step's
        // try ends before the next check.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_GLOBAL_1", false, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_GLOBAL_1"
                        + " does not exist for table TS_GLOBAL and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsGlobalCreateIDXSql1.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsGlobalCreateIDXSql1().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_GLOBAL_1"
                            + " on Table TS_GLOBAL.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_GLOBAL_1 on Table TS_GLOBAL.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_GLOBAL_1"
                    + " already exists on table TS_GLOBAL");

        // --indexes and constraints for table TS_GLOBAL_ID
        XLog.finest("Adding Constraint PK_TS_GLOBAL_ID on Table TS_GLOBAL_ID ...");
        // TS_GLOBAL_ID gets its primary key first, then has TS_GLOBAL_UNIQUE dropped, then gains
        // the offset index and index 1.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_TS_GLOBAL_ID", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_TS_GLOBAL_ID"
                        + " does not exist for table TS_GLOBAL_ID and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsGlobalIDPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsGlobalIDPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_TS_GLOBAL_ID"
                            + " on Table TS_GLOBAL_ID.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint PK_TS_GLOBAL_ID"
                            + " on Table TS_GLOBAL_ID.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_TS_GLOBAL_ID"
                    + " already exists on table TS_GLOBAL_ID");

        XLog.finest("Dropping Index TS_GLOBAL_UNIQUE on Table TS_GLOBAL_ID ...");
        // Drop half of a pair: TS_GLOBAL_UNIQUE is removed before TS_GLOBAL_OFFSET_INDEX is built.
        // That later step recreates it with TsGlobalIDUnique if the offset index fails.
        if (PersistentStore.checkIndexOrConstraintExists("TS_GLOBAL_UNIQUE", false, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index TS_GLOBAL_UNIQUE"
                        + " exists for table TS_GLOBAL_ID and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically drop the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // Runs DropTsGlobalIDUnique. A failure is logged at error level and the index
                // stays.
                try {
                    if (null == internalConn)
                        DropTsGlobalIDUnique.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new DropTsGlobalIDUnique().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully dropped Index TS_GLOBAL_UNIQUE"
                            + " on Table TS_GLOBAL_ID.");
                } catch (Exception e) {
                    XLog.error("Exception caught trying to drop Index TS_GLOBAL_UNIQUE"
                            + " on Table TS_GLOBAL_ID.", e);
                }
            }
        } else
            XLog.finest("Index TS_GLOBAL_UNIQUE"
                    + " already dropped on Table TS_GLOBAL_ID.");

        XLog.finest("Adding Index TS_GLOBAL_OFFSET_INDEX on Table TS_GLOBAL_ID ...");
        // Checked after the unique index has been dropped, or after that drop was skipped or
        // failed. In the last case both indexes may exist together once this succeeds.
        if (!PersistentStore.checkIndexOrConstraintExists("TS_GLOBAL_OFFSET_INDEX", false, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index TS_GLOBAL_OFFSET_INDEX"
                        + " does not exist for table TS_GLOBAL_ID and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsGlobalIDOffset.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsGlobalIDOffset().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index TS_GLOBAL_OFFSET_INDEX"
                            + " on Table TS_GLOBAL_ID.");
                } catch (Exception e) {
                    // A failure to create the offset index triggers the restore of
                    // TS_GLOBAL_UNIQUE below, whether or not that index was actually dropped
                    // earlier in this call.
                    XLog.warning("Exception caught trying to create Index TS_GLOBAL_OFFSET_INDEX"
                            + " on Table TS_GLOBAL_ID.", e);
                    // restore the dropped unique index when the offset index cannot be created
                    try {
                        // Recreates the unique index with TsGlobalIDUnique through the usual
                        // routing. If the index is still there, the create can fail and is caught
                        // as e2.
                        if (null == internalConn)
                            TsGlobalIDUnique.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new TsGlobalIDUnique().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully re-added Index TS_GLOBAL_UNIQUE"
                                + " on Table TS_GLOBAL_ID.");
                    } catch (Exception e2) {
                        // Only logged. TS_GLOBAL_ID can then lack both the offset index and the
                        // unique index until the method runs again.
                        XLog.warning("Exception caught trying to re-add IndexTS_GLOBAL_UNIQUE"
                                + " on Table TS_GLOBAL_ID.", e2);
                    }
                }
            }
        } else
            XLog.finest("Index TS_GLOBAL_OFFSET_INDEX"
                    + " already exists on table TS_GLOBAL_ID");

        XLog.finest("Adding Index TS_GLOBAL_ID_INDEX1 on Table TS_GLOBAL_ID ...");
        // Independent of the offset-index pair above: it is checked and created regardless of how
        // that pair ended.
        if (!PersistentStore.checkIndexOrConstraintExists("TS_GLOBAL_ID_INDEX1", false, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index TS_GLOBAL_ID_INDEX1"
                        + " does not exist for table TS_GLOBAL_ID and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsGlobalIDIndex1.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsGlobalIDIndex1().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index TS_GLOBAL_ID_INDEX1"
                            + " on Table TS_GLOBAL_ID.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index TS_GLOBAL_ID_INDEX1"
                            + " on Table TS_GLOBAL_ID.", e);
                }
            }
        } else
            XLog.finest("Index TS_GLOBAL_ID_INDEX1"
                    + " already exists on table TS_GLOBAL_ID");

        // --indexes and constraints for table TS_GUD_RECORD_EX
        XLog.finest("Adding Constraint PK_TS_GUD_REC_EX on Table TS_GUD_RECORD_EX ...");
        // TS_GUD_RECORD_EX has only a primary-key step, under the same gate and routing as every
        // other add.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_TS_GUD_REC_EX", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_TS_GUD_REC_EX"
                        + " does not exist for table TS_GUD_RECORD_EX and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsGudRecordExAlterSqlPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsGudRecordExAlterSqlPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_TS_GUD_REC_EX"
                            + " on Table TS_GUD_RECORD_EX.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint PK_TS_GUD_REC_EX"
                            + " on Table TS_GUD_RECORD_EX.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_TS_GUD_REC_EX"
                    + " already exists on table TS_GUD_RECORD_EX");

        // --indexes and constraints for table TS_GUD_TIMESTAMP
        XLog.finest("Adding Constraint PK_TS_GUD_TSTAMP on Table TS_GUD_TIMESTAMP ...");
        // The key comes first of five TS_GUD_TIMESTAMP steps. The four indexes after it (2, 6, 7
        // and 8) are each checked on their own.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_TS_GUD_TSTAMP", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_TS_GUD_TSTAMP"
                        + " does not exist for table TS_GUD_TIMESTAMP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsGudTimestampAlterSqlPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsGudTimestampAlterSqlPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_TS_GUD_TSTAMP"
                            + " on Table TS_GUD_TIMESTAMP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint PK_TS_GUD_TSTAMP"
                            + " on Table TS_GUD_TIMESTAMP.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_TS_GUD_TSTAMP"
                    + " already exists on table TS_GUD_TIMESTAMP");

        XLog.finest("Adding Index IDX_TS_GUD_TSTAMP_2 on Table TS_GUD_TIMESTAMP ...");
        // Created with TsGudTstampCreateIDXSql2 when absent. The index numbers here do not follow
        // from the key step above.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_GUD_TSTAMP_2", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_GUD_TSTAMP_2"
                        + " does not exist for table TS_GUD_TIMESTAMP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsGudTstampCreateIDXSql2.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsGudTstampCreateIDXSql2().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_GUD_TSTAMP_2"
                            + " on Table TS_GUD_TIMESTAMP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_GUD_TSTAMP_2 on Table TS_GUD_TIMESTAMP.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_GUD_TSTAMP_2"
                    + " already exists on table TS_GUD_TIMESTAMP");

        XLog.finest("Adding Index IDX_TS_GUD_TSTAMP_6 on Table TS_GUD_TIMESTAMP ...");
        // Each TS_GUD_TIMESTAMP index step catches its own exception, so a failure of index 6 does
        // not prevent the checks for 7 and 8.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_GUD_TSTAMP_6", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_GUD_TSTAMP_6"
                        + " does not exist for table TS_GUD_TIMESTAMP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsGudTstampCreateIDXSql6.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsGudTstampCreateIDXSql6().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_GUD_TSTAMP_6"
                            + " on Table TS_GUD_TIMESTAMP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_GUD_TSTAMP_6 on Table TS_GUD_TIMESTAMP.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_GUD_TSTAMP_6"
                    + " already exists on table TS_GUD_TIMESTAMP");

        XLog.finest("Adding Index IDX_TS_GUD_TSTAMP_7 on Table TS_GUD_TIMESTAMP ...");
        // Same gate: example with the install flag false, isCloudscape() false and
        // NTS_AUTO_DBSCHEMA false, where only the warning for IDX_TS_GUD_TSTAMP_7 is logged.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_GUD_TSTAMP_7", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_GUD_TSTAMP_7"
                        + " does not exist for table TS_GUD_TIMESTAMP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsGudTstampCreateIDXSql7.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsGudTstampCreateIDXSql7().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_GUD_TSTAMP_7"
                            + " on Table TS_GUD_TIMESTAMP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index IDX_TS_GUD_TSTAMP_7"
                            + " on Table TS_GUD_TIMESTAMP.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_GUD_TSTAMP_7"
                    + " already exists on table TS_GUD_TIMESTAMP");

        XLog.finest("Adding Index IDX_TS_GUD_TSTAMP_8 on Table TS_GUD_TIMESTAMP ...");
        // Last TS_GUD_TIMESTAMP index. IDX_TS_GUD_TSTAMP_9 on the same table is removed at the
        // very end of the method, not here.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_GUD_TSTAMP_8", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_GUD_TSTAMP_8"
                        + " does not exist for table TS_GUD_TIMESTAMP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsGudTstampCreateIDXSql8.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsGudTstampCreateIDXSql8().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_GUD_TSTAMP_8"
                            + " on Table TS_GUD_TIMESTAMP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index IDX_TS_GUD_TSTAMP_8"
                            + " on Table TS_GUD_TIMESTAMP.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_GUD_TSTAMP_8"
                    + " already exists on table TS_GUD_TIMESTAMP");

        // --indexes and constraints for table TS_RECORD_MAPPING
        XLog.finest("Adding Constraint PK_TS_RECORD_MAP on Table TS_RECORD_MAPPING ...");
        // The TS_RECORD_MAPPING key is attempted before its five indexes. The indexes do not
        // depend on its success.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_TS_RECORD_MAP", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_TS_RECORD_MAP"
                        + " does not exist for table TS_RECORD_MAPPING and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsRecordMappingAlterSqlPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsRecordMappingAlterSqlPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_TS_RECORD_MAP"
                            + " on Table TS_RECORD_MAPPING.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_TS_RECORD_MAP on Table TS_RECORD_MAPPING.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_TS_RECORD_MAP"
                    + " already exists on table TS_RECORD_MAPPING");

        XLog.finest("Adding Index IDX_TS_RECORD_MAP_2 on Table TS_RECORD_MAPPING ...");
        // The TS_RECORD_MAPPING indexes are checked in the order 2, 8, 9, 6, 5. The steps are
        // independent, so reordering them changes only log order.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_RECORD_MAP_2", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_RECORD_MAP_2"
                        + " does not exist for table TS_RECORD_MAPPING and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsRecordMapCreateIDXSql2.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsRecordMapCreateIDXSql2().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_RECORD_MAP_2"
                            + " on Table TS_RECORD_MAPPING.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_RECORD_MAP_2 on Table TS_RECORD_MAPPING.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_RECORD_MAP_2"
                    + " already exists on table TS_RECORD_MAPPING");

        XLog.finest("Adding Index IDX_TS_RECORD_MAP_8 on Table TS_RECORD_MAPPING ...");
        // Created with TsRecordMapCreateIDXSql8 under the same three-flag gate. A failure is
        // logged as a warning and the walk continues.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_RECORD_MAP_8", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_RECORD_MAP_8"
                        + " does not exist for table TS_RECORD_MAPPING and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsRecordMapCreateIDXSql8.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsRecordMapCreateIDXSql8().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_RECORD_MAP_8"
                            + " on Table TS_RECORD_MAPPING.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_RECORD_MAP_8 on Table TS_RECORD_MAPPING.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_RECORD_MAP_8"
                    + " already exists on table TS_RECORD_MAPPING");

        XLog.finest("Adding Index IDX_TS_RECORD_MAP_9 on Table TS_RECORD_MAPPING ...");
        // With a caller connection on a non-DB2 back end, this step sends no SQL even when the
        // gate permits changes.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_RECORD_MAP_9", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_RECORD_MAP_9"
                        + " does not exist for table TS_RECORD_MAPPING and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsRecordMapCreateIDXSql9.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsRecordMapCreateIDXSql9().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_RECORD_MAP_9"
                            + " on Table TS_RECORD_MAPPING.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_RECORD_MAP_9 on Table TS_RECORD_MAPPING.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_RECORD_MAP_9"
                    + " already exists on table TS_RECORD_MAPPING");

        XLog.finest("Adding Index IDX_TS_RECORD_MAP_6 on Table TS_RECORD_MAPPING ...");
        // Like the other index steps, the second and third check arguments are both false.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_RECORD_MAP_6", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_RECORD_MAP_6"
                        + " does not exist for table TS_RECORD_MAPPING and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsRecordMapCreateIDXSql6.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsRecordMapCreateIDXSql6().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_RECORD_MAP_6"
                            + " on Table TS_RECORD_MAPPING.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_RECORD_MAP_6 on Table TS_RECORD_MAPPING.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_RECORD_MAP_6"
                    + " already exists on table TS_RECORD_MAPPING");

        XLog.finest("Adding Index IDX_TS_RECORD_MAP_5 on Table TS_RECORD_MAPPING ...");
        // Last TS_RECORD_MAPPING step. Its failure is caught before the TS_SYNC_TIMESTAMP steps
        // start.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_RECORD_MAP_5", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_RECORD_MAP_5"
                        + " does not exist for table TS_RECORD_MAPPING and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsRecordMapCreateIDXSql5.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsRecordMapCreateIDXSql5().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_RECORD_MAP_5"
                            + " on Table TS_RECORD_MAPPING.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_RECORD_MAP_5 on Table TS_RECORD_MAPPING.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_RECORD_MAP_5"
                    + " already exists on table TS_RECORD_MAPPING");

        // --indexes and constraints for table TS_SYNC_TIMESTAMP
        XLog.finest("Adding Constraint PK_TS_SYNC_TSTMP on Table TS_SYNC_TIMESTAMP ...");
        // TS_SYNC_TIMESTAMP gets a primary key and two indexes, each in a separate
        // check-and-create step.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_TS_SYNC_TSTMP", true,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_TS_SYNC_TSTMP"
                        + " does not exist for table TS_SYNC_TIMESTAMP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsSyncTimestampAlterSqlPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsSyncTimestampAlterSqlPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_TS_SYNC_TSTMP"
                            + " on Table TS_SYNC_TIMESTAMP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_TS_SYNC_TSTMP on Table TS_SYNC_TIMESTAMP.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_TS_SYNC_TSTMP"
                    + " already exists on table TS_SYNC_TIMESTAMP");

        XLog.finest("Adding Index IDX_TS_SYNC_TSTMP_3 on Table TS_SYNC_TIMESTAMP ...");
        // Created with TsSyncTstmpCreateIDXSql3 when the check reports it absent and the gate
        // allows changes.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_SYNC_TSTMP_3", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_SYNC_TSTMP_3"
                        + " does not exist for table TS_SYNC_TIMESTAMP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsSyncTstmpCreateIDXSql3.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsSyncTstmpCreateIDXSql3().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_SYNC_TSTMP_3"
                            + " on Table TS_SYNC_TIMESTAMP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_SYNC_TSTMP_3 on Table TS_SYNC_TIMESTAMP.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_SYNC_TSTMP_3"
                    + " already exists on table TS_SYNC_TIMESTAMP");

        XLog.finest("Adding Index IDX_TS_SYNC_TSTMP_4 on Table TS_SYNC_TIMESTAMP ...");
        // Independent of index 3 above. Both can fail or succeed separately within one call.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_SYNC_TSTMP_4", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_SYNC_TSTMP_4"
                        + " does not exist for table TS_SYNC_TIMESTAMP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsSyncTstmpCreateIDXSql4.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsSyncTstmpCreateIDXSql4().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_SYNC_TSTMP_4"
                            + " on Table TS_SYNC_TIMESTAMP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_SYNC_TSTMP_4 on Table TS_SYNC_TIMESTAMP.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_SYNC_TSTMP_4"
                    + " already exists on table TS_SYNC_TIMESTAMP");

        // --indexes and constraints for table TS_SYNC_TIMESTAMP_FOLDER
        XLog.finest("Adding Constraint PK_TST_F2"
                + " on Table TS_SYNC_TIMESTAMP_FOLDER ...");
        // The constraint name PK_TST_F2 is passed to the check exactly as written, while the table
        // named in the logs is TS_SYNC_TIMESTAMP_FOLDER.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_TST_F2", true,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint "
                        + "PK_TST_F2"
                        + " does not exist for table TS_SYNC_TIMESTAMP_FOLDER and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // Runs TsSyncTimestampFolderAlterSqlPK through the usual routing. Any failure is
                // logged with the folder table name.
                try {
                    if (null == internalConn)
                        TsSyncTimestampFolderAlterSqlPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsSyncTimestampFolderAlterSqlPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint "
                            + "PK_TST_F2"
                            + " on Table TS_SYNC_TIMESTAMP_FOLDER.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_TST_F2"
                            + " on Table TS_SYNC_TIMESTAMP_FOLDER.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_TST_F2"
                    + " already exists on table TS_SYNC_TIMESTAMP_FOLDER");

        XLog.finest("Adding Index IDX_TS_SYNC_TSP_F_4 on Table TS_SYNC_TIMESTAMP_FOLDER ...");
        // The folder table's only index step, checked after its key step and independent of it.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TS_SYNC_TSP_F_4",
                false, false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_SYNC_TSP_F_4"
                        + " does not exist for table TS_SYNC_TIMESTAMP_FOLDER and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TsSyncTstmpFolderCreateIDXSql4.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TsSyncTstmpFolderCreateIDXSql4().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TS_SYNC_TSP_F_4"
                            + " on Table TS_SYNC_TIMESTAMP_FOLDER.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TS_SYNC_TSP_F_4"
                            + " on Table TS_SYNC_TIMESTAMP_FOLDER.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TS_SYNC_TSP_F_4"
                    + " already exists on table TS_SYNC_TIMESTAMP_FOLDER");

        // --indexes and constraints for table PUSH
        XLog.finest("Adding Index IDX_PUSH_3 on Table PUSH ...");
        // First of three PUSH steps. This index is added before IDX_PUSH_4 is dropped and PK_PUSH
        // is attempted.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_PUSH_3", false, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_PUSH_3"
                        + " does not exist for table PUSH and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        PushCreateIDXSql3.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new PushCreateIDXSql3().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_PUSH_3"
                            + " on Table PUSH.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index IDX_PUSH_3"
                            + " on Table PUSH.", e);
                }
            }
        } else
            XLog.finest("Index IDX_PUSH_3 already exists on table PUSH");

        XLog.finest("Dropping Constraint IDX_PUSH_4 on Table PUSH ...");
        // Drop half of a pair: IDX_PUSH_4 is removed while present, before PK_PUSH. The key step's
        // recovery rebuilds it with PushCreateIDXSql4.
        if (PersistentStore.checkIndexOrConstraintExists("IDX_PUSH_4", false, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint IDX_PUSH_4"
                        + " exists for table PUSH and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically drop the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // Runs DropPushIndex4. A failure is logged at error level, and IDX_PUSH_4 then
                // remains for the key step below.
                try {
                    if (null == internalConn)
                        DropPushIndex4.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new DropPushIndex4().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully dropped Constraint IDX_PUSH_4"
                            + " on Table PUSH.");
                } catch (Exception e) {
                    XLog.error("Exception caught trying to drop Constraint IDX_PUSH_4"
                            + " on Table PUSH.", e);
                }
            }
        } else
            XLog
                    .finest("Constraint IDX_PUSH_4"
                            + " already dropped on Table PUSH.");

        XLog.finest("Adding Constraint PK_PUSH on Table PUSH ...");
        // Checked after the drop. If creating the key fails, the catch restores IDX_PUSH_4.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_PUSH", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_PUSH"
                        + " does not exist for table PUSH and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        PushCreatePK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new PushCreatePK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_PUSH"
                            + " on Table PUSH.");
                } catch (Exception e) {
                    // Any failure of PushCreatePK starts the restore, even when IDX_PUSH_4 was not
                    // dropped in this call.
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_PUSH on Table PUSH.", e);
                    // restore the dropped index when the primary key cannot be created
                    try {
                        // Rebuilds IDX_PUSH_4 with PushCreateIDXSql4 through the usual routing. If
                        // that index still exists, this create can throw and is caught as e2.
                        if (null == internalConn)
                            PushCreateIDXSql4.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new PushCreateIDXSql4().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully re-added Constraint IDX_PUSH_4"
                                + " on Table PUSH.");
                    } catch (Exception e2) {
                        // Only logged. PUSH can then lack both IDX_PUSH_4 and PK_PUSH until the
                        // next call.
                        XLog.warning("Exception caught trying to re-add Constraint"
                                + "IDX_PUSH_4 on Table PUSH.", e2);
                    }
                }
            }
        } else
            XLog.finest("Constraint PK_PUSH"
                    + " already exists on table PUSH");

        // --indexes and constraints for table SEC_RECORDS
        XLog.finest("Adding Constraint PK_SEC_RECORDS on Table SEC_RECORDS ...");
        // SEC_RECORDS has one primary-key step. It is not inside an isCloudscape() test, so it is
        // checked on every back end.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_SEC_RECORDS", true,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_SEC_RECORDS"
                        + " does not exist for table SEC_RECORDS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        SecurityCreateConstraintSql.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new SecurityCreateConstraintSql().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_SEC_RECORDS"
                            + " on Table SEC_RECORDS.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_SEC_RECORDS on Table SEC_RECORDS.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_SEC_RECORDS"
                    + " already exists on table SEC_RECORDS");

        // --indexes and constraints for table REPLICAS
        XLog.finest("Adding Index IDX_REPLICAS_AC on Table REPLICAS ...");
        // The REPLICAS indexes are added before the REPLICAS primary key. The three steps have no
        // dependency on one another.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_REPLICAS_AC", false, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_REPLICAS_AC"
                        + " does not exist for table REPLICAS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        ReplicasCreateACIdx.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new ReplicasCreateACIdx().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_REPLICAS_AC"
                            + " on Table REPLICAS.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_REPLICAS_AC on Table REPLICAS.", e);
                }
            }
        } else
            XLog.finest("Index IDX_REPLICAS_AC"
                    + " already exists on table REPLICAS");

        XLog.finest("Adding Index IDX_REPLICAS_MS on Table REPLICAS ...");
        // Created with ReplicasCreateMSIdx when absent. The step is unaffected by whether
        // IDX_REPLICAS_AC was created.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_REPLICAS_MS", false, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_REPLICAS_MS"
                        + " does not exist for table REPLICAS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        ReplicasCreateMSIdx.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new ReplicasCreateMSIdx().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_REPLICAS_MS"
                            + " on Table REPLICAS.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_REPLICAS_MS on Table REPLICAS.", e);
                }
            }
        } else
            XLog.finest("Index IDX_REPLICAS_MS"
                    + " already exists on table REPLICAS");

        XLog.finest("Adding Constraint PK_REPLICAS on Table REPLICAS ...");
        // The key step comes last for REPLICAS. A failure is logged and the CLIENT_VERSIONS steps
        // still run.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_REPLICAS", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_REPLICAS"
                        + " does not exist for table REPLICAS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        ReplicasCreatePK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new ReplicasCreatePK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_REPLICAS"
                            + " on Table REPLICAS.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_REPLICAS on Table REPLICAS.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_REPLICAS"
                    + " already exists on table REPLICAS");


        // --indexes and constraints for table CLIENT_VERSIONS
        // ClientVersionsCreateIDXSql idx 'IDX_CV_CLIENTTYPES' should be dropped
        XLog.finest("Dropping Constraint IDX_CV_CLIENTTYPES"
                + " on Table CLIENT_VERSIONS ...");
        // Drop half of a pair: IDX_CV_CLIENTTYPES is removed while present. PK_CLIENT_VERSIONS,
        // checked next, rebuilds it with ClientVersionsCreateIDXSql if the key fails.
        if (PersistentStore.checkIndexOrConstraintExists("IDX_CV_CLIENTTYPES",
                false, false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint IDX_CV_CLIENTTYPES"
                        + " exists for table CLIENT_VERSIONS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically drop the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // Runs DropClientVersionsCreateIDXSql. A failure is logged at error level and
                // leaves the old index in place.
                try {
                    if (null == internalConn)
                        DropClientVersionsCreateIDXSql.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new DropClientVersionsCreateIDXSql().getSqlString(),
                                    internalConn);
                    }

                    XLog.finest("successfully dropped Constraint "
                            + "IDX_CV_CLIENTTYPES on Table CLIENT_VERSIONS.");
                } catch (Exception e) {
                    XLog.error("Exception caught trying to drop Constraint "
                            + "IDX_CV_CLIENTTYPES on Table CLIENT_VERSIONS.", e);
                }
            }
        } else
            XLog.finest("Constraint IDX_CV_CLIENTTYPES"
                    + " already dropped on Table CLIENT_VERSIONS.");


        XLog.finest("Adding Constraint PK_CLIENT_VERSIONS on Table CLIENT_VERSIONS ...");
        // Checked after the drop. On failure the nested catch tries to restore IDX_CV_CLIENTTYPES
        // so CLIENT_VERSIONS keeps some index.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_CLIENT_VERSIONS", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_CLIENT_VERSIONS"
                        + " does not exist for table CLIENT_VERSIONS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        ClientVersionsPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new ClientVersionsPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_CLIENT_VERSIONS"
                            + " on Table CLIENT_VERSIONS.");
                } catch (Exception e) {
                    // Any failure of ClientVersionsPK starts the restore, regardless of whether
                    // the drop above removed anything.
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_CLIENT_VERSIONS on Table CLIENT_VERSIONS.", e);
                    // restore the dropped index when the primary key cannot be created
                    try {
                        // Rebuilds the dropped index with ClientVersionsCreateIDXSql. If that
                        // index was never dropped, this create can fail and is caught as e1.
                        if (null == internalConn)
                            ClientVersionsCreateIDXSql.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new ClientVersionsCreateIDXSql().getSqlString(),
                                        internalConn);
                        }

                        XLog.finest("successfully re-added Constraint "
                                + "IDX_CV_CLIENTTYPES on Table CLIENT_VERSIONS.");
                    } catch (Exception e1) {
                        // Only logged. CLIENT_VERSIONS can be left without both the old index and
                        // the new key.
                        XLog.warning("Exception caught trying to re-add Constraint"
                                + "IDX_CV_CLIENTTYPES on Table CLIENT_VERSIONS.", e1);
                    }
                }
            }
        } else
            XLog.finest("Constraint PK_CLIENT_VERSIONS"
                    + " already exists on table CLIENT_VERSIONS");

        // --constraints for table SCHEMAVERSION
        XLog.finest("Adding Constraint PK_SCHEMA on Table SCHEMAVERSION ...");
        // SCHEMAVERSION's only step. It is applied under the same gate, so with all three flags
        // false the key is reported but not added.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_SCHEMA", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_SCHEMA"
                        + " does not exist for table SCHEMAVERSION and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        SchemaVersionPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new SchemaVersionPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_SCHEMA"
                            + " on Table SCHEMAVERSION.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_SCHEMA on Table SCHEMAVERSION.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_SCHEMA"
                    + " already exists on table SCHEMAVERSION");

        // --constraints for table INV_MAP
        XLog.finest("Adding Constraint PK_INVMAP on Table INV_MAP ...");
        // INV_MAP's only step. It is created through InvMapCreateConstraintSql when absent.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_INVMAP", true,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_INVMAP"
                        + " does not exist for table INV_MAP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        InvMapCreateConstraintSql.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new InvMapCreateConstraintSql().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_INVMAP"
                            + " on Table INV_MAP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_INVMAP on Table INV_MAP.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_INVMAP"
                    + " already exists on table INV_MAP");

        // --constraints for table CAL_INSTANCE_MAP
        XLog.finest("Adding Constraint PK_CAL_INSTANCE_MAP"
                + " on Table CAL_INSTANCE_MAP ...");
        // CAL_INSTANCE_MAP's only step. It is not inside an isCloudscape() test, unlike the USERS
        // steps that follow.
        if (!PersistentStore.checkIndexOrConstraintExists(
                "PK_CAL_INSTANCE_MAP", true, false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint "
                        + "PK_CAL_INSTANCE_MAP"
                        + " does not exist for table CAL_INSTANCE_MAP and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        CalInstanceMapCreateConstraintSql.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new CalInstanceMapCreateConstraintSql().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint "
                            + "PK_CAL_INSTANCE_MAP" +
                            " on Table CAL_INSTANCE_MAP.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint " +
                            "PK_CAL_INSTANCE_MAP" +
                            " on Table CAL_INSTANCE_MAP.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_CAL_INSTANCE_MAP" +
                    " already exists on table CAL_INSTANCE_MAP");

        // --constraints/indexes for table USERS
        // not for Cloudscape
        if (!TransactionManager.isCloudscape()) {
            // Each USERS step sits in its own isCloudscape() test, so on that back end none of the
            // four USERS objects is even checked for.
            XLog.finest("Adding Constraint PK_USERS on Table USERS ...");
            if (!PersistentStore.checkIndexOrConstraintExists(
                    "PK_USERS", true, false, internalConn)) {
                // Inside the isCloudscape() test the middle term is always true, so only the
                // install flag and NTS_AUTO_DBSCHEMA decide between warning and creating.
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Constraint PK_USERS"
                            + " does not exist for table USERS and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Constraint.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            UserCreateConstraintSql.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new UserCreateConstraintSql().getSqlString(),
                                        internalConn);
                        }

                        XLog.finest("successfully added Constraint PK_USERS"
                                + " on Table USERS.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Constraint "
                                + "PK_USERS on Table USERS.", e);
                    }
                }
            } else
                XLog.finest("Constraint PK_USERS"
                        + " already exists on table USERS");
        }

        // A separate isCloudscape() test again. The result is read once per step, not once for the
        // whole USERS table.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_USERS_U on Table USERS ...");
            if (!PersistentStore.checkIndexOrConstraintExists(
                    "IDX_USERS_U", false, false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_USERS_U"
                            + " does not exist for table USERS and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    // Created with UserCreateUStateIdx. A failure is logged, and the next USERS
                    // index is still attempted.
                    try {
                        if (null == internalConn)
                            UserCreateUStateIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new UserCreateUStateIdx().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Index IDX_USERS_U"
                                + " on Table USERS.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_USERS_U on Table USERS.", e);
                    }
                }
            } else {
                XLog.finest("Index IDX_USERS_U"
                        + " already exists on table USERS");
            }

        }
        // Guarded on its own like the other USERS steps. It is created with
        // UserCreateFMailServerIdx when absent.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_USERS_S on Table USERS ...");
            if (!PersistentStore.checkIndexOrConstraintExists(
                    "IDX_USERS_S", false, false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_USERS_S"
                            + " does not exist for table USERS and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            UserCreateFMailServerIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new UserCreateFMailServerIdx().getSqlString(),
                                        internalConn);
                        }

                        XLog.finest("successfully added Index "
                                + "IDX_USERS_S on Table USERS.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_USERS_S on Table USERS.", e);
                    }
                }
            } else {
                XLog.finest("Index IDX_USERS_S"
                        + " already exists on table USERS");
            }

        }
        // Last USERS step. It is created with UserCreateFMailFileIdx under the same isCloudscape()
        // test.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_USERS_F on Table USERS ...");
            if (!PersistentStore.checkIndexOrConstraintExists(
                    "IDX_USERS_F", false, false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_USERS_F"
                            + " does not exist for table USERS and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            UserCreateFMailFileIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new UserCreateFMailFileIdx().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Index "
                                + "IDX_USERS_F on Table USERS.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_USERS_F on Table USERS.", e);
                    }
                }
            } else {
                XLog.finest("Index IDX_USERS_F"
                        + " already exists on table USERS");
            }

        }

        // --constraints/indexes for table DEVICE
        // not for Cloudscape
        if (!TransactionManager.isCloudscape()) {
            // The DEVICE key and each of the nine DEVICE indexes sit in their own isCloudscape()
            // test, so that back end skips all ten checks.
            XLog.finest("Adding Constraint PK_DEVICE on Table DEVICE ...");
            if (!PersistentStore.checkIndexOrConstraintExists(
                    "PK_DEVICE", true, false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Constraint PK_DEVICE"
                            + " does not exist for table DEVICE and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Constraint.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    // Runs DeviceCreateConstraintSql through the usual routing. A failure does not
                    // stop the DEVICE index steps below.
                    try {
                        if (null == internalConn)
                            DeviceCreateConstraintSql.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new DeviceCreateConstraintSql().getSqlString(),
                                        internalConn);
                        }

                        XLog.finest("successfully added Constraint "
                                + "PK_DEVICE on Table DEVICE.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Constraint "
                                + "PK_DEVICE on Table DEVICE.", e);
                    }
                }
            } else
                XLog.finest("Constraint PK_DEVICE"
                        + " already exists on table DEVICE");
        }

        // The first DEVICE index step. Like the others, its gate here depends only on the install
        // flag and NTS_AUTO_DBSCHEMA.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_DEVICE_LS on Table DEVICE ...");
            if (!PersistentStore.checkIndexOrConstraintExists("IDX_DEVICE_LS",
                    false, false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_DEVICE_LS"
                            + " does not exist for table DEVICE and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            DeviceCreateDLSIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new DeviceCreateDLSIdx().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Index "
                                + "IDX_DEVICE_LS on Table DEVICE.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_DEVICE_LS on Table DEVICE.", e);
                    }
                }
            } else
                XLog.finest("Index IDX_DEVICE_LS"
                        + " already exists on table DEVICE");
        }

        // Created with DeviceCreateDDIIdx when absent. It is independent of the DEVICE key and the
        // other indexes.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_DEVICE_DI on Table DEVICE ...");
            if (!PersistentStore.checkIndexOrConstraintExists("IDX_DEVICE_DI", false,
                    false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_DEVICE_DI"
                            + " does not exist for table DEVICE and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            DeviceCreateDDIIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new DeviceCreateDDIIdx().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Index "
                                + "IDX_DEVICE_DI on Table DEVICE.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_DEVICE_DI on Table DEVICE.", e);
                    }
                }
            } else
                XLog.finest("Index IDX_DEVICE_DI"
                        + " already exists on table DEVICE");
        }

        // With a caller connection on a non-DB2 back end, the isDB2() test sends no SQL for this
        // index.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_DEVICE_DT on Table DEVICE ...");
            if (!PersistentStore.checkIndexOrConstraintExists("IDX_DEVICE_DT", false,
                    false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_DEVICE_DT"
                            + " does not exist for table DEVICE and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            DeviceCreateDDTIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new DeviceCreateDDTIdx().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Index "
                                + "IDX_DEVICE_DT on Table DEVICE.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_DEVICE_DT on Table DEVICE.", e);
                    }
                }
            } else
                XLog.finest("Index IDX_DEVICE_DT"
                        + " already exists on table DEVICE");
        }

        // Created with DeviceCreateDDLIdx. A failure is logged as a warning and the walk moves to
        // IDX_DEVICE_AF.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_DEVICE_DL on Table DEVICE ...");
            if (!PersistentStore.checkIndexOrConstraintExists("IDX_DEVICE_DL", false,
                    false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_DEVICE_DL"
                            + " does not exist for table DEVICE and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            DeviceCreateDDLIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new DeviceCreateDDLIdx().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Index "
                                + "IDX_DEVICE_DL on Table DEVICE.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_DEVICE_DL on Table DEVICE.", e);
                    }
                }
            } else
                XLog.finest("Index IDX_DEVICE_DL"
                        + " already exists on table DEVICE");
        }

        // Same shape again: check with false, false; gate on two effective flags; create with
        // DeviceCreateDAFIdx.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_DEVICE_AF on Table DEVICE ...");
            if (!PersistentStore.checkIndexOrConstraintExists("IDX_DEVICE_AF", false,
                    false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_DEVICE_AF"
                            + " does not exist for table DEVICE and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            DeviceCreateDAFIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new DeviceCreateDAFIdx().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Index "
                                + "IDX_DEVICE_AF on Table DEVICE.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_DEVICE_AF on Table DEVICE.", e);
                    }
                }
            } else
                XLog.finest("Index IDX_DEVICE_AF"
                        + " already exists on table DEVICE");
        }

        // Example: with the install flag true, the gate's first term is false, so IDX_DEVICE_AS is
        // created even with NTS_AUTO_DBSCHEMA off.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_DEVICE_AS on Table DEVICE ...");
            if (!PersistentStore.checkIndexOrConstraintExists("IDX_DEVICE_AS", false,
                    false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_DEVICE_AS"
                            + " does not exist for table DEVICE and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            DeviceCreateDASIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new DeviceCreateDASIdx().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Index "
                                + "IDX_DEVICE_AS on Table DEVICE.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_DEVICE_AS on Table DEVICE.", e);
                    }
                }
            } else
                XLog.finest("Index IDX_DEVICE_AS"
                        + " already exists on table DEVICE");
        }

        // Created with DeviceCreateDWOIdx when absent. A failure is caught inside this step alone.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_DEVICE_WO on Table DEVICE ...");
            if (!PersistentStore.checkIndexOrConstraintExists("IDX_DEVICE_WO", false,
                    false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_DEVICE_WO"
                            + " does not exist for table DEVICE and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            DeviceCreateDWOIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new DeviceCreateDWOIdx().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Index "
                                + "IDX_DEVICE_WO on Table DEVICE.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_DEVICE_WO on Table DEVICE.", e);
                    }
                }
            } else
                XLog.finest("Index IDX_DEVICE_WO"
                        + " already exists on table DEVICE");
        }

        // Created with DeviceCreateDPCIdx. Its isCloudscape() test is evaluated again here.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_DEVICE_PC on Table DEVICE ...");
            if (!PersistentStore.checkIndexOrConstraintExists("IDX_DEVICE_PC", false,
                    false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_DEVICE_PC"
                            + " does not exist for table DEVICE and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            DeviceCreateDPCIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new DeviceCreateDPCIdx().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Index "
                                + "IDX_DEVICE_PC on Table DEVICE.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_DEVICE_PC on Table DEVICE.", e);
                    }
                }
            } else
                XLog.finest("Index IDX_DEVICE_PC"
                        + " already exists on table DEVICE");
        }

        // Last DEVICE step. It is created with DeviceCreateDNTIdx under the same rules.
        if (!TransactionManager.isCloudscape()) {
            XLog.finest("Adding Index IDX_DEVICE_NT on Table DEVICE ...");
            if (!PersistentStore.checkIndexOrConstraintExists("IDX_DEVICE_NT", false,
                    false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Index IDX_DEVICE_NT"
                            + " does not exist for table DEVICE and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Index.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    try {
                        if (null == internalConn)
                            DeviceCreateDNTIdx.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new DeviceCreateDNTIdx().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Index "
                                + "IDX_DEVICE_NT on Table DEVICE.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Index "
                                + "IDX_DEVICE_NT on Table DEVICE.", e);
                    }
                }
            } else
                XLog.finest("Index IDX_DEVICE_NT"
                        + " already exists on table DEVICE");
        }

        // --constraints for table ADMINSETTINGS
        // not for Cloudscape
        if (!TransactionManager.isCloudscape()) {
            // The ADMINSETTINGS key is inside an isCloudscape() test, while the LOGSETTINGS key
            // that follows is not.
            XLog.finest("Adding Constraint PK_ADMINSETTINGS"
                    + " on Table ADMINSETTINGS ...");
            if (!PersistentStore.checkIndexOrConstraintExists(
                    "PK_ADMINSETTINGS", true, false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Constraint "
                            + "PK_ADMINSETTINGS"
                            + " does not exist for table ADMINSETTINGS and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Constraint.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    // Runs AdminSettingsCreatePrimaryKey. The instance form is built only on the
                    // caller-connection path when isDB2() is true.
                    try {
                        if (null == internalConn)
                            AdminSettingsCreatePrimaryKey.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new AdminSettingsCreatePrimaryKey().getSqlString(),
                                        internalConn);
                        }

                        XLog.finest("successfully added Constraint "
                                + "PK_ADMINSETTINGS on Table ADMINSETTINGS.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Constraint "
                                + "PK_ADMINSETTINGS"
                                + " on Table ADMINSETTINGS.", e);
                    }
                }
            } else
                XLog.finest("Constraint PK_ADMINSETTINGS"
                        + " already exists on table ADMINSETTINGS");
        }

        // --constraints for table LOGSETTINGS
        XLog.finest("Adding Constraint PK_LOGSETTINGS"
                + " on Table LOGSETTINGS ...");
        // Not inside an isCloudscape() test, so on that back end this key is checked, and the gate
        // always takes the change path.
        if (!PersistentStore.checkIndexOrConstraintExists(
                "PK_LOGSETTINGS", true, false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint "
                        + "PK_LOGSETTINGS"
                        + " does not exist for table LOGSETTINGS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                // Runs LogSettingsCreatePrimaryKey through the usual routing. A failure is logged
                // as a warning.
                try {
                    if (null == internalConn)
                        LogSettingsCreatePrimaryKey.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new LogSettingsCreatePrimaryKey().getSqlString(),
                                    internalConn);
                    }

                    XLog.finest("successfully added Constraint "
                            + "PK_LOGSETTINGS on Table LOGSETTINGS.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_LOGSETTINGS on Table LOGSETTINGS.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_LOGSETTINGS"
                    + " already exists on table LOGSETTINGS");

        // --constraints for table APPROVEDAPPS
        if (!TransactionManager.isCloudscape()) {
            // APPROVEDAPPS is checked only when isCloudscape() is false, the same as
            // ADMINSETTINGS.
            XLog.finest("Adding Constraint PK_APPROVEDAPPS"
                    + " on Table APPROVEDAPPS ...");
            if (!PersistentStore.checkIndexOrConstraintExists(
                    "PK_APPROVEDAPPS", true, false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Constraint "
                            + "PK_APPROVEDAPPS"
                            + " does not exist for table APPROVEDAPPS and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Constraint.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    // Runs ApprovedApplicationCreateConstraintSql. A failure leaves the key absent
                    // until the next call.
                    try {
                        if (null == internalConn)
                            ApprovedApplicationCreateConstraintSql.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new ApprovedApplicationCreateConstraintSql().getSqlString(),
                                        internalConn);
                        }

                        XLog.finest("successfully added Constraint "
                                + "PK_APPROVEDAPPS"
                                + " on Table APPROVEDAPPS.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Constraint "
                                + "PK_APPROVEDAPPS"
                                + " on Table APPROVEDAPPS.", e);
                    }
                }
            } else
                XLog.finest("Constraint PK_APPROVEDAPPS"
                        + " already exists on table APPROVEDAPPS");
        }

        // --indexes/constraints for table GUIDNEXT
        XLog.finest("Adding Index IDX_GUIDNEXT_1"
                + " on Table GUIDNEXT ...");
        // GUIDNEXT has one index step, created with GuidnextCreateUNIQUEIDXSql1 when absent.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_GUIDNEXT_1",
                false, false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index "
                        + "IDX_GUIDNEXT_1"
                        + " does not exist for table GUIDNEXT and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        GuidnextCreateUNIQUEIDXSql1.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new GuidnextCreateUNIQUEIDXSql1().getSqlString(),
                                    internalConn);
                    }

                    XLog.finest("successfully added Index IDX_GUIDNEXT_1"
                            + " on Table GUIDNEXT.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_GUIDNEXT_1 on Table GUIDNEXT.", e);
                }
            }
        } else
            XLog.finest("Index IDX_GUIDNEXT_1"
                    + " already exists on table GUIDNEXT");

        // --indexes/constraints for table TRAVELERREPLICAS
        XLog.finest("Adding Constraint PK_TRAVELERREPLICA"
                + " on Table TRAVELERREPLICAS ...");
        // The TRAVELERREPLICAS key is attempted before its index. The two steps are independent.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_TRAVELERREPLICA", true,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_TRAVELERREPLICA"
                        + " does not exist for table TRAVELERREPLICAS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TravelerReplicasPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TravelerReplicasPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_TRAVELERREPLICA"
                            + " on Table TRAVELERREPLICAS.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_TRAVELERREPLICA on Table TRAVELERREPLICAS.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_TRAVELERREPLICA"
                    + " already exists on table TRAVELERREPLICAS");

        XLog.finest("Adding Index IDX_TRAVELERREPLICAS_1"
                + " on Table TRAVELERREPLICAS ...");
        // Created with TravelerReplicasIDXSql1. It does not depend on whether the key above was
        // created.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_TRAVELERREPLICAS_1", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TRAVELERREPLICAS_1"
                        + " does not exist for table TRAVELERREPLICAS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        TravelerReplicasIDXSql1.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new TravelerReplicasIDXSql1().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_TRAVELERREPLICAS_1"
                            + " on Table TRAVELERREPLICAS.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_TRAVELERREPLICAS_1 on Table TRAVELERREPLICAS.", e);
                }
            }
        } else
            XLog.finest("Index IDX_TRAVELERREPLICAS_1"
                    + " already exists on table TRAVELERREPLICAS");

        // --indexes/constraints for table GRADUATED_SYNC
        XLog.finest("Adding Constraint PK_GRADUATED_SYNC"
                + " on Table GRADUATED_SYNC ...");
        // GRADUATED_SYNC gets a key and then one index, each checked and created on its own.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_GRADUATED_SYNC", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_GRADUATED_SYNC"
                        + " does not exist for table GRADUATED_SYNC and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        GraduatedSyncPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new GraduatedSyncPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_GRADUATED_SYNC"
                            + " on Table GRADUATED_SYNC.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_GRADUATED_SYNC on Table GRADUATED_SYNC.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_GRADUATED_SYNC"
                    + " already exists on table GRADUATED_SYNC");

        XLog.finest("Adding Index IDX_GRADUATED_SYNC_1"
                + " on Table GRADUATED_SYNC ...");
        // Created with GraduatedSyncIDXSql1. A failure is logged, and the ADAPTIVE_FILTER_SYNC
        // steps still run.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_GRADUATED_SYNC_1", false,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_GRADUATED_SYNC_1"
                        + " does not exist for table GRADUATED_SYNC and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        GraduatedSyncIDXSql1.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new GraduatedSyncIDXSql1().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_GRADUATED_SYNC_1"
                            + " on Table GRADUATED_SYNC.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_GRADUATED_SYNC_1 on Table GRADUATED_SYNC.", e);
                }
            }
        } else
            XLog.finest("Index IDX_GRADUATED_SYNC_1"
                    + " already exists on table GRADUATED_SYNC");

        // --indexes/constraints for table ADAPTIVE_FILTER_SYNC
        XLog.finest("Adding Constraint PK_ADAPTIVE_FILTER_SYNC"
                + " on Table ADAPTIVE_FILTER_SYNC ...");
        // ADAPTIVE_FILTER_SYNC follows the same key-then-index order as GRADUATED_SYNC.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_ADAPTIVE_FILTER_SYNC", true,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_ADAPTIVE_FILTER_SYNC"
                        + " does not exist for table ADAPTIVE_FILTER_SYNC and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        AdaptiveFilterSyncPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new AdaptiveFilterSyncPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_ADAPTIVE_FILTER_SYNC"
                            + " on Table ADAPTIVE_FILTER_SYNC.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_ADAPTIVE_FILTER_SYNC on Table ADAPTIVE_FILTER_SYNC.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_ADAPTIVE_FILTER_SYNC"
                    + " already exists on table ADAPTIVE_FILTER_SYNC");

        XLog.finest("Adding Index IDX_ADAPTIVE_FILTER_SYNC_1"
                + " on Table ADAPTIVE_FILTER_SYNC ...");
        // Created with AdaptiveFilterSyncIDXSql1. A failure is caught within this step.
        if (!PersistentStore.checkIndexOrConstraintExists("IDX_ADAPTIVE_FILTER_SYNC_1",
                false, false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_ADAPTIVE_FILTER_SYNC_1"
                        + " does not exist for table ADAPTIVE_FILTER_SYNC and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Index.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        AdaptiveFilterSyncIDXSql1.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new AdaptiveFilterSyncIDXSql1().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Index IDX_ADAPTIVE_FILTER_SYNC_1"
                            + " on Table ADAPTIVE_FILTER_SYNC.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Index "
                            + "IDX_ADAPTIVE_FILTER_SYNC_1 on Table ADAPTIVE_FILTER_SYNC.", e);
                }
            }
        } else
            XLog.finest("Index IDX_ADAPTIVE_FILTER_SYNC_1"
                    + " already exists on table ADAPTIVE_FILTER_SYNC");

        // --indexes/constraints for table SENDMAIL
        XLog.finest("Adding Constraint PK_SENDMAIL on Table SENDMAIL ...");
        // SENDMAIL has one key step, created with SendMailSqlPK when absent.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_SENDMAIL", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_SENDMAIL"
                        + " does not exist for table SENDMAIL and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        SendMailSqlPK.execute();
                    else {
                        // The braces here change nothing: the update still runs only when isDB2()
                        // is true.
                        if (TransactionManager.isDB2())
                        {
                            executeUpdateUsingConnection(new SendMailSqlPK().getSqlString(), internalConn);
                        }
                    }

                    XLog.finest("successfully added Constraint PK_SENDMAIL"
                            + " on Table SENDMAIL.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_SENDMAIL on Table SENDMAIL.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_SENDMAIL"
                    + " already exists on table SENDMAIL");

        // --indexes/constraints for table CHANGE_HISTORY
        XLog.finest("Adding Constraint PK_CHANGE_HISTORY"
                + " on Table CHANGE_HISTORY ...");
        // CHANGE_HISTORY's only step. It is created through ChangeHistorySqlPK under the
        // three-flag gate.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_CHANGE_HISTORY", true,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_CHANGE_HISTORY"
                        + " does not exist for table CHANGE_HISTORY and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        ChangeHistorySqlPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new ChangeHistorySqlPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint "
                            + "PK_CHANGE_HISTORY on Table CHANGE_HISTORY.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_CHANGE_HISTORY on Table CHANGE_HISTORY.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_CHANGE_HISTORY"
                    + " already exists on table CHANGE_HISTORY");

        // --indexes/constraints for table INVITEE_STATUS
        XLog.finest("Adding Constraint PK_INVITEE_STATUS"
                + " on Table INVITEE_STATUS ...");
        // INVITEE_STATUS's only step. It is created through InviteeStatusSqlPK when the check
        // reports it absent.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_INVITEE_STATUS", true,
                false, internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_INVITEE_STATUS"
                        + " does not exist for table INVITEE_STATUS and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        InviteeStatusSqlPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new InviteeStatusSqlPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint "
                            + "PK_INVITEE_STATUS on Table INVITEE_STATUS.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_INVITEE_STATUS on Table INVITEE_STATUS.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_INVITEE_STATUS"
                    + " already exists on table INVITEE_STATUS");

        // --indexes/constraints for table DBMAINTENANCE
        XLog.finest("Adding Constraint PK_DBMAINT on Table DBMAINTENANCE ...");
        // DBMAINTENANCE's only step. It is created through DBMaintPK under the same gate and
        // routing.
        if (!PersistentStore.checkIndexOrConstraintExists("PK_DBMAINT", true, false,
                internalConn)) {
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Constraint PK_DBMAINT"
                        + " does not exist for table DBMAINTENANCE and NTS_AUTO_SCHEMA is set to false "
                        + "so unable to automatically add the Constraint.  "
                        + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
            else {
                try {
                    if (null == internalConn)
                        DBMaintPK.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new DBMaintPK().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully added Constraint PK_DBMAINT"
                            + " on Table DBMAINTENANCE.");
                } catch (Exception e) {
                    XLog.warning("Exception caught trying to create Constraint "
                            + "PK_DBMAINT on Table DBMAINTENANCE.", e);
                }
            }
        } else
            XLog.finest("Constraint PK_DBMAINT"
                    + " already exists on table DBMAINTENANCE");

        // --indexes/constraints for table MOVE_USER
        if (!TransactionManager.isCloudscape()) {
            // MOVE_USER is checked only when isCloudscape() is false, like the USERS and DEVICE
            // steps.
            XLog.finest("Adding Constraint PK_MOVE_USER"
                    + " on Table MOVE_USER ...");
            if (!PersistentStore.checkIndexOrConstraintExists("PK_MOVE_USER",
                    true, false, internalConn)) {
                if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                        && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                    XLog.warning("Constraint PK_MOVE_USER"
                            + " does not exist for table MOVE_USER and NTS_AUTO_SCHEMA is set to false "
                            + "so unable to automatically add the Constraint.  "
                            + "Run the verifyIndexes.sql ddl script to ensure proper indexing scheme.");
                else {
                    // Runs MoveUserConstraintSql through the usual routing. A failure is logged as
                    // a warning.
                    try {
                        if (null == internalConn)
                            MoveUserConstraintSql.execute();
                        else {
                            if (TransactionManager.isDB2())
                                executeUpdateUsingConnection(new MoveUserConstraintSql().getSqlString(), internalConn);
                        }

                        XLog.finest("successfully added Constraint "
                                + "PK_MOVE_USER on Table MOVE_USER.");
                    } catch (Exception e) {
                        XLog.warning("Exception caught trying to create Constraint "
                                + "PK_MOVE_USER on Table MOVE_USER.", e);
                    }
                }
            } else
                XLog.finest("Constraint PK_MOVE_USER"
                        + " already exists on table MOVE_USER");
        }

        // --deprecated Indexes / Constraints that should be dropped!
        XLog.finest("Dropping Index IDX_TS_GUD_TSTAMP_9 from database.");
        // Removal of an index that is no longer wanted, run last. It acts only while
        // IDX_TS_GUD_TSTAMP_9 is present, and no recovery path recreates it.
        if (PersistentStore.checkIndexOrConstraintExists(
                "IDX_TS_GUD_TSTAMP_9", false, false, internalConn)) {
            // The warn-only message here does not name a table, because this step is reported
            // against the database as a whole.
            if (!Configuration.isInstallLotusLive() && !TransactionManager.isCloudscape()
                    && !Configuration.NTS_AUTO_DBSCHEMA.getBoolean())
                XLog.warning("Index IDX_TS_GUD_TSTAMP_9"
                        + " exists in the database and should be dropped but"
                        + " NTS_AUTO_SCHEMA is set to false.  Run verifyIndexes.sql ddl"
                        + " script to ensure proper indexing scheme.");
            else {
                // Runs DropTsGudTstampCreateIDXSql9 through the usual routing on the caller's
                // connection, or through its static execute() when there is none.
                try {
                    if (null == internalConn)
                        DropTsGudTstampCreateIDXSql9.execute();
                    else {
                        if (TransactionManager.isDB2())
                            executeUpdateUsingConnection(new DropTsGudTstampCreateIDXSql9().getSqlString(), internalConn);
                    }

                    XLog.finest("successfully dropped Index IDX_TS_GUD_TSTAMP_9"
                            + ".");
                } catch (Exception e) {
                    // Unlike the other drops, this failure is logged as a warning rather than an
                    // error; the index stays until a later call drops it.
                    XLog.warning("Exception caught trying to drop Index "
                            + "IDX_TS_GUD_TSTAMP_9"
                            + ".", e);
                }
            }
        } else
            XLog.finest(" Index IDX_TS_GUD_TSTAMP_9"
                    + " already dropped from database.");
    }
}
