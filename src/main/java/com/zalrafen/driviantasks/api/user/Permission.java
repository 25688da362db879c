/*
 * Stores the user's per-module rights locally and answers yes/no access checks for several
 * modules. savePermissions replaces the whole table, copying each nested module's label into a
 * flat moduleLabel column. Each static check then looks up the row with one label and reads its
 * access or write flag. Every check returns true when the table is empty or no row matches, so
 * restrictions take effect only once savePermissions has stored rows.
 */
package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.Iterator;

public class Permission extends SugarRecord implements Serializable {
    /**
     * Labels compared with the stored module_label column. A row is found only when its label text
     * equals one of these exactly.
     */
    private static final String TASKS_MODULE = "TASKS";
    private static final String VEHICLES_MODULE = "VEHICLES";
    private static final String MATERIALS_MODULE = "MATERIALS";
    private static final String LOCATIONS_MODULE = "LOCATIONS";
    private static final String DASHBOARD_MODULE = "DASHBOARD";
    private static final String SETTINGS_MODULE = "SETTINGS";
    private static final String TRIPS_MODULE = "TRIPS";
    private static final String EMPLOYEES_MODULE = "EMPLOYEES";
    private static final String ANALYLICS_MODULE = "ANALYTICS";
    private static final String GROUPS_MODULE = "GROUPS";
    private static final String PROJECTS_MODULE = "PROJECTS";

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String role;

    @Expose
    private Module module;

    @Expose
    private String resourceUri;

    @Expose
    private int viewRights;

    @Expose
    private boolean hasAccess;

    @Expose
    private boolean hasWritePermissions;

    /**
     * savePermissions fills this from the nested module rather than from JSON, so the lookups can
     * filter on a plain module_label column.
     */
    private String moduleLabel;

    /**
     * Deletes every stored permission before saving, so the table holds only this iterator's
     * items. An empty iterator leaves the table empty, which turns every check into true. Each
     * item needs a non-null module, or getModule().getModuleLabel() throws after the old rows are
     * already gone.
     */
    public static void savePermissions(Iterator<Permission> itPermissions) {
        Permission.deleteAll(Permission.class);
        while (itPermissions.hasNext()) {
            Permission permission = itPermissions.next();

            permission.setModuleLabel(permission.getModule().getModuleLabel());

            permission.save();
        }
    }

    /**
     * Example: with no rows stored it returns true. With a VEHICLES row whose hasAccess is false
     * it returns false. With rows stored but none for VEHICLES it returns true.
     */
    public static boolean hasVehiclesPermission() {
        // An empty table is treated as full access. This test comes first so that an empty store
        // never reaches the label query.
        if (Permission.listAll(Permission.class).size() == 0) {
            return true;
        }

        // first() yields null when no row has this label. If two rows share the label, only the
        // first one decides.
        Permission permission = Select.from(Permission.class).
                where(Condition.prop("module_label").eq(VEHICLES_MODULE)).first();
        return permission == null || permission.isHasAccess();
    }

    /**
     * The same lookup as hasVehiclesPermission but reads the write flag, so a row can allow access
     * while denying writes.
     */
    public static boolean hasWriteVehiclesPermission() {
        if (Permission.listAll(Permission.class).size() == 0) {
            return true;
        }

        Permission permission = Select.from(Permission.class).
                where(Condition.prop("module_label").eq(VEHICLES_MODULE)).first();
        return permission == null || permission.isHasWritePermissions();
    }

    /**
     * Reads the access flag of the MATERIALS row, with the same defaults to true.
     */
    public static boolean hasMaterialsPermission() {
        if (Permission.listAll(Permission.class).size() == 0) {
            return true;
        }

        Permission permission = Select.from(Permission.class).
                where(Condition.prop("module_label").eq(MATERIALS_MODULE)).first();
        return permission == null || permission.isHasAccess();
    }

    /**
     * Reads the write flag of the MATERIALS row. A missing row or an empty table gives true.
     */
    public static boolean hasWriteMaterialsPermission() {
        if (Permission.listAll(Permission.class).size() == 0) {
            return true;
        }

        Permission permission = Select.from(Permission.class).
                where(Condition.prop("module_label").eq(MATERIALS_MODULE)).first();
        return permission == null || permission.isHasWritePermissions();
    }

    /**
     * Reads the access flag of the SETTINGS row, with the same defaults to true.
     */
    public static boolean hasSettingsPermission() {
        if (Permission.listAll(Permission.class).size() == 0) {
            return true;
        }

        Permission permission = Select.from(Permission.class)
                .where(Condition.prop("module_label").eq(SETTINGS_MODULE))
                .first();
        return permission == null || permission.isHasAccess();
    }

    /**
     * Reads the access flag of the TASKS row, with the same defaults to true.
     */
    public static boolean hasTasksPermission() {
        if (Permission.listAll(Permission.class).size() == 0) {
            return true;
        }

        Permission permission = Select.from(Permission.class).
                where(Condition.prop("module_label").eq(TASKS_MODULE)).first();
        return permission == null || permission.isHasAccess();
    }

    /**
     * Reads the write flag of the TASKS row, independent of its access flag.
     */
    public static boolean hasWriteTasksPermission() {
        if (Permission.listAll(Permission.class).size() == 0) {
            return true;
        }

        Permission permission = Select.from(Permission.class).
                where(Condition.prop("module_label").eq(TASKS_MODULE)).first();
        return permission == null || permission.isHasWritePermissions();
    }

    /**
     * Reads the access flag of the LOCATIONS row, with the same defaults to true.
     */
    public static boolean hasLocationsPermission() {
        if (Permission.listAll(Permission.class).size() == 0) {
            return true;
        }

        Permission permission = Select.from(Permission.class).
                where(Condition.prop("module_label").eq(LOCATIONS_MODULE)).first();
        return permission == null || permission.isHasAccess();
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Private, and read only by savePermissions to copy the module label.
     */
    private Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    public int getViewRights() {
        return viewRights;
    }

    public void setViewRights(int viewRights) {
        this.viewRights = viewRights;
    }

    /**
     * The flag getters are private, so code outside this class reads rights only through the
     * static checks.
     */
    private boolean isHasAccess() {
        return hasAccess;
    }

    public void setHasAccess(boolean hasAccess) {
        this.hasAccess = hasAccess;
    }

    private boolean isHasWritePermissions() {
        return hasWritePermissions;
    }

    public void setHasWritePermissions(boolean hasWritePermissions) {
        this.hasWritePermissions = hasWritePermissions;
    }

    public String getModuleLabel() {
        return moduleLabel;
    }

    private void setModuleLabel(String moduleLabel) {
        this.moduleLabel = moduleLabel;
    }
}
