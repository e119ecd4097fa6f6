/*
 * Holds one DAO per entity over one database. Each DAO gets its own copy of the master's config
 * and identity scope, and is registered under its entity class. Code elsewhere reaches the tables
 * through the getters, for example getEventDao and getCoordsDao in Server.
 */
package by.selvono.mayachok.objects;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per entity, each with its own copy of the master's config and identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final ScheduleItemDao scheduleItemDao;
    private final EventDao eventDao;
    private final CoordsDao coordsDao;
    private final LocationDao locationDao;
    private final LogDao logDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Each DAO is given this session, so entities it loads are tied to the session.
        scheduleItemDao = new ScheduleItemDao(config(daoConfigMap, ScheduleItemDao.class, type), this);
        eventDao = new EventDao(config(daoConfigMap, EventDao.class, type), this);
        coordsDao = new CoordsDao(config(daoConfigMap, CoordsDao.class, type), this);
        locationDao = new LocationDao(config(daoConfigMap, LocationDao.class, type), this);
        logDao = new LogDao(config(daoConfigMap, LogDao.class, type), this);

        // This maps each entity class to its DAO, so the session's own insert, update and load
        // methods can find the right table for an object.
        registerDao(ScheduleItem.class, scheduleItemDao);
        registerDao(Event.class, eventDao);
        registerDao(Coords.class, coordsDao);
        registerDao(Location.class, locationDao);
        registerDao(Log.class, logDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
            Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning gives each session its own identity scope instead of sharing the master's. The
        // get returns null for a DAO class that DaoMaster never registered.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public ScheduleItemDao getScheduleItemDao() {
        return scheduleItemDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public CoordsDao getCoordsDao() {
        return coordsDao;
    }

    public LocationDao getLocationDao() {
        return locationDao;
    }

    public LogDao getLogDao() {
        return logDao;
    }

}
