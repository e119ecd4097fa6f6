/*
 * Maps Coords objects to rows of the COORDS table for greenDAO. createTable and dropTable manage
 * the table, while bindValues writes an object into an insert or update statement in column order.
 * readEntity builds or refills an object from a cursor starting at a given offset, and
 * updateKeyAfterInsert puts the new row id back into the object. The column indexes in Properties,
 * the statement slots and the cursor offsets all follow the same order: id, address, lat, lon.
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
 * DAO for table "COORDS".
*/
public class CoordsDao extends AbstractDao<Coords, Long> {

    public static final String TABLENAME = "COORDS";

    /**
     * Properties of entity Coords.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal. It must match both the bind slot minus one and
         * the cursor offset used below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Address = new Property(1, String.class, "address", false, "ADDRESS");
        public final static Property Lat = new Property(2, double.class, "lat", false, "LAT");
        public final static Property Lon = new Property(3, double.class, "lon", false, "LON");
    }

    public CoordsDao(DaoConfig config) {
        super(config);
    }

    public CoordsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // LAT and LON are NOT NULL because they are primitive doubles, while ADDRESS may be null.
        db.execSQL("CREATE TABLE " + constraint + "\"COORDS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ADDRESS\" TEXT," + // 1: address
                "\"LAT\" REAL NOT NULL ," + // 2: lat
                "\"LON\" REAL NOT NULL );"); // 3: lon
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COORDS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Coords entity) {
        // Clearing the bindings stops a reused statement from keeping an earlier id or address. A
        // slot left unbound is written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so SQLite assigns the next AUTOINCREMENT row id.
            stmt.bindLong(1, id);
        }

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(2, address);
        }
        stmt.bindDouble(3, entity.getLat());
        stmt.bindDouble(4, entity.getLon());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Coords entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(2, address);
        }
        stmt.bindDouble(3, entity.getLat());
        stmt.bindDouble(4, entity.getLon());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row. For example, with offset 4, id
        // is read from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Coords readEntity(Cursor cursor, int offset) {
        Coords entity = new Coords( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // address
            cursor.getDouble(offset + 2), // lat
            cursor.getDouble(offset + 3) // lon
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Coords entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAddress(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLat(cursor.getDouble(offset + 2));
        entity.setLon(cursor.getDouble(offset + 3));
     }

    @Override
    protected final Long updateKeyAfterInsert(Coords entity, long rowId) {
        // After an insert with a null id, this writes the new row id into the object so that later
        // updates find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Coords entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Coords entity) {
        // An object without an id is treated as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
