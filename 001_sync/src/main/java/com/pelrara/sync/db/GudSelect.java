/*
 * Builds and runs a configurable SELECT over the gud timestamp table and its related tables,
 * turning column bit masks, where calls and sort keys into SQL text, and fills ResultRow objects
 * from the returned rows. A static initializer uses reflection to pair each ResultRow field with
 * the column constant of the same translated name, and each FROM_ and WHERE_ constant with its
 * table token or clause. Callers choose columns with select, add filters with the where methods
 * and sort keys with the order methods, then call execute and read rows with nextRow or hasNext.
 * generateTokenizedSQL walks columns, where ids and tables in ascending index order, and
 * setParameters and buildResultRowObject walk the same order, so placeholders and result columns
 * line up. The finished text goes through SqlMangler with a code chosen from the thread's database
 * type.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.db.queries.SqlMangler;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Query state (columnsToSelect, wheres, orderBy, indexes, noResults, fetchFirstAS) only
 * accumulates across calls and is read again each time SQL or parameters are built; no method of
 * this class clears it.
 */
public final class GudSelect extends AbstractListSelectStatement<GudSelect.ResultRow> {
    /**
     * One selectable column: its bit id, the SQL text that selects it, the table bits it needs,
     * and the ResultRow field its value goes into.
     */
    private static final class ColumnInformation {
        /**
         * Single-bit column constant; its bit position is this entry's index in columnInformation.
         */
        long id;

        /**
         * FROM_ bits OR'd into the query's table set whenever this column is selected.
         */
        int from;

        /**
         * Target ResultRow field; entries made with the three-argument constructor leave it null,
         * so only entries in columnInformation can be read or written.
         */
        java.lang.reflect.Field field;

        String select;

        /**
         * The default select is "t.<column>" with from set to the t table. A matching entry in
         * irregularColumns replaces both the select text and the from bits.
         */
        ColumnInformation(long id, java.lang.reflect.Field field, String name) {
            this.field = field;
            this.id = id;
            select = "t." + name;
            from = FROM_T_TS_GUD_TIMESTAMP;
            // Linear scan, so the last matching entry wins; for example M_REMEMBER gets
            // "m.ts_remember" with the mapping-table bit instead of the default "t.m_remember".
            for (ColumnInformation c : irregularColumns) {
                if (c.id == id) {
                    select = c.select;
                    from = c.from;
                }
            }
        } // ColumnInformation

        /**
         * Used only for irregularColumns, which supply select text and tables but no field.
         */
        ColumnInformation(long id, String select, int from) {
            this.id = id;
            this.select = select;
            this.from = from;
        } // ColumnInformation
    }

    /**
     * One fetched row; only fields whose bits were selected are filled, the rest keep Java
     * defaults of 0 or null. Field names matter: translateName of each must equal a column
     * constant name, or the static initializer leaves the field unmapped.
     */
    public static class ResultRow implements Cloneable {

        public int countStar;

        public long tsGudRecordId;

        public long tsFolderGudRecordId;

        public long tsAccountId;

        public long tsTypeFieldId;

        public long tsFolderFieldId;

        public long tsModTimeInGud;

        public long tsModTimeInDevice;

        public long tsModTimeInBe;

        public long tsCache1;

        public long tsCache2;

        public long tsCache3;

        public int tsLogicalDel;

        public int tsHashcode;

        public byte[] tsShortValue;

        public String mDeviceRecordId;

        public long mTimeSyncInDevice;

        public int mTsTaggedForSlowSync;

        public byte[] mRemember;

        public int mChangeRead;

        public int mChangeMove;

        public int mChangeData;

        public long mDeviceId;

        public long mTimeSent;

        public long mTypeFieldId;

        public long mFolderGudRecordId;

        /**
         * Object.clone copies fields shallowly, so the byte arrays tsShortValue and mRemember are
         * shared with the original row.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        } // copy()

        /**
         * Reads one field by its column bit; the Assertion checks that exactly one bit is set,
         * using x & (x - 1) == 0. The loop takes log2 by shifting: TS_MOD_TIME_IN_GUD (0x20)
         * shifts five times, giving index 5, whose field is tsModTimeInGud. Primitive values come
         * back boxed.
         */
        public Object get(long id) {

            Assertion.t(id != 0 && (id & (id - 1)) == 0, "Probably tried to get a non cached field from in a short template.");
            int logid = 0;
            while ((id >>>= 1) != 0)
                ++logid;
            Field f = columnInformation[logid].field;
            try {
                return f.get(this);
            } catch (IllegalAccessException e) {
                return null;
            }
        } // get

        /**
         * Prints every mapped column, selected or not, as select text, '=', value, so unselected
         * fields show their defaults.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(32);
            sb.append("GudSelect.ResultRow{\n");
            for (int i = 0; i < NUMBER_OF_FIELDS; ++i) {
                sb.append(columnInformation[i].select).append('=').append("" + get(1L << i)).append('\n');
            }
            sb.append('}');
            return sb.toString();
        }// GudSelect.ResultRow.toString(

    }  // ResultRow

    /**
     * Indexed by the bit position of each column constant and filled by the static initializer; a
     * position with no matching ResultRow field stays null.
     */
    static final ColumnInformation[] columnInformation = new ColumnInformation[GudSelect.NUMBER_OF_FIELDS];

    /**
     * A join condition that is added to the where text only when every table bit in mask is in the
     * query's table set.
     */
    private static final class JoinInformation {
        int mask;

        String join;

        JoinInformation(int mask, String join) {
            this.mask = mask;
            this.join = join;
        } // JoinInformation(
    } // JoinInformation

    /**
     * Clause template for one where id; each '?' in where is bound from the values registered
     * under that id, in order.
     */
    private static final class WhereInformation {
        String where;

        /**
         * Replaces where for the first OR term when whereNulls is set for the id; the like_ rule
         * supplies "<column> is null" here.
         */
        String nullAlternative;

        int id;

        /**
         * Tables the clause needs; the shorter constructors default it to the gud timestamp table.
         */
        int from;

        WhereInformation(int id, String where) {
            this(id, where, FROM_T_TS_GUD_TIMESTAMP);
        } // WhereInformation(

        WhereInformation(int id, String where, int from) {
            this(id, where, null, from);
        } // WhereInformation(

        WhereInformation(int id, String where, String nullAlternative) {
            this(id, where, nullAlternative, FROM_T_TS_GUD_TIMESTAMP);
        } // WhereInformation

        WhereInformation(int id, String where, String nullAlternative, int from) {
            this.id = id;
            this.where = where;
            this.from = from;
            this.nullAlternative = nullAlternative;
        } // WhereInformation
    } // WhereInformation

    /**
     * Column bits: bit position n is the index into columnInformation, and each constant name is
     * the translated ResultRow field name, e.g. COUNT_STAR for countStar.
     */
    public static final long COUNT_STAR = 0x00000001L;

    public static final long TS_GUD_RECORD_ID = 0x00000002L;

    public static final long TS_ACCOUNT_ID = 0x00000004L;

    public static final long TS_TYPE_FIELD_ID = 0x00000008L;

    public static final long TS_FOLDER_FIELD_ID = 0x00000010L;

    public static final long TS_MOD_TIME_IN_GUD = 0x00000020L;

    public static final long TS_MOD_TIME_IN_DEVICE = 0x00000040L;

    public static final long TS_MOD_TIME_IN_BE = 0x00000080L;

    public static final long TS_LOGICAL_DEL = 0x00000100L;

    public static final long TS_HASHCODE = 0x00000200L;

    public static final long TS_SHORT_VALUE = 0x00000400L;

    public static final long M_DEVICE_RECORD_ID = 0x00000800L;

    public static final long M_TIME_SYNC_IN_DEVICE = 0x00001000L;

    public static final long M_TS_TAGGED_FOR_SLOW_SYNC = 0x00002000L;

    public static final long M_REMEMBER = 0x00004000L;

    public static final long TS_CACHE1 = 0x00008000L;

    public static final long TS_CACHE2 = 0x00010000L;

    public static final long TS_CACHE3 = 0x00020000L;

    public static final long TS_FOLDER_GUD_RECORD_ID = 0x00040000L;

    public static final long M_CHANGE_READ = 0x00080000L;

    public static final long M_CHANGE_MOVE = 0x00100000L;

    public static final long M_CHANGE_DATA = 0x00200000L;

    public static final long M_DEVICE_ID = 0x00400000L;

    public static final long M_TIME_SENT = 0x00800000L;

    public static final long M_TYPE_FIELD_ID = 0x01000000L;

    public static final long M_FOLDER_GUD_RECORD_ID = 0x02000000L;

    /**
     * Bits 0 through 25 are column constants; every column loop stops at this count.
     */
    public static final int NUMBER_OF_FIELDS = 26;

    /**
     * Record id, gud modification time and type field id selected together.
     */
    public static final long SELECT_GUD_HEADER = TS_GUD_RECORD_ID | TS_MOD_TIME_IN_GUD | TS_TYPE_FIELD_ID;

    // of wheres
    public static final int WHERE_EQUALS_TS_ACCOUNT_ID = 0;

    /**
     * Where ids index wheres, whereNulls and whereInformation and fix the order in which clauses
     * and their parameters appear. An id with no irregularWheres entry must be named
     * WHERE_EQUALS_<column> or WHERE_LIKE_<column>, or the static initializer raises an Assertion
     * failure.
     */
    public static final int WHERE_EQUALS_S_ACCOUNT_ID = 1;

    public static final int WHERE_EQUALS_S_DEVICE_ID = 2;

    public static final int WHERE_EQUALS_TS_GUD_RECORD_ID = 3;

    public static final int WHERE_EQUALS_TS_TYPE_FIELD_ID = 4;

    public static final int WHERE_EQUALS_M_DEVICE_ID = 5;

    public static final int WHERE_EQUALS_M_DEVICE_RECORD_ID = 6;

    public static final int WHERE_UNMAPPED = 7;

    public static final int WHERE_OUT_OF_DATE = 8;

    public static final int WHERE_ZERO_TS_LOGICAL_DEL = 9;

    public static final int WHERE_DEVICE_RECORD = 10;

    public static final int WHERE_GUD_RECORD = 11;

    public static final int WHERE_DUPLICATE = 12;

    public static final int WHERE_NOT_EQUALS_M_DEVICE_RECORD_ID = 13;

    public static final int WHERE_M_DEVICE_RECORD_ID_NOT_NULL = 14;

    public static final int WHERE_M_DEVICE_RECORD_ID_IS_NULL = 15;

    public static final int WHERE_HIGH_TS_CACHE3 = 16;

    public static final int WHERE_EQUALS_TS_FOLDER_GUD_RECORD_ID = 17;

    public static final int WHERE_TS_FOLDER_GUD_RECORD_ID_SYNCING = 18;

    public static final int WHERE_EQUALS_M_TS_ACCOUNT_ID = 19;

    public static final int WHERE_EQUALS_M_TS_GUD_RECORD_ID = 20;

    private static final int WHERE_EQUALS_M_TS_TAGGED_FOR_SLOW_SYNC = 21;

    /**
     * Must be larger than every where id, since the ids are array indexes.
     */
    private static final int NUMBER_OF_WHERES = 22;

    /**
     * Table positions for the indexes array; each equals the bit position of the matching FROM_
     * bit (t is 0, a is 1).
     */
    public static final int T_TS_GUD_TIMESTAMP_INDEX = 0;

    /**
     * Table bits: each FROM_ constant is a single bit whose position indexes fromStrings, and the
     * text after FROM_ is the alias letter, an underscore and the table name.
     */
    public static final int FROM_T_TS_GUD_TIMESTAMP = 1;

    public static final int A_TS_FIELD_NAME_INDEX = 1;

    public static final int FROM_A_TS_FIELD_NAME = 2;

    public static final int FROM_F_TS_FIELD_NAME = 4;

    public static final int FROM_S_TS_SYNC_TIMESTAMP = 8;

    public static final int FROM_M_TS_RECORD_MAPPING = 16;

    public static final int FROM_L_TS_SYNC_LOG = 32;

    /**
     * Six table bits, positions 0 through 5; the from loop in generateTokenizedSQL runs this many
     * times.
     */
    private static final int NUMBER_OF_FROMS = 6;

    /**
     * Index hint tokens meant to be passed to useIndexForTable.
     */
    public static final String INDEX_GUD_TIMESTAMP_1 = "@derbyconstraintgs(PK_TS_GUD_TSTAMP)";

    public static final String INDEX_GUD_TIMESTAMP_7 = "@derbyindexgs(IDX_TS_GUD_TSTAMP_7)";

    public static final String INDEX_GUD_TIMESTAMP_6 = "@derbyindexgs(IDX_TS_GUD_TSTAMP_6)";

    /**
     * Checked in this order after the where clauses, so join conditions always come last in the
     * where text.
     */
    private static final JoinInformation[] joinInformation = {
        // Add only when have from of S and L.
        new JoinInformation(FROM_S_TS_SYNC_TIMESTAMP | FROM_L_TS_SYNC_LOG,
                "s.ts_account_id=l.account_id and s.ts_device_id=l.device_id"),

        // Add only when have from of T and F.
        new JoinInformation(FROM_F_TS_FIELD_NAME | FROM_T_TS_GUD_TIMESTAMP,"f.ts_field_name_id=t.ts_folder_field_id"),

        // Add only when have from of T and M.
        new JoinInformation(FROM_T_TS_GUD_TIMESTAMP | FROM_M_TS_RECORD_MAPPING,
                "m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id") };

    // Note that a count(*) select can not be combined with any other select
    static final ColumnInformation[] irregularColumns = {
        new ColumnInformation(COUNT_STAR, "count(*)", 0),
        new ColumnInformation(M_DEVICE_RECORD_ID, "m.ts_device_record_id", FROM_M_TS_RECORD_MAPPING),
        new ColumnInformation(M_TIME_SYNC_IN_DEVICE, "m.ts_time_sync_in_device", FROM_M_TS_RECORD_MAPPING),
        new ColumnInformation(M_TS_TAGGED_FOR_SLOW_SYNC, "m.ts_tagged_for_slow_sync", FROM_M_TS_RECORD_MAPPING),
        new ColumnInformation(M_REMEMBER, "m.ts_remember", FROM_M_TS_RECORD_MAPPING),
        new ColumnInformation(M_CHANGE_READ, "m.ts_change_read", FROM_M_TS_RECORD_MAPPING),
        new ColumnInformation(M_CHANGE_MOVE, "m.ts_change_move", FROM_M_TS_RECORD_MAPPING),
        new ColumnInformation(M_CHANGE_DATA, "m.ts_change_data", FROM_M_TS_RECORD_MAPPING),
        new ColumnInformation(M_TIME_SENT, "m.time_sent", FROM_M_TS_RECORD_MAPPING),
        new ColumnInformation(M_DEVICE_ID, "m.ts_device_id", FROM_M_TS_RECORD_MAPPING),
        new ColumnInformation(M_TYPE_FIELD_ID, "m.ts_type_field_id", FROM_M_TS_RECORD_MAPPING),
        new ColumnInformation(M_FOLDER_GUD_RECORD_ID, "m.ts_folder_gud_record_id", FROM_M_TS_RECORD_MAPPING),
    };

    private static final String[] fromStrings = new String[NUMBER_OF_FROMS];

    /**
     * Clauses that do not follow the naming rule or need tables besides t; these take precedence
     * over the name-derived clause. The WHERE_UNMAPPED subquery uses its own alias mm, so it adds
     * no table bit, and WHERE_TS_FOLDER_GUD_RECORD_ID_SYNCING has two placeholders, account then
     * device.
     */
    private static final WhereInformation[] irregularWheres = {
        new WhereInformation(WHERE_ZERO_TS_LOGICAL_DEL, "t.ts_logical_del=0"),
        new WhereInformation(WHERE_EQUALS_S_ACCOUNT_ID, "s.ts_account_id=?", FROM_S_TS_SYNC_TIMESTAMP),
        new WhereInformation(WHERE_EQUALS_S_DEVICE_ID, "s.ts_device_id=?", FROM_S_TS_SYNC_TIMESTAMP),
        new WhereInformation(WHERE_HIGH_TS_CACHE3, "t.ts_cache3<=?"),
        new WhereInformation(WHERE_UNMAPPED, "not exists (select 1 from @tab(ts_record_mapping;mm)"
                        + "where t.ts_gud_record_id=mm.ts_gud_record_id and t.ts_account_id=mm.ts_account_id and mm.ts_device_id=?)"),
        new WhereInformation(WHERE_OUT_OF_DATE, "m.ts_time_sync_in_device<t.ts_mod_time_in_gud", FROM_T_TS_GUD_TIMESTAMP | FROM_M_TS_RECORD_MAPPING),
        new WhereInformation(WHERE_EQUALS_M_DEVICE_ID, "m.ts_device_id=?", FROM_M_TS_RECORD_MAPPING),
        new WhereInformation(WHERE_EQUALS_M_TS_GUD_RECORD_ID, "m.ts_gud_record_id=?", FROM_M_TS_RECORD_MAPPING),
        new WhereInformation(WHERE_EQUALS_M_TS_ACCOUNT_ID, "m.ts_account_id=?", FROM_M_TS_RECORD_MAPPING),
        new WhereInformation(WHERE_EQUALS_M_DEVICE_RECORD_ID, "m.ts_device_record_id=?", FROM_M_TS_RECORD_MAPPING),
        new WhereInformation(WHERE_DEVICE_RECORD, "m.ts_device_record_id=? and t.ts_type_field_id=?", FROM_T_TS_GUD_TIMESTAMP | FROM_M_TS_RECORD_MAPPING),
        new WhereInformation(WHERE_GUD_RECORD, "t.ts_gud_record_id=? and t.ts_type_field_id=? and t.ts_folder_field_id=?"),
        new WhereInformation(WHERE_DUPLICATE, "t.ts_type_field_id=? and t.ts_hashcode=?"),
        new WhereInformation(WHERE_NOT_EQUALS_M_DEVICE_RECORD_ID, "m.ts_device_record_id is not null and m.ts_device_record_id<>?", FROM_M_TS_RECORD_MAPPING),
        new WhereInformation(WHERE_EQUALS_M_TS_TAGGED_FOR_SLOW_SYNC, "m.ts_tagged_for_slow_sync=?",FROM_M_TS_RECORD_MAPPING),
        new WhereInformation(WHERE_M_DEVICE_RECORD_ID_NOT_NULL, "m.ts_device_record_id is not null", FROM_M_TS_RECORD_MAPPING),
        new WhereInformation(WHERE_M_DEVICE_RECORD_ID_IS_NULL, "m.ts_device_record_id is null", FROM_M_TS_RECORD_MAPPING),
        new WhereInformation(WHERE_TS_FOLDER_GUD_RECORD_ID_SYNCING," ( m.ts_device_record_id is not null or t.TS_FOLDER_GUD_RECORD_ID in "
                                                                                      + "(select TS_GUD_RECORD_ID from TS_RECORD_MAPPING "
                                                                                      + "WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_CHANGE_DATA=3) "
                                                                                      + ")", FROM_T_TS_GUD_TIMESTAMP | FROM_M_TS_RECORD_MAPPING), };

    /**
     * Full clause table by where id, built in the static initializer from irregularWheres and the
     * naming rule.
     */
    private static final WhereInformation[] whereInformation = new WhereInformation[NUMBER_OF_WHERES];

    static {
        // getDeclaredFields includes private fields, so the private where constants are mapped
        // too.
        Field[] fields = GudSelect.class.getDeclaredFields();

        try {
            Field[] columns = GudSelect.ResultRow.class.getDeclaredFields();
            for (Field element : columns) {
                // Only fields without '$' in their name are treated as columns.
                if (element.getName().indexOf('$') == -1) {
                    // e.g. tsGudRecordId becomes TS_GUD_RECORD_ID.
                    String name = translateName(element.getName());

                    int j = 0;
                    for (; j < fields.length; ++j) {
                        Field field = fields[j];
                        if (field != null && field.getName().equals(name)) {
                            break;
                        }
                    }
                    // A ResultRow field with no constant of that name is left out and can never be
                    // selected.
                    if (j < fields.length) {
                        long id = fields[j].getLong(null);
                        int logid = 0;
                        // Smallest n with 2^n >= id; for a single-bit id that is its position,
                        // e.g. 0x400 gives 10.
                        while (id > (1L << logid))
                            ++logid;
                        columnInformation[logid] = new ColumnInformation(id, element, name.toLowerCase(Locale.ENGLISH));
                    }
                }
            }
            // Second pass over the class's own constants, mapping FROM_ names to table tokens and
            // WHERE_ names to clauses; other names are ignored.
            for (Field field : fields) {
                if (field != null) {
                    String name = field.getName();
                    if (name.startsWith("FROM_")) {
                        name = name.substring(5).toLowerCase(Locale.ENGLISH);
                        int log = 0;
                        // Bit position of the table constant, e.g. 16 gives 4; this assumes the
                        // value is a single bit.
                        while (1 << log != field.getInt(null))
                            ++log;
                        // The first character is the alias and substring(2) drops the alias and
                        // underscore, so "m_ts_record_mapping" becomes
                        // "@tab(ts_record_mapping;m)".
                        fromStrings[log] = "@tab(" + name.substring(2) + ';' + name.substring(0, 1) + ')';
                    } else if (name.startsWith("WHERE_")) {
                        name = name.substring(6).toLowerCase(Locale.ENGLISH);
                        int id = field.getInt(null);
                        // An irregular entry for the id is used first; the naming rule applies
                        // only when none exists.
                        for (WhereInformation irregularWhere : irregularWheres) {
                            if (irregularWhere.id == id) {
                                whereInformation[id] = irregularWhere;
                                break;
                            }
                        }
                        if (whereInformation[id] == null) {
                            // e.g. WHERE_EQUALS_TS_TYPE_FIELD_ID becomes "t.ts_type_field_id=?".
                            if (name.startsWith("equals_")) {
                                whereInformation[id] = new WhereInformation(id, "t." + name.substring(7) + "=?");
                            } else if (name.startsWith("like_")) {
                                // A like_ name yields an @like token and "<column> is null" as its
                                // null alternative.
                                whereInformation[id] = new WhereInformation(id, "@like(t." + name.substring(5) + ";?)",
                                        name.substring(5) + " is null");
                            } else {
                                Assertion.failure("Strange where:" + name);
                            }
                        }

                    }
                }
            }
        } catch (IllegalAccessException e) {
            // On a reflection failure only a log entry is written, and the tables may stay partly
            // filled.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", GudSelect.class.getSimpleName(), "<init>", 447, 0,
                        "GudSelect static initializer busted in reflection.");
            }
        }
    }// GudSelect.static

    /**
     * Sort codes; the letter minus 'A' indexes orders, so the codes and that array must stay in
     * step.
     */
    public static final char ORDER_MOD_TIME = 'A';

    public static final char ORDER_CACHE3 = 'B';

    public static final char ORDER_L_SUB_ID = 'C';

    public static final char ORDER_TS_GUD_RECORD_ID = 'D';

    private static final String[] orders = { "t.ts_mod_time_in_device", "t.ts_cache3", "l.sub_id", "t.ts_gud_record_id" };

    /**
     * Per where id, one list entry per OR term; a null entry gives a term with nothing to bind,
     * and a null slot means the clause is absent.
     */
    private final List<Object>[] wheres = new ArrayList[NUMBER_OF_WHERES];

    /**
     * Index hint per table position, appended right after that table's token.
     */
    private final String[] indexes = new String[NUMBER_OF_FROMS];

    /**
     * When set for an id, the first OR term uses the null alternative instead of the clause.
     */
    private final boolean whereNulls[] = new boolean[NUMBER_OF_WHERES];

    /**
     * Sort codes in call order, each optionally preceded by '-' for descending, e.g. "-AD".
     */
    private final StringBuilder orderBy = new StringBuilder();

    /**
     * Set by whereFalse; execute then returns without querying.
     */
    private boolean noResults;

    /**
     * Lowercase letters become uppercase and each uppercase letter gets a '_' before it; digits
     * and other characters pass through, so tsCache1 becomes TS_CACHE1. A name starting with an
     * uppercase letter would gain a leading '_'.
     */
    private static String translateName(String name) {
        StringBuilder newName = new StringBuilder();
        for (int j = 0; j < name.length(); ++j) {
            char c = name.charAt(j);
            if (c >= 'a' && c <= 'z') {
                c = (char) (c - ('a' - 'A'));
            } else if (c >= 'A' && c <= 'Z') {
                newName.append('_');
            }
            newName.append(c);
        }
        return newName.toString();
    } // translateName

    /**
     * When true the SQL ends with a fetch first row limit.
     */
    private boolean fetchFirstAS = false;

    /**
     * String form of every value bound by setOneParameter, appended in binding order.
     */
    private final List<String> currentParams = new ArrayList<String>();

    /**
     * Reads the selected columns in ascending bit order, the order generateTokenizedSQL writes
     * them, so c tracks the result set column; the sort columns appended after them are never
     * read.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {

        ResultRow row = new ResultRow();
        int c = 0;
        for (int i = 0; i < NUMBER_OF_FIELDS; ++i) {
            if ((columnsToSelect & (1L << i)) != 0) {
                try {
                    ColumnInformation info = columnInformation[i];
                    // Dispatch on the field's declared type; any type other than int, long, String
                    // or byte[] raises an Assertion failure.
                    Class<?> t = info.field.getType();
                    if (t.equals(int.class)) {
                        info.field.setInt(row, rs.getInt(++c));
                    } else if (t.equals(long.class)) {
                        info.field.setLong(row, rs.getLong(++c));
                    } else if (t.equals(String.class)) {
                        info.field.set(row, rs.getString(++c));

                    } else if (t.equals(byte[].class)) {
                        info.field.set(row, rs.getBytes(++c));
                    } else {
                        Assertion.failure("Strange type of variable in GudSelect.ResultRow.");
                    }
                } catch (IllegalAccessException e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.db", GudSelect.class.getSimpleName(), "buildResultRowObject", 508, 0, e);
                    }
                }
            }
        }

        return row;
    }// GudSelect.buildResultRowObject

    /**
     * Bit mask of selected column constants, OR'd together by select.
     */
    long columnsToSelect;

    /**
     * Allows you to specify the columns in the select. The values are given as the name=value. In other words TS_ACCOUNT_ID selects the TS_ACCOUNT_ID column.
     * They may be or ed together. COUNT_STAR selects COUNT(*)..
     * 
     * @param columns
     */
    public void select(long columns) {
        // Bits can only be added; a second call widens the select list.
        columnsToSelect |= columns;
    } // select

    /**
     * sortID must be one of the ORDER_ letters; keys sort in the order they are appended.
     */
    public void orderByAppend(char sortID, boolean desc) {
        if (desc)
            orderBy.append('-');
        orderBy.append(sortID);
    }

    /**
     * Orders the final results by the modification time of the records.
     * 
     */
    public void orderByModTimeDesc() {
        orderByAppend(ORDER_MOD_TIME, true);
    }

    /**
     * Orders the final results by the max cache3 time
     */
    public void orderCache3() {
        orderByAppend(ORDER_CACHE3, true);
    } // orderCache3

    /**
     * Registers a term with nothing to bind; each further call adds another OR'd copy of the same
     * clause.
     */
    private void where(int id) {
        if (wheres[id] == null)
            wheres[id] = new ArrayList<Object>();
        wheres[id].add(null);
    } // where(

    /**
     * A null value adds no clause at all, so for example whereMDeviceRecordId(null) does not
     * filter.
     */
    private void where(int id, Object o) {
        if (o != null) {
            if (wheres[id] == null)
                wheres[id] = new ArrayList<Object>();

            wheres[id].add(o);
        }
    } // where(

    /**
     * The account id we want to sync.
     * 
     * @param id
     */
    public void whereAccountId(long id) {
        where(WHERE_EQUALS_TS_ACCOUNT_ID, Long.valueOf(id));
    } // whereAccountId

    /**
     * The gudrecord id we want to sync.
     * 
     * @param id
     */
    public void whereGudRecordId(long id) {
        where(WHERE_EQUALS_TS_GUD_RECORD_ID, Long.valueOf(id));
    } // whereGudRecordId

    /**
     * The device id we want to sync.
     * 
     * @param id
     */
    public void whereMDeviceId(long id) {
        where(WHERE_EQUALS_M_DEVICE_ID, Long.valueOf(id));
    } // whereMDeviceId

    /**
     * Matches a gud record by record id, type field id and folder field id.
     * 
     * @param recId
     * @param typeId
     * @param folderId
     */
    public void whereGudRecord(long recId, long typeId, long folderId) {
        where(WHERE_GUD_RECORD, new Object[] { Long.valueOf(recId), Long.valueOf(typeId), Long.valueOf(folderId) });
    } // whereGudRecord

    /**
     * Both placeholders of WHERE_DEVICE_RECORD are bound in array order: device record id, then
     * type field id.
     */
    public void whereDeviceRecord(String recId, long typeId) {
        where(WHERE_DEVICE_RECORD, new Object[] { recId, Long.valueOf(typeId) });
    } // whereDeviceRecord

    /**
     * The hashcode is bound as a long against t.ts_hashcode.
     */
    public void whereDuplicate(long typeId, long hashcode) {
        where(WHERE_DUPLICATE, new Object[] { Long.valueOf(typeId), Long.valueOf(hashcode) });
    } // whereDuplicate

    public void whereMDeviceRecordId(String id) {
        where(WHERE_EQUALS_M_DEVICE_RECORD_ID, id);
    } // whereMDeviceRecordId

    public void whereMDeviceRecordIdNotNull() {
        where(WHERE_M_DEVICE_RECORD_ID_NOT_NULL);
    } // whereMDeviceRecordIdNotNull

    public void whereMDeviceRecordIdIsNull() {
        where(WHERE_M_DEVICE_RECORD_ID_IS_NULL);
    } // whereMDeviceRecordIdIsNull

    public void whereTypeFieldId(long id) {
        where(WHERE_EQUALS_TS_TYPE_FIELD_ID, Long.valueOf(id));
    } // whereTypeFieldId

    /**
     * deviceId is bound to the mm.ts_device_id placeholder inside the not exists subquery.
     */
    public void whereUnmapped(long deviceId) {
        where(WHERE_UNMAPPED, Long.valueOf(deviceId));
    } // whereUnmapped

    /**
     * Needs no value; it compares the mapping sync time with the gud modification time and adds
     * the mapping table.
     */
    public void whereOutOfDate() {
        where(WHERE_OUT_OF_DATE);
    } // whereOutOfDate

    /**
     * A Long[] passes the Object[] cast in setOneParameter; the two values are bound account
     * first, then device.
     */
    public void whereTsFolderGudRecordIdSyncing(long accountID, long deviceID) {
        where(WHERE_TS_FOLDER_GUD_RECORD_ID_SYNCING, new Long[] { Long.valueOf(accountID), Long.valueOf(deviceID) });
    } // whereTsFolderGudRecordIdSyncing

    public void whereEqualsTsFolderGudRecordID(long folderGudRecordID) {
        where(WHERE_EQUALS_TS_FOLDER_GUD_RECORD_ID, Long.valueOf(folderGudRecordID));
    } // whereEqualsTsFolderGudRecordID

    /**
     * Adds "t.ts_logical_del=0" with nothing to bind.
     */
    public void whereNotLogicalDel() {
        where(WHERE_ZERO_TS_LOGICAL_DEL);
    } // whereNotlogicalDel

    /**
     * Cannot be undone on this object.
     */
    public void whereFalse() {
        noResults = true;
    } // whereFalse

    private static String generateTokenizedSQL(long col, List<Object>[] whe, String order, boolean wheNull[], String[] indexes, boolean fetchFirst) {
        StringBuilder select = new StringBuilder();
        StringBuilder where = new StringBuilder();
        int froms = 0;
        int selectNumber = 0;
        for (int i = 0; i < NUMBER_OF_FIELDS; ++i) {
            if ((col & (1L << i)) != 0) {
                ColumnInformation info = columnInformation[i];
                froms |= info.from;
                if (select.length() != 0)
                    select.append(',');
                select.append(info.select);
                ++selectNumber;
            }
        }

        // Different ids join with ")and(" and terms of one id with " or ", and the whole is later
        // wrapped in " where(...)". Example: whereAccountId called twice plus whereNotLogicalDel
        // gives "where(t.ts_account_id=? or t.ts_account_id=?)and(t.ts_logical_del=0)".
        for (int i = 0; i < NUMBER_OF_WHERES; ++i) {
            int ors = (whe[i] == null ? 0 : (whe[i]).size());
            if (ors != 0) {
                WhereInformation info = whereInformation[i];
                froms |= info.from;
                if (where.length() != 0)
                    where.append(")and(");
                for (int j = 0; j < ors; ++j) {
                    if (j != 0)
                        where.append(" or ");
                    if (j == 0 && wheNull[i])
                        where.append(info.nullAlternative);
                    else
                        where.append(info.where);
                }
            }
        }
        // e.g. selecting M_DEVICE_RECORD_ID with whereAccountId gives table bits 17 (t and m), so
        // the mapping-to-timestamp join is added.
        for (JoinInformation info : joinInformation) {
            if ((info.mask & froms) == info.mask) {
                if (where.length() != 0)
                    where.append(")and(");
                where.append(info.join);
            }
        }

        StringBuilder sql = new StringBuilder(50);

        sql.append("select ");
        sql.append(select.toString());

        // Appending the order by part in another temporary StringBuilder, to be added to the end later, after the FROM/WHERE parts
        StringBuilder orderBuffer = new StringBuilder();

        // Each sort key adds its expression as an extra select column and sorts by that column's
        // position. Example: two selected columns and "-A" give "select
        // ...,t.ts_mod_time_in_device ... order by 3 desc".
        if (order.length() > 0) {
            orderBuffer.append(" order by ");
            for (int i = 0; i < order.length(); ++i) {
                if (i != 0)
                    orderBuffer.append(',');
                ++selectNumber;
                orderBuffer.append(selectNumber);
                sql.append(',');
                if (order.charAt(i) == '-') {
                    ++i;
                    orderBuffer.append(" desc");
                }
                sql.append(orders[order.charAt(i) - 'A']);
            }
        }
        sql.append(" from ");
        // Walks table bits from position 0 up, shifting froms right each time; a comma follows a
        // table only while higher bits remain. Example: 17 gives the t token, a comma, then the m
        // token.
        for (int i = 0; i < NUMBER_OF_FROMS; ++i) {
            if ((froms & 1) != 0) {
                sql.append(fromStrings[i]);
                if (indexes[i] != null) {
                    sql.append(indexes[i]);
                }
                if (froms != 1) {
                    sql.append(',');
                }
            }
            froms >>= 1;
        }

        if (where.length() != 0) {
            sql.append(" where(");
            sql.append(where.toString());
            sql.append(')');
        }

        // Now add the order by part to the end of the sql query
        sql.append(orderBuffer);

        // Limits rows to one more than the configured count, so receiving that many rows shows the
        // limit was exceeded.
        if (fetchFirst) {
            sql.append(" fetch first " + (Configuration.NTS_AS_MAX_RETRIEVE_COUNT.getInt() + 1) + " rows only");
        }

        return sql.toString();
    }

    /**
     * Database types are checked in a fixed order and each passes a different mangle code; any
     * unmatched type uses code 2.
     */
    private static String generate(long col, List<Object>[] whe, String order, boolean wheNull[], String[] indexes, boolean fetchFirst) {
        String sql = generateTokenizedSQL(col, whe, order, wheNull, indexes, fetchFirst);

        StatementExecuter statementExecuter = StatementExecuter.getThreadDefaultStatementExecuter();

        if (statementExecuter.isDB2()) {
            return SqlMangler.mangle(sql, 1);
        }
        if (statementExecuter.isCloudscape()) {
            return SqlMangler.mangle(sql, 3);
        }
        if (statementExecuter.isSQLServer()) {
            return SqlMangler.mangle(sql, 4);
        }
        if (statementExecuter.isMySQL()) {
            return SqlMangler.mangle(sql, 6);
        }
        // Any other database
        return SqlMangler.mangle(sql, 2);

    }// GudSelect.generate

    /**
     * Elapsed time is added to the query histogram in finally, so failed queries are timed as
     * well.
     */
    public void execute() throws PersistenceException {
        if (noResults)
            return;
        // Cleared so nextRow and hasNext start over on the new results.
        result_iterator = null;
        long sTime = System.currentTimeMillis();
        try {
            executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            long deltaTimeMSec = System.currentTimeMillis() - sTime;
            // Add our time to histogram
            Stats.addToHistogram("Database.Query.Histogram." + this.getClass().getSimpleName() + '.',
                    Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES, Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES, (int) deltaTimeMSec);
        }
    }

    /**
     * Binds one registered value, recursing into lists and arrays; null is skipped, so clauses
     * with no value bind nothing. Anything that is not Integer, Long, String or List is cast to
     * Object[].
     */
    private void setOneParameter(PreparedStatement ps, Object o, int[] parameterNumber) throws SQLException {
        if (o == null)
            return;

        if (o instanceof Integer) {
            ps.setInt(++parameterNumber[0], ((Integer) o).intValue());
            currentParams.add(o.toString());
        } else if (o instanceof Long) {
            ps.setLong(++parameterNumber[0], ((Long) o).longValue());
            currentParams.add(o.toString());
        } else if (o instanceof String) {
            ps.setString(++parameterNumber[0], (String) o);
            currentParams.add(o.toString());
        } else if (o instanceof List) {
            List<?> list = (List<?>) o;
            for (int i = 0; i < list.size(); ++i)
                setOneParameter(ps, list.get(i), parameterNumber);
        } else {
            Object oo[] = (Object[]) o;
            for (Object element : oo)
                setOneParameter(ps, element, parameterNumber);
        }
    }// GudSelect.setOneparameter

    @Override
    protected void setParameters(PreparedStatement ps) throws SQLException {
        // One-element array used as a counter shared across the recursive calls, so placeholder
        // numbers keep rising over all ids.
        int[] parameterNumber = { 0 };
        for (int i = 0; i < NUMBER_OF_WHERES; ++i) {
            setOneParameter(ps, wheres[i], parameterNumber);
        }
    } // GudSelect.setParameters(

    private Iterator<GudSelect.ResultRow> result_iterator = null;

    /**
     * The iterator is made on first use and reused; returns null once rows run out.
     */
    public GudSelect.ResultRow nextRow() {
        if (result_iterator == null)
            result_iterator = super.getResults().iterator();
        if (result_iterator.hasNext() == false) {
            return null;
        } else {
            return result_iterator.next();
        }
    } // nextRow()

    /**
     * Shares the iterator with nextRow, so it doesn't consume a row.
     */
    public boolean hasNext() {
        if (result_iterator == null)
            result_iterator = super.getResults().iterator();
        return result_iterator.hasNext();
    } // hasNext()

    /**
     * Dialect-specific text from generate, rebuilt from current state each call.
     */
    @Override
    protected String getSqlString() {
        return generate(columnsToSelect, wheres, orderBy.toString(), whereNulls, indexes, fetchFirstAS);
    } // getSqlString

    /**
     * Same text before mangling, with tokens left in place.
     */
    public String getTokenizedSqlString() {
        return generateTokenizedSQL(columnsToSelect, wheres, orderBy.toString(), whereNulls, indexes, fetchFirstAS);
    } // getTokenizedSqlString

    /**
     * Arrays print as braces around comma-separated elements, recursively; o must not be null.
     */
    private static String toString(Object o) {
        if (o instanceof Object[]) {
            Object[] oo = (Object[]) o;
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            for (int i = 0; i < oo.length; ++i) {
                if (i > 0)
                    sb.append(',');
                sb.append(toString(oo[i]));
            }
            sb.append('}');
            return sb.toString();
        } else {
            return o.toString();
        }
    } // toString(

    /**
     * A readable debug form, not runnable SQL: every id's terms start on a "where" line and show
     * bound values in brackets, and each sort key gets its own "order by" line.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        String comma = "select ";
        for (int i = 0; i < NUMBER_OF_FIELDS; ++i) {
            if ((columnsToSelect & (1L << i)) != 0) {
                sb.append(comma + columnInformation[i].select);
                comma = ",";
            }
        }
        if (noResults) {
            sb.append("\nwhere false");
        }
        for (int i = 0; i < NUMBER_OF_WHERES; ++i) {
            String or = "\nwhere ";
            WhereInformation info = whereInformation[i];
            if (whereNulls[i]) {
                sb.append(or);
                sb.append(info.nullAlternative);
                or = " or ";
            }
            for (int j = 0; (wheres[i] != null) && (j < wheres[i].size()); ++j) {
                sb.append(or);
                sb.append(info.where);
                or = " or ";
                if (wheres[i].get(j) != null)
                    sb.append("[?=" + toString(wheres[i].get(j)) + ']');
            }
        }
        for (int i = 0; i < orderBy.length(); ++i) {
            sb.append("\norder by ");
            if (orderBy.charAt(i) == '-') {
                sb.append(orders[(orderBy.charAt(++i) - 'A')]);
                sb.append(" desc");
            } else {
                sb.append(orders[(orderBy.charAt(i) - 'A')]);
            }
        }
        sb.append('\n');
        return sb.toString();
    } // toString

    /**
     * Bound to "t.ts_cache3<=?", so the given time itself is included.
     */
    public void whereCache3LessThan(long currentTime) {
        where(WHERE_HIGH_TS_CACHE3, Long.valueOf(currentTime));
    }

    /**
     * Ascending by t.ts_gud_record_id.
     */
    public void orderByGudRecID() {
        orderByAppend(ORDER_TS_GUD_RECORD_ID, false);
    }

    /**
     * Adds the mapping table through the clause's table bits.
     */
    public void whereMGudRecordId(long value) {
        where(WHERE_EQUALS_M_TS_GUD_RECORD_ID, Long.valueOf(value));
    }

    /**
     * Adds the mapping table through the clause's table bits.
     */
    public void whereMAccountId(long value) {
        where(WHERE_EQUALS_M_TS_ACCOUNT_ID, Long.valueOf(value));
    }

    /**
     * Specify an index to force the use of when selecting.
     * For databases other than Cloudscape this function will do nothing.
     *
     * @param fromTable Use one of the *_INDEX table positions.
     * @param index the index hint appended after the table name
     *
     */
    public void useIndexForTable(int fromTable, String index) {
        //This function sets a string that is appended after the table name in each "from" section when
        //when generating the SQL query.
        //For Cloudscape, this will force which index to use.
        //For other DBs, not possible so we do not set the indices.
        if (isCloudscape()) {
            // fromTable is a table position (0 to 5), not a FROM_ bit; e.g.
            // T_TS_GUD_TIMESTAMP_INDEX with INDEX_GUD_TIMESTAMP_7 places the hint after the t
            // token.
            indexes[fromTable] = index;
        }
    }

    /**
     * Select only records whose slow sync tag equals the given value
     * @param i the slow sync tag value
     */
    public void whereEqualsSlowSyncTag(long i) {
        where(WHERE_EQUALS_M_TS_TAGGED_FOR_SLOW_SYNC, Long.valueOf(i));
    }

    /**
     * This should be rarely used; forces a fetch first X rows only SQL statement at the end
     *
     */
    public void fetchFirst() {
        // Cannot be undone; later SQL always carries the row limit.
        fetchFirstAS = true;
    }
}
