package by.selvono.mayachok.objects;

import com.google.gson.annotations.Expose;

import java.util.List;

@SuppressWarnings("unused")
public class Sync {

    @Expose
    public String guid;

    /**
     * Stays 0 when the JSON omits it; guid and data stay null.
     */
    @Expose
    public int syncId;

    @Expose
    public List<Settings> data;

}
