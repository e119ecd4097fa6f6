package by.selvono.mayachok.objects;

import com.google.gson.annotations.Expose;

import java.util.List;

@SuppressWarnings("unused")
public class Settings {

    /**
     * Gson leaves either field null when the JSON omits it.
     */
    @Expose
    public String monitoringObject;

    @Expose
    public List<Event> events;

}
