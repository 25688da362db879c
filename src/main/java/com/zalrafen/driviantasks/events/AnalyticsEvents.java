/*
 * Wraps Firebase Analytics in a lazily created, process-wide singleton and forwards named events
 * with a parameter bundle. When a current user exists, the instance also tags the session with
 * that user's name, login and organization name. updateInstance rebuilds the singleton so that new
 * user properties take effect.
 */
package com.zalrafen.driviantasks.events;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.user.User;

public class AnalyticsEvents {
    private FirebaseAnalytics mFirebaseAnalytics;
    private static AnalyticsEvents instance = null;

    private AnalyticsEvents(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        User user = User.getCurrentUser(context);
        if (user != null) {
            mFirebaseAnalytics.setUserProperty("name", user.getName());
            mFirebaseAnalytics.setUserProperty("email", user.getLogin());
            mFirebaseAnalytics.setUserProperty("tenant", Organization.getCurrentOrganization().getName());
        }
    }

    /**
     * Not synchronized. Once the instance exists, the context passed by later callers is ignored.
     */
    public static AnalyticsEvents getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsEvents(context);
        }
        return instance;
    }

    /**
     * A null context leaves the existing instance in place.
     */
    public static void updateInstance(Context context) {
        if (context != null) {
            instance = new AnalyticsEvents(context);
        }
    }

    public void logEvent(String eventName, Bundle params) {
        try {
            mFirebaseAnalytics.logEvent(eventName, params);
        } catch (Exception ignored) {}
    }
}
