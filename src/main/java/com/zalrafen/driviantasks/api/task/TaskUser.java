/*
 * Links one user to a task, with planned arrival and end times and presence and leader flags,
 * parsed from the API and stored locally. The user object is not a column: save writes it into
 * userJson, and getUsersByTask loads rows by task URI and rebuilds each user from that JSON, so
 * rows loaded any other way have a null user. getExcludedUsersByTask builds on getUsersByTask to
 * list the ids already on a task plus the current user.
 */
package com.zalrafen.driviantasks.api.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskUser extends SugarRecord implements Serializable{

    /**
     * Writes and reads only fields marked with Expose, both when storing the user JSON and when
     * rebuilding it.
     */
    private static final Gson USER_GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Expose @SerializedName("id") private int serverId;
    @Expose private String resourceUri;
    @Expose private String taskResourceUri;
    @Expose @Ignore private User user;
    /**
     * The user as JSON, so that team members are kept with their row and not as stored User rows
     * (which stand for the signed-in user and the device team).
     */
    private String userJson;
    @Expose private long expectedArrivalDatetime;
    @Expose private long expectedEndDatetime;
    @Expose private boolean wasPresent;
    @Expose private boolean isLeader;

    /**
     * Carried in JSON but not stored as a column.
     */
    @Expose @Ignore private int taskId;



    public TaskUser() {
    }

    public static List<TaskUser> getUsersByTask(String taskUri){
        if(taskUri == null){
            // Returns null, not an empty list, when no URI is given.
            return null;
        }
        List<TaskUser> taskUsers = Select.from(TaskUser.class).where(Condition.prop("task_resource_uri").eq(taskUri)).list();
        for (TaskUser taskUser : taskUsers) {
            // Restores the Ignore-marked user, which the database row does not hold.
            taskUser.user = USER_GSON.fromJson(taskUser.userJson, User.class);
        }
        return taskUsers;
    }

    public static String getExcludedUsersByTask(String taskUri, Context context){

        StringBuilder excludedUsers = new StringBuilder();

        List<TaskUser> taskUserList = getUsersByTask(taskUri);
        for (TaskUser tU : taskUserList){
            excludedUsers.append(tU.getUser().getServerId()).append(",");
        }
        // The current user's id always comes last with no trailing comma, e.g. task users 4 and 9
        // with current user 2 give 4,9,2, and a task with no users gives 2.
        excludedUsers.append(User.getCurrentUser(context).getServerId());

        return excludedUsers.toString();
    }

    @Override
    public long save() {
        // Must run before super.save, because the user field itself is not persisted and would
        // otherwise be lost from the row.
        userJson = USER_GSON.toJson(user);
        return super.save();
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getExpectedArrivalDatetime() {
        return expectedArrivalDatetime;
    }

    public void setExpectedArrivalDatetime(long expectedArrivalDatetime) {
        this.expectedArrivalDatetime = expectedArrivalDatetime;
    }

    public long getExpectedEndDatetime() {
        return expectedEndDatetime;
    }

    public void setExpectedEndDatetime(long expectedEndDatetime) {
        this.expectedEndDatetime = expectedEndDatetime;
    }

    public boolean isWasPresent() {
        return wasPresent;
    }

    public void setWasPresent(boolean wasPresent) {
        this.wasPresent = wasPresent;
    }

    public String getTaskResourceUri() {
        return taskResourceUri;
    }

    public void setTaskResourceUri(String taskResourceUri) {
        this.taskResourceUri = taskResourceUri;
    }

    public boolean isLeader() {
        return isLeader;
    }

    public void setLeader(boolean leader) {
        isLeader = leader;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    /**
     * Holds only the task URI and the user object under two keys; the other fields are left out.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("task_resource_uri",taskResourceUri);
        json.put("user",user);

        return json;
    }

}
