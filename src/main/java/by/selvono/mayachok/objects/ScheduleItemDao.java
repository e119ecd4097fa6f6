package by.selvono.mayachok.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SCHEDULE_ITEM".
*/
public class ScheduleItemDao extends AbstractDao<ScheduleItem, Long> {

    public static final String TABLENAME = "SCHEDULE_ITEM";

    /**
     * Properties of entity ScheduleItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property ordinals equal the cursor column offsets in readEntity; statement bind indexes
         * are ordinal + 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property N = new Property(1, int.class, "n", false, "N");
        public final static Property Day = new Property(2, String.class, "day", false, "DAY");
        public final static Property Start = new Property(3, java.util.Date.class, "start", false, "START");
        public final static Property End = new Property(4, java.util.Date.class, "end", false, "END");
        public final static Property Enabled = new Property(5, boolean.class, "enabled", false, "ENABLED");
    }

    public ScheduleItemDao(DaoConfig config) {
        super(config);
    }
    
    public ScheduleItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Dates go into INTEGER columns as epoch milliseconds and the boolean as 0 or 1; DAY,
        // START and END may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"SCHEDULE_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"N\" INTEGER NOT NULL ," + // 1: n
                "\"DAY\" TEXT," + // 2: day
                "\"START\" INTEGER," + // 3: start
                "\"END\" INTEGER," + // 4: end
                "\"ENABLED\" INTEGER NOT NULL );"); // 5: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCHEDULE_ITEM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ScheduleItem entity) {
        // Clearing first makes a skipped null field bind as NULL instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With no id bound the column is NULL, and SQLite assigns the next AUTOINCREMENT key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getN());
 
        String day = entity.getDay();
        if (day != null) {
            stmt.bindString(3, day);
        }
 
        java.util.Date start = entity.getStart();
        if (start != null) {
            // Stores Date.getTime(); for example 08:00 on 1 January 1970 at UTC+3 is 18,000,000.
            stmt.bindLong(4, start.getTime());
        }
 
        java.util.Date end = entity.getEnd();
        if (end != null) {
            stmt.bindLong(5, end.getTime());
        }
        stmt.bindLong(6, entity.getEnabled() ? 1L: 0L);
    }

    /**
     * Same binding as the DatabaseStatement overload; both must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ScheduleItem entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getN());
 
        String day = entity.getDay();
        if (day != null) {
            stmt.bindString(3, day);
        }
 
        java.util.Date start = entity.getStart();
        if (start != null) {
            stmt.bindLong(4, start.getTime());
        }
 
        java.util.Date end = entity.getEnd();
        if (end != null) {
            stmt.bindLong(5, end.getTime());
        }
        stmt.bindLong(6, entity.getEnabled() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ScheduleItem readEntity(Cursor cursor, int offset) {
        // Null columns come back as null fields; n and enabled are NOT NULL, so they are read
        // without a check.
        ScheduleItem entity = new ScheduleItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // n
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // day
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // start
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // end
            cursor.getShort(offset + 5) != 0 // enabled
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ScheduleItem entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setN(cursor.getInt(offset + 1));
        entity.setDay(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStart(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setEnd(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setEnabled(cursor.getShort(offset + 5) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ScheduleItem entity, long rowId) {
        // Copies the SQLite row id into the entity, so a later update or delete finds the same
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ScheduleItem entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ScheduleItem entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
