package by.selvono.mayachok.objects;

import com.google.gson.annotations.Expose;

@SuppressWarnings("unused")
public class ShortResponse {

    /**
     * Gson leaves any of these null when the JSON lacks the key.
     */
    @Expose
    public String status;

    @Expose
    public String data;

    @Expose
    public String message;

}
