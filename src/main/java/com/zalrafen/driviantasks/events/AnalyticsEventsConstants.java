/*
 * Holds the event names and parameter keys passed to AnalyticsEvents.logEvent, so that callers
 * share one spelling of each string. Every value is lowercase snake_case.
 */
package com.zalrafen.driviantasks.events;

public class AnalyticsEventsConstants {

    // EVENTS
    public static final String REQUEST = "request";

    public static final String WORKING = "working";
    public static final String NOT_WORKING = "not_working";

    /**
     * These evidence events differ only in the evidence kind: photo, barcode, QR code, tag and
     * signature.
     */
    public static final String ADD_PHOTO_EVIDENCE = "add_photo_evidence";
    public static final String ADD_BARCODE_EVIDENCE = "add_barcode_evidence";
    public static final String ADD_QRCODE_EVIDENCE = "add_qrcode_evidence";
    public static final String ADD_TAG_EVIDENCE = "add_tag_evidence";
    public static final String ADD_SIGNATURE_EVIDENCE = "add_signature_evidence";

    public static final String MAP_NAVIGATION = "map_navigation";
    public static final String CALL_CENTRAL = "call_central";

    public static final String LOGOUT = "logout";

    public static final String ACCEPT_TASK = "accept_task";
    public static final String REFUSE_TASK = "refuse_task";
    public static final String TASK_ARRIVAL = "task_arrival";

    public static final String TASKS_PREVIOUS = "tasks_previous";
    public static final String TASKS_NEXT = "tasks_next";

    public static final String SAVE_TEAM = "save_team";
    public static final String VEHICLE_SELECTED = "vehicle_selected";
    public static final String VEHICLE_UNSELECTED = "vehicle_unselected";

    /**
     * The task-status events use the bare status words as their values, without the
     * change_task_status prefix that appears in the constant names.
     */
    public static final String CHANGE_TASK_STATUS_CLOSED_WITH_SUCCESS = "closed_with_success";
    public static final String CHANGE_TASK_STATUS_CLOSED_WITHOUT_SUCCESS = "closed_without_success";
    public static final String CHANGE_TASK_STATUS_SUSPENDED = "suspended";
    public static final String CHANGE_TASK_STATUS_IN_PROGRESS = "in_progress";

    public static final String DASHBOARD_CURRENT_TASK = "dashboard_current_task";
    public static final String DASHBOARD_REMAINING = "dashboard_remaining";
    public static final String DASHBOARD_OVERDUE = "dashboard_overdue";
    public static final String DASHBOARD_COMPLETED = "dashboard_completed";

    // EVENT PARAMETERS
    public static final String PARAM_REQUEST_URL = "request_url";
    /**
     * The PARAM_ keys name entries inside the Bundle given to logEvent; they are not event names.
     */
    public static final String PARAM_REQUEST_METHOD = "request_method";

    /**
     * The vehicle parameter is keyed license_plate, so reports show it under that name rather than
     * as vehicle.
     */
    public static final String PARAM_VEHICLE = "license_plate";
    public static final String PARAM_TASK = "task";
}
