/*
 * Holds one event as both a greenDAO entity and a JSON object. EventDao fills it from the EVENT
 * table through the constructor and setters. The @Expose marks choose the fields Gson handles when
 * it is set to skip unmarked ones. The stored foreign key locationId stays out of JSON, while the
 * related Coords travels as the location field. Once EventDao attaches its session, getLocation
 * can load that Coords on first use and cache it.
 */
package by.selvono.mayachok.objects;

import com.google.gson.annotations.Expose;

@SuppressWarnings("unused")
public class Event {

    /**
     * The server's id of the event, also the row id.
     */
    @Expose
    private Long id;

    @Expose
    private String summary;

    @Expose
    private String description;

    /**
     * "yyyy-MM-dd'T'HH:mm:ss", as the server sends it.
     */
    @Expose
    private String beginOfPeriod;

    @Expose
    private String endOfPeriod;

    /**
     * 1 and 2 mark events that may not be edited.
     */
    @Expose
    private int status;

    @Expose
    private String imei;

    @Expose
    private boolean deleted;

    private Long locationId;

    /**
     * The to-one on locationId; getLocation() loads it when it is null.
     */
    @Expose
    public Coords location;

    /**
     * Set only by __setDaoSession, and transient keeps it out of Gson output. Events built by the
     * constructors or from JSON have no session, so getLocation then just returns whatever
     * location holds.
     */
    private transient DaoSession daoSession;

    /**
     * Parameter order follows the EVENT column ordinals 0 to 8, the same order EventDao.readEntity
     * passes the cursor values in.
     */
    public Event(Long id, String summary, String description, String beginOfPeriod, String endOfPeriod,
            int status, String imei, boolean deleted, Long locationId) {
        this.id = id;
        this.summary = summary;
        this.description = description;
        this.beginOfPeriod = beginOfPeriod;
        this.endOfPeriod = endOfPeriod;
        this.status = status;
        this.imei = imei;
        this.deleted = deleted;
        this.locationId = locationId;
    }

    public Event() {
    }

    /** Called by EventDao when the entity is loaded or inserted. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Coords getLocation() {
        // Loads at most once per cached value: it is skipped when a Coords is already held, when
        // there is no key, or when no session is attached.
        if (location == null && locationId != null && daoSession != null) {
            location = daoSession.getCoordsDao().load(locationId);
        }
        return location;
    }

    public void setLocation(Coords location) {
        this.location = location;
        // Keeps the key in step with the object; passing null, or a Coords whose id is null,
        // clears locationId.
        this.locationId = location == null ? null : location.getId();
    }

    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getSummary() {
        return this.summary;
    }
    public void setSummary(String summary) {
        this.summary = summary;
    }
    public String getDescription() {
        return this.description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getBeginOfPeriod() {
        return this.beginOfPeriod;
    }
    public void setBeginOfPeriod(String beginOfPeriod) {
        this.beginOfPeriod = beginOfPeriod;
    }
    public String getEndOfPeriod() {
        return this.endOfPeriod;
    }
    public void setEndOfPeriod(String endOfPeriod) {
        this.endOfPeriod = endOfPeriod;
    }
    public int getStatus() {
        return this.status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public String getImei() {
        return this.imei;
    }
    public void setImei(String imei) {
        this.imei = imei;
    }
    public boolean getDeleted() {
        return this.deleted;
    }
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
    public Long getLocationId() {
        return this.locationId;
    }
    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

}
