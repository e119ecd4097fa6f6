/*
 * Holds one log entry, a timestamp plus text, which LogDao stores and toString turns into a line
 * of the uploaded log file.
 */
package by.selvono.mayachok.objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class Log {

    private Long id;
    private Date time;
    private String text;

    /**
     * Stamps the current time; id stays null until LogDao's insert writes the row id back.
     */
    public Log(String text) {
        this.time = new Date();
        this.text = text;
    }

    public Log(Long id, Date time, String text) {
        this.id = id;
        this.time = time;
        this.text = text;
    }

    public Log() {
    }

    /**
     * One line of the uploaded log file: "yyyy-MM-dd HH:mm:ss.SSS text".
     */
    @Override
    public String toString() {
        // SimpleDateFormat uses the device's default time zone here, and the SSS pattern keeps
        // milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(time) + " " + text;
    }

    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public Date getTime() {
        return this.time;
    }
    public void setTime(Date time) {
        this.time = time;
    }
    public String getText() {
        return this.text;
    }
    public void setText(String text) {
        this.text = text;
    }

}
