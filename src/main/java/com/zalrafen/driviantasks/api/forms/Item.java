/*
 * Stores one form item locally, meaning a question with its checked state and value, linked to its
 * task by the task's resource URI. getItemsByTask reads one task's items back. PostItem and the
 * form upload in FormRequest both select items through that URI.
 */
package com.zalrafen.driviantasks.api.forms;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.Iterator;

public class Item extends SugarRecord implements Serializable{

    @Expose
    @Unique
    @SerializedName("id")
    private int serverId;

    @Expose
    private int form;

    @Expose
    private String question;

    @Expose
    private String resourcetype;

    /**
     * Boxed type, so a value absent from the JSON decodes and stores as null rather than 0.
     */
    @Expose
    private Float value;

    @Expose
    private String taskResourceUri;

    /**
     * Boxed as well, so "not answered" (null) stays distinct from false.
     */
    @Expose
    private Boolean checked;

    /**
     * Returns null for a null URI instead of running a query. Otherwise it returns an iterator
     * over the rows whose task_resource_uri column (SugarORM's snake_case name for
     * taskResourceUri) equals the URI; that iterator is empty when no row matches.
     */
    public static Iterator<Item> getItemsByTask(String resourceUri) {
        if (resourceUri == null) {
            return null;
        }
        return Select.from(Item.class).where(Condition.prop("task_resource_uri").eq(resourceUri)).iterator();
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getForm() {
        return form;
    }

    public void setForm(int form) {
        this.form = form;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getResourcetype() {
        return resourcetype;
    }

    public void setResourcetype(String resourcetype) {
        this.resourcetype = resourcetype;
    }

    public String getTaskResourceUri() {
        return taskResourceUri;
    }

    public void setTaskResourceUri(String taskResourceUri) {
        this.taskResourceUri = taskResourceUri;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }
}
