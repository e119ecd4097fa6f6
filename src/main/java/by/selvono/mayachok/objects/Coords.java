/*
 * Holds a place's address and latitude and longitude. It is stored in the COORDS table through
 * CoordsDao and sent as JSON with its events.
 */
package by.selvono.mayachok.objects;

import com.google.gson.annotations.Expose;

@SuppressWarnings("unused")
public class Coords {

    private Long id;

    @Expose
    private String address;

    @Expose
    private double lat;

    @Expose
    private double lon;

    public Coords(Long id, String address, double lat, double lon) {
        this.id = id;
        this.address = address;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Gson uses this constructor when it builds an object from JSON.
     */
    public Coords() {
    }

    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getAddress() {
        return this.address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public double getLat() {
        return this.lat;
    }
    public void setLat(double lat) {
        this.lat = lat;
    }
    public double getLon() {
        return this.lon;
    }
    public void setLon(double lon) {
        this.lon = lon;
    }

}
