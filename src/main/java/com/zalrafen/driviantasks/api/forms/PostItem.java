/*
 * Upload shape of a stored Item. It copies form, question, resource type, task URI and checked
 * state, but has no server id or value field, so neither is serialised. getItemsByTask builds the
 * list for one task from Item's query.
 */
package com.zalrafen.driviantasks.api.forms;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PostItem implements Serializable {

    @Expose
    private int form;

    @Expose
    private String question;

    @Expose
    private String resourcetype;

    @Expose
    private String taskResourceUri;

    @Expose
    private Boolean checked;

    /**
     * Copies the item field by field; the item's value and serverId are left behind.
     */
    public PostItem(Item item) {
        this.form = item.getForm();
        this.checked = item.getChecked();
        this.question = item.getQuestion();
        this.resourcetype = item.getResourcetype();
        this.taskResourceUri = item.getTaskResourceUri();
    }

    /**
     * Mirrors Item.getItemsByTask: a null URI gives null. Otherwise every matching row is read
     * eagerly into a list, so the returned iterator walks an in-memory copy. That list is empty
     * when the task has no items.
     */
    public static Iterator<PostItem> getItemsByTask(String resourceUri) {
        if (resourceUri == null) {
            return null;
        }
        // PostItem is not stored: the task's stored items are copied into their upload shape.
        List<PostItem> items = new ArrayList<>();
        for (Iterator<Item> stored = Item.getItemsByTask(resourceUri); stored.hasNext(); ) {
            items.add(new PostItem(stored.next()));
        }
        return items.iterator();
    }

    public int getForm() {
        return form;
    }

    public void setForm(int form) {
        this.form = form;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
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
}
