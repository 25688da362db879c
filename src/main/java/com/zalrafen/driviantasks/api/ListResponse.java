/*
 * Holds the count and the next and previous links of a list reply. Gson fills these @Expose
 * fields, leaving the links null and the count 0 when absent.
 */
package com.zalrafen.driviantasks.api;

import com.google.gson.annotations.Expose;

public class ListResponse {

    @Expose
    private String next;

    public String getNext() {
        return next;
    }

    @Expose
    private int count;

    public int getCount() {
        return count;
    }

    @Expose
    private String previous;

    protected ListResponse() {}
}
