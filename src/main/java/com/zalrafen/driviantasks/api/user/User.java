/*
 * Users stored locally with Sugar ORM, split by the isDevice flag into the device user and team
 * users whose flag is false. getCurrentUser prefers the device user. getTeamUsers, getTeamUsersIds
 * and deleteTeamUsers all work on the same set of non-device rows. Gson fills the exposed fields
 * from server JSON, with the JSON id going to serverId rather than the local row id.
 */
package com.zalrafen.driviantasks.api.user;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class User extends SugarRecord implements Serializable {

    /**
     * Calls Utils.initDB first only when a context is given. With null the query runs without that
     * call.
     */
    public static User getCurrentUser(Context context) {
        if (context != null) {
            Utils.initDB(context);
        }

        // Sugar stores booleans as 1 or 0, which is why the flag is compared with the strings "1"
        // and "0".
        User deviceUser = Select.from(User.class).where(Condition.prop("is_device").eq("1")).first();
        if (deviceUser != null) {
            return deviceUser;
        }

        // With no device user, falls back to the first stored user of any kind, so a team user can
        // be returned here.
        return User.first(User.class);
    }

    public static List<User> getTeamUsers() {
        return Select.from(User.class).where(Condition.prop("is_device").eq("0")).list();
    }

    /**
     * Collects server ids, not local row ids, in query order. The list is empty when there are no
     * team users.
     */
    public static List<Integer> getTeamUsersIds() {
        List<User> teamUsers = User.getTeamUsers();
        List<Integer> teamUsersIds = new ArrayList<Integer>();
        for (User user : teamUsers) {
            teamUsersIds.add(user.getServerId());
        }

        return teamUsersIds;
    }

    /**
     * Deletes the rows one at a time. The device user is never matched, so it stays stored.
     */
    public static void deleteTeamUsers() {
        List<User> teamUsers = User.getTeamUsers();
        for (User user : teamUsers) {
            user.delete();
        }
    }

    @Expose
    @SerializedName("id")
    private int serverId;
    @Expose
    private String photo;
    @Expose
    private String login;
    @Expose
    private String name;
    @Expose
    private String resourceUri;
    @Expose
    private String gender;
    @Expose
    private String country;
    @Expose
    private String email;
    @Expose
    private String organization;

    @Expose
    private int safety;

    @Expose
    private int economy;

    @Expose
    private String defaultVehicle;

    @Expose
    private boolean isViewer;

    @Expose
    private boolean isDevice;

    public boolean isViewer() {
        return isViewer;
    }

    public boolean isDevice() {
        return isDevice;
    }

    public void setDevice(boolean device) {
        isDevice = device;
    }

    public int getServerId() {
        return serverId;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public String getOrganization() {
        return organization;
    }

    public int getSafety() {
        return safety;
    }

    public int getEconomy() {
        return economy;
    }

    public String getDefaultVehicle() {
        return defaultVehicle;
    }
}
