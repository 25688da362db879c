/*
 * Describes a task type (server id, name, description, attached form template and default service
 * time) that Gson parses from the API and Sugar ORM stores as a row. getFields returns the
 * snake_case names of these same fields as one comma-separated string.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.zalrafen.driviantasks.api.forms.FormTemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskType extends SugarRecord implements Serializable {

    @Expose @SerializedName("id") private int serverId;
    @Expose private String name;
    @Expose private String description;
    @Expose private FormTemplate formTemplate;
    @Expose private int defaultServiceTime;

    /**
     * getFields emits these in this order; adding a name here adds it to that string.
     */
    private static final List<String> FIELDS = new ArrayList<String>();
    static {
        FIELDS.add("form_template");
        FIELDS.add("description");
        FIELDS.add("name");
        FIELDS.add("id");
        FIELDS.add("default_service_time");
    }

    public static String getFields(){
        StringBuilder fields = new StringBuilder();
        for (String s : FIELDS){
            fields.append(s).append(",");
        }
        // Drops the trailing comma, giving form_template,description,name,id,default_service_time;
        // the check keeps an empty list from calling substring with -1.
        if(fields.length() > 0){
            fields = new StringBuilder(fields.substring(0, fields.length()-1));
        }
        return fields.toString();
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getServerId() {
        return serverId;
    }
    public void setServerId(int serverId) {
        this.serverId = serverId;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public FormTemplate getFormTemplate() {
        return formTemplate;
    }

    public void setFormTemplate(FormTemplate formTemplate) {
        this.formTemplate = formTemplate;
    }

    public int getDefaultServiceTime() {
        return defaultServiceTime;
    }

    public void setDefaultServiceTime(int defaultServiceTime) {
        this.defaultServiceTime = defaultServiceTime;
    }
}
