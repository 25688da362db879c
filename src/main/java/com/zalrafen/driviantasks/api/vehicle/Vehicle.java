/*
 * Caches the vehicle list fetched from the server in a local Sugar ORM table and looks vehicles up
 * by server id, by resource URI or by text. saveVehicles replaces the whole table, so the cache
 * mirrors the last list given to it.
 */
package com.zalrafen.driviantasks.api.vehicle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Vehicle extends SugarRecord implements Serializable {

    /**
     * The JSON id is read into serverId, which is stored in the server_id column, apart from the
     * local row id.
     */
    @SerializedName("id")
    @Expose
    private int serverId;

    @Expose
    private double kilometers;

    @Expose
    private String resourceUri;

    @Expose
    private String licencePlate;

    @Expose
    private String makeModel;

    /**
     * Returns the first row whose server_id matches, or null when none does. Locale.US keeps the
     * formatted id in ASCII digits.
     */
    public static Vehicle getVehicle(long serverId){
        List<Vehicle> vehicles = Vehicle.find(Vehicle.class, "server_id = ?", String.format(Locale.US, "%d", serverId));
        if(vehicles.size() == 0){
            return null;
        }
        return vehicles.get(0);
    }

    public static Vehicle getVehicleByResourceURI(String resourceURI){
        List<Vehicle> vehicles = Vehicle.find(Vehicle.class, "resource_uri = ?", String.format("%s", resourceURI));
        if(vehicles.size() == 0){
            return null;
        }
        return vehicles.get(0);
    }

    /**
     * Clears every stored vehicle before saving the new ones, so an empty iterator leaves the
     * table empty.
     */
    public static void saveVehicles(Iterator<Vehicle> vehicleList){
        Vehicle.deleteAll(Vehicle.class);
        while (vehicleList.hasNext()) {
            Vehicle vehicle = vehicleList.next();
            vehicle.save();
        }
    }

    public static List<Vehicle> getVehicles(){
        return listAll(Vehicle.class);
    }

    /**
     * Matches rows whose make_model or licence_plate contains searchString anywhere. A % or _
     * inside searchString acts as a LIKE wildcard, and an empty string matches every row where
     * either column is set.
     */
    public static List<Vehicle> searchVehicles(String searchString){
        return Select.from(Vehicle.class)
                .where(Condition.prop("make_model").like("%" + searchString + "%"))
                .or(Condition.prop("licence_plate").like("%" + searchString + "%"))
                .list();
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public String getLicencePlate() {
        return licencePlate;
    }

    public String getMakeModel() {
        return makeModel;
    }

    public int getServerId() {
        return serverId;
    }

    public double getKilometers() {
        return kilometers;
    }
}
