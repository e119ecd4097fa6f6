/*
 * Maps Location objects to the LOCATION table through greenDAO's AbstractDao. Every column except
 * _id is NOT NULL and backed by a primitive, so bindValues binds each one unconditionally and
 * readEntity reads them without null checks; only the id may be null. Column order in createTable,
 * Properties, bindValues and readEntity has to agree, with bind index = ordinal + 1 and cursor
 * index = offset + ordinal. Unlike EventDao it keeps no session, as Location holds none.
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
 * DAO for table "LOCATION".
*/
public class LocationDao extends AbstractDao<Location, Long> {

    /**
     * Must match the table name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "LOCATION";

    /**
     * Properties of entity Location.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 means cursor offset + 0 and bind index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Time = new Property(1, long.class, "time", false, "TIME");
        public final static Property Latitude = new Property(2, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(3, double.class, "longitude", false, "LONGITUDE");
        public final static Property Altitude = new Property(4, double.class, "altitude", false, "ALTITUDE");
        /**
         * Floats are stored in REAL columns through bindDouble and read back with getFloat;
         * widening to double and narrowing again returns the same float.
         */
        public final static Property Speed = new Property(5, float.class, "speed", false, "SPEED");
        public final static Property Accuracy = new Property(6, float.class, "accuracy", false, "ACCURACY");
        public final static Property Bearing = new Property(7, float.class, "bearing", false, "BEARING");
        public final static Property SatellitesInFix = new Property(8, int.class, "satellitesInFix", false, "SATELLITES_IN_FIX");
        public final static Property Satellites = new Property(9, int.class, "satellites", false, "SATELLITES");
        public final static Property Button = new Property(10, int.class, "button", false, "BUTTON");
        /**
         * The boolean is held as INTEGER 0 or 1.
         */
        public final static Property Sent = new Property(11, boolean.class, "sent", false, "SENT");
    }

    public LocationDao(DaoConfig config) {
        super(config);
    }

    /**
     * The session goes only to the superclass, since there is no attachEntity override here.
     */
    public LocationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ids above any ever used in the table, so ids of
        // deleted rows are not reused.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TIME\" INTEGER NOT NULL ," + // 1: time
                "\"LATITUDE\" REAL NOT NULL ," + // 2: latitude
                "\"LONGITUDE\" REAL NOT NULL ," + // 3: longitude
                "\"ALTITUDE\" REAL NOT NULL ," + // 4: altitude
                "\"SPEED\" REAL NOT NULL ," + // 5: speed
                "\"ACCURACY\" REAL NOT NULL ," + // 6: accuracy
                "\"BEARING\" REAL NOT NULL ," + // 7: bearing
                "\"SATELLITES_IN_FIX\" INTEGER NOT NULL ," + // 8: satellitesInFix
                "\"SATELLITES\" INTEGER NOT NULL ," + // 9: satellites
                "\"BUTTON\" INTEGER NOT NULL ," + // 10: button
                "\"SENT\" INTEGER NOT NULL );"); // 11: sent
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // IF EXISTS is added only when ifExists is true; otherwise dropping a missing table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Location entity) {
        // Clearing matters only for index 1: with a null id nothing is bound there, so the insert
        // gets a new id instead of the last entity's.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTime());
        stmt.bindDouble(3, entity.getLatitude());
        stmt.bindDouble(4, entity.getLongitude());
        stmt.bindDouble(5, entity.getAltitude());
        stmt.bindDouble(6, entity.getSpeed());
        stmt.bindDouble(7, entity.getAccuracy());
        stmt.bindDouble(8, entity.getBearing());
        stmt.bindLong(9, entity.getSatellitesInFix());
        stmt.bindLong(10, entity.getSatellites());
        stmt.bindLong(11, entity.getButton());
        // true binds 1 and false binds 0.
        stmt.bindLong(12, entity.getSent() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Location entity) {
        // Same bindings for Android's SQLiteStatement; keep both overloads identical when columns
        // change.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTime());
        stmt.bindDouble(3, entity.getLatitude());
        stmt.bindDouble(4, entity.getLongitude());
        stmt.bindDouble(5, entity.getAltitude());
        stmt.bindDouble(6, entity.getSpeed());
        stmt.bindDouble(7, entity.getAccuracy());
        stmt.bindDouble(8, entity.getBearing());
        stmt.bindLong(9, entity.getSatellitesInFix());
        stmt.bindLong(10, entity.getSatellites());
        stmt.bindLong(11, entity.getButton());
        stmt.bindLong(12, entity.getSent() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id reads as null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Location readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, and offset is where Location's
        // columns begin in the cursor. sent becomes true for any nonzero value.
        Location entity = new Location( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // time
            cursor.getDouble(offset + 2), // latitude
            cursor.getDouble(offset + 3), // longitude
            cursor.getDouble(offset + 4), // altitude
            cursor.getFloat(offset + 5), // speed
            cursor.getFloat(offset + 6), // accuracy
            cursor.getFloat(offset + 7), // bearing
            cursor.getInt(offset + 8), // satellitesInFix
            cursor.getInt(offset + 9), // satellites
            cursor.getInt(offset + 10), // button
            cursor.getShort(offset + 11) != 0 // sent
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Location entity, int offset) {
        // Refills an existing instance in place with the same column mapping as the constructor
        // form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTime(cursor.getLong(offset + 1));
        entity.setLatitude(cursor.getDouble(offset + 2));
        entity.setLongitude(cursor.getDouble(offset + 3));
        entity.setAltitude(cursor.getDouble(offset + 4));
        entity.setSpeed(cursor.getFloat(offset + 5));
        entity.setAccuracy(cursor.getFloat(offset + 6));
        entity.setBearing(cursor.getFloat(offset + 7));
        entity.setSatellitesInFix(cursor.getInt(offset + 8));
        entity.setSatellites(cursor.getInt(offset + 9));
        entity.setButton(cursor.getInt(offset + 10));
        entity.setSent(cursor.getShort(offset + 11) != 0);
     }

    @Override
    protected final Long updateKeyAfterInsert(Location entity, long rowId) {
        // The rowid of a new row is its _id, so it becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Location entity) {
        // A null entity yields a null key, whereas hasKey dereferences its argument.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Location entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Update calls are allowed for LOCATION rows.
        return true;
    }

}
