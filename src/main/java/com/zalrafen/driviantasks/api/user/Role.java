/*
 * Holds a numeric role read by Gson, and ADMIN names the value 1.
 */
package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;

class Role {
    public static final int ADMIN = 1;
    @Expose
    private int role;

    public int getRole() {
        return role;
    }
}
