/*
 * Represents one position fix with its satellite counts, a button value and a sent flag.
 * LocationDao stores it in the LOCATION table, Parcelable lets Android pass it between components,
 * and toString renders it as one "#D#" data line. writeToParcel and the Parcel constructor must
 * keep the same field order, since a Parcel is read back strictly in the order it was written.
 */
package by.selvono.mayachok.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class Location implements Parcelable {

    private Long id;
    /**
     * Milliseconds since the epoch, as toString passes it straight to new Date(time).
     */
    private long time;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * toString multiplies it by 3.6 and rounds, so a value of 10 is sent as 36.
     */
    private float speed;
    private float accuracy;
    private float bearing;
    private int satellitesInFix;
    private int satellites;
    private int button;
    private boolean sent;

    public Location(Long id, long time, double latitude, double longitude, double altitude, float speed,
            float accuracy, float bearing, int satellitesInFix, int satellites, int button, boolean sent) {
        this.id = id;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.accuracy = accuracy;
        this.bearing = bearing;
        this.satellitesInFix = satellitesInFix;
        this.satellites = satellites;
        this.button = button;
        this.sent = sent;
    }

    public Location() {
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads happen in the order
     * writeToParcel wrote them; the first byte says whether an id long follows, with 0 meaning
     * null.
     */
    protected Location(Parcel in) {
        this(in.readByte() == 0 ? null : in.readLong(), in.readLong(), in.readDouble(), in.readDouble(),
                in.readDouble(), in.readFloat(), in.readFloat(), in.readFloat(), in.readInt(), in.readInt(),
                in.readInt(), in.readByte() != 0);
    }

    /**
     * Required by Parcelable; Android uses it to rebuild single objects and arrays from a Parcel.
     */
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The presence byte comes first so a null id takes no long slot; the reading constructor
        // checks the same byte.
        dest.writeByte((byte) (id == null ? 0 : 1));
        if (id != null) {
            dest.writeLong(id);
        }
        dest.writeLong(time);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(speed);
        dest.writeFloat(accuracy);
        dest.writeFloat(bearing);
        dest.writeInt(satellitesInFix);
        dest.writeInt(satellites);
        dest.writeInt(button);
        // The boolean travels as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (sent ? 1 : 0));
    }

    /**
     * One data packet of the tracking protocol:
     * "#D#date;time;lat1;lat2;lon1;lon2;speed;course;height;sats;hdop;inputs;outputs;adc;ibutton;params\r\n".
     */
    @Override
    public String toString() {
        // A fresh formatter per call shares no SimpleDateFormat state between threads, and UTC
        // makes the date and time fields independent of the device's zone.
        SimpleDateFormat format = new SimpleDateFormat("ddMMyy;HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A position of exactly 0,0 is sent as four NA fields. Otherwise latitude -33.5 gives
        // 3330.0000;S and longitude 27.25 gives 02715.0000;E, for example.
        String position = latitude == 0 && longitude == 0 ? "NA;NA;NA;NA"
                : degrees(latitude, "%02d%07.4f") + (latitude < 0 ? ";S;" : ";N;")
                + degrees(longitude, "%03d%07.4f") + (longitude < 0 ? ";W" : ";E");
        // Bearing and altitude are rounded to whole numbers. After the satellite count come NA,
        // NA, NA, an empty field and NA. Then comes the parameter list with button, accuracy to
        // one decimal and satellitesInFix, and the line ends in CRLF.
        return "#D#" + format.format(new Date(time)) + ";" + position + ";"
                + Math.round(speed * 3.6f) + ";" + Math.round(bearing) + ";" + Math.round(altitude) + ";"
                + satellites + ";NA;NA;NA;;NA;"
                + String.format(Locale.US, "button:1:%d,accuracy:2:%.1f,sats_in_fix:1:%d", button, accuracy, satellitesInFix)
                + "\r\n";
    }

    /**
     * Degrees and minutes, DDMM.MMMM (DDDMM.MMMM for a longitude), of the absolute value.
     */
    private static String degrees(double value, String format) {
        // The sign is dropped here because toString adds the hemisphere letter. The int cast
        // truncates, so 53.9 gives 53 degrees and 0.9 × 60 = 54 minutes, formatted 5354.0000 with
        // the latitude pattern.
        double absolute = Math.abs(value);
        int whole = (int) absolute;
        return String.format(Locale.US, format, whole, (absolute - whole) * 60);
    }

    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public long getTime() {
        return this.time;
    }
    public void setTime(long time) {
        this.time = time;
    }
    public double getLatitude() {
        return this.latitude;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    public double getLongitude() {
        return this.longitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    public double getAltitude() {
        return this.altitude;
    }
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }
    public float getSpeed() {
        return this.speed;
    }
    public void setSpeed(float speed) {
        this.speed = speed;
    }
    public float getAccuracy() {
        return this.accuracy;
    }
    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
    public float getBearing() {
        return this.bearing;
    }
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }
    public int getSatellitesInFix() {
        return this.satellitesInFix;
    }
    public void setSatellitesInFix(int satellitesInFix) {
        this.satellitesInFix = satellitesInFix;
    }
    public int getSatellites() {
        return this.satellites;
    }
    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }
    public int getButton() {
        return this.button;
    }
    public void setButton(int button) {
        this.button = button;
    }
    public boolean getSent() {
        return this.sent;
    }
    public void setSent(boolean sent) {
        this.sent = sent;
    }

}
