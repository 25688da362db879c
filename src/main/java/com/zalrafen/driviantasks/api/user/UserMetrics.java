package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;

/**
 * Wraps the metrics object that the server nests under a metrics key.
 */
public class UserMetrics {
    @Expose
    private Metrics metrics;

    public Metrics getMetrics() {
        return metrics;
    }
}
