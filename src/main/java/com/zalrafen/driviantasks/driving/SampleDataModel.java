/*
 * Holds one sensor and location reading of a trip as a Sugar ORM row, linked to its trip by
 * tripDataModelId. Fields marked @Expose, under their @SerializedName keys, make up the JSON that
 * PublicTripDataModel gzips and uploads; fields marked @Ignore are not stored by Sugar ORM and
 * live only in memory. PublicTripDataModel reads latitude, longitude and timestamp for trip
 * coordinates and travel time, and orders samples by their row id.
 */
package com.zalrafen.driviantasks.driving;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.Serializable;

public class SampleDataModel extends SugarRecord implements Serializable {
    private long tripDataModelId;
    /**
     * Neither stored nor exposed, so its value is lost once this object is discarded.
     */
    @Ignore private float maxFinalAccelX;
    @Expose @SerializedName("final_acc_x") private float finalAccX;
    @Expose @SerializedName("final_acc_y") private float finalAccY;
    @Expose @SerializedName("final_acc_z") private float finalAccZ;
    @Expose @SerializedName("grav_x") private float gravX;
    @Expose @SerializedName("grav_y") private float gravY;
    @Expose @SerializedName("grav_z") private float gravZ;
    @Expose private float pitch, roll;
    @Expose @SerializedName("raw_acc_y") private float rawAccY;
    @Expose @SerializedName("raw_acc_z") private float rawAccZ;
    /**
     * Package-private but exposed, so they are sent as "span_safety" and "span_economy".
     */
    @Expose @SerializedName("span_safety") float cumulativeSpanSafety;
    @Expose @SerializedName("span_economy") float cumulativeSpanEconomy;
    @Expose float safety, economy;
    @Expose private double altitude;
    /**
     * Held in memory only, like maxFinalAccelX.
     */
    @Ignore private double avgDeltaAltitude;
    @Expose private float azimuth, bearing;
    /**
     * The first and last samples' values become the trip's start and end coordinates; a start of
     * exactly 0 makes cutPublicTrip delete the trip.
     */
    @Expose private double longitude, latitude;
    @Expose @SerializedName("instant_speed") private float instantSpeed;
    /**
     * Per-sample event values sent as "accel", "turn" and "brake".
     */
    @Expose @SerializedName("accel") int hardAccel;
    @Expose @SerializedName("turn") int sharpTurning;
    @Expose @SerializedName("brake") int hardBraking;

    @Expose @SerializedName("raw_acc_x") private float rawAccX;
    /**
     * The difference between the last and first sample timestamps becomes the trip's travelTime in
     * cutPublicTrip.
     */
    @Expose
    private long timestamp;

    public int getHardAccel() {
        return hardAccel;
    }

    public void setHardAccel(int hardAccel) {
        this.hardAccel = hardAccel;
    }

    public int getSharpTurning() {
        return sharpTurning;
    }

    public void setSharpTurning(int sharpTurning) {
        this.sharpTurning = sharpTurning;
    }

    public int getHardBraking() {
        return hardBraking;
    }

    public void setHardBraking(int hardBraking) {
        this.hardBraking = hardBraking;
    }

    public float getRawAccX() {
        return rawAccX;
    }

    public void setRawAccX(float rawAccX) {
        this.rawAccX = rawAccX;
    }

    public float getRawAccY() {
        return rawAccY;
    }

    public void setRawAccY(float rawAccY) {
        this.rawAccY = rawAccY;
    }

    public float getRawAccZ() {
        return rawAccZ;
    }

    public void setRawAccZ(float rawAccZ) {
        this.rawAccZ = rawAccZ;
    }

    public float getFinalAccX() {
        return finalAccX;
    }

    public void setFinalAccX(float finalAccX) {
        this.finalAccX = finalAccX;
    }

    public float getFinalAccY() {
        return finalAccY;
    }

    public void setFinalAccY(float finalAccY) {
        this.finalAccY = finalAccY;
    }

    public float getFinalAccZ() {
        return finalAccZ;
    }

    public void setFinalAccZ(float finalAccZ) {
        this.finalAccZ = finalAccZ;
    }

    public float getGravX() {
        return gravX;
    }

    public void setGravX(float gravX) {
        this.gravX = gravX;
    }

    public float getGravY() {
        return gravY;
    }

    public void setGravY(float gravY) {
        this.gravY = gravY;
    }

    public float getGravZ() {
        return gravZ;
    }

    public void setGravZ(float gravZ) {
        this.gravZ = gravZ;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getRoll() {
        return roll;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public float getInstantSpeed() {
        return instantSpeed;
    }

    public void setInstantSpeed(float instantSpeed) {
        this.instantSpeed = instantSpeed;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getMaxFinalAccelX() {
        return maxFinalAccelX;
    }

    public void setMaxFinalAccelX(float maxFinalAccelX) {
        this.maxFinalAccelX = maxFinalAccelX;
    }

    public long getTripDataModelId() {
        return tripDataModelId;
    }

    public void setTripDataModelId(long tripDataModelId) {
        this.tripDataModelId = tripDataModelId;
    }

    public float getSafety() {
        return safety;
    }

    public void setSafety(float safety) {
        this.safety = safety;
    }

    public float getEconomy() {
        return economy;
    }

    public void setEconomy(float economy) {
        this.economy = economy;
    }

    public double getAvgDeltaAltitude() {
        return avgDeltaAltitude;
    }

    public void setAvgDeltaAltitude(double avgDeltaAltitude) {
        this.avgDeltaAltitude = avgDeltaAltitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public float getCumulativeSpanSafety() {
        return cumulativeSpanSafety;
    }

    public void setCumulativeSpanSafety(float cumulativeSpanSafety) {
        this.cumulativeSpanSafety = cumulativeSpanSafety;
    }

    public float getCumulativeSpanEconomy() {
        return cumulativeSpanEconomy;
    }

    public void setCumulativeSpanEconomy(float cumulativeSpanEconomy) {
        this.cumulativeSpanEconomy = cumulativeSpanEconomy;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // Semicolon-separated values in a fixed order with a trailing semicolon; azimuth fills two
        // consecutive positions, and gravity, scores, span values and event fields are not
        // included.
        return timestamp + ";" + rawAccX + ";" + rawAccY + ";" + rawAccZ + ";" + finalAccX + ";" + finalAccY + ";" + finalAccZ + ";" + instantSpeed + ";" + bearing + ";" + latitude + ";" + longitude + ";" + azimuth + ";" + azimuth + ";" + pitch + ";" + roll + ";" + altitude + ";";
    }
}
