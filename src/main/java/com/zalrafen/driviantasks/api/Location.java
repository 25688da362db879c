/*
 * Serves as both the Gson model and a Sugar ORM table for a location: fields marked @Expose go to
 * and from JSON, and the same fields, except locationType, are columns. The server id is read from
 * JSON "id" into serverId, apart from the row id that SugarRecord keeps. Serializable lets a
 * location be passed inside an Intent or a Bundle.
 */
package com.zalrafen.driviantasks.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.zalrafen.driviantasks.api.location.LocationType;

import java.io.Serializable;

/**
 * Task location from the server, stored with its task. location is the full address text.
 */
public class Location extends SugarRecord implements Serializable {

    /**
     * Example: JSON {"id": 12} gives serverId 12, while the local row id is set only when the
     * record is saved.
     */
    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String name;

    @Expose
    private String location;

    @Expose
    private String locationRegion;

    @Expose
    private String locationRoad;

    @Expose
    private String locationCountry;

    @Expose
    private String postalCode;

    @Expose
    private String portNumber;

    @Expose
    private String phone;

    @Expose
    private String timezone;

    /**
     * Primitive doubles stay 0 when the JSON has no coordinates, so a missing position reads as 0,
     * 0.
     */
    @Expose
    private double locationLatitude;

    @Expose
    private double locationLongitude;

    /**
     * Only sent when a new location is posted; not stored in the local table.
     */
    @Expose
    @Ignore
    private LocationType locationType;

    /**
     * serverId, location, portNumber and timezone have no setters; they are only filled from the
     * server's JSON.
     */
    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationRegion() {
        return locationRegion;
    }

    public void setLocationRegion(String locationRegion) {
        this.locationRegion = locationRegion;
    }

    public String getLocationRoad() {
        return locationRoad;
    }

    public void setLocationRoad(String locationRoad) {
        this.locationRoad = locationRoad;
    }

    public String getLocationCountry() {
        return locationCountry;
    }

    public void setLocationCountry(String locationCountry) {
        this.locationCountry = locationCountry;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTimezone() {
        return timezone;
    }

    public double getLocationLatitude() {
        return locationLatitude;
    }

    public void setLocationLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public double getLocationLongitude() {
        return locationLongitude;
    }

    public void setLocationLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    /**
     * No getter exists; the value is only read by Gson when the location is serialized.
     */
    public void setLocationType(LocationType locationType) {
        this.locationType = locationType;
    }
}
