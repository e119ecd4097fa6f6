/*
 * Maps Event objects to rows of the EVENT table through greenDAO's AbstractDao. Each Properties
 * entry's ordinal is the column's 0-based cursor index in readEntity and one less than its 1-based
 * bind index in bindValues. So createTable, Properties, both bindValues and both readEntity
 * methods must list columns in the same order. When an entity is loaded or inserted, attachEntity
 * hands it the DaoSession so Event.getLocation can load its Coords, and after an insert the new
 * row id is written back into the entity.
 */
package by.selvono.mayachok.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "EVENT".
*/
public class EventDao extends AbstractDao<Event, Long> {

    /**
     * Must match the quoted table name used by createTable and dropTable.
     */
    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key column is named _id; ordinal 0 means cursor offset + 0 and bind index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Summary = new Property(1, String.class, "summary", false, "SUMMARY");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property BeginOfPeriod = new Property(3, String.class, "beginOfPeriod", false, "BEGIN_OF_PERIOD");
        public final static Property EndOfPeriod = new Property(4, String.class, "endOfPeriod", false, "END_OF_PERIOD");
        /**
         * Primitive int, so the column is NOT NULL and always bound; the same holds for Deleted.
         */
        public final static Property Status = new Property(5, int.class, "status", false, "STATUS");
        public final static Property Imei = new Property(6, String.class, "imei", false, "IMEI");
        public final static Property Deleted = new Property(7, boolean.class, "deleted", false, "DELETED");
        public final static Property LocationId = new Property(8, Long.class, "locationId", false, "LOCATION_ID");
    }

    /**
     * Kept here because attachEntity passes it to each Event; it is null when the one-argument
     * constructor is used, and attached events then get no session.
     */
    private DaoSession daoSession;

    public EventDao(DaoConfig config) {
        super(config);
    }

    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "EVENT", so
        // calling it on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so an id set on the entity is stored
        // as given, while a null id lets SQLite choose a rowid, which may reuse that of a deleted
        // row.
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SUMMARY\" TEXT," + // 1: summary
                "\"DESCRIPTION\" TEXT," + // 2: description
                "\"BEGIN_OF_PERIOD\" TEXT," + // 3: beginOfPeriod
                "\"END_OF_PERIOD\" TEXT," + // 4: endOfPeriod
                "\"STATUS\" INTEGER NOT NULL ," + // 5: status
                "\"IMEI\" TEXT," + // 6: imei
                "\"DELETED\" INTEGER NOT NULL ," + // 7: deleted
                "\"LOCATION_ID\" INTEGER);"); // 8: locationId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Event entity) {
        // Statements are reused, so clearing first makes each null field below, which is simply
        // not bound, reach the row as NULL and not as the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves _id NULL so SQLite assigns one, which updateKeyAfterInsert then copies
        // back.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(2, summary);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }

        String beginOfPeriod = entity.getBeginOfPeriod();
        if (beginOfPeriod != null) {
            stmt.bindString(4, beginOfPeriod);
        }

        String endOfPeriod = entity.getEndOfPeriod();
        if (endOfPeriod != null) {
            stmt.bindString(5, endOfPeriod);
        }
        // Bind indexes are ordinal + 1; status is bound even when it is 0.
        stmt.bindLong(6, entity.getStatus());

        String imei = entity.getImei();
        if (imei != null) {
            stmt.bindString(7, imei);
        }
        // SQLite has no boolean type; true is stored as 1 and false as 0.
        stmt.bindLong(8, entity.getDeleted() ? 1L: 0L);

        Long locationId = entity.getLocationId();
        if (locationId != null) {
            stmt.bindLong(9, locationId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Event entity) {
        // Same bindings for Android's SQLiteStatement; any column change has to be made in both
        // overloads.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(2, summary);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }

        String beginOfPeriod = entity.getBeginOfPeriod();
        if (beginOfPeriod != null) {
            stmt.bindString(4, beginOfPeriod);
        }

        String endOfPeriod = entity.getEndOfPeriod();
        if (endOfPeriod != null) {
            stmt.bindString(5, endOfPeriod);
        }
        stmt.bindLong(6, entity.getStatus());

        String imei = entity.getImei();
        if (imei != null) {
            stmt.bindString(7, imei);
        }
        stmt.bindLong(8, entity.getDeleted() ? 1L: 0L);

        Long locationId = entity.getLocationId();
        if (locationId != null) {
            stmt.bindLong(9, locationId);
        }
    }

    @Override
    protected final void attachEntity(Event entity) {
        super.attachEntity(entity);
        // Gives each loaded or inserted Event this DAO's session, which is null if the DAO was
        // built without one.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null for a NULL _id instead of 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // offset is where Event's columns start in the cursor, so the same code reads a plain
        // query at offset 0 or a wider row. Arguments follow constructor order, and deleted
        // becomes true for any nonzero value.
        Event entity = new Event( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // summary
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // beginOfPeriod
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // endOfPeriod
            cursor.getInt(offset + 5), // status
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // imei
            cursor.getShort(offset + 7) != 0, // deleted
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // locationId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Overwrites an existing instance in place; the cached location object is not touched, so
        // it may still belong to the previous locationId.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSummary(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBeginOfPeriod(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEndOfPeriod(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStatus(cursor.getInt(offset + 5));
        entity.setImei(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDeleted(cursor.getShort(offset + 7) != 0);
        entity.setLocationId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }

    @Override
    protected final Long updateKeyAfterInsert(Event entity, long rowId) {
        // For an INTEGER PRIMARY KEY the rowid is the _id value, so it becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Event entity) {
        // Tolerates a null entity, unlike hasKey, which calls getId on its argument directly.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Event entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update calls for EVENT rows.
        return true;
    }

}
